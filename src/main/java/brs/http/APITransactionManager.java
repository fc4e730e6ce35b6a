/*
 * Declares how HTTP handlers turn request parameters into an unsigned transaction reply: a general
 * form with sender, amount and minimum fee, and an onboarding form.
 */
package brs.http;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public interface APITransactionManager {
  JsonElement createTransaction(HttpServletRequest req, Account senderAccount, Long recipientId, long amountANNIES, Attachment attachment, long minimumFeeANNIES) throws LegacyException;
  JsonElement createTransaction_ONBOARDER(HttpServletRequest req, Long recipientId, long amountANNIES,
      Attachment attachment) throws LegacyException;
}
