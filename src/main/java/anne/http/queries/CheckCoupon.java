/*
 * Looks up a coupon by its hash through GHOST_COUPONS and reports whether it exists, its annies
 * amount, stored hash, transaction id and whether it has been claimed. Only requests that
 * LOCALHOSTONLY treats as local get an answer; any other caller gets JSON.bad("bad").
 */
package anne.http.queries;

import anne.GHOSTNET.GHOST_COUPONS;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class CheckCoupon extends APIServlet.JsonRequestHandler {

    public CheckCoupon() {
        super(new APITag[]{APITag.HYPERGRAPH}, "coupon_hash");
    }

    @Override
    protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {

        if (LOCALHOSTONLY.isLocalRequest(req)) {
            CDEBUG.printf(CDEBUG.GREEN, "(CheckCoupon) called locally");

            // String.valueOf turns a missing coupon_hash parameter into the text "null", which is
            // then looked up like any other hash.
            String coupon_hash = String.valueOf(req.getParameter("coupon_hash"));
            NarrRecord narr = GHOST_COUPONS.verifyGhostHash(coupon_hash);
            JsonObject jo = new JsonObject();

            if (narr != null) {
                jo.addProperty("coupon_exists", true);
                jo.addProperty("coupon_annies", narr.getAnnies());
                jo.addProperty("coupon_hash", narr.getToS());
                jo.addProperty("coupon_txid", Conversions.getUnsignedString(narr.getTransactionId().longValue()));
                // A coupon counts as claimed once its record carries a sys_ref transaction id, and
                // that id itself is not returned.
                if (narr.getSysRefTxid() != null)
                    jo.addProperty("claimed", true);
                else
                    jo.addProperty("claimed", false);
            }
            else {
                jo.addProperty("coupon_exists", false);

            }
            return jo;

        } else {
            return JSON.bad("bad");
        }
    }
}
