/*
 * Serves POST /anne, where other nodes send their requests (ANNE.sendViaTor). The body is one JSON
 * object naming its requestType. The sender is the peer of the X-FORWARDED-NID header (else of the
 * body's annode_nid), added to Peers when new; its comsig2 is checked by
 * PeerImpl.verifyTorKnownPeer, and a pubkey request or a comnonce2 rebase goes back at once. A
 * blacklisted sender gets an error. Otherwise the request goes to the handler registered for its
 * requestType, and the answer carries how this node sees the sender (the keys PeerEQ reads) and
 * any signal queued for the sender. An extended handler's hook runs once the answer is sent.
 */
package anne.peer;

import anne.ANNE;
import anne.altdata.PropagateAltData;
import anne.utils.Conversions;

import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.TransactionProcessor;
import brs.props.PropertyService;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeerServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(PeerServlet.class);

    public interface PeerRequestHandler {
        JsonElement processRequest(JsonObject request, Peer peer);
    }

    /** A handler whose answer comes with work to do once the answer has been sent. */
    public abstract static class ExtendedPeerRequestHandler {
        abstract ExtendedProcessRequest extendedProcessRequest(JsonObject request, Peer peer);
    }

    public static class ExtendedProcessRequest {
        final JsonElement response;
        final Runnable afterRequestHook;

        public ExtendedProcessRequest(JsonElement response, Runnable afterRequestHook) {
            this.response = response;
            this.afterRequestHook = afterRequestHook;
        }
    }

    /** Request types whose handlers always answer with annode_mode. */
    private static final Set<String> REQUIRED_SIGNAL = new HashSet<>(Arrays.asList(
            "getInfo", "getMilestoneBlockIds", "getTopLIVE", "getShareMiners", "getDebugDump", "getDebugDumpAdmin"));

    private final Map<String, PeerRequestHandler> peerRequestHandlers = new HashMap<>();
    private final Map<String, ExtendedPeerRequestHandler> extendedPeerRequestHandlers = new HashMap<>();

    public PeerServlet(BlockchainImpl blockchain, BlockchainProcessor blockchainProcessor,
            TransactionProcessor transactionProcessor, PropertyService propertyService) {
        peerRequestHandlers.put("getInfo", new GetInfo());
        peerRequestHandlers.put("addPeers", AddPeers.instance);
        peerRequestHandlers.put("processBlock", new ProcessBlock(blockchain, blockchainProcessor));
        peerRequestHandlers.put("getMilestoneBlockIds", new GetMilestoneBlockIds(blockchain));
        peerRequestHandlers.put("getNextBlocks", new GetNextBlocks(blockchain));
        peerRequestHandlers.put("getTopLIVE", new GetTopLIVE(blockchain));
        peerRequestHandlers.put("getNidAudit", new GetNidAudit(blockchain));
        peerRequestHandlers.put("getShareMiners", GetShareMiners.instance);
        peerRequestHandlers.put("pushShareMinerSubmission", new PushShareMinerSubmission());
        peerRequestHandlers.put("remoteAdminRequest", RemoteAdminRequest.instance);
        peerRequestHandlers.put("getDebugDump", new GetDebugDump(blockchain));
        peerRequestHandlers.put("getDebugDumpAdmin", new GetDebugDumpAdmin(blockchain));
        peerRequestHandlers.put("ECOMS", new Ecoms());
        peerRequestHandlers.put("propagateAltData", new PropagateAltData(propertyService));
        extendedPeerRequestHandlers.put("getUnconfirmedTransactions", new GetUnconfirmedTransactions(transactionProcessor));
    }

    /** Whether an answer to this request type must carry annode_mode. */
    public static boolean requiredSignal(String requestType) {
        return REQUIRED_SIGNAL.contains(requestType);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] body = req.getInputStream().readAllBytes();
        PeerImpl peer = null;
        JsonElement response;
        Runnable afterRequestHook = null;
        try {
            JsonObject request = JSON.getAsJsonObject(JSON.parse(new String(body, StandardCharsets.UTF_8)));
            String requestType = request == null ? null : JSON.getAsString(request.get("requestType"));
            if (requestType == null) {
                response = error("request must be a JSON object with a requestType");
            } else if (!Peers.bSAFETOTRY) {
                response = error("annode is not ready for peers");
            } else {
                PeerSig sig = vetPeer(request, req.getHeader("X-FORWARDED-NID"));
                peer = sig.peer;
                if (!sig.passed) {
                    response = sig.return_signal != null ? sig.return_signal : error(sig.msg);
                } else {
                    peer.updateDownloadedVolume(body.length);
                    response = note(request, requestType, peer);
                    if (response == null) {
                        ExtendedPeerRequestHandler extended = extendedPeerRequestHandlers.get(requestType);
                        PeerRequestHandler handler = peerRequestHandlers.get(requestType);
                        if (extended != null) {
                            ExtendedProcessRequest epr = extended.extendedProcessRequest(request, peer);
                            response = epr.response;
                            afterRequestHook = epr.afterRequestHook;
                        } else if (handler != null) {
                            response = handler.processRequest(request, peer);
                        } else {
                            response = error("Unsupported request type!");
                        }
                    }
                    if (response instanceof JsonObject) {
                        addPeerView((JsonObject) response, peer);
                        peer.mergeNextInRespSignal((JsonObject) response);
                    }
                }
            }
        } catch (RuntimeException e) {
            logger.debug("Error processing a peer request", e);
            response = error(e.toString());
        }
        byte[] answer = JSON.toJsonString(response).getBytes(StandardCharsets.UTF_8);
        resp.setContentType("application/json; charset=UTF-8");
        resp.setContentLength(answer.length);
        resp.getOutputStream().write(answer);
        resp.flushBuffer();
        if (peer != null) {
            peer.updateUploadedVolume(answer.length);
        }
        if (afterRequestHook != null) {
            afterRequestHook.run();
        }
    }

    /**
     * Finds or adds the sender and checks its signature. A new sender is refused with
     * max_peers_reached once MAX_PEERS others are known.
     */
    private static PeerSig vetPeer(JsonObject request, String forwardedNid) {
        String nidlongstr = forwardedNid != null ? forwardedNid : JSON.getAsString(request.get("annode_nid"));
        Long nid = Conversions.getSignedLong(nidlongstr);
        if (nid == null || nid == 0) {
            return refused(null, PeerImpl.SIGVET.CMN_MALFORMED, "missing X-FORWARDED-NID");
        }
        if (nid.equals(ANNE.annode_nid)) {
            return refused(null, PeerImpl.SIGVET.CMN_SELF_PEER, "request from this annode's own nid");
        }
        PeerImpl peer = (PeerImpl) Peers.getPeerByNid(nid);
        if (peer == null) {
            if (Peers.getTotalPeers() >= Peers.MAX_PEERS) {
                PeerSig sig = refused(null, PeerImpl.SIGVET.CMN_MAX_PEERS_REACHED, "max peers reached");
                sig.bMAX_REACHED = true;
                JsonObject signal = new JsonObject();
                signal.addProperty("max_peers_reached", true);
                sig.setImmediateReturnSignal(signal);
                return sig;
            }
            peer = Peers.addPeerByNidStr(nidlongstr, "inbound request");
            if (peer == null) {
                return refused(null, null, "not accepted as a peer");
            }
        }
        torcom_security security = peer.verifyTorKnownPeer(request, nid);
        if (security == null) {
            return refused(peer, null, "peer has no nid");
        }
        PeerSig sig = new PeerSig(peer, security.sigvet == PeerImpl.SIGVET.CMN_GOOD, security.sigvet);
        sig.msg = security.sigvet.name();
        sig.setImmediateReturnSignal(security.return_signal);
        if (sig.passed && peer.isBlacklisted() && peer.getTimeSecsLeftToOk() > 0) {
            sig.passed = false;
            sig.msg = "blacklisted";
            JsonObject signal = error("blacklisted");
            addPeerView(signal, peer);
            sig.setImmediateReturnSignal(signal);
        }
        return sig;
    }

    private static PeerSig refused(PeerImpl peer, PeerImpl.SIGVET sigvet, String msg) {
        PeerSig sig = new PeerSig(peer, false, sigvet);
        sig.msg = msg;
        return sig;
    }

    /**
     * Notes what the request tells about the sender: it is connected, its mode, whether it sleeps
     * and whether it wants a getInfo back. Answers only a sleep notice itself, else null.
     */
    private static JsonElement note(JsonObject request, String requestType, PeerImpl peer) {
        peer.setOutState(Peer.State.CONNECTED, requestType, "inbound " + requestType, 0L);
        if (Peers.selfPeer != null) {
            Peers.selfPeer.setMacroGoodIn();
        }
        if (request.get("annode_mode") != null) {
            peer.setAnnodeMode(JSON.getAsInt(request.get("annode_mode")), "inbound " + requestType);
        }
        if (JSON.getAsBoolean(request.get("iamasleep"))) {
            peer.setSleeping(true, "peer says it is asleep");
            return JSON.good("noted that you sleep");
        }
        if (peer.isSleeping()) {
            peer.setSleeping(false, "inbound " + requestType);
        }
        if (JSON.getAsBoolean(request.get("hitmeback"))) {
            peer.last_hit_me_back = Peers.timeService.getSecondsElaspsedSinceEpoch();
            Peers.exchangeInfo(peer);
        }
        return null;
    }

    /** The keys PeerEQ.handleEQVars reads: how this node sees the sender. */
    private static void addPeerView(JsonObject response, PeerImpl peer) {
        response.addProperty("peer_blacklist_timeleft", peer.getTimeSecsLeftToOk());
        response.addProperty("peer_blacklist_reason", peer.getBlacklistReason());
        response.addProperty("peer_cools", peer.getCools());
        response.addProperty("peer_cool_reason", peer.getCoolReason());
        response.addProperty("peer_networking_errors", peer.getNetworkingErrors());
        if (peer.getOutState() != null) {
            response.addProperty("peer_out_state", peer.getOutState().ordinal());
        }
        if (peer.getInState() != null) {
            response.addProperty("peer_in_state", peer.getInState().ordinal());
        }
        response.addProperty("peer_annode_mode", peer.getAnnodeMode());
        response.addProperty("peer_blockheight", peer.getLastKnownHeight());
        response.addProperty("peer_lastCommonBlockId", Convert.toUnsignedLong(peer.getLastKnownCommonID()));
        response.addProperty("peer_lastCommonBlockHeight", peer.getLastKnownCommonHeight());
        response.addProperty("peer_has_annode_nid", peer.getAnnodeNidString());
    }

    private static JsonObject error(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("error", message);
        return response;
    }
}
