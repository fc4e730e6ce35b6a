/*
 * The sub anndle named name (exactly) one level below the anndle parent_nid, that is the anndle
 * whose subanndle-of relon points at the parent: its naplex row and relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.neurons.NeuronAnndle;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getSubAnndle&parent_nid=12211248901951998978&name=blog
public final class GetSubAnndle extends APIServlet.JsonRequestHandler {
  public GetSubAnndle() { super(new APITag[] {APITag.HYPERGRAPH}, "parent_nid", "name");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long parent_nid = Conversions.getNid(req, "parent_nid", true);
    String name = ParameterParser.getString(req, "name", true).trim();

    // The database may match the text ignoring case; anndles match exactly.
    for (NarrRecord r : Lookups.narr(NARR.RELN.eq(NeuronAnndle.NID_SUBANNDLE_OF)
        .and(Lookups.toIds(List.of(parent_nid)))
        .and(NARR.TEXT.eq(name)))) {
      if (name.equals(r.getText())) {
        JsonObject jo = Lookups.neurons(List.of(r.getFromNid()));
        jo.addProperty("status", "good");
        jo.addProperty("nid", Conversions.getUnsignedString(r.getFromNid()));
        return jo;
      }
    }
    return JSON.bad("no sub anndle " + name + " of " + Conversions.getUnsignedString(parent_nid));
  }
}
