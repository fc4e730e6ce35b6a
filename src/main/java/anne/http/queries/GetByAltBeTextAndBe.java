/*
 * The neurons of class be named text (ignoring case) that also point at alt_be, as a location
 * points at the place it is a constituent of, with their relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getByAltBeTextAndBe&text=Springfield&be=7777777777000001021&alt_be=4446345770612095936
public final class GetByAltBeTextAndBe extends APIServlet.JsonRequestHandler {
  public GetByAltBeTextAndBe() { super(new APITag[] {APITag.HYPERGRAPH}, "text", "be", "alt_be");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true).trim();
    Long be = Conversions.getNid(req, "be", true);
    Long alt_be = Conversions.getNid(req, "alt_be", true);

    return Lookups.neurons(Lookups.fromNids(Lookups.narr(NARR.BE.eq(be)
        .and(NARR.TEXT.equalIgnoreCase(text))
        .and(Lookups.toIds(List.of(alt_be))))));
  }
}
