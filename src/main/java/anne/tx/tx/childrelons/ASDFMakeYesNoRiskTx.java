/*
 * Offers odds on an ASDF event: a type 7 child relon from an ASDF neuron with the ASDF make-yes or
 * make-no reln. What the sender sends beyond the child relon fee is its stake, and that stake must
 * go to the ASDF neuron's own account, which holds it for the event. The relon is stored with the
 * stake while validating; mining moves the funds as for any child relon. ASDFs must be active.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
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

public class ASDFMakeYesNoRiskTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new ASDFMakeYesNoRiskTx();
    public static final byte ASDF_MAKE_YES_NO_RISK_SUBTYPE = 18;

    @Override
    public byte getSubtype() {
        return ASDF_MAKE_YES_NO_RISK_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "asdf make yes/no risk";
    }

    /** The relns this type carries. */
    protected boolean isRiskReln(long reln) {
        return reln == Consts2.NID_ASDF_MAKE_YES.longValue() || reln == Consts2.NID_ASDF_MAKE_NO.longValue();
    }

    /** Checks a taker adds on the relon it refers to; an offer refers to nothing. */
    protected void validateRiskReference(ChildRelonAttachment childRelon) throws AnneException {
        if (childRelon.getToType() == 2) {
            throw new AnneException.MalformedRelon("An ASDF risk offer refers to no other relon.");
        }
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        long reln = childRelon.getReln();
        if (!isRiskReln(reln)) {
            throw new AnneException.WrongTXType("Not an ASDF risk reln for " + getDescription());
        }
        if (childRelon.getType() != 7) {
            throw new AnneException.WrongRelonDimension("ASDF risks are in the TYPE_SYS_MSG dimension.");
        }
        if (!NetworkParametersAnneBase.getInstance().isASDFactive()) {
            throw new AnneException.THEMOTHER("ASDFs are not currently activated in ANNE");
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
        long stake = amountANNIES - Consts.ANNIES_CHILD_RELON.intValue();
        if (stake <= 0) {
            throw new AnneException.AmountProblem("An ASDF risk needs a stake above the child relon fee.");
        }
        validateRiskReference(childRelon);

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }

        long asdf_nid = childRelon.getFrom();
        NeuronsRecord nr = DBHelper.getNeuron(asdf_nid);
        if (nr == null) {
            throw new AnneException.UnknownNeuron("ASDF " + asdf_nid + " does not exist.");
        }
        if (!Consts.NID_ASDF.equals(nr.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("Risks are taken only on an ASDF.");
        }
        if (FreezeHelper.isFroze(asdf_nid)) {
            throw new AnneException.NeuronIsFroze("ASDF " + asdf_nid + " is frozen; it takes no more risk.");
        }

        // the child relon payees plus the stake held by the ASDF
        Collection<Map.Entry<String, Long>> recipients_manual_audit = PayDataTools.buildChildRelonRecipients(
            senderNid, asdf_nid, childRelon.getType(), reln, childRelon.getToType(), childRelon.getTo(), amountANNIES);
        PayDataTools.addRecipient(recipients_manual_audit, asdf_nid, stake);
        String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, childRelon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        Db.useDSLContext(ctx -> {
            DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction, Long.valueOf(stake));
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
