/*
 * What the APLEX routes share. The aplex table counts how often each relon pattern holds once its
 * relon is final (APLEXHelper.incrimentAPLEX): a pattern is the relon's type, reln and to type,
 * with the nid it points at for the to types that name one and 0 for text. A pattern is answered
 * as {type, reln, to_type, to_a (only when it names a nid), cnt}, the most counted first.
 */
package anne.http.queries;

import static anne.db.tables.Aplex.APLEX;

import anne.db.tables.records.AplexRecord;
import anne.utils.Conversions;

import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jooq.Condition;
import org.jooq.SelectSeekStep3;

final class AplexQueries {

  private AplexQueries() {}

  /** The patterns that meet where, the most counted first; all of them when limit is null. */
  static JsonObject patterns(Condition where, Integer limit) {
    JsonArray result = new JsonArray();
    for (AplexRecord r : Db.useDSLContext(ctx -> {
      SelectSeekStep3<AplexRecord, Integer, Long, Long> query = ctx.selectFrom(APLEX).where(where)
          .orderBy(APLEX.CNT.desc(), APLEX.RELN, APLEX.TO_A);
      return limit == null ? query.fetch() : query.limit(limit).fetch();
    })) {
      JsonObject jo = new JsonObject();
      jo.addProperty("type", r.getType());
      jo.addProperty("reln", Conversions.getUnsignedString(r.getReln()));
      jo.addProperty("to_type", r.getToType());
      if (r.getToA() != null && r.getToA() != 0L) {
        jo.addProperty("to_a", Conversions.getUnsignedString(r.getToA()));
      }
      jo.addProperty("cnt", r.getCnt());
      result.add(jo);
    }
    return AnneidQueries.results(result);
  }
}
