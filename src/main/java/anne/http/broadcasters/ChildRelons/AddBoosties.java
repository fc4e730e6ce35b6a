/*
 * Handles an HTTP request that builds a child relon adding boosties to a neuron. What the amount
 * carries beyond the child relon fee is the boost; it goes to the boosted neuron's own account, and
 * mining adds it to the neuron's boosties, which raise its annex price. Only a neuron that could be
 * annexed can be boosted. The recipient list is the child relon's own payees plus the boost, the
 * same list AddBoostiesTx rebuilds and audits.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.AddBoostiesTx;
import anne.utils.ANNEValidation;
import anne.utils.AnnexHelper;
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

public final class AddBoosties extends CreateTransaction {

	private final ParameterService parameterService;

	public AddBoosties(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		long from_nid = Conversions.getNid(req, "from", true);
		byte type = ParameterParser.getByte(req, "type", true);
		long reln = Conversions.getNid(req, "reln", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String to = ParameterParser.getString(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_CHILD_RELON.intValue(), to_type);
		if(invalid != null) return invalid;
		JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, to);
		if(malformed != null) return malformed;

		// The boost is the amount beyond the child relon fee.
		long boosties = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
		if(boosties <= 0) return AE_HTTP.ERROR_INCORRECT_REQUEST("Boosties are the annies sent beyond the child relon fee of " + Consts.ANNIES_CHILD_RELON + "; none were sent.", AE_HTTP.INCORRECT_PAYMENT);

		NeuronsRecord nr = DBHelper.getNeuron(from_nid);
		if(nr == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Neuron " + Conversions.getUnsignedString(from_nid) + " must exist to boost it.");
		String notBoostable = AnnexHelper.AnnexHelperQuick(nr, null, AnnexHelper.ANNEXCHG.BOOSTIES_API);
		if(notBoostable != null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(notBoostable);

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildChildRelonRecipients(senderNid, from_nid, type, reln, to_type, to, amountANNIES);
		PayDataTools.addRecipient(recipients_manual, from_nid, boosties);

		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		ChildRelonAttachment attachment = new ChildRelonAttachment(from_nid, type, reln, to_type, to, 0, recipients_manual, ANNE.getBlockchain().getHeight(), AddBoostiesTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
