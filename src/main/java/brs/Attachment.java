/*
 * Defines transaction attachments, the typed part of a transaction whose validation and
 * application are handed to its TransactionType. AbstractAttachment passes each way of building an
 * attachment (bytes with a transaction version, JSON, a version byte, or a blockchain height) to
 * Appendix.AbstractAppendix. It routes validate and apply to the type. validateWithChase picks a
 * concrete self or child relon transaction type by type and subtype so records come back.
 * EmptyAttachment is a zero-size attachment that accepts any transaction version, and
 * ORDINARY_PAYMENT and ARBITRARY_MESSAGE are shared instances of it.
 */
package brs;

import anne.db.tables.records.NarrRecord;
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
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.tx.tx.selfrelons.PDNResponseTX;
import anne.tx.tx.selfrelons.SelfRelonTx;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Collection;

public interface Attachment extends Appendix {

  /**
   * The returned type decides how this attachment is validated and applied.
   */
  TransactionType getTransactionType();

  abstract class AbstractAttachment extends Appendix.AbstractAppendix implements Attachment {

    protected AbstractAttachment(ByteBuffer buffer, byte transactionVersion) {
      super(buffer, transactionVersion);
    }

    protected AbstractAttachment(JsonObject attachmentData) {
      super(attachmentData);
    }

    protected AbstractAttachment(byte version) {
      super(version);
    }

    protected AbstractAttachment(int blockchainHeight) {
      super(blockchainHeight);
    }

    /**
     * Being final, validation always goes through the transaction type, and no attachment can
     * replace it.
     */
    @Override
    public final void validate(Transaction transaction)
            throws LegacyException.ValidationException {
      getTransactionType().validateAttachment(transaction);
    }

    /**
     * Always returns null whatever the transaction, so callers must handle a null result.
     */
    public final JsonObject validateAttachmentUseExtras(Transaction transaction)
            throws LegacyException.ValidationException {

      getTransactionType();
      return null;
    }

    /**
     * Dispatches validation to the concrete self or child relon transaction type by subtype;
     * any other transaction type gets the standard attachment validation.
     *
     * @param transaction the transaction to validate
     * @return the records produced by the relon validation, or null for other transaction types
     * @throws LegacyException.ValidationException if validation fails
     */
    @Override
    public final Collection<NarrRecord>
    validateWithChase(Transaction transaction)
            throws LegacyException.ValidationException {

      // tt is this attachment's own type, while the branch below is chosen by the type of the
      // attachment carried by the transaction. Each cast assumes tt is the class registered for
      // that subtype, and a mismatch throws ClassCastException.
      TransactionType tt = getTransactionType();
      byte subtype = tt.getSubtype();
      Attachment attachment = transaction.getAttachment();

      // For example, a self relon transaction with subtype 5 is cast to BountyClaimTx, and one
      // with subtype 18 to AnnexNeuronTx.
      if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) {
        if (subtype == (byte) 3) {
          MakeKeylessNeuronTx srt = (MakeKeylessNeuronTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 1) {
          MakeGlobalTx srt = (MakeGlobalTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 4) {
          AnjInviteRespTx srt = (AnjInviteRespTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 5) {
          BountyClaimTx srt = (BountyClaimTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 6) {
          AnorgVoteCallTx srt = (AnorgVoteCallTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 9) {
          ASDFSelfTriggerTx srt = (ASDFSelfTriggerTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 16) {
          GhostCouponOnboarderTx srt = (GhostCouponOnboarderTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 17) {
          GhostCouponMakerTx srt = (GhostCouponMakerTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 18) {
          AnnexNeuronTx srt = (AnnexNeuronTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 0) {
          SelfRelonTx srt = (SelfRelonTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else {
          SelfRelonTx srt = (SelfRelonTx) tt;
          return srt.validateAttachmentChase(transaction);
        }
      } else if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {
        // Child subtype 18 is ASDFMakeYesNoRiskTx; subtype 7 reaches AddBoostiesTx.
        if (subtype == (byte) 3) {
          MakeGlobalLocationTx srt = (MakeGlobalLocationTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 7) {
          AddBoostiesTx srt = (AddBoostiesTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 18) {
          ASDFMakeYesNoRiskTx srt = (ASDFMakeYesNoRiskTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 19) {
          ASDFTakeYesNoRiskTx srt = (ASDFTakeYesNoRiskTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 8) {
          PDNResponseTX srt = (PDNResponseTX) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 9) {
          RevealPDNTx srt = (RevealPDNTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 10) {
          AnjucatorInviteTx srt = (AnjucatorInviteTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 12) {
          ASDFChildTriggerTx srt = (ASDFChildTriggerTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 13) {
          AnndleEditTx srt = (AnndleEditTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 14) {
          MakeSubAnndleTx srt = (MakeSubAnndleTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 17) {
          MergeRequestTx srt = (MergeRequestTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else if (subtype == (byte) 0) {
          ChildRelonTx srt = (ChildRelonTx) tt;
          return srt.validateAttachmentChase(transaction);
        } else {
          ChildRelonTx srt = (ChildRelonTx) tt;
          return srt.validateAttachmentChase(transaction);
        }
      } else {
        // Transaction types outside the two relon families get the standard validation, and the
        // method returns null for them, with no records.
        getTransactionType().validateAttachment(transaction);
      }
      return null;
    }

    /**
     * Final so applying a transaction always runs its type's apply with the same sender, recipient
     * and height.
     */
    @Override
    public final void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
      getTransactionType().apply(transaction, senderAccount, recipientAccount, height);
    }
  }

  /**
   * An attachment that holds no data: it is built at version 0, writes no bytes or JSON, and
   * accepts every transaction version.
   */
  abstract class EmptyAttachment extends AbstractAttachment {

    /**
     * The private constructor limits subclasses to those declared inside this interface, such as
     * the two constants below.
     */
    private EmptyAttachment() {
      super((byte) 0);
    }

    @Override
    protected final int getMySize() {
      return 0;
    }

    @Override
    protected final void putMyBytes(ByteBuffer buffer) {
    }

    @Override
    protected final void putMyJSON(JsonObject json) {
    }

    @Override
    final boolean verifyVersion(byte transactionVersion) {
      return true;
    }
  }

  /**
   * One shared instance serves every ordinary payment because it holds no per-transaction state.
   */
  EmptyAttachment ORDINARY_PAYMENT = new EmptyAttachment() {

    @Override
    protected String getAppendixName() {
      return "OrdinaryPayment";
    }

    @Override
    public TransactionType getTransactionType() {
      return TransactionType.Payment.ORDINARY;
    }

  };

  /**
   * Shared stateless instance for arbitrary messages; any message content lives outside this
   * attachment, since it stores nothing.
   */
  EmptyAttachment ARBITRARY_MESSAGE = new EmptyAttachment() {

    @Override
    protected String getAppendixName() {
      return "ArbitraryMessage";
    }

    @Override
    public TransactionType getTransactionType() {
      return TransactionType.Messaging.ARBITRARY_MESSAGE;
    }

  };

}
