/*
 * Returns the all-time numiner query result from NuminerHelper, marked with status good and
 * extended by appendMetaForComs.
 */
package anne.http.queries;

import anne.NUMINER.NuminerHelper;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetNuminerAlltime extends APIServlet.JsonRequestHandler {
	
	
	public GetNuminerAlltime() {
		super(new APITag[]{APITag.HYPERGRAPH});
	}
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

		//make the query and get the records
		JsonObject jo = (JsonObject)NuminerHelper.queryForAlltime();
		jo.addProperty("status", "good");
		
		// The metadata is appended onto the same object after status is set, so it becomes part of
		// the returned response.
		NuminerHelper.appendMetaForComs(jo);
		
		return jo;

	}


}
