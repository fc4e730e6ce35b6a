/*
 * The funds the ANNE dev fund gave directly to one project: the type 7 relons from the dev fund
 * whose reln is the project nid, with their sum (each one's to holds the annies), as
 * ADFProjectMetrics counts them for every project.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getDirectFundsOf&nid=7777777777000000153
public final class GetDirectFundsOf extends APIServlet.JsonRequestHandler {
  public GetDirectFundsOf() { super(new APITag[] {APITag.ADF, APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Collection<NarrRecord> funds = Lookups.narr(NARR.FROM_NID.eq(Consts.NID_ANNE_DEV_FUND)
        .and(NARR.TYPE.eq((byte) 7))
        .and(NARR.RELN.eq(nid)));

    long currentfunds = 0;
    for (NarrRecord r : funds) {
      try {
        currentfunds += Long.parseLong(r.getToS());
      } catch (NumberFormatException e) {
        continue; // a relon whose to is no number is left out of the sum
      }
    }
    JsonObject jo = JsonHelper.processRelons(funds).getAsJsonObject();
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    jo.addProperty("currentfunds", currentfunds);
    return jo;
  }
}
