/*
 * A PDN response: the type 7 child relon with the PDN response reln that answers a query made on a
 * private data neuron. It is a child relon registered as child subtype 8. Its own rule is only its
 * shape; everything else, including the zero node fee that ChildRelonTx grants PDN responses and
 * the storing of the relon, is the child relon validation it hands on to.
 */
package anne.tx.tx.selfrelons;

import anne.neurons.PDN;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.utils.exceptions.AnneException;

import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class PDNResponseTX extends ChildRelonTx {

    public static final TransactionType INSTANCE = new PDNResponseTX();
    public static final byte PDN_RESPONSE_SUBTYPE = 8;

    @Override
    public byte getSubtype() {
        return PDN_RESPONSE_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "PDN response";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        if (childRelon.getType() != 7 || !PDN.isValidResp(childRelon.getReln())) {
            throw new AnneException.WrongTXType("A PDN response is a type 7 relon with the PDN response reln.");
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
