/*
 * Makes a global location neuron: a type 7 child relon from an existing location (the parent)
 * with the constituent or historic constituent reln and the new location's name in "to". The new
 * location is owned by ANNE and sponsored by the sender; it is linked to the parent with the
 * matching constituent-of reln and the parent back to it with the relon's own reln. Its nid is
 * seeded from the txid, as for every make transaction, and is reported through
 * validateAttachmentReturnNid. A location of that name under that parent is refused as a dupe.
 * Replays from a Fromception redo only what its FC_REVALIDATE record asks. Mining gives the new
 * nid its account and height and moves the funds.
 */
package anne.tx.tx.childrelons;

import anne.neurons.Neuron;
import anne.neurons.NeuronLocation;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.ANNEValidation;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FC_REVALIDATE;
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
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeGlobalLocationTx extends ChildRelonTx {

    public static final TransactionType INSTANCE = new MakeGlobalLocationTx();
    public static final byte MAKE_GLOBAL_LOCATION_SUBTYPE = 3;

    private static final Logger logger = LoggerFactory.getLogger(MakeGlobalLocationTx.class);

    @Override
    public byte getSubtype() {
        return MAKE_GLOBAL_LOCATION_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "make global location";
    }

    /** The reln of the link from the new location to its parent, for the relon's reln. */
    private static Long ofReln(long reln) {
        if (reln == Consts.NID_CONSTITUENT.longValue()) {
            return Consts.NID_CONSTITUENT_OF;
        }
        if (reln == Consts.NID_HISTORIC_CONSTITUENT.longValue()) {
            return Consts.NID_HISTORIC_CONSTITUENT_OF;
        }
        return null;
    }

    private static NeuronLocation newLocation(ChildRelonAttachment childRelon, Long txid) {
        String name = childRelon.getToS();
        NeuronLocation location = new NeuronLocation(name, Consts.NID_ANNE, name, (byte) 7, txid);
        location.setConstituentOfNID(childRelon.getFrom());
        location.setBacklinkReln(childRelon.getReln());
        location.setOfReln(ofReln(childRelon.getReln()));
        return location;
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();

        if (childRelon.getType() != 7) {
            throw new AnneException.WrongRelonDimension("neuron creation requests must be in the TYPE_SYS_MSG dimension!");
        }
        Long of_reln = ofReln(childRelon.getReln());
        if (of_reln == null) {
            throw new AnneException.RESERVED_RELN("A location is made with the constituent or historic constituent reln.");
        }
        String name = childRelon.getToS();
        if (name == null || name.trim().length() == 0) {
            throw new AnneException.MalformedRelon("A location needs a name in 'to'.");
        }
        if (Convert.toBytes(name).length > 255) {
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
        AnneException invalid = ANNEValidation.feeAndBalance(senderAccount.getBalanceANNIES(), transaction.getAmountANNIES(),
            transaction.getFeeANNIES(), Consts.ANNIES_GLOBALNEURON, childRelon.getToType());
        if (invalid != null) {
            throw invalid;
        }
        AnneException malformed = ANNEValidation.validateRelonConformity(childRelon.getType(), childRelon.getReln(),
            childRelon.getToType(), childRelon.getTo());
        if (malformed != null) {
            throw malformed;
        }

        Long parent_nid = childRelon.getFrom();
        if (!NeuronLocation.locationExistsAnneOrUser(parent_nid, senderNid)) {
            throw new AnneException.UnknownNeuron("The parent location " + parent_nid + " must exist.");
        }
        if ((fcr == null || fcr.redoNeuron())
            && NeuronLocation.getLocationByNameAndConstituent(name, parent_nid, null, senderNid, new ArrayList<Long>(Arrays.asList(of_reln))) != null) {
            throw new AnneException.DupeNeuronInANNEWV("We already have location " + name + " under " + parent_nid);
        }

        NeuronLocation location = newLocation(childRelon, txid);
        location.setDoingChase(bDOINGCHASE);
        try {
            if (fcr == null) {
                if (location.validateTxStage(txid, senderNid) == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                    return;
                }
            } else if (fcr.redoNeuron()) {
                if (location.validateTxStage_ACCT_BIPASS(fcr, txid, senderNid) == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                    return;
                }
            }
            if (bDOINGCHASE) {
                setOuts(location.getOuts());
            }
            setNewNid(location.getNidEmulated());

            if (fcr == null || !fcr.bMAKER_RELON_EXISTS) {
                Db.useDSLContext(ctx -> {
                    DBHelper.insertChildRelonFromValidate(ctx, childRelon, transaction);
                });
            }
            if (fcr != null && fcr.redoAcct()) {
                location.applyTxStage();
            }
        } catch (LegacyException e) {
            logger.warn("location from txid {} not made: {}", txid, e.getMessage());
            throw new AnneException.MUST_REGEN_NEURON("Problem with new location via txid " + txid);
        }
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        ChildRelonAttachment childRelon = (ChildRelonAttachment) transaction.getAttachment();
        NeuronLocation location = newLocation(childRelon, transaction.getId());
        try {
            location.applyTxStage();
        } catch (LegacyException.NotValidException e) {
            logger.warn("location from txid {} not applied: {}", transaction.getId(), e.getMessage());
            return;
        }
        NeuronHelper.updateHeightAtMining(location.getNidEmulated(), height);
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
