/*
 * Peer request handler that reads a nid_peers array and adds each entry as a peer by its id
 * string, but only while Peers.getMorePeers is set. It always answers with an empty JSON object,
 * whether or not any peer was added or the key was present.
 */
package anne.peer;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AddPeers implements PeerServlet.PeerRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(AddPeers.class);

    static final AddPeers instance = new AddPeers();

    private AddPeers() {}
    
    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) {
      if (request.get("nid_peers") != null) {
        
        JsonArray nid_peers = JSON.getAsJsonArray( request.get("nid_peers"));
        
        if (nid_peers != null && Peers.getMorePeers) {
          for (JsonElement nidPeers : nid_peers) {
            String nidlongstr = JSON.getAsString( nidPeers);
            Peers.addPeerByNidStr(nidlongstr, "API addPeer");
          }
        }
        
      }

        
        logger.trace("(PeerServlet.AddPeers) return empty json");
        return new JsonObject();
    }
}
