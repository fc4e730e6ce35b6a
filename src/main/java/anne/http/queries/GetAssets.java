/*
 * Loads several assets at once from a comma-separated "nids" parameter. One batched NAPLEX lookup
 * and one batched relation lookup run over the parsed list. The results are rendered and returned
 * as "narr" and "naplex".
 */
package anne.http.queries;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/*
http/api.html#GetAssets
Get assets entire by nids
call example: 
http://127.0.0.1:7876/anne?requestType=GetAssets&nids=46220925584462788,17336885008942040997
Method: any
*/

public final class GetAssets extends APIServlet.JsonRequestHandler {
  public GetAssets() { super(new APITag[] {APITag.HYPERGRAPH}, "nids");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    // The comma-separated ids are parsed as unsigned longs, so values above Long.MAX_VALUE, such
    // as the second id in the example, are accepted and stored as negative Java longs.
    List<Long> asset_nids = Conversions.getUnsignedLongListFromArrayString(req.getParameter("nids"));

    // The same parsed list goes to both lookups, so each asset's records and relations come back
    // together. Any duplicate ids in the request are passed through as given.
    Collection<NaplexRecord> ApplexRecords = NeuronHelper.getAssets(asset_nids);
    Collection<NarrRecord> dbRecords = NeuronHelper.getAssetRels(asset_nids);


    // Get relons as JSON
    JsonElement narr_element = JsonHelper.processRelons(dbRecords);
    JsonElement naplex_element = JsonHelper.processNAPLEXes(ApplexRecords);

    // Put processed JSON together
    JsonObject jo = new JsonObject();
    jo.add("narr",narr_element);
    jo.add("naplex",naplex_element);

    return jo;
  }
}
