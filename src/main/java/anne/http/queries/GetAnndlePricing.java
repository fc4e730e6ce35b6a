/*
 * Reports pricing information for a requested anndle name. The name is trimmed and checked against
 * the reserved list. A reserved name gets a flag and a message with no pricing. Any other name
 * gets the JSON built by an AnndleHelper under "result".
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.AnndleHelper;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// http/api.html#GetAnndlePricing
// Get pricing for an anndle
// call example:
// http://127.0.0.1:7876/anne?requestType=GetAnndlePricing&anndle=example
// Method: any
public final class GetAnndlePricing extends APIServlet.JsonRequestHandler {

  /**
   * This is a public, non-final static, so other code can reassign the parameter name that the
   * constructor and the lookup both use.
   */
  public static String ANNDLE_PARAMETER = "anndle";

  public GetAnndlePricing() {
    super(new APITag[] { APITag.HYPERGRAPH }, ANNDLE_PARAMETER);
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    String anndleParam = req.getParameter(ANNDLE_PARAMETER);
    // Only a missing parameter is rejected here. An empty or all-blank value passes and is trimmed
    // to an empty name.
    if (anndleParam == null) {
      throw new ParameterException(JSONResponses.missing(ANNDLE_PARAMETER));
    }
    String anndle = anndleParam.trim();

    JsonObject goodObj = new JsonObject();
    goodObj.addProperty("status", "good");

    // The helper is built before the reserved check, so it is constructed even for reserved names,
    // whose result is never used.
    AnndleHelper AB = new AnndleHelper(anndle);

    // Check if Name is Reserved
    if (AnndleHelper.isReserved(anndle)) {
      goodObj.addProperty("reserved", true);
      goodObj.addProperty("message", "THIS ANNDLE IS RSERVED!!!");
      return goodObj;
    }

    goodObj.add("result", AB.getJson());
    return goodObj;
  }
}
