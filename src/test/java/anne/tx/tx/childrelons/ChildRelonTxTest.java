package anne.tx.tx.childrelons;

import static anne.db.tables.Relons.RELONS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.Consts;
import anne.utils.DBHelper;

import brs.Transaction;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.statistics.StatisticsManagerImpl;

import normelia.crypto.AnneCrypto;

import org.junit.jupiter.api.Test;

/** Grace-period effects of child relons on a MariaDB database of its own. */
class ChildRelonTxTest {

    private static final String DATABASE = "anne_test_childrelontx";

    @Test
    void aReplaceToRequestPointsTheTargetRelonAtTheNewNeuron() throws Exception {
        DbTest.dropDatabase(DATABASE);
        Db.init(DbTest.settings(DATABASE), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
        try {
            Db.useDSLContext(ctx -> {
                ctx.insertInto(RELONS).set(RELONS.TRANSACTION_ID, 501L).set(RELONS.FROM_NID, 1001L).set(RELONS.TYPE, (byte) 0)
                    .set(RELONS.RELN, Consts.NID_DESC).set(RELONS.TO_TYPE, (byte) 1).set(RELONS.TO_A, 2001L)
                    .set(RELONS.HEIGHT, 10).execute();
            });
            ChildRelonAttachment request = new ChildRelonAttachment(Consts.NID_REPLACE_TO, (byte) 7, 3003L, (byte) 1, "501", 0,
                null, 100, ChildRelonTx.INSTANCE);
            Transaction transaction = new Transaction.Builder((byte) 1, AnneCrypto.getInstance().getPublicKey("replace to test"),
                    Consts.ANNIES_CHILD_RELON.longValue(), 100L, 5000, (short) 1440, request)
                .build();

            ChildRelonTx.INSTANCE.gracePeriodFINAL(transaction, 20);

            assertEquals(3003L, DBHelper.getRelon(501L).getToA());
        } finally {
            Db.shutdown();
            DbTest.dropDatabase(DATABASE);
        }
    }
}
