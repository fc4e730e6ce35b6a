/*
 * Debug endpoint that validates a booty-mine claim for a nid, claimed nonce, height and digit
 * count via ANNE_GHOST_BOOTY's debug validator. It reports claim_valid, plus a reason when
 * invalid, and adds the current balances of the booty mining fund and onboarding fund accounts.
 */
package anne.http.queries;

import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.http.APITag;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.Account;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

//this is debug only
public final class TestAnneBootyMine extends APIServlet.JsonRequestHandler {

	public TestAnneBootyMine() {
		super(new APITag[] {APITag.HYPERGRAPH}, "nid", "claimed_nonce", "height", "digits");
	}
	
	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
		
		String nidlongstr = req.getParameter("nid");
		if (nidlongstr == null) {
			return JSON.bad("missing nidlongstr");
		}
		
		String claimed_nonce = req.getParameter("claimed_nonce");
		if (claimed_nonce == null) {
			return JSON.bad("missing claimed_nonce");
		}
		Integer h = null;
		// A height that is absent or not numeric ends as null and the "missing height" reply.
		try {
			h = Integer.valueOf(req.getParameter("height"));
		} catch (NumberFormatException e) {
			h = null;
		}
		if (h == null) {
			return JSON.bad("missing height");
		}
		// A digits value that is not numeric throws NumberFormatException out of the handler
		// rather than producing a JSON reply.
		Integer digits = Integer.valueOf(req.getParameter("digits"));
		if (h == null) {
			return JSON.bad("digits");
		}
		
		Long nid = Conversions.getSignedLong(nidlongstr);
		JsonObject jo = new JsonObject();
		
		// The validator returns null for a valid claim and a reason string otherwise; status stays
		// "good" either way.
		String valid_if_null = ANNE_GHOST_BOOTY.validateBootyMineClaim_debug(jo, nid, claimed_nonce, h, digits);
		jo.addProperty("status", "good");
		if (valid_if_null == null) {
			jo.addProperty("claim_valid", true);
		} else {
			jo.addProperty("claim_valid", false);
			jo.addProperty("reason", valid_if_null);
		}
		
		// Fund balances are added whatever the claim outcome.
		Account GHOST_BOOTY_MINING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_FUND);
		jo.addProperty("mining_booty_funds", GHOST_BOOTY_MINING_FUND.getBalanceANNIES());
		
		Account GHOST_BOOTY_MINING_ONBOARDING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_ONBOARDER_FUND);
		jo.addProperty("mining_onboarding_booty_funds", GHOST_BOOTY_MINING_ONBOARDING_FUND.getBalanceANNIES());

		return jo;
	}
		
}
