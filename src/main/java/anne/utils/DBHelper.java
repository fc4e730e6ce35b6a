/*
 * The hypergraph's common database reads and writes. Neurons are read at their latest version,
 * relons from the relons table or, with the neuron each comes from, from the narr view. A relon
 * written while its transaction is validated gets height -1; updateBlockHeight gives it, and the
 * relons made on its behalf (sys_ref_txid), the block's height once it is mined. A relon whose to
 * is a short text also links its sender to that text's unique anbl string, and keeps the anbl id
 * in to_a. Methods that take a DSLContext join the caller's work; the others open their own
 * through Db.useDSLContext.
 */
package anne.utils;

import anne.db.tables.records.AnneAuthRecord;
import anne.db.tables.records.AnneidRecord;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;

import brs.Transaction;
import brs.db.sql.Db;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static anne.db.tables.Anbl.ANBL;
import static anne.db.tables.Anbls.ANBLS;
import static anne.db.tables.AnneAuth.ANNE_AUTH;
import static anne.db.tables.Anneid.ANNEID;
import static anne.db.tables.Narr.NARR;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

public class DBHelper {

    private static final Logger logger = LoggerFactory.getLogger(DBHelper.class);

    /** Relon type of awareness relons. */
    private static final byte TYPE_AWARENESS = 4;

    /** Longest text that is kept as an anbl string. */
    private static final int MAX_ANBL_LENGTH = 63;

    private static final int MAX_IDENTITY_MATCHES = 100;

    // ---------------------------------------------------------------- timing

    /** Logs how long a query that began at startTime (System.nanoTime) took and how many rows it gave. */
    public static void endTime(long startTime, int rows, String what) {
        long millis = (System.nanoTime() - startTime) / 1000000L;
        logger.debug("{} took {} ms, {} rows", what, millis, rows);
    }

    // ---------------------------------------------------------------- counts

    public static int countNeurons() {
        return Db.useDSLContext(ctx -> ctx.fetchCount(NEURONS, NEURONS.LATEST.isTrue()));
    }

    public static int countRelons() {
        return Db.useDSLContext(ctx -> ctx.fetchCount(RELONS));
    }

    public static int countAwarenessRelons() {
        return Db.useDSLContext(ctx -> ctx.fetchCount(RELONS, RELONS.TYPE.eq(TYPE_AWARENESS)));
    }

    public static boolean relonsHaveRecords() {
        return Db.useDSLContext(ctx -> ctx.fetchExists(RELONS));
    }

    // ---------------------------------------------------------------- neurons

    /** The latest version of the neuron, null when there is none. */
    public static NeuronsRecord getNeuron(Long nid) {
        return Db.useDSLContext(ctx -> getNeuron(ctx, nid));
    }

