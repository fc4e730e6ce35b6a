/*
 * Validates, applies and reverses transactions, extending the base appendage and fee checks by
 * routing each transaction by type and subtype to a type-specific validator. A Fromception object
 * carries per-block state across these calls. Validators receive it through setFC, newly made nids
 * are added to it, and transactions whose from nid is not yet known are parked in it with a -1
 * return so they can be retried later. The entry points differ in how they treat a missing neuron:
 * validateWithFromCeption defers the transaction, the FORGE variant also withdraws failed makers
 * from the Fromception, and block processing scans back for the maker and recommits historic
 * transactions to rebuild missing rows. GCO and GMO transactions skip the sender-account checks,
 * the fee in validate and the balance changes, because they have no sender account.
 */
package anne;

import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.childrelons.ASDFChildTriggerTx;
import anne.tx.tx.childrelons.ASDFMakeYesNoRiskTx;
import anne.tx.tx.childrelons.ASDFTakeYesNoRiskTx;
import anne.tx.tx.childrelons.AddBoostiesTx;
import anne.tx.tx.childrelons.AnjucatorInviteTx;
import anne.tx.tx.childrelons.AnndleEditTx;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.tx.tx.childrelons.MakeGlobalLocationTx;
import anne.tx.tx.childrelons.MakeSubAnndleTx;
import anne.tx.tx.childrelons.MergeRequestTx;
import anne.tx.tx.childrelons.RevealPDNTx;
import anne.tx.tx.selfrelons.ASDFSelfTriggerTx;
import anne.tx.tx.selfrelons.AnjInviteRespTx;
import anne.tx.tx.selfrelons.AnnexNeuronTx;
import anne.tx.tx.selfrelons.AnorgVoteCallTx;
import anne.tx.tx.selfrelons.BountyClaimTx;
import anne.tx.tx.selfrelons.GhostCouponMakerTx;
import anne.tx.tx.selfrelons.GhostCouponOnboarderTx;
import anne.tx.tx.selfrelons.GhostMinerOnboarderTx;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.tx.tx.selfrelons.PDNResponseTX;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.Fromception;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Appendix;
import brs.Attachment;
import brs.Blockchain;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.store.Stores;
import brs.services.AccountService;
import brs.services.TransactionService;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses an injected account service and blockchain, and also reaches static helpers (DBHelper,
 * ANNE, the NetworkParametersAnneBase singleton) for neuron lookups, logging and the current
 * height.
 */
public class TransactionServiceImpl implements TransactionService {

  /**
   * Looks up sender accounts during verification and balance changes, and creates recipient
   * accounts in apply.
   */
  private final AccountService accountService;

  /**
   * Read only for the current height, which is passed to the minimum-fee rule and shown in fee
   * error messages.
   */
  private final Blockchain blockchain;
  
  private static final Logger logger = LoggerFactory.getLogger(TransactionServiceImpl.class);

  /**
   * Neither argument is checked for null, so both must be set before any verify, validate or apply
   * call.
   */
  public TransactionServiceImpl(AccountService accountService, Blockchain blockchain) {
    this.accountService = accountService;
    this.blockchain = blockchain;
  }

  @Override
  public boolean verifyPublicKey(Transaction transaction) {
    /** for GCO and GMO the sender account doesn't exist to verify, so return TRUE from here. */
    Account account = accountService.getAccount(transaction.getSenderId());
    // A missing sender is accepted only for GCO or GMO; any other transaction from an unknown
    // account fails before its signature is looked at.
    if (account == null) {
      if (ANNE.isGCO(transaction)) {
        System.out.println("no account is ok with gco.");
        return true;
      }
      if (ANNE.isGMO(transaction)) {
        System.out.println("no account is ok with gmo.");
        return true;
      }
      return false;
    }


    // A transaction without a signature is rejected here, so the account key check below only ever
    // sees signed transactions.
    if (transaction.getSignature() == null) {
      return false;
    }
    // The result is the account's own key check, run with the sender public key at the
    // transaction's height.
    return account.setOrVerify(transaction.getSenderPublicKey(), transaction.getHeight());
  }

  @Override
  public void validate(Transaction transaction) throws LegacyException.ValidationException {
    // Appendages are validated before the fee, so a malformed appendage throws its
    // ValidationException even when the fee is also too low.
    for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
      appendage.validate(transaction);
    }

