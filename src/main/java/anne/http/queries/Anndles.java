/*
 * Collects the ANNDLE entries sponsored by one user nid from two tables, NARR and NAPLEX, and
 * returns them as one object under the "narr" and "naplex" keys, each formatted by JsonHelper.
 */
package anne.http.queries;

import anne.db.tables.Naplex;
import anne.db.tables.Narr;
import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.utils.Consts;
import anne.utils.JsonHelper;

import brs.db.sql.Db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import org.jooq.SelectConditionStep;

public class Anndles {

    public static JsonElement getAnndlesForNid(Long user_nid) {

        JsonObject jo = new JsonObject();

        // NARR rows come back newest first by height, while no order is set on the NAPLEX rows.
        Collection<NarrRecord> dbRecords = Db.useDSLContext(ctx -> {
            SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
                    .where(Narr.NARR.SPONSORED_BY.eq(user_nid))
                    .and(Narr.NARR.BE.eq(Consts.NID_ANNDLE));
            return request.orderBy(Narr.NARR.HEIGHT.desc())
                    .fetch();
        });

        Collection<NaplexRecord> nprs = Db.useDSLContext(ctx -> {
            return ctx.selectFrom(Naplex.NAPLEX)
                    .where(Naplex.NAPLEX.SPONSORED_BY.eq(user_nid))
                    .and(Naplex.NAPLEX.BE.eq(Consts.NID_ANNDLE))
                    .fetch();
        });

        // No match in either table still yields both keys, holding what JsonHelper builds from an
        // empty collection.
        JsonElement naplex_element = JsonHelper.processNAPLEXes(nprs);
        JsonElement narr_element = JsonHelper.processRelons(dbRecords);

        jo.add("narr", narr_element);
        jo.add("naplex", naplex_element);
        return jo;
    }
}
