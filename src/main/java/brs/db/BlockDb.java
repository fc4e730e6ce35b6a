/*
 * Keeps the chain's blocks in the table block, one row per block with its share-miner slots, and
 * their transactions through the TransactionDb. A block is loaded back with its transactions;
 * deleteBlocksFrom cuts the chain at a block, taking every later block and all their transactions
 * with it.
 */
package brs.db;

import anne.Block;
import anne.db.tables.records.BlockRecord;
import brs.Transaction;
import brs.db.sql.Db;

import java.util.List;

import static anne.db.tables.Block.BLOCK;
import static anne.db.tables.Transaction.TRANSACTION;

public class BlockDb {

  private final TransactionDb transactionDb;

  public BlockDb(TransactionDb transactionDb) {
    this.transactionDb = transactionDb;
  }

  /** Null when no stored block has this id. */
  public Block findBlock(long blockId) {
    BlockRecord record = Db.useDSLContext(ctx -> ctx.selectFrom(BLOCK).where(BLOCK.ID.eq(blockId)).fetchOne());
    return record == null ? null : loadBlock(record);
  }

  public boolean hasBlock(long blockId) {
    return Db.useDSLContext(ctx -> ctx.fetchExists(BLOCK, BLOCK.ID.eq(blockId)));
  }

  /** 0 when no block is stored at this height. */
  public long findBlockIdAtHeight(int height) {
    Long id = Db.useDSLContext(ctx -> ctx.select(BLOCK.ID).from(BLOCK).where(BLOCK.HEIGHT.eq(height)).fetchOne(BLOCK.ID));
    return id == null ? 0L : id;
  }

  /** Null when no block is stored at this height. */
  public Block findBlockAtHeight(int height) {
    BlockRecord record = Db.useDSLContext(ctx -> ctx.selectFrom(BLOCK).where(BLOCK.HEIGHT.eq(height)).fetchOne());
    return record == null ? null : loadBlock(record);
  }

  /** The highest stored block, null while the chain is empty. */
  public Block findLastBlock() {
    BlockRecord record = Db.useDSLContext(ctx -> ctx.selectFrom(BLOCK).orderBy(BLOCK.HEIGHT.desc()).limit(1).fetchOne());
    return record == null ? null : loadBlock(record);
  }

  public Block loadBlock(BlockRecord record) {
    List<Transaction> transactions = transactionDb.findBlockTransactions(record.getId());
    Block block = new Block(record.getVersion(), record.getTimestamp(),
        record.getPreviousBlockId() == null ? 0L : record.getPreviousBlockId(),
        record.getTotalAmount(), record.getTotalFee(), record.getPayloadLength(), record.getPayloadHash(),
        record.getGeneratorPublicKey(), record.getGenerationSignature(), record.getBlockSignature(),
        record.getPreviousBlockHash(), transactions, record.getNonce(), record.getHeight());
    block.setSolutionSeconds(record.getSolutionSeconds());
    block.sm1nid = record.getSm1();
    block.sm2nid = record.getSm2();
    block.sm3nid = record.getSm3();
    block.sm4nid = record.getSm4();
    block.sm5nid = record.getSm5();
    block.sm6nid = record.getSm6();
    block.sm7nid = record.getSm7();
    block.sm1_ba_nid = record.getSm1Ba();
    block.sm2_ba_nid = record.getSm2Ba();
    block.sm3_ba_nid = record.getSm3Ba();
    block.sm4_ba_nid = record.getSm4Ba();
    block.sm5_ba_nid = record.getSm5Ba();
    block.sm6_ba_nid = record.getSm6Ba();
    block.sm7_ba_nid = record.getSm7Ba();
    return block;
  }

  /** Stores the block and its transactions. */
  public void saveBlock(Block block) {
    Db.useDSLContext(ctx -> {
      ctx.insertInto(BLOCK)
          .set(BLOCK.ID, block.getId())
          .set(BLOCK.VERSION, block.getVersion())
          .set(BLOCK.TIMESTAMP, block.getTimestamp())
          .set(BLOCK.PREVIOUS_BLOCK_ID, block.getPreviousBlockId() == 0 ? null : block.getPreviousBlockId())
          .set(BLOCK.TOTAL_AMOUNT, block.getTotalAmountANNIES())
          .set(BLOCK.TOTAL_FEE, block.getTotalFeeANNIES())
          .set(BLOCK.PAYLOAD_LENGTH, block.getPayloadLength())
          .set(BLOCK.GENERATOR_PUBLIC_KEY, block.getGeneratorPublicKey())
          .set(BLOCK.PREVIOUS_BLOCK_HASH, block.getPreviousBlockHash())
          .set(BLOCK.HEIGHT, block.getHeight())
          .set(BLOCK.GENERATION_SIGNATURE, block.getGenerationSignature())
          .set(BLOCK.BLOCK_SIGNATURE, block.getBlockSignature())
          .set(BLOCK.PAYLOAD_HASH, block.getPayloadHash())
          .set(BLOCK.GENERATOR_ID, block.getGeneratorId())
          .set(BLOCK.NONCE, block.getNonce())
          .set(BLOCK.SOLUTION_SECONDS, block.getSolutionSeconds())
          .set(BLOCK.SM1, block.sm1nid)
          .set(BLOCK.SM2, block.sm2nid)
          .set(BLOCK.SM3, block.sm3nid)
          .set(BLOCK.SM4, block.sm4nid)
          .set(BLOCK.SM5, block.sm5nid)
          .set(BLOCK.SM6, block.sm6nid)
          .set(BLOCK.SM7, block.sm7nid)
          .set(BLOCK.SM1_BA, block.sm1_ba_nid)
          .set(BLOCK.SM2_BA, block.sm2_ba_nid)
          .set(BLOCK.SM3_BA, block.sm3_ba_nid)
          .set(BLOCK.SM4_BA, block.sm4_ba_nid)
          .set(BLOCK.SM5_BA, block.sm5_ba_nid)
          .set(BLOCK.SM6_BA, block.sm6_ba_nid)
          .set(BLOCK.SM7_BA, block.sm7_ba_nid)
          .execute();
    });
    transactionDb.saveTransactions(block.getTransactions());
  }

  /** Deletes the block with this id, every block above it and the transactions of all of them. */
  public void deleteBlocksFrom(long blockId) {
    Db.useDSLContext(ctx -> {
      Integer height = ctx.select(BLOCK.HEIGHT).from(BLOCK).where(BLOCK.ID.eq(blockId)).fetchOne(BLOCK.HEIGHT);
      if (height == null) {
        return;
      }
      ctx.deleteFrom(TRANSACTION).where(TRANSACTION.HEIGHT.ge(height)).execute();
      ctx.deleteFrom(BLOCK).where(BLOCK.HEIGHT.ge(height)).execute();
    });
  }
}
