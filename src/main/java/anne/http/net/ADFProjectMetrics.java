/*
 * Builds a list of development-fund projects. Every neuron typed as an ADF project becomes an
 * entry, filled from its own relons with a description, target and text, and credited with the sum
 * of type-7 relons from the dev-fund neuron that point to it. Three queries run in sequence,
 * joined through a map from project nid to its JSON entry.
 */
package anne.http.net;

import anne.db.tables.Narr;
import anne.db.tables.Neurons;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.LegacyException;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class ADFProjectMetrics extends APIServlet.JsonRequestHandler {

	public ADFProjectMetrics() {
		super(new APITag[] { APITag.MESSAGES });
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException, LegacyException.NotCurrentlyValidException {

		JsonObject jsonResp = new JsonObject();

		JsonArray projectsArr = new JsonArray();

		Collection<NeuronsRecord> projects = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Neurons.NEURONS).where(Neurons.NEURONS.BE.eq(Consts2.NID_ADF_PROJECT)).fetch();
		});

		// The map is keyed by the signed nid. Entries start with currentfunds 0 so the summing
		// step can always read that field.
		ArrayList<Long> nids = new ArrayList<>();
		HashMap<Long, JsonObject> projectMap = new HashMap<>();
		for(NeuronsRecord nr : projects) {
			nids.add(nr.getNid());
			JsonObject jo = new JsonObject();
			jo.addProperty("nid", Conversions.getUnsignedString(nr.getNid().longValue()));
			jo.addProperty("currentfunds", 0);
			projectMap.put(nr.getNid(), jo);
		}

		Collection<NarrRecord> narrs = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Narr.NARR).where(Narr.NARR.FROM_NID.in(nids)).fetch();
		});

		for(NarrRecord narr : narrs) {
			// This lookup never misses, because the query selected only rows whose from nid is in
			// the project list.
			JsonObject jo = projectMap.get(narr.getFromNid());

			Long reln_nid = narr.getReln();

			if(reln_nid.equals(Consts.NID_DESC)) {
				jo.addProperty("description", narr.getToS());
			} else if(reln_nid.equals(Consts2.NID_ADF_ANNIES)) {
				jo.addProperty("targetFunds", narr.getToS());
			} else {
				// Only the first non-null text from a relation other than description or target is
				// kept; later ones are ignored, so the result follows database row order.
				if(!jo.has("text")) {
					if(narr.getText()!=null) {
						jo.addProperty("text", narr.getText());
					}
				}
			}
		}

		Collection<NarrRecord> adf_ins = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Narr.NARR).where(Narr.NARR.FROM_NID.eq(Consts.NID_ANNE_DEV_FUND)).and(Narr.NARR.TYPE.eq((byte)7)).and(Narr.NARR.RELN.in(nids)).fetch();
		});

		// Each incoming row adds its to string parsed as a long; rows of 500 and 250 give
		// currentfunds 750. A non-numeric value throws and ends the request.
		for(NarrRecord in : adf_ins) {
			JsonObject jo = projectMap.get(in.getReln());
			if(jo==null)continue;
			Long cf = jo.get("currentfunds").getAsLong();
			cf+=Long.parseLong(in.getToS());
			jo.addProperty("currentfunds", cf);
		}

		// Output order follows HashMap iteration, not query order.
		for(Map.Entry<Long, JsonObject> entry : projectMap.entrySet()) {
			projectsArr.add(entry.getValue());
		}


		jsonResp.add("status", new JsonPrimitive("good"));
		jsonResp.add("projects", projectsArr);



		return jsonResp;
	}
}
