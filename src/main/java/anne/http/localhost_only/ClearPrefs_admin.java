/*
 * Clears the stored preferences of one known peer behind three checks, in order. The apikey must
 * be in the admin key list, the request must pass LOCALHOSTONLY.isLocalRequest, and ip_and_port
 * must equal the nid string of the peer found by peer_nid. Only when all three pass is the peer
 * cast to PeerImpl and nukePrefs called. Every failure returns a JSON object rather than throwing.
 */
package anne.http.localhost_only;

import anne.http.APITag;
import anne.peer.Peer;
import anne.peer.PeerImpl;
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

public final class ClearPrefs_admin extends APIServlet.JsonRequestHandler {

    private static final String PEER_NID = "peer_nid";
    private static final String IP_AND_PORT = "ip_and_port";
    private final List<String> apiAdminKeyList; 

    public ClearPrefs_admin(PropertyService propertyService) {
        super(new APITag[] {
            APITag.PEER_INFO,
            APITag.LOCALHOST_ONLY
            }, PEER_NID, IP_AND_PORT, "apikey");

        // The key list is read once here, so later property changes are not seen by this instance.
        this.apiAdminKeyList = propertyService.getStringList(Props.API_ADMIN_KEY_LIST);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        Long peer_nid = Conversions.getNid(req, PEER_NID, true);
        String ipandport = ParameterParser.getString(req, IP_AND_PORT, true);
        String apikey = ParameterParser.getString(req, "apikey", true);
        // The key check runs before the locality check, so a remote caller with a wrong key gets
        // ERROR_NOT_ALLOWED rather than the localhost error.
        if(!apiAdminKeyList.contains(apikey)) {
            return JSONResponses.ERROR_NOT_ALLOWED;
        }

        if (LOCALHOSTONLY.isLocalRequest(req)) {

            CDEBUG.printf(CDEBUG.GREEN, "(ClearPrefs_admin) called locally");

            Peer peer = Peers.getPeerByNid(peer_nid);
            if (peer == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("status" , "bad");
                jo.addProperty("reason", "peer doesn't exist with that nid");
                return jo;
            }

            // The ip_and_port parameter must carry exactly the string getAnnodeNidString returns
            // for this peer; any other text is refused even when the nid exists.
            if (!peer.getAnnodeNidString().equals(ipandport)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("status" , "bad");
                jo.addProperty("message", "that ip:port doesn't match that nid.");
                return jo;
            }

            ((PeerImpl) peer).nukePrefs();

            JsonObject jo = new JsonObject();
            jo.addProperty("status" , "good");
            jo.addProperty("message", "prefs cleared");

            return jo;

        } else {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "illegal attempt from non-localhost source");
            return jo;
        }
    }
}
