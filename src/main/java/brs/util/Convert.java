/*
 * Conversions between ids, hex, text and times that the chain code uses everywhere. Ids are
 * signed longs inside the node and unsigned decimal text outside it.
 */
package brs.util;

import anne.utils.Consts;

import normelia.entity.AnneAddress;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public final class Convert {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private Convert() {}

  public static String toHexString(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
      chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
    }
    return new String(chars);
  }

  /** Throws IllegalArgumentException for an odd length or a character that is not hex. */
  public static byte[] parseHexString(String hex) {
    if (hex == null) {
      return null;
    }
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd length hex string");
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(hex.charAt(i * 2), 16);
      int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("invalid hex string");
      }
      bytes[i] = (byte) ((hi << 4) | lo);
    }
    return bytes;
  }

  public static String toUnsignedLong(long id) {
    return Long.toUnsignedString(id);
  }

  public static String toUnsignedLong(Long id) {
    return id == null ? null : Long.toUnsignedString(id);
  }

  /**
   * Reads an unsigned decimal id into the signed long the node stores; null or empty text gives 0.
   * Throws IllegalArgumentException for text that is not an id.
   */
  public static long parseUnsignedLong(String number) {
    if (number == null || number.trim().isEmpty()) {
      return 0;
    }
    try {
      return Long.parseUnsignedLong(number.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("not an unsigned long: " + number, e);
    }
  }

  /** The id of a full hash: its first eight bytes read little-endian. */
  public static long fullHashToId(byte[] hash) {
    if (hash == null || hash.length < 8) {
      throw new IllegalArgumentException("invalid hash");
    }
    long id = 0;
    for (int i = 7; i >= 0; i--) {
      id = (id << 8) | (hash[i] & 0xFF);
    }
    return id;
  }

  public static long fullHashToId(String hash) {
    return fullHashToId(parseHexString(hash));
  }

  /** The account's address in its printed form, with the network's prefix. */
  public static String rsAccount(long accountId) {
    return AnneAddress.fromEither(toUnsignedLong(accountId)).getFullAddress();
  }

  public static String emptyToNull(String s) {
    return s == null || s.trim().isEmpty() ? null : s;
  }

  public static byte[] emptyToNull(byte[] bytes) {
    return bytes == null || bytes.length == 0 ? null : bytes;
  }

  public static byte[] toBytes(String s) {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  public static String toString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /** The wall-clock time of a chain timestamp (seconds since Consts.EPOCH_BEGINNING). */
  public static Date fromEpochTime(int epochTime) {
    return new Date(Consts.EPOCH_BEGINNING + epochTime * 1000L);
  }

  /** Throws ArithmeticException when the sum overflows. */
  public static long safeAdd(long left, long right) {
    return Math.addExact(left, right);
  }
}
