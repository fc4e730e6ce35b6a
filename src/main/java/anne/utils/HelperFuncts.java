/*
 * Shared steps of the neuron and relon rules: writing the record of a new keyless neuron, the
 * ownership and prune checks, and random ids for signed admin commands.
 *
 * A neuron record is one row of NEURONS flagged latest. Made during validation it has height -1
 * and is unconfirmed until mining sets its height; the fixer, inception and manual paths write
 * confirmed rows at a known height. A name of up to 63 characters is also kept as the neuron's
 * anbl string (anbl_id), which the anndle readers take its name from. A nid that already holds a
 * row made by the same transaction (or, without a transaction, any row) gives EXISTING_THROW and
 * nothing is written; a nid held by another transaction throws NotCurrentlyValidException, on
 * which callers retry with another nid.
 */
package anne.utils;

import static anne.db.tables.Block.BLOCK;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.neurons.Neuron.NEWNEURONSTATUS;

import brs.LegacyException;
import brs.db.sql.Db;

import java.security.SecureRandom;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HelperFuncts {

	private static final Logger logger = LoggerFactory.getLogger(HelperFuncts.class);

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static final int UNMINED_HEIGHT = -1;

	/** Longest name that is kept as the neuron's anbl string. */
	private static final int MAX_ANBL_LENGTH = 63;

	private HelperFuncts() {}

	public static String getRandomHexString(int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = HEX[RANDOM.nextInt(16)];
		}
		return new String(chars);
	}

	/** A fresh id for one signed admin command; the receiver refuses an id it has seen. */
	public static String genCmdId() {
		return getRandomHexString(32);
	}

	private static NeuronsRecord latest(DSLContext ctx, long nid) {
		return ctx.selectFrom(NEURONS).where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.eq(true)).fetchAny();
	}

	/** True when sender owns the neuron; a refusal is logged with where it was asked. */
	public static boolean enforceOwnedBy(long nid, long sender, String where) {
		NeuronsRecord n = Db.useDSLContext(ctx -> latest(ctx, nid));
		boolean owns = n != null && n.getOwnedBy() != null && n.getOwnedBy().longValue() == sender;
		if (!owns) {
			logger.info("({}) {} does not own {}", where, Conversions.getUnsignedString(sender), Conversions.getUnsignedString(nid));
		}
		return owns;
	}

	/**
	 * Checks a prune of relon toTxid from neuron fromNid: the relon must exist, hang from that
	 * neuron and not be a prune itself, and the sender must own the neuron (ANNE may prune what
	 * ANNE owns). Returns the reason for a refusal, or "" when the prune may go ahead.
	 */
	public static String assessChildPrune(Long toTxid, Long fromNid, long senderNid) {
		if (toTxid == null || fromNid == null) {
			return "a prune needs the neuron and the txid of the relon to prune";
		}
		return Db.useDSLContext(ctx -> {
			RelonsRecord r = ctx.selectFrom(RELONS).where(RELONS.TRANSACTION_ID.eq(toTxid)).fetchAny();
			if (r == null) {
				return "relon " + Conversions.getUnsignedString(toTxid) + " does not exist";
			}
			if (r.getFromNid().longValue() != fromNid.longValue()) {
				return "relon " + Conversions.getUnsignedString(toTxid) + " is not a relon of " + Conversions.getUnsignedString(fromNid);
			}
			if (r.getReln().longValue() == Consts.NID_ARBOR_PRUNE.longValue()) {
				return "a prune cannot be pruned";
			}
			NeuronsRecord n = latest(ctx, fromNid);
			if (n == null) {
				return "neuron " + Conversions.getUnsignedString(fromNid) + " does not exist";
			}
			Long owner = n.getOwnedBy();
			boolean owns = owner != null && owner.longValue() == senderNid;
			if (!owns && !(Consts.isANNE(senderNid) && Consts.isANNE(owner))) {
				return "the sender does not own " + Conversions.getUnsignedString(fromNid);
			}
			return "";
		});
	}

	private static NEWNEURONSTATUS create(Long nid, String name, Long be, Long ownedBy, Long sponsoredBy, byte origin,
			Byte ntype, Long txid, int height, byte confirmed) throws LegacyException.NotCurrentlyValidException {
		String taken = Db.useDSLContext(ctx -> {
			NeuronsRecord existing = latest(ctx, nid);
			if (existing != null) {
				if (txid == null || txid.equals(existing.getTransactionId())) {
					return "";
				}
				return "nid " + Conversions.getUnsignedString(nid) + " is taken by transaction "
						+ Conversions.getUnsignedString(existing.getTransactionId());
			}
			ctx.insertInto(NEURONS)
					.set(NEURONS.NID, nid)
					.set(NEURONS.HEIGHT, height)
					.set(NEURONS.LATEST, true)
					.set(NEURONS.TRANSACTION_ID, txid)
					.set(NEURONS.TEXT, name)
					.set(NEURONS.BE, be)
					.set(NEURONS.OWNED_BY, ownedBy)
					.set(NEURONS.SPONSORED_BY, sponsoredBy)
					.set(NEURONS.NTYPE, ntype == null ? (byte) 1 : ntype)
					.set(NEURONS.ORIGIN, origin)
					.set(NEURONS.CONFIRMED, confirmed)
					.set(NEURONS.ANBL_ID, name == null || name.isEmpty() || name.length() > MAX_ANBL_LENGTH ? null
							: DBHelper.makeOrGetUniqueAmblStrID(ctx, name, nid, (byte) 0))
					.execute();
			return null;
		});
		if (taken == null) {
			return NEWNEURONSTATUS.NEW_OK;
		}
		if (taken.isEmpty()) {
			return NEWNEURONSTATUS.EXISTING_THROW;
		}
		throw new LegacyException.NotCurrentlyValidException(taken);
	}

	/** During validation: an unmined row made by fathertxid, with the given confirmed flag. */
	public static NEWNEURONSTATUS makeNewKeylessNeuronRec_at_VALIDATE(Long nid, String name, Long be, Long ownedBy,
			Long sponsoredBy, byte origin, Byte ntype, Long fathertxid, byte confirmed)
			throws LegacyException.NotCurrentlyValidException {
		return create(nid, name, be, ownedBy, sponsoredBy, origin, ntype, fathertxid, UNMINED_HEIGHT, confirmed);
	}

	/** Replaying a maker transaction: a confirmed row at the replay's height. */
	public static NEWNEURONSTATUS makeNewKeylessNeuronRec_fixer(Long fathertxid, FC_REVALIDATE fcr, Long nid, String name,
			Long be, Long ownedBy, Long sponsoredBy, byte origin, Byte ntype)
			throws LegacyException.NotCurrentlyValidException {
		return create(nid, name, be, ownedBy, sponsoredBy, origin, ntype, fathertxid, fcr.getHeight(), (byte) 1);
	}

	/** The neurons the chain starts with: confirmed rows at height 0 without a transaction. */
	public static NEWNEURONSTATUS makeNewKeylessNeuronRec_INCEPTION(Long nid, String name, Long be, Long ownedBy,
			Long sponsoredBy, byte origin, Byte ntype) throws LegacyException.NotCurrentlyValidException {
		return create(nid, name, be, ownedBy, sponsoredBy, origin, ntype, null, 0, (byte) 1);
	}

	/**
	 * A neuron with a fixed nid added by the node itself, confirmed at the given height, or at the
	 * height of the last stored block when height is null.
	 */
	public static NEWNEURONSTATUS makeNewKeylessNeuronRec_MANUAL(Long nid, String name, Long be, Long ownedBy,
			Long sponsoredBy, byte origin, Byte ntype, Integer height) throws LegacyException.NotCurrentlyValidException {
		int h = height != null ? height : Db.useDSLContext(ctx -> {
			Integer top = ctx.select(DSL.max(BLOCK.HEIGHT)).from(BLOCK).fetchOne(0, Integer.class);
			return top == null ? 0 : top;
		});
		return create(nid, name, be, ownedBy, sponsoredBy, origin, ntype, null, h, (byte) 1);
	}

	/** A neuron with a fixed nid made during validation: unmined and unconfirmed. */
	public static NEWNEURONSTATUS makeNewKeylessNeuronRec_MANUAL_atValidate(Long nid, String name, Long be, Long ownedBy,
			Long sponsoredBy, byte origin, Byte ntype) throws LegacyException.NotCurrentlyValidException {
		return create(nid, name, be, ownedBy, sponsoredBy, origin, ntype, null, UNMINED_HEIGHT, (byte) 0);
	}
}
