/*
 * Takes blocks into the chain and takes them off again. A block from a peer is parsed, checked
 * against every rule and pushed, or refused with BlockNotAcceptedException.
 */
package brs;

import anne.Block;
import anne.peer.Peer;

import com.google.gson.JsonObject;

import java.util.List;

public interface BlockchainProcessor {

  /**
   * Parses the block a peer pushed and pushes it on top of our chain, or, with addToSyncCache,
   * keeps it for the sync loop. True when it was taken.
   */
  Boolean processPeerBlock(JsonObject request, Peer peer, Boolean addToSyncCache) throws BlockNotAcceptedException;

  /** Removes every block above height and returns them, highest first. */
  List<Block> popOffToHeight(int height);

  class BlockNotAcceptedException extends LegacyException {

    public BlockNotAcceptedException(String message) {
      super(message);
    }

    public BlockNotAcceptedException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** The block does not follow our last block; the sender is not at fault. */
  class BlockOutOfOrderException extends BlockNotAcceptedException {

    public BlockOutOfOrderException(String message) {
      super(message);
    }
  }

  /** A transaction of the block breaks a rule. */
  class TransactionNotAcceptedException extends BlockNotAcceptedException {

    private final transient Transaction transaction;

    public TransactionNotAcceptedException(String message, Transaction transaction) {
      super(message + " (transaction " + transaction.getStringId() + ")");
      this.transaction = transaction;
    }

    public Transaction getTransaction() {
      return transaction;
    }
  }
}
