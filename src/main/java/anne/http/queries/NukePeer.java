/*
 * Does what the peer view's NK button does: the peer with nid "nid" goes on the super blacklist
 * for this session and does not come back until the node restarts. Only local callers may.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class NukePeer extends APIServlet.JsonRequestHandler {

  public NukePeer() {
    super(new APITag[] { APITag.PEER_INFO, APITag.ADMIN }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    if (!LOCALHOSTONLY.isLocalRequest(req)) {
      NetworkParametersAnneBase.getInstance().otherLog("(NukePeer) illegal attempt from non-localhost source " + req.getRemoteAddr());
      return JsonHelper.makeFailResponse("only local callers may nuke a peer");
    }
    Long nid = Conversions.getNid(req, "nid", true);
    Peer peer = Peers.getPeerByNid(nid);
    if (peer == null) {
      return JsonHelper.makeFailResponse("no peer with nid " + Conversions.getUnsignedString(nid));
    }
    peer.nukePeerSuperBlacklist("nuked via the API");
    return JsonHelper.processMsgReturn("good", "peer " + Conversions.getUnsignedString(nid) + " nuked");
  }
}
