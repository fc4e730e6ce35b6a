/*
 * Keeps transactions in the table transaction, one row each: the fields of the transaction's
 * bytes in their own columns, the block it is in, and the attachment with its appendices as the
 * bytes they write (getAttachmentBytes), with one flag column per kind of appendix. A stored row
 * is turned back into a Transaction by its type reading those bytes again.
 */
package brs.db.sql;

import anne.db.tables.records.TransactionRecord;
import brs.Appendix;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.TransactionDb;
import brs.util.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractList;
import java.util.List;

import static anne.db.tables.Transaction.TRANSACTION;

public class SqlTransactionDb implements TransactionDb {

  // the appendix flag bits of a transaction's bytes
  private static final int FLAG_MESSAGE = 1;
  private static final int FLAG_ENCRYPTED_MESSAGE = 2;
  private static final int FLAG_PUBLIC_KEY_ANNOUNCEMENT = 4;
  private static final int FLAG_ENCRYPT_TO_SELF_MESSAGE = 8;

  @Override
  public Transaction findTransaction(long transactionId) {
    TransactionRecord record = Db.useDSLContext(ctx -> ctx.selectFrom(TRANSACTION)
        .where(TRANSACTION.ID.eq(transactionId)).fetchOne());
    return record == null ? null : loadTransaction(record);
  }

  @Override
  public boolean hasTransaction(long transactionId) {
    return Db.useDSLContext(ctx -> ctx.fetchExists(TRANSACTION, TRANSACTION.ID.eq(transactionId)));
  }

  /**
   * The block's transactions in block order. The rows are read at once, but each is turned into a
   * Transaction only when first asked for: the last block is loaded at boot, before the network's
   * transaction types are registered.
   */
  @Override
  public List<Transaction> findBlockTransactions(long blockId) {
    List<TransactionRecord> records = Db.useDSLContext(ctx -> ctx.selectFrom(TRANSACTION)
        .where(TRANSACTION.BLOCK_ID.eq(blockId)).orderBy(TRANSACTION.BLOCK_INDEX).fetch());
    Transaction[] transactions = new Transaction[records.size()];
    return new AbstractList<Transaction>() {
      @Override
      public Transaction get(int index) {
        if (transactions[index] == null) {
          transactions[index] = loadTransaction(records.get(index));
        }
        return transactions[index];
      }

      @Override
      public int size() {
        return transactions.length;
      }
    };
  }

  /** The attachment and appendices as they appear in the transaction's bytes; null when empty. */
  public static byte[] getAttachmentBytes(Transaction transaction) {
    int size = 0;
    for (Appendix appendage : transaction.getAppendages()) {
      size += appendage.getSize();
    }
    if (size == 0) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    for (Appendix appendage : transaction.getAppendages()) {
      appendage.putBytes(buffer);
    }
    return buffer.array();
  }

