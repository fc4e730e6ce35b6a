/*
 * Where transaction "txid" stands on this node: mined in the chain (with its block and height),
 * waiting in the mempool, and the relon it stored (with the height the relon is at, -1 while not
 * mined).
 */
package anne.http.queries;

import anne.db.tables.records.RelonsRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.Blockchain;
import brs.Transaction;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.unconfirmedtransactions.UnconfirmedTransactionStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_checkTXID extends APIServlet.JsonRequestHandler {
  private final Blockchain blockchain;
  private final UnconfirmedTransactionStore unconfirmedTransactionStore;

  public Debug_checkTXID(Blockchain blockchain, UnconfirmedTransactionStore unconfirmedTransactionStore) {
    super(new APITag[] { APITag.DEBUG, APITag.TRANSACTIONS }, "txid");
    this.blockchain = blockchain;
    this.unconfirmedTransactionStore = unconfirmedTransactionStore;
  }

  private static JsonObject describe(Transaction tx) {
    JsonObject jo = new JsonObject();
    jo.addProperty("type", tx.getType().getType());
    jo.addProperty("subtype", tx.getType().getSubtype());
    jo.addProperty("type_name", NetworkParametersAnneBase.getInstance().getTxTypeName(tx.getType().getType()));
    jo.addProperty("sender", Conversions.getUnsignedString(tx.getSenderId()));
    jo.addProperty("amount_annies", tx.getAmountANNIES());
    jo.addProperty("fee_annies", tx.getFeeANNIES());
    return jo;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("txid", Conversions.getUnsignedString(txid));

    Transaction mined = blockchain.getTransaction(txid);
    jsonResp.addProperty("in_chain", mined != null);
    if (mined != null) {
      JsonObject jo = describe(mined);
      jo.addProperty("height", mined.getHeight());
      jo.addProperty("block_id", Conversions.getUnsignedString(mined.getBlockId()));
      jsonResp.add("chain_tx", jo);
    }

    Transaction pending = unconfirmedTransactionStore.get(txid);
    jsonResp.addProperty("in_mempool", pending != null);
    if (pending != null) {
      jsonResp.add("mempool_tx", describe(pending));
    }

    RelonsRecord relon = DBHelper.getRelon(txid);
    jsonResp.addProperty("has_relon", relon != null);
    if (relon != null) {
      jsonResp.addProperty("relon_height", relon.getHeight());
      jsonResp.addProperty("relon_from_nid", Conversions.getUnsignedString(relon.getFromNid()));
    }
    return jsonResp;
  }
}
