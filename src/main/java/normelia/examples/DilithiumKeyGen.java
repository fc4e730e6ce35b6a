/*
 * Generates one Dilithium key pair with Bouncy Castle's low-level post-quantum API at the
 * dilithium5 parameter set and prints the byte lengths of its encoded public and private keys.
 * main calls generateKeyPair and then printKeySizes, and any exception from either is reported on
 * stderr by its message only.
 */
package normelia.examples;

import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters;

public class DilithiumKeyGen {

    /**
     * The parameter set alone fixes the key sizes, so changing it changes both printed lengths.
     */
    private static final DilithiumParameters DILITHIUM_PARAMS = DilithiumParameters.dilithium5;

    static {
        // Register the Bouncy Castle security provider
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void main(String[] args) {
        try {
            AsymmetricCipherKeyPair keyPair = generateKeyPair();
            printKeySizes(keyPair);
        } catch (Exception e) {
            // Only the message is printed, with no stack trace, and main then returns normally.
            System.err.println("Error during key generation: " + e.getMessage());
        }
    }

    private static AsymmetricCipherKeyPair generateKeyPair() {
        DilithiumKeyPairGenerator keyGen = new DilithiumKeyPairGenerator();
        // init must come before generateKeyPair; a fresh SecureRandom seeds each call, so every
        // run prints sizes for a different key pair.
        keyGen.init(new DilithiumKeyGenerationParameters(new SecureRandom(), DILITHIUM_PARAMS));
        return keyGen.generateKeyPair();
    }

    private static void printKeySizes(AsymmetricCipherKeyPair keyPair) {
        // These casts rely on the Dilithium generator returning Dilithium parameter objects;
        // getEncoded gives the raw key encoding whose length is printed.
        byte[] publicKeyBytes = ((DilithiumPublicKeyParameters) keyPair.getPublic()).getEncoded();
        byte[] privateKeyBytes = ((DilithiumPrivateKeyParameters) keyPair.getPrivate()).getEncoded();

        System.out.println("Public Key Size: " + publicKeyBytes.length + " bytes");
        System.out.println("Private Key Size: " + privateKeyBytes.length + " bytes");
    }
}
