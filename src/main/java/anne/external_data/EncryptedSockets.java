/*
 * Runs a Jetty WebSocket endpoint that lets browser clients subscribe to live signals: video
 * signaling, private video signaling, mail signals and cable updates. Static send methods fan
 * encrypted payloads out to matching open sessions, or wrap them and forward them to another node
 * as an encrypted ECOM. All connections share static maps keyed by Session: a public subscription
 * map, a map of private subscriptions still waiting on a signed nonce, and a map of verified
 * private subscriptions. A private subscription needs two messages in order: first
 * db-cable-updates or private-video-esignal, which returns a nonce, then signed_nonce carrying the
 * signature. Direct calls that no verified session accepted are queued by target nid and handed
 * over when that nid completes the private video handshake.
 */
package anne.external_data;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.Helpers;
import anne.http.localhost_only.RemoteUserRegistry;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.props.Props;
import anne.utils.Conversions;
import anne.utils.GenNoticeHelper;

import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty builds a new instance of this class for each upgraded connection. The instance field
 * session therefore belongs to one client, while every static map and set is shared across all
 * connections and threads.
 */
@WebSocket
public class EncryptedSockets
{
    // Create WebSocketServlet version
    public static class EncryptedSocketsService extends WebSocketServlet
    {
        /**
         * Called once by Jetty when the servlet starts, before any connection is accepted.
         */
        @Override
        public void configure(WebSocketServletFactory factory)
        {
            // Idle timeout in milliseconds: 600000 is ten minutes of silence before Jetty closes
            // the connection. A client can send a "ping" subscribe to keep the connection active.
            factory.getPolicy().setIdleTimeout(600000);
            // Registers the class so each upgrade request gets its own handler instance.
            factory.register(EncryptedSockets.class);
        }
    }

    /**
     * One logger shared by all instances and by the static send methods.
     */
    private static final Logger logger = LoggerFactory.getLogger(ANNE.class);
    /**
     * Concurrent set, because connect and close handlers add and remove sessions while static
     * senders on other threads iterate over it.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * The inner HashMap is not thread-safe, so handleMessage edits a copy and then puts the whole
     * copy back. Senders reading this map therefore always see a complete inner map.
     */
    private static final Map<Session, HashMap<String, Subscription>> userSessionMap = new ConcurrentHashMap(); // NOTE each session may have MULTIPLE Subscriptions, keyed by subscription name
    /**
     * Filled only by the signed_nonce branch after a signature validates. sendPrivateESignal and
     * sendCableMetadataUpdate read it to choose recipients.
     */
    private static final Map<Session, HashMap<String, Subscription>> privateUserSessionmap = new ConcurrentHashMap();  // verified private subscriptions per session
    /**
     * Subscriptions that have been sent a nonce and await its signature, keyed by subscription
     * name. Unlike the other maps, the inner map is changed in place. A repeated request for the
     * same name replaces the Subscription, so only the newest nonce can be validated.
     */
    private static final Map<Session, HashMap<String, Subscription>> privateWaitingOnSigmap = new ConcurrentHashMap();
    /**
     * Keyed by the unsigned decimal string of the callee nid. Each list holds direct-call payloads
     * that sendPrivateESignal could not deliver. Code that reads or changes a list locks on that
     * list.
     */
    private static final Map<String, ArrayList<JsonObject>> pending_calls = new ConcurrentHashMap<>();
    /**
     * Key is the remote IP text, a pipe, then the ptag query parameter or "none". The value is the
     * most recent session for that key.
     */
    private static final Map<String, Session> clientIdentifierToSession = new ConcurrentHashMap<>(); // for preventing duplicate connections
    /**
     * Set in handleConnect and used by send, stop and handleClose to identify this connection in
     * the shared maps.
     */
    private Session session;

    /**
     * Counts entries in the shared set, which can include sessions whose close handler has not run
     * yet.
     */
    public static final int getSessionCnt(){
        return sessions.size();
    }

    /**
     * A single Gson instance is reused across threads. Gson instances are thread-safe for
     * serialization.
     */
    private static final Gson gson = new Gson();

	
	public static final String SUB_AMAIL_UPDATES = "amail-signal";
    public static final String SUB_DM_CABLE_UPDATES = "db-cable-updates";
	public static final String SUB_PRIV_VID_ESIGNAL = "private-video-esignal";
	public static final String SUB_SIGNED_NONCE = "signed_nonce";
	public static final String SUB_VID_ESIG = "video-esignal";
    /**
     * Compared with the lowercased signalType in sendPrivateESignal. Calls of this type are queued
     * when no session accepts them.
     */
    public static final String SIGNAL_DIRECT_CALL = "direct-call";


    public static final String META_CABLE_MSG_STATUS_UPDATE = "CABLE_MSG_STATUS_UPDATE";
    public static final String META_CABLE_MSG_STATUS_AUDIT = "CABLE_MSG_STATUS_AUDIT";
    public static final String META_CABLE_MSG_REACTION = "CABLE_MSG_REACTION";
    public static final String META_CABLE_MSG_REACTION_STATUS_UPDATE = "CABLE_MSG_REACTION_STATUS_UPDATE";
    public static final String META_CABLE_IS_TYPING = "CABLE_MSG_IS_TYPING";

