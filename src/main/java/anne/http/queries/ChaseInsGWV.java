/*
 * Chases the ins of a neuron through the global world view: the relons into nid from neurons
 * owned by ANNE, then the relons into each of those neurons, and so on, level by level down to
 * HypergraphQueries.CHASE_DEPTH. Each relon once, level by level.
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

public final class ChaseInsGWV extends APIServlet.JsonRequestHandler {

  public ChaseInsGWV() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.chase(nid,
        nids -> HypergraphQueries.ins(nids).and(NARR.OWNED_BY.eq(Consts.NID_ANNE))));
  }
}
