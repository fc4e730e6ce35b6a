/*
 * One relon by the txid that made it, with the neuron it comes from.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getRelon&txid=17336885008942040997
public final class GetRelon extends APIServlet.JsonRequestHandler {
  public GetRelon() { super(new APITag[] {APITag.HYPERGRAPH}, "txid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    return JsonHelper.processRelons(Lookups.narr(NARR.TRANSACTION_ID.eq(txid)));
  }
}
