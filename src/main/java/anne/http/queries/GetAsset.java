/*
 * Loads one asset by nid. It fetches the asset's NAPLEX records and its relation rows separately,
 * renders each set through JsonHelper and returns them together under "narr" and "naplex".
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

import javax.servlet.http.HttpServletRequest;

// http/api.html#GetAsset
// Get asset entire by nid
// call example:
// http://127.0.0.1:7876/anne?requestType=GetAsset&nid=12211248901951998978
// Method: any
public final class GetAsset extends APIServlet.JsonRequestHandler {
  /**
   * Only the parameter name is stored here. This handler registers "nid" alone.
   */
  public static String ASSET_CLASS_NID = "asset_class_nid";
  public GetAsset() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    // Conversions.getNid is called with true here, as in the other required-nid handlers.
    Long asset_nid = Conversions.getNid(req, "nid", true);

    Collection<NaplexRecord> ApplexRecords;

    // The NAPLEX lookup and the relation lookup below both key on the same nid, so the two halves
    // of the response describe the same asset.
    ApplexRecords = NeuronHelper.getAsset(asset_nid);

    // This is the single-nid form of getAssetRels. The list-handling handlers pass a List<Long>.
    Collection<NarrRecord> dbRecords = NeuronHelper.getAssetRels(asset_nid);

    // Get relons as JSON
    JsonElement narr_element = JsonHelper.processRelons(dbRecords);
    JsonElement naplex_element = JsonHelper.processNAPLEXes(ApplexRecords);

    // Put processed JSON together
    JsonObject jo = new JsonObject();
    jo.add("narr",narr_element);
    // The response always has both keys, even when either lookup returns nothing.
    jo.add("naplex",naplex_element);

    return jo;
  }
}
