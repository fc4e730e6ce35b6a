package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ANNE;
import brs.props.PropertyServiceImpl;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Group cable messages in the ghost network's database of its own in MariaDB at 127.0.0.1:3306. */
class GroupMsgHelperTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_groupmsg";
    private static final String CABLE = "777001";
    private static final String SENDER = "555001";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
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

    @BeforeEach
    void openIt() throws Exception {
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("node.GHOST_DB_MAX_CONNECTIONS", "3");
        ANNE.propertyService = new PropertyServiceImpl(properties);
        GHOSTDBManager manager = new GHOSTDBManager(SERVER, SERVER + DATABASE, DATABASE, "root", "");
        manager.init();
        ghostManager(manager);
    }

    @AfterEach
    void dropIt() throws Exception {
        ghostManager(null);
        GhostDb.shutdown();
        dropDatabase();
    }

    @Test
    void aFullPageOfMessagesKeepsTheCursorAtItsLastMessageWhenReactionsAreLater() throws Exception {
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
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(1), hex64(1), null, "system", "ADD_PARTICIPANT",
            "{\"participant_nid\":\"" + SENDER + "\"}", null, 1000L);
        GroupMsgHelper.insertPublicGroupMsg(CABLE, SENDER, hex64(2), hex64(2), null, "group_msg", "text",
            "{\"text_message\":\"hello\"}", null, 2000L);

        JsonObject page = GroupMsgHelper.getPublicGroupMsgs(CABLE, 10, 0, null, null);

        assertEquals(1, page.getAsJsonArray("messages").size());
        assertEquals(1, page.get("total").getAsInt());
    }
}
