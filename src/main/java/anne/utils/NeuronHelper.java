/*
 * Reads and changes neurons as a whole. The reads serve the asset views of the API: a neuron's
 * naplex row (its latest version with its anbl string) and its relons from narr, the numes and
 * numestones a nid sponsors, what is for sale. The writes change the latest NEURONS row of a nid:
 * at validation in place (freeze), at mining and at the end of a grace period with a height, in
 * which case the row as it was is first kept as a non-latest history row (insertHistoricFromExisting)
 * when the new height is past it. Every write hands the new latest row to NEURONCACHE.
 */
package anne.utils;

import static anne.db.tables.Naplex.NAPLEX;
import static anne.db.tables.Narr.NARR;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.neurons.BEMCHASE;

import brs.db.sql.Db;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeuronHelper {

	private static final Logger logger = LoggerFactory.getLogger(NeuronHelper.class);

	/**
	 * The reln of a neuron's picture relon; its newest one names the avatar.
	 */
	public static final Long NID_PRIMARY_IMG = Conversions.getSignedLong("7776249509320308559");

	// ---------------------------------------------------------------- reads

	private static NeuronsRecord latest(DSLContext ctx, Long nid) {
		return ctx.selectFrom(NEURONS)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.orderBy(NEURONS.HEIGHT.desc())
				.fetchAny();
	}

	public static Collection<NaplexRecord> getAsset(Long nid) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX).where(NAPLEX.NID.eq(nid)).fetch();
		});
	}

	public static Collection<NaplexRecord> getAssets(List<Long> nids) {
		if (nids == null || nids.isEmpty()) {
			return Collections.emptyList();
		}
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX).where(NAPLEX.NID.in(nids)).fetch();
		});
	}

	/**
	 * Every relon of the nids, oldest first.
	 */
	public static Collection<NarrRecord> getAssetRels(Collection<Long> nids) {
		if (nids == null || nids.isEmpty()) {
			return Collections.emptyList();
		}
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NARR).where(NARR.FROM_NID.in(nids)).orderBy(NARR.HEIGHT.asc()).fetch();
		});
	}

	public static Collection<NarrRecord> getAssetRels(Long nid) {
		return getAssetRels(Arrays.asList(nid));
	}

	/**
	 * The relons that show the nids in brief: name, class or instance, and picture.
	 */
	public static Collection<NarrRecord> getMinWithImg(Collection<Long> nids) {
		if (nids == null || nids.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> relns = Arrays.asList(Consts.NID_NAME, Consts.NID_CLASS, Consts.NID_INST, NID_PRIMARY_IMG);
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NARR)
					.where(NARR.FROM_NID.in(nids))
					.and(NARR.RELN.in(relns))
					.orderBy(NARR.HEIGHT.asc())
					.fetch();
		});
	}

	/**
	 * The neuron named by the newest picture relon of nid, or null.
	 */
	public static Long getBestAvatar(Long nid) {
		RelonsRecord r = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(RELONS)
					.where(RELONS.FROM_NID.eq(nid))
					.and(RELONS.RELN.eq(NID_PRIMARY_IMG))
					.and(RELONS.TO_A.isNotNull())
					.orderBy(RELONS.HEIGHT.desc())
					.limit(1)
					.fetchAny();
		});
		if (r == null) {
			return null;
		}
		return r.getToA();
	}

	/**
	 * Neurons for sale: owned by ANNE, not frozen, with a price held in boosties. A class of 0 or
	 * null means every class.
	 */
	public static Collection<NaplexRecord> getAssetForSale(Long class_nid, Integer limit) {
		return Db.useDSLContext(ctx -> {
			org.jooq.Condition c = NAPLEX.OWNED_BY.eq(Consts.NID_ANNE)
					.and(NAPLEX.BOOSTIES.gt(0L))
					.and(NAPLEX.FREEZE.eq((byte) 0));
			if (class_nid != null && class_nid.longValue() != 0L) {
				c = c.and(NAPLEX.BE.eq(class_nid));
			}
			return ctx.selectFrom(NAPLEX).where(c).orderBy(NAPLEX.HEIGHT.desc()).limit(limit).fetch();
		});
	}

	/**
	 * The numes nid sponsors from height on, newest first.
	 */
	public static Collection<NaplexRecord> getNumesForNid(Long nid, Integer height, Integer offset, Integer limit) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX)
					.where(NAPLEX.BE.eq(Consts2.NID_NUME))
					.and(NAPLEX.SPONSORED_BY.eq(nid))
					.and(NAPLEX.HEIGHT.ge(height))
					.orderBy(NAPLEX.HEIGHT.desc())
					.limit(limit)
					.offset(offset)
					.fetch();
		});
	}

	public static Collection<NaplexRecord> getNumestonesForNid(Long nid) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX)
					.where(NAPLEX.BE.eq(Consts2.NID_NUMESTONE))
					.and(NAPLEX.SPONSORED_BY.eq(nid))
					.orderBy(NAPLEX.HEIGHT.desc())
					.fetch();
		});
	}

	public static Collection<NaplexRecord> getNumestonesForSale(Integer limit) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX)
					.where(NAPLEX.BE.eq(Consts2.NID_NUMESTONE))
					.and(NAPLEX.BOOSTIES.gt(0L))
					.and(NAPLEX.FREEZE.eq((byte) 0))
					.orderBy(NAPLEX.BOOSTIES.asc())
					.limit(limit)
					.fetch();
		});
	}

	/**
	 * Numes whose text holds the first matchlen characters of pat.
	 */
	public static Collection<NaplexRecord> getNumesByPat(String pat, Integer matchlen) {
		if (pat == null || pat.isEmpty()) {
			return Collections.emptyList();
		}
		String part = pat.length() > matchlen ? pat.substring(0, matchlen) : pat;
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX)
					.where(NAPLEX.BE.eq(Consts2.NID_NUME))
					.and(NAPLEX.TEXT.contains(part))
					.orderBy(NAPLEX.HEIGHT.desc())
					.fetch();
		});
	}

	/**
	 * True when nid is an existing class (not an instance) on the action line.
	 */
	public static Boolean isAction(Long nid) {
		if (nid == null) {
			return false;
		}
		NeuronsRecord nr = NEURONCACHE.getNeuron(nid);
		if (nr == null || nr.getNtype() == null || nr.getNtype().byteValue() != 0) {
			return false;
		}
		return BEMCHASE.isChildOfClass(nid, Consts.NID_EC_ACTION);
	}

	public static Boolean isAction(String nidstr) {
		if (nidstr == null) {
			return false;
		}
		return isAction(Conversions.getSignedLong(nidstr.trim()));
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Keeps rec as a non-latest row at its own height. An unmined row (height -1) is not kept,
	 * and a row already kept at that height is left as it is.
	 */
	public static void insertHistoricFromExisting(DSLContext ctx, NeuronsRecord rec) {
		if (rec == null || rec.getHeight() == null || rec.getHeight().intValue() == -1) {
			return;
		}
		ctx.insertInto(NEURONS)
				.set(NEURONS.NID, rec.getNid())
				.set(NEURONS.HEIGHT, rec.getHeight())
				.set(NEURONS.LATEST, false)
				.set(NEURONS.TRANSACTION_ID, rec.getTransactionId())
				.set(NEURONS.TEXT, rec.getText())
				.set(NEURONS.BE, rec.getBe())
				.set(NEURONS.OWNED_BY, rec.getOwnedBy())
				.set(NEURONS.SPONSORED_BY, rec.getSponsoredBy())
				.set(NEURONS.NTYPE, rec.getNtype())
				.set(NEURONS.ORIGIN, rec.getOrigin())
				.set(NEURONS.FREEZE, rec.getFreeze())
				.set(NEURONS.CONFIRMED, rec.getConfirmed())
				.set(NEURONS.BOOSTIES, rec.getBoosties())
				.set(NEURONS.ANBL_ID, rec.getAnblId())
				.set(NEURONS.PRICE_LVL, rec.getPriceLvl())
				.set(NEURONS.PREV_ANNEX_PRICE, rec.getPrevAnnexPrice())
				.set(NEURONS.PREV_ANNEX_HASH, rec.getPrevAnnexHash())
				.onDuplicateKeyIgnore()
				.execute();
	}

	/**
	 * Before the latest row of nid is moved to height: keeps it as history when it is at height
	 * 0, or confirmed and below height. Returns the row, or null when nid has none.
	 */
	private static NeuronsRecord keepHistory(DSLContext ctx, Long nid, int height) {
		NeuronsRecord cur = latest(ctx, nid);
		if (cur == null) {
			return null;
		}
		int h = cur.getHeight() == null ? -1 : cur.getHeight().intValue();
		boolean confirmed = cur.getConfirmed() != null && cur.getConfirmed().byteValue() == 1;
		if (h == 0 || (height > h && confirmed)) {
			insertHistoricFromExisting(ctx, cur);
		}
		return cur;
	}

	private static void recache(DSLContext ctx, Long nid) {
		NEURONCACHE.addToNRS(nid, latest(ctx, nid));
	}

	/**
	 * Sets the freeze flag of the latest row in place; 1 freezes, 0 thaws.
	 */
	public static void freezeNid(DSLContext ctx, Long nid, byte freeze) {
		ctx.update(NEURONS)
				.set(NEURONS.FREEZE, freeze)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.execute();
		recache(ctx, nid);
	}

	/**
	 * A neuron made at validation (height -1) takes the height of the block that mined it and is
	 * confirmed. A neuron already mined keeps its height.
	 */
	public static void updateHeightAtMining(DSLContext ctx, Long nid, int height) {
		if (nid == null) {
			return;
		}
		ctx.update(NEURONS)
				.set(NEURONS.HEIGHT, height)
				.set(NEURONS.CONFIRMED, (byte) 1)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.and(NEURONS.HEIGHT.eq(-1))
				.execute();
		recache(ctx, nid);
	}

	public static void updateHeightAtMining(Long nid, int height) {
		Db.useDSLContext(ctx -> {
			updateHeightAtMining(ctx, nid, height);
		});
	}

	public static void incrimentBoosties(DSLContext ctx, Long nid, long boosties) {
		ctx.update(NEURONS)
				.set(NEURONS.BOOSTIES, NEURONS.BOOSTIES.plus(boosties))
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.execute();
		recache(ctx, nid);
	}

	/**
	 * Hands the neuron to a new sponsor and changes nothing else.
	 */
	public static void swapSponsorOnly(DSLContext ctx, Long nid, long new_sponsor) {
		ctx.update(NEURONS)
				.set(NEURONS.SPONSORED_BY, new_sponsor)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.execute();
		recache(ctx, nid);
	}

	/**
	 * After the name relon of nid was pruned: the neuron's text becomes the name still in force
	 * ("" when none is), at height.
	 */
	public static void updateNeuronTextGrace(DSLContext ctx, Long nid, String text, int height) {
		if (keepHistory(ctx, nid, height) == null) {
			return;
		}
		ctx.update(NEURONS)
				.set(NEURONS.TEXT, text)
				.set(NEURONS.HEIGHT, height)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.execute();
		recache(ctx, nid);
	}

	/**
	 * After the be relon of nid pointing at pruned_be was pruned: when that was the neuron's be,
	 * the be becomes the target of its newest other class or instance relon (none when there is
	 * none left), at height.
	 */
	public static void updateNeuronBeGRACE(DSLContext ctx, Long nid, Long pruned_be, int height) {
		NeuronsRecord cur = latest(ctx, nid);
		if (cur == null || cur.getBe() == null || !cur.getBe().equals(pruned_be)) {
			return;
		}
		RelonsRecord other = ctx.selectFrom(RELONS)
				.where(RELONS.FROM_NID.eq(nid))
				.and(RELONS.TYPE.eq((byte) 1))
				.and(RELONS.RELN.in(Consts.NID_CLASS, Consts.NID_INST))
				.and(RELONS.TO_A.ne(pruned_be))
				.orderBy(RELONS.HEIGHT.desc())
				.limit(1)
				.fetchAny();
		Long new_be = other == null ? null : other.getToA();
		byte new_ntype = cur.getNtype() == null ? 1 : cur.getNtype();
		if (other != null) {
			new_ntype = Consts.NID_CLASS.equals(other.getReln()) ? (byte) 0 : (byte) 1;
		}
		keepHistory(ctx, nid, height);
		ctx.update(NEURONS)
				.set(NEURONS.BE, new_be)
				.set(NEURONS.NTYPE, new_ntype)
				.set(NEURONS.HEIGHT, height)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.LATEST.eq(true))
				.execute();
		BEMCHASE.clearCache();
		recache(ctx, nid);
	}

	/**
	 * Ends the neuron: its rows and the relons it made go, except the relon txid that ended it.
	 */
	public static void NECROSIS_NEURON(DSLContext ctx, Long nid, Long txid, int height) {
		logger.info("necrosis of {} by {} at h={}", Conversions.getUnsignedString(nid), txid, height);
		ctx.deleteFrom(RELONS)
				.where(RELONS.FROM_NID.eq(nid))
				.and(RELONS.TRANSACTION_ID.ne(txid))
				.execute();
		ctx.deleteFrom(NEURONS)
				.where(NEURONS.NID.eq(nid))
				.execute();
		NEURONCACHE.addToNRS(nid, null);
		BEMCHASE.clearCache();
	}

	// ---------------------------------------------------------------- repairs by the node

	public static void changeBe(Long nid, Long be) {
		Db.useDSLContext(ctx -> {
			ctx.update(NEURONS).set(NEURONS.BE, be)
					.where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.eq(true))
					.execute();
			BEMCHASE.clearCache();
			recache(ctx, nid);
		});
	}

	public static void changeNTYPE(Long nid, byte ntype) {
		Db.useDSLContext(ctx -> {
			ctx.update(NEURONS).set(NEURONS.NTYPE, ntype)
					.where(NEURONS.NID.eq(nid)).and(NEURONS.LATEST.eq(true))
					.execute();
			recache(ctx, nid);
		});
	}

	/**
	 * Changes the reln of the relon txid.
	 */
	public static void changeRELN(Long txid, Long reln) {
		Db.useDSLContext(ctx -> {
			ctx.update(RELONS).set(RELONS.RELN, reln).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
		});
	}

	/**
	 * Changes the neuron the relon txid points at.
	 */
	public static void changeTO_A(Long txid, Long to_a) {
		Db.useDSLContext(ctx -> {
			ctx.update(RELONS).set(RELONS.TO_A, to_a).where(RELONS.TRANSACTION_ID.eq(txid)).execute();
		});
	}

}
