package anne.utils;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ALEXANNDRIA.MEMHANDLER;
import anne.ANCRON.ANCRON_OBJ;
import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.AnneWallet.RelonsSuper;
import anne.GHOSTNET.BootyAccessCache;
import anne.GHOSTNET.EmbedYtDlp;
import anne.GHOSTNET.GhostNetHandlers;
import anne.GHOSTNET.GroupMsgHelper;
import anne.Helpers;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry;
import anne.gui.a2aFileChooser;
import anne.gui.a2aFileHelper;
import anne.gui.longbool;
import anne.net.NetworkParametersAnneBase;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LOCALRELONHELPER {

	 /**
	  * The logger takes its name from GroupMsgHelper rather than this class, so its entries appear
	  * under that name in the log configuration.
	  */
	 private static final Logger logger = LoggerFactory.getLogger(GroupMsgHelper.class);
	    
		/**
		 * Each helper gets a fresh connection from the ghost manager and closes it itself, through
		 * closeQuietly or try-with-resources; no connection is kept between calls.
		 */
		private static Connection getConnection() throws SQLException {
			return ANNE.getGhostM().getConnection();
		}
		
		/**
		 * Closes in the reverse order of opening: result set, then statement, then connection.
		 * Each close error is swallowed on its own, so one failing close neither skips the others
		 * nor replaces the caller's result. Any argument may be null, which lets callers pass null
		 * for a statement or result set they never opened.
		 */
		private static void closeQuietly(Connection conn, PreparedStatement pstmt, ResultSet rs) {
			try { if (rs != null) rs.close(); } catch (SQLException e) {}
	        try { if (pstmt != null) pstmt.close(); } catch (SQLException e) {}
	        try { if (conn != null) conn.close(); } catch (SQLException e) {}
		}
	
		    /**
		     * Result of checkGhostFileAccess. Callers grant or refuse on allowed alone. The other
		     * flags record which route matched, so handlers can add their own rules, such as
		     * grantExistingAccess refusing a non-author on a self-destruct file. reason is set
		     * only when access is refused or an input is null, and stays null on every success
		     * path.
		     */
		    public static class ACCESS_RESULT {
		    	public boolean allowed = false;
		        public boolean isAuthor = false;
		        public boolean hasAccess = false;
		        public boolean isPublic = false;
		        public boolean isSelfDestruct = false;
		        /**
		         * True only when access came through a grant-group tag. Every other path leaves it
		         * false, direct grants included.
		         */
		        public boolean viaGroup;
		        public String reason = null;
		    }

		    /**
		     * Decides whether user_nid may read afr. The direct routes are checked first: being
		     * the author, holding a ghost-access grant, or the file being public. The group route
		     * is tried only when none of these applies, the author is known and the file is not
		     * empty. It asks BootyAccessCache for the user's grants and checks whether the file
		     * carries a grant-group tag for any of the user's groups. isSelfDestruct is reported
		     * for the caller to use but never blocks access here.
		     */
		    public static ACCESS_RESULT checkGhostFileAccess(AnneFileNDE afr, Long user_nid) {
		    	ACCESS_RESULT r = new ACCESS_RESULT();
		        
		        if (afr == null) {
		            r.reason = "file not found";
		            return r;
		        }
		        if(user_nid == null) {
		        	r.reason = "user_nid is null????";
		            return r;
		        }
		        	// Every check is written to the network log with the user and file nid before
		        	// any decision is made.
		        	NetworkParametersAnneBase.BALOG("checkGhostFIleAccess for " + user_nid + " to file nid:" + afr.getNid());
		        
		        Long authorNid = afr.getAuthorNid();
		        // A null author never matches, so a file without an author relon offers no author
		        // route at all.
		        r.isAuthor = (authorNid != null && authorNid.equals(user_nid));
		        r.hasAccess = afr.hasGhostAccess(user_nid);
		        r.isPublic = afr.isPublicAccess();
		        int maxViews = afr.getMaxViews();
		        // Any positive max-views count marks the file as self-destruct; zero or less
		        // leaves the flag false.
		        r.isSelfDestruct = (maxViews > 0);
		        
		        r.allowed = r.isAuthor || r.hasAccess || r.isPublic;
		        
		        // The group route is tried only for files still closed to the user that have a
		        // recorded author and are not empty.
		        if (!r.allowed && authorNid != null && !afr.isEmpty) {
		            BootyAccessCache.BootyAccess ba = BootyAccessCache.getUser(user_nid);
		            // Being a booty admin of the author is not enough on its own.
		            // fileTaggedWithAnyGroup returns false for an empty group set, so an admin
		            // with no grant groups still ends at the refusal below. For example, grant
		            // groups {G1} succeed only if the file has a grant-group relon whose to_a is
		            // G1.
		            if (ba != null && (ba.isBootyAdmin(authorNid) || !ba.grant_group_nids.isEmpty())) {
		                boolean viaGroup = fileTaggedWithAnyGroup(afr.getNid(), ba.grant_group_nids);
		                if (viaGroup) {
		                    r.allowed = true;
		                    r.viaGroup = true;
		                    // Returns early, so reason stays null on this success path.
		                    return r;
		                }
		            }
		        }
		        
		        if (!r.allowed) {
		            r.reason = "no access to this file";
		        }
		        
		        return r;
		    }
    /**
     * Maps a single row from a ResultSet to a RelonsThisAnnodeOnlyRecord object.
     *
     * @param rs The ResultSet, already positioned at the correct row.
     * @return A populated RelonsThisAnnodeOnlyRecord, or null if the rs is null.
     * @throws SQLException if a database access error occurs.
     */
    private static RelonsThisAnnodeOnlyRecord mapResultSetToRecord(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        RelonsThisAnnodeOnlyRecord record = new RelonsThisAnnodeOnlyRecord();

        // getLong and getByte return 0 for SQL NULL, so these columns come back as 0 rather than
        // unset when the row holds no value.
        record.setTransactionId(rs.getLong("transaction_id"));
        record.setNtype(rs.getByte("ntype"));
        record.setBe(rs.getLong("be"));
        record.setFromNid(rs.getLong("from_nid"));
        record.setType(rs.getByte("type"));
        record.setReln(rs.getLong("reln"));
        record.setToType(rs.getByte("to_type"));
        
        // to_a, annies and sys_ref_txid are checked with wasNull, so a NULL column leaves the
        // record field unset instead of storing 0. relonToJO omits unset or zero extras, and
        // LocalRelonToNarr copies to_a as it is.
        long toA = rs.getLong("to_a");
        if (!rs.wasNull()) {
            record.setToA(toA);
        }
        
        record.setToS(rs.getString("to_s"));
        record.setHeight(rs.getInt("height"));
        
        // Handle Timestamp conversion
        Timestamp timestamp = rs.getTimestamp("firstseen_tis");
        // A missing first-seen time leaves the field unset, and relonToJO then writes no firstseen
        // key.
        if (timestamp != null) {
            record.setFirstseenTis(timestamp.toLocalDateTime());
        }
        
        long annies = rs.getLong("annies");
        if (!rs.wasNull()) {
            record.setAnnies(annies);
        }

        long sysRefTxid = rs.getLong("sys_ref_txid");
        if (!rs.wasNull()) {
            record.setSysRefTxid(sysRefTxid);
        }

        return record;
    }
    
    /**
     * Copies a ghost relon into a NarrRecord field by field. to_s is set to null in every case, so
     * a string-valued relon keeps its to_type in the copy but arrives without its text. be, ntype
     * and annies are not copied.
     */
    public static NarrRecord LocalRelonToNarr(RelonsThisAnnodeOnlyRecord rr) {
    	NarrRecord nr = new NarrRecord();
    	nr.setTransactionId(rr.getTransactionId());
    			nr.setFromNid(rr.getFromNid());
    			nr.setType(rr.getType());
    			nr.setReln(rr.getReln());
    			nr.setToType(rr.getToType());
    			nr.setToA(rr.getToA());
    			nr.setToS(null);
    			nr.setSysRefTxid(rr.getSysRefTxid());
    			nr.setHeight(rr.getHeight());
    			nr.setFirstseenTis(rr.getFirstseenTis());
    	
    	return nr;
    }

    /**
     * Tells whether a row with this txid exists by fetching at most one id. A database error is
     * reported as false. The delete-then-insert callers then skip the delete and go straight to
     * the insert.
     */
    public static Boolean hasRelon(Long txid) {
        String sql = "SELECT transaction_id FROM ghost_relons WHERE transaction_id = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, txid);
            rs = pstmt.executeQuery();
            
            return rs.next();
            
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }

	/**
	 * Lets the author of a ghost file set its name and fill in a missing mimetype, encrypted media
	 * key or encrypted IV. It returns the fields it wrote under healed, together with the stored
	 * relons. A given name is always replaced. The mimetype, key and IV are written only when the
	 * file currently lacks them, so values already stored cannot be overwritten through this call.
	 */
	public static JsonObject setGhostFileMetadata(JsonObject json) {
		JsonElement rez = GhostNetHandlers.handleAuth(json);
		// On failure handleAuth's result is itself the error response, so it is passed back
		// unchanged.
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			return (JsonObject)rez;
		}
		JsonObject authObj = (JsonObject) rez;
		if(!Helpers.jsonExists(authObj, "user_nid")) {
			return JSON.bad("handleAuth did not return user_nid");
		}
		
		// The acting user comes from the auth result, not from any field of the request body.
		Long from_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());
		
		if(!Helpers.jsonExists(json, "file_nid")) {
			return JSON.bad("must include file_nid in setGhostFileMetadata");
		}
		Long file_nid = Conversions.getSignedLong(json.get("file_nid").getAsString());
				
		// A null record means the nid is not a local file, and the request ends before the author
		// check.
		AnneFileNDE fileNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
		if(fileNDE == null) {
			return JSON.bad("file neuron not found");
		}
		//only the author may update the metadata of an encrypted file
		if(!LOCALRELONHELPER.isGhostNeuronAuthor(file_nid, from_nid)) {
			return JSON.bad("only the author can modify metadata");
		}
	    
		JsonObject healed = new JsonObject();
		if (Helpers.jsonExists(json, "name")) {
	        String newName = json.get("name").getAsString();
	        if (newName != null && !newName.isEmpty()) {
	        	// The name txid is seeded from the file nid plus "txid2", the seed that
	        	// makeDefaultFileRelons, duplicateGhostFile and the create methods use for the
	        	// name, so this finds and replaces that exact row. The delete is needed because
	        	// addLocalRelon ignores a duplicate key and would otherwise keep the old name.
	        	Long etxidName = Conversions.getSeededLongFromString(file_nid + "txid2");
	        	if(hasRelon(etxidName)) {
	        		deleteRelon(etxidName);
	        	}
	            // to_type 7 is not 1, so addLocalRelon stores newName as text in to_s.
	            RelonsThisAnnodeOnlyRecord relName = addLocalRelon(Consts.NID_FILE, (byte)1, etxidName, file_nid, (byte)1, Consts.NID_NAME, (byte)7, newName);
	            if(relName != null)
	            	fileNDE.addLocalRel(relName);
	            healed.addProperty("name", newName);
	        }
	    }
        //FIXME add if the name of the file is missing here replace it based upon MIME_TYPE
		boolean mimetypeMissing = (fileNDE.getMimetypeString() == null || fileNDE.getMimetypeString().isEmpty());
		// Check mimetype
	    if (mimetypeMissing && Helpers.jsonExists(json, "mimetype")) {
	        // An empty mimetype string is ignored, as if the field were absent.
	        String mimeStr = json.get("mimetype").getAsString();
	        if (mimeStr != null && !mimeStr.isEmpty()) {	        	
	        			// txid 5b - mimetype string
	                    Long etxid5b = Conversions.getSeededLongFromString(file_nid + "txid5b");
	                    // Two mimetype relons are written: the text form under the seed "txid5b"
	                    // and, when MEMHANDLER knows the text, the nid form under "txid5". This
	                    // branch runs only when the file reports no mimetype, and no delete comes
	                    // before these inserts.
	                    RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(
	                        Consts.NID_FILE, (byte)1, etxid5b, file_nid, (byte)3,
	                        Consts.NID_MIMETYPE, (byte)7, mimeStr);
	                    if (rel4 != null) fileNDE.addLocalRel(rel4);
	                    
	                    // txid 5 - mimetype nid
	                    Long mimeNid = MEMHANDLER.getMimetypeNidByText_STATIC(mimeStr);
	                    if (mimeNid != null) {
	                        Long etxid5 = Conversions.getSeededLongFromString(file_nid + "txid5");
	                        RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(
	                            Consts.NID_FILE, (byte)1, etxid5, file_nid, (byte)3,
	                            Consts.NID_MIMETYPE, (byte)1, mimeNid);
	                        if (rel5 != null) fileNDE.addLocalRel(rel5);
	                    }
	                    
	                    //figure out what type of BE we are making this thing so we can visually show embedded IMG, VID, AUDIO
	                    Long be_nid = Consts.NID_FILE;
	                    // The mimetype prefix picks the instance class: "image/png" gives NID_IMG,
	                    // "video/mp4" NID_VID, "audio/ogg" NID_AUDIO, and anything else, such as
	                    // "application/pdf", stays NID_FILE.
	                    if(mimeStr.startsWith("image/")) {
	                    	be_nid = Consts.NID_IMG;
	                    }else if(mimeStr.startsWith("video/")) {
	                    	be_nid = Consts.NID_VID;
	                    }else if(mimeStr.startsWith("audio/")) {
	                    	be_nid = Consts.NID_AUDIO;
	                    }

	                    // The instance relon under "txid1" is deleted and rewritten, since the
	                    // class chosen from the new mimetype can differ from the one stored at
	                    // upload.
	                    Long etxid1 = Conversions.getSeededLongFromString(file_nid + "txid1");
	            		if(hasRelon(etxid1)) {
	            			deleteRelon(etxid1);
	                	}
	                    // txid 1 - instance of be_nid
	                    RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(
	                        Consts.NID_FILE, (byte)1, etxid1, file_nid, (byte)1,
	                        Consts.NID_INST, (byte)1, be_nid);
	                    if (rel1 != null) fileNDE.addLocalRel(rel1);
	                    
	                    healed.addProperty("mimetype", mimeStr);
	                    // be is reported as an unsigned string, like the other nids in responses.
	                    healed.addProperty("be", Conversions.getUnsignedString(be_nid));
	                }
	    }
		
		// The key and IV are each filled only when missing and only when both their data and nonce
		// fields are present. addEncryptedMediaKey and addEncryptedIV would replace existing rows
		// themselves, so this missing-value test is what keeps a stored key from being overwritten
		// here.
		boolean mediaKeyMissing = (fileNDE.getEncryptedKeyData() == null || fileNDE.getEncryptedKeyData().isEmpty());
	    if (mediaKeyMissing && Helpers.jsonExists(json, "encrypted_media_key_data") && Helpers.jsonExists(json, "encrypted_media_key_nonce")) {
	        String d = json.get("encrypted_media_key_data").getAsString();
	        String n = json.get("encrypted_media_key_nonce").getAsString();
	        LOCALRELONHELPER.addEncryptedMediaKey(fileNDE, file_nid, d, n);
	        healed.addProperty("encrypted_media_key", true);
	    }
	    
	    //fill in the encrypted IV if the file is missing it
	    boolean ivMissing = (fileNDE.getEncryptedIVData() == null || fileNDE.getEncryptedIVData().isEmpty());
	    if (ivMissing && Helpers.jsonExists(json, "encrypted_iv_data") && Helpers.jsonExists(json, "encrypted_iv_nonce")) {
	        String d = json.get("encrypted_iv_data").getAsString();
	        String n = json.get("encrypted_iv_nonce").getAsString();
	        LOCALRELONHELPER.addEncryptedIV(fileNDE, file_nid, d, n);
	        healed.addProperty("encrypted_iv", true);
	    }
	    

		// The file is loaded again so the returned relons come from storage after all the writes
		// above, not from the copy changed in memory.
		AnneFileNDE afr = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
		JsonObject resp = new JsonObject();
		resp.addProperty("success", true);
	    resp.addProperty("nid", Conversions.getUnsignedString(file_nid));
	    resp.add("healed", healed);
	    resp.add("relons", afr.getRelonsReturnerJO());
	    return resp;
	}
	    
    /**
     * Returns the stored relons of one ghost file to a user who passes checkGhostFileAccess. The
     * file may be named by file_nid or by nid. file_nid wins when both are present, and the
     * response echoes the nid string exactly as sent rather than a normalised form.
     */
    public static JsonObject getGhostOuts(JsonObject json) {
    	JsonElement rez = GhostNetHandlers.handleAuth(json);
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			logger.warn("(LOCALRELONHELPER) getGhostOuts bad auth");
			return (JsonObject)rez;
		}
		JsonObject authObj = (JsonObject) rez;
		if(!Helpers.jsonExists(authObj, "user_nid")) {
			return JSON.bad("handleAuth did not return user_nid");
		}
		
		Long user_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());
		
		if(!Helpers.jsonExists(json, "file_nid") && !Helpers.jsonExists(json, "nid")) {
			return JSON.bad("must include file_nid in getGhostOuts");
		}
		String fileNidStr = Helpers.jsonExists(json, "file_nid") ? json.get("file_nid").getAsString() : json.get("nid").getAsString();
        Long file_nid = Conversions.getSignedLong(fileNidStr);
		
		AnneFileNDE afr = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
		// An empty record is treated like a missing one: the nid has no relons in this node's
		// ghost store.
		if(afr == null || afr.isEmpty) {
			logger.info("that afr {} is empty (aka doesn't exist in this ghostnet)", file_nid);
			return JSON.bad("file neuron not found in getGhostOuts");
		}
		
		ACCESS_RESULT acc = checkGhostFileAccess(afr, user_nid);
        if (!acc.allowed) {
        	// Each denial goes to the antor log with user, file and reason before the reason is
        	// returned to the caller.
        	NetworkParametersAnneBase.getInstance().antorLog("getGhostOuts DENIED: " + user_nid + " on " + file_nid + " (" + acc.reason + ")");
            return JSON.bad(acc.reason);
        }
        
        JsonObject resp = new JsonObject();
	    resp.addProperty("success", true);
	    resp.addProperty("nid", fileNidStr);
	    resp.add("relons", afr.getRelonsReturnerJO());
	    return resp;
	}
    
    /**
     * Adds a ghost-access grant for to_nid on an existing file, and optionally records the
     * recipient's pubkey. Anyone who can read the file may grant, except that a non-author cannot
     * pass on a self-destruct file. max_views and expires_at are applied only when the caller is
     * the author. Each add helper skips a row it already has, so repeating the call with the same
     * inputs writes nothing new.
     */
    public static JsonObject grantExistingAccess(JsonObject json) {
        JsonElement rez = GhostNetHandlers.handleAuth(json);
        if (!((JsonObject) rez).get("success").getAsBoolean()) {
            logger.warn("(LOCALRELONHELPER) grantExistingAccess bad auth");
            return (JsonObject) rez;
        }
        JsonObject authObj = (JsonObject) rez;
        if (!Helpers.jsonExists(authObj, "user_nid")) {
            return JSON.bad("handleAuth did not return user_nid");
        }
        Long from_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());

        if (!Helpers.jsonExists(json, "existing_ghost_file_nid")) {
            return JSON.bad("must include existing_ghost_file_nid in grantExistingAccess");
        }
        if (!Helpers.jsonExists(json, "to_nid")) {
            return JSON.bad("must include to_nid in grantExistingAccess");
        }

        Long file_nid = Conversions.getSignedLong(json.get("existing_ghost_file_nid").getAsString());
        Long to_nid = Conversions.getSignedLong(json.get("to_nid").getAsString());
        String toPubkey = Helpers.jsonExists(json, "to_pubkey") ? json.get("to_pubkey").getAsString() : null;
        // max_views is kept as text because addMaxviewsRelon stores it in to_s.
        String maxViews = Helpers.jsonExists(json, "max_views") ? String.valueOf(json.get("max_views").getAsString()) : null;
        String expiresAt = Helpers.jsonExists(json, "expires_at") ? json.get("expires_at").getAsString() : null;

        AnneFileNDE fileNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
        if (fileNDE == null) {
            return JSON.bad("file neuron not found in grantExistingAccess");
        }

        ACCESS_RESULT acc = checkGhostFileAccess(fileNDE, from_nid);
        if (!acc.allowed) {
            return JSON.bad("no access to this file: " + acc.reason);
        }

        // A reader of a self-destruct file other than its author is refused here, even though the
        // access check above let them read it.
        if (acc.isSelfDestruct && !acc.isAuthor) {
            return JSON.bad("cannot grant access to a self-destruct file you don't own");
        }
        // Redlisted targets are refused before anything is written.
        if (TheMother.getInstance().isRedlistedNid(to_nid)) {
            return JSON.bad("target nid is redlisted");
        }

        // The grant seed includes to_nid, so granting a second recipient adds a second row rather
        // than replacing the first.
        addGhostAccessRelon(fileNDE, file_nid, to_nid);
        if (toPubkey != null && !toPubkey.isEmpty()) {
            addPubKeyRelon(fileNDE, file_nid, toPubkey);
        }
        // addMaxviewsRelon and addExpiresAtRelon skip an existing row, so a later grant cannot
        // change a limit or expiry already stored on the file.
        if (acc.isAuthor && maxViews != null && !maxViews.isEmpty()) {
            addMaxviewsRelon(fileNDE, file_nid, String.valueOf(maxViews));
        }
        if (acc.isAuthor && expiresAt != null && !expiresAt.isEmpty()) {
            addExpiresAtRelon(fileNDE, file_nid, expiresAt);
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("success", true);
        resp.addProperty("nid", json.get("existing_ghost_file_nid").getAsString());
        resp.addProperty("to_nid", json.get("to_nid").getAsString());
        resp.add("relons", fileNDE.getRelonsReturnerJO());
        return resp;
    }

    /**
     * Gives to_nid a private copy of a file the caller authored. The stored folder is duplicated
     * under a new nid, the caller becomes the copy's author, and both the caller and to_nid
     * receive ghost access. The source's total ant count, encrypted media key and encrypted IV are
     * then copied over. max_views and expires_at go onto the copy without a separate author test,
     * because only the author gets past the checks above.
     */
    public static JsonObject copyExistingForPeer(JsonObject json) {
        JsonElement rez = GhostNetHandlers.handleAuth(json);
        if (!((JsonObject) rez).get("success").getAsBoolean()) {
            logger.warn("(LOCALRELONHELPER) copyExistingForPeer bad auth");
            return (JsonObject) rez;
        }
        JsonObject authObj = (JsonObject) rez;
        if (!Helpers.jsonExists(authObj, "user_nid")) {
            return JSON.bad("handleAuth did not return user_nid");
        }
        Long from_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());

        if (!Helpers.jsonExists(json, "source_ghost_file_nid")) {
            return JSON.bad("must include source_ghost_file_nid in copyExistingForPeer");
        }
        if (!Helpers.jsonExists(json, "to_nid")) {
            return JSON.bad("must include to_nid in copyExistingForPeer");
        }

        Long source_nid = Conversions.getSignedLong(json.get("source_ghost_file_nid").getAsString());
        Long to_nid = Conversions.getSignedLong(json.get("to_nid").getAsString());
        String toPubkey = Helpers.jsonExists(json, "to_pubkey") ? json.get("to_pubkey").getAsString() : null;
        // The defaults make duplicateGhostFile store the copy as a plain NID_FILE named "file"
        // with extension "enc", since that name has no dot.
        String fileName = Helpers.jsonExists(json, "fileName") ? json.get("fileName").getAsString() : "file";
        String fileType = Helpers.jsonExists(json, "fileType") ? json.get("fileType").getAsString() : "application/octet-stream";
        String maxViews = Helpers.jsonExists(json, "max_views") ? String.valueOf(json.get("max_views").getAsString()) : null;
        String expiresAt = Helpers.jsonExists(json, "expires_at") ? json.get("expires_at").getAsString() : null;

        AnneFileNDE sourceNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(source_nid);
        if (sourceNDE == null) {
            return JSON.bad("source file neuron not found in copyExistingForPeer");
        }

        ACCESS_RESULT acc = checkGhostFileAccess(sourceNDE, from_nid);
        if (!acc.allowed) {
            return JSON.bad("no access to source file: " + acc.reason);
        }
        // Readers who are not the author are refused even when they have access, so only an author
        // can create per-recipient copies.
        if (!acc.isAuthor) {
            return JSON.bad("only the author may copy this file");
        }
        if (TheMother.getInstance().isRedlistedNid(to_nid)) {
            return JSON.bad("target nid is redlisted");
        }

        // duplicateGhostFile writes the copy's folder and its base relons; null means the source
        // folder was missing or a step threw.
        Long new_nid = duplicateGhostFile(source_nid, fileName, fileType, from_nid);
        if (new_nid == null) {
            return JSON.bad("duplication failed in copyExistingForPeer");
        }

        // The copy is loaded from storage, so the relons added below go onto a record that already
        // holds the base relons.
        AnneFileNDE newNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(new_nid);
        if (newNDE == null) {
            return JSON.bad("new file neuron not found after duplication");
        }

        // The copy's author and grants are seeded from the new nid, so they are separate from the
        // source file's rows and can be removed without touching them.
        addAuthorRelon(newNDE, new_nid, from_nid);
        addGhostAccessRelon(newNDE, new_nid, from_nid);
        addGhostAccessRelon(newNDE, new_nid, to_nid);
        if (toPubkey != null && !toPubkey.isEmpty()) {
            addPubKeyRelon(newNDE, new_nid, toPubkey);
        }

        String dataVal = sourceNDE.getEncryptedKeyData();
        String nonceVal = sourceNDE.getEncryptedKeyNonce();
        String iv_dataVal = sourceNDE.getEncryptedIVData();
        String iv_nonceVal = sourceNDE.getEncryptedIVNonce();
        int ta = sourceNDE.getTotalAnts();
        // Total ants is copied only when positive. The key and IV are each copied only when both
        // their data and nonce are non-null on the source.
        if (ta > 0) {
            addTotalAntsRelon(newNDE, new_nid, ta);
        }
        if (dataVal != null && nonceVal != null) {
            addEncryptedMediaKey(newNDE, new_nid, dataVal, nonceVal);
        }
        if (iv_dataVal != null && iv_nonceVal != null) {
            addEncryptedIV(newNDE, new_nid, iv_dataVal, iv_nonceVal);
        }
        if (maxViews != null && !maxViews.isEmpty()) {
            addMaxviewsRelon(newNDE, new_nid, String.valueOf(maxViews));
        }
        if (expiresAt != null && !expiresAt.isEmpty()) {
            addExpiresAtRelon(newNDE, new_nid, expiresAt);
        }

        JsonObject resp = new JsonObject();
        resp.addProperty("success", true);
        resp.addProperty("nid", Conversions.getUnsignedString(new_nid));
        resp.addProperty("source_nid", json.get("source_ghost_file_nid").getAsString());
        resp.addProperty("to_nid", json.get("to_nid").getAsString());
        resp.add("relons", newNDE.getRelonsReturnerJO());
        return resp;
    }
    
    /**
     * Copies a local-only file folder to a fresh random nid and writes the copy's base relons:
     * instance class, name, size, mimetype text and extension. Author, access and key relons are
     * left to the caller. Returns the new nid, or null when the source folder is missing or any
     * step throws.
     */
    public static Long duplicateGhostFile(Long source_nid, String fileName, String fileType, Long from_nid) {
        try {
            long new_nid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
            Path srcFolder = a2aFileHelper.getLocalOnlyFolder(source_nid);
            Path dstFolder = a2aFileHelper.getLocalOnlyFolder(new_nid);

            File srcDir = srcFolder.toFile();
            File dstDir = dstFolder.toFile();
            if (!srcDir.exists()) {
                System.out.println("(duplicateGhostFile) source folder missing: " + srcDir.getAbsolutePath());
                return null;
            }
            // The destination folder is created on demand; a nid that is already in use would have
            // its folder reused.
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }

            final String srcNidStr = Conversions.getUnsignedString(source_nid);
            final String dstNidStr = Conversions.getUnsignedString(new_nid);

            // Each path below the source folder is rebuilt under the destination, with every
            // occurrence of the source nid string in its relative path replaced by the new one.
            // With source 123 and new 456, "123.antor_ghost" becomes "456.antor_ghost" and
            // "123_ants/ant_123_0.enc" becomes "456_ants/ant_456_0.enc", which are the names
            // finalizeEncryptedNeuron reads.
            Files.walk(srcFolder).forEach(srcPath -> {
                try {
                    Path rel = srcFolder.relativize(srcPath);
                    String relStr = rel.toString().replace(srcNidStr, dstNidStr);
                    Path dstPath = dstFolder.resolve(relStr);

                    if (Files.isDirectory(srcPath)) {
                        Files.createDirectories(dstPath);
                    } else {
                        // Parents are created first because the walk can reach a file before the
                        // directory that holds it has been rebuilt.
                        Files.createDirectories(dstPath.getParent());
                        Files.copy(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING);

                        // Ghost descriptors are parsed and written back after the copy. The
                        // rewrite only serialises the same JSON again, so the descriptor's fields
                        // stay as in the source.
                        if (srcPath.toString().endsWith(".antor_ghost")) {
                            JsonObject ghostData;
                            try (java.io.FileReader r = new java.io.FileReader(dstPath.toFile())) {
                                ghostData = JsonParser.parseReader(r).getAsJsonObject();
                            }
                            try (java.io.FileWriter w = new java.io.FileWriter(dstPath.toFile())) {
                                w.write(ghostData.toString());
                            }
                        }
                    }
                } catch (IOException e1) {
                    // The lambda cannot throw a checked IOException, so it is wrapped; the outer
                    // catch turns it into a null return.
                    throw new java.io.UncheckedIOException(e1);
                }
            });

            AnneFileNDE newNDE = new AnneFileNDE(new_nid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
            newNDE.setName(fileName);
            // The size is the sum of every regular file in the copied folder. A file whose size
            // cannot be read counts as 0, and a failed walk leaves the total at 0.
            long totalBytes = 0L;
            try {
                totalBytes = Files.walk(dstFolder)
                        .filter(entry -> Files.isRegularFile(entry))
                        .mapToLong(path -> {
                            try { return Files.size(path); } catch (IOException e1) { return 0L; }
                        })
                        .sum();
            } catch (IOException e) {}
            newNDE.setSize(totalBytes);

            // The extension is the text after the last dot, but only when that dot is not the
            // first character: "clip.mp4" gives "mp4", while ".hidden", "file" or a null name keep
            // "enc".
            String ext = "enc";
            if (fileName != null && fileName.lastIndexOf(".") > 0) {
                ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
            newNDE.setExt(ext);

            // The fileType prefix picks the class. A null type or any other type, for example the
            // default "application/octet-stream", keeps NID_FILE.
            Long be_nid = Consts.NID_FILE;
            if (fileType != null && fileType.startsWith("video/")) {
                be_nid = Consts.NID_VID;
            } else if (fileType != null && fileType.startsWith("image/")) {
                be_nid = Consts.NID_IMG;
            } else if (fileType != null && fileType.startsWith("audio/")) {
                be_nid = Consts.NID_AUDIO;
            }

            // These seeds use the new nid with the same suffixes as makeDefaultFileRelons, so
            // later updates that recompute "txid2" or "txid4" find these rows.
            Long etxid1 = Conversions.getSeededLongFromString(new_nid + "txid1");
            RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(
                    Consts.NID_FILE, (byte) 1, etxid1, new_nid, (byte) 1, Consts.NID_INST, (byte) 1, be_nid);
            newNDE.addLocalRel(rel1);

            Long etxid2 = Conversions.getSeededLongFromString(new_nid + "txid2");
            RelonsThisAnnodeOnlyRecord rel2 = LOCALRELONHELPER.addLocalRelon(
                    Consts.NID_FILE, (byte) 1, etxid2, new_nid, (byte) 1, Consts.NID_NAME, (byte) 7, fileName);
            newNDE.addLocalRel(rel2);

            Long etxid4 = Conversions.getSeededLongFromString(new_nid + "txid4");
            // The size is stored as text with to_type 4, so it lands in to_s; getUserFootprint
            // later casts that text back to a number.
            RelonsThisAnnodeOnlyRecord rel3 = LOCALRELONHELPER.addLocalRelon(
                    Consts.NID_FILE, (byte) 1, etxid4, new_nid, (byte) 3, Consts.NID_FILE_SIZE, (byte) 4, String.valueOf(totalBytes));
            newNDE.addLocalRel(rel3);

            // The mimetype text relon is written only when a type was given; no mimetype nid relon
            // is written for copies.
            if (fileType != null) {
                Long etxid5b = Conversions.getSeededLongFromString(new_nid + "txid5b");
                RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(
                        Consts.NID_FILE, (byte) 1, etxid5b, new_nid, (byte) 3, Consts.NID_MIMETYPE, (byte) 7, fileType);
                newNDE.addLocalRel(rel4);
            }

            Long etxid8 = Conversions.getSeededLongFromString(new_nid + "txid8");
            RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(
                    Consts.NID_FILE, (byte) 1, etxid8, new_nid, (byte) 3, MEMHANDLER.extension, (byte) 7, ext);
            newNDE.addLocalRel(rel5);

            return new_nid;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Author-only switch for public access. Turning it on adds the public-access relon. Turning it
     * off deletes the row seeded from the file nid plus "public", the seed addPublicApprovalRelon
     * uses, so both directions address the same row and repeating either changes nothing.
     */
    public static JsonObject setGhostFilePublic(JsonObject json) {
	    JsonElement rez = GhostNetHandlers.handleAuth(json);
	    if(!((JsonObject) rez).get("success").getAsBoolean()) {
	        return (JsonObject)rez;
	    }
	    JsonObject authObj = (JsonObject) rez;
	    if(!Helpers.jsonExists(authObj, "user_nid")) {
	        return JSON.bad("handleAuth did not return user_nid");
	    }
	    
	    Long from_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());
	    
	    if(!Helpers.jsonExists(json, "file_nid")) {
	        return JSON.bad("must include file_nid");
	    }
	    if(!Helpers.jsonExists(json, "is_public")) {
	        return JSON.bad("must include is_public");
	    }
	    
	    Long file_nid = Conversions.getSignedLong(json.get("file_nid").getAsString());
	    // is_public must be a JSON boolean, or getAsBoolean fails to read it.
	    boolean makePublic = json.get("is_public").getAsBoolean();
	    
	    AnneFileNDE fileNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
	    if(fileNDE == null) {
	        return JSON.bad("file neuron not found");
	    }
	    
	    //public/private toggle is author-only
	    if(!LOCALRELONHELPER.isGhostNeuronAuthor(file_nid, from_nid)) {
	        return JSON.bad("only the author can change public access");
	    }
	    
	    // Recomputes the public relon's txid so the off branch can delete exactly that row.
	    Long txidP = Conversions.getSeededLongFromString(file_nid + "public");
	    
	    if(makePublic) {
	        addPublicApprovalRelon(fileNDE, file_nid);
	    } else {
	        if(hasRelon(txidP)) {
	            deleteRelon(txidP);
	        }
	    }
	    
	    //reload so the returned relons reflect the change
	    AnneFileNDE reloaded = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);
	    
	    // The response is built from the reloaded record, so is_public and relons agree with
	    // storage.
	    JsonObject resp = new JsonObject();
	    resp.addProperty("success", true);
	    resp.addProperty("nid", Conversions.getUnsignedString(file_nid));
	    resp.addProperty("is_public", makePublic);
	    resp.add("relons", reloaded.getRelonsReturnerJO());
	    return resp;
	}
    
    /**
     * Lists the relons of every ghost neuron the caller authored or was granted ghost access to,
     * paged by neuron rather than by relon. Two queries collect the nids, authored ones first,
     * into an insertion-ordered set, so a neuron both authored and granted appears once, at its
     * authored place. The page is then cut from that list, and all relons of the page's neurons
     * are fetched in one IN query.
     */
    public static JsonObject getMyGhostRelons(JsonObject json) {
        JsonElement rez = GhostNetHandlers.handleAuth(json);
        if(!((JsonObject) rez).get("success").getAsBoolean()) {
            return (JsonObject)rez;
        }
        JsonObject authObj = (JsonObject) rez;
        if(!Helpers.jsonExists(authObj, "user_nid")) {
            return JSON.bad("handleAuth did not return user_nid");
        }

        // Defaults give the first 500 neurons. For example, 1200 accessible nids with offset 500
        // and limit 500 give pageEnd 1000, has_more true and next_offset 1000; offset 1000 then
        // gives pageEnd 1200 and has_more false.
        int offset = Helpers.jsonExists(json, "offset") ? json.get("offset").getAsInt() : 0;
        int limit = Helpers.jsonExists(json, "limit") ? json.get("limit").getAsInt() : 500;

        Long from_nid = Conversions.getSignedLong(authObj.get("user_nid").getAsString());

        Set<Long> authoredNids = new java.util.LinkedHashSet<>();
        Set<Long> accessNids = new java.util.LinkedHashSet<>();
        Set<Long> accessibleNids = new java.util.LinkedHashSet<>();

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();

            // Each result set and statement is closed by hand before the next query, because the
            // single rs and pstmt variables are reassigned for the second query.
            pstmt = conn.prepareStatement("SELECT DISTINCT from_nid FROM ghost_relons WHERE reln = ? AND to_a = ? ORDER BY from_nid ASC");
            pstmt.setLong(1, Consts.NID_AUTHOR);
            pstmt.setLong(2, from_nid);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long n = rs.getLong("from_nid");
                authoredNids.add(n);
                // Each nid goes both into its own source set and into the combined set; the
                // authored set later decides whether owned_by is added.
                accessibleNids.add(n);
            }
            rs.close();
            pstmt.close();

            pstmt = conn.prepareStatement("SELECT DISTINCT from_nid FROM ghost_relons WHERE reln = ? AND to_a = ? ORDER BY from_nid ASC");
            pstmt.setLong(1, Consts2.NID_GHOST_ACCESS);
            pstmt.setLong(2, from_nid);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long n = rs.getLong("from_nid");
                accessNids.add(n);
                accessibleNids.add(n);
            }
            rs.close();
            pstmt.close();

        } catch (SQLException e) {
            // A failure here is only printed, and the method goes on with the nids collected so
            // far, possibly none.
            e.printStackTrace();
        } finally {
            LOCALRELONHELPER.closeQuietly(conn, pstmt, rs);
        }

        JsonObject resp = new JsonObject();
        JsonArray relonsArr = new JsonArray();

        // With no accessible neurons the caller gets an empty page marked good, not an error.
        if (accessibleNids.isEmpty()) {
            resp.add("result", relonsArr);
            resp.addProperty("results", 0);
            resp.addProperty("status", "good");
            resp.addProperty("has_more", false);
            resp.addProperty("next_offset", 0);
            return resp;
        }

        java.util.List<Long> allNids = new java.util.ArrayList<>(accessibleNids);
        int totalNids = allNids.size();
        int pageEnd = Math.min(offset + limit, totalNids);

        // An offset past the end or a non-positive limit returns an empty page with has_more false
        // and next_offset equal to the total.
        if (offset >= totalNids || limit <= 0) {
            resp.add("result", relonsArr);
            resp.addProperty("results", 0);
            resp.addProperty("status", "good");
            resp.addProperty("has_more", false);
            resp.addProperty("next_offset", totalNids);
            return resp;
        }

        // The page is a view of the full list from offset up to but not including pageEnd.
        java.util.List<Long> nidList = allNids.subList(offset, pageEnd);

        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < nidList.size(); i++) {
            if (i > 0) inClause.append(",");
            inClause.append("?");
        }

        // One placeholder per nid on the page, bound below in the same order.
        String sql2 = "SELECT * FROM ghost_relons WHERE from_nid IN (" + inClause + ")";
        try {
            // A second connection is taken because the first was closed in the earlier finally
            // block.
            conn = getConnection();
            pstmt = conn.prepareStatement(sql2);
            for (int i = 0; i < nidList.size(); i++) {
                pstmt.setLong(i + 1, nidList.get(i));
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                RelonsThisAnnodeOnlyRecord r = mapResultSetToRecord(rs);
                // Rows that relonToJO cannot render, those without from_nid or reln, are skipped
                // and not counted in results.
                if(r == null) continue;
                JsonObject relJO = relonToJO(r);
                if(relJO == null) continue;
                relonsArr.add(relJO);

                // owned_by is added only to relons of neurons the caller authored; relons of
                // granted neurons carry no owner field.
                Long file_nid = r.getFromNid();
                Long ownerNid = null;
                if (authoredNids.contains(file_nid)) {
                    ownerNid = from_nid;
                    relJO.addProperty("owned_by", Conversions.getUnsignedString(ownerNid));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            LOCALRELONHELPER.closeQuietly(conn, pstmt, rs);
        }

        resp.add("result", relonsArr);
        resp.addProperty("results", relonsArr.size());
        resp.addProperty("status", "good");
        // has_more is true while neurons remain after this page, and next_offset is where the next
        // page should start.
        resp.addProperty("has_more", pageEnd < totalNids);
        resp.addProperty("next_offset", pageEnd);
        return resp;
    }
	    
	    
	    
	    
	    /**
	     * Get relons for multiple ghost file NIDs, grouped per file.
	     */
	    public static JsonObject processGhostFileRelons(List<Long> fileNids) {
	        JsonObject resp = new JsonObject();
	        JsonArray filesArr = new JsonArray();

	        // A null or empty list returns success with an empty files array and no query.
	        if (fileNids == null || fileNids.isEmpty()) {
	            resp.addProperty("success", true);
	            resp.add("files", filesArr);
	            return resp;
	        }

	        StringBuilder inClause = new StringBuilder();
	        for (int i = 0; i < fileNids.size(); i++) {
	            if (i > 0) inClause.append(",");
	            inClause.append("?");
	        }

	        String sql = "SELECT * FROM ghost_relons WHERE from_nid IN (" + inClause + ")";

	        // Rows are grouped by from_nid in a map. The output loop below follows the input list
	        // instead, so files come out in the caller's order.
	        Map<Long, JsonArray> grouped = new LinkedHashMap<>();
	        Connection conn = null;
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        try {
	            conn = getConnection();
	            pstmt = conn.prepareStatement(sql);
	            for (int i = 0; i < fileNids.size(); i++) {
	                pstmt.setLong(i + 1, fileNids.get(i));
	            }
	            rs = pstmt.executeQuery();
	            while (rs.next()) {
	                RelonsThisAnnodeOnlyRecord r = mapResultSetToRecord(rs);
	                if(r == null) continue;
	                JsonObject relJO = relonToJO(r);
	                if(relJO == null) continue;
	                // Rows are appended to their neuron's bucket in the order the database returns
	                // them; the query has no ORDER BY.
	                JsonArray bucket = grouped.get(r.getFromNid());
	                if (bucket == null) {
	                    bucket = new JsonArray();
	                    grouped.put(r.getFromNid(), bucket);
	                }
	                bucket.add(relJO);
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	            closeQuietly(conn, pstmt, rs);
	        }

	        // Every input nid gets an entry, and one with no rows gets an empty relons array. A
	        // nid listed twice yields two entries sharing the same bucket.
	        for (Long nid : fileNids) {
	            JsonObject fileEntry = new JsonObject();
	            fileEntry.addProperty("nid", Conversions.getUnsignedString(nid));
	            JsonArray bucket = grouped.get(nid);
	            fileEntry.add("relons", bucket != null ? bucket : new JsonArray());
	            filesArr.add(fileEntry);
	        }

	        resp.addProperty("success", true);
	        resp.add("files", filesArr);
	        return resp;
	    }

	    /**
	     * Renders one relon in the client JSON shape, with nids as unsigned strings; returns null
	     * when from_nid or reln is missing. Nid targets are also written under the key to_s, so
	     * clients read one key for either kind of target, and Consts.isToA__Type picks which
	     * column supplies it. height goes out as time, firstseen as epoch milliseconds, and
	     * sys_ref_txid and annies only when non-zero.
	     */
	    public static JsonObject relonToJO(RelonsThisAnnodeOnlyRecord r) {
	        if(r == null) return null;

	        JsonObject jObj = new JsonObject();

	        jObj.addProperty("txid", Conversions.getUnsignedString(r.getTransactionId()));

	        Byte ntype = r.getNtype();
	        if(ntype != null) jObj.addProperty("ntype", ntype);

	        Long be = r.getBe();
	        if(be != null) jObj.addProperty("be", Conversions.getUnsignedString(be));

	        Long from_nid = r.getFromNid();
	        if(from_nid == null) return null;
	        jObj.addProperty("from_nid", Conversions.getUnsignedString(from_nid));

	        Byte type = r.getType();
	        if(type != null) jObj.addProperty("type", type);

	        Long reln = r.getReln();
	        if(reln == null) return null;
	        jObj.addProperty("reln", Conversions.getUnsignedString(reln));

	        Byte to_type = r.getToType();
	        if(to_type != null) jObj.addProperty("to_type", to_type);
	        // A nid-type target with no to_a, or a text target with no to_s, simply omits to_s.
	        if(Consts.isToA__Type(to_type)) {
	            Long to_a = r.getToA();
	            if(to_a != null) jObj.addProperty("to_s", Conversions.getUnsignedString(to_a));
	        } else {
	            String to_s = r.getToS();
	            if(to_s != null) jObj.addProperty("to_s", to_s);
	        }

	        jObj.addProperty("time", r.getHeight());

	        LocalDateTime ldt = r.getFirstseenTis();
	        if(ldt != null) {
	            // The stored local time is read in the system default zone before conversion, so
	            // moving the node to another zone shifts the value it reports.
	            jObj.addProperty("firstseen", ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	        }

	        Long sys_ref_txid = r.getSysRefTxid();
	        if(sys_ref_txid != null && sys_ref_txid != 0L) {
	            jObj.addProperty("sys_ref_txid", Conversions.getUnsignedString(sys_ref_txid));
	        }

	        Long annies = r.getAnnies();
	        if(annies != null && annies != 0L) {
	            jObj.addProperty("annies", annies);
	        }

	        // Every rendered relon is flagged as coming from the ghost store, which tells it apart
	        // from relons produced elsewhere.
	        jObj.addProperty("ghostnet", true);
	        jObj.addProperty("rorigin", (byte) 7);

	        return jObj;
	    }

    /**
     * Returns true when the txid exists, and null both when it does not and when the query fails.
     * It never returns false, so callers must compare with Boolean.TRUE or test for null rather
     * than unbox it.
     */
    public static Boolean relonExists(Long txid) {
        String sql = "SELECT * FROM ghost_relons WHERE transaction_id = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, txid);
            rs = pstmt.executeQuery();
            
            if (!rs.next()) {
                return null; // No record found
            }
            return true;
            
        } catch (SQLException e) {
            e.printStackTrace();
            return null; 
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
    
    /**
     * The full row for one txid, or null when it is absent or the query fails.
     */
    public static RelonsThisAnnodeOnlyRecord getRelon(Long txid) {
        String sql = "SELECT * FROM ghost_relons WHERE transaction_id = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, txid);
            rs = pstmt.executeQuery();
            
            if (!rs.next()) {
                return null; // No record found
            }
            return mapResultSetToRecord(rs);
            
        } catch (SQLException e) {
            e.printStackTrace();
            return null; 
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
    
    
    
    /**
     * get all file NIDs that this user_nid has created
     * includes images, files, videos, audios
     */
	public static List<Long> getFileNidsByAuthor(Long user_nid) {

	    java.util.List<Long> bes = java.util.Arrays.asList(Consts.NID_IMG, Consts.NID_FILE, Consts.NID_VID, Consts.NID_AUDIO);
	    java.util.List<Long> results = new java.util.ArrayList<>();

	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {
	        conn = getConnection();
	        // The subquery finds neurons with an author relon pointing at user_nid. The outer
	        // query keeps those that also have any relon whose be is one of the four file classes,
	        // so authored neurons that are not files are left out.
	        String sql =
	                "SELECT DISTINCT from_nid "
	              + "FROM ghost_relons "
	              + "WHERE be IN (?,?,?,?) "
	              + "AND from_nid IN ("
	              + "SELECT from_nid "
	              + "FROM ghost_relons "
	              + "WHERE reln = ? AND to_a = ?"
	              + ")";

	        pstmt = conn.prepareStatement(sql);
	        pstmt.setLong(1, bes.get(0));
	        pstmt.setLong(2, bes.get(1));
	        pstmt.setLong(3, bes.get(2));
	        pstmt.setLong(4, bes.get(3));
	        pstmt.setLong(5, Consts.NID_AUTHOR);
	        pstmt.setLong(6, user_nid);

	        rs = pstmt.executeQuery();

	        while (rs.next()) {
	            results.add(rs.getLong("from_nid"));
	        }

	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	        closeQuietly(conn, pstmt, rs);
	    }

	    return results;
	}

    
    /**
     * get all file NIDs that have been shared with this user_nid
     * includes images, files, videos, audios
     */
	public static List<Long> getFileNidsSharedWith(Long user_nid) {

	    java.util.List<Long> bes = java.util.Arrays.asList(Consts.NID_IMG, Consts.NID_FILE, Consts.NID_VID, Consts.NID_AUDIO);
	    java.util.List<Long> results = new java.util.ArrayList<>();

	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {
	        conn = getConnection();
	        // Same shape as getFileNidsByAuthor with the ghost-access reln in place of author. A
	        // file the user authored appears only if the user was also granted access to it, as
	        // copyExistingForPeer does.
	        String sql =
	                "SELECT DISTINCT from_nid "
	              + "FROM ghost_relons "
	              + "WHERE be IN (?,?,?,?) "
	              + "AND from_nid IN ("
	              + "SELECT from_nid "
	              + "FROM ghost_relons "
	              + "WHERE reln = ? AND to_a = ?"
	              + ")";

	        pstmt = conn.prepareStatement(sql);
	        pstmt.setLong(1, bes.get(0));
	        pstmt.setLong(2, bes.get(1));
	        pstmt.setLong(3, bes.get(2));
	        pstmt.setLong(4, bes.get(3));
	        pstmt.setLong(5, Consts2.NID_GHOST_ACCESS);
	        pstmt.setLong(6, user_nid);

	        rs = pstmt.executeQuery();

	        while (rs.next()) {
	            results.add(rs.getLong("from_nid"));
	        }

	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	        closeQuietly(conn, pstmt, rs);
	    }

	    return results;
	}

    /**
     * get ALL file NIDs in the ghost
     * includes images, files, videos, audios
     */
    public static List<Long> getAllFileNids() {
        java.util.List<Long> bes = java.util.Arrays.asList(Consts.NID_IMG, Consts.NID_FILE, Consts.NID_VID, Consts.NID_AUDIO);

        // Every neuron with at least one relon in a file class, in whatever order the database
        // returns.
        String sql = "SELECT DISTINCT from_nid "
                   + "FROM ghost_relons "
                   + "WHERE be IN (";

        // One placeholder per class; the loop below binds the classes in the same order.
        for (int i = 0; i < bes.size(); i++) {
            sql += (i > 0 ? "," : "") + "?";
        }
        sql += ")";

        java.util.List<Long> results = new java.util.ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < bes.size(); i++) {
                pstmt.setLong(i + 1, bes.get(i));
            }

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(rs.getLong("from_nid"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * get all from_nids with a specific Be_nid (images, files, videos etc)
     */
    public static List<Long> getAllBe(Long be_nid) {
        // Distinct neurons with any relon of the given be class.
        String sql = "SELECT DISTINCT from_nid FROM ghost_relons WHERE be = ?";

        List<Long> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, be_nid);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(rs.getLong("from_nid"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * Every row with this relation, across all neurons, unordered.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllWithReln(Long reln_nid) {
        String sql = "SELECT * FROM ghost_relons WHERE reln = ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, reln_nid);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }

    /**
     * Like the one-argument form, but only rows whose stored height is at or below h_filter. The
     * height is the value addLocalRelon took from ANNE.getHeight() when it inserted the row.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllWithReln(Long reln_nid, int h_filter) {
        String sql = "SELECT * FROM ghost_relons WHERE reln = ? AND height <= ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, reln_nid);
            pstmt.setInt(2, h_filter);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * Rows that have both this be class and this relation.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllBe_rels(Long be_nid, Long reln_nid) {
        String sql = "SELECT * FROM ghost_relons WHERE be = ? AND reln = ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, be_nid);
            pstmt.setLong(2, reln_nid);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * All relons of one neuron, oldest first by firstseen_tis.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllFrom(Long nid) {
        String sql = "SELECT * FROM ghost_relons WHERE from_nid = ? ORDER BY firstseen_tis ASC";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, nid);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * One neuron's relons for a single relation, oldest first.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllFromWith(Long nid, Long reln) {
        String sql = "SELECT * FROM ghost_relons WHERE from_nid = ? AND reln = ? ORDER BY firstseen_tis ASC";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, nid);
            pstmt.setLong(2, reln);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * this will return ONLY the FIRST row found.
     */
    public static RelonsThisAnnodeOnlyRecord getFromWith(Long nid, Long reln) {
        String sql = "SELECT * FROM ghost_relons WHERE from_nid = ? AND reln = ? ORDER BY firstseen_tis ASC";

        // try-with-resources closes the connection and statement even on the early return of the
        // first row.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, nid);
            pstmt.setLong(2, reln);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToRecord(rs);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static RelonsThisAnnodeOnlyRecord getFromWithTo(Long nid, Long reln, Long to_a) {
        // The earliest row for this neuron, relation and nid target, or null.
        String sql = "SELECT * FROM ghost_relons WHERE from_nid = ? AND reln = ? AND to_a = ? ORDER BY firstseen_tis ASC";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, nid);
            pstmt.setLong(2, reln);
            pstmt.setLong(3, to_a);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapResultSetToRecord(rs);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Substring search over to_s. The input is wrapped in % on both sides, so "cat" matches
     * "concatenate"; rows whose target is a nid have no to_s and never match.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getNakedTextWV(String input, ArrayList<Long> wordVariants) {
        String sql = "SELECT * FROM ghost_relons WHERE to_s LIKE ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, "%" + input + "%");

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * The same substring match, narrowed to one be class.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getByTextAndBe(String text, Long be_nid) {
        String sql = "SELECT * FROM ghost_relons WHERE to_s LIKE ? AND be = ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, "%" + text + "%");
            pstmt.setLong(2, be_nid);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * Exact to_s match within one be class. Returns the first from_nid found, or null when there
     * is none or the query fails.
     */
    public static Long getNidByTextAndBe(String text, Long be_nid) {
        String sql = "SELECT DISTINCT from_nid FROM ghost_relons WHERE be = ? AND to_s = ? LIMIT 1";

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, be_nid);
            pstmt.setString(2, text);

            rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getLong("from_nid");
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
    
    /**
     * Every relon of the listed neurons in one IN query; a null or empty list returns an empty
     * result without a query.
     */
    public static Collection<RelonsThisAnnodeOnlyRecord> getAllFileLocalRelons(List<Long> nids) {
        if (nids == null || nids.isEmpty()) {
            return new ArrayList<>();
        }

        StringBuilder sql = new StringBuilder("SELECT * FROM ghost_relons WHERE from_nid IN (");
        for (int i = 0; i < nids.size(); i++) sql.append(i > 0 ? ",?" : "?");
        sql.append(")");

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql.toString());
            for (int i = 0; i < nids.size(); i++) {
                pstmt.setLong(i + 1, nids.get(i));
            }

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }
    
    /**
     * Renames a local nid to new_nid wherever it appears as to_a, from_nid or reln, with one
     * UPDATE per column; be is left as it is. The statements run one after another, so an error
     * partway leaves the earlier columns already renamed.
     */
    public static void updateLocalToReal_keep(Long local_nid, Long new_nid) {
        String[] updates = {
            "UPDATE ghost_relons SET to_a = ? WHERE to_a = ?",
            "UPDATE ghost_relons SET from_nid = ? WHERE from_nid = ?",
            "UPDATE ghost_relons SET reln = ? WHERE reln = ?"
        };

        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            for (String sql : updates) {
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, new_nid);
                pstmt.setLong(2, local_nid);
                pstmt.executeUpdate();
                pstmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
    
    /**
     * Deletes every row that names the nid as source, relation or nid target. Rows that mention it
     * only in be or in to_s text stay.
     */
    public static void nukeLocalNeuron(Long nid) {
        String sql = "DELETE FROM ghost_relons WHERE from_nid = ? OR reln = ? OR to_a = ?";

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, nid);
            pstmt.setLong(2, nid);
            pstmt.setLong(3, nid);
            
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
    
    /**
     * Removes the relon with this txid, then every row of to_type 2 that holds the txid in to_a. A
     * null txid is ignored, and a txid with no rows deletes nothing.
     */
    public static void deleteRelon(Long txid) {
        if (txid == null) return;
        String sql1 = "DELETE FROM ghost_relons WHERE transaction_id = ?";
        String sql2 = "DELETE FROM ghost_relons WHERE to_type = ? AND to_a = ?";

        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            
            pstmt = conn.prepareStatement(sql1);
            pstmt.setLong(1, txid);
            pstmt.executeUpdate();
            // The first statement is closed before pstmt is reassigned, so the finally block only
            // has to close the second.
            pstmt.close(); // Close first statement before opening another
            
            pstmt = conn.prepareStatement(sql2);
            pstmt.setByte(1, (byte) 2);
            pstmt.setLong(2, txid);
            pstmt.executeUpdate();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
    
    /**
     * Batch form of deleteRelon: both deletes run once over the whole list, and debugstr is only
     * added to the log line.
     */
    public static void deleteRelons(ArrayList<Long> delete_txid_on_success, String debugstr) {
        if (delete_txid_on_success == null || delete_txid_on_success.isEmpty()) {
            return; // Nothing to do
        }
        
        // Both statements get one placeholder per txid. With three txids, sql1 binds them at
        // positions 1 to 3, while sql2 binds to_type at 1 and the txids at 2 to 4, hence the i + 2
        // below.
        StringBuilder sql1 = new StringBuilder("DELETE FROM ghost_relons WHERE transaction_id IN (");
        StringBuilder sql2 = new StringBuilder("DELETE FROM ghost_relons WHERE to_type = ? AND to_a IN (");
        
        for (int i = 0; i < delete_txid_on_success.size(); i++) {
            sql1.append(i > 0 ? ",?" : "?");
            sql2.append(i > 0 ? ",?" : "?");
        }
        sql1.append(")");
        sql2.append(")");

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = getConnection();
            
            // First delete by transaction_id
            pstmt = conn.prepareStatement(sql1.toString());
            for (int i = 0; i < delete_txid_on_success.size(); i++) {
                pstmt.setLong(i + 1, delete_txid_on_success.get(i));
            }
            // The logged count covers only the delete by transaction_id, not the rows removed by
            // the to_type 2 pass.
            int deleted = pstmt.executeUpdate();
            CDEBUG.printf(CDEBUG.RED, "deleted " + deleted + " records " + debugstr);
            
            pstmt.close(); // Close first statement before opening another
            
            // Then delete by to_a matching to_type = 2
            pstmt = conn.prepareStatement(sql2.toString());
            pstmt.setByte(1, (byte) 2);
            for (int i = 0; i < delete_txid_on_success.size(); i++) {
                pstmt.setLong(i + 2, delete_txid_on_success.get(i));
            }
            pstmt.executeUpdate();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
    
    /**
     * Adds a new ghost_relons record to the database, with a txid seeded from from_nid, reln and to.
     *
     * @param be_nid       The BE_NID (unsigned)
     * @param ntype        The NTYPE
     * @param from_nid     The FROM_NID (unsigned)
     * @param type         The TYPE
     * @param reln         The RELN_NID (unsigned)
     * @param to_type      The TO_TYPE
     * @param to           The TO value (string literal if to_type != 1, numeric string otherwise)
     * @return The created record, or null if failed
     */
    public static RelonsThisAnnodeOnlyRecord addLocalRelon_randtxid(Long be_nid, Byte ntype, Long from_nid, Byte type,
                                       Long reln, Byte to_type, String to) {
    	// In the seed expression, from_nid and reln are added as numbers before string
    	// concatenation, because the first + has two long operands. From 5, reln 7 and to "x" give
    	// the seed "12x". Equal inputs give the same txid, and the insert then leaves the existing
    	// row unchanged.
    	Long emu_txid = Conversions.getSeededLongFromString(from_nid.longValue() + reln.longValue() + to);
    	return addLocalRelon(be_nid, ntype, emu_txid, from_nid, type, reln, to_type, to);
    }                                  
                                       
    /**
     * Inserts one relon and returns a record built from the arguments, not read back from the
     * table. Any null argument skips the insert and returns null. With to_type 1 the target is a
     * nid: to is parsed with getSignedLong into to_a and to_s stays null. Every other to_type
     * stores to as text in to_s and leaves to_a NULL. ON DUPLICATE KEY UPDATE turns a repeated
     * txid into a no-op, so the stored row keeps its values while the returned record shows the
     * new ones.
     */
    public static RelonsThisAnnodeOnlyRecord addLocalRelon(Long be_nid, Byte ntype, Long txid, Long from_nid, Byte type,
                                       Long reln, Byte to_type, String to) {

        // Check required arguments
        if (be_nid == null || ntype == null || txid == null || from_nid == null || type == null ||
            reln == null || to_type == null || to == null) {
        	System.out.println("missing parameters, skipping addLocalRelon");
            return null;
        }

        String sql = "INSERT INTO ghost_relons (be, ntype, transaction_id, from_nid, type, reln, to_type, to_a, to_s, height) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                   + "ON DUPLICATE KEY UPDATE transaction_id = transaction_id";

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            Long toA = null;
            String toS = null;
            if (to_type.byteValue() == 1 && to_type.byteValue() < 31) {
                toA = Conversions.getSignedLong(to);
                toS = null;
            } else {
                toA = null;
                toS = to;
            }

            // Set parameters
            int idx = 1;
            pstmt.setLong(idx++, be_nid);
            pstmt.setByte(idx++, ntype);
            pstmt.setLong(idx++, txid);
            pstmt.setLong(idx++, from_nid);
            pstmt.setByte(idx++, type);
            pstmt.setLong(idx++, reln);
            pstmt.setByte(idx++, to_type);
            if (toA != null) {
                pstmt.setLong(idx++, toA);
            } else {
                // toA is type longint unsigned NULL
                pstmt.setNull(idx++, java.sql.Types.BIGINT);
            }
            // toS is null on the nid branch, so setString writes NULL there.
            pstmt.setString(idx++, toS);
            // The height stored is the current ANNE.getHeight(). firstseen_tis is not part of this
            // insert, so the returned record has none and relonToJO leaves firstseen out for it.
            pstmt.setInt(idx++, ANNE.getHeight());

            pstmt.executeUpdate();

            // Construct returned object
            RelonsThisAnnodeOnlyRecord record = new RelonsThisAnnodeOnlyRecord();
            record.setBe(be_nid);
            record.setNtype(ntype);
            record.setTransactionId(txid);
            record.setFromNid(from_nid);
            record.setType(type);
            record.setReln(reln);
            record.setToType(to_type);
            if (toA != null) {
                record.setToA(toA);
            }
            record.setToS(toS);
            record.setHeight(ANNE.getHeight());

            return record;

        } catch (SQLException e) {
            e.printStackTrace();
            // A failed insert returns null. Most callers check for it, while the create and
            // makeDefault paths pass the result straight to addLocalRel.
            return null;
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }                            
                                       
    /**
     * Variant for nid targets: to_a is bound directly and to_s is left out of the insert. The
     * duplicate-key handling, the null guard and the returned record follow the String form.
     * Callers in this class pass to_type 1 with it.
     */
    public static RelonsThisAnnodeOnlyRecord addLocalRelon(Long be_nid, Byte ntype, Long txid, Long from_nid, Byte type,
                                       Long reln, Byte to_type, Long toA) {

        // Check required arguments
        if (be_nid == null || ntype == null || txid == null || from_nid == null || type == null ||
            reln == null || to_type == null || toA == null) {
        	System.out.println("missing parameters, skipping addLocalRelon");
            return null;
        }

        String sql = "INSERT INTO ghost_relons (be, ntype, transaction_id, from_nid, type, reln, to_type, to_a, height) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                   + "ON DUPLICATE KEY UPDATE transaction_id = transaction_id";

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            // Set parameters
            int idx = 1;
            pstmt.setLong(idx++, be_nid);
            pstmt.setByte(idx++, ntype);
            pstmt.setLong(idx++, txid);
            pstmt.setLong(idx++, from_nid);
            pstmt.setByte(idx++, type);
            pstmt.setLong(idx++, reln);
            pstmt.setByte(idx++, to_type);
            pstmt.setLong(idx++, toA);
            pstmt.setInt(idx++, ANNE.getHeight());
            pstmt.executeUpdate();

            // Construct returned object
            RelonsThisAnnodeOnlyRecord record = new RelonsThisAnnodeOnlyRecord();
            record.setBe(be_nid);
            record.setNtype(ntype);
            record.setTransactionId(txid);
            record.setFromNid(from_nid);
            record.setType(type);
            record.setReln(reln);
            record.setToType(to_type);
            record.setToA(toA);
            record.setHeight(ANNE.getHeight());

            return record;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }                                  
	
    /**
     * Reads the view count from the to_s of the first views-used row. No row, or a database error,
     * gives 0.
     */
    public static int getViewsUsed(Long file_nid) {
        String sql = "SELECT to_s FROM ghost_relons WHERE from_nid = ? AND reln = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, file_nid);
            pstmt.setLong(2, Consts2.NID_VIEWS_USED);
            rs = pstmt.executeQuery();
            
            if (!rs.next()) {
                return 0; // No record found -> return 0
            }
            return Integer.parseInt(rs.getString("to_s"));

        } catch (SQLException e) {
            e.printStackTrace();
            return 0; // Return 0 if a database error occurs
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
    
    /**
     * Raises the view count by rewriting it: read the current value, delete every views-used row
     * of the file, then add one row holding the new count. The delete is needed because
     * addViewsUsedRelon reuses the txid seeded from the file nid plus "viewsused", and with the
     * row present it would only update memory. A stored 2 becomes 3 and 3 is returned, even when
     * the delete fails.
     */
    public static int setViewsUsed(Long file_nid) {
        int currentViews = getViewsUsed(file_nid);
        int newViews = currentViews + 1;
        
        // The file record is fetched before the delete so the new row can be attached to it.
        AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

        String deleteSql = "DELETE FROM ghost_relons WHERE from_nid = ? AND reln = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(deleteSql);
            pstmt.setLong(1, file_nid);
            pstmt.setLong(2, Consts2.NID_VIEWS_USED);
            pstmt.executeUpdate();
            pstmt.close();

            addViewsUsedRelon(afile, file_nid, newViews);

        } catch (SQLException e) {
            e.printStackTrace();
            // return newViews even on failure
            return newViews;
        } finally {
            closeQuietly(conn, pstmt, null);
        }
        
        return newViews;
    }
    
    /**
     * When the row already exists, only the in-memory count on fileNDE is updated; the stored
     * value changes only through setViewsUsed's delete and re-add.
     */
    public static void addViewsUsedRelon(AnneFileNDE fileNDE, Long file_nid, int views_used) {
		Long txidA = Conversions.getSeededLongFromString(file_nid + "viewsused");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the views used relon txid:" + txidA);
			fileNDE.setViewsUsed(views_used);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, file_nid, (byte) 0, Consts2.NID_VIEWS_USED, (byte) 4, String.valueOf(views_used));
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addViewsUsedRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
    
    /**
     * Stores the expiry as text under the seed newNid + "expires". If that row exists, only the
     * in-memory expiry is set, and the stored one stays.
     */
    public static void addExpiresAtRelon(AnneFileNDE fileNDE, Long newNid, String expires_at) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "expires");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the appcode relon txid:" + txidA);
			fileNDE.setExpiresAt(expires_at);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts2.NID_EXPIRES_AT, (byte) 4, expires_at);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addExpiresAtRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
    
    /**
     * Ties a file to a cable message id under the seed file_nid + "cbmsid". An existing row is
     * kept, and only the in-memory tie-back is updated.
     */
    public static void addCableMsgId(AnneFileNDE fileNDE, Long file_nid, String cable_msg_id) {
        Long txidA = Conversions.getSeededLongFromString(file_nid + "cbmsid");
        //dupcheck
        if(LOCALRELONHELPER.hasRelon(txidA)) {
            System.out.println("already have the cable msg id relon txid:" + txidA);
            fileNDE.setCableMsgTieBack(cable_msg_id);
            return;
        }
        //end dupcheck
        //add ghost file relon
        RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, file_nid, (byte) 0, Consts2.NID_CABLE_MSG_ID, (byte) 4, cable_msg_id);
        if(rel10 != null) {
            fileNDE.addLocalRel(rel10);
        }else {
            System.out.println("(addCableMsgId) addLocalRelon failed");
        }
        //end add ghost file relon
    }
    
    /**
     * Writes the author as a nid relon under the seed newNid + "auth", the same seed
     * createGhostNeuron uses, so every path yields at most one author row per neuron. If the row
     * exists it is kept, and only fileNDE's author field is set.
     */
    public static void addAuthorRelon(AnneFileNDE fileNDE, Long newNid, Long author_nid) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "auth");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the author relon txid:" + txidA);
			fileNDE.setAuthor(author_nid);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts.NID_AUTHOR, (byte) 1, author_nid);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addAuthorRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * True only when an author relon from the neuron points at userNid. A database error counts as
	 * not author, so the handlers that check it refuse the request.
	 */
	public static Boolean isGhostNeuronAuthor(Long neuronNid, Long userNid) {
        String sql = "SELECT transaction_id FROM ghost_relons " +
                     "WHERE from_nid = ? AND reln = ? AND to_a = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, neuronNid);
            pstmt.setLong(2, Consts.NID_AUTHOR);
            pstmt.setLong(3, userNid);
            
            rs = pstmt.executeQuery();
            
            return rs.next();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
	
    /**
     * Records an access as a relon whose txid includes the block height, so each file keeps one
     * row per height and a second access at the same height is dropped. user_nid is text, and with
     * to_type 1 addLocalRelon parses it into to_a, so it must be a nid string that getSignedLong
     * accepts.
     */
    public static void addAccessedBy(AnneFileNDE fileNDE, Long newNid, String user_nid, int blockheight) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "accessby" + blockheight);
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the addAccessedBy relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts2.NID_ACCESSED_BY, (byte) 1, user_nid);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addAccessedBy) addLocalRelon failed");
		}
//end add ghost file relon
	}
    
    
	/**
	 * Looks for an antor approval relon from the neuron to the user and writes the outcome to the
	 * antor log either way; a database error counts as no approval.
	 */
	public static Boolean userHasApprovalToAntor(Long neuronNid, Long userNid) {
        String sql = "SELECT transaction_id FROM ghost_relons " +
                     "WHERE from_nid = ? AND reln = ? AND to_a = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, neuronNid);
            pstmt.setLong(2, Consts.NID_ANTOR);
            pstmt.setLong(3, userNid);
            
            rs = pstmt.executeQuery();
            boolean hasAccess = rs.next();
            

            if (!hasAccess) {
            	NetworkParametersAnneBase.getInstance().antorLog("peer " + userNid + " does NOT (fail) have access to local neuron " + neuronNid);
            }else{
            	NetworkParametersAnneBase.getInstance().antorLog("peer " + userNid + " has (success) access to local neuron " + neuronNid);
            }
            
            return hasAccess;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
	
	/**
	 * Matches exactly the row addPublicApprovalRelon writes: the access-rights relation pointing
	 * at the public-access nid.
	 */
	public static Boolean ghostFileIsPublic(Long file_nid) {
        String sql = "SELECT transaction_id FROM ghost_relons " +
                     "WHERE from_nid = ? AND reln = ? AND to_a = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, file_nid);
            pstmt.setLong(2, Consts2.NID_ACCESS_RIGHTS);
            pstmt.setLong(3, Consts2.NID_PUBLIC_ACCESS); //public access
            
            rs = pstmt.executeQuery();
            boolean hasAccess = rs.next();
            
            return hasAccess;

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }
	
	/**
	 * True when the file has a grant-group relon of type 0 and to_type 1 whose target is one of
	 * group_nids. Null or empty sets return false without a query.
	 */
	private static boolean fileTaggedWithAnyGroup(long file_nid, java.util.Set<Long> group_nids) {
	    if (group_nids == null || group_nids.isEmpty()) return false;

	    StringBuilder ph = new StringBuilder();
	    // The placeholder count equals the set size, and the values are bound below by iterating
	    // the same set, so the counts always match.
	    for (int i = 0; i < group_nids.size(); i++) {
	        if (i > 0) ph.append(",");
	        ph.append("?");
	    }

	    String sql =
	            "SELECT transaction_id FROM ghost_relons "
	          + "WHERE from_nid = ? "
	          + "  AND reln = ? "
	          + "  AND type = ? "
	          + "  AND to_type = ? "
	          + "  AND to_a IN (" + ph + ") "
	          + "LIMIT 1";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        int i = 1;
	        pstmt.setLong(i++, file_nid);
	        pstmt.setLong(i++, Consts2.NID_BOOTY_GRANT_GROUP);
	        pstmt.setByte(i++, (byte) 0);
	        pstmt.setByte(i++, (byte) 1);

	        for (Long g : group_nids) pstmt.setLong(i++, g);

	        try (ResultSet rs = pstmt.executeQuery()) {
	            return rs.next();
	        }

	    } catch (SQLException e) {
	        e.printStackTrace();
	        return false;
	    }
	}

    
    /**
     * does this user_nid have access to this created or shared ghost neuron
     * 
     * @param file_nid
     * @param userNid
     */
    public static Boolean userHasGhostAccess(Long file_nid, Long userNid) {
        // Checks direct access first, meaning a ghost-access or author relon pointing at userNid.
        // It falls back to the grant-group route only when the file has a recorded author. Unlike
        // checkGhostFileAccess, a public flag gives no access here, and an empty file is not
        // excluded from the group route. Every outcome is written to the antor log.
        String sql = "SELECT transaction_id FROM ghost_relons " +
                "WHERE from_nid = ? AND reln IN (?, ?) AND to_a = ? LIMIT 1";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, file_nid);
            pstmt.setLong(2, Consts2.NID_GHOST_ACCESS);
            pstmt.setLong(3, Consts.NID_AUTHOR);
            pstmt.setLong(4, userNid);

            rs = pstmt.executeQuery();
            boolean hasAccess = rs.next();

            if (!hasAccess) {
                BootyAccessCache.BootyAccess ba = null;
                // The file is loaded only on this fallback path, because the group route needs the
                // author nid.
                AnneFileNDE fileNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(file_nid);

                Long authorNid = null;
                if(fileNDE != null) {
                    authorNid = fileNDE.getAuthorNid();
                }
                if(authorNid != null) {
                    ba = BootyAccessCache.getUser(userNid);
                    // As in checkGhostFileAccess, admin status alone passes this test, but
                    // fileTaggedWithAnyGroup still requires a tag matching one of the user's grant
                    // groups.
                    if (ba != null && (ba.isBootyAdmin(authorNid) || !ba.grant_group_nids.isEmpty())) {

                        hasAccess = fileTaggedWithAnyGroup(file_nid, ba.grant_group_nids);
                        if (hasAccess) {
                            NetworkParametersAnneBase.getInstance().antorLog("peer " + userNid + " has (group) access to local neuron " + file_nid);
                            return true;
                        }
                    }
                }
                NetworkParametersAnneBase.getInstance().antorLog("peer " + userNid + " does NOT (fail) have access to local neuron " + file_nid);
                return false;
            } else {
                NetworkParametersAnneBase.getInstance().antorLog("peer " + userNid + " has (success) access to local neuron " + file_nid);
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
    }

    
	/**
	 * Owner relon under the seed newNid + "txid10". An existing row is left as it is, with no
	 * message and no in-memory update.
	 */
	public static void addOwnerRelon(AnneFileNDE fileNDE, Long newNid, Long owned_by) {
		Long txid10 = Conversions.getSeededLongFromString(newNid + "txid10");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txid10)) {
			return;
		}	
//end dupcheck
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txid10, newNid, (byte) 1, Consts.NID_OWNED_BY, (byte) 1, owned_by);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addOwnerRelon) addLocalRelon failed");
		}
	}
	
	/**
	 * The seed is newNid + "antorA" and does not include approved_for_nid. A file therefore holds
	 * one approval row, and a later call for any nid is skipped.
	 */
	public static void addAntorApprovalRelon(AnneFileNDE fileNDE, Long newNid, Long approved_for_nid) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "antorA");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the approve relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts.NID_ANTOR, (byte) 1, approved_for_nid);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addAntorApprovalRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * Adds the row that ghostFileIsPublic looks for and setGhostFilePublic deletes, under the seed
	 * newNid + "public"; a second call is skipped.
	 */
	public static void addPublicApprovalRelon(AnneFileNDE fileNDE, Long newNid) {
		Long txidP = Conversions.getSeededLongFromString(newNid + "public");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidP)) {
			System.out.println("already have the pubic approval relon txid:" + txidP);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidP, newNid, (byte) 0, Consts2.NID_ACCESS_RIGHTS, (byte) 1, Consts2.NID_PUBLIC_ACCESS);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addPublicApprovalRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * Finds a user's primary-image relon by recomputing the seed of addPrimaryNeuronImg.
	 * userNidLongstr must be the unsigned string form, because that method builds its seed with
	 * getUnsignedString.
	 */
	public static RelonsThisAnnodeOnlyRecord getProfileNid(String userNidLongstr) {
		Long txidP = Conversions.getSeededLongFromString("neuronImg" + userNidLongstr + "primary");
		System.out.println("looking for ghost relon txid:"+txidP);
		return getRelon(txidP);
	}
	
	/**
	 * Stores the encrypted media key as two text relons: the data under the seed "mkey" + filenid
	 * and the nonce under "mnonce" + filenid. Unlike most add helpers, an existing row is deleted
	 * and written again, so the newest key and nonce replace the old ones.
	 */
	public static void addEncryptedMediaKey(AnneFileNDE fileNDE, Long filenid, String encrypted_media_key_data, String encrypted_media_key_nonce) {
		Long txidMKEY = Conversions.getSeededLongFromString("mkey" + filenid);
		if(hasRelon(txidMKEY)) {
			System.out.println("already have the encrypted_media_key_data relon txid:" + txidMKEY);
			LOCALRELONHELPER.deleteRelon(txidMKEY);
		}
		RelonsThisAnnodeOnlyRecord relmkey = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidMKEY, filenid, (byte) 3, Consts2.NID_ENCRYPTED_KEY_DATA, (byte) 7, encrypted_media_key_data);
		if(relmkey != null) {
			fileNDE.addLocalRel(relmkey);
		}else {
			System.out.println("(addEncryptedMediaKey) addLocalRelon failed");
		}
		
		
		// The nonce is replaced on its own, so a failed data insert still leaves the new nonce
		// stored.
		Long txidMKEY_nonce = Conversions.getSeededLongFromString("mnonce" + filenid);
		if(hasRelon(txidMKEY_nonce)) {
			System.out.println("already have the encrypted_media_key_data relon txid:" + txidMKEY_nonce);
			LOCALRELONHELPER.deleteRelon(txidMKEY_nonce);
		}
		RelonsThisAnnodeOnlyRecord relnonce = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidMKEY_nonce, filenid, (byte) 3, Consts2.NID_ENCRYPTED_KEY_NONCE, (byte) 7, encrypted_media_key_nonce);
		if(relnonce != null) {
			fileNDE.addLocalRel(relnonce);
		}else {
			System.out.println("(addEncryptedMediaKey) addLocalRelon failed");
		}
	}

    /**
     * Same replace-on-write pattern as addEncryptedMediaKey, with the seeds "ivkey" + filenid for
     * the IV data and "ivnonce" + filenid for its nonce.
     */
    public static void addEncryptedIV(AnneFileNDE fileNDE, Long filenid, String encrypted_iv_data, String encrypted_iv_nonce) {
	    Long txidMKEY = Conversions.getSeededLongFromString("ivkey" + filenid);
	    if(hasRelon(txidMKEY)) {
	        System.out.println("already have the encrypted_iv_data relon txid:" + txidMKEY);
	        LOCALRELONHELPER.deleteRelon(txidMKEY);
	    }
	    RelonsThisAnnodeOnlyRecord relmkey = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidMKEY, filenid, (byte) 3, Consts2.NID_ENCRYPTED_IV_DATA, (byte) 7, encrypted_iv_data);
	    if(relmkey != null) {
	        fileNDE.addLocalRel(relmkey);
	    }else {
	        System.out.println("(addEncryptedIV) addLocalRelon failed");
	    }

	    Long txidIV_nonce = Conversions.getSeededLongFromString("ivnonce" + filenid);
	    if(hasRelon(txidIV_nonce)) {
	        System.out.println("already have the encrypted_iv_data relon txid:" + txidIV_nonce);
	        LOCALRELONHELPER.deleteRelon(txidIV_nonce);
	    }
	    RelonsThisAnnodeOnlyRecord relnonce = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidIV_nonce, filenid, (byte) 3, Consts2.NID_ENCRYPTED_IV_NONCE, (byte) 7, encrypted_iv_nonce);
	    if(relnonce != null) {
	        fileNDE.addLocalRel(relnonce);
	    }else {
	        System.out.println("(addEncryptedIV) addLocalRelon failed");
	    }
	}
	
	/**
	 * Points the user's identity neuron at newFileNid as its primary image, replacing any earlier
	 * choice stored under the same seed. The row goes from userNid with be NID_IDENTITY, yet it is
	 * attached to fileNDE's in-memory list. Its relation is a fixed nid literal that
	 * getGhostAvatar also uses.
	 */
	public static void addPrimaryNeuronImg(AnneFileNDE fileNDE, Long userNid, Long newFileNid) {
		String userNidLongstr = Conversions.getUnsignedString(userNid);
		Long txidP = Conversions.getSeededLongFromString("neuronImg" + userNidLongstr + "primary");
		if(hasRelon(txidP)) {
			System.out.println("already have the neuronImg relon txid:" + txidP);
			deleteRelon(txidP);
		}	
		Long primary_img_nid = Conversions.getSignedLong("7776249509320308559"); //pick the current primary img nid
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_IDENTITY, (byte) 1, txidP, userNid, (byte) 1, primary_img_nid, (byte) 1, newFileNid);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addPublicApprovalRelon) addLocalRelon failed");
		}
	}
	
	/**
	 * The earliest relon from the user under that same fixed relation; its to_a is the image file
	 * nid, or null when none is stored.
	 */
	public static Long getGhostAvatar(Long user_nid) {
		Long primary_img_nid = Conversions.getSignedLong("7776249509320308559"); //pick the current primary img nid
		RelonsThisAnnodeOnlyRecord rel = getFromWith(user_nid, primary_img_nid);
		if(rel !=  null) {
			return rel.getToA();
		}
		return null;
	}

	/**
	 * The seed includes the grantee nid, so each grantee gets one row per file, and a repeat grant
	 * only updates fileNDE's in-memory access.
	 */
	public static void addGhostAccessRelon(AnneFileNDE fileNDE, Long newNid, Long approved_for_nid) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "ghostA" + approved_for_nid);
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the approve relon txid:" + txidA);
			fileNDE.setGhostAccess(approved_for_nid);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts2.NID_GHOST_ACCESS, (byte) 1, approved_for_nid);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addGhostAccessRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * The seed includes the pubkey text, so each distinct key is stored once per file and the same
	 * key given again is skipped.
	 */
	public static void addPubKeyRelon(AnneFileNDE fileNDE, Long newNid, String pubkeyhex) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "pubkeyrel" + pubkeyhex);
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the pubkeyrel relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts2.NID_PUBKEY, (byte) 7, pubkeyhex);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addPubKeyRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * One app code per file under the seed newNid + "appcode"; once a code is stored, later codes
	 * are skipped.
	 */
	public static void addAppCodeRelon(AnneFileNDE fileNDE, Long newNid, String code) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "appcode");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the appcode relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, MEMHANDLER.code, (byte) 7, code);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addAppCodeRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	
	/**
	 * One max-views value per file under the seed newNid + "maxviews"; the first value stored is
	 * kept.
	 */
	public static void addMaxviewsRelon(AnneFileNDE fileNDE, Long newNid, String max_views) {
		Long txidA = Conversions.getSeededLongFromString(newNid + "maxviews");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the appcode relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel10 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, newNid, (byte) 0, Consts2.NID_MAX_VIEWS, (byte) 4, max_views);
		if(rel10 != null) {
			fileNDE.addLocalRel(rel10);
		}else {
			System.out.println("(addMaxviewsRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}
	
	/**
	 * One total-ants value per file, stored as text; later values are skipped.
	 */
	public static void addTotalAntsRelon(AnneFileNDE fileNDE, Long file_nid, int total_ants) {
		Long txidA = Conversions.getSeededLongFromString(file_nid + "totants");
//dupcheck
		if(LOCALRELONHELPER.hasRelon(txidA)) {
			System.out.println("already have the total ants relon txid:" + txidA);
			return;
		}	
//end dupcheck
//add ghost file relon
		RelonsThisAnnodeOnlyRecord rel = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, txidA, file_nid, (byte) 3, Consts2.NID_TOTAL_ANTS, (byte) 4, String.valueOf(total_ants));
		if(rel != null) {
			fileNDE.addLocalRel(rel);
		}else {
			System.out.println("(addTotalAntsRelon) addLocalRelon failed");
		}
//end add ghost file relon
	}

    /**
     * Sums the sizes of the files the user authored by joining each size relon (fs) with an author
     * relon (fa) on the same neuron. Sizes are stored as text in to_s, hence the CAST AS UNSIGNED.
     * COALESCE turns "no rows" into 0, and a database error also returns 0. Two authored files
     * with sizes "1000" and "2500" give 3500.
     */
    public static long getUserFootprint(long user_nid) {
        long total = 0L;

        String sql = "SELECT COALESCE(SUM(CAST(fs.to_s AS UNSIGNED)), 0) AS total_bytes "
                + "FROM ghost_relons fs "
                + "JOIN ghost_relons fa ON fa.from_nid = fs.from_nid "
                + "WHERE fs.reln = ? "
                + "  AND fa.reln = ? "
                + "  AND fa.to_a = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, Consts.NID_FILE_SIZE);
            pstmt.setLong(2, Consts.NID_AUTHOR);
            pstmt.setLong(3, user_nid);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    total = rs.getLong("total_bytes");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return total;
    }

	/**
	 * Writes the standard relons for a newly stored plain file, each under its fixed seed:
	 * instance class, name, size, mimetype text and nid, fingerprint, extension and source nid.
	 * The name comes from originalFilename, then override_name, then the file's own name. The
	 * mimetype is first looked up by extension in MEMHANDLER; only when that fails is it probed
	 * from the file and the probed text mapped to a nid through lookupMimeType.
	 */
	public static void makeDefaultFileRelons(AnneFileNDE fileNDE, Long newNid, File selectedFile, String finger, String override_name, String originalFilename) {
		// Extract filename and extension
        String neuronName;
        if (originalFilename != null && !originalFilename.isEmpty()) {
            neuronName = originalFilename;
        } else if (override_name != null && !override_name.isEmpty()) {
            neuronName = override_name;
        } else {
            neuronName = selectedFile.getName();
        }
        // The extension is the text after the last dot, and a name without a dot yields the whole
        // name because lastIndexOf returns -1: "report.pdf" gives "pdf", while "README" gives
        // "README".
        String fileExtension = neuronName.substring(neuronName.lastIndexOf(".") + 1);
       
        fileNDE.setExt(fileExtension);
        // Get the file path
        String filePath = selectedFile.getAbsolutePath();

        // Get the file size
        long fileSize = selectedFile.length();

        // Get the MIME type
        Path path = Paths.get(filePath);
        Long mimeTypeNid = null;
        String mimeType = null;
        // MEMHANDLER.instance can be null, and then the extension lookup is skipped and the
        // mimetype is probed from the file.
        if(MEMHANDLER.instance != null) {
        	mimeTypeNid = MEMHANDLER.instance.mt_ext_to_nid.get(fileExtension);
        }
        if (mimeTypeNid != null) {
            mimeType = MEMHANDLER.getMimetypeTextByNid_STATIC(mimeTypeNid);
        }else {
        		try {
        			mimeType = Files.probeContentType(path);
        			if(mimeType != null && !mimeType.isEmpty()) {
        				// Probing gives text only; lookupMimeType turns it into a nid when some
        				// stored neuron already pairs that text with a nid.
        				mimeTypeNid = lookupMimeType(mimeType);
        			}
        		} catch (IOException e) {
        		    System.err.println("Failed to retrieve MIME type: " + e.getMessage());
        		}
        }
        //figure out what type of BE we are making this thing so we can visually show embedded IMG, VID, AUDIO
        Long be_nid = null;
        // The class comes from the mimetype prefix; a null or non-media type gives NID_FILE.
        if(mimeType != null && mimeType.startsWith("image/")) {
        	be_nid = Consts.NID_IMG;
        }else if(mimeType != null && mimeType.startsWith("video/")) {
        	be_nid = Consts.NID_VID;
        }else if(mimeType != null && mimeType.startsWith("audio/")) {
        	be_nid = Consts.NID_AUDIO;
        }else {
        	be_nid = Consts.NID_FILE;
        }
        
		//ghost file relon individual file txid 1 - instance of file
		Long etxid1 = Conversions.getSeededLongFromString(newNid + "txid1");
		RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid1, newNid, (byte) 1, Consts.NID_INST, (byte) 1, be_nid);
		fileNDE.addLocalRel(rel1);
		//end relon individual file txid 1
		
		//ghost file relon 2 - file name
		Long etxid2 = Conversions.getSeededLongFromString(newNid + "txid2");
		RelonsThisAnnodeOnlyRecord rel2 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid2, newNid, (byte) 1, Consts.NID_NAME, (byte) 7, neuronName);
		fileNDE.addLocalRel(rel2);
		//end relon individual file txid 2
		
		//ghost file relon 4 - file size
		Long etxid4 = Conversions.getSeededLongFromString(newNid + "txid4");
		// The size is the stored file's length in bytes, written as text.
		RelonsThisAnnodeOnlyRecord rel3 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid4, newNid, (byte) 3, Consts.NID_FILE_SIZE, (byte) 4, String.valueOf(fileSize));
		fileNDE.addLocalRel(rel3);
		//end ghost file relon txid 4
		
		if(mimeType != null) {
			//ghost file mimetype string
			Long etxid5b = Conversions.getSeededLongFromString(newNid + "txid5b");
			RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5b, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 7, mimeType);
			fileNDE.addLocalRel(rel4);
			//end ghost file relon mimetype string
		}
		
		// The nid form is written only when a nid was found, so a file can carry the mimetype text
		// without its nid.
		if(mimeTypeNid != null) {
			//ghost file relon mimetype
			Long etxid5 = Conversions.getSeededLongFromString(newNid + "txid5");
			RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 1, mimeTypeNid);
			fileNDE.addLocalRel(rel5);
			//end ghost file relon mimetype
		}
		
		// The fingerprint is written only when one is given; to_type 11 is not 1, so the text goes
		// to to_s, where getFileNidByFinger searches.
		if(finger != null) {
		//ghost file relon fingerprint txid 7
		Long etxid7 = Conversions.getSeededLongFromString(newNid + "txid7");
		RelonsThisAnnodeOnlyRecord rel6 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid7, newNid, (byte) 3, Consts.NID_FILE_FINGERPRINT, (byte) 11, finger);
		fileNDE.addLocalRel(rel6);
		//end add ghost file relon fingerprint
		}
		
		
		// The extension set above is reread from fileNDE, so a dotless name stores the whole name
		// as its extension.
		if(fileNDE.getExt() != null && fileNDE.getExt().length() > 0) {
			//ghost file relon individual file txid 8 - file extension
			Long etxid8 = Conversions.getSeededLongFromString(newNid + "txid8");
			RelonsThisAnnodeOnlyRecord rel8 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid8, newNid, (byte) 3, MEMHANDLER.extension, (byte) 7, fileNDE.getExt());
			fileNDE.addLocalRel(rel8);
			//end relon individual file txid 8
		}
		
		// The source nid is written only when fileNDE already holds one, so it must be set before
		// this call.
		if(fileNDE.getSrcNid() != null) {
			//ghost file relon individual file txid 9 - file src nid
			Long etxid9 = Conversions.getSeededLongFromString(newNid + "txid9");
			RelonsThisAnnodeOnlyRecord rel9 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid9, newNid, (byte) 3, MEMHANDLER.R_SOURCE, (byte) 1, fileNDE.getSrcNid());
			fileNDE.addLocalRel(rel9);
			//end relon individual file txid 9
		}
		
	}
	
