/*
 * Event for a parent node losing a child, tagged CHILD_REMOVED with the parent's id and tier, and
 * carrying the removed child's id, the number of orphans re-attached and the parent's remaining
 * child count.
 */
package anne.ANNEROOM;

class ChildRemovedEvent extends LatticeEvent {
    private final String childId;
    /**
     * How many of the removed child's descendants were re-attached, as counted by whoever raises
     * the event.
     */
    private final int orphansHealed;
    private final int newChildCount;
    
    public ChildRemovedEvent(String nodeId, int tier, String childId, int orphansHealed, int newChildCount) {
        super(LatticeEventType.CHILD_REMOVED, nodeId, tier);
        this.childId = childId;
        this.orphansHealed = orphansHealed;
        this.newChildCount = newChildCount;
    }
    
    public String getChildId() { return childId; }
    public int getOrphansHealed() { return orphansHealed; }
    public int getNewChildCount() { return newChildCount; }
}
