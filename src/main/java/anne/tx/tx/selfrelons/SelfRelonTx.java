/*
 * Validates, mines and finalizes self relons: relons a sender's own neuron issues, chosen by a
 * reln id and a type byte, with whatever amount the transaction carries. validateAttachment runs
 * the fee, balance and conformity checks. For a signed transaction whose txid is new, it hands off
 * to validateHandleSelfRelon, which builds the expected payout list for the reln, audits it
 * against the attachment's recipients and writes relon rows at validate time. A txid already
 * stored is only re-audited by revalidatePayment when the Fromception asks for forge revalidation.
 * applyAttachment moves funds and runs the per-reln effects at block height, and gracePeriodFINAL
 * runs the final effects and bumps the APLEX counters. The single INSTANCE carries mutable
 * pass-through state (fc, new nid, outs, extras), so callers set it, call a validate entry point,
 * then read the result back.
 */
package anne.tx.tx.selfrelons;

import anne.ANNE;
import anne.GHOSTNET.ADFSWAPS;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.GHOSTNET.GHOST_COUPONS;
import anne.GHOSTNET.GhostTab;
import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.http.broadcasters.ChildRelons.SellerHelper;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.NeuronKeylessClass;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEIDHelper;
import anne.utils.ANNEValidation;
import anne.utils.APLEXHelper;
import anne.utils.CDEBUG;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.Fromception;
import anne.utils.LnotHelper;
import anne.utils.NEURONCACHE;
import anne.utils.NeuronHelper;
import anne.utils.NuMinerRace;
import anne.utils.NuMinerRaceHelper;
import anne.utils.PayDataTools;
import anne.utils.PaymentRelonsHelper;
import anne.utils.SpecialPropHandler;
import anne.utils.SteelYard;
import anne.utils.THEFIXER;
import anne.utils.TheGovenor;
import anne.utils.TheMother;
import anne.utils.VoteCall;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.sql.Db;
import brs.services.AccountService;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every caller shares one instance through INSTANCE, so the public fields below act as per-call
 * inputs and outputs that stay set between calls until overwritten.
 */
public class SelfRelonTx extends TransactionType {

    /**
     * This instance is also handed to both attachment parsers, so every parsed SelfRelonAttachment
     * is bound to it.
     */
    public final static SelfRelonTx INSTANCE = new SelfRelonTx();
    /**
     * getType reports this value and getSubtype reports SELF_RELON_SUBTYPE; together they identify
     * this transaction type.
     */
    public static final TransactionType.Type ANNE_TYPE = TYPE_ANNE_SELF_RELON;
    public static final byte SELF_RELON_SUBTYPE = 0;

    private static final Logger logger = LoggerFactory.getLogger(SelfRelonTx.class);


    /**
     * The Fromception is read only for bREVALIDATE_AT_FORGE in validateAttachment and bFORGER_RUN
     * in validateHandleSelfRelon. While it is null, neither forge path runs and the awareness-vote
     * checks are skipped.
     */
    public Fromception fc = null;
    public void setFC(Fromception fromcept){
        this.fc = fromcept;
    }

    /*
    -- holding the pass through output object
     */
    public Boolean bDOINGCHASE = false;
    /**
     * Receives the nid of a neuron that a validation creates or resolves, such as a new ghost tab
     * nid or a new race neuron. Nothing here clears it, so a validation that sets no nid leaves
     * the previous value in place for the next reader.
     */
    public Long _new_nid = null;
    public void setNewNid(Long new_nid){
        _new_nid = new_nid;
        // The value is printed signed and unsigned only when the neuro-stream debug pane is
        // enabled; otherwise the setter only stores it.
        if(CDEBUG.canNeuroStream())
            CDEBUG.print2ColorWithPane(CDEBUG.instance.neuroStreamJTP, CDEBUG.WHITE, "(setNewNid) selfRelonTx new nid ", CDEBUG.YELLOW, _new_nid + " (" + Conversions.getUnsignedString(_new_nid) + ")");
    }
    public Long getNewNid(){
        return _new_nid;
    }
    /**
     * Returns whatever _new_nid holds once validation finishes. That may be a value left by an
     * earlier call if this transaction's reln never calls setNewNid.
     */
    public Long validateAttachmentReturnNid(Transaction transaction) throws LegacyException.ValidationException {
        validateAttachment(transaction);
        return getNewNid();
    }
    /**
     * Installs the given Fromception before validating. It stays installed on INSTANCE afterwards
     * and so also affects later validations that don't replace it.
     */
    public Long validateWithFromception(Transaction transaction, Fromception fc) throws LegacyException.ValidationException {
        this.fc = fc;
        validateAttachment(transaction);
        return this.getNewNid();
    }
    /**
     * Outputs captured for a chase. They are stored only while bDOINGCHASE is true and are
     * returned by validateAttachmentChase.
     */
    public Collection<NarrRecord> passthruOuts = null;
    public void setOuts(Collection<NarrRecord> outs){
        // When no chase is running, the call is ignored and any earlier outs are kept.
        if(bDOINGCHASE)
            this.passthruOuts = outs;
    }
    public Collection<NarrRecord> getOuts(){
        return this.passthruOuts;
    }
    /**
     * Loads every out of from_nid only during a chase, but always records from_nid as the new nid
     * so a later revalidation can read it.
     */
    public void setOutsFromFromNid(Long from_nid){
        if(bDOINGCHASE)
            this.setOuts(DBHelper.getAllOuts(from_nid));
        setNewNid(from_nid); //so the value is there for revalidation
    }
    /**
     * Holder for extra JSON that callers set and read back; nothing in this class reads it.
     */
    public JsonObject extraJson = null;
    public void setExtras(JsonObject extraJson){
        this.extraJson = extraJson;
    }
    public JsonObject getExtras(){
        return this.extraJson;
    }
    /**
     * Turns chase mode on for this validation only and turns it off again afterwards. The returned
     * outs come from whichever branch called setOuts, and are null if none did.
     */
    public Collection<NarrRecord> validateAttachmentChase(Transaction transaction) throws LegacyException.ValidationException {
        this.passthruOuts = null;
        bDOINGCHASE = true;
        try {
            validateAttachment(transaction);
        } finally {
            bDOINGCHASE = false;
        }
        return this.passthruOuts;
    }
    /*
     -- end holding the pass through output object
      */

