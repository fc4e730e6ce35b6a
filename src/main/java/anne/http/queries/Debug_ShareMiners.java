/*
 * The share miners this node holds: those submitted for the next block and those of the block at
 * the current height, as the debug RAM dump lists them.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.http.APITag;

import brs.http.APIServlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_ShareMiners extends APIServlet.JsonRequestHandler {

  public Debug_ShareMiners() {
    super(new APITag[] { APITag.DEBUG, APITag.MINING });
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
    int h = ANNE.getBlockchain().getHeight();
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("height", h);
    jsonResp.add("share_miner_list", BPI.buildSMS_jsonArr(null));
    if (h > 0) {
      jsonResp.add("share_miner_list_prev", BPI.buildSMS_jsonArr(null, h));
    }
    return jsonResp;
  }
}
