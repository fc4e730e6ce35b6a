/*
 * Handles a localhost-only admin request that builds, signs and broadcasts a relation transaction
 * from one neuron to a target, on behalf of a sender whose seed is held on this node.
 * processRequest works through its checks in a fixed order: it rejects non-local callers, looks up
 * the sender's seed, parses the sender, from and reln ids, requires a to value, then reads type
 * and to_type. When to_type is 1, the to value is treated as a neuron id that must already be
 * known. Type 1 with the name reln builds a name relation. Every other combination goes through
 * buildSignAndSendStandardChildRelon, and any exception becomes a bad-status object.
 */
package anne.http.localhost_only;

import anne.ANNE;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.WalletAcct;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.NEURONCACHE;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.Transaction;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class MakeChildRelonLocalhostAdmin extends CreateTransaction {

    public MakeChildRelonLocalhostAdmin(APITransactionManager apiTransactionManager) {
        // Registers the endpoint under the localhost, admin, account, transaction and creation
        // tags, and advertises the request parameters it reads.
        super(new APITag[] {APITag.LOCALHOST_ONLY, APITag.ADMIN, APITag.ACCOUNTS, APITag.TRANSACTIONS, APITag.CREATE_TRANSACTION}, apiTransactionManager,  new String[]{"sender_nid", "from", "type", "reln",  "to_type", "to", "amountANNIES"});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
        try {
            // Checked before any parameter is read, so a remote caller gets only admin_error and
            // never reaches the seed lookup.
            if (!LOCALHOSTONLY.isLocalRequest(req)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "illegal attempt from non-localhost source");
                return jo;
            }

            CDEBUG.printf(CDEBUG.GREEN,"(MakeChildRelonLocalhostAdmin) called locally");

            //SENDER MUST HAVE SEED AVAILABLE ON THIS NODE
            String senderNidlongstr = req.getParameter("sender_nid");
            if (senderNidlongstr == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "no sender_nid specified");
                jo.addProperty("status", "bad");
                return jo;
            }
            //******* SENDER WILL FINALLY SIGN TRANSACTION W/PASSPHRASE THAT MUST EXIST OR ERROR ************
            String seed=null;
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            // The seed is looked up with the raw sender_nid string, before parsing, so that text
            // must match the form the node stores its seeds under; without a seed nothing can be
            // signed.
            if (!npab.annodeHasSeed(senderNidlongstr)){
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "sender nid not in passphrases");
                return  jo;
            } else {
                seed = npab.getSeed(senderNidlongstr);
            }

            //SENDER NID
            Long sender_nid  = Conversions.getSignedLong(senderNidlongstr);
            if (sender_nid == null || sender_nid.equals(0L)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "problem with sender_nid");
                jo.addProperty("status", "bad");
                return jo;
            }

            String fromNidlongstr = req.getParameter("from");
            if (fromNidlongstr == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "no from specified");
                jo.addProperty("status", "bad");
                return jo;
            }
            Long from_nid  = Conversions.getSignedLong(fromNidlongstr);
            if (from_nid == null || from_nid.equals(0L)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "problem with from_nid");
                jo.addProperty("status", "bad");
                return jo;
            }


            //SENDER'S RELON
            String relnnidlongstr = req.getParameter("reln");
            if (relnnidlongstr == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "no sender nid specified");
                jo.addProperty("status", "bad");
                return jo;
            }
            Long reln  = Conversions.getSignedLong(relnnidlongstr);
            // A reln that fails to parse or parses to zero is refused; the two zero tests are
            // equivalent.
            if (reln == null || reln.longValue() == 0 || reln.equals(0L)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "problem with reln parameter");
                jo.addProperty("status", "bad");
                return jo;

            }

            String tostring = req.getParameter("to");
            if (tostring == null) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "no to specified");
                jo.addProperty("status", "bad");
                return jo;
            }


            //TYPE
            //TO_TYPE
            byte type = ParameterParser.getByte(req, "type", true);
            byte to_type = ParameterParser.getByte(req, "to_type", true);

            // to_a stays null unless to_type is 1; for any other target kind only tostring carries
            // the target to the builder.
            Long to_a = null;
            if (to_type == 1) {
                // Example: to_type 1 with a to naming an account already on chain passes because
                // Account.getAccount finds it, even when the neuron cache misses; all three
                // lookups must fail for a refusal.
                to_a = Conversions.getSignedLong(tostring);
                if (NEURONCACHE.getNeuron(to_a) == null && ANNE.getBlockchainProcessor().isValidNewAcct(tostring) == false && Account.getAccount(to_a) == null) { // referenced neuron must be cached, a valid new account or an existing account
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("You cannot reference a neuron " + tostring + " that doesn't exist.");
                }
            }
            long annies = ParameterParser.getAmountANNIES(req);

            ANNODE_TRANSACTIONS AT = new ANNODE_TRANSACTIONS();
            // The wallet account is built from the sender, while the relation is made for
            // from_nid, so the signer and the relation source can differ.
            WalletAcct wa = new WalletAcct(sender_nid);

            //NAME RELON
            if (type == 1 && reln.equals(Consts.NID_NAME)) {
                Transaction t1 = AT.buildChildNameRelon(wa, from_nid, Consts.NID_NAME,  tostring);
                // Signing always uses the seed found for sender_nid, never one for from.
                return AT.signAndSendTX(seed, t1);
            }
            else {
                return AT.buildSignAndSendStandardChildRelon(seed, wa, from_nid, type, reln,  to_type,  tostring, to_a, annies);
            }
        }
        catch (Exception e) {
            // Every exception, including LegacyException from the parameter parser, ends here, so
            // callers always receive a JSON object instead of a thrown error.
            JsonObject jo = new JsonObject();
            jo.addProperty("error", e.toString());
            jo.addProperty("status", "bad");
            return jo;
        }
    }

}
