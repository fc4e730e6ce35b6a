/*
 * The ADF fast swaps still awaiting funds, those that waited longest first, as the ADF nodes
 * recheck them each block.
 */
package anne.http.queries;

import anne.ANNE;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public final class GetPendings extends APIServlet.JsonRequestHandler {

  public GetPendings() {
    super(new APITag[] { APITag.ADF, APITag.GHOSTNET });
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    JsonArray pendings;
    try {
      pendings = ANNE.getGhostM().getPendings();
    } catch (SQLException e) {
      return JsonHelper.makeFailResponse("error in fast swap sql db.");
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("count", pendings.size());
    jo.add("pendings", pendings);
    return jo;
  }
}
