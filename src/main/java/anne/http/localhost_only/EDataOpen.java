/*
 * Handles one API request that carries an encrypted signalling payload, made of hex data and nonce
 * strings, plus routing fields: target and sender nid, signal type and subtype, and the sender's
 * and recipient's public keys. It validates the fields in a fixed order, then picks a branch from
 * the signal type and subtype. The meeting-create, invite, join and participant-left branches
 * decrypt the payload through NetworkParametersAnneBase.decryptToJO and read or change annecall
 * objects held by the ANNE_CALLS singleton. The ice-candidate, joiner-offer, answer, ac_a2a and
 * private call branches repackage the still-encrypted fields and forward them through
 * EncryptedSockets. Exceptions in the main body are caught and returned as a success=false object
 * carrying the exception message.
 */
package anne.http.localhost_only;

import anne.ANNE;
import anne.Helpers;
import anne.external_data.ANNE_CALLS;
import anne.external_data.EncryptedSockets;
import anne.external_data.annecall;
import anne.http.APITag;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;

import normelia.entity.EncryptedMessage;

import brs.http.APIServlet;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  this is for encrypted data, we decrypt and then pass.
 */
public final class EDataOpen extends APIServlet.JsonRequestHandler {

    /**
     * Registers the handler under the DEBUG tag and lists the request parameters it reads;
     * test_com is only logged, while the other eight take part in validation or routing.
     */
    public EDataOpen() {
        super(new APITag[] { APITag.DEBUG }, new String[] { "targetNid", "senderNid", "signalType", "data_string", "nonce_string",
                "signalSubType", "from_pubkey", "for_pubkey", "test_com"});
    }

    /**
     * Used only to log the optional test_com parameter in the private video frame branch; every
     * other message goes to the category loggers or standard output.
     */
    private static final Logger log = LoggerFactory.getLogger(EDataOpen.class);

