/*
 * One account the wallet can spend from, by its nid: the node's own account, or an account the
 * user added with its seed, kept only encrypted (ESEED: the seed encrypted with the user's pin
 * and this node's key, see NetworkParametersAnneBase.encryptEphemeralOS_data) in the gui prefs.
 */
package anne.AnneWallet;

import anne.gui.GUI_PREFS;
import anne.utils.Conversions;

import brs.Account;

public class WalletAcct {
	public static final String ESEED_PREF = "wallet_eseed_";

	public final Long nid;

	public WalletAcct(Long nid) {
		this.nid = nid;
	}

	/** The account on chain, or null while it has none. */
	public Account getAcct() {
		return Account.getAccount(nid);
	}

	/** What the account can send now: its balance less what its unconfirmed transactions hold. */
	public long getSpendableNowAnnies() {
		Account acct = getAcct();
		if (acct == null) { return 0L; }
		return Math.min(acct.getBalanceANNIES(), acct.getUnconfirmedBalanceANNIES());
	}

	/** The encrypted seed saved for this account, or null when none is saved. */
	public String getESEED() {
		return GUI_PREFS.getPref(ESEED_PREF + Conversions.getUnsignedString(nid));
	}

	public static void saveESEED(Long nid, String eseed) {
		GUI_PREFS.setPref(ESEED_PREF + Conversions.getUnsignedString(nid), eseed);
	}
}
