/*
 * Relons the node writes on its own account rather than from a transaction's attachment: the
 * relons a new neuron is built from (insertNodeRelon, with the real transaction as sys_ref_txid),
 * the payments the chain makes (block rewards, mining and prize payouts, grace payments), which go
 * to the payment relons, and the hypergraph's own trackers (boosty difficulty, moonth counts, the
 * last known start and shutdown of this annode). Relons written while a transaction is validated
 * get height -1 until it is mined; inserts without a height of their own take the height of the
 * highest stored block.
 */
package anne.utils;

import anne.db.tables.records.RelonsRecord;

import brs.db.sql.Db;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;

import static anne.db.tables.Block.BLOCK;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

public class DBHelperInternal {

    /** Relon type of the hypergraph's own tracking relons. */
    private static final byte TYPE_SYS = 0;

    /** To type of a relon whose to is a name or number kept as text. */
    private static final byte TO_TYPE_TEXT = 7;

    private static int currentHeight(DSLContext ctx) {
        Integer height = ctx.select(DSL.max(BLOCK.HEIGHT)).from(BLOCK).fetchOne(0, Integer.class);
        return height == null ? 0 : height;
    }

    // ---------------------------------------------------------------- neuron building relons

    /** A relon of a neuron being made by the transaction sys_ref_txid; height -1 until it is mined. */
    public static void insertNodeRelon(DSLContext ctx, Long sys_ref_txid, Long txid, Long from_nid, byte type,
                                       Long reln, byte to_type, Long to_a, String to_s, String source) {
        DBHelper.insertRelon(ctx, txid, from_nid, type, reln, to_type, to_a, to_s, -1, null, sys_ref_txid, null);
    }

    /** As insertNodeRelon, at a known height (a revalidation puts back what the chain already holds). */
    public static void insertNodeRelon_fixer(DSLContext ctx, Long sys_ref_txid, Long txid, Long from_nid, byte type,
                                             Long reln, byte to_type, Long to_a, String to_s, int height) {
        DBHelper.insertRelon(ctx, txid, from_nid, type, reln, to_type, to_a, to_s, height, null, sys_ref_txid, null);
    }

    /** Sets the height of a relon written at validation once its transaction is mined. */
    public static void fixRelonsAtMining(DSLContext ctx, Long txid, int height) {
        ctx.update(RELONS).set(RELONS.HEIGHT, height).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
    }

    /** Gives the relons of nid still at height -1 the height it was mined at. */
    public static void updateInternalNegativeOneHeights(Long nid, int height) {
        Db.useDSLContext(ctx -> {
            ctx.update(RELONS).set(RELONS.HEIGHT, height)
                    .where(RELONS.FROM_NID.eq(nid)).and(RELONS.HEIGHT.eq(-1))
                    .execute();
        });
    }

    /** Once, after the preload: what the preload wrote at height -1 belongs to height 0. */
    public static void prepInceptionMusts() {
        Db.useDSLContext(ctx -> {
            ctx.update(RELONS).set(RELONS.HEIGHT, 0).where(RELONS.HEIGHT.eq(-1)).execute();
            ctx.update(RELONS_PAYMENT).set(RELONS_PAYMENT.HEIGHT, 0).where(RELONS_PAYMENT.HEIGHT.eq(-1)).execute();
            ctx.update(NEURONS).set(NEURONS.HEIGHT, 0).where(NEURONS.HEIGHT.eq(-1)).execute();
        });
    }

    // ---------------------------------------------------------------- payments

    /** A block reward or mining payout at height, stored with the payment relons. */
    public static void insertMININGNodeRelon_withAnnies(int height, Long hg_dependency_txid, Long txid, Long from_nid,
                                                        byte type, Long reln, byte to_type, Long to_a, String to_s, Long annies) {
        Db.useDSLContext(ctx -> {
            PaymentRelonsHelper.insertPaymentRelon_reroute_annies(ctx, txid, from_nid, type, reln, to_type, to_a, to_s,
                    height, hg_dependency_txid, annies);
        });
    }

    /** As insertMININGNodeRelon_withAnnies, returning the payment as a relon record. */
    public static RelonsRecord insertMININGNodeRelon_withAnnies2(int height, Long hg_dependency_txid, Long txid, Long from_nid,
                                                                 byte type, Long reln, byte to_type, Long to_a, String to_s, Long annies) {
        return Db.useDSLContext(ctx -> PaymentRelonsHelper.insertPaymentRelon_reroute_annies_rs_ret(ctx, txid, from_nid,
                type, reln, to_type, to_a, to_s, height, hg_dependency_txid, annies, null));
    }

    public static void insertMININGNodeRelon_withAnniesAndSysRef(int height, Long hg_dependency_txid, Long txid, Long from_nid,
                                                                 byte type, Long reln, byte to_type, Long to_a, String to_s,
                                                                 Long annies, Long sys_ref_txid) {
        Db.useDSLContext(ctx -> {
            PaymentRelonsHelper.insertPaymentRelon_reroute_annies_sr(ctx, txid, from_nid, type, reln, to_type, to_a, to_s,
                    height, hg_dependency_txid, annies, sys_ref_txid);
        });
    }

