package anne.http.net;

import static anne.http.TestNode.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.http.TestNode;
import anne.utils.exceptions.AE_HTTP;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The net helpers over the running node's API. Outside addresses are not reachable from the test
 * node (its Tor SOCKS port has no listener), so the fetching helpers answer with their error paths.
 */
class NetHelpersTest {

    private static TestNode node;

    @BeforeAll
    static void world() throws Exception {
        node = TestNode.get();
    }

    @Test
    void handshakeGivesTheNodesKeyNidAndTime() throws Exception {
        long before = System.currentTimeMillis();
        JsonObject jo = node.get("requestType=ANNODEAuthHandshake");
        assertEquals("good", jo.get("status").getAsString());
        assertEquals(id(TestNode.NODE), jo.get("annode_nid").getAsString());
        assertEquals(64, jo.get("pubkey").getAsString().length());
        assertTrue(jo.get("annode_time").getAsLong() >= before);
    }

    @Test
    void adfPriceMetrixStartsAtTheFirstTier() throws Exception {
        JsonObject jo = node.get("requestType=ADFPriceMetrix");
        assertEquals("good", jo.get("status").getAsString());
        assertEquals(0, jo.get("latest_adf_tier").getAsInt());
        assertEquals(0, jo.get("swap_cnt").getAsLong());
        assertEquals("0.000030", jo.get("adf_annecoin_price").getAsString());
    }

    @Test
    void corsProxiesAndTheFileCacheAnswerWhenTheOutsideIsUnreachable() throws Exception {
        assertEquals("fail", node.get("requestType=avoidCorsDBPEDIA&formatted_name=Ada_Lovelace").get("status").getAsString());
        assertEquals("bad", node.get("requestType=avoidTheDamnCors&url=http://localhost/data.json").get("status").getAsString());
        assertEquals("fail", node.get("requestType=getAndCacheFile&url=http://localhost/a%20b.png&ext=png").get("status").getAsString());
    }

    @Test
    void deleteLnotRemovesOnlyTheUsersNote() throws Exception {
        long txid = 9_300_001L;
        node.sql("INSERT INTO lnots (transaction_id, to_nid, msg) VALUES (?, ?, 'for the user'), (?, NULL, 'for everyone')", txid, TestNode.USER, txid);
        JsonObject jo = node.get("requestType=deleteLnot&txid=" + id(txid) + "&nid=" + id(TestNode.USER));
        assertEquals("good", jo.get("status").getAsString());
        assertEquals(1, node.count("SELECT COUNT(*) FROM lnots WHERE transaction_id = ?", txid));
        assertEquals(0, node.count("SELECT COUNT(*) FROM lnots WHERE transaction_id = ? AND to_nid = ?", txid, TestNode.USER));

        assertEquals(AE_HTTP.INCORRECT_PARAMETER, node.get("requestType=deleteLnot&txid=" + id(txid)).get("errorCode").getAsInt());
    }

    @Test
    void redlistIsEmptyOnAFreshNode() throws Exception {
        JsonObject jo = node.get("requestType=getRedlist");
        assertEquals(0, jo.getAsJsonArray("redlisted_nids").size());
        assertEquals(0, jo.getAsJsonArray("redlisted_ips").size());
    }

    @Test
    void healMetaDataRecountsTheIdentities() throws Exception {
        assertEquals("good", node.get("requestType=healMetaData").get("status").getAsString());
    }
}
