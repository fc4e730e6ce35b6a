package anne.http.queries;

import static anne.http.TestNode.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.http.TestNode;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The block, mempool, peer and small lookup routes over the running node's API. */
class ChainQueriesTest {

    private static final long PRICED = 9_400_001L;

    private static TestNode node;

    @BeforeAll
    static void world() throws Exception {
        node = TestNode.get();
        node.neuron(PRICED, "priced", 9_400_099L, Consts.NID_ANNE, null);
        node.sql("UPDATE neurons SET boosties = 2500 WHERE nid = ?", PRICED);
    }

    @Test
    void lastBlocksAndBlockIdsByHeightAgree() throws Exception {
        JsonArray blocks = node.get("requestType=getLastBlocks&limit=3").getAsJsonArray("blocks");
        JsonObject top = blocks.get(0).getAsJsonObject();
        int height = top.get("height").getAsInt();
        assertEquals(Math.min(3, height + 1), blocks.size());

        JsonArray ids = node.get("requestType=getBlockIdsByHeights&heights=" + height + "," + (height + 5)).getAsJsonArray("blocks");
        assertEquals(top.get("block").getAsString(), ids.get(0).getAsJsonObject().get("blockId").getAsString());
        assertFalse(ids.get(1).getAsJsonObject().has("blockId"));
    }

    @Test
    void epochDateCountsFromTheAnneEpoch() throws Exception {
        assertEquals("2021-01-02 00:00:00 UTC", node.get("requestType=getANNE_epochDate&timestamp=86400").get("date").getAsString());
        assertEquals(AE_HTTP.INCORRECT_PARAMETER, node.get("requestType=getANNE_epochDate&timestamp=soon").get("errorCode").getAsInt());
    }

    @Test
    void txidsOutsideTheMempoolAreAllReturned() throws Exception {
        JsonArray txids = node.get("requestType=getTXIDSThatDontExistInMEMPOOOL&txids=[11,12]").getAsJsonArray("txids");
        assertEquals(2, txids.size());
        assertEquals("11", txids.get(0).getAsString());
    }

    @Test
    void annexPriceIsTheNeuronsWorth() throws Exception {
        JsonObject jo = node.get("requestType=calculateAnnexPrice&nid=" + id(PRICED));
        assertEquals(2500, jo.getAsJsonObject("result").get("annex_price").getAsLong());
        assertEquals("bad", node.get("requestType=calculateAnnexPrice&nid=9400555").get("status").getAsString());
    }

    @Test
    void onionOfTheNodeItselfAndOfAnUnknownNid() throws Exception {
        JsonObject own = node.get("requestType=getOnionFromNid&nid=" + id(TestNode.NODE));
        assertTrue(own.get("onion").getAsString().endsWith(".onion"));
        assertEquals("fail", node.get("requestType=getOnionFromNid&nid=9400556").get("status").getAsString());
    }

    @Test
    void pendingSwapsAreNoneOnAFreshNode() throws Exception {
        assertEquals(0, node.get("requestType=getPendings").get("count").getAsInt());
    }

    @Test
    void javascriptErrorsAreTakenAndUnknownPeersAreNotNuked() throws Exception {
        assertEquals("good", node.get("requestType=javscriptErrorReporting&msg=TypeError:%20x%20is%20undefined").get("status").getAsString());
        assertEquals("fail", node.get("requestType=nukePeer&nid=9400557").get("status").getAsString());
    }
}
