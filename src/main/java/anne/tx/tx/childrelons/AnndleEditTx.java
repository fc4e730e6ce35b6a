/*
 * Edits what an anndle resolves to: a child relon from an anndle or sub anndle with one of the
 * resolves-to relns (anne id, URI, IPv4, IPv6). ChildRelonTx refuses relons on anndles and points
 * here. Anndles are owned by ANNE and sponsored by whoever bought them, so only the sponsor may
 * edit one. A signed new edit is audited like a child relon and stored; mining moves its funds.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.neurons.NeuronAnndle;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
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
import java.util.Arrays;
import java.util.List;

public class AnndleEditTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new AnndleEditTx();
    public static final byte ANNDLE_EDIT_SUBTYPE = 13;

    private static final List<Long> RESOLVES_TO_RELNS = Arrays.asList(NeuronAnndle.NID_RESOLVES_TO_ANNEID,
        NeuronAnndle.NID_RESOLVES_TO_URI, NeuronAnndle.NID_RESOLVES_TO_IPV4, NeuronAnndle.NID_RESOLVES_TO_IPV6);

    @Override
    public byte getSubtype() {
        return ANNDLE_EDIT_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "anndle edit";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        long reln = childRelon.getReln();
        if (!RESOLVES_TO_RELNS.contains(reln)) {
            throw new AnneException.WrongTXType("An anndle edit sets what the anndle resolves to (anne id, URI, IPv4 or IPv6).");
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
        AnneException malformed = ANNEValidation.validateRelonConformity(childRelon.getType(), reln,
            childRelon.getToType(), childRelon.getTo());
        if (malformed != null) {
            throw malformed;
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
            throw new AnneException.UnknownNeuron("Anndle " + from_nid + " does not exist.");
        }
        if (!Consts.NID_ANNDLE.equals(nr.getBe()) && !NeuronAnndle.NID_SUBANNDLE.equals(nr.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("Neuron " + from_nid + " is not an anndle.");
        }
        if (nr.getSponsoredBy() == null || nr.getSponsoredBy().longValue() != senderNid) {
            throw new AnneException.WrongTXSigner("Only the sponsor of an anndle can edit it.");
        }

        String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.buildChildRelonRecipients(senderNid, from_nid,
            childRelon.getType(), reln, childRelon.getToType(), childRelon.getTo(), amountANNIES), childRelon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        Db.useDSLContext(ctx -> {
            DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
        });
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
