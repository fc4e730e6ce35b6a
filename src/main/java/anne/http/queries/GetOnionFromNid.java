/*
 * The onion address of the annode with nid "nid": this annode's own, or that of a peer it knows.
 */
package anne.http.queries;

import anne.ANNE;
import anne.http.APITag;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetOnionFromNid extends APIServlet.JsonRequestHandler {

  public GetOnionFromNid() {
    super(new APITag[] { APITag.PEER_INFO }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    String onion;
    if (ANNE.annode_nid != null && nid.equals(ANNE.annode_nid)) {
      onion = Peers.getMyOnion();
    } else {
      Peer peer = Peers.getPeerByNid(nid);
      onion = peer == null ? null : peer.getPeerOnionBase();
    }
    if (onion == null || onion.isEmpty()) {
      return JsonHelper.makeFailResponse("no onion known for nid " + Conversions.getUnsignedString(nid));
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    jo.addProperty("onion", onion);
    return jo;
  }
}
