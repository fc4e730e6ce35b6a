/*
 * The neurons a nid sponsors, as neurons only (their NAPLEX rows, newest first), without the
 * relons that getAllNeuronsFor adds.
 */
package anne.http.queries;

import static anne.db.tables.Naplex.NAPLEX;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getMySponsoredNaplex&nid=4446345770612095936
public final class GetMySponsoredNaplex extends APIServlet.JsonRequestHandler {

  public GetMySponsoredNaplex() {
    super(new APITag[] {APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processNAPLEXes(Db.useDSLContext(ctx -> ctx.selectFrom(NAPLEX)
        .where(NAPLEX.SPONSORED_BY.eq(nid)).orderBy(NAPLEX.HEIGHT.desc(), NAPLEX.NID).fetch()));
  }
}
