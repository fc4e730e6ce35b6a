/*
 * The mempool: transactions waiting for a block. Local ones arrive through broadcast, others from
 * peers; peers fetch ours and we remember which ones each peer already has.
 */
package brs;

import anne.peer.Peer;

import java.util.List;

public interface TransactionProcessor {

  /** Checks the transaction and keeps it for the next blocks; answers the peers it will reach. */
  Integer broadcast(Transaction transaction) throws LegacyException.ValidationException;

  /** The mempool transactions the peer has not been given yet. */
  List<Transaction> getAllUnconfirmedTransactionsFor(Peer peer);

  /** Notes that the peer now has these transactions. */
  void markFingerPrintsOf(Peer peer, List<Transaction> transactions);

  /** Every mempool transaction, in the order a block would take them. */
  List<Transaction> getAllUnconfirmedTransactions();

  Transaction.Builder newTransactionBuilder(byte[] senderPublicKey, long amountANNIES, long feeANNIES, short deadline, Attachment attachment);

  /** Drops every mempool transaction and gives the senders their unconfirmed balance back. */
  void nukeTheMempool();
}
