/*
 * Finds neurons by an alternate id, an id they carry in another system as the text to of one of
 * their relons: the relons whose to_s is value, of reln when reln is given. Each relon's from is
 * a neuron with that id. Newest first.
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

public final class QueryForAltID extends APIServlet.JsonRequestHandler {

  public QueryForAltID() {
    super(new APITag[]{APITag.HYPERGRAPH}, "value", "reln");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String value = ParameterParser.getString(req, "value", true).trim();
    Long reln = Conversions.getNid(req, "reln", false);
    Condition where = NARR.TO_S.eq(value);
    if (reln != null) {
      where = where.and(NARR.RELN.eq(reln));
    }
    return JsonHelper.processRelons(HypergraphQueries.relons(where));
  }
}
