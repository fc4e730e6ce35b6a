/*
 * The ANNEX whales: the identities that annexed the most neurons, most first, up to limit, with
 * their ANNEID rows, as ANNEIDHelper.getANNEXWhales selects them.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.ANNEIDHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEXWhales&limit=10
public final class GetANNEXWhales extends APIServlet.JsonRequestHandler {

  public GetANNEXWhales() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    return AnneidQueries.records(ANNEIDHelper.getANNEXWhales(HypergraphQueries.limit(req)));
  }
}
