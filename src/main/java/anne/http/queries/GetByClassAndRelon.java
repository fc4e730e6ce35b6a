/*
 * The neurons of a class that have a relon with reln to the given to (a nid or a text), with their
 * relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getByClassAndRelon&class_nid=7777777777000001019&reln=7774793041983944904&to=1970-01-01
public final class GetByClassAndRelon extends APIServlet.JsonRequestHandler {
  public GetByClassAndRelon() { super(new APITag[] {APITag.HYPERGRAPH}, "class_nid", "reln", "to");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long class_nid = Conversions.getNid(req, "class_nid", true);
    Long reln = Conversions.getNid(req, "reln", true);
    String to = ParameterParser.getString(req, "to", true);

    return Lookups.neurons(Lookups.fromNids(Lookups.narr(NARR.BE.eq(class_nid)
        .and(NARR.RELN.eq(reln))
        .and(Lookups.toIs(to)))));
  }
}
