/*
 * Models one node of a tree with a cap on children per node, where each node watches its own
 * connection quality and reshapes the tree when a node degrades or leaves. Each node owns a
 * background scheduler that checks heartbeats every few seconds and raises or lowers quality. It
 * can also mark the node unfit to parent, which strips and orphans its children. Structural calls
 * such as addChild, removeChild, orphan rehoming and joiner placement are made on a parent and
 * walk its children recursively, while per-child scores feed demotion decisions. Notable changes
 * are offered to an internal event queue that callers drain with getAndClearEvents, and shutdown
 * must be called to stop the scheduler thread.
 */
package anne.ANNEROOM;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Self-Healing Lattice Node with Heartbeat Monitoring
 * Enhanced with lineage tracking for reconnection
 */
public class SelfHealingLatticeNode {

    // Core identity and relationships
    private final String nodeId;
    /**
     * Not final: addChild resets it to the parent's tier plus one, and an orphan left without a
     * home is reset to 0.
     */
    private int tier; // 0=root, 1=children, 2=grandchildren, etc.
    /**
     * Fixed at construction; getBestNodeForPromotion breaks quality ties with it, and
     * getEldestChild and getYoungestChild rank on it.
     */
    private final long createdAt; // Timestamp for aging (older = more stable = preferred parent)
    /**
     * Rebuilt in place by updateLineage from the parent's own list; a root's list is empty, which
     * getLineageString and toString render as HOST.
     */
    private volatile List<String> parentLineage; // IDs of all ancestors from root to parent
    private volatile SelfHealingLatticeNode parent;
    /**
     * Copy-on-write list, so the health-monitor thread and callers can iterate it while other
     * threads add or remove; its size is mirrored separately in childCount.
     */
    private final List<SelfHealingLatticeNode> children;

    //status
    public enum NodeStatus {
        /**
         * ACTIVE is the default, addChildLimbo sets LIMBO, a parent dropping a child without
         * rehoming it sets ORPHANED, and low quality or a poor score sets INCAPABLE_PARENT; an
         * INCAPABLE_PARENT node refuses new children and is skipped by the placement searches.
         */
        ACTIVE, LIMBO, ORPHANED, INCAPABLE_PARENT, DEMOTED
    }

    // ========== CHILD PERFORMANCE TRACKING ==========
    public static class ChildPerformance {
        /**
         * Per-child tracker kept in childPerformance: latencies feed a 100-sample moving average,
         * consecutive failures are counted, and updateScore folds both into performanceScore after
         * each report.
         */
        private final String childId;
        private final MovingAverage latency;
        private final AtomicInteger consecutiveFailures;
        private volatile double performanceScore; // 0.0 to 1.0
        private volatile long lastUpdateTime;
        private volatile int totalMeasurements;

        public ChildPerformance(String childId) {
            this.childId = childId;
            this.latency = new MovingAverage(100); // Keep last 100 measurements
            this.consecutiveFailures = new AtomicInteger(0);
            this.performanceScore = 1.0; // Start with perfect score
            this.lastUpdateTime = getCurrentTime();
            this.totalMeasurements = 0;
        }

        /**
         * A latency report also counts as a success, so the failure streak is cleared before the
         * score is recomputed.
         */
        public void recordLatency(long latencyMs) {
            latency.add(latencyMs);
            consecutiveFailures.set(0);
            totalMeasurements++;
            lastUpdateTime = getCurrentTime();
            updateScore();
        }

        /**
         * Latency history is untouched here, so the latency part of the score stays as it was and
         * only the failure part drops.
         */
        public void recordFailure() {
            int failures = consecutiveFailures.incrementAndGet();
            lastUpdateTime = getCurrentTime();
            if (failures > 3) { // Degrade score after 3 consecutive failures
                performanceScore = Math.max(0.0, performanceScore - 0.1);
            }
            updateScore();
        }

        /**
         * Unlike recordLatency, this adds no sample and leaves totalMeasurements and
         * lastUpdateTime alone; it only resets the streak and rescores.
         */
        public void recordSuccess() {
            consecutiveFailures.set(0);
            updateScore();
        }

        /**
         * Weights latency at 70% and failures at 30%. An average of 200 ms gives latencyScore 0.8,
         * and 2 consecutive failures give failureScore 0.8, so the score is 0.56 + 0.24 = 0.80. An
         * average of 1000 ms or more, or 10 or more failures, bottoms out its part at 0. With no
         * samples the average is 0, so the latency part counts as perfect.
         */
        private void updateScore() {
            // Calculate score based on latency and failures
            double latencyScore = 1.0 - Math.min(1.0, latency.getAverage() / 1000.0); // Lower latency = higher score
            double failureScore = 1.0 - Math.min(1.0, consecutiveFailures.get() * 0.1);
            performanceScore = (latencyScore * 0.7) + (failureScore * 0.3);
            performanceScore = Math.max(0.0, Math.min(1.0, performanceScore));
        }

        // Getters
        public String getChildId() { return childId; }
        public double getPerformanceScore() { return performanceScore; }
        public double getAverageLatency() { return latency.getAverage(); }
        public int getConsecutiveFailures() { return consecutiveFailures.get(); }
        public long getLastUpdateTime() { return lastUpdateTime; }
        public int getTotalMeasurements() { return totalMeasurements; }
    }

    // Moving average for latency tracking
    public static class MovingAverage {
        /**
         * A running sum is kept so getAverage needs no pass over the window.
         */
        private final int windowSize;
        private final Queue<Double> values;
        private double sum;

        public MovingAverage(int windowSize) {
            this.windowSize = windowSize;
            this.values = new LinkedList<>();
            this.sum = 0;
        }

        /**
         * The newest value is added before the oldest is dropped: with a window of 3, adding 10,
         * 20, 30 and 40 leaves 20, 30, 40 with sum 90 and average 30.
         */
        public void add(double value) {
            values.add(value);
            sum += value;

            if (values.size() > windowSize) {
                sum -= values.poll();
            }
        }

