package anne.GHOSTNET;
import anne.db.tables.records.NarrRecord;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {
  private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);
  public static final Long NID_SQUARE_UP_GHOST =    Conversions.getSignedLong("7777777777000000184");

  public void updateSyncState(String nodeNid, String tableName, long lastSyncTime) throws SQLException {
    String sql = "INSERT INTO ghost_sync_state (node_nid, table_name, last_sync_time) VALUES (?, ?, ?) " +
               "ON DUPLICATE KEY UPDATE last_sync_time = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, nodeNid);
      pstmt.setString(2, tableName);
      pstmt.setLong(3, lastSyncTime);
      pstmt.setLong(4, lastSyncTime);
      pstmt.executeUpdate();
    }
  }

  public JsonArray getTablesNeedingSync(String nodeNid, long lastSyncTime) throws SQLException {
    String sql = "SELECT DISTINCT table_name FROM ghost_sync WHERE sync_timestamp > ?";
    JsonArray result = new JsonArray();
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setLong(1, lastSyncTime);
      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
        JsonObject obj = new JsonObject();
        obj.addProperty("table_name", rs.getString("table_name"));
        result.add(obj);
      }
    }
    return result;
  }

  public JsonObject getFastOfferByAdid(String fo_adid) throws SQLException {
    String sql = "SELECT * FROM adffastoffer WHERE fo_adid = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, fo_adid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return mapResultSetToFastOffer(rs);
      }
      return null;
    }
  }

  public boolean foAdidExists(String fo_adid) throws SQLException {
    String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_adid = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, fo_adid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1) > 0;
      }
      return false;
    }
  }

  public JsonElement acceptPeerFullFix(JsonObject json) {
    return null;
  }

  public JsonElement auditTabWithChain(JsonObject json) {
    if (json.get("account_nid") == null) {
      logger.warn("(auditTabWithChain) missing account_nid");
      return JSON.bad("(auditTabWithChain) must have account_nid");
    }

    String account_nid_longstr = json.get("account_nid").getAsString();
    Long account_nid = Conversions.getSignedLong(account_nid_longstr);
    String user_nidlongstr = json.get("user_nid").getAsString();

    JsonObject tab = null;
    try {
      tab = getGhostTab(account_nid);
    } catch (SQLException e) {
      e.printStackTrace();
      return JSON.bad("sql error getting ghost tab");
    }

    if (tab == null) return JSON.bad("that ghost tab account doesn't exist");
    if (!tab.get("anne_nid_1").getAsString().equals(user_nidlongstr) && !tab.get("anne_nid_2").getAsString().equals(user_nidlongstr)) {
      return JSON.bad("This user nid is not apart of that ghost tab.");
    }

    GhostTab GTAB = new GhostTab(account_nid);
    GTAB.loadTab();

    if (!GTAB.bTAB_EXISTS) return JSON.bad("This tab doesn't actually exist on chain!.");

    // Get all outgoing records from NarrRecord
    Collection<NarrRecord> outs = DBHelper.getAllOuts(account_nid);

    int restoredCount = 0;
    int existingCount = 0;

    JsonArray restoredRecords = new JsonArray();

    for (NarrRecord narr : outs) {
      if(narr.getReln().longValue() == Consts.NID_IDENTITY.longValue()) continue; // skip identity linx

      GhostTransaction existing = null;
      try {
        existing = getGhostTxByAcctAndRelonRefTxid(account_nid, narr.getTransactionId());
        logger.info("check real TXID {} exists: {}", narr.getTransactionId(), existing != null);
      } catch (SQLException e) {
        logger.error("Error looking up ghost tx for relon {}: {}", narr.getTransactionId(), e.getMessage());
        continue;
      }

      if (existing != null) {
        System.out.println("(we have it) Existing txid:" + narr.getTransactionId() + " existing reln:" + narr.getReln());
        existingCount++;
        continue;
      }

      // Record doesn't exist - restore it
      long action_reln_nid = narr.getReln();
      long from_anne_nid = narr.getFromNid();
      long to_anne_nid = narr.getToA();
      Long annies = narr.getAnnies();
      if (annies == null) annies = Long.valueOf(0);

      // Square-up records carry the amount as the first "::" part of toS
      if (narr.getReln().longValue() == NID_SQUARE_UP_GHOST.longValue()) {
        String sigblob = narr.getToS();
        String[] parts = sigblob.split("::");
        Long audit_annies_in_narr = annies;
        annies = Long.parseLong(parts[0]);

        if(audit_annies_in_narr.equals(annies)) System.out.println("both are the same. (do we store the hacked annies on this narr?)");
      }

      try {
        logger.info("inserting missing chain record for txid:{} and reln_nid:{} and annies:{}", narr.getTransactionId(), narr.getReln(), annies);
  	  	__insertGhostTx___(narr.getTransactionId(),
  	  										account_nid,
  	  										from_anne_nid,
  	  										action_reln_nid,
  	  										to_anne_nid, annies,
  	  										narr.getHeight(), null, null, narr.getTransactionId(), false);

        restoredCount++;

        JsonObject restoredJson = new JsonObject();
        restoredJson.addProperty("relon_ref_txid", Conversions.getUnsignedString(narr.getTransactionId().longValue()));
        restoredJson.addProperty("from_anne_nid", Conversions.getUnsignedString(from_anne_nid));
        restoredJson.addProperty("to_anne_nid", Conversions.getUnsignedString(to_anne_nid));
        restoredJson.addProperty("annies", annies);
        restoredJson.addProperty("height", narr.getHeight());
        restoredRecords.add(restoredJson);

        logger.info("Restored ghost ledger record for relon: {}", narr.getTransactionId());
      } catch (SQLException e) {
        logger.error("Failed to restore ghost ledger record for relon {}: {}", narr.getTransactionId(), e.getMessage());
        // Continue with other records even if one fails
      }
    }

    JsonObject response = new JsonObject();
    response.addProperty("status", "good");
    response.addProperty("account_nid", account_nid_longstr);
    response.addProperty("total_outs", outs.size());
    response.addProperty("existing_records", existingCount);
    response.addProperty("restored_records", restoredCount);
    response.add("restored", restoredRecords);

    logger.info("Audit complete for account {}: {} existing, {} restored", 
        account_nid, existingCount, restoredCount);

    return response;
  }

	public GhostTransaction getGhostTxByAcctAndRelonRefTxid(long account_nid, long relon_ref_txid) throws SQLException {
    String sql = "SELECT * FROM ghost_ledger WHERE account_nid = ? AND relon_ref_txid = ?";
    try (Connection conn = getConnection();
       PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setLong(1, account_nid);
      pstmt.setLong(2, relon_ref_txid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return mapResultSetToGhostTx(rs);
      }
      return null;
    }
  }

  public JsonArray getMidmanneByOnboarder(String onboarded_by_nid) throws SQLException {
    JsonArray resultArray = new JsonArray();

    String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_onboarded_by_nid = ?";

    try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, onboarded_by_nid);

      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
        resultArray.add(mapResultSetToMidmanne(rs));
      }
    }
    return resultArray;
  }

  public JsonObject getMyADFTeam(String midmanneNid, int level) throws SQLException {
    JsonObject result = new JsonObject();
    JsonArray teamTree = new JsonArray();
    
    // Get direct referrals
    JsonArray directReferrals = getMidmanneByOnboarder(midmanneNid);
    
    for (int i = 0; i < directReferrals.size(); i++) {
      JsonObject referral = directReferrals.get(i).getAsJsonObject();
      JsonObject node = new JsonObject();

      String nidlongstr = referral.get("midmanne_nid").getAsString();

      node.addProperty("nid", nidlongstr);
      node.addProperty("sales", referral.get("midmanne_annecoin_sales").getAsLong());
      node.addProperty("onboards", referral.get("midmanne_onboards").getAsInt());
      node.addProperty("level", level);
      node.addProperty("midmanne_commish_rate_bps", referral.get("midmanne_commish_rate_bps").getAsInt());
      
      // Get children for this node
      JsonArray children = getTeamChildren(nidlongstr, level + 1);
      node.add("children", children);
      
      teamTree.add(node);
    }
    
    result.add("team", teamTree);
    result.addProperty("success", true);
    
    return result;
  }

  private JsonArray getTeamChildren(String parentNidLongStr, int level) throws SQLException {
    JsonArray children = new JsonArray();
    
    if (level > 10) return children; // Limit recursion depth
    
    JsonArray referrals = getMidmanneByOnboarder(parentNidLongStr);
    
    for (int i = 0; i < referrals.size(); i++) {
      JsonObject referral = referrals.get(i).getAsJsonObject();
      JsonObject node = new JsonObject();
      String nidlongstr = referral.get("midmanne_nid").getAsString();
      
      node.addProperty("nid", nidlongstr);
      node.addProperty("sales", referral.get("midmanne_annecoin_sales").getAsLong());
      node.addProperty("onboards", referral.get("midmanne_onboards").getAsInt());
      node.addProperty("level", level);
      node.addProperty("midmanne_commish_rate_bps", referral.get("midmanne_commish_rate_bps").getAsInt());
      
      // Recursively get children
      JsonArray grandChildren = getTeamChildren(nidlongstr, level + 1);
      node.add("children", grandChildren);
      
      children.add(node);
    }
    
    return children;
  }
}
