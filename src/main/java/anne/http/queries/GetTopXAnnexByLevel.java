/*
 * The most annexed neurons: the neurons with the highest annex price level (each annex raises it),
 * highest first, up to limit, from the NAPLEX view.
 */
package anne.http.queries;

import static anne.db.tables.Naplex.NAPLEX;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getTopXAnnexByLevel&limit=10
public final class GetTopXAnnexByLevel extends APIServlet.JsonRequestHandler {

  public GetTopXAnnexByLevel() {
    super(new APITag[] {APITag.HYPERGRAPH}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int limit = HypergraphQueries.limit(req);
    return JsonHelper.processNAPLEXes(Db.useDSLContext(ctx -> ctx.selectFrom(NAPLEX)
        .where(NAPLEX.PRICE_LVL.gt(0)).orderBy(NAPLEX.PRICE_LVL.desc(), NAPLEX.HEIGHT.desc()).limit(limit).fetch()));
  }
}
