/*
 * Deletes messages in the cable_msg table and changes their status, then tells the other side
 * about the change. Each public method first checks that the caller belongs to the message or
 * cable, using the joined cables row or auditDMCableId. It then changes rows through JDBC
 * connections from getConnection. Finally it notifies by an ECOM sent to a home node peer through
 * Helpers.sendEcom, by an encrypted socket update through CableMsgReactions, or by both. Request
 * JSON objects passed in are sometimes extended with ecomtype and other keys before being
 * forwarded, so callers see those additions afterward.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.utils.Conversions;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state beyond its logger, and every method opens its own connections.
 */
public class GHOSTDBManager {
	private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

	
	  /**
	   * Deletes one message and its reactions if user_nid is allowed to, then sends notifications.
	   * Returns true only when the cable_msg row itself was removed. A missing message, a refused
	   * user or any exception gives false. recipientNidLongstr is used only to address the
	   * notifications, not in the permission check. second_signature is passed through in the
	   * payload unchanged.
	   */
	  public Boolean deleteCableMsg(String user_nid, long cable_msg_id, String recipientNidLongstr, Boolean bSAMENODE, String second_signature) throws SQLException {

	        // First, get the cable_id and verify ownership and access permissions
	        	        String selectSql = "SELECT cm.cable_id, cm.sender_nid, cm.recipient_nid, c.cable_type " +
	                "FROM cable_msg cm " +
	                "LEFT JOIN cables c ON cm.cable_id = c.cable_id " +
	                "WHERE cm.cable_msg_id = ?";
	        // The ownership lookup and the later deletes share this connection, but the
	        // transaction begun below covers only the deletes.
	        try (Connection conn = getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
	            pstmt.setLong(1, cable_msg_id);
	            
	            try (ResultSet rs = pstmt.executeQuery()) {
	                // For an unknown id nothing is deleted and no notification goes out.
	                if (!rs.next()) {
	                    NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Message not found: " + cable_msg_id);
	                    return false;
	                }
	                
	                String cable_id = rs.getString("cable_id");
	                String senderNid = rs.getString("sender_nid");
	                String recipientNid = rs.getString("recipient_nid");
	                String cableType = rs.getString("cable_type");
	                
	                // Verify user has permission to delete this message:
	                // for DMs either participant may delete, for groups only the sender
	                
	                boolean bCAND_DELETE = false;
	                // The cable type comes from a LEFT JOIN, so a message whose cable row is
	                // missing has a null type. It then falls to the group rule, where only the
	                // sender may delete it.
	                if ("DIRECT_MESSAGE".equals(cableType)) {
	                    if (!user_nid.equals(senderNid) && !user_nid.equals(recipientNid)) {
	                        NetworkParametersAnneBase.BALOG("(deleteCableMsg) User " + user_nid + " is not a participant in DM cable " + cable_id);
	                    } else {
	                    	bCAND_DELETE = true;
	                    }
	                } else {
	                		if (user_nid.equals(senderNid)) {
	                			bCAND_DELETE = true; // Sender can always delete for group
	                		} else {
	                			NetworkParametersAnneBase.BALOG("(deleteCableMsg) User " + user_nid + " does not own message " + cable_msg_id + " in group cable " + cable_id);
	                    }
	                }
	                
	                
	                if (!bCAND_DELETE) {
		            		logger.warn("this user {} cannot delete cable msg id",user_nid, cable_msg_id);
		                	return false;
		                }
	                
	                // Delete related reactions first
	                conn.setAutoCommit(false);
	                // From here auto-commit is off, so both deletes apply together or not at all.
	                // The finally block turns auto-commit back on whatever the outcome.
	                try {
	                	
	                	 // Reactions are removed before the message, so no reaction row is left
	                	 // pointing at a deleted cable_msg_id. A count of zero is normal for a
	                	 // message with no reactions.
	                	 String deleteReactionsSql = "DELETE FROM cable_msg_reactions WHERE cable_msg_id = ?";
	                	 try (PreparedStatement deleteReactionsStmt = conn.prepareStatement(deleteReactionsSql)) {
	 			            deleteReactionsStmt.setLong(1, cable_msg_id);
	 			            int reactionsDeleted = deleteReactionsStmt.executeUpdate();
	                		NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Deleted " + reactionsDeleted + " reactions for message: " + cable_msg_id);
	            		}
	                	 
	                    // Delete the message
	                    String deleteMsgSql = "DELETE FROM cable_msg WHERE cable_msg_id = ?";
	                    try (PreparedStatement deleteMsgStmt = conn.prepareStatement(deleteMsgSql)) {
	                        deleteMsgStmt.setLong(1, cable_msg_id);
	                        int rowsDeleted = deleteMsgStmt.executeUpdate();
	                        NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Deleted message: " + cable_msg_id + ", rows deleted: " + rowsDeleted);
	                    
	                        // Both deletes become permanent together here, and the payload and
	                        // notifications below are built only after this point.
	                        conn.commit();
	                        
	        				// One payload serves both the ECOM and the socket, so the ecomtype and
	        				// delete keys added in the same-node branch also reach the socket
	        				// update.
	        				final JsonObject jo = new JsonObject();
	        				jo.addProperty("cable_id", cable_id);
	        				jo.addProperty("cable_msg_id", cable_msg_id+"");
	        				jo.addProperty("cable_msg_status", "DELETE");
	        				jo.addProperty("user_nid", user_nid);
	        				jo.addProperty("recipient_nid", recipientNidLongstr);
	        				jo.addProperty("second_signature", second_signature);
	        				
	        				if (bSAMENODE) {
	        					
	        					NetworkParametersAnneBase.BALOG("(deleteCableMsg) [ECOM] (deleteCableMsg) sending deleteCable ecom for cable_msg_id " + " " + cable_msg_id);
	        					
	        					// With bSAMENODE set, the recipient's home node peer is looked up
	        					// or created. A null peer only skips the ECOM; the socket update
	        					// below is still sent.
	        					PeerImpl peer = Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr, null);
	        					
	        					if (peer == null) {
	    	        				NetworkParametersAnneBase.BALOG("(deleteCableMsg) NO PEER (HOME NODE) found for {} CANNOT SEND ECOM " + recipientNidLongstr);
	        					} else {
	        					
	        						// The recipient id string is converted to a signed long for
	        						// sendEcom, while the payload keeps the string form.
	        						Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
	        						jo.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
	        						jo.addProperty("delete", true);
	        						Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jo, recipient_nid);
	        					}
	        				}
	        				
	        				// send out a socket in any case
	        				
	        						NetworkParametersAnneBase.BALOG("(deleteCableMsg) sending encrypted cable socket update for delete of cable_msg_id " + cable_msg_id);
	        						 String message = "CABLE_MSG_STATUS_UPDATE";
	        						 
	        								   CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, jo, message);
	        						
	        					// rowsDeleted is 0 if the row was gone by the time of the delete.
	        					// The notifications above have still been sent in that case.
	        					return rowsDeleted > 0;
	                    
	                    }
	                    
	                } catch (Exception e) {
	                    // Any failure inside the transaction block, including one raised while
	                    // notifying, ends here and the method reports false.
	                    conn.rollback();
	                    NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Error deleting message: " + e.getMessage());
	                    e.printStackTrace();
	                    return false;
	                } finally {
	                    conn.setAutoCommit(true);
	                }
	                
	                
	            }
	            
	        } catch (Exception e) {
	        	// Catches failures outside the transaction, such as in getting a connection or
	        	// running the lookup query. They are logged and turned into false rather than
	        	// thrown.
	        	NetworkParametersAnneBase.BALOG("(deleteCableMsg) catch error, problem");	 
	        	e.printStackTrace();
	            return false;
	        }
	        
		        
	    }
	  
	  
	  	
		/**
		 * Marks a list of DM messages READ in one statement and returns a JSON result with
		 * rows_updated and total_requested. The checks run in this order: cable_id, cable_msg_ids
		 * and user_nid present; the cable audit; a non-empty id list; then the cable must exist
		 * and be DIRECT_MESSAGE. A failure in that cable lookup is thrown as SQLException.
		 * Failures in the update or in notifying come back as a JSON.bad response.
		 */
		public JsonObject updateCableMsgStatus_read_batch(JsonObject jo, Boolean bSAMENODE) throws SQLException {
			
			if (!Helpers.jsonExists(jo, "cable_id")) {
				return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) must pass cable_id");
			}
			
			if (!jo.has("cable_msg_ids")) {
				return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) must pass cable_msg_ids");
			}
			
			if (!Helpers.jsonExists(jo, "user_nid")) {
				return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) must pass user_nid");
			}
			
			
			String cable_id = jo.get("cable_id").getAsString();
			
			JsonArray cable_msg_ids = jo.get("cable_msg_ids").getAsJsonArray();
			String user_nid = jo.get("user_nid").getAsString();
			String recipientNidLongstr = jo.get("recipient_nid").getAsString();
			
			// The audit runs before the empty-list check, so an empty list sent by a
			// non-participant reports the mismatch rather than the empty array.
			Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
			if (!bintegritycheck) {
				return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) cableid user participant mismatch");
            }
			
			if (cable_msg_ids.size() == 0) {
				return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) cable_msg_ids array is empty");
			}
			
			// First verify this is a DM cable
			String verifySql = "SELECT cable_type, author_nid, encrypted_metadata FROM cables WHERE cable_id = ?";
			// This read uses its own connection, which closes before the update opens another, so
			// the type check and the update are not one transaction.
			try (Connection conn = getConnection();
				 PreparedStatement pstmt = conn.prepareStatement(verifySql)) {
				
				pstmt.setString(1, cable_id);
				
				try (ResultSet rs = pstmt.executeQuery()) {
					if (!rs.next()) {
						return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) Cable not found: " + cable_id);
					}
					
					String cableType = rs.getString("cable_type");
					if (!"DIRECT_MESSAGE".equals(cableType)) {
						return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) Not a DM cable: " + cable_id);
					}
				}
			}
			
			// Build SQL with proper parameter handling
			StringBuilder placeholders = new StringBuilder();
			// Builds one placeholder per id, so three ids give "?, ?, ?". The IN list is then
			// bound as parameters rather than written into the SQL text.
			for (int i = 0; i < cable_msg_ids.size(); i++) {
				if (i > 0) {
					placeholders.append(", ");
				}
				placeholders.append("?");
			}

			// The cable_id and participant conditions mean ids from another cable, or messages
			// where user_nid is neither sender nor recipient, are skipped without error.
			String updateSql = "UPDATE cable_msg SET cable_msg_status = 'READ', read_at = ? " + "WHERE cable_msg_id IN (" + placeholders.toString() + ") AND cable_id = ? AND (sender_nid = ? OR recipient_nid = ?)";
			
			
			try (Connection conn = getConnection();
					 PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
					
					// The binding order must follow the SQL text. For three ids, index 1 is
					// read_at, 2 to 4 are the ids, 5 is cable_id, and 6 and 7 are user_nid for the
					// sender and recipient tests.
					int paramIndex = 1;
					
					// Set timestamp
					long currentTime = System.currentTimeMillis();
					pstmt.setLong(paramIndex++, currentTime);
					
					// Set message IDs
					for (int i = 0; i < cable_msg_ids.size(); i++) {
						// A non-numeric id throws here and is returned as a JSON.bad error. No
						// rows change, because the statement has not run yet.
						long msgId = cable_msg_ids.get(i).getAsLong();
						pstmt.setLong(paramIndex++, msgId);
					}
					
					// Set cable_id and security params
					pstmt.setString(paramIndex++, cable_id);
					pstmt.setString(paramIndex++, user_nid);
					pstmt.setString(paramIndex++, user_nid);
					
					
					// rowsUpdated can be lower than total_requested, for example 2 of 3 when one
					// id belongs to another cable, and the response still reports success.
					int rowsUpdated = pstmt.executeUpdate();
					
					// Success response
					JsonObject response = new JsonObject();
					response.addProperty("success", true);
					response.addProperty("status", "good");
					response.addProperty("rows_updated", rowsUpdated);
					response.addProperty("total_requested", cable_msg_ids.size());
					
					 // Log the results
		            logger.info("Batch update READ status for cable " + cable_id + ": " + 
		                                rowsUpdated + "/" + cable_msg_ids.size() + " messages updated");
		            
		            
		            // Same-node requests go through the recipient's home node peer. If that peer
		            // is this node, one socket per id is sent locally; otherwise a single ECOM
		            // carries the whole batch.
		            if (bSAMENODE) {
		            	
		            	logger.info("sending batch update via ECOM from updat3CableMsgStatus_read_batch");
		            	
    					PeerImpl peer = Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr, null);
    					
    					if (peer.isSelf()) {
    						
    						// the home node is this node, so only send sockets
    		    			for (int i = 0; i < cable_msg_ids.size(); i++) {
    		    				// Each socket carries one id and the READ status, and one is sent
    		    				// for every requested id, including ids the update skipped.
    		    				JsonObject updateJO = new JsonObject();
    							updateJO.addProperty("cable_msg_id", cable_msg_ids.get(i).getAsString());
    							updateJO.addProperty("cable_msg_status", "READ");
    							 String message = "CABLE_MSG_STATUS_UPDATE";
    									  CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, updateJO, message);
    		    			}

        				} else {
            				
            				Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
    						// The caller's request object is extended and forwarded whole, so the
    						// remote node receives the original id array plus batch=true.
    						jo.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
    						jo.addProperty("cable_msg_status", "READ");
    						jo.addProperty("batch", true);
    						Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jo, recipient_nid);
            			}
		            } else {
		            
		            	// Without bSAMENODE no ECOM is sent, and every requested id gets its own
		            	// socket update addressed to the recipient.
		            	for (int i = 0; i < cable_msg_ids.size(); i++) {
		    				JsonObject updateJO = new JsonObject();
							updateJO.addProperty("cable_msg_id", cable_msg_ids.get(i).getAsString());
							updateJO.addProperty("cable_msg_status", "READ");
							 String message = "CABLE_MSG_STATUS_UPDATE";
									  CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, updateJO, message);
		    			}
		            }
		            
		            
		            
					return response;
									
				}
	        	catch (Exception e) {
					e.printStackTrace();
					return (JsonObject) JSON.bad("(updat3CableMsgStatus_read_batch) Error: " + e.getMessage());
				}
				
				
	  	}	
		
		
		/**
		 * Checks a message's status either remotely or locally. After the cable audit, a request
		 * from the API initiating node that carries do_ecom is forwarded to the recipient's best
		 * home node, and that node's reply is returned. Otherwise CableMsgReactions.auditCableMsg
		 * answers from local data. The recipient_nid, cable_msg_id, user_nid and cable_id fields
		 * must all be present, because they are read directly.
		 */
		public JsonObject ghost_db_auditCableMsg(JsonObject jsonFull, Boolean bAPI_INITIATING_NODE ) throws SQLException {

			String recipientNidLongstr = jsonFull.get("recipient_nid").getAsString();
			Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
			 String user_nid = jsonFull.get("user_nid").getAsString();
			 String cable_id = jsonFull.get("cable_id").getAsString();
			 Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
				if (!bintegritycheck) {
					logger.warn("(ghost_db_auditCabl3Msg) DM cable_id audit failed for cable_id {} user_nid {} recipient {}", cable_id, user_nid, recipientNidLongstr);
	                return (JsonObject) JSON.bad("(ghost_db_auditCabl3Msg) cableid user participant mismatch");
				}

	        	if (bAPI_INITIATING_NODE && Helpers.jsonExists(jsonFull, "do_ecom")) {

			 logger.info("[ECOM] do_ecom set in auditCable for cable_msg_id {}", cable_msg_id);
	         // bestHomeNode picks the peer from the request and the recipient id. A null result
	         // ends the call with a JSON.bad response and no local audit.
	         PeerImpl peer = Helpers.bestHomeNode(jsonFull, recipientNidLongstr);
	         
	        	if (peer != null) {
	        		
	        		Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
					// ecomtype is added to the caller's object, which is then sent whole as the
					// ECOM payload.
					jsonFull.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
					
					 JsonObject jo =  Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jsonFull, recipient_nid);
					 
					// use the ecom reply to update the local cable_msg status
					 if (jo != null) {
						 
						 // When the reply contains a cable_msg object, updateCableMsgStatus_fast
						 // writes it locally so this node matches the home node. A null reply is
						 // returned to the caller as null.
						 if (jo.get("cable_msg") != null ) {
							 JsonObject cable_msg = jo.get("cable_msg").getAsJsonObject();
							 updateCableMsgStatus_fast(cable_msg);
						 }
						 
					 }
					
					return jo;
	        } else {
           logger.warn("(ghost_db_auditCabl3Msg) cannot send ECOM, we couldn't get a home node for {}", recipientNidLongstr);
           return (JsonObject) JSON.bad("no home node for peer " + recipientNidLongstr + ", can't continue.");
	        }
	   
		}
		
		// no ECOM requested, audit locally
		return CableMsgReactions.auditCableMsg(cable_msg_id);
		 
	    }
		
	
		/**
		 * Sets one DM message's status and sends notifications. DELIVERED and READ also stamp
		 * delivered_at or read_at with the current time, while any other status text is stored
		 * with no timestamp. The returned JSON echoes the id, status, user and recipient whether
		 * or not a row changed. Validation and permission failures, and any exception in the
		 * lookup and update block, return JSON.bad.
		 */
		public JsonObject updateCableMsgStatus(JsonObject jsonFull, Boolean bSAMENODE) throws SQLException {
			
			if (!Helpers.jsonExists(jsonFull, "cable_msg_id")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_msg_id");
				return (JsonObject) JSON.bad("(updateCabl3MsgStatus) must pass cable_msg_id");
			}
			
			if (!Helpers.jsonExists(jsonFull, "cable_msg_status")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_msg_status");
				return (JsonObject) JSON.bad("(cable_msg_status) must pass cable_msg_status");
			}
			
			if (!Helpers.jsonExists(jsonFull, "recipient_nid")) {
				logger.warn("(updateCabl3MsgStatus)  missing recipient_nid");
				return (JsonObject) JSON.bad("(updateCabl3MsgStatus) must pass recipient_nid");
			}
			
			if (!Helpers.jsonExists(jsonFull, "cable_id")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_id");
				return (JsonObject) JSON.bad("(updateCabl3MsgStatus) must pass cable_id");
			}
			
			String recipientNidLongstr = jsonFull.get("recipient_nid").getAsString();
			
			
			Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
			String cable_msg_status = jsonFull.get("cable_msg_status").getAsString();
			
			 String user_nid = jsonFull.get("user_nid").getAsString();
			 String cable_id = jsonFull.get("cable_id").getAsString();
			 // The audit compares cable_id with the two participants before the message row is
			 // read.
			 Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
				if (!bintegritycheck) {
					logger.warn("(updateCabl3MsgStatus) cableid {} user {} participant {} mismatchd",cable_id, user_nid, recipientNidLongstr);
	                return (JsonObject) JSON.bad("(updateCabl3MsgStatus) cableid user participant mismatch");
				}

	        // First, get the cable_id and verify ownership and access permissions
	        	        String selectSql = "SELECT cm.cable_id, cm.sender_nid, cm.recipient_nid, c.cable_type " +
	                "FROM cable_msg cm " +
	                "LEFT JOIN cables c ON cm.cable_id = c.cable_id " +
	                "WHERE cm.cable_msg_id = ?";
	        try (Connection conn = getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
	            pstmt.setLong(1, cable_msg_id);
	            
	            try (ResultSet rs = pstmt.executeQuery()) {
	                // An unknown id returns JSON.bad before any status is written.
	                if (!rs.next()) {
	                    System.out.println("[Jetty] Message not found: " + cable_msg_id);
	                    return (JsonObject) JSON.bad("(updateCabl3MsgStatus) cable_msg_id " + cable_msg_id + " not found");
	                }
	                
	                String cable_id2 = rs.getString("cable_id");
	                String senderNid = rs.getString("sender_nid");
	                String recipientNid = rs.getString("recipient_nid");
	                String cableType = rs.getString("cable_type");
	                
	                // Only DMs get status updates, and the user must be the sender or recipient
	                
	                if (!"DIRECT_MESSAGE".equals(cableType)) {
	                	logger.warn("we only update statuses of DMs, not {}",cableType);
	                	return (JsonObject) JSON.bad("(updateCabl3MsgStatus) we only update statuses of DMs, not group messages");
	                }
	                
	                // Permission comes from the stored sender and recipient of the row, so either
	                // side of the DM may change its status.
	                if (!user_nid.equals(senderNid) && !user_nid.equals(recipientNid)) {
                        System.out.println("User " + user_nid + " is not a participant in DM cable " + cable_id2);
                        logger.warn("(updateCabl3MsgStatus) illegal access attempt by user_nid " + user_nid + " to access cable_id: " + cable_id2);
                        return (JsonObject) JSON.bad("(updateCabl3MsgStatus) illegal access attempt by user_nid " + user_nid + " to access cable_id: " + cable_id2);
                    }
	                
	                logger.info("(updateCableMsgStatus) cable msg status is: {}", cable_msg_status);
	                // The SQL grows with the status. DELIVERED gives "UPDATE cable_msg SET
	                // cable_msg_status = ?, delivered_at = ? WHERE cable_msg_id = ?", READ uses
	                // read_at instead, and any other value sets only the status.
	                String statusUpdateSql = "UPDATE cable_msg SET cable_msg_status = ?";
	                if ("DELIVERED".equals(cable_msg_status)) {
	                    statusUpdateSql += ", delivered_at = ?";
	                } else if ("READ".equals(cable_msg_status)) {
	                    statusUpdateSql += ", read_at = ?";
	                }
	                 statusUpdateSql += " WHERE cable_msg_id = ?";
	                
	                try (PreparedStatement updateStmt = conn.prepareStatement(statusUpdateSql)) {
	                    // The binding branches must match the SQL branches above. With DELIVERED,
	                    // index 1 is the status, 2 the time and 3 the id; with a status other than
	                    // DELIVERED or READ, the id goes at index 2.
	                    int paramIndex = 1;
	                    updateStmt.setString(paramIndex++, cable_msg_status);
	                    if ("DELIVERED".equals(cable_msg_status)) {
	                        updateStmt.setLong(paramIndex++, System.currentTimeMillis());
	                    } else if ("READ".equals(cable_msg_status)) {
	                        updateStmt.setLong(paramIndex++, System.currentTimeMillis());
	                    }
	                    updateStmt.setLong(paramIndex, cable_msg_id);
	                    
	                    // rowsUpdated is only logged, so the reply below is the same whether it is
	                    // 0 or 1.
	                    int rowsUpdated = updateStmt.executeUpdate();
	                    
	                    logger.info("****** >>>>>>>  Updated status for DM message {} to {} rows updated: {}", cable_msg_id, cable_msg_status, rowsUpdated);
	                    
                		// This smaller object, not the full request, is what the socket update
                		// carries.
                		final JsonObject jo = new JsonObject();
        				
        				jo.addProperty("cable_msg_id", cable_msg_id+"");
        				
        				jo.addProperty("cable_msg_status", cable_msg_status);
        				jo.addProperty("user_nid", user_nid);
        				jo.addProperty("recipient_nid", recipientNidLongstr);
        				
        				// The ECOM forward needs bSAMENODE, do_ecom and second_signature together.
        				// A missing second_signature only logs a warning, and the socket is still
        				// sent.
        				if (bSAMENODE && Helpers.jsonExists(jsonFull, "do_ecom")) {
        					
        				logger.info("[ECOM] updateCabl3MsgStatus do_ecom set.");
        					
        					// send ECOM FORWARD
        					if (!Helpers.jsonExists(jsonFull, "second_signature")) {
        						logger.warn("(updateCabl3MsgStatus)  missing second_signature, can't send ECOM forward to target NODE");
        					} else {
        						logger.info("SENDING ECOM TO PEER WITH UPDATED STATUS for cable_msg_id {}", cable_msg_id);
        						PeerImpl peer = Helpers.bestHomeNode(jsonFull, recipientNidLongstr);
        							
        							Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
        							// The full request, including second_signature, is forwarded
        							// to the recipient's best home node with ecomtype added.
        							jsonFull.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
        							Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jsonFull, recipient_nid);
        					}
        						
        						}  else {
        							logger.info("updateCabl3MsgStatus no do_ecom set in, will only send socket.");
        							
        						}
        				
        				// send out a socket in any case
        				 String message = "CABLE_MSG_STATUS_UPDATE";
        								   // The socket update is sent on every path that reaches
        								   // this point, whether or not an ECOM was sent.
        								   CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, jo, message);
        						
        						return jo;
	                    
	                }
	                
	            }
	  
    } catch (Exception e) {
    	
        e.printStackTrace();
        logger.warn("sql exception in updateCabl3MsgStatus {}", e.toString());
		return (JsonObject) JSON.bad("sql exception in updateCabl3MsgStatus");
    }
				
	}
}
