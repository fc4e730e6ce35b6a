/*
 * Builds a booty-mining claim for a newcomer id that has no account yet. The identity steps are
 * the same as the coupon onboarder's: the recipient parameter must be present and unknown, and the
 * hex public key must derive that same id. The to string is treated as a nonce. A claim already
 * taken at the current height gets a distinct already-taken reply, and
 * ANNE_GHOST_BOOTY.validateBootyMineClaim returns a reason string for any other rejection. Every
 * rejection is logged at warn level, and a passing claim becomes a zero-amount SelfRelonAttachment
 * sent through createTransaction_ONBOARDER.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.http.APITag;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.GhostMinerOnboarderTx;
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

public final class GhostMinerOnboarder extends CreateTransaction {

	Logger logger = LoggerFactory.getLogger(GhostCouponOnboarder.class);

	public GhostMinerOnboarder(APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "amountANNIES","type", "reln", "to_type", "to","recipient","recipientPublicKey");
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {

		//REQUIREMENTS
		String rnid = req.getParameter("recipient");
		logger.info("(GhostMinerOnboarder) rnid {} ",rnid);
		// The id is checked for presence before it is parsed; the public key gets its own presence
		// check below.
		if (rnid==null)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("mising RECIPIENT_PARAMETER");
		Long recipient_nid = Conversions.getSignedLong(rnid);
		Account senderAccount = Account.getAccount(recipient_nid);

		// An existing account means the id is already registered, and this path only serves
		// unregistered ids.
		if (senderAccount!=null) {
			logger.warn("(GhostMinerOnboarder) SENDER MUST BE A n00b, NON REGISTERED NID");
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("sender CANNOT BE A KNOWN neuron with GhostMinerOnboarder!");
		}
		String publicKeyString = req.getParameter("publicKey");
		if (publicKeyString==null) {
			logger.warn("(GhostMinerOnboarder) missing PUBLIC_KEY_PARAMETER");
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("mising RECIPIENT_PARAMETER");
		}
		try {
			AnneCrypto ac = AnneCrypto.getInstance();
			// Failures to decode the hex or derive an address fall into the catch and are reported
			// as an unverifiable key.
			byte[] pubkey = Conversions.hexToBytes(publicKeyString);
			AnneAddress aa = ac.getAddressFromPublic(pubkey);
			Long aa_nid = aa.getSignedLongId();
			if (!aa_nid.equals(recipient_nid)) {
				logger.warn("(GhostMinerOnboarder) signer of pubkey doesn't match recipient nid");
				return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("signer of pubkey doesn't match recipient nid");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("(GhostMinerOnboarder) could not verify pubkey against recipient nid");
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("could not verify pubkey against recipient nid");
		}
		byte type = ParameterParser.getByte(req,"type",true);
		long reln = Conversions.getNid(req,"reln",true);
		// Only the ghost-mine-booty claim reln is accepted.
		if (reln != Consts2.NID_CLAIM_GHOST_MINE_BOOTY)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("NID_CLAIM_GHOST_MINE_BOOTY must be the reln");
		byte to_type = ParameterParser.getByte(req,"to_type",true);
		// 7 is the string to type
		if (to_type != 7) {
			logger.warn("(GhostMinerOnboarder) TO TYPE MUST BE A STRING (the nonce)");
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("To type of GhostMinerOnboarder must be TO_TYPE_STRING");
		}
		String to = ParameterParser.getString(req, "to", true);
		logger.debug("(GhostMinerOnboarder) code "+to+" for new user "+recipient_nid);
		// The already-claimed test runs first, so a taken nonce gets the ALREADY_TAKEN reply
		// rather than the generic invalid-claim error below.
		if (ANNE_GHOST_BOOTY.isAlreadyClaimed_ob(ANNE.getHeight(),to)) {
			logger.warn("(GhostMinerOnboarder) BOOTY already claimed this block");
			return AE_HTTP.EXIT_GOOD_BUT("That Ghost Booty has already been mined",AE_HTTP.ALREADY_TAKEN);
		}
      // Four matching digits are required, with the current height; a null return from
      // validateBootyMineClaim means the claim is valid, and any string is the rejection reason.
      int requiredMatchDigits = 4;
		String valid_if_null = ANNE_GHOST_BOOTY.validateBootyMineClaim(recipient_nid,to, ANNE.getHeight(),requiredMatchDigits);
		if (valid_if_null!=null) {
			logger.warn("(GhostMinerOnboarder) invalid reason: {}",valid_if_null);
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Invaliid GhostMinerOnboard booty mine claim reason:"+valid_if_null);
		}

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.empty();
		// The new id is the only recipient, with a zero amount.
		PayDataTools.addRecipient(recipients_manual, recipient_nid, 0L);

		SelfRelonAttachment relon = new SelfRelonAttachment(recipient_nid,type, reln,
				to_type,to,recipients_manual,ANNE.getBlockchain().getHeight(),GhostMinerOnboarderTx.INSTANCE);

		// The transaction amount is fixed at zero; no amount parameter is read in this method.
		return createTransaction_ONBOARDER(req, recipient_nid, 0L, relon);

	}

}
