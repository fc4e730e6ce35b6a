/*
 * The outs of several neurons: the relons from any nid in froms, newest first, only those with a
 * reln in relns when relns lists any.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOutsFroms extends APIServlet.JsonRequestHandler {

  public QueryForOutsFroms() {
    super(new APITag[]{APITag.HYPERGRAPH}, "froms", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.relns(
        HypergraphQueries.outs(HypergraphQueries.nids(req, "froms", true)), HypergraphQueries.nids(req, "relns", false), false)));
  }
}
