/*
 * Handles the HTTP request that mints a ghost coupon. It checks that the ANNDLE feature is on,
 * reads the sender and the relon fields, then runs relon-shape, fee/balance and coupon-specific
 * checks in turn, returning the first error it meets. When all pass, it splits the paid amount
 * into two parts: the coupon value goes to NID_GHOSTNET and a fixed maker fee goes to
 * NID_NUMESTONE_FUND. It hands a SelfRelonAttachment carrying that split and the current chain
 * height to the inherited createTransaction.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.GHOSTNET.GHOST_COUPONS;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.GhostCouponMakerTx;
import anne.utils.ANNEValidation;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GhostCouponMaker extends CreateTransaction {

	private final ParameterService parameterService;
	Logger logger = LoggerFactory.getLogger(GhostCouponMaker.class);
	

	public GhostCouponMaker(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		// The parameter names given to the parent are those this endpoint declares; amountANNIES
		// is the full payment, coupon value plus maker fee.
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "amountANNIES","type", "reln", "to_type", "to");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {

		// Every request is rejected while the ANNDLE feature flag is off, before any parameter is
		// read.
		if (!NetworkParametersAnneBase.getInstance().getTheMother().isANNDLEactive()) {
			return AE_HTTP.TXTYPE_NOT_ACTIVE("ANNDLEs");
		}

		//REQUIREMENTS
		final Account account = parameterService.getSenderAccount(req);
		final long senderNid = TheMother.getSender(account);
		// A zero id from TheMother.getSender is treated as a redlisted sender and stops the
		// request.
		if (senderNid==0L) return AE_HTTP.REDLISTED(senderNid);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		byte type = ParameterParser.getByte(req,"type",true);
		long reln = Conversions.getNid(req,"reln",true);
		// Only the make-ghost-coupon reln is accepted; the type byte is not tested here but goes
		// to the conformity check below.
		if (reln != Consts2.NID_MAKE_GHOST_COUPON)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("NID_MAKE_GHOST_COUPON must be the reln");
		byte to_type = ParameterParser.getByte(req,"to_type",true);
		// 7 is the string to type
		if (to_type != 7)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Ghost coupon maker must be TO_TYPE_STRING");
		// The to string is the coupon hash, which must still be unused on chain, as checked below.
		String hash = ParameterParser.getString(req, "to", true);
		long mining_fee_paid = ParameterParser.getLong(req,"feeANNIES",true);
		
	   //STEP #1. balance/fee/amount/to contraints
      long have_funds = account.getBalanceANNIES();
      // Fixed maker fee taken out of the amount and paid to NID_NUMESTONE_FUND. Example:
      // amountANNIES 117 leaves 100 for the coupon.
      int ghost_coupon_maker_fee = 17;
		// An amount below 17 gives a negative coupon value here, which is then judged by
		// GHOST_COUPONS.isValidAmount.
		long annies_for_coupon = amountANNIES - ghost_coupon_maker_fee;
		logger.debug("(GhostCouponMaker) hash "+hash+" coupon amount: "+annies_for_coupon);
      
      //BASIC relon validation
      JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, hash);
      if (malformed!=null) return malformed;
      
      //BASIC fee/balance validation
      JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,amountANNIES,mining_fee_paid,0L,to_type);
      if (invalid!=null) return invalid;
      
      //some domain specific validation
      boolean valid_amount = GHOST_COUPONS.isValidAmount(annies_for_coupon);
      if (!valid_amount) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("invalid amount "+annies_for_coupon+" (after fee).  Must be "+GHOST_COUPONS.valid_amts_str);
      // A hash that already exists ends the request, so each hash is bound to at most one coupon.
      boolean hashIsFree = GHOST_COUPONS.hashIsFree(hash);
      if (!hashIsFree) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("That coupon hash already exists on-chain");
      
      //PAYMENT+DISTRIBUTION
      Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.empty();
      // The two recipient entries always add up to amountANNIES, since the coupon part is
      // amountANNIES minus the fee.
      PayDataTools.addRecipient(recipients_manual,Consts2.NID_GHOSTNET, annies_for_coupon);
      PayDataTools.addRecipient(recipients_manual,Consts2.NID_NUMESTONE_FUND, ghost_coupon_maker_fee);
      SelfRelonAttachment relon = new SelfRelonAttachment(account.id,type, reln,
      		to_type,hash,recipients_manual,ANNE.getBlockchain().getHeight(),GhostCouponMakerTx.INSTANCE);
		// No separate recipient account is passed; payment travels in the recipient list inside
		// the attachment.
		return createTransaction(req, account, null, amountANNIES, relon);

	}

}
