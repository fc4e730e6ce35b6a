/*
 * Where the chain's transactions are kept: found by id, listed by block, and saved with the block
 * that holds them.
 */
package brs.db;

import brs.Transaction;

import java.util.List;

public interface TransactionDb {

  /** Null when no stored transaction has this id. */
  Transaction findTransaction(long transactionId);

  boolean hasTransaction(long transactionId);

  /** The block's transactions in the order the block lists them. */
  List<Transaction> findBlockTransactions(long blockId);

  void saveTransactions(List<Transaction> transactions);
}
