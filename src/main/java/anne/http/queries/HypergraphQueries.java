/*
 * What the QueryFor... hypergraph routes share. A relon is read from the NARR view, which carries
 * the relon with the current version of the neuron it comes from: the outs of a neuron are the
 * relons from it, its ins the relons whose to is its nid (to_type 1). Neurons are read from the
 * NAPLEX view. A class filter (the _BEM routes) accepts a neuron whose be, or any class above it
 * on the BELINE view, is the class. A chase follows relons level by level from one neuron, as
 * deep as BELINE follows a class. Relon lists come newest height first.
 */
package anne.http.queries;

import static anne.db.tables.Beline.BELINE;
import static anne.db.tables.Naplex.NAPLEX;
import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

final class HypergraphQueries {

  /** The to_type of a relon whose to is a nid. */
  static final byte TO_NID = 1;

  /** Levels a chase follows at most: the twelve classes BELINE keeps above a neuron's be. */
  static final int CHASE_DEPTH = 12;

  /** Rows a limited route answers when the request names no limit. */
  static final int DEFAULT_LIMIT = 100;

  /** Neurons a text search takes at most. */
  static final int MAX_TEXT_MATCHES = 100;

  private HypergraphQueries() {}

  // ---------------------------------------------------------------- parameters

  /** The nids listed in parameter name ("1,2" or "[1,2]"); a required list must name one. */
  static List<Long> nids(HttpServletRequest req, String name, boolean required) throws ParameterException {
    String list = ParameterParser.getString(req, name, required);
    List<Long> nids = Conversions.getUnsignedLongListFromArrayString(list);
    if (list != null && nids.isEmpty()) {
      throw new ParameterException(JSONResponses.incorrect(name, "lists no nid"));
    }
    return nids;
  }

  /** The positive limit parameter, DEFAULT_LIMIT when it is absent. */
  static int limit(HttpServletRequest req) throws ParameterException {
    Integer limit = Conversions.getInt(req, "limit", false);
    if (limit == null) {
      return DEFAULT_LIMIT;
    }
    if (limit <= 0) {
      throw new ParameterException(JSONResponses.incorrect("limit", "must be above 0"));
    }
    return limit;
  }

  // ---------------------------------------------------------------- conditions on NARR

  static Condition outs(Collection<Long> nids) {
    return NARR.FROM_NID.in(nids);
  }

  static Condition ins(Collection<Long> nids) {
    return NARR.TO_TYPE.eq(TO_NID).and(NARR.TO_A.in(nids));
  }

  /** Keeps only the listed relns, or with excluded every other reln; an empty list keeps all. */
  static Condition relns(Condition where, Collection<Long> relns, boolean excluded) {
    if (relns.isEmpty()) {
      return where;
    }
    return where.and(excluded ? NARR.RELN.notIn(relns) : NARR.RELN.in(relns));
  }

  /** A relon whose to is this text, or this nid or txid when the text is one. */
  static Condition to(String to) {
    Condition where = NARR.TO_S.eq(to);
    Long id = Conversions.getSignedLong(to);
    if (id != null) {
      where = where.or(NARR.TO_TYPE.in((byte) 1, (byte) 2).and(NARR.TO_A.eq(id)));
    }
    return where;
  }

  /** The neuron in field is of class be: be is its be or a class above it on BELINE. */
  static Condition ofClass(Field<Long> field, Long be) {
    Condition line = BELINE.BE.eq(be).or(BELINE.BEM1.eq(be)).or(BELINE.BEM2.eq(be)).or(BELINE.BEM3.eq(be))
        .or(BELINE.BEM4.eq(be)).or(BELINE.BEM5.eq(be)).or(BELINE.BEM6.eq(be)).or(BELINE.BEM7.eq(be))
        .or(BELINE.BEM8.eq(be)).or(BELINE.BEM9.eq(be)).or(BELINE.BEM10.eq(be)).or(BELINE.BEM11.eq(be))
        .or(BELINE.BEM12.eq(be));
    return field.in(DSL.select(BELINE.NID).from(BELINE).where(line));
  }

