/*
 * Turns an unsigned 64-bit id, as the API and the users write nids and txids, into the signed form
 * the database holds.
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

public final class Debug_unsignedToSigned extends APIServlet.JsonRequestHandler {

  public Debug_unsignedToSigned() {
    super(new APITag[] { APITag.DEBUG, APITag.UTILS }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String unsigned = ParameterParser.getString(req, "nid", true).trim();
    long value;
    try {
      value = Long.parseUnsignedLong(unsigned);
    } catch (NumberFormatException e) {
      throw new ParameterException(JSONResponses.incorrect("nid", "not an unsigned 64-bit number"));
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("unsigned", Conversions.getUnsignedString(value));
    jo.addProperty("signed", Long.toString(value));
    return jo;
  }
}
