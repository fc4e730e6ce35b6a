/*
 * Reports that a node lost its parent, adding the lost parent's id and a lineage string that
 * LatticeSimulator prints verbatim.
 */
package anne.ANNEROOM;

class ParentFailedEvent extends LatticeEvent {
    private final String lostParentId;
    private final String lineage;
    public ParentFailedEvent(String nodeId, int tier, String lostParentId, String lineage) {
        super(LatticeEventType.PARENT_FAILED, nodeId, tier);
        this.lostParentId = lostParentId;
        this.lineage = lineage;
    }
    public String getLostParentId() { return lostParentId; }
    public String getLineage() { return lineage; }
}
