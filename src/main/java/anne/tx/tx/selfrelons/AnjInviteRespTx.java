/*
 * The invitee's answer to an anjucator invitation: a self relon whose "to" is the txid of the
 * invitation (to_type 2) and whose reln is one of the answers TheGovenor accepts. It carries no
 * amount and no payees, and must reference a transaction full hash. The invitation must be a
 * pending anj collab with the anjucator reln that names the sender. A signed new answer is stored
 * as the sender's relon, and the invitation is settled when the answer's grace period ends.
 */
package anne.tx.tx.selfrelons;

import static anne.db.tables.Collab3.COLLAB3;

import anne.db.tables.records.Collab3Record;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.COLLABCACHE3;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.LnotHelper;
import anne.utils.SteelYard;
import anne.utils.TheGovenor;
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

public class AnjInviteRespTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new AnjInviteRespTx();
    public static final byte ANJ_INVITE_RESP_SUBTYPE = 4;

    @Override
    public byte getSubtype() {
        return ANJ_INVITE_RESP_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "anj invite response";
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        long reln = relon.getReln();
        if (relon.getToType() != 2) {
            throw new AnneException.MalformedRelon("An anj invite response names the invitation's txid (to_type 2).");
        }
        String refhash = transaction.getReferencedTransactionFullHash();
        if (refhash == null || refhash.isEmpty()) {
            throw new AnneException.ILLEGAL_ATTEMPT("must include refhash for collab responses");
        }
        if (!TheGovenor.validAnjInviteResponseReln(reln)) {
            throw new AnneException.ILLEGAL_ATTEMPT("invalid reln for anj invite response.");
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
            transaction.getFeeANNIES(), 0, relon.getToType());
        if (invalid != null) {
            throw invalid;
        }
        AnneException malformed = ANNEValidation.validateRelonConformity(relon.getType(), reln, relon.getToType(), relon.getTo());
        if (malformed != null) {
            throw malformed;
        }
        if (transaction.getAmountANNIES() != 0 || !relon.getRecipients().isEmpty()) {
            throw new AnneException.WrongNeuronFeeRecipient("An anj invite response pays nobody.");
        }

        Long invite_txid = relon.getToA();
        Collab3Record invite = Collab3Helper.getCollabByTXID(invite_txid);
        if (invite == null) {
            throw new AnneException.GenProtocolRuleBreak("no anj invite " + invite_txid + " to answer.");
        }
        if (invite.getReln().longValue() != Consts.NID_ANJUCATOR.longValue()) {
            throw new AnneException.ILLEGAL_ATTEMPT("invalid reln for anj invite response.");
        }
        if (invite.getToA() == null || invite.getToA().longValue() != senderNid) {
            throw new AnneException.ILLEGAL_ATTEMPT("no access to reply to this.");
        }
        if (invite.getCollabType() == null || invite.getCollabType().byteValue() != Collab3Helper.TYPE_PENDING_ANJ) {
            throw new AnneException.ILLEGAL_ATTEMPT("invalid referenced anj invite relon");
        }

        if (transaction.getSignature() == null) {
            return;
        }
        if (DBHelper.txidExists(transaction.getId())) {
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

    /**
     * The answer moves no funds of its own (its amount is 0); only the payees, none, are paid.
     */
    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        SteelYard.moveSelfRelonFunds((SelfRelonAttachment) transaction.getAttachment(), transaction.getAmountANNIES());
    }

    /**
     * Settles the invitation: an accept (NID_ACCEPT_RELON_ONLY) turns it into the relon it
     * proposes, any other answer drops it. Either way the pending collab and the invitee's note
     * go; an invitation already settled is left alone.
     */
    @Override
    public void gracePeriodFINAL(Transaction transaction, int height) {
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        Long invite_txid = relon.getToA();
        boolean accepted = relon.getReln() == Consts.NID_ACCEPT_RELON_ONLY.longValue();
        Db.useDSLContext(ctx -> {
            Collab3Record invite = Collab3Helper.getCollabByTXID(invite_txid);
            if (invite == null || invite.getCollabType() == null || invite.getCollabType().byteValue() != Collab3Helper.TYPE_PENDING_ANJ) {
                return;
            }
            if (accepted) {
                DBHelperInternal.insertNodeRelon_fixer(ctx, transaction.getId(), invite.getTransactionId(), invite.getFromNid(),
                    invite.getType(), invite.getReln(), invite.getToType(), invite.getToA(), invite.getToS(), height);
            }
            LnotHelper.removeLnotsByTxidAndWho(ctx, invite_txid, invite.getToA());
            ctx.deleteFrom(COLLAB3).where(COLLAB3.TRANSACTION_ID.eq(invite_txid)).execute();
            COLLABCACHE3.put(invite_txid, null);
        });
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
