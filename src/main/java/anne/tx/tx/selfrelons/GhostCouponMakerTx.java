/*
 * Validates and applies a self-relon transaction that locks part of the sent amount into a ghost
 * coupon keyed by a hash string. validateAttachment checks fields, fee and balance, the coupon
 * amount and hash uniqueness first. Once the transaction is signed, it also checks that the
 * declared outputs split the amount between NID_GHOSTNET and NID_NUMESTONE_FUND. applyAttachment
 * recomputes the same split, records the coupon at the block height and moves the funds only if
 * recording succeeded. Both parsers bind the attachment to INSTANCE.
 */
package anne.tx.tx.selfrelons;

import anne.GHOSTNET.GHOST_COUPONS;
import anne.db.tables.records.NarrRecord;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Consts2;
import anne.utils.DBHelper;
import anne.utils.PayDataTools;
import anne.utils.SteelYard;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

public class GhostCouponMakerTx extends SelfRelonTx {

  /**
   * Single shared instance; both parseAttachment overloads pass it to SelfRelonAttachment, so
   * every parsed attachment reports this type.
   */
  public static final TransactionType INSTANCE = new GhostCouponMakerTx();
  /**
   * Value returned by getSubtype; it must differ from the sibling subtypes 16 and 15 defined in
   * the onboarder classes.
   */
  public static final byte GHOST_COUPON_MAKER_SUBTYPE = 17;


  @Override
  public byte getSubtype() {
    return GHOST_COUPON_MAKER_SUBTYPE;
  }


  @Override
  public String getDescription() {
    return "make a ghost coupon";
  }

  @Override
  public Collection<NarrRecord> validateAttachmentChase(Transaction transaction) throws LegacyException.ValidationException {
    // Sets the inherited flag for this validation only, then returns the inherited passthruOuts
    // collection; this method adds no checks of its own.
    passthruOuts = null;
    bDOINGCHASE = true;
    try {
      validateAttachment(transaction);
    } finally {
      bDOINGCHASE = false;
    }
    return passthruOuts;
  }

  @Override
  public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {

    SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();

    if (relon.getType() != 7) {
      throw new AnneException.WrongRelonDimension("Ghost Coupon Maker is in the SYS MSG dimension");
    }

    long senderId = transaction.getSenderId();
    Account senderAccount = Account.getAccount(senderId);

    // Account.getAccount gives null for an id with no account, so an unregistered sender is
    // rejected before its balance is read.
    if (senderAccount == null) {
      throw new AnneException.UnknownNeuron("sender " +senderId+ " is an unknown neuron");
    }

    long have_funds = senderAccount.getBalanceANNIES();
    long amountANNIES = transaction.getAmountANNIES();
    long mining_fee_paid = transaction.getFeeANNIES();

    byte to_type = relon.getToType();
    if (to_type != 7) {
      throw new AnneException.MalformedRelon("TO_TYPE_STRING must be used to make a GHOST COUPON");
    }

    long reln = relon.getReln();
    if (reln != Consts2.NID_MAKE_GHOST_COUPON) {
      throw new AnneException.RESERVED_RELN("NID_MAKE_GHOST_COUPON must be the relon.");
    }

    // The fee is taken out of the transaction amount, not added on top of it. applyAttachment
    // repeats the same 17, so the two values must be kept equal.
    int ghost_coupon_maker_fee = 17;
    // feeAndBalance returns its failure instead of throwing it; null means funds and fees passed.
    AnneException invalid = ANNEValidation.feeAndBalance(have_funds, amountANNIES, mining_fee_paid, ghost_coupon_maker_fee, to_type);
    if (invalid != null) {
      throw invalid;
    }

    String hash = relon.getTo();
    // Same return-an-exception pattern; the dimension passed here matches the type already
    // required above.
    AnneException malformed = ANNEValidation.validateRelonConformity((byte) 7, reln, to_type, hash);
    if (malformed != null) {
      throw malformed;
    }

    // Worked example: an amount of 1017 leaves 1000 here, and 1000 must then be one of the amounts
    // GHOST_COUPONS accepts.
    long annies_for_coupon = amountANNIES - ghost_coupon_maker_fee;
    boolean valid_amount = GHOST_COUPONS.isValidAmount(annies_for_coupon);
    if (!valid_amount) {
      throw new AnneException.GenProtocolRuleBreak("invalid amount " + annies_for_coupon + " (after fee).  Must be " + GHOST_COUPONS.valid_amts_str);
    }

    // A hash can back only one coupon, so a second maker using an existing hash is refused.
    boolean hashIsFree = GHOST_COUPONS.hashIsFree(hash);
    if (!hashIsFree) {
      throw new AnneException.GenProtocolRuleBreak("That coupon hash already exists on-chain");
    }


    // The output audit runs only on signed transactions; unsigned ones stop after the field checks
    // above.
    if (transaction.getSignature() != null) {
      long txid = transaction.getId();
      // A transaction id already stored returns early and skips the recipient audit below.
      if (DBHelper.txidExists(txid)) return;

      // the outputs must exactly match the relon's recipients
      Collection<Map.Entry<String, Long>> recipients_manual_audit = PayDataTools.empty();
      // The expected outputs sum to the full amount. With 1017 sent, 1000 goes to NID_GHOSTNET and
      // 17 to NID_NUMESTONE_FUND, and the relon's recipients must match exactly.
      PayDataTools.addRecipient(recipients_manual_audit, Consts2.NID_GHOSTNET, annies_for_coupon);
      PayDataTools.addRecipient(recipients_manual_audit, Consts2.NID_NUMESTONE_FUND, ghost_coupon_maker_fee);

      // Returns a description of the first mismatch, or null when the lists agree.
      String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon.getRecipients());

      if (bad != null) {
        throw new AnneException.WrongNeuronFeeRecipient(bad);
      }

    }
  }

  @Override
  protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {

    SelfRelonAttachment selfrelon = (SelfRelonAttachment) transaction.getAttachment();

    int ghost_coupon_maker_fee = 17;
    // Derived the same way as in validateAttachment, so the recorded coupon value equals the
    // amount that was validated.
    long annies_for_coupon = transaction.getAmountANNIES() - ghost_coupon_maker_fee;
    System.out.println("(applyAttachment ghostCouponMakerTx) annies_for_coupon:" +annies_for_coupon);
    // The coupon is keyed by the relon's getToS string at the current height.
    Boolean made_it = GHOST_COUPONS.makeGhostCoupon(height, selfrelon.getToS(), annies_for_coupon);

    // Funds move only when the coupon was recorded; on failure this method leaves the full amount
    // where it was.
    if (made_it) {
      SteelYard.moveSelfRelonFunds(selfrelon, transaction.getAmountANNIES());
    }
  }


  @Override
  public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
    return new SelfRelonAttachment(buffer, transactionVersion, INSTANCE);
  }

  @Override
  protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
    return new SelfRelonAttachment(attachmentData, INSTANCE);
  }

}
