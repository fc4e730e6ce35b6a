/*
 * Persists and reads the records behind cables (conversations), their participants, their messages
 * and the user-to-annode mapping, all through JDBC prepared statements against tables named in the
 * SQL. Every public operation borrows its own connection from getConnection and closes it with
 * try-with-resources. Message writes chain into other methods: a direct-message insert first
 * ensures the cable row exists, and every message insert then refreshes the parent cable's
 * timestamps. The usermap side pairs a static in-memory cache with database upserts, and a
 * one-pass migration rewrites or merges rows whose nids were stored with a leading minus sign.
 * Timestamps are mostly epoch milliseconds; participant join and leave times are epoch seconds.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.utils.Conversions;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager
{

    //SLF4J
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    // ==================== NESTED CLASS: UserMapEntry ====================

    public class UserMapEntry {
        /**
         * Holds one cached mapping for a user; annodeNid is kept as given to the constructor,
         * which addUserMap fills with the signed decimal form of the annode id, not the unsigned
         * form written to the database.
         */
        public String annodeNid;
        public int lastValidBlock;
        public long lastConfirmed;

        /**
         * lastConfirmed is stamped once here in epoch milliseconds; no code shown updates any of
         * these fields after construction.
         */
        public UserMapEntry(String annodeNid, int lastValidBlock) {
            this.annodeNid = annodeNid;
            this.lastValidBlock = lastValidBlock;
            this.lastConfirmed = System.currentTimeMillis();
        }
    }

    /**
     * Static, so one map is shared by every GHOSTDBManager instance. It is keyed by user nid
     * alone, so a user can have only one cached entry at a time. Its values are UserMapEntry, an
     * inner class, so entries can only be built from inside an instance.
     */
    private static final ConcurrentHashMap<String, UserMapEntry> RUNTIME_CACHE = new ConcurrentHashMap<>();

    // ==================== MARK: USERMAP COUNTER ====================

    /**
     * Get current api_counter and next_counter for a user/annode mapping
     */
    public JsonObject getCurrentCounter(String userNid, String annodeNid) {
        JsonObject response = new JsonObject();

        // Only reads the stored counter; nothing here increments or writes it back, so
        // next_counter is a suggestion the caller must persist itself.
        try (Connection conn = getConnection()) {
            String sql = "SELECT api_counter FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, annodeNid);

                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    long currentCounter = rs.getLong("api_counter");

                    response.addProperty("success", true);
                    response.addProperty("counter", currentCounter);
                    // For a stored api_counter of 41 the response carries counter 41 and
                    // next_counter 42.
                    response.addProperty("next_counter", currentCounter + 1);

                } else {
                    // A missing row is reported as soft_error, while a database failure below uses
                    // the key error, so callers can tell "no mapping" from "query failed".
                    response.addProperty("success", false);
                    response.addProperty("soft_error", "No mapping found");
                }
            }

        } catch (SQLException e) {
            // SQLException is turned into a JSON failure instead of being thrown, so callers must
            // check the success flag.
            e.printStackTrace();
            response.addProperty("success", false);
            response.addProperty("error", e.getMessage());
        }

        return response;
    }

    // ==================== MARK: DATABASE DELEGATION ====================

    /**
     * Get database connection from GhostDb
     */
    public Connection getConnection() throws SQLException {
        // Each call hands out a separate connection; every method here closes it through
        // try-with-resources, so none is held between calls.
        return GhostDb.getConnection();
    }


    // ==================== MARK: CABLE PARTICIPANT OPERATIONS ====================

    /**
     * Insert or update cable participant
     */
    public boolean insertParticipant(String cablesID, String participantNidLongstr,
            String status) throws SQLException {

        // Any null argument returns false, the same value an update returns, so a caller cannot
        // tell rejected input from an existing participant.
        if (cablesID == null) {
            return false;
        }
        if (participantNidLongstr == null) {
            return false;
        }
        if (status == null) {
            return false;
        }

        // Join and leave times are epoch seconds, unlike the millisecond timestamps written
        // elsewhere in this class.
        long datestamp = System.currentTimeMillis() / 1000;

        // On a duplicate key only status and left_at change, so joined_at keeps the time of the
        // first insert.
        String sql = "INSERT INTO cable_participants " +
                "(cable_id, participant_nid, status, joined_at, left_at) " +
                "VALUES (?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                "status = VALUES(status), " +
                "left_at = VALUES(left_at)";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cablesID);
            pstmt.setString(2, participantNidLongstr);
            pstmt.setString(3, status);
            pstmt.setLong(4, datestamp);
            // Only the statuses KICKED, LEFT and REJECTED record a leave time; any other status,
            // such as AUTO, ACCEPTED or INVITED, writes 0 and so clears a previous leave time when
            // a participant rejoins.
            pstmt.setLong(5, (status.equals("KICKED") || status.equals("LEFT") || status.equals("REJECTED"))
                    ? datestamp : 0);

            int rows = pstmt.executeUpdate();
            // A duplicate whose values are unchanged reports 0 rows in MySQL, which also yields
            // false.
            boolean inserted = (rows == 1);  // MySQL returns 1 for new insert, 2 for update

            System.out.println("[Jetty] " + (inserted ? "Inserted" : "Updated") +
                    " participant: " + participantNidLongstr + " to cable " + cablesID);
            return inserted;
        }
    }

    // ==================== MARK: INSERT UPDATE CABLE MESSAGE ====================

    /**
     * Insert a new cable message into database
     */
    public long insertNewCableMsg( String cable_id,
                                Long reply_to_id,
                                String senderNidLongstr,
                                String recipientNidLongstr,
                                String msgType,
                                String msgSubtype,
                                String data_string,
                                String nonce_string,
                                long createdAt_sse) throws SQLException {

        logger.info("inserting new cable_id {} senderNid {}, msgType {}, msgSubType {}",
                cable_id,senderNidLongstr,msgType,msgSubtype);

        // The id is fixed before any write so the same value can be stored and returned to the
        // caller.
        long cableMsgId = generateCableMsgId();

        // Only a top-level dm_msg (no reply_to_id) creates the cable and adds both ends as AUTO
        // participants; replies assume the cable and participants already exist.
        if (msgType.equals("dm_msg") && reply_to_id == null) {

            // makeDMCable builds its own id from getDMCableId(sender, recipient) and ignores the
            // cable_id passed here, while the participants below are filed under the passed
            // cable_id.
            makeDMCable(senderNidLongstr,recipientNidLongstr,createdAt_sse);

            // Add participants
            insertParticipant(cable_id, recipientNidLongstr, "AUTO");
            insertParticipant(cable_id, senderNidLongstr, "AUTO");
        }

        // Plain INSERT, so a repeated cableMsgId raises SQLException to the caller, unlike
        // insertCableMsgWithId, which ignores duplicates.
        String sql = "INSERT INTO cable_msg " +
                "(cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, data_string, nonce_string, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, cableMsgId);
            pstmt.setString(2, cable_id);

            // A reply id of 0 or below is stored as SQL NULL, so both null and non-positive values
            // mean "not a reply".
            if (reply_to_id != null && reply_to_id > 0) {
                pstmt.setLong(3, reply_to_id);
            } else {
                pstmt.setNull(3, java.sql.Types.BIGINT);
            }

            pstmt.setString(4, senderNidLongstr);
            pstmt.setString(5, recipientNidLongstr);
            pstmt.setString(6, msgType);
            pstmt.setString(7, msgSubtype);
            pstmt.setString(8, data_string);
            pstmt.setString(9, nonce_string);
            pstmt.setLong(10, createdAt_sse);

            pstmt.executeUpdate();

            // Runs only after the message row is written, so last_message_at moves forward only
            // for stored messages; a failure here still throws even though the message was already
            // inserted.
            updateCableLastMessage(cable_id, createdAt_sse, senderNidLongstr);

            return cableMsgId;
        }
    }

    /**
     * Create new private group cable
     */
    public Boolean makeNewPrivateGroup(
            String cable_id,
            String authorNid,
            String encryptedMetadata,
            Long createdAt,
            ArrayList<String> participantNids) throws SQLException {

        // A duplicate cable_id makes this INSERT fail, and the catch below then returns false
        // without adding participants.
        String sql = "INSERT INTO cables " +
                "(cable_id, cable_type, author_nid, encrypted_metadata, created_at, updated_at, last_message_at, is_archived) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        logger.info("makeNewPrivateGroup sql: {}", sql);
        System.out.println("makeNewPrivateGroup sql: "+ sql);

        try (Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setString(2, "GROUP_PRIVATE");
            pstmt.setString(3, authorNid);
            pstmt.setString(4, encryptedMetadata);
            pstmt.setLong(5, createdAt);
            // created_at takes the caller's value while updated_at uses the server clock in
            // milliseconds; last_message_at stays NULL until updateCableLastMessage runs for the
            // first message.
            pstmt.setLong(6, System.currentTimeMillis());
            pstmt.setNull(7, java.sql.Types.BIGINT);
            pstmt.setInt(8, 0);

            int rowsAffected = pstmt.executeUpdate();

            // Participants are only added when the cable row was actually inserted.
            if (rowsAffected > 0) {
                // Add author as participant
                insertParticipant(cable_id, authorNid, "ACCEPTED");

                // Add other participants as invited
                if (participantNids != null && !participantNids.isEmpty()) {
                    for (String participantNid : participantNids) {
                        // The author is skipped because the upsert in insertParticipant would
                        // otherwise overwrite the ACCEPTED status with INVITED. A null entry in
                        // the list throws here and lands in the catch, returning false after the
                        // earlier participant rows were already written.
                        if (!participantNid.equals(authorNid)) {
                            insertParticipant(cable_id, participantNid, "INVITED");
                        }
                    }
                }
            }
            // Returns true whenever no exception occurred, even if zero rows were affected.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("INSERT PRIVATE GROUP, error");

            return false;
        }
    }

        /**
         * Ensures the cable row for a two-party conversation exists and returns true only when
         * this call created it. A cable that already exists, or any exception, gives false.
         */
        public Boolean makeDMCable(
                String authorNid,
                String recipientNid,
                Long sse) throws SQLException
    {
        // Cable ID derived from both participants
        String cable_id = getDMCableId(authorNid, recipientNid);

        String sql = "INSERT IGNORE INTO cables " +
                "(cable_id, cable_type, author_nid, encrypted_metadata, created_at, updated_at, last_message_at, is_archived) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = getConnection();
            PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setString(2, "DIRECT_MESSAGE");
            pstmt.setString(3, authorNid);
            // Direct-message cables carry no encrypted metadata, so the column is bound to null.
            pstmt.setString(4, null);
            pstmt.setLong(5, sse);
            pstmt.setLong(6, System.currentTimeMillis());
            pstmt.setNull(7, java.sql.Types.BIGINT);
            pstmt.setInt(8, 0);
            
            int rowsAffected = pstmt.executeUpdate();

            // With INSERT IGNORE an existing cable yields 0 rows, so false here commonly means
            // "already existed", not failure.
            return (rowsAffected > 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    
/**
 * Stores a message under an id chosen by the caller. It returns true only if a new row was
 * inserted and false for a duplicate id or any exception.
 */
public Boolean insertCableMsgWithId(long cableMsgId, String cable_id, Long reply_to_id, 
                                        String senderNid, String recipientNid,
                                        String msgType, String msgSubtype, 
                                        String data_string, String nonce_string, 
                                        long sse_createdAt, String cable_msg_status) throws SQLException {
            
            // Keyed on the type DIRECT_MESSAGE, and it goes through the instance from
            // ANNE.getGhostM() instead of this one. Unlike insertNewCableMsg, no participants are
            // added here.
            if (msgType.equals("DIRECT_MESSAGE") && reply_to_id == null) {
                ANNE.getGhostM().makeDMCable(senderNid, recipientNid, sse_createdAt);
            }
            
            // INSERT IGNORE makes re-delivery of the same cableMsgId a no-op that returns false
            // instead of throwing.
            String sql = "INSERT IGNORE INTO cable_msg " +
                    "(cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, data_string, nonce_string, " +
                    "created_at, delivered_at, cable_msg_status) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            try (Connection conn = getConnection(); 
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
                
                pstmt.setLong(1, cableMsgId);
                pstmt.setString(2, cable_id);
                
                if (reply_to_id != null && reply_to_id > 0) {
                    pstmt.setLong(3, reply_to_id);
                } else {
                    pstmt.setNull(3, java.sql.Types.BIGINT);
                }
                
                pstmt.setString(4, senderNid);
                pstmt.setString(5, recipientNid);
                pstmt.setString(6, msgType);
                pstmt.setString(7, msgSubtype);
                pstmt.setString(8, data_string);
                pstmt.setString(9, nonce_string);
                pstmt.setLong(10, sse_createdAt);
                // delivered_at is stamped with the local clock at insert time, whatever status the
                // caller supplies in cable_msg_status.
                pstmt.setLong(11, System.currentTimeMillis());
                pstmt.setString(12, cable_msg_status);
                
                int rowsAffected = pstmt.executeUpdate();
                
                // Update parent cable's last_message_at
                updateCableLastMessage(cable_id, sse_createdAt, senderNid);
                
                // updateCableLastMessage has already run even when the insert was ignored, so a
                // duplicate still bumps the cable's timestamps.
                return rowsAffected > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
     * Mark message as successfully delivered
     */
    public void markMessageAsDelivered(
            long cableMsgId) throws SQLException {

        // An unknown id updates no rows and raises no error.
        String sql = "UPDATE cable_msg " +
                "SET delivered_at = ?, cable_msg_status = 'DELIVERED' " +
                "WHERE cable_msg_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setLong(2, cableMsgId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Mark message as failed delivery
     */
    public void markMessageAsFailed(
            long cableMsgId) throws SQLException {

        // Sets failed_at in milliseconds and leaves delivered_at as it was; an unknown id is
        // silently ignored.
        String sql = "UPDATE cable_msg SET cable_msg_status = 'FAILED', failed_at = ? WHERE cable_msg_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setLong(2, cableMsgId);

            pstmt.executeUpdate();
        }
    }

    /**
     * Update cable's last message timestamp
     */
    private void updateCableLastMessage(
            String cablesID, long sse, String senderNid) throws SQLException {

        // last_message_at takes the message's own creation time, while updated_at takes the server
        // clock, so the two can differ.
        String sql = "UPDATE cables SET last_message_at = ?, updated_at = ? WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, sse);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setString(3, cablesID);

            pstmt.executeUpdate();
        }
    }

    // ==================== MARK: DATABASE OPERATIONS - USERMAP ====================

    /**
     * Delete usermap record; null, "0" or empty values are rejected
     */
    public void deleteUsermap(String userNid, String annodeNid) throws SQLException {

        // Validate parameters - only reject if null, "0", or empty
        if (userNid == null || userNid.equals("0") || userNid.trim().isEmpty() ||
                annodeNid == null || annodeNid.equals("0") || annodeNid.trim().isEmpty()) {

            // Rejected input only logs a warning and returns; no exception reaches the caller.
            logger.warn("Invalid data provided for deletion!");

            return;
        }

        // Deletes every row matching the pair, and finding none is logged as a warning, not
        // treated as an error.
        String sql = "DELETE FROM usermap WHERE user_nid = ? AND annode_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, userNid);
            pstmt.setString(2, annodeNid);

            int rowsAffected = pstmt.executeUpdate();

            if (rowsAffected > 0) {
                System.out.println("[Jetty] Deleted usermap record for: " + userNid + " -> " + annodeNid);
                logger.info("Deleted usermap record for user_nid: " + userNid + ", annode_nid: " + annodeNid);
            } else {
                logger.warn("No usermap record found for user_nid: " + userNid + ", annode_nid: " + annodeNid);
            }
        } catch (SQLException e) {
            logger.error("Failed to delete usermap for user_nid: " + userNid + ", annode_nid: " + annodeNid, e);
            // Logged with context and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    // ----------------------------- migration logic to heal ---------------------------

    /**
     * Helper: convert a signed-negative nid string to canonical unsigned string.
     * Leaves strings not starting with '-' unchanged.
     */
    private String toUnsignedNid(String nid) {
        // Null, empty and non-negative strings pass through unchanged; only a leading '-' triggers
        // the conversion.
        if (nid == null || nid.isEmpty() || !nid.startsWith("-")) {
            return nid;
        }
        // The string is parsed as a signed long with Conversions.getSignedLong and then
        // re-rendered with Conversions.getUnsignedString.
        long realLong = Conversions.getSignedLong(nid);
        return Conversions.getUnsignedString(realLong);
    }

    /**
     * Heal any stored usermap rows that have signed-negative nid strings.
     * Converts them to canonical unsigned strings and merges duplicate rows
     * if a positive row already exists for the same identity.
     *
     * @return number of rows healed
     */
    public int healNegativeNids() throws SQLException {
        // Finds all usermap rows where either column starts with '-'
        String findSql = "SELECT id, user_nid, annode_nid, frens, last_valid, last_confirmed " +
                "FROM usermap " +
                "WHERE user_nid LIKE '-%' OR annode_nid LIKE '-%'";

        // Counts both converted rows and rows merged into a twin, so each bad row found adds
        // exactly one.
        int healed = 0;

        try (Connection conn = getConnection()) {
            // The whole heal runs as one transaction: either every row is fixed or, on
            // SQLException, none are.
            conn.setAutoCommit(false);

            try {
                // 1. Collect all bad rows (cursor closes here via try-with)
                List<Long> ids = new ArrayList<>();
                // The bad rows are read fully into parallel lists, one index per row, before any
                // write, so the updates and deletes below never run while this query's cursor is
                // still open.
                List<String> rawUsers = new ArrayList<>();
                List<String> fixedUsers = new ArrayList<>();
                List<String> rawAnnodes = new ArrayList<>();
                List<String> fixedAnnodes = new ArrayList<>();
                List<Integer> frensList = new ArrayList<>();
                List<Integer> lastValid = new ArrayList<>();
                List<Long> lastConf = new ArrayList<>();

                // Both columns are converted per row, so a row where only one nid is negative
                // keeps its other nid unchanged.
                try (PreparedStatement ps = conn.prepareStatement(findSql);
                     ResultSet rs = ps.executeQuery()) {

                    while (rs.next()) {
                        String rawUser = rs.getString("user_nid");
                        String rawAnnode = rs.getString("annode_nid");

                        ids.add(rs.getLong("id"));
                        rawUsers.add(rawUser);
                        fixedUsers.add(toUnsignedNid(rawUser));
                        rawAnnodes.add(rawAnnode);
                        fixedAnnodes.add(toUnsignedNid(rawAnnode));
                        frensList.add(rs.getInt("frens"));
                        lastValid.add(rs.getInt("last_valid"));
                        lastConf.add(rs.getLong("last_confirmed"));
                    }
                } // ResultSet and PreparedStatement closed here

                // 2. If nothing to heal, we’re done
                if (ids.isEmpty()) {
                    // Commit even when nothing was found, so the transaction opened above is
                    // closed cleanly.
                    conn.commit();
                    return 0;
                }

                logger.info("healNegativeNids: found {} bad rows", ids.size());

                // 3. Heal or merge each row
                for (int i = 0; i < ids.size(); i++) {
                    long badId = ids.get(i);
                    String rawUser = rawUsers.get(i);
                    String fixedUser = fixedUsers.get(i);
                    String rawAnnode = rawAnnodes.get(i);
                    String fixedAnnode = fixedAnnodes.get(i);
                    int frens = frensList.get(i);
                    int lv = lastValid.get(i);
                    long lc = lastConf.get(i);

                    // This lookup runs on the same connection inside the open transaction, so it
                    // sees rows converted earlier in this loop. Two bad rows that map to the same
                    // pair therefore end as one: the first is converted and the second is merged
                    // into it.
                    Long existingId = findExistingId(conn, fixedUser, fixedAnnode);

                    // With no twin, the row keeps its id and only its nid columns are rewritten.
                    if (existingId == null) {
                        // No positive twin: just convert this row
                        try (PreparedStatement up = conn.prepareStatement(
                                "UPDATE usermap " +
                                        "SET user_nid = ?, annode_nid = ? " +
                                        "WHERE id = ?")) {
                            up.setString(1, fixedUser);
                            up.setString(2, fixedAnnode);
                            up.setLong(3, badId);
                            up.executeUpdate();
                        }

                        logger.info("healNegativeNids: converted id={} ({} -> {}, {} -> {})",
                                badId, rawUser, fixedUser, rawAnnode, fixedAnnode);

                        healed++;

                    } else {
                        // Merge this bad row into the existing positive row
                        try (PreparedStatement merge = conn.prepareStatement(
                                "UPDATE usermap SET " +
                                        "  frens          = GREATEST(frens, ?), " +
                        "  last_valid     = GREATEST(last_valid, ?), " +
                        "  last_confirmed = GREATEST(last_confirmed, ?) " +
                        "WHERE id = ?")) {
                            // Each column keeps the larger value. For example, a bad row with
                            // frens 3 and last_valid 900 merged into a twin with frens 5 and
                            // last_valid 850 leaves frens 5 and last_valid 900.
                            merge.setInt(1, frens);
                            merge.setInt(2, lv);
                            merge.setLong(3, lc);
                            merge.setLong(4, existingId);
                            merge.executeUpdate();
                        }

                        // The bad row is removed only after its values were folded into the twin,
                        // within the same transaction.
                        try (PreparedStatement del = conn.prepareStatement(
                                "DELETE FROM usermap WHERE id = ?")) {
                            del.setLong(1, badId);
                            del.executeUpdate();
                        }

                        logger.info("healNegativeNids: merged id={} into id={} then deleted",
                                badId, existingId);

                        healed++;
                    }
                }

                // Nothing is visible to other connections until this commit.
                conn.commit();
                logger.info("healNegativeNids: healed {} rows", healed);
                return healed;

            } catch (SQLException e) {
                // Only SQLException triggers the rollback; the error is then rethrown to the
                // caller.
                conn.rollback();
                throw e;
            } finally {
                // Autocommit is restored on every path before the connection is closed.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Find an existing positive twin for (userNid, annodeNid).
     * Returns the id of that row, or null if none.
     */
    private Long findExistingId(Connection conn, String userNid, String annodeNid)
            throws SQLException {
        // LIMIT 1 returns only the first match if several rows share the pair.
        String sql =
                "SELECT id FROM usermap " +
                        "WHERE user_nid = ? AND annode_nid = ? " +
                        "LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, userNid);
            ps.setString(2, annodeNid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The id is read by column position, since the query selects only that column.
                    return rs.getLong(1);
                } else {
                    return null;
                }
            }
        }
    }

    // ------------------------ end block of migration logic



    /**
     * Add or update user mapping
     */
    public void addUserMap(String actual_user_nid, Long annodeNid) {
        // Check runtime cache first
        if (RUNTIME_CACHE.containsKey(actual_user_nid)) {
            // Already in cache
            return;
        }

        // The current block height is recorded both in the cache and as last_valid in the
        // database.
        int height = ANNE.getHeight();

        // Create cache entry
        UserMapEntry entry = new UserMapEntry(String.valueOf(annodeNid), height);
        // The entry is cached before the write, so a concurrent call for the same user returns
        // early even while this write is still running. After a later success the user is never
        // upserted again through this method while the entry stays, even for a different annode.
        RUNTIME_CACHE.put(actual_user_nid, entry);

        // The database receives the unsigned string form, while the cache entry above holds
        // String.valueOf of the same Long.
        String annodenidlongstr = Conversions.getUnsignedString(annodeNid);

        // Persist to database
        try {
            // upsertUsermap returns silently on rejected input without throwing, so in that case
            // the cache entry stays even though no row was written.
            upsertUsermap(actual_user_nid, annodenidlongstr, height);
            logger.info("user upsert to user map! annode {}",annodeNid);
        } catch (SQLException e) {
            // Rollback cache on DB failure
            RUNTIME_CACHE.remove(actual_user_nid);
            // Only SQLException clears the cache entry, which lets a later call for this user try
            // again.
            System.err.println("Failed to upsert usermap: " + e.getMessage());
        }
    }

    /**
     * Insert or update usermap entry
     */
    public void upsertUsermap(String userNid, String annodeNid, int lastValidBlock) throws SQLException {
        // Bad data is logged and skipped
        if (userNid == null || annodeNid == null ||
                userNid.equals("0") || annodeNid.equals("0")) {
            // A null or "0" nid on either side skips the write; empty strings are not checked
            // here.
            logger.warn("bad data on upsertUsermap: userNid={}, annodeNid={}", userNid, annodeNid);
            return;
        }
        // Reject negative NIDs - they're poison
        if (userNid.startsWith("-") || annodeNid.startsWith("-")) {
            // Refusing nids with a leading '-' keeps new rows in the form that healNegativeNids
            // converts older rows to.
            logger.warn("negative NID rejected: userNid={}, annodeNid={}", userNid, annodeNid);
            return;
        }

        // On a duplicate key only last_valid, last_confirmed and updated_at change; frens and any
        // other columns keep their stored values.
        String sql = "INSERT INTO usermap (user_nid, annode_nid, last_valid, last_confirmed, updated_at) " +
                "VALUES (?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                "last_valid = VALUES(last_valid), " +
                "last_confirmed = VALUES(last_confirmed), " +
                "updated_at = VALUES(updated_at)";

        // One reading of the clock is used for both timestamps, so last_confirmed and updated_at
        // are equal on every upsert.
        long now = System.currentTimeMillis();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, userNid);
            pstmt.setString(2, annodeNid);
            pstmt.setInt(3, lastValidBlock);
            pstmt.setLong(4, now);
            pstmt.setLong(5, now);

            pstmt.executeUpdate();
            logger.info("updated usermap for: {} on node {}", userNid, annodeNid);
        }
    }

    // ==================== MARK: DATABASE OPERATIONS - LEAVE A CABLE ====================

    /*
     * Leave a cable
     */
    public void deleteParticipant(
            String cablesID, String participantNid) throws SQLException {

        // Removes the row outright instead of setting a LEFT status, so no left_at time is kept
        // for this participant.
        String sql = "DELETE FROM cable_participants " +
                "WHERE cable_id = ? AND participant_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cablesID);
            pstmt.setString(2, participantNid);

            int rows = pstmt.executeUpdate();

            // Zero matching rows are neither logged nor reported; the method just returns.
            if (rows > 0) {
                System.out.println("[Jetty] Deleted participant: " + participantNid +
                        " from cable " + cablesID);
            }
        }
    }

}
