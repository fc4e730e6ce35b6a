/*
 * Derives Tor v3 onion addresses for network peers from the public key stored on their account,
 * and decodes an onion string back to its 32-byte key. A nid string is looked up as an Account,
 * and its key is converted through ctest.Curve25519. computeOnionFromTorPublicKey then appends a
 * two-byte SHA3-256 checksum and a version byte and base32-encodes the result. getPeerOnion and
 * getPeerWEBOnion cache results in two static maps keyed by the nid string, and the web variant
 * appends ANNE.DEFAULT_WEB_PORT. Separate helpers hash two keys with a fixed SHA-256 constant into
 * a proof, and static fields hold the SOCKS and control ports.
 */
package anne.tor;

import anne.ANNE;
import anne.crypto.ctest;
import anne.utils.Conversions;

import brs.Account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.bouncycastle.crypto.digests.SHA3Digest;

public class TorHelper {

	/**
	 * Upper-case base32 alphabet; base32Decode looks each character up here, so input must be
	 * upper-cased first, as extractEd25519FromOnion does.
	 */
	private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/**
	 * Defaults are 9150 and 9151; both fields are public and non-final, so they can be changed
	 * directly or through setPorts.
	 */
	public static int TOR_SOCKS_PORT = 9150;
	public static int TOR_CONTROL_PORT = 9151;

	/**
	 * Overwrites both static port fields for every reader in the process: s becomes the SOCKS port
	 * and c the control port, with no range check.
	 */
	public static void setPorts(int s, int c) {
		TOR_SOCKS_PORT = s;
		TOR_CONTROL_PORT = c;
	}

	/**
	 * Strips '=' padding and packs 5 bits per character into an int buffer, emitting a byte
	 * whenever 8 or more bits are pending. The output size is length*5/8 rounded down, so a
	 * 56-character onion label gives 280 bits and exactly 35 bytes; leftover bits that do not fill
	 * a byte are dropped.
	 */
	private static byte[] base32Decode(String input) {
		String cleaned = input.replace("=", "");
		int byteLen = cleaned.length() * 5 / 8;
		byte[] out = new byte[byteLen];
		int buffer = 0;
		int bitsLeft = 0;
		int outIdx = 0;
		for (int i = 0; i < cleaned.length(); i++) {
			char c = cleaned.charAt(i);
			int val = BASE32_ALPHABET.indexOf(c);
			// Lowercase letters and the digits 0, 1, 8 and 9 are not in the alphabet and raise
			// IllegalArgumentException.
			if (val == -1) {
				throw new IllegalArgumentException("Invalid base32 character: " + c);
			}
			// Bits shifted past the top of the int are lost, which does no harm because only the
			// low bitsLeft bits are ever read.
			buffer = (buffer << 5) | val;
			bitsLeft += 5;
			if (bitsLeft >= 8) {
				out[outIdx++] = (byte) ((buffer >> (bitsLeft - 8)) & 0xFF);
				bitsLeft -= 8;
			}
		}
		return out;
	}

	/**
	 * Accepts an address with or without the .onion suffix; any decoded length other than 35
	 * returns null, while an invalid character throws from base32Decode. The checksum and version
	 * bytes are not checked, and only the first 32 bytes are copied.
	 */
	public static byte[] extractEd25519FromOnion(String onion) {
		String base32 = onion.replace(".onion", "");
		byte[] decoded = base32Decode(base32.toUpperCase());
		if (decoded.length != 35)
			return null;
		// layout: 32 byte public key, 2 byte checksum, 1 byte version
		byte[] pubKey = new byte[32];
		System.arraycopy(decoded, 0, pubKey, 0, 32);
		return pubKey;
	}

	/**
	 * The proof is SHA-256 over ed25519Pub, then curve25519Pub, then the ratio constant;
	 * verifyProof recomputes the same digest, so it succeeds only when the keys are passed in this
	 * same order. Any digest failure is rethrown as RuntimeException.
	 */
	public static byte[] generateProof(byte[] ed25519Pub, byte[] curve25519Pub) {
		try {
			byte[] RATIO = computeRatioConstant();
			java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
			sha256.update(ed25519Pub);
			sha256.update(curve25519Pub);
			sha256.update(RATIO);
			return sha256.digest();
		} catch (Exception e) {
			throw new RuntimeException("Failed to generate proof", e);
		}
	}

