package anne.http.broadcasters.SelfRelons;

import static anne.http.TestNode.id;
import static anne.http.TestNode.recipients;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import anne.crypto.Crypto;
import anne.http.TestNode;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.util.Convert;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The annex and vote call makers over the running node's API, on neurons the test writes. */
class SelfRelonMakersTest {

    private static final long CLASS = 9_200_001L, ANNEXABLE = 9_200_002L, SPONSORED = 9_200_003L, ANORG = 9_200_004L;

    private static TestNode node;

    @BeforeAll
    static void world() throws Exception {
        node = TestNode.get();
        node.neuron(ANNEXABLE, "up for grabs", CLASS, Consts.NID_ANNE, null);
        node.neuron(SPONSORED, "held by someone", CLASS, Consts.NID_ANNE, 9_200_099L);
        node.sql("UPDATE neurons SET boosties = 1000 WHERE nid = ?", SPONSORED);
        node.neuron(ANORG, "the club", Consts.NID_ANORG, TestNode.USER, null);
    }

    private static int subtype(JsonObject answer) {
        return answer.getAsJsonObject("transactionJSON").get("subtype").getAsInt();
    }

    private static int errorCode(JsonObject answer) {
        return answer.has("errorCode") ? answer.get("errorCode").getAsInt() : 0;
    }

    @Test
    void annexPaysTheWholeAmountToWhoHeldTheNeuron() throws Exception {
        JsonObject jo = node.tx("annexNeuron", "to=" + id(ANNEXABLE) + "&amountANNIES=500");
        assertEquals(18, subtype(jo));
        assertEquals(id(Consts.NID_ANNE) + ":500", recipients(jo));

        JsonObject held = node.tx("annexNeuron", "to=" + id(SPONSORED) + "&amountANNIES=1000");
        assertEquals(id(9_200_099L) + ":1000", recipients(held));
        JsonObject tooLittle = node.tx("annexNeuron", "to=" + id(SPONSORED) + "&amountANNIES=999");
        assertEquals(AE_HTTP.INCORRECT_PAYMENT, tooLittle.get("errorCode").getAsInt());
    }

    @Test
    void voteCallIsSentOnTheSendersAnorg() throws Exception {
        JsonObject jo = node.tx("anorgVoteCall", "type=7&reln=" + id(Consts.NID_DESC) + "&to_type=1&to=" + id(ANORG) + "&amountANNIES=400");
        assertEquals(6, subtype(jo));
        assertEquals(id(Consts.NID_NUMBER_MINING_FUND) + ":" + Consts.ANNIES_SELF_RELON, recipients(jo));

        JsonObject notAnAnorg = node.tx("anorgVoteCall", "type=7&reln=" + id(Consts.NID_DESC) + "&to_type=1&to=" + id(ANNEXABLE) + "&amountANNIES=400");
        assertEquals(AE_HTTP.ILLEGAL_ATTEMPT, notAnAnorg.get("errorCode").getAsInt());
    }

    @Test
    void aCouponClaimNeedsTheNewcomersKeyAndMakesHimKnownOnlyOnceItIsValid() throws Exception {
        String coupon = "cafe0001";
        node.sql("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height, annies) VALUES (?, ?, 7, ?, 7, ?, 0, 1000)",
                Conversions.getSeededLongFromString("ghost_coupon:" + coupon), Consts2.NID_GHOSTNET, Consts2.NID_GHOST_COUPON, coupon);
        byte[] key = Crypto.getPublicKey("a newcomer with a ghost coupon 0123456789");
        String newcomer = id(Account.getId(key));
        String claim = "requestType=ghostCouponOnboarder&recipient=" + newcomer + "&publicKey=" + Convert.toHexString(key)
                + "&deadline=1440&amountANNIES=0&reln=" + id(Consts2.NID_CLAIM_GHOST_COUPON) + "&to_type=7&to=" + coupon;
        String relonToHim = "from=" + id(ANORG) + "&type=0&reln=" + id(Consts.NID_DESC) + "&to_type=1&to=" + newcomer + "&amountANNIES=400";

        assertEquals("Incorrect \"recipient\"", node.get(claim + "&type=7").get("errorDescription").getAsString());
        // refused for its dimension: the newcomer stays unknown
        assertEquals(4, errorCode(node.get(claim + "&type=0&recipientPublicKey=" + Convert.toHexString(key))));
        assertEquals(AE_HTTP.ILLEGAL_ATTEMPT, errorCode(node.tx("sendChildRelon", relonToHim)));

        assertEquals(0, node.get(claim + "&type=7&recipientPublicKey=" + Convert.toHexString(key)).getAsJsonObject("transactionJSON").get("amountANNIES").getAsLong());
        assertNotEquals(AE_HTTP.ILLEGAL_ATTEMPT, errorCode(node.tx("sendChildRelon", relonToHim)));
    }
}
