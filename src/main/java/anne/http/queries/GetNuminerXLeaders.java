/*
 * The NUMINER leaderboard: the nids holding the most numes, up to limit, each with its rank (in
 * order, as the ANNEID leaderboards rank), its numes and their count in each tier.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerXLeaders&limit=10
public final class GetNuminerXLeaders extends APIServlet.JsonRequestHandler {

  public GetNuminerXLeaders() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int limit = HypergraphQueries.limit(req);
    List<Map.Entry<Long, int[]>> holders = NuminerQueries.holders();
    JsonArray result = new JsonArray();
    for (int i = 0; i < holders.size() && i < limit; i++) {
      JsonObject jo = new JsonObject();
      jo.addProperty("user_nid", Conversions.getUnsignedString(holders.get(i).getKey()));
      jo.addProperty("rank", i + 1);
      NuminerQueries.addCounts(jo, holders.get(i).getValue());
      result.add(jo);
    }
    return AnneidQueries.results(result);
  }
}
