/*
 * Relays alt-data requests and their results between peer nodes. handleAltDataRequest checks a
 * request's adid and optional signature, runs a command configured in properties through
 * BashInvoker, and sends the JSON result either to all alt-data peers or along one route. That
 * result may be encrypted, signed and split into 140-result chunks. Return routes are kept per
 * adtype and target nid in master_routes, reached only through synchronized methods, while
 * RouteAnalytics keeps concurrent per-nid hit counters that it saves to a JSON file. Signature
 * helpers sign or verify the JSON.toJsonString text of a payload, and send helpers pass each peer
 * reply to optimizeAD, which updates that peer's alt-data flags.
 */
package anne.altdata;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.external_data.BashInvoker;
import anne.gui.GUI_PREFS;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.props.PropertyService;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every member is static, so the route map, the analytics counters and the send helpers are shared
 * by the whole process and no instance is ever needed.
 */
public class AltDataHandler {

	// ANCHOR RouteAnalytics
	// Tracks which inbound-peer nids appear in alt-data response routes per adtype.
	//
	// We keep:
	//   - Per-(adtype, node_nid) inbound hit counts
	//   - Per-adtype last-seen timestamps so we can answer "is this route
	//     still alive?"
	//   - A totalComs counter
	//   - Persistence to a JSON file so analytics survive restarts
	//   - A peer-suggestion calculator that aggregates inbound data into a
	//     ranked list of "nodes you should consider adding as peers"
	public static class RouteAnalytics {
		/**
		 * Outer key is the adtype, inner key is the nid string exactly as it appeared in a route,
		 * and the value is how many times recorded routes contained it; a nid listed twice in one
		 * route counts twice.
		 */
		public static ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLong>> inboundNodes = new ConcurrentHashMap<>();
		/**
		 * Holds, per adtype, the blockchain processor's elapsed-millis value from the last
		 * recordRoute call; suggestPeersForPeering treats an adtype as stale when this is more
		 * than 30 days behind the wall clock, and a missing entry reads as 0.
		 */
		public static ConcurrentHashMap<String, AtomicLong> lastSeenByAdtype = new ConcurrentHashMap<>();
		/**
		 * Counts routes passed to recordRoute that had at least one element; loadRouteAnalytics
		 * restores it from total_coms.
		 */
		public static AtomicLong totalComs = new AtomicLong(0);
		/**
		 * Number of recordRoute calls since the last completed save; a save resets it to 0.
		 */
		public static AtomicLong dirtyWrites = new AtomicLong(0);
		/**
		 * Wall-clock time of the last save that reached its end; volatile so other threads read
		 * the latest value.
		 */
		public static volatile long lastFlushAt = 0;

		/**
		 * Relative path handed to GUI_PREFS for both reading and writing, so load and save use the
		 * same file.
		 */
		private static final String FILE_NAME = "peers/route_analytics.json";
		private static final int FLUSH_EVERY_N_WRITES = 1000;

		/**
		 * Concurrent callers do not lose hits: computeIfAbsent on ConcurrentHashMap creates each
		 * counter once, and AtomicLong increments atomically. A null or empty route returns before
		 * anything changes, including totalComs and last-seen.
		 */
		public static void recordRoute(String adtype, JsonArray route) {				

			if (route == null || route.size() == 0) {
				return;
			}

			// The per-adtype map is created before the loop, so an adtype whose route holds only
			// empty strings still gets an empty entry.
			ConcurrentHashMap<String, AtomicLong> perAdtype =
				inboundNodes.computeIfAbsent(adtype, k -> new ConcurrentHashMap<>());
			// guard against null/empty nid + key on the raw string from the
			// route (avoids signed/unsigned shape mismatches inside a single adtype).
			for (int i = 0; i < route.size(); i++) {
				String nodeNid = route.get(i).getAsString();
				if (nodeNid != null && !nodeNid.isEmpty()) {
					// Add nid hits
					perAdtype.computeIfAbsent(nodeNid, k -> new AtomicLong(0)).incrementAndGet();
				}
			}
			// Incremented once per route, not per nid: a three-nid route adds 3 hits in total but
			// only 1 to totalComs.
			totalComs.incrementAndGet();
			// track freshness for prune decisions.
			lastSeenByAdtype.computeIfAbsent(adtype, k -> new AtomicLong(0))
				.set(ANNE.getBlockchainProcessor().getMillisElaspsedSinceEpoch());

			// With FLUSH_EVERY_N_WRITES at 1000, the 1000th call after a reset starts a new thread
			// that saves. The save sets the counter back to 0, so the next trigger comes 1000
			// calls later.
			if (dirtyWrites.incrementAndGet() % FLUSH_EVERY_N_WRITES == 0) {
				new Thread(() -> saveRouteAnalytics()).start();
			}
		}
		// ANCHOR loadRouteAnalytics — restart safety
		public static void loadRouteAnalytics() {
 
			// Each adtype found in the file replaces its in-memory map wholesale through put, so
			// hits recorded for that adtype before loading are dropped; loading belongs at
			// startup, before routes are recorded. Adtypes absent from the file keep their current
			// maps, and non-primitive values are skipped.
			try {
				JsonObject root = GUI_PREFS.getFileJO(FILE_NAME, "adtypes");
				// A null result means there is nothing to load; every counter keeps its current
				// value.
				if (root == null) {
					return;
				}
				if (root.has("total_coms") && root.get("total_coms").isJsonPrimitive()) {
					totalComs.set(root.get("total_coms").getAsLong());
				}
				if (root.has("adtypes") && root.get("adtypes").isJsonObject()) {
					JsonObject adtypes = root.getAsJsonObject("adtypes");
					for (String adtype : adtypes.keySet()) {
						JsonElement nodesEl = adtypes.get(adtype);
						if (nodesEl != null && nodesEl.isJsonObject()) {
							JsonObject nodesObj = nodesEl.getAsJsonObject();
							ConcurrentHashMap<String, AtomicLong> perAdtype = new ConcurrentHashMap<>();
							for (String nodeNid : nodesObj.keySet()) {
								JsonElement v = nodesObj.get(nodeNid);
								if (v != null && v.isJsonPrimitive()) {
									perAdtype.put(nodeNid, new AtomicLong(v.getAsLong()));
								}
							}
							inboundNodes.put(adtype, perAdtype);
						}
					}
				}
				if (root.has("last_seen") && root.get("last_seen").isJsonObject()) {
					JsonObject lastSeen = root.getAsJsonObject("last_seen");
					for (String adtype : lastSeen.keySet()) {
						JsonElement v = lastSeen.get(adtype);
						if (v != null && v.isJsonPrimitive()) {
							lastSeenByAdtype.put(adtype, new AtomicLong(v.getAsLong()));
						}
					}
				}
				NetworkParametersAnneBase.BALOG("(loadRouteAnalytics) loaded " + inboundNodes.size()
					+ " adtypes, " + totalComs.get() + " total coms");
			} catch (Exception e) {
				// An exception stops the load where it happened; entries already put stay in
				// memory, and the error is only logged.
				NetworkParametersAnneBase.BALOG("(loadRouteAnalytics) error: " + e.getMessage());
			}
		}
		// ANCHOR saveRouteAnalytics — durable JSON blob
		public static void saveRouteAnalytics() {
 
			// Writes total_coms, last_flush, network, adtypes (adtype to nid to hits) and
			// last_seen (adtype to millis), the same keys loadRouteAnalytics reads back. Iterating
			// the concurrent maps while recordRoute runs gives a weakly consistent view, so a
			// snapshot may include some in-flight increments and miss others.
			try {
				JsonObject root = new JsonObject();
				root.addProperty("total_coms", totalComs.get());
				root.addProperty("last_flush", System.currentTimeMillis());
				// If the self peer is not set up, the resulting exception is caught below and the
				// save is only logged as an error.
				root.addProperty("network", Peers.selfPeer.getNetwork());

				JsonObject adtypes = new JsonObject();
				for (Map.Entry<String, ConcurrentHashMap<String, AtomicLong>> entry : inboundNodes.entrySet()) {
					JsonObject nodesObj = new JsonObject();
					for (Map.Entry<String, AtomicLong> nodeEntry : entry.getValue().entrySet()) {
						nodesObj.addProperty(nodeEntry.getKey(), nodeEntry.getValue().get());
					}
					adtypes.add(entry.getKey(), nodesObj);
				}
				root.add("adtypes", adtypes);

				JsonObject lastSeen = new JsonObject();
				for (Map.Entry<String, AtomicLong> entry : lastSeenByAdtype.entrySet()) {
					lastSeen.addProperty(entry.getKey(), entry.getValue().get());
				}
				root.add("last_seen", lastSeen);

				// dirtyWrites and lastFlushAt are reset only after updateFile returns. If it
				// throws, the counter keeps growing, and the next multiple of 1000 starts another
				// save.
				GUI_PREFS.updateFile(FILE_NAME, root);
				dirtyWrites.set(0);
				lastFlushAt = System.currentTimeMillis();
			} catch (Exception e) {
				NetworkParametersAnneBase.BALOG("(saveRouteAnalytics) error: " + e.getMessage());
			}
		}

