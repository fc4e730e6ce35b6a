/*
 * Accepts a share-miner nonce submission forwarded by another node and hands it to the local
 * generator. Checks run in a fixed order, and each failure returns a JSON object with
 * accepted=false and a soft_error text. The order is: mempool enabled, node accepting blocks,
 * miner not redlisted, submission not stale, public key matching the miner id, submitting node
 * present and not redlisted, then signature present. Only after all of these does it record the
 * peer's share-list position and count and call the generator. Acceptance may also update the
 * peer's last known height and block.
 */
package anne.peer;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GeneratorStateWithMsg;
import anne.utils.Conversions;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives share miner nonce submissions pushed by other annodes.
 */
public final class PushShareMinerSubmission implements PeerServlet.PeerRequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(ProcessBlock.class);	
	public PushShareMinerSubmission() {
		 
	}
	@Override
	public JsonElement processRequest(JsonObject request, Peer peer)  {
		logger.trace("(ProcessBlock.processRequest) RECEIVING PEER BLOCK FROM peer apa:"+peer.getFrenly()); 
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        PeerImpl pi = (PeerImpl)peer;
        // With the mempool off, the mempool_off marker is returned in place of processing the
        // submission.
        if (!Peers.getSelfPeer().bMEMPOOL_ON) {
            JsonObject response = new JsonObject();
            response.addProperty("accepted", false);
            response.addProperty("soft_error", "mempool is off."); 
            response.addProperty("mempool_off", "1");  
            return response;
        }
		if(!BPI.canAcceptNewBlocks()) {
			JsonObject response2 = new JsonObject();
			response2.addProperty("accepted", false);
			response2.addProperty("soft_error", "annode is not in LIVE mode.");
			return response2;
		}
		// The miner id arrives as a string and is converted to a signed long, so it can be
		// compared with Account.getId below.
		long shared_miner_nid    = Conversions.getSignedLong(JSON.getAsString(request.get("shared_miner_nid")));
		if (BPI.isRedlistedNid(shared_miner_nid)) {
			JsonObject response = new JsonObject();
			response.addProperty("soft_error", "share miner "+JSON.getAsString(request.get("shared_miner_nid"))+" is REDLISTED"); 
			response.addProperty("accepted", false);
			return response;
		}
        int sm_blockchainHeight = JSON.getAsInt(request.get("sm_blockchainHeight"));
        // Derived height used only for the peer's last-known-height update; for example,
        // sm_blockchainHeight 500 gives 499.
        int blockchainHeight = sm_blockchainHeight - 1; //we are assuming that we at least are mining on one block before the sync cache.
        // Stale submissions are refused; for example, with last sync cache height 100, 98 is
        // refused (98 < 99), while 99 or 100 pass. The haveIt flag is set on this refusal too.
        if (sm_blockchainHeight < BPI.getLastSyncCacheHeight()-1) { //the sm_blockchainHeight could be the same - then we are just the next share.
            JsonObject response = new JsonObject();
            response.addProperty("accepted", false);
            response.addProperty("soft_error", "too old");
            response.addProperty("haveIt", true);
            return response;
        }
		long nonce = JSON.getAsLong(request.get("nonce"));
        int solution_seconds = JSON.getAsInt(request.get("solution_seconds"));
		byte[] public_key = Convert.parseHexString(JSON.getAsString(request.get("public_key")));
		// The miner id must be derived from the supplied public key, otherwise the submission is
		// refused.
		Long acctId = Account.getId(public_key);
		if (acctId==null  || !acctId.equals(shared_miner_nid)) {
			JsonObject response = new JsonObject();
			response.addProperty("soft_error","pub key does not match account id"); 
			response.addProperty("accepted", false);
			return response;			
		}
		Long submitting_annode = null;
		// The forwarding node's id is mandatory and is also checked against the redlist.
		if (request.get("submitting_annode")!=null) {
			submitting_annode = Conversions.getAsLongFromJSON(request,"submitting_annode");
			if (BPI.isRedlistedNid(submitting_annode)) {
				JsonObject response = new JsonObject();
				response.addProperty("soft_error", "submitting annode is REDLISTED"); 
				response.addProperty("accepted", false);
				return response;
			}			
		} else {
			JsonObject response = new JsonObject();
			response.addProperty("accepted", false);
			response.addProperty("soft_error", "submitting_annode must be supplied");
			return response;
		}
		String sigHex = null;
		// Without sig_hex nothing is stored, and the peer's share-list values are left unchanged.
		if (request.get("sig_hex")!=null) {
		    sigHex = JSON.getAsString(request.get("sig_hex"));
            int lastSSOnList = JSON.getAsInt(request.get("lastSSOnList"));
            int ssCnt = JSON.getAsInt(request.get("ssCnt"));
            // Recorded on the peer before the generator call, so these values are kept even if the
            // nonce is then rejected.
            pi.setLastSS(lastSSOnList);
            pi.setCnt(ssCnt);
            JsonArray smYDNA = null;
		    // smYDNA is optional and stays null when absent.
		    if (request.get("smYDNA")!=null) {
                smYDNA = JSON.getAsJsonArray(request.get("smYDNA"));
            }
			// The generator returns null when it rejects the share; non-null means the nonce was
			// taken into its cache.
			GeneratorStateWithMsg gswm = BPI.generator.addShareNonceFromPeer(peer,submitting_annode,  nonce,public_key,sigHex,solution_seconds,sm_blockchainHeight,smYDNA);
            if (gswm != null) {
                //well, we insist that we accept the bytes into our cache BEFORE we send this response
                logger.trace("(PushShareMinerSubmissions.processRequest) share mine submission accepted");
                // The peer's last known height and block are updated only when last_block_id is
                // supplied and the derived height is above 556178.
                if (request.get("last_block_id")!=null && blockchainHeight>556178) {
                    Long last_block_id = Conversions.getAsLongFromJSON(request, "last_block_id"); 
                    peer.setLastKnownHeightAndBlock(blockchainHeight, last_block_id, "pushMinerSubmission");
                }
                JsonObject response = new JsonObject();
                response.addProperty("accepted", true);
                response.addProperty("haveIt", true);        
                return response;
			} else {
				logger.trace("(PushShareMinerSubmissions.processRequest) share mine submission rejected");
				JsonObject response = new JsonObject();
				response.addProperty("accepted", false);
				response.addProperty("soft_error", "problem with share nonce submission");
				return response;
			}
		} else {
			JsonObject response = new JsonObject();
			response.addProperty("accepted", false);
			response.addProperty("soft_error", "sig_hex must be supplied");
			return response;			
		}
		
		
		
	}

}
