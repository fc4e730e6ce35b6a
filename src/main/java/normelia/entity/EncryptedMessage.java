/*
 * An encrypted message as AnneCrypto.encryptTextMessage returns it and decryptMessage reads it.
 * A text message may hold gzip-compressed text, which decryptMessage expands; other data is
 * returned as it was encrypted.
 */
package normelia.entity;

import anne.crypto.EncryptedData;

public class EncryptedMessage extends EncryptedData {

    private final boolean text;

    public EncryptedMessage(byte[] data, byte[] nonce, boolean isText) {
        super(data, nonce);
        this.text = isText;
    }

    public boolean isText() {
        return text;
    }
}
