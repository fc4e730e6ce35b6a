/*
 * Registers a hypergraph request handler that declares from, nids and height parameters;
 * processRequest returns null for every request.
 */
package anne.http.queries;

import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForAndy extends APIServlet.JsonRequestHandler {

  public QueryForAndy() {
    super(new APITag[]{APITag.HYPERGRAPH}, "from", "nids", "height");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    return null;
  }
}
