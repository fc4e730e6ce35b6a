/*
 * Serves alt data subscriptions over websockets. The nested servlet registers the class with
 * Jetty, which gives each connection its own instance holding that session, while static
 * collections shared by all instances track connected sessions and their subscriptions.
 * handleMessage answers pings and adds or removes a Subscription keyed by adtype plus adsubtype.
 * publishAltData and publishGroupRow each build one JSON message and hand it to
 * dispatchToSubscribers. That method sends it asynchronously to every open session whose
 * subscription matches the type, node mode and filter.
 */
package anne.altdata;

import anne.ANNE;
import anne.external_data.Subscription;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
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

/**
 * websocket endpoint for alt data subscriptions; subscribers receive alt data
 * and group rows matching their adtype/adsubtype
 *
 */
@WebSocket
public class AltdataWebsocket {

    public static class AltDataWebsocketService extends WebSocketServlet {

        @Override
        public void configure(WebSocketServletFactory factory) {
            // A client that sends nothing, not even a ping request, for this long is dropped by
            // the idle policy.
            factory.getPolicy().setIdleTimeout(600 * 1000);    // 10 minuites
            factory.register(AltdataWebsocket.class);
        }

    }

    /**
     * Static so the static publish methods, which have no instance, can reach every connection;
     * concurrent collections because connections come and go while publishers iterate them.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Per session, subscriptions keyed by adtype and adsubtype joined with a separator, so an
     * empty adsubtype leaves the key as adtype and the separator alone.
     */
    private static final Map<Session, HashMap<String, Subscription>> userSessionMap = new ConcurrentHashMap<>();
    /**
     * Per session, the last queued publish send; each new send runs after it, so sends to one
     * session keep their order.
     */
    private static final Map<Session, CompletableFuture<Void>> sendQueues = new ConcurrentHashMap<>();

    private static String subKey(String adtype, String adsubtype) {
        return adtype + "\u0000" + adsubtype;
    }
    /**
     * The connection this instance serves; send and handleClose act on it.
     */
    private Session session;

    /**
     * Counts every connected session, subscribed or not.
     */
    public static final int getSessionCnt() {
        return sessions.size();
    }

    private static final Gson gson = new Gson();

    @OnWebSocketConnect
    public void handleConnect(Session session) {
        CDEBUG.printf(CDEBUG.GREEN, "browser socket connected");
        this.session = session;

        sessions.add(session);

        // Every connection starts with an empty map, so handleMessage can look up and use it
        // without a null check.
        HashMap<String, Subscription> waiting_on_data = new HashMap<>(); // adtype + adsubtype -> subscription
        userSessionMap.put(this.session, waiting_on_data);
        sendQueues.put(this.session, CompletableFuture.completedFuture(null));
    }

    @OnWebSocketClose
    public void handleClose(int statusCode, String reason) {
        CDEBUG.printf(CDEBUG.GREEN, "Altdata websocket closed with statusCode=" + statusCode);
        // Removing the session from both collections stops dispatchToSubscribers from reaching it.
        sessions.remove(session);
        userSessionMap.remove(session);
        sendQueues.remove(session);
    }

