/*
 * JSON views of chain objects for API answers. Amounts are written as strings, as the handlers that
 * fill in the same keys for unknown accounts do.
 */
package brs.http;

import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.http.APIRFS;

import brs.Account;
import brs.Transaction;

import com.google.gson.JsonObject;

public final class JSONData {

  private JSONData() {
  }

  public static JsonObject accountBalance(Account account) {
    JsonObject json = new JsonObject();
    json.addProperty(APIRFS.BALANCE_ANNIES_RESPONSE, String.valueOf(account.getBalanceANNIES()));
    json.addProperty(APIRFS.UNCONFIRMED_BALANCE_ANNIES_RESPONSE, String.valueOf(account.getUnconfirmedBalanceANNIES()));
    json.addProperty(APIRFS.FORGED_BALANCE_ANNIES_RESPONSE, String.valueOf(account.getForgedBalanceANNIES()));
    return json;
  }

  /** The wallet already renders a transaction this way; the API answers with the same JSON. */
  public static JsonObject unconfirmedTransaction(Transaction transaction) {
    return ANNODE_TRANSACTIONS.unconfirmedTransaction(transaction);
  }
}
