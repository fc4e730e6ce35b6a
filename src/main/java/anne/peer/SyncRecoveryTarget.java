/*
 * A proposed sync recovery: the peers whose chain we would realign with, how confident the
 * proposal is (0.333 and above is full confidence), how many blocks we would roll back and the
 * height we would then sync forward to. The GUI shows it before the user starts the recovery.
 */
package anne.peer;

import java.util.ArrayList;
import java.util.List;

public class SyncRecoveryTarget {

    private final List<Peer> peers;
    private final double score;
    private final int blocksBack;
    private final int futureHeight;

    public SyncRecoveryTarget(List<Peer> peers, double score, int blocksBack, int futureHeight) {
        this.peers = new ArrayList<>(peers);
        this.score = score;
        this.blocksBack = blocksBack;
        this.futureHeight = futureHeight;
    }

    /** The peers' names, comma separated. */
    public String getPeerList() {
        StringBuilder names = new StringBuilder();
        for (Peer peer : peers) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(peer.getFrenlyOr());
        }
        return names.toString();
    }

    public double getScore() {
        return score;
    }

    public int getBlocksBack() {
        return blocksBack;
    }

    public int getFutureHeight() {
        return futureHeight;
    }
}
