package anne.peer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brs.services.TimeService;

import org.junit.jupiter.api.Test;

/** The pacing PeerImpl puts on inbound getNextBlocks: ("getNextBlocks", 3, 300, 5). */
class InboundAttemptsTest {

    private int now = 1000;

    @Test
    void pacesByGapAndBySameIdWithinTheWindow() {
        Peers.timeService = new TimeService() {
            @Override
            public int getSecondsElaspsedSinceEpoch() {
                return now;
            }

            @Override
            public long getMillisElaspsedSinceEpoch() {
                return now * 1000L;
            }

            @Override
            public int getMSAdjust() {
                return 0;
            }

            @Override
            public void setMSAdjust(int msAdjust) {
                throw new UnsupportedOperationException();
            }
        };
        PeerImpl peer = new PeerImpl("0");
        InboundAttempts attempts = new InboundAttempts("getNextBlocks", 3, 300, 5);

        assertTrue(attempts.requestIsOk(peer, 7L));
        now += 4;
        assertFalse(attempts.requestIsOk(peer, 8L), "less than 5 s after the last one");
        now += 1;
        assertTrue(attempts.requestIsOk(peer, 7L));
        now += 5;
        assertTrue(attempts.requestIsOk(peer, 7L));
        now += 5;
        assertFalse(attempts.requestIsOk(peer, 7L), "a fourth ask for the same block in 300 s");
        assertTrue(attempts.requestIsOk(peer, 9L), "another block is still served");

        now = 1000 + 300;
        assertTrue(attempts.requestIsOk(peer, 7L), "the first ask has left the window");
    }
}
