/*
 * The kinds of transaction the chain knows, keyed by a type byte and a subtype byte. Payments and
 * plain messages are built in; the network parameters add the self relon and child relon
 * subtypes through adjustTransactionTypes. A type parses its attachment from bytes or JSON,
 * validates it, and moves balances: the sender's unconfirmed balance is reserved when a
 * transaction enters the pool, and amount and fee leave the sender's balance when it is applied in
 * a block, before the type's own effects run.
 */
package brs;

import anne.net.NetworkParameters;

import brs.services.AccountService;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class TransactionType {

  /** The service every balance change and account lookup goes through, set once by init. */
  static AccountService accountService;

  /** A transaction type byte; equal bytes are the same type. */
  public static final class Type {

    private final byte type;

    private Type(byte type) {
      this.type = type;
    }

    public byte getType() {
      return type;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Type && ((Type) o).type == type;
    }

    @Override
    public int hashCode() {
      return type;
    }
  }

  public static final Type TYPE_PAYMENT = new Type((byte) 0);
  public static final Type TYPE_MESSAGING = new Type((byte) 1);
  public static final Type TYPE_ANNE_SELF_RELON = new Type((byte) 2);
  public static final Type TYPE_ANNE_CHILD_RELON = new Type((byte) 3);

  private static final byte SUBTYPE_PAYMENT_ORDINARY = 0;
  private static final byte SUBTYPE_MESSAGING_ARBITRARY_MESSAGE = 0;

  /**
   * The table of types, built on first use: built while TransactionType itself initialises, it
   * would meet Payment and Messaging half made.
   */
  private static final class Table {

    private static final Map<Type, Map<Byte, TransactionType>> TRANSACTION_TYPES = new HashMap<>();

    static {
      Map<Byte, TransactionType> paymentTypes = new HashMap<>();
      paymentTypes.put(SUBTYPE_PAYMENT_ORDINARY, Payment.ORDINARY);
      TRANSACTION_TYPES.put(TYPE_PAYMENT, paymentTypes);

      Map<Byte, TransactionType> messagingTypes = new HashMap<>();
      messagingTypes.put(SUBTYPE_MESSAGING_ARBITRARY_MESSAGE, Messaging.ARBITRARY_MESSAGE);
      TRANSACTION_TYPES.put(TYPE_MESSAGING, messagingTypes);
    }
  }

  public static void init(AccountService accountService) {
    TransactionType.accountService = accountService;
  }

  /** Lets the network add its own types and subtypes to the table. */
  public static void setNetworkParameters(NetworkParameters networkParameters) {
    networkParameters.adjustTransactionTypes(Table.TRANSACTION_TYPES);
  }

  /** Null for a pair nobody registered. */
  public static TransactionType findTransactionType(byte type, byte subtype) {
    Map<Byte, TransactionType> subtypes = Table.TRANSACTION_TYPES.get(new Type(type));
    return subtypes == null ? null : subtypes.get(subtype);
  }

  /**
   * The least fee a type asks for: a constant part, plus appendagesFee annies for each byte of
   * attachment and appendices.
   */
  public static final class Fee {

    private final long constantFee;
    private final long appendagesFee;

    public Fee(long constantFee, long appendagesFee) {
      this.constantFee = constantFee;
      this.appendagesFee = appendagesFee;
    }

    public long getConstantFee() {
      return constantFee;
    }

    public long getAppendagesFee() {
      return appendagesFee;
    }
  }

  private static final Fee BASELINE_FEE = new Fee(100L, 0L);

  public abstract byte getType();

  public abstract byte getSubtype();

  public abstract String getDescription();

  public abstract Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException;

  protected abstract Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException;

  public abstract void validateAttachment(Transaction transaction) throws LegacyException.ValidationException;

  /** False when the attachment cannot take its share of the sender's unconfirmed balance. */
  protected abstract boolean applyAttachmentUnconfirmed(Transaction transaction, Account senderAccount);

  protected abstract void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height);

  protected abstract void undoAttachmentUnconfirmed(Transaction transaction, Account senderAccount);

  public abstract boolean hasRecipient();

  /** True for types whose funds go to payees named inside the attachment. */
  public boolean isIndirect() {
    return false;
  }

  public boolean isSigned() {
    return true;
  }

  public Fee getBaselineFee(int height) {
    return BASELINE_FEE;
  }

  public long minimumFeeANNIES(int height, Transaction transaction) {
    Fee fee = getBaselineFee(height);
    return Convert.safeAdd(fee.getConstantFee(), fee.getAppendagesFee() * transaction.getAppendagesSize());
  }

  /**
   * Reads the appendices whose flag bits are set, in bit order: message (1), encrypted message
   * (2), public key announcement (4), message encrypted to self (8). A type may read fewer.
   */
  public void parseAppendices(Transaction.Builder builder, int flags, byte version, ByteBuffer buffer) throws LegacyException.ValidationException {
    if ((flags & 1) != 0) {
      builder.message(new Appendix.Message(buffer, version));
    }
    if ((flags & 2) != 0) {
      builder.encryptedMessage(new Appendix.EncryptedMessage(buffer, version));
    }
    if ((flags & 4) != 0) {
      builder.publicKeyAnnouncement(new Appendix.PublicKeyAnnouncement(buffer, version));
    }
    if ((flags & 8) != 0) {
      builder.encryptToSelfMessage(new Appendix.EncryptToSelfMessage(buffer, version));
    }
  }

  /**
   * Reserves amount plus fee on the sender's unconfirmed balance; nothing is reserved when the
   * balance is short or the attachment refuses.
   */
  public final boolean applyUnconfirmedBalanceChanges(Transaction transaction, Account senderAccount) {
    long totalAmountANNIES = Convert.safeAdd(transaction.getAmountANNIES(), transaction.getFeeANNIES());
    if (senderAccount.getUnconfirmedBalanceANNIES() < totalAmountANNIES) {
      return false;
    }
    accountService.addToUnconfirmedBalanceANNIES(senderAccount, -totalAmountANNIES);
    if (!applyAttachmentUnconfirmed(transaction, senderAccount)) {
      accountService.addToUnconfirmedBalanceANNIES(senderAccount, totalAmountANNIES);
      return false;
    }
    return true;
  }

  /**
   * Takes amount and fee from the sender's balance (its unconfirmed balance was reserved when the
   * transaction entered the pool), then runs the type's own effects. The onboarding relons have
   * no sender account yet and pass none.
   */
  public final void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
    if (senderAccount != null) {
      long totalAmountANNIES = Convert.safeAdd(transaction.getAmountANNIES(), transaction.getFeeANNIES());
      accountService.addToBalanceANNIES(senderAccount, -totalAmountANNIES);
    }
    applyAttachment(transaction, senderAccount, recipientAccount, height);
  }

  public final void undoUnconfirmed(Transaction transaction, Account senderAccount) {
    undoAttachmentUnconfirmed(transaction, senderAccount);
    accountService.addToUnconfirmedBalanceANNIES(senderAccount,
        Convert.safeAdd(transaction.getAmountANNIES(), transaction.getFeeANNIES()));
  }

  /**
   * Runs when the grace period after the transaction's block ends. Payments and messages have no
   * deferred effects; the relon types override it.
   */
  public void gracePeriodFINAL(Transaction transaction, int height) {
    // payments and messages change nothing at the end of the grace period
  }

  public abstract static class Payment extends TransactionType {

    private Payment() {
    }

    @Override
    public final byte getType() {
      return TYPE_PAYMENT.getType();
    }

    @Override
    protected final boolean applyAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {
      return true;
    }

    @Override
    protected final void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
      accountService.addToBalanceAndUnconfirmedBalanceANNIES(recipientAccount, transaction.getAmountANNIES());
    }

    @Override
    protected final void undoAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {
      // a payment reserves nothing beyond amount and fee
    }

    @Override
    public final boolean hasRecipient() {
      return true;
    }

    /** Sends a positive amount to one recipient. */
    public static final TransactionType ORDINARY = new Payment() {

      @Override
      public final byte getSubtype() {
        return SUBTYPE_PAYMENT_ORDINARY;
      }

      @Override
      public String getDescription() {
        return "Ordinary Payment";
      }

      @Override
      public Attachment.EmptyAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) {
        return Attachment.ORDINARY_PAYMENT;
      }

      @Override
      protected Attachment.EmptyAttachment parseAttachment(JsonObject attachmentData) {
        return Attachment.ORDINARY_PAYMENT;
      }

      @Override
      public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (transaction.getAmountANNIES() <= 0) {
          throw new LegacyException.NotValidException("Invalid ordinary payment amount " + transaction.getAmountANNIES());
        }
        if (transaction.getRecipientId() == 0) {
          throw new LegacyException.NotValidException("An ordinary payment needs a recipient");
        }
      }
    };
  }

  public abstract static class Messaging extends TransactionType {

    private Messaging() {
    }

    @Override
    public final byte getType() {
      return TYPE_MESSAGING.getType();
    }

    @Override
    protected final boolean applyAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {
      return true;
    }

    @Override
    protected final void undoAttachmentUnconfirmed(Transaction transaction, Account senderAccount) {
      // a message reserves nothing beyond its fee
    }

    /** A message carrying no amount; its content is the transaction's message appendix. */
    public static final TransactionType ARBITRARY_MESSAGE = new Messaging() {

      @Override
      public final byte getSubtype() {
        return SUBTYPE_MESSAGING_ARBITRARY_MESSAGE;
      }

      @Override
      public String getDescription() {
        return "Arbitrary Message";
      }

      @Override
      public Attachment.EmptyAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) {
        return Attachment.ARBITRARY_MESSAGE;
      }

      @Override
      protected Attachment.EmptyAttachment parseAttachment(JsonObject attachmentData) {
        return Attachment.ARBITRARY_MESSAGE;
      }

      @Override
      public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (transaction.getAmountANNIES() != 0) {
          throw new LegacyException.NotValidException("An arbitrary message carries no amount");
        }
        if (transaction.getMessage() == null) {
          throw new LegacyException.NotValidException("An arbitrary message needs a message");
        }
      }

      @Override
      protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        // the message appendix is the whole content; no balance moves
      }

      @Override
      public boolean hasRecipient() {
        return true;
      }
    };
  }
}
