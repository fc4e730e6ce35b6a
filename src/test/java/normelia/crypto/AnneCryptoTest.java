package normelia.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import normelia.entity.EncryptedMessage;
import normelia.mrscatman.sskey;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.jupiter.api.Test;

class AnneCryptoTest {

    private final AnneCrypto ac = AnneCrypto.getInstance();

    @Test
    void signatureVerifiesAndAChangedMessageOrOtherKeyIsRefused() {
        // "alpha" signs with its own scalar, "bravo" with the negated one (its Edwards point has the sign bit set).
        for (String seed : new String[] {"alpha", "bravo"}) {
            byte[] pub = ac.getPublicKey(seed);
            byte[] sig = ac.sign("12345h:77", ac.getPrivateKey(seed));
            assertEquals(64, sig.length);
            assertTrue(ac.verify(sig, "12345h:77".getBytes(StandardCharsets.UTF_8), pub, true), seed);
            assertFalse(ac.verify(sig, "12345h:78".getBytes(StandardCharsets.UTF_8), pub, true), seed);
            assertFalse(ac.verify(sig, "12345h:77".getBytes(StandardCharsets.UTF_8), ac.getPublicKey("charlie"), true), seed);
            assertArrayEquals(sig, ac.sign("12345h:77".getBytes(StandardCharsets.UTF_8), seed));
        }
    }

    @Test
    void aKeyWithItsTopBitSetIsRefusedOnlyWhenCanonicalFormIsEnforced() {
        byte[] msg = "nonce::42".getBytes(StandardCharsets.UTF_8);
        byte[] sig = ac.sign(msg, "alpha");
        byte[] pub = ac.getPublicKey("alpha");
        pub[31] |= (byte) 0x80;
        assertFalse(ac.verify(sig, msg, pub, true));
        assertTrue(ac.verify(sig, msg, pub, false));
    }

    @Test
    void aMessageOpensOnlyWithTheOtherSidesKeys() {
        byte[] alicePub = ac.getPublicKey("alice");
        byte[] bobPriv = ac.getPrivateKey("bob");
        for (boolean compress : new boolean[] {true, false}) {
            EncryptedMessage em = ac.encryptTextMessage("{\"m\":\"hi bob\"}", "alice", ac.getPublicKey("bob"), compress);
            assertEquals(32, em.getNonce().length);
            assertEquals("{\"m\":\"hi bob\"}", ac.toString(ac.decryptMessage(em, bobPriv, alicePub)));
            EncryptedMessage received = new EncryptedMessage(em.getData(), em.getNonce(), true);
            assertEquals("{\"m\":\"hi bob\"}", ac.toString(ac.decryptMessage(received, "bob", alicePub)));
            assertThrows(IllegalStateException.class, () -> ac.decryptMessage(em, ac.getPrivateKey("carol"), alicePub));
        }
    }

    @Test
    void sharedKeysAreTheSameOnBothSidesAndChangedDataIsRefused() throws Exception {
        byte[] alicePub = ac.getPublicKey("alice");
        byte[] bobPub = ac.getPublicKey("bob");
        sskey aliceSide = ac.getSharedSuperSecret(false, ac.getPrivateKey("alice"), bobPub, alicePub);
        sskey bobSide = ac.getSharedSuperSecret(false, ac.getPrivateKey("bob"), alicePub, bobPub);
        assertArrayEquals(aliceSide.getSuperSecret(), bobSide.getSuperSecret());

        byte[] sealed = ac.aes256Encrypt("payload", aliceSide.getSuperSecret());
        assertEquals("payload", ac.toString(ac.aes256Decrypt(sealed, bobSide.getSuperSecret())));
        sealed[sealed.length - 1] ^= 1;
        assertThrows(InvalidCipherTextException.class, () -> ac.aes256Decrypt(sealed, bobSide.getSuperSecret()));

        byte[] shared = ac.aesSharedEncrypt("to bob".getBytes(StandardCharsets.UTF_8), "alice", bobPub);
        assertEquals("to bob", ac.toString(ac.aesSharedDecrypt(shared, ac.getPrivateKey("bob"), alicePub)));
        assertThrows(IllegalStateException.class, () -> ac.aesSharedDecrypt(shared, "carol", alicePub));
    }
}
