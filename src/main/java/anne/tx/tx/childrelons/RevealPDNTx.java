/*
 * A PDN query: the type 7 child relon with the PDN query reln, sent on a private data neuron to
 * ask for what it holds. ChildRelonTx refuses these and points them here. A query carries no
 * payment, so its payee list must be empty and only the mining fee is due. A signed, new query
 * is stored as a relon on the PDN, where the response can find it. Mining moves no funds beyond
 * the fee.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.neurons.PDN;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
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

public class RevealPDNTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new RevealPDNTx();
    public static final byte REVEAL_PDN_SUBTYPE = 9;

    @Override
    public byte getSubtype() {
        return REVEAL_PDN_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "PDN reveal";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        if (childRelon.getType() != 7 || !PDN.isValidPDNQuery(childRelon.getReln())) {
            throw new AnneException.WrongTXType("A PDN reveal is a type 7 relon with the PDN query reln.");
        }

        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        }
        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        }

        // a query pays no node fee, only the mining fee
        AnneException invalid = ANNEValidation.feeAndBalance(senderAccount.getBalanceANNIES(),
            transaction.getAmountANNIES(), transaction.getFeeANNIES(), 0, childRelon.getToType());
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

        NeuronsRecord nr = DBHelper.getNeuron(childRelon.getFrom());
        if (nr == null) {
            throw new AnneException.UnknownNeuron("PDN " + childRelon.getFrom() + " does not exist.");
        }
        if (!PDN.IsPDN_class(nr.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("Only a PDN can be queried with a PDN reveal.");
        }

        String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.empty(), childRelon.getRecipients());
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
