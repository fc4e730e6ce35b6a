/*
 * Keeps the latest ANNEID row of each identity, keyed by nid. ANNEIDHelper changes the kept
 * record in place as it writes the counters, so the cache moves in step with the database;
 * getANNEID_forceNew drops the kept copy and reads the row again.
 */
package anne.utils;

import anne.db.tables.Anneid;
import anne.db.tables.records.AnneidRecord;

import brs.db.sql.Db;

import java.util.concurrent.ConcurrentHashMap;

public class ANNEIDCACHE {

	private static final ConcurrentHashMap<Long, AnneidRecord> air = new ConcurrentHashMap<Long, AnneidRecord>();

	private static AnneidRecord readLatest(Long nid) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.NID.eq(nid))
					.and(Anneid.ANNEID.LATEST.eq(true))
					.orderBy(Anneid.ANNEID.HEIGHT.desc())
					.fetchAny();
		});
	}

	/**
	 * The kept record of nid; on a miss it is read from the database only when bLOAD is set, and
	 * kept when found.
	 */
	public static AnneidRecord getANNEID(Long nid, boolean bLOAD) {
		if (nid == null) {
			return null;
		}
		AnneidRecord r = air.get(nid);
		if (r != null || !bLOAD) {
			return r;
		}
		r = readLatest(nid);
		if (r != null) {
			air.put(nid, r);
		}
		return r;
	}

	public static AnneidRecord getANNEID_forceNew(Long nid) {
		air.remove(nid);
		return getANNEID(nid, true);
	}

	public static void addToAIR(Long nid, AnneidRecord r) {
		if (nid == null || r == null) {
			return;
		}
		air.put(nid, r);
	}

	public static int getSize() {
		return air.size();
	}

	public static void nukeEntireCache() {
		air.clear();
	}

}
