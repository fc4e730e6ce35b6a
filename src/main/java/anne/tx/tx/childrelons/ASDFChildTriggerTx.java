/*
 * A child relon that triggers an ASDF: the handlers send a child relon as this type instead of a
 * plain ChildRelonTx when ASDF2 reports that its from neuron and reln make an ASDF trigger. It
 * must still be one when validated; otherwise it is validated, stored and mined as any child
 * relon, so the trigger stands on the chain under its own subtype.
 */
package anne.tx.tx.childrelons;

import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ASDF2;
import anne.utils.exceptions.AnneException;

import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class ASDFChildTriggerTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new ASDFChildTriggerTx();
    public static final byte ASDF_CHILD_TRIGGER_SUBTYPE = 12;

    @Override
    public byte getSubtype() {
        return ASDF_CHILD_TRIGGER_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "ASDF child trigger";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        if (!ASDF2.checkForASDFTriggerReroute_SOLO(childRelon.getFrom(), childRelon.getReln())) {
            throw new AnneException.WrongTXType("This relon triggers no ASDF; send it as a ChildRelonTx.");
        }
        super.validateAttachment(transaction);
    }

    @Override
    public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
        return new ChildRelonAttachment(buffer, transactionVersion, INSTANCE);
    }

    @Override
    protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
        return new ChildRelonAttachment(attachmentData, INSTANCE);
    }
}
