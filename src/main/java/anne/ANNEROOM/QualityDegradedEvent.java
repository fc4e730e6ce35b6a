/*
 * Records a change in a node's connection quality as old value, new value and a separately
 * supplied degradation amount, which is stored as given rather than computed from the other two.
 */
package anne.ANNEROOM;

class QualityDegradedEvent extends LatticeEvent {
    private final double oldQuality;
    private final double newQuality;
    private final double degradation;
    public QualityDegradedEvent(String nodeId, int tier, double oldQuality, double newQuality, double degradation) {
        super(LatticeEventType.QUALITY_DEGRADED, nodeId, tier);
        this.oldQuality = oldQuality;
        this.newQuality = newQuality;
        this.degradation = degradation;
    }
    public double getOldQuality() { return oldQuality; }
    public double getNewQuality() { return newQuality; }
    public double getDegradation() { return degradation; }
}