		// ANCHOR suggestPeersForPeering
		public static class PeerSuggestion {
			/**
			 * Keeps the nid string from inboundNodes unchanged, signed or unsigned as it was
			 * recorded.
			 */
			public String node_nid;
			public long total_hits;          // sum across adtypes
			public long last_seen;           // most recent epoch ms across adtypes
			/**
			 * Adtypes in which the nid was counted, in map iteration order; each adtype appears
			 * once because its inner map holds the nid once.
			 */
			public java.util.List<String> adtypes;
			/**
			 * Filled from getPeerByNidLongstr when the suggestion is created; nids that
			 * Peers.isPeerNid already recognises never get this far.
			 */
			public boolean is_already_peer;  // already in Peers list?
		}

		// Pulls the inboundNodes map and ranks nids by total_hits
		// over a recent time window. Excludes nids that are already peers.
		// @param topN max number of suggestions to return
		public static java.util.List<PeerSuggestion> suggestPeersForPeering(int topN) {
			// Wall-clock time, compared directly against the stored lastSeenByAdtype values.
			long now = System.currentTimeMillis();
			// 30 days is 2,592,000,000 ms. The L on the first factor makes the whole product long,
			// which keeps it above the int limit of about 2.1 billion.
			long recencyWindow = 30L * 24 * 60 * 60 * 1000; // last 30 days

			// First pass: aggregate per-node hits across adtypes
			java.util.Map<String, PeerSuggestion> candidates = new java.util.HashMap<>();
			for (Map.Entry<String, ConcurrentHashMap<String, AtomicLong>> adtypeEntry : inboundNodes.entrySet()) {
				String adtype = adtypeEntry.getKey();
				// An adtype with no last-seen entry gets 0, so now minus 0 exceeds the window and
				// that adtype is always skipped.
				long lastSeen = lastSeenByAdtype.getOrDefault(adtype, new AtomicLong(0)).get();
				if (now - lastSeen > recencyWindow) {
					continue; // skip stale adtypes
				}
				for (Map.Entry<String, AtomicLong> nodeEntry : adtypeEntry.getValue().entrySet()) {
					String nodeNid = nodeEntry.getKey();
					long hits = nodeEntry.getValue().get();

					// Skip nids that are already peers
					Long peerNid = Conversions.getSignedLong(nodeNid);
					if (peerNid != null && Peers.isPeerNid(peerNid)) {
						continue;
					}

					// Hits from different adtypes merge into one suggestion: nid X with 5 hits
					// under adtype A and 3 under B ends with total_hits 8, adtypes [A, B] in
					// iteration order, and last_seen equal to the later adtype time.
					PeerSuggestion s = candidates.computeIfAbsent(nodeNid, k -> {
						PeerSuggestion p = new PeerSuggestion();
						p.node_nid = nodeNid;
						p.is_already_peer = Peers.getPeerByNidLongstr(nodeNid) != null;
						p.total_hits = 0;
						p.last_seen = 0;
						p.adtypes = new java.util.ArrayList<>();
						return p;
					});
					s.total_hits += hits;
					s.last_seen = Math.max(s.last_seen, lastSeen);
					s.adtypes.add(adtype);
				}
			}

			// Rank: total hits desc
			return candidates.values().stream()
				.sorted((a, b) -> {
					// Swapping the arguments gives descending order by total_hits. Ties keep
					// whatever order the HashMap yields, which is not defined. A topN above the
					// candidate count returns all candidates, and a negative topN makes
					// Stream.limit throw IllegalArgumentException.
					long scoreA = a.total_hits;
					long scoreB = b.total_hits;
					return Long.compare(scoreB, scoreA);
				})
				.limit(topN)
				.collect(java.util.stream.Collectors.toList());
		}
	}

	
	/**
	 * Result of handleAltDataRequest: INVALID when adid or discovery_nid is missing or the
	 * signature check fails, NOT_HANDLED when no AD.<adtype>.<adsubtype> property is set, HANDLED
	 * once the worker thread has started, before the command has run.
	 */
	public enum ADN_STATUS {
	    HANDLED,
	    NOT_HANDLED,
	    INVALID,
	}
	
	/**
	 * Returns null rather than an empty object when no route is stored; otherwise it returns one
	 * entry per key, leaving out RouteHits whose own debug object is null. Synchronized on the
	 * class, like addMapRoute and getBestRoute, because master_routes is a plain HashMap.
	 */
	public static synchronized JsonObject getDebugJO() {
		JsonObject jo = new JsonObject();
		if (master_routes == null || master_routes.size() == 0) {
			return null;
		}
		JsonArray routes = new JsonArray();
		jo.add("routes", routes);
		for (Map.Entry<String, RouteHits> entry : master_routes.entrySet()) {
			RouteHits rh = entry.getValue();
			JsonObject rhJO = rh.getDebugJO();
			if (rhJO != null)
				routes.add(rhJO);
		}
		return jo;
	}

	/**
	 * The key is the adtype joined directly to the target nid string, so adtype X and nid 123 give
	 * X123; the value collects routes seen toward that target.
	 */
	public static HashMap<String, RouteHits> master_routes = new HashMap<String, RouteHits>();

