/*
 * Runs a Jetty WebSocket endpoint through which clients subscribe by name to chain events: blocks,
 * transactions, mempool entries, file (antor) progress, annex and boosties changes, numiner data
 * and signals. Each connection registers its Session in the shared static set and map on connect,
 * and handleMessage stores one Subscription per subscription name in that session's map. The
 * static publish methods are called from elsewhere; they walk every open session, look up the
 * matching Subscription, and either send a JSON envelope at once on a CompletableFuture or add it
 * to a per-session queue. Queued envelopes reach clients only when the matching flush method runs,
 * which sends each session's queue as one JSON array.
 */
package anne.external_data;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.NUMINER.NuminerHelper;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.Transaction;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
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

@WebSocket
public class ChaindataWebsocket {
	/**
	 * Servlet that Jetty uses to create socket instances; registering the class means each new
	 * connection gets its own ChaindataWebsocket, which is why the session field can be per
	 * instance while the registries are static.
	 */
	public static class ChainDataWebsocketService extends WebSocketServlet {
		@Override
		public void configure(WebSocketServletFactory factory) {
			// Idle timeout is in milliseconds: 10 * 60 * 1000 = 600000, so a connection with no
			// traffic for ten minutes is closed by Jetty.
			factory.getPolicy().setIdleTimeout(10 * 60 * 1000);
			factory.register(ChaindataWebsocket.class);
		}
	}

	/**
	 * Every connected session, shared by all instances and by the static publish methods; a
	 * concurrent key set so publishers can iterate while connects and closes change it.
	 */
	private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	/**
	 * Per-session subscriptions keyed by subscription name, so a session holds at most one
	 * Subscription per name. The inner HashMap is filled by that session's own handleMessage
	 * calls.
	 */
	private static final Map<Session, HashMap<String, Subscription>> userSessionMap = new ConcurrentHashMap<Session, HashMap<String, Subscription>>();

	/**
	 * Counts entries in the session set, which can include sessions that have closed but have not
	 * yet been removed by handleClose or a flush.
	 */
	public static final int getSessionCnt() {
		return sessions.size();
	}

	private static final Logger logger = LoggerFactory.getLogger(ANNE.class);
	private Session session;

	private static final Gson gson = new Gson();
	/**
	 * Allowed subscription names, compared against the lowercased request. "ping" is answered
	 * directly in handleMessage and never stored as a Subscription.
	 */
	private static ArrayList<String> subscribes = new ArrayList<String>(Arrays.asList("ping", "onantor", "onantorant",
			"onblock", "onmempool", "ontransaction", "onboosties", "onannex", "onnumesmarket", "onnuminerwins",
			"onnuminerrace", "onsignal"));
	/**
	 * Recent txid+state keys that publishANNEX has already sent, used to drop repeats; it is
	 * trimmed in publishANNEX once it grows past 1000 entries.
	 */
	private static ArrayList<String> txidstate = new ArrayList<String>();

	@OnWebSocketConnect
	public void handleConnect(Session session) {
		// Each connection starts with an empty subscription map, so every publisher can look up
		// this session's map without a null check until the session is removed.
		this.session = session;

		HashMap<String, Subscription> waiting_on_data = new HashMap<String, Subscription>();
		userSessionMap.put(this.session, waiting_on_data);
		sessions.add(session);
	}

	@OnWebSocketClose
	public void handleClose(int statusCode, String reason) {
		// Removes the session from both registries so publishers stop finding it; batches already
		// queued for it are dropped by __flushBatches once it sees the session is closed.
		sessions.remove(session);
		userSessionMap.remove(session);
	}

