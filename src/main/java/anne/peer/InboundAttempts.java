/*
 * Paces one kind of inbound request from one peer. A request is refused when it comes less than
 * minGapSecs after the last one taken, or when the same id was already taken maxSameId times in
 * the last windowSecs seconds; PeerImpl makes one for getNextBlocks as ("getNextBlocks", 3, 300, 5).
 */
package anne.peer;

import anne.utils.CDEBUG;

import java.util.ArrayDeque;

public class InboundAttempts {

    private final String requestType;
    private final int maxSameId;
    private final int windowSecs;
    private final int minGapSecs;
    /** Taken requests of the window, oldest first: {second taken, id}. */
    private final ArrayDeque<long[]> taken = new ArrayDeque<>();

    public InboundAttempts(String requestType, int maxSameId, int windowSecs, int minGapSecs) {
        this.requestType = requestType;
        this.maxSameId = maxSameId;
        this.windowSecs = windowSecs;
        this.minGapSecs = minGapSecs;
    }

    public synchronized Boolean requestIsOk(PeerImpl peer, Long id) {
        long now = Peers.timeService.getSecondsElaspsedSinceEpoch();
        long key = id == null ? 0 : id;
        while (!taken.isEmpty() && now - taken.peekFirst()[0] >= windowSecs) {
            taken.removeFirst();
        }
        String refusal = null;
        if (!taken.isEmpty() && now - taken.peekLast()[0] < minGapSecs) {
            refusal = "less than " + minGapSecs + " secs since the last one";
        } else {
            int same = 0;
            for (long[] t : taken) {
                if (t[1] == key) {
                    same++;
                }
            }
            if (same >= maxSameId) {
                refusal = "asked " + same + " times in " + windowSecs + " secs for the same id";
            }
        }
        if (refusal != null) {
            if (peer.isConsoleDebug()) {
                peer.printStreamSysMsgWARN(CDEBUG.ORANGE, requestType, "inbound request refused", refusal);
            }
            return false;
        }
        taken.addLast(new long[] {now, key});
        return true;
    }
}
