/*
 * Builds one JSON debug snapshot of this node: height and last block, node identity and URIs, STUN
 * and websocket settings, every known peer, discovery proofs and mining figures. Access is granted
 * to local requests or to anyone passing public=true. The isLocal flag, computed once, then
 * decides which extra fields are added: ADDNS options, per-peer internals, full discovery audit,
 * local discoveries and the super blacklist. An optional hostNID adds a proxy descriptor pointing
 * at /proxy/<nid>/ on the host the client used.
 */
package anne.http.localhost_only;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.ADDNS;
import anne.GHOSTNET.GHOSTDBManager;
import anne.altdata.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;
import anne.http.APITag;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;
import anne.utils.TheMother;

import brs.Account;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.props.PropertyService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_peeringinfo extends APIServlet.JsonRequestHandler {

    private static final String MEETING_ID = "meetingID";
    private static final String HOST_NID = "hostNID";
    private static final String PUBLIC = "public";

    public Debug_peeringinfo() { 
        super(new APITag[] {APITag.DEBUG, APITag.UTILS}, MEETING_ID, HOST_NID, PUBLIC); 
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {


        String remoteAddr = req.getRemoteAddr();
        boolean isLocal = LOCALHOSTONLY.isLocalRequest(req);
        // Any value other than true in any letter case, including a missing parameter, leaves
        // public mode off.
        boolean publicMode = "true".equalsIgnoreCase(req.getParameter("public"));

        // A rejected request is both answered with an error and written to the node's other log
        // with the caller's address.
        if (!isLocal && !publicMode) {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "(Debug_peeringinfo) illegal attempt from non-localhost source " + remoteAddr);
            NetworkParametersAnneBase.getInstance().otherLog("(Debug_peeringinfo) illegal attempt from non-localhost source " + remoteAddr);
            return jo;
        }

        JsonObject jsonResp = new JsonObject();

        String meeting_id = req.getParameter(MEETING_ID);
        String hostNidStr = req.getParameter(HOST_NID);
        // Proxy fields appear only when the nid resolves to an existing account. An unknown
        // account silently omits them, and the rest of the snapshot still follows.
        if (hostNidStr != null && !hostNidStr.isEmpty()) {
            Long host_nid = Conversions.getSignedLong(hostNidStr);
            Account acct = Account.getAccount(host_nid);
            String host_nid_pubkey = null;
            if (acct != null) {
                host_nid_pubkey = Conversions.bytesToHex(acct.getPublicKey());
            }
            if (host_nid_pubkey != null) {
                jsonResp.addProperty("content_annode_pubkey", host_nid_pubkey);
                jsonResp.addProperty("access_type", "PROXY");
                jsonResp.addProperty("content_annode_nid", hostNidStr);

                String protocol = req.isSecure() ? "https" : "http";
                String host = req.getHeader("Host");
                String protocolhostport = protocol + "://" + host;
                jsonResp.addProperty("proxy_uri", protocolhostport + "/proxy/" + hostNidStr + "/");

                // meeting_id is echoed only inside the proxy case; without a resolvable hostNID it
                // is dropped.
                if (meeting_id != null) {
                    jsonResp.addProperty("meeting_id", meeting_id);
                }
            }
        }

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        int h;

        // h is kept for the moonth computation below, so both reflect the same height.
        h = ANNE.getBlockchain().getHeight();
        jsonResp.addProperty("height", h);

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        Long annode_time = System.currentTimeMillis();
        String pubKey = NetworkParametersAnneBase.getInstance().getNodePubKey();
        String node_nid = ANNE.annode_nidlongstr;

        jsonResp.addProperty("annode_time",    annode_time);
        jsonResp.addProperty("annode_pubKey",  pubKey);
        jsonResp.addProperty("annode_nid",     node_nid); 
        jsonResp.addProperty("annode_address", Peers.getMyNidlongstr());
        jsonResp.addProperty("annode_onion",   Peers.getMyOnion());
        jsonResp.addProperty("annode_name",    npab.getAnnodeName());
        jsonResp.addProperty("annode_mode",    ANNE.getBlockchainProcessor().getANNODEMODEName());
        jsonResp.addProperty("last_blockid",   ANNE.getBlockchain().getLastBlock().getStringId());
        jsonResp.addProperty("sslb",           BPI.secsSinceLastBlock());

        PropertyService ps = ANNE.getPropertyService();

        // The ADDNS domain list is exposed only to local callers.
        if (isLocal) {
            jsonResp.add("addns_options", ADDNS.getDomainsJA());
        }

        jsonResp.add("GHOSTNET", GHOSTDBManager.getGHOSTNET_config_JO());
        jsonResp.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME)); 

        String node_uri = npab.getNodeURI();
        String remoteHost = req.getRemoteHost();
        String node_uri_used = "";
        Boolean localhost = false;

        if (
            (!isLocal) ||
            (node_uri.indexOf("localhost") != -1) ||
            (node_uri.indexOf("127.0.0.1") != -1)
           ) {
            /* node_uri is used as is */
            jsonResp.addProperty("annode_uri", node_uri);
            node_uri_used = node_uri;
        } else {
            /* 
                a local client reaching us via a loopback host gets a localhost uri,
                flagged with 'localhost' for the client side
            */
            if ( 
                ("[0:0:0:0:0:0:0:1]".equals(remoteHost))  ||
                ("127.0.0.1".equals(remoteHost)) ||
                ("localhost".equalsIgnoreCase(remoteHost)) 
                ) {
                jsonResp.addProperty("annode_uri", "localhost:"+ANNE.DEFAULT_WEB_PORT);
                node_uri_used = "localhost:"+ANNE.DEFAULT_WEB_PORT;
                localhost = true;
            } else {
                jsonResp.addProperty("annode_uri", node_uri);
                node_uri_used = node_uri;
            }
        }
        jsonResp.addProperty("localhost", localhost);

        String nodeUri_declared = ps.getString(Props.NODE_URI);
        jsonResp.addProperty("annode_uri_declared", nodeUri_declared);

        /* 
            uri for client side applications that build their own links;
            the declared node uri wins when it differs from the one used above
        */            
        if (!node_uri_used.equals(nodeUri_declared)) {
            // For example, if node_uri_used became localhost:<port> while the declared NODE_URI is
            // another address, the declared address is returned.
            jsonResp.addProperty("external_link_maker_uri", nodeUri_declared);
        } else {
            jsonResp.addProperty("external_link_maker_uri", node_uri_used);
        }

        if (!ps.getBoolean(Props.ANNE_CALLS_LINKS)) {
            jsonResp.addProperty("ANNE_CALLS_LINKS", false);
        } else {
            jsonResp.addProperty("ANNE_CALLS_LINKS", true);
        }

        jsonResp.addProperty("stun_port", ps.getInt(Props.STUN_PORT));
        // Both branches report the same STUN_DOMAIN and STUN_LOCAL_ONLY; only SELF_STUN_SERVLET
        // differs.
        if(!ps.getBoolean(Props.STUN_SERVLET)) {
            jsonResp.addProperty("SELF_STUN_SERVLET", false);
            jsonResp.addProperty("STUN_DOMAIN", ps.getString(Props.STUN_DOMAIN));
            jsonResp.addProperty("STUN_LOCAL_ONLY", ps.getBoolean(Props.STUN_LOCAL_ONLY));
        } else {
            jsonResp.addProperty("SELF_STUN_SERVLET", true);
            jsonResp.addProperty("STUN_DOMAIN", ps.getString(Props.STUN_DOMAIN));
            jsonResp.addProperty("STUN_LOCAL_ONLY", ps.getBoolean(Props.STUN_LOCAL_ONLY));
        }

        // Each websocket section is always present. When off, it carries only status off.
        if (BPI.bWEBSOCKETS_ON) {
            JsonObject wscd = new JsonObject();
            wscd.addProperty("status", "on");
            BPI.wsSocketsDebug(wscd);
            wscd.addProperty("ad_sessions",ChaindataWebsocket.getSessionCnt());
            jsonResp.add("websockets_chaindata", wscd);
        } else {
            JsonObject wscd = new JsonObject();
            wscd.addProperty("status", "off");
            jsonResp.add("websockets_chaindata", wscd);
        }

        if (BPI.bALTDATA_WEBSOCKET_ON) {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "on");
            wsad.addProperty("ad_sessions",AltdataWebsocket.getSessionCnt());
            jsonResp.add("websockets_altdata", wsad);
        } else {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "off");
            jsonResp.add("websockets_altdata", wsad);
        }


