/*
 * NuMiner figures for the API and the chain data websocket: the entries waiting in the mempool,
 * the all-time counts (mined entries and the numes won in each tier) and the metadata every
 * NuMiner message carries.
 */
package anne.NUMINER;

import static anne.db.tables.Relons.RELONS;

import anne.ANNE;
import anne.utils.Consts;
import anne.utils.Consts2;

import brs.db.sql.Db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class NuminerHelper {

	/** NuMiner entries validated but not mined yet (their relons wait at height -1). */
	public static int getMempoolNumineEntires() {
		return Db.useDSLContext(ctx -> {
			return ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.RELN.eq(Consts.NID_NUMINER_ENTRY))
					.and(RELONS.HEIGHT.eq(-1)));
		});
	}

	private static int numesOfTier(Long tier) {
		return Db.useDSLContext(ctx -> {
			return ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.RELN.eq(Consts2.NID_NUME_TYPE))
					.and(RELONS.TO_A.eq(tier)).and(RELONS.HEIGHT.ge(0)));
		});
	}

	public static JsonElement queryForAlltime() {
		JsonObject jo = new JsonObject();
		int entries = Db.useDSLContext(ctx -> {
			return ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.RELN.eq(Consts.NID_NUMINER_ENTRY))
					.and(RELONS.HEIGHT.gt(0)));
		});
		jo.addProperty("entries", entries);
		jo.addProperty("full_numes", numesOfTier(Consts.NID_NUMINER_FULL_WINNER));
		jo.addProperty("big_numes", numesOfTier(Consts.NID_NUMINER_PARTIAL_BIG_SHARE));
		jo.addProperty("mid_numes", numesOfTier(Consts.NID_NUMINER_PARTIAL_MID_SHARE));
		jo.addProperty("mini_numes", numesOfTier(Consts.NID_NUMINER_PARTIAL_MINI_SHARE));
		return jo;
	}

	public static void appendMetaForComs(JsonObject jo) {
		jo.addProperty("height", ANNE.getHeight());
		jo.addProperty("numiner_entries_in_mempool", getMempoolNumineEntires());
		jo.addProperty("timestamp", System.currentTimeMillis());
	}
}
