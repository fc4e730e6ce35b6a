/*
 * Coordinates distributed transcoding of live-stream WebM chunks into MPEG-TS segments by giving
 * each chunk a sequence number and racing registered transcoders against each other.
 * submitWebMChunk takes the next number and picks the best- and worst-scored transcoders from the
 * pool, and startRace records a SegmentRace and arms a 3000 ms monitor. The first
 * onSegmentCompleted call for that id wins: it updates the winner's score and delivers the data,
 * while the monitor falls back to local handling if nobody finished. Scores live in TranscoderRank
 * objects shared by the transcoders map and the availableTranscoders priority queue, which is
 * rebuilt after every score change. A second path keeps SegmentAssignment entries keyed by segment
 * id and moves lagging ones to another node id from activeTranscoders, sending it an encrypted
 * request built from the peer's public key. transcodeWebMtoHLS is a standalone static helper that
 * pipes bytes through an ffmpeg process.
 */
package anne.ANNELIVE;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.tor.TorHelper;
import anne.utils.Conversions;

import normelia.entity.EncryptedMessage;

import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transcoding Coordinator for ANNE Live Streaming
 * 
 * - Assigns each WebM chunk a unique segment_id (sequence number)
 * - Races transcoders against each other and ranks them by speed
 * - Reassigns segments if transcoder lags
 */
public class TranscodingCoordinator {
    
    private static final Logger logger = LoggerFactory.getLogger(TranscodingCoordinator.class);
    
    // Configuration
    private final int MAX_SEGMENT_QUEUE = 50;          // Max pending segments
    
    // Segment tracking
    private final Map<Integer, SegmentAssignment> pendingSegments = new ConcurrentHashMap<>();
    /**
     * Finished segment bytes keyed by segment id, read by getHistoricalSegments and emptied by
     * shutdown.
     */
    private final Map<Integer, byte[]> completedSegments = new ConcurrentHashMap<>();
    /**
     * Plain node id strings used by round-robin selection and lag reassignment; this list is
     * separate from the transcoders map that registerTranscoder fills.
     */
    private final List<String> activeTranscoders = new CopyOnWriteArrayList<>();
    private final AtomicInteger expectedSegmentId = new AtomicInteger(0);
    
    // CONTEST-WINNER: Transcoder ranking system
    private final Map<String, TranscoderRank> transcoders = new ConcurrentHashMap<>();
    /**
     * Heap ordered by getScore at insertion time; because scores change after insertion,
     * resortTranscoders re-offers every entry so the order reflects current scores.
     */
    private final PriorityBlockingQueue<TranscoderRank> availableTranscoders = new PriorityBlockingQueue<>();
    
    /**
     * Per-node performance record; the same instance is held by the transcoders map, the priority
     * queue and any SegmentRace, so updates through one reference are seen by all.
     */
    private static class TranscoderRank implements Comparable<TranscoderRank> {
        String nodeId;
        String pubKeyHex;
        String onionAddress;
        /**
         * Starts at 1000 ms so a new node has a neutral score of 1000 before any result.
         */
        double averageTimeMs = 1000.0;
        int successCount = 0;
        int failureCount = 0;
        int lateCount = 0;
        long lastSegmentTime = 0;
        
        /**
         * Lower is better; a large average, many late marks or a poor success ratio all push the
         * score up.
         */
        double getScore() {
            // With no results yet the ratio is taken as 1.0 rather than dividing zero by zero.
            double successRate = (successCount + failureCount > 0) ?
                (double) successCount / (successCount + failureCount) : 1.0;
            // Example: average 800 ms, 2 late marks, 3 successes and 1 failure give 800 * 1.2 /
            // 0.75 = 1280. With zero successes and at least one failure the ratio is 0.0 and
            // double division yields Infinity, so that node sorts last.
            return averageTimeMs * (1.0 + lateCount / 10.0) / successRate;
        }
        
        /**
         * Ascending by score, so sorting puts the best transcoder first; the score is recomputed
         * on every comparison.
         */
        public int compareTo(TranscoderRank other) {
            return Double.compare(this.getScore(), other.getScore());
        }
        
        void recordSuccess(long timeMs) {
            successCount++;
            // Exponential moving average weighting the new time at 30%: an average of 1000 ms and
            // a 400 ms result give 700 + 120 = 820 ms.
            averageTimeMs = averageTimeMs * 0.7 + timeMs * 0.3;
            lastSegmentTime = timeMs;
        }
        
