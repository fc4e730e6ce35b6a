/*
 * Collabs: relons that a collaborator proposes for a neuron hosted by another (ANNE for the global
 * neurons) and that hold in the ANNE worldview only once its voters accept them. A collab keeps
 * the relon it proposes, who proposed it, its host and class (be), and the count of TRUE, FALSE
 * and DUPE votes; the collaborator's own vote counts from the start. Votes are type 4 self relons
 * whose to_a is the collab's txid: each is tallied when mined, and when its grace period ends the
 * collab is settled once one side leads by the quorum: accepted collabs become relons, rejected
 * ones are dropped.
 */
package anne.utils;

import static anne.db.tables.Collab3.COLLAB3;
import static anne.db.tables.Relons.RELONS;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;

import brs.Transaction;
import brs.db.sql.Db;

import java.util.List;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Collab3Helper {

	private static final Logger logger = LoggerFactory.getLogger(Collab3Helper.class);

	/** collab_type of a plain proposed relon. */
	public static final byte TYPE_RELON = 0;
	/** collab_type of an anjucator invitation still waiting for its answer. */
	public static final byte TYPE_PENDING_ANJ = 1;
	/** collab_type of a request to merge two neurons; only merger admins vote on it. */
	public static final byte TYPE_MERGER_REQUEST = 2;

	/** Votes one side must lead by to settle a collab. */
	public static final int QUORUM = 2;

	/**
	 * Records a collab proposed by collaborator for the relon from_nid -reln-> to, hosted by
	 * host_nid in class be. A null collab_type means TYPE_RELON. The collab is unmined (height -1)
	 * and carries the collaborator's vote.
	 */
	public static void insertNewCollab3(DSLContext ctx, Long txid, Long from_nid, byte type, Long reln, byte to_type,
			Long to_a, String to_s, Long collaborator, Long host_nid, Long be, String eval, Byte relon_operation,
			Byte collab_type) {
		ctx.insertInto(COLLAB3)
				.set(COLLAB3.TRANSACTION_ID, txid)
				.set(COLLAB3.FROM_NID, from_nid)
				.set(COLLAB3.TYPE, type)
				.set(COLLAB3.RELN, reln)
				.set(COLLAB3.TO_TYPE, to_type)
				.set(COLLAB3.TO_A, to_a)
				.set(COLLAB3.TO_S, to_s)
				.set(COLLAB3.COLLABORATOR, collaborator)
				.set(COLLAB3.HOST_NID, host_nid)
				.set(COLLAB3.BE, be)
				.set(COLLAB3.EVAL, eval)
				.set(COLLAB3.RELON_OPERATION, relon_operation == null ? (byte) 0 : relon_operation)
				.set(COLLAB3.COLLAB_TYPE, collab_type == null ? TYPE_RELON : collab_type)
				.set(COLLAB3.HEIGHT, -1)
				.set(COLLAB3.VOTES_TRUE, 1)
				.onDuplicateKeyIgnore()
				.execute();
		COLLABCACHE3.put(txid, null);
	}

	private static Collab3Record read(DSLContext ctx, Long txid) {
		Collab3Record c3 = ctx.selectFrom(COLLAB3).where(COLLAB3.TRANSACTION_ID.eq(txid)).fetchAny();
		COLLABCACHE3.put(txid, c3);
		return c3;
	}

	public static Collab3Record getCollabByTXID(Long txid) {
		if (txid == null) {
			return null;
		}
		Collab3Record c3 = COLLABCACHE3.get(txid);
		if (c3 != null) {
			return c3;
		}
		return Db.useDSLContext(ctx -> {
			return read(ctx, txid);
		});
	}

	/**
	 * A collab that would give a neuron of class be the text text, or null.
	 */
	public static Collab3Record getC3ByTextAndBe(Long be, String text) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(COLLAB3)
					.where(COLLAB3.BE.eq(be))
					.and(COLLAB3.TO_S.eq(text))
					.fetchAny();
		});
	}

	public static void updateCollabBlockHeight(Long txid, int height) {
		Db.useDSLContext(ctx -> {
			ctx.update(COLLAB3).set(COLLAB3.HEIGHT, height).where(COLLAB3.TRANSACTION_ID.eq(txid)).execute();
			read(ctx, txid);
		});
	}

	/**
	 * True when voter has sent a vote on the collab txid.
	 */
	public static Boolean hasAlreadyVoted(long voter, Long collab_txid) {
		return Db.useDSLContext(ctx -> {
			return ctx.fetchExists(ctx.selectFrom(RELONS)
					.where(RELONS.FROM_NID.eq(voter))
					.and(RELONS.TYPE.eq((byte) 4))
					.and(RELONS.TO_A.eq(collab_txid))
					.and(RELONS.RELN.in(Consts.NID_TRUE, Consts.NID_FALSE, Consts2.NID_DUPE)));
		});
	}

	/**
	 * At mining: counts the vote reln of transaction on the collab.
	 */
	public static void tallyAWV_governship(Transaction transaction, Long collab_txid, Long reln, int height) {
		Db.useDSLContext(ctx -> {
			if (Consts.NID_TRUE.equals(reln)) {
				ctx.update(COLLAB3).set(COLLAB3.VOTES_TRUE, COLLAB3.VOTES_TRUE.plus(1))
						.where(COLLAB3.TRANSACTION_ID.eq(collab_txid)).execute();
			} else if (Consts.NID_FALSE.equals(reln)) {
				ctx.update(COLLAB3).set(COLLAB3.VOTES_FALSE, COLLAB3.VOTES_FALSE.plus(1))
						.where(COLLAB3.TRANSACTION_ID.eq(collab_txid)).execute();
			} else if (Consts2.NID_DUPE.equals(reln)) {
				ctx.update(COLLAB3).set(COLLAB3.VOTES_DUPE, COLLAB3.VOTES_DUPE.plus(1))
						.where(COLLAB3.TRANSACTION_ID.eq(collab_txid)).execute();
			} else {
				return;
			}
			read(ctx, collab_txid);
			logger.trace("vote {} of {} on collab {} at h={}", reln, transaction.getSenderId(), collab_txid, height);
		});
	}

	/**
	 * When the grace period of a vote ends: a collab whose TRUE votes lead the others by QUORUM
	 * becomes the relon it proposes (with the collab's txid) and is removed; one whose FALSE and
	 * DUPE votes lead by QUORUM is removed. The voter on the winning side gains worldview
	 * reputation, the one on the losing side loses it. Anjucator invitations are not settled by
	 * votes.
	 */
	public static void apply_governship(DSLContext ctx, Transaction transaction, Long collab_txid, Long reln, int height) {
		Collab3Record c3 = read(ctx, collab_txid);
		if (c3 == null || c3.getCollabType() == null || c3.getCollabType().byteValue() == TYPE_PENDING_ANJ) {
			return;
		}
		int yes = c3.getVotesTrue() == null ? 0 : c3.getVotesTrue();
		int no = (c3.getVotesFalse() == null ? 0 : c3.getVotesFalse()) + (c3.getVotesDupe() == null ? 0 : c3.getVotesDupe());

		Boolean accepted = null;
		if (yes - no >= QUORUM) {
			accepted = true;
		} else if (no - yes >= QUORUM) {
			accepted = false;
		}
		if (accepted == null) {
			return;
		}

		if (accepted) {
			DBHelperInternal.insertNodeRelon_fixer(ctx, transaction.getId(), c3.getTransactionId(), c3.getFromNid(),
					c3.getType(), c3.getReln(), c3.getToType(), c3.getToA(), c3.getToS(), height);
		}
		ctx.deleteFrom(COLLAB3).where(COLLAB3.TRANSACTION_ID.eq(collab_txid)).execute();
		COLLABCACHE3.put(collab_txid, null);

		boolean voted_yes = Consts.NID_TRUE.equals(reln);
		if (voted_yes == accepted) {
			ANNEIDHelper.incrimentAWVRep(ctx, transaction.getSenderId(), height);
		} else {
			ANNEIDHelper.incrimentAWVRepNeg(ctx, transaction.getSenderId(), height);
		}
	}

	/**
	 * Drops every collab proposed for nid.
	 */
	public static void deleteCollabs3(DSLContext ctx, Long nid) {
		List<Long> txids = ctx.select(COLLAB3.TRANSACTION_ID).from(COLLAB3).where(COLLAB3.FROM_NID.eq(nid))
				.fetch(COLLAB3.TRANSACTION_ID);
		ctx.deleteFrom(COLLAB3).where(COLLAB3.FROM_NID.eq(nid)).execute();
		for (Long txid : txids) {
			COLLABCACHE3.put(txid, null);
		}
	}

	/**
	 * The collab as a narr record of the file it is for, so that it can be shown among the file's
	 * relons.
	 */
	public static NarrRecord Collab3ToNarr(Collab3Record c3, AnneFileNDE afr) {
		NarrRecord nr = new NarrRecord();
		nr.setTransactionId(c3.getTransactionId());
		nr.setFromNid(c3.getFromNid());
		nr.setType(c3.getType());
		nr.setReln(c3.getReln());
		nr.setToType(c3.getToType());
		nr.setToA(c3.getToA());
		nr.setToS(c3.getToS());
		nr.setHeight(c3.getHeight());
		nr.setNid(c3.getFromNid());
		if (afr != null) {
			nr.setBe(afr.getBe());
			nr.setText(afr.getName());
		}
		return nr;
	}

}
