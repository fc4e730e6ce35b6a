/*
 * Looks up several nids without their awareness relons: their naplex rows, their other relons
 * ("narrs") and the payments they sent or received ("payments").
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=lookupNidsNonAwareness&nids=46220925584462788,17336885008942040997
public final class LookupNidsNonAwareness extends APIServlet.JsonRequestHandler {
  public LookupNidsNonAwareness() { super(new APITag[] {APITag.HYPERGRAPH}, "nids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    JsonObject jo = Lookups.lookup(Conversions.getUnsignedLongListFromArrayString(ParameterParser.getString(req, "nids", true)), false);
    jo.remove("awareness");
    return jo;
  }
}
