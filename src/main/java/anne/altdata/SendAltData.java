/*
 * Injects a locally originated alt data message into the peer network. Missing type, subtype or
 * payload are reported to the caller at once; everything else runs on a worker thread whose
 * failures only reach the alt data log. Without a usable target, only one-way messages are sent,
 * after an optional local discovery or group-cable step. With a target, the message is handled
 * here when this node serves that type and subtype and holds the target's seed, sent directly when
 * the target is a peer, or flooded otherwise.
 */
package anne.altdata;

import anne.ANNE;
import anne.GHOSTNET.GroupMsgHelper;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Send a message with the minimum required fields needed to comply:
 * <ul>
 *  <li>adtype
 *  <li>adsubtype
 *  <li>adpayload (json format, that includes all the needed fields)
 *  <li>adpayloadsig (signature of the json adpayload)
 *  </ul>
 *
 * The payload is processed on a separate thread; the request returns right away.
 */
public final class SendAltData extends APIServlet.JsonRequestHandler {

    /**
     * These are the request parameter names, except adid, which is read only from inside the
     * parsed payload.
     */
    static String ALTDATA_TYPE = "adtype";
    static String ALTDATA_SUBTYPE = "adsubtype";
    static String ALTDATA_PAYLOAD = "adpayload";
    static String ALTDATA_PAYLOAD_SIG = "adpayloadsig";
    static String ALTDATA_ADID = "adid";

