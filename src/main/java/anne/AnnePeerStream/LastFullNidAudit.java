/*
 * The outcome of the last full neuron audit of a peer: how many nids differed, and the height of
 * the last audit that found none. It is kept in the GUI preferences under the peer's nid, so the
 * next audit can resume from that height.
 */
package anne.AnnePeerStream;

import anne.gui.GUI_PREFS;
import anne.peer.Peer;

public class LastFullNidAudit {

	public int last_audit_total_diff = 0;
	public int last_good_height = 0;

	public LastFullNidAudit(int last_audit_total_diff, int last_good_height) {
		this.last_audit_total_diff = last_audit_total_diff;
		this.last_good_height = last_good_height;
	}

	private static String key(Peer peer) {
		return peer.getAnnodeNidString() + "_lfna";
	}

	/** Null when the peer was never audited. */
	public static LastFullNidAudit load(Peer peer) {
		String saved = GUI_PREFS.getPref(key(peer));
		if (saved == null) {
			return null;
		}
		String[] parts = saved.split(":");
		return new LastFullNidAudit(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
	}

	public void save(Peer peer) {
		GUI_PREFS.setPref(key(peer), last_audit_total_diff + ":" + last_good_height);
	}
}
