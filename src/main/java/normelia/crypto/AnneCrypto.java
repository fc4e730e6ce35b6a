/*
 * Keys, signatures and encryption of ANNE accounts and nodes.
 *
 * Keys: the private key of a passphrase is the SHA-256 of its UTF-8 bytes, clamped as an X25519
 * scalar (little-endian); the public key is the X25519 (Montgomery u) point of that scalar, 32
 * bytes. The account id of a public key is the first eight bytes of its SHA-256, read
 * little-endian as a signed long; AnneAddress prints it.
 *
 * Signatures (64 bytes, R || s) are Ed25519 signatures made with the same scalar: the public key
 * is turned into its Edwards form with the sign bit 0 (ctest.Curve25519.montgomeryToEdwards_fix,
 * the form Tor is given), and where the scalar's Edwards point has the sign bit set the signer
 * uses the negated scalar, which gives that point. Verification is standard Ed25519 against the
 * Edwards form of the public key.
 *
 * Encryption: the X25519 agreement of one side's private key and the other side's public key is
 * the same on both sides. Messages (encryptTextMessage) draw a random 32-byte nonce, take
 * SHA-256(shared || nonce) as the AES-256-GCM key and the nonce's first 12 bytes as its IV; text
 * may be gzip-compressed first. The aes256* methods take a 256-bit key, draw a random 12-byte IV
 * and return IV || cipher text || tag; aesShared* use SHA-256 of the agreement as that key, and the
 * super secret is an HKDF-SHA256 (or, when asked for a strong key, scrypt) of the agreement salted
 * with the SHA-256 of both public keys in byte order.
 */
package normelia.crypto;

import anne.crypto.ctest;

