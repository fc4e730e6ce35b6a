/*
 * Looks up payment relons by their txids (route lookupPaymentTxid).
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.PaymentRelonsHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=lookupPaymentTxid&txids=46220925584462788,17336885008942040997
public final class LookupPaymentTxids extends APIServlet.JsonRequestHandler {
  public LookupPaymentTxids() { super(new APITag[] {APITag.PAYMENTS}, "txids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    List<Long> txids = Conversions.getUnsignedLongListFromArrayString(ParameterParser.getString(req, "txids", true));
    return JsonHelper.processPaymentRelons(PaymentRelonsHelper.getAllPaymentsByTXID(txids));
  }
}
