/*
 * Keeps public group chats consistent across annodes by verifying signed group events, applying
 * them to the local message, participant and reaction tables, and publishing each applied row
 * through AltdataWebsocket.publishGroupRow. Live events enter through handleAD or
 * joinPublicGroup_fromApi and reach processGroupCom. Catch-up runs from bootupSyncGroups,
 * periodicGroupHealthCheck and forceFullResync: they probe peers with GROUP_CABLES_SYNC, page rows
 * with GROUP_CABLES_SYNC_FETCH and replay them through processGroupCom with fromSync set.
 * handleGroupCablesSyncProbe and handleGroupCablesSyncFetch serve those two requests. Sync
 * progress is a created_at cursor, and GroupSyncState keeps the health check from syncing one
 * cable twice at once.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.altdata.AltDataHandler;
import anne.altdata.AltDataMaster;
import anne.altdata.AltdataWebsocket;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.GroupNeuron;
import anne.peer.Ecoms;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;
import anne.utils.TheMother;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMsgHelper {
	
    /**
     * One row of public_group_msg as read by getPublicGroupMsg; the EDIT_GROUP_MSG and
     * DELETE_GROUP_MSG branches use it to check the author, the subtype and, for edits, the age of
     * the target message.
     */
    public static class GroupMsgRecord {

        public String cable_id;
        public String cable_msg_id;
        public String sender_nid;
        public String cable_msg_subtype;
        public String message_json;
        /**
         * The edit window check subtracts this from getMillisElaspsedSinceEpoch and compares the
         * result with a number of seconds times 1000, so the code treats it as milliseconds.
         */
        public long   created_at;
    
    }
    
	/**
	 * Looks up a single message by cable and message id and returns null when no row matches. The
	 * edit branch treats null as "target not found", and the delete branch skips its author check.
	 * Only the first row is read, so the pair is treated as naming one message.
	 */
	public static GroupMsgRecord getPublicGroupMsg(String cable_id,
            String cable_msg_id) throws SQLException {

        String sql =
                "SELECT * FROM public_group_msg " +
                "WHERE cable_id = ? AND cable_msg_id = ?";

        try (Connection conn = ANNE.getGhostM().getConnection();
            PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setString(2, cable_msg_id);

            try (ResultSet rs = pstmt.executeQuery()) {

                if (!rs.next()) {
                    return null;
                }

                GroupMsgRecord r = new GroupMsgRecord();

                r.cable_id          = rs.getString("cable_id");
                r.cable_msg_id      = rs.getString("cable_msg_id");
                r.sender_nid        = rs.getString("sender_nid");
                r.cable_msg_subtype = rs.getString("cable_msg_subtype");
                r.message_json      = rs.getString("message_json");
                r.created_at        = rs.getLong("created_at");

                return r;
            }
        }
    }
	
	/**
	 * Process-wide set of cable ids that periodicGroupHealthCheck is currently syncing. The health
	 * check skips any cable already in the set and wraps each sync in markSyncing and markSynced
	 * inside try/finally, so a sync that throws still clears its mark. ConcurrentHashMap.newKeySet
	 * lets several threads read and update the set without extra locking.
	 */
	public static class GroupSyncState {
	    private static final Set<String> inProgress = ConcurrentHashMap.newKeySet();
	    public static boolean isSyncing(String cable_id) { return inProgress.contains(cable_id); }
	    public static void markSyncing(String cable_id)  { inProgress.add(cable_id); }
	    public static void markSynced(String cable_id)   { inProgress.remove(cable_id); }
	}
	
	/**
	 * Flat carrier for one group event. handleAD fills it from an alt-data payload, and
	 * applyGroupSyncPage fills it from a peer's sync row; processGroupCom then consumes it. Only
	 * the fields that the event's adsubtype branch reads need to be set, and the rest stay null or
	 * zero.
	 */
	public static class GroupCom{
		
		public String adsubtype; 
		public String adid; // alt data id; system events also use it as their cable_msg_id
		public String cable_idlongstr;		
		public String user_nidlongstr;
		/**
		 * Hex-encoded user signature over the event's canonical string. processGroupCom checks it
		 * with validateMsg or validateJoiner and stores its bytes through Conversions.hexToBytes.
		 */
		public String second_signature;
		/**
		 * Target message id. For delete events replayed by sync, applyGroupSyncPage replaces the
		 * system row's own id with the body's target_cable_msg_id.
		 */
		public String cable_msg_id;
		public String message_json;
		public String cable_msg_type;
		public String cable_msg_subtype;
		public String reply_to_id;
		public String reaction_value;
		public String kicked_nid;
	    public String penalized_user;
	    /**
	     * Penalty length in seconds; the PENALIZE_USER branch multiplies it by 1000 to get the
	     * expiry time.
	     */
	    public long   secs;
	    /**
	     * Chain height that the penalty was signed at. A live PENALIZE_USER event is refused when
	     * this differs from the current height by more than 5.
	     */
	    public long   height;
	    public String admin_to_add;
	    public String admin_to_revoke;
	    /**
	     * True for rows replayed from a peer's sync page. It skips the canUserPost membership
	     * check and the PENALIZE_USER height drift check, and it routes reactions through
	     * insertGroupReactionDirect. It also lets GROUP_MSG accept an edit signature.
	     */
	    public boolean  fromSync                = false;
	    /**
	     * When above zero, the peer row's created_at is stored instead of the local clock, so
	     * replayed rows keep their original time and the cursor stays comparable across annodes.
	     * The two delete branches ignore it and always use the local clock.
	     */
	    public long     created_at_override     = 0L;
	    /**
	     * Set from a sync row's deleted_at. applyGroupSyncPage routes a row that has an ordinary
	     * subtype and a positive value here to DELETE_GROUP_MSG instead of GROUP_MSG.
	     */
	    public long deleted_at = 0;
	    
		
	}
	
	/**
	 * Prefixes every log line from this class with (processGroupCom) before passing it to
	 * NetworkParametersAnneBase.BALOG.
	 */
	private static void BALOG_AD(String s) { NetworkParametersAnneBase.BALOG("(processGroupCom) " + s);}
	private static final Logger logger = LoggerFactory.getLogger(GroupMsgHelper.class);
	public HashMap<String,ArrayList<String>> groups = new HashMap<>();	
	
	
	public void processPublicGroupOnANNECHAIN() {
		
	}
	
	// ---- SELECTS ----

	public static long countUserMessagesForCable(String cable_idlongstr) throws SQLException {
	    // Counts only rows of type group_msg, which are user messages, and leaves out system
	    // events. periodicGroupHealthCheck compares this number with the peer's user_message_count
	    // from handleGroupCablesSyncProbe, which counts the same rows, so both sides measure
	    // alike.
	    String sql = "SELECT COUNT(*) FROM public_group_msg " +
	                 "WHERE cable_id = ? AND cable_msg_type = 'group_msg'";
	    try ( Connection conn = ANNE.getGhostM().getConnection()) {
	        try ( PreparedStatement ps = conn.prepareStatement(sql)) {
	            ps.setString(1, cable_idlongstr);
	            try ( ResultSet rs = ps.executeQuery()) {
	                if (rs.next()) return rs.getLong(1);
	            }
	        }
	    }
	    // Reached only if COUNT returns no row; a cable with no messages already gets 0 from the
	    // query itself.
	    return 0;
	}
	
	public static JsonObject forceFullResync(String cable_idlongstr,
            String user_nidlongstr) throws SQLException {

	        // Runs a sync of one cable from cursor 0 on the calling thread, so the chosen peer
	        // offers every message and reaction it holds again. The candidates are every other
	        // annode with an ACCEPTED or AUTO participant in the cable. With none, the method
	        // returns no_peers without syncing.
	        JsonObject resp = new JsonObject();
	        ArrayList<String> candidates = __getOtherAnnodesForCables(
	List.of(cable_idlongstr), ANNE.annode_nidlongstr);
	        if (candidates == null || candidates.isEmpty()) {
	resp.addProperty("status", "no_peers");
	BALOG_AD("(forceFullResync) no peer annodes for cable " + cable_idlongstr);
	return resp;


	        }

	resp.addProperty("status", "started");
	resp.addProperty("peer_count", candidates.size());
	resp.addProperty("cursor", 0);

	// kick off the existing chunked sync from cursor 0
	syncCableFromBestPeer(cable_idlongstr, candidates, 0);

	// syncCableFromBestPeer returns nothing, so this status only records that the call returned,
	// not how many rows were applied.
	resp.addProperty("status", "done");
	return resp;

	}
	
	/**
	 * Guards periodicGroupHealthCheck against overlapping runs. compareAndSet lets exactly one
	 * caller in, and the finally block clears the flag however the run ends.
	 */
	private static final AtomicBoolean healthCheckRunning = new AtomicBoolean(false);

	/**
	 * For each public group cable of this annode, up to the configured maximum with the most
	 * recently active first, this probes one random peer annode and picks one of three outcomes. A
	 * peer holding more user messages than we do triggers a full resync from cursor 0. A positive
	 * message-plus-reaction delta past our cursor triggers an incremental sync. Anything else
	 * leaves the cable alone. The syncs run one after another on the calling thread.
	 */
	public static void periodicGroupHealthCheck() {
	    if (!healthCheckRunning.compareAndSet(false, true)) {
	        BALOG_AD("(periodicGroupHealthCheck) already running, skip");
	        return;
	    }
	    try {
	        ArrayList<String> cable_ids; //CABLEIDS FOR THIS ANNODE
	        try {
	            // A property value of zero or less makes getPublicGroupCableIdsForOurAnnode drop
	            // its LIMIT and return every cable.
	            int max_sync = ANNE.getPropertyService().getInt(Props.GROUP_MOD_MAX_GROUPS_TO_SYNC);
	            cable_ids = getPublicGroupCableIdsForOurAnnode(ANNE.annode_nidlongstr, max_sync);
	        } catch (SQLException e) {
	            BALOG_AD("(periodicGroupHealthCheck) sql error fetching cable list");
	            e.printStackTrace();
	            return;
	        }
	        if (cable_ids == null || cable_ids.isEmpty()) {
	            return;
	        }
	        BALOG_AD("cables: " + cable_ids.toString());
	        ArrayList<String> unique = new ArrayList<>();
	        for (String cable_id : cable_ids) {
	            // Skips a cable id already handled in this pass.
	            if (unique.indexOf(cable_id) != -1) continue;
	            unique.add(cable_id);
	            // A cable already marked in GroupSyncState is skipped instead of being synced a
	            // second time in parallel.
	            if (GroupSyncState.isSyncing(cable_id)) continue;
	            long ourCursor;
	            long ourUserCount;
	            try {
	                // ourCursor is our newest created_at for the cable, or 0 when the cable is
	                // empty, and ourUserCount is our number of user messages. Both are compared
	                // with what the peer reports.
	                ourCursor = getMaxCreatedAtForCable(cable_id);
	                ourUserCount = countUserMessagesForCable(cable_id);
	            } catch (SQLException e) {
	                BALOG_AD("(periodicGroupHealthCheck) sql error cursor/count for " + cable_id);
	                e.printStackTrace();
	                continue;
	            }
	            ArrayList<String> candidates = __getOtherAnnodesForCables(
	                List.of(cable_id), ANNE.annode_nidlongstr);
	            if (candidates == null || candidates.isEmpty()) continue;
	            // Shuffling spreads the probes across peers over successive runs. Only the first
	            // peer is probed here, but the whole shuffled list is passed on, so
	            // syncCableFromBestPeer probes every candidate itself.
	            Collections.shuffle(candidates);
	            String peer = candidates.get(0);
	            // ask the peer for its delta past our cursor
	            JsonObject probe = probeGroupSyncFromPeer(cable_id, peer, ourCursor);
	            if (probe == null) continue;
	            long msgDelta  = probe.has("msg_delta")      ? probe.get("msg_delta").getAsLong()      : 0L;
	            long rctDelta  = probe.has("reaction_delta") ? probe.get("reaction_delta").getAsLong() : 0L;
	            // A missing user_message_count becomes -1, which turns off the forced full resync
	            // for a peer that doesn't report the field.
	            long peerUserCount = probe.has("user_message_count")
	                ? probe.get("user_message_count").getAsLong() : -1L;
	            long total = msgDelta + rctDelta;
	            // Example: with 40 local user messages, a peer reporting 45 gives forceFull, while
	            // a peer reporting 40 or 38 falls through to the delta check. A peer with fewer
	            // user messages than ours never forces a full resync.
	            boolean forceFull = (peerUserCount >= 0)
	                && (peerUserCount > ourUserCount);
	            if (forceFull) {
	                BALOG_AD("(periodicGroupHealthCheck) cable=" + cable_id
	                    + " peer=" + peer
	                    + " COUNT MISMATCH local=" + ourUserCount
	                    + " peer=" + peerUserCount
	                    + " -- forcing full resync from cursor 0");
	                // Marking before the sync and clearing in finally keeps the cable out of
	                // overlapping passes only while this sync runs, even if the sync throws.
	                GroupSyncState.markSyncing(cable_id);
	                try {
	                    syncCableFromBestPeer(cable_id, candidates, 0);
	                } finally {
	                    GroupSyncState.markSynced(cable_id);
	                }
	                continue;
	            }
	            // This peer holds no messages or reactions past our cursor, so there is nothing to
	            // fetch.
	            if (total <= 0) continue;
	            BALOG_AD("(periodicGroupHealthCheck) cable=" + cable_id
	                + " peer=" + peer
	                + " delta=" + total + ", syncing");
	            GroupSyncState.markSyncing(cable_id);
	            try {
	                // The incremental sync resumes from our newest created_at, so only rows newer
	                // than that are requested.
	                syncCableFromBestPeer(cable_id, candidates, ourCursor);
	            } finally {
	                GroupSyncState.markSynced(cable_id);
	            }
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	        healthCheckRunning.set(false);
	    }
	}
	
	
	/**
	 * Returns the newest created_at across every row of the cable, user messages and system events
	 * alike. COALESCE turns an empty cable into 0, so a first sync asks peers for everything. This
	 * value is sent as sinceCursor, and peers return only rows strictly after it.
	 */
	public static long getMaxCreatedAtForCable(String cable_id) throws SQLException {
	    String sql = "SELECT COALESCE(MAX(created_at), 0) FROM public_group_msg WHERE cable_id = ?";
	    
	    
	    try ( Connection conn = ANNE.getGhostM().getConnection()) {
	        try ( PreparedStatement pstmt = conn.prepareStatement(sql)) {
	            pstmt.setString(1, cable_id);
	            
	            try ( ResultSet rs = pstmt.executeQuery()) {
	                if (rs.next()) {
	                    return rs.getLong(1);
	                }
	            }
	        }
	    }
	    return 0L;
	}
	
	
	/**
	 * Starts a named background thread so the boot path returns at once. The thread waits two
	 * minutes, loads this annode's public group cables and hands them to syncCables. An interrupt
	 * during the wait restores the interrupt flag and ends the thread without syncing.
	 */
	public static void bootupSyncGroups() {
	    new Thread(() -> {
	        try {
	            Thread.sleep(120_000); // 2 min buffer after boot
	        } catch (InterruptedException e) {
	            Thread.currentThread().interrupt();
	            return;
	        }
	        
	        BALOG_AD("(bootupSyncGr0ups) starting delayed group sync");
	        ArrayList<String> cable_ids;
	        try {
	    	    int max_sync = ANNE.getPropertyService().getInt(Props.GROUP_MOD_MAX_GROUPS_TO_SYNC);
	    	    cable_ids = getPublicGroupCableIdsForOurAnnode(ANNE.annode_nidlongstr, max_sync);	        
	    	    
	    	} catch (SQLException e) {
	            BALOG_AD("(bootupSyncGr0ups) problem fetching our cables");
	            e.printStackTrace();
	            return;
	        }
	        if (cable_ids == null || cable_ids.isEmpty()) {
	            BALOG_AD("(bootupSyncGr0ups) no public group cables for this annode, carry on.");
	            return;
	        }
	        syncCables(cable_ids);
	    }, "bootup-group-sync").start();
	}
	
	/**
	 * API entry for a user joining a public group through this annode. After auth, the required
	 * fields, the redlist and validateJoiner all pass, it makes sure the cable exists locally,
	 * creating it from chain data if missing. It applies ADD_PARTICIPANT locally through
	 * handleAddParticipant with a payload signed by this annode. When any participant lives on
	 * another annode, it broadcasts the same payload and signature to all peers. A cable created
	 * on this annode during the call is then synced from cursor 0 on the calling thread.
	 */
	public static JsonElement joinPublicGroup_fromApi(JsonObject json) {
		BALOG_AD("(groupMsgHelper) joinPublicGroup_fromApi");
		JsonElement auth = GhostNetHandlers.handleAuth(json);
        if (!((JsonObject) auth).get("success").getAsBoolean()) {
           logger.warn("(ghostnethandler)  getGhostLedgerForAccount bad auth");
           return auth;
        }
        
        String user_nidlongstr = json.get("user_nid").getAsString();
        // The id is converted with getSignedLong for Account and the redlist check; validateJoiner
        // turns it back with getUnsignedString when it builds the signed message.
        Long user_nid = Conversions.getSignedLong(user_nidlongstr);
        
        if (!Helpers.jsonExists(json, "cable_id"))                       return JSON.bad("must include cable_id in joinPublicGroup_fromApi");
        if (!Helpers.jsonExists(json, "admin_nid"))                      return JSON.bad("must include admin_nid in joinPublicGroup_fromApi");
        if (!Helpers.jsonExists(json, "second_signature"))               return JSON.bad("must include second_signature in joinPublicGroup_fromApi");
        // A redlisted nid is refused before any signature or database work.
        if (TheMother.getInstance().isRedlistedNid(user_nid))   return JSON.bad("This nid is redlisted.  No dice.");
                
        String cable_idlongstr = json.get("cable_id").getAsString();                
        String admin_nidlongstr = json.get("admin_nid").getAsString();
        String second_signature = json.get("second_signature").getAsString();  
      

        // The user's second_signature must verify over JOIN_PUBLIC_GROUP::<cable_id>::<user_nid>
        // with the user's account key. A user whose participant row is KICKED is refused before
        // the signature is checked.
        Boolean valid = validateJoiner(user_nid, cable_idlongstr, second_signature);
        if (!valid) {
            BALOG_AD("(joinPublicGroup_fromApi) invalid joiner");
            return JSON.bad("User signature to join public group is bad.");  
        }
        
        Boolean participantAlreadyExists = false;
        try {
			 // On an SQL error the flag stays false, so the join goes on as it would for a new
			 // participant.
			 participantAlreadyExists = participantExists(cable_idlongstr,user_nidlongstr);
		} catch (SQLException e) {
			BALOG_AD("(joinPublicGroup_fromApi) problem with participantExists test for participant " + user_nidlongstr + " in group " + cable_idlongstr);
			e.printStackTrace();
		}
        
        Boolean bSYNC_NEEDED = false;
        JsonObject returnJO = new JsonObject();
        
        
        // Only a participant not yet on record can cause the cable to be created. An existing
        // participant skips straight to broadcasting the join again.
        if (!participantAlreadyExists) { 

            // we will create new group if it doesn't exist
        	JsonObject groupJO = getPublicGroupOrMake(cable_idlongstr, admin_nidlongstr, user_nidlongstr);
        	
        	if (groupJO == null) {
	        	return JSON.bad("something went wrong");
        	}
	        
        	if (groupJO.get("soft_error") != null) {
	        	return groupJO;        	
        	}
        
	        //if group is new on this annode, we will sync
	        if (groupJO.get("just_added_new").getAsBoolean()) {
	            bSYNC_NEEDED = true; 
	            returnJO.addProperty("bSYNC_NEEDED",bSYNC_NEEDED);
	        }
	        else {
	           returnJO.addProperty("bSYNC_NEEDED",false);
	        }
        }
        else {
        	BALOG_AD("(joinPublicGroup_fromApi) participant " + user_nidlongstr + " already exists in this group " + cable_idlongstr + " but we will still push it out via the ADN");
        }


        Boolean signalPeers = false; // self peer handling
        // The alt-data type embeds the cable id, so each group is whitelisted as its own type;
        // handleAD accepts any type containing GROUP_CABLES_.
        String adtype = "GROUP_CABLES_" + cable_idlongstr;    
        String adsubtype = "ADD_PARTICIPANT";
        
        // Registers this group's type on the self peer's runtime whitelist; the false argument is
        // the signalPeers value declared above.
        Peers.selfPeer.addRuntimeWL(adtype, signalPeers);        
        returnJO.addProperty("status","good");
        returnJO.addProperty("participantAlreadyExists",participantAlreadyExists);

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        // A fresh random adid names this join on the alt-data network. handleAddParticipant also
        // uses it as the cable_msg_id of the stored system row.
        String adid = AltDataMaster.genRandADID(32);

        JsonObject payload = new JsonObject();            
        payload.addProperty("adid", adid);
        payload.addProperty("participant_nid", user_nidlongstr);        
        payload.addProperty("cable_id", cable_idlongstr);
        // user_nid in this payload is this annode, not the joining user. handleAddParticipant
        // checks the payload signature against it and records it as the participant's annode in
        // usermap.
        payload.addProperty("user_nid", ANNE.annode_nidlongstr);        
        payload.addProperty("second_signature", second_signature);

        
        
        // These flags are added before signJSONObjForNid, so the signature covers them together
        // with the rest of the payload.
        payload.addProperty("zpropagate", true);
        payload.addProperty("zreq_sig", true);
        payload.addProperty("zzzz_one_way", true);     
        
        // Signs the payload with this annode's key. The same payload object and signature go both
        // to the local handler and to the peers.
        String psig = npab.signJSONObjForNid(ANNE.annode_nidlongstr,payload);
        
        // Applies the join locally through the same handler that peers run. The participant row,
        // the ADD_PARTICIPANT system message and the usermap entry are written here before any
        // broadcast.
        handleAddParticipant(payload, psig);


        // if NEED ALT DATA .. then DO THIS .. 
        Boolean we_need_alt_data = false;
		try {
			// True when any participant of the cable, whatever its status, maps in usermap to a
			// different annode. Without such a participant there is nobody to send the join to.
			we_need_alt_data = hasParticipantsOnDiffAnnode(cable_idlongstr,ANNE.annode_nidlongstr);
			BALOG_AD("(joinPublicGroup_fromApi) do we need alt data send (any other participants on other annodes?)");
			returnJO.addProperty("we_need_alt_data", we_need_alt_data);
			
		} catch (SQLException e) {
			BALOG_AD("(joinPublicGroup_fromApi) error checking hasParticpantsOnDiffAnnode for group " + cable_idlongstr );
			e.printStackTrace();
		}
        
		// With no participant elsewhere the join is complete locally, and no history sync is
		// attempted, even for a newly created cable.
		if (!we_need_alt_data) {
			BALOG_AD("(joinPublicGroup_fromApi) THERE IS NO PARTICIPANTS NOT ON THIS ANNODE TO PUSH THIS TO.");
			returnJO.addProperty("message", "joined group successfully, no alt data propagation needed.");
			return returnJO;
		}
		
        JsonArray routeJA = new JsonArray();
        AltDataHandler.addSelfToRoute(routeJA);
        BALOG_AD("(joinPublicGroup_fromApi - req) adid:" + adid + " send to all peers (targetNodeNid is null).");
        npab.altdataLog("(SendAltData - req) adid:" + adid + " send to all peers (targetNodeNid is null).");                
        // The broadcast runs on its own thread, so the API call doesn't wait on peer I/O. payload
        // and psig are not changed after this point.
        new Thread(() -> {
            AltDataHandler.sendReqToAllPeers(adtype,adsubtype,payload,psig,adid,routeJA);
        }).start();   

        //notice here, we ONLY sync with other annodes when we create the group the first time on our annode.  
        //if the group already exists on our annode, (could be because WE created it, or because ANOTHER participant on the same annode this peer is on created it)
        //we will have synced already
        //we only sync at the moment we find the group for the first time. This will grab existing messages like key msg
        if (bSYNC_NEEDED && we_need_alt_data) {
            ArrayList<String> cable_ids = new ArrayList<>();        	
            cable_ids.add(cable_idlongstr);
            returnJO.addProperty("message", "joined group successfully, syncing messages on this annode for the first time, please wait!");
             
            try {
	        	// Only peers with ACCEPTED or AUTO participants in this cable are candidates. The
	        	// sync runs on this thread, so the API response waits for the full history pull.
	        	HashMap<String, ArrayList<String>>  peersByCable = __getAnnodesPerCable(cable_ids, ANNE.annode_nidlongstr);
	        	ArrayList<String> candidates= peersByCable.get(cable_idlongstr);
	        	if (candidates != null && !candidates.isEmpty()) {
	                syncCableFromBestPeer(cable_idlongstr, candidates, 0);	            
	    
	        	}
	        } catch (SQLException e) {
	            BALOG_AD("problem with sync after join new group first time on this node");
	            e.printStackTrace();
	        }            
        	
        }
        else {
        	returnJO.addProperty("message", "joined group successfully");
        }
        
        
        
		return returnJO;
	}
	
	
	/**
	 * Reads the user's participant row in the cable and reports whether its status is KICKED. No
	 * row, or an SQL error, counts as not kicked.
	 */
	private static boolean isKickedFromGroup(String cable_idlongstr, String user_nidlongstr) {
	    String sql = "SELECT status FROM cable_participants " +
	                 "WHERE cable_id = ? AND participant_nid = ? LIMIT 1";
	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setString(1, cable_idlongstr);
	        pstmt.setString(2, user_nidlongstr);
	        try ( ResultSet rs = pstmt.executeQuery()) {
	            if (rs.next()) {
	                String status = rs.getString("status");
	                return "KICKED".equals(status);
	            }
	        }
	    } catch (SQLException e) {
	        return false;
	    }
	    return false;
	}
	
	/**
	 * Builds JOIN_PUBLIC_GROUP::<cable_id>::<user_nid> from the unsigned form of the nid and
	 * verifies the hex second_signature against the account's public key. Example: cable 77 and
	 * user 12 give the message JOIN_PUBLIC_GROUP::77::12. A kicked participant, or an account that
	 * Account.getAccount doesn't know, returns false before any verification.
	 */
	private static Boolean validateJoiner(Long user_nid, String cable_idlongstr, String second_signature) {
	    String user_nidlongstr = Conversions.getUnsignedString(user_nid);
	    if (isKickedFromGroup(cable_idlongstr, user_nidlongstr)) {
	        BALOG_AD("kicked user " + user_nidlongstr + " tried to rejoin.  No dice.");
	        return false;
	    }
	    AnneCrypto ac = AnneCrypto.getInstance();
	    byte[] sigBytes = Conversions.hexToBytes(second_signature);
	    Account acct = Account.getAccount(user_nid);
	    if (acct == null) return false;
	    byte[] pubkey = acct.getPublicKey();
	    String messageToVerify = "JOIN_PUBLIC_GROUP::"
	        + cable_idlongstr + "::" + user_nidlongstr;
	    byte[] msg_bytes = Convert.toBytes(messageToVerify);
	    return ac.verify(sigBytes, msg_bytes, pubkey, true);
	}

	/**
	 * Shared verifier for the processGroupCom branches. The caller builds the canonical string;
	 * this method turns it into bytes with Convert.toBytes and verifies the hex signature against
	 * the public key of user_nid. An unknown account returns false. A failed check logs the
	 * canonical string so it can be compared with what the signer signed.
	 */
	private static Boolean validateMsg(String messageToVerify, Long user_nid, String second_signature) {
        byte[]       msg_bytes       = Convert.toBytes(messageToVerify);
        AnneCrypto ac              = AnneCrypto.getInstance();
        byte[] sigBytes          = Conversions.hexToBytes(second_signature);
        Account acct          = Account.getAccount(user_nid);
        if (acct == null) {
        	BALOG_AD("account " + user_nid + " is null, it cannot use based");
        	return false;
        }
        byte[]       pubkey          = acct.getPublicKey();
        Boolean result          = ac.verify(sigBytes, msg_bytes, pubkey, true);  
        if (result == false)    {
        	BALOG_AD("trouble with verification! messageToVerify:" + messageToVerify);
        }
        return result;

     }
		
	
	/**
	 * Loads the group from the chain and returns false when it isn't found there; otherwise it
	 * delegates to the _inner check.
	 */
	public static boolean groupHasDefaultParticipantOnOurAnnode(String cable_idlongstr, String our_annode_nid) throws SQLException {
	    GroupNeuron gn = new GroupNeuron(cable_idlongstr);
	    gn.loadOuts_custom();
	    if (!gn.bFOUND_ON_DATACHAIN) return false;
	    return groupHasDefaultParticipantOnOurAnnode_inner(gn, our_annode_nid);
	}

	/**
	 * Returns true when at least one chain default participant maps in usermap to the given
	 * annode. It builds one placeholder per seed nid: three seeds give IN (?,?,?), and the annode
	 * nid is then bound at index 4. With no seeds it returns false without querying, which also
	 * avoids an empty IN list.
	 */
	public static boolean groupHasDefaultParticipantOnOurAnnode_inner(GroupNeuron gn, String our_annode_nid) throws SQLException {
	    ArrayList<String> seedNids = gn.getDefaultParticpants();
	    if (seedNids == null || seedNids.isEmpty()) return false;

	    StringBuilder inClause = new StringBuilder();
	    for (int i = 0; i < seedNids.size(); i++) {
	        if (i > 0) inClause.append(",");
	        inClause.append("?");
	    }

	    String sql = "SELECT 1 FROM usermap WHERE user_nid IN (" + inClause + ") " +
	                 "  AND annode_nid = ? LIMIT 1";

	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        int idx = 1;
	        for (String nid : seedNids) pstmt.setString(idx++, nid);
	        pstmt.setString(idx, our_annode_nid);

	        try ( ResultSet rs = pstmt.executeQuery()) {
	            return rs.next();
	        }
	    }
	}
	
	/**
	 * Reads local participants instead of the chain list: true when an ACCEPTED or AUTO
	 * participant of the cable maps to our annode. KICKED and LEFT members don't count.
	 */
	public static boolean cableHasParticipantsOnOurAnnode(String cable_id, String our_annode_nid) throws SQLException {
	    String sql = "SELECT 1 FROM cable_participants cp " +
	                 "INNER JOIN usermap um ON um.user_nid = cp.participant_nid " +
	                 "WHERE cp.cable_id = ? " +
	                 "  AND cp.status IN ('ACCEPTED','AUTO') " +
	                 "  AND um.annode_nid = ? LIMIT 1";

	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        pstmt.setString(1, cable_id);
	        pstmt.setString(2, our_annode_nid);

	        try ( ResultSet rs = pstmt.executeQuery()) {
	            return rs.next();
	        }
	    }
	}

	/**
	 * Returns the local cable row, creating it from chain data when absent, and marks the result
	 * with just_added_new. An existing cable with no participant rows at all is first healed from
	 * the chain's default participants. Creation requires the group to be on chain and to have a
	 * recorded creator. When admin_nid is given, that admin must also be among the default
	 * participants plus the joiner. Each failure returns a JSON.bad object.
	 */
	public static JsonObject getPublicGroupOrMake(String cable_idlongstr, String admin_nidlongstr, String new_participant_nidlongstr) {
	    JsonObject cableJO = null;
	    try {
	    	cableJO = ANNE.getGhostM().getCableById(cable_idlongstr);
	    }
	    catch (SQLException e) {
	    	BALOG_AD("(getPublicGroupOrMake) sql error on getCableById for " + cable_idlongstr);
			e.printStackTrace();
			return JSON.bad("(getPublicGroup) sql error reading cable " + cable_idlongstr);
	    }
	    if (cableJO != null) {
    	   // An existing cable with zero participant rows of any status gets the chain's default
    	   // participants inserted. A read error counts as having participants, so nothing is
    	   // healed in that case.
    	   if (cableHasNoParticipants(cable_idlongstr)) {
                healMissingParticipants(cable_idlongstr);
            }
	    cableJO.addProperty("just_added_new", false);
	    return cableJO;
	    } 

	    GroupNeuron groupN = new GroupNeuron(cable_idlongstr);
	    groupN.loadOuts_custom();

	    if (!groupN.bFOUND_ON_DATACHAIN) {
	        BALOG_AD("(getPublicGroup) we didn't find this group " + cable_idlongstr + " onchain");
	        return JSON.bad("(getPublicGroup) we didn't find this group " + cable_idlongstr + " onchain");
	    }

	    Long creator_nid = groupN.getCreator();
	    if (creator_nid == null) {
	        BALOG_AD("(getPublicGroup) we can't find a creator on record for group " + cable_idlongstr);
	        return JSON.bad("(getPublicGroup) we can't find a creator on record for group " + cable_idlongstr);
	    }

	    ArrayList<String> participantNids = groupN.getDefaultParticpants();
	    if (participantNids == null) participantNids = new ArrayList<>();

	    // The joining user is added to the default participants, so an admin_nid equal to the
	    // joiner passes the next check even if the chain doesn't list that user.
	    if (new_participant_nidlongstr != null && !participantNids.contains(new_participant_nidlongstr)) {
	        participantNids.add(new_participant_nidlongstr);
	    }
	    
	    if (admin_nidlongstr != null && participantNids.indexOf(admin_nidlongstr) == -1) {
	        BALOG_AD("(getPublicGroup) we should see admin " + admin_nidlongstr + " in group " + cable_idlongstr + " but we dont");
	        return JSON.bad("(getPublicGroup) we should see admin " + admin_nidlongstr + " in group " + cable_idlongstr + " but we dont");
	    }

	    String author_nidlongstr = Conversions.getUnsignedString(creator_nid);
	    // The creation time comes from the local chain clock, not from the group's chain record.
	    Long created_at_sse = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	    try {
	        makeNewPublicGroup(cable_idlongstr, author_nidlongstr, created_at_sse, participantNids);
	    } catch (SQLException e) {
	        BALOG_AD("(getPublicGroup) sql error with makeNewPublicGroup sql for " + cable_idlongstr);
	        e.printStackTrace();
	        return JSON.bad("(getPublicGroup) sql error with makeNewPublicGroup sql for " + cable_idlongstr);
	    }
	    try {
	        // The row is read again so the returned object has the same shape as in the
	        // existing-cable path. makeNewPublicGroup also returns true when another thread
	        // inserted the cable first, and that row is returned here too.
	        cableJO = ANNE.getGhostM().getCableById(cable_idlongstr);
	    } catch (SQLException e) {
	        BALOG_AD("(getPublicGroup) sql error re-reading cable " + cable_idlongstr + " after insert");
	        e.printStackTrace();
	        return JSON.bad("(getPublicGroup) sql error re-reading cable " + cable_idlongstr + " after insert");
	    }
	    if (cableJO == null) {
	        BALOG_AD("(getPublicGroup) cableJO still null after makeNewPublicGroup for " + cable_idlongstr + " -- insert/read mismatch, check makeNewPublicGroup vs getC@bleById column & commit semantics");
	        return JSON.bad("(getPublicGroup) cable insert appeared to succeed but re-read returned null for " + cable_idlongstr);
	    }
	    cableJO.addProperty("just_added_new", true);
	    return cableJO;
	}
	
	/**
	 * Error wrapper: an SQL error reports false, so a failed read never triggers healing.
	 */
	private static boolean cableHasNoParticipants(String cable_idlongstr) {
	    try {
	        return !participantExistsAny(cable_idlongstr);
	    } catch (SQLException e) {
	        BALOG_AD("(getPublicGroupOrMake) cableHasNoParticipants sql error for " + cable_idlongstr);
	        e.printStackTrace();
	        return false;
	    }
	}
	
	/**
	 * True when the cable has at least one participant row, regardless of its status.
	 */
	public static boolean participantExistsAny(String cable_idlongstr) throws SQLException {
	    String sql = "SELECT 1 FROM cable_participants WHERE cable_id = ? LIMIT 1";
	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement ps = conn.prepareStatement(sql)) {
	        ps.setString(1, cable_idlongstr);
	        try ( ResultSet rs = ps.executeQuery()) {
	            return rs.next();
	        }
	    }
	}
	
	/**
	 * Inserts each chain default participant as ACCEPTED, one statement per nid. A failing insert
	 * is logged and the loop continues with the next nid. Nothing is done when the group is
	 * missing on chain or has no default participants.
	 */
	private static void healMissingParticipants(String cable_idlongstr) {
	    BALOG_AD("(getPublicGroupOrMake) healing cable with no participants: " + cable_idlongstr);
	    GroupNeuron groupN = new GroupNeuron(cable_idlongstr);
	    groupN.loadOuts_custom();
	    if (!groupN.bFOUND_ON_DATACHAIN) {
	        BALOG_AD("(getPublicGroupOrMake) heal aborted: " + cable_idlongstr + " not found on chain");
	        return;
	    }
	    ArrayList<String> seed = groupN.getDefaultParticpants();
	    if (seed == null) seed = new ArrayList<>();
	    if (seed.isEmpty()) {
	        BALOG_AD("(getPublicGroupOrMake) heal aborted: chain has no default participants for " + cable_idlongstr);
	        return;
	    }
	    for (String nid : seed) {
	        try {
	            boolean inserted = ANNE.getGhostM().insertParticipant(cable_idlongstr, nid, "ACCEPTED");
	            BALOG_AD("(getPublicGroupOrMake) heal insert " + nid + " into " + cable_idlongstr + " inserted:" + inserted);
	        } catch (SQLException e) {
	            BALOG_AD("(getPublicGroupOrMake) heal sql error inserting " + nid + " into " + cable_idlongstr + ": " + e.getMessage());
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Admin rights here come from chain data only: a super admin, an admin or the creator passes.
	 * Any exception while loading gives false, and so does a nid that getSignedLong returns as
	 * null.
	 */
	public static boolean isAdminOfGroup(String cable_idlongstr, String user_nidlongstr) {
	    try {
	        // onchain super admins, admins and creator
	        GroupNeuron gn = new GroupNeuron(cable_idlongstr);
	        gn.loadOuts_custom();
	        if (!gn.bFOUND_ON_DATACHAIN) return false;
	        Long uid = Conversions.getSignedLong(user_nidlongstr);
	        if (uid == null) return false;
	        if (gn.super_admin_nids != null && gn.super_admin_nids.contains(uid)) return true;
	        if (gn.admin_nids != null && gn.admin_nids.contains(uid)) return true;
	        Long creator = gn.getCreator();
	        if (creator != null && creator.equals(uid)) return true;
	        return false;
	    } catch (Exception e) {
	        BALOG_AD("(isAdminOfGroup) error loading GroupNeuron for " + cable_idlongstr);
	        return false;
	    }
	}

	/**
	 * Narrower than isAdminOfGroup: only super admins and the creator pass, not plain admins.
	 * ADD_ADMIN and REVOKE_ADMIN require this level.
	 */
	public static boolean isSuperAdminOfGroup(String cable_idlongstr, String user_nidlongstr) {
	    try {
	        GroupNeuron gn = new GroupNeuron(cable_idlongstr);
	        gn.loadOuts_custom();
	        if (!gn.bFOUND_ON_DATACHAIN) return false;
	        Long uid = Conversions.getSignedLong(user_nidlongstr);
	        if (uid == null) return false;
	        if (gn.super_admin_nids != null && gn.super_admin_nids.contains(uid)) return true;
	        Long creator = gn.getCreator();
	        if (creator != null && creator.equals(uid)) return true;
	        return false;
	    } catch (Exception e) {
	        BALOG_AD("(isAdminOfGroup) error loading GroupNeuron for " + cable_idlongstr);
	        return false;
	    }
	}
	
	/**
	 * Returns true exactly when GroupNeuron.isAdminOnChain returns null for the pair, and false
	 * for any non-null result. REVOKE_ADMIN refuses the revoke when this is true.
	 */
	public static boolean validNonOnchainAdmin_notSuper(String cable_idlongstr, String user_nidlongstr) {
		Long cable_id = Conversions.getSignedLong(cable_idlongstr);
		Long user_nid = Conversions.getSignedLong(user_nidlongstr);
		String result = GroupNeuron.isAdminOnChain(cable_id, user_nid);
		if (result == null) {
			return true;
		}
		return false;
	}
	
    /**
     * Plain insert used on the sync path, with no toggle logic, so replayed reactions are stored
     * as they arrived. A constraint violation returns false, which processGroupCom maps to
     * ON_DUPLICATE_ADID, so the summary isn't rebuilt and nothing is published. A null signature
     * is stored as SQL NULL.
     */
    public static boolean insertGroupReactionDirect(String group_cable_id,  String cable_msg_id, String adid, String user_nid, String reaction_value, byte[] signature,  long created_at) throws SQLException {
        String sql =
                "INSERT INTO group_reaction_individual2 (" +
                "  group_cable_id, cable_msg_id, adid, " +
                " user_nid, reaction_value, signature, created_at" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, group_cable_id);
            pstmt.setString(2, cable_msg_id);            
            pstmt.setString(3, adid);            
            pstmt.setString(4, user_nid);            
            pstmt.setString(5, reaction_value);
            if (signature != null) {
            	pstmt.setBytes(6, signature);
            } else {
            	pstmt.setNull(6, java.sql.Types.VARBINARY);
            }            
            pstmt.setLong(7,  created_at);           
            return pstmt.executeUpdate() > 0;
        } catch (SQLIntegrityConstraintViolationException dup) {
            // duplicate row, ignore
            return false;
        }
    }

	/**
	 * Dispatches one GroupCom by adsubtype. Each branch checks its required fields and verifies
	 * the user's signature over a branch-specific canonical string joined with ::. It then checks
	 * permissions, either membership through canUserPost or admin rank from the chain, writes the
	 * local tables and publishes a row. INVALID means the event was refused. HANDLED is also
	 * returned after logged SQL errors and duplicate inserts. An unknown subtype returns INVALID.
	 */
	public static AltDataHandler.ADN_STATUS processGroupCom(GroupCom c) {
	    
	
	    // In this file only applyGroupSyncPage routes ADD_PARTICIPANT here; handleAD sends live
	    // joins to handleAddParticipant. The participant is read from message_json, not from
	    // user_nidlongstr.
	    if (c.adsubtype.equals("ADD_PARTICIPANT")) {
            if(c.adid == null)					 return AltDataHandler.ADN_STATUS.INVALID;
            if(c.message_json == null)		 return AltDataHandler.ADN_STATUS.INVALID;
            if(c.second_signature == null)	 return AltDataHandler.ADN_STATUS.INVALID;   
            
            String participant_nidlongstr = null;
            try {
                JsonObject  body = JsonParser.parseString(c.message_json).getAsJsonObject();
                if (body.has("participant_nid")) participant_nidlongstr = body.get("participant_nid").getAsString();
            } catch (Exception e) {
            	BALOG_AD("ADD_PARTICIPANT sync body parse failed");
            	return AltDataHandler.ADN_STATUS.INVALID;
            }
            if (participant_nidlongstr == null)                return AltDataHandler.ADN_STATUS.INVALID;
            Long participant_nid = Conversions.getSignedLong(participant_nidlongstr);
            if (participant_nid == null)                            return AltDataHandler.ADN_STATUS.INVALID;
            if (!validateJoiner(participant_nid, c.cable_idlongstr, c.second_signature)) {
            	BALOG_AD("ADD_PARTICIPANT sync sig failed for " + participant_nidlongstr);
                return AltDataHandler.ADN_STATUS.INVALID;
            }
            
            // A sync row keeps its original creation time; a live event takes the local clock.
            long created_at_sse = c.created_at_override > 0L
                    ? c.created_at_override
                    : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
            
            try {
                // The insert result is not used, and this branch publishes in every case, whereas
                // handleAddParticipant publishes only when the participant row is new.
                ANNE.getGhostM().insertParticipant(c.cable_idlongstr, participant_nidlongstr,"AUTO");
                
                // The system row uses the adid as its own cable_msg_id and the participant as
                // sender, as handleAddParticipant does, so replays of the same event carry the
                // same ids.
                insertPublicGroupMsg(c.cable_idlongstr, participant_nidlongstr, c.adid, c.adid, null, "system", "ADD_PARTICIPANT", c.message_json, Conversions.hexToBytes(c.second_signature), created_at_sse);
                
            	JsonObject userRecord = ANNE.getGhostM().getUserRecord(participant_nidlongstr);
                // Maps an unknown participant to the annode named in user_nidlongstr. For rows
                // replayed by sync, user_nidlongstr is the row's sender_nid, which for
                // ADD_PARTICIPANT rows is the participant itself, so this upsert is skipped there.
                if (userRecord == null && !participant_nidlongstr.equals(c.user_nidlongstr)) {
                	ANNE.getGhostM().upsertUsermap(participant_nidlongstr, c.user_nidlongstr, ANNE.getHeight());
                }
            } catch (SQLException e) {
            	BALOG_AD("ADD_PARTICIPANT sync sql error");                
                e.printStackTrace();
                return AltDataHandler.ADN_STATUS.INVALID;
            }
            
            JsonObject row = new JsonObject();
            row.addProperty("cable_id",         c.cable_idlongstr);
            row.addProperty("adsubtype", "ADD_PARTICIPANT");
            row.addProperty("adid",   c.adid);
            row.addProperty("participant_nid",      participant_nidlongstr);
            row.addProperty("user_nid",   c.user_nidlongstr);
            row.addProperty("created_at",           created_at_sse);
            
            AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "ADD_PARTICIPANT", row);
            
            
            return AltDataHandler.ADN_STATUS.HANDLED;
	    }
	    
	    // Edits are allowed only for the author's own text messages within the configured window.
	    // The new text is checked for script content and must be signed as
	    // EDIT_GROUP_MSG::<cable>::<user>::<msg_id>::<new_text>. The stored row keeps its other
	    // JSON fields, with only text_message replaced.
	    if (c.adsubtype.equals("EDIT_GROUP_MSG")) {
	        if (c.cable_msg_id == null)                 return AltDataHandler.ADN_STATUS.INVALID;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);

	        JsonObject payload = JsonParser.parseString(c.message_json).getAsJsonObject();
	        String newText = payload.get("new_text").getAsString();
	        if (containsScript(newText)) {
	        	BALOG_AD("EDIT_GROUP_MSG rejected: script content " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        String canonical = "EDIT_GROUP_MSG::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.cable_msg_id + "::" + newText;
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        // Sync replays skip the participant check, so a replayed edit still applies when its
	        // author's local row is missing or no longer ACCEPTED or AUTO.
	        if (!c.fromSync && !canUserPost(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("EDIT_GROUP_MSG rejected: not participant " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        try {
	            GroupMsgRecord original = getPublicGroupMsg(c.cable_idlongstr, c.cable_msg_id);
	            if (original == null) { 
	            	BALOG_AD("EDIT_GROUP_MSG rejected: target not found " + c.cable_msg_id);
	                return AltDataHandler.ADN_STATUS.INVALID; 
	            }
	            if (!original.sender_nid.equals(c.user_nidlongstr)) { 
	            	BALOG_AD("EDIT_GROUP_MSG rejected: not author");
	                return AltDataHandler.ADN_STATUS.INVALID; 
	            }
	            if (!"text".equals(original.cable_msg_subtype)) { 
	            	BALOG_AD("EDIT_GROUP_MSG rejected: not text");
	               return AltDataHandler.ADN_STATUS.INVALID; 
	            }

	            long now = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
	            long ageMs = now - original.created_at;
	            // Example: a setting of 300 gives 300000 ms, so a message created 200000 ms ago
	            // can still be edited and one 310000 ms old cannot. A setting of 0 or less falls
	            // back to 60000 ms.
	            long windowMs = ANNE.getPropertyService().getInt(Props.GROUP_MSG_EDIT_WINDOW_SECS) * 1000L;
	            if (windowMs <= 0) windowMs = 60_000L;
	            // The age is measured against the local clock at the moment the edit is processed.
	            if (ageMs > windowMs) { 
	            	BALOG_AD("EDIT_GROUP_MSG rejected: window expired"); 
	            	return AltDataHandler.ADN_STATUS.INVALID; 
	            }

	            JsonObject newMessageJson = JsonParser.parseString(original.message_json).getAsJsonObject();
	            newMessageJson.addProperty("text_message", newText);
	            // The edit signature replaces the original signature in the row, which is why a
	            // GROUP_MSG sync replay must also accept an EDIT_GROUP_MSG signature over the
	            // stored text_message.
	            updatePublicGroupMsg(c.cable_idlongstr, c.cable_msg_id, newMessageJson.toString(), Conversions.hexToBytes(c.second_signature));

	            // publish edit row to SSE
	            JsonObject row = new JsonObject();
	            row.addProperty("cable_id",      c.cable_idlongstr);
	            row.addProperty("cable_msg_id", c.cable_msg_id);
	            row.addProperty("user_nid",      c.user_nidlongstr);
	            row.addProperty("new_text",      newText);
	            AltdataWebsocket.publishGroupRow(c.cable_idlongstr, c.adsubtype, row);
	            BALOG_AD("EDIT_GROUP_MSG processed for " + c.cable_msg_id);

	        } catch (SQLException e) {
	            BALOG_AD("EDIT_GROUP_MSG sql error");
	            e.printStackTrace();
	        }
	        // Also returned after an SQL error, which is only logged.
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }
	    
	    // A super admin or the creator grants runtime admin rights by signing
	    // ADD_ADMIN::<cable>::<actor>::<admin_to_add>. The grant consists of a local relon plus a
	    // system row. Only a newly inserted system row is published, so a replayed event doesn't
	    // notify clients twice.
	    if (c.adsubtype.equals("ADD_ADMIN")) {
	    	
	    	if (c.admin_to_add == null)                  return AltDataHandler.ADN_STATUS.INVALID;

	        String canonical = "ADD_ADMIN::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.admin_to_add;
	        
	    	Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	            BALOG_AD("ADD_ADMIN sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        if (!isSuperAdminOfGroup(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("ADD_ADMIN rejected: actor not super-admin " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	    	
	        long created_at_sse = c.created_at_override > 0L ? c.created_at_override : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        JsonObject body = new JsonObject();
	        body.addProperty("admin_to_add", c.admin_to_add);

	        try {
	        	// The relon is written before the system row, whether or not that row turns out to
	        	// be a duplicate. insertAdminRelon checks for the pair first, so repeating the
	        	// call adds nothing.
	        	insertAdminRelon(c.cable_idlongstr, c.admin_to_add);	            
	            boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "ADD_ADMIN", body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id",      c.cable_idlongstr);
	                row.addProperty("adsubtype",     "ADD_ADMIN");
	                row.addProperty("adid",          c.adid);
	                row.addProperty("user_nid",      c.user_nidlongstr);
	                row.addProperty("admin_to_add",  c.admin_to_add);
	                row.addProperty("created_at",    created_at_sse);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "ADD_ADMIN", row);
	            }
	        } catch (Exception e) {
	        	BALOG_AD("ADD_ADMIN error"); e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }

	    // --- 2. REVOKE_ADMIN ---
	    if (c.adsubtype.equals("REVOKE_ADMIN")) {
	    	// Mirror of ADD_ADMIN: only a super admin or the creator may revoke, with a signature
	    	// over REVOKE_ADMIN::<cable>::<actor>::<admin_to_revoke>. The removal touches only the
	    	// local relon that ADD_ADMIN writes.
	    	if (c.admin_to_revoke == null)            return AltDataHandler.ADN_STATUS.INVALID;
	        
	    	String canonical = "REVOKE_ADMIN::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.admin_to_revoke;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("REVOKE_ADMIN sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        if (!isSuperAdminOfGroup(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("REVOKE_ADMIN rejected: actor not super-admin " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        // validNonOnchainAdmin_notSuper is true when GroupNeuron.isAdminOnChain returns null
	        // for the target, and in that case the revoke is refused.
	        if (validNonOnchainAdmin_notSuper(c.cable_idlongstr, c.admin_to_revoke)) {
	        	BALOG_AD("REVOKE_ADMIN rejected: target is on-chain admin " + c.admin_to_revoke);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	    	long created_at_sse = c.created_at_override > 0L ? c.created_at_override : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        JsonObject body = new JsonObject();
	        body.addProperty("admin_to_revoke", c.admin_to_revoke);

	        try {
	        	revokeRuntimeAdmin(c.cable_idlongstr, c.admin_to_revoke);	            
	        	boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "REVOKE_ADMIN", body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id",        c.cable_idlongstr);
	                row.addProperty("adsubtype",       "REVOKE_ADMIN");
	                row.addProperty("adid",            c.adid);
	                row.addProperty("user_nid",        c.user_nidlongstr);
	                row.addProperty("admin_to_revoke", c.admin_to_revoke);
	                row.addProperty("created_at",      created_at_sse);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "REVOKE_ADMIN", row);
	            }
	        } catch (Exception e) {
	        	BALOG_AD("REVOKE_ADMIN error"); e.printStackTrace();
	        }
	        
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }

	    // --- 3. KICK_USER ---
	    if (c.adsubtype.equals("KICK_USER")) {
	    	// Any admin, meaning a chain admin, super admin or creator, may kick by signing
	    	// KICK_USER::<cable>::<actor>::<kicked_nid>. Status KICKED makes canUserPost refuse
	    	// the user's posts and makes validateJoiner refuse a rejoin.
	    	if (c.kicked_nid == null)                   return AltDataHandler.ADN_STATUS.INVALID;
	        
	    	String canonical = "KICK_USER::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.kicked_nid;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("KICK_USER sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        if (!isAdminOfGroup(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("KICK_USER rejected: actor not admin " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	    	long created_at_sse = c.created_at_override > 0L ? c.created_at_override : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        JsonObject body = new JsonObject();
	        body.addProperty("kicked_nid", c.kicked_nid);

	        try {
	        	setParticipantStatus(c.cable_idlongstr, c.kicked_nid, "KICKED");	            
	            boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "KICK_USER", body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id",    c.cable_idlongstr);
	                row.addProperty("adsubtype",   "KICK_USER");
	                row.addProperty("adid",        c.adid);
	                row.addProperty("user_nid",    c.user_nidlongstr);
	                row.addProperty("kicked_nid",  c.kicked_nid);
	                row.addProperty("created_at",  created_at_sse);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "KICK_USER", row);
	            }
	        } catch (SQLException e) {
	        	BALOG_AD("KICK_USER sql error"); e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }

	    // --- 4. PENALIZE_USER ---
	    if (c.adsubtype.equals("PENALIZE_USER")) {
	    	// Signed as PENALIZE_USER::<cable>::<actor>::<penalized_user>::<secs>::<height>, so
	    	// neither the duration nor the height can be changed without failing verification.
	    	if (c.penalized_user == null)              return AltDataHandler.ADN_STATUS.INVALID;

	        String canonical = "PENALIZE_USER::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.penalized_user + "::" + c.secs + "::" + c.height;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("PENALIZE_USER sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        if (!isAdminOfGroup(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("PENALIZE_USER rejected: actor not admin " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        // height drift tolerance only applies to live ADNs - sync replays
	        // historical context, the height check no longer makes sense
	        if (!c.fromSync) {
	            // Example: at height 1000, a signed height of 996 (drift 4) passes and 994 (drift
	            // 6) is refused. This bounds the window in which a live penalty event is accepted.
	            int currentHeight = ANNE.getHeight();
	            long heightDelta = Math.abs(currentHeight - c.height);
	            if (heightDelta > 5) {
	            	BALOG_AD("PENALIZE_USER height drift " + heightDelta);
	                return AltDataHandler.ADN_STATUS.INVALID;
	            }
	        }

	        long base_time = c.created_at_override > 0L
	        					? c.created_at_override
	        					: ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
	        // Example: a base_time of 1700000 ms and secs of 60 give an expiry of 1760000 ms. A
	        // sync replay uses the original created_at, so the penalty ends at the same moment as
	        // on the source annode instead of restarting.
	        long penalty_expires_at = base_time + (c.secs * 1000L);
	        JsonObject body = new JsonObject();
	        body.addProperty("penalized_user",     c.penalized_user);
	        body.addProperty("secs",               c.secs);
	        body.addProperty("height",             c.height);
	        body.addProperty("penalty_expires_at", penalty_expires_at);

	        try {
	        	// Overwrites any earlier expiry for the participant. canUserPost refuses posts
	        	// until this time and clears the value once it has passed.
	        	setParticipantPenalty(c.cable_idlongstr, c.penalized_user, penalty_expires_at);
	            boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "PENALIZE_USER", body.toString(), Conversions.hexToBytes(c.second_signature), base_time);
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id",            c.cable_idlongstr);
	                row.addProperty("adsubtype",           "PENALIZE_USER");
	                row.addProperty("adid",                c.adid);
	                row.addProperty("user_nid",            c.user_nidlongstr);
	                row.addProperty("penalized_user",      c.penalized_user);
	                row.addProperty("secs",                c.secs);
	                row.addProperty("penalty_expires_at",  penalty_expires_at);
	                row.addProperty("created_at",          base_time);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "PENALIZE_USER", row);
	            }
	        } catch (SQLException e) {
	        	BALOG_AD("PENALIZE_USER sql error"); e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }

	    // --- 5. LEAVE_GROUP ---
	    if (c.adsubtype.equals("LEAVE_GROUP")) {
	        // Users can only remove themselves: the signature is over
	        // LEAVE_GROUP::<cable>::<user>, and there is no admin check. Status LEFT makes
	        // canUserPost refuse the user's posts. The system row stores an empty JSON body.
	        String canonical = "LEAVE_GROUP::" + c.cable_idlongstr + "::" + c.user_nidlongstr;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("LEAVE_GROUP sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	    	long created_at_sse = c.created_at_override > 0L ? c.created_at_override : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        JsonObject body = new JsonObject(); 

	        try {
	        	setParticipantStatus(c.cable_idlongstr, c.user_nidlongstr, "LEFT");	            
	            boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "LEAVE_GROUP", body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id",    c.cable_idlongstr);
	                row.addProperty("adsubtype",   "LEAVE_GROUP");
	                row.addProperty("adid",        c.adid);
	                row.addProperty("user_nid",    c.user_nidlongstr);
	                row.addProperty("created_at",  created_at_sse);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "LEAVE_GROUP", row);
	            }
	        } catch (SQLException e) {
	        	BALOG_AD("LEAVE_GROUP sql error"); e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }
	    
	    // User message path. A live event must pass canUserPost, while a sync replay skips that
	    // check so history from members who later left or were kicked still loads. The script
	    // check runs on the whole message_json. The signature must match
	    // GROUP_MSG::<cable>::<user>::<msg_id>::<message_json> exactly, so any change to the JSON
	    // string fails verification.
	    if (c.adsubtype.equals("GROUP_MSG")) {
	        if (c.cable_msg_id == null)                 return AltDataHandler.ADN_STATUS.INVALID;
	        if (c.message_json == null)                 return AltDataHandler.ADN_STATUS.INVALID;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (user_nid == null)                       return AltDataHandler.ADN_STATUS.INVALID;

	        if (!c.fromSync && !canUserPost(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("GROUP_MSG rejected: not participant or penalized " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        if (containsScript(c.message_json)) {
	        	BALOG_AD("GROUP_MSG script injection attempt " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        String canonical = "GROUP_MSG::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.cable_msg_id + "::" + c.message_json;
	        // an edited message is stored with its author's EDIT_GROUP_MSG signature over the new text
	        if (!validateMsg(canonical, user_nid, c.second_signature) && !(c.fromSync && validateMsg("EDIT_GROUP_MSG::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.cable_msg_id + "::" + editedText(c.message_json), user_nid, c.second_signature))) {
	        	BALOG_AD("GROUP_MSG sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        long created_at_sse = c.created_at_override > 0L ? c.created_at_override : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
	        byte[] sigBytes = Conversions.hexToBytes(c.second_signature);
	        if (c.cable_msg_subtype == null || c.cable_msg_subtype.isEmpty()) logger.warn("FIX THIS DAMN EMPTY CABLE_MSG_SUBTYPE, WILL YOU????????????????");
	        
	        try {
	        	// The type defaults to group_msg and the subtype to text when absent.
	        	// getPublicGroupMsgs and the user message counts filter on group_msg, so a row
	        	// with a different type is left out of both.
	        	boolean inserted = insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.cable_msg_id, c.adid, c.reply_to_id,
	            		(c.cable_msg_type != null ? c.cable_msg_type : "group_msg"),(c.cable_msg_subtype != null ? c.cable_msg_subtype : "text"),c.message_json,sigBytes,created_at_sse);
	            // A duplicate insert returns false and skips publishing, but the branch still
	            // reports HANDLED, so replayed messages don't count as refusals.
	            if (inserted) {
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id", c.cable_idlongstr);
	                row.addProperty("cable_msg_id", c.cable_msg_id);
	                row.addProperty("sender_nid", c.user_nidlongstr);
	                row.addProperty("adid", c.adid);
	                if (c.reply_to_id != null) row.addProperty("reply_to_id", c.reply_to_id);
	                row.addProperty("cable_msg_type", c.cable_msg_type != null ? c.cable_msg_type : "group_msg");
	                row.addProperty("cable_msg_subtype", c.cable_msg_subtype != null ? c.cable_msg_subtype : "text");
	                row.addProperty("message_json", c.message_json);
	                row.addProperty("signature", c.second_signature);
	                row.addProperty("created_at", created_at_sse);
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "GROUP_MSG", row);	
	            }
	        } catch (SQLException e) {
	        	BALOG_AD("GROUP_MSG sql error");
	        	e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }
	    
	    // Signed as GROUP_REACTION::<cable>::<user>::<msg_id>::<reaction_value>. Live reactions go
	    // through applyGroupReaction, which can toggle an identical existing reaction off. Sync
	    // replays go through insertGroupReactionDirect, which only adds rows.
	    if (c.adsubtype.equals("GROUP_REACTION")) {
	        if (c.cable_msg_id == null)                 return AltDataHandler.ADN_STATUS.INVALID;
	        if (c.reaction_value == null)               return AltDataHandler.ADN_STATUS.INVALID;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);
	        if (user_nid == null)                       return AltDataHandler.ADN_STATUS.INVALID;

	        if (containsScript(c.reaction_value)) {
	        	BALOG_AD("GROUP_REACTION script injection attempt " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        String canonical = "GROUP_REACTION::" + c.cable_idlongstr
	                      + "::" + c.user_nidlongstr
	                      + "::" + c.cable_msg_id
	                      + "::" + c.reaction_value;
	        
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("GROUP_REACTION sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        if (!c.fromSync && !canUserPost(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("GROUP_REACTION rejected: not participant " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        byte[] sigBytes = Conversions.hexToBytes(c.second_signature);
	        long created_at_sse = c.created_at_override > 0L
                ? c.created_at_override
                : ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
	        try {
	        	ReactionResult r = null;
	        	if (c.fromSync) {
	        		boolean inserted = insertGroupReactionDirect(c.cable_idlongstr,c.cable_msg_id,c.adid,c.user_nidlongstr, c.reaction_value, sigBytes, created_at_sse);
	        		// A false result from insertGroupReactionDirect, meaning a constraint hit, is
	        		// read as a duplicate, so nothing is rebuilt or published for a reaction
	        		// already held.
	        		r = inserted ? ReactionResult.ON_INSERTED : ReactionResult.ON_DUPLICATE_ADID;
	        	}	            
	        	else {
	        		r = applyGroupReaction(c.cable_idlongstr, c.cable_msg_id,c.adid, c.user_nidlongstr, c.reaction_value, sigBytes, created_at_sse);
	        	}
	        	// Any result other than a duplicate adid changed the reaction table, so the
	        	// summary is rebuilt before the row is published. action is add for an insert and
	        	// remove for a toggle-off.
	        	if (r != ReactionResult.ON_DUPLICATE_ADID) {
	                rebuildAndStoreGroupReactionSummary(c.cable_idlongstr, c.cable_msg_id);
	                JsonObject row = new JsonObject();
	                row.addProperty("cable_id", c.cable_idlongstr);
	                row.addProperty("cable_msg_id", c.cable_msg_id);
	                row.addProperty("adid", c.adid);
	                row.addProperty("user_nid", c.user_nidlongstr);
	                row.addProperty("reaction_value", c.reaction_value);	              
	                row.addProperty("created_at", created_at_sse);	                
	                row.addProperty("action", r == GroupMsgHelper.ReactionResult.ON_INSERTED ? "add" : "remove");	                
	                AltdataWebsocket.publishGroupRow(c.cable_idlongstr, "GROUP_REACTION", row);
	            }
	        } catch (SQLException e) {
	        	BALOG_AD("GROUP_REACTION sql error");
	        	e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }

	    // An author deletes their own message by signing
	    // DELETE_GROUP_MSG::<cable>::<user>::<msg_id>. The target row is removed outright. A
	    // system row holding target_cable_msg_id is stored under the event's adid, so sync peers
	    // can replay the delete.
	    if (c.adsubtype.equals("DELETE_GROUP_MSG")) {
	    	if (c.cable_msg_id == null) return AltDataHandler.ADN_STATUS.INVALID;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);

	        String canonical = "DELETE_GROUP_MSG::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.cable_msg_id;

	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("DELETE_GROUP_MSG sig failed for " + c.user_nidlongstr + " canonical " + canonical);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        if (!c.fromSync && !canUserPost(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("DELETE_GROUP_MSG rejected: not participant " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        // Deletes always take the local clock, even on sync replays, so the system row's
	        // created_at is the time of local processing.
	        long created_at_sse = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        try {
	            GroupMsgRecord original = getPublicGroupMsg(c.cable_idlongstr, c.cable_msg_id);
	            // A target that isn't stored locally still gets the delete recorded; only a stored
	            // message from another author is refused.
	            if (original != null && !original.sender_nid.equals(c.user_nidlongstr)) {
	            	BALOG_AD("DELETE_GROUP_MSG rejected: not author " + c.user_nidlongstr);
	                return AltDataHandler.ADN_STATUS.INVALID;
	            }
	        	JsonObject body = new JsonObject();
	            body.addProperty("target_cable_msg_id", c.cable_msg_id);
	            // The insert result of the system row is not checked, so on a replay the delete of
	            // the target and the publish still run.
	            insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null, "system", "DELETE_GROUP_MSG",
	            body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            deletePublicGroupMsg(c.cable_idlongstr, c.cable_msg_id);
	           
	            // publish delete row to SSE
	            JsonObject row = new JsonObject();
	            row.addProperty("cable_id",      c.cable_idlongstr);
	            row.addProperty("cable_msg_id", c.cable_msg_id);
	            row.addProperty("user_nid",      c.user_nidlongstr);
	            row.addProperty("deleted_at",    created_at_sse);
	            BALOG_AD("DELETE_GROUP_MSG received and processed");
	            AltdataWebsocket.publishGroupRow(c.cable_idlongstr, c.adsubtype, row);
	        } catch (SQLException e) {
	        	BALOG_AD("DELETE_GROUP_MSG sql error"); 
	        	e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }



	    // Works like DELETE_GROUP_MSG, but any admin may use it, there is no author check, and the
	    // canonical string starts with ADMIN_DELETE_GROUP_MSG.
	    if (c.adsubtype.equals("ADMIN_DELETE_GROUP_MSG")) {
	        if (c.cable_msg_id == null) return AltDataHandler.ADN_STATUS.INVALID;
	        Long user_nid = Conversions.getSignedLong(c.user_nidlongstr);

	        String canonical = "ADMIN_DELETE_GROUP_MSG::" + c.cable_idlongstr + "::" + c.user_nidlongstr + "::" + c.cable_msg_id;
	        if (!validateMsg(canonical, user_nid, c.second_signature)) {
	        	BALOG_AD("ADMIN_DELETE_GROUP_MSG sig failed for " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }
	        if (!isAdminOfGroup(c.cable_idlongstr, c.user_nidlongstr)) {
	        	BALOG_AD("ADMIN_DELETE_GROUP_MSG rejected: actor not admin " + c.user_nidlongstr);
	            return AltDataHandler.ADN_STATUS.INVALID;
	        }

	        long created_at_sse = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

	        try {
	        	JsonObject body = new JsonObject();
	            body.addProperty("target_cable_msg_id", c.cable_msg_id);
	            insertPublicGroupMsg(c.cable_idlongstr, c.user_nidlongstr, c.adid, c.adid, null,"system", "ADMIN_DELETE_GROUP_MSG",
	            body.toString(), Conversions.hexToBytes(c.second_signature), created_at_sse);
	            deletePublicGroupMsg(c.cable_idlongstr, c.cable_msg_id);	            

	            JsonObject row = new JsonObject();
	            row.addProperty("cable_id",      c.cable_idlongstr);
	            row.addProperty("cable_msg_id", c.cable_msg_id);
	            row.addProperty("user_nid",      c.user_nidlongstr);
	            row.addProperty("deleted_at",    created_at_sse);
	            BALOG_AD("ADMIN_DELETE_GROUP_MSG received and processed");
	            AltdataWebsocket.publishGroupRow(c.cable_idlongstr, c.adsubtype, row);
	            
	        } catch (SQLException e) {
	        	BALOG_AD("ADMIN_DELETE_GROUP_MSG sql error");
	            e.printStackTrace();
	        }
	        return AltDataHandler.ADN_STATUS.HANDLED;
	    }
	    // No branch matched the subtype.
	    return AltDataHandler.ADN_STATUS.INVALID;
	}
	
	/**
	 * Overwrites message_json and signature in one statement, so the stored signature is the one
	 * over the new content. When no row matches, nothing changes and nothing is reported.
	 */
	public static void updatePublicGroupMsg(String cable_id, String cable_msg_id,
            String newMessageJson, byte[] newSignature)
            throws SQLException {

			String sql =
			"UPDATE public_group_msg SET message_json = ?, signature = ? " +
			"WHERE cable_id = ? AND cable_msg_id = ?";
			try (Connection conn = ANNE.getGhostM().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, newMessageJson);
			pstmt.setBytes(2, newSignature);
			pstmt.setString(3, cable_id);
			pstmt.setString(4, cable_msg_id);
			pstmt.executeUpdate();
			}

			}
	
	/**
	 * Hard delete: the row is removed, and the return value reports whether one was found.
	 */
	public static boolean deletePublicGroupMsg(String cable_id, String cable_msg_id)
	            throws SQLException {

	        String sql =
	                "DELETE FROM public_group_msg " +
	                "WHERE cable_id = ? AND cable_msg_id = ?";

	        try (Connection conn = ANNE.getGhostM().getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(sql)) {

	            pstmt.setString(1, cable_id);
	            pstmt.setString(2, cable_msg_id);

	            return pstmt.executeUpdate() > 0;
	        }
	    }
	
	
	
	/**
	 * Applies a join carried as alt data, either from a peer or from joinPublicGroup_fromApi on
	 * this node. It checks two signatures: the payload signature against the relaying annode named
	 * in user_nid, and the participant's join signature through validateJoiner. It then inserts
	 * the participant as AUTO and stores an ADD_PARTICIPANT system row keyed by the adid. It
	 * publishes only when the participant row is new, and maps an unknown participant to the
	 * relaying annode in usermap.
	 */
	private static AltDataHandler.ADN_STATUS handleAddParticipant(JsonObject adpayload, String adpayloadsig) {
	    
        if (!Helpers.jsonExists(adpayload, "user_nid"))          { BALOG_AD("(handleAddParticipant) missing user_nid");          return AltDataHandler.ADN_STATUS.INVALID; }
        if (!Helpers.jsonExists(adpayload, "participant_nid"))   { BALOG_AD("(handleAddParticipant) missing participant_nid");   return AltDataHandler.ADN_STATUS.INVALID; }
        if (!Helpers.jsonExists(adpayload, "cable_id"))          { BALOG_AD("(handleAddParticipant) missing cable_id");          return AltDataHandler.ADN_STATUS.INVALID; }
        if (!Helpers.jsonExists(adpayload, "second_signature"))  { BALOG_AD("(handleAddParticipant) missing second_signature");  return AltDataHandler.ADN_STATUS.INVALID; }

        String node_nidlongstr = adpayload.get("user_nid").getAsString();
        Boolean nodeSigGood = AltDataHandler.handleSig(adpayload, adpayloadsig, node_nidlongstr);
        if (!nodeSigGood) return AltDataHandler.ADN_STATUS.INVALID;

        String participant_nidlongstr = adpayload.get("participant_nid").getAsString();
        String cable_idlongstr = adpayload.get("cable_id").getAsString();
        String second_signature = adpayload.get("second_signature").getAsString();
        
        Long participant_nid = Conversions.getSignedLong(participant_nidlongstr);
        
        Boolean valid = validateJoiner(participant_nid,cable_idlongstr, second_signature);
        if (!valid) return AltDataHandler.ADN_STATUS.INVALID;
        
        String adid = adpayload.has("adid") ? adpayload.get("adid").getAsString() : null;
        if(adid==null) return AltDataHandler.ADN_STATUS.INVALID;   	

		// Local clock time, since the payload carries no creation time.
		long created_at_sse = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();

		JsonObject body = new JsonObject();
	        body.addProperty("participant_nid", participant_nidlongstr);
	        
	        
	        try {
				boolean new_insert = ANNE.getGhostM().insertParticipant(cable_idlongstr,participant_nidlongstr,"AUTO");
				
				BALOG_AD("(handleAddParticipant) new_insert into " + cable_idlongstr + " user:" + participant_nidlongstr + " new_insert:" + new_insert);			
				
				 // Stored even when the participant already existed; the insert result isn't used.
				 insertPublicGroupMsg(cable_idlongstr, participant_nidlongstr, adid, adid, null, "system","ADD_PARTICIPANT",body.toString(),Conversions.hexToBytes(second_signature), created_at_sse);
	 
	            //javascript frontend can add or not add that participant based on data from this call
	            if(new_insert) {
		            JsonObject row = new JsonObject();
			            
		            row.addProperty("cable_id",            cable_idlongstr);
		            row.addProperty("adsubtype",           "ADD_PARTICIPANT");
		            row.addProperty("adid",                adid);
			        row.addProperty("participant_nid",     participant_nidlongstr);        
			        row.addProperty("user_nid",            node_nidlongstr);    //user_nid is the nid of the relaying annode
			        row.addProperty("created_at",          created_at_sse);	
			            
			        AltdataWebsocket.publishGroupRow(cable_idlongstr, "ADD_PARTICIPANT", row);	            	
	            }
	 
				
				
			} catch (SQLException e) {
				BALOG_AD("(handleAddParticipant) sql problem adding participant");
				e.printStackTrace();
			}
	        
	        
			try {
	            
		        JsonObject userRecord = ANNE.getGhostM().getUserRecord(participant_nidlongstr);
		        // Only an unknown participant gets a usermap entry, so an existing record is never
		        // overwritten here.
		        if (userRecord == null) {
		            ANNE.getGhostM().upsertUsermap(participant_nidlongstr,node_nidlongstr,ANNE.getHeight());                          
		        }
		    } catch (SQLException e) {
		    	BALOG_AD("(handleAddParticipant) sql problem adding usermap");
				e.printStackTrace();
		    }
	        
		// HANDLED is returned after SQL errors too; they are only logged.
		return AltDataHandler.ADN_STATUS.HANDLED;
	}
	
	/**
	 * Entry point from the alt-data layer for GROUP_CABLES_ types. ADD_PARTICIPANT goes to
	 * handleAddParticipant. Every other subtype is copied field by field into a GroupCom with
	 * fromSync false, so processGroupCom applies the live checks. created_at_override stays 0, so
	 * the local clock is used.
	 */
	public static AltDataHandler.ADN_STATUS handleAD(String adid, String adtype,String adsubtype, JsonObject adpayload, String adpayloadsig) {
	   
        // indexOf matches the marker anywhere in adtype, not only as a prefix.
        if (adtype.indexOf("GROUP_CABLES_") == -1) {
            return AltDataHandler.ADN_STATUS.INVALID;
        }
        if (adsubtype.equals("ADD_PARTICIPANT")) {
            return handleAddParticipant(adpayload, adpayloadsig);
        }
        
        if (!Helpers.jsonExists(adpayload, "user_nid"))         return AltDataHandler.ADN_STATUS.INVALID;
        if (!Helpers.jsonExists(adpayload, "cable_id"))         return AltDataHandler.ADN_STATUS.INVALID;
        if (!Helpers.jsonExists(adpayload, "second_signature")) return AltDataHandler.ADN_STATUS.INVALID;
        
        GroupCom c = new GroupCom();
        
     // shared
        c.adsubtype = adsubtype;
        c.adid = adid;
        c.user_nidlongstr = adpayload.get("user_nid").getAsString();
        c.cable_idlongstr = adpayload.get("cable_id").getAsString();
        c.second_signature = adpayload.get("second_signature").getAsString();

        // now, set them all from payload data if they exist.
        
        if (Helpers.jsonExists(adpayload, "cable_msg_id"))     c.cable_msg_id       = adpayload.get("cable_msg_id").getAsString();
        // message_json is read as a string, so it must arrive already JSON-encoded. The GROUP_MSG
        // signature covers that exact string.
        if (Helpers.jsonExists(adpayload, "message_json"))     c.message_json       = adpayload.get("message_json").getAsString();
        if (Helpers.jsonExists(adpayload, "cable_msg_type"))   c.cable_msg_type     = adpayload.get("cable_msg_type").getAsString();
        if (Helpers.jsonExists(adpayload, "cable_msg_subtype"))c.cable_msg_subtype  = adpayload.get("cable_msg_subtype").getAsString();
        if (Helpers.jsonExists(adpayload, "reply_to_id"))      c.reply_to_id        = adpayload.get("reply_to_id").getAsString();
        if (Helpers.jsonExists(adpayload, "reaction_value"))   c.reaction_value     = adpayload.get("reaction_value").getAsString();
        if (Helpers.jsonExists(adpayload, "kicked_nid"))       c.kicked_nid         = adpayload.get("kicked_nid").getAsString();
        if (Helpers.jsonExists(adpayload, "penalized_user"))   c.penalized_user     = adpayload.get("penalized_user").getAsString();
        if (Helpers.jsonExists(adpayload, "secs"))             c.secs               = adpayload.get("secs").getAsLong();
        if (Helpers.jsonExists(adpayload, "height"))           c.height             = adpayload.get("height").getAsLong();
        if (Helpers.jsonExists(adpayload, "admin_to_add"))     c.admin_to_add       = adpayload.get("admin_to_add").getAsString();
        if (Helpers.jsonExists(adpayload, "admin_to_revoke"))  c.admin_to_revoke    = adpayload.get("admin_to_revoke").getAsString();
        c.fromSync = false;
        // hand off to processGroupCom
        return processGroupCom(c);	
        
	}

	/**
	 * Finds the local relon from the cable to the admin under Consts2.NID_ADMIN and deletes it by
	 * its transaction id. When none exists nothing happens, so revoking twice changes nothing
	 * more.
	 */
	private static void revokeRuntimeAdmin(String cable_idlongstr, String admin_to_revoke_nidlongstr) {
		Long cable_id = Conversions.getSignedLong(cable_idlongstr);
		Long admin_nid = Conversions.getSignedLong(admin_to_revoke_nidlongstr);
		
		
    	RelonsThisAnnodeOnlyRecord rel = LOCALRELONHELPER.getFromWithTo(cable_id, Consts2.NID_ADMIN, admin_nid);
    	if (rel != null) {
    		BALOG_AD("delete local relon of admin " + rel.getTransactionId());
    		LOCALRELONHELPER.deleteRelon(rel.getTransactionId());    		
    	}
    	
    	
		
	}
	
	/**
	 * Adds a local relon linking the cable to the new admin only when none exists for the pair, so
	 * repeated or replayed ADD_ADMIN events don't add a second one. The transaction id comes from
	 * Conversions.getSeededLongFromString applied to the cable id and admin nid joined together.
	 */
	private static void insertAdminRelon(String cable_idlongstr, String admin_longstr) {
		Long cable_id = Conversions.getSignedLong(cable_idlongstr);
		Long admin_nid = Conversions.getSignedLong(admin_longstr);
				
    	RelonsThisAnnodeOnlyRecord rel = LOCALRELONHELPER.getFromWithTo(cable_id, Consts2.NID_ADMIN, admin_nid);
    	
    	if (rel == null) {    		
    		Long etxid = Conversions.getSeededLongFromString(cable_idlongstr + "" + admin_longstr);
        	LOCALRELONHELPER.addLocalRelon(Consts2.NID_GROUP_CHAT,(byte)1,etxid,cable_id,(byte)0,Consts2.NID_ADMIN,(byte)1,admin_nid);    	
    		
    	}
		
	}
	
	/**
	 * Posting is allowed only for a participant whose status is ACCEPTED or AUTO and whose
	 * penalty, if any, has expired. No row, or an SQL error, means the user may not post.
	 */
	public static boolean canUserPost(String cable_id, String user_nidlongstr) {
	    // piece 1 - membership + cached status
	    String selSql = "SELECT status, penalty_expires_at FROM cable_participants " +
	                    "WHERE cable_id = ? AND participant_nid = ?";

	    String status = null;
	    long penalty_expires_at = 0L;

	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(selSql)) {

	        pstmt.setString(1, cable_id);
	        pstmt.setString(2, user_nidlongstr);

	        try ( ResultSet rs = pstmt.executeQuery()) {
	            if (!rs.next()) return false;
	            status = rs.getString("status");
	            penalty_expires_at = rs.getLong("penalty_expires_at");
	        }
	    } catch (SQLException e) {
	        BALOG_AD("(canUserPost) sql error for " + user_nidlongstr);
	        e.printStackTrace();
	        return false;
	    }

	    if (!"ACCEPTED".equals(status) && !"AUTO".equals(status)) return false;

	    // piece 2 - penalty expiry, lazy clear
	    if (penalty_expires_at > 0L) {
	        // Example: with an expiry of 5000 and now at 4000, posting is refused. At now 6000 the
	        // expiry has passed, so the stored value is reset to 0 and posting is allowed.
	        long now_sse = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
	        if (penalty_expires_at > now_sse) return false;

	        // The WHERE clause repeats the expiry just read, so a newer penalty written in between
	        // doesn't match and isn't cleared. A failed clear is logged and the post is still
	        // allowed, because the expiry read has already passed.
	        String updSql = "UPDATE cable_participants SET penalty_expires_at = 0 " +
	                        "WHERE cable_id = ? AND participant_nid = ? AND penalty_expires_at = ?";
	        try ( Connection conn = ANNE.getGhostM().getConnection();
	              PreparedStatement upd = conn.prepareStatement(updSql)) {
	            upd.setString(1, cable_id);
	            upd.setString(2, user_nidlongstr);
	            upd.setLong(3, penalty_expires_at);
	            upd.executeUpdate();
	        } catch (SQLException e) {
	            BALOG_AD("(canUserPost) sql error clearing penalty for " + user_nidlongstr);
	            e.printStackTrace();
	        }
	    }
	    return true;
	}
	
	/**
	 * Returns whether a participant row existed to update; no row is created for an unknown
	 * participant.
	 */
	public static boolean setParticipantStatus(String cable_id, String participant_nid, String status) throws SQLException {
	    String sql =
	            "UPDATE cable_participants SET status = ? " +
	            "WHERE cable_id = ? AND participant_nid = ?";
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setString(1, status);
	        pstmt.setString(2, cable_id);
	        pstmt.setString(3, participant_nid);
	        return pstmt.executeUpdate() > 0;
	    }
	}

	/**
	 * Replaces the expiry outright, so a later, shorter penalty cuts an earlier, longer one short.
	 * Returns false when the participant has no row.
	 */
	public static boolean setParticipantPenalty(String cable_id, String participant_nid, long penalty_expires_at) throws SQLException {
	    String sql =
	            "UPDATE cable_participants SET penalty_expires_at = ? " +
	            "WHERE cable_id = ? AND participant_nid = ?";
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, penalty_expires_at);
	        pstmt.setString(2, cable_id);
	        pstmt.setString(3, participant_nid);
	        return pstmt.executeUpdate() > 0;
	    }
	}
	
	/**
	 * Marks a message deleted instead of removing it; the read queries filter on deleted_at IS
	 * NULL unless asked to include deleted rows. Returns false on a second call and for a missing
	 * row.
	 */
	public static boolean tombstonePublicGroupMsg(String cable_id, String cable_msg_id, long deleted_at) throws SQLException {
	    String sql =
	            "UPDATE public_group_msg " +
	            "SET deleted_at = ? " +
	            "WHERE cable_id = ? AND cable_msg_id = ? " +
	            "  AND deleted_at IS NULL";              // idempotent: can't re-delete

	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, deleted_at);
	        pstmt.setString(2, cable_id);
	        pstmt.setString(3, cable_msg_id);

	        return pstmt.executeUpdate() > 0;
	    }
	}
	
	// ---- SELECTS ----
	
	public static JsonObject getPublicGroupNewCounts(List<String> groupNids, Long since) throws SQLException {
	    // For each cable in groupNids, counts the non-deleted rows newer than since, system events
	    // included, and reports their newest created_at. A since of null or 0 counts all rows.
	    // Cables with no matching rows are absent from the result instead of listed with 0. An
	    // empty list returns an empty groups array without a query.
	    JsonObject result = new JsonObject();
	    JsonArray groups = new JsonArray();
	    if (groupNids == null || groupNids.isEmpty()) {
	        result.add("groups", groups);
	        return result;
	    }
	    StringBuilder inClause = new StringBuilder();
	    for (int i = 0; i < groupNids.size(); i++) {
	        if (i > 0) inClause.append(",");
	        inClause.append("?");
	    }
	    String sql =
	        "SELECT cable_id, COUNT(*) AS new_count, MAX(created_at) AS latest_at " +
	        "FROM public_group_msg " +
	        "WHERE cable_id IN (" + inClause + ") " +
	        "  AND deleted_at IS NULL " +
	        ((since != null && since > 0) ? " AND created_at > ? " : "") +
	        "GROUP BY cable_id";
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        int idx = 1;
	        for (String g : groupNids) pstmt.setString(idx++, g);
	        // since is bound only under the same condition that added its clause, so the number of
	        // placeholders matches.
	        if (since != null && since > 0) pstmt.setLong(idx++, since);
	        ResultSet rs = pstmt.executeQuery();
	        while (rs.next()) {
	            JsonObject g = new JsonObject();
	            g.addProperty("cable_id",    rs.getString("cable_id"));
	            g.addProperty("new_count",   rs.getInt("new_count"));
	            g.addProperty("latest_at",   rs.getLong("latest_at"));
	            groups.add(g);
	        }
	    }
	    result.add("groups", groups);
	    return result;
	}

	/**
	 * The default read leaves out deleted rows.
	 */
	public static JsonObject getPublicGroupMsgs(String groupNid,int limit, int offset, Long since, Long before) throws SQLException {
		return getPublicGroupMsgs(groupNid, limit, offset, since, before, false);
	}
	
	/**
	 * Returns a page of user messages (type group_msg) for one cable, newest first, plus a total
	 * under the same filters for paging. The since and before bounds are both exclusive and
	 * ignored when null or 0. Example: with limit 50 and total 120, offset 0 gives has_more true,
	 * and offset 100 gives 150 < 120, so false.
	 */
	public static JsonObject getPublicGroupMsgs(String groupNid, int limit, int offset, Long since, Long before, boolean includeDeleted) throws SQLException {
		String TABLE = "public_group_msg";
	    StringBuilder where = new StringBuilder("WHERE cable_id = ?");
	    where.append(" AND cable_msg_type = 'group_msg'");
	    if (!includeDeleted) where.append(" AND deleted_at IS NULL");
	    if (since != null && since > 0) where.append(" AND created_at > ?");
	    if (before != null && before > 0) where.append(" AND created_at < ?");
	    
	    String sql =
	        "SELECT sender_nid, cable_msg_id, cable_id, adid, " +
	        "       reply_to_id, " +
	        "       cable_msg_type, cable_msg_subtype, message_json, signature, " +
	        "       created_at, deleted_at " +
	        "FROM " + TABLE + " " +
	        where +
	        // secondary sort keys keep paging stable for rows with equal created_at
	        " ORDER BY created_at DESC, sender_nid DESC, cable_msg_id DESC " +
	        "LIMIT ? OFFSET ?";

	    JsonObject result = new JsonObject();
	    JsonArray messages = new JsonArray();
	    int total = 0;

	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        int idx = 1;
	        pstmt.setString(idx++, groupNid);
	        // Parameters are bound in the order their clauses were appended, each optional bound
	        // under the same condition that added it.
	        if (since  != null && since  > 0) pstmt.setLong(idx++, since);
	        if (before != null && before > 0) pstmt.setLong(idx++, before);
	        pstmt.setInt(idx++, limit);
	        pstmt.setInt(idx++, offset);

	        ResultSet rs = pstmt.executeQuery();
	        while (rs.next()) {
	            messages.add(__rowToMsgJson(rs));
	        }

	        // total count for pagination
	        StringBuilder countSql = new StringBuilder(
	            "SELECT COUNT(*) FROM " + TABLE + " WHERE cable_id = ?");
	        // The count query repeats the page query's filters, so total and has_more describe the
	        // same set of rows.
	        countSql.append(" AND cable_msg_type = 'group_msg'");
	        if (!includeDeleted) countSql.append(" AND deleted_at IS NULL");
	        if (since  != null && since  > 0) countSql.append(" AND created_at > ?");
	        if (before != null && before > 0) countSql.append(" AND created_at < ?");

	        try (PreparedStatement countStmt = conn.prepareStatement(countSql.toString())) {
	            int cIdx = 1;
	            countStmt.setString(cIdx++, groupNid);
	            if (since  != null && since  > 0) countStmt.setLong(cIdx++, since);
	            if (before != null && before > 0) countStmt.setLong(cIdx++, before);
	            ResultSet countRs = countStmt.executeQuery();
	            if (countRs.next()) total = countRs.getInt(1);
	        }
	    }

	    result.add("messages", messages);
	    result.addProperty("total", total);
	    result.addProperty("has_more", offset + limit < total);
	    return result;
	}

	// Ascending message read of rows created after the given created_at cursor (exclusive).
	public static JsonObject getPublicGroupSync(String groupNid, long sinceCreated, int limit) throws SQLException {
		// Unlike getPublicGroupMsgs, this read has no type or deleted_at filter, so system events
		// and tombstoned rows are included. Rows with equal created_at are ordered by
		// cable_msg_id.
		String TABLE = "public_group_msg";
	    String sql =
	        "SELECT sender_nid, cable_msg_id, cable_id, adid, " +
	        "       reply_to_id, " +
	        "       cable_msg_type, cable_msg_subtype, message_json, signature, " +
	        "       created_at, deleted_at " +
	        "FROM " + TABLE + " " +
	        "WHERE cable_id = ? " +
	        "  AND created_at > ? " +
	        "ORDER BY created_at ASC, cable_msg_id ASC " +
	        "LIMIT ?";

	    JsonObject result = new JsonObject();
	    JsonArray messages = new JsonArray();

	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        pstmt.setString(1, groupNid);
	        pstmt.setLong(2, sinceCreated);
	        pstmt.setInt(3, limit);

	        ResultSet rs = pstmt.executeQuery();
	        while (rs.next()) {
	            JsonObject msg = __rowToMsgJson(rs);
	            messages.add(msg);
	        }
	    }

	    result.add("messages", messages);
	    return result;
	}
	
	/**
	 * Inserts the cable as GROUP_PUBLIC with no metadata, no last message time and not archived,
	 * then adds the author and each listed participant as AUTO. Example: author A with the list
	 * [A, B, null, B] inserts A and B once each. A duplicate key on the cable returns true
	 * straight away without touching participants. Any other insert failure returns false.
	 */
	public static Boolean makeNewPublicGroup(String cable_id, String authorNid, Long createdAt, ArrayList<String> participantNids) throws SQLException {
	    BALOG_AD("(makeNewPublicGroup) group_id:" + cable_id + " authorNid:" + authorNid);
	    String sql =
	            "INSERT INTO cables (cable_id, cable_type, author_nid, encrypted_metadata, created_at, updated_at, last_message_at, is_archived) " +
	            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        pstmt.setString(1, cable_id);
	        pstmt.setString(2, "GROUP_PUBLIC");
	        pstmt.setString(3, authorNid);
	        pstmt.setNull(4, java.sql.Types.VARCHAR);
	        pstmt.setLong(5, createdAt);
	        pstmt.setLong(6, ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch());
	        pstmt.setNull(7, java.sql.Types.BIGINT);
	        pstmt.setInt(8, 0);

	        pstmt.executeUpdate();

	    } catch (SQLIntegrityConstraintViolationException dup) {
	        // unique pk hit is expected in concurrent-join scenarios.
	        // group already exists on this annode - that's fine, treat as success.
	        BALOG_AD("(makeNewPublicGroup) cable already exists: " + cable_id);
	        // Participants are not inserted in this case.
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	        logger.error("INSERT PUBLIC GROUP error");
	        return false;
	    }

	    HashSet<String> seen = new HashSet<>();
	    seen.add(authorNid);

	    // The participant inserts are outside the try, so their SQL errors reach the caller after
	    // the cable row already exists.
	    ANNE.getGhostM().insertParticipant(cable_id,authorNid,"AUTO");

	    if (participantNids != null && !participantNids.isEmpty()) {
	        for (String participantNid : participantNids) {
	            if (participantNid == null) continue;
	            if (seen.contains(participantNid)) continue;
	            seen.add(participantNid);

	            ANNE.getGhostM().insertParticipant(cable_id,participantNid,"AUTO");
	        }
	    }

	    return true;
	}

	/**
	 * Returns the cable ids of public groups in which at least one user mapped to our annode is
	 * ACCEPTED or AUTO, most recently active first. Activity is the newest message's created_at,
	 * or 0 for a cable with none. A limit of 0 or less leaves out LIMIT and its parameter.
	 */
	public static ArrayList<String> getPublicGroupCableIdsForOurAnnode(String our_annode_nid, int limit) throws SQLException {
	    String sql =
	        "SELECT cp.cable_id, COALESCE(MAX(m.created_at), 0) AS last_activity " +
	        "FROM cable_participants cp " +
	        "INNER JOIN usermap um ON um.user_nid = cp.participant_nid " +
	        "INNER JOIN cables  c  ON c.cable_id  = cp.cable_id " +
	        "LEFT JOIN public_group_msg m ON m.cable_id = c.cable_id " +
	        "WHERE um.annode_nid = ? " +
	        "  AND c.cable_type = 'GROUP_PUBLIC' " +
	        "  AND cp.status IN ('ACCEPTED','AUTO') " +
	        "GROUP BY cp.cable_id " +
	        "ORDER BY last_activity DESC " +
	        (limit > 0 ? "LIMIT ?" : "");

	    ArrayList<String> result = new ArrayList<>();
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setString(1, our_annode_nid);
	        if (limit > 0) pstmt.setInt(2, limit);
	        try (ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                result.add(rs.getString("cable_id"));
	            }
	        }
	    }
	    return result;
	}

	/**
	 * True for a participant row of any status, including KICKED and LEFT.
	 */
	public static boolean participantExists(String cableID, String participantNid) throws SQLException {
	    
	    String sql =
	    "SELECT 1 FROM cable_participants " +
	    "WHERE cable_id = ? AND participant_nid = ? LIMIT 1";
	    
	    try (Connection conn = ANNE.getGhostM().getConnection();
	    PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, cableID);
            pstmt.setString(2, participantNid);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
	    }
	}

	/**
	 * True when any participant, whatever its status, maps to an annode other than ours. Because
	 * of the inner join, a participant without a usermap row is not counted.
	 */
	public static Boolean hasParticipantsOnDiffAnnode(String cable_id, String our_annode_nid) throws SQLException {

        String sql = "SELECT 1 FROM cable_participants cp " +
       				 "INNER JOIN usermap um ON um.user_nid = cp.participant_nid " +
                     "WHERE cp.cable_id = ? " +     "  AND um.annode_nid <> ? LIMIT 1";
       
       try (Connection conn = ANNE.getGhostM().getConnection();
            PreparedStatement pstmt = conn.prepareStatement(sql)) {
           pstmt.setString(1, cable_id);
           pstmt.setString(2, our_annode_nid);         
           try (ResultSet rs = pstmt.executeQuery()) {
        	   return rs.next(); 
           }
       }
		 
      
      }
	
	// ---- INSERTS ----

	public static boolean insertPublicGroupMsg(String cable_id,String sender_nid,String cable_msg_id,String adid,String reply_to_id,String cable_msg_type,
	            String cable_msg_subtype,String message_json,byte[] signature,long created_at) throws SQLException {	    
	        
		// Every stored message, user or system, passes through here. Content checks reject the row
		// with false before any SQL runs: message_json, the type and the subtype must pass
		// containsScript, and cable_msg_id and adid must be lowercase hex of at most 64
		// characters. A duplicate key also returns false, so callers read false as "nothing
		// stored".
		if(containsScript(message_json)) { 
			BALOG_AD("sccript injection attempted detected (message_json). REJECTED. ");
			return false;
		}			
		// Example: an id containing an uppercase letter, such as 0A, fails isHex, and a
		// 65-character id fails on length.
		if(!isHex(cable_msg_id,64)) { 
			BALOG_AD("sccript injection attempted detected (cable_msg_id). REJECTED. ");
			return false;
		}			
		if(!isHex(adid,64)) { 
			BALOG_AD("sccript injection attempted detected (adid). REJECTED. ");
			return false;
		}			
		if(containsScript(cable_msg_type)) { 
			BALOG_AD("sccript injection attempted detected (cable_msg_type). REJECTED. ");
			return false;
		}			
		if(containsScript(cable_msg_subtype)) { 
			BALOG_AD("sccript injection attempted detected (cable_msg_subtype). REJECTED. ");
			return false;
		}			
	        String TABLE = "public_group_msg";
	        String sql =
	                "INSERT INTO " + TABLE + " ( " +
	                " sender_nid, cable_msg_id, cable_id, adid, " +
	                " reply_to_id, " +
	                " cable_msg_type, cable_msg_subtype, message_json, signature, created_at) " +
	                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	        try (Connection conn = ANNE.getGhostM().getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(sql)) {
	            pstmt.setString(1, sender_nid);
	            pstmt.setString(2, cable_msg_id);	            
	            pstmt.setString(3, cable_id);	            
	            pstmt.setString(4, adid);	            

	            if (reply_to_id != null) {
	            	pstmt.setString(5, reply_to_id);
	            } else {
	            	pstmt.setNull(5, java.sql.Types.VARCHAR);
	            }

	            pstmt.setString(6, cable_msg_type);
	            // A null subtype is stored as group_msg; the GROUP_MSG branch of processGroupCom
	            // passes text instead in that case.
	            if (cable_msg_subtype != null) {
	            	pstmt.setString(7, cable_msg_subtype);
	            } else {
	            	pstmt.setString(7, "group_msg");
	            }

	            pstmt.setString(8, message_json);
	            if (signature != null) {
	            	pstmt.setBytes(9, signature);
	            } else {
	            	pstmt.setNull(9, java.sql.Types.VARBINARY);
	            }
	            pstmt.setLong(10, created_at);
	            int rows = pstmt.executeUpdate();
	            return rows > 0;
	        } catch (SQLIntegrityConstraintViolationException dup) {
	            BALOG_AD("(insertPublicGroupMsg) duplicate; have sender=" + sender_nid + " cable_msg_id=" + cable_msg_id + " adid=" + adid);
	            return false;
	        }
	    }
	
	/**
	 * Outcome of a reaction write: a new row, an identical existing reaction removed, or an adid
	 * already seen, which processGroupCom treats as no change.
	 */
	public enum ReactionResult {
	    ON_INSERTED,
	    ON_TOGGLED_OFF,
	    ON_DUPLICATE_ADID
	}

	/**
	 * Live reaction path with toggle semantics. An adid already stored returns ON_DUPLICATE_ADID
	 * without writing. Otherwise the insert is attempted. A constraint error naming uniq_adid
	 * means a concurrent duplicate. Any other constraint error is taken to mean the same user
	 * already gave this value to this message, so that row is deleted and ON_TOGGLED_OFF is
	 * returned. Example: a user sends like twice with two fresh adids; the first adds the row and
	 * the second removes it.
	 */
	public static GroupMsgHelper.ReactionResult applyGroupReaction(String group_cable_id, String cable_msg_id, String adid,
            String user_nid, String reaction_value, byte[] signature, long created_at) throws SQLException {

			if (containsScript(reaction_value)) {
			BALOG_AD("script injection detected in apply group reaction");
			return null;
			}
			// 1) adid already stored? -> network replay, ignore
			String dupSql = "SELECT 1 FROM group_reaction_individual2 WHERE adid = ? LIMIT 1";
			// The lookup and the insert use separate connections, so an adid that arrives in
			// between is only caught by the uniq_adid check below.
			try (Connection conn = ANNE.getGhostM().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(dupSql)) {
			pstmt.setString(1, adid);
			try (ResultSet rs = pstmt.executeQuery()) {
			if (rs.next()) {
			BALOG_AD("(applyGroupReaction) DUP adid=" + adid + " - ignored");
			return GroupMsgHelper.ReactionResult.ON_DUPLICATE_ADID;
			}
			}
			}

			// 2) genuinely new line -> add
			String insSql =
			"INSERT INTO group_reaction_individual2 (" +
			"  group_cable_id, cable_msg_id, adid, " +
			"  user_nid, reaction_value, signature, created_at" +
			") VALUES (?, ?, ?, ?, ?, ?, ?)";

			try (Connection conn = ANNE.getGhostM().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(insSql)) {
			pstmt.setString(1, group_cable_id);
			pstmt.setString(2, cable_msg_id);
			pstmt.setString(3, adid);
			pstmt.setString(4, user_nid);
			pstmt.setString(5, reaction_value);
			if (signature != null) {
			pstmt.setBytes(6, signature);
			} else {
			pstmt.setNull(6, java.sql.Types.VARBINARY);
			}
			pstmt.setLong(7, created_at);
			if (pstmt.executeUpdate() > 0) {
			BALOG_AD("(applyGroupReaction) ADDED " + reaction_value + " by " + user_nid + " on msg=" + cable_msg_id + " adid=" + adid);
			return GroupMsgHelper.ReactionResult.ON_INSERTED;
			}
			return GroupMsgHelper.ReactionResult.ON_INSERTED;
			} catch (SQLIntegrityConstraintViolationException dup) {
			String m = dup.getMessage() == null ? "" : dup.getMessage();
			
			
			// Matching the constraint name in the message is how this code tells an adid collision
			// apart from a user-and-value collision.
			if (m.contains("uniq_adid")) {
				BALOG_AD("(applyGroupReaction) RACE on adid=" + adid + " - ignored");
			return GroupMsgHelper.ReactionResult.ON_DUPLICATE_ADID;
			}

			// same user + value already present -> toggle it off
			String delSql =
			"DELETE FROM group_reaction_individual2 " +
			"WHERE group_cable_id = ? AND cable_msg_id = ? " +
			"  AND user_nid = ? AND reaction_value = ?";
			// The delete removes every row for this user, message and value, not just one.
			try (Connection delConn = ANNE.getGhostM().getConnection();
			PreparedStatement delStmt = delConn.prepareStatement(delSql)) {
			delStmt.setString(1, group_cable_id);
			delStmt.setString(2, cable_msg_id);
			delStmt.setString(3, user_nid);
			delStmt.setString(4, reaction_value);
			int removed = delStmt.executeUpdate();
			BALOG_AD("(applyGroupReaction) TOGGLED OFF " + reaction_value + " by "+ user_nid + " on msg=" + cable_msg_id + " (rows=" + removed + ")");
			return GroupMsgHelper.ReactionResult.ON_TOGGLED_OFF;
			}
			}
			}

			/**
			 * Recomputes the per-value counts for one message from the individual reactions and
			 * stores them as a single JSON snapshot with the total. Example: rows like, like, fire
			 * give {"like":2,"fire":1} with a total of 3. A message with no rows left is stored as
			 * {} and 0, so removing the last reaction clears the snapshot. Returns the snapshot as
			 * read back by getGroupReactionSummary.
			 */
			public static JsonObject rebuildAndStoreGroupReactionSummary(String group_cable_id, String cable_msg_id) throws SQLException {
			JsonObject summary = new JsonObject();
			int totalReactions = 0;

			// 1) Aggregate by reaction_value.
			String aggSql =
			"SELECT reaction_value, COUNT(*) AS c " +
			"FROM group_reaction_individual2 " +
			"WHERE group_cable_id = ? AND cable_msg_id = ? " +
			"GROUP BY reaction_value";
			try (Connection conn = ANNE.getGhostM().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(aggSql)) {
			pstmt.setString(1, group_cable_id);
			pstmt.setString(2, cable_msg_id);
			try (ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
			String val = rs.getString("reaction_value");
			int c = rs.getInt("c");
			summary.addProperty(val, c);
			totalReactions += c;
			}
			}
			}

			// 2) Upsert snapshot
			String upsertSql =
			"INSERT INTO group_reaction_summary2 (" +
			"  group_cable_id, cable_msg_id, " +
			"  reaction_summary, total_reactions, updated_at" +
			") VALUES (?, ?, ?, ?, ?) " +
			"ON DUPLICATE KEY UPDATE " +
			"  reaction_summary = VALUES(reaction_summary), " +
			"  total_reactions  = VALUES(total_reactions), " +
			"  updated_at       = VALUES(updated_at)";
			// The upsert uses MySQL-style ON DUPLICATE KEY UPDATE, so each rebuild replaces the
			// previous snapshot for the cable and message in place.
			long now = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
			try (Connection conn = ANNE.getGhostM().getConnection();
			PreparedStatement pstmt = conn.prepareStatement(upsertSql)) {
			pstmt.setString(1, group_cable_id);
			pstmt.setString(2, cable_msg_id);
			pstmt.setString(3, summary.toString());
			pstmt.setInt(4, totalReactions);
			pstmt.setLong(5, now);
			pstmt.executeUpdate();
			}

			return getGroupReactionSummary(group_cable_id, cable_msg_id);
			}
			
	
	/**
	 * Reads the stored snapshot. With no row, it returns an empty summary with a zero total and
	 * updated_at 0 in the same shape, so callers need no null check.
	 */
	public static JsonObject getGroupReactionSummary(String group_cable_id, String cable_msg_id) throws SQLException {
	    String sql =
	        "SELECT reaction_summary, total_reactions, updated_at " +
	        "FROM group_reaction_summary2 " +
	        "WHERE group_cable_id = ? AND cable_msg_id = ?";
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setString(1, group_cable_id);
	        pstmt.setString(2, cable_msg_id);
	        try (ResultSet rs = pstmt.executeQuery()) {
	            if (rs.next()) {
	                JsonObject result = new JsonObject();
	                result.add("summary", JsonParser.parseString(rs.getString("reaction_summary")).getAsJsonObject());
	                result.addProperty("total_reactions", rs.getInt("total_reactions"));
	                result.addProperty("updated_at", rs.getLong("updated_at"));
	                return result;
	            }
	        }
	    }
	    JsonObject empty = new JsonObject();
	    empty.add("summary", new JsonObject());
	    empty.addProperty("total_reactions", 0);
	    empty.addProperty("updated_at", 0L);
	    return empty;
	}
	
	/**
	 * API wrapper: auth first, then both ids are required.
	 */
	public static JsonObject getGroupReactionSummary(JsonObject je) throws SQLException {
	    JsonElement auth = GhostNetHandlers.handleAuth(je);
	    if (!auth.getAsJsonObject().get("success").getAsBoolean()) return (JsonObject)auth;
	    if (!Helpers.jsonExists(je, "group_cable_id") || !Helpers.jsonExists(je, "cable_msg_id")) {
	        return JSON.bad("missing group_cable_id / cable_msg_id");
	    }
	    String group_cable_id = je.get("group_cable_id").getAsString();
	    String cable_msg_id   = je.get("cable_msg_id").getAsString();
	    return getGroupReactionSummary(group_cable_id, cable_msg_id);
	}
	
	//api
	public static JsonObject getReactionSummaries(JsonObject je) throws SQLException {
        // API entry. After auth, the request object itself is passed on, so group_cable_id and
        // cable_msg_ids are read from it.
        JsonElement auth = GhostNetHandlers.handleAuth(je);
        if (!auth.getAsJsonObject().get("success").getAsBoolean())
            return (JsonObject) auth;

        return getReactionSummariesForMessages(je);
    }
	
	/**
	 * Batch read of snapshots keyed by cable_msg_id. Missing fields or an empty id list return an
	 * empty object, and messages without a snapshot row are absent from the result. Example: ids
	 * [m1, m2] give IN (?,?), with group_cable_id bound first at index 1.
	 */
	public static JsonObject getReactionSummariesForMessages(JsonObject je) throws SQLException {
	    JsonObject result = new JsonObject();
	    
	    if (!Helpers.jsonExists(je, "group_cable_id") || !Helpers.jsonExists(je, "cable_msg_ids")) {
	        return result;
	    }
	    String group_cable_id = je.get("group_cable_id").getAsString();
	    JsonArray ids = je.get("cable_msg_ids").getAsJsonArray();
	    if (ids.size() == 0) return result;

	    StringBuilder inClause = new StringBuilder();
	    for (int i = 0; i < ids.size(); i++) {
	        if (i > 0) inClause.append(",");
	        inClause.append("?");
	    }
	    String sql =
	        "SELECT cable_msg_id, reaction_summary, total_reactions " +
	        "FROM group_reaction_summary2 " +
	        "WHERE group_cable_id = ? AND cable_msg_id IN (" + inClause + ")";
	    try (Connection conn = ANNE.getGhostM().getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        int idx = 1;
	        pstmt.setString(idx++, group_cable_id);
	        for (int i = 0; i < ids.size(); i++) {
	            pstmt.setString(idx++, ids.get(i).getAsString());
	        }
	        try (ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                String cable_msg_id = rs.getString("cable_msg_id");
	                int total = rs.getInt("total_reactions");
	                JsonObject entry = new JsonObject();
	                entry.addProperty("total", total);
	                entry.add("reactions", JsonParser.parseString(rs.getString("reaction_summary")).getAsJsonObject());
	                result.add(cable_msg_id, entry);
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Authenticated read of a group's chain metadata, which requires the group to be on chain. As
	 * a side effect, it creates the cable on this annode when the cable is missing here, one of
	 * the chain's default participants maps to our annode, and a creator is recorded. The response
	 * lists the name, description, creator, up to 2000 participants with the full count, super
	 * admins, admins, and the counters that GroupNeuron exposes.
	 */
	public static JsonObject getPublicGroupMetaData(JsonObject json) throws SQLException {

	    JsonElement rez = GhostNetHandlers.handleAuth(json);
	    if (!((JsonObject) rez).get("success").getAsBoolean()) {
	        logger.warn("(getPublicGroupMetaData) bad auth");
	        return (JsonObject) rez;
	    }

	    if (!Helpers.jsonExists(json, "cable_id")) {
	        return JSON.bad("missing cable_id in getPublicGroupMetaData");
	    }

	    String cable_idlongstr = json.get("cable_id").getAsString();
	    BALOG_AD("(getPublicGroupMetaData) " + cable_idlongstr);

	    GroupNeuron groupN = new GroupNeuron(cable_idlongstr);
	    groupN.loadOuts_custom();

	    if (!groupN.bFOUND_ON_DATACHAIN) {
	        return JSON.bad("group not found on datachain: " + cable_idlongstr);
	    }

	    JsonObject meta = new JsonObject();
	    meta.addProperty("cable_id", cable_idlongstr);

	    // presence check on THIS annode
	    JsonObject cableObj = ANNE.getGhostM().getCableById(cable_idlongstr);
	    // A row without a cable_id field counts as absent.
	    boolean haveCable = cableObj != null 
	                        && cableObj.get("cable_id") != null;

	    if (!haveCable) {
	        meta.addProperty("this_node_has_this_cable", false);

		    // Decides whether this annode should hold the cable: it does only when a chain default
		    // participant maps to our annode.
		    boolean hasUser = groupHasDefaultParticipantOnOurAnnode_inner(groupN, ANNE.annode_nidlongstr);
		    if(hasUser) {
		        String authorNid = null;
			    Long creatorL = groupN.getCreator();
			    if (creatorL != null) {
			        authorNid = Conversions.getUnsignedString(creatorL);
			    }
			    long createdAt = ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch();
			    ArrayList<String> seedParticipants = groupN.getDefaultParticpants();
			    if(authorNid != null) {
			    	// Created with the chain's default participants, with the creator as author.
			    	makeNewPublicGroup(cable_idlongstr, authorNid, createdAt, seedParticipants);
				    meta.addProperty("this_node_created_cable", true);				    	
			    }
			    else {
			    	meta.addProperty("this_node_created_cable", false);
			    	BALOG_AD("(getPublicGroupMetaData) no creator for " + cable_idlongstr + ", skipping cable creation");		    	
			    }
			    
			} //else we just proceed
		    else { 
		    	meta.addProperty("this_node_created_cable", false);
		    }		    			    
	    }
	    else {
	        meta.addProperty("this_node_has_this_cable", true);
	    }

	    groupN.loadExtras();
	    
	    if (groupN.text != null) meta.addProperty("name", groupN.text);
	    if (groupN.desc  != null) meta.addProperty("desc", groupN.desc);

	    Long creator = groupN.getCreator();
	    if (creator != null) {
	        meta.addProperty("creator_nid", Conversions.getUnsignedString(creator.longValue()));
	    }
	    
	 
	    // participants holds what getMaxParticipants(2000) returns, and participant_full_count
	    // holds the full size. participants_truncated is true when that size exceeds 2000; for
	    // example, 2500 participants give 2500 and true.
	    int PARTICIPANT_CAP = 2000;
	    JsonArray capped = groupN.getMaxParticipants(PARTICIPANT_CAP);
	    meta.add("participants", capped);
	    meta.addProperty("participant_full_count", groupN.full_participants == null ? 0 : groupN.full_participants.size());
	    meta.addProperty("participants_truncated", groupN.full_participants != null && groupN.full_participants.size() > PARTICIPANT_CAP);
	    JsonArray supers = new JsonArray();
	    if (groupN.super_admin_nids != null) {
	        for (Long sa : groupN.super_admin_nids) supers.add(Conversions.getUnsignedString(sa.longValue()));
	    }
	    meta.add("super_admins", supers);

	    JsonArray admins = new JsonArray();
	    if (groupN.admin_nids != null) {
	        for (Long a : groupN.admin_nids) admins.add(Conversions.getUnsignedString(a.longValue()));
	    }
	    meta.add("admins", admins);
	    
	    meta.addProperty("latest_msg_cursor",  groupN.latestMsgCursor);
	    meta.addProperty("total_messages",     groupN.totalMessages);
	    meta.addProperty("user_message_count", groupN.userMessageCount);
	    
	    
	    meta.addProperty("latest_reactions_cursor", groupN.latestReactionCursor);
	    meta.addProperty("total_reactions",         groupN.totalReactions);
	    
	    return meta;
	}
	
	
	/**
	 * Registers every cable's GROUP_CABLES_ type on the self peer's runtime whitelist. It then
	 * finds, in one query, the peer annodes holding active participants of each cable, and starts
	 * a background sync for each cable that has any. Cables with no peer annode are logged and
	 * skipped.
	 */
	public static void syncCables(ArrayList<String> cable_ids) {

	    // 0) add all our cables to alt data whitelist, if they aren't already there    
	    for (String cable_id: cable_ids) {
	    	BALOG_AD("(syncCables) preloading known GROUP_CABLES " + cable_id + " to alt data WL for self peer (this node)");
	    	Peers.selfPeer.addRuntimeWL("GROUP_CABLES_" + cable_id, false);
	    }
	    
	    // 1) we need to bulk ask which annodes still have any of these cables
	    //    (mine may be newer OR older, can't assume)
	    HashMap<String, ArrayList<String>> peersByCable;
	    try {
	        // One query covers all cables. Every requested cable gets a key, possibly with an
	        // empty list.
	        peersByCable = __getAnnodesPerCable(cable_ids, ANNE.annode_nidlongstr);
	    } catch (SQLException e) {
	        BALOG_AD("(syncCables) problem mapping peers per cable");
	        e.printStackTrace();
	        return;
	    }
	
	    // 2) per cable, sync from its candidate peer annodes
	    for (String cable_id : cable_ids) {
	        ArrayList<String> candidates = peersByCable.get(cable_id);
	        if ((candidates == null || candidates.isEmpty())) {
	            BALOG_AD("(syncCables) cable " + cable_id + " has no known peer annodes (usermap incomplete, or we are the sole annode with participants)");
	            continue;
	        }
	    	
	        syncCable(cable_id,candidates);
	        
	    }
	    
	}
	
	/**
	 * Computes our cursor, picks up to three random candidates and runs syncCableFromBestPeer on a
	 * new thread, so syncCables returns without waiting. Example: five candidates yield three
	 * chosen at random, and two candidates yield both. A failure to compute the cursor skips the
	 * cable.
	 */
	public static void syncCable(String cable_id,  ArrayList<String> candidates) {
	    long cursor;
	    try {
	        cursor = getMaxCreatedAtForCable(cable_id);
	    } catch (SQLException e) {
	        BALOG_AD("(syncCables) failed to compute cursor for cable " + cable_id);
	        e.printStackTrace();
	        return;
	    }

	    int PEERS_TO_ASK = Math.min(3, candidates.size());
	    ArrayList<String> shuffled = new ArrayList<>(candidates);
	    Collections.shuffle(shuffled);
	    ArrayList<String> chosenCandidates = new ArrayList<>(shuffled.subList(0, PEERS_TO_ASK));

	    // effectively final copies for lambda capture
	    String cid = cable_id;
	    long   cur = cursor;

	    new Thread(() -> syncCableFromBestPeer(cid, chosenCandidates, cur)).start();
	}
	
	/**
	 * Probes each distinct candidate for how many messages plus reactions it holds past ourCursor
	 * and picks the one with the largest total. It then pulls pages of 500 from that peer,
	 * applying each page before asking for the next. Example: probes of 0, 12 and 7 pick the
	 * second peer, and a tie keeps the peer probed first. When every probe fails or reports
	 * nothing, it returns without fetching.
	 */
	public static void syncCableFromBestPeer(String cable_id,  ArrayList<String> candidate_annodes, long ourCursor) {
	    BALOG_AD("(syncCableFromBestPeer) cable_id " + cable_id + " our cursor:" + ourCursor);
	    if (candidate_annodes == null || candidate_annodes.isEmpty()) return;

	    String bestPeer = null;
	    long   bestDelta = 0;

	    ArrayList<String> unique = new ArrayList<>();

	    for (String peer_annode_nid : candidate_annodes) {
	        if (unique.indexOf(peer_annode_nid) != -1) {
	            BALOG_AD("dupe peer annode_nid in candidate_annodes");
	            continue;
	        }
	        unique.add(peer_annode_nid);

	        JsonObject probe = probeGroupSyncFromPeer(cable_id, peer_annode_nid, ourCursor);
	        // A failed probe, or a reply without msg_delta, skips that peer instead of ending the
	        // search.
	        if (probe == null || probe.get("msg_delta") == null) continue;

	        long msgD = probe.get("msg_delta").getAsLong();
	        long rctD = probe.has("reaction_delta")
	                ? probe.get("reaction_delta").getAsLong() : 0L;

	        long total = msgD + rctD;

	        BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " probe " + peer_annode_nid + " msgD=" + msgD + " rctD=" + rctD + " total=" + total);

	        if (total > bestDelta) {
	            bestDelta = total;
	            bestPeer  = peer_annode_nid;
	        }
	    }

	    if (bestPeer == null || bestDelta <= 0) {
	        BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id  + " no peer has data past cursor=" + ourCursor + " - already caught up");
	        return;
	    }

	    BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " chosen peer=" + bestPeer + " delta=" + bestDelta);

	    final int PAGE_SIZE = 500;
	    long cursor = ourCursor;
	    int  page   = 0;
	    // Each page advances the cursor to the peer's next_cursor. The loop ends when the peer
	    // reports no more rows, when a page fetch returns null, or when next_cursor doesn't move
	    // past the current cursor, which would otherwise request the same page forever.
	    while (true) {
	        page++;
	        JsonObject resp = fetchGroupSyncPage(cable_id, bestPeer, cursor, PAGE_SIZE);
	        if (resp == null) {
	            BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " page=" + page + " null response, abort");
	            return;
	        }

	        applyGroupSyncPage(cable_id, bestPeer, resp);

	        boolean hasMore = resp.has("has_more")
	                ? resp.get("has_more").getAsBoolean() : false;
	        // A missing next_cursor defaults to the current cursor, which the check below treats
	        // as no progress.
	        long    nextCursor = resp.has("next_cursor")
	                ? resp.get("next_cursor").getAsLong() : cursor;

	        BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " page=" + page + " hasMore=" + hasMore + " nextCursor=" + nextCursor);

	        if (!hasMore) break;
	        if (nextCursor <= cursor) {
	            BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " peer didn't advance cursor, aborting to avoid loop!");
	            break;
	        }
	        cursor = nextCursor;
	    }

	    BALOG_AD("(syncCableFromBestPeer) cable=" + cable_id + " sync complete after " + page + " page(s)");
	}
	
	/**
	 * Sends a GROUP_CABLES_SYNC request carrying the cable and cursor to the peer, where
	 * handleGroupCablesSyncProbe answers it. When no peer object can be made, an error object is
	 * returned instead of null; callers check for msg_delta before using the reply.
	 */
	public static JsonObject probeGroupSyncFromPeer(String cable_id, String peer_annode_nid, long sinceCursor) {
	    BALOG_AD("(startGroupSyncEcom) cable=" + cable_id + " peer=" + peer_annode_nid + " since=" + sinceCursor);
	    
	    PeerImpl pi = Helpers.getOrCreateTempPeer(peer_annode_nid);
	    
	    if (pi == null) {
	        return JSON.bad("no peer able to be created from " + peer_annode_nid);
	    }
	    
	    JsonObject payload = new JsonObject();
	    payload.addProperty("cable_id", cable_id);
	    payload.addProperty("sinceCursor", sinceCursor);
	    
	    return Ecoms.proxyNewEcom(pi, "GROUP_CABLES_SYNC", payload);
	}
	
	/**
	 * Requests one page through GROUP_CABLES_SYNC_FETCH, answered by handleGroupCablesSyncFetch.
	 * Returns null when no peer object can be made, which ends the sync loop.
	 */
	public static JsonObject fetchGroupSyncPage(String cable_id, String peer_annode_nid, long sinceCursor, int pageSize) {
	    PeerImpl pi = Helpers.getOrCreateTempPeer(peer_annode_nid);
	    if (pi == null) {
	        BALOG_AD("(fetchGroupSyncPage) no peer for " + peer_annode_nid);
	        return null;
	    }
	    JsonObject payload = new JsonObject();
	    payload.addProperty("cable_id", cable_id);
	    payload.addProperty("sinceCursor", sinceCursor);
	    payload.addProperty("pageSize", pageSize);
	    return Ecoms.proxyNewEcom(pi, "GROUP_CABLES_SYNC_FETCH", payload);
	}
	
	/**
	 * Turns each message and reaction row of a fetched page into a GroupCom with fromSync set and
	 * the peer's created_at as override, then runs it through processGroupCom. Synced rows
	 * therefore pass the same signature and admin checks as live events. Rows are applied in page
	 * order, which is ascending created_at. Only counts are logged, and a rejected row is not
	 * retried.
	 */
	public static void applyGroupSyncPage(String cable_id, String source_annode_nid, JsonObject resp) {
	    if (resp == null) return;
	    int msgsOk = 0, msgsRej = 0, reactsOk = 0, reactsRej = 0, stateEvents = 0, stateEventsRej = 0;

	    // ---- 1) Messages ----
	    if (resp.has("messages") && resp.get("messages").isJsonArray()) {
	        for (JsonElement el : resp.getAsJsonArray("messages")) {
	            JsonObject row = el.getAsJsonObject();
	            GroupCom c = new GroupCom();
	            c.fromSync               = true;
	            c.cable_idlongstr        = cable_id;
	            c.user_nidlongstr        = row.get("sender_nid").getAsString();
	            // The signature arrives hex-encoded from handleGroupCablesSyncFetch, matching the
	            // hexToBytes decoding in processGroupCom.
	            c.second_signature       = row.has("signature") ? row.get("signature").getAsString() : null;
	            c.adid                   = row.has("adid") ? row.get("adid").getAsString() : null;
	            c.created_at_override    = row.has("created_at") ? row.get("created_at").getAsLong() : 0L;
	            if (row.has("cable_msg_id"))      c.cable_msg_id      = row.get("cable_msg_id").getAsString();
	            if (row.has("message_json"))      c.message_json      = row.get("message_json").getAsString();
	            if (row.has("cable_msg_type"))    c.cable_msg_type    = row.get("cable_msg_type").getAsString();
	            if (row.has("cable_msg_subtype")) c.cable_msg_subtype = row.get("cable_msg_subtype").getAsString();
	            if (row.has("reply_to_id"))       c.reply_to_id       = row.get("reply_to_id").getAsString();
	            if (row.has("deleted_at"))        c.deleted_at        = row.get("deleted_at").getAsLong();

	            // Route by cable_msg_subtype. System events (admin changes,
	            // participant events) carry their detail in message_json,
	            // copy those fields into the GroupCom so processGroupCom has
	            // everything it needs to apply the event.
	            String sub = c.cable_msg_subtype != null ? c.cable_msg_subtype : "";
	            // GROUP_MSG, text, a missing subtype and any unrecognised subtype all fall to the
	            // default case.
	            switch (sub) {
	                case "ADD_PARTICIPANT":
	                    c.adsubtype = sub;
	                    break;
	                case "ADD_ADMIN":
	                case "REVOKE_ADMIN":
	                case "KICK_USER":
	                case "PENALIZE_USER":
	                case "LEAVE_GROUP":
	                    c.adsubtype = sub;
	                    // Extract body fields the relevant processGroupCom branch reads
	                    if (c.message_json != null) {
	                        // If the body fails to parse, the fields stay null, and the
	                        // processGroupCom branch refuses the event for its missing field.
	                        // LEAVE_GROUP is the exception, since it reads no body field.
	                        try {
	                            JsonObject body = JsonParser.parseString(c.message_json).getAsJsonObject();
	                            if (body.has("admin_to_add"))     c.admin_to_add     = body.get("admin_to_add").getAsString();
	                            if (body.has("admin_to_revoke"))  c.admin_to_revoke  = body.get("admin_to_revoke").getAsString();
	                            if (body.has("kicked_nid"))       c.kicked_nid       = body.get("kicked_nid").getAsString();
	                            if (body.has("penalized_user"))   c.penalized_user   = body.get("penalized_user").getAsString();
	                            if (body.has("secs"))             c.secs             = body.get("secs").getAsLong();
	                            if (body.has("height"))           c.height           = body.get("height").getAsLong();
	                        } catch (Exception e) {
	                            BALOG_AD("(applyGroupSyncPage) failed to parse system event body for " + sub);
	                        }
	                    }
	                    break;
	                case "DELETE_GROUP_MSG":
	                case "ADMIN_DELETE_GROUP_MSG":
	                    // delete events go to their own processGroupCom branch
	                    // directly, not through the deleted_at>0 fallback below.
	                    c.adsubtype = sub;
	                    if (c.message_json != null) {
	                        try {
	                            JsonObject body = JsonParser.parseString(c.message_json).getAsJsonObject();
	                            // The system row's own cable_msg_id is its adid. The target id
	                            // from the body replaces it, so the signature check and the delete
	                            // both use the original message id.
	                            if (body.has("target_cable_msg_id")) c.cable_msg_id = body.get("target_cable_msg_id").getAsString();
	                        } catch (Exception e) {
	                            BALOG_AD("(applyGroupSyncPage) failed to parse delete event body for " + sub);
	                        }
	                    }
	                    break;
	                case "GROUP_MSG":
	                case "text":
	                default:
	                    // Rows whose deleted_at indicates a deletion are treated
	                    // as deletes; everything else is a plain group message.
	                    c.adsubtype = (c.deleted_at > 0L) ? "DELETE_GROUP_MSG" : "GROUP_MSG";
	                    break;
	            }

	            AltDataHandler.ADN_STATUS st = processGroupCom(c);

	            // Count by subtype for telemetry, but DO NOT branch on text content
	            if (st == AltDataHandler.ADN_STATUS.HANDLED) {
	                if (c.adsubtype.equals("GROUP_MSG"))                  msgsOk++;
	                else if (c.adsubtype.equals("DELETE_GROUP_MSG")
	                      || c.adsubtype.equals("ADMIN_DELETE_GROUP_MSG")) msgsOk++;
	                else                                                  stateEvents++;
	            } else {
	                if (c.adsubtype.equals("GROUP_MSG")
	                  || c.adsubtype.equals("DELETE_GROUP_MSG")
	                  || c.adsubtype.equals("ADMIN_DELETE_GROUP_MSG"))    msgsRej++;
	                else                                                  stateEventsRej++;
	            }
	        }
	    }

	    // ---- 2) Reactions ----
	    if (resp.has("reactions") && resp.get("reactions").isJsonArray()) {
	        for (JsonElement el : resp.getAsJsonArray("reactions")) {
	            JsonObject row = el.getAsJsonObject();
	            GroupCom c = new GroupCom();
	            c.fromSync           = true;
	            c.adsubtype          = "GROUP_REACTION";
	            c.adid               = row.has("adid") ? row.get("adid").getAsString() : null;
	            c.cable_idlongstr    = cable_id;
	            // Reaction rows are always replayed through the GROUP_REACTION branch, which
	            // stores them with insertGroupReactionDirect.
	            c.user_nidlongstr    = row.get("user_nid").getAsString();
	            c.second_signature   = row.has("signature") ? row.get("signature").getAsString() : null;
	            c.cable_msg_id       = row.get("cable_msg_id").getAsString();
	            c.reaction_value     = row.get("reaction_value").getAsString();
	            c.created_at_override = row.has("created_at") ? row.get("created_at").getAsLong() : 0L;

	            AltDataHandler.ADN_STATUS st = processGroupCom(c);
	            if (st == AltDataHandler.ADN_STATUS.HANDLED) reactsOk++; else reactsRej++;
	        }
	    }

	    BALOG_AD("(applyGroupSyncPage) cable=" + cable_id
	            + " source=" + source_annode_nid
	            + " msgs +" + msgsOk + "/-" + msgsRej
	            + " reacts +" + reactsOk + "/-" + reactsRej
	            + " stateEvents=" + stateEvents + "/-" + stateEventsRej);
	}
	
	/**
	 * Answers a GROUP_CABLES_SYNC probe with three counts: rows of any type after sinceCursor,
	 * reactions after sinceCursor, and the total number of user messages regardless of the cursor.
	 * The requester sums the first two to choose a peer and compares the third with its own count
	 * to decide on a full resync.
	 */
	public static JsonObject handleGroupCablesSyncProbe(JsonObject req) throws SQLException {
		String cable_id    = req.get("cable_id").getAsString();
		long   sinceCursor = req.get("sinceCursor").getAsLong();

		JsonObject resp = new JsonObject();
		resp.addProperty("cable_id", cable_id);
		
		//MESSSAGES!!!
		long msgDelta = 0;
		
		// created_at > sinceCursor is strict, as in the fetch, so rows stamped exactly at the
		// cursor are neither counted nor sent.
		try (Connection conn = ANNE.getGhostM().getConnection();
		    PreparedStatement ps = conn.prepareStatement(
		        "SELECT COUNT(*) FROM public_group_msg WHERE cable_id = ? AND created_at > ?")) {
		    ps.setString(1, cable_id);
		    ps.setLong(2, sinceCursor);
		    try (ResultSet rs = ps.executeQuery()) {
		        if (rs.next()) msgDelta = rs.getLong(1);
		    }
		}
		resp.addProperty("msg_delta", msgDelta);
		
		//REACTIONS!!//
		long reactionDelta = 0;
		try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement ps = conn.prepareStatement(
	            "SELECT COUNT(*) FROM group_reaction_individual2 WHERE group_cable_id = ? AND created_at > ?")) {
	        ps.setString(1, cable_id);
	        ps.setLong(2, sinceCursor);
	        try ( ResultSet rs = ps.executeQuery()) {
	            if (rs.next()) reactionDelta = rs.getLong(1);
	        }
		}
		resp.addProperty("reaction_delta", reactionDelta);
		
		long userCount = 0;
	    try ( Connection conn = ANNE.getGhostM().getConnection();
          PreparedStatement ps = conn.prepareStatement(
            "SELECT COUNT(*) FROM public_group_msg WHERE cable_id = ? AND cable_msg_type = 'group_msg'")) {
        ps.setString(1, cable_id);
        try ( ResultSet rs = ps.executeQuery()) {
            if (rs.next()) userCount = rs.getLong(1);
        }
	    }
	    resp.addProperty("user_message_count", userCount);
		
		return resp;
	}
	
	/**
	 * Serves one page: up to pageSize messages and up to pageSize reactions newer than
	 * sinceCursor, each list in ascending created_at order, plus has_more and next_cursor. A
	 * pageSize of 0 or less, or above 1000, becomes 500. Signatures are sent as hex for
	 * applyGroupSyncPage to decode.
	 */
	public static JsonObject handleGroupCablesSyncFetch(JsonObject req) throws SQLException {
	    String cable_id    = req.get("cable_id").getAsString();
	    long   sinceCursor = req.get("sinceCursor").getAsLong();
	    int    pageSize    = req.get("pageSize").getAsInt();
	    if (pageSize <= 0 || pageSize > 1000) pageSize = 500;

	    logger.info("cable_id {} sync fetch initiated since cursor of page size", cable_id, sinceCursor, pageSize);
	    
	    JsonObject resp = new JsonObject();
	    resp.addProperty("cable_id", cable_id);

	    // ---- 1) Messages ----
	    JsonArray messages = new JsonArray();
	    long maxSeen = sinceCursor;
	    final String msgSql =
	        "SELECT sender_nid, cable_msg_id, adid, reply_to_id, " +
	        "      cable_msg_type, cable_msg_subtype, message_json, signature, created_at, deleted_at " +
	        "FROM public_group_msg " +
	        "WHERE cable_id = ? AND created_at > ? " +
	        "ORDER BY created_at ASC, cable_msg_id ASC LIMIT ?";

	    try ( Connection conn = ANNE.getGhostM().getConnection();
	    PreparedStatement ps = conn.prepareStatement(msgSql)) {
	        ps.setString(1, cable_id);
	        ps.setLong(2, sinceCursor);
	        ps.setInt(3, pageSize);
	        try ( ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                JsonObject m = new JsonObject();
	                m.addProperty("sender_nid", rs.getString("sender_nid"));
	                m.addProperty("cable_msg_id", rs.getString("cable_msg_id"));
	                m.addProperty("adid", rs.getString("adid"));
	                m.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
	                m.addProperty("message_json", rs.getString("message_json"));
	                m.addProperty("created_at", rs.getLong("created_at"));
	                String rtc = rs.getString("reply_to_id");
	                if (rtc != null) m.addProperty("reply_to_id", rtc);
	                String sub = rs.getString("cable_msg_subtype");
	                if (sub != null) m.addProperty("cable_msg_subtype", sub);
	                byte[] sig = rs.getBytes("signature");
	                if (sig != null) m.addProperty("signature", Convert.toHexString(sig));
	                long dl = rs.getLong("deleted_at");
	                // getLong returns 0 for SQL NULL, so wasNull tells an unset deleted_at apart;
	                // only a positive value is sent.
	                if (!rs.wasNull() && dl > 0) m.addProperty("deleted_at", dl);

	                long ct = rs.getLong("created_at");
	                if (ct > maxSeen) maxSeen = ct;
	                messages.add(m);
	            }
	        }
	    }
	    resp.add("messages", messages);
	    // Newest created_at among the messages alone; it is needed below when the message list is
	    // the one that filled the page.
	    long msgMaxSeen = maxSeen;

	    // ---- 2) Reactions ----
	    JsonArray reactions = new JsonArray();	    
	    long reacMaxSeen = sinceCursor;
	    final String reacSql =
	        "SELECT cable_msg_id, adid, user_nid, reaction_value, " +
	        "      signature, created_at " +
	        "FROM group_reaction_individual2 " +
	        "WHERE group_cable_id = ? AND created_at > ? " +
	        "ORDER BY created_at ASC, cable_msg_id ASC, user_nid ASC LIMIT ?";

	    try ( Connection conn = ANNE.getGhostM().getConnection();
          PreparedStatement ps = conn.prepareStatement(reacSql)) {
	        ps.setString(1, cable_id);
	        ps.setLong(2, sinceCursor);
	        ps.setInt(3, pageSize);
	        try ( ResultSet rs = ps.executeQuery()) {
	            while (rs.next()) {
	                JsonObject r = new JsonObject();
	                r.addProperty("cable_msg_id", rs.getString("cable_msg_id"));
	                r.addProperty("adid", rs.getString("adid"));
	                r.addProperty("user_nid", rs.getString("user_nid"));
	                r.addProperty("reaction_value", rs.getString("reaction_value"));
	                r.addProperty("created_at", rs.getLong("created_at"));
	                byte[] sig = rs.getBytes("signature");
	                if (sig != null) r.addProperty("signature", Convert.toHexString(sig));

	                long ct = rs.getLong("created_at");
	                if (ct > maxSeen) maxSeen = ct;
	                if (ct > reacMaxSeen) reacMaxSeen = ct;
	                reactions.add(r);
	            }
	        }
	    }
	    resp.add("reactions", reactions);

	    // has_more is true when something past the cursor was returned and at least one of the two
	    // lists filled the page. Example: with pageSize 500, 500 messages and 20 reactions give
	    // true, while 120 messages and 20 reactions give false.
	    resp.addProperty("has_more", maxSeen > sinceCursor && (messages.size() == pageSize || reactions.size() == pageSize));
	    long nextCursor = maxSeen;
	    // next_cursor starts at the newest row seen in either list and is pulled back to the
	    // newest row of any list that filled the page, so rows beyond that list's last row aren't
	    // skipped. Example: since 100, with 500 messages up to 300 and 20 reactions up to 450,
	    // maxSeen is 450 but next_cursor is 300, and reactions after 300 are sent again on the
	    // next page.
	    if (messages.size() == pageSize) nextCursor = Math.min(nextCursor, msgMaxSeen);
	    if (reactions.size() == pageSize) nextCursor = Math.min(nextCursor, reacMaxSeen);
	    resp.addProperty("next_cursor", nextCursor);
	    return resp;
	}

	// maps each of the given cable_ids to the set of peer annode_nids (other
	// than our own) that have participants in that cable. a peer annode
	// owning no participant for this cable isn't a useful sync source.
	public static HashMap<String, ArrayList<String>> __getAnnodesPerCable(List<String> cable_ids, String our_annode_nid)
    throws SQLException {

	    HashMap<String, ArrayList<String>> result = new HashMap<>();
	    if (cable_ids == null || cable_ids.isEmpty()) return result;
	    // Pre-seeding every requested cable with an empty list lets callers use get without a null
	    // check, and rows for cables not requested are dropped.
	    for (String cid : cable_ids) result.put(cid, new ArrayList<>());
	
	    StringBuilder inClause = new StringBuilder();
	    for (int i = 0; i < cable_ids.size(); i++) {
	        if (i > 0) inClause.append(",");
	        inClause.append("?");
	    }
	
	    String sql =
	        "SELECT DISTINCT cp.cable_id, um.annode_nid " +
	        "FROM cable_participants cp " +
	        "INNER JOIN usermap um ON um.user_nid = cp.participant_nid " +
	        "INNER JOIN cables  c  ON c.cable_id = cp.cable_id " +
	        "WHERE cp.cable_id IN (" + inClause + ") " +
	        "  AND c.cable_type = 'GROUP_PUBLIC' " +
	        "  AND cp.status IN ('ACCEPTED','AUTO') " +
	        "  AND um.annode_nid IS NOT NULL " +
	        "  AND um.annode_nid <> ?";
	
	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        int idx = 1;
	        for (String cid : cable_ids) pstmt.setString(idx++, cid);
	        pstmt.setString(idx, our_annode_nid);
	        try ( ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                String cid   = rs.getString("cable_id");
	                String anid  = rs.getString("annode_nid");
	                ArrayList<String> peers = result.get(cid);
	                if (peers != null && !peers.contains(anid)) {
	                    peers.add(anid);
	                }
	            }
	        }
	    }
	    return result;
	}
	
	public static ArrayList<String> __getOtherAnnodesForCables(List<String> cable_ids, String our_annode_nid) throws SQLException {
	    // Returns a flat list of every other annode with ACCEPTED or AUTO participants in any of
	    // the given public cables, each annode listed once because of DISTINCT. Callers in this
	    // file pass one cable at a time. An empty input returns an empty list without a query.
	    ArrayList<String> result = new ArrayList<>();
	    if (cable_ids == null || cable_ids.isEmpty()) return result;
	
	    StringBuilder inClause = new StringBuilder();
	    for (int i = 0; i < cable_ids.size(); i++) {
	        if (i > 0) inClause.append(",");
	        inClause.append("?");
	    }
	
	    String sql =
	        "SELECT DISTINCT um.annode_nid " +
	        "FROM cable_participants cp " +
	        "INNER JOIN usermap um ON um.user_nid = cp.participant_nid " +
	        "INNER JOIN cables  c  ON c.cable_id = cp.cable_id " +
	        "WHERE cp.cable_id IN (" + inClause + ") " +
	        "  AND c.cable_type = 'GROUP_PUBLIC' " +
	        "  AND cp.status IN ('ACCEPTED','AUTO') " +
	        "  AND um.annode_nid IS NOT NULL " +
	        "  AND um.annode_nid <> ?";
	
	    try ( Connection conn = ANNE.getGhostM().getConnection();
	          PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        int idx = 1;
	        for (String cid : cable_ids) pstmt.setString(idx++, cid);
	        pstmt.setString(idx, our_annode_nid);
	        try ( ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
	                String anid = rs.getString("annode_nid");
	                result.add(anid);
	            }
	        }
	    }
	    return result;
	}
	
	// the text_message of a message's JSON, or null where it has none
	private static String editedText(String message_json) {
		// Any parse failure, including a message_json that isn't a JSON object, also yields null.
		try {
			JsonElement text = JsonParser.parseString(message_json).getAsJsonObject().get("text_message");
			return text == null ? null : text.getAsString();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Case-insensitive substring check against a fixed list of markup and script patterns; null
	 * returns false. Example: <SCRIPT src=x> lowers to <script src=x> and matches. It looks only
	 * for these exact substrings.
	 */
	private static boolean containsScript(String s) {
		if (s == null) return false;
	    String lower = s.toLowerCase();

	    return lower.contains("<script")
	        || lower.contains("</script")
	        || lower.contains("javascript:")
	        || lower.contains("vbscript:")
	        || lower.contains("data:text/html")
	        || lower.contains("onerror=")
	        || lower.contains("onload=")
	        || lower.contains("onclick=")
	        || lower.contains("<iframe")
	        || lower.contains("<embed")
	        || lower.contains("<object")
	        || lower.contains("<svg")
	        || lower.contains("<img ")
	        || lower.contains("expression(")
	        || lower.contains("eval(");
	}
	
	/**
	 * True only for lowercase hex digits within expectedMaxLen characters, with no length cap when
	 * expectedMaxLen is 0 or less; null is false. Example: with a limit of 64, a 64-character
	 * lowercase id passes, and ABCD fails on case.
	 */
	private static boolean isHex(String s, int expectedMaxLen) {
	    if (s == null) return false;
	    if (expectedMaxLen > 0 && s.length() > expectedMaxLen) return false;
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Shapes a public_group_msg row for the API reads. Optional columns are left out when null,
	 * and deleted_at is included only when set and positive. The signature is Base64 here, whereas
	 * the peer sync fetch sends it as hex.
	 */
	private static JsonObject __rowToMsgJson(ResultSet rs) throws SQLException {
	    JsonObject msg = new JsonObject();
	    msg.addProperty("sender_nid",        rs.getString("sender_nid"));
	    msg.addProperty("cable_msg_id",      rs.getString("cable_msg_id"));
	    msg.addProperty("cable_id",          rs.getString("cable_id"));
	    msg.addProperty("adid",              rs.getString("adid"));

	    // reply_to_id may be null
	    String rtc = rs.getString("reply_to_id");
	    if (rtc != null) msg.addProperty("reply_to_id", rtc);

	    msg.addProperty("cable_msg_type",    rs.getString("cable_msg_type"));

	    // cable_msg_subtype may be null
	    String sub = rs.getString("cable_msg_subtype");
	    if (sub != null) msg.addProperty("cable_msg_subtype", sub);

	    msg.addProperty("message_json",      rs.getString("message_json"));

	    byte[] sig = rs.getBytes("signature");
	    if (sig != null) msg.addProperty("signature", Base64.getEncoder().encodeToString(sig));

	    msg.addProperty("created_at",        rs.getLong("created_at"));

	    // deleted_at is only set on tombstoned rows
	    long deleted = rs.getLong("deleted_at");
	    if (!rs.wasNull() && deleted > 0) {
	        msg.addProperty("deleted_at", deleted);
	    }

	    return msg;
	}
	
	
}
