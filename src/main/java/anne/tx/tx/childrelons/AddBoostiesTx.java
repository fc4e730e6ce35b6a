/*
 * Adds boosties to a neuron: a child relon on an annexable neuron whose amount beyond the child
 * relon fee is the boost. The boost goes to the boosted neuron's own account, and at mining it is
 * added to the neuron's boosties (which raise its annex price) and published to the boosties
 * subscribers. Neurons that cannot be annexed cannot be boosted either.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.AnnexHelper;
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
import java.util.Collection;
import java.util.Map;

public class AddBoostiesTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new AddBoostiesTx();
    public static final byte ADD_BOOSTIES_SUBTYPE = 7;

    @Override
    public byte getSubtype() {
        return ADD_BOOSTIES_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "boosties";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();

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
        AnneException malformed = ANNEValidation.validateRelonConformity(childRelon.getType(), childRelon.getReln(),
            childRelon.getToType(), childRelon.getTo());
        if (malformed != null) {
            throw malformed;
        }
        long boosties = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
        if (boosties <= 0) {
            throw new AnneException.AmountProblem("Boosties are the annies sent beyond the child relon fee; none were sent.");
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }

        long from_nid = childRelon.getFrom();
        NeuronsRecord nr = DBHelper.getNeuron(from_nid);
        if (nr == null) {
            throw new AnneException.UnknownNeuron("Neuron " + from_nid + " must exist to boost it.");
        }
        String notBoostable = AnnexHelper.AnnexHelperQuick(nr, null, AnnexHelper.ANNEXCHG.BOOSTIES_VALIDATE);
        if (notBoostable != null) {
            throw new AnneException.ILLEGAL_ATTEMPT(notBoostable);
        }

        Collection<Map.Entry<String, Long>> recipients_manual_audit = PayDataTools.buildChildRelonRecipients(
            senderNid, from_nid, childRelon.getType(), childRelon.getReln(), childRelon.getToType(), childRelon.getTo(), amountANNIES);
        PayDataTools.addRecipient(recipients_manual_audit, from_nid, boosties);
        String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, childRelon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        Db.useDSLContext(ctx -> {
            DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction, Long.valueOf(boosties));
        });
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        super.applyAttachment(transaction, senderAccount, recipientAccount, height);

        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        Long from_nid = childRelon.getFrom();
        long boosties = transaction.getAmountANNIES() - Consts.ANNIES_CHILD_RELON.intValue();
        Db.useDSLContext(ctx -> {
            AnnexHelper.bumpBoosties(ctx, from_nid, boosties);
        });
        NeuronsRecord nr = DBHelper.getNeuron(from_nid);
        ChaindataWebsocket.publishBoosties(transaction.getId(), "mined", from_nid, boosties, height,
            transaction.getSenderId(), nr == null ? 0 : nr.getPriceLvl());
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
