/*
 * Handles an HTTP request that builds a self-relon transaction creating a keyless neuron under an
 * existing parent class named in to. The sender must pass the redlist check and be an instance of
 * the identity class. The request then goes through fee, balance and relon conformity checks,
 * followed by class restrictions covering reserved, missing, PDN, brick-point, bounty, ASDF and
 * month-year classes. The fee is split between this node and the parent class, audited against the
 * amount, and sent in a SelfRelonAttachment to createTransaction.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.BEMCHASE;
import anne.neurons.NeuronDate;
import anne.neurons.PDN;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.PayDataTools;
import anne.utils.SpecialPropHandler;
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

public final class MakeKeylessNeuron extends CreateTransaction
{
	private final ParameterService parameterService;
	public MakeKeylessNeuron(ParameterService parameterService, APITransactionManager apiTransactionManager)
    {
        super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager,"amountANNIES", "type","reln","to_type","to");
        this.parameterService=parameterService;
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException
    {
		//get requirements		
		Account account = parameterService.getSenderAccount(req);
		long senderNid = TheMother.getSender(account);
		if(senderNid==0)return AE_HTTP.REDLISTED(senderNid);
		
		long amountANNIES = ParameterParser.getAmountANNIES(req);
    	
    	byte type = ParameterParser.getByte(req, "type", true);
    	long reln = Conversions.getNid(req, "reln", true); 
    	byte to_type = ParameterParser.getByte(req, "to_type", true);
    	String to = ParameterParser.getString(req, "to", true);
    	long have_funds = account.getBalanceANNIES();
    	long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);
		
		// Validated against ANNNIES_KEYLESS, a different constant from the two payout shares that
		// make up the recipient list below.
		JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,amountANNIES, mining_fee_paid, Consts.ANNNIES_KEYLESS.intValue(), to_type);
		if(invalid!=null)return invalid;
		JsonElement malformed=ANNEValidation.validateRelonConformityAE(type,reln,to_type,to);
    	if(malformed!=null)return malformed;
    	
    	
		//Check conformity of relon
		Long node_nid = ANNE.annode_nid;
		// The to parameter is read as a signed long naming the parent class, and every class check
		// below uses this value.
		Long to_class_nid=Conversions.getSignedLong(to);
		// Identity membership is checked on the account id, not on the sender nid returned
		// earlier.
		if(!BEMCHASE.isChildOfClass(account.id, Consts.NID_IDENTITY))return AE_HTTP.ERROR_INCORRECT_REQUEST("Keyless neurons can only be created by ANNE identity neuron instances.  Any neuron can declare itself as an identity via a TYPE_BE inst/class relon.",AE_HTTP.INCORRECT_PARAMETER);
		
		  	  
		
	  	//we dont allow these types for keyless neurons make seperate transactions for each
	  	if(SpecialPropHandler.isReservedClass(to_class_nid))return AE_HTTP.ERROR_INCORRECT_REQUEST("Can't use MakeKeylessNeuron for this class of neuron "+to_class_nid+".",AE_HTTP.INCORRECT_PARAMETER);
		 
	  	// Node and parent-class shares. Example: shares of 60 and 40 give a recipient total of
	  	// 100, which the audit compares with the amount.
	  	long node_fee = Consts.ANNIES_KEYLESS_NEURON_NODE.intValue();
    	long to_fee = Consts.ANNIES_KEYLESS_NEURON_TO.intValue();
		// The node payout comes first in the list and the parent-class payout second.
		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.addManualPairChase2nd(node_nid,node_fee,to_class_nid,to_fee);
		
	  	// The recipient list already exists at this point, but a missing class returns here before
	  	// anything is built from it.
	  	if(!DBHelper.nidExists(to_class_nid))return AE_HTTP.ERROR_INCORRECT_REQUEST("The Parent class must already exist when creating keyless classes. "+to_class_nid+" doesn't exist",AE_HTTP.INCORRECT_PARAMETER);
		 
	  	//we dont allow these types for keyless neurons make seperate transactions for each
	  	if(PDN.IsPDN_class(to_class_nid))return AE_HTTP.ERROR_INCORRECT_REQUEST("PDN classes should use the PDN transaction.",AE_HTTP.INCORRECT_PARAMETER);  		
	  	// Brick points are allowed only when the sender is ANNE itself.
	  	if(to_class_nid.equals(Consts.NID_ANNODE_BRICK_POINT) && !Consts.isANNE(senderNid))return AE_HTTP.ERROR_INCORRECT_REQUEST("only ANNE can broadcast a brick point.",AE_HTTP.INCORRECT_PARAMETER);
	  	// Bounty and ASDF classes each depend on a network switch and get a not-active response
	  	// while it is off.
	  	if(to_class_nid.equals(Consts.NID_BOUNTY))if(!NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive())
	  		return AE_HTTP.TXTYPE_NOT_ACTIVE("BOUNTIES");
	  	if(to_class_nid.equals(Consts.NID_ASDF))if(!NetworkParametersAnneBase.getInstance().getTheMother().isASDFactive())
	  		return AE_HTTP.TXTYPE_NOT_ACTIVE("ASDFs");
	  	
	  	// Month-year date parts can already be registered globally; a matching record with a
	  	// transaction id means the text is taken.
	  	if(to_class_nid.equals(NeuronDate.monthyear_nid))
	  	{
		  	//make sure we are not try to take a global registered date part
	    	NarrRecord rr1=DBHelper.getNarrByTextAndBe(NeuronDate.monthyear_nid, to, Consts.NID_ANNE);
	    	if(rr1!=null && rr1.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr1,"This datepart '"+to+"' is already taken.",AE_HTTP.ALREADY_TAKEN);
	  	}
	  	
		 //audit the balance against the recipients to prevent overspending funds
	  	Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES,recipients_manual);
	  	
	  	// A positive audit result replaces the amount, a negative one is refused as a payment
	  	// error, and zero leaves the amount unchanged.
	  	if(adjustedAmountNQT>0)amountANNIES=adjustedAmountNQT;
	  	else if(adjustedAmountNQT<0)return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES,adjustedAmountNQT);
	  	
		
	  	//make the attachment
	  	
	  	SelfRelonAttachment relon= new SelfRelonAttachment(account.id,type, reln, to_type, to, recipients_manual,ANNE.getBlockchain().getHeight(), MakeKeylessNeuronTx.INSTANCE);
    	// The attachment carries the recipient list, the sender's account id and the current chain
    	// height.
    	return createTransaction(req, account, null, amountANNIES,relon);
    }


}