    public static NeuronsRecord getNeuron(DSLContext ctx, Long nid) {
        return ctx.selectFrom(NEURONS).where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.isTrue()).fetchAny();
    }

    public static boolean nidExists(Long nid) {
        return Db.useDSLContext(ctx -> ctx.fetchExists(NEURONS, NEURONS.NID.eq(nid)));
    }

    /** The neuron's text (its name), null when the neuron does not exist. */
    public static String getTextFromNid(Long nid) {
        NeuronsRecord nr = getNeuron(nid);
        return nr == null ? null : nr.getText();
    }

    public static Long getOwner(Long nid) {
        NeuronsRecord nr = getNeuron(nid);
        return nr == null ? null : nr.getOwnedBy();
    }

    /** The neuron when it is of class be and owned by ANNE. */
    public static NeuronsRecord getAnneNeuronWithBe(Long nid, Long be) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NEURONS)
                .where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.isTrue())
                .and(NEURONS.BE.eq(be)).and(NEURONS.OWNED_BY.eq(Consts.NID_ANNE))
                .fetchAny());
    }

    /** The neuron when it is of class be and owned by one of owned_by. */
    public static NeuronsRecord getNeuronWithBe(Long nid, Long be, Collection<Long> owned_by) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NEURONS)
                .where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.isTrue())
                .and(NEURONS.BE.eq(be)).and(NEURONS.OWNED_BY.in(owned_by))
                .fetchAny());
    }

    /** The nid of the neuron with this text, class and owner, read from the neurons table itself. */
    public static Long getNeuronByTextParentOwner_NOVIEW(DSLContext ctx, String text, Long be, Long owned_by) {
        return ctx.select(NEURONS.NID).from(NEURONS)
                .where(NEURONS.TEXT.eq(text)).and(NEURONS.BE.eq(be)).and(NEURONS.OWNED_BY.eq(owned_by))
                .and(NEURONS.LATEST.isTrue())
                .limit(1)
                .fetchOne(NEURONS.NID);
    }

    /** True when the nid's neuron is of one of the identity classes. */
    public static boolean isAnneIdentity(Long nid) {
        NeuronsRecord nr = getNeuron(nid);
        return nr != null && Consts.IsIdentity_class(nr.getBe());
    }

    /** True for identities, anorgs and the treasury's funds: the keyless ids that may be paid directly. */
    public static boolean isIdentityFundOrAnnorg(Long nid) {
        if (Consts.isTreasuryApproved(nid)) {
            return true;
        }
        NeuronsRecord nr = getNeuron(nid);
        return nr != null && (Consts.IsIdentity_class(nr.getBe()) || Consts.NID_ANORG.equals(nr.getBe()));
    }

    /** Identities whose anbl strings contain text, ignoring case: their nid and the matching string. */
    public static Result<Record2<Long, String>> getIdentity(String text) {
        return Db.useDSLContext(ctx -> {
            Result<Record2<Long, String>> identities = ctx.newResult(ANBLS.NID, ANBLS.ANBLSTR);
            for (Record3<Long, String, Long> match : ctx.select(ANBLS.NID, ANBLS.ANBLSTR, NEURONS.BE)
                    .from(ANBLS)
                    .join(NEURONS).on(NEURONS.NID.eq(ANBLS.NID).and(NEURONS.LATEST.isTrue()))
                    .where(ANBLS.ANBLSTR.containsIgnoreCase(text))
                    .fetch()) {
                if (Consts.IsIdentity_class(match.value3()) && identities.size() < MAX_IDENTITY_MATCHES) {
                    identities.add(ctx.newRecord(ANBLS.NID, ANBLS.ANBLSTR).values(match.value1(), match.value2()));
                }
            }
            return identities;
        });
    }

    /** Adds the identity's counters (anneid) and its class to the JSON. */
    public static void getUserBasics(Long nid, JsonObject userRecord) {
        NeuronsRecord nr = getNeuron(nid);
        if (nr != null && nr.getBe() != null) {
            userRecord.addProperty("be", Convert.toUnsignedLong(nr.getBe()));
        }
        AnneidRecord air = Db.useDSLContext(ctx -> ctx.selectFrom(ANNEID)
                .where(ANNEID.NID.eq(nid)).and(ANNEID.LATEST.isTrue())
                .fetchAny());
        if (air == null) {
            return;
        }
        userRecord.addProperty("did_annex", air.getDidAnnex());
        userRecord.addProperty("got_annexed", air.getGotAnnexed());
        userRecord.addProperty("relons_sponsored", air.getRelonsSponsored());
        userRecord.addProperty("sponsored_neurons", air.getSponsoredNeurons());
        userRecord.addProperty("share_mines", air.getShareMines());
        userRecord.addProperty("blocks_mined", air.getBlocksMined());
        userRecord.addProperty("boostybacks_won", air.getBoostybacksWon());
        userRecord.addProperty("andy_actions", air.getAndyActions());
        userRecord.addProperty("hanais", air.getHanais());
        userRecord.addProperty("awv_rep", air.getAwvRep());
        userRecord.addProperty("awv_rep_neg", air.getAwvRepNeg());
        userRecord.addProperty("awv_role", air.getAwvRole());
    }

    // ---------------------------------------------------------------- narr (relons with their neuron)

    /** The relons from nid, newest first. */
    public static Collection<NarrRecord> getAllOuts(Long nid) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.FROM_NID.eq(nid))
                .orderBy(NARR.HEIGHT.desc())
                .fetch());
    }

    /** The relons from nid, oldest first. */
    public static Collection<NarrRecord> getAllOuts_asc(Long nid) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.FROM_NID.eq(nid))
                .orderBy(NARR.HEIGHT.asc())
                .fetch());
    }

    public static Collection<NarrRecord> getOutsForWalletId(Long nid) {
        return getAllOuts(nid);
    }

    /** The relons from the annode to the user above height. */
    public static Collection<NarrRecord> getAnnodeToMeRelons(Long annode_nid, Long user_nid, Integer height) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.FROM_NID.eq(annode_nid)).and(NARR.TO_A.eq(user_nid))
                .and(NARR.HEIGHT.greaterThan(height))
                .orderBy(NARR.HEIGHT.asc())
                .fetch());
    }

    /** A relon of the neuron whose text is text (ignoring case), of class be and owned by owned_by (any owner when null). */
    public static NarrRecord getNarrByTextAndBe(Long be, String text, Long owned_by) {
        return Db.useDSLContext(ctx -> {
            Condition condition = NARR.BE.eq(be).and(NARR.TEXT.equalIgnoreCase(text));
            if (owned_by != null) {
                condition = condition.and(NARR.OWNED_BY.eq(owned_by));
            }
            return ctx.selectFrom(NARR).where(condition).orderBy(NARR.HEIGHT.asc()).limit(1).fetchOne();
        });
    }

    /** As getNarrByTextAndBe, but the text must match exactly, case included. */
    public static NarrRecord getNarrByTextAndBe_EXACT(Long be, String text, Long owned_by) {
        Collection<NarrRecord> matches = Db.useDSLContext(ctx -> {
            Condition condition = NARR.BE.eq(be).and(NARR.TEXT.eq(text));
            if (owned_by != null) {
                condition = condition.and(NARR.OWNED_BY.eq(owned_by));
            }
            return ctx.selectFrom(NARR).where(condition).orderBy(NARR.HEIGHT.asc()).fetch();
        });
        for (NarrRecord match : matches) {
            if (text.equals(match.getText())) {
                return match;
            }
        }
        return null;
    }

    /** The relons of the anndle neuron whose text is exactly anndle; empty when there is none. */
    public static Collection<NarrRecord> getAnndleAndItsRelons(Long be, String anndle) {
        return Db.useDSLContext(ctx -> {
            Long nid = null;
            for (NeuronsRecord candidate : ctx.selectFrom(NEURONS)
                    .where(NEURONS.BE.eq(be)).and(NEURONS.TEXT.eq(anndle)).and(NEURONS.LATEST.isTrue())
                    .fetch()) {
                if (anndle.equals(candidate.getText())) {
                    nid = candidate.getNid();
                    break;
                }
            }
            if (nid == null) {
                return new ArrayList<NarrRecord>();
            }
            return ctx.selectFrom(NARR).where(NARR.FROM_NID.eq(nid)).orderBy(NARR.HEIGHT.asc()).fetch();
        });
    }

    /** The newest relon from nid with this reln. */
    public static NarrRecord getBe(Long nid, Long reln) {
        return getRelonFromWith(nid, reln);
    }

    /** The newest relon from from_nid with this reln. */
    public static NarrRecord getRelonFromWith(Long from_nid, Long reln) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.FROM_NID.eq(from_nid)).and(NARR.RELN.eq(reln))
                .orderBy(NARR.HEIGHT.desc())
                .limit(1)
                .fetchOne());
    }

    /** The newest relon from from_nid with this reln to to_a. */
    public static NarrRecord getRelonFromWithTo(Long from_nid, Long reln, Long to_a) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.FROM_NID.eq(from_nid)).and(NARR.RELN.eq(reln)).and(NARR.TO_A.eq(to_a))
                .orderBy(NARR.HEIGHT.desc())
                .limit(1)
                .fetchOne());
    }

    /** The first relon with this reln whose to is the text hash. */
    public static NarrRecord getRelonWithRelnToHash(Long reln, String hash) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
                .where(NARR.RELN.eq(reln)).and(NARR.TO_S.eq(hash))
                .orderBy(NARR.HEIGHT.asc())
                .limit(1)
                .fetchOne());
    }

    /** The nid of the file whose fingerprint relon carries finger, null when none does. */
    public static Long getFileNidByFinger(String finger) {
        NarrRecord nr = getRelonWithRelnToHash(Consts.NID_FILE_FINGERPRINT, finger);
        return nr == null ? null : nr.getFromNid();
    }

    public static NarrRecord lookupRelonByTXID_narr(DSLContext ctx, long txid) {
        return ctx.selectFrom(NARR).where(NARR.TRANSACTION_ID.eq(txid)).fetchAny();
    }

    // ---------------------------------------------------------------- relons

    public static RelonsRecord getRelon(Long txid) {
        return Db.useDSLContext(ctx -> lookupRelonByTXID(ctx, txid));
    }

    public static RelonsRecord lookupRelonByTXID(DSLContext ctx, Long txid) {
        return ctx.selectFrom(RELONS).where(RELONS.TRANSACTION_ID.eq(txid)).fetchOne();
    }

    public static boolean txidExists(Long txid) {
        return Db.useDSLContext(ctx -> ctx.fetchExists(RELONS, RELONS.TRANSACTION_ID.eq(txid)));
    }

    /** True when a relon of this type is stored for the transaction. */
    public static boolean txidExists(Long txid, byte type) {
        return Db.useDSLContext(ctx -> ctx.fetchExists(RELONS, RELONS.TRANSACTION_ID.eq(txid).and(RELONS.TYPE.eq(type))));
    }

    /** The to text of the newest relon from from_nid with this reln and type. */
    public static String getToS(Long from_nid, Long reln, byte type) {
        return Db.useDSLContext(ctx -> ctx.select(RELONS.TO_S).from(RELONS)
                .where(RELONS.FROM_NID.eq(from_nid)).and(RELONS.RELN.eq(reln)).and(RELONS.TYPE.eq(type))
                .orderBy(RELONS.HEIGHT.desc())
                .limit(1)
                .fetchOne(RELONS.TO_S));
    }

    /** True when from_nid already has a relon of this type and reln to the same target. */
    public static boolean isDupeRelon(byte type, long from_nid, Long reln, byte to_type, String to) {
        return Db.useDSLContext(ctx -> {
            Condition condition = RELONS.FROM_NID.eq(from_nid).and(RELONS.TYPE.eq(type))
                    .and(RELONS.RELN.eq(reln)).and(RELONS.TO_TYPE.eq(to_type));
            if (Consts.isToA__Type(to_type)) {
                condition = condition.and(RELONS.TO_A.eq(Convert.parseUnsignedLong(to)));
            } else {
                condition = condition.and(RELONS.TO_S.eq(to));
            }
            return ctx.fetchExists(RELONS, condition);
        });
    }

    /** The text of the newest name relon of from_nid other than the excluded one; "" when there is none. */
    public static String getActiveName(DSLContext ctx, long from_nid, long excluded_txid) {
        String name = ctx.select(RELONS.TO_S).from(RELONS)
                .where(RELONS.FROM_NID.eq(from_nid)).and(RELONS.RELN.eq(Consts.NID_NAME))
                .and(RELONS.TYPE.eq((byte) 1)).and(RELONS.TRANSACTION_ID.ne(excluded_txid))
                .orderBy(RELONS.HEIGHT.desc())
                .limit(1)
                .fetchOne(RELONS.TO_S);
        return name == null ? "" : name;
    }

    /**
     * The anbl id of to_s when another relon of from_nid than the excluded one still has to_s as
     * its to; null otherwise.
     */
    public static Long getAnblidIfActiveToS(DSLContext ctx, long from_nid, long excluded_txid, String to_s) {
        boolean active = ctx.fetchExists(RELONS, RELONS.FROM_NID.eq(from_nid)
                .and(RELONS.TO_S.eq(to_s)).and(RELONS.TRANSACTION_ID.ne(excluded_txid)));
        if (!active) {
            return null;
        }
        return ctx.select(ANBL.ANBL_ID).from(ANBL).where(ANBL.ANBLSTR.eq(to_s)).fetchOne(ANBL.ANBL_ID);
    }

    public static void deleteRelon(DSLContext ctx, long txid) {
        ctx.deleteFrom(RELONS).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
    }

    public static void updateSysRefTxid(DSLContext ctx, Long txid, Long sys_ref_txid) {
        ctx.update(RELONS).set(RELONS.SYS_REF_TXID, sys_ref_txid).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
    }

    public static void editAnnodeRelonToS(DSLContext ctx, Long txid, String to_s) {
        ctx.update(RELONS).set(RELONS.TO_S, to_s).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
    }

    /**
     * Gives the transaction's relons still at height -1, and those made on its behalf, the height
     * of the block it was mined in.
     */
    public static void updateBlockHeight(Long txid, int height) {
        Db.useDSLContext(ctx -> {
            ctx.update(RELONS).set(RELONS.HEIGHT, height)
                    .where(RELONS.TRANSACTION_ID.eq(txid).or(RELONS.SYS_REF_TXID.eq(txid)))
                    .and(RELONS.HEIGHT.eq(-1))
                    .execute();
            ctx.update(RELONS_PAYMENT).set(RELONS_PAYMENT.HEIGHT, height)
                    .where(RELONS_PAYMENT.TRANSACTION_ID.eq(txid).or(RELONS_PAYMENT.SYS_REF_TXID.eq(txid)))
                    .and(RELONS_PAYMENT.HEIGHT.eq(-1))
                    .execute();
        });
    }

    // ---------------------------------------------------------------- relon inserts

    /** Stores a relon; a transaction id already stored is left as it is. */
    static void insertRelon(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type,
                            Long to_a, String to_s, int height, Long annies, Long sys_ref_txid, Long relon_sponsor) {
        ctx.insertInto(RELONS)
                .set(RELONS.TRANSACTION_ID, txid)
                .set(RELONS.FROM_NID, from_nid)
                .set(RELONS.TYPE, type)
                .set(RELONS.RELN, reln)
                .set(RELONS.TO_TYPE, to_type)
                .set(RELONS.TO_A, relonToA(ctx, from_nid, type, to_type, to_a, to_s))
                .set(RELONS.TO_S, to_s)
                .set(RELONS.HEIGHT, height)
                .set(RELONS.ANNIES, annies)
                .set(RELONS.SYS_REF_TXID, sys_ref_txid)
                .set(RELONS.RELON_SPONSOR, relon_sponsor)
                .onDuplicateKeyIgnore()
                .execute();
    }

    /** The to_a a relon is stored with: its target id, or the anbl id of an indexable short text. */
    private static Long relonToA(DSLContext ctx, Long from_nid, Byte type, Byte to_type, Long to_a, String to_s) {
        if (Consts.isToA__Type(to_type)) {
            return to_a;
        }
        if (anblable(type, to_type) && to_type < 31 && to_s != null && to_s.length() > 0
                && Consts.isAnblIndexable(to_type) && to_s.length() <= MAX_ANBL_LENGTH) {
            return makeOrGetUniqueAmblStrID(ctx, to_s, from_nid, type);
        }
        return to_a == null || to_a == 0 ? null : to_a;
    }

    public static void insertRelon_at_VALIDATE(DSLContext ctx, SelfRelonAttachment relon, Transaction transaction) {
        insertRelon(ctx, transaction.getId(), transaction.getSenderId(), relon.getType(), relon.getReln(),
                relon.getToType(), relon.getToA(), relon.getToS(), -1, null, null, null);
    }

    public static void insertRelon_at_VALIDATE(SelfRelonAttachment relon, Transaction transaction, long annies) {
        Db.useDSLContext(ctx -> {
            insertRelon(ctx, transaction.getId(), transaction.getSenderId(), relon.getType(), relon.getReln(),
                    relon.getToType(), relon.getToA(), relon.getToS(), -1, annies, null, null);
        });
    }

    /** The maker relon of a make transaction: from the sender to the neuron it made (nid). */
    public static void insertRelon_at_VALIDATE_makehijack(SelfRelonAttachment relon, Transaction transaction, Long nid) {
        insertMakerRelon(relon, transaction, nid, -1, null);
    }

    public static void insertRelon_at_VALIDATE_makehijack_WITH_H(SelfRelonAttachment relon, Transaction transaction, Long nid, int height) {
        insertMakerRelon(relon, transaction, nid, height, null);
    }

    public static void insertRelon_at_VALIDATE_makehijack_with_annies(SelfRelonAttachment relon, Transaction transaction, Long nid, long annies) {
        insertMakerRelon(relon, transaction, nid, -1, annies);
    }

    public static void insertRelon_at_VALIDATE_makehijack_WITH_H_AND_ANNIES(SelfRelonAttachment relon, Transaction transaction, Long nid, int height, long annies) {
        insertMakerRelon(relon, transaction, nid, height, annies);
    }

    private static void insertMakerRelon(SelfRelonAttachment relon, Transaction transaction, Long nid, int height, Long annies) {
        Db.useDSLContext(ctx -> {
            insertRelon(ctx, transaction.getId(), transaction.getSenderId(), relon.getType(), relon.getReln(),
                    (byte) 1, nid, relon.getToS(), height, annies, null, null);
        });
    }

    public static void insertChildRelonFromValidate(DSLContext ctx, ChildRelonAttachment relon, Transaction transaction) {
        insertChildRelonFromValidate_withSYSREFTXID(ctx, relon, transaction, null, null);
    }

    public static void insertChildRelonFromValidate(DSLContext ctx, ChildRelonAttachment relon, Transaction transaction, Long annies) {
        insertChildRelonFromValidate_withSYSREFTXID(ctx, relon, transaction, annies, null);
    }

    public static void insertChildRelonFromValidate_withSYSREFTXID(DSLContext ctx, ChildRelonAttachment relon, Transaction transaction,
                                                                   Long annies, Long sys_ref_txid) {
        insertRelon(ctx, transaction.getId(), relon.getFrom(), relon.getType(), relon.getReln(), relon.getToType(),
                relon.getToA(), relon.getToS(), -1, annies, sys_ref_txid, relon.gethttponly_relonSponsor());
    }

    /** A relon the node makes itself (no transaction of its own), stored at height -1. */
    public static void insertManualStandardRelon(Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long to_a, String to_s) {
        Db.useDSLContext(ctx -> {
            insertRelon(ctx, txid, from_nid, type, reln, to_type, to_a, to_s, -1, null, null, null);
        });
    }

    // ---------------------------------------------------------------- anbl strings

    /** Whether a relon of this type and to type carries its to as text that may become an anbl. */
    public static boolean anblable(Byte type, Byte to_type) {
        return type != null && to_type != null && !Consts.isToA__Type(to_type);
    }

    /**
     * The id of the unique anbl string to_s (made when new), after linking from_nid to it. A
     * string that is a whole number keeps that number as its annum.
     */
    public static Long makeOrGetUniqueAmblStrID(DSLContext ctx, String to_s, Long from_nid, Byte type) {
        Long anbl_id = ctx.select(ANBL.ANBL_ID).from(ANBL).where(ANBL.ANBLSTR.eq(to_s)).fetchOne(ANBL.ANBL_ID);
        if (anbl_id == null) {
            ctx.insertInto(ANBL).set(ANBL.ANBLSTR, to_s).onDuplicateKeyIgnore().execute();
            anbl_id = ctx.select(ANBL.ANBL_ID).from(ANBL).where(ANBL.ANBLSTR.eq(to_s)).fetchOne(ANBL.ANBL_ID);
        }
        Integer annum = null;
        if (to_s.matches("-?[0-9]{1,9}")) {
            annum = Integer.valueOf(to_s);
        }
        ctx.insertInto(ANBLS)
                .set(ANBLS.NID, from_nid)
                .set(ANBLS.ANBL_ID, anbl_id)
                .set(ANBLS.ANBLSTR, to_s)
                .set(ANBLS.ANNUM, annum)
                .set(ANBLS.TYPE, type)
                .onDuplicateKeyIgnore()
                .execute();
        return anbl_id;
    }

    public static String getTextFromAnblId(Long anbl_id) {
        return Db.useDSLContext(ctx -> ctx.select(ANBL.ANBLSTR).from(ANBL).where(ANBL.ANBL_ID.eq(anbl_id)).fetchOne(ANBL.ANBLSTR));
    }

    /** Unlinks nid from the anbl string. */
    public static void deleteANBLELON(DSLContext ctx, Long anbl_id, Long nid) {
        ctx.deleteFrom(ANBLS).where(ANBLS.ANBL_ID.eq(anbl_id)).and(ANBLS.NID.eq(nid)).execute();
    }

    // ---------------------------------------------------------------- AAUTH logins

    public static AnneAuthRecord getAAuthUser(Long nid) {
        return Db.useDSLContext(ctx -> ctx.selectFrom(ANNE_AUTH).where(ANNE_AUTH.NID.eq(nid)).fetchOne());
    }

    /** Stores a first login's session key and returns the stored row. */
    public static AnneAuthRecord insertAnneAuth(Long nid, String encrypted_proof, String proof_nonce,
                                                String encrypted_sk, String nonce, String shared_key) {
        Db.useDSLContext(ctx -> {
            ctx.insertInto(ANNE_AUTH)
                    .set(ANNE_AUTH.NID, nid)
                    .set(ANNE_AUTH.ENCRYPTED_PROOF, encrypted_proof)
                    .set(ANNE_AUTH.PROOF_NONCE, proof_nonce)
                    .set(ANNE_AUTH.ENCRYPTED_SK, encrypted_sk)
                    .set(ANNE_AUTH.NONCE, nonce)
                    .set(ANNE_AUTH.SHARED_KEY, shared_key)
                    .execute();
        });
        return getAAuthUser(nid);
    }

    /** Counts a returning login: one more login, and the next proof id moves on. */
    public static void updateAnneAuth(AnneAuthRecord record) {
        Db.useDSLContext(ctx -> {
            ctx.update(ANNE_AUTH)
                    .set(ANNE_AUTH.LOGINS, ANNE_AUTH.LOGINS.plus(1))
                    .set(ANNE_AUTH.NEXT_PROOF_ID, ANNE_AUTH.NEXT_PROOF_ID.plus(1))
                    .where(ANNE_AUTH.NID.eq(record.getNid()))
                    .execute();
        });
    }
}
