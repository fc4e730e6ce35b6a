/*
 * AES-256 of text under a text secret (the ephemeral chat keys of NetworkParametersAnneBase). The
 * key is the SHA-256 of the secret's UTF-8 bytes; the result is Base64 of a random 12-byte IV,
 * the AES-GCM cipher text and its 16-byte tag (AnneCrypto.aes256Encrypt).
 */
package anne.utils;

import normelia.crypto.AnneCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.bouncycastle.crypto.InvalidCipherTextException;

public final class AES256 {

	private AES256() {}

	public static String encrypt(String secret, String strToEncrypt) {
		byte[] encrypted = AnneCrypto.getInstance().aes256Encrypt(strToEncrypt, key(secret));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/** The text, or null when the secret is not the one it was encrypted with or the input is damaged. */
	public static String decrypt(String secret, String strToDecrypt) {
		try {
			byte[] plain = AnneCrypto.getInstance().aes256Decrypt(Base64.getDecoder().decode(strToDecrypt), key(secret));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | InvalidCipherTextException e) {
			return null;
		}
	}

	private static byte[] key(String secret) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
