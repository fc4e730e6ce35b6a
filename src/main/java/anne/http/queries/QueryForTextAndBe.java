/*
 * Finds the neurons of class be named text (case ignored), as the global checks of GetGlobal look
 * one up, and answers the be dimension relons of each (type 1).
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryForTextAndBe extends APIServlet.JsonRequestHandler {

  public QueryForTextAndBe() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text", "be");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true).trim();
    Long be = Conversions.getNid(req, "be", true);
    return JsonHelper.processRelons(HypergraphQueries.beRelons(
        HypergraphQueries.nidsByText(text, true, Collections.singleton(be))));
  }
}