  @Override
  public void saveTransactions(List<Transaction> transactions) {
    if (transactions.isEmpty()) {
      return;
    }
    Db.useDSLContext(ctx -> {
      int index = 0;
      for (Transaction transaction : transactions) {
        boolean hasMessage = false;
        boolean hasEncryptedMessage = false;
        boolean hasPublicKeyAnnouncement = false;
        boolean hasEncryptToSelfMessage = false;
        for (Appendix appendage : transaction.getAppendages()) {
          hasMessage |= appendage instanceof Appendix.Message;
          hasEncryptedMessage |= appendage instanceof Appendix.EncryptedMessage;
          hasPublicKeyAnnouncement |= appendage instanceof Appendix.PublicKeyAnnouncement;
          hasEncryptToSelfMessage |= appendage instanceof Appendix.EncryptToSelfMessage;
        }
        String referencedFullHash = transaction.getReferencedTransactionFullHash();
        ctx.insertInto(TRANSACTION)
            .set(TRANSACTION.ID, transaction.getId())
            .set(TRANSACTION.DEADLINE, transaction.getDeadline())
            .set(TRANSACTION.SENDER_PUBLIC_KEY, transaction.getSenderPublicKey())
            .set(TRANSACTION.RECIPIENT_ID, transaction.getRecipientId() == 0 ? null : transaction.getRecipientId())
            .set(TRANSACTION.AMOUNT, transaction.getAmountANNIES())
            .set(TRANSACTION.FEE, transaction.getFeeANNIES())
            .set(TRANSACTION.REFERENCED_TRANSACTION_FULLHASH, referencedFullHash == null ? null : Convert.parseHexString(referencedFullHash))
            .set(TRANSACTION.HEIGHT, transaction.getHeight())
            .set(TRANSACTION.BLOCK_ID, transaction.getBlockId())
            .set(TRANSACTION.BLOCK_INDEX, index++)
            .set(TRANSACTION.SIGNATURE, transaction.getSignature())
            .set(TRANSACTION.TIMESTAMP, transaction.getTimestamp())
            .set(TRANSACTION.TYPE, transaction.getType().getType())
            .set(TRANSACTION.SUBTYPE, transaction.getType().getSubtype())
            .set(TRANSACTION.SENDER_ID, transaction.getSenderId())
            .set(TRANSACTION.BLOCK_TIMESTAMP, transaction.getBlockTimestamp())
            .set(TRANSACTION.FULL_HASH, Convert.parseHexString(transaction.getFullHash()))
            .set(TRANSACTION.VERSION, transaction.getVersion())
            .set(TRANSACTION.ATTACHMENT_BYTES, getAttachmentBytes(transaction))
            .set(TRANSACTION.HAS_MESSAGE, hasMessage)
            .set(TRANSACTION.HAS_ENCRYPTED_MESSAGE, hasEncryptedMessage)
            .set(TRANSACTION.HAS_PUBLIC_KEY_ANNOUNCEMENT, hasPublicKeyAnnouncement)
            .set(TRANSACTION.HAS_ENCRYPTTOSELF_MESSAGE, hasEncryptToSelfMessage)
            .set(TRANSACTION.EC_BLOCK_HEIGHT, transaction.getECBlockHeight())
            .set(TRANSACTION.EC_BLOCK_ID, transaction.getECBlockId())
            .execute();
      }
    });
  }

  static Transaction loadTransaction(TransactionRecord record) {
    try {
      byte version = record.getVersion();
      TransactionType transactionType = TransactionType.findTransactionType(record.getType(), record.getSubtype());
      if (transactionType == null) {
        throw new LegacyException.NotValidException("Unknown transaction type " + record.getType() + " subtype " + record.getSubtype());
      }
      byte[] attachmentBytes = record.getAttachmentBytes();
      ByteBuffer buffer = ByteBuffer.wrap(attachmentBytes == null ? new byte[0] : attachmentBytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      byte[] referencedFullHash = record.getReferencedTransactionFullhash();
      Transaction.Builder builder = new Transaction.Builder(version, record.getSenderPublicKey(),
          record.getAmount(), record.getFee(), record.getTimestamp(), record.getDeadline(),
          transactionType.parseAttachment(buffer, version))
          .referencedTransactionFullHash(referencedFullHash == null ? null : Convert.toHexString(referencedFullHash))
          .signature(record.getSignature())
          .blockId(record.getBlockId())
          .height(record.getHeight())
          .blockTimestamp(record.getBlockTimestamp());
      if (record.getRecipientId() != null) {
        builder.recipientId(record.getRecipientId());
      }
      if (record.getEcBlockHeight() != null) {
        builder.ecBlockHeight(record.getEcBlockHeight());
      }
      if (record.getEcBlockId() != null) {
        builder.ecBlockId(record.getEcBlockId());
      }
      int flags = (record.getHasMessage() ? FLAG_MESSAGE : 0)
          | (record.getHasEncryptedMessage() ? FLAG_ENCRYPTED_MESSAGE : 0)
          | (record.getHasPublicKeyAnnouncement() ? FLAG_PUBLIC_KEY_ANNOUNCEMENT : 0)
          | (record.getHasEncrypttoselfMessage() ? FLAG_ENCRYPT_TO_SELF_MESSAGE : 0);
      transactionType.parseAppendices(builder, flags, version, buffer);
      return builder.build();
    } catch (LegacyException.ValidationException e) {
      throw new IllegalStateException("Stored transaction " + Convert.toUnsignedLong(record.getId()) + " cannot be read: " + e.getMessage(), e);
    }
  }
}
