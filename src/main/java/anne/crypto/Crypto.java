/*
 * Hashing and key helpers the chain code calls statically. Keys are those of AnneCrypto.
 */
package anne.crypto;

import normelia.crypto.AnneCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Crypto {

    private Crypto() {}

    /** A fresh SHA-256 digest. */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key of a passphrase; null for a null passphrase. */
    public static byte[] getPublicKey(String secretPhrase) {
        return AnneCrypto.getInstance().getPublicKey(secretPhrase);
    }
}
