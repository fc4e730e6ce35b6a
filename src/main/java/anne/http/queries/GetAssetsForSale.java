/*
 * Lists assets on sale within an asset class, capped at 1000 records. After validating the
 * parameters, it fetches the matching NAPLEX records, collects their distinct nids and loads the
 * relations for those nids. Both sets are returned as "narr" and "naplex".
 */
package anne.http.queries;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;
import anne.utils.Parameters;
import anne.utils.exceptions.AE_HTTP;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/*
http/api.html#GetAssetsForSale
Get assets for sale
call example: 
http://127.0.0.1:7876/anne?requestType=GetAssetsForSale&limit=10&asset_class_nid=0
http://127.0.0.1:7876/anne?requestType=GetAssetsForSale&limit=10&asset_class_nid=44360765338669110
Method: any
*/

public final class GetAssetsForSale extends APIServlet.JsonRequestHandler {
  public GetAssetsForSale() { super(new APITag[] {APITag.HYPERGRAPH}, "limit", Parameters.ASSET_CLASS_NID_PARAMETER);  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    // The limit is capped at 1000, so 5000 becomes 1000 while 50 stays 50. A missing or
    // non-numeric value throws NumberFormatException before the cap is applied.
    Integer limit = Math.min(1000,  Integer.valueOf(req.getParameter("limit")));

    String acn=null;
    acn = req.getParameter(Parameters.ASSET_CLASS_NID_PARAMETER);

    // A missing asset_class_nid returns an error response without querying. An empty string still
    // passes this check.
    if (acn==null) {
      return AE_HTTP.ERROR_INCORRECT_REQUEST("asset_class_nid parameter error", AE_HTTP.INCORRECT_PARAMETER);
    }

    // Unlike the nid parameters elsewhere, this value is parsed with getSignedLong rather than
    // through Conversions.getNid.
    Long asset_class_nid = Conversions.getSignedLong(acn);

    Collection<NaplexRecord> ApplexRecords = NeuronHelper.getAssetForSale(asset_class_nid, limit);

    ArrayList<Long> nids = new ArrayList<Long>();
    // Duplicate nids are dropped while keeping the first-seen order, so each asset's relations are
    // requested once.
    for (NaplexRecord na : ApplexRecords) {
      if (nids.indexOf(na.getNid()) == -1)
        nids.add(na.getNid());
    }

    // A single batched relation lookup covers every asset found for sale.
    Collection<NarrRecord> dbRecords = NeuronHelper.getAssetRels(nids);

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
