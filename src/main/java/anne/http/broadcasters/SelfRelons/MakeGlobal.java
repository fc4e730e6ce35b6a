/*
 * Handles an HTTP request that builds a self-relon transaction to create a global entry, with the
 * requested reln choosing which kind is made. The request first goes through sender lookup, a
 * redlist check and a collab-block check. It then parses its parameters and runs fee, balance and
 * relon conformity checks before entering a reln-specific branch, which either rejects a name that
 * is already taken or adds extra payees. The node's base fee is always the first recipient. The
 * recipient list is audited against the amount, which may be replaced by the audited value, and is
 * then sent inside a SelfRelonAttachment to createTransaction.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.NeuronImg;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.utils.ANNEValidation;
import anne.utils.AnndleHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NeuronHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;
import anne.utils.exceptions.AnneException;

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

public final class MakeGlobal extends CreateTransaction
{
	private final ParameterService parameterService;
	
    public MakeGlobal(ParameterService parameterService, APITransactionManager apiTransactionManager)
    {
        super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "type","reln","to_type","to","amountANNIES");
        this.parameterService=parameterService;
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException
    {
    	//get requirements		
		Account account = parameterService.getSenderAccount(req);
		// A sender id of zero is answered as redlisted, so every later step works with a nonzero
		// sender.
		long senderNid = TheMother.getSender(account);
		if(senderNid==0)return AE_HTTP.REDLISTED(senderNid);
		
		long amountANNIES = ParameterParser.getAmountANNIES(req); 
    	
    	// This runs before type, reln, to_type and to are parsed, so a blocked sender gets this
    	// error even if those parameters are missing or malformed.
    	if(NetworkParametersAnneBase.getInstance().getTheMother().blockCollab(senderNid))return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("User banned from making globals due to abuse.");
    	byte type = ParameterParser.getByte(req, "type", true);
    	long reln = Conversions.getNid(req, "reln", true); 
    	byte to_type = ParameterParser.getByte(req, "to_type", true);
    	String to = ParameterParser.getString(req, "to", true);
    	long have_funds = account.getBalanceANNIES();
    	long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);
	
    	
		// Balance, declared amount and mining fee are checked against the base global fee; a
		// non-null result is a finished error response and ends the request.
		JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,amountANNIES, mining_fee_paid, Consts.ANNIES_GLOBALNEURON.intValue(), to_type);
		
		if(invalid!=null)return invalid;
		
    	
		JsonElement malformed=ANNEValidation.validateRelonConformityAE(type,reln,to_type,to);
    	if(malformed!=null)return malformed;
    
		
		
		//validate payment
    	Long node_nid = ANNE.annode_nid;
    	long node_fee = Consts.ANNIES_GLOBALNEURON.intValue();  //base fee for just making a global
    	// Example: with a base fee of 100 and an amount of 350, extraAnnies is 250, and the anndle
    	// branch compares that figure with the anndle price.
    	Long extraAnnies=amountANNIES-node_fee; //amount above the base fee can go towards buying a make anndle for example.
    		
		// The list starts with only the node payout; branches below may append to it, and the
		// audit later compares its total with the amount.
		Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.payAcct(node_nid,node_fee);
		

		//make global int if commanded
		if(reln==Consts.NID_MAKE_INTEGER.longValue()) {
	    	// An existing record counts as taken only if it has a transaction id; a match without
	    	// one lets creation go ahead.
	    	NarrRecord rr=DBHelper.getNarrByTextAndBe(Consts.NID_INTEGER, to, Consts.NID_ANNE);
	    	if(rr!=null && rr.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr,"that global integer already exists",AE_HTTP.ALREADY_TAKEN);
		}
			
    	//make global anndle if commanded
    	else if( reln==Consts.NID_MAKE_ANNDLE.longValue()) {
	    	// Anndles use the exact lookup, unlike the other kinds, and the taken check comes
	    	// before the character and reserved-word checks, so a taken name gets the
	    	// already-taken response first.
	    	NarrRecord rr=DBHelper.getNarrByTextAndBe_EXACT(Consts.NID_ANNDLE, to, Consts.NID_ANNE);
	    	if(rr!=null && rr.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr, "that global anndle already exists",AE_HTTP.ALREADY_TAKEN);
	    	if(!AnndleHelper.isValidAnndleString(to))return AE_HTTP.GENERAL_ERROR("Bad char in Anndle");
	    	if(AnndleHelper.isReserved(to))return AE_HTTP.GENERAL_ERROR("That is a reserved word");
 
	    	AnndleHelper AB = new AnndleHelper(to);
			System.out.println("annies price: "+AB.anndle_annies_price);
			//validate amount payed is for this anndle
			if(extraAnnies<AB.anndle_annies_price)return AE_HTTP.GENERAL_ERROR("Cost of this anndle is "+AB.anndle_annies_price+" but you included only "+extraAnnies);
			// The anndle price goes to the anndle fund as a second recipient, so the audited total
			// becomes the base fee plus the price.
			PayDataTools.addRecipient(recipients_manual, Consts.NID_ANNDLE_FUND, AB.anndle_annies_price);

			
    	}
    	
    	//make a global company
    	else if(  reln==Consts.NID_MAKE_COMPANY.longValue())	{
    	}
    	else if( reln==Consts.NID_MAKE_BOUNTY.longValue()){
    		// Bounty creation depends on a network-wide switch and gets a not-active response
    		// while that switch is off.
    		if(!NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive())return AE_HTTP.TXTYPE_NOT_ACTIVE("BOUNTIES");
    	}
    	else if( reln==Consts.NID_MAKE_ACTIONEVENT.longValue()){
    		// This throws instead of returning an error response like the other branches do.
    		if(!NeuronHelper.isAction(to))throw new AnneException.ILLEGAL_ATTEMPT("NID_MAKE_ACTIONEVENT must reference an existing child class of action");
    	}	
	    else if( reln==Consts.NID_MAKE_ACTION.longValue())	{
	    	// Actions, dates and anorgs follow the same rule: look up the text under its class
	    	// with the ANNE owner, and stop with the existing record if it has a transaction id.
	    	NarrRecord rr2=DBHelper.getNarrByTextAndBe(Consts.NID_EC_ACTION, to, Consts.NID_ANNE);
	    	if(rr2!=null && rr2.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr2,"that global ANNE action already exists",AE_HTTP.ALREADY_TAKEN);
	    }
	    else if( reln==Consts.NID_MAKE_DATE.longValue())	{
	    	NarrRecord rr2=DBHelper.getNarrByTextAndBe(Consts.NID_DATE_GREGORIAN, to, Consts.NID_ANNE);
	    	if(rr2!=null && rr2.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr2,"that global ANNE date already exists",AE_HTTP.ALREADY_TAKEN);
	    }
	    else if( reln==Consts.NID_MAKE_ANORG.longValue())	{
	    	NarrRecord rr2=DBHelper.getNarrByTextAndBe(Consts.NID_ANORG, to, Consts.NID_ANNE);
	    	if(rr2!=null && rr2.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr2,"that global anorg already exists",AE_HTTP.ALREADY_TAKEN);

	    }
	    else if(reln==Consts.NID_MAKE_PERSON.longValue())
	    {
	    }
	    else if(reln==Consts.NID_MAKE_IMG.longValue())
	    {
	    	// Images are matched by the fingerprint given in to, not by text under a class.
	    	NarrRecord rr=NeuronImg.getImgByFinger(to);
		    if(rr!=null && rr.getTransactionId()!=null)return AE_HTTP.EXIT_GOOD_BUT(rr,"that img fingerprint already exists",AE_HTTP.ALREADY_TAKEN);
		    	
	    }
		else {
			// Any reln not handled above is refused, so a new kind of global needs its own branch
			// before this else.
			return AE_HTTP.GENERAL_ERROR("make cmd not handled");
		}
		

		
		 //audit the balance against the recipients to prevent overspending funds
	  	Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES,recipients_manual);
	  	
	  	// A positive audit result replaces the amount, a negative one is a payment error, and zero
	  	// keeps the amount as sent.
	  	if(adjustedAmountNQT>0)amountANNIES=adjustedAmountNQT;
	  	else if(adjustedAmountNQT<0)return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES,adjustedAmountNQT);
	  	
	  	//make the attachment
	  	SelfRelonAttachment relon= new SelfRelonAttachment(account.id,type, reln, to_type, to, recipients_manual ,ANNE.getBlockchain().getHeight(), MakeGlobalTx.INSTANCE);
    	// The payout list built above reaches the transaction through the attachment; the third
    	// argument is null.
    	return createTransaction(req, account, null, amountANNIES,relon);
    	
    }
    


}
