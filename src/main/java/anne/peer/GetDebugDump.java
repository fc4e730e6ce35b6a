/*
 * Peer request handler that answers with a diagnostic snapshot. It includes bad block ids, the
 * last bad block reason, the node mode, our last block height and timestamp, and values held on
 * the calling peer's PeerImpl about common height and public keys. It then adds fields from
 * BPI.OPT_TRACK, Peers and the ledger balance check. The request body is never read.
 */
package anne.peer;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;

import brs.Blockchain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GetDebugDump implements PeerServlet.PeerRequestHandler {

    private final Blockchain blockchain;
    
    GetDebugDump(Blockchain blockchain) {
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
          // Uses an empty string rather than leaving the key out, so the field is always present.
          response.addProperty("last_bad_block_reason", "");
        }
        
          response.addProperty("annode_mode", (Integer)BPI.getANNODEMODE());
        
        Block lastBlock = blockchain.getLastBlock();
        response.addProperty("blockchainHeight", lastBlock.getHeight());
        response.addProperty("last_block_timestamp", lastBlock.getTimestamp());
        
        // Every peer reaching this handler must be a PeerImpl; any other Peer type throws
        // ClassCastException here.
        PeerImpl peerimpl = (PeerImpl) peer;
        
        response.addProperty("their_view_of_our_commonheight", peerimpl.getLastKnownCommonHeight());
        response.addProperty("their_view_of_our_real_pubkey", peerimpl.getRealPubKeyInRAM());
        response.addProperty("their_view_of_our_claimed_pubkey", peerimpl.getClaimedPubKeyInRAM());
        response.addProperty("their_bTriedToGetPubKey_of_us", peerimpl.bTriedToGetPubKey);
        
        // These helpers add to the same top-level object, so a key they share with an earlier one
        // replaces it.
        BPI.OPT_TRACK.addVarsToJSON(response);
        BPI.OPT_TRACK.getRelonNeuronDetails(response);
        
        Peers.addGGReconToJSON(response);
        
        BPI.checkLedgerBalanceStateJO(response);

        return response;
    }

}
