/*
 * The neurons made for a nid: the current neurons it sponsors, with their relons.
 */
package anne.http.queries;

import static anne.db.tables.Naplex.NAPLEX;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllNeuronsFor&nid=4446345770612095936
public final class GetAllNeuronsFor extends APIServlet.JsonRequestHandler {
  public GetAllNeuronsFor() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return Lookups.neurons(Lookups.naplexNids(NAPLEX.SPONSORED_BY.eq(nid)));
  }
}
