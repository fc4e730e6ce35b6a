/*
 * Keeps a chat room's membership as a tree of SelfHealingLatticeNode objects rooted at the host's
 * node, plus a map from user id to node for direct lookups. The constructor builds the root at
 * tier 0, wraps it in a LatticeHostNode and registers the host in the map, so the host is always
 * counted as a member. Public joins ask the root for a placement and attach a node one tier below
 * it. Leaving detaches the node from its parent. Messages go to the LatticeHostNode, which batches
 * them and sends them to the root's children.
 */
package anne.ANNEROOM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AnneRoom represents a chat room.
 * Rooms can be public or private.
 */
public class AnneRoom {
    private final String cableId;
    private final String host_nid;
    private final boolean isPublic;
    private final long createdAt;
    private SelfHealingLatticeNode rootNode;
    private LatticeHostNode hostNode;

    /**
     * Keyed by user id and includes the host; a ConcurrentHashMap, so joins and leaves on
     * different threads can update it without external locking.
     */
    private final Map<String, SelfHealingLatticeNode> members;

    public AnneRoom(String cableId, String hostNid, boolean isPublic) {
        this.cableId = cableId;
        this.host_nid = hostNid;
        this.isPublic = isPublic;
        this.createdAt = System.currentTimeMillis();
        this.members = new ConcurrentHashMap<>();

        // Create root lattice node (host)
        rootNode = new SelfHealingLatticeNode(hostNid, 0, null);
        // The host node broadcasts to rootNode's children, so every member placed directly under
        // the root is a tier-1 recipient of batches.
        hostNode = new LatticeHostNode(rootNode);

        members.put(host_nid, rootNode);

        System.out.printf("[ROOM] Created room %s by %s%n", cableId, host_nid);

        loadKnownParticipants();
    }

    public void loadKnownParticipants() {
    }

    public Boolean joinPrivateRoom(String userNid, String homeNodeId) {
        return false;
    }

    public Boolean joinRoom(String userNid, String homeNodeId) {

        // Private rooms return whatever joinPrivateRoom returns and never reach the lattice
        // placement below.
        if (!this.isPublic) {
            return joinPrivateRoom(userNid, homeNodeId);
        }

        SelfHealingLatticeNode previous = members.remove(userNid);
        if (previous != null && previous.getParent() != null) {
            previous.getParent().removeChild(previous.getNodeId());
        }

        // Find best placement in lattice
        SelfHealingLatticeNode spot = rootNode.findSpotForJoiner();

        // A null spot means the lattice had no placement to offer, and the join fails with an
        // unchecked exception instead of returning false.
        if (spot == null) {
            throw new RuntimeException("Room is full");
        }

        // Create lattice node for new user
        SelfHealingLatticeNode newNode = new SelfHealingLatticeNode(
                userNid, 
                spot.getTier() + 1, 
                spot);
        
        spot.addChild(newNode);
        // A userNid that was already present had its earlier node detached from its old parent
        // above, so the map entry now points at the new node only.
        members.put(userNid, newNode);

        System.out.printf("[JOIN] %s joined room %s at tier %d%n", userNid, cableId, newNode.getTier());
        return true;
    }

    public void leaveRoom(String userNid) {
        
        // Removing from the map first means an unknown id returns quietly with no tree change and
        // no log line.
        SelfHealingLatticeNode member_node = members.remove(userNid);
        
        if (member_node == null) return;
        
        // The root has no parent, so a host that leaves is dropped from the map but stays in the
        // tree as rootNode.
        if (member_node != null && member_node.getParent() != null) {
            member_node.getParent().removeChild(member_node.getNodeId());
        }
        
        System.out.printf("[LEAVE] %s left room %s%n", userNid, cableId);
    }

    public void sendMessage(ChatMessage message) {
        // Send through host's lattice node (batching + broadcast)
        hostNode.receiveMessage(message);
    }

    /**
     * Searches the tree rather than the members map, so it compares against each node's own id and
     * costs a full walk.
     */
    private SelfHealingLatticeNode findNode(String meshNodeId) {
        return findAllNodes().stream()
            .filter(n -> n.getNodeId().equals(meshNodeId))
            .findFirst()
            .orElse(null);
    }

    private List<SelfHealingLatticeNode> findAllNodes() {
        List<SelfHealingLatticeNode> all = new ArrayList<>();
        collectNodes(rootNode, all);
        return all;
    }

    /**
     * Depth-first pre-order: a parent is added before its children, so the root is always first in
     * the list.
     */
    private void collectNodes(SelfHealingLatticeNode node, List<SelfHealingLatticeNode> collector) {
        collector.add(node);
        for (SelfHealingLatticeNode child : node.getChildren()) {
            collectNodes(child, collector);
        }
    }

    // Getters
    public String getCableId() { return cableId; }
    public String getOwnerNid() { return host_nid; }
    public int getMemberCount() { return members.size(); }
    /**
     * Returns a new list, so callers can modify it without touching the map.
     */
    public List<SelfHealingLatticeNode> getMembers() { return new ArrayList<>(members.values()); }
}
