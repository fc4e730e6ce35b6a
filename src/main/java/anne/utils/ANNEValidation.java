/*
 * The checks every relon transaction and its API call share before any reln-specific rule: the fee
 * and balance check, and the conformity of the relon's fields (dimension, reln, to type and "to").
 * Each check returns null when the relon passes and otherwise the error: an AnneException for the
 * transaction types (which throw it), or, in the AE variants, the JSON answer an API handler sends
 * back.
 */
package anne.utils;

import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.exceptions.AE_HTTP;
import anne.utils.exceptions.AnneException;

import com.google.gson.JsonElement;

public class ANNEValidation {

	/** The highest relon dimension (type) a transaction may carry. */
	public static final byte MAX_TYPE = 9;
	/** To types run from 1 to 30 (PaymentRelonsHelper and DBHelper take to_type below 31). */
	public static final byte MAX_TO_TYPE = 30;
	/** Longest "to" text: short texts (to types 3 to 6) are anbls of up to 63 characters. */
	public static final int MAX_SHORT_TO = 63;
	public static final int MAX_LONG_TO = 1000;

	/**
	 * The sender pays the mining fee on top of the amount, and the amount carries the relon's fire
	 * fee. The mining fee must reach the least fee of the to type (Consts.relonFee), the amount must
	 * cover fire_fee, and the balance must cover the amount plus the mining fee.
	 */
	public static String feeAndBalanceReason(long have_funds, long amountANNIES, long mining_fee_paid, long fire_fee, byte to_type) {
		if (amountANNIES < 0) {
			return "negative amount " + amountANNIES;
		}
		long least_fee = Consts.relonFee(to_type);
		if (mining_fee_paid < least_fee) {
			return "mining fee of " + mining_fee_paid + " annies is below the least fee of " + least_fee + " for to type " + to_type;
		}
		if (amountANNIES < fire_fee) {
			return "amount of " + amountANNIES + " annies does not cover the fee of " + fire_fee;
		}
		if (have_funds < amountANNIES + mining_fee_paid) {
			return "not enough funds: " + have_funds + " annies for " + amountANNIES + " plus a mining fee of " + mining_fee_paid;
		}
		return null;
	}

	public static AnneException feeAndBalance(long have_funds, long amountANNIES, long mining_fee_paid, Integer fire_fee, byte to_type) {
		String reason = feeAndBalanceReason(have_funds, amountANNIES, mining_fee_paid, fire_fee == null ? 0 : fire_fee, to_type);
		return reason == null ? null : new AnneException.AmountProblem(reason);
	}

	public static JsonElement feeAndBalanceAE(long have_funds, long amountANNIES, long mining_fee_paid, long fire_fee, byte to_type) {
		String reason = feeAndBalanceReason(have_funds, amountANNIES, mining_fee_paid, fire_fee, to_type);
		return reason == null ? null : AE_HTTP.ERROR_ILLEGAL_ATTEMPT(reason, AE_HTTP.INCORRECT_PAYMENT);
	}

	/** The error code of the AE variants for each kind of conformity failure. */
	private static final int OK = 0;

	/**
	 * Null when the fields conform, otherwise the reason; code[0] gets the AE_HTTP code. A nid
	 * target (to types 1 and 2) must parse as a nid, a short text (3 to 6) must hold 1 to 63
	 * characters, any other text up to 1000.
	 */
	private static String conformity(byte type, long reln, byte to_type, String to, int[] code) {
		if (type < 0 || type > MAX_TYPE) {
			code[0] = AE_HTTP.WRONG_DIMENSION;
			return "relon type " + type + " is not a relon dimension";
		}
		if (reln == 0) {
			code[0] = AE_HTTP.INCORRECT_PARAMETER;
			return "a relon needs a reln";
		}
		if (to_type < 1 || to_type > MAX_TO_TYPE) {
			code[0] = AE_HTTP.INVALID_TO_TYPE;
			return "to type " + to_type + " is not a relon to type";
		}
		if (to == null) {
			code[0] = AE_HTTP.INVALID_TO;
			return "a relon needs a to";
		}
		if (Consts.isToA__Type(to_type)) {
			Long toA = null;
			try {
				toA = Conversions.getSignedLong(to.trim());
			} catch (RuntimeException e) {
				toA = null;
			}
			if (toA == null) {
				code[0] = AE_HTTP.INVALID_TO;
				return "to '" + to + "' of to type " + to_type + " must be a nid";
			}
		} else if (Consts.isAnblIndexable(to_type)) {
			if (to.length() == 0 || to.length() > MAX_SHORT_TO) {
				code[0] = AE_HTTP.INVALID_TO;
				return "to of to type " + to_type + " must hold 1 to " + MAX_SHORT_TO + " characters";
			}
		} else if (to.length() > MAX_LONG_TO) {
			code[0] = AE_HTTP.INVALID_TO;
			return "to of to type " + to_type + " holds more than " + MAX_LONG_TO + " characters";
		}
		code[0] = OK;
		return null;
	}

