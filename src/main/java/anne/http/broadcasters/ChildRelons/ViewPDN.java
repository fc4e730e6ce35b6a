/*
 * Handles an HTTP request that builds a PDN query, the "L1 ViewPDN" that SendChildRelon's checks
 * point to: a type 7 child relon with the PDN query reln on a private data neuron, asking for what
 * it holds. A query pays no node fee and carries no payees, so its amount is zero and only the
 * mining fee is due. The PDN's answer comes later as a PDN response relon.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.PDN;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.RevealPDNTx;
import anne.utils.ANNEValidation;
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

import javax.servlet.http.HttpServletRequest;

public final class ViewPDN extends CreateTransaction {

	private static final byte TYPE_SYS_MSG = 7;

	private final ParameterService parameterService;

	public ViewPDN(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "to_type", "to");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		if(!NetworkParametersAnneBase.getInstance().getTheMother().isPDNSactive()) return AE_HTTP.GENERAL_ERROR("PDNS are not currently activated in ANNE.");
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid == 0) return AE_HTTP.REDLISTED(senderNid);

		long pdn_nid = Conversions.getNid(req, "from", true);
		byte to_type = ParameterParser.getByte(req, "to_type", true);
		String to = ParameterParser.getString(req, "to", true);
		long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), 0, mining_fee_paid, 0, to_type);
		if(invalid != null) return invalid;

		NeuronsRecord nr = DBHelper.getNeuron(pdn_nid);
		if(nr == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("PDN " + Conversions.getUnsignedString(pdn_nid) + " does not exist.");
		if(!PDN.IsPDN_class(nr.getBe())) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Only a PDN can be queried with a PDN reveal.");

		ChildRelonAttachment attachment = new ChildRelonAttachment(pdn_nid, TYPE_SYS_MSG, PDN.NID_PDN_QUERY, to_type, to, 0, PayDataTools.empty(), ANNE.getBlockchain().getHeight(), RevealPDNTx.INSTANCE);
		return createTransaction(req, account, null, 0, attachment);
	}

}
