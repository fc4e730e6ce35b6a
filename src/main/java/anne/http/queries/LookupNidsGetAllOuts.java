/*
 * Looks up several nids with all their outs together: their naplex rows and every relon from
 * them, awareness relons included, under "narrs".
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=lookupNidsGetAllOuts&nids=46220925584462788,17336885008942040997
public final class LookupNidsGetAllOuts extends APIServlet.JsonRequestHandler {
  public LookupNidsGetAllOuts() { super(new APITag[] {APITag.HYPERGRAPH}, "nids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    return Lookups.lookup(Conversions.getUnsignedLongListFromArrayString(ParameterParser.getString(req, "nids", true)), true);
  }
}