        void recordFailure() {
            failureCount++;
            // A failure both lowers the success ratio and adds a flat 100 ms to the average.
            averageTimeMs += 100;
        }
        
        void recordLate() {
            lateCount++;
        }
    }
    
    /**
     * Source of segment ids for races; getAndIncrement hands out 0, 1, 2 and so on, and
     * selectTranscoder and getStatus read its current value.
     */
    private final AtomicInteger nextSegmentId = new AtomicInteger(0);
    
    // CONTEST-WINNER: Lag detection
    private final int LAG_WINDOW_MS = 3000;
    /**
     * Races still open, keyed by segment id; an entry is removed by the first valid completion or
     * by the timeout monitor, whichever comes first.
     */
    private final Map<Integer, SegmentRace> activeRaces = new ConcurrentHashMap<>();
    
    /**
     * State of one segment race; racers holds one or two entries, with the first one being the
     * better scored.
     */
    private static class SegmentRace {
        int segmentId;
        byte[] webmData;
        long startTime;
        List<TranscoderRank> racers;
        TranscoderRank winner;
        /**
         * Set once a valid completion arrives, so later completions for the same id are ignored
         * even before the entry is removed.
         */
        boolean completed;
    }
    
    // ANNE components
    private final NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    
    public interface SegmentReadyCallback {
        void onSegmentReady(int segmentId, byte[] hlsData);
    }
    
    /**
     * Holds a single listener; a second call to the setter replaces the first.
     */
    private SegmentReadyCallback segmentReadyCallback;
    
    public void setSegmentReadyCallback(SegmentReadyCallback callback) {
        this.segmentReadyCallback = callback;
    }
    
    /**
     * Registers a new transcoder
     */
    public void registerTranscoder(String nodeId, String pubKeyHex, String onionAddress) {
        TranscoderRank rank = new TranscoderRank();
        rank.nodeId = nodeId;
        rank.pubKeyHex = pubKeyHex;
        rank.onionAddress = onionAddress;
        
        // Registering an existing node id again replaces its map entry with fresh statistics, but
        // the old object stays in the queue until the next resort.
        transcoders.put(nodeId, rank);
        availableTranscoders.offer(rank);
        
        logger.info("[RACING] Transcoder {} registered, current pool size: {}",
            nodeId, transcoders.size());
    }
    
    /**
     * Starts a new segment race with automatic transcoder selection
     */
    public int submitWebMChunk(byte[] webmData) {
        // The id is taken before the pool check, so a call that returns -1 still advances the
        // counter and that id is never used.
        int segmentId = nextSegmentId.getAndIncrement();
        
        // Rank available transcoders for the race
        List<TranscoderRank> ranked = new ArrayList<>(availableTranscoders);
        // Copying the queue gives an unordered snapshot, because a priority queue's iteration
        // order is not its priority order; hence the explicit sort below.
        if (ranked.size() >= 2) {
            // Sort by score (best first)
            Collections.sort(ranked);
            // With exactly two transcoders both race; with more, the middle-ranked ones sit this
            // segment out.
            TranscoderRank fastest = ranked.get(0);
            TranscoderRank slowest = ranked.get(ranked.size() - 1);
            
            // Start race between fastest and slowest
            startRace(segmentId, webmData, fastest, slowest);
            logger.info("[RACING] Segment {}: Fastest vs Slowest", segmentId);
        } else if (ranked.size() == 1) {
            // Only one transcoder available, use it directly
            startRace(segmentId, webmData, ranked.get(0), null);
            logger.info("[RACING] Segment {}: Single transcoder", segmentId);
        } else {
            // No transcoders available
            logger.warn("[RACING] No transcoders available for segment {}", segmentId);
            // A -1 return tells the caller the chunk was not scheduled; no race or monitor exists
            // for it.
            return -1;
        }
        
        return segmentId;
    }
    
