/*
 * The ids of the blocks at the given heights ("heights": a list such as 1,2,3 or [1,2,3]). A
 * height the chain has not reached, or below the genesis, is answered with no id.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.Blockchain;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetBlockIdsByHeights extends APIServlet.JsonRequestHandler {
  private final Blockchain blockchain;

  public GetBlockIdsByHeights(Blockchain blockchain) {
    super(new APITag[] { APITag.BLOCKS }, "heights");
    this.blockchain = blockchain;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String heights = ParameterParser.getString(req, "heights", true);
    int top = blockchain.getHeight();
    JsonArray blocks = new JsonArray();
    for (Integer height : Conversions.getStringListFromArrayInteger(heights)) {
      JsonObject jo = new JsonObject();
      jo.addProperty("height", height);
      if (height >= 0 && height <= top) {
        long id = blockchain.getBlockIdAtHeight(height);
        if (id != 0) {
          jo.addProperty("blockId", Conversions.getUnsignedString(id));
        }
      }
      blocks.add(jo);
    }
    JsonObject response = new JsonObject();
    response.addProperty("status", "good");
    response.addProperty("height", top);
    response.add("blocks", blocks);
    return response;
  }
}
