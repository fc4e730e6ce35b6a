/*
 * One merge request, by its txid: the collab, the merger admins' votes on it and the two neurons
 * (the one to merge and the one it goes into).
 */
package anne.http.queries;

import anne.db.tables.records.Collab3Record;
import anne.http.APITag;
import anne.utils.Collab3Helper;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getMergeReconByTXID&txid=17336885008942040997
public final class GetMergeReconByTXID extends APIServlet.JsonRequestHandler {
  public GetMergeReconByTXID() { super(new APITag[] {APITag.HYPERGRAPH}, "txid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    Collab3Record c3 = Collab3Helper.getCollabByTXID(txid);
    if (c3 == null || !Lookups.isMerge(c3)) {
      return JSON.bad("no merge request " + Conversions.getUnsignedString(txid));
    }
    JsonObject jo = Lookups.collabWithVotes(c3);
    jo.add("naplex", JsonHelper.processNAPLEXes(NeuronHelper.getAssets(Arrays.asList(c3.getFromNid(), c3.getToA()))));
    jo.addProperty("status", "good");
    return jo;
  }
}
