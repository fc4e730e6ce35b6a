package anne.http.queries;

import static anne.http.queries.QueryWorld.id;
import static anne.http.queries.QueryWorld.neuron;
import static anne.http.queries.QueryWorld.relon;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.ANNE;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.exceptions.AE_HTTP;

import brs.BlockchainImpl;
import brs.TransactionType;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.store.AccountStore;
import brs.db.store.BlockchainStore;
import brs.db.store.Dbs;
import brs.http.APIServlet;
import brs.services.impl.AccountServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The NUMINER routes over the running API: numes won per round and holder, and the races. */
class NuminerQueriesTest {

  static final long CREATOR = 7001, ENTRANT = 7002, LIMITED = 7101, OPEN = 7102;
  static final long HOLDER1 = 7301, HOLDER2 = 7302, FULL = 7401, MINI = 7402, MINI2 = 7403;

  private static QueryWorld world;

  @BeforeAll
  static void start() throws Exception {
    Map<String, APIServlet.HttpRequestHandler> routes = new HashMap<>();
    routes.put("getNuminerXLeaders", new GetNuminerXLeaders());
    routes.put("getNuminerUserRanks", new GetNuminerUserRanks());
    routes.put("getNuminerSummary", new GetNuminerSummary());
    routes.put("getNuminerRoundSummary", new GetNuminerRoundSummary());
    routes.put("getNuminerRace", new GetNuminerRace());
    routes.put("getNuminerRaces", new GetNuminerRaces());
    routes.put("getMyNuminerRaces", new GetMyNuminerRaces());
    world = new QueryWorld("anne_test_numinerqueries", routes);

    // the chain and the accounts as ANNE.loadANNODE joins them, on an empty chain (height 0)
    Dbs dbs = Db.getDbsByDatabaseType();
    AccountStore accounts = new AccountStore(new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
    TransactionType.init(new AccountServiceImpl(accounts));
    blockchain().set(null, new BlockchainImpl(dbs.getTransactionDb(), dbs.getBlockDb(),
        new BlockchainStore(dbs.getBlockDb(), accounts), null));

    neuron(LIMITED, "limited race", Consts2.NID_NUMINER_RACETYPE_LIMITED, Consts.NID_ANNE, CREATOR, 40);
    neuron(OPEN, "open race", Consts2.NID_NUMINER_RACETYPE_OPEN, Consts.NID_ANNE, Consts.NID_ANNE, 41);
    relon(7201, LIMITED, 7, Consts2.NID_ENTRY_AMOUNT, 4, null, "1000000", 0);
    relon(7202, LIMITED, 7, Consts2.NID_NUMBER_OF_PLAYERS_REQUIRED, 4, null, "3", 0);
    relon(7203, LIMITED, 7, Consts2.NID_NUMINER_RACE_ENTRY, 1, CREATOR, null, 0);
    relon(7204, LIMITED, 7, Consts2.NID_NUMINER_RACE_ENTRY, 1, ENTRANT, null, -1);
    relon(7205, OPEN, 7, Consts2.NID_NUMINER_RACE_ENTRY, 1, ENTRANT, null, 0);

    neuron(FULL, "FULL Nume 456789", Consts2.NID_NUME, Consts.NID_ANNE, HOLDER1, 50);
    neuron(MINI, "MINI Nume 789", Consts2.NID_NUME, Consts.NID_ANNE, HOLDER1, 50);
    neuron(MINI2, "MINI Nume 123", Consts2.NID_NUME, Consts.NID_ANNE, HOLDER2, 60);
    relon(7501, FULL, 1, Consts2.NID_NUME_TYPE, 1, Consts.NID_NUMINER_FULL_WINNER, null, 50);
    relon(7502, MINI, 1, Consts2.NID_NUME_TYPE, 1, Consts.NID_NUMINER_PARTIAL_MINI_SHARE, null, 50);
    relon(7503, MINI2, 1, Consts2.NID_NUME_TYPE, 1, Consts.NID_NUMINER_PARTIAL_MINI_SHARE, null, 60);
    relon(7504, HOLDER2, 7, Consts.NID_NUMINER_ENTRY, 1, HOLDER1, null, 60);
  }

  @AfterAll
  static void stop() throws Exception {
    blockchain().set(null, null);
    world.close();
  }

  private static Field blockchain() throws Exception {
    Field blockchain = ANNE.class.getDeclaredField("blockchain");
    blockchain.setAccessible(true);
    return blockchain;
  }

  private static JsonObject get(String query) throws Exception {
    return world.get("requestType=" + query);
  }

  /** The values of key in the array, in order. */
  private static List<String> list(JsonElement array, String key) {
    List<String> list = new ArrayList<>();
    for (JsonElement e : (JsonArray) array) {
      list.add(e.getAsJsonObject().get(key).getAsString());
    }
    return list;
  }

  @Test
  void leadersAndRanksCountTheNumesHeld() throws Exception {
    JsonObject leaders = get("getNuminerXLeaders&limit=5");
    assertEquals(List.of(id(HOLDER1), id(HOLDER2)), list(leaders.get("result"), "user_nid"));
    assertEquals(1, leaders.getAsJsonArray("result").get(0).getAsJsonObject().get("full").getAsInt());
    JsonObject ranks = get("getNuminerUserRanks&nid=" + id(HOLDER2));
    assertEquals(1, ranks.get("numes").getAsInt());
    assertEquals(2, ranks.get("rank_numes").getAsInt());
    assertEquals(1, ranks.get("rank_mini").getAsInt());
    assertEquals(2, ranks.get("total_holders").getAsInt());
  }

  @Test
  void roundsAreTheBlocksNumesWereWonIn() throws Exception {
    JsonObject summary = get("getNuminerSummary&limit=1");
    assertEquals(List.of("60"), list(summary.get("result"), "height"));
    JsonObject round = get("getNuminerRoundSummary&height=50");
    assertEquals(1, round.get("full").getAsInt());
    assertEquals(2, round.get("numes").getAsInt());
    assertEquals(List.of(id(FULL), id(MINI)), list(round.get("result"), "nid"));
    assertEquals(1, get("getNuminerRoundSummary&height=60").get("entries").getAsInt());
  }

  @Test
  void aMissingHeightIsRefused() throws Exception {
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, get("getNuminerRoundSummary").get("errorCode").getAsInt());
  }

  @Test
  void getNuminerRaceAnswersTheRaceAsItStands() throws Exception {
    JsonObject race = get("getNuminerRace&race_nid=" + id(LIMITED)).getAsJsonObject("race");
    List<String> entrants = new ArrayList<>();
    race.getAsJsonArray("entrants").forEach(e -> entrants.add(e.getAsString()));
    assertEquals(List.of(id(CREATOR), id(ENTRANT)), entrants);
    assertEquals(3, race.get("players_required").getAsInt());
    assertEquals("open", race.get("status_text").getAsString());
    assertEquals(4, get("getNuminerRace&race_nid=" + id(CREATOR)).get("errorCode").getAsInt());
  }

  @Test
  void raceListsAnswerTheRacesNewestFirst() throws Exception {
    assertEquals(List.of(id(OPEN), id(LIMITED)), list(get("getNuminerRaces").get("result"), "race_nid"));
    assertEquals(List.of(id(LIMITED)), list(get("getMyNuminerRaces&nid=" + id(CREATOR)).get("result"), "race_nid"));
    assertEquals(List.of(id(OPEN), id(LIMITED)), list(get("getMyNuminerRaces&nid=" + id(ENTRANT)).get("result"), "race_nid"));
  }
}
