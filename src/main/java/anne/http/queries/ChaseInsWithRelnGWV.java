/*
 * Chases the ins of a neuron along one reln through the global world view: the relons of reln
 * into nid from neurons owned by ANNE, then those into each of those neurons, and so on down to
 * HypergraphQueries.CHASE_DEPTH levels (all the constituents under a location, for instance).
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class ChaseInsWithRelnGWV extends APIServlet.JsonRequestHandler {

  public ChaseInsWithRelnGWV() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "reln");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Long reln = Conversions.getNid(req, "reln", true);
    return JsonHelper.processRelons(HypergraphQueries.chase(nid,
        nids -> HypergraphQueries.ins(nids).and(NARR.RELN.eq(reln)).and(NARR.OWNED_BY.eq(Consts.NID_ANNE))));
  }
}
