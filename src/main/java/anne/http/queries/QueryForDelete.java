/*
 * The deletes that concern a neuron: its arbor prune and necrosis relons (a prune's from is the
 * neuron whose relon it removes, its to that relon's txid) and the necrosis relons whose to is the
 * neuron. Newest first.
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

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class QueryForDelete extends APIServlet.JsonRequestHandler {

  public QueryForDelete() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Set<Long> nid = Collections.singleton(Conversions.getNid(req, "nid", true));
    return JsonHelper.processRelons(HypergraphQueries.relons(
        HypergraphQueries.outs(nid).and(NARR.RELN.in(Consts.NID_ARBOR_PRUNE, Consts.NID_NECROSIS))
        .or(HypergraphQueries.ins(nid).and(NARR.RELN.eq(Consts.NID_NECROSIS)))));
  }
}
