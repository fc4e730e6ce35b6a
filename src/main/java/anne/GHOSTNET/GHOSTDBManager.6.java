/*
 * Reads and writes this node's local SQL tables for mail routing, identity aliases and the ghost
 * ledger, returning JSON or simple values to callers. Each method opens its own connection through
 * getConnection and closes it with try-with-resources, so no connection state is shared between
 * calls. Alias lookups feed on identity_domain_mapper, which upsertIdentityMapping and
 * fixMissingAnndleMappings fill. Ghost ledger writes go through __insertGhostTx___ or direct SQL,
 * and then insertSyncRecord is called with operation 1, 2 or 3 when GHOST_CLUSTER.isSyncableLedger
 * accepts the pair of anne nids.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.peer.Peers;
import anne.utils.AnndleHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import brs.db.sql.Db;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {
    
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);
    
    /**
     * Update the status and read_at timestamp of a cable message
     * 
     * @param jsonFull parameters:
     * 	- cable_msg_id (required): The ID of the cable message
     *  - cable_msg_status (required): New status
     * @return JSON response with update details or error
     * @throws SQLException 
     */
    public JsonObject updateCableMsgStatus_fast(JsonObject jsonFull) throws SQLException {
        
        // Both checks run before any parsing, so a missing key returns an error JSON instead of
        // throwing from get(...).
        if (!Helpers.jsonExists(jsonFull, "cable_msg_id")) {
            logger.warn("(updateCableMsgStatus) missing cable_msg_id");
            return (JsonObject)JSON.bad("must pass cable_msg_id");
        }
        
        if (!Helpers.jsonExists(jsonFull, "cable_msg_status")) {
            logger.warn("(updateCableMsgStatus) missing cable_msg_status");
            return (JsonObject)JSON.bad("must pass cable_msg_status");
        }
        
        // The id must parse as a JSON long; a non-numeric value throws here, before the try block,
        // so it is not turned into an error response.
        Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
        String cable_msg_status = jsonFull.get("cable_msg_status").getAsString();
        
        // Update the database
        final String sql = "UPDATE cable_msg SET cable_msg_status = ?, read_at = ? WHERE cable_msg_id = ?";
        
        // Stamps read_at with the current epoch milliseconds together with the new status, so any
        // status change also counts as a read.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {           
            pstmt.setString(1, cable_msg_status);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setLong(3, cable_msg_id);
            
            int rowsUpdated = pstmt.executeUpdate();
            
            // Zero rows means no cable_msg row has this id, which is reported as not found rather
            // than as a failure.
            if (rowsUpdated == 0) {
                logger.warn("(updateCableMsgStatus) no rows updated for cable_msg_id: " + cable_msg_id);
                return (JsonObject)JSON.bad("cable_msg_id not found");
            }
                        
            logger.info("Updated status for cable_msg_id: " + cable_msg_id + " to " + cable_msg_status);
            
            // Success response
            JsonObject jo = new JsonObject();
            // The id is returned as a string, while read_at is sent as a number.
            jo.addProperty("cable_msg_id", cable_msg_id + "");
            jo.addProperty("cable_msg_status", cable_msg_status);
            jo.addProperty("read_at", System.currentTimeMillis());
            return jo;
            
        } catch(Exception e){
        	e.printStackTrace();
            logger.warn("sql exception in updateCableMsgStatus: " + e.toString());
            return (JsonObject)JSON.bad("sql exception in updateCableMsgStatus");
        } 
    }
    
    /**
     * Get user record from local usermap DB
     * 
     * @param recipientNeuronId The recipient's neuron ID
     * @return User record JSON or null if not found
     */
    public JsonObject getUserRecord(String recipientNeuronId){
        try {
            // Only the first matching usermap row is used; a missing row and a query failure both
            // give null, so callers cannot tell them apart.
            String sql = "SELECT * FROM usermap WHERE user_nid = ?";
            try (Connection conn = this.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, recipientNeuronId);
                ResultSet rs = stmt.executeQuery();
                
                if (!rs.next()) {
                    logger.warn("(getUserRecord) No local usermap record found for neuron: {}", recipientNeuronId);
                    return null;
                } else {
                    // Build complete JSON with all fields
                    JsonObject record = new JsonObject();
                    record.addProperty("id", rs.getLong("id"));
                    record.addProperty("nid", rs.getString("user_nid"));
                    record.addProperty("annode_nid", rs.getString("annode_nid"));
                    // Keys differ from the column names: user_nid is returned as "nid".
                    record.addProperty("frens", rs.getBoolean("frens"));
                    return record;
                }
            }
            
        } catch (Exception e) {
            logger.error("Failed to get user record for neuron: {}", recipientNeuronId, e);
            return null;
        }
    }
    
    /**
     * Is the specified neuron local to this node?
     * 
     * @param recipientNeuronId The neuron ID to check
     * @return true if the neuron's annode is this node's annode
     */
    public Boolean isLocalNeuron(String recipientNeuronId){
        try {        	
        	// A neuron is local when its usermap row names this node's annode_nid as
        	// ANNE.annode_nidlongstr; an unknown neuron, a null annode_nid and any exception all
        	// give false.
        	String sql = "SELECT annode_nid FROM usermap WHERE user_nid = ?";
            try (Connection conn = this.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {        	
	            stmt.setString(1, recipientNeuronId);
	            ResultSet rs = stmt.executeQuery();
	            
	            if (!rs.next()) {
	                logger.warn("(isLocalNeuron) No ANNode found for neuron: {}", recipientNeuronId);
	                return false;
	            } else {
	            	String handling_annodeNid = rs.getString("annode_nid");
	            	String myAnnodeNid = ANNE.annode_nidlongstr;
	            	// Calling equals on this node's value means a null annode_nid column gives
	            	// false rather than throwing.
	            	if(myAnnodeNid.equals(handling_annodeNid)){
	            		return true;
	            	}
	            	return false;
	            }
            }
        } catch (Exception e) {
            logger.error("Failed to route email to neuron: {}", recipientNeuronId, e);
            return false;
        }
    }
    
    /*
     *                BEGIN FUNC EMAIL ALIAS  
     */

    /**
     * Resolve identity using the identity_resolution_view
     */
    public JsonObject resolveIdentity(String domain, String alias) {
        // Stays null when no row matches or the query fails, so callers must null-check; when
        // found, "resolved" is always true.
        JsonObject result = null;
        final String sql = 
            "SELECT user_nid, annode_nid, last_valid, last_confirmed " +
            "FROM identity_resolution_view " +
            "WHERE domain = ? AND alias = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // Domain and alias are lowercased to match the lowercased keys written by
            // upsertIdentityMapping; a null argument throws here.
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    result = new JsonObject();
                    result.addProperty("user_nid", rs.getString("user_nid"));
                    result.addProperty("annode_nid", rs.getString("annode_nid"));
                    result.addProperty("last_valid", rs.getInt("last_valid"));
                    result.addProperty("last_confirmed", rs.getLong("last_confirmed"));
                    result.addProperty("resolved", true);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    
    /**
     * Direct lookup: domain+alias → user_nid
     */
    public String getNeuronIdForAlias(String domain, String alias) {
        // Reads identity_domain_mapper directly instead of identity_resolution_view, so it returns
        // only user_nid and gives null for no match or on SQL error.
        final String sql = "SELECT user_nid FROM identity_domain_mapper " +
                          "WHERE domain = ? AND alias = ?";
        
        try {
			try (Connection conn = this.getConnection()) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {          
				    stmt.setString(1, domain.toLowerCase());
				    stmt.setString(2, alias.toLowerCase());
				    
				    try (ResultSet rs = stmt.executeQuery()) {
				        if (rs.next()) {
				            return rs.getString("user_nid");
				        }
				    }
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
        return null;
    }


    /**
     * List the display addresses of a user: the default neuron address
     * followed by all aliases found in identity_resolution_view.
     */
    public JsonArray getUserEmailAddresses(String userNid) {
        // The neuron address is added first and before the query, so the array always holds at
        // least this one entry even when the query fails.
        JsonArray addresses = new JsonArray();
        
        // Default address
        JsonObject primary = new JsonObject();
        primary.addProperty("address", userNid + "@anne.network");
        primary.addProperty("display", userNid + "@anne.network");
        primary.addProperty("type", "neuron");
        addresses.add(primary);
        
        // Check all registered aliases
        final String sql = "SELECT DISTINCT alias, domain FROM identity_resolution_view WHERE user_nid = ?";
        
        try (Connection conn = this.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, userNid);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                String alias = rs.getString("alias");
                String domain = rs.getString("domain");
                
                JsonObject aliasObj = new JsonObject();
                aliasObj.addProperty("address", alias + "@" + domain);
                aliasObj.addProperty("display", alias + "@" + domain);
                aliasObj.addProperty("type", "alias");
                addresses.add(aliasObj);
            }
        } catch (SQLException e) {
        	e.printStackTrace();
        }
        
        return addresses;
    }


    /**
     * Rebuilds identity_domain_mapper entries for the "anne.network" domain from Narr records
     * whose BE is Consts.NID_ANNDLE and whose relation is Consts.NID_INST.
     */
    public void fixMissingAnndleMappings() {
        Collection<NarrRecord> dbRecords = Db.useDSLContext(ctx -> {
            SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR).where(Narr.NARR.BE.eq(Consts.NID_ANNDLE));
            // Sorting by height descending means the first INST record met for each anndle is the
            // newest one; older records for the same anndle are skipped through the handled list.
            return request.orderBy(Narr.NARR.HEIGHT.desc()).fetch();
        });
        
        int fixed = 0;
        // Holds the anndle nids already processed; indexOf is a linear scan, so checks grow with
        // the number of anndles handled.
        ArrayList<Long> handled = new ArrayList<Long>();
        for (NarrRecord anndleNarr : dbRecords) {
        	if(anndleNarr.getReln().equals(Consts.NID_INST)){
        		Long anndle_nid = anndleNarr.getFromNid();
        		if(handled.indexOf(anndle_nid) != -1){
        			continue;
        		}
        		// The sponsor of the record is taken as the owning user and is stored as an
        		// unsigned decimal string through Conversions.getUnsignedString.
        		Long user_nid = anndleNarr.getSponsoredBy();
        		String anndle_name = DBHelper.getTextFromAnblId(anndleNarr.getAnblId());        		
        		// An invalid name is only logged here; upsertIdentityMapping checks it again and
        		// returns false, so it is neither written nor counted.
        		if(AnndleHelper.isValidAnndleString(anndle_name) == false){
            		logger.warn("bad anndle alias '{}' on-chain, no upsert of identity mapper", anndle_name);       			
        		}        		
        		// anndle_name must not be null here, since toLowerCase is called on it.
        		Boolean fixed_it = upsertIdentityMapping("anne.network", anndle_name.toLowerCase(), Conversions.getUnsignedString(user_nid));
        		// The anndle is marked handled even when the upsert fails, so an older record
        		// cannot replace the newest name.
        		handled.add(anndle_nid);
        		// The count includes mappings that already existed, because an upsert that only
        		// refreshes updated_at also returns true.
        		if(fixed_it){
        			fixed++;
        		}
        	}
        }
        logger.info("(fixMissingAnndleMappings) fixed {}", fixed);
    }

    
    /**
     * Delete alias mapping from identity_domain_mapper table
     * @param domain e.g., "anne.network" 
     * @param alias e.g., "alice" or "alice@example.com"
     * @param userNid The neuron ID
     * @return true if a mapping was deleted
     */
    public boolean deleteIdentityMapping(String domain, String alias, String userNid) {
    	// Domain, alias and user_nid must all match, so a mapping of the same alias that points to
    	// a different user is left in place and the result is false.
    	alias = alias.toLowerCase();
    	logger.info("deleteIdentityMapping for domain {} alias {} user_nid {}", domain, alias, userNid);
        final String sql = "DELETE FROM identity_domain_mapper " +
                "WHERE domain = ? AND alias = ? AND user_nid = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            stmt.setString(3, userNid);            
            int rowsAffected = stmt.executeUpdate();
            // True when at least one row was removed; no match and an SQL error both give false.
            return rowsAffected > 0; // Return true if deletion was successful                        
        } catch (SQLException e) {
            e.printStackTrace();
            logger.warn("deleteIdentityMapping failed!!! ??? ");
            return false;
        }
    }


    /**
     * Add or update alias mapping
     * @param domain e.g., "anne.network" 
     * @param alias e.g., "alice" or "alice@example.com"
     * @param userNid The neuron ID
     * @return true if successful
     */
    public boolean upsertIdentityMapping(String domain, String alias, String userNid) {
    	// The alias is lowercased before validation, so the check and the stored value use the
    	// same case, and lookups lowercase their input to match.
    	alias = alias.toLowerCase();
    	logger.info("upsertIdentityMapping for domain {} alias {} user_nid {}", domain, alias, userNid);
        final String sql = "INSERT INTO identity_domain_mapper (domain, alias, user_nid, created_at, updated_at) " +
                          "VALUES (?, ?, ?, ?, ?) " +
                          "ON DUPLICATE KEY UPDATE " +
                          "user_nid = ?, updated_at = ?";
        
        // Invalid aliases are rejected before any connection is opened.
        if (AnndleHelper.isValidAnndleString(alias) == false) {
            return false;
        }
        
        // One timestamp is used for created_at and updated_at on insert and for updated_at on
        // update, so a new row has the two values equal.
        long now = System.currentTimeMillis();
        
        // When the insert hits an existing unique key, only user_nid and updated_at change and
        // created_at keeps its first value; placeholders 6 and 7 supply that update branch.
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            stmt.setString(3, userNid);
            stmt.setLong(4, now);
            stmt.setLong(5, now);
            stmt.setString(6, userNid); // For ON DUPLICATE KEY
            stmt.setLong(7, now); // For ON DUPLICATE KEY
            
            stmt.executeUpdate();
               
            // Returns true whether a row was inserted, changed or left as it was; only an
            // SQLException gives false.
            return true;                        
        } catch (SQLException e) {
            e.printStackTrace();
            logger.warn("upsertIdentityMapping failed!!! ??? ");
            
            return false;
        }
    }

    /*
     *                BEGIN FUNC GHOST POINTS CLUSTER 
     */
    
    /*
     * Check if an account exists in the local ghost_tabs table.
     */
    public Boolean accountExists(long accountNid) throws SQLException {
        // Unlike the lookups above, SQL errors are passed on to the caller instead of being
        // caught.
        final String sql = "SELECT account_nid FROM ghost_tabs WHERE account_nid = ?";
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();
            // True when at least one ghost_tabs row has this account_nid.
            return rs.next();
        }
    }
    
    /**
     * Insert a ghost tx from a JSON cmd received through cluster sync
     * @throws SQLException 
     */
    public void insertGhostTx_byJO_cluster_sync(JsonObject jo) throws SQLException {
        // Extract required fields
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Id fields come as JSON strings and go through Conversions.getSignedLong, while annies
        // and anne_height_at_action are read as JSON numbers; a missing required key makes get
        // return null and the getAsString or getAsLong call throws.
        long accountNid = Conversions.getSignedLong(jo.get("account_nid").getAsString());
        long fromAnneNid = Conversions.getSignedLong(jo.get("from_anne_nid").getAsString());
        Long actionRelnNid = Conversions.getSignedLong(jo.get("action_reln_nid").getAsString());
        long toAnneNid = Conversions.getSignedLong(jo.get("to_anne_nid").getAsString());
        long annies = jo.get("annies").getAsLong();
        int anneHeightAtAction = jo.get("anne_height_at_action").getAsInt();
        // Handle optional fields
        byte[] signature = null;
        // Optional fields treat an absent key and JSON null the same way; the signature is carried
        // as hex and turned into bytes.
        if (jo.has("signature") && !jo.get("signature").isJsonNull()) {
            String sigHex = jo.get("signature").getAsString();
            signature = Conversions.hexToBytes(sigHex);
        }
        Long relonRefTxid = null;
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            relonRefTxid = Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString());
        }
        Long paymentContextNid = null;
        if (jo.has("payment_context_nid") && !jo.get("payment_context_nid").isJsonNull()) {
            paymentContextNid = Conversions.getSignedLong(jo.get("payment_context_nid").getAsString());
        }
        // When add_to_pending is absent, false is passed on.
        Boolean addToPending = false;
        if (jo.has("add_to_pending") && !jo.get("add_to_pending").isJsonNull()) {
            addToPending = jo.get("add_to_pending").getAsBoolean();
        }
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, addToPending);
    }

    /**
     * Insert a ghost tx from a JSON cmd that was sent live by another node
     * @throws SQLException 
     */
    public void insertGhostTx_byJO_from_other_node_live(JsonObject jo) throws SQLException {
        // Extract required fields
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Parses the same fields in the same way as the cluster sync variant, then makes the same
        // insert call.
        long accountNid = Conversions.getSignedLong(jo.get("account_nid").getAsString());
        long fromAnneNid = Conversions.getSignedLong(jo.get("from_anne_nid").getAsString());
        Long actionRelnNid = Conversions.getSignedLong(jo.get("action_reln_nid").getAsString());
        long toAnneNid = Conversions.getSignedLong(jo.get("to_anne_nid").getAsString());
        long annies = jo.get("annies").getAsLong();
        int anneHeightAtAction = jo.get("anne_height_at_action").getAsInt();
        // Handle optional fields
        byte[] signature = null;
        if (jo.has("signature") && !jo.get("signature").isJsonNull()) {
            String sigHex = jo.get("signature").getAsString();
            signature = Conversions.hexToBytes(sigHex);
        }
        Long relonRefTxid = null;
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            relonRefTxid = Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString());
        }
        Long paymentContextNid = null;
        if (jo.has("payment_context_nid") && !jo.get("payment_context_nid").isJsonNull()) {
            paymentContextNid = Conversions.getSignedLong(jo.get("payment_context_nid").getAsString());
        }
        Boolean addToPending = false;
        if (jo.has("add_to_pending") && !jo.get("add_to_pending").isJsonNull()) {
            addToPending = jo.get("add_to_pending").getAsBoolean();
        }
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, addToPending);
    }

    /**
     * Update a ghost tx from a JSON cmd received through cluster sync
     * Only updates specific fields: relon_ref_txid, pending_action_nid
     * @throws SQLException 
     */
    public void updateGhostTx_byJO_cluster_sync(JsonObject jo) throws SQLException {
        // Extract ghost_txid to identify which record to update
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Build dynamic UPDATE statement based on what fields are present
        StringBuilder sql = new StringBuilder("UPDATE ghost_ledger SET ");
        // Holds the values in placeholder order, so they are bound by index below; ghost_txid is
        // added last to match the WHERE clause.
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;
        // Check for relon_ref_txid
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            // Each present field appends "col = ?, ". With both present the statement becomes
            // "UPDATE ghost_ledger SET relon_ref_txid = ?, pending_action_nid = ? WHERE ghost_txid
            // = ?" with three parameters.
            sql.append("relon_ref_txid = ?, ");
            params.add(Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString()));
            hasFields = true;
        }
        // Check for pending_action_nid
        if (jo.has("pending_action_nid") && !jo.get("pending_action_nid").isJsonNull()) {
            sql.append("pending_action_nid = ?, ");
            params.add(Conversions.getSignedLong(jo.get("pending_action_nid").getAsString()));
            hasFields = true;
        }
        // With neither field present the SQL would be incomplete, so an exception is thrown before
        // any connection is opened.
        if (!hasFields) {
            throw new SQLException("No fields to update for ghost_txid: " + ghostTxid);
        }
        // Remove trailing ", " and add WHERE clause
        sql.setLength(sql.length() - 2);
        sql.append(" WHERE ghost_txid = ?");
        params.add(ghostTxid);
        // Execute the update
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }
            // The number of rows changed is not checked, so an unknown ghost_txid passes silently
            // and still reaches the sync step.
            pstmt.executeUpdate();
        }
        
        // These keys are read after the update has run, so the JSON must carry from_anne_nid and
        // to_anne_nid or the call throws with the update already done.
        String from_anne_nid = jo.get("from_anne_nid").getAsString();
        String to_anne_nid = jo.get("to_anne_nid").getAsString();          
        if(GHOST_CLUSTER.isSyncableLedger(from_anne_nid, to_anne_nid)){
            // A failed sync record is only logged; the ledger update stays in place and the method
            // does not throw.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 2: update
                this.insertSyncRecord("ghost_ledger", ghostTxid, 2, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            }  
        } 
    }

    /**
     * Delete a ghost tx identified by the ghost_txid of a JSON cmd
     * @throws SQLException if ghost_txid is missing or the delete fails
     */
    public void deleteGhostTx_byJO(JsonObject jo) throws SQLException {
        // Extract ghost_txid
        if (jo.get("ghost_txid") == null || jo.get("ghost_txid").isJsonNull()) {
            // Checked first, so a missing id fails before any SQL runs.
            throw new SQLException("ghost_txid is required for delete");
        }
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Execute the delete
        String sql = "DELETE FROM ghost_ledger WHERE ghost_txid = ?";
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, ghostTxid);
            int deleted = pstmt.executeUpdate();
            // Deleting an unknown id is not an error; it is logged and the sync record is still
            // written below.
            if (deleted == 0) {
                logger.warn("No ghost transaction found to delete for ghost_txid: " + ghostTxid);
            } else {
                logger.info("Deleted ghost transaction: " + ghostTxid);
            }
        }
        
        // As in the update path, the JSON must hold both anne nids, read here after the delete has
        // run.
        String from_anne_nid = jo.get("from_anne_nid").getAsString();
        String to_anne_nid = jo.get("to_anne_nid").getAsString();              
        if(GHOST_CLUSTER.isSyncableLedger(from_anne_nid, to_anne_nid)){
            // Operation code 3 marks a delete; a failure to record it is only logged.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 3: delete
                this.insertSyncRecord("ghost_ledger", ghostTxid, 3, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            } 
        } 
    }

    
    /**
     * Insert a ghost transaction, optionally queue it as a pending ghost cmd,
     * and record it for syncing when the ledger is syncable
     * @throws SQLException 
     */
    public void insertGhostSyncableTx(long ghostTxid, long accountNid, long fromAnneNid,
            Long actionRelnNid, long toAnneNid, long annies, int anneHeightAtAction,
            byte[] signature, Long relonRefTxid, Long paymentContextNid, Boolean ADD_GHOST_TXID_TO_PENDING, PendingGhostCmds PGCs) throws SQLException {
    	
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, ADD_GHOST_TXID_TO_PENDING);
        
    
        // Runs after the insert, so getGhostTx reads the stored row back and the pending cmd
        // carries the record as stored; operation code 1 marks a create.
        if(PGCs != null){
        	// pack it and add it
            GhostTransaction gt = getGhostTx(ghostTxid);            
            JsonObject payload = gt.getJO();             
            PGCs.addPendingGhostCmd("ghost_ledger", 1, payload);
        }
        
            
        // syncing
        if(GHOST_CLUSTER.isSyncableLedger(fromAnneNid, toAnneNid)){
            // The sync record is attempted after the optional pending cmd; its failure is only
            // logged and does not undo the insert.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 1: create
                this.insertSyncRecord("ghost_ledger", ghostTxid, 1, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            }  
        }        
    }

    
    /**
     * Count the ledger records of an account
     */
    public int getLedgerRecordCount(long account_nid) throws SQLException {
        // COUNT(*) always returns one row, so the 0 fallback is reached only if the driver returns
        // none.
        final String sql = "SELECT COUNT(*) FROM ghost_ledger WHERE account_nid = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, account_nid);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        }
    }
    
} // end class
