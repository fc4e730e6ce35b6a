/*
 * Serves a JSON API that reads one JSON object per request and switches on its "action" field to
 * run mail, cable-message, reaction, ledger, discovery, file, group and admin swap operations for
 * users on this annode. processRequest takes the JSON from a POST body or from the ghostnet_json
 * parameter. Most actions first call handleAuth, which checks a user nid, counter and signature
 * through GHOSTDBManager.authenticateWithCounter; if its result has success false, that error
 * object is returned unchanged. Cable messages bound for another annode are sent asynchronously as
 * ECABLES ecoms and retried on a shared scheduled pool after network errors. The final DELIVERED
 * or FAILED status is then pushed to the sender's sockets through notifySender.
 */
package anne.GHOSTNET;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.Helpers;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.external_data.EncryptedSockets;
import anne.external_data.LocalhostOnlyWebsocket;
import anne.gui.RelonDataEntry;
import anne.gui.amailHelper;
import anne.http.APITag;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.AnnodeDiscovery;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Ecoms;
import anne.peer.PeerImpl;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler registered under the GHOSTNET API tag with ghostnet_json as its named parameter;
 * processRequest overrides the JsonRequestHandler hook and returns whatever JsonElement the chosen
 * action produces.
 */
public final class GhostNetHandlers extends APIServlet.JsonRequestHandler {
    private static final String GHOST_JSON_PARAMETER = "ghostnet_json";
    private static final Logger logger = LoggerFactory.getLogger(GhostNetHandlers.class);
    /**
     * Static handle to the most recently constructed handler; it stays null until the constructor
     * has run at least once, and each new construction replaces it.
     */
    private static GhostNetHandlers instance = null;
    
    public static GhostNetHandlers getInstance() {
        return instance;
    }

    public GhostNetHandlers() {
        super(new APITag[] {APITag.GHOSTNET}, GHOST_JSON_PARAMETER);
        instance = this;
    }
    
   
    /**
     * Returns GHOSTDBManager's current counter for the given user on this annode without any
     * authentication. handleAuth later sends a client-supplied counter and signature to
     * authenticateWithCounter for the same user and annode pair. A null json or a missing user_nid
     * only logs and returns null.
     */
    private JsonElement _getCounter(JsonObject json) {
        if (json==null) {
            logger.info("(_getCounter) bad counter json");
            return null;
        }
        
        if (json.get("user_nid")==null) {
            logger.info("(_getCounter) user_nid must be provided in json");
            return null;
        }
        String userNid = json.get("user_nid").getAsString();
        // ANNE.annode_nidlongstr identifies this annode, so the counter is scoped to the user as
        // seen by this node.
        return ANNE.getGhostM().getCurrentCounter(userNid, ANNE.annode_nidlongstr);
    }
    
    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        // Any exception thrown in the body is caught by the outer handler and becomes a "case
        // exception" error response. This covers malformed JSON and a JSON value that is not an
        // object, where getAsJsonObject throws.
        try {
            String jsonParam = null;
            JsonObject json = null;
            
            // First try to get JSON from POST body
            String method = req.getMethod();
            // Content type is checked with contains, so a value such as "application/json;
            // charset=utf-8" still selects the body path. A POST with any other content type falls
            // back to the query parameter.
            String contentType = req.getContentType();
            
            if ("POST".equalsIgnoreCase(method) && contentType != null && contentType.contains("application/json")) {
                try (BufferedReader reader = req.getReader()) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips line terminators and the lines are joined without
                    // separators. JSON strings cannot hold raw newlines, so dropping them does not
                    // change the parsed value.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    jsonParam = sb.toString();
                    if (jsonParam != null && !jsonParam.isEmpty()) {
                        json = JsonParser.parseString(jsonParam).getAsJsonObject();
                    }
                }
            } else {
                // Try query parameter as backup
                jsonParam = req.getParameter(GHOST_JSON_PARAMETER);
                if (jsonParam != null && !jsonParam.isEmpty()) {
                    json = JsonParser.parseString(jsonParam).getAsJsonObject();
                }
            }
            
            // json stays null when the body or parameter is absent or empty; that is the only case
            // answered with the JSONResponses.incorrect shape instead of a success/error object.
            if (json == null) {
                return JSONResponses.incorrect(GHOST_JSON_PARAMETER, "this requires ghostnet_json or JSON POST body");
            }
            
            // Handle actions
            if (!json.has("action")) {
                // Every error from createErrorResponse has the shape {success:false,
                // error:message}, the same shape handleAuth produces on failure.
                return createErrorResponse("Missing action parameter");
            }
            