    /**
     * Whitelist checked by handleMessage after lowercasing. All entries are lowercase, so
     * mixed-case requests still match. "ping" is answered before this check and does not need to
     * be listed.
     */
    private static ArrayList<String> subscribes = new ArrayList<String>(Arrays.asList(SUB_PRIV_VID_ESIGNAL, SUB_SIGNED_NONCE, SUB_VID_ESIG, SUB_AMAIL_UPDATES, SUB_DM_CABLE_UPDATES));

    /**
     * Returns the shared instance that every serialization in this class goes through.
     */
    private static Gson getGson(){
        if(gson == null){
            return new Gson();
        }
        return gson;
    }

    /**
     * Registers a new connection. It also closes an older open connection from the same IP and
     * ptag, so each client identifier keeps only one live session.
     */
    @OnWebSocketConnect
    public void handleConnect(Session session) {
        // Must be set first: send, handleMessage and handleClose all locate this connection's map
        // entries through this field.
        this.session = session;
        
        // Extract client IP and ptag for connection tracking
        String clientIp = session.getRemoteAddress().getAddress().getHostAddress();
        // Default when no ptag is given. All untagged connections from one IP then share the
        // identifier "ip|none", and each new one displaces the previous one.
        String ptag = "none";
        Map<String, List<String>> params = session.getUpgradeRequest().getParameterMap();
        // Only the first value counts when ptag is repeated in the query string; an empty list
        // keeps "none".
        if (params.containsKey("ptag") && params.get("ptag").size() > 0) {
            ptag = params.get("ptag").get(0);
        }
        String clientIdentifier = clientIp + "|" + ptag;
        
        // Check for existing connection from same client
        Session oldSession = clientIdentifierToSession.get(clientIdentifier);
        // The old connection is replaced only if it is still open and is a different Session
        // object. A reconnect after a clean close simply overwrites the map entry below.
        if (oldSession != null && oldSession.isOpen() && !oldSession.equals(session)) {
            try {
                // Send disconnect message to old session
                JsonObject disconnectMsg = new JsonObject();
                disconnectMsg.addProperty("status", "disconnected");
                disconnectMsg.addProperty("reason", "new_connection_from_same_client");
                // Every writer in this class locks the Session before sendString, so frames from
                // handler and async sender threads are not interleaved on one connection.
                synchronized (oldSession) { oldSession.getRemote().sendString(getGson().toJson(disconnectMsg)); }
                
                // Close old session
                oldSession.close();
                
                // Clean up old session from maps
                sessions.remove(oldSession);
                // Only the session set and public subscription map are cleared for the old session
                // here. Its private entries are left to its own close path.
                userSessionMap.remove(oldSession);
                
                System.out.println("Closed old session for client: " + clientIdentifier);
            } catch (Exception e) {
                // Any failure while notifying or closing the old connection is logged and ignored,
                // and the new connection is registered anyway.
                System.out.println("Error closing old session: " + e.getMessage());
            }
        }
        
        sessions.add(this.session);
        // An empty public map must exist before the first message, because handleMessage starts by
        // copying this entry.
        HashMap<String, Subscription> waiting_on_data = new HashMap<String, Subscription>();
        userSessionMap.put(this.session, waiting_on_data);
        // The newest session now owns the identifier, and later duplicate connections are checked
        // against it.
        clientIdentifierToSession.put(clientIdentifier, this.session);
    }

    @OnWebSocketClose
    public void handleClose(int statusCode, String reason) {
        System.out.println("closing encrypted socket statusCode:" + statusCode +" reason:" + reason);
        sessions.remove(session);
        userSessionMap.remove(session);
        privateUserSessionmap.remove(session);
        privateWaitingOnSigmap.remove(session);
        
        // Clean up from client identifier map
        clientIdentifierToSession.entrySet().removeIf(entry -> entry.getValue().equals(session));
    }
    
