/*
 * Builds a bounty claim transaction that pays this node a fixed claim fee. Requests are refused
 * while bounties are switched off, the sender is screened, and the claim must use the bounty-claim
 * reln and to_type 1, with to holding the bounty id. After the fee/balance and relon checks,
 * BountyHelper.validateBountyClaimAndOpenACHAT judges the claim using this node's URI. On success,
 * this node's id becomes the only recipient of ANNIES_CLAIM_BOUNTY, the amount is reconciled
 * against that recipient list, and the result goes to createTransaction inside a
 * SelfRelonAttachment.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.BountyClaimTx;
import anne.utils.ANNEValidation;
import anne.utils.BountyHelper;
import anne.utils.Consts;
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
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MakeBountyClaim extends CreateTransaction {
	
	private final ParameterService parameterService;

	public MakeBountyClaim(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		// amountANNIES must cover at least the claim fee that goes to this node.
		super(new APITag[]{APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "amountANNIES","type", "reln", "to_type", "to");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		
		if (!NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive()) {
			return AE_HTTP.TXTYPE_NOT_ACTIVE("BOUNTIES");
		}
		
		//REQUIREMENTS
		final Account account = parameterService.getSenderAccount(req);
		final long senderNid = TheMother.getSender(account);
		// A zero id from TheMother.getSender stops the request as redlisted.
		if (senderNid==0L) return AE_HTTP.REDLISTED(senderNid);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		byte type = ParameterParser.getByte(req,"type",true);
		long reln = Conversions.getNid(req,"reln",true);
		if (reln != Consts.NID_BOUNTY_CLAIM)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Claim Bounty must be the reln");
		byte to_type = ParameterParser.getByte(req,"to_type",true);
		// 1 is the anne to type
		if (to_type != 1)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("To type of Claim Bounty must be TO_TYPE_ANNE");
		String to = ParameterParser.getString(req, "to", true);
		
		//STEP #1. balance/fee/amount/to contraints
        long have_funds = account.getBalanceANNIES();
        long mining_fee_paid = ParameterParser.getLong(req,"feeANNIES",true);
        // Unlike the other self-relon endpoints, this one passes a nonzero fourth argument, the
        // claim fee, to the fee and balance check.
        JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,amountANNIES,mining_fee_paid,Consts.ANNIES_CLAIM_BOUNTY.intValue(),to_type);
        if (invalid!=null) return invalid;
        
        //basic relon validation
        JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, to);
        if (malformed!=null) return malformed;
        
        //FOR THIS PARTICULAR TX, MUST GET PAID THE CLAIM BOUNTY FEE!
        Long node_nid = ANNE.annode_nid;
		// Claim fee owed to this node; the amount may exceed it but not fall below it. If the fee
		// were 10, an amount of 9 would be rejected and 10 or more would pass this check.
		long node_fee = Consts.ANNIES_CLAIM_BOUNTY.intValue();
		if (amountANNIES<node_fee)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("wrong amount." + "  Expected "+node_fee+" but got "+amountANNIES);
		// The to string is parsed as the signed long id of the bounty being claimed.
		Long bounty_nid = Conversions.getSignedLong(to);
		String annode_uri = NetworkParametersAnneBase.getInstance().getNodeURI();
		// No referenced transaction is given, so the helper receives null for it.
		Long txid_ref = null;
		
		final HashMap<Long,String> ret = BountyHelper.validateBountyClaimAndOpenACHAT(account.id,bounty_nid,annode_uri,txid_ref);
		// The helper signals failure with an entry under key 0, whose value is the message
		// returned to the caller.
		if (ret.containsKey(0L))return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(ret.get(0L));

		//set the payment recipients
		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.payAcct(node_nid,node_fee);
		// A positive result replaces the requested amount, a negative one rejects the payment as
		// incorrect, and zero keeps the amount as sent.
		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if (adjustedAmountNQT>0) {
			amountANNIES = adjustedAmountNQT;
		} else if (adjustedAmountNQT<0) {
			return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);
		}
				
        SelfRelonAttachment relon = new SelfRelonAttachment(account.id,type, reln,
      		to_type,to,recipients_manual,ANNE.getBlockchain().getHeight(),BountyClaimTx.INSTANCE);
        
		// No separate recipient account is passed; the node fee travels in the attachment's
		// recipient list.
		return createTransaction(req, account, null, amountANNIES, relon);

		
	}


}
