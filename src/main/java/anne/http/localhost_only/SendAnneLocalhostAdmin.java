/*
 * Handles a localhost-only admin request that sends an amount from a sender whose seed is held on
 * this node to a recipient address. A plain or encrypted message can go with it. processRequest
 * validates the recipient, amount and sender, loads the seed, then decides whether the recipient
 * must be onboarded with a public key. It builds the transaction through ANNODE_TRANSACTIONS,
 * signs it with the seed and verifies the signature. The transaction is broadcast only when
 * verification passes. Each failed check returns a JSON object with error or admin_error, except
 * where a called method throws LegacyException.
 */
package anne.http.localhost_only;

import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.utils.AddressUtils;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;
import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.LegacyException;
import brs.Transaction;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class SendAnneLocalhostAdmin extends CreateTransaction {
    private static final String ENCRYPT_PARAMETER = "encrypt";

    public SendAnneLocalhostAdmin(APITransactionManager apiTransactionManager) {
        // Registers under the localhost, account, transaction and creation tags; message is read
        // below, though it is not in this advertised list.
        super(new APITag[] {APITag.LOCALHOST_ONLY, APITag.ACCOUNTS, APITag.TRANSACTIONS, APITag.CREATE_TRANSACTION}, apiTransactionManager,  new String[]{"sender_nid", "recipient", "amountANNIES", ENCRYPT_PARAMETER});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
        // Checked before any parameter or seed is touched.
        if (!LOCALHOSTONLY.isLocalRequest(req)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("admin_error", "illegal attempt from non-localhost source");
            return jo;
        }

        CDEBUG.printf(CDEBUG.GREEN,"(SendAnneLocalhostAdmin) called locally");

        // The raw recipient parameter is only tested for presence; AddressUtils reads the request
        // itself to build the address.
        String rnid = req.getParameter("recipient");
        if (rnid == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "no recipient nid specified");
            jo.addProperty("status", "bad");
            return jo;
        }

        AnneAddress address = AddressUtils.fromRequestParameter(req);
        if (address == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "problem with .recipient");
            jo.addProperty("status", "bad");
            return jo;
        }

        Long recipientNid = address.getSignedLongId();
        // A zero id is refused as well as a missing one.
        if (recipientNid == null || recipientNid.equals(0L)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "problem with .recipient");
            jo.addProperty("status", "bad");
            return jo;
        }

        Long anniesToSend  = ParameterParser.getAmountANNIES(req);
        // A zero amount is refused.
        if (anniesToSend == null || anniesToSend.longValue() == 0) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "no anniesToSend specified");
            jo.addProperty("status", "bad");
            return jo;
        }

        //lets get all the params from the call, that will be the most readable way to parse this.

        //SENDER NID
        String snid = req.getParameter("sender_nid");
        if (snid == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "no sender nid specified");
            jo.addProperty("status", "bad");
            return jo;
        }

        Long senderNid  = Conversions.getSignedLong(snid);
        if (senderNid== null || senderNid.equals(0L)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "problem with .sender_nid");
            jo.addProperty("status", "bad");
            return jo;
        }


        // Both the encryption and onboarding decisions below test pubKeyBytes, so the key carried
        // by the address steers which path is taken.
        String pubKey = address.getPublicKeyString();
        byte[] pubKeyBytes = Convert.toBytes(pubKey);

        // The parsed id is turned back into its unsigned string, so the seed lookup uses that form
        // rather than the raw parameter.
        String nidlongstr = Conversions.getUnsignedString(senderNid);
        String seed=null;