    @OnWebSocketMessage
    public void handleMessage(String message) {
        // Works on a copy of this session's public subscriptions. Each branch that changes it puts
        // the copy back into userSessionMap as a whole.
        HashMap<String, Subscription> waiting_on_data = new HashMap<String, Subscription>(userSessionMap.get(session));
        
        // The frame must be a JSON object. Every branch below reads fields from it.
        JsonObject dataJO = getGson().fromJson(message, JsonObject.class);

        // Handle proxy forwarding first
        if (dataJO.has("signalType") && "proxy-fwd".equals(dataJO.get("signalType").getAsString())) {
            // This is already a proxy-fwd message, just forward it
            String annodeNidStr = dataJO.get("annodeNid").getAsString();
            Long annodeNid = Conversions.getSignedLong(annodeNidStr);
            
            // Forward the ENTIRE message as-is
            PeerImpl peer = Helpers.getOrCreateTempPeer(annodeNid);
            peer.sendEcoms(dataJO);
            return;
        }

        // Acts only when both fields are present and disconnect is true. With disconnect false the
        // frame falls through and, lacking "subscribe", gets the "missing subscribe" error.
        if(dataJO.has("unsubscribe") && dataJO.has("disconnect")){
            String subscriptionType = dataJO.get("unsubscribe").getAsString();
            boolean disconnect = dataJO.get("disconnect").getAsBoolean();
            
            if(disconnect){
                // Remove the subscription
                waiting_on_data.remove(subscriptionType);
                userSessionMap.put(session, waiting_on_data);
                
                // Send acknowledgment
                JsonObject response = new JsonObject();
                response.addProperty("status", "good");
                response.addProperty("message", "Unsubscribed and cleaned up");
                send(response);
                return;
            }
        }

        if(dataJO.get("subscribe") == null){
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("reason", "missing subscribe");
            send(joERROR);
            return;
        }

        // Trimmed and lowercased, so " Video-ESignal " is treated as "video-esignal".
        String subscribe = JSON.getAsString(dataJO.get("subscribe")).trim().toLowerCase();

        // Keep-alive reply, answered before the whitelist check. It also resets the idle timer.
        if(subscribe.equals("ping")){
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", "ping");
            send(joGood);
            return;
        }

        if(subscribes.contains(subscribe.toLowerCase()) == false){
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("subscription", subscribe);
            joERROR.addProperty("message", "unhandled subscribe " + subscribe);
            send(joERROR);
            return;
        }

        Subscription sub = null;
        Long filter_nid = null;
        String filter_nid_prop = null;
        String filter_nidlongstr = null;
        // Generic filter parse that needs both fields. The per-subscription branches below
        // reassign these values in their own way.
        if(dataJO.get("filter_nid") != null && dataJO.get("filter_nid_prop") != null){
            filter_nidlongstr = JSON.getAsString(dataJO.get("filter_nid"));
            filter_nid = Conversions.getSignedLong(filter_nidlongstr);
            filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
        }
        
        // First step of the private handshake for cable updates. The Subscription is parked in
        // privateWaitingOnSigmap and a nonce goes back to the client.
        if(subscribe.equals(SUB_DM_CABLE_UPDATES)){
            sub = new Subscription(subscribe);
            if (dataJO.get("filter_nid") != null){
                // The filter property is fixed to "MY_CABLES", and any filter_nid_prop the client
                // sent is ignored. signer_nid records which nid's key must sign the nonce.
                filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
                filter_nid_prop = "MY_CABLES";
                filter_nidlongstr = JSON.getAsString(dataJO.get("filter_nid"));
                sub.setNidFilter(filter_nid_prop, filter_nid);
                sub.signer_nid = filter_nid;
			} 
            else {
				JsonObject joBad = new JsonObject();
            	joBad.addProperty("status", "bad");
				joBad.addProperty("message", "Must provide filter_nid of signer nid for db-cable-updates");
            	send(joBad);
                return;
            }

            HashMap<String, Subscription> private_waiting_on_sig = null;
            // Reuses this session's waiting map if present, otherwise creates and registers one.
            // The map is then changed in place.
            if(privateWaitingOnSigmap.containsKey(session)){
                private_waiting_on_sig = privateWaitingOnSigmap.get(session);
            }
            else{
                private_waiting_on_sig = new HashMap<String, Subscription>();
                privateWaitingOnSigmap.put(session, private_waiting_on_sig);
            }

            // Replaces any earlier pending request for the same subscription name.
            private_waiting_on_sig.put(subscribe, sub);

            // send "nonce" for client to sign with the signer nid's key
            String nonce = sub.genRandomNonce();
            JsonObject joGood = new JsonObject();

            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", "signature_required");
            joGood.addProperty("for_sub", "db-cable-updates");
            joGood.addProperty("nonce", nonce);
            joGood.addProperty("sign_with_nid", filter_nidlongstr);
            joGood.addProperty("message", "PRIVATE esocks subscription waiting SIGNED NONCE");

            send(joGood);
        }

        
        else if(subscribe.equals(SUB_PRIV_VID_ESIGNAL)){
            sub = new Subscription(subscribe);
            if (dataJO.get("filter_nid") != null){
                filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
                filter_nid_prop = "targetNid";
                filter_nidlongstr = JSON.getAsString(dataJO.get("filter_nid"));
                sub.setNidFilter(filter_nid_prop, filter_nid);
                sub.signer_nid = filter_nid;
			} 
            else {
				JsonObject joBad = new JsonObject();
            	joBad.addProperty("status", "bad");
				joBad.addProperty("message", "Must provide filter_nid of signer nid for private-video-esignal");
            	send(joBad);
                return;
            }

            HashMap<String, Subscription> private_waiting_on_sig = null;
            if(privateWaitingOnSigmap.containsKey(session)){
                private_waiting_on_sig = privateWaitingOnSigmap.get(session);
            }
            else{
                private_waiting_on_sig = new HashMap<String, Subscription>();
                privateWaitingOnSigmap.put(session, private_waiting_on_sig);
            }

            private_waiting_on_sig.put(subscribe, sub);

            // send "nonce" for client to sign with the signer nid's key
            String nonce = sub.genRandomNonce();
            JsonObject joGood = new JsonObject();

            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", "signature_required");
            joGood.addProperty("for_sub", "private-video-esignal");
            joGood.addProperty("nonce", nonce);
            joGood.addProperty("sign_with_nid", filter_nidlongstr);
            joGood.addProperty("message", "PRIVATE esocks subscription waiting SIGNED NONCE");

            send(joGood);
        }
        else if(subscribe.equals(SUB_SIGNED_NONCE)){
            HashMap<String, Subscription> private_waiting_on_sig = privateWaitingOnSigmap.get(session);
            // A signed_nonce frame sent before any private subscribe request has no waiting map
            // and is refused.
            if(private_waiting_on_sig == null){
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("message", "no waiting on sig map entry");
                send(joBad);
                return;
            }

            if(dataJO.get("signer_nid") == null){
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("message", "must provide signer_nid for signed_nonce subscribe");
                send(joBad);
                return;
            }

            if(dataJO.get("sighex") == null){
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("message", "must provide siggex for signed_nonce subscribe");
                send(joBad);
                return;
            }

            // When for_sub is missing, the signature is assumed to be for private-video-esignal.
            String for_sub = null;
            if(dataJO.get("for_sub") != null){
                for_sub = dataJO.get("for_sub").getAsString();
            }
            else{
                logger.warn("(esock.handleMessage) using default for sub of {}", SUB_PRIV_VID_ESIGNAL);
                for_sub = SUB_PRIV_VID_ESIGNAL;
            }

            String signernidlongstr = dataJO.get("signer_nid").getAsString();
            Long signer_nid = Conversions.getSignedLong(signernidlongstr);
            String sighex = JSON.getAsString(dataJO.get("sighex"));

            // here we validate
            Subscription sub2 = private_waiting_on_sig.get(for_sub);
            if(sub2 == null){
                logger.warn("no sub exists for {}", for_sub);

                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("message", "not waiting on sig for sub");
                joBad.addProperty("for_sub", for_sub);
                send(joBad);
                return;
            }

            // Validation uses the stored Subscription and the signer nid given in this frame.
            Boolean validated = sub2.validateNonce(sighex, signer_nid);
            if(!validated){
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("message", "bad sig");
                joBad.addProperty("sighex", "bad sig");
                joBad.addProperty("signer_nid", "signer_nid");
                joBad.addProperty("for_sub", for_sub);
                send(joBad);
                return;
            }

            // The pending request is removed only after a valid signature. A failed attempt leaves
            // it waiting, so the client can retry with the same nonce.
            private_waiting_on_sig.remove(for_sub);

            HashMap<String, Subscription> private_waiting_on_data = null;
            // Same copy-then-replace pattern as the public map. Verifying a subscription again
            // replaces the earlier verified entry of that name.
            if(privateUserSessionmap.containsKey(session)){
                private_waiting_on_data = new HashMap<String, Subscription>(privateUserSessionmap.get(session));
            }
            else{
                private_waiting_on_data = new HashMap<String, Subscription>();
            }
            private_waiting_on_data.put(for_sub, sub2);
            privateUserSessionmap.put(session, private_waiting_on_data);

            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", "nonce_accepted");
            joGood.addProperty("for_sub", for_sub);
            joGood.addProperty("message", "Private esocks subscription active, nonce verified!");

            // include pending calls for the signer of this subscription, newest first
            String pendingNidStr = Conversions.getUnsignedString(sub2.signer_nid);
            ArrayList<JsonObject> pendings = pending_calls.get(pendingNidStr);
            // Queued calls are delivered only with a private video subscription, not with cable
            // updates.
            if(for_sub.equals(SUB_PRIV_VID_ESIGNAL) && pendings != null){
                synchronized(pendings){
                    // Sorts newest first under the list's lock, the same lock used when calls are
                    // appended. Timestamps 100, 300, 200 come out as 300, 200, 100, and an entry
                    // without pending_timestamp counts as 0, so it sorts last.
                    pendings.sort((a, b) -> {
                        long tsA = a.has("pending_timestamp") ? a.get("pending_timestamp").getAsLong() : 0;
                        long tsB = b.has("pending_timestamp") ? b.get("pending_timestamp").getAsLong() : 0;
                        return Long.compare(tsB, tsA);
                    });
                    joGood.add("pending_calls", new Gson().toJsonTree(pendings));
                }
            }

            send(joGood);
            // The queue for this nid is dropped after the reply is written, so each queued call is
            // handed over once.
            if(for_sub.equals(SUB_PRIV_VID_ESIGNAL))pending_calls.remove(pendingNidStr);
        }
        else if(subscribe.equals(SUB_VID_ESIG)){
            sub = new Subscription(subscribe);
            // video-signaling
            if (dataJO.get("filter_nid") != null && dataJO.get("filter_nid_prop") != null) {
                filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
                filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
                sub.setNidFilter(filter_nid_prop, filter_nid);
            }
            waiting_on_data.remove(SUB_VID_ESIG);
            waiting_on_data.put(subscribe, sub);
            userSessionMap.put(session, waiting_on_data);
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", subscribe);
            joGood.addProperty("message", "Video signaling subscription active");
            send(joGood);
            return;
        }
        else if(subscribe.equals(SUB_AMAIL_UPDATES)){
            sub = new Subscription(subscribe);
            // amail-signal
            if (dataJO.get("filter_nid") != null && dataJO.get("filter_nid_prop") != null) {
                filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
                filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
                sub.setNidFilter(filter_nid_prop, filter_nid);
                waiting_on_data.remove(SUB_AMAIL_UPDATES);
                waiting_on_data.put(subscribe, sub);
                userSessionMap.put(session, waiting_on_data);
                JsonObject joGood = new JsonObject();
                joGood.addProperty("status", "good");
                joGood.addProperty("subscription", subscribe);
                joGood.addProperty("message", "AMail signaling subscription active");
                send(joGood);
                return;
            }
            JsonObject joBad = new JsonObject();
            joBad.addProperty("status", "bad");
            joBad.addProperty("message", "Must provide filter_nid and filter_nid_prop for amail-signal");
            send(joBad);
            return;
        }
        else{
            // Stores a plain public subscription under the requested name, with no filter and no
            // signature step.
            sub = new Subscription(subscribe);
            waiting_on_data.put(subscribe, sub);
            userSessionMap.put(session, waiting_on_data);

            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription", subscribe);
            joGood.addProperty("message", "subscription to " + subscribe + " accepted");
            send(joGood);
            return;
        }
    }
    @OnWebSocketError
    public void handleError(Throwable error) {
        if (error instanceof TimeoutException) {
            System.out.println("socket TimeoutException.");
        }
        else if (error instanceof CloseException) {
            System.out.println("CloseException.");
        }
        else {
            error.printStackTrace();
        }
    }

