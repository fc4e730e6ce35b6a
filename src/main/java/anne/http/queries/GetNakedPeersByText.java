/*
 * Resolves a text query to a list of peer profiles. Text under three characters is matched only
 * against exact anndle text. Longer text is first looked up as an identity string and then also as
 * an exact anndle. Each nid found goes to processNidAndName, which drops nids with no account or
 * an all-zero public key. For the rest it builds a profile from the ghost-manager user record or
 * the database basics, adding public key, name, anndles, identity type, avatar and onion address.
 * Every profile is appended to one shared matches array, which becomes the response's only member.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.MEMHANDLER;
import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.db.tables.Anbls;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.tor.TorHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NEURONCACHE;

import brs.Account;
import brs.http.APIServlet;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Record2;
import org.jooq.Result;

public final class GetNakedPeersByText extends APIServlet.JsonRequestHandler {

	static String TEXT = "text";
	
	public GetNakedPeersByText() {super(new APITag[]{APITag.HYPERGRAPH}, TEXT);}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) {
		String text = req.getParameter(TEXT);
		if (text == null) {
			return JSON.bad("must provid text");
		}

		
		try {		


			JsonObject result = new JsonObject();

			JsonArray matches = new JsonArray();
			//if not 3 chars we will only include exact matches of the anndle text
			if (text.length() < 3) {
				// Worked example: "ab" (length 2) can only succeed through this exact anndle
				// lookup; with no anndle it returns the length error and never runs the identity
				// search.
				NarrRecord narr = DBHelper.getNarrByTextAndBe_EXACT(Consts.NID_ANNDLE,text,Consts.NID_ANNE );
				if (narr != null) {
					// The profile is built for the anndle's sponsoring nid, while the name shown
					// is the anndle text itself.
					Long user_nid = narr.getSponsoredBy();
					boolean bFROM_ANNDLE = true;
					processNidAndName(user_nid,narr.getText(),result,matches,bFROM_ANNDLE);
					result.add("matches",matches);
					return result;
				}
				else {
					return JSON.bad("text must be atleast 3 chars long");
				}
			}


			Result<Record2<Long, String>> nidnames = DBHelper.getIdentity(text);

			Boolean from_an_anndle = false;
			for(Record2<Long, String> record : nidnames)
			{
				Long nid = record.get(Anbls.ANBLS.NID);
				String anblstr = record.get(Anbls.ANBLS.ANBLSTR);
				processNidAndName(nid,anblstr,result,matches,from_an_anndle);

			}

			//search anndles to find someone
			NarrRecord narr = DBHelper.getNarrByTextAndBe_EXACT(Consts.NID_ANNDLE,text,Consts.NID_ANNE );
			// The anndle lookup runs after the identity search, so a nid found both ways is added
			// twice, once with from_an_anndle false and once true.
			if (narr != null) {
				Long user_nid = narr.getSponsoredBy();
				boolean bFROM_ANNDLE = true;
				processNidAndName(user_nid,narr.getText(),result,matches,bFROM_ANNDLE);
			}

			result.add("matches",matches);
			
			return result;
		}
		catch (Exception e) {
			return JSON.bad("must provid a valid nid");
		}


	}

	private void processNidAndName(Long nid, String anblstr, JsonObject result, JsonArray matches, Boolean bFROM_ANNDLE) {
		
		
		
		// Any exception thrown before the onion step escapes to processRequest, whose catch
		// replaces the whole response with an error.
		Account acct = Account.getAccount(nid);
		if (acct == null) {
			return;
		}
		if (!acct.hasNonZeroPubKeyBytes()) {
			return;
		}
		

		
		GHOSTDBManager cm = ANNE.getGhostM();
		String nidlongstr = Conversions.getUnsignedString(nid);
		JsonObject userRecord = cm.getUserRecord(nidlongstr);
		// With no ghost-manager record, a fresh object is seeded from the database basics before
		// the common fields below are written onto it.
		if (userRecord == null) {
			userRecord = new JsonObject();
			userRecord.addProperty("home_node_set", false);
			
			DBHelper.getUserBasics(nid, userRecord );
		}
		else {
			userRecord.addProperty("home_node_set", true);
		}
		
		String pubkeyhex = Convert.toHexString(acct.getPublicKey());
		userRecord.addProperty("pubkey", pubkeyhex);
		userRecord.addProperty("nid", nidlongstr);
		userRecord.addProperty("name", anblstr); // uses the name resolved when called
		userRecord.addProperty("from_an_anndle", bFROM_ANNDLE);

		//processANNDLEs
		JsonObject anndlesJO = (JsonObject) Anndles.getAnndlesForNid(nid);
		userRecord.add("anndles",anndlesJO);
		
		//look up the identity type of the neuron
		NeuronsRecord neuron = NEURONCACHE.getNeuron(nid);
		String identity_type = MEMHANDLER.getTextStatic(neuron.getBe());
		if (identity_type == null) identity_type = "";
		userRecord.addProperty("identity_type",identity_type);
		
		
		//look up for an avatar neuron
		Long primary_img_nid = Conversions.getSignedLong("7776249509320308559"); //this represents an image
			// Only the first outgoing relation whose reln equals primary_img_nid is used; its
			// target becomes avatar_nid, and the loop stops there even when that target is null.
			Collection<NarrRecord> rels = DBHelper.getOutsForWalletId(nid);
			for (NarrRecord narr : rels) {
				if (!narr.getReln().equals(primary_img_nid)) {
					continue;
				}

				Long img_neuron_nid = narr.getToA();
				if (img_neuron_nid != null ) {
					userRecord.addProperty("avatar_nid",Conversions.getUnsignedString(img_neuron_nid.longValue()));
				}
				break;
			}
			
		try {
			// The profile joins matches only after the onion computation returns; if it throws,
			// this nid is silently left out.
			String onion = TorHelper.computePeerOnion_fix(nidlongstr);
			
			if (onion == null) onion = "";
			userRecord.addProperty("peer_addr", onion);
			matches.add(userRecord);
		}
		catch (Exception e) {
			
		}
		
		
		
	}


}
