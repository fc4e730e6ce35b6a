package anne.http.queries;

import static anne.db.tables.Anbl.ANBL;
import static anne.db.tables.Anbls.ANBLS;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.Block;
import anne.net.NetworkParametersBase;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.Generator;
import brs.Transaction;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.http.API;
import brs.http.APIServlet;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The hypergraph query routes over HTTP, on neurons and relons this test writes to MariaDB. */
class HypergraphQueriesTest {

  private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
  private static final String DATABASE = "anne_test_hypergraph_queries";
  private static final HttpClient client = HttpClient.newHttpClient();
  private static API api;
  private static int port;

  // neurons: a class line place > city > Paris, the locations Europe > France > Paris, two identities
  private static final long PLACE = 10, CITY = 11, PARIS = 20, FRANCE = 21, EUROPE = 22, ALICE = 30, BOB = 31;

  /** Registers the routes under their names, as NetworkParametersAnneBase.adjustAPIs does. */
  static class TestNetwork extends NetworkParametersBase {
    @Override
    public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet servlet) {
      super.adjustAPIs(apis, generator, servlet);
      apis.put("chaseInsGWV", new ChaseInsGWV());
      apis.put("chaseInsWithRelnGWV", new ChaseInsWithRelnGWV());
      apis.put("hypergraphSearchWithRelons", new HypergraphSearchWithRelons());
      apis.put("participantChase", new ParticipantChase());
      apis.put("queryByRelonJSON", new QueryByRelonJSON());
      apis.put("queryForAwareness", new QueryForAwareness());
      apis.put("queryForCircuitOutsAndIns", new QueryForCircuitOutsAndIns());
      apis.put("queryForDelete", new QueryForDelete());
      apis.put("queryForIdentity", new QueryForIdentity());
      apis.put("queryForInstChildren", new QueryForInstChildren());
      apis.put("queryForIns", new QueryForIns());
      apis.put("queryForInsWithTo", new QueryForInsWithTo());
      apis.put("queryForLatestXANNEX", new QueryForLatestXANNEX());
      apis.put("queryForLatestXANNEXNaplex", new QueryForLatestXANNEXNaplex());
      apis.put("queryForLocationParts", new QueryForLocationParts());
      apis.put("queryForOuts", new QueryForOuts());
      apis.put("queryForOuts_BEM", new QueryForOuts_BEM());
      apis.put("queryForOutsAndIns", new QueryForOutsAndIns());
      apis.put("queryForOutsAndInsFroms", new QueryForOutsAndInsFroms());
      apis.put("queryForOutsAndIns_BEM", new QueryForOutsAndIns_BEM());
      apis.put("queryForOutsFroms_not", new QueryForOutsFroms_not());
      apis.put("queryForOutsFroms", new QueryForOutsFroms());
      apis.put("queryForOuts_not", new QueryForOuts_not());
      apis.put("queryForRecents", new QueryForRecents());
      apis.put("queryForRecentsNaplex", new QueryForRecentsNaplex());
      apis.put("queryForNakedText", new QueryForNakedText());
      apis.put("queryForNakedTextNaplex", new QueryForNakedTextNaplex());
      apis.put("queryForText", new QueryForText());
      apis.put("queryForTextAndBe", new QueryForTextAndBe());
      apis.put("queryForText_BEM", new QueryForText_BEM());
      apis.put("queryForUser", new QueryForUser());
      apis.put("queryForAltID", new QueryForAltID());
      apis.put("queryForAltIDs", new QueryForAltIDs());
      apis.put("queryForTextWithContext", new QueryForTextWithContext());
      apis.put("queryTosFromRelns", new QueryTosFromRelns());
    }

