/*
 * Curve conversions between ANNE keys and Tor keys. An ANNE public key is an X25519 (Montgomery u)
 * point; a Tor v3 onion is named by an Ed25519 key. The same scalar gives both points, and the
 * Edwards y of a Montgomery u is (u - 1) / (u + 1) mod 2^255 - 19. The sign of the Edwards x is
 * not in u: the fixed conversion always chooses sign 0, and EmbedTor negates the scalar when Tor
 * derives the other point. The old conversion took the sign from the key's top bit, which X25519
 * ignores, so keys whose encoding has that bit set got the other onion; AuditOnions compares the
 * two. Both log a warning when the given nid is not the account of the key.
 */
package anne.crypto;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ctest {

    private ctest() {}

    public static final class Curve25519 {

        private static final Logger logger = LoggerFactory.getLogger(Curve25519.class);
        private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));

        private Curve25519() {}

        /** The Edwards key of a Montgomery key with the sign bit 0; nidLongstr may be null. */
        public static byte[] montgomeryToEdwards_fix(byte[] montgomeryKey, String nidLongstr) {
            return toEdwards(montgomeryKey, nidLongstr, false);
        }

        /** The conversion that copied the key's top bit into the sign bit. */
        public static byte[] montgomeryToEdwards_old(byte[] montgomeryKey, String nidLongstr) {
            return toEdwards(montgomeryKey, nidLongstr, (montgomeryKey != null && montgomeryKey.length == 32 && (montgomeryKey[31] & 0x80) != 0));
        }

        private static byte[] toEdwards(byte[] montgomeryKey, String nidLongstr, boolean signBit) {
            if (montgomeryKey == null || montgomeryKey.length != 32) {
                throw new IllegalArgumentException("not a 32-byte public key for nid " + nidLongstr);
            }
            if (nidLongstr != null) {
                AnneAddress owner = AnneCrypto.getInstance().getAddressFromPublic(montgomeryKey);
                if (!owner.getID().equals(nidLongstr)) {
                    logger.warn("public key belongs to nid {}, not to nid {}", owner.getID(), nidLongstr);
                }
            }
            byte[] bigEndian = new byte[32];
            for (int i = 0; i < 32; i++) {
                bigEndian[i] = montgomeryKey[31 - i];
            }
            bigEndian[0] &= 0x7F;
            BigInteger u = new BigInteger(1, bigEndian).mod(P);
            BigInteger denominator = u.add(BigInteger.ONE).mod(P);
            if (denominator.signum() == 0) {
                throw new IllegalArgumentException("public key has no Edwards form, nid " + nidLongstr);
            }
            BigInteger y = u.subtract(BigInteger.ONE).multiply(denominator.modInverse(P)).mod(P);
            byte[] edwards = new byte[32];
            for (int i = 0; i < 32; i++) {
                edwards[i] = y.shiftRight(8 * i).byteValue();
            }
            if (signBit) {
                edwards[31] |= (byte) 0x80;
            }
            return edwards;
        }
    }
}
