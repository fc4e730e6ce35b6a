/*
 * The relons whose to is the given one: a nid (or txid) or a text.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getRelonsWithTo&to=4446345770612095936
public final class GetRelonsWithTo extends APIServlet.JsonRequestHandler {
  public GetRelonsWithTo() { super(new APITag[] {APITag.HYPERGRAPH}, "to");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String to = ParameterParser.getString(req, "to", true);
    return JsonHelper.processRelons(Lookups.narr(Lookups.toIs(to)));
  }
}
