/*
 * The outs of a neuron but for some relns: the relons from nid whose reln is none of relns,
 * newest first.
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

public final class QueryForOuts_not extends APIServlet.JsonRequestHandler {

  public QueryForOuts_not() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.relns(
        HypergraphQueries.outs(Collections.singleton(nid)), HypergraphQueries.nids(req, "relns", true), true)));
  }
}
