package anne.http.broadcasters.ChildRelons;

import static anne.http.TestNode.id;
import static anne.http.TestNode.recipients;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.http.TestNode;
import anne.neurons.NeuronAnndle;
import anne.neurons.PDN;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.exceptions.AE_HTTP;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The child relon transaction makers over the running node's API, on neurons the test writes. */
class ChildRelonMakersTest {

    private static final long CLASS = 9_100_001L, BOOSTED = 9_100_002L, ANNDLE = 9_100_003L, PLACE = 9_100_004L, PDN_NID = 9_100_005L,
        ASDF = 9_100_006L, OFFER_TX = 9_100_010L, UNOWNED = 9_100_007L;
    private static final String FIRE_FEE = id(Consts.NID_NUMBER_MINING_FUND) + ":" + Consts.ANNIES_CHILD_RELON;

    private static TestNode node;

    @BeforeAll
    static void world() throws Exception {
        node = TestNode.get();
        node.neuron(BOOSTED, "boost me", CLASS, Consts.NID_ANNE, null);
        node.neuron(ANNDLE, "myanndle", Consts.NID_ANNDLE, Consts.NID_ANNE, TestNode.USER);
        node.neuron(PLACE, "Atlantis", Consts.NID_LOCATION, Consts.NID_ANNE, null);
        node.neuron(PDN_NID, "my secrets", PDN.NID_PDN_PUBLIC_ACCESS, TestNode.USER, null);
        node.neuron(ASDF, "rain tomorrow", Consts.NID_ASDF, Consts.NID_ANNE, TestNode.USER);
        node.neuron(UNOWNED, "nobody's", CLASS, null, null);
        node.sql("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height, annies) VALUES (?, ?, 7, ?, 8, 'no rain', 1, 500)",
                OFFER_TX, ASDF, Consts2.NID_ASDF_MAKE_NO);
    }

    private static int subtype(JsonObject answer) {
        return answer.getAsJsonObject("transactionJSON").get("subtype").getAsInt();
    }

    @Test
    void addBoostiesPaysWhatIsBeyondTheFeeToTheBoostedNeuron() throws Exception {
        JsonObject jo = node.tx("addBoosties", "from=" + id(BOOSTED) + "&type=7&reln=" + id(Consts.NID_DESC) + "&to_type=8&to=boost&amountANNIES=1400");
        assertEquals(7, subtype(jo));
        assertEquals(FIRE_FEE + " " + id(BOOSTED) + ":1000", recipients(jo));

        JsonObject none = node.tx("addBoosties", "from=" + id(BOOSTED) + "&type=7&reln=" + id(Consts.NID_DESC) + "&to_type=8&to=boost&amountANNIES=400");
        assertEquals(AE_HTTP.INCORRECT_PAYMENT, none.get("errorCode").getAsInt());
        JsonObject missing = node.tx("addBoosties", "type=7&reln=" + id(Consts.NID_DESC) + "&to_type=8&to=boost&amountANNIES=1400");
        assertEquals(AE_HTTP.INCORRECT_PARAMETER, missing.get("errorCode").getAsInt());
    }

    @Test
    void asdfRiskStakesAreHeldByTheASDF() throws Exception {
        String stake = FIRE_FEE + " " + id(ASDF) + ":1000";
        JsonObject make = node.tx("ASDFMakeYesNoRisk", "from=" + id(ASDF) + "&type=7&reln=" + id(Consts2.NID_ASDF_MAKE_YES) + "&to_type=8&to=rain&amountANNIES=1400");
        assertEquals(18, subtype(make));
        assertEquals(stake, recipients(make));

        JsonObject take = node.tx("ASDFTakeYesNoRisk", "from=" + id(ASDF) + "&type=7&reln=" + id(Consts2.NID_ASDF_TAKE_YES) + "&to_type=2&to=" + id(OFFER_TX) + "&amountANNIES=1400");
        assertEquals(19, subtype(take));
        assertEquals(stake, recipients(take));

        JsonObject sameSide = node.tx("ASDFTakeYesNoRisk", "from=" + id(ASDF) + "&type=7&reln=" + id(Consts2.NID_ASDF_TAKE_NO) + "&to_type=2&to=" + id(OFFER_TX) + "&amountANNIES=1400");
        assertEquals(AE_HTTP.INVALID_TO, sameSide.get("errorCode").getAsInt());
    }

