/*
 * Handles an HTTP request that builds an ASDF risk offer: a type 7 child relon from an ASDF neuron
 * with the make-yes or make-no reln. What the amount carries beyond the child relon fee is the
 * stake, paid to the ASDF's own account, which holds it for the event. The ASDF must exist and not
 * be frozen, and ASDFs must be active. ASDFTakeYesNoRisk takes the other side of an offer through
 * the same steps, with its own relns and a reference to the offer.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.ASDFMakeYesNoRiskTx;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.TransactionType;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ASDFMakeYesNoRisk extends CreateTransaction {

	private final ParameterService parameterService;

	public ASDFMakeYesNoRisk(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	/** The relns this handler sends. */
	protected boolean isRiskReln(long reln) {
		return reln == Consts2.NID_ASDF_MAKE_YES.longValue() || reln == Consts2.NID_ASDF_MAKE_NO.longValue();
	}

	/** An error answer when the relon's reference does not fit, else null; an offer refers to nothing. */
	protected JsonElement checkRiskReference(long asdf_nid, long reln, byte to_type, String to) {
		if(to_type == 2) return AE_HTTP.ERROR_INCORRECT_REQUEST("An ASDF risk offer refers to no other relon.", AE_HTTP.INVALID_TO_TYPE);
		return null;
	}

	protected TransactionType transactionType() {
		return ASDFMakeYesNoRiskTx.INSTANCE;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);
		if(!NetworkParametersAnneBase.getInstance().getTheMother().isASDFactive()) return AE_HTTP.TXTYPE_NOT_ACTIVE("ASDFs");

		long asdf_nid = Conversions.getNid(req, "from", true);
		byte type = ParameterParser.getByte(req, "type", true);
		long reln = Conversions.getNid(req, "reln", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String to = ParameterParser.getString(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		if(!isRiskReln(reln)) return AE_HTTP.ERROR_INCORRECT_REQUEST("reln " + Conversions.getUnsignedString(reln) + " is not an ASDF risk reln of this request.", AE_HTTP.INCORRECT_PARAMETER);
		if(type != 7) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("ASDF risks are in the TYPE_SYS_MSG dimension.", AE_HTTP.WRONG_DIMENSION);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_CHILD_RELON.intValue(), to_type);
		if(invalid != null) return invalid;
		long stake = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
		if(stake <= 0) return AE_HTTP.ERROR_INCORRECT_REQUEST("An ASDF risk needs a stake above the child relon fee of " + Consts.ANNIES_CHILD_RELON + ".", AE_HTTP.INCORRECT_PAYMENT);
		JsonElement badReference = checkRiskReference(asdf_nid, reln, to_type, to);
		if(badReference != null) return badReference;

		NeuronsRecord nr = DBHelper.getNeuron(asdf_nid);
		if(nr == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("ASDF " + Conversions.getUnsignedString(asdf_nid) + " does not exist.");
		if(!Consts.NID_ASDF.equals(nr.getBe())) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Risks are taken only on an ASDF.");
		if(FreezeHelper.isFroze(asdf_nid)) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("ASDF " + Conversions.getUnsignedString(asdf_nid) + " is frozen; it takes no more risk.");

		// the child relon payees plus the stake held by the ASDF
		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildChildRelonRecipients(senderNid, asdf_nid, type, reln, to_type, to, amountANNIES);
		PayDataTools.addRecipient(recipients_manual, asdf_nid, stake);

		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		ChildRelonAttachment attachment = new ChildRelonAttachment(asdf_nid, type, reln, to_type, to, 0, recipients_manual, ANNE.getBlockchain().getHeight(), transactionType());
		return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
