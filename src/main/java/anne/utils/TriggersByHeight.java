/*
 * Triggers by block height, in the table height_triggers: a streampay distribution that runs when
 * the chain reaches its trigger height, keyed by the transaction that set it (the freeze that
 * funded the streampay). StreampayHelper adds, moves and removes them; runTriggersAtHeight runs the
 * ones due at a block's height while the block is applied. Each change is a new version of the
 * trigger at the height of the block being applied (the highest stored block, as the account table
 * does), a removed trigger keeps a version without trigger height, and rollbackTo takes the table
 * back to a height when blocks are popped off.
 */
package anne.utils;

import static anne.db.tables.Block.BLOCK;
import static anne.db.tables.HeightTriggers.HEIGHT_TRIGGERS;

import anne.db.tables.records.HeightTriggersRecord;

import brs.db.sql.Db;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;

public class TriggersByHeight {

	/**
	 * Sets the distribution trigger of the streampay nid to fire at trigger_height; a trigger
	 * that txid already set is moved there. h is the height the caller works at.
	 */
	public static void addStreampayDistroTrigger(DSLContext ctx, Long txid, Long nid, int trigger_height, int h) {
		put(ctx, txid, nid, trigger_height);
	}

	/**
	 * Moves the streampay's triggers that are still set to trigger_height; it adds none and
	 * brings back no removed one.
	 */
	public static void updateStreampayDistroTriggerByNid(DSLContext ctx, Long nid, int trigger_height, int h) {
		List<Long> txids = ctx.select(HEIGHT_TRIGGERS.TRANSACTION_ID).from(HEIGHT_TRIGGERS)
				.where(HEIGHT_TRIGGERS.NID.eq(nid))
				.and(HEIGHT_TRIGGERS.LATEST.isTrue())
				.and(HEIGHT_TRIGGERS.TRIGGER_HEIGHT.isNotNull())
				.fetch(HEIGHT_TRIGGERS.TRANSACTION_ID);
		for (Long txid : txids) {
			put(ctx, txid, nid, trigger_height);
		}
	}

	/** Removes the trigger txid set, so it does not run again. */
	public static void removeTriggerByTXID(DSLContext ctx, Long txid) {
		HeightTriggersRecord current = ctx.selectFrom(HEIGHT_TRIGGERS)
				.where(HEIGHT_TRIGGERS.TRANSACTION_ID.eq(txid))
				.and(HEIGHT_TRIGGERS.LATEST.isTrue())
				.fetchOne();
		if (current != null && current.getTriggerHeight() != null) {
			put(ctx, txid, current.getNid(), null);
		}
	}

	/** Runs the streampay distributions due at height h, in the order of their txids. */
	public static void runTriggersAtHeight(int h) {
		Db.useDSLContext(ctx -> {
			List<HeightTriggersRecord> due = ctx.selectFrom(HEIGHT_TRIGGERS)
					.where(HEIGHT_TRIGGERS.TRIGGER_HEIGHT.eq(h))
					.and(HEIGHT_TRIGGERS.LATEST.isTrue())
					.orderBy(HEIGHT_TRIGGERS.TRANSACTION_ID)
					.fetch();
			for (HeightTriggersRecord trigger : due) {
				StreampayHelper.executeTheStreampay(ctx, trigger.getTransactionId(), trigger.getNid(), h);
			}
		});
	}

	/** Drops the versions above height and makes the highest remaining version of each the latest. */
	public static void rollbackTo(DSLContext ctx, int height) {
		List<Long> txids = ctx.selectDistinct(HEIGHT_TRIGGERS.TRANSACTION_ID).from(HEIGHT_TRIGGERS)
				.where(HEIGHT_TRIGGERS.HEIGHT.gt(height))
				.fetch(HEIGHT_TRIGGERS.TRANSACTION_ID);
		ctx.deleteFrom(HEIGHT_TRIGGERS).where(HEIGHT_TRIGGERS.HEIGHT.gt(height)).execute();
		for (Long txid : txids) {
			Integer maxHeight = ctx.select(DSL.max(HEIGHT_TRIGGERS.HEIGHT)).from(HEIGHT_TRIGGERS)
					.where(HEIGHT_TRIGGERS.TRANSACTION_ID.eq(txid))
					.fetchOne(0, Integer.class);
			if (maxHeight != null) {
				ctx.update(HEIGHT_TRIGGERS).set(HEIGHT_TRIGGERS.LATEST, true)
						.where(HEIGHT_TRIGGERS.TRANSACTION_ID.eq(txid))
						.and(HEIGHT_TRIGGERS.HEIGHT.eq(maxHeight))
						.execute();
			}
		}
	}

	/** Writes the trigger's new version at the current height; a null trigger_height removes it. */
	private static void put(DSLContext ctx, Long txid, Long nid, Integer trigger_height) {
		Integer top = ctx.select(DSL.max(BLOCK.HEIGHT)).from(BLOCK).fetchOne(0, Integer.class);
		int height = top == null ? 0 : top;
		ctx.update(HEIGHT_TRIGGERS).set(HEIGHT_TRIGGERS.LATEST, false)
				.where(HEIGHT_TRIGGERS.TRANSACTION_ID.eq(txid))
				.and(HEIGHT_TRIGGERS.LATEST.isTrue())
				.and(HEIGHT_TRIGGERS.HEIGHT.ne(height))
				.execute();
		ctx.insertInto(HEIGHT_TRIGGERS)
				.set(HEIGHT_TRIGGERS.TRANSACTION_ID, txid)
				.set(HEIGHT_TRIGGERS.HEIGHT, height)
				.set(HEIGHT_TRIGGERS.LATEST, true)
				.set(HEIGHT_TRIGGERS.NID, nid)
				.set(HEIGHT_TRIGGERS.TRIGGER_HEIGHT, trigger_height)
				.onDuplicateKeyUpdate()
				.set(HEIGHT_TRIGGERS.LATEST, true)
				.set(HEIGHT_TRIGGERS.NID, nid)
				.set(HEIGHT_TRIGGERS.TRIGGER_HEIGHT, trigger_height)
				.execute();
	}
}
