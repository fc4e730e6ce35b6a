/*
 * A signed transfer of value or data. Its bytes, little endian, are: type, subtype, version,
 * timestamp (int), deadline in minutes (short), sender public key (32), recipient id, amount and
 * fee in annies (longs), referenced transaction full hash (32, zeros for none), signature (64,
 * zeros while unsigned), appendix flags (int), EC block height (int) and EC block id (long),
 * followed by the attachment and the appendices the flags name. The signature covers these bytes
 * with the signature zeroed. The full hash is SHA-256 over the unsigned bytes and the SHA-256 of
 * the signature; the id is the full hash's first eight bytes. Peers exchange transactions as the
 * JSON of getJsonObject.
 */
package brs;

import anne.Block;
import anne.crypto.Crypto;

import brs.util.Convert;
import brs.util.JSON;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Transaction {

  private static final int PUBLIC_KEY_LENGTH = 32;
  private static final int HASH_LENGTH = 32;
  private static final int SIGNATURE_LENGTH = 64;
  private static final int SIGNATURE_OFFSET = 1 + 1 + 1 + 4 + 2 + PUBLIC_KEY_LENGTH + 8 + 8 + 8 + HASH_LENGTH;
  private static final int BASE_LENGTH = SIGNATURE_OFFSET + SIGNATURE_LENGTH + 4 + 4 + 8;

  private static final int FLAG_MESSAGE = 1;
  private static final int FLAG_ENCRYPTED_MESSAGE = 2;
  private static final int FLAG_PUBLIC_KEY_ANNOUNCEMENT = 4;
  private static final int FLAG_ENCRYPT_TO_SELF_MESSAGE = 8;

  public static class Builder {

    private final byte version;
    private final byte[] senderPublicKey;
    private final long amountANNIES;
    private final long feeANNIES;
    private final int timestamp;
    private final short deadline;
    private final Attachment.AbstractAttachment attachment;

    private long recipientId;
    private String referencedTransactionFullHash;
    private byte[] signature;
    private Appendix.Message message;
    private Appendix.EncryptedMessage encryptedMessage;
    private Appendix.PublicKeyAnnouncement publicKeyAnnouncement;
    private Appendix.EncryptToSelfMessage encryptToSelfMessage;
    private int ecBlockHeight;
    private long ecBlockId;
    private int height = -1;
    private long blockId;
    private int blockTimestamp = -1;

    public Builder(byte version, byte[] senderPublicKey, long amountANNIES, long feeANNIES, int timestamp, short deadline, Attachment attachment) {
      this.version = version;
      this.senderPublicKey = senderPublicKey;
      this.amountANNIES = amountANNIES;
      this.feeANNIES = feeANNIES;
      this.timestamp = timestamp;
      this.deadline = deadline;
      this.attachment = (Attachment.AbstractAttachment) attachment;
    }

    public Transaction build() throws LegacyException.NotValidException {
      return new Transaction(this);
    }

    /** Null means no recipient, stored as 0. */
    public Builder recipientId(Long recipientId) {
      this.recipientId = recipientId == null ? 0L : recipientId;
      return this;
    }

    public Builder referencedTransactionFullHash(String referencedTransactionFullHash) {
      this.referencedTransactionFullHash = referencedTransactionFullHash;
      return this;
    }

    public Builder message(Appendix.Message message) {
      this.message = message;
      return this;
    }

    public Builder encryptedMessage(Appendix.EncryptedMessage encryptedMessage) {
      this.encryptedMessage = encryptedMessage;
      return this;
    }

    public Builder publicKeyAnnouncement(Appendix.PublicKeyAnnouncement publicKeyAnnouncement) {
      this.publicKeyAnnouncement = publicKeyAnnouncement;
      return this;
    }

    public Builder encryptToSelfMessage(Appendix.EncryptToSelfMessage encryptToSelfMessage) {
      this.encryptToSelfMessage = encryptToSelfMessage;
      return this;
    }

    public Builder signature(byte[] signature) {
      this.signature = signature;
      return this;
    }

    public Builder ecBlockHeight(int ecBlockHeight) {
      this.ecBlockHeight = ecBlockHeight;
      return this;
    }

    public Builder ecBlockId(long ecBlockId) {
      this.ecBlockId = ecBlockId;
      return this;
    }

    /** For a transaction already in a block. */
    public Builder height(int height) {
      this.height = height;
      return this;
    }

    public Builder blockId(long blockId) {
      this.blockId = blockId;
      return this;
    }

    public Builder blockTimestamp(int blockTimestamp) {
      this.blockTimestamp = blockTimestamp;
      return this;
    }
  }

  private final byte version;
  private final TransactionType type;
  private final int timestamp;
  private final short deadline;
  private final byte[] senderPublicKey;
  private final long recipientId;
  private final long amountANNIES;
  private final long feeANNIES;
  private final String referencedTransactionFullHash;
  private final Attachment.AbstractAttachment attachment;
  private final Appendix.Message message;
  private final Appendix.EncryptedMessage encryptedMessage;
  private final Appendix.PublicKeyAnnouncement publicKeyAnnouncement;
  private final Appendix.EncryptToSelfMessage encryptToSelfMessage;
  private final List<Appendix.AbstractAppendix> appendages;
  private final int appendagesSize;
  private final int ecBlockHeight;
  private final long ecBlockId;

  private volatile byte[] signature;
  private volatile long id;
  private volatile String fullHash;
  private volatile long senderId;
  private volatile int height;
  private volatile long blockId;
  private volatile int blockTimestamp;

  private Transaction(Builder builder) throws LegacyException.NotValidException {
    this.version = builder.version;
    this.timestamp = builder.timestamp;
    this.deadline = builder.deadline;
    this.senderPublicKey = builder.senderPublicKey;
    this.recipientId = builder.recipientId;
    this.amountANNIES = builder.amountANNIES;
    this.feeANNIES = builder.feeANNIES;
    this.referencedTransactionFullHash = builder.referencedTransactionFullHash;
    this.signature = builder.signature;
    this.attachment = builder.attachment;
    this.message = builder.message;
    this.encryptedMessage = builder.encryptedMessage;
    this.publicKeyAnnouncement = builder.publicKeyAnnouncement;
    this.encryptToSelfMessage = builder.encryptToSelfMessage;
    this.ecBlockHeight = builder.ecBlockHeight;
    this.ecBlockId = builder.ecBlockId;
    this.height = builder.height;
    this.blockId = builder.blockId;
    this.blockTimestamp = builder.blockTimestamp;

    if (attachment == null) {
      throw new LegacyException.NotValidException("A transaction needs an attachment");
    }
    this.type = attachment.getTransactionType();
    if (type == null) {
      throw new LegacyException.NotValidException("The attachment names no transaction type");
    }
    if (deadline < 1) {
      throw new LegacyException.NotValidException("Invalid deadline " + deadline);
    }
    if (feeANNIES < 0) {
      throw new LegacyException.NotValidException("Invalid fee " + feeANNIES);
    }
    if (amountANNIES < 0) {
      throw new LegacyException.NotValidException("Invalid amount " + amountANNIES);
    }
    if (senderPublicKey == null || senderPublicKey.length != PUBLIC_KEY_LENGTH) {
      throw new LegacyException.NotValidException("Invalid sender public key");
    }
    if (referencedTransactionFullHash != null && referencedTransactionFullHash.length() != 2 * HASH_LENGTH) {
      throw new LegacyException.NotValidException("Invalid referenced transaction full hash " + referencedTransactionFullHash);
    }
    if (signature != null && signature.length != SIGNATURE_LENGTH) {
      throw new LegacyException.NotValidException("Invalid signature length " + signature.length);
    }

    List<Appendix.AbstractAppendix> list = new ArrayList<>();
    list.add(attachment);
    if (message != null) {
      list.add(message);
    }
    if (encryptedMessage != null) {
      list.add(encryptedMessage);
    }
    if (publicKeyAnnouncement != null) {
      list.add(publicKeyAnnouncement);
    }
    if (encryptToSelfMessage != null) {
      list.add(encryptToSelfMessage);
    }
    int size = 0;
    for (Appendix.AbstractAppendix appendage : list) {
      if (!appendage.verifyVersion(version)) {
        throw new LegacyException.NotValidException("Invalid attachment version " + appendage.getVersion()
            + " for transaction version " + version);
      }
      size += appendage.getSize();
    }
    this.appendages = Collections.unmodifiableList(list);
    this.appendagesSize = size;
  }

  public byte getVersion() {
    return version;
  }

  public TransactionType getType() {
    return type;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public short getDeadline() {
    return deadline;
  }

  /** The last timestamp this transaction can still be included at. */
  public int getExpiration() {
    return timestamp + deadline * 60;
  }

  public byte[] getSenderPublicKey() {
    return senderPublicKey;
  }

  public long getSenderId() {
    if (senderId == 0) {
      senderId = Account.getId(senderPublicKey);
    }
    return senderId;
  }

  public long getRecipientId() {
    return recipientId;
  }

  public long getAmountANNIES() {
    return amountANNIES;
  }

  public long getFeeANNIES() {
    return feeANNIES;
  }

  public String getReferencedTransactionFullHash() {
    return referencedTransactionFullHash;
  }

  public int getECBlockHeight() {
    return ecBlockHeight;
  }

  public long getECBlockId() {
    return ecBlockId;
  }

  /** -1 while the transaction is in no block. */
  public int getHeight() {
    return height;
  }

  public long getBlockId() {
    return blockId;
  }

  public int getBlockTimestamp() {
    return blockTimestamp;
  }

  /** Records the block the transaction was included in. */
  public void setBlock(Block block) {
    this.blockId = block.getId();
    this.height = block.getHeight();
    this.blockTimestamp = block.getTimestamp();
  }

  public byte[] getSignature() {
    return signature;
  }

  public Attachment getAttachment() {
    return attachment;
  }

  public Appendix.Message getMessage() {
    return message;
  }

  public Appendix.PublicKeyAnnouncement getPublicKeyAnnouncement() {
    return publicKeyAnnouncement;
  }

  /** The attachment, then the appendices in flag order. */
  public List<Appendix.AbstractAppendix> getAppendages() {
    return appendages;
  }

  public int getAppendagesSize() {
    return appendagesSize;
  }

  public int getSize() {
    return BASE_LENGTH + appendagesSize;
  }

  public boolean hasId() {
    return id != 0;
  }

  /** Known once the transaction is signed. */
  public long getId() {
    if (id == 0) {
      if (signature == null) {
        throw new IllegalStateException("Transaction is not signed yet");
      }
      id = Convert.fullHashToId(getFullHash());
    }
    return id;
  }

  public String getStringId() {
    return Convert.toUnsignedLong(getId());
  }

  public String getFullHash() {
    if (fullHash == null) {
      if (signature == null) {
        throw new IllegalStateException("Transaction is not signed yet");
      }
      MessageDigest digest = Crypto.sha256();
      digest.update(getUnsignedBytes());
      fullHash = Convert.toHexString(digest.digest(Crypto.sha256().digest(signature)));
    }
    return fullHash;
  }

  public void sign(String secretPhrase) {
    if (signature != null) {
      throw new IllegalStateException("Transaction already signed");
    }
    signature = AnneCrypto.getInstance().sign(getUnsignedBytes(), secretPhrase);
  }

  public boolean verifySignature() {
    return signature != null
        && Boolean.TRUE.equals(AnneCrypto.getInstance().verify(signature, getUnsignedBytes(), senderPublicKey, true));
  }

  /** Which appendices follow the attachment: the bits parseAppendices reads. */
  public int getFlags() {
    int flags = 0;
    if (message != null) {
      flags |= FLAG_MESSAGE;
    }
    if (encryptedMessage != null) {
      flags |= FLAG_ENCRYPTED_MESSAGE;
    }
    if (publicKeyAnnouncement != null) {
      flags |= FLAG_PUBLIC_KEY_ANNOUNCEMENT;
    }
    if (encryptToSelfMessage != null) {
      flags |= FLAG_ENCRYPT_TO_SELF_MESSAGE;
    }
    return flags;
  }

  public byte[] getBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(getSize());
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(type.getType());
    buffer.put(type.getSubtype());
    buffer.put(version);
    buffer.putInt(timestamp);
    buffer.putShort(deadline);
    buffer.put(senderPublicKey);
    buffer.putLong(recipientId);
    buffer.putLong(amountANNIES);
    buffer.putLong(feeANNIES);
    buffer.put(referencedTransactionFullHash != null ? Convert.parseHexString(referencedTransactionFullHash) : new byte[HASH_LENGTH]);
    buffer.put(signature != null ? signature : new byte[SIGNATURE_LENGTH]);
    buffer.putInt(getFlags());
    buffer.putInt(ecBlockHeight);
    buffer.putLong(ecBlockId);
    for (Appendix.AbstractAppendix appendage : appendages) {
      appendage.putBytes(buffer);
    }
    return buffer.array();
  }

  /** The bytes the signature covers: the full bytes with the signature zeroed. */
  public byte[] getUnsignedBytes() {
    byte[] bytes = getBytes();
    Arrays.fill(bytes, SIGNATURE_OFFSET, SIGNATURE_OFFSET + SIGNATURE_LENGTH, (byte) 0);
    return bytes;
  }

  public static Transaction parseTransaction(byte[] bytes) throws LegacyException.NotValidException {
    try {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      byte type = buffer.get();
      byte subtype = buffer.get();
      byte version = buffer.get();
      int timestamp = buffer.getInt();
      short deadline = buffer.getShort();
      byte[] senderPublicKey = new byte[PUBLIC_KEY_LENGTH];
      buffer.get(senderPublicKey);
      long recipientId = buffer.getLong();
      long amountANNIES = buffer.getLong();
      long feeANNIES = buffer.getLong();
      byte[] referencedTransactionFullHash = new byte[HASH_LENGTH];
      buffer.get(referencedTransactionFullHash);
      byte[] signature = new byte[SIGNATURE_LENGTH];
      buffer.get(signature);
      int flags = buffer.getInt();
      int ecBlockHeight = buffer.getInt();
      long ecBlockId = buffer.getLong();

      TransactionType transactionType = TransactionType.findTransactionType(type, subtype);
      if (transactionType == null) {
        throw new LegacyException.NotValidException("Unknown transaction type " + type + " subtype " + subtype);
      }
      Builder builder = new Builder(version, senderPublicKey, amountANNIES, feeANNIES, timestamp, deadline,
          transactionType.parseAttachment(buffer, version))
          .recipientId(recipientId)
          .referencedTransactionFullHash(isZero(referencedTransactionFullHash) ? null : Convert.toHexString(referencedTransactionFullHash))
          .signature(isZero(signature) ? null : signature)
          .ecBlockHeight(ecBlockHeight)
          .ecBlockId(ecBlockId);
      transactionType.parseAppendices(builder, flags, version, buffer);
      return builder.build();
    } catch (LegacyException.NotValidException e) {
      throw e;
    } catch (LegacyException.ValidationException | RuntimeException e) {
      throw new LegacyException.NotValidException("Invalid transaction bytes: " + e.getMessage(), e);
    }
  }

  /** Reads the JSON of getJsonObject, as peers send it. */
  public static Transaction parseTransaction(JsonObject transactionData) throws LegacyException.NotValidException {
    try {
      byte type = JSON.getAsByte(transactionData.get("type"));
      byte subtype = JSON.getAsByte(transactionData.get("subtype"));
      byte version = transactionData.get("version") == null ? 0 : JSON.getAsByte(transactionData.get("version"));
      int timestamp = JSON.getAsInt(transactionData.get("timestamp"));
      short deadline = (short) JSON.getAsInt(transactionData.get("deadline"));
      byte[] senderPublicKey = Convert.parseHexString(JSON.getAsString(transactionData.get("senderPublicKey")));
      long amountANNIES = JSON.getAsLong(transactionData.get("amountANNIES"));
      long feeANNIES = JSON.getAsLong(transactionData.get("feeANNIES"));
      JsonObject attachmentData = transactionData.get("attachment") == null
          ? new JsonObject() : JSON.getAsJsonObject(transactionData.get("attachment"));

      TransactionType transactionType = TransactionType.findTransactionType(type, subtype);
      if (transactionType == null) {
        throw new LegacyException.NotValidException("Unknown transaction type " + type + " subtype " + subtype);
      }
      Builder builder = new Builder(version, senderPublicKey, amountANNIES, feeANNIES, timestamp, deadline,
          transactionType.parseAttachment(attachmentData));
      if (transactionData.get("recipient") != null) {
        builder.recipientId(Convert.parseUnsignedLong(JSON.getAsString(transactionData.get("recipient"))));
      }
      if (transactionData.get("referencedTransactionFullHash") != null) {
        builder.referencedTransactionFullHash(JSON.getAsString(transactionData.get("referencedTransactionFullHash")));
      }
      if (transactionData.get("signature") != null) {
        builder.signature(Convert.parseHexString(JSON.getAsString(transactionData.get("signature"))));
      }
      if (transactionData.get("ecBlockHeight") != null) {
        builder.ecBlockHeight(JSON.getAsInt(transactionData.get("ecBlockHeight")));
      }
      if (transactionData.get("ecBlockId") != null) {
        builder.ecBlockId(Convert.parseUnsignedLong(JSON.getAsString(transactionData.get("ecBlockId"))));
      }
      if (attachmentData.get("message") != null) {
        builder.message(new Appendix.Message(attachmentData));
      }
      if (attachmentData.get("encryptedMessage") != null) {
        builder.encryptedMessage(new Appendix.EncryptedMessage(attachmentData));
      }
      if (attachmentData.get("recipientPublicKey") != null) {
        builder.publicKeyAnnouncement(new Appendix.PublicKeyAnnouncement(attachmentData));
      }
      if (attachmentData.get("encryptToSelfMessage") != null) {
        builder.encryptToSelfMessage(new Appendix.EncryptToSelfMessage(attachmentData));
      }
      return builder.build();
    } catch (LegacyException.NotValidException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new LegacyException.NotValidException("Invalid transaction JSON: " + e.getMessage(), e);
    }
  }

  private static boolean isZero(byte[] bytes) {
    for (byte b : bytes) {
      if (b != 0) {
        return false;
      }
    }
    return true;
  }

  /** The transaction as peers exchange it; the attachment holds the JSON of every appendage. */
  public JsonObject getJsonObject() {
    JsonObject json = new JsonObject();
    json.addProperty("type", type.getType());
    json.addProperty("subtype", type.getSubtype());
    json.addProperty("timestamp", timestamp);
    json.addProperty("deadline", deadline);
    json.addProperty("senderPublicKey", Convert.toHexString(senderPublicKey));
    if (recipientId != 0) {
      json.addProperty("recipient", Convert.toUnsignedLong(recipientId));
    }
    json.addProperty("amountANNIES", amountANNIES);
    json.addProperty("feeANNIES", feeANNIES);
    if (referencedTransactionFullHash != null) {
      json.addProperty("referencedTransactionFullHash", referencedTransactionFullHash);
    }
    json.addProperty("ecBlockHeight", ecBlockHeight);
    json.addProperty("ecBlockId", Convert.toUnsignedLong(ecBlockId));
    if (signature != null) {
      json.addProperty("signature", Convert.toHexString(signature));
    }
    JsonObject attachmentJSON = new JsonObject();
    for (Appendix.AbstractAppendix appendage : appendages) {
      JsonObject appendageJSON = appendage.getJsonObject();
      for (String key : appendageJSON.keySet()) {
        attachmentJSON.add(key, appendageJSON.get(key));
      }
    }
    json.add("attachment", attachmentJSON);
    json.addProperty("version", version);
    return json;
  }

  /**
   * What the chaindata websocket sends to subscribers: the peer JSON plus the id, sender, height,
   * block and full hash.
   */
  public JsonObject getScatJsonObject() {
    JsonObject json = getJsonObject();
    json.addProperty("transaction", getStringId());
    json.addProperty("fullHash", getFullHash());
    json.addProperty("sender", Convert.toUnsignedLong(getSenderId()));
    json.addProperty("height", height);
    if (blockId != 0) {
      json.addProperty("block", Convert.toUnsignedLong(blockId));
    }
    return json;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Transaction && Arrays.equals(getBytes(), ((Transaction) o).getBytes());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getBytes());
  }
}
