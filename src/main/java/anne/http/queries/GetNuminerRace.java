/*
 * One NuMiner race as it stands now: its type, status, creator, entry amount, seats, pot and
 * entrants, and once its block is mined the block and the ranking, as NuMinerRace.getJSON gives
 * it (the race websocket sends the same object).
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.NuMinerRace;
import anne.utils.NuMinerRaceHelper;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerRace&race_nid=4446345770612095936
public final class GetNuminerRace extends APIServlet.JsonRequestHandler {

  public GetNuminerRace() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "race_nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long race_nid = Conversions.getNid(req, "race_nid", true);
    if (!NuMinerRaceHelper.isValidRaceClassParent(race_nid)) {
      throw new ParameterException(JSONResponses.incorrect("race_nid", "is no NuMiner race"));
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.add("race", new NuMinerRace(race_nid, true).getJSON());
    return jo;
  }
}