	/**
	 * Stores the received route reversed, together with the SHA-256 hex of the reversed route's
	 * JSON text, under the adtype-plus-nid key.
	 */
	public static synchronized void addMapRoute(String adtype, String nidlongstr, JsonArray route) {
		// do nothing for zero length routes, we are the last one on the last stop! :D
		if (route.size() == 0) {
			return;
		}
		if (route.size() > 1) {
			// Routes of two or more nids are deep-copied by reparsing before reversal, so the
			// caller's array keeps its order; handleAltDataRequest reuses one route for every
			// chunk. A one-element route needs no reversal and is stored as the caller's own
			// array.
			route = JsonParser.parseString(route.toString()).getAsJsonArray();
			JSON.reverseJsonArray(route);
		}
		String routehash;
		try {
			routehash = hashJsonArray(route);
			// The first route for a key creates its RouteHits; later routes are added to the same
			// one.
			if (master_routes.get(adtype + nidlongstr) == null) {
				RouteHits rh = new RouteHits();
				rh.storeRoute(route, routehash);
				master_routes.put(adtype + nidlongstr, rh);
			} else {
				RouteHits rh = master_routes.get(adtype + nidlongstr);
				rh.storeRoute(route, routehash);
			}
		} catch (NoSuchAlgorithmException e) {
			// shouldn't happen, move on
			return;
		}


	}
	/**
	 * Returns null when nothing is stored for the key. Otherwise the best route is reparsed into a
	 * new array, so popRoute on the result cannot shorten the stored one.
	 */
	public static synchronized JsonArray getBestRoute(String adtype, String user_nidlongstr) {
		if (!master_routes.containsKey(adtype + user_nidlongstr))
			return null;
		JsonArray base = master_routes.get(adtype + user_nidlongstr).getBestRoute();
		return JsonParser.parseString(base.toString()).getAsJsonArray();
	}
	/**
	 * Hex-encodes SHA-256 over the array's compact JSON text, giving 64 lowercase characters. Java
	 * platforms are required to provide SHA-256, so the declared exception is not expected in
	 * practice.
	 */
	public static String hashJsonArray(JsonArray jsonArray) throws NoSuchAlgorithmException {
		// Convert JsonArray to String
		String jsonString = jsonArray.toString();

		// Generate SHA-256 hash
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hashBytes = digest.digest(jsonString.getBytes());

		// Convert hash bytes to hex string
		StringBuilder hexString = new StringBuilder();
		for (byte b : hashBytes) {
			// Masking with 0xff maps a negative byte into 0..255: byte -1 becomes 255 and prints
			// ff, while byte 10 prints a, which the next step pads to 0a so every byte takes two
			// characters.
			String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString(); // Return the hex string of the hash
	}

	// verifies a payload signed with a new user's pubkey
	public static Boolean altDataNewUserVerify(String signature, JsonObject payloadJO, byte[] pubkey) {
		// The key comes from the caller, not from the chain, so the account lookup can only
		// reject. A nid with no account goes on to signature verification, while an existing
		// account must already hold exactly this key.
		if (pubkey == null)
			return false;
		if (signature == null || signature.length() == 0)
			return false;

		// 0. payloadJO is untrusted until we verify sig...
		Long user_nid = Conversions.getAsLongFromJSON(payloadJO, "user_nid");
		// user_nid must still be readable from the payload, even though the key is not taken from
		// its account.
		if (user_nid == null)
			return false;

		Account account = Account.getAccount(user_nid);

		if (account != null && !account.pubKeysMatch(pubkey)) {
			CDEBUG.printf(CDEBUG.RED, "new user has an acct already and pubkey doesn't match!");
			return false;
		}

		// 1. verify sig
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] sigBytes = Conversions.hexToBytes(signature);

		// The signed message is the payload re-serialized by JSON.toJsonString, so the signer must
		// have produced exactly the same text, or verification fails.
		String jsonstring = JSON.toJsonString(payloadJO);
		byte[] msgBytes = Convert.toBytes(jsonstring);
		return ac.verify(sigBytes, msgBytes, pubkey, true);
	}

	/**
	 * Verifies a request against the public key on record for its user_nid. Each missing piece
	 * (signature, user_nid, account, key) is logged separately and returns false.
	 */
	public static Boolean altDataVerifyReq(String signature, JsonObject payloadJO) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		if (signature == null) {
			npab.altdataLog("(altDataVerifyreq) no signature provided to validate");
			return false;
		}

		// 0. payloadJO is untrusted until we verify sig...
		Long user_nid = Conversions.getAsLongFromJSON(payloadJO, "user_nid");
		if (user_nid == null) {
			npab.altdataLog("(altDataVerifyreq) no user_nid in payload");
			return false;
		}

		Account account = Account.getAccount(user_nid);

		if (account == null) {
			npab.altdataLog("(altDataVerifyreq) no Account found for " + user_nid);
			return false;
		}

