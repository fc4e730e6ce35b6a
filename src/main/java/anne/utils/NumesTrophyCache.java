/*
 * The highs of the NuMiner trophies, kept in memory once read: a trophy's high is the largest value
 * among the high relons (NumesHelper) of its reln.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import brs.db.sql.Db;

import java.util.HashMap;
import java.util.List;

public class NumesTrophyCache {

	private final HashMap<Long, Integer> highs = new HashMap<Long, Integer>();

	private int loadHigh(Long reln_nid) {
		List<String> values = Db.useDSLContext(ctx -> {
			return ctx.select(RELONS.TO_S).from(RELONS).where(RELONS.FROM_NID.eq(reln_nid))
					.and(RELONS.RELN.eq(Consts.NID_NUMBER)).fetch(RELONS.TO_S);
		});
		int high = 0;
		for (String v : values) {
			try {
				high = Math.max(high, Integer.parseInt(v.trim()));
			} catch (RuntimeException e) {
				continue;
			}
		}
		return high;
	}

	/** True, and value becomes the high, when value beats the high of reln_nid. */
	public synchronized Boolean processHigh(Long reln_nid, int value) {
		Integer high = highs.get(reln_nid);
		if (high == null) {
			high = loadHigh(reln_nid);
		}
		if (value > high) {
			highs.put(reln_nid, value);
			return true;
		}
		highs.put(reln_nid, high);
		return false;
	}
}
