/*
 * The outs of a neuron into a class: the relons from nid whose to is a neuron of class be, at any
 * depth of its be line (BELINE), newest first.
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

import javax.servlet.http.HttpServletRequest;

public final class QueryForOuts_BEM extends APIServlet.JsonRequestHandler {

  public QueryForOuts_BEM() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "be");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Long be = Conversions.getNid(req, "be", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.outs(Collections.singleton(nid))
        .and(NARR.TO_TYPE.eq(HypergraphQueries.TO_NID)).and(HypergraphQueries.ofClass(NARR.TO_A, be))));
  }
}
