/*
 * The location named name (ignoring case) that is a constituent of parent_nid, owned by ANNE or by
 * user_nid when given; with alt_be_nid, only one that also points at alt_be_nid. The answer holds
 * the location's naplex row and relons.
 */
package anne.http.queries;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.neurons.NeuronLocation;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getLocation&name=Paris&parent_nid=4446345770612095936
public final class GetLocation extends APIServlet.JsonRequestHandler {
  public GetLocation() { super(new APITag[] {APITag.HYPERGRAPH}, "name", "parent_nid", "alt_be_nid", "user_nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String name = ParameterParser.getString(req, "name", true).trim();
    Long parent_nid = Conversions.getNid(req, "parent_nid", true);
    Long alt_be_nid = Conversions.getNid(req, "alt_be_nid", false);
    Long user_nid = Conversions.getNid(req, "user_nid", false);

    NarrRecord location = NeuronLocation.getLocationByNameAndConstituent(name, parent_nid, alt_be_nid,
        user_nid == null ? Consts.NID_ANNE : user_nid, new ArrayList<Long>(Arrays.asList(Consts.NID_CONSTITUENT_OF)));
    if (location == null) {
      return JSON.bad("no location " + name + " in " + Conversions.getUnsignedString(parent_nid));
    }
    JsonObject jo = Lookups.neurons(List.of(location.getFromNid()));
    jo.addProperty("status", "good");
    jo.addProperty("nid", Conversions.getUnsignedString(location.getFromNid()));
    return jo;
  }
}
