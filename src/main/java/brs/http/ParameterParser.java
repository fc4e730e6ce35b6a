/*
 * Reads typed request parameters for the API handlers. A required parameter that is absent or
 * empty throws a ParameterException with JSONResponses.missing; one that does not parse throws
 * JSONResponses.incorrect. An optional absent parameter gives null for strings and 0 for numbers.
 */
package brs.http;

import brs.util.Convert;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class ParameterParser {

  private ParameterParser() {
  }

  public static String getString(HttpServletRequest req, String name, boolean required) throws ParameterException {
    String value = Convert.emptyToNull(req.getParameter(name));
    if (value == null && required) {
      throw new ParameterException(JSONResponses.missing(name));
    }
    return value;
  }

  public static byte getByte(HttpServletRequest req, String name, boolean required) throws ParameterException {
    String value = getString(req, name, required);
    if (value == null) {
      return 0;
    }
    try {
      return Byte.parseByte(value.trim());
    } catch (NumberFormatException e) {
      throw new ParameterException(JSONResponses.incorrect(name));
    }
  }

  public static long getLong(HttpServletRequest req, String name, boolean required) throws ParameterException {
    String value = getString(req, name, required);
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      throw new ParameterException(JSONResponses.incorrect(name));
    }
  }

  public static long getAmountANNIES(HttpServletRequest req) throws ParameterException {
    return getNonNegative(req, "amountANNIES", JSONResponses.MISSING_AMOUNT, JSONResponses.INCORRECT_AMOUNT);
  }

  public static long getFeeANNIES(HttpServletRequest req) throws ParameterException {
    return getNonNegative(req, "feeANNIES", JSONResponses.MISSING_FEE, JSONResponses.INCORRECT_FEE);
  }

  public static String getRecipientPublicKey(HttpServletRequest req) {
    return Convert.emptyToNull(req.getParameter("recipientPublicKey"));
  }

  private static long getNonNegative(HttpServletRequest req, String name, JsonElement missing, JsonElement incorrect) throws ParameterException {
    String value = Convert.emptyToNull(req.getParameter(name));
    if (value == null) {
      throw new ParameterException(missing);
    }
    try {
      long amount = Long.parseLong(value.trim());
      if (amount < 0) {
        throw new ParameterException(incorrect);
      }
      return amount;
    } catch (NumberFormatException e) {
      throw new ParameterException(incorrect);
    }
  }
}
