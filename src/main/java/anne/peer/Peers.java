/*
 * The node's peer list and its P2P side. init makes the self peer, the getInfo templates and the
 * remote admin list, adds the bootstrap and rebroadcast peers from the settings, starts the P2P
 * web server with PeerServlet at /anne on P2P.Port (the network's DEFAULT_P2P_PORT when unset) and
 * schedules the job that keeps peers exchanging info and lets blacklists run out. Peers are kept by
 * nid, the self peer among them; getAllPeers includes it and getTotalPeers does not. Blocks and
 * signals go out through PeerImpl.send, each peer on a pooled thread.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNEGUI;
import anne.AnnePeerStream.PeersView;
import anne.AnnePeerStream.REMOTE_ADMINS;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.TransactionProcessorImpl;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.TimeService;
import brs.util.Convert;
import brs.util.JSON;
import brs.util.ThreadPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Peers {

    private static final Logger logger = LoggerFactory.getLogger(Peers.class);

    public enum Event {
        DOWNLOADED_VOLUME,
        UPLOADED_VOLUME
    }

    /** Milliseconds; sendViaTor waits three times this for an answer. */
    public static int readTimeout = 20000;
    /** Milliseconds; sendViaTor allows five times this to connect over Tor. */
    public static int connectTimeout = 4000;
    public static int blacklistingPeriodInSecs = 600;
    /** Seconds a peer that is not a bootstrap or rebroadcast peer may stay on an onboarding node. */
    public static int GRACE_TIME = 600;
    /** Bit 1 logs the exceptions of failed sends. */
    public static int communicationLoggingMask = 0;
    /** Peers with more than this many others already known are told max_peers_reached. */
    static final int MAX_PEERS = 100;
    /** A connected peer is asked for getInfo again when nothing came back from it for this long. */
    private static final int REFRESH_SECS = 60;
    private static final int MAINTENANCE_SECS = 10;

    public static TimeService timeService;
    public static PeerImpl selfPeer = null;
    public static JsonObject myPeerInfoRequestTor = null;
    public static JsonObject myPeerInfoResponseTor = null;
    public static REMOTE_ADMINS RAHS = null;
    public static boolean getMorePeers = false;
    public static boolean bSAFETOTRY = false;
    public static boolean bONBOARDING_NODE = false;
    public static final Set<String> superNidBlacklistPeers = ConcurrentHashMap.newKeySet();
    public static final AtomicLong peersDirtyWrites = new AtomicLong();

    private static final ConcurrentHashMap<Long, PeerImpl> peersByNid = new ConcurrentHashMap<>();
    private static PeersView peersFrame = null;
    private static BlockchainProcessor blockchainProcessor;
    private static Server p2pServer;
    private static ExecutorService sendService;

    private Peers() {}

    public static void init(TimeService timeService, AccountService accountService, BlockchainImpl blockchain,
            TransactionProcessorImpl transactionProcessor, BlockchainProcessorImpl blockchainProcessor, ThreadPool threadPool) {
        Peers.timeService = timeService;
        Peers.blockchainProcessor = blockchainProcessor;
        PropertyService propertyService = ANNE.getPropertyService();
        sendService = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "peer-send");
            t.setDaemon(true);
            return t;
        });

        getMorePeers = propertyService.getBoolean(Props.P2P_GET_MORE_PEERS);
        RAHS = new REMOTE_ADMINS(propertyService.getStringList(Props.REMOTE_ADMIN_NIDS));

        JsonObject info = new JsonObject();
        info.addProperty("application", propertyService.getString(Props.APPLICATION));
        info.addProperty("version", ANNE.VERSION.toString());
        info.addProperty("platform", propertyService.getString(Props.P2P_MY_PLATFORM));
        info.addProperty("shareNid", propertyService.getBoolean(Props.P2P_SHARE_MY_NID));
        info.addProperty("antorProvider", propertyService.getBoolean(Props.A2A_ANTOR_PROVIDER));
        info.addProperty("mempool", propertyService.getBoolean(Props.MEMPOOL));
        myPeerInfoRequestTor = info;
        myPeerInfoResponseTor = info.deepCopy();
        myPeerInfoResponseTor.addProperty("status", "good");

        selfPeer = new PeerImpl(ANNE.annode_nidlongstr, true);
        selfPeer.setNetwork(propertyService.getString(Props.APPLICATION));
        selfPeer.setVersion(ANNE.VERSION.toString());
        selfPeer.setPlatform(propertyService.getString(Props.P2P_MY_PLATFORM));
        selfPeer.setShareAddress(propertyService.getBoolean(Props.P2P_SHARE_MY_NID));
        selfPeer.setMempoolOn(propertyService.getBoolean(Props.MEMPOOL));
        if (selfPeer.getAnnodeNid() != null) {
            selfPeer.init_bynid("Peers.init");
            peersByNid.put(selfPeer.getAnnodeNid(), selfPeer);
        }
        selfPeer.initSelfAltData();

        for (String nid : propertyService.getStringList(Props.P2P_BOOTSTRAP_NID_PEERS)) {
            PeerImpl peer = addPeerByNidStr(nid, "bootstrap peer");
            if (peer != null) {
                peer.setBootstrap();
            }
        }
        for (String nid : propertyService.getStringList(Props.P2P_REBROADCAST_NID_PEERS)) {
            PeerImpl peer = addPeerByNidStr(nid, "rebroadcast peer");
            if (peer != null) {
                peer.setRebroadcastTarget();
            }
        }

        int port = propertyService.getInt(Props.P2P_PORT);
        if (port < 0) {
            port = ANNE.DEFAULT_P2P_PORT;
        }
        try {
            p2pServer = new Server();
            ServerConnector connector = new ServerConnector(p2pServer);
            connector.setPort(port);
            p2pServer.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            context.addServlet(new ServletHolder(new PeerServlet(blockchain, blockchainProcessor, transactionProcessor, propertyService)), "/anne");
            p2pServer.setHandler(context);
            p2pServer.start();
            logger.info("P2P servlet listening on port {}", port);
        } catch (Exception e) {
            logger.error("Failed to start the P2P server on port {}", port, e);
        }

        threadPool.scheduleThread("Peers", Peers::maintainPeers, MAINTENANCE_SECS, TimeUnit.SECONDS);
        bSAFETOTRY = true;
    }

    /**
     * Lets run-out blacklists end, ends onboarding grace periods, and asks getInfo of every usable
     * peer that is not connected or has been silent for REFRESH_SECS.
     */
    private static void maintainPeers() {
        if (!bSAFETOTRY || ANNE.b_IS_SHUTTING_DOWN) {
            return;
        }
        for (PeerImpl peer : peersByNid.values()) {
            if (peer.isSelf()) {
                continue;
            }
            peer.updateBlacklistedStatus();
            peer.evalGraceBoot();
            if (peer.isBlacklisted() || peer.isSleeping() || peer.checkCoolOff_Status()) {
                continue;
            }
            if (peer.isInState(Peer.State.CONNECTED) && peer.getLastInUpdated() < REFRESH_SECS) {
                continue;
            }
            if (peer.outboundReqIsOK("getInfo")) {
                exchangeInfo(peer);
            }
        }
    }

    /** Runs connectAndExchangeInfo for the peer on a send thread, unless one is already running. */
    static void exchangeInfo(PeerImpl peer) {
        if (!peer.canSend("getInfo", "Peers.exchangeInfo")) {
            return;
        }
        sendService.submit(() -> {
            try {
                peer.connectAndExchangeInfo(timeService.getSecondsElaspsedSinceEpoch(), false, false);
            } finally {
                peer.releaseSend("getInfo");
            }
        });
    }

    public static PeerImpl getSelfPeer() {
        return selfPeer;
    }

    public static String getMyNidlongstr() {
        return ANNE.annode_nidlongstr;
    }

    public static String getMyOnion() {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        if (npab != null && npab.getMyOnion() != null) {
            return npab.getMyOnion();
        }
        return selfPeer == null ? null : selfPeer.getPeerOnionBase();
    }

    private static String hostOf(String address) {
        if (address == null) {
            return null;
        }
        String host = address.trim();
        if (host.startsWith("http://")) {
            host = host.substring(7);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    public static boolean isOurOnion(String onionAddress) {
        String host = hostOf(onionAddress);
        if (host == null || host.isEmpty()) {
            return false;
        }
        return host.equalsIgnoreCase(hostOf(getMyOnion()))
                || (selfPeer != null && host.equalsIgnoreCase(hostOf(selfPeer.getPeerOnionBase())));
    }

    /** The host of P2P.myAddress (its first entry, without port). */
    public static String getMyExternalIP() {
        String address = ANNE.getPropertyService().getString(Props.P2P_MY_ADDRESS);
        if (address == null) {
            return "";
        }
        int semi = address.indexOf(';');
        return hostOf(semi < 0 ? address : address.substring(0, semi));
    }

    public static Collection<Peer> getAllPeers() {
        return Collections.unmodifiableCollection(peersByNid.values());
    }

    public static int getTotalPeers() {
        int total = 0;
        for (PeerImpl peer : peersByNid.values()) {
            if (!peer.isSelf()) {
                total++;
            }
        }
        return total;
    }

    public static Peer getPeerByNid(Long nid) {
        return nid == null ? null : peersByNid.get(nid);
    }

    public static Peer getPeerByNidLongstr(String nidlongstr) {
        return getPeerByNid(Conversions.getSignedLong(nidlongstr));
    }

    public static Peer getPeerByPeerUID(int uid) {
        for (PeerImpl peer : peersByNid.values()) {
            if (peer.getUID() == uid) {
                return peer;
            }
        }
        return null;
    }

    /** True for a known peer other than this node. */
    public static boolean isPeerNid(Long nid) {
        Peer peer = getPeerByNid(nid);
        return peer != null && !peer.isSelf();
    }

    /**
     * The peer with that nid, made and shown in the GUI when new. Null for an id that is no nid, for
     * this node's own nid and for a super-blacklisted nid.
     */
    public static synchronized PeerImpl addPeerByNidStr(String nidlongstr, String why) {
        Long nid = Conversions.getSignedLong(nidlongstr);
        if (nid == null || nid == 0 || nid.equals(ANNE.annode_nid)) {
            return null;
        }
        String unsigned = Conversions.getUnsignedString(nid);
        if (superNidBlacklistPeers.contains(unsigned)) {
            return null;
        }
        PeerImpl peer = peersByNid.get(nid);
        if (peer != null) {
            return peer;
        }
        peer = new PeerImpl(unsigned);
        peer.init_bynid(why);
        peersByNid.put(nid, peer);
        logger.info("added peer {} ({})", unsigned, why);
        if (ANNEGUI.getInstance() != null) {
            ANNEGUI.getInstance().addNewPeer(peer);
        }
        return peer;
    }

    /** Null when the nid is now a peer, else what stood in the way. */
    public static String getOrAddPeerByNid_form(String nidlongstr) {
        Long nid = Conversions.getSignedLong(nidlongstr);
        if (nid == null || nid == 0) {
            return "not a nid: " + nidlongstr;
        }
        if (nid.equals(ANNE.annode_nid)) {
            return "that is this annode's own nid";
        }
        if (superNidBlacklistPeers.contains(Conversions.getUnsignedString(nid))) {
            return "that nid is on the super blacklist";
        }
        return addPeerByNidStr(nidlongstr, "peer form") == null ? "could not add " + nidlongstr : null;
    }

    public static Boolean removePeerViaGUI(PeerImpl peer) {
        if (peer == null || peer.isSelf() || peer.getAnnodeNid() == null) {
            return false;
        }
        if (!peersByNid.remove(peer.getAnnodeNid(), peer)) {
            return false;
        }
        if (ANNEGUI.getInstance() != null) {
            ANNEGUI.getInstance().removePeer(peer);
        }
        return true;
    }

    /** Drops the peer from the list without blacklisting; it comes back when it calls or is added. */
    public static void removeDeadPeerButTheyCanComeBackLater(PeerImpl peer, String why) {
        if (removePeerViaGUI(peer)) {
            logger.info("removed peer {}: {}", peer.getFrenlyOr(), why);
        }
    }

    public static void addSuperBlacklistNid(String nidlongstr) {
        superNidBlacklistPeers.add(nidlongstr);
    }

    public static Collection<String> getSuperNidBlacklist() {
        return superNidBlacklistPeers;
    }

    /** True when the peer's last block is on our chain, or its common block is our last block. */
    public static Boolean sameChain(Peer peer) {
        if (peer == null || ANNE.getBlockchain() == null) {
            return false;
        }
        long lastId = peer.getLastKnownBlockId();
        if (lastId != 0 && ANNE.getBlockchain().hasBlock(lastId)) {
            return true;
        }
        Long common = peer.getLastKnownCommonID();
        Block last = ANNE.getBlockchain().getLastBlock();
        return common != null && last != null && common.longValue() == last.getId();
    }

    public static boolean isProviderOf(String adtype) {
        return selfPeer != null && selfPeer.isProvider(adtype);
    }

    public static List<Peer> getAltDataPeers() {
        List<Peer> peers = new ArrayList<>();
        for (PeerImpl peer : peersByNid.values()) {
            if (!peer.isSelf() && peer.isAltDataHelper() && !peer.isBlacklisted() && !peer.isSleeping()) {
                peers.add(peer);
            }
        }
        return peers;
    }

    /** Green-green bootstrap and rebroadcast peers. */
    public static int getAllGGTrustedPeersCnt() {
        int count = 0;
        for (PeerImpl peer : peersByNid.values()) {
            if (!peer.isSelf() && peer.getGG() && (peer.isBootstrap() || peer.isRebroadcastTarget())) {
                count++;
            }
        }
        return count;
    }

    /** Adds how many peers are green-green, with each peer's green-green streak and heights. */
    public static void addGGReconToJSON(JsonObject jo) {
        int total = 0;
        int gg = 0;
        JsonArray recon = new JsonArray();
        for (PeerImpl peer : peersByNid.values()) {
            if (peer.isSelf()) {
                continue;
            }
            total++;
            if (peer.getGG()) {
                gg++;
            }
            JsonObject p = new JsonObject();
            p.addProperty("nid", peer.getAnnodeNidString());
            p.addProperty("gg", peer.getGG());
            p.addProperty("ggsb", peer.ggsb());
            p.addProperty("last_known_height", peer.getLastKnownHeight());
            p.addProperty("last_known_common_height", peer.getLastKnownCommonHeight());
            recon.add(p);
        }
        jo.addProperty("peers_total", total);
        jo.addProperty("peers_gg", gg);
        jo.add("gg_recon", recon);
    }

    /** Asks the peer for its getDebugDump and writes the answer to its stream. */
    public static JsonObject getDebugDump(Peer peer) {
        if (peer == null) {
            return null;
        }
        JsonObject request = new JsonObject();
        request.addProperty("requestType", "getDebugDump");
        JsonObject response = peer.send(JSON.prepareRequest(request, ANNE.getBlockchainProcessor().getANNODEMODE()));
        peer.printStreamSysMsg(CDEBUG.BLUE, "getDebugDump", peer.getFrenlyOr(), response == null ? "no answer" : JSON.toJsonString(response));
        return response;
    }

    private static boolean isSendable(PeerImpl peer) {
        return !peer.isSelf() && !peer.isBlacklisted() && !peer.isSleeping() && !peer.checkCoolOff_Status()
                && peer.isInState(Peer.State.CONNECTED);
    }

    private static boolean onRound(PeerImpl peer, int height, long blockId) {
        return peer.getLastKnownHeight() == height - 1 && !peer.futureTopMatch(blockId);
    }

    /** Usable peers one block below height that do not hold blockId as their next block. */
    public static ArrayList<PeerImpl> getNeedyPeers(int height, long blockId) {
        ArrayList<PeerImpl> needy = new ArrayList<>();
        for (PeerImpl peer : peersByNid.values()) {
            if (isSendable(peer) && onRound(peer, height, blockId)) {
                needy.add(peer);
            }
        }
        return needy;
    }

    /** Counts a challenge on each peer of that round without blockId that cannot be sent to now. */
    public static void flagInChallengedNeedyPeers(int height, long blockId) {
        for (PeerImpl peer : peersByNid.values()) {
            if (!peer.isSelf() && !isSendable(peer) && onRound(peer, height, blockId)) {
                peer.diffChallenge++;
            }
        }
    }

    /**
     * Pushes the block to the peer as processBlock, with its solution seconds as the claim. A taken
     * block becomes the peer's future top; a better block the peer answers with under alt_block is
     * processed as a peer block.
     */
    public static void sendBlockToSpecificPeer(Block block, Peer peer) {
        if (block == null || peer == null) {
            return;
        }
        JsonObject request = (JsonObject) JSON.cloneJson(block.getJsonObject());
        request.addProperty("requestType", "processBlock");
        request.addProperty("blockId", block.getStringId());
        request.addProperty("height", block.getHeight());
        request.addProperty("previousBlock", Convert.toUnsignedLong(block.getPreviousBlockId()));
        request.addProperty("claimed_solution_seconds", block.getSolutionSeconds());
        JsonObject response = peer.send(JSON.prepareRequest(request, ANNE.getBlockchainProcessor().getANNODEMODE()));
        if (response == null) {
            return;
        }
        if (JSON.getAsBoolean(response.get("accepted"))) {
            ((PeerImpl) peer).setFuture(block.getHeight(), block.getId());
        }
        JsonObject altBlock = JSON.getAsJsonObject(response.get("alt_block"));
        if (altBlock != null && !block.getStringId().equals(JSON.getAsString(response.get("blockId")))
                && ANNE.getBlockchainProcessor().canAcceptNewBlocks()) {
            try {
                blockchainProcessor.processPeerBlock(altBlock, peer, false);
            } catch (BlockchainProcessor.BlockNotAcceptedException | RuntimeException e) {
                peer.blacklist(e, "invalid alt_block in the answer to processBlock");
            }
        }
    }

    public static void sendForgedBlockToSomePeers(Block block) {
        for (PeerImpl peer : peersByNid.values()) {
            if (isSendable(peer)) {
                sendService.submit(() -> sendBlockToSpecificPeer(block, peer));
            }
        }
    }

    /**
     * Tells every awake peer, with a getInfo marked iamasleep, that this node stops talking; waits
     * at most a few seconds for the answers.
     */
    public static void sendIamASLEEP_Signal() {
        if (myPeerInfoRequestTor == null || sendService == null) {
            return;
        }
        List<Future<?>> sent = new ArrayList<>();
        for (PeerImpl peer : peersByNid.values()) {
            if (peer.isSelf() || peer.isSleeping()) {
                continue;
            }
            JsonObject signal = myPeerInfoRequestTor.deepCopy();
            signal.addProperty("requestType", "getInfo");
            signal.addProperty("iamasleep", true);
            sent.add(sendService.submit(() -> peer.send(JSON.prepareRequest(signal, ANNE.getBlockchainProcessor().getANNODEMODE()))));
        }
        long until = System.currentTimeMillis() + 3000;
        for (Future<?> f : sent) {
            try {
                f.get(Math.max(1, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                f.cancel(true);
            }
        }
    }

    public static void setSelfShare() {
        if (selfPeer != null) {
            selfPeer.setSubShare(true);
        }
    }

    public static void setSelfSolo() {
        if (selfPeer != null) {
            selfPeer.setSubSolo(true);
        }
    }

    /** Moves this node's clock by ms and starts every peer's clock audit afresh. */
    public static void updateTimeOffsetMS(int ms) {
        timeService.setMSAdjust(timeService.getMSAdjust() + ms);
        resetAllClocktimes("clock moved by " + ms + " ms");
    }

    public static void resetAllClocktimes(String why) {
        logger.info("resetting all peer clock times: {}", why);
        for (PeerImpl peer : peersByNid.values()) {
            peer.resetClockTimes();
        }
    }

    public static void uncoolEveryone(String why) {
        for (PeerImpl peer : peersByNid.values()) {
            peer.resetCoolOff(why);
        }
    }

    /** Forgets the last comnonce2 of every peer, so their next one is taken whatever it is. */
    public static void resetTheirNonce2s() {
        for (PeerImpl peer : peersByNid.values()) {
            peer.resetTheirComnonce2(0);
        }
    }

    public static void flushDirtyAltStats() {
        for (PeerImpl peer : peersByNid.values()) {
            if (peer.has_ad_stats_to_store) {
                peer.has_ad_stats_to_store = false;
                peer.__persistAltStats();
            }
        }
    }

    /** Writes the peer's new traffic volume to its stream when the peer is console-debugged. */
    public static void notifyListeners(Peer peer, Event event) {
        if (!peer.isConsoleDebug()) {
            return;
        }
        long volume = event == Event.DOWNLOADED_VOLUME ? peer.getDownloadedVolume() : peer.getUploadedVolume();
        peer.printStreamMsg(Peer.streamdir.CON_PP, event.name(), volume + " bytes", 0);
    }

    public static PeersView getPeersFrame() {
        return peersFrame;
    }

    public static void setPeersFrame(PeersView frame) {
        peersFrame = frame;
    }

    public static void clearPeersFrame() {
        peersFrame = null;
    }

    public static void shutdown(ThreadPool threadPool) {
        bSAFETOTRY = false;
        flushDirtyAltStats();
        if (p2pServer != null) {
            try {
                p2pServer.stop();
            } catch (Exception e) {
                logger.warn("Failed to stop the P2P server", e);
            }
        }
        if (sendService != null) {
            sendService.shutdownNow();
        }
    }
}
