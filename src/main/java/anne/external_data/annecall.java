/*
 * Holds the state of one call or meeting: its random ID, creator identity and keys, participants,
 * invitees and expiry timers, and builds the JSON signals sent to clients. The constructor fixes
 * the creator, keys, privacy flag and meeting ID, and callers then attach the annode keys, SDP and
 * participants through setters and addOther. getSignalData and getPMeetingSignalData read this
 * state to describe the room to a given sender, always leaving out that sender's own entry.
 * setDuration starts Timer threads that later call the warning and expiry paths. Every outgoing
 * notice goes through sendSignalToParticipant, which encrypts it per recipient with the annode
 * keys, so setAnnodeNidlongstr and setAnnodePubKey must be called before any notice is sent.
 */
package anne.external_data;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import normelia.entity.EncryptedMessage;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class annecall {

    
    /**
     * Set only by setDuration and used as the base for the first expirationTime.
     */
    private long creationTime;
    /**
     * Stays null until setDuration runs, and while it is null getSignalData leaves out expires_at.
     */
    private Long expirationTime = null;     //When we'll flag the meeting as expired
    /**
     * Always recomputed as expirationTime minus 300,000 ms whenever expirationTime changes.
     */
    private long warningTime;
    private int meetingDurationMinutes; // 0 is infinite
    
    public Long getExpiresAt() { return expirationTime; }

    /**
     * Set once by expireMeeting, so a second expiry sends nothing and extendMeeting then returns
     * false.
     */
    private boolean expired = false;
    /**
     * Each Timer owns its own background thread, so expireMeeting and sendWarningNotification run
     * there and not on the caller's thread.
     */
    private Timer expirationTimer;
    private Timer warningTimer;    
    
    private String meetingID = null;
    /**
     * Keeps broadcast order and is the list every notice loop walks, while hashparticipants holds
     * the same JsonObject instances keyed by nid.
     */
    private ArrayList<JsonObject> otherParticipants = new ArrayList<JsonObject>();     //json objects of both the nid and pub key
    /**
     * Lookup by nid for getParticipant, updateNickname and participantLeft. A repeated nid
     * replaces the entry here but adds a second entry to the list.
     */
    private HashMap<String,JsonObject> hashparticipants = new  HashMap<String,JsonObject>();
    /**
     * Maps an invited nid to its JSON, whose pubkey field isInvited compares against.
     */
    private HashMap<String,JsonObject> hashInvited = new  HashMap<String,JsonObject>();
    /**
     * Read only by getPMeetingSignalData for its invite_list array.
     */
    private ArrayList<JsonObject> inviteList = new ArrayList<JsonObject>();     //json objects of both the nid and pub key
    
    private String authorPubKey = null;
    public void setAuthorPubKey(String pubkey) {
        authorPubKey = pubkey;
    }
    public String getAuthorPubKey() {
        return authorPubKey;
    }
    
    private String annodePubKey = null;
    public void setAnnodePubKey(String pubkey) {
        annodePubKey = pubkey;
    }
    public String getAnnodePubKey() {
        return annodePubKey;
    }        
    
    private String annode_nidlonstr = null;                 // This is needed eg for encryption of signals so it needs to be here.
    public void setAnnodeNidlongstr(String nid) {
        annode_nidlonstr = nid;
    }
    public String getAnnodeNidlongstr() {
        return annode_nidlonstr;
    }
    public boolean isAuthor(String testNid) {
        if (testNid.equals(authorNidLongstr)) {
            return true;
        }
        
        return false;
    }
    
    private String authorNidLongstr = null;
    public String getAuthorNidLongstr() { return authorNidLongstr; }
    
    /**
     * Sent as-is in both signal payloads, so every participant receives the same end-to-end keys.
     */
    private String e2eMediaKey = "";                
    public String getMediaKey() { return e2eMediaKey; }
    private String e2eChatKey = "";
    public String getChatKey() { return e2eChatKey; }
    public int proof_nonce = 0;
    
    /**
     * Set only in participantLeft, when the author reports their own departure, and sent as
     * author_is_gone.
     */
    private Boolean bAUTHOR_LEFT = false;

    private Boolean bINVITE_ONLY = false;
    public Boolean isInviteOnly() {
        return bINVITE_ONLY;
    }

  
    private String sdp = null;
    public void setSDP(String sdp) { this.sdp = sdp;  }
    public String getSDP() { return sdp; }
  
    private String authorNickname = null;
    public void setAuthorNickname(String nick) {
        authorNickname = nick;
    }
    public String getAuthorNIckName() {
        return authorNickname;
    }
        
    private String meetingName = null;
    public void setMeetingName(String name) {
        meetingName = name;
    }
    public String getMeetingName() {
        // A meeting without an explicit name is labelled with its ID instead.
        if (meetingName == null) {
            return "public meeting " + meetingID;
        }
        
        return meetingName;
    }
        
    /**
     * Builds the room description for one sender. The sender's own entry is skipped by matching
     * each participant's nid string, so no one receives themselves in other_participants.
     */
    public JsonObject getSignalData(String senderNidLongStr) {
        JsonObject signalData = new JsonObject();
        
        signalData.addProperty("private", bINVITE_ONLY);
        if (sdp != null) {
            signalData.addProperty("sdp", sdp);
        }
        signalData.addProperty("media_key", e2eMediaKey);
        signalData.addProperty("chat_key", e2eChatKey);
        signalData.addProperty("creator_nid", authorNidLongstr);
        signalData.addProperty("creator_pubkey", authorPubKey);     //We need to put this here for when we enter the room.
        // Unlike creator_nid, this value comes from the static ANNE.annode_nidlongstr and not from
        // this instance's annode nid field.
        signalData.addProperty("creator_annode_nid", ANNE.annode_nidlongstr);     //We need to put this here for when we enter the room.
        signalData.addProperty("creator_nickname", authorNickname);
        signalData.addProperty("meeting_name", getMeetingName());
        signalData.addProperty("meeting_id", meetingID);
        
        signalData.addProperty("author_is_gone", bAUTHOR_LEFT);
          
        // With no duration set, the key is left out entirely rather than sent as null.
        Long expires_at = getExpiresAt();
        if (expires_at != null) {
            signalData.addProperty("expires_at", expires_at);
        }
        
        JsonArray othersArray = new JsonArray();
        if (otherParticipants.isEmpty() == false) {
            for (JsonObject p : otherParticipants) {
                // Every participant object must carry a nid field, or getAsString fails here.
                if (p.get("nid").getAsString().equals(senderNidLongStr)) {
                    continue;
                }
                    
                othersArray.add(p);
            }
        }
        
        signalData.add("other_participants", othersArray);
        
        return signalData;
    }
    
    //For converting a pmeeting to an annecall we just send a list of others. Keep it simple.
    public JsonObject getPMeetingSignalData(String senderNidLongStr) {
        // This reduced form has no privacy flag, expiry or meeting ID. It skips the sender and any
        // participant flagged user_has_left by participantLeft, and adds invitees except the
        // sender.
        JsonObject signalData = new JsonObject();
        
        if (sdp != null) {
            signalData.addProperty("sdp", sdp);
        }
        signalData.addProperty("media_key", e2eMediaKey);
        signalData.addProperty("chat_key", e2eChatKey);
        signalData.addProperty("creator_nid", authorNidLongstr);
        signalData.addProperty("creator_pubkey", authorPubKey);     //We need to put this here for when we enter the room.
        signalData.addProperty("creator_nickname", authorNickname);
        
        JsonArray othersArray = new JsonArray();
        if (otherParticipants.isEmpty() == false) {
            for (JsonObject p : otherParticipants) {
                if (p.get("nid").getAsString().equals(senderNidLongStr)) {
                    continue;
                }
                
                //Participant has left so shouldn't show.
                if ( p.get("user_has_left") != null && JSON.getAsBoolean( p.get("user_has_left") ) ) {
                    continue;
                }

                othersArray.add(p);
                
            }
        }
        signalData.add("other_participants", othersArray);
        
        JsonArray invitees_array = new JsonArray();
        if (inviteList.isEmpty() == false) {
            for (JsonObject p : inviteList) {
                if (p.get("nid").getAsString().equals(senderNidLongStr)) {
                    continue;
                }
                
                invitees_array.add(p);
            }
        }
        signalData.add("invite_list", invitees_array);
                
        return signalData;
    }
    
    
       
    //Sets the total duration of the call
    public void setDuration(int durationMinutes) {
        // Worked example: 30 minutes gives expirationTime = creationTime + 1,800,000 and
        // warningTime = creationTime + 1,500,000.
        System.out.println("----> setDuration '" + durationMinutes +"'" );
        meetingDurationMinutes = durationMinutes;
        creationTime = System.currentTimeMillis();
        
         // The clamp to 5 through 1440 runs before expirationTime and warningTime are computed.
         if (meetingDurationMinutes > 1440) {
            meetingDurationMinutes = 1440;
        }
        
        if (meetingDurationMinutes < 5 ) {
            meetingDurationMinutes = 5;
        }
        
        // The multiplication is done in long before it is added to the long creation time.
        expirationTime = creationTime + (meetingDurationMinutes * 60L * 1000);
        warningTime = expirationTime - (5 * 60 * 1000); // 5 minutes before expiration
        
        // With 5 minutes, warningTime equals the creation time, so only the expiry timer is
        // scheduled.
        startTimers();
    }
    
    private void sendWarningNotification() {
        // Send 5 minute warning to all participants
        JsonObject warningSignal = new JsonObject();
        // The same warningSignal object is encrypted separately for each recipient, so it is never
        // changed inside the loop.
        warningSignal.addProperty("type", "meeting_warning");
        warningSignal.addProperty("meeting_id", meetingID);
        warningSignal.addProperty("message", "Meeting will end in 5 minutes");
        warningSignal.addProperty("time_left_ms", 5 * 60 * 1000); // 5 minutes in milliseconds
        
        //Send to the others
        synchronized (otherParticipants) {
            for (int p=0;p<otherParticipants.size();p++) {
                // Each participant object needs both nid and pubkey strings for the encryption step.
                JsonObject jo = otherParticipants.get(p);
                String pnid = jo.get("nid").getAsString();
                String ppubkey = jo.get("pubkey").getAsString();
                sendSignalToParticipant(pnid, warningSignal, ppubkey);
            }
        }
        
        //Send to the creator
        sendSignalToParticipant(authorNidLongstr, warningSignal, authorPubKey);
    }
    
    /**
     * The nid string is turned into a long for socket routing, and the hex pubkey into bytes for
     * encryption. If encryption returns null, nothing is sent and the caller is not told.
     */
    private void sendSignalToParticipant(String targetNidLongStr, JsonObject signal, String pubkey) {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        Long targetNid = Conversions.getSignedLong(targetNidLongStr);
        byte[] pubkeyb = Conversions.hexToBytes(pubkey);

        //Encrypt for the user as we could be sending personal data. Meeting key data etc.
        EncryptedMessage em = npab.encryptJSONObjForNid_JAVA_to_JS(getAnnodeNidlongstr(), signal, pubkeyb);

        // The envelope carries hex ciphertext and nonce plus both public keys, so the receiver can
        // pick the decrypting key pair.
        if (em != null) {
            JsonObject response = new JsonObject();
            response.addProperty("encrypted", true);
            response.addProperty("data_string", Conversions.bytesToHex(em.getData()));
            response.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
            response.addProperty("from_pubkey", getAnnodePubKey());
            response.addProperty("for_pubkey", pubkey);

            // Passed as false, so EncryptedSockets decides the delivery route.
            Boolean bFORCE_LOCAL_SOCKET = false;
            EncryptedSockets.sendVideoESignal(response, targetNid, bFORCE_LOCAL_SOCKET, "sendSignalToParticipant");
        }
    }
    
    // Method to handle meeting expiration
    private void expireMeeting() {
        // Guards against running twice, for example if the expiry timer fires after a manual end.
        if (expired) return;
        expired = true;
        if (warningTimer != null) warningTimer.cancel();
        if (expirationTimer != null) expirationTimer.cancel();

        // Send "meeting expired" signal to all participants
        JsonObject expireSignal = new JsonObject();
        expireSignal.addProperty("type", "meeting_expired");
        expireSignal.addProperty("meeting_id", meetingID);
        expireSignal.addProperty("message", "Meeting has ended");
        
        //Send to the others
        synchronized (otherParticipants) {
            for (int p=0;p<otherParticipants.size();p++) {
                // The notice goes to every listed participant, including any marked user_has_left, and
                // then to the creator. After that ANNE_CALLS.endMeeting is asked to drop the meeting.
                JsonObject jo = otherParticipants.get(p);
                String pnid = jo.get("nid").getAsString();
                String ppubkey = jo.get("pubkey").getAsString();
                sendSignalToParticipant(pnid, expireSignal, ppubkey);
            }
        }
        
        //Send to the creator
        sendSignalToParticipant(authorNidLongstr, expireSignal, authorPubKey);

        // Clean up meeting data
        ANNE_CALLS.getInstance().endMeeting(meetingID);
    }
    
    // Timer scheduling method
    private void startTimers() {
        // Warning timer
        long warningDelay = warningTime - System.currentTimeMillis();
        // A warning time already past gives a zero or negative delay, and no warning timer is
        // created.
        if (warningDelay > 0) {
            warningTimer = new Timer();
            // Timer.schedule runs the task once after the delay in milliseconds.
            warningTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendWarningNotification();
                }
            }, warningDelay);
        }

        // Expiration timer
        long expirationDelay = expirationTime - System.currentTimeMillis();
        // If expirationTime is not in the future, no expiry timer is created, so expireMeeting
        // never runs on its own.
        if (expirationDelay > 0) {
            expirationTimer = new Timer();
            expirationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    expireMeeting();
                }
            }, expirationDelay);
        }
    }
    
    /**
     * Extends an existing meeting by adding more time
     * @param additionalMinutes - minutes to add to the meeting
     * @return true if extension was successful, false if meeting already expired
     */
    public boolean extendMeeting(int additionalMinutes) {
        // Once expired, the meeting cannot be revived, and callers get false without any timer or
        // signal change.
        if (expired) {
            return false;
        }
        
        // Cancel existing timers
        if (warningTimer != null) warningTimer.cancel();
        if (expirationTimer != null) expirationTimer.cancel();
        
        // Add additional time
        meetingDurationMinutes += additionalMinutes;
        
        // Recalculate times from the later of the current expiration and now
        long now = System.currentTimeMillis();
        // Example: expirationTime 1,000,000, now 900,000, plus 10 minutes gives 1,600,000 and a
        // warning at 1,300,000. If now were 1,200,000 instead, the extension would count from now
        // and give 1,800,000.
        expirationTime = Math.max(expirationTime, now) + (additionalMinutes * 60 * 1000);
        warningTime = expirationTime - (5 * 60 * 1000); // 5 minutes before new expiration
                
        // Restart timers with new times
        startTimers();
        
        // Send extension notification to all participants
        JsonObject extendSignal = new JsonObject();
        // Sent after the timers restart, so the new_expiration_time in the notice matches the
        // scheduled expiry.
        extendSignal.addProperty("type", "meeting_extended");
        extendSignal.addProperty("meeting_id", meetingID);
        extendSignal.addProperty("new_expiration_time", expirationTime);
        extendSignal.addProperty("additional_minutes", additionalMinutes);
        extendSignal.addProperty("total_duration_minutes", meetingDurationMinutes);
        
        //Send to the others
        for (int p=0;p<otherParticipants.size();p++) {
            JsonObject jo = otherParticipants.get(p);
            String pnid = jo.get("nid").getAsString();
            String ppubkey = jo.get("pubkey").getAsString();
            sendSignalToParticipant(pnid, extendSignal, ppubkey);
        }
        
        //Send to the creator
        sendSignalToParticipant(authorNidLongstr, extendSignal, authorPubKey);
        
        return true;
    }
    
    /**
     * The meeting ID prefix comes from bINVITE_ONLY, so a private meeting can be told apart by its
     * ID alone.
     */
    public annecall(String authornls,String e2eMediaKey,String e2eChatKey,Boolean bINVITE_ONLY) {   
        authorNidLongstr = authornls;
        this.e2eMediaKey = e2eMediaKey;
        this.e2eChatKey = e2eChatKey;
        this.bINVITE_ONLY = bINVITE_ONLY;
        meetingID = generateSecureRandomString(bINVITE_ONLY);
    }    
    
    /**
     * Never returns null, since callers get an empty string instead.
     */
    public String getMeetingID() {
        if (meetingID == null) {
            return "";
        }
        
        return meetingID;
    }
    
    /**
     * Generates a cryptographically secure random string
     * @return a prefixed URL-safe Base64 string of 10 random bytes
     */
    public static String generateSecureRandomString(Boolean inviteOnly) {
        // A new SecureRandom per call, and 10 bytes encode to 14 URL-safe characters without
        // padding, giving 17 characters with the prefix.
        SecureRandom random = new SecureRandom();

        // Generate a URL-safe Base64 string
        byte[] bytes = new byte[10]; // 10 bytes = 80 bits of entropy
        random.nextBytes(bytes);
        String base64 = java.util.Base64.getUrlEncoder()
                                       .withoutPadding()
                                       .encodeToString(bytes);

        // The prefix is aci for invite-only meetings and ac_ for open ones.
        if (inviteOnly) {
            return "aci" + base64;
        } else {
            return "ac_" + base64;
        }
    }
    /**
     * Returns null for unknown nids, and updateNickname relies on that to do nothing.
     */
    public JsonObject getParticipant(String senderNidLongStr) {
        if (hashparticipants.containsKey(senderNidLongStr)) {
            return hashparticipants.get(senderNidLongStr);
        }
        
        return null;
    }
    /**
     * The same JsonObject goes into both collections, so changes made through one are seen in the
     * other.
     */
    public void addOther(String nidlongstr, JsonObject participant) {
        hashparticipants.put(nidlongstr,participant);
        synchronized (otherParticipants) {
            otherParticipants.add(participant);
        }
    }
    
    public void updateNickname(String senderNidLongStr,String nickname) {
        JsonObject participant = getParticipant(senderNidLongStr);
        if (participant == null) {
            return;
        }
        
        // This changes the shared object in place, so later signal data carries the new nickname.
        participant.addProperty("nickname",nickname);
    }
    
    //If the original user has left we can shutdown the call.
    public void participantLeft(String participant_nid,String senderNidLongStr,String reason) {
        //First remove the participant from the list.
        JsonObject participant = hashparticipants.get(participant_nid);
            // remove uses JsonObject equality, so it drops the first list entry whose content
            // matches.
            if (participant != null) {
            synchronized (otherParticipants) {
                otherParticipants.remove(participant);
            }
        }
        
        // A self-report is when the leaver sent the notice themselves. A different sender means
        // someone is removing another participant.
        Boolean bFLAG_SELF_REPORTING_LEFT = false;
        // The author counts as gone only when they report their own departure, not when someone
        // else reports it.
        if (participant_nid.equals(authorNidLongstr) && participant_nid.equals(senderNidLongStr)) {
            bAUTHOR_LEFT = true;
        }
        //So user isn't sending a kickout
        else if (participant_nid.equals(senderNidLongStr)) {
            bFLAG_SELF_REPORTING_LEFT = true;
        }
        
        //If author has gone and no one else is here. We can try and shut down the call
        if (otherParticipants.size() == 0 && bAUTHOR_LEFT) {
            // The check runs after this call updates bAUTHOR_LEFT, so it also covers an author
            // leaving now.
            if (warningTimer != null) warningTimer.cancel();
            if (expirationTimer != null) expirationTimer.cancel();
            ANNE_CALLS.getInstance().endMeeting(meetingID);
        }
        
        // One plaintext notice is reused for every recipient, and sendSignalToParticipant encrypts
        // each copy.
        JsonObject exitSignal = new JsonObject();
        exitSignal.addProperty("type", "participant_left");
        exitSignal.addProperty("meeting_id", meetingID);
        exitSignal.addProperty("reason", reason);

        //Send to the remaining participants
        for (int p=0;p<otherParticipants.size();p++) {
            // The loop covers only the entries still listed after the removal above.
            JsonObject jo = otherParticipants.get(p);
            String pnid = jo.get("nid").getAsString();
            
            //Skip leaver
            if (pnid.equals(participant_nid)) {
                //However! If they are asking for themselves we'd better mark them as having left so we don't try and reconnect them next call.
                if (bFLAG_SELF_REPORTING_LEFT) {
                        // This flag is what getPMeetingSignalData checks to leave the entry out of
                        // later lists.
                        jo.addProperty("user_has_left",true);     
                }
                
                continue;
            }
            
            //If not self, then we can tell them and update later.
            if (!pnid.equals(senderNidLongStr)) {
                // The sender already knows about the departure, so they are not notified again.
                String ppubkey = jo.get("pubkey").getAsString();
                sendSignalToParticipant(pnid, exitSignal, ppubkey);
            }
        }
        
        //Inform the creator only if creator is not leaving.
        if (!authorNidLongstr.equals(participant_nid)) {
            // The creator is notified through their stored nid and pubkey, including when the
            // creator is the sender.
            sendSignalToParticipant(authorNidLongstr, exitSignal, authorPubKey);
        }
    }
    
    /**
     * Returns true only when the nid is invited and the pubkey string matches exactly. A nid that
     * is not on the invite list gives false without logging.
     */
    public boolean isInvited(String testNid,String pubkey) {
        if (hashInvited.containsKey(testNid)) {
            //Now we need to get the pubkey and if it doesn't match abort and return false. 
            //So client can refetch data and check abort reason. 
            JsonObject ijo = hashInvited.get(testNid);
            // Invitee objects added through addInvitee must include a pubkey string.
            String pubkey_invited = ijo.get("pubkey").getAsString();
            if (pubkey_invited.equals(pubkey)) {
                return true;
            } else {
                //SPOOF ATTEMPT!
                NetworkParametersAnneBase.getInstance().otherLog("Spoof attempt or bad pubkey in meeting for testNid " + testNid + " pubkey needed:" + pubkey_invited + " their pubkey " + pubkey);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Adding the same nid again replaces the earlier entry, so the latest pubkey is the one
     * isInvited checks.
     */
    public void addInvitee(String invited_nidlongstr, JsonObject inviteeJO) {
        hashInvited.put(invited_nidlongstr, inviteeJO);
    }
    
    
}
