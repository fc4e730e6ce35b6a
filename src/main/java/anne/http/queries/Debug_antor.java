/*
 * The ANTOR transfers this node has in memory: for each file, its nid and name, size, status,
 * progress, the number of ants and of peers, and the last peer that delivered an ant.
 */
package anne.http.queries;

import anne.ANTOR.ANTORUS;
import anne.ANTOR.Antor;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_antor extends APIServlet.JsonRequestHandler {

  public Debug_antor() {
    super(new APITag[] { APITag.DEBUG, APITag.ANTOR });
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    JsonArray antors = new JsonArray();
    ANTORUS antorus = ANTORUS.getInstance();
    if (antorus != null) {
      for (Antor antor : antorus.getAllAntors().values()) {
        JsonObject jo = new JsonObject();
        if (antor.afr != null && antor.afr.nid != null) {
          jo.addProperty("nid", Conversions.getUnsignedString(antor.afr.nid));
        }
        jo.addProperty("name", antor.getBestName());
        jo.addProperty("size", antor.getPrettyFileSize());
        jo.addProperty("status", antor.getStatusLbl());
        jo.addProperty("progress", antor.getProg());
        jo.addProperty("ants", antor.ants != null ? antor.ants.size() : 0);
        jo.addProperty("peers", antor.getTotalPeersCnt());
        jo.addProperty("last_good_peer", antor.last_good_peer);
        antors.add(jo);
      }
    }
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("antor_cnt", antors.size());
    jsonResp.add("antors", antors);
    return jsonResp;
  }
}
