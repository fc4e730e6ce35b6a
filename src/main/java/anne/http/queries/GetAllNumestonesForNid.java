/*
 * Loads the numestone NAPLEX records for one nid, with no paging parameters. It then takes the
 * distinct nids among them and fetches their relation rows. The two sets are returned side by side
 * as "narr" and "naplex", both rendered through JsonHelper.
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
http/api.html#GetAllNumestonesForNid
Get Numestones for nid
call example: 
http://127.0.0.1:7876/anne?requestType=GetAllNumestonesForNid&nid=4446345770612095936 
Method: any
*/

public final class GetAllNumestonesForNid extends APIServlet.JsonRequestHandler {
  public GetAllNumestonesForNid() { super(new APITag[] {APITag.HYPERGRAPH}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

      Long user_nid = Conversions.getNid(req, "nid", true);

      // The only input is the nid, and the helper decides how many records come back.
      Collection<NaplexRecord> ApplexRecords = NeuronHelper.getNumestonesForNid(user_nid);

      ArrayList<Long> nids = new ArrayList<Long>();
      // Keeps each nid once, in first-seen order, so getAssetRels does not receive duplicates.
      // indexOf compares Long values by equals, not by reference.
      for (NaplexRecord na : ApplexRecords) {
        if (nids.indexOf(na.getNid()) == -1)
          nids.add(na.getNid());
      }

      // One batched relation lookup covers every distinct nid collected above.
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