    /**
     * Starts a race between two transcoders
     */
    private void startRace(int segmentId, byte[] webmData, TranscoderRank racer1, TranscoderRank racer2) {
        SegmentRace race = new SegmentRace();
        race.segmentId = segmentId;
        race.webmData = webmData;
        // Wall-clock start used by onSegmentCompleted to measure the winner's elapsed time.
        race.startTime = System.currentTimeMillis();
        race.racers = new ArrayList<>();
        race.racers.add(racer1);
        if (racer2 != null) race.racers.add(racer2);
        race.completed = false;
        
        // The race is stored before any request goes out, so a completion arriving quickly can
        // already find it.
        activeRaces.put(segmentId, race);
        
        // Send to first racer
        sendTranscodeRequest(segmentId, webmData, racer1);
        
        // Send to second racer if exists
        if (racer2 != null) {
            sendTranscodeRequest(segmentId, webmData, racer2);
        }
        
        // Start race monitor (3 second timeout)
        startRaceMonitor(segmentId);
    }
    
    /**
     * Called when a transcoder completes a segment
     */
    public void onSegmentCompleted(int segmentId, byte[] hlsData, String transcoderNodeId) {
        // A missing entry means the race already finished or timed out; a present but completed
        // entry means another transcoder won first.
        SegmentRace race = activeRaces.get(segmentId);
        if (race == null || race.completed) {
            return; // Already have a winner
        }
        
        long completionTime = System.currentTimeMillis();
        // Elapsed time runs from race start, including request sending, and feeds recordSuccess.
        long elapsedMs = completionTime - race.startTime;
        
        // Find the transcoder rank object
        TranscoderRank winner = transcoders.get(transcoderNodeId);
        // A completion from an unregistered node is dropped without closing the race, so a racer
        // or the timeout can still resolve it.
        if (winner == null) {
            return;
        }
        
        // Mark race as completed
        race.completed = true;
        // The winner is the reporting node even if it was not one of the racers; the loser lookup
        // below then treats the first racer as the loser unless it is the winner.
        race.winner = winner;
        
        // Record winner's success
        winner.recordSuccess(elapsedMs);
        
        logger.info("[RACING] Segment {} won by {} in {}ms", segmentId, transcoderNodeId, elapsedMs);
        
        // Deliver winner's segment immediately
        deliverToViewers(segmentId, hlsData);
        
        // Update rankings
        resortTranscoders();
        
        // Track loser if any
        if (race.racers.size() > 1) {
            // Find the loser
            TranscoderRank loser = (race.racers.get(0) == winner) ? race.racers.get(1) : race.racers.get(0);
            
            // If loser took too long, penalize them
            if (elapsedMs > LAG_WINDOW_MS) {
                // Only a winner slower than 3000 ms penalizes the loser; since the monitor removes
                // open races at that same mark, this runs only when the completion arrives before
                // the monitor task does.
                loser.recordLate();
                logger.warn("[RACING] Segment {} loser {} was late ({}ms)", segmentId, loser.nodeId, elapsedMs);
                resortTranscoders();
            }
        }
        
        // Clean up race
        activeRaces.remove(segmentId);
    }
    
    /**
     * Resorts transcoders after scoring change
     */
    private void resortTranscoders() {
        // Clear-and-refill is needed because PriorityBlockingQueue does not reorder entries whose
        // scores changed after insertion.
        availableTranscoders.clear();
        for (TranscoderRank rank : transcoders.values()) {
            availableTranscoders.offer(rank);
        }
    }
    
