/*
 * Makes a sub anndle: a type 7 child relon from an anndle (or sub anndle) with the make-subanndle
 * command reln and the new name in "to". Only the parent's sponsor may make one, the name must be
 * a valid anndle string, and anndles must be active. The sub anndle sits one level below its
 * parent; its nid is seeded from the txid and reported through validateAttachmentReturnNid.
 * Mining gives the new nid its account and height and moves the funds.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.Neuron;
import anne.neurons.NeuronAnndle;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.AnndleHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NeuronHelper;
import anne.utils.SteelYard;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeSubAnndleTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new MakeSubAnndleTx();
    public static final byte MAKE_SUBANNDLE_SUBTYPE = 14;

    private static final Logger logger = LoggerFactory.getLogger(MakeSubAnndleTx.class);

    @Override
    public byte getSubtype() {
        return MAKE_SUBANNDLE_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "subanndle";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();

        if (childRelon.getReln() != NeuronAnndle.NID_CMD_MAKE_SUBANNDLE.longValue()) {
            throw new AnneException.WrongTXType("A sub anndle is made with the make-subanndle reln.");
        }
        if (childRelon.getType() != 7) {
            throw new AnneException.WrongRelonDimension("neuron creation requests must be in the TYPE_SYS_MSG dimension!");
        }
        if (!NetworkParametersAnneBase.getInstance().getTheMother().isANNDLEactive()) {
            throw new AnneException.THEMOTHER("ANNDLEs are not currently activated in ANN");
        }
        String name = childRelon.getToS();
        if (name == null || !AnndleHelper.isValidAnndleString(name)) {
            throw new AnneException.GenProtocolRuleBreak("Bad char in Anndle");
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

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }

        Long parent_nid = childRelon.getFrom();
        NeuronsRecord parent = DBHelper.getNeuron(parent_nid);
        if (parent == null) {
            throw new AnneException.UnknownNeuron("Anndle " + parent_nid + " does not exist.");
        }
        if (!Consts.NID_ANNDLE.equals(parent.getBe()) && !NeuronAnndle.NID_SUBANNDLE.equals(parent.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("Neuron " + parent_nid + " is not an anndle.");
        }
        if (parent.getSponsoredBy() == null || parent.getSponsoredBy().longValue() != senderNid) {
            throw new AnneException.WrongTXSigner("Only the sponsor of an anndle can make sub anndles of it.");
        }

        NeuronAnndle subAnndle = NeuronAnndle.makeSubAnndle(parent_nid, name, senderNid, txid);
        if (subAnndle == null) {
            throw new AnneException.GenProtocolRuleBreak("Anndle " + parent_nid + " has no level to make a sub anndle below.");
        }
        subAnndle.setDoingChase(bDOINGCHASE);
        if (subAnndle.validateTxStage(txid, senderNid) == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
            return;
        }
        if (bDOINGCHASE) {
            setOuts(subAnndle.getOuts());
        }
        setNewNid(subAnndle.getNidEmulated());
        Db.useDSLContext(ctx -> {
            DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
        });
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        NeuronAnndle subAnndle = NeuronAnndle.makeSubAnndle(childRelon.getFrom(), childRelon.getToS(),
            transaction.getSenderId(), transaction.getId());
        if (subAnndle == null) {
            logger.warn("sub anndle of txid {} has no parent level at mining", transaction.getId());
            return;
        }
        try {
            subAnndle.applyTxStage();
        } catch (LegacyException.NotValidException e) {
            logger.warn("sub anndle of txid {} not applied: {}", transaction.getId(), e.getMessage());
            return;
        }
        NeuronHelper.updateHeightAtMining(subAnndle.getNidEmulated(), height);
        SteelYard.moveChildRelonFunds(childRelon, transaction.getAmountANNIES());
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