/**
 * Five-argument form: the name is override_name or else the file's own name, and the mimetype
 * comes from a value already set on fileNDE before probing the file. Unlike the six-argument form,
 * the probed text goes to lookupMimeType even when null; that matches no row and leaves the nid
 * null. The relons written afterwards are the same.
 */
public static void makeDefaultFileRelons(AnneFileNDE fileNDE, Long newNid, File selectedFile, String finger, String override_name) {
		
		// Extract filename and extension
		String neuronName = override_name;
		if(neuronName == null || neuronName.length() == 0) {
			neuronName = selectedFile.getName(); 
		}
        // Same rule as above: the text after the last dot, or the whole name when there is no dot.
        String fileExtension = neuronName.substring(neuronName.lastIndexOf(".") + 1);

        	fileNDE.setExt(fileExtension);
        // Get the file path
        String filePath = selectedFile.getAbsolutePath();

        // Get the file size
        long fileSize = selectedFile.length();

        // Get the MIME type
        Path path = Paths.get(filePath);
        Long mimeTypeNid = null;
        String mimeType = null;
		// A mimetype already on the record wins over anything probed from the file's content or
		// name.
		if(fileNDE.getMimetypeString() != null && !fileNDE.getMimetypeString().isEmpty()) { 
			mimeType = fileNDE.getMimetypeString();
			mimeTypeNid = lookupMimeType(mimeType);
		}else {
        		try {
        			mimeType = Files.probeContentType(path);
            	mimeTypeNid = lookupMimeType(mimeType);
        		} catch (IOException e) {
        		    System.err.println("Failed to retrieve MIME type: " + e.getMessage());
        		}
        }
        //figure out what type of BE we are making this thing so we can visually show embedded IMG, VID, AUDIO
        Long be_nid = null;
        if(mimeType != null && mimeType.startsWith("image/")) {
        	be_nid = Consts.NID_IMG;
        }else if(mimeType != null && mimeType.startsWith("video/")) {
        	be_nid = Consts.NID_VID;
        }else if(mimeType != null && mimeType.startsWith("audio/")) {
        	be_nid = Consts.NID_AUDIO;
        }else {
        	be_nid = Consts.NID_FILE;
        }
        
		//ghost file relon individual file txid 1 - instance of file
		Long etxid1 = Conversions.getSeededLongFromString(newNid + "txid1");
		RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid1, newNid, (byte) 1, Consts.NID_INST, (byte) 1, be_nid);
		fileNDE.addLocalRel(rel1);
		//end relon individual file txid 1
		
		//ghost file relon 2 - file name
		Long etxid2 = Conversions.getSeededLongFromString(newNid + "txid2");
		RelonsThisAnnodeOnlyRecord rel2 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid2, newNid, (byte) 1, Consts.NID_NAME, (byte) 7, neuronName);
		fileNDE.addLocalRel(rel2);
		//end relon individual file txid 2
		
		//ghost file relon 4 - file size
		Long etxid4 = Conversions.getSeededLongFromString(newNid + "txid4");
		RelonsThisAnnodeOnlyRecord rel3 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid4, newNid, (byte) 3, Consts.NID_FILE_SIZE, (byte) 4, String.valueOf(fileSize));
		fileNDE.addLocalRel(rel3);
		//end ghost file relon txid 4
		
		if(mimeType != null) {
			//ghost file mimetype string
			Long etxid5b = Conversions.getSeededLongFromString(newNid + "txid5b");
			RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5b, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 7, mimeType);
			fileNDE.addLocalRel(rel4);
			//end ghost file relon mimetype string
		}
		
		if(mimeTypeNid != null) {
			//ghost file relon mimetype
			Long etxid5 = Conversions.getSeededLongFromString(newNid + "txid5");
			RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 1, mimeTypeNid);
			fileNDE.addLocalRel(rel5);
			//end ghost file relon mimetype
		}
			
		if(finger != null) {
		//ghost file relon fingerprint txid 7
		Long etxid7 = Conversions.getSeededLongFromString(newNid + "txid7");
		RelonsThisAnnodeOnlyRecord rel6 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid7, newNid, (byte) 3, Consts.NID_FILE_FINGERPRINT, (byte) 11, finger);
		fileNDE.addLocalRel(rel6);
		//end add ghost file relon fingerprint
		}
		
		if(fileNDE.getExt() != null && fileNDE.getExt().length() > 0) {
			//ghost file relon individual file txid 8 - file extension
			Long etxid8 = Conversions.getSeededLongFromString(newNid + "txid8");
			RelonsThisAnnodeOnlyRecord rel8 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid8, newNid, (byte) 3, MEMHANDLER.extension, (byte) 7, fileNDE.getExt());
			fileNDE.addLocalRel(rel8);
			//end relon individual file txid 8
		}
		
		if(fileNDE.getSrcNid() != null) {
			//ghost file relon individual file txid 9 - file src nid
			Long etxid9 = Conversions.getSeededLongFromString(newNid + "txid9");
			RelonsThisAnnodeOnlyRecord rel9 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid9, newNid, (byte) 3, MEMHANDLER.R_SOURCE, (byte) 1, fileNDE.getSrcNid());
			fileNDE.addLocalRel(rel9);
			//end relon individual file txid 9
		}
		
	}

	/**
	 * Prepares an encrypted upload under a nid the caller supplies. It writes the .antor_ghost
	 * descriptor with an empty ants list into that nid's local folder, then the base relons, and
	 * returns the nid with its in-memory record. The size relon starts as "0" and the extension as
	 * "anted"; finalizeEncryptedNeuron later replaces the size and adds the fingerprint. It
	 * matches createEncryptedNeuron except that the nid is given instead of generated.
	 */
	public static longbool create_EXISTING_EncryptedNeuron(Long ghost_file_nid, String fileName, String fileType, int totalAnts, long totalUnencryptedFileSize, String video_codec, String audio_codec, String codec_string) throws Exception {

		long newNid = ghost_file_nid;
        String nidLongstr = Conversions.getUnsignedString(newNid);
        Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
        File neuronDir = new File(destinationPath.toString());
		
		// The descriptor records what finalizeEncryptedNeuron needs later, chiefly total_ants, and
		// begins with an empty ants list for uploads to fill in.
		JsonObject ghostData = new JsonObject();
        ghostData.addProperty("type", "anted_file");
        ghostData.addProperty("version", 1);
        ghostData.addProperty("original_filename", fileName);
        ghostData.addProperty("original_type", fileType);
        ghostData.addProperty("total_ants", totalAnts);
        ghostData.addProperty("totalUnencryptedFileSize", totalUnencryptedFileSize);
        // Missing codecs are stored as empty strings, so the finalize response can always read
        // them as text.
        ghostData.addProperty("video_codec", video_codec != null ? video_codec : "");
        ghostData.addProperty("audio_codec", audio_codec != null ? audio_codec : "");
        ghostData.addProperty("codec_string", codec_string != null ? codec_string : "");
        ghostData.addProperty("created_at", System.currentTimeMillis());
        ghostData.add("ants", new JsonArray());

        // FileWriter does not create directories; if the folder is absent it throws, and the
        // exception leaves the method before any relon is written.
        File ghostFile = new File(neuronDir, nidLongstr + ".antor_ghost");
        try (FileWriter writer = new FileWriter(ghostFile)) {
            writer.write(ghostData.toString());
        }

        AnneFileNDE afr = new AnneFileNDE(newNid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

        afr.setExt("anted");
        afr.setName(fileName);
        // The in-memory size is the unencrypted total, while the stored size relon starts at 0
        // until finalize writes the encrypted total.
        afr.setSize(totalUnencryptedFileSize);
        // Video is tested before image and audio; a null or other type keeps NID_FILE.
        Long be_nid = Consts.NID_FILE;
        if(fileType != null && fileType.startsWith("video/")) {
            be_nid = Consts.NID_VID;
        }else if(fileType != null && fileType.startsWith("image/")) {
            be_nid = Consts.NID_IMG;
        }else if(fileType != null && fileType.startsWith("audio/")) {
            be_nid = Consts.NID_AUDIO;
        }

        Long etxid1 = Conversions.getSeededLongFromString(newNid + "txid1");
        RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid1, newNid, (byte) 1, Consts.NID_INST, (byte) 1, be_nid);
        afr.addLocalRel(rel1);

        Long etxid2 = Conversions.getSeededLongFromString(newNid + "txid2");
        RelonsThisAnnodeOnlyRecord rel2 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid2, newNid, (byte) 1, Consts.NID_NAME, (byte) 7, fileName);
        afr.addLocalRel(rel2);

        Long etxid4 = Conversions.getSeededLongFromString(newNid + "txid4");
        // The size starts as "0" under seed "txid4", and finalizeEncryptedNeuron deletes and
        // rewrites that row.
        RelonsThisAnnodeOnlyRecord rel3 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid4, newNid, (byte) 3, Consts.NID_FILE_SIZE, (byte) 4, "0");
        afr.addLocalRel(rel3);

        if(fileType != null) {
            Long etxid5b = Conversions.getSeededLongFromString(newNid + "txid5b");
            RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5b, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 7, fileType);
            afr.addLocalRel(rel4);
        }

        Long etxid8 = Conversions.getSeededLongFromString(newNid + "txid8");
        RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid8, newNid, (byte) 3, MEMHANDLER.extension, (byte) 7, "anted");
        afr.addLocalRel(rel5);

        longbool lb = new longbool(newNid, true, "returns true for new");
		lb.setAFR(afr);
		return lb;	

	}



	/**
	 * Same preparation as create_EXISTING_EncryptedNeuron, for a fresh random local nid generated
	 * here.
	 */
	public static longbool createEncryptedNeuron(String fileName, String fileType, int totalAnts, long totalUnencryptedFileSize, String video_codec, String audio_codec, String codec_string) throws Exception {

		long newNid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
        String nidLongstr = Conversions.getUnsignedString(newNid);
        Path destinationPath = a2aFileHelper.getLocalOnlyFolder(newNid);
        File neuronDir = new File(destinationPath.toString());
		
		JsonObject ghostData = new JsonObject();
        ghostData.addProperty("type", "anted_file");
        ghostData.addProperty("version", 1);
        ghostData.addProperty("original_filename", fileName);
        ghostData.addProperty("original_type", fileType);
        ghostData.addProperty("total_ants", totalAnts);
        ghostData.addProperty("totalUnencryptedFileSize", totalUnencryptedFileSize);
        ghostData.addProperty("video_codec", video_codec != null ? video_codec : "");
        ghostData.addProperty("audio_codec", audio_codec != null ? audio_codec : "");
        ghostData.addProperty("codec_string", codec_string != null ? codec_string : "");
        ghostData.addProperty("created_at", System.currentTimeMillis());
        ghostData.add("ants", new JsonArray());

        File ghostFile = new File(neuronDir, nidLongstr + ".antor_ghost");
        try (FileWriter writer = new FileWriter(ghostFile)) {
            writer.write(ghostData.toString());
        }

        AnneFileNDE afr = new AnneFileNDE(newNid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

        afr.setExt("anted");
        afr.setName(fileName);
        afr.setSize(totalUnencryptedFileSize);
        Long be_nid = Consts.NID_FILE;
        if(fileType != null && fileType.startsWith("video/")) {
            be_nid = Consts.NID_VID;
        }else if(fileType != null && fileType.startsWith("image/")) {
            be_nid = Consts.NID_IMG;
        }else if(fileType != null && fileType.startsWith("audio/")) {
            be_nid = Consts.NID_AUDIO;
        }

        Long etxid1 = Conversions.getSeededLongFromString(newNid + "txid1");
        RelonsThisAnnodeOnlyRecord rel1 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid1, newNid, (byte) 1, Consts.NID_INST, (byte) 1, be_nid);
        afr.addLocalRel(rel1);

        Long etxid2 = Conversions.getSeededLongFromString(newNid + "txid2");
        RelonsThisAnnodeOnlyRecord rel2 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid2, newNid, (byte) 1, Consts.NID_NAME, (byte) 7, fileName);
        afr.addLocalRel(rel2);

        Long etxid4 = Conversions.getSeededLongFromString(newNid + "txid4");
        RelonsThisAnnodeOnlyRecord rel3 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid4, newNid, (byte) 3, Consts.NID_FILE_SIZE, (byte) 4, "0");
        afr.addLocalRel(rel3);

        if(fileType != null) {
            Long etxid5b = Conversions.getSeededLongFromString(newNid + "txid5b");
            RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid5b, newNid, (byte) 3, Consts.NID_MIMETYPE, (byte) 7, fileType);
            afr.addLocalRel(rel4);
        }

        Long etxid8 = Conversions.getSeededLongFromString(newNid + "txid8");
        RelonsThisAnnodeOnlyRecord rel5 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte) 1, etxid8, newNid, (byte) 3, MEMHANDLER.extension, (byte) 7, "anted");
        afr.addLocalRel(rel5);

        longbool lb = new longbool(newNid, true, "returns true for new");
		lb.setAFR(afr);
		return lb;	

	}

	/**
	 * Completes an encrypted upload once every ant is on disk. It checks that the descriptor's
	 * ants list holds total_ants entries, then sums the sizes of ant_<nid>_<i>.enc for i from 0 to
	 * total_ants minus 1. It computes one MD5 over their bytes in index order, replaces the size
	 * relon, adds the fingerprint relon, and writes size, fingerprint and finish time back into
	 * the descriptor.
	 */
	public static JsonObject finalizeEncryptedNeuron(String nidLongstr) throws Exception {

		Long nid = Conversions.getSignedLong(nidLongstr);

		Path neuronPath = a2aFileHelper.getLocalOnlyFolder(nid);
        File neuronDir = neuronPath.toFile();
        File antsDir = new File(neuronDir, nidLongstr + "_ants");
        File ghostFile = new File(neuronDir, nidLongstr + ".antor_ghost");

		JsonObject ghostData;
		try (FileReader reader = new java.io.FileReader(ghostFile)) {
		    ghostData = JsonParser.parseReader(reader).getAsJsonObject();
		}
        JsonArray antsArray = ghostData.getAsJsonArray("ants");
        int totalAnts = ghostData.get("total_ants").getAsInt();
        
        // A short list throws before anything changes; total_ants 5 with 4 entries gives "Missing
        // ants: expected 5, got 4".
        if (antsArray.size() != totalAnts) {
            throw new Exception("Missing ants: expected " + totalAnts + ", got " + antsArray.size());
        }
		
        // Calculate total encrypted size and fingerprint
        long totalEncryptedSize = 0;
        MessageDigest md = MessageDigest.getInstance("MD5");
        
        // The ants are read in index order, so the digest depends on that order. A missing ant
        // file makes FileInputStream throw, which aborts the finalize. Sizes of 1000, 1000 and 400
        // bytes give a total of 2400.
        for (int i = 0; i < totalAnts; i++) {

            File antFile = new File(antsDir, "ant_" + nidLongstr + "_" + i + ".enc");
            totalEncryptedSize += antFile.length();

            try (InputStream is = new FileInputStream(antFile)) {
                byte[] buffer = new byte[8192];
				int read;
                while ((read = is.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
        }
        
        byte[] digest = md.digest();
		StringBuilder fingerSb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 16-byte digest becomes a 32-character
        // fingerprint.
        for (byte b : digest) {
            fingerSb.append(String.format("%02x", b));
        }
        String fingerprint = fingerSb.toString();

        // Update relons with final size and fingerprint
        AnneFiles AF = NetworkParametersAnneBase.getInstance().getAF();
        AnneFileNDE afr = AF.loadOneLocal(nid);
        
        // Update size relon
        Long etxid4 = Conversions.getSeededLongFromString(nid + "txid4");
        // The placeholder size row is deleted first, because the insert would otherwise keep "0".
        if(hasRelon(etxid4)) {
            deleteRelon(etxid4);
        }
        RelonsThisAnnodeOnlyRecord rel4 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte)1, etxid4, nid, (byte)3, Consts.NID_FILE_SIZE, (byte)4, String.valueOf(totalEncryptedSize));
        afr.addLocalRel(rel4);
        
        // Update fingerprint relon
        Long etxid7 = Conversions.getSeededLongFromString(nid + "txid7");
        // The fingerprint uses the seed "txid7", the same as makeDefaultFileRelons, so
        // getFileNidByFinger can find the finished file.
        RelonsThisAnnodeOnlyRecord rel7 = LOCALRELONHELPER.addLocalRelon(Consts.NID_FILE, (byte)1, etxid7, nid, (byte)3, Consts.NID_FILE_FINGERPRINT, (byte)11, fingerprint);
        afr.addLocalRel(rel7);
        
        // Update ghost data with final info
        ghostData.addProperty("total_encrypted_size", totalEncryptedSize);
        ghostData.addProperty("fingerprint", fingerprint);
        ghostData.addProperty("finalized_at", System.currentTimeMillis());
        
		try (FileWriter writer = new java.io.FileWriter(ghostFile)) {
		    writer.write(ghostData.toString());
		}
        
        // Build response
        JsonObject result = new JsonObject();
        // status and last_status both report completion, and the codec fields are echoed from the
        // descriptor, or as empty strings when absent.
        result.addProperty("status", "finalized");
        result.addProperty("last_status", "complete");
        result.addProperty("nid", nidLongstr);
        result.addProperty("final_finger", fingerprint);
        result.addProperty("total_encrypted_size", totalEncryptedSize);
        result.addProperty("total_ants", totalAnts);
        result.addProperty("video_codec", ghostData.has("video_codec") ? ghostData.get("video_codec").getAsString() : "");
        result.addProperty("audio_codec", ghostData.has("audio_codec") ? ghostData.get("audio_codec").getAsString() : "");
        result.addProperty("codec_string", ghostData.has("codec_string") ? ghostData.get("codec_string").getAsString() : "");

		return result;

	}

	/**
	 * Maps mimetype text to its nid by finding any ghost neuron that carries both forms: a
	 * mimetype relon whose to_s equals mt, and on the same neuron a mimetype relon with to_type 1.
	 * Files whose known type was written by makeDefaultFileRelons hold exactly that pair, so the
	 * mapping grows as such files are stored. Returns null when no neuron has both.
	 */
	public static Long lookupMimeType(String mt) {
		String sql = "SELECT n.to_a FROM ghost_relons s JOIN ghost_relons n ON n.from_nid = s.from_nid "
				+ "WHERE s.reln = ? AND s.to_s = ? AND n.reln = ? AND n.to_type = ? LIMIT 1";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, Consts.NID_MIMETYPE);        // reln
			pstmt.setString(2, mt);                       // to_s
			pstmt.setLong(3, Consts.NID_MIMETYPE);        // reln
			pstmt.setByte(4, (byte)1);                    // to_type = 1
			rs = pstmt.executeQuery();
			
			if (!rs.next()) {
				return null; // No record found
			}
			return rs.getLong("to_a");
			
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(conn, pstmt, rs);
		}
	}
	
	/**
	 * The first neuron whose fingerprint text equals finger, or null when there is none or the
	 * query fails.
	 */
	public static Long getFileNidByFinger(String finger) {
		String sql = "SELECT from_nid FROM ghost_relons WHERE reln = ? AND to_s = ? LIMIT 1";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Long fromNid = null;
		
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, Consts.NID_FILE_FINGERPRINT);
			pstmt.setString(2, finger);
			rs = pstmt.executeQuery();
			
			if (!rs.next()) {
				return null; // No record found
			}
			fromNid = rs.getLong("from_nid");
			return fromNid;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(conn, pstmt, rs);
		}
		
		return null;
	}
	
	/**
	 * Saves a neuron's TEMP relons into the ghost store and then marks those relons and the neuron
	 * itself local-only. Each row takes be and ntype from the neuron, not from the relon, and its
	 * txid is seeded from the relon's from and reln strings followed by its position in the list.
	 */
	public static void addAllFromNDE(NeuronDataEntry nde) {
		
		System.out.println("addAllFromNDE " + nde.getName());
		int cnt = 0;
		 ArrayList<RelonsSuper> rels = nde.getRelonsSuper();
		 CDEBUG.printf3(CDEBUG.CYAN, "adding all relons to local ghost", CDEBUG.GREEN, nde.getName(), CDEBUG.YELLOW, "relons to add: " + rels.size());
		 for(RelonsSuper rel : rels) {
			 // cnt is increased before the TEMP filter, so skipped relons still count: the third
			 // relon in the list seeds with 3 whether or not the first two were saved.
			 cnt++;
			 //skip any relons that are NOT tagged as TEMP (these are already local data)
			 if(!rel.space.equals(RelonDataEntry.DATA_SPACE.TEMP)) continue;
			 Long etxid1 = Conversions.getSeededLongFromString(rel.getFromNidLongstr() + rel.getRelnLongstr() + cnt);
			 NeuronDataEntry relNDE = rel.getRelnNDE();
			 if(rel.getFromNid() != null && rel.getReln() != null) {
				 // to_type 1 goes through the nid overload using to_a; every other to_type stores
				 // its to_s text.
				 if(rel.getToType().byteValue() == 1) { //NID CASE
					 	addLocalRelon(nde.getBeNid(), nde.ntype, etxid1, rel.getFromNid(), rel.getType(), rel.getReln(), rel.getToType(), rel.getToA());
						if(relNDE != null && relNDE.getName() != null) {
							CDEBUG.printf3(CDEBUG.CYAN, "saving rel", CDEBUG.GREEN, relNDE.getName(), CDEBUG.YELLOW, "to " + rel.getToA());
						}else {
							CDEBUG.printf3(CDEBUG.CYAN, "saving rel", CDEBUG.GREEN, rel.getReln() + "", CDEBUG.YELLOW, "to " + rel.getToA());
						}
				 }else { //STRING CASE
					 	addLocalRelon(nde.getBeNid(), nde.ntype, etxid1, rel.getFromNid(), rel.getType(), rel.getReln(), rel.getToType(), rel.getToS());
						if(relNDE != null && relNDE.getName() != null) {
							CDEBUG.printf3(CDEBUG.CYAN, "saving rel", CDEBUG.GREEN, relNDE.getName(), CDEBUG.YELLOW, "to " + rel.getToS());
						}else {
							CDEBUG.printf3(CDEBUG.CYAN, "saving rel", CDEBUG.GREEN, rel.getReln() + "", CDEBUG.YELLOW, "to " + rel.getToS());
						}
				 }
				 //now we should update that relon so that it is recorded as local-only data
				 rel.updateSpace(RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
			 }else {
				 // A relon missing its from or reln is logged and keeps its current space.
				 CDEBUG.printf(CDEBUG.RED, "skipping relon, missing FROM or RELN. FIX THIS.");
			 }
		 }
		//now we should update the NDE main class so that it is recorded as local-only data
		 nde.updateSpace(RelonDataEntry.DATA_SPACE.LOCAL_ONLY);		 
	}

	//FIXME this will EXPLODE with too much data 
	public static Collection<RelonsThisAnnodeOnlyRecord> getAll() {
		// Reads the whole table into memory in one pass.
		String sql = "SELECT * FROM ghost_relons";

		Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			pstmt = conn.prepareStatement(sql);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				results.add(mapResultSetToRecord(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(conn, pstmt, rs);
		}
		return results;
	}
	
	/**
	 * Every row of the ancron class, with no filter on relation.
	 */
	public static Collection<RelonsThisAnnodeOnlyRecord> getANCRONS() {
		Long nid_ancron = ANCRON_OBJ.NID_ANCRON;
        String sql = "SELECT * FROM ghost_relons WHERE be = ?";

        Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, nid_ancron);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(mapResultSetToRecord(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, rs);
        }
        return results;
    }

	/**
	 * Ancron-class neurons with an active relation pointing at the yes nid, each returned once.
	 */
	public static ArrayList<Long> getAllActiveANCRONS() {
	    Long nid_ancron = ANCRON_OBJ.NID_ANCRON;
	    String sql = "SELECT DISTINCT from_nid FROM ghost_relons WHERE be = ? AND reln = ? AND to_a = ?";
	    ArrayList<Long> results = new ArrayList<>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;

	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(sql);
	        pstmt.setLong(1, nid_ancron);
	        pstmt.setLong(2, ANCRON_OBJ.NID_ACTIVE);
	        pstmt.setLong(3, ANCRON_OBJ.NID_YES);

	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            results.add(rs.getLong("from_nid"));
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	        closeQuietly(conn, pstmt, rs);
	    }
	    return results;
	}
	
	/**
	 * Renames old_ghost_nid to new_nid in to_a, reln, from_nid and be, summing the changed rows
	 * for the log. Unlike updateLocalToReal_keep it also rewrites be. A null on either side is
	 * logged and returns without touching the table.
	 */
	public static void updateFromRelnToBe(Long old_ghost_nid, Long new_nid) {
		if(old_ghost_nid != null && new_nid != null) {
			CDEBUG.printf3(CDEBUG.CYAN, "updateFromRelnTo", CDEBUG.BLUE,  "old ghost nid " + old_ghost_nid, CDEBUG.YELLOW, "new nid " + new_nid);
		}else {
			CDEBUG.printf(CDEBUG.RED, "FIX THIS NULL NID (updateFromRelnToBe)");
			return;
		}
        String[] updates = {
            "UPDATE ghost_relons SET to_a = ? WHERE to_a = ?",
            "UPDATE ghost_relons SET reln = ? WHERE reln = ?",
            "UPDATE ghost_relons SET from_nid = ? WHERE from_nid = ?",
            "UPDATE ghost_relons SET be = ? WHERE be = ?"
        };

        int updated_records = 0;
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            for (String sql : updates) {
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, new_nid);
                pstmt.setLong(2, old_ghost_nid);
                updated_records += pstmt.executeUpdate();
                pstmt.close();
            }
            CDEBUG.printf2(CDEBUG.CYAN, "updateFromRelnTo", CDEBUG.YELLOW, "updates:" + updated_records);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
	
	/**
	 * Rewrites only to_a of the row with the relon's txid and leaves its to_type as it is.
	 */
	public static void updateToA(RelonsSuper hasRelon) {
		CDEBUG.printf2(CDEBUG.CYAN, "no stores test txid update", CDEBUG.YELLOW, hasRelon.getTXID() + "");
        String sql = "UPDATE ghost_relons SET to_a = ? WHERE transaction_id = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, hasRelon.getToA());
            pstmt.setLong(2, hasRelon.getTXID());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }
	
	/**
	 * Removes all of a neuron's rows for one relation, however many there are.
	 */
	public static void deleteAllFromWithReln(Long nid, Long reln) {
        String sql = "DELETE FROM ghost_relons WHERE from_nid = ? AND reln = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;    
        try {
            conn = getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, nid);
            pstmt.setLong(2, reln);
            pstmt.executeUpdate();
            
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(conn, pstmt, null);
        }
    }

	/**
	 * Collects the neurons the user authored plus those that grant the user antor approval or
	 * ghost access. A HashSet removes duplicates, so the result follows the set's iteration order,
	 * not the query order. On error, whatever was gathered before the failure is returned.
	 */
	public static List<Long> getAllAccessibleFileNids(Long userNid) {
	    Set<Long> fileNids = new HashSet<>();
	    
	    String ownedSql = "SELECT DISTINCT from_nid FROM ghost_relons WHERE reln = ? AND to_a = ?";
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(ownedSql);
	        pstmt.setLong(1, Consts.NID_AUTHOR);
	        pstmt.setLong(2, userNid);
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            fileNids.add(rs.getLong("from_nid"));
	        }
	        rs.close();
	        pstmt.close();
	        
	        String grantedSql = "SELECT DISTINCT from_nid FROM ghost_relons WHERE reln IN (?, ?) AND to_a = ?";
	        pstmt = conn.prepareStatement(grantedSql);
	        pstmt.setLong(1, Consts.NID_ANTOR);
	        pstmt.setLong(2, Consts2.NID_GHOST_ACCESS);
	        pstmt.setLong(3, userNid);
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            fileNids.add(rs.getLong("from_nid"));
	        }
	        
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	    	closeQuietly(conn, pstmt, rs);
	    }
	    
	    return new ArrayList<>(fileNids);
	}

	/**
	 * Filters the user's accessible files by a case-insensitive substring of the best name and by
	 * a mimetype prefix; a null or empty term and a null or "all" type each skip their filter.
	 * Every accessible file is loaded to test it, so the cost grows with the whole collection, not
	 * with the page size.
	 */
	public static ArrayList<Long> searchAccessibleFileNids(Long userNid, String searchTerm, String fileType, int page, int pageSize) {
	    List<Long> allAccessibleNids = getAllAccessibleFileNids(userNid);
	    List<Long> filteredNids = new ArrayList<>();
	    
	    for (Long nid : allAccessibleNids) {
	        AnneFileNDE file = new AnneFileNDE(nid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
	        file.loadData();
	        
	        boolean matches = true;
	        
	        if (searchTerm != null && !searchTerm.isEmpty()) {
	            String name = file.getBestName();
	            if (name == null || !name.toLowerCase().contains(searchTerm.toLowerCase())) {
	                matches = false;
	            }
	        }
	        
	        if (matches && fileType != null && !fileType.equals("all")) {
	            String mime = file.getMimetypeString();
	            if (mime == null || !mime.startsWith(fileType)) {
	                matches = false;
	            }
	        }
	        
	        if (matches) {
	            filteredNids.add(nid);
	        }
	    }
	    
	    // With 25 matches and pageSize 10, page 2 gives start 20 and end 25, and page 3 gives
	    // start 30 and an empty list.
	    int start = page * pageSize;
	    int end = Math.min(start + pageSize, filteredNids.size());
	    
	    if (start >= filteredNids.size()) {
	        return new ArrayList<>();
	    }
	    
	    return new ArrayList<>(filteredNids.subList(start, end));
	}

	public static List<RelonsThisAnnodeOnlyRecord> getRelonsByFromNids(List<Long> fromNids) {
	    if (fromNids == null || fromNids.isEmpty()) {
	        return new ArrayList<>();
	    }
	    
	    StringBuilder sql = new StringBuilder("SELECT * FROM ghost_relons WHERE from_nid IN (");
	    for (int i = 0; i < fromNids.size(); i++) {
	        sql.append(i > 0 ? ",?" : "?");
	    }
	    sql.append(")");
	    
	    List<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(sql.toString());
	        for (int i = 0; i < fromNids.size(); i++) {
	            pstmt.setLong(i + 1, fromNids.get(i));
	        }
	        
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            results.add(mapResultSetToRecord(rs));
	        }
	        
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	    	closeQuietly(conn, pstmt, rs);
	    }
	    
	    return results;
	}

	/**
	 * Builds the search response: one page of matching files, each rebuilt from relons fetched in
	 * a single query, plus the total number of matches. The total comes from running the search
	 * again with page 0 and Integer.MAX_VALUE as the size; start is then 0 and end is
	 * min(MAX_VALUE, count), so the sum cannot overflow.
	 */
	public static JsonElement searchGhosts(String q, String fileType, String userNidLongstr, int page, int limit) {
	    
	    Long user_nid = Conversions.getSignedLong(userNidLongstr);
	    
	    ArrayList<Long> fileNids = searchAccessibleFileNids(user_nid, q, fileType, page, limit);
	    
	    if (fileNids.isEmpty()) {
	        JsonObject response = new JsonObject();
	        response.addProperty("total", 0);
	        response.add("files", new JsonArray());
	        return response;
	    }
	    
	    List<RelonsThisAnnodeOnlyRecord> allRelons = getRelonsByFromNids(fileNids);
	    
	    // Relons are grouped by from_nid so each file record below gets only its own rows.
	    Map<Long, List<RelonsThisAnnodeOnlyRecord>> relonsByFileNid = new HashMap<>();
	    for (RelonsThisAnnodeOnlyRecord relon : allRelons) {
	        Long fromNid = relon.getFromNid();
	        relonsByFileNid.computeIfAbsent(fromNid, k -> new ArrayList<>()).add(relon);
	    }
	    
	    JsonArray filesArray = new JsonArray();
	    
	    // Files are emitted in the page order from the search, not in the order the relon query
	    // returned them.
	    for (Long nid : fileNids) {
	        AnneFileNDE file = new AnneFileNDE(nid, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
	        
	        List<RelonsThisAnnodeOnlyRecord> relons = relonsByFileNid.get(nid);
	        if (relons != null) {
	            for (RelonsThisAnnodeOnlyRecord relon : relons) {
	                file.addLocalRel(relon);
	            }
	        }
	        
	        file.setChased(true);
	        filesArray.add(file.getJO());
	    }
	    
	    ArrayList<Long> totalNids = searchAccessibleFileNids(user_nid, q, fileType, 0, Integer.MAX_VALUE);
	    
	    JsonObject response = new JsonObject();
	    response.addProperty("total", totalNids.size());
	    response.addProperty("page", page);
	    response.addProperty("limit", limit);
	    response.add("files", filesArray);
	    
	    return response;
	}
	
	/**
	 * Builds a WHERE clause from the filters that are given, joined by AND. A null or empty filter
	 * is left out, so passing no filters returns the whole table. Values are bound through
	 * placeholders in the order they were added to params, and setObject takes Long and Byte
	 * alike. The ORDER BY column is added only when it consists of letters, digits and
	 * underscores, since a column name cannot be a placeholder.
	 */
	public static Collection<RelonsThisAnnodeOnlyRecord> getRelonsByCriteria(
	        List<Long> fromNids,
	        List<Byte> types,
	        List<Long> relns,
	        Long be,
	        Byte ntype,
	        String orderByField,
	        boolean orderDescending) {
	    
	    StringBuilder sql = new StringBuilder("SELECT * FROM ghost_relons WHERE 1=1");
	    List<Object> params = new ArrayList<>();
	    
	    // Add FROM NID condition
	    if (fromNids != null && !fromNids.isEmpty()) {
	        sql.append(" AND from_nid IN (");
	        for (int i = 0; i < fromNids.size(); i++) {
	            sql.append(i > 0 ? ",?" : "?");
	            params.add(fromNids.get(i));
	        }
	        sql.append(")");
	    }
	    
	    // Add TYPE condition
	    if (types != null && !types.isEmpty()) {
	        sql.append(" AND type IN (");
	        for (int i = 0; i < types.size(); i++) {
	            sql.append(i > 0 ? ",?" : "?");
	            params.add(types.get(i));
	        }
	        sql.append(")");
	    }
	    
	    // Add RELN condition
	    if (relns != null && !relns.isEmpty()) {
	        sql.append(" AND reln IN (");
	        for (int i = 0; i < relns.size(); i++) {
	            sql.append(i > 0 ? ",?" : "?");
	            params.add(relns.get(i));
	        }
	        sql.append(")");
	    }
	    
	    // Add BE condition
	    if (be != null) {
	        sql.append(" AND be = ?");
	        params.add(be);
	    }
	    
	    // Add NTYPE condition
	    if (ntype != null) {
	        sql.append(" AND ntype = ?");
	        params.add(ntype);
	    }
	    
	    // Add ORDER BY clause (only a plain column name is accepted)
	    if (orderByField != null && !orderByField.isEmpty() && orderByField.matches("[A-Za-z0-9_]+")) {
	        sql.append(" ORDER BY ").append(orderByField);
	        if (orderDescending) {
	            sql.append(" DESC");
	        }
	    }
	    
	    Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    
	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(sql.toString());
	        
	        // Set all parameters
	        for (int i = 0; i < params.size(); i++) {
	            pstmt.setObject(i + 1, params.get(i));
	        }
	        
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            results.add(mapResultSetToRecord(rs));
	        }
	        
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	    	closeQuietly(conn, pstmt, rs);
	    }
	    
	    return results;
	}

	/**
	 * Narrower filter set. beChildRestrict adds type 1 and a reln equal to it; combined with a
	 * relns list both must hold, so the reln has to be in the list and equal beChildRestrict.
	 */
	public static Collection<RelonsThisAnnodeOnlyRecord> getRelonsByCriteria(List<Long> relns, Long classRestrict, Long beChildRestrict, Byte ntype) {
		
StringBuilder sql = new StringBuilder("SELECT * FROM ghost_relons WHERE 1=1");
	    List<Object> params = new ArrayList<>();
	    
	    // Add RELN condition
	    if (relns != null && !relns.isEmpty()) {
	        sql.append(" AND reln IN (");
	        for (int i = 0; i < relns.size(); i++) {
	            sql.append(i > 0 ? ",?" : "?");
	            params.add(relns.get(i));
	        }
	        sql.append(")");
	    }
	    

	    // Add CLASS RESTRICT condition
	    if (classRestrict != null) {
	        sql.append(" AND be = ?");
	        params.add(classRestrict);
	    }
	    
	    
	    // Add BE_CHILD RESTRICT condition
	    if (beChildRestrict != null) {
	        sql.append(" AND type = ? AND reln = ?");
	        params.add((byte) 1);
	        params.add(beChildRestrict);
	    }
	    
	    // Add NTYPE condition
	    if (ntype != null) {
	        sql.append(" AND ntype = ?");
	        params.add(ntype);
	    }
	    
	    
	    Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    
	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(sql.toString());
	        
	        // Set all parameters
	        for (int i = 0; i < params.size(); i++) {
	            pstmt.setObject(i + 1, params.get(i));
	        }
	        
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            results.add(mapResultSetToRecord(rs));
	        }
	        
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	    	closeQuietly(conn, pstmt, rs);
	    }
	    
	    return results;
	}

	/**
	 * Adds a case-insensitive substring match on to_s to the same filters; both sides go through
	 * LOWER, so "Cat" matches "concatenate".
	 */
	public static Collection<RelonsThisAnnodeOnlyRecord> getRelonsBySearchCriteria(
	        List<Long> relns,
	        String searchText,
	        Long classRestrict,
	        Long beChildRestrict,
	        Byte ntype) {
	    
	    StringBuilder sql = new StringBuilder("SELECT * FROM ghost_relons WHERE 1=1");
	    List<Object> params = new ArrayList<>();
	    
	    // Add RELN condition
	    if (relns != null && !relns.isEmpty()) {
	        sql.append(" AND reln IN (");
	        for (int i = 0; i < relns.size(); i++) {
	            sql.append(i > 0 ? ",?" : "?");
	            params.add(relns.get(i));
	        }
	        sql.append(")");
	    }
	    
	    // Add TO_S SEARCH condition (case-insensitive)
	    if (searchText != null && !searchText.isEmpty()) {
	        sql.append(" AND LOWER(to_s) LIKE LOWER(?)");
	        params.add("%" + searchText + "%");
	    }
	    
	    // Add CLASS RESTRICT condition
	    if (classRestrict != null) {
	        sql.append(" AND be = ?");
	        params.add(classRestrict);
	    }
	    
	    // Add BE_CHILD RESTRICT condition
	    if (beChildRestrict != null) {
	        sql.append(" AND type = ? AND reln = ?");
	        params.add((byte) 1);
	        params.add(beChildRestrict);
	    }
	    
	    // Add NTYPE condition
	    if (ntype != null) {
	        sql.append(" AND ntype = ?");
	        params.add(ntype);
	    }
	    
	    Collection<RelonsThisAnnodeOnlyRecord> results = new ArrayList<>();
	    Connection conn = null;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    
	    try {
	        conn = getConnection();
	        pstmt = conn.prepareStatement(sql.toString());
	        
	        // Set all parameters
	        for (int i = 0; i < params.size(); i++) {
	            pstmt.setObject(i + 1, params.get(i));
	        }
	        
	        rs = pstmt.executeQuery();
	        while (rs.next()) {
	            results.add(mapResultSetToRecord(rs));
	        }
	        
	    } catch (SQLException e) {
	        e.printStackTrace();
	    } finally {
	    	closeQuietly(conn, pstmt, rs);
	    }
	    
	    return results;
	}

	/**
	 * Public-explore view of one local ghost file, or an error when no record exists.
	 */
	public static JsonElement ghostFileDetails(String file_nidlongstr) {
		Long file_nid = Conversions.getSignedLong(file_nidlongstr);
		AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
		if(afile == null) {
			return JSON.bad("ghost file does not exist");
		}
		return afile.getJOForPublicExplore();
	}

	/**
	 * txid of the first row matching every given field, with a text target, or null.
	 */
	public static Long findGhostRelonByToString(long from_nid, long be, byte type, long reln, byte to_type, String to_s) {
	    String sql = "SELECT transaction_id FROM ghost_relons "
	               + "WHERE from_nid = ? "
	               + "  AND be = ? "
	               + "  AND type = ? "
	               + "  AND reln = ? "
	               + "  AND to_type = ? "
	               + "  AND to_s = ? "
	               + "LIMIT 1";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, from_nid);
	        pstmt.setLong(2, be);
	        pstmt.setByte(3, type);
	        pstmt.setLong(4, reln);
	        pstmt.setByte(5, to_type);
	        pstmt.setString(6, to_s);
	        try (ResultSet rs = pstmt.executeQuery()) {
	            if (rs.next()) {
	                return rs.getLong("transaction_id");
	            }
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }

	    return null;
	}

	/**
	 * Same lookup as findGhostRelonByToString, matching a nid target in to_a.
	 */
	public static Long findGhostRelonByToA(long from_nid, long be, byte type, long reln, byte to_type, long to_a) {
	    String sql = "SELECT transaction_id FROM ghost_relons "
	               + "WHERE from_nid = ? "
	               + "  AND be = ? "
	               + "  AND type = ? "
	               + "  AND reln = ? "
	               + "  AND to_type = ? "
	               + "  AND to_a = ? "
	               + "LIMIT 1";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, from_nid);
	        pstmt.setLong(2, be);
	        pstmt.setByte(3, type);
	        pstmt.setLong(4, reln);
	        pstmt.setByte(5, to_type);
	        pstmt.setLong(6, to_a);
	        try (ResultSet rs = pstmt.executeQuery()) {
	            if (rs.next()) {
	                return rs.getLong("transaction_id");
	            }
	        }
	    } catch (SQLException e) {
	        e.printStackTrace();
	    }

	    return null;
	}

	/**
	 * Adds one relon chosen by the caller to a ghost neuron the caller authored, or whose author
	 * has the caller as booty admin. The txid is seeded from ntype, be, from, reln, type, to_type
	 * and to together, so an exact repeat is refused while any change to a field makes a new row.
	 * to is passed as text, and with to_type 1 addLocalRelon parses it as a nid.
	 */
	public static JsonElement addGhostRelon(JsonObject json) {
		JsonElement rez = GhostNetHandlers.handleAuth(json);
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			logger.warn("(LOCALRELONHELPER) addGhostRelon bad auth");
			return (JsonObject)rez;
		}
		
		// The caller's nid is taken from the request's user_nid field.
		String user_nidlongstr = json.get("user_nid").getAsString();
		Long user_nid = Conversions.getSignedLong(user_nidlongstr);
		
		
		if(!Helpers.jsonExists(json, "from_nid")) {
			return JSON.bad("must include from_nid on addGhostRelon");
		}
		if(!Helpers.jsonExists(json, "be")) {
			return JSON.bad("must include be on addGhostRelon");
		}
		
		String from_nidlongstr = json.get("from_nid").getAsString();
		Long from_nid = Conversions.getSignedLong(from_nidlongstr);
		
		//SECURITY
		//check whether the user is the AUTHOR of this neuron
		Boolean isAuthor = LOCALRELONHELPER.isGhostNeuronAuthor(from_nid, user_nid);
		// A non-author must be a booty admin of the recorded author, and a neuron with no recorded
		// author is refused outright.
		if(!isAuthor) {
			AnneFileNDE fileNDE = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(from_nid);
			
			Long authorNid = null;
			if(fileNDE != null) {
				authorNid = fileNDE.getAuthorNid();
			}

			if(authorNid == null) {
				NetworkParametersAnneBase.BALOG("illegal attempt add relon to " + from_nidlongstr + " that the user " + user_nidlongstr + " does not own!");
				return JSON.bad("illegal attempt add relon to " + from_nidlongstr + " that the user " + user_nidlongstr + " does not own!");
			}

			BootyAccessCache.BootyAccess ba = BootyAccessCache.getUser(user_nid);
			if (ba != null && ba.isBootyAdmin(authorNid)) {
				//booty admin of the author
			} else {
				NetworkParametersAnneBase.BALOG("illegal attempt add relon to " + from_nidlongstr + " that the user " + user_nidlongstr + " does not own!");
				return JSON.bad("illegal attempt add relon to " + from_nidlongstr + " that the user " + user_nidlongstr + " does not own!");
			}
		}
		
		if(!Helpers.jsonExists(json, "ntype")) {
			return JSON.bad("must include ntype on create ghost neuron");
		}
		// ntype, type and to_type are read as bytes, so each must fit in a signed byte.
		byte ntype = json.get("ntype").getAsByte();
		
		if(!Helpers.jsonExists(json, "type")) {
			return JSON.bad("must include type on addGhostRelon");
		}
		byte type = json.get("type").getAsByte();
		
		if(!Helpers.jsonExists(json, "to_type")) {
			return JSON.bad("must include to_type on addGhostRelon");
		}
		byte to_type = json.get("to_type").getAsByte();
		
		if(!Helpers.jsonExists(json, "reln")) {
			return JSON.bad("must include reln on addGhostRelon");
		}
		
		String reln_nidlongstr = json.get("reln").getAsString();
		Long reln = Conversions.getSignedLong(reln_nidlongstr);
		
		if(!Helpers.jsonExists(json, "to")) {
			return JSON.bad("must include to on addGhostRelon");
		}
		
		String be_nidlongstr =  json.get("be").getAsString();
		Long be_nid =  Conversions.getSignedLong(be_nidlongstr);
		
		String to_s = json.get("to").getAsString();
		//FIXME add more checks to make sure to is valid for type
		
		Long txid = Conversions.getSeededLongFromString(""+ntype + be_nidlongstr + from_nidlongstr + reln_nidlongstr + type + to_type + to_s);
		if(getRelon(txid) != null) {
			return JSON.bad("this exact relon already exists.");
		}
		
		// The response is built from the inputs rather than from the stored row; the insert's
		// return value is not checked.
		LOCALRELONHELPER.addLocalRelon(be_nid, ntype, txid, from_nid, type, reln, to_type, to_s);
		
		JsonObject ret = new JsonObject();
		ret.addProperty("status", "good");
		ret.addProperty("success", true);
		JsonObject relon = new JsonObject();
		relon.addProperty("txid", Conversions.getUnsignedString(txid));
		relon.addProperty("ntype", ntype);
		relon.addProperty("be", be_nidlongstr);
		relon.addProperty("type", type);
		relon.addProperty("from_nid", from_nidlongstr);
		relon.addProperty("reln", reln_nidlongstr);
		relon.addProperty("to_type", to_type);
		relon.addProperty("to_s", to_s);
		int height = ANNE.getHeight();
		relon.addProperty("height", height);
		ret.add("relon", relon);
		
		return ret;
	}

	/**
	 * When ripping is enabled on this node, extracts audio from yt_url into the downloads folder
	 * under the working directory. It then uploads the audio as a local-only file owned by the
	 * caller with no extra grantee, marks it public, and returns its relons.
	 */
	public static JsonElement ripYTAudio(JsonObject json) {
		JsonElement rez = GhostNetHandlers.handleAuth(json);
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			logger.warn("(LOCALRELONHELPER) ripYTAudio bad auth");
			return (JsonObject)rez;
		}
		
		String user_nidlongstr = json.get("user_nid").getAsString();
		Long user_nid = Conversions.getSignedLong(user_nidlongstr);
		
		if(EmbedYtDlp.canRip()) {
			
			String youtubeUrl = null;
			if(!Helpers.jsonExists(json, "yt_url")) {
				return JSON.bad("you must include a yt_url");
			}
			youtubeUrl = json.get("yt_url").getAsString();
			
			String overrideName = null;
	        if(Helpers.jsonExists(json, "filename")) {
	            overrideName = json.get("filename").getAsString();
	        }
	        
	        try {
	            // A null path means the extraction produced nothing, which is reported as a failed
	            // rip.
	            String opusPath = EmbedYtDlp.extractAudio(youtubeUrl, ANTORUS.getYTWorkingDir() + "/downloads");
	            
	            if (opusPath == null) {
	                return JSON.bad("rip did not work for " + youtubeUrl);
	            }
	            
	            logger.info("ripped audio at " + opusPath);
	            
	            File opusFile = new File(opusPath);
	            Long ghostOwnerNid = user_nid;
	            Long approvedForNid = null;
	            
	            longbool lb = a2aFileChooser.uploadFileToLocalOnly(opusFile, overrideName, ghostOwnerNid, approvedForNid);
	            
	            AnneFileNDE afr = NetworkParametersAnneBase.getInstance().getAF().loadOneLocal(lb.nid);
	            // Every ripped file is made public right after upload.
	            addPublicApprovalRelon(afr, lb.nid);
	       
	            return afr.getRelonsReturnerJO();
	            
	        } catch (IOException | InterruptedException e) {
	            e.printStackTrace();
	            return JSON.bad("rip did not work for " + youtubeUrl);
	        }
	        
		}else {
			return JSON.bad("RIP not activated on your node");
		}
	}

	/**
	 * Author-only delete. It removes every relon naming the nid through nukeLocalNeuron; no files
	 * on disk are touched here.
	 */
	public static JsonElement deleteGhostNeuron(JsonObject json) {
		JsonElement rez = GhostNetHandlers.handleAuth(json);
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			logger.warn("(LOCALRELONHELPER) deleteGhostNeuron bad auth");
			return (JsonObject)rez;
		}
		
		if(!Helpers.jsonExists(json, "nid")) {
			return JSON.bad("must include nid on create ghost neuron");
		}
		
		String user_nidlongstr = json.get("user_nid").getAsString();
		Long user_nid = Conversions.getSignedLong(user_nidlongstr);
		
		String nidlongstr = json.get("nid").getAsString();
		Long nid = Conversions.getSignedLong(nidlongstr);
		
		// A nid string that getSignedLong cannot turn into a value is treated like a missing nid.
		if(nid == null) {
			return JSON.bad("must include nid on create ghost neuron");
		}
		
		//SECURITY
		//make sure that this person HAS THE RIGHT TO DELETE this item
		//check NID for relon with AUTHOR sent_from_nid as TO_A
		//if none, fail if true, succeed
		Boolean isAuthor = LOCALRELONHELPER.isGhostNeuronAuthor(nid, user_nid);
		if(!isAuthor) {
			NetworkParametersAnneBase.BALOG("illegal attempt to delete a nid " + nidlongstr + " the user " + user_nidlongstr + " does not own!");
			return JSON.bad("illegal attempt to delete a nid the user " + user_nid + " does not own!");
		}
		
		LOCALRELONHELPER.nukeLocalNeuron(nid);
		
		JsonObject ret = new JsonObject();
		ret.addProperty("status", "good");
		ret.addProperty("success", true);
		
		return ret;
	}

	
	/**
	 * Checks if a neuron with this name, ntype and be already exists for this author; returns its nid or null.
	 */
	public static Long alreadyExists(
	        long user_nid,
	        byte ntype,
	        long be_nid,
	        String text
	) {

	    // Joins each name relon (type 1, to_type 7, exact text, same ntype and be) with an author
	    // relon of type 0 on the same neuron pointing at user_nid, and returns the first match.
	    // Because of the join, two neurons may share a name when different users authored them.
	    String sql =
	        "SELECT name_r.from_nid AS existing_nid "
	      + "FROM ghost_relons name_r "
	      + "JOIN ghost_relons auth_r "
	      + "ON auth_r.from_nid = name_r.from_nid "
	      + "WHERE name_r.reln = ? "
	      + "  AND name_r.type = ? "
	      + "  AND name_r.to_type = ? "
	      + "  AND name_r.to_s = ? "
	      + "  AND name_r.ntype = ? "
	      + "  AND name_r.be = ? "
	      + "  AND auth_r.reln = ? "
	      + "  AND auth_r.type = ? "
	      + "  AND auth_r.to_a = ? "
	      + "LIMIT 1";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {

	        pstmt.setLong(1, Consts.NID_NAME);
	        pstmt.setLong(2, 1);
	        pstmt.setLong(3, 7);
	        pstmt.setString(4, text);
	        pstmt.setByte(5, ntype);
	        pstmt.setLong(6, be_nid);
	        pstmt.setLong(7, Consts.NID_AUTHOR);
	        pstmt.setLong(8, 0);
	        pstmt.setLong(9, user_nid);
	        
	        try (ResultSet rs = pstmt.executeQuery()) {
	            if (rs.next()) {
	            	//already exists
	                return rs.getLong("existing_nid");
	            }
	        }

	    } catch (SQLException e) {
	        e.printStackTrace();
	    }

	    return null; // no match
	}
	
	/**
	 * Creates a ghost neuron with class-or-instance, name and author relons. If alreadyExists
	 * finds one with the same ntype, be and text authored by the caller, nothing is created: that
	 * neuron's relons are returned with already_exists_nid set.
	 */
	public static JsonElement createGhostNeuron(JsonObject json) {
		JsonElement rez = GhostNetHandlers.handleAuth(json);
		if(!((JsonObject) rez).get("success").getAsBoolean()) {
			logger.warn("(LOCALRELONHELPER) getGhostOuts bad auth");
			return (JsonObject)rez;
		}
		
		if(!Helpers.jsonExists(json, "ntype")) {
			return JSON.bad("must include ntype on create ghost neuron");
		}
		
		if(!Helpers.jsonExists(json, "be_nid")) {
			return JSON.bad("must include be_nid on create ghost neuron");
		}
		
		if(!Helpers.jsonExists(json, "text")) {
			return JSON.bad("must include name on create ghost neuron");
		}
		
		String user_nidlongstr = json.get("user_nid").getAsString();
		Long user_nid = Conversions.getSignedLong(user_nidlongstr);
		
		byte ntype = json.get("ntype").getAsByte();
		
		String be_nidlongstr = json.get("be_nid").getAsString();
		Long be_nid = Conversions.getSignedLong(be_nidlongstr);
		
		
		String text = json.get("text").getAsString();
		
		/**
		 * a neuron is possibly the same thing if
		 * 1. ntype is the same
		 * 2. be_nid is the same
		 * 3. text is the same
		 * 4. NID_AUTHOR relon contains the current user's nid
		 * one edge case is that a USER with multiple identities could have two ghostnet contacts that are both named the same thing
		 * so in order to handle this we must check for NID_AUTHOR once found and if not continue to check other neurons and their authors
		 */
		Long ghost_nid = alreadyExists(user_nid, ntype, be_nid, text);
		if(ghost_nid != null) {
			// The existing neuron is reloaded from storage so its current relons are returned.
			NeuronDataEntry nde = new NeuronDataEntry(ghost_nid, text, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
			nde.chase();
			JsonObject ret = new JsonObject();
			ret.addProperty("status", "good");
			ret.addProperty("success", true);
			ret.addProperty("message", "neuron already exists!");
			ret.addProperty("already_exists_nid", ghost_nid);
			ret.add("relons", nde.getRelonsReturnerJO());
			return ret;
		}
		
		
		Long newNid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();

		NetworkParametersAnneBase.BALOG("creating new neuron nid: " + newNid + " text:" + text + " be_nid:" + be_nid + " ntype: " + ntype);
		// ntype 1 makes the new neuron an instance of be_nid; any other ntype makes it a class
		// under be_nid.
		Long parent_reln = Consts.NID_CLASS;
		if(ntype == 1) {
			parent_reln = Consts.NID_INST;
		}
		
		// These seeds match those of the file helpers ("txid1", "txid2", "auth"), so code that
		// recomputes them, such as the name update in setGhostFileMetadata, finds these rows.
		Long etxid1 = Conversions.getSeededLongFromString(newNid + "txid1");
		addLocalRelon(be_nid, ntype, etxid1, newNid, (byte)1, parent_reln, (byte)1, be_nid);
		
		Long etxid2 = Conversions.getSeededLongFromString(newNid + "txid2");
		addLocalRelon(be_nid, ntype, etxid2, newNid, (byte)1, Consts.NID_NAME, (byte)7, text);
		
		Long txidA = Conversions.getSeededLongFromString(newNid + "auth");
		// The author relon has type 0 and points at the caller, which is the shape alreadyExists
		// and isGhostNeuronAuthor look for.
		addLocalRelon(be_nid, ntype, txidA, newNid, (byte)0, Consts.NID_AUTHOR, (byte)1, user_nid);
		
		NeuronDataEntry nde = new NeuronDataEntry(newNid, text, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
		nde.chase(); //reload all the relons for this neuron
		
		JsonObject ret = new JsonObject();
		ret.addProperty("status", "good");
		ret.addProperty("success", true);
		ret.addProperty("new_ghost_nid", newNid);
		ret.add("relons", nde.getRelonsReturnerJO());

		return ret;
	}
	
}
