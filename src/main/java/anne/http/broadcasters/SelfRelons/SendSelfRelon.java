/*
 * Handles an HTTP request that creates a self relon transaction. It reads the sender account,
 * reln, type, target and amount from the request, then settles the expected mining fee and runs
 * the fee, balance and conformity checks. Next it picks a branch by reln and type, which validates
 * that case and builds the list of manual recipients. The amount is reconciled against that list,
 * a transaction type is chosen, and everything is packed into a SelfRelonAttachment for the
 * inherited createTransaction. Any failed check returns a JSON error or throws, and no transaction
 * is created.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GHOST_COUPONS;
import anne.GHOSTNET.GhostTab;
import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.BEMCHASE;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.ASDFSelfTriggerTx;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.tx.tx.selfrelons.Sellable;
import anne.utils.ANNEValidation;
import anne.utils.ASDF2;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NuMinerRace;
import anne.utils.NuMinerRaceHelper;
import anne.utils.PayDataTools;
import anne.utils.SpecialPropHandler;
import anne.utils.THEFIXER;
import anne.utils.TheGovenor;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.LegacyException;
import brs.TransactionType;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.ParameterService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the hypergraph and create-transaction API tags. The listed parameter names go
 * to CreateTransaction, while feeANNIES is read separately inside processRequest.
 */
public final class SendSelfRelon extends CreateTransaction {

    /**
     * Used only to resolve the sender account from each incoming request.
     */
    private final ParameterService parameterService;
    private final Logger logger = LoggerFactory.getLogger(SendSelfRelon.class);

    /**
     * The API transaction manager goes to the superclass, whose createTransaction is the last step
     * of processRequest.
     */
    public SendSelfRelon(ParameterService parameterService, APITransactionManager apiTransactionManager) {
        super(new APITag[]{APITag.HYPERGRAPH,APITag.CREATE_TRANSACTION}, apiTransactionManager,
                        "type","reln","to_type","to","amountANNIES");
        this.parameterService = parameterService;
    }

    /**
     * Every early return hands back a JSON object and builds no transaction; the reserved-reln and
     * vote checks throw instead, and those exceptions reach the caller.
     */
    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {

        Account account = parameterService.getSenderAccount(req);

        // reln steers every fee exemption and branch below, so it is read before anything else
        // that depends on it.
        long reln = Conversions.getNid(req,"reln",true); // from long,throws exception if missing

        long senderNid = TheMother.getSender(account);
        // A sender nid of zero is answered as redlisted, before any amount or fee is read.
        if (senderNid==0){
            return AE_HTTP.REDLISTED(senderNid);
        }
        // AMOUNT
        long annies = ParameterParser.getAmountANNIES(req);

        // type 7 is the value that the fee exemptions and most branches below test for, and type 4
        // selects the awareness vote checks.
        byte type = ParameterParser.getByte(req,"type",true);

        byte to_type = ParameterParser.getByte(req,"to_type",true);
        String to = ParameterParser.getString(req,"to",true);

        long have_funds = account.getBalanceANNIES(); //Funds they have
        // The fee the client declares is required and is handed with expected_fee to
        // feeAndBalanceAE, which decides whether they fit.
        long mining_fee_paid = ParameterParser.getLong(req,"feeANNIES",true);
        // Defaults to the standard self relon fee; only four reln values, each paired with type 7,
        // lower it to zero below.
        long expected_fee = Consts.ANNIES_SELF_RELON.intValue();
        ///**********IMPORTANT ******** THE FOLLOWING RELONS HAVE 0 MINING FEE EXEMPTIONS OCCUR ******************
        if (reln==Consts2.NID_CLAIM_GHOST_COUPON.longValue() && type == 7){ // 0 fee exemption
            expected_fee = 0L;
        }
        ///////////CLAIM THE GHOST BOOTY MINER REWARDS //////////////OPENING THE TERMINAL VALVE ///////////////////////////
        else if (reln==Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && type == 7){
            ///******* validate that enough is present to handle this transaction? *****
            expected_fee = 0L; //TO DO -- must make free txs a specific reln type indicating its monetary worth
            // A free booty claim first needs the mining fund to hold at least one veteran prize.
            // With less, a JSON object carrying a good-but message is returned instead of an error
            // key, and no transaction is made.
            Account GHOST_BOOTY_MINING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_FUND);
            if (GHOST_BOOTY_MINING_FUND.getBalanceANNIES()<ANNE_GHOST_BOOTY.ghost_booty_veteran_prize_annies){ //TO DO need a threshold where a transaction goes from 0 fee to n fee
                JsonObject jo = new JsonObject();
                jo.addProperty("good-but","GHOST BOOTY MINING FUND lacks FUNDS.");
                return jo;
            }
            expected_fee = 0L;
        }
        else if (reln == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue() && type == 7){ // 0 fee exemption ADF_GHOST_SQUARE_UP
            expected_fee = 0L;
        }
        else if (reln == Consts2.NID_ANNE_TREASURY.longValue() && type == 7){
            expected_fee = 0L;
        }

