/*
 * Of the given txids ("txids": a list such as 1,2,3 or [1,2,3]), the ones this node's mempool does
 * not hold: a client that broadcast them learns which dropped out or were mined.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.Transaction;
import brs.TransactionProcessor;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class GetTXIDSThatDontExistInMEMPOOOL extends APIServlet.JsonRequestHandler {
  private final TransactionProcessor transactionProcessor;

  public GetTXIDSThatDontExistInMEMPOOOL(TransactionProcessor transactionProcessor) {
    super(new APITag[] { APITag.TRANSACTIONS }, "txids");
    this.transactionProcessor = transactionProcessor;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String txids = ParameterParser.getString(req, "txids", true);
    Set<Long> inMempool = new HashSet<>();
    for (Transaction tx : transactionProcessor.getAllUnconfirmedTransactions()) {
      inMempool.add(tx.getId());
    }
    JsonArray missing = new JsonArray();
    for (Long txid : Conversions.getUnsignedLongListFromArrayString(txids)) {
      if (!inMempool.contains(txid)) {
        missing.add(Conversions.getUnsignedString(txid));
      }
    }
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    jo.addProperty("mempool_cnt", inMempool.size());
    jo.add("txids", missing);
    return jo;
  }
}
