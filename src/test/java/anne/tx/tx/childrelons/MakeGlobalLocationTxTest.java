package anne.tx.tx.childrelons;

import static org.junit.jupiter.api.Assertions.assertThrows;

import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.Consts;
import anne.utils.exceptions.AnneException;

import brs.Appendix;
import brs.LegacyException;
import brs.Transaction;

import normelia.crypto.AnneCrypto;

import org.junit.jupiter.api.Test;

class MakeGlobalLocationTxTest {

    private static final long PARENT_LOCATION = 4711L;

    /** An unsigned location request, as the API validates it before handing it out to sign. */
    private static Transaction request(long reln, String name) throws LegacyException.NotValidException {
        ChildRelonAttachment attachment = new ChildRelonAttachment(PARENT_LOCATION, (byte) 7, reln, (byte) 7, name, 0,
            null, 100, MakeGlobalLocationTx.INSTANCE);
        return new Transaction.Builder((byte) 1, AnneCrypto.getInstance().getPublicKey("chain model test mapper"),
                Consts.ANNIES_GLOBALNEURON.longValue(), 100L, 5000, (short) 1440, attachment)
            .build();
    }

    /** Its parts checked as TransactionServiceImpl.validate checks them, the attachment first. */
    private static void validate(Transaction transaction) throws LegacyException.ValidationException {
        for (Appendix.AbstractAppendix appendage : transaction.getAppendages()) {
            appendage.validate(transaction);
        }
    }

    @Test
    void aConstituentLocationRequestPassesAndAClassRelnIsRefusedAsReserved() throws Exception {
        Transaction good = request(Consts.NID_CONSTITUENT, "Paris");
        validate(good);

        Transaction wrongReln = request(Consts.NID_CLASS, "Paris");
        assertThrows(AnneException.RESERVED_RELN.class, () -> validate(wrongReln));

        Transaction noName = request(Consts.NID_HISTORIC_CONSTITUENT, " ");
        assertThrows(AnneException.MalformedRelon.class, () -> validate(noName));
    }
}