            // action must be a JSON primitive. An array or object here throws, and the outer catch
            // turns that into an error response.
            String action = json.get("action").getAsString();
            switch (action) {    

                // ----------------------------------------------------------------------------
                case "getCounter":
                    return _getCounter(json);
                    
                // ----------------------------------------------------------------------------
                case "amailAuth":
                    return handleAuth(json);
                    
                // ----------------------------------------------------------------------------
                case "deleteAmail":
                    // handleAuth always returns a JsonObject carrying a boolean success, which is
                    // why the cast and the get("success") read work. The amail_id check runs only
                    // after authentication has passed.
                    JsonElement rez = handleAuth(json);
                    if (!((JsonObject) rez).get("success").getAsBoolean()) {
                        return rez;
                    }
                    if (json.get("amail_id")==null) {
                        return createErrorResponse("Missing amail_id parameter");
                    }
                    return handleDeleteAmail(json);
                    
                // ----------------------------------------------------------------------------
                case "getAmails":
                    // Paging, folder and since parameters are read and clamped inside
                    // handleGetAmails after this authentication step.
                    JsonElement getAmailsAuth = handleAuth(json);
                    if (!((JsonObject) getAmailsAuth).get("success").getAsBoolean()) {
                        return getAmailsAuth;
                    }
                    return handleGetAmails(json);
                    
                // ----------------------------------------------------------------------------    
                case "revokeGhostAccess":
                    return null;
                    
                // ----------------------------------------------------------------------------   
                case "getPublicGroupMetaData":
                        // This action and several below are dispatched without a handleAuth call
                        // in this method; the helper receives the raw request JSON.
                        return GroupMsgHelper.getPublicGroupMetaData(json);

                // ----------------------------------------------------------------------------        
                case "getAmailContent":
                    JsonElement amailContentAuth = handleAuth(json);
                    if (!((JsonObject) amailContentAuth).get("success").getAsBoolean()) {
                        return amailContentAuth;
                    }
                    // user_nid is read directly from the request, which handleAuth has already
                    // required as user_nid or sender_nid.
                    String contentUserNid = json.get("user_nid").getAsString();
                    if (json.get("amail_id")==null) {
                        return createErrorResponse("Missing amail_id parameter");
                    }
                    long amailId = json.get("amail_id").getAsLong();
                    
                    // mark_is_read is optional and must be a boolean when present. Marking happens
                    // before the content is fetched, and the marking result is discarded.
                    if (json.has("mark_is_read") && json.get("mark_is_read").getAsBoolean()) {
                        // go ahead and mark it read
                        amailHelper.markAmailRead(contentUserNid, amailId);
                    }
                    
                    // Returns whatever the amail helper builds for this user and amail id.
                    return amailHelper.getAmailContent(contentUserNid, amailId);
                
               
                // ----------------------------------------------------------------------------        
                case "moveAmail":
                    JsonElement moveAmailAuth = handleAuth(json);
                    if (!((JsonObject) moveAmailAuth).get("success").getAsBoolean()) {
                        return moveAmailAuth;
                    }
                    String moveUserNid = json.get("user_nid").getAsString();
                    if (json.get("amail_id")==null) {
                        return createErrorResponse("Missing amail_id parameter");
                    }
                    long moveAmailId = json.get("amail_id").getAsLong();
                    if (json.get("new_folder")==null) {
                        return createErrorResponse("Missing new_folder parameter");
                    }
                    String new_folder = json.get("new_folder").getAsString();
                    // All three values come straight from the request after authentication; folder
                    // names are not checked here.
                    return amailHelper.handleMoveAmail(moveUserNid, moveAmailId, new_folder);

                // ----------------------------------------------------------------------------                
                case "adf_manual_check_swap_admin":
                    // Admin swap actions run only when LOCALHOSTONLY.isLocalRequest accepts the
                    // servlet request. Other sources get an error object with no success field.
                    // The admin method then authenticates and checks the nid itself.
                    if (LOCALHOSTONLY.isLocalRequest(req)) {
                            CDEBUG.printf(CDEBUG.GREEN, "(adf_manual_check_swap_admin) called locally");
                            return admin_adf_manual_check_swap(json);
                    } else {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("error", "illegal attempt to adf_manual_check_swap_admin from non-localhost source");
                        return jo;
                    }
                // ----------------------------------------------------------------------------                                
                case "adf_manual_change_status_admin":
                    // Same localhost gate as above, for the manual status change.
                    if (LOCALHOSTONLY.isLocalRequest(req)) {
                            CDEBUG.printf(CDEBUG.GREEN, "(adf_manual_change_status_admin) called locally");
                            return admin_adf_manual_change_status(json);
                    } else {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("error", "illegal attempt to adf_manual_change_status_admin from non-localhost source");
                        return jo;
                    }
                    
                // ----------------------------------------------------------------------------                                    
                case "adf_manual_approve_swap_admin":
                    // Same localhost gate as above, for manual swap approval.
                    if (LOCALHOSTONLY.isLocalRequest(req)) {
                            CDEBUG.printf(CDEBUG.GREEN, "(adf_manual_approve_swap_admin) called locally");
                            return admin_adf_manual_approve_swap(json);
                    } else {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("error", "illegal attempt to adf_manual_approve_swap_admin from non-localhost source");
                        return jo;
                    }
                    
                // ----------------------------------------------------------------------------                    
                case "adf_expire_swap_admin":
                    // Same localhost gate as above, for swap expiry.
                    if (LOCALHOSTONLY.isLocalRequest(req)) {
                            CDEBUG.printf(CDEBUG.GREEN, "(adf_expire_swap_admin) called locally");
                            return admin_adf_expire_swap(json);
                    } else {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("error", "illegal attempt to adf_expire_swap_admin from non-localhost source");
                        return jo;
                    }
               
                // ----------------------------------------------------------------------------                                
                case "ghostFileDetails":
                    JsonElement fileDetailsAuth = handleAuth(json);
                    if (!((JsonObject) fileDetailsAuth).get("success").getAsBoolean()) {
                        return fileDetailsAuth;
                    }
                    if (json.get("file_nid")==null) {
                        return createErrorResponse("Missing file_nid parameter");
                    }
                    // The file nid is passed on as the raw string from the request; parsing
                    // happens in LOCALRELONHELPER.
                    return LOCALRELONHELPER.ghostFileDetails( json.get("file_nid").getAsString());
                
                // ----------------------------------------------------------------------------   
                case "getFromAddresses":
                    JsonElement fromAddressesAuth = handleAuth(json);
                    if (!((JsonObject) fromAddressesAuth).get("success").getAsBoolean()) {
                        return fromAddressesAuth;
                    }
                    // handleGetUserEmailAddresses performs no authentication of its own, so this
                    // check is what protects the address list.
                    return handleGetUserEmailAddresses(json);
 
                // ----------------------------------------------------------------------------
                case "markAmailRead":
                    JsonElement markReadAuth = handleAuth(json);
                    if (!((JsonObject) markReadAuth).get("success").getAsBoolean()) {
                        return markReadAuth;
                    }
                    String userNid = json.get("user_nid").getAsString();
                    if (json.get("amail_id")==null) {
                        return createErrorResponse("Missing amail_id parameter");
                    }
                    long amailIdx = json.get("amail_id").getAsLong();
                    // The mark result from the amail helper is returned as the response.
                    return amailHelper.markAmailRead(userNid, amailIdx);
                
                // ----------------------------------------------------------------------------
                case "sendAmail":
                    JsonElement sendAmailAuth = handleAuth(json);
                    if (!((JsonObject) sendAmailAuth).get("success").getAsBoolean()) {
                        return sendAmailAuth;
                    }
                    // validate this does not crash java
                    if (json.get("fromAddress")==null){
                        // Only presence is checked for the four mail fields. Any exception from
                        // sendAmail is logged and reduced to a generic "amail send error" so
                        // exception details are not returned to the client.
                        return createErrorResponse("Missing fromAddress parameter");
                    }
                     if (json.get("to")==null){
                        return createErrorResponse("Missing to parameter");
                    }
                     if (json.get("subject")==null){
                        return createErrorResponse("Missing subject parameter");
                    }
                     if (json.get("body")==null){
                        return createErrorResponse("Missing body parameter");
                    }
                    try {
                        return amailHelper.sendAmail(json);
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        return createErrorResponse("amail send error");
                    }
                    
                // ----------------------------------------------------------------------------                                        
                case "deleteCableMsg":
                    // here the recipient owns a copy, and needs to sign with a secondary
                    return deleteCableMsg(json);
                   
                // ----------------------------------------------------------------------------                                    
                case "updateCableMsgStatus":
                    logger.info("(ghostnethandler) updateCableMsgStatus");
                    JsonElement cableStatusAuth = handleAuth(json);
                    if (!((JsonObject) cableStatusAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  updateCableMsgStatus bad auth");
                        return cableStatusAuth;
                    }
                    if (json.get("cable_msg_id") == null) {
                        // The error message is just the missing field name.
                        return createErrorResponse("cable_msg_id");
                    }
                    logger.info("(ghostnethandler) calling updateCableMsgStatus");
                    // The request JSON is passed whole to GHOSTDBManager, together with a true
                    // flag, once authentication and the cable_msg_id presence check pass.
                    return ANNE.getGhostM().updateCableMsgStatus(json,true);
                
                // ----------------------------------------------------------------------------    
                case "auditCableMsg":
                    logger.info("(ghostnethandler) auditCableMsg");
                    JsonElement auditCableAuth = handleAuth(json);
                    if (!((JsonObject) auditCableAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  auditCableMsg bad auth");
                        return auditCableAuth;
                    }
                    if (json.get("cable_msg_id") == null) {
                        return createErrorResponse("cable_msg_id");
                    }
                    logger.info("(ghostnethandler) calling ghost_db_auditCableMsg");
                    // Same guards as updateCableMsgStatus: authentication, then cable_msg_id
                    // presence, then the GHOSTDBManager audit call with a true flag.
                    return ANNE.getGhostM().ghost_db_auditCableMsg(json,true);
                    
                // ----------------------------------------------------------------------------                                    
                case "updateCableMsgStatus_read_batch":
                    logger.info("(ghostnethandler) updat3CableMsgStatus_read_batch");
                    JsonElement readBatchAuth = handleAuth(json);
                    if (!((JsonObject) readBatchAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  updat3CableMsgStatus_read_batch bad auth");
                        return readBatchAuth;
                    }
                    // Unlike the single-message variants, no cable_msg_id check happens here; the
                    // batch contents are left to GHOSTDBManager.
                    return ANNE.getGhostM().updateCableMsgStatus_read_batch(json,true);
                    
                // ----------------------------------------------------------------------------                
                case "deleteGhostFile":
                    logger.info("(ghostnethandler) deleteGhostFile");
                    // deleteGhostFile does its own authentication and ownership check.
                    return deleteGhostFile(json);
               
                    // ----------------------------------------------------------------------------              
                case "getGhostTabsForNid":
                    logger.info("(ghostnethandler) getGhostTabsForNid");
                    JsonElement tabsAuth = handleAuth(json);
                    if (!((JsonObject) tabsAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  getGhostTabsForNid bad auth");
                        return tabsAuth;
                    }
                    // Ghost tabs are looked up by the nid the client sent, after it passed
                    // authentication.
                    return ANNE.getGhostM().getGhostTabsForNid(json.get("user_nid").getAsString());
                // ----------------------------------------------------------------------------              
                case "auditTabWithChain":
                    logger.info("(GhostNetHandler) auditTabWithChain");
                    JsonElement auditTabAuth = handleAuth(json);
                    if (!((JsonObject) auditTabAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  auditTabWithChain bad auth");
                        return auditTabAuth;
                    }
                    return ANNE.getGhostM().auditTabWithChain(json);   
                    
                // ----------------------------------------------------------------------------                    
                case "payGhostLedgerOut":
                    logger.info("(GhostNetHandler) payGhostLedgerOut");
                    JsonElement payLedgerAuth = handleAuth(json);
                    if (!((JsonObject) payLedgerAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  payGhostLedgerOut bad auth");
                        return payLedgerAuth;
                    }
                    // The ledger pay-out signature is produced from the raw request after
                    // authentication.
                    return ANNE.getGhostM().MANUAL_we_giveASquareUpSig(json);
                                            
                 // ----------------------------------------------------------------------------                               
                case "postCreditOtherGhostLedger":
                    logger.info("(ghostnethandler) postCreditOtherGhostLedger");
                    JsonElement creditLedgerAuth = handleAuth(json);
                    if (!((JsonObject) creditLedgerAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  postCreditOtherGhostLedger bad auth");
                        return creditLedgerAuth;
                    }
                    
                    // The credit is created before the receiving peer is looked up, so
                    // we_giveAGhostCredit has already run even when the lookup below fails and a
                    // bad response is returned.
                    JsonObject giveJO = ANNE.getGhostM().we_giveAGhostCredit(json);
                    String to_nidlongstr = json.get("to_nid").getAsString();
                    // now send it to the receiver
                    // simple ecom, doesn't matter if it fails
                    PeerImpl peerHomeImpl = Helpers.getOrCreateTempHomeNodePeer_naked(to_nidlongstr, null); 
                    // getOrCreateTempHomeNodePeer_naked is called with no annode hint and yields
                    // null when no home node is known for to_nid.
                    if (peerHomeImpl==null ) {
                        logger.warn("we have no way to contact this peer!!!");
                        return JSON.bad("Cannot contact this peer, unknown home node.");
                    }
                    // When the receiver is homed on this annode, the ecom is handled in-process.
                    // ecomtype is added to giveJO here, so the response object also carries it. On
                    // the remote path, proxyNewEcom gets the type as a separate argument.
                    if (peerHomeImpl.isSelf()) {
                        logger.info("send GHOST_LEDGER_CREDIT_OTHER to same node, no proxyNewEcom needed");
                        giveJO.addProperty("ecomtype", "GHOST_LEDGER_CREDIT_OTHER");
                        Ecoms.processSameNodeEcom("GHOST_LEDGER_CREDIT_OTHER", giveJO);
                    } else {
                        Ecoms.proxyNewEcom(peerHomeImpl, 
                                "GHOST_LEDGER_CREDIT_OTHER",
                                giveJO);
                    }
                 
                    
                    
                    // Cluster sync only happens when clusters exist and the target ledger is
                    // syncable. Every branch returns the same giveJO, and sendClusterSyncAsync
                    // does not change what the caller receives.
                    if (GHOST_CLUSTER.hasGhostClusters() && GHOST_CLUSTER.isSyncableLedger(to_nidlongstr)) {
                        // The pending command set is built with the peer's annode nid. Its
                        // pending_ghost_cmds and skip_this_node_nidlongstr fields are handed to
                        // the async cluster sync as they are.
                        PendingGhostCmds PGCs = new PendingGhostCmds(peerHomeImpl.getAnnodeNidString());
                        PGCs.addPendingGhostCmd("ghost_ledger", 1, giveJO);
                        if (PGCs.hasPendings(peerHomeImpl.getAnnodeNidString())) {
                           GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER", 
                                   PGCs.pending_ghost_cmds, 
                                   PGCs.skip_this_node_nidlongstr);
                           return giveJO;
                       } else {
                           return giveJO;
                       }
                    } else {
                        return giveJO;
                    }
                // ----------------------------------------------------------------------------                    
                case "getPeerInfo":
                     // getPeerInfo is static and runs without authentication; it needs only
                     // other_user_nid.
                     return getPeerInfo(json);
                 
                // ----------------------------------------------------------------------------                    
                case "setDiscoveryHome":
                    logger.info("(ghostnethandler) setDiscoveryHome");
                    // The whole request JSON goes to AnnodeDiscovery.addNewFromWeb, which decides
                    // what it registers.
                    return NetworkParametersAnneBase.getInstance().getAD().addNewFromWeb(json);
                
                  // ----------------------------------------------------------------------------
                case "dehome":
                    logger.info("dehome request");
                    // dehome authenticates and then requires the user to be discoverable before
                    // removing the home entry.
                    return dehome(json);
                    
                // ----------------------------------------------------------------------------                    
                case "getGhostLedgerForAccount":
                    logger.info("(ghostnethandler) getGhostLedgerForAccount");
                    JsonElement ledgerAuth = handleAuth(json);
                    if (!((JsonObject) ledgerAuth).get("success").getAsBoolean()) {
                        logger.warn("(ghostnethandler)  getGhostLedgerForAccount bad auth");
                        return ledgerAuth;
                    }
                    // The ledger is fetched from the request JSON after authentication.
                    return ANNE.getGhostM().getGhostLedgerForAccount(json);  
                    
                // ----------------------------------------------------------------------------
                case "joinPublicGroup":
                     return GroupMsgHelper.joinPublicGroup_fromApi(json);
                // ----------------------------------------------------------------------------                    
                case "forceFullResync":
                    logger.info("(ghostnethandler) forceFullResync");
                    JsonElement auth = handleAuth(json);
                    if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
                        return (JsonObject) auth;
                    }
                    // cable_id is read without a presence check; if it is missing, the exception
                    // is caught by the outer handler and becomes a "case exception" response.
                    String cable_id = json.get("cable_id").getAsString();
                    return  GroupMsgHelper.forceFullResync(cable_id, json.get("user_nid").getAsString());
                    
                    
                // ----------------------------------------------------------------------------                
                case "getGhostOuts":
                    // The LOCALRELONHELPER actions from here to setGhostFileMetadata receive the
                    // raw request JSON with no handleAuth call in this switch.
                    return LOCALRELONHELPER.getGhostOuts(json);
                    
                    
                // ----------------------------------------------------------------------------                
                case "createGhostNeuron":
                    return LOCALRELONHELPER.createGhostNeuron(json);
               
                // ----------------------------------------------------------------------------                    
                case "addGhostRelon":
                    return LOCALRELONHELPER.addGhostRelon(json);
                    
                    
                // ----------------------------------------------------------------------------                    
                case "deleteGhostNeuron":
                    return LOCALRELONHELPER.deleteGhostNeuron(json);
                    
                // ----------------------------------------------------------------------------                    
                case "ripYTAudio":
                    return LOCALRELONHELPER.ripYTAudio(json);
                    
                // ----------------------------------------------------------------------------                    
                case "copyExistingForPeer":
                     return LOCALRELONHELPER.copyExistingForPeer(json);
                     
               // ----------------------------------------------------------------------------                                          
                case "grantExistingAccess":
                    return LOCALRELONHELPER.grantExistingAccess(json);
                    
                // ----------------------------------------------------------------------------                                          
                case "getMyGhostRelons":
                    return LOCALRELONHELPER.getMyGhostRelons(json);
                    
                // ----------------------------------------------------------------------------                                                                                                                                                                                                                                        
                case "setGhostFilePublic":
                    return  LOCALRELONHELPER.setGhostFilePublic(json);
                    
                // ----------------------------------------------------------------------------                                                                     
                case "setGhostFileMetadata":
                    return  LOCALRELONHELPER.setGhostFileMetadata(json);
                    
                // ----------------------------------------------------------------------------                                                                                         
                case "markMessageRead_outbound":
                    logger.info("(ghostnethandler) markMessageRead");
                    // The handler behind this action marks the message as READ in the database and
                    // answers with the new status.
                    return markMessageRead_outbound(json);
                    
                // ----------------------------------------------------------------------------    
                case "syncCables":
                    logger.info("(ghostnethandler) syncCables");
                    // Each sync handler below performs handleAuth itself before reading anything.
                    return handleSyncCables(json);
                    
                 // ----------------------------------------------------------------------------                
                case "getCableMsgsByCable":
                    logger.info("(ghostnethandler) getCableMsgsByCable");
                    return handleGetCableMsgsByCable(json);
               
                // ----------------------------------------------------------------------------                    
                case "syncCableMsgs":
                    logger.info("(ghostnethandler) syncCableMsgs");
                    return handleSyncCableMsgs(json);
                    
                // ----------------------------------------------------------------------------                    
                case "syncPublicGroupCounts":
                    logger.info("(ghostnethandler) SyncPublicGroupCounts");
                    return handleSyncPublicGroupCounts(json);
                    
                 // ----------------------------------------------------------------------------                   
                case "getGroupReactionSummaries":
                    logger.info("(ghostnethandler) getGroupReactionSummaries");
                    // Reaction summaries come from GroupMsgHelper with the raw request and no
                    // handleAuth call here.
                    return GroupMsgHelper.getReactionSummaries(json);
                
                    
                    
                // ----------------------------------------------------------------------------                        
                case "syncPublicGroupMsgs":
                    logger.info("(ghostnethandler) syncPublicGroupMsgs");
                    return handleSyncPublicGroupMsgs(json);
                    
                // ----------------------------------------------------------------------------                        
                case "sendCableMsg":
                    logger.info("ghostNetHandler sendCableMsg");
                    // handleSendCableMsg returns before delivery is known for remote recipients;
                    // the final status arrives later through notifySender.
                    return handleSendCableMsg(json);
                
                // ----------------------------------------------------------------------------                        
                case "reSendCableMsg":
                    logger.info("ghostNetHandler reSendCableMsg");
                    return handleReSendCableMsg(json);
                
                // ----------------------------------------------------------------------------
                case "getDMCableReactions":
                    logger.info("(ghostnethandler) getDMCableReactions");
                    // These three reaction handlers declare SQLException; it propagates to the
                    // outer catch here.
                    return getDMCableReactions(json);
                    
                // ----------------------------------------------------------------------------    
                case "toggleDMReaction":
                    logger.info("(ghostnethandler) toggleDMReaction");
                    return handleToggleDMReaction(json);
                    
                // ----------------------------------------------------------------------------
                case "handleIncomingReaction":
                    logger.info("(ghostnethandler) handleIncomingReaction");
                    return handleIncomingReaction(json);
                    
                    
                // ----------------------------------------------------------------------------
                case "searchGhostFiles":
                    logger.info("(ghostnethandler) searchGhostFiles");
                    JsonElement searchFilesAuth = handleAuth(json);
                    if (!((JsonObject) searchFilesAuth).get("success").getAsBoolean()) {
                        return searchFilesAuth;
                    }
                    if (json.get("q") == null) {
                        return createErrorResponse("Missing q parameter");
                    }
                    String q = json.get("q").getAsString();
                    String file_type=null;
                    // A missing file_type, or the literal string "null" from a client that
                    // serialised a null, both mean no file type filter.
                    if (json.get("file_type") == null || json.get("file_type").getAsString().equals("null")) {
                        file_type = null;
                    } else {
                        file_type = json.get("file_type").getAsString();
                    }
                    String user_nidlongstr = json.get("user_nid").getAsString();
                    // page and limit are required here and passed on without clamping, unlike
                    // getAmails, which applies defaults and bounds.
                    if (json.get("page")==null) {
                        return createErrorResponse("Missing page parameter");
                    }
                    int page = json.get("page").getAsInt();
                    if (json.get("limit")==null) {
                        return createErrorResponse("Missing limit parameter");
                    }
                    int limit = json.get("limit").getAsInt();
                   return  LOCALRELONHELPER.searchGhosts(q, file_type, user_nidlongstr, page,  limit);
                    
                // ----------------------------------------------------------------------------                                        
                default:
                    // Unrecognised actions echo the action name back inside the error message.
                    return createErrorResponse("Unknown action: " + action);
                  
            }
        } catch (Exception e) {
            // The stack trace is printed and the exception message is returned to the client
            // inside the error string.
            e.printStackTrace();
            return createErrorResponse("case exception " + e.getMessage());
        }
    }
    
    /**
     * Deletes a local ghost file only after authentication, a parseable ghost_file_nid, and a
     * check that the authenticated user authored the ghost neuron.
     */
    private JsonElement deleteGhostFile(JsonObject json) {
        JsonElement auth = handleAuth(json);
            if (!((JsonObject) auth).get("success").getAsBoolean()) {
                logger.warn("(ghostnethandler)  deleteGhostFile bad auth");
                return auth;
            }
            
            // The error text names file_nid, but the field checked is ghost_file_nid.
            if (json.get("ghost_file_nid") == null) {
                return createErrorResponse("missing file_nid parameterr"); 
            }
            // Conversions.getAsLongFromJSON can return null for an unparseable value, which is
            // rejected before any lookup.
            Long file_nid = Conversions.getAsLongFromJSON(json, "ghost_file_nid");
            if (file_nid==null) return JSON.bad("bad file nid");
            try {
                String userNid = json.get("user_nid").getAsString();
                // The author check takes the user nid as a signed long. Its Boolean result is
                // unboxed in the next line.
                Boolean isOwner = LOCALRELONHELPER.isGhostNeuronAuthor(file_nid, Conversions.getSignedLong(userNid));
                if (!isOwner) return createErrorResponse("illegal attempt, not the ghost neuron owner!"); 
                // Deletion is reached only after the ownership check passes.
                AnneFiles.deleteLocalfile(file_nid);
            } catch (Exception e) {
                // Any exception from parsing, the author lookup or the file deletion gives the
                // same generic bad response.
                return JSON.bad("something went wrong");
            }
            return JSON.good("file deleted");
    }
   
    /**
     * Deletes one cable message for the authenticated user. It requires cable_msg_id and
     * recipient_nid, and passes an optional second_signature together with a true flag to
     * GHOSTDBManager.deleteCableMsg. A false result is not an error when the message can no longer
     * be found, so repeated deletes still report good.
     */
    private JsonElement deleteCableMsg(JsonObject json) {
        NetworkParametersAnneBase.BALOG("(deleteCableMsg) deleteCableMsg");
        JsonElement auth = handleAuth(json);
        if (!((JsonObject) auth).get("success").getAsBoolean()) {
            NetworkParametersAnneBase.BALOG("(deleteCableMsg)  deleteCableMsg bad auth");
            return auth;
        }
        if (json.get("cable_msg_id") == null) {
            NetworkParametersAnneBase.BALOG("(deleteCableMsg) deleteCableMsg missing cable_msg_id");
            return createErrorResponse("cable_msg_id");
        }
        long cable_msg_id = json.get("cable_msg_id").getAsLong();
        if (json.get("recipient_nid") == null) {
            NetworkParametersAnneBase.BALOG("(deleteCableMsg) missing recipient_nid");
            return createErrorResponse("recipient_nid");
        }
        String recipient_nid = json.get("recipient_nid").getAsString();
        GHOSTDBManager cm = ANNE.getGhostM();
        String second_signature=null;
        // second_signature is optional; null is passed when the field is absent.
        if (Helpers.jsonExists(json, "second_signature")) {
                    second_signature = json.get("second_signature").getAsString();
        }
        try {
            Boolean deleted = cm.deleteCableMsg(json.get("user_nid").getAsString(),
                    cable_msg_id, recipient_nid, true,second_signature);
            if (deleted) {
                NetworkParametersAnneBase.BALOG("(deleteCableMsg) deleted cable "+cable_msg_id);
                return JSON.good("record deleted");
            } else {
                
                // When the delete reports false, the message is looked up again. A null lookup, or
                // an object without cable_msg_id, counts as already deleted and returns good. Only
                // a message that still exists falls through to "problem with delete".
                JsonObject cable_msg_JO = cm.getCableMsgById(cable_msg_id);
                if (cable_msg_JO==null) {
                    return JSON.good("cable already deleted (didn't exist)");
                } else {
                    if (Helpers.jsonExists(cable_msg_JO, "cable_msg_id")) {
                        // something went wrong
                        
                    } else {
                       return JSON.good("cable already deleted (didn't exist)");
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors are printed and end in the final bad response.
            e.printStackTrace();
        }
        return JSON.bad("problem with delete");
    }
    
    /**
     * Removes this annode as the home node for the authenticated user. The user must first be
     * discoverable on this annode; otherwise the request is rejected before any change.
     */
    public JsonElement dehome(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return (JsonObject) auth;
        }
        String user_nid_longstr = json.get("user_nid").getAsString();
        Boolean bIS_DISCOVERABLE = NetworkParametersAnneBase.getInstance().getAD().isDiscoverable(user_nid_longstr);
        if (!bIS_DISCOVERABLE) return JSON.bad("User is no discoverable on this annode.  Can't dehome, a non-home!");
        // The removal is keyed by both the user nid and this annode's nid.
        NetworkParametersAnneBase.getInstance().getAD().removeHomeNodeFromThisAnnode(user_nid_longstr, ANNE.annode_nidlongstr);
        return JSON.good("dehomed");
    }
    /**
     * Reports the avatar nid for another user without authentication. status is "good" in every
     * returned branch, including when the nid is not discoverable or has no profile relon. In
     * those cases avatar_nid is the empty string.
     */
    public static JsonElement getPeerInfo(JsonObject json) {
        if (!Helpers.jsonExists(json, "other_user_nid")) {
            logger.warn("missing other_user_nid");
             return createErrorResponse_static("Missing other_user_nid parameter in getPeerInfo");
        }
        String other_user_nid = json.get("other_user_nid").getAsString();
        AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
        if (!ad.isDiscoverable(other_user_nid)) {
            logger.info("nid {} is not discoverable.  Discover first before trying to do coms!",other_user_nid);
           
            JsonObject jo = new JsonObject();
            jo.addProperty("avatar_nid", "");
            jo.addProperty("status", "good");
            // NODE_DEHOMED is added only on the undiscoverable path, when AnnodeDiscovery reports
            // the nid as dehomed.
            if (ad.dehomed(other_user_nid)) {
                jo.addProperty("NODE_DEHOMED",true);
            }
            return jo;
        }
        
        RelonsThisAnnodeOnlyRecord ghostRelon = LOCALRELONHELPER.getProfileNid(other_user_nid); 
        JsonObject jo = new JsonObject();
        if (ghostRelon != null) {
            // The profile relon's toA value is the avatar nid, rendered as an unsigned string for
            // the client.
            jo.addProperty("avatar_nid", Conversions.getUnsignedString(ghostRelon.getToA().longValue()));
        } else {
            logger.info("no ghost relon found for this discovered nid {}",other_user_nid);
            jo.addProperty("avatar_nid","");
        }
        jo.addProperty("status", "good");
        return jo;
    }
    
    /**
     * Authenticates, then returns the DM cable reactions that CableMsgReactions builds from the
     * raw request.
     */
    public JsonObject getDMCableReactions(JsonObject je) throws SQLException {
        JsonElement auth = handleAuth(je);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
                return (JsonObject) auth;
        }
        return CableMsgReactions.getDMCableReactions(je);
    }
    
    /**
     * Toggles a DM reaction, then either delivers it in-process or sends it to the recipient's
     * home annode as a CABLE_STATUS_REACTION ecom on a new thread. It returns the toggled reaction
     * object at once, before any remote delivery outcome is known; the outcome is pushed to
     * sockets later.
     */
    public JsonObject handleToggleDMReaction(JsonObject je) throws SQLException {
        JsonElement auth = handleAuth(je);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
                        logger.warn("(handleToggleDMReaction) bad auth");
                        return (JsonObject) auth;
        }
        Boolean bDO_ECOM = false;
        // The ecom path is chosen by Helpers.jsonExists on doEcom or do_ecom, so the field's
        // presence decides, not its boolean value.
        if (Helpers.jsonExists(je, "doEcom") || Helpers.jsonExists(je, "do_ecom")) {
            bDO_ECOM = true;
        }
        // eventually should return a status1!
        JsonObject reactionJO = CableMsgReactions.toggleDMReaction(je, bDO_ECOM);
        // reaction_id is read before either path, and both the background thread and the same-node
        // branch use it.
        String reaction_id2 = reactionJO.get("reaction_id").getAsString();
        // The reaction has already been toggled and stored above. A JSON.wrong response for a
        // missing ecom field therefore comes after the local change.
        if (bDO_ECOM) {
             if (!Helpers.jsonExists(je, "remote_annode_nid")) {
                logger.warn("(handleToggleDMReaction) missing remote_annode_nid");
                return JSON.wrong("remote_annode_nid");
            }
            if (!Helpers.jsonExists(je, "second_signature")) {
                logger.warn("(handleToggleDMReaction) missing second_signature");
                return JSON.wrong("second_signature");
            }
            if (!Helpers.jsonExists(je, "recipient_nid")) {
                logger.warn("(handleToggleDMReaction) missing recipient_nid");
                return JSON.wrong("recipient_nid");
            }
            if (!Helpers.jsonExists(je, "cable_id")) {
                logger.warn("(handleToggleDMReaction) missing cable_id");
                return JSON.wrong("cable_id");
            }
            String second_signature = je.get("second_signature").getAsString();
            je.addProperty("second_signature", second_signature);
            String recipient_nidlongstr = je.get("recipient_nid").getAsString();
            je.addProperty("recipient_nid", recipient_nidlongstr);
            String cable_id = je.get("cable_id").getAsString();
            je.addProperty("cable_id", cable_id);
            
            
            String remote_annode_nidlongstr = je.get("remote_annode_nid").getAsString();
            logger.info("remote_annode_nidlongstr set to {}", remote_annode_nidlongstr);
            // The remote annode nid is converted to a signed long so it can be compared with the
            // Long annode_nid of the peer found below.
            Long remote_annode_nid = Conversions.getSignedLong(remote_annode_nidlongstr);
            PeerImpl peer = null;
            logger.warn("(handleToggleReaction) --- SHOULD PROVIDE remote_annode_nid if possbile!!!");
            // The peer lookup gets both the recipient nid and the client's remote annode hint and
            // returns null when no home node can be found.
            peer = Helpers.getOrCreateTempHomeNodePeer_naked(recipient_nidlongstr,remote_annode_nidlongstr);
            if (peer == null) {
                logger.warn("(handleToggleDMReaction) we have no way to contact this peer");
                return JSON.bad("Cannot contact this peer, unknown home node.");
            }
            // A disagreement between the client's annode and the peer found is only logged; the
            // ecom still goes to the peer the lookup returned.
            if (!peer.annode_nid.equals(remote_annode_nid)) {
                logger.warn("problem, our node disagrees with where the home node is.!");
            }
            Long recipient_nid = Conversions.getSignedLong(recipient_nidlongstr);
            // send method handles if it is same node
            logger.info("[ECOM] (handleToggleDMReaction) sending ecom for DM REACTION");
            String reaction_id = reactionJO.get("reaction_id").getAsString();
            // peer is assigned twice, so it is not effectively final; p2 gives the lambda a final
            // reference to capture.
            PeerImpl p2 = peer;
            // One new thread per reaction sends the ecom and handles its outcome. The HTTP
            // response does not wait for it.
            new Thread(() -> {
                JsonObject result = Helpers.sendEcom(p2,
                        "CABLE_STATUS_REACTION", ANNE.annode_nid, reactionJO, recipient_nid);
                // this is the case when our node is sure that the message was NOT sent someplace that we perhaps cannot prove
                if ((result != null) && Helpers.statusGoodOrSuccess(result)) {
                    
                        // A non-null result that Helpers.statusGoodOrSuccess accepts marks the
                        // reaction DELIVERED. A status update carrying cable_msg_id and
                        // reaction_value from the request is then pushed to the reacting user's
                        // sockets.
                        try {
                            CableMsgReactions.updateReactionStatus(reaction_id, "DELIVERED");
                            
                            // we should send something to the user as a UI update
                            JsonObject reactionUpdateJO = new JsonObject();
                            reactionUpdateJO.addProperty("reaction_status", "DELIVERED");
                            reactionUpdateJO.addProperty("reaction_id", reaction_id);
                            
                            long cable_msg_id = je.get("cable_msg_id").getAsLong();
                            reactionUpdateJO.addProperty("cable_msg_id", cable_msg_id+"");
                            String reaction_value =je.get("reaction_value").getAsString();
                            reactionUpdateJO.addProperty("reaction_value", reaction_value);
                            String user_nid_longstr =je.get("user_nid").getAsString();
                            logger.info("this should be the original user {} who had the reaction, and we are confirming it was received", user_nid_longstr);
                            // The update goes to the nid that made the reaction, under the
                            // CABLE_MSG_REACTION_STATUS_UPDATE type, so its clients can change the
                            // shown status.
                            CableMsgReactions.standardEncryptedCableUpdateSocket(user_nid_longstr,
                                    reactionUpdateJO,
                                    "CABLE_MSG_REACTION_STATUS_UPDATE");
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                              
                    } else {
                        // this reaction will be sent over when its ready? we need a button
                        // to retry sending the reaction? not the message
                        JsonObject notDeliveredJO = reactionJO.deepCopy();
                        // A deep copy is tagged NOT_DELIVERED, so the reactionJO already handed
                        // back to the caller is not modified by this thread.
                        notDeliveredJO.addProperty("reaction_status", "NOT_DELIVERED");
                        
                        // The not-delivered copy is pushed to the recipient nid's sockets as a
                        // CABLE_MSG_REACTION event.
                        CableMsgReactions.standardEncryptedCableUpdateSocket(recipient_nidlongstr,
                                        notDeliveredJO,
                                        "CABLE_MSG_REACTION");
            }               
        }).start();      
        } else {
            // do not need to send ecom, we are on the same annode!
            logger.info("peer is on same node, no ecom needed for DM reaction");
            // On the same-node path no peer lookup is made. The reaction is marked DELIVERED at
            // once and the unmodified reactionJO is pushed to the recipient's sockets.
            String recipient_nidlongstr2 = je.get("recipient_nid").getAsString();
             CableMsgReactions.updateReactionStatus(reaction_id2, "DELIVERED");
                      
           CableMsgReactions.standardEncryptedCableUpdateSocket(recipient_nidlongstr2,
                   reactionJO,
                   "CABLE_MSG_REACTION");
        }
        // Both paths return the reaction object from toggleDMReaction. On the ecom path, delivery
        // is still in flight at this point.
        return reactionJO;
   }
    /**
     * Authenticates, then passes the raw request to CableMsgReactions.handleIncomingReaction and
     * returns its result.
     */
    public JsonObject handleIncomingReaction(JsonObject je) throws SQLException {
        JsonElement auth = handleAuth(je);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
               return (JsonObject) auth;
        }
        return   CableMsgReactions.handleIncomingReaction(je);
    }
    
    /**
     * Lists the sender addresses GHOSTDBManager holds for user_nid. Any exception becomes success
     * false with the exception message, so the response always carries success. The caller is
     * expected to have authenticated already.
     */
    private JsonElement handleGetUserEmailAddresses(JsonObject json) {
        JsonObject result = new JsonObject();
        try {
            String userNid = json.get("user_nid").getAsString();
            GHOSTDBManager cm = ANNE.getGhostM();
            JsonArray addresses = cm.getUserEmailAddresses(userNid);
            
            result.addProperty("success", true);
            result.add("addresses", addresses);
            
        } catch (Exception e) {
            result.addProperty("success", false);
            result.addProperty("error", e.getMessage());
        }
        return result;
    }
    
    /**
     * Checks the admin swap request with handleAuth, then requires the authenticated nid to be an
     * ANNE nid or one of three fixed Consts nids. Only then does it pass the raw request to
     * ADFSWAPS.
     */
    public JsonElement admin_adf_manual_check_swap (JsonObject json) {
       JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
               logger.warn("(admin_adf_manual_check_swap) bad auth");
               return (JsonObject) auth;
        }
        String admin_nidlongstr =  json.get("user_nid").getAsString();
        Long admin_nid = Conversions.getSignedLong(admin_nidlongstr);
        
        // The check passes when Consts.isANNE accepts the nid or it equals one of the three listed
        // constants; any other authenticated user gets "illagal ACCESS" and a warning log.
        if (!Consts.isANNE(admin_nid) && !admin_nid.equals(Consts.NID_MRSCATMAN) &&
                !admin_nid.equals(Consts.NID_JOHNNY5) && !admin_nid.equals(Consts.NID_ANNE_DEV_FUND)) {
            logger.warn("!!!!!!!!!!!!!!! user {} tried to access admin_adf_manual_check_swap", admin_nid);
            return JSON.bad("illagal ACCESS");
            
            
        }
        return ADFSWAPS.admin_adf_manual_check_swap(json);
    }
    
    /**
     * Same authentication and admin nid list as admin_adf_manual_check_swap, guarding
     * ADFSWAPS.admin_adf_manual_change_status.
     */
    public JsonElement admin_adf_manual_change_status (JsonObject json) {
         JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
               logger.warn("(admin_adf_manual_change_status) bad auth");
               return (JsonObject) auth;
        }
        String admin_nidlongstr =  json.get("user_nid").getAsString();
        Long admin_nid = Conversions.getSignedLong(admin_nidlongstr);
        if (!Consts.isANNE(admin_nid) && !admin_nid.equals(Consts.NID_MRSCATMAN) &&
                !admin_nid.equals(Consts.NID_JOHNNY5) && !admin_nid.equals(Consts.NID_ANNE_DEV_FUND)) {
            logger.warn("!!!!!!!!!!!!!!! user {} tried to access admin_adf_manual_change_status", admin_nid);
            return JSON.bad("illagal ACCESS");
        }
        return ADFSWAPS.admin_adf_manual_change_status(json);
    }
    
    /**
     * Same authentication and admin nid list, guarding manual swap approval.
     */
    public JsonElement admin_adf_manual_approve_swap (JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
               logger.warn("(admin_adf_manual_approve_swap) bad auth");
               return (JsonObject) auth;
        }
        String admin_nidlongstr =  json.get("user_nid").getAsString();
        Long admin_nid = Conversions.getSignedLong(admin_nidlongstr);
        if (!Consts.isANNE(admin_nid) && !admin_nid.equals(Consts.NID_MRSCATMAN) &&
                !admin_nid.equals(Consts.NID_JOHNNY5) && !admin_nid.equals(Consts.NID_ANNE_DEV_FUND)) {
            logger.warn("!!!!!!!!!!!!!!! user {} tried to access admin_adf_manual_approve_swap", admin_nid);
            return JSON.bad("illagal ACCESS");
        }
        return ADFSWAPS.admin_adf_manual_approve_swap(json);
    }
    
