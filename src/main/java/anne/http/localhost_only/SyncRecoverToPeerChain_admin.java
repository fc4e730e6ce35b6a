/*
 * Admin endpoint that, for a localhost caller holding a configured admin key, looks up a peer by
 * nid, lifts its blacklisting and starts a background common-block search and sync with it through
 * the blockchain processor. The request returns at once with a status object. The sync runs on its
 * own thread, so a good status means only that the work was started, not that the sync succeeded.
 */
package anne.http.localhost_only;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.http.APITag;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;
import brs.props.PropertyService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class SyncRecoverToPeerChain_admin extends APIServlet.JsonRequestHandler {
  private static final String PEER_NID = "peer_nid";

  /**
   * Admin keys are read once at construction from the property service; the apikey parameter must
   * equal one of them exactly.
   */
  private final List<String> apiAdminKeyList;

  public SyncRecoverToPeerChain_admin(PropertyService propertyService) {
    super(new APITag[] {APITag.PEER_INFO, APITag.LOCALHOST_ONLY}, PEER_NID,"apikey");
    this.apiAdminKeyList = propertyService.getStringList(Props.API_ADMIN_KEY_LIST);
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long peer_nid = Conversions.getNid(req, PEER_NID, true);
    String apikey = ParameterParser.getString(req, "apikey", true);

    // The key check comes before the localhost test, so a remote caller with a wrong key gets the
    // not-allowed error rather than the non-localhost message.
    if(!apiAdminKeyList.contains(apikey)) return JSONResponses.ERROR_NOT_ALLOWED;

    if(LOCALHOSTONLY.isLocalRequest(req)) {
      CDEBUG.printf(CDEBUG.GREEN, "(SyncRecoverToPeerChain_admin) called locally");
      Peer peer = Peers.getPeerByNid(peer_nid);
      if(peer == null) {
        JsonObject jo = new JsonObject();
        jo.addProperty("status", "bad");
        jo.addProperty("reason", "peer doesn't exist with that nid");
        return jo;
      }

      // Both the zero-height path and the path after it unblacklist the peer and start the same
      // sync with argument 100, so the reply is identical whatever common height is stored.
      int lastCommonBlockHeight = peer.getLastKnownCommonHeight();
      if(lastCommonBlockHeight==0){
        peer.unBlacklist(false);
        if (peer.isConsoleDebug()) {
          CDEBUG.print3Color(CDEBUG.BLUE, peer.getFrenlyOr(), CDEBUG.YELLOW, "[FORCE GET COMMON]",
                  CDEBUG.GREEN, "acquiring common block with " + peer.getFrenlyOr());
        }
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // The sync runs on a new, unpooled thread so the HTTP request is not held for the length
        // of the chain work; each call starts another thread.
        new Thread(()->{
          BPI.getCommonBlockThenSync(peer,100);
        }).start();

        JsonObject jo = new JsonObject();
        jo.addProperty("status", "good");
        jo.addProperty("message", "request activated");
        return jo;
      }
      peer.unBlacklist(false);
      if (peer.isConsoleDebug()) {
        CDEBUG.print3Color(CDEBUG.BLUE, peer.getFrenlyOr(), CDEBUG.YELLOW, "[FORCE GET COMMON]",
                CDEBUG.GREEN, "acquiring common block with " + peer.getFrenlyOr());
      }

      BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
      new Thread(()->{
          BPI.getCommonBlockThenSync(peer,100);
      }).start();

        JsonObject jo = new JsonObject();
        jo.addProperty("status", "good");
        jo.addProperty("message", "request activated");
        return jo;
    }
    else
    {
      JsonObject jo = new JsonObject();
      jo.addProperty("error", "illegal attempt from non-localhost source");
      return jo;
    }


  }

}
