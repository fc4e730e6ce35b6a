/*
 * Keeps the latest NEURONS row of each nid that has been asked for, keyed by nid. A miss reads the
 * row flagged latest (the highest one when several are) and keeps it; a nid without such a row is
 * not kept, so it is read again next time. Code that rewrites a neuron's latest row hands the new
 * row back through addToNRS. noLatest and setMostRecentToLatestHACK repair a nid whose rows have
 * all lost the latest flag.
 */
package anne.utils;

import static anne.db.tables.Neurons.NEURONS;

import anne.db.tables.records.NeuronsRecord;

import brs.db.sql.Db;

import java.util.concurrent.ConcurrentHashMap;

import org.jooq.DSLContext;

public class NEURONCACHE {

	private static final ConcurrentHashMap<Long, NeuronsRecord> nrs = new ConcurrentHashMap<Long, NeuronsRecord>();

	public static NeuronsRecord getNeuron(Long nid) {
		return getNeuron(nid, true);
	}

	/**
	 * The kept row of nid; on a miss the row is read from the database only when bLOAD is set.
	 */
	public static NeuronsRecord getNeuron(Long nid, boolean bLOAD) {
		if (nid == null) {
			return null;
		}
		NeuronsRecord nr = nrs.get(nid);
		if (nr != null || !bLOAD) {
			return nr;
		}
		nr = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NEURONS)
					.where(NEURONS.NID.eq(nid))
					.and(NEURONS.LATEST.eq(true))
					.orderBy(NEURONS.HEIGHT.desc())
					.fetchAny();
		});
		if (nr != null) {
			nrs.put(nid, nr);
		}
		return nr;
	}

	public static void addToNRS(Long nid, NeuronsRecord nr) {
		if (nid == null) {
			return;
		}
		if (nr == null) {
			nrs.remove(nid);
			return;
		}
		nrs.put(nid, nr);
	}

	/**
	 * The highest row of nid whatever its latest flag, for a nid that has lost its latest row.
	 */
	public static NeuronsRecord noLatest(DSLContext ctx, Long nid) {
		return ctx.selectFrom(NEURONS)
				.where(NEURONS.NID.eq(nid))
				.orderBy(NEURONS.HEIGHT.desc())
				.limit(1)
				.fetchAny();
	}

	/**
	 * Flags the highest row of nid as its latest one and keeps it.
	 */
	public static void setMostRecentToLatestHACK(DSLContext ctx, Long nid) {
		NeuronsRecord nr = noLatest(ctx, nid);
		if (nr == null) {
			return;
		}
		ctx.update(NEURONS)
				.set(NEURONS.LATEST, true)
				.where(NEURONS.NID.eq(nid))
				.and(NEURONS.HEIGHT.eq(nr.getHeight()))
				.and(NEURONS.LATEST.eq(false))
				.execute();
		nr.setLatest(true);
		nrs.put(nid, nr);
	}

	public static int getSize() {
		return nrs.size();
	}

	public static void nukeEntireCache() {
		nrs.clear();
	}

}
