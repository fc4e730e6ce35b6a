/*
 * The latest annexed neurons: the neurons that the latest limit annex relons took, most recently
 * annexed first, each once.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.AnnexHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForLatestXANNEXNaplex extends APIServlet.JsonRequestHandler {

  public QueryForLatestXANNEXNaplex() {
    super(new APITag[]{APITag.HYPERGRAPH}, "limit");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(
        HypergraphQueries.tos(AnnexHelper.queryForLatestXANNEX(HypergraphQueries.limit(req)))));
  }
}
