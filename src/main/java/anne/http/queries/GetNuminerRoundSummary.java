/*
 * One NUMINER round, the block at height: the NuMiner entries mined in it, the numes won in each
 * tier, and each nume with its tier and holder.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerRoundSummary&height=1000
public final class GetNuminerRoundSummary extends APIServlet.JsonRequestHandler {

  public GetNuminerRoundSummary() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "height");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int height = Conversions.getInt(req, "height", true);
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("height", height);
    int entries = Db.useDSLContext(ctx -> ctx.fetchCount(RELONS,
        RELONS.RELN.eq(Consts.NID_NUMINER_ENTRY).and(RELONS.HEIGHT.eq(height))));
    jo.addProperty("entries", entries);
    int[] counts = new int[NuminerQueries.TIERS.size()];
    JsonArray numes = new JsonArray();
    for (NarrRecord r : Db.useDSLContext(ctx -> ctx.selectFrom(NARR).where(NuminerQueries.numes())
        .and(NARR.HEIGHT.eq(height)).orderBy(NARR.TO_A, NARR.FROM_NID).fetch())) {
      int tier = NuminerQueries.TIERS.indexOf(r.getToA());
      counts[tier]++;
      JsonObject nume = new JsonObject();
      nume.addProperty("nid", Conversions.getUnsignedString(r.getFromNid()));
      nume.addProperty("text", r.getText());
      nume.addProperty("tier", NuminerQueries.TIER_NAMES[tier]);
      if (r.getSponsoredBy() != null) {
        nume.addProperty("holder", Conversions.getUnsignedString(r.getSponsoredBy()));
      }
      numes.add(nume);
    }
    NuminerQueries.addCounts(jo, counts);
    jo.add("result", numes);
    return jo;
  }
}
