/*
 * Peer request handler that builds a wider diagnostic snapshot than GetDebugDump. It has the same
 * bad-block, mode and last-block fields, plus the on/off state of the chain data and alt data
 * websockets with session counts. It also adds the self peer's alt data debug object, the static
 * AltDataHandler debug object, and the same tracker, Peers and ledger fields. Neither the request
 * nor the calling peer is read.
 */
package anne.peer;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.altdata.AltDataHandler;
import anne.altdata.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;

import brs.Blockchain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GetDebugDumpAdmin implements PeerServlet.PeerRequestHandler {

    private final Blockchain blockchain;
    
    GetDebugDumpAdmin(Blockchain blockchain) {
        this.blockchain = blockchain;
    }

    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) {

        JsonObject response = new JsonObject();
        
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        
        JsonArray bbs = new JsonArray();
        for (Long bb : BPI.bad_blocks) {
          bbs.add( bb);

        }
        response.add("bad_blocks", bbs);
        
        if (BPI.lastBadBlockReason != null) {
          response.addProperty("last_bad_block_reason", BPI.lastBadBlockReason);
        }else {
          response.addProperty("last_bad_block_reason", "");
        }
        
          response.addProperty("annode_mode", (Integer)BPI.getANNODEMODE());
        
        Block lastBlock = blockchain.getLastBlock();
        response.addProperty("blockchainHeight", lastBlock.getHeight());
        response.addProperty("last_block_timestamp", lastBlock.getTimestamp());
        
        // Both websocket sections always add their key. When a websocket is off its object holds
        // only status "off", so readers can rely on the key existing.
        if (BPI.bWEBSOCKETS_ON) {
          JsonObject wscd = new JsonObject();
          wscd.addProperty("status", "on");
          
          
          // BPI writes its own websocket fields into wscd before the chain data session count is
          // added.
          BPI.wsSocketsDebug( wscd);
          wscd.addProperty("ad_sessions", ChaindataWebsocket.getSessionCnt());
          response.add("websockets_chaindata", wscd);
        }else {
          JsonObject wscd = new JsonObject();
          wscd.addProperty("status", "off");
          response.add("websockets_chaindata", wscd);

        }
       
        if (BPI.bALTDATA_WEBSOCKET_ON) {
          JsonObject wsad = new JsonObject();
          wsad.addProperty("status", "on");
          wsad.addProperty("ad_sessions", AltdataWebsocket.getSessionCnt());
          response.add("websockets_altdata", wsad);
        }else {
          JsonObject wsad = new JsonObject();
          wsad.addProperty("status", "off");
          response.add("websockets_altdata", wsad);

        }
        
      Peer self_peer = Peers.getSelfPeer();
      // Without a self peer, aldDataDebug is left out. Otherwise the peer is cast to PeerImpl to
      // reach its ADM.
      if (self_peer != null) {
          PeerImpl selfpeerimpl = (PeerImpl) self_peer;
          
          response.add("aldDataDebug", selfpeerimpl.ADM.getDebugJO());
       
      }
        
        
        //static alt data handler
        JsonObject ADH_JO = AltDataHandler.getDebugJO();
        // The AltDataHandler section is added only when its debug object is non-null.
        if (ADH_JO != null) {
          response.add("AltDataHandler", ADH_JO);
        }

        
        // Added to the top-level response last, so any key these share with earlier fields
        // replaces them.
        BPI.OPT_TRACK.addVarsToJSON(response);
        BPI.OPT_TRACK.getRelonNeuronDetails(response);
        
        Peers.addGGReconToJSON(response);
        
        BPI.checkLedgerBalanceStateJO(response);

        return response;
    }

}
