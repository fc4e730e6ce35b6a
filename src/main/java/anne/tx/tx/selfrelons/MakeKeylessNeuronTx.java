/*
 * Makes a keyless neuron: a self relon with the class or inst reln whose "to" is the parent class
 * (to_type 1). The new neuron is a class of the parent (class reln) or an instance of it (inst
 * reln), owned by ANNE and sponsored by the sender; its nid is seeded from the txid, as for every
 * make transaction, and is reported through validateAttachmentReturnNid. Only identities may make
 * one, the parent must exist and not be a class reserved to other transactions, brick points are
 * ANNE's, and bounty and ASDF classes need their switch on. The fee is ANNNIES_KEYLESS
 * (ANNIES_PDN_NODE under a PDN class), split among the payees the handlers name, as for global
 * neurons. A sender other than ANNE proposes the be link to ANNE's worldview as a
 * collab. Replays from a Fromception redo only what their FC_REVALIDATE record asks. Mining gives
 * the new nid its account and height and moves the funds.
 */
package anne.tx.tx.selfrelons;

import anne.neurons.BEMCHASE;
import anne.neurons.NeuronKeylessClass;
import anne.neurons.PDN;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FC_REVALIDATE;
import anne.utils.NeuronHelper;
import anne.utils.SpecialPropHandler;
import anne.utils.SteelYard;
import anne.utils.TheMother;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeKeylessNeuronTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new MakeKeylessNeuronTx();
    public static final byte MAKE_KEYLESS_NEURON_SUBTYPE = 3;

    /** Keyless neurons made by a sender start in the sender's own worldview. */
    private static final byte KEYLESS_SELF_WORLDVIEW = 5;

    private static final Logger logger = LoggerFactory.getLogger(MakeKeylessNeuronTx.class);

    @Override
    public byte getSubtype() {
        return MAKE_KEYLESS_NEURON_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "keyless class request";
    }

    private static NeuronKeylessClass newKeyless(SelfRelonAttachment relon, Long sender_nid, Long txid) {
        NeuronKeylessClass keyless = new NeuronKeylessClass("", sender_nid, "", (byte) 7, txid, relon.getToA());
        keyless.setNType(relon.getReln() == Consts.NID_CLASS.longValue() ? (byte) 0 : (byte) 1);
        return keyless;
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        long reln = relon.getReln();
        if (reln != Consts.NID_CLASS.longValue() && reln != Consts.NID_INST.longValue()) {
            throw new AnneException.MalformedRelon("reln of keyless neuron initial tx must be class or inst");
        }
        if (relon.getToType() != 1) {
            throw new AnneException.MalformedRelon("A keyless neuron names its parent class (to_type 1).");
        }
        if (Convert.toBytes(relon.getTo()).length > 255) {
            throw new AnneException.MalformedRelon("Maximum 'to' length is 255 bytes");
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();
        FC_REVALIDATE fcr = fc == null ? null : fc.isRevalidateHack(txid);
        if (fcr == null) {
            if (DBHelper.txidExists(txid)) {
                return;
            }
        } else {
            if (fcr.isRevalidated()) {
                return;
            }
            fcr.setRevalidated();
        }

        long senderNid = TheMother.getSender(transaction);
        if (senderNid == 0) {
            throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
        }
        Account senderAccount = Account.getAccount(senderNid);
        if (senderAccount == null) {
            throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
        }

        Long parent_nid = relon.getToA();
        boolean pdn = PDN.IsPDN_class(parent_nid);
        Integer node_fee = pdn ? Consts.ANNIES_PDN_NODE : Consts.ANNNIES_KEYLESS;
        long amountANNIES = transaction.getAmountANNIES();
        AnneException invalid = ANNEValidation.feeAndBalance(senderAccount.getBalanceANNIES(), amountANNIES,
            transaction.getFeeANNIES(), node_fee, relon.getToType());
        if (invalid != null) {
            throw invalid;
        }
        AnneException malformed = ANNEValidation.validateRelonConformity(relon.getType(), reln, relon.getToType(), relon.getTo());
        if (malformed != null) {
            throw malformed;
        }

        if (!DBHelper.nidExists(parent_nid)) {
            throw new AnneException.UnknownNeuron("The Parent class must already exist when creating keyless classes. " + parent_nid + " doesn't exist");
        }
        if (!pdn && SpecialPropHandler.isReservedClass(parent_nid)) {
            throw new AnneException.RESERVED_RELN("Can't use MakeKeylessNeuron for this class of neuron " + parent_nid + ".");
        }
        if (!BEMCHASE.isChildOfClass(senderNid, Consts.NID_IDENTITY)) {
            throw new AnneException.ILLEGAL_ATTEMPT("Keyless neurons can only be created by ANNE identity neuron instances.");
        }
        if (parent_nid.equals(Consts.NID_ANNODE_BRICK_POINT) && !Consts.isANNE(senderNid)) {
            throw new AnneException.ILLEGAL_ATTEMPT("only ANNE can broadcast a brick point.");
        }
        if (parent_nid.equals(Consts.NID_BOUNTY) && !NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive()) {
            throw new AnneException.THEMOTHER("Bounties has been deactivated");
        }
        if (parent_nid.equals(Consts.NID_ASDF) && !NetworkParametersAnneBase.getInstance().getTheMother().isASDFactive()) {
            throw new AnneException.THEMOTHER("ASDFs are not currently activated in ANNE");
        }

        if (fc != null && fc.bFORGER_RUN) {
            return;
        }

        NeuronKeylessClass keyless = newKeyless(relon, senderNid, txid);
        keyless.setDoingChase(bDOINGCHASE);
        try {
            if (fcr == null) {
                keyless.makekeyless_runtime_atValidate(transaction, txid, KEYLESS_SELF_WORLDVIEW, false);
            } else if (fcr.redoNeuron()) {
                keyless.makekeyless_runtime_neuronfixer(transaction, fcr, txid, KEYLESS_SELF_WORLDVIEW, false);
            }
            if (bDOINGCHASE) {
                setOuts(keyless.getOuts());
            }
            setNewNid(keyless.getNidEmulated());

            if (fcr == null) {
                DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, keyless.getNidEmulated());
            } else if (!fcr.bMAKER_RELON_EXISTS) {
                DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, keyless.getNidEmulated(), fcr.getHeight());
            }
            if (fcr != null && fcr.redoAcct()) {
                keyless.applyTxStage();
            }
        } catch (LegacyException e) {
            logger.warn("keyless neuron from txid {} not made: {}", txid, e.getMessage());
            throw new AnneException.MUST_REGEN_NEURON("Problem with new keyless neuron via txid " + txid);
        }
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        NeuronKeylessClass keyless = newKeyless(relon, transaction.getSenderId(), transaction.getId());
        try {
            keyless.applyTxStage();
        } catch (LegacyException.NotValidException e) {
            logger.warn("keyless neuron from txid {} not applied: {}", transaction.getId(), e.getMessage());
            return;
        }
        Long nid = keyless.getNidEmulated();
        NeuronHelper.updateHeightAtMining(nid, height);
        if (!Consts.isANNE(transaction.getSenderId())) {
            // the be link proposed as a collab is keyed by the txid seeded from the new nid
            Collab3Helper.updateCollabBlockHeight(Conversions.getSeededLongFromAnotherLong(nid), height);
        }
        SteelYard.moveSelfRelonFunds(relon, transaction.getAmountANNIES());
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