    /**
     * Same authentication and admin nid list, guarding swap expiry.
     */
    public JsonElement admin_adf_expire_swap (JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
               logger.warn("(admin_adf_expire_swap) bad auth");
               return (JsonObject) auth;
        }
        String admin_nidlongstr =  json.get("user_nid").getAsString();
        Long admin_nid = Conversions.getSignedLong(admin_nidlongstr);
        if (!Consts.isANNE(admin_nid) && !admin_nid.equals(Consts.NID_MRSCATMAN) &&
                !admin_nid.equals(Consts.NID_JOHNNY5) && !admin_nid.equals(Consts.NID_ANNE_DEV_FUND)) {
            logger.warn("!!!!!!!!!!!!!!! user {} tried to access admin_adf_expire_swap", admin_nid);
            return JSON.bad("illagal ACCESS");
        }
        return ADFSWAPS.admin_adf_expire_swap(json);
    }
    
    /**
     * Checks a request by counter and signature and returns a JsonObject with a boolean success in
     * every path. On success it also returns the resolved user_nid and this annode's nid. Missing
     * fields, failed authentication and thrown exceptions all return success false, so callers can
     * always read success.
     */
    public static JsonElement handleAuth(JsonObject json) {
        try {
            // Get user_nid (can be either field name depending on client)
            String userNidLongStr = Helpers.getCamelAlt(json, "user_nid", "sender_nid");
            if (userNidLongStr == null) {
                return createErrorResponse_static("Missing user_nid/sender_nid");
            }
            
            if (!json.has("counter")) {
                return createErrorResponse_static("Missing counter");
            }
            if (!json.has("signature")) {
                return createErrorResponse_static("Missing signature");
            }
            
            // counter must fit an int. A non-numeric counter or signature throws, and the catch
            // below answers "auth failed".
            int providedCounter = json.get("counter").getAsInt();
            String signature = json.get("signature").getAsString();
            
            GHOSTDBManager cm = ANNE.getGhostM();
            // The counter and signature are checked against this annode's nid, so a signature made
            // for another annode is checked against the wrong pair.
            JsonObject authResult = cm.authenticateWithCounter(userNidLongStr, ANNE.annode_nidlongstr, 
                                                             providedCounter, signature);
            // The failure object from GHOSTDBManager is returned unchanged, with its own error
            // fields.
            if (!authResult.get("success").getAsBoolean()) {
               return authResult;
            }
            
            // Success response (user is ready to proceed with operations)
			JsonObject response = new JsonObject();
			// user_nid here is whichever of user_nid or sender_nid was found. handleSendCableMsg
			// and handleGetCableMsgsByCable read this value rather than the request's.
			response.addProperty("success", true);
			response.addProperty("user_nid", userNidLongStr);
			response.addProperty("annode_nid", ANNE.annode_nidlongstr);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse_static("auth failed: " + e.getMessage());
        }
    }
    
    /**
     * Deletes an amail row owned by user_nid, and deletes the stored content file when the count
     * query finds one row for this id. All recipient rows for the id are removed before the
     * caller's external_amails row. Every failure is reported as success false with an error
     * message.
     */
    private JsonElement handleDeleteAmail(JsonObject json) {
		JsonObject result = new JsonObject();

		try {
			String neuronId = json.get("user_nid").getAsString();
			long emailId = json.get("amail_id").getAsLong();

			GHOSTDBManager cm = ANNE.getGhostM();

			// First check if user owns this email and get file path
			try (Connection conn = cm.getConnection()) {
				// Ownership is checked by matching both the amail id and to_nid, so another user's
				// amail with the same id is reported as not found.
				String selectSql = "SELECT content_file_path FROM external_amails WHERE id = ? AND to_nid = ?";
				PreparedStatement selectStmt = conn.prepareStatement(selectSql);
				selectStmt.setLong(1, emailId);
				selectStmt.setString(2, neuronId);
				ResultSet rs = selectStmt.executeQuery();

				if (rs.next()) {
					// Email found and user owns it
					String filePath = rs.getString("content_file_path");

					// Check if this email is broadcast to other recipients
					String countSql = "SELECT COUNT(*) FROM external_amails WHERE id = ?";
					// Counts every external_amails row sharing this id, so the shared content file
					// is kept while other rows still point at it.
					PreparedStatement countStmt = conn.prepareStatement(countSql);
					countStmt.setLong(1, emailId);
					ResultSet countRs = countStmt.executeQuery();
					countRs.next();
					int recipientCount = countRs.getInt(1);

					// Only delete file if last recipient
					if (recipientCount == 1) {
						// Delete the file
						if (filePath != null) {
							// The path is used exactly as stored in content_file_path.
							Path path = Paths.get(filePath);
							try {
								Files.deleteIfExists(path);
								System.out.println("Deleted email file: " + filePath);

								// Try to remove empty parent directory
								Path parentDir = path.getParent();
								// Files.deleteIfExists throws DirectoryNotEmptyException for a
								// directory that still has entries, so the parent is removed only
								// once it is empty; that exception is swallowed.
								if (parentDir != null && Files.isDirectory(parentDir)) {
									try {
										Files.deleteIfExists(parentDir);
									} catch (IOException e) {
										// Directory not empty or other error, ignore
									}
								}
							} catch (IOException e) {
								// Log but don't fail the operation
								System.err.println("Failed to delete email file: " + e.getMessage());
							}
						}
					} else {
						// The file stays on disk when the count is above one; the database rows
						// below are still deleted.
						System.out.println("Keeping email file - " + recipientCount + " recipients remain");
					}

					// Delete recipients first (foreign key constraint)
					String deleteRecipientsSql = "DELETE FROM amail_recipients WHERE amail_id = ?";
					// The recipients delete has no owner filter, so it removes the
					// amail_recipients rows of every recipient of this amail id.
					PreparedStatement deleteRecipientsStmt = conn.prepareStatement(deleteRecipientsSql);
					deleteRecipientsStmt.setLong(1, emailId);
					deleteRecipientsStmt.executeUpdate(); // This will delete all rows with this amail_id

					// Delete the main email record
					String deleteSql = "DELETE FROM external_amails WHERE id = ? AND to_nid = ?";
					// The main delete is filtered by to_nid again, so only the caller's row in
					// external_amails is removed.
					PreparedStatement deleteStmt = conn.prepareStatement(deleteSql);
					deleteStmt.setLong(1, emailId);
					deleteStmt.setString(2, neuronId);

					int deleted = deleteStmt.executeUpdate();
					// success is true when at least one row was deleted; zero rows also adds an
					// error message.
					result.addProperty("success", deleted > 0);

					if (deleted == 0) {
						result.addProperty("error", "Email not found or not owned");
					}

				} else {
					// Email not found
					result.addProperty("success", false);
					result.addProperty("error", "Email not found");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including SQL errors on the ownership query, returns success false
			// with the exception message.
			result.addProperty("success", false);
			result.addProperty("error", e.getMessage());
		}

		return result;
	}
    
    
    /**
     * Returns one page of amails for user_nid in a folder, with defaults and bounds on the paging
     * values. The caller authenticates before this is reached.
     */
    private JsonElement handleGetAmails(JsonObject json) {
        if (json==null) return createErrorResponse("Failed to get emails: json is null!");
        try {
            if (!json.has("user_nid")) {
                return createErrorResponse("Missing user_nid");
            }
            
            String userNid = json.get("user_nid").getAsString();
            // Defaults are page 1, limit 20 and folder INBOX.
            int page = json.has("page") ? json.get("page").getAsInt() : 1;
            int limit = json.has("limit") ? json.get("limit").getAsInt() : 20;
            String folder = json.has("folder") ? json.get("folder").getAsString() : "INBOX";
            
            
            // since and after_id default to 0 and are passed through without bounds.
            long since = json.has("since") ? json.get("since").getAsLong() : 0;
            long afterId = json.has("after_id") ? json.get("after_id").getAsLong() : 0;
            
            
            // Validate pagination parameters
            if (page < 1) page = 1;
            // Out-of-range values are corrected instead of rejected. Examples: page 0 becomes 1,
            // limit 0 or -5 becomes 20, limit 500 becomes 100, and limit 50 is kept.
            if (limit < 1) limit = 20;
            if (limit > 100) limit = 100; // Prevent excessive limit
            
            return amailHelper.getAmailsForUser(userNid, folder, page, limit,since,afterId);
            
        } catch (Exception e) {
            e.printStackTrace();
            return createErrorResponse("Failed to get emails: " + e.getMessage());
        }
    }
    
    /**
     * Marks a cable message READ for the authenticated user and answers with cable_msg_id and a
     * READ status. Database errors come back as an error response.
     */
    private JsonElement markMessageRead_outbound(JsonObject json) {
        // we need to send a bcast on the ghost cable msg websockets
        
         JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        
        if (!json.has("cable_msg_id")) {
            return createErrorResponse("Missing cable_msg_id parameter");
        }
        
        // The message id is kept as a string via Helpers.getWildJsonString, and the response
        // returns that same string.
        String cableMsgId = Helpers.getWildJsonString(json,"cable_msg_id");
        String userNid = Helpers.getWildJsonString(json,"user_nid");
        
        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            cm.markMessageAsRead(cableMsgId, userNid);
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("cable_msg_id", cableMsgId+"");
            response.addProperty("cable_msg_status", "READ");
           
            return response;
        } catch (SQLException e) {
            logger.error("Failed to mark message read",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
    
    /**
     * Returns the authenticated user's cables changed after since, wrapped in a success object.
     */
    private JsonElement handleSyncCables(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        
        String userNid = json.get("user_nid").getAsString();
        // since defaults to 0 when absent.
        Long since = Helpers.getWildJsonLong(json,"since", 0L);
        
        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            JsonArray cables = cm.getCablesForUser(userNid, since);
            
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.add("cables", cables);
            
            return response;
        } catch (SQLException e) {
            logger.error("Failed to sync cables",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
    
    /**
     * Returns a page of messages for one cable, but only when the authenticated user is a
     * participant of that cable. The response adds a count equal to the number of messages
     * returned.
     */
    private JsonElement handleGetCableMsgsByCable(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        
        if (!json.has("cable_id")) {
            return createErrorResponse("Missing cable_id parameter");
        }
        
        String cableId = Helpers.getWildJsonString(json,("cable_id"));
        // Defaults are 50 messages from offset 0.
        int limit = Helpers.getWildJsonInt(json,"limit", 50);
        int offset = Helpers.getWildJsonInt(json,"offset", 0);
        
        try {
            // Participation is checked against the nid from handleAuth's response, which may have
            // come from sender_nid.
            if (!GroupMsgHelper.participantExists(cableId, auth.getAsJsonObject().get("user_nid").getAsString())) {
                return createErrorResponse("user_nid is not a participant of this cable");
            }
            GHOSTDBManager cm = ANNE.getGhostM();
            JsonArray messages = cm.getCableMsgsByCable(cableId, limit, offset);
            
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.add("messages", messages);
            response.addProperty("count", messages.size());
            
            return response;
        } catch (SQLException e) {
            logger.error("Failed to get cable messages",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
    
    /**
     * Stores a new cable message and delivers it. When the recipient's home annode is this node,
     * delivery happens synchronously: local socket notice, DELIVERED mark and sender notification.
     * Otherwise the ECABLES ecom is sent on the common async pool and the response says PENDING.
     * The async path later marks DELIVERED or FAILED, or schedules retries on a network error.
     */
    private JsonElement handleSendCableMsg(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            logger.warn("(handleS3ndCableMsg) bad auth");
            return auth;
        }
        
        // Presence of each required field is checked first, so the reads below need no null checks
        // for these keys.
        if (!Helpers.jsonExists(json,"cable_id")) {
            logger.warn("(handleS3ndCableMsg) cable_id missing data");
            return createErrorResponse("Missing required cable_id fields");
        }
        if (!Helpers.jsonExists(json,"sender_nid")) {
            logger.warn("(handleS3ndCableMsg) sender_nid missing data");
            return createErrorResponse("Missing required sender_nid fields");
        }
        
        if (!Helpers.jsonExists(json,"recipient_nid")) {
            logger.warn("(handleS3ndCableMsg) recipient_nid missing data");
            return createErrorResponse("Missing required recipient_nid message fields");
        }
        
        if (!Helpers.jsonExists(json,"cable_msg_type")) {
            logger.warn("(handleS3ndCableMsg) cable_msg_type missing data");
            return createErrorResponse("Missing required cable_msg_type message fields");
        }
        
        if (!Helpers.jsonExists(json,"remote_annode_nid")) {
            logger.warn("(handleS3ndCableMsg) remote_annode_nid missing data");
            return createErrorResponse("Missing required remote_annode_nid fields");
        }
        
        
        if (!Helpers.jsonExists(json,"data_string")) {
            logger.warn("(handleS3ndCableMsg) data_string missing data");
            return createErrorResponse("Missing required data_string fields");
        }
        
        if (!Helpers.jsonExists(json,"nonce_string")) {
            logger.warn("(handleS3ndCableMsg) nonce_string missing data");
            return createErrorResponse("Missing required nonce_string fields");
        }
        
        String cableId = Helpers.getWildJsonString(json,"cable_id");
        // The reply reference is optional and stays null when the field is absent.
        Long replyToId = Helpers.getWildJsonLong(json,"replay_to_id", null);
        String senderNidLongstr = Helpers.getWildJsonString(json,"sender_nid");
        String authNidLongstr = auth.getAsJsonObject().get("user_nid").getAsString();
        // sender_nid must equal the nid that handleAuth authenticated, so a signed request cannot
        // store a message under a different sender.
        if (senderNidLongstr == null || !senderNidLongstr.equals(authNidLongstr)) {
            logger.warn("(handleS3ndCableMsg) sender_nid does not match authenticated user");
            return createErrorResponse("sender_nid does not match user_nid");
        }
        String recipient_nidlongstr = Helpers.getWildJsonString(json,"recipient_nid");
        // The client-supplied remote annode nid is used first. Helpers.getRemoteAnnodeNid is the
        // fallback only when that value cannot be parsed.
        Long remoteAnnodeNid = Conversions.getAsLongFromJSON(json,"remote_annode_nid");
        
        if (remoteAnnodeNid==null) {
            remoteAnnodeNid = Helpers.getRemoteAnnodeNid(json, recipient_nidlongstr);
        }
        
        if (remoteAnnodeNid==null) {
            // When no home annode can be resolved, nothing has been stored yet; the response
            // carries success false and a reason.
            JsonObject response = new JsonObject();
            response.addProperty("success", false);
            response.addProperty("reason", "could not ascertain the remoteAnnodeNid");
            logger.warn("(handleS3ndCableMsg) COULD NOT GET REMOTE ANNODE for recipient_nid {}",recipient_nidlongstr);
            return response;
        }
            
        String msgType = Helpers.getWildJsonString(json,"cable_msg_type");
        // Only dm_msg messages get the cable id audit against the sender and recipient pair; other
        // message types are stored with the cable id as given.
        if (msgType.equals("dm_msg")) {
            // make sure it is a valid DM cable id
            if (!GHOSTDBManager.auditDMCableId(cableId, senderNidLongstr, recipient_nidlongstr)) {
                logger.warn("(handleS3ndCableMsg) this is a bad cable id {} for dm with {} and {}",cableId,senderNidLongstr, recipient_nidlongstr);
                return createErrorResponse("cable id audit fail");
            }
        }
        String msgSubType = Helpers.getWildJsonString(json,"cable_msg_subtype");
        String data_string = Helpers.getWildJsonString(json,"data_string");
        String nonce_string = Helpers.getWildJsonString(json,"nonce_string");
        // created_at comes from the blockchain processor's seconds-since-epoch timestamp and is
        // stored with the message and echoed in the response.
        int sse = ANNE.getBlockchainProcessor().secsSinceEpochBasedTS(0);
                
        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            Long cableMsgId = cm.insertNewCableMsg(
                cableId,
                replyToId,
                senderNidLongstr,
                recipient_nidlongstr,
                msgType,
                msgSubType,
                data_string,
                nonce_string,
                sse
            );
            // A null or zero id means the insert produced no usable message, so the request stops
            // before any delivery.
            if (cableMsgId==null || cableMsgId==0l) {
                logger.warn("handleS3ndCableMsg fail");
                return JSON.bad("no cableMsgId after the insertNewCablemsg!");
            }
            // store this in the json, it may be needed
            json.addProperty("cable_msg_id", cableMsgId+"");
            
            // cable_msg_id has just been added to json, which is the same object used below as the
            // socket notice and ecom payload, so receivers see the stored id. When a
            // file_nid_tie_back is present, the id is also attached to that local file's record.
            if (Helpers.jsonExists(json,"file_nid_tie_back")) {
                CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
                String fntb = json.get("file_nid_tie_back").getAsString();
                otherLogger.info("we have a file_nid_tie_back in cable sender {}",fntb);
                Long file_nid_tie_back = Conversions.getSignedLong(fntb);
                if (file_nid_tie_back != null) {
                    AnneFileNDE afile = 
                            AnneFiles.getInstance().getFileRecord(file_nid_tie_back, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
                    // A missing local file record only logs; the message is still delivered.
                    if (afile != null) {
                        LOCALRELONHELPER.addCableMsgId( afile, 
                                file_nid_tie_back, cableMsgId+"");
                    } else {
                        otherLogger.info("no afile found, can't add cable_msg_id tieback");
                    }
                }
            }
            
            // remoteAnnodeNid will always be the home in person
            // doesn't work to assume that remoteAnnodeNid not equals our annode now
            if (remoteAnnodeNid.equals(ANNE.annode_nid)) {
                // means this is the same node, its fine, we're done
                LocalhostOnlyWebsocket.sendGeneralNotice(json,
                                Conversions.getSignedLong(recipient_nidlongstr),
                                "cable_msg");

                // this tells the sender the message has been delivered
                // might be suseptible to a spoof w/ changing the recipient_nid (need correct signature)
                cm.markMessageAsDelivered(cableMsgId);
                
                // On the same-node path, delivery is finished before the response is built: notice
                // sent, message marked DELIVERED, sender notified.
                notifySender(recipient_nidlongstr, senderNidLongstr, cableMsgId, "DELIVERED");
                    
            } else {
                
                // now send the ecom and see what's up (if any)
                long ra = remoteAnnodeNid;
                 // remoteAnnodeNid is reassigned above and so cannot be captured by the lambda; ra
                 // is a final primitive copy. The task runs on the common pool, and this method
                 // returns without waiting for it.
                 CompletableFuture.runAsync(() -> {
                try {
                    logger.info("RUNNING ASYNC ECOM SEND via s3ndBasedMsg_ecom for {}",msgType);
                    // The same json object, now carrying cable_msg_id, is the ecom payload.
                    JsonObject ecomrez = sendBasedMsg_ecom(ra, json, msgType);
                    // there may also be a local recipient (that's ok, they have a copy of every socket)
                    if (cm.isLocalNeuron(recipient_nidlongstr)) {
                        // A recipient that is also a local neuron gets a socket notice even though
                        // the message went to another annode.
                        LocalhostOnlyWebsocket.sendGeneralNotice(json,
                                Conversions.getSignedLong(recipient_nidlongstr),
                                "cable_msg");
                    }
                    
                    // A cable_msg_status field in the ecom result counts as delivered, whatever
                    // its value.
                    if (ecomrez!=null && ecomrez.get("cable_msg_status")!=null) {
                        cm.markMessageAsDelivered(cableMsgId);
                        notifySender(recipient_nidlongstr, senderNidLongstr, cableMsgId, "DELIVERED");
                    } else {
                        // A network_error result starts the retry chain at attempt 1 (first retry
                        // after 5 seconds), and the message stays PENDING meanwhile. Any other
                        // result, including null, marks it FAILED at once.
                        if (ecomrez!=null && ecomrez.get("network_error")!=null) {
                            // we couldn't touch the remote annode
                            // kick off a retry, but its still PENDING
                            // if it worked, we will get a status msg from the hreceiver
                            scheduleRetry(recipient_nidlongstr, senderNidLongstr,cableMsgId, 
                                    ra, json,msgType,1);
                        } else {
                            cm.markMessageAsFailed(cableMsgId);
                            notifySender(recipient_nidlongstr, senderNidLongstr, cableMsgId, "FAILED");
                        }
                    }      
                } catch (Exception e1) {
                    // Any exception in the async task marks the message FAILED and tells the
                    // sender's sockets; a second SQL failure while marking is only printed.
                    logger.error("Failed to deliver ecom message",e1);
                    try {
                        cm.markMessageAsFailed(cableMsgId);
                    } catch (SQLException e11) {
                        e11.printStackTrace();
                    }
                    notifySender(recipient_nidlongstr, senderNidLongstr, cableMsgId, "FAILED");
                }
                });
            }
            
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("cable_msg_id", cableMsgId+"");
            // The status reflects only the chosen path: DELIVERED for same-node sends, otherwise
            // PENDING until notifySender reports the async outcome.
            response.addProperty("cable_msg_status", remoteAnnodeNid.equals(ANNE.annode_nid) ? "DELIVERED" : "PENDING");
            response.addProperty("created_at", sse);
            
            return response;
        } catch (SQLException e) {
            logger.error("Failed to send cable message",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
     /**
      * Sends an already stored cable message again, using the stored record as the ecom payload
      * instead of building a new message. Only the original sender may resend. The send always
      * goes through the async ecom path, so the response is always PENDING.
      */
     private JsonElement handleReSendCableMsg(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            logger.warn("(handleReSendCableMsg) bad auth");
            return auth;
        }
        // we want to use the original cable msg, so instead of a nuew message 
        // w/ all sorts of params, we just need to know the cable_msg_id we want to re-send
        if (!json.has("remote_annode_nid")) {
            // This check uses json.has while the cable_msg_id check uses Helpers.jsonExists; both
            // fields are required.
            logger.warn("(handleReSendCableMsg) remote_annode_nid missing data");
            return createErrorResponse("Missing required remote_annode_nid fields");
        }
        if (!Helpers.jsonExists(json,"cable_msg_id")) {
            logger.warn("(handleReSendCableMsg) cable_msg_id missing data");
            return createErrorResponse("Missing required cable_msg_id fields");
        }
               
        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            Long cable_msg_id = json.get("cable_msg_id").getAsLong();
            // The message type, recipient and sender all come from the stored record, not from the
            // request.
            JsonObject cable_msg_JO = cm.getCableMsgById(cable_msg_id);
            String msgType = Helpers.getWildJsonString(cable_msg_JO,"cable_msg_type");
            String recipient_nidlongstr = Helpers.getWildJsonString(cable_msg_JO,"recipient_nid");
            Long recipient_nid = Conversions.getSignedLong(recipient_nidlongstr);
            // The subtype is taken from the request and is used below as the notice type for a
            // local recipient.
            String sub_type = Helpers.getWildJsonString(json,"cable_msg_subtype");
            
            String sender_nidlongstr = Helpers.getWildJsonString(cable_msg_JO,"sender_nid");
            String user_nid = Helpers.getWildJsonString(json,"user_nid");
            // The request's user_nid must equal the stored sender_nid; this check comes after
            // handleAuth.
            if (user_nid==null || !user_nid.equals(sender_nidlongstr)) {
                return createErrorResponse("Only the original sender can reSend the calbe");
            }
            
            String remote_annode_nidlongstr = json.get("remote_annode_nid").getAsString();
            Long remote_annode_nid = Conversions.getSignedLong(remote_annode_nidlongstr);
            
            
            // created_at is echoed from the stored record and falls back to 0 when the record has
            // none.
            Long sse = 0L;
            if (Helpers.jsonExists(cable_msg_JO,"created_at")) {
                sse = cable_msg_JO.get("created_at").getAsLong();
            }
                
            // sending to a remote recipient
            // remoteAnnodeNid will always be the home in person
            // doesn't work to assume that remoteAnnodeNid not equals our annode now
                
            // now send the ecom and see what's up (if any)
            long ra = remote_annode_nid;
            // Same outcome handling as handleSendCableMsg: status present means DELIVERED,
            // network_error starts retries at attempt 1, anything else marks FAILED.
            CompletableFuture.runAsync(() -> {
            try {
                logger.info("RUNNING ASYNC ECOM SEND via s3ndBasedMsg_ecom for {}",msgType);
                JsonObject ecomrez = sendBasedMsg_ecom(ra, cable_msg_JO, msgType);
                // sub type is actually msgType
                // need fixs for video messages
                // need to ascertain the outter type or subtype
                if (cm.isLocalNeuron(recipient_nidlongstr)) {
                    // Local recipients get the stored record as a notice typed with the request's
                    // cable_msg_subtype.
                    LocalhostOnlyWebsocket.sendGeneralNotice(cable_msg_JO, recipient_nid,sub_type);
                }

                if (ecomrez!=null && ecomrez.get("cable_msg_status")!=null) {
                    cm.markMessageAsDelivered(cable_msg_id);
                    notifySender(recipient_nidlongstr, sender_nidlongstr, cable_msg_id, "DELIVERED");
                } else {
                    if (ecomrez!=null && ecomrez.get("network_error")!=null) {
                        // we couldn't touch the remote annode
                        // kick off a retry, but its still PENDING
                        // if it worked, we will get a status msg from the hreceiver
                        scheduleRetry(recipient_nidlongstr, sender_nidlongstr,cable_msg_id, 
                                ra, cable_msg_JO,msgType,1);
                    } else {
                        cm.markMessageAsFailed(cable_msg_id);
                        notifySender(recipient_nidlongstr, sender_nidlongstr, cable_msg_id, "FAILED");
                    }
                }      
            } catch (Exception e1) {
                logger.error("Failed to deliver ecom message",e1);
                try {
                    cm.markMessageAsFailed(cable_msg_id);
                } catch (SQLException e11) {
                    e11.printStackTrace();
                }
                notifySender(recipient_nidlongstr, sender_nidlongstr, cable_msg_id, "FAILED");
            }
                
            });
            
            // The response always reports PENDING, because delivery runs asynchronously even when
            // the recipient is local.
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("cable_msg_id", cable_msg_id+"");
            response.addProperty("cable_msg_status", "PENDING");
            response.addProperty("created_at", sse);
            
            return response;
        } catch (SQLException e) {
            logger.error("Failed to send cable message",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
    
    
    /**
     * Shared static pool of 10 scheduler threads that runs every delayed cable message retry from
     * all handler instances.
     */
    private static ScheduledExecutorService retryExecutor = Executors.newScheduledThreadPool(10);
 
    /**
     * Sends a cable message again after a delay and chains further attempts until a reply carries
     * cable_msg_status or 5 attempts are used up. Each attempt schedules the next one as a new
     * task instead of blocking a thread.
     */
    private static void scheduleRetry( String recipient_nid, String sender_nid, long cableMsgId, 
                                    Long remoteAnnodeNid, JsonObject json,String msgType, int attempt) {
        int maxAttempts = 5;
        // The delay grows by 5 seconds per attempt. Attempts 1 to 5 wait 5, 10, 15, 20 and 25
        // seconds, so the 60-second cap is not reached with 5 attempts. The last attempt runs
        // about 75 seconds after the first was scheduled.
        long delaySeconds = Math.min(60, 5 * attempt);
         GHOSTDBManager cm = ANNE.getGhostM();
        
        retryExecutor.schedule(() -> {
            try {
                logger.info("cableMsgId:"+cableMsgId+" resending attempt "+attempt);
                JsonObject response = sendBasedMsg_ecom(remoteAnnodeNid, json, msgType);
                // A reply without cable_msg_status schedules attempt + 1. After attempt 5 the
                // message is marked FAILED and the sender is told.
                if (response.get("cable_msg_status")==null) {
                    if (attempt < maxAttempts) {
                        scheduleRetry(recipient_nid,sender_nid,cableMsgId, remoteAnnodeNid, json,msgType, attempt + 1);
                    } else {
                        cm.markMessageAsFailed(cableMsgId);
                        notifySender(recipient_nid,sender_nid, cableMsgId, "FAILED");
                    }
                } else {
                    // Any cable_msg_status in the reply marks the message DELIVERED and notifies
                    // the sender.
                    cm.markMessageAsDelivered(cableMsgId);
                    notifySender(recipient_nid, sender_nid, cableMsgId, "DELIVERED");
                }
            } catch (Exception e) {
               // An exception from the send, including a null reply, counts the same as a missing
               // status: retry while attempts remain, otherwise mark FAILED.
               if (attempt < maxAttempts) {
                    scheduleRetry(recipient_nid,sender_nid,cableMsgId, remoteAnnodeNid, json,msgType, attempt + 1);
                } else {
                    try {
                        cm.markMessageAsFailed(cableMsgId);
                    } catch (SQLException e11) {
                        e11.printStackTrace();
                    }
                    notifySender(recipient_nid, sender_nid,cableMsgId, "FAILED");
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    // sends the cable_msg status back to the sender's sockets
    static void notifySender(String recipient_nid, String sender_nid, long cableMsgId,String cable_msg_status) {
        JsonObject notification = new JsonObject();
        notification.addProperty("type", "cable_msg_status");
        notification.addProperty("cable_msg_id", cableMsgId+"");
        notification.addProperty("cable_msg_status", cable_msg_status);
        // The payload pushed to the sender's sockets carries the message id, its new status, the
        // sender as user_nid and the recipient nid.
        JsonObject jo = new JsonObject();
        jo.addProperty("cable_msg_id", cableMsgId+"");
        jo.addProperty("cable_msg_status", cable_msg_status);
        jo.addProperty("user_nid", sender_nid); // sender
        jo.addProperty("recipient_nid", recipient_nid);
        
        // we also send to other clients live
        CableMsgReactions.standardEncryptedCableUpdateSocket(sender_nid,
                jo,
                "CABLE_MSG_STATUS_UPDATE");
                        
    }
    
    
    /**
     * Wraps a payload in an ECABLES ecom addressed to a remote annode and sends it through
     * EncryptedSockets. It returns the remote reply, or null. outter_ecom_type is used only in log
     * lines; the envelope always says ECABLES.
     */
    public static JsonObject sendBasedMsg_ecom(Long remoteAnnodeNid, JsonObject somePayload, String outter_ecom_type) {
        // sends a general ECABLES ecom, which is unwrapped
        JsonObject ecomWrappedPayload = new JsonObject();
        ecomWrappedPayload.addProperty("ecomtype", "ECABLES");
        // targetNid and the send address both use the unsigned string form of the annode nid.
        ecomWrappedPayload.addProperty("targetNid", Conversions.getUnsignedString(remoteAnnodeNid.longValue()));
        // The caller's payload object is placed under signalData without changes.
        ecomWrappedPayload.add("signalData", somePayload);
        logger.info("(s3ndBasedMsg_ecom) to remoteAnnodeNid: {} w/ outter ecomtype: {}",remoteAnnodeNid, outter_ecom_type);
        String remoteAnnodeNidlongstr = Conversions.getUnsignedString(remoteAnnodeNid);    
        // A null reply is only logged and returned. In handleSendCableMsg a null reply marks the
        // message FAILED; in scheduleRetry it is treated as a failed attempt.
        JsonObject jo = EncryptedSockets.sendEcomToRemoteNode(remoteAnnodeNidlongstr, ecomWrappedPayload);
        if (jo!=null) {
            logger.info("ecom return {} ", jo.toString());
        } else {
             logger.warn("jo returned NULL on s3ndBasedMsg_ecom to remote {} outter_ecom {}",remoteAnnodeNid,outter_ecom_type);
        }
        return jo;
    }
        
    
    
    /**
     * Returns the cable messages sent to the authenticated user after since, as a page of up to
     * limit entries from offset. The default page is 50 entries from offset 0, and since defaults
     * to 0.
     */
    private JsonElement handleSyncCableMsgs(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        // will return any cable mstgs (with cable_msg_id > last sync) that were sent TO this authenticated user
        String userNid = Helpers.getWildJsonString(json,"user_nid");
        Long since = Helpers.getWildJsonLong(json,"since",0L);
        int limit = Helpers.getWildJsonInt(json,"limit", 50);
        int offset = Helpers.getWildJsonInt(json,"offset", 0);
        
        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            // The argument order is limit, offset, then since, which differs from the order the
            // values are read in above.
            return cm.getCableMsgsForUser(userNid,  limit, offset,since);
        } catch (SQLException e) {
            logger.error("Failed to sync cable messages",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
    
        
    /**
     * Returns new-message counts for a list of public group cable ids since a given time, after
     * authentication. cable_ids must be present, and since defaults to 0.
     */
    private JsonElement handleSyncPublicGroupCounts(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        
        if (!Helpers.jsonExists(json,"cable_ids")) {
            return createErrorResponse("missing cable_ids");
        }
        // Each array element must be a JSON primitive; a nested array or object throws while the
        // list is built.
        JsonArray arr = json.getAsJsonArray("cable_ids");
        ArrayList<String> cableIds = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            cableIds.add(arr.get(i).getAsString());
        }
        Long since = Helpers.getWildJsonLong(json,"since", 0L);
        try {
            
            return GroupMsgHelper.getPublicGroupNewCounts(cableIds,  since);
        } catch (SQLException e) {
            logger.error("syncPublicGroupCounts error",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
    }
    
     /**
      * Returns a page of public group messages for cable_id after authentication. limit defaults
      * to 50, offset to 0, and since and before default to 0.
      */
     private JsonElement handleSyncPublicGroupMsgs(JsonObject json) {
        JsonElement auth = handleAuth(json);
        if (!auth.getAsJsonObject().get("success").getAsBoolean()) {
            return auth;
        }
        
        String groupNid = Helpers.getWildJsonString(json,"cable_id");
        int limit = Helpers.getWildJsonInt(json,"limit", 50);
        int offset = Helpers.getWildJsonInt(json,"offset", 0);
        Long since = Helpers.getWildJsonLong(json,"since",0L);
        Long before = Helpers.getWildJsonLong(json,"before",0L);
        try {
            return GroupMsgHelper.getPublicGroupMsgs(groupNid, limit, offset, since, before);
        } catch (SQLException e) {
            logger.error("syncPublicGroupMsgs error",e);
            return createErrorResponse("Database error: " + e.getMessage());
        }
     }    
    
    /**
     * Logs the message and builds the standard {success:false, error} object used by this
     * instance's handlers.
     */
    private JsonElement createErrorResponse(String message) {
        logger.warn("(ghostnethandler) errorResponse: {}",message);
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error;
    }

    /**
     * Static twin of createErrorResponse with the same shape, for handleAuth, getPeerInfo and
     * other static methods that have no instance.
     */
    public static JsonElement createErrorResponse_static(String message) {
        logger.warn("(ghostnethandler) createErrorResponse_static: {}",message);
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error;
    }
    
}
