package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ANNE;
import anne.ALEXANNDRIA.AnneFileNDE;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;
import brs.BlockchainImpl;
import brs.props.PropertyServiceImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ghost network's database made by GHOSTDBManager on the MariaDB at 127.0.0.1:3306. */
class GHOSTDBManagerTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_ghost";
    private static final String CABLE = "777001";
    private static final String SENDER = "555001";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    @AfterEach
    void drop() throws Exception {
        ghostManager(null);
        GhostDb.shutdown();
        dropDatabase();
    }

    @Test
    void managerCreatesTheDatabaseWithItsTablesAndViews() throws SQLException {
        GHOSTDBManager manager = newManager();

        List<String> tables = new ArrayList<>();
        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SHOW FULL TABLES")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        for (String table : new String[] {"ghost_ledger", "ghost_tabs", "cables", "cable_msg", "cable_participants",
            "public_group_msg", "usermap", "external_amails", "amail_recipients", "identity_domain_mapper", "ghost_relons",
            "adffastoffer", "adfswapmidmanne", "ghost_sync", "ghost_sync_state", "cable_msg_reactions",
            "group_reaction_summary2", "mirror_cursor", "group_reaction_individual2", "identity_resolution_view",
            "user_cable_messages", "user_unread_counts", "latest_cable_message"}) {
            assertTrue(tables.contains(table), table + " missing from " + tables);
        }
    }

    // the node keeps its ghost database in ANNE, set while it loads
    private static void ghostManager(GHOSTDBManager manager) throws Exception {
        Field f = ANNE.class.getDeclaredField("GHOSTM");
        f.setAccessible(true);
        f.set(null, manager);
    }

    private static String hex64(int n) {
        return String.format("%064x", n);
    }

    private static GHOSTDBManager newManager() throws SQLException {
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("node.GHOST_DB_MAX_CONNECTIONS", "3");
        ANNE.propertyService = new PropertyServiceImpl(properties);
        GHOSTDBManager manager = new GHOSTDBManager(SERVER, SERVER + DATABASE, DATABASE, "root", "");
        manager.init();
        return manager;
    }

    private static JsonObject ledgerEntry(long ghostTxid, Long action, long from, long to, long annies, Long relonRefTxid) {
        JsonObject jo = new JsonObject();
        jo.addProperty("ghost_txid", Long.toString(ghostTxid));
        jo.addProperty("account_nid", "3000");
        jo.addProperty("from_anne_nid", Long.toString(from));
        jo.addProperty("action_reln_nid", Conversions.getUnsignedString(action));
        jo.addProperty("to_anne_nid", Long.toString(to));
        jo.addProperty("annies", annies);
        jo.addProperty("anne_height_at_action", 1);
        if (relonRefTxid != null) {
            jo.addProperty("relon_ref_txid", Long.toString(relonRefTxid));
        }
        return jo;
    }

    @Test
    void iouSquareUpToTheHigherNidClearsBothSides() throws SQLException {
        GHOSTDBManager manager = newManager();
        manager.initGhostTab(3000, 1000, 2000);
        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("UPDATE ghost_tabs SET anne1_balance = -50, anne2_balance = 50 WHERE account_nid = 3000");
        }

        manager.insertGhostTx_byJO_cluster_sync(
            ledgerEntry(1, GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP, 1000, 2000, 50, 77L));

        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT anne1_balance, anne2_balance FROM ghost_tabs WHERE account_nid = 3000")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getLong("anne1_balance"));
            assertEquals(0, rs.getLong("anne2_balance"));
        }
    }

    @Test
    void ledgerEntryWithoutRelonRefTxidReadsBackAsNull() throws SQLException {
        GHOSTDBManager manager = newManager();
        manager.insertGhostTx_byJO_cluster_sync(ledgerEntry(2, GHOSTDBManager.NID_GHOST_CREDIT, 1000, 2000, 30, null));

        assertTrue(manager.getGhostTxAsJson(2).get("relon_ref_txid").isJsonNull());
    }

    @Test
    void keysetPageContinuesWithOlderSwaps() throws SQLException {
        GHOSTDBManager manager = newManager();
        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement()) {
            for (int i = 1; i <= 5; i++) {
                stmt.executeUpdate("INSERT INTO adffastoffer (fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
                    + "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, fo_pubkey, "
                    + "fo_height_last_status) VALUES (" + i + ", 'ad" + i + "', 'BTC', 'addr', 1, 1, 1, 100, '111', '222', 'pk', 1)");
            }
        }

        JsonArray page = manager.getSwapsForUserWithPagination("111", 2, 2, null, 4L).getAsJsonArray("all_swaps");

        assertEquals(2, page.size());
        assertEquals(3, page.get(0).getAsJsonObject().get("fo_id").getAsInt());
        assertEquals(2, page.get(1).getAsJsonObject().get("fo_id").getAsInt());
    }

    @Test
    void commissionHistoryListsTheCompletedSwapsOfAMidmanne() throws SQLException {
        GHOSTDBManager manager = newManager();
        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("INSERT INTO adffastoffer (fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
                + "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, fo_pubkey, "
                + "fo_height_last_status, fo_status, fo_midmanne_nid) VALUES ('ad1', 'BTC', 'addr', 1, 1, 1, 100, '111', "
                + "'222', 'pk', 1, 'complete', '333')");
        }

        JsonArray history = manager.getMidmanneCommissionHistory("333");

        assertEquals(1, history.size());
        assertEquals("direct_commission", history.get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    void aFullPageOfMessagesKeepsTheCursorAtItsLastMessageWhenReactionsAreLater() throws Exception {
        ghostManager(newManager());
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(1), hex64(1), null, "group_msg", "text",
            "{\"text_message\":\"one\"}", null, 1000L);
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(2), hex64(2), null, "group_msg", "text",
            "{\"text_message\":\"two\"}", null, 2000L);
        GroupMsgHelper.insertGroupReactionDirect(CABLE, hex64(1), hex64(3), SENDER, "like", null, 5000L);

        JsonObject req = new JsonObject();
        req.addProperty("cable_id", CABLE);
        req.addProperty("sinceCursor", 0L);
        req.addProperty("pageSize", 1);
        JsonObject page = GroupMsgHelper.handleGroupCablesSyncFetch(req);

        // the second message, at 2000, is fetched only if the next page starts at the first's time
        assertTrue(page.get("has_more").getAsBoolean());
        assertEquals(1000L, page.get("next_cursor").getAsLong());
    }

    @Test
    void theTotalOfAPageCountsOnlyTheMessagesThePageCanList() throws Exception {
        ghostManager(newManager());
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(1), hex64(1), null, "system", "ADD_PARTICIPANT",
            "{\"participant_nid\":\"" + SENDER + "\"}", null, 1000L);
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(2), hex64(2), null, "group_msg", "text",
            "{\"text_message\":\"hello\"}", null, 2000L);

        JsonObject page = GroupMsgHelper.getPublicGroupMsgs(CABLE, 10, 0, null, null);

        assertEquals(1, page.getAsJsonArray("messages").size());
        assertEquals(1, page.get("total").getAsInt());
    }

    @Test
    void aFileGrantedToTwoPeersKeepsThePublicKeysOfBoth() throws Exception {
        ghostManager(newManager());
        Field blockchain = ANNE.class.getDeclaredField("blockchain");
        blockchain.setAccessible(true);
        blockchain.set(null, new BlockchainImpl(null, null, null, null));
        AnneFileNDE file = new AnneFileNDE(6001L);
        LOCALRELONHELPER.addPubKeyRelon(file, 6001L, hex64(1));
        LOCALRELONHELPER.addPubKeyRelon(file, 6001L, hex64(2));
        blockchain.set(null, null);

        try (Connection con = ANNE.getGhostM().getConnection(); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT to_s FROM ghost_relons WHERE from_nid = 6001")) {
            List<String> keys = new ArrayList<>();
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
            assertEquals(List.of(hex64(1), hex64(2)), keys.stream().sorted().toList());
        }
    }
}
