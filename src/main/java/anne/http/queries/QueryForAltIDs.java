/*
 * QueryForAltID for several alternate ids at once: values lists them ("a,b" or ["a","b"]), and the
 * answer holds the relons whose to_s is any of them, of reln when reln is given. Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

public final class QueryForAltIDs extends APIServlet.JsonRequestHandler {

  public QueryForAltIDs() {
    super(new APITag[]{APITag.HYPERGRAPH}, "values", "reln");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String list = ParameterParser.getString(req, "values", true);
    Set<String> values = new LinkedHashSet<>();
    for (String value : list.replace("[", "").replace("]", "").split("[,;]")) {
      String v = value.replace("\"", "").trim();
      if (!v.isEmpty()) {
        values.add(v);
      }
    }
    if (values.isEmpty()) {
      return JSONResponses.incorrect("values", "lists no value");
    }
    Long reln = Conversions.getNid(req, "reln", false);
    Condition where = NARR.TO_S.in(values);
    if (reln != null) {
      where = where.and(NARR.RELN.eq(reln));
    }
    return JsonHelper.processRelons(HypergraphQueries.relons(where));
  }
}
