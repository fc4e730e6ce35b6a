/*
 * Reads over the stored chain that go beyond one block: the blocks and block ids that follow a
 * given block (what a peer asks for when it catches up), and the total forged so far.
 */
package brs.db.store;

import anne.Block;
import anne.db.tables.records.BlockRecord;
import brs.db.BlockDb;
import brs.db.sql.Db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static anne.db.tables.Block.BLOCK;

public class BlockchainStore {

  private final BlockDb blockDb;
  private final AccountStore accountStore;

  public BlockchainStore(BlockDb blockDb, AccountStore accountStore) {
    this.blockDb = blockDb;
    this.accountStore = accountStore;
  }

  /** Up to limit blocks above the given one, lowest first; none when it is not stored. */
  public List<Block> getBlocksAfter(long blockId, int limit) {
    List<BlockRecord> records = Db.useDSLContext(ctx -> {
      Integer height = ctx.select(BLOCK.HEIGHT).from(BLOCK).where(BLOCK.ID.eq(blockId)).fetchOne(BLOCK.HEIGHT);
      if (height == null) {
        return Collections.<BlockRecord>emptyList();
      }
      return ctx.selectFrom(BLOCK).where(BLOCK.HEIGHT.gt(height)).orderBy(BLOCK.HEIGHT.asc()).limit(limit).fetch();
    });
    List<Block> blocks = new ArrayList<>(records.size());
    for (BlockRecord record : records) {
      blocks.add(blockDb.loadBlock(record));
    }
    return blocks;
  }

  /** The ids of up to limit blocks above the given one, lowest first. */
  public List<Long> getBlockIdsAfter(long blockId, int limit) {
    return Db.useDSLContext(ctx -> {
      Integer height = ctx.select(BLOCK.HEIGHT).from(BLOCK).where(BLOCK.ID.eq(blockId)).fetchOne(BLOCK.HEIGHT);
      if (height == null) {
        return Collections.<Long>emptyList();
      }
      return ctx.select(BLOCK.ID).from(BLOCK).where(BLOCK.HEIGHT.gt(height)).orderBy(BLOCK.HEIGHT.asc()).limit(limit).fetch(BLOCK.ID);
    });
  }

  public long getTotalForgedBalance() {
    return accountStore.getTotalForgedBalance();
  }
}
