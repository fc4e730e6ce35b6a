/*
 * The database's stores of the chain itself, as Db.init opens them.
 */
package brs.db.store;

import brs.db.BlockDb;
import brs.db.TransactionDb;

public class Dbs {

  private final BlockDb blockDb;
  private final TransactionDb transactionDb;

  public Dbs(BlockDb blockDb, TransactionDb transactionDb) {
    this.blockDb = blockDb;
    this.transactionDb = transactionDb;
  }

  public BlockDb getBlockDb() {
    return blockDb;
  }

  public TransactionDb getTransactionDb() {
    return transactionDb;
  }
}
