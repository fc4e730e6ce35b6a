/*
 * Runs the host side of a room. Chat messages are queued and sent to the host's tier-1 children as
 * one JSON batch on a two-second schedule, or at once when the queue reaches the size threshold.
 * Video chunks go to a TranscodingCoordinator, whose ready callback Base64-encodes each finished
 * segment into JSON for the same children. Counters track received messages, broadcast messages
 * and batches sent. shutdown stops the scheduler and then the coordinator.
 */
package anne.ANNEROOM;

import anne.ANNELIVE.TranscodingCoordinator;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LatticeHostNode {
    private SelfHealingLatticeNode host;
    /**
     * Unbounded LinkedBlockingQueue, so offer never rejects a message; the queue is shared between
     * the caller's thread and the scheduler thread.
     */
    private final BlockingQueue<ChatMessage> messageQueue;
    /**
     * Single thread, so scheduled flushes never overlap each other. A size-triggered flush on a
     * caller's thread can still run at the same time, and drainTo splits the queued messages
     * between the two flushes.
     */
    private final ScheduledExecutorService batchScheduler;
    /**
     * Used as both the initial delay and the period, and also passed into each ChatMessageBatch.
     */
    private final int BATCH_INTERVAL_MS = 2000;  // Send batches every 2 seconds
    private final int MAX_BATCH_SIZE = 50;
    
    private final AtomicInteger totalMessagesReceived = new AtomicInteger(0);
    private final AtomicInteger totalMessagesBroadcast = new AtomicInteger(0);
    private final AtomicInteger totalBatchesSent = new AtomicInteger(0);

    private TranscodingCoordinator transcodingCoordinator;
    
    public LatticeHostNode(SelfHealingLatticeNode host) {
        this.host = host;
        this.messageQueue = new LinkedBlockingQueue<>();
        this.batchScheduler = Executors.newSingleThreadScheduledExecutor();
        // One coordinator per host node. Its callback is set before batching starts, so segments
        // are never delivered before there is a handler for them.
        this.transcodingCoordinator = new TranscodingCoordinator();
        
        // Set up callback for when video segments are ready
        transcodingCoordinator.setSegmentReadyCallback((segmentId, hlsData) -> {
            broadcastVideoSegment(segmentId, hlsData);
        });
        
        startBatchProcessor();
        
        System.out.println("[HOST] LatticeHostNode initialized");
    }
    
    // ========== BATCH PROCESSING ==========
    
    private void startBatchProcessor() {
        // Under scheduleAtFixedRate, an exception thrown from a flush cancels all later runs, so
        // later batches would then be sent only by the size trigger.
        batchScheduler.scheduleAtFixedRate(() -> {
            flushMessageBatch();
        }, BATCH_INTERVAL_MS, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
    
    public void receiveMessage(ChatMessage message) {
        totalMessagesReceived.incrementAndGet();
        
        // Update hops to host (direct children = 1 hop)
        message.setHopsToHost(message.getFromTier());
        
        messageQueue.offer(message);
        
        System.out.printf("[HOST] Received message from %s (tier %d): %s (queue size: %d)%n", 
            message.getFromNodeId(), 
            message.getFromTier(),
            message.getContent(),
            messageQueue.size());
        
        // Immediate flush if queue too large
        if (messageQueue.size() >= MAX_BATCH_SIZE) {
            flushMessageBatch();
        }
    }
    
    private void flushMessageBatch() {
        List<ChatMessage> batch = new ArrayList<>();
        // Moves everything currently queued into the local list; messages offered after this wait
        // for the next flush.
        messageQueue.drainTo(batch);
        
        // An empty drain returns before the counters change, so batchesSent counts only non-empty
        // batches.
        if (batch.isEmpty()) return;
        
        totalBatchesSent.incrementAndGet();
        totalMessagesBroadcast.addAndGet(batch.size());
        
        // Create batch message
        ChatMessageBatch messageBatch = new ChatMessageBatch(BATCH_INTERVAL_MS);
        for (ChatMessage msg : batch) {
            messageBatch.addMessage(msg);
        }
        
        // Serialized once, and the same string goes to every child.
        String batchJson = messageBatch.toJson();
        
        // Broadcast to all tier-1 children (direct connections)
        System.out.printf("[HOST] Broadcasting batch: %d messages to %d tier-1 children%n", 
            batch.size(), host.getChildren().size());
        
        // Only the host's direct children are addressed here; deeper tiers are not sent anything
        // by this class.
        for (SelfHealingLatticeNode child : host.getChildren()) {
            broadcastChatToChild(child, batchJson);
        }
    }

    private void broadcastChatToChild(SelfHealingLatticeNode child, String message) {
        // No-op: chat transport to child nodes is not implemented
    }
    
    // ========== VIDEO TRANSCODING (WebM → HLS) ==========
    
    /**
     * Receive WebM chunk from streamer
     * and submit it to the transcoding coordinator
     */
    public void submitWebMChunk(byte[] webmData) {
        // The coordinator returns -1 when no transcoder could take the chunk, and in that case
        // only an error is printed.
        int segmentId = transcodingCoordinator.submitWebMChunk(webmData);
        if (segmentId != -1) {
            System.out.printf("[HOST] Submitted WebM chunk as segment %d%n", segmentId);
        } else {
            System.err.println("[HOST] No transcoders available for WebM chunk");
        }
    }
    
    /**
     * Broadcast completed HLS segment to all tier-1 children
     */
    private void broadcastVideoSegment(int segmentId, byte[] hlsData) {
        // The whole HLS segment is Base64-encoded inside one JSON string, so the payload is about
        // 4/3 the size of the raw segment.
        String segmentJson = String.format("{\"type\":\"video_segment\",\"id\":%d,\"data\":\"%s\"}",
            segmentId, Base64.getEncoder().encodeToString(hlsData));
        
        for (SelfHealingLatticeNode child : host.getChildren()) {
            broadcastVideoToChild(child, segmentJson);
        }
        
        System.out.printf("[HOST] Broadcast video segment %d to %d children%n", 
            segmentId, host.getChildren().size());
    }

    private void broadcastVideoToChild(SelfHealingLatticeNode child, String segmentJson) {
        // No-op: video transport to child nodes is not implemented
    }

    // ========== TRANSCODER MANAGEMENT ==========

    /**
     * Register a remote transcoder node
     */
    public void registerTranscoder(String nodeId, String nodePubKeyHex, String onionAddress) {
        transcodingCoordinator.registerTranscoder(nodeId, nodePubKeyHex, onionAddress);
    }
    
    /**
     * Get buffered video segments
     */
    public List<byte[]> getHistoricalVideoSegments(int count) {
        // The start index is counted back from the current id: with current id 10 and count 3, the
        // request starts at 7 for 3 segments.
        int currentId = transcodingCoordinator.getCurrentSegmentId();
        return transcodingCoordinator.getHistoricalSegments(currentId - count, count);
    }
    
    // ========== STATISTICS ==========
    
    public Map<String, Integer> getStatistics() {
        // Each counter is read separately, so the values form a fresh map but are not one atomic
        // snapshot.
        Map<String, Integer> stats = new HashMap<>();
        stats.put("messagesReceived", totalMessagesReceived.get());
        stats.put("messagesBroadcast", totalMessagesBroadcast.get());
        stats.put("batchesSent", totalBatchesSent.get());
        stats.put("tier1ChildCount", host.getChildren().size());
        stats.put("queueSize", messageQueue.size());
        return stats;
    }
    
    public void shutdown() {
        // Stops future scheduled flushes, waits up to 5 seconds for one in progress, then forces
        // termination; an interrupt forces termination too and restores the thread's interrupt
        // flag.
        batchScheduler.shutdown();
        try {
            if (!batchScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Shut down after the scheduler has stopped.
        transcodingCoordinator.shutdown();
        System.out.println("[HOST] LatticeHostNode shut down");
    }
}
