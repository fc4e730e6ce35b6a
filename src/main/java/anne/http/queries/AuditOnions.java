/*
 * Checks two onion-address computations, TorHelper.computePeerOnion_old and computePeerOnion_fix,
 * against each other for account nids. processRequest audits a fixed list of nids into "audits"
 * and every latest neuron of the identity types into "audits2". audit builds one object per nid
 * with the account public key, that key read as an integer, the signed nid and both onions, then
 * sets status from the comparison.
 */
package anne.http.queries;

import anne.db.tables.Neurons;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.tor.TorHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.Account;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class AuditOnions extends APIServlet.JsonRequestHandler {

    public AuditOnions() {
        super(new APITag[]{APITag.HYPERGRAPH});
    }

    @Override
    protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {

        JsonArray ja = new JsonArray();

        // Every fixed entry passes should_be_same as true, so only matching onions count as good;
        // the second argument is only a label.
        ja.add(audit("11111193152608197523","alpha, fix should be same as old",true));
        ja.add(audit("14270667173691107670","bravo, fix should be same as old",true));
        ja.add(audit("5550988500620022983","charlie, fix should be same as old",true));
        ja.add(audit("7215630912249381548","delta, fix should be same as old",true));
        ja.add(audit("9759516720522202572","delta, fix should be same as old",true));
        ja.add(audit("7770353147211057540","echo, new alt should fix it",true));
        ja.add(audit("16059474259803696880","alpha trouble1",true));
        ja.add(audit("16209539540435332383","alpha trouble2",true));
        ja.add(audit("3743134323775330231","server",true));
        ja.add(audit("5194644555975519824","another ALPHA",true));
        ja.add(audit("10858640254369406585","delta",true));
        ja.add(audit("6202683298237319346","another alpha",true));
        ja.add(audit("14098530481307253433","foxtrot",true));

        JsonObject returnJO = new JsonObject();
        returnJO.add("audits",ja);

        // iterate over known, maint types
        // compute onion with old and new, display

        // get all maint recods for each entity type
        // create onion with both methods
        // add to array
        JsonArray ja2 = new JsonArray();
        ArrayList<Long> bes = new ArrayList<Long>();
        bes.add(Consts.NID_IDENTITY);
        bes.add(Consts.NID_ID_MINER);
        bes.add(Consts.NID_ID_ANNODE);
        bes.add(Consts.NID_ID_APP);
        bes.add(Consts.NID_ID_CORP);
        bes.add(Consts.NID_ID_GOV_BODY);
        bes.add(Consts.NID_ID_INDIV);
        bes.add(Consts.NID_ID_ORACLE);
        bes.add(Consts.NID_ID_PGP);
        bes.add(Consts.NID_ID_EI);

        Collection<NeuronsRecord> dbRecords = null;

        // Only the latest record of each neuron is read, limited to the identity types in bes.
        dbRecords = Db.useDSLContext(ctx -> {
            SelectConditionStep<NeuronsRecord> request = ctx.selectFrom(Neurons.NEURONS)
                    .where(Neurons.NEURONS.BE.in(bes))
                    .and(Neurons.NEURONS.LATEST.eq(true));
            return request.fetch();
        });

        for (NeuronsRecord neuron : dbRecords) {
            String nidlongstr = Conversions.getUnsignedString(neuron.getNid());
            try {
                // The neuron's BE value in signed decimal serves as the comment, and its DBHelper
                // text is added as name when present. An exception for one neuron skips it without
                // ending the loop.
                JsonObject jo = audit(nidlongstr, neuron.getBe()+"", true);
                if (jo == null) continue;
                String name = DBHelper.getTextFromNid(neuron.getNid());
                if (name != null) jo.addProperty("name", name);
                ja2.add(jo);
            } catch (Exception e) {
                continue;
            }

        }
        returnJO.add("audits2",ja2);

        return returnJO;
    }
    /**
     * Each computation sits in its own try block, so an exception in either is printed and
     * recorded with status "bad" and an empty onion field instead of leaving the method.
     */
    public JsonObject audit( String nidlongstr, String comment, Boolean should_be_same) {


        String onion = "";
        boolean failed = false;
        JsonObject jo = new JsonObject();
        Long nid = Conversions.getSignedLong(nidlongstr);
        Account acct = Account.getAccount(nid);
        try {
            onion = TorHelper.computePeerOnion_old(nidlongstr);

            jo.addProperty("status","good");
            jo.addProperty("nidlongstr", nidlongstr);

            jo.addProperty("mont_pub_key", Conversions.bytesToHex(acct.getPublicKey()));

            BigInteger uBI = BigInteger.ZERO;
            // Bytes are folded from the last index down, which makes the last byte most
            // significant: key bytes {0x01, 0x02} give 0x201 = 513. The & 0xFF keeps each byte
            // unsigned, so 0xFF adds 255.
            for(int i = acct.getPublicKey().length -1; i >= 0; i--) {
                uBI = uBI.shiftLeft(8).or(BigInteger.valueOf(acct.getPublicKey()[i] & 0xFF));
            }
            jo.addProperty("uBI_hex", uBI.toString(16));
            jo.addProperty("uBI_dec", uBI.toString());

            Long nidlong = Conversions.getSignedLong(nidlongstr);
            jo.addProperty("signed_long", nidlong.toString());

            jo.addProperty("comment", comment);
            jo.addProperty("onion", onion);
            // A null from the old computation returns at once with an error, so onion_fix is never
            // computed for that nid.
            if (onion == null) {
                jo.addProperty("error","bad onion from nidlongstr");
                return jo;
            }
        } catch(Exception e) {
            e.printStackTrace();
            failed = true;
            jo.addProperty("status","bad");
            jo.addProperty("onion", "");
        }

        String onion2 = "";
        try {
            // A null from the fixed computation records an error. onion.equals(null) is then
            // false, so the comparison treats it as a mismatch.
            onion2 = TorHelper.computePeerOnion_fix(nidlongstr);
            if (onion2 == null) {
                jo.addProperty("error","bad onoin from nidlongstr");
            }
            jo.addProperty("onion_fix", onion2);
            // should_be_same picks the good outcome: true wants equal onions and false wants
            // different ones. The other outcome sets the same failure status; a failure in the
            // first block keeps status "bad".
            if (failed) {
                jo.addProperty("status","bad");
            } else if (should_be_same) {
                if (onion.equals(onion2)) jo.addProperty("status","good");
                else jo.addProperty("status","BAD, TOR PRODUCES THE OTHER ONE!");
            } else {
                if (!onion.equals(onion2)) jo.addProperty("status","good");
                else jo.addProperty("status","BAD, TOR PRODUCES THE OTHER ONE!");
            }
        } catch(Exception e) {
            e.printStackTrace();
            jo.addProperty("status","bad");
            jo.addProperty("onion_fix", "");
        }

        return jo;


    }
}
