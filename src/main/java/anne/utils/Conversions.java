/*
 * Id conversions of ANNE's own code. Nids and txids are signed longs inside the node and unsigned
 * decimal text outside it; getSignedLong reads such text (a signed "-..." form and a Java literal's
 * trailing L are read too) and getUnsignedString writes it. The seeded longs derive a new id
 * deterministically from a text or another id, so every node derives the same emulated nids and
 * txids.
 */
package anne.utils;

import anne.utils.exceptions.AE_HTTP;

import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public final class Conversions {

	private Conversions() {}

	/** Null for null, blank or text that is no 64-bit id. */
	public static Long getSignedLong(String id) {
		if (id == null) {
			return null;
		}
		String t = id.trim();
		if (t.endsWith("L")) {
			t = t.substring(0, t.length() - 1);
		}
		if (t.isEmpty()) {
			return null;
		}
		try {
			return t.startsWith("-") ? Long.parseLong(t) : Long.parseUnsignedLong(t);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long getSignedLong(long id) {
		return id;
	}

	public static String getUnsignedString(long id) {
		return Long.toUnsignedString(id);
	}

	public static String getUnsignedString(Long id) {
		return id == null ? null : Long.toUnsignedString(id);
	}

	public static String bytesToHex(byte[] bytes) {
		return Convert.toHexString(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		return Convert.parseHexString(hex);
	}

	private static long firstLong(byte[] input) {
		try {
			return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(input)).getLong();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first eight bytes of the SHA-256 of the text's UTF-8 bytes. */
	public static Long getSeededLongFromString(String seed) {
		if (seed == null) {
			return null;
		}
		return firstLong(seed.getBytes(StandardCharsets.UTF_8));
	}

	/** The first eight bytes of the SHA-256 of the id's eight big-endian bytes. */
	public static Long getSeededLongFromAnotherLong(long seed) {
		return firstLong(ByteBuffer.allocate(8).putLong(seed).array());
	}

	public static Long getSeededLongFromAnotherLong(Long seed) {
		return seed == null ? null : getSeededLongFromAnotherLong(seed.longValue());
	}

	/** An id member given as unsigned text or as a number; null when absent or not an id. */
	public static Long getAsLongFromJSON(JsonObject jo, String key) {
		if (jo == null) {
			return null;
		}
		JsonElement e = jo.get(key);
		if (e == null || !e.isJsonPrimitive()) {
			return null;
		}
		return getSignedLong(e.getAsString());
	}

	private static String parameter(HttpServletRequest req, String name, boolean required) throws ParameterException {
		String value = Convert.emptyToNull(req.getParameter(name));
		if (value == null && required) {
			throw new ParameterException(AE_HTTP.ERROR_INCORRECT_REQUEST("missing parameter " + name, AE_HTTP.INCORRECT_PARAMETER));
		}
		return value;
	}

	/** The nid in parameter name; null when it is absent and not required. */
	public static Long getNid(HttpServletRequest req, String name, boolean required) throws ParameterException {
		String value = parameter(req, name, required);
		if (value == null) {
			return null;
		}
		Long nid = getSignedLong(value);
		if (nid == null) {
			throw new ParameterException(AE_HTTP.ERROR_INCORRECT_REQUEST("parameter " + name + " is not a nid: " + value, AE_HTTP.INCORRECT_PARAMETER));
		}
		return nid;
	}

	public static Integer getInt(HttpServletRequest req, String name, boolean required) throws ParameterException {
		String value = parameter(req, name, required);
		if (value == null) {
			return null;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ParameterException(AE_HTTP.ERROR_INCORRECT_REQUEST("parameter " + name + " is not a number: " + value, AE_HTTP.INCORRECT_PARAMETER));
		}
	}

	private static String[] listItems(String list) {
		if (list == null) {
			return new String[0];
		}
		String t = list.replace("[", "").replace("]", "").replace("\"", "").trim();
		return t.isEmpty() ? new String[0] : t.split("[,;\\s]+");
	}

	/** "1,2,3" or "[1,2,3]" as ids; items that are no id are left out. */
	public static ArrayList<Long> getUnsignedLongListFromArrayString(String list) {
		ArrayList<Long> ids = new ArrayList<>();
		for (String item : listItems(list)) {
			Long id = getSignedLong(item);
			if (id != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** "1,2,3" or "[1,2,3]" as numbers of up to nine digits; other items are left out. */
	public static ArrayList<Integer> getStringListFromArrayInteger(String list) {
		ArrayList<Integer> numbers = new ArrayList<>();
		for (String item : listItems(list)) {
			if (item.matches("-?\\d{1,9}")) {
				numbers.add(Integer.valueOf(item));
			}
		}
		return numbers;
	}
}
