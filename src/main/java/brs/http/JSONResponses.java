/*
 * The error answers of the JSON API. Each is an object with "errorCode" and "errorDescription";
 * handlers return them as they are, or throw them inside a ParameterException. The shared
 * constants must not be changed by callers: APIServlet copies one before adding to it.
 * Codes: 1 bad request, 2 internal error, 3 missing parameter, 4 incorrect parameter,
 * 5 unknown or wrong account, 6 not enough funds, 7 not allowed, 9 feature not available.
 */
package brs.http;

import anne.http.APIRFS;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JSONResponses {

  public static final JsonElement ERROR_MISSING_REQUEST = error(1, "requestType parameter missing");
  public static final JsonElement ERROR_INCORRECT_REQUEST = error(1, "Incorrect request");
  public static final JsonElement POST_REQUIRED = error(1, "This request is only accepted using POST!");
  public static final JsonElement ERROR_INTERNAL = error(2, "Internal error");
  public static final JsonElement ERROR_NOT_ALLOWED = error(7, "Not allowed");
  public static final JsonElement FEATURE_NOT_AVAILABLE = error(9, "Feature not available");

  public static final JsonElement MISSING_SECRET_PHRASE = missing("publicKey");
  public static final JsonElement MISSING_SENDER_PUBLIC_K = missing("publicKey");
  public static final JsonElement MISSING_DEADLINE = missing("deadline");
  public static final JsonElement MISSING_RECIPIENT = missing("recipient");
  public static final JsonElement MISSING_AMOUNT = missing("amountANNIES");
  public static final JsonElement MISSING_FEE = missing("feeANNIES");

  public static final JsonElement INCORRECT_DEADLINE = incorrect("deadline");
  public static final JsonElement INCORRECT_RECIPIENT = incorrect("recipient");
  public static final JsonElement INCORRECT_AMOUNT = incorrect("amountANNIES");
  public static final JsonElement INCORRECT_FEE = incorrect("feeANNIES");
  public static final JsonElement INCORRECT_ARBITRARY_MESSAGE = incorrect("message");
  public static final JsonElement INCORRECT_ENCRYPTED_MESSAGE = incorrect("encryptedMessageData");
  public static final JsonElement INCORRECT_REFERENCED_TRANSACTION = incorrect("referencedTransactionFullHash");
  public static final JsonElement INCORRECT_ACCOUNT = error(5, "Incorrect account");
  public static final JsonElement NOT_ENOUGH_FUNDS = error(6, "Not enough funds");

  private JSONResponses() {
  }

  public static JsonElement missing(String... paramNames) {
    String names = String.join("\" or \"", paramNames);
    return error(3, "\"" + names + "\"" + (paramNames.length > 1 ? " are" : " is") + " not specified");
  }

  public static JsonElement incorrect(String paramName) {
    return incorrect(paramName, null);
  }

  public static JsonElement incorrect(String paramName, String details) {
    return error(4, "Incorrect \"" + paramName + (details != null ? "\" " + details : "\""));
  }

  public static JsonElement error(int errorCode, String errorDescription) {
    JsonObject response = new JsonObject();
    response.addProperty(APIRFS.ERROR_CODE_RESPONSE, errorCode);
    response.addProperty(APIRFS.ERROR_DESCRIPTION_RESPONSE, errorDescription);
    return response;
  }
}
