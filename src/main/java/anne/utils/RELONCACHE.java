/*
 * Keeps mined relons by their transaction id once they have been read. A mined relon does not
 * change; it can only be pruned away, so a hit may name a relon whose prune is under way, which
 * the prune's own grace step then finds missing. Unmined relons (height -1) are read every time.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.RelonsRecord;

import brs.db.sql.Db;

import java.util.concurrent.ConcurrentHashMap;

public class RELONCACHE {

	private static final ConcurrentHashMap<Long, RelonsRecord> relons = new ConcurrentHashMap<Long, RelonsRecord>();

	public static RelonsRecord getRelon(Long txid) {
		if (txid == null) {
			return null;
		}
		RelonsRecord r = relons.get(txid);
		if (r != null) {
			return r;
		}
		r = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(RELONS).where(RELONS.TRANSACTION_ID.eq(txid)).fetchAny();
		});
		if (r != null && r.getHeight() != null && r.getHeight() > 0) {
			relons.put(txid, r);
		}
		return r;
	}

	public static int getSize() {
		return relons.size();
	}

	public static void nukeEntireCache() {
		relons.clear();
	}

}
