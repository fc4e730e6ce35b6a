/*
 * Prints a random 64-byte seed as hex, along with the public key and numeric id that AnneCrypto
 * derives from it.
 */
package anne.debug;

import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import brs.http.ParameterException;

import java.security.SecureRandom;

public class keygen {

    public static void main(String[] args) throws ParameterException {

        AnneCrypto ac = AnneCrypto.getInstance();

        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[64];
        random.nextBytes(seed);

        StringBuilder sb = new StringBuilder(64);
        for (byte b : seed) {
            // %02x on a Byte prints it as unsigned two-digit hex, so -1 becomes ff and the 64
            // bytes always give 128 characters.
            sb.append(String.format("%02x", b));
        }
        String seedHex = sb.toString();

        AnneAddress aa = ac.getAddressFromPassphrase(seedHex);
        byte[] pubkey = ac.getPublicKey(seedHex);
        Long nid = aa.getSignedLongId();

        System.out.println("Seed: " + seedHex);
        System.out.println("Pubkey: " + Conversions.bytesToHex(pubkey));
        System.out.println("Nid: " + Conversions.getUnsignedString(nid.longValue()));
        System.out.println("SignedNid: " + nid);
    }

}
