/*
 * The outs of a neuron: the relons from nid, newest first, only those with a reln in relns when
 * relns lists any.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOuts extends APIServlet.JsonRequestHandler {

  public QueryForOuts() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.relns(
        HypergraphQueries.outs(Collections.singleton(nid)), HypergraphQueries.nids(req, "relns", false), false)));
  }
}
