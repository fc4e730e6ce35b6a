/*
 * The two parts of a message encrypted for one account: the cipher text and the 32-byte nonce
 * its key was derived with. Transactions carry both (Appendix writes them into their bytes and
 * JSON); AnneCrypto makes and reads them.
 */
package anne.crypto;

public class EncryptedData {

    private final byte[] data;
    private final byte[] nonce;

    public EncryptedData(byte[] data, byte[] nonce) {
        this.data = data;
        this.nonce = nonce;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