    public SendAltData() {
        // The four names passed here are the endpoint's declared parameters; adid is not among
        // them.
        super(new APITag[] {APITag.ALTDATA}, ALTDATA_TYPE, ALTDATA_SUBTYPE, ALTDATA_PAYLOAD,ALTDATA_PAYLOAD_SIG);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        // These checks are the only failures the API caller ever sees; later problems go to the
        // alt data log.
        if(req.getParameter( ALTDATA_TYPE) == null) {
            npab.altdataLog("(SendAltData - req) error:missing adtype");
            return JSON.softErrorJSON("no adtype");
        }
        String adtype = req.getParameter( ALTDATA_TYPE);
        if(req.getParameter( ALTDATA_SUBTYPE) == null) {
            npab.altdataLog("(SendAltData - req) error:missing adsubtype");
            return JSON.softErrorJSON("no adsubtype");
        }
        String adsubtype = req.getParameter( ALTDATA_SUBTYPE);

        if(req.getParameter( ALTDATA_PAYLOAD) == null) {
            npab.altdataLog("(SendAltData - req) error:missing payload");
            return JSON.softErrorJSON("no payload");
        }

        final String payloadstrng = req.getParameter( ALTDATA_PAYLOAD);
        // A missing signature is passed on as an empty string rather than null.
        String payloadsig="";
        if(req.getParameter( ALTDATA_PAYLOAD_SIG) != null) {
            payloadsig = req.getParameter( ALTDATA_PAYLOAD_SIG);
        }
        // A final copy is required so the worker lambda can capture the signature.
        final String psig=payloadsig;

        new Thread(() -> {
            try {
                Gson gson = new Gson();
                // A malformed payload string throws here and is caught at the end of the worker,
                // which only logs it.
                JsonObject payload = gson.fromJson(payloadstrng, JsonObject.class);

                // Does payload include adid in it?
                if (payload.get(ALTDATA_ADID) == null) {
                    npab.altdataLog("(SendAltData - req) error:payload must include adid");
                    return;
                }

                String adid = JSON.getAsString(payload.get( ALTDATA_ADID ));

                // OK, we need to make sure we haven't seen and handled this particular adid yet
                if (Peers.selfPeer.hasAltData_requestADID(adid)) {
                    npab.altdataLog("(SendAltData - req) error:already handled ad_id:" + adid);
                    return;
                }

                // Default to NOT propogating results back, unless otherwise specified in the zpropagate field
                Boolean bPROPOGATE_RESULT = false;
                if (payload.get("zpropagate") != null) {
                    bPROPOGATE_RESULT = JSON.getAsBoolean(payload.get("zpropagate"));
                }
                Boolean bPR = bPROPOGATE_RESULT;

                // No usable target node?
                if (payload.get("targetNodeNid") == null || payload.get("targetNodeNid").getAsString().length()<=10) {

                    // was it marked as ZZZZ_oneway? That means we don't need to propogate the result... just send
                    if (payload.get("zzzz_one_way")!=null) {

                        // Reached when targetNodeNid is missing or its string form is 10
                        // characters or fewer, for example "12345", and zzzz_one_way is present.
                        // Without the one-way flag nothing is sent and nothing is logged.
                        npab.altdataLog("(one way ADN request");

                        // Only ANNODE_SERVICES discovery is tried locally. HANDLED or INVALID ends
                        // it here; any other status falls through to flooding.
                        if (adtype.equals("ANNODE_SERVICES") && adsubtype.equals("DSCVRY")) {
                             AltDataHandler.ADN_STATUS adn_status = AltDataHandler.handleAltDataRequest(null, bPR, adtype, adsubtype, payload, psig,null);
                             if (adn_status == AltDataHandler.ADN_STATUS.HANDLED || adn_status == AltDataHandler.ADN_STATUS.INVALID) return;
                        }

                        if (adtype.startsWith("GROUP_CABLES_")) {
                            GroupMsgHelper.handleAD(adid,adtype,adsubtype,payload,psig);
                        }
                        // The route starts with only this node, so replies can be traced back to
                        // it.
                        JsonArray routeJA = new JsonArray();
                        AltDataHandler.addSelfToRoute( routeJA );
                        npab.altdataLog("(SendAltData - req) adid:"+adid+" send to all peers (targetNodeNid is null).");
                        // This send runs directly on the worker thread.
                        AltDataHandler.sendReqToAllPeers(adtype,adsubtype,payload,psig,adid,routeJA);
                    }

                } else {
                    Long targetNodeNid = Conversions.getAsLongFromJSON(payload, "targetNodeNid");
                    // The result is discarded; the targeted path does not reject on a repeated
                    // adid.
                    Peers.selfPeer.hasAltData_requestADID(adid);

                    npab.altdataLog("(SendAltData - req) adtype:"+adtype+" adsubtype:"+adsubtype+" target node:"+targetNodeNid);

                    // Seed check, local annode?
                    String bashvalue = ANNE.getPropertyService().getPropertyStringRaw("AD."+adtype+"."+adsubtype);
                    if (bashvalue != null && NetworkParametersAnneBase.getInstance().annodeHasSeed(targetNodeNid)) {
                        npab.altdataLog("(SendAltData - req) adid:"+adid+" targetNodeNid is us, handle it!");
                        // Local handling starts with an empty route, and the returned status is
                        // ignored.
                        AltDataHandler.handleAltDataRequest(targetNodeNid, bPR, adtype, adsubtype, payload, psig,new JsonArray());
                    } else if (Peers.isPeerNid(targetNodeNid)) {
                        JsonArray routeJA = new JsonArray();
                        AltDataHandler.addSelfToRoute( routeJA );
                        npab.altdataLog("(SendAltData - req) adid:"+adid+" we have this peer, send direct to them.");
                        AltDataHandler.sendReqToPeer(targetNodeNid, adtype, adsubtype, payload, psig, adid,routeJA);
                    } else {
                        JsonArray routeJA = new JsonArray();
                        AltDataHandler.addSelfToRoute( routeJA );
                        if (targetNodeNid==null) {
                            npab.altdataLog("(SendAltData - req) adid:"+adid+" send to all peers (targetNodeNid is null).");
                        } else {
                            npab.altdataLog("(SendAltData - req) adid:"+adid+" send to all peers (target "+targetNodeNid+" is not a peer).");
                        }
                        // Flooding gets yet another thread, separate from the worker thread.
                        new Thread(()-> AltDataHandler.sendReqToAllPeers(adtype, adsubtype, payload, psig, adid, routeJA)).start();
                    }
                }
            } catch (Exception e) {
                npab.altdataLog("(SendAltData) error processing: "+e.getMessage());
            }
        }).start();

        // Good is returned before the worker finishes, whatever the worker later decides.
        return JSON.good();
    }

}
