/*
 * Handles a localhost-only admin request that builds, signs and broadcasts a relation a sender
 * neuron makes about itself, using a seed held on this node. processRequest checks in this order:
 * local caller, sender seed, parsed sender, parsed reln, required to, then type and to_type. A
 * to_type of 1 adds an existence check on the target. Type 1 with the name reln builds a name
 * relation with the sender as its own source and signs it through signAndSendTX. Everything else
 * goes to buildSignAndSendStandardSelfRelon, and exceptions become a bad-status object carrying
 * the exception's message.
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

public final class MakeSelfRelonLocalhostAdmin extends CreateTransaction {

    public MakeSelfRelonLocalhostAdmin(APITransactionManager apiTransactionManager) {
        // The advertised parameters have no from, because the sender is both the maker and the
        // subject of the relation.
        super(new APITag[] {APITag.LOCALHOST_ONLY, APITag.ADMIN, APITag.ACCOUNTS, APITag.TRANSACTIONS, APITag.CREATE_TRANSACTION}, apiTransactionManager,  new String[]{"sender_nid",  "type", "reln",  "to_type", "to", "amountANNIES"});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
        try {
            // The local check comes first, so remote callers never trigger a seed lookup.
            if (!LOCALHOSTONLY.isLocalRequest(req)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "illegal attempt from non-localhost source");
                return jo;
            }

            CDEBUG.printf(CDEBUG.GREEN,"(MakeSelfRelonLocalhostAdmin) called locally");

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
            // The seed lookup uses the raw parameter string, before parsing, so that text must
            // match the key form the node stores.
            if (!npab.annodeHasSeed(senderNidlongstr)){
                JsonObject jo = new JsonObject();
                jo.addProperty("admin_error", "sender nid not in passphrases");
                return  jo;
            } else {
                seed = npab.getSeed(senderNidlongstr);
            }

            //SENDER NID
            Long sender_nid  = Conversions.getSignedLong(senderNidlongstr);
            // A sender id that fails to parse or is zero is refused even when a seed exists for
            // the string.
            if (sender_nid == null || sender_nid.equals(0L)) {
                JsonObject jo = new JsonObject();
                jo.addProperty("error", "problem with sender_nid");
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
            // A reln that fails to parse or parses to zero is refused.
            if (reln == null || reln.equals(0L)) {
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

            Long to_a = null;
            if (to_type == 1) {
                // Example: to_type 1 with a to equal to a neuron held in NEURONCACHE passes even
                // if no account exists for it; only when all three lookups miss is the request
                // refused.
                to_a = Conversions.getSignedLong(tostring);
                if (NEURONCACHE.getNeuron(to_a) == null && ANNE.getBlockchainProcessor().isValidNewAcct(tostring) == false && Account.getAccount(to_a) == null) { // referenced neuron must be cached, a valid new account or an existing account
                    return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("You cannot reference a neuron " + to_a + " that doesn't exist.");
                }
            }
            long annies = ParameterParser.getAmountANNIES(req);

            ANNODE_TRANSACTIONS AT = new ANNODE_TRANSACTIONS();
            // The same sender id serves as wallet, signer and relation source in both branches.
            WalletAcct wa = new WalletAcct(sender_nid);

            //NAME RELON
            if (type == 1 && reln.equals(Consts.NID_NAME)) {
                Transaction t1 = AT.buildChildNameRelon(wa, sender_nid, Consts.NID_NAME,  tostring);
                return AT.signAndSendTX(seed, t1);
            }
            else {
                // No referenced transaction hash is supplied, so null is always passed to the
                // builder.
                String referenced_full_hash = null;
                return AT.buildSignAndSendStandardSelfRelon(seed, wa, sender_nid, type, reln,  to_type,  tostring, to_a, annies, referenced_full_hash);
            }
        }
        catch (Exception e) {
            JsonObject jo = new JsonObject();
            // The text is the exception's own message; when that message is null, Gson stores a
            // JSON null under error.
            jo.addProperty("error", e.getMessage());
            jo.addProperty("status", "bad");
            return jo;
        }
    }

}
