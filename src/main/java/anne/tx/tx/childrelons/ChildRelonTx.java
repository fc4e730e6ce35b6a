/*
 * Defines the ledger transaction that attaches a child relon to an existing neuron, and handles it
 * in three phases. validateAttachment checks the sender, reserved relns and fees. It rebuilds the
 * expected payment recipients and compares them with those declared in the attachment. It then
 * hands off to validateStageHandleChildRelon, which re-checks conformity, ownership and freeze
 * state and writes the relon rows while validating. applyAttachment moves the funds and runs the
 * reln-specific effects at mining, and gracePeriodFINAL later carries out prunes, necrosis and
 * replace operations. The shared INSTANCE also holds mutable mode fields that callers set before
 * validating and read afterwards.
 */
package anne.tx.tx.childrelons;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GhostTab;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.http.broadcasters.ChildRelons.SellerHelper;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.PDN;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.APLEXHelper;
import anne.utils.BountyQuickAudit;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
import anne.utils.Fromception;
import anne.utils.HelperFuncts;
import anne.utils.InternalPayment;
import anne.utils.LnotHelper;
import anne.utils.NEURONCACHE;
import anne.utils.NeuronHelper;
import anne.utils.NumestoneHelper;
import anne.utils.PayDataTools;
import anne.utils.SpecialPropHandler;
import anne.utils.SteelYard;
import anne.utils.StreampayHelper;
import anne.utils.TheGovenor2;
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

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under ANNE_TYPE with subtype 0. Both parsers bind new attachments to INSTANCE, so
 * every validation of this type runs on the same object and sees the same mode fields.
 */
public class ChildRelonTx extends TransactionType {

    /**
     * Singleton used by both attachment parsers. Its public mutable fields (fc, _new_nid,
     * extraJson) are never reset by this class, so a value set by one caller is still there for
     * the next one. bDOINGCHASE and passthruOuts are reset by validateAttachmentChase.
     */
    public static final ChildRelonTx INSTANCE = new ChildRelonTx();
    public static final Type ANNE_TYPE = TYPE_ANNE_CHILD_RELON;
    public static final byte CHILD_RELON_SUBTYPE = 0;
    private static final Logger logger = LoggerFactory.getLogger(ChildRelonTx.class);

    


    /**
     * Optional validation context. When non-null, bREVALIDATE_AT_FORGE makes an already-stored
     * txid re-run revalidatePayment. bFORGER_RUN makes validateStageHandleChildRelon stop after
     * all checks and before any database write. isPreNid only adds a log line when the from neuron
     * is missing.
     */
    public Fromception fc = null;
    public void setFC(Fromception fromcept) {
        this.fc = fromcept;
    }

    /**
     * Chase mode. It is switched on by validateAttachmentChase for that validation only. While
     * it is on, a NID_FREEZE relon that passes validation loads the outs of its from neuron into
     * passthruOuts.
     */
    public Boolean bDOINGCHASE = false;

    /**
     * Written only through setOutsFromFromNid, which validateAttachment reaches only for
     * NID_FREEZE relons in chase mode. Any other transaction leaves it at null or at whatever an
     * earlier call stored.
     */
    public Long _new_nid = null;
    public void setNewNid(Long new_nid) {
        this._new_nid = new_nid;
    }
    public Long getNewNid() {
        return this._new_nid;
    }


    /**
     * Runs the full validation and then returns _new_nid. That value reflects this transaction
     * only when it was a NID_FREEZE relon validated in chase mode.
     */
    public Long validateAttachmentReturnNid(Transaction transaction) throws LegacyException.ValidationException {
        validateAttachment(transaction);
        return this.getNewNid();
    }

    // outs collected while validating a chase
    public Collection<NarrRecord> passthruOuts = null;
    public void setOuts(Collection<NarrRecord> outs) {
        this.passthruOuts = outs;
    }
    public Collection<NarrRecord> getOuts() {
        return this.passthruOuts;
    }

    /**
     * Loads outs only when chase mode is on. It records from_nid as the new nid either way, so a
     * later getNewNid returns the frozen neuron.
     */
    public void setOutsFromFromNid(Long from_nid) {
        if (bDOINGCHASE) {
            this.setOuts(DBHelper.getAllOuts(from_nid));
        }
        this.setNewNid(from_nid);    
    }

    /**
     * Carried for callers through setExtras and getExtras. No validation or apply path in this
     * class reads it.
     */
    public JsonObject extraJson = null;
    public void setExtras(JsonObject txExtra) {
        this.extraJson = txExtra;
    }
    public JsonObject getExtras() {
        return this.extraJson;
    }

    /**
     * Turns chase mode on for this validation only, validates, and returns passthruOuts. A freeze
     * relon fills that collection with the from neuron's outs; any other transaction returns null.
     */
    public Collection<NarrRecord> validateAttachmentChase(Transaction transaction) throws LegacyException.ValidationException {
        this.passthruOuts = null;
        this.bDOINGCHASE = true;
        try {
            this.validateAttachment(transaction);
        } finally {
            this.bDOINGCHASE = false;
        }
        return this.passthruOuts;
    }

    /**
     * Installs the context before validating, so its revalidate and forger-run flags apply to this
     * call. The context stays installed for later calls as well.
     */
    public void validateWithFromception(Transaction txFromcepted, Fromception fc) throws LegacyException.ValidationException {
        this.fc = fc;
        validateAttachment(txFromcepted);
    }

    /**
     * Re-runs only the sender checks and the recipient audit for a transaction whose txid is
     * already stored. Nothing is written. Compared with validateAttachment, the lock-nume path
     * here accepts an already frozen nume.
     */
    private void revalidatePayment(Transaction transaction) throws LegacyException.NotCurrentlyValidException, AnneException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        Long txid = transaction.getId();
        long senderNid = TheMother.getSender(transaction);

