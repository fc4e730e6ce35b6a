package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {

    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    private static Long _SQUARE_UP_ANNIES_TRIGGER = 10000000L;

    private static Long _PERMISSABLE_SQUARE_UP = 100000L;

    public static final Long NID_ADF_GHOST_IOU_SQUAREUP = Conversions.getSignedLong("7777777777000000242");
    public static final Long NID_ADF_GHOST_IOU_SQUAREUP_REQUEST = Conversions.getSignedLong("7777777777000000243");
    public static final Long NID_NORMIE_PROMP = Conversions.getSignedLong("7777777777000000192");

	public JsonElement getGhostLedgerForAccount(JsonObject json) {
	    // Validate input
	    if (json.get("account_nid") == null || json.get("account_nid").isJsonNull()) {
	        return JSON.bad("missing account_nid");
	    }
	    
	    String account_nid_longstr = json.get("account_nid").getAsString();
	    Long account_nid = Conversions.getSignedLong(account_nid_longstr);
	    logger.info("gettingGhostLedgerForACcount {} ({})", account_nid_longstr, account_nid);
	    
	    // Get pagination parameters
	    int page = 1;
	    if (json.get("page") != null) {
	        page = json.get("page").getAsInt();
	    }
	    
	    int pageSize = 20;
	    if (json.get("pageSize") != null) {
	        pageSize = json.get("pageSize").getAsInt();
	    }
	    
	    // Get filter parameter if provided
	    Long filter_nid = null;
	    if (json.get("filter") != null && !json.get("filter").isJsonNull()) {
	        String filter_nid_longstr = json.get("filter").getAsString();
	        if (!filter_nid_longstr.isEmpty()) {
	            filter_nid = Conversions.getSignedLong(filter_nid_longstr);
	        }
	    }
	    
	    int offset = (Math.max(0, page - 1)) * pageSize;
	    
	    // Build the SQL query
	    StringBuilder sql = new StringBuilder();
	    sql.append("SELECT * FROM ghost_ledger ");
	    sql.append("WHERE account_nid = ? ");
	    
	    // Add filter if provided
	    if (filter_nid != null) {
	        sql.append("AND action_reln_nid = ? ");
	    }
	    
	    sql.append("ORDER BY ghost_txid DESC ");
	    sql.append("LIMIT ? OFFSET ?");
	    
	    // Count query to get total records (for pagination metadata)
	    StringBuilder countSql = new StringBuilder();
	    countSql.append("SELECT COUNT(*) FROM ghost_ledger WHERE account_nid = ? ");
	    
	    if (filter_nid != null) {
	        countSql.append("AND action_reln_nid = ? ");
	    }
	    
	    JsonObject response = new JsonObject();
	    JsonArray ja = new JsonArray();
	    
	    try (Connection conn = getConnection()) {
	        // Execute the count query first
	        long total = 0;
	        try (PreparedStatement countStmt = conn.prepareStatement(countSql.toString())) {
	            int idx = 1;
	            countStmt.setLong(idx++, account_nid);
	            
	            if (filter_nid != null) {
	                countStmt.setLong(idx++, filter_nid);
	            }
	            
	            ResultSet countRs = countStmt.executeQuery();
	            if (countRs.next()) {
	                total = countRs.getLong(1);
	            }
	        }
	        
	        // Execute the main data query
	        try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
	            int idx = 1;
	            pstmt.setLong(idx++, account_nid);
	            
	            if (filter_nid != null) {
	                pstmt.setLong(idx++, filter_nid);
	            }
	            
	            pstmt.setInt(idx++, pageSize);
	            pstmt.setInt(idx++, offset);
	            
	            ResultSet rs = pstmt.executeQuery();
	            
	            // Process the main results
	            while (rs.next()) {
	                JsonObject record = new JsonObject();
	                
	                record.addProperty("ghost_txid", Conversions.getUnsignedString(rs.getLong("ghost_txid")));
	                record.addProperty("account_nid", Conversions.getUnsignedString(rs.getLong("account_nid")));
	                record.addProperty("from_nid", Conversions.getUnsignedString(rs.getLong("from_anne_nid")));
	                record.addProperty("action_reln_nid", Conversions.getUnsignedString(rs.getLong("action_reln_nid")));
	                record.addProperty("to_nid", Conversions.getUnsignedString(rs.getLong("to_anne_nid")));
	                record.addProperty("annies", rs.getLong("annies"));
	                record.addProperty("height", rs.getInt("anne_height_at_action"));
	                
	                if (rs.getObject("relon_ref_txid") != null) {
	                    record.addProperty("relon_ref_txid", Conversions.getUnsignedString(rs.getLong("relon_ref_txid")));
	                } else {
	                    record.add("relon_ref_txid", null);
	                }
	                
	                if (rs.getObject("payment_context_nid") != null) {
	                    record.addProperty("payment_context_nid", Conversions.getUnsignedString(rs.getLong("payment_context_nid")));
	                } else {
	                    record.add("payment_context_nid", null);
	                }
	                
	                ja.add(record);
	            }
	        }
	        
	        // Calculate pagination info
	        JsonObject result = new JsonObject();
	        result.add("data", ja);
	        result.addProperty("total", total);
	        result.addProperty("page", page);
	        result.addProperty("pageSize", pageSize);
	        result.addProperty("totalPages", (int) Math.ceil((double) total / pageSize));
	        
	        response.addProperty("success", true);
	        response.add("result", result);
	        
	        return response;
	        
	    } catch (SQLException e) {
	        System.err.println("Error in getGhostLedgerForAccount: " + e.getMessage());
	        e.printStackTrace();
	        return JSON.bad("Database error: " + e.getMessage());
	    }
	}

	public JsonObject getGhostTxAsJson(long ghostTxid) {
	    try {
	        GhostTransaction gtx = getGhostTx(ghostTxid);
	        if (gtx == null) return null;
	        return gtx.getJO();
	    } catch (SQLException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	public GhostTransaction getGhostTx(long ghostTxid) throws SQLException {
	    String sql = "SELECT * FROM ghost_ledger WHERE ghost_txid = ?";
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, ghostTxid);
	        ResultSet rs = pstmt.executeQuery();
	        if (rs.next()) {
	            return mapResultSetToGhostTx(rs);
	        }
	        return null;
	    }
	}

	public long[] getAccountNids(long accountNid) throws SQLException {
	    String sql = "SELECT anne_nid_1, anne_nid_2 FROM ghost_tabs WHERE account_nid = ?";
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, accountNid);
	        ResultSet rs = pstmt.executeQuery();
	        if (!rs.next()) {
	            throw new SQLException("Account not found: " + accountNid);
	        }
	        return new long[] { rs.getLong("anne_nid_1"), rs.getLong("anne_nid_2") };
	    }
	}
	
	public Boolean hasGhostTabOnhThisAnnode(String anne_longstr) throws SQLException {
	    Long anne_nid = Conversions.getSignedLong(anne_longstr);
		
	    String sql = "SELECT COUNT(*) FROM ghost_tabs WHERE anne_nid_1 = ? OR anne_nid_2 = ?";
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, anne_nid);
	        pstmt.setLong(2, anne_nid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        if (rs.next()) {
	            return rs.getLong(1) > 0;
	        }
	        
	        return false;
	    }
	}
	
	public Long getGhostTabAccountBetweenUserAndAnnode(String userNidLongStr, String annodeNidLongStr) throws SQLException {
	    Long userNid = Conversions.getSignedLong(userNidLongStr);
	    Long annodeNid = Conversions.getSignedLong(annodeNidLongStr);
	    
	    String sql = "SELECT account_nid FROM ghost_tabs WHERE (anne_nid_1 = ? AND anne_nid_2 = ?) OR (anne_nid_1 = ? AND anne_nid_2 = ?)";
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, userNid);
	        pstmt.setLong(2, annodeNid);
	        
	        pstmt.setLong(3, annodeNid);
	        pstmt.setLong(4, userNid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        if (rs.next()) {
	            return rs.getLong("account_nid");
	        }
	        
	        return null;
	    }
	}
	
	public static Set<String> FROZE_IOU_ACCTS = new HashSet<String>();
	
	public JsonArray getGhostTabsForNid(String anne_longstr) throws SQLException {
	    Long anne_nid = Conversions.getSignedLong(anne_longstr);

	    String sql = "SELECT account_nid, anne_nid_1, anne_nid_2, anne1_balance, anne2_balance, ghost_tab_balance, last_ghost_txid, pending_action_nid FROM ghost_tabs WHERE anne_nid_1 = ? OR anne_nid_2 = ?";
	    JsonArray result = new JsonArray();
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, anne_nid);
	        pstmt.setLong(2, anne_nid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        while (rs.next()) {
	            JsonObject tab = new JsonObject();
	           
	            String acct_nidlongstr= Conversions.getUnsignedString(rs.getLong("account_nid"));
	            tab.addProperty("account_nid", acct_nidlongstr);
	            
	            if (FROZE_IOU_ACCTS.contains(acct_nidlongstr)) {
	            	 tab.addProperty("iou_acct_froze", true);
	            }
	            
	            tab.addProperty("anne_nid_1", Conversions.getUnsignedString(rs.getLong("anne_nid_1")));
	            tab.addProperty("anne_nid_2", Conversions.getUnsignedString(rs.getLong("anne_nid_2")));
	            tab.addProperty("anne1_balance", rs.getLong("anne1_balance"));
	            tab.addProperty("anne2_balance", rs.getLong("anne2_balance"));
	            tab.addProperty("ghost_tab_balance", rs.getLong("ghost_tab_balance"));

	            if (rs.getLong("last_ghost_txid") != 0) { 
	                tab.addProperty("last_ghost_txid", Conversions.getUnsignedString(rs.getLong("last_ghost_txid")));
	            } else {
	                tab.addProperty("last_ghost_txid", (String) null); 
	            }

	            // Pending action nid (null if NULL in DB)
	            if (rs.getLong("pending_action_nid") != 0) { 
	                tab.addProperty("pending_action_nid", Conversions.getUnsignedString(rs.getLong("pending_action_nid")));
	            } else {
	                tab.addProperty("pending_action_nid", (String) null);
	            }

	            result.add(tab);
	        }
	        
	        return result;
	    }
	}

	private GhostTransaction mapResultSetToGhostTx(ResultSet rs) throws SQLException {
	    GhostTransaction tx = new GhostTransaction();

	    tx.setGhostTxid(rs.getLong("ghost_txid"));
	    tx.setAccountNid(rs.getLong("account_nid"));
	    tx.setFromAnneNid(rs.getLong("from_anne_nid"));
	    tx.setActionRelnNid(rs.getLong("action_reln_nid"));
	    tx.setToAnneNid(rs.getLong("to_anne_nid"));
	    tx.setAnnies(rs.getLong("annies"));
	    tx.setAnneHeightAtAction(rs.getInt("anne_height_at_action"));
	    tx.setSignature(rs.getBytes("signature"));
	    tx.setRelonRefTxid(rs.getLong("relon_ref_txid"));
	    tx.setPaymentContextNid(rs.getLong("payment_context_nid"));

	    return tx;
	}

    public void initGhostTab(long accountNid, long anneNid1, long anneNid2) throws SQLException {
        long anne1 = Math.min(anneNid1, anneNid2);
        long anne2 = Math.max(anneNid1, anneNid2);

        String sql = "INSERT IGNORE INTO ghost_tabs (account_nid, anne_nid_1, anne_nid_2, ghost_tab_balance, anne1_balance, anne2_balance) VALUES (?, ?, ?, 0, 0, 0)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, accountNid);
            pstmt.setLong(2, anne1);
            pstmt.setLong(3, anne2);
            pstmt.executeUpdate();
        }
    }
	
	public void AUTO_assessSquareUp(Long acct_nid, Long current_balance) throws SQLException {
	    if (Math.abs(current_balance) >= _SQUARE_UP_ANNIES_TRIGGER) {    

	        long[] nids = getAccountNids(acct_nid);
	        long anne1 = nids[0];
	        long anne2 = nids[1];
	        
	        if (current_balance > 0) { // positive balance: anne2 signs out to anne1
	            AUTO_nid_owes_nid_balance(acct_nid, anne2, anne1, current_balance);
	        } else {
	            AUTO_nid_owes_nid_balance(acct_nid, anne1, anne2, -current_balance);
	        }
	    } 
	    
	}
	
	

	public void AUTO_nid_owes_nid_balance(
				Long acct_nid, 
				Long nid_that_needs_to_sign, 
			 
				Long nid_to_get_paid,
		            
		        Long annies_to_signout_for
			) throws SQLException {
	
		String nid_that_needs_to_sign_ls = Conversions.getUnsignedString(nid_that_needs_to_sign);
		String nid_to_get_paid_ls = Conversions.getUnsignedString(nid_to_get_paid);

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance(); 		
		Boolean we_can_sign =  npab.annodeHasSeed(nid_that_needs_to_sign_ls);

		AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
		Boolean signer_is_on_our_annode = ad.nidOnThisNode_weControlKeysFor(nid_that_needs_to_sign_ls);

		if (!we_can_sign && !signer_is_on_our_annode) {

			// the signer is not ours, so the payee (if ours) requests the square up
			if (ad.nidOnThisNode_weControlKeysFor(nid_to_get_paid_ls))
				AUTO_we_requestSquareUp(nid_that_needs_to_sign_ls, acct_nid, nid_to_get_paid, annies_to_signout_for);

		} else {

			PeerImpl peer = Helpers.getOrCreateTempPeer(nid_to_get_paid_ls);

			if (we_can_sign) {

				AUTO_we_giveASquareUpSig(
						peer, 
						nid_that_needs_to_sign, 
						acct_nid, 
						nid_to_get_paid, 
						annies_to_signout_for
					);

			} else { // signer is on our annode but we hold no seed: record a prompt for them
				Long ghost_txid = ____GEN_RANDOM_GHOST_TXID____();

				__insertGhostTx___(
					ghost_txid,
					acct_nid,
					nid_that_needs_to_sign, // from
					GHOSTDBManager.NID_NORMIE_PROMP,
					nid_to_get_paid, // to
					annies_to_signout_for, // 'payment' amount is equal to square up at zero
					ANNE.getHeight(),
				
					null,
					null,
					null,
					false
				); 
			}
		}	
	}

    public JsonObject iou_payout_req_inbound(
    			PendingGhostCmds PGCs, 
    			String ghost_txid,
    			String requesting_nid_longstr, 
    			String requesting_nid_pubkey, 
    			String account_nid_longstr, 
    			Long annies_requested, 
    			String ACTION_SIG, 
    			int bal_other, 
    			long[] nids 
    	) throws SQLException {

		if (FROZE_IOU_ACCTS.contains(account_nid_longstr)) {
			logger.warn(
				"(squareUpRequest_inb0und) acct {} is already froze.  No actions.",
				account_nid_longstr);

			return (JsonObject) JSON.bad("squareUpRequest_inb0und) acct "+account_nid_longstr+" is already froze.  No actions.");
		}

		if (annies_requested < _PERMISSABLE_SQUARE_UP){
			logger.warn("(squareUpRequest_inb0und) min of {} not met with request of {}", _PERMISSABLE_SQUARE_UP, annies_requested);
			return (JsonObject) JSON.bad("min SQUARE up of "+_PERMISSABLE_SQUARE_UP+" not met");
		}


		Long account_tab_nid = Conversions.getSignedLong(account_nid_longstr);

		JsonObject ghostTabJO = this.getGhostTab(account_tab_nid);
		if (ghostTabJO == null) {
			return (JsonObject) JSON.bad("(iou_payout_req_inbound)"+account_tab_nid+" doesn't exist on this annode");
		}

		Long their_bal = 0L;
		Long our_bal = 0L;

		String our_user_nidlongstr = "";

		if (their_bal > annies_requested) {
			return (JsonObject) JSON.bad("(iou_payout_req_inbound) their bal is "+their_bal +" but they requested "+annies_requested);
		}

		Long requesting_nid = Conversions.getSignedLong(requesting_nid_longstr);

		if (ghostTabJO.get("anne_nid_1").getAsString().equals(requesting_nid_longstr)) {

			their_bal = ghostTabJO.get("anne1_balance").getAsLong();
			our_bal = ghostTabJO.get("anne2_balance").getAsLong();

			our_user_nidlongstr = ghostTabJO.get("anne_nid_2").getAsString();

		} else if (ghostTabJO.get("anne_nid_2").getAsString().equals(requesting_nid_longstr)) {

			their_bal = ghostTabJO.get("anne2_balance").getAsLong();
			our_bal = ghostTabJO.get("anne1_balance").getAsLong();

			our_user_nidlongstr = ghostTabJO.get("anne_nid_1").getAsString();

		} else {
			return (JsonObject) JSON.bad("(iou_payout_req_inbound) "+requesting_nid_longstr+" isn't in acct "+account_tab_nid);
		}

		Long our_user = Conversions.getSignedLong(our_user_nidlongstr);

		AnneCrypto ac = AnneCrypto.getInstance();

		byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);			
        byte[] pubkey = Conversions.hexToBytes(requesting_nid_pubkey);
        String msg = "REQUEST_IOU_PAYOUT_("+bal_other+")_"+account_nid_longstr+"_"+annies_requested;
        byte[] msg_bytes = Convert.toBytes(msg);

        boolean valid = ac.verify(sigBytes, msg_bytes, pubkey, true);

       
		if (!valid) {
			logger.warn("(iou_payout_req_inbound) SIGNATURE INVALID");
			return (JsonObject) JSON.bad("REQUEST_IOU_PAYOUT Signature Fail");
		}

		Boolean bADD_TO_PENDING_NORMIE_ACTION = false;

		Long ghost_txid_long = Conversions.getSignedLong(ghost_txid);

		ANNE.getGhostM().insertGhostSyncableTx(
					ghost_txid_long,
					account_tab_nid,
					requesting_nid, // from
					GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST,
					our_user, // to
					annies_requested, // 'payment' amount is equal to square up at zero
					ANNE.getHeight(),
					sigBytes,  
					null, 
					null, 
					bADD_TO_PENDING_NORMIE_ACTION,
					PGCs
				);

		FROZE_IOU_ACCTS.add(account_nid_longstr);

		logger.info("broadcasting IOU payout");
	
		JsonObject broadcastJO = GHOSTNET_UTILS.broadcastSelfRelon( 
				our_user,												
				(byte) 7,
				GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP,
				(byte) 1,
				"",
				requesting_nid,
				annies_requested,
				null
			); 

		if (broadcastJO != null) {
		    // Check if broadcast was successful
		    if (broadcastJO.get("transaction") != null && 
		        broadcastJO.get("broadcast") != null && 
		        broadcastJO.get("broadcast").getAsBoolean()) {

		        // Add status information
		        broadcastJO.addProperty("status", "good");
		        broadcastJO.addProperty("success", true);

		        logger.info("iou payout req broadcast looks good.");
		    }
		}
					
		return broadcastJO; 
	}


    public void iou_paid_onchain(
    		Long txid, 
    		Long from_anne_nid, 
    		Long to_anne_nid,
    		Long annies,
    		int height 
    	) {

	    Long faux_account_nid = __get_emulated_ghost_nid(from_anne_nid, to_anne_nid);

	    JsonObject ghostTabJO = null;
	    try {
	        ghostTabJO = this.getGhostTab(faux_account_nid);
	    } catch (SQLException e) {
	        logger.warn("get ghost tab failed");
	        e.printStackTrace();
	    }

	    String account_nid_longstr = Conversions.getUnsignedString(faux_account_nid);

	    // Create the ghost tab if missing
	    if (ghostTabJO == null) {
	        logger.info("inserting faux ghost tab at settlement of iou (missing) faux acct {} nid1 {} nid2 {}", 
	            account_nid_longstr, from_anne_nid, to_anne_nid);
	        try {
	            this.initGhostTab(faux_account_nid, from_anne_nid, to_anne_nid);                
	        } catch (SQLException e) {
	             logger.warn("auto ghost tab (iou) creation at settlement failed");
	             e.printStackTrace();
	        }
	    } else {
	        logger.info("ghost tab already exists for faux acct nid {}", account_nid_longstr);
	    }

	    // Unfreeze the IOU account
	    FROZE_IOU_ACCTS.remove(account_nid_longstr);

	    // Insert the confirmed on-chain IOU payment
	    try {
	        ANNE.getGhostM().insertGhostSyncableTx(
	            txid,                    // Use the on-chain txid as ghost_txid
	            faux_account_nid,        // Same faux account nid
	            from_anne_nid,           // from (debtor)
	            GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP,
	            to_anne_nid,             // to (creditor) 
	            annies,	                 // amount
	            height,                  // height when paid
	            null,                    // sig
	            txid,                    // use same txid as relon_ref_txid for on-chain payments
	            null,                    // payment_context_nid
	            false,                   // don't add to pending normie actions
	            null                     // no PendingGhostCmds
	        );
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.warn("prolbem with IOU PAID ON CHAIN insert from chain mining acct {} txid {}", faux_account_nid, txid);
	    }
	}
}
