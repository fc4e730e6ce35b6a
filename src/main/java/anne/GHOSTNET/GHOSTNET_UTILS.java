/*
 * Helpers the GHOSTNET classes share. broadcastSelfRelon builds, signs and broadcasts a self relon
 * of a nid whose seed this node holds, the same way the localhost admin call does: a missing seed
 * gives an object with "error" and nothing is built; otherwise the answer is the wallet's, null
 * when a field the relon's to_type needs is missing.
 */
package anne.GHOSTNET;

import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.WalletAcct;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTNET_UTILS {
	private static final Logger logger = LoggerFactory.getLogger(GHOSTNET_UTILS.class);

	/** annies is added to the relon's base amount; null adds nothing. */
	public static JsonObject broadcastSelfRelon(Long from_nid, byte type, Long reln, byte to_type, String to_s, Long to_a,
			Long annies, String referenced_full_hash) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (!npab.annodeHasSeed(from_nid)) {
			logger.warn("(broadcastSelfRelon) this annode holds no seed for {}", Conversions.getUnsignedString(from_nid));
			JsonObject jo = new JsonObject();
			jo.addProperty("error", "this annode holds no seed for " + Conversions.getUnsignedString(from_nid));
			return jo;
		}
		ANNODE_TRANSACTIONS AT = new ANNODE_TRANSACTIONS();
		return AT.buildSignAndSendStandardSelfRelon(npab.getSeed(from_nid), new WalletAcct(from_nid), from_nid, type, reln,
				to_type, to_s, to_a, annies, referenced_full_hash);
	}
}
