/*
 * Judges this node's clock against the clock offsets of its trusted peers, ranks them, and takes
 * the recommended correction when the analysis calls for one, as the node does by itself when a
 * peer's offset is large.
 */
package anne.http.queries;

import anne.AnnePeerStream.ClockTimeAnalysis;
import anne.http.APITag;

import brs.http.APIServlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_clocktime extends APIServlet.JsonRequestHandler {

  public Debug_clocktime() {
    super(new APITag[] { APITag.DEBUG, APITag.PEER_INFO });
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    JsonObject resp = new JsonObject();
    ClockTimeAnalysis cta = new ClockTimeAnalysis(resp);
    cta.takeAction(resp);
    return resp;
  }
}
