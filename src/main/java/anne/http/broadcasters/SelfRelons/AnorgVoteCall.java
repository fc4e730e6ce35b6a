/*
 * Handles an HTTP request that builds a self relon calling a vote on an anorg: a type 7 relon
 * whose "to" is the anorg's nid (to_type 1), sent by the anorg's owner or sponsor. The call is
 * otherwise a self relon, with a self relon's fee and payees; members then vote on the anorg.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.AnorgVoteCallTx;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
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

public final class AnorgVoteCall extends CreateTransaction {

	private final ParameterService parameterService;

	public AnorgVoteCall(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		byte type = ParameterParser.getByte(req, "type", true);
		long reln = Conversions.getNid(req, "reln", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String to = ParameterParser.getString(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		if(type != 7) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("A vote call is in the TYPE_SYS_MSG dimension.", AE_HTTP.WRONG_DIMENSION);
		if(to_type != 1) return AE_HTTP.ERROR_INVALID(AE_HTTP.INVALID_TO_TYPE, String.valueOf(to_type), "to type", "a vote call, which names the anorg's nid (to_type 1)");

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_SELF_RELON.intValue(), to_type);
		if(invalid != null) return invalid;
		JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, to);
		if(malformed != null) return malformed;

		Long anorg_nid = Conversions.getSignedLong(to);
		NeuronsRecord anorg = anorg_nid == null ? null : DBHelper.getNeuron(anorg_nid);
		if(anorg == null || !Consts.NID_ANORG.equals(anorg.getBe()))
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Votes are called only on an anorg; " + to + " is none.");
		boolean owns = anorg.getOwnedBy() != null && anorg.getOwnedBy().longValue() == account.id;
		boolean sponsors = anorg.getSponsoredBy() != null && anorg.getSponsoredBy().longValue() == account.id;
		if(!owns && !sponsors) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Only the anorg's owner or sponsor can call a vote on it.");

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildSelfRelonRecipients(account.id, type, reln, to_type, to, amountANNIES);
		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		SelfRelonAttachment relon = new SelfRelonAttachment(account.id, type, reln, to_type, to, recipients_manual, ANNE.getBlockchain().getHeight(), AnorgVoteCallTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, relon);
	}

}
