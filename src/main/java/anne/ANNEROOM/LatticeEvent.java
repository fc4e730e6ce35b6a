/*
 * Abstract base for lattice events: every event carries a LatticeEventType, the id and tier of the
 * node it concerns, and a millisecond timestamp. Subclasses add their own payload and pass the
 * fixed type to this constructor, so an event's type is set once and cannot change.
 */
package anne.ANNEROOM;

// ============================================================================
// EVENT CLASSES
// ============================================================================

abstract class LatticeEvent {
    public enum LatticeEventType {
        CHILD_ADDED,
        CHILD_REMOVED,
        PARENT_FAILED,
        RECONNECT_ATTEMPT,
        QUALITY_DEGRADED,
        HEALTH_REPORT,
        NODE_ORPHANED
    }
    
    private final LatticeEventType type;
    private final String nodeId;
    private final int tier;
    private final long timestamp;
    
    public LatticeEvent(LatticeEventType type, String nodeId, int tier) {
        this.type = type;
        this.nodeId = nodeId;
        this.tier = tier;
        // Stamped at construction, in milliseconds since the epoch; subclasses may override
        // getTimestamp to report a different time.
        this.timestamp = System.currentTimeMillis();
    }
    
    public LatticeEventType getType() { return type; }
    public String getNodeId() { return nodeId; }
    public int getTier() { return tier; }
    public long getTimestamp() { return timestamp; }
}
