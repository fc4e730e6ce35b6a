/*
 * An account address: the 64-bit account id (a nid), and the account's public key where it is
 * known. The printed form is the network prefix, a dash and sixteen characters in four groups,
 * for example A-BNER-5BPX-ZFQW-MQHJ for the id 11111193152608197523: thirteen base-32 characters
 * of the id (most significant first) and three check characters taken from the SHA-256 of the
 * id's eight bytes. An address that carries the public key has "-" and the key's 64 hex digits
 * appended; the key must belong to the id. fromEither also reads the id as decimal text,
 * unsigned or signed.
 */
package normelia.entity;

import normelia.crypto.AnneCrypto;
import normelia.util.AnneUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AnneAddress {

    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int ID_CHARS = 13;
    private static final int CHECK_CHARS = 3;

    private final long id;
    private final byte[] publicKey;

    public AnneAddress(long id, byte[] publicKey) {
        this.id = id;
        this.publicKey = publicKey;
    }

    /**
     * Reads an id in decimal or an address with one of the accepted prefixes (AnneUtils). Throws
     * IllegalArgumentException for anything else, a wrong check or a key of another account.
     */
    public static AnneAddress fromEither(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("no address");
        }
        String t = text.trim();
        if (t.matches("-?[0-9]+")) {
            try {
                return new AnneAddress(t.startsWith("-") ? Long.parseLong(t) : Long.parseUnsignedLong(t), null);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not an account id: " + t, e);
            }
        }
        return parse(t);
    }

    private static AnneAddress parse(String text) {
        String upper = text.toUpperCase();
        String rest = null;
        int longest = -1;
        for (String prefix : AnneUtils.getAddressPrefixes()) {
            String p = prefix.toUpperCase() + "-";
            if (upper.startsWith(p) && p.length() > longest) {
                longest = p.length();
                rest = upper.substring(p.length());
            }
        }
        if (rest == null) {
            throw new IllegalArgumentException("unknown address prefix: " + text);
        }
        String[] parts = rest.split("-", -1);
        if (parts.length != 4 && parts.length != 5) {
            throw new IllegalArgumentException("malformed address: " + text);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (parts[i].length() != 4) {
                throw new IllegalArgumentException("malformed address: " + text);
            }
            body.append(parts[i]);
        }
        long value = 0;
        for (int i = 0; i < ID_CHARS; i++) {
            int v = ALPHABET.indexOf(body.charAt(i));
            if (v < 0 || (i == 0 && v > 15)) {
                throw new IllegalArgumentException("malformed address: " + text);
            }
            value = (value << 5) | v;
        }
        if (!body.substring(ID_CHARS).equals(check(value))) {
            throw new IllegalArgumentException("wrong address check: " + text);
        }
        byte[] key = null;
        if (parts.length == 5) {
            key = parseKey(parts[4]);
            AnneAddress owner = AnneCrypto.getInstance().getAddressFromPublic(key);
            if (owner == null || owner.id != value) {
                throw new IllegalArgumentException("public key does not belong to the address: " + text);
            }
        }
        return new AnneAddress(value, key);
    }

    private static byte[] parseKey(String hex) {
        if (!hex.matches("[0-9A-F]{64}")) {
            throw new IllegalArgumentException("malformed public key in address");
        }
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return key;
    }

    private static String check(long id) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(id).array());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int bits = ((hash[0] & 0xFF) << 8) | (hash[1] & 0xFF);
        StringBuilder sb = new StringBuilder();
        for (int i = CHECK_CHARS - 1; i >= 0; i--) {
            sb.append(ALPHABET.charAt((bits >>> (1 + 5 * i)) & 31));
        }
        return sb.toString();
    }

    /** The id as unsigned decimal text. */
    public String getID() {
        return Long.toUnsignedString(id);
    }

    public Long getSignedLongId() {
        return id;
    }

    /** The public key in hex, or null when the address does not carry it. */
    public String getPublicKeyString() {
        if (publicKey == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : publicKey) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The printed address with the network's prefix, without the public key. */
    public String getFullAddress() {
        StringBuilder body = new StringBuilder();
        for (int i = ID_CHARS - 1; i >= 0; i--) {
            body.append(ALPHABET.charAt((int) ((id >>> (5 * i)) & 31)));
        }
        body.append(check(id));
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < body.length(); i += 4) {
            groups.add(body.substring(i, i + 4));
        }
        return AnneUtils.getAddressPrefix() + "-" + String.join("-", groups);
    }

    /** The printed address, with the public key appended when the address carries it. */
    @Override
    public String toString() {
        return publicKey == null ? getFullAddress() : getFullAddress() + "-" + getPublicKeyString().toUpperCase();
    }
}