	public static AnneException validateRelonConformity(byte type, long reln, byte to_type, String to) {
		int[] code = new int[1];
		String reason = conformity(type, reln, to_type, to, code);
		if (reason == null) {
			return null;
		}
		if (code[0] == AE_HTTP.WRONG_DIMENSION) {
			return new AnneException.WrongRelonDimension(reason);
		}
		return new AnneException.MalformedRelon(reason);
	}

	public static JsonElement validateRelonConformityAE(byte type, long reln, byte to_type, String to) {
		int[] code = new int[1];
		String reason = conformity(type, reln, to_type, to, code);
		return reason == null ? null : AE_HTTP.ERROR_INCORRECT_REQUEST(reason, code[0]);
	}

	/**
	 * Conformity of a relon sent from another neuron (a child relon): the from neuron must exist
	 * and not be frozen (a keyless pay may still leave a frozen neuron), and the fields must
	 * conform. The fields are checked in the
	 * transaction's own dimension txtype (7 for PDN responses). bLOG writes a refusal to the AL1
	 * log with where it happened.
	 */
	private static String conformityWFrom(NeuronsRecord nr, Long from_nid, Byte type, Long reln, Byte to_type, String to,
			Byte txtype, int[] code) {
		if (from_nid == null || from_nid == 0L) {
			code[0] = AE_HTTP.INCORRECT_PARAMETER;
			return "a child relon needs a from nid";
		}
		if (type == null || reln == null || to_type == null) {
			code[0] = AE_HTTP.INCORRECT_PARAMETER;
			return "a child relon needs a type, a reln and a to type";
		}
		if (nr == null) {
			code[0] = AE_HTTP.ILLEGAL_ATTEMPT;
			return "from neuron " + Conversions.getUnsignedString(from_nid) + " does not exist";
		}
		if (nr.getFreeze() != null && nr.getFreeze().byteValue() != 0 && reln.longValue() != Consts.NID_KEYLESS_PAY.longValue()) {
			code[0] = AE_HTTP.ILLEGAL_ATTEMPT;
			return "from neuron " + Conversions.getUnsignedString(from_nid) + " is frozen";
		}
		if (txtype != null && txtype == 7 && type != 7) {
			code[0] = AE_HTTP.WRONG_DIMENSION;
			return "a PDN response is in the TYPE_SYS_MSG dimension";
		}
		String reason = conformity(type, reln, to_type, to, code);
		if (reason != null) {
			return reason;
		}
		return null;
	}

	public static AnneException validateRelonConformityWFrom(Long txid, long sender_nid, Long from_nid, Byte type, Long reln,
			Byte to_type, String to, Byte txtype, boolean bLOG, int height, String where) {
		NeuronsRecord nr = from_nid == null ? null : DBHelper.getNeuron(from_nid);
		int[] code = new int[1];
		String reason = conformityWFrom(nr, from_nid, type, reln, to_type, to, txtype, code);
		if (reason == null) {
			return null;
		}
		if (bLOG) {
			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			if (npab != null) {
				npab.AL1Log("(" + where + ") txid " + txid + " from " + sender_nid + " at h=" + height + " refused: " + reason);
			}
		}
		if (code[0] == AE_HTTP.WRONG_DIMENSION) {
			return new AnneException.WrongRelonDimension(reason);
		}
		if (code[0] == AE_HTTP.ILLEGAL_ATTEMPT) {
			return new AnneException.ILLEGAL_ATTEMPT(reason);
		}
		return new AnneException.MalformedRelon(reason);
	}

	public static JsonElement validateRelonConformityWFromAE(NeuronsRecord nr, long sender_nid, long from_nid, byte type, Long reln,
			byte to_type, String to, byte txtype, String where) {
		int[] code = new int[1];
		String reason = conformityWFrom(nr, from_nid, type, reln, to_type, to, txtype, code);
		return reason == null ? null : AE_HTTP.ERROR_INCORRECT_REQUEST(reason + " (" + where + ")", code[0]);
	}
}
