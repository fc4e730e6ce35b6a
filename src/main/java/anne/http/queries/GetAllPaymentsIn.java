/*
 * Returns the incoming payment relations for a nid, filtered by height and paged by limit and
 * offset. It differs from GetAllPayments only in calling PaymentRelonsHelper.getAllPaymentIns, and
 * its output goes through the same JSON renderer.
 */
package anne.http.queries;

import anne.db.tables.records.RelonsPaymentRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.PaymentRelonsHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/*
http/api.html#GetAllPaymentsIn
Get all payments for nid
call example: 
http://127.0.0.1:7876/anne?requestType=GetAllPaymentsIn
Method: any
*/

public final class GetAllPaymentsIn extends APIServlet.JsonRequestHandler {
  public GetAllPaymentsIn() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "height", "limit", "offset");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    Long to_nid = Conversions.getNid(req, "nid", true);
    
    // Each of these three parameters must be present and numeric, otherwise Integer.valueOf throws
    // NumberFormatException.
    Integer height = Integer.valueOf(req.getParameter("height"));
    Integer limit = Integer.valueOf(req.getParameter("limit"));
    Integer offset = Integer.valueOf(req.getParameter("offset"));

    // Same argument order as getAllPayments: limit comes before offset.
    Collection<RelonsPaymentRecord> dbRecords = PaymentRelonsHelper.getAllPaymentIns(to_nid, height, limit, offset);

    return JsonHelper.processPaymentRelons(dbRecords);
  }
}
