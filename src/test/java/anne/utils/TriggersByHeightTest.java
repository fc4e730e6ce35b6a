package anne.utils;

import static anne.db.tables.HeightTriggers.HEIGHT_TRIGGERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import anne.Block;
import brs.db.BlockDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.sql.DbTest;
import brs.statistics.StatisticsManagerImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Streampay triggers moved and removed at a block, and a pop-off taking them back (MariaDB). */
class TriggersByHeightTest {

	private static final String DATABASE = "anne_test_triggers";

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

	private static Integer due(long txid) {
		return Db.useDSLContext(ctx -> ctx.select(HEIGHT_TRIGGERS.TRIGGER_HEIGHT).from(HEIGHT_TRIGGERS)
				.where(HEIGHT_TRIGGERS.TRANSACTION_ID.eq(txid)).and(HEIGHT_TRIGGERS.LATEST.isTrue())
				.fetchOne(HEIGHT_TRIGGERS.TRIGGER_HEIGHT));
	}

	@Test
	void aMovedAndARemovedTriggerComeBackWhenTheirBlockIsPoppedOff() throws Exception {
		DbTest.dropDatabase(DATABASE);
		Db.init(DbTest.settings(DATABASE), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
		BlockDb blockDb = Db.getDbsByDatabaseType().getBlockDb();
		Block genesis = blockAt(0, 0L);
		blockDb.saveBlock(genesis);
		Db.useDSLContext(ctx -> {
			TriggersByHeight.addStreampayDistroTrigger(ctx, 5L, 9L, 100, 0);
			TriggersByHeight.addStreampayDistroTrigger(ctx, 6L, 10L, 150, 0);
		});

		blockDb.saveBlock(blockAt(1, genesis.getId()));
		Db.useDSLContext(ctx -> {
			TriggersByHeight.updateStreampayDistroTriggerByNid(ctx, 9L, 200, 1);
			TriggersByHeight.removeTriggerByTXID(ctx, 6L);
			// a sign of life does not bring back a removed trigger
			TriggersByHeight.updateStreampayDistroTriggerByNid(ctx, 10L, 400, 1);
		});
		assertEquals(200, due(5L));
		assertNull(due(6L));

		RollbackHelper.rollbackTo(0);
		assertEquals(100, due(5L));
		assertEquals(150, due(6L));
	}
}