  // ---------------------------------------------------------------- reads

  static List<NarrRecord> relons(Condition where) {
    return Db.useDSLContext(ctx -> ctx.selectFrom(NARR).where(where).orderBy(NARR.HEIGHT.desc()).fetch());
  }

  static List<NarrRecord> relons(Condition where, int limit) {
    return Db.useDSLContext(ctx -> ctx.selectFrom(NARR).where(where).orderBy(NARR.HEIGHT.desc()).limit(limit).fetch());
  }

  /** The be dimension relons (type 1: name, class or inst, ...) of these neurons, newest first. */
  static List<NarrRecord> beRelons(Collection<Long> nids) {
    return relons(outs(nids).and(NARR.TYPE.eq((byte) 1)));
  }

  /** The neurons of these nids, in the order of the list, each once; unknown nids are left out. */
  static List<NaplexRecord> naplexes(Collection<Long> nids) {
    List<NaplexRecord> neurons = new ArrayList<>();
    if (nids.isEmpty()) {
      return neurons;
    }
    Map<Long, NaplexRecord> byNid = new HashMap<>();
    for (NaplexRecord n : Db.useDSLContext(ctx -> ctx.selectFrom(NAPLEX).where(NAPLEX.NID.in(nids)).fetch())) {
      byNid.put(n.getNid(), n);
    }
    for (Long nid : new LinkedHashSet<>(nids)) {
      NaplexRecord n = byNid.get(nid);
      if (n != null) {
        neurons.add(n);
      }
    }
    return neurons;
  }

  /**
   * The nids of the neurons whose text contains text (equals it with exact), case ignored, and
   * whose be is one of bes when bes names any.
   */
  static List<Long> nidsByText(String text, boolean exact, Collection<Long> bes) {
    Condition where = exact ? NAPLEX.TEXT.equalIgnoreCase(text) : NAPLEX.TEXT.containsIgnoreCase(text);
    if (!bes.isEmpty()) {
      where = where.and(NAPLEX.BE.in(bes));
    }
    Condition match = where;
    return Db.useDSLContext(ctx -> ctx.select(NAPLEX.NID).from(NAPLEX).where(match)
        .orderBy(NAPLEX.HEIGHT.desc()).limit(MAX_TEXT_MATCHES).fetch(NAPLEX.NID));
  }

  /** The nids in to of the relons that name a nid, in their order, each once. */
  static List<Long> tos(Collection<NarrRecord> relons) {
    Set<Long> tos = new LinkedHashSet<>();
    for (NarrRecord r : relons) {
      if (r.getToA() != null && r.getToType() != null && r.getToType() == TO_NID) {
        tos.add(r.getToA());
      }
    }
    return new ArrayList<>(tos);
  }

  /**
   * Relons reached from start: level gives the condition on the relons of the nids reached so far,
   * and each relon found brings in the neuron at its other end (its from, or its to when that is a
   * nid) for the next level. Every relon is answered once; a neuron is never visited twice.
   */
  static List<NarrRecord> chase(Long start, Function<Collection<Long>, Condition> level) {
    List<NarrRecord> found = new ArrayList<>();
    Set<Long> txids = new HashSet<>();
    Set<Long> seen = new HashSet<>(Collections.singleton(start));
    List<Long> current = Collections.singletonList(start);
    for (int depth = 0; depth < CHASE_DEPTH && !current.isEmpty(); depth++) {
      List<Long> next = new ArrayList<>();
      for (NarrRecord r : relons(level.apply(current))) {
        if (!txids.add(r.getTransactionId())) {
          continue;
        }
        found.add(r);
        if (seen.add(r.getFromNid())) {
          next.add(r.getFromNid());
        }
        if (r.getToType() != null && r.getToType() == TO_NID && r.getToA() != null && seen.add(r.getToA())) {
          next.add(r.getToA());
        }
      }
      current = next;
    }
    return found;
  }
}
