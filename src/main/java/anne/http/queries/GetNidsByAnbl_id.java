/*
 * Looks up all anbls rows whose anbl_id equals the requested id and returns them as an array, with
 * a count and the current chain height.
 */
package anne.http.queries;

import anne.ANNE;
import anne.db.tables.Anbls;
import anne.db.tables.records.AnblsRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.exceptions.AE_HTTP;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class GetNidsByAnbl_id extends APIServlet.JsonRequestHandler {

	
    static String ID_PARAMETER = "anbl_id";
	public GetNidsByAnbl_id() {
		super(new APITag[]{APITag.HYPERGRAPH}, ID_PARAMETER);
	}
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) {
		long id = 0;
		try {
			// The parameter is required; any parse failure becomes an incorrect-parameter error
			// response rather than being thrown.
			id = Conversions.getNid(req, ID_PARAMETER, true);
		} catch (ParameterException e) {
			return AE_HTTP.ERROR_INCORRECT_REQUEST("id parameter error",AE_HTTP.INCORRECT_PARAMETER);
		}
		// current chain height, reported with the results
    	int h = ANNE.getHeight();
		
		// Copied into an effectively final local so the lambda passed to Db.useDSLContext can
		// capture it, since id is reassigned inside the try.
		long ID = id;
		Collection<AnblsRecord> dbRecords = Db.useDSLContext(ctx -> {
			// get the records whose anbl_id matches the requested id
		    SelectConditionStep<AnblsRecord> request = ctx.selectFrom(Anbls.ANBLS)
		        .where(Anbls.ANBLS.ANBL_ID.eq(ID));
		    return request.fetch();
		});
		
		JsonObject jsonResp = new JsonObject();
		JsonArray jsonArr = new JsonArray();
		// A null collection still yields status good, with result null and results 0; an empty
		// fetch instead gives an empty array.
		if (dbRecords == null) {
			
			jsonResp.add("status", new JsonPrimitive("good"));
			jsonResp.add("result", null);
			jsonResp.addProperty("results",0);
			jsonResp.addProperty("block_height", h);
			return jsonResp;
		}
		
		for (AnblsRecord r : dbRecords) {
			JsonObject jObj = new JsonObject();
			// nid is written as the raw signed long number, not through the unsigned conversion
			// used by the anums query.
			jObj.addProperty("nid", r.getNid());
			jObj.addProperty("anbl_id", r.getAnblId());
			jObj.addProperty("anblstr", r.getAnblstr());
			jObj.addProperty("annum", r.getAnnum());
			jsonArr.add(jObj);
		}
		
		jsonResp.add("status", new JsonPrimitive("good"));
		jsonResp.add("result", jsonArr);
		jsonResp.addProperty("results",jsonArr.size());
		jsonResp.addProperty("block_height", h);
		return jsonResp;
	}


}
