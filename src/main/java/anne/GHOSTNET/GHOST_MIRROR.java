/*
 * Answers the mirror requests of cluster nodes. A mirror keeps a copy of an account's ghost files
 * on another node: the node that hosts the account pushes the ghost relons of the account's files
 * to the peers named for it in GHOSTNET.mirrors_out, and a node takes them only from a peer named
 * for that account in its mirrors_in (the peer's GNODE pull sources). For each account and peer,
 * mirror_cursor keeps the highest cursor a push carried, which a probe reports so the pushing node
 * knows where to go on from. The hosting node hands a mirror the bytes of one of the account's
 * files, and a mirror hands the relons back to the hosting node for a restore. Every answer is a
 * JSON object whose status is "success" or "bad".
 */
package anne.GHOSTNET;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.Helpers;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry;
import anne.peer.Peers;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOST_MIRROR {
	private static final Logger logger = LoggerFactory.getLogger(GHOST_MIRROR.class);

	private static boolean bHAS_MIRROR_SCOPES = false;

	/** Notes whether any cluster node has a mirror scope, once preloadMirrorScopes has run. */
	public static void setHasMirrorScopes() {
		boolean any = false;
		for (GNODE gnode : GHOST_CLUSTER.clusters.values()) {
			if (gnode.hasMirrorPushTargets() || gnode.hasMirrorPullSources()) {
				any = true;
				break;
			}
		}
		bHAS_MIRROR_SCOPES = any;
		logger.info("mirror scopes on this node: {}", any);
	}

	/** The account a request is about, or null when it names none. */
	private static String accountOf(JsonObject req) {
		return Helpers.stringExistsWithData(req, "account_nid") ? req.get("account_nid").getAsString() : null;
	}

	private static JsonObject success(String account_nidlongstr) {
		JsonObject jo = new JsonObject();
		jo.addProperty("status", "success");
		jo.addProperty("account_nid", account_nidlongstr);
		return jo;
	}

	/** A pushing node asks where its last push for the account ended. */
	public static JsonObject handleMirrorProbe_inbound(GNODE gnode, JsonObject req) {
		String account = accountOf(req);
		JsonObject refused = refusePull(gnode, account);
		if (refused != null) return refused;
		String sql = "SELECT last_cursor, last_run_at FROM mirror_cursor WHERE account_nid = ? AND peer_gnode_nid = ?";
		try (Connection conn = ANNE.getGhostM().getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, account);
			pstmt.setString(2, gnode.nidlongstr);
			long last_cursor = 0L;
			long last_run_at = 0L;
			try (ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					last_cursor = rs.getLong("last_cursor");
					last_run_at = rs.getLong("last_run_at");
				}
			}
			JsonObject jo = success(account);
			jo.addProperty("last_cursor", last_cursor);
			jo.addProperty("last_run_at", last_run_at);
			return jo;
		} catch (SQLException e) {
			logger.error("(handleMirrorProbe_inbound) mirror_cursor read failed", e);
			return JSON.bad("mirror cursor read failed");
		}
	}

	/**
	 * A pushing node sends relons of the account's files and a cursor. Only relons of files the
	 * account is author of, here or in the same push, are stored; the cursor is kept if it is higher.
	 */
	public static JsonObject handleMirrorPush_inbound(GNODE gnode, JsonObject req) {
		String account = accountOf(req);
		JsonObject refused = refusePull(gnode, account);
		if (refused != null) return refused;
		if (req.get("relons") == null || !req.get("relons").isJsonArray()) return JSON.bad("must have relons");
		JsonArray relons = req.get("relons").getAsJsonArray();
		long cursor = Helpers.jsonExists(req, "cursor") ? req.get("cursor").getAsLong() : 0L;

		Long account_nid = Conversions.getSignedLong(account);
		Set<Long> files = new HashSet<>(LOCALRELONHELPER.getFileNidsByAuthor(account_nid));
		for (JsonElement el : relons) {
			JsonObject r = el.getAsJsonObject();
			if (Consts.NID_AUTHOR.equals(nid(r, "reln")) && account.equals(str(r, "to_s"))) files.add(nid(r, "from_nid"));
		}

		int stored = 0;
		int skipped = 0;
		for (JsonElement el : relons) {
			JsonObject r = el.getAsJsonObject();
			Long from_nid = nid(r, "from_nid");
			if (from_nid == null || !files.contains(from_nid)) {
				skipped++;
				continue;
			}
			RelonsThisAnnodeOnlyRecord rec = LOCALRELONHELPER.addLocalRelon(nid(r, "be"), num(r, "ntype"), nid(r, "txid"), from_nid,
					num(r, "type"), nid(r, "reln"), num(r, "to_type"), str(r, "to_s"));
			if (rec != null) stored++; else skipped++;
		}

		String sql = "INSERT INTO mirror_cursor (account_nid, peer_gnode_nid, last_cursor, last_run_at) VALUES (?, ?, ?, ?) "
				+ "ON DUPLICATE KEY UPDATE last_cursor = GREATEST(last_cursor, VALUES(last_cursor)), last_run_at = VALUES(last_run_at)";
		try (Connection conn = ANNE.getGhostM().getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, account);
			pstmt.setString(2, gnode.nidlongstr);
			pstmt.setLong(3, cursor);
			pstmt.setLong(4, Peers.timeService.getMillisElaspsedSinceEpoch());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			logger.error("(handleMirrorPush_inbound) mirror_cursor write failed", e);
			return JSON.bad("mirror cursor write failed");
		}
		logger.info("mirror push from {} for {}: {} relons stored, {} skipped, cursor {}", gnode.nidlongstr, account, stored, skipped, cursor);
		JsonObject jo = success(account);
		jo.addProperty("stored", stored);
		jo.addProperty("skipped", skipped);
		jo.addProperty("cursor", cursor);
		return jo;
	}

	/** A mirror of the account asks for the bytes of one of the account's files. */
	public static JsonObject handleMirrorFetchFile_inbound(GNODE gnode, JsonObject req) {
		String account = accountOf(req);
		if (!bHAS_MIRROR_SCOPES) return JSON.bad("this node has no mirror scopes");
		if (account == null) return JSON.bad("must have account_nid");
		if (!gnode.isMirrorPushTarget(account)) return JSON.bad("account " + account + " is not mirrored to " + gnode.nidlongstr);
		if (!Helpers.stringExistsWithData(req, "file_nid")) return JSON.bad("must have file_nid");
		String file_nidlongstr = req.get("file_nid").getAsString();

		AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(Conversions.getSignedLong(file_nidlongstr), true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
		if (afile == null) return JSON.bad("file not found " + file_nidlongstr);
		if (!Conversions.getSignedLong(account).equals(afile.getAuthorNid())) return JSON.bad("file " + file_nidlongstr + " is not the account's");
		String path = afile.getPath();
		if (path == null) return JSON.bad("file " + file_nidlongstr + " has no data here");
		try {
			byte[] data = Files.readAllBytes(Paths.get(path));
			JsonObject jo = success(account);
			jo.addProperty("file_nid", file_nidlongstr);
			jo.addProperty("filename", afile.getFilename());
			jo.addProperty("data", Base64.getEncoder().encodeToString(data));
			return jo;
		} catch (IOException e) {
			logger.error("(handleMirrorFetchFile_inbound) could not read {}", path, e);
			return JSON.bad("file " + file_nidlongstr + " could not be read");
		}
	}

	/** The node that hosts the account asks for the relons of its files back. */
	public static JsonObject handleMirrorRestore_inbound(GNODE gnode, JsonObject req) {
		String account = accountOf(req);
		JsonObject refused = refusePull(gnode, account);
		if (refused != null) return refused;
		List<Long> files = LOCALRELONHELPER.getFileNidsByAuthor(Conversions.getSignedLong(account));
		JsonArray relons = new JsonArray();
		for (RelonsThisAnnodeOnlyRecord r : LOCALRELONHELPER.getAllFileLocalRelons(files)) {
			JsonObject jo = LOCALRELONHELPER.relonToJO(r);
			if (jo != null) relons.add(jo);
		}
		JsonObject jo = success(account);
		jo.addProperty("files", files.size());
		jo.add("relons", relons);
		return jo;
	}

	/** Why a probe, push or restore of the account from gnode is refused, or null when it may run. */
	private static JsonObject refusePull(GNODE gnode, String account) {
		if (!bHAS_MIRROR_SCOPES) return JSON.bad("this node has no mirror scopes");
		if (account == null) return JSON.bad("must have account_nid");
		if (!gnode.isMirrorPullSource(account)) return JSON.bad("account " + account + " is not mirrored here from " + gnode.nidlongstr);
		return null;
	}

	private static String str(JsonObject r, String key) {
		return Helpers.jsonExists(r, key) ? r.get(key).getAsString() : null;
	}

	private static Long nid(JsonObject r, String key) {
		String s = str(r, key);
		return s == null ? null : Conversions.getSignedLong(s);
	}

	private static Byte num(JsonObject r, String key) {
		return Helpers.jsonExists(r, key) ? r.get(key).getAsByte() : null;
	}
}
