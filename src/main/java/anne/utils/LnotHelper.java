/*
 * Local notifications ("lnots") that this annode keeps for its users: an offer made on an asset, an
 * announcement from ANNE, a new brick point. Each note names the transaction it comes from, the
 * asset or neuron it is about, its kind (a reln), who it is for (null for everyone) and who sent
 * it. Notes are written only when the node runs with anne.dolocalnotifications on; they are read
 * at login (AAUTHFINISH) and removed when what they tell of is withdrawn.
 */
package anne.utils;

import static anne.db.tables.Lnots.LNOTS;

import anne.db.tables.records.LnotsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.db.sql.Db;

import java.util.Collection;

import org.jooq.DSLContext;

public class LnotHelper {

	private static boolean notesOn() {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		return npab != null && Boolean.TRUE.equals(npab.getDoLocalNotifcations());
	}

	/**
	 * A note for to_nid from from_nid about asset_nid.
	 */
	public static void addNote(DSLContext ctx, Long txid, Long asset_nid, Long reln, Long to_nid, Long from_nid, String msg) {
		if (!notesOn()) {
			return;
		}
		ctx.insertInto(LNOTS)
				.set(LNOTS.TRANSACTION_ID, txid)
				.set(LNOTS.ASSET_NID, asset_nid)
				.set(LNOTS.RELN, reln)
				.set(LNOTS.TO_NID, to_nid)
				.set(LNOTS.FROM_NID, from_nid)
				.set(LNOTS.MSG, msg)
				.execute();
	}

	/**
	 * A note for every user.
	 */
	public static void addNoteToAll(DSLContext ctx, Long txid, Long asset_nid, Long reln, Long from_nid, String msg) {
		addNote(ctx, txid, asset_nid, reln, null, from_nid, msg);
	}

	public static void updateLnot(DSLContext ctx, Long txid, String msg) {
		ctx.update(LNOTS).set(LNOTS.MSG, msg).where(LNOTS.TRANSACTION_ID.eq(txid)).execute();
	}

	public static void removeLnotByTxid(DSLContext ctx, Long txid) {
		ctx.deleteFrom(LNOTS).where(LNOTS.TRANSACTION_ID.eq(txid)).execute();
	}

	public static void removeLnotsByTxidAndWho(DSLContext ctx, Long txid, Long to_nid) {
		ctx.deleteFrom(LNOTS).where(LNOTS.TRANSACTION_ID.eq(txid)).and(LNOTS.TO_NID.eq(to_nid)).execute();
	}

	public static void removeLnotsByAsset(DSLContext ctx, Long asset_nid) {
		ctx.deleteFrom(LNOTS).where(LNOTS.ASSET_NID.eq(asset_nid)).execute();
	}

	/**
	 * The notes for user_nid and those for everyone, newest first.
	 */
	public static Collection<LnotsRecord> getLNots(Long user_nid) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(LNOTS)
					.where(LNOTS.TO_NID.eq(user_nid).or(LNOTS.TO_NID.isNull()))
					.orderBy(LNOTS.ID.desc())
					.fetch();
		});
	}

}
