/*
 * Searches the hypergraph by name: under "naplex" the neurons whose text contains text (case
 * ignored), under "narrs" every relon from them.
 */
package anne.http.queries;

import anne.http.APIRFS;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class HypergraphSearchWithRelons extends APIServlet.JsonRequestHandler {

  public HypergraphSearchWithRelons() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true);
    List<Long> nids = HypergraphQueries.nidsByText(text, false, Collections.emptyList());
    JsonObject answer = new JsonObject();
    answer.add(APIRFS.NAPLEX_RESPONSE, JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(nids)));
    answer.add(APIRFS.NARRS_RESPONSE, JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.outs(nids))));
    return answer;
  }
}
