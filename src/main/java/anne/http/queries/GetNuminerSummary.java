/*
 * The latest NUMINER rounds: the last limit blocks in which numes were won, newest first, each
 * with its height and the numes won in each tier.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerSummary&limit=10
public final class GetNuminerSummary extends APIServlet.JsonRequestHandler {

  public GetNuminerSummary() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int limit = HypergraphQueries.limit(req);
    List<Integer> heights = Db.useDSLContext(ctx -> ctx.selectDistinct(NARR.HEIGHT).from(NARR)
        .where(NuminerQueries.numes()).orderBy(NARR.HEIGHT.desc()).limit(limit).fetch(NARR.HEIGHT));
    Map<Integer, int[]> rounds = NuminerQueries.countsBy(NARR.HEIGHT, NARR.HEIGHT.in(heights));
    JsonArray result = new JsonArray();
    for (Integer height : heights) {
      JsonObject jo = new JsonObject();
      jo.addProperty("height", height);
      NuminerQueries.addCounts(jo, rounds.get(height));
      result.add(jo);
    }
    return AnneidQueries.results(result);
  }
}