    /**
     * websocket gets called with a subscribe, unsubscribe or ping request
     *
     * @param message
     */
    @OnWebSocketMessage
    public void handleMessage(String message) {
        JsonObject dataJO = gson.fromJson(message, JsonObject.class);

        System.out.println(dataJO);

        // adtype is required even for a ping, because a ping is signalled through adtype.
        if (dataJO.get("adtype") == null) {
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("reason", "missing adtype");
            send(joERROR);
            return;
        }

        String adtype = JSON.getAsString(dataJO.get("adtype")).trim();
        // Answered before any subscription handling, so a ping never changes the session's map.
        if (adtype.equals("ping")) {
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("adtype", adtype);
            joGood.addProperty("adsubtype", "");
            send(joGood);
            return;

        }

        String adsubtype = JSON.getAsString(dataJO.get("adsubtype"));
        if (adsubtype == null) {
            adsubtype = "";
        }
        adsubtype = adsubtype.trim();
        // '*' becomes an empty adsubtype, meaning all subtypes; the key then has an empty
        // adsubtype, which is the fallback key dispatchToSubscribers tries.
        if (adsubtype.equals("*")) {
            adsubtype = "";
        }

        Long filter_nid = null;
        String filter_nid_prop = null;

        // The node-id filter applies only when both filter_nid and filter_nid_prop are present;
        // either one alone is ignored.
        if ((dataJO.get("filter_nid") != null) && (dataJO.get("filter_nid_prop") != null)) {
            filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
            filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
        }

        Subscription sub = new Subscription(adtype, adsubtype);
        if (filter_nid != null) {
            sub.setNidFilter(filter_nid_prop, filter_nid);
        }

        final HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);

        // Any value of unsubscribe counts. The key is built the same way as for a subscribe, and
        // the Subscription just built is discarded.
        if (dataJO.get("unsubscribe") != null) {
            synchronized (waiting_on_data) {
                waiting_on_data.remove(subKey(adtype, adsubtype));
            }
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("adtype", adtype);
            joGood.addProperty("adsubtype", adsubtype);
            joGood.addProperty("message", "unsubscribed from " + adtype + adsubtype);
            send(joGood);
            return;
        }

        // Subscribing again with the same adtype and adsubtype replaces the earlier Subscription,
        // including its filter.
        synchronized (waiting_on_data) {
            waiting_on_data.put(subKey(adtype, adsubtype), sub);
        }

        JsonObject joGood = new JsonObject();
        joGood.addProperty("status", "good");
        joGood.addProperty("adtype", adtype);
        joGood.addProperty("adsubtype", adsubtype);
        if (adsubtype.length() == 0) {
            joGood.addProperty("message", "socket to adtype " + adtype + " (all) adsubtypes init");
        } else {
            joGood.addProperty("message", "socket to adtype " + adtype + " adsubtype " + adsubtype + " init");

        }

