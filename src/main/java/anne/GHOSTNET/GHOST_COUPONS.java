/*
 * Ghost coupons: value locked under a hash, claimed once by whoever knows the hash. Making a
 * coupon pays its value to NID_GHOSTNET, and the coupon is stored as a relon from NID_GHOSTNET
 * with reln NID_GHOST_COUPON, the hash as its to_s and the value as its annies, under a
 * transaction id derived from the hash, so every node stores it alike and a hash backs one coupon.
 * Validating a claim binds the coupon to the claiming transaction through the relon's
 * sys_ref_txid: the same transaction passes again, any other is refused. Applying the claim moves
 * the value from NID_GHOSTNET to the claimer and records the payment relon.
 */
package anne.GHOSTNET;

import static anne.db.tables.Narr.NARR;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NarrRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;

import brs.Account;
import brs.db.sql.Db;
import brs.services.AccountService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOST_COUPONS {
	private static final Logger logger = LoggerFactory.getLogger(GHOST_COUPONS.class);

	/** The values a coupon may hold, in annies. */
	private static final long[] VALID_AMOUNTS = {100L, 1000L, 10000L};
	public static final String valid_amts_str = "100, 1000 or 10000 annies";

	public static boolean isValidAmount(long annies) {
		for (long amount : VALID_AMOUNTS) {
			if (annies == amount) return true;
		}
		return false;
	}

	private static long couponTxid(String hash) {
		return Conversions.getSeededLongFromString("ghost_coupon:" + hash);
	}

	/** The coupon stored under hash, claimed or not; null when there is none. */
	public static NarrRecord verifyGhostHash(String hash) {
		if (hash == null) return null;
		return Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
				.where(NARR.TRANSACTION_ID.eq(couponTxid(hash)))
				.and(NARR.RELN.eq(Consts2.NID_GHOST_COUPON))
				.and(NARR.TO_S.eq(hash))
				.fetchAny());
	}

	public static boolean hashIsFree(String hash) {
		return verifyGhostHash(hash) == null;
	}

	/** Stores a new coupon at height; false when the hash already backs one or the insert fails. */
	public static Boolean makeGhostCoupon(int height, String hash, long annies) {
		if (hash == null || !hashIsFree(hash)) {
			logger.warn("(makeGhostCoupon) hash {} already backs a coupon", hash);
			return false;
		}
		try {
			int made = Db.useDSLContext(ctx -> ctx.insertInto(RELONS)
					.set(RELONS.TRANSACTION_ID, couponTxid(hash))
					.set(RELONS.FROM_NID, Consts2.NID_GHOSTNET)
					.set(RELONS.TYPE, (byte) 7)
					.set(RELONS.RELN, Consts2.NID_GHOST_COUPON)
					.set(RELONS.TO_TYPE, (byte) 7)
					.set(RELONS.TO_S, hash)
					.set(RELONS.HEIGHT, height)
					.set(RELONS.ANNIES, annies)
					.onDuplicateKeyIgnore()
					.execute());
			logger.info("(makeGhostCoupon) coupon of {} annies at height {} made: {}", annies, height, made == 1);
			return made == 1;
		} catch (Exception e) {
			logger.error("(makeGhostCoupon) could not store the coupon for hash {}", hash, e);
			return false;
		}
	}

	/** The coupon under hash while nobody has claimed it; null otherwise. */
	public static NarrRecord claimCoupon_api(String hash) {
		NarrRecord coupon = verifyGhostHash(hash);
		if (coupon == null || coupon.getSysRefTxid() != null) return null;
		return coupon;
	}

	/**
	 * Binds the unclaimed coupon under hash to the claiming transaction txid and returns it. A
	 * coupon already bound to txid is returned again; one bound to another transaction gives null.
	 */
	public static NarrRecord claimCoupon_validate(String hash, long txid) {
		NarrRecord coupon = verifyGhostHash(hash);
		if (coupon == null) return null;
		if (coupon.getSysRefTxid() == null) {
			Db.useDSLContext(ctx -> ctx.update(RELONS)
					.set(RELONS.SYS_REF_TXID, txid)
					.where(RELONS.TRANSACTION_ID.eq(coupon.getTransactionId()))
					.and(RELONS.SYS_REF_TXID.isNull())
					.execute());
			// read again: another claim may have bound it in between
			NarrRecord bound = verifyGhostHash(hash);
			return bound.getSysRefTxid() != null && bound.getSysRefTxid() == txid ? bound : null;
		}
		if (coupon.getSysRefTxid() == txid) return coupon;
		logger.info("(claimCoupon_validate) coupon {} was claimed by {}", hash, Conversions.getUnsignedString(coupon.getSysRefTxid()));
		return null;
	}

	/** The value of the coupon under hash, or null when there is none. */
	public static Long getCouponAnnies(String hash) {
		NarrRecord coupon = verifyGhostHash(hash);
		return coupon == null ? null : coupon.getAnnies();
	}

	/**
	 * Pays the coupon bound to the claim txid to claimer_nid and records the payment. Nothing moves
	 * when no coupon of that value is bound to txid or NID_GHOSTNET holds less than the value.
	 */
	public static void moveCouponFunds_apply(long txid, long claimer_nid, Long coupon_annies, int height) {
		NarrRecord coupon = Db.useDSLContext(ctx -> ctx.selectFrom(NARR)
				.where(NARR.RELN.eq(Consts2.NID_GHOST_COUPON))
				.and(NARR.FROM_NID.eq(Consts2.NID_GHOSTNET))
				.and(NARR.SYS_REF_TXID.eq(txid))
				.fetchAny());
		if (coupon == null || coupon_annies == null || !coupon_annies.equals(coupon.getAnnies())) {
			logger.warn("(moveCouponFunds_apply) no coupon of {} annies is bound to claim {}", coupon_annies, Conversions.getUnsignedString(txid));
			return;
		}

		AccountService acctSvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account GHOSTNET_ACCT = Account.getAccount(Consts2.NID_GHOSTNET);
		long have_funds = GHOSTNET_ACCT == null ? 0L : GHOSTNET_ACCT.getBalanceANNIES();
		if (have_funds < coupon_annies) {
			logger.warn("not enough funds to pay the ghost coupon. coupon:" + coupon_annies + " actual:" + have_funds);
			return;
		}

		logger.info("GHOST COUPON CLAIMED! " + claimer_nid + " annies:" + coupon_annies);
		acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(GHOSTNET_ACCT, -coupon_annies);
		Account claimer = acctSvc.getOrAddAccount(claimer_nid);
		acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(claimer, coupon_annies);
		Long emu_payment_txid = Conversions.getSeededLongFromString(txid + "coupon_payment_out");

		DBHelperInternal.insertMININGNodeRelon_withAnniesAndSysRef(height, txid, emu_payment_txid, Consts2.NID_GHOSTNET, (byte) 17, Consts2.NID_GHOST_COUPON, (byte) 1, claimer_nid, null, coupon_annies, txid);
	}
}
