/*
 * Bridges browser clients on a Jetty websocket to server-side events through named subscriptions.
 * A connect adds the session to a shared set and gives it an empty subscription map. Each incoming
 * JSON message then validates a "subscribe" name and stores a Subscription under that name. The
 * static sendGeneralNotice, sendVideoSignal and sendVideoSignalToSession methods run outside any
 * connection. They walk the shared session set, check each session's subscription map and push
 * JSON asynchronously. Closing removes the session from both shared structures, so later
 * broadcasts no longer reach it.
 */
package anne.external_data;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

@WebSocket
public class LocalhostOnlyWebsocket {

	/**
	 * Registering the class, not an instance, lets Jetty build a new LocalhostOnlyWebsocket per
	 * connection. The session field is therefore per client, while the static set and map are
	 * shared by all clients.
	 */
	public static class LocalhostOnlyWebsocketService extends WebSocketServlet {
		@Override
		public void configure(WebSocketServletFactory factory) {
			// 600000 ms is 10 minutes of inactivity before Jetty closes the connection.
			factory.getPolicy().setIdleTimeout(600000);
			factory.register(LocalhostOnlyWebsocket.class);
		}
	}
	
	/**
	 * all current web sessions
	 */
	private final static Set<Session> sessions = ConcurrentHashMap.newKeySet();
	
	/**
	 * The subscription map
	 */
	private final static Map<Session, HashMap<String, Subscription>> userSessionMap = new ConcurrentHashMap<>();
	
	/**
	 * Set once in handleConnect; send and stop act only on this connection.
	 */
	private Session session;

	public final static int getSessionCnt() {
		return sessions.size();
	}
	
	private final static Gson gson = new Gson();
	
	/**
	 * Whitelist of accepted subscription names. The incoming name is lower-cased before lookup,
	 * and the branches in handleMessage compare the same trimmed, lower-cased name.
	 */
	private static ArrayList<String> subscribes = new ArrayList<>(Arrays.asList(
		new String[] { 
			"ping", 
			"oncable", 
			"video-signal", 
			"general-notices" 
		}
	));
	
	/**
	 * On Connect
	 * 
	 * Initialize things when the client connect to the web socket from the website
	 * @param session
	 */
	@OnWebSocketConnect
	public void handleConnect(Session session) {
		
		this.session = session;
		
		sessions.add(session); // add to mapping
		
		// One map per connection, keyed by subscription name. A repeated subscribe with the same
		// name replaces the earlier Subscription.
		HashMap<String, Subscription> waiting_on_data = new HashMap<>();
		userSessionMap.put(this.session, waiting_on_data);
	}
	
	@OnWebSocketClose
	public void handleClose(int statusCode, String reason) {
		
		// Removing from both structures is what stops the broadcast loops from finding this
		// session after it closes.
		sessions.remove(session);
		userSessionMap.remove(session);
	}
	