		// 1. verify sig
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] pubkey = account.getPublicKey();

		// getPublicKey can give null even when the account exists, so that case gets its own check
		// and log line.
		if (pubkey == null) {
		    npab.altdataLog("(altDataVerifyreq) no pub key found for " + user_nid);
			return false;
		}
		byte[] sigBytes = Conversions.hexToBytes(signature);

		String jsonstring = JSON.toJsonString(payloadJO);
		byte[] msgBytes = Convert.toBytes(jsonstring);
		Boolean bGOOD = ac.verify(sigBytes, msgBytes, pubkey, true);
		if (!bGOOD) {
			// Logging the hex key on failure shows which on-chain key the signature was checked
			// against.
			String pkst = Convert.toHexString(pubkey);
			npab.altdataLog("(altDataVerifyreq) BAD: user_nid:" + user_nid + " pkst:" + pkst);
		}
		return bGOOD;
	}

	/**
	 * Signs the same JSON.toJsonString text that the verify methods rebuild, using the given seed,
	 * and returns the signature as hex; any change to the payload after signing makes verification
	 * fail.
	 */
	public static String altDataSignResp(JsonObject payloadJO, String seed) {
		String jsonstring = JSON.toJsonString(payloadJO);
		byte[] msgBytes = Convert.toBytes(jsonstring);

		AnneCrypto bc = AnneCrypto.getInstance();
		byte[] sig = bc.sign(msgBytes, seed);
		return Convert.toHexString(sig);
	}

	/**
	 * Collects the string form of each primitive member in case-insensitive key order. A first
	 * pass sizes the array and a second fills it; objects, arrays and JSON nulls are skipped. For
	 * {"b":1,"A":"x","c":{}} the keys sort as A, b, c, and the values become x then 1.
	 */
	public static String convertJsonToString(JsonObject jo) {
		List<String> keys = new ArrayList<String>();
		jo.keySet().forEach(keys::add);
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

		int vals = 0;
		for (int i = 0; i < keys.size(); i++) {
			JsonElement element = jo.get(keys.get(i));
			if (element.isJsonPrimitive()) {
				vals++;
			} else if (element.isJsonObject()) {
				// do nothing for now...
			}
		}
		String[] values = new String[vals];
		int v = 0;
		for (int i = 0; i < keys.size(); i++) {
			JsonElement element = jo.get(keys.get(i));
			if (element.isJsonPrimitive()) {
				values[v] = element.getAsString();
				v++;
			} else if (element.isJsonObject()) {
				// do nothing for now...
			}
		}
		return values.toString();
	}

	/**
	 * Checks a response against the on-chain key of sender_nid, falling back to user_nid when the
	 * response carries no sender. It returns false when neither nid is present or no account
	 * exists, because there is no other key source here. Signature, key and message hex are
	 * printed to stdout on every call.
	 */
	public static Boolean altDataVerifyResp(String sigHex, JsonObject payloadJO) {
		// 0. get the user_nid of the node that replied.

		Long user_nid = Conversions.getAsLongFromJSON(payloadJO, "sender_nid");

		// if we don't have a sender_nid, then the request was ours on this annode.
		// fall back to the user_nid in the payload.
		if (user_nid == null) {
			user_nid = Conversions.getAsLongFromJSON(payloadJO, "user_nid");
			if (user_nid == null) {
				System.out.println("we need the pubkey for this since it isn't onchain.");
				return false;
			}
		}

		Account account = Account.getAccount(user_nid);

		// if we don't have the account handy, then we need the pubkey to
		// verify it.
		if (account == null) {
			System.out.println("we need the pubkey for this since it isn't onchain.");
			return false;
		}
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] pubkey = account.getPublicKey();

		// 1. verify sig
		String jsonstring = JSON.toJsonString(payloadJO);
		byte[] msgBytes = Convert.toBytes(jsonstring);
		System.out.println("sigHex2:" + sigHex);
		System.out.println("pubkhex2:" + Convert.toHexString(pubkey));
		System.out.println("msgBytesHex2:" + Convert.toHexString(msgBytes));
		byte[] sigBytes2 = Conversions.hexToBytes(sigHex);
		Boolean bGOOD = ac.verify(sigBytes2, msgBytes, pubkey, true);
		System.out.println("altDataVerifyResp:" + bGOOD);
		return bGOOD;
	}

	/**
	 * Verifies the signature over the exact jsonstring passed in rather than over a
	 * re-serialization, so the text must be the one that was signed, byte for byte.
	 */
	public static Boolean altDataPayloadJSVerify(Long user_nid, String sigHex, String jsonstring) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		if (user_nid == null) {
			npab.altdataLog("(altD@taPayloadJSVerify) no user_nid passed!");
			return false;
		}
		Account account = Account.getAccount(user_nid);
		if (account == null) {
			npab.altdataLog("(altD@taPayloadJSVerify) no Account found for " + user_nid);
			return false;
		}

		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] pubkey = account.getPublicKey();

		// 1. verify sig
		byte[] msgBytes = Convert.toBytes(jsonstring);
		System.out.println("sigHexJSV:" + sigHex);
		System.out.println("pubkhexJSV:" + Convert.toHexString(pubkey));
		System.out.println("msgBytesHexJSV:" + Convert.toHexString(msgBytes));
		byte[] sigBytes2 = Conversions.hexToBytes(sigHex);
		Boolean bGOOD = ac.verify(sigBytes2, msgBytes, pubkey, true);
		npab.altdataLog("altD@taPayloadJSVerify:" + bGOOD);
		return bGOOD;
	}
	
	
	/**
	 * Returns true without any check when zreq_sig is false. When it is true, a payload with a
	 * zzzzzz_newpubkey longer than 10 characters is checked against that embedded key, which must
	 * derive the claimed user nid. Any other payload is checked against the on-chain key for
	 * user_nid through altDataVerifyReq.
	 */
	public static Boolean handleSig(JsonObject adpayload,
			                        String adpayloadsig,
			                        String user_nidlongstr)
	{
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		// if requests are sent with sigs (zreq_sig), the payload must
		// carry a signature that verifies.
		Boolean bReqSig = JSON.getAsBoolean(adpayload.get("zreq_sig"));
		if (bReqSig) {
			// can't do anything w/o sig
			if (adpayloadsig == null) {
				return false;
			}

			String zzzzzz_newpubkey = null;
			// A zzzzzz_newpubkey of 10 characters or fewer is ignored, and verification falls
			// through to the on-chain path below.
			if (adpayload.get("zzzzzz_newpubkey") != null
					&& JSON.getAsString(adpayload.get("zzzzzz_newpubkey")).length() > 10) {

				// can't do anything either
				if (user_nidlongstr == null || user_nidlongstr.equals("") || user_nidlongstr.equals("0")) {
					npab.altdataLog("(handleSig) save time, user_nidlongstr not set, can't verify");
					CDEBUG.printf2(CDEBUG.CYAN, "handleSig", CDEBUG.RED,
							"save time, user_nidlongstr not set, can't verify");
					npab.altdataLog("zzzzzz_newpubkey but no user_nidlongstr passed.  Can't vet ADN sig!");
					return false;
				}

				zzzzzz_newpubkey = JSON.getAsString(adpayload.get("zzzzzz_newpubkey"));
				byte[] newpubkey = Conversions.hexToBytes(zzzzzz_newpubkey);

				// Deriving the account id from the key ties the key to the claimed nid: the id's
				// unsigned string must equal user_nidlongstr exactly, so a key that belongs to
				// another nid is rejected before any signature check.
				Long user_nid_signed = Account.getId(newpubkey);

				String unlongstr = Conversions.getUnsignedString(user_nid_signed);
				if (!unlongstr.equals(user_nidlongstr)) {
					npab.altdataLog("(handleSig) new user pubkey " + zzzzzz_newpubkey + " produces " + unlongstr
							+ " vs reported: " + user_nidlongstr);
					CDEBUG.printf2(CDEBUG.CYAN, "handleSig", CDEBUG.RED,
							"new user pubkey " + zzzzzz_newpubkey + " produces " + unlongstr + " vs reported:"
									+ user_nidlongstr);
					return false;
				}

				Boolean valid = altDataNewUserVerify(adpayloadsig, adpayload, newpubkey);
				if (!valid) {
					npab.altdataLog("(handleSig) payload sig did not verify");
					CDEBUG.printf2(CDEBUG.CYAN, "handleSig", CDEBUG.RED, "payload sig did not verify.");
					return false;
				}
			} else {
				// no new pubkey, probably a user we are familiar with.
				Boolean valid = altDataVerifyReq(adpayloadsig, adpayload);
				if (!valid) {
					npab.altdataLog("(handleSig) payload sig did not verify");
					CDEBUG.printf2(CDEBUG.CYAN, "handleSig", CDEBUG.RED, "payload sig did not verify.");

					return false;
				}

			}
		}
		return true;
	}
	

	/**
	 * Validates on the caller's thread and returns a status; running the command, encrypting,
	 * signing and sending happen on a new thread, so HANDLED only means that work was started.
	 * Every return inside that thread ends the worker, not this method. targetNodeNid is the nid
	 * passed to encryptJSONObjForNid and getReturnSig.
	 */
	public static ADN_STATUS handleAltDataRequest(Long targetNodeNid,
											      Boolean bPROPAGATE_RESULT,
											      String adtype, 
			                                      String adsubtype,
					                              JsonObject adpayload,
					                              String adpayloadsig,
					                              JsonArray route) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		CDEBUG.printf3(CDEBUG.CYAN, "handleAltD@taRequest", CDEBUG.YELLOW, adtype, CDEBUG.ORANGE, adsubtype);
	    npab.altdataLog("(handleAltD@taRequest) (request inbound) adtype:"+adtype
	                     + " adsubtype:"+adsubtype);

		// adid is checked first because it is copied into every reply and serves as the key of the
		// per-peer duplicate caches.
		if (adpayload.get("adid") == null) {
			CDEBUG.printf2(CDEBUG.CYAN, "handleAltD@taRequest", CDEBUG.RED, "adid is missing");
			npab.altdataLog("adid is missing");
			return ADN_STATUS.INVALID;
		}
		String user_nidlongstr = adpayload.get("user_nid") != null ? JSON.getAsString(adpayload.get("user_nid")) : null;
		// When user_nid is absent, both forms stay null and are passed on as null.
		Long user_nid = user_nidlongstr != null ? Conversions.getSignedLong(user_nidlongstr) : null;
		
		// handleSig is consulted only when a zreq_sig key is present, so a payload without that
		// key needs no signature at all.
		if (adpayload.get("zreq_sig") != null &&
            !handleSig(adpayload, adpayloadsig, user_nidlongstr))
		{
			return ADN_STATUS.INVALID;
		}

		
		String adid = JSON.getAsString(adpayload.get("adid"));
		
		// Discovery requests are answered directly by handleDiscovery and never reach the
		// configured command.
		if (adtype.equals("ANNODE_SERVICES") && adsubtype.equals("DSCVRY")) {
			if (adpayload.get("discovery_nid") == null) {
				return ADN_STATUS.INVALID;
			}
			return npab.getAD().handleDiscovery(adpayload, user_nidlongstr, adid, user_nid);
		}

		// zzret_sig asks for a return signature; zzzzz_encrypt_return asks for the reply to be
		// encrypted to encrypt_back_to_nid. Both are read before the worker starts.
		Boolean zzret_sig = JSON.getAsBoolean(adpayload.get("zzret_sig"));
		Boolean zzzzz_encrypt_return = JSON.getAsBoolean(adpayload.get("zzzzz_encrypt_return"));

		PropertyService propertyService = ANNE.getPropertyService();
		// The command comes from a property named after both types: adtype X with adsubtype Y
		// reads AD.X.Y. A null value is reported as NOT_HANDLED.
		String bashvalue = propertyService.getPropertyStringRaw("AD." + adtype + "." + adsubtype);
        
		// no bash config, leave, short circuit
		if (bashvalue == null) {
			npab.altdataLog("(handleAltD@taRequest) no bash config for AD." + adtype + "." + adsubtype);
			return ADN_STATUS.NOT_HANDLED;
		}
		
		new Thread(() -> {
			JsonObject bashResults = null;
			// The payload's members become the command's arguments. exec returns the output as a
			// JSON object; if it returns null, the worker ends without replying.
			String[] params = BashInvoker.convertJsonObjectToStringArray(adpayload);
			bashResults = BashInvoker.exec(bashvalue, params);
			
			// if no results, finish
			if (bashResults != null) {

				BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
				int annodemode = bpi.getANNODEMODE();

				// make sure we put in the original adid for return address
				// purposes
				bashResults.addProperty("adid", adid);
				// adid is written over whatever the command returned, so the reply always carries
				// the request's id; network tags the reply with this node's network.
				bashResults.addProperty("network", Peers.selfPeer.getNetwork());

				// A results array of up to 140 entries goes back in one message. A larger one is
				// split: 300 results make three loops carrying entries 0-139, 140-279 and 280-299.
				final int CHUNK_SIZE = 140;

	                // we are responding to this, adds to cache (so we don't create loops)
	                Peers.selfPeer.hasAltData_responseADID(adid);
	                
					
					// retsig stays null unless zzret_sig is true; in the chunked path it is
					// replaced for each chunk.
					String retsig = null;
					if (bashResults.get("results") != null) {
						
						JsonArray resultsArray = JSON.getAsJsonArray(bashResults.get("results"));
						int totalResults = resultsArray.size();
						String return_target_node_longnid = null;
						if (bashResults.get("ret_target_node_nid") != null) {
							return_target_node_longnid = JSON.getAsString(bashResults.get("ret_target_node_nid"));
	
							// An empty ret_target_node_nid is treated like none, which leads to
							// plain publishing and route-based forwarding.
							if (return_target_node_longnid.length() == 0)
								return_target_node_longnid = null;
						}
						
						Long encrypt_back_to_nid = null;
						// Set only when the request asked for encryption and the command named a
						// recipient; otherwise replies go out as clear JSON.
						if (zzzzz_encrypt_return && bashResults.get("encrypt_back_to_nid") != null) {
		
							encrypt_back_to_nid = Conversions.getSignedLong(JSON.getAsString(bashResults.get("encrypt_back_to_nid")));
						}
						
						if (totalResults <= CHUNK_SIZE) {
		
							// encrypt to back to target.
							if (encrypt_back_to_nid != null) {
	
								byte[] pubKeyBytes;
								// The recipient key comes from its on-chain account, or from
								// zzzzzz_newpubkey when no account is found. With neither, the
								// worker returns, and nothing is published or sent.
								Account toacct = Account.getAccount(encrypt_back_to_nid);
								if (toacct == null) {
									if (adpayload.get("zzzzzz_newpubkey") == null ||
										JSON.getAsString(adpayload.get("zzzzzz_newpubkey")).length() <= 10)
									{
										System.out.println("Problem w/ missing acct, and pubkey provided.");
										return;
									}
									String pkb = JSON.getAsString(adpayload.get("zzzzzz_newpubkey"));
									pubKeyBytes = Conversions.hexToBytes(pkb);
								}
								else {
									pubKeyBytes = toacct.getPublicKey();
								}
	
								// the node nid that encrypts
								String node_controlled_nidlongstr = Convert.toUnsignedLong(targetNodeNid);
								// On success the reply is replaced by a wrapper holding hex data
								// and nonce, both public keys and both nids, so everything signed,
								// published and sent afterwards is the wrapper. On failure an
								// error object is sent instead of the results.
								EncryptedMessage em = npab.encryptJSONObjForNid(node_controlled_nidlongstr, bashResults, pubKeyBytes);
								if (em != null) {
									JsonObject eJO = new JsonObject();
									eJO.addProperty("data_string", Convert.toHexString(em.getData()));
									eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
									eJO.addProperty("for_pubkey", Convert.toHexString(pubKeyBytes));
	
									// from pubkey for validation
									eJO.addProperty("from_pubkey", npab.getPubKeyHexFor(node_controlled_nidlongstr));
	
									eJO.addProperty("encrypted_by_nid", Convert.toUnsignedLong(targetNodeNid.longValue()));
	
									eJO.addProperty("encrypted_for_nid", Convert.toUnsignedLong(encrypt_back_to_nid.longValue()));
									bashResults = eJO;
								} else {
									JsonObject eJO = new JsonObject();
									eJO.addProperty("error", "encryption error, cannot send back bashResults");
									bashResults = eJO;
								}
							}
	
		                	// Signing comes after encryption, so retsig covers the exact object
		                	// that is published and forwarded.
		                	if (zzret_sig != null && zzret_sig) {
		                		retsig = NetworkParametersAnneBase.getInstance().getReturnSig(bashResults, Convert.toUnsignedLong(targetNodeNid));
		                	}
	
							// 9. if return_target_nidlongstr is us, publish
							// via the websocket
		                	if (return_target_node_longnid != null &&
		                		return_target_node_longnid.equals(ANNE.annode_nidlongstr)) 
		                	{
		                		// When this node is the return target, the reply is only published
		                		// locally, and only if AD_WEBSOCKET is on; a check a few lines
		                		// down then ends the worker.
		                		if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
		                			AltdataWebsocket.publishAltData(adid, adtype, adsubtype, bashResults, annodemode, retsig);
		                		}
		                	}
	
							// 10. otherwise if no return_target_node_longnid,
							// just publish the data
							else if (return_target_node_longnid == null) {
		
								npab.altdataLog("no return_target_node_longnid, just publish alt data");
		
								// With no return target, the reply is published locally whatever
								// AD_WEBSOCKET says, and is still forwarded below.
								AltdataWebsocket.publishAltData(adid, adtype, adsubtype, bashResults, annodemode, retsig);
							}
		                	
							JsonArray finalRoute = null;

		                	
	                        // if we are the return_target, stop the show here.
		                	if (ANNE.annode_nidlongstr.equals(return_target_node_longnid)) {
		                		npab.altdataLog("(handleAltD@taRequest) we are the return_target_node_longnid, the buck stops here!");
		                    	return;
		                	}

							// The incoming route is stored reversed, and then the best stored
							// route toward the target is used; if none is usable, finalRoute stays
							// null.
							if (return_target_node_longnid != null) {
								
								addMapRoute(adtype, return_target_node_longnid, route);
								
								JsonArray bestRoute = getBestRoute(adtype, return_target_node_longnid);

								if (bestRoute != null && bestRoute.size() > 0) {
		                			finalRoute = bestRoute;
		                			npab.altdataLog("(handleAltD@taRequest) we have a best stored route "+
		                					        "back to return target node "+
		                							return_target_node_longnid+" route:"+bestRoute.toString());
		                		}
							} else if (user_nidlongstr != null) {
								addMapRoute(adtype, user_nidlongstr, route);
								JsonArray bestRoute = getBestRoute(adtype, user_nidlongstr);
								if (bestRoute != null && bestRoute.size() > 0) {
		                			finalRoute = bestRoute;
		                			npab.altdataLog("(handleAltD@taRequest) we have a best stored route back to "
		                					+user_nidlongstr);
		                		}
							}
							else {
								// With neither a target nor a user nid, the received array itself
								// is reversed in place and used as the return path.
								finalRoute = route;
								JSON.reverseJsonArray(finalRoute);
							}
							
							// Fan-out sends to every alt-data peer that has not yet seen this
							// response adid; otherwise the reply goes to at most one peer.
							if (bPROPAGATE_RESULT) { 
		                    	npab.altdataLog("(handleAltD@taRequest) sending back to all peers");
		                    	// it isn't public key (zzzzzz_newpubkey), it is not for this node, so propagate...
		                        sendBackRespToAllPeers(adtype, adsubtype, bashResults, retsig, adid, finalRoute);
							} else {
								
                                // we don't propagate return, only to the
								// selected node
								if (return_target_node_longnid != null &&
									NetworkParametersAnneBase.getInstance().annodeHasSeed(return_target_node_longnid)) 
								{
									// short circuit here.
									return;
								} 


								else if (return_target_node_longnid != null) {   
									// Targets whose seed this node holds were handled just above;
									// here the explicit target is sent to directly, with the
									// chosen route.
									npab.altdataLog("(handleAltD@taRequest) return_target_node_longnid:"+return_target_node_longnid);
									Long ret_target_node_nid = Conversions.getSignedLong(return_target_node_longnid);
									                                     
									sendBackRespToPeer(ret_target_node_nid, adtype, adsubtype, bashResults, retsig, adid, finalRoute);
								}
								// else forward to the next person on the route
								else if (finalRoute != null && finalRoute.size() > 0) {
									// popRoute removes and returns the last nid of finalRoute, and
									// the shortened route travels with the reply so the next hop
									// can pop again: [C, B, A] sends to A with [C, B].
									Long newTargetNodeNid = popRoute(finalRoute);
									npab.altdataLog("(handleAltD@taRequest) targeting nid:"+newTargetNodeNid);

									sendBackRespToPeer(newTargetNodeNid, adtype, adsubtype, bashResults, retsig, adid, finalRoute);
								} else {
									npab.altdataLog("(handleAltD@taRequest) end of the line, no further send from here");
								}
								
							}
							
						} else {
		
							npab.altdataLog("alt results:"+totalResults+" (will shard returns)");

							int loop = 0;
		
							for (int i = 0; i < totalResults; i += CHUNK_SIZE) {
								loop++;
								int end = Math.min(i + CHUNK_SIZE, totalResults);
		                        // Create a new JsonArray to hold this chunk
								JsonArray chunkArray = new JsonArray();
								
								for (int j = i; j < end; j++) {
									chunkArray.add(resultsArray.get(j));
								}
								
								// Copying the original object to a new object
								JsonObject copiedObjectNewPayload = new JsonObject();
								
								// Copy all properties but replace 'results' with the chunk
								for (String key : bashResults.keySet()) {
								    // Every member except results is copied by reference into a
								    // fresh object, so each chunk keeps adid, network and the
								    // other fields but carries only its own slice.
								    if (!key.equals("results")) {
								        copiedObjectNewPayload.add(key, bashResults.get(key));
								    }
								}
								copiedObjectNewPayload.add("results", chunkArray);
								
								npab.altdataLog("return loop "+loop+" results:"+chunkArray.size());
		
								// now encrypt it separately
								if (encrypt_back_to_nid != null) {

									byte[] pubKeyBytes;
									// Each chunk is encrypted separately, with the same key lookup
									// as the single-message path; a missing key ends the worker
									// part-way, after earlier chunks were already sent.
									Account toacct = Account.getAccount(encrypt_back_to_nid);
									if (toacct == null) {
										if (adpayload.get("zzzzzz_newpubkey") == null ||
											JSON.getAsString(adpayload.get("zzzzzz_newpubkey")).length() <= 10)
										{
											System.out.println("Problem w/ missing acct, and pubkey provided.");
											return;
										}
										String pkb = JSON.getAsString(adpayload.get("zzzzzz_newpubkey"));
										pubKeyBytes = Conversions.hexToBytes(pkb);
									}
									else {
										pubKeyBytes = toacct.getPublicKey();
									}
		
									// the node nid that encrypts
									String node_controlled_nidlongstr = Convert.toUnsignedLong(targetNodeNid);
									EncryptedMessage em = npab.encryptJSONObjForNid(node_controlled_nidlongstr,
															   copiedObjectNewPayload,
															   pubKeyBytes);
									if (em != null) {
										JsonObject eJO = new JsonObject();
										eJO.addProperty("data_string", Convert.toHexString(em.getData()));
										eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
										eJO.addProperty("for_pubkey", Convert.toHexString(pubKeyBytes));
		
										// from pubkey for validation
										eJO.addProperty("from_pubkey", npab.getPubKeyHexFor(node_controlled_nidlongstr));
		
										eJO.addProperty("encrypted_by_nid", Convert.toUnsignedLong(targetNodeNid.longValue()));
		
										eJO.addProperty("encrypted_for_nid", Convert.toUnsignedLong(encrypt_back_to_nid.longValue()));
										copiedObjectNewPayload = eJO;
									} else {
										JsonObject eJO = new JsonObject();
										eJO.addProperty("error", "encryption error, cannot send back shard");
										copiedObjectNewPayload = eJO;
									}
								}
								
				                // Each chunk gets its own signature over its own, possibly
				                // encrypted, object, and local publishing here always depends on
				                // AD_WEBSOCKET.
				                if (zzret_sig != null && zzret_sig) {
				                	retsig = NetworkParametersAnneBase.getInstance().getReturnSig(copiedObjectNewPayload, Convert.toUnsignedLong(targetNodeNid));
				                	if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
				                		AltdataWebsocket.publishAltData(adid, adtype, adsubtype, copiedObjectNewPayload, annodemode, retsig); // chunked!
				                	}
				                } else if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
				                	AltdataWebsocket.publishAltData(adid, adtype, adsubtype, copiedObjectNewPayload, annodemode, null); // chunked!
				                }
				                
								JsonArray finalRoute = null;

								if (return_target_node_longnid != null) {
									// The route is stored only when it is non-empty.
									if (route.size() > 0) {
										addMapRoute(adtype, return_target_node_longnid, route);
									}
									JsonArray bestRoute = getBestRoute(adtype, return_target_node_longnid);
									if (bestRoute != null && bestRoute.size() > 0) {
	                                    finalRoute = bestRoute;
	                	                npab.altdataLog("(handleAltD@taRequest) we have a best " +
	                	                		        "stored route back to return target node "+
	                                                    return_target_node_longnid+" route:"+bestRoute.toString());
	                                }
									
								} else if (user_nidlongstr != null) {
									addMapRoute(adtype, user_nidlongstr, route);
			                        JsonArray bestRoute = getBestRoute(adtype, user_nidlongstr);
			                        if (bestRoute != null && bestRoute.size() > 0) {
	                        			finalRoute = bestRoute;
	                        		}
								}
								else {
									// Copying keeps route in its original order, ready for the
									// next chunk to reverse again.
									finalRoute = JsonParser.parseString(route.toString()).getAsJsonArray();
									JSON.reverseJsonArray(finalRoute);
								}
								
								// bPROPAGATE_RESULT describes whether or not the intermediate return address nids will get a copy of the return packet
								// or not  
								//
								if (bPROPAGATE_RESULT) { // now fanout to all peers, if propagate flag set, for intermediate nids to encache adid
									// it isn't public key (zzzzzz_newpubkey), it is not for this node, so propagate...
	                        		    sendBackRespToAllPeers(adtype, adsubtype, copiedObjectNewPayload, retsig, adid, finalRoute); // send on
								} // endPROPOGATE_RESULT
		
								// targets holding a seed are not our problem
								if (return_target_node_longnid == null ||
									!NetworkParametersAnneBase.getInstance().annodeHasSeed(return_target_node_longnid)) 
								{
									// This block runs only when the target is absent or not
									// seed-held, and each chunk that enters it is followed by a
									// 1200 ms pause, so three chunks spend about 3.6 s asleep.
									if (return_target_node_longnid != null && return_target_node_longnid != "") {           // if target nid save how we know them
										npab.altdataLog("(handleAltD@taRequest) return_target_node_longnid:"+return_target_node_longnid);
										Long ret_target_node_nid = Conversions.getSignedLong(return_target_node_longnid);
										if (ret_target_node_nid != null) {
											// no peer exists that is us to return back to
											if (ret_target_node_nid.equals(ANNE.annode_nid)) {
											}
											sendBackRespToPeer(ret_target_node_nid, adtype, adsubtype, copiedObjectNewPayload, retsig, adid, finalRoute);
										}
									} else if (route.size() > 0) {   // else forward to the next person on the route				

										// finalRoute can be null when no best route was stored; in
										// that case nothing is sent for this chunk.
										Long newTargetNodeNid = finalRoute != null ? popRoute(finalRoute) : null;
										if (newTargetNodeNid != null) {
											System.out.println("where is new target????");
											sendBackRespToPeer(newTargetNodeNid, adtype, adsubtype, copiedObjectNewPayload, retsig, adid, finalRoute);
										}
									}
									
									try {
										Thread.sleep(1200); // reduce spam
									} catch (InterruptedException e) {
										npab.altdataLog("Thread was interrupted: " + e.getMessage());
									}
								}
								
							} // eo for shards		
						} // eo if shards
					}
					
					else {  // no results array
						
                        // Without a results array, the whole object is published locally, signed
                        // if requested, regardless of AD_WEBSOCKET, and is not sent to any peer.
                        if (zzret_sig != null && zzret_sig) {
                        	retsig = NetworkParametersAnneBase.getInstance().getReturnSig(bashResults, Convert.toUnsignedLong(targetNodeNid));
			                AltdataWebsocket.publishAltData(adid, adtype, adsubtype, bashResults, annodemode, retsig);

			            } else {
			                AltdataWebsocket.publishAltData(adid, adtype, adsubtype, bashResults, annodemode, null);
		                }
					}
			}
		}).start();

		return ADN_STATUS.HANDLED;
	}

	/**
	 * Removes and returns the first element from the provided JsonArray (route).
	 * If the JsonArray is empty, returns null.
	 *
	 * @param route the JsonArray from which to take the first element
	 * @return the Long value of the first element, or null if route is empty
	 */
	public static Long peelRoute(JsonArray route) {
	    // The removal shifts the remaining nids left: [A, B, C] returns A and leaves [B, C].
	    if (route.size() == 0)
	    	return null;
	    Long newTargetNodeNid = Conversions.getSignedLong(route.get(0).getAsString());
	    route.remove(0);
	    return newTargetNodeNid;
	}
	
	/**
	 * Removes and returns the last element from the provided JsonArray (route).
	 * If the JsonArray is empty, returns null.
	 *
	 * @param route the JsonArray from which to remove the last element
	 * @return the Long value of the last element, or null if route is empty
	 */
	public static Long popRoute(JsonArray route) {
	    if (route.size() == 0)
	    	return null;
	    // [A, B, C] returns C as a signed Long and leaves [A, B]. The array changes in place, so
	    // callers pass a copy when they still need the original.
	    int len = route.size();
	    Long newTargetNodeNid = Conversions.getSignedLong(route.get(len-1).getAsString());
	    route.remove(len-1);
	    return newTargetNodeNid;
	}
	
	// sending to a specifically requesting peer
	// do not resend if we already have sent once
	public static void sendReqToPeer(Long targetNodeNid,
			                         String adtype,
			                         String adsubtype,
			                         JsonObject payload,
			                         String adpayloadsig,
			                         String adid,
			                         JsonArray routeJA)
	{
		// An unknown nid returns quietly, before the cast to PeerImpl.
		Peer peer = Peers.getPeerByNid(targetNodeNid);
		if (peer == null)
			return;
		PeerImpl pi = (PeerImpl) peer;

		// skip peer if it has altdata helping turned off
		if (!pi.isAltDataHelper())
			return;
		// if we've sent them a request, skip it.
		if (pi.hasAltData_requestADID(adid)) {
		    return;
		}
		

		// Appends this node's nid to the caller's array in place, so the caller sees the extended
		// route as well.
		addSelfToRoute(routeJA);
		JsonObject request = new JsonObject();
		request.addProperty("requestType", "propagateAltData");
		request.addProperty("adtype", adtype);
		request.addProperty("adsubtype", adsubtype);
		request.add("route", routeJA);

		// make sure we pass this along
		if (adpayloadsig != null) {
			request.addProperty("adpayloadsig", adpayloadsig);
		}

		request.add("adpayload", payload);
		request.addProperty("direction", "request");
		request.add("route", routeJA);   // addSelfToRoute() changes this
		request.addProperty("adid", adid);
		request.addProperty("network", Peers.selfPeer.getNetwork());

		BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
		int annodemode = bpi.getANNODEMODE();

		// The send is synchronous, and a non-null reply updates the peer's alt-data state through
		// optimizeAD.
		JsonObject jo = peer.send(JSON.prepareRequest(request, annodemode));
		if (jo != null) {
			optimizeAD(jo, "sendReqToPeer", "req", pi, adid, adtype, adsubtype);
		}
	}
	
	// sending to a specifically requesting peer
	public static void sendBackRespToPeer(Long targetNodeNid,
			                              String adtype,
			                              String adsubtype,
			                              JsonObject payload,
			                              String adpayloadsig,
			                              String adid,
			                              JsonArray routeJA)
	{
		// Each reason for skipping is logged with the adid and the target nid.
		Peer peer = Peers.getPeerByNid(targetNodeNid);
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		if (peer == null) {
		    npab.altdataLog("(sendBackRespToPeer) adid:"+adid+" no peer found with that targetNodeNid "+targetNodeNid);
			return;
		}

		PeerImpl pi = (PeerImpl) peer;

		if (!pi.isAltDataHelper()) {
		    npab.altdataLog("(sendBackRespToPeer) adid:"+adid+" oops!  Peer "+targetNodeNid+" has dataHelper turned off.");
			return;
		}

		// skip peer if we have sent them adid data
		if (pi.hasAltData_responseADID(adid)) {
		    npab.altdataLog("(sendBackRespToPeer) adid:"+adid+" Peer "+targetNodeNid+" already has this response adid.");
		    return;
		}

		JsonObject request = new JsonObject();
		request.addProperty("requestType", "propagateAltData");
		request.addProperty("adtype", adtype);
		request.addProperty("adsubtype", adsubtype);
		request.addProperty("adpayloadsig", adpayloadsig);
		request.addProperty("adid", adid);
		request.add("route", routeJA);
		request.add("adpayload", payload);
		request.addProperty("direction", "response");
		request.add("route", routeJA);

		BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
		int annodemode = bpi.getANNODEMODE();

		// A null reply is only logged; optimizeAD is not run for it.
		JsonObject jo = peer.send(JSON.prepareRequest(request, annodemode));

		npab.altdataLog("(sendBackRespToPeer) adid:"+adid+" peer:"+peer.getFrenlyOr()+" adtype:"+adtype
		                +" adsubtype:"+adsubtype);

		if (jo != null) {
			optimizeAD(jo, "sendBackRespToPeer", "resp", pi, adid, adtype, adsubtype);
		} else {
			npab.altdataLog("(sendBackRespToPeer) adid:"+adid+" peer:"+peer.getFrenlyOr()+" null return. (?)");
		}
	}
	
	/**
	 * Acts on the first of these keys present in the reply. altdata_on equal to 0 turns the peer's
	 * helper flag off; altdata_wl stores its whitelist string; soft_error with handler_code
	 * TO_SLOW_JOE records slowness under a label such as X::req. A reply with none of these keys
	 * records success under the same label. altdata_on with any other value records nothing.
	 */
	public static void optimizeAD(JsonObject jo, String functlbl, String pre, PeerImpl pi, String adid, String adtype, String adsubtype) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		if (jo != null) {

			if (jo.get("altdata_on") != null) {
				int val = JSON.getAsInt(jo.get("altdata_on"));
				if (val == 0) {
					npab.altdataLog("("+functlbl+") adid:"+adid+" "+pi.getFrenlyOr()+" has altdata off.  Mark.  Don't send again.");
					pi.setAltDataHelper(false, true);
				}
			}
			
			else if (jo.get("altdata_wl") != null) {
				String strlist = JSON.getAsString(jo.get("altdata_wl"));
				npab.altdataLog("("+functlbl+") adid:"+adid+" "+pi.getFrenlyOr()+" send us back a whitelist: "+strlist);
				pi.setAltDataWhitelisted(strlist, true);
			}
			
			else if (jo.get("soft_error") != null ) {
				String softerror = JSON.getAsString(jo.get("soft_error"));

				CDEBUG.printf2(CDEBUG.CYAN, "soft error", CDEBUG.RED, softerror);

			    if (jo.get("handler_code") != null) {
			    	String handlerCode = JSON.getAsString(jo.get("handler_code"));

					npab.altdataLog("("+functlbl+") adid:"+adid+" "+pi.getFrenlyOr()+" optimizer: "+handlerCode);
			    	if (handlerCode.equals("TO_SLOW_JOE")) {
			        	pi.altDataTooSlow(adtype+"::"+pre);
			        }
			    }
			}
			else {
				npab.altdataLog("("+functlbl+") adid:"+adid+" peer "+pi.getFrenlyOr()+" accepted");
				pi.altDataOk(adtype+"::"+pre);
			}
		}
	}
	
	public static void addSelfToRoute(JsonArray route) {
		// Appends this node's nid unless it is already the last element, so two calls on one route
		// add it once: [A] becomes [A, self], and a second call leaves it unchanged. Only the tail
		// is compared, so an earlier occurrence does not prevent appending.
		String annodelongstr = ANNE.annode_nidlongstr;
	
		if (route.size() > 0) {
		    if (!route.get(route.size()-1).getAsString().equals(annodelongstr)) {
			    route.add(annodelongstr);
		    }
		} else {
			route.add(annodelongstr);
		}
	}
	
	public static void sendReqToAllPeers(String adtype,
			                             String adsubtype,
			                             JsonObject payload,
			                             String adpayloadsig,
			                             String adid,
			                             JsonArray routeJA)
	                                     {

		// Fans a request out to every alt-data peer except the self peer and peers already holding
		// this request adid. Each request is built on the calling thread and sent on its own new
		// thread, so the method returns before any peer answers, and send errors are printed
		// rather than thrown.
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
		int annodemode = bpi.getANNODEMODE();

		List<Peer> peers = Peers.getAltDataPeers();
		if (peers.size() == 0) {
			npab.altdataLog("(s3ndReqToAllPeers) adid:"+adid+" YOU HAVE NO VALID PEERS TO SEND TO!!!!"
			                +" adtype:"+adtype+" adsubtype:"+adsubtype);
			return;
		}

		
		npab.altdataLog("total peers on peer list to send to:"+peers.size());
		
		for (Peer peer2 : peers) {
			// don't send self peer... (in your mesh)
			if (peer2.isSelf()) {
				System.out.println("skipping self peer "+peer2.getFrenlyOr());
				continue;
			}

			PeerImpl pi = (PeerImpl) peer2;
			// #1 check -- skip peer if we have sent them adid data
			if (pi.hasAltData_requestADID(adid)) {
				npab.altdataLog("skip peer "+peer2.getFrenlyOr()+" they already have been hit with adid "+adid);
				continue;
			}

			JsonObject request = new JsonObject();
			request.addProperty("requestType", "propagateAltData");
			request.addProperty("adtype", adtype);
			request.addProperty("adsubtype", adsubtype);
			request.addProperty("adid", adid);
			request.addProperty("network", Peers.selfPeer.getNetwork());

			if (adpayloadsig != null) {
				// make sure we pass this along
				request.addProperty("adpayloadsig", adpayloadsig);
			}
			request.add("adpayload", payload);   
			npab.altdataLog("(s3ndReqToAllPeers) adid:"+adid+" peer:"+peer2.getFrenlyOr()
			                +" adtype:"+adtype+" adsubtype:"+adsubtype);

			// the algo check is only logged, the peer is still sent to
			if (!peer2.runtimeAltDataAlgo_req(adtype)) {
			    npab.altdataLog("(s3ndReqToAllPeers) adid:"+adid+" TESTING algo says don't bother "
			                    +peer2.getFrenlyOr()+", skip");
			}

			// Launch an asynchronous send call
			new Thread(() -> {
			    try {
	            	npab.altdataLog("send adid "+adid+" to peer "+peer2.getFrenlyOr());

			        JsonObject jo = peer2.send(JSON.prepareRequest(request, annodemode));

			        PeerImpl pi2 = (PeerImpl) peer2;

					if (jo != null) {
						optimizeAD(jo, "s3ndReqToAllPeers", "req", pi2, adid, adtype, adsubtype);

					} else {
						System.out.println("alt data returned null from "+pi2.getFrenlyOr());
					}
			    } catch (Exception e) {
			    	System.err.println("Error sending to peer " + peer2.getFrenlyOr() + ": " + e.getMessage());
			    }
			    
			}).start();
		}
	}
	
	public static void sendBackRespToAllPeers(String adtype,
			                                  String adsubtype,
			                                  JsonObject payload,
											  String adpayloadsig, 
			                                  String adid,
			                                  JsonArray routeJA)
	{

		// One response object is built and shared by every send in the loop below.
		JsonObject responseback = new JsonObject();
		responseback.addProperty("requestType", "propagateAltData");
		responseback.addProperty("adtype", adtype);
		responseback.addProperty("adsubtype", adsubtype);
		responseback.add("route", routeJA);
		responseback.add("adpayload", payload);
		responseback.addProperty("adpayloadsig", adpayloadsig);
		responseback.addProperty("direction", "response");
		responseback.addProperty("adid", adid);
		responseback.addProperty("network", Peers.selfPeer.getNetwork());

		// Registers the adid against the payload's sender before the loop, so the loop's check
		// through the same call finds it and skips that sender.
		if (payload.get("sender_nid") != null) {			
			String sendernidlongstr = JSON.getAsString(payload.get("sender_nid"));
			if (sendernidlongstr != null) {
			    Long sender_nid = Conversions.getSignedLong(sendernidlongstr);
    			Peer sender_peer = Peers.getPeerByNid(sender_nid);
    			if (sender_peer != null) {
    				PeerImpl pac = (PeerImpl) sender_peer;
    				pac.hasAltData_responseADID(adid);
    			}
			}
		}

		BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
		int annodemode = bpi.getANNODEMODE();

		// we use this so we don't scatter all kinds of requests all over the place...
		List<Peer> peers = Peers.getAltDataPeers();
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		for (Peer peer2 : peers) {
			// the algo check is only logged, not enforced
			if (!peer2.runtimeAltDataAlgo_resp(adtype)) {
			    npab.altdataLog("(sendBackRespToAllPeers) test algo says dont bother "+peer2.getFrenlyOr()+", skip  (not enforced yet).");
			}

			PeerImpl pi = (PeerImpl) peer2;
			if (pi.hasAltData_responseADID(adid)) {
			    npab.altdataLog("(sendBackRespToAllPeers) adid:"+adid+" peer has this adid response.");
			    continue;
			}
			
			npab.altdataLog("(sendBackRespToAllPeers) adid:"+adid+" peer:"+peer2.getFrenlyOr()+" adtype:"+adtype+" adsubtype:"+adsubtype);
			// Sends run one after another on the calling thread, unlike sendReqToAllPeers, so a
			// slow peer delays every later one.
			JsonObject jo = peer2.send(JSON.prepareRequest(responseback, annodemode));
			if (jo != null) {
				optimizeAD(jo, "sendBackRespToAllPeers", "resp", pi, adid, adtype, adsubtype);
			}
		}
	}
}
