/*
 * The history of an identity's ANNEID statistics: its rows above height (all of them when height
 * is absent), newest first, paged with limit and offset, as ANNEIDHelper.getHistoric reads them.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.ANNEIDHelper;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEID_historic&nid=4446345770612095936&height=0&limit=10&offset=0
public final class GetANNEID_historic extends APIServlet.JsonRequestHandler {

  public GetANNEID_historic() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "nid", "height", "limit", "offset");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Integer height = Conversions.getInt(req, "height", false);
    Integer offset = Conversions.getInt(req, "offset", false);
    return AnneidQueries.records(ANNEIDHelper.getHistoric(nid, height == null ? -1 : height,
        HypergraphQueries.limit(req), offset == null ? 0 : offset));
  }
}