	@OnWebSocketMessage
	public void handleMessage(String message) {
		
		/**
		 * message also signals the client wants subscription to certain 
		 * updates from the server
		 * a message of ping just gets pong without any subscriptions added
		 */
		JsonObject dataJO = gson.fromJson(message, JsonObject.class);
		
		// A message without "subscribe" gets an error reply, and nothing is stored.
		if (dataJO.get("subscribe") == null) {
			JsonObject joERROR = new JsonObject();
			joERROR.addProperty("status", "bad");
			joERROR.addProperty("reason", "missing subscribe");
			send(joERROR);
			return;
		}
		
		// Trimmed, so " ping " is treated as "ping".
		String subscribe = JSON.getAsString(dataJO.get("subscribe")).trim().toLowerCase();
		
		// A ping only gets an acknowledgement; no Subscription is stored.
		if (subscribe.equals("ping")) {
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", "ping");
			
			send(joGood);
			
			return;
		}
		
		if (subscribes.contains(subscribe.toLowerCase()) == false) {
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
		
		// A copy of this connection's map; the updated copy is stored back into the shared
		// userSessionMap entry with put.
		HashMap<String, Subscription> waiting_on_data = new HashMap<>(userSessionMap.get(this.session));
		
		if ( (dataJO.get("filter_nid") != null) && (dataJO.get("filter_nid_prop") != null) ) {
			filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
			filter_nid_prop  = JSON.getAsString(dataJO.get("filter_nid_prop"));
		}
		
		// general-notices needs both filter_sub_type and filter_array. sendGeneralNotice matches
		// filter_sub_type (with "*" matching everything) and reads filter_array for
		// missed_annecall notices.
		if (subscribe.equals("general-notices")) {
			filter_nid_prop = "targetNid";
			String filter_sub_type = null;
			if (dataJO.get("filter_sub_type") == null) {
				JsonObject joBad = new JsonObject();
				joBad.addProperty("status", "bad");
				joBad.addProperty("subscription", subscribe);
				joBad.addProperty("message", "subscription to " + subscribe + " must include filter_sub_type");
				send(joBad);
				return;
			}
			filter_sub_type = dataJO.get("filter_sub_type").getAsString();
			
			JsonArray filter_array = null;
			if (dataJO.get("filter_array") == null) {
				JsonObject joBad = new JsonObject();
				joBad.addProperty("status", "bad");
				joBad.addProperty("subscription", subscribe);
				joBad.addProperty("message", "subscription to " + subscribe + " must include mega_list");
				send(joBad);
				return;
			}
			
			filter_array = dataJO.get("filter_array").getAsJsonArray();
			
			sub = new Subscription(subscribe);
			sub.setFilterSubType(filter_sub_type);
			sub.setFilterArray(filter_array);
			
			
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(this.session, waiting_on_data);
			
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			
			send(joGood);
			
			return;
			
		} else if (subscribe.equals("oncable")) {
			// annode_mode is optional; when it is absent the Subscription keeps its own default.
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			
			sub = new Subscription(subscribe);
			
			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}
			
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(this.session, waiting_on_data);
			
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			
			send(joGood);
			
			return;
		} else if (subscribe.equals("video-signal")) {
			sub = new Subscription(subscribe);
			
			// The nid filter is stored only when both filter_nid and filter_nid_prop are present.
			if ( (dataJO.get("filter_nid") != null) && (dataJO.get("filter_nid_prop") != null) ) {
				filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
				filter_nid_prop  = JSON.getAsString(dataJO.get("filter_nid_prop"));
				sub.setNidFilter(filter_nid_prop, filter_nid);
			}
			
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(this.session, waiting_on_data);
			
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "Video signaling subscription active");
			
			send(joGood);
			
			return;
			
		}
		
