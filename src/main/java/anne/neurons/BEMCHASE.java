/*
 * Follows the be line of a neuron: its be, the be of that be, and so on, as the BELINE view gives
 * it (BE, then BEM1 to BEM12). isChildOfClass answers whether a class lies anywhere on a neuron's
 * line, which is how identities, system classes and the like are recognised whatever depth they
 * were made at. getOrMakeBEM_SOLO keeps a class's line once made; clearCache drops the kept lines
 * after a be has changed.
 */
package anne.neurons;

import static anne.db.tables.Beline.BELINE;

import anne.db.tables.records.BelineRecord;

import brs.db.sql.Db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BEMCHASE {

	private static final ConcurrentHashMap<Long, List<Long>> bems = new ConcurrentHashMap<Long, List<Long>>();

	/**
	 * The be line of nid, nearest first and without nid itself; it ends at the first missing be
	 * or at a nid already on it.
	 */
	private static List<Long> readLine(Long nid) {
		BelineRecord br = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(BELINE).where(BELINE.NID.eq(nid)).fetchAny();
		});
		ArrayList<Long> line = new ArrayList<Long>();
		if (br == null) {
			return line;
		}
		Long[] chain = { br.getBe(), br.getBem1(), br.getBem2(), br.getBem3(), br.getBem4(), br.getBem5(), br.getBem6(),
				br.getBem7(), br.getBem8(), br.getBem9(), br.getBem10(), br.getBem11(), br.getBem12() };
		for (Long be : chain) {
			if (be == null || be.equals(nid) || line.contains(be)) {
				break;
			}
			line.add(be);
		}
		return line;
	}

	/**
	 * The be line above class_nid. With bMAKE the line is kept for later calls.
	 */
	public static List<Long> getOrMakeBEM_SOLO(Long class_nid, boolean bMAKE) {
		if (class_nid == null) {
			return Collections.emptyList();
		}
		List<Long> known = bems.get(class_nid);
		if (known != null) {
			return known;
		}
		List<Long> made = Collections.unmodifiableList(readLine(class_nid));
		if (bMAKE) {
			bems.put(class_nid, made);
		}
		return made;
	}

	/**
	 * True when class_nid is the neuron's be or anywhere on the be line above it.
	 */
	public static Boolean isChildOfClass(Long nid, Long class_nid) {
		if (nid == null || class_nid == null) {
			return false;
		}
		return readLine(nid).contains(class_nid);
	}

	public static void clearCache() {
		bems.clear();
	}

}
