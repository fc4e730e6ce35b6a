/*
 * Holds the status one peer reports about itself over JSON: blacklist time and reason, cool-offs,
 * networking errors, inbound and outbound State, mode, block height, last common block, penalties
 * and node id. handleEQVars overwrites only the fields whose keys are present, so missing keys
 * keep their earlier values. It then hands the object with its UID to
 * NetworkParametersAnneBase.refreshPeerEQ.
 */
package anne.peer;

import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.JsonObject;

public class PeerEQ {
 
	    public int bl_secs_left=0;
        public String bl_reason="";
        public int cools=0;    
        public String cool_reason="";
        public int networking_errors=0;
        public Peer.State peer_out_state = Peer.State.NON_CONNECTED;
        public Peer.State peer_in_state = Peer.State.NON_CONNECTED;
        public int annode_mode=0;
        public int UID;
        public int peer_blockheight=0;
		/**
		 * Kept as the received string and null until reported, unlike the node id below, which is
		 * read as a Long.
		 */
		public String peer_lastCommonBlockId=null;
		public int peer_lastCommonBlockHeight=0;
        public int peer_penalties = 0;
        public int bl_timeleft=0;
        public Long peer_has_annode_nid=0L;
         
        /**
         * ord indexes State.values(), so 0 is NON_CONNECTED, 1 is CONNECTED and 2 is DISCONNECTED.
         * A negative or larger number throws ArrayIndexOutOfBoundsException and leaves the state
         * unchanged.
         */
        public void setIn(int ord) {
        	peer_in_state = Peer.State.values()[ord];
        }
        
        public void setOut(int ord) {
        	peer_out_state = Peer.State.values()[ord];
        }
        
	     
        public PeerEQ(int uid) {
			UID=uid;
		}

	// Copies the peer's reported status fields that are present, then refreshes the shared view
	public int handleEQVars(JsonObject peerEQ, String prefix) {
	
    if(peerEQ.get("peer_blacklist_timeleft")!=null) {
    	bl_timeleft  = JSON.getAsInt(peerEQ.get("peer_blacklist_timeleft"));
    }
         
    if(peerEQ.get("peer_blacklist_reason")!=null) {
    	bl_reason= JSON.getAsString(peerEQ.get("peer_blacklist_reason"));
    }
    
    if(peerEQ.get("peer_cools")!=null) {
    	
    	cools = JSON.getAsInt(peerEQ.get("peer_cools"));
    }
    
    if(peerEQ.get("peer_cool_reason")!=null) {
    	cool_reason = JSON.getAsString(peerEQ.get("peer_cool_reason"));
    }
    
    if(peerEQ.get("peer_networking_errors")!=null) {
    	networking_errors = JSON.getAsInt(peerEQ.get("peer_networking_errors"));   	
    }

    // State arrives as an ordinal. An out-of-range value throws from setOut and stops the method
    // before the later fields and the refresh.
    if(peerEQ.get("peer_out_state")!=null) {
    	setOut(JSON.getAsInt(peerEQ.get("peer_out_state")));  
    }

    if(peerEQ.get("peer_in_state")!=null) {
    	setIn(JSON.getAsInt(peerEQ.get("peer_in_state")));  
    }

    if(peerEQ.get("peer_annode_mode")!=null) {
    	annode_mode=JSON.getAsInt(peerEQ.get("peer_annode_mode"));   	
    }
    
    if(peerEQ.get("peer_blockheight")!=null) {
    	peer_blockheight =JSON.getAsInt(peerEQ.get("peer_blockheight"));    	
    }
	
    if(peerEQ.get("peer_lastCommonBlockId")!=null) {
    	peer_lastCommonBlockId =JSON.getAsString(peerEQ.get("peer_lastCommonBlockId"));    	
    }
	
    if(peerEQ.get("peer_lastCommonBlockHeight")!=null) {
    	peer_lastCommonBlockHeight =JSON.getAsInt(peerEQ.get("peer_lastCommonBlockHeight"));    	
    }
    
    // The key read is "peer_penalies", so a sender using any other spelling leaves peer_penalties
    // unchanged.
    if(peerEQ.get("peer_penalies")!=null) {
    	peer_penalties =JSON.getAsInt(peerEQ.get("peer_penalies"));    	
    }
    
    if(peerEQ.get("peer_has_annode_nid")!=null) {
    	peer_has_annode_nid =Conversions.getAsLongFromJSON(peerEQ, "peer_has_annode_nid");    	
    }
    
    // Runs even when no key matched, so an empty object still triggers the refresh.
    NetworkParametersAnneBase.getInstance().refreshPeerEQ(this,UID);
    
	// Always 0, whatever fields were present.
	return 0;

}
}
