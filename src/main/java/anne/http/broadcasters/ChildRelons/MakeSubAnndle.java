/*
 * Handles an HTTP request that builds a child relon making a sub anndle: a type 7 relon from an
 * anndle (or sub anndle) with the make-subanndle command reln and the new name in "to". Anndles
 * must be active, the name must be a valid anndle string, and only the parent's sponsor may make
 * one. The payees are those of any child relon.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.NeuronAnndle;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.MakeSubAnndleTx;
import anne.utils.ANNEValidation;
import anne.utils.AnndleHelper;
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

public final class MakeSubAnndle extends CreateTransaction {

	private final ParameterService parameterService;

	public MakeSubAnndle(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		if(!NetworkParametersAnneBase.getInstance().getTheMother().isANNDLEactive()) return AE_HTTP.TXTYPE_NOT_ACTIVE("ANNDLEs");
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		long parent_nid = Conversions.getNid(req, "from", true);
		byte type = ParameterParser.getByte(req, "type", true);
		long reln = Conversions.getNid(req, "reln", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String name = ParameterParser.getString(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		if(reln != NeuronAnndle.NID_CMD_MAKE_SUBANNDLE.longValue()) return AE_HTTP.ERROR_INCORRECT_REQUEST("A sub anndle is made with the make-subanndle reln.", AE_HTTP.INCORRECT_PARAMETER);
		if(type != 7) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("neuron creation requests must be in the TYPE_SYS_MSG dimension!", AE_HTTP.WRONG_DIMENSION);
		if(!AnndleHelper.isValidAnndleString(name)) return AE_HTTP.GENERAL_ERROR("Bad char in Anndle");

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_CHILD_RELON.intValue(), to_type);
		if(invalid != null) return invalid;

		NeuronsRecord parent = DBHelper.getNeuron(parent_nid);
		if(parent == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Anndle " + Conversions.getUnsignedString(parent_nid) + " does not exist.");
		if(!Consts.NID_ANNDLE.equals(parent.getBe()) && !NeuronAnndle.NID_SUBANNDLE.equals(parent.getBe()))
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Neuron " + Conversions.getUnsignedString(parent_nid) + " is not an anndle.");
		if(parent.getSponsoredBy() == null || parent.getSponsoredBy().longValue() != senderNid)
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Only the sponsor of an anndle can make sub anndles of it.");

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildChildRelonRecipients(senderNid, parent_nid, type, reln, to_type, name, amountANNIES);
		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		ChildRelonAttachment attachment = new ChildRelonAttachment(parent_nid, type, reln, to_type, name, 0, recipients_manual, ANNE.getBlockchain().getHeight(), MakeSubAnndleTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
