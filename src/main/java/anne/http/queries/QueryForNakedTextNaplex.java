/*
 * QueryForNakedText answered as neurons: the neurons whose text is text (case ignored), whatever
 * their class or owner.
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

public final class QueryForNakedTextNaplex extends APIServlet.JsonRequestHandler {

  public QueryForNakedTextNaplex() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true).trim();
    return JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(
        HypergraphQueries.nidsByText(text, true, Collections.emptyList())));
  }
}
