/*
 * The latest neurons: up to limit neurons whose current version is of the highest heights.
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

public final class QueryForRecentsNaplex extends APIServlet.JsonRequestHandler {

  public QueryForRecentsNaplex() {
    super(new APITag[]{APITag.HYPERGRAPH}, "limit");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    int limit = HypergraphQueries.limit(req);
    return JsonHelper.processNAPLEXes(Db.useDSLContext(ctx -> ctx.selectFrom(NAPLEX)
        .orderBy(NAPLEX.HEIGHT.desc()).limit(limit).fetch()));
  }
}
