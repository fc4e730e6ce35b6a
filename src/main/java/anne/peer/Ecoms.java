/*
 * Receives peer "ecom" requests, decrypts them with this node's keys and routes each by its
 * ecomtype string to handlers for swaps, ghost ledgers, cluster sync and mirroring, access tokens,
 * cable messages, mail relay and websocket forwarding. processRequest is the network entry point:
 * it checks the outer payload_jo, rejects redlisted senders, decrypts, resolves ecomtype, applies
 * the blacklist, then branches. processSameNodeEcom serves a subset of the same ecomtypes without
 * decryption, and proxyNewEcom picks it for a self peer or else encrypts and sends. Query handlers
 * check a ghost query token and return through encryptStandardBack. Signed user actions go through
 * verifySig. The constructor fills the static blacklist that both dispatchers read, so it must run
 * before either of them.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNELIVE.TranscodingCoordinator;
import anne.GHOSTNET.ADFSWAPS;
import anne.GHOSTNET.BootyAccessCache;
import anne.GHOSTNET.CableMsgReactions;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.GHOSTNET.GHOST_MIRROR;
import anne.GHOSTNET.GHOST_TOKEN;
import anne.GHOSTNET.GNODE;
import anne.GHOSTNET.GhostNetHandlers;
import anne.GHOSTNET.GhostTab;
import anne.GHOSTNET.GroupMsgHelper;
import anne.GHOSTNET.PendingGhostCmds;
import anne.GHOSTNET.SyncStatusWidget;
import anne.Helpers;
import anne.altdata.AltdataWebsocket;
import anne.external_data.AnneSmtpServer;
import anne.external_data.ChaindataWebsocket;
import anne.external_data.EncryptedSockets;
import anne.gui.amailHelper;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;
import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a peer request handler, so the peer servlet calls processRequest for each inbound
 * ecom. Apart from the pings map, the class keeps its state and handlers in static members, so
 * processSameNodeEcom and proxyNewEcom can be called without an instance.
 */
public final class Ecoms implements PeerServlet.PeerRequestHandler {

	public HashMap<String, String> pings = new HashMap<String, String>();

	/**
	 * The logger is created for GHOSTDBManager.class rather than for this class, so every message
	 * from these handlers appears under that logger's name in the logging configuration.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

	/**
	 * This category logger carries the websocket-forwarding messages from the WEBSOCKET_FWD and
	 * MISC_WEBSOCKET_FWD branches, kept apart from the general logger.
	 */
	static CategoryLoggerManager.CategoryLogger acLogger = NetworkParametersAnneBase.getACLogger();

	/**
	 * This category logger records only the mail paths, namely the AMAIL_FWD completion and the
	 * AMAIL_SEND_TO_MX results.
	 */
	static CategoryLoggerManager.CategoryLogger amailLogger = NetworkParametersAnneBase.getAMAILLogger();

    /**
     * The list is static, so every instance shares it and each new instance replaces it. Both
     * dispatchers match ecomtype against it with indexOf, which is an exact, case-sensitive
     * equality test. It stays null until the first instance is built.
     */
    private static List<String> ecom_blacklist = null;  // ecoms this node won't process
	
	Ecoms(){
		// The list is read from the API_FUNCTION_BL property each time an instance is constructed.
		// A property change therefore takes effect only for instances built after it.
		ecom_blacklist = ANNE.getPropertyService().getStringList(Props.API_FUNCTION_BL);
    }
	
	
	// handles ecoms addressed to this same annode (no decryption involved)
    public static JsonElement processSameNodeEcom(String ecomtype, JsonObject payload) {
        // The payload arrives unencrypted and is used as it stands. proxyNewEcom has already
        // written ecomtype into it. The blacklist check comes first, so a blacklisted type is
        // refused before any handler runs, exactly as on the remote path.
        logger.info("======== LOCAL ECOM: "+ecomtype+" ========");
        if(ecom_blacklist.indexOf(ecomtype)!=-1) 
            return JSON.bad("ECOM "+ecomtype+" is on ecom blacklist on this node.");
        
        // No sender is decrypted on this path, so this node's own nid stands in as the requesting
        // party when IOU_PAYOUT_REQUEST needs an origin for its PendingGhostCmds.
        String this_annode_nidlongstr = ANNE.annode_nidlongstr;
        
        // inline ecoms
        if(ecomtype.equals("ADF_SWAP_ACCEPT")) 
            return handleADFSwapAccept(payload);
        else if(ecomtype.equals("ADF_RECHECK_SWAP")) 
            return handleADFRecheckSwap(payload);
        else if(ecomtype.equals("SCATLERT")) 
            return handleScatlert(payload);
        else if(ecomtype.equals("ADF_SWAP_ALT_TXID")) {
            // On the remote path, the second and third arguments are the envelope sender's nid and
            // from_pubkey. Here they come from the payload's fo_take_nid_to_credit and fo_pubkey.
            // Gson's get returns null for an absent key, so getAsString then throws, which makes
            // both fields mandatory locally.
            String fo_take_nid_to_credit = payload.get("fo_take_nid_to_credit").getAsString();
            String fo_pubkey = payload.get("fo_pubkey").getAsString();
            return handleSWapAltTXID(payload, fo_take_nid_to_credit, fo_pubkey);
        }

        else if(ecomtype.equals("ADF_SWAPS_GET_ALL")) {
            logger.info("ecomtype ADF_SWAPS_GET_ALL");
            return handleADFSwapsGetAll(payload);
        }
        // only reachable from the same annode
        else if(ecomtype.equals("ADF_SWAPS_GET_ALL_ADMIN")) {
            logger.info("ecomtype ADF_SWAPS_GET_ALL_ADMIN");
            // Only the presence of the admin key is tested here. The check of whether the
            // requester's nid may list every swap happens inside handleADFSwapsGetAll_admin, after
            // token validation.
            if(!Helpers.jsonExists(payload, "admin"))
                return JSON.bad("ADF_SWAPS_GET_ALL_ADMIN needs to have admin=true set");
            return handleADFSwapsGetAll_admin(payload);
        }
        else if(ecomtype.equals("ADF_SWAPS_GET_MIDMANNE_STATUS")) 
            return handleGetMidmanneStatus(payload);

        else if(ecomtype.equals("ADF_SWAPS_BECOME_MIDMANNE"))
            return handleBecomeMidamanne(payload);
        
        else if(ecomtype.equals("ADF_SWAPS_GET_MIDMANNE_TEAM"))
            return handleGetMidmanneTeam(payload);

        else if(ecomtype.equals("GHOST_LEDGER_CREDIT_OTHER")) 
            return handleGhostLedgerCreditOther(payload);
        
        else if(ecomtype.equals("GHOST_LEDGER_SYNC_ACCT")) {
            // Syncing an account needs a remote sender's nid and from_pubkey to encrypt the reply.
            // The same-node path has neither, so this type is refused outright.
            return JSON.wrong("Same node GHOST_LEDGER_SYNC_ACCT don't make sense.");
        }
        else if(ecomtype.equals("IOU_PAYOUT_REQUEST")) 
            return (JsonObject) handleIOUPayoutRequest(this_annode_nidlongstr, payload);
        
        
        else if(ecomtype.equals("BASED_TYPING_SIGNAL"))
            return (JsonObject) handleBasedTypingSignal(payload);
        
        else if(ecomtype.equals("GET_PEER_INFO")) {
            logger.info("GET_PEER_INFO (local re-route, same annode) ....");
            // The undecrypted payload goes straight to the same peer-info builder that the remote
            // path calls with its decrypted body.
            return GhostNetHandlers.getPeerInfo(payload);
        }

        else if(ecomtype.equals("GHOST_TOKEN_REQUEST")) {
            logger.info("ecomtype GHOST_TOKEN_REQUEST (same node request)");
            // A local token request must name both desired_ep and token_type. Only query tokens
            // and plain ghost-file download tokens are served here. The ants download type is
            // handled only on the remote path.
            if(payload.get("desired_ep")==null)
                return JSON.bad("Must have desired_ep in GHOST_TOKEN_REQUEST");
            if(payload.get("token_type")==null)
                return JSON.bad("Must have token_type in GHOST_TOKEN_REQUEST");
            String desired_ep = payload.get("desired_ep").getAsString();
            String token_type = payload.get("token_type").getAsString();
            // QUERY tokens handling is common between external and local
            if(token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY.getLabel())) 
                return handleGhostNetQuery(token_type, desired_ep, payload);
            
            else if(token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTFILE_DL.getLabel())) 
                return handleGhostFileDLRequest(payload, desired_ep);
            
