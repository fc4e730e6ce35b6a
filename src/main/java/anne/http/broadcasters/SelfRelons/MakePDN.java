/*
 * Handles an HTTP request that builds a self-relon transaction creating a PDN instance under an
 * existing PDN parent class. Nothing is accepted while PDNs are switched off network-wide. When
 * they are on, the request needs a sender that passes the redlist check, an INST reln, a stored
 * auth record for the account, an existing PDN parent class and a sender that is an identity
 * instance. The amount must equal the PDN node fee exactly; it is split so the parent class gets
 * the keyless class share and the node keeps the rest. The split is then audited and attached with
 * the keyless neuron transaction instance.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.AnneAuthRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.BEMCHASE;
import anne.neurons.PDN;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MakePDN extends CreateTransaction
{
	private static final Logger logger = LoggerFactory.getLogger(MakePDN.class);
	private final ParameterService parameterService;
	public MakePDN(ParameterService parameterService, APITransactionManager apiTransactionManager)
    {
        super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager,"amountANNIES", "type","reln","to_type","to");
        this.parameterService=parameterService;
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException
    {
    	// This switch is checked first, before the sender account is even looked up.
    	if(!NetworkParametersAnneBase.getInstance().getTheMother().isPDNSactive())
    		return AE_HTTP.GENERAL_ERROR("PDNS are not currently activated in ANNE.");
    	
		//get requirements		
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid==0)return AE_HTTP.REDLISTED(senderNid);
		
		long amountANNIES = ParameterParser.getAmountANNIES(req);
    	System.out.println("amountANNIES "+amountANNIES);
    	byte type = ParameterParser.getByte(req, "type", true);
    	// Only INST is accepted as the reln; any other value ends the request before the auth
    	// lookup.
    	long reln = Conversions.getNid(req, "reln", true); 
    	//PDN must use INST
    	if(reln!=Consts.NID_INST.longValue())return AE_HTTP.ERROR_INCORRECT_REQUEST("PDN must use INST for the reln.",AE_HTTP.INCORRECT_PARAMETER);  	
    	
    	//check we have this user authenticated
    	AnneAuthRecord aarec = DBHelper.getAAuthUser(account.id);
    	// A missing auth record ends the request; the record itself is not used further in this
    	// method.
    	if(aarec==null)return AE_HTTP.ERROR_INCORRECT_REQUEST("You must have a shared secret established through the AAUTHHANDSHAKE to make a PDN.",AE_HTTP.INCORRECT_REQUEST);
    	
    	byte to_type = ParameterParser.getByte(req, "to_type", true);
    	String to = ParameterParser.getString(req, "to", true);
    	
    	// The to parameter is read as the parent class id for the existence and PDN-class checks.
    	Long to_class_nid=Conversions.getSignedLong(to);
    	if(!DBHelper.nidExists(to_class_nid))return AE_HTTP.ERROR_INCORRECT_REQUEST("The Parent class must already exist when creating keyless classes. "+to_class_nid+" doesn't exist",AE_HTTP.INCORRECT_PARAMETER);
    	if(!PDN.IsPDN_class(to_class_nid))return AE_HTTP.ERROR_INCORRECT_REQUEST("PDN TX must specify a valie PDN parent class of public access, VIP or bearer-token.",AE_HTTP.INCORRECT_PARAMETER);
    	// Identity membership is checked on the account id, after the class checks, so a bad class
    	// is reported first.
    	if(!BEMCHASE.isChildOfClass(account.id, Consts.NID_IDENTITY))return AE_HTTP.ERROR_INCORRECT_REQUEST("PDNs can only be created by ANNE identity neuron instances.  Any neuron can declare itself as an identity via a TYPE_BE inst/class relon.",AE_HTTP.INCORRECT_PARAMETER);
    	
    	
    	long have_funds = account.getBalanceANNIES();
    	long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);
	
    	
		// Balance and fee are validated against the full PDN node fee.
		JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,amountANNIES, mining_fee_paid, Consts.ANNIES_PDN_NODE.intValue(), to_type);
		if(invalid!=null)return invalid;
		JsonElement malformed=ANNEValidation.validateRelonConformityAE(type,reln,to_type,to);
    	if(malformed!=null)return malformed;
    	
		//split the PDN fee between the node and the parent class
		Long node_nid = ANNE.annode_nid;
    	// The node keeps the PDN fee minus the class share, so the two shares add back up to the
    	// PDN fee. Example: a fee of 500 with a class share of 40 gives the node 460.
    	long node_fee = Consts.ANNIES_PDN_NODE.intValue()-Consts.ANNIES_KEYLESS_NEURON_TO.intValue();
    	long to_fee = Consts.ANNIES_KEYLESS_NEURON_TO.intValue();
    	logger.debug("pdn amount "+amountANNIES);
    	// The amount must equal that sum exactly, so overpaying is refused too, unlike the anndle
    	// branch of global creation.
    	if(amountANNIES!=node_fee+to_fee)return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("wrong amount.");
			
		// The node payout comes first in the list and the parent-class payout second.
		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.addManualPairChase2nd(node_nid,node_fee,to_class_nid,to_fee);
		
		 //audit the balance against the recipients to prevent overspending funds
	  	Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES,recipients_manual);
	  	
	  	// The same audit rule applies: a positive result replaces the amount, a negative one is
	  	// refused, and zero keeps it.
	  	if(adjustedAmountNQT>0)amountANNIES=adjustedAmountNQT;
	  	else if(adjustedAmountNQT<0)return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES,adjustedAmountNQT);
	  	
		
	  	//make the attachment
	  	
	  	SelfRelonAttachment relon= new SelfRelonAttachment(account.id,type, reln, to_type, to, recipients_manual,ANNE.getBlockchain().getHeight(), MakeKeylessNeuronTx.INSTANCE);
    	return createTransaction(req, account, null, amountANNIES,relon);
    }

}
