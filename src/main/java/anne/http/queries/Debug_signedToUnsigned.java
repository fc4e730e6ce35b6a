/*
 * Turns a signed 64-bit id, as the database holds nids and txids, into the unsigned form the API
 * and the users see.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_signedToUnsigned extends APIServlet.JsonRequestHandler {

  public Debug_signedToUnsigned() {
    super(new APITag[] { APITag.DEBUG, APITag.UTILS }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String signed = ParameterParser.getString(req, "nid", true).trim();
    long value;
    try {
      value = Long.parseLong(signed);
    } catch (NumberFormatException e) {
      throw new ParameterException(JSONResponses.incorrect("nid", "not a signed 64-bit number"));
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("signed", Long.toString(value));
    jo.addProperty("unsigned", Conversions.getUnsignedString(value));
    return jo;
  }
}
