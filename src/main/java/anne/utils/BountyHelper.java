/*
 * Judges a bounty claim before this annode sends it. The answer maps nids to text: on a refusal
 * the key 0 holds the reason; on success the bounty's sponsor maps to the line that opens the
 * claimant's chat (ACHAT) with it through this annode, and the sponsor gets that line as a note.
 */
package anne.utils;

import anne.db.tables.records.NeuronsRecord;

import brs.db.sql.Db;

import java.util.HashMap;

public class BountyHelper {

	/**
	 * The bounty must be an open (unfrozen) bounty neuron with a sponsor, the claimant must not be
	 * that sponsor and must not have claimed it already.
	 */
	public static HashMap<Long, String> validateBountyClaimAndOpenACHAT(long claimer_nid, Long bounty_nid, String annode_uri, Long txid_ref) {
		HashMap<Long, String> ret = new HashMap<Long, String>();
		NeuronsRecord bounty = bounty_nid == null ? null : DBHelper.getNeuron(bounty_nid);
		if (bounty == null || !Consts.NID_BOUNTY.equals(bounty.getBe())) {
			ret.put(0L, "nid " + Conversions.getUnsignedString(bounty_nid) + " is not a bounty.");
			return ret;
		}
		if (bounty.getFreeze() != null && bounty.getFreeze().byteValue() != 0) {
			ret.put(0L, "this bounty is closed.");
			return ret;
		}
		Long sponsor = bounty.getSponsoredBy();
		if (sponsor == null) {
			ret.put(0L, "this bounty has no sponsor to judge a claim.");
			return ret;
		}
		if (sponsor.longValue() == claimer_nid) {
			ret.put(0L, "you cannot claim your own bounty.");
			return ret;
		}
		if (DBHelper.getRelonFromWithTo(claimer_nid, Consts.NID_BOUNTY_CLAIM, bounty_nid) != null) {
			ret.put(0L, "you have already claimed this bounty.");
			return ret;
		}
		String achat = "claim of " + Conversions.getUnsignedString(claimer_nid) + " on bounty " + bounty.getText()
				+ ": chat at " + (annode_uri == null ? "this annode" : annode_uri);
		ret.put(sponsor, achat);
		Long note_txid = txid_ref != null ? txid_ref : Conversions.getSeededLongFromString(claimer_nid + "achat" + bounty_nid);
		Db.useDSLContext(ctx -> {
			LnotHelper.addNote(ctx, note_txid, bounty_nid, Consts.NID_BOUNTY_CLAIM, sponsor, claimer_nid, achat);
		});
		return ret;
	}
}