        public double getAverage() {
            // An empty window reports 0 rather than dividing by zero.
            return values.isEmpty() ? 0 : sum / values.size();
        }

        public int getCount() {
            return values.size();
        }
    }

    /**
     * Immutable record of one hop: the node id and tier plus the times a message arrived and left.
     */
    public static class HopStamp {
        public final String nodeId;
        public final int tier;
        public final long receiveTime;
        public final long sendTime;  // When node decided to forward

        public HopStamp(String nodeId, int tier, long receiveTime) {
            // A sendTime of 0 marks a hop that has not forwarded yet.
            this(nodeId, tier, receiveTime, 0);
        }

        public HopStamp(String nodeId, int tier, long receiveTime, long sendTime) {
            this.nodeId = nodeId;
            this.tier = tier;
            this.receiveTime = receiveTime;
            this.sendTime = sendTime;
        }

        // Calculate actual processing time at this hop
        public long getHopLatency() {
            // Receiving at 1000 and sending at 1040 gives 40; while sendTime is still 0 the
            // latency is reported as 0 rather than a negative value.
            return sendTime > 0 ? (sendTime - receiveTime) : 0;
        }
    }

    // Branching logic
    private final int MAX_CHILDREN = 10; // Limit for safety
    /**
     * Kept in step by hand with every add and remove on children; it also counts LIMBO children
     * added through addChildLimbo.
     */
    private final AtomicInteger childCount;
    /**
     * Advanced only by findSpotForJoinerRoundRobin, so successive calls on this node start their
     * search at different children.
     */
    private final AtomicInteger childIndexCounter = new AtomicInteger(0);

    // Health monitoring
    private volatile double connectionQuality; // 0.0 to 1.0 (packet loss simulation)
    /**
     * Refreshed by updateHeartbeat; the monitor counts more than two intervals without a refresh
     * as a missed heartbeat.
     */
    private volatile long lastHeartbeat;
    private volatile long lastQualityUpdate;
    /**
     * Cleared by shutdown, by removeChild and handleIncapableParentLeaving on the leaving node,
     * and by an onParentFailed with no way back; the monitor and most traversals skip inactive
     * nodes.
     */
    private volatile boolean isActive;
    private volatile NodeStatus status = NodeStatus.ACTIVE;
    /**
     * Kept alongside status because addChild resets only ORPHANED nodes, and the tier search,
     * getActiveChildCount and getLimboChildren filter on this flag rather than on status.
     */
    private volatile boolean isLimbo = false;
    private volatile long limboStartTime;
    private volatile String newParentNid;
    /**
     * Missed-heartbeat count: each miss adds one, each healthy tick while quality is below 1.0
     * removes one, and reaching MAX_FAILURES_BEFORE_DEMOTION triggers demotion.
     */
    private volatile int qualityFailCount = 0;
    private final int MAX_FAILURES_BEFORE_DEMOTION = 3;

    // Tracking who has tattled on whom
    private final Map<String, ChildPerformance> childPerformance = new ConcurrentHashMap<>();
    private final Map<String, Long> lastMessageTimestamps = new ConcurrentHashMap<>();

    // Monitoring threads
    private final ScheduledExecutorService healthChecker;
    /**
     * Used by findSpotForJoiner to choose among equally deep candidates.
     */
    private final Random random;

    // Communication via event queue, drained by getAndClearEvents()
    private final BlockingQueue<LatticeEvent> eventQueue;

    // Timing constants
    private static final int HEARTBEAT_INTERVAL_MS = 3000;
    /**
     * Quality below this makes degradeQuality start reconnection; collectNodesWithCapacity also
     * refuses to enter children at or below 0.3.
     */
    private static final double QUALITY_THRESHOLD = 0.3;
    private static final double QUALITY_DEGRADE_ON_MISS = 0.1;
    private static final double INCAPABLE_PARENT_THRESHOLD = 0.2;
    private static final double QUALITY_RECOVERY_RATE = 0.05;

    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Constructor with lineage tracking
     */
    public SelfHealingLatticeNode(String nodeId, int tier, SelfHealingLatticeNode parent) {
        // The parent is recorded but this node is not added to the parent's children, so addChild
        // or addChildLimbo has to be called before the parent can reach it.
        this.nodeId = nodeId;
        this.tier = tier;
        this.parent = parent;
        this.createdAt = getCurrentTime();
        this.children = new CopyOnWriteArrayList<>();
        this.childCount = new AtomicInteger(0);
        // Initial quality falls in [0.8, 1.0), so a new node starts above both the 0.3
        // reassignment threshold and the 0.2 incapable threshold.
        this.connectionQuality = 0.8 + Math.random() * 0.2; // Simulate packet loss
        this.lastHeartbeat = getCurrentTime();
        this.lastQualityUpdate = lastHeartbeat;
        this.isActive = true;
        this.random = new Random();
        this.eventQueue = new LinkedBlockingQueue<>();

        // Initialize lineage
        this.parentLineage = new CopyOnWriteArrayList<>();
        // Must run after parent is assigned, since it copies the parent's lineage.
        updateLineage();

        // Start heartbeat monitor
        this.healthChecker = Executors.newSingleThreadScheduledExecutor();
        // Started from the constructor, so every node holds one scheduler thread until shutdown is
        // called.
        startHealthMonitor();

        System.out.printf("[CREATE] Node %s (tier %d) created, quality=%.2f%n",
                nodeId, tier, connectionQuality);
    }

    // ========== LINEAGE TRACKING ==========
    private void updateLineage() {
        // Only this node's list is rebuilt; the lists of its descendants are not refreshed here.
        // Example: root R with child A gives a grandchild B the lineage [R, A].
        parentLineage.clear();
        if (parent != null) {
            parentLineage.addAll(parent.parentLineage);
            parentLineage.add(parent.nodeId);
        }
    }

