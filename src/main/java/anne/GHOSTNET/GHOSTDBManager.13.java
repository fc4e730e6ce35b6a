package anne.GHOSTNET;
import anne.peer.Peers;
import anne.utils.Consts;
import anne.utils.Conversions;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {

	private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

	/**
	 * Gets paginated fast swap offers for admin. Returns all swaps (admin
	 * context).
	 *
	 * @param page     Page number (1-based)
	 * @param pageSize Page size (default 20)
	 * @param lastFoId For incremental fetch
	 * @return JsonObject with paginated swaps data
	 * @throws SQLException on database error
	 */
	public JsonObject getAllSwapsWithPagination_admin(int page, int pageSize, Long lastFoId, Long keysetFoId)
			throws SQLException {

		// Validate pagination parameters
		if (page < 1)
			page = 1;
		if (pageSize < 1)
			pageSize = 20;
		if (pageSize > 100)
			pageSize = 100; // Cap at 100

		int offset = (page - 1) * pageSize;

		// Handle lastFoId for incremental fetching
		if (lastFoId == null)
			lastFoId = 0L;
		if (keysetFoId == null)
			keysetFoId = 0L;
		Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;
		String sql;
		if (whereFoId != null && whereFoId > 0) {
			sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
					+ "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, "
					+ "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, fo_status, "
					+ "fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid "
					+ "FROM adffastoffer "
					+ "WHERE fo_id > ? "
					+ "ORDER BY fo_id DESC "
					+ "LIMIT ?";
		} else {
			sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
					+ "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, "
					+ "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, fo_status, "
					+ "fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid "
					+ "FROM adffastoffer "
					+ "ORDER BY fo_id DESC "
					+ "LIMIT ? OFFSET ?";
		}

		// Separate count query for totals
		String countSql = "SELECT COUNT(*) as total FROM adffastoffer";

		JsonObject result = new JsonObject();
		JsonArray data = new JsonArray();
		int totalCount = 0;

		// Get data with pagination
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

			int paramIndex = 1;
			if (whereFoId != null && whereFoId > 0) {
				pstmt.setLong(paramIndex++, whereFoId);
				pstmt.setInt(paramIndex++, pageSize);
			} else {
				pstmt.setInt(paramIndex++, pageSize);
				pstmt.setInt(paramIndex++, offset);
			}

			ResultSet rs = pstmt.executeQuery();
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

		// Get total count
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(countSql)) {

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				totalCount = rs.getInt("total");
			}
		}

		// Calculate pagination metadata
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

		// Include lastFoId for incremental fetch
		if (data.size() > 0) {
			long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
			result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
		}

		return result;
	}

	/**
	 * Gets paginated fast swap offers for a specific user using UNION-based query
	 * with three separate enumerated paths.
	 *
	 * @param userNid  User's NID
	 * @param page     Page number (1-based)
	 * @param pageSize Page size (default 20)
	 * @param lastFoId For incremental fetch
	 * @return JsonObject with paginated swaps data and user role information
	 * @throws SQLException on database error
	 */
	public JsonObject getAllSwapsForUserUnionWithPagination(String userNid, int page, int pageSize, Long lastFoId,
			Long keysetFoId) throws SQLException {

		// Validate pagination parameters
		if (page < 1)
			page = 1;
		if (pageSize < 1)
			pageSize = 20;
		if (pageSize > 100)
			pageSize = 100; // Cap at 100

		int offset = (page - 1) * pageSize;

		// Handle lastFoId for incremental fetching
		if (lastFoId == null)
			lastFoId = 0L;
		if (keysetFoId == null)
			keysetFoId = 0L;
		Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;

		// UNION-based query
		// Path 1: Users as takers
		// Path 2: Users as direct midmannes
		// Path 3: Users as secondary midmannes (who onboarded a primary midmanne)
		String sql = "SELECT combined.role, combined.fo_id, "
				+ "combined.fo_adid, combined.fo_ticker, combined.fo_altaddr, "
				+ "combined.fo_altquote, combined.fo_altamount, combined.fo_annequote, "
				+ "combined.fo_anniesamount, combined.fo_take_nid_to_credit, "
				+ "combined.fo_annode_nid_to_com_with, combined.fo_pubkey, "
				+ "combined.fo_txid_alt, combined.fo_txid_anne, "
				+ "combined.fo_requested_at_height, combined.fo_status, "
				+ "combined.fo_height_last_status, combined.fo_midmanne_nid, "
				+ "combined.fo_mm_commish_rate_bps, combined.fo_for_project_nid, "
				+ "combined.secondary_midmanne_nid "
				+ "FROM ("
				+ "   SELECT 'taker' as role, f.*, CAST(NULL AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f WHERE fo_take_nid_to_credit = ? "
				+ "   UNION ALL "
				+ "   SELECT 'midmanne_direct' as role, f.*, CAST(NULL AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f WHERE fo_midmanne_nid = ? "
				+ "   UNION ALL "
				+ "   SELECT 'midmanne_secondary' as role, f.*, CAST(mm.midmanne_nid AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f "
				+ "   INNER JOIN adfswapmidmanne mm ON f.fo_midmanne_nid = mm.midmanne_nid "
				+ "   WHERE mm.midmanne_onboarded_by_nid = ? "
				+ ") AS combined "
				+ "WHERE combined.fo_id > ? "
				+ "ORDER BY combined.fo_id DESC "
				+ "LIMIT ? OFFSET ?";

		// Separate count query for totals
		String countSql = "SELECT COUNT(*) as total FROM ("
				+ "   SELECT fo_id FROM adffastoffer f WHERE fo_take_nid_to_credit = ? "
				+ "   UNION ALL "
				+ "   SELECT fo_id FROM adffastoffer f WHERE fo_midmanne_nid = ? "
				+ "   UNION ALL "
				+ "   SELECT fo_id FROM adffastoffer f "
				+ "   INNER JOIN adfswapmidmanne mm ON f.fo_midmanne_nid = mm.midmanne_nid "
				+ "   WHERE mm.midmanne_onboarded_by_nid = ? "
				+ ") AS combined WHERE fo_id > ?";

		JsonObject result = new JsonObject();
		JsonArray data = new JsonArray();
		int totalCount = 0;

		// Get data with pagination
		// Parameters: taker_user(1), direct_mm(2), secondary_onboarder(3), whereFoId(4),
		// limit(5), offset(6)
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

			int paramIndex = 1;
			pstmt.setString(paramIndex++, userNid); // Path 1: user as taker
			pstmt.setString(paramIndex++, userNid); // Path 2: user as direct midmanne
			pstmt.setString(paramIndex++, userNid); // Path 3: user as secondary midmanne onboarder
			pstmt.setLong(paramIndex++, whereFoId != null ? whereFoId : 0);
			pstmt.setInt(paramIndex++, pageSize);
			pstmt.setInt(paramIndex++, offset);

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				JsonObject record = new JsonObject();
				record.addProperty("role", rs.getString("role"));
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

				// Add secondary midmanne NID if present (NULL for non-secondary roles)
				String secondaryMidmanneNid = rs.getString("secondary_midmanne_nid");
				if (secondaryMidmanneNid != null && !rs.wasNull()) {
					record.addProperty("secondary_midmanne_nid", secondaryMidmanneNid);
				}

				data.add(record);
			}
		}

		// Get total count
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(countSql)) {

			int paramIndex = 1;
			pstmt.setString(paramIndex++, userNid); // Path 1: user as taker
			pstmt.setString(paramIndex++, userNid); // Path 2: user as direct midmanne
			pstmt.setString(paramIndex++, userNid); // Path 3: user as secondary midmanne onboarder
			pstmt.setLong(paramIndex++, lastFoId != null ? lastFoId : 0);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				totalCount = rs.getInt("total");
			}
		}

		// Calculate pagination metadata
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

		// Include lastFoId for incremental fetch
		if (data.size() > 0) {
			long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
			result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
		}

		return result;
	}

	private JsonObject mapResultSetToFastOffer(ResultSet rs) throws SQLException {
		JsonObject offer = new JsonObject();
		offer.addProperty("fo_id", rs.getInt("fo_id"));
		offer.addProperty("fo_adid", rs.getString("fo_adid"));
		offer.addProperty("fo_ticker", rs.getString("fo_ticker"));
		offer.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
		offer.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
		offer.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
		offer.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
		offer.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
		offer.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
		offer.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
		offer.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
		String txidAlt = rs.getString("fo_txid_alt");
		offer.addProperty("fo_txid_alt", txidAlt != null ? txidAlt : "");
		String txidAnne = rs.getString("fo_txid_anne");
		offer.addProperty("fo_txid_anne", txidAnne != null ? txidAnne : "");
		offer.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
		offer.addProperty("fo_status", rs.getString("fo_status"));
		offer.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
		String midmanneNid = rs.getString("fo_midmanne_nid");
		offer.addProperty("fo_midmanne_nid", midmanneNid != null ? midmanneNid : "");
		offer.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
		String projectNid = rs.getString("fo_for_project_nid");
		offer.addProperty("fo_for_project_nid", projectNid != null ? projectNid : "");
		return offer;
	}

	public JsonObject insertMidmanne(JsonObject json) throws SQLException {

		boolean existingMidmanneId = json.has("midmanne_id") && !json.get("midmanne_id").isJsonNull();

		String midmanne_nid = null;
		if (json.get("midmanne_nid") == null || json.get("midmanne_nid").isJsonNull()) {
			if (json.get("X_REQUESTOR_NID") == null || json.get("X_REQUESTOR_NID").isJsonNull()) {
				return (JsonObject) JSON.bad("missing midmanne_nid/X_REQUESTOR_NID");
			} else {
				midmanne_nid = json.get("X_REQUESTOR_NID").getAsString();
			}
		} else {
			midmanne_nid = json.get("midmanne_nid").getAsString();
		}

		// already have midmanne record for this nid? only one per account
		JsonObject existing = getMidmanneByNid(midmanne_nid);
		if (existing != null) {
			logger.info("Record already exists for midmanne_nid: {}", midmanne_nid);
			return existing;
		}

		String sql;
		if (existingMidmanneId) {
			sql = "INSERT IGNORE INTO adfswapmidmanne (midmanne_id, midmanne_nid, midmanne_pubkey, midmanne_onboarded_by_nid, midmanne_commish_rate_bps, midmanne_socials_desc, midmanne_refc1, midmanne_refc2, midmanne_refc3, midmanne_refc4, midmanne_refc5) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		} else {
			sql = "INSERT IGNORE INTO adfswapmidmanne (midmanne_nid, midmanne_pubkey, midmanne_onboarded_by_nid, midmanne_commish_rate_bps, midmanne_socials_desc, midmanne_refc1, midmanne_refc2, midmanne_refc3, midmanne_refc4, midmanne_refc5) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql,
						existingMidmanneId ? 0 : Statement.RETURN_GENERATED_KEYS)) {

			int paramIndex = 1;

			if (existingMidmanneId) {
				pstmt.setInt(paramIndex++, json.get("midmanne_id").getAsInt());
			}

			pstmt.setString(paramIndex++, midmanne_nid);

			// midmanne_pubkey (optional)
			if (json.has("midmanne_pubkey") && !json.get("midmanne_pubkey").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_pubkey").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			// midmanne_onboarded_by_nid (optional)
			if (json.has("midmanne_onboarded_by_nid") && !json.get("midmanne_onboarded_by_nid").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_onboarded_by_nid").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			// midmanne_commish_rate_bps (defaults to 300 if not provided)
			int commish_rate = 300; // Default value
			if (json.has("midmanne_commish_rate_bps")) {
				commish_rate = json.get("midmanne_commish_rate_bps").getAsInt();
			}
			pstmt.setInt(paramIndex++, commish_rate);

			// midmanne_socials_desc (optional)
			if (json.has("midmanne_socials_desc") && !json.get("midmanne_socials_desc").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_socials_desc").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			String refc1 = generateRefCode();
			String refc2 = generateRefCode();
			String refc3 = generateRefCode();
			String refc4 = generateRefCode();
			String refc5 = generateRefCode();

			pstmt.setString(paramIndex++, refc1);
			pstmt.setString(paramIndex++, refc2);
			pstmt.setString(paramIndex++, refc3);
			pstmt.setString(paramIndex++, refc4);
			pstmt.setString(paramIndex++, refc5);

			int affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				// MySQL's INSERT IGNORE returns 0 affected rows if a duplicate key is found
				// rather than throwing an exception
				JsonObject existingRecord = getMidmanneByNid(midmanne_nid);
				if (existingRecord != null) {
					logger.info("Record already exists for midmanne_nid: {}", midmanne_nid);
					return existingRecord;
				}
				logger.warn("SQL problem inserting midmanne record for nid: {}", midmanne_nid);
				throw new SQLException("Creating midmanne failed, no rows affected.");
			}

			// Get the insert_id
			int midmanne_id;
			if (existingMidmanneId) {
				midmanne_id = json.get("midmanne_id").getAsInt();
			} else {
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()) {
					midmanne_id = rs.getInt(1);
					json.addProperty("midmanne_id", midmanne_id); // Add the insert_id to the result
				} else {
					throw new SQLException("Creating midmanne failed, no ID obtained.");
				}
			}

			long now = Peers.timeService.getMillisElaspsedSinceEpoch();
			// Insert sync record for the new midmanne
			insertSyncRecord("adfswapmidmanne", midmanne_id, 1, now);

			// now we're going to make a "faux" emulated ghost account for this MID MANNE
			// that pairs the dev fund with its respective user's NID

			Long user_nid = Conversions.getSignedLong(midmanne_nid);
			Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(Consts.NID_ANNE_DEV_FUND, user_nid);

			JsonObject ghostTabJO = getGhostTab(faux_acct_nid);
			if (ghostTabJO == null) {
				// insert a faux ghost tab for this midmanne with ADF
				logger.info("inserting faux ghost tab w/ ADF for midmanne {}", user_nid);
				initGhostTab(faux_acct_nid, Consts.NID_ANNE_DEV_FUND, user_nid);
			} else {
				logger.info("ghost tab already exists for faux acct nid {}", faux_acct_nid);
			}

			// a quick final fetch of the full newly added mm record to return to clients
			JsonObject newMM_jo = getMidmanneByNid(midmanne_nid);
			if (newMM_jo == null) {
				// record not found after insert; return the request json instead
				logger.warn("new mm jo is null????");
				json.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
				return json;
			} else {
				newMM_jo.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
				return newMM_jo;
			}
		} catch (SQLException e) {
			// Log SQL specific errors
			logger.error("SQL Error inserting midmanne: {}", e.getMessage());
			logger.error("SQL State: {}", e.getSQLState());
			logger.error("Error Code: {}", e.getErrorCode());
			throw e;
		}
	}
}
