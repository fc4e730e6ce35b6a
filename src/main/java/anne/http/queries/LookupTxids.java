/*
 * Looks up relons by the txids that made them.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=lookupTxids&txids=46220925584462788,17336885008942040997
public final class LookupTxids extends APIServlet.JsonRequestHandler {
  public LookupTxids() { super(new APITag[] {APITag.HYPERGRAPH}, "txids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    List<Long> txids = Conversions.getUnsignedLongListFromArrayString(ParameterParser.getString(req, "txids", true));
    JsonObject jo = new JsonObject();
    jo.add("narrs", JsonHelper.processRelons(Lookups.narr(NARR.TRANSACTION_ID.in(txids))));
    return jo;
  }
}
