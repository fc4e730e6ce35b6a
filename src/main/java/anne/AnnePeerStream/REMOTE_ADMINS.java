/*
 * Keeps the configured remote admins, parsed from colon-separated strings, along with remote
 * clients built from responses, and checks admin requests coming from peers. setResponseRights and
 * auditRemoteAdminRequest both require a configured admin whose nid equals the requesting peer's
 * node id. setResponseRights also checks a signature proof over the cmdid, consumes the cmdid so
 * it is accepted at most once, binds the admin to the peer through setFirstPeer, and writes the
 * admin's rights into the response. auditRemoteAdminRequest leaves cmdids_used alone and returns
 * either a reason string or whatever vetCmd returns.
 */
package anne.AnnePeerStream;

import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.utils.Conversions;

import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class REMOTE_ADMINS {
	/**
	 * Filled once by the constructor and searched linearly by getRemoteAdmin.
	 */
	ArrayList<remote_admin> RAH_list = new ArrayList<remote_admin>();
	/**
	 * Grows by one entry on each call to addRemoteClientByReponse, with no duplicate check.
	 */
	ArrayList<remote_client> RC_list = new ArrayList<remote_client>();
	
	/**
	 * cmdids already accepted by setResponseRights; the lookup and the insert happen together
	 * under a lock on this list.
	 */
	private ArrayList<String> cmdids_used = new ArrayList<String>();
	
    /**
     * Each string is split on ':' and the pieces are passed to remote_admin, so "x:y" becomes
     * {"x","y"}. Entries whose bVALID flag is false are logged and dropped; valid ones are stored
     * and printed.
     */
    public REMOTE_ADMINS(List <String> remotes_str) {
    	
    	for(String str : remotes_str) {
    		ArrayList<String> parts = new ArrayList<String>(Arrays.asList(str));
    		if(parts.size() == 0)return;
    		for(String part : parts) {
    			String[] partsinner = part.split(":");
    			remote_admin RAH = new remote_admin(partsinner);
    			if(RAH == null || !RAH.bVALID) {
    				System.out.println("*** malformed rah entry '" + str + "'");
    				continue;
    			}
    			RAH_list.add(RAH);
    			RAH.print();
    		}
    	}
    }
    
    

    public remote_client addRemoteClientByReponse(int peerUID, JsonObject response) {
    	remote_client rc = new remote_client(peerUID, response);
    	RC_list.add(rc);
    	return rc;
    }
    
    /**
     * Fills in and returns the same response object. A failure sets status "fail" plus a reason
     * and stops at the first failing check, in this order: peer, admin_nid, peer/admin match,
     * known admin, sig_hex, cmdid, reuse, proof, setFirstPeer.
     */
    public JsonObject setResponseRights(JsonObject request, JsonObject response, Peer peer) {

    	if(peer == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "must have a peer");
			NetworkParametersAnneBase.getInstance().scatLog("must have a peer");
			return response;
    	}

		if(request.get("admin_nid") == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "no admin_nid in request");	
			NetworkParametersAnneBase.getInstance().scatLog("auditRA fail " + peer.getFrenly() + " no admin_nid in request");
			return response;
		}
		
    	Long admin_nid = Conversions.getAsLongFromJSON(request, "admin_nid");
		
		if(admin_nid == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "no remote admin was provided");	
		}
    	
		// the requesting peer must be the admin
		if(!peer.getAnnodeNid().equals(admin_nid)) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "mismatched peer in setResposneRights to admin_nid");	
			NetworkParametersAnneBase.getInstance().scatLog("mismatched peer in setResposneRights to admin_nid");
			return response;
		}
    	
    	remote_admin ra = getRemoteAdmin(admin_nid);
    	if(ra == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "you are not a remote admin on this machine");	
			return response;
    	}
    	
		if(request.get("sig_hex") == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "no sig_hex in request");	
			NetworkParametersAnneBase.getInstance().scatLog("auditRA fail " + peer.getFrenly() + " no sig_hex in request");
			return response;
		}
		
    	String cmdid = null;
		if(request.get("cmdid") == null) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "no cmdid in request");	
			NetworkParametersAnneBase.getInstance().scatLog("auditRA fail " + peer.getFrenly() + " no cmdid in request");
			return response;
		} else {
			cmdid = JSON.getAsString(request.get("cmdid"));
		}
		// This unlocked check skips proof verification for a cmdid already known to be used. It is
		// repeated under the lock below because two requests can both pass it at the same time.
		if(cmdids_used.contains(cmdid)) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "this cmdid has already been used.");	
			NetworkParametersAnneBase.getInstance().scatLog("auditRA fail " + peer.getFrenly() + " no cmdid in request");
			return response;
		}
		
    	// The signature proof is checked against this cmdid, which ties the proof to one command.
    	String sig_hex = JSON.getAsString(request.get("sig_hex"));
    	
    	
    	// ensure the hex is correct.
    	
    	Boolean validProof = ra.vetProofOfAdmin(sig_hex, cmdid); 
		if(!validProof) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "sig hex valid proof failed");	
			NetworkParametersAnneBase.getInstance().scatLog("fail " + peer.getFrenly() + " invalid proof");
			return response;
		}
		
		// Checking and inserting under one lock makes acceptance atomic. The cmdid is consumed
		// before setFirstPeer runs, so it stays used even if that step fails.
		synchronized(cmdids_used) {
			if(cmdids_used.contains(cmdid)) {
				response.addProperty("status", "fail");
				response.addProperty("reason", "this cmdid has already been used.");	
				NetworkParametersAnneBase.getInstance().scatLog("auditRA fail " + peer.getFrenly() + " cmdid already used");
				return response;
			}
			cmdids_used.add(cmdid);
		}
		
		Boolean validSetPeer = ra.setFirstPeer(peer);
		if(!validSetPeer) {
			response.addProperty("status", "fail");
			response.addProperty("reason", "auditRA fail setFirstPeer fail");
			NetworkParametersAnneBase.getInstance().scatLog("fail " + peer.getFrenly() + " setFirstPeer fail");
			return response;
		}
		
		// set the admin's rights on the response
		ra.setRightsJSON(response);
		
    	return response;
    }
    
    /**
     * Any missing field, an unknown admin or a peer that is not that admin returns a reason string
     * at once. Otherwise the cmd, signature and cmdid are handed to vetCmd, and its result is
     * returned unchanged.
     */
    public String auditRemoteAdminRequest(Peer peer,JsonObject request) { 

		if(request.get("admin_nid") == null) return "no admin_nid in request";
		if(request.get("cmd") == null)return "no cmd in request";
		if(request.get("sig_hex") == null)return "no sig_hex in request";
		if(request.get("cmdid") == null)return "no cmdid in request";
		
    	Long admin_nid = Conversions.getAsLongFromJSON(request, "admin_nid");
		if(admin_nid == null) return "no remote admin was provided";
		
    	remote_admin ra = getRemoteAdmin(admin_nid);
    	if(ra == null)return "no remote admin of nid " + Convert.toUnsignedLong(admin_nid.longValue());
    	// the requesting peer must be the admin, as in setResponseRights
    	if(!admin_nid.equals(peer.getAnnodeNid()))return "the requesting peer is not the admin";
    	

    	String cmd = JSON.getAsString(request.get("cmd"));
    	String sigHex = JSON.getAsString(request.get("sig_hex"));
    	String cmdid = JSON.getAsString(request.get("cmdid"));
    	
    	String result = ra.vetCmd(peer, request, cmd, sigHex, cmdid);
    	
    	return result;
    }
    
    /**
     * Linear scan that returns the first admin whose nid equals the argument under Long.equals, or
     * null when none matches.
     */
    public remote_admin getRemoteAdmin(Long nid) {
		for(remote_admin ra : RAH_list) {
			if(ra.getRemoteAdmin().equals(nid))return ra;
		}
    	return null;
    }
}