	/**
	 * Returns false both on a mismatch and on any exception, such as a null key argument;
	 * Arrays.equals also gives false for a null or wrong-length proof.
	 */
	public static boolean verifyProof(byte[] torPublickKey, byte[] annePubKey, byte[] proof) {
		try {
			byte[] RATIO = computeRatioConstant();
			java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
			sha256.update(torPublickKey);
			sha256.update(annePubKey);
			sha256.update(RATIO);
			byte[] expected = sha256.digest();
			return java.util.Arrays.equals(expected, proof);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * SHA-256 of a fixed ASCII label, so every call returns the same 32 bytes; if SHA-256 cannot
	 * be obtained, the method returns 32 bytes of 0x42 instead.
	 */
	public static byte[] computeRatioConstant() {
		try {
			java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
			sha256.update("Curve25519/Ed25519 ratio constant".getBytes());
			return sha256.digest();
		} catch (Exception e) {
			byte[] constant = new byte[32];
			java.util.Arrays.fill(constant, (byte) 0x42);
			return constant;
		}
	}

	/**
	 * Two lowercase hex digits per byte, with negatives shown as their unsigned value, e.g. {0x0a,
	 * (byte)0xff} gives "0aff".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Reverses base32Decode with a lowercase alphabet and no '=' padding; a final partial group is
	 * filled with zero bits on the right. A 35-byte address is 280 bits, exactly 56 characters, so
	 * that branch is not reached for onions.
	 */
	private static String base32Encode(byte[] bytes) {
		final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";
		StringBuilder result = new StringBuilder();
		int buffer = 0;
		int bitsLeft = 0;
		for (byte b : bytes) {
			buffer = (buffer << 8) | (b & 0xFF);
			bitsLeft += 8;
			while (bitsLeft >= 5) {
				int index = (buffer >> (bitsLeft - 5)) & 0x1F;
				result.append(ALPHABET.charAt(index));
				bitsLeft -= 5;
			}
		}
		if (bitsLeft > 0) {
			int index = (buffer << (5 - bitsLeft)) & 0x1F;
			result.append(ALPHABET.charAt(index));
		}
		return result.toString();
	}//let base32Encode

	/**
	 * Resolves the peer's account key, converts it with montgomeryToEdwards_fix and compares the
	 * derived onion with claimedOnion by exact string equality, so case and the .onion suffix must
	 * match. Null arguments or an unknown account give false.
	 */
	public boolean verifyPeerOnion(String peerNid, String claimedOnion) throws Exception {
		if (peerNid == null)
			return false;
		if (claimedOnion == null)
			return false;
		byte[] annePubKey = __getAnnePubkKeyByNid(peerNid);
		if (annePubKey == null)
			return false;
		byte[] torPubKey = ctest.Curve25519.montgomeryToEdwards_fix(annePubKey, peerNid);
		return verifyOnionMatchesPublicKey(torPubKey, claimedOnion);
	}

	public static boolean verifyOnionMatchesPublicKey(byte[] publicKeyBytes, String claimedOnion) {
		String expectedOnion = computeOnionFromTorPublicKey(publicKeyBytes);
		return expectedOnion.equals(claimedOnion);
	} //let verifyOnionMatchesPublicKey


	/**
	 * Caches keyed by the nid string and never cleared: one holds host:port for the web service,
	 * the other the bare onion. Failed lookups are not stored, so they are retried on every call.
	 */
	private static HashMap<String, String> quickWebOnionByNid = new HashMap<>();
	private static HashMap<String, String> quickOnionNakedByNid = new HashMap<>();

	/**
	 * On a miss, computes the onion once and fills both caches, so a later getPeerOnion for the
	 * same nid is also a hit. Exceptions are printed and yield null.
	 */
	public static String getPeerWEBOnion(String annode_nidlongstr) {
		if (annode_nidlongstr == null) {
			return null;
		}
		if (quickWebOnionByNid.containsKey(annode_nidlongstr)) {
			return quickWebOnionByNid.get(annode_nidlongstr);
		} else {
			//get onion now

			try {
				String oniononly = computePeerOnion_fix(annode_nidlongstr);//this nid check x 3 on everything again.. spedup later
				if (oniononly == null) {

					return null;
				}
				String onionANDport = oniononly;
				onionANDport = onionANDport + ":" + ANNE.DEFAULT_WEB_PORT;
				quickWebOnionByNid.put(annode_nidlongstr, onionANDport);
				quickOnionNakedByNid.put(annode_nidlongstr, oniononly);
				return onionANDport;
			} catch (Exception e) {
				System.out.println("WE CANT GET THIS nids onion:port " + annode_nidlongstr);
				e.printStackTrace();
			}
			return null;

		}


	}//let get peerWEBonion


	/**
	 * Fills only the bare-onion cache, so a following getPeerWEBOnion for that nid still
	 * recomputes.
	 */
	public static String getPeerOnion(String annode_nidlongstr) {
		if (annode_nidlongstr == null) {
			return null;
		}
		if (quickOnionNakedByNid.containsKey(annode_nidlongstr)) {
			return quickOnionNakedByNid.get(annode_nidlongstr);
		} else {
			//get onion now

			try {
				String oniononly = computePeerOnion_fix(annode_nidlongstr);//this nid check x 3 on everything again.. spedup later
				if (oniononly == null) {

					return null;
				}
				quickOnionNakedByNid.put(annode_nidlongstr, oniononly);
				return oniononly;
			} catch (Exception e) {
				System.out.println("WE CANT GET THIS nids onion:port " + annode_nidlongstr);
				e.printStackTrace();
			}
			return null;

		}


	}//let get peerOnion


	/*
	 * Compute Tor v3 onion from ANNE peer's public key
	 */
	public static String computePeerOnion_old(String peerNidLongstr) throws Exception {
		byte[] annePubKey = __getAnnePubkKeyByNid(peerNidLongstr);
		if (annePubKey == null) {
			return null;
		}
		// The only step that differs from computePeerOnion_fix is which ctest conversion is
		// called; getPeerOnion, getPeerWEBOnion and verifyPeerOnion all use the _fix one.
		byte[] torPubKey = ctest.Curve25519.montgomeryToEdwards_old(annePubKey, peerNidLongstr);
		return computeOnionFromTorPublicKey(torPubKey);
	}//let computePeerOnion_old


	public static String computePeerOnion_fix(String peerNidLongstr) throws Exception {
		byte[] annePubKey = __getAnnePubkKeyByNid(peerNidLongstr);
		if (annePubKey == null) {
			return null;
		}
		byte[] torPubKey = ctest.Curve25519.montgomeryToEdwards_fix(annePubKey, peerNidLongstr);
		return computeOnionFromTorPublicKey(torPubKey);
	}//let computePeerOnion_fix


	/**
	 * Builds the Tor v3 form: checksum = SHA3-256(".onion checksum" || key || 0x03), then address
	 * = key || first two checksum bytes || version 0x03. That is 35 bytes, base32-encoded to 56
	 * lowercase characters plus ".onion". Only the first 32 bytes of torPubKey are read, and a
	 * shorter array throws.
	 */
	public static String computeOnionFromTorPublicKey(byte[] torPubKey) {
		byte[] checksumConstant = ".onion checksum".getBytes(StandardCharsets.US_ASCII);
		byte[] checksumInput = new byte[checksumConstant.length + 32 + 1];
		System.arraycopy(checksumConstant, 0, checksumInput, 0, checksumConstant.length);
		System.arraycopy(torPubKey, 0, checksumInput, checksumConstant.length, 32);
		checksumInput[checksumInput.length - 1] = 0x03;
		SHA3Digest digest = new SHA3Digest(256);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(checksumInput, 0, checksumInput.length);
		digest.doFinal(hash, 0);
		byte[] addressBytes = new byte[35];
		System.arraycopy(torPubKey, 0, addressBytes, 0, 32);
		addressBytes[32] = hash[0];
		addressBytes[33] = hash[1];
		addressBytes[34] = 0x03;
		return base32Encode(addressBytes).toLowerCase() + ".onion";
	} //let computeOnionFromTorPublicKey


	/**
	 * The nid string is turned into a signed long id by Conversions.getSignedLong before the
	 * Account lookup; an unknown account yields null, otherwise whatever key the account holds.
	 */
	public static byte[] __getAnnePubkKeyByNid(String peerNid) {
		Long peer_nid = Conversions.getSignedLong(peerNid);
		Account peerAcct = Account.getAccount(peer_nid);
		if (peerAcct == null) {
			return null;
		}

		return peerAcct.getPublicKey();
	}

}//class
