package anne.http.queries;

import static anne.http.queries.QueryWorld.ACME;
import static anne.http.queries.QueryWorld.ACME_INC;
import static anne.http.queries.QueryWorld.ADA;
import static anne.http.queries.QueryWorld.BDAY_TX;
import static anne.http.queries.QueryWorld.COLLAB;
import static anne.http.queries.QueryWorld.EUROPE;
import static anne.http.queries.QueryWorld.FRANCE;
import static anne.http.queries.QueryWorld.MADE_FOR;
import static anne.http.queries.QueryWorld.MERGE;
import static anne.http.queries.QueryWorld.NAME_TX;
import static anne.http.queries.QueryWorld.PARIS;
import static anne.http.queries.QueryWorld.PAYMENT;
import static anne.http.queries.QueryWorld.USER;
import static anne.http.queries.QueryWorld.id;
import static anne.http.queries.QueryWorld.ids;
import static anne.http.queries.QueryWorld.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.neurons.NeuronPerson;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

import brs.http.APIServlet;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The relon, lookup and collab routes over the running API, on the small hypergraph of QueryWorld. */
class RelonQueriesTest {

  private static QueryWorld world;

  @BeforeAll
  static void start() throws Exception {
    Map<String, APIServlet.HttpRequestHandler> routes = new HashMap<>();
    routes.put("getRelon", new GetRelon());
    routes.put("getAllFromNeuronRelonsGeneric", new GetAllFromNeuronRelonsGeneric());
    routes.put("getAllToNeuronRelonsGeneric", new GetAllToNeuronRelonsGeneric());
    routes.put("getAllToNeuronRelonsGeneric2", new GetAllToNeuronRelonsGeneric2());
    routes.put("getAllInsToTheseNids", new GetAllInsToTheseNids());
    routes.put("getRelonsWithTo", new GetRelonsWithTo());
    routes.put("getRelonsWithSysRefTxid", new GetRelonsWithSysRefTxid());
    routes.put("getRelonsWithSysRefTXID", new GetRelonsWithSysRefTXID());
    routes.put("getSpecificAwarenesses", new GetSpecificAwarenesses());
    routes.put("lookupNid", new LookupNid());
    routes.put("lookupNids", new LookupNids());
    routes.put("lookupNidsGetAllOuts", new LookupNidsGetAllOuts());
    routes.put("lookupNidsNonAwareness", new LookupNidsNonAwareness());
    routes.put("lookupTxids", new LookupTxids());
    routes.put("lookupPaymentTxid", new LookupPaymentTxids());
    routes.put("getCollabRelon", new GetCollabRelon());
    routes.put("getCollabRelons", new GetCollabRelons());
    routes.put("getVoteData", new GetVoteData());
    routes.put("getMergeReconByTXID", new GetMergeReconByTXID());
    routes.put("getMergeReconByNids", new GetMergeReconByNids());
    world = new QueryWorld("anne_test_relonqueries", routes);
    QueryWorld.build();
  }

  @AfterAll
  static void stop() throws Exception {
    world.close();
  }

  private static Set<String> txids(JsonObject list) {
    return values(list.get("result"), "txid");
  }

  @Test
  void getRelonAnswersTheRelonOfTheTxid() throws Exception {
    JsonObject jo = world.get("requestType=getRelon&txid=" + NAME_TX);
    assertEquals(Set.of(id(Consts.NID_NAME)), values(jo.get("result"), "reln"));
  }

