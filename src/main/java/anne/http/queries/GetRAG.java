/*
 * What the hypergraph knows of one nid as plain text, for retrieval-augmented generation: each
 * relon from or to the nid becomes one fact, "from reln to", with the names of the neurons in
 * place of their ids (the id itself where a neuron has no name). The facts come as an array and
 * joined one a line under "rag".
 */
package anne.http.queries;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getRAG&nid=12211248901951998978
public final class GetRAG extends APIServlet.JsonRequestHandler {
  public GetRAG() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    List<NarrRecord> relons = new ArrayList<>(DBHelper.getAllOuts(nid));
    relons.addAll(Lookups.narr(Lookups.toIds(List.of(nid))));

    Map<Long, String> names = new HashMap<>();
    JsonArray facts = new JsonArray();
    List<String> lines = new ArrayList<>();
    for (NarrRecord r : relons) {
      String to = Consts.isToA__Type(r.getToType()) && r.getToA() != null ? name(names, r.getToA()) : r.getToS();
      String fact = name(names, r.getFromNid()) + " " + name(names, r.getReln()) + " " + to;
      facts.add(fact);
      lines.add(fact);
    }

    JsonObject jo = JSON.good();
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    jo.addProperty("name", name(names, nid));
    jo.add("facts", facts);
    jo.addProperty("rag", String.join("\n", lines));
    return jo;
  }

  private static String name(Map<Long, String> names, Long nid) {
    return names.computeIfAbsent(nid, n -> {
      String text = DBHelper.getTextFromNid(n);
      return text == null || text.isEmpty() ? Conversions.getUnsignedString(n) : text;
    });
  }
}
