/*
 * The parts of a location: the locations it has as constituents (its constituent relons), with
 * their naplex rows and relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getLocationParts&nid=4446345770612095936
public final class GetLocationParts extends APIServlet.JsonRequestHandler {
  public GetLocationParts() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    List<Long> parts = new ArrayList<>();
    for (NarrRecord r : Lookups.narr(NARR.FROM_NID.eq(nid).and(NARR.RELN.eq(Consts.NID_CONSTITUENT)))) {
      if (Consts.isToA__Type(r.getToType()) && r.getToA() != null) {
        parts.add(r.getToA());
      }
    }
    return Lookups.neurons(parts);
  }
}
