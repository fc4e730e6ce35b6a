/*
 * One chat line sent into a room: the id of the sender's lattice node, the tier that node sits
 * at, and the text. The host records on receipt how many hops the line took to reach it, which
 * for a node placed under the root is its tier.
 */
package anne.ANNEROOM;

public class ChatMessage {
    private final String fromNodeId;
    private final int fromTier;
    private final String content;
    private int hopsToHost;

    public ChatMessage(String fromNodeId, int fromTier, String content) {
        this.fromNodeId = fromNodeId;
        this.fromTier = fromTier;
        this.content = content;
    }

    public String getFromNodeId() { return fromNodeId; }
    public int getFromTier() { return fromTier; }
    public String getContent() { return content; }
    public void setHopsToHost(int hopsToHost) { this.hopsToHost = hopsToHost; }
}
