package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.http.TestNode;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * verifyAltCoin over the running node's API. No explorer is reachable from the test node, so a
 * payment is never found; a coin the verifier does not read is refused without a lookup.
 */
class VerifyAltCoinTest {

    @Test
    void anUnreachableExplorerLeavesThePaymentUnfound() throws Exception {
        TestNode node = TestNode.get();
        JsonObject btc = node.get("requestType=verifyAltCoin&ticker=BTC&txid=ab12&address=1abc&amount=0.5");
        assertEquals("bad", btc.get("status").getAsString());
        assertFalse(btc.get("found").getAsBoolean());
        assertEquals("0.5", btc.get("expected").getAsString());

        JsonObject xmr = node.get("requestType=verifyAltCoin&ticker=XMR&txid=ab12&address=4abc&amount=0.5");
        assertTrue(xmr.get("error").getAsString().contains("cannot be verified"));

        assertTrue(node.get("requestType=verifyAltCoin&ticker=BTC&txid=ab12&address=1abc&amount=-1").has("errorCode"));
    }
}
