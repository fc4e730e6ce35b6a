package anne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.crypto.Crypto;

import brs.Account;
import brs.Attachment;
import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.Transaction;
import brs.TransactionProcessorImpl;
import brs.TransactionType;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.db.store.DerivedTableManager;
import brs.db.store.Dbs;
import brs.db.store.Stores;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.TimeService;
import brs.services.TransactionService;
import brs.services.impl.AccountServiceImpl;
import brs.services.impl.BlockServiceImpl;
import brs.services.impl.TimeServiceImpl;
import brs.statistics.StatisticsManagerImpl;
import brs.util.Convert;
import brs.util.SyncCacheImpl;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The engine as ANNE.loadANNODE joins it, on a MariaDB database of its own (no network parameters,
 * so no rewards are paid).
 */
class BlockchainProcessorImplTest {

    private static final String DATABASE = "anne_test_engine";
    private static final String SENDER = "engine test sender";
    private static final String RECIPIENT = "engine test recipient";
    private static final String MINER = "engine test miner";
    private static final long FUNDS = 1_000_000L;
    private static final long AMOUNT = 40_000L;
    private static final long FEE = 100L;

    private Dbs dbs;
    private BlockchainImpl blockchain;
    private AccountService accountService;
    private TransactionProcessorImpl transactionProcessor;
    private GeneratorImpl generator;
    private BlockchainProcessorImpl processor;

    @BeforeEach
    void startOnAnEmptyDatabase() throws Exception {
        DbTest.dropDatabase(DATABASE);
        startEngine();
    }

    private void startEngine() {
        PropertyService propertyService = DbTest.settings(DATABASE);
        TimeService timeService = new TimeServiceImpl();
        DerivedTableManager derivedTableManager = new DerivedTableManager();
        StatisticsManagerImpl statisticsManager = new StatisticsManagerImpl(timeService);
        DBCacheManagerImpl dbCacheManager = new DBCacheManagerImpl(statisticsManager);
        Db.init(propertyService, dbCacheManager);
        dbs = Db.getDbsByDatabaseType();
        Stores stores = new Stores(derivedTableManager, dbCacheManager, timeService, propertyService, dbs.getTransactionDb(), null);
        blockchain = new BlockchainImpl(dbs.getTransactionDb(), dbs.getBlockDb(), stores.getBlockchainStore(), propertyService);
        TopBlockAtBroadcast tbab = new TopBlockAtBroadcast(blockchain);
        accountService = new AccountServiceImpl(stores.getAccountStore());
        SyncCacheImpl syncCache = new SyncCacheImpl(propertyService, blockchain);
        generator = new GeneratorImpl(blockchain, accountService, timeService);
        TransactionService transactionService = new TransactionServiceImpl(accountService, blockchain);
        transactionProcessor = new TransactionProcessorImpl(propertyService, tbab, blockchain, stores, timeService, dbs,
            accountService, transactionService, null);
        TransactionType.init(accountService);
        BlockServiceImpl blockService = new BlockServiceImpl(accountService, transactionService, blockchain, syncCache, generator, null);
        LiveBlockCandidates.instance = null;
        processor = new BlockchainProcessorImpl(null, blockService, transactionProcessor, blockchain, propertyService, timeService,
            derivedTableManager, dbs.getBlockDb(), dbs.getTransactionDb(), tbab, stores.getBlockchainStore(), stores,
            transactionService, syncCache, generator, statisticsManager, dbCacheManager, accountService);
    }

    @AfterEach
    void dropDatabase() throws Exception {
        processor.getMoreBlocksWorkers.shutdownNow();
        Db.shutdown();
        DbTest.dropDatabase(DATABASE);
    }

    private static long id(String secret) {
        return Account.getId(Crypto.getPublicKey(secret));
    }

    /** A payment of AMOUNT from SENDER (funded with FUNDS) to RECIPIENT, in the mempool. */
    private Transaction paymentInMempool() throws Exception {
        accountService.addToBalanceAndUnconfirmedBalanceANNIES(accountService.getOrAddAccount(id(SENDER)), FUNDS);
        Transaction payment = transactionProcessor.newTransactionBuilder(Crypto.getPublicKey(SENDER), AMOUNT, FEE, (short) 1440,
                Attachment.ORDINARY_PAYMENT)
            .recipientId(id(RECIPIENT))
            .build();
        payment.sign(SENDER);
        transactionProcessor.broadcast(payment);
        return payment;
    }

    /** MINER's block on our last block, stamped now, with the first nonce whose deadline has passed. */
    private Block forge() {
        return forge(0);
    }

    /** The same, stamped secondsAhead after now. */
    private Block forge(int secondsAhead) {
        Block last = blockchain.getLastBlock();
        byte[] generationSignature = generator.calculateGenerationSignature(last.getGenerationSignature(), last.getGeneratorId());
        int now = new TimeServiceImpl().getSecondsElaspsedSinceEpoch();
        long nonce = 0;
        while (generator.calculateSolutionSeconds(id(MINER), nonce, generationSignature) > now - last.getTimestamp()) {
            nonce++;
        }
        return processor.generateBlock(MINER, nonce, now + secondsAhead, Collections.emptyList());
    }