    public String getLineageString() {
        // With lineage [R, A], node B renders as R → A → B; an empty lineage renders as just HOST,
        // without the node's own id.
        return String.join(" → ", parentLineage) +
                (parentLineage.isEmpty() ? "HOST" : " → " + nodeId);
    }

    // ========== QUALITY MANAGEMENT ==========
    public void degradeQuality(double amount) {
        double oldQuality = connectionQuality;
        connectionQuality = Math.max(0.0, connectionQuality - amount);
        lastQualityUpdate = getCurrentTime();
        // The event is queued before the threshold checks, so it comes before any events that
        // onParentFailed adds.
        queueQualityDegraded(oldQuality, connectionQuality, amount);

        // Both checks below can fire on one call. Going from 0.25 down by 0.1 to 0.15 first marks
        // the node incapable, orphaning its children, and then starts reconnection if it has a
        // parent. Going from 0.35 to 0.25 only starts reconnection.
        System.out.printf("[QUALITY] Node %s degraded from %.2f to %.2f%n",
                nodeId, oldQuality, connectionQuality);

        // If quality drops below 20%, mark as incapable parent regardless of children
        if (connectionQuality < 0.2 && status != NodeStatus.INCAPABLE_PARENT) {
            markAsIncapableParent();
        }

        // Trigger reconnection if quality drops too low
        if (connectionQuality < QUALITY_THRESHOLD && parent != null) {
            System.out.printf("[THRESHOLD] Node %s quality below threshold, attempting parent reassignment%n", nodeId);
            // onParentFailed deactivates this node if neither an ancestor nor HOST accepts it.
            onParentFailed();
        }
    }

    /**
     * Capped at 1.0; improving never re-adopts children that were orphaned while the node was
     * incapable.
     */
    public void improveQuality(double amount) {
        double oldQuality = connectionQuality;
        connectionQuality = Math.min(1.0, connectionQuality + amount);
        lastQualityUpdate = getCurrentTime();

        System.out.printf("[QUALITY] Node %s improved from %.2f to %.2f%n",
                nodeId, oldQuality, connectionQuality);

        // Check if we can recover from incapable parent status
        if (connectionQuality >= 0.2 && status == NodeStatus.INCAPABLE_PARENT) {
            // Climbing back to 0.2 restores ACTIVE and clears the miss count, so a node at 0.18
            // regains ACTIVE after a single 0.05 step.
            status = NodeStatus.ACTIVE;
            qualityFailCount = 0;
            System.out.printf("[RECOVER] Node %s recovered from incapable parent status%n", nodeId);
        }
    }

    private void markAsIncapableParent() {
        if (status == NodeStatus.INCAPABLE_PARENT) return; // Already marked

        System.out.printf("[INCAPABLE] Node %s marked as incapable parent (quality: %.2f)%n",
                nodeId, connectionQuality);
        status = NodeStatus.INCAPABLE_PARENT;

        // If it has children, orphan them IMMEDIATELY
        if (!children.isEmpty()) {
            // Move all children to limbo state
            List<SelfHealingLatticeNode> orphans = new ArrayList<>(children);
            // Only the copied children are removed, so each orphan can still be updated
            // afterwards; childCount drops by the same number.
            children.removeAll(orphans);
            childCount.addAndGet(-orphans.size());

            for (SelfHealingLatticeNode orphan : orphans) {
                // Orphans keep isActive, but with parent null each now reports itself as a root
                // through isRoot and getRoot.
                orphan.parent = null;
                orphan.status = NodeStatus.ORPHANED;
                orphan.isLimbo = true;
                orphan.limboStartTime = getCurrentTime();
                sendOrphanReportToGrandparent(orphan);
            }

            System.out.printf("[INCAPABLE] %s's %d children orphaned%n",
                    nodeId, orphans.size());
        }
    }

    // ========== CHILD MANAGEMENT ==========
    /**
     * Check if node can accept a new child
     */
    public boolean canAcceptChild() {
        // Checked first, so an incapable node is refused even while it is active and below
        // capacity.
        if (status == NodeStatus.INCAPABLE_PARENT) {
            return false; // Incapable parents never accept children
        }

        // Capacity compares childCount, which includes LIMBO children, against the fixed limit of
        // 10.
        return isActive && childCount.get() < MAX_CHILDREN;
    }

    /**
     * Add a child to this node
     */
    public boolean addChild(SelfHealingLatticeNode child) {
        // The child is not removed from any previous parent's list; callers must detach it first,
        // as removeChild and handleIncapableParentLeaving do.
        if (!canAcceptChild()) return false;

        // Clear orphaned state if present
        if (child.status == NodeStatus.ORPHANED) {
            // Only ORPHANED is reset; a child in LIMBO keeps that status and flag until
            // removeLimboChild.
            child.status = NodeStatus.ACTIVE;
            child.isLimbo = false;
        }

        children.add(child);
        childCount.incrementAndGet();
        child.parent = this;
        // Tier and lineage are recomputed from this node, so a re-parented child lands at this
        // tier plus one.
        child.tier = this.tier + 1;
        child.updateLineage();

        // Initialize child performance tracking
        childPerformance.putIfAbsent(child.nodeId, new ChildPerformance(child.nodeId));

        // The putIfAbsent above keeps the history of a re-added child. The event carries the count
        // after the increment, for example 4 for a fourth child.
        queueChildAdded(child.nodeId, child.tier, childCount.get());

        System.out.printf("[CHILD_ADD] %s (tier %d) added child %s (now %d/%d children)%n",
                nodeId, tier, child.nodeId, childCount.get(), MAX_CHILDREN);

        return true;
    }


