/*
 * Handles an HTTP request that builds a self relon annexing a neuron: a type 7 relon with the annex
 * reln whose "to" is the nid of an annexable neuron owned by ANNE (to_type 1). The sender becomes
 * its sponsor by paying at least its annex price, all of it to the sponsor it takes the neuron
 * from, or to ANNE when it has none. A neuron annexed before is checked against the full hash the
 * request references (referencedTransactionFullHash).
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.AnnexNeuronTx;
import anne.utils.ANNEValidation;
import anne.utils.AnnexHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.annexobj;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class AnnexNeuron extends CreateTransaction {

	private static final byte TYPE_SYS_MSG = 7;
	private static final byte TO_TYPE_NID = 1;

	private final ParameterService parameterService;

	public AnnexNeuron(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		Long asset_nid = Conversions.getNid(req, "to", true);
		long amountANNIES = ParameterParser.getAmountANNIES(req);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);
		String ref_hash = ParameterParser.getString(req, "referencedTransactionFullHash", false);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, 0, TO_TYPE_NID);
		if(invalid != null) return invalid;

		String rez = AnnexHelper.enforceAnnexability(asset_nid, ref_hash, null, senderNid, AnnexHelper.ANNEXCHG.ANNEX_API);
		if(rez != null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez);
		NeuronsRecord nr = DBHelper.getNeuron(asset_nid);
		annexobj price = annexobj.calculatePriceWithHeight(nr, AnnexHelper.ANNEXCHG.ANNEX_API, ANNE.getHeight(), senderNid);
		if(amountANNIES < price.annex_price)
			return AE_HTTP.ERROR_INCORRECT_REQUEST("Annexing " + Conversions.getUnsignedString(asset_nid) + " costs " + price.annex_price + " annies, not " + amountANNIES, AE_HTTP.INCORRECT_PAYMENT);

		// all of the amount goes to the sponsor the neuron is taken from
		Long payee = nr.getSponsoredBy() != null ? nr.getSponsoredBy() : Consts.NID_ANNE;
		SelfRelonAttachment relon = new SelfRelonAttachment(account.id, TYPE_SYS_MSG, Consts.NID_ANNEX, TO_TYPE_NID, Conversions.getUnsignedString(asset_nid),
				PayDataTools.payAcct(payee, amountANNIES), ANNE.getBlockchain().getHeight(), AnnexNeuronTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, relon);
	}

}
