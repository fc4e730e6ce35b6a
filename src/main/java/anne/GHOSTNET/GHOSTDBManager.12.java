/*
 * Reads and writes swap-offer rows in the adffastoffer table and midmanne rows in adfswapmidmanne,
 * turning result rows into Gson JsonObjects for callers. Every method opens its own connection
 * through getConnection and closes it before returning, so calls share no state beyond the logger.
 * Each write to adffastoffer is followed by insertSyncRecord with the table name, the row id, the
 * code 2 and the current time from Peers.timeService, so changes made here are recorded for sync.
 * Reads that find nothing return null, an empty array or zero rather than throwing. Only the
 * transactional status methods report a missing row, by throwing SQLException.
 */
package anne.GHOSTNET;
import anne.peer.Peers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);
    
    /**
     * Returns the first matching row mapped through mapResultSetToMidmanne, or null when no row
     * has that id; SQL errors propagate to the caller.
     */
    public JsonObject getMidmanneById(int midmanneId) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, midmanneId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }
    
    /**
     * Maps a sales total to a commission rate in basis points by checking thresholds from the
     * highest down, so the first bound reached wins. Totals under 5,000,000, including zero and
     * negatives, keep the base of 300. Example: 750,000,000 is below 1,000,000,000 but at least
     * 500,000,000, giving 1000. Each bound is inclusive, so exactly 5,000,000 yields 350.
     */
    private int calculateCommishTierBPS(long sales) {
        int commish = 300;

        if (sales >= 10000000000L) {
            commish = 1700;
        } else if (sales >= 5000000000L) {
            commish = 1400;
        } else if (sales >= 1000000000L) {
            commish = 1200;
        } else if (sales >= 500000000L) {
            commish = 1000;
        } else if (sales >= 300000000L) {
            commish = 800;
        } else if (sales >= 200000000L) {
            commish = 650;
        } else if (sales >= 100000000L) {
            commish = 550;
        } else if (sales >= 50000000L) {
            commish = 475;
        } else if (sales >= 10000000L) {
            commish = 400;
        } else if (sales >= 5000000L) {
            commish = 350;
        }
        
        logger.info("calculating Commish Tier for new sales total: {} commish: {}", sales, commish);
        return commish;
    }

    /**
     * Turns a basis-point rate back into a tier from 0 to 10 using the same bounds as
     * calculateCommishTierBPS, so the two must change together. A rate between bounds falls to the
     * lower tier: 1100 gives 7, and anything under 350, including the base rate 300, gives 0.
     */
    private int getTierByCommish(long commish) {
        if (commish >= 1700) return 10;
        if (commish >= 1400) return 9;
        if (commish >= 1200) return 8;
        if (commish >= 1000) return 7;
        if (commish >= 800) return 6;
        if (commish >= 650) return 5;
        if (commish >= 550) return 4;
        if (commish >= 475) return 3;
        if (commish >= 400) return 2;
        if (commish >= 350) return 1;
        return 0;
    }

    /**
     * Looks up a single offer by its id; null means there is no such row.
     */
    public JsonObject getFastOfferByFoId(int foId) throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, foId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return mapResultSetToFastOffer(rs);
            }
            return null;
        }
    }

    /**
     * Collects every offer credited to the given take nid, newest id first; an unknown nid yields
     * an empty array, never null.
     */
    public JsonArray getFastOffersByTakeNid(String takeNid) throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_take_nid_to_credit = ? ORDER BY fo_id DESC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, takeNid);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                JsonObject jo = mapResultSetToFastOffer(rs);
                result.add(jo);
            }
        }
        return result;
    }

    
    /**
     * Lists offers still waiting for funds, ordered by the height of their last status change so
     * that the longest-waiting come first.
     */
    public JsonArray getPendings() throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_status = 'awaiting_funds' ORDER BY fo_height_last_status ASC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                JsonObject jo = mapResultSetToFastOffer(rs);
                result.add(jo);
            }
        }
        return result;
    }
    
    
    public int countFastOffersByTakeNidAndStatus(String takeNid, String status) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_take_nid_to_credit = ? AND fo_status = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, takeNid);
            pstmt.setString(2, status);
            
            ResultSet rs = pstmt.executeQuery();
            // COUNT(*) always returns one row, so the zero fallback only guards against an empty
            // result set.
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        }
    }

    
    /**
     * Reports whether another offer has already claimed this alt-chain txid. Rows still in
     * awaiting_funds don't count, and excludeFoId keeps the offer being checked from matching
     * itself, so submitting the same txid again for the same offer returns false.
     */
    public boolean altTXID_already_used(String txidAlt, int excludeFoId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_txid_alt = ? AND fo_status != 'awaiting_funds' AND fo_id != ?";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAlt);
            pstmt.setInt(2, excludeFoId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        }
    }

    /**
     * Sets the anne txid, status and height in one statement, then records the change for sync.
     * The updated row count isn't checked, so an unknown foId still gets a sync record, and that
     * insert runs after the update's connection has closed.
     */
    public void updateFastOffer(int foId, String txidAnne, String status, int height) throws SQLException {
        String sql = "UPDATE adffastoffer SET fo_txid_anne = ?,  fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAnne);
            pstmt.setString(2, status);
            pstmt.setInt(3, height);
            pstmt.setInt(4, foId);
            
            pstmt.executeUpdate();
        }
        
        long now = Peers.timeService.getMillisElaspsedSinceEpoch();
        insertSyncRecord("adffastoffer", foId, 2, now);
    }

    /**
     * Works like updateFastOffer, but writes fo_txid_alt and leaves fo_txid_anne as it was.
     */
    public void updateFastOffer_altID_only(int foId, String txidAlt, String status, int height) throws SQLException {
        String sql = "UPDATE adffastoffer SET fo_txid_alt = ?,  fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAlt);
            pstmt.setString(2, status);
            pstmt.setInt(3, height);
            pstmt.setInt(4, foId);
            
            pstmt.executeUpdate();
        }
        
        long now = Peers.timeService.getMillisElaspsedSinceEpoch();
        insertSyncRecord("adffastoffer", foId, 2, now);
    }

    /**
     * Changes only status and height inside an explicit transaction, handling resources by hand so
     * the connection can be rolled back and then restored.
     */
    public void updateFastOfferStatus(int foId, String status, int height) throws SQLException {
        logger.info("updating fastOfferStatus for foId {} status {} height {}", foId, status, height);
        String sql = "UPDATE adffastoffer SET fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            // With auto-commit off, the update stays uncommitted until commit, which lets the
            // zero-row case below undo it.
            conn.setAutoCommit(false);
            
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, status);
            pstmt.setInt(2, height);
            pstmt.setInt(3, foId);
            
            int updatedRows = pstmt.executeUpdate();
            logger.info("Updated {} row(s) for foId {}", updatedRows, foId);
            
            // Zero rows means foId doesn't exist. The throw lands in the catch below, which rolls
            // back again, logs and rethrows, so callers always get SQLException for a missing
            // offer.
            if (updatedRows == 0) {
                logger.warn("No rows updated for foId {} - record may not exist", foId);
                conn.rollback();
                throw new SQLException("No record found with foId: " + foId);
            }
            
            // insertSyncRecord runs before commit, so if it throws SQLException the catch rolls
            // back the uncommitted status update as well.
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adffastoffer", foId, 2, now);
            
            conn.commit();
            logger.info("Successfully updated fastOfferStatus for foId {}", foId);
            
        } catch (SQLException e) {
            logger.error("SQL Error updating fastOfferStatus for foId {}: {}", foId, e.getMessage(), e);
            if (conn != null) {
                try {
                    conn.rollback();
                    logger.info("Transaction rolled back for foId {}", foId);
                } catch (SQLException rollbackEx) {
                    logger.error("Error rolling back transaction: {}", rollbackEx.getMessage(), rollbackEx);
                }
            }
            throw e;
        } finally {
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) { 
                    logger.error("Error closing PreparedStatement: {}", e.getMessage()); 
                }
            }
            // Auto-commit is switched back on before close so the connection ends in the JDBC
            // default mode.
            if (conn != null) {
                try { 
                    conn.setAutoCommit(true); 
                    conn.close(); 
                } catch (SQLException e) { 
                    logger.error("Error closing Connection: {}", e.getMessage()); 
                }
            }
        }
    }

    /**
     * Marks an offer complete, writing both txids and the anne height, with the same transaction,
     * rollback and cleanup pattern as updateFastOfferStatus.
     */
    public void updateFastOfferComplete(int foId, String txidAlt, String txidAnne, int anne_height) throws SQLException {
        logger.info("updating fastOfferComplete for foId {} txidAlt {} txidAnne {}", foId, txidAlt, txidAnne);
        String sql = "UPDATE adffastoffer SET fo_txid_alt = ?, fo_txid_anne = ?, fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, txidAlt);
            pstmt.setString(2, txidAnne);
            // The status is always the literal complete here; the caller does not supply it.
            pstmt.setString(3, "complete");
            pstmt.setInt(4, anne_height);
            pstmt.setInt(5, foId);
            
            int updatedRows = pstmt.executeUpdate();
            logger.info("Updated {} row(s) for foId {}", updatedRows, foId);
            
            if (updatedRows == 0) {
                logger.warn("No rows updated for foId {} - record may not exist", foId);
                conn.rollback();
                throw new SQLException("No record found with foId: " + foId);
            }
            
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adffastoffer", foId, 2, now);
            
            conn.commit();
            logger.info("Successfully updated fastOfferComplete for foId {}", foId);
            
        } catch (SQLException e) {
            logger.error("SQL Error updating fastOfferComplete for foId {}: {}", foId, e.getMessage(), e);
            if (conn != null) {
                try {
                    conn.rollback();
                    logger.info("Transaction rolled back for foId {}", foId);
                } catch (SQLException rollbackEx) {
                    logger.error("Error rolling back transaction: {}", rollbackEx.getMessage(), rollbackEx);
                }
            }
            throw e;
        } finally {
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) { 
                    logger.error("Error closing PreparedStatement: {}", e.getMessage()); 
                }
            }
            if (conn != null) {
                try { 
                    conn.setAutoCommit(true); 
                    conn.close(); 
                } catch (SQLException e) { 
                    logger.error("Error closing Connection: {}", e.getMessage()); 
                }
            }
        }
    }

    /**
     * Applies a partial update from a JSON object. Each column in validColumns that is present and
     * not JSON null gets set, and all other columns keep their values. Returns true when a row
     * changed and false when fo_id matched nothing.
     */
    public boolean updateFastOfferByJo(JsonObject payload) throws SQLException {
        // fo_id picks the row and is required. It is never updated itself because it is not in
        // validColumns.
        if (payload.get("fo_id") == null) {
             logger.warn("no fo_id in record, can't update");
             throw new SQLException("fo_id is required for update");
        }
        int foId = payload.get("fo_id").getAsInt();
        logger.info("trying to sycn update updateFastOfferByJo for foId {}", foId);

        StringBuilder sql = new StringBuilder("UPDATE adffastoffer SET ");
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;

        // Only these fixed names are ever joined into the SQL text. Payload keys outside the list
        // are ignored, and values always go through placeholders.
        String[] validColumns = {
            "fo_adid", "fo_ticker", "fo_altaddr", "fo_altquote", "fo_altamount",
            "fo_annequote", "fo_anniesamount", "fo_take_nid_to_credit", 
            "fo_annode_nid_to_com_with", "fo_pubkey", "fo_txid_alt", "fo_txid_anne",
            "fo_requested_at_height", "fo_status", "fo_height_last_status", 
            "fo_midmanne_nid", "fo_mm_commish_rate_bps", "fo_for_project_nid"
        };

        // Builds col = ? pairs in list order and adds params in the same order so placeholder
        // indices line up. Example: a payload with fo_status and fo_txid_alt yields SET
        // fo_txid_alt = ?, fo_status = ?, because fo_txid_alt comes first in the list.
        for (String col : validColumns) {
            if (payload.has(col) && !payload.get(col).isJsonNull()) {
                if (hasFields) sql.append(", ");
                sql.append(col).append(" = ?");
                params.add(payload.get(col));
                hasFields = true;
            }
        }

        // A payload carrying only fo_id, or only null values, would leave SET empty, so it is
        // rejected with SQLException.
        if (!hasFields) {
            logger.warn("no fields in the update");
            throw new SQLException("No fields to update");
        }

        sql.append(" WHERE fo_id = ?");
        // foId fills the WHERE placeholder and goes last. It is an Integer, so it takes the setInt
        // branch.
        params.add(foId);

        logger.info("ghost sync, did you get thsi far?");

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                int idx = i + 1;
                
                // Column values arrive as JsonElements. Strings bind as strings, every number as
                // BigDecimal so large amounts and fractional quotes keep their precision, and
                // booleans as booleans.
                if (param == null) {
                    pstmt.setNull(idx, java.sql.Types.NULL);
                } else if (param instanceof JsonElement) {
                    JsonElement elem = (JsonElement) param;
                    if (elem.isJsonPrimitive()) {
                        JsonPrimitive primitive = elem.getAsJsonPrimitive();
                        if (primitive.isString()) {
                            pstmt.setString(idx, primitive.getAsString());
                        } else if (primitive.isNumber()) {
                            pstmt.setBigDecimal(idx, primitive.getAsBigDecimal());
                        } else if (primitive.isBoolean()) {
                            pstmt.setBoolean(idx, primitive.getAsBoolean());
                        } else {
                            pstmt.setString(idx, primitive.getAsString());
                        }
                    } else {
                        // JSON objects and arrays have no column mapping and are written as SQL
                        // NULL.
                        pstmt.setNull(idx, java.sql.Types.NULL);
                    }
                } else if (param instanceof String) {
                    pstmt.setString(idx, (String) param);
                } else if (param instanceof Integer) {
                    pstmt.setInt(idx, (Integer) param);
                } else if (param instanceof Long) {
                    pstmt.setLong(idx, (Long) param);
                } else if (param instanceof Double) {
                    pstmt.setDouble(idx, (Double) param);
                } else if (param instanceof Float) {
                    pstmt.setFloat(idx, (Float) param);
                } else if (param instanceof Boolean) {
                    pstmt.setBoolean(idx, (Boolean) param);
                } else if (param instanceof BigDecimal) {
                    pstmt.setBigDecimal(idx, (BigDecimal) param);
                } else if (param instanceof Date) {
                    pstmt.setTimestamp(idx, new Timestamp(((Date) param).getTime()));
                } else {
                    pstmt.setString(idx, param.toString());
                }
            }
            
            int result = pstmt.executeUpdate();
            // A failure while recording sync is only logged. The update stays in place and the
            // method still returns true.
            if (result > 0) {
                try {
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    insertSyncRecord("adffastoffer", foId, 2, now);
                } catch (Exception e) {
                    logger.warn("err on insertSyncRecord in updateFastOfferByJo for adfastoffer foId {}", foId);
                }
            }
            return result > 0;
        }
    }

    /**
     * Returns one page of a user's offers plus paging metadata. A page below 1 becomes 1, and
     * pageSize is held between 1 and 100 with 20 as the default for values under 1, so a request
     * for 250 gets 100 rows.
     */
    public JsonObject getSwapsForUserWithPagination(String userNid, int page, int pageSize, Long lastFoId, Long keysetFoId) throws SQLException {
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 20;
        if (pageSize > 100) pageSize = 100;
        
        // Example: page 3 with pageSize 20 skips 40 rows.
        int offset = (page - 1) * pageSize;
        
        if (lastFoId == null)
            lastFoId = 0L;
        if (keysetFoId == null) 
            keysetFoId = 0L;
        
        // A positive keysetFoId takes precedence over lastFoId. When either is positive, the query
        // switches from OFFSET paging to a fo_id > bound, and offset is not used.
        Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;
        String sql;
            
        if (whereFoId != null && whereFoId > 0) {
            sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                  "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, " +
                  "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, " +
                  "fo_status, fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, " +
                  "fo_for_project_nid " +
                  "FROM adffastoffer " +
                  "WHERE fo_take_nid_to_credit = ? AND fo_id > ? " +
                  "ORDER BY fo_id DESC " +
                  "LIMIT ?";
        } else {
            sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                  "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, " +
                  "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, " +
                  "fo_status, fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, " +
                  "fo_for_project_nid " +
                  "FROM adffastoffer " +
                  "WHERE fo_take_nid_to_credit = ? " +
                  "ORDER BY fo_id DESC " +
                  "LIMIT ? OFFSET ?";
        }
        
        // The extra bound on the count depends on lastFoId alone, whatever keysetFoId holds.
        String countSql = "SELECT COUNT(*) as total FROM adffastoffer WHERE fo_take_nid_to_credit = ? " +
                         (lastFoId != null && lastFoId > 0 ? "AND fo_id > ? " : "");
        
        JsonObject result = new JsonObject();
        JsonArray data = new JsonArray();
        int totalCount = 0;
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            int paramIndex = 1;
            pstmt.setString(paramIndex++, userNid);
            
            // The parameter order must match whichever SQL text was chosen above. The keyset form
            // binds the bound and then the limit; the offset form binds the limit and then the
            // offset.
            if (whereFoId != null && whereFoId > 0) {
                pstmt.setLong(paramIndex++, whereFoId);
                pstmt.setInt(paramIndex++, pageSize);
            } else {
                pstmt.setInt(paramIndex++, pageSize);
                pstmt.setInt(paramIndex++, offset);
            }
            
            ResultSet rs = pstmt.executeQuery();
            
            // Each row is copied column by column. getInt and getLong turn SQL NULL into 0, while
            // getString and getBigDecimal return null, which addProperty stores as JSON null.
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("fo_id", rs.getInt("fo_id"));
                record.addProperty("fo_adid", rs.getString("fo_adid"));
                record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                record.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
                record.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
                record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                record.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
                record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                record.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
                record.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
                record.addProperty("fo_txid_alt", rs.getString("fo_txid_alt"));
                record.addProperty("fo_txid_anne", rs.getString("fo_txid_anne"));
                record.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
                record.addProperty("fo_status", rs.getString("fo_status"));
                record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                record.addProperty("fo_for_project_nid", rs.getString("fo_for_project_nid"));
                
                data.add(record);
            }
        }
        
        // The total comes from a second, separate connection and query.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(countSql)) {
            
            int paramIndex = 1;
            pstmt.setString(paramIndex++, userNid);
            
            if (lastFoId != null && lastFoId > 0) {
                pstmt.setLong(paramIndex++, lastFoId);
            }
            
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                totalCount = rs.getInt("total");
            }
        }
        
        // Example: 45 matching rows at pageSize 20 gives ceil(2.25) = 3 pages, so page 2 has a
        // next page and page 3 does not. Zero rows gives zero pages.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        
        result.add("all_swaps", data);
        result.addProperty("success", true);
        result.addProperty("status", "good");
        result.addProperty("page", page);
        result.addProperty("pageSize", pageSize);
        result.addProperty("totalCount", totalCount);
        result.addProperty("totalPages", totalPages);
        result.addProperty("hasNext", page < totalPages);
        result.addProperty("hasPrevious", page > 1);
        
        // Rows are ordered by fo_id descending, so lastFoIdInBatch is the smallest id on the page.
        // It is left out when the page is empty.
        if (data.size() > 0) {
            long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
            result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
        }
        
        return result;
    }
}