    @Test
    void anEmptyDatabaseGetsTheGenesisBlockAndKeepsItOnTheNextStart() throws Exception {
        Block genesis = BlockchainProcessorImpl.makeGenesisBlock();
        assertEquals(0, blockchain.getHeight());
        assertEquals(genesis.getId(), blockchain.getLastBlock().getId());
        assertEquals(genesis.getId(), dbs.getBlockDb().findLastBlock().getId());
        assertTrue(processor.isGenesis(genesis.getId()));

        processor.getMoreBlocksWorkers.shutdownNow();
        Db.shutdown();
        startEngine();
        assertEquals(0, blockchain.getHeight());
        assertEquals(genesis.getId(), blockchain.getLastBlock().getId());
        assertEquals(0L, dbs.getBlockDb().findBlockIdAtHeight(1));
    }

    @Test
    void aForgedBlockWithOnePaymentMovesBothBalancesAndPopOffUndoesIt() throws Exception {
        Transaction payment = paymentInMempool();
        assertEquals(FUNDS - AMOUNT - FEE, accountService.getAccount(id(SENDER)).getUnconfirmedBalanceANNIES());

        Block block = forge();
        assertEquals(Collections.singletonList(payment), block.getTransactions());
        processor.pushAndProcessBlock(block, "test", false);

        assertEquals(1, blockchain.getHeight());
        assertEquals(block.getId(), dbs.getBlockDb().findBlockAtHeight(1).getId());
        Account sender = accountService.getAccount(id(SENDER));
        assertEquals(FUNDS - AMOUNT - FEE, sender.getBalanceANNIES());
        assertEquals(FUNDS - AMOUNT - FEE, sender.getUnconfirmedBalanceANNIES());
        assertEquals(AMOUNT, accountService.getAccount(id(RECIPIENT)).getBalanceANNIES());
        assertTrue(transactionProcessor.getAllUnconfirmedTransactions().isEmpty());
        assertTrue(blockchain.hasTransaction(payment.getId()));

        processor.popOffToHeight(0);

        assertEquals(0, blockchain.getHeight());
        assertEquals(0L, dbs.getBlockDb().findBlockIdAtHeight(1));
        assertEquals(FUNDS, accountService.getAccount(id(SENDER)).getBalanceANNIES());
        assertNull(accountService.getAccount(id(RECIPIENT)));
        assertEquals(Collections.singletonList(payment), transactionProcessor.getAllUnconfirmedTransactions());
        assertEquals(FUNDS - AMOUNT - FEE, accountService.getAccount(id(SENDER)).getUnconfirmedBalanceANNIES());
    }

    @Test
    void aBlockBreakingARuleLeavesChainAndBalancesAsTheyWere() throws Exception {
        paymentInMempool();
        Block early = forge(BlockchainProcessorImpl.MAX_TIMESTAMP_DRIFT + 60);
        BlockchainProcessor.BlockNotAcceptedException refused = assertThrows(BlockchainProcessor.BlockNotAcceptedException.class,
            () -> processor.pushAndProcessBlock(early, "test", false));
        assertTrue(refused.getMessage().contains("timestamp"));

        Block overspending = forge();
        Account sender = accountService.getAccount(id(SENDER));
        accountService.addToBalanceAndUnconfirmedBalanceANNIES(sender, AMOUNT - FUNDS);
        refused = assertThrows(BlockchainProcessor.TransactionNotAcceptedException.class,
            () -> processor.pushAndProcessBlock(overspending, "test", false));
        assertTrue(refused.getMessage().contains("cannot pay"));

        assertEquals(0, blockchain.getHeight());
        assertEquals(0L, dbs.getBlockDb().findBlockIdAtHeight(1));
        assertEquals(AMOUNT, accountService.getAccount(id(SENDER)).getBalanceANNIES());
        assertNull(accountService.getAccount(id(RECIPIENT)));
    }

    @Test
    void aBlockWithABadSignatureIsRefusedAndRemembered() throws Exception {
        paymentInMempool();
        JsonObject json = forge().getJsonObject();
        byte[] signature = Convert.parseHexString(json.get("blockSignature").getAsString());
        signature[10] ^= 1;
        json.addProperty("blockSignature", Convert.toHexString(signature));
        json.remove("blockId");

        BlockchainProcessor.BlockNotAcceptedException refused = assertThrows(BlockchainProcessor.BlockNotAcceptedException.class,
            () -> processor.processPeerBlock(json, null, false));

        assertTrue(refused.getMessage().contains("signature"));
        assertEquals(0, blockchain.getHeight());
        assertEquals(FUNDS, accountService.getAccount(id(SENDER)).getBalanceANNIES());
        assertTrue(processor.bad_blocks.contains(Block.parseBlock(json).getId()));
    }
}