		// Reached by a whitelisted name that none of the exact-match branches above handled; it is
		// stored with no filters.
		sub = new Subscription(subscribe);
		waiting_on_data.put(subscribe, sub);
		userSessionMap.put(this.session, waiting_on_data);
	
		
		JsonObject joGood = new JsonObject();
		joGood.addProperty("status", "good");
		joGood.addProperty("subscription", subscribe);
		joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			
		send(joGood);
	}
	
	@OnWebSocketError
	public void handleError(Throwable error) {
		// Timeouts and closes log one line; anything else prints the full stack trace.
		if (error instanceof TimeoutException) {
			System.out.println("socket TimeoutException.");
		} else if (error instanceof CloseException) {
			System.out.println("CloseException.");
		} else {
			error.printStackTrace();
		}
	}
	
	/**
	 * Sends synchronously to this connection only. If the session is closed the message is dropped
	 * silently, and an IOException is only printed.
	 */
	private void send(JsonObject messageJO) {
		
		String message = gson.toJson(messageJO);
		
		try {
			if (session.isOpen()) {
				synchronized (session) { session.getRemote().sendString(message); }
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
	 * Broadcasts one notice to every open session subscribed to general-notices whose filters
	 * match. Returns true when at least one send was queued. Delivery is asynchronous, so true
	 * does not confirm receipt.
	 */
	public static Boolean sendGeneralNotice(JsonObject signalData, Long targetNid, String sub_type) {
		/**
		 * {
		 *   status: 'good'
		 *   subscription: 'general-notices',
		 *   sub_type: ...,
		 *   data: {
		 *     
		 *   }
		 * }
		 * 
		 */
		
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "general-notices");
		sendJO.addProperty("sub_type", sub_type);
		
		JsonObject signalJO = null;
		if (signalData != null) {
			// Copied so that adding targetNid does not change the caller's object; a null
			// signalData becomes an empty data object.
			signalJO = signalData.deepCopy();
		} else {
			signalJO = new JsonObject();
		}
		
		String targetNidLongStr = null;
		if (targetNid != null) {
			// targetNid is written as an unsigned decimal string, the same form that is compared
			// against filter_array entries below.
			targetNidLongStr = Conversions.getUnsignedString(targetNid);
			signalJO.addProperty("targetNid", targetNidLongStr);
		}
		
		sendJO.add("data", signalJO);
		
		// Serialised once and shared by every recipient.
		String message = gson.toJson(sendJO);
		
		Boolean bSENT_GENERAL_NOTICE = false;
		for (Session session : sessions) {
			if (session.isOpen()) {
				
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				if (waiting_on_data == null) {
					continue;
				}
				
				Subscription sub = waiting_on_data.get("general-notices");
				if (sub == null) {
					continue;
				}
				
				// sub_type is dereferenced here, so callers must pass a non-null value.
				// missed_annecall needs the target in the subscriber's list: a targetNid string
				// "123" with filter_array ["99","123"] passes, while ["99"] skips the session.
				if (sub_type.equals("missed_annecall")) {
					if (targetNidLongStr == null) {
						continue;
					}
					
					if (sub.filter_array == null) {
						continue;
					}
					
					JsonArray filterArray = sub.filter_array;
					
					boolean found = false;
					for (int i = 0; i < filterArray.size(); i++) {
						String nidInArray = filterArray.get(i).getAsString();
                        if (nidInArray.equals(targetNidLongStr)) {
                            found = true;
                            break;
                        }
                    }
					
                    if (!found) {
                    	continue;
                    }
				}
				
				// "*" accepts every sub_type; otherwise the names must be equal.
				if ( (sub.filter_sub_type.equals("*")) || (sub.filter_sub_type.equals(sub_type)) ) {
					bSENT_GENERAL_NOTICE = true;
					String msg2 = message;
					// Sends run on the common pool so that one slow client does not hold up the
					// loop over the other sessions.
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
		
		if (bSENT_GENERAL_NOTICE == false) {
			return false;
		}
		
		return true;
	}


	/**
	 * signalData must be non-null because it is deep-copied. The node's current annode_mode is
	 * added to data, and every open session holding a video-signal subscription gets the message.
	 */
	public static void sendVideoSignal(JsonObject signalData, Long targetNid) {
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		
		/**
		 * {
		 *   status: 'good'
		 *   subscription: 'video-signal',
		 *   data: {
		 *     annode_mode: ...
		 *   }
		 * }
		 * 
		 */
		
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "video-signal");
		JsonObject signalJO = signalData.deepCopy();
		signalJO.addProperty("annode_mode", annode_mode);
		
		if (targetNid != null) {
			signalJO.addProperty("targetNid", Conversions.getUnsignedString(targetNid.longValue()));
		}
		
		sendJO.add("data", signalJO);
		
		String message = gson.toJson(sendJO);
		
		for (Session session : sessions) {
			if (session.isOpen()) {
				
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				if (waiting_on_data == null) {
					continue;
				}
				
				Subscription sub = waiting_on_data.get("video-signal");
				if (sub != null) {
					String msg2 = message;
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
	
	/**
	 * Targets a single session. Unlike sendVideoSignal, status, subscription and annode_mode are
	 * merged into the top level of a copy of signalData instead of being nested under "data".
	 */
	public static void sendVideoSignalToSession(Session targetSession, JsonObject signalData) {
		if (targetSession == null || !targetSession.isOpen()) {
			return;
		}
		
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		
		JsonObject signalJO = signalData.deepCopy();
		signalJO.addProperty("status", "good");
		signalJO.addProperty("subscription", "video-signal");
		signalJO.addProperty("annode_mode", annode_mode);
		
		String message = gson.toJson(signalJO);
		
		CompletableFuture.runAsync(() -> {
			try {
				synchronized (targetSession) { targetSession.getRemote().sendString(message); }
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

}