        // Runs after the fee is settled so the zero fee exemptions count; a non-null result is the
        // error sent back.
        JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds, annies, mining_fee_paid,expected_fee,to_type);
        if (invalid!=null){
            return invalid;
        }

        // A non-null result means the type, reln, to_type and to combination does not conform and
        // is returned as is.
        JsonElement malformed = ANNEValidation.validateRelonConformityAE(type,reln,to_type,to);
        if (malformed!=null){
            return malformed;
        }

        // Reserved relns are refused by throwing rather than by returning JSON, so they stop
        // before any branch builds recipients.
        if (SpecialPropHandler.isReservedReln(reln)){
            //reserved relns cannot be sent as self relons
            throw new AnneException.RESERVED_RELN("Not a valid selfRelon reln");
        }
        // Type 4 relons are awareness votes, and the sending account must be a child of the
        // identity class. Votes of true, false or dupe against a collab get the extra checks
        // below.
        if (type==4){
            //assert the user passed an identity
            if (!BEMCHASE.isChildOfClass(Long.valueOf(account.id),Consts.NID_IDENTITY)){
                return AE_HTTP.ERROR_INCORRECT_REQUEST("Awareness relons can **ONLY** come from identities.  If you are an identity please submit the identity relon so ANNE knows!",AE_HTTP.INCORRECT_PARAMETER);
            }

            if (type==4 && (reln == Consts.NID_TRUE || reln == Consts.NID_FALSE || reln == Consts2.NID_DUPE)){
                // For a vote, to holds the collab transaction id, parsed as a signed long and used
                // to load the collab record.
                Long toA = Conversions.getSignedLong(to);
                Collab3Record c3 = Collab3Helper.getCollabByTXID(toA);
                // The collaborator is refused because the issuer of a collab already counts as
                // voting on it.
                if (c3.getCollaborator().equals(senderNid)){
                    //senderNid is collaborator
                    throw new AnneException.ILLEGAL_ATTEMPT("The User that issued the collab already auto-votes!");
                }
                // A collab counts as a merge request either by its merge neuron reln or by its
                // merger request collab type; only merger admins may vote on those.
                if (c3.getReln().equals(Consts.NID_MERGE_NEURON) || c3.getCollabType().byteValue() == Collab3Helper.TYPE_MERGER_REQUEST){ //merge requests

                    if (!TheGovenor.isMergerAdminC3(senderNid)){
                        throw new AnneException.ILLEGAL_ATTEMPT("only ANND supers can collab on MERGE requests.");
                    }

                }
                // Checked last, so a second vote by the same sender on the same collab is refused
                // even after the other checks pass.
                if (Collab3Helper.hasAlreadyVoted(senderNid,toA)){ //don't allow multiple voters!
                    throw new AnneException.ILLEGAL_ATTEMPT("user "+senderNid+" has already voted");
                }
            }
        }
        // Each branch below assigns the manual recipient list. An empty list adds no extra payees,
        // and the final else builds the default set through PayDataTools.
        Collection<Map.Entry<String,Long>> recipients_manual;
        if (reln == Consts.NID_ANNIES && annies>0 && type == 7){
            //DIRECT PAY FROM USER ACCOUNT TO THIS RELON
            Long toA = Conversions.getSignedLong(to);
            // Direct pay sends the whole amount to the account parsed from to.
            recipients_manual = PayDataTools.payAcct(toA, annies);
        }
        else if (reln == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue()){
            Long toA = Conversions.getSignedLong(to);
            // Unlike the direct pay branch, square-up tests neither type nor a positive amount
            // before paying the to account the full amount.
            recipients_manual = PayDataTools.payAcct(toA, annies);
        }

        else if (reln == GHOSTDBManager.NID_FUND_GHOST.longValue()){
            Long toA = Conversions.getSignedLong(to);
            // minFund gates the amount before the tab is built, so the fee subtraction below only
            // runs on an amount that minFund accepted.
            if (!GhostTab.minFund(annies)){
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Ghost tab must be funded for min amount "+GhostTab.MIN_FUND+" annies - fee "+ GhostTab.FUND_TX_FEE);
            }
            // The tab is built for the sender and target pair. A new tab is refused while a fund
            // is pending, and an existing tab must be valid, with its own invalid_reason returned
            // when one is set.
            GhostTab GTAB = new GhostTab(senderNid,toA);
            if (GTAB.bIS_VALID_GHOST_TAB_NEW){
                logger.info("new ghost tab funding api request.");
                if (GTAB.bPENDING_FUND){
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("there is already a pending fund.  One at a time allowed.");
                }
            }
            else if (!GTAB.bIS_VALID_GHOST_TAB){
                //cannot pay or receive funds
                if (GTAB.invalid_reason!=null){
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(GTAB.invalid_reason);
                }
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("This is an invalid ghost tab.");
            }
            // The fee is carved out of the amount: with annies 1000 and a fee of 10, the tab gets
            // 990 and the numestone fund gets 10. The two recipients then add back up to annies
            // for the audit below.
            Long fund_annies = annies - GhostTab.FUND_TX_FEE;
            recipients_manual = PayDataTools.payAcct(GTAB.tab_nid, fund_annies);
            PayDataTools.addRecipient(recipients_manual, Consts2.NID_NUMESTONE_FUND,GhostTab.FUND_TX_FEE);
        }


        else if (reln == Consts2.NID_ANNE_TREASURY.longValue() && type == 7){
            //takes from senders , goes direct to8 treasury
            System.out.println("ANNE TREASURY PAYMENT.");
            // A treasury payment adds no manual recipients; the amount stays on the transaction
            // itself.
            recipients_manual = new ArrayList<>();
        }
        else if (reln == Consts2.NID_CLAIM_GHOST_COUPON.longValue() && type == 7){
            recipients_manual = new ArrayList<>();
            // The coupon is looked up by the hash passed in to; a null record means no such coupon
            // and the request is refused.
            NarrRecord narr = GHOST_COUPONS.claimCoupon_api(to);
            if (narr==null){
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("no GHOST COUPON exists with that hash.");
            }
            System.out.println("GHOST COUPON HASH CLAIM INVOKED FROM API for hash "+to);

        }
        else if (reln == Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && type == 7){
            //must be a registered user!
            int h = ANNE.getHeight();
            // Only when THEFIXER reports the GHOST_VETERAN_PIRATE fix at the current height must
            // the claimer have a neuron record.
            if (THEFIXER.isFix(h, THEFIXER.GHOST_VETERAN_PIRATE)){
                NeuronsRecord pirate = DBHelper.getNeuron(Long.valueOf(senderNid));
                if (pirate == null){
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("veteran booty miners must have a neuron!!!");
                }
            }

            logger.info("CLAIMING MINER BOOTY!");
            recipients_manual = new ArrayList<>();
            // validateBootyMineClaim returns null for a valid claim and a reason string otherwise;
            // the height is read again here and 5 is passed as given.
            String valid_if_null = ANNE_GHOST_BOOTY.validateBootyMineClaim(senderNid, to, ANNE.getHeight(), 5);
            if (valid_if_null!=null){
                logger.warn("(GhostBooty selfrelon) invalid reason: {}",valid_if_null);
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("Invaliid ghost booty booty mine claim reason:"+valid_if_null);
            }
            //ok it looks valid
            System.out.println("(GhostBooty selfrelon) FROM API for hash "+to);

        }
        else if (reln == Consts2.NID_BUY_IT.longValue() && type == 7){
            //annie affixed to PRC -- SUBTRACTED BY THE BRS
            Long asset_nid = Conversions.getSignedLong(to);
            Long buyer_nid = senderNid;
            // The sellable is built from the asset nid in to. validateBuySellable is called with
            // freezing allowed and returns null on success or a failure reason.
            Sellable sellable = new Sellable(asset_nid);
            Boolean bFREEZEOK = true;
            String rez = sellable.validateBuySellable(buyer_nid, annies, bFREEZEOK);
            if (rez!=null){
                //got a validation FAIL
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT(rez);
            }
            recipients_manual = new ArrayList<>();
            // The whole amount is paid to the sellable's current sponsor.
            PayDataTools.addRecipient(recipients_manual,sellable.getCurrentSponsor(),annies);
        }
        else if (reln == Consts2.NID_REVOKE_SELLABLE.longValue() && type == 7){
            // Revoking a sellable or an offer pays a fixed 1000 annies to the number mining fund,
            // whatever amount was sent; the audit below reconciles annies with this list.
            recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND,1000L);
        }
        else if (reln == Consts2.NID_REVOKE_OFFER.longValue() && type == 7){
            recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND,1000L);
        }
        else if (reln == Consts2.NID_ACCEPT_OFFER.longValue() && type ==7){
            recipients_manual = new ArrayList<>();//  TO DO   - if its accepted before the entire period of time completes - the effect name adds a little bit of random (E-UET) to it
        }
        else if (reln== Consts2.NID_DECLINE_OFFER.longValue() && type == 7){
            recipients_manual = new ArrayList<>();
        }
        else if (reln == Consts2.NID_MAKE_OFFER.longValue() && type == 7){     // <<<<< TO DO ADD AN OPTION TO SUPERCEDE TEXT SO ONLY THE NEWER BETTER OFFER WORKS (E-UET)
            //annie affixed to PRC -- SUBTRACTED BY THE BRS
            if (annies<1000000){
                // Offers under 1000000 annies are refused, so 999999 fails and 1000000 passes; the
                // whole offer is paid to the sellable account.
                return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("minimum offer to make for any nume is 10k coins.");
            }
            recipients_manual = PayDataTools.payAcct(Consts2.NID_SELLABLE,annies);
        }
        else if (reln == Consts.NID_NUMINER_ENTRY.longValue() && annies>0 && type == 7){
            // The bounds are inclusive: 1000050 passes, while 999999 and 1000101 fail.
            if (annies<1000000 || annies>1000100){ // the entry amount must stay within this narrow range
                return AE_HTTP.ERROR_INCORRECT_REQUEST("Numiner entry must be 10,000-10,000.1 annecoins.  No fire fee is paid out. (this was "+annies+")",AE_HTTP.INCORRECT_PARAMETER);
            }
            recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND,annies);
            Long toA = Conversions.getSignedLong(to); // this is all by txid dont forget
            // The to account must already exist, even though the amount is paid to the number
            // mining fund and not to it.
            Account toAccount = Account.getAccount(toA);
            if (toAccount==null){ //to must be an account, who you paying?
                return AE_HTTP.ERROR_INCORRECT_REQUEST("to account must exist",AE_HTTP.INCORRECT_PARAMETER);
            }
        }
        ////////////////////////////////////    NUMINER RACES START HERE ////////////////////////////////////////////////////////////////////////
        //this numimer relon (pointing at limited race or open race) demands a valid race for us to enter.
        ///////////////////////////////////////////////////
        else if (reln == Consts2.NID_NUMINER_RACE_ENTRY.longValue() && annies>0 && type == 7){

            if (annies<1000000){
                return AE_HTTP.ERROR_INCORRECT_REQUEST("Minimum Numiner race entries are 10,000 annecoins.",AE_HTTP.INCORRECT_PARAMETER);
            }
            Long toA = Conversions.getSignedLong(to); // this is all by txid dont forget   to FIELD DESIGNATES A RACE -- SEE IF ITS VALID AND OPEN
            // A null parsed target is refused before the race class and entry checks run.
            if (toA==null){
                return AE_HTTP.ERROR_INCORRECT_REQUEST("to of this relon must be the neuron of the race you wish to enter..",AE_HTTP.INCORRECT_PARAMETER);
            }
            if (!NuMinerRaceHelper.isValidRaceClassParent(toA)){ //yup its a valid race all right TO DO FLOOD DETECION RESISTANCE
                return AE_HTTP.ERROR_INCORRECT_REQUEST("This relon is only valid when pointing to a NUMINER RACE NEURON of LIMITED or OPEN.",AE_HTTP.INCORRECT_PARAMETER);
            }
            NuMinerRace theRace = NuMinerRaceHelper.validateRaceEntry(senderNid,toA,annies); //this validates races and returns NULL IF ITS NOT A VALID RACE
            if (theRace==null){
                return AE_HTTP.ERROR_INCORRECT_REQUEST("not a valid numimer race entry.",AE_HTTP.GENERAL_ERROR);
            }
            // A race entry is paid to the race neuron nid given in to.
            recipients_manual = PayDataTools.payAcct(toA,annies);
        }
        else if (reln == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue() && annies>0 && type == 7) {
            // Creating a limited race needs at least 1000000 annies, sends the stake to the race
            // fund and logs it through the network parameters instance.
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            if (annies < 1000000) {
                return AE_HTTP.ERROR_INCORRECT_REQUEST("Minimum Numiner race entries are 10,000 annecoins.",AE_HTTP.INCORRECT_PARAMETER);
            }
            recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, annies);
            npab.numinerLog("(NUMINERRACE) api -- putting annies "+annies+" into race fund for new LIMITED RACE neuron");

        }
        else if (reln == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() && annies>0 && type == 7) {
            // The open race branch mirrors the limited one, differing only in its log text.
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            if (annies < 1000000) {
                return AE_HTTP.ERROR_INCORRECT_REQUEST("Minimum Numiner race entries are 10,000 annecoins.",AE_HTTP.INCORRECT_PARAMETER);
            }
            recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, annies);
            npab.numinerLog("(NUMINERRACE) api -- putting annies "+annies+" into race fund for new OPEN RACE neuron");
        }
        else {
            // Any other reln, or a listed reln whose type or amount test fails, falls through to
            // the default recipient builder.
            recipients_manual = PayDataTools.buildSelfRelonRecipients(account.id, type, reln, to_type, to, annies);
        }

        // The type is picked per sender and reln: a reroute selects the ASDF self trigger type,
        // and otherwise the plain self relon type is used. The choice is stored in the attachment.
        Boolean bREROUTE = ASDF2.checkForASDFTriggerReroute_SOLO(account.id,reln);
        TransactionType TTINSTANCE = null;
        if (bREROUTE){
            System.out.println("reroute to ASDF Trigger pattern");
            TTINSTANCE = ASDFSelfTriggerTx.INSTANCE;
        }
        else{
            TTINSTANCE = SelfRelonTx.INSTANCE;
        }
        // The audit compares annies with the recipient list. A positive result replaces annies, a
        // negative one returns an incorrect payment error, and zero leaves annies as sent.
        Long adjustedAmountNQT = PayDataTools.auditBalanceEqualTEST(annies,recipients_manual);
        if (adjustedAmountNQT>0L){
            annies = adjustedAmountNQT; //overwrite actual amount with adjusted amount for recipients
        }
        else if (adjustedAmountNQT<0L){
            return AE_HTTP.ERROR_INCORRECT_PAYMENT(annies,adjustedAmountNQT);
        }
        System.out.println("recipients manual: "+recipients_manual);

        // The attachment records the current blockchain height alongside the sender, relon fields,
        // recipient list and chosen transaction type.
        SelfRelonAttachment relon = new SelfRelonAttachment(account.id, type, reln, to_type, to,recipients_manual,
                ANNE.getBlockchain().getHeight(),
               TTINSTANCE);

        // No recipient account is passed, and the possibly adjusted annies becomes the transaction
        // amount.
        return createTransaction(req, account, null, annies, relon);
    }

}
