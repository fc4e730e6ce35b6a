package anne.http.queries;

import static anne.db.tables.Collab3.COLLAB3;
import static anne.db.tables.Lnots.LNOTS;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.Block;
import anne.neurons.NeuronAnndle;
import anne.neurons.NeuronPerson;
import anne.net.NetworkParametersBase;
import anne.props.Props;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.Account;
import brs.Generator;
import brs.Transaction;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.http.API;
import brs.http.APIServlet;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A small hypergraph in a MariaDB database of its own (127.0.0.1:3306, root, no password), and the
 * API answering the given routes over HTTP, registered by name as adjustAPIs registers them.
 */
final class QueryWorld {

  static final long ADA = 1001, BDAY = 1002, ACME = 1003, ACME_INC = 1004, USER = 2001;
  static final long FRANCE = 3001, PARIS = 3002, EUROPE = 3003, ANNDLE = 4001, BLOG = 4002, PROJECT = 5001;
  static final long NAME_TX = 101, BDAY_TX = 102, COLLAB = 9001, MERGE = 9002, PAYMENT = 8001, MADE_FOR = 7001;

  private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
  private static final HttpClient client = HttpClient.newHttpClient();

  private final String database;
  private final API api;
  private final int port;

  static class Network extends NetworkParametersBase {
    private final Map<String, APIServlet.HttpRequestHandler> routes;

    Network(Map<String, APIServlet.HttpRequestHandler> routes) {
      this.routes = routes;
    }

    @Override
    public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet servlet) {
      super.adjustAPIs(apis, generator, servlet);
      routes.forEach((name, handler) -> {
        if (servlet.addRoute(name)) apis.put(name, handler);
      });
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

  QueryWorld(String database, Map<String, APIServlet.HttpRequestHandler> routes) throws Exception {
    this.database = database;
    dropDatabase();
    Properties db = new Properties();
    db.setProperty("DB.Url", SERVER + database);
    db.setProperty("DB.Username", "root");
    db.setProperty("DB.Password", "");
    Db.init(new PropertyServiceImpl(db), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));

    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Properties settings = new Properties();
    settings.setProperty(Props.API_SERVER.getName(), "true");
    settings.setProperty(Props.API_LISTEN.getName(), "127.0.0.1");
    settings.setProperty(Props.API_PORT.getName(), String.valueOf(port));
    settings.setProperty(Props.API_UI_DIR.getName(), Files.createTempDirectory("ui").toString());
    api = new API(null, null, null, null, null, null, null, new PropertyServiceImpl(settings), null, null, null,
        null, null, null, new Network(routes));
  }

  void close() throws Exception {
    api.shutdown();
    Db.shutdown();
    dropDatabase();
  }