    /**
     * SelfRelonTx - whenever you use your own neuron to do something on your neuron.
     */
    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {

        // The type check comes before the cast below, so any other attachment is rejected with a
        // validation exception instead of a ClassCastException.
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }

        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        // A sender that TheMother resolves to 0 is treated as redlisted and rejected before any
        // account lookup.
        long senderNid = TheMother.getSender(transaction);
        if(senderNid == 0)
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        // The sender must already have an account; self relons cannot create their own sender
        // account.
        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null)
            throw new LegacyException.NotCurrentlyValidException("invalid transaction, sender acct must already be present");

        long have_funds = senderAccount.getBalanceANNIES();
        long amountANNIES = transaction.getAmountANNIES();
        long mining_fee_paid = transaction.getFeeANNIES();
        // The reln and type pick the rules that apply below, while to_type and to are only checked
        // by conformity and read by the branches that need them.
        byte to_type = relon.getToType();
        byte type = relon.getType();
        long reln = relon.getReln();
        String to = relon.getTo(); //only used in some steps.

        // The default self relon fee applies unless one of the relns below sets it to zero; the
        // fee and balance check further down uses the value chosen here.
        Integer fire_fee = Consts.ANNIES_SELF_RELON;
        Long treasuryAnnies = 0L;

        // Coupon claims are fee-free only in the type 7 (system) dimension; with any other type
        // they keep the default fee.
        if(reln == Consts2.NID_CLAIM_GHOST_COUPON && type == 7){
            fire_fee = 0; //no fees
        }
        else if(reln == Consts2.NID_CLAIM_GHOST_MINE_BOOTY && type == 7) {
            // A booty claim is also fee-free, but it is refused up front when the mining fund
            // cannot cover even one veteran prize. The fund account is assumed to exist.
            fire_fee = 0; //no fees

            //the ghost booty mining fund must still hold at least one veteran prize
            Account GHOST_BOOTY_MINING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_FUND);
            if(GHOST_BOOTY_MINING_FUND.getBalanceANNIES() < ANNE_GHOST_BOOTY.ghost_booty_veteran_prize_annies){
                throw new AnneException.FundHasNoFunds("GHOST BOOTY MINING FUND lacks FUNDS.");
            }
        }
        else if(reln == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP){
            fire_fee = 0;
        }
        else if(reln == GHOSTDBManager.NID_FUND_GHOST && type == 7){
            fire_fee = 0;
        }
        else if(reln == Consts2.NID_ANNE_TREASURY){

            if(!Consts.isANNE(senderNid)) throw new LegacyException.NotCurrentlyValidException("Only ANNE can interact with the treasury");
            String to_combo = to; //TO_NID::ANNIES
            // The split must give exactly two pieces, so a string with no "::" or with two of them
            // is rejected.
            String[] parts = to_combo.split("::");
            if(parts.length != 2) throw new LegacyException.NotCurrentlyValidException("Treasury distro must be TO_NID::ANNIES");
            Long toA = Conversions.getSignedLong(parts[0].trim()); //in a self relon, "to" is a LONG String, which can be converted to "to A"
            if(!Consts.isTreasuryApproved(toA)) throw new LegacyException.NotCurrentlyValidException("Cannot distribute funds to " + toA + ",  Only ADF and 4 mining funds");
            treasuryAnnies = Long.parseLong(parts[1]);
            if(treasuryAnnies < 100000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of < 1M coin not allowed");
            if(treasuryAnnies > 10000000000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of >10B coins not allowed");

            Account treasury = Account.getAccount(Consts2.NID_ANNE_TREASURY);
            if(treasury.getBalanceANNIES() < treasuryAnnies) throw new LegacyException.NotCurrentlyValidException("treasury doesn't have " + treasuryAnnies + " annies to move");

            //treasury moves carry no self relon fee
            fire_fee = 0;
        }

        //the sender has to have funds for the fees.
        AnneException invalid = ANNEValidation.feeAndBalance(have_funds, amountANNIES, mining_fee_paid, fire_fee, to_type);
        if(invalid != null) throw invalid;

        //check for conformity to the rules of the relon.
        AnneException malformed = ANNEValidation.validateRelonConformity(type, reln, to_type, to);
        if(malformed != null) throw malformed;

        // By default only what exceeds the standard self relon fee counts as extra, for example an
        // amount of the fee plus 500 gives 500. The relns below that count the whole amount
        // override this value.
        long extraAnnies = amountANNIES - Consts.ANNIES_SELF_RELON;

        // The type 7 requirement for treasury moves is checked only here, after the fee and
        // conformity checks have already passed.
        if(reln == Consts2.NID_ANNE_TREASURY){
            //if this isn't a sys type.. fail it.
            if(type != 7) throw new LegacyException.NotCurrentlyValidException("use type sys for treasury distro");

            extraAnnies = amountANNIES; //all of it counts as a local distro.
        }else if(type == 7 && reln == Consts.NID_NUMINER_ENTRY) {
            extraAnnies = amountANNIES;
            Long toA = Conversions.getSignedLong(to);//in a self relon, "to" is a LONG String, which can be converted to "to A"
            Account toAccount = Account.getAccount(toA);
            if (toAccount == null && !ANNE.getBlockchainProcessor().isValidNewAcct(toA)) throw new AnneException.ILLEGAL_ATTEMPT("to account must exist");
        }
        else if(type == 7 && reln == Consts2.NID_BUY_IT) extraAnnies = amountANNIES;
        else if(reln == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP) extraAnnies = amountANNIES;
        else if(reln == Consts2.NID_MAKE_JUSTICE) {
            // Declaring and removing a Justice are limited to ANNE here; applyAttachment acts on
            // them only when the sender is ANNE.
            if(!Consts.isANNE(senderNid))
                throw new AnneException.ILLEGAL_ATTEMPT("Only ANNE can declare a Justice.");
        }
        else if(reln == Consts2.NID_REMOVE_JUSTICE) {
            if(!Consts.isANNE(senderNid))
                throw new AnneException.ILLEGAL_ATTEMPT("Only ANNE can remove a Justice.");
        }


        // Without a signature the transaction is still unconfirmed, so only the checks above run.
        // With one, a txid already stored for this type means the relon was validated and written
        // before: it is re-audited only when the Fromception requests forge revalidation, and is
        // otherwise accepted with no further work. A new txid goes to validateHandleSelfRelon,
        // which also writes rows.
        if (transaction.getSignature() != null) {
            //end the validation early if the signature isn't here - this is an UNCONFIRMED TX
            Long txid = transaction.getId();
            if (DBHelper.txidExists(txid, type)) {
                if (this.fc != null && this.fc.bREVALIDATE_AT_FORGE) {
                    revalidatePayment(transaction, extraAnnies);
                }
                return;
            }else{
                validateHandleSelfRelon(transaction, extraAnnies);
            }
        }
        //end validateAttachment
    }

    /**
     * Re-checks the payment of an already known self relon.
     * @param transaction
     * @param extraAnnies
     * @throws AnneException
     */
    private void revalidatePayment(Transaction transaction, long extraAnnies) throws LegacyException.NotCurrentlyValidException, AnneException {

        // Repeats the sender and recipient checks of validateHandleSelfRelon for an already stored
        // relon but writes nothing, so it can run again at forge time without duplicating rows.
        SelfRelonAttachment selfRelon = (SelfRelonAttachment) transaction.getAttachment();
        long senderNid = TheMother.getSender(transaction);
        // The same zero-sender and missing-account rejections as in validateAttachment apply,
        // because this can run long after the first validation.
        if(senderNid == 0)
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        Account senderAcct = Account.getAccount(senderNid);

        if(senderAcct == null) throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        long from_nid = senderNid;
        if(from_nid == 0) throw new AnneException.MalformedRelon("selfRelonAttachment malformed, must have a from_nid");

        Long reln = selfRelon.getReln();
        byte type = selfRelon.getType();
        byte to_type = selfRelon.getToType();
        Long toA = selfRelon.getToA();
        Long txid = transaction.getId();
        String to = selfRelon.getTo(); //only used in some steps.
        Long amountANNIES = transaction.getAmountANNIES();
        Collection<Map.Entry<String, Long>> recipients_manual_audit;
        // Justice declarations and removals carry no payout, so they skip the recipient audit
        // entirely.
        if(reln.longValue() == Consts2.NID_MAKE_JUSTICE.longValue()){
            return;
        }
        if(reln.longValue() == Consts2.NID_REMOVE_JUSTICE.longValue()){
            return;
        }
        // Funding by relon must target a keyless-origin neuron, and the expected payout is the
        // whole amount to that neuron. A toA with no neuron record is rejected.
        if(reln.longValue() == Consts.NID_ANNIES.longValue() && amountANNIES > 0 && type == 7){

            NeuronsRecord nr = DBHelper.getNeuron(toA);
            if(nr == null || !Consts.isKeylessOrigin(nr.getOrigin()))
                throw new AnneException.WrongNeuronFeeRecipient("funding via relon must fund keyless neuron only.");
            recipients_manual_audit = PayDataTools.payAcct(toA, amountANNIES);
        }
        else if(reln.longValue() == GHOSTDBManager.NID_FUND_GHOST.longValue()) {
            return;
        }
        else if(reln.longValue() == Consts.NID_NUMINER_ENTRY.longValue() && amountANNIES > 0 && type == 7) {

            // Only the existence of the numiner entry's target account is checked again; the
            // mining fund payout is not re-audited here.
            Account toAccount = Account.getAccount(toA);
            if (toAccount == null && !ANNE.getBlockchainProcessor().isValidNewAcct(toA)) throw new AnneException.ILLEGAL_ATTEMPT("to account must exist");
            return;
        }
        else if(reln.longValue() == Consts2.NID_BUY_IT.longValue() && type == 7) {
            return;
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACE_ENTRY.longValue() && amountANNIES > 0 && type == 7){
            return;
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue() && amountANNIES > 0 && type == 7){
            return;
        }
        else if(reln.longValue() == Consts2.NID_REVOKE_SELLABLE.longValue() && type == 7){
            return; //checked in validate
        }
        else if(reln.longValue() == Consts2.NID_DECLINE_OFFER.longValue() && type == 7){
            //no fees.
            return; //done.
        }
        else if(reln.longValue() == Consts2.NID_ACCEPT_OFFER.longValue() && type == 7){
            return; //done, no fees.
        }
        else if(reln.longValue() == Consts2.NID_REVOKE_OFFER.longValue() && type == 7){
            //no fees.
            return; //done
        }
        else if(reln.longValue() == Consts2.NID_MAKE_OFFER.longValue() && type == 7){
            return; //done
        }
        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_COUPON.longValue() && type == 7){
            return;
        }
        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && type == 7){
            // At forge a booty claim stays valid only if its EC block is exactly one below the
            // current height. At height 1000, for example, only an EC height of 999 passes; any
            // other value rejects the claim.
            int ec_height = transaction.getECBlockHeight();
            if(ec_height != ANNE.getHeight() - 1) {
                logger.info("FORGER revalidate ghost mine booty (must be diff 1), bad.. ec_height {}, anne height {}", ec_height, ANNE.getHeight());
                throw new LegacyException.NotCurrentlyValidException("GHOST BOOTY NOW INVALID, didn't get mined!!!");
            }
            return;
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() && amountANNIES > 0 && type == 7) return; //done.

        else if(reln.longValue() == Consts2.NID_ANNE_TREASURY.longValue()){

            // Treasury rules are re-run because the treasury balance may have dropped since first
            // validation. No recipients are audited, because applyAttachment makes the transfer
            // itself.
            if(!Consts.isANNE(senderNid)) throw new LegacyException.NotCurrentlyValidException("Only ANNE can interact with the treasury");
            String to_combo = to; //TO_NID::ANNIES
            String[] parts = to_combo.split("::");
            if(parts.length != 2) throw new LegacyException.NotCurrentlyValidException("Treasury distro must be TO_NID::ANNIES");
            Long toA2 = Conversions.getSignedLong(parts[0].trim()); //in a self relon, "to" is a LONG String, which can be converted to "to A"
            if(!Consts.isTreasuryApproved(toA2)) throw new LegacyException.NotCurrentlyValidException("Cannot distribute funds to " + toA2 + ",  Only ADF and 4 mining funds");
            Long treasuryAnnies = Long.parseLong(parts[1]);
            if(treasuryAnnies < 100000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of < 1M coin not allowed");
            if(treasuryAnnies > 10000000000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of >10B coins not allowed");

            Account treasury = Account.getAccount(Consts2.NID_ANNE_TREASURY);
            if(treasury.getBalanceANNIES() < treasuryAnnies) throw new LegacyException.NotCurrentlyValidException("treasury doesn't have " + treasuryAnnies + " annies to move");

            return; // no recipients, no validation.
        }
        else{
            // Every other reln gets its expected payouts rebuilt from the relon fields and amount,
            // in the same way as at first validation.
            recipients_manual_audit = PayDataTools.buildSelfRelonRecipients(from_nid, type, reln, to_type, to, amountANNIES);
        }

        Collection<List<Long>> relon_recipients = selfRelon.getRecipients();
        // The audit runs only when the attachment lists recipients, so an attachment with no
        // recipients passes unaudited here. If it lists some but no expected list was built, the
        // relon is rejected.
        if(relon_recipients != null && relon_recipients.size() > 0) {
            if(recipients_manual_audit == null) throw new AnneException.WrongNeuronFeeRecipient("recipients not set in validate");
            String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);
            if(bad != null)
                throw new AnneException.WrongNeuronFeeRecipient(bad);
        }
    }

    // MISC UNIQUE RELON TYPES THAT AFFECT DBs
    private void validateHandleSelfRelon(Transaction transaction, long extraAnnies) throws LegacyException.NotCurrentlyValidException, AnneException {
        // Validates a relon seen for the first time. It works out the expected recipients for the
        // reln, audits them against the attachment, and then (unless this is a forger run) writes
        // the relon rows and runs the type-specific side effects. Several branches write their own
        // rows and return early.
        SelfRelonAttachment selfRelon = (SelfRelonAttachment) transaction.getAttachment();
        long senderNid = TheMother.getSender(transaction);
        if(senderNid == 0)
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        Account senderAcct = Account.getAccount(senderNid);

        if(senderAcct == null) throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        long from_nid = senderNid;
        if(from_nid == 0) throw new AnneException.MalformedRelon("selfRelonAttachment malformed, must have a from_nid");

        Long reln = selfRelon.getReln();
        byte type = selfRelon.getType();
        byte to_type = selfRelon.getToType();
        Long toA = selfRelon.getToA();
        Long txid = transaction.getId();
        String to = selfRelon.getTo(); //only used in some steps.
        Long amountANNIES = transaction.getAmountANNIES();

        // Set only by the buy-it branch and read again in the type 7 buy-it step further down,
        // where null means that branch did not run.
        Sellable sellable = null;

        //### checking to see if a user exercsing a vote (AWARENESS TYPE) has already voted..
        if(  (fc != null) && (type == 4) &&
                (    reln.longValue() == Consts.NID_TRUE.longValue() ||
                        reln.longValue() == Consts.NID_FALSE.longValue() ||
                        reln.longValue() == Consts2.NID_DUPE.longValue())
          )
        {
            // Awareness votes (type 4 with a TRUE, FALSE or DUPE reln) are checked only when a
            // Fromception is present. Here toA is the txid of the collab being voted on, and that
            // collab record must exist.
            Collab3Record c3 = Collab3Helper.getCollabByTXID(toA);
            if(c3 == null) {
                NetworkParametersAnneBase.getInstance().AL1Log("no collab record for txid " + toA);
                throw new AnneException.ILLEGAL_ATTEMPT("must have collab record in collab table to handle a collab vote");
            }
            // The collab's issuer is counted automatically, so a separate vote from them is
            // refused.
            if(c3.getCollaborator().equals(senderNid))
                throw new AnneException.ILLEGAL_ATTEMPT("The user that issued the collab already auto-votes!");
            // A collab is treated as a merge request either by its reln or by its collab type, and
            // then only merger admins may vote.
            if((c3.getReln().equals(Consts.NID_MERGE_NEURON)) || (c3.getCollabType().byteValue() == Collab3Helper.TYPE_MERGER_REQUEST)) {
                // ANND supers only.
                if(!TheGovenor.isMergerAdminC3(senderNid)) {
                    throw new AnneException.ILLEGAL_ATTEMPT("only ANND supers can collab on MERGE requests.");
                }
            }
            // Each sender may vote once per collab; a second vote is rejected instead of being
            // counted twice.
            if (Collab3Helper.hasAlreadyVoted(senderNid, toA))
                throw new AnneException.ILLEGAL_ATTEMPT("user " + senderNid + " has already voted");
        }
        //### end vote stuff.

        Collection<Map.Entry<String, Long>> recipients_manual_audit;

        if(reln.longValue() == Consts.NID_ANNIES.longValue() && amountANNIES > 0 && type == 7){
            logger.info("(validateHandleSelfRelon) reln nid annies.");

            // The funded neuron must be keyless-origin, as in revalidatePayment, and the expected
            // payout is the whole amount to toA.
            NeuronsRecord nr = DBHelper.getNeuron(toA);
            if(nr == null || !Consts.isKeylessOrigin(nr.getOrigin()))
                throw new AnneException.WrongNeuronFeeRecipient("funding via relon must fund keyless neuron only.");
            recipients_manual_audit = PayDataTools.payAcct(toA, amountANNIES);
        }
        else if(reln.longValue() == Consts.NID_NUMINER_ENTRY.longValue() && amountANNIES > 0 && type == 7){
            // At first validation the whole entry amount is expected to go to the number mining
            // fund, not to toA; toA is only checked to exist.
            recipients_manual_audit = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, amountANNIES);
            Account toAccount = Account.getAccount(toA);
            if (toAccount == null && !ANNE.getBlockchainProcessor().isValidNewAcct(toA)) throw new AnneException.ILLEGAL_ATTEMPT("to account must exist");
        }
        else if(reln.longValue() == Consts2.NID_REVOKE_SELLABLE.longValue() && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_REVOKE_SELLABLE.");
            // SellerHelper validators return null or an empty string when the change is allowed
            // and a reason otherwise, and that reason becomes the rejection message. The same rule
            // holds for the offer checks below.
            String rez = SellerHelper.validateSellableChange(toA, senderNid);
            if(rez != null && rez.length() > 0)
                throw new AnneException.ILLEGAL_ATTEMPT(rez);

            // A fixed 1000-annie fee to the number mining fund is expected, no matter what amount
            // was sent.
            recipients_manual_audit = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 1000L); //fee for adjusting the state of a numestone.

            //freeze the neuron at validate and publish the market change.
            Db.useDSLContext(ctx -> {
                if(ANNE.getBlockchainProcessor().isLive())
                    NeuronHelper.freezeNid(ctx, from_nid, (byte)1);

                NeuronsRecord asset = NEURONCACHE.getNeuron(from_nid);
                ChaindataWebsocket.publishNuminerMarketChanges(asset.getBe(),ANNE.getHeight(), txid, type, from_nid, Consts2.NID_REVOKE_SELLABLE, to_type, toA, null, null, null);
                if (ANNE.getBlockchainProcessor().isLive()) {
                    ChaindataWebsocket.flush_NuminerMarketChanges();
                }
            });
        }

        else if(reln.longValue() == Consts2.NID_DECLINE_OFFER.longValue() && type == 7){

            logger.info("(validateHandleSelfRelon) reln NID_DECLINE_OFFER.");
            // For offer replies, toA carries the txid of the offer being declined, accepted or
            // revoked, not a neuron nid.
            Long accepting_user_nid = senderNid;
            Long txid_of_offer = toA;
            String rez = SellerHelper.validateOfferDecline(transaction.getId(), accepting_user_nid, txid_of_offer);
            if(rez != null && rez.length() > 0)
                throw new AnneException.ILLEGAL_ATTEMPT(rez);

            // An empty expected list means the audit below passes only when the attachment also
            // lists no recipients.
            recipients_manual_audit = new ArrayList<>(); //fee free.
        }
        else if(reln.longValue() == Consts2.NID_ACCEPT_OFFER.longValue() && type == 7){

            logger.info("(validateHandleSelfRelon) reln NID_ACCEPT_OFFER.");

            Long accepting_user_nid = senderNid;
            Long txid_of_offer = toA;
            String rez = SellerHelper.validateOfferAccept(accepting_user_nid, txid_of_offer, transaction.getId());
            if(rez != null && rez.length() > 0)
                throw new AnneException.ILLEGAL_ATTEMPT(rez);

            recipients_manual_audit = new ArrayList<>(); //fee free.
        }
        else if(reln.longValue() == Consts2.NID_REVOKE_OFFER.longValue() && type == 7){

            logger.info("(validateHandleSelfRelon) reln NID_REVOKE_OFFER.");

            Long offer_user_nid = senderNid;
            Long txid_of_offer = toA;
            String rez = SellerHelper.validateOfferRevocation(transaction.getId(), offer_user_nid, txid_of_offer);
            if(rez != null && rez.length() > 0)
                throw new AnneException.ILLEGAL_ATTEMPT(rez);

            // Revoking an offer costs the same fixed 1000-annie fee to the number mining fund that
            // revoking a sellable does.
            recipients_manual_audit = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 1000L); //revocation fee
        }
        else if(reln.longValue() == Consts2.NID_MAKE_OFFER.longValue() && type == 7){

            logger.info("(validateHandleSelfRelon) reln NID_MAKE_OFFER.");

            // Offers below 1000000 annies are refused before the seller checks run.
            if(amountANNIES < 1000000L) throw new AnneException.ILLEGAL_ATTEMPT("minimum offer to make for any nume is 10k coins.");
            Long offer_user_nid = senderNid; //offer comes from user.
            Long asset_nid = selfRelon.getToA();
            String rez = SellerHelper.validateMakeOffer(offer_user_nid, asset_nid);
            if(rez != null && rez.length() > 0)
                throw new AnneException.ILLEGAL_ATTEMPT(rez);

            // The whole offer amount is expected to go to the sellable account, where it sits
            // until the offer is resolved.
            recipients_manual_audit = PayDataTools.payAcct(Consts2.NID_SELLABLE, amountANNIES); //escrowed until the offer is accepted.

            NetworkParametersAnneBase.getInstance().numinerLog("sellable acct will be credited:" + amountANNIES);
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACE_ENTRY.longValue() && amountANNIES > 0 && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_NUMINER_RACE_ENTRY.");

            // toA must name a valid race class parent, and validateRaceEntry must return the race.
            // A null race rejects the entry, and the whole amount is then expected to go to the
            // race neuron.
            if(!NuMinerRaceHelper.isValidRaceClassParent(toA)) throw new AnneException(toA + " is not a valid race neuron");
            NuMinerRace theRace = NuMinerRaceHelper.validateRaceEntry(senderNid, toA, amountANNIES);
            if(theRace != null) {
                recipients_manual_audit = PayDataTools.payAcct(toA, amountANNIES); //the race neuron governs until finished.
            }
            else {
                throw new AnneException("not a valid numimer race entry.");
            }
        }
        else if(reln.longValue() == Consts2.NID_BUY_IT.longValue() && type == 7){

            logger.info("(validateHandleSelfRelon) reln NID_BUY_IT.");
            Long asset_nid = toA;
            Long buyer_nid = senderNid;

            // validateBuySellable returns null when the purchase is allowed and a reason
            // otherwise. This Sellable is kept so the type 7 step below can freeze the asset.
            sellable = new Sellable(asset_nid);
            Boolean bEXISTINGFREEZEOK = false; //first person in gets the token.
            String rez = sellable.validateBuySellable(buyer_nid, amountANNIES, bEXISTINGFREEZEOK);
            if(rez != null) throw new AnneException.ILLEGAL_ATTEMPT(rez);

            recipients_manual_audit = new ArrayList<>();

            //the extra annies go to the current sponsor.
            PayDataTools.addRecipient(recipients_manual_audit, sellable.getCurrentSponsor(), extraAnnies);
        }

        else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue() && amountANNIES > 0 && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_NUMINER_RACE_ENTRY.");

            // Limited races need at least 1000000 annies, all of which is expected to go to the
            // race fund.
            if(amountANNIES < NuMinerRaceHelper.MIN_RACE_ANNIES) throw new AnneException("not enough annies included to open numiner race.");
            recipients_manual_audit = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, amountANNIES);
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() && amountANNIES > 0 && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_NUMINER_RACETYPE_OPEN.");

            // Open races are limited to ANNE and need the same 1000000-annie minimum and race fund
            // payout.
            if(!Consts.isANNE(senderNid)) throw new AnneException("Only ANNE can create an open (no limit participants) NuMiner Race.");
            if(amountANNIES < NuMinerRaceHelper.MIN_RACE_ANNIES) throw new AnneException("not enough annies included to open numiner race.");
            recipients_manual_audit = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, amountANNIES);

        }

        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_COUPON.longValue() && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_CLAIM_GHOST_COUPON.");

            // Coupon claims expect no recipients; the coupon's funds move at apply time in
            // GHOST_COUPONS.
            recipients_manual_audit = PayDataTools.empty(); //no recipients

        }

        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && type == 7){
            logger.info("(validateHandleSelfRelon) reln NID_CLAIM_GHOST_MINE_BOOTY.");

            recipients_manual_audit = PayDataTools.empty(); //no recipients
            int h = ANNE.getHeight();
            // Once the GHOST_VETERAN_PIRATE fix is active at the current height, a booty claimant
            // must own a neuron. The same rule is checked again in the type 7 step.
            if(THEFIXER.isFix(h, THEFIXER.GHOST_VETERAN_PIRATE)){
                //require a neuron
                NeuronsRecord pirate = DBHelper.getNeuron(Long.valueOf(senderNid));
                if(pirate == null) throw new AnneException("veteran booty miners must have a neuron!!!");
            }

        }
        else if(reln.longValue() == Consts2.NID_ANNE_TREASURY.longValue()){
            // Treasury rules are enforced again here, including the balance, because this path
            // also runs for relons validated earlier without a signature. The relon is stored with
            // the treasury amount, and the return skips the audit, the type dispatch and setFrom.
            if(type != 7) throw new LegacyException.NotCurrentlyValidException("Treasury must be in TYPE_SYS_MSG dimension");
            if(!Consts.isANNE(senderNid)) throw new LegacyException.NotCurrentlyValidException("Only ANNE can interact with the treasury");
            String to_combo = to; //TO_NID::ANNIES
            String[] parts = to_combo.split("::");
            if(parts.length != 2) throw new LegacyException.NotCurrentlyValidException("Treasury distro must be TO_NID::ANNIES");
            Long toA2 = Conversions.getSignedLong(parts[0].trim()); //in a self relon, "to" is a LONG String, which can be converted to "to A"
            if(!Consts.isTreasuryApproved(toA2)) throw new LegacyException.NotCurrentlyValidException("Cannot distribute funds to " + toA2 + ",  Only ADF and 4 mining funds");
            Long treasuryAnnies = Long.parseLong(parts[1]);
            if(treasuryAnnies < 100000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of < 1M coin not allowed");
            if(treasuryAnnies > 10000000000000L) throw new LegacyException.NotCurrentlyValidException("treasury moves of > 100 B coins not allowed");

            Account treasury = Account.getAccount(Consts2.NID_ANNE_TREASURY);
            if(treasury.getBalanceANNIES() < treasuryAnnies) throw new LegacyException.NotCurrentlyValidException("treasury doesn't have " + treasuryAnnies + " annies to move");

            logger.info("(validateHandleSelfRelon) reln NID_ANNE_TREASURY.");
            recipients_manual_audit = PayDataTools.empty();

            //store the relon with the treasury amount.
            DBHelper.insertRelon_at_VALIDATE(selfRelon, transaction, treasuryAnnies.longValue());
            return; //no recipient audit for treasury moves.
        }
        else if(reln.longValue() == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue()){
            logger.info("manual IO squareup recipient: " + selfRelon.getToA());
            // The whole amount is expected to go to toA, the party whose IOU is being squared up.
            recipients_manual_audit = PayDataTools.payAcct(selfRelon.getToA(), amountANNIES);
        }
        else if(reln.longValue() == GHOSTDBManager.NID_FUND_GHOST.longValue()){
            /*
            Fund Ghost Tab - requires the NID pairs and enforces the matching.
             */
            logger.info("++ (GHOSTTAB) ++ reln NID_FUND_GHOST.");

            // fundGhostTab_validate resolves the tab for the sender and toA. A null tab, or a new
            // tab that already has a pending fund, is rejected. NotValidException thrown inside
            // this block is turned into an AnneException.
            try {
                GhostTab GTAB = GhostTab.fundGhostTab_validate(txid, reln, senderNid, toA);
                if(GTAB == null){
                    System.out.println("++ (GHOSTTAB) ++ bigly problem with ghost tab");
                    throw new AnneException("problem with ghost tab funding.");
                }
                if(GTAB.bIS_VALID_GHOST_TAB_NEW){
                    if(GTAB.bPENDING_FUND) throw new AnneException("there is already a pending fund.  One at a time allowed.");
                }
                logger.info("++ (GHOSTTAB) ++ ---ghost tab fund -- nid: " + GTAB.tab_nid + " (" + Conversions.getUnsignedString(GTAB.tab_nid) + ")");
                logger.info("++ (GHOSTTAB) ++nid1:" + GTAB.user_nid1 + " nid2:" + GTAB.user_nid2);

                // The tab receives the amount less the fixed fund fee, and the numestone fund
                // receives that fee. For example, an amount of FUND_TX_FEE plus 1000 expects 1000
                // to the tab and FUND_TX_FEE to the fund.
                Long fund_annies = amountANNIES - GhostTab.FUND_TX_FEE;
                recipients_manual_audit = PayDataTools.payAcct(GTAB.tab_nid, fund_annies);

                PayDataTools.addRecipient(recipients_manual_audit, Consts2.NID_NUMESTONE_FUND, GhostTab.FUND_TX_FEE);

                // A new tab nid is published through setNewNid, so validateAttachmentReturnNid
                // returns it. An existing tab leaves _new_nid untouched.
                if(!GTAB.bTAB_EXISTS) setNewNid(GTAB.tab_nid); //new tab nid
                Collection<List<Long>> relon_recipients = selfRelon.getRecipients();
                // Unlike revalidatePayment, this audit runs even when the attachment lists no
                // recipients.
                String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);
                if(bad != null) {
                    logger.warn("++ (GHOSTTAB) ++ bad FUND GHOST.");
                    throw new AnneException.WrongNeuronFeeRecipient(bad);
                }

                Db.useDSLContext(ctx -> {
                    // The relon row is written here with the net fund amount. The return below
                    // skips the forger-run check, so this insert also happens during a forger run.
                    int result = GTAB.insertHackedRelon(ctx, txid, senderNid, GHOSTDBManager.NID_FUND_GHOST, fund_annies);
                    System.out.println("++ (GHOSTTAB) ++ we should have inserted relon txid " + txid + " result:" + result);
                });

                selfRelon.setFrom(senderNid);
            }catch(LegacyException.NotValidException e){
                e.printStackTrace();
                throw new AnneException("Problem with GHOST FUNDING.");
            }
            return;//the tab entry is already inserted.
        }

        else{
            recipients_manual_audit = PayDataTools.buildSelfRelonRecipients(from_nid, type, reln, to_type, to, amountANNIES);
        }

        // The general audit compares the expected list with the attachment's recipients whether or
        // not the attachment lists any.
        Collection<List<Long>> relon_recipients = selfRelon.getRecipients();

        String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);
        if(bad != null)
            throw new AnneException.WrongNeuronFeeRecipient(bad);

        // A forger run stops after the audit, so neither rows nor side effects are written and
        // setFrom is not called.
        if(this.fc != null && this.fc.bFORGER_RUN) return; //this will re-insert at apply time.

        // Anjucator invites in type 3 belong to a different transaction type and are refused here.
        if(reln.longValue() == Consts.NID_ANJUCATOR.longValue() && type == 3) throw new AnneException.WrongTXType("This should be handled by AnjucatorInviteTx.");
        else if(type == 4){

            // Awareness relons must come from an identity. AwarenessHelper stores them itself, and
            // the early return skips the generic insert and setFrom.
            if(!DBHelper.isAnneIdentity(from_nid)) throw new AnneException.GenProtocolRuleBreak("Awareness relons can **ONLY** come from identities.");
            AwarenessHelper.insertAwareness_VALIDATE(selfRelon, transaction);
            return; //the return ensures we don't insert it.
        }

        else if(SpecialPropHandler.isReservedReln(reln)) throw new AnneException.RESERVED_RELN("This is a reserved relon reln in ANNE and cannot be broadcast in a SelfRelonTx.");

        else if(type == 1){

            // Type 1 relons are handled, and stored, by SpecialPropHandler inside one DSL context.
            Db.useDSLContext(ctx -> {
                SpecialPropHandler.handleBERelonValidate(ctx, transaction, selfRelon, "** standard self relon **");
            });
        }
        else if(type == 0){
            // Type 0 prune and necrosis relons must pass their SpecialPropHandler check, where a
            // non-null reason rejects the relon. Any other type 0 reln is stored without a check.
            String rez = null;
            //arbor type self transactions are handled here.

            if(reln.longValue() == Consts.NID_ARBOR_PRUNE.longValue()) {
                rez = SpecialPropHandler.handleArborSelfPruneValidate(transaction, selfRelon);

            }else if(reln.longValue() == Consts.NID_NECROSIS.longValue()){
                rez = SpecialPropHandler.handleSelfNecrosisValidate(transaction, selfRelon);
                if(rez != null)
                    NetworkParametersAnneBase.getInstance().AL1Log("**NECOROSIS** INVALID NECROSIS ATTEMPT** " + rez);
            }
            if(rez != null) throw new AnneException.GenProtocolRuleBreak(rez);

            Db.useDSLContext(ctx -> {
                DBHelper.insertRelon_at_VALIDATE(ctx, selfRelon, transaction);
            });
        }

        else if(type == 7){

            // In type 7 each known reln runs its own check or side effect before the shared insert
            // at the end. The referenced full hash is required only for the accept-only and
            // reject-only relns, which hold no other logic.
            String ref_hash = transaction.getReferencedTransactionFullHash();
            if(reln.longValue() != Consts.NID_ACCEPT_RELON_ONLY.longValue()
                    && reln.longValue() != Consts.NID_REJECT_RELON_ONLY.longValue()){
                // assessVote returns a non-empty reason to reject the vote; toA is the neuron
                // voted on.
                if(VoteCall.isValidAnjVote(reln)){
                    Long vote_neuron_nid = selfRelon.getToA();
                    VoteCall vc = new VoteCall();
                    String rez = vc.assessVote(vote_neuron_nid, reln, senderNid, txid);
                    if(rez != null && rez.length() > 0)
                        throw new AnneException.GenProtocolRuleBreak(rez);
                }
                else if(reln.longValue() == VoteCall.NID_DELEGATE.longValue()) {
                    Long delegation_clump_nid = selfRelon.getToA();
                    VoteCall vc = new VoteCall();
                    // Delegation works the same way, with toA as the delegation clump nid.
                    String rez = vc.handleDelegation(delegation_clump_nid, senderNid, txid);
                    if (rez != null && rez.length() > 0)
                        throw new AnneException.GenProtocolRuleBreak(rez);
                }
                else if(reln.longValue() == Consts2.NID_NUMINER_RACE_ENTRY.longValue()){
                    // A race entry gets an emulated entry txid, the race is loaded at the current
                    // height, and the start and close rules are evaluated at validate time. The
                    // refreshed race JSON is then pushed to the race websocket, and a socket
                    // failure only prints a message.
                    Long emutxid = NuMinerRaceHelper.makeRaceEntry(txid, toA, senderNid);
                    int h = ANNE.getHeight();
                    NuMinerRace theRace = new NuMinerRace(toA, false, h);
                    theRace.addRCEmu(toA, emutxid);

                    theRace.loadRaceDetails(h);
                    theRace.evaluateStartClose_atvalidate(txid, h);

                    try{
                        JsonObject jo = (JsonObject) theRace.getJSON();
                        if(jo != null) {
                            ANNE.getBlockchainProcessor().handle_websocketNuminerRaces(toA, jo);
                        }

                    }catch(Exception e){
                        System.out.println("skip socket error");
                    }
                }
                else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue()
                    || reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue())
                {
                    //a new race gets its own new neuron
                    if(NuMinerRaceHelper.validateRaceCreation_atvalidate(senderNid, reln.longValue(), to, extraAnnies)){
                        // The new race neuron is built at validate time. In a chase its outs
                        // become the pass-through outs, and its emulated nid becomes _new_nid for
                        // callers of validateAttachmentReturnNid.
                        NeuronKeylessClass numinerRaceNeuron = NuMinerRaceHelper.makeNewRaceNeuron_atvalidate(selfRelon, transaction, extraAnnies, this.bDOINGCHASE);
                        if(this.bDOINGCHASE) setOuts(numinerRaceNeuron.getOuts());

                        Long new_race_nid = numinerRaceNeuron.getNidEmulated();
                        this.setNewNid(new_race_nid);

                        //announce the new RACE.
                        try{
                            // The new race is announced only when the race websocket is on, and a
                            // socket failure is only printed, not allowed to reject the relon.
                            Boolean races_socket_on = ANNE.getBlockchainProcessor().bWS_ONNUMINERRACE;
                            if(races_socket_on) {
                                NuMinerRace theRace = new NuMinerRace(new_race_nid);
                                JsonObject jo = (JsonObject) theRace.getNewRaceJSON_mempool();
                                jo.addProperty("race_creator", Conversions.getUnsignedString(senderNid));
                                if (jo != null) {
                                    ANNE.getBlockchainProcessor().handle_websocketNuminerRaces(theRace.race_nid, jo);
                                }
                            }
                        }catch(Exception e){
                            System.out.println("skip socket error");
                        }
                    }
                    else
                        throw new AnneException("this is not a valid NuMiner race creation request.  See logs.");
                }
                else if(reln.longValue() == Consts2.NID_BUY_IT.longValue()){
                    // sellable is null only if the earlier buy-it branch did not run. The asset is
                    // frozen only while live, and the sponsorship moves at apply time.
                    if(sellable == null) throw new AnneException("problem with buy-sellabe.  See logs.");
                    Long asset_nid = toA;
                    Db.useDSLContext(ctx -> {
                        if(ANNE.getBlockchainProcessor().isLive())
                            NeuronHelper.freezeNid(ctx, asset_nid, (byte)1);
                    });
                }
                else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_COUPON.longValue() && type == 7){
                    //find the coupon
                    NarrRecord narr = GHOST_COUPONS.claimCoupon_validate(to, transaction.getId());
                    // The coupon is looked up by the code in to, and a missing coupon rejects the
                    // claim. extraAnnies is zeroed so the stored relon carries no amount.
                    if(narr == null) throw new AnneException.ILLEGAL_ATTEMPT("no GHOST COUPON exists wiht that hash.");

                    System.out.println("GHOST COUPON HASH CLAIM INVOKED FROM validate for code " + to);
                    extraAnnies = 0L;
                }
                else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && type == 7){
                    int h = ANNE.getHeight();
                    //return null if valid, return message string if invalid.
                    String valid_if_null = ANNE_GHOST_BOOTY.validateBootyMineClaim(senderNid, to, ANNE.getHeight(), 5); // top five
                    if(valid_if_null != null && h != 559561){
                        logger.info("GHOST BOOTY CATASTROPHIC ERROR at h {} (soon to be h+1) txid {} ec_height {} REASON: {}", h, txid, transaction.getECBlockHeight(), valid_if_null);
                        throw new AnneException("Invaliid CLAIM_GHOST_MINE_BOOTY (selfRelonTx), reason:" + valid_if_null);
                    }
                    if(THEFIXER.isFix(h, THEFIXER.GHOST_VETERAN_PIRATE)){
                        //require a neuron
                        NeuronsRecord pirate = DBHelper.getNeuron(Long.valueOf(senderNid));
                        if(pirate == null) throw new AnneException("veteran booty miners must have a neuron!!!");
                    }
                    extraAnnies = 0L;
                    // The veteran win is recorded already at validate time; the prize itself moves
                    // in applyAttachment.
                    ANNE_GHOST_BOOTY.recordVeteranWin(senderNid, ANNE.getHeight(), to);
                }
                else if(reln.longValue() == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue()){
                    Long SYS_REF_TXID = null;
                    String rfh = transaction.getReferencedTransactionFullHash();
                    // The referenced full hash, when present, becomes the system reference txid
                    // recorded with the broadcast pay row.
                    if(rfh != null) SYS_REF_TXID = Convert.fullHashToId(rfh);
                    PaymentRelonsHelper.insertBroadcastPay(Long.valueOf(transaction.getId()), Long.valueOf(transaction.getSenderId()), (byte) 18, reln, (byte) 1, Long.valueOf(selfRelon.getToA()), "", Long.valueOf(transaction.getAmountANNIES()), SYS_REF_TXID);
                    // The IOU square-up is stored only as a broadcast pay row; the return skips
                    // the generic relon insert and setFrom.
                    return; //we don't do the regular insertion
                }
                else if(senderNid == Consts.NID_ANNE_DEV_FUND.longValue()) {
                    /*
                    Special handling for ADF relons
                     */
                    if(Consts2.isADFBuySideLevelUp(reln)){
                        logger.info("(SelfRelonTx) txid {} levelup payout mined.. build MIDMANNZ! level up to {}", transaction.getId(), reln);
                        // Buy-side level-ups from the dev fund record a broadcast pay of the
                        // amount less 200 with no reference txid, so an amount of 10200 records
                        // 10000. The generic insert is skipped.
                        PaymentRelonsHelper.insertBroadcastPay(Long.valueOf(transaction.getId()), Long.valueOf(transaction.getSenderId()), (byte) 18, reln, (byte) 1, Long.valueOf(selfRelon.getToA()), "", Long.valueOf(transaction.getAmountANNIES()-200));
                        return; //we don't do the regular insertion
                    }
                    else if(Consts2.isADFReferralSideLevelUp(reln)){
                        logger.info("(SelfRelonTx) txid {} commish midmanne referral levelup payout mined.. build MIDMANNZ! level up to {}", transaction.getId(), reln);

                        Long SYS_REF_TXID = null;
                        String rfh = transaction.getReferencedTransactionFullHash();
                        if(rfh != null) SYS_REF_TXID = Convert.fullHashToId(rfh);
                        // Referral-side level-ups record the same reduced amount but also pass the
                        // referenced txid when a hash is present.
                        PaymentRelonsHelper.insertBroadcastPay(Long.valueOf(transaction.getId()), Long.valueOf(transaction.getSenderId()), (byte) 18, reln, (byte) 1, Long.valueOf(selfRelon.getToA()), "", Long.valueOf(transaction.getAmountANNIES()-200), SYS_REF_TXID);
                        return; //we don't do the regular insertion
                    }
                    else if(selfRelon.getToType() == 4){
                        // Dev fund relons with to type 4 are only logged here and then fall
                        // through to the generic insert; applyAttachment reads their volume.
                        logger.info("(SelfRelonTx) txid {} mojo relon documenting adf annies for buyer should be set {} should be zero:{}", transaction.getId(), selfRelon.getToS(), extraAnnies);
                    }
                }
            }
            else if(ref_hash == null || ref_hash.isEmpty()) throw new AnneException.MalformedRelon("must reference the tx hash this is dependent upon");

            // Type 7 relons are stored with the extraAnnies worked out earlier, for example the
            // whole amount for a numiner entry, or the amount less the fee for a Justice
            // declaration.
            DBHelper.insertRelon_at_VALIDATE(selfRelon, transaction, extraAnnies);
        }
        else{
            // Any other type is stored without an extra amount.
            Db.useDSLContext(ctx -> {
                DBHelper.insertRelon_at_VALIDATE(ctx, selfRelon, transaction);
            });
        }

        //ANNE special props
        selfRelon.setFrom(senderNid);

    }

    /**
     * Applies a mined self relon at the given block height. Any positive amount is moved through
     * SteelYard first, and then at most one reln-specific effect runs, because the branches below
     * form one if/else chain. Ghost tab funding is the only reln that returns right after the fund
     * move.
     */
    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, final int height) {

        SelfRelonAttachment attachment = (SelfRelonAttachment) transaction.getAttachment();
        Long reln = attachment.getReln();
        Long txid = transaction.getId();
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        Boolean bDONE = false; //after this, return.

        // fundGhostTab_mining creates or credits the tab at mining, and bDONE makes the method
        // return right after the fund move below.
        if(reln.equals(GHOSTDBManager.NID_FUND_GHOST)){

            GhostTab GTAB = GhostTab.fundGhostTab_mining(txid, senderAccount.getId(), attachment.getToA(), transaction.getAmountANNIES(), height);

            bDONE = true;

            // A tab neuron stored with a height of -1 gets the real mining height.
            if(GTAB.getNR() != null && GTAB.getNR().getHeight() == -1){
                System.out.println("THIS SHOULD HAVE CREATED THE ACCOUNT ---> CAN WE PUT ANNIES IN IT NEXT?");
                NeuronHelper.updateHeightAtMining(GTAB.tab_nid, height);
            }

            logger.info("(mining, create account for: ---ghost tab fund -- nid: " + GTAB.tab_nid + " (" + Conversions.getUnsignedString(GTAB.tab_nid) + ")");
            logger.info("nid1:" + GTAB.user_nid1 + " nid2:" + GTAB.user_nid2);

        }

        // The fund move runs for every reln with a positive amount, including ghost tab funding,
        // before any reln-specific work.
        if(transaction.getAmountANNIES() > 0L){
            SteelYard.moveSelfRelonFunds((SelfRelonAttachment) transaction.getAttachment(), transaction.getAmountANNIES());
        }

        if(bDONE) return;

        // Buy-side level-ups build a sellable midmanz only when the dev fund is the sender and the
        // level-up reln maps to a buy-side tier. An unknown tier builds nothing.
        if(Consts2.isADFBuySideLevelUp(reln) && attachment.getType() == 7){

            logger.info("levelup payout mined.. build MIDMANNZ!");
            if(senderAccount.getId() == Consts.NID_ANNE_DEV_FUND){
                Long user_nid = attachment.getToA();

                String mmz_nick = null;
                Long mmz_type = null;

                ADFSWAPS.TierData userTier = ADFSWAPS.getBuysideTierByLevelUpNid(reln);
                if(userTier != null){
                    logger.info("Making LEVEL UP MIDMANNZ SELLABLE!");
                    mmz_nick = userTier.getNick();
                    mmz_type = userTier.getMMZType();

                    // BUILD THE MMZ
                    ADFSWAPS.makeMidamanz_sellable(transaction.getId(), user_nid, mmz_type, mmz_nick, height);
                }
            }
        }
        else if(Consts2.isADFReferralSideLevelUp(reln) && attachment.getType() == 7){

            // The sell-side version uses the sell-side tier table but otherwise builds the midmanz
            // the same way, for the user in toA.
            logger.info("levelup for commish/referrer payout mined.. build MIDMANNZ!");
            if(senderAccount.getId() == Consts.NID_ANNE_DEV_FUND){
                Long user_nid = attachment.getToA();

                String mmz_nick = null;
                Long mmz_type = null;

                ADFSWAPS.TierData userTier = ADFSWAPS.getSellsideTierByLevelUpNid(reln);
                if(userTier != null){
                    logger.info("Making LEVEL UP (sell-side) MIDMANNZ SELLABLE!");
                    mmz_nick = userTier.getNick();
                    mmz_type = userTier.getMMZType();

                    // BUILD THE MMZ
                    ADFSWAPS.makeMidamanz_sellable(transaction.getId(), user_nid, mmz_type, mmz_nick, height);
                }
            }
        }

        else if(reln.longValue() == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP && attachment.getType() == 7){

            //check the from pairs and the to pairs to see if this is a sync-able ledger
            if(GHOST_CLUSTER.isSyncableLedger(senderAccount.getId(), attachment.getToA())){
                // The IOU payment is recorded only when the sender and toA form a syncable ledger
                // pair; otherwise only the fund move above has happened.
                ANNE.getGhostM().iou_paid_onchain(txid, senderAccount.getId(), attachment.getToA(), transaction.getAmountANNIES(), height);
            }
        }
        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_MINE_BOOTY.longValue() && attachment.getType() == 7){
            // Moves the veteran booty prize for the sender whose win was recorded at validate
            // time.
            ANNE_GHOST_BOOTY.moveGhostMineVeteran_apply(transaction.getId(), transaction.getSenderId(), height);
        }
        else if(reln.longValue() == Consts2.NID_CLAIM_GHOST_COUPON.longValue() && attachment.getType() == 7){

            // The coupon hash is read from toS. A missing hash, or a coupon worth null or zero
            // annies, ends the method with no move.
            String hash = attachment.getToS(); //the hash of the coupon
            if(hash == null){
                System.out.println("how tho?");
                return;
            }

            Long coupon_annies = GHOST_COUPONS.getCouponAnnies(hash);
            if(coupon_annies == null || coupon_annies == 0L){
                System.out.println("we can't do anything with this!  It is 0 annies!");
                return;
            }

            GHOST_COUPONS.moveCouponFunds_apply(transaction.getId(), transaction.getSenderId(), coupon_annies, height);
        }
        else if(VoteCall.isValidAnjVote(reln)){
            // Votes are assessed again at mining using the vote neuron in toA and this txid.
            Long vote_neuron_nid = attachment.getToA();
            VoteCall.assessVoteAtMining(vote_neuron_nid, txid);
        }
        else if(attachment.getType() == 4){

            // Awareness votes are tallied here at mining, and their governship effect is applied
            // later in gracePeriodFINAL.
            if(reln.equals(Consts.NID_TRUE) || reln.equals(Consts.NID_FALSE) || reln.equals(Consts2.NID_DUPE)){
                Long txid_of_collab = attachment.getToA();
                Collab3Helper.tallyAWV_governship(transaction, txid_of_collab, reln, height);
            }
        }

        else if(reln.longValue() == Consts2.NID_BUY_IT.longValue()){
            Long asset_nid = attachment.getToA();
            // Moves sponsorship of the asset in toA to the sender for the paid amount; the asset
            // was frozen at validate time while live.
            SellerHelper.moveSponsorshipFromBuyIt_AtMining(txid, asset_nid, transaction.getSenderId(), height, transaction.getAmountANNIES());

        }
        else if(reln.longValue() == Consts2.NID_REVOKE_SELLABLE.longValue()){
            // Each offer and sellable step below runs inside its own DSL context with the mining
            // height. For offers, toA is the offer txid, and for make-offer it is the nume nid.
            Long asset_nid = attachment.getToA();
            Db.useDSLContext(ctx -> {
                SellerHelper.revokeSellableApply(ctx, txid, asset_nid, height);
            });
        }

        else if(reln.longValue() == Consts2.NID_REVOKE_OFFER.longValue()){
            Long offer_txid = attachment.getToA();
            Db.useDSLContext(ctx -> {
                SellerHelper.revokeOfferApply(ctx, offer_txid, height);
            });

        }
        else if(reln.longValue() == Consts2.NID_ACCEPT_OFFER.longValue()){
            Long offer_txid = attachment.getToA();
            Db.useDSLContext(ctx -> {
                SellerHelper.acceptOfferApply(ctx, senderAccount.getId(), transaction.getId(), offer_txid, height);
            });
        }
        else if(reln.longValue() == Consts2.NID_DECLINE_OFFER.longValue()){
            Long offer_txid = attachment.getToA();
            Db.useDSLContext(ctx -> {
                SellerHelper.declineOfferApply(ctx, senderAccount.getId(), transaction.getId(), offer_txid, height);
            });

        }
        else if(reln.longValue() == Consts2.NID_MAKE_OFFER.longValue()){

            Long nume_nid = attachment.getToA();

            Db.useDSLContext(ctx -> {
                SellerHelper.makeOfferApply(ctx, senderAccount.getId(), transaction.getId(), nume_nid, transaction.getAmountANNIES(), height);
            });
        }
        else if(reln.longValue() == Consts2.NID_NUMINER_RACE_ENTRY.longValue()){

            // The race entry's emulated relons are fixed at the mining height through txids seeded
            // from strings. For a race nid of 42 the status seed is "42racestatus_closed", so
            // validate and mining derive the same ids.
            Db.useDSLContext(ctx -> {
                Long race_nid = attachment.getToA();

                Long txid_emulated_race_status = Conversions.getSeededLongFromString(race_nid.toString() + "racestatus_closed");
                Long txid_emulated_race_height = Conversions.getSeededLongFromString(race_nid.toString() + "heighofrace");

                Long txid_participant = Conversions.getSeededLongFromString(transaction.getId() + "participant");

                NetworkParametersAnneBase.getInstance().numinerLog("(NUMINERRACE) - apply race entry for race " + race_nid);

                DBHelperInternal.fixRelonsAtMining(ctx, txid_emulated_race_status, height);
                DBHelperInternal.fixRelonsAtMining(ctx, txid_emulated_race_height, height);
                DBHelperInternal.fixRelonsAtMining(ctx, txid_participant, height);

                //and update the websocket
                try{
                    // The refreshed race JSON is pushed only when the race websocket is on, and
                    // any failure is only printed.
                    if(ANNE.getBlockchainProcessor().bWS_ONNUMINERRACE) {
                        NuMinerRace theRace = new NuMinerRace(race_nid, true);
                        JsonObject jo = (JsonObject) theRace.getJSON();
                        if(jo != null) {
                            ANNE.getBlockchainProcessor().handle_websocketNuminerRaces(theRace.race_nid, jo);
                        }
                    }
                }catch(Exception e1){
                    System.out.println("skip socket error");
                }
            });
        }
        else {
            // ---------------- APPLY ATTACHMENT IDENTITY TYPE TX -----------------------
            if(attachment.getType() == 1){
                // Type 1 inst, class and name relons confirm the sender's identity neuron, stamp
                // its mining height and return.
                if(reln.equals(Consts.NID_INST)) {
                    npab.inbound_confirmed_neuron_identity_neuron(attachment.getFrom());
                    NeuronHelper.updateHeightAtMining(attachment.getFrom(), height);
                    return;
                }
                else if(reln.equals(Consts.NID_CLASS)) {
                    npab.inbound_confirmed_neuron_identity_neuron(attachment.getFrom());
                    NeuronHelper.updateHeightAtMining(attachment.getFrom(), height);
                    return;
                }
                else if(reln.equals(Consts.NID_NAME)) {
                    npab.inbound_confirmed_neuron_identity_neuron(attachment.getFrom());
                    NeuronHelper.updateHeightAtMining(attachment.getFrom(), height);
                    return;
                }
            }

            if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue()
             || reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue()){

                System.out.println("MINING OF NEW RACE, SHOULD APPLY TX.");

                //a new race gets its own new neuron
                NeuronKeylessClass numinerRaceNeuron = new NeuronKeylessClass("", null, "", (byte) 7, transaction.getId(), reln);
                try {
                    numinerRaceNeuron.applyTxStage();
                    NeuronHelper.updateHeightAtMining(numinerRaceNeuron.getNidEmulated(), height);
                    DBHelperInternal.updateInternalNegativeOneHeights(numinerRaceNeuron.getNidEmulated(), height);
                }catch(LegacyException.NotValidException e){
                    e.printStackTrace();
                }

                //ANNE's races get no creator entry
                if(!Consts.isANNE(senderAccount.getId())){
                    NuMinerRaceHelper.makeRaceEntry_atMining(transaction.getId(), numinerRaceNeuron.getNidEmulated(), senderAccount.getId(), height);
                }
            }
            else if(senderAccount.getId() == Consts.NID_ANNE_DEV_FUND.longValue()) {
                // Dev fund relons of to type 4 and type 7 carry a volume in toS, which TheMother
                // records at this height.
                logger.info("!! DEV FUND MOJO RELON WITH VOLUME DOCUMENTION txid {}", transaction.getId());

                if(attachment.getToType() == 4 && attachment.getType() == 7) {
                    String volume_in_annies = attachment.getToS();
                    NetworkParametersAnneBase.getInstance().getTheMother().runtimeADFVolume(volume_in_annies, height);
                }
            }
            else if(Consts.isANNE(transaction.getSenderId())) {

                // Redlisting is limited to ANNE. To type 1 redlists the nid in toA, and to type 12
                // redlists the address string in toS.
                if (reln.longValue() == Consts.NID_REDLIST.longValue()) {
                    if (attachment.getToType() == 1)
                        NetworkParametersAnneBase.getInstance().getTheMother().addToRedlistNid(attachment.getToA());
                    else if (attachment.getToType() == 12)
                        NetworkParametersAnneBase.getInstance().getTheMother().addToRedlistIP(attachment.getToS());

                }
                else if (reln.longValue() == Consts2.NID_MAKE_JUSTICE.longValue()) {
                    // Justice changes act on the neuron in toA at this height.
                    Db.useDSLContext(ctx -> {
                        ANNEIDHelper.makeJustice(ctx, attachment.getToA(), height);
                    });
                }
                else if (reln.longValue() == Consts2.NID_REMOVE_JUSTICE.longValue()) {
                    Db.useDSLContext(ctx -> {
                        ANNEIDHelper.removeJustice(ctx, attachment.getToA(), height);
                    });
                }
                else if (reln.longValue() == Consts2.NID_ANNE_TREASURY.longValue()) {
                    // The TO_NID::ANNIES string was validated before, so here it is only split and
                    // parsed. "99::200000000", for example, moves 200000000 annies. The move
                    // happens only if the treasury still holds enough at apply time; otherwise
                    // nothing changes.
                    String to_combo = attachment.getToS(); //TO_NID::ANNIES
                    String[] parts = to_combo.split("::");
                    Long toA = Conversions.getSignedLong(parts[0].trim()); //in a self relon, "to" is a LONG String, which can be converted to "to A"
                    Long treasuryAnnies = Long.parseLong(parts[1]);

                    Account treasury = Account.getAccount(Consts2.NID_ANNE_TREASURY);
                    if(treasury.getBalanceANNIES() >= treasuryAnnies){
                        logger.info("moving {} annies from treasury to {}", treasuryAnnies, parts[0].trim());
                        AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();

                        // The recipient account is created if needed, credited, and the treasury
                        // debited by the same amount, in both balance and unconfirmed balance.
                        Account recipientAccnt = accountService.getOrAddAccount(toA);
                        accountService.addToBalanceAndUnconfirmedBalanceANNIES(recipientAccnt, treasuryAnnies);
                        accountService.addToBalanceAndUnconfirmedBalanceANNIES(treasury, -treasuryAnnies);

                    }
                }

            }
        }
    }

    /**
     * Runs the final stage of a self relon at the given height. Type 4 votes apply governship;
     * types 0 and 7 run pruning, necrosis, race funding and ANNE system relns. Every relon,
     * whatever its type, then increments the APLEX counters.
     */
    @Override
    public void gracePeriodFINAL(Transaction transaction, int height) {

        SelfRelonAttachment selfRelon = (SelfRelonAttachment) transaction.getAttachment();
        // from is the sender nid stored by setFrom at validate, so relons that returned before
        // setFrom reach here with whatever from the attachment already held.
        Long from_nid = selfRelon.getFrom();
        Long reln = selfRelon.getReln();
        Byte type = selfRelon.getType();
        Long txid = transaction.getId();
        byte to_type = selfRelon.getToType();
        Long senderAccount = Long.valueOf(transaction.getSenderId());

        SelfRelonAttachment attachment = (SelfRelonAttachment) transaction.getAttachment();

        if(attachment.getType() == 4){

            // Only TRUE, FALSE and DUPE awareness votes apply governship, with toA as the collab
            // txid.
            if(reln.equals(Consts.NID_TRUE) || reln.equals(Consts.NID_FALSE) || reln.equals(Consts2.NID_DUPE)){
                Long txid_of_collab = attachment.getToA();
                Db.useDSLContext(ctx -> {
                    Collab3Helper.apply_governship(ctx, transaction, txid_of_collab, reln, height);
                });
            }

        }
        else if(type.byteValue() == 0 || type.byteValue() == 7){

            Db.useDSLContext(ctx -> {
                // Pruning removes the relon whose txid is in toA. If it is already missing, only
                // this lambda returns, so the APLEX increment at the end still runs.
                if(reln.longValue() == Consts.NID_ARBOR_PRUNE.longValue()){

                    long txid_pruned = selfRelon.getToA();
                    RelonsRecord relonRec = DBHelper.lookupRelonByTXID(ctx, Long.valueOf(txid_pruned));

                    if(relonRec == null){
                        NetworkParametersAnneBase.getInstance().AL1Log("pruning relon, relon already missing (resyncing?) "+txid_pruned);
                        return;
                    }
                    Long pruneReln = relonRec.getReln();
                    // For relns that affect properties, inst and class prunes return without
                    // deleting the relon. A name prune in type 1 first rolls the neuron text back
                    // to the active name found without the pruned relon, and then the relon is
                    // deleted.
                    Boolean bFIXIT = SpecialPropHandler.propAffector(pruneReln);
                    if(bFIXIT){
                        if(pruneReln.equals(Consts.NID_INST)){
                            // nothing to prune
                            return;
                        }
                        else if(pruneReln.equals(Consts.NID_CLASS)){
                            // nothing to prune
                            return;
                        }
                        else if(pruneReln.equals(Consts.NID_NAME) && relonRec.getType().byteValue() == 1){
                            //roll the neuron text back to the previously active name
                            String rollbackName = DBHelper.getActiveName(ctx, from_nid, txid_pruned);
                            if(rollbackName == "")
                                NeuronHelper.updateNeuronTextGrace(ctx, from_nid, "", height);
                            else
                                NeuronHelper.updateNeuronTextGrace(ctx, from_nid, rollbackName, height);

                        }
                        else if(pruneReln.equals(Consts.NID_AKA)){
                        }
                    }
                    DBHelper.deleteRelon(ctx, txid_pruned);
                    if(ANNE.getBlockchainProcessor().isLive())
                        logger.info("**valid arborprune completed**"+selfRelon.getQuickString());
                }
                else if(reln.longValue() == Consts.NID_NECROSIS.longValue()){

                    // Necrosis destroys the neuron in toA and then deletes its collabs, both in
                    // the same DSL context.
                    long nid_to_destroy = selfRelon.getToA(); //toA is set on outbound relons
                    if(ANNE.getBlockchainProcessor().isLive())
                        logger.info("(handleNecrosisFinal) {} dead nid: {}", txid, nid_to_destroy);

                    NeuronHelper.NECROSIS_NEURON(ctx, nid_to_destroy, txid, height);
                    Collab3Helper.deleteCollabs3(ctx, nid_to_destroy);

                }
                else if(reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue()
                  || reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue()){

                    // Once final, the race's initial funds move, and the race neuron is rebuilt
                    // only to find its emulated nid for the websocket broadcast.
                    NuMinerRaceHelper.moveInitialFunds(transaction, selfRelon, transaction.getId(), height);
                    NeuronKeylessClass numinerRaceNeuron = new NeuronKeylessClass("", null, "", (byte) 7, transaction.getId(), reln);

                    //broadcast the new race once the relon is final
                    if(ANNE.getBlockchainProcessor().bWS_ONNUMINERRACE) {
                        try {
                            NuMinerRace theRace = new NuMinerRace(numinerRaceNeuron.getNidEmulated(), true);
                            JsonObject jo = (JsonObject) theRace.getJSON();
                            if(jo != null) {
                                ANNE.getBlockchainProcessor().handle_websocketNuminerRaces(theRace.race_nid, jo);
                            }
                        }catch(Exception e){
                            System.out.println("ignore socket error");
                        }
                    }
                }
                else if(Consts.isANNE(transaction.getSenderId())){
                    // ANNE system relns: announcements add a note for all users and update the
                    // last announcement, brick points add a note and set the runtime brick point,
                    // and mother relns set runtime vars. A price relon parses toS as a double.
                    if(reln.longValue() == Consts.NID_ANNE_SYS_ANNOUNCE.longValue()){
                        LnotHelper.addNoteToAll(ctx, transaction.getId(), Consts.NID_ANNE_SYS_ANNOUNCE, Consts.NID_ANNE_SYS_ANNOUNCE, Consts.NID_ANNE, selfRelon.getToS());
                        NetworkParametersAnneBase.getInstance().getTheMother().lastANNESysAnnounce(selfRelon.getToS(), height, false);
                    }
                    else if(reln.longValue() == Consts.NID_ANNODE_BRICK_POINT.longValue()){
                        LnotHelper.addNoteToAll(ctx, transaction.getId(), selfRelon.getToA(), Consts.NID_ANNODE_BRICK_POINT, Consts.NID_ANNE, "Brick point added.");
                        NetworkParametersAnneBase.getInstance().getTheMother().setRuntimeBrickPoint(selfRelon);
                    }
                    else if(TheMother.valid_the_mother_relns.contains(reln)){
                        NetworkParametersAnneBase.getInstance().getTheMother().setRuntimeMotherVar(selfRelon, type, Consts.NID_ANNE, reln, selfRelon.getToS());
                    }
                    else if(reln.longValue() == Consts2.NID_ANNECOIN_PRICE.longValue()){
                        TheMother.setLatestBroadcastPrice(Double.parseDouble(selfRelon.getToS()), height);
                    }
                }
            });

        }
        // The APLEX increment runs for every type, after the typed work above.
        Long toA = selfRelon.getToA();
        Db.useDSLContext(ctx -> {
            APLEXHelper.incrimentAPLEX(ctx, type, reln, toA, to_type);
        });
    }

    /**
     * Always false, because hasRecipient is false for this type.
     */
    public boolean mustProvideRecipient() {
        return hasRecipient();
    }

    /**
     * Self relons name no recipient account; payouts are listed in the attachment and moved by
     * SteelYard.
     */
    @Override
    public boolean hasRecipient() {
        return false;
    }

    @Override
    public boolean isIndirect() {
        return true;
    }

    /**
     * Nothing is parsed here; the attachment parsers below read the whole payload.
     */
    @Override
    public void parseAppendices(Transaction.Builder builder, int flags, byte version, ByteBuffer buffer) throws LegacyException.ValidationException {}

    /**
     * Unconfirmed application reserves nothing and always succeeds, so undoing it below has
     * nothing to reverse.
     */
    @Override
    protected boolean applyAttachmentUnconfirmed(Transaction transaction, Account senderAccount) { return true; }

    @Override
    protected void undoAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {}

    @Override
    public byte getType() { return ANNE_TYPE.getType(); }

    @Override
    public byte getSubtype() { return SELF_RELON_SUBTYPE; }

    @Override
    public String getDescription() { return "ANNE SelfRelon TX"; }

    /**
     * The baseline fee is a constant 100 with no per-size part, at every height.
     */
    @Override
    public Fee getBaselineFee(int height) { return new Fee(100L, 0L); }
    /**
     * Binary and JSON parsing both bind the attachment to INSTANCE.
     */
    @Override
    public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(buffer, transactionVersion, INSTANCE);
    }

    @Override
    protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(attachmentData, INSTANCE);
    }
}
