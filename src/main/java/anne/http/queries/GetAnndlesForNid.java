/*
 * Returns the anndles held by a nid by passing the parsed nid to Anndles.getAnndlesForNid.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

/*
http/api.html#GetAnndlesForNid
Get anndles for nid
call example: 
http://127.0.0.1:7876/anne?requestType=GetAnndlesForNid&nid=4446345770612095936 
Method: any
*/

public final class GetAnndlesForNid extends APIServlet.JsonRequestHandler {
  public GetAnndlesForNid() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    // A ParameterException from parsing the nid is caught here, its stack trace printed, and a
    // fail response returned instead of letting the exception propagate to the servlet.
    try {
      Long user_nid = Conversions.getNid(req, "nid", true);
      return Anndles.getAnndlesForNid(user_nid);
    } catch ( ParameterException e)  {
      e.printStackTrace();
      return JsonHelper.makeFailResponse("bad nid parameter");
    }
  }
}
