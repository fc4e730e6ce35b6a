/*
 * Audits the ledger: the sum of all balances against the sum at bootup (rewards come out of funds
 * and fees go to miners, so it must not change) and the total mined; with "nid", also that
 * account's confirmed, unconfirmed and forged balances. The result goes to the scat log too.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import brs.Account;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_scatBalance extends APIServlet.JsonRequestHandler {

  public Debug_scatBalance() {
    super(new APITag[] { APITag.DEBUG, APITag.ACCOUNTS }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", false);
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();

    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("height", ANNE.getBlockchain().getHeight());
    BPI.checkLedgerBalanceStateJO(jsonResp);
    jsonResp.addProperty("total_mined_annies", ANNE.getBlockchain().getTotalMined());

    if (nid != null) {
      Account account = Account.getAccount(nid);
      JsonObject acct = new JsonObject();
      acct.addProperty("nid", Conversions.getUnsignedString(nid));
      acct.addProperty("exists", account != null);
      if (account != null) {
        acct.addProperty("balance_annies", account.getBalanceANNIES());
        acct.addProperty("unconfirmed_balance_annies", account.getUnconfirmedBalanceANNIES());
        acct.addProperty("forged_balance_annies", account.getForgedBalanceANNIES());
      }
      jsonResp.add("account", acct);
    }
    NetworkParametersAnneBase.getInstance().scatLog("(debug_scatBalance) " + jsonResp);
    return jsonResp;
  }
}
