/*
 * Event for a parent node gaining a child: the parent's id and tier go to LatticeEvent as
 * CHILD_ADDED, while the child's id, its tier and the parent's child count after the add are kept
 * here.
 */
package anne.ANNEROOM;

class ChildAddedEvent extends LatticeEvent {
    private final String childId;
    private final int childTier;
    /**
     * Count after the addition, so a parent's first child is reported as 1.
     */
    private final int newChildCount;
    
    public ChildAddedEvent(String nodeId, int tier, String childId, int childTier, int newChildCount) {
        super(LatticeEventType.CHILD_ADDED, nodeId, tier);
        this.childId = childId;
        this.childTier = childTier;
        this.newChildCount = newChildCount;
    }
    
    public String getChildId() { return childId; }
    public int getChildTier() { return childTier; }
    public int getNewChildCount() { return newChildCount; }
}