	@OnWebSocketMessage
	public void handleMessage(String message) {
		JsonObject dataJO = null;
		try {
			// Example: a frame whose text is "{\"subscribe\":\"ping\"}", including the outer
			// quotes, has the quotes stripped and the escaped quotes restored, giving
			// {"subscribe":"ping"} before Gson parses it.
			String cleanedMessage = message;
			// unwrap a JSON document that was sent as a quoted string
			if (message.startsWith("\"") && message.endsWith("\"")) {
				cleanedMessage = message.substring(1, message.length() - 1);
				cleanedMessage = cleanedMessage.replace("\\\"", "\"");
			}
			dataJO = gson.fromJson(cleanedMessage, JsonObject.class);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			// A message that does not parse gets no reply; the error is only printed and the
			// socket stays open.
			return;
		}

		if (dataJO.get("subscribe") == null) {
			JsonObject joERROR = new JsonObject();
			joERROR.addProperty("status", "bad");
			joERROR.addProperty("reason", "missing subscribe");
			send(joERROR);
			return;
		}
		String subscribe = JSON.getAsString(dataJO.get("subscribe"));
		subscribe = subscribe.trim().toLowerCase();
		// reserved for system stuff
		if (subscribe.equals("ping")) {
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", "ping");
			send(joGood);
			return;
		}

		// The name is lowercased above, so "OnBlock" passes here as "onblock" and is handled by
		// the matching branch below.
		if (!subscribes.contains(subscribe.toLowerCase())) {
			JsonObject joERROR = new JsonObject();
			joERROR.addProperty("status", "bad");
			joERROR.addProperty("subscription", subscribe);
			joERROR.addProperty("message", "unhandled subscribe " + subscribe);
			send(joERROR);
			return;
		}

		// Both the nid value and the property it applies to must be sent; if either is missing,
		// filter_nid stays null and no nid filter is set.
		HashMap<String, Subscription> waiting_on_data = new HashMap<String, Subscription>(userSessionMap.get(session));
		String special = JSON.getAsString(dataJO.get("special"));
		Subscription sub = null;
		Long filter_nid = null;
		String filter_nid_prop = null;
		if (dataJO.get("filter_nid") != null && dataJO.get("filter_nid_prop") != null) {
			filter_nid = Conversions.getAsLongFromJSON(dataJO, "filter_nid");
			filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
		}


		// Transaction and mempool subscriptions need a nid filter. A second request for the same
		// name adds another nid to the existing Subscription instead of replacing it, so one
		// socket can watch several nids.
		if (subscribe.equals("ontransaction") || subscribe.equals("onmempool")) {

			if (filter_nid == null) {
				JsonObject joERROR = new JsonObject();
				joERROR.addProperty("status", "bad");
				joERROR.addProperty("subscription", subscribe);
				joERROR.addProperty("message", "must supply filter_nid if using ontransaction/onmempool");
				send(joERROR);
				return;
			}

			Subscription sub_existing = waiting_on_data.get(subscribe);
			if (sub_existing != null) {
				sub_existing.addFilterNid(filter_nid_prop, filter_nid);
				if (special != null) {
					sub_existing.addSpecial(special);
				}
				JsonObject joGood = new JsonObject();
				joGood.addProperty("status", "good");
				joGood.addProperty("subscription", subscribe);
				joGood.addProperty("message",
						"subscription to transactions with nid " + filter_nid + " added to existing list");
				send(joGood);
				return;
			}

			// The confirmation is sent before the Subscription is stored, so a publish that runs
			// between the two steps does not yet see this subscription.
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to transactions with nid " + filter_nid + " captured");
			send(joGood);

			sub = new Subscription(subscribe);
			sub.setNidFilter(filter_nid_prop, filter_nid);
			if (special != null) {
				sub.addSpecial(special);
			}
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);
			return;
		}// ENDOF onmempool...

		// Signal subscriptions build up: each request may add one signal_area to the same
		// Subscription. A request without an area still confirms and keeps the areas already
		// added.
		if (subscribe.equals("onsignal")) {
			sub = waiting_on_data.get(subscribe);
			if (sub == null) {
				sub = new Subscription(subscribe);
				waiting_on_data.put(subscribe, sub);
				userSessionMap.put(session, waiting_on_data);
			}

			String signal_area = null;
			if (dataJO.get("signal_area") != null) {
				signal_area = JSON.getAsString(dataJO.get("signal_area"));
				sub.addArea(signal_area);
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;
		} // endof onsignal

// NUMINER stuff here...
		if (subscribe.equals("onnuminerwins")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			sub = waiting_on_data.get(subscribe);
			if (sub == null) {
				sub = new Subscription(subscribe);
				waiting_on_data.put(subscribe, sub);
				userSessionMap.put(session, waiting_on_data);
			}

			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;
		}// ENDOF NUMINER ON WINS

		if (subscribe.equals("onnumesmarket")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			sub = waiting_on_data.get(subscribe);
			if (sub == null) {
				sub = new Subscription(subscribe);
				waiting_on_data.put(subscribe, sub);
				userSessionMap.put(session, waiting_on_data);
			}

			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);

			return;
		}

		if (subscribe.equals("onnuminerrace")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			sub = waiting_on_data.get(subscribe);
			if (sub == null) {
				sub = new Subscription(subscribe);
				waiting_on_data.put(subscribe, sub);
				userSessionMap.put(session, waiting_on_data);
			}

			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;
		}
// END OF NUMINER stuff here...

