package anne.http.broadcasters.SelfRelons;

import static anne.http.TestNode.id;
import static anne.http.TestNode.recipients;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.http.TestNode;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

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
}
