/*
 * The mempool. A transaction enters when it is signed, not expired, not yet in a block and its
 * sender's unconfirmed balance covers amount and fee, which are then reserved. Local transactions
 * come through broadcast; every few seconds the node also asks its connected peers for theirs, and
 * peers ask for ours (each peer is given a transaction once). Expired transactions leave the pool
 * and give their reservation back. Block processing undoes all reservations before a block and
 * makes them again afterwards; the chain lock (the blockchain object) orders both.
 */
package brs;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.TopBlockAtBroadcast;
import anne.external_data.ChaindataWebsocket;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.props.Props;

import brs.db.store.Dbs;
import brs.db.store.Stores;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.TimeService;
import brs.services.TransactionService;
import brs.unconfirmedtransactions.UnconfirmedTransactionStore;
import brs.util.JSON;
import brs.util.ThreadPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionProcessorImpl implements TransactionProcessor {

  private static final Logger logger = LoggerFactory.getLogger(TransactionProcessorImpl.class);

  /** Peers asked for their mempool on each round. */
  private static final int PEERS_PER_ROUND = 3;

  private final PropertyService propertyService;
  private final TopBlockAtBroadcast tbab;
  private final BlockchainImpl blockchain;
  private final Stores stores;
  private final TimeService timeService;
  private final AccountService accountService;
  private final TransactionService transactionService;
  private final UnconfirmedTransactionStore unconfirmedTransactionStore;

  public TransactionProcessorImpl(PropertyService propertyService, TopBlockAtBroadcast tbab, BlockchainImpl blockchain, Stores stores,
                                  TimeService timeService, Dbs dbs, AccountService accountService, TransactionService transactionService,
                                  ThreadPool threadPool) {
    this.propertyService = propertyService;
    this.tbab = tbab;
    this.blockchain = blockchain;
    this.stores = stores;
    this.timeService = timeService;
    this.accountService = accountService;
    this.transactionService = transactionService;
    this.unconfirmedTransactionStore = stores.getUnconfirmedTransactionStore();
    if (threadPool != null) {
      threadPool.scheduleThread("RemoveExpiredUnconfirmedTransactions", this::removeExpiredTransactions, 5, TimeUnit.SECONDS);
      threadPool.scheduleThread("GetUnconfirmedTransactionsFromPeers", this::getUnconfirmedTransactionsFromPeers, 7, TimeUnit.SECONDS);
      threadPool.scheduleThread("FlushMempoolWebsocket", ChaindataWebsocket.mempooltxs_runnable, 1, TimeUnit.SECONDS);
    }
  }

  @Override
  public Integer broadcast(Transaction transaction) throws LegacyException.ValidationException {
    if (!propertyService.getBoolean(Props.MEMPOOL)) {
      throw new LegacyException.NotCurrentlyValidException("The mempool of this annode is off");
    }
    addToMempool(transaction, null);
    int peers = 0;
    for (Peer peer : Peers.getAllPeers()) {
      if (peer != null && peer.getBothState() == Peer.State.CONNECTED && !peer.isBlacklisted()) {
        peers++;
      }
    }
    logger.info("transaction {} entered the mempool, {} peers will fetch it", transaction.getStringId(), peers);
    return peers;
  }

  /**
   * Takes the transactions a peer sent (their JSON objects) into the mempool; those that are
   * known, malformed or refused are skipped. Returns the ones taken.
   */
  public List<Transaction> processPeerTransactions(JsonArray transactionsData, Peer peer) {
    List<Transaction> added = new ArrayList<>();
    for (JsonElement transactionData : transactionsData) {
      try {
        Transaction transaction = Transaction.parseTransaction(JSON.getAsJsonObject(transactionData));
        if (unconfirmedTransactionStore.exists(transaction.getId())) {
          continue;
        }
        transactionService.validate(transaction);
        addToMempool(transaction, peer);
        added.add(transaction);
      } catch (LegacyException.ValidationException | RuntimeException e) {
        logger.debug("peer transaction refused: {}", e.getMessage());
      }
    }
    return added;
  }

  private void addToMempool(Transaction transaction, Peer fromPeer) throws LegacyException.ValidationException {
    if (!transaction.verifySignature()) {
      throw new LegacyException.NotValidException("Transaction signature verification failed");
    }
    int now = timeService.getSecondsElaspsedSinceEpoch();
    if (transaction.getExpiration() < now) {
      throw new LegacyException.NotCurrentlyValidException("Transaction has expired");
    }
    synchronized (blockchain) {
      if (blockchain.hasTransaction(transaction.getId()) || unconfirmedTransactionStore.exists(transaction.getId())) {
        throw new LegacyException.NotCurrentlyValidException("Transaction " + transaction.getStringId() + " is already known");
      }
      if (!transactionService.verifyPublicKey(transaction)) {
        throw new LegacyException.NotValidException("Wrong public key for the sender account");
      }
      boolean began = beginIfNeeded();
      try {
        if (!transactionService.applyUnconfirmedBalanceChanges(transaction)) {
          throw new LegacyException.NotCurrentlyValidException("Not enough funds");
        }
        if (!unconfirmedTransactionStore.put(transaction, fromPeer)) {
          if (hasSenderAccount(transaction)) {
            transactionService.undoUnconfirmed(transaction);
          }
          throw new LegacyException.NotCurrentlyValidException("The mempool does not take transaction " + transaction.getStringId());
        }
        if (began) {
          stores.commitTransaction();
        }
      } catch (LegacyException.ValidationException | RuntimeException e) {
        if (began) {
          stores.rollbackTransaction();
        }
        throw e;
      } finally {
        if (began) {
          stores.endTransaction();
        }
      }
    }
    tbab.recordBroadcast(transaction);
    BlockchainProcessorImpl blockchainProcessor = ANNE.getBlockchainProcessor();
    if (blockchainProcessor != null && Boolean.TRUE.equals(blockchainProcessor.bWEBSOCKETS_ON)) {
      ChaindataWebsocket.publishMEMPOOLTX(transaction);
    }
  }

  @Override
  public List<Transaction> getAllUnconfirmedTransactionsFor(Peer peer) {
    return unconfirmedTransactionStore.getAllFor(peer);
  }

  @Override
  public void markFingerPrintsOf(Peer peer, List<Transaction> transactions) {
    unconfirmedTransactionStore.markFingerPrintsOf(peer, transactions);
  }

  @Override
  public List<Transaction> getAllUnconfirmedTransactions() {
    return unconfirmedTransactionStore.getAll();
  }

  public int getUnconfirmedTransactionCount() {
    return unconfirmedTransactionStore.getAll().size();
  }

  @Override
  public Transaction.Builder newTransactionBuilder(byte[] senderPublicKey, long amountANNIES, long feeANNIES, short deadline, Attachment attachment) {
    Transaction.Builder builder = new Transaction.Builder((byte) 1, senderPublicKey, amountANNIES, feeANNIES,
        timeService.getSecondsElaspsedSinceEpoch(), deadline, attachment);
    anne.Block lastBlock = blockchain.getLastBlock();
    if (lastBlock != null) {
      builder.ecBlockHeight(lastBlock.getHeight()).ecBlockId(lastBlock.getId());
    }
    return builder;
  }

  @Override
  public void nukeTheMempool() {
    synchronized (blockchain) {
      boolean began = beginIfNeeded();
      try {
        undoAllUnconfirmed();
        if (began) {
          stores.commitTransaction();
        }
      } finally {
        if (began) {
          stores.endTransaction();
        }
      }
      for (Transaction transaction : unconfirmedTransactionStore.getAll()) {
        tbab.forget(transaction);
      }
      unconfirmedTransactionStore.clear();
    }
    logger.info("the mempool was emptied");
  }

  /**
   * Gives back the reservations of every mempool transaction, in the caller's DB transaction;
   * the transactions stay in the pool.
   */
  public void undoAllUnconfirmed() {
    for (Transaction transaction : unconfirmedTransactionStore.getAll()) {
      if (hasSenderAccount(transaction)) {
        transactionService.undoUnconfirmed(transaction);
      }
    }
  }

  /**
   * Reserves again for the mempool transactions after a block, in the caller's DB transaction.
   * Those that the block confirmed, that have expired or that their sender can no longer pay for
   * are returned; the caller drops them with removeFromMempool once the DB transaction is
   * committed.
   */
  public List<Transaction> reapplyUnconfirmed(Set<Long> confirmedIds, int blockTimestamp) {
    List<Transaction> dropped = new ArrayList<>();
    for (Transaction transaction : unconfirmedTransactionStore.getAll()) {
      if (confirmedIds.contains(transaction.getId()) || transaction.getExpiration() < blockTimestamp
          || !transactionService.applyUnconfirmedBalanceChanges(transaction)) {
        dropped.add(transaction);
      }
    }
    return dropped;
  }

  public void removeFromMempool(Collection<Transaction> transactions) {
    for (Transaction transaction : transactions) {
      unconfirmedTransactionStore.remove(transaction);
      tbab.forget(transaction);
    }
  }

  /**
   * Puts transactions of popped blocks back into the mempool (oldest first); those no longer
   * valid are left out.
   */
  public void requeue(List<Transaction> transactions) {
    for (Transaction transaction : transactions) {
      try {
        transactionService.validate(transaction);
        addToMempool(transaction, null);
      } catch (LegacyException.ValidationException | RuntimeException e) {
        logger.debug("transaction {} of a popped block not requeued: {}", transaction.getStringId(), e.getMessage());
      }
    }
  }

  private void removeExpiredTransactions() {
    synchronized (blockchain) {
      List<Transaction> expired = new ArrayList<>();
      int now = timeService.getSecondsElaspsedSinceEpoch();
      for (Transaction transaction : unconfirmedTransactionStore.getAll()) {
        if (transaction.getExpiration() < now) {
          expired.add(transaction);
        }
      }
      if (expired.isEmpty()) {
        return;
      }
      boolean began = beginIfNeeded();
      try {
        for (Transaction transaction : expired) {
          if (hasSenderAccount(transaction)) {
            transactionService.undoUnconfirmed(transaction);
          }
        }
        if (began) {
          stores.commitTransaction();
        }
      } finally {
        if (began) {
          stores.endTransaction();
        }
      }
      removeFromMempool(expired);
      logger.info("{} expired transactions left the mempool", expired.size());
    }
  }

  private void getUnconfirmedTransactionsFromPeers() {
    BlockchainProcessorImpl blockchainProcessor = ANNE.getBlockchainProcessor();
    if (!propertyService.getBoolean(Props.MEMPOOL) || blockchainProcessor == null || !blockchainProcessor.isLive()) {
      return;
    }
    List<Peer> peers = new ArrayList<>();
    for (Peer peer : Peers.getAllPeers()) {
      if (peer != null && peer.getBothState() == Peer.State.CONNECTED && !peer.isBlacklisted()
          && (peer.getLastKnownHeight() == 0 || peer.getLastKnownHeight() >= blockchain.getHeight())) {
        peers.add(peer);
      }
    }
    java.util.Collections.shuffle(peers);
    for (Peer peer : peers.subList(0, Math.min(PEERS_PER_ROUND, peers.size()))) {
      JsonObject request = new JsonObject();
      request.addProperty("requestType", "getUnconfirmedTransactions");
      JsonObject response = peer.send(JSON.prepareRequest(request, blockchainProcessor.getANNODEMODE()));
      if (response == null || response.get("unconfirmedTransactions") == null) {
        continue;
      }
      List<Transaction> added = processPeerTransactions(JSON.getAsJsonArray(response.get("unconfirmedTransactions")), peer);
      if (!added.isEmpty()) {
        logger.info("{} transactions from peer {} entered the mempool", added.size(), peer.getFrenlyOr());
      }
    }
  }

  private boolean hasSenderAccount(Transaction transaction) {
    return accountService.getAccount(transaction.getSenderId()) != null;
  }

  private boolean beginIfNeeded() {
    if (stores.isInTransaction()) {
      return false;
    }
    stores.beginTransaction();
    return true;
  }
}
