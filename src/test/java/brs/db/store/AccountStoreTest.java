package brs.db.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import anne.Block;
import brs.Account;
import brs.db.BlockDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.statistics.StatisticsManagerImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Accounts saved at the chain's height and taken back by a pop-off (MariaDB). */
class AccountStoreTest {

    private static final String DATABASE = "anne_test_accounts";

    @AfterEach
    void dropDatabase() throws Exception {
        Db.shutdown();
        DbTest.dropDatabase(DATABASE);
    }

    private static Block blockAt(int height, long previousBlockId) {
        byte[] filler = new byte[64];
        Arrays.fill(filler, (byte) (height + 1));
        return new Block(1, 1000 + height, previousBlockId, 0L, 0L, 0, Arrays.copyOf(filler, 32), Arrays.copyOf(filler, 32),
            Arrays.copyOf(filler, 32), filler, null, List.of(), height, height);
    }

    @Test
    void aRollbackDropsTheVersionsAboveTheHeightAndTheOneBelowIsLatestAgain() throws Exception {
        DbTest.dropDatabase(DATABASE);
        DBCacheManagerImpl cache = new DBCacheManagerImpl(new StatisticsManagerImpl(null));
        Db.init(DbTest.settings(DATABASE), cache);
        AccountStore accounts = new AccountStore(cache);
        BlockDb blockDb = Db.getDbsByDatabaseType().getBlockDb();

        Block genesis = blockAt(0, 0L);
        blockDb.saveBlock(genesis);
        Account account = accounts.newAccount(5L);
        account.setBalanceANNIES(100L);
        accounts.save(account);

        blockDb.saveBlock(blockAt(1, genesis.getId()));
        account.setBalanceANNIES(250L);
        accounts.save(account);
        assertEquals(250L, accounts.getAllAccountsBalance());

        Account other = accounts.newAccount(6L);
        other.setBalanceANNIES(7L);
        accounts.save(other);

        accounts.rollback(0);
        assertEquals(100L, accounts.getAccount(5L).getBalanceANNIES());
        assertNull(accounts.getAccount(6L));
        assertEquals(100L, accounts.getAllAccountsBalance());
    }
}
