/*
 * Decrypts a hex-encoded message for a recipient whose seed is held on this node, and returns the
 * plaintext as JSON. processRequest first rejects non-local callers. It then parses nidEncryptedTo
 * into a signed id and converts that id back to an unsigned string for the seed check. After that
 * it reads a public key, the ciphertext and the nonce as hex. These are passed to
 * NetworkParametersAnneBase.decryptByteArr, and a good status is returned only when decryption
 * does not throw.
 */
package anne.http.localhost_only;

import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class ReadMessagRaw extends APIServlet.JsonRequestHandler {

    private static final String USER_NID = "user_nid";

    private static final String USER_PUBKEY = "user_pubKey";
    private static final String USER_SIG_DATA = "user_sig_data";
    private static final String USER_SIG_NONCE = "user_sig_nonce";

    public static final String NID_ENCRYPTED_TO = "nidEncryptedTo";


    public ReadMessagRaw() {
        // Registers the endpoint under the messages and localhost tags, and advertises these five
        // parameter names.
        super(new APITag[] {APITag.MESSAGES, APITag.LOCALHOST_ONLY}, USER_NID, USER_PUBKEY, USER_SIG_DATA, USER_SIG_NONCE, NID_ENCRYPTED_TO);
    }


    @Override
    protected JsonElement processRequest(HttpServletRequest req) {

        if (!LOCALHOSTONLY.isLocalRequest(req)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "illegal attempt from non-localhost source");
            return jo;
        }

        CDEBUG.printf(CDEBUG.GREEN,"(ReadMessage_Ex) called locally");


        JsonObject response = new JsonObject();

        String decrypter_nid = req.getParameter("nidEncryptedTo");
        if (decrypter_nid == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "no NID_ENCRYPTED_TO specified");
            jo.addProperty("status", "bad");
            return jo;
        }

        Long recipientNid  = Conversions.getSignedLong(decrypter_nid);
        // An id that fails to parse or is zero is refused before any seed lookup.
        if (recipientNid == null || recipientNid.equals(0L)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "problem with .recipient");
            jo.addProperty("status", "bad");
            return jo;
        }
        // Rebuilding the unsigned string from the parsed id gives the seed check the unsigned
        // form, even when the caller passed another textual form the parser accepts.
        String nidlongstr = Conversions.getUnsignedString(recipientNid);


        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        if (!npab.annodeHasSeed(nidlongstr)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "this seed is not saved in the config.");
            return jo;
        }


        // An empty user_pubKey value counts as missing and gets a soft error, not the bad-status
        // object used above.
        String pubKeyHex = Convert.emptyToNull(req.getParameter(USER_PUBKEY));
        if (pubKeyHex == null) {
            return JSON.softErrorJSON("no publicKey parameter");
        }
        byte[] pubKeyByteArr = null;
        pubKeyByteArr = Convert.parseHexString(pubKeyHex);


        // The ciphertext and nonce are taken from user_sig_data and user_sig_nonce as hex.
        byte[] msgByteArr =Convert.parseHexString(req.getParameter("user_sig_data"));
        byte[] nonceByteArr = Convert.parseHexString(req.getParameter("user_sig_nonce"));


        String decrypted="";
        // Only ParameterException is caught; its stack trace is printed and the caller gets a soft
        // error without detail.
        try {
            decrypted = NetworkParametersAnneBase.getInstance().decryptByteArr(msgByteArr, nonceByteArr, pubKeyByteArr);
        } catch (ParameterException e) {
            e.printStackTrace();
            return JSON.softErrorJSON("bad decryption");
        }

        response.addProperty("status", "good");
        response.addProperty("decrypted", decrypted);
        return response;
    }


}
