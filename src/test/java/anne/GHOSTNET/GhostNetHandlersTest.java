package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import anne.http.TestNode;
import anne.utils.Conversions;

import brs.util.Convert;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import normelia.crypto.AnneCrypto;

import org.junit.jupiter.api.Test;

/** The ghost network's requests over the running node's API, signed by its USER. */
class GhostNetHandlersTest {

    private static final String GHOST_DB = "jdbc:mariadb://127.0.0.1:3306/GHOST_testnet_db";
    private static final String USER_PASSPHRASE = "handler tests user passphrase 0123456789";

    private static void ghostSql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(GHOST_DB, "root", ""); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.executeUpdate(statement);
            }
        }
    }

    // USER's next request, signed with the counter the node expects
    private static JsonObject call(TestNode node, String action, String fields) throws Exception {
        String user = TestNode.id(TestNode.USER);
        long counter;
        try (Connection c = DriverManager.getConnection(GHOST_DB, "root", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT api_counter FROM usermap WHERE user_nid = '" + user + "' AND annode_nid = '" + TestNode.id(TestNode.NODE) + "'")) {
            rs.next();
            counter = rs.getLong(1) + 1;
        }
        String signature = Conversions.bytesToHex(AnneCrypto.getInstance().sign(Convert.toBytes("VALIDATE::" + user + "::" + counter), USER_PASSPHRASE));
        String json = "{\"action\":\"" + action + "\",\"user_nid\":\"" + user + "\",\"counter\":" + counter
            + ",\"signature\":\"" + signature + "\"," + fields + "}";
        return node.get("requestType=GhostNetHandlers&ghostnet_json=" + URLEncoder.encode(json, StandardCharsets.UTF_8));
    }

    @Test
    void aCablesMessagesGoOnlyToItsParticipants() throws Exception {
        TestNode node = TestNode.get();
        String user = TestNode.id(TestNode.USER);
        String others = "others" + System.nanoTime(), mine = "mine" + System.nanoTime();
        ghostSql("INSERT IGNORE INTO usermap (user_nid, annode_nid, last_valid, last_confirmed) VALUES ('" + user + "', '"
                + TestNode.id(TestNode.NODE) + "', 0, 0)",
            "INSERT INTO cable_participants (cable_id, participant_nid, status) VALUES ('" + others + "', '111', 'AUTO'), ('"
                + others + "', '222', 'AUTO'), ('" + mine + "', '111', 'AUTO'), ('" + mine + "', '" + user + "', 'AUTO')",
            "INSERT INTO cable_msg (cable_id, sender_nid, recipient_nid, cable_msg_type, data_string, nonce_string, created_at) "
                + "VALUES ('" + others + "', '111', '222', 'dm_msg', 'to 222', 'n1', 1), ('" + mine + "', '111', '" + user
                + "', 'dm_msg', 'to user', 'n2', 1)");

        assertFalse(call(node, "getCableMsgsByCable", "\"cable_id\":\"" + others + "\"").get("success").getAsBoolean());
        assertEquals(1, call(node, "getCableMsgsByCable", "\"cable_id\":\"" + mine + "\"").get("count").getAsInt());
    }
}
