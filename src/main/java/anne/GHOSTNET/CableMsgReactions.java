/*
 * Stores per-user reactions on cable messages in the cable_msg_reactions table and pushes each
 * change to a recipient node as an encrypted socket update. Local toggles go through
 * toggleDMReaction, which deletes a matching reaction or inserts a new DELIVER_PENDING one.
 * Reactions from other nodes arrive through insertIncomingReaction or handleIncomingReaction and
 * are stored as RECEIVED. standardEncryptedCableUpdateSocket is the shared exit: it encrypts a
 * response object for the recipient's public key and hands it to EncryptedSockets. Every method
 * opens its own GhostDb connection, so no transaction spans a check and the write that follows it.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.external_data.EncryptedSockets;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import normelia.entity.EncryptedMessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CableMsgReactions {

	private static final Logger logger = LoggerFactory.getLogger(CableMsgReactions.class);

	/**
	 * The id is user_nid, an underscore, then the current milliseconds, e.g. user "42" at 1000 ms
	 * gives "42_1000". Two calls for the same user within one millisecond produce the same id.
	 */
	private static String generateReactionId(String user_nid) {
		long timestamp = System.currentTimeMillis();
		return user_nid + "_" + timestamp;
	}

	/**
	 * Matches the row by reaction_id alone. When no row matches, it only logs a warning and throws
	 * nothing, so callers cannot tell a miss from a hit.
	 */
	public static void updateReactionStatus(String reaction_id, String reactionStatus) throws SQLException {
		String sql = "UPDATE cable_msg_reactions SET reaction_status = ? WHERE reaction_id = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, reactionStatus);
			pstmt.setString(2, reaction_id);
			int rows = pstmt.executeUpdate();
			if (rows > 0) {
				System.out.println("Updated reaction status for reaction_id: " + reaction_id);
			} else {
				logger.warn("No reaction id found with ID: {}", reaction_id);
			}
		}
	}
	/**
	 * A toggle: if a row with the same cable_msg_id, user_nid and reaction_value exists it is
	 * removed, otherwise a new one is added. cable_msg_id, user_nid, reaction_value and cable_id
	 * must be present, because Gson's get returns null for a missing key and the getAs call then
	 * throws. bDO_ECOM is unboxed at the second_signature check, so it must not be null.
	 */
	public static JsonObject toggleDMReaction(JsonObject je, Boolean bDO_ECOM) throws SQLException {
		logger.info("(CableMsgReactions) toggleDMR3action");

		String recipient_nidlongstr = Helpers.getWildJsonString(je,"recipient_nid");

		long cable_msg_id = je.get("cable_msg_id").getAsLong();
		String user_nid = je.get("user_nid").getAsString();
		String reaction_value = je.get("reaction_value").getAsString();
		String cable_id = je.get("cable_id").getAsString();

		// first check if this is a removal action
		String checkSql = "SELECT reaction_id, created_at FROM cable_msg_reactions WHERE cable_msg_id = ? AND user_nid = ? AND reaction_value = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(checkSql)) {
			pstmt.setLong(1, cable_msg_id);
			pstmt.setString(2, user_nid);
			pstmt.setString(3, reaction_value);
			try (ResultSet rs = pstmt.executeQuery()) {
				// The removal path returns here directly. The doEcom socket rule and the
				// second_signature echo below therefore apply only to additions, and
				// removeReaction always sends its socket update.
				if (rs.next()) {
					// if reaction already exists, remove it
					String reaction_id = rs.getString("reaction_id");
					// JDBC getLong yields 0 when created_at is SQL NULL.
					Long created_at = rs.getLong("created_at");
					return removeReaction(cable_id, recipient_nidlongstr, cable_msg_id, user_nid, reaction_value, reaction_id, created_at);
				}
			}
		}
		// websocket message should only get sent for local initiated actions
		Boolean bDO_LOCAL_SOCKET = false;
		// Only the presence of either key counts, not its value. A request carrying doEcom or
		// do_ecom, even set to false, suppresses the local socket update.
		if (!Helpers.jsonExists(je,"doEcom") && !Helpers.jsonExists(je,"do_ecom")) {
			bDO_LOCAL_SOCKET = true;
		} 	

		// The row is inserted and any socket update is sent before second_signature is attached.
		// The encrypted payload therefore never contains it; only the returned object does.
		JsonObject response = add_our_outbound_reaction(cable_id, recipient_nidlongstr, cable_msg_id, user_nid, reaction_value, bDO_LOCAL_SOCKET);

		String second_signature = null;
		// second_signature is echoed only when bDO_ECOM is true and the request has the key.
		if (bDO_ECOM && Helpers.jsonExists(je,"second_signature")) {
			// echo the second signature back unchanged
			second_signature = je.get("second_signature").getAsString();
			if (response != null && second_signature != null) {
				response.addProperty("second_signature", second_signature);
			}
		}

		return response;
	}


	/**
	 * Does not look for an existing identical reaction; toggleDMReaction performs that check
	 * before calling. The new row gets a generated id and status DELIVER_PENDING.
	 */
	public static JsonObject add_our_outbound_reaction(String cable_id, String recipient_nidlongstr, long cable_msg_id, String user_nid, String reaction_value, Boolean bDO_LOCAL_SOCKET) throws SQLException {

		// create new reaction
		String reaction_id = generateReactionId(user_nid);
		// created_at comes from the blockchain processor as an int, not from the clock used for
		// the id, so the id suffix and created_at are separate values.
		int sse = ANNE.getBlockchainProcessor().secsSinceEpochBasedTS(0);

		logger.info("CableMsgReactions --> addReaction recip {}, cable_msg_id {}, user_nid {} , reaction {}", recipient_nidlongstr, cable_msg_id, user_nid, reaction_value);

		String insertSql = "INSERT INTO cable_msg_reactions (reaction_id, cable_msg_id, user_nid, reaction_value, created_at, reaction_status) VALUES (?, ?, ?, ?, ?, ?)";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
			pstmt.setString(1, reaction_id);
			pstmt.setLong(2, cable_msg_id);
			pstmt.setString(3, user_nid);
			pstmt.setString(4, reaction_value);
			pstmt.setLong(5, sse);
			pstmt.setString(6, "DELIVER_PENDING");
			pstmt.executeUpdate();
		}

		JsonObject response = new JsonObject();
		response.addProperty("action", "added");
		response.addProperty("reaction_id", reaction_id);
		response.addProperty("cable_msg_id", String.valueOf(cable_msg_id));
		response.addProperty("reaction_value", reaction_value);
		response.addProperty("user_nid", user_nid);
		response.addProperty("recipient_nid", recipient_nidlongstr);
		response.addProperty("cable_id", cable_id);
		response.addProperty("created_at", sse);
		logger.info("created_at set to {}", sse);
		response.addProperty("reaction_status","DELIVER_PENDING");

		// The response is encrypted at this point, so properties added afterwards (success) are
		// missing from what the recipient receives.
		if (bDO_LOCAL_SOCKET) {
			standardEncryptedCableUpdateSocket(recipient_nidlongstr, response, "CABLE_MSG_REACTION");
		}

		response.addProperty("success", true);	
		return response;

	}

	/**
	 * Deletes by reaction_id only; the other arguments just populate the response. Zero deleted
	 * rows goes unnoticed: the method still sends the socket update and reports success. Unlike
	 * additions, the response carries no recipient_nid or reaction_status.
	 */
	public static JsonObject removeReaction(String cable_id, String recipient_nidlongstr, long cable_msg_id, String user_nid, String reaction_value, String reaction_id, long created_at) throws SQLException {

		// remove reaction
		logger.info("CableMsgReactions --> r3moveReaction recip {}, cable_msg_id {}, user_nid {} , reaction {}, reaction_id {} created_at", recipient_nidlongstr, cable_msg_id, user_nid, reaction_value, reaction_id, created_at);

		String deleteSql = "DELETE FROM cable_msg_reactions WHERE reaction_id = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(deleteSql)) {
			pstmt.setString(1, reaction_id);
			pstmt.executeUpdate();
		}

		JsonObject response = new JsonObject();
		response.addProperty("action", "removed");
		response.addProperty("reaction_id", reaction_id);
		response.addProperty("cable_msg_id", String.valueOf(cable_msg_id));
		response.addProperty("reaction_value", reaction_value);
		response.addProperty("user_nid", user_nid);
		response.addProperty("cable_id", cable_id);
		response.addProperty("created_at", created_at);

		// Sent unconditionally, whether the removal was local or came from another node.
		standardEncryptedCableUpdateSocket(recipient_nidlongstr, response, "CABLE_MSG_REACTION");

		response.addProperty("success", true);	
		return response;
	}

	/**
	 * Dispatches on action, which must be non-null because equals is called on it. Only "added"
	 * and "removed" write anything; any other value returns an error object without touching the
	 * database or the socket.
	 */
	public static JsonObject insertIncomingReaction(String cable_id, String recipient_nidlongstr, long cable_msg_id, String user_nid, String reaction_value, String reaction_id, String action, long created_at) throws SQLException {
		if (action.equals("removed")) {
			// removeReaction already sends its own CABLE_MSG_REACTION update. The response built
			// below is sent again, so the recipient receives two updates for one incoming removal,
			// the second with recipient_nid and status "good".
			removeReaction(cable_id, recipient_nidlongstr, cable_msg_id, user_nid, reaction_value, reaction_id, created_at);
			JsonObject response = new JsonObject();
			response.addProperty("action", "removed");
			response.addProperty("reaction_id", reaction_id);
			response.addProperty("cable_msg_id", String.valueOf(cable_msg_id));
			response.addProperty("reaction_value", reaction_value);
			response.addProperty("user_nid", user_nid);
			response.addProperty("recipient_nid", recipient_nidlongstr);
			response.addProperty("cable_id", cable_id);
			response.addProperty("created_at", created_at);	
			response.addProperty("success", true);	
			response.addProperty("status", "good");
			standardEncryptedCableUpdateSocket(recipient_nidlongstr, response, "CABLE_MSG_REACTION");
			return response;
		} else if (action.equals("added")) {
			// INSERT IGNORE makes a conflicting row yield zero affected rows instead of an
			// exception. The sender's created_at is stored as given, not a local time.
			String insertSql = "INSERT IGNORE INTO cable_msg_reactions (reaction_id, cable_msg_id, user_nid, reaction_value, created_at, reaction_status) VALUES (?, ?, ?, ?, ?, ?)";
			int rowsAffected;
			try (Connection conn = GhostDb.getConnection();
			     PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
				pstmt.setString(1, reaction_id);
				pstmt.setLong(2, cable_msg_id);
				pstmt.setString(3, user_nid);
				pstmt.setString(4, reaction_value);
				pstmt.setLong(5, created_at);
				pstmt.setString(6, "RECEIVED");
				rowsAffected = pstmt.executeUpdate();
			}

			JsonObject response = new JsonObject();
			response.addProperty("action", action);
			response.addProperty("reaction_id", reaction_id);
			response.addProperty("cable_msg_id", String.valueOf(cable_msg_id));
			response.addProperty("reaction_value", reaction_value);
			response.addProperty("user_nid", user_nid);
			response.addProperty("recipient_nid", recipient_nidlongstr);
			response.addProperty("cable_id", cable_id);
			response.addProperty("created_at", created_at);	
			// A skipped insert gets status and reason but no success flag. It is still forwarded
			// to the socket below.
			if (rowsAffected == 0) {
				response.addProperty("status", "skipped");
				response.addProperty("reason", "reaction already exists");
			} else {
				response.addProperty("status", "good");
				response.addProperty("success", true);	
			}	
			// send a message to local portal instance to add this reaction
			standardEncryptedCableUpdateSocket(recipient_nidlongstr, response, "CABLE_MSG_REACTION");
			return response;
		}

		JsonObject response = new JsonObject();
		response.addProperty("status", "error");
		response.addProperty("reason", "invalid action: " + action);
		return response;
	}

	/**
	 * recipientNidLongstr is used three ways: as a signed long for routing, to look up the target
	 * public key, and verbatim in encrypted_for_nid. The payload is encrypted as this node
	 * (ANNE.annode_nidlongstr), and the envelope carries the hex data and nonce plus the sender's
	 * public key. It goes out on "db-cable-updates" with metasub as the subtype.
	 */
	public static void standardEncryptedCableUpdateSocket(String recipientNidLongstr, JsonObject payload, String metasub) {
		Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr );
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		byte []targetPublicKey = Helpers.getNeuronPublicKey(recipientNidLongstr);
		EncryptedMessage em = npab.encryptJSONObjForNid(ANNE.annode_nidlongstr, payload, targetPublicKey);
		// A null result from encryption is only logged. Nothing is sent and the caller is not
		// told, so callers still report success.
		if (em != null) {
			JsonObject esocketjo = new JsonObject();
			// user_nid is the only payload field copied unencrypted into the envelope. It is
			// absent when the payload lacks it, as with the cable_msg object sent by
			// auditCableMsg.
			if (Helpers.jsonExists(payload,"user_nid")) {
				esocketjo.addProperty("user_nid", payload.get("user_nid").getAsString());
			}
			esocketjo.addProperty("encrypted", true);
			esocketjo.addProperty("data_string",Conversions.bytesToHex(em.getData()));
			esocketjo.addProperty("nonce_string",Conversions.bytesToHex(em.getNonce()));
			esocketjo.addProperty("from_pubkey",npab.getNodePubKey());
			esocketjo.addProperty("encrypted_by_nid",ANNE.annode_nidlongstr);
			esocketjo.addProperty("encrypted_for_nid",recipientNidLongstr);
			EncryptedSockets.sendCableMetadataUpdate(esocketjo, recipient_nid ,"db-cable-updates", metasub);
		} else {
			logger.warn("(standardEncryptedCableUpdateSocket) !!!!!!!!! oop, em was null !!");
		}
	}


	/**
	 * Rebuilds the summary from all current rows rather than adjusting it. Rows ("+1","A"),
	 * ("+1","B"), ("x","A") give {"+1":["A","B"],"x":["A"]} with total 3. Only
	 * handleIncomingReaction calls it; the toggle, insertIncomingReaction and removal paths leave
	 * the summary table untouched.
	 */
	private static void updateReactionSummary(long cable_msg_id) throws SQLException {
		String selectSql = "SELECT reaction_value, user_nid FROM cable_msg_reactions WHERE cable_msg_id = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
			pstmt.setLong(1, cable_msg_id);
			JsonObject summary = new JsonObject();
			int total = 0;
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					String reaction = rs.getString("reaction_value");
					String user = rs.getString("user_nid");
					total++;
					// get returns the same array instance already stored, so re-adding it under
					// its key changes nothing. A new array is created only the first time a
					// reaction value appears.
					JsonArray users = summary.has(reaction) ? summary.get(reaction).getAsJsonArray() : new JsonArray();
					users.add(user);
					summary.add(reaction, users);
				}
			}
			long now = System.currentTimeMillis();
			// ON DUPLICATE KEY UPDATE needs the same values again for the update branch, so
			// parameters 5 to 7 repeat 2 to 4. The upsert reuses the select's connection after its
			// result set has closed.
			String upsertSql = "INSERT INTO cable_msg_reaction_summary (cable_msg_id, reaction_summary, total_reactions, updated_at) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE reaction_summary = ?, total_reactions = ?, updated_at = ?";
			try (PreparedStatement upsertStmt = conn.prepareStatement(upsertSql)) {
				upsertStmt.setLong(1, cable_msg_id);
				upsertStmt.setString(2, summary.toString());
				upsertStmt.setInt(3, total);
				upsertStmt.setLong(4, now);
				upsertStmt.setString(5, summary.toString());
				upsertStmt.setInt(6, total);
				upsertStmt.setLong(7, now);
				upsertStmt.executeUpdate();
			}
		}
	}

	// batch function
	public static JsonObject getDMCableReactions(JsonObject je) throws SQLException {
		// cable_msg_ids is required; an empty array returns {} with no "reactions" key. Otherwise
		// "reactions" maps each message id, as a string, to an array of its rows. Ids with no
		// matching rows are absent rather than empty.
		JsonArray msgIdsArray = je.get("cable_msg_ids").getAsJsonArray();
		List<Long> cable_msg_ids = new ArrayList<>();
		for (int i = 0; i < msgIdsArray.size(); i++) {
			cable_msg_ids.add(msgIdsArray.get(i).getAsLong());
		}
		JsonObject result = new JsonObject();
		if (cable_msg_ids.isEmpty()) {
			return result;
		}

		int reactions_last_updated = 0;
		if (Helpers.jsonExists(je,"reactions_last_updated")) {
			// A missing key or a value of 0 or below disables the created_at filter and returns
			// every reaction.
			reactions_last_updated = je.get("reactions_last_updated").getAsInt();
		}
		// For three ids this yields "?,?,?", and the optional cutoff becomes parameter 4.
		String placeholders = String.join(",", Collections.nCopies(cable_msg_ids.size(), "?"));
		String sql = "SELECT cable_msg_id, reaction_id, user_nid, reaction_value, created_at, reaction_status FROM cable_msg_reactions WHERE cable_msg_id IN (" + placeholders + ")";
		if (reactions_last_updated > 0) {
			sql += " AND created_at > ?";
		} 
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(sql)) {
			int paramIndex = 1;
			for (int i = 0; i < cable_msg_ids.size(); i++) {
				pstmt.setLong(paramIndex++, cable_msg_ids.get(i));
			}
			if (reactions_last_updated > 0) {
				// paramIndex already points one past the last id, because the loop post-increments
				// it.
				pstmt.setLong(paramIndex, reactions_last_updated);
			}

			try (ResultSet rs = pstmt.executeQuery()) {
				JsonObject perMsg = new JsonObject();
				while (rs.next()) {
					long msgId = rs.getLong("cable_msg_id");
					JsonObject reaction = new JsonObject();
					reaction.addProperty("reaction_id", rs.getString("reaction_id"));
					reaction.addProperty("user_nid", rs.getString("user_nid"));
					reaction.addProperty("reaction_value", rs.getString("reaction_value"));
					reaction.addProperty("created_at", rs.getLong("created_at"));
					reaction.addProperty("reaction_status", rs.getString("reaction_status"));
					if (!perMsg.has(String.valueOf(msgId))) {
						perMsg.add(String.valueOf(msgId), new JsonArray());
					}
					perMsg.get(String.valueOf(msgId)).getAsJsonArray().add(reaction);
				}
				result.add("reactions", perMsg);
			}
		}

		return result;
	}	

	/**
	 * A missing message is not an error: the result has success true and recourse RESEND_CABLE.
	 * Otherwise the result holds the cable_msg object and any reactions. For a DELIVERED message,
	 * that object is also pushed to the recipient as CABLE_MSG_STATUS_AUDIT.
	 */
	public static JsonObject auditCableMsg(long cable_msg_id) throws SQLException {
		JsonObject result = new JsonObject();
		
		// first check if the cable message exists
		String sql = "SELECT cable_id, cable_msg_id, cable_msg_type, cable_msg_subtype, created_at, recipient_nid, delivered_at, read_at, cable_msg_status, failed_at FROM cable_msg WHERE cable_msg_id = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setLong(1, cable_msg_id);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (!rs.next()) {
					// cable doesn't exist
					result.addProperty("success", true);
					result.addProperty("message", "cable not found");
					result.addProperty("recourse", "RESEND_CABLE");
					return result;
				}
				// cable exists, build cable object
				JsonObject msg = new JsonObject();
				msg.addProperty("cable_id", rs.getString("cable_id"));
				msg.addProperty("cable_msg_id", String.valueOf(rs.getLong("cable_msg_id")));
				msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
				msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
				msg.addProperty("created_at", rs.getLong("created_at"));
				// getLong returns 0 for NULL timestamps, so an undelivered, unread or unfailed
				// message reports 0 in these fields.
				msg.addProperty("delivered_at", rs.getLong("delivered_at"));
				msg.addProperty("read_at", rs.getLong("read_at"));
				String msg_status = rs.getString("cable_msg_status");
				msg.addProperty("cable_msg_status", msg_status);
				msg.addProperty("failed_at", rs.getLong("failed_at"));
				String recipient_nidlongstr = rs.getString("recipient_nid");
				msg.addProperty("recipient_nid", recipient_nidlongstr);
				result.add("cable_msg", msg);

				// add reactions if any
				JsonArray reactions = getReactionsForMessage(cable_msg_id);
				// The helper never returns null; an empty array just leaves the "reactions" key
				// out.
				if (reactions != null && reactions.size() > 0) {
					result.add("reactions", reactions);
				}

				// send the 'cable_msg' object through the socket for delivered messages
				if (msg_status.equals("DELIVERED")) {
					// cable_msg_status must be non-null here, or equals throws. The msg object has
					// no user_nid, so the envelope carries none.
					standardEncryptedCableUpdateSocket(recipient_nidlongstr,msg,"CABLE_MSG_STATUS_AUDIT");
				}
			}
		}
		
		result.addProperty("success", true);	
		return result;
	}
	
	// helper method to fetch all reactions for a message
	private static JsonArray getReactionsForMessage(long cableMsgId) throws SQLException {
		// Returns an empty array when the message has no reactions. Each element has the same five
		// fields as the batch query's rows.
		String sql = "SELECT reaction_id, user_nid, reaction_value, created_at, reaction_status FROM cable_msg_reactions WHERE cable_msg_id = ?";
		JsonArray reactions = new JsonArray();
		
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setLong(1, cableMsgId);
			try (ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					JsonObject reaction = new JsonObject();
					reaction.addProperty("reaction_id", rs.getString("reaction_id"));
					reaction.addProperty("user_nid", rs.getString("user_nid"));
					reaction.addProperty("reaction_value", rs.getString("reaction_value"));
					reaction.addProperty("created_at", rs.getLong("created_at"));
					reaction.addProperty("reaction_status", rs.getString("reaction_status"));
					reactions.add(reaction);
				}
			}
		}		
		return reactions;
	}


	/**
	 * Deduplicates by reaction_id alone, unlike toggleDMReaction's match on message, user and
	 * value. A duplicate returns status "skipped" with a "message" key, where
	 * insertIncomingReaction uses "reason". This path sends no socket update, and on insert it
	 * refreshes the summary table.
	 */
	public static JsonObject handleIncomingReaction(JsonObject je) throws SQLException {

		String reaction_id = je.get("reaction_id").getAsString();
		long cable_msg_id = je.get("cable_msg_id").getAsLong();
		String user_nid = je.get("user_nid").getAsString();
		String reaction_value = je.get("reaction_value").getAsString();

		// check to see if we already have this reaction, skip it if we do
		String checkSql = "SELECT reaction_id FROM cable_msg_reactions WHERE reaction_id = ?";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(checkSql)) {
			pstmt.setString(1, reaction_id);
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					// reaction exists, return skipped
					JsonObject response = new JsonObject();
					response.addProperty("status", "skipped");
					response.addProperty("message", "reaction already exists");
					return response;
				}
			}
		}

		// if reaction doesn't exist, add it
		String insertSql = "INSERT INTO cable_msg_reactions (reaction_id, cable_msg_id, user_nid, reaction_value, created_at, reaction_status) VALUES (?, ?, ?, ?, ?, ?)";
		try (Connection conn = GhostDb.getConnection();
		     PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
			pstmt.setString(1, reaction_id);
			pstmt.setLong(2, cable_msg_id);
			pstmt.setString(3, user_nid);
			pstmt.setString(4, reaction_value);
			// created_at is the local time in seconds at arrival, not a value from the
			// request.
			pstmt.setLong(5, ANNE.getBlockchainProcessor().secsSinceEpochBasedTS(0));
			pstmt.setString(6, "RECEIVED");
			pstmt.executeUpdate();
		}

		// update the reaction summary for this cable message
		updateReactionSummary(cable_msg_id);

		JsonObject response = new JsonObject();
		response.addProperty("status", "added");
		return response;
	}

}
