/*
 * The ANNEX whales as neurons: the identity neurons of the identities that annexed the most, in
 * the whales' order, from the NAPLEX view.
 */
package anne.http.queries;

import anne.db.tables.records.AnneidRecord;
import anne.http.APITag;
import anne.utils.ANNEIDHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEXWhalesNaplex&limit=10
public final class GetANNEXWhalesNaplex extends APIServlet.JsonRequestHandler {

  public GetANNEXWhalesNaplex() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    List<Long> whales = new ArrayList<>();
    for (AnneidRecord air : ANNEIDHelper.getANNEXWhales(HypergraphQueries.limit(req))) {
      whales.add(air.getNid());
    }
    return JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(whales));
  }
}
