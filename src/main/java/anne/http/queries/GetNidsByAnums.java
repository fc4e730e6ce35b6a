/*
 * Fetches every anbls row whose annum is in the list parsed from the anums parameter and returns
 * them with a count and the chain height.
 */
package anne.http.queries;

import anne.ANNE;
import anne.db.tables.Anbls;
import anne.db.tables.records.AnblsRecord;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class GetNidsByAnums extends APIServlet.JsonRequestHandler {

    static String ANUMS_PARAMETER = "anums";
	public GetNidsByAnums() {
		super(new APITag[]{APITag.HYPERGRAPH}, ANUMS_PARAMETER);
	}
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) {
		ArrayList<Integer> anums = Conversions.getStringListFromArrayInteger(req.getParameter(ANUMS_PARAMETER));
		
		// current chain height, reported with the results
    	int h = ANNE.getHeight();
		
		// Rows come back in database order, not request order, and an annum matching several rows
		// yields all of them.
		Collection<AnblsRecord> dbRecords = Db.useDSLContext(ctx -> {
			// get the records whose annum is one of the requested anums
		    SelectConditionStep<AnblsRecord> request = ctx.selectFrom(Anbls.ANBLS)
		        .where(Anbls.ANBLS.ANNUM.in(anums));
		    return request.fetch();
		});
		
		JsonObject jsonResp = new JsonObject();
		JsonArray jsonArr = new JsonArray();
		// A null result still reports status good, with result null and zero results.
		if (dbRecords == null) {
			
			jsonResp.add("status", new JsonPrimitive("good"));
			jsonResp.add("result", null);
			jsonResp.addProperty("results",0);
			jsonResp.addProperty("block_height", h);
			return jsonResp;
		}
		
		for (AnblsRecord r : dbRecords) {
			JsonObject jObj = new JsonObject();
			// nid goes through Convert.toUnsignedLong rather than being written as the raw signed
			// value.
			jObj.addProperty("nid", Convert.toUnsignedLong(r.getNid()));
			jObj.addProperty("anbl_id", r.getAnblId());
			jObj.addProperty("anblstr", r.getAnblstr());
			// The column annum is published under the key anum.
			jObj.addProperty("anum", r.getAnnum());
			jsonArr.add(jObj);
		}
		
		jsonResp.add("status", new JsonPrimitive("good"));
		jsonResp.add("result", jsonArr);
		jsonResp.addProperty("results",jsonArr.size());
		jsonResp.addProperty("block_height", h);
		return jsonResp;
	}


}
