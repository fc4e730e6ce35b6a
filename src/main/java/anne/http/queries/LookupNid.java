/*
 * Looks up one nid: its naplex row, its relons ("narrs"), its awareness relons ("awareness") and
 * the payments it sent or received ("payments").
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=lookupNid&nid=12211248901951998978
public final class LookupNid extends APIServlet.JsonRequestHandler {
  public LookupNid() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return Lookups.lookup(List.of(nid), false);
  }
}
