/*
 * Handles a peer's poll of our top block. It compares the peer's height and last block with ours
 * and returns our competing top candidates or our previous block when that applies. It then adds
 * our chain status and signals whether the peer should resync or recover. It also updates the
 * peer's recorded common block and handles neuron-audit answers and clock-time audit requests sent
 * with the poll. Sync recovery on our side suppresses the candidate exchange but not the status
 * fields or signals.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNEGUI;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.utils.Conversions;

import brs.Blockchain;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

final class GetTopLIVE implements PeerServlet.PeerRequestHandler {

    
    private final Blockchain blockchain;

    GetTopLIVE(Blockchain blockchain) {
       
        this.blockchain = blockchain;

    }

	@Override
	public JsonElement processRequest(JsonObject request, Peer peer) {

	    
	    JsonObject response = new JsonObject();
	    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
	    int their_height = JSON.getAsInt( request.get("blockchainHeight"));

	    
	    if (BPI.isSyncRecovery()) {
               response.addProperty("debug_helper","this annode is in sync recovery.");
               
	    } else {
    	    
    	    Long last_block_id = Conversions.getAsLongFromJSON(request,"last_block_id");


            // Candidates are exchanged only when the peer's last block forms a valid chain at the
            // height after theirs. Their candidate block ids are passed to getOurTop, which fills
            // the response.
            if (BPI.getLBC().validChain(their_height+1, last_block_id)) {
                JsonArray theirCandidates = request.getAsJsonArray("candidates");
                ArrayList<Long> their_candidates = new ArrayList<Long>();
                for (int c = 0; c < theirCandidates.size(); c++) {
                    
                    JsonObject nidobj = theirCandidates.get(c).getAsJsonObject();
                    Long blockid = Conversions.getAsLongFromJSON(nidobj,"blockId");
                    their_candidates.add(blockid);
                }
                
                BPI.getLBC().getOurTop(response,their_candidates);
                
            } else if (their_height== (BPI.getLastHeight()-1)) {
                //average blockchain update 
                if (peer.getLastKnownCommonHeight() == their_height && 
                        peer.getAnnodeMode()==BlockchainProcessorImpl.MODE_LIVE && 
                        BPI.secsSinceLastBlock() < 10) {
                    // A peer one block behind gets our previous block only if it was already known
                    // common at that height, the peer is in live mode, and our last block is under
                    // 10 seconds old.
                    BPI.getLBC().getOurPrev(response);
                }
            } else {
                response.addProperty("debug_helper","this annode has a different top block and thus the peer annode has no valid candidates.");
            }
	    }
	    
	    Block lastBlock = blockchain.getLastBlock();
	    response.addProperty("blockchainHeight", lastBlock.getHeight());
        response.addProperty("last_block_timestamp", lastBlock.getTimestamp());
        response.addProperty("last_block_id", Conversions.getUnsignedString(lastBlock.getId()));
        
        response.addProperty("annode_mode",BPI.getANNODEMODE());
        
        // With no recorded common block the peer is queued for a common-block search. Otherwise
        // the signals are computed only while our last block is under 240 seconds old and the peer
        // is behind us.
        long common_block_id = peer.getLastKnownCommonID();
        int our_last_h = lastBlock.getHeight();
        int sslast = BPI.secsSinceLastBlock();
	    if (common_block_id == 0) {
	        peer.addToDo(PeerImpl.TODOS.GET_COMMON);
	        
	    } else if (sslast < 240 && their_height < our_last_h) {
	          
	        //if their last block is in our db, take it as the known common block
	        Long theirLastBlockId = Conversions.getAsLongFromJSON(request,"last_block_id");
        
            // If their last block is also in our chain, it becomes the recorded common block, and
            // their_height is taken from our copy of it.
            Block theirLastBlock = blockchain.getBlock(theirLastBlockId);
            if (theirLastBlock != null && peer.getLastKnownCommonID().longValue() != theirLastBlockId.longValue()) {
                peer.setLastKnownCommonIDandHeight(theirLastBlockId,theirLastBlock.getHeight(),"getTopLive extract",false);
                their_height = theirLastBlock.getHeight();
            }
            int blocks_behind = 0;
            
            // sync_signal is how far our top is past the common block. For example, our height
            // 1000 and common height 999 gives 1, which also sends our previous block.
            if (peer.getLastKnownCommonHeight() == their_height || their_height == 0) {
                
                blocks_behind = lastBlock.getHeight()-peer.getLastKnownCommonHeight();
                
                response.addProperty("sync_signal", blocks_behind);
                if (blocks_behind == 1) {
                    BPI.getLBC().getOurPrev(response);
                    
                }
              
            } else {
                //we may want to sync recover, so add a signal
                int common_h = peer.getLastKnownCommonHeight(); 
                // A syncrecovery_signal carrying the common height is sent only when all three
                // hold: the absolute commonHeightDiff is 3 to 136, the common block is at most 137
                // below our top, and the peer's known height is below ours.
                int diff = Math.abs(peer.commonHeightDiff());
                if (diff < 137 && diff > 2) {
                    if (our_last_h - common_h <= 137) {
                        if (peer.getLastKnownHeight() <our_last_h) {
                               response.addProperty("syncrecovery_signal", common_h);
                        }
                    } 
                }
            }

        }
        
	    // An audit answer goes to the GUI when it is running. Only when no audit answer is present
	    // is a clock-time audit request answered, written into this same response with sender_msse
	    // defaulting to 0.
	    if (request.get("neuron_audit_wait_answer") != null) {
	        if (ANNEGUI.getInstance() != null) {
                String answer =   JSON.getAsString(request.get("neuron_audit_wait_answer"));
                Integer neuron_audit_id = JSON.getAsInt(request.get("neuron_audit_id"));
                ANNEGUI.getInstance().handleNeuronAuditAnswer(peer, answer,neuron_audit_id);
	        }
	    } else if (request.get("clocktime_audit_request_id") != null) {
    	    
    	    String ct_audit_req_id =   JSON.getAsString(request.get("clocktime_audit_request_id"));
    	    
    	    Long sender_msse = 0L; 
    	    if (request.get("sender_msse") != null) {
    	        sender_msse = request.get("sender_msse").getAsLong();
    	    }
    	    
    	    ((PeerImpl) peer).provideAnswerForClockTimeAuditFromOther(response,ct_audit_req_id,sender_msse);
	    }
	   
	    return response;
    }

}