    /**
     * Branches are tried in source order and the first match returns. Because most checks look
     * only at signalSubType, a subtype such as ac_join_meeting is handled whatever signalType
     * accompanies it. Combinations that match nothing reach the generic success reply at the end.
     */
    @Override
    protected JsonElement processRequest(HttpServletRequest req) {

        // acLogger gets meeting and call events, and addnsLogger gets the validation warnings for
        // missing fields.
        CategoryLoggerManager.CategoryLogger acLogger = NetworkParametersAnneBase.getACLogger();
        CategoryLoggerManager.CategoryLogger addnsLogger = NetworkParametersAnneBase.getADDNSLogger();
        
        // Called before the try block and before any validation, so it runs for every request,
        // including requests that are then rejected.
        NetworkParametersAnneBase.getInstance().metaGoodIn();

        try {

            // targetNid is rejected when absent, empty or exactly "0". For example, targetNid=0
            // returns an error object here and none of the routing below runs, so later code can
            // treat the string as non-empty.
            String targetNidLongStr = req.getParameter("targetNid");
            if ((targetNidLongStr == null) || (targetNidLongStr != null && (targetNidLongStr.isEmpty() || targetNidLongStr.equals("0")))) {
            	addnsLogger.warn("(EDataOpen) targetNid missing");
                 JsonObject jo = new JsonObject();
                 jo.addProperty("error","(EDataOpen) targetNid was not set");
                 NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) targetNid was not set" );
                return jo;
            }

            // Unlike targetNid, senderNid only has to be non-empty, so the value "0" passes this
            // check.
            String senderNidLongStr = req.getParameter("senderNid");
            if (senderNidLongStr == null || (senderNidLongStr != null && senderNidLongStr.isEmpty())) {
            	addnsLogger.warn("(EDataOpen) senderNid missing");
                 JsonObject jo = new JsonObject();
                 jo.addProperty("error","(EDataOpen) senderNid was not set");
                 NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) senderNid was not set" );
                return jo;
            }
            // Up to signalSubType, a missing field returns an error object and is also written to
            // otherLog.
            if (req.getParameter("signalType") == null || (req.getParameter("signalType") != null && req.getParameter("signalType").isEmpty())) {
            	addnsLogger.warn("(EDataOpen) signalType missing");
                 JsonObject jo = new JsonObject();
                 jo.addProperty("error","(EDataOpen) signalType was not set");
                 NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) signalType was not set" );
                return jo;
           }
            String signalType = String.valueOf(req.getParameter("signalType"));

            if (req.getParameter("signalSubType") == null || (req.getParameter("signalSubType") != null && req.getParameter("signalSubType").isEmpty())) {
            	addnsLogger.warn("(EDataOpen) signalSubType missing");
           
                JsonObject jo = new JsonObject();
                jo.addProperty("error","(EDataOpen) signalSubType was not set");
                NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) signalSubType was not set" );
               return jo;
           
            }
            
            String signalSubType = String.valueOf(req.getParameter("signalSubType"));

            // From data_string on, a missing field returns null instead of an error object and is
            // printed to standard output as well as logged.
            if (req.getParameter("data_string") == null || (req.getParameter("data_string") != null && req.getParameter("data_string").isEmpty())) {
            	System.out.println("EDataOpen: missing data_string");
            	addnsLogger.warn("(EDataOpen) data_string missing");
            	return null;
           }
            String data_string = String.valueOf(req.getParameter("data_string"));
            // The literal texts "undefined" and "null" count as missing for data_string and
            // nonce_string, so a payload field sent with either value is refused just like an
            // empty one.
            if (data_string.equals("undefined") || data_string.equals("null")) {
            	System.out.println("EDataOpen: missing data_string");
            	addnsLogger.warn("(EDataOpen) data_string missing");            	
                return null;
            }
           if (req.getParameter("nonce_string") == null || (req.getParameter("nonce_string") != null && req.getParameter("nonce_string").isEmpty())) {
        	   System.out.println("EDataOpen: missing nonce_string");
        	   addnsLogger.warn("(EDataOpen) nonce_string missing");
        	   return null;
           }
           
           String nonce_string = String.valueOf(req.getParameter("nonce_string"));

           if (nonce_string.equals("undefined") || nonce_string.equals("null")) {
        	   System.out.println("EDataOpen: missing nonce_string");
        	   addnsLogger.warn("(EDataOpen) nonce_string missing");
               return null;
           }
           // The public keys only have to be non-empty, and the literal "undefined" or "null" is
           // not rejected for them. After this point all six string fields are non-null.
           if (req.getParameter("from_pubkey") == null || (req.getParameter("from_pubkey") != null && req.getParameter("from_pubkey").isEmpty())) {
        	   System.out.println("EDataOpen: missing from_pubkey");
        	   addnsLogger.warn("(EDataOpen) from_pubkey missing");
        	   return null;
           }
           
           String from_pubkey = String.valueOf(req.getParameter("from_pubkey"));

           if (req.getParameter("for_pubkey") == null || (req.getParameter("for_pubkey") != null && req.getParameter("for_pubkey").isEmpty())) {
        	   System.out.println("EDataOpen: missing from_pubkey");
        	   addnsLogger.warn("(EDataOpen) for_pubkey missing");
               return null;
           }
           String for_pubkey = String.valueOf(req.getParameter("for_pubkey"));

           // The ANNE_CALLS_LINKS property gates every meeting-create request, whatever its
           // subtype, before the localhost check runs. A meeting-create request with any other
           // subtype skips both creation branches and falls through to the subtype checks below.
           if ( signalType.equals( "meeting-create" )){
                
                if (!ANNE.getPropertyService().getBoolean(Props.ANNE_CALLS_LINKS )) {
                	JsonObject jo = new JsonObject();
                	jo.addProperty("error","(EDataOpen) this node has node.activate_annecalllinks=false");
                    NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) this node has node.activate_annecalllinks=false" );
                   return jo;                	                	
                }
                
           	
                if (signalSubType.equals( "ac_make_publicmeeting" )){
                    
            	
                	// Creating a public meeting is refused unless LOCALHOSTONLY.isLocalRequest
                	// accepts the request. The refusal is logged at error level on the call logger
                	// as well as to otherLog.
                	if (!LOCALHOSTONLY.isLocalRequest(req)){
                    	JsonObject jo = new JsonObject();
                    	jo.addProperty("error","(EDataOpen) ONLY LOCALHOST CAN CREATE A PUBLIC LINK MEETING. Perks of an annode!");
                        NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) ONLY LOCALHOST CAN CREATE A PUBLIC LINK MEETING. Perks of an annode!" );
                        acLogger.error("ac_make_publicmeeting attempt from non-local BLOCKED");
                       return jo;
                	}	
                	
                	
                	ANNE_CALLS AC = ANNE_CALLS.getInstance();
                    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                    // The payload is decrypted with the sender's public key and the target nid and
                    // read back as a JSON object. Its media_key, chat_key, duration_in_minutes,
                    // nickname and meeting_name fields drive the meeting settings below.
                    JsonObject decrypted = npab.decryptToJO ( data_string, nonce_string,  from_pubkey, targetNidLongStr );
                    
                    String media_key = null;
                    // A missing media_key or chat_key is only logged, and the null value is still
                    // passed into makeNewCall.
                    if (decrypted.get("media_key") != null) {
                        media_key = JSON.getAsString( decrypted.get("media_key") );
                    } else {
                    	acLogger.error("ac_make_publicmeeting media_key missing!!");
                    }
                    
                    String chat_key = null;
                    if (decrypted.get("chat_key") != null) {
                        chat_key = JSON.getAsString( decrypted.get("chat_key") );
                    } else {
                    	acLogger.error("ac_make_publicmeeting chat_key missing!!");
                    }                    
                    
                    // The sender nid becomes the first argument of the new call. The last argument
                    // is false here and true in the private branch, which is the only difference
                    // between the two makeNewCall calls.
                    annecall acall = AC.makeNewCall( senderNidLongStr, media_key, chat_key, false );                    
                    
                    // These three values passed validation above and are non-null, so each setter
                    // runs for every call created here.
                    if (from_pubkey != null){
                    	acall.setAuthorPubKey(from_pubkey);
                    }
                    if (for_pubkey != null){
                    	acall.setAnnodePubKey(for_pubkey);
                    }
                    if (targetNidLongStr != null){
                    	acall.setAnnodeNidlongstr(targetNidLongStr);
                    }
                                        
                    
                    // Set optional duration parameter (in minutes)
                    int duration_in_minutes = 0;
                    // If duration_in_minutes is present and positive, for example 90, the call
                    // gets 90 minutes. If it is present but 0 or negative, setDuration is not
                    // called at all and the call keeps whatever duration makeNewCall gave it. If
                    // it is absent, 360 minutes is used.
                    if (decrypted.get("duration_in_minutes") != null) {
                        duration_in_minutes = JSON.getAsInt( decrypted.get("duration_in_minutes") );
                        if (duration_in_minutes > 0) {
                            acall.setDuration(duration_in_minutes);
                        }
                    } else {
                    	acall.setDuration(360); // 6 hours for public links...
                    }
                    

                    String nickname = null;
                    if (decrypted.get("nickname") != null) {
                        nickname = JSON.getAsString( decrypted.get("nickname") );
                        acall.setAuthorNickname(nickname);
                    }                    
                    
                    // Extract meeting_name if provided
                    String meeting_name = null;
                    // Only the public branch reads meeting_name. It uses Helpers.jsonExists and a
                    // direct getAsString instead of the JSON helper used for the other fields.
                    if (Helpers.jsonExists(decrypted, "meeting_name")) {
                        meeting_name = decrypted.get("meeting_name").getAsString();
                        acall.setMeetingName(meeting_name);
                    }                    
                    
                    // Logged at error level even though the creation succeeded.
                    acLogger.error("public anne call meeting made meeting_id {}", acall.getMeetingID());
                    
                    // The reply echoes the call's meeting id and name and private=false.
                    // expires_at is added only when the call reports a non-null expiry.
                    JsonObject response = new JsonObject();
                    response.addProperty("success", true);
                    response.addProperty("message", "Meeting created");
                    response.addProperty("meeting_id", acall.getMeetingID());
                    response.addProperty("meeting_name", acall.getMeetingName());
                    response.addProperty("private", false);
                    
                    // Add expiration timestamp if set
                    Long expires_at = acall.getExpiresAt();
                    if (expires_at != null) {
                        response.addProperty("expires_at", expires_at);
                    }
                                       
                    return response;                	
                	
                }	
                
                // Same flow as the public branch, but missing keys are not logged, makeNewCall is
                // told true, the default duration is 60 minutes, and meeting_name is neither read
                // nor returned.
                if ( signalSubType.equals( "ac_make_privatemeeting" )){
                	
                	if (!LOCALHOSTONLY.isLocalRequest(req)){
                		
                    	JsonObject jo = new JsonObject();
                    	jo.addProperty("error","(EDataOpen) ONLY LOCALHOST CAN CREATE A PRIVATE LINK MEETING. Perks of an annode!");
                        NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) ONLY LOCALHOST CAN CREATE A PRIVATE LINK MEETING. Perks of an annode!" );
                       return jo;
                	}	
                	
                	ANNE_CALLS AC = ANNE_CALLS.getInstance();
                    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                    JsonObject decrypted = npab.decryptToJO ( data_string, nonce_string,  from_pubkey, targetNidLongStr );
                    
                    String media_key = null;
                    if (decrypted.get("media_key") != null) {
                        media_key = JSON.getAsString( decrypted.get("media_key") );
                    }
                    
                    String chat_key = null;
                    if (decrypted.get("chat_key") != null) {
                        chat_key = JSON.getAsString( decrypted.get("chat_key") );
                    }                    
                    
                    // The sender nid is passed as the first argument here as well, which is the
                    // nid that later isAuthor and getAuthorNidLongstr checks compare against.
                    annecall acall = AC.makeNewCall( senderNidLongStr, media_key, chat_key, true );                    
                    
                    if (from_pubkey != null){
                    	acall.setAuthorPubKey(from_pubkey);
                    }
                    if (for_pubkey != null){
                    	acall.setAnnodePubKey(for_pubkey);
                    }
                    if (targetNidLongStr != null){
                    	acall.setAnnodeNidlongstr(targetNidLongStr);
                    }
                                        
                    
                    // Set optional duration parameter (in minutes)
                    // Default is 1 hour (60 minutes) if not specified
                    int duration_in_minutes = 0;
                    // Works like the public branch: a positive value is applied, 0 or a negative
                    // value leaves the makeNewCall duration, and an absent field sets 60 minutes.
                    if (decrypted.get("duration_in_minutes") != null) {
                        duration_in_minutes = JSON.getAsInt( decrypted.get("duration_in_minutes") );
                        if (duration_in_minutes > 0) {
                            acall.setDuration(duration_in_minutes);
                        }
                    } else {
                        acall.setDuration(60);
                    }
                    

                    String nickname = null;
                    if (decrypted.get("nickname") != null) {
                        nickname = JSON.getAsString( decrypted.get("nickname") );
                        acall.setAuthorNickname(nickname);
                    }                    
                    
                    // The reply has no meeting_name field; it sets private=true and adds
                    // expires_at only when the call reports one.
                    JsonObject response = new JsonObject();
                    response.addProperty("success", true);
                    response.addProperty("message", "Meeting created");
                    response.addProperty("meeting_id", acall.getMeetingID());
                    response.addProperty("private", true);
                    
                    // Add expiration timestamp if set
                    Long expires_at = acall.getExpiresAt();
                    if (expires_at != null) {
                        response.addProperty("expires_at", expires_at);
                    }
                                       
                    return response;                	
                	
                }
            }
            
            // Checked for any signalType, since it sits outside the meeting-create block. Only
            // local requests may add invitees.
            if ( signalSubType.equals( "ac_pmeeting_invite" )){
            	
            	if (!LOCALHOSTONLY.isLocalRequest(req)){
            		
                	JsonObject jo = new JsonObject();
                	jo.addProperty("error","(EDataOpen) ONLY LOCALHOST CAN ac_pmeeting_invite. Perks of an annode!");
                    NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) ONLY LOCALHOST CAN ac_pmeeting_invite. Perks of an annode!" );
                   return jo;
            	}	
            	
            	ANNE_CALLS AC = ANNE_CALLS.getInstance();
                NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                JsonObject decrypted = npab.decryptToJO ( data_string, nonce_string,  from_pubkey, targetNidLongStr );
                
                String meetingID = null;
                if (decrypted.get("meeting_id") != null) {
                	meetingID = JSON.getAsString( decrypted.get("meeting_id") );                                    

                	// The meeting must belong to the sender: isAuthor is checked with senderNid
                	// before any invitee is added.
                	annecall acall = AC.getCallByMeetingId(meetingID);
                	if (!acall.isAuthor(senderNidLongStr)){
                    	JsonObject jo = new JsonObject();
                    	jo.addProperty("error","(EDataOpenA2A) Only the author can invite");
                        NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpenA2A) Only the author can invite" );
                       return jo;                		
                	}     
                	
                	JsonArray invitees = null;
                	int invite_cnt = 0;
                    // Each array entry must be a JSON object; any other element makes
                    // getAsJsonObject throw, which the outer catch turns into an error reply.
                    // Entries without a nid are skipped and not counted. For example,
                    // [{"nid":"5"},{}] adds one invitee and returns success true, while [{}]
                    // returns success false.
                    if (decrypted.get("invitees") != null) {
                    	invitees = JSON.getAsJsonArray( decrypted.get("invitees") );
                    	if (invitees.size() > 0){
                    		for (int v=0;v<invitees.size();v++){
                    			JsonObject inviteeJO = invitees.get(v).getAsJsonObject();
                    			String invited_nidlongstr = null;
                    			if (inviteeJO.get("nid") != null){
                    				invited_nidlongstr = inviteeJO.get("nid").getAsString();
                    				acall.addInvitee( invited_nidlongstr, inviteeJO );
                    				invite_cnt += 1;
                    			}                    			
                    		}
                    	}
                    	// If the array held at least one entry with a nid, success is returned as
                    	// soon as the loop ends.
                    	if (invite_cnt != 0){

                            JsonObject response = new JsonObject();
                            response.addProperty("success", true);        
                            return response;                                      		
                    	}
        
                        JsonObject response = new JsonObject();
                        response.addProperty("success", false);   
                        response.addProperty("message", "no invitees included");
                        return response;                    	
                    }
                    
                    // Reached when the payload has no invitees field at all; the reply is the same
                    // as for an array with no usable entries.
                    JsonObject response = new JsonObject();
                    response.addProperty("success", false);   
                    response.addProperty("message", "no invitees included");
                    return response;                	

                }else {
                	// The error text here uses the tag (EDataOpenA2A), not (EDataOpen).
                	JsonObject jo = new JsonObject();
                	jo.addProperty("error","(EDataOpenA2A) meeting_id was not passed in the encrypted payload");
                    NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpenA2A) meeting_id was not passed in the encrypted payload" );
                   return jo;
                }            	
            }
            
            // The join branch has no localhost check and runs for any signalType whose subtype is
            // ac_join_meeting.
            if  ( signalSubType.equals("ac_join_meeting") ){
            	
            	ANNE_CALLS AC = ANNE_CALLS.getInstance();
            	acLogger.info("(EDataOpen) ac_join_meeting");
            	
                NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                
                acLogger.info("ac_join_meeting, encrypted to pubkey {} from pubkey {} encrypted for nid {}", for_pubkey, from_pubkey, targetNidLongStr );
                            
                // The result is checked for null only for logging; the next statement reads
                // meeting_id from it whatever the outcome.
                JsonObject decrypted = npab.decryptToJO (data_string, nonce_string,  from_pubkey, targetNidLongStr );

                if (decrypted == null){
                	acLogger.warn("decryption of ac_join_meeting FAILED");
                }
                String meetingID = null;
                if (decrypted.get("meeting_id") != null) {
                	meetingID = JSON.getAsString( decrypted.get("meeting_id") );
                    
                    annecall acall = AC.getCallByMeetingId(meetingID);
                    if ( acall != null ){
                    	// Invite-only meetings cannot be joined through this branch, and the
                    	// caller gets an error object instead of meeting data.
                    	if (acall.isInviteOnly()){
                        	JsonObject jo = new JsonObject();
                        	jo.addProperty("error","(EDataOpen) This meeting is INVITE ONLY!  Must have an annode and auth w/ NID!");
                            NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) This meeting is INVITE ONLY!  Must have an annode and auth w/ NID!" );
                           return jo;                    		
                    	}

                        // The nickname is read before the author check but is used only in the
                        // participant handling below; the author branch never applies it.
                        String nickname = null;
                        if (decrypted.get("nickname") != null) {
                            nickname = JSON.getAsString( decrypted.get("nickname") );
                            System.out.println("----> NICKNAME '" + nickname + "' PROVIDED FOR joiner");                           
                        } else {
                            System.out.println("----> no NICKNAME '" + nickname + "' PROVIDED FOR joiner");                           
                        	
                        }

                        
                        
                    	// When the sender is the meeting's author, the signal data is returned
                    	// without registering the sender as a participant. If encryption returns
                    	// null, control falls through to the participant handling below. An
                    	// exception returns JSON.bad("trouble").
                    	if (acall.getAuthorNidLongstr().equals(senderNidLongStr)){
                    		JsonObject meetingDataJO = acall.getSignalData(senderNidLongStr);
                    		
                            try{
                                // from_pubkey is parsed from hex into the joiner's key bytes. The
                                // meeting data is encrypted for that key under the nid the call
                                // stored for its annode.
                                byte[] joinerPublicKeyBytes = Convert.parseHexString(from_pubkey);
                                
                                EncryptedMessage em = npab.encryptJSONObjForNid_JAVA_to_JS ( 
                                        acall.getAnnodeNidlongstr(),
                                        meetingDataJO, 
                                        joinerPublicKeyBytes );
                                
                            
                                if (em != null){


                                    // data_string and nonce_string are returned as hex.
                                    // from_pubkey carries the call's annode public key and
                                    // for_pubkey echoes the joiner's key, so the joiner can open
                                    // the reply.
                                    JsonObject response = new JsonObject();
                                    response.addProperty("encrypted", true);                                   
                                    response.addProperty("data_string", Conversions.bytesToHex( em.getData() )  );
                                    response.addProperty("nonce_string",  Conversions.bytesToHex(  em.getNonce()) );                    
                                    //now we add for annode_pubkey
                                    response.addProperty("from_pubkey", acall.getAnnodePubKey());
                                    String for_pubkey2 = from_pubkey;
                                    response.addProperty("for_pubkey", for_pubkey2);
                                    return response;
                                }
                            } catch(Exception e){

                                e.printStackTrace();
                                
                                return JSON.bad("trouble");

                                
                            }
                    	}
                    	
                        // A sender not yet in the call is added as a participant, with its nid,
                        // public key and the annode nid it came through. That annode nid is taken
                        // from the X-FORWARDED-NID header when present and from
                        // ANNE.annode_nidlongstr otherwise.
                        if (acall.getParticipant(senderNidLongStr) == null){
                        	
                        	JsonObject participant  = new JsonObject();
                        	participant.addProperty("nid", senderNidLongStr);
                        	participant.addProperty("pubkey", from_pubkey);

                            String fowrded_by_nidlongstr = req.getHeader("X-FORWARDED-NID");
                            if (fowrded_by_nidlongstr != null && !fowrded_by_nidlongstr.isEmpty()){
                            	participant.addProperty("annode_nid", fowrded_by_nidlongstr);
                            	
                            }else{	
                            	participant.addProperty("annode_nid", ANNE.annode_nidlongstr);
                            }
                            
                            // Register remote user ONLY if they're actually from a different annode
                            if (fowrded_by_nidlongstr != null && !fowrded_by_nidlongstr.isEmpty()) {
                                // Check if this is actually a remote annode (different from current)
                                if (!fowrded_by_nidlongstr.equals(Peers.selfPeer.getAnnodeNidString())) {
                                    // Reached only when the header names a node other than
                                    // Peers.selfPeer.getAnnodeNidString(). A header naming this
                                    // node still sets annode_nid above but does not register the
                                    // user as remote.
                                    RemoteUserRegistry.register(senderNidLongStr, fowrded_by_nidlongstr);
                                    acLogger.info("Registered remote user {} on node {}", senderNidLongStr, fowrded_by_nidlongstr);
                                    
                                    acLogger.info("(sendVideoESignal) ON NODE: {} targeting: {}, remote? {}", 
                                              ANNE.annode_nidlongstr, senderNidLongStr, RemoteUserRegistry.isRemoteUser(senderNidLongStr));
                                } else {
                                    // User is on the same node, no need to register
                                    acLogger.info("Ignoring self-forwarded X-FORWARDED-NID for user {}", senderNidLongStr);
                                }
                            }
                            
                        	// The nickname is stored on the participant only when the decrypted
                        	// payload had one.
                        	if (nickname != null){
                        		participant.addProperty("nickname", nickname);
                        	}
                        	
                            // A sender that is already a participant is not added again, but a
                            // supplied nickname replaces the stored one.
                            acall.addOther(senderNidLongStr, participant);
                        }else if (nickname != null){
                        	//set the nick for the user NID -- this way edits can happen etc...
                        	                        	
                        	acall.updateNickname(senderNidLongStr, nickname);
                        	
                        }
                    	
                        // The signal data is read only after the participant has been added or
                        // updated, so the reply is built from the call as it stands after this
                        // request.
                        JsonObject meetingDataJO = acall.getSignalData(senderNidLongStr);
                        
                        try{
                            byte[] joinerPublicKeyBytes = Convert.parseHexString(from_pubkey);
                            
                            // Same encryption as the author branch: the meeting data goes to the
                            // joiner's key under the call's annode nid.
                            EncryptedMessage em = npab.encryptJSONObjForNid_JAVA_to_JS ( 
                                    acall.getAnnodeNidlongstr(),
                                    meetingDataJO, 
                                    joinerPublicKeyBytes);
                        
                        
                            if (em != null){


                                JsonObject response = new JsonObject();
                                response.addProperty("encrypted", true);                                   
                                response.addProperty("data_string", Conversions.bytesToHex( em.getData() )  );
                                response.addProperty("nonce_string",  Conversions.bytesToHex(  em.getNonce()) );                    
                                //now we add for annode_pubkey
                                response.addProperty("from_pubkey", acall.getAnnodePubKey());
                                String for_pubkey2 = from_pubkey;
                                response.addProperty("for_pubkey", for_pubkey2);
                                return response;
                            }
                        } catch(Exception e){

                            // Unlike the author branch, an exception here is only printed, and
                            // control reaches the generic failure reply below.
                            e.printStackTrace();
                            
                        }
                        

                    }
                    
                    // Reached when the meeting id matched no call, when encryption returned null,
                    // or when encryption threw in the non-author path.
                    JsonObject response = new JsonObject();
                    response.addProperty("success", false);        
                    response.addProperty("message", "Meeting not found or error encrypting");
                    return response;                	

                }else {
                	JsonObject jo = new JsonObject();
                	jo.addProperty("error","(EDataOpen) meeting_id was not passed in the encrypted payload");
                    NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) meeting_id was not passed in the encrypted payload" );

                    return jo;
                }
                                
            }

            // Only participant_left with subtype ac_meetingjoiner_signal is handled here. Any
            // other subtype under this type falls through to the later checks.
            if (signalType.equals("participant_left")){
        	       if (signalSubType.equals("ac_meetingjoiner_signal")){
            		   
            		   NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            		   
            		   // The notice is acted on only when it is addressed to this node's own
            		   // annode nid; otherwise null is returned without decrypting.
            		   if (!targetNidLongStr.equals(ANNE.annode_nidlongstr)){
               			   System.out.println("this isn't to us");
            			   return null;
            		   }

                    JsonObject decrypted = npab.decryptToJO ( data_string, nonce_string,  from_pubkey, targetNidLongStr );

                    // A null decryption result ends the request with null.
                    if (decrypted == null){
                    	System.out.println("problem with decryption of participant_left");
                    		
                    	return null;
                    }
                		  
                		  ANNE_CALLS AC = ANNE_CALLS.getInstance();
                          String meetingID = null;
                          if (decrypted.get("meeting_id") != null) {
                        	  meetingID = JSON.getAsString( decrypted.get("meeting_id") );  
                        	  
                        	  String participant_nid = null;
                              if (decrypted.get("participant_nid") != null) {
                            	  participant_nid = JSON.getAsString( decrypted.get("participant_nid") );                    
                        	  
                            	  // reason is optional and stays null when absent; it is passed on
                            	  // to participantLeft together with the sender nid.
                            	  String reason = null;
                                  if (decrypted.get("reason") != null) {
                                	  reason = JSON.getAsString( decrypted.get("reason") ); 
                                  }
                        	  
                            	  annecall acall = AC.getCallByMeetingId(meetingID);
                            
                            	  // participantLeft runs only when the call exists and already
                            	  // knows the named participant. success true is returned either
                            	  // way, so an unknown meeting id, for example, still gets success
                            	  // true.
                            	  if ((acall != null)	&& (acall.getParticipant(participant_nid) != null)){
                            		   
                            		  acall.participantLeft( participant_nid, senderNidLongStr, reason );
                            		   
                            	  }
                            	  
                                    JsonObject response = new JsonObject();
                                    response.addProperty("success", true);        
                                    
                                    return response;   
                            		   
                              }else {
                                  	JsonObject jo = new JsonObject();
                                	jo.addProperty("error","(EDataOpen) participant_nid was not passed in the encrypted payload");
                                    NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) participant_nid was not passed in the encrypted payload" );

                                    return jo;                              
                        	  }
                          }else {
	                        	JsonObject jo = new JsonObject();
	                        	jo.addProperty("error","(EDataOpen) meeting_id was not passed in the encrypted payload");
	                            NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) meeting_id was not passed in the encrypted payload" );
	
	                            return jo;                          	  
                          }
             }
            }

            // The relay branches below do not decrypt anything. They copy the seven routing
            // fields, with data and nonce still encrypted, into a new object and hand it to
            // EncryptedSockets with the request's target nid.
            if (signalType.equals("ice-candidate")){
		   if (signalSubType.equals("ac_meetingjoiner_signal")){
                   // The target nid string is converted to a Long for the socket layer.
                   Long targetNid = Conversions.getSignedLong(targetNidLongStr); 

                   JsonObject ejo = new JsonObject();	                            	  
                   ejo.addProperty("signalType", signalType ); 
                   ejo.addProperty("data_string", data_string );
                   ejo.addProperty("nonce_string", nonce_string );                        
                   ejo.addProperty("from_pubkey", from_pubkey ); // should be the joiner... 
                   ejo.addProperty("targetNid", targetNidLongStr);
                   ejo.addProperty("senderNid", senderNidLongStr);
                   ejo.addProperty("for_pubkey", for_pubkey);
                   
                   // false is passed as the force-local flag for every sendVideoESignal call in
                   // this handler; the last argument is a text label for the signal.
                   Boolean bFORCE_LOCAL_ONLY = false;
                   
                   EncryptedSockets.sendVideoESignal(ejo, targetNid, bFORCE_LOCAL_ONLY, "ice-candidate ac_meetingjoiner_signal" );	                            		   
                   
                   JsonObject response = new JsonObject();
                   response.addProperty("success", true);
                   return response;                									    
                		   
             	}
            }

            // A joiner's offer is forwarded in the same form as an ice candidate, with the label
            // joiner-offer ac_meetingjoiner_signal.
            if (signalType.equals("joiner-offer")){
		     if (signalSubType.equals("ac_meetingjoiner_signal")){
        	            //from a joiner 
        	   			Long targetNid = Conversions.getSignedLong(targetNidLongStr); 
        	   			
        	            JsonObject ejo = new JsonObject();
                    	ejo.addProperty("signalType", signalType ); 
                    	ejo.addProperty("data_string", data_string );
                    	ejo.addProperty("nonce_string", nonce_string );
                    	
                    	ejo.addProperty("from_pubkey", from_pubkey ); // should be the joiner... 
                    	ejo.addProperty("targetNid", targetNidLongStr);
                    	ejo.addProperty("senderNid", senderNidLongStr);
                    	ejo.addProperty("for_pubkey", for_pubkey);
                    	
                        if (targetNidLongStr.equals("0")){
                        	acLogger.info("big trouble little china, EDataOpen targetNidLognStr==0???? joiner-offer, ac_meetingjoiner_signal");
                        }
                    	
                    	Boolean bFORCE_LOCAL_SOCKET = false;
                    	EncryptedSockets.sendVideoESignal(ejo, targetNid, bFORCE_LOCAL_SOCKET, "joiner-offer ac_meetingjoiner_signal" );	                            		   
                    	
                
                    	JsonObject response = new JsonObject();
                        response.addProperty("success", true);
                        return response;                						
                
		     }				
        }

            // Answers are forwarded in the same way, and the target and sender nids are also
            // printed to standard output.
            if (signalType.equals("answer")){
                   if (signalSubType.equals("ac_meetingjoiner_signal")){
                	   
                	   System.out.println("=== Processing ANSWER in EDataOpen (to send to participant) ===");
                       System.out.println("targetNid: " + targetNidLongStr);
                       System.out.println("senderNid: " + senderNidLongStr);
                       
                       // Get the targetNid long for sending through sockets
                       Long targetNid = Conversions.getSignedLong(targetNidLongStr);
                       
                       JsonObject ejo = new JsonObject();
                       ejo.addProperty("signalType", signalType ); 
                       ejo.addProperty("data_string", data_string );
                       ejo.addProperty("nonce_string", nonce_string );
                       
                       ejo.addProperty("from_pubkey", from_pubkey );
                       ejo.addProperty("targetNid", targetNidLongStr);
                       ejo.addProperty("senderNid", senderNidLongStr);
                       ejo.addProperty("for_pubkey", for_pubkey);
                       
                       
                       if (targetNidLongStr.equals("0")){
                       	acLogger.info("big trouble little china, EDataOpen targetNidLognStr==0???? answer, ac_meetingjoiner_signal");
                       }
                       Boolean bFORCE_LOCAL_SOCKET = false;
                       EncryptedSockets.sendVideoESignal(ejo, targetNid, bFORCE_LOCAL_SOCKET, "answer ac_meetingjoiner_signal" );	                            		   
                       
                	   JsonObject response = new JsonObject();
                       response.addProperty("success", true);
                       return response;                						
                   }
           }            
            
            // Matched by subtype alone. The ANNE_CALLS_ALLOW_INBOUND_REQ property must be true,
            // otherwise success false is returned and nothing is sent.
            if (signalSubType.equals("ac_a2a")) {
            	
            	if (!ANNE.getPropertyService().getBoolean(Props.ANNE_CALLS_ALLOW_INBOUND_REQ )) {
            		
                    JsonObject response = new JsonObject();
                    response.addProperty("success", false);
                    response.addProperty("error", "This annode does NOT accept anne calls");

                    acLogger.info("ANNE call inbound rejected per AC.allow_private_inbound_req=false setting");
                       
                    return response;            		
            	}
            	
            	System.out.println("=== Processing ac_a2a in EDataOpen ===");

    	    	//from a caller
    	   			Long targetNid = Conversions.getSignedLong(targetNidLongStr); 
    	   			
    	            JsonObject ejo = new JsonObject();
                	ejo.addProperty("signalType", signalType ); 
                	ejo.addProperty("data_string", data_string );
                	ejo.addProperty("nonce_string", nonce_string );
                	
                	ejo.addProperty("from_pubkey", from_pubkey );
                	ejo.addProperty("targetNid", targetNidLongStr);
                	ejo.addProperty("senderNid", senderNidLongStr);
                	ejo.addProperty("for_pubkey", for_pubkey);
                	
                    if (targetNidLongStr.equals("0")){
                    	acLogger.info("big trouble little china, EDataOpen targetNidLognStr==0???? answer, ac_meetingjoiner_signal");
                    }
                	
                	// This is sent as a private signal under the name private-video-esignal. Its
                	// return value, when non-null, is added to the reply as retdata; the reply
                	// says success true in either case.
                	JsonObject ret = EncryptedSockets.sendPrivateESignal(ejo, targetNid, "private-video-esignal", "ac_a2a" );
                	
                	JsonObject response = new JsonObject();
                    response.addProperty("success", true);
                    if (ret != null){
                    	response.add("retdata", ret );
                    }
                    return response;            	           	
            
            } 
            
            // private call signals
            if (signalType.equals("private-video-frame") && signalSubType.equals( "ac_private_call" )){
            	
                	// Needs both signalType private-video-frame and subtype ac_private_call.
                	// Unlike ac_a2a, it is not gated by the inbound property, and the return value
                	// of sendPrivateESignal is discarded.
                	System.out.println("=== Processing private-video-framel in EDataOpen ===");

                	// test_com only triggers a log line and does not change the forwarded signal.
                	String testcom = req.getParameter("test_com");
                	
                	if (testcom != null){
                		log.info("EDATAOPEN testcom: " + testcom );
                		System.out.println("EDATAOPEN testcom");
                	}
                	
                	//from a caller
        	   			Long targetNid = Conversions.getSignedLong(targetNidLongStr); 
        	   			
        	            JsonObject ejo = new JsonObject();
                    	ejo.addProperty("signalType", signalType ); 
                    	ejo.addProperty("data_string", data_string );
                    	ejo.addProperty("nonce_string", nonce_string );
                    	
                    	ejo.addProperty("from_pubkey", from_pubkey );
                    	ejo.addProperty("targetNid", targetNidLongStr);
                    	ejo.addProperty("senderNid", senderNidLongStr);
                    	ejo.addProperty("for_pubkey", for_pubkey);
                    	
                        if (targetNidLongStr.equals("0")){
                        	acLogger.info("big trouble little china, EDataOpen targetNidLognStr==0???? answer, ac_meetingjoiner_signal");
                        }
                    	
                    	// The label private-call is passed here where the ac_a2a branch passes
                    	// ac_a2a; the signal name private-video-esignal is the same in both.
                    	EncryptedSockets.sendPrivateESignal(ejo, targetNid, "private-video-esignal", "private-call" );
                    	
                    	JsonObject response = new JsonObject();
                        response.addProperty("success", true);
                        return response;            	           	

            }
            
            // Any type and subtype pair not matched above gets success true with a message naming
            // the subtype. For example, ice-candidate with a subtype other than
            // ac_meetingjoiner_signal ends here.
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("message", "unhandled signal sub type " + signalSubType);
             return response;
            
        } catch (Exception e) {
            // Any exception from decryption, JSON field access, hex parsing or forwarding lands
            // here. It is reported as success false with the exception message, and the same
            // message is written to otherLog.
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", e.getMessage());
            NetworkParametersAnneBase.getInstance().otherLog( "(EDataOpen) " + e.getMessage() );
            return error;
        }
    }
   

}
