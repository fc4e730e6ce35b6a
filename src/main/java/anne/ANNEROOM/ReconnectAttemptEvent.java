/*
 * Records one attempt by a node to reattach to a named ancestor and whether it worked;
 * LatticeSimulator logs success or failure from isSuccess.
 */
package anne.ANNEROOM;

class ReconnectAttemptEvent extends LatticeEvent {
    private final String targetAncestor;
    private final boolean success;
    public ReconnectAttemptEvent(String nodeId, int tier, String targetAncestor, boolean success) {
        super(LatticeEventType.RECONNECT_ATTEMPT, nodeId, tier);
        this.targetAncestor = targetAncestor;
        this.success = success;
    }
    public String getTargetAncestor() { return targetAncestor; }
    public boolean isSuccess() { return success; }
}
