/*
 * Looks up the numes belonging to a nid, paged by height, offset and limit. It then collects the
 * distinct nids of those NAPLEX records and loads their relation rows. Both sets are rendered
 * through JsonHelper and returned together under "narr" and "naplex".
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

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/*
http/api.html#GetAllNumesForNid
GetAllNumesForNid entire server by keyless unique nid
call example: 
http://127.0.0.1:7876/anne?requestType=GetAllNumesForNid&nid=13&height=0&limit=10&offset=0
Method: any
*/

public final class GetAllNumesForNid extends APIServlet.JsonRequestHandler {
  public GetAllNumesForNid() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "height", "limit", "offset");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    // All three paging values go through Integer.valueOf, so each must be present and numeric or a
    // NumberFormatException is thrown.
    Integer limit = Integer.valueOf(req.getParameter("limit"));
    Integer height = Integer.valueOf(req.getParameter("height"));
    Integer offset = Integer.valueOf(req.getParameter("offset"));

    Long user_nid = Conversions.getNid(req, "nid", true);

    // The helper takes offset before limit, unlike the payment helpers, which take limit before
    // offset.
    Collection<NaplexRecord> ApplexRecords = NeuronHelper.getNumesForNid(user_nid, height, offset, limit);

    ArrayList<Long> nids = new ArrayList<Long>();
    // The list is deduplicated by Long value through indexOf, keeping the first-seen order. Each
    // lookup scans the list, so the cost grows quadratically with the number of records.
    for (NaplexRecord na : ApplexRecords) {
      if (nids.indexOf(na.getNid()) == -1)
        nids.add(na.getNid());
    }

    // Relations are fetched once for the whole deduplicated list rather than once per record.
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
