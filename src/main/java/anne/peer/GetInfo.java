/*
 * Handles a peer's getInfo request. It records the peer's network, version, platform and optional
 * flags on its PeerImpl, then answers with a copy of Peers.myPeerInfoResponseTor plus our mode,
 * heights and last block id. A peer on a different network name is put on the super blacklist and
 * gets the same copy marked with an error; none of its other fields are stored. The reply may also
 * carry a clock-time audit answer, or a neuron audit answer may be passed to the GUI.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNEGUI;
import anne.BlockchainProcessorImpl;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.utils.CDEBUG;

import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GetInfo implements PeerServlet.PeerRequestHandler {

  @Override
  public JsonElement processRequest(JsonObject request, Peer peer) {
    PeerImpl peerImpl = (PeerImpl) peer;

    String application = JSON.getAsString(request.get("application"));
    if (application == null) {
      // A missing application becomes "?", which takes the wrong-network path unless the
      // configured network name is itself "?".
      application = "?";
    }
    peerImpl.setNetwork( application.trim() );
    
    if (CDEBUG.canTor( peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.IN_STEP, "getInfo", "We are in GET INFO getting info", 0L);
    
    if (!ANNE.getPropertyService().getString(Props.NETWORK_NAME).equals(application)) {
      
      BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
      // The shared template is cloned so the added properties never change
      // Peers.myPeerInfoResponseTor itself.
      JsonObject jObj = (JsonObject) JSON.cloneJson( Peers.myPeerInfoResponseTor);
      jObj.addProperty("annode_mode", BPI.getANNODEMODE());
      jObj.addProperty("blockchainHeight", BPI.getLastHeight());
      jObj.addProperty("blockchainHeight_cache", BPI.getLastSyncCacheHeight());
      jObj.addProperty("error", "wrong network");
      NetworkParametersAnneBase.getInstance().scatLog( " "+peerImpl.getFrenly() + " is on the <<WRONG>> network(theirs: :"+application+") our network:"+ANNE.getPropertyService().getString(Props.NETWORK_NAME));
      // The reply is still returned after blacklisting, so the other side learns our mode, heights
      // and the error.
      peerImpl.nukePeerSuperBlacklist("nuked for having the wrong network");
      if (CDEBUG.canTor( peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.IN_STEP, "getInfo", "WRONG NETWORK!!! (OOPS)", 0L);
      return jObj;
    }
    String version = JSON.getAsString(request.get("version"));
    if (version == null) {
      version = "?";
    }
    peerImpl.setVersion(version.trim());

    String platform = JSON.getAsString(request.get("platform"));
    if (platform == null) {
      platform = "?";
    }
    peerImpl.setPlatform(platform.trim());
    
    // Optional flags are set only when their key is present, so an absent key leaves the peer's
    // earlier setting unchanged.
    if (request.get("shareNid") != null) {
      Boolean shareNid = JSON.getAsBoolean(request.get("shareNid"));
      peerImpl.setShareAddress(shareNid); 
      
    }
    if (request.get("antorProvider") != null) {
      Boolean antorProvider = JSON.getAsBoolean(request.get("antorProvider"));
      peerImpl.setAntorProvider( antorProvider);
      
    }
    
    if (request.get("mempool") != null) {
      Boolean mempool = JSON.getAsBoolean(request.get("mempool"));
      peerImpl.setMempoolOn(mempool);
    }

    peerImpl.setAnnodeMode( JSON.getAsInt(request.get("annode_mode")), "from getInfo request");
    
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
    JsonObject jObj = null;
    
    // Built from a fresh clone, as in the wrong-network branch, so no two replies share one
    // object.
    jObj= (JsonObject) JSON.cloneJson( Peers.myPeerInfoResponseTor);
    
    jObj.addProperty("annode_mode", BPI.getANNODEMODE());
    jObj.addProperty("blockchainHeight", BPI.getLastHeight());
    jObj.addProperty("blockchainHeight_cache", BPI.getLastSyncCacheHeight());
    jObj.addProperty("last_block_id", BPI.getLastBlockIdUnsignedString());

    // The audit branches exclude each other: a neuron audit answer is handled first, and it is
    // dropped silently when no GUI instance exists.
    if (request.get("neuron_audit_wait_answer") != null) {
      if (ANNEGUI.getInstance() != null) {
        String answer = JSON.getAsString(request.get("neuron_audit_wait_answer"));
        int neuron_audit_id = JSON.getAsInt( request.get("neuron_audit_id") );
        ANNEGUI.getInstance().handleNeuronAuditAnswer( peer, answer, neuron_audit_id);
      }
    }else if (request.get("clocktime_audit_request_id") != null) {
      String ct_audit_req_id = JSON.getAsString(request.get("clocktime_audit_request_id"));
      // sender_msse defaults to 0 when absent; a value present but not numeric makes getAsLong
      // throw.
      Long sender_msse = 0L;
      if (request.get("sender_msse") != null) {
        sender_msse = request.get("sender_msse").getAsLong();
      }
      // The audit answer is written into jObj, the same object returned below.
      peerImpl.provideAnswerForClockTimeAuditFromOther(jObj, ct_audit_req_id, sender_msse);
    }

      if (CDEBUG.canTor( peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.IN_STEP, "getInfo", "RETURNING OUT JSON FOR REQUEST BACK TO PeerServlet", 0L);
      
    return jObj;
  }
  
}
