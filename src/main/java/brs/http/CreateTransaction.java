/*
 * Base of the handlers that build a transaction. Besides a handler's own parameters it declares
 * the ones APITransactionManager reads (sender key, fee, deadline, messages, recipient key). The
 * answer holds the unsigned transaction bytes; the client signs them and sends them to
 * broadcastTransaction. The minimum fee is the constant part of the transaction type's baseline
 * fee at the current height.
 */
package brs.http;

import anne.ANNE;
import anne.http.APITag;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public abstract class CreateTransaction extends APIServlet.JsonRequestHandler {

  private static final String[] commonParameters = new String[] {"publicKey", "secretPhrase", "feeANNIES", "deadline",
      "referencedTransactionFullHash", "referencedTransaction", "message", "messageIsText",
      "messageToEncryptToSelfIsText", "encryptToSelfMessageData", "encryptToSelfMessageNonce",
      "encryptedMessageData", "encryptedMessageNonce", "recipientPublicKey"};

  private final APITransactionManager apiTransactionManager;

  public CreateTransaction(APITag[] apiTags, APITransactionManager apiTransactionManager, String... parameters) {
    super(apiTags, addCommonParameters(parameters));
    this.apiTransactionManager = apiTransactionManager;
  }

  private static String[] addCommonParameters(String[] parameters) {
    Set<String> all = new LinkedHashSet<>(Arrays.asList(parameters));
    all.addAll(Arrays.asList(commonParameters));
    return all.toArray(new String[0]);
  }

  protected final JsonElement createTransaction(HttpServletRequest req, Account senderAccount, Long recipientId,
      long amountANNIES, Attachment attachment) throws LegacyException {
    long minimumFeeANNIES = attachment.getTransactionType().getBaselineFee(ANNE.getHeight()).getConstantFee();
    return apiTransactionManager.createTransaction(req, senderAccount, recipientId, amountANNIES, attachment, minimumFeeANNIES);
  }

  protected final JsonElement createTransaction_ONBOARDER(HttpServletRequest req, Long recipientId, long amountANNIES,
      Attachment attachment) throws LegacyException {
    return apiTransactionManager.createTransaction_ONBOARDER(req, recipientId, amountANNIES, attachment);
  }
}