    // ========== ORPHAN RECONNECTION ==========
    /**
     * Allow temporary child addition for orphan reconnection
     * This bypasses capacity limits for LIMBO children
     */
    public void addChildLimbo(SelfHealingLatticeNode child) {
        // canAcceptChild is skipped, so childCount may pass MAX_CHILDREN. Tier, lineage and
        // performance tracking are not updated, and no event is queued.
        children.add(child);
        childCount.incrementAndGet();
        child.parent = this;

        // Mark child as in LIMBO state
        child.isLimbo = true;
        child.status = NodeStatus.LIMBO;
        child.limboStartTime = getCurrentTime();

        System.out.printf("[LIMBO] %s temporarily under %s (now %d children)%n",
                child.nodeId, this.nodeId, childCount.get());
    }

    /**
     * Remove a child; its children are healed by promoting the best of them in its place
     */
    public void removeChild(String childId) {
        // Only direct children are found; an unknown id is ignored.
        SelfHealingLatticeNode leavingNode = findChild(childId);
        if (leavingNode == null) return;

        if (leavingNode.status == NodeStatus.INCAPABLE_PARENT) {
            // Incapable nodes take a separate path that spreads their children around instead of
            // promoting one of them.
            handleIncapableParentLeaving(leavingNode);
            return;
        }

        // Grandchildren are copied before the leaving node is detached.
        List<SelfHealingLatticeNode> orphans = new ArrayList<>(leavingNode.getChildren());

        children.removeIf(child -> child.nodeId.equals(childId));
        // This decrement frees the slot that lets addChild(promoted) below pass the capacity
        // check, as long as this node is still active and capable.
        childCount.decrementAndGet();
        leavingNode.isActive = false;
        leavingNode.parent = null;
        childPerformance.remove(childId);

        if (orphans.isEmpty()) {
            queueChildRemoved(childId, 0, childCount.get());
            return;
        }

        orphans.sort(Comparator.comparingLong(SelfHealingLatticeNode::getCreatedAt));
        // getBestNodeForPromotion filters and re-sorts the list in place, by quality first and age
        // second. Example: orphans X (0.9, oldest), Y (0.9) and Z (0.5) promote X, which joins
        // this node one tier down and then adopts Y and Z as its own children.
        SelfHealingLatticeNode promoted = getBestNodeForPromotion(orphans);

        if (promoted != null) {
            // Promoted node takes the leaving node's place and adopts its siblings
            orphans.remove(promoted);
            addChild(promoted);
            for (SelfHealingLatticeNode orphan : orphans) {
                if (!promoted.addChild(orphan) && !addChild(orphan)) {
                    orphan.parent = null;
                    orphan.status = NodeStatus.ORPHANED;
                    orphan.isLimbo = true;
                    sendOrphanReportToGrandparent(orphan);
                }
            }
            // orphansHealed counts the promoted node's siblings, so three orphans report 2.
            queueChildRemoved(childId, orphans.size(), childCount.get());
            System.out.printf("[HEAL] %s promoted to replace %s, adopted %d siblings%n",
                    promoted.getNodeId(), childId, orphans.size());
        } else {
            System.err.printf("[CRITICAL] No viable node to promote for %s, rehoming %d orphans%n",
                    childId, orphans.size());
            // Reached only when every orphan is incapable; they are left without a parent, and no
            // removal event is queued.
            for (SelfHealingLatticeNode orphan : orphans) {
                orphan.parent = null;
                orphan.status = NodeStatus.ORPHANED;
                orphan.isLimbo = true;
                sendOrphanReportToGrandparent(orphan);
            }
        }
    }

    /**
     * Remove a LIMBO child (for promotion)
     */
    public void removeLimboChild(String childId) {
        // The child's parent field is left pointing here until something such as addChild
        // reassigns it.
        SelfHealingLatticeNode child = findChild(childId);
        if (child == null) return;

        children.removeIf(c -> c.nodeId.equals(childId));
        childCount.decrementAndGet();
        child.isLimbo = false;
        child.status = NodeStatus.ACTIVE;

        System.out.printf("[REMOVE_LIMBO] %s removed %s (reassigned)%n",
                this.nodeId, childId);
    }

    // ========== PERFORMANCE REPORTING API ==========
    public void recordChildLatency(String childId, long latencyMs) {
        // computeIfAbsent creates a tracker on the first report, even for an id that is not a
        // current child.
        ChildPerformance perf = childPerformance.computeIfAbsent(childId, ChildPerformance::new);
        perf.recordLatency(latencyMs);
    }

    public void recordChildFailure(String childId) {
        ChildPerformance perf = childPerformance.computeIfAbsent(childId, ChildPerformance::new);
        perf.recordFailure();
    }

    public void recordChildSuccess(String childId) {
        ChildPerformance perf = childPerformance.computeIfAbsent(childId, ChildPerformance::new);
        perf.recordSuccess();
    }

    public double getChildPerformanceScore(String childId) {
        ChildPerformance perf = childPerformance.get(childId);
        // An unknown child scores a neutral 0.5 rather than 0 or 1.
        return perf != null ? perf.getPerformanceScore() : 0.5; // Default for unknown children
    }

    public ChildPerformance getChildPerformance(String childId) {
        return childPerformance.get(childId);
    }

    public Map<String, ChildPerformance> getAllChildPerformance() {
        // The map is copied, but the ChildPerformance objects inside are the live ones.
        return new HashMap<>(childPerformance);
    }

    // ========== PARENT DEMOTION LOGIC ==========
    private void sendOrphanReportToGrandparent(SelfHealingLatticeNode orphan) {
        // Only logs, and only when this node has a parent; no event is queued and no other node is
        // called.
        if (parent != null) {
            // Tattle on orphan node to grandparent
            System.out.printf("[LATTICE_COMM] %s → PARENT: ORPHAN_REPORT for %s%n",
                    nodeId, orphan.nodeId);
        }
    }

