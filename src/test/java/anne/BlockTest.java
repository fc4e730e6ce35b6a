package anne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class BlockTest {

    private static final String GENERATOR = "chain model test generator";

    private static Block signedBlock() throws LegacyException.NotValidException {
        AnneCrypto crypto = AnneCrypto.getInstance();
        Transaction payment = new Transaction.Builder((byte) 1, crypto.getPublicKey("chain model test sender"), 700L, 100L,
                1000, (short) 60, Attachment.ORDINARY_PAYMENT)
            .recipientId(12345L)
            .build();
        payment.sign("chain model test sender");
        Block block = new Block(1, 2000, -77L, 700L, 100L, payment.getSize(), new byte[32],
            crypto.getPublicKey(GENERATOR), new byte[32], new byte[32], Collections.singletonList(payment), 42L);
        block.sm1nid = 501L;
        block.sm1_ba_nid = 601L;
        block.setHeight(88);
        block.sign(GENERATOR);
        return block;
    }

    @Test
    void aBlockSentAsPeerJsonIsReadBackWithItsIdHeightShareMinersAndTransactions() throws Exception {
        Block block = signedBlock();
        JsonObject request = JsonParser.parseString(block.getJsonObject().toString()).getAsJsonObject();
        request.addProperty("requestType", "processBlock");

        Block received = Block.parseBlock(request);

        assertEquals(block, received);
        assertEquals(block.getId(), received.getId());
        assertEquals(88, received.getHeight());
        assertEquals(Long.valueOf(501L), received.sm1nid);
        assertEquals(Long.valueOf(601L), received.sm1_ba_nid);
        assertEquals(block.getTransactions(), received.getTransactions());
        assertTrue(received.verifyBlockSignature());
    }

    @Test
    void aBlockWhoseClaimedIdIsNotItsOwnIsRefused() throws Exception {
        JsonObject request = signedBlock().getJsonObject();
        request.addProperty("blockId", "12345");

        assertThrows(LegacyException.NotValidException.class, () -> Block.parseBlock(request));
    }
}
