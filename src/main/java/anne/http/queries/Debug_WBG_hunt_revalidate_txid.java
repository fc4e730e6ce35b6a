/*
 * Replays maker transaction "txid" so that the neuron it made is made again, and its account too
 * when that is missing, as block validation does for a relon whose from neuron is missing. The
 * maker is looked up by scanning the makers of the blocks down to "lookback_height" (20000 blocks
 * back when absent); the replay is committed only when it validates.
 */
package anne.http.queries;

import anne.ANNE;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.Fromception;
import anne.utils.JsonHelper;

import brs.Account;
import brs.db.store.Stores;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_WBG_hunt_revalidate_txid extends APIServlet.JsonRequestHandler {

  public Debug_WBG_hunt_revalidate_txid() {
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH }, "txid", "lookback_height");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long maker_txid = Conversions.getNid(req, "txid", true);
    Integer lookback_height = Conversions.getInt(req, "lookback_height", false);
    Long nid = Conversions.getSeededLongFromAnotherLong(maker_txid);
    boolean redo_account = Account.getAccount(nid) == null;

    Fromception fc = Debug_WBG_hunt.scannedFromception(lookback_height);
    Stores stores = ANNE.getStores();
    String rez;
    stores.beginTransaction();
    try {
      rez = redo_account ? fc.revalidateHistoricTX_accoundAndNeuron(maker_txid) : fc.revalidateHistoricTX_makeNeuronOnly(maker_txid);
      if (rez.length() > 0) {
        stores.rollbackTransaction();
      } else {
        stores.commitTransaction();
      }
    } catch (RuntimeException e) {
      stores.rollbackTransaction();
      throw e;
    } finally {
      stores.endTransaction();
    }
    if (rez.length() > 0) {
      return JsonHelper.makeFailResponse(rez);
    }
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("status", "good");
    jsonResp.addProperty("nid", Conversions.getUnsignedString(nid));
    jsonResp.addProperty("maker_txid", Conversions.getUnsignedString(maker_txid));
    jsonResp.addProperty("account_remade", redo_account);
    return jsonResp;
  }
}