    long minimumFeeANNIES = 100L;
    /** GCO and GMO transactions have no existing sender, so their minimum fee is zero. */
    if (ANNE.isGCO(transaction) || ANNE.isGMO(transaction)) {
      minimumFeeANNIES = 0;
    }
    else
      minimumFeeANNIES = transaction.getType().minimumFeeANNIES(blockchain.getHeight(), transaction);
    // The comparison is strictly less-than, so a fee equal to the minimum passes. For example,
    // with a minimum of 100, a fee of 100 is accepted and a fee of 99 throws. For GCO and GMO the
    // minimum is 0, so any non-negative fee passes.
    if (transaction.getFeeANNIES() < minimumFeeANNIES) {
      throw new LegacyException.NotCurrentlyValidException(String.format("Transaction fee %d less than minimum fee %d at height %d",
              transaction.getFeeANNIES(), minimumFeeANNIES, blockchain.getHeight()));
    }
  }
  
  /**
   * Dispatches child-relon subtypes to their concrete validator by casting the shared type object
   * to the class registered for that subtype number. Each validator gets the Fromception through
   * setFC before it runs. Subtypes 12, 17 and 0 call validateWithFromception, which also receives
   * fc directly; the others call validateAttachment. A subtype whose type object is not that class
   * would throw ClassCastException.
   */
  public void validateGenericChild(Fromception fc, Transaction transaction, TransactionType tt, Attachment attachment) throws LegacyException.ValidationException, AnneException {
    if (tt.getSubtype() == 7) {
      // setFC comes before the validate call so that the validator runs against the Fromception of
      // the current block, not one left over from an earlier call.
      AddBoostiesTx srt = (AddBoostiesTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 18) {
      ASDFMakeYesNoRiskTx srt = (ASDFMakeYesNoRiskTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 19) {
      ASDFTakeYesNoRiskTx srt = (ASDFTakeYesNoRiskTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 8) {
      PDNResponseTX srt = (PDNResponseTX) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else       
    if (tt.getSubtype() == 9) {
      RevealPDNTx srt = (RevealPDNTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 10) {
      AnjucatorInviteTx srt = (AnjucatorInviteTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 12) {
      ASDFChildTriggerTx srt = (ASDFChildTriggerTx) tt;
      srt.setFC(fc);
      srt.validateWithFromception(transaction, fc);
    }
    else         
    if (tt.getSubtype() == 13) {
      AnndleEditTx srt = (AnndleEditTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 14) {
      MakeSubAnndleTx srt = (MakeSubAnndleTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 17) {
      MergeRequestTx srt = (MergeRequestTx) tt;
      srt.setFC(fc);
      srt.validateWithFromception(transaction, fc);
    }
    else
    if (tt.getSubtype() == 0) {
      // Subtype 0 is the generic child relon; it is tested last, after every specialised child
      // subtype.
      ChildRelonTx srt = (ChildRelonTx) tt;
      srt.setFC(fc);
      srt.validateWithFromception(transaction, fc);
    }
    else {
      // Fallback for unlisted child subtypes, for example 11 or 15: only the appendages are
      // validated, with no Fromception-aware check.
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
      }
    }
      
  }     
  

  /**
   * Same dispatch pattern as validateGenericChild, applied to self-relon subtypes. Every listed
   * subtype uses validateAttachment after setFC, and any other subtype falls back to plain
   * appendage validation.
   */
  public void validateGenericSelf(Fromception fc, Transaction transaction, TransactionType tt, Attachment attachment) throws LegacyException.ValidationException, AnneException {
    if (tt.getSubtype() == 4) {
      AnjInviteRespTx srt = (AnjInviteRespTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 5) {
      BountyClaimTx srt = (BountyClaimTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 6) {
      AnorgVoteCallTx srt = (AnorgVoteCallTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 9) {
      ASDFSelfTriggerTx srt = (ASDFSelfTriggerTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else    
    if (tt.getSubtype() == 16) {
      GhostCouponOnboarderTx srt = (GhostCouponOnboarderTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else          
    if (tt.getSubtype() == 15) {
      GhostMinerOnboarderTx srt = (GhostMinerOnboarderTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else         
    if (tt.getSubtype() == 15) {
      GhostMinerOnboarderTx srt = (GhostMinerOnboarderTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else     
    if (tt.getSubtype() == 17) {
        GhostCouponMakerTx srt = (GhostCouponMakerTx) tt;
        srt.setFC(fc);
        srt.validateAttachment(transaction);
    }
    else
    if (tt.getSubtype() == 18) {
        AnnexNeuronTx srt = (AnnexNeuronTx) tt;
        srt.setFC(fc);
        srt.validateAttachment(transaction);
    }
    else          
    if (tt.getSubtype() == 0) {
      // Subtype 0 reaches this point only for non-race relations, because every caller sends race
      // relations to SelfRelonTx.validateAttachmentReturnNid before calling here.
      SelfRelonTx srt = (SelfRelonTx) tt;
      srt.setFC(fc);
      srt.validateAttachment(transaction);
    }
    else         
    {
      // Unlisted self subtypes, for example 7, get appendage validation only.
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
      }
    }

  }
  
  /**
   * Return contract: for maker subtypes, the new nid, or null when the validator produced none. A
   * value of -1L means the from nid is unknown and the transaction was parked in fc for a later
   * retry. Null is also returned after any generic validation that succeeds. Validation failures
   * surface as exceptions, never as return values.
   */
  @Override
  public final Long validateWithFromCeption(Fromception fc, 
                                            Transaction transaction, 
                                            int height, 
                                            String helperMsg, 
                                            Peer peerWhoGaveUsThis) throws LegacyException.ValidationException, AnneException {


    // The branch is chosen by the attachment's transaction type, while the subtype is read from
    // the transaction's own type.
    TransactionType tt = transaction.getType();
    Attachment attachment = transaction.getAttachment();
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

    String log_prefix = "(vwfc) ";
        
    
    // Self relons make a nid for subtypes 3 and 1, and for subtype 0 when the relation is a race;
    // every other self subtype goes through generic self validation.
    if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {


      if (tt.getSubtype() == 3) {
        MakeKeylessNeuronTx srt = (MakeKeylessNeuronTx) tt;
        srt.setFC(fc);
        // Registering the new nid in fc lets later transactions in the same batch that use it as
        // their from nid pass fc.nidExists without a database lookup.
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null) {        
          fc.addNewNid(new_nid);
        }
        // Returning the nid ends the method, so a maker never reaches the trailing null return or
        // the appendage loop.
        return (new_nid);
      }
      else
      if (tt.getSubtype() == 1) {
        MakeGlobalTx srt = (MakeGlobalTx) tt;
        srt.setFC(fc);
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null) {
          fc.addNewNid(new_nid);
        }
        return new_nid;
      }
      else
      if (tt.getSubtype() == 0) {
        // Only race relations make a nid through SelfRelonTx. Non-race subtype 0 relons are
        // validated generically and end at the null return.
        if (Consts2.isRace(((SelfRelonAttachment) attachment).getReln())) {
          SelfRelonTx srt = (SelfRelonTx) tt;
          srt.setFC(fc);
          Long new_nid = srt.validateAttachmentReturnNid(transaction);
          if (new_nid != null) {
            fc.addNewNid(new_nid);
          }
          return new_nid;
        }
        else {
          validateGenericSelf(fc, transaction, tt, attachment);
        }
      }
      else {

        validateGenericSelf(fc, transaction, tt, attachment);
              
      }

    } 
    else
    if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {

      // Child subtype 3 is the only child maker; it registers its nid the same way the self makers
      // do.
      if (tt.getSubtype() == 3) {

        MakeGlobalLocationTx crt = (MakeGlobalLocationTx) tt;
        crt.setFC(fc);
        Long new_nid = crt.validateAttachmentReturnNid(transaction);
        if (new_nid != null) {
          fc.addNewNid(new_nid);
        }
        return new_nid;

      } 
      else {      
        ChildRelonAttachment childRelon = (ChildRelonAttachment) attachment;
        Long from_nid = childRelon.getFrom();
        // In-memory state is checked first. A nid made earlier in this batch, or registered as a
        // pre-nid, counts as present without touching the database.
        if (fc.nidExists(from_nid) || fc.isPreNid(from_nid)) {
          validateGenericChild(fc, transaction, tt, attachment);
        }
        else {          
          // When the database has no neuron either, the transaction is parked in fc under
          // from_nid. The -1L return signals deferral, not failure, and no exception is thrown.
          if (!DBHelper.nidExists(from_nid)) {
            npab.scatLog(log_prefix + helperMsg + " h=" + height + " fromception fix attempt :: nid "+from_nid+" in txid "+transaction.getId()+" at ecH "+transaction.getECBlockHeight()+" ecBid "+Convert.toUnsignedLong(transaction.getECBlockId())+" doesn't yet exist");
            fc.add(from_nid, transaction);
            return -1L;
          }
          // Even when nidExists reports the nid, the neuron row must actually load; a null record
          // is treated as absent and deferred in the same way.
          NeuronsRecord nr = DBHelper.getNeuron(from_nid);
          if (nr == null) {
            npab.scatLog(log_prefix + helperMsg + " h=" + height + " fromception fix attempt :: nid "+from_nid+" in txid "+transaction.getId()+" at ecH "+transaction.getECBlockHeight()+" ecBid "+Convert.toUnsignedLong(transaction.getECBlockId())+" doesn't yet exist");
            fc.add(from_nid, transaction);
            return -1L;
          }
          validateGenericChild(fc, transaction, tt, attachment);
        }
      }
          
    } else {
      // Types other than self and child relons only validate their appendages. When fc has a
      // positive block height, the transaction's stored height is written once per appendage, so a
      // height of 0 skips the write.
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
        if (fc.height_of_block > 0) {
          // record the block height for this transaction
          DBHelper.updateBlockHeight(transaction.getId(), fc.height_of_block);
        }
      }
    }
        
    // Null here means the transaction validated and made no new nid.
    return null;
  }     

  /**
   * Follows the same routing as validateWithFromCeption, with two differences. When a maker yields
   * no nid, its expected nid is removed from the Fromception's nid hash and pre-nid lists, so
   * later transactions cannot be accepted against a nid that was never made. An unknown from nid
   * is also checked against the neuron's height and the account's key height.
   */
  @Override
  public final Long validateWithFromCeptionFORGE(Fromception fc, Transaction transaction, int height, String helperMsg) throws LegacyException.ValidationException, AnneException {

    TransactionType tt = transaction.getType();
    Attachment attachment = transaction.getAttachment();
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();    
    
    if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {


      if (tt.getSubtype() == 3) {
        MakeKeylessNeuronTx srt = (MakeKeylessNeuronTx) tt;
        srt.setFC(fc);
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null) {
          fc.addNewNid(new_nid);
        }
        else {
          // didn't validate, remove it from both lists
          npab.AL1Log("******** NEW NID from txid "+transaction.getId()+" DIDN'T VALIDATE, REMOVE FROM APPROAVED ARRAYS!!");
          // The expected nid is derived from the transaction id with
          // Conversions.getSeededLongFromAnotherLong; that derived value is what gets removed from
          // both lists.
          Long emulated_nid = Conversions.getSeededLongFromAnotherLong(transaction.getId());
          fc.removeNidHash(emulated_nid);
          fc.removePreNid(emulated_nid);
        }
        return (new_nid);
      }
      else
      if (tt.getSubtype() == 1) {
        MakeGlobalTx srt = (MakeGlobalTx) tt;
        srt.setFC(fc);
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null)
          fc.addNewNid(new_nid);
        else {
          // didn't validate, remove it from both lists
          npab.AL1Log("******** NEW NID from txid "+transaction.getId()+" DIDN'T VALIDATE, REMOVE FROM APPROAVED ARRAYS!!");
          Long emulated_nid = Conversions.getSeededLongFromAnotherLong(transaction.getId());
          fc.removeNidHash(emulated_nid);
          fc.removePreNid(emulated_nid);
        }
        return new_nid;
      }
      else
      if (tt.getSubtype() == 0) {
        if (Consts2.isRace(((SelfRelonAttachment) attachment).getReln())) {
          SelfRelonTx srt = (SelfRelonTx) tt;
          srt.setFC(fc);
          Long new_nid = srt.validateAttachmentReturnNid(transaction);
          if (new_nid != null)
            fc.addNewNid(new_nid);
          return new_nid;
        }
        else {
          validateGenericSelf(fc, transaction, tt, attachment);
        }
      }
      else {

        validateGenericSelf(fc, transaction, tt, attachment);
              
      }

    } 
    else
    if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {

        MakeGlobalLocationTx crt = (MakeGlobalLocationTx) tt;
        crt.setFC(fc);
        Long new_nid = crt.validateAttachmentReturnNid(transaction);
        if (new_nid != null) {
          fc.addNewNid(new_nid);
        }
        else {
          // didn't validate, remove it from both lists
          npab.AL1Log("******** NEW NID from txid "+transaction.getId()+" DIDN'T VALIDATE, REMOVE FROM APPROAVED ARRAYS!!");
          Long emulated_nid = Conversions.getSeededLongFromAnotherLong(transaction.getId());
          fc.removeNidHash(emulated_nid);
          fc.removePreNid(emulated_nid);
        }
        return new_nid;
      } 
      else {      
        
        ChildRelonAttachment childRelon = (ChildRelonAttachment) attachment;
        Long from_nid = childRelon.getFrom();
        // A nid already known to fc skips every database check and goes straight to
        // validateGenericChild below.
        if (fc.nidExists(from_nid) || fc.isPreNid(from_nid)) {          
          // known to the fromception, so fall through to normal validate
        }
        else {
          // With no neuron row, the transaction is parked and -1L is returned, just as in
          // validateWithFromCeption.
          NeuronsRecord nr = DBHelper.getNeuron(from_nid);
          if (nr == null) {
            fc.add(from_nid, transaction);
            return -1L;
          }
          else {
            // A neuron row whose height is -1 is treated as not yet made, so the transaction is
            // deferred rather than validated.
            if (nr.getHeight() == -1) {
              fc.add(from_nid, transaction);
              return -1L;              
            }
            // The from nid is also looked up as an account id. A missing account, or one whose key
            // height is -1, means the maker is not in effect yet, so the transaction is ruled out
            // of this block and parked.
            Account acct = Account.getAccount(from_nid);
            if (acct == null || acct.getKeyHeight() == -1) {
              npab.scatLog("(vwfc) " + helperMsg + " h=" + height + " fromception rules this TX " + transaction.getId() + " ("+Conversions.getUnsignedString(transaction.getId())+") out.  It cannot exist in this block before the MAKER TX making the nid " + from_nid + "("+Conversions.getUnsignedString(from_nid)+") exists.");
              fc.add(from_nid, transaction);
              return -1L;
            }
          }
        }
        // Reached when fc already knows the nid, or when all three database checks pass.
        validateGenericChild(fc, transaction, tt, attachment);
      }
          
    } else {
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
        if (fc.height_of_block > 0) {
          // record the block height for this transaction
          DBHelper.updateBlockHeight(transaction.getId(), fc.height_of_block);
        }
      }
    }
        
    return null;
  }     
  
  
  
  /**
   * Runs only the maker validators and discards the nid they return, so nothing is added to fc.
   * For maker subtypes 3 and 1, and for child subtype 3, fc may be null because setFC is skipped
   * then; block processing calls this with a null fc. Returns true for makers and for non-zero,
   * non-maker self subtypes, and null for non-race subtype 0, child non-makers and every other
   * type.
   */
  @Override
  public final Boolean validateMakeRelonOnly(Fromception fc, Transaction transaction) throws LegacyException.ValidationException {

    TransactionType tt = transaction.getType();
    Attachment attachment = transaction.getAttachment();
        
    
    if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {
        MakeKeylessNeuronTx srt = (MakeKeylessNeuronTx) tt;
        if (fc != null) srt.setFC(fc);
        // The returned nid is ignored on purpose here; only the exceptions thrown by the validator
        // matter to the caller.
        srt.validateAttachmentReturnNid(transaction);
        return true;
      }
      else
      if (tt.getSubtype() == 1) {
        MakeGlobalTx srt = (MakeGlobalTx) tt;
        if (fc != null)         
          srt.setFC(fc);
        srt.validateAttachmentReturnNid(transaction);
        return true;
      }
      else
      if (tt.getSubtype() == 0) {
        if (Consts2.isRace(((SelfRelonAttachment) attachment).getReln())) {
          SelfRelonTx srt = (SelfRelonTx) tt;
          srt.setFC(fc);
          srt.validateAttachmentReturnNid(transaction);
          return true;
        }
        else {
          validateGenericSelf(fc, transaction, tt, attachment);
          return null;
        }
      }
      else {
        validateGenericSelf(fc, transaction, tt, attachment);
        return true;
      }

    } 
    else
    if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {

        MakeGlobalLocationTx crt = (MakeGlobalLocationTx) tt;
        if (fc != null) crt.setFC(fc);
        crt.validateAttachmentReturnNid(transaction);
        return true;

      } 
      else {
        // Child non-makers are validated generically and end at the trailing null return.
        validateGenericChild(fc, transaction, tt, attachment);
      }
      
    } else {
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
        if (fc.height_of_block > 0) {
          // record the block height for this transaction
          DBHelper.updateBlockHeight(transaction.getId(), fc.height_of_block);
        }
      }
    }

    return null;
  }     
  
  
  /**
   * Accepts only maker transactions and registers any nid they produce in fc. Non-maker self and
   * child subtypes are logged and return false. Non-race subtype 0 is validated generically and
   * returns null, and types outside self and child relons return null with no validation. Unlike
   * validateWithFromCeption, makers return true even when no nid was produced.
   */
  @Override
  public final Boolean validateFixMakeNeuronOnly(Fromception fc, Transaction transaction) throws LegacyException.ValidationException {

    TransactionType tt = transaction.getType();
    Attachment attachment = transaction.getAttachment();
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    
    npab.scatLog("validateFixMakeNeuronOnly "+transaction.getId());
    if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {
        MakeKeylessNeuronTx srt = (MakeKeylessNeuronTx) tt;
        srt.setFC(fc);
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null)
          fc.addNewNid(new_nid);
        return true;
      }
      else
      if (tt.getSubtype() == 1) {
        MakeGlobalTx srt = (MakeGlobalTx) tt;
        srt.setFC(fc);
        Long new_nid = srt.validateAttachmentReturnNid(transaction);
        if (new_nid != null)
          fc.addNewNid(new_nid);
        return true;
      }
      else
      if (tt.getSubtype() == 0) {
        if (Consts2.isRace(((SelfRelonAttachment) attachment).getReln())) {
          SelfRelonTx srt = (SelfRelonTx) tt;
          srt.setFC(fc);
          // Race relations are validated, but unlike subtypes 3 and 1, the nid they return is not
          // added to fc.
          srt.validateAttachmentReturnNid(transaction);
          return true;
        }
        else {
          validateGenericSelf(fc, transaction, tt, attachment);
          return null;
        }
      }
      else {
        npab.scatLog("validateFixMakeNeuronOnly (BAD CODE, NOT A MAKER) "+transaction.getId());
        return false;
      }

    } 
    else
    if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {

        MakeGlobalLocationTx crt = (MakeGlobalLocationTx) tt;
        crt.setFC(fc);
        Long new_nid = crt.validateAttachmentReturnNid(transaction);
        if (new_nid != null)
          fc.addNewNid(new_nid);
        return true;

      } 
      else {
        npab.scatLog("validateFixMakeNeuronOnly (BAD CODE, NOT A MAKER) "+transaction.getId());
        return false;
      }
      
    }

    return null;
  }     
  
  
  /**
   * Validates non-maker transactions while a block is processed. Makers return true without being
   * validated here. For a child relon whose from nid is in neither the database nor fc, the method
   * finds the maker transaction, in past blocks or ahead, and re-runs it to rebuild the missing
   * rows before validating the child. Returns false when that rebuild fails, null for non-race
   * subtype 0, and true otherwise.
   */
  @Override
  public final Boolean validateNonMaker_atBlockProcessing(Stores stores, Fromception fc, Transaction transaction, Long blockId) throws LegacyException.ValidationException {

    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();

      
    TransactionType tt = transaction.getType();
    Attachment attachment = transaction.getAttachment();

        
    
    if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {

      // Maker subtypes 3 and 1 and race subtype 0 are passed through here without running their
      // validators.
      if (tt.getSubtype() == 3) {
        return true;
      }
      else
      if (tt.getSubtype() == 1) {
        return true;
      }
      else
      if (tt.getSubtype() == 0) {
        if (Consts2.isRace(((SelfRelonAttachment) attachment).getReln())) {
          return true;
        }
        else {
          validateGenericSelf(fc, transaction, tt, attachment);
          return null;
        }
      }
      else {
        
        // Other self subtypes fall through to the final true once generic validation succeeds.
        validateGenericSelf(fc, transaction, tt, attachment);
        
      }

    } 
    else
    if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {

      if (tt.getSubtype() == 3) {
        System.out.println("make global location");
        return true;

      } 
      else {
        // the from nid must be known to the fromception or exist in the neuron table

        ChildRelonAttachment childRelon = (ChildRelonAttachment) attachment;
        Long from_nid = childRelon.getFrom();
          
        NeuronsRecord nr = DBHelper.getNeuron(from_nid);            
        // Because the condition also requires nr == null, it reduces to: no database row, not a
        // pre-nid, and not in fc's nid set. A nid that is only a pre-nid skips the rebuild and
        // goes straight to validateGenericChild.
        if ((nr != null || !fc.isPreNid(from_nid)) && !fc.nidExists(from_nid) && nr == null) {
        
          // The maker scan window is the last 20000 blocks, floored at block 1. At height 5000 it
          // starts at 1; at height 30000 it starts at 10000.
          int scan_back_to = Math.max(1, ANNE.getHeight()-20000);
          // The scan runs at most once per Fromception, guarded by its done flag, so later child
          // transactions in the same block reuse its results.
          if (!fc.bMAKER_SCAN_DONE) {
            // scan for makers on block store check
            fc.doMakerScan(scan_back_to);
          }
          Long maker_txid = fc.getMakerForNid(from_nid);
          if (maker_txid == null) {
           
            // If no maker was found in the scanned history, LOOKING_GLASS.futureExists is asked
            // for a maker ahead of the current height. If none exists, UnknownNeuron is thrown.
            Transaction future_tx = LOOKING_GLASS.futureExists(from_nid, ANNE.getHeight(), 4, blockId);
            if (future_tx == null) {
              
              throw new AnneException.UnknownNeuron("We don't have neuron "+from_nid+" from txid "+transaction.getId()+" and couldnt find the maker TXID for it looking back to h="+scan_back_to);
              
            }
            else {
              npab.AL1Log("process future relon now, in sync.");
            }
            // The future maker is validated with a null fc, so its nid is not added to this
            // Fromception; its id becomes the maker to revalidate.
            validateMakeRelonOnly(null, future_tx);
            maker_txid = future_tx.getId();
          }
          // A missing account means both the account and the neuron are rebuilt from the maker; an
          // existing account means only the neuron is rebuilt. In both cases a non-empty result
          // string is a failure that returns false before anything is committed.
          Account acct = Account.getAccount(from_nid);
          if (acct == null) {            
              
            String revalidated = fc.revalidateHistoricTX_accoundAndNeuron(maker_txid);
            if (revalidated.length() > 0) {
              return false;
            }
            npab.scatLog("recommit historic TXs to rebuild missing acct and neuron.");
            BPI.OPT_TRACK.addRecreatedAcctFix();
            BPI.OPT_TRACK.addRecreatedNeuronFix();
            // Committing here persists the rebuilt rows before validateGenericChild runs, so the
            // child's checks can find the neuron.
            stores.commitTransaction();
                
          }
          else {
            String revalidated = fc.revalidateHistoricTX_makeNeuronOnly(maker_txid);
            if (revalidated.length() > 0) {
              return false;
            }
            npab.scatLog("recommit historic TXs to rebuild missing neuron.");
            BPI.OPT_TRACK.addRecreatedNeuronFix();
            stores.commitTransaction();
          }
        
        }

        // Reached when the from nid was already known or has just been rebuilt.
        validateGenericChild(fc, transaction, tt, attachment);
        
      }
        
    } else {
      for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage.validate(transaction);
        if (fc.height_of_block > 0) {
          // record the block height for this transaction
          DBHelper.updateBlockHeight(transaction.getId(), fc.height_of_block);
        }
      }
    }

    // True covers every path that did not return early or throw, including types that only
    // validate appendages.
    return true;
  }     
  
  
  // Validates all appendages and the fee; the extras object is currently always null.
  @Override
  public JsonObject ValidateWithExtras(Transaction transaction) throws LegacyException.ValidationException {

    JsonObject extras = null;
    
    int appendage_cnt = 0;
    Attachment attachment = transaction.getAttachment();
    for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage_cnt++;
        if (appendage_cnt == 1 && attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {
          appendage.validate(transaction);
        }
        else
        if (appendage_cnt == 1 && attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType())
          appendage.validate(transaction);
        else
          appendage.validate(transaction);

    }
    // Unlike validate, this check has no GCO or GMO exemption, so those transactions must also
    // meet the type's minimum fee here.
    long minimumFeeANNIES = transaction.getType().minimumFeeANNIES(blockchain.getHeight(), transaction);
    if (transaction.getFeeANNIES() < minimumFeeANNIES) {
      throw new LegacyException.NotCurrentlyValidException(String.format("Transaction fee %d less than minimum fee %d at height %d",
              transaction.getFeeANNIES(), minimumFeeANNIES, blockchain.getHeight()));
    }
    return extras;       
    
  }
  
  
  /**
   * The first appendage of a self or child relon is validated with validateWithChase, and its
   * result becomes the return value; every other appendage is validated normally. Returns null for
   * other types or when there are no appendages. Then applies the same strict fee check as
   * ValidateWithExtras.
   */
  @Override
  public Collection<NarrRecord> validateWithChase(Transaction transaction) throws LegacyException.ValidationException {
    
    Collection<NarrRecord> outs = null;
    
    int appendage_cnt = 0;
    for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
        appendage_cnt++;
      // The attachment is re-read on each pass through the loop, but only its type is used, and
      // that type does not change between passes.
      Attachment attachment = transaction.getAttachment();
      if (appendage_cnt == 1 && attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType())
        outs = appendage.validateWithChase(transaction);
      else
      if (appendage_cnt == 1 && attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType())
        outs = appendage.validateWithChase(transaction);
      else
        appendage.validate(transaction);
    }
    long minimumFeeANNIES = transaction.getType().minimumFeeANNIES(blockchain.getHeight(), transaction);
    if (transaction.getFeeANNIES() < minimumFeeANNIES) {
      throw new LegacyException.NotCurrentlyValidException(String.format("Transaction fee %d less than minimum fee %d at height %d",
              transaction.getFeeANNIES(), minimumFeeANNIES, blockchain.getHeight()));
    }
    return outs;
  }
    
  /**
   * GCO and GMO return true with no balance change. Any other transaction returns false when its
   * sender account is missing; otherwise the result comes from the type's own balance rule.
   */
  @Override
  public boolean applyUnconfirmedBalanceChanges(Transaction transaction) {
      
    // GCO and GMO transactions have no sender account to charge
      
    if (ANNE.isGCO(transaction) || ANNE.isGMO(transaction)) {
        
        return true;
        
    } 
    else {
    
        Account senderAccount = accountService.getAccount(transaction.getSenderId());
        return senderAccount != null && transaction.getType().applyUnconfirmedBalanceChanges(transaction, senderAccount);        
        
    }
  }

  /**
   * Applies the sender key and then each appendage. For GCO and GMO the sender stays null, and the
   * appendages receive null as the sender account.
   */
  @Override
  public void apply(Transaction transaction, int height) {

    Account senderAccount = null;

    if (ANNE.isGCO(transaction) || ANNE.isGMO(transaction)) {
        
        // no sender account for GCO and GMO transactions
        
    } 
    else {
    
      senderAccount = accountService.getAccount(transaction.getSenderId());
      // Records the sender's public key at the transaction's height before any appendage runs.
      senderAccount.apply(transaction.getSenderPublicKey(), transaction.getHeight());
    }
    
    // The recipient is created if it does not exist yet, so applying a transaction can add a new
    // account.
    Account recipientAccount = accountService.getOrAddAccount(transaction.getRecipientId());

    for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
      appendage.apply(transaction, senderAccount, recipientAccount, height);
    }
  }

  /**
   * This method has no GCO or GMO branch, so the type's undo receives whatever the lookup returns,
   * which can be null for a sender with no account.
   */
  @Override
  public void undoUnconfirmed(Transaction transaction) {
    Account senderAccount = accountService.getAccount(transaction.getSenderId());
    transaction.getType().undoUnconfirmed(transaction, senderAccount);
  }
}
