/*
 * Handles alt data messages relayed between peers. A message is either a request moving outward or
 * a response coming back along the route that the requests built up. processRequest first filters
 * on network, the local helper switch, a redlisted user nid, the required fields and the type
 * whitelist. It then drops any adid this node already has on record for that direction. A request
 * is handled locally, broadcast one way, sent to a known target peer, or flooded to all peers with
 * this node added to the route. A response is optionally published to the websocket, then passed
 * back to the next hop peeled off the route, or flooded when zpropagate is set.
 */
package anne.altdata;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.GroupMsgHelper;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.PeerServlet;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;

import brs.props.PropertyService;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class PropagateAltData implements PeerServlet.PeerRequestHandler {

    /**
     * Used only to read the AD_WEBSOCKET switch, which decides whether one-way requests and
     * responses are published locally.
     */
    private final PropertyService propertyService;

    public PropagateAltData(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) {

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        // A request without a network field skips this check; a mismatched network gets an empty
        // object back, with no error text.
        if (request.get("network")!=null) {
            String networkname = JSON.getAsString(request.get("network"));
            if (!networkname.equals(Peers.selfPeer.getNetwork())) {
                return new JsonObject();
            }
        }

        // Any direction other than "response", including a missing one, is treated as a request.
        String direction = "request";
        if (request.get("direction")!=null) {
           direction = JSON.getAsString( request.get("direction") );
           if (!"response".equals(direction)) {
               direction = "request";
           }
        }

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // The cast requires the peer passed in by the servlet to be a PeerImpl; any other Peer
        // type would throw ClassCastException.
        PeerImpl pi = (PeerImpl) peer;
        if (!Peers.getSelfPeer().isAltDataHelper()) {
            JsonObject response = new JsonObject();
            response.addProperty("soft_error","this annode does not accept or help with alt data requests.");
            // altdata_on "0" lets the sender see that this node has alt data switched off, as
            // distinct from other soft errors.
            response.addProperty("altdata_on","0");
            npab.altdataLog("altdata is off for this peer");
            return response;
        }

        // anne_user_nid is optional; only a non-null converted value is checked against the
        // redlist.
        Long anne_user_nid = Conversions.getSignedLong( JSON.getAsString( request.get("anne_user_nid")) );
        if (anne_user_nid != null) {
            if (BPI.isRedlistedNid(anne_user_nid)) {
                JsonObject response = new JsonObject();
                response.addProperty("soft_error","nid is redlisted");
                npab.altdataLog("nid is redlisted");
                return response;
            }
        }

        // Parse out the request params
        if (request.get("adtype")==null) {
            npab.altdataLog("adtype is missing");
            return JSON.softErrorJSON("there must be adtype in the alt data request");
        }
        if (request.get("adsubtype")==null) {
            npab.altdataLog("adsubtype is missing");
            return JSON.softErrorJSON("there must be adsubtype in the alt data request");
        }
        if (request.get("adpayload")==null) {
            npab.altdataLog("adpayload is missing");
            return JSON.softErrorJSON("there must be a payload in the alt data request");
        }

        // Only adtype is read before the whitelist check; subtype, payload and signature are
        // parsed only for accepted types.
        String adtype = JSON.getAsString( request.get("adtype") );

        // only whitelisted alt data types are accepted
        if (!Peers.selfPeer.isWhitelistAltDataType(adtype,false)) {
            JsonObject response = new JsonObject();
            response.addProperty("soft_error","this annode does not support this type of altdata.");
            // The reply carries this node's whitelist so the sender can see which types are
            // accepted.
            response.addProperty("altdata_wl",Peers.selfPeer.getAltDataWL());
            npab.altdataLog("non whitelisted altdata type '"+adtype+"', send notification back");
            return response;
        }

        String adsubtype = JSON.getAsString( request.get("adsubtype") );
        JsonObject adpayload = JSON.getAsJsonObject( request.get("adpayload") );
        String adpayloadsig=null;
        if (request.get("adpayloadsig")!=null) {
            adpayloadsig = JSON.getAsString( request.get("adpayloadsig") );
        }

        // The adid inside the payload wins, and the top-level adid is only a fallback. For
        // example, a payload adid of "" with a request adid of "x1" uses "x1"; if both are empty
        // the message is rejected.
        String adid = JSON.getAsString( adpayload.get("adid") );
        if (adid==null || adid.length()==0) {
            adid = JSON.getAsString( request.get("adid") );
            if (adid==null || adid.length()==0) {
                npab.altdataLog("(PropogateAltData -- no adid included) adid is null or empty! (oop) peer " + peer.getFrenlyOr());
                return JSON.softErrorJSON("there must be a adpayloadsig in the alt data request");
            }
        }

        // Only requests need a signature; responses are accepted without one and are relayed
        // onward with a null signature.
        if (adpayloadsig == null && direction.equals("request")) {
            npab.altdataLog("(propogateAltData - request) sendback: reject, no payloadsig adid:"+adid+" "+adtype+"."+adsubtype+" *"+direction+"* alt data from "+peer.getFrenlyOr());
            return JSON.softErrorJSON("there must be a adpayloadsig in the alt data request");
        }

        // Because direction was normalised to "request" or "response", this flag is true exactly
        // when direction is "response".
        Boolean bDOINGRESPONSE = false;

        if (direction.equals("request")) {
            npab.altdataLog("(propogateAltData - request) adid:"+adid+" "+adtype+"."+adsubtype+" *"+direction+"* alt data from "+peer.getFrenlyOr());
            // The result of the sending peer's check is discarded; only the local peer's check
            // below can reject the message as already handled.
            pi.hasAltData_requestADID(adid);
            if (Peers.selfPeer.hasAltData_requestADID(adid)) {
                npab.altdataLog("(propogateAltData - request) sendback: TOO_SLOW_JOE adid:"+adid
                 +" "+adtype+"."+adsubtype+" *"+direction+"* alt data from "+peer.getFrenlyOr());
                return JSON.softErrorJSON("already handled request adid:" + adid, "TOO_SLOW_JOE");
            }
        } else if (direction.equals("response")) {
            pi.hasAltData_responseADID(adid);
            npab.altdataLog("(propogateAltData - response) adid:"+adid+" "+adtype+"."+adsubtype+" *"+direction+"* alt data from "+peer.getFrenlyOr());
            if (Peers.selfPeer.hasAltData_responseADID(adid)) {
                npab.altdataLog("(propogateAltData - response) sendback: TOO_SLOW_JOE adid:"+adid
                 +" "+adtype+"."+adsubtype +" *"+direction+"* alt data from "+peer.getFrenlyOr());
                return JSON.softErrorJSON("already handled response adid:" + adid, "TOO_SLOW_JOE");
            }
            bDOINGRESPONSE=true;
        }

        // zpropagate defaults to false. For requests it is handed to handleAltDataRequest; for
        // responses it decides whether to flood when there is no next hop.
        Boolean bPROPOGATE_RESULT = false;
        if (adpayload.get("zpropagate")!=null) {
            bPROPOGATE_RESULT = JSON.getAsBoolean( adpayload.get("zpropagate") );
        }

        // The one-way flag only matters for requests that have no targetNodeNid.
        Boolean oneway = false;
        if (adpayload.get("zzzz_one_way")!=null) {
            oneway = JSON.getAsBoolean(adpayload.get("zzzz_one_way"));
        }

        // The target comes from inside the payload, not from the top-level request.
        Long targetNodeNid = null;
        if (adpayload.get("targetNodeNid")!=null) {
            targetNodeNid = Conversions.getAsLongFromJSON( adpayload, "targetNodeNid" );
        }

        // Only non-empty routes are recorded for route analytics.
        JsonArray route = JSON.getAsJsonArray(request.get("route"));

        if (route!=null && route.size()>0) {
            AltDataHandler.RouteAnalytics.recordRoute(adtype, route);
        }

        if (bDOINGRESPONSE==false) {
            // The branch order matters: a discovery request is tested first, so it is handled as
            // discovery even when it names a target.
            npab.altdataLog("inbound request bDOINGRESPONSE==false adtype:"+adtype+" adsubtype:"+adsubtype);

            // DISCOVERY (this is an all peers request)
            if (Peers.isProviderOf(adtype) && adsubtype.equals("DSCVRY")) {
                System.out.println("DSCVRY request inbound");
                npab.altdataLog("DSCVRY request inbound");
                // Discovery is tried locally first. NOT_HANDLED forwards it to all peers, HANDLED
                // stops it, and any other status replies "invalid request".
                AltDataHandler.ADN_STATUS adn_status = AltDataHandler.handleAltDataRequest(targetNodeNid, bPROPOGATE_RESULT, adtype, adsubtype, adpayload, adpayloadsig, route);
                if (adn_status==AltDataHandler.ADN_STATUS.NOT_HANDLED) {
                    npab.altdataLog("DSCVRY request NOT HANDLED, send fwd to all peers");
                    AltDataHandler.addSelfToRoute(route);
                    // Effectively-final copies are needed for the lambda, because adid and
                    // adpayloadsig are reassigned earlier in the method.
                    String adpayloadsig2 = adpayloadsig;
                    String adid2 = adid;
                    // Forwarding runs on its own thread, so the reply to the sending peer does not
                    // wait on other peers.
                    new Thread(()->AltDataHandler.sendReqToAllPeers(adtype, adsubtype, adpayload, adpayloadsig2, adid2, route)).start();
                    return JSON.good();
                } else if (adn_status==AltDataHandler.ADN_STATUS.HANDLED) {
                    npab.altdataLog("DSCVRY request HANDLED");
                    return JSON.good();
                }
                return JSON.bad("invalid request");
            }
            // we are a provider, this inbound request is specifically for us!
            else if (targetNodeNid!=null && Peers.isProviderOf(adtype) && NetworkParametersAnneBase.getInstance().annodeHasSeed(targetNodeNid)) {
                // Taken only when this node provides the type and annodeHasSeed matches the
                // target. The handler's status is ignored and the reply is always good.
                npab.altdataLog("(propogateAltData) adid:"+adid+" "+adtype+"."+adsubtype+" WE ARE THE PROVIDER, handle it!");
                AltDataHandler.handleAltDataRequest(targetNodeNid, bPROPOGATE_RESULT, adtype, adsubtype, adpayload, adpayloadsig, route);
                return JSON.good();
            }
            else if (targetNodeNid==null && oneway) {
                // One way message that needs to be propogated all the way to the wall.
                if (adtype.indexOf("GROUP_CABLES_")==0) {
                    // all group cable messages go to anyone that needs to get it
                    if (Peers.selfPeer.isWhitelistAltDataType(adtype,true)) {
                        // Group cable messages are handled locally only when the type passes the
                        // whitelist check with true as its second argument, but they are forwarded
                        // to all peers either way.
                        GroupMsgHelper.handleAD(adid,adtype,adsubtype,adpayload,adpayloadsig);
                    }
                    AltDataHandler.addSelfToRoute( route );
                    String adpayloadsig2 = adpayloadsig;
                    String adid2 = adid;
                    new Thread(()-> AltDataHandler.sendReqToAllPeers(adtype, adsubtype, adpayload, adpayloadsig2, adid2, route)).start();
                } else {
                    // all other 1-ways are broadcast out on the websocket when it is enabled
                    if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
                        // Other one-way types are published locally only when the websocket is on,
                        // and are then flooded like group cables.
                        int annodemode = ANNE.getBlockchainProcessor().getANNODEMODE();
                        npab.altdataLog("adid:"+adid+", publish socket data");
                        AltdataWebsocket.publishAltData(adid,adtype,adsubtype,adpayload,annodemode, adpayloadsig);
                    } else {
                        npab.altdataLog("adid:"+adid+", socket not on (no publish on one-way)");
                    }
                    AltDataHandler.addSelfToRoute( route );
                    String adpayloadsig2 = adpayloadsig;
                    String adid2 = adid;
                    new Thread(()-> AltDataHandler.sendReqToAllPeers(adtype, adsubtype, adpayload, adpayloadsig2, adid2, route)).start();
                }
            }
            // the ad target is a peer... just send it to that peer
            else if(targetNodeNid!=null && Peers.isPeerNid(targetNodeNid)) {
                // A target that is a direct peer is sent to synchronously on this request thread,
                // unlike the flooding branches.
                AltDataHandler.addSelfToRoute( route );
                AltDataHandler.sendReqToPeer(targetNodeNid, adtype, adsubtype, adpayload, adpayloadsig, adid, route);
            }
            // Send this to all peers!
            else {
                // This catches targeted requests whose nid is neither a local seed nor a peer, and
                // untargeted requests that are not one-way.
                AltDataHandler.addSelfToRoute( route );
                String adpayloadsig2 = adpayloadsig;
                String adid2 = adid;
                JsonArray route2 = route;
                new Thread(()->AltDataHandler.sendReqToAllPeers(adtype, adsubtype, adpayload, adpayloadsig2, adid2, route2)).start();
            }
        } else {

            // Each response that passes the duplicate check is published locally, when the
            // websocket is on, before deciding whether to relay it.
            if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
                int annodemode = ANNE.getBlockchainProcessor().getANNODEMODE();
                npab.altdataLog("adid:"+adid+", publish socket data");
                AltdataWebsocket.publishAltData(adid,adtype,adsubtype,adpayload,annodemode, adpayloadsig);
            } else {
                npab.altdataLog("adid:"+adid+", socket not on (no publish)");
            }

            // Target is US!!!
            if (targetNodeNid != null && targetNodeNid.equals(ANNE.annode_nid)) {
                // Relaying stops here once the response reaches the node it was addressed to.
                npab.altdataLog("**** no further to progate adid:"+adid+", we were the target nid:"+Conversions.getUnsignedString(targetNodeNid));
                return JSON.good();
            }

            // peelRoute yields the next hop back along the route. If that nid is a connected peer
            // the response goes only to it; otherwise it is flooded when zpropagate is set, or
            // dropped.
            Long newTargetNodeNid = AltDataHandler.peelRoute(route);
            if (newTargetNodeNid!=null && Peers.isPeerNid(newTargetNodeNid)) {
                npab.altdataLog("**** adid:"+adid+", send response to new targetNid:"+Conversions.getUnsignedString(newTargetNodeNid));
                AltDataHandler.sendBackRespToPeer(newTargetNodeNid,adtype,adsubtype,adpayload,null,adid,route);
            } else {
                if (bPROPOGATE_RESULT) {
                    npab.altdataLog("**** adid:"+adid+", send response to all valid peers");
                    AltDataHandler.sendBackRespToAllPeers(adtype,adsubtype,adpayload,null,adid,route);
                } else {
                    npab.altdataLog("**** no further to progate adid:"+adid);
                }
            }
        }
        // Each path that did not return earlier replies good, whether or not anything was
        // forwarded.
        return JSON.good();
    }
}