        // TheMother.getSender yields 0 for a sender that cannot be used, and such a transaction is
        // rejected as redlisted before any account lookup.
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid "+Conversions.getUnsignedString(senderNid));
        }

        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender "+senderNid+" is an unknown neuron");
        }

        long amountANNIES = transaction.getAmountANNIES();
        // The extra is whatever the transaction carries beyond the base child relon fee. For
        // example, an amount of ANNIES_CHILD_RELON + 500 gives extraAnnies = 500, and an amount
        // exactly equal to the fee gives 0.
        long extraAnnies = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
        byte to_type = childRelon.getToType();
        byte type = childRelon.getType();
        long reln = childRelon.getReln();
        long from_nid = childRelon.getFrom();
        String to = childRelon.getTo();

        Collection<List<Long>> relon_recipients = childRelon.getRecipients();


        // Type 7 PDN query relns carry no payment to audit, so revalidation stops here.
        if (type == 7 && PDN.isValidPDNQuery(reln)) {
            return;
        }

        // Baseline expected recipient list, derived from the same attachment fields that the
        // declared recipients were built from. The branches below either keep it, replace it, or
        // append to it.
        Collection<Map.Entry<String,Long>> recipients_manual_audit = PayDataTools.buildChildRelonRecipients(
            senderNid,
            from_nid,
            type,
            reln,
            to_type,
            to,
            amountANNIES);

        // Keyless pay relons are audited against the baseline list unchanged.
        if (reln == Consts.NID_KEYLESS_PAY) {
            
        } else
        if ((reln == Consts2.NID_SELL_PRICE) 
                && (type == 7) 
                && (to_type == 4)) {

            // A sell price relon (type 7, to_type 4) discards the baseline and expects a single
            // payment of 400 to the number mining fund.
            recipients_manual_audit = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L);

            NetworkParametersAnneBase.getInstance().numinerLog(
                "(revalidate) nid  " + from_nid + " annies:" + amountANNIES);
        } else

        if (reln == Consts2.NID_LOCK_NUME) {
            // Lock nume is accepted only as a type 0 relon with to_type 1; any other combination
            // is rejected before the numestone is consulted.
            if (type != 0) {
                throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TYPE_SYS relon");
            }
            if (to_type != 1) {
                throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TO_TYPE_ANNE relon");
            }

            Long numestone_nid = from_nid;
            Long nume_nid = childRelon.getToA();
            Boolean bFROZE_NUME_OK = true;

            // validateLockNume reports a failure as a non-empty message. Here a frozen nume is
            // allowed, because bFROZE_NUME_OK is true.
            String rez = NumestoneHelper.validateLockNume(numestone_nid, nume_nid, senderNid, bFROZE_NUME_OK);
            if ((rez != null) && (rez.length() > 0)) {
                throw new AnneException.ILLEGAL_ATTEMPT(rez);
            }

            recipients_manual_audit = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L);

            NetworkParametersAnneBase.getInstance().numinerLog(
                "(revalidate) locking nume " 
                + nume_nid + " into numestone "+numestone_nid+" for user "+senderNid);

        } else
        if (extraAnnies != 0 && reln == Consts.NID_ANNIES && type == 3) {
            // For an annies bounty, "to" holds the bounty amount, which must be covered by the
            // extra. For example, with an extra of 1000, a "to" of 800 adds the whole 1000 for
            // from_nid, while 1200 throws.
            Long annies = Conversions.getSignedLong(to);
            if (annies > extraAnnies) {
                throw new AnneException.AmountProblem(
                    "not enough annies included.  Must fund bounty when setting annies.");
            }
            PayDataTools.addRecipient(recipients_manual_audit, from_nid, extraAnnies);
        }  
        
        // auditRecipientsEqual returns null when the expected and declared recipients match, and a
        // description of the mismatch otherwise. A mismatch rejects the transaction as a wrong fee
        // recipient.
        String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);        
        if (bad != null) {
            logger.debug("**last txid** "+txid+" rma:"+recipients_manual_audit.toString()+" rr:"+relon_recipients.toString());
            logger.debug("(revalidatePayment) failed.  extra annies:"+extraAnnies);
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }
        
    }
 
    /**
     * Order of checks: sender, reserved relns, type 7 fee and balance checks, then (for signed
     * transactions only) neuron existence, relon rules, the reln-specific payment audit, and
     * finally stage handling. An unsigned transaction stops after the fee checks.
     */
    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {

        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        
        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid "+Conversions.getUnsignedString(senderNid));
        }

        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender "+senderNid+" is an unknown neuron");
        }

        long have_funds = senderAccount.getBalanceANNIES();
        long amountANNIES = transaction.getAmountANNIES();
        long extraAnnies = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
        long mining_fee_paid = transaction.getFeeANNIES();

        byte to_type = childRelon.getToType();
        Integer node_fee_must = Consts.ANNIES_CHILD_RELON;
        byte type = childRelon.getType();
        long reln = childRelon.getReln();


        // A ghost square-up carries no extra. Its node fee is taken from the ghost tab fee, parsed
        // from that value's string form.
        if (reln == GHOSTDBManager.NID_SQUARE_UP_GHOST) {
            extraAnnies = 0;
            node_fee_must = Integer.parseInt(GhostTab.SQUARE_UP_CHAIN_TX_FEE.toString());
        }

        // Defaults to 1 and switches to 7 only for PDN responses. The value is passed to the
        // conformity check, and stage handling runs the owner audit only when it is 1.
        byte TXTYPE = 1;
        long from_nid = childRelon.getFrom();
        long to_a = childRelon.getToA();
        String to = childRelon.getTo();

        // Relons whose from field is one of the replace markers may only be sent by an ANNE
        // sender.
        if (from_nid == Consts.NID_REPLACE_RELN) {
            if (!Consts.isANNE(senderNid)) {
                throw new AnneException.ILLEGAL_ATTEMPT("you don't have access to do this.");
            }
        } else
        if (from_nid == Consts.NID_REPLACE_TO) {
            if (!Consts.isANNE(senderNid)) {
                throw new AnneException.ILLEGAL_ATTEMPT("you don't have access to do this.");
            }
        }
        
        // Some relns are refused outright in this transaction type.
        if (Consts.badChildTxReln(reln)) {
            throw new AnneException.RESERVED_RELN("This is a reserved relon reln in ANNE and cannot be broadcast in a ChildRelonTx.");
        }

        // Refuses certain reln, type, to_type and "to" combinations, even when the reln on its own
        // is allowed.
        if (Consts.avoidBes(reln, type, to_type, to)) {
            throw new AnneException.RESERVED_RELN("This is a reserved relon reln + toA combo in ANNE and cannot be broadcast in a ChildRelonTx.");
        }

        // An anjucator type 3 relon belongs to a different transaction type.
        if (reln == Consts.NID_ANJUCATOR && type == 3) {
            throw new AnneException.WrongTXType("This should be handled by AnjucatorInviteTx.");
        }

        // Fee and balance are checked here only for type 7 PDN responses, where the node fee is
        // zero, and for class or inst relns. Other relns rely on the recipient audit further down.
        if (type == 7) {
            if ((type == 7) && (PDN.isValidPDNQuery(reln))) {
                throw new AnneException.WrongTXType("PDN reveals should use the L1 ViewPDN API");
            }
            
            if (PDN.isValidResp(reln)) {
                node_fee_must = 0;
                TXTYPE = 7;

                AnneException invalid = ANNEValidation.feeAndBalance
                    (have_funds,
                        amountANNIES,
                        mining_fee_paid,
                        node_fee_must,
                        to_type);
                if (invalid != null) {
                    throw invalid;
                }
            } else
            if ((reln == Consts.NID_CLASS) || (reln == Consts.NID_INST)) {
                AnneException invalid = ANNEValidation.feeAndBalance
                    (have_funds,
                        amountANNIES,
                        mining_fee_paid,
                        node_fee_must,
                        to_type);
                if (invalid != null) {
                    throw invalid;
                }
            }
        }
          

        // Without a signature, none of the remaining checks run and nothing is stored.
        if (transaction.getSignature() == null) {
            
        } else {

            Long txid = transaction.getId();
            // An already-stored txid is not handled again. It is only re-audited when the context
            // requests revalidation at forge, which keeps repeated validation of a mined
            // transaction from inserting a second copy.
            if (DBHelper.txidExists(txid)) {
                if (fc != null && fc.bREVALIDATE_AT_FORGE) {
                    revalidatePayment(transaction); 
                }
                
                return;
            }

            Collection<List<Long>> relon_recipients = childRelon.getRecipients();
            // The from neuron must already exist. When the context expected it as a pre-nid, its
            // absence is logged before the rejection.
            NeuronsRecord nr = DBHelper.getNeuron(Long.valueOf(from_nid));
            if (nr == null && fc != null && fc.isPreNid(from_nid)) {
                NetworkParametersAnneBase.getInstance().AL1Log(
                    "we should have nr for "+from_nid+ " but we dont.");
            }

            if (nr == null) {
                throw new AnneException.UnknownNeuron("Neuron "
                    +from_nid
                    +" ("+Conversions.getUnsignedString(from_nid)
                    +") must exist to store child relons on it.");
            }

            // Some relns may appear only once per neuron; a second one is rejected.
            if (NetworkParametersAnneBase.getInstance().getTheMother().oneRelonRuleExistsAndFails(from_nid, reln)) {
                throw new AnneException.DUPE_PREVENTION("There can only be one relon on this neuron with reln "+reln);
            }

            // Per-neuron permission check for this relon type and reln.
            if (!NetworkParametersAnneBase.getInstance().isPermitted(nr,type,reln)) {
                throw new AnneException.ILLEGAL_ATTEMPT("There can only be one relon on this neuron with reln "+reln);
            }

            // A square-up returns here, before the recipient audit and before
            // validateStageHandleChildRelon, so validateAttachment writes no row for it.
            if (reln == GHOSTDBManager.NID_SQUARE_UP_GHOST) {
                PayDataTools.payAcct(Consts2.NID_NUMESTONE_FUND, GhostTab.SQUARE_UP_CHAIN_TX_FEE);
                return;
            } else 
            if ((reln == Consts2.NID_SELL_PRICE) 
                    && (type == 7) 
                    && (to_type == 4)) {
                // validateSellableChange returns a non-empty message when this sender may not
                // change the neuron's sell price.
                String rez = SellerHelper.validateSellableChange(from_nid, senderNid);
                if ((rez != null) && (rez.length() > 0)) {
                    throw new AnneException.ILLEGAL_ATTEMPT(rez);
                }

                String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L), relon_recipients);
                if (bad != null) {
                    throw new AnneException.WrongNeuronFeeRecipient(bad);
                }

                NetworkParametersAnneBase.getInstance().numinerLog(
                    "setting sell price for nid  " + from_nid + " annies:" + amountANNIES);
            } else

            if (reln == Consts2.NID_LOCK_NUME) {
                if (type != 0) {
                    throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TYPE_SYS relon");
                }
                if (to_type != 1) {
                    throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TO_TYPE_ANNE relon");
                }

                Long numestone_nid = from_nid;
                Long nume_nid = to_a;
                // During first-time validation the nume must not already be frozen.
                // revalidatePayment relaxes this with true.
                Boolean bFROZE_NUME_OK = false;

                String rez = NumestoneHelper.validateLockNume(numestone_nid, nume_nid, senderNid, bFROZE_NUME_OK);
                if ((rez != null) && (rez.length() > 0)) {
                    throw new AnneException.ILLEGAL_ATTEMPT(rez);
                }

                String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, 400L), relon_recipients);
                if (bad != null) {
                    throw new AnneException.WrongNeuronFeeRecipient(bad);
                }

                NetworkParametersAnneBase.getInstance().numinerLog(
                    "locking nume " 
                    + nume_nid + " into numestone "+numestone_nid+" for user "+senderNid);

            } else 
            if ((type == 7) && (PDN.isValidPDNQuery(reln))) {
                // PDN queries carry no payment to audit
            } else 
            if (type == 7 && reln == GHOSTDBManager.NID_SQUARE_UP_GHOST) {
                PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, GhostTab.SQUARE_UP_CHAIN_TX_FEE);
            } 
            else {
                // Default path: audit the declared recipients against the baseline list, plus the
                // keyless-pay or bounty adjustments below.
                Collection<Map.Entry<String,Long>> recipients_manual_audit = PayDataTools.buildChildRelonRecipients(
                    senderNid,
                    from_nid,
                    type,
                    reln,
                    to_type,
                    to,
                    amountANNIES);

                // Keyless pay rules: the neuron's origin must be keyless, the sender must be its
                // recorded owner, the instant vote audit must pass, and the neuron's own account
                // must hold the payout.
                if (reln == Consts.NID_KEYLESS_PAY) {
                    Byte origin = nr.getOrigin();
                    if (!Consts.isKeylessOrigin(origin)) {
                        throw new AnneException.MustBeKeyless("keylesss pay requests MUST be for keyless neurons.");

                    }
                    Long owner_audit = nr.getOwnedBy();
                    if (owner_audit != senderNid) {
                        throw new AnneException.MustBeOwner("keylesss pay requests MUST be made by the owner.");
                    }
                    BountyQuickAudit rez = VoteCall.auditInstantVote(
                        from_nid, 
                        senderNid, 
                        to_a);
                    if (rez.rez != null) {
                        throw new AnneException.GenProtocolRuleBreak(rez.rez);
                    }


                    AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();

                    // The payout comes from from_nid's own account. For example, a balance of 300
                    // against a winning payout of 500 is rejected.
                    Account account  = accountService.getOrAddAccount(from_nid);
                    long have_funds2 = account.getBalanceANNIES();

                    if (have_funds2 < rez.annies) {
                        throw new AnneException.AmountProblem("Not enough funds("+have_funds2+") for keyless pay of "+rez.annies);
                    }

                } else
                if (extraAnnies == 0) {

                } else
                if (reln == Consts.NID_ANNIES && type == 3) {
                    // The amount in "to" must not exceed the extra, and the whole extra is then
                    // expected for from_nid. For example, an extra of 1000 with a "to" of 800
                    // passes and expects 1000.
                    Long annies = Conversions.getSignedLong(to);
                    if (annies > extraAnnies) {
                        throw new AnneException.AmountProblem("not enough annies included.  Must fund bounty when setting annies.");
                    }

                    PayDataTools.addRecipient(recipients_manual_audit, from_nid, extraAnnies);
                } 
                else if (reln == Consts.NID_FREEZE) {
                    
                }  else {

                }


                // Same audit as in revalidatePayment: a non-null result names the mismatch and
                // rejects the transaction.
                String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);        
                if (bad != null) {
                    logger.debug("**last txid** "+txid+" rma:"+recipients_manual_audit.toString()+" rr:"+relon_recipients.toString());
                    throw new AnneException.WrongNeuronFeeRecipient(bad);
                }  
            }


            



            // The sender is passed as the relon sponsor, and no sys ref txid is given, so the
            // inserts use the plain or extra-annies forms.
            validateStageHandleChildRelon(transaction, senderNid, TXTYPE, nr, null, "ChidlRelonTx");
            // The outs are collected only after stage handling has accepted the freeze, so a
            // failed freeze leaves passthruOuts unchanged.
            if (Consts.NID_FREEZE.longValue() == reln) {
                if (this.bDOINGCHASE) {
                    this.setOutsFromFromNid(from_nid);
                }
            }
        }


    }

    /**
     * Second-stage validation that also stores the relon. It can be called with another TXTYPE,
     * sponsor or sys_ref_txid. Checks run first and writes last, so a thrown exception leaves
     * nothing stored; forger runs return before the first write.
     */
    public void validateStageHandleChildRelon(
                Transaction transaction,
                Long relon_sponsor,
                Byte TXTYPE, 
                NeuronsRecord nr,
                Long sys_ref_txid,
                String debugFromWhere)
            throws  LegacyException.NotCurrentlyValidException, 
                    LegacyException.NotValidException,
                    AnneException {

        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        Long reln = childRelon.getReln();
        Byte to_type = childRelon.getToType();
        Byte type = childRelon.getType();
        String to =  childRelon.getTo();

        long amountANNIES = transaction.getAmountANNIES();
        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw (new AnneException.REDLIST("redisted nid "+Conversions.getUnsignedString(senderNid)));
        }

        long extraAnnies = 
            amountANNIES - Consts.ANNIES_CHILD_RELON.intValue(); 

        // Type 4 relons are rejected here; only self relons may use them.
        if (type == 4) { 
            throw new AnneException.WrongRelonDimension("TYPE_AWARENESS relons only valid as selfRelons");
        }

        Long txid = transaction.getId();

        // Guards against storing the same txid twice when a transaction is validated again.
        if (DBHelper.txidExists(txid)) {
            return;
        }

        if (SpecialPropHandler.isReservedReln(reln)) {
            throw new AnneException.RESERVED_RELN("Not a valid childRelon reln");
        }         

        Long from_nid = childRelon.getFrom();
        // validateRelonConformityWFrom returns the exception to throw, or null when the relon is
        // well formed.
        AnneException malformed = 
            ANNEValidation.validateRelonConformityWFrom(
                txid,
                senderNid,
                from_nid,
                type,
                reln,
                to_type, 
                to, 
                TXTYPE,
                true,
                transaction.getHeight(),
                "ChildRelonTx validateStageHandleChildRelon");
        if (malformed != null) {
            throw malformed;
        }

        // Merge-neuron relns are rejected in this path.
        if (reln.longValue() == Consts.NID_MERGE_NEURON.longValue()) {
            throw new AnneException.WrongTXType("Merge neuron requests are not sent as childRelons.");
        }

        // Only TXTYPE 1 goes through the owner audit. PDN responses, which use TXTYPE 7, skip it.
        if (TXTYPE != null && TXTYPE == 1) {
            if (!TheGovenor2.auditChildRelonRequestVALIDATE(from_nid, reln, senderNid, to, true, nr, ANNE.getHeight())) {
                // a failed audit only passes for unfrozen ASDF neurons owned by ANNE and sponsored by the sender

                if (!nr.getBe().equals(Consts.NID_ASDF)) {
                    throw new AnneException.WrongTXSigner("Sender must be the documented owner of the FROM_NID in the relon");
                }
                if (!nr.getOwnedBy().equals(Consts.NID_ANNE)) {
                    throw new AnneException.WrongTXSigner("Sender must be the documented owner of the FROM_NID in the relon");
                }
                if ((nr.getFreeze().byteValue() == 0) && (nr.getSponsoredBy().equals(senderNid))) {
                    NetworkParametersAnneBase.getInstance()
                        .AL1Log("childRelon ASDF exception, you shall pass");
                } else {
                    throw new AnneException.WrongTXSigner("Sender must be the documented owner of the FROM_NID in the relon");
                }
            }
        }

        // Callers may pass a null record, in which case it is loaded by from_nid here.
        if (nr == null) {
            nr = DBHelper.getNeuron(from_nid);
        } 

        // freeze check
        if (nr != null) {

            // A frozen neuron always accepts keyless pay and annies relns. Other relns are allowed
            // only up to 2 blocks after the freeze height. For example, with a freeze at 100, a
            // relon at height 102 passes (102 - 100 = 2) and one at 103 is rejected. A freeze
            // height of -1 never blocks.
            if (nr.getFreeze().byteValue() == 1) {
                if ((reln.longValue() == Consts.NID_KEYLESS_PAY.longValue())
                        || (reln.longValue() == Consts.NID_ANNIES.longValue())) {

                } else {

                    if (nr.getBe().equals(Consts.NID_BOUNTY) 
                            || nr.getBe().equals(Consts.NID_STREAMPAY)) {
                        int freezeHeight = FreezeHelper.getFreezeHeight(nr.getNid());
                        if (freezeHeight != -1 && (transaction.getHeight() - freezeHeight) > 2) {
                            throw new AnneException.NeuronIsFroze("from "+from_nid+" is frozen w/ freeze height "+freezeHeight);
                        }
                        NetworkParametersAnneBase.getInstance()
                            .AL1Log("from_nid:"+from_nid+" freeze 2 block grace -- new data after freeze (yikes!, why tho?)");
                    } else {
                        // For neurons other than bounty and streampay, a transaction height of -1
                        // also skips the freeze block, and a pass is logged.
                        int freeze_height = FreezeHelper.getFreezeHeight(nr.getNid());
                        if (freeze_height != -1 && transaction.getHeight() != -1 
                                && (transaction.getHeight() - freeze_height) > 2) {
                                    throw new AnneException.NeuronIsFroze("from "+from_nid+" is frozen w/ freeze height "+freeze_height);
                        }
                        NetworkParametersAnneBase.getInstance()
                            .AL1Log("from_nid:"+from_nid+" freeze 2 block grace -- new data after freeze (yikes!, why tho?)");
                    }
                }
            }
        }

        // ANNDLE neurons cannot be edited through child relons.
        if (Consts.NID_ANNDLE.equals(nr.getBe())) {
            throw new AnneException.WrongRelonDimension("Edit ANNDLEs via the AnndleEditTx only!");
        }

        // A freeze relon must have type 7 and to_type 1.
        if (Consts.NID_FREEZE.longValue() == reln.longValue()) {
            if (to_type != 1) {
                throw new AnneException.MalformedRelon("NID FREEZE must be to type anne");
            }
            if (type != 7) {
                throw new AnneException.WrongRelonDimension("NID FREEZE must be in sys msg dimension");
            }
        } else

        if ((reln.longValue() == Consts.NID_ARBOR_PRUNE.longValue()) 
                    && (to_type == 2)) {
            Long to_txid = childRelon.getToA();
            String prune_error = HelperFuncts.assessChildPrune(to_txid, from_nid, senderNid);
            if (prune_error.length() > 0) {
                throw new AnneException.ILLEGAL_ATTEMPT("bad prune attempt :: "+prune_error);
            }
        }

        // forger runs stop after validation and store nothing
        if (this.fc != null && this.fc.bFORGER_RUN) {
            return;
        }

        // The sponsor is set on the attachment before any insert, so the stored row carries it.
        if (relon_sponsor != null) {
            childRelon.sethttponly_relonSponsor(relon_sponsor);
        }

        // Type 1 relons go through handleChildBERelon. A false result means a primary parent relon
        // is already in place and must be pruned first.
        if (type == 1) {
            Boolean bOK = Db.useDSLContext(ctx -> {
                return SpecialPropHandler.handleChildBERelon(
                    ctx,
                    transaction, 
                    childRelon, 
                    "** standard child relon **", 
                    sys_ref_txid);
            });
            if (!bOK) {
                 throw new AnneException.GenProtocolRuleBreak("A primary parent relon already exists.  PRUNE it first to replace it.");
            }
        } else
        if (type == 7) {
            // The sell price is checked again at this stage, since callers may reach this method
            // without validateAttachment.
            if ((reln.longValue() == Consts2.NID_SELL_PRICE.longValue()) 
                    && (type == 7) 
                    && (to_type == 4)) {

                NetworkParametersAnneBase.getInstance()
                    .numinerLog("processing sell price setting of " + from_nid + " annies:" + amountANNIES);

                String rez = SellerHelper.validateSellableChange(from_nid, senderNid);
                if ((rez != null) && (rez.length() > 0)) {
                    throw new AnneException.ILLEGAL_ATTEMPT(rez);
                }

                NetworkParametersAnneBase.getInstance().numinerLog(
                    "freeze " + from_nid + " and insert child relon");
                
                Db.useDSLContext(ctx -> {
                    // The from neuron is frozen only while the blockchain processor reports live.
                    // Otherwise only the relon row is written, in the same database context.
                    if (ANNE.getBlockchainProcessor().isLive()) {
                        NeuronHelper.freezeNid(
                            ctx, 
                            from_nid, 
                            (byte) 1);
                    }


                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                    
                });
                


            } else
            if (reln.longValue() == Consts.NID_FREEZE.longValue()) {
                // A freeze relon may only target its own from neuron, so toA must equal from_nid.
                Long to_a = childRelon.getToA();
                
                if (to_a.longValue() != from_nid.longValue()) {
                    throw new AnneException.GenProtocolRuleBreak("Can't freeze another neuron.  Must only freeze self.");
                }

                NeuronsRecord nr2 = nr;
                // The lambda returns true on failure. If freeze_validation rejects the freeze, the
                // insert is skipped and the exception below is thrown.
                Boolean freezeError = Db.useDSLContext(ctx -> {
                   Boolean freezeResult = FreezeHelper.freeze_validation(
                        ctx,
                        nr2,
                        childRelon, 
                        transaction, 
                        from_nid, 
                        to_a, 
                        txid, 
                        extraAnnies);
                    if (!freezeResult) {
                        return true;
                    }

                    // The freeze row stores the extra, for example 500 when the amount is the base
                    // fee plus 500.
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction, Long.valueOf(extraAnnies));
                    return false;
                });

                if (freezeError) {
                    throw new AnneException.GenProtocolRuleBreak("problem with the freeze!!");
                }

            } else

            if (from_nid.equals(Consts.NID_REPLACE_RELN)) {

                Boolean bVALID = ReplaceHelper.validateAndReplaceReln(childRelon);
                if (!bVALID) {
                    throw new AnneException.GenProtocolRuleBreak("invalid replace reln");
                }
                
                Db.useDSLContext(ctx -> {
                    DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, extraAnnies, sys_ref_txid);
                });

              
            } else 
            if (from_nid.equals(Consts.NID_REPLACE_TO)) {

                Boolean bVALID = ReplaceHelper.validateAndReplaceToA(childRelon);            
                if (!bVALID) {
                    throw new AnneException.GenProtocolRuleBreak("invalid replace toA");
                }

                Db.useDSLContext(ctx -> {
                    DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, extraAnnies, sys_ref_txid);
                });
            } else if (reln.longValue() == GHOSTDBManager.NID_SQUARE_UP_GHOST.longValue()) {
                // For square-up transactions, the "to" field holds the inner signature that
                // squareUp_validate checks against the sender.
                String innerSig = to;// signature stored in to for squareup tx
                Long tab_nid = from_nid;
                GhostTab GTAB = new GhostTab(tab_nid);
                GTAB.squareUp_validate(senderNid, innerSig);
                if (!GTAB.bIS_VALID_GHOST_TAB) {
                    System.out.println("bigly problem with ghost tab");
                    throw new AnneException(GTAB.invalid_reason);
                }
                // Only one square-up may be pending per account; a second one is refused.
                if (GTAB.bPENDING_SQUARE_UP) {
                    logger.warn("already a pending square up in the mempool for this acct.");
                    throw new AnneException("only one square up allowed at a time (shennanigans defense)");
                }
                // Records the square-up with the amount the ghost tab computed as signed for this
                // transaction.
                Db.useDSLContext(ctx -> {
                    GTAB.insertHackedRelon(ctx, txid, senderNid, GHOSTDBManager.NID_SQUARE_UP_GHOST, GTAB._annies_signed_for_this_tx);
                });
                
            } else {
                // Every other type 7 relon is stored with its extra and sys ref txid.
                Db.useDSLContext(ctx -> {
                    DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, extraAnnies, sys_ref_txid);
                });
            }
        } else
        if ((type == 9) 
            && (to_type 
                    == 1)){
            Db.useDSLContext(ctx -> {
                if (sys_ref_txid != null) {
                    DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, null, sys_ref_txid);
                } else {
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                }


                Long toA = childRelon.getToA();
                APLEXHelper.incrimentAPLEX(ctx, type, reln, toA, to_type);
            });
        } else
        if (type == 0) {

            // A lock nume relon first re-checks its shape and the numestone rules, this time
            // refusing a frozen nume.
            if (reln.longValue() == Consts2.NID_LOCK_NUME.longValue()) {
                if (type != 0) {
                    throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TYPE_SYS relon");
                }
                if (to_type != 1) {
                    throw new AnneException.ILLEGAL_ATTEMPT("lock nume reln can ONLY be used in a TO_TYPE_ANNE relon");
                }

                Long numestone_nid = from_nid;
                Long nume_nid = childRelon.getToA();
                Boolean bFREEZE_NUME_OK = false;

                String rez = NumestoneHelper.validateLockNume(numestone_nid, nume_nid, senderNid, bFREEZE_NUME_OK);
                if ((rez != null) && (rez.length() > 0)) {
                    throw new AnneException.ILLEGAL_ATTEMPT(rez);
                }

                NetworkParametersAnneBase.getInstance().numinerLog(
                    "locking nume " 
                    + nume_nid + " into numestone "+numestone_nid+" for user "+senderNid + " AND FREEZING THE NUME");

                
                Db.useDSLContext(ctx -> {
                    // Marks the nume as locked at ANNE.getHeight() + 1, the height of the next
                    // block, in the same context as the relon insert.
                    SellerHelper.numeLocked_atValidate(ctx, nume_nid, ANNE.getHeight()+1);
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                });
                
            }

            // Every other type 0 relon is inserted here; lock nume relons already had their
            // insert in the block above.
            else Db.useDSLContext(ctx -> {
                
                DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                
                if (reln.longValue() == Consts.NID_NECROSIS.longValue()) {
                }
            });
        } 
        else {
            // Any other type is stored with its sys ref txid if one is given, otherwise with its
            // extra when positive, otherwise plainly. The APLEX counter is then incremented.
            Db.useDSLContext(ctx -> {

                if (sys_ref_txid != null) {
                    DBHelper.insertChildRelonFromValidate_withSYSREFTXID(ctx, childRelon, transaction, extraAnnies, sys_ref_txid);    
                } else 
                if (extraAnnies > 0) {
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction, Long.valueOf(extraAnnies));    
                } else {
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                }

                Long toA = childRelon.getToA();
                APLEXHelper.incrimentAPLEX(ctx, type, reln, toA, to_type);

            });
        }
    }
   
    /**
     * Runs at mining. Funds move first, for every reln, and then a single reln-specific effect is
     * chosen in this order: ghost square-up, keyless pay, type 7 relns, lock nume.
     */
    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        long reln = childRelon.getReln();

        // Funds move before any branch runs, so an early return below still leaves this transfer
        // done.
        SteelYard.moveChildRelonFunds(childRelon, transaction.getAmountANNIES());

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        byte type = childRelon.getType();

        if (reln == GHOSTDBManager.NID_SQUARE_UP_GHOST) {

            logger.info("APPLY ATTACHEMENT square up txid {}", transaction.getId());

            // The inner signature comes from the "to" string of the attachment, as it did during
            // validation.
            String innerSig = childRelon.getToS();
            GhostTab.squareUp_final(
                transaction.getId(),
                childRelon.getFrom(), 
                senderAccount.getId(), 
                innerSig, 
                height);
        } else
        if (reln == Consts.NID_KEYLESS_PAY) {
            long from_nid = childRelon.getFrom();
            long winner_nid = childRelon.getToA();
            // The instant vote audit is repeated at mining. If it now fails, the payout is skipped
            // with only a log line.
            BountyQuickAudit bqa = VoteCall.auditInstantVote(
                from_nid, 
                senderAccount.getId(), 
                childRelon.getToA());


            if (bqa.rez != null) {
                npab.AL1Log("bigly problem with bounty neuron quick payout");
                return;
            }

            npab.AL1Log("doing quick pay for bounty "+from_nid+" to payout user "+winner_nid);
            
            // Pays the audited amount from the bounty neuron to the winner. The transaction id is
            // passed as both reference ids, and the keyless pay reln labels the payment.
            InternalPayment.doToSideAndFromSide(
                from_nid, 
                winner_nid,
                bqa.annies, 
                transaction.getId(), 
                transaction.getId(), 
                Consts.NID_KEYLESS_PAY);
        }  else
        if (type == 7) {
            // A sign-of-life relon records the sender against toA at this height.
            if (reln == StreampayHelper.NID_SIGN_OF_LIFE) {
                StreampayHelper.signOfLifeAtMining(
                    childRelon.getToA(), 
                    transaction.getSenderId(),
                    height);
            } else {

                Long from_nid = childRelon.getFrom();
                
                if (reln == Consts2.NID_SELL_PRICE) {
                    
                        // The price is read from the "to" string; Long.parseLong throws on text
                        // that is not a number.
                        Long annies = Long.parseLong(childRelon.getToS());

                        Db.useDSLContext (ctx -> {
                            
                            SellerHelper.hijackBoostiesAsPriceHolder(
                            ctx,
                            from_nid, 
                            annies,
                            height);
                        });
                        // Publishes the market change for every sell price, but the batch is
                        // flushed only while live.
                        NeuronsRecord asset = NEURONCACHE.getNeuron(from_nid);
                        ChaindataWebsocket.publishNuminerMarketChanges(
                                        asset.getBe(),
                                        height, 
                                        transaction.getId(), 
                                        type,
                                        from_nid, 
                                        Consts2.NID_SELL_PRICE, 
                                        childRelon.getToType(), 
                                        childRelon.getToA(), 
                                        null,
                                        null,
                                        null);
                        if (ANNE.getBlockchainProcessor().isLive()) {
                            ChaindataWebsocket.flush_NuminerMarketChanges();
                        }

                } else
                if (reln == Consts.NID_FREEZE) {
                    Long to_a = childRelon.getToA();

                    Long txid = transaction.getId();
                    long amountANNIES = transaction.getAmountANNIES();
                    long extraAnnies = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
                    npab.AL1Log("doing freeze of "+to_a.toString()+" at mining");

                    Db.useDSLContext(ctx -> {
                        NeuronsRecord nr = DBHelper.getNeuron(ctx, from_nid); // need this for streampay
                        if (nr.getBe().equals(Consts.NID_STREAMPAY)) { // add to streampay processing batch
                            StreampayHelper.streampayFreeze_MINING(ctx, nr, txid, from_nid, extraAnnies);
                        } else {
                            FreezeHelper.freezeAtMining(
                                ctx,
                                nr,
                                childRelon, 
                                transaction, 
                                from_nid, 
                                to_a, 
                                txid, 
                                extraAnnies);

                        }
                    });
                }
            }
        } else 
        if (reln == Consts2.NID_LOCK_NUME) {

            Long numestone_nid = childRelon.getFrom();
            Long nume_nid = childRelon.getToA();
            Db.useDSLContext(ctx -> {
                NumestoneHelper.lock_nume_apply(ctx, transaction.getId(), numestone_nid, nume_nid, height);
            });
        }
    }

    /**
     * Deferred effects that run when the grace period ends: arbor prunes, necrosis, and type 7
     * replace requests.
     */
    @Override
    public void gracePeriodFINAL(Transaction transaction, int height) {

        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        long reln = childRelon.getReln();
        byte type = childRelon.getType();
        Long from_nid = childRelon.getFrom();
                                     

        // The pruned relon is looked up by the txid held in toA. If propAffector reports the reln
        // as property-affecting, the neuron state that relon set is rolled back before the row is
        // deleted.
        if (reln == Consts.NID_ARBOR_PRUNE) {


            Db.useDSLContext(ctx -> {
                long txid_pruned = childRelon.getToA();

                RelonsRecord relonRec = DBHelper.lookupRelonByTXID(ctx, txid_pruned);
                long prune_from_nid = relonRec.getFromNid();
        
                Boolean bFIXIT = SpecialPropHandler.propAffector(relonRec.getReln());
        
                long to_a = relonRec.getToA();
                String to_s = relonRec.getToS();

                if (bFIXIT == true) {
                    Long pruned_reln = relonRec.getReln();
                
                    // Pruning a type 1 inst or class relon updates the neuron's be at grace
                    // height, passing the pruned relon's toA.
                    if (pruned_reln.equals(Consts.NID_INST) && relonRec.getType().byteValue() == 1) {

                            NeuronHelper.updateNeuronBeGRACE(
                                ctx,
                                prune_from_nid, 
                                to_a,
                                height);
                        
                    } else 
                    if (pruned_reln.equals(Consts.NID_CLASS) && relonRec.getType().byteValue() == 1) {
                        
                            NeuronHelper.updateNeuronBeGRACE(
                                ctx,
                                prune_from_nid, 
                                to_a,
                                height);
                        
                    } else 
                    if (pruned_reln.equals(Consts.NID_NAME) 
                            && relonRec.getType().byteValue() == 1) {

                            // Pruning a name relon looks up the name that stays active once this
                            // txid is excluded, and updates the neuron text from it.
                            String rollbackName = DBHelper.getActiveName(ctx, prune_from_nid, txid_pruned);
                            if (rollbackName == "") {
                                NeuronHelper.updateNeuronTextGrace(
                                    ctx,
                                    prune_from_nid, 
                                    "", 
                                    height);
                                
                                NeuronsRecord NR = NEURONCACHE.getNeuron(prune_from_nid);
                                DBHelper.deleteANBLELON(ctx, NR.getAnblId(), prune_from_nid);
                            } else {
                                NeuronHelper.updateNeuronTextGrace(
                                    ctx,
                                    prune_from_nid,
                                     rollbackName, 
                                     height);
                            }

                    } else
                    if (pruned_reln.longValue() == Consts.NID_ANJUCATOR.longValue()) {
                        // Pruning an anjucator relon removes the lnots tied to that txid and to
                        // its toA.
                        LnotHelper.removeLnotsByTxidAndWho(ctx, txid_pruned, to_a);
                        
                    } else 
                    if (relonRec.getToType() != 1 
                            && to_s != null) {
                        
                            // If another relon still keeps this "to" text active, the pruned
                            // relon's anbl link is deleted only when it differs from the one still
                            // in use. Otherwise it is always deleted.
                            Long anblid_still_good = DBHelper.getAnblidIfActiveToS(
                                ctx,
                                prune_from_nid, 
                                txid_pruned, 
                                to_s );
        
                            if (anblid_still_good != null) {
                                NarrRecord narrRec = DBHelper.lookupRelonByTXID_narr(ctx, txid_pruned);
                                if (!anblid_still_good.equals(narrRec.getAnblId())) {
                                    DBHelper.deleteANBLELON(ctx, narrRec.getAnblId(), narrRec.getFromNid());
                                }
                            } else {
        
                                NarrRecord narrRec = DBHelper.lookupRelonByTXID_narr(ctx, txid_pruned);
                                DBHelper.deleteANBLELON(ctx, narrRec.getAnblId(), narrRec.getFromNid());
                            }
        
                    } 
                    
                }

                // The pruned relon row is deleted in every prune case. This comes last because the
                // rollbacks above read from it.
                DBHelper.deleteRelon(
                    ctx,
                    txid_pruned);
            });
            
            return;
        } else
        if (reln == Consts.NID_NECROSIS) {
            // toA names the neuron to destroy. The destruction is recorded at ANNE.getHeight() -
            // 1.
            long nid_to_destroy = childRelon.getToA();
            if (ANNE.getBlockchainProcessor().isLive()) {
                logger.info("(handleNecrosisFinal) {} dead nid: {}", 
                    transaction.getId(), 
                    nid_to_destroy);
            }
            Db.useDSLContext(ctx -> {
                int h = ANNE.getHeight()-1;
                NeuronHelper.NECROSIS_NEURON(
                    ctx,  
                    nid_to_destroy,
                    transaction.getId(),
                    h);
            });
        } else 
        if (type == 7) {
            // For replace-reln requests, toA holds the txid of the target relon, and the new reln
            // is this transaction's own reln.
            if (from_nid.equals(Consts.NID_REPLACE_RELN)) {

                Long txid_of_relon = childRelon.getToA();
                Long newReln = childRelon.getReln();
                RelonsRecord narr = DBHelper.getRelon(txid_of_relon);
                ReplaceHelper.replaceReln(narr.getTransactionId(), newReln);

            } else 
            if (from_nid.equals(Consts.NID_REPLACE_TO)) {
                // For replace-to requests, the new toA is this transaction's own reln. A type 1
                // class or inst relon also has its from neuron's BEMS cleared before toA is
                // replaced. Other relons only get toA replaced.
                Long txid_of_relon = childRelon.getToA();
                RelonsRecord narr = DBHelper.getRelon(txid_of_relon);

                Byte narrtype = narr.getType();
                Long newToA = childRelon.getReln();
                if (narrtype.equals((byte) 1)) {
                    Long narr_reln = narr.getReln();

                    if (narr_reln.equals(Consts.NID_CLASS) || narr_reln.equals(Consts.NID_INST)) {
                        ReplaceHelper.nukeBEMS(narr.getFromNid());
                        ReplaceHelper.replaceToA(narr.getTransactionId(), newToA);
                    } else {
                        ReplaceHelper.replaceToA(narr.getTransactionId(), newToA);
                    }
                } else {
                    ReplaceHelper.replaceToA(narr.getTransactionId(), newToA);
                }
            }
        }
    }

    /**
     * Always false, because hasRecipient is false; child relons name their payees in the
     * attachment instead.
     */
    public boolean mustProvideRecipient() {
        return hasRecipient(); 
    }

    @Override
    public boolean hasRecipient(){
        return false;
    }
 

    /**
     * Reads nothing, so this transaction type carries no appendices from the buffer.
     */
    @Override
    public void parseAppendices(Transaction.Builder builder, int flags, byte version, ByteBuffer buffer) throws LegacyException.ValidationException {
        
    }

    

    /**
     * Unconfirmed handling changes nothing and always succeeds; the undo below has nothing to
     * revert.
     */
    @Override
    protected boolean applyAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {
        return true;
    }

    @Override
    protected void undoAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {

    }

  

    /**
     * Returns true for every child relon transaction.
     */
    @Override
    public boolean isIndirect() {
        return true;
    }
    

    @Override
    public byte getType() {
        return ANNE_TYPE.getType();
    }

    @Override
    public byte getSubtype() {
        return CHILD_RELON_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "ANNE ChildRelon TX";
    }

    /**
     * The baseline fee is a fixed Fee(100, 0), whatever the height.
     */
    @Override
    public Fee getBaselineFee(int height) {
        return new Fee(100l, 0l);
    }

    /**
     * Builds the attachment from binary transaction data, bound to the shared INSTANCE.
     */
    @Override
    public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
        return new ChildRelonAttachment(buffer, transactionVersion, INSTANCE);
    }

    /**
     * Builds the attachment from its JSON form, also bound to INSTANCE.
     */
    @Override
    protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
        return new ChildRelonAttachment(attachmentData, INSTANCE);
    }


}