    @Test
    void anndleEditIsMadeByTheAnndlesSponsor() throws Exception {
        JsonObject jo = node.tx("makeAnndleEdit", "from=" + id(ANNDLE) + "&type=1&reln=" + id(NeuronAnndle.NID_RESOLVES_TO_URI) + "&to_type=8&to=http://example.org&amountANNIES=400");
        assertEquals(13, subtype(jo));
        assertEquals(FIRE_FEE, recipients(jo));

        JsonObject notAnAnndle = node.tx("makeAnndleEdit", "from=" + id(PLACE) + "&type=1&reln=" + id(NeuronAnndle.NID_RESOLVES_TO_URI) + "&to_type=8&to=http://example.org&amountANNIES=400");
        assertEquals(AE_HTTP.ILLEGAL_ATTEMPT, notAnAnndle.get("errorCode").getAsInt());
    }

    @Test
    void globalLocationIsMadeUnderItsParentAndPaysTheNode() throws Exception {
        JsonObject jo = node.tx("makeGlobalLocation", "from=" + id(PLACE) + "&type=7&reln=" + id(Consts.NID_CONSTITUENT) + "&to_type=8&to=Lower%20Atlantis&amountANNIES=800");
        assertEquals(3, subtype(jo));
        assertEquals(id(TestNode.NODE) + ":" + Consts.ANNIES_GLOBALNEURON, recipients(jo));

        JsonObject noParent = node.tx("makeGlobalLocation", "from=" + id(CLASS) + "&type=7&reln=" + id(Consts.NID_CONSTITUENT) + "&to_type=8&to=Lower%20Atlantis&amountANNIES=800");
        assertEquals(AE_HTTP.ILLEGAL_ATTEMPT, noParent.get("errorCode").getAsInt());
    }

    @Test
    void subAnndleIsMadeUnderTheSponsorsAnndle() throws Exception {
        JsonObject jo = node.tx("makeSubAnndle", "from=" + id(ANNDLE) + "&type=7&reln=" + id(NeuronAnndle.NID_CMD_MAKE_SUBANNDLE) + "&to_type=8&to=blog&amountANNIES=400");
        assertEquals(14, subtype(jo));
        assertEquals(FIRE_FEE, recipients(jo));

        JsonObject badName = node.tx("makeSubAnndle", "from=" + id(ANNDLE) + "&type=7&reln=" + id(NeuronAnndle.NID_CMD_MAKE_SUBANNDLE) + "&to_type=8&to=my-blog&amountANNIES=400");
        assertEquals(AE_HTTP.GENERAL_ERROR, badName.get("errorCode").getAsInt());
    }

    @Test
    void pdnQueryCarriesNoPayment() throws Exception {
        JsonObject jo = node.tx("viewPDN", "from=" + id(PDN_NID) + "&to_type=8&to=show");
        assertEquals(9, subtype(jo));
        assertEquals("", recipients(jo));
        assertEquals("0", jo.getAsJsonObject("transactionJSON").get("amountANNIES").getAsString());

        assertEquals(AE_HTTP.ILLEGAL_ATTEMPT, node.tx("viewPDN", "from=" + id(PLACE) + "&to_type=8&to=show").get("errorCode").getAsInt());
    }

    @Test
    void childRelonFromANeuronWithNoOwnerIsSentToCollaboration() throws Exception {
        JsonObject jo = node.tx("sendChildRelon", "from=" + id(UNOWNED) + "&type=1&reln=" + id(Consts.NID_DESC) + "&to_type=8&to=mine&amountANNIES=400");
        assertEquals(AE_HTTP.REROUTE_TO_COLLAB, jo.get("errorCode").getAsInt());
    }
}
