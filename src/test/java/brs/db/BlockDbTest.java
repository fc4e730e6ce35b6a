package brs.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.Block;
import brs.Appendix;
import brs.Attachment;
import brs.Transaction;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.db.store.Dbs;
import brs.statistics.StatisticsManagerImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Blocks with their transactions stored and read back through BlockDb and TransactionDb (MariaDB). */
class BlockDbTest {

    private static final String DATABASE = "anne_test_blockdb";

    private BlockDb blockDb;
    private TransactionDb transactionDb;

    @BeforeEach
    void openDatabase() throws Exception {
        DbTest.dropDatabase(DATABASE);
        Db.init(DbTest.settings(DATABASE), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
        Dbs dbs = Db.getDbsByDatabaseType();
        blockDb = dbs.getBlockDb();
        transactionDb = dbs.getTransactionDb();
    }

    @AfterEach
    void dropDatabase() throws Exception {
        Db.shutdown();
        DbTest.dropDatabase(DATABASE);
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) seed);
        return b;
    }

    private static Transaction payment(int seed, boolean withMessage) throws Exception {
        Transaction.Builder builder = new Transaction.Builder((byte) 1, bytes(32, seed), 1000L * seed, 100L, 5000 + seed,
            (short) 1440, Attachment.ORDINARY_PAYMENT)
            .recipientId(4242L + seed)
            .signature(bytes(64, seed + 1))
            .ecBlockHeight(0)
            .ecBlockId(99L);
        if (withMessage) {
            builder.message(new Appendix.Message("paid for the " + seed, 0));
        }
        return builder.build();
    }

    @Test
    void aBlockComesBackWithItsTransactionsAndDeletingItTakesThemAlong() throws Exception {
        Block genesis = new Block(1, 1000, 0L, 0L, 0L, 0, bytes(32, 1), bytes(32, 2), bytes(32, 3), bytes(64, 4),
            null, List.of(), 0L, 0);
        blockDb.saveBlock(genesis);

        Transaction first = payment(1, true);
        Transaction second = payment(2, false);
        // made as the generator makes one: share miners filled in, then signed, then placed
        Block block = new Block(1, 1060, genesis.getId(), 3000L, 200L, 2 * first.getSize(), bytes(32, 5), bytes(32, 6),
            bytes(32, 7), bytes(32, 9), List.of(first, second), 77L);
        block.sm1nid = 11L;
        block.sm1_ba_nid = 12L;
        block.sm7nid = 17L;
        block.sign("block db test generator");
        block.setHeight(1);
        block.setSolutionSeconds(60);
        for (Transaction transaction : block.getTransactions()) {
            transaction.setBlock(block);
        }
        blockDb.saveBlock(block);

        Block loaded = blockDb.findBlock(block.getId());
        assertEquals(block.getId(), loaded.getId());
        assertArrayEquals(block.getBytes(), loaded.getBytes());
        assertEquals(1, loaded.getHeight());
        assertEquals(genesis.getId(), loaded.getPreviousBlockId());
        assertArrayEquals(block.getBlockSignature(), loaded.getBlockSignature());
        assertEquals(60, loaded.getSolutionSeconds());
        assertEquals(11L, loaded.sm1nid);
        assertEquals(12L, loaded.sm1_ba_nid);
        assertEquals(17L, loaded.sm7nid);
        assertNull(loaded.sm2nid);

        assertEquals(2, loaded.getTransactions().size());
        for (int i = 0; i < 2; i++) {
            Transaction original = block.getTransactions().get(i);
            Transaction stored = loaded.getTransactions().get(i);
            assertEquals(original.getId(), stored.getId());
            assertArrayEquals(original.getBytes(), stored.getBytes());
            assertEquals(block.getId(), stored.getBlockId());
            assertEquals(1, stored.getHeight());
            assertEquals(1060, stored.getBlockTimestamp());
        }
        Transaction byId = transactionDb.findTransaction(first.getId());
        assertArrayEquals(first.getBytes(), byId.getBytes());
        assertEquals(first.getMessage().getJsonObject(), byId.getMessage().getJsonObject());

        assertEquals(block.getId(), blockDb.findBlockIdAtHeight(1));
        assertEquals(block.getId(), blockDb.findLastBlock().getId());
        assertEquals(0L, blockDb.findBlockIdAtHeight(2));

        blockDb.deleteBlocksFrom(block.getId());
        assertFalse(blockDb.hasBlock(block.getId()));
        assertFalse(transactionDb.hasTransaction(first.getId()));
        assertTrue(blockDb.hasBlock(genesis.getId()));
        assertEquals(genesis.getId(), blockDb.findLastBlock().getId());
    }
}
