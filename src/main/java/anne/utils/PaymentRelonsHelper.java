/*
 * Writes and reads rows of the RELONS_PAYMENT table through jOOQ and converts them into
 * RelonsRecord objects. The insertBroadcastPay overloads open their own context from Db. They
 * record a payment seen before it is in a block, with height -1, and then register the txid in the
 * mempool height tracker. The _reroute family takes the caller's DSLContext, so its inserts join
 * whatever transaction the caller is running, and it stores an explicit height and dependency
 * txid. Every insert uses onConflictDoNothing, so a row whose key already exists is skipped
 * without an error. The readers filter by sender, by target, by txid or by the booty criteria.
 */
package anne.utils;

import anne.ANNE;
import anne.db.tables.records.RelonsPaymentRecord;
import anne.db.tables.records.RelonsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.db.sql.Db;

import java.util.Collection;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

/**
 * Stateless static helper; all shared state lives in the database and in the ANNE and
 * NetworkParametersAnneBase singletons it calls.
 */
public class PaymentRelonsHelper {

    /**
     * Used only by the two paged readers, which log their query parameters and result count at
     * info level.
     */
    private static final Logger logger = LoggerFactory.getLogger(PaymentRelonsHelper.class);


    /**
     * Inserts a broadcast payment without a system reference txid; it mirrors the overload below
     * it, so any change to the toA resolution or the column list should be made in both. The
     * database insert, the live-only debug print and the mempool registration run in that order.
     * The mempool step runs even when the insert was skipped as a conflict.
     */
    public static void insertBroadcastPay(Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long to_a, String to_s, Long annies) {
        Db.useDSLContext(ctx -> {
            Long toA = to_a;
            // toA stays as passed unless all of these hold: DBHelper.anblable accepts the type
            // pair, to_type is below 31, to_s is non-empty, at most 63 characters, and its to_type
            // is indexable. For example, to_s "abc" with an accepted to_type of 5 is replaced by
            // the id that makeOrGetUniqueAmblStrID returns for that string, sender and type.
            if (DBHelper.anblable(type,to_type)){
                if (to_type<31) {
                    if (to_s != null && to_s.length()>0 && Consts.isAnblIndexable(to_type) && to_s.length()<=63) {
                        // Runs on the same ctx as the insert below, so the string-id lookup or
                        // creation and the payment row share one connection.
                        toA = DBHelper.makeOrGetUniqueAmblStrID(ctx, to_s, from_nid, type);
                    }
                }
            }
            // HEIGHT is written as -1 and RORIGIN as 1. Together these mark a row that comes from
            // a broadcast and is not yet tied to a block height. to_s is stored as given even when
            // it was also turned into toA.
            ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.ANNIES,
                        RELONS_PAYMENT.RORIGIN
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s,-1, annies,(byte)1)
                .onConflictDoNothing()
                .execute();
        });
        // The colour print goes only to the neuro-stream pane, and only once the blockchain
        // processor reports live. This keeps the pane quiet during catch-up.
        if (ANNE.getBlockchainProcessor().isLive() && CDEBUG.canNeuroStream()) {
            CDEBUG.print2ColorWithPane(CDEBUG.instance.neuroStreamJTP,
                    CDEBUG.WHITE, "insertBroadcastPay",
                    CDEBUG.YELLOW, txid+"");
        }
        // Records the txid against the node's current height, read after the insert has finished,
        // in the shared mempool_txht tracker.
        NetworkParametersAnneBase.getInstance().mempool_txht.addTxH(txid, ANNE.getHeight());
    }

    /**
     * Same as the overload above, but it also stores sys_ref_txid in SYS_REF_TXID. ANNIES and
     * RORIGIN are written the same way.
     */
    public static void insertBroadcastPay(Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long to_a, String to_s, Long annies,Long sys_ref_txid) {
        Db.useDSLContext(ctx -> {
            Long toA = to_a;
            if (DBHelper.anblable(type,to_type)){
                if (to_type<31) {
                    if (to_s != null && to_s.length()>0 && Consts.isAnblIndexable(to_type) && to_s.length()<=63) {
                        toA = DBHelper.makeOrGetUniqueAmblStrID(ctx, to_s, from_nid, type);
                    }
                }
            }
            // The column list and the values list are matched by position, so the sys_ref_txid
            // value must stay last, after the rorigin byte.
            ctx.insertInto(RELONS_PAYMENT,
                    RELONS_PAYMENT.TRANSACTION_ID,
                                           RELONS_PAYMENT.FROM_NID,
                                           RELONS_PAYMENT.TYPE,
                                           RELONS_PAYMENT.RELN,
                                           RELONS_PAYMENT.TO_TYPE,
                                           RELONS_PAYMENT.TO_A,
                                           RELONS_PAYMENT.TO_S,
                                           RELONS_PAYMENT.HEIGHT,
                                           RELONS_PAYMENT.ANNIES,
                                           RELONS_PAYMENT.RORIGIN,
                                            RELONS_PAYMENT.SYS_REF_TXID
            )
                    .values(txid, from_nid, type, reln, to_type, toA, to_s,-1, annies,(byte)1,sys_ref_txid)
                    .onConflictDoNothing()
                    .execute();
        });
        // Identical logging and mempool registration to the first overload. A conflicting txid is
        // still registered.
        if (ANNE.getBlockchainProcessor().isLive() && CDEBUG.canNeuroStream()) {
            CDEBUG.print2ColorWithPane(CDEBUG.instance.neuroStreamJTP,
                    CDEBUG.WHITE, "insertBroadcastPay",
                    CDEBUG.YELLOW, txid+"");
        }
        NetworkParametersAnneBase.getInstance().mempool_txht.addTxH(txid, ANNE.getHeight());
    }


    /**
     * Inserts a relon at a known height h with a dependency txid, using the caller's context.
     * Unlike the broadcast path, it does no string-to-id resolution, so toA must already be the
     * final value. It does not set ANNIES, RORIGIN or SYS_REF_TXID.
     */
    public static void insertPaymentRelon_reroute(DSLContext ctx,Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid) {
        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s,h, hg_dependency_txid)
                .onConflictDoNothing()
                .execute();
    }

    /**
     * Variant of the insert above that also stores sys_ref_txid. ANNIES and RELON_SPONSOR are left
     * out of the insert.
     */
    public static void insertPaymentRelon_reroute_sysreftxid(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long sys_ref_txid) {
        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                RELONS_PAYMENT.SYS_REF_TXID
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s,h, hg_dependency_txid,sys_ref_txid)
                .onConflictDoNothing()
                .execute();
    }

    /**
     * Variant that stores an annies amount but no system reference or sponsor. Otherwise it
     * behaves like the plain reroute insert.
     */
    public static void insertPaymentRelon_reroute_annies(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long annies) {
        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                        RELONS_PAYMENT.ANNIES
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s,h, hg_dependency_txid,annies)
                .onConflictDoNothing()
                .execute();
    }


    /**
     * Variant that stores both annies and sys_ref_txid. The order of the last two values must
     * match the order of the last two columns.
     */
    public static void insertPaymentRelon_reroute_annies_sr(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long annies, Long sys_ref_txid) {
        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                        RELONS_PAYMENT.ANNIES,
                        RELONS_PAYMENT.SYS_REF_TXID
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s, h, hg_dependency_txid, annies, sys_ref_txid)
                .onConflictDoNothing()
                .execute();
    }


    /**
     * Variant that stores annies and a relon sponsor. It sets the same columns as the _ret variant
     * below, which should stay in step with it, but it returns nothing.
     */
    public static void insertPaymentRelon_reroute_annies_rs(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long annies,Long relon_sponsor) {

        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                        RELONS_PAYMENT.ANNIES,
                        RELONS_PAYMENT.RELON_SPONSOR
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s, h, hg_dependency_txid, annies,relon_sponsor)
                .onConflictDoNothing()
                .execute();
    }


    /**
     * Same insert as the _rs variant, but it hands back the row as a RelonsRecord. A caller can
     * tell a fresh insert from a conflict: returning() with fetchAny() gives the inserted row, or
     * null when onConflictDoNothing skipped it.
     */
    public static RelonsRecord insertPaymentRelon_reroute_annies_rs_ret(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long annies,Long relon_sponsor) {
        RelonsPaymentRecord rpr = ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                        RELONS_PAYMENT.ANNIES,
                        RELONS_PAYMENT.RELON_SPONSOR
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s, h, hg_dependency_txid, annies,relon_sponsor)
                .onConflictDoNothing()
                .returning()
                .fetchAny();

        // Non-null only when this call inserted the row. A pre-existing row with the same key is
        // never read back here.
        if (rpr != null){
            return relonsRecordFromPaymentRecord(rpr);
        } else {
            return null;
        }
    }

    /**
     * Variant that stores sys_ref_txid and a relon sponsor but no annies amount.
     */
    public static void insertPaymentRelon_reroute_sr_rs(DSLContext ctx, Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long toA, String to_s, int h, Long hg_dependency_txid,Long sys_ref_txid,Long relon_sponsor) {

        ctx.insertInto(RELONS_PAYMENT,
                        RELONS_PAYMENT.TRANSACTION_ID,
                        RELONS_PAYMENT.FROM_NID,
                        RELONS_PAYMENT.TYPE,
                        RELONS_PAYMENT.RELN,
                        RELONS_PAYMENT.TO_TYPE,
                        RELONS_PAYMENT.TO_A,
                        RELONS_PAYMENT.TO_S,
                        RELONS_PAYMENT.HEIGHT,
                        RELONS_PAYMENT.HG_DEPENDENCY_TXID,
                        RELONS_PAYMENT.SYS_REF_TXID,
                        RELONS_PAYMENT.RELON_SPONSOR
                )
                .values(txid, from_nid, type, reln, to_type, toA, to_s, h, hg_dependency_txid, sys_ref_txid,relon_sponsor)
                .onConflictDoNothing()
                .execute();
    }



    /**
     * Records a share-mining payout as a relon, using its own context. The txid is built from the
     * share itself, so replaying the same share produces the same key and is caught as a
     * duplicate, not stored twice.
     */
    public static void insertShareMiningRelon(int height, int share_int,Long smnid,Long submitting_annode,Long annies_cut) {

        // deterministic id derived from the share data, so a repeated share hits the conflict
        Long txid_emulated = Conversions.getSeededLongFromString(height+"sm"+share_int+smnid+annies_cut);

        // to_s and sys_ref_txid are inserted as explicit nulls. The sender, type and to_type are
        // fixed literals. Height is the share's height and not -1, so these rows are never treated
        // as pending broadcasts.
        Db.useDSLContext(ctx -> {
            int isShareRow = ctx.insertInto(RELONS_PAYMENT,
                    RELONS_PAYMENT.TRANSACTION_ID,
                    RELONS_PAYMENT.FROM_NID,
                    RELONS_PAYMENT.TYPE,
                    RELONS_PAYMENT.RELN,
                    RELONS_PAYMENT.TO_TYPE,
                    RELONS_PAYMENT.TO_A,
                    RELONS_PAYMENT.TO_S,
                    RELONS_PAYMENT.HEIGHT,
                    RELONS_PAYMENT.SYS_REF_TXID,
                    RELONS_PAYMENT.RELON_SPONSOR,
                    RELONS_PAYMENT.ANNIES
                )


                .values(txid_emulated,
                        7777089034065106708L,
                        (byte) 17,
                        Consts.NID_BLOCK_SHARE_WINNER,
                        (byte) 1,
                        smnid,
                        null,
                        height,
                        null,
                        submitting_annode,
                        annies_cut
                )

                            .onConflictDoNothing()
                            .execute();

            // execute() returns the number of inserted rows, which is 1 for a new share and 0 when
            // the conflict skipped it. Only the 0 case is counted as a duplicate internal relon
            // skip.
            if (isShareRow != 1){
                ANNE.getBlockchainProcessor().OPT_TRACK.addDupeInternalRelonSkip();
            }
        });
    }


    /**
     * Same insert as insertShareMiningRelon, but it returns the stored row as a RelonsRecord, or
     * null when the share was already present. The duplicate counter is not updated on this path.
     */
    public static RelonsRecord insertShareMiningRelon2(int height, int share_int,Long smnid,Long submitting_annode,Long annies_cut) {

        // The seed string is the plain concatenation of the parts. For example, height 100,
        // share_int 3, smnid 55 and annies_cut 1000 give "100sm3551000", and the same inputs
        // always yield the same txid.
        Long txid_emulated = Conversions.getSeededLongFromString(height+"sm"+share_int+smnid+annies_cut);

        // Db.useDSLContext passes the lambda's return value through, so the record or null is
        // built inside the context and returned after it closes.
        RelonsRecord r = Db.useDSLContext(ctx -> {
            int isShareRow = ctx.insertInto(RELONS_PAYMENT,
                            RELONS_PAYMENT.TRANSACTION_ID,
                            RELONS_PAYMENT.FROM_NID,
                            RELONS_PAYMENT.TYPE,
                            RELONS_PAYMENT.RELN,
                            RELONS_PAYMENT.TO_TYPE,
                            RELONS_PAYMENT.TO_A,
                            RELONS_PAYMENT.TO_S,
                            RELONS_PAYMENT.HEIGHT,
                            RELONS_PAYMENT.SYS_REF_TXID,
                            RELONS_PAYMENT.RELON_SPONSOR,
                            RELONS_PAYMENT.ANNIES
                    )


                    .values(txid_emulated,
                            7777089034065106708L,
                            (byte) 17,
                            Consts.NID_BLOCK_SHARE_WINNER,
                            (byte) 1,
                            smnid,
                            null,
                            height,
                            null,
                            submitting_annode,
                            annies_cut
                    )

                    .onConflictDoNothing()
                    .execute();

            // The row is re-selected by txid on the same ctx only after a successful insert. This
            // lets columns filled by the database, such as FIRSTSEEN_TIS, appear in the returned
            // record.
            if (isShareRow > 0) {
                SelectConditionStep<RelonsPaymentRecord> request = ctx.selectFrom(RELONS_PAYMENT)
                        .where(RELONS_PAYMENT.TRANSACTION_ID.eq(txid_emulated));
                RelonsPaymentRecord rr = request
                        .fetchAny();
                return relonsRecordFromPaymentRecord(rr);
            } else {
                return null;
            }
        });
        return r;
    }


    /**
     * Pages through payments whose TO_A equals to_a and whose height is strictly greater than
     * height, newest first. Passing height -2 includes the -1 broadcast rows, while height -1
     * excludes them. offset counts rows, not pages.
     */
    public static Collection<RelonsPaymentRecord> getAllPaymentIns(Long to_a, int height,
                                                                        int limit, int offset) {
        Collection<RelonsPaymentRecord> rez = Db.useDSLContext(ctx -> ctx.selectFrom(RELONS_PAYMENT)
                .where(RELONS_PAYMENT.TO_A.eq(to_a)
                        .and(RELONS_PAYMENT.HEIGHT.greaterThan(height)))
                .orderBy(RELONS_PAYMENT.HEIGHT.desc())
                .limit(limit)
                .offset(offset)
                .fetch());


        // Logs the size of the page just returned, not the total number of matching rows.
        logger.info("(getAllPaymentIns) to_a {}, height {} limit {} offset {} results: {}"
                , to_a, height, limit, offset, rez.size());

        return rez;
    }


    /**
     * Fetches every payment row whose txid is in the list, with no ordering. Missing txids simply
     * produce no row, and an empty list gives an empty result, because jOOQ renders an empty IN as
     * a false condition.
     */
    public static Collection<RelonsPaymentRecord> getAllPaymentsByTXID(List<Long> txids) {
        Collection<RelonsPaymentRecord> dbRecords = null;
        dbRecords = Db.useDSLContext(ctx -> {
            SelectConditionStep<RelonsPaymentRecord> request = ctx.selectFrom(RELONS_PAYMENT)
                    .where(RELONS_PAYMENT.TRANSACTION_ID.in(txids));
            return request.fetch();
        });
        return dbRecords;
    }

    /**
     * Counts rows where nid is either the sender or the TO_A target. A row matching both is
     * counted once, since this counts rows and not matches.
     */
    public static int countPaymentRelons(Long nid) {
        return Db.useDSLContext(ctx -> ctx.fetchCount(RELONS_PAYMENT, RELONS_PAYMENT.FROM_NID.eq(nid)
                                            .or(RELONS_PAYMENT.TO_A.eq(nid))));
    }

    /**
     * Counts every row in the table, including broadcast rows at height -1.
     */
    public static int countPaymentRelons() {
        return Db.useDSLContext(ctx -> ctx.fetchCount(RELONS_PAYMENT));
    }

    /**
     * Returns all type 17 rows sent from NID_GHOSTNET with reln NID_GHOST_MINE_BOOTY at or above
     * height. Unlike the paged readers, the height bound here is inclusive, and there is no
     * ordering or limit.
     */
    public static Collection<RelonsPaymentRecord> getBootyPaymentRelons(int height) {
        Collection<RelonsPaymentRecord> rez = Db.useDSLContext(ctx -> ctx.selectFrom(RELONS_PAYMENT)
                .where(RELONS_PAYMENT.FROM_NID.eq(Consts2.NID_GHOSTNET)
                        .and(RELONS_PAYMENT.RELN.eq(Consts2.NID_GHOST_MINE_BOOTY))
                        .and(RELONS_PAYMENT.TYPE.eq((byte)17))
                        .and(RELONS_PAYMENT.HEIGHT.greaterOrEqual(height)))
                .fetch());
        return rez;
    }

    /**
     * Outgoing counterpart of getAllPaymentIns: it filters on FROM_NID, with the same strict
     * height bound, newest-first order and limit/offset paging.
     */
    public static Collection<RelonsPaymentRecord> getAllPayments(Long nid, int height, int limit, int offset) {
        Collection<RelonsPaymentRecord> rez = Db.useDSLContext(ctx -> ctx.selectFrom(RELONS_PAYMENT)
                .where(RELONS_PAYMENT.FROM_NID.eq(nid)
                        .and(RELONS_PAYMENT.HEIGHT.greaterThan(height)))
                .orderBy(RELONS_PAYMENT.HEIGHT.desc())
                .limit(limit)
                .offset(offset)
                .fetch());

        logger.info("(getAllPayments) from {}, height {} limit {} offset {} results: {}"
                , nid, height, limit, offset, rez.size());
        return rez;
    }


    /**
     * Copies the fourteen shared columns field by field into a new RelonsRecord. A column added to
     * both tables is not carried over until a setter call is added here. The result is a plain new
     * record built from the payment row. Storing it is left to the caller.
     */
    public static RelonsRecord relonsRecordFromPaymentRecord(RelonsPaymentRecord rpr) {
        RelonsRecord rr = new RelonsRecord();
        rr.setAnnies(rpr.getAnnies());
        rr.setFirstseenTis(rpr.getFirstseenTis());
        rr.setFromNid(rpr.getFromNid());
        rr.setHeight(rpr.getHeight());
        rr.setHgDependencyTxid(rpr.getHgDependencyTxid());
        rr.setReln(rpr.getReln());
        rr.setRelonSponsor(rpr.getRelonSponsor());
        rr.setRorigin(rpr.getRorigin());
        rr.setSysRefTxid(rpr.getSysRefTxid());
        rr.setToA(rpr.getToA());
        rr.setToS(rpr.getToS());
        rr.setToType(rpr.getToType());
        rr.setTransactionId(rpr.getTransactionId());
        rr.setType(rpr.getType());
        return rr;
    }


}
