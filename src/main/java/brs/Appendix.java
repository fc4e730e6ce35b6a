/*
 * The parts a transaction carries after its fixed header: its attachment first, then the optional
 * appendices (a plain message, an encrypted message, a public key announcement and a message
 * encrypted to the sender itself). Each part writes its own bytes and JSON. A part built at a
 * transaction version above 0 starts its bytes with its own version byte, and its JSON carries
 * that version under "version.<name>".
 */
package brs;

import anne.crypto.EncryptedData;
import anne.db.tables.records.NarrRecord;

import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

public interface Appendix {

  int getSize();

  void putBytes(ByteBuffer buffer);

  JsonObject getJsonObject();

  byte getVersion();

  abstract class AbstractAppendix implements Appendix {

    private final byte version;

    protected AbstractAppendix(JsonObject attachmentData) {
      String key = "version." + getAppendixName();
      this.version = attachmentData.get(key) == null ? 0 : JSON.getAsByte(attachmentData.get(key));
    }

    protected AbstractAppendix(ByteBuffer buffer, byte transactionVersion) {
      this.version = transactionVersion == 0 ? 0 : buffer.get();
    }

    protected AbstractAppendix(byte version) {
      this.version = version;
    }

    protected AbstractAppendix(int blockchainHeight) {
      this.version = 1;
    }

    protected abstract String getAppendixName();

    protected abstract int getMySize();

    protected abstract void putMyBytes(ByteBuffer buffer);

    protected abstract void putMyJSON(JsonObject json);

    @Override
    public final int getSize() {
      return getMySize() + (version > 0 ? 1 : 0);
    }

    @Override
    public final void putBytes(ByteBuffer buffer) {
      if (version > 0) {
        buffer.put(version);
      }
      putMyBytes(buffer);
    }

    @Override
    public final JsonObject getJsonObject() {
      JsonObject json = new JsonObject();
      if (version > 0) {
        json.addProperty("version." + getAppendixName(), version);
      }
      putMyJSON(json);
      return json;
    }

    @Override
    public final byte getVersion() {
      return version;
    }

    /**
     * A version 0 transaction carries version 0 parts only; later transaction versions carry
     * versioned parts.
     */
    boolean verifyVersion(byte transactionVersion) {
      return transactionVersion == 0 ? version == 0 : version > 0;
    }

    public abstract void validate(Transaction transaction) throws LegacyException.ValidationException;

    /**
     * Plain appendices have no relon records to hand back; attachments of the relon types
     * override this.
     */
    public Collection<NarrRecord> validateWithChase(Transaction transaction) throws LegacyException.ValidationException {
      validate(transaction);
      return null;
    }

