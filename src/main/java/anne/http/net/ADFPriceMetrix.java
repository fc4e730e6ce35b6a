/*
 * The figures behind the ADF's annecoin price: the active price and both prices it is chosen from
 * (the ADF's own, tallied from its swap volume, and the latest broadcast one with the height it was
 * broadcast at), then the tier, the volume swapped, the volume left in the tier and the swap count
 * of the ADF tally TheMother holds.
 */
package anne.http.net;

import anne.ADF.BasedADF;
import anne.http.APITag;
import anne.utils.JsonHelper;
import anne.utils.TheMother;

import brs.http.APIServlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class ADFPriceMetrix extends APIServlet.JsonRequestHandler {

    public ADFPriceMetrix() {
        super(new APITag[] { APITag.ADF });
    }

    private static String price(double p) {
        return String.format("%.6f", p);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        TheMother mother = TheMother.getInstance();
        BasedADF badf = mother == null ? null : mother.getBasedADF();
        if (badf == null) {
            return JsonHelper.makeFailResponse("the ADF tally is not loaded yet");
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("status", "good");
        jo.addProperty("latest_annecoin_price", price(TheMother.getActiveADFPrice()));
        jo.addProperty("adf_annecoin_price", price(badf.getADFAnnecoinPrice()));
        jo.addProperty("broadcast_annecoin_price", price(TheMother.ANNECOIN_LATEST_USD_BROADCAST_PRICE));
        jo.addProperty("broadcast_price_at_height", TheMother.price_at_height);
        jo.addProperty("latest_adf_tier", badf.getADFPriceTier());
        jo.addProperty("total_adf_volume", badf.getTotalADFVolume());
        jo.addProperty("volume_left_in_tier", badf.getVolumeLeftInTier());
        jo.addProperty("swap_cnt", badf.getSwapCnt());
        return jo;
    }
}
