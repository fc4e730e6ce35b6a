/*
 * Network parameters for the node: encryption helpers, GUI notifications and cycle arithmetic,
 * built on NetworkParametersBase. Encryption has two key modes. Methods without a nid use the
 * node's hex private key in nodePrivKey. The *ForNid methods look up a seed per nid through
 * getSeed and return null or "" when none exists. JSON payloads are serialized to strings before
 * encryption, and decryptJSONObj unpacks a hex envelope into decryptToJO, which parses the
 * plaintext back into a JsonObject. Cycle ("moonth") numbers come from block height in 21240-block
 * spans, and getMoonthBURN also records per-cycle statistics through mother on each cycle's first
 * block.
 */
package anne.net;

import anne.ANNE;
import anne.ANNEGUI;
import anne.BlockchainProcessorImpl;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.TheMother;

import normelia.crypto.AnneCrypto;
import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.Transaction;
import brs.http.ParameterException;
import brs.props.Prop;
import brs.util.Convert;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkParametersAnneBase extends NetworkParametersBase {
    private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

    private long nodeAccountId = 0L;

    /**
     * Cache for the node account id string; empty means not yet loaded, and getNodeAccountIdStr
     * fills it on first use.
     */
    public String nodeLongStr = "";
    private String nodePubKey = "";

    /**
     * Hex-encoded private key read by decryptByteArr(byte[],...), encryptString and
     * encryptString_JAVA_to_JS, which parse it with Convert.parseHexString on every call.
     */
    private String nodePrivKey = "";
    public byte[] pubKeyBytes = null;
    private TheMother mother = null;

    private ANNEGUI ptrToANNEGUI = null;
    public BlockchainProcessorImpl BPI = null;

    /**
     * Starts true, so metaGoodIn only takes its recovery branch after something else has set this
     * to false.
     */
    private Boolean bRUNTIME_INTERNET_ON = true;

    /**
     * On a good inbound event, clears an offline state: the GUI is told first, then
     * BPI.forceANNODEMODESYNC runs, so BPI must be set whenever the flag can be false. The
     * reset_last_sse_of_zero_gg call runs on every invocation, online or not.
     */
    public void metaGoodIn() {
        if (!bRUNTIME_INTERNET_ON) {
            logger.info("INTERNET BACK ON via metaGoodIn, we received a good in.");
            bRUNTIME_INTERNET_ON = true;
            if (ptrToANNEGUI != null) {
                ptrToANNEGUI.setInternetOn();
            }
            BPI.forceANNODEMODESYNC();
        }
        ANNE.getBlockchainProcessor().reset_last_sse_of_zero_gg();
    }


    /**
     * Forwards to the wallet only when both the GUI instance and its wallet exist; otherwise the
     * event is dropped without logging.
     */
    public void inbound_mempool_paymentTX(Long from_nid, Long to_a, Long annies) {
        if (ANNEGUI.getInstance() != null && ANNEGUI.getInstance().getWallet() != null) {
            ANNEGUI.getInstance().getWallet().inbound_mempool_paymentTX(from_nid, to_a, annies);
        }
    }

    public void inbound_confirmed_neuron_identity_neuron(Long from_nid) {
        if (ANNEGUI.getInstance() != null && ANNEGUI.getInstance().getWallet() != null) {
            ANNEGUI.getInstance().getWallet().inbound_confirmed_neuron_identity_neuron(from_nid);
        }
    }


    public Long getNodeAccountId() {
        return nodeAccountId;
    }

    /**
     * Lazily reads property anne.nodeAccountId, with "defaultValue" as the fallback, and caches
     * the result in nodeLongStr for later calls.
     */
    public String getNodeAccountIdStr() {

        if (nodeLongStr == "") {
            nodeLongStr = ANNE.getPropertyService().getString(new Prop<>("anne.nodeAccountId", "defaultValue"));
        }
        return nodeLongStr;
    }
    public String getNodePubKey() {
        return nodePubKey;
    }

    /**
     * Decrypts with the node's own private key against the sender's public key. Any decryption
     * failure is swallowed and reported as "", so callers cannot tell failure from an empty
     * plaintext.
     */
    public String decryptByteArr(byte[] msg, byte[] nonce, byte[] pubKey) throws ParameterException {

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        AnneCrypto bc = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msg, nonce, true);

        try {
            String decrypted = Convert.toString(bc.decryptMessage(bem, pkBytes, pubKey));
            return decrypted;
        }
        catch(Exception e) {
            return "";
        }
    }

    /**
     * Same as the node-key variant, but the private side comes from the seed of the given nid; a
     * missing or empty seed short-circuits to "" before any crypto runs.
     */
    public String decryptByteArr(String nidlongstrforseed, byte[] msg, byte[] nonce, byte[] pubKeySender) throws ParameterException {

        String seed = getSeed(nidlongstrforseed);
        if ((seed == null)||(seed.length() == 0)) {
            return "";
        }

        AnneCrypto ac = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msg, nonce, true);

        try {
            byte[] D = ac.decryptMessage(bem, seed, pubKeySender);

            String decrypted = Convert.toString(D);
            return decrypted;
        }
        catch(Exception e) {
            return "";
        }
    }

    //nidlongstrforseed is the sender's nid whose seed is used for encryption
    public EncryptedMessage encryptByteDataForNid(String nidlongstrforseed, byte[] data, byte[] pubKeyBytes) {

        try {

            return encryptBytesForNid(nidlongstrforseed, data, pubKeyBytes);
        }
        catch(Exception e) {

            logger.error("Failed to encrypt byte data for nid: {}", nidlongstrforseed, e);
            return null;
        }
    }

    /**
     * The payload is Base64-encoded first so arbitrary bytes survive the text-message API;
     * decryptBytesForNid undoes this after decryption. Compression is on.
     */
    public EncryptedMessage encryptBytesForNid(String fromnidlongstr, byte[] data, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        String stringToEncrypt = Base64.getEncoder().encodeToString(data);
        AnneCrypto bc = AnneCrypto.getInstance();
        boolean compress = true;
        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, compress);    
    }

    /**
     * Pairs with encryptBytesForNid: the recipient's seed decrypts, and the sender's public key is
     * taken from the account resolved from fromnidlongstr. Because decryptByteArr reports failure
     * as "", a failed decryption reaches Base64 decoding as an empty string.
     */
    public byte[] decryptBytesForNid(String tonidlongstr, String fromnidlongstr, EncryptedMessage em) throws ParameterException {

        Long from_nid = Conversions.getSignedLong(fromnidlongstr);
        Account senderAcct = Account.getAccount(from_nid);

        String decryptedString = decryptByteArr(tonidlongstr, em.getData(), em.getNonce(), senderAcct.getPublicKey());

        if (decryptedString == null) {
            return null;
        }

        return Base64.getDecoder().decode(decryptedString);
    }

    /**
     * Serializes the object with encodeJsonObject and encrypts it under the seed of
     * nidlongstrforseed; an IOException yields null.
     */
    public EncryptedMessage encryptJSONObjForNid(String nidlongstrforseed, JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptStringForNid(nidlongstrforseed, strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Serializes the object the same way as for encryption and hands the string to signForNid with
     * the nid whose key signs it; an IOException yields null.
     */
    public String signJSONObjForNid(String nidlongstrforseed, JsonObject jo) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return signForNid(strToEncrypt,nidlongstrforseed);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Serializes the object and routes it through encryptStringForNid, the seed-based path with
     * compression on.
     */
    public EncryptedMessage encryptJSONObjForNid_JAVA_to_JS(String nidlongstrforseed, JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptStringForNid(nidlongstrforseed, strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Seed-based encryption with compression switched off, unlike encryptStringForNid, which
     * passes true.
     */
    public EncryptedMessage encryptStringForNid_JAVA_to_JS(String fromnidlongstr,String stringToEncrypt, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();
        Boolean this_compress_must_be_false = false;

        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, this_compress_must_be_false);
    }

    /**
     * Expects hex strings under data_string, nonce_string and from_pubkey, and the recipient nid
     * under encrypted_for_nid. Any missing required key returns null before decryption.
     * encrypted_by_nid is optional and only appears in the log lines.
     */
    public JsonObject decryptJSONObj(JsonObject encrypted) {

    	if (encrypted == null) {
    		System.out.println("decryptJSON0bj: encrypted is null");

    		logger.warn("encrypted jsonObject is null");
    		return null;
    	}

        String data_string = null;
    	if (encrypted.get("data_string") == null) {
    		System.out.println("decryptJSON0bj: missing data_string");

    		logger.warn("decryptJSON0bj: missing data_string");
    		return null;
    	}
        data_string = encrypted.get("data_string").getAsString();

        String nonce_string = null;
    	if (encrypted.get("nonce_string") == null) {
    		System.out.println("decryptJSON0bj: missing nonce_string");

    		logger.warn("decryptJSON0bj: missing nonce_string");
    		return null;
    	}
        nonce_string = encrypted.get("nonce_string").getAsString();

        String from_pubkey = null;
    	if (encrypted.get("from_pubkey") == null) {
    		System.out.println("decryptJSON0bj: from_pubkey");


    		System.out.println("decryptJSON0bj: missing nonce_string");

    		logger.warn("decryptJSON0bj: missing from_pubkey");
    		return null;
    	}
        from_pubkey = encrypted.get("from_pubkey").getAsString();

        String encrypted_for_nidlonstr = null;
    	if (encrypted.get("encrypted_for_nid") == null) {
    		System.out.println("decryptJSON0bj: missing encrypted_for_nid");

    		logger.warn("decryptJSON0bj: encrypted_for_nid");
    		return null;
    	}
        encrypted_for_nidlonstr = encrypted.get("encrypted_for_nid").getAsString();


        String encrypted_by_nidlonstr = null;
    	if (encrypted.get("encrypted_by_nid") != null) {
            encrypted_by_nidlonstr = encrypted.get("encrypted_by_nid").getAsString();
    	}


    	System.out.println("Decrypting for: "+encrypted_for_nidlonstr+" from: "+encrypted_by_nidlonstr);


        logger.info("Decrypting for: "+encrypted_for_nidlonstr+" from: "+encrypted_by_nidlonstr);


		return decryptToJO( data_string,  nonce_string,  from_pubkey,  encrypted_for_nidlonstr );
    }

    /**
     * Hex decoding happens before the try blocks, so an exception there propagates to the caller.
     * Inside, a missing seed returns null. The inner catch covers decryption and JSON parsing, and
     * the outer one covers seed lookup.
     */
    public JsonObject decryptToJO(String data_string, String nonce_string, String from_pubkey, String encrypted_for_nidlonstr) {

    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

    byte[] fromPubKeyByteArr = Convert.parseHexString(from_pubkey);
    logger.info("(decryptToJO) fromPubKey {} encrypted for nid {}", from_pubkey, encrypted_for_nidlonstr);

    byte[] msgByteArr = Convert.parseHexString(data_string);
    byte[] nonceByteArr = Convert.parseHexString(nonce_string);


    try {
        String seed = npab.getSeed(encrypted_for_nidlonstr);

        if ((seed == null)||(seed.length() == 0)) {

            System.out.println("(decryptToJO) !!! decryptToJ0: No seed found for " + encrypted_for_nidlonstr);
            logger.warn("!!! decryptToJ0: No seed found for {}", encrypted_for_nidlonstr);
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msgByteArr, nonceByteArr, true);

        try {

            // decryptMessage takes the recipient's seed and the sender's public key, the reverse
            // roles of encryptStringForNid.
            byte[] D = bc.decryptMessage(bem, seed, fromPubKeyByteArr);
            String decrypted = Convert.toString(D);

            // more general json parser (not constructor-based)
            JsonElement je = JsonParser.parseString(decrypted);
            
            // Check if it's actually a JSON object
            if (je.isJsonObject()) {
                JsonObject result = je.getAsJsonObject();

                System.out.println("(decryptToJO) Successfully decrypted JSON object");
                logger.info("(decryptToJO) Successfully decrypted JSON object");
                return result;
            } 
            else if (je.isJsonArray()) {
                System.out.println("(decryptToJO) Warning: Decrypted data is a JSON array, not object");
                // Return a wrapper object
                JsonObject wrapper = new JsonObject();
                wrapper.add("data", je.getAsJsonArray());
                return wrapper;
            } 
            else {
                // A primitive is stored as a string under "value", e.g. plaintext 42 becomes
                // {"value":"42"}; a JSON null yields an empty object.
                System.out.println("(decryptToJO) Warning: Decrypted data is primitive: " + je.toString());
                JsonObject wrapper = new JsonObject();
                if (je.isJsonPrimitive()) {
                    wrapper.addProperty("value", je.getAsString());

                }
                return wrapper;
            }
            
        }
        catch(Exception e) {

            System.out.println("(decryptToJO) Decryption failed: " + e.getMessage());

            logger.warn("(decryptToJO) Decryption failed {}" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    catch(Exception e) {

        System.out.println("(decryptToJO) Error in decryptJSON0bj: " + e.getMessage());

        logger.warn("(decryptToJO) Error in decryptJSON0bj {}" + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

    /**
     * Serializes the object and encrypts it with the node's private key via encryptString,
     * compression on; an IOException prints its stack trace and yields null.
     */
    public EncryptedMessage encryptJSONObj(JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptString(strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

            e.printStackTrace();
           return null;
       }
    }

    /**
     * Serializes the object and encrypts it through encryptString, the node-key path with
     * compression on.
     */
    public EncryptedMessage encryptJSONObj_JAVA_to_JS(JsonObject jo, byte[] pubKeyBytes) {


        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptString(strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {
            e.printStackTrace();
            return null;
       }
    }


    /**
     * Node-key encryption with compression off, the counterpart of encryptString.
     */
    public EncryptedMessage encryptString_JAVA_to_JS(String stringToEncrypt, byte[] pubKeyBytes) {

        AnneCrypto bc = AnneCrypto.getInstance();

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        Boolean this_compress_must_be_false = false;

        return bc.encryptTextMessage(stringToEncrypt, pkBytes, pubKeyBytes, this_compress_must_be_false);
    }

    /**
     * Serializes with Gson's toString, then round-trips the text through UTF-8 bytes.
     */
    public static String encodeJsonObject(JsonObject jsonObject) throws IOException
    {
        byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return new String(bytes);
    }


    public EncryptedMessage encryptString(String stringToEncrypt, byte[] pubKeyBytes) {

        AnneCrypto bc = AnneCrypto.getInstance();

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        Boolean compress = true;

        return bc.encryptTextMessage(stringToEncrypt, pkBytes, pubKeyBytes, compress);
    }

    public EncryptedMessage encryptStringForNid(String fromnidlongstr,String stringToEncrypt, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();
        Boolean compress = true;

        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, compress);
    }

    /**
     * Derives the public key from the nid's seed and returns it as hex, or null when the nid has
     * no seed.
     */
    public String getPubKeyHexFor(String fromnidlongstr) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();

        byte[] pubkey = bc.getPublicKey(seed);
        return Convert.toHexString(pubkey);
    }

    /**
     * Delegates to mother, which must already be set; it starts as null.
     */
    public Boolean isRedlistedIP(String IP) {

        return mother.isRedlistedIPS(IP);
    }

    @Override
    public void unconfirmedTransactionRemoved(Transaction transaction) {

    }

    @Override
    public void transactionApplied(Transaction transaction) {

    }

    public int getMoonth() {

        int height = ANNE.getBlockchain().getHeight();
        return getMoonth(height);
    }

    /**
     * Integer division already truncates, so floor does not change the value. Height 1 gives
     * 0/21240+1 = 1, height 21240 gives 21239/21240+1 = 1, and height 21241 gives 21240/21240+1 =
     * 2. Height 0 also lands in cycle 1, because -1/21240 truncates toward zero.
     */
    public int getMoonth(int height) {

        Integer blocks_per_cycle = 21240;

        int moonthCycle = (int)Math.floor((height-1) / blocks_per_cycle) + 1; //so first cycle is cycle 1
        return moonthCycle;
    }

    /**
     * Tests the cycle number, not the height, for divisibility by 276120; moonth 1 returns false,
     * and only cycles that are exact multiples of 276120 return true.
     */
    public Boolean superCycleBlock(int height) {

        int brc = getMoonth(height);

        if (brc % (276120) == 0) {

            return true;
        }
        return false;
    }

    /**
     * Adds grouping separators using the default locale, e.g. 1234567 becomes "1,234,567" in an
     * English locale.
     */
    public String pnum(long num) {

        return String.format("%,d", num);
    }

    /**
     * Resolves the Account from a nid string at construction time and pairs it with an annies
     * amount.
     */
    class hits {

        Account acct;
        long annies;
        hits(String nidlongstr, long annies) {

            long nid = Conversions.getSignedLong(nidlongstr);
            acct = Account.getAccount(nid);
            this.annies = annies;
        }
    }

    /**
     * Computes the same cycle number as getMoonth(int), and on a cycle's first block also writes
     * per-cycle statistics. For example, heights 1 and 21241 both satisfy (height-1) % 21240 == 0.
     */
    public int getMoonthBURN(DSLContext ctx, int height) {

        Integer blocks_per_cycle = 21240;

        int moonthCycle = (int)Math.floor((height-1) / blocks_per_cycle) + 1; //so first cycle is cycle 1

        // first block of a new moonth: record counts and refresh the multiplier
        if ((height-1) % blocks_per_cycle == 0) {

            int countNeurons = DBHelper.countNeurons();
            int countRelons = DBHelper.countRelons();

            // Runs before makeMoonthTracker, so the getUBAs value written to the tracker row
            // reflects the previous block, height-1.
            mother.setUniqueSMBAs(height-1);

            //1. make row in moonth-tracker
            DBHelperInternal.makeMoonthTracker(ctx, moonthCycle, countNeurons,countRelons, mother.getUBAs());

            //2. reset the multiplier from BAS_RAM
            mother.setMultiplierFromBAS_RAM();
        }
        return moonthCycle;
    }


    class winner_annies {

        long wnid;
        long annies;
        /**
         * The Long arguments are unboxed into primitive fields, so passing null throws
         * NullPointerException.
         */
        winner_annies(Long winner_nid, Long annies_won) {
            this.wnid = winner_nid;
            this.annies = annies_won;
        }
    }

    private ArrayList<Long> miners_with_numes = new ArrayList<>();
}
