/*
 * Completes a login for a user who proves ownership of a public key. The user sends a message
 * encrypted to this node with that key, holding "nid::time". After decryption, the claimed nid,
 * the key-derived account id and the timestamp are all checked, and an already known account must
 * use the same key. On a first login the node creates a random session key, stores it and returns
 * it encrypted to the user. On later logins the stored encrypted key is returned with relons and
 * notifications. Both paths return an encrypted proof built from the nid and the four-character
 * uid.
 */
package anne.http.net;

import anne.ANNE;
import anne.db.tables.records.AnneAuthRecord;
import anne.db.tables.records.LnotsRecord;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.net.NodeAdmin;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.HelperFuncts;
import anne.utils.JsonHelper;
import anne.utils.LnotHelper;

import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.services.ParameterService;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AAUTHFINISH extends APIServlet.JsonRequestHandler {

    private static final String USER_NID = "user_nid";
    private static final String USER_PUBKEY = "user_pubKey";
    private static final String ANNODE_TIME = "annode_time";
    private static final String USER_SIG_DATA = "user_sig_data";
    private static final String USER_SIG_NONCE = "user_sig_nonce";
    private static final String HEIGHT_PARAMETER = "height";
    private static final String UNIQUE_ID_PARAMETER = "uid";

    Logger logger = LoggerFactory.getLogger(AAUTHFINISH.class);


    public AAUTHFINISH(ParameterService parameterService, NodeAdmin nodeAdmin) {
        super(new APITag[]{APITag.AAUTH}, USER_NID, USER_PUBKEY, ANNODE_TIME, USER_SIG_DATA, USER_SIG_NONCE,HEIGHT_PARAMETER,UNIQUE_ID_PARAMETER);
    }



    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

        //user provided id, length of 4
        String uid = req.getParameter(UNIQUE_ID_PARAMETER);
        // The uid is echoed back inside the encrypted proof, so any value other than exactly four
        // characters is refused before decryption.
        if(uid == null || uid.length()!=4)
        {
            return JsonHelper.makeFailResponse("unique id missing");
        }


        String pubK = req.getParameter(USER_PUBKEY);
        Integer height = Integer.valueOf(req.getParameter(HEIGHT_PARAMETER));

        byte[] pubKeyByteArr = Convert.parseHexString(pubK);

        byte[] msgByteArr = Convert.parseHexString(req.getParameter(USER_SIG_DATA));
        byte[] nonceByteArr = Convert.parseHexString(req.getParameter(USER_SIG_NONCE));
        String decrypted;
        try {
            // Decryption uses the node's own keys together with the user's public key and the
            // supplied nonce. A ParameterException here means the data did not decrypt and ends
            // the request with a generic failure.
            decrypted = NetworkParametersAnneBase.getInstance().decryptByteArr(msgByteArr, nonceByteArr, pubKeyByteArr);
        } catch (ParameterException e) {
            e.printStackTrace();
            logger.warn("bad donkey, bad aauth attempt");
            return JsonHelper.makeFailResponse("bad auth attempt");
        }

        // The plain text must split on :: into exactly two parts, the claimed nid and a
        // millisecond time; for example, 123::5000 gives nid 123 and time 5000.
        String parts[] = decrypted.split("::");
        if(parts.length!=2)
        {
            return JsonHelper.makeFailResponse("user not matching");
        }

        String decrypted_nid = parts[0];
        String decrrypted_time = parts[1];

        Long annode_time = System.currentTimeMillis();

        String requesting_user_nid = req.getParameter(USER_NID);

        // The age of the request in milliseconds is node time minus the decrypted time, which
        // parseUnsignedLong reads as unsigned.
        long diff = annode_time - Convert.parseUnsignedLong(decrrypted_time);
        logger.trace("time diff:"+diff);

        // The account id derived from the public key is compared below with the signed-long form
        // of the claimed nid, which ties the key to the account.
        Long nid_of_pubkey = Account.getId(pubKeyByteArr);
        Long user_long = Conversions.getSignedLong(requesting_user_nid);

        // does the decrypted nid match the claimed user?
        if(!decrypted_nid.equals(requesting_user_nid)) {
            logger.warn("(AAUTHFINISH) user from decrypted text does not match claimed user.");
            return JsonHelper.makeFailResponse("user not matching");
        }

        // make sure pubkey matches nid
        if (!nid_of_pubkey.equals(user_long)) {
            logger.warn("(AAUTHFINISH) pubkey does not produce the nid in the decrypted msg/claimed user nid");
            return JsonHelper.makeFailResponse("user not matching");
        }

        // reject if the user's timestamp is more than 10 seconds from node time, in either direction
        if(diff>10000 || diff< -10000)
        {
            // A diff of exactly 10000 ms is still accepted; 10001 ms or more is refused.
            logger.warn("(AAUTHFINISH) time too long");
            return JsonHelper.makeFailResponse("you took too long");
        }

        //check if we already know about this account
        Account existingAcct = Account.getAccount(user_long);
        // An account already known under this id must hold the same public key, so a different key
        // that maps to the same id cannot log in.
        if(existingAcct!=null) {
            //check to see if the pubkeys match
            if(!existingAcct.pubKeysMatch(pubKeyByteArr)){
                //do not allow this account to be.
                logger.warn("(AAUTHFINISH) rogue dupe auth attempt!");
                return JsonHelper.makeFailResponse("Your acctID matches a known but by using a different pubkey.  Naughty donkey!");
            }
        }

        // These are defaults for the new-user reply; only the first-login branch fills the
        // encrypted key and nonce, while the other branch reads them from the stored record.
        int logins = 1;
        String encrypted_sk = "";
        String nonce = "";
        String encypted_proof = "";
        String nonce2 = "";

        // Record it being created
        NetworkParametersAnneBase.getInstance().setUserOnThisAnnode(user_long);

        // Whether an auth record exists decides between the first-login and returning-login
        // branches.
        AnneAuthRecord aarec = DBHelper.getAAuthUser(user_long);
        if(aarec == null) {
            // Give them the session key at this point
            String SHARED_KEY = HelperFuncts.getRandomHexString(64);



            EncryptedMessage bem = NetworkParametersAnneBase.getInstance().encryptString(SHARED_KEY, pubKeyByteArr);
            encrypted_sk = Convert.toHexString(bem.getData());
            nonce = Convert.toHexString(bem.getNonce());
            // The record stores the plaintext shared key as well as its encrypted form and nonce,
            // so later logins return the same encrypted key without encrypting it again.
            aarec = DBHelper.insertAnneAuth(user_long, "", "", encrypted_sk, nonce, SHARED_KEY);

            //encrypt the ID and uid as proof and send their way
            String proofMsgToEncrypt = requesting_user_nid + ":::"  + uid; //":::" = proof message
            EncryptedMessage bem2 = NetworkParametersAnneBase.getInstance().encryptString(proofMsgToEncrypt, pubKeyByteArr);
            encypted_proof = Convert.toHexString(bem2.getData());
            nonce2 = Convert.toHexString(bem2.getNonce());

            return JsonHelper.aauthFinal(encrypted_sk, nonce, logins, aarec.getNextProofId(), encypted_proof, nonce2);
        } else {
            // The login count in the reply is the stored count plus one; the record is passed to
            // updateAnneAuth without being modified here.
            logins = aarec.getLogins() + 1;
            // we had something before
            // update the database
            DBHelper.updateAnneAuth(aarec);

            //encrypt the ID and uid as proof and send their way
            EncryptedMessage bem2 = NetworkParametersAnneBase.getInstance().encryptString(requesting_user_nid + ":::" + uid, pubKeyByteArr);
            encypted_proof = Convert.toHexString(bem2.getData());
            nonce2 = Convert.toHexString(bem2.getNonce());

            JsonElement je = JsonHelper.aauthFinal(aarec.getEncryptedSk(), aarec.getNonce(), logins, aarec.getNextProofId(), encypted_proof, nonce2);

            //send back any extra relons from the annode to the user
            Long annode_nid =  ANNE.annode_nid;
            // Relons from this annode to the user, filtered by the supplied height, are processed
            // and their result member is attached as extras. The reply is cast to JsonObject, so
            // aauthFinal must build an object.
            Collection<NarrRecord> annodeToMeRelons = DBHelper.getAnnodeToMeRelons(annode_nid,user_long, height);
            JsonElement extras = JsonHelper.processRelons(annodeToMeRelons);

            JsonObject jeo = (JsonObject) je;
            jeo.add("extras", extras.getAsJsonObject().get("result"));

            //add in notifications
            Collection<LnotsRecord> lnots = LnotHelper.getLNots(user_long);
            JsonHelper.appendNotifications(jeo, lnots);

            return jeo;
        }
    }

}
