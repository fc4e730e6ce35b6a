/*
 * Marks a node as left without a parent; it carries only id and tier.
 */
package anne.ANNEROOM;

class NodeOrphanedEvent extends LatticeEvent {
    public NodeOrphanedEvent(String nodeId, int tier) {
        super(LatticeEventType.NODE_ORPHANED, nodeId, tier);
    }
}
