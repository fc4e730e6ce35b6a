/*
 * A request parameter that is missing or wrong. It carries the JSON error the client gets back
 * (one of JSONResponses); APIServlet writes that response when a handler throws it.
 */
package brs.http;

import anne.http.APIRFS;

import brs.LegacyException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ParameterException extends LegacyException {

  private final transient JsonElement errorResponse;

  public ParameterException(JsonElement errorResponse) {
    super(describe(errorResponse));
    this.errorResponse = errorResponse;
  }

  public JsonElement getErrorResponse() {
    return errorResponse;
  }

  private static String describe(JsonElement errorResponse) {
    if (errorResponse instanceof JsonObject && ((JsonObject) errorResponse).has(APIRFS.ERROR_DESCRIPTION_RESPONSE)) {
      return ((JsonObject) errorResponse).get(APIRFS.ERROR_DESCRIPTION_RESPONSE).getAsString();
    }
    return String.valueOf(errorResponse);
  }
}
