/*
 * Locking numes into a numestone. The sender must sponsor both the numestone and the nume, the
 * nume must be a nume not locked anywhere yet (and unfrozen, unless the caller allows a frozen
 * one), and its tail must agree with the numes the numestone holds (Numestone.validateNumeLock).
 * A lock is a relon from the numestone, reln the nume's tier, to the nume; the locked nume is
 * frozen, and the fourth lock completes the numestone.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;

import brs.db.sql.Db;

import org.jooq.DSLContext;

public class NumestoneHelper {

	public static String validateLockNume(Long numestone_nid, Long nume_nid, long senderNid, Boolean bFROZE_NUME_OK) {
		NeuronsRecord stone = numestone_nid == null ? null : DBHelper.getNeuron(numestone_nid);
		if (stone == null || !Consts2.NID_NUMESTONE.equals(stone.getBe())) {
			return "nid " + numestone_nid + " is not a numestone";
		}
		if (stone.getSponsoredBy() == null || stone.getSponsoredBy().longValue() != senderNid) {
			return "you do not sponsor numestone " + numestone_nid;
		}
		NeuronsRecord nume = nume_nid == null ? null : DBHelper.getNeuron(nume_nid);
		if (nume == null || !Consts2.NID_NUME.equals(nume.getBe())) {
			return "nid " + nume_nid + " is not a nume";
		}
		if (nume.getSponsoredBy() == null || nume.getSponsoredBy().longValue() != senderNid) {
			return "you do not sponsor nume " + nume_nid;
		}
		if (nume.getFreeze() != null && nume.getFreeze().byteValue() != 0 && !Boolean.TRUE.equals(bFROZE_NUME_OK)) {
			return "nume " + nume_nid + " is frozen";
		}
		if (isLocked(nume_nid)) {
			return "nume " + nume_nid + " is locked in a numestone already";
		}
		Numestone ns = new Numestone(numestone_nid);
		ns.loadOuts();
		return ns.validateNumeLock(nume_nid);
	}

	public static boolean isLocked(Long nume_nid) {
		return Db.useDSLContext(ctx -> {
			return ctx.fetchExists(ctx.selectFrom(RELONS).where(RELONS.TO_A.eq(nume_nid))
					.and(RELONS.RELN.in(Consts.NID_NUMINER_FULL_WINNER, Consts.NID_NUMINER_PARTIAL_BIG_SHARE,
							Consts.NID_NUMINER_PARTIAL_MID_SHARE, Consts.NID_NUMINER_PARTIAL_MINI_SHARE)));
		});
	}

	public static void lock_nume_apply(DSLContext ctx, long txid, Long numestone_nid, Long nume_nid, int height) {
		Numestone ns = new Numestone(numestone_nid);
		ns.loadOuts();
		String rez = ns.validateNumeLock(nume_nid);
		NarrRecord tier = DBHelper.getRelonFromWith(nume_nid, Consts2.NID_NUME_TYPE);
		if (rez != null || tier == null || isLocked(nume_nid)) {
			return;
		}
		Long lock_txid = Conversions.getSeededLongFromString(txid + "locknume" + nume_nid);
		NumesHelper.insertRelonToA(ctx, height, lock_txid, numestone_nid, (byte) 0, tier.getToA(), (byte) 1, nume_nid, txid);
		NeuronHelper.freezeNid(ctx, nume_nid, (byte) 1);
		Numestone done = new Numestone(numestone_nid);
		done.loadOuts();
		if (done.validateCompletion()) {
			done.numestoneCompleted_wow(height, txid);
		}
	}
}
