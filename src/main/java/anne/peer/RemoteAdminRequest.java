/*
 * Handles remote admin peer requests, dispatching on the "subType" field. checkRights is answered
 * by Peers.RAHS, which fills the response. adminAction is audited by Peers.RAHS, and the result is
 * logged and reported as status good or fail. A missing or unknown subType returns status fail
 * with a reason.
 */
package anne.peer;

import anne.net.NetworkParametersAnneBase;

import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class RemoteAdminRequest implements PeerServlet.PeerRequestHandler {

    /**
     * A single shared instance, since the private constructor prevents other instances.
     */
    static final RemoteAdminRequest instance = new RemoteAdminRequest();

    private RemoteAdminRequest() {}

    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) { 
        JsonObject response = new JsonObject();
        
        // Checked before reading subType, so that JSON.getAsString is never given a missing field.
        if (request.get("subType")==null) {
            response.addProperty("status", "fail");
            response.addProperty("reason", "missing subType");
            return response;
        }
        String subType = JSON.getAsString(request.get("subType"));

        if (subType.equals("checkRights")) {
            return Peers.RAHS.setResponseRights( request, response, peer );
        } else if (subType.equals("adminAction")) {
            // An empty audit result means the request passed; any non-empty text is the rejection
            // reason sent back to the peer.
            String result = Peers.RAHS.auditRemoteAdminRequest(peer,request);
            if (result.length()>0) {
                response.addProperty("status", "fail");
                response.addProperty("reason", result);
                NetworkParametersAnneBase.getInstance().scatLog("invalid :( remote admin request from "+peer.getFrenly()+" reason:"+result);                
                return response;
            } else {
                // This reply only acknowledges the audit result; this method runs no admin command
                // itself.
                response.addProperty("status", "good");
                response.addProperty("reason", "valid cmd request, will process");
                NetworkParametersAnneBase.getInstance().scatLog("valid! remote admin request from "+peer.getFrenly()+" reason:"+result);                
                return response;
            }            
        } else {
            response.addProperty("status", "fail");
            response.addProperty("reason", "unhandled subType");
            return response;
        }
    }

}
