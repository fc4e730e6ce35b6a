/*
 * Checks a hex signature over a JSON string payload for a user nid through
 * AltDataHandler.altDataPayloadJSVerify. An empty or absent sighex or jsonstring short-circuits to
 * status "bad" with verified false, without calling the verifier.
 */
package anne.http.queries;

import anne.altdata.AltDataHandler;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class VerifyPayloadSig extends APIServlet.JsonRequestHandler {

	public VerifyPayloadSig() {
		super(new APITag[] {APITag.MESSAGES}, "user_nid", "sighex", "jsonstring");
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
		
		Long user_nid = Conversions.getNid(req, "user_nid", true);
		
		String sighex = Convert.emptyToNull(req.getParameter("sighex"));
		if (sighex == null) {
			JsonObject jo = new JsonObject();
			jo.addProperty("status", "bad");
			jo.addProperty("verified", false);
			return jo;
		}
		
		String jsonstring = Convert.emptyToNull(req.getParameter("jsonstring"));
		if (jsonstring == null) {
			JsonObject jo = new JsonObject();
			jo.addProperty("status", "bad");
			jo.addProperty("verified", false);
			return jo;
		}
		
		//verify the payload signature against the user's key
		Boolean result = AltDataHandler.altDataPayloadJSVerify(user_nid, sighex, jsonstring);

		// "good" only means both inputs were present; the verifier's answer goes in verified.
		JsonObject jo = new JsonObject();
		jo.addProperty("status", "good");
		jo.addProperty("verified", result);
		
		return jo;
	}
		
}
