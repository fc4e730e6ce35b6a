/*
 * Takes the other side of an ASDF risk offer: a type 7 child relon from the ASDF neuron with the
 * ASDF take-yes or take-no reln, whose "to" is the transaction id (to_type 2) of a stored make
 * offer on the same ASDF. A take-yes answers a make-no and a take-no a make-yes. The stake rules,
 * the payees and the storing are those of ASDFMakeYesNoRiskTx.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.RelonsRecord;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.Consts2;
import anne.utils.DBHelper;
import anne.utils.exceptions.AnneException;

import brs.Attachment;
import brs.LegacyException;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class ASDFTakeYesNoRiskTx extends ASDFMakeYesNoRiskTx {

    public static final TransactionType INSTANCE = new ASDFTakeYesNoRiskTx();
    public static final byte ASDF_TAKE_YES_NO_RISK_SUBTYPE = 19;

    @Override
    public byte getSubtype() {
        return ASDF_TAKE_YES_NO_RISK_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "asdf take yes/no risk";
    }

    @Override
    protected boolean isRiskReln(long reln) {
        return reln == Consts2.NID_ASDF_TAKE_YES.longValue() || reln == Consts2.NID_ASDF_TAKE_NO.longValue();
    }

    @Override
    protected void validateRiskReference(ChildRelonAttachment childRelon) throws AnneException {
        if (childRelon.getToType() != 2) {
            throw new AnneException.MalformedRelon("An ASDF risk taker must name the offer's txid (to_type 2).");
        }
        RelonsRecord offer = DBHelper.getRelon(childRelon.getToA());
        if (offer == null) {
            throw new AnneException.GenProtocolRuleBreak("No ASDF risk offer " + childRelon.getToA() + " to take.");
        }
        Long wanted = childRelon.getReln() == Consts2.NID_ASDF_TAKE_YES.longValue()
            ? Consts2.NID_ASDF_MAKE_NO : Consts2.NID_ASDF_MAKE_YES;
        if (!wanted.equals(offer.getReln()) || offer.getFromNid().longValue() != childRelon.getFrom()) {
            throw new AnneException.GenProtocolRuleBreak("Relon " + childRelon.getToA() + " is not the opposite offer on this ASDF.");
        }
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