    /** A payment made on behalf of sys_ref_txid, at the current height. */
    public static void insertNodeRelonWithRefAndAnnies(Long hg_dependency_txid, Long txid, Long from_nid, byte type, Long reln,
                                                       byte to_type, Long to_a, String to_s, Long sys_ref_txid, Long annies) {
        Db.useDSLContext(ctx -> {
            PaymentRelonsHelper.insertPaymentRelon_reroute_annies_sr(ctx, txid, from_nid, type, reln, to_type, to_a, to_s,
                    currentHeight(ctx), hg_dependency_txid, annies, sys_ref_txid);
        });
    }

    public static void insertNodeRelonWithRefAndAnnies(int height, Long hg_dependency_txid, Long txid, Long from_nid, byte type,
                                                       Long reln, byte to_type, Long to_a, String to_s, Long sys_ref_txid, Long annies) {
        Db.useDSLContext(ctx -> {
            PaymentRelonsHelper.insertPaymentRelon_reroute_annies_sr(ctx, txid, from_nid, type, reln, to_type, to_a, to_s,
                    height, hg_dependency_txid, annies, sys_ref_txid);
        });
    }

    /** A grace payment at height, joining the caller's work. */
    public static void insertGRACENodeRelon_withSysRef(DSLContext ctx, int height, Long txid, Long from_nid, byte type,
                                                       Long reln, byte to_type, Long to_a, String to_s,
                                                       Long sys_ref_txid, Long annies) {
        PaymentRelonsHelper.insertPaymentRelon_reroute_annies_sr(ctx, txid, from_nid, type, reln, to_type, to_a, to_s,
                height, null, annies, sys_ref_txid);
    }

    // ---------------------------------------------------------------- the hypergraph's trackers

    /** The relon (txid TheMother.boostyD_TXID) whose text holds the boosty difficulty. */
    public static void makeBoostyDifficultyRelon(DSLContext ctx, int difficulty) {
        DBHelper.insertRelon(ctx, TheMother.boostyD_TXID, TheMother.NID_HG_TRACKER, TYPE_SYS,
                TheMother.NID_HG_BOOSTY_DIFFICULTY, TO_TYPE_TEXT, null, String.valueOf(difficulty),
                currentHeight(ctx), null, null, null);
    }

    private static Long moonthTxid(int moonthCycle, String what) {
        return Conversions.getSeededLongFromString("moonth" + moonthCycle + what);
    }

    /**
     * Records at the start of a moonth the hypergraph's neuron and relon counts and the unique
     * broadcasting annodes of the moonth before, one tracker relon each.
     */
    public static void makeMoonthTracker(DSLContext ctx, int moonthCycle, int countNeurons, int countRelons, Integer ubas) {
        int height = currentHeight(ctx);
        DBHelper.insertRelon(ctx, moonthTxid(moonthCycle, "neurons"), TheMother.NID_MOONTH, TYPE_SYS,
                TheMother.NID_HG_TOTAL_NEURONS, TO_TYPE_TEXT, null, String.valueOf(countNeurons), height, null, null, null);
        DBHelper.insertRelon(ctx, moonthTxid(moonthCycle, "relons"), TheMother.NID_MOONTH, TYPE_SYS,
                TheMother.NID_HG_TOTAL_RELONS, TO_TYPE_TEXT, null, String.valueOf(countRelons), height, null, null, null);
        if (ubas != null) {
            DBHelper.insertRelon(ctx, moonthTxid(moonthCycle, "ubas"), TheMother.NID_MOONTH, TYPE_SYS,
                    TheMother.NID_HG_TRACKER, TO_TYPE_TEXT, null, String.valueOf(ubas), height, null, null, null);
        }
    }

    /** The unique broadcasting annodes makeMoonthTracker recorded for the moonth, null when it has none. */
    public static Integer getLastMoonthUniqueBAsfromHG(int moonthCycle) {
        RelonsRecord tracker = Db.useDSLContext(ctx -> DBHelper.lookupRelonByTXID(ctx, moonthTxid(moonthCycle, "ubas")));
        return tracker == null || tracker.getToS() == null ? null : Integer.valueOf(tracker.getToS());
    }

    /** Keeps one relon per annode and reln (start or shutdown) whose text is the time it last happened. */
    public static void makeLastKnownAnnodeStartRelon(long annode_nid, Long reln) {
        Long txid = Conversions.getSeededLongFromString(annode_nid + "lka" + reln);
        String now = String.valueOf(System.currentTimeMillis());
        Db.useDSLContext(ctx -> {
            int height = currentHeight(ctx);
            ctx.insertInto(RELONS)
                    .set(RELONS.TRANSACTION_ID, txid)
                    .set(RELONS.FROM_NID, annode_nid)
                    .set(RELONS.TYPE, TYPE_SYS)
                    .set(RELONS.RELN, reln)
                    .set(RELONS.TO_TYPE, TO_TYPE_TEXT)
                    .set(RELONS.TO_S, now)
                    .set(RELONS.HEIGHT, height)
                    .onDuplicateKeyUpdate()
                    .set(RELONS.TO_S, now)
                    .set(RELONS.HEIGHT, height)
                    .execute();
        });
    }
}