    /**
     * Walks up until it reaches the node whose direct child is parentId, which is the reported
     * node's own parent; a root with no match drops the report.
     */
    public void reportParentPerformance(String parentId, double performanceScore, long latencyMs) {
        if (findChild(parentId) != null) {
            ChildPerformance perf = childPerformance.computeIfAbsent(parentId, ChildPerformance::new);
            // The measured latency first recomputes the score, and then the reported score is
            // blended in at 30%: a computed 0.86 with a report of 0.1 gives 0.602 + 0.03 = 0.632.
            perf.recordLatency(latencyMs);
            perf.performanceScore = (perf.performanceScore * 0.7) + (performanceScore * 0.3); // Blend

            System.out.printf("[TATTLE] %s reported parent %s performance: %.2f%n",
                    nodeId, parentId, perf.performanceScore);

            // Check if we should demote
            if (perf.performanceScore < 0.3) { // Below 30%
                // Below 0.3 the node is only flagged through
                // sendDemotionConsiderationToGrandparent; the demotion itself happens in
                // handleDemotionConsideration.
                SelfHealingLatticeNode badParent = findChild(parentId);
                if (badParent != null && badParent.status != NodeStatus.INCAPABLE_PARENT) {
                    System.out.printf("[DEMOTE_CONSIDER] %s performing poorly (%.2f), considering demotion%n",
                            parentId, perf.performanceScore);
                    // Notify grandparent
                    sendDemotionConsiderationToGrandparent(badParent);
                }
            }
        } else if (parent != null) {
            // Forward tattle up the tree
            parent.reportParentPerformance(parentId, performanceScore, latencyMs);
        }
    }

    private void sendDemotionConsiderationToGrandparent(SelfHealingLatticeNode badNode) {
        // Like the orphan report, this only logs, and only when a parent exists.
        if (parent != null) {
            System.out.printf("[LATTICE_COMM] %s → PARENT: DEMOTION_CONSIDER for %s%n",
                    nodeId, badNode.nodeId);
        }
    }

    /**
     * Acts only on this node's own tracker for badNode: with no tracker, or a score of 0.3 or
     * more, nothing changes, and the reporter appears only in the log.
     */
    public void handleDemotionConsideration(SelfHealingLatticeNode badNode, SelfHealingLatticeNode reporter) {
        System.out.printf("[DEMOTE_REVIEW] %s reviewing demotion of %s (reported by %s)%n",
                nodeId, badNode.nodeId, reporter.nodeId);

        // Check badNode's performance
        ChildPerformance perf = childPerformance.get(badNode.nodeId);
        // Demotion goes through markAsIncapableParent, which orphans all of badNode's children at
        // once.
        if (perf != null && perf.getPerformanceScore() < 0.3) {
            // DEMOTE THE BAD PARENT
            badNode.markAsIncapableParent();
            System.out.printf("[DEMOTE] %s demoted to INCAPABLE_PARENT%n", badNode.nodeId);
        }
    }

    // ========== COMPREHENSIVE INCAPABLE PARENT CHECKS ==========
    // Handles an incapable parent leaving: its children are rehomed, adopted or made roots
    private void handleIncapableParentLeaving(SelfHealingLatticeNode incapableNode) {
        // The leaving node is detached before any search, so its subtree, these orphans included,
        // cannot come back as a candidate home.
        List<SelfHealingLatticeNode> orphans = new ArrayList<>(incapableNode.children);

        // Remove from our children
        children.removeIf(child -> child.nodeId.equals(incapableNode.nodeId));
        childCount.decrementAndGet();
        incapableNode.isActive = false;
        incapableNode.parent = null;

        // Clean up performance tracking
        childPerformance.remove(incapableNode.nodeId);

        if (orphans.isEmpty()) {
            queueChildRemoved(incapableNode.nodeId, 0, childCount.get());
            return;
        }

        System.out.printf("[INCAPABLE_LEAVE] %s (incapable) leaving with %d orphans%n",
                incapableNode.nodeId, orphans.size());

        // Orphans go to LIMBO immediately
        for (SelfHealingLatticeNode orphan : orphans) {
            orphan.parent = null;
            orphan.status = NodeStatus.ORPHANED;
            orphan.isLimbo = true;

            // Try to find new home
            SelfHealingLatticeNode newHome = findBestHomeForOrphan(orphan);
            // Candidates are nodes with spare capacity at the orphan's current tier, two below
            // this node, so a rehomed orphan ends up one tier deeper. If none fits, this node
            // adopts the orphan one tier higher, and failing that the orphan becomes a tier-0
            // root.
            if (newHome != null && newHome != this) {
                newHome.addChild(orphan);
                orphan.status = NodeStatus.ACTIVE;
                orphan.isLimbo = false;
                System.out.printf("[REHOME] %s rehomed from incapable %s to %s%n",
                        orphan.nodeId, incapableNode.nodeId, newHome.nodeId);
            } else if (canAcceptChild()) {
                // Adopt the orphan
                addChild(orphan);
                System.out.printf("[ADOPT] %s adopted by grandparent %s%n",
                        orphan.nodeId, nodeId);
            } else {
                // No home available: the orphan becomes a root
                System.err.printf("[CRITICAL] No home for %s, becoming root%n", orphan.nodeId);
                // A new root keeps its old lineage list; only tier, status and the limbo flag are
                // reset.
                orphan.parent = null;
                orphan.tier = 0;
                orphan.status = NodeStatus.ACTIVE;
                orphan.isLimbo = false;
            }
        }

        // orphansHealed here counts every orphan, however it ended up placed.
        queueChildRemoved(incapableNode.nodeId, orphans.size(), childCount.get());
    }

