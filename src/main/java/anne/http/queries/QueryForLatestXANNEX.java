/*
 * The latest annexes: up to limit annex relons (from the annexing identity, to the annexed
 * neuron), newest first, as AnnexHelper.queryForLatestXANNEX reads them.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.AnnexHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForLatestXANNEX extends APIServlet.JsonRequestHandler {

  public QueryForLatestXANNEX() {
    super(new APITag[]{APITag.HYPERGRAPH}, "limit");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return JsonHelper.processRelons(AnnexHelper.queryForLatestXANNEX(HypergraphQueries.limit(req)));
  }
}
