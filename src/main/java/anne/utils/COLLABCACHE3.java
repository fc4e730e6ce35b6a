/*
 * Keeps collab3 rows by their transaction id once they have been read. Collab3Helper puts a row
 * back whenever it changes one and drops it when the row is deleted.
 */
package anne.utils;

import anne.db.tables.records.Collab3Record;

import java.util.concurrent.ConcurrentHashMap;

public class COLLABCACHE3 {

	private static final ConcurrentHashMap<Long, Collab3Record> c3s = new ConcurrentHashMap<Long, Collab3Record>();

	public static Collab3Record get(Long txid) {
		if (txid == null) {
			return null;
		}
		return c3s.get(txid);
	}

	public static void put(Long txid, Collab3Record rec) {
		if (txid == null) {
			return;
		}
		if (rec == null) {
			c3s.remove(txid);
			return;
		}
		c3s.put(txid, rec);
	}

	public static int getSize() {
		return c3s.size();
	}

	public static void nukeEntireCache() {
		c3s.clear();
	}

}
