/*
 * What the NUMINER routes share. A round is a block: a share miner whose nid's tail shows in the
 * block id wins a nume there, a neuron whose NID_NUME_TYPE relon, mined at the block's height,
 * points at its tier (full, big, mid or mini), as NuminerHelper counts them; its sponsor holds it
 * (the winner, until it is sold). Counts per tier are answered as full, big, mid, mini and their
 * sum numes. A race is a neuron whose be is a race type, answered as NuMinerRace.getJSON gives it.
 */
package anne.http.queries;

import static anne.db.tables.Naplex.NAPLEX;
import static anne.db.tables.Narr.NARR;

import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.NuMinerRace;

import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.Record3;
import org.jooq.impl.DSL;

final class NuminerQueries {

  /** The tiers, longest match first, and their names in answers. */
  static final List<Long> TIERS = List.of(Consts.NID_NUMINER_FULL_WINNER, Consts.NID_NUMINER_PARTIAL_BIG_SHARE,
      Consts.NID_NUMINER_PARTIAL_MID_SHARE, Consts.NID_NUMINER_PARTIAL_MINI_SHARE);
  static final String[] TIER_NAMES = {"full", "big", "mid", "mini"};

  private NuminerQueries() {}

  /** The mined tier relons of the numes, with their nume neuron (NARR). */
  static Condition numes() {
    return NARR.RELN.eq(Consts2.NID_NUME_TYPE).and(NARR.TO_A.in(TIERS)).and(NARR.HEIGHT.ge(0));
  }

  /** The numes meeting where, counted per tier for each value of key, in the order of the rows. */
  static <K> Map<K, int[]> countsBy(Field<K> key, Condition where) {
    Map<K, int[]> counts = new LinkedHashMap<>();
    for (Record3<K, Long, Integer> r : Db.useDSLContext(ctx -> ctx.select(key, NARR.TO_A, DSL.count())
        .from(NARR).where(numes()).and(where).groupBy(key, NARR.TO_A).orderBy(key).fetch())) {
      counts.computeIfAbsent(r.value1(), k -> new int[TIERS.size()])[TIERS.indexOf(r.value2())] = r.value3();
    }
    return counts;
  }

  static int total(int[] counts) {
    int total = 0;
    for (int c : counts) {
      total += c;
    }
    return total;
  }

  static void addCounts(JsonObject jo, int[] counts) {
    for (int i = 0; i < TIER_NAMES.length; i++) {
      jo.addProperty(TIER_NAMES[i], counts[i]);
    }
    jo.addProperty("numes", total(counts));
  }

  /** The holders of numes and their counts, the most numes first, then the better tiers. */
  static List<Map.Entry<Long, int[]>> holders() {
    List<Map.Entry<Long, int[]>> holders = new ArrayList<>(countsBy(NARR.SPONSORED_BY, NARR.SPONSORED_BY.isNotNull()).entrySet());
    holders.sort((a, b) -> {
      int c = Integer.compare(total(b.getValue()), total(a.getValue()));
      for (int i = 0; c == 0 && i < TIERS.size(); i++) {
        c = Integer.compare(b.getValue()[i], a.getValue()[i]);
      }
      return c != 0 ? c : a.getKey().compareTo(b.getKey());
    });
    return holders;
  }

  /** The races meeting where on NAPLEX, newest first, up to limit, as NuMinerRace reads them now. */
  static JsonObject races(Condition where, Integer limit) {
    Condition races = NAPLEX.BE.in(Consts2.NID_NUMINER_RACETYPE_LIMITED, Consts2.NID_NUMINER_RACETYPE_OPEN).and(where);
    List<Long> nids = Db.useDSLContext(ctx -> ctx.select(NAPLEX.NID).from(NAPLEX).where(races)
        .orderBy(NAPLEX.HEIGHT.desc(), NAPLEX.NID).limit(limit == null ? Integer.MAX_VALUE : limit).fetch(NAPLEX.NID));
    JsonArray result = new JsonArray();
    for (Long nid : nids) {
      JsonElement race = new NuMinerRace(nid, true).getJSON();
      if (race != null) {
        result.add(race);
      }
    }
    return AnneidQueries.results(result);
  }
}
