/*
 * Asks ANNE to merge one neuron into another: a child relon from the neuron to merge, with the
 * merge-neuron reln and the target's nid (to_type 1). ChildRelonTx refuses merge relns. A merge is
 * not applied directly: a signed new request opens a merger-request collab under its txid, on
 * which the merger admins vote with awareness relons, and the collab's governship decides it.
 * Mining moves the funds and gives the collab its height.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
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

public class MergeRequestTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new MergeRequestTx();
    public static final byte MERGE_REQUEST_SUBTYPE = 17;

    @Override
    public byte getSubtype() {
        return MERGE_REQUEST_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "merge request";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        if (childRelon.getReln() != Consts.NID_MERGE_NEURON.longValue()) {
            throw new AnneException.WrongTXType("A merge request carries the merge neuron reln.");
        }
        if (childRelon.getToType() != 1) {
            throw new AnneException.MalformedRelon("A merge request names the neuron to merge into (to_type 1).");
        }

        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        }
        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        }
        long amountANNIES = transaction.getAmountANNIES();
        AnneException invalid = ANNEValidation.feeAndBalance(senderAccount.getBalanceANNIES(), amountANNIES,
            transaction.getFeeANNIES(), Consts.ANNIES_CHILD_RELON, childRelon.getToType());
        if (invalid != null) {
            throw invalid;
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }

        Long from_nid = childRelon.getFrom();
        Long into_nid = childRelon.getToA();
        NeuronsRecord nr = DBHelper.getNeuron(from_nid);
        if (nr == null) {
            throw new AnneException.UnknownNeuron("Neuron " + from_nid + " must exist to merge it.");
        }
        if (!DBHelper.nidExists(into_nid)) {
            throw new AnneException.UnknownNeuron("Neuron " + into_nid + " must exist to merge into it.");
        }
        if (from_nid.equals(into_nid)) {
            throw new AnneException.ILLEGAL_ATTEMPT("A neuron cannot be merged into itself.");
        }

        String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.buildChildRelonRecipients(senderNid, from_nid,
            childRelon.getType(), childRelon.getReln(), childRelon.getToType(), childRelon.getTo(), amountANNIES),
            childRelon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        Db.useDSLContext(ctx -> {
            Collab3Helper.insertNewCollab3(ctx, txid, from_nid, childRelon.getType(), childRelon.getReln(),
                childRelon.getToType(), into_nid, null, senderNid, Consts.NID_ANNE, nr.getBe(), null,
                null, Collab3Helper.TYPE_MERGER_REQUEST);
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