    @Override
    public void init2() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void getBlockRewardDistribution_GHOSTNET(Account account, int height, Block block) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void unconfirmedTransactionRemoved(Transaction transaction) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void transactionApplied(Transaction transaction) {
      throw new UnsupportedOperationException();
    }
  }

  private static void dropDatabase() throws Exception {
    try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
      stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
    }
  }

  private static void neuron(long nid, String text, Long be, long ownedBy, int height) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(NEURONS).set(NEURONS.NID, nid).set(NEURONS.HEIGHT, height).set(NEURONS.LATEST, true)
          .set(NEURONS.TEXT, text).set(NEURONS.BE, be).set(NEURONS.OWNED_BY, ownedBy).execute();
    });
  }

  private static void relon(long txid, long from, int type, long reln, int toType, Long toA, String toS, int height) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(RELONS).set(RELONS.TRANSACTION_ID, txid).set(RELONS.FROM_NID, from).set(RELONS.TYPE, (byte) type)
          .set(RELONS.RELN, reln).set(RELONS.TO_TYPE, (byte) toType).set(RELONS.TO_A, toA).set(RELONS.TO_S, toS)
          .set(RELONS.HEIGHT, height).execute();
    });
  }

  @BeforeAll
  static void start() throws Exception {
    dropDatabase();
    Properties db = new Properties();
    db.setProperty("DB.Url", SERVER + DATABASE);
    db.setProperty("DB.Username", "root");
    db.setProperty("DB.Password", "");
    Db.init(new PropertyServiceImpl(db), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));

    long anne = Consts.NID_ANNE;
    neuron(PLACE, "place", null, anne, 1);
    neuron(CITY, "city", PLACE, anne, 2);
    neuron(PARIS, "Paris", CITY, anne, 3);
    neuron(FRANCE, "France", Consts.NID_LOCATION, anne, 3);
    neuron(EUROPE, "Europe", Consts.NID_LOCATION, anne, 4);
    neuron(ALICE, "alice", Consts.NID_ID_INDIV, ALICE, 5);
    neuron(BOB, "bob", Consts.NID_ID_INDIV, BOB, 6);
    Db.useDSLContext(ctx -> {
      ctx.insertInto(ANBL).set(ANBL.ANBL_ID, 1L).set(ANBL.ANBLSTR, "alice").execute();
      ctx.insertInto(ANBLS).set(ANBLS.NID, ALICE).set(ANBLS.ANBL_ID, 1L).set(ANBLS.ANBLSTR, "alice").execute();
    });
    relon(1001, PARIS, 1, Consts.NID_INST, 1, CITY, null, 5);
    relon(1002, PARIS, 1, Consts.NID_NAME, 7, null, "Paris", 5);
    relon(1003, FRANCE, 1, Consts.NID_CONSTITUENT_OF, 1, EUROPE, null, 6);
    relon(1004, PARIS, 1, Consts.NID_CONSTITUENT_OF, 1, FRANCE, null, 7);
    relon(1005, EUROPE, 3, Consts.NID_CONSTITUENT, 1, FRANCE, null, 6);
    relon(1006, ALICE, 4, Consts.NID_TRUE, 2, 1004L, null, 8);
    relon(1007, ALICE, 7, Consts.NID_ANNEX, 1, PARIS, null, 9);
    relon(1008, ALICE, 1, Consts.NID_AKA, 4, null, "Q90", 9);
    relon(1009, ALICE, 0, Consts.NID_ARBOR_PRUNE, 2, 1008L, null, 10);
    relon(1010, BOB, 1, Consts.NID_PARTICIPANT_OF, 1, ALICE, null, 11);
    relon(1011, PARIS, 1, Consts.NID_PARTICIPANT_OF, 1, BOB, null, 12);

    Properties settings = new Properties();
    settings.setProperty(Props.API_SERVER.getName(), "true");
    settings.setProperty(Props.API_LISTEN.getName(), "127.0.0.1");
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    settings.setProperty(Props.API_PORT.getName(), String.valueOf(port));
    settings.setProperty(Props.API_UI_DIR.getName(), Files.createTempDirectory("ui").toString());
    api = new API(null, null, null, null, null, null, null, new PropertyServiceImpl(settings), null, null, null,
        null, null, null, new TestNetwork());
  }

  @AfterAll
  static void stop() throws Exception {
    api.shutdown();
    Db.shutdown();
    dropDatabase();
  }

  /** The answer to requestType with the parameters given as name, value, name, value... */
  private static JsonObject get(String requestType, Object... params) throws Exception {
    StringBuilder query = new StringBuilder("requestType=" + requestType);
    for (int i = 0; i < params.length; i += 2) {
      query.append('&').append(params[i]).append('=')
          .append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
    }
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api?" + query)).build();
    return JsonParser.parseString(client.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
  }

  /** The values of key in the answer's result items, sorted. */
  private static Set<String> keys(JsonObject answer, String key) {
    Set<String> values = new TreeSet<>();
    for (JsonElement item : answer.getAsJsonArray("result")) {
      values.add(item.getAsJsonObject().get(key).getAsString());
    }
    return values;
  }

  private static Set<String> txids(String requestType, Object... params) throws Exception {
    return keys(get(requestType, params), "txid");
  }

  private static Set<String> set(Object... values) {
    Set<String> set = new TreeSet<>();
    for (Object value : values) {
      set.add(String.valueOf(value));
    }
    return set;
  }

  @Test
  void outsAndInsOfOneNeuron() throws Exception {
    assertEquals(set(1001, 1002, 1004, 1011), txids("queryForOuts", "nid", PARIS));
    assertEquals(set(1002), txids("queryForOuts", "nid", PARIS, "relns", Consts.NID_NAME));
    assertEquals(set(1001, 1004, 1011), txids("queryForOuts_not", "nid", PARIS, "relns", Consts.NID_NAME));
    assertEquals(set(1004, 1005), txids("queryForIns", "nid", FRANCE));
    assertEquals(set(1005), txids("queryForIns", "nid", FRANCE, "relns", Consts.NID_CONSTITUENT));
    assertEquals(set(1007), txids("queryForIns", "nid", PARIS));
    assertEquals(set(1001, 1002, 1004, 1007, 1011), txids("queryForOutsAndIns", "nid", PARIS));
  }

  @Test
  void outsAndInsOfSeveralNeurons() throws Exception {
    assertEquals(set(1003, 1008, 1009), txids("queryForOutsFroms", "froms", FRANCE + "," + ALICE, "relns",
        "[" + Consts.NID_CONSTITUENT_OF + "," + Consts.NID_AKA + "," + Consts.NID_ARBOR_PRUNE + "]"));
    assertEquals(set(1003, 1006, 1007), txids("queryForOutsFroms_not", "froms", FRANCE + "," + ALICE, "relns",
        Consts.NID_AKA + "," + Consts.NID_ARBOR_PRUNE));
    assertEquals(set(1003, 1004, 1005, 1010, 1006, 1007, 1008, 1009),
        txids("queryForOutsAndInsFroms", "froms", FRANCE + "," + ALICE));
  }

  @Test
  void classFiltersFollowTheBeLine() throws Exception {
    // Paris is a city and a city a place: alice's annex of Paris points into both classes
    assertEquals(set(1007), txids("queryForOuts_BEM", "nid", ALICE, "be", PLACE));
    assertEquals(set(), txids("queryForOuts_BEM", "nid", ALICE, "be", Consts.NID_LOCATION));
    assertEquals(set(1004), txids("queryForOutsAndIns_BEM", "nid", FRANCE, "be", CITY));
    assertEquals(set(1003, 1005), txids("queryForOutsAndIns_BEM", "nid", FRANCE, "be", Consts.NID_LOCATION));
  }

  @Test
  void relonsNamedByTheirTo() throws Exception {
    assertEquals(set(1008), txids("queryForInsWithTo", "to", "Q90"));
    assertEquals(set(1006), txids("queryForInsWithTo", "to", 1004, "reln", Consts.NID_TRUE));
    assertEquals(set(1008), txids("queryForAltID", "value", "Q90", "reln", Consts.NID_AKA));
    assertEquals(set(1002, 1008), txids("queryForAltIDs", "values", "[\"Q90\",\"Paris\"]"));
    assertEquals(set(1004), txids("queryByRelonJSON", "relon_json",
        "{\"reln\":\"" + Consts.NID_CONSTITUENT_OF + "\",\"to_type\":1,\"to_s\":\"" + FRANCE + "\"}"));
    assertEquals(4, get("queryByRelonJSON", "relon_json", "[1]").get("errorCode").getAsInt());
  }

  @Test
  void circuitsDeletesAndAwareness() throws Exception {
    assertEquals(set(1003, 1005), txids("queryForCircuitOutsAndIns", "nid", EUROPE));
    assertEquals(set(1009), txids("queryForDelete", "nid", ALICE));
    assertEquals(set(1006), txids("queryForAwareness", "from", ALICE));
    assertEquals(set(1006), txids("queryForAwareness", "to", 1004));
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, get("queryForAwareness").get("errorCode").getAsInt());
  }

  @Test
  void classInstancesAndLocationParts() throws Exception {
    assertEquals(set(1001), txids("queryForInstChildren", "nid", CITY));
    assertEquals(set(1003), txids("queryForLocationParts", "nid", EUROPE));
    assertEquals(set(PARIS), keys(get("queryTosFromRelns", "from", ALICE, "relns", Consts.NID_ANNEX), "nid"));
  }

  @Test
  void chasesFollowRelonsLevelByLevel() throws Exception {
    assertEquals(set(1003, 1004), txids("chaseInsWithRelnGWV", "nid", EUROPE, "reln", Consts.NID_CONSTITUENT_OF));
    // alice is no neuron of ANNE's world view, so her annex of Paris is left out
    assertEquals(set(1003, 1004, 1005), txids("chaseInsGWV", "nid", EUROPE));
    assertEquals(set(1010, 1011), txids("participantChase", "nid", ALICE));
  }

  @Test
  void latestRelonsNeuronsAndAnnexes() throws Exception {
    assertEquals(set(1011, 1010), txids("queryForRecents", "limit", 2));
    assertEquals(set(BOB, ALICE), keys(get("queryForRecentsNaplex", "limit", 2), "nid"));
    assertEquals(set(1007), txids("queryForLatestXANNEX", "limit", 5));
    assertEquals(set(PARIS), keys(get("queryForLatestXANNEXNaplex"), "nid"));
    assertEquals(4, get("queryForRecents", "limit", 0).get("errorCode").getAsInt());
  }

  @Test
  void neuronsFoundByName() throws Exception {
    assertEquals(set(1001, 1002, 1004, 1011), txids("queryForText", "text", "ari"));
    assertEquals(set(1003), txids("queryForText", "text", "france", "exact", "yes", "bes", Consts.NID_LOCATION));
    assertEquals(set(1001, 1002, 1004, 1011), txids("queryForTextAndBe", "text", "paris", "be", CITY));
    assertEquals(set(), txids("queryForTextAndBe", "text", "paris", "be", PLACE));
    assertEquals(set(1001, 1002, 1004, 1011), txids("queryForText_BEM", "text", "par", "be", PLACE));
    assertEquals(set(1001, 1002, 1004, 1011), txids("queryForNakedText", "text", "PARIS"));
    assertEquals(set(PARIS), keys(get("queryForNakedTextNaplex", "text", "paris"), "nid"));
    JsonObject context = get("queryForTextWithContext", "text", "paris");
    assertEquals(set(CITY), keys(context.getAsJsonObject("naplex"), "nid"));
    JsonObject search = get("hypergraphSearchWithRelons", "text", "ance");
    assertEquals(set(FRANCE), keys(search.getAsJsonObject("naplex"), "nid"));
    assertEquals(set(1003), keys(search.getAsJsonObject("narrs"), "txid"));
    assertEquals(3, get("queryForText").get("errorCode").getAsInt());
  }

  @Test
  void identitiesAndUsers() throws Exception {
    assertEquals(set(ALICE), keys(get("queryForIdentity", "text", "lic"), "nid"));
    JsonObject user = get("queryForUser", "nid", ALICE);
    assertEquals("alice", user.get("name").getAsString());
    assertEquals(set(1008, 1009), keys(user.getAsJsonObject("narrs"), "txid"));
    assertEquals("fail", get("queryForUser", "nid", 99).get("status").getAsString());
    assertTrue(get("queryForUser", "nid", "x").get("errorDescription").getAsString().contains("nid"));
  }
}
