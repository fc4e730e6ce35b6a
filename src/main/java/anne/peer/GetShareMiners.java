/*
 * Answers a peer's request for share miner submissions built against the height it reports, and
 * returns our chain status alongside them.
 */
package anne.peer;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.props.Props;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GetShareMiners implements PeerServlet.PeerRequestHandler {

    /**
     * Single shared instance; the constructor is private and the handler keeps no fields.
     */
    static final GetShareMiners instance = new GetShareMiners();

    private GetShareMiners() {
    }

    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) {
    	
    	 JsonObject response = new JsonObject();
    	 
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // With the mempool property off, only chain status and mempool_off are returned and none
        // of the request's fields are read.
        if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)){
            response.addProperty("annode_mode",BPI.getANNODEMODE());
            response.addProperty("blockchainHeight",BPI.getLastHeight());
            response.addProperty("last_block_id",BPI.getLastBlockIdUnsignedString());
        	response.addProperty("mempool_off", "1");
        	return response;

        }

        int height = JSON.getAsInt( request.get("blockchainHeight"));
        
        // The peer's height and last block are recorded only when it sent a last_block_id.
        Long last_block_id = Conversions.getAsLongFromJSON(request,"last_block_id");
        if (last_block_id != null) { 
            peer.setLastKnownHeightAndBlock(height,last_block_id, "getShareMiners");
             
        }
		// The submissions are built for this peer against its reported height.
		JsonArray share_miner_submissons = BPI.buildSMS_jsonArr(peer, height);

		response.addProperty("lastSSOnList", BPI.lastSSOnList());
		response.addProperty("ssCnt", BPI.ssCnt());
        response.addProperty("annode_mode",BPI.getANNODEMODE());
		
    	response.add("share_miners", share_miner_submissons);
		response.addProperty("blockchainHeight", BPI.getLastHeight());
		response.addProperty("last_block_id", BPI.getLastBlockIdUnsignedString());
    	
        return response;
    }

}
