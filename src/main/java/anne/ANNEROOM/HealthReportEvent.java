/*
 * Periodic health event for one node, carrying a quality score, its child count and a
 * caller-supplied timestamp instead of the creation time.
 */
package anne.ANNEROOM;

class HealthReportEvent extends LatticeEvent {
    private final double quality;
    private final int childCount;
    private final long timestamp;
    
    public HealthReportEvent(String nodeId, int tier, double quality, int childCount, long timestamp) {
        super(LatticeEventType.HEALTH_REPORT, nodeId, tier);
        this.quality = quality;
        this.childCount = childCount;
        this.timestamp = timestamp;
    }
    
    public double getQuality() { return quality; }
    public int getChildCount() { return childCount; }
    /**
     * Returns the timestamp passed to the constructor, so the report keeps its measurement time;
     * the base class's creation-time stamp is still set but hidden behind this getter.
     */
    @Override
    public long getTimestamp() { return timestamp; }
}
