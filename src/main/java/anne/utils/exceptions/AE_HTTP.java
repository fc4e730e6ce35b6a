/*
 * The error answers of ANNE's own API handlers. Each builder returns the JSON object a handler
 * sends back: "errorCode" with one of the codes below, "errorDescription" with the reason, and for
 * EXIT_GOOD_BUT the relon that already holds what was asked for.
 */
package anne.utils.exceptions;

import anne.db.tables.records.NarrRecord;
import anne.utils.Conversions;

import com.google.gson.JsonObject;

public final class AE_HTTP {

	public static final int INCORRECT_REQUEST = 101;
	public static final int INCORRECT_PARAMETER = 102;
	public static final int GENERAL_ERROR = 103;
	public static final int ILLEGAL_ATTEMPT = 104;
	public static final int INCORRECT_PAYMENT = 105;
	public static final int ALREADY_TAKEN = 106;
	public static final int DUPE_RELON = 107;
	public static final int REDLISTED = 108;
	public static final int REROUTE_TO_COLLAB = 109;
	public static final int TXTYPE_NOT_ACTIVE = 110;
	public static final int INVALID_TO = 111;
	public static final int INVALID_TO_TYPE = 112;
	public static final int INVALID_PRUNEARBOR = 113;
	public static final int WRONG_DIMENSION = 114;

	private AE_HTTP() {}

	private static JsonObject error(int code, String description) {
		JsonObject response = new JsonObject();
		response.addProperty("errorCode", code);
		response.addProperty("errorDescription", description);
		return response;
	}

	public static JsonObject ERROR_INCORRECT_REQUEST(String description, int code) {
		return error(code, description);
	}

	public static JsonObject ERROR_ILLEGAL_ATTEMPT(String description) {
		return error(ILLEGAL_ATTEMPT, description);
	}

	public static JsonObject ERROR_ILLEGAL_ATTEMPT(String description, int code) {
		return error(code, description);
	}

	/**
	 * adjusted is what the recipient audit left over; a negative value means the amount does not
	 * cover the recipients.
	 */
	public static JsonObject ERROR_INCORRECT_PAYMENT(long amountANNIES, Long adjusted) {
		JsonObject response = error(INCORRECT_PAYMENT, "amount of " + amountANNIES + " annies does not match the recipients (off by " + adjusted + ")");
		response.addProperty("amountANNIES", amountANNIES);
		response.addProperty("difference", adjusted);
		return response;
	}

	/** For example ERROR_INVALID(INVALID_TO_TYPE, "3", "to type", "anj invite response"). */
	public static JsonObject ERROR_INVALID(int code, String value, String what, String context) {
		return error(code, "invalid " + what + " '" + value + "' for " + context);
	}

	public static JsonObject GENERAL_ERROR(String description) {
		return error(GENERAL_ERROR, description);
	}

	public static JsonObject DUPE_RELON_ERROR(String description) {
		return error(DUPE_RELON, description);
	}

	public static JsonObject REDLISTED(long nid) {
		return error(REDLISTED, "sender " + Conversions.getUnsignedString(nid) + " is redlisted");
	}

	public static JsonObject REROUTE_TO_COLLAB(String description) {
		JsonObject response = error(REROUTE_TO_COLLAB, description);
		response.addProperty("errorRecourse", "send this relon as a collaboration");
		return response;
	}

	public static JsonObject TXTYPE_NOT_ACTIVE(String what) {
		return error(TXTYPE_NOT_ACTIVE, what + " are not active on this network");
	}

	/**
	 * The request was fine, but what it would make already exists: the answer names the relon
	 * that holds it.
	 */
	public static JsonObject EXIT_GOOD_BUT(NarrRecord existing, String description, int code) {
		JsonObject response = error(code, description);
		if (existing != null) {
			response.addProperty("existing_txid", Conversions.getUnsignedString(existing.getTransactionId()));
			response.addProperty("existing_nid", Conversions.getUnsignedString(existing.getFromNid()));
		}
		return response;
	}

	public static JsonObject EXIT_GOOD_BUT(String description, int code) {
		return EXIT_GOOD_BUT(null, description, code);
	}
}
