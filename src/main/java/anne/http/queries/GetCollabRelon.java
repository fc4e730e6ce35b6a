/*
 * One collab, by the txid that proposed it.
 */
package anne.http.queries;

import anne.db.tables.records.Collab3Record;
import anne.http.APITag;
import anne.utils.Collab3Helper;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getCollabRelon&txid=17336885008942040997
public final class GetCollabRelon extends APIServlet.JsonRequestHandler {
  public GetCollabRelon() { super(new APITag[] {APITag.HYPERGRAPH}, "txid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    Collab3Record c3 = Collab3Helper.getCollabByTXID(txid);
    if (c3 == null) {
      return JSON.bad("no collab " + Conversions.getUnsignedString(txid));
    }
    JsonObject jo = JSON.good();
    jo.add("collab", Lookups.collab(c3));
    return jo;
  }
}
