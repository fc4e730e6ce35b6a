package anne.http.queries;

import static anne.db.tables.Account.ACCOUNT;
import static anne.db.tables.Anneid.ANNEID;
import static anne.db.tables.Neurons.NEURONS;
import static anne.http.queries.QueryWorld.id;
import static anne.http.queries.QueryWorld.ids;
import static anne.http.queries.QueryWorld.neuron;
import static anne.http.queries.QueryWorld.relon;
import static anne.http.queries.QueryWorld.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.net.NetworkParametersAnneTestnet;
import anne.utils.ANNEIDHelper;
import anne.utils.APLEXHelper;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.exceptions.AE_HTTP;

import brs.db.sql.Db;
import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ANNEID, ANNEX, AWARVU, rich list, APLEX and NAPLEX routes over the running API. */
class IdentityStatsQueriesTest {

  static final long ANN = 6001, BEA = 6002, CAL = 6003, DAN = 6004, CITY = 6100, ROME = 6101, OSLO = 6102, COLLAB = 6300;

  private static QueryWorld world;

  @BeforeAll
  static void start() throws Exception {
    Map<String, APIServlet.HttpRequestHandler> routes = new HashMap<>();
    routes.put("getANNEID", new GetANNEID());
    routes.put("getANNEID_historic", new GetANNEID_historic());
    routes.put("getANNEID_ranks", new GetANNEID_ranks());
    routes.put("getANNEID_stat", new GetANNEID_stat());
    routes.put("getAnneidXLeaders", new GetAnneidXLeaders());
    routes.put("getANNEXWhales", new GetANNEXWhales());
    routes.put("getANNEXWhalesNaplex", new GetANNEXWhalesNaplex());
    routes.put("getAwarvuSummaryFor", new GetAwarvuSummaryFor());
    routes.put("getAwarvuMetaSummary", new GetAwarvuMetaSummary());
    routes.put("getRichlist", new GetRichList());
    routes.put("getAplex", new GetAplex());
    routes.put("getAplexDebug", new GetAplexDebug());
    routes.put("getMySponsoredNaplex", new GetMySponsoredNaplex());
    routes.put("getNaplexByClass", new GetNaplexByClass());
    routes.put("getTopXAnnexByLevel", new GetTopXAnnexByLevel());
    world = new QueryWorld("anne_test_identitystats", routes);
    new NetworkParametersAnneTestnet().ensureAnneRanksView();

    anneid(ANN, 10, false, 2, 0, 0, "p");
    anneid(ANN, 20, true, 5, 0, 3, "j");
    anneid(BEA, 15, true, 1, 4, 0, "p");
    neuron(ANN, "ann", Consts.NID_ID_INDIV, ANN, null, 5);
    neuron(BEA, "bea", Consts.NID_ID_INDIV, BEA, null, 6);
    neuron(ROME, "Rome", CITY, Consts.NID_ANNE, ANN, 20);
    neuron(OSLO, "Oslo", CITY, Consts.NID_ANNE, BEA, 21);
    Db.useDSLContext(ctx -> {
      ctx.update(NEURONS).set(NEURONS.PRICE_LVL, 3).where(NEURONS.NID.eq(ROME)).execute();
      ctx.update(NEURONS).set(NEURONS.PRICE_LVL, 1).where(NEURONS.NID.eq(OSLO)).execute();
      Collab3Helper.insertNewCollab3(ctx, COLLAB, ROME, (byte) 1, Consts.NID_AKA, (byte) 7, null, "Roma", ANN,
          Consts.NID_ANNE, CITY, null, null, null);
      APLEXHelper.incrimentAPLEX(ctx, (byte) 1, Consts.NID_INST, CITY, (byte) 1);
      APLEXHelper.incrimentAPLEX(ctx, (byte) 1, Consts.NID_INST, CITY, (byte) 1);
      APLEXHelper.incrimentAPLEX(ctx, (byte) 1, Consts.NID_NAME, null, (byte) 7);
    });
    relon(6201, ANN, 4, Consts.NID_TRUE, 2, COLLAB, null, 30);
    relon(6202, BEA, 4, Consts.NID_FALSE, 2, COLLAB, null, 31);
    relon(6203, ANN, 4, Consts.NID_TRUE, 2, 6301L, null, -1);
    account(BEA, 1, false, 100);
    account(BEA, 9, true, 900);
    account(ANN, 9, true, 500);
    account(CAL, 9, true, 0);
  }

  @AfterAll
  static void stop() throws Exception {
    world.close();
  }