        send(joGood);
    }

    @OnWebSocketError
    public void handleError(Throwable error) {
        if (error instanceof TimeoutException) {
            System.out.println("socket TimeoutException.");
        } else if (error instanceof CloseException) {
            System.out.println("CloseException.");
        } else {
            error.printStackTrace();
        }

    }

    /**
     * sends response back to user over web socket
     *
     * @param messageJO JSON to pass along
     */
    private void send(JsonObject messageJO) {
        String message = gson.toJson(messageJO);

        try {
            // Replies to a closed session are dropped silently, and an IOException is only
            // printed, so a failed reply does not end handleMessage with an exception.
            if (this.session.isOpen()) {
                synchronized (session) {
                    session.getRemote().sendString(message);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void stop() {
        try {
            session.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When returnsig is given, the payload must pass AltDataHandler.altDataVerifyResp, or no
     * subscriber receives anything; a null returnsig skips the check. The payload is nested under
     * adpayload and also serves as the filter source.
     */
    public static void publishAltData(String adid, String adtype, String adsubtype, JsonObject payloadJO, int annode_mode, String returnsig) {
        CDEBUG.printf(CDEBUG.YELLOW, "(publish@ltData) via socket");

        JsonObject sendJO = new JsonObject();

        if (returnsig != null) {
            Boolean validated = AltDataHandler.altDataVerifyResp(returnsig, payloadJO);
            if (validated == false) {
                System.out.println("signature not valid");
                NetworkParametersAnneBase.getInstance().socketsLog("altdata :::signature not valid, skipping socket!");
                return;
            }
        } else {
            System.out.println("no sig back required");
        }

        sendJO.addProperty("status", "good");
        if (adid != null) {
            sendJO.addProperty("adid", adid);
        }
        sendJO.addProperty("adtype", adtype);
        sendJO.addProperty("adsubtype", adsubtype);
        sendJO.addProperty("annode_mode", annode_mode);
        sendJO.add("adpayload", payloadJO);
        if (returnsig != null) {
            sendJO.addProperty("RETURN_SIG", returnsig);
        }

        String message = gson.toJson(sendJO);
        System.out.println("sock msg length:" + message.length());
        // Only the first 140 characters go to the log.
        NetworkParametersAnneBase.getInstance().socketsLog("altdata :::" + message.substring(0, Math.min(140, message.length())));

        dispatchToSubscribers(message, adtype, adsubtype, annode_mode, payloadJO);
    }

    /**
     * Rows are published under adtype GROUP_CABLES_ plus the cable id, for example GROUP_CABLES_7,
     * with the node's current mode. Row fields are copied to the top level after the fixed fields,
     * so a row key such as adtype replaces the fixed value.
     */
    public static void publishGroupRow(String cable_id, String adsubtype, JsonObject row) {
        String adtype = "GROUP_CABLES_" + cable_id;
        int annode_mode = ANNE.getBlockchainProcessor().getANNODEMODE();

        JsonObject sendJO = new JsonObject();

        sendJO.addProperty("status", "good");
        sendJO.addProperty("adtype", adtype);
        sendJO.addProperty("adsubtype", adsubtype);
        sendJO.addProperty("annode_mode", annode_mode);

        if (row != null) {
            for (String key : row.keySet()) {
                sendJO.add(key, row.get(key));
            }
        }

        String message = gson.toJson(sendJO);

        CDEBUG.printf2(CDEBUG.CYAN, "(publishGroupRow)", CDEBUG.YELLOW, "adtype:" + adtype + " adsubtype:" + adsubtype + " len:" + message.length());

        dispatchToSubscribers(message, adtype, adsubtype, annode_mode, row);
    }

    private static void dispatchToSubscribers(String message, String adtype, String adsubtype, int annode_mode, JsonObject filterSource) {

        int valids = 0;
        for (Session session : sessions) {
            if (session.isOpen() == false) {
                CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");
                continue;
            }

            HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
            if (waiting_on_data == null) {
                continue;
            }

            // An exact subtype subscription wins; otherwise a subscription with no subtype catches
            // every subtype. Example: a subscriber to adtype X with '*' is stored under X with an
            // empty adsubtype, so a publish of X with subtype s misses the key for X and s and hits that one.
            Subscription sub;
            synchronized (waiting_on_data) {
                sub = waiting_on_data.get(subKey(adtype, adsubtype));
                if (sub == null) {
                    sub = waiting_on_data.get(subKey(adtype, ""));//only adtype, no special adsubtype
                }
            }

            // A subscription that validMode rejects for this annode_mode, or that filterPass
            // rejects for the data, is skipped.
            if ((sub == null) || (sub.validMode(annode_mode) == false)) {
                continue;
            }

            if (filterSource != null) {
                if (sub.filterPass(filterSource) == false) {
                    continue;
                }
            }

            valids++;

            // Each send runs on the common pool, so a slow client does not hold up the loop;
            // failures are only printed, and valids has already counted the session.
            sendQueues.computeIfPresent(session, (s, prev) -> prev.thenRunAsync(() -> {
                synchronized (session) {
                    try {
                        session.getRemote().sendString(message);
                    } catch (IOException | RuntimeException e) {
                        // a failed send must not fail the chained future, or later sends to this
                        // session would be skipped
                        e.printStackTrace();
                    }
                }
            }));
        }
        // The denominator counts every tracked session, not only those subscribed to this type.
        CDEBUG.printf2(CDEBUG.CYAN, valids + " valids", CDEBUG.YELLOW, " of " + userSessionMap.size() + " altdata sessions");
    }

    /**
     * Sends to every open session regardless of subscriptions, one after another on the caller's
     * thread.
     */
    public static void broadcastMessage(String message) {
        for (Session session : sessions) {
            if (session.isOpen()) {
                try {
                    synchronized (session) {
                        session.getRemote().sendString(message);
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

    }
}