    /**
     * Replies to this handler's own client only. It skips closed sessions and locks the Session
     * like every other writer.
     */
    private void send(JsonObject messageJO) {
        String message = getGson().toJson(messageJO);
        try {
            if (session.isOpen()) {
                synchronized (session) { session.getRemote().sendString(message); }
            }
        } catch (IOException e) {
            // Write failures are printed, not thrown, so handler branches always return normally
            // after calling send.
            e.printStackTrace();
        }
    }

    /**
     * Session.disconnect drops the connection without a closing handshake, unlike close.
     */
    private void stop(){
        try {
            session.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Delivers a video signal for innerTargetNid. If the registry places that user on another
     * node, the payload is wrapped and forwarded there. Otherwise it goes to every local session
     * with a matching video-esignal subscription.
     */
    public static void sendVideoESignal(JsonObject encryptedData, Long innerTargetNid, Boolean bFORCE_LOCAL_SOCKET, String from_debug){
        String innerTargetNidStr = Conversions.getUnsignedString(innerTargetNid);
        if(from_debug != null)logger.info("(sendVideoESignal) innerTargetNid {}, || ***debug from {} ***", innerTargetNidStr, from_debug);

        if(bFORCE_LOCAL_SOCKET){
            logger.info("FORCING LOCAL SOCKET ONLY FOR targetNid {}", innerTargetNid);
        }

        //check if this is a remote user
        if (!bFORCE_LOCAL_SOCKET && RemoteUserRegistry.isRemoteUser(innerTargetNidStr)) {
            String remoteAnnodeNidStr = RemoteUserRegistry.getAnnodeNidForUser(innerTargetNidStr);

            // The wrapper keeps the user's nid as targetNid and the original payload under
            // signalData, so the receiving node can deliver it to its own sockets.
            JsonObject ecomWrappedPayload = new JsonObject();
            ecomWrappedPayload.addProperty("ecomtype", "WEBSOCKET_FWD");
            ecomWrappedPayload.addProperty("targetNid", innerTargetNidStr);
            if("0".equals(innerTargetNidStr) || innerTargetNidStr == null){
                logger.info("we have big trouble in sendVideoESignal remote socket with targetNid innerTargetNidStr==0!");
            }
                
            logger.info("WEBSOCKET_FWD :: sent by encrypted ECOM to remote annode {} on behalf of user {}", remoteAnnodeNidStr, innerTargetNidStr);
            System.out.println("WEBSOCKET_FWD :: sent by encrypted ECOM to remote anndoe to remote node:" + remoteAnnodeNidStr + " on behalf of " + innerTargetNidStr);

            // Wrap the signal data
            ecomWrappedPayload.add("signalData", encryptedData);
            // Send on another thread
            CompletableFuture.runAsync(() -> {

                sendEcomToRemoteNode(remoteAnnodeNidStr, ecomWrappedPayload);
            });
            
            return;
        }    

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // get my annode mode
		int annode_mode = BPI.getANNODEMODE();
        // Create response object
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", SUB_VID_ESIG);
        // set annode mode
        encryptedData.addProperty("annode_mode", annode_mode);
        if(innerTargetNid != null){
            encryptedData.addProperty("targetNid", innerTargetNidStr);
        }

        sendJO.add("edata", encryptedData);

        if(getGson() == null){
            System.out.println("missing gson static here?  how?");
            return;
        }
        // Serialized once and reused for every recipient session.
        String message = getGson().toJson(sendJO);

        // Send to all active Sockets
        logger.info("SENDING LOCAL videoESignal socket to {}", innerTargetNidStr);
        // Fans out to every open session whose video-esignal subscription passes the filter,
        // unlike sendPrivateESignal, which stops at the first match.
        for (Session session : sessions) {
            if (session.isOpen()) {
                // Reads the inner maps directly. Handlers replace them whole, so the map fetched
                // here does not change mid-read.
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                if (waiting_on_data == null) {
                    logger.info("no sessions waiting on data, no socket sent");
                    continue;
                }
                Subscription sub = waiting_on_data.get(SUB_VID_ESIG);                
                if (sub == null) {
                    logger.info("no sessions subscribed to 'video-esignal', no socket sent");
                    continue;
                }

                if(sub.filterPass(encryptedData) == false){
                    logger.info("no users passed the filter for signalJO looking for " + innerTargetNidStr);
                    continue;
                }

                String msg2 = message;

                // send asynchronously
                CompletableFuture.runAsync(() -> {
                    try {
                        synchronized (session) { session.getRemote().sendString(msg2); }
                        logger.info("SEND LOCAL SOCKET TO {}", innerTargetNidStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });

            }
        }
    }

    /**
     * Pushes a cable update only to sessions holding a verified private db-cable-updates
     * subscription whose filter passes. The metaprop field tells the client which kind of update
     * it is.
     */
    public static void sendCableMetadataUpdate(JsonObject encryptedData, Long innerTargetNid, String subscription, String metaprop){
        String innerTargetNidStr = Conversions.getUnsignedString(innerTargetNid);

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // get my annode mode
		int annode_mode = BPI.getANNODEMODE();
        // Create response object
        JsonObject sendJO = new JsonObject();
        // The subscription name in the outgoing frame is fixed to db-cable-updates.
        sendJO.addProperty("subscription", "db-cable-updates");
        sendJO.addProperty("status", "good");
        sendJO.addProperty("metaprop", metaprop);
        logger.info("sending out socket for metaprop {}", metaprop);

        // set annode mode
        encryptedData.addProperty("annode_mode", annode_mode);
        if(innerTargetNid != null){
            encryptedData.addProperty("targetNid", innerTargetNidStr);
        }

        sendJO.add("edata", encryptedData);

        String message = getGson().toJson(sendJO);

        logger.info("sendCableMetadataUpdate socket for metaprop {} to {}", metaprop, innerTargetNidStr);


        // Send to all active Sockets
        for (Session session : sessions) {
            if (session.isOpen()) {
                // Only sessions that completed the signed_nonce step have an entry here. Sessions
                // with only public subscriptions are skipped.
                HashMap<String, Subscription> priv_waiting_on_data = privateUserSessionmap.get(session);
                if (priv_waiting_on_data == null) {
                    logger.info("no sessions waiting on data, no socket sent");
                    continue;
                }
                Subscription sub = priv_waiting_on_data.get("db-cable-updates");
                if (sub == null) {
                    logger.info("no sessions subscribed to 'db-cable-updates', no socket sent");
                    continue;
                }

                if(sub.filterPass(encryptedData) == false){
                    logger.info("no users passed the filter for signalJO looking for " + innerTargetNidStr);
                    continue;
                }

                String msg2 = message;
                // send asynchronously
                CompletableFuture.runAsync(() -> {
                    try {
                        synchronized (session) { session.getRemote().sendString(msg2); }
                        logger.info("SEND LOCAL SOCKET TO {}", innerTargetNidStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });

            }
        }

        
    }
    
    /**
     * Sends a private signal to the first open session whose verified subscription of the given
     * name passes the filter. If no session takes it, a direct call is queued and a missed-call
     * notice is sent. A dm_msg or video_msg signal gets a general notice instead. Returns a status
     * object in those fallback cases and null otherwise.
     */
    public static JsonObject sendPrivateESignal(JsonObject encryptedData, Long innerTargetNid, String subscription, String from_debug){
        String innerTargetNidStr = Conversions.getUnsignedString(innerTargetNid);

        // DEBUG
        if(from_debug != null)logger.info("(sendPrivateESignal) innerTargetNid {}, || ***debug from {} ***", innerTargetNidStr, from_debug);

        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // get my annode mode
		int annode_mode = BPI.getANNODEMODE();
        // Create response object
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", subscription);

        // set annode mode
        encryptedData.addProperty("annode_mode", annode_mode);
        if(innerTargetNid != null){
            encryptedData.addProperty("targetNid", innerTargetNidStr);
        }

        sendJO.add("edata", encryptedData);
        
        // Serialized after targetNid is added, so the delivered frame carries the target the
        // filter was checked against.
        String message = getGson().toJson(sendJO);

        // Send to the first active socket that passes the filter

        logger.info("SENDING LOCAL PRIVATE ESignal socket to: {} over action sessions: {}", innerTargetNidStr, sessions.size());

        // Set when the async write is scheduled, not when it succeeds. A write that later fails
        // still counts as delivered.
        Boolean bSENT = false;
        if(sessions.size() == 0){
            logger.info("WARNING :: NO ACTIVE SESSIONS to send private E signal to");
        }
        for (Session session : sessions) {
            if (session.isOpen()) {
                HashMap<String, Subscription> priv_waiting_on_data = privateUserSessionmap.get(session);
                if (priv_waiting_on_data == null) {
                    logger.info("no sessions waiting on data, no socket sent");
                    continue;
                }
                Subscription sub = priv_waiting_on_data.get(subscription);
                if (sub == null) {
                    logger.info("no sessions subscribed to {}, no socket sent", subscription);
                    continue;
                }
                
                if(sub.filterPass(encryptedData)){
                    String msg2 = message;
                    bSENT = true;
                    // send asynchronously
                    CompletableFuture.runAsync(() -> {
                        try {
                            synchronized (session) { session.getRemote().sendString(msg2); }
                            logger.info("SEND LOCAL SOCKET TO {}", innerTargetNidStr);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                    // At most one session receives each private signal.
                    break;
                }
               else{
                logger.info("no users passed the filter for signalJO looking for " + innerTargetNidStr);
               }
            }
        }
        
        String signalType = null;
        if(encryptedData.get("signalType") != null){
            // Lowercased, so "Direct-Call" matches SIGNAL_DIRECT_CALL.
            signalType = encryptedData.get("signalType").getAsString().toLowerCase();
        }

        System.out.println("signalType:" + signalType);
        System.out.println("bSENT:" + bSENT);

        // The fallback runs only when nothing was delivered and a signalType exists. Delivered
        // signals fall through to the final null.
        if(signalType != null && bSENT==false){
            if(signalType.equals(SIGNAL_DIRECT_CALL)){
                // keep the call pending until the target subscribes
                ArrayList<JsonObject> msgs = pending_calls.computeIfAbsent(innerTargetNidStr, k -> new ArrayList<JsonObject>());
                // This timestamp orders the queue newest-first when the callee later verifies a
                // private video subscription.
                encryptedData.addProperty("pending_timestamp", System.currentTimeMillis());
                encryptedData.addProperty("call_for_nid",  innerTargetNidStr);
                synchronized(msgs){
                    msgs.add(encryptedData);
                }
                pending_calls.put(innerTargetNidStr, msgs);

                JsonObject noticeData = new JsonObject();
                String senderNid =Helpers.getCamelAlt(encryptedData, "senderNid", "sender_nid");
                noticeData.addProperty("call_for_nid", innerTargetNidStr);
                noticeData.addProperty("call_from_nid", senderNid);
                String from_pubkey = encryptedData.get("from_pubkey") != null ? encryptedData.get("from_pubkey").getAsString() : null;
                noticeData.addProperty("call_from_pubkey", from_pubkey);
                noticeData.addProperty("pending_timestamp", System.currentTimeMillis());

                // send notice
                Boolean sent = LocalhostOnlyWebsocket.sendGeneralNotice(noticeData, innerTargetNid, "missed_annecall");
                if(sent == false){
                    // When the notice could not be sent, the missed call is also recorded through
                    // GenNoticeHelper, if an instance exists.
                    if(GenNoticeHelper.getInstance() != null)GenNoticeHelper.getInstance().addMissedCallNotice(senderNid, innerTargetNidStr);
                
                    JsonObject didnotanswer_no_notice = new JsonObject();
                    didnotanswer_no_notice.addProperty("received", false);
                    didnotanswer_no_notice.addProperty("notification_sent", false);
                    didnotanswer_no_notice.addProperty("accepts_vid_messages", ANNE.getPropertyService().getBoolean(Props.ANNE_CALLS_MSGS_OK));
                    return didnotanswer_no_notice;
                }
                else{
                    JsonObject didnotanswer_notice_sent = new JsonObject();
                    didnotanswer_notice_sent.addProperty("received", false);
                    didnotanswer_notice_sent.addProperty("notification_sent", true);
                    didnotanswer_notice_sent.addProperty("accepts_vid_messages", ANNE.getPropertyService().getBoolean(Props.ANNE_CALLS_MSGS_OK));
                    return didnotanswer_notice_sent;
                }
                
            }

            else if(signalType.equals("dm_msg") || signalType.equals("video_msg")){
                // send notice
                JsonObject noticeData = new JsonObject();
                String senderNid =Helpers.getCamelAlt(encryptedData, "senderNid", "sender_nid");
                noticeData.addProperty("msg_for_nid", innerTargetNidStr);
                noticeData.addProperty("msg_from_nid", senderNid);
                if(encryptedData.get("from_pubkey") == null){
                    logger.warn("missing from_pubkey in (sendPrivateESignal) dm_msg/video_msg");
                    return null;
                }
                String from_pubkey = encryptedData.get("from_pubkey").getAsString();
                noticeData.addProperty("msg_from_pubkey", from_pubkey);
                noticeData.addProperty("pending_timestamp", System.currentTimeMillis());
                Boolean sent = LocalhostOnlyWebsocket.sendGeneralNotice(noticeData, innerTargetNid, signalType);

                JsonObject resp = new JsonObject();
                // Reports only whether the general notice was sent. The signal itself was not
                // delivered in this branch.
                resp.addProperty("sent", sent);
                return resp;
            }
        }

        // Reached when the signal was delivered, had no signalType, or had a type other than the
        // three handled above.
        return null;
    }

    /**
     * Wraps an arbitrary payload as MISC_WEBSOCKET_FWD with the remote node's own nid as
     * targetNid. It sends synchronously on the caller's thread, unlike the async forward in
     * sendVideoESignal.
     */
    public static void sendMISC_WEBSOCKET_FWD(Long remoteAnnodeNid, JsonObject somePayload){
        String remoteAnnodeNidStr = Conversions.getUnsignedString(remoteAnnodeNid);

        JsonObject ecomWrappedPayload = new JsonObject();
        ecomWrappedPayload.addProperty("ecomtype", "MISC_WEBSOCKET_FWD");
        ecomWrappedPayload.addProperty("targetNid", remoteAnnodeNidStr);
        ecomWrappedPayload.add("signalData", somePayload);
        
        sendEcomToRemoteNode(remoteAnnodeNidStr, ecomWrappedPayload);
    }

    /**
     * Encrypts the wrapped payload for the remote node's account public key, hex-encodes the
     * ciphertext and nonce, adds sender and recipient metadata, and sends it through a temporary
     * peer. Returns the peer's response, or null when the nid is null, the account is unknown,
     * encryption yields null, or any exception occurs.
     */
    public static JsonObject sendEcomToRemoteNode(String annode_nid_longstr, JsonObject wrapped_payload) {
        if(annode_nid_longstr == null){
            logger.warn("(sendEcomToRem0teNode) CATASTROPHIC MISSING REMOTE NODE NID");
            return null;
        }

        try {
            Long annode_nid = Conversions.getSignedLong(annode_nid_longstr);
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            
            // Get target node's public key
            Account RemoteNodeAcct = Account.getAccount(annode_nid);
            if(RemoteNodeAcct == null){
                logger.warn("(sendEcomToRem0teNode) CATASTROPHIC REMOTE NODE ACCT DOESN'T EXIST");
                return null;
            }
            
            byte[] remoteNodePubKey = RemoteNodeAcct.getPublicKey();
           
        
            // Encrypted as coming from this node's own nid, so the receiver can pair it with
            // from_pubkey and encrypted_by_nid.
            EncryptedMessage em = npab.encryptJSONObjForNid(ANNE.annode_nidlongstr, wrapped_payload, remoteNodePubKey);
            if(em == null) return null;

            JsonObject eJO = new JsonObject();
            // Binary ciphertext and nonce travel as hex strings inside the JSON object.
            eJO.addProperty("data_string", Convert.toHexString(em.getData()));
            eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            eJO.addProperty("for_pubkey", Convert.toHexString(remoteNodePubKey));
            logger.info("for_pubkey {}", Convert.toHexString(remoteNodePubKey));
            
            eJO.addProperty("from_pubkey", npab.getNodePubKey());
            logger.info("from_pubkey {}", npab.getNodePubKey());
            
            eJO.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
            logger.info("encrypted_by_nid {}", ANNE.annode_nidlongstr);
            
            eJO.addProperty("encrypted_for_nid", annode_nid_longstr);
            logger.info("encrypted_for_nid {}", annode_nid_longstr);

            logger.info("--------------------------");

            // Use Helpers to get or create temporary peer
            PeerImpl peer = Helpers.getOrCreateTempPeer(annode_nid);
            
            return peer.sendEcoms(eJO);
            
        } catch (Exception e) {
            // Every failure is logged with the target nid and turned into a null result, so
            // callers must handle null.
            logger.error("Failed to send ECOM to remote node: {}", annode_nid_longstr, e);
            return null;
        }
    }

    /**
     * Pushes a mail signal to every open session with a public amail-signal subscription whose
     * filter passes. It works on a deep copy, so the caller's object gains no annode_mode or
     * targetNid.
     */
    public static void sendAmailSignal(JsonObject encryptedData, Long targetNid){
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        // get my annode mode
		int annode_mode = BPI.getANNODEMODE();

        // Create response object
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", SUB_AMAIL_UPDATES);
        
        JsonObject signalJO = encryptedData.deepCopy();
        signalJO.addProperty("annode_mode", annode_mode);
        if(targetNid != null){
            // Unsigned string form of the nid, the same form the other send methods write into
            // targetNid.
            signalJO.addProperty("targetNid",Conversions.getUnsignedString(targetNid.longValue()));
        }
        
        sendJO.add("edata", signalJO);
        String message = getGson().toJson(sendJO);

        // Send to all active Sockets
        for (Session session : sessions) {
            if (session.isOpen()) {
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                if (waiting_on_data == null) {
                    continue;
                }

                Subscription sub = waiting_on_data.get(SUB_AMAIL_UPDATES);
                if (sub == null) {
                    continue;
                }
                
                if(sub.filterPass(signalJO) == false){
                    continue;
                }
                
                String msg2 = message;
                // send asynchronously
                CompletableFuture.runAsync(() -> {
                    try {
                        synchronized (session) { session.getRemote().sendString(msg2); }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }
}
