/*
 * The relons between a neuron and the neurons of a class: the relons from nid to a neuron of class
 * be and those into nid from a neuron of class be, the class at any depth of the other neuron's
 * be line (BELINE). Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOutsAndIns_BEM extends APIServlet.JsonRequestHandler {

  public QueryForOutsAndIns_BEM() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "be");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Set<Long> nid = Collections.singleton(Conversions.getNid(req, "nid", true));
    Long be = Conversions.getNid(req, "be", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(
        HypergraphQueries.outs(nid).and(NARR.TO_TYPE.eq(HypergraphQueries.TO_NID)).and(HypergraphQueries.ofClass(NARR.TO_A, be))
        .or(HypergraphQueries.ins(nid).and(HypergraphQueries.ofClass(NARR.FROM_NID, be)))));
  }
}
