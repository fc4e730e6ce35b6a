/*
 * The freeze state of neuron "nid": whether its latest record is frozen and the height it was
 * first frozen at (-1 when never).
 */
package anne.http.queries;

import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_freeze extends APIServlet.JsonRequestHandler {

  public Debug_freeze() {
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    NeuronsRecord nr = DBHelper.getNeuron(nid);
    if (nr == null) {
      return JsonHelper.makeFailResponse("neuron " + Conversions.getUnsignedString(nid) + " does not exist");
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    jo.addProperty("frozen", FreezeHelper.isFroze(nid));
    jo.addProperty("freeze_height", FreezeHelper.getFreezeHeight(nid));
    jo.addProperty("height", nr.getHeight());
    return jo;
  }
}
