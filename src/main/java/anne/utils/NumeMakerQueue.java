/*
 * Makes the nume a share miner wins when its nid's tail (the ticket) shows in the block id. The
 * nume's own nid is built on the ticket: its unsigned form ends with the ticket, so a numestone can
 * match the numes it locks by their tails. The nume is a keyless sellable of class NID_NUME, owned
 * by ANNE and sponsored by the winner, typed by its tier (full, big, mid or mini) and naming the
 * block, the ticket, the place among the tier's winners and the annies the winner was paid.
 */
package anne.utils;

import anne.neurons.Neuron.NEWNEURONSTATUS;
import anne.net.NetworkParametersAnneBase;

import brs.LegacyException;

import org.jooq.DSLContext;

public class NumeMakerQueue {

	private final Long original_txid;
	private final String blockidstr;
	private final long winner_nid;
	private final String title;
	private final Long tier_reln;
	private final String ticket;
	private final int place;
	private final int tier_size;
	private final int height;
	private final long annies;

	public NumeMakerQueue(Long original_txid, String blockidstr, long winner_nid, String title, Long tier_reln, String ticket,
			int place, int tier_size, int height, long annies) {
		this.original_txid = original_txid;
		this.blockidstr = blockidstr;
		this.winner_nid = winner_nid;
		this.title = title;
		this.tier_reln = tier_reln;
		this.ticket = ticket;
		this.place = place;
		this.tier_size = tier_size;
		this.height = height;
		this.annies = annies;
	}

	/** A 19-digit nid (below 2^64) seeded from seed whose last digits are the ticket. */
	public static Long nidEndingWith(Long seed, String ticket) {
		String s = Conversions.getUnsignedString(Conversions.getSeededLongFromAnotherLong(seed));
		StringBuilder head = new StringBuilder(s.length() >= 19 ? s.substring(0, 18) : s);
		while (head.length() < 18) {
			head.insert(0, '7');
		}
		String digits = head.substring(0, 19 - ticket.length()) + ticket;
		if (digits.charAt(0) == '0') {
			digits = '7' + digits.substring(1);
		}
		return Conversions.getSignedLong(digits);
	}

	public Long makeNidBasedNume(DSLContext ctx) {
		Long nume_nid = nidEndingWith(original_txid, ticket);
		String name = title + " " + ticket;
		NEWNEURONSTATUS nns;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_MANUAL(nume_nid, name, Consts2.NID_NUME, Consts.NID_ANNE, winner_nid,
					(byte) 7, (byte) 1, height);
		} catch (LegacyException.NotCurrentlyValidException e) {
			NetworkParametersAnneBase.getInstance().numinerLog("(NEWMINE) nume " + nume_nid + " exists: " + e.getMessage());
			return null;
		}
		if (!NEWNEURONSTATUS.NEW_OK.equals(nns)) {
			return null;
		}
		String seed = nume_nid.toString();
		NumesHelper.insertRelonToA(ctx, height, Conversions.getSeededLongFromString(seed + "inst"), nume_nid, (byte) 1,
				Consts.NID_INST, (byte) 1, Consts2.NID_NUME, original_txid);
		NumesHelper.insertRelonToA(ctx, height, Conversions.getSeededLongFromString(seed + "numetype"), nume_nid, (byte) 1,
				Consts2.NID_NUME_TYPE, (byte) 1, tier_reln, original_txid);
		NumesHelper.insertRelonToS(ctx, height, Conversions.getSeededLongFromString(seed + "blockid"), nume_nid, (byte) 7,
				Consts2.NID_BLOCKID, (byte) 4, blockidstr, original_txid);
		NumesHelper.insertRelonToS(ctx, height, Conversions.getSeededLongFromString(seed + "place"), nume_nid, (byte) 7,
				Consts.NID_NUMBER, (byte) 4, place + "/" + tier_size, original_txid);
		NumesHelper.insertRelonToS(ctx, height, Conversions.getSeededLongFromString(seed + "annies"), nume_nid, (byte) 7,
				Consts.NID_ANNIES, (byte) 4, Long.toString(annies), original_txid);
		NetworkParametersAnneBase.getInstance().numinerLog("(NEWMINE) " + name + " nume " + Conversions.getUnsignedString(nume_nid)
				+ " for " + Conversions.getUnsignedString(winner_nid));
		return nume_nid;
	}
}
