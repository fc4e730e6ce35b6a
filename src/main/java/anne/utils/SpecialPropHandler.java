/*
 * The relons that touch a neuron's own properties rather than only linking it: be relons (type 1,
 * class or instance of) set its be, name relons its text; prunes and necrosis take relons and
 * neurons away. Also the relns and classes that plain relon transactions may not use because
 * their own transactions make them.
 */
package anne.utils;

import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.neurons.BEMCHASE;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;

import brs.LegacyException;
import brs.Transaction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecialPropHandler {

	private static final Logger logger = LoggerFactory.getLogger(SpecialPropHandler.class);

	/** Relns that only their own transaction types carry. */
	private static final List<Long> RESERVED_RELNS = Collections.unmodifiableList(Arrays.asList(
			Consts.NID_MAKE_ANNDLE, Consts.NID_MAKE_INTEGER, Consts.NID_MAKE_DATE, Consts.NID_MAKE_ACTION,
			Consts.NID_MAKE_ACTIONEVENT, Consts.NID_MAKE_ANORG, Consts.NID_MAKE_BOUNTY, Consts.NID_MAKE_PERSON,
			Consts.NID_MAKE_COMPANY, Consts.NID_MAKE_IMG, Consts.NID_ANNEX));

	/** Classes whose neurons only their make transactions create, never a keyless neuron. */
	private static final List<Long> RESERVED_CLASSES = Collections.unmodifiableList(Arrays.asList(
			Consts.NID_ANNDLE, Consts.NID_INTEGER, Consts.NID_DATE_GREGORIAN, Consts.NID_EC_ACTION, Consts.NID_ANORG,
			Consts.NID_PERSON, Consts.NID_COMPANY, Consts.NID_IMG, Consts.NID_LOCATION));

	/** Relns whose relons set a property of their neuron, which a prune of them must undo. */
	private static final List<Long> PROP_AFFECTORS = Collections.unmodifiableList(Arrays.asList(
			Consts.NID_INST, Consts.NID_CLASS, Consts.NID_NAME, Consts.NID_AKA, Consts.NID_ANJUCATOR));

	public static Boolean isReservedReln(Long reln) {
		return reln != null && RESERVED_RELNS.contains(reln);
	}

	public static Boolean isReservedClass(Long class_nid) {
		return class_nid != null && RESERVED_CLASSES.contains(class_nid);
	}

	public static Boolean propAffector(Long reln) {
		return reln != null && PROP_AFFECTORS.contains(reln);
	}

	private static boolean isBeReln(long reln) {
		return reln == Consts.NID_CLASS.longValue() || reln == Consts.NID_INST.longValue();
	}

	private static NeuronsRecord latest(DSLContext ctx, Long nid) {
		return ctx.selectFrom(NEURONS)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.orderBy(NEURONS.HEIGHT.desc())
				.fetchAny();
	}

	/**
	 * Gives nid the be to_a (a class when reln is NID_CLASS), or the text name. A nid without a
	 * neuron gets one, its own owner and sponsor, made by txid and unmined until then.
	 */
	private static void setProperty(DSLContext ctx, Long nid, Long txid, long reln, Long be, String name) {
		boolean bBE = isBeReln(reln);
		byte ntype = reln == Consts.NID_CLASS.longValue() ? (byte) 0 : (byte) 1;
		NeuronsRecord nr = latest(ctx, nid);
		if (nr == null) {
			try {
				HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid, name, bBE ? be : null, nid, nid,
						(byte) 0, ntype, txid, (byte) 0);
			} catch (LegacyException.NotCurrentlyValidException e) {
				logger.warn("no neuron for {} from {}: {}", nid, txid, e.getMessage());
				return;
			}
		} else if (bBE) {
			ctx.update(NEURONS).set(NEURONS.BE, be).set(NEURONS.NTYPE, ntype)
					.where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.eq(true)).execute();
		} else {
			ctx.update(NEURONS).set(NEURONS.TEXT, name)
					.where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.eq(true)).execute();
		}
		if (bBE) {
			BEMCHASE.clearCache();
		}
		NEURONCACHE.addToNRS(nid, latest(ctx, nid));
	}

	/**
	 * A type 1 self relon: stored, and when it is a be relon to a nid (other than to a class that
	 * only a make transaction fills) or a name, the sender's neuron takes it on.
	 */
	public static void handleBERelonValidate(DSLContext ctx, Transaction transaction, SelfRelonAttachment selfRelon, String debug) {
		Long from_nid = transaction.getSenderId();
		long reln = selfRelon.getReln();
		byte to_type = selfRelon.getToType();

		DBHelper.insertRelon_at_VALIDATE(ctx, selfRelon, transaction);

		if (isBeReln(reln) && to_type == 1) {
			if (Consts.avoidBes(reln, (byte) 1, to_type, Conversions.getUnsignedString(selfRelon.getToA()))) {
				logger.info("({}) be relon of {} to a make-only class is kept without a be", debug, from_nid);
				return;
			}
			setProperty(ctx, from_nid, transaction.getId(), reln, selfRelon.getToA(), null);
		} else if (reln == Consts.NID_NAME.longValue() && to_type == 7) {
			setProperty(ctx, from_nid, transaction.getId(), reln, null, selfRelon.getToS());
		}
	}

	/**
	 * A type 1 child relon. A be relon is refused (false) while the neuron already has one: it
	 * must be pruned first. Otherwise the relon is stored and its be or name goes to the neuron.
	 */
	public static Boolean handleChildBERelon(DSLContext ctx, Transaction transaction, ChildRelonAttachment childRelon,
			String debug, Long sys_ref_txid) {
		Long from_nid = childRelon.getFrom();
		long reln = childRelon.getReln();
		byte to_type = childRelon.getToType();

		if (isBeReln(reln)) {
			boolean hasBe = ctx.fetchExists(ctx.selectFrom(RELONS)
					.where(RELONS.FROM_NID.eq(from_nid))
					.and(RELONS.TYPE.eq((byte) 1))
					.and(RELONS.RELN.in(Consts.NID_CLASS, Consts.NID_INST)));
			if (hasBe) {
				logger.info("({}) {} already has a primary parent relon", debug, from_nid);
				return false;
			}
		}

		if (sys_ref_txid != null) {
			DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, null, sys_ref_txid);
		} else {
			DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
		}

		if (isBeReln(reln) && to_type == 1) {
			setProperty(ctx, from_nid, transaction.getId(), reln, childRelon.getToA(), null);
		} else if (reln == Consts.NID_NAME.longValue() && to_type == 7) {
			setProperty(ctx, from_nid, transaction.getId(), reln, null, childRelon.getToS());
		}
		return true;
	}

	/**
	 * A self prune takes away one of the sender's own relons, named by its txid in to_a; a prune
	 * itself cannot be pruned. Returns why it may not, or null.
	 */
	public static String handleArborSelfPruneValidate(Transaction transaction, SelfRelonAttachment selfRelon) {
		long sender = transaction.getSenderId();
		long to_txid = selfRelon.getToA();
		RelonsRecord r = RELONCACHE.getRelon(to_txid);
		if (r == null) {
			return "relon " + Conversions.getUnsignedString(to_txid) + " does not exist";
		}
		if (r.getFromNid() == null || r.getFromNid().longValue() != sender) {
			return "relon " + Conversions.getUnsignedString(to_txid) + " is not a relon of the sender";
		}
		if (r.getReln().longValue() == Consts.NID_ARBOR_PRUNE.longValue()) {
			return "a prune cannot be pruned";
		}
		return null;
	}

	/**
	 * Necrosis ends the neuron in to_a; only its owner may send it. Returns why
	 * it may not, or null.
	 */
	public static String handleSelfNecrosisValidate(Transaction transaction, SelfRelonAttachment selfRelon) {
		long sender = transaction.getSenderId();
		long target = selfRelon.getToA();
		NeuronsRecord nr = DBHelper.getNeuron(target);
		if (nr == null) {
			return "neuron " + Conversions.getUnsignedString(target) + " does not exist";
		}
		if (!HelperFuncts.enforceOwnedBy(target, sender, "necrosis")) {
			return "neuron " + Conversions.getUnsignedString(target) + " is not owned by the sender";
		}
		return null;
	}

}
