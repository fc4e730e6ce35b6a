/*
 * Deletes a user's local notification: the note of transaction txid addressed to nid, as
 * AAUTHFINISH hands them out at login. Notes for everyone stay.
 */
package anne.http.net;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.LnotHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class DeleteLnot extends APIServlet.JsonRequestHandler {

    public DeleteLnot() {
        super(new APITag[] { APITag.MESSAGES }, "txid", "nid");
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        Long txid = Conversions.getNid(req, "txid", true);
        Long nid = Conversions.getNid(req, "nid", true);
        Db.useDSLContext(ctx -> {
            LnotHelper.removeLnotsByTxidAndWho(ctx, txid, nid);
        });
        return JsonHelper.processMsgReturn("good", "notification " + Conversions.getUnsignedString(txid) + " deleted");
    }
}
