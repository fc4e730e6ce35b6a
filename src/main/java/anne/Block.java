/*
 * A block of the chain. Its bytes, little endian, are: version, timestamp, previous block id,
 * transaction count, total amount and total fee in annies, payload length, payload hash (32),
 * generator public key (32), generation signature (32), previous block hash (32), nonce, the
 * seven share miner slots (each the miner's nid and the nid of the annode it submitted through,
 * 0 for an empty slot) and the block signature (64). The generator signs those bytes without the
 * signature; the block id is the first eight bytes of the SHA-256 of all of them. Peers exchange
 * blocks as the JSON of getJsonObject, which also carries the transactions, the height and the
 * block id.
 */
package anne;

import anne.crypto.Crypto;

import brs.Account;
import brs.LegacyException;
import brs.Transaction;
import brs.util.Convert;
import brs.util.JSON;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Block {

  private static final int HASH_LENGTH = 32;
  private static final int SIGNATURE_LENGTH = 64;
  private static final int SHARE_MINER_SLOTS = 7;
  private static final int UNSIGNED_LENGTH = 4 + 4 + 8 + 4 + 8 + 8 + 4 + 4 * HASH_LENGTH + 8 + SHARE_MINER_SLOTS * 2 * 8;

  private final int version;
  private final int timestamp;
  private final long previousBlockId;
  private final long totalAmountANNIES;
  private final long totalFeeANNIES;
  private final int payloadLength;
  private final byte[] payloadHash;
  private final byte[] generatorPublicKey;
  private final byte[] generationSignature;
  private final byte[] previousBlockHash;
  private final long nonce;
  private final List<Transaction> transactions;
  private volatile byte[] blockSignature;

  /**
   * Share miners of this block, slot 1 to 7, each with the annode it submitted through. Slots are
   * filled in order, so the first empty slot ends the list. They are part of the signed bytes and
   * are set before the block is signed.
   */
  public Long sm1nid, sm2nid, sm3nid, sm4nid, sm5nid, sm6nid, sm7nid;
  public Long sm1_ba_nid, sm2_ba_nid, sm3_ba_nid, sm4_ba_nid, sm5_ba_nid, sm6_ba_nid, sm7_ba_nid;

  private volatile int height = -1;
  private volatile int solutionSeconds;
  private volatile long id;
  private volatile long generatorId;

  /** A block being forged; it gets its signature from sign. */
  public Block(int version, int timestamp, long previousBlockId, long totalAmountANNIES, long totalFeeANNIES,
               int payloadLength, byte[] payloadHash, byte[] generatorPublicKey, byte[] generationSignature,
               byte[] previousBlockHash, List<Transaction> transactions, long nonce) {
    this(version, timestamp, previousBlockId, totalAmountANNIES, totalFeeANNIES, payloadLength, payloadHash,
        generatorPublicKey, generationSignature, null, previousBlockHash, transactions, nonce);
  }

  /**
   * A stored block at its height; its transactions come with their block id, height and block
   * timestamp, and its share miners are set after it is made, before its id is read.
   */
  public Block(int version, int timestamp, long previousBlockId, long totalAmountANNIES, long totalFeeANNIES,
               int payloadLength, byte[] payloadHash, byte[] generatorPublicKey, byte[] generationSignature,
               byte[] blockSignature, byte[] previousBlockHash, List<Transaction> transactions, long nonce, int height) {
    this(version, timestamp, previousBlockId, totalAmountANNIES, totalFeeANNIES, payloadLength, payloadHash,
        generatorPublicKey, generationSignature, blockSignature, previousBlockHash, transactions, nonce);
    this.height = height;
  }

  private Block(int version, int timestamp, long previousBlockId, long totalAmountANNIES, long totalFeeANNIES,
               int payloadLength, byte[] payloadHash, byte[] generatorPublicKey, byte[] generationSignature,
               byte[] blockSignature, byte[] previousBlockHash, List<Transaction> transactions, long nonce) {
    this.version = version;
    this.timestamp = timestamp;
    this.previousBlockId = previousBlockId;
    this.totalAmountANNIES = totalAmountANNIES;
    this.totalFeeANNIES = totalFeeANNIES;
    this.payloadLength = payloadLength;
    this.payloadHash = payloadHash;
    this.generatorPublicKey = generatorPublicKey;
    this.generationSignature = generationSignature;
    this.blockSignature = blockSignature;
    this.previousBlockHash = previousBlockHash;
    this.transactions = Collections.unmodifiableList(transactions);
    this.nonce = nonce;
  }

  public int getVersion() {
    return version;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public long getPreviousBlockId() {
    return previousBlockId;
  }

  public byte[] getPreviousBlockHash() {
    return previousBlockHash;
  }

  public long getTotalAmountANNIES() {
    return totalAmountANNIES;
  }

  public long getTotalFeeANNIES() {
    return totalFeeANNIES;
  }

  public int getPayloadLength() {
    return payloadLength;
  }

  public byte[] getPayloadHash() {
    return payloadHash;
  }

  public byte[] getGeneratorPublicKey() {
    return generatorPublicKey;
  }

  public long getGeneratorId() {
    if (generatorId == 0) {
      generatorId = Account.getId(generatorPublicKey);
    }
    return generatorId;
  }

  public byte[] getGenerationSignature() {
    return generationSignature;
  }

  public byte[] getBlockSignature() {
    return blockSignature;
  }

  public long getNonce() {
    return nonce;
  }

  public List<Transaction> getTransactions() {
    return transactions;
  }

  /** -1 until the block's place in the chain is known. */
  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  /** 0 until the block's deadline has been verified. */
  public int getSolutionSeconds() {
    return solutionSeconds;
  }

  public void setSolutionSeconds(int solutionSeconds) {
    this.solutionSeconds = solutionSeconds;
  }

  /**
   * Seconds between the previous block's timestamp and this one's; 0 when the previous block is
   * not in the chain.
   */
  public int getSolutionSecondsFromTS() {
    Block previousBlock = ANNE.getBlockchain().getBlock(previousBlockId);
    return previousBlock == null ? 0 : timestamp - previousBlock.getTimestamp();
  }

  public long getId() {
    if (id == 0) {
      if (blockSignature == null) {
        throw new IllegalStateException("Block is not signed yet");
      }
      id = Convert.fullHashToId(Convert.toHexString(Crypto.sha256().digest(getBytes())));
    }
    return id;
  }

  public String getStringId() {
    return Convert.toUnsignedLong(getId());
  }

  private Long[] shareMiners() {
    return new Long[] {sm1nid, sm2nid, sm3nid, sm4nid, sm5nid, sm6nid, sm7nid};
  }

  private Long[] shareMinerAnnodes() {
    return new Long[] {sm1_ba_nid, sm2_ba_nid, sm3_ba_nid, sm4_ba_nid, sm5_ba_nid, sm6_ba_nid, sm7_ba_nid};
  }

  private void setShareMiner(int slot, Long nid, Long annodeNid) {
    switch (slot) {
      case 1: sm1nid = nid; sm1_ba_nid = annodeNid; break;
      case 2: sm2nid = nid; sm2_ba_nid = annodeNid; break;
      case 3: sm3nid = nid; sm3_ba_nid = annodeNid; break;
      case 4: sm4nid = nid; sm4_ba_nid = annodeNid; break;
      case 5: sm5nid = nid; sm5_ba_nid = annodeNid; break;
      case 6: sm6nid = nid; sm6_ba_nid = annodeNid; break;
      case 7: sm7nid = nid; sm7_ba_nid = annodeNid; break;
      default: throw new IllegalArgumentException("no share miner slot " + slot);
    }
  }

  private byte[] getUnsignedBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(UNSIGNED_LENGTH);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    putUnsignedBytes(buffer);
    return buffer.array();
  }

  private void putUnsignedBytes(ByteBuffer buffer) {
    buffer.putInt(version);
    buffer.putInt(timestamp);
    buffer.putLong(previousBlockId);
    buffer.putInt(transactions.size());
    buffer.putLong(totalAmountANNIES);
    buffer.putLong(totalFeeANNIES);
    buffer.putInt(payloadLength);
    buffer.put(payloadHash);
    buffer.put(generatorPublicKey);
    buffer.put(generationSignature);
    buffer.put(previousBlockHash != null ? previousBlockHash : new byte[HASH_LENGTH]);
    buffer.putLong(nonce);
    Long[] miners = shareMiners();
    Long[] annodes = shareMinerAnnodes();
    for (int i = 0; i < SHARE_MINER_SLOTS; i++) {
      buffer.putLong(miners[i] == null ? 0L : miners[i]);
      buffer.putLong(annodes[i] == null ? 0L : annodes[i]);
    }
  }

  public byte[] getBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(UNSIGNED_LENGTH + SIGNATURE_LENGTH);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    putUnsignedBytes(buffer);
    buffer.put(blockSignature != null ? blockSignature : new byte[SIGNATURE_LENGTH]);
    return buffer.array();
  }

  /** Signs the block with the generator's secret phrase. */
  public void sign(String secretPhrase) {
    if (blockSignature != null) {
      throw new IllegalStateException("Block already signed");
    }
    blockSignature = AnneCrypto.getInstance().sign(getUnsignedBytes(), secretPhrase);
  }

  public boolean verifyBlockSignature() {
    return blockSignature != null
        && Boolean.TRUE.equals(AnneCrypto.getInstance().verify(blockSignature, getUnsignedBytes(), generatorPublicKey, true));
  }

  private void putShareMiners(JsonObject json) {
    Long[] miners = shareMiners();
    Long[] annodes = shareMinerAnnodes();
    for (int i = 0; i < SHARE_MINER_SLOTS; i++) {
      if (miners[i] != null) {
        json.addProperty("sm" + (i + 1) + "nid", Convert.toUnsignedLong(miners[i]));
      }
      if (annodes[i] != null) {
        json.addProperty("sm" + (i + 1) + "_ba_nid", Convert.toUnsignedLong(annodes[i]));
      }
    }
  }

  /** The block as peers exchange it. */
  public JsonObject getJsonObject() {
    JsonObject json = new JsonObject();
    json.addProperty("version", version);
    json.addProperty("timestamp", timestamp);
    json.addProperty("previousBlock", Convert.toUnsignedLong(previousBlockId));
    json.addProperty("totalAmountANNIES", totalAmountANNIES);
    json.addProperty("totalFeeANNIES", totalFeeANNIES);
    json.addProperty("payloadLength", payloadLength);
    json.addProperty("payloadHash", Convert.toHexString(payloadHash));
    json.addProperty("generatorPublicKey", Convert.toHexString(generatorPublicKey));
    json.addProperty("generationSignature", Convert.toHexString(generationSignature));
    if (previousBlockHash != null) {
      json.addProperty("previousBlockHash", Convert.toHexString(previousBlockHash));
    }
    json.addProperty("nonce", Convert.toUnsignedLong(nonce));
    putShareMiners(json);
    json.addProperty("blockSignature", Convert.toHexString(blockSignature));
    JsonArray transactionsData = new JsonArray();
    for (Transaction transaction : transactions) {
      transactionsData.add(transaction.getJsonObject());
    }
    json.add("transactions", transactionsData);
    json.addProperty("height", height);
    json.addProperty("blockId", getStringId());
    return json;
  }

  /**
   * The block as the API shows it. With withTransactions the transactions come in full, otherwise
   * only their ids.
   */
  public JsonObject getJsonObjectForWeb(Boolean withTransactions) {
    JsonObject json = new JsonObject();
    json.addProperty("block", getStringId());
    json.addProperty("height", height);
    json.addProperty("generator", Convert.toUnsignedLong(getGeneratorId()));
    json.addProperty("generatorPublicKey", Convert.toHexString(generatorPublicKey));
    json.addProperty("timestamp", timestamp);
    json.addProperty("numberOfTransactions", transactions.size());
    json.addProperty("totalAmountANNIES", String.valueOf(totalAmountANNIES));
    json.addProperty("totalFeeANNIES", String.valueOf(totalFeeANNIES));
    json.addProperty("payloadLength", payloadLength);
    json.addProperty("version", version);
    json.addProperty("previousBlock", Convert.toUnsignedLong(previousBlockId));
    json.addProperty("payloadHash", Convert.toHexString(payloadHash));
    json.addProperty("generationSignature", Convert.toHexString(generationSignature));
    json.addProperty("blockSignature", Convert.toHexString(blockSignature));
    json.addProperty("nonce", Convert.toUnsignedLong(nonce));
    json.addProperty("solutionSeconds", solutionSeconds);
    putShareMiners(json);
    JsonArray transactionsData = new JsonArray();
    for (Transaction transaction : transactions) {
      if (Boolean.TRUE.equals(withTransactions)) {
        transactionsData.add(transaction.getScatJsonObject());
      } else {
        transactionsData.add(transaction.getStringId());
      }
    }
    json.add("transactions", transactionsData);
    return json;
  }

  /** Reads the JSON of getJsonObject; a blockId that is not the id of the content is refused. */
  public static Block parseBlock(JsonObject blockData) throws LegacyException.NotValidException {
    try {
      List<Transaction> transactions = new ArrayList<>();
      for (JsonElement transactionData : JSON.getAsJsonArray(blockData.get("transactions"))) {
        transactions.add(Transaction.parseTransaction(JSON.getAsJsonObject(transactionData)));
      }
      Block block = new Block(
          JSON.getAsInt(blockData.get("version")),
          JSON.getAsInt(blockData.get("timestamp")),
          Convert.parseUnsignedLong(JSON.getAsString(blockData.get("previousBlock"))),
          JSON.getAsLong(blockData.get("totalAmountANNIES")),
          JSON.getAsLong(blockData.get("totalFeeANNIES")),
          JSON.getAsInt(blockData.get("payloadLength")),
          Convert.parseHexString(JSON.getAsString(blockData.get("payloadHash"))),
          Convert.parseHexString(JSON.getAsString(blockData.get("generatorPublicKey"))),
          Convert.parseHexString(JSON.getAsString(blockData.get("generationSignature"))),
          Convert.parseHexString(JSON.getAsString(blockData.get("blockSignature"))),
          blockData.get("previousBlockHash") == null ? null : Convert.parseHexString(JSON.getAsString(blockData.get("previousBlockHash"))),
          transactions,
          Convert.parseUnsignedLong(JSON.getAsString(blockData.get("nonce"))));
      for (int slot = 1; slot <= SHARE_MINER_SLOTS; slot++) {
        JsonElement miner = blockData.get("sm" + slot + "nid");
        JsonElement annode = blockData.get("sm" + slot + "_ba_nid");
        block.setShareMiner(slot,
            miner == null ? null : Long.valueOf(Convert.parseUnsignedLong(JSON.getAsString(miner))),
            annode == null ? null : Long.valueOf(Convert.parseUnsignedLong(JSON.getAsString(annode))));
      }
      if (block.payloadHash == null || block.payloadHash.length != HASH_LENGTH
          || block.generatorPublicKey == null || block.generatorPublicKey.length != HASH_LENGTH
          || block.generationSignature == null || block.generationSignature.length != HASH_LENGTH
          || (block.previousBlockHash != null && block.previousBlockHash.length != HASH_LENGTH)
          || block.blockSignature == null || block.blockSignature.length != SIGNATURE_LENGTH) {
        throw new LegacyException.NotValidException("Invalid block field length");
      }
      if (blockData.get("height") != null) {
        block.setHeight(JSON.getAsInt(blockData.get("height")));
      }
      if (blockData.get("blockId") != null
          && Convert.parseUnsignedLong(JSON.getAsString(blockData.get("blockId"))) != block.getId()) {
        throw new LegacyException.NotValidException("Block id " + JSON.getAsString(blockData.get("blockId"))
            + " is not the id of its content " + block.getStringId());
      }
      return block;
    } catch (LegacyException.NotValidException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new LegacyException.NotValidException("Invalid block JSON: " + e.getMessage(), e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Block && Arrays.equals(getBytes(), ((Block) o).getBytes());
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(getBytes());
  }
}
