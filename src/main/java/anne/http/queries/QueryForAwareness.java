/*
 * Awareness relons (type 4, sent only by identities, such as the votes on a collab): those from
 * the identity from, those whose to is the nid or txid to, or with both, those from from to to.
 * Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.exceptions.AE_HTTP;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

public final class QueryForAwareness extends APIServlet.JsonRequestHandler {

  private static final byte TYPE_AWARENESS = 4;

  public QueryForAwareness() {
    super(new APITag[]{APITag.HYPERGRAPH}, "from", "to");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long from = Conversions.getNid(req, "from", false);
    Long to = Conversions.getNid(req, "to", false);
    if (from == null && to == null) {
      return AE_HTTP.ERROR_INCORRECT_REQUEST("missing parameter from or to", AE_HTTP.INCORRECT_PARAMETER);
    }
    Condition where = NARR.TYPE.eq(TYPE_AWARENESS);
    if (from != null) {
      where = where.and(NARR.FROM_NID.eq(from));
    }
    if (to != null) {
      where = where.and(NARR.TO_TYPE.in((byte) 1, (byte) 2)).and(NARR.TO_A.eq(to));
    }
    return JsonHelper.processRelons(HypergraphQueries.relons(where));
  }
}
