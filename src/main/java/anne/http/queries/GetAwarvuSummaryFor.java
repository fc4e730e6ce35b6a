/*
 * An identity's standing in the worldview (AWARVU): its reputation from the settled collabs it
 * voted on (awv_rep on the winning side, awv_rep_neg on the losing side) and its role, the
 * awareness votes it cast, and the collabs it proposed that still wait for their votes.
 */
package anne.http.queries;

import static anne.db.tables.Collab3.COLLAB3;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.AnneidRecord;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAwarvuSummaryFor&nid=4446345770612095936
public final class GetAwarvuSummaryFor extends APIServlet.JsonRequestHandler {

  public GetAwarvuSummaryFor() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    AnneidRecord air = AnneidQueries.latest(nid);
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    jo.addProperty("awv_rep", air == null ? 0 : air.getAwvRep());
    jo.addProperty("awv_rep_neg", air == null || air.getAwvRepNeg() == null ? 0 : air.getAwvRepNeg());
    jo.addProperty("awv_role", air == null || air.getAwvRole() == null ? "" : air.getAwvRole());
    AnneidQueries.votes(jo, RELONS.FROM_NID.eq(nid));
    int pending = Db.useDSLContext(ctx -> ctx.fetchCount(COLLAB3, COLLAB3.COLLABORATOR.eq(nid)));
    jo.addProperty("collabs_pending", pending);
    return jo;
  }
}