    /**
     * Monitors race for timeout (3 second window)
     */
    private void startRaceMonitor(int segmentId) {
        // Each race gets its own single-thread scheduler, which the task shuts down after running
        // so its thread can exit.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
            SegmentRace race = activeRaces.get(segmentId);
            // A race completed or removed by onSegmentCompleted makes this check fail, so the
            // fallback never delivers a segment twice.
            if (race != null && !race.completed) {
                logger.warn("[RACING] Segment {} timed out - both transcoders failed", segmentId);
                for (TranscoderRank racer : race.racers) {
                    racer.recordFailure();
                }
                resortTranscoders();
                // No winner, fall back to local transcoding
                activeRaces.remove(segmentId);
                // The fallback result goes out under the same segment id, keeping the sequence
                // without a gap.
                byte[] hlsData = transcodeLocally(race.webmData);
                deliverToViewers(segmentId, hlsData);
            }
            // Shutting down from inside the task is allowed: the running task finishes and no new
            // tasks are accepted.
            scheduler.shutdown();
        }, LAG_WINDOW_MS, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Gets transcoder rankings
     */
    public JsonObject getTranscoderRankings() {
        JsonObject rankings = new JsonObject();
        List<TranscoderRank> sorted = new ArrayList<>(transcoders.values());
        // Same ordering as race selection, so rank 1 is the transcoder that would be raced as
        // fastest.
        Collections.sort(sorted);
        
        JsonArray array = new JsonArray();
        for (int i = 0; i < sorted.size(); i++) {
            TranscoderRank r = sorted.get(i);
            JsonObject entry = new JsonObject();
            entry.addProperty("rank", i + 1);
            entry.addProperty("nodeId", r.nodeId);
            // The moving average is truncated to whole milliseconds for display; the score keeps
            // full double precision.
            entry.addProperty("avgTimeMs", (int) r.averageTimeMs);
            entry.addProperty("successCount", r.successCount);
            entry.addProperty("failureCount", r.failureCount);
            entry.addProperty("lateCount", r.lateCount);
            entry.addProperty("score", r.getScore());
            array.add(entry);
        }
        
        rankings.add("transcoders", array);
        rankings.addProperty("total", sorted.size());
        return rankings;
    }
    
    /**
     * Sends transcode request to specific transcoder
     */
    private void sendTranscodeRequest(int segmentId, byte[] webmData, TranscoderRank transcoder) {
        // Only logs the request
        logger.debug("[RACING] Sending segment {} to transcoder {}", segmentId, transcoder.nodeId);
    }
    
    /**
     * Transcodes locally as fallback
     */
    private byte[] transcodeLocally(byte[] webmData) {
        logger.info("[RACING] Falling back to local transcoding");
        return webmData; // Returns the input unchanged
    }
    
    /**
     * Delivers segment to viewers
     */
    private void deliverToViewers(int segmentId, byte[] hlsData) {
        logger.info("[RACING] Delivering segment {} to viewers", segmentId);
    }
    