  private void dropDatabase() throws Exception {
    try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
      stmt.executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
    }
  }

  HttpResponse<byte[]> raw(String query) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api?" + query)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
  }

  /** A GET of another path of the same server, such as /files/... */
  HttpResponse<byte[]> path(String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
    return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
  }

  JsonObject get(String query) throws Exception {
    HttpResponse<byte[]> response = raw(query);
    assertEquals(200, response.statusCode());
    return JsonParser.parseString(new String(response.body(), "UTF-8")).getAsJsonObject();
  }

  static String id(long nid) {
    return Conversions.getUnsignedString(nid);
  }

  /** The values of key in the objects of the array. */
  static Set<String> values(JsonElement array, String key) {
    Set<String> values = new HashSet<>();
    for (JsonElement e : (JsonArray) array) {
      values.add(e.getAsJsonObject().get(key).getAsString());
    }
    return values;
  }

  static Set<String> ids(long... nids) {
    Set<String> ids = new HashSet<>();
    for (long nid : nids) {
      ids.add(id(nid));
    }
    return ids;
  }

  static void neuron(long nid, String text, Long be, Long owned_by, Long sponsored_by, int height) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(NEURONS).set(NEURONS.NID, nid).set(NEURONS.HEIGHT, height).set(NEURONS.LATEST, true)
          .set(NEURONS.TEXT, text).set(NEURONS.BE, be).set(NEURONS.OWNED_BY, owned_by)
          .set(NEURONS.SPONSORED_BY, sponsored_by).set(NEURONS.NTYPE, (byte) 1).set(NEURONS.CONFIRMED, (byte) 1)
          .execute();
    });
  }

  static void relon(long txid, long from, int type, Long reln, int to_type, Long to_a, String to_s, int height) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(RELONS).set(RELONS.TRANSACTION_ID, txid).set(RELONS.FROM_NID, from).set(RELONS.TYPE, (byte) type)
          .set(RELONS.RELN, reln).set(RELONS.TO_TYPE, (byte) to_type).set(RELONS.TO_A, to_a).set(RELONS.TO_S, to_s)
          .set(RELONS.HEIGHT, height)
          .execute();
    });
  }

  private static void collab(long txid, long from, Long reln, int to_type, Long to_a, String to_s, Long be,
                             byte collab_type, int votes_true, int votes_false) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(COLLAB3).set(COLLAB3.TRANSACTION_ID, txid).set(COLLAB3.FROM_NID, from).set(COLLAB3.TYPE, (byte) 1)
          .set(COLLAB3.RELN, reln).set(COLLAB3.TO_TYPE, (byte) to_type).set(COLLAB3.TO_A, to_a).set(COLLAB3.TO_S, to_s)
          .set(COLLAB3.COLLABORATOR, USER).set(COLLAB3.HOST_NID, Consts.NID_ANNE).set(COLLAB3.BE, be)
          .set(COLLAB3.COLLAB_TYPE, collab_type).set(COLLAB3.HEIGHT, 25)
          .set(COLLAB3.VOTES_TRUE, votes_true).set(COLLAB3.VOTES_FALSE, votes_false)
          .execute();
    });
  }

  private static void lnot(long txid, Long to_nid, String msg) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(LNOTS).set(LNOTS.TRANSACTION_ID, txid).set(LNOTS.ASSET_NID, ADA).set(LNOTS.TO_NID, to_nid)
          .set(LNOTS.FROM_NID, USER).set(LNOTS.MSG, msg).execute();
    });
  }

  /**
   * Ada, a person born on a date neuron, and a fan who sponsors her and votes; Acme and the
   * company it asks to be merged into; Paris in France and Europe; a sub anndle; a dev fund
   * project with two grants; a collab, a payment and notes.
   */
  static void build() {
    Long anne = Consts.NID_ANNE;
    neuron(ADA, "Ada Lovelace", Consts.NID_PERSON, anne, USER, 10);
    neuron(BDAY, "1815-12-10", Consts.NID_DATE_GREGORIAN, anne, null, 0);
    neuron(ACME, "Acme", Consts.NID_COMPANY, anne, USER, 12);
    neuron(ACME_INC, "Acme Inc", Consts.NID_COMPANY, anne, null, 13);
    neuron(USER, "ada_fan", Consts.NID_ID_INDIV, USER, null, 5);
    neuron(FRANCE, "France", Consts.NID_LOCATION, anne, null, 0);
    neuron(PARIS, "Paris", Consts.NID_LOCATION, anne, USER, 20);
    neuron(EUROPE, "Europe", Consts.NID_LOCATION, anne, null, 0);
    neuron(ANNDLE, "anne", Consts.NID_ANNDLE, anne, null, 3);
    neuron(BLOG, "blog", NeuronAnndle.NID_SUBANNDLE, anne, null, 4);
    neuron(PROJECT, "pigeon", Consts2.NID_ADF_PROJECT, anne, null, 1);

    relon(NAME_TX, ADA, 1, Consts.NID_NAME, 7, null, "Ada Lovelace", 10);
    relon(BDAY_TX, ADA, 1, NeuronPerson.NID_BIRTHDAY, 1, BDAY, null, 11);
    relon(111, ADA, 0, Consts.NID_DESC, 8, null, "made on behalf of another transaction", 12);
    Db.useDSLContext(ctx -> {
      ctx.update(RELONS).set(RELONS.SYS_REF_TXID, MADE_FOR).where(RELONS.TRANSACTION_ID.eq(111L)).execute();
    });
    relon(103, PARIS, 1, Consts.NID_CONSTITUENT_OF, 1, FRANCE, null, 20);
    relon(104, FRANCE, 3, Consts.NID_CONSTITUENT, 1, PARIS, null, 20);
    relon(105, PARIS, 1, Consts2.NID_PART_OF, 1, EUROPE, null, 21);
    relon(106, BLOG, 1, NeuronAnndle.NID_SUBANNDLE_OF, 1, ANNDLE, null, 4);
    relon(107, USER, 4, Consts.NID_TRUE, 2, COLLAB, null, 25);
    relon(108, USER, 4, Consts.NID_FALSE, 2, MERGE, null, 26);
    relon(109, Consts.NID_ANNE_DEV_FUND, 7, PROJECT, 7, null, "250", 30);
    relon(110, Consts.NID_ANNE_DEV_FUND, 7, PROJECT, 7, null, "500", 31);
    relon(112, ACME, 1, Consts.NID_INST, 1, Consts.NID_COMPANY, null, 12);
    relon(113, BDAY, 1, Consts.NID_INST, 1, Consts.NID_DATE_GREGORIAN, null, 0);

    collab(COLLAB, ADA, Consts.NID_AKA, 7, null, "Ada", Consts.NID_PERSON, Collab3Helper.TYPE_RELON, 2, 0);
    collab(MERGE, ACME, Consts.NID_MERGE_NEURON, 1, ACME_INC, null, Consts.NID_COMPANY, Collab3Helper.TYPE_MERGER_REQUEST, 1, 1);

    Db.useDSLContext(ctx -> {
      ctx.insertInto(RELONS_PAYMENT).set(RELONS_PAYMENT.TRANSACTION_ID, PAYMENT).set(RELONS_PAYMENT.FROM_NID, USER)
          .set(RELONS_PAYMENT.TYPE, (byte) 1).set(RELONS_PAYMENT.RELN, Consts.NID_ANNIES)
          .set(RELONS_PAYMENT.TO_TYPE, (byte) 1).set(RELONS_PAYMENT.TO_A, ADA).set(RELONS_PAYMENT.HEIGHT, 12)
          .set(RELONS_PAYMENT.ANNIES, 500L).set(RELONS_PAYMENT.SYS_REF_TXID, MADE_FOR)
          .execute();
    });

    lnot(NAME_TX, USER, "an offer on Ada");
    lnot(BDAY_TX, null, "for everyone");
    lnot(112, ACME, "for someone else");
  }
}
