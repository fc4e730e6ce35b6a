/*
 * The mempool held in memory: transactions by id, ordered for forging by fee and age, each with
 * the set of peer uids that have it. A transaction already in a block or past its deadline is not
 * kept, and the pool takes at most MAX_SIZE transactions.
 */
package brs.unconfirmedtransactions;

import anne.peer.Peer;
import anne.props.Props;

import brs.Transaction;
import brs.db.TransactionDb;
import brs.props.PropertyService;
import brs.services.TimeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnconfirmedTransactionStoreImpl implements UnconfirmedTransactionStore {

  public static final int MAX_SIZE = 8192;

  private static final Comparator<Transaction> FORGING_ORDER =
      Comparator.comparingLong(Transaction::getFeeANNIES).reversed()
          .thenComparingInt(Transaction::getTimestamp)
          .thenComparingLong(Transaction::getId);

  private final TimeService timeService;
  private final PropertyService propertyService;
  private final TransactionDb transactionDb;

  private final Map<Long, Transaction> transactions = new LinkedHashMap<>();
  private final Map<Long, Set<Integer>> fingerPrints = new LinkedHashMap<>();
  private final Set<Long> ownTransactions = new HashSet<>();

  public UnconfirmedTransactionStoreImpl(TimeService timeService, PropertyService propertyService, TransactionDb transactionDb) {
    this.timeService = timeService;
    this.propertyService = propertyService;
    this.transactionDb = transactionDb;
  }

  @Override
  public synchronized boolean put(Transaction transaction, Peer fromPeer) {
    if (!propertyService.getBoolean(Props.MEMPOOL)) {
      return false;
    }
    long id = transaction.getId();
    if (transactions.containsKey(id) || transactions.size() >= MAX_SIZE
        || transaction.getExpiration() < timeService.getSecondsElaspsedSinceEpoch()
        || transactionDb.hasTransaction(id)) {
      return false;
    }
    transactions.put(id, transaction);
    Set<Integer> peers = new HashSet<>();
    if (fromPeer != null) {
      peers.add(fromPeer.getUID());
    } else {
      ownTransactions.add(id);
    }
    fingerPrints.put(id, peers);
    return true;
  }

  @Override
  public synchronized Transaction get(long transactionId) {
    return transactions.get(transactionId);
  }

  @Override
  public synchronized boolean exists(long transactionId) {
    return transactions.containsKey(transactionId);
  }

  @Override
  public synchronized List<Transaction> getAll() {
    List<Transaction> all = new ArrayList<>(transactions.values());
    all.sort(FORGING_ORDER);
    return all;
  }

  @Override
  public synchronized List<Transaction> getAllFor(Peer peer) {
    List<Transaction> forPeer = new ArrayList<>();
    for (Transaction transaction : getAll()) {
      Set<Integer> peers = fingerPrints.get(transaction.getId());
      if (peers == null || !peers.contains(peer.getUID())) {
        forPeer.add(transaction);
      }
    }
    return forPeer;
  }

  @Override
  public synchronized void remove(Transaction transaction) {
    long id = transaction.getId();
    transactions.remove(id);
    fingerPrints.remove(id);
    ownTransactions.remove(id);
  }

  @Override
  public synchronized List<Transaction> removeExpired(int epochTime) {
    List<Transaction> expired = new ArrayList<>();
    Iterator<Transaction> iterator = transactions.values().iterator();
    while (iterator.hasNext()) {
      Transaction transaction = iterator.next();
      if (transaction.getExpiration() < epochTime) {
        iterator.remove();
        fingerPrints.remove(transaction.getId());
        ownTransactions.remove(transaction.getId());
        expired.add(transaction);
      }
    }
    return expired;
  }

  @Override
  public synchronized void clear() {
    transactions.clear();
    fingerPrints.clear();
    ownTransactions.clear();
  }

  @Override
  public synchronized void markFingerPrintsOf(Peer peer, List<Transaction> transactionsGiven) {
    for (Transaction transaction : transactionsGiven) {
      Set<Integer> peers = fingerPrints.get(transaction.getId());
      if (peers != null) {
        peers.add(peer.getUID());
      }
    }
  }

  /** With all, every transaction is offered again; otherwise only those made on this node. */
  @Override
  public synchronized void wipeFingerprints(boolean all) {
    for (Map.Entry<Long, Set<Integer>> entry : fingerPrints.entrySet()) {
      if (all || ownTransactions.contains(entry.getKey())) {
        entry.getValue().clear();
      }
    }
  }
}
