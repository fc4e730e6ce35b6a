/*
 * Finds neurons by their bare name, whatever their class or owner: those whose text is text (case
 * ignored). Answers the be dimension relons of each (type 1).
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryForNakedText extends APIServlet.JsonRequestHandler {

  public QueryForNakedText() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true).trim();
    return JsonHelper.processRelons(HypergraphQueries.beRelons(
        HypergraphQueries.nidsByText(text, true, Collections.emptyList())));
  }
}
