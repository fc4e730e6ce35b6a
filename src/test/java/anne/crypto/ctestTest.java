package anne.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import normelia.crypto.AnneCrypto;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ctestTest {

    @Test
    void theOldTorKeyDiffersFromTheFixedOneOnlyByTheSignOfAKeyWithItsTopBitSet() {
        byte[] pub = AnneCrypto.getInstance().getPublicKey("alpha");
        String nid = AnneCrypto.getInstance().getAddressFromPublic(pub).getID();
        byte[] fixed = ctest.Curve25519.montgomeryToEdwards_fix(pub, nid);
        assertEquals(0, fixed[31] & 0x80);
        assertArrayEquals(fixed, ctest.Curve25519.montgomeryToEdwards_old(pub, nid));

        byte[] topBit = pub.clone();
        topBit[31] |= (byte) 0x80;
        assertArrayEquals(fixed, ctest.Curve25519.montgomeryToEdwards_fix(topBit, null));
        byte[] old = ctest.Curve25519.montgomeryToEdwards_old(topBit, null);
        assertEquals(0x80, old[31] & 0x80);
        assertArrayEquals(Arrays.copyOf(fixed, 31), Arrays.copyOf(old, 31));
    }
}
