/*
 * The ins of a neuron: the relons whose to is nid, newest first, only those with a reln in relns
 * when relns lists any.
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

public final class QueryForIns extends APIServlet.JsonRequestHandler {

  public QueryForIns() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.relns(
        HypergraphQueries.ins(Collections.singleton(nid)), HypergraphQueries.nids(req, "relns", false), false)));
  }
}