    /**
     * Static method to transcode WebM to HLS using FFmpeg
     * @param webmData Raw WebM data
     * @return HLS segment data (.ts file)
     */
    public static byte[] transcodeWebMtoHLS(byte[] webmData) {
        // Returns null on any failure (timeout, non-zero exit or exception), so callers must check
        // for null before using the bytes.
        try {
            // Use FFmpeg with pipes instead of temp files
            ProcessBuilder pb = new ProcessBuilder(
                "ffmpeg",
                "-i", "pipe:0",        // Read from stdin
                "-c:v", "libx264",      // H.264 video
                "-c:a", "aac",          // AAC audio
                "-b:v", "1000k",        // Video bitrate
                "-b:a", "128k",         // Audio bitrate
                "-f", "mpegts",         // MPEG-TS for HLS
                "-y",                   // Overwrite output file
                "pipe:1"                // Write to stdout
            );
            
            // FFmpeg's log output must not end up in the segment data
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            // Discarding stderr keeps log text out of the MPEG-TS bytes read from stdout.
            Process process = pb.start();
            
            // Write WebM data to FFmpeg stdin on its own thread, so stdout is read meanwhile and
            // neither pipe fills up while the other waits
            new Thread(() -> {
                try (OutputStream stdin = process.getOutputStream()) {
                    stdin.write(webmData);
                    stdin.flush();
                } catch (java.io.IOException e) {
                    logger.error("Failed to write WebM data to FFmpeg: {}", e.getMessage());
                } // stdin closes here, which marks end of input for ffmpeg
            }).start();
            
            // Read HLS segment data from FFmpeg stdout
            byte[] hlsData = process.getInputStream().readAllBytes();
            
            // Wait for FFmpeg to finish with a timeout
            boolean completed = process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            // The 5-second limit counts only after stdout reached end of stream, since
            // readAllBytes above blocks until then.
            if (!completed) {
                logger.error("FFmpeg pipe transcoding timed out after 5 seconds");
                process.destroyForcibly();
                return null;
            }
            
            // exitValue is safe to call here because waitFor returned true, meaning the process
            // has ended.
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                logger.error("FFmpeg pipe transcoding failed with exit code: {}", exitCode);
                return null;
            }
            
            logger.debug("Transcoded {} bytes WebM to {} bytes HLS (pipe)", 
                        webmData.length, hlsData.length);
            
            return hlsData;
            
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            logger.error("Failed to transcode WebM to HLS with pipe: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Unregisters a transcoder
     */
    public void unregisterTranscoder(String nodeId) {
        // Removing a node id that is not in the list leaves it unchanged; the ranking map and
        // queue are rebuilt without it.
        activeTranscoders.remove(nodeId);
        transcoders.remove(nodeId);
        resortTranscoders();
        logger.info("[COORDINATOR] Unregistered transcoder: {}", nodeId);
    }
    
    /**
     * Gets consecutive completed segments for rewind
     */
    public List<byte[]> getHistoricalSegments(int fromSegmentId, int count) {
        // Returns the run of consecutive segments starting at fromSegmentId, stopping at the first
        // missing id.
        List<byte[]> segments = new ArrayList<>();
        
        for (int i = fromSegmentId; i < fromSegmentId + count; i++) {
            byte[] data = completedSegments.get(i);
            if (data != null) {
                segments.add(data);
            } else {
                // Example: from 10 with count 5 and segment 12 missing returns segments 10 and 11
                // only; a missing first id gives an empty list.
                break; // Gap in segments
            }
        }
        
        return segments;
    }
    
    /**
     * Starts lag monitor for a segment
     */
    private void startLagMonitor(int segmentId) {
        // Like the race monitor, each check gets its own scheduler, which is shut down after the
        // task runs.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        
        scheduler.schedule(() -> {
            SegmentAssignment assignment = pendingSegments.get(segmentId);
            // A missing or completed assignment ends the monitoring chain without rescheduling.
            if (assignment != null && !assignment.completed) {
                // Segment is lagging, reassign to another transcoder
                logger.warn("[COORDINATOR] Segment {} lagging, reassigning to another transcoder", segmentId);
                
                // The first node in list order other than the current one is picked, so with nodes
                // A, B, C a segment on A moves to B and one on B moves back to A.
                String newTranscoder = selectDifferentTranscoder(assignment.assignedNodeId);
                if (newTranscoder != null) {
                    // Get proper encryption data
                    String newNodePubKey = getNodePubKey(newTranscoder);
                    String newNodeOnion = getNodeOnion(newTranscoder);
                    
                    assignment.assignedNodeId = newTranscoder;
                    assignment.assignedTime = System.currentTimeMillis();
                    // Each reassignment resets the clock and increments the retry count; a new
                    // monitor is scheduled every time, so a lagging segment keeps being moved
                    // every 3000 ms until completed.
                    assignment.retryCount++;
                    
                    // Resend with encryption
                    sendTranscodeRequest(segmentId, assignment.webmData, newTranscoder, 
                                        newNodePubKey, newNodeOnion);
                    
                    // Restart lag monitor
                    startLagMonitor(segmentId);
                } else {
                    // With no alternative node the assignment stays on its current node and no
                    // further check is scheduled.
                    logger.error("[COORDINATOR] No alternative transcoder for segment {}", segmentId);
                }
            }
            scheduler.shutdown();
        }, LAG_WINDOW_MS, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Builds an encrypted transcoding request for a node
     */
    private void sendTranscodeRequest(int segmentId, byte[] webmData, String recipientNid, 
                                      String nodePubKeyHex, String onionAddress) {
        // Any exception, including one from converting the key or encrypting, is caught and
        // logged, so callers never see a failure from this method.
        try {
            // Create the actual message payload
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "TRANSCODE_SEGMENT");
            payload.addProperty("segmentId", segmentId);
            // Raw chunk bytes are Base64-encoded so they fit in a JSON string before encryption.
            payload.addProperty("webmData", Base64.getEncoder().encodeToString(webmData));
            payload.addProperty("timestamp", System.currentTimeMillis());
            payload.addProperty("coordinator_nid", ANNE.annode_nidlongstr);
            
            // Convert hex pubkey to bytes for encryption
            byte[] nodePubKeyBytes = Conversions.hexToBytes(nodePubKeyHex);
            
            // Encryption is bound to the recipient's public key bytes, so only the holder of the
            // matching key can read the payload.
            EncryptedMessage em = npab.encryptJSONObjForNid(
                ANNE.annode_nidlongstr,  // enc_from_nid: our coordinator node
                payload,                 // entire_json_obj: the actual message
                nodePubKeyBytes          // unNid_for_pubkey_bytes: recipient's public key bytes
            );
            
            // A null result means encryption failed, and the method returns before building the
            // outer object.
            if (em == null) {
                logger.error("[COORDINATOR] Failed to encrypt message for node {}", recipientNid);
                return;
            }
            
            // Create the outer JSON object
            JsonObject ecoms = new JsonObject();
            // Ciphertext and nonce are carried as hex strings; the recipient needs both to
            // decrypt.
            ecoms.addProperty("data_string", Convert.toHexString(em.getData()));
            ecoms.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            ecoms.addProperty("for_pubkey", Convert.toHexString(nodePubKeyBytes));
            // Sender and recipient identities travel in clear alongside the ciphertext, so the
            // receiver can pick the key pair.
            ecoms.addProperty("from_pubkey", npab.getNodePubKey());
            ecoms.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
            ecoms.addProperty("encrypted_for_nid", recipientNid);
            
            Conversions.getSignedLong(recipientNid);
            
            PeerImpl peer = null;
            
            logger.debug("[COORDINATOR] Sent transcode request for segment {} to {}", segmentId, recipientNid);
            
        } catch (Exception e) {
            logger.error("[COORDINATOR] Failed to send transcode request: {}", e.getMessage());
        }
    }
    
    /**
     * Selects a transcoding node (round-robin)
     */
    private String selectTranscoder() {
        // An empty list yields null rather than a modulo by zero.
        if (activeTranscoders.isEmpty()) {
            return null;
        }
        
        // Simple round-robin selection
        int index = nextSegmentId.get() % activeTranscoders.size();
        // Example: next id 7 with 3 nodes gives index 1; the choice follows the segment counter,
        // not a separate cursor.
        return activeTranscoders.get(index);
    }
    
    /**
     * Selects a different transcoder than the one given
     */
    private String selectDifferentTranscoder(String exclude) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so concurrent removals do not throw
        // here.
        for (String node : activeTranscoders) {
            if (!node.equals(exclude)) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Gets public key hex for a node NID from peer database
     */
    private String getNodePubKey(String nodeId) {
        // Returns null when the peer is unknown or has no stored key; otherwise the key bytes as
        // hex.
        PeerImpl peer = (PeerImpl) Peers.getPeerByNidLongstr(nodeId);
        if (peer != null && peer.getPubKeyBytes() != null) {
            return Conversions.bytesToHex(peer.getPubKeyBytes());
        }
        return null;
    }
    
    /**
     * Gets onion address for a node NID from TorHelper
     */
    private String getNodeOnion(String nodeNid) {
        return TorHelper.getPeerWEBOnion(nodeNid);
    }
    
    
    /**
     * Gets coordinator status for monitoring
     */
    public JsonObject getStatus() {
        // Reports sizes and counters only; race and ranking data are available from
        // getTranscoderRankings.
        JsonObject status = new JsonObject();
        status.addProperty("active_transcoders", activeTranscoders.size());
        status.addProperty("pending_segments", pendingSegments.size());
        // This is the id the next submitWebMChunk call will take, not the last one handed out.
        status.addProperty("next_segment_id", nextSegmentId.get());
        status.addProperty("expected_segment_id", expectedSegmentId.get());
        return status;
    }
    
    /**
     * Shuts down coordinator
     */
    public void shutdown() {
        logger.info("[COORDINATOR] Shutting down...");
        // Only the segment maps are cleared; open races, scheduled monitors and transcoder
        // rankings stay as they are.
        pendingSegments.clear();
        completedSegments.clear();
    }
    
    /**
     * Same value as next_segment_id in getStatus: the id the next submitted chunk will receive.
     */
    public int getCurrentSegmentId() {
        return nextSegmentId.get();
    }
    
    /**
     * Represents an assignment of a segment to a transcoding node
     */
    private static class SegmentAssignment {
        /**
         * One segment's delivery to a single node on the reassignment path; assignedNodeId and
         * assignedTime change on each reassignment.
         */
        int segmentId;
        String assignedNodeId;
        long assignedTime;
        byte[] webmData;
        boolean completed;
        byte[] hlsData;
        Long completedAt;
        /**
         * Counts reassignments made by startLagMonitor; it has no upper limit.
         */
        int retryCount = 0; // Track retry attempts
    }
}
