/*
 * Reports the balance and status flags of a single nid, choosing among four outcomes. An existing
 * account gets its JSONData balance plus flags, and a nid with only a neuron record gets zero
 * balances. A nid with neither that passes the blockchain processor's new-account check is
 * reported as activated in the mempool, and anything else gets a bad status. The flags start at
 * false, "n" or empty and are raised only by the branch that proves them, so each successful
 * outcome carries the same set of keys.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.MEMHANDLER;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetNeuronBalance extends APIServlet.JsonRequestHandler {

	
	public GetNeuronBalance() {
		super(new APITag[] {APITag.HYPERGRAPH}, "nid");
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
		// The nid parameter is required; a ParameterException from Conversions.getNid propagates
		// out of processRequest.
		Long nid = Conversions.getNid(req,"nid",true);
		Account acct = Account.getAccount(nid);
		
		
		Boolean bHAS_ACCOUNT = false;
		String activated = "n";
		Boolean bHAS_NEURON_RECORD = false;

		//to determine if it is a reciepent of we should prohibit tx to this
		Boolean bIDENTITY_ACCOUNT = false;
		Boolean bKEYLESS = false;
		Boolean bVALID_REAL_PUB_KEY = false;
		String identity_type = "";
		String warning = "";
	
		JsonObject jo = null;;
		
		//Let's first check to see if there is an account record
		if (acct != null) {
			jo = JSONData.accountBalance(acct);
			bHAS_ACCOUNT = true;
			activated = "y";
			NeuronsRecord nr = DBHelper.getNeuron(nid);
			if (nr != null)
			{

				// For a non-keyless origin the account must carry a nonzero public key; otherwise
				// valid_real_pub_key stays false and the warning says it cannot accept funds.
				// Keyless origins skip the key check and leave valid_real_pub_key false.
				if (!Consts.isKeylessOrigin(nr.getOrigin()))
				{
					bKEYLESS = false;
					if (acct.hasNonZeroPubKeyBytes()) bVALID_REAL_PUB_KEY = true;
					else 
					{
						bVALID_REAL_PUB_KEY = false;
						warning="cannot accept funds";
					}
				}
				else 
				{
					bKEYLESS = true;
				}
				

				
				// identity_type is filled only for identity-class neurons, from the MEMHANDLER
				// text of the be value, falling back to empty when that text is null.
				if (Consts.IsIdentity_class(nr.getBe()))
				{
					bIDENTITY_ACCOUNT =true;
					identity_type = MEMHANDLER.getTextStatic(nr.getBe());
					if (identity_type == null) identity_type = "";
				}
				else bIDENTITY_ACCOUNT = false;
				
				
				
				
				bHAS_NEURON_RECORD = true;
			}
			else 
			{

				// An account without a neuron record is judged only by whether its public key
				// bytes are nonzero, and keyless stays false.
				bVALID_REAL_PUB_KEY = acct.hasNonZeroPubKeyBytes();
				bHAS_NEURON_RECORD = false;
			}
			
			jo.addProperty("has_neuron_record", bHAS_NEURON_RECORD);
			jo.addProperty("has_account", bHAS_ACCOUNT);
			jo.addProperty("activated", activated);
			jo.addProperty("identity_account", bIDENTITY_ACCOUNT);
			jo.addProperty("identity_type", identity_type);
			jo.addProperty("keyless", bKEYLESS);
			jo.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
			jo.addProperty("valid_real_pub_key", bVALID_REAL_PUB_KEY);
			jo.addProperty("warning", warning);
			return jo;
		}
		else {
			jo = new JsonObject();
		
			//check for a neuron record
			NeuronsRecord nr = DBHelper.getNeuron(nid);
			if (nr != null)
			{
				// Without an account, valid_real_pub_key and identity_account are always false and
				// identity_type is empty, since this branch never sets them.
				bHAS_ACCOUNT = false;
				activated="n";
				bHAS_NEURON_RECORD = true;
				if (Consts.isKeylessOrigin(nr.getOrigin())) bKEYLESS = true;
				else bKEYLESS = false;
	
				
				jo.addProperty("balanceANNIES", "0");
				jo.addProperty("unconfirmedBalanceANNIES", "0");
				jo.addProperty("forgedBalanceANNIES", "0");
				
				jo.addProperty("has_neuron_record", bHAS_NEURON_RECORD);
				jo.addProperty("has_account", bHAS_ACCOUNT);
				jo.addProperty("activated", activated);
				jo.addProperty("identity_account", bIDENTITY_ACCOUNT);
				jo.addProperty("identity_type", identity_type);
				jo.addProperty("keyless", bKEYLESS);
				jo.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
				jo.addProperty("valid_real_pub_key", bVALID_REAL_PUB_KEY);
				jo.addProperty("warning", warning);
				 
				return jo;
				
			}
			else {
				
				//check mempool
				if (ANNE
						.getBlockchainProcessor()
						.isValidNewAcct(Conversions.getUnsignedString(nid.longValue()))) {
					// Example: a nid with no account and no neuron record but a pending creation
					// in the mempool gets activated_in_mempool "t" and has_neuron_record false.
					jo.addProperty("activated_in_mempool", "t");
					bHAS_ACCOUNT = false;
					activated="n";
					bVALID_REAL_PUB_KEY = false;
					

					jo.addProperty("has_neuron_record", bHAS_NEURON_RECORD);
					jo.addProperty("has_account", bHAS_ACCOUNT);
					jo.addProperty("activated", activated);
					jo.addProperty("identity_account", bIDENTITY_ACCOUNT);
					jo.addProperty("identity_type", identity_type);
					jo.addProperty("keyless", bKEYLESS);
					jo.addProperty("nid", Conversions.getUnsignedString(nid.longValue()));
					jo.addProperty("valid_real_pub_key", bVALID_REAL_PUB_KEY);
					jo.addProperty("warning", warning);
					 

					return jo;

				} else {
					// The unknown case omits keys such as activated, keyless and identity_type, so
					// callers must check status before reading them.
					jo.addProperty("status", "bad");
					jo.addProperty("message", "entirely unknown nid");
					jo.addProperty("has_neuron_record", false);
					jo.addProperty("has_account", false);
					jo.addProperty("valid_real_pub_key", false);

					
					return jo;
				}
			}
		}
	}
}
