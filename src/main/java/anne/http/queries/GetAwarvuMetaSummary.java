/*
 * The worldview (AWARVU) as a whole: the awareness votes cast and by how many voters, the collabs
 * and merge requests waiting for their votes, and the number of justices.
 */
package anne.http.queries;

import static anne.db.tables.Anneid.ANNEID;
import static anne.db.tables.Collab3.COLLAB3;

import anne.http.APITag;
import anne.utils.Collab3Helper;
import anne.utils.Consts;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;
import org.jooq.impl.DSL;

// call example:
// http://127.0.0.1:7876/api?requestType=getAwarvuMetaSummary
public final class GetAwarvuMetaSummary extends APIServlet.JsonRequestHandler {

  public GetAwarvuMetaSummary() {
    super(new APITag[] {APITag.HYPERGRAPH});
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    AnneidQueries.votes(jo, DSL.trueCondition());
    // a merge request carries the merge reln or the merger request type; anjucator invitations
    // wait for their answer, not for votes
    Condition merge = COLLAB3.RELN.eq(Consts.NID_MERGE_NEURON).or(COLLAB3.COLLAB_TYPE.eq(Collab3Helper.TYPE_MERGER_REQUEST));
    Db.useDSLContext(ctx -> {
      jo.addProperty("collabs_pending", ctx.fetchCount(COLLAB3, DSL.not(merge).and(COLLAB3.COLLAB_TYPE.ne(Collab3Helper.TYPE_PENDING_ANJ))));
      jo.addProperty("merge_requests_pending", ctx.fetchCount(COLLAB3, merge));
      jo.addProperty("justices", ctx.fetchCount(ANNEID, ANNEID.LATEST.isTrue().and(ANNEID.AWV_ROLE.eq("j"))));
    });
    return jo;
  }
}
