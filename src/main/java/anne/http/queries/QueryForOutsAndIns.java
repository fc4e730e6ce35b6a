/*
 * Every relon of a neuron: the relons from nid and those whose to is nid, newest first.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOutsAndIns extends APIServlet.JsonRequestHandler {

  public QueryForOutsAndIns() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Set<Long> nid = Collections.singleton(Conversions.getNid(req, "nid", true));
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.outs(nid).or(HypergraphQueries.ins(nid))));
  }
}
