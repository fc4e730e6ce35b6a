/*
 * Handles an HTTP request that builds an anndle edit: a child relon from an anndle or sub anndle
 * setting what it resolves to (an anne id, a URI, an IPv4 or an IPv6 address). Anndles are owned
 * by ANNE and sponsored by whoever bought them, so only the sponsor may edit one; SendChildRelon
 * refuses relons on anndles and points here. The payees are those of any child relon.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.neurons.NeuronAnndle;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.AnndleEditTx;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MakeAnndleEdit extends CreateTransaction {

	private static final List<Long> RESOLVES_TO_RELNS = Arrays.asList(NeuronAnndle.NID_RESOLVES_TO_ANNEID,
		NeuronAnndle.NID_RESOLVES_TO_URI, NeuronAnndle.NID_RESOLVES_TO_IPV4, NeuronAnndle.NID_RESOLVES_TO_IPV6);

	private final ParameterService parameterService;

	public MakeAnndleEdit(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		long anndle_nid = Conversions.getNid(req, "from", true);
		byte type = ParameterParser.getByte(req, "type", true);
		long reln = Conversions.getNid(req, "reln", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String to = ParameterParser.getString(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		if(!RESOLVES_TO_RELNS.contains(reln)) return AE_HTTP.ERROR_INCORRECT_REQUEST("An anndle edit sets what the anndle resolves to (anne id, URI, IPv4 or IPv6).", AE_HTTP.INCORRECT_PARAMETER);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_CHILD_RELON.intValue(), to_type);
		if(invalid != null) return invalid;
		JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, to);
		if(malformed != null) return malformed;

		NeuronsRecord nr = DBHelper.getNeuron(anndle_nid);
		if(nr == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Anndle " + Conversions.getUnsignedString(anndle_nid) + " does not exist.");
		if(!Consts.NID_ANNDLE.equals(nr.getBe()) && !NeuronAnndle.NID_SUBANNDLE.equals(nr.getBe()))
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Neuron " + Conversions.getUnsignedString(anndle_nid) + " is not an anndle.");
		if(nr.getSponsoredBy() == null || nr.getSponsoredBy().longValue() != senderNid)
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Only the sponsor of an anndle can edit it.");

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildChildRelonRecipients(senderNid, anndle_nid, type, reln, to_type, to, amountANNIES);
		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		ChildRelonAttachment attachment = new ChildRelonAttachment(anndle_nid, type, reln, to_type, to, 0, recipients_manual, ANNE.getBlockchain().getHeight(), AnndleEditTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
