/*
 * Who may send a child relon from a neuron, at validation. The neuron's documented owner may, and
 * ANNE may for a neuron ANNE owns. Beside them, the sponsor of an ANNE-owned neuron may: send
 * relons from its unfrozen bounty, set the sell price of its keyless sellable, and lock a nume
 * into its keyless sellable. A square-up relon of a ghost tab is authorized by the signature it
 * carries, which GhostTab checks, not by ownership. The same order rules the API (SendChildRelon).
 */
package anne.utils;

import anne.GHOSTNET.GHOSTDBManager;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;

public class TheGovenor2 {

	public static boolean auditChildRelonRequestVALIDATE(Long from_nid, Long reln, long senderNid, String to, boolean bLOG,
			NeuronsRecord nr, int height) {
		String refusal = audit(from_nid, reln, senderNid, nr);
		if (refusal != null && bLOG) {
			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			if (npab != null) {
				npab.AL1Log("(TheGovenor2) h=" + height + " child relon from " + from_nid + " reln " + reln + " to " + to
						+ " by " + senderNid + " refused: " + refusal);
			}
		}
		return refusal == null;
	}

	/** Null when senderNid may send reln from the neuron nr, otherwise why not. */
	public static String audit(Long from_nid, Long reln, long senderNid, NeuronsRecord nr) {
		if (nr == null) {
			return "from neuron " + from_nid + " doesn't exist";
		}
		Long owner = nr.getOwnedBy();
		if (owner != null && owner.longValue() == senderNid) {
			return null;
		}
		boolean anneOwned = owner != null && owner.longValue() == Consts.NID_ANNE.longValue();
		if (anneOwned && Consts.isANNE(senderNid)) {
			return null;
		}
		if (reln != null && reln.longValue() == GHOSTDBManager.NID_SQUARE_UP_GHOST.longValue()) {
			return null;
		}
		boolean sponsors = nr.getSponsoredBy() != null && nr.getSponsoredBy().longValue() == senderNid;
		if (anneOwned && sponsors) {
			boolean unfrozen = nr.getFreeze() == null || nr.getFreeze().byteValue() == 0;
			if (unfrozen && Consts.NID_BOUNTY.equals(nr.getBe())) {
				return null;
			}
			if (reln != null && Consts.isKeylessSellable(nr.getOrigin())
					&& (reln.longValue() == Consts2.NID_SELL_PRICE.longValue() || reln.longValue() == Consts2.NID_LOCK_NUME.longValue())) {
				return null;
			}
		}
		return "sender must be the documented owner of the from neuron";
	}
}
