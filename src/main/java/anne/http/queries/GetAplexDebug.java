/*
 * The whole APLEX table, for debugging: every counted relon pattern, the most counted first.
 */
package anne.http.queries;

import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.impl.DSL;

// call example:
// http://127.0.0.1:7876/api?requestType=getAplexDebug
public final class GetAplexDebug extends APIServlet.JsonRequestHandler {

  public GetAplexDebug() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.DEBUG});
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    return AplexQueries.patterns(DSL.trueCondition(), null);
  }
}
