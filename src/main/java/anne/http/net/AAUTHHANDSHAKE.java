/*
 * The first step of a login (ANNODEAuthHandshake): the node tells the user its time, its public
 * key, its nid and its relon offset limit. The user then encrypts "nid::time" to that key and
 * sends it to ANNODEAuthFinish (AAUTHFINISH), which checks it against the node's own clock; the
 * handshake leaves nothing behind for that step.
 */
package anne.http.net;

import anne.http.APITag;
import anne.net.Aauth;
import anne.net.NodeAdmin;

import brs.http.APIServlet;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class AAUTHHANDSHAKE extends APIServlet.JsonRequestHandler {

    public AAUTHHANDSHAKE(ParameterService parameterService, NodeAdmin nodeAdmin) {
        super(new APITag[]{APITag.AAUTH});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        return Aauth.getNewAauth();
    }

}
