/*
 * Batch form of the balance query: it parses the nids parameter into a list of unsigned longs and
 * emits one JSON entry per nid, in input order, under a single "nids" array. Each entry follows
 * the same account, neuron-record, mempool, unknown cascade. Here keyless is a "y"/"n" string, and
 * a failed key check reports invalid_key with a warning instead of a false flag.
 */
package anne.http.queries;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.Account;
import brs.http.APIServlet;
import brs.http.JSONData;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class GetNeuronBalances extends APIServlet.JsonRequestHandler {


	public GetNeuronBalances() {
		super(new APITag[]{APITag.HYPERGRAPH}, "nids");
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

		List<Long> nids = Conversions.getUnsignedLongListFromArrayString(req.getParameter("nids"));
		
		JsonArray ja = new JsonArray();
		
		// Duplicate nids in the input are not merged; each produces its own entry.
		for(Long nid : nids) {
			
			Account acct = Account.getAccount(nid);
			if (acct != null) {
				JsonObject jo = JSONData.accountBalance(acct);
				jo.addProperty("status", "good"); 
				jo.addProperty("activated", "y");
				jo.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
				
				NeuronsRecord nr = DBHelper.getNeuron(nid);
				if (nr != null)
				{
					// Keyless origins get no public-key property at all; only non-keyless ones are
					// tested for nonzero key bytes.
					if (Consts.isKeylessOrigin(nr.getOrigin())) jo.addProperty("keyless", "y");
					else 
					{
						jo.addProperty("keyless", "n");
						if (acct.hasNonZeroPubKeyBytes()) jo.addProperty("valid_real_pub_key", true);
						else 
						{
							jo.addProperty("invalid_key", true);
							jo.addProperty("warning", "cannot accept funds");
						}
					}

				}
				else jo.addProperty("valid_real_pub_key", acct.hasNonZeroPubKeyBytes());
			
				ja.add(jo);
				
				
			} else 	 {
				NeuronsRecord nr = DBHelper.getNeuron(nid);
				if (nr != null)
				{
					// A neuron record without an account is reported as good, with zero balances
					// written as strings under the same names the account balance JSON uses.
					JsonObject json = new JsonObject();
					json.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
					json.addProperty("status", "good"); 
					json.addProperty("activated", "n"); 
					
					if (Consts.isKeylessOrigin(nr.getOrigin())) json.addProperty("keyless", "y"); 
					else json.addProperty("keyless", "n"); 
					
					json.addProperty("balanceANNIES", "0");
					json.addProperty("unconfirmedBalanceANNIES", "0");
					json.addProperty("forgedBalanceANNIES", "0");
					
					ja.add(json);
					
				}
				else
				{
					JsonObject json = new JsonObject();
					json.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
					// The mempool check only decides between a good, not-yet-activated entry and a
					// bad unknown one; both carry valid_real_pub_key false.
					if (ANNE
							.getBlockchainProcessor()
							.isValidNewAcct(Conversions.getUnsignedString(nid.longValue()))) {
						json.addProperty("activated_in_mempool", "t");
						
						json.addProperty("status", "good");
						json.addProperty("activated", "n");
						json.addProperty("valid_real_pub_key", false);
						
					}
					else {
						json.addProperty("status", "bad");
						json.addProperty("message", "entirely unknown nid");
						json.addProperty("valid_real_pub_key", false);
					    
					}

				
					ja.add(json);
				}
			}
		}
		
		JsonObject returnObj = new JsonObject();
		returnObj.add("nids", ja);		
		return returnObj;
	}
}
