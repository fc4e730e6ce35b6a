/*
 * The latest relons: up to limit relons of the highest heights.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.impl.DSL;

public final class QueryForRecents extends APIServlet.JsonRequestHandler {

  public QueryForRecents() {
    super(new APITag[]{APITag.HYPERGRAPH}, "limit");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return JsonHelper.processRelons(HypergraphQueries.relons(DSL.noCondition(), HypergraphQueries.limit(req)));
  }
}
