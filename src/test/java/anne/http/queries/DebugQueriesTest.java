package anne.http.queries;

import static anne.http.TestNode.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.http.TestNode;
import anne.utils.Collab3Helper;
import anne.utils.Consts;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The debug routes over the running node's API, on neurons, relons and collabs the test writes. */
class DebugQueriesTest {

    private static final long FROZEN = 9_500_001L, INTO = 9_500_002L, MISSING = 9_500_003L, MERGE_TX = 9_500_010L, ORPHAN_TX = 9_500_011L;

    private static TestNode node;

    @BeforeAll
    static void world() throws Exception {
        node = TestNode.get();
        node.neuron(FROZEN, "frozen", 9_500_099L, TestNode.USER, null);
        node.sql("INSERT INTO neurons (nid, height, latest, text, be, owned_by, ntype, freeze, confirmed) VALUES (?, 7, FALSE, 'frozen', ?, ?, 1, 0, 1)",
                FROZEN, 9_500_099L, TestNode.USER);
        node.sql("UPDATE neurons SET freeze = 1, height = 9 WHERE nid = ? AND latest = TRUE", FROZEN);
        node.neuron(INTO, "into", 9_500_099L, TestNode.USER, null);
        node.sql("INSERT INTO collab3 (transaction_id, from_nid, type, reln, to_type, to_a, collaborator, host_nid, relon_operation, collab_type, height, votes_true, votes_false, votes_dupe) "
                + "VALUES (?, ?, 1, ?, 1, ?, ?, ?, 0, ?, 5, 1, 0, 0)", MERGE_TX, FROZEN, Consts.NID_MERGE_NEURON, INTO, TestNode.USER, Consts.NID_ANNE, Collab3Helper.TYPE_MERGER_REQUEST);
        node.sql("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height) VALUES (?, ?, 1, ?, 8, 'orphan', 3)", ORPHAN_TX, MISSING, Consts.NID_DESC);
    }

    @Test
    void signedAndUnsignedIdsConvertBothWays() throws Exception {
        assertEquals("18446744073709551615", node.get("requestType=debug_signedToUnsigned&nid=-1").get("unsigned").getAsString());
        assertEquals("-1", node.get("requestType=debug_unsignedToSigned&nid=18446744073709551615").get("signed").getAsString());
        assertEquals(4, node.get("requestType=debug_unsignedToSigned&nid=-1").get("errorCode").getAsInt());
    }

    @Test
    void checkNidAndCheckTxidTellWhereTheyStand() throws Exception {
        JsonObject nid = node.get("requestType=debug_checkNID&nid=" + id(INTO));
        assertTrue(nid.get("in_db").getAsBoolean());
        assertFalse(nid.get("has_account").getAsBoolean());
        assertTrue(node.get("requestType=debug_checkNID&nid=" + id(TestNode.USER)).get("has_account").getAsBoolean());

        JsonObject tx = node.get("requestType=debug_checkTXID&txid=" + id(ORPHAN_TX));
        assertFalse(tx.get("in_chain").getAsBoolean());
        assertFalse(tx.get("in_mempool").getAsBoolean());
        assertEquals(3, tx.get("relon_height").getAsInt());
    }

    @Test
    void freezeGivesTheFirstFrozenHeight() throws Exception {
        JsonObject jo = node.get("requestType=debug_freeze&nid=" + id(FROZEN));
        assertTrue(jo.get("frozen").getAsBoolean());
        assertEquals(9, jo.get("freeze_height").getAsInt());
    }

    @Test
    void scatBalanceAuditsTheLedgerAndAnAccount() throws Exception {
        JsonObject jo = node.get("requestType=debug_scatBalance&nid=" + id(TestNode.USER));
        assertTrue(jo.get("ledger_balance_consistent").getAsBoolean());
        assertEquals(100_000_000L, jo.getAsJsonObject("account").get("balance_annies").getAsLong());
    }

    @Test
    void miningDebugRoutesAnswerForTheNextBlock() throws Exception {
        JsonObject sms = node.get("requestType=debug_ShareMiners");
        assertEquals(0, sms.getAsJsonArray("share_miner_list").size());

        JsonObject audit = node.get("requestType=debug_auditNonce&nid=" + id(TestNode.USER) + "&nonce=42");
        assertEquals(sms.get("height").getAsInt() + 1, audit.get("height").getAsInt());
        assertTrue(audit.get("solution_seconds").getAsInt() >= 0);
        assertEquals(audit.get("solution_seconds").getAsInt(),
                node.get("requestType=debug_auditNonce&nid=" + id(TestNode.USER) + "&nonce=42").get("solution_seconds").getAsInt());
    }

    @Test
    void clocktimeRanksThePeers() throws Exception {
        assertEquals(0, node.get("requestType=debug_clocktime").getAsJsonArray("ranks").size());
    }

    @Test
    void investigateMergeShowsTheCollabAndBothNeurons() throws Exception {
        JsonObject jo = node.get("requestType=debug_investigateMerge&txid=" + id(MERGE_TX));
        assertEquals("open", jo.get("settles_as").getAsString());
        assertTrue(jo.getAsJsonObject("merge_from").get("frozen").getAsBoolean());
        assertEquals(id(INTO), jo.getAsJsonObject("merge_into").get("nid").getAsString());
        assertEquals("fail", node.get("requestType=debug_investigateMerge&txid=" + id(ORPHAN_TX)).get("status").getAsString());
    }

    @Test
    void antorRoutesWithNoTransfersAndNoFile() throws Exception {
        assertEquals(0, node.get("requestType=debug_antor").get("antor_cnt").getAsInt());
        assertEquals("fail", node.get("requestType=debug_remakeAntor&nid=" + id(INTO)).get("status").getAsString());
    }

    @Test
    void wbgHuntFindsTheMissingFromNeuronButNoMakerToReplay() throws Exception {
        JsonObject jo = node.get("requestType=debug_WBG_hunt");
        boolean found = false;
        for (var e : jo.getAsJsonArray("missing")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("nid").getAsString().equals(id(MISSING))) {
                found = true;
                assertFalse(m.has("maker_txid"));
            }
        }
        assertTrue(found);
        JsonObject replay = node.get("requestType=debug_WBG_hunt_revalidate_txid&txid=" + id(ORPHAN_TX));
        assertTrue(replay.get("msg").getAsString().contains("not found by the maker scan"));
    }
}
