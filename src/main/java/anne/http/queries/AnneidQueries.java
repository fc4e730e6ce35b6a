/*
 * What the ANNEID and AWARVU routes share. An identity's ANNEID row holds its counters (annexes
 * made and suffered, relons and neurons sponsored, blocks and share mines, boostybacks won, andy
 * actions, hanais) and its worldview standing (awv_rep, awv_rep_neg, awv_role, "j" for a justice);
 * one row per nid is the latest, the older rows are its history. Rows, like every ranked list of
 * these routes, are answered as {"status": "good", "result": [...], "results": n}, ids as unsigned
 * text. The worldview (AWARVU) summaries count the awareness votes: type 4 relons with a TRUE,
 * FALSE or DUPE reln, to the txid of the collab they judge.
 */
package anne.http.queries;

import static anne.db.tables.Anneid.ANNEID;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.AnneidRecord;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

import org.jooq.Condition;
import org.jooq.Record2;
import org.jooq.impl.DSL;

final class AnneidQueries {

  private AnneidQueries() {}

  /** The latest ANNEID row of nid, null when the identity has none yet. */
  static AnneidRecord latest(Long nid) {
    return Db.useDSLContext(ctx -> ctx.selectFrom(ANNEID).where(ANNEID.NID.eq(nid)).and(ANNEID.LATEST.isTrue()).fetchAny());
  }

  static JsonObject record(AnneidRecord air) {
    JsonObject jo = new JsonObject();
    jo.addProperty("nid", Conversions.getUnsignedString(air.getNid()));
    jo.addProperty("height", air.getHeight());
    jo.addProperty("latest", air.getLatest());
    jo.addProperty("did_annex", air.getDidAnnex());
    jo.addProperty("got_annexed", air.getGotAnnexed());
    jo.addProperty("relons_sponsored", air.getRelonsSponsored());
    jo.addProperty("sponsored_neurons", air.getSponsoredNeurons());
    jo.addProperty("blocks_mined", air.getBlocksMined());
    jo.addProperty("share_mines", air.getShareMines());
    jo.addProperty("boostybacks_won", air.getBoostybacksWon());
    jo.addProperty("andy_actions", air.getAndyActions());
    jo.addProperty("hanais", air.getHanais());
    jo.addProperty("awv_rep", air.getAwvRep());
    jo.addProperty("awv_rep_neg", air.getAwvRepNeg());
    jo.addProperty("awv_role", air.getAwvRole());
    return jo;
  }

  static JsonObject records(Collection<AnneidRecord> airs) {
    JsonArray result = new JsonArray();
    for (AnneidRecord air : airs) {
      result.add(record(air));
    }
    return results(result);
  }

  /** A list answer in the shape ANNEIDHelper gives its leaderboards; the ranked routes share it. */
  static JsonObject results(JsonArray result) {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.add("result", result);
    jo.addProperty("results", result.size());
    return jo;
  }

  /** The answer for a nid with no ANNEID row, as ANNEIDHelper.getRanksForNid gives it. */
  static JsonObject notFound(Long nid) {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "error");
    jo.addProperty("message", "NID " + Conversions.getUnsignedString(nid) + " not found");
    return jo;
  }

  /**
   * Adds the mined awareness votes that meet voters: votes_true, votes_false, votes_dupe, their
   * sum as votes, and the number of distinct voters.
   */
  static void votes(JsonObject jo, Condition voters) {
    Condition votes = voters.and(RELONS.TYPE.eq((byte) 4))
        .and(RELONS.RELN.in(Consts.NID_TRUE, Consts.NID_FALSE, Consts2.NID_DUPE))
        .and(RELONS.HEIGHT.ge(0));
    Collection<Record2<Long, Integer>> counts = Db.useDSLContext(ctx -> ctx.select(RELONS.RELN, DSL.count())
        .from(RELONS).where(votes).groupBy(RELONS.RELN).fetch());
    int yes = 0, no = 0, dupe = 0;
    for (Record2<Long, Integer> r : counts) {
      if (Consts.NID_TRUE.equals(r.value1())) {
        yes = r.value2();
      } else if (Consts.NID_FALSE.equals(r.value1())) {
        no = r.value2();
      } else {
        dupe = r.value2();
      }
    }
    int distinct = Db.useDSLContext(ctx -> ctx.select(DSL.countDistinct(RELONS.FROM_NID))
        .from(RELONS).where(votes).fetchOne(0, int.class));
    jo.addProperty("votes_true", yes);
    jo.addProperty("votes_false", no);
    jo.addProperty("votes_dupe", dupe);
    jo.addProperty("votes", yes + no + dupe);
    jo.addProperty("voters", distinct);
  }
}
