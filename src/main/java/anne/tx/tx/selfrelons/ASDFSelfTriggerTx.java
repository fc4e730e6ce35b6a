/*
 * A self relon that triggers an ASDF: the handlers send a self relon as this type instead of a
 * plain SelfRelonTx when ASDF2 reports that the sender and reln make an ASDF trigger. It must
 * still be one when validated; otherwise it is validated, stored and mined as any self relon, so
 * the trigger stands on the chain under its own subtype.
 */
package anne.tx.tx.selfrelons;

import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ASDF2;
import anne.utils.exceptions.AnneException;

import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class ASDFSelfTriggerTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new ASDFSelfTriggerTx();
    public static final byte ASDF_SELF_TRIGGER_SUBTYPE = 9;

    @Override
    public byte getSubtype() {
        return ASDF_SELF_TRIGGER_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "asdf trigger";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        if (!ASDF2.checkForASDFTriggerReroute_SOLO(transaction.getSenderId(), relon.getReln())) {
            throw new AnneException.WrongTXType("This relon triggers no ASDF; send it as a SelfRelonTx.");
        }
        super.validateAttachment(transaction);
    }

    @Override
    public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(buffer, transactionVersion, INSTANCE);
    }

    @Override
    protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(attachmentData, INSTANCE);
    }
}
