/*
 * The relons whose to is the given to, whatever its to type: a text in to_s, or a nid or txid
 * when the text is one. With reln, only relons of that reln. Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

public final class QueryForInsWithTo extends APIServlet.JsonRequestHandler {

  public QueryForInsWithTo() {
    super(new APITag[]{APITag.HYPERGRAPH}, "to", "reln");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String to = ParameterParser.getString(req, "to", true);
    Long reln = Conversions.getNid(req, "reln", false);
    Condition where = HypergraphQueries.to(to);
    if (reln != null) {
      where = where.and(NARR.RELN.eq(reln));
    }
    return JsonHelper.processRelons(HypergraphQueries.relons(where));
  }
}