  @Test
  void aTxidThatIsNoIdIsRefused() throws Exception {
    JsonObject jo = world.get("requestType=getRelon&txid=abc");
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, jo.get("errorCode").getAsInt());
    assertTrue(jo.get("errorDescription").getAsString().contains("txid"));
  }

  @Test
  void getAllFromNeuronRelonsGenericNarrowsByRelnAndType() throws Exception {
    assertEquals(ids(BDAY_TX), txids(world.get("requestType=getAllFromNeuronRelonsGeneric&nid=" + id(ADA)
        + "&reln=" + id(NeuronPerson.NID_BIRTHDAY))));
    assertEquals(ids(111), txids(world.get("requestType=getAllFromNeuronRelonsGeneric&nid=" + id(ADA) + "&type=0")));
  }

  @Test
  void getAllToNeuronRelonsGenericAnswersTheIns() throws Exception {
    assertEquals(ids(103), txids(world.get("requestType=getAllToNeuronRelonsGeneric&nid=" + id(FRANCE))));
    assertEquals(ids(104), txids(world.get("requestType=getAllToNeuronRelonsGeneric&nid=" + id(PARIS) + "&type=3")));
  }

  @Test
  void getAllToNeuronRelonsGeneric2AddsTheSenders() throws Exception {
    JsonObject jo = world.get("requestType=getAllToNeuronRelonsGeneric2&nid=" + id(PARIS));
    assertEquals(ids(104), txids(jo.getAsJsonObject("narr")));
    assertEquals(ids(FRANCE), values(jo.getAsJsonObject("naplex").get("result"), "nid"));
  }

  @Test
  void getAllInsToTheseNidsAnswersTheInsOfEach() throws Exception {
    assertEquals(ids(103, 105), txids(world.get("requestType=getAllInsToTheseNids&nids=" + id(FRANCE) + "," + id(EUROPE))));
  }

  @Test
  void getRelonsWithToMatchesATextOrANid() throws Exception {
    assertEquals(ids(NAME_TX), txids(world.get("requestType=getRelonsWithTo&to=Ada%20Lovelace")));
    assertEquals(ids(103), txids(world.get("requestType=getRelonsWithTo&to=" + id(FRANCE))));
  }

  @Test
  void theRelonsMadeOnBehalfOfATransaction() throws Exception {
    assertEquals(ids(111), txids(world.get("requestType=getRelonsWithSysRefTxid&txid=" + MADE_FOR)));
    JsonObject jo = world.get("requestType=getRelonsWithSysRefTXID&txid=" + MADE_FOR);
    assertEquals(ids(111), txids(jo.getAsJsonObject("narrs")));
    assertEquals(ids(PAYMENT), values(jo.get("payments"), "txid"));
  }

  @Test
  void getSpecificAwarenessesNarrowsByReln() throws Exception {
    assertEquals(ids(107), values(world.get("requestType=getSpecificAwarenesses&nid=" + id(USER) + "&relns="
        + id(Consts.NID_TRUE)).get("awareness"), "txid"));
    assertEquals(ids(107, 108), values(world.get("requestType=getSpecificAwarenesses&nid=" + id(USER)).get("awareness"), "txid"));
  }

  @Test
  void lookupNidSetsTheAwarenessAndPaymentsApart() throws Exception {
    JsonObject jo = world.get("requestType=lookupNid&nid=" + id(USER));
    assertEquals(ids(USER), values(jo.getAsJsonObject("naplex").get("result"), "nid"));
    assertEquals(0, jo.getAsJsonObject("narrs").get("count").getAsInt());
    assertEquals(ids(107, 108), values(jo.get("awareness"), "txid"));
    assertEquals(ids(PAYMENT), values(jo.get("payments"), "txid"));
  }

  @Test
  void lookupNidsAnswersThemAll() throws Exception {
    JsonObject jo = world.get("requestType=lookupNids&nids=" + id(USER) + "," + id(ADA));
    assertEquals(3, jo.getAsJsonObject("narrs").get("count").getAsInt());
    assertEquals(2, jo.getAsJsonArray("awareness").size());
    assertEquals(1, jo.getAsJsonArray("payments").size());
  }

  @Test
  void lookupNidsGetAllOutsKeepsTheAwarenessAmongTheRelons() throws Exception {
    JsonObject jo = world.get("requestType=lookupNidsGetAllOuts&nids=" + id(USER));
    assertEquals(ids(107, 108), txids(jo.getAsJsonObject("narrs")));
    assertFalse(jo.has("awareness"));
  }

  @Test
  void lookupNidsNonAwarenessLeavesTheAwarenessOut() throws Exception {
    JsonObject jo = world.get("requestType=lookupNidsNonAwareness&nids=" + id(USER));
    assertFalse(jo.has("awareness"));
    assertEquals(0, jo.getAsJsonObject("narrs").get("count").getAsInt());
    assertEquals(1, jo.getAsJsonArray("payments").size());
  }

  @Test
  void lookupTxidsAnswersTheRelonsOfTheTxids() throws Exception {
    assertEquals(ids(NAME_TX, BDAY_TX), txids(world.get("requestType=lookupTxids&txids=" + NAME_TX + "," + BDAY_TX)
        .getAsJsonObject("narrs")));
  }

  @Test
  void lookupPaymentTxidAnswersThePayments() throws Exception {
    JsonObject jo = world.get("requestType=lookupPaymentTxid&txids=" + PAYMENT);
    assertEquals(Set.of("500"), values(jo.get("result"), "annies"));
  }

  @Test
  void getCollabRelonAnswersTheCollabOfTheTxid() throws Exception {
    JsonObject collab = world.get("requestType=getCollabRelon&txid=" + COLLAB).getAsJsonObject("collab");
    assertEquals("Ada", collab.get("to_s").getAsString());
    assertEquals(id(USER), collab.get("collaborator").getAsString());
    assertEquals("bad", world.get("requestType=getCollabRelon&txid=4").get("status").getAsString());
  }

  @Test
  void getCollabRelonsAnswersTheCollabsOfTheNeuron() throws Exception {
    assertEquals(Set.of(id(COLLAB)), values(world.get("requestType=getCollabRelons&nid=" + id(ADA)).get("collabs"), "txid"));
  }

  @Test
  void getVoteDataAnswersTheTalliesAndTheVotes() throws Exception {
    JsonObject jo = world.get("requestType=getVoteData&txid=" + COLLAB);
    assertEquals(2, jo.getAsJsonObject("collab").get("votes_true").getAsInt());
    assertEquals(ids(107), values(jo.get("awareness"), "txid"));
  }

  @Test
  void getMergeReconByTXIDAnswersOnlyMergeRequests() throws Exception {
    JsonObject jo = world.get("requestType=getMergeReconByTXID&txid=" + MERGE);
    assertEquals(ids(108), values(jo.get("awareness"), "txid"));
    assertEquals(ids(ACME, ACME_INC), values(jo.getAsJsonObject("naplex").get("result"), "nid"));
    assertEquals("bad", world.get("requestType=getMergeReconByTXID&txid=" + COLLAB).get("status").getAsString());
  }

  @Test
  void getMergeReconByNidsAnswersTheRequestsFromOneIntoTheOther() throws Exception {
    assertEquals(1, world.get("requestType=getMergeReconByNids&nid=" + id(ACME) + "&into_nid=" + id(ACME_INC)).get("count").getAsInt());
    assertEquals(0, world.get("requestType=getMergeReconByNids&nid=" + id(ACME_INC) + "&into_nid=" + id(ACME)).get("count").getAsInt());
  }
}
