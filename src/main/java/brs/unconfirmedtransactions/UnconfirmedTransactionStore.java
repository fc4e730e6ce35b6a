/*
 * The mempool's transactions in memory, with a note of which peers have been given each one.
 */
package brs.unconfirmedtransactions;

import anne.peer.Peer;

import brs.Transaction;

import java.util.List;

public interface UnconfirmedTransactionStore {

  /**
   * Keeps the transaction; false when it is already kept, already in a block, expired or the pool
   * is full. fromPeer is null for a transaction made on this node.
   */
  boolean put(Transaction transaction, Peer fromPeer);

  Transaction get(long transactionId);

  boolean exists(long transactionId);

  /** Every kept transaction, highest fee first, then oldest first. */
  List<Transaction> getAll();

  /** The kept transactions the peer has not been given yet. */
  List<Transaction> getAllFor(Peer peer);

  void remove(Transaction transaction);

  /** Drops the transactions whose deadline has passed and returns them. */
  List<Transaction> removeExpired(int epochTime);

  void clear();

  void markFingerPrintsOf(Peer peer, List<Transaction> transactions);

  /** Forgets which peers were given which transactions, so they are all offered again. */
  void wipeFingerprints(boolean all);
}
