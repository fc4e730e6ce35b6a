/*
 * APLEX for one reln: the relon patterns with this reln that hold in the hypergraph and how often,
 * the most counted first, up to limit.
 */
package anne.http.queries;

import static anne.db.tables.Aplex.APLEX;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAplex&reln=7777777777000001087&limit=10
public final class GetAplex extends APIServlet.JsonRequestHandler {

  public GetAplex() {
    super(new APITag[] {APITag.HYPERGRAPH}, "reln", "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long reln = Conversions.getNid(req, "reln", true);
    return AplexQueries.patterns(APLEX.RELN.eq(reln), HypergraphQueries.limit(req));
  }
}
