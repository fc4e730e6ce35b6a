/*
 * Every relon of several neurons: the relons from any nid in froms and those whose to is one of
 * them, each once, newest first.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class QueryForOutsAndInsFroms extends APIServlet.JsonRequestHandler {

  public QueryForOutsAndInsFroms() {
    super(new APITag[]{APITag.HYPERGRAPH}, "froms");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    List<Long> froms = HypergraphQueries.nids(req, "froms", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.outs(froms).or(HypergraphQueries.ins(froms))));
  }
}
