/*
 * The neurons of a class: the NAPLEX rows whose be is class_nid, newest first, up to limit.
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
// http://127.0.0.1:7876/api?requestType=getNaplexByClass&class_nid=7777777777000000023&limit=10
public final class GetNaplexByClass extends APIServlet.JsonRequestHandler {

  public GetNaplexByClass() {
    super(new APITag[] {APITag.HYPERGRAPH}, "class_nid", "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long class_nid = Conversions.getNid(req, "class_nid", true);
    int limit = HypergraphQueries.limit(req);
    return JsonHelper.processNAPLEXes(Db.useDSLContext(ctx -> ctx.selectFrom(NAPLEX)
        .where(NAPLEX.BE.eq(class_nid)).orderBy(NAPLEX.HEIGHT.desc(), NAPLEX.NID).limit(limit).fetch()));
  }
}