//******* SENDER WILL FINALLY SIGN TRANSACTION W/PASSPHRASE THAT MUST EXIST OR ERROR ************

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        if (!npab.annodeHasSeed(nidlongstr)){
            JsonObject jo = new JsonObject();
            jo.addProperty("admin_error", "sender nid not in passphrases");
            return  jo;
        } else {
            seed = npab.getSeed(nidlongstr);
        }




        // An empty message counts as no message.
        String msg = Convert.emptyToNull(req.getParameter("message"));
        Boolean encrypt = false; //set it to false then check the user call
        if (req.getParameter(ENCRYPT_PARAMETER) != null) {
            String ecr =  req.getParameter(ENCRYPT_PARAMETER);
            // Only the exact string true enables encryption; any other value, including a
            // different letter case, leaves it off.
            if (ecr.equals("true")){encrypt= true;}
        }


        ANNODE_TRANSACTIONS AT = new ANNODE_TRANSACTIONS();


        AnneCrypto ac = AnneCrypto.getInstance();
        String encryptedData = null;
        String encryptedNonce = null;

        //WE GET (if exists) the account public key in the database
        Account recAcct = Account.getAccount(recipientNid);

        //encrypt only if asked AND a public key is known; the address's key is used, else the account's
        if (msg != null && encrypt && (pubKeyBytes != null || (recAcct != null && recAcct.getPublicKey() != null))) { //^^--- now we get the pubKey IF we are gonna use it to encrypt
            // Example: message hi with encrypt=true, an address without a key, and a recipient
            // account holding key K. K is used, and the data and nonce go out as hex. If neither
            // gives a key, nothing is encrypted here and encryptedData stays null.
            if (pubKeyBytes == null) { pubKeyBytes = recAcct.getPublicKey(); }

            EncryptedMessage em;



            boolean compress = true;
            // Encryption combines the sender's seed with the recipient key, with compression on.
            em = ac.encryptTextMessage(msg, seed, pubKeyBytes, compress);

            encryptedData = Conversions.bytesToHex(em.getData());
            encryptedNonce = Conversions.bytesToHex(em.getNonce());
        }

        Boolean bONBOARDING = false;
        // A recipient with no account, or one with no public key on record, is onboarded. In that
        // case pubKeyBytes must still be set, or the request ends with admin_error.
        if (recAcct == null || recAcct.getPublicKey() == null) {
            bONBOARDING = true;
            if (pubKeyBytes == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "must have pub key to onboard account.");
                return jo;
            }

        }



        // Looked up only after every check has passed, and handed as is to whichever builder runs.
        Account senderAcct = Account.getAccount(senderNid);

        //ONBOARDING
        Transaction transaction = null;
        if (bONBOARDING) {
            // Onboarding also passes the address's public key string, which the plain send does
            // not; both builders get the same 100L argument and the same message fields.
            transaction = AT.sendAnne_onboard(senderAcct, recipientNid, anniesToSend, 100L, pubKey, msg, encryptedData, encryptedNonce);
        } else { //ALREADY ONBOARDED
            transaction = AT.sendAnne(senderAcct, recipientNid, anniesToSend, 100L, msg, encryptedData, encryptedNonce);
        }


        // A null result from either builder ends the request before any signing.
        if (transaction == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("admin_error", "transaction could not be made.");
            return jo;
        }


        // Broadcast happens only when verifySignature accepts the signature just made with the
        // seed.
        transaction.sign(seed);
        boolean good = transaction.verifySignature();

        if (good) {
            CDEBUG.printf(CDEBUG.GREEN, "signature is good");
            try {
                // The second argument is false in this call. A LegacyException from the broadcast
                // is turned into admin_error rather than propagated.
                JsonObject jo = (JsonObject) AT.broadcastTransaction(transaction, false);
                CDEBUG.printf(CDEBUG.GREEN, "send came back good");

                return jo;
            } catch (LegacyException e) {
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "brodcast failed.");
                return jo;
            }



        } else {
            CDEBUG.printf(CDEBUG.RED, "signature w/ primary account is bad!");
            JsonObject jo = new JsonObject();
            jo.addProperty("admin_error", "signature w/ primary account is bad!.");
            return jo;

        }

    }

}
