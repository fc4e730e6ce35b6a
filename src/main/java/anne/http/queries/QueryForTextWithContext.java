/*
 * QueryForText with the context of each match: the be dimension relons (type 1) of the neurons
 * whose name contains text (case ignored), of a class in bes when bes lists any, and under
 * "naplex" the classes (be) those neurons are of.
 */
package anne.http.queries;

import anne.db.tables.records.NaplexRecord;
import anne.http.APIRFS;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class QueryForTextWithContext extends APIServlet.JsonRequestHandler {

  public QueryForTextWithContext() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text", "bes");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true);
    List<Long> nids = HypergraphQueries.nidsByText(text, false, HypergraphQueries.nids(req, "bes", false));
    List<Long> classes = new ArrayList<>();
    for (NaplexRecord match : HypergraphQueries.naplexes(nids)) {
      if (match.getBe() != null) {
        classes.add(match.getBe());
      }
    }
    JsonObject answer = (JsonObject) JsonHelper.processRelons(HypergraphQueries.beRelons(nids));
    answer.add(APIRFS.NAPLEX_RESPONSE, JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(classes)));
    return answer;
  }
}
