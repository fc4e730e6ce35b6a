/*
 * Fetches naplex records for sale up to a limit, gathers their distinct nids, and returns those
 * nids' asset relations under narr alongside the naplex records under naplex.
 */
package anne.http.queries;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public final class GetNumestonesForSale extends APIServlet.JsonRequestHandler {
    
	public GetNumestonesForSale() {
		super(new APITag[]{APITag.HYPERGRAPH}, LIMIT_PARAMETER);
	}
	
    static public String LIMIT_PARAMETER = "limit";
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

		
		// The requested limit is capped at 10: 25 becomes 10 and 4 stays 4. A missing or
		// non-numeric value makes Integer.valueOf throw.
		Integer limit = Math.min(10,Integer.valueOf(req.getParameter(LIMIT_PARAMETER)));
		
		Collection<NaplexRecord> ApplexRecords = NeuronHelper.getNumestonesForSale(limit);
	
		ArrayList<Long> nids = new ArrayList<Long>();
		
		// Deduplicates nids while keeping first-seen order, so getAssetRels receives each nid
		// once.
		for(NaplexRecord na : ApplexRecords)
		{
			if (nids.indexOf(na.getNid()) ==-1)
			{
				nids.add(na.getNid());
			}
		}
		
		//Next get all tthe relationships for the nids
		Collection<NarrRecord> dbRecords = NeuronHelper.getAssetRels(nids);
		

		JsonElement narr_element = JsonHelper.processRelons(dbRecords);
		
		// then process the nex records
		JsonElement naplex_element = JsonHelper.processNAPLEXes(ApplexRecords);
		
		JsonObject jo = new JsonObject();
		jo.add("narr", narr_element);
		jo.add("naplex", naplex_element);
		
		return jo;

	}


}
