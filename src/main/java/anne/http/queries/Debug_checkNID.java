/*
 * Where nid "nid" stands on this node: its latest neuron row, whether the neuron cache holds it and
 * agrees with the database, its account, and whether it is a known peer.
 */
package anne.http.queries;

import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.peer.Peers;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NEURONCACHE;

import brs.Account;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public final class Debug_checkNID extends APIServlet.JsonRequestHandler {

  public Debug_checkNID() {
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH }, "nid");
  }

  private static void putId(JsonObject jo, String key, Long id) {
    if (id != null) {
      jo.addProperty(key, Conversions.getUnsignedString(id));
    }
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("nid", Conversions.getUnsignedString(nid));

    NeuronsRecord nr = DBHelper.getNeuron(nid);
    jsonResp.addProperty("in_db", nr != null);
    if (nr != null) {
      JsonObject neuron = new JsonObject();
      neuron.addProperty("text", nr.getText());
      putId(neuron, "be", nr.getBe());
      putId(neuron, "owned_by", nr.getOwnedBy());
      putId(neuron, "sponsored_by", nr.getSponsoredBy());
      neuron.addProperty("height", nr.getHeight());
      neuron.addProperty("ntype", nr.getNtype());
      neuron.addProperty("freeze", nr.getFreeze());
      neuron.addProperty("confirmed", nr.getConfirmed());
      jsonResp.add("neuron", neuron);
    }

    NeuronsRecord cached = NEURONCACHE.getNeuron(nid);
    jsonResp.addProperty("in_cache", cached != null);
    if (cached != null && nr != null) {
      jsonResp.addProperty("cache_matches_db", Objects.equals(cached.getHeight(), nr.getHeight())
          && Objects.equals(cached.getBe(), nr.getBe()) && Objects.equals(cached.getSponsoredBy(), nr.getSponsoredBy()));
    }

    Account account = Account.getAccount(nid);
    jsonResp.addProperty("has_account", account != null);
    if (account != null) {
      jsonResp.addProperty("balance_annies", account.getBalanceANNIES());
      jsonResp.addProperty("has_pubkey", account.hasNonZeroPubKeyBytes());
    }
    jsonResp.addProperty("is_peer", Peers.isPeerNid(nid));
    return jsonResp;
  }
}
