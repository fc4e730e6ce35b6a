/*
 * Claims a bounty: a self relon with the bounty-claim reln whose "to" is the bounty's nid
 * (to_type 1). Bounties must be active and the bounty open (not frozen). The claim pays
 * ANNIES_CLAIM_BOUNTY to the one node that took it, and the amount must be exactly that payment.
 * A signed new claim is stored as the sender's relon, where the bounty's instant vote finds it.
 * Mining moves the fee.
 */
package anne.tx.tx.selfrelons;

import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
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
import java.util.Collection;
import java.util.List;

public class BountyClaimTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new BountyClaimTx();
    public static final byte BOUNTY_CLAIM_SUBTYPE = 5;

    @Override
    public byte getSubtype() {
        return BOUNTY_CLAIM_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "bounty claim";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        if (relon.getReln() != Consts.NID_BOUNTY_CLAIM.longValue()) {
            throw new AnneException.RESERVED_RELN("Claim Bounty must be the reln");
        }
        if (relon.getToType() != 1) {
            throw new AnneException.MalformedRelon("To type of Claim Bounty must be TO_TYPE_ANNE");
        }
        if (!NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive()) {
            throw new AnneException.THEMOTHER("Bounties has been deactivated");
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
            transaction.getFeeANNIES(), Consts.ANNIES_CLAIM_BOUNTY, relon.getToType());
        if (invalid != null) {
            throw invalid;
        }
        AnneException malformed = ANNEValidation.validateRelonConformity(relon.getType(), relon.getReln(), relon.getToType(), relon.getTo());
        if (malformed != null) {
            throw malformed;
        }

        Long bounty_nid = relon.getToA();
        NeuronsRecord bounty = DBHelper.getNeuron(bounty_nid);
        if (bounty == null || !Consts.NID_BOUNTY.equals(bounty.getBe())) {
            throw new AnneException.ILLEGAL_ATTEMPT("nid " + bounty_nid + " is not a bounty.");
        }
        if (FreezeHelper.isFroze(bounty_nid)) {
            throw new AnneException.NeuronIsFroze("bounty " + bounty_nid + " is closed.");
        }

        // the claim fee goes to the one node that took the claim
        Collection<List<Long>> recipients = relon.getRecipients();
        if (recipients.size() != 1) {
            throw new AnneException.WrongNeuronFeeRecipient("A bounty claim pays its fee to exactly one node.");
        }
        long paid = recipients.iterator().next().get(1);
        if (paid != Consts.ANNIES_CLAIM_BOUNTY.longValue() || amountANNIES != paid) {
            throw new AnneException.AmountProblem("A bounty claim pays " + Consts.ANNIES_CLAIM_BOUNTY + " annies, not " + amountANNIES);
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        if (DBHelper.txidExists(txid)) {
            return;
        }
        if (fc != null && fc.bFORGER_RUN) {
            return;
        }
        relon.setFrom(senderNid);
        Db.useDSLContext(ctx -> {
            DBHelper.insertRelon_at_VALIDATE(ctx, relon, transaction);
        });
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        SteelYard.moveSelfRelonFunds((SelfRelonAttachment) transaction.getAttachment(), transaction.getAmountANNIES());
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
