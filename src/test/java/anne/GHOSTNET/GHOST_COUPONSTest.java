package anne.GHOSTNET;

import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.statistics.StatisticsManagerImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ghost coupons in the chain's database (MariaDB at 127.0.0.1:3306). */
class GHOST_COUPONSTest {

    private static final String DATABASE = "anne_test_ghost_coupons";

    @AfterEach
    void dropDatabase() throws Exception {
        Db.shutdown();
        DbTest.dropDatabase(DATABASE);
    }

    @Test
    void aCouponIsMadeOnceClaimedByOneTransactionAndRefusedToAnother() throws Exception {
        DbTest.dropDatabase(DATABASE);
        Db.init(DbTest.settings(DATABASE), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
        String hash = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

        assertTrue(GHOST_COUPONS.isValidAmount(1000L));
        assertFalse(GHOST_COUPONS.isValidAmount(1017L));
        assertTrue(GHOST_COUPONS.makeGhostCoupon(5, hash, 1000L));
        // a hash backs one coupon
        assertFalse(GHOST_COUPONS.hashIsFree(hash));
        assertFalse(GHOST_COUPONS.makeGhostCoupon(6, hash, 100L));
        assertEquals(Long.valueOf(1000L), GHOST_COUPONS.getCouponAnnies(hash));
        assertNotNull(GHOST_COUPONS.claimCoupon_api(hash));

        assertNotNull(GHOST_COUPONS.claimCoupon_validate(hash, 11L));
        // the same claim validated again when its block comes
        assertNotNull(GHOST_COUPONS.claimCoupon_validate(hash, 11L));
        assertNull(GHOST_COUPONS.claimCoupon_validate(hash, 22L));
        assertNull(GHOST_COUPONS.claimCoupon_api(hash));
        assertEquals(Long.valueOf(11L), GHOST_COUPONS.verifyGhostHash(hash).getSysRefTxid());

        // the refused claim is paid nothing
        GHOST_COUPONS.moveCouponFunds_apply(22L, 33L, 1000L, 7);
        assertEquals(0, (int) Db.useDSLContext(ctx -> ctx.fetchCount(RELONS_PAYMENT)));
        assertNull(GHOST_COUPONS.claimCoupon_validate("no such hash", 11L));
    }
}