  private static void anneid(long nid, int height, boolean latest, int didAnnex, int blocksMined, int awvRep, String role) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(ANNEID).set(ANNEID.NID, nid).set(ANNEID.HEIGHT, height).set(ANNEID.LATEST, latest)
          .set(ANNEID.DID_ANNEX, didAnnex).set(ANNEID.BLOCKS_MINED, blocksMined).set(ANNEID.AWV_REP, awvRep)
          .set(ANNEID.AWV_ROLE, role).execute();
    });
  }

  private static void account(long nid, int height, boolean latest, long balance) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(ACCOUNT).set(ACCOUNT.ID, nid).set(ACCOUNT.HEIGHT, height).set(ACCOUNT.LATEST, latest)
          .set(ACCOUNT.CREATION_HEIGHT, 1).set(ACCOUNT.BALANCE, balance).execute();
    });
  }

  private static JsonObject get(String query) throws Exception {
    return world.get("requestType=" + query);
  }

  /** The values of key in the result array, in order. */
  private static List<String> list(JsonObject jo, String key) {
    List<String> list = new ArrayList<>();
    for (JsonElement e : (JsonArray) jo.get("result")) {
      list.add(e.getAsJsonObject().get(key).getAsString());
    }
    return list;
  }

  private static JsonObject first(JsonObject jo) {
    return jo.getAsJsonArray("result").get(0).getAsJsonObject();
  }

  @Test
  void getANNEIDAnswersTheLatestRow() throws Exception {
    JsonObject ann = first(get("getANNEID&nid=" + id(ANN)));
    assertEquals(5, ann.get("did_annex").getAsInt());
    assertEquals("j", ann.get("awv_role").getAsString());
    assertEquals("error", get("getANNEID&nid=" + id(CAL)).get("status").getAsString());
  }

  @Test
  void aFirstMinedBlockIsKeptOnTheNewIdentity() throws Exception {
    Db.useDSLContext(ctx -> {
      ANNEIDHelper.incrimentBlocksMined(ctx, DAN, 40);
    });
    assertEquals(1, first(get("getANNEID&nid=" + id(DAN))).get("blocks_mined").getAsInt());
  }

  @Test
  void aMissingNidIsRefused() throws Exception {
    JsonObject jo = get("getANNEID");
    assertEquals(AE_HTTP.INCORRECT_PARAMETER, jo.get("errorCode").getAsInt());
    assertTrue(jo.get("errorDescription").getAsString().contains("nid"));
  }

  @Test
  void getANNEIDHistoricAnswersTheRowsAboveTheHeight() throws Exception {
    assertEquals(List.of("20", "10"), list(get("getANNEID_historic&nid=" + id(ANN)), "height"));
    assertEquals(List.of("20"), list(get("getANNEID_historic&nid=" + id(ANN) + "&height=10"), "height"));
  }

  @Test
  void getANNEIDRanksRanksAmongTheLatestRows() throws Exception {
    assertEquals(1, first(get("getANNEID_ranks&nid=" + id(ANN))).get("rank_did_annex").getAsInt());
    assertEquals(2, first(get("getANNEID_ranks&nid=" + id(BEA))).get("rank_did_annex").getAsInt());
  }

  @Test
  void leaderboardsRankTheLatestRows() throws Exception {
    assertEquals(List.of(id(ANN), id(BEA)), list(get("getANNEID_stat&anneidstat=did_annex"), "user_nid"));
    assertEquals("bad", get("getANNEID_stat&anneidstat=nope").get("status").getAsString());
    JsonObject all = get("getAnneidXLeaders&limit=5");
    assertTrue(list(all, "anneidstat").contains("solo"));
    assertEquals(List.of(id(ANN)), list(get("getANNEXWhales&limit=1"), "nid"));
    assertEquals(List.of(id(ANN), id(BEA)), list(get("getANNEXWhalesNaplex"), "nid"));
  }

  @Test
  void awarvuSummariesCountTheMinedVotes() throws Exception {
    JsonObject ann = get("getAwarvuSummaryFor&nid=" + id(ANN));
    assertEquals(1, ann.get("votes_true").getAsInt());
    assertEquals(1, ann.get("votes").getAsInt());
    assertEquals(3, ann.get("awv_rep").getAsInt());
    assertEquals(1, ann.get("collabs_pending").getAsInt());
    JsonObject meta = get("getAwarvuMetaSummary");
    assertEquals(2, meta.get("votes").getAsInt());
    assertEquals(2, meta.get("voters").getAsInt());
    assertEquals(1, meta.get("justices").getAsInt());
    assertEquals(1, meta.get("collabs_pending").getAsInt());
  }

  @Test
  void getRichlistRanksTheLatestBalances() throws Exception {
    JsonObject jo = get("getRichlist");
    assertEquals(List.of(id(BEA), id(ANN)), list(jo, "nid"));
    assertEquals(900, first(jo).get("balanceANNIES").getAsLong());
  }

  @Test
  void aplexCountsEachPattern() throws Exception {
    JsonObject inst = first(get("getAplex&reln=" + id(Consts.NID_INST)));
    assertEquals(2, inst.get("cnt").getAsInt());
    assertEquals(id(CITY), inst.get("to_a").getAsString());
    assertEquals(2, get("getAplexDebug").get("results").getAsInt());
  }

  @Test
  void naplexBySponsorClassAndAnnexLevel() throws Exception {
    assertEquals(ids(ROME), values(get("getMySponsoredNaplex&nid=" + id(ANN)).get("result"), "nid"));
    assertEquals(ids(ROME, OSLO), values(get("getNaplexByClass&class_nid=" + id(CITY)).get("result"), "nid"));
    assertEquals(List.of(id(ROME)), list(get("getTopXAnnexByLevel&limit=1"), "nid"));
  }
}
