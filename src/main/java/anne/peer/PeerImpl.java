/*
 * Keeps everything this node knows about one remote peer, which is reached over a Tor onion
 * address derived from the peer's public key and identified by a numeric nid. send() is the main
 * path. It signs each request with a comnonce2 challenge, attaches our height, last block and any
 * queued signals, hands the request to ANNE.sendViaTor, and then feeds the response through
 * setInState, extractBasics and the signal handlers. Health is tracked several ways: an
 * unreachable window, networking-error counts, cool-off deadlines, blacklisting, a clock-offset
 * estimate and the chain-sync check in isGreenGreen. Most state changes also refresh this peer's
 * PeerView, but only when the peers frame is open. Alt-data settings and stats are kept in a
 * per-peer JSON object persisted through GUI_PREFS.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNEGUI;
import anne.AnnePeerStream.ClockTimeAnalysis;
import anne.AnnePeerStream.FullNidAuditJF;
import anne.AnnePeerStream.LastFullNidAudit;
import anne.AnnePeerStream.PeerView;
import anne.AnnePeerStream.PeersView;
import anne.AnnePeerStream.StreamJTextPane;
import anne.AnnePeerStream.TorAnalysis;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.altdata.AltDataMaster;
import anne.crypto.Crypto;
import anne.crypto.ctest;
import anne.gui.GUI_PREFS;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.tor.TorHelper;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.BlockchainProcessor;
import brs.LegacyException;
import brs.Version;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per remote nid. Most fields are plain mutable values with no locking; only the
 * atomics, the unreachable window and a few synchronized methods are guarded against concurrent
 * use.
 */
public final class PeerImpl implements Peer {
    /**
     * Result codes carried by torcom_security out of verifyTorKnownPeer and theirComNonce2IsGood.
     * CMN_REBASE means the signature may be fine but the nonce was not acceptable, so the sender
     * is asked to restart its counter.
     */
    public enum SIGVET {
    	CMN_REBASE,
    	CMN_GOOD,
    	CMN_FAILED_SIG,
    	CMN_FAILED_SIG_AND_BAD_COMNONCE,
    	CMN_NOPUBKEY,
    	CMN_NID_MISMATCH,
        CMN_MISSING_COMSIG2,
        CMN_MISSING_COMNONCE2,
    	CMN_MALFORMED,
    	CMN_PEER_MATCH_FAIL,
    	CMN_SELF_PEER,
    	CMN_MAX_PEERS_REACHED,
    	CMN_NO_PORT_PROVIDED,
    	CMN_INVALID_PUBKEY
    }
    
    private static final Logger logger = LoggerFactory.getLogger(PeerImpl.class);
    /**
     * Epoch seconds at construction; evalGraceBoot measures how long the peer has been known from
     * this value.
     */
    private int timstart;
    /**
     * Onion computed once by the constructors. It is used in log lines and returned by
     * getPeerOnionBase, and stays null when the computation failed.
     */
    private String onionBase;
    private final AtomicBoolean shareNid = new AtomicBoolean(false);
    private final AtomicReference<String> platform = new AtomicReference<>();
    private final AtomicReference<String> application = new AtomicReference<>();
    private final AtomicReference<Version> version = new AtomicReference<>();
    /**
     * Set by setVersion when the reported version is below the minimum or cannot be parsed. While
     * true, isBlacklisted reports true.
     */
    private final AtomicBoolean isOldVersion = new AtomicBoolean(false);
    /**
     * Zero means not blacklisted. Any other value is the epoch second the blacklist started, which
     * getTimeSecsLeftToOk and updateBlacklistedStatus compare against
     * Peers.blacklistingPeriodInSecs.
     */
    private final AtomicInteger blacklistingTime = new AtomicInteger();
    /**
     * Outbound and inbound directions are tracked separately; getBothState folds the two into one
     * value for callers that need a single state.
     */
    private final AtomicReference<State> out_state = new AtomicReference<>(State.NON_CONNECTED);
    private final AtomicReference<State> in_state = new AtomicReference<>(State.NON_CONNECTED);
    private final AtomicLong downloadedVolume = new AtomicLong();
    private final AtomicLong uploadedVolume = new AtomicLong();
    /**
     * Epoch seconds of the last setInState/setOutState call. Zero means never, and then the
     * getters fall back to seconds since bootup.
     */
    private final AtomicInteger lastInUpdated = new AtomicInteger();
    private final AtomicInteger lastOutUpdated = new AtomicInteger();
    /**
     * Request type mapped to the millisecond time of the last allowed outbound send. The
     * constructors seed four types with 0 so the first send of each passes. Types never seeded
     * have no entry, and HashMap.replace never adds one, so outboundReqIsOK always allows them.
     */
    private HashMap<String,Long> functs_out = new HashMap<String,Long>();
    /**
     * Request type mapped to an InboundAttempts limiter. The constructors register only
     * getNextBlocks, so inboundReqIsOK expects that request type.
     */
    private HashMap<String,InboundAttempts> functs_in = new HashMap<String,InboundAttempts>();
    
    private String onionAddress;
    /**
     * Appends the default P2P port when the address has no colon, so "x.onion" becomes "x.onion:"
     * plus ANNE.DEFAULT_P2P_PORT.
     */
    public void setOnionAddress(String onionAddr) {
    	onionAddress = onionAddr;
    	if (onionAddress.indexOf(":")==-1) {
    		onionAddress = onionAddress + ":" + ANNE.DEFAULT_P2P_PORT;
    	}
    }
    
    /**
     * Computes the onion lazily from the nid on first use. The result can still be null when no
     * key is known or the computation fails, which send() checks before going further.
     */
    public String getOnionAddress() {
    	if (onionAddress == null) {
    		if (annode_nid == null) {
    			logger.warn("massive init problem no annode_nid in peer.  IMPOSSIBLE.");
    			return null;
    		}
    		String p2p_nidlongstr = getAnnodeNidString();
    		initOnionP2PByNidLongstr(p2p_nidlongstr);
    	}
    	return onionAddress;
    }
    
    /**
     * Parses the unsigned decimal nid into a signed long and adopts it when this peer has none
     * yet. A different nid is refused. Otherwise it takes the on-chain or claimed key, converts
     * the Curve25519 key from Montgomery to Edwards form, and builds the onion with TorHelper.
     * Every failure returns an empty string, and the constructors test for exactly that.
     */
    public String initOnionP2PByNidLongstr(String nidLongstr) {
    	Long p2p_nid = Conversions.getSignedLong(nidLongstr);
    	if (annode_nid == null) {
    		annode_nid = p2p_nid;
    	} else {
    		if (!annode_nid.equals(p2p_nid)) {
    			logger.warn("ut oh!  problems!");
    			return "";
    		}
    	}
    	byte[] pubkey = getPubKeyBytes();
    	if (pubkey == null || pubkey.length==0) {
    		logger.warn("no pubkey on-chain, no claimed pub key, we can't calc the onion");
    		return "";
    	}
    	byte[] torPublicKey = ctest.Curve25519.montgomeryToEdwards_fix(pubkey, nidLongstr);
    	onionAddress = TorHelper.computeOnionFromTorPublicKey(torPublicKey);
    	System.out.println(nidLongstr + " onion address: " + onionAddress);
    	// A result shorter than 10 characters is rejected and the cached address cleared, so a
    	// later getOnionAddress call tries again.
    	if (onionAddress.length() < 10 || onionAddress == null) {
    		logger.warn("bad onion calc.");
    		onionAddress = null;
    		return "";
    	}
    	return onionAddress;
    }
    
    /**
     * Delegates to the limiter registered for the request type, passing this peer and the id of
     * the next block asked for.
     */
    public Boolean inboundReqIsOK(String requestType, Long nextBlockId) {
    	InboundAttempts lastInbound = functs_in.get(requestType);
    	return lastInbound.requestIsOk(this, nextBlockId);
    }
    
    private Boolean sub_solo = false;
    public Boolean getSubSolo() {
    	return sub_solo;
    }
    public void setSubSolo(Boolean b) {
    	sub_solo = b;
    }
    
    private Boolean sub_share = false;
    public Boolean getSubShare() {
    	return sub_share;
    }
    public void setSubShare(Boolean b) {
    	sub_share = b;
    }
    
    /**
     * Set to true whenever altDataOk or altDataTooSlow changes ADM's counters.
     */
    public boolean has_ad_stats_to_store = false;
    /**
     * Mirrors __loadAltStats. It copies ADM.optim_good and optim_bad into "goods" and "bads"
     * objects plus total_adcoms, stores them under "alt_stats" in the peer JSON, and writes at
     * once. The stored shape looks like {"goods":{"t":3},"bads":{"t":1},"total_adcoms":4}. ADM
     * must already exist.
     */
    public void __persistAltStats() {
    	if (__peerJO == null) __peerJO = getPeerJO();
    	JsonObject stats = new JsonObject();
    	JsonObject goods = new JsonObject();
    	for (Map.Entry<String, Integer> e : ADM.optim_good.entrySet()) {
    		goods.addProperty(e.getKey(), e.getValue());
    	}
    	stats.add("goods",goods);
    	
    	JsonObject bads = new JsonObject();
    	for (Map.Entry<String, Integer> e : ADM.optim_bad.entrySet()) {
    		bads.addProperty(e.getKey(), e.getValue());
    	}
    	stats.add("bads",bads);
    	stats.addProperty("total_adcoms", ADM.total_adcoms);
    	__peerJO.add("alt_stats", stats);
    	__pendingPEERJO_WRITE = true;
    	__writePEERFILE();
    }
    
    private Boolean antorProvider = false;
    public int last_force_update_rd = 0;
    public int theirViewOfLastCommonHeight = 0;
    public int getAltLastCommonHeight() {
    	return theirViewOfLastCommonHeight;
    }
    
    /**
     * When true, send() and connectAndExchangeInfo return before any network traffic.
     * recordUnreachable sets it. forceClearPeer, or a successful connectAndExchangeInfo with
     * unblacklistIfGood, clears it.
     */
    private Boolean bSLEEPING = false;
    /**
     * Counts how often responses asked for our public key; both signal handlers increment it and
     * cap how many times our key is queued.
     */
    private int requested_our_pubKey = 0;

    /**
     * Length of the rolling record of reachability outcomes; the oldest entries are dropped once
     * more than 20 are held.
     */
    public static final int UNREACHABLE_WINDOW = 20;
    private final ArrayDeque<Boolean> unreachable_recent = new ArrayDeque<>(UNREACHABLE_WINDOW);
    
    /**
     * Resets the consecutive-failure streak and appends a success to the window. The three summary
     * values are read while holding the monitor so they agree with each other, and the view is
     * refreshed only after the lock is released. The nested synchronized getters take the same
     * reentrant monitor, so they do not block.
     */
    public void recordReachable() {
    	int bad;
    	int total;
    	int row;
    	synchronized(this) {
    		unreachable_in_a_row=0;
    		unreachable_recent.addLast(false);
    		while(unreachable_recent.size()>UNREACHABLE_WINDOW) unreachable_recent.removeFirst();
    		// cache snapshot of summary for GUI
    		bad=getUnreachableCount();
    		total=getUnreachableWindowSize();
    		row=unreachable_in_a_row;
    	}
    	PeerView pv = getPeerView();
        if(pv!=null)pv.refreshConsecGB(bad,total,row);
    }
    
    /**
     * Appends a failure and extends the streak. The third failure in a row puts the peer to sleep,
     * and each further failure calls setSleeping again. Example: fail, fail, fail gives a streak
     * of 3 and the peer sleeps; one recordReachable resets the streak but does not wake the peer.
     */
    public void recordUnreachable(String requestType) {
    	int bad;
    	int total;
    	int row;
    	synchronized(this) {
    		unreachable_in_a_row++;
    		unreachable_recent.addLast(true);
    		while(unreachable_recent.size()>UNREACHABLE_WINDOW) unreachable_recent.removeFirst();
    		if(unreachable_in_a_row>=3) {
    			setSleeping(true,"host unreachable on requestType " + requestType + " unreachable in a row: " + unreachable_in_a_row);
    		}
    		// cache summary for GUI
    		bad=getUnreachableCount();
    		total=getUnreachableWindowSize();
    		row=unreachable_in_a_row;
    	}
    	PeerView pv = getPeerView();
        if(pv!=null)pv.refreshConsecGB(bad,total,row);
    }
    /**
     * Reset to 0 by recordReachable, resetCoolOff and forceClearPeer.
     */
    private int unreachable_in_a_row = 0;
    @Override
    public void setSleeping(Boolean bSleeping, String debugwhy) {
    	bSLEEPING = bSleeping;
    	logger.info("sleep mode:" + getFrenly() + " " + bSLEEPING + "    ++" + debugwhy + "++");
    	updateSleepingGUI(bSLEEPING);
    }
    
    // percent int [0..100]
	public synchronized int getUnreachablePercent(){
		// An empty window reports 0. Integer division truncates, so 1 failure out of 3 gives 33.
		if(unreachable_recent.isEmpty())return 0;
		int bad=0;
		for(Boolean b:unreachable_recent)if(b)bad++;
		return bad*100/unreachable_recent.size();
	}
	// raw count in window
	public synchronized int getUnreachableCount(){
		int bad=0;
		for(Boolean b:unreachable_recent)if(b)bad++;
		return bad;
	}
	// window size
	public synchronized int getUnreachableWindowSize(){
		return unreachable_recent.size();
	}
	// current consecutive
	public synchronized int getUnreachableInARow(){
		return unreachable_in_a_row;
	}
    
    public Boolean isSleeping() {
    	return bSLEEPING;
    }
    
    /**
     * The macro counters live in activeTORA; without one these calls do nothing. send() calls them
     * on Peers.selfPeer, not on the remote peer.
     */
    @Override
    public void setMacroGoodOut() {
    	if (activeTORA == null) return;
    	activeTORA.goodOut();
    }
    @Override
    public void setMacroBadOut() {
    	if (activeTORA == null) return;
    	activeTORA.badOut();
    }
    
    @Override
    public void setMacroGoodIn() {
    	if (activeTORA == null) return;
    	activeTORA.goodIn();
    	// A good inbound also bumps the node-wide counter in NetworkParametersAnneBase.
    	NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    	npab.metaGoodIn();
    }
    
    private int antorHasIt = 0;
    private int antorDidntHaveIt = 0;
    /**
     * Percentage of checks that found the item. It is 0 whenever there has been no hit, even when
     * misses were recorded. Example: 3 hits and 1 miss give 300/4 = 75.
     */
    public int getGoodAntorRatio() {
    	if (antorHasIt == 0) return 0;
    	if (antorDidntHaveIt == 0 && antorHasIt > 0) return 100;
    	return (Integer.valueOf(100*antorHasIt).intValue())/(antorHasIt+antorDidntHaveIt);
    }
    public void antStatsBumpHasAntor(Boolean hasIt) {
    	if (hasIt) {
    		antorHasIt++;
    	} else {
    		antorDidntHaveIt++;
    	}
    }
    
    private int antorGotAnt = 0;
    private int antorDidNotGetAnt = 0;
    public void antStatsBumpHasAnt(Boolean hasIt) {
    	if (hasIt) {
    		antorGotAnt++;
    	} else {
    		antorDidNotGetAnt++;
    	}
    }
    /**
     * Same percentage rule as getGoodAntorRatio, applied to the ant counters.
     */
    public int getGoodAntRatio() {
    	if (antorGotAnt == 0) return 0;
    	if (antorDidNotGetAnt == 0 && antorGotAnt > 0) return 100;
    	return (Integer.valueOf(100*antorGotAnt).intValue())/(antorGotAnt+antorDidNotGetAnt);
    }
    
    /**
     * Random per-instance id. PeersView uses it to find this peer's view, and the sync cache uses
     * it to drop entries; it is not checked for uniqueness.
     */
    private int uid = new Random().nextInt() ;
    /**
     * Seconds since the peer's last block, cached by getSetSecsSinceLastBlock and read by
     * isGreenGreen.
     */
    public int sslb = 0;
    public int getUID() {
    	return uid;
    }
    
    /**
     * Compares our height with the last common height. Example: ours 1000 and common 998 pass with
     * maxBlocks 2 but fail with 1.
     */
    public Boolean isOnMyChainWithin(int maxBlocks) {
    	if (Math.abs(ANNE.getHeight() - getLastKnownCommonHeight()) <= maxBlocks) {
    		return true;
    	}
    	return false;
    }
    
