/*
 * A 256-bit key derived by AnneCrypto.getSharedSuperSecret or upgrade32to256, used as the key of
 * AnneCrypto.aes256Encrypt / aes256Decrypt.
 */
package normelia.mrscatman;

public class sskey {

    private final byte[] superSecret;

    public sskey(byte[] superSecret) {
        this.superSecret = superSecret;
    }

    public byte[] getSuperSecret() {
        return superSecret;
    }
}
