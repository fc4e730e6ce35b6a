package brs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class TransactionTest {

    private static final String SECRET = "chain model test sender";

    private static Transaction signedPayment() throws LegacyException.NotValidException {
        AnneCrypto crypto = AnneCrypto.getInstance();
        long recipient = Account.getId(crypto.getPublicKey("chain model test recipient"));
        Transaction transaction = new Transaction.Builder((byte) 1, crypto.getPublicKey(SECRET), 5000L, 100L, 123456,
                (short) 1440, Attachment.ORDINARY_PAYMENT)
            .recipientId(recipient)
            .message(new Appendix.Message("for the coffee", 0))
            .ecBlockHeight(77)
            .ecBlockId(-4242L)
            .build();
        transaction.sign(SECRET);
        return transaction;
    }

    @Test
    void aSignedTransactionComesBackEqualFromItsBytesAndFromItsPeerJson() throws Exception {
        Transaction transaction = signedPayment();
        assertTrue(transaction.verifySignature());

        Transaction fromBytes = Transaction.parseTransaction(transaction.getBytes());
        JsonObject wire = JsonParser.parseString(transaction.getJsonObject().toString()).getAsJsonObject();
        Transaction fromJson = Transaction.parseTransaction(wire);

        assertEquals(transaction, fromBytes);
        assertEquals(transaction, fromJson);
        assertEquals(transaction.getId(), fromJson.getId());
        assertEquals(transaction.getFullHash(), fromBytes.getFullHash());
        assertEquals(Account.getId(AnneCrypto.getInstance().getPublicKey(SECRET)), fromJson.getSenderId());
        assertTrue(fromJson.verifySignature());
        assertArrayEquals(transaction.getUnsignedBytes(), fromBytes.getUnsignedBytes());
    }

    @Test
    void aChangedAmountNoLongerMatchesTheSignature() throws Exception {
        Transaction transaction = signedPayment();
        JsonObject wire = transaction.getJsonObject();
        wire.addProperty("amountANNIES", 5001L);

        Transaction altered = Transaction.parseTransaction(wire);

        assertFalse(altered.verifySignature());
        assertFalse(transaction.getId() == altered.getId());
    }

    @Test
    void bytesOfAnUnknownTypeOrAZeroDeadlineAreRefused() throws Exception {
        byte[] bytes = signedPayment().getBytes();
        byte[] unknownType = bytes.clone();
        unknownType[0] = 99;
        assertThrows(LegacyException.NotValidException.class, () -> Transaction.parseTransaction(unknownType));

        byte[] noDeadline = bytes.clone();
        noDeadline[7] = 0;
        noDeadline[8] = 0;
        assertThrows(LegacyException.NotValidException.class, () -> Transaction.parseTransaction(noDeadline));
    }
}
