/*
 * An anjucator invitation: a type 3 child relon with the anjucator reln from the inviting neuron
 * to the invitee's nid (to_type 1). ChildRelonTx and SelfRelonTx refuse these and point here. The
 * invitee must have an account and is the only payee, receiving ANNIES_ANJ_INVITE, and the sender
 * must own or sponsor the inviting neuron. A signed new invitation opens a pending anj collab under
 * its txid, holding the relon until the invitee answers with an AnjInviteRespTx, and leaves the
 * invitee a note. Mining moves the funds and gives the collab its height.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LnotHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.sql.Db;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

public class AnjucatorInviteTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new AnjucatorInviteTx();
    public static final byte ANJUCATOR_INVITE_SUBTYPE = 10;

    @Override
    public byte getSubtype() {
        return ANJUCATOR_INVITE_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "anjucator invite";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        if (childRelon.getType() != 3 || childRelon.getReln() != Consts.NID_ANJUCATOR.longValue()) {
            throw new AnneException.WrongTXType("An anjucator invite is a type 3 relon with the anjucator reln.");
        }
        if (childRelon.getToType() != 1) {
            throw new AnneException.MalformedRelon("An anjucator invite names the invitee's nid (to_type 1).");
        }

        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        }
        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        }
        AnneException invalid = ANNEValidation.feeAndBalance(senderAccount.getBalanceANNIES(), transaction.getAmountANNIES(),
            transaction.getFeeANNIES(), Consts.ANNIES_CHILD_RELON, childRelon.getToType());
        if (invalid != null) {
            throw invalid;
        }
        Long invitee_nid = childRelon.getToA();
        if (Account.getAccount(invitee_nid) == null) {
            throw new AnneException.UnknownNeuron("invitee " + invitee_nid + " is an unknown neuron");
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }

        Long from_nid = childRelon.getFrom();
        NeuronsRecord nr = DBHelper.getNeuron(from_nid);
        if (nr == null) {
            throw new AnneException.UnknownNeuron("Neuron " + from_nid + " must exist to invite from it.");
        }
        boolean owns = nr.getOwnedBy() != null && nr.getOwnedBy().longValue() == senderNid;
        boolean sponsors = nr.getSponsoredBy() != null && nr.getSponsoredBy().longValue() == senderNid;
        if (!owns && !sponsors && !(Consts.isANNE(senderNid) && Consts.isANNE(nr.getOwnedBy()))) {
            throw new AnneException.WrongTXSigner("Sender must be the documented owner of the FROM_NID in the relon");
        }
        AnneException malformed = ANNEValidation.validateRelonConformity(childRelon.getType(), childRelon.getReln(),
            childRelon.getToType(), childRelon.getTo());
        if (malformed != null) {
            throw malformed;
        }

        String bad = PayDataTools.auditRecipientsEqual(txid,
            PayDataTools.payAcct(invitee_nid, Long.valueOf(Consts.ANNIES_ANJ_INVITE.intValue())), childRelon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        // the invitation holds as a relon only once the invitee accepts it
        Db.useDSLContext(ctx -> {
            Collab3Helper.insertNewCollab3(ctx, txid, from_nid, childRelon.getType(), childRelon.getReln(),
                childRelon.getToType(), invitee_nid, null, senderNid, from_nid, nr.getBe(), null,
                null, Collab3Helper.TYPE_PENDING_ANJ);
            LnotHelper.addNote(ctx, txid, from_nid, Consts.NID_ANJUCATOR, invitee_nid, senderNid, "anjucator invite");
        });
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        super.applyAttachment(transaction, senderAccount, recipientAccount, height);
        Collab3Helper.updateCollabBlockHeight(transaction.getId(), height);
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