JsonArray peersA = new JsonArray();
for ( Peer p : Peers.getAllPeers() ) {
    // Every peer from getAllPeers is cast to PeerImpl, so a peer of any other Peer type would
    // throw a ClassCastException here.
    PeerImpl peer = (PeerImpl) p;
    JsonObject po = new JsonObject();
    po.addProperty("peer_addr", peer.getPeerOnionBase());
    po.addProperty("nickname", peer.getNick());
    po.addProperty("nidlongstr", peer.getAnnodeNidString());
    // A peer with no known public key reports an empty string, keeping the field present for every
    // peer.
    if (peer.getPubKeyBytes() != null) {
        po.addProperty("pubkey", Conversions.bytesToHex(peer.getPubKeyBytes()));
    } else {
        po.addProperty("pubkey","");
    }

    po.addProperty("annode_mode",  BPI.getANNODEMODEName(peer.getAnnodeMode()));
    po.addProperty("inbound_state", peer.getInState().toString());
    po.addProperty("inbound_lastUpdate", peer.getLastInUpdated()+"secs ago");
    po.addProperty("outbound_state", peer.getOutState().toString());
    po.addProperty("outbound_lastUpdate", peer.getLastOutUpdated()+" secs ago");
    
    int theirH = peer.getLastKnownHeight();
    po.addProperty("blockchainHeight", theirH);
    po.addProperty("blacklisted", peer.isBlacklisted());

    po.addProperty("sleeping", peer.isSleeping());

    // These connection internals (cools, penalties, clock adjustment and the like) are added only
    // for local callers.
    if (isLocal) {
        po.addProperty("green_green", peer.isGreenGreen());
        po.addProperty("cools", peer.getCools());
        po.addProperty("penalities", peer.getConnectionErrorPauses());
        po.addProperty("wellknown", peer.isBootstrap());
        po.addProperty("rebroadcast_target", peer.isRebroadcastTarget());
        po.addProperty("clocktime_ms_adjust", peer.getClockDiff());
    }
    peersA.add(po);
}
jsonResp.add("all_peers", peersA);



        /* 
           Annode discovery info, unless running with discovery-only peers
        */ 

        Boolean bANNODE_DISCOVERY_ONLY_PEERS = ps.getBoolean(Props.ANNODE_DSCVRY_PEERS_ONLY);
        // With discovery-only peers configured, only the flag is reported and no discovery object
        // is built.
        if (bANNODE_DISCOVERY_ONLY_PEERS) {
            jsonResp.addProperty("node.annode_discovery_peers_only", true);
        } else {

            /* 
                full audit only for local requests
            */
            Boolean bFULL_AUDIT = isLocal;

            AnnodeDiscovery ADISCOVERY = NetworkParametersAnneBase.getInstance().getAD();
            // Public callers get the proofs with the full audit turned off.
            JsonObject discoveryJO = ADISCOVERY.getProofsJO(bFULL_AUDIT);
            jsonResp.addProperty("node.annode_discovery_peers_only", false);
            jsonResp.add("discovery", discoveryJO);
        }


        if (isLocal) {
            JsonArray discoveries = npab.getLocalHostOnlyJO(req);
            jsonResp.add("discoveries", discoveries);

            JsonArray superBL = new JsonArray();
            // Entries are rendered with toString, whatever their element type.
            for(Object bl : Peers.getSuperNidBlacklist()) {
                String addr = bl.toString();
                superBL.add(addr);
            }
            jsonResp.add("super_blacklist", superBL);
        }

        // Uses the same height h read near the top, not a fresh one.
        int lunarcycle_ish = npab.getMoonth(h);
        jsonResp.addProperty("moonth", lunarcycle_ish);

        // The mining multiplier and anne_juicer are read from the TheMother singleton and reported
        // unchanged.
        int current_multiplier = TheMother.getInstance().getMultiplier();

        jsonResp.addProperty("mining_multiplier", current_multiplier);

        int juicer = TheMother.getInstance().getAnneJuicer();

        jsonResp.addProperty("anne_juicer", juicer);

        return jsonResp;
    }
}
