/*
 * Read access to the chain as stored: the last block, blocks by id or height, and transactions in
 * blocks.
 */
package brs;

import anne.Block;

public interface Blockchain {

  Block getLastBlock();

  int getHeight();

  Block getBlock(long blockId);

  Block getBlockAtHeight(int height);

  /** The id of the block at that height, or 0 when the chain is shorter. */
  long getBlockIdAtHeight(int height);

  boolean hasBlock(long blockId);

  Transaction getTransaction(long transactionId);

  boolean hasTransaction(long transactionId);

  /** Annies paid out so far as block rewards, share rewards and fees. */
  long getTotalMined();
}