    /**
     * Ties in quality keep the order of the subtree walk, since List.sort is stable.
     */
    private SelfHealingLatticeNode findBestHomeForOrphan(SelfHealingLatticeNode orphan) {
        // Search at orphan's tier, avoiding incapable parents
        List<SelfHealingLatticeNode> candidates = findAvailableNodesAtTier(orphan.tier);
        candidates.removeIf(node -> node.status == NodeStatus.INCAPABLE_PARENT);

        // Prefer higher connection quality
        candidates.sort((a, b) -> Double.compare(b.connectionQuality, a.connectionQuality));

        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Mutates the caller's list: incapable nodes are removed from it and it is left sorted.
     */
    private SelfHealingLatticeNode getBestNodeForPromotion(List<SelfHealingLatticeNode> candidates) {
        // Filter out incapable parents
        candidates.removeIf(node -> node.status == NodeStatus.INCAPABLE_PARENT);
        if (candidates.isEmpty()) return null;

        candidates.sort((a, b) -> {
            int qualityCompare = Double.compare(b.connectionQuality, a.connectionQuality);
            if (qualityCompare != 0) return qualityCompare;
            // If same quality, older node preferred (higher stability)
            return Long.compare(a.createdAt, b.createdAt);
        });

        return candidates.get(0);
    }
    // ===========================================================


    // ========== BRANCHING LOGIC ==========
    /**
     * Find the best spot for a new node in this subtree
     * Returns a random node with capacity at the deepest tier that has capacity
     */
    public SelfHealingLatticeNode findSpotForJoiner() {
        // Fills the tree deepest first: with candidates at tiers 1, 2 and 2, one of the two tier-2
        // nodes is picked at random. Null means no reachable node can take a child.
        List<SelfHealingLatticeNode> allCandidates = new ArrayList<>();
        // The walk skips incapable nodes and does not enter inactive children or children with
        // quality 0.3 or less, so their whole subtrees are left out.
        collectNodesWithCapacity(this, allCandidates);

        // Filter out incapable parents first
        allCandidates.removeIf(node -> node.status == NodeStatus.INCAPABLE_PARENT);

        if (allCandidates.isEmpty()) {
            return null;
        }

        int deepestTier = allCandidates.stream()
                .mapToInt(SelfHealingLatticeNode::getTier)
                .max()
                .orElse(0);

        List<SelfHealingLatticeNode> candidatesAtTier = allCandidates.stream()
                .filter(node -> node.tier == deepestTier)
                .collect(Collectors.toList());

        return candidatesAtTier.get(random.nextInt(candidatesAtTier.size()));
    }

    /**
     * Round-robin version for balanced growth
     */
    public SelfHealingLatticeNode findSpotForJoinerRoundRobin() {
        // First try to add directly if we have capacity
        if (canAcceptChild()) {
            // A node with room takes the joiner itself before any child is searched, which keeps
            // the tree wide before it grows deep.
            return this;
        }

        // Round-robin through children
        if (!children.isEmpty()) {
            // Get next child in round-robin fashion using an independent counter
            int index = childIndexCounter.getAndIncrement() % children.size();

            // Every child is tried once, starting from the rotating index: with 3 children and the
            // counter at 4, the order is 1, 2, 0. Each node in the recursion uses its own counter.
            for (int i = 0; i < children.size(); i++) {
                int idx = (index + i) % children.size();
                SelfHealingLatticeNode child = children.get(idx);

                // Don't consider incapable parents
                if (child.isActive && child.status != NodeStatus.INCAPABLE_PARENT) {
                    SelfHealingLatticeNode spot = child.findSpotForJoinerRoundRobin();
                    if (spot != null) {
                        return spot;
                    }
                }
            }
        }

        return null;
    }

    // Collects nodes with capacity, skipping incapable parents
    private void collectNodesWithCapacity(SelfHealingLatticeNode node,
                                          List<SelfHealingLatticeNode> collector) {
        if (node.status == NodeStatus.INCAPABLE_PARENT) return; // Skip entirely

        if (node.canAcceptChild()) {
            collector.add(node);
        }

        for (SelfHealingLatticeNode child : node.children) {
            if (child.isActive && child.connectionQuality > 0.3) { // Only good children
                collectNodesWithCapacity(child, collector);
            }
        }
    }

    /**
     * Used by findBestHomeForOrphan; the walk visits the whole active subtree and reads each
     * node's tier field rather than its depth.
     */
    public List<SelfHealingLatticeNode> findAvailableNodesAtTier(int targetTier) {
        List<SelfHealingLatticeNode> result = new ArrayList<>();
        collectNodesAtTierWithCapacity(this, targetTier, result);
        return result;
    }

    private void collectNodesAtTierWithCapacity(SelfHealingLatticeNode node,
                                                int targetTier,
                                                List<SelfHealingLatticeNode> collector) {
        // Helper for findAvailableNodesAtTier(); limbo nodes are excluded
        if (node.tier == targetTier && node.canAcceptChild() && !node.isLimbo) {
            collector.add(node);
        }

        for (SelfHealingLatticeNode child : node.children) {
            if (child.isActive) {
                collectNodesAtTierWithCapacity(child, targetTier, collector);
            }
        }
    }

    /**
     * Searches direct children only and returns the first id match, or null.
     */
    private SelfHealingLatticeNode findChild(String childId) {
        return children.stream()
                .filter(child -> child.nodeId.equals(childId))
                .findFirst()
                .orElse(null);
    }

    // ========== NODE SEARCH ==========
    public SelfHealingLatticeNode findNodeById(String nodeId) {
        // A preorder search that matches this node even if it is inactive, but never enters
        // inactive children, so nodes under them are not found.
        if (this.nodeId.equals(nodeId)) return this;

        for (SelfHealingLatticeNode child : children) {
            if (child.isActive) {
                SelfHealingLatticeNode found = child.findNodeById(nodeId);
                if (found != null) return found;
            }
        }
        return null;
    }

    public List<SelfHealingLatticeNode> getAllNodesInSubtree() {
        List<SelfHealingLatticeNode> result = new ArrayList<>();
        collectAllNodes(this, result);
        return result;
    }

    private void collectAllNodes(SelfHealingLatticeNode node,
                                 List<SelfHealingLatticeNode> collector) {
        // The start node is always included; inactive children and everything under them are left
        // out.
        collector.add(node);
        for (SelfHealingLatticeNode child : node.children) {
            if (child.isActive) {
                collectAllNodes(child, collector);
            }
        }
    }

    public List<SelfHealingLatticeNode> getNodesAtTier(int targetTier) {
        List<SelfHealingLatticeNode> result = new ArrayList<>();
        collectNodesAtTier(this, targetTier, result);
        return result;
    }

    private void collectNodesAtTier(SelfHealingLatticeNode node,
                                    int targetTier,
                                    List<SelfHealingLatticeNode> collector) {
        // Unlike collectNodesAtTierWithCapacity, this keeps LIMBO, full and incapable nodes as
        // long as they are active.
        if (node.tier == targetTier && node.isActive) {
            collector.add(node);
        }

        for (SelfHealingLatticeNode child : node.children) {
            if (child.isActive) {
                collectNodesAtTier(child, targetTier, collector);
            }
        }
    }

    // ========== AGING RULES ==========
    /**
     * Get eldest child (by creation timestamp)
     */
    public SelfHealingLatticeNode getEldestChild() {
        // Returns null when there are no children or none of them is active.
        if (children.isEmpty()) return null;

        return children.stream()
                .filter(SelfHealingLatticeNode::isActive)
                .min(Comparator.comparingLong(SelfHealingLatticeNode::getCreatedAt))
                .orElse(null);
    }

    /**
     * Get youngest child (by creation timestamp)
     */
    public SelfHealingLatticeNode getYoungestChild() {
        if (children.isEmpty()) return null;

        return children.stream()
                .filter(SelfHealingLatticeNode::isActive)
                .max(Comparator.comparingLong(SelfHealingLatticeNode::getCreatedAt))
                .orElse(null);
    }

    // ========== METRICS ==========

    public int getActiveChildCount() {
        // Differs from childCount, which still includes LIMBO children.
        return (int) children.stream()
                .filter(child -> child.isActive && !child.isLimbo) // Exclude inactive and limbo
                .count();
    }

    public List<SelfHealingLatticeNode> getLimboChildren() {
        // Get children currently in LIMBO state
        return children.stream()
                .filter(child -> child.isLimbo)
                .collect(Collectors.toList());
    }

    public int getSubtreeDepth() {
        // Counts edges on the longest downward path: a leaf gives 0 and a node with only leaf
        // children gives 1. Inactive and LIMBO children are counted too.
        if (children.isEmpty()) return 0;

        int maxChildDepth = 0;
        for (SelfHealingLatticeNode child : children) {
            int childDepth = child.getSubtreeDepth();
            if (childDepth > maxChildDepth) {
                maxChildDepth = childDepth;
            }
        }
        return 1 + maxChildDepth;
    }

    public int getActiveNodeCount() {
        // Inactive children and their subtrees add nothing.
        int count = isActive ? 1 : 0;
        for (SelfHealingLatticeNode child : children) {
            if (child.isActive) {
                count += child.getActiveNodeCount();
            }
        }
        return count;
    }


    // ========== UTILITY ==========
    public boolean isRoot() {
        // An orphan whose parent was cleared also counts as a root.
        return parent == null;
    }

    public SelfHealingLatticeNode getRoot() {
        SelfHealingLatticeNode current = this;
        // Follows parent links, so an orphan, or a subtree cut off by removeChild, reports its own
        // top node.
        while (current.parent != null) {
            current = current.parent;
        }
        return current;
    }

    // ========== RECONNECTION LOGIC ==========
    public void onParentFailed() {
        // Ancestors are tried from nearest to farthest and then HOST: with lineage [R, A, B] the
        // order is B, A, R, HOST. A root has an empty lineage and goes straight to HOST. A
        // successful attempt does not change the parent field or any tree links.
        if (!isActive) return;

        String lostParentId = (parent != null) ? parent.nodeId : "null";
        String lineage = getLineageString();
        queueParentFailed(lostParentId, lineage);

        boolean reconnected = false;

        // Try to reconnect to ancestors in order (youngest ancestor first)
        for (int i = parentLineage.size() - 1; i >= 0; i--) {
            String ancestorId = parentLineage.get(i);
            if (attemptReconnectTo(ancestorId)) {
                reconnected = true;
                System.out.printf("[RECONNECT] Node %s reconnected to ancestor %s (tier %d)%n",
                        nodeId, ancestorId, i + 1);
                break;
            }
        }

        // If no ancestors available, reconnect to HOST
        if (!reconnected && attemptReconnectToHost()) {
            System.out.printf("[RECONNECT] Node %s reconnected directly to HOST%n", nodeId);
            reconnected = true;
        }

        if (!reconnected) {
            System.out.printf("[CRITICAL] Node %s cannot find any ancestor to reconnect to!%n", nodeId);
            // Once inactive, the monitor task returns early on every tick.
            isActive = false;
            queueNodeOrphaned();
        }
    }

    private boolean attemptReconnectTo(String ancestorId) {
        // Simulated reachability check
        boolean success = Math.random() > 0.3; // 70% chance of success

        // Every attempt is queued as an event, whether it succeeded or not.
        queueReconnectAttempt(ancestorId, success);
        return success;
    }

    private boolean attemptReconnectToHost() {
        // HOST is always reachable in this simulation
        queueReconnectAttempt("HOST", true);
        return true;
    }

    // ========== HEARTBEAT MONITOR ==========
    public void updateHeartbeat() {
        // Must be called at least every 6000 ms, or the monitor counts a miss.
        lastHeartbeat = getCurrentTime();
    }

    private void startHealthMonitor() {
        // The first run is one interval after construction, and runs follow every 3000 ms on the
        // node's own thread, concurrently with calls from other threads. An exception thrown by
        // the task stops all its later runs, as ScheduledExecutorService does for periodic tasks.
        healthChecker.scheduleAtFixedRate(() -> {
            if (!isActive) return;

            long now = getCurrentTime();
            // With a heartbeat at 0 and ticks at 3000, 6000 and 9000, the only miss is at 9000,
            // since 6000 is not more than 6000.
            long timeSinceLastHeartbeat = now - lastHeartbeat;

            // Check for timeout (2 missed heartbeats)
            if (timeSinceLastHeartbeat > HEARTBEAT_INTERVAL_MS * 2) {
                qualityFailCount++;

                // The third miss degrades quality by 0.2 instead of 0.1 and then marks the node
                // incapable; markAsIncapableParent returns at once if degradeQuality already did
                // so.
                if (qualityFailCount >= MAX_FAILURES_BEFORE_DEMOTION) {
                    // Multiple failures - demote to incapable parent
                    degradeQuality(0.2); // Quick degradation
                    markAsIncapableParent();
                } else {
                    // Regular failure
                    degradeQuality(QUALITY_DEGRADE_ON_MISS);
                }

                // Because of this reset, the next miss needs another full two intervals without a
                // heartbeat.
                lastHeartbeat = now; // Reset to avoid compound failure
            } else if (qualityFailCount > 0 && connectionQuality < 1.0) {
                // Recover slowly if no current failures
                qualityFailCount = Math.max(0, qualityFailCount - 1); // Slowly reduce fail count
                // Recovery happens only while misses are still counted, so quality stops rising
                // once the count returns to 0.
                improveQuality(QUALITY_RECOVERY_RATE);
            }

            // Send health report to parent
            if (parent != null) {
                // Sent on every tick for any node with a parent, whatever happened above.
                reportHealthToParent();
            }

        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Only queues a HealthReportEvent on this node's own queue; nothing is passed to the parent
     * object.
     */
    private void reportHealthToParent() {
        // Queued as an event
        queueHealthReport(connectionQuality, childCount.get(), getCurrentTime());
    }

    // ========== EVENT QUEUING ==========
    private void queueChildAdded(String childId, int childTier, int newChildCount) {
        // The queue is unbounded, so offer always succeeds, and events pile up until
        // getAndClearEvents is called.
        eventQueue.offer(new ChildAddedEvent(nodeId, tier, childId, childTier, newChildCount));
    }

    private void queueChildRemoved(String childId, int orphansHealed, int newChildCount) {
        eventQueue.offer(new ChildRemovedEvent(nodeId, tier, childId, orphansHealed, newChildCount));
    }

    private void queueParentFailed(String lostParentId, String lineage) {
        eventQueue.offer(new ParentFailedEvent(nodeId, tier, lostParentId, lineage));
    }

    private void queueQualityDegraded(double oldQuality, double newQuality, double degradation) {
        eventQueue.offer(new QualityDegradedEvent(nodeId, tier, oldQuality, newQuality, degradation));
    }

    private void queueReconnectAttempt(String targetAncestor, boolean success) {
        eventQueue.offer(new ReconnectAttemptEvent(nodeId, tier, targetAncestor, success));
    }

    private void queueNodeOrphaned() {
        eventQueue.offer(new NodeOrphanedEvent(nodeId, tier));
    }

    private void queueHealthReport(double quality, int childCount, long timestamp) {
        eventQueue.offer(new HealthReportEvent(nodeId, tier, quality, childCount, timestamp));
    }

    // ========== EVENT POLLING ==========
    public List<LatticeEvent> getAndClearEvents() {
        // drainTo moves everything currently queued, in order; events offered by the monitor
        // thread during the drain may land in this batch or the next.
        List<LatticeEvent> events = new ArrayList<>();
        eventQueue.drainTo(events);
        return events;
    }

    // ========== GETTERS ==========
    public String getNodeId() { return nodeId; }
    public int getTier() { return tier; }
    public SelfHealingLatticeNode getParent() { return parent; }
    /**
     * Both list getters return copies, so callers cannot change this node's lineage or children
     * through them.
     */
    public List<String> getParentLineage() { return new ArrayList<>(parentLineage); }
    public List<SelfHealingLatticeNode> getChildren() { return new ArrayList<>(children); }
    public int getChildCount() { return childCount.get(); }

    public int getMaxChildren() { return MAX_CHILDREN; }
    public double getConnectionQuality() { return connectionQuality; }

    public boolean isActive() { return isActive; }

    public long getCreatedAt() { return createdAt; }
    public long getLastHeartbeat() { return lastHeartbeat; }

    //status getters
    public NodeStatus getStatus() { return status; }
    public boolean isLimbo() { return isLimbo; }
    public int getQualityFailCount() { return qualityFailCount; }
    public int getMaxFailuresBeforeDemotion() { return MAX_FAILURES_BEFORE_DEMOTION; }
    public long getLimboStartTime() { return limboStartTime; }
    public String getNewParentNid() { return newParentNid; }

    // ========== SHUTDOWN ==========
    public void shutdown() {
        // The node is marked inactive first so a tick already in progress returns early; the
        // scheduler then starts no new runs. Children are not shut down.
        isActive = false;
        healthChecker.shutdown();
        System.out.printf("[SHUTDOWN] Node %s (tier %d) shut down%n", nodeId, tier);
    }

    @Override
    public String toString() {
        // The lineage slot shows only the nearest ancestor's id, or HOST for a root.
        return String.format("Node{id='%s', tier=%d, children=%d/%d, quality=%.2f, status=%s, lineage='%s'}",
                nodeId, tier, childCount.get(), MAX_CHILDREN, connectionQuality,
                status, // ACTIVE, LIMBO, ORPHANED, INCAPABLE_PARENT or DEMOTED
                parentLineage.isEmpty() ? "HOST" : parentLineage.get(parentLineage.size() - 1));
    }

}
