/*
 * The engine of the node: it takes blocks into the chain and off again, keeps the node's mode and
 * brings the chain level with its peers.
 *
 * On an empty database it makes the genesis block. A block is pushed only on top of our last
 * block and only when it keeps every rule: version, a timestamp after the previous one and not
 * too far ahead of our clock, the hash of the previous block, a known miner not redlisted, the
 * miner's signature, the generation signature and a deadline its timestamp reaches (through the
 * block service), and payload length, payload hash and totals that match its transactions. Each
 * transaction must be signed, unexpired, not from the future, not yet in the chain nor twice in
 * the block, built on a block of our chain, referencing only transactions in the chain, paying at
 * least its minimum fee, keeping its type's rules, and its sender must be able to pay it. The
 * block is then saved and applied (transactions, grace-period effects, the block's height on their
 * relons, rewards) in one database transaction, around which the mempool's reservations are undone
 * and made again. popOffToHeight rolls every derived table and the hypergraph back and deletes the
 * blocks above the height.
 *
 * Modes: SYNC (55) while behind the peers, the blocks then come from them and are pushed at once;
 * LIVE (1) when level, the blocks for the next height then gather as candidates in
 * LiveBlockCandidates and the best is pushed when its grace period ends; SYNC RECOVERY (9) when
 * peers agree on a fork below our top, which is then popped off. Sleep and corrupt stop all of it.
 */
package anne;

import anne.AnnePeerStream.remote_admin;
import anne.crypto.Crypto;
import anne.db.tables.records.NeuronsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.net.NetworkParametersAnneBase;
import anne.peer.CommonBlockIdAndPeer;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.peer.SyncRecoveryTarget;
import anne.props.Props;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.Fromception;
import anne.utils.RollbackHelper;
import anne.utils.TheMother;

