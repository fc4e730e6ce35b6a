/*
 * The local notifications this annode keeps for a user: those for the nid and those for everyone,
 * newest first.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.LnotHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getLnots&nid=4446345770612095936
public final class GetLnots extends APIServlet.JsonRequestHandler {
  public GetLnots() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    JsonObject jo = JSON.good();
    JsonHelper.appendNotifications(jo, LnotHelper.getLNots(nid));
    return jo;
  }
}
