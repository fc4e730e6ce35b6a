/*
 * Builds a JSON snapshot of this node's state for one API request. It covers chain height and last
 * block, supply figures, clock and network-adjusted time, node identity, mode and mining phase,
 * block timing, feature flags, mempool and multiplier values, and the status of each websocket.
 * These fields go into an inner object returned under "result". Alt-data debug objects sit on the
 * outer response beside "status" "good" and "results" "1". Domain and alias maps are added only
 * for local requests, and tracked variables only when the debug parameter is set.
 */
package anne.http.net;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.ADDNS;
import anne.NUMINER.NuminerHelper;
import anne.altdata.AltDataHandler;
import anne.altdata.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;
import anne.external_data.EncryptedSockets;
import anne.http.APITag;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.TheMother;

import brs.LegacyException;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnnodeDetails extends APIServlet.JsonRequestHandler {
    private static final String PARAMETER_DEBUG = "debug";

    private final Logger logger = LoggerFactory.getLogger(AnnodeDetails.class);

    public AnnodeDetails() {
        // The only declared parameter is debug, which is read at the very end of processRequest to
        // decide whether tracked variables are added.
        super(new APITag[] { APITag.MESSAGES }, PARAMETER_DEBUG);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException, LegacyException.NotCurrentlyValidException {
        // The clock is read once so annode_clock_time and annode_network_time share one base.
        // Network time is this value plus the time service's millisecond adjustment: a clock of
        // 1000000 with an offset of -250 gives 999750.
        Long annode_time = System.currentTimeMillis();
        String pubKey = NetworkParametersAnneBase.getInstance().getNodePubKey();
        Integer height = ANNE.getBlockchain().getHeight();
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        JsonObject jObj = new JsonObject();
        jObj.addProperty("height", height);
        jObj.addProperty("onboard_height", npab.onboard_height);

        jObj.addProperty("bNODEONBOARDED", npab.nodeIsOnboarded());
        jObj.addProperty("last_blockid", ANNE.getBlockchain().getLastBlock().getStringId());
        jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
        // Total mined is concatenated into a string, so the JSON carries text rather than a
        // number; total_supply is likewise a fixed string.
        jObj.addProperty("circulating_supply", ANNE.getBlockchain().getTotalMined() + "");
        jObj.addProperty("total_supply", "220000000000000");
        // Domain and alias maps are attached only when the request is judged local, so remote
        // callers get the same object without those entries.
        if (LOCALHOSTONLY.isLocalRequest(req)) {
            ADDNS.insertDomainsMap(jObj);
            ADDNS.insertAliasMap(jObj);
        }

        jObj.addProperty("annode_clock_time", annode_time);
        int ms_offset = Peers.timeService.getMSAdjust();

        jObj.addProperty("annode_ms_offset", ms_offset);
        jObj.addProperty("annode_network_time", annode_time + ms_offset);
        jObj.addProperty("annode_pubKey", pubKey);
        jObj.addProperty("annode_nid", ANNE.annode_nidlongstr);

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();

        // ADD OUR NODE'S NAME
        jObj.addProperty("annode_name", npab.getAnnodeName());

        // ADD MODE
        String annode_mode = BPI.getANNODEMODEName();
        jObj.addProperty("annode_mode", annode_mode);
        logger.info("---- annode_mode {}", annode_mode);

        // ADD AMP STATUS
        String amp = BPI.getAMPName();
        jObj.addProperty("amp", amp);
        logger.info("---- amp {}", amp);

        // sslb: seconds since the last block
        int sslb = BPI.secsSinceLastBlock();
        jObj.addProperty("sslb", BPI.secsSinceLastBlock());
        logger.info("---- sslb {}", sslb);

        // avg_blocktime_in_secs
        int avg_blocktime_in_secs = BPI.getBlocktimeAverage();
        jObj.addProperty("avg_blocktime_in_secs", avg_blocktime_in_secs);
        logger.info("---- avg_blocktime_in_secs {}", avg_blocktime_in_secs);

        // Only the exact names "GRACE PERIOD" and "MINING" are handled. Any other amp name adds
        // neither slig nor estimated_next_grace, so clients must treat both keys as optional.
        if (amp.equals("GRACE PERIOD")) { // IN GRACE PERIOD
            int slig = BPI.getLBC().secsLeftInGrace_GUI();
            jObj.addProperty("slig", slig);
            logger.info("---- slig {}", slig);

            jObj.addProperty("estimated_next_grace", 0);
            logger.info("---- estimated_next_grace (0, we're in GRACE now)");

        } else if (amp.equals("MINING")) {
            // SECONDS LEFT IN GRACE (slig)
            // 0 while mining
            jObj.addProperty("slig", 0);
            logger.info("---- slig (0, we're mining)");

            // ESTIMATED NEXT GRACE START
            int estimated_next_grace = BPI.estimatedNextGraceStart();
            jObj.addProperty("estimated_next_grace", estimated_next_grace);
            logger.info("---- estimated_next_grace {}", estimated_next_grace);
        }

        // -- ANNODE ADDRESS
        jObj.addProperty("annode_address", Peers.getMyNidlongstr());

        TheMother mother = NetworkParametersAnneBase.getInstance().getTheMother();

        jObj.addProperty("bounty_active", mother.isBOUNTYactive());
        jObj.addProperty("asdf_active", mother.isASDFactive());
        jObj.addProperty("pdn_active", mother.isASDFactive());
        // The adjustment is read a second time here, so clocktime_ms_adjust can differ from
        // annode_ms_offset if the time service changes between the two reads.
        jObj.addProperty("clocktime_ms_adjust", Peers.timeService.getMSAdjust());

        // mempool status
        jObj.addProperty("mempool_ok", ANNE.getBlockchainProcessor().memPoolOK());

        // numiner entries waiting in the mempool
        jObj.addProperty("numiner_entries_in_mempool", NuminerHelper.getMempoolNumineEntires() + "");

        jObj.addProperty("mining_multiplier", TheMother.getInstance().getMultiplier());

        jObj.addProperty("anne_juicer", TheMother.getInstance().getAnneJuicer());

        // Uses the height read at the start, so moonth stays consistent with the height field even
        // if a block arrives during the request.
        int lunarcycle_ish = npab.getMoonth(height);

        jObj.addProperty("moonth", lunarcycle_ish);

        // Each websocket section is always present as an object with status "on" or "off". Session
        // counts, plus whatever wsSocketsDebug writes into the chaindata object, appear only when
        // that socket is on.
        if (BPI.bWEBSOCKETS_ON) {
            JsonObject wscd = new JsonObject();
            wscd.addProperty("status", "on");
            BPI.wsSocketsDebug(wscd);
            wscd.addProperty("ad_sessions", ChaindataWebsocket.getSessionCnt());
            jObj.add("websockets_chaindata", wscd);
        } else {
            JsonObject wscd = new JsonObject();
            wscd.addProperty("status", "off");
            jObj.add("websockets_chaindata", wscd);
        }

        if (BPI.bALTDATA_WEBSOCKET_ON) {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "on");
            wsad.addProperty("ad_sessions", AltdataWebsocket.getSessionCnt());
            jObj.add("websockets_altdata", wsad);
        } else {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "off");
            jObj.add("websockets_altdata", wsad);
        }

        if (BPI.bENCRYPTED_WEBSOCKET_ON) {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "on");
            wsad.addProperty("esock_sessions", EncryptedSockets.getSessionCnt());
            jObj.add("websockets_esock", wsad);
        } else {
            JsonObject wsad = new JsonObject();
            wsad.addProperty("status", "off");
            jObj.add("websockets_esock", wsad);
        }

        // This is the outer response. Debug objects from the self peer and the alt-data handler go
        // here, not into the result object. The self-peer entry is skipped when there is no self
        // peer, and the cast assumes the self peer is a PeerImpl.
        JsonObject jsonResp = new JsonObject();
        Peer self_peer = Peers.getSelfPeer();
        if (self_peer != null) {
            jsonResp.add("aldDataDebug", ((PeerImpl) self_peer).ADM.getDebugJO());
        }

        // AltDataMeta is left out when the handler has no debug object to give.
        JsonObject ADH_JO = AltDataHandler.getDebugJO();
        if (ADH_JO != null) {
            jsonResp.add("AltDataMeta", ADH_JO);
        }

        String debug = req.getParameter(PARAMETER_DEBUG);
        // Debug counts as on for "1" or any capitalisation of "true", since Boolean.parseBoolean
        // ignores case; the tracked variables are then written into the result object.
        if ((debug != null) && (debug.equals("1") || Boolean.parseBoolean(debug))) {
            ANNE.getBlockchainProcessor().OPT_TRACK.addVarsToJSON(jObj);
        }

        jsonResp.add("status", new JsonPrimitive("good"));
        jsonResp.add("result", jObj);
        jsonResp.addProperty("results", "1");
        return jsonResp;
    }
}
