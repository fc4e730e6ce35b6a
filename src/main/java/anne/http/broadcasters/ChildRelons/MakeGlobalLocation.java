/*
 * Handles an HTTP request that builds a child relon making a global location: a type 7 relon from
 * an existing location (the parent) with the constituent or historic constituent reln and the new
 * location's name in "to". A location of that name already under that parent is answered with
 * the existing one. As for every global, the node's fee for making it goes to this node.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.neurons.NeuronLocation;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.MakeGlobalLocationTx;
import anne.utils.ANNEValidation;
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
import brs.util.Convert;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class MakeGlobalLocation extends CreateTransaction {

	private final ParameterService parameterService;

	public MakeGlobalLocation(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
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

		if(type != 7) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("neuron creation requests must be in the TYPE_SYS_MSG dimension!", AE_HTTP.WRONG_DIMENSION);
		// the reln of the new location's link back to its parent
		Long of_reln;
		if(reln == Consts.NID_CONSTITUENT.longValue()) of_reln = Consts.NID_CONSTITUENT_OF;
		else if(reln == Consts.NID_HISTORIC_CONSTITUENT.longValue()) of_reln = Consts.NID_HISTORIC_CONSTITUENT_OF;
		else return AE_HTTP.ERROR_INCORRECT_REQUEST("A location is made with the constituent or historic constituent reln.", AE_HTTP.INCORRECT_PARAMETER);
		if(name.trim().length() == 0 || Convert.toBytes(name).length > 255) return AE_HTTP.ERROR_INCORRECT_REQUEST("A location needs a name of at most 255 bytes in 'to'.", AE_HTTP.INVALID_TO);

		JsonElement invalid = ANNEValidation.feeAndBalanceAE(account.getBalanceANNIES(), amountANNIES, mining_fee_paid, Consts.ANNIES_GLOBALNEURON.intValue(), to_type);
		if(invalid != null) return invalid;
		JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, reln, to_type, name);
		if(malformed != null) return malformed;

		if(!NeuronLocation.locationExistsAnneOrUser(parent_nid, senderNid))
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("The parent location " + Conversions.getUnsignedString(parent_nid) + " must exist.");
		NarrRecord rr = NeuronLocation.getLocationByNameAndConstituent(name, parent_nid, null, senderNid, new ArrayList<Long>(Arrays.asList(of_reln)));
		if(rr != null) return AE_HTTP.EXIT_GOOD_BUT(rr, "that location already exists under " + Conversions.getUnsignedString(parent_nid), AE_HTTP.ALREADY_TAKEN);

		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.payAcct(ANNE.annode_nid, Consts.ANNIES_GLOBALNEURON.intValue());
		Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
		if(adjustedAmountNQT > 0) amountANNIES = adjustedAmountNQT;
		else if(adjustedAmountNQT < 0) return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);

		ChildRelonAttachment attachment = new ChildRelonAttachment(parent_nid, type, reln, to_type, name, 0, recipients_manual, ANNE.getBlockchain().getHeight(), MakeGlobalLocationTx.INSTANCE);
		return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
