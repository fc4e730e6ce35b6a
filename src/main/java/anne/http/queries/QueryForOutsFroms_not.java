/*
 * The outs of several neurons but for some relns: the relons from any nid in froms whose reln is
 * none of relns, newest first.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOutsFroms_not extends APIServlet.JsonRequestHandler {

  public QueryForOutsFroms_not() {
    super(new APITag[]{APITag.HYPERGRAPH}, "froms", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.relns(
        HypergraphQueries.outs(HypergraphQueries.nids(req, "froms", true)), HypergraphQueries.nids(req, "relns", true), true)));
  }
}