            // Any other token type falls out of the two tests above and is refused with a wrong
            // reply naming the type.
            return JSON.wrong("unhandled processSameNodeEcom GHOST_TOKEN_REQUEST "+token_type);
        } 
        
        else if(ecomtype.equals("CABLE_MSG_STATUS_UPDATE")) {
            // This branch shares one handler with the remote path. That handler repeats the
            // cable-id audit and the signature check even for same-node calls.
            return handleCableMsgStatusUpdate(payload);
        }
        else {
            logger.info("local ecom {} not handled in processLocal", ecomtype);
            // Anything not matched above, including types only the remote path knows such as
            // ECABLES, ends here with a wrong reply.
            return JSON.wrong("Unhandled processLocal ECOM "+ecomtype);
        }
	}

    /**
     * Entry point for every inbound ecom. Validation runs in this order: payload_jo presence,
     * ping, proxy-fwd, sender nid, redlist, decryption, ecomtype, blacklist. Each failure returns
     * at once, so later checks never see a rejected request.
     */
    @Override
	public JsonElement processRequest(JsonObject request, Peer peer) {
		logger.info("======== ECOMS INBOUND ========"); 
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        // The peer may be null. When one is given, its outbound state is marked CONNECTED before
        // any content is checked.
        if (peer != null) peer.setOutState(Peer.State.CONNECTED, "ECOM", "ecom", 0L);
        // The inbound counter is bumped before validation, so requests that are later rejected are
        // counted too.
        NetworkParametersAnneBase.getInstance().metaGoodIn();
        
        // get/verify the payload
        if(request.get("payload_jo")==null) {
            logger.warn("must have payload_jo se");
            return JSON.bad("must have payload_jo set");
        }
        
        // for internal ANNODE communication, ping is always in the clear
        if(request.get("ping")!=null) {
            logger.info("ping is good");
            return  JSON.good("ping is good");
        }
        
        JsonObject payload_jo = request.get("payload_jo").getAsJsonObject();
        // proxy-fwd is answered from cleartext fields of payload_jo. It skips the
        // encrypted_by_nid, redlist and decryption steps entirely.
        if(payload_jo.get("signalType")!=null) {
            if(payload_jo.get("signalType").getAsString().equals("proxy-fwd")) {
                logger.info("prox-fwd signal type");
                return __proxyfwd_bipass__(payload_jo);
            }
                
        }
        
        String encrypted_by_nidlongstr = null;
        // The sender's nid string is required. It is converted with Conversions.getSignedLong for
        // the redlist lookup, and the string form is kept for cluster lookups and reply routing
        // below.
        if(payload_jo.get("encrypted_by_nid")==null) {
            logger.warn("must have encrypted_by_nid set");
            return JSON.bad("must have encrypted_by_nid set");
        }
        else  
            encrypted_by_nidlongstr = payload_jo.get("encrypted_by_nid").getAsString();
        Long encrypted_by_nid = Conversions.getSignedLong(encrypted_by_nidlongstr);
        // Redlisted senders are refused before the cost of decryption.
        if(ANNE.getBlockchainProcessor().isRedlistedNid(encrypted_by_nid)) {
            logger.warn("this nid is redlisted");
            return JSON.bad("this nid is redlisted");
        }

        // decrypt payload contents
        JsonObject decrypted = npab.decryptJSONObj(payload_jo);
        if(decrypted==null) {
            logger.warn("decryption failed in Ecom");
            System.out.println("decryption failed in Ecom");
            return JSON.bad("decryption failed in Ecom");
        }
        
        // process ECOM
        String ecomtype = null;
        // The ecomtype inside the decrypted body takes precedence. Only when it is absent is the
        // outer payload_jo consulted. For example, with no inner ecomtype and an outer ecomtype of
        // SCATLERT, dispatch uses SCATLERT.
        if(decrypted.get("ecomtype")==null) {
            if(!payload_jo.has("ecomtype"))
                return JSON.bad("must have ecomtype inside of ecom outter payload_jo");
            ecomtype = payload_jo.get("ecomtype").getAsString();
        }
        else
            ecomtype = decrypted.get("ecomtype").getAsString();
        // The blacklist is applied only after ecomtype is resolved from either place, so an
        // outer-only type is filtered the same way.
        if(ecom_blacklist.indexOf(ecomtype)!=-1) 
            return JSON.bad("ECOM "+ecomtype+" is on ecom blacklist on this node.");
        logger.info("payload_jo received for ecom "+ecomtype);
        
        // Each branch below either returns or falls through to the second if-chain further down.
        // Branches that read fields with get(...).getAs... throw when the field is absent, unless
        // a presence test precedes the read.
        if(ecomtype.equals("GET_PEER_INFO")) {
            logger.info("GET_PEER_INFO....");
            return GhostNetHandlers.getPeerInfo(decrypted);
        }
        else if(ecomtype.equals("SCATLERT"))
            // if it's processed it's going out as a chain-data-scatlert websocket event
            return handleScatlert(decrypted);

        else if(ecomtype.equals("ADF_SWAPS_GET_MIDMANNE")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAPS_GET_MIDMANNE");
            return JSON.bad("NOT IMPLEMENTED YET, need to get midmanne goodies");
        }
        else if(ecomtype.equals("ADF_SWAPS_GET_MIDMANNE_STATUS")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAPS_GET_MIDMANNE_STATUS");
            // The midmanne query branches do not use the envelope sender. Each handler checks the
            // X_REQUESTOR_NID, X_GHOST_TOKEN and X_GHOST_SIG fields carried inside the decrypted
            // body.
            return handleGetMidmanneStatus(decrypted);
        }
        else if(ecomtype.equals("ADF_SWAPS_BECOME_MIDMANNE")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAPS_BECOME_MIDMANNE");
            return handleBecomeMidamanne(decrypted);
        }
        else if(ecomtype.equals("ADF_SWAPS_GET_MIDMANNE_TEAM")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAPS_GET_MIDMANNE_TEAM");
            return handleGetMidmanneTeam(decrypted);
        }
        
        else if(ecomtype.equals("ADF_SWAPS_GET_ALL")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAPS_GET_ALL");
            return handleADFSwapsGetAll(decrypted);
        }
        
        else if(ecomtype.equals("ADF_SWAP_ACCEPT")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAP_ACCEPT");
            return handleADFSwapAccept(decrypted);
        }
        
        else if(ecomtype.equals("ADF_RECHECK_SWAP")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_RECHECK_SWAP");
            return handleADFRecheckSwap(decrypted);
        }
            
        
        else if(ecomtype.equals("GHOST_LEDGER_SYNC_ACCT")) {
            // from_pubkey is read from the outer envelope, not from the decrypted body. The
            // handler uses it as the key to encrypt the ledger reply back to the sender.
            String from_pubkey = payload_jo.get("from_pubkey").getAsString();
            return handleGhostLedgerSyncAcct(decrypted, encrypted_by_nidlongstr, from_pubkey);
        }
        
        
        else if(ecomtype.equals("ADF_SWAP_ALT_TXID")) {
            NetworkParametersAnneBase.ADFLOG("inbound ADF_SWAP_ALT_TXID");
            String from_pubkey = payload_jo.get("from_pubkey").getAsString();
            // The envelope sender and its from_pubkey become the reply target, unless the
            // decrypted body carries both fo_take_nid_to_credit and fo_pubkey.
            return handleSWapAltTXID(decrypted, encrypted_by_nidlongstr, from_pubkey);
        }
        
        else if(ecomtype.equals("AMAIL_FWD")) {
            System.out.println("AMAIL_FWD");
            
             // The mail helper receives the raw request, the decrypted body and the signed sender
             // nid, and its result is returned unchanged.
             JsonElement rez = amailHelper.handleAMAIL_FWD(request, decrypted, encrypted_by_nid);
            amailLogger.info("handleAMAIL_FWD completed");
            return rez;
        }

        else if(ecomtype.equals("GHOST_PAYMENT_AUTH_SIG")) {
            logger.info("GHOST_PAYMENT_AUTH_S!G inbound");
            try {
                PendingGhostCmds PGCs = null;
                // no cluster syncing is done here
                return ANNE.getGhostM().they_gave_us_a_manual_signed_square_up(PGCs, decrypted);
            } catch (SQLException e) {
                return JSON.bad("ghost-ledger sql error");
            }
        }
        
        else if(ecomtype.equals("GHOST_CLUSTER_SLEEP")) { 
            // The envelope sender's nid is what identifies which cluster member is going to sleep.
            // The handler's result is not used, and the reply is always good.
            GHOST_CLUSTER.handleClusterSleep(encrypted_by_nidlongstr, decrypted);
            return JSON.good("sleep received");
        }
        
        else if(ecomtype.equals("GHOST_CLUSTER_WAKEUP")) {
            // As with sleep, the wakeup is keyed only by the envelope sender's nid, and the reply
            // is always good.
            GHOST_CLUSTER.handleClusterWakeup(encrypted_by_nidlongstr);
            return JSON.good("wakeup received");
        }
        
        else if(ecomtype.equals("GHOST_LEDGER_CREDIT_OTHER")) {
            // This inline copy of handleGhostLedgerCreditOther refuses a credit unless the account
            // already exists in this node's ghost ledger. Only then is the credit applied.
            String account_nidlonsstr = decrypted.get("account_nid").getAsString();
            Long account_nid = Conversions.getSignedLong(account_nidlonsstr);
            
            try {
                Boolean we_have_this = ANNE.getGhostM().accountExists(account_nid);
                if(!we_have_this) 
                    return JSON.bad("We don't sync this ledger!!");
            } catch (SQLException e) {
                e.printStackTrace();
                return JSON.bad("SQL error in accountExists check");
            }
            
            try {
                return ANNE.getGhostM().we_receiveAGhostCredit(decrypted);
            } catch (SQLException e) {
                e.printStackTrace();
                return JSON.bad("SQL error in we_receiveAGhostCredit check");
            }
        }
        
        else if(ecomtype.equals("GHOST_CLUSTER_SYNC")) {
            logger.info("GHOST_CLUSTER_SYNC received from: {}", encrypted_by_nidlongstr);
            try {
                // The cluster map is keyed by nid string, so only nodes already configured as
                // cluster members get past this lookup.
                GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
                if (requestingGnode == null) {
                    SyncStatusWidget widget = SyncStatusWidget.getInstance();
                    // The widget log entry and the warning are written only when a
                    // SyncStatusWidget instance exists. The unknown-node reply is returned either
                    // way.
                    if (widget != null) {
                        widget.addLogEntry("sync from uknown node "+encrypted_by_nidlongstr);
                        logger.warn("GHOST_CLUSTER_SYNC from unknown node: {}", encrypted_by_nidlongstr);
                    }
                    return JSON.bad("Unknown cluster node");
                }
                // The broad catch turns any failure, including a failed cast or a missing field
                // inside the sync handler, into a bad reply that carries the exception message.
                return (JsonObject) GHOST_CLUSTER.handleClusterSync(requestingGnode, decrypted);
                
            } catch (Exception e) {
                logger.error("Error processing GHOST_CLUSTER_SYNC: " + e.getMessage());
                return JSON.bad("Cluster sync failed: " + e.getMessage());
            }
        }
        
        else if(ecomtype.equals("CLUSTER_SYNC_BOOTUP")) {
            logger.info("CLUSTER_SYNC_BOOTUP received from: {}", encrypted_by_nidlongstr);
            try {
                GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
                if (requestingGnode == null) {
                    logger.warn("CLUSTER_SYNC_BOOTUP from unknown node: {}", encrypted_by_nidlongstr);
                    return JSON.bad("Unknown cluster node");
                }
                return GHOST_CLUSTER.handleBootupSyncRequest_inbound(requestingGnode, decrypted);
            } catch (Exception e) {
                logger.error("Error processing CLUSTER_SYNC_BOOTUP: " + e.getMessage());
                return JSON.bad("Cluster sync failed: " + e.getMessage());
            }
        }
        
        else if(ecomtype.equals("CLUSTER_SYNC_BOOTUP_LEDGER")) {
            logger.info("CLUSTER_SYNC_BOOTUP_LEDGER received from: {}", encrypted_by_nidlongstr);
            try {
                GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
                if (requestingGnode == null) {
                    logger.warn("CLUSTER_SYNC_BOOTUP_LEDGER from unknown node: {}", encrypted_by_nidlongstr);
                    return JSON.bad("Unknown cluster node");
                }
                // Every requested ledger nid is checked against the requesting node's access, and
                // the first denial aborts the whole request. If nids_we_need is absent, the
                // exception is caught below and reported as a failed ledger sync.
                JsonArray requestedNids = decrypted.get("nids_we_need").getAsJsonArray();
                for (JsonElement nidElem : requestedNids) {
                    String nid = nidElem.getAsString();
                    if (!requestingGnode.hasAccessToLedger(nid)) {
                        logger.warn("Node {} requested access to ledger {} but doesn't have permission", 
                            encrypted_by_nidlongstr, nid);
                        return JSON.bad("Access denied for ledger: " + nid);
                    }
                }
                return GHOST_CLUSTER.handleBootupLedgerSyncRequest_inbound(requestingGnode, decrypted);
            } catch (Exception e) {
                logger.error("Error processing CLUSTER_SYNC_BOOTUP_LEDGER: " + e.getMessage());
                return JSON.bad("Cluster ledger sync failed: " + e.getMessage());
            }
        }
        
        else if(ecomtype.equals("CLUSTER_MIRROR_FETCH_FILE")) {
            // The four mirror ecomtypes share this membership gate. They have no try block, so an
            // exception from a mirror handler reaches this method's caller.
            GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
            if (requestingGnode == null) {
                 logger.warn("a GNODE not in your config tried to do a CLUSTER_MIRROR_FETCH_FILE");
                 return JSON.bad("a GNODE not in your config tried to do a CLUSTER_MIRROR_FETCH_FILE");
            }
            return GHOST_MIRROR.handleMirrorFetchFile_inbound(requestingGnode, decrypted);
        }

        else if(ecomtype.equals("CLUSTER_MIRROR_PUSH")) {
            GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
            if (requestingGnode == null) {
                 logger.warn("a GNODE not in your config tried to do a CLUSTER_MIRROR_PUSH");
                 return JSON.bad("a GNODE not in your config tried to do a CLUSTER_MIRROR_FETCH_FILE");
            }
            return GHOST_MIRROR.handleMirrorPush_inbound(requestingGnode, decrypted);
        }
        
        else if(ecomtype.equals("CLUSTER_MIRROR_PROBE")) {
            GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
            if (requestingGnode == null) {
                 logger.warn("a GNODE not in your config tried to do a CLUSTER_MIRROR_PROBE");
                 return JSON.bad("a GNODE not in your config tried to do a CLUSTER_MIRROR_FETCH_FILE");
            }
            return GHOST_MIRROR.handleMirrorProbe_inbound(requestingGnode, decrypted);
        }
        
        else if(ecomtype.equals("CLUSTER_MIRROR_RESTORE")) {
            GNODE requestingGnode = GHOST_CLUSTER.clusters.get(encrypted_by_nidlongstr);
            if (requestingGnode == null) {
                 logger.warn("a GNODE not in your config tried to do a CLUSTER_MIRROR_RESTORE");
                 return JSON.bad("a GNODE not in your config tried to do a CLUSTER_MIRROR_FETCH_FILE");
            }
            return GHOST_MIRROR.handleMirrorRestore_inbound(requestingGnode, decrypted);
        }
        
        else if(ecomtype.equals("IOU_PAYOUT_REQUEST")) 
            return (JsonObject) handleIOUPayoutRequest(encrypted_by_nidlongstr, decrypted);

        else if(ecomtype.equals("MANUAL_SQUARE_UP_REQUEST")) {
            // The seven fields are checked in a fixed order, and the first one absent ends the
            // request with its own message.
            logger.info("ECOM M@NUAL_SQUARE_UP_REQUEST inbound");
            
            if(decrypted.get("ghost_txid")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have ghost_txid");
                return JSON.bad("must have ghost_txid");
            }
            String ghost_txid = decrypted.get("ghost_txid").getAsString();
            
            if(decrypted.get("account_nid")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have account_nid");
                return JSON.bad("must have account_nid");
            }
            String account_nid_longstr = decrypted.get("account_nid").getAsString();
            
            if(decrypted.get("annies_requested")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have annies_requested");
                return JSON.bad("must have annies_requested in M@NUAL_SQUARE_UP_REQUEST");
            }
            Long annies_requested = decrypted.get("annies_requested").getAsLong();
            // A requested amount below GhostTab.MIN_SQUARE_UP_ANNIES is refused. An amount exactly
            // equal to it passes.
            if(annies_requested < GhostTab.MIN_SQUARE_UP_ANNIES)
                return JSON.bad("annies requested must be atleast "+GhostTab.MIN_SQUARE_UP_ANNIES+" to warrant a square up.");
            
            if(decrypted.get("requesting_nid")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have requesting_nid");
                return JSON.bad("must have tab_peer_nid M@NUAL_SQUARE_UP_REQUEST");
            }
            String requesting_nid_longstr = decrypted.get("requesting_nid").getAsString();
            
            if(decrypted.get("requesting_pubkey")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have requesting_pubkey");
                return JSON.bad("Must have requesting_pubkey in M@NUAL_SQUARE_UP_REQUEST");
            }
            String requesting_nid_pubkey = decrypted.get("requesting_pubkey").getAsString();
            
            if(decrypted.get("ACTION_SIG")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have ACTION_SIG");
                return JSON.bad("Must have ACTION_SIG in M@NUAL_SQUARE_UP_REQUEST");
            }
            String ACTION_SIG = decrypted.get("ACTION_SIG").getAsString();
            
            if(decrypted.get("fundings_nonce")==null) {
                logger.warn("ECOM M@NUAL_SQUARE_UP_REQUEST must have fundings_nonce");
                return JSON.bad("Must have fundings_nonce in M@NUAL_SQUARE_UP_REQUEST");
            }
            int fundings_nonce = decrypted.get("fundings_nonce").getAsInt();
            
            // gnodes should pass these along so this ledger doesn't go unsynced in your cluster
            try {
                // getAccountNids returns the tab's nids, and the entries at index 0 and 1 are
                // tested in order. If either ledger is syncable, a PendingGhostCmds is built with
                // the envelope sender's nid, so commands recorded during the square-up can be
                // pushed to the cluster.
                long[]  nids = ANNE.getGhostM().getAccountNids(Conversions.getSignedLong(account_nid_longstr));
                try {
                    PendingGhostCmds PGCs = null;
                    if (GHOST_CLUSTER.isSyncableLedger(Conversions.getUnsignedString(nids[0]))) {
                        PGCs = new PendingGhostCmds(encrypted_by_nidlongstr);
                    } else if (GHOST_CLUSTER.isSyncableLedger(Conversions.getUnsignedString(nids[1]))) {
                        PGCs = new PendingGhostCmds(encrypted_by_nidlongstr);
                    }
                    JsonObject retJo = ANNE.getGhostM().squareUpRequest_inbound(PGCs, ghost_txid, requesting_nid_longstr, requesting_nid_pubkey, account_nid_longstr, annies_requested, ACTION_SIG, fundings_nonce, nids);
                    // Cluster sync is sent only when commands were recorded for the requesting
                    // nid. It goes out asynchronously, and the square-up reply does not wait for
                    // it.
                    if(PGCs!=null && PGCs.hasPendings(requesting_nid_longstr)) 
                        GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER", PGCs.pending_ghost_cmds, PGCs.skip_this_node_nidlongstr);
                    return retJo;
                } catch (SQLException e) {
                    // Both the inner and the outer SQLException produce the same reply, so the
                    // caller cannot tell whether the nid lookup or the square-up itself failed.
                    return JSON.bad("ghost-ledger sql error");
                }
            } catch (SQLException e) {
                return JSON.bad("ghost-ledger sql error");
            }  
        }
        else if(ecomtype.equals("GHOST_TOKEN_REQUEST")) {  
            logger.info("ecomtype GHOST_TOKEN_REQUEST (external request)"); 
            if(decrypted.get("desired_ep")==null)  {          
            	logger.info("bad, desired_ep missing");
                return JSON.bad("Must have desired_ep in GHOST_TOKEN_REQUEST");
            }
            if(decrypted.get("token_type")==null) {   
            	logger.info("bad, token_type missing");
                return JSON.bad("Must have token_type in GHOST_TOKEN_REQUEST");
            }
            String desired_ep = decrypted.get("desired_ep").getAsString();
            String token_type = decrypted.get("token_type").getAsString();
            logger.info("desired_ep {}, token_type {}", desired_ep, token_type);
            // Plain ghost-file tokens use the shared handler. The ants variant below repeats that
            // flow inline, adding a total_ants requirement and using a different token
            // constructor.
            if(token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTFILE_DL.getLabel()))
                return handleGhostFileDLRequest(decrypted, desired_ep);

            else if(token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTFILE_ANTS_DL.getLabel())) {
                // Ants downloads must also target ghostFileServlet, so a token for any other
                // endpoint is never issued here.
                if(!desired_ep.equals("ghostFileServlet")) 
                    return JSON.bad("ghost files with ants go through the ghostFileServlet");
                if(decrypted.get("file_nid")==null) 
                    return JSON.bad("must have file_nid");
                else {
                    String file_nid_longstr = decrypted.get("file_nid").getAsString();
                    // we grant the ant token to THE PERSON THAT CAN GET TO THE FILE_NID
                    if(decrypted.get("recipient_nid")==null)
                        return JSON.bad("Must have recipient_nid in GHOST_TOKEN_REQUEST");
                    String recipient_nid_longstr = decrypted.get("recipient_nid").getAsString();
                    if(decrypted.get("recipient_pubkey")==null)
                        return JSON.bad("Must have recipient_pubkey in GHOST_TOKEN_REQUEST");
                    String recipient_pubkey = decrypted.get("recipient_pubkey").getAsString();
                    // Access is judged for the recipient nid named in the request, not for the
                    // envelope sender. The token is therefore granted to whoever can reach the
                    // file.
                    Boolean bHAS_GHOST_ACCESS = GHOST_TOKEN.verifyGhostFileAccess(file_nid_longstr, recipient_nid_longstr);
                    if(bHAS_GHOST_ACCESS) {
                        if(decrypted.get("total_ants")==null) 
                            return JSON.bad("MUST INCLUDE TOTAL ANTS IF USING GHOST-ANTS");
                        // total_ants is demanded only after access is confirmed, so a denied user
                        // gets the access error rather than this one.
                        int total_ants = decrypted.get("total_ants").getAsInt();
                        // NOW GENERATE THE TOKEN TO GRANT ACCESS FOR DOWNLOAD
                        GHOST_TOKEN gt = GHOST_TOKEN.add_ant_download_token(desired_ep, file_nid_longstr, recipient_nid_longstr, recipient_pubkey, total_ants);
                        JsonObject tokenjo = gt.getJO();
                        JsonObject resp = new JsonObject();
                        resp.addProperty("status", "good");
                        resp.add("token", tokenjo);
                        // ENCRYPT FOR THE PERSON DOWNLOADING
                        try {
                            // The reply is encrypted for the public key stored in the new token,
                            // obtained from gt.getPubkey. The envelope fields match those of
                            // encryptStandardBack.
                            byte[] joinerPublicKeyBytes =  gt.getPubkey();
                            EncryptedMessage em = npab.encryptJSONObj_JAVA_to_JS(resp, joinerPublicKeyBytes);
                           if(em != null) {
                               JsonObject response = new JsonObject();
                               response.addProperty("encrypted", true);
                               response.addProperty("data_string", Conversions.bytesToHex(em.getData()));
                               response.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
                               response.addProperty("from_pubkey", npab.getNodePubKey());
                               response.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
                               response.addProperty("for_pubkey", Conversions.bytesToHex(joinerPublicKeyBytes));
                               response.addProperty("encrypted_for_nid", recipient_nid_longstr);
                               return response;
                               
                           }
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                        
                        // process usermap as needed
                        if(decrypted.get("host_annode_nid")!=null) 
                            Helpers.extractUserMap_fromEcom(decrypted, recipient_nid_longstr);
                        return resp;
                    }
                    else {
                        // A denial logs both nids and returns a bad reply without creating any
                        // token.
                        logger.warn("user tried to get GHOST TOKEN they didn't have access to gettings file_nid: {} user_nid: {}", file_nid_longstr, recipient_nid_longstr);
                        return JSON.bad("no GHOST ACCESS for "+recipient_nid_longstr+" in "+file_nid_longstr);
                    }
                }
            }
            
            else if(token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY.getLabel())) 
                return handleGhostNetQuery(token_type, desired_ep, decrypted);

            else {
                // Any other token type is refused, although the message names desired_ep rather
                // than the type.
                logger.warn("unhandled desired_ep "+desired_ep+" in GHOST_TOKEN_REQUEST");
                return JSON.bad("unhandled desired_ep "+desired_ep+" in GHOST_TOKEN_REQUEST");
            }
        } 
        else if (ecomtype.equals("GROUP_CABLES_SYNC")) {
            try {
                // Group cable sync probes and fetches are delegated unchanged. Only SQLException
                // is turned into a bad reply.
                return GroupMsgHelper.handleGroupCablesSyncProbe(decrypted);
            }
            catch(SQLException e) {
                e.printStackTrace();
                return JSON.bad("error in ecomtype GROUP_CABLES_SYNC");
            }
        }
        else if (ecomtype.equals("GROUP_CABLES_SYNC_FETCH")) {
            try {
                return GroupMsgHelper.handleGroupCablesSyncFetch(decrypted);
            }
            catch(SQLException e) {
                e.printStackTrace();
                return JSON.bad("error in ecomtype GROUP_CABLES_SYNC_FETCH");
            }
        }

        else if(ecomtype.equals("WEBSOCKET_FWD")) {
            logger.info("--------------- WEBSOCKET_FWD RECEIVED -----------");
            acLogger.info("WEBSOCKET_FWD - forwarding to local WebSocket");
        	logger.info("RECEIVING WEBSOCKET_FWD :: ECOM encrypted by nid {}", encrypted_by_nidlongstr);
        	 
        	// targetNid is required and names the local user who should receive the signal.
        	String inner_targetNidLongStr = null;
        	if(decrypted.get("targetNid")!=null) {
        		inner_targetNidLongStr = decrypted.get("targetNid").getAsString();
        		logger.info("RECEIVING WEBSOCKET_FWD :: ECOM inner_targetNid {}", inner_targetNidLongStr);
        	}
        	else {
        		logger.warn("WEBSOCKET_FWD missing targetNid");
        		return  JSON.bad("missing targetNid");
        	}
        	
	       // signalData must be a JSON object. getAsJsonObject throws if the field holds any other
	       // kind of value.
	       JsonObject signalData = null;
	       if(decrypted.get("signalData")!=null) 
	           signalData = decrypted.get("signalData").getAsJsonObject();
	       else {  
	           acLogger.warn("WEBSOCKET_FWD missing signalData");
	           return JSON.bad("missing signalData");
	       }
        	
           logger.warn("fwd websocket (local on this node) via sendVideoESignal to targetNid {}", inner_targetNidLongStr);
           Long innerTargetNid = Conversions.getSignedLong(inner_targetNidLongStr);
           // With the force flag set to true, sendVideoESignal is told to deliver only through
           // sockets on this node. The good reply says nothing about whether delivery happened.
           Boolean bFORCE_SOCKET_ON_THIS_NODE_ONLY = true;
           EncryptedSockets.sendVideoESignal(signalData, innerTargetNid, bFORCE_SOCKET_ON_THIS_NODE_ONLY, "ECOM WEBSOCKET_FWD decrypted, send to user!");
           return JSON.good();
        }
        
        else if (ecomtype.equals("AMAIL_SEND_TO_MX")) {
            
            // email_data is the whole raw MIME message in Base64. Decoding throws
            // IllegalArgumentException on bad input, and that lands in no catch block here.
            String emailBase64 = decrypted.get("email_data").getAsString();
            byte[] emailData = Base64.getDecoder().decode(emailBase64);
                        
            Properties props = new Properties();
            // Mail is handed to an SMTP server on localhost at the configured outbound port. The
            // session also announces the configured mail.smtp.localhost name.
            props.put("mail.smtp.host", "localhost");
            props.put("mail.smtp.port", ANNE.getPropertyService().getInt(Props.SMTP_OUTBOUND_PORT));
            props.put("mail.smtp.localhost", ANNE.getPropertyService().getString(Props.SMTP_MAIL_LOCALHOST));
            
            Session session = Session.getInstance(props);
            
            try {
                // The MIME bytes are parsed into a message, and only the first From address is
                // examined.
                MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(emailData));

                // Extract domain from the From address (should already be correct domain)
                String fromAddress = message.getFrom()[0].toString();
                // For a From value such as "Name <user@host>", the text between the angle brackets
                // is taken, giving user@host, and the domain is everything after the @, giving
                // host. With no @, indexOf gives -1 and the whole address is used.
                String email = fromAddress;
                if (fromAddress.contains("<") && fromAddress.contains(">"))
                    email = fromAddress.substring(fromAddress.indexOf("<") + 1, fromAddress.indexOf(">"));
                String domain = email.substring(email.indexOf("@") + 1);
                
                // Safety check - we should be the MX for this domain
                boolean canSendDirectly = AnneSmtpServer.isAcceptedDomain(domain);
                
                // The relay refuses domains that AnneSmtpServer does not accept, so only mail from
                // domains this node serves leaves through it.
                if (!canSendDirectly) {
                    amailLogger.error("WE ARE NOT THE MX FOR "+domain+". SOMEONE SENT US THE WRONG ECOM!");
                    return JSON.bad("WE ARE NOT THE MX FOR "+domain+". SOMEONE SENT US THE WRONG ECOM!");
                }

                // Add Message-ID for proper email threading and to satisfy strict mail servers
                message.setHeader("Message-ID", "<" + System.currentTimeMillis() + "." + UUID.randomUUID().toString() + "@" + domain + ">");
                
                // Send through the local SMTP server
                Transport transport = session.getTransport("smtp");
                // The finally block closes the transport even when sendMessage throws. The
                // exception then reaches the outer catch and becomes a bad reply that carries its
                // message.
                try {
                    transport.connect();
                    transport.sendMessage(message, message.getAllRecipients());
                } finally {
                    transport.close();
                }
                amailLogger.info("amail sent");
                return JSON.good();
              
            }
            catch(Exception e ) {
                e.printStackTrace();
                return JSON.bad("problem with amail send: "+e.getMessage());
            }
        }
        
        else if(ecomtype.equals("DSCVRY")) {
            
            System.out.println("WE HAVE DSCVRY RETURN!!!");
            // A discovery needs DSCVRY, a node nid under nid_of_node or annode_nid (read with
            // getCamelAlt), adid and sighex_proof. Each absence returns its own bad reply before
            // anything is published.
            if(decrypted.get("DSCVRY")==null)
                return JSON.bad("must have DSCVRY set");
            String DSCVRY_nidlongstr = decrypted.get("DSCVRY").getAsString();
            System.out.println("DSCVRY (the nid we discovered!):"+DSCVRY_nidlongstr);
            String nid_of_node = Helpers.getCamelAlt(decrypted, "nid_of_node","annode_nid");
            if(nid_of_node==null) 
                return JSON.bad("must have nid_of_node/annode_nid set");
            System.out.println("the nid_of_node they use:"+nid_of_node);;
            
            if(decrypted.get("adid")==null)
                return JSON.bad("must have adid set");
            String adid = decrypted.get("adid").getAsString();
            
            if(decrypted.get("sighex_proof")==null) 
                return JSON.bad("must have sighex_proof for discovery to be vetted");
            String sighex_proof = decrypted.get("sighex_proof").getAsString();
            
            // The whole decrypted discovery is first published as altdata under ANNODE_SERVICES
            // with the current annode mode. It is then recorded with its proof through
            // npab.getAD().addAnswer.
            AltdataWebsocket.publishAltData(adid, "ANNODE_SERVICES", "DSCVRY", decrypted, ANNE.getBlockchainProcessor().getANNODEMODE(), null);
            
            logger.info("ADD DISCOVERY TO THIS ANNODE FOR user {} nid_of_node {}", DSCVRY_nidlongstr, nid_of_node);
            npab.getAD().addAnswer(DSCVRY_nidlongstr, nid_of_node, sighex_proof);
            return JSON.good();
        }
        
        else if(ecomtype.equals("BASED_TYPING_SIGNAL"))
            return handleBasedTypingSignal(decrypted);
        
        else if(ecomtype.equals("CABLE_STATUS_REACTION")) {
            logger.info("CABL3_STATUS_REACTION processing");
            // Seven fields are checked in order, and each absence returns a wrong reply. The cable
            // id must match the user/recipient pair before the signature is even read.
            if(!Helpers.jsonExists(decrypted, "cable_id")) {
                logger.warn("(CABL3_STATUS_REACTION) missing cable_id");
                return JSON.wrong("(CABL3_STATUS_REACTION) must have a cable_id here");
            }
            String cable_id = decrypted.get("cable_id").getAsString();
            
            if(!Helpers.jsonExists(decrypted, "reaction_id")) {
                logger.warn("(CABL3_STATUS_REACTION)missing reaction_id");
                return JSON.wrong("(CABL3_STATUS_REACTION)must have a reaction_id here");
            }
            String reaction_id = decrypted.get("reaction_id").getAsString();
            
            if(!Helpers.jsonExists(decrypted, "cable_msg_id")) {
                logger.warn("(CABL3_STATUS_REACTION)missing cable_msg_id");
                return JSON.wrong("(CABL3_STATUS_REACTION)must have a cable_msg_id here");
            }
            Long cable_msg_id = decrypted.get("cable_msg_id").getAsLong();
            
            if(!Helpers.jsonExists(decrypted, "reaction_value")) {
                logger.warn("(CABL3_STATUS_REACTION)missing reaction_value");
                return JSON.wrong("(CABL3_STATUS_REACTION)must have a reaction_value here");
            }
            String reaction_value = decrypted.get("reaction_value").getAsString();
            
            if(!Helpers.jsonExists(decrypted, "created_at")) {
                logger.warn("(CABL3_STATUS_REACTION)missing created_at");
                return JSON.wrong("(CABL3_STATUS_REACTION)must have a reaction_value here");
            }
            Long created_at = decrypted.get("created_at").getAsLong();
            
            if(!Helpers.jsonExists(decrypted, "user_nid")) {
                logger.warn("(CABL3_STATUS_REACTION)missing user_nid");
                return JSON.wrong("(CABL3_STATUS_REACTION)must have a user_nid here");
            }
            
            // this is the reactor in here
            String user_nidlongstr = decrypted.get("user_nid").getAsString();

            if(!Helpers.jsonExists(decrypted, "recipient_nid")) {
                logger.warn("(CABL3_STATUS_REACTION)missing recipient_nid");
                return JSON.wrong("(CABL3_STATUS_REACTION) must have a recipient_nid here");
            }
            String recipient_nidlongstr = decrypted.get("recipient_nid").getAsString();

            // audit it.  the user/recipient pair must produce the claimed cable id
            String audit_cable_id = GHOSTDBManager.getDMCableId(user_nidlongstr, recipient_nidlongstr);
            // getDMCableId recomputes the id from the two nids, so a sender cannot attach a
            // reaction to a cable it is not part of.
            if(!audit_cable_id.equals(cable_id)) {
                logger.warn("(CABL3_STATUS_REACTION)This user/recipient pairing doesn't produce that cable id");
                return JSON.wrong("(CABL3_STATUS_REACTION)This user/recipient pairing doesn't produce that cable id");
            }

            if(!Helpers.jsonExists(decrypted, "second_signature")) {
                logger.warn("(CABL3_STATUS_REACTION) missing second_signature");
                return JSON.wrong("(CABL3_STATUS_REACTION) must have a signature here");
            }
            String signature = decrypted.get("second_signature").getAsString();
            
            // The signed text binds the message id and the reaction value. For example, message 42
            // with reaction_value like gives CABLE_MSG_REACTION::42::like. reaction_id, created_at
            // and action are not covered by the signature.
            String messageToVerify = "CABLE_MSG_REACTION::"+cable_msg_id+"::"+reaction_value;
            Long userNid = Conversions.getSignedLong(user_nidlongstr);
            String manualPassedPubKey = null;
            if(Helpers.jsonExists(decrypted, "manualPassedPubKey"))
                manualPassedPubKey = decrypted.get("manualPassedPubKey").getAsString(); 
            // The reactor's on-chain key is used when the account exists. Otherwise
            // manualPassedPubKey counts only if it derives to the same nid.
            boolean validSig = verifySig(messageToVerify, signature, userNid, manualPassedPubKey);
            if(!validSig) {
                logger.warn("(CABL3_STATUS_REACTION) invalid signature for verification msg: {}", messageToVerify);
                return JSON.wrong("invalid sig");
            }
        
            try {
                // action is optional and defaults to the empty string before the reaction row is
                // inserted.
                String action = "";
                if(Helpers.jsonExists(decrypted, "action"))
                    action = decrypted.get("action").getAsString();
                return CableMsgReactions.insertIncomingReaction(cable_id, recipient_nidlongstr, cable_msg_id, user_nidlongstr, reaction_value, reaction_id, action, created_at);
            }
            catch (SQLException e) {
                e.printStackTrace();
                logger.warn("(CABL3_STATUS_REACTION) sql problem");
                return JSON.bad("sql problem");
            }
        }
        
        else if(ecomtype.equals("CABLE_MSG_STATUS_UPDATE"))  {
            // Status updates are logged to the BALOG channel and then handled by the same routine
            // the same-node path uses.
            NetworkParametersAnneBase.BALOG("(CABLE_MSG_STATUS_UPDATE) inbound");
            return handleCableMsgStatusUpdate(decrypted);
        }
        
        else if(ecomtype.equals("ECABLES")) {
        	System.out.println("ecables inbound");
        	logger.info("ecables inbound");
        	// this had better be a normal cable msg
        	JsonObject signalData = decrypted.get("signalData")==null ? null : decrypted.get("signalData").getAsJsonObject();
        	if(signalData==null) {
        		System.out.println("ooop, no signal data!");
        		logger.warn("no signal data in the ecable, cannot be delivered");
        		JsonObject response = new JsonObject();
        		response.addProperty("status", "bad");
        		response.addProperty("reason", "no signalData, cannot deliver.");
        		logger.info("no signalData, cannot deliver. (we can't receive it)");
        		return response;
        	}
        	
            if(signalData.get("cable_msg_type")==null) {
            	logger.info("cable_msg_type must be provided. (we can't process it)");
            	return JSON.bad("cable_msg_type must be provided");
            }
            String cable_msg_type = JSON.getAsString(signalData.get("cable_msg_type"));
        	
            // cable_msg_type is lowercased before comparison, so DM_MSG and dm_msg are treated
            // alike.
            cable_msg_type = cable_msg_type.toLowerCase();
            
        	if(cable_msg_type.equals("dm_msg") || cable_msg_type.equals("video_msg")) {
            	logger.info("!!! processing inbound CABLE "+cable_msg_type);
                // The lowercased type is written back as signalType so the recipient's socket sees
                // a normalized type.
                signalData.addProperty("signalType", cable_msg_type);
                // construct the msg so we can save/insert into DB and pass along as needed
                if(!signalData.has("cable_msg_id")) {
                	logger.warn("cable_msg_id must be provided. (we can't process it)");
                	return JSON.bad("cable_msg_id must be provided");
                }
                
                // cable_msg_id is required here because the message is stored under the
                // sender-chosen id rather than a newly generated one.
                Long cable_msg_id = JSON.getAsLong(signalData.get("cable_msg_id"));
                if(signalData.get("cable_id")==null) {
                	logger.warn("cable_id must be provided. (we can't process it)");
                	return JSON.bad("cable_id must be provided");
                }
                String cable_id = JSON.getAsString(signalData.get("cable_id"));
                
                // reply_to_id is optional and is read loosely with getWildJsonLong, defaulting to
                // null.
                Long reply_to_id = null;
                if(signalData.get("reply_to_id")!=null)
                	reply_to_id = Helpers.getWildJsonLong(signalData, "reply_to_id",null);

                
                // The sender's nid may arrive as senderNid or sender_nid. It is used both for the
                // block check and as the stored sender.
                String senderNidLongstr = Helpers.getCamelAlt(signalData,"senderNid","sender_nid");
                
                if(signalData.get("cable_msg_subtype")==null) {
                	logger.warn("cable_msg_subtype must be provided. (we can't process it)");
                	return JSON.bad("cable_msg_subtype must be provided");
                }
                String cable_msg_subtype = JSON.getAsString(signalData.get("cable_msg_subtype"));
                logger.info("cable_msg_subtype {}", cable_msg_subtype);

                if(signalData.get("recipient_nid") == null) {
                	logger.warn("recipient_nid must be provided. (we can't process it)");
                	return JSON.bad("recipientNid must be provided");
                }
                String recipient_nid_longstr = JSON.getAsString(signalData.get("recipient_nid"));
                
                Long recipient_nid = Conversions.getSignedLong(recipient_nid_longstr);
                Long senderNid = Conversions.getSignedLong(senderNidLongstr);
                // A null cache entry means no block list is known for the recipient, so delivery
                // continues.
                BootyAccessCache.BootyAccess recipientAccess = 
                        BootyAccessCache.getUser(recipient_nid);
                
                // The message is refused when the recipient's blocked_dm_nids contains the sender.
                if(recipientAccess != null && recipientAccess.blocked_dm_nids.contains(senderNid))
                    return JSON.bad("this user is not acceping DMS");
                
                // -- now get the actual contents of the cable itself
                if(signalData.get("data_string") == null) {
                	logger.warn("data_string must be provided. (we can't process it)");
                	return JSON.bad("data_string must be provided");
                }
                String data_string = JSON.getAsString(signalData.get("data_string"));
                if(signalData.get("nonce_string") == null) {
                	logger.warn("nonce_string must be provided. (we can't process it)");
                	return JSON.bad("nonce_string must be provided");
                }
                String nonce_string = JSON.getAsString(signalData.get("nonce_string"));
                
                // The message is stored with status DELIVERED and a timestamp in seconds elapsed
                // since the chain's epoch.
                Boolean inserted = false;
                try {
                    int sse = ANNE.getBlockchainProcessor().getSecondsElaspsedSinceEpoch();
					inserted = ANNE.getGhostM().insertCableMsgWithId(cable_msg_id, cable_id, reply_to_id, senderNidLongstr, recipient_nid_longstr, cable_msg_type, cable_msg_subtype, data_string, nonce_string, sse , "DELIVERED");
					logger.info("!!! insert new cable cable_msg_id:"+cable_msg_id+" status:"+inserted);
                    
					// The socket push happens only after a successful insert, so a recipient never
					// sees a message that failed to persist.
					if(inserted) {
		                // strip fields the recipient's socket doesn't need
		                if(signalData.has("counter"))
		                    signalData.remove("counter");
		                if(signalData.has("action"))
		                    signalData.remove("action");
		                if(signalData.has("signature"))
		                    signalData.remove("signature");
		                if(signalData.has("user_nid"))
		                    signalData.remove("user_nid");
		                if(signalData.has("annode_mode"))
		                    signalData.remove("annode_mode");
		                
		                // The stripped signal is pushed on the recipient's db-cable-updates
		                // channel, with the cable type in the description text.
		                EncryptedSockets.sendPrivateESignal(signalData, recipient_nid,"db-cable-updates", "ecom "+cable_msg_type);
					}
					else {
                        return JSON.bad("insert error");
                    }
					   
                } catch (SQLException e) {
                    e.printStackTrace();
                    return JSON.bad("insert error w/ catch (see logs)");
                }
                // if we're here, everything is handled
                JsonObject response = new JsonObject();
                // The sender learns of delivery from cable_msg_status, not from a status field.
                response.addProperty("cable_msg_status", "DELIVERED");
                return response;
        	}
        	else if (cable_msg_type.equals("ecable-feedback")) {
        		// This branch only logs. Control then reaches the second if-chain below, which
        		// returns the unhandled-ecomtype reply for ECABLES.
        		logger.info("ecable-feedback deprecated, THESE ARE NO LONGER HANDLED HERE");
        	}
            else {
            	logger.info("UNHANDLED CABLE MSG TYPE {}",cable_msg_type);
            	return JSON.bad("unhandled cable msg type "+cable_msg_type);
            }
        }
        else if(ecomtype.equals("ECOM_ADN")) {
        }
        
        
        // This separate chain is reached only by branches above that did not return, namely
        // ECOM_ADN and the ecable-feedback case of ECABLES. Any ecomtype that matches neither test
        // here gets the unhandled-ecomtype reply.
        if(ecomtype.equals("MISC_WEBSOCKET_FWD")) {
            logger.info("--------------- MISC_WEBSOCKET_FWD RECEIVED -----------");
            acLogger.info("MISC_WEBSOCKET_FWD - forwarding to local WebSocket");
            logger.info("RECEIVING MISC_WEBSOCKET_FWD :: ECOM encrypted by nid {}", encrypted_by_nidlongstr);
             
            // This branch checks targetNid and signalData the same way as WEBSOCKET_FWD. After
            // that it reaches the final good reply at the end of the method.
            String inner_targetNidLongStr = null;
            if(decrypted.get("targetNid")!=null) {
                inner_targetNidLongStr = decrypted.get("targetNid").getAsString();
                logger.info("RECEIVING MISC_WEBSOCKET_FWD :: ECOM inner_targetNid {}", inner_targetNidLongStr);
            }
            else {
                logger.warn("MISC_WEBSOCKET_FWD missing targetNid");
                return  JSON.bad("missing targetNid");
            }
            
           JsonObject signalData = null;
           if(decrypted.get("signalData")!=null) 
               signalData = decrypted.get("signalData").getAsJsonObject();
           else {  
               acLogger.warn("MISC_WEBSOCKET_FWD missing signalData");
               return JSON.bad("missing signalData");
           }
            
           logger.warn("fwd websocket (local on this node) via sendVideoESignal to targetNid {}", inner_targetNidLongStr);
           Long innerTargetNid = Conversions.getSignedLong(inner_targetNidLongStr);
            
        } else if (ecomtype.equals("TRANSCODE_SEGMENT")) {
	            // Extract the necessary data from the request
	            int segmentId = decrypted.get("segmentId").getAsInt();
	            // The segment arrives as Base64 WebM data with a segment id and a coordinator nid.
	            // After transcodeWebMtoHLS runs, the method ends with the final good reply.
	            String base64WebmData = decrypted.get("webmData").getAsString();
	            byte[] webmData = Base64.getDecoder().decode(base64WebmData);
	            String return_nid = decrypted.get("coordinator_nid").getAsString();
	
	            // Process the WebM data and generate HLS segments
	            TranscodingCoordinator.transcodeWebMtoHLS(webmData);
	
	            System.out.println("TODO, SEND BACK TO COORDINATOR NID");
	
	        } else {
            return JSON.bad("unhandled ecomtype '"+ecomtype+"'");
        }

        // Only the MISC_WEBSOCKET_FWD and TRANSCODE_SEGMENT branches reach this line.
        return JSON.good();
    }

    /**
     * Shared by both dispatchers for GHOSTFILE_DL. It requires the ghostFileServlet endpoint and
     * file_nid, recipient_nid and recipient_pubkey, checks that the recipient can reach the file,
     * and issues a download token bound to that recipient and key.
     */
    private static JsonElement handleGhostFileDLRequest(JsonObject decrypted, String desired_ep) {
        if(!desired_ep.equals("ghostFileServlet")) 
            return JSON.bad("ghost files go through the ghostFileServlet");
        if(decrypted.get("file_nid")==null) 
            return JSON.bad("must have file_nid");
        else {
            String file_nid_longstr = decrypted.get("file_nid").getAsString();
            // we grant the token to THE PERSON THAT CAN GET TO THE FILE_NID
            if(decrypted.get("recipient_nid")==null)
                return JSON.bad("Must have recipient_nid in GHOST_TOKEN_REQUEST");
            String recipient_nid_longstr = decrypted.get("recipient_nid").getAsString();
            if(decrypted.get("recipient_pubkey")==null)
                return JSON.bad("Must have recipient_pubkey in GHOST_TOKEN_REQUEST");
            String recipient_pubkey = decrypted.get("recipient_pubkey").getAsString();
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            // Access is checked for the named recipient nid, not for whoever sent the request.
            Boolean bHAS_GHOST_ACCESS = GHOST_TOKEN.verifyGhostFileAccess(file_nid_longstr, recipient_nid_longstr);
            if(bHAS_GHOST_ACCESS) {
                // NOW GENERATE THE TOKEN TO GRANT ACCESS FOR DOWNLOAD
                GHOST_TOKEN gt = GHOST_TOKEN.add_ghostfile_dl(desired_ep, file_nid_longstr, recipient_nid_longstr, recipient_pubkey);
                JsonObject tokenjo = gt.getJO();
                JsonObject resp = new JsonObject();
                resp.addProperty("status", "good");
                resp.add("token", tokenjo);
                // ENCRYPT FOR THE PERSON DOWNLOADING
                try {
                    // The token response is encrypted for the token's stored public key. If that
                    // throws or returns null, the plaintext resp is returned after the optional
                    // user-map extraction.
                    byte[] joinerPublicKeyBytes =  gt.getPubkey();
                    EncryptedMessage em = npab.encryptJSONObj_JAVA_to_JS(resp, joinerPublicKeyBytes);
                   if(em != null) {
                       JsonObject response = new JsonObject();
                       response.addProperty("encrypted", true);
                       response.addProperty("data_string", Conversions.bytesToHex(em.getData()));
                       response.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
                       response.addProperty("from_pubkey", npab.getNodePubKey());
                       response.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
                       response.addProperty("for_pubkey", Conversions.bytesToHex(joinerPublicKeyBytes));
                       response.addProperty("encrypted_for_nid", recipient_nid_longstr);
                       return response;
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
                // process usermap as needed
                if(decrypted.get("host_annode_nid")!=null) 
                    Helpers.extractUserMap_fromEcom(decrypted, recipient_nid_longstr);
                return resp;
            }
            else {
                logger.warn("user tried to get GHOST TOKEN they didn't have access to gettings file_nid: {} user_nid: {}", file_nid_longstr, recipient_nid_longstr);
                return JSON.bad("no GHOST ACCESS for "+recipient_nid_longstr+" in "+file_nid_longstr);
            }
        }
        
    }

    /**
     * Handles four request modes, chosen by flags: audit returns information, while batch, delete
     * and a plain status change alter stored state. Every mode must match the cable id against the
     * user/recipient pair and carry a valid second_signature from user_nid.
     */
    private static JsonElement handleCableMsgStatusUpdate(JsonObject decrypted) {
        if(!Helpers.jsonExists(decrypted, "cable_id")) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a cable_id here");
            return JSON.wrong("must have a cable_id here");
        }
        String cable_id = decrypted.get("cable_id").getAsString();

        // when you do a batch, you need these two to OR out here
        Long cable_msg_id = null;
        // cable_msg_id may be absent only when batch is set. In batch mode it stays null and the
        // ids come from cable_msg_ids.
        if(!Helpers.jsonExists(decrypted, "cable_msg_id"))  {
            if(!Helpers.jsonExists(decrypted, "batch")) {
                NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a cable_msg_id here (if no batch=true specified)");
                return JSON.wrong("must have a cable_msg_id here (if no batch=true specified)");
            }
        }
        else
            cable_msg_id = decrypted.get("cable_msg_id").getAsLong();
        
        JsonArray cable_msg_ids = null;
        // Batch mode requires a cable_msg_ids array. Its non-null value later selects the batch
        // update.
        if(Helpers.jsonExists(decrypted, "batch")) {
            if(!Helpers.jsonExists(decrypted, "cable_msg_ids")) {
                NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a cable_msg_ids here (batch mode)");
                return JSON.wrong("must have a cable_msg_ids here (batch mode)");
            }  
            cable_msg_ids = decrypted.get("cable_msg_ids").getAsJsonArray();
        }
        
        if(!Helpers.jsonExists(decrypted, "cable_msg_status")) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a cable_msg_status here");
            return JSON.wrong("must have a cable_msg_status here");
        }
        String cable_msg_status = decrypted.get("cable_msg_status").getAsString();
        

        if(!Helpers.jsonExists(decrypted, "user_nid")) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a user_nid here");
            return JSON.wrong("must have a user_nid here");
        }
        
        String user_nidlongstr = decrypted.get("user_nid").getAsString();

        if(!Helpers.jsonExists(decrypted, "recipient_nid")) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a recipient_nid here");
            return JSON.wrong("must have a recipient_nid here");
        }
        String recipient_nidlongstr = decrypted.get("recipient_nid").getAsString();

        // audit it.  we verify incoming requests at the absolute end point even if same node
        String audit_cable_id = GHOSTDBManager.getDMCableId(user_nidlongstr, recipient_nidlongstr);
        // The cable id is recomputed from the pair, so a signer cannot change statuses on a cable
        // that does not belong to their pair.
        if(!audit_cable_id.equals(cable_id)) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) This user/recipient pairing doesn't produce that cable id");
            return JSON.wrong("This user/recipient pairing doesn't produce that cable id");
        }

        if(!Helpers.jsonExists(decrypted, "second_signature")) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) must have a signature here");
            return JSON.wrong("must have a signature here");
        }
        String second_signature = decrypted.get("second_signature").getAsString();
        
        // The signed text depends on which flag is present, tested in the order audit, batch,
        // delete. For example, id 7 with status READ gives CABLE_MSG_STATUS_UPDATE::7::READ, and
        // batch on cable c gives CABLE_MSG_STATUS_UPDATE::c::batch. Concatenation writes an absent
        // id as null.
        String messageToVerify = "";
        Boolean bREQUEST_INFO = false;
        // we make sure to specify if we want info or if we want to change a status
        if(Helpers.jsonExists(decrypted, "audit")) {
            // audits must be done specific to a cable_msg_id....you can't audit an entire batch at once
                messageToVerify = "CABLE_MSG_STATUS_UPDATE::"+cable_msg_id+"::audit";
                bREQUEST_INFO = true;
        }
        // so this switch can be for the purpose of status change
        else if(Helpers.jsonExists(decrypted, "batch")) {
            messageToVerify = "CABLE_MSG_STATUS_UPDATE::"+cable_id+"::batch";  
            bREQUEST_INFO = false;  // a batch is considered more like a bulk status update.
        }
        else if(Helpers.jsonExists(decrypted, "delete")) {
            // The signed text depends on the delete key. The action below instead branches on
            // whether cable_msg_status equals DELETE.
            messageToVerify = "CABLE_MSG_STATUS_UPDATE::"+cable_msg_id+"::DELETE";
            bREQUEST_INFO = false;                
        }
        else {
            messageToVerify = "CABLE_MSG_STATUS_UPDATE::"+cable_msg_id+"::"+cable_msg_status;
        }
            

        // VERIFY THE SIGNATURE IN TWO PLACES (at the ends it's important to verify, middle layers are potentially unreliable)
        Long userNid = Conversions.getSignedLong(user_nidlongstr);
        String manualPassedPubKey = null;
        if(Helpers.jsonExists(decrypted, "manualPassedPubKey"))
            manualPassedPubKey = decrypted.get("manualPassedPubKey").getAsString(); 
        // The on-chain key of user_nid is used when it exists. Otherwise a manual key counts only
        // if it derives to that same nid.
        boolean validSig = verifySig(messageToVerify, second_signature, userNid, manualPassedPubKey);
        if(!validSig) {
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) invalid sig");
            return JSON.wrong("invalid sig");
        }
    
        boolean bSAME_NODE = false;
        try {
            // Only the audit flag sets bREQUEST_INFO, which returns the audit result. Otherwise
            // the order is: batch when cable_msg_ids was read, then a DELETE status, then a single
            // status update driven by the whole decrypted object.
            if(!bREQUEST_INFO) {
                
                if(cable_msg_ids != null) {
                    NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) attempting batch update of READ statuses on receiving end.");
                    Boolean bSAME_ANNODE = false;
                    ANNE.getGhostM().updateCableMsgStatus_read_batch(decrypted, bSAME_ANNODE);
                }
                else if (cable_msg_status.equals("DELETE")) {
                    NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) attempting DELETE on receiving end for cable_msg_id "+cable_msg_id);
                    ANNE.getGhostM().deleteCableMsg(user_nidlongstr, cable_msg_id, recipient_nidlongstr, bSAME_NODE, null);
                }
                else {
                    ANNE.getGhostM().updateCableMsgStatus(decrypted, bSAME_NODE);
                   
                }
                return JSON.good();
            }
            else
                return CableMsgReactions.auditCableMsg(cable_msg_id);
        }
        catch (SQLException e) {
            e.printStackTrace();
            NetworkParametersAnneBase.BALOG("(handleC@bleMsgStatusUpdate) sql problem");
            return JSON.bad("sql problem");
        }
    }

    /**
     * Checks seven fields, then works like the square-up flow. It finds the tab's nids, creates a
     * PendingGhostCmds owned by the given origin nid when either ledger is syncable, runs the
     * payout, and syncs any commands recorded for the requester.
     */
    private static JsonElement handleIOUPayoutRequest(String encrypted_by_nidlongstr, JsonObject decrypted) {
		logger.info("ECOM IOU_PAYOUT_REQUEST inbound");
		
		if(decrypted.get("ghost_txid")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have ghost_txid");
			return JSON.bad("must have ghost_txid");
		}
		String ghost_txid = decrypted.get("ghost_txid").getAsString();
		
		if(decrypted.get("account_nid")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have account_nid");
			return JSON.bad("must have account_nid");
		}
		String account_nid_longstr = decrypted.get("account_nid").getAsString();
		
		if(decrypted.get("annies_requested")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have annies_requested");
			return JSON.bad("must have annies_requested in I0U_PAYOUT_REQUEST");
		}
		
		// Unlike the square-up request, no minimum amount is enforced on this path.
		Long annies_requested = decrypted.get("annies_requested").getAsLong();
		
		
		if(decrypted.get("requesting_nid")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have requesting_nid");
			return JSON.bad("must have tab_peer_nid I0U_PAYOUT_REQUEST");
		}
		String requesting_nid_longstr = decrypted.get("requesting_nid").getAsString();
		
		if(decrypted.get("requesting_pubkey")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have requesting_pubkey");
			return JSON.bad("Must have requesting_pubkey in I0U_PAYOUT_REQUEST");
		}
		String requesting_pubkey = decrypted.get("requesting_pubkey").getAsString();
		
		if(decrypted.get("ACTION_SIG")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have ACTION_SIG");
			return JSON.bad("Must have ACTION_SIG in I0U_PAYOUT_REQUEST");
		}
		String ACTION_SIG = decrypted.get("ACTION_SIG").getAsString();
		
		if(decrypted.get("bal_other")==null) {
			logger.warn("ECOM I0U_PAYOUT_REQUEST must have fundings_nonce");
			return JSON.bad("Must have fundings_nonce in I0U_PAYOUT_REQUEST");
		}
		int bal_other = decrypted.get("bal_other").getAsInt();
		
		try {
			long[]  nids = ANNE.getGhostM().getAccountNids(Conversions.getSignedLong(account_nid_longstr));
			try {
			    PendingGhostCmds PGCs = null;
			    
			    // Index 0 is tested before index 1. Either one being syncable creates the same
			    // PendingGhostCmds, so the order only affects which test succeeds.
			    if(GHOST_CLUSTER.isSyncableLedger(Conversions.getUnsignedString(nids[0]))) 
                    PGCs = new PendingGhostCmds(encrypted_by_nidlongstr);
                else if(GHOST_CLUSTER.isSyncableLedger(Conversions.getUnsignedString(nids[1])))
                    PGCs = new PendingGhostCmds(encrypted_by_nidlongstr);
			    
				JsonObject retJo = ANNE.getGhostM().iou_payout_req_inbound(PGCs,ghost_txid, requesting_nid_longstr, requesting_pubkey,account_nid_longstr, annies_requested, ACTION_SIG, bal_other, nids);
				
				// Recorded commands are pushed to the cluster asynchronously, and the payout reply
				// is returned without waiting for them.
				if(PGCs!=null && PGCs.hasPendings(requesting_nid_longstr)) 
			           GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER", PGCs.pending_ghost_cmds, PGCs.skip_this_node_nidlongstr);
				return retJo;
			} catch (SQLException e) {
				return JSON.bad("ghost-ledger sql error");
			}	
		} catch (SQLException e) {
			return JSON.bad("ghost-ledger sql error");
		}    
		
	}

    
	/// returns normal encrypted return against taking back a token that can be verified by signature.
	private static JsonElement handleGhostNetQuery(String token_type, String desired_ep, JsonObject decrypted) {
	    // Issues query tokens, which the X_GHOST_TOKEN handlers later validate against the
	    // endpoint label Ecoms and the same ecom name. A token is issued only for one of five ADF
	    // swap query ecoms, and the reply is encrypted for the token's key.
	    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

	    if(!desired_ep.equals("Ecoms")) {
			logger.warn("desired ep must be ecoms in a ghostNetQuery");
			return JSON.bad("desired ep must be ecoms in a ghostNetQuery");
		}
		if(decrypted.get("requested_ecom")==null) {
			logger.warn("must have requested_ecom in handleGhostNetQuery");
			return JSON.bad("must have requested_ecom  in handleGhostNetQuery");
		}
		
		// Uppercasing and trimming normalize the request. For example, " adf_swaps_get_all "
		// becomes ADF_SWAPS_GET_ALL. trim removes only characters at or below U+0020, so
		// zero-width characters and non-breaking spaces survive and make the match fail.
		String requested_ecom = decrypted.get("requested_ecom").getAsString().toUpperCase().trim();
		logger.info("handleGhostNetQuery tt {}, desired_ep {} requested_ecom {}", token_type, desired_ep, requested_ecom); 
		if(!requested_ecom.equals("ADF_SWAPS_GET_MIDMANNE_STATUS") && 
               !requested_ecom.equals("ADF_SWAPS_BECOME_MIDMANNE") && 
               !requested_ecom.equals("ADF_SWAPS_GET_MIDMANNE_TEAM") &&
               !requested_ecom.equals("ADF_SWAPS_GET_ALL")  &&
               !requested_ecom.equals("ADF_SWAPS_GET_ALL_ADMIN") ) {
		   
		    // When the match fails, the name is scanned with debugString so hidden characters show
		    // up in the log as a warning. The request is refused either way.
		    String testString = debugString(requested_ecom);
		    if(testString.contains("[INVISIBLE]"))
		        logger.warn("INVISIBLE CHAR PROBLEM!!!!");
			return JSON.bad("unhandled requested ECOM "+requested_ecom+" in query GHOST TOKEN request.");
		}
		String recipient_nid_longstr = decrypted.get("recipient_nid").getAsString();
		if(decrypted.get("recipient_pubkey")==null)
			return JSON.bad("Must have recipient_pubkey in GHOST_TOKEN_REQUEST");
		String recipient_pubkey = decrypted.get("recipient_pubkey").getAsString();
		// The token binds the endpoint, the requested ecom, the recipient nid and the recipient
		// public key. The validators later test the token against the requestor nid and the ecom
		// label.
		GHOST_TOKEN gt = GHOST_TOKEN.add_query_token(desired_ep, requested_ecom, recipient_nid_longstr, recipient_pubkey);
		JsonObject tokenjo = gt.getJO();
		JsonObject resp = new JsonObject();
		resp.addProperty("status", "good");
		resp.add("token", tokenjo);
		// encrypt for the requester
		try {
			// If encryption throws or yields null, the plaintext resp is returned, and
			// host_annode_nid is used to update the user map only on that path.
			byte[] joinerPublicKeyBytes =  gt.getPubkey();
			EncryptedMessage em = npab.encryptJSONObj_JAVA_to_JS(resp, joinerPublicKeyBytes);
			if(em != null) {
				JsonObject response = new JsonObject();
				response.addProperty("encrypted", true);
				response.addProperty("data_string", Conversions.bytesToHex(em.getData()));
				response.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
				response.addProperty("from_pubkey", npab.getNodePubKey());
				response.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
				response.addProperty("for_pubkey", Conversions.bytesToHex(joinerPublicKeyBytes));
				response.addProperty("encrypted_for_nid", recipient_nid_longstr);
				return response; 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// process host_annode info for nodemaps as needed
		if(decrypted.get("host_annode_nid")!=null) 
			Helpers.extractUserMap_fromEcom(decrypted, recipient_nid_longstr);
		return resp;
	}


   /**
    * Builds a multi-line report on a string: one line per UTF-16 unit, flags for specific hidden
    * characters, a hex dump and a cleaned copy. A null input yields the text null. Nothing is
    * changed in the input.
    */
   public static String debugString(String input) {
        if (input == null) {
            return "null";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("String: '").append(input).append("'\n");
        sb.append("Length: ").append(input.length()).append("\n");
        sb.append("Characters:\n");
        
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Character.getName returns null for unassigned code points, and %s then prints null.
            String charName = Character.getName(c);  // Java 7+
            String displayChar;
            
            // Check for invisible/control characters
            if (Character.isISOControl(c) || 
                Character.isWhitespace(c) || 
                c == '\uFEFF' ||  // BOM
                c == '\u200B' ||  // Zero-width space
                c == '\u200C' ||  // Zero-width non-joiner
                c == '\u200D' ||  // Zero-width joiner
                c == '\u00A0') {  // Non-breaking space
                displayChar = "[INVISIBLE]";
            } else {
                displayChar = "'" + c + "'";
            }
            
            sb.append(String.format("  [%d]: %s (Unicode: U+%04X, Name: %s)\n", 
                i, displayChar, (int)c, charName));
        }
        
        sb.append("\nChecks:\n");
        sb.append("  Contains BOM (U+FEFF): ").append(input.contains("\uFEFF")).append("\n");
        sb.append("  Contains Zero-Width Space (U+200B): ").append(input.contains("\u200B")).append("\n");
        sb.append("  Contains Zero-Width Non-Joiner (U+200C): ").append(input.contains("\u200C")).append("\n");
        sb.append("  Contains Zero-Width Joiner (U+200D): ").append(input.contains("\u200D")).append("\n");
        sb.append("  Contains Non-Breaking Space (U+00A0): ").append(input.contains("\u00A0")).append("\n");
        sb.append("  Contains Tab (U+0009): ").append(input.contains("\t")).append("\n");
        sb.append("  Contains Newline (U+000A): ").append(input.contains("\n")).append("\n");
        sb.append("  Contains Carriage Return (U+000D): ").append(input.contains("\r")).append("\n");
        
        // Also print as hex for debugging
        sb.append("\nHex: ");
        // Each UTF-16 unit is printed as four hex digits. For example, A gives 0041. A character
        // outside the basic plane appears as two surrogate units.
        for (char c : input.toCharArray()) {
            sb.append(String.format("%04X ", (int)c));
        }
        sb.append("\n");
        
        // Clean version (removing common invisible characters)
        String cleaned = input
            .replace("\uFEFF", "")   // BOM
            .replace("\u200B", "")   // Zero-width space
            .replace("\u200C", "")   // Zero-width non-joiner
            .replace("\u200D", "")   // Zero-width joiner
            .replace("\u00A0", " ")  // Non-breaking space -> regular space
            .replace("\t", " ")      // Tab -> space
            .replace("\n", "")       // Remove newlines
            .replace("\r", "");      // Remove carriage returns
        
        // In the cleaned copy, non-breaking spaces and tabs become plain spaces, while the other
        // listed characters are removed. The length is reported so the difference from the input
        // is visible.
        sb.append("Cleaned version: '").append(cleaned).append("'\n");
        sb.append("Cleaned length: ").append(cleaned.length());
        
        return sb.toString();
    }
    
	/**
	 * The same-node form of the credit ecom. It refuses a credit unless the account already exists
	 * in the local ghost ledger, and only then calls we_receiveAGhostCredit.
	 */
	private static JsonElement handleGhostLedgerCreditOther(JsonObject decrypted) {
		String account_nidlonsstr = decrypted.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlonsstr);
		
		try {
			Boolean we_have_this = ANNE.getGhostM().accountExists(account_nid);
			if(!we_have_this) 
				return JSON.bad("We don't sync this ledger!!");
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("SQL error in accountExists check");
		}
		
		try {
			return ANNE.getGhostM().we_receiveAGhostCredit(decrypted);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("SQL error in we_receiveAGhostCredit check");
		}
	}

	/**
	 * The query token must validate for ADF_SWAPS_GET_MIDMANNE_TEAM and the requestor nid. level
	 * defaults to 1. A null team becomes a no_team message that still reports success. The reply
	 * is encrypted to the requestor's on-chain key.
	 */
	private static JsonElement handleGetMidmanneTeam(JsonObject decrypted) {
		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in ADF_SWAPS_GET_MIDMANNE_STATUS");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"ADF_SWAPS_GET_MIDMANNE_TEAM", X_GHOST_SIG, true);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		else {
			try {
				
				int level = 1;
				if(decrypted.get("level")!=null)
				    level = decrypted.get("level").getAsInt();
				JsonObject retJO = ANNE.getGhostM().getMyADFTeam(X_REQUESTOR_NID, level);
				if(retJO==null) {
					retJO = new JsonObject();
					retJO.addProperty("msg", "no_team");
					retJO.addProperty("success", true);
				}
				else 
					retJO.addProperty("success", true);
				
            	Long user_nid = Conversions.getSignedLong(X_REQUESTOR_NID);
            	// faux_acct_nid is derived from the dev-fund nid and the requestor nid, so the
            	// client can address its emulated ledger with the dev fund.
            	Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(Consts.NID_ANNE_DEV_FUND,user_nid);
            	retJO.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
                
                return encryptStandardBack(retJO, X_REQUESTOR_NID, null);
			}
			catch(SQLException e) {
				e.printStackTrace();
				return JSON.wrong("SQL problem with getALlSwapsForUserUnion.");
			}
		}
	}






	/**
	 * After the query token is validated for GHOST_LEDGER_SYNC_ACCT, the requestor must be nid_us,
	 * and account_nid must be reproducible from nid_us and nid_other. The ledger is then returned,
	 * encrypted for the envelope sender with the envelope's from_pubkey.
	 */
	private static JsonElement handleGhostLedgerSyncAcct(JsonObject decrypted, String encrypted_by_nidlongstr, String fromPubKey) {
		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in GHOST_LEDGER_SYNC_ACCT");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"GHOST_LEDGER_SYNC_ACCT", X_GHOST_SIG, true);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		else {
			try {

				if(decrypted.get("faux_acct")==null)
					return JSON.wrong("missing faux_acct boolean.");
				Boolean faux_acct = decrypted.get("faux_acct").getAsBoolean();
				
				if(decrypted.get("nid_us")==null) 
					return JSON.wrong("missing nid_us.");
				String nid_us_longstr = decrypted.get("nid_us").getAsString();
				// Tying nid_us to the token holder stops a requester from asking for a ledger on
				// another user's behalf.
				if(!nid_us_longstr.equals(X_REQUESTOR_NID))
					return JSON.wrong("X_REQUESTOR_NID must be nid_us.");
				
				if(decrypted.get("nid_other")==null) 
					return JSON.wrong("missing nid_other.");
				String nid_other_longstr = decrypted.get("nid_other").getAsString();
				
				if(decrypted.get("account_nid")==null) 
					return JSON.wrong("account_nid nid_other.");
				String acct_nid_longstr = decrypted.get("account_nid").getAsString();
				Long desired_acct_nid = Conversions.getSignedLong(acct_nid_longstr);
				
				Long nid_us = Conversions.getSignedLong(nid_us_longstr);
				Long nid_other = Conversions.getSignedLong(nid_other_longstr);
				// Faux accounts are recomputed with GHOSTDBManager's emulation and compared as
				// unsigned strings. Real tabs are recomputed with GhostTab's emulation and
				// compared as signed Longs.
				if(faux_acct) {
					Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(nid_us, nid_other);
					String facct_nid_longstr = Conversions.getUnsignedString(faux_acct_nid);
					if(!facct_nid_longstr.equals(acct_nid_longstr))
						return JSON.wrong("wrong faux acct.  "+acct_nid_longstr+" is not produced by "+nid_us+" and "+nid_other);
				}
				else {
					Long real_acct_nid = GhostTab.__get_emulated_nid(nid_us, nid_other);
					if(!real_acct_nid.equals(desired_acct_nid))
						return JSON.wrong("wrong acct.  "+desired_acct_nid+" is not produced by "+nid_us+" and "+nid_other);
				}
				
				// The account must also have a ghost tab on this node. A correctly derived account
				// that lives elsewhere is refused.
				if(!ANNE.getGhostM().hasGhostTab(desired_acct_nid)) 
					return JSON.wrong("account "+desired_acct_nid+" does not exist on this annode");
				else {
					JsonObject retJO = (JsonObject) ANNE.getGhostM().getGhostLedgerForAccount(decrypted);
					byte[] from_pubkey = Conversions.hexToBytes(fromPubKey);
					return encryptStandardBack(retJO, encrypted_by_nidlongstr, from_pubkey);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				return JSON.wrong("SQL problem with getALlSwapsForUserUnion.");
			}
		}
	}

	/**
	 * The query token must validate for ADF_SWAPS_GET_MIDMANNE_STATUS. The reply always carries
	 * isMidmanne, faux_acct_nid and success. Commission audits and the IOU record count are added
	 * only for existing midmannes. Only SQLException is caught.
	 */
	private static JsonElement handleGetMidmanneStatus(JsonObject decrypted) {
		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in ADF_SWAPS_GET_MIDMANNE_STATUS");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"ADF_SWAPS_GET_MIDMANNE_STATUS", X_GHOST_SIG, true);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		else {
			try {
				JsonObject retJO = ANNE.getGhostM().getMidmanneByNid(X_REQUESTOR_NID);
				Long user_nid = Conversions.getSignedLong(X_REQUESTOR_NID);
				if(retJO==null) {
					retJO = new JsonObject(); 
					retJO.addProperty("isMidmanne", false);
				}
				else {
					retJO.addProperty("isMidmanne", true);
					
					// A midmanne record must carry midmanne_commish_rate_bps, which is passed with
					// the user nid to RuntimeCommish. The result of getJO is attached as audits.
					int midmanne_commish_rate_bps = retJO.get("midmanne_commish_rate_bps").getAsInt();
					
					ADFSWAPS.RuntimeCommish RC = new ADFSWAPS.RuntimeCommish(user_nid, midmanne_commish_rate_bps);
					JsonObject audits = RC.getJO();
					retJO.add("audits", audits);

					
					// IOU RECORD COUNT
					Long iouacct = ANNE.getGhostM().getGhostTabAccountBetweenUserAndAnnode(X_REQUESTOR_NID,  Conversions.getUnsignedString(Consts.NID_ANNE_DEV_FUND));
					// adf_iou_record_cnt appears only when a ghost-tab account exists between the
					// user and the dev fund.
					if(iouacct!=null) {

						int rec_cnt = ANNE.getGhostM().getLedgerRecordCount(iouacct);
						retJO.addProperty("adf_iou_record_cnt", rec_cnt);
					}
				}
            	// faux_acct_nid is added for members and non-members alike, using the same
            	// derivation as the team handler.
            	Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(Consts.NID_ANNE_DEV_FUND,user_nid);

            	retJO.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
            	retJO.addProperty("success", true);
				retJO.addProperty("status", "good");
				return encryptStandardBack(retJO, X_REQUESTOR_NID, null);
			}
			catch(SQLException e) {
				e.printStackTrace();
				return JSON.wrong("SQL problem with getALlSwapsForUserUnion.");
			}
		}
	}

	/**
	 * Registers the requestor as a midmanne, or returns the existing record if there is one. A new
	 * record is built inside the decrypted object itself: the nid, the on-chain public key and any
	 * referral. It is inserted, synced to swap clusters when enabled, and returned encrypted.
	 */
	private static JsonElement handleBecomeMidamanne(JsonObject decrypted) {

		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in ADF_SWAPS_BECOME_MIDMANNE");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"ADF_SWAPS_BECOME_MIDMANNE", X_GHOST_SIG, true);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		else {
			
			try {
				JsonObject existingJO = ANNE.getGhostM().getMidmanneByNid(X_REQUESTOR_NID);
				if(existingJO == null) {
					decrypted.addProperty("midmanne_nid", X_REQUESTOR_NID);
					
					// Registration requires an on-chain account, because the stored
					// midmanne_pubkey is taken from it.
					Account acct = Account.getAccount(Conversions.getSignedLong(X_REQUESTOR_NID));
					if(acct==null)
						return JSON.wrong("no real pubkey on chain");
					decrypted.addProperty("midmanne_pubkey", Conversions.bytesToHex(acct.getPublicKey()));
					
					// see who onboarded the new midmanne
					String onboarded_by_refcode = null;
					String midmanne_onboarded_by_nid = null;
					if(decrypted.get("onboarded_by_refcode")!=null) {
						onboarded_by_refcode = decrypted.get("onboarded_by_refcode").getAsString();
						// The literal string null is treated the same as an absent refcode. An
						// unknown refcode leaves the referral fields unset without an error.
						if(!onboarded_by_refcode.equals("null")) {
						    JsonObject mmObj_REF = ANNE.getGhostM().getMidmanneByRefCode(onboarded_by_refcode);
	                        
                            if(mmObj_REF!=null && mmObj_REF.get("midmanne_nid")!=null) {
                            midmanne_onboarded_by_nid = mmObj_REF.get("midmanne_nid").getAsString();
                            decrypted.addProperty("midmanne_onboarded_by_nid", midmanne_onboarded_by_nid);
                            decrypted.addProperty("midmanne_onboarded_by_mid", mmObj_REF.get("midmanne_id").getAsString());
                        }
						}
					}
					PendingGhostCmds PGCs = null;
					 // Swap commands are collected only while GHOST_CLUSTER.bDOING_SWAP_CLUSTERS
					 // is set. Otherwise the insert stays local.
					 if(GHOST_CLUSTER.bDOING_SWAP_CLUSTERS)
						 PGCs = new PendingGhostCmds();
                	JsonObject mmJO2 = ANNE.getGhostM().insertMidmanne(decrypted);
                    if(mmJO2!=null) {
                        // The referral fields are copied onto the inserted record before it is
                        // queued as a single adfswapmidmanne command, so cluster peers receive
                        // them. The queue is sent only when it is non-empty.
                        if(PGCs!=null) {
                            if(onboarded_by_refcode!=null)
                                mmJO2.addProperty("onboarded_by_refcode",onboarded_by_refcode);
                            if(midmanne_onboarded_by_nid!=null)
                                    mmJO2.addProperty("midmanne_onboarded_by_nid",midmanne_onboarded_by_nid);
                            PGCs.addPendingGhostCmd("adfswapmidmanne", 1, mmJO2);
                            if(PGCs.pending_ghost_cmds.size()>0)
                               GHOST_CLUSTER.sendClusterSyncAsync("ADF_SWAPS", PGCs.pending_ghost_cmds, null);
                        }
                    }
                    else
                        logger.warn("bigly problem, mm is null????");
 					// The referrer's nid is removed only after the cluster copy is queued, so
 					// peers keep it but the requester never sees it.
 					if(mmJO2!=null)
 					    mmJO2.remove("midmanne_onboarded_by_nid");
 					
					// A null insert result reaches encryptStandardBack, which replaces it with an
					// encrypted bad status.
					return encryptStandardBack(mmJO2, X_REQUESTOR_NID, null);
				}
				else {
					// For an existing midmanne, the referrer nid is likewise hidden, and the
					// record is marked isMidmanne with good status.
					if(existingJO!=null)
						existingJO.remove("midmanne_onboarded_by_nid");
					
					existingJO.addProperty("isMidmanne", true);
					existingJO.addProperty("status", "good");
					existingJO.addProperty("success", true);
					return encryptStandardBack(existingJO,X_REQUESTOR_NID,null);
				}
			}
			catch(SQLException e) {
				e.printStackTrace();
				return JSON.wrong("SQL problem with getALlSwapsForUserUnion.");
			}
		}
	}

	/**
	 * Returns one page of the requestor's swaps after the query token validates for
	 * ADF_SWAPS_GET_ALL. Unlike the midmanne handlers, it passes false as the last validation
	 * argument.
	 */
	private static JsonElement handleADFSwapsGetAll(JsonObject decrypted) {
		logger.info("(Ecoms inbound request handleADFSwapsGetAll");
		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in ADF_SWAPS_GET_ALL");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"ADF_SWAPS_GET_ALL", X_GHOST_SIG, false);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		else {
			try {
				// When absent, page defaults to 1 and pageSize to 20. last_FO_id stays null and
				// keysetFoId stays 0 when absent or JSON null.
				int page = 1;
				if(decrypted.get("page")!=null)
					page = decrypted.get("page").getAsInt();
				int pageSize = 20;
				if(decrypted.get("pageSize")!=null)
					pageSize = decrypted.get("pageSize").getAsInt();
				Long last_FO_id = null;
				if(decrypted.get("last_FO_id")!=null && !decrypted.get("last_FO_id").isJsonNull())
					last_FO_id = decrypted.get("last_FO_id").getAsLong();
				Long keysetFoId = 0L;
				if(decrypted.get("keysetFoId")!=null && !decrypted.get("keysetFoId").isJsonNull())
					keysetFoId = decrypted.get("keysetFoId").getAsLong();
				
				JsonObject response = ANNE.getGhostM().getSwapsForUserWithPagination(X_REQUESTOR_NID, page, pageSize, last_FO_id, keysetFoId);
				boolean hasNext = response.get("hasNext").getAsBoolean();
				int totalCount = response.get("totalCount").getAsInt();
				int currentPage = response.get("page").getAsInt();
				// The token's key is read before the token may be destroyed below, so the final
				// page can still be encrypted for it.
				byte[] pubkeyFromToken = GHOST_TOKEN.getPubkeyFromToken(X_GHOST_TOKEN);
				// the token is spent once the last page has been served
				if(!hasNext || currentPage*pageSize >= totalCount) {
					// On the last page, the token is destroyed. For example, with page 3, size 20
					// and a total of 55, 60 >= 55 destroys it, while page 2 gives 40 < 55 and,
					// with hasNext true, keeps it.
					boolean tokenDestroyed = GHOST_TOKEN.destroyToken(X_GHOST_TOKEN);
					if(tokenDestroyed)
						System.out.println("Token destroyed after completing pagination");
				}
				response.addProperty("success", true);
				return encryptStandardBack(response, X_REQUESTOR_NID, pubkeyFromToken);
			}
			catch(SQLException e) {
				e.printStackTrace();
				return JSON.wrong("SQL problem with getAllSwapsForUserUnion.");
			}
		}
	}

	/**
	 * Runs the same flow as handleADFSwapsGetAll but lists every user's swaps. After the token
	 * validates, the requester must pass Consts.isANNE or equal one of three fixed nids from
	 * Consts.
	 */
	private static JsonElement handleADFSwapsGetAll_admin(JsonObject decrypted) {
		logger.info("(Ecoms inbound request handleADFSwapsGetAll");
		if(decrypted.get("X_REQUESTOR_NID")==null)
			return JSON.wrong("X_REQUESTOR_NID must be included in ADF_SWAPS_GET_ALL_ADMIN");
		if(decrypted.get("X_GHOST_TOKEN")==null)
			return JSON.wrong("X_GHOST_TOKEN must be included in X_GHOST_TOKEN");
		if(decrypted.get("X_GHOST_SIG")==null)
			return JSON.wrong("X_GHOST_SIG must be included in X_GHOST_SIG");
		
		String X_REQUESTOR_NID = decrypted.get("X_REQUESTOR_NID").getAsString();
		String X_GHOST_TOKEN = decrypted.get("X_GHOST_TOKEN").getAsString();
		String X_GHOST_SIG = decrypted.get("X_GHOST_SIG").getAsString();
		Boolean valid = GHOST_TOKEN.validateQueryToken(X_GHOST_TOKEN,GHOST_TOKEN.GT_TYPE.GHOSTNET_QUERY,"Ecoms",X_REQUESTOR_NID,"ADF_SWAPS_GET_ALL_ADMIN", X_GHOST_SIG, false);
		if(!valid) 
			return JSON.wrong("bad ghost query token validation.  Access denied.");
		
		// only admin nids may list every swap
		Long admin_nid = Conversions.getSignedLong(X_REQUESTOR_NID);
		if(!Consts.isANNE(admin_nid) && !admin_nid.equals(Consts.NID_MRSCATMAN) 
				&& !admin_nid.equals(Consts.NID_JOHNNY5) && !admin_nid.equals(Consts.NID_ANNE_DEV_FUND)) {
			logger.warn("!!!!!!!!!!!!!!! user {} tried to access handleADFSwapsGetAll_admin", X_REQUESTOR_NID);
			return JSON.bad("illagal ACCESS");
		}
		try {
			int page = 1;
			if(decrypted.get("page")!=null)
				page = decrypted.get("page").getAsInt();
			int pageSize = 20;
			if(decrypted.get("pageSize")!=null)
				pageSize = decrypted.get("pageSize").getAsInt();
			Long last_FO_id = null;
			if(decrypted.get("last_FO_id")!=null && !decrypted.get("last_FO_id").isJsonNull())
				last_FO_id = decrypted.get("last_FO_id").getAsLong();
			Long keysetFoId = 0L;
			if(decrypted.get("keysetFoId")!=null && !decrypted.get("keysetFoId").isJsonNull())
				keysetFoId = decrypted.get("keysetFoId").getAsLong();
			
			// Paging defaults and the rule for destroying the token are the same as in the
			// per-user handler. Only the query differs.
			JsonObject response = ANNE.getGhostM().getAllSwapsWithPagination_admin(page, pageSize, last_FO_id, keysetFoId);
			boolean hasNext = response.get("hasNext").getAsBoolean();
			int totalCount = response.get("totalCount").getAsInt();
			int currentPage = response.get("page").getAsInt();
			byte[] pubkeyFromToken = GHOST_TOKEN.getPubkeyFromToken(X_GHOST_TOKEN);
			// the token is spent once the last page has been served
			if(!hasNext || currentPage*pageSize >= totalCount) {
				boolean tokenDestroyed = GHOST_TOKEN.destroyToken(X_GHOST_TOKEN);
				if(tokenDestroyed)
					System.out.println("Token destroyed after completing pagination");
			}
			response.addProperty("success", true);
			return encryptStandardBack(response, X_REQUESTOR_NID, pubkeyFromToken);
		}
		catch(SQLException e) {
			e.printStackTrace();
			return JSON.wrong("SQL problem with getAllSwapsForUserUnion.");
		}
	}

	/**
	 * Encrypts a handler's result for the requestor and wraps it in the standard envelope fields.
	 * A null result becomes an encrypted bad status. A null pubkey falls back to the requestor's
	 * on-chain key, and a missing account returns an unencrypted wrong reply.
	 */
	public static JsonElement encryptStandardBack(JsonObject retJO, String x_REQUESTOR_NID, byte[] pubkey) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("(Ecoms.encryptStandardBack) encrypt standard back");
		if(retJO==null) {
			retJO = new JsonObject();
			retJO.addProperty("status", "bad");
			retJO.addProperty("reason", "retJO was null at encryptStandardBack");
		}
		try {
			Long end_user_nid = Conversions.getSignedLong(x_REQUESTOR_NID);
			// fall back to the on-chain pubkey when none was passed
			byte[] encryptedForBytes = pubkey;
			if(encryptedForBytes==null) {
				Account acct = Account.getAccount(end_user_nid);
				if(acct==null)
					return JSON.wrong("no real pubkey on chain");
				encryptedForBytes = acct.getPublicKey();
			}
			// This call also passes this node's nid, unlike the token replies, which use
			// encryptJSONObj_JAVA_to_JS without it. A null result becomes a bad reply.
			EncryptedMessage em = npab.encryptJSONObjForNid_JAVA_to_JS(ANNE.annode_nidlongstr, retJO, encryptedForBytes);
			if(em != null) {
				JsonObject response = new JsonObject();
				response.addProperty("encrypted", true);
				response.addProperty("data_string", Conversions.bytesToHex(em.getData()));
				response.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
				response.addProperty("from_pubkey", npab.getNodePubKey());
				response.addProperty("for_pubkey", Conversions.bytesToHex(encryptedForBytes));
				response.addProperty("encrypted_for_nid", x_REQUESTOR_NID);
				response.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
				return response;
			}
			return JSON.bad("issue encrypting from ANNODE.  Investigate");
		}
		catch(Exception e) {
			e.printStackTrace();
			return JSON.bad("error in encryptStandardBack");
		}
	}

	/**
	 * Accepts an alert in this order: the sender must be approved, the id must be new, the height
	 * must be within 10 of this node's, and the signature must verify against the sender's
	 * on-chain key. Only then is the alert published and its id marked handled.
	 */
	private static JsonElement handleScatlert(JsonObject decrypted) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		String scatlert_nidlongstr = null;
		if(!Helpers.jsonExists(decrypted, "scatlert_nid")) {
			logger.warn("missing scatlert_nid on scatlert");
			return JSON.bad("Must have a scatlert_nid on all scatlerts");
		}
		scatlert_nidlongstr = decrypted.get("scatlert_nid").getAsString();
		if(!npab.isApprovedScatlerter(scatlert_nidlongstr)) {
			logger.warn("bad scatlert attempt by scatlert_nid (alleged) user {}", scatlert_nidlongstr);
			return JSON.bad("user "+scatlert_nidlongstr+" does not have access to scatlert this node");
		}
		
		String scatlert_id = null;
		if(!Helpers.jsonExists(decrypted, "scatlert_id")) {
			logger.warn("missing scatlert_id on scatlert");
			return JSON.bad("Must have a scatlert_id on all scatlerts");
		}
		scatlert_id = decrypted.get("scatlert_id").getAsString();
		// The id is marked handled only after success, so a rejected or badly signed alert does
		// not use up its id.
		if(!npab.scatlertIsNew(scatlert_id))
			return JSON.bad("already handled this scatlert.");
		
		int scatler_height = 0;
		if(!Helpers.jsonExists(decrypted, "scatler_height")) {
			logger.warn("missing scatler_height on scatlert");
			return JSON.bad("Must have a scatler_height on all scatlerts");
		}
		scatler_height = decrypted.get("scatler_height").getAsInt();
		// For example, at local height 1000, a height of 1008 differs by 8 and passes, while 1011
		// differs by 11 and is refused.
		if(Math.abs(scatler_height - ANNE.getHeight()) > 10)
			return JSON.bad("this node is too far out of sync to bother with this scatlert");
		
		if(!Helpers.jsonExists(decrypted, "signature")) {
			logger.warn("missing signature on scatlert");
			return JSON.bad("Must have a signature on all scatlerts");
		}
		String signature = decrypted.get("signature").getAsString();
		
		// The signature covers the id, the sender nid and the height. For example:
		// SCATLERT::id::nid::1008.
		String messageToVerify = "SCATLERT::"+scatlert_id+"::"+scatlert_nidlongstr+"::"+scatler_height;
		Long scatlert_nid = Conversions.getSignedLong(scatlert_nidlongstr);
		Account acct = Account.getAccount(scatlert_nid);
		if(acct==null)
			return JSON.bad("scatlert nid (sender) must be onchain with real account. ");
		byte[] pubkey_bytes = acct.getPublicKey();
		if(pubkey_bytes==null)
			return JSON.bad("scatlert nid must have known pubkey.");
		String pubkey = Conversions.bytesToHex(pubkey_bytes);
		// The chain key is passed as the manual key too, but verifySig prefers the account's key
		// whenever the account exists.
		boolean validSig = verifySig(messageToVerify, signature, scatlert_nid, pubkey);
		if(!validSig)
			return JSON.wrong("invalid sig by scatler");
		
		ChaindataWebsocket.publishScatlert(decrypted);
		npab.setScatlertHandled(scatlert_id);
		return JSON.good("handled");
	}

	/**
	 * Runs the swap accept, queuing cluster commands only when swap clustering is on. Those
	 * commands are sent before the reply is built. The reply is encrypted for
	 * fo_take_nid_to_credit using fo_pubkey. A null result or any exception gives the same bad
	 * reply.
	 */
	private static JsonElement handleADFSwapAccept(JsonObject decrypted) {
		logger.info("ADF NODE got swap accept.");
		PendingGhostCmds PGCs = null;
		if(GHOST_CLUSTER.bDOING_SWAP_CLUSTERS)
		    PGCs = new PendingGhostCmds();
		try {
			JsonObject returnJO = (JsonObject) ADFSWAPS.handleSwapAccept(PGCs,decrypted);
			// The sync goes out even if building the reply fails afterwards, so cluster peers may
			// record the accept while the requester receives an error.
			if(PGCs!=null && PGCs.hasPendings(null)) 
                GHOST_CLUSTER.sendClusterSyncAsync("ADF_SWAPS", PGCs.pending_ghost_cmds, PGCs.skip_this_node_nidlongstr);
			if(returnJO!=null) {
				String fo_take_nid_to_credit = decrypted.get("fo_take_nid_to_credit").getAsString();
				String fo_pubkey = decrypted.get("fo_pubkey").getAsString();
				byte[] from_pubkey = Conversions.hexToBytes(fo_pubkey);
				return encryptStandardBack(returnJO, fo_take_nid_to_credit, from_pubkey);
			}
		}
		catch(Exception e) { 
			System.out.println("ERROR IN CODE");
			return JSON.bad("something went wrong with the swap accept");
		}
		return JSON.bad("something went wrong with the swap accept");
	}


	/**
	 * Has the same shape as the accept handler, but calls handleRecheckSwap, and its log and error
	 * texts repeat the accept wording.
	 */
	private static JsonElement handleADFRecheckSwap(JsonObject decrypted) {
		
		logger.info("ADF NODE got swap accept.");
		PendingGhostCmds PGCs = null;
		if(GHOST_CLUSTER.bDOING_SWAP_CLUSTERS)
		    PGCs = new PendingGhostCmds();
		try {
			JsonObject returnJO = (JsonObject) ADFSWAPS.handleRecheckSwap(PGCs,decrypted);
			
			if(PGCs!=null && PGCs.hasPendings(null)) 
                GHOST_CLUSTER.sendClusterSyncAsync("ADF_SWAPS", PGCs.pending_ghost_cmds, PGCs.skip_this_node_nidlongstr);
			
			if(returnJO!=null) {
				String fo_take_nid_to_credit = decrypted.get("fo_take_nid_to_credit").getAsString();
				String fo_pubkey = decrypted.get("fo_pubkey").getAsString();
				byte[] from_pubkey = Conversions.hexToBytes(fo_pubkey);
				return encryptStandardBack(returnJO, fo_take_nid_to_credit, from_pubkey);
			}
		}
		catch(Exception e) { 
			System.out.println("ERROR IN CODE");
			return JSON.bad("something went wrong with the swap accept");
		}
		return JSON.bad("something went wrong with the swap accept");
		
	}

	/**
	 * Records an alt-chain txid for a swap with no catch, so exceptions reach the dispatcher's
	 * caller. The reply target is fo_take_nid_to_credit with fo_pubkey when both exist, otherwise
	 * the given sender nid and key.
	 */
	private static JsonElement handleSWapAltTXID(JsonObject decrypted, String encrypted_by_nidlongstr, String fromPubKey) { 
		PendingGhostCmds PGCs = null;
		if(GHOST_CLUSTER.bDOING_SWAP_CLUSTERS)
		    PGCs = new PendingGhostCmds();
		Boolean bALREADY_PROVIDED_ALT_TXID = false;
		// bALREADY_PROVIDED_ALT_TXID is passed as false on every call from here.
		JsonObject returnJO = (JsonObject) ADFSWAPS.handleSwapAltTXID(PGCs,decrypted, bALREADY_PROVIDED_ALT_TXID);
		if(PGCs!=null && PGCs.hasPendings(null)) {
		    logger.info("sending swap to other swap ghost clusters, cmds cnt: {}", PGCs.pending_ghost_cmds.size());
		    GHOST_CLUSTER.sendClusterSyncAsync("ADF_SWAPS", PGCs.pending_ghost_cmds, PGCs.skip_this_node_nidlongstr);
		    
		}
		else
		    logger.info("not sending swap to other ghost clusters?");
	    
        // On the same-node path, the fallback arguments already hold these two fo fields, so both
        // branches encrypt for the same party.
        if(Helpers.jsonExists(decrypted, "fo_take_nid_to_credit") && Helpers.jsonExists(decrypted, "fo_pubkey")) {    
            String fo_take_nid_to_credit = decrypted.get("fo_take_nid_to_credit").getAsString();
            String fo_pubkey = decrypted.get("fo_pubkey").getAsString();
            byte[] from_pubkey2 = Conversions.hexToBytes(fo_pubkey);
            return encryptStandardBack(returnJO, fo_take_nid_to_credit, from_pubkey2);
        }
        else {
            byte[] from_pubkey = Conversions.hexToBytes(fromPubKey);
            return encryptStandardBack(returnJO, encrypted_by_nidlongstr, from_pubkey);
        }
		
	}

	/**
	 * Relays a typing indicator after the same pair audit and signature check used for cable
	 * updates. The signed text is BASED_TYPING_SIGNAL::cable_id::user_nid, and the whole incoming
	 * object is pushed to the recipient as CABLE_MSG_IS_TYPING.
	 */
	private static JsonElement handleBasedTypingSignal(JsonObject json) {
		if(!Helpers.jsonExists(json, "cable_id"))
			return JSON.wrong("must have a cable_id here");
		String cable_id = json.get("cable_id").getAsString();
		
		if(!Helpers.jsonExists(json, "user_nid"))
			return JSON.wrong("must have a user_nid here");
		String user_nidlongstr = json.get("user_nid").getAsString();
		
		if(!Helpers.jsonExists(json, "recipient_nid"))
			return JSON.wrong("must have a recipient_nid here");
		String recipient_nidlongstr = json.get("recipient_nid").getAsString();
		
		// the user/recipient pair must produce the claimed cable id
		String audit_cable_id = GHOSTDBManager.getDMCableId(user_nidlongstr, recipient_nidlongstr);
		if(!audit_cable_id.equals(cable_id))
			return JSON.wrong("This user/recipient pairing doesn't produce that cable id");
		
		if(!Helpers.jsonExists(json, "second_signature"))
			return JSON.wrong("must have a signature here");
		String second_signature = json.get("second_signature").getAsString();
		
		String messageToVerify = "BASED_TYPING_SIGNAL::"+cable_id+"::"+user_nidlongstr;
		Long userNid = Conversions.getSignedLong(user_nidlongstr);
		String manualPassedPubKey = null;
		if(Helpers.jsonExists(json, "manualPassedPubKey"))
			manualPassedPubKey = json.get("manualPassedPubKey").getAsString();
		boolean validSig = verifySig(messageToVerify, second_signature, userNid, manualPassedPubKey);
		if(!validSig)
			return JSON.wrong("invalid sig");
		
		CableMsgReactions.standardEncryptedCableUpdateSocket(recipient_nidlongstr, json, "CABLE_MSG_IS_TYPING");
		return JSON.good();
	}
	
	/**
	 * Sends an ecom to a peer node. It writes ecomtype into the caller's payload object, takes the
	 * same-node path for a self peer, and otherwise encrypts for the peer's public key and returns
	 * the peer's reply. A null return means no key, a failed encryption or an exception.
	 */
	public static JsonObject proxyNewEcom(PeerImpl peer, String ecomtype, JsonObject payload) {
	    logger.info("proxyNewEcom ecomtype {} targetAnnodeNid {}", ecomtype, peer.getAnnodeNidString());
	    
	    payload.addProperty("ecomtype", ecomtype);
	    
        if(peer.isSelf()) {
            logger.warn("proxyNewEcom OVERRIDE, using processSnameNodeEcom!");

            
            // The cast assumes the same-node handler returned a JsonObject.
            return (JsonObject) processSameNodeEcom(ecomtype, payload);
        }

        try {
            byte[] targetAnnodePublicKey = peer.getPubKeyBytes();
            if(targetAnnodePublicKey==null) {
                // This could happen if the neuron node doesn't have any public key associated with it.
                logger.error("No public key found for neuron: {}", peer.getAnnodeNidString());
                return null;
            }
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            String annode_nid_longstr = ANNE.annode_nidlongstr;
            
            // The payload is encrypted for the target node's key, and the envelope records both
            // nids and both keys as hex. These are the fields processRequest on the receiving node
            // reads from payload_jo.
            EncryptedMessage em = npab.encryptJSONObjForNid(annode_nid_longstr, payload, targetAnnodePublicKey);
            if(em!=null) {
                JsonObject eJO = new JsonObject();
                eJO.addProperty("data_string", Convert.toHexString((em.getData())));
                eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
                eJO.addProperty("for_pubkey",  Convert.toHexString(targetAnnodePublicKey));
                eJO.addProperty("from_pubkey", npab.getNodePubKey());
                eJO.addProperty("encrypted_by_nid", annode_nid_longstr);
                eJO.addProperty("encrypted_for_nid", peer.getAnnodeNidString());

                return peer.sendEcoms(eJO);
            }
            else
                return null;
        }
        catch(Exception e) {
            System.out.println("proxyNewEcom");
            logger.error("Failed to proxyNewEcom {} to remote node. error:{}", ecomtype, e);
            return null;
        }
	}

    /**
     * Forwards a proxy-fwd signal in the clear. The request must name this node as annodeNid and
     * carry an inner_payloadJO with a type. The inner object is pushed unchanged to targetNid on
     * the private-video-esignal channel.
     */
    private JsonElement __proxyfwd_bipass__(JsonObject payload_jo) {
        if(payload_jo.get("targetNid")==null)  {
            logger.warn("must have targetNid set");
            return JSON.bad("must have targetNid set");
        }  
        String targetNidLongstr = payload_jo.get("targetNid").getAsString();
        
        if(payload_jo.get("annodeNid")==null)  {
            logger.warn("must have annodeNid set");
            return JSON.bad("must have annodeNid set");
        }  
        String annodeNidLongstr = payload_jo.get("annodeNid").getAsString();
        
        // we're a different annode
        if(!ANNE.annode_nidlongstr.equals(annodeNidLongstr)) {
            logger.warn("WRONG ANNODE");
            return JSON.bad("WRONG ANNODE");
        }
        
        // Peel the onion
        if(payload_jo.get("inner_payloadJO")==null) {
            logger.warn("must have inner_payloadJO set");
            return JSON.bad("must have inner_payloadJO set");
        }   
        JsonObject inner_payloadJO = payload_jo.get("inner_payloadJO").getAsJsonObject();
        if(inner_payloadJO.get("type")==null) {
            logger.warn("must have type inside of payload_jo set");
            return JSON.bad("must have type inside of payload_jo set");
        }
    
        logger.info("proxy-fwd into privateVideoESignal");
        Long targetNid = Conversions.getSignedLong(targetNidLongstr);
        EncryptedSockets.sendPrivateESignal(inner_payloadJO, targetNid, "private-video-esignal", "proxy forward");
        return JSON.good();
    }

    /**
     * Checks a hex signature over the bytes of message_to_verify. The signer's on-chain key is
     * used when the account exists, and any passed key is then ignored. Without an account, a
     * passed key is accepted only if the address derived from it has signer_nid as its id.
     */
    public static boolean verifySig(String message_to_verify, String signature, Long signer_nid, String manualPassedPubKey) {

        byte[] msgBytes = Convert.toBytes(message_to_verify);
        byte[] sig_from_msgSigner = Conversions.hexToBytes(signature);
        
        byte[] pubkey_of_msgSigner = null;
        Account signerAcct = Account.getAccount(signer_nid);
        if (signerAcct == null) {
            if(manualPassedPubKey!=null) {
                pubkey_of_msgSigner = Conversions.hexToBytes(manualPassedPubKey);
                // a passed key counts only when it is the key of signer_nid itself
                AnneAddress owner = AnneCrypto.getInstance().getAddressFromPublic(pubkey_of_msgSigner);
                // When the passed key derives to another address, or no key is passed, verify
                // still runs but with a null key.
                if(owner == null || !owner.getSignedLongId().equals(signer_nid))
                    pubkey_of_msgSigner = null;
            }
            else
                logger.info("key not onchain and manual pubkey not passed.  Cannot verify.");
        }
        else {
            pubkey_of_msgSigner = signerAcct.getPublicKey();
         }
        
        AnneCrypto ac = AnneCrypto.getInstance();
        return ac.verify(sig_from_msgSigner, msgBytes, pubkey_of_msgSigner, true);

    }
}
