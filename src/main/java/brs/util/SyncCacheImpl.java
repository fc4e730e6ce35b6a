/*
 * Blocks fetched from peers ahead of our chain and not yet pushed: a run of blocks, each one
 * following the one before, the first following our last block. While locked (in live mode the
 * blocks come as candidates instead) nothing is added.
 */
package brs.util;

import anne.Block;

import brs.BlockchainImpl;
import brs.props.PropertyService;

import java.util.ArrayList;
import java.util.List;

public class SyncCacheImpl {

  /** The most blocks kept ahead of the chain. */
  public static final int MAX_BLOCKS = 1440;

  private final BlockchainImpl blockchain;

  private final List<Block> blocks = new ArrayList<>();
  private boolean locked = false;

  public SyncCacheImpl(PropertyService propertyService, BlockchainImpl blockchain) {
    this.blockchain = blockchain;
  }

  /**
   * Keeps the block when it follows the last kept block (or our last block when none is kept),
   * giving it the next height. Blocks at or below our chain are dropped first.
   */
  public synchronized boolean addBlock(Block block) {
    dropPushed();
    if (locked || blocks.size() >= MAX_BLOCKS) {
      return false;
    }
    Block last = blocks.isEmpty() ? blockchain.getLastBlock() : blocks.get(blocks.size() - 1);
    if (last == null || block.getPreviousBlockId() != last.getId()) {
      return false;
    }
    block.setHeight(last.getHeight() + 1);
    blocks.add(block);
    return true;
  }

  /** The kept block with this id, or null. */
  public synchronized Block getBlock(Long blockId) {
    if (blockId == null) {
      return null;
    }
    for (Block block : blocks) {
      if (block.getId() == blockId) {
        return block;
      }
    }
    return null;
  }

  /** The kept block that follows the block with this id, or null. */
  public synchronized Block getNextBlock(Long blockId) {
    if (blockId == null) {
      return null;
    }
    for (Block block : blocks) {
      if (block.getPreviousBlockId() == blockId) {
        return block;
      }
    }
    return null;
  }

  /** Takes out and returns the kept block that follows our last block, or null. */
  public synchronized Block pollNext() {
    dropPushed();
    if (blocks.isEmpty()) {
      return null;
    }
    Block last = blockchain.getLastBlock();
    Block first = blocks.get(0);
    if (last == null || first.getPreviousBlockId() != last.getId()) {
      blocks.clear();
      return null;
    }
    return blocks.remove(0);
  }

  /** Drops the kept blocks from the given one on, as when it turned out bad. */
  public synchronized void removeFrom(Block block) {
    int index = blocks.indexOf(block);
    if (index >= 0) {
      blocks.subList(index, blocks.size()).clear();
    }
  }

  public synchronized void clear() {
    blocks.clear();
  }

  public synchronized int size() {
    return blocks.size();
  }

  /** The height of the last kept block, or of our chain when none is kept. */
  public synchronized int getLastHeight() {
    return blocks.isEmpty() ? blockchain.getHeight() : blocks.get(blocks.size() - 1).getHeight();
  }

  /** The id of the last kept block, or of our last block when none is kept. */
  public synchronized Long getLastBlockId() {
    if (!blocks.isEmpty()) {
      return blocks.get(blocks.size() - 1).getId();
    }
    Block last = blockchain.getLastBlock();
    return last == null ? null : last.getId();
  }

  /** The id of the block before the last kept one (before our last block when none is kept). */
  public synchronized Long getLastLastBlockId() {
    if (blocks.size() >= 2) {
      return blocks.get(blocks.size() - 2).getId();
    }
    if (blocks.size() == 1) {
      return blocks.get(0).getPreviousBlockId();
    }
    Block last = blockchain.getLastBlock();
    return last == null ? null : last.getPreviousBlockId();
  }

  public synchronized void lockCache() {
    locked = true;
  }

  public synchronized void unlockCache() {
    locked = false;
  }

  public synchronized boolean isLocked() {
    return locked;
  }

  private void dropPushed() {
    int height = blockchain.getHeight();
    while (!blocks.isEmpty() && blocks.get(0).getHeight() <= height) {
      blocks.remove(0);
    }
  }
}
