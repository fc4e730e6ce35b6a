/*
 * Writes the relons and neurons of numes: the system relons that the nume market and the ADF swaps
 * record at a known height, the records (highs) that the NuMiner trophies keep, and the completion
 * of a numestone. A high is a relon from the trophy neuron (the reln of the trophy) with reln
 * NID_NUMBER whose text is the high value; NumesTrophyCache reads them back.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.neurons.Neuron.NEWNEURONSTATUS;

import brs.LegacyException;

import org.jooq.DSLContext;

public class NumesHelper {

	public static void insertRelonToA(DSLContext ctx, int h, Long txid, Long from_nid, byte type, Long reln, byte to_type,
			Long to_a, Long sys_ref_txid) {
		DBHelperInternal.insertNodeRelon_fixer(ctx, sys_ref_txid, txid, from_nid, type, reln, to_type, to_a, null, h);
	}

	public static void insertRelonToS(DSLContext ctx, int h, Long txid, Long from_nid, byte type, Long reln, byte to_type,
			String to_s, Long sys_ref_txid) {
		DBHelperInternal.insertNodeRelon_fixer(ctx, sys_ref_txid, txid, from_nid, type, reln, to_type, null, to_s, h);
	}

	/** A relon that depends on the hypergraph transaction hg_dependency_txid. */
	public static void insertRelonToA_HG(DSLContext ctx, int h, Long txid, Long from_nid, byte type, Long reln, byte to_type,
			Long to_a, Long sys_ref_txid, Long hg_dependency_txid) {
		ctx.insertInto(RELONS)
				.set(RELONS.TRANSACTION_ID, txid)
				.set(RELONS.FROM_NID, from_nid)
				.set(RELONS.TYPE, type)
				.set(RELONS.RELN, reln)
				.set(RELONS.TO_TYPE, to_type)
				.set(RELONS.TO_A, to_a)
				.set(RELONS.HEIGHT, h)
				.set(RELONS.SYS_REF_TXID, sys_ref_txid)
				.set(RELONS.HG_DEPENDENCY_TXID, hg_dependency_txid)
				.onDuplicateKeyIgnore()
				.execute();
	}

	/** A relon that carries annies and the user who sponsors it (an offer and its maker). */
	public static void insertRelonToA_withAnniesAndSponsor(DSLContext ctx, int h, Long txid, Long from_nid, byte type, Long reln,
			byte to_type, Long to_a, Long annies, Long sponsor_nid) {
		DBHelper.insertRelon(ctx, txid, from_nid, type, reln, to_type, to_a, null, h, annies, null, sponsor_nid);
	}

	/** A numestone with all four numes locked is complete. */
	public static void __makeNumestoneComplete(DSLContext ctx, Long numestone_nid, int h, Long sys_ref_txid) {
		Long txid = Conversions.getSeededLongFromString(numestone_nid.toString() + "numestone_complete");
		insertRelonToA(ctx, h, txid, numestone_nid, (byte) 7, Consts2.NID_NUMINER_RACE_STATUS, (byte) 1, Consts2.NID_STATUS_COMPLETE,
				sys_ref_txid);
	}

	/** Records high_value as the new high of the trophy reln_nid. */
	public static void makeNewHighNumeRelonOnly(DSLContext ctx, int h, Long reln_nid, int high_value, Long sponsor_nid,
			String disambigstr) {
		Long txid = Conversions.getSeededLongFromString(disambigstr + reln_nid + "high" + high_value + "h" + h);
		DBHelper.insertRelon(ctx, txid, reln_nid, (byte) 7, Consts.NID_NUMBER, (byte) 4, null, Integer.toString(high_value), h,
				null, null, sponsor_nid);
	}

	/**
	 * Records the high and makes its nume: a nume neuron named title, sponsored by the holder of
	 * the high, typed by the trophy and naming the block and the value.
	 */
	public static void makeNewHighNume_neuron(DSLContext ctx, String blockidstr, String title, int h, Long reln_nid, int cnt,
			Long sponsor_nid, String disambigstr) {
		makeNewHighNumeRelonOnly(ctx, h, reln_nid, cnt, sponsor_nid, disambigstr);
		Long nume_nid = Conversions.getSeededLongFromString(disambigstr + reln_nid + "nume" + cnt + "h" + h);
		NEWNEURONSTATUS nns;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_MANUAL(nume_nid, title, Consts2.NID_NUME, Consts.NID_ANNE, sponsor_nid,
					(byte) 7, (byte) 1, h);
		} catch (LegacyException.NotCurrentlyValidException e) {
			return;
		}
		if (!NEWNEURONSTATUS.NEW_OK.equals(nns)) {
			return;
		}
		String seed = nume_nid.toString();
		insertRelonToA(ctx, h, Conversions.getSeededLongFromString(seed + "inst"), nume_nid, (byte) 1, Consts.NID_INST, (byte) 1,
				Consts2.NID_NUME, null);
		insertRelonToA(ctx, h, Conversions.getSeededLongFromString(seed + "numetype"), nume_nid, (byte) 1, Consts2.NID_NUME_TYPE,
				(byte) 1, reln_nid, null);
		insertRelonToS(ctx, h, Conversions.getSeededLongFromString(seed + "blockid"), nume_nid, (byte) 7, Consts2.NID_BLOCKID,
				(byte) 4, blockidstr, null);
		insertRelonToS(ctx, h, Conversions.getSeededLongFromString(seed + "number"), nume_nid, (byte) 7, Consts.NID_NUMBER,
				(byte) 4, Integer.toString(cnt), null);
	}
}