    public abstract void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height);
  }

  /**
   * Up to MAX_LENGTH bytes of text or binary data. In bytes the length is an int whose top bit
   * marks text.
   */
  class Message extends AbstractAppendix {

    private static final int MAX_LENGTH = 1000;

    private final byte[] message;
    private final boolean isText;

    public Message(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
      super(buffer, transactionVersion);
      int length = buffer.getInt();
      this.isText = length < 0;
      length &= Integer.MAX_VALUE;
      if (length > MAX_LENGTH || length > buffer.remaining()) {
        throw new LegacyException.NotValidException("Invalid arbitrary message length: " + length);
      }
      this.message = new byte[length];
      buffer.get(this.message);
    }

    public Message(JsonObject attachmentData) {
      super(attachmentData);
      String messageString = JSON.getAsString(attachmentData.get("message"));
      this.isText = Boolean.TRUE.equals(JSON.getAsBoolean(attachmentData.get("messageIsText")));
      this.message = isText ? Convert.toBytes(messageString) : Convert.parseHexString(messageString);
    }

    public Message(byte[] message, int blockchainHeight) {
      super(blockchainHeight);
      this.message = message;
      this.isText = false;
    }

    public Message(String string, int blockchainHeight) {
      super(blockchainHeight);
      this.message = Convert.toBytes(string);
      this.isText = true;
    }

    @Override
    protected String getAppendixName() {
      return "Message";
    }

    @Override
    protected int getMySize() {
      return 4 + message.length;
    }

    @Override
    protected void putMyBytes(ByteBuffer buffer) {
      buffer.putInt(isText ? (message.length | Integer.MIN_VALUE) : message.length);
      buffer.put(message);
    }

    @Override
    protected void putMyJSON(JsonObject json) {
      json.addProperty("message", isText ? Convert.toString(message) : Convert.toHexString(message));
      json.addProperty("messageIsText", isText);
    }

    @Override
    public void validate(Transaction transaction) throws LegacyException.ValidationException {
      if (message.length > MAX_LENGTH) {
        throw new LegacyException.NotValidException("Invalid arbitrary message length: " + message.length);
      }
    }

    @Override
    public void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
      // the message is stored with the transaction itself; no account changes
    }
  }

  /**
   * Data encrypted with a shared key and its 32-byte nonce. In bytes the data length is an int
   * whose top bit marks text, then the data, then the nonce.
   */
  abstract class AbstractEncryptedMessage extends AbstractAppendix {

    private static final int MAX_LENGTH = 1000 + 48;
    private static final int NONCE_LENGTH = 32;

    private final EncryptedData encryptedData;
    private final boolean isText;

    private AbstractEncryptedMessage(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
      super(buffer, transactionVersion);
      int length = buffer.getInt();
      this.isText = length < 0;
      length &= Integer.MAX_VALUE;
      if (length > MAX_LENGTH || length + NONCE_LENGTH > buffer.remaining()) {
        throw new LegacyException.NotValidException("Invalid encrypted message length: " + length);
      }
      byte[] data = new byte[length];
      buffer.get(data);
      byte[] nonce = new byte[NONCE_LENGTH];
      buffer.get(nonce);
      this.encryptedData = new EncryptedData(data, nonce);
    }

    private AbstractEncryptedMessage(JsonObject attachmentData, JsonObject encryptedMessageJSON) {
      super(attachmentData);
      byte[] data = Convert.parseHexString(JSON.getAsString(encryptedMessageJSON.get("data")));
      byte[] nonce = Convert.parseHexString(JSON.getAsString(encryptedMessageJSON.get("nonce")));
      this.encryptedData = new EncryptedData(data, nonce);
      this.isText = Boolean.TRUE.equals(JSON.getAsBoolean(encryptedMessageJSON.get("isText")));
    }

    private AbstractEncryptedMessage(EncryptedData encryptedData, boolean isText, int blockchainHeight) {
      super(blockchainHeight);
      this.encryptedData = encryptedData;
      this.isText = isText;
    }

    /** The JSON key this kind of encrypted message is written under. */
    abstract String getJsonKey();

    @Override
    protected int getMySize() {
      return 4 + encryptedData.getData().length + NONCE_LENGTH;
    }

    @Override
    protected void putMyBytes(ByteBuffer buffer) {
      byte[] data = encryptedData.getData();
      buffer.putInt(isText ? (data.length | Integer.MIN_VALUE) : data.length);
      buffer.put(data);
      buffer.put(encryptedData.getNonce());
    }

    @Override
    protected void putMyJSON(JsonObject json) {
      JsonObject encryptedMessageJSON = new JsonObject();
      encryptedMessageJSON.addProperty("data", Convert.toHexString(encryptedData.getData()));
      encryptedMessageJSON.addProperty("nonce", Convert.toHexString(encryptedData.getNonce()));
      encryptedMessageJSON.addProperty("isText", isText);
      json.add(getJsonKey(), encryptedMessageJSON);
    }

    @Override
    public void validate(Transaction transaction) throws LegacyException.ValidationException {
      if (encryptedData.getData().length > MAX_LENGTH) {
        throw new LegacyException.NotValidException("Max encrypted message length exceeded");
      }
      if (encryptedData.getNonce().length != NONCE_LENGTH) {
        throw new LegacyException.NotValidException("Invalid nonce length " + encryptedData.getNonce().length);
      }
    }

    @Override
    public void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
      // the encrypted data is stored with the transaction itself; no account changes
    }
  }

  /** A message only the sender and the recipient can read. */
  class EncryptedMessage extends AbstractEncryptedMessage {

    public EncryptedMessage(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
      super(buffer, transactionVersion);
    }

    public EncryptedMessage(JsonObject attachmentData) {
      super(attachmentData, JSON.getAsJsonObject(attachmentData.get("encryptedMessage")));
    }

    public EncryptedMessage(EncryptedData encryptedData, boolean isText, int blockchainHeight) {
      super(encryptedData, isText, blockchainHeight);
    }

    @Override
    protected String getAppendixName() {
      return "EncryptedMessage";
    }

    @Override
    String getJsonKey() {
      return "encryptedMessage";
    }
  }

  /** A note the sender encrypts to its own key. */
  class EncryptToSelfMessage extends AbstractEncryptedMessage {

    public EncryptToSelfMessage(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
      super(buffer, transactionVersion);
    }

    public EncryptToSelfMessage(JsonObject attachmentData) {
      super(attachmentData, JSON.getAsJsonObject(attachmentData.get("encryptToSelfMessage")));
    }

    public EncryptToSelfMessage(EncryptedData encryptedData, boolean isText, int blockchainHeight) {
      super(encryptedData, isText, blockchainHeight);
    }

    @Override
    protected String getAppendixName() {
      return "EncryptToSelfMessage";
    }

    @Override
    String getJsonKey() {
      return "encryptToSelfMessage";
    }
  }

  /**
   * Announces the 32-byte public key of a new account: the recipient's when the transaction has
   * one, or, for the onboarding relons that create their sender, the sender's.
   */
  class PublicKeyAnnouncement extends AbstractAppendix {

    private static final int KEY_LENGTH = 32;

    private final byte[] publicKey;

    public PublicKeyAnnouncement(ByteBuffer buffer, byte transactionVersion) {
      super(buffer, transactionVersion);
      this.publicKey = new byte[KEY_LENGTH];
      buffer.get(this.publicKey);
    }

    public PublicKeyAnnouncement(JsonObject attachmentData) {
      super(attachmentData);
      this.publicKey = Convert.parseHexString(JSON.getAsString(attachmentData.get("recipientPublicKey")));
    }

    public PublicKeyAnnouncement(byte[] publicKey, int blockchainHeight) {
      super(blockchainHeight);
      this.publicKey = publicKey;
    }

    @Override
    protected String getAppendixName() {
      return "PublicKeyAnnouncement";
    }

    @Override
    protected int getMySize() {
      return KEY_LENGTH;
    }

    @Override
    protected void putMyBytes(ByteBuffer buffer) {
      buffer.put(publicKey);
    }

    @Override
    protected void putMyJSON(JsonObject json) {
      json.addProperty("recipientPublicKey", Convert.toHexString(publicKey));
    }

    /**
     * With a recipient the key must be that recipient's, and an account that already has a key
     * must have this one.
     */
    @Override
    public void validate(Transaction transaction) throws LegacyException.ValidationException {
      if (publicKey == null || publicKey.length != KEY_LENGTH) {
        throw new LegacyException.NotValidException("Invalid recipient public key length");
      }
      long recipientId = transaction.getRecipientId();
      if (recipientId == 0) {
        return;
      }
      if (Account.getId(publicKey) != recipientId) {
        throw new LegacyException.NotValidException("Announced public key does not match recipient accountId");
      }
      Account recipientAccount = Account.getAccount(recipientId);
      if (recipientAccount != null && recipientAccount.getPublicKey() != null
          && !Arrays.equals(publicKey, recipientAccount.getPublicKey())) {
        throw new LegacyException.NotCurrentlyValidException("A different public key for this account has already been announced");
      }
    }

    /**
     * Sets the key on the given account, but only on the account the key belongs to.
     */
    @Override
    public void apply(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
      if (recipientAccount != null && Account.getId(publicKey) == recipientAccount.getId()) {
        recipientAccount.apply(publicKey, height);
      }
    }

    public byte[] getPublicKey() {
      return publicKey;
    }
  }
}
