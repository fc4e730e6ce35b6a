/*
 * Finds naplex records matching a pattern at a caller-chosen match length and collects the
 * distinct nids they belong to. It returns those nids' asset relations under narr and the matching
 * naplex records themselves under naplex.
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

public final class GetNumesByPat extends APIServlet.JsonRequestHandler {
	
	
	public GetNumesByPat() {
		super(new APITag[]{APITag.HYPERGRAPH}, "pat" , "matchlen");
	}
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

		//the user sets the match len used when searching for the pattern
		
		String pat = req.getParameter("pat");
		// Worked example: matchlen 8 becomes min(10,8)=8 and is rejected by the 3 to 6 range
		// check; 4 passes unchanged. A missing or non-numeric value makes Integer.valueOf throw.
		Integer matchlen = Math.min(10,Integer.valueOf(req.getParameter("matchlen")));
		if (matchlen < 3 || matchlen > 6)
			return JsonHelper.makeFailResponse("match len must be ateast 3 and no greater than 6");
		
		Collection<NaplexRecord> ApplexRecords = NeuronHelper.getNumesByPat(pat, matchlen);
		
		ArrayList<Long> nids = new ArrayList<Long>();
		
		// indexOf keeps the first occurrence of each nid in record order; the cost grows with the
		// square of the record count.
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
