/*
 * The chain as kept in the database, with the last block held in memory. Blocks are read through
 * BlockDb, transactions through TransactionDb; the total mined comes from the accounts' forged
 * balances, which every reward payment raises.
 */
package brs;

import anne.Block;

import brs.db.BlockDb;
import brs.db.TransactionDb;
import brs.db.store.BlockchainStore;
import brs.props.PropertyService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class BlockchainImpl implements Blockchain {

  private final TransactionDb transactionDb;
  private final BlockDb blockDb;
  private final BlockchainStore blockchainStore;

  private final AtomicReference<Block> lastBlock = new AtomicReference<>();

  public BlockchainImpl(TransactionDb transactionDb, BlockDb blockDb, BlockchainStore blockchainStore, PropertyService propertyService) {
    this.transactionDb = transactionDb;
    this.blockDb = blockDb;
    this.blockchainStore = blockchainStore;
  }

  @Override
  public Block getLastBlock() {
    return lastBlock.get();
  }

  public void setLastBlock(Block block) {
    lastBlock.set(block);
  }

  /** Sets block as the last block only while previousBlock still is; false otherwise. */
  public boolean setLastBlock(Block previousBlock, Block block) {
    return lastBlock.compareAndSet(previousBlock, block);
  }

  @Override
  public int getHeight() {
    Block last = lastBlock.get();
    return last == null ? 0 : last.getHeight();
  }

  @Override
  public Block getBlock(long blockId) {
    Block last = lastBlock.get();
    if (last != null && last.getId() == blockId) {
      return last;
    }
    return blockDb.findBlock(blockId);
  }

  @Override
  public Block getBlockAtHeight(int height) {
    Block last = lastBlock.get();
    if (last == null || height < 0 || height > last.getHeight()) {
      return null;
    }
    if (height == last.getHeight()) {
      return last;
    }
    return blockDb.findBlockAtHeight(height);
  }

  @Override
  public long getBlockIdAtHeight(int height) {
    Block last = lastBlock.get();
    if (last == null || height < 0 || height > last.getHeight()) {
      return 0;
    }
    if (height == last.getHeight()) {
      return last.getId();
    }
    return blockDb.findBlockIdAtHeight(height);
  }

  @Override
  public boolean hasBlock(long blockId) {
    Block last = lastBlock.get();
    return (last != null && last.getId() == blockId) || blockDb.hasBlock(blockId);
  }

  /** Up to limit blocks that follow the block with this id, lowest first. */
  public List<Block> getBlocksAfter(long blockId, int limit) {
    return blockchainStore.getBlocksAfter(blockId, limit);
  }

  /** Up to limit ids of the blocks that follow the block with this id, lowest first. */
  public List<Long> getBlockIdsAfter(long blockId, int limit) {
    return blockchainStore.getBlockIdsAfter(blockId, limit);
  }

  @Override
  public Transaction getTransaction(long transactionId) {
    return transactionDb.findTransaction(transactionId);
  }

  @Override
  public boolean hasTransaction(long transactionId) {
    return transactionDb.hasTransaction(transactionId);
  }

  @Override
  public long getTotalMined() {
    return blockchainStore.getTotalForgedBalance();
  }
}