import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.Generator;
import brs.LegacyException;
import brs.OCLPoC;
import brs.Transaction;
import brs.TransactionProcessorImpl;
import brs.db.BlockDb;
import brs.db.TransactionDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.store.BlockchainStore;
import brs.db.store.DerivedTable;
import brs.db.store.DerivedTableManager;
import brs.db.store.Stores;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.BlockService;
import brs.services.TimeService;
import brs.services.TransactionService;
import brs.statistics.StatisticsManagerImpl;
import brs.util.Convert;
import brs.util.JSON;
import brs.util.SyncCacheImpl;
import brs.util.ThreadPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockchainProcessorImpl implements BlockchainProcessor {

  private static final Logger logger = LoggerFactory.getLogger(BlockchainProcessorImpl.class);

  public static final int MODE_NOT_SET = 0;
  public static final int MODE_LIVE = 1;
  public static final int MODE_SYNC_RECOVERY = 9;
  public static final int MODE_SYNC = 55;

  public static final int BLOCK_VERSION = 1;
  /** How far a block's or transaction's timestamp may run ahead of our clock. */
  public static final int MAX_TIMESTAMP_DRIFT = 45;
  public static final int MAX_TRANSACTIONS_PER_BLOCK = 255;
  public static final int MAX_PAYLOAD_LENGTH = 255 * 1024;
  /** The deepest fork the sync loop pops off to follow a longer chain. */
  public static final int MAX_ROLLBACK = 1440;
  public static final int BLOCKS_PER_SYNC_ROUND = 100;
  /** Peers that must agree on a fork below our top before a sync recovery is proposed. */
  public static final int SYNC_RECOVERY_PEERS = 2;
  /** The share of connected peers agreeing on a fork at which the recovery starts by itself. */
  public static final double AUTO_RECOVERY_SCORE = 0.333;
  /** The score at which likelyLive or likelySync switches the mode. */
  public static final double LIKELY_THRESHOLD = 10.0;
  /** Seconds in live mode without one green-green peer before falling back to sync. */
  public static final int ZERO_GG_SECONDS = 300;

  public enum ANNODE_MINING_PHASE {
    ANNODE_MINING("MINING"),
    GRACE_PERIOD("GRACE PERIOD"),
    NOT_MINING("NOT MINING");

    private final String label;

    ANNODE_MINING_PHASE(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  public enum RUNTIME_MINING_STATUS {
    OK,
    KEEP_TRYING,
    INTERNET_OFF
  }

  private final PropertyService propertyService;
  private final TimeService timeService;
  private final DerivedTableManager derivedTableManager;
  private final BlockDb blockDb;
  private final BlockchainImpl blockchain;
  private final Stores stores;
  private final TransactionProcessorImpl transactionProcessor;
  private final TransactionService transactionService;
  private final AccountService accountService;
  private final StatisticsManagerImpl statisticsManager;

  public final BlockService blockService;
  public final Generator generator;
  public final SyncCacheImpl syncCache;
  public final TopBlockAtBroadcast tbab;
  public ANNEGUI ptrToANNEGUI = null;

  public final ExecutorService getMoreBlocksWorkers = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "GetMoreBlocks");
    thread.setDaemon(true);
    return thread;
  });

  public volatile int ANNODE_MODE = MODE_SYNC;
  private volatile ANNODE_MINING_PHASE AMP = ANNODE_MINING_PHASE.NOT_MINING;
  private volatile boolean bCORRUPT = false;
  private volatile boolean bSLEEP = false;

  public Boolean bWEBSOCKETS_ON = false;
  public Boolean bALTDATA_WEBSOCKET_ON = false;
  public Boolean bENCRYPTED_WEBSOCKET_ON = false;
  public Boolean bWS_ONNUMINERRACE = false;

  public volatile Boolean __LEDGER_BALANCE_CONSISTENT = true;
  private volatile Long ledgerBaseline = null;

  /** Ids of blocks refused for breaking a rule, newest last; refused again at once. */
  public final List<Long> bad_blocks = new CopyOnWriteArrayList<>();
  public volatile String lastBadBlockReason = null;

  public final OptTrack OPT_TRACK = new OptTrack();
  public final SyncRecoveryGroup SRG = new SyncRecoveryGroup();

  private final LiveBlockCandidates lbc;
  private final BlockTimeAverage blockTimeAverage = new BlockTimeAverage();
  private final boolean oclVerify;

  private final Set<Long> redlistedNids = ConcurrentHashMap.newKeySet();
  private final Set<Long> knownMiners = ConcurrentHashMap.newKeySet();
  private final Map<Long, byte[]> newAccounts = new ConcurrentHashMap<>();
  /** Common blocks whose fork switch failed; the sync loop does not try them again. */
  private final Set<Long> showStoppers = ConcurrentHashMap.newKeySet();
  /** Forks already proposed in the GUI, by common block. */
  private final Set<Long> recoveryOffered = ConcurrentHashMap.newKeySet();

  private volatile double likelyLive = 0;
  private volatile double likelySync = 0;
  private volatile int dcrs = 0;
  private volatile int ggrs = 0;
  private volatile int sabu;
  private volatile int heightAtBootup = 0;
  private final AtomicLong lastSseOfZeroGG = new AtomicLong(0);

  private volatile TheMother mother = null;
  private volatile NetworkParametersAnneBase npab = null;

  public BlockchainProcessorImpl(ThreadPool threadPool, BlockService blockService, TransactionProcessorImpl transactionProcessor,
                                 BlockchainImpl blockchain, PropertyService propertyService, TimeService timeService,
                                 DerivedTableManager derivedTableManager, BlockDb blockDb, TransactionDb transactionDb,
                                 TopBlockAtBroadcast tbab, BlockchainStore blockchainStore, Stores stores,
                                 TransactionService transactionService, SyncCacheImpl syncCache, Generator generator,
                                 StatisticsManagerImpl statisticsManager, DBCacheManagerImpl dbCacheManager,
                                 AccountService accountService) {
    this.blockService = blockService;
    this.transactionProcessor = transactionProcessor;
    this.blockchain = blockchain;
    this.propertyService = propertyService;
    this.timeService = timeService;
    this.derivedTableManager = derivedTableManager;
    this.blockDb = blockDb;
    this.tbab = tbab;
    this.stores = stores;
    this.transactionService = transactionService;
    this.syncCache = syncCache;
    this.generator = generator;
    this.statisticsManager = statisticsManager;
    this.accountService = accountService;
    this.sabu = timeService.getSecondsElaspsedSinceEpoch();

    this.lbc = new LiveBlockCandidates(this, timeService);
    this.oclVerify = openOclDevice();
    loadOrMakeGenesis();

    if (threadPool != null) {
      threadPool.scheduleThread("GetMoreBlocks", this::syncRound, 5, TimeUnit.SECONDS);
      threadPool.scheduleThread("LiveBlocks", this::liveRound, 1, TimeUnit.SECONDS);
    }
  }

  private static boolean openOclDevice() {
    try {
      OCLPoC.init();
      return true;
    } catch (RuntimeException e) {
      logger.info("OpenCL verification off: {}", e.getMessage());
      return false;
    }
  }

  /* ---------------------------------------------------------------- genesis */

  private void loadOrMakeGenesis() {
    Block lastBlock = blockDb.findLastBlock();
    if (lastBlock != null) {
      blockchain.setLastBlock(lastBlock);
      logger.info("chain loaded, last block {} at height {}", lastBlock.getStringId(), lastBlock.getHeight());
      return;
    }
    Block genesis = makeGenesisBlock();
    boolean began = beginIfNeeded();
    try {
      blockDb.saveBlock(genesis);
      if (began) {
        stores.commitTransaction();
      }
    } finally {
      if (began) {
        stores.endTransaction();
      }
    }
    blockchain.setLastBlock(genesis);
    logger.info("genesis block {} made", genesis.getStringId());
  }

  /**
   * The first block: no transactions, no miner (a zero key and signature), timestamp 0 of the
   * epoch. Its id follows from these fixed bytes, so every node makes the same one.
   */
  static Block makeGenesisBlock() {
    return new Block(BLOCK_VERSION, 0, 0L, 0L, 0L, 0, Crypto.sha256().digest(), new byte[32], new byte[32],
        new byte[64], new byte[32], Collections.<Transaction>emptyList(), 0L, 0);
  }

  public boolean isGenesis(Long blockId) {
    return blockId != null && blockId == blockchain.getBlockIdAtHeight(0);
  }

  /* ---------------------------------------------------------------- pushing blocks */

  @Override
  public Boolean processPeerBlock(JsonObject request, Peer peer, Boolean addToSyncCache) throws BlockNotAcceptedException {
    Block block;
    try {
      block = Block.parseBlock(request);
    } catch (LegacyException.NotValidException e) {
      throw new BlockNotAcceptedException("Malformed block: " + e.getMessage(), e);
    }
    if (bad_blocks.contains(block.getId())) {
      throw new BlockNotAcceptedException("Block " + block.getStringId() + " was refused before: " + lastBadBlockReason);
    }
    if (Boolean.TRUE.equals(addToSyncCache)) {
      return syncCache.addBlock(block);
    }
    Block lastBlock = blockchain.getLastBlock();
    if (block.getPreviousBlockId() != lastBlock.getId()) {
      throw new BlockOutOfOrderException("Block " + block.getStringId() + " does not follow our last block " + lastBlock.getStringId());
    }
    block.setHeight(lastBlock.getHeight() + 1);
    if (isLive()) {
      int claimed = request.get("claimed_solution_seconds") == null ? 0 : JSON.getAsInt(request.get("claimed_solution_seconds"));
      return lbc.addBlockSolution(block, claimed, peer);
    }
    pushAndProcessBlock(block, "peer block from " + (peer == null ? "?" : peer.getFrenlyOr()), false, peer);
    return true;
  }

  /**
   * Pushes the block on top of our chain and does what follows a new block. fromLive marks the
   * winner of a live round.
   */
  public void pushAndProcessBlock(Block block, String why, boolean fromLive) throws BlockNotAcceptedException {
    pushAndProcessBlock(block, why, fromLive, null);
  }

  /** The same for a block the peer sent. */
  private void pushAndProcessBlock(Block block, String why, boolean fromLive, Peer peer) throws BlockNotAcceptedException {
    if (bCORRUPT) {
      throw new BlockNotAcceptedException("This annode is corrupt and takes no blocks");
    }
    Block previous;
    try {
      previous = pushBlock(block, peer);
    } catch (BlockOutOfOrderException e) {
      throw e;
    } catch (BlockNotAcceptedException e) {
      noteBadBlock(block, e.getMessage());
      throw e;
    }
    logger.info("block {} pushed at height {} ({}{})", block.getStringId(), block.getHeight(), why, fromLive ? ", live" : "");
    afterBlock(block, previous);
  }

  private void noteBadBlock(Block block, String reason) {
    long id = block.getId();
    if (!bad_blocks.contains(id)) {
      bad_blocks.add(id);
    }
    lastBadBlockReason = reason;
    logger.warn("block {} refused: {}", block.getStringId(), reason);
  }

  /** Checks and applies the block; answers the block it was pushed on. */
  private Block pushBlock(Block block, Peer peer) throws BlockNotAcceptedException {
    synchronized (blockchain) {
      Block previous = blockchain.getLastBlock();
      if (block.getPreviousBlockId() != previous.getId()) {
        throw new BlockOutOfOrderException("Block " + block.getStringId() + " does not follow our last block " + previous.getStringId());
      }
      validateBlock(block, previous, peer);
      List<Transaction> dropped;
      boolean began = beginIfNeeded();
      try {
        transactionProcessor.undoAllUnconfirmed();
        for (Transaction transaction : block.getTransactions()) {
          transaction.setBlock(block);
        }
        blockDb.saveBlock(block);
        validateTransactionRules(block, peer);
        for (Transaction transaction : block.getTransactions()) {
          if (!transactionService.applyUnconfirmedBalanceChanges(transaction)) {
            throw new TransactionNotAcceptedException("Sender cannot pay amount and fee", transaction);
          }
        }
        blockService.apply(block);
        for (Transaction transaction : block.getTransactions()) {
          transaction.getType().gracePeriodFINAL(transaction, block.getHeight());
          DBHelper.updateBlockHeight(transaction.getId(), block.getHeight());
        }
        Set<Long> confirmed = new HashSet<>();
        for (Transaction transaction : block.getTransactions()) {
          confirmed.add(transaction.getId());
        }
        dropped = transactionProcessor.reapplyUnconfirmed(confirmed, block.getTimestamp());
        if (began) {
          stores.commitTransaction();
        }
      } catch (BlockNotAcceptedException e) {
        rollback(began);
        throw e;
      } catch (LegacyException.ValidationException e) {
        rollback(began);
        throw new BlockNotAcceptedException(e.getMessage(), e);
      } catch (RuntimeException e) {
        rollback(began);
        logger.warn("block {} failed while applied", block.getStringId(), e);
        throw new BlockNotAcceptedException(e.toString(), e);
      } finally {
        if (began) {
          stores.endTransaction();
        }
      }
      blockchain.setLastBlock(block);
      transactionProcessor.removeFromMempool(dropped);
      return previous;
    }
  }

  private void rollback(boolean began) {
    if (began) {
      stores.rollbackTransaction();
    }
  }

  /** The rules a block keeps on its own and against the previous block; sets its height. */
  private void validateBlock(Block block, Block previous, Peer peer) throws BlockNotAcceptedException {
    int now = timeService.getSecondsElaspsedSinceEpoch();
    if (block.getVersion() != BLOCK_VERSION) {
      throw new BlockNotAcceptedException("Invalid block version " + block.getVersion());
    }
    if (block.getTimestamp() <= previous.getTimestamp() || block.getTimestamp() > now + MAX_TIMESTAMP_DRIFT) {
      throw new BlockNotAcceptedException("Invalid timestamp " + block.getTimestamp() + ", previous " + previous.getTimestamp() + ", now " + now);
    }
    if (!Arrays.equals(Crypto.sha256().digest(previous.getBytes()), block.getPreviousBlockHash())) {
      throw new BlockNotAcceptedException("Previous block hash does not match");
    }
    if (blockchain.hasBlock(block.getId())) {
      throw new BlockNotAcceptedException("Block " + block.getStringId() + " is already in the chain");
    }
    if (isRedlistedNid(block.getGeneratorId())) {
      throw new BlockNotAcceptedException("Miner " + Convert.toUnsignedLong(block.getGeneratorId()) + " is redlisted");
    }
    if (!block.verifyBlockSignature()) {
      throw new BlockNotAcceptedException("Block signature verification failed");
    }
    if (!blockService.preVerifyDeadline(block, peer)) {
      redlistedNids.add(block.getGeneratorId());
      throw new BlockNotAcceptedException("The miner's deadline is not reached by the block's timestamp");
    }
    block.setHeight(previous.getHeight() + 1);
    if (block.getTransactions().size() > MAX_TRANSACTIONS_PER_BLOCK) {
      throw new BlockNotAcceptedException("Too many transactions: " + block.getTransactions().size());
    }
    long totalAmount = 0;
    long totalFee = 0;
    int payloadLength = 0;
    MessageDigest digest = Crypto.sha256();
    Set<Long> ids = new HashSet<>();
    for (Transaction transaction : block.getTransactions()) {
      if (!ids.add(transaction.getId())) {
        throw new TransactionNotAcceptedException("Transaction is twice in the block", transaction);
      }
      String problem = transactionProblem(transaction, previous.getHeight(), block.getTimestamp());
      if (problem != null) {
        throw new TransactionNotAcceptedException(problem, transaction);
      }
      totalAmount = Convert.safeAdd(totalAmount, transaction.getAmountANNIES());
      totalFee = Convert.safeAdd(totalFee, transaction.getFeeANNIES());
      payloadLength += transaction.getSize();
      digest.update(transaction.getBytes());
    }
    if (payloadLength > MAX_PAYLOAD_LENGTH || payloadLength != block.getPayloadLength()) {
      throw new BlockNotAcceptedException("Payload length " + block.getPayloadLength() + " does not match the transactions' " + payloadLength);
    }
    if (!Arrays.equals(digest.digest(), block.getPayloadHash())) {
      throw new BlockNotAcceptedException("Payload hash does not match the transactions");
    }
    if (totalAmount != block.getTotalAmountANNIES() || totalFee != block.getTotalFeeANNIES()) {
      throw new BlockNotAcceptedException("Total amount or fee does not match the transactions");
    }
  }

  /**
   * What keeps a transaction out of the block after previousHeight stamped blockTimestamp, as far
   * as the chain and the transaction itself tell; null when nothing does.
   */
  private String transactionProblem(Transaction transaction, int previousHeight, int blockTimestamp) {
    if (transaction.getTimestamp() > blockTimestamp + MAX_TIMESTAMP_DRIFT) {
      return "Transaction timestamp is after the block's";
    }
    if (transaction.getExpiration() < blockTimestamp) {
      return "Transaction has expired";
    }
    if (blockchain.hasTransaction(transaction.getId())) {
      return "Transaction is already in the chain";
    }
    if (!transaction.verifySignature()) {
      return "Transaction signature verification failed";
    }
    if (transaction.getECBlockHeight() > previousHeight
        || (transaction.getECBlockHeight() > 0 && blockchain.getBlockIdAtHeight(transaction.getECBlockHeight()) != transaction.getECBlockId())) {
      return "Transaction is built on a block not in our chain";
    }
    String referenced = transaction.getReferencedTransactionFullHash();
    if (referenced != null && !blockchain.hasTransaction(Convert.fullHashToId(referenced))) {
      return "Referenced transaction is not in the chain";
    }
    long minimumFee = ANNE.isGCO(transaction) || ANNE.isGMO(transaction) ? 0 : transaction.getType().minimumFeeANNIES(previousHeight + 1, transaction);
    if (transaction.getFeeANNIES() < minimumFee) {
      return "Fee " + transaction.getFeeANNIES() + " is below the minimum " + minimumFee;
    }
    return null;
  }

  /**
   * The type rules of the block's transactions, inside the block's DB transaction (they may
   * write relon rows). With the network parameters the makers of new neurons go first and the
   * others follow, in the block's Fromception; a transaction waiting for a nid is settled by
   * validateNonMaker_atBlockProcessing.
   */
  private void validateTransactionRules(Block block, Peer peer) throws LegacyException.ValidationException, BlockNotAcceptedException {
    for (Transaction transaction : block.getTransactions()) {
      if (!transactionService.verifyPublicKey(transaction)) {
        throw new TransactionNotAcceptedException("Wrong public key for the sender account", transaction);
      }
    }
    NetworkParametersAnneBase parameters = npab;
    if (parameters == null) {
      for (Transaction transaction : block.getTransactions()) {
        transactionService.validate(transaction);
      }
      return;
    }
    Fromception fc = new Fromception(block.getHeight(), block.getTransactions());
    String msg = "block " + block.getStringId();
    for (Transaction transaction : block.getTransactions()) {
      if (parameters.isMaker(transaction)) {
        transactionService.validateWithFromCeption(fc, transaction, block.getHeight(), msg, peer);
      }
    }
    for (Transaction transaction : block.getTransactions()) {
      if (parameters.isMaker(transaction)) {
        continue;
      }
      Long result = transactionService.validateWithFromCeption(fc, transaction, block.getHeight(), msg, peer);
      if (result != null && result == -1L
          && Boolean.FALSE.equals(transactionService.validateNonMaker_atBlockProcessing(stores, fc, transaction, block.getId()))) {
        throw new TransactionNotAcceptedException("The neuron it comes from could not be rebuilt", transaction);
      }
    }
  }

  private void afterBlock(Block block, Block previous) {
    int height = block.getHeight();
    statisticsManager.blockAdded();
    blockTimeAverage.addBlockTime(block.getTimestamp() - previous.getTimestamp());
    knownMiners.add(block.getGeneratorId());
    OPT_TRACK.blockPushed(height);
    for (Transaction transaction : block.getTransactions()) {
      newAccounts.remove(transaction.getRecipientId());
    }
    NetworkParametersAnneBase parameters = npab;
    if (parameters != null) {
      parameters.checkNextBrickPoint(height);
      parameters.nbcLog(block, "pushed");
      if (parameters.mempool_txht != null) {
        parameters.mempool_txht.pruneBelow(height - MAX_ROLLBACK);
      }
      if (parameters.hasEveryBlockJobs()) {
        getMoreBlocksWorkers.submit(parameters::runEveryBlockJobs);
      }
    }
    if (Boolean.TRUE.equals(bWEBSOCKETS_ON)) {
      ChaindataWebsocket.publishBlock(block.getId(), height, block.getGeneratorId(), block.getTransactions().size(),
          block.getSolutionSeconds(), ANNODE_MODE);
      for (Transaction transaction : block.getTransactions()) {
        ChaindataWebsocket.publishTX(block.getStringId(), transaction);
      }
      ChaindataWebsocket.flush_Txs();
    }
    if (ptrToANNEGUI != null) {
      ptrToANNEGUI.refreshForNewBlock(height, block.getId());
    }
  }

  /* ---------------------------------------------------------------- forging */

  /**
   * Forges the block that follows our last block for the miner of secretPhrase and nonce, with
   * the mempool transactions that still keep their rules (highest fee first) and the share miners
   * in its slots, and signs it.
   */
  public Block generateBlock(String secretPhrase, long nonce, int timestamp, List<GeneratorImpl.ShareSubmission> shareMiners) {
    synchronized (blockchain) {
      Block previous = blockchain.getLastBlock();
      int height = previous.getHeight() + 1;
      List<Transaction> candidates = new ArrayList<>();
      int payloadLength = 0;
      for (Transaction transaction : transactionProcessor.getAllUnconfirmedTransactions()) {
        if (candidates.size() >= MAX_TRANSACTIONS_PER_BLOCK || payloadLength + transaction.getSize() > MAX_PAYLOAD_LENGTH) {
          break;
        }
        if (transactionProblem(transaction, previous.getHeight(), timestamp) != null) {
          continue;
        }
        candidates.add(transaction);
        payloadLength += transaction.getSize();
      }
      List<Transaction> transactions = keepValid(candidates, height);
      long totalAmount = 0;
      long totalFee = 0;
      payloadLength = 0;
      MessageDigest digest = Crypto.sha256();
      for (Transaction transaction : transactions) {
        totalAmount = Convert.safeAdd(totalAmount, transaction.getAmountANNIES());
        totalFee = Convert.safeAdd(totalFee, transaction.getFeeANNIES());
        payloadLength += transaction.getSize();
        digest.update(transaction.getBytes());
      }
      byte[] publicKey = Crypto.getPublicKey(secretPhrase);
      byte[] generationSignature = generator.calculateGenerationSignature(previous.getGenerationSignature(), previous.getGeneratorId());
      Block block = new Block(BLOCK_VERSION, timestamp, previous.getId(), totalAmount, totalFee, payloadLength, digest.digest(),
          publicKey, generationSignature, Crypto.sha256().digest(previous.getBytes()), transactions, nonce);
      int slot = 1;
      for (GeneratorImpl.ShareSubmission submission : shareMiners) {
        if (slot > GeneratorImpl.SHARE_MINER_SLOTS) {
          break;
        }
        setShareMiner(block, slot++, submission.getAccountId(), submission.getSubmittingAnnode());
      }
      block.sign(secretPhrase);
      block.setHeight(height);
      logger.info("forged block {} for height {} with {} transactions", block.getStringId(), height, transactions.size());
      return block;
    }
  }

  /** The candidates that keep their type rules as the forger sees them; nothing is stored. */
  private List<Transaction> keepValid(List<Transaction> candidates, int height) {
    List<Transaction> valid = new ArrayList<>();
    NetworkParametersAnneBase parameters = npab;
    Fromception fc = parameters == null ? null : new Fromception(height, candidates);
    if (fc != null) {
      fc.bFORGER_RUN = true;
    }
    for (boolean makers : new boolean[] {true, false}) {
      for (Transaction transaction : candidates) {
        if (fc != null && parameters.isMaker(transaction) != makers) {
          continue;
        }
        if (fc == null && !makers) {
          continue;
        }
        try {
          if (fc == null) {
            transactionService.validate(transaction);
            valid.add(transaction);
          } else {
            Long result = transactionService.validateWithFromCeptionFORGE(fc, transaction, height, "forge");
            if (result == null || result != -1L) {
              valid.add(transaction);
            }
          }
        } catch (LegacyException.ValidationException | RuntimeException e) {
          logger.debug("transaction {} left out of the forged block: {}", transaction.getStringId(), e.getMessage());
        }
      }
    }
    valid.sort((a, b) -> Integer.compare(candidates.indexOf(a), candidates.indexOf(b)));
    return valid;
  }

  private static void setShareMiner(Block block, int slot, Long nid, Long annodeNid) {
    switch (slot) {
      case 1: block.sm1nid = nid; block.sm1_ba_nid = annodeNid; break;
      case 2: block.sm2nid = nid; block.sm2_ba_nid = annodeNid; break;
      case 3: block.sm3nid = nid; block.sm3_ba_nid = annodeNid; break;
      case 4: block.sm4nid = nid; block.sm4_ba_nid = annodeNid; break;
      case 5: block.sm5nid = nid; block.sm5_ba_nid = annodeNid; break;
      case 6: block.sm6nid = nid; block.sm6_ba_nid = annodeNid; break;
      case 7: block.sm7nid = nid; block.sm7_ba_nid = annodeNid; break;
      default: throw new IllegalArgumentException("no share miner slot " + slot);
    }
  }

  /* ---------------------------------------------------------------- popping blocks */

  @Override
  public List<Block> popOffToHeight(int height) {
    List<Block> popped = new ArrayList<>();
    List<Transaction> requeue = new ArrayList<>();
    synchronized (blockchain) {
      int target = Math.max(0, height);
      int current = blockchain.getHeight();
      if (target >= current) {
        return popped;
      }
      for (int h = current; h > target; h--) {
        popped.add(blockchain.getBlockAtHeight(h));
      }
      Block newLast = blockchain.getBlockAtHeight(target);
      List<Transaction> pending = transactionProcessor.getAllUnconfirmedTransactions();
      transactionProcessor.nukeTheMempool();
      boolean began = beginIfNeeded();
      try {
        RollbackHelper.deleteMempoolRelonsAtRestartOrManualPopOff(stores);
        for (DerivedTable table : derivedTableManager.getDerivedTables()) {
          table.rollback(target);
        }
        RollbackHelper.rollbackTo(target);
        blockDb.deleteBlocksFrom(popped.get(popped.size() - 1).getId());
        if (began) {
          stores.commitTransaction();
        }
      } catch (RuntimeException e) {
        rollback(began);
        throw e;
      } finally {
        if (began) {
          stores.endTransaction();
        }
      }
      blockchain.setLastBlock(newLast);
      syncCache.clear();
      if (isLive()) {
        lbc.resetForNewActiveHeight(target + 1);
      } else {
        lbc.resetForPop();
      }
      for (int i = popped.size() - 1; i >= 0; i--) {
        requeue.addAll(popped.get(i).getTransactions());
      }
      requeue.addAll(pending);
      logger.info("popped off {} blocks to height {}", popped.size(), target);
    }
    transactionProcessor.requeue(requeue);
    return popped;
  }

  /* ---------------------------------------------------------------- syncing with peers */

  private synchronized void syncRound() {
    if (bSLEEP || bCORRUPT) {
      return;
    }
    try {
      List<Peer> connected = connectedPeers();
      int ourHeight = blockchain.getHeight();
      Peer best = null;
      for (Peer peer : connected) {
        OPT_TRACK.seenHeight(peer.getLastKnownHeight());
        Long common = peer.getLastKnownCommonID();
        if (common != null && common != 0 && peer.getLastKnownCommonHeight() < ourHeight && peer.getLastKnownHeight() >= ourHeight
            && !blockchain.hasBlock(peer.getLastKnownBlockId()) && blockchain.hasBlock(common)) {
          SRG.record(peer, common, peer.getLastKnownCommonHeight(), ourHeight);
        }
        if (peer.getLastKnownHeight() > ourHeight && (best == null || peer.getLastKnownHeight() > best.getLastKnownHeight())) {
          best = peer;
        }
      }
      SyncRecoveryGroup.Fork fork = SRG.agreedForkBelow(ourHeight, SYNC_RECOVERY_PEERS, connected.size());
      if (fork == null || showStoppers.contains(fork.commonBlockId)) {
        if (isSyncRecovery()) {
          forceANNODEMODESYNC();
        }
      } else if (isSyncRecovery() || fork.target.getScore() >= AUTO_RECOVERY_SCORE) {
        setSyncRecovery();
        syncFromCommon(fork.highestPeer, fork.commonBlockId, BLOCKS_PER_SYNC_ROUND, true);
        return;
      } else if (ptrToANNEGUI != null && recoveryOffered.add(fork.commonBlockId)) {
        ptrToANNEGUI.activateSyncRecovery(fork.target);
      }
      if (best == null) {
        if (!isLive() && (!connected.isEmpty() || propertyService.getBoolean(Props.DEV_SOLO_MODE))) {
          incrimentLikelyLive(3.34, "no peer is ahead of us");
          if (likelyLive >= LIKELY_THRESHOLD) {
            forceANNODEMODELIVE();
          }
        }
        checkGreenGreenPeers(connected);
        return;
      }
      if (isLive()) {
        int lead = best.getLastKnownHeight() - ourHeight;
        if (lead >= 2) {
          incrimentLikelySync(3.34, "peer " + best.getFrenlyOr() + " is " + lead + " blocks ahead");
          if (likelySync >= LIKELY_THRESHOLD) {
            forceANNODEMODESYNC();
            return;
          }
        }
        if (!isGraceMode()) {
          getCommonBlockThenSync(best, lead);
          if (blockchain.getHeight() > ourHeight) {
            lbc.resetForNewActiveHeight(blockchain.getHeight() + 1);
          }
        }
        checkGreenGreenPeers(connected);
        return;
      }
      getCommonBlockThenSync(best, BLOCKS_PER_SYNC_ROUND);
      Block pushedFromCache;
      while ((pushedFromCache = syncCache.pollNext()) != null) {
        pushAndProcessBlock(pushedFromCache, "sync cache", false);
      }
    } catch (BlockNotAcceptedException e) {
      logger.info("sync round: {}", e.getMessage());
    } catch (RuntimeException e) {
      logger.warn("sync round failed: {}", e.toString());
    }
  }

  private void liveRound() {
    if (!isLive() || bSLEEP || bCORRUPT) {
      return;
    }
    try {
      if (lbc.testForGracePeriodEnd()) {
        lbc.acceptWinningBlock();
      }
    } catch (RuntimeException e) {
      logger.warn("live round failed: {}", e.toString());
    }
  }

  /** Live without one green-green peer for ZERO_GG_SECONDS drops back to sync. */
  private void checkGreenGreenPeers(List<Peer> connected) {
    if (!isLive()) {
      return;
    }
    boolean anyGG = false;
    for (Peer peer : connected) {
      if (peer.getGG()) {
        anyGG = true;
        break;
      }
    }
    int now = timeService.getSecondsElaspsedSinceEpoch();
    if (anyGG || connected.isEmpty()) {
      lastSseOfZeroGG.set(0);
      return;
    }
    if (lastSseOfZeroGG.get() == 0) {
      lastSseOfZeroGG.set(now);
    } else if (now - lastSseOfZeroGG.get() > ZERO_GG_SECONDS) {
      logger.warn("no green-green peer for {} seconds, back to sync", ZERO_GG_SECONDS);
      lastSseOfZeroGG.set(0);
      forceANNODEMODESYNC();
    }
  }

  private List<Peer> connectedPeers() {
    List<Peer> connected = new ArrayList<>();
    for (Peer peer : Peers.getAllPeers()) {
      if (peer != null && !Boolean.TRUE.equals(peer.isSelf()) && peer.getBothState() == Peer.State.CONNECTED && !peer.isBlacklisted()) {
        connected.add(peer);
      }
    }
    return connected;
  }

  /** Finds the block our chain shares with the peer, then takes up to maxBlocks of its blocks. */
  public void getCommonBlockThenSync(Peer peer, int maxBlocks) {
    Long common = findCommonBlockId(peer);
    if (common == null) {
      logger.info("no common block with peer {}", peer.getFrenlyOr());
      return;
    }
    syncFromCommon(peer, common, maxBlocks, false);
  }

  /** Syncs from the common block already known for the peer, or finds it first. */
  public void commonBlockBesGot(Peer peer) {
    Long common = peer.getLastKnownCommonID();
    if (common == null || common == 0 || !blockchain.hasBlock(common)) {
      getCommonBlockThenSync(peer, BLOCKS_PER_SYNC_ROUND);
      return;
    }
    syncFromCommon(peer, common, BLOCKS_PER_SYNC_ROUND, false);
  }

  /** The same sync on a remote admin's order; the admin is told when it is done. */
  public void commonBlockBesGot(remote_admin admin, Peer peer) {
    logger.info("remote admin {} asked to sync to peer {}", Convert.toUnsignedLong(admin.getRemoteAdmin()), peer.getFrenlyOr());
    int before = blockchain.getHeight();
    commonBlockBesGot(peer);
    admin.setCompleteSignalToAdmin("height " + before + " -> " + blockchain.getHeight());
  }

  /** Finds and records the block our chain shares with the peer. */
  public void forceGetCommonBlock(Peer peer, String why) {
    Long common = findCommonBlockId(peer);
    logger.info("common block with {} {}: {}", peer.getFrenlyOr(), why, common == null ? "none" : Convert.toUnsignedLong(common));
  }

  /**
   * Asks the peer for milestone block ids: first from our top down in steps of ten, until one of
   * ours shows up, then the ten ids after that one, of which the last we hold is the common block.
   * Records it on the peer and in the sync recovery group.
   */
  Long findCommonBlockId(Peer peer) {
    Block last = blockchain.getLastBlock();
    int maxHeight = Math.max(peer.getLastKnownHeight(), last.getHeight());
    Long candidate = null;
    for (int round = 0; round < 20 && candidate == null; round++) {
      JsonObject request = new JsonObject();
      request.addProperty("requestType", "getMilestoneBlockIds");
      request.addProperty("topBlockId", last.getStringId());
      request.addProperty("topHeight", last.getHeight());
      request.addProperty("max_height", maxHeight);
      JsonObject response = peer.send(JSON.prepareRequest(request, ANNODE_MODE));
      if (response == null || response.get("error") != null) {
        return null;
      }
      if (response.get("easy_match") != null) {
        candidate = Convert.parseUnsignedLong(JSON.getAsString(response.get("easy_match")));
        break;
      }
      if (response.get("milestoneBlockIds") == null) {
        return null;
      }
      for (JsonElement id : JSON.getAsJsonArray(response.get("milestoneBlockIds"))) {
        long blockId = Convert.parseUnsignedLong(JSON.getAsString(id));
        if (blockchain.hasBlock(blockId)) {
          candidate = blockId;
          break;
        }
      }
      if (candidate == null) {
        if (response.get("last") != null || response.get("minhinthisset") == null) {
          return null;
        }
        maxHeight = JSON.getAsInt(response.get("minhinthisset")) - 1;
        if (maxHeight < 0) {
          return null;
        }
      }
    }
    if (candidate == null) {
      return null;
    }
    JsonObject request = new JsonObject();
    request.addProperty("requestType", "getMilestoneBlockIds");
    request.addProperty("lastMilestoneBlockId", Convert.toUnsignedLong(candidate));
    request.addProperty("max_height", maxHeight);
    JsonObject response = peer.send(JSON.prepareRequest(request, ANNODE_MODE));
    if (response != null && response.get("milestoneBlockIds") != null) {
      for (JsonElement id : JSON.getAsJsonArray(response.get("milestoneBlockIds"))) {
        long blockId = Convert.parseUnsignedLong(JSON.getAsString(id));
        if (!blockchain.hasBlock(blockId)) {
          break;
        }
        candidate = blockId;
      }
    }
    Block common = blockchain.getBlock(candidate);
    if (common == null) {
      return null;
    }
    peer.setLastKnownCommonIDandHeight(candidate, common.getHeight(), "milestone block ids", false);
    SRG.record(peer, candidate, common.getHeight(), blockchain.getHeight());
    return candidate;
  }

  /**
   * Takes the peer's blocks after the common block. When that is below our top, our blocks above
   * it are popped first, and put back if the peer's chain does not end up longer (or, in a
   * recovery, at least as long).
   */
  private void syncFromCommon(Peer peer, long commonId, int maxBlocks, boolean recovery) {
    Block common = blockchain.getBlock(commonId);
    if (common == null) {
      return;
    }
    int ourHeight = blockchain.getHeight();
    if (common.getHeight() < ourHeight) {
      if (showStoppers.contains(commonId) || ourHeight - common.getHeight() > MAX_ROLLBACK
          || peer.getLastKnownHeight() < ourHeight || (!recovery && peer.getLastKnownHeight() == ourHeight)) {
        return;
      }
    }
    List<Block> next = fetchNextBlocks(peer, commonId, maxBlocks);
    while (!next.isEmpty() && blockchain.hasBlock(next.get(0).getId())) {
      common = blockchain.getBlock(next.remove(0).getId());
    }
    if (next.isEmpty()) {
      return;
    }
    commonId = common.getId();
    boolean fork = common.getHeight() < ourHeight;
    List<Block> popped = fork ? popOffToHeight(common.getHeight()) : Collections.<Block>emptyList();
    for (Block block : next) {
      try {
        pushAndProcessBlock(block, "sync from " + peer.getFrenlyOr(), false, peer);
      } catch (BlockNotAcceptedException e) {
        peer.blacklist(e, "sent a block we refuse: " + e.getMessage());
        break;
      }
    }
    if (fork) {
      int reached = blockchain.getHeight();
      if (reached < ourHeight || (!recovery && reached == ourHeight)) {
        logger.info("the chain of {} did not get past ours, putting our {} blocks back", peer.getFrenlyOr(), popped.size());
        showStoppers.add(commonId);
        popOffToHeight(common.getHeight());
        for (int i = popped.size() - 1; i >= 0; i--) {
          try {
            pushAndProcessBlock(popped.get(i), "restore after a failed fork switch", false);
          } catch (BlockNotAcceptedException e) {
            logger.warn("could not put back block {}: {}", popped.get(i).getStringId(), e.getMessage());
            break;
          }
        }
      } else if (recovery) {
        ANNODE_MODE = MODE_SYNC;
        modeChanged();
      }
    }
  }

  /** The blocks the peer holds after blockId, at most limit, lowest first. */
  private List<Block> fetchNextBlocks(Peer peer, long blockId, int limit) {
    JsonObject request = new JsonObject();
    request.addProperty("requestType", "getNextBlocks");
    request.addProperty("blockId", Convert.toUnsignedLong(blockId));
    JsonObject response = peer.send(JSON.prepareRequest(request, ANNODE_MODE));
    List<Block> blocks = new ArrayList<>();
    if (response == null || response.get("nextBlocks") == null) {
      return blocks;
    }
    for (JsonElement blockData : JSON.getAsJsonArray(response.get("nextBlocks"))) {
      if (blocks.size() >= limit) {
        break;
      }
      try {
        blocks.add(Block.parseBlock(JSON.getAsJsonObject(blockData)));
      } catch (LegacyException.NotValidException e) {
        peer.blacklist(e, "sent a malformed block");
        break;
      }
    }
    return blocks;
  }

  /** Runs the peer's info exchange now, on a worker thread. */
  public void forceUpdateExchangeInfo_flash(PeerImpl peer, boolean force) {
    getMoreBlocksWorkers.submit(() -> peer.connectAndExchangeInfo(Peers.connectTimeout, force, false));
  }

  public void refreshBlacklistedPeers() {
    for (Peer peer : Peers.getAllPeers()) {
      if (peer != null) {
        peer.updateBlacklistedStatus();
      }
    }
  }

  /** Runs a sync round now instead of at its next turn. */
  public void nudge() {
    getMoreBlocksWorkers.submit(this::syncRound);
  }

  /**
   * A peer reports neurons we lack. The makers of those among them we do lack are looked for in
   * our last MAX_ROLLBACK blocks and validated again, which rebuilds their neurons.
   */
  public void fixNids(Peer peer, ArrayList<Long> nids) {
    List<Long> missing = new ArrayList<>();
    for (Long nid : nids) {
      NeuronsRecord neuron = DBHelper.getNeuron(nid);
      if (neuron == null) {
        missing.add(nid);
      }
    }
    if (missing.isEmpty()) {
      return;
    }
    logger.info("peer {} reports {} neurons we lack", peer.getFrenlyOr(), missing.size());
    synchronized (blockchain) {
      int top = blockchain.getHeight();
      for (int h = top; h > Math.max(0, top - MAX_ROLLBACK) && !missing.isEmpty(); h--) {
        Block block = blockchain.getBlockAtHeight(h);
        for (Transaction transaction : block.getTransactions()) {
          Long nid = Conversions.getSeededLongFromAnotherLong(transaction.getId());
          if (!missing.remove(nid)) {
            continue;
          }
          boolean began = beginIfNeeded();
          try {
            transactionService.validateMakeRelonOnly(null, transaction);
            if (began) {
              stores.commitTransaction();
            }
            logger.info("neuron {} rebuilt from transaction {}", Convert.toUnsignedLong(nid), transaction.getStringId());
          } catch (LegacyException.ValidationException | RuntimeException e) {
            rollback(began);
            logger.warn("neuron {} could not be rebuilt: {}", Convert.toUnsignedLong(nid), e.getMessage());
          } finally {
            if (began) {
              stores.endTransaction();
            }
          }
        }
      }
    }
  }

  /* ---------------------------------------------------------------- modes */

  public int getANNODEMODE() {
    return ANNODE_MODE;
  }

  public String getANNODEMODEName() {
    return getANNODEMODEName(ANNODE_MODE);
  }

  public String getANNODEMODEName(int mode) {
    switch (mode) {
      case MODE_LIVE: return "LIVE";
      case MODE_SYNC: return "SYNC";
      case MODE_SYNC_RECOVERY: return "SYNC RECOVERY";
      default: return "NOT SET";
    }
  }

  public boolean isLive() {
    return ANNODE_MODE == MODE_LIVE;
  }

  public boolean isSync() {
    return ANNODE_MODE == MODE_SYNC;
  }

  public boolean isSyncRecovery() {
    return ANNODE_MODE == MODE_SYNC_RECOVERY;
  }

  public void setSyncRecovery() {
    if (ANNODE_MODE == MODE_SYNC_RECOVERY) {
      return;
    }
    ANNODE_MODE = MODE_SYNC_RECOVERY;
    AMP = ANNODE_MINING_PHASE.NOT_MINING;
    lbc.nonLiveModeEntered();
    modeChanged();
  }

  public void forceANNODEMODESYNC() {
    boolean changed = ANNODE_MODE != MODE_SYNC;
    ANNODE_MODE = MODE_SYNC;
    AMP = ANNODE_MINING_PHASE.NOT_MINING;
    likelyLive = 0;
    likelySync = 0;
    lbc.nonLiveModeEntered();
    if (changed) {
      logger.info("annode mode SYNC");
      modeChanged();
    }
  }

  public void forceANNODEMODELIVE() {
    boolean changed = ANNODE_MODE != MODE_LIVE;
    ANNODE_MODE = MODE_LIVE;
    likelyLive = 0;
    likelySync = 0;
    syncCache.clear();
    syncCache.lockCache();
    lbc.resetForNewActiveHeight(blockchain.getHeight() + 1);
    if (changed) {
      logger.info("annode mode LIVE at height {}", blockchain.getHeight());
      modeChanged();
    }
  }

  /** Stops every block and mining activity until the node is restarted. */
  public void forceANNODEMODECORRUPT() {
    bCORRUPT = true;
    AMP = ANNODE_MINING_PHASE.NOT_MINING;
    logger.error("annode marked CORRUPT, it takes no more blocks");
    modeChanged();
  }

  public boolean isCorrupt() {
    return bCORRUPT;
  }

  public boolean isSleep() {
    return bSLEEP;
  }

  /** Sleeping stops syncing and mining; answers whether the node sleeps now. */
  public Boolean toggleSleepMode() {
    bSLEEP = !bSLEEP;
    if (bSLEEP) {
      AMP = ANNODE_MINING_PHASE.NOT_MINING;
      lbc.nonLiveModeEntered();
    } else if (isLive()) {
      lbc.resetForNewActiveHeight(blockchain.getHeight() + 1);
    }
    logger.info("sleep mode {}", bSLEEP ? "on" : "off");
    return bSLEEP;
  }

  private void modeChanged() {
    NetworkParametersAnneBase parameters = npab;
    if (parameters != null) {
      parameters.modeChanged(ANNODE_MODE, AMP);
    }
  }

  public void setAMP(ANNODE_MINING_PHASE amp) {
    AMP = amp;
  }

  public String getAMPName() {
    return AMP.getLabel();
  }

  public boolean isGraceMode() {
    return AMP == ANNODE_MINING_PHASE.GRACE_PERIOD;
  }

  public void setToGraceMode() {
    AMP = ANNODE_MINING_PHASE.GRACE_PERIOD;
  }

  public void incrimentLikelyLive(double amount, String why) {
    likelyLive = Math.max(0, Math.min(LIKELY_THRESHOLD, likelyLive + amount));
    logger.debug("likely live {} ({})", likelyLive, why);
  }

  public void incrimentLikelySync(double amount, String why) {
    likelySync = Math.max(0, Math.min(LIKELY_THRESHOLD, likelySync + amount));
    logger.debug("likely sync {} ({})", likelySync, why);
  }

  /** Percent of peers on another chain at our height above which the node stops mining; 0 for never. */
  public void setDCRS(int dcrs) {
    this.dcrs = dcrs;
  }

  /** Percent of green-green peers below which the node stops mining; 0 for never. */
  public void setGGRS(int ggrs) {
    this.ggrs = ggrs;
  }

  public boolean canAcceptNewBlocks() {
    return isLive() && !bCORRUPT && !bSLEEP;
  }

  public boolean canAcceptSelfMiningNonce() {
    return canAcceptNewBlocks() && !peersStopMining();
  }

  public RUNTIME_MINING_STATUS canSoloMine() {
    NetworkParametersAnneBase parameters = npab;
    if (parameters != null && !Boolean.TRUE.equals(parameters.getRuntimeInternetOn())) {
      return RUNTIME_MINING_STATUS.INTERNET_OFF;
    }
    return canAcceptSelfMiningNonce() ? RUNTIME_MINING_STATUS.OK : RUNTIME_MINING_STATUS.KEEP_TRYING;
  }

  private boolean peersStopMining() {
    if (dcrs <= 0 && ggrs <= 0) {
      return false;
    }
    List<Peer> connected = connectedPeers();
    if (connected.isEmpty()) {
      return false;
    }
    Block last = blockchain.getLastBlock();
    int gg = 0;
    int otherChain = 0;
    for (Peer peer : connected) {
      if (peer.getGG()) {
        gg++;
      }
      if (peer.getLastKnownHeight() == last.getHeight() && peer.getLastKnownBlockId() != last.getId()) {
        otherChain++;
      }
    }
    return (ggrs > 0 && gg * 100 / connected.size() < ggrs) || (dcrs > 0 && otherChain * 100 / connected.size() > dcrs);
  }

  public boolean canBroadcast() {
    return propertyService.getBoolean(Props.MEMPOOL) && isLive() && !bCORRUPT && !bSLEEP;
  }

  public boolean memPoolOK() {
    return canBroadcast() && getSize() < brs.unconfirmedtransactions.UnconfirmedTransactionStoreImpl.MAX_SIZE;
  }

  /** The number of transactions in the mempool. */
  public int getSize() {
    return transactionProcessor.getUnconfirmedTransactionCount();
  }

  public String getMempoolSizes() {
    return "mempool " + getSize() + " / sync cache " + syncCache.size();
  }

  public void resetKnownBadBlocks() {
    bad_blocks.clear();
    lastBadBlockReason = null;
    redlistedNids.clear();
  }

  public void resetShowStoppersForPop() {
    showStoppers.clear();
  }

  public void resetHighestHigh() {
    OPT_TRACK.resetHighest(blockchain.getHeight());
  }

  public void reset_last_sse_of_zero_gg() {
    lastSseOfZeroGG.set(0);
  }

  public void clearSRG() {
    SRG.clear();
  }

  /* ---------------------------------------------------------------- times and heights */

  public long getMillisElaspsedSinceEpoch() {
    return timeService.getMillisElaspsedSinceEpoch();
  }

  public int getSecondsElaspsedSinceEpoch() {
    return timeService.getSecondsElaspsedSinceEpoch();
  }

  /** Seconds from an epoch timestamp to now; with 0, the seconds since the epoch began. */
  public int secsSinceEpochBasedTS(int timestamp) {
    return timeService.getSecondsElaspsedSinceEpoch() - timestamp;
  }

  public int secsSinceLastBlock() {
    return secsSinceLastBlock(blockchain.getLastBlock());
  }

  public int secsSinceLastBlock(Block block) {
    return timeService.getSecondsElaspsedSinceEpoch() - block.getTimestamp();
  }

  public void setSabu() {
    sabu = timeService.getSecondsElaspsedSinceEpoch();
  }

  /** Counts the time since bootup from now again, as after a network restart. */
  public void resetSabu() {
    setSabu();
  }

  public int secsSinceBootup() {
    return timeService.getSecondsElaspsedSinceEpoch() - sabu;
  }

  /** Notes the height the node booted at and the ledger total the balance check holds to. */
  public void setHeightAtBootup() {
    heightAtBootup = blockchain.getHeight();
    ledgerBaseline = accountService.getAllAccountsBalance();
    logger.info("booted at height {}", heightAtBootup);
  }

  /** The average of the last ten block times, in seconds. */
  public int getBlocktimeAverage() {
    return (int) Math.round(blockTimeAverage.getAverage());
  }

  /** Seconds until the next grace period may start. */
  public int estimatedNextGraceStart() {
    if (lbc.lowest_generator_delta < 9999) {
      return lbc.lowest_generator_delta;
    }
    return Math.max(0, getBlocktimeAverage() - secsSinceLastBlock() - GeneratorImpl.GRACE_LEAD);
  }

  public int getLastHeight() {
    return blockchain.getHeight();
  }

  public Long getLastBlockId() {
    return blockchain.getLastBlock().getId();
  }

  public String getLastBlockIdUnsignedString() {
    return blockchain.getLastBlock().getStringId();
  }

  public Block getBlock(long blockId) {
    return blockchain.getBlock(blockId);
  }

  public long getTotalMined() {
    return blockchain.getTotalMined();
  }

  /** The number of blocks in the sync cache. */
  public int getSyncCacheHeight() {
    return syncCache.size();
  }

  public int getLastSyncCacheHeight() {
    return syncCache.getLastHeight();
  }

  public Long getLastSyncCacheId() {
    return syncCache.getLastBlockId();
  }

  public Long getLastLastSyncCacheBlock() {
    return syncCache.getLastLastBlockId();
  }

  /* ---------------------------------------------------------------- miners and accounts */

  public LiveBlockCandidates getLBC() {
    return lbc;
  }

  public GeneratorImpl getGI() {
    return (GeneratorImpl) generator;
  }

  public JsonArray buildSMS_jsonArr(Peer peer) {
    return getGI().getShareMinersJson(peer, blockchain.getHeight() + 1);
  }

  public JsonArray buildSMS_jsonArr(Peer peer, int height) {
    return getGI().getShareMinersJson(peer, height);
  }

  public int lastSSOnList() {
    return getGI().lastSolutionSecondsOnList();
  }

  public int ssCnt() {
    return getGI().shareMinerCount();
  }

  /** Miners refused for a bad deadline, and those TheMother redlists. */
  public boolean isRedlistedNid(long nid) {
    TheMother theMother = mother;
    return redlistedNids.contains(nid) || (theMother != null && theMother.redlistNids.contains(nid));
  }

  public boolean isRedlistedNid(Long nid) {
    return nid != null && isRedlistedNid(nid.longValue());
  }

  /** A miner of a block pushed since bootup. */
  public boolean isKnownMiner(Long nid) {
    return nid != null && knownMiners.contains(nid);
  }

  /** Notes an account a mempool transaction announces, so that it may be named before a block makes it. */
  public void addNewAcct(String nidString, byte[] publicKey) {
    newAccounts.put(Conversions.getSignedLong(nidString), publicKey);
  }

  public boolean isValidNewAcct(String nidString) {
    return nidString != null && isValidNewAcct(Conversions.getSignedLong(nidString));
  }

  public boolean isValidNewAcct(Long nid) {
    return nid != null && newAccounts.containsKey(nid);
  }

  /* ---------------------------------------------------------------- wiring and reports */

  public boolean getOclVerify() {
    return oclVerify;
  }

  public void setANNEGUIptr(ANNEGUI annegui) {
    this.ptrToANNEGUI = annegui;
  }

  public void setTheMother(TheMother mother) {
    this.mother = mother;
  }

  public void setNPAB(NetworkParametersAnneBase npab) {
    this.npab = npab;
  }

  public void initPropVars() {
    bALTDATA_WEBSOCKET_ON = propertyService.getBoolean(Props.AD_WEBSOCKET);
  }

  public void handle_websocketSignal(JsonObject jo, String signalArea) {
    if (Boolean.TRUE.equals(bWEBSOCKETS_ON)) {
      ChaindataWebsocket.publishSignal(jo, signalArea);
    }
  }

  public void handle_websocketNuminerRaces(Long raceNid, JsonObject jo) {
    if (Boolean.TRUE.equals(bWS_ONNUMINERRACE)) {
      ChaindataWebsocket.publishNuminerRaceInfo(raceNid, jo, ANNODE_MODE);
    }
  }

  public void wsSocketsDebug(JsonObject jo) {
    jo.addProperty("websockets_on", bWEBSOCKETS_ON);
    jo.addProperty("altdata_websocket_on", bALTDATA_WEBSOCKET_ON);
    jo.addProperty("encrypted_websocket_on", bENCRYPTED_WEBSOCKET_ON);
    jo.addProperty("numiner_race_websocket_on", bWS_ONNUMINERRACE);
    jo.addProperty("annode_mode", ANNODE_MODE);
  }

  /**
   * The sum of all balances against the one at bootup. Rewards come out of funds and fees go to
   * the miner, so the sum does not change; __LEDGER_BALANCE_CONSISTENT tells whether it held.
   */
  public void checkLedgerBalanceStateJO(JsonObject jo) {
    long total = accountService.getAllAccountsBalance();
    if (ledgerBaseline == null) {
      ledgerBaseline = total;
    }
    __LEDGER_BALANCE_CONSISTENT = total == ledgerBaseline;
    jo.addProperty("ledger_total_annies", total);
    jo.addProperty("ledger_bootup_total_annies", ledgerBaseline);
    jo.addProperty("ledger_balance_consistent", __LEDGER_BALANCE_CONSISTENT);
  }

  private boolean beginIfNeeded() {
    if (stores.isInTransaction()) {
      return false;
    }
    stores.beginTransaction();
    return true;
  }

  /**
   * Counters of the repairs and skips the rules make, and the highest height any peer has shown
   * since the last reset.
   */
  public static final class OptTrack {

    private volatile int highestHeight = 0;
    private final AtomicLong blocksPushed = new AtomicLong();
    private final AtomicLong recreatedAcctFixes = new AtomicLong();
    private final AtomicLong recreatedNeuronFixes = new AtomicLong();
    private final AtomicLong dupeInternalRelonSkips = new AtomicLong();

    /** True when no peer has shown a height above h. */
    public boolean isHighestHeight(int h) {
      return h >= highestHeight;
    }

    void seenHeight(int h) {
      if (h > highestHeight) {
        highestHeight = h;
      }
    }

    void blockPushed(int h) {
      blocksPushed.incrementAndGet();
      seenHeight(h);
    }

    void resetHighest(int h) {
      highestHeight = h;
    }

    public void addRecreatedAcctFix() {
      recreatedAcctFixes.incrementAndGet();
    }

    public void addRecreatedNeuronFix() {
      recreatedNeuronFixes.incrementAndGet();
    }

    public void addDupeInternalRelonSkip() {
      dupeInternalRelonSkips.incrementAndGet();
    }

    public void addVarsToJSON(JsonObject jo) {
      jo.addProperty("opt_highest_height", highestHeight);
      jo.addProperty("opt_blocks_pushed", blocksPushed.get());
      jo.addProperty("opt_recreated_acct_fixes", recreatedAcctFixes.get());
      jo.addProperty("opt_recreated_neuron_fixes", recreatedNeuronFixes.get());
      jo.addProperty("opt_dupe_internal_relon_skips", dupeInternalRelonSkips.get());
    }

    public void getRelonNeuronDetails(JsonObject jo) {
      jo.addProperty("neuron_count", DBHelper.countNeurons());
      jo.addProperty("relon_count", DBHelper.countRelons());
    }
  }

  /**
   * The common blocks found with each peer. When enough peers share one below our top and stand
   * at least as high as we do, they agree on a fork we are not on.
   */
  public static final class SyncRecoveryGroup {

    private final Map<Integer, CommonBlockIdAndPeer> byPeer = new ConcurrentHashMap<>();
    private final Map<Integer, Peer> peers = new ConcurrentHashMap<>();

    void record(Peer peer, long commonBlockId, int commonHeight, int ourHeight) {
      CommonBlockIdAndPeer entry = byPeer.get(peer.getUID());
      if (entry == null) {
        byPeer.put(peer.getUID(), new CommonBlockIdAndPeer(commonHeight, commonBlockId, peer.getUID(), ourHeight, peer));
      } else {
        entry.updateCommonBlockIdAndHeight(peer.getUID(), commonBlockId, commonHeight, ourHeight);
      }
      byPeer.get(peer.getUID()).setLastKnownHeight(peer.getLastKnownHeight());
      peers.put(peer.getUID(), peer);
    }

    public void removeCBIPForUID(int uid) {
      byPeer.remove(uid);
      peers.remove(uid);
    }

    void clear() {
      byPeer.clear();
      peers.clear();
    }

    /** A fork that peers agree on: its common block, the peer highest on it and the proposal. */
    static final class Fork {
      final long commonBlockId;
      final Peer highestPeer;
      final SyncRecoveryTarget target;

      Fork(long commonBlockId, Peer highestPeer, SyncRecoveryTarget target) {
        this.commonBlockId = commonBlockId;
        this.highestPeer = highestPeer;
        this.target = target;
      }
    }

    /**
     * A common block below ourHeight that at least minPeers peers at our height or above share,
     * scored by their share of the connected peers; null when there is none.
     */
    Fork agreedForkBelow(int ourHeight, int minPeers, int connectedPeers) {
      Map<Long, List<Peer>> votes = new HashMap<>();
      Map<Long, Integer> heights = new HashMap<>();
      for (CommonBlockIdAndPeer entry : byPeer.values()) {
        Peer peer = peers.get(entry.getPeerUID());
        if (peer != null && entry.getCommonHeight() < ourHeight && entry.getLastKnownHeight() >= ourHeight && entry.getErrorHeight() == null) {
          votes.computeIfAbsent(entry.getCommonBlockID(), id -> new ArrayList<>()).add(peer);
          heights.put(entry.getCommonBlockID(), entry.getCommonHeight());
        }
      }
      for (Map.Entry<Long, List<Peer>> vote : votes.entrySet()) {
        List<Peer> agreeing = vote.getValue();
        if (agreeing.size() < minPeers) {
          continue;
        }
        Peer highest = agreeing.get(0);
        for (Peer peer : agreeing) {
          if (peer.getLastKnownHeight() > highest.getLastKnownHeight()) {
            highest = peer;
          }
        }
        SyncRecoveryTarget target = new SyncRecoveryTarget(agreeing, (double) agreeing.size() / Math.max(1, connectedPeers),
            ourHeight - heights.get(vote.getKey()), highest.getLastKnownHeight());
        return new Fork(vote.getKey(), highest, target);
      }
      return null;
    }
  }
}