    public int last_hit_me_back = 0;
    public int tx_share_errors = 0;
    public int tx_share_error_height = 0;
    public Boolean bWORTHSHARING = false;
    /**
     * Only the first error of a streak records the height and turns sharing off; later errors just
     * raise the count until worthSharing ends the penalty.
     */
    public void incrimentTXShareError() {
    	tx_share_errors++;
    	if (tx_share_error_height == 0) {
    		tx_share_error_height = ANNE.getHeight();
    		bWORTHSHARING = false;
    	}
    }
    public int SHARE_ERROR_PENALTY_BOX = 1;
    /**
     * The gates run in order: inbound connected, within one block of our chain, not blacklisted,
     * not asleep, not cooling off. Then a finished penalty is cleared. Example: the first error at
     * height 500 with a penalty of 1 lifts at height 501, where flags and counters reset. More
     * than five errors inside the penalty window keep returning false.
     */
    public Boolean worthSharing() {
    	if (getInState() != State.CONNECTED) return false;
    	if (!isOnMyChainWithin(1)) return false;
    	if (isBlacklisted()) return false;
    	if (bSLEEPING) return false;
		if (checkCoolOff_Status()) {
			return false;
		}
    	if (!bWORTHSHARING && tx_share_error_height + SHARE_ERROR_PENALTY_BOX <= ANNE.getHeight()) {
    		bWORTHSHARING = true;
    		tx_share_error_height = 0;
    		tx_share_errors = 0;
    	}
    	if (tx_share_errors > 5) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Cached per-peer JSON from GUI_PREFS. The pending flag marks changes that __writePEERFILE
     * still has to hand back to GUI_PREFS.
     */
    private JsonObject __peerJO = null;
	private Boolean __pendingPEERJO_WRITE = false;
    /**
     * Writes only when a change is pending. Without a nid the object cannot be loaded, so the
     * write is skipped and the flag stays set for a later call.
     */
    private void __writePEERFILE() {
    	if (!__pendingPEERJO_WRITE) return;
    	if (__peerJO == null) {
    		fixPeerJO();
    	}
    	if (__peerJO == null) return;
    	GUI_PREFS.updatePeerJO(__peerJO, annode_nid);
    	__pendingPEERJO_WRITE = false;
    }
    /**
     * May return null when the peer has no nid, because fixPeerJO can only load by nid.
     */
    public JsonObject getPeerJO() {
    	if (__peerJO == null) fixPeerJO();
    	return  __peerJO;
    }
    public void fixPeerJO() {
    	if (__peerJO == null && annode_nid != null) {
    		__peerJO = GUI_PREFS.getPeerJO(annode_nid);
    	}
    }
    
    public Boolean self = false;
    public Boolean isSelf() {
    	return self;
    }
    public void setIsSelf(Boolean self) {
    	this.self = self;
    }
    
    private Boolean bISREBROADCAST_TARGET = false;
    private Boolean bISBOOTSTRAP = false;
    /**
     * Key from the account record or from setPubKeyManual. getKeyToUse prefers it over
     * claimed_pubkey, and setClaimedPubkey refuses to run once it is set.
     */
    public byte[] peer_pub_key = null;
    public String getRealPubKeyInRAM() {
    	if (peer_pub_key == null) return "";
    	return Conversions.bytesToHex(peer_pub_key);
    }
    public  String getClaimedPubKeyInRAM() {
    	if (claimed_pubkey == null) return "";
    	return Conversions.bytesToHex(claimed_pubkey);
    }
    /**
     * Also refreshes the nid and key badges in the view.
     */
    public void setPubKeyManual(byte[] pub_key) {
    	peer_pub_key = pub_key;
    	updatePeerNidGUI();
    }
    /**
     * Looks the account up at most once until forceClearPeer resets bTriedToGetPubKey. The flag is
     * set even when the lookup fails, so repeated calls skip the database. Only a key with some
     * non-zero byte is taken. Either way the result comes from getKeyToUse, so a claimed key is
     * returned when no account key exists.
     */
    public byte[] getPubKeyBytes() {
    	if (annode_nid == null) {
    		CDEBUG.printf(CDEBUG.CYAN,"DON'T CALL THIS WITH A NULL ANNODE NID.");
    		return null;
    	}
    	if (peer_pub_key == null && !bTriedToGetPubKey) {
    		CDEBUG.printf(CDEBUG.CYAN,"try to get pubkey again");
    		Account peerAcct = Account.getAccount(annode_nid);
    		if (peerAcct != null) {
    			if (peerAcct.getPublicKey() != null) {
    				if (peerAcct.hasNonZeroPubKeyBytes()) {
    					peer_pub_key = peerAcct.getPublicKey();
    					CDEBUG.printf2(CDEBUG.CYAN,"pubkey for annode nid " + annode_nid + " set",CDEBUG.YELLOW,getFrenlyOr());
    				} else {
    					CDEBUG.printf2(CDEBUG.RED,"no non-zero pubkey in the existing ACCOUNT " + annode_nid,CDEBUG.YELLOW,getFrenlyOr());
    					CDEBUG.printf(CDEBUG.RED,"creation height:" + peerAcct.getCreationHeight());
    				}
    			} else {
    				CDEBUG.printf2(CDEBUG.RED,"account exists but PUB KEY is null for " + annode_nid,CDEBUG.YELLOW,getFrenlyOr());
    			}
    		} else {
    			CDEBUG.printf2(CDEBUG.RED,"ACCOUNT is null for " + annode_nid + " (" + Conversions.getUnsignedString(annode_nid.longValue())+")",CDEBUG.YELLOW,getFrenlyOr());
    		}
    		bTriedToGetPubKey = true;
    	}
    	return getKeyToUse();
    }
    
	/**
	 * Runs once per instance. The guard is set only after the own-nid check passes, so a refused
	 * call leaves it unset. Non-self peers get the alt-data helper turned on without writing that
	 * to the peer file.
	 */
	public void init_bynid(String whoCalledThis) {
		if (bINITONETIME) {
			System.out.println("HOW IN THE WORLD??????????????????????");
			return;
		}
		if (!self && annode_nid.equals(ANNE.annode_nid)) {
			System.out.println(" !!! YOU CANNOT INIT YOUSELF IN YOUR PEER LIST. !!!");
			System.out.print("Who called this: " + whoCalledThis);
			return;
		}
		bINITONETIME = true;
		__loadPrefsByNid_v2();
		loadConsoleDebug();
		loadTrustWeight();
		if (!self) {
			setAltDataHelper(true, false);
		}
	}
    
    /**
     * Per-peer Tor quality tracker. Many methods skip their Tor bookkeeping when it is null, for
     * example when the constructor could not compute an onion.
     */
    public TorAnalysis activeTORA = null;
    /**
     * Keeps the first tracker it creates: later calls return the existing one even for a different
     * onion. An empty onion returns null and sets nothing.
     */
    public TorAnalysis addTORA(String onion) {
    	if (onion == null || onion.length() == 0) {
    		logger.warn("warning, your addTORA of null or empty onion for peer {} will not work!!", getFrenlyOr());
    		return null;
    	}
    	if (activeTORA != null) return activeTORA;
    	activeTORA = new TorAnalysis(onion);
    	if (activeTORA == null) {
    		logger.warn("WARNING your activeTORA for {} is null!", getFrenlyOr());
    	}
    	activeTORA.annode_nid = annode_nid;
    	return activeTORA;
    }

    /**
     * Trust weight as a fraction; loadTrustWeight and the slider store a whole percent divided by
     * 100.
     */
    private Double algoWeight = 0.50d;
    public Double getAlgoWeight() {
        return algoWeight;
    }
    
    /**
     * Compares the key received over the connection byte for byte with the key in use; false when
     * no key is known at all.
     */
    public Boolean pubKeyFromCable_validation(byte[] theirPubKeyBytes) {
    	if (getKeyToUse() == null) return false;
    	if (Arrays.equals(theirPubKeyBytes, getKeyToUse())) return true;
    	return false;
    }
    
    public Boolean bTriedToGetPubKey = false;
    public ArrayList<Long> verified_nids = new ArrayList<Long>();
    /**
     * Height, block id and claimed seconds of a chain tip the peer reported above our height;
     * extractBasics fills them and resetFuture clears them.
     */
    private int futureHeight = 0;
    public int getFutureHeight() {
    	return futureHeight;
    }
    private Long futureTop = null;
    public Long getFutureTop() {
    	return futureTop;
    }
    private int ft_claimed_ss = 0;
    public int getFutureTopClaimedSS() {
    	return ft_claimed_ss;
    }
    public void setFutureTopClaimedSS(int ftcss) {
    	ft_claimed_ss = ftcss;
    }
    /**
     * Also empties both future lists, so tops already tried can be tried again.
     */
    public void resetFuture() {
    	futureHeight = 0;
    	futureTop = null;
    	ft_claimed_ss = 0;
    	updateFutureGUI();
    	resetFuturesTried();
    	resetFuturesTrying();
    }
    public Boolean futureTopMatch(Long ft) {
    	if (futureTop == null) return false;
    	return futureTop.equals(ft);
    }
    /**
     * A top id equal to the stored one is ignored even if its height differs; otherwise the pair
     * is replaced and the view refreshed.
     */
    public void setFuture(int fh, long ft) {
    	if (futureTop != null) {
    		if (futureTop.longValue() == ft) {
    			return;
    		}
    	}
    	futureTop = ft;
    	futureHeight = fh;
    	updateFutureGUI();
    }
    public void updateFutureGUI() {
    	PeerView pv = getPeerView();
    	if (pv == null) return;
    	pv.updateFutureTop(futureTop, futureHeight);
    	ANNEGUI.getInstance().refreshConsoleIfOpen();
    }
    
    public int diffChallenge = 0;
    
    /**
     * An empty array counts as all zeros.
     */
    public static boolean isAllZeros(byte[] array) {
    	for (byte b : array) {
    		if (b != 0) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Stored signed. getAnnodeNidString shows it unsigned, so a stored -1 prints as
     * 18446744073709551615. An empty string stands for no nid.
     */
    public Long annode_nid = null;
	public String getAnnodeNidString() {
		if (annode_nid == null) return "";
		return Conversions.getUnsignedString(annode_nid);
	}
	public Long getAnnodeNid() {
		return annode_nid;
	}

    /**
     * Resets nearly every penalty at once: request claims, key lookup, the peer's nonce baseline
     * (so any positive nonce is accepted again), block-hit counts, cool-off, blacklist (with the
     * unblacklist signal armed), sleep, errors and the streak. It then looks the key up again and
     * reloads the nick when it reads "not set".
     */
    public void forceClearPeer() {
    	clearRequestCache();
		bTriedToGetPubKey = false;
		__theirLastComNonce2 = 0;
		getblock_hits = new HashMap<>();
		resetCoolOff("force clear");
		unBlacklist(true);
		if (isSleeping()) setSleeping(false, "force clear");
		resetErrors();
		resetCools();
		unreachable_in_a_row = 0;
		if (annode_nid != null) {
			getPubKeyBytes();
		}
		if (annode_nid != null && (nick.equals("not set") || nick == null)) loadNickPref();
    }
    /**
     * Null whenever the peers frame is not open. Every update*GUI method returns early in that
     * case, so GUI refreshes never fail when no window is shown.
     */
    public PeerView getPeerView() {
    	PeersView pf = Peers.getPeersFrame();
    	if (pf == null) return null;
    	return pf.getPeerViewByUID(getUID());
    }
    
    public Boolean bMEMPOOL_ON = true;
    public void setMempoolOn(Boolean val) {
    	bMEMPOOL_ON = val;
    }
    
    /**
     * Alt-data state for this peer. Most alt-data methods create it on first use, but isProvider,
     * getAltDataWL and the runtime WL add/remove methods expect it to exist.
     */
    public AltDataMaster ADM = null;
    
    public Boolean isProvider(String adtype) {
    	return ADM.isProviderOf(adtype);
    }
    
    public void addRuntimeWL(String adtype, Boolean signalPeers) {
    	// addToWL returns a nonzero count for a newly added type.
    	int rez = ADM.addToWL(adtype);
    	if (rez != 0 && signalPeers) {
    		if (isSelf()) {
    		}
    	}
    }
    
    public void removeRuntimeWL(String adtype) {
    	ADM.removeFromWL(adtype);
    }
    
    /**
     * Used for the self peer. It replaces any existing ADM with one built from config: the
     * provider list, the helper flag and the type whitelist. Stored stats are loaded last so they
     * land in the fresh object.
     */
    public void initSelfAltData() {
    	ADM = new AltDataMaster();
    	NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    	List<String> ad_provider_of = ANNE.getPropertyService().getStringList(Props.AD_PROVIDER_OF);
    	if (ad_provider_of != null) npab.scatLog("ad_provider_of " + ad_provider_of.toString());
    	if (ad_provider_of.size()>0) {
    		ADM.setAltDataProvider(ad_provider_of);
    	}
    	
    	Boolean bALTDATA_HELPER_ON = ANNE.getPropertyService().getBoolean(Props.AD_HELPER_PARTICIPATE);
    	if (bALTDATA_HELPER_ON) {
    		npab.scatLog("AD helper data ON");
    		ADM.setAltDataHelperOn(true);
    	}
    	List<String> adtypes = ANNE.getPropertyService().getStringList(Props.AD_TYPE_WHITELIST);
    	if (adtypes.size()>0) {
    		npab.scatLog("AD WL: " + adtypes.toString());
    		ADM.setWhitelist(adtypes);
    	} else {
    		npab.scatLog("NO ALT DATA WL SET IN CONFIG (default was overridden?)");
    	}
    	__loadAltStats();
    }
    
    /**
     * The file is written only when the value actually changes, while ADM is updated on every
     * call.
     */
    public void setAltDataHelper(Boolean bHELPER, Boolean bStoreItInJSONFile) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	if (bStoreItInJSONFile){
    		if (bHELPER != ADM.bALTDATA_HELPER_ON) {
    			__pendingPEERJO_WRITE = true;
    			if (__peerJO == null) __peerJO = getPeerJO();
    			__peerJO.addProperty("altDataHelperOn", bHELPER);
    			__writePEERFILE();
    		}
    	}
    	ADM.setAltDataHelperOn(bHELPER);
    }
    public Boolean isAltDataHelper() {
    	if (ADM == null) return false;
    	return ADM.isAltDataHelper();
    }
    
    /**
     * The slow and ok counters share a node-wide dirty counter; every 1000th increment across all
     * peers starts a background flush through Peers.flushDirtyAltStats.
     */
    public void altDataTooSlow(String adtype) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	ADM.altDataTooSlow(adtype);
    	has_ad_stats_to_store = true;
        if(Peers.peersDirtyWrites.incrementAndGet()%1000==0L){
            new Thread(()->Peers.flushDirtyAltStats()).start();
        }
    }
    public void altDataOk(String adtype) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	ADM.atlDataOk(adtype);
    	has_ad_stats_to_store = true;
        if(Peers.peersDirtyWrites.incrementAndGet()%1000==0L){
            new Thread(()->Peers.flushDirtyAltStats()).start();
        }
    }
    /**
     * With no ADM yet, one is created and the send is allowed. Otherwise ADM.testAlgoSend decides
     * for the key typedir plus "::req", and runtimeAltDataAlgo_resp does the same with "::resp".
     */
    public Boolean runtimeAltDataAlgo_req(String typedir) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    		return true;
    	}
    	return ADM.testAlgoSend(typedir + "::req", 3);
    }
    public Boolean runtimeAltDataAlgo_resp(String typedir) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    		return true;
    	}
    	return ADM.testAlgoSend(typedir + "::resp", 3);
    }
    
    /**
     * The list is split on semicolons, so "a;b" adds two types, each also tagged in the view. The
     * whole current whitelist is written to "altdata_wl" only when at least one type was new and
     * storing was asked for.
     */
    public void setAltDataWhitelisted(String adtypelist, Boolean bStoreItInJSONFile) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	String[] parts = adtypelist.split(";");
        List<String> list = Arrays.asList(parts);
        int newones = 0;
        PeerView pv = getPeerView();
        for(String adtype:list) {
        	newones += ADM.addToWL(adtype);
        	if (pv == null) continue;
        	pv.addAltDataTag(adtype);
        }
        if (newones > 0) {
        	if (bStoreItInJSONFile) {
        		__pendingPEERJO_WRITE = true;
        		if (__peerJO == null) __peerJO = getPeerJO();
	    		JsonArray wlja = new JsonArray();
	    		for (String wl : ADM.ad_types_wl) {
	    			wlja.add(wl);
	    		}
	    		__peerJO.add("altdata_wl", wlja);
	    		__writePEERFILE();
	    		System.out.println("store WL AD pref in peerjson " + getAnnodeNidString());
        	}
    	}
    }
    /**
     * Restores counters saved by __persistAltStats. Missing sections leave ADM's existing values
     * as they are.
     */
    private void __loadAltStats() {
    	if (__peerJO == null) __peerJO = getPeerJO();
    	if (ADM == null) ADM = new AltDataMaster();
    	if (!__peerJO.has("alt_stats")) return;
    	
        JsonObject stats = __peerJO.getAsJsonObject("alt_stats");
        
        if (stats.has("goods")) {
            JsonObject goods = stats.getAsJsonObject("goods");
            for (String key : goods.keySet()) {
                ADM.optim_good.put(key, goods.get(key).getAsInt());
            }
        }
        if (stats.has("bads")) {
            JsonObject bads = stats.getAsJsonObject("bads");
            for (String key : bads.keySet()) {
                ADM.optim_bad.put(key, bads.get(key).getAsInt());
            }
        }
        if (stats.has("total_adcoms")) {
            ADM.total_adcoms = stats.get("total_adcoms").getAsInt();
        }
    }
    
    /**
     * With no ADM yet, one is created and the type is treated as allowed.
     */
    public Boolean isWhitelistAltDataType(String adtype, boolean strict){
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    		return true;
    	}
    	return ADM.isWhitelistAltDataType(adtype,strict);
    }
    public String getAltDataWL(){
    	return ADM.getAltDataWL();
    }
    
    public ArrayList<String> aldata_request_map = new ArrayList<String>();
    public Boolean hasAltData_requestADID(String adid) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	return ADM.hasAltData_requestADID(adid);
    }
    public ArrayList<String> aldata_response_map = new ArrayList<String>();
    public Boolean hasAltData_responseADID(String adid) {
    	if (ADM == null) {
    		ADM = new AltDataMaster();
    	}
    	return ADM.hasAltData_responseADID(adid);
    }
    
    /**
     * Needs activeTORA to exist; it normalizes the tracker and labels its data as collected since
     * bootup.
     */
    public void anaylzeIPAs() {
    	
    	int high_gitgo = 0;
    	activeTORA.normalize();
        if (activeTORA.gitgo > high_gitgo) {
            high_gitgo = activeTORA.gitgo;
        }
        activeTORA.ipast_msg = "TOR from bootup";
        
    	
    }

    /**
     * Only the stored string "true" turns console debug on; any other value leaves the current
     * setting unchanged.
     */
    public void loadConsoleDebug() {
    	String bconsoledebug = GUI_PREFS.getPref(getAnnodeNidString() + "_cdebug");
    	if (bconsoledebug != null) {
    		if (bconsoledebug.equals("true")) {
    			bCONSOLEDEBUG = true;
    		}
    	}
    }
    
    /**
     * The claimed-key badge is shown only when no account key exists, because the account key
     * takes precedence.
     */
    public void peerNidDisplayGUI(PeerView pv) {
    	Boolean bPubKey = false;
    	Boolean bClaimedKey = false;
    	if (peer_pub_key != null) {
    		bPubKey = true;
    	} else {
        	if (claimed_pubkey != null) {
        		bClaimedKey = true;
        	} 
    	}
    	pv.refreshPeerNidProven(annode_nid, true, false, bPubKey, bClaimedKey);
    }
    
    private final void updatePeerNidGUI() {
    	PeerView pv = getPeerView();
        if (pv == null) return;
        peerNidDisplayGUI(pv);
    }
    
    /**
     * Last height and block the peer reported, and the newest block both sides are known to share.
     * isGreenGreen compares these with our own chain.
     */
    private final AtomicInteger lastKnownHeight = new AtomicInteger();
    private final AtomicInteger lastKnownCommonHeight = new AtomicInteger();
    private final AtomicLong lastKnownCommonID = new AtomicLong();
    /**
     * Grows each time networking errors pass 7; it scales the manual cool-off, 30 seconds per
     * pause up to 300.
     */
    public int connectionErrorPauses = 0;
    public int getConnectionErrorPauses() {
    	return connectionErrorPauses;
    }
    private final AtomicLong lastKnownBlockID = new AtomicLong();
    
    public long getLastKnownBlockId() {
    	return lastKnownBlockID.get();
    }
    
    /**
     * Queue of pending follow-up jobs for this peer, kept without duplicates.
     */
    private ArrayList<TODOS> toDo = new ArrayList<TODOS>();
    public static enum TODOS {
    	GET_COMMON, GET_LIVE_TOP
    }
    
    private ArrayList<Long> futures_tried = new ArrayList<Long>();
    public Boolean futureTried(Long top_id) {
    	if (futures_tried.contains(top_id)) return true;
    	return false;
    }
    /**
     * Recording a tried future also counts one more time this peer helped.
     */
    public void setFutureTried(Long top_id) {
    	futures_tried.add(top_id);
    	times_helped++;
    }
    
    private ArrayList<Long> futures_trying = new ArrayList<Long>();
    public Boolean futureTrying(Long top_id) {
    	if (futures_trying.contains(top_id)) return true;
    	return false;
    }
    public void setFutureTrying(Long top_id) {
    	futures_trying.add(top_id);
    }
    public void unsetFutureTrying(Long top_id) {
    	futures_trying.remove(top_id);
    }
    public void resetFuturesTried() {
    	futures_tried = new ArrayList<Long>();
    }
    public void resetFuturesTrying() {
    	futures_trying = new ArrayList<Long>();
    }
    public void addToDo(TODOS what_to_do) {
    	// Duplicates are ignored, so adding GET_LIVE_TOP twice queues it once.
    	if(!toDo.contains(what_to_do)) toDo.add(what_to_do);
    }
    public Boolean hasToDo() {
    	if (toDo.size() > 0) return true;
    	return false;
    }
    /**
     * First in, first out; null when nothing is queued.
     */
    public TODOS getNextToDo() {
    	if (toDo.isEmpty()) return null;
    	TODOS todo = toDo.get(0);
    	toDo.remove(0);
    	return todo;
    }
    /**
     * Our height minus the common height. Example: 1005 and 1000 give 5, and a negative value
     * means the common height is above ours.
     */
    public int commonHeightDiff() {
    	int ch = getLastKnownCommonHeight();
    	return ANNE.getHeight()-ch;
    }
    /**
     * Acts only when our new tip is the block the peer last reported or its announced future top;
     * that block then becomes the common point.
     */
    public void ourLastBlockUpdated(Long ourLastId, int h) {
    	if (!ourLastId.equals(lastKnownBlockID.get()) && !ourLastId.equals(futureTop)) {
    		return;
    	}
    	setLastKnownCommonIDandHeight(ourLastId,h, "ourLastBlockUpdated", false);
    	updateLastHeightGUI(h);
    	isGreenGreen();
    	updateLastKnownCommonsGUI(ANNE.getHeight(),lastKnownCommonID.get(),lastKnownCommonHeight.get(),lastKnownHeight.get(),"our last block updated");
    }
    //MUST pass BLOCK_ID.  {not PBID} This will ruin future equality checks.
	public void setLastKnownHeightAndBlock(int height, long blockId, String debugFrom) {
		if (height == 0) {
			logger.warn("WHO IS DOING THIS? debugfrom:{}", debugFrom);
			return;
		}
    	lastKnownBlockID.set(blockId);
    	lastKnownHeight.set(height);
    	long ourlastid = ANNE.getBlockchainProcessor().getLastBlockId();
    	if (blockId == ourlastid) {
    		setLastKnownCommonIDandHeight(blockId,height, "setLastKnownHeightAndBlock", false);
    		isGreenGreen();
    		return;
    	}
    	isGreenGreen();
    	updateLastHeightGUI(height);
    	
    	// Example: common 1000 and they now report 998 with a block we hold, so common becomes 998
    	// and that block; without the block it resets to the ghostnet genesis block.
    	if (height < lastKnownCommonHeight.get()) {
    		Block ourBlock_oftheirtop = ANNE.getBlockchainProcessor().getBlock(blockId);
    		Block ourTopBlock = ANNE.getBlockchain().getLastBlock();
    		if (futureTopMatch(ourTopBlock.getId())) {
    			lastKnownCommonHeight.set(ourTopBlock.getHeight());
    			lastKnownCommonID.set(ourTopBlock.getId());
    			isGreenGreen();
    			updateLastKnownCommonsGUI(ANNE.getHeight(),lastKnownCommonID.get(),lastKnownCommonHeight.get(),lastKnownHeight.get(), "setLastKnownHeightAndBlock");
        		return;
    		}
    		if (lastKnownCommonID.get() == ourTopBlock.getId() && Math.abs(height - ourTopBlock.getHeight())<=1) {
    			lastKnownCommonHeight.set(ourTopBlock.getHeight());
    			lastKnownCommonID.set(ourTopBlock.getId());
    			isGreenGreen();
    			updateLastKnownCommonsGUI(ANNE.getHeight(),lastKnownCommonID.get(),lastKnownCommonHeight.get(),lastKnownHeight.get(), "setLastKnownHeightAndBlock");
        		return;
    		}
    		System.out.println("downgrade last known common.  Their height went down! debugFrom:" + debugFrom);
    		if (ourBlock_oftheirtop != null) {
    			lastKnownCommonID.set(blockId);
    			lastKnownCommonHeight.set(height);
    		} else {
    			lastKnownCommonID.set(ANNE.GHOSTNET_GENSIS_BLOCK_ID);
    			lastKnownCommonHeight.set(ANNE.GHOSTNET_START_BLOCK);
    		}
    		return;
    	}
    }
    public int getLastKnownHeight() {
    	if (lastKnownHeight == null) return 0;
    	return lastKnownHeight.get();
    }
    
    /**
     * A height of 0 is ignored. A common height above ours is refused unless syncException is set
     * or our height is still 0. A null id resets to the configured genesis block at height 0.
     * Example: our height 1000 with common_h 1001 changes nothing. Reaching the common block of
     * the sync cache releases this peer's entries in the SRG.
     */
    public void setLastKnownCommonIDandHeight(Long last_common_id, int common_h, String from_debug, Boolean syncException) {
    	ANNE.getBlockchainProcessor().secsSinceBootup();
    	if (common_h == 0) {
    		return;
    	}
    	int ourheight = ANNE.getHeight();
    	if (ourheight > 0 && !syncException) {
    		if (common_h > ourheight) {
    			System.out.println("bad code, hunt this.  Can't have common h heigher than our h FROM:" + from_debug);
    			isGreenGreen();
    			return;
    		}
    	}
    	if (last_common_id == null) {
    		lastKnownCommonID.set(Convert.parseUnsignedLong(ANNE.getPropertyService().getString(Props.GENESIS_BLOCK_ID)));
    		System.out.println("Setting lastKnownCommonHeight to 0" );
    		lastKnownCommonHeight.set(0);
    		System.out.println("New value: " + lastKnownCommonHeight.get() );
    		isGreenGreen();
    		int h2 = Math.max(ANNE.getHeight(), common_h);
    		updateLastKnownCommonsGUI(h2,lastKnownCommonID.get(),lastKnownCommonHeight.get(),lastKnownHeight.get(),"setLastKnownCommonIDandHeight");
    		return;
    	}
    	if (lastKnownCommonID == null) return;
    	lastKnownCommonID.set(last_common_id);
    	
    	// Keeps the last known height at or above the common height by moving the reported tip up
    	// to the common block.
    	if (lastKnownHeight.get() < common_h) {
    		if (common_h == 0) {
    			logger.warn("HOW ARE WE STILL MUCKING THIS UP>????? last known height: {}", getLastKnownHeight());
    		} else {
    			lastKnownHeight.set(common_h);
    			lastKnownBlockID.set(last_common_id);
    		}
    	}
    	// Falling common heights are logged unless the caller marked the change as a pop-back.
    	if (lastKnownCommonHeight.get() > common_h && !from_debug.equals("(poppedback") && common_h>0) {
    		System.out.println("_______________________________________");
    		System.out.println("(" + from_debug + ") last known common H is going down!  was " + lastKnownCommonHeight.get() + " now " + common_h);
    		System.out.println("id:" + last_common_id + " " + this.getFrenlyOr());
    	}
    	lastKnownCommonHeight.set(common_h);
    	isGreenGreen();
    	updateLastKnownCommonsGUI(Math.max(ANNE.getHeight(), common_h),lastKnownCommonID.get(),lastKnownCommonHeight.get(),lastKnownHeight.get(),"setLastKnownCommonIDandHeight latter");
    	if (last_common_id.equals(ANNE.getBlockchainProcessor().getLastSyncCacheId())) {
    		ANNE.getBlockchainProcessor().SRG.removeCBIPForUID(getUID());
    	}
    }

    public Long getLastKnownCommonID() {
    	return lastKnownCommonID.get();
    }
    public int getLastKnownCommonHeight() {
    	return lastKnownCommonHeight.get();
    }
    public Boolean bWELLKNOWN = false;
    public Boolean bREBROADCASTTARGET = false;
    
    /**
     * Measures from the peer's last block timestamp and stores the result in sslb. A peer that
     * never reported a timestamp (0) is measured from Consts.EPOCH_BEGINNING divided by 1000,
     * which gives a very large value.
     */
    public int getSetSecsSinceLastBlock() {
    	int sse = Peers.timeService.getSecondsElaspsedSinceEpoch();
        int ts = lastBlockTS.get();
        sslb = sse - ts;
    	if (ts == 0) {
    		ts = (int) (Consts.EPOCH_BEGINNING)/1000;
    		updateSescSinceLastBlockGUI(sse - ts);
    		sslb = sse - ts;
    		return sslb;
    	}
    	updateSescSinceLastBlockGUI(sslb);
    	return sslb;
    }
    
    public PeerEQ eq = null;
    public PeerEQ getEQ() {
    	return eq;
    }
    
    /**
     * "not set" marks a nick that was looked up and not found; getFrenlyOr then falls back to the
     * nid.
     */
    public String nick = "";
    public void setNick(String nick) {
    	this.nick = nick;
    }
    public String getNick() {
    	return nick;
    }
    /**
     * Looks in GUI prefs first, then in the text stored for the nid in the database, caching any
     * database result back into prefs. If neither has one, the nick becomes "not set".
     */
    public void loadNickPref() {
    	String nidstring = Conversions.getUnsignedString(getAnnodeNid());
    	String nickpref = GUI_PREFS.getPref(nidstring + "_nick");
    	if (nickpref != null && !nickpref.equals("not set")) {
    		setNick(nickpref);
    		return;
    	}
    	if (annode_nid != null) {
    		String nick = DBHelper.getTextFromNid(annode_nid);
    		if (nick != null && nick.length() > 0) {
    			GUI_PREFS.setPref(nidstring + "_nick", nick);
    			setNick(nick);
    			return;
    		}
    	}
    	setNick("not set");
    }
    /**
     * Only writes the pref; the in-memory nick is left unchanged.
     */
    public void updateNickStorage(String nick) {
    	String nidstring = Conversions.getUnsignedString(getAnnodeNid());
    	GUI_PREFS.setPref(nidstring + "_nick", nick);
    	CDEBUG.printf(CDEBUG.CYAN, "updateNickStorage");
    }
    public String getFrenlyOr() {
    	if (nick != null && nick.length()>0 && !nick.equals("not set")) return nick;
    	return getAnnodeNidString();
    }
    /**
     * Appends the nid whenever nick is non-null, so an empty nick gives a leading space before the
     * nid.
     */
    public String getFrenly() {
    	if (nick != null) return nick + " " + getAnnodeNidString();
    	return getAnnodeNidString();
    }
    
    
    private final AtomicInteger lastBlockTS = new AtomicInteger();
    public int getLastBlockTS() {
    	return lastBlockTS.get();
    }
    public void setLastBlockTS(int ts) {
    	lastBlockTS.set(ts);
    }
    
    private final AtomicInteger annode_mode = new AtomicInteger();
    @Override
    public void setAnnodeMode(int am, String debug) {
    	annode_mode.set(am);
    	updateAnnodeModeGui(am);
    }
    public int getAnnodeMode() {
    	return annode_mode.get();
    }

    private byte[] lastDownloadedTransactionsDigest;
    private final Object lastDownloadedTransactionsLock = new Object();
    /**
     * Base length of a cool-off; coolOff adds one second per prior cool on top of it.
     */
    private static final int COOLOFF_SECS = 30;
    private static final int COLLOFF_CONNECTION_ERRORS = 30;
    /**
     * Epoch-second deadline of the current cool-off, or null when the peer is not cooling.
     */
    private final AtomicReference<Integer> cooloff = new AtomicReference<>();
    
    public int cools = 0;
    
    /**
     * Pending clock audits by request id, in seconds and in milliseconds, plus rolling lists of
     * measured offsets in milliseconds.
     */
    public HashMap<String,Integer> clock_audits = new HashMap<String,Integer>();
    public HashMap<String,Long> clock_audits_msse = new HashMap<String,Long>();
    public ArrayList<Integer> clock_audit_results = new ArrayList<Integer>();
    public ArrayList<Long> clock_audit_results_msse = new ArrayList<Long>();
    
    public Boolean hasClockAuditResults() {
    	if (clock_audit_results.size()>0) return true;
    	return false;
    }
    /**
     * Estimated offset of the peer's clock from ours; a positive value means their clock reads
     * ahead.
     */
    public int clockTimeDiff_ms_tentative = 0; // in ms
    public int getClockDiff() {
    	return clockTimeDiff_ms_tentative;
    }
    public synchronized void resetClockTimes() {
    	clock_audit_results_msse.clear();
    	clock_audit_results.clear();
    	clock_audits.clear();
    	clock_audits_msse.clear();
    	clockTimeDiff_ms_tentative = 0;
    	bMAJOR_CLOCK_DIFF = false;
    }
    /**
     * Offsets beyond 30 seconds are rejected outright. Above 1499 ms a ClockTimeAnalysis is built,
     * and its action runs only when it recommends adjusting our own clock. Example: 2000 triggers
     * the analysis, while 1400 is only stored.
     */
    public void setTenativeClockTimeDiff(int avg) {
    	if (Math.abs(avg) > 30000) {
    		logger.info("rejecting setting clock diff to > 30000ms via {" + avg + "}. Too extreme.  UNLIKELY");
    		return;
    	}
    	StreamJTextPane ct = null;
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) ct = CDEBUG.instance.signalsStreamJTP;
    	}
    	clockTimeDiff_ms_tentative = Math.round(avg);
    	if (Math.abs(avg) > 1499) {
    		ClockTimeAnalysis cta = new ClockTimeAnalysis(ct,false);
    		if (cta.recommendation == ClockTimeAnalysis.CTA_REMEDY.ADJUST_SELF_CLOCK) {
    			cta.takeAction();
    		}
    	}
    }
    /**
     * The long is widened to float for Math.round, which is exact for anything within the 30000 ms
     * limit.
     */
    public void setTenativeClockTimeDiff(long avg) {
    	if (Math.abs(avg) > 30000) {
    		logger.info("rejecting setting clock diff to > 30000ms. Too extreme.  UNLIKELY");
    		return;
    	}
    	StreamJTextPane ct = null;
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) ct = CDEBUG.instance.signalsStreamJTP;
    	}
    	clockTimeDiff_ms_tentative = Math.round(avg);
    	if (Math.abs(avg) > 1499) {
    		ClockTimeAnalysis cta = new ClockTimeAnalysis(ct,false);
    		if (cta.recommendation == ClockTimeAnalysis.CTA_REMEDY.ADJUST_SELF_CLOCK) {
    			cta.takeAction();
    		}
    	}
    }
    public Boolean bMAJOR_CLOCK_DIFF = false;
    /**
     * Returns the offset only when it was flagged as major, otherwise 0.
     */
    public int hasMajorClockDiff() {
    	if (bMAJOR_CLOCK_DIFF) return clockTimeDiff_ms_tentative;
    	return 0;
    }
    
    /**
     * Remembers our send time under a random "ct" id in both seconds and milliseconds so
     * processClockTimeAuditResult can pair the peer's answer with it.
     */
    public void makeNewClockAudit(JsonObject jo) {
    	long msse = Peers.timeService.getMillisElaspsedSinceEpoch();
    	int sse = (int) (msse / 1000);
    	int randid = new Random().nextInt();
    	String ct_aduit_req_id = "ct" + randid;

    	clock_audits.put(ct_aduit_req_id,sse);
    	clock_audits_msse.put(ct_aduit_req_id,msse);
    	jo.addProperty("clocktime_audit_request_id", ct_aduit_req_id);
    	jo.addProperty("sender_msse",msse);
    	
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_SIGNAL,"creating clock time audit request",ct_aduit_req_id + " of " + sse,0);
    		}
    	}
    }
    /**
     * Answers a peer's audit with our time. If we already hold an estimate and the sender's time
     * plus that estimate is more than 2000 ms past our clock, it answers bad_data instead.
     * Example: sender 100000, estimate 500 and our clock 97000 give a 3500 ms gap, so bad_data is
     * returned. Only a positive gap is checked.
     */
    public void provideAnswerForClockTimeAuditFromOther(JsonObject jo, String ct_audit_req_id, Long sender_msse) {
    	long msse = Peers.timeService.getMillisElaspsedSinceEpoch();
    	int sse = (int) (msse/1000);
    	if (sender_msse > 0 && clockTimeDiff_ms_tentative != 0) {
    		Long expected_now = sender_msse + clockTimeDiff_ms_tentative;
    		Long diff = expected_now - msse;
    		if (diff > 2000) {
    			jo.addProperty("clocktime_audit_request_id", ct_audit_req_id);
    	    	jo.addProperty("bad_data","bad_leg_risk, diff off than expected by " + diff +  " ms");
    	    	return;
    		}
    	}
    	jo.addProperty("clocktime_audit_request_id", ct_audit_req_id);
    	jo.addProperty("clocktime_audit_ct", sse);
    	jo.addProperty("clocktime_audit_ct_msse", msse);
    	if (bCONSOLEDEBUG) {
    		printStreamMsg(streamdir.IN_RESPONSE_SIGNAL,"returning our clock time for audit ct " + ct_audit_req_id, sse+"",0);
    	}
    }
    
    /**
     * Samples are skipped in the first 180 seconds after bootup and when the round trip exceeds 7
     * seconds. Half the round trip is taken as one-way lag. A streak of more than 30 green checks
     * also clears cools and connection pauses.
     */
    public synchronized void processClockTimeAuditResult(JsonObject resp, long ts_start) {
    	int rolling_cnt = 14;
    	int sabu = ANNE.getBlockchainProcessor().secsSinceBootup();
    	if (sabu < 180) return;
    	if (green_greens_since_blcool> 30) {
    		cools = 0;
    		connectionErrorPauses = 0;
    	};
    	
    	int rt = (int) (Peers.timeService.getMillisElaspsedSinceEpoch() - ts_start);
    	int lagms = rt/2;
    	
    	if (rt > 7000) {
    		logger.info("!!!!! test this metric rt:{} !!!  throwing out clock sample from {} since round trip was > 7secs", rt, getFrenly());
    		return;
    	}
    	
    	String ct_audit_req_id = JSON.getAsString(resp.get("clocktime_audit_request_id"));
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"ct_audit_req_id",ct_audit_req_id+"",0);
    		}
    	}
    	
    	if (resp.get("bad_data") != null) {
    		logger.info("tossing out potential bad_data clock time, peer {} helped us", getFrenlyOr());
    		clock_audits.remove(ct_audit_req_id);
    		clock_audits_msse.remove(ct_audit_req_id);
    		if (CDEBUG.canSigStream()) {
    			if (bCONSOLEDEBUG) {
    				String bad_data = resp.get("bad_data").getAsString();
    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clocktime_audit_sse",bad_data+"",0);
    			}
    		}
    		return;
    	}
    	
    	
    	int clocktime_audit_sse = JSON.getAsInt(resp.get("clocktime_audit_ct"));
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clocktime_audit_sse",clocktime_audit_sse+"",0);
    		}
    	}
    	
    	Integer ourOriginalTime = clock_audits.get(ct_audit_req_id);
    	if (ourOriginalTime == null) {
    		if (CDEBUG.canSigStream()) {
    			if (bCONSOLEDEBUG) {
    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"ourOriginalTime","NULL",0);
    			}
    		}
    		return;
    	}
    	clock_audits.remove(ct_audit_req_id);
    	
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"ourOriginalTime",ourOriginalTime+"",0);
    		}
    	}
    	
    	
    	long lastTimeRelativetoUs_msse = 0;
    	// Seconds-based estimate. Example: sent at second 1000, they answer 1002, round trip 400
    	// ms, so (2 × 1000) − 200 = 1800 ms.
    	int lastTimeRelativeToUs = ((clocktime_audit_sse - ourOriginalTime)*1000) - (lagms);
    	
    	boolean hadMsse=false;
    	long clocktime_audit_msse = 0;
    	if (resp.get("clocktime_audit_ct_msse") != null) {
    		clocktime_audit_msse = resp.get("clocktime_audit_ct_msse").getAsLong();
    		Long ourOriginalTime_msse = clock_audits_msse.get(ct_audit_req_id);
    		if (ourOriginalTime_msse!=null) {
    			// Millisecond estimate from the same exchange. Example: sent at 1000000, they
    			// answer 1002300 with 200 ms lag, giving 2100 ms.
    			lastTimeRelativetoUs_msse = clocktime_audit_msse - ourOriginalTime_msse - (lagms);
    			clock_audit_results_msse.add(lastTimeRelativetoUs_msse);
    			hadMsse=true;
    		}
    		clock_audits_msse.remove(ct_audit_req_id);
    	}
    	
    	clock_audit_results.add(lastTimeRelativeToUs);
    	
    	if (CDEBUG.canSigStream()) {
    		if (bCONSOLEDEBUG) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"lastTimeRelativeToUs","base dif:" + (clocktime_audit_sse - ourOriginalTime) + "ms adjust for lag: " + lastTimeRelativeToUs + " (lag:" + lagms + ")" ,0);
    		}
    	}
    	
    	// After more than five millisecond samples their trimmed mean becomes the estimate. The
    	// oldest sample is dropped once 14 are held, so the list stays at 13 or 14.
    	if (clock_audit_results_msse.size()>5) {
    		long avg = trimmedMean(clock_audit_results_msse);
    		setTenativeClockTimeDiff(avg);
			if (clock_audit_results_msse.size()>=rolling_cnt) {
				clock_audit_results_msse.remove(0);
			}
    		updateClockDiffGUI(clockTimeDiff_ms_tentative);
    		bMAJOR_CLOCK_DIFF = Math.abs(clockTimeDiff_ms_tentative) > 1499;
    		if (CDEBUG.canSigStream()) {
    			if (bCONSOLEDEBUG) {
	    			if (clockTimeDiff_ms_tentative > 0) {
	    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)","+" + clockTimeDiff_ms_tentative+" ms",0);
	    			} else if (clockTimeDiff_ms_tentative == 0) {
	    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)","0ms",0);
	    			} else {
	    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)",clockTimeDiff_ms_tentative+" ms",0);
	    			}
    			}
    		}
    	};
    	// Seconds-based samples are kept on the same rolling rule but set the estimate only when
    	// this response had no millisecond field.
    	if (clock_audit_results.size()>5) {
    		long avg = trimmedMeanInt(clock_audit_results);
    		if(!hadMsse) setTenativeClockTimeDiff(avg);
			if (clock_audit_results.size()>=rolling_cnt) {
				clock_audit_results.remove(0);
			}
			if(!hadMsse) {
	    		updateClockDiffGUI(clockTimeDiff_ms_tentative);
	    		bMAJOR_CLOCK_DIFF = Math.abs(clockTimeDiff_ms_tentative) > 1499;
	    		if (CDEBUG.canSigStream()) {
	    			if (bCONSOLEDEBUG) {
		    			if (clockTimeDiff_ms_tentative > 0) {
		    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)","+" + clockTimeDiff_ms_tentative+" ms",0);
		    			} else if (clockTimeDiff_ms_tentative == 0) {
		    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)","0ms",0);
		    			} else {
		    				printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"clock time audit (last 10 avg)",clockTimeDiff_ms_tentative+" ms",0);
		    			}
	    			}
	    		}
			}
    	}
    }
    
    /**
     * Example: [10,20,30,40,50,1000] has six values, so 10 and 1000 are dropped and the mean of
     * 20..50 is 35. Five or fewer values are averaged untrimmed.
     */
    private static long trimmedMean(List<Long> samples) {
        int n = samples.size();
        if (n == 0) return 0;
        ArrayList<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int trim = (n >= 6) ? 1 : 0; // drop 1 lowest & 1 highest
        long sum = 0; int count = 0;
        for (int i = trim; i < n - trim; i++) { sum += sorted.get(i); count++; }
        return Math.round((double)sum / count);
    }
    /**
     * Same trimming as trimmedMean for int samples, rounded through float division.
     */
    private static int trimmedMeanInt(List<Integer> samples) {
        int n = samples.size();
        if (n == 0) return 0;
        ArrayList<Integer> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int trim = (n >= 6) ? 1 : 0; // drop 1 lowest & 1 highest
        long sum = 0; int count = 0;
        for (int i = trim; i < n - trim; i++) { sum += sorted.get(i); count++; }
        return Math.round((float)sum / count);
    }
    
    private int times_helped = 0;
    public int timesHelped() {
    	return times_helped;
    }
    
    public int getCools() {
    	return cools;
    }
    public void resetCools() {
    	cools = 0;
    }
    public void resetErrors() {
    	networking_errors = 0;
    }
    
    /**
     * Does nothing while fewer than 5 peers are known, and known miners skip 77 of 100 random
     * draws. A fresh cool-off lasts 30 seconds plus the updated cool count, for example 31 seconds
     * on the first. A call during an active cool-off adds another 30 seconds to the deadline.
     */
    public void coolOff(String why) {
    	if (Peers.getAllPeers().size() < 5) {
    		return;
    	}
    	if (getAnnodeNid() != null && ANNE.getBlockchainProcessor().isKnownMiner(getAnnodeNid())) {
    		int randid = new Random().nextInt(100);
    		if (randid<77) return;
    	}
    	cools++;
    	if (cooloff.get() != null) {
    		if (bCONSOLEDEBUG)printStreamSysMsg(CDEBUG.CYAN,"COOL","adding on " + (COOLOFF_SECS +cools) + " more cool",why);
    		cooloff.set(cooloff.get() + COOLOFF_SECS);
    		udpateBlacklistedCoolGUI(isBlacklisted(),blacklist_reason,true,cools,cool_reason);
    		return;
    	}
    	if (bCONSOLEDEBUG)printStreamSysMsg(CDEBUG.CYAN,"COOL","for " + (COOLOFF_SECS+cools), why);
    	cooloff.set(Peers.timeService.getSecondsElaspsedSinceEpoch() + (COOLOFF_SECS+cools));
    	green_greens_since_blcool = 0;
    	cool_reason = why;
    	NetworkParametersAnneBase.getInstance().blcLog("COOL " + onionBase + " why:" + why);
    	udpateBlacklistedCoolGUI(isBlacklisted(),blacklist_reason,true,cools,cool_reason);
    }
    public void printStreamSysMsg(int SystemMsgColor, String area, String updateMsg, String why) {
    	String getFrenlyOr = getFrenlyOr();
    	if (getFrenlyOr == null) return;
    	CDEBUG.print5Color(CDEBUG.BLUE,getFrenlyOr,SystemMsgColor,"[SYS MSG]",CDEBUG.YELLOW,area,
        		CDEBUG.WHITE,updateMsg,CDEBUG.GREEN,why);
    }
    public void printStreamSysMsgWARN(int SystemMsgColor, String area, String updateMsg, String redmsg) {
    	String getFrenlyOr = getFrenlyOr();
    	if (getFrenlyOr == null) return;
    	CDEBUG.print5Color(CDEBUG.BLUE,getFrenlyOr,SystemMsgColor,"[SYS MSG]",CDEBUG.YELLOW,area,
        		CDEBUG.WHITE,updateMsg,CDEBUG.RED,redmsg);
    }
    /**
     * Chooses the label and colour from the direction. When ts_start is set and time has passed,
     * the elapsed milliseconds are appended as a fifth column.
     */
    public void printStreamMsgWithPane(StreamJTextPane pane, streamdir sd,String requestType, String msg, long ts_start) {
    	int c = 0;
		String streamDir = "";
		int msg_color = CDEBUG.GREEN;
    	if (sd == streamdir.IN) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 IN";
    	} else if (sd == streamdir.IN_STATE) {
    		c = CDEBUG.YELLOW;
    		streamDir = "[IN_STATE]";
    	} else if (sd == streamdir.IN_RESPONSE) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 IN-RESP \u21c9";
    	} else if (sd == streamdir.IN_RESPONSE_ERROR) {
    		c = CDEBUG.ORANGE;
    		streamDir = "\u25c0 IN-RESP ERROR \u21c9";
    		msg_color = CDEBUG.ORANGE;
    	} else if (sd == streamdir.IN_RESPONSE_SIGNAL) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 IN RESP SIGNAL \u26c3";
    	} else if (sd == streamdir.IN_RESPONSE_SIGNAL_BAD) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 IN RESP SIGNAL \u26c3";
    		msg_color=CDEBUG.ORANGE;
    	} else if (sd == streamdir.IN_SIGNAL) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 \u26c3 IN SIGNAL";
    	} else if (sd == streamdir.IN_STEP) {
    		c = CDEBUG.YELLOW;
    		streamDir = "\u25c0 \u2699 IN STEP";
    	} else if (sd == streamdir.OUT) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 OUT";
    	} else if (sd == streamdir.OUT_STATE) {
    		c = CDEBUG.PINK;
    		streamDir = "[OUT_STATE]";
    	} else if (sd == streamdir.OUT_RESPONSE) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 OUT RESP \u21c7";
    	} else if (sd == streamdir.OUT_RESPONSE_ERROR) {
    		c = CDEBUG.ORANGE;
    		streamDir = "\u25b6 OUT RESP ERR \u21c7";
    		msg_color = CDEBUG.ORANGE;
    	} else if (sd == streamdir.OUT_RESPONSE_SIGNAL) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 OUT RESP SIGNAL \u26c3";
    	} else if (sd == streamdir.OUT_RESPONSE_SIGNAL_BAD) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 OUT RESP SIGNAL \u26c3";
    		msg_color = CDEBUG.ORANGE;
    	} else if (sd == streamdir.OUT_SIGNAL) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 \u26c3 OUT SIGNAL";
    	} else if (sd == streamdir.OUT_STEP) {
    		c = CDEBUG.PINK;
    		streamDir = "\u25b6 \u2699 OUT STEP";
    	} else if (sd == streamdir.SYS_MSG) {
    		c = CDEBUG.YELLOW;
    		streamDir = "SYS MSG";
    	} else if (sd == streamdir.CON_PP) {
    		c = CDEBUG.WHITE;
    		streamDir = "CON PP";
    	}
    	
    	if (ts_start > 0) {
	    	long diff = Peers.timeService.getMillisElaspsedSinceEpoch() - ts_start;
	    	if (diff > 0) {
		    	CDEBUG.print5ColorWithPane(pane, CDEBUG.BLUE,getFrenlyOr(),c,streamDir,CDEBUG.WHITE,requestType,msg_color,msg,CDEBUG.BLUE,diff + "ms");
		    	return;
	    	}
    	}
    	CDEBUG.print4ColorWithPane(pane, CDEBUG.BLUE,getFrenlyOr(),c,streamDir,CDEBUG.WHITE,requestType,msg_color,msg);
    }
    
    /**
     * Writes to the main peer stream pane; the pane is null when no CDEBUG instance exists.
     */
    public void printStreamMsg(streamdir sd, String requestType, String msg, long ts_start) {
    	StreamJTextPane pane = null;
    	if (CDEBUG.instance != null) {
    		pane = CDEBUG.instance.peerstreamJTP;
    	}
    	printStreamMsgWithPane(pane,sd,requestType,msg,ts_start);
    }
    
    public int remove_warning = 0;
    public int getRemoveWarnings() {
    	return remove_warning;
    }
    
    /**
     * Replaces the deadline instead of extending it and leaves the cool count alone. Negative
     * durations and small peer lists are ignored.
     */
    public void coolOffManualTime(int secs, String why) {
    	if (secs < 0) return;
    	if (Peers.getAllPeers().size() < 5) {
    		return;
    	}
    	int es = Peers.timeService.getSecondsElaspsedSinceEpoch();
    	if (bCONSOLEDEBUG)printStreamSysMsg(CDEBUG.CYAN,"COOL","for *" + secs + "* cooloff at " + es, why);
    	cooloff.set(es + secs);
    	NetworkParametersAnneBase.getInstance().blcLog("COOL manual " + onionBase + " for " + secs + " secs why:" + why);
    	green_greens_since_blcool = 0;
    }
    /**
     * Clears an expired cool-off as a side effect. A deadline equal to the current second still
     * counts as cooling.
     */
    public Boolean checkCoolOff_Status() {
    	if (cooloff.get() == null) return false;
		if (cooloff.get() < Peers.timeService.getSecondsElaspsedSinceEpoch()) {
			resetCoolOff("time elapsed, time served");
			return false;
		}
		return true;
    }
    /**
     * Super-blacklisted nids report 999999999. Otherwise it gives the remaining blacklist period
     * and lifts an expired blacklist without the unblacklist signal. Example: period 600 started
     * at 1000, so at second 1250 the answer is 350.
     */
    public int getTimeSecsLeftToOk() {
    	if (Peers.superNidBlacklistPeers.contains(getAnnodeNidString())) return 999999999;
    	if (blacklistingTime.get() > 0) {
    		int secsElapsed = Peers.timeService.getSecondsElaspsedSinceEpoch() - blacklistingTime.get();
    		int secsRemaining = Peers.blacklistingPeriodInSecs - secsElapsed;
    		if (secsRemaining <=0) {
    			unBlacklist(false);
    			return 0;
    		}
    		return secsRemaining;
    	}
    	return 0;
    }
    /**
     * The streak resets even when no cool-off is active. If nothing has come outbound from the
     * peer for more than 540 seconds, the out state is dropped and a fresh info exchange is
     * forced, unless the inbound side is disconnected.
     */
    public void resetCoolOff(String why) {
    	unreachable_in_a_row = 0;
		if (cooloff.get() == null) return;
		if (bCONSOLEDEBUG) printStreamSysMsg(CDEBUG.CYAN, "RESET COOL","is back in the game", why);
		cooloff.set(null);
		cool_reason = "";
		udpateBlacklistedCoolGUI(isBlacklisted(),blacklist_reason,false,cools,"");
		int lastu = getLastOutUpdated();
		NetworkParametersAnneBase.getInstance().blcLog("reset COOL " + getFrenlyOr() );
		if (lastu > 0 && lastu > 540) {
			logger.info("WE HAVEN'T HAD AN OUT FROM THEM in > 540 secs");
			setOutState(State.NON_CONNECTED, "(resetCoolOff)","540 secs inactivity for out bound to us",0);
			if (getInState() != State.DISCONNECTED) {
				ANNE.getBlockchainProcessor().forceUpdateExchangeInfo_flash(this,true);
			}
		}
    }
    
    public int networking_errors = 0;
    public int getNetworkingErrors() {
    	return networking_errors;
    }
    /**
     * The count is checked before the increment, so from the fourth error on the inbound state is
     * set disconnected. Errors 4 to 7 trigger a short cool-off. Error 8 adds a manual cool-off of
     * 30 seconds per pause (at most 300), which replaces the one just set, and resets the count to
     * 0. Errors 1 to 3 instead consult the Tor tracker: a likely dead peer is removed after more
     * than 20 bad outs, otherwise blacklisted.
     */
    public void incrimentNetworkingErrors(String requestType, String networking_error_msg, long ts_start) {
    	if (requestType == null) {
    		logger.warn("null requestType????? HOW??? ");
        	coolOff("cool off.");
        	return;
    	}
	if (networking_errors>2) {
		setInState(State.DISCONNECTED,requestType,networking_error_msg,ts_start);
	}
    	networking_errors++;
    	if (networking_errors > 7) {
        	coolOff("cool off. networking errors(" + networking_errors + ").");
        	connectionErrorPauses++;
        	int max_cooloff = 300;
        	coolOffManualTime(Math.min(connectionErrorPauses * COLLOFF_CONNECTION_ERRORS,max_cooloff), "too many networking errors (" + networking_errors + ")");
    		resetErrors();
    	}
    	if (networking_errors > 3) {
    		coolOff("more than 3 networking errors(" + networking_errors + ").  COOL OFF bit");
    		return;
    	}
    	if (activeTORA != null) {
    		if (activeTORA.likelyDeadBL()) {
    			if (activeTORA.badOuts() > 20) {
    				Peers.removeDeadPeerButTheyCanComeBackLater(this, "likely disconnected");
    			} else {
    				blacklist("peer is likely offline");
    			}
    		}
    	}
    }
    
	/**
	 * Minimum gaps: getInfo and getTopLIVE 7 s, getUnconfirmedTransactions 5 s, getNextBlocks 10
	 * s, other tracked types 3 s. Example: getInfo last sent at 100000 ms is refused at 105000 and
	 * allowed at 108000, which also becomes the new stamp.
	 */
	@Override
	public Boolean outboundReqIsOK(String requestType) {
		//returns true for OK false for not ok.
		if (functs_out.get(requestType) == null) {
			return true;
		}
		long last = functs_out.get(requestType);
		if (last == 0) {
			functs_out.replace(requestType, Peers.timeService.getMillisElaspsedSinceEpoch());
			return true;
		}
		Long now = Peers.timeService.getMillisElaspsedSinceEpoch();
		Long diff = now - last;
		
		if (requestType.equals("getInfo")) {
			if (diff < 7000) {
				return false;
			}
		} else if (requestType.equals("getUnconfirmedTransactions")) {
			if (diff < 5000) {
				return false;
			}
		} else if (requestType.equals("getTopLIVE")) {
			if (diff < 7000) {
				return false;
			}
		} else if (requestType.equals("getNextBlocks")) {
			if (diff < 10000) {
				return false;
			}
		} else {
			if (diff < 3000) {
				return false;
			}
		}
		functs_out.replace(requestType, now);
		return true;
	}
	
	Boolean bINITONETIME = false;
	
	public void nukePeerPrefsFromADMIN(){
		NetworkParametersAnneBase.getInstance().scatLog("nukePeerPrefsFromADMIN called for " + getFrenlyOr());
		nukePrefs();
	}
	
	public void nukePeerPrefsFromGUI(){
		NetworkParametersAnneBase.getInstance().scatLog("nukePeerPrefsFromGUI called for " + getFrenlyOr());
		nukePrefs();
	}
	
	/**
	 * Runs on its own thread and does nothing without a nid. It removes every pref tied to the
	 * nid, deletes the peer file, resets the common point to the ghostnet start, clears all
	 * penalties and forces a new info exchange.
	 */
	public void nukePrefs() {
		if (getAnnodeNid() == null) return;
		new Thread(() -> {
			NetworkParametersAnneBase.getInstance().scatLog("nukePrefs called for " + getFrenlyOr());
			String nidstring = Conversions.getUnsignedString(getAnnodeNid());
			GUI_PREFS.removePref(nidstring);
			GUI_PREFS.removePref(nidstring + "_cdebug");
			GUI_PREFS.removePref(nidstring + "_nick");
			GUI_PREFS.removePrefsContaining(nidstring);
			GUI_PREFS.deletePeerFile(getAnnodeNid());
			updatePeerNidGUI();
			setLastKnownCommonIDandHeight(ANNE.GHOSTNET_GENSIS_BLOCK_ID,ANNE.GHOSTNET_START_BLOCK, "reset", false);
			forceClearPeer();
			ANNE.getBlockchainProcessor().forceUpdateExchangeInfo_flash(this,true);
			return;
		}).start();
	}
	
	/**
	 * Everything after the nid assignment runs only when a PeerView exists, including the key
	 * lookup. A peer that is green-green but has no account key on record is then blacklisted
	 * until it is onboarded.
	 */
	public synchronized void __setAnnodeClaimedNid(Long annode_nid, Boolean storeIt) {
		CDEBUG.printf2(CDEBUG.CYAN,"setting annode nid " + annode_nid + " for peer",CDEBUG.YELLOW,getFrenlyOr());
	    this.annode_nid = annode_nid;
	    PeerView pv = getPeerView();
    	if (pv == null) return;
    	Boolean bPubKey = false;
    	getPubKeyBytes();
    	if (peer_pub_key != null) bPubKey = true;
    	Boolean bClaimedKey = false;
    	if (claimed_pubkey != null) bClaimedKey = true;
    	pv.refreshPeerNidProven(this.annode_nid, false, false, bPubKey, bClaimedKey);
    	if (this.annode_nid != null && !bPubKey) {
    		if (getGG()) {
    			blacklist("peer needs to get onboarded.  HIGH RISK without pubkey on record.");
    		}
    	}
    }
	
	public void externalUpdatePubkey(byte[] public_key) {
		setPubKeyManual(public_key);
		PeerView pv = getPeerView();
		if (pv == null) return;
		Boolean bPubKey = false;
    	if (peer_pub_key != null) bPubKey = true;
    	Boolean bClaimedKey = false;
    	if (claimed_pubkey != null) bClaimedKey = true;
    	pv.refreshPeerNidProven(annode_nid, false, false, bPubKey, bClaimedKey);
		return;
	}
	
	/**
	 * The account key wins over a claimed one; null means neither is known.
	 */
	public byte[] getKeyToUse() {
        if (peer_pub_key != null) {
            return peer_pub_key;
        } else if (claimed_pubkey != null) {
            return claimed_pubkey;
        }
        return null;
	}

	public byte[] claimed_pubkey = null;
	//TODO, UNLIKELY, a peer can send us a claimed_pubkey and overwrite the real reason we're blacklisting them.
	public byte[] setClaimedPubkey(String claimed_pk) {
	    if (claimed_pk == null) return null;
	    if (claimed_pk.length() == 0) return null;
	    if (peer_pub_key != null) return null;
	    claimed_pubkey = Conversions.hexToBytes(claimed_pk);
	    Long user_nid_signed = Account.getId(claimed_pubkey);
	    if (annode_nid != null && !user_nid_signed.equals(annode_nid)) {
	        claimed_pubkey = null;
	        CDEBUG.printf3(CDEBUG.CYAN,"shenanigans afoot!",CDEBUG.YELLOW,getFrenlyOr(),CDEBUG.GREEN,"bad claimed pubkey");
	        blacklist("shenanigans afoot!  Claimed pubkey doesn't match nid");
	    } else {
	    	CDEBUG.printf2(CDEBUG.CYAN,"captured claimed pubkey",CDEBUG.YELLOW,getFrenlyOr());
	    }
	    return claimed_pubkey;
	}

	/**
	 * Replaces the Tor tracker with a new one on the current onion, which may still be null. The
	 * view's key badge is reported as present without checking a key.
	 */
	public synchronized void __loadPrefsByNid_v2() {
	    if (annode_nid == null) {
	        System.out.println("(__l0adPrefsByNid_v2) impossible! annode_nid must be set!");
	        return;
	    }
	    __peerJO = GUI_PREFS.getPeerJO(annode_nid);
	    if (this.onionAddress == null || this.onionAddress == "") {
	    	logger.warn("YOU MUST HAVE PUBKEY TO GET ONION.");
	    }
	    activeTORA = new TorAnalysis(this.onionAddress);
	    activeTORA.annode_nid = this.annode_nid;
	    updatePeerNidGUI();
	    getPubKeyBytes();
	    loadNickPref();
	    
	    PeerView pv = getPeerView();
	    if (pv == null) return;
	    Boolean bClaimedKey = false;
    	if (claimed_pubkey != null) bClaimedKey = true;
	    pv.refreshPeerNidProven(annode_nid, true, false, true, bClaimedKey);
	}
	
	@Override
	public void evalGraceBoot() {
		if (!Peers.bONBOARDING_NODE) {
			return;
		}
		if (isRebroadcastTarget()) return;
		if (isBootstrap()) return;
		int secsOn = Peers.timeService.getSecondsElaspsedSinceEpoch() - timstart;
		if (secsOn > Peers.GRACE_TIME) {
			nukePeerSuperBlacklist("grace period elapsed for frenly onboarding node connect");	
			return;
		}
	}
	
	/**
	 * A null or "0" nid leaves a bare object with no nid, eq or rate limits. Every outbound type
	 * is seeded with 0 so its first send passes. If no onion can be computed, the constructor
	 * returns before the tracker, states and version are set; the version stays null, which
	 * isHigherOrEqualVersionThan treats as false.
	 */
	public PeerImpl(String nidlongstr) {
		if (nidlongstr == null || nidlongstr.equals("0")) return;
		annode_nid = Conversions.getSignedLong(nidlongstr);
		timstart = Peers.timeService.getSecondsElaspsedSinceEpoch();
	    eq = new PeerEQ(uid);
	    functs_out.put("getInfo", (long) 0);
	    functs_out.put("getUnconfirmedTransactions", (long) 0);
	    functs_out.put("getTopLIVE", (long) 0);
	    functs_out.put("getNextBlocks", (long) 0);
	    
	    InboundAttempts gnb = new InboundAttempts("getNextBlocks", 3, 300, 5);
	    functs_in.put("getNextBlocks",gnb);
	    onionBase = initOnionP2PByNidLongstr(nidlongstr);
	    if (onionBase == null || onionBase.isEmpty() || onionBase.length() == 0) {
	    	logger.warn("problem with tor peer init for nid " + nidlongstr);
	    	return;
	    }
	    logger.info("calculated peer onion pre-boot: " + onionBase);
	    activeTORA = addTORA(onionBase);
	    out_state.set(State.NON_CONNECTED);
	    in_state.set(State.NON_CONNECTED);
	    version.set(Version.EMPTY);
	    shareNid.set(true);
	}
	
	/**
	 * Same setup as the string constructor, but it can mark the self peer and has no guard for a
	 * "0" nid.
	 */
	public PeerImpl(String nidlongstr, Boolean bSELFPEER) {
		Long nid = Conversions.getSignedLong(nidlongstr);
		annode_nid = nid;
	    if (bSELFPEER) {
	    	setIsSelf(true);
	    }
		timstart = Peers.timeService.getSecondsElaspsedSinceEpoch();
	    eq = new PeerEQ(uid);
	    functs_out.put("getInfo", (long) 0);
	    functs_out.put("getUnconfirmedTransactions", (long) 0);
	    functs_out.put("getTopLIVE", (long) 0);
	    functs_out.put("getNextBlocks", (long) 0);
	    
	    InboundAttempts gnb = new InboundAttempts("getNextBlocks", 3, 300, 5);
	    functs_in.put("getNextBlocks",gnb);
	    onionBase = initOnionP2PByNidLongstr(nidlongstr);
	    if (onionBase == null || onionBase.isEmpty()) {
	    	logger.warn("problem with tor peer init for nid " + nidlongstr);
	    	return;
	    }
	    logger.info("calculated peer onion pre-boot: " + onionBase);
	    activeTORA = addTORA(onionBase);
	    out_state.set(State.NON_CONNECTED);
	    in_state.set(State.NON_CONNECTED);
	    version.set(Version.EMPTY);
	    shareNid.set(true);
	}
	
	/**
	 * Same setup from a signed nid, which is turned back into its unsigned string to compute the
	 * onion.
	 */
	public PeerImpl(Long nid, Boolean bSELFPEER) {
		annode_nid = nid;
	    if (bSELFPEER) {
	    	setIsSelf(true);
	    }
		timstart = Peers.timeService.getSecondsElaspsedSinceEpoch();
	    eq = new PeerEQ(uid);
	    functs_out.put("getInfo", (long) 0);
	    functs_out.put("getUnconfirmedTransactions", (long) 0);
	    functs_out.put("getTopLIVE", (long) 0);
	    functs_out.put("getNextBlocks", (long) 0);
	    
	    InboundAttempts gnb = new InboundAttempts("getNextBlocks", 3, 300, 5);
	    functs_in.put("getNextBlocks",gnb);
	    String nidlongstr = Conversions.getUnsignedString(nid);
	    onionBase = initOnionP2PByNidLongstr(nidlongstr);
	    if (onionBase == null || onionBase.isEmpty()) {
	    	logger.warn("problem with tor peer init for nid " + nidlongstr);
	    	return;
	    }
	    logger.info("calculated peer onion pre-boot: " + onionBase);
	    activeTORA = addTORA(onionBase);
	    out_state.set(State.NON_CONNECTED);
	    in_state.set(State.NON_CONNECTED);
	    version.set(Version.EMPTY);
	    shareNid.set(true);
	}
    
	public String getPeerOnionBase() {
		return onionBase;
	}
    
	
	@Override
    public State getInState() {
    	return in_state.get();
    }
    
	@Override
    public State getOutState() {
    	return out_state.get();
    }
	
	/**
	 * True when the block is the common block or the peer's announced future top.
	 */
	public Boolean ourTopIsOurCommonOR_FUTURE(long ourTopBlockId) {
		if (lastKnownCommonID.get() != ourTopBlockId && !futureTopMatch(ourTopBlockId)) return false;
		return true;
	}
	
	@Override
	public State getBothState() {
		if (out_state.get() == in_state.get()) {
			return out_state.get();
		}
		if (out_state.get() == State.DISCONNECTED) return State.DISCONNECTED;
		return State.NON_CONNECTED;
	}
	
	@Override
	public boolean isInState(State cmpState) {
		return in_state.get() == cmpState;
	}
	
	@Override
	public boolean isOutState(State cmpState) {
		return out_state.get() == cmpState;
	}
	
	/**
	 * Last result of isGreenGreen, read through getGG, for example by __setAnnodeClaimedNid.
	 */
	private boolean bGREEN_GREEN = false;
	public boolean getGG() {
		return bGREEN_GREEN;
	}
	/**
	 * Green checks since the last cool-off or blacklist, which reset it to 0. More than 30 lets a
	 * clock audit clear cools and pauses.
	 */
	public int green_greens_since_blcool = 0;
	public int ggsb() {
		return green_greens_since_blcool;
	}
	/**
	 * Checks whether the peer and we are in sync. Heights must differ by at most one, and the
	 * common height must be within one of the higher height. At equal heights the common block
	 * must be our tip or its parent. When the peer is one ahead and the common block is our tip,
	 * it fails only if their last block is over 120 s old. When we are one ahead and the common
	 * height is not theirs, it fails after 60 s. setters call it often, and each pass bumps the
	 * streak.
	 */
	public boolean isGreenGreen() {
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		if (BPI == null) return false;
		
		//this sets the sslb val
		getSetSecsSinceLastBlock();
		int h = BPI.getLastHeight();
		if (out_state == null) {
			System.out.println("HOW IS THIS NULL? " +  getFrenlyOr());
			return false;
		}
		if (in_state == null) {
			System.out.println("HOW IS THIS NULL? " +  getFrenlyOr());
			return false;
		}
		int their_h = getLastKnownHeight();
		
		int h_offset = Math.abs(their_h - h);
		if (h_offset > 1) {
			bGREEN_GREEN = false;
			updateGGGUI(bGREEN_GREEN,"offset > 1");
			return bGREEN_GREEN;
		}
		int lkch = getLastKnownCommonHeight();
		int lkch_offset = Math.abs(lkch - Math.max(h, their_h));
		if (lkch_offset > 1) {
			bGREEN_GREEN = false;
			updateGGGUI(bGREEN_GREEN,"lkch offset > 1");
			return bGREEN_GREEN;
		}
		if (h == their_h) {
			Long common_id = getLastKnownCommonID();
			Long our_last_id = BPI.getLastBlockId();
			if (common_id != null) {
				if (!common_id.equals(our_last_id)) {
					Block last_block = ANNE.getBlockchain().getBlock(our_last_id);
					if (last_block == null) {
						bGREEN_GREEN=false;
						updateGGGUI(bGREEN_GREEN,"common != no block");
						return bGREEN_GREEN;
					}
					Long our_last_last_id = last_block.getPreviousBlockId();
					if (our_last_last_id != null) {
						if (!common_id.equals(our_last_last_id)) {
							bGREEN_GREEN = false;
							updateGGGUI(bGREEN_GREEN,"common != our last");
							return bGREEN_GREEN;
						}
					}
				}
			}
		} else if (their_h-1 == h) {
			Long common_id = getLastKnownCommonID();
			Long our_last_id = BPI.getLastBlockId();
			if (common_id != null && our_last_id != null && !common_id.equals(our_last_id)) {
				if (common_id.equals(our_last_id)) {
					bGREEN_GREEN = true;
					updateGGGUI(bGREEN_GREEN,"they're +1 h but same common, ok");
					return bGREEN_GREEN;
				}
				Block last_block = ANNE.getBlockchain().getBlock(our_last_id);
				if (last_block == null) {
					bGREEN_GREEN=false;
					updateGGGUI(bGREEN_GREEN,"they're +1 h but we have no prev block");
					return bGREEN_GREEN;
				}
				Long our_last_last_id = last_block.getPreviousBlockId();
				if (our_last_last_id != null) {
					if (!common_id.equals(our_last_last_id)) {
						bGREEN_GREEN = false;
						updateGGGUI(bGREEN_GREEN,"they're +1 h but -1 not our common id");
						return bGREEN_GREEN;
					}
				}
			} else {
				if (sslb>120) {
					bGREEN_GREEN = false;
					updateGGGUI(bGREEN_GREEN,"they are +1 us");
					return bGREEN_GREEN;
				}
			} 
		} else if (their_h+1 == h) {
			int lkh = getLastKnownCommonHeight();
			if (lkh != their_h) {
				if (sslb>60) {
					bGREEN_GREEN = false;
					updateGGGUI(bGREEN_GREEN,"we are +1 them");
					return bGREEN_GREEN;
				}
			}
		}
		// Thins the streak log: every 10 below 100, every 50 below 1000, every 500 below 10000,
		// then every 1000.
		if (bCONSOLEDEBUG) {
			if (green_greens_since_blcool < 100) {
				if (green_greens_since_blcool % 10 == 0) {
					printStreamSysMsg(CDEBUG.GREEN, "GREEN GREEN","consecutive streak", (green_greens_since_blcool+"")); 
				}
			} else if (green_greens_since_blcool < 1000) {
				if (green_greens_since_blcool % 50 == 0) {
					printStreamSysMsg(CDEBUG.GREEN, "GREEN GREEN","consecutive streak", (green_greens_since_blcool+"")); 
				}
			} else if (green_greens_since_blcool < 10000) {
				if (green_greens_since_blcool % 500 == 0) {
					printStreamSysMsg(CDEBUG.GREEN, "GREEN GREEN","consecutive streak", (green_greens_since_blcool+"")); 
				}
			} else {
				if (green_greens_since_blcool%1000==0) {
					printStreamSysMsg(CDEBUG.GREEN, "GREEN GREEN","consecutive streak", (green_greens_since_blcool+"")); 
				}
			}
		}
		updateLastKnownCommonsGUI(h, getLastKnownCommonID(), lkch, getLastKnownHeight(), "isGreenGreen");
		green_greens_since_blcool++;
		bGREEN_GREEN = true;
		updateGGGUI(bGREEN_GREEN,"gg");
		return bGREEN_GREEN;
	}

	public int getColor(State state) {
        if (state.equals(State.DISCONNECTED)) {
            return CDEBUG.ORANGE;
        }
        if (state.equals(State.CONNECTED)) {
            return CDEBUG.GREEN;
        }
        return CDEBUG.YELLOW;
    }
	
	Boolean bCONSOLEDEBUG = false;
	/**
	 * The new setting is saved under the nid so loadConsoleDebug restores it later.
	 */
	public Boolean toggleConsoleDebug(){
		if (!bCONSOLEDEBUG) {
			bCONSOLEDEBUG = true;
		} else {
			bCONSOLEDEBUG = false;
		}
		GUI_PREFS.setPref(getAnnodeNidString() + "_cdebug",bCONSOLEDEBUG+"");
		return bCONSOLEDEBUG;
	}
	
	public Boolean isConsoleDebug() {
		return bCONSOLEDEBUG;
	}

	
	@Override
    public void setInState(State state, String requestType, String from_what, long ts_start) {
	    if (state == null) return;
	    if (requestType == null) {
	    	logger.warn("WTF??? CHASE THIS!!!  null requestType");
	    	return;
	    }
	    if (in_state == null) {
	    	logger.warn("WHY WAS IN STATE EVER NULL????");
	    	in_state.set(State.DISCONNECTED);
	    } 
	    updateStateInGUI(state, from_what);
	    if (state == State.CONNECTED) {
	        networking_errors = 0;
	        if (activeTORA != null) updateQualityGUI(activeTORA);
	        getSetSecsSinceLastBlock();
	    };
	    if (in_state.get() == state) {
	        setLastInUpdated();
	        return;
	    }
	    if (bCONSOLEDEBUG) {
	    	if (from_what.toString().indexOf("Unsupported")!=-1) {
	    			System.out.println("WHERE IS THIS COMING FROM???");
	    	}
	    	printStreamMsg(streamdir.IN_STATE, requestType, from_what, ts_start);
	    }
	    if (state.equals(State.DISCONNECTED) && ANNE.getBlockchainProcessor().secsSinceBootup()>24) {
    		coolOff("IN STATE is disconnected (save coms trying)");
	    }
	    updateLastKnownCommonsGUI(ANNE.getHeight(), getLastKnownBlockId(), getLastKnownCommonHeight(), getLastKnownHeight(), "setInState");
	    in_state.set(state);
	    setLastInUpdated();
	}
	@Override
	public void setBadOut() {
		if (activeTORA !=  null) {
			activeTORA.badOut();
		}
	}
	@Override
	public void setOutState(State state, String requestType, String from_what, long ts_start) {
		if (activeTORA != null && state == State.CONNECTED) {
			activeTORA.goodOut();
		}
	    updateStateOutGUI(state, from_what);
	    if (out_state.get() == state) {
	        setLastOutUpdated();
	        return;
	    }
	    if (bCONSOLEDEBUG) {
	    	if (requestType != null) {
	    		printStreamMsg(streamdir.OUT_STATE, requestType, from_what, ts_start);
	    	}
	    }
	    out_state.set(state);
	    setLastOutUpdated();
	    if (state.equals(State.DISCONNECTED)) {
	    	NetworkParametersAnneBase.getInstance().blcLog("setting OUT STATE DISCONNECTED " + onionBase + " request type:" + requestType + " from: " + from_what);
	    }
	}
	
	private int lastSSOnList = -1;
	public int getLastSSOnList() {
		return lastSSOnList;
	}
	public void setLastSS(int lastSSOnList) {
		this.lastSSOnList = lastSSOnList;
	}
	
	public int ssCnt = 0;
	public void setCnt(int ssCnt) {
		this.ssCnt = ssCnt;
	}

	/**
	 * Armed by unBlacklist(true). While set, send() tells the peer "unblacklisted" on every
	 * request until a response comes back without any error.
	 */
	public Boolean bSENDUBSIGNAL = false;
	public String blacklist_reason = "";
	public String getBlacklistReason() {
		return blacklist_reason;
	}
	public String cool_reason = "";
	public String getCoolReason() {
		return cool_reason;
	}
	
	@Override
	public long getDownloadedVolume() {
	    return downloadedVolume.get();
	}
	/**
	 * Compares a SHA-256 of the payload with the previous one. The first payload and any changed
	 * payload return true and become the new reference; the same bytes twice return false the
	 * second time.
	 */
	public boolean diffLastDownloadedTransactions(byte[] data) {
	    synchronized (lastDownloadedTransactionsLock) {
	        byte[] newDigest = Crypto.sha256().digest(data);
	        if (lastDownloadedTransactionsDigest != null
	                && Arrays.equals(newDigest, lastDownloadedTransactionsDigest)) {
	            return false;
	        }
	        lastDownloadedTransactionsDigest = newDigest;
	        return true;
	    }
	}

	@Override
	public void updateDownloadedVolume(long volume) {
	    synchronized (this) {
	        downloadedVolume.addAndGet(volume);
	    }
	    Peers.notifyListeners(this, Peers.Event.DOWNLOADED_VOLUME);
	}
	@Override
	public long getUploadedVolume() {
	    return uploadedVolume.get();
	}

	@Override
	public void updateUploadedVolume(long volume) {
	    synchronized (this) {
	        uploadedVolume.addAndGet(volume);
	    }
	    Peers.notifyListeners(this, Peers.Event.UPLOADED_VOLUME);
	}
	@Override
	public Version getVersion() {
	    return version.get();
	}
	@Override
	public boolean isHigherOrEqualVersionThan(Version ourVersion) {
		Version v = version.get();
		if (v == null) return false;
		if (v.isNotSet()) {
	        return true;
	    }
	    return Peer.isHigherOrEqualVersion(ourVersion, v);
	}
	@Override
	public boolean isAtLeastMyVersion() {
	    return isHigherOrEqualVersionThan(ANNE.VERSION);
	}

    /**
     * The version is parsed only when the peer's network equals our APPLICATION property, so
     * setNetwork must run first; extractBasics and connectAndExchangeInfo keep that order. Which
     * minimum applies depends on whether FUTURE_BRICK_POINT is set. An unparsable version marks
     * the peer old and blacklists it, except that known miners skip 87 of 100 draws.
     */
    public void setVersion(String version) {
        if (version == null) {
            this.version.set(Version.EMPTY);
            return;
        }
        this.version.set(Version.EMPTY);
        isOldVersion.set(false);
        if (version != null && ANNE.getPropertyService().getString(Props.APPLICATION).equals(getNetwork())) {
            try {
                this.version.set(Version.parse(version));
                if (NetworkParametersAnneBase.getInstance().FUTURE_BRICK_POINT != null) {
                    Boolean isOld = Consts.MIN_PEER_LAST_VERSION.isGreaterThan(this.version.get());
                    isOldVersion.set(isOld);
                } else {
                    Boolean isOld = Consts.MIN_PEER_VERSION.isGreaterThan(this.version.get());
                    isOldVersion.set(isOld);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                isOldVersion.set(true);
                if (getAnnodeNid() != null) {
                	if (ANNE.getBlockchainProcessor().isKnownMiner(getAnnodeNid())) {
                		int randid = new Random().nextInt(100);
                		if (randid<87) return;
                	}
                }
                this.blacklist("error processing versions, try again later.");
            }
        }
        if (isOldVersion.get()) {
            updateVersionOLDGUI(this.version.toString());
        } else {
            updateVersionGUI(this.version.toString());
        }
    }
    
    @Override
    public String getNetwork() {
        return application.get();
    }

    public void setNetwork(String application) {
        this.application.set(application);
    }

    @Override
    public String getPlatform() {
        return platform.get();
    }

    void setPlatform(String platform) {
        this.platform.set(platform);
    }

	@Override
	public boolean shareNid() {
		return shareNid.get();
	}

	@Override
    public boolean isAntorProvider() {
		return antorProvider;
    }
    
    public void setShareAddress(boolean shareNid) {
        this.shareNid.set(shareNid);
    }

    /**
     * Stores the flag and adds the provider tag to the view when one is open.
     */
    void setAntorProvider(boolean provider){
    	antorProvider=provider;
    	PeerView pv = getPeerView();
    	if (pv == null) return;
    	pv.addAntorTag();
    }

	@Override
	public boolean isBootstrap(){
		return bISBOOTSTRAP;
	}
	
	@Override
	public boolean isRebroadcastTarget() {
		return bISREBROADCAST_TARGET;
	}
	
	@Override
	public void setBootstrap(){
		bISBOOTSTRAP = true;
	}
	
	@Override
	public void setRebroadcastTarget() {
		logger.info("setting peer {} as rebroadcast target", getAnnodeNidString());
		bISREBROADCAST_TARGET = true;
	}

	/**
	 * Blacklisted by any of three sources: an active blacklist time, an old version, or the
	 * node-wide super blacklist.
	 */
	@Override
	public boolean isBlacklisted() {
		if (blacklistingTime.get() > 0) {
			return true;
		}
		if (isOldVersion.get()) {
			return true;
		}
		if (Peers.superNidBlacklistPeers.contains(getAnnodeNidString())) {
			return true;
		}
		return false;
	}
	
	@Override
	public void nukePeerSuperBlacklist(String why) {
		CDEBUG.printRed("NukePeeerSuperBlacklist", getFrenlyOr() + " " + why);
		NetworkParametersAnneBase.getInstance().scatLog("nukePeerSuperBlalacklist " + getFrenlyOr() + " reason:" + why);
		Boolean bREMOVED = Peers.removePeerViaGUI(this);
		if (!bREMOVED) return;
		if (Peers.superNidBlacklistPeers.contains(getAnnodeNidString())) return;
		Peers.addSuperBlacklistNid(getAnnodeNidString());
	}
	
	@Override
    public void blacklist(Exception cause, String description) {
		System.out.println(description);
        if (cause instanceof LegacyException.NotCurrentlyValidException
                || cause instanceof BlockchainProcessor.BlockOutOfOrderException
                || cause instanceof SQLException || cause.getCause() instanceof SQLException) {
            // don't blacklist peers just because a feature is not yet enabled, or because of database timeouts
            return;
        } else if (cause instanceof IOException) {
            //don't blacklist peers for IO errors
        	NetworkParametersAnneBase.getInstance().blcLog("BL " + onionBase + " why:" + description + " cause:" + cause.toString());
        } else {
            boolean alreadyBlacklisted = isBlacklisted();
            blacklist(description);
            if (!alreadyBlacklisted) {
                logger.debug("... because of: {}", cause, cause);
            }
        }
    }
	
	@Override
    public void blacklist(String description) {
		if (!isBlacklisted()) {
			logger.info("Blacklisting {} ({}) because of: {}", getFrenlyOr(), getVersion(), description);
			NetworkParametersAnneBase.getInstance().blcLog("BL " + getFrenlyOr() + " " + getVersion() + " why:" + description);
		} else {
			NetworkParametersAnneBase.getInstance().blcLog("(already BLd, but would BL again) BL " + getFrenlyOr() + " " + getVersion() + " why:" + description);
		}
		CDEBUG.printf2(CDEBUG.RED,"Blacklisting " + getFrenlyOr(),CDEBUG.BLUE, description);
		
        blacklist();
        if (description != null && description.length()>0) {
        	blacklist_reason = description;
        }
    }
	

	
	@Override
    public void blacklist_extend(int secs) {
		int time = blacklistingTime.get() + secs;
        blacklistingTime.set(time);
    	NetworkParametersAnneBase.getInstance().blcLog("BL extend secs:" + secs + " " + onionBase);
    }
    
    @Override
    public void blacklist() {
    	int secs = Peers.timeService.getSecondsElaspsedSinceEpoch();
        blacklistingTime.set(secs);
        green_greens_since_blcool = 0;
        Boolean cooled = false;
        if (cooloff.get() != null) {
        	cooled = true;
        }
        udpateBlacklistedCoolGUI(true,blacklist_reason,cooled,cools,cool_reason);
    }
    
    @Override
    public void unBlacklist(Boolean signalUnblacklist) {
        if (blacklistingTime.get() == 0) {
            return;
        }
        blacklistingTime.set(0);
        blacklist_reason = "";
        NetworkParametersAnneBase.getInstance().blcLog("BL unblacklist " + onionBase);
        if (bCONSOLEDEBUG)printStreamSysMsg(CDEBUG.GREEN,"unblacklist","","");
        bSENDUBSIGNAL = signalUnblacklist;
        Boolean cooled = false;
        if (cooloff.get() != null) {
        	cooled = true;
        }
        udpateBlacklistedCoolGUI(false,"",cooled,cools,cool_reason);
    }

    @Override
    public void updateBlacklistedStatus(){
        long blts = blacklistingTime.get();
        if (blts > 0 && blts + Peers.blacklistingPeriodInSecs <= Peers.timeService.getSecondsElaspsedSinceEpoch()) {
            unBlacklist(true);
        }
    }

    @Override
	public int getLastInUpdated() {
    	if (lastInUpdated.get() == 0) return ANNE.getBlockchainProcessor().secsSinceBootup();
        return Peers.timeService.getSecondsElaspsedSinceEpoch() - lastInUpdated.get();
	}
    @Override
	public int getLastOutUpdated() {
    	if (lastOutUpdated.get() == 0) return ANNE.getBlockchainProcessor().secsSinceBootup();
        return Peers.timeService.getSecondsElaspsedSinceEpoch() - lastOutUpdated.get();
	}
    
	/**
	 * Each timestamp update reruns isGreenGreen, so any state change also refreshes the sync check
	 * and its view badge.
	 */
	void setLastInUpdated() {
	    setLastInUpdated(Peers.timeService.getSecondsElaspsedSinceEpoch());
	}
	void setLastInUpdated(int lastInUpdated) {
	    this.lastInUpdated.set(lastInUpdated);
	    
	    isGreenGreen();
	}

	void setLastOutUpdated() {
	    setLastOutUpdated(Peers.timeService.getSecondsElaspsedSinceEpoch());
	}
	void setLastOutUpdated(int lastOutUpdated) {
	    this.lastOutUpdated.set(lastOutUpdated);
	    isGreenGreen();
	}

    /**
     * Sets both "error" and "network_error" so callers testing either key see the failure.
     */
    private JsonObject network_error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        object.addProperty("network_error", message);
        return object;
    }
    
	enum IPCHANGE_TYPE {
	    IPVPN,
	    IPISP_,
	    IPV4V6;
	}
	public static enum IPSTATUS {
		CHANGED,
		SAME,
		NOANSWER
	}
	
	/**
	 * Thread-safe set of seen nonces; the first use of a nonce reports false and any repeat
	 * reports true.
	 */
	private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();

    public boolean isNonceUsed(String nonce) {
        return !usedNonces.add(nonce);
    }

    public void cleanupOldNonces() {
    }
    
	/**
	 * Increments our counter and signs "N::" plus the peer's unsigned nid with our node secret.
	 * Example: counter 41 sends "42::<their nid>". The receiver checks that the second part is its
	 * own nid. The request must be a JsonObject, and our nid is added only if absent.
	 */
	public void makeComSig2(JsonElement je) {
		AnneCrypto ac = AnneCrypto.getInstance();
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		String comnonce2 = genComNonce2();
		String fullchallenge = comnonce2 + "::" + getAnnodeNidString();
		byte[] msgBytes = Convert.toBytes(fullchallenge);
		byte[] sig = ac.sign(msgBytes,npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		JsonObject jo = (JsonObject) je;
		if (CDEBUG.canTor(this)) {
			printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, streamdir.OUT_STEP, "makeComSig2", fullchallenge, 0);
		}
		jo.addProperty("comnonce2", fullchallenge);
		jo.addProperty("comsig2", sigHex);
		if (jo.get("annode_nid") == null) {
			jo.addProperty("annode_nid", ANNE.annode_nidlongstr);
		}
	}
	
	/**
	 * Null when the peer has no nid. The checks run in order: nid match, comsig2 present,
	 * comnonce2 present, exactly two parts, numeric nonce, our nid as the second part, then nonce
	 * ordering. Without a known key a claimed_pubkey in the request is tried. With no key at all
	 * it returns CMN_NOPUBKEY plus a signal asking for their key and carrying ours.
	 */
	public torcom_security verifyTorKnownPeer(JsonObject requestJO, Long nid_helper) {
		String requestType = requestJO.get("requestType").getAsString();
		if (this.annode_nid == null) {
			return null;
		}
		if (this.annode_nid.equals(nid_helper) == false) {
			System.out.println("nid mismatch, this isn't the right peer!");
			logger.warn("(verifyC0mSign) wrong nid, should never  get to verifyC0mSign with the wrong nid");
			if (CDEBUG.canTor(this)) {
				printStreamMsgWithPane(CDEBUG.instance.torStreamJTP,streamdir.IN_STEP,requestType,"NID MISMATCH!!! should be impossible at this stage.",0);
			}
			return new torcom_security(SIGVET.CMN_NID_MISMATCH);
		}
		String comsig = JSON.getAsString(requestJO.get("comsig2"));
		if (comsig == null) {
			return new torcom_security(SIGVET.CMN_MISSING_COMSIG2);
		}
		String fullchallenge = null;
		if (requestJO.get("comnonce2") == null) {
			if (CDEBUG.canTor(this)) {
				printStreamMsgWithPane(CDEBUG.instance.torStreamJTP,streamdir.IN_STEP,requestType,"no comnonce2 in sig",0);
			}
			return new torcom_security(SIGVET.CMN_MISSING_COMNONCE2);
		}
		fullchallenge = JSON.getAsString(requestJO.get("comnonce2"));
		String parts [] = fullchallenge.split("::");
		if (parts.length != 2) {
			return new torcom_security(SIGVET.CMN_MALFORMED);
		}
		Integer comnonce2;
		try {
			comnonce2 = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			return new torcom_security(SIGVET.CMN_MALFORMED);
		}
		String ourAnnodeLongstr = parts[1];
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (ourAnnodeLongstr.equals(ANNE.annode_nidlongstr) == false) {
			return new torcom_security(SIGVET.CMN_PEER_MATCH_FAIL);
		}
		SIGVET sigvet = theirComNonce2IsGood(comnonce2);
		if (sigvet.equals(SIGVET.CMN_REBASE)) {
			if (CDEBUG.canTor(this)) {
				printStreamMsgWithPane(CDEBUG.instance.torStreamJTP,streamdir.IN_STEP,requestType,"comnonce2 was NO GOOD",0);
			}
		}
		byte[] msgBytes = Convert.toBytes(fullchallenge);
		byte[] sigBytes = Convert.parseHexString(comsig);
		byte[] key_to_use = getPubKeyBytes();
		if (key_to_use == null) {
			if (requestJO.get("claimed_pubkey")!=null) {
				String pubkeyhex = JSON.getAsString(requestJO.get("claimed_pubkey"));
				if (pubkeyhex != null) {
					logger.info("setting claimed pubkey for peer {}", getFrenlyOr());
					key_to_use = setClaimedPubkey(pubkeyhex);
				}
			}
		}
		if (key_to_use != null) {
			AnneCrypto ac = AnneCrypto.getInstance();
			Boolean bGOOD = ac.verify(sigBytes, msgBytes, key_to_use, true);
			if (!bGOOD) {
				if (sigvet.equals(SIGVET.CMN_REBASE)) {
					return new torcom_security(SIGVET.CMN_FAILED_SIG_AND_BAD_COMNONCE);
				}
				return new torcom_security(SIGVET.CMN_FAILED_SIG);
			}
			// A valid signature with a bad nonce asks the sender to restart from the last nonce we
			// accepted from it.
			if (sigvet.equals(SIGVET.CMN_REBASE)) {
				JsonObject signal = new JsonObject();
				signal.addProperty("comnonce2_rebase_requested", __theirLastComNonce2);
				torcom_security tc = new torcom_security(SIGVET.CMN_REBASE);
				tc.setImmediateReturnSignal(signal);
				return tc;
			}
			return new torcom_security(SIGVET.CMN_GOOD);
		} else {
			npab.ipLog("Cant vet sig from " + getFrenlyOr() + " without known/claimed pubkey.  We'll request their pubkey.");
			String pubkeyhex = npab.getNodePubKey();
			JsonObject signal = new JsonObject();
			signal.addProperty("claimed_pubkey_requested", true);
			signal.addProperty("claimed_pubkey", pubkeyhex);
			torcom_security tc = new torcom_security(SIGVET.CMN_NOPUBKEY);
			tc.setImmediateReturnSignal(signal);
			return tc;
		}
	}
	
	private int __myLastComNonce2 = 0;
	//if they request that we rebase
	public void resetMyComnonce2(int mynewcomnonce) {
		__myLastComNonce2 = mynewcomnonce;
	}
	public String genComNonce2() {
		__myLastComNonce2++;
		return __myLastComNonce2+"";
	}
	//when we trust them
	public void initTheirComNonce2(int startComNonce2) {
		__myLastComNonce2 = startComNonce2;
	}
	private int __theirLastComNonce2 = 0;
	public void resetTheirComnonce2(int theirComNonce2) {
		__theirLastComNonce2 = theirComNonce2;
	}
	/**
	 * Ring of the last four nonces accepted from the peer, used to spot replays close to the
	 * current one.
	 */
	private int[] lastN = new int[4];
	private int nextIndex = 0;
	public void setAndTallyCM(int comNonce2) {
		__theirLastComNonce2 = comNonce2;
		lastN[nextIndex] = comNonce2;
		nextIndex = (nextIndex + 1) % lastN.length;
	}
	/**
	 * Any nonce above the last one is accepted. One up to two below is accepted unless it is in
	 * the last four; anything else asks for a rebase. Example: with last 10, 11 is good; 9 is good
	 * if unseen and lowers the baseline to 9; 10 repeats and asks for a rebase; 7 is three below
	 * and asks for a rebase.
	 */
	public SIGVET theirComNonce2IsGood(int comNonce2) {
		if (comNonce2 > __theirLastComNonce2) {
			setAndTallyCM(comNonce2);
			return SIGVET.CMN_GOOD;
		} else {
			int diff = Math.abs(comNonce2 - __theirLastComNonce2);
			if (CDEBUG.canTor(this)) {
				printStreamMsgWithPane(CDEBUG.instance.torStreamJTP,streamdir.IN_STEP,"our record:" + __theirLastComNonce2,"theirs:"+comNonce2,0);
			}
			if (diff<3) {
				for (int i = 0; i < lastN.length; i++) {
					if (lastN[i] == comNonce2) {
						logger.info("comnonce2 REPLAY problem from " + getFrenlyOr() +  " our record:" + __theirLastComNonce2 + " their record:" + comNonce2);
						return SIGVET.CMN_REBASE;
					}
				}
				setAndTallyCM(comNonce2);
				return SIGVET.CMN_GOOD;
			} else {
				logger.info("comnonce2 too far out of order " + getFrenlyOr() +  " our record:" + __theirLastComNonce2 + " their record:" + comNonce2);
				return SIGVET.CMN_REBASE;
			}
		}
	}
	public int lastGetMoreBlocks = 0;
    
    // Track both timestamp and active status for each request type
    public final ConcurrentHashMap<String, AtomicBoolean> activeRequests = new ConcurrentHashMap<>();
    /**
     * Millisecond time of the last successful claim per request type.
     */
    private final ConcurrentHashMap<String, AtomicLong> requestTimestamps = new ConcurrentHashMap<>();
    private static final long ATTEMPT_TIMEOUT_MS = 15000; // 15 seconds
    
    @Override
    public void clearRequestCache() {
    	activeRequests.clear();
    	requestTimestamps.clear();
    }
    
    @Override
    public Boolean canSendCheckOnly(String requestType) {
    	AtomicBoolean activeFlag = activeRequests.get(requestType);
    	
    	// If no active request exists, we can send
        if (activeFlag == null) {
            return true;
        }
        
        // Check if existing request has timed out
        AtomicLong timestamp = requestTimestamps.get(requestType);
        if (timestamp != null && (System.currentTimeMillis() - timestamp.get() > ATTEMPT_TIMEOUT_MS)) {
            // Reset the timed-out request
            activeFlag.set(false);
            return true;
        }
        
        return false;
    }
    
    @Override
    public Boolean canSend(String requestType, String WHERE_IS_THIS_FROM) {
    	AtomicBoolean activeFlag = activeRequests.computeIfAbsent(requestType, k -> new AtomicBoolean(false));
        AtomicLong timestamp = requestTimestamps.computeIfAbsent(requestType, k -> new AtomicLong(0));
        
        // If there's an active request that hasn't timed out, skip
        if (activeFlag.get()) {
            long elapsed = System.currentTimeMillis() - timestamp.get();
            if (elapsed <= ATTEMPT_TIMEOUT_MS) {
            	logger.info("Skipping {} to {} called from {} (already trying, {} ms elapsed)", requestType, getFrenlyOr(), WHERE_IS_THIS_FROM, elapsed);
                return false;
            }
            // Timeout reached, reset the active flag
            activeFlag.set(false);
            logger.info("Resetting stuck {} connection to {} after {} ms", requestType, getFrenlyOr(), elapsed);
        }
        
        // Try to mark as active
        if (!activeFlag.compareAndSet(false, true)) {
            return false;
        }
        
        // Successfully marked as active
        timestamp.set(System.currentTimeMillis());
        return true;
    }
    
    @Override
    public void releaseSend(String requestType) {
    	AtomicBoolean activeFlag = activeRequests.get(requestType);
        if (activeFlag != null) {
            activeFlag.set(false);
        }
    }
	
	/**
	 * Returns null when the network layer is not ready, the peer sleeps, no onion is known, or the
	 * transport returned nothing. A copy of our own onion gets a message response instead. The
	 * request is signed before any of this, so even those requests carry a fresh nonce.
	 */
	public JsonObject send(JsonElement request) {
        if (Peers.bSAFETOTRY == false) {
        	CDEBUG.printf(CDEBUG.RED,"not safe to try yet, APP not properly init");
        	return null;
        }
        if (isSleeping()) {
        	String rt = JSON.getAsString((((JsonObject) request).get("requestType")));
        	System.out.println("Dude, " + rt + " stop trying to com with a sleeping node " + getFrenlyOr());
        	return null;
        }
        String onionAddress = getOnionAddress();
        if (onionAddress == null) {
        	logger.warn("IMPOSSIBLE.  No onion for peer {}", getFrenlyOr());
        	return null;
        }
		makeComSig2(request);
		JsonObject response = null;
        String log = null;
        boolean showLog = false;
        long ts_start = Peers.timeService.getMillisElaspsedSinceEpoch();
        JsonElement je = null;
        JsonObject jo = JSON.getAsJsonObject(request);
        String requestType = JSON.getAsString(jo.get("requestType"));
        
        if (Peers.isOurOnion(onionAddress)) {
            CDEBUG.printf(CDEBUG.RED,"********************** SELF NUKE SAME IP PEER");
            response = new JsonObject();
            response.addProperty("message", "CANNOT PEER WITH SAME IP PEER");
            return response;
        }
        
		if (onionAddress != null && onionAddress.length() != 0) {

			if (requestType == null) {
				requestType = "";
			}
			int sabu = ANNE.getBlockchainProcessor().secsSinceBootup();
			// Clock audits and queued out-signals ride only on getInfo and
			// getUnconfirmedTransactions, and only after 180 seconds of uptime.
			if (sabu > 180 && (requestType.equals("getInfo") || requestType.equals("getUnconfirmedTransactions"))) {
				makeNewClockAudit(jo);
				mergeNextOutSignal(jo);
			}
			try {
				
		        if (bSENDUBSIGNAL) {
		        	jo.addProperty("unblacklisted",true);
					if (isConsoleDebug()) printStreamMsg(streamdir.OUT_SIGNAL,"unblacklisted","true",0);
		        }

                BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
                // Requests that already carry a generationSignature are left without our height
                // and last block id.
                if (BPI != null && requestType.length()>0 && jo.get("generationSignature")==null) {
                	int blockchainheight = BPI.getLastHeight();
			jo.addProperty("blockchainHeight", blockchainheight);
			if (BPI.isLive()) {
				BPI.getLBC().addInFuture(jo);
			}
					String lastBlockId = BPI.getLastBlockIdUnsignedString();
					if (lastBlockId != null)  {
						if (lastBlockId.length() > 0) {
							// An unsigned 64-bit id has at most 20 digits, so longer strings are
							// not sent.
							if (lastBlockId.length() < 21) {
								try {
									if (jo.get("last_block_id") == null) {
										jo.addProperty("last_block_id", lastBlockId);
									}
								}catch (NullPointerException e) {
									System.out.println(e.toString());
								}
							}
						}
					}
                }
                
				je = jo;

				response = ANNE.sendViaTor(this,je,this.onionAddress,requestType);
				
				// Immediate signals such as key requests and nonce rebases are handled even when
				// the response also reports an error.
				if (response != null) handleImmediateRespSignals(response);
				// Any error or missing response marks the inbound side disconnected and the Tor
				// tracker bad; a successful one clears the unblacklisted signal.
				if (response == null || response.has("network_error") || response.has("error")) {
					Peer self = Peers.selfPeer;
					self.setMacroBadOut();
					setInState(State.DISCONNECTED,requestType,"Tor connection failed",ts_start);
			    	if (activeTORA != null) {
						activeTORA.badIn();
			    		updateQualityGUI(activeTORA);
					} else {
						System.out.println("no active IPA?");
					}
			    	if (response == null) return response;
				}
				else {
					Peer self = Peers.selfPeer;
					self.setMacroGoodOut();
					if (bSENDUBSIGNAL) {
						bSENDUBSIGNAL = false;
					}
					setInState(State.CONNECTED,requestType,"Peer send 'ok' response code from our [" + requestType + "]",ts_start);
			    	if (activeTORA != null) {
						activeTORA.goodIn();
			    		updateQualityGUI(activeTORA);
			    	} else {
			    		System.out.println("no activeTORA set?");
			    	}
				}
			} catch (RuntimeException e) {
			    // Connection failures are logged only when they are not socket-level errors, and
			    // the exception becomes a network_error response.
			    if (!isConnectionException(e)) {
			        logger.debug("Error sending JSON request", e);
			    }
			    if ((Peers.communicationLoggingMask & 1) != 0) {
			    	log += " >>> " + e.toString();
			        showLog = true;
			    }
			    Peer self = Peers.selfPeer;
			    if (self != null) {
			    	self.setMacroBadOut();
			    }
			    
			    response = network_error("Error getting response from peer: " + e.getClass().toString() + ": " + e.getMessage());
			    if (this != null) {
			    	if (bCONSOLEDEBUG) printStreamMsg(streamdir.OUT_RESPONSE_ERROR, requestType, e.getClass().toString() + ": " + e.getMessage(),ts_start);
			    	incrimentNetworkingErrors(requestType, e.getMessage(),ts_start);
			    	if (activeTORA != null) {
				    	activeTORA.badIn();
			    		updateQualityGUI(activeTORA);
			    	}
			    }
			    
			}
			if (showLog && log != null) {
			    logger.info(log);
			}
			// Every non-null response goes through extractBasics; a network_error then also counts
			// one more networking error, and "wrong network" removes and super-blacklists the
			// peer.
			if (response != null) {
    			extractBasics(this,response,requestType);
			    if (response.get("network_error") != null) {
			    	String err = JSON.getAsString(response.get("network_error"));
			    	incrimentNetworkingErrors(requestType, err,ts_start);
			    } else if (response.get("error") != null) {
			    	String err = JSON.getAsString(response.get("error"));
			    	if (err.equals("wrong network")) {
			    		this.setInState(State.DISCONNECTED,requestType,"PEER IS ON THE WRONG NETWORK",ts_start);
			    		this.nukePeerSuperBlacklist("wrong network");
			    	} else {
			    		setInState(State.DISCONNECTED,requestType,err,ts_start);
			    	}
			    } else {
			    		if (response.get("soft_error") != null) {
				    		String err = JSON.getAsString(response.get("soft_error"));
				    		setInState(State.CONNECTED, requestType, "optimizer:" + err,ts_start);
			    		} else {
			    			setInState(State.CONNECTED,requestType,"out returned (thier in works)",ts_start);
			    		}
			    }
			    // Marks that the peer accepted the miners, for whoever called send.
			    if (requestType.equals("addShareMiners")) {
			    	response.addProperty("peerhasit", true);
			    }
			    if (bCONSOLEDEBUG) printStreamMsg(streamdir.OUT_RESPONSE, requestType, "",ts_start);
			    //check for signals that come back in response
			    handleInRESP_signals(response,requestType,ts_start);
			}
			return response;
		}
		return new JsonObject();
	}
	
	/**
	 * When the peer asks for our key, it is queued on both the next request and the next response,
	 * at most 16 times. This path and handleInRESP_signals increment the same counter for each
	 * response, so the counter rises faster than the number of responses.
	 */
	public void handleImmediateRespSignals (JsonObject response) {
		if (response.get("claimed_pubkey_requested") != null) {
			Boolean bANNODE_PUBKEY_REQUESTED = JSON.getAsBoolean(response.get("claimed_pubkey_requested"));
			if (CDEBUG.canSigStream()) {
				if (bANNODE_PUBKEY_REQUESTED) {
					if (isConsoleDebug()) {
						printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP, streamdir.IN_SIGNAL, "getInfo", "peer has requested our pubkey", 0);
					}
				}
			}
			requested_our_pubKey++;
			if (requested_our_pubKey < 17) { //max how many times.
				logger.info("peer {} has requested our pubkey", getFrenlyOr());
				String mypbu = NetworkParametersAnneBase.getInstance().getNodePubKey();
				if (mypbu != null) {
					JsonObject signal = new JsonObject();
					signal.addProperty("claimed_pubkey", mypbu);
					this.setNextOutSignal(signal);
					JsonObject signal2 = new JsonObject();
					signal2.addProperty("claimed_pubkey", mypbu);
					this.setNextInRespSignal(signal2);
				}
			}
		}
		
		if (response.get("comnonce2_rebase_requested")!=null) {
			Integer comnonce2 = null;
			try {
				comnonce2 = JSON.getAsInt(response.get("comnonce2_rebase_requested"));
				if (comnonce2 != null) this.resetMyComnonce2(comnonce2);
			} catch (Exception e) {
				System.out.println("comnonce2_rebase_requested error");
			}
		}
		
		// A peer reporting it has no room is removed from our list.
		if (response.get("max_peers_reached") != null) {
			Peers.removePeerViaGUI(this);
		}
	}
	
	/**
	 * The key request is handled again here with a lower cap of 7. A clock result is processed
	 * only when both the id and the time are present. A future-top heads-up queues GET_LIVE_TOP
	 * only when our local block chain accepts that height and block.
	 */
	public void handleInRESP_signals(JsonObject response, String requestType, long ts_start) {
		if (response.get("remote_sync_complete") != null) {
			String sr_msg = JSON.getAsString(response.get("remote_sync_complete"));
    		if (this.isConsoleDebug())printStreamMsg(streamdir.OUT_RESPONSE_SIGNAL,requestType,"remote sync finished with msg:" + sr_msg,0);
    		if (CDEBUG.canSigStream()) {
    			printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"getInfo","remote sync finished with msg:" + sr_msg,0);
    		}
    	}
		
		if (response.get("claimed_pubkey_requested") != null) {
			Boolean bANNODE_PUBKEY_REQUESTED = JSON.getAsBoolean(response.get("claimed_pubkey_requested"));
			if (CDEBUG.canSigStream()) {
				if (bANNODE_PUBKEY_REQUESTED) {
					if (isConsoleDebug()) {
						printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP, streamdir.IN_SIGNAL, "getInfo", "peer has requested our pubkey", 0);
					}
				}
			}
			requested_our_pubKey++;
			if (requested_our_pubKey < 7) { //max how many times.
				logger.info("peer {} has requested our pubkey", getFrenlyOr());
				String mypbu = NetworkParametersAnneBase.getInstance().getNodePubKey();
				if (mypbu != null) {
					JsonObject signal = new JsonObject();
					signal.addProperty("claimed_pubkey", mypbu);
					this.setNextOutSignal(signal);
					JsonObject signal2 = new JsonObject();
					signal2.addProperty("claimed_pubkey", mypbu);
					this.setNextInRespSignal(signal2);
				}
			}
		}
		
    	
    	// The returned seconds are used only for the debug line below.
    	int bl_secs = eq.handleEQVars(response,requestType);
    	
		if (response.get("clocktime_audit_request_id") != null && response.get("clocktime_audit_ct") != null) {
			this.processClockTimeAuditResult(response,ts_start);
		}
    	
    	if (isConsoleDebug()) {
    		if (bl_secs > 0) {
    			printStreamMsg(streamdir.OUT, requestType, "we're blacklisted for " + bl_secs + " more secs",ts_start);
    		}
    	}
    	
    	if (response.get("get_future_top_blockid") != null && response.get("get_future_top_height") != null) {
			Long future_nid = Conversions.getAsLongFromJSON(response, "get_future_top_blockid");
			int future_height = JSON.getAsInt(response.get("get_future_top_height"));
			if (ANNE.getBlockchainProcessor().getLBC().validChain(future_height, future_nid)) {
				if (CDEBUG.canSigStream()) {
					printStreamMsgWithPane(CDEBUG.instance.signalsStreamJTP,streamdir.OUT_RESPONSE_SIGNAL,"getInfo","received headsup for get_future_top_blockid " + Conversions.getUnsignedString(future_nid.longValue()) + " at h=" + future_height + ".  Setting TODO",0);
				}
				addToDo(TODOS.GET_LIVE_TOP);
			}
    	}
	}
    
	/**
	 * Only responses without error or network_error are read. A missing annode_mode cools the peer
	 * off when PeerServlet.requiredSignal marks the request type as requiring it. Future tops are
	 * kept only above our height. The application field is read before version, because setVersion
	 * checks the network. Heights at or below the ghostnet start are not recorded.
	 */
	public void extractBasics (PeerImpl peer, JsonObject response, String requestType) {
    	if (response.get("error") == null) {
    		if (response.get("network_error") == null) {
    			if (response.get("annode_mode") != null) {
    				int their_annode_mode = JSON.getAsInt(response.get("annode_mode"));
    				peer.setAnnodeMode(their_annode_mode," from get getSignalx");
    			} else {
					if (PeerServlet.requiredSignal(requestType)) {
						peer.coolOff("missing annode mode in " + requestType );
					}
    			}
				if (response.get("future_height") != null) {
					int fh = JSON.getAsInt(response.get("future_height"));
					if (fh > ANNE.getHeight()) {
						if (response.get("future_top") != null) {
							Long futureTop = Conversions.getAsLongFromJSON(response,"future_top");
							peer.setFuture(fh, futureTop);
						}
				    	if (response.get("future_top_claimed_ss")!=null) {
				    		int claimed_solution_seconds = JSON.getAsInt(response.get("future_top_claimed_ss"));
				    		peer.setFutureTopClaimedSS(claimed_solution_seconds);
				    	}
				    }
				}
				
				if (response.get("application") != null) {
					peer.setNetwork(JSON.getAsString(response.get("application")));
				}
				if (response.get("version") != null) {
					peer.setVersion(JSON.getAsString(response.get("version")));
				}
				if (response.get("platform") != null) {
					peer.platform.set(JSON.getAsString(response.get("platform")));
				}
				if (response.get("shareNid") != null) {
					Boolean bshareNid = JSON.getAsBoolean(response.get("shareNid"));
					peer.shareNid.set(bshareNid);
				}
				if (response.get("antorProvider")!=null){
					Boolean bAntorProvider = JSON.getAsBoolean(response.get("antorProvider"));
					peer.setAntorProvider(bAntorProvider);
				}
				
				int peer_height = 0;
				if (response.get("blockchainHeight") != null) {
					peer_height = JSON.getAsInt(response.get("blockchainHeight"));
					if (response.get("last_block_id") != null) {
						Long last_block_id = Conversions.getAsLongFromJSON(response, "last_block_id");
						if (last_block_id != null && peer_height > ANNE.GHOSTNET_START_BLOCK) {
							peer.setLastKnownHeightAndBlock(peer_height, last_block_id, "extractbasics");
						}
					}
				}
				if (response.get("last_block_timestamp") != null) {
					int their_last_block_TS = JSON.getAsInt(response.get("last_block_timestamp"));
    				peer.setLastBlockTS(their_last_block_TS);
				}
			}
    	}
	}
	
	/**
	 * Walks the cause chain, so a socket error wrapped in runtime exceptions still counts.
	 */
	private boolean isConnectionException(Throwable e) {
		if (e instanceof UnknownHostException) {
			return true;
		}
		if (e instanceof SocketTimeoutException) {
			return true;
		}
		if (e instanceof SocketException) {
			return true;
		}
		if (e.getCause() == null) {
			return false;
		}
		return isConnectionException(e.getCause());
	}

	@Override
	public int compareTo(Peer o) {
		return 0;
		
	}

	public Boolean bFlashed = false;
	public Boolean hasBeenFlashed() {
		return bFlashed;
	}
	@Override
	public void connectAndExchangeInfo(int currentTime, Boolean unblacklistIfGood, Boolean hitmeback) {
        if (bSLEEPING) return;
        JsonObject jObj = (JsonObject) JSON.cloneJson(Peers.myPeerInfoRequestTor);
        jObj.addProperty("requestType", "getInfo");
        jObj.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
        if (hitmeback) {
        	if (bCONSOLEDEBUG) printStreamSysMsg(CDEBUG.ORANGE,"[SYS MSG]","","sending hitmeback signal");
    		jObj.addProperty("hitmeback", true); 
        }
        JsonObject response = this.send(jObj);
        if (response == null) {
        	if (bCONSOLEDEBUG) printStreamSysMsgWARN(CDEBUG.ORANGE,"[SYS MSG]","","TOR USER fail com on connectAndExchangeInfo");
        }
        if (response != null && response.get("error") == null && response.get("network_error") == null && response.get("status")!=null && response.get("status").getAsString().equals("bad")==false) {
            setNetwork(JSON.getAsString(response.get("application")));
            setVersion(JSON.getAsString(response.get("version")));
            platform.set(JSON.getAsString(response.get("platform")));
            int peer_height = 0;
            if (response.get("blockchainHeight") != null) {
                peer_height = JSON.getAsInt(response.get("blockchainHeight"));
                if (response.get("last_block_id") != null) {
                    Long last_block_id = Conversions.getAsLongFromJSON(response,"last_block_id");
                    if (last_block_id != null && peer_height > ANNE.GHOSTNET_START_BLOCK) {
                        setLastKnownHeightAndBlock(peer_height,last_block_id,"connectAneExchangeInfo");
                    }
                }
            }
            Boolean bshareNid = JSON.getAsBoolean(response.get("shareNid"));
            shareNid.set(bshareNid);
            if (response.get("antorProvider") != null) {
            	Boolean bAntorProvider = JSON.getAsBoolean(response.get("antorProvider"));
            	this.setAntorProvider(bAntorProvider);
            }
            
            setLastInUpdated(currentTime);
            if (unblacklistIfGood) {
                if (isBlacklisted()) {
                    unBlacklist(true);
                }
                if (isSleeping()) {
                    setSleeping(false, "connectAndExchangeInfo");
                }
            }
    	}
	}
	
	/**
	 * Guards against two audits at once. Clearing it also stops a running audit loop after its
	 * current page.
	 */
	public Boolean bDOINGFULLAUDIT = false;
	//airbag
	public void fullAuditGUIWindowClosed(){
		bDOINGFULLAUDIT = false;
	}
	private ArrayList<Integer> audit_ids = new ArrayList<Integer>();
	/**
	 * Stores the id once and ignores duplicates.
	 */
	public void setLastAuditId(Integer last_ai) {
		if (audit_ids.indexOf(last_ai) == -1) {
			audit_ids.add(last_ai);
		}
		printStreamSysMsg(CDEBUG.BLUE,"setLastAuditId","setting audit id",last_ai+"");
	}
	public Boolean hasAuditApproval(int audit_id) {
		if (audit_ids.indexOf(audit_id) != -1) return true;
		return false;
	}
	//after a audit
	public synchronized void resetNeuronAuditId(Integer audit_id) {
		if (audit_ids.size() == 0) return;
		if (audit_ids.contains(audit_id)) audit_ids.remove(audit_id);
		printStreamSysMsg(CDEBUG.BLUE,"resetNeuronAuditId","wiping audit id","audit over");
	}
	/**
	 * Clears the guard first, otherwise fullAudit would return at once.
	 */
	public void resumeAudit(FullNidAuditJF fna) {
		bDOINGFULLAUDIT = false;
		printStreamSysMsg(CDEBUG.BLUE,"resumeAudit","","");
		fullAudit(fna);
	}
	/**
	 * Properties queued for the next outgoing getInfo or getUnconfirmedTransactions; a later value
	 * for the same key overwrites an earlier one.
	 */
	public JsonObject next_out_signal = null;
	public void setNextOutSignal(JsonObject jo_next_signal) {
		if (next_out_signal == null) {
			next_out_signal = jo_next_signal;
		} else {
		    Set<Map.Entry<String, JsonElement>> properties = jo_next_signal.entrySet();
		    for (Map.Entry<String, JsonElement> property : properties) {
		    	next_out_signal.add(property.getKey(), property.getValue());
		    }
		}
	}
	
	/**
	 * One-shot: the queue is emptied after merging, so each signal goes out once.
	 */
	public void mergeNextOutSignal(JsonObject jo) {
		if (next_out_signal == null) return;
	    Set<Map.Entry<String, JsonElement>> properties = next_out_signal.entrySet();
	    for (Map.Entry<String, JsonElement> property : properties) {
	    	jo.add(property.getKey(), property.getValue());
	    }
	    next_out_signal = null;
	}
	
	/**
	 * Properties queued for the next response we give this peer; later keys overwrite earlier
	 * ones.
	 */
	public JsonObject next_in_resp_signal = null;
	public void setNextInRespSignal(JsonObject jo_next_signal) {
		if (next_in_resp_signal == null) {
			next_in_resp_signal = jo_next_signal;
		} else {
		    Set<Map.Entry<String, JsonElement>> properties = jo_next_signal.entrySet();
		    for (Map.Entry<String, JsonElement> property : properties) {
		    	next_in_resp_signal.add(property.getKey(), property.getValue());
		    	CDEBUG.printf2(CDEBUG.GREEN, "injecting next resp signal " + property.getKey(), CDEBUG.BLUE,getFrenlyOr());
		    }
		}
	}
	
	/**
	 * Copies the queued properties into the given object and clears the queue.
	 */
	public void mergeNextInRespSignal(JsonObject jo) {
		if (next_in_resp_signal == null) return;
	    Set<Map.Entry<String, JsonElement>> properties = next_in_resp_signal.entrySet();
	    for (Map.Entry<String, JsonElement> property : properties) {
	    	jo.add(property.getKey(), property.getValue());
	    	CDEBUG.printf4(CDEBUG.GREEN, "merging next resp signal", CDEBUG.YELLOW, property.getKey(), CDEBUG.YELLOW, property.getValue().getAsString(), CDEBUG.BLUE, getFrenlyOr());
	    }
	    next_in_resp_signal = null;
	}
	
	/**
	 * Pages through the peer's records 12000 at a time. Example: 30000 records give pages at
	 * offsets 0, 12000 and 24000; the last returns 6000 and ends the audit. Failed pages are
	 * retried after one second at the same offset, up to 10 times, before ending with an error
	 * recap. A peer that demands approval ends the audit at once with the window marked pending.
	 */
	public void fullAudit(FullNidAuditJF fna) {
		int RECORDS = 12000;
		if (bDOINGFULLAUDIT) return;
		bDOINGFULLAUDIT = true;
		JsonObject jObj = new JsonObject();
		jObj.addProperty("protocol", "A1");
		jObj.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
		jObj.addProperty("requestType", "getNidAudit");
		jObj.addProperty("offset", 0);
		if (fna.bSTARTFROMLASTGOOD) jObj.addProperty("start_height", fna.start_height);
		if (fna.neuron_audit_id != null) {
			jObj.addProperty("neuron_audit_id",fna.neuron_audit_id);
		}
		printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"requesting neurons from offset 0");
		JsonObject response = send(jObj);
		if (response != null && response.get("neuron_audit_wait_approval")!=null) {
			fna.setPendingApproval(true);
			bDOINGFULLAUDIT = false;
			printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"THIS USER MUST APPROVE OF THIS AUDIT FOR IT TO CONTINUE.  WE will await their response.  (TO DO, for now, sorry charlie)");
			return;
		}
		int errors = 0;
		int next_offset = 0;
		while (bDOINGFULLAUDIT) {
			if (response==null || response.get("error")!=null || response.get("network_error")!=null) {
				errors++;
				if (response != null && response.get("error")!=null) {
					System.out.println(JSON.getAsString(response.get("error")));
				}
				if (response != null && response.get("network_error")!=null) {
					System.out.println(JSON.getAsString(response.get("network_error")));
				}
				this.printStreamSysMsgWARN(CDEBUG.BLUE, "fullAudit", this.getFrenlyOr(), "network error");
				if (errors<=10) {
					try { Thread.sleep(1000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
					JsonObject jObj2 = (JsonObject) JSON.cloneJson(Peers.myPeerInfoRequestTor);
					if (fna.bSTARTFROMLASTGOOD) jObj2.addProperty("start_height", fna.start_height);
					jObj2.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
					jObj2.addProperty("requestType", "getNidAudit");
					jObj2.addProperty("offset", next_offset);
					if (fna.neuron_audit_id != null) jObj2.addProperty("neuron_audit_id",fna.neuron_audit_id);
					printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"(ryring again) requesting more neurons from offset " + next_offset);
					response = send(jObj2);
					continue;
				}
				printStreamSysMsgWARN(CDEBUG.BLUE, "fullAudit", this.getFrenlyOr(), "too many network errors, ending audit");
				fna.doFinalRecapError();
				updateFullAuditOver();
				break;
			}
			JsonArray neurons = JSON.getAsJsonArray(response.get("neurons"));
			printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"got back " + neurons.size() + " neurons");
			if (fna != null) {
				fna.processNeurons(neurons);
			}
			
			if (neurons.size() >= RECORDS) {
				next_offset = next_offset + RECORDS;
				System.out.println("next offset " + next_offset);
				JsonObject jObj2 = (JsonObject) JSON.cloneJson(Peers.myPeerInfoRequestTor);
				jObj2.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
				jObj2.addProperty("requestType", "getNidAudit");
				jObj2.addProperty("offset", next_offset);
				if (fna.neuron_audit_id != null) jObj2.addProperty("neuron_audit_id",fna.neuron_audit_id);
				printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"requesting more neurons from offset " + next_offset);
				response = send(jObj2);
			} else {
				
				///----------------- AUDIT OVER --------------//
				
				fna.doFinalRecap();
				
				updateFullAuditOver();
				
				// The closing request tells the peer how many nids it is missing, using the final
				// offset.
				JsonObject jObj2 = (JsonObject) JSON.cloneJson(Peers.myPeerInfoRequestTor);
				int count = fna.buildFinalAuditSignal(jObj2);
				jObj2.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
				jObj2.addProperty("requestType", "getNidAudit");
				jObj2.addProperty("offset", next_offset);
				printStreamSysMsg(CDEBUG.BLUE,"fullAudit",this.getFrenlyOr(),"sending frenly final signal about " + count + " nid(s) they are missing.");
				response = send(jObj2);
				break;
			}
		}
	}
	public void updateFullAuditOver() {
		bDOINGFULLAUDIT = false;
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
		pv.updateFullAuditOver();
	}
	/**
	 * Like the other update*GUI wrappers below, this returns quietly when no view is open.
	 */
	public void updateAnnodeModeGui (int am) {
		PeerView pv = getPeerView();
		if (pv == null) return;
		pv.refreshAnnodeMode(am);
	}
	public void updateStateInGUI (State state, String fromWhat) {
		PeerView pv = this.getPeerView();
		if (pv == null) return;
		pv.refreshIn(state, fromWhat);
	}
	public void updateStateOutGUI (State state, String fromWhat) {
		PeerView pv = this.getPeerView();
		if (pv == null) return;
		pv.refreshOut(state, fromWhat);
	}
	public void updateLastKnownCommonsGUI(int our_height, Long last_known_common_block_id, int last_known_common_height, int last_known_height, String debugWhere) {
		PeerView pv = this.getPeerView();
		if (pv == null) return;
		pv.updateLastKnownCommons(our_height, last_known_common_block_id, last_known_common_height, last_known_height,debugWhere);
	}
	/**
	 * Also passes whether Peers counts this peer as on our chain, next to both heights.
	 */
	public void updateLastHeightGUI(int height) {
		PeerView pv = this.getPeerView();
		if (pv == null) return;
		Boolean common = Peers.sameChain(this);
		pv.refreshLastKnownHeight(height,ANNE.getHeight(),common);
	}
	
	public void updateQualityGUI(TorAnalysis activeTORA) {
		PeerView pv = this.getPeerView();
		if (pv == null) return;
		pv.updateQuality(activeTORA);
	}
	public void updateTagsGUI (String tag, Color background, Color foreground) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateTags(tag,background,foreground);
	}
	public void updateSescSinceLastBlockGUI(int sslb) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateSecsSinceLastBlock(sslb);
	}
	public void updateVersionGUI(String v) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateVersion(v);
	}
	public void updateVersionOLDGUI(String v) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateVersionOLD(v);
	}
	public void updateSleepingGUI(Boolean isSleeping) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateSleeping(isSleeping);
	}
	public void udpateBlacklistedCoolGUI(Boolean isBlacklisted, String breason, Boolean isCooled, int cools, String creason) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.udpateBlacklistedCool(isBlacklisted,breason,isCooled,cools,creason);
	}
	public void updateClockDiffGUI(int ms) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateClockDiff(ms);
	}
	public void updateLastFullNidAuditGUI(LastFullNidAudit lfna) {
    	PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.updateLastFullNidAudit(lfna);
	}
	public void updateGGGUI(Boolean isGreen, String failReason) {
		PeerView pv = this.getPeerView();
    	if (pv == null) return;
    	pv.udateGreenGreen(isGreen, failReason);
	}
	
	/**
	 * The pref holds a whole percent, so "75" gives 0.75. A non-numeric value throws
	 * NumberFormatException.
	 */
	public void loadTrustWeight() {
		String trustalgo = GUI_PREFS.getPref(getAnnodeNidString() + "_trustalgo");
		if (trustalgo == null) return;
		int algoint = Integer.parseInt(trustalgo);
		algoWeight = algoint/100.0d;
	}
	public void setAlgoWeightFromSlider(int aw) {
        algoWeight = aw/100.0d;
	}
	/**
	 * Times each block id was asked for by this peer; forceClearPeer starts a new map.
	 */
	private HashMap<Long,Integer> getblock_hits = new HashMap<Long,Integer>();
	@Override
    public int askedForBlocks(long blockId, int block_cnt) {
		
		if (getblock_hits.get(blockId) != null) {
    		int hits = getblock_hits.get(blockId) + 1;
    		getblock_hits.put(blockId, hits);
    		return hits;
    	}
    	getblock_hits.put(blockId,1);
    	return 1;
	}
	
	/**
	 * Wraps the payload under "payload_jo" with protocol A3. The result is whatever send returns,
	 * including null when send stopped early.
	 */
	public JsonObject sendEcoms(JsonObject eJO) {
		logger.info("sendEcoms ECOMS from peerImpl for user {}", getFrenlyOr());
		JsonObject req = new JsonObject();
		req.addProperty("protocol", "A3");
		req.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
        req.addProperty("requestType", "ECOMS");
        req.add("payload_jo", eJO);
        JsonObject jo = this.send(req);
        if (jo==null) {
        	logger.info("(peerImpl.sendEcoms) return was null.  Intended, or failed com?");
        }
        return jo;
	}
	
	/**
	 * Same wrapper as sendEcoms for alt data; the response is not used.
	 */
	public void sendAltData(JsonObject JO) {
		JsonObject req = new JsonObject();
		req.addProperty("protocol", "A3");
		req.addProperty("annode_mode", ANNE.getBlockchainProcessor().ANNODE_MODE);
        req.addProperty("requestType", "sendAltData");
        req.add("payload_jo", JO);
        send(req);
	}
	
}
