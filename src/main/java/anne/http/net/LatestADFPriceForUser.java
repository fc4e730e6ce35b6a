/*
 * Returns the same price and tier figures as the general price endpoint. When the nid parameter is
 * present, it also adds per-user swap data, which ADFSWAPS.SwapperData writes into the same
 * object. The nid text is turned into a signed long with Conversions.getSignedLong before the
 * lookup.
 */
package anne.http.net;

import anne.GHOSTNET.ADFSWAPS;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.TheMother;

import brs.Account;
import brs.LegacyException;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class LatestADFPriceForUser extends APIServlet.JsonRequestHandler {
    

    public LatestADFPriceForUser() {
        super(new APITag[] { APITag.ADF }, "nid");
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException, LegacyException.NotCurrentlyValidException {
        JsonObject jo = new JsonObject();

        String pnid = req.getParameter("nid");

        Double active_price = 0.00003;


        active_price = TheMother.getActiveADFPrice();
        String formattedPrice = String.format("%.6f", active_price);
        jo.addProperty("latest_annecoin_price", formattedPrice);
        jo.addProperty("latest_adf_tier", TheMother.adf_price_tier);
        jo.addProperty("total_adf_volume", TheMother.total_adf_volume);
        jo.addProperty("volume_left_in_tier", TheMother.volume_left_in_tier);
        jo.addProperty("swap_cnt", TheMother.swapCnt);

        // Without nid the reply holds only the shared price, tier and volume fields.
        if (pnid != null) {
            Long user_nid = Conversions.getSignedLong(pnid);
            ADFSWAPS.SwapperData SD = new ADFSWAPS.SwapperData(user_nid);
            SD.getJO(jo);
        }

        Account acct = Account.getAccount(Consts.NID_ANNE_DEV_FUND);
        // Long division by 100 drops the remainder before floor, so a balance of 12345 ANNIES
        // gives 123.0.
        jo.addProperty("total_adf_volume_availble", Math.floor(acct.getBalanceANNIES()/100L));
        return jo;
    }
}
