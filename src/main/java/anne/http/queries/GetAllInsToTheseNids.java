/*
 * The relons that point at any of the nids given (their ins), newest first.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllInsToTheseNids&nids=46220925584462788,17336885008942040997
public final class GetAllInsToTheseNids extends APIServlet.JsonRequestHandler {
  public GetAllInsToTheseNids() { super(new APITag[] {APITag.HYPERGRAPH}, "nids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    List<Long> nids = Conversions.getUnsignedLongListFromArrayString(ParameterParser.getString(req, "nids", true));
    return JsonHelper.processRelons(Lookups.narr(Lookups.toIds(nids)));
  }
}
