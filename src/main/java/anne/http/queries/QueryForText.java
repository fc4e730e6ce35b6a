/*
 * Finds neurons by their name: those whose text contains text, or equals it when exact is yes
 * (case ignored either way), of a class in bes when bes lists any. Answers the be dimension
 * relons of each (type 1: its name, its class or inst, ...). QueryText searches the anbl strings
 * instead.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class QueryForText extends APIServlet.JsonRequestHandler {

  public QueryForText() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text", "bes", "exact");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true);
    boolean exact = "yes".equals(req.getParameter("exact"));
    return JsonHelper.processRelons(HypergraphQueries.beRelons(
        HypergraphQueries.nidsByText(text, exact, HypergraphQueries.nids(req, "bes", false))));
  }
}
