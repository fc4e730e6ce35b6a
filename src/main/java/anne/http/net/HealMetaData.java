/*
 * Runs the metadata repair that node.HEAL_METADATA runs once at boot: every identity's counters
 * are recounted from the chain and rewritten where they drifted.
 */
package anne.http.net;

import anne.http.APITag;
import anne.utils.JsonHelper;
import anne.utils.METAHEAL;

import brs.http.APIServlet;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class HealMetaData extends APIServlet.JsonRequestHandler {

    public HealMetaData() {
        super(new APITag[] { APITag.METADATA, APITag.ADMIN });
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        METAHEAL.healAll();
        return JsonHelper.processMsgReturn("good", "metadata healed");
    }
}
