/*
 * Builds a debug snapshot of the node and every known peer. It records the local blockchain
 * height, then for each peer its identity fields, mode name, inbound and outbound states with
 * seconds since their last update, reported chain height, version, blacklist and sleep flags, and
 * clock offset. While walking Peers.getAllPeers it tracks the largest height any peer reports.
 * That value is returned as biggest_block_height beside the local height, so the two can be
 * compared.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.http.APITag;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Peer_quickInfo extends APIServlet.JsonRequestHandler {

  public Peer_quickInfo() {
    super(new APITag[]{APITag.DEBUG, APITag.UTILS});

  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    JsonObject jsonResp = new JsonObject();
    BlockchainProcessorImpl blockchainProcessor = ANNE.getBlockchainProcessor();

    int height = ANNE.getBlockchain().getHeight();
    jsonResp.addProperty("height", height);

    // Running maximum of peer-reported heights: peers at 10, 15 and 12 leave 15. With no peers, or
    // none above 0, it stays 0.
    int biggest_block_height = 0;

    JsonArray peersArray = new JsonArray();
    for (Peer basePeer : Peers.getAllPeers()) {
      // Every peer from Peers.getAllPeers is cast to PeerImpl, and the accessors below are called
      // on that type.
      PeerImpl peer = (PeerImpl) basePeer;
      JsonObject peerJson = new JsonObject();
      peerJson.addProperty("base_onion", peer.getPeerOnionBase());
      peerJson.addProperty("nickname", peer.getNick());
      peerJson.addProperty("nidlongstr", peer.getAnnodeNidString());
      // A peer without public key bytes reports an empty string instead of leaving the field out.
      if (peer.getPubKeyBytes() != null) {
      peerJson.addProperty("pubkey", Conversions.bytesToHex(peer.getPubKeyBytes()));
    } else {
      peerJson.addProperty("pubkey", "");
    }

    // Marks a peer whose claimed public key is held in memory but whose peer_pub_key field is
    // still unset.
    if (peer.getClaimedPubKeyInRAM() != null && peer.peer_pub_key == null) {
      peerJson.addProperty("NEEDS_ONBOARDING", true);
    }
      peerJson.addProperty("annode_mode", blockchainProcessor.getANNODEMODEName(peer.getAnnodeMode()));
      peerJson.addProperty("inbound_state", peer.getInState().toString());
      peerJson.addProperty("inbound_lastUpdate", peer.getLastInUpdated() + "secs ago");
      peerJson.addProperty("outbound_state", peer.getOutState().toString());
      peerJson.addProperty("outbound_lastUpdate", peer.getLastOutUpdated() + " secs ago");
      int lastKnownHeight = peer.getLastKnownHeight();
      peerJson.addProperty("blockchainHeight", lastKnownHeight);
      if (lastKnownHeight > biggest_block_height) {
        biggest_block_height = lastKnownHeight;
      }
      peerJson.addProperty("versions", peer.getVersion().toString());
      peerJson.addProperty("blacklisted", peer.isBlacklisted());

      peerJson.addProperty("sleeping", peer.isSleeping());
      peerJson.addProperty("clocktime_ms_adjust", peer.getClockDiff());
      peersArray.add(peerJson);
    }
    jsonResp.add("all_peers", peersArray);
    jsonResp.addProperty("biggest_block_height", biggest_block_height);
    return jsonResp;
  }
}
