/*
 * What the neuron, relon and lookup routes share. A set of nids is answered as GetAssets answers
 * it, with the neurons' naplex rows and their relons under "narr". The lookup form splits a
 * neuron's relons into "narrs" and its type 4 awareness relons, and adds the payments it sent or
 * received (the keys of APIRFS). Relons are read from narr by a condition, newest first; a relon
 * points at a nid only with an id to type (1 or 2), since to_a holds an anbl id for short texts.
 * A collab is answered with the TRUE, FALSE and DUPE awareness votes cast on its txid.
 */
package anne.http.queries;

import static anne.db.tables.Collab3.COLLAB3;
import static anne.db.tables.Naplex.NAPLEX;
import static anne.db.tables.Narr.NARR;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.db.sql.Db;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

final class Lookups {

  private static final byte TYPE_AWARENESS = 4;

  private Lookups() {}

  /** The neurons of the nids: their naplex rows and all their relons, as GetAssets answers. */
  static JsonObject neurons(Collection<Long> nids) {
    List<Long> unique = new ArrayList<>(new LinkedHashSet<>(nids));
    JsonObject jo = new JsonObject();
    jo.add("narr", JsonHelper.processRelons(NeuronHelper.getAssetRels(unique)));
    jo.add("naplex", JsonHelper.processNAPLEXes(NeuronHelper.getAssets(unique)));
    return jo;
  }

  /**
   * The lookup of nids: naplex and, under "narrs", their relons. With allOuts every relon is in
   * narrs; otherwise the awareness relons stand apart under "awareness" and the payments from or
   * to the nids under "payments".
   */
  static JsonObject lookup(List<Long> nids, boolean allOuts) {
    JsonObject jo = new JsonObject();
    jo.add("naplex", JsonHelper.processNAPLEXes(NeuronHelper.getAssets(nids)));
    Collection<NarrRecord> outs = NeuronHelper.getAssetRels(nids);
    if (allOuts) {
      jo.add("narrs", JsonHelper.processRelons(outs));
      return jo;
    }
    List<NarrRecord> relons = new ArrayList<>();
    List<NarrRecord> awareness = new ArrayList<>();
    for (NarrRecord r : outs) {
      if (r.getType() != null && r.getType() == TYPE_AWARENESS) {
        awareness.add(r);
      } else {
        relons.add(r);
      }
    }
    jo.add("narrs", JsonHelper.processRelons(relons));
    jo.add("awareness", result(JsonHelper.processRelons(awareness)));
    jo.add("payments", result(JsonHelper.processPaymentRelons(Db.useDSLContext(ctx -> ctx.selectFrom(RELONS_PAYMENT)
        .where(RELONS_PAYMENT.FROM_NID.in(nids).or(RELONS_PAYMENT.TO_A.in(nids)))
        .orderBy(RELONS_PAYMENT.HEIGHT.desc())
        .fetch()))));
    return jo;
  }

  /** The array of a list answer. */
  static JsonElement result(JsonElement list) {
    return list.getAsJsonObject().get("result");
  }

  static Collection<NarrRecord> narr(Condition condition) {
    return Db.useDSLContext(ctx -> ctx.selectFrom(NARR).where(condition).orderBy(NARR.HEIGHT.desc()).fetch());
  }

  /** The neurons the relons come from, each once, in the relons' order. */
  static List<Long> fromNids(Collection<NarrRecord> relons) {
    LinkedHashSet<Long> nids = new LinkedHashSet<>();
    for (NarrRecord r : relons) {
      nids.add(r.getFromNid());
    }
    return new ArrayList<>(nids);
  }

  /** The nids of the current neurons that meet the condition on naplex. */
  static List<Long> naplexNids(Condition condition) {
    return Db.useDSLContext(ctx -> ctx.selectDistinct(NAPLEX.NID).from(NAPLEX).where(condition)
        .orderBy(NAPLEX.NID).fetch(NAPLEX.NID));
  }

