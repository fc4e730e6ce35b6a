/*
 * Everything made on behalf of a transaction: the relons ("narrs") and the payment relons
 * ("payments") whose sys_ref_txid is txid.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getRelonsWithSysRefTXID&txid=17336885008942040997
public final class GetRelonsWithSysRefTXID extends APIServlet.JsonRequestHandler {
  public GetRelonsWithSysRefTXID() { super(new APITag[] {APITag.HYPERGRAPH, APITag.PAYMENTS}, "txid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    JsonObject jo = new JsonObject();
    jo.add("narrs", JsonHelper.processRelons(Lookups.narr(NARR.SYS_REF_TXID.eq(txid))));
    jo.add("payments", Lookups.result(JsonHelper.processPaymentRelons(Db.useDSLContext(ctx -> ctx.selectFrom(RELONS_PAYMENT)
        .where(RELONS_PAYMENT.SYS_REF_TXID.eq(txid))
        .orderBy(RELONS_PAYMENT.HEIGHT.desc())
        .fetch()))));
    return jo;
  }
}
