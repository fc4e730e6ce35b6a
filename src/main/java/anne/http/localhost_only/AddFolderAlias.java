/*
 * Registers an in-memory folder alias through ADDNS for a loopback caller. The request is rejected
 * unless the remote address is an IPv4 or IPv6 loopback literal, and then both name and path must
 * be non-empty. The Boolean from ADDNS.addRAMAlias is reported as status good or refused, along
 * with the echoed inputs.
 */
package anne.http.localhost_only;

import anne.GHOSTNET.ADDNS;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class AddFolderAlias extends APIServlet.JsonRequestHandler {

    private static final String NAME = "name";
    private static final String PATH = "path";

    public AddFolderAlias() { super(new APITag[] {APITag.PEER_INFO, APITag.LOCALHOST_ONLY}, NAME, PATH); }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        JsonObject jo = new JsonObject();

        String addr = req.getRemoteAddr();
        // Matches only these literal loopback forms. Unlike LOCALHOSTONLY.isLocalRequest, it
        // ignores proxy headers and the bracketed IPv6 form.
        boolean isLocal =
            "127.0.0.1".equals(addr) ||
            "::1".equals(addr) ||
            "0:0:0:0:0:0:0:1".equals(addr);

        if (!isLocal) {
            jo.addProperty("error", "illegal attempt from non-localhost source: " + addr);
            return jo;
        }

        String name = ParameterParser.getString(req, NAME, true);
        String path = ParameterParser.getString(req, PATH, true);

        if (name == null || name.isEmpty()) {
            jo.addProperty("error", "name is required");
            return jo;
        }
        if (path == null || path.isEmpty()) {
            jo.addProperty("error", "path is required");
            return jo;
        }

        Boolean result = ADDNS.addRAMAlias(name, path);

        // A refused alias is still a normal reply with no error field, so callers must read status
        // or result_status.
        jo.addProperty("status", result ? "good" : "refused");
        jo.addProperty("result_status", result);
        jo.addProperty("name", name);
        jo.addProperty("path", path);

        if (!result) {
            jo.addProperty("message", "refused: name may be owned by config, or path is not a directory");
        } else {
            jo.addProperty("message", "alias added");
        }

        return jo;
    }
}
