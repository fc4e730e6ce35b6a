/*
 * The requests to merge nid into into_nid: each collab with the merger admins' votes on it, and
 * the two neurons.
 */
package anne.http.queries;

import static anne.db.tables.Collab3.COLLAB3;

import anne.db.tables.records.Collab3Record;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getMergeReconByNids&nid=12211248901951998978&into_nid=4446345770612095936
public final class GetMergeReconByNids extends APIServlet.JsonRequestHandler {
  public GetMergeReconByNids() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "into_nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Long into_nid = Conversions.getNid(req, "into_nid", true);

    JsonArray merges = new JsonArray();
    for (Collab3Record c3 : Lookups.collabs(COLLAB3.FROM_NID.eq(nid).and(COLLAB3.TO_A.eq(into_nid)))) {
      if (Lookups.isMerge(c3)) {
        merges.add(Lookups.collabWithVotes(c3));
      }
    }
    JsonObject jo = JSON.good();
    jo.add("merges", merges);
    jo.addProperty("count", merges.size());
    jo.add("naplex", JsonHelper.processNAPLEXes(NeuronHelper.getAssets(Arrays.asList(nid, into_nid))));
    return jo;
  }
}
