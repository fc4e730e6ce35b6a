package anne.http.queries;

import static anne.http.queries.QueryWorld.ACME;
import static anne.http.queries.QueryWorld.ACME_INC;
import static anne.http.queries.QueryWorld.ADA;
import static anne.http.queries.QueryWorld.ANNDLE;
import static anne.http.queries.QueryWorld.BDAY;
import static anne.http.queries.QueryWorld.BLOG;
import static anne.http.queries.QueryWorld.EUROPE;
import static anne.http.queries.QueryWorld.FRANCE;
import static anne.http.queries.QueryWorld.PARIS;
import static anne.http.queries.QueryWorld.PROJECT;
import static anne.http.queries.QueryWorld.USER;
import static anne.http.queries.QueryWorld.id;
import static anne.http.queries.QueryWorld.ids;
import static anne.http.queries.QueryWorld.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The neuron routes over the running API, on the small hypergraph of QueryWorld. */
class NeuronQueriesTest {

  private static QueryWorld world;

  @BeforeAll
  static void start() throws Exception {
    Map<String, APIServlet.HttpRequestHandler> routes = new HashMap<>();
    routes.put("getNeuron", new GetNeuron());
    routes.put("getAllOuts", new GetAllOuts());
    routes.put("getAllMyStuff", new GetAllMyStuff());
    routes.put("getAllMyStuff_SPandOB", new getAllMyStuff_SPandOB());
    routes.put("getAllNeuronsFor", new GetAllNeuronsFor());
    routes.put("getAllPreloads", new GetAllPreloads());
    routes.put("getRecentNewNeurons", new GetRecentNewNeurons());
    routes.put("getPerson", new GetPerson());
    routes.put("getCompany", new GetCompany());
    routes.put("getPersonWithBday", new GetPersonWithBday());
    routes.put("getByAltBeTextAndBe", new GetByAltBeTextAndBe());
    routes.put("getByClassAndRelon", new GetByClassAndRelon());
    routes.put("getLocation", new GetLocation());
    routes.put("getLocationParts", new GetLocationParts());
    routes.put("getNamedLocation", new GetNamedLocation());
    routes.put("getSubAnndle", new GetSubAnndle());
    routes.put("getRAG", new GetRAG());
    routes.put("getDirectFundsOf", new GetDirectFundsOf());
    routes.put("getLnots", new GetLnots());
    world = new QueryWorld("anne_test_neuronqueries", routes);
    QueryWorld.build();
  }

  @AfterAll
  static void stop() throws Exception {
    world.close();
  }

  private static Set<String> naplex(JsonObject jo) {
    return values(jo.getAsJsonObject("naplex").get("result"), "nid");
  }

  @Test
  void getNeuronAnswersTheNeuronAndItsRelons() throws Exception {
    JsonObject jo = world.get("requestType=getNeuron&nid=" + id(ADA));
    assertEquals(ids(ADA), naplex(jo));
    assertEquals(3, jo.getAsJsonObject("narr").get("count").getAsInt());
  }

