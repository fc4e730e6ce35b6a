/*
 * Lists what this node refuses: the redlisted nids (unsigned) and the redlisted IP addresses that
 * TheMother holds.
 */
package anne.http.net;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.TheMother;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetRedlist extends APIServlet.JsonRequestHandler {

    public GetRedlist() {
        super(new APITag[] { APITag.INFO });
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        JsonArray nids = new JsonArray();
        for (Long nid : TheMother.getRedlistedNids()) {
            nids.add(Conversions.getUnsignedString(nid));
        }
        JsonArray ips = new JsonArray();
        for (String ip : TheMother.getRedlistedIPS()) {
            ips.add(ip);
        }
        JsonObject jo = new JsonObject();
        jo.addProperty("status", "good");
        jo.add("redlisted_nids", nids);
        jo.add("redlisted_ips", ips);
        return jo;
    }
}
