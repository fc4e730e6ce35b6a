/*
 * Reads and updates GHOSTNET data held in SQL tables: cables and their participants, cable
 * messages, and the usermap rows that tie a user NID to an annode NID. Every public method opens
 * its own connection through getConnection, runs one or two prepared statements inside
 * try-with-resources, and returns results as Gson JsonObject or JsonArray values. Message rows are
 * turned into JSON the same way in several methods, so changing a column means changing every
 * copy. Request authentication uses the usermap api_counter column: the caller must send exactly
 * the stored value plus one and a signature over it, and the stored counter advances only when the
 * signature checks out.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own apart from the logger. Each call gets a fresh connection, so methods
 * can be called in any order and do not share a transaction.
 */
public class GHOSTDBManager {
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    /**
     * Returns every cable the given user takes part in, each with its full participant list. The
     * EXISTS subquery picks the cables, and the inner join plus GROUP BY then collects all of that
     * cable's participants, not just the matching user. Any SQLException goes to the caller.
     */
    public JsonArray getCablesForUser(String userNid, Long since) throws SQLException {
        // Get cables where user is a participant
        String sql =
                "SELECT c.cable_id, c.cable_type, c.encrypted_metadata, " +
                        "c.last_message_at, c.created_at, c.updated_at, " +
                        "JSON_ARRAYAGG(JSON_OBJECT( " +
                        "  'participant_nid', cp.participant_nid, " +
                        "  'status', cp.status, " +
                        "  'joined_at', cp.joined_at" +
                        ")) AS participants " +
                        "FROM cables c " +
                        "INNER JOIN cable_participants cp ON c.cable_id = cp.cable_id " +
                        "WHERE EXISTS (" +
                        "SELECT 1 FROM cable_participants cp2 " +
                        "              WHERE cp2.cable_id = c.cable_id " +
                        "              AND cp2.participant_nid = ?" +
                        ") " +
                        "GROUP BY c.cable_id";

        // A since value that is null, zero or negative adds no filter, so all of the user's cables
        // come back. When since is positive, cables whose last_message_at is not after it are
        // dropped.
        if (since != null && since > 0) {
            sql += " HAVING MAX(c.last_message_at) > ?";
        }

        JsonArray cables = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The user NID is always parameter 1. The since value becomes parameter 2 only when
            // the HAVING clause was appended, so both conditions must stay in step.
            pstmt.setString(1, userNid);

            if (since != null && since > 0) {
                pstmt.setLong(2, since);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject cable = new JsonObject();
                cable.addProperty("cable_id", rs.getString("cable_id"));
                cable.addProperty("cable_type", rs.getString("cable_type"));
                // The encrypted_metadata key is left out of the JSON entirely when the column is
                // NULL, rather than being written as a JSON null.
                if (rs.getString("encrypted_metadata") != null) {
                    cable.addProperty("encrypted_metadata", rs.getString("encrypted_metadata"));
                }
                // With JDBC, getLong gives 0 for a SQL NULL, so missing timestamps show up as 0
                // here.
                cable.addProperty("last_message_at", rs.getLong("last_message_at"));
                cable.addProperty("created_at", rs.getLong("created_at"));
                cable.addProperty("updated_at", rs.getLong("updated_at"));

                // Parse participants JSON
                String participantsJson = rs.getString("participants");
                // JSON_ARRAYAGG gives a JSON text array of participant_nid, status and joined_at
                // objects. It is parsed back into a Gson array, so callers receive nested JSON
                // rather than a string.
                if (participantsJson != null) {
                    JsonArray participants = JsonParser.parseString(participantsJson).getAsJsonArray();
                    cable.add("participants", participants);
                }

                cables.add(cable);
            }
        }
        return cables;
    }

    /**
     * Returns one cable with its participants, or null when no cable has that ID. A LEFT JOIN is
     * used so that a cable with no participant rows is still found.
     */
    public JsonObject getCableById(String cableId) throws SQLException {
        // Get single cable with participants
        String sql =
                "SELECT c.cable_id, c.cable_type, c.encrypted_metadata, " +
                        "c.last_message_at, c.created_at, c.updated_at, " +
                        "JSON_ARRAYAGG(JSON_OBJECT( " +
                        "  'participant_nid', cp.participant_nid, " +
                        "  'status', cp.status, " +
                        "  'joined_at', cp.joined_at" +
                        ")) AS participants " +
                        "FROM cables c " +
                        "LEFT JOIN cable_participants cp ON c.cable_id = cp.cable_id " +
                        "WHERE c.cable_id = ? " +
                        "GROUP BY c.cable_id";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cableId);
            ResultSet rs = pstmt.executeQuery();

            // The query groups on cable_id, so at most one row matches and only the first is read.
            if (rs.next()) {
                JsonObject cable = new JsonObject();
                cable.addProperty("cable_id", rs.getString("cable_id"));
                cable.addProperty("cable_type", rs.getString("cable_type"));
                if (rs.getString("encrypted_metadata") != null) {
                    cable.addProperty("encrypted_metadata", rs.getString("encrypted_metadata"));
                }
                cable.addProperty("last_message_at", rs.getLong("last_message_at"));
                cable.addProperty("created_at", rs.getLong("created_at"));
                cable.addProperty("updated_at", rs.getLong("updated_at"));

                // With the LEFT JOIN, a cable with no participants still yields one aggregated
                // object whose fields are all null. For example, [{"participant_nid":null,...}] is
                // filtered down to [] below.
                String participantsJson = rs.getString("participants");
                if (participantsJson != null) {
                    JsonArray participants = JsonParser.parseString(participantsJson).getAsJsonArray();
                    // Remove null entries
                    JsonArray cleaned = new JsonArray();
                    for (JsonElement el : participants) {
                        JsonObject p = el.getAsJsonObject();
                        // Keeps an entry only when participant_nid is present and not JSON null,
                        // which drops the placeholder left by the outer join.
                        if (p.has("participant_nid") && !p.get("participant_nid").isJsonNull()) {
                            cleaned.add(p);
                        }
                    }
                    cable.add("participants", cleaned);
                } else {
                    // The participants key is always present in this method's output, unlike
                    // getCablesForUser, where it is added only when the aggregate is not null.
                    cable.add("participants", new JsonArray());
                }

                return cable;
            }
        }
        // Reached when the ID matches no cable. Callers must check for null.
        return null;
    }

    /**
     * Pages through the messages a user sent or received, newest delivery first. Returns the page
     * with a total count and a has_more flag. The limit and offset are passed straight into LIMIT
     * and OFFSET.
     */
    public JsonObject getCableMsgsForUser(
            String userNid,
            int limit,
            int offset,
            Long since) throws SQLException {

        String sql;

        // Two SQL texts are needed because the since condition changes how many placeholders there
        // are. A positive since keeps only messages with delivered_at after it.
        if (since != null && since > 0) {
            sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, " +
                    "data_string, nonce_string, created_at, delivered_at, " +
                    "read_at, cable_msg_status, failed_at " +
                    "FROM cable_msg " +
                    "WHERE (recipient_nid = ? OR sender_nid = ?) " +
                    "AND delivered_at > ? " +
                    "ORDER BY delivered_at DESC " +
                    "LIMIT ? OFFSET ?";
        } else {
            sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, " +
                    "data_string, nonce_string, created_at, delivered_at, " +
                    "read_at, cable_msg_status, failed_at " +
                    "FROM cable_msg " +
                    "WHERE recipient_nid = ? OR sender_nid = ? " +
                    "ORDER BY delivered_at DESC " +
                    "LIMIT ? OFFSET ?";
        }

        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        int total = 0;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The placeholder indexes must match the SQL chosen above. Five parameters are bound
            // with since and four without, and the user NID fills both the recipient and sender
            // slots.
            if (since != null && since > 0) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setLong(3, since);
                pstmt.setInt(4, limit);
                pstmt.setInt(5, offset);
            } else {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setInt(3, limit);
                pstmt.setInt(4, offset);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                // cable_msg_id is read as a long and written as its decimal text, so the JSON
                // carries a string rather than a number.
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                // read_at is added only when it is above zero, so an unread message, where the
                // column is NULL and getLong returns 0, has no read_at key at all.
                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                // failed_at follows the same rule: the key appears only for a positive timestamp.
                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }

            // Get total count
            String countSql = "SELECT COUNT(*) FROM cable_msg WHERE recipient_nid = ? OR sender_nid = ?";
            // The count runs on the same connection and matches every message the user sent or
            // received. It has no since condition, so the total does not shrink when since filters
            // the page.
            try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
                countStmt.setString(1, userNid);
                countStmt.setString(2, userNid);
                ResultSet countRs = countStmt.executeQuery();
                if (countRs.next()) {
                    total = countRs.getInt(1);
                }
            }
        }

        result.add("messages", messages);
        result.addProperty("total", total);
        // has_more is true while rows remain past this page. For example, offset 40, limit 20 and
        // total 75 gives 60 < 75, so true; offset 60 gives 80 < 75, so false.
        result.addProperty("has_more", (offset + limit) < total);

        return result;
    }

    /**
     * Returns one page of a cable's messages ordered by created_at, newest first. Unlike the
     * per-user query it has no total or has_more, and an unknown cable simply gives an empty
     * array.
     */
    public JsonArray getCableMsgsByCable(
            String cable_id,
            int limit,
            int offset) throws SQLException {

        String sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, " +
                "data_string, nonce_string, created_at, delivered_at, " +
                "read_at, cable_msg_status, failed_at " +
                "FROM cable_msg " +
                "WHERE cable_id = ? " +
                "ORDER BY created_at DESC " +
                "LIMIT ? OFFSET ?";

        JsonArray messages = new JsonArray();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setInt(2, limit);
            pstmt.setInt(3, offset);

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }
        }
        return messages;
    }

    /**
     * Looks up one message by ID. The row is mapped to the same JSON fields as the list queries.
     */
    public JsonObject getCableMsgById(Long cableMsgId) throws SQLException {
        String sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, " +
                "data_string, nonce_string, created_at, delivered_at, " +
                "read_at, cable_msg_status, failed_at " +
                "FROM cable_msg " +
                "WHERE cable_msg_id = ?";

        // The object is created before the query, so an ID with no matching row returns an empty
        // JsonObject rather than null. Callers must test for missing keys, not for null.
        JsonObject msg = new JsonObject();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // setLong takes a primitive, so a null cableMsgId fails on unboxing before the query
            // runs.
            pstmt.setLong(1, cableMsgId);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }
            }
        }
        return msg;
    }

    /**
     * Despite taking a user NID, this pages through the user_cable_messages source for rows the
     * user sent or received, newest created_at first. It returns the same messages, total and
     * has_more shape as getCableMsgsForUser.
     */
    public JsonObject getMsgsByCableId(
            String userNid,
            int limit,
            int offset,
            Long since) throws SQLException {

        String sql;

        // Here since is compared with created_at, whereas getCableMsgsForUser compares it with
        // delivered_at.
        if (since != null && since > 0) {
            sql = "SELECT * FROM user_cable_messages " +
                    "WHERE (recipient_nid = ? OR sender_nid = ?) " +
                    "AND created_at > ? " +
                    "ORDER BY created_at DESC " +
                    "LIMIT ? OFFSET ?";
        } else {
            sql = "SELECT * FROM user_cable_messages " +
                    "WHERE recipient_nid = ? OR sender_nid = ? " +
                    "ORDER BY created_at DESC " +
                    "LIMIT ? OFFSET ?";
        }

        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        int total = 0;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            if (since != null && since > 0) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setLong(3, since);
                pstmt.setInt(4, limit);
                pstmt.setInt(5, offset);
            } else {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setInt(3, limit);
                pstmt.setInt(4, offset);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }

            // Get total count
            String countSql = "SELECT COUNT(*) FROM user_cable_messages WHERE recipient_nid = ? OR sender_nid = ?";
            // The total again counts every row for the user, with no since condition, before
            // has_more is worked out.
            try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
                countStmt.setString(1, userNid);
                countStmt.setString(2, userNid);
                ResultSet countRs = countStmt.executeQuery();
                if (countRs.next()) {
                    total = countRs.getInt(1);
                }
            }
        }

        result.add("messages", messages);
        result.addProperty("total", total);
        result.addProperty("has_more", (offset + limit) < total);

        return result;
    }

    /**
     * Returns the encrypted metadata text for a cable. The result is null both when the cable does
     * not exist and when its metadata column is NULL, so the two cases look the same to the
     * caller.
     */
    public String getCableMetadata(String cable_id) throws SQLException {
        String sql = "SELECT encrypted_metadata FROM cables WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getString("encrypted_metadata");
            }
        }
        return null;
    }

    /**
     * Replaces a cable's encrypted metadata and stamps updated_at with the current time in
     * milliseconds.
     */
    public void updateCableMetadata(String cable_id, String newEncryptedMetadata) throws SQLException {
        String sql = "UPDATE cables SET encrypted_metadata = ?, updated_at = ? WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, newEncryptedMetadata);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setString(3, cable_id);

            int rows = pstmt.executeUpdate();
            // When no cable matches, no row changes and only a warning is logged. No exception is
            // thrown, so callers cannot tell from the return value.
            if (rows > 0) {
                System.out.println("[Jetty] Updated cable metadata for: " + cable_id);
            } else {
                logger.warn("No cable found with ID: {}", cable_id);
            }
        }
    }

    /**
     * Makes sure the usermap holds a row in which this node's own NID is both the user and the
     * annode. Every exception is caught and logged, so a failure here never reaches the caller.
     */
    public void ensureSelfAnnodeRecord() {
        try {
            String annodeNidlongstr = ANNE.annode_nidlongstr;
            int currentHeight = ANNE.getHeight();

            // Check if self-record already exists
            String checkSql = "SELECT COUNT(*) FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            boolean exists = false;

            // The check runs on a connection that closes before the insert, which is done by a
            // separate call.
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(checkSql)) {
                stmt.setString(1, annodeNidlongstr);
                stmt.setString(2, annodeNidlongstr);
                ResultSet rs = stmt.executeQuery();
                if (rs.next() && rs.getInt(1) > 0) {
                    exists = true;
                }
            }

            // If not, create it (annode is both user and annode for its own record)
            if (!exists) {
                // The upsert goes through the GHOSTDBManager instance that ANNE returns, not
                // through this object.
                GHOSTDBManager cm = ANNE.getGhostM();
                cm.upsertUsermap(annodeNidlongstr, annodeNidlongstr, currentHeight);
                logger.info("Created self-annode record in usermap for NID: {}", annodeNidlongstr);
            }
        } catch (Exception e) {
            // Catching Exception also covers failures while reading ANNE state, such as the height
            // lookup.
            logger.error("Failed to ensure self-annode record in usermap", e);
        }
    }

    // Authenticates a request by checking the next API counter and the signature over it
    public JsonObject authenticateWithCounter(String userNid, String annodeNid, int providedCounter, String signature) {
        // Every outcome is reported inside the returned JSON. A success false result comes with
        // either soft_error, for an unknown user-annode pair, or error, for a bad counter, bad
        // signature or database failure.
        JsonObject response = new JsonObject();

        try (Connection conn = getConnection()) {
            // Get current counter from database
            String selectSql = "SELECT api_counter FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, annodeNid);
                ResultSet rs = pstmt.executeQuery();

                // A missing usermap row returns soft_error rather than error, so callers can tell
                // an unknown pairing apart from a rejected request.
                if (!rs.next()) {
                    response.addProperty("success", false);
                    response.addProperty("soft_error", "No mapping found for this user-annode pair");
                    return response;
                }

                long currentCounter = rs.getLong("api_counter");
                // For example, a stored api_counter of 41 means only 42 is accepted. Sending 41
                // again, or skipping ahead to 43, is rejected, and the response reports both the
                // expected and the provided values.
                long expectedCounter = currentCounter + 1;

                // Validate the provided counter
                if (providedCounter != expectedCounter) {
                    // Prevent replay attacks - counter must be exactly the next number
                    response.addProperty("success", false);
                    response.addProperty("error", "Invalid counter - possible replay attack");
                    response.addProperty("expected_counter", expectedCounter);
                    response.addProperty("provided_counter", providedCounter);
                    return response;
                }

                // Build the message to validate (counter is part of the signed data)
                String messageToValidate = "VALIDATE::" + userNid + "::" + providedCounter;

                // The signed text has the form VALIDATE::<userNid>::42. The annode NID is not part
                // of it, so the signature depends only on the user and the counter.
                boolean validSig = verifyBlockchainSignature(userNid, messageToValidate, signature);

                // The counter is written only after a valid signature, so a rejected attempt
                // leaves the stored value unchanged and the same next number stays expected.
                if (validSig) {
                    // Update counter in database
                    String updateSql = "UPDATE usermap SET api_counter = ?, last_api_use = ? WHERE user_nid = ? AND annode_nid = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        // Storing the provided counter makes it the new baseline, so the next
                        // request must send one more than it.
                        updateStmt.setLong(1, providedCounter);
                        updateStmt.setLong(2, System.currentTimeMillis());
                        updateStmt.setString(3, userNid);
                        updateStmt.setString(4, annodeNid);
                        updateStmt.executeUpdate();
                    }

                    response.addProperty("success", true);
                    response.addProperty("user_nid", userNid);
                    response.addProperty("annode_nid", annodeNid);
                } else {
                    response.addProperty("success", false);
                    response.addProperty("error", "Invalid signature");
                }
            }
        } catch (SQLException e) {
            // A database error becomes a failed response carrying the exception message, and
            // nothing is thrown to the caller.
            e.printStackTrace();
            response.addProperty("success", false);
            response.addProperty("error", "Database error: " + e.getMessage());
        }
        return response;
    }

    /**
     * Returns true only when the hex signature verifies against the public key of the account that
     * the NID string names. An unknown account, bad hex or any other exception gives false.
     */
    private boolean verifyBlockchainSignature(String nidlongstr, String message, String signature) {
        // Verifies a hex signature of the message against the account's public key
        try {
            AnneCrypto ac = AnneCrypto.getInstance();
            byte[] sigBytes = Conversions.hexToBytes(signature);
            byte[] msgBytes = Convert.toBytes(message);

            // The NID string is turned into a signed long before the account lookup.
            // Account.getAccount returning null, meaning no such account, counts as a failed
            // check.
            Long nid = Conversions.getSignedLong(nidlongstr);
            Account audit = Account.getAccount(nid);
            if (audit == null) {
                return false;
            }
            byte[] publicKey = audit.getPublicKey();
            // The message is turned into bytes with Convert.toBytes, so the caller must sign
            // exactly the same text and encoding.
            boolean anneResult = ac.verify(sigBytes, msgBytes, publicKey, true);
            return anneResult;

        } catch (Exception e) {
            // Any exception from decoding, lookup or verification is printed and treated as an
            // invalid signature.
            e.printStackTrace();
            return false;
        }
    }
}
