/*
 * APLEX: how often each relon pattern holds in the hypergraph, counted once per relon when it is
 * final. A pattern is the relon's type, reln and to type, with its target nid for the to types
 * that name one (1 and 2) and 0 for the text ones; the GetAplex queries read the counts.
 */
package anne.utils;

import org.jooq.DSLContext;

public class APLEXHelper {

	public static void incrimentAPLEX(DSLContext ctx, Byte type, Long reln, Long toA, Byte to_type) {
		if (type == null || reln == null || to_type == null) {
			return;
		}
		long to = Consts.isToA__Type(to_type) && toA != null ? toA.longValue() : 0L;
		ctx.execute("INSERT INTO aplex (type, reln, to_type, to_a, cnt) VALUES (?, ?, ?, ?, 1) "
				+ "ON DUPLICATE KEY UPDATE cnt = cnt + 1", type, reln, to_type, to);
	}
}