  @Test
  void aMissingNidIsRefused() throws Exception {
    JsonObject jo = world.get("requestType=getNeuron");
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, jo.get("errorCode").getAsInt());
    assertTrue(jo.get("errorDescription").getAsString().contains("nid"));
  }

  @Test
  void getAllOutsAnswersTheRelonsFromTheNid() throws Exception {
    JsonObject jo = world.get("requestType=getAllOuts&nid=" + id(ADA));
    assertEquals(3, jo.get("count").getAsInt());
    assertTrue(values(jo.get("result"), "reln").contains(id(Consts.NID_NAME)));
  }

  @Test
  void theOwnedAndSponsoredNeuronsOfAUser() throws Exception {
    assertEquals(ids(USER), naplex(world.get("requestType=getAllMyStuff&nid=" + id(USER))));
    assertEquals(ids(ADA, ACME, PARIS), naplex(world.get("requestType=getAllNeuronsFor&nid=" + id(USER))));
    assertEquals(ids(USER, ADA, ACME, PARIS), naplex(world.get("requestType=getAllMyStuff_SPandOB&nid=" + id(USER))));
  }

  @Test
  void getAllPreloadsAnswersTheNeuronsAtHeightZero() throws Exception {
    assertEquals(ids(BDAY, FRANCE, EUROPE), naplex(world.get("requestType=getAllPreloads")));
  }

  @Test
  void getRecentNewNeuronsAnswersTheLastMined() throws Exception {
    assertEquals(ids(PARIS, ACME_INC), naplex(world.get("requestType=getRecentNewNeurons&limit=2")));
  }

  @Test
  void personsAndCompaniesAreFoundByName() throws Exception {
    assertEquals(ids(ADA), naplex(world.get("requestType=getPerson&name=ada%20lovelace")));
    assertEquals(ids(ACME), naplex(world.get("requestType=getCompany&name=ACME")));
  }

  @Test
  void getPersonWithBdayNeedsTheBirthdayToo() throws Exception {
    assertEquals(ids(ADA), naplex(world.get("requestType=getPersonWithBday&name=Ada%20Lovelace&bday=1815-12-10")));
    assertEquals(ids(), naplex(world.get("requestType=getPersonWithBday&name=Ada%20Lovelace&bday=1815-12-11")));
  }

  @Test
  void getByAltBeTextAndBeFindsTheNeuronThatPointsAtTheAltBe() throws Exception {
    assertEquals(ids(PARIS), naplex(world.get("requestType=getByAltBeTextAndBe&text=paris&be="
        + id(Consts.NID_LOCATION) + "&alt_be=" + id(EUROPE))));
    assertEquals(ids(), naplex(world.get("requestType=getByAltBeTextAndBe&text=paris&be="
        + id(Consts.NID_LOCATION) + "&alt_be=" + id(ACME))));
  }

  @Test
  void getByClassAndRelonFindsTheNeuronsOfTheClassWithTheRelon() throws Exception {
    assertEquals(ids(ADA), naplex(world.get("requestType=getByClassAndRelon&class_nid=" + id(Consts.NID_PERSON)
        + "&reln=" + id(NeuronPerson.NID_BIRTHDAY) + "&to=" + id(BDAY))));
  }

  @Test
  void getLocationFindsTheLocationUnderItsParent() throws Exception {
    JsonObject jo = world.get("requestType=getLocation&name=paris&parent_nid=" + id(FRANCE) + "&alt_be_nid=" + id(EUROPE));
    assertEquals(id(PARIS), jo.get("nid").getAsString());
    assertEquals("bad", world.get("requestType=getLocation&name=Paris&parent_nid=" + id(EUROPE) + "&alt_be_nid=" + id(ACME))
        .get("status").getAsString());
  }

  @Test
  void getLocationPartsAnswersTheConstituents() throws Exception {
    assertEquals(ids(PARIS), naplex(world.get("requestType=getLocationParts&nid=" + id(FRANCE))));
  }

  @Test
  void getNamedLocationAnswersTheRelonsOfEveryLocationOfThatName() throws Exception {
    assertEquals(2, world.get("requestType=getNamedLocation&name=PARIS").get("count").getAsInt());
  }

  @Test
  void getSubAnndleMatchesTheNameExactly() throws Exception {
    assertEquals(id(BLOG), world.get("requestType=getSubAnndle&parent_nid=" + id(ANNDLE) + "&name=blog").get("nid").getAsString());
    assertEquals("bad", world.get("requestType=getSubAnndle&parent_nid=" + id(ANNDLE) + "&name=Blog").get("status").getAsString());
  }

  @Test
  void getRAGReadsTheRelonsAsFactsWithNames() throws Exception {
    JsonObject jo = world.get("requestType=getRAG&nid=" + id(ADA));
    assertEquals(3, jo.getAsJsonArray("facts").size());
    assertTrue(jo.get("rag").getAsString().contains("Ada Lovelace " + id(NeuronPerson.NID_BIRTHDAY) + " 1815-12-10"));
  }

  @Test
  void getDirectFundsOfSumsTheDevFundGrants() throws Exception {
    JsonObject jo = world.get("requestType=getDirectFundsOf&nid=" + id(PROJECT));
    assertEquals(2, jo.get("count").getAsInt());
    assertEquals(750, jo.get("currentfunds").getAsLong());
  }

  @Test
  void getLnotsAnswersTheUsersNotesAndThoseForEveryone() throws Exception {
    JsonObject jo = world.get("requestType=getLnots&nid=" + id(USER));
    assertEquals(Set.of("an offer on Ada", "for everyone"), values(jo.get("notifications"), "msg"));
  }
}
