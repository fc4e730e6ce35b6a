/*
 * Builds, signs and broadcasts blockchain transactions for wallet accounts held by this node. The
 * relon builders (buildSelfRelon, buildChildRelon and their standard wrappers) pick payout
 * recipients and a transaction type from the relation nid. They wrap these in an attachment and
 * pass it through sendAnneRelon to createTransaction_FROM_ANNODE, which assembles and validates an
 * unsigned transaction. The signing methods then sign with either the node's own secret or a seed
 * decrypted from the wallet account with a pin, verify the signature, and hand the transaction to
 * broadcastTransaction. That method checks the node's mode before validating and relaying.
 * Outcomes reach callers as Gson JsonObjects, where a present "error" property marks failure.
 */
package anne.AnneWallet;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GhostTab;
import anne.crypto.Crypto;
import anne.crypto.EncryptedData;
import anne.db.tables.records.NarrRecord;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.childrelons.ASDFChildTriggerTx;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.tx.tx.selfrelons.ASDFSelfTriggerTx;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.utils.ASDF2;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.JsonHelper;
import anne.utils.NuMinerRace;
import anne.utils.NuMinerRaceHelper;
import anne.utils.PayDataTools;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Appendix;
import brs.Attachment;
import brs.Blockchain;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionProcessor;
import brs.TransactionType;
import brs.db.sql.SqlTransactionDb;
import brs.services.AccountService;
import brs.services.TransactionService;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANNODE_TRANSACTIONS {
    /**
     * Every service is captured once in the constructor, so an instance keeps whatever the ANNE
     * and network-parameter accessors returned at that moment.
     */
    private final AccountService acctService;
    private final BlockchainProcessorImpl BPI;
    /**
     * Singleton network parameters, used for the account service here and for the bricked-node
     * check in broadcastTransaction.
     */
    private final NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    private final TransactionProcessor transactionProcessor;
    private final TransactionService transactionService;

    private static final Logger logger = LoggerFactory.getLogger(ANNODE_TRANSACTIONS.class);

    public ANNODE_TRANSACTIONS() {
        acctService = npab.getAcccountService();
        BPI = ANNE.getBlockchainProcessor();
        transactionProcessor = ANNE.getTransactionProcessor();
        transactionService = ANNE.getTransactionService();
    }

    /**
     * Builds an unsigned type-3 self relon from the wallet's own nid with a fixed relation nid,
     * to_type 1 and the file nid rendered as an unsigned decimal string. The amount is
     * Consts.ANNIES_SELF_RELON and the mining fee is 100. Because TT is null, buildSelfRelon picks
     * the transaction type itself.
     */
    public Transaction makePrimaryImgTransaction(WalletAcct activeWa, Long file_nid) {
        Long primary_img_nid = Conversions.getSignedLong("7776249509320308559");
        return buildSelfRelon(activeWa, (byte) 3, primary_img_nid, (byte) 1, Conversions.getUnsignedString(file_nid), Consts.ANNIES_SELF_RELON.intValue(), 100, null, null);

    }


    /**
     * Accepts only the class or inst relation. It builds a type-7 self relon with
     * MakeKeylessNeuronTx, signs it with the raw seed and broadcasts it with extras. It returns
     * the from_nid of the first extra output record, or null on any failure. The method is
     * synchronized on the instance, so concurrent callers build and broadcast one at a time.
     */
    synchronized public Long makeKeylessNeuronFull(WalletAcct wa, String seed, Long reln, String to) {
        if (!reln.equals(Consts.NID_CLASS) && !reln.equals(Consts.NID_INST)) {
            CDEBUG.printf(CDEBUG.RED, "reln of keyless neuron initial tx must be class or inst");
            return null;
        }


        // Passing MakeKeylessNeuronTx explicitly means the ASDF reroute check in buildSelfRelon
        // cannot replace the transaction type.
        Transaction transactionMAKE = buildSelfRelon(wa, (byte) 7, reln, (byte) 1, to, Consts.ANNNIES_KEYLESS.intValue(), 100, MakeKeylessNeuronTx.INSTANCE, null);


        if (transactionMAKE == null) {
            CDEBUG.printf(CDEBUG.RED, "problem building self relon transaction");
            return null;
        }
        // Signing sets the signature on the transaction in place; the verification below checks
        // that the seed produced a valid one.
        transactionMAKE.sign(seed);


        JsonObject resultObj = null;
        if (transactionMAKE.verifySignature()) {
            CDEBUG.printf(CDEBUG.GREEN, "signature is good");
            try {
                // Extras are requested so that broadcastTransaction runs validateWithChase and
                // adds "extra_outs", the only place the new nid is read from.
                resultObj = (JsonObject) this.broadcastTransaction(transactionMAKE, true);
                CDEBUG.printf(CDEBUG.GREEN, "send came back");
            } catch (LegacyException e) {
                CDEBUG.printf(CDEBUG.RED, "signing failed");
                return null;
            }


            // Pauses 300 ms after broadcasting before reading the result; an interruption only
            // shortens the wait.
            try {
                java.lang.Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            // A response without "error" counts as success. Without "extra_outs" the method still
            // falls through to null.
            if (resultObj != null && resultObj.get("error") == null) {

                if (resultObj.get("extra_outs") != null) {
                    com.google.gson.JsonArray extra_outs = JSON.getAsJsonArray(resultObj.get("extra_outs"));

                    // Only the first output record is read; any further records in the array are
                    // ignored.
                    JsonObject jorelon = extra_outs.get(0).getAsJsonObject();
                    Long new_nid = Conversions.getAsLongFromJSON(jorelon, "from_nid");

                    CDEBUG.printf(CDEBUG.CYAN, "new_new:" + new_nid);
                    return new_nid;

                }
            }

        } else {
            CDEBUG.printf(CDEBUG.RED, "singature is invalid");
        }
        return null;

    }


    /**
     * Rejects a null account, pin, relation or target with an error object. It then builds a
     * type-7 self relon using MakeGlobalTx, Consts.ANNIES_GLOBALNEURON and a fee of 100, signs and
     * sends it with extras, and waits one second before returning the broadcast result. An
     * interruption during that wait returns null instead of the result.
     */
    public JsonObject makeGlobalNewNeuron(Boolean usePrimary, WalletAcct sendingAcct, String pin, Long reln, byte to_type, String to) {

        if (sendingAcct == null || pin == null || reln == null || to == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "missing data passed to makeglobalNewNeuron.");
            return jo;

        }
        Transaction transactionMAKE = buildSelfRelon(sendingAcct, (byte) 7, reln, to_type, to, Consts.ANNIES_GLOBALNEURON.intValue(), 100, MakeGlobalTx.INSTANCE, null);


        if (transactionMAKE != null) {


            JsonObject jo = signAndSendTX(usePrimary, sendingAcct, pin, transactionMAKE, true);
            try {
                Thread.sleep(1000);
                return jo;
            } catch (InterruptedException e) {

                return null;
            }


        } else {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "error in tx build.");
            return jo;
        }

    }

    /**
     * Signs and broadcasts one transaction. It never throws: a null transaction, a non-live node,
     * a bad signature or a LegacyException from broadcast all become an object with "error".
     * usePrimary selects the node secret; otherwise the wallet's encrypted seed is decrypted with
     * the pin. doExtras is passed straight to broadcastTransaction.
     */
    public JsonObject signAndSendTX(Boolean usePrimary, WalletAcct sendingAcct, String pin, Transaction transaction, Boolean doExtras) {
        if (transaction == null) {
            CDEBUG.printf(CDEBUG.RED, "transaction is null, NOT SENT");
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "a problem has occured with the transaction.");
            return jo;

        }


        // Checked before signing so no signing work is done on a node that is not live.
        // broadcastTransaction repeats a similar check through canBroadcast.
        if (!ANNE.getBlockchainProcessor().isLive()) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "annode is not in live mode.");
            return jo;
        }


        if (usePrimary) {

            transaction.sign(NetworkParametersAnneBase.getInstance().getNodeSecret());
            if (transaction.verifySignature()) {
                CDEBUG.printf(CDEBUG.GREEN, "signature is good");
                JsonObject jo = null;

                try {
                    jo = (JsonObject) broadcastTransaction(transaction, doExtras);
                    CDEBUG.printf(CDEBUG.GREEN, "send came back");
                    return jo;
                } catch (LegacyException e) {
                    jo = new JsonObject();
                    jo.addProperty("error", "brodcast failed.");
                    return jo;
                }


            } else {
                CDEBUG.printf(CDEBUG.RED, "signature w/ primary account is bad!");
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "signature w/ primary account is bad!.");
                return jo;

            }


        } else {

            // The plain seed is produced only for this call, from the wallet's ESEED and the
            // caller's pin.
            String signing_seed = NetworkParametersAnneBase.getInstance().decryptEphemeralOS_data_hex(pin, sendingAcct.getESEED());
            transaction.sign(signing_seed);


            if (transaction.verifySignature()) {
                CDEBUG.printf(CDEBUG.GREEN, "signature is good");
                try {
                    JsonObject jo = (JsonObject) broadcastTransaction(transaction, doExtras);
                    CDEBUG.printf(CDEBUG.GREEN, "send came back");
                    System.out.println(jo);
                    return jo;
                } catch (LegacyException e) {
                    JsonObject jo = new JsonObject();
                    jo.addProperty("error", "signature is bad.");
                    return jo;

                }


            } else {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "signature is bad.");
                return jo;
            }
        }

    }


    /**
     * Chooses the signing secret, either the node secret or the active wallet's ESEED decrypted
     * with the pin, and delegates to the secret-based overload. The object built here is returned
     * only on the not-live path, as an empty "txs" array plus "error".
     */
    public JsonObject signAndSendTXs(Boolean usePrimary, WalletAcct active_wa, String pin, ArrayList<Transaction> transactions, WalletAcct sendingAcct) {
        JsonArray ja = new JsonArray();
        JsonObject response = new JsonObject();
        response.add("txs", ja);

        if (!ANNE.getBlockchainProcessor().isLive()) {
            response.addProperty("error", "ANNODE is not in live mode.");
            return response;
        }


        String secret = null;

        if (usePrimary) {
            CDEBUG.printf(CDEBUG.GREEN, "using primary node secret to sign this TX");
            secret = NetworkParametersAnneBase.getInstance().getNodeSecret();

        } else {
            CDEBUG.printf(CDEBUG.GREEN, "extracting secret from managed sub-acct to sign this TX");
            secret = NetworkParametersAnneBase.getInstance().decryptEphemeralOS_data_hex(pin, active_wa.getESEED());

        }

        return signAndSendTXs(secret, transactions);
    }


    /**
     * Works in two passes: first every transaction is signed and verified, then each is broadcast
     * without extras and its response is appended to "txs". Because all signatures are checked
     * first, one bad signature means nothing is broadcast. A thrown LegacyException during the
     * second pass stops the loop after earlier transactions were already sent. Rejections that
     * broadcastTransaction reports as JSON stay inside the array and do not stop the loop.
     */
    public JsonObject signAndSendTXs(String secret, ArrayList<Transaction> transactions) {

        JsonObject response = new JsonObject();
        if (secret == null) {
            response.addProperty("error", "no secret provided.");
            return response;
        }


        if (transactions == null || transactions.size() == 0) {
            response.addProperty("error", "no transactions to sign.");
            return response;
        }


        JsonArray ja = new JsonArray();
        response.add("txs", ja);


        // Example: for three transactions where the second fails verification, the response
        // carries "error" and an empty "txs", and none is broadcast.
        for (Transaction T : transactions) {
            T.sign(secret);
            if (!T.verifySignature()) {
                response.addProperty("error", "a signature was bad.");
                return response;
            }
        }


        // Extras are off here, so each transaction goes through plain validate rather than
        // validateWithChase.
        for (Transaction TT : transactions) {
            JsonObject jo = null;
            try {
                jo = (JsonObject) broadcastTransaction(TT, false);
                ja.add(jo);
            } catch (LegacyException e) {
                response.addProperty("error", "broadcast failed.");
                return response;
            }
        }
        return response;

    }
    /**
     * Single-transaction form of the secret-based path. On a failed verification it logs the
     * produced signature in hex before returning the error object.
     */
    public JsonObject signAndSendTX(String secret, Transaction transaction) {
        JsonObject response = new JsonObject();
        if (secret == null) {
            response.addProperty("error", "no secret provided.");
            return response;
        }


        if (transaction == null) {
            response.addProperty("error", "no transaction to sign.");
            return response;
        }
        transaction.sign(secret);

        // The signature is read back only for the log line; the caller gets just the generic
        // error.
        if (!transaction.verifySignature()) {
            byte[] sigBytes = transaction.getSignature();
            String hexSig = Conversions.bytesToHex(sigBytes);
            logger.warn("hex sig sucks {}", hexSig);
            response.addProperty("error", "a signature was bad.");
            return response;
        }

        try {

            logger.info("(signAndSendTx) broadcasting {}", transaction.getId());
            return (JsonObject) broadcastTransaction(transaction, false);
        } catch (LegacyException e) {
            response.addProperty("error", "broadcast failed.");
            return response;
        }

    }

    /**
     * Returns null when the source nid, wallet, relation or target is missing, or when building
     * throws. The relation nid chooses who is paid and the ASDF check chooses the transaction
     * type. The result is unsigned and must still go through one of the signAndSendTX methods.
     */
    public Transaction buildChildRelon(WalletAcct active_wa, Long from_nid, byte type, Long reln_nid, byte to_type, String to, Long amountAnnies, long feeAnnies) {


        if (from_nid == null) {
            return null;
        }
        if (active_wa == null) {
            return null;
        }

        if (reln_nid == null || to == null) {
            return null;
        }

        Collection<Map.Entry<String, Long>> recipients_manual = null;


        // Square-up ghost relons pay the fixed GhostTab.SQUARE_UP_CHAIN_TX_FEE to the numestone
        // fund, whatever amountAnnies is.
        if (reln_nid.equals(GHOSTDBManager.NID_SQUARE_UP_GHOST)) {
            System.out.println("paying NUMESTONE FUND w/ fee of " + GhostTab.SQUARE_UP_CHAIN_TX_FEE);
            recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMESTONE_FUND, GhostTab.SQUARE_UP_CHAIN_TX_FEE);
        } else if (reln_nid.equals(GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP)) {


            logger.info("IOU square-up override, no fire free paid.  Only pure annies.");
            // For IOU square-up the mining fee argument is overwritten with 0, and the whole
            // amountAnnies goes to the account parsed from to.
            feeAnnies = 0L;
            Long toA = Conversions.getSignedLong(to);
            recipients_manual = PayDataTools.payAcct(toA, amountAnnies);
        } else {
            // All other relations get their recipient list from PayDataTools, keyed by the
            // wallet's nid, the source nid and the relon fields.
            recipients_manual = PayDataTools.buildChildRelonRecipients(active_wa.nid, from_nid, type, reln_nid, to_type, to, amountAnnies);


        }


        // The reroute decision depends only on the source nid and relation. Unlike buildSelfRelon,
        // there is no caller override of the type here.
        Boolean bREROUTE = ASDF2.checkForASDFTriggerReroute_SOLO(from_nid, reln_nid);


        TransactionType TTINSTANCE = null;

        if (bREROUTE) {
            TTINSTANCE = ASDFChildTriggerTx.INSTANCE;
        } else {
            TTINSTANCE = ChildRelonTx.INSTANCE;
        }

        try {
            // The flathexi field of the attachment is always 0 from this builder.
            int flathexi = 0;
            ChildRelonAttachment childRelon = new ChildRelonAttachment(from_nid, type, reln_nid, to_type, to,
                    flathexi, recipients_manual, ANNE.getBlockchain().getHeight(), TTINSTANCE);
            System.out.println("amountAnnies:" + amountAnnies + " feeAnnies:" + feeAnnies);

            // No recipient id is passed, so payouts exist only in the attachment's recipient list.
            return sendAnneRelon(active_wa.getAcct(), amountAnnies, feeAnnies, childRelon, null);
        } catch (LegacyException.NotValidException e) {
            e.printStackTrace();
        } catch (LegacyException e) {
            e.printStackTrace();
        }
        return null;


    }


    /**
     * Returns null when an amount rule fails or building throws. The payment branches below apply
     * only to type 7 with a positive annies value, except the IOU square-up branch, which has no
     * such condition. A non-null TT overrides the ASDF reroute.
     */
    public Transaction buildSelfRelon(WalletAcct active_wa, byte type, Long reln, byte to_type, String to, long annies, long feeAnnies, TransactionType TT, String referenced_full_hash) {


        Collection<Map.Entry<String, Long>> recipients_manual = null;


        // A direct annies relation pays the whole annies amount to the account whose nid is given
        // in to.
        if (reln.longValue() == Consts.NID_ANNIES.longValue() && annies > 0 && type == 7) {
            Long toA = Conversions.getSignedLong(to);
            recipients_manual = PayDataTools.payAcct(toA, annies);


        } else if (reln.longValue() == Consts.NID_NUMINER_ENTRY.longValue() && annies > 0 && type == 7) {

            // The inclusive bounds match the printed message at 100 annies per annecoin: 1,000,000
            // gives 10,000 and 1,000,010 gives 10,000.1. A value of 1,000,011 returns null.
            if (annies >= 1000000 && annies <= 1000010) {
                recipients_manual = PayDataTools.payAcct(Consts.NID_NUMBER_MINING_FUND, annies);
            } else {
                System.out.println("Numiner entry must be 10,000-10,000.1 annecoins.  No fire fee is paid out. (this was " + annies + ")");
                return null;
            }


        } else if (reln.longValue() == Consts2.NID_NUMINER_RACE_ENTRY.longValue() && annies > 0 && type == 7) {


            // Race entry needs at least 1,000,000 annies, a target that parses to a nid, a target
            // that is a valid race parent, and an entry that NuMinerRaceHelper accepts for this
            // sender. Any failure returns null.
            if (annies < 1000000) {
                System.out.println("Minimum Numiner race entries are 10,000 annecoins.");

                return null;
            }


            Long toA = Conversions.getSignedLong(to);
            if (toA == null) {
                System.out.println("to of this relon must be the neuron of the race you wish to enter..");
                return null;
            }


            if (!NuMinerRaceHelper.isValidRaceClassParent(toA)) {
                System.out.println("This relon is only valid when pointing to a NUMINER RACE NEURON of LIMITED or OPEN.");
                return null;
            }


            // Validation is per sender nid, so the same wallet may be refused for a race it cannot
            // enter.
            NuMinerRace theRace = NuMinerRaceHelper.validateRaceEntry(active_wa.nid, toA, annies);
            if (theRace == null) {
                System.out.println("not a valid numimer race entry.");
                return null;
            }


            // The entry amount is paid to the race neuron's own nid, not to a fund.
            recipients_manual = PayDataTools.payAcct(toA, annies);


        } else if (reln.longValue() == Consts2.NID_NUMINER_RACETYPE_LIMITED.longValue() && annies > 0 && type == 7) {


            // LIMITED and OPEN race creation share one rule: at least 1,000,000 annies goes to the
            // race fund and is logged through numinerLog. The local npab is the same singleton as
            // the field.
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            if (annies >= 1000000) {
                recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, annies);
                npab.numinerLog("(NUMINERRACE) api -- putting annies " + annies + " into race fund for new LIMITED RACE neuron");
            } else {
                System.out.println("Minimum Numiner race entries are 10,000 annecoins.");

                return null;
            }


        } else if (reln.longValue() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() && annies > 0 && type == 7) {


            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            if (annies >= 1000000) {
                recipients_manual = PayDataTools.payAcct(Consts2.NID_NUMINER_RACE_FUND, annies);
                npab.numinerLog("(NUMINERRACE) api -- putting annies " + annies + " into race fund for new OPEN RACE neuron");
            } else {
                System.out.println("Minimum Numiner race entries are 10,000 annecoins.");

                return null;
            }


        } else if (reln.longValue() == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue()) {
            // No type or amount condition applies here, so an IOU square-up pays annies to the
            // parsed account even when annies is 0.
            Long toA = Conversions.getSignedLong(to);
            recipients_manual = PayDataTools.payAcct(toA, annies);
        } else {
            // Default recipients are derived from the wallet's own nid, which also becomes the
            // relon's source.
            recipients_manual = PayDataTools.buildSelfRelonRecipients(active_wa.nid, type, reln, to_type, to, annies);

        }


        // Computed on every call but used only when the caller passed no transaction type.
        Boolean bREROUTE = ASDF2.checkForASDFTriggerReroute_SOLO(active_wa.nid, reln);


        TransactionType TTINSTANCE = TT;

        if (TTINSTANCE == null) {
            if (bREROUTE) {
                System.out.println("reroute to ASDF Trigger pattern");
                TTINSTANCE = ASDFSelfTriggerTx.INSTANCE;

            } else {
                TTINSTANCE = SelfRelonTx.INSTANCE;
            }


        }
        try {
            // The relon's source is always the wallet's nid, and the current chain height is
            // recorded in the attachment.
            SelfRelonAttachment relon = new SelfRelonAttachment(active_wa.nid, type, reln, to_type, to, recipients_manual, ANNE.getBlockchain().getHeight(), TTINSTANCE);

            // The referenced full hash, which may be null, is forwarded to the transaction
            // builder.
            return sendAnneRelon(active_wa.getAcct(), annies, feeAnnies, relon, referenced_full_hash);
        } catch (LegacyException.NotValidException e) {
            e.printStackTrace();
            return null;
        } catch (LegacyException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Builds an unsigned ordinary payment that carries recipientPubKeyValue. If the recipient
     * account exists, its key must match; if it does not, a public-key announcement is attached.
     * Returns null for a null sender or any build failure.
     */
    public Transaction sendAnne_onboard(Account senderAccount, Long recipientId, long amountANNIES, long miningFeeANNIES, String recipientPubKeyValue, String msg, String encryptedMessageData, String encryptedNonceData) {
        if (senderAccount == null) {

            return null;
        }

        Transaction transaction = null;

        try {
            transaction = createTransaction_FROM_ANNODE(senderAccount, senderAccount.getPublicKey(), recipientId, amountANNIES, miningFeeANNIES,
                    Attachment.ORDINARY_PAYMENT, null, null, recipientPubKeyValue, msg, encryptedMessageData, encryptedNonceData);
        } catch (LegacyException e) {
            CDEBUG.printf(CDEBUG.RED, "ERROR IN SEND ANNE");
            e.printStackTrace();
            return null;
        }


        // A null here means createTransaction_FROM_ANNODE refused the recipient, message or
        // validation, and the reason has already been printed.
        if (transaction == null) {
            return null;
        }


        return transaction;
    }

    /**
     * Builds an unsigned ordinary payment with no key announcement, so the recipient must already
     * exist and hold a key unless it is the identity fund or annorg. senderAccount must be
     * non-null because its public key is read directly.
     */
    public Transaction sendAnne(Account senderAccount, Long recipientId, long amountANNIES, long miningFeeANNIES, String msg, String encryptedMessageData, String encryptedNonceData) {


        if (msg != null) {
            CDEBUG.printf(CDEBUG.CYAN, msg);
        } else {
            CDEBUG.printf(CDEBUG.CYAN, "no msg provided");
        }

        Transaction transaction = null;

        try {
            transaction = createTransaction_FROM_ANNODE(senderAccount, senderAccount.getPublicKey(), recipientId, amountANNIES, miningFeeANNIES,
                    Attachment.ORDINARY_PAYMENT, null, null, null, msg, encryptedMessageData, encryptedNonceData);
        } catch (LegacyException e) {
            CDEBUG.printf(CDEBUG.RED, "ERROR IN SEND ANNE");
            e.printStackTrace();
            return null;
        }


        if (transaction == null) {
            return null;
        }


        return transaction;
    }


    /**
     * Relons have no recipient id and no message appendices; everything rides in the attachment.
     * LegacyException from building propagates to the relon builders, which print it and return
     * null.
     */
    public Transaction sendAnneRelon(Account senderAccount, Long amountANNIES, Long miningFeeANNIES, Attachment attachment, String referenced_full_hash) throws LegacyException {
        logger.info("sendAnneRelon sender {} amountANNIES {} fee {}", senderAccount.getId(), amountANNIES, miningFeeANNIES);
        Transaction transaction = null;


        transaction = createTransaction_FROM_ANNODE(senderAccount, senderAccount.getPublicKey(), null, amountANNIES, miningFeeANNIES,
                attachment, referenced_full_hash, null, null, null, null, null);
        return transaction;
    }


    /**
     * Assembles and validates an unsigned transaction. It returns null when the message or
     * recipient rules fail or validation rejects it. Order matters: appendices are prepared first,
     * the builder is configured next, and validation runs last, so no invalid transaction leaves
     * this method.
     */
    private Transaction createTransaction_FROM_ANNODE(Account senderAccount, byte[] senderPublicKey, Long recipientId, long amountANNIES, Long miningFeeANNIES,
                                                      Attachment attachment, String referencedTransactionFullHash, String referencedTransactionId,
                                                      String recipientPubKeyValue, String messageValue, String encryptedMessageData, String encryptedNonceData)
            throws LegacyException {
        Blockchain blockchain = ANNE.getBlockchain();

        int blockchainHeight = blockchain.getHeight();
        // The same fixed deadline applies to every transaction built here.
        short deadline = 1440;

        Appendix.EncryptedMessage encryptedMessage = null;
        Appendix.Message message = null;
        // A message that fails to construct is logged and dropped, and the transaction is still
        // built without it.
        if (messageValue != null) {
            try {
                message = new Appendix.Message(messageValue, blockchainHeight);
            } catch (RuntimeException e) {
                CDEBUG.printf(CDEBUG.RED, "bad message");
            }
        } else if (attachment == Attachment.ARBITRARY_MESSAGE) {
            message = new Appendix.Message(new byte[0], blockchainHeight);
        }

        Appendix.PublicKeyAnnouncement publicKeyAnnouncement = null;

        // Empty strings become null, so "" is treated the same as an absent half of the encrypted
        // pair.
        String data = Convert.emptyToNull(encryptedMessageData);
        String nonce = Convert.emptyToNull(encryptedNonceData);


        // When a key is supplied, a recipient that exists is only checked against it, and one that
        // does not exist is onboarded with that key.
        if (recipientPubKeyValue != null) {
            if (recipientId == null) {
                CDEBUG.printf(CDEBUG.RED, "bad message");
                return null;
            }
            Account recipientAcct = this.acctService.getAccount(recipientId);
            if (recipientAcct != null) {

                // An existing account without a key is refused here rather than given the supplied
                // key.
                if (recipientAcct.hasNullPubKey()) {
                    CDEBUG.printf(CDEBUG.RED, "incorrect ammount");
                    return null;
                }


                // A mismatched key is refused, so this path can never replace an account's
                // existing key.
                if (!recipientAcct.pubKeysMatch(recipientPubKeyValue)) {
                    CDEBUG.printf(CDEBUG.RED, "illegal attempt to update keyless neuron's key");
                    return null;

                }

                byte[] dataBytes = Conversions.hexToBytes(data);
                byte[] nonceBytes = Conversions.hexToBytes(nonce);


                // Both parts replace any plain message with an encrypted one; exactly one part is
                // rejected with null.
                if (data != null && nonce != null) {
                    CDEBUG.printf3(CDEBUG.CYAN, "sending encrypted message", CDEBUG.YELLOW, "from " + senderAccount.id, CDEBUG.GREEN, " to " + recipientAcct.id);
                    EncryptedData encryptedData = new EncryptedData(dataBytes, nonceBytes);
                    if (encryptedData != null) {
                        encryptedMessage = new Appendix.EncryptedMessage(encryptedData, true, blockchainHeight);
                        message = null;
                    }
                } else if (data != null || nonce != null) {
                    CDEBUG.printf(CDEBUG.RED, "bad encrypted message");
                    return null;
                }


            } else {
                // For a new account, an incomplete encrypted pair is ignored rather than rejected,
                // unlike the existing-account branch.
                CDEBUG.printf(CDEBUG.GREEN, "onboarding new user with pubKey " + recipientPubKeyValue);


                if (data != null && nonce != null) {
                    byte[] dataBytes = Conversions.hexToBytes(data);
                    byte[] nonceBytes = Conversions.hexToBytes(nonce);
                    EncryptedData encryptedData = new EncryptedData(dataBytes, nonceBytes);
                    if (encryptedData != null) {
                        encryptedMessage = new Appendix.EncryptedMessage(encryptedData, true, blockchainHeight);
                        message = null;
                    }
                }
                // The announcement carries the parsed hex key so the new account receives it when
                // the transaction is applied.
                publicKeyAnnouncement = new Appendix.PublicKeyAnnouncement(Convert.parseHexString(recipientPubKeyValue), blockchainHeight);
            }

        } else if (recipientId != null) {
            // Without a supplied key, the recipient must already be a known account.
            Account recipientAcct = this.acctService.getAccount(recipientId);

            if (recipientAcct == null) {
                CDEBUG.printf(CDEBUG.RED, "unknown acct " + recipientId + " with no provided pubKey");
                return null;
            }

            // Keyless accounts cannot receive direct payments, with the identity fund or annorg as
            // the only exceptions.
            if (!recipientAcct.hasNonZeroPubKeyBytes() && !DBHelper.isIdentityFundOrAnnorg(recipientAcct.getId())) {
                CDEBUG.printf(CDEBUG.RED, "WTF cannot send funds to directly to keyless neuron " + recipientId);
                return null;
            }


            // Here, too, the encrypted message replaces the plain one only when both data and
            // nonce are present.
            if (data != null && nonce != null) {
                byte[] dataBytes = Conversions.hexToBytes(data);
                byte[] nonceBytes = Conversions.hexToBytes(nonce);
                EncryptedData encryptedData = new EncryptedData(dataBytes, nonceBytes);
                if (encryptedData != null) {
                    encryptedMessage = new Appendix.EncryptedMessage(encryptedData, true, blockchainHeight);
                    message = null;
                }
            }


        }


        try {
            logger.info("audit builder amountANNIES {} miningFeeANNIES {}", amountANNIES, miningFeeANNIES);

            // The referenced full hash is set even when null.
            Transaction.Builder builder = this.transactionProcessor.newTransactionBuilder(senderPublicKey, amountANNIES, miningFeeANNIES, deadline, attachment).referencedTransactionFullHash(referencedTransactionFullHash);
            // The recipient is set only when the attachment's type has one; relons pass null.
            if (attachment.getTransactionType().hasRecipient()) {
                builder.recipientId(recipientId);
            }

            if (encryptedMessage != null) {
                builder.encryptedMessage(encryptedMessage);
            }

            if (message != null) {
                builder.message(message);
            }

            if (publicKeyAnnouncement != null) {
                builder.publicKeyAnnouncement(publicKeyAnnouncement);
            }


            Transaction transaction = builder.build();
            logger.info("validate TRANSACTION created by THIS ANNODE");
            // NotYetEnabled and other validation failures are logged and yield null. Other
            // LegacyExceptions propagate to the caller.
            this.transactionService.validate(transaction);

            return transaction;
        } catch (LegacyException.NotYetEnabledException e) {
            e.printStackTrace();
            CDEBUG.printf(CDEBUG.RED, "something went wrong");

        } catch (LegacyException.ValidationException e) {
            String errro_msg = e.getMessage();
            CDEBUG.printf(CDEBUG.RED, errro_msg);
        }
        return null;
    }

    public static String NEW_PUB_KEY = "new_pub_key";
    public static String NEW_NID = "new_nid";

    //send to anne blockchain
    public JsonElement broadcastTransaction(Transaction transaction, Boolean bWITHEXTRAS) throws LegacyException {

        // The response object is filled in and always returned as a JsonObject. Three gates each
        // return an error object before any validation: the mempool property is off, the node is
        // bricked, or the processor cannot broadcast. Only after these is the transaction
        // validated and relayed.
        JsonObject response = new JsonObject();
        System.out.println("BROADCAST TRANSACTION");


        // The mempool setting is read from the property service on every call, so a change takes
        // effect on the next broadcast.
        if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
            AnneException e = new AnneException.ANNODE_MODE("The mempool of this annode is off.");
            response.addProperty("errorDescription", "This annode has MEMPOOL off. ");
            response.addProperty("errorCode", e.errorCode);
            response.addProperty("error", e.getMessage());
            return response;
        }

        if (npab.isBricked()) {
            AnneException e = new AnneException.BRICKED("This ANNODE is bricked.");
            // The message names the minimum version and activation height taken from the active
            // brick point.
            response.addProperty("errorDescription", "cannot broadcast, this annode is bricked due to min version required: " + npab.ACTIVE_BRICK_POINT.brickMinVersionStr + " at height=" + npab.ACTIVE_BRICK_POINT.activationBlock);
            response.addProperty("errorCode", e.errorCode);
            response.addProperty("error", e.getMessage());
            response.addProperty("errorRecourse", "upgrade to new annode version");

            return response;
        }

        if (!BPI.canBroadcast()) {
            AnneException e = new AnneException.ANNODE_MODE("This ANNODE is not in LIVE mode and cannot broadcast new Transactions right now.");
            System.out.println("ANNODE CAN'T BROADCAST.  NOT IN LIVE MODE");
            response.addProperty("errorCode", e.errorCode);
            response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
            response.addProperty("error", e.getMessage());
            response.addProperty("errorRecourse", "retry");
            return response;
        }
        try {

            // Height is captured before validation and reported as "block_height".
            int h = ANNE.getBlockchain().getHeight();


            if (bWITHEXTRAS) {
                // validateWithChase both validates the transaction and returns the extra relon
                // records, so a rejected transaction throws before broadcast is reached.
                Collection<NarrRecord> extra_outs = transactionService.validateWithChase(transaction);
                response.addProperty("numberPeersSentTo", transactionProcessor.broadcast(transaction));
                response.addProperty("transaction", transaction.getStringId());
                response.addProperty("fullHash", transaction.getFullHash());
                response.addProperty("broadcasted", true);
                response.addProperty("block_height", h);

                if (extra_outs != null && extra_outs.size() > 0) {
                    // The records are attached through JsonHelper; makeKeylessNeuronFull reads
                    // them back as "extra_outs".
                    JsonHelper.appendRelonObjs(response, extra_outs, true);
                }


            } else {
                logger.info("validate SIGNED TX {} before broadcast", transaction.getId());
                // Without extras, plain validation still runs before relaying, so an invalid
                // transaction is never sent to peers.
                transactionService.validate(transaction);
                response.addProperty("numberPeersSentTo", transactionProcessor.broadcast(transaction));
                response.addProperty("transaction", transaction.getStringId());
                response.addProperty("fullHash", transaction.getFullHash());
                response.addProperty("broadcasted", true);
                response.addProperty("block_height", h);

            }

        } catch (AnneException e) {

            response.addProperty("errorCode", e.errorCode);
            response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
            response.addProperty("error", e.getMessage());
        } catch (LegacyException.ValidationException | RuntimeException e) {
            response.addProperty("errorCode", 4);
            response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
            response.addProperty("error", e.getMessage());
        }
        return response;
    }

    /**
     * Renders a transaction as JSON. Which identity fields appear depends on its state. A signed
     * transaction gets signature, signatureHash (the SHA-256 of the signature), fullHash and id. A
     * type that is not signed gets fullHash and id. Otherwise the id appears only if one is
     * already assigned.
     */
    public static JsonObject unconfirmedTransaction(Transaction transaction) {
        JsonObject json = new JsonObject();
        json.addProperty("type", transaction.getType().getType());
        json.addProperty("subtype", transaction.getType().getSubtype());

        json.addProperty("timestamp", transaction.getTimestamp());
        json.addProperty("deadline", transaction.getDeadline());

        json.addProperty("senderPublicKey", Convert.toHexString(transaction.getSenderPublicKey()));
        // A recipient id of 0 means there is no recipient, so the field is omitted.
        if (transaction.getRecipientId() != 0) {
            putAccount(json, "recipient", transaction.getRecipientId());
        }


        json.addProperty("amountANNIES", String.valueOf(transaction.getAmountANNIES()));

        json.addProperty("feeANNIES", String.valueOf(transaction.getFeeANNIES()));
        if (transaction.getReferencedTransactionFullHash() != null) {
            json.addProperty("referencedTransactionFullHash", transaction.getReferencedTransactionFullHash());
        }
        // emptyToNull turns an empty signature array into null, so an unsigned transaction falls
        // through to the later branches.
        byte[] signature = Convert.emptyToNull(transaction.getSignature());
        if (signature != null) {
            json.addProperty("signature", Convert.toHexString(signature));
            json.addProperty("signatureHash", Convert.toHexString(Crypto.sha256().digest(signature)));
            json.addProperty("fullHash", transaction.getFullHash());
            json.addProperty("transaction", transaction.getStringId());
        } else if (!transaction.getType().isSigned()) {
            json.addProperty("fullHash", transaction.getFullHash());
            json.addProperty("transaction", transaction.getStringId());
        } else if (transaction.hasId()) {
            json.addProperty("transaction", transaction.getStringId());
        }


        JsonObject attachmentJSON = new JsonObject();
        // All appendages are merged into one "attachment" object, which is omitted when the merge
        // yields nothing.
        for (Appendix appendage : transaction.getAppendages()) {
            JSON.addAll(attachmentJSON, appendage.getJsonObject());
        }
        if (attachmentJSON.size() > 0) {
            json.add("attachment", attachmentJSON);
        }
        // Attachment bytes come from the SQL transaction store's serialiser and are hex-encoded
        // when present.
        byte[] attachmentBytes = SqlTransactionDb.getAttachmentBytes(transaction);
        if (attachmentBytes != null) {
            json.addProperty("attachmentBytes", Convert.toHexString(attachmentBytes));
        }
        putAccount(json, "sender", transaction.getSenderId());
        json.addProperty("height", transaction.getHeight());
        json.addProperty("version", transaction.getVersion());
        json.addProperty("ecBlockId", Convert.toUnsignedLong(transaction.getECBlockId()));
        json.addProperty("ecBlockHeight", transaction.getECBlockHeight());
        return json;
    }

    /**
     * Writes the account id twice: as an unsigned decimal under name, and in the RS form under
     * name plus "RS".
     */
    static void putAccount(JsonObject json, String name, long accountId) {
        json.addProperty(name, Convert.toUnsignedLong(accountId));
        json.addProperty(name + "RS", Convert.rsAccount(accountId));
    }


    public Transaction buildChildNameRelon(WalletAcct makerWalletAcct, Long NEW_NID, Long RELN_NID, String name) {
        // A name relon is type 1 with to_type 7, carrying 400 annies and a mining fee of 200.
        return buildChildRelon(makerWalletAcct, NEW_NID, (byte) 1, RELN_NID, (byte) 7, name, 400L, 200L);
    }

    public Transaction buildChildDesc(WalletAcct makerWalletAcct, Long NID, String desc) {
        // A description relon is type 0 on Consts.NID_DESC with to_type 8, carrying 400 annies and
        // a fee of 400.
        return buildChildRelon(makerWalletAcct, NID, (byte) 0, Consts.NID_DESC, (byte) 8, desc, 400L, 400L);
    }


    /**
     * Returns null when the fields are complete, or an object keyed "ERROR" in capitals, naming
     * the first missing field. To_type 1 requires TO_A; every other to_type requires TO_S.
     */
    public synchronized JsonObject standardPreCheck(Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A) {
        JsonObject errorJO = new JsonObject();
        if (NID == null) {
            errorJO.addProperty("ERROR", "missing from nid");
            return errorJO;

        }
        if (TYPE == null) {
            errorJO.addProperty("ERROR", "missing type");
            return errorJO;

        }
        if (RELN == null) {
            errorJO.addProperty("ERROR", "missing reln");
            return errorJO;

        }
        if (TO_TYPE == null) {
            errorJO.addProperty("ERROR", "missing to type");
            return errorJO;

        }

        if (TO_TYPE.equals((byte) 1)) {
            if (TO_A == null) {
                errorJO.addProperty("ERROR", "missing to_a with a to_type_anne relon");
                return errorJO;

            }
        } else {
            if (TO_S == null) {
                errorJO.addProperty("ERROR", "missing to to_s with a non to_type_anne relons");
                return errorJO;
            }
        }
        return null;
    }

    /**
     * A failed pre-check returns null rather than the check's error object. A build failure
     * returns an "error" object. Otherwise the transaction is signed with the raw seed and
     * broadcast without extras.
     */
    public synchronized JsonObject buildSignAndSendStandardChildRelon(String seed, WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A) {

        JsonObject JOERROR = standardPreCheck(NID, TYPE, RELN, TO_TYPE, TO_S, TO_A);
        if (JOERROR != null) {
            return null;
        }

        Transaction t1 = buildStandardChildRelon(makerWalletAcct, NID, TYPE, RELN, TO_TYPE, TO_S, TO_A);


        if (t1 == null) {
            JsonObject JOERROR2 = new JsonObject();
            JOERROR2.addProperty("error", "problem building tranasction");
            return JOERROR2;
        }


        return signAndSendTX(seed, t1);

    }

    /**
     * Same flow as the overload above, except ANNIES is added to the 400-annie base amount by the
     * private builder.
     */
    public synchronized JsonObject buildSignAndSendStandardChildRelon(String seed, WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A, Long ANNIES) {


        JsonObject JOERROR = standardPreCheck(NID, TYPE, RELN, TO_TYPE, TO_S, TO_A);
        if (JOERROR != null) {
            return null;
        }

        Transaction t1 = buildStandardChildRelon(makerWalletAcct, NID, TYPE, RELN, TO_TYPE, TO_S, TO_A, ANNIES);


        if (t1 == null) {
            JsonObject JOERROR2 = new JsonObject();
            JOERROR2.addProperty("error", "problem building tranasction");
            return JOERROR2;
        }


        return signAndSendTX(seed, t1);

    }


    /**
     * Self relon counterpart: the pre-check runs, buildStandardSelfRelon adds the base amount and
     * any ANNIES, and the referenced full hash passes through to the builder.
     */
    public synchronized JsonObject buildSignAndSendStandardSelfRelon(String seed, WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A, Long ANNIES, String referenced_full_hash) {


        JsonObject JOERROR = standardPreCheck(NID, TYPE, RELN, TO_TYPE, TO_S, TO_A);
        if (JOERROR != null) {
            return null;
        }

        Transaction t1 = buildStandardSelfRelon(makerWalletAcct, NID, TYPE, RELN, TO_TYPE, TO_S, TO_A, ANNIES, referenced_full_hash);


        if (t1 == null) {
            JsonObject JOERROR2 = new JsonObject();
            JOERROR2.addProperty("error", "problem building tranasction");
            return JOERROR2;
        }


        return signAndSendTX(seed, t1);

    }


    /**
     * TO_TYPE must be non-null, which the pre-check guarantees. For to_type 1 the nid TO_A is
     * rendered as an unsigned decimal string; otherwise TO_S is used as it is. The amount is fixed
     * at 400 and the fee comes from Consts.relonFee for the to_type.
     */
    synchronized private Transaction buildStandardChildRelon(WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A) {
        String to = null;


        if (TYPE == null) {
            return null;
        }


        if (TO_TYPE.equals((byte) 1)) {
            if (TO_A == null) {
                return null;
            }
            to = Conversions.getUnsignedString(TO_A);


        } else {
            to = TO_S;
        }


        return buildChildRelon(makerWalletAcct, NID, TYPE, RELN, TO_TYPE, to, Consts.ANNIES_CHILD_RELON.longValue(), Consts.relonFee(TO_TYPE));


    }

    synchronized private Transaction build_GHOST_TAB_SquareUp(WalletAcct makerWalletAcct, Long tab_account_nid, String sighex) {
        // Square-up is a type-7 child relon of the tab account with to_type 8 and the signature
        // hex as its target. buildChildRelon routes the square-up fee to the numestone fund.
        return buildChildRelon(makerWalletAcct, tab_account_nid, (byte) 7, GHOSTDBManager.NID_SQUARE_UP_GHOST, (byte) 8, sighex, GhostTab.SQUARE_UP_CHAIN_TX_FEE, Consts.relonFee((byte) 8));
    }


    /**
     * ANNIES must be non-null because it is unboxed in the amount sum. Example: ANNIES 1000 gives
     * an amount of 400 + 1000 = 1400. For the square-up ghost, ANNIES is zeroed and the amount
     * becomes the square-up fee alone.
     */
    synchronized private Transaction buildStandardChildRelon(WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A, Long ANNIES) {
        String to = null;


        if (TYPE == null) {
            return null;
        }


        if (TO_TYPE.equals((byte) 1)) {
            if (TO_A == null) {
                return null;
            }
            to = Conversions.getUnsignedString(TO_A);


        } else {
            to = TO_S;
        }


        Long fire_fee = Consts.ANNIES_CHILD_RELON.longValue();
        if (RELN.equals(GHOSTDBManager.NID_SQUARE_UP_GHOST)) {
            fire_fee = GhostTab.SQUARE_UP_CHAIN_TX_FEE;
            ANNIES = 0L;
        }
        // The mining fee still depends only on the to_type, whatever the amount is.
        return buildChildRelon(makerWalletAcct, NID, TYPE, RELN, TO_TYPE, to, fire_fee + ANNIES, Consts.relonFee(TO_TYPE));


    }


    /**
     * The base is 400 annies, or 0 for relations Consts2 marks as having no fire fee. ANNIES is
     * added when present. Example: ANNIES 500 on an ordinary relation gives 900; ANNIES 1,000,000
     * on a no-fire-fee relation gives exactly 1,000,000.
     */
    synchronized private Transaction buildStandardSelfRelon(WalletAcct makerWalletAcct, Long NID, Byte TYPE, Long RELN, Byte TO_TYPE, String TO_S, Long TO_A, Long ANNIES, String referenced_full_hash) {
        String to = null;


        if (TYPE == null) {
            return null;
        }


        if (TO_TYPE.equals((byte) 1)) {
            if (TO_A == null) {
                return null;
            }
            to = Conversions.getUnsignedString(TO_A);


        } else {
            to = TO_S;
        }


        Long total_annies = Consts.ANNIES_SELF_RELON.longValue();

        if  (Consts2.isNofireFee(RELN.longValue())) {
            logger.info("this internally crafted soon-to-be broadcast relon has NO fire fee");
            total_annies = 0L;
        }


        if (ANNIES != null) {
            total_annies = ANNIES + total_annies;
        }

        // Passing SelfRelonTx explicitly means the ASDF reroute in buildSelfRelon never applies on
        // this path.
        return buildSelfRelon(makerWalletAcct, TYPE, RELN, TO_TYPE, to, total_annies, Consts.relonFee(TO_TYPE), SelfRelonTx.INSTANCE, referenced_full_hash);


    }

}
