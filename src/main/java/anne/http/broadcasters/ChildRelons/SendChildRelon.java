/*
 * Validates an API request that asks to attach one child relation ("relon") from a neuron to a
 * target, and then builds the signed transaction for it. processRequest runs a fixed chain of
 * checks: sender, target existence, fee and balance, freeze and ownership, pattern permission,
 * conformity, duplicates, and rules for each reln. Each check returns an error element as soon as
 * it fails. Next it builds the payment recipient list, which some relns override, reconciles
 * amountANNIES against that list, and picks the transaction type. The special case is an Anjucator
 * invite with extra annies, which returns early with its own transaction type.
 */
package anne.http.broadcasters.ChildRelons;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GhostTab;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.ASDFChildTriggerTx;
import anne.tx.tx.childrelons.AnjucatorInviteTx;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.utils.ANNEValidation;
import anne.utils.ASDF2;
import anne.utils.BountyQuickAudit;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.HelperFuncts;
import anne.utils.NEURONCACHE;
import anne.utils.NumestoneHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.VoteCall;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.TransactionType;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.AccountService;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SendChildRelon extends CreateTransaction {

	private final ParameterService parameterService;
	Logger logger = LoggerFactory.getLogger(SendChildRelon.class);

	/**
	 * Registers the endpoint under the HYPERGRAPH and CREATE_TRANSACTION tags and declares the
	 * request parameter names passed to CreateTransaction.
	 */
	public SendChildRelon(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "from", "type", "reln", "to_type", "to", "amountANNIES", "flathexint");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(final HttpServletRequest req) throws LegacyException {
            Account account = parameterService.getSenderAccount(req);
            // A sender that TheMother maps to nid 0 is rejected before any parameter is parsed.
            long senderNid = TheMother.getSender(account);
            if(senderNid==0) return AE_HTTP.REDLISTED(senderNid);
            // All five relon parameters are required; only flathexint, read further down, is
            // optional.
            long from_nid = Conversions.getNid(req, "from",true);
            byte type = ParameterParser.getByte(req, "type",true);
            Long reln = Conversions.getNid(req, "reln",true);
            byte to_type = ParameterParser.getByte(req, "to_type",true);
            String to = ParameterParser.getString(req, "to",true);

            // For to_type 1 the target is read as a signed id, and it is rejected only when all
            // three lookups fail: it is not in the neuron cache, it is not a valid new account
            // string, and it has no existing account.
            if ( to_type == 1 ) {
            	Long to_a = Conversions.getSignedLong(to);
                if (NEURONCACHE.getNeuron(to_a) == null && !ANNE.getBlockchainProcessor().isValidNewAcct(to) 
                		&& Account.getAccount(to_a) == null) 
                	return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("You cannot reference a neuron " + to_a + " that doesn't exist.");
            }
            long amountANNIES = ParameterParser.getAmountANNIES(req);
            long have_funds = account.getBalanceANNIES();
            long mining_fee_paid = ParameterParser.getLong(req, "feeANNIES", true);
            Integer flathexint = Conversions.getInt(req, "flathexint", false);
            // When flathexint is absent the attachment gets 0.
            int flathexi = 0; if(flathexint != null) flathexi = flathexint;
            
            
            // Square-up relons are checked against GhostTab.MIN_SQUARE_UP_ANNIES; every other reln
            // is checked against Consts.ANNIES_SELF_RELON.
            if(reln.longValue() == GHOSTDBManager.NID_SQUARE_UP_GHOST.longValue()) {
            	JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds, amountANNIES, mining_fee_paid, GhostTab.MIN_SQUARE_UP_ANNIES, to_type);
            	if(invalid != null) return invalid;
            }else {
	            JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds, amountANNIES, mining_fee_paid, Consts.ANNIES_SELF_RELON.intValue(), to_type);
	            if(invalid != null) return invalid;
            }
            if(type == 4) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("TYPE_AWARENESS relons only valid as selfRelons");
            NeuronsRecord nr = DBHelper.getNeuron(from_nid);
            if(nr == null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("From neuron " + from_nid + " doesn't exist.  It can't wire up connection.");
            // A frozen from-neuron may still send a keyless-pay relon; any other reln on it is
            // refused.
            if(nr != null && nr.getFreeze() == 1 && reln.longValue() != Consts.NID_KEYLESS_PAY.longValue())
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("This neuron is frozen, no sendChildRelon relons permitted.");
            // The authorization branches are tried in order and the first match wins. The three
            // bypass branches only log and then continue. The square-up branch authorizes by
            // verifying the signature blob carried in "to". When none of them matches, the sender
            // must own the neuron, or must be ANNE while the neuron is owned by NID_ANNE.
            if(nr.getFreeze().equals((byte)0) && nr.getOwnedBy()!=null && nr.getOwnedBy().equals(Consts.NID_ANNE) && nr.getBe()!=null && nr.getBe().equals(Consts.NID_BOUNTY) && nr.getSponsoredBy()!=null
            	&& nr.getSponsoredBy().equals(senderNid)) {
            	NetworkParametersAnneBase.getInstance().AL1Log("unfroze bounty by sender childrelon allow.");
            } else if(reln.longValue() == Consts2.NID_SELL_PRICE.longValue() && nr.getOwnedBy() != null &&
            		nr.getOwnedBy().equals(Consts.NID_ANNE) &&
            		nr.getSponsoredBy() != null && nr.getSponsoredBy().equals(senderNid) &&
            		Consts.isKeylessSellable(nr.getOrigin()) ) {
            	NetworkParametersAnneBase.getInstance().numinerLog("keyless sellable allowed via childrelon bipass");
            } else if(reln.longValue() == GHOSTDBManager.NID_SQUARE_UP_GHOST.longValue()) {
            	Long tab_nid = from_nid;
            	
            	// Square-up carries its inner signature as the "to" value, so to_type must be 8;
            	// the from neuron is treated as the tab.
            	if(to_type != 8) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("SQUARE UP Must have a blob in the 'to' of the signature");
            	String innerSig = to;
            	
            	// squareUp_api returns null on success and an error message otherwise.
            	String rez = GhostTab.squareUp_api(tab_nid, senderNid, innerSig);
            	if(rez != null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez);
            } else if(reln.longValue() == Consts2.NID_LOCK_NUME.longValue() && nr.getOwnedBy() != null &&
            		nr.getOwnedBy().equals(Consts.NID_ANNE) &&
            		nr.getSponsoredBy() != null && nr.getSponsoredBy().equals(senderNid) &&
            		Consts.isKeylessSellable(nr.getOrigin()) ) {
            	NetworkParametersAnneBase.getInstance().numinerLog("nid lock nume of sellable allowed via childrelon bipass");
            }
            else if(nr.getOwnedBy() == null || !(nr.getOwnedBy().equals(senderNid) || (Consts.isANNE(senderNid) && nr.getOwnedBy().equals(Consts.NID_ANNE)))) 
                    return AE_HTTP.REROUTE_TO_COLLAB("Sender must be the documented owner of the FROM_NID in the relon");
            // Even a sender who passed authorization can be blocked here when the neuron, type and
            // reln combination is not permitted.
            if(!NetworkParametersAnneBase.getInstance().isPermitted(nr, type, reln)) 
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("blocked pattern");
            

            // The (byte)1 argument and the "SendChildRelon API" label are passed on to the shared
            // conformity validator.
            JsonElement malformed = ANNEValidation.validateRelonConformityWFromAE(nr, account.id, from_nid, type, reln, to_type, to, (byte)1, "SendChildRelon API");
            if(malformed != null) return malformed;
            
            //Dupe order check.
            if(type == 1 || type == 2 || type == 3 || type == 9) {
            	Boolean isDupe = DBHelper.isDupeRelon(type, from_nid, reln, to_type, to);
            	if(isDupe) {
            		System.out.println("REJECTED DUPE CHILD RELON AT API");
            		NetworkParametersAnneBase.getInstance().AL1Log("REJECTED DUPE CHILD RELON AT API type:" + type + " from:" + from_nid
            				+ " reln:" + reln + " to_type:" + to_type + " to:" + to);
            		return AE_HTTP.DUPE_RELON_ERROR("this neuron already has this exact relon");
            	}
            }
            
            // Neurons whose be is ANNDLE, merge requests and the classes caught by avoidBes each
            // have their own transaction and are refused here.
            if(Consts.NID_ANNDLE.equals((nr.getBe()))) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Edit ANNDLEs via the AnndleEditTx only!");
            if(reln.longValue() == Consts.NID_MERGE_NEURON.longValue()) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Merge neuron requests are not sent as childRelons.", AE_HTTP.WRONG_DIMENSION);
            
            if(Consts.avoidBes(reln, type, to_type, to)) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("use the the proper make TX for this class.");
            // Keyless pay is checked by an instant-vote audit. The from neuron's own account,
            // created if it does not yet exist, must then hold the audited amount; the sender's
            // account is not used for this check.
            if(reln.longValue() == Consts.NID_KEYLESS_PAY.longValue()) {
                Long claimee_nid = Conversions.getSignedLong(to);
                BountyQuickAudit rez = VoteCall.auditInstantVote(from_nid, senderNid, claimee_nid);
                if(rez.rez != null) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez.rez);
                
                AccountService accountService2 = NetworkParametersAnneBase.getInstance().getAcccountService();
                Account account2 = accountService2.getOrAddAccount(from_nid);
                            
                long have_funds2 = account2.getBalanceANNIES();
                if (have_funds2 < rez.annies) {
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Not enough funds(" + have_funds2 + ") for keyless pay of " + rez.annies);
                }
        	}else if (reln.longValue() == Consts.NID_ARBOR_PRUNE.longValue()) {
        		// A prune is only assessed when its target is a transaction id (to_type 2); an
        		// empty error string means it is allowed.
        		if(to_type == 2) {
        			Long to_txid = Conversions.getSignedLong(to);
        			String prune_error =  HelperFuncts.assessChildPrune(to_txid, from_nid, senderNid);
        			if(prune_error.length() > 0) return AE_HTTP.ERROR_INCORRECT_REQUEST(prune_error, AE_HTTP.INVALID_PRUNEARBOR);
        		}
        	}
            else if (reln.longValue() == Consts.NID_NECROSIS.longValue()) {
            	// Necrosis requires ownership of the from neuron again, even though the
            	// authorization chain above has already run.
            	if(!HelperFuncts.enforceOwnedBy(from_nid, senderNid, "SendChildRelon processRequest API")) {
            		return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("This neuron is not owned by the sender.  They cannot NECROSIS it.");
            	}
            } else if(reln.longValue() == Consts.NID_NAME.longValue() && type != 1) return AE_HTTP.ERROR_INCORRECT_REQUEST("name relns should be in the TYPE_BE dimension", AE_HTTP.INCORRECT_PARAMETER);
            
            // Whatever exceeds the base child-relon price counts as extra. For example, if
            // amountANNIES is ANNIES_CHILD_RELON + 500, extraAnnies is 500; it can be negative.
            long extraAnnies = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
            
            // Default recipients come from the relon itself. Three relns replace them: square-up
            // pays a fixed chain fee, zeroes the extra and forces the amount to the square-up
            // minimum. Sell-price with type 7 and lock-nume each pay a fixed 400 to the number
            // mining fund.
            Collection<Map.Entry<String, Long>> recipients_manual = PayDataTools.buildChildRelonRecipients(senderNid, from_nid, type, reln, to_type, to, amountANNIES);
            if(reln.longValue() == GHOSTDBManager.NID_SQUARE_UP_GHOST.longValue()) {
            	recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMESTONE_FUND, GhostTab.SQUARE_UP_CHAIN_TX_FEE);
            	extraAnnies = 0;
            	amountANNIES = GhostTab.MIN_SQUARE_UP_ANNIES;
            }else if(reln.longValue() == Consts2.NID_SELL_PRICE.longValue() && type == 7) {
            	String rez = SellerHelper.validateSellableChange(from_nid,  senderNid);
            	if(rez != null && rez.length() > 0 ) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez);
            	recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L);
            } else if(reln.longValue() == Consts2.NID_LOCK_NUME.longValue()) {
            	if(type != 0) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("lock num must be a TYPE_SYS relon.");
            	Long numestone_nid = from_nid;
            	Long nume_nid = Conversions.getSignedLong(to);
            	// false is passed as bFROZE_NUME_OK to the lock validator.
            	Boolean bFROZE_NUME_OK = false;
            	String rez = NumestoneHelper.validateLockNume(numestone_nid,  nume_nid,  senderNid, bFROZE_NUME_OK);
            	if(rez != null && rez.length() > 0 ) return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez);
            	recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L);
            }
            //check for and deal with extra annies here. 
            if(extraAnnies > 0) {
            	// An Anjucator invite with extra annies reconciles the amount against
            	// recipients_manual, but the attachment carries a separate list that pays
            	// ANNIES_ANJ_INVITE to the target. It returns here, before the reroute check, the
            	// later audit and the one-relon rule.
            	if(type == 3 && reln.longValue() == Consts.NID_ANJUCATOR.longValue()) {
                	Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
                	if(adjustedAmountNQT > 0 ) {
                		amountANNIES = adjustedAmountNQT;
                	}else if(adjustedAmountNQT < 0) {
                		return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);
                	}
                    Collection<Map.Entry<String, Long>> recipients_manual2 = new ArrayList<>();
                    Long to_a = Conversions.getSignedLong(to);
            		PayDataTools.addRecipient(recipients_manual2, to_a, Consts.ANNIES_ANJ_INVITE.intValue());
            		ChildRelonAttachment attachment = new ChildRelonAttachment(from_nid, type, reln.longValue(), to_type, to, flathexi, recipients_manual2, ANNE.getBlockchain().getHeight(), AnjucatorInviteTx.INSTANCE);
                	return createTransaction(req, account, null, amountANNIES, attachment);	            
                } else if (reln.longValue() != Consts.NID_FREEZE.longValue()) {
                	if(reln.longValue() == Consts.NID_ANNIES.longValue() && type==3) PayDataTools.addRecipient(recipients_manual, from_nid, extraAnnies);
                	else logger.warn("reln:" + reln + " unhandled extra annies '" + extraAnnies + "' in this TX");
                }	            
            }
            // The ASDF trigger check selects between ASDFChildTriggerTx and ChildRelonTx; the
            // attachment is otherwise the same.
            Boolean bREROUTE = ASDF2.checkForASDFTriggerReroute_SOLO(from_nid, reln);
            TransactionType TTINSTANCE = null;
            if(bREROUTE) {
        		logger.info("reroute to ASDF Trigger pattern");
            	TTINSTANCE = ASDFChildTriggerTx.INSTANCE;
            }else {
            	TTINSTANCE = ChildRelonTx.INSTANCE;
            }

            // annies relons skip the payment balance audit
            boolean bAnies = reln.longValue() == Consts.NID_ANNIES.longValue() ? true: false;
            // auditBalanceEqualTEST returns a positive value that replaces amountANNIES, a
            // negative value that rejects the payment, or zero, which keeps the amount as sent.
            // Annies relons skip this step so that their extra, added as a recipient above, stands
            // as sent.
            if(!bAnies) {
                Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(amountANNIES, recipients_manual);
                if(adjustedAmountNQT > 0 ) {
                	amountANNIES = adjustedAmountNQT;
                	NetworkParametersAnneBase.getInstance().scatLog("adjusting annies amount down to " + amountANNIES);
                }else if(adjustedAmountNQT < 0) {
                	return AE_HTTP.ERROR_INCORRECT_PAYMENT(amountANNIES, adjustedAmountNQT);
                }
            }
            // The one-per-reln rule is checked last, after all amount adjustments, so a failure
            // here still returns only an error and creates no transaction.
            if(NetworkParametersAnneBase.getInstance().getTheMother().oneRelonRuleExistsAndFails(from_nid, reln)) {
            	return AE_HTTP.DUPE_RELON_ERROR("There can only be one relon on this neuron with reln " + reln);
            }
            // The attachment records the chain height at the time it is built, along with the
            // chosen transaction type.
            ChildRelonAttachment attachment = new ChildRelonAttachment(from_nid, type, reln.longValue(), to_type, to, flathexi, recipients_manual, ANNE.getBlockchain().getHeight(), TTINSTANCE);
            return createTransaction(req, account, null, amountANNIES, attachment);
	}

}
