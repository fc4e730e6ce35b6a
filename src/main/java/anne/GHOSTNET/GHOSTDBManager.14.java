/*
 * Keeps rows of the adfswapmidmanne table and the ghost_sync change log in step, and serves both
 * as Gson JSON objects. Writes come two ways: a full column update from a JSON payload, or adding
 * to the sales and onboard counters. After each write the code appends an operation-2 row to
 * ghost_sync with the current epoch millis. When sales or onboards change, it recomputes the
 * commission rate in basis points, and for each tier crossed upward it broadcasts one level-up
 * relon. Reads map rows to JsonObjects and fill empty strings for null text columns. Sync readers
 * query ghost_sync by table name and by timestamp or id, and each query opens its own connection
 * through getConnection.
 */
package anne.GHOSTNET;
import anne.peer.Peers;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {

	private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    /**
     * Builds a dynamic UPDATE from the payload and returns true only when a row with the given
     * midmanne_id matched. Column names come only from the fixed list below, and payload values
     * are always bound as parameters.
     */
    public boolean updateMidmanneByJo(JsonObject payload) throws SQLException {
        if (payload.get("midmanne_id") == null) {
            throw new SQLException("midmanne_id is required for update");
        }
        int midmanneId = payload.get("midmanne_id").getAsInt();

        // For example, the payload {midmanne_id:7, midmanne_onboards:3, midmanne_socials_desc:"x"}
        // yields "UPDATE adfswapmidmanne SET midmanne_onboards = ?, midmanne_socials_desc = ?
        // WHERE midmanne_id = ?" with params [3, "x", 7].
        StringBuilder sql = new StringBuilder("UPDATE adfswapmidmanne SET ");
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;

        // Columns that may be updated
        String[] validColumns = {
                "midmanne_nid", "midmanne_pubkey", "midmanne_onboarded_by_nid",
                "midmanne_onboards", "midmanne_commish_rate_bps", "midmanne_annecoin_sales",
                "midmanne_refc1", "midmanne_refc2", "midmanne_refc3", "midmanne_refc4",
                "midmanne_refc5", "midmanne_socials_desc"
        };

        // Columns appear in list order, not payload order. Payload keys outside the list are
        // ignored, and keys holding JSON null are skipped, so this method can never set a column
        // to SQL NULL.
        for (String col : validColumns) {
            if (payload.has(col) && !payload.get(col).isJsonNull()) {
                if (hasFields) sql.append(", ");
                sql.append(col).append(" = ?");
                params.add(payload.get(col));
                hasFields = true;
            }
        }

        // A payload that carries only midmanne_id fails here, before any connection is opened.
        if (!hasFields) {
            throw new SQLException("No fields to update");
        }

        sql.append(" WHERE midmanne_id = ?");
        // The id goes last so it lines up with the WHERE placeholder. Parameter index is always
        // the list index plus one.
        params.add(midmanneId);

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // Binds each parameter by its runtime type: payload values arrive as JsonElement, and
            // the id arrives as a boxed Integer.
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                int idx = i + 1;

                if (param == null) {
                    pstmt.setNull(idx, Types.NULL);
                } else if (param instanceof JsonElement) {
                    JsonElement elem = (JsonElement) param;
                    if (elem.isJsonPrimitive()) {
                        JsonPrimitive primitive = elem.getAsJsonPrimitive();
                        if (primitive.isString()) {
                            pstmt.setString(idx, primitive.getAsString());
                        } else if (primitive.isNumber()) {
                            // Every JSON number is bound as a long, so a fractional value such as
                            // 1.5 is stored as 1.
                            pstmt.setLong(idx, primitive.getAsLong());
                        } else if (primitive.isBoolean()) {
                            pstmt.setBoolean(idx, primitive.getAsBoolean());
                        } else {
                            pstmt.setString(idx, primitive.getAsString());
                        }
                    } else {
                        // JSON arrays and objects have no scalar form, so they are bound as SQL
                        // NULL.
                        pstmt.setNull(idx, Types.NULL);
                    }
                } else if (param instanceof Integer) {
                    pstmt.setInt(idx, (Integer) param);
                } else if (param instanceof String) {
                    pstmt.setString(idx, (String) param);
                } else if (param instanceof Long) {
                    pstmt.setLong(idx, (Long) param);
                } else if (param instanceof Double) {
                    pstmt.setDouble(idx, (Double) param);
                } else if (param instanceof Boolean) {
                    pstmt.setBoolean(idx, (Boolean) param);
                } else {
                    pstmt.setString(idx, param.toString());
                }
            }

            int updated = pstmt.executeUpdate();
            // When no row matched, the method writes no sync row, does no tier recalculation, and
            // returns false.
            if (updated > 0) {

                long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                insertSyncRecord("adfswapmidmanne", midmanneId, 2, now); //2==UPDATE

                // recalculate commish tier if needed
                if (payload.has("midmanne_annecoin_sales") || payload.has("midmanne_onboards")) {
                    JsonObject mid = this.getMidmanneById(midmanneId);
                    if (mid != null && mid.has("midmanne_nid")) {
                        String nid = mid.get("midmanne_nid").getAsString();
                        String full_hash = null;
                        if (payload.get("referenced_full_hash") != null) {
                            full_hash = payload.get("referenced_full_hash").getAsString();
                        }
                        recalculateCommissionTier(nid, full_hash);
                    }
                }

                return true;
            }
            return false;
        }
    }


    /**
     * Builds a 12-character code from a 36-symbol alphabet, which gives 36^12 possible codes. A
     * new Random is seeded on each call.
     */
    private String generateRefCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 12; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }


    /**
     * True when at least one row carries this nid.
     */
    public boolean isMidmanne(String midmanne_nid) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adfswapmidmanne WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, midmanne_nid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        }
    }

    /**
     * Returns the first matching row mapped to JSON, or null when none matches.
     */
    public JsonObject getMidmanneByNid(String midmanne_nid) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, midmanne_nid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }

    /**
     * Newest ids come first. The array is empty when the table is empty.
     */
    public JsonArray getAllMidmannes() throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne ORDER BY midmanne_id DESC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(mapResultSetToMidmanne(rs));
            }
        }
        return result;
    }

    /**
     * Merges two lists, tagged by "type": completed fast offers credited to this nid, then
     * completed offers of midmannes it onboarded directly. Only one level of downline is followed.
     * Any other fo_status value is excluded.
     */
    public JsonArray getMidmanneCommissionHistory(String midmanneNid) throws SQLException {
        JsonArray result = new JsonArray();

        // 1. STANDARD COMMISSIONS (Direct Sales)
        String sql1 = "SELECT fo_id, fo_adid, fo_ticker, fo_altamount, fo_anniesamount, " +
                "fo_status, fo_height_last_status, fo_midmanne_nid, " +
                "fo_mm_commish_rate_bps, fo_take_nid_to_credit, created_at " +
                "FROM adffastoffer " +
                "WHERE fo_midmanne_nid = ? AND fo_status = 'complete'";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql1)) {
            pstmt.setString(1, midmanneNid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("type", "direct_commission");
                record.addProperty("fo_id", rs.getInt("fo_id"));
                record.addProperty("fo_adid", rs.getString("fo_adid"));
                record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                record.addProperty("fo_status", rs.getString("fo_status"));
                record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                // Stored as epoch millis so the JSON carries a plain number.
                record.addProperty("created_at", rs.getTimestamp("created_at").getTime());
                result.add(record);
            }
        }

        // 2. DOWNLINE COMMISSIONS (Sales by people who signed up under this midmanne) – 10% reporting
        // First get all NIDs of users that were onboarded by this midmanne
        String sql2 = "SELECT midmanne_nid FROM adfswapmidmanne WHERE midmanne_onboarded_by_nid = ?";
        List<String> downlineNids = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql2)) {
            pstmt.setString(1, midmanneNid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                downlineNids.add(rs.getString("midmanne_nid"));
            }
        }

        // The IN query is skipped when there is no downline, because "IN ()" is not valid SQL. The
        // result then holds only direct commissions.
        if (!downlineNids.isEmpty()) {
            // Build placeholders for IN clause
            String placeholders = String.join(",", Collections.nCopies(downlineNids.size(), "?"));
            String sql3 = "SELECT fo_id, fo_adid, fo_ticker, fo_altamount, fo_anniesamount, " +
                    "fo_status, fo_height_last_status, fo_midmanne_nid, " +
                    "fo_mm_commish_rate_bps, fo_take_nid_to_credit, created_at " +
                    "FROM adffastoffer " +
                    "WHERE fo_midmanne_nid IN (" + placeholders + ") AND fo_status = 'complete'";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql3)) {
                for (int i = 0; i < downlineNids.size(); i++) {
                    pstmt.setString(i + 1, downlineNids.get(i));
                }
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    JsonObject record = new JsonObject();
                    record.addProperty("type", "downline_commission");
                    record.addProperty("fo_id", rs.getInt("fo_id"));
                    record.addProperty("fo_adid", rs.getString("fo_adid"));
                    record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                    record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                    record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                    record.addProperty("fo_status", rs.getString("fo_status"));
                    record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                    record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                    record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                    record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                    record.addProperty("created_at", rs.getTimestamp("created_at").getTime());
                    // A fixed label added to each downline record. No amount is computed from it
                    // here.
                    record.addProperty("downline_commission_rate", "10");
                    result.add(record);
                }
            }
        }

        return result;
    }


    /**
     * Turns the current row into JSON. Null text columns become "", except onboarded_by_nid, which
     * stays JSON null so callers can tell that no sponsor is set. Numeric columns come back as 0
     * when null.
     */
    private JsonObject mapResultSetToMidmanne(ResultSet rs) throws SQLException {
        JsonObject mid = new JsonObject();
        mid.addProperty("midmanne_id", rs.getInt("midmanne_id"));
        mid.addProperty("midmanne_nid", rs.getString("midmanne_nid"));

        String pubkey = rs.getString("midmanne_pubkey");
        mid.addProperty("midmanne_pubkey", pubkey != null ? pubkey : "");

        mid.addProperty("midmanne_onboards", rs.getInt("midmanne_onboards"));

        String onboardedByNid = rs.getString("midmanne_onboarded_by_nid");
        if (onboardedByNid != null) {
            mid.addProperty("midmanne_onboarded_by_nid", onboardedByNid);
        } else {
            mid.add("midmanne_onboarded_by_nid", null);
        }

        mid.addProperty("midmanne_commish_rate_bps", rs.getInt("midmanne_commish_rate_bps"));
        mid.addProperty("midmanne_annecoin_sales", rs.getLong("midmanne_annecoin_sales"));

        String refc1 = rs.getString("midmanne_refc1");
        mid.addProperty("midmanne_refc1", refc1 != null ? refc1 : "");

        String refc2 = rs.getString("midmanne_refc2");
        mid.addProperty("midmanne_refc2", refc2 != null ? refc2 : "");

        String refc3 = rs.getString("midmanne_refc3");
        mid.addProperty("midmanne_refc3", refc3 != null ? refc3 : "");

        String refc4 = rs.getString("midmanne_refc4");
        mid.addProperty("midmanne_refc4", refc4 != null ? refc4 : "");

        String refc5 = rs.getString("midmanne_refc5");
        mid.addProperty("midmanne_refc5", refc5 != null ? refc5 : "");

        String socials = rs.getString("midmanne_socials_desc");
        mid.addProperty("midmanne_socials_desc", socials != null ? socials : "");

        return mid;
    }

    /**
     * Matches the code against any of the five referral slots and returns the first matching row,
     * or null when none matches.
     */
    public JsonObject getMidmanneByRefCode(String refCode) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_refc1 = ? OR midmanne_refc2 = ? OR midmanne_refc3 = ? OR midmanne_refc4 = ? OR midmanne_refc5 = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, refCode);
            pstmt.setString(2, refCode);
            pstmt.setString(3, refCode);
            pstmt.setString(4, refCode);
            pstmt.setString(5, refCode);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }

    /**
     * Adds to the counters inside the SQL expression, so each call is relative to the stored
     * values. For example, 500 sold onto 1000 stores 1500. On a match it logs a sync row,
     * recalculates the tier, and, when PGCs is given, queues a snapshot of the row as a pending
     * operation-2 command.
     */
    public boolean updateMidmanneSales(PendingGhostCmds PGCs, String mm_nidlongstr, long annecoin_sold, int onboards, String full_hash) throws SQLException {
        logger.info("updateMidmanneSales midmanne nid {} annecoin sold {} onboards {}", mm_nidlongstr, annecoin_sold, onboards);
        String sql = "UPDATE adfswapmidmanne SET " +
                "midmanne_annecoin_sales = midmanne_annecoin_sales + ?, " +
                "midmanne_onboards = midmanne_onboards + ? " +
                "WHERE midmanne_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, annecoin_sold);
            pstmt.setInt(2, onboards);
            pstmt.setString(3, mm_nidlongstr);
            int updated = pstmt.executeUpdate();
            if (updated > 0) {
                logger.info("we had an update -- assess commish tier");
                // The row is read back only to get its midmanne_id for the sync log entry.
                JsonObject mid = this.getMidmanneByNid(mm_nidlongstr);
                if (mid != null) {
                    int midmanne_id = mid.get("midmanne_id").getAsInt();
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    insertSyncRecord("adfswapmidmanne", midmanne_id, 2, now); //2==UPDATE

                    this.recalculateCommissionTier(mm_nidlongstr, full_hash);
                }
                else {
                    // midmanne not found: only log it
                    logger.info("can find midmanne {}", mm_nidlongstr);
                }
                if (PGCs != null) {
                    // This read comes after the recalculation, so the queued snapshot already
                    // carries any new commish rate.
                    JsonObject jo = this.getMidmanneByNid(mm_nidlongstr);
                    PGCs.addPendingGhostCmd("adfswapmidmanne", 2, jo);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Rereads the stored sales total and rate, maps the total to a new rate, and returns early
     * when the rate is unchanged, writing no sync row and sending no broadcast. Otherwise it
     * stores the rate, logs a sync row, and broadcasts one level-up per tier gained.
     */
    public void recalculateCommissionTier(String mm_nidlongstr, String full_hash) throws SQLException {
        logger.info("recalculate commision tier for new sales data for midmanne nid {}", mm_nidlongstr);
        long totalSales = 0;
        int old_commish_bps = 0;

        String selectSql = "SELECT midmanne_annecoin_sales, midmanne_commish_rate_bps FROM adfswapmidmanne WHERE midmanne_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
            pstmt.setString(1, mm_nidlongstr);
            ResultSet rs = pstmt.executeQuery();
            // When no row has this nid, the total and old rate both stay 0.
            if (rs.next()) {
                totalSales = rs.getLong("midmanne_annecoin_sales");
                old_commish_bps = rs.getInt("midmanne_commish_rate_bps");
            }
        }

        int newCommishBPS = calculateCommishTierBPS(totalSales);
        if (old_commish_bps == newCommishBPS) {
            logger.info("NO CHANGE, NO UPDATE OF RECORD");
            return;
        }

        String updateSql = "UPDATE adfswapmidmanne SET midmanne_commish_rate_bps = ? WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
            pstmt.setInt(1, newCommishBPS);
            pstmt.setString(2, mm_nidlongstr);
            pstmt.executeUpdate();

            JsonObject mid = this.getMidmanneByNid(mm_nidlongstr);
            // If the row cannot be read back, the method returns before the sync row and the tier
            // broadcast.
            if (mid == null) {
                return;
            }
            int midmanne_id = mid.get("midmanne_id").getAsInt();
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adfswapmidmanne", midmanne_id, 2, now);
        }

        // Tiers are compared as well as rates, because a rate change may stay within one tier.
        int before_tier = getTierByCommish(old_commish_bps);
        int after_tier = getTierByCommish(newCommishBPS);
        if (before_tier != after_tier) {
            // The nid string is converted to a signed long, the form the broadcast takes.
            Long user_nid = Conversions.getSignedLong(mm_nidlongstr);

            // One broadcast per tier crossed. Going from tier 1 to tier 3 runs t=2 and t=3, which
            // read list indexes 1 and 2 and the bonuses for tiers 2 and 3. A tier drop runs no
            // iterations.
            for (int t = before_tier + 1; t <= after_tier; t++) {
                Long lu_nid = Consts2.ADF_REFERRAL_levelUps.get(t - 1);
                Long bonus_in_annies = ADFSWAPS.getRefLevelUpBonusAnnies(t);
                logger.info("RELON #xx[" + t + "] broadcasting midmanne commish LEVEL UP!! {}", lu_nid);
                GHOSTNET_UTILS.broadcastSelfRelon(
                        Consts.NID_ANNE_DEV_FUND,
                        (byte) 7,
                        lu_nid,
                        (byte) 1,
                        "",
                        user_nid,
                        bonus_in_annies,
                        full_hash
                );
            }
        } else {
            logger.info("NO LEVEL-UP THIS SWAP.. just process as normal.");
        }
    }


    /*---------------------------------------------------------------------
    GHOST SYNCHRONIZATION
    ---------------------------------------------------------------------*/

    public void insertSyncRecord(String tableName, long recordId, int operation, long sync_timestamp) throws SQLException {
        // Appends one log row. sync_id is not set here, and nothing is deduplicated, so repeated
        // updates log repeated rows.
        String sql = "INSERT INTO ghost_sync (table_name, record_id, operation, sync_timestamp) VALUES (?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            pstmt.setLong(2, recordId);
            pstmt.setInt(3, operation);
            pstmt.setLong(4, sync_timestamp);
            pstmt.executeUpdate();
        }
    }


    // Get last sync ID for a specific table
    public long getLastSyncIdForTable(String tableName) throws SQLException {
        // MAX on no rows gives one row holding SQL NULL, and getLong reads that as 0, so an
        // unlogged table returns 0 on both paths.
        String sql = "SELECT MAX(sync_id) FROM ghost_sync WHERE table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    // Get the latest sync timestamp (millis) for a specific table
    public long getLastSyncTimestampForTable(String tableName) throws SQLException {
        // As above, a table with no log rows yields 0.
        String sql = "SELECT MAX(sync_timestamp) FROM ghost_sync WHERE table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    public JsonArray getSyncRecordsSinceTimestamp(String tableName, long sinceTimestamp) throws SQLException {
        // The comparison is strictly greater, so passing the last timestamp seen returns only
        // newer rows. Rows logged in that same millisecond are not returned again. Ascending order
        // lets callers replay changes in the order they were logged.
        String sql = "SELECT * FROM ghost_sync WHERE table_name = ? AND sync_timestamp > ? ORDER BY sync_timestamp ASC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            pstmt.setLong(2, sinceTimestamp);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("sync_id", rs.getLong("sync_id"));
                record.addProperty("table_name", rs.getString("table_name"));
                record.addProperty("record_id", rs.getLong("record_id"));
                record.addProperty("operation", rs.getInt("operation"));
                record.addProperty("sync_timestamp", rs.getLong("sync_timestamp"));
                result.add(record);
            }
        }
        logger.info("(getSyncRecordsSinceTimestamp) table {} since {} records: {}", tableName, sinceTimestamp, result.size());
        return result;
    }




    // Get sync state for a node and table
    public JsonObject getSyncState(String nodeNid, String tableName) throws SQLException {
        // Returns null when this node has no state row for the table. Only node_nid, table_name
        // and last_sync_time are copied into the result.
        String sql = "SELECT * FROM ghost_sync_state WHERE node_nid = ? AND table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, nodeNid);
            pstmt.setString(2, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                JsonObject state = new JsonObject();
                state.addProperty("node_nid", rs.getString("node_nid"));
                state.addProperty("table_name", rs.getString("table_name"));
                state.addProperty("last_sync_time", rs.getLong("last_sync_time"));
                return state;
            }
        }
        return null;
    }

}
