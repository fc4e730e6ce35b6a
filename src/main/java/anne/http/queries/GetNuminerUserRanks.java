/*
 * Where a nid stands among the holders of numes: its numes and their count in each tier, each with
 * its rank (one more than the holders with more, so ties share a rank, as in the anne_ranks view),
 * and the number of holders.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerUserRanks&nid=4446345770612095936
public final class GetNuminerUserRanks extends APIServlet.JsonRequestHandler {

  public GetNuminerUserRanks() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    List<Map.Entry<Long, int[]>> holders = NuminerQueries.holders();
    int[] mine = new int[NuminerQueries.TIERS.size()];
    for (Map.Entry<Long, int[]> holder : holders) {
      if (holder.getKey().equals(nid)) {
        mine = holder.getValue();
      }
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    NuminerQueries.addCounts(jo, mine);
    int numesRank = 1;
    int[] ranks = new int[mine.length];
    for (Map.Entry<Long, int[]> holder : holders) {
      if (NuminerQueries.total(holder.getValue()) > NuminerQueries.total(mine)) {
        numesRank++;
      }
      for (int i = 0; i < mine.length; i++) {
        if (holder.getValue()[i] > mine[i]) {
          ranks[i]++;
        }
      }
    }
    jo.addProperty("rank_numes", numesRank);
    for (int i = 0; i < mine.length; i++) {
      jo.addProperty("rank_" + NuminerQueries.TIER_NAMES[i], ranks[i] + 1);
    }
    jo.addProperty("total_holders", holders.size());
    return jo;
  }
}
