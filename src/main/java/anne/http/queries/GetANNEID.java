/*
 * An identity's ANNEID statistics: the latest row of the nid (its counters and worldview standing).
 */
package anne.http.queries;

import anne.db.tables.records.AnneidRecord;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEID&nid=4446345770612095936
public final class GetANNEID extends APIServlet.JsonRequestHandler {

  public GetANNEID() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    AnneidRecord air = AnneidQueries.latest(nid);
    if (air == null) {
      return AnneidQueries.notFound(nid);
    }
    return AnneidQueries.records(Collections.singletonList(air));
  }
}
