/*
 * Calls a vote on an anorg: a type 7 self relon whose "to" is the anorg's nid (to_type 1), sent
 * by the anorg's owner or sponsor. The call itself is a self relon, validated, stored and mined as
 * one; members then vote on the anorg through the vote relns VoteCall checks.
 */
package anne.tx.tx.selfrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.Consts;
import anne.utils.DBHelper;
import anne.utils.exceptions.AnneException;

import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class AnorgVoteCallTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new AnorgVoteCallTx();
    public static final byte ANORG_VOTE_CALL_SUBTYPE = 6;

    @Override
    public byte getSubtype() {
        return ANORG_VOTE_CALL_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "vote call";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        if (relon.getType() != 7) {
            throw new AnneException.WrongRelonDimension("A vote call is in the TYPE_SYS_MSG dimension.");
        }
        if (relon.getToType() != 1) {
            throw new AnneException.MalformedRelon("A vote call names the anorg's nid (to_type 1).");
        }
        Long anorg_nid = relon.getToA();
        NeuronsRecord anorg = DBHelper.getNeuron(anorg_nid);
        if (anorg == null || !Consts.NID_ANORG.equals(anorg.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("Votes are called only on an anorg; " + anorg_nid + " is none.");
        }
        long senderId = transaction.getSenderId();
        boolean owns = anorg.getOwnedBy() != null && anorg.getOwnedBy().longValue() == senderId;
        boolean sponsors = anorg.getSponsoredBy() != null && anorg.getSponsoredBy().longValue() == senderId;
        if (!owns && !sponsors) {
            throw new AnneException.MustBeOwner("Only the anorg's owner or sponsor can call a vote on it.");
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
