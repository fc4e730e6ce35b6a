/*
 * Finds the relons that match a relon given as JSON in the keys the relon answers use: any of
 * txid, from_nid, type, reln, to_type and to_s (a text, or a nid or txid for the id to types).
 * Every key given must match. Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;
import org.jooq.TableField;
import org.jooq.impl.DSL;

public final class QueryByRelonJSON extends APIServlet.JsonRequestHandler {

  private static final String RELON_JSON = "relon_json";

  public QueryByRelonJSON() {
    super(new APITag[]{APITag.HYPERGRAPH}, RELON_JSON);
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String json = ParameterParser.getString(req, RELON_JSON, true);
    Condition where = DSL.noCondition();
    boolean named = false;
    try {
      JsonElement parsed = JsonParser.parseString(json);
      if (!parsed.isJsonObject()) {
        return JSONResponses.incorrect(RELON_JSON, "must be a JSON object");
      }
      JsonObject relon = parsed.getAsJsonObject();
      for (String key : new String[]{"txid", "from_nid", "reln"}) {
        if (relon.has(key)) {
          Long id = Conversions.getSignedLong(relon.get(key).getAsString());
          if (id == null) {
            return JSONResponses.incorrect(RELON_JSON, key + " is no id");
          }
          where = where.and(field(key).eq(id));
          named = true;
        }
      }
      if (relon.has("type")) {
        where = where.and(NARR.TYPE.eq(relon.get("type").getAsByte()));
        named = true;
      }
      Byte toType = relon.has("to_type") ? relon.get("to_type").getAsByte() : null;
      if (toType != null) {
        where = where.and(NARR.TO_TYPE.eq(toType));
        named = true;
      }
      if (relon.has("to_s")) {
        String to = relon.get("to_s").getAsString();
        if (toType == null) {
          where = where.and(HypergraphQueries.to(to));
        } else if (Consts.isToA__Type(toType)) {
          Long id = Conversions.getSignedLong(to);
          if (id == null) {
            return JSONResponses.incorrect(RELON_JSON, "to_s is no id");
          }
          where = where.and(NARR.TO_A.eq(id));
        } else {
          where = where.and(NARR.TO_S.eq(to));
        }
        named = true;
      }
    } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
      return JSONResponses.incorrect(RELON_JSON, e.getMessage());
    }
    if (!named) {
      return JSONResponses.incorrect(RELON_JSON, "names none of txid, from_nid, type, reln, to_type, to_s");
    }
    return JsonHelper.processRelons(HypergraphQueries.relons(where));
  }

  private static TableField<NarrRecord, Long> field(String key) {
    switch (key) {
      case "txid":
        return NARR.TRANSACTION_ID;
      case "from_nid":
        return NARR.FROM_NID;
      default:
        return NARR.RELN;
    }
  }
}
