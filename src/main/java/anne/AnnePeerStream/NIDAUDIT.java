/*
 * Pages through this node's neurons, in nid order, for a full neuron audit: all of them, or, to
 * resume from the last good audit, only those whose current version is from start_h on. A peer
 * that audits us gets the pages through GetNidAudit; the audit window compares them with its own.
 */
package anne.AnnePeerStream;

import static anne.db.tables.Naplex.NAPLEX;

import anne.db.tables.records.NaplexRecord;

import brs.db.sql.Db;

import java.util.Collection;

public class NIDAUDIT {

	public static Collection<NaplexRecord> getNidsAfter(int offset, int records) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX).orderBy(NAPLEX.NID).limit(records).offset(offset).fetch();
		});
	}

	public static Collection<NaplexRecord> getNidsAfterResume(int start_h, int offset, int records) {
		return Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NAPLEX).where(NAPLEX.HEIGHT.ge(start_h)).orderBy(NAPLEX.NID)
					.limit(records).offset(offset).fetch();
		});
	}
}
