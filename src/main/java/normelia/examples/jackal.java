/*
 * Walks through AnneCrypto end to end. It derives two key pairs from two passphrases, prints the
 * first pair's ID, public key and private key in hex, signs a fixed message with the first private
 * key and verifies it with the first public key. It then encrypts a short text to the second
 * public key and decrypts it with the second private key. All results go to stdout.
 */
package normelia.examples;

import normelia.crypto.AnneCrypto;
import normelia.entity.EncryptedMessage;

import java.nio.charset.StandardCharsets;

/*
* Exercises AnneCrypto key derivation, signing, verification and message encryption.
 */
public class jackal {

  /**
   * 
   * @param s - string to encode to bytes
   * @return the UTF-8 bytes of s, or an empty array when s is null
   */
  public static byte[] toBytes(String s) {
    // A null string yields an empty array instead of a NullPointerException, so callers can pass
    // it straight to hashing or verifying calls.
    if (s == null) {
      return new byte[0];
    }
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static void main(String[] args) throws Exception {

    AnneCrypto ac = AnneCrypto.getInstance();

    String seed = "myannodeseed LFJ$axxe3s04kxd93_ DSf ))*D(S F)SDF*)(S*DF )S*aDF0 as33";
    // The public key is computed from the private key rather than from the seed, so each pair
    // stays matched.
    byte[] privateKeyBytes_me = ac.getPrivateKey(seed);
    byte[] publicKeyBytes_me = ac.getPublicKey(privateKeyBytes_me);

    String seed2 = "masdfasdfasdasdfasdf)S*aDF0 as33";
    byte[] privateKeyBytes_me2 = ac.getPrivateKey(seed2);
    byte[] publicKeyBytes_me2 = ac.getPublicKey(privateKeyBytes_me2);

    String msg = "signthistest1234SAFETY_SALT_NO_HACK";

    System.out.println(":: nid:" + ac.getAddressFromPassphrase(seed).getID());
    System.out.println(":: pubkey(hex): " + ac.toHexString(publicKeyBytes_me));
    String signkeyhex = ac.toHexString(privateKeyBytes_me);
    System.out.println(":: privekey(hex): " + signkeyhex);

    // SIGN THIS  
    byte[] sig = ac.sign(msg, privateKeyBytes_me);

    // Signature, message and keys are printed as hex so the run can be checked against another
    // implementation.
    System.out.println(":: sig(hex): " + ac.toHexString(sig));

    byte[] msg_bytes = toBytes(msg);
    System.out.println(":: msg(hex): " + ac.toHexString(msg_bytes));

    // The signature was made from the String, but here the message goes in as UTF-8 bytes from
    // toBytes; the last argument is passed as false.
    Boolean pass = ac.verify(sig, msg_bytes, publicKeyBytes_me, false);
    System.out.println(":: pass:" + pass);

    System.out.println("encrypt this: jackass mojo");

    Boolean compress = true;

    // Sender and recipient are crossed: the first identity's passphrase encrypts to the second
    // public key. At decryption the second private key is paired with the first public key, so
    // each side uses its own secret and the other's public key.
    EncryptedMessage em = ac.encryptTextMessage("jackass mojo", seed, publicKeyBytes_me2, compress);


    try {

      Boolean pass1 = true;

      String decrypted = ac.toString(
              ac.decryptMessage(em, privateKeyBytes_me2, publicKeyBytes_me));

      System.out.println("decrypted:" + decrypted);

    } catch (Exception e) {

      // A decryption failure prints only the exception message and ends main normally.
      System.out.println(e.getMessage());

    }

  }

}
