/*
 * A nid's NuMiner races: the races it made and the races it entered, newest first, each as it
 * stands now (NuMinerRace.getJSON).
 */
package anne.http.queries;

import static anne.db.tables.Naplex.NAPLEX;
import static anne.db.tables.Relons.RELONS;

import anne.http.APITag;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.impl.DSL;

// call example:
// http://127.0.0.1:7876/api?requestType=getMyNuminerRaces&nid=4446345770612095936
public final class GetMyNuminerRaces extends APIServlet.JsonRequestHandler {

  public GetMyNuminerRaces() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return NuminerQueries.races(NAPLEX.SPONSORED_BY.eq(nid).or(NAPLEX.NID.in(DSL.select(RELONS.FROM_NID).from(RELONS)
        .where(RELONS.RELN.eq(Consts2.NID_NUMINER_RACE_ENTRY)).and(RELONS.TO_A.eq(nid)))), null);
  }
}