		if (subscribe.equals("onblock")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			// Unlike the numiner branches, onblock always builds a new Subscription and replaces
			// any earlier one, so a resubscribe without annode_mode drops a mode set before.
			sub = new Subscription(subscribe);
			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);
			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;
		} // endof onblock

		// Also replaces any previous onannex Subscription; the nid filter is optional here, unlike
		// ontransaction and onmempool.
		if (subscribe.equals("onannex")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			sub = new Subscription(subscribe);
			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}
			if (filter_nid != null) {
				sub.addFilterNid(filter_nid_prop, filter_nid);
			}
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;

		} // end of onannex

		if (subscribe.equals("onboosties")) {
			Integer annode_mode = null;
			if (dataJO.get("annode_mode") != null) {
				annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
			}
			sub = new Subscription(subscribe);
			if (annode_mode != null) {
				sub.setAnnodeMode(annode_mode);
			}
			if (filter_nid != null) {
				sub.addFilterNid(filter_nid_prop, filter_nid);
			}
			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to " + subscribe + " accepted");
			send(joGood);
			return;
		}

		// File-status subscriptions: each nid may carry an elid, which is stored against the nid
		// and later returned to the client as helper_string in publishANTOR, so the client can
		// tell which of its elements an update is for.
		if (subscribe.equals("onantor")) {
			Subscription sub_existing = waiting_on_data.get(subscribe);

			// A repeat request extends the existing filter. A repeat without filter_nid changes
			// nothing, but is still confirmed with "null" shown as the nid in the message.
			if (sub_existing != null) {
				if (filter_nid != null && filter_nid_prop != null) {
					sub_existing.addFilterNid(filter_nid_prop, filter_nid);
					String el_id = null;
					if (dataJO.get("elid") != null) {
						el_id = JSON.getAsString(dataJO.get("elid"));
						sub_existing.addHelperReturnData(filter_nid, el_id);
					}
				}

				JsonObject joGood = new JsonObject();
				joGood.addProperty("status", "good");
				joGood.addProperty("subscription", subscribe);
				joGood.addProperty("message",
						"subscription to antor status with nid " + filter_nid + " added to existing list");
				send(joGood);
				return;
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to antor status with nid " + filter_nid + " captured");
			send(joGood);

			// The first request may have no nid filter at all; the Subscription is then stored
			// with no nid filter set.
			sub = new Subscription(subscribe);
			if (filter_nid != null && filter_nid_prop != null) {
				sub.setNidFilter(filter_nid_prop, filter_nid);
				String el_id = null;
				if (dataJO.get("elid") != null) {
					el_id = JSON.getAsString(dataJO.get("elid"));
					sub.addHelperReturnData(filter_nid, el_id);
				}
			}

			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);
			return;
		} // end of onantor

		// Same flow as onantor, but for per-chunk progress sent by publishANTORANT; helper strings
		// are kept separately in this Subscription.
		if (subscribe.equals("onantorant")) {
			Subscription sub_existing = waiting_on_data.get(subscribe);

			if (sub_existing != null) {
				if (filter_nid != null && filter_nid_prop != null) {
					sub_existing.addFilterNid(filter_nid_prop, filter_nid);
					String el_id = null;
					if (dataJO.get("elid") != null) {
						el_id = JSON.getAsString(dataJO.get("elid"));
						sub_existing.addHelperReturnData(filter_nid, el_id);
					}
				}

				JsonObject joGood = new JsonObject();
				joGood.addProperty("status", "good");
				joGood.addProperty("subscription", subscribe);
				joGood.addProperty("message",
						"subscription to ants with nid " + filter_nid + " added to existing list");
				send(joGood);
				return;
			}

			JsonObject joGood = new JsonObject();
			joGood.addProperty("status", "good");
			joGood.addProperty("subscription", subscribe);
			joGood.addProperty("message", "subscription to ants with nid " + filter_nid + " captured");
			send(joGood);

			sub = new Subscription(subscribe);
			if (filter_nid != null && filter_nid_prop != null) {
				sub.setNidFilter(filter_nid_prop, filter_nid);
				String el_id = null;
				if (dataJO.get("elid") != null) {
					el_id = JSON.getAsString(dataJO.get("elid"));
					sub.addHelperReturnData(filter_nid, el_id);
				}
			}

			waiting_on_data.put(subscribe, sub);
			userSessionMap.put(session, waiting_on_data);
			return;
		} // end of onantorant

		// Every whitelisted lowercase name is handled above, so this point is not normally
		// reached; it stores a plain Subscription with no mode or filter.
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

	@OnWebSocketError
	public void handleError(Throwable error) {
		// Timeouts and close errors are routine on long-lived sockets and are logged as one line;
		// anything else prints a full stack trace.
		if (error instanceof TimeoutException) {
			System.out.println("socket TimeoutException.");
		} else if (error instanceof CloseException) {
			System.out.println("CloseException.");
		} else {
			error.printStackTrace();
		}
	}

	/**
	 * Replies on this instance's own session only. A closed session is skipped without error, and
	 * a failed write is printed and otherwise ignored.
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

	/**
	 * Disconnects this instance's session without a close handshake; an IOException is printed.
	 */
	private void stop() {
		try {
			session.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/******************************* STATIC PUBLISH FUNCTIONS ***********************************/

	public static void publishScatlert(JsonObject joScatlert) {
		// Sent to every open session whether or not it subscribed, because no subscription lookup
		// is made; each write runs on its own CompletableFuture so a slow client does not hold up
		// the loop.
		int height = ANNE.getHeight();
		CDEBUG.printf(CDEBUG.CYAN, "(publishScatlert) h:" + height);
		logger.warn("publishScatlert height {}", height);
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "SCATLERT");
		sendJO.add("data", joScatlert);
		String message = gson.toJson(sendJO);
		for (Session session : sessions) {
			if (session.isOpen()) {
				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(message); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			}
		}
	}

	/**
	 * Sends a new block to onblock subscribers whose Subscription accepts the given annode_mode.
	 * The ids are sent as unsigned strings so 64-bit values that are negative as Java longs stay
	 * intact in JSON.
	 */
	public static void publishBlock(Long block_id, int block_height, Long miner_id, int transaction_cnt, int ss,
			int annode_mode) {
		CDEBUG.printf(CDEBUG.CYAN, "(publishBlock) h:" + block_height);

		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onblock");

		JsonObject dataJO = new JsonObject();
		dataJO.addProperty("block_id", Conversions.getUnsignedString(block_id));
		dataJO.addProperty("block_height", block_height);
		dataJO.addProperty("block_miner_id", Conversions.getUnsignedString(miner_id));
		dataJO.addProperty("block_tx_cnt", transaction_cnt);
		dataJO.addProperty("annode_mode", annode_mode);
		dataJO.addProperty("solution_seconds", ss);
		dataJO.addProperty("avg_blocktime_in_secs", ANNE.getBlockchainProcessor().getBlocktimeAverage());

		sendJO.add("data", dataJO);
		// Serialized once before the loop, so sessions without the meta_numiner special get the
		// plain payload even after dataJO is extended for a session that has it.
		String message = gson.toJson(sendJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onblock");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}

				// anne specials...
				if (sub.injectSpecial("meta_numiner")) {
					NuminerHelper.appendMetaForComs(dataJO);
					String message2 = gson.toJson(sendJO);
					CompletableFuture.runAsync(() -> {
						try {
							synchronized (session) { session.getRemote().sendString(message2); }
						} catch (IOException e) {
							e.printStackTrace();
						}
					});
				} else {
					CompletableFuture.runAsync(() -> {
						try {
							synchronized (session) { session.getRemote().sendString(message); }
						} catch (IOException e) {
							e.printStackTrace();
						}
					});
				}
			}
		}
	}

	// ---------------------------------------- NUMINER stuff here
	// ---------------------------
	private static final ConcurrentHashMap<Session, Queue<JsonObject>> q_numinerChanges = new ConcurrentHashMap<>();

	public static void flush_NuminerMarketChanges() {
		__flushBatches(q_numinerChanges, "publishNuminerMarketChanges");
	}// ENDOF flush_NuminerMarketChanges

	/**
	 * Queues a numiner market change for every onnumesmarket subscriber whose filter accepts the
	 * data; nothing is sent until flush_NuminerMarketChanges runs. No annode_mode check is made
	 * here, unlike publishBlock.
	 */
	public static void publishNuminerMarketChanges(Long be, int block_height, Long txid, Byte type, Long asset_nid,
			Long action_nid, Byte to_type, Long toA, Long sys_ref_txid, Long annies, Long relon_sponsor) {
		NetworkParametersAnneBase.getInstance().numinerLog("(publishNuminerMarketChanges) h:" + block_height);

		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onnumesmarket");

		JsonObject dataJO = new JsonObject();
		dataJO.addProperty("be", Conversions.getUnsignedString(be));
		dataJO.addProperty("txid", Conversions.getUnsignedString(txid));
		dataJO.addProperty("type", type);

		dataJO.addProperty("from_nid", Conversions.getUnsignedString(asset_nid));
		dataJO.addProperty("reln", Conversions.getUnsignedString(action_nid));
		dataJO.addProperty("to_type", to_type);
		dataJO.addProperty("to_a", toA);

		// Optional ids are sent as an empty string when null, so clients always find the keys; for
		// example, a null annies gives "annies":"".
		if (sys_ref_txid != null) {
			dataJO.addProperty("sys_ref_txid", Conversions.getUnsignedString(sys_ref_txid));
		} else {
			dataJO.addProperty("sys_ref_txid", "");
		}
		dataJO.addProperty("height", block_height);

		if (annies != null) {
			dataJO.addProperty("annies", Conversions.getUnsignedString(annies));
		} else {
			dataJO.addProperty("annies", "");
		}

		if (relon_sponsor != null) {
			dataJO.addProperty("relon_sponsor", Conversions.getUnsignedString(relon_sponsor));
		} else {
			dataJO.addProperty("relon_sponsor", "");
		}

		sendJO.add("data", dataJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onnumesmarket");
				if (sub == null || !sub.filterPass(dataJO)) {
					continue;
				}
				// computeIfAbsent creates the session's queue on first use; ConcurrentLinkedQueue
				// allows a flush to drain the queue while publishers keep adding.
				q_numinerChanges.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
			} // ENDOF session open...
		} // ENDOF for session in sessions

	}// Endof publishNuminerMarketChanges

	private static final ConcurrentHashMap<Session, Queue<JsonObject>> q_numinerWins = new ConcurrentHashMap<>();

	public static void flush_NuminerWins() {
		__flushBatches(q_numinerWins, "publishNuminerWins");
	}// ENDOF flush_NuminerWins

	/**
	 * Queues a win record for every onnuminerwins subscriber whose filter passes; the block id
	 * arrives already as a string and is copied as is. Sending happens in flush_NuminerWins.
	 */
	public static void publishNuminerWins(String block_id_str, int block_height, Long winning_txid, Long winning_nid,
			Long winning_annies, String wintype, int annode_mode) {
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onnuminerwins");

		JsonObject dataJO = new JsonObject();
		dataJO.addProperty("annode_mode", annode_mode);
		dataJO.addProperty("height", block_height);
		dataJO.addProperty("block_id", block_id_str);
		dataJO.addProperty("winning_txid", Conversions.getUnsignedString(winning_txid));
		dataJO.addProperty("winning_nid", Conversions.getUnsignedString(winning_nid));
		dataJO.addProperty("winning_annies", winning_annies);
		dataJO.addProperty("wintype", wintype);
		sendJO.add("data", dataJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onnuminerwins");
				if (sub == null || !sub.filterPass(dataJO)) {
					continue;
				}
				q_numinerWins.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
			} // ENDOF session open...
		} // ENDOF for session in sessions

	}// ENDOF publishNuminerWins

	/**
	 * Race updates are drained by flush_NuminerRaces, which mempooltxs_runnable calls right after
	 * the mempool flush.
	 */
	private static final ConcurrentHashMap<Session, Queue<JsonObject>> q_numinerRaces = new ConcurrentHashMap<>();

	public static void flush_NuminerRaces() {
		__flushBatches(q_numinerRaces, "publishNuminerWins");
	}// ENDOF flush_NuminerRaces

	/**
	 * Adds annode_mode and the current chain height to the caller's dataJO in place, so the
	 * caller's object is changed, then queues it for onnuminerrace subscribers whose filter
	 * passes.
	 */
	public static void publishNuminerRaceInfo(Long race_nid, JsonObject dataJO, int annode_mode) {
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onnuminerrace");

		dataJO.addProperty("annode_mode", annode_mode);
		dataJO.addProperty("height", ANNE.getHeight());
		sendJO.add("data", dataJO);

		for (Session session : sessions) {

			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onnuminerrace");
				if (sub == null || !sub.filterPass(dataJO)) {
					continue;
				}
				q_numinerRaces.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
			} // ENDOF session open...
		} // ENDOF for session in sessions

	}// ENDOF publishNuminerRaceInfo
	// ------------------------------------------------------------------

	private static final ConcurrentHashMap<Session, Queue<JsonObject>> q_txs = new ConcurrentHashMap<>();

	public static void flush_Txs() {
		__flushBatches(q_txs, "publishtxs");
	}// ENDOF flush_Txs

	
	/**
	 * Returns true if at least one open session's ontransaction Subscription accepted the
	 * transaction by mode and filter; the envelope is only queued here, and flush_Txs sends it.
	 */
	public static Boolean publishTX(String blockid_str, Transaction transaction) {
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "ontransaction");
		JsonObject dataJO = transaction.getScatJsonObject();
		dataJO.addProperty("annode_mode", annode_mode);
		dataJO.addProperty("mining_phase", BPI.getAMPName());
		sendJO.add("data", dataJO);
		
		// dataJO is held by reference inside sendJO, so block_id added after the add call still
		// appears in the payload, and the filter below can see it.
		dataJO.addProperty("block_id", blockid_str);

		Boolean sent = false;
		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("ontransaction");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}
				if (!sub.filterPass(dataJO)) {
					continue;
				}
				sent = true;
				q_txs.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
			}
		} // ENDOF for session...
		return sent;
	}// ENDOF publishtx

	/**
	 * Sends a signal right away, not batched. Numiner metadata is attached to the envelope, not to
	 * data, and the text is serialized once for all recipients.
	 */
	public static void publishSignal(JsonObject dataJO, String signalArea) {

		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onsignal");
		sendJO.addProperty("signal_area", signalArea);
		NuminerHelper.appendMetaForComs(sendJO);
		sendJO.add("data", dataJO);

		String message = gson.toJson(sendJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onsignal");
				if (sub == null) {
					continue;
				}
				// a null area goes to every signal subscriber
				if (signalArea != null) {
					if (!sub.signalPass(signalArea)) {
						continue;
					}
				}
				String msg2 = message;
				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(msg2); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});

			} // ENDOF session open...
		} // ENDOF for session in sessions

	}// ENDOF publishSignal

	// ================================================ file STUFF
	// ================================================
	public static void publishANTOR(AnneFileNDE file) {
		NetworkParametersAnneBase.getInstance().antorLog("publish antor " + file.getNidLongstr());
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onantor");
		JsonObject dataJO = file.getJOForSocket();
		dataJO.addProperty("annode_mode", annode_mode);
		sendJO.add("data", dataJO);
		String message = gson.toJson(sendJO);

		for (Session session : sessions) {

			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onantor");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}

				// if one of her subs has a helper, rebuild message for delivery
				if (sub.getHelperString(file.getNid()) != null) {
					String helper_string = sub.getHelperString(file.getNid());
					dataJO.addProperty("helper_string", helper_string);
					sendJO.add("data", dataJO);
					message = gson.toJson(sendJO);
				} else if (dataJO.has("helper_string")) {
					dataJO.remove("helper_string");
					message = gson.toJson(sendJO);
				}

				if (!sub.filterPass(dataJO)) {
					continue;
				} // filter failed.
				// msg2 is a separate final copy because the lambda cannot capture message, which
				// is reassigned in this loop.
				String msg2 = message;
				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(msg2); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			} // ENDOF session open...
		} // ENDOF for session in sessions
	}// ENDOF publishANTOR

	/**
	 * Sends progress for one file as done of total, for example done 3 and total 10 for the third
	 * of ten pieces, to onantorant subscribers; routing and helper strings work as in
	 * publishANTOR.
	 */
	public static void publishANTORANT(AnneFileNDE file, int done, int total) {
		NetworkParametersAnneBase.getInstance().antorLog("publish ant done " + done + "/" + total);
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onantorant");
		JsonObject dataJO = file.getJOForSocket();
		dataJO.addProperty("done", done);
		dataJO.addProperty("total", total);
		dataJO.addProperty("annode_mode", annode_mode);
		sendJO.add("data", dataJO);
		String message = gson.toJson(sendJO);
		for (Session session : sessions) {

			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onantorant");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}

				// if one of her subs has a helper, rebuild message for delivery
				if (sub.getHelperString(file.getNid()) != null) {
					String helper_string = sub.getHelperString(file.getNid());
					dataJO.addProperty("helper_string", helper_string);
					sendJO.add("data", dataJO);
					message = gson.toJson(sendJO);
				} else if (dataJO.has("helper_string")) {
					dataJO.remove("helper_string");
					message = gson.toJson(sendJO);
				}

				if (!sub.filterPass(dataJO)) {
					continue;
				} // filter failed.
				String msg2 = message;
				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(msg2); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			} // ENDOF session open...
		} // ENDOF for session in sessions
	}// ENDOF publishANTORANT

	// ENDOF file STUFF
	// ================================================
	// ================================================

	public static final Runnable mempooltxs_runnable = () -> {
		try {
			flush_Mempool_Txs();
			flush_NuminerRaces();
		} catch (Exception e) {
			// no worries
		}
	};

	/**
	 * Mempool envelopes per session, drained by flush_Mempool_Txs through mempooltxs_runnable.
	 */
	private static final ConcurrentHashMap<Session, Queue<JsonObject>> q_mempool_txs = new ConcurrentHashMap<>();

	public static void flush_Mempool_Txs() {
		__flushBatches(q_mempool_txs, "publishMEMPOOLTX");
	}// ENDOF flush_Mempool_Txs

	/**
	 * Queues a mempool transaction per onmempool subscriber. A subscriber whose filter rejects it
	 * still gets numiner entries flagged signal_only. A subscriber with the meta_numiner special
	 * receives only numiner entries, with metadata added. Any other subscriber gets every
	 * transaction that passes its filter.
	 */
	public static void publishMEMPOOLTX(Transaction transaction) {
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onmempool");
		JsonObject dataJO = transaction.getScatJsonObject();
		dataJO.addProperty("annode_mode", annode_mode);
		dataJO.addProperty("mining_phase", BPI.getAMPName());
		sendJO.add("data", dataJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onmempool");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}
				// This filterPass overload also receives the Transaction object, so the
				// Subscription can test the transaction as well as its JSON form.
				if (!sub.filterPass(dataJO, transaction)) {
					// filter failed: numiner entries are still queued, flagged as signal-only
					if (dataJO.get("attachment") == null) {
						continue;
					}
					JsonObject jo2 = dataJO.get("attachment").getAsJsonObject();
					// The entry counts as numiner only if the attachment has a reln equal to
					// Consts.NID_NUMINER_ENTRY; a missing attachment or a missing reln skips the
					// session.
					Long reln = Conversions.getAsLongFromJSON(jo2, "reln");
					if (reln == null) {
						continue;
					}

					if (!reln.equals(Consts.NID_NUMINER_ENTRY)) {
						continue;
					}

					JsonObject sendJO2 = gson.fromJson(gson.toJson(sendJO), JsonObject.class);
					JsonObject dataJO2 = sendJO2.getAsJsonObject("data");
					NuminerHelper.appendMetaForComs(dataJO2);
					// The flag is set on this session's own copy, since queued envelopes are
					// serialized only at flush.
					dataJO2.addProperty("signal_only", true);
					q_mempool_txs.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO2);
				} else {
					// anne specials...
					if (sub.injectSpecial("meta_numiner")) {

						if (dataJO.get("attachment") == null) {
							continue;
						}
						JsonObject jo2 = dataJO.get("attachment").getAsJsonObject();
						Long reln = Conversions.getAsLongFromJSON(jo2, "reln");
						if (reln == null) {
							continue;
						}

						if (!reln.equals(Consts.NID_NUMINER_ENTRY)) {
							continue;
						}

						NuminerHelper.appendMetaForComs(dataJO);
						q_mempool_txs.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
					} else {
						q_mempool_txs.computeIfAbsent(session, k -> new ConcurrentLinkedQueue<>()).add(sendJO);
					}
				} //ENDOF else, if filter pass for regular user..
			} //ENDOF session.open
		}// ENDOF for session...

	}// ENDOF publishMEMPOOLTX

	/**
	 * Sends an annex state change at once to onannex subscribers that pass the mode and filter
	 * checks. Each txid and state pair is published at most once while its key is still in
	 * txidstate.
	 */
	public static void publishANNEX(Long txid, String state, int price_lvl, Long asset_nid, Long old_sponsor, Long new_sponsor,
			int block_height, Long annies) {

		// Example: txid 42 with state "done" gives the key "42done", so the same txid moving to a
		// new state is still published.
		String txid_state_key = Conversions.getUnsignedString(txid) + state;
		if (txidstate.indexOf(txid_state_key) != -1) {
			return;
		}
		// Trimming drops the 500 oldest keys once the list exceeds 1000; at 1001 entries it falls
		// to 501, then the new key makes 502. A trimmed key can be published again.
		if (txidstate.size() > 1000) {
			for (int i = 0; i < 500; i++) {
				txidstate.remove(0);
			}
		}
		txidstate.add(txid_state_key);

		CDEBUG.printf(CDEBUG.CYAN, "(publishAnnex) h:" + block_height);

		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onannex");

		JsonObject dataJO = new JsonObject();
		dataJO.addProperty("txid", Conversions.getUnsignedString(txid));
		dataJO.addProperty("state", state);
		dataJO.addProperty("price_lvl", price_lvl);
		dataJO.addProperty("asset_nid", Conversions.getUnsignedString(asset_nid));
		// A null old sponsor is sent as an empty string; new_sponsor and annies are passed to
		// getUnsignedString with no null check.
		if (old_sponsor == null) {
			dataJO.addProperty("old_sponsor_nid", "");
		} else {
			dataJO.addProperty("old_sponsor_nid", Conversions.getUnsignedString(old_sponsor));
		}
		dataJO.addProperty("new_sponsor_nid", Conversions.getUnsignedString(new_sponsor));
		dataJO.addProperty("block_height", block_height);
		dataJO.addProperty("annies", Conversions.getUnsignedString(annies));

		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		dataJO.addProperty("annode_mode", annode_mode);

		sendJO.add("data", dataJO);
		String message = gson.toJson(sendJO);

		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onannex");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}
				if (!sub.filterPass(dataJO)) {
					continue;
				}

				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(message); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			} else {
				CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");
			}
		}
		return;
	}// ENDOF publishANNEX

	/**
	 * Recipients are chosen by their onboosties Subscription, but the envelope carries the
	 * subscription label "onannex", so clients receive these under that label.
	 */
	public static void publishBoosties(Long txid, String state, Long asset_nid, Long annies, int block_height,
			Long senderNid, int price_lvl) {

		CDEBUG.printf(CDEBUG.CYAN, "(publishAnnex) h:" + block_height);

		JsonObject sendJO = new JsonObject();
		sendJO.addProperty("status", "good");
		sendJO.addProperty("subscription", "onannex");

		JsonObject dataJO = new JsonObject();
		dataJO.addProperty("txid", Conversions.getUnsignedString(txid));
		dataJO.addProperty("state", state);
		dataJO.addProperty("asset_nid", Conversions.getUnsignedString(asset_nid));
		dataJO.addProperty("annies", Conversions.getUnsignedString(annies));
		dataJO.addProperty("block_height", block_height);
		dataJO.addProperty("sponsored_by", Conversions.getUnsignedString(senderNid));
		dataJO.addProperty("price_lvl", price_lvl);

		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		int annode_mode = BPI.getANNODEMODE();
		dataJO.addProperty("annode_mode", BPI.getANNODEMODE());

		sendJO.add("data", dataJO);
		String message = gson.toJson(sendJO);
		for (Session session : sessions) {
			if (session.isOpen()) {
				HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
				Subscription sub = waiting_on_data.get("onboosties");
				if (sub == null || !sub.validMode(annode_mode)) {
					continue;
				}
				if (!sub.filterPass(dataJO)) {
					continue;
				}
				CompletableFuture.runAsync(() -> {
					try {
						synchronized (session) { session.getRemote().sendString(message); }
					} catch (IOException e) {
						e.printStackTrace();
					}
				});
			} else {
				CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");
			}
		}
		return;
	}// ENDOF publishBoosties

	/**
	 * Sends raw text to every open session on the calling thread, one after another, unlike the
	 * other publishers, which write on CompletableFutures; a failed write is printed and the loop
	 * continues.
	 */
	public static void broadcastMessage(String message) {
		NetworkParametersAnneBase.getInstance().socketsLog("chaindata :::" + message);
		for (Session session : sessions) {
			if (session.isOpen()) {
				try {
					synchronized (session) { session.getRemote().sendString(message); }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drains each session's queue into one list and sends it as a single JSON array, so three
	 * queued envelopes arrive as one frame such as [{...},{...},{...}]. Sessions found closed here
	 * are also removed from the shared registries, not only from this queue.
	 */
	private static void __flushBatches(ConcurrentHashMap<Session, Queue<JsonObject>> q_batch, String batchname) {
		// Iterating a ConcurrentHashMap key set while removing entries is allowed; the view is
		// weakly consistent, so sessions added during the loop may wait for the next flush.
		for (Session session : q_batch.keySet()) {
			// close and remove any and all missing sessions...
			if (!session.isOpen()) {
				// Other queue maps may still hold this session until their own flush runs and
				// reaches this same check.
				q_batch.remove(session);
				sessions.remove(session);
				userSessionMap.remove(session);
				continue;
			}

			Queue<JsonObject> queue = q_batch.get(session);
			if (queue.isEmpty()) {
				continue;
			}

			List<JsonObject> batch = new ArrayList<>();
			// Envelopes added by publishers while this loop drains may be taken in this batch or
			// left for the next flush, but none are lost because poll removes each item once.
			while (!queue.isEmpty()) {
				batch.add(queue.poll());
			}
			// Guards against another flush of the same queue having drained it between the isEmpty
			// check and this loop.
			if (batch.isEmpty()) {
				continue;
			}
			// Gson serializes the list as a JSON array of the queued envelopes, taking each
			// JsonObject's contents as they are at this moment.
			String batchMessage = gson.toJson(batch);

			CompletableFuture.runAsync(() -> {
				try {
					synchronized (session) { session.getRemote().sendString(batchMessage); }
				} catch (IOException e) {
					e.printStackTrace();
				}
			});

		}

	}// ENDOF __flushBatches
}
