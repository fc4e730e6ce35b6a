/*
 * Builds a coupon-claim transaction for a newcomer whose id has no account yet. The caller
 * supplies that id and a hex public key, and the key must derive the same signed id, which ties
 * the request to the holder of that key. After the reln and to_type checks, the coupon is looked
 * up by its hash through GHOST_COUPONS.claimCoupon_api. If it is found, a zero-value self-payment
 * to the new id is wrapped in a SelfRelonAttachment and sent to createTransaction_ONBOARDER
 * instead of the normal sender path.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.GHOSTNET.GHOST_COUPONS;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.GhostCouponOnboarderTx;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.PayDataTools;
import anne.utils.exceptions.AE_HTTP;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import brs.Account;
import brs.LegacyException;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GhostCouponOnboarder extends CreateTransaction {

	Logger logger = LoggerFactory.getLogger(GhostCouponOnboarder.class);

	public GhostCouponOnboarder(APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "amountANNIES","type", "reln", "to_type", "to","recipient","recipientPublicKey");
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {

		//REQUIREMENTS
		String rnid = req.getParameter("recipient");
		Long recipient_nid = Conversions.getSignedLong(rnid);
		// The sender here is the recipient id itself; an existing account means the id is already
		// registered, so the onboarding path is refused.
		Account senderAccount = Account.getAccount(recipient_nid);

		if (senderAccount!=null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("sender CANNOT BE A KNOWN neuron with GhostCouponOnboarder!");
		String publicKeyString = req.getParameter("publicKey");
		try {
			AnneCrypto ac = AnneCrypto.getInstance();
			// Any failure to decode the hex or derive an address lands in the catch below and is
			// reported as an unverifiable key.
			byte[] pubkey = Conversions.hexToBytes(publicKeyString);
			AnneAddress aa = ac.getAddressFromPublic(pubkey);
			Long aa_nid = aa.getSignedLongId();
			// The ids are compared as Long objects with equals, so the test is on value, not
			// identity.
			if (!aa_nid.equals(recipient_nid)) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("signer of pubkey doesn't match recipient nid");
		} catch (Exception e) {
			e.printStackTrace();
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("could not verify pubkey against recipient nid");
		}
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		byte type = ParameterParser.getByte(req,"type",true);
		long reln = Conversions.getNid(req,"reln",true);
		// Only the claim-ghost-coupon reln passes; the to string is the coupon hash.
		if (reln != Consts2.NID_CLAIM_GHOST_COUPON)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("CLAIM GHOST COUPON must be the reln");
		byte to_type = ParameterParser.getByte(req,"to_type",true);
		// 7 is the string to type
		if (to_type != 7)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("To type of CLAIM GHOST COUPON must be TO_TYPE_STRING");
		String to = ParameterParser.getString(req, "to", true);
		logger.debug("(GhostCouponOnboarder) code "+to+" for new user "+recipient_nid);
		// A null record means no coupon matches the hash and the claim stops here; the record
		// itself is not used further in this method.
		final NarrRecord narr = GHOST_COUPONS.claimCoupon_api(to);
		if (narr==null)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("no GHOST COUPON exists wiht that hash.");
	
		System.out.println("GHOST COUPON HASH CLAIM INVOKED FROM API for hash "+to);

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.empty();
		// The new id is the only recipient, with a zero amount.
		PayDataTools.addRecipient(recipients_manual, recipient_nid, 0L);

		SelfRelonAttachment relon = new SelfRelonAttachment(recipient_nid,type, reln,
				to_type,to,recipients_manual,ANNE.getBlockchain().getHeight(),GhostCouponOnboarderTx.INSTANCE);

		// The onboarder variant takes the raw id instead of an Account, since none exists yet;
		// amountANNIES is passed through unchanged.
		return createTransaction_ONBOARDER(req, recipient_nid, amountANNIES, relon);

	}

}
