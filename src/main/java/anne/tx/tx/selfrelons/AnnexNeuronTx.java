/*
 * Annexes a neuron: a type 7 self relon with the annex reln whose "to" is the nid of an annexable
 * neuron owned by ANNE (to_type 1). The sender becomes its sponsor by paying at least its annex
 * price, all of it to the sponsor it takes the neuron from (ANNE when it has none). A neuron that
 * was annexed before can only be annexed again by referencing the full hash of that annex. A
 * signed new annex is stored as the sender's relon and published. Mining hands the neuron to the
 * sender, raises its price level, records this annex's price and full hash, counts the annex for
 * both identities and moves the funds.
 */
package anne.tx.tx.selfrelons;

import static anne.db.tables.Neurons.NEURONS;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEIDHelper;
import anne.utils.ANNEValidation;
import anne.utils.AnnexHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NEURONCACHE;
import anne.utils.NeuronHelper;
import anne.utils.PayDataTools;
import anne.utils.SteelYard;
import anne.utils.TheMother;
import anne.utils.annexobj;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnexNeuronTx extends SelfRelonTx {

    public static final TransactionType INSTANCE = new AnnexNeuronTx();
    public static final byte ANNEX_NEURON_SUBTYPE = 18;

    private static final Logger logger = LoggerFactory.getLogger(AnnexNeuronTx.class);

    @Override
    public byte getSubtype() {
        return ANNEX_NEURON_SUBTYPE;
    }

    @Override
    public String getDescription() {
        return "annex neuron";
    }

    /** Who is paid for an annex: the neuron's sponsor, or ANNE for an unsponsored one. */
    private static Long annexPayee(NeuronsRecord nr) {
        return nr.getSponsoredBy() != null ? nr.getSponsoredBy() : Consts.NID_ANNE;
    }

    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {
        if (!(transaction.getAttachment() instanceof SelfRelonAttachment)) {
            throw new LegacyException.NotCurrentlyValidException("Invalid Relon attachment");
        }
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        if (relon.getReln() != Consts.NID_ANNEX.longValue()) {
            throw new AnneException.RESERVED_RELN("NID_ANNEX must be the reln of an annex.");
        }
        if (relon.getType() != 7) {
            throw new AnneException.WrongRelonDimension("An annex is in the TYPE_SYS_MSG dimension.");
        }
        if (relon.getToType() != 1) {
            throw new AnneException.MalformedRelon("An annex names the neuron's nid (to_type 1).");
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
            transaction.getFeeANNIES(), 0, relon.getToType());
        if (invalid != null) {
            throw invalid;
        }

        if (transaction.getSignature() == null) {
            return;
        }
        Long txid = transaction.getId();

        Long asset_nid = relon.getToA();
        String rez = AnnexHelper.enforceAnnexability(asset_nid, transaction.getReferencedTransactionFullHash(),
            transaction.getFullHash(), senderNid, AnnexHelper.ANNEXCHG.ANNEX_VALIDATE);
        if (rez != null) {
            throw new AnneException.ILLEGAL_ATTEMPT(rez);
        }
        NeuronsRecord nr = DBHelper.getNeuron(asset_nid);
        annexobj price = annexobj.calculatePriceWithHeight(nr, AnnexHelper.ANNEXCHG.ANNEX_VALIDATE, ANNE.getHeight(), senderNid);
        if (amountANNIES < price.annex_price) {
            throw new AnneException.AmountProblem("Annexing " + asset_nid + " costs " + price.annex_price + " annies, not " + amountANNIES);
        }

        Long payee = annexPayee(nr);
        String bad = PayDataTools.auditRecipientsEqual(txid, PayDataTools.payAcct(payee, amountANNIES), relon.getRecipients());
        if (bad != null) {
            throw new AnneException.WrongNeuronFeeRecipient(bad);
        }

        if (fc != null && fc.bFORGER_RUN || DBHelper.txidExists(txid)) {
            return;
        }
        relon.setFrom(senderNid);
        DBHelper.insertRelon_at_VALIDATE(relon, transaction, amountANNIES);
        ChaindataWebsocket.publishANNEX(txid, "mempool", price.price_lvl, asset_nid, nr.getSponsoredBy(), senderNid,
            ANNE.getHeight(), amountANNIES);
    }

    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();
        Long asset_nid = relon.getToA();
        Long new_sponsor = transaction.getSenderId();
        Long annies = transaction.getAmountANNIES();
        byte[] annex_hash = Convert.parseHexString(transaction.getFullHash());

        NeuronsRecord before = NEURONCACHE.getNeuron(asset_nid, true);
        if (before == null) {
            logger.warn("annex txid {}: neuron {} is gone at mining", transaction.getId(), asset_nid);
        } else {
            Long old_sponsor = before.getSponsoredBy();
            int price_lvl = before.getPriceLvl() + 1;
            Db.useDSLContext(ctx -> {
                // keep the row as history when the chain has moved past it, as sellableIsSold does
                if (before.getHeight().intValue() == 0 || height > before.getHeight().intValue()
                        && before.getConfirmed().equals((byte) 1)) {
                    NeuronHelper.insertHistoricFromExisting(ctx, before);
                }
                NeuronsRecord after = ctx.update(NEURONS).set(NEURONS.SPONSORED_BY, new_sponsor)
                    .set(NEURONS.PRICE_LVL, price_lvl).set(NEURONS.PREV_ANNEX_PRICE, annies)
                    .set(NEURONS.PREV_ANNEX_HASH, annex_hash).set(NEURONS.HEIGHT, height)
                    .where(NEURONS.NID.eq(asset_nid).and(NEURONS.LATEST.eq(true))).returning().fetchAny();
                if (after != null) {
                    NEURONCACHE.addToNRS(asset_nid, after);
                }
                ANNEIDHelper.incrimentDidANNEX(ctx, new_sponsor, height);
                if (old_sponsor != null) {
                    ANNEIDHelper.incrimentGotANNEXED(ctx, old_sponsor, height);
                }
            });
            ChaindataWebsocket.publishANNEX(transaction.getId(), "mined", price_lvl, asset_nid, old_sponsor, new_sponsor, height, annies);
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