  /** The nids of the neurons that have a version meeting the condition on neurons. */
  static List<Long> neuronNids(Condition condition) {
    return Db.useDSLContext(ctx -> ctx.selectDistinct(NEURONS.NID).from(NEURONS).where(condition)
        .orderBy(NEURONS.NID).fetch(NEURONS.NID));
  }

  /** Relons whose to is one of the ids (a neuron or a transaction). */
  static Condition toIds(Collection<Long> ids) {
    return NARR.TO_A.in(ids).and(NARR.TO_TYPE.in((byte) 1, (byte) 2));
  }

  /** Relons whose to is this text, or the id it reads as. */
  static Condition toIs(String to) {
    Condition condition = NARR.TO_S.eq(to);
    Long id = Conversions.getSignedLong(to.trim());
    if (id != null) {
      condition = condition.or(toIds(List.of(id)));
    }
    return condition;
  }

  /** The condition narrowed by the optional reln and type parameters. */
  static Condition relnAndType(Condition condition, HttpServletRequest req) throws ParameterException {
    Long reln = Conversions.getNid(req, "reln", false);
    if (reln != null) {
      condition = condition.and(NARR.RELN.eq(reln));
    }
    Integer type = Conversions.getInt(req, "type", false);
    if (type != null) {
      condition = condition.and(NARR.TYPE.eq(type.byteValue()));
    }
    return condition;
  }

  // ---------------------------------------------------------------- collabs

  static Collection<Collab3Record> collabs(Condition condition) {
    return Db.useDSLContext(ctx -> ctx.selectFrom(COLLAB3).where(condition).orderBy(COLLAB3.HEIGHT.desc()).fetch());
  }

  /** A merge request: a collab with the merge reln or of the merger request type. */
  static boolean isMerge(Collab3Record c3) {
    return Consts.NID_MERGE_NEURON.equals(c3.getReln())
        || c3.getCollabType().byteValue() == Collab3Helper.TYPE_MERGER_REQUEST;
  }

  static JsonObject collab(Collab3Record c3) {
    JsonObject jo = new JsonObject();
    jo.addProperty("txid", Conversions.getUnsignedString(c3.getTransactionId()));
    jo.addProperty("from_nid", Conversions.getUnsignedString(c3.getFromNid()));
    jo.addProperty("type", c3.getType());
    jo.addProperty("reln", Conversions.getUnsignedString(c3.getReln()));
    jo.addProperty("to_type", c3.getToType());
    if (Consts.isToA__Type(c3.getToType()) && c3.getToA() != null) {
      jo.addProperty("to_s", Conversions.getUnsignedString(c3.getToA()));
    } else if (c3.getToS() != null) {
      jo.addProperty("to_s", c3.getToS());
    }
    jo.addProperty("collaborator", Conversions.getUnsignedString(c3.getCollaborator()));
    jo.addProperty("host_nid", Conversions.getUnsignedString(c3.getHostNid()));
    if (c3.getBe() != null) {
      jo.addProperty("be", Conversions.getUnsignedString(c3.getBe()));
    }
    jo.addProperty("eval", c3.getEval());
    jo.addProperty("relon_operation", c3.getRelonOperation());
    jo.addProperty("collab_type", c3.getCollabType());
    jo.addProperty("time", c3.getHeight());
    jo.addProperty("votes_true", c3.getVotesTrue());
    jo.addProperty("votes_false", c3.getVotesFalse());
    jo.addProperty("votes_dupe", c3.getVotesDupe());
    return jo;
  }

  /** The collab and, under "awareness", the votes cast on it. */
  static JsonObject collabWithVotes(Collab3Record c3) {
    Collection<NarrRecord> votes = narr(NARR.TYPE.eq(TYPE_AWARENESS)
        .and(toIds(List.of(c3.getTransactionId())))
        .and(NARR.RELN.in(Consts.NID_TRUE, Consts.NID_FALSE, Consts2.NID_DUPE)));
    JsonObject jo = new JsonObject();
    jo.add("collab", collab(c3));
    jo.add("awareness", result(JsonHelper.processRelons(votes)));
    return jo;
  }
}
