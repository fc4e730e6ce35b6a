/*
 * The collabs proposed for one neuron (their from is the nid), newest first.
 */
package anne.http.queries;

import static anne.db.tables.Collab3.COLLAB3;

import anne.db.tables.records.Collab3Record;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getCollabRelons&nid=12211248901951998978
public final class GetCollabRelons extends APIServlet.JsonRequestHandler {
  public GetCollabRelons() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    JsonArray collabs = new JsonArray();
    for (Collab3Record c3 : Lookups.collabs(COLLAB3.FROM_NID.eq(nid))) {
      collabs.add(Lookups.collab(c3));
    }
    JsonObject jo = JSON.good();
    jo.add("collabs", collabs);
    jo.addProperty("count", collabs.size());
    return jo;
  }
}
