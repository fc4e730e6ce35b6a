/*
 * The rich list: the accounts with the largest balances, richest first, up to limit, each with its
 * rank, nid and balance in annies (the latest account rows).
 */
package anne.http.queries;

import static anne.db.tables.Account.ACCOUNT;

import anne.db.tables.records.AccountRecord;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getRichlist&limit=10
public final class GetRichList extends APIServlet.JsonRequestHandler {

  public GetRichList() {
    super(new APITag[] {APITag.ACCOUNTS}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int limit = HypergraphQueries.limit(req);
    JsonArray result = new JsonArray();
    int rank = 1;
    for (AccountRecord account : Db.useDSLContext(ctx -> ctx.selectFrom(ACCOUNT)
        .where(ACCOUNT.LATEST.isTrue()).and(ACCOUNT.BALANCE.gt(0L))
        .orderBy(ACCOUNT.BALANCE.desc(), ACCOUNT.ID).limit(limit).fetch())) {
      JsonObject jo = new JsonObject();
      jo.addProperty("rank", rank++);
      jo.addProperty("nid", Conversions.getUnsignedString(account.getId()));
      jo.addProperty("balanceANNIES", account.getBalance());
      result.add(jo);
    }
    return AnneidQueries.results(result);
  }
}