import normelia.entity.AnneAddress;
import normelia.entity.EncryptedMessage;
import normelia.mrscatman.sskey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class AnneCrypto {

    private static final AnneCrypto INSTANCE = new AnneCrypto();

    private static final int KEY_LENGTH = 32;
    private static final int NONCE_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final byte[] SUPER_SECRET_INFO = "anne super secret".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SIGN_NONCE_PREFIX = "anne signature nonce".getBytes(StandardCharsets.US_ASCII);

    private final SecureRandom random = new SecureRandom();

    private AnneCrypto() {}

    public static AnneCrypto getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- keys and addresses

    /** The clamped scalar of a passphrase; null for a null passphrase. */
    public byte[] getPrivateKey(String passphrase) {
        if (passphrase == null) {
            return null;
        }
        return clamp(sha256(passphrase.getBytes(StandardCharsets.UTF_8)));
    }

    public byte[] getPublicKey(String passphrase) {
        return passphrase == null ? null : getPublicKey(getPrivateKey(passphrase));
    }

    /** The public key of a 32-byte private key. */
    public byte[] getPublicKey(byte[] privateKey) {
        byte[] publicKey = new byte[KEY_LENGTH];
        X25519.scalarMultBase(checkKey(privateKey, "private"), 0, publicKey, 0);
        return publicKey;
    }

    public AnneAddress getAddressFromPassphrase(String passphrase) {
        return passphrase == null ? null : getAddressFromPublic(getPublicKey(passphrase));
    }

    /** The account of a public key, carrying the key; null when it is no 32-byte key. */
    public AnneAddress getAddressFromPublic(byte[] publicKey) {
        if (publicKey == null || publicKey.length != KEY_LENGTH) {
            return null;
        }
        byte[] hash = sha256(publicKey);
        long id = 0;
        for (int i = 7; i >= 0; i--) {
            id = (id << 8) | (hash[i] & 0xFF);
        }
        return new AnneAddress(id, publicKey.clone());
    }

    // ---------------------------------------------------------------- signatures

    public byte[] sign(String message, byte[] privateKey) {
        return sign(message.getBytes(StandardCharsets.UTF_8), privateKey);
    }

    public byte[] sign(byte[] message, String passphrase) {
        return sign(message, getPrivateKey(passphrase));
    }

    private byte[] sign(byte[] message, byte[] privateKey) {
        BigInteger k = Edwards.toInteger(clamp(checkKey(privateKey, "private").clone())).mod(Edwards.L);
        byte[] a = Edwards.encode(Edwards.multiplyBase(k));
        if ((a[31] & 0x80) != 0) {
            k = Edwards.L.subtract(k);
            a[31] &= 0x7F;
        }
        byte[] scalar = Edwards.toBytes(k);
        BigInteger r = Edwards.toInteger(sha512(SIGN_NONCE_PREFIX, scalar, message)).mod(Edwards.L);
        byte[] encodedR = Edwards.encode(Edwards.multiplyBase(r));
        BigInteger h = Edwards.toInteger(sha512(encodedR, a, message)).mod(Edwards.L);
        byte[] s = Edwards.toBytes(r.add(h.multiply(k)).mod(Edwards.L));
        byte[] signature = new byte[64];
        System.arraycopy(encodedR, 0, signature, 0, 32);
        System.arraycopy(s, 0, signature, 32, 32);
        return signature;
    }

    /**
     * True when the signature of the message was made with the private key of publicKey. With
     * enforceCanonical a public key whose encoding is not canonical (the top bit set, or a value
     * not below 2^255 - 19) is refused; without it the key is read as X25519 reads it.
     */
    public boolean verify(byte[] signature, byte[] message, byte[] publicKey, boolean enforceCanonical) {
        if (signature == null || signature.length != 64 || message == null
                || publicKey == null || publicKey.length != KEY_LENGTH) {
            return false;
        }
        if (enforceCanonical && ((publicKey[31] & 0x80) != 0 || Edwards.toInteger(publicKey).compareTo(Edwards.P) >= 0)) {
            return false;
        }
        try {
            byte[] edwardsKey = ctest.Curve25519.montgomeryToEdwards_fix(publicKey, null);
            return Ed25519.verify(signature, 0, edwardsKey, 0, message, 0, message.length);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- messages for an account

    public EncryptedMessage encryptTextMessage(String text, String passphrase, byte[] theirPublicKey, boolean compress) {
        return encryptTextMessage(text, getPrivateKey(passphrase), theirPublicKey, compress);
    }

    public EncryptedMessage encryptTextMessage(String text, byte[] privateKey, byte[] theirPublicKey, boolean compress) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        if (compress) {
            plain = gzip(plain);
        }
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] key = sha256(agree(privateKey, theirPublicKey), nonce);
        try {
            return new EncryptedMessage(gcm(true, key, Arrays.copyOf(nonce, IV_LENGTH), plain), nonce, true);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] decryptMessage(EncryptedMessage message, String passphrase, byte[] theirPublicKey) {
        return decryptMessage(message, getPrivateKey(passphrase), theirPublicKey);
    }

    /**
     * The plain bytes of a message, from one side's private key and the other side's public key.
     * Throws IllegalStateException when the message was not made for this pair of keys.
     */
    public byte[] decryptMessage(EncryptedMessage message, byte[] privateKey, byte[] theirPublicKey) {
        byte[] nonce = message.getNonce();
        if (nonce == null || nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException("invalid nonce");
        }
        byte[] key = sha256(agree(privateKey, theirPublicKey), nonce);
        byte[] plain;
        try {
            plain = gcm(false, key, Arrays.copyOf(nonce, IV_LENGTH), message.getData());
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException("message cannot be decrypted with these keys", e);
        }
        // UTF-8 text never starts with 0x1f 0x8b, so gzip's magic number marks compressed text.
        if (message.isText() && plain.length > 1 && (plain[0] & 0xFF) == 0x1f && (plain[1] & 0xFF) == 0x8b) {
            return gunzip(plain);
        }
        return plain;
    }

    // ---------------------------------------------------------------- shared keys

    public byte[] aesSharedEncrypt(byte[] plain, byte[] privateKey, byte[] theirPublicKey) {
        return aes256Encrypt(plain, sha256(agree(privateKey, theirPublicKey)));
    }

    public byte[] aesSharedEncrypt(byte[] plain, String passphrase, byte[] theirPublicKey) {
        return aesSharedEncrypt(plain, getPrivateKey(passphrase), theirPublicKey);
    }

    /** Throws IllegalStateException when the data was not encrypted for this pair of keys. */
    public byte[] aesSharedDecrypt(byte[] encrypted, byte[] privateKey, byte[] theirPublicKey) {
        try {
            return aes256Decrypt(encrypted, sha256(agree(privateKey, theirPublicKey)));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException("data cannot be decrypted with these keys", e);
        }
    }

    public byte[] aesSharedDecrypt(byte[] encrypted, String passphrase, byte[] theirPublicKey) {
        return aesSharedDecrypt(encrypted, getPrivateKey(passphrase), theirPublicKey);
    }

    /** The same key on both sides: each gives its own private and public key and the other's public key. */
    public sskey getSharedSuperSecret(boolean strong, byte[] myPrivateKey, byte[] theirPublicKey, byte[] myPublicKey) {
        byte[] shared = agree(myPrivateKey, theirPublicKey);
        boolean mineFirst = Arrays.compareUnsigned(checkKey(myPublicKey, "public"), theirPublicKey) <= 0;
        byte[] salt = mineFirst ? sha256(myPublicKey, theirPublicKey) : sha256(theirPublicKey, myPublicKey);
        return upgrade32to256(strong, shared, salt);
    }

    /**
     * Derives a 256-bit key from 32 secret bytes and a salt: HKDF-SHA256, or scrypt
     * (N = 16384, r = 8, p = 1) when strong, for secrets that may be guessed.
     */
    public sskey upgrade32to256(boolean strong, byte[] secret, byte[] salt) {
        byte[] key = new byte[KEY_LENGTH];
        if (strong) {
            key = SCrypt.generate(secret, salt, 16384, 8, 1, KEY_LENGTH);
        } else {
            HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
            hkdf.init(new HKDFParameters(secret, salt, SUPER_SECRET_INFO));
            hkdf.generateBytes(key, 0, KEY_LENGTH);
        }
        return new sskey(key);
    }

    public byte[] aes256Encrypt(String plain, byte[] key) {
        return aes256Encrypt(plain.getBytes(StandardCharsets.UTF_8), key);
    }

    /** IV || cipher text || tag under a 32-byte key. */
    public byte[] aes256Encrypt(byte[] plain, byte[] key) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed;
        try {
            sealed = gcm(true, key, iv, plain);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }

    /** Throws InvalidCipherTextException when the key is wrong or the data was changed. */
    public byte[] aes256Decrypt(byte[] encrypted, byte[] key) throws InvalidCipherTextException {
        if (encrypted == null || encrypted.length < IV_LENGTH + TAG_BITS / 8) {
            throw new InvalidCipherTextException("encrypted data too short");
        }
        return gcm(false, key, Arrays.copyOf(encrypted, IV_LENGTH),
                Arrays.copyOfRange(encrypted, IV_LENGTH, encrypted.length));
    }

    // ---------------------------------------------------------------- text

    public String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The UTF-8 text of the bytes. */
    public String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] checkKey(byte[] key, String what) {
        if (key == null || key.length != KEY_LENGTH) {
            throw new IllegalArgumentException("invalid " + what + " key");
        }
        return key;
    }

    private static byte[] clamp(byte[] scalar) {
        scalar[0] &= (byte) 248;
        scalar[31] &= 127;
        scalar[31] |= 64;
        return scalar;
    }

    private static byte[] agree(byte[] privateKey, byte[] theirPublicKey) {
        byte[] shared = new byte[KEY_LENGTH];
        if (!X25519.calculateAgreement(checkKey(privateKey, "private"), 0, checkKey(theirPublicKey, "public"), 0, shared, 0)) {
            throw new IllegalArgumentException("public key of low order");
        }
        return shared;
    }

    private static byte[] gcm(boolean encrypt, byte[] key, byte[] iv, byte[] input) throws InvalidCipherTextException {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(checkKey(key, "AES")), TAG_BITS, iv));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        n += cipher.doFinal(out, n);
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    private static byte[] sha256(byte[]... parts) {
        return digest("SHA-256", parts);
    }

    private static byte[] sha512(byte[]... parts) {
        return digest("SHA-512", parts);
    }

    private static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] plain) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(plain);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    private static byte[] gunzip(byte[] compressed) {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return gz.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("compressed message is damaged", e);
        }
    }

    /**
     * Points of the Ed25519 curve -x^2 + y^2 = 1 + d x^2 y^2 over 2^255 - 19, in extended
     * coordinates (X, Y, Z, T), for the two base-point multiples a signature needs.
     */
    private static final class Edwards {
        static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
        static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
        static final BigInteger D2 = D.shiftLeft(1).mod(P);
        static final BigInteger[] BASE = point(
                new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
                new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960"));
        static final BigInteger[] NEUTRAL = point(BigInteger.ZERO, BigInteger.ONE);

        static BigInteger[] point(BigInteger x, BigInteger y) {
            return new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
        }

        static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
            BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
            BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
            BigInteger c = p[3].multiply(D2).multiply(q[3]).mod(P);
            BigInteger d = p[2].shiftLeft(1).multiply(q[2]).mod(P);
            BigInteger e = b.subtract(a);
            BigInteger f = d.subtract(c);
            BigInteger g = d.add(c);
            BigInteger h = b.add(a);
            return new BigInteger[] {e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P)};
        }

        static BigInteger[] multiplyBase(BigInteger k) {
            BigInteger[] result = NEUTRAL;
            for (int i = k.bitLength() - 1; i >= 0; i--) {
                result = add(result, result);
                if (k.testBit(i)) {
                    result = add(result, BASE);
                }
            }
            return result;
        }

        /** y little-endian, the top bit holding the low bit of x. */
        static byte[] encode(BigInteger[] p) {
            BigInteger zInv = p[2].modInverse(P);
            BigInteger x = p[0].multiply(zInv).mod(P);
            byte[] out = toBytes(p[1].multiply(zInv).mod(P));
            if (x.testBit(0)) {
                out[31] |= (byte) 0x80;
            }
            return out;
        }

        static BigInteger toInteger(byte[] littleEndian) {
            byte[] bigEndian = new byte[littleEndian.length];
            for (int i = 0; i < littleEndian.length; i++) {
                bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
            }
            return new BigInteger(1, bigEndian);
        }

        static byte[] toBytes(BigInteger value) {
            byte[] out = new byte[32];
            for (int i = 0; i < 32; i++) {
                out[i] = value.shiftRight(8 * i).byteValue();
            }
            return out;
        }
    }
}
