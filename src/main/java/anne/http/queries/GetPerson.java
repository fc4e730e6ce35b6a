/*
 * The person neurons named name (ignoring case), with their relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Consts;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getPerson&name=Ada%20Lovelace
public final class GetPerson extends APIServlet.JsonRequestHandler {
  public GetPerson() { super(new APITag[] {APITag.HYPERGRAPH}, "name");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String name = ParameterParser.getString(req, "name", true).trim();
    return Lookups.neurons(Lookups.fromNids(Lookups.narr(NARR.BE.eq(Consts.NID_PERSON).and(NARR.TEXT.equalIgnoreCase(name)))));
  }
}
