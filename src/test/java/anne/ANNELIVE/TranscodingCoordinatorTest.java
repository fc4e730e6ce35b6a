package anne.ANNELIVE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonArray;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Races between registered transcoders, and the ffmpeg pipe that turns a WebM chunk into MPEG-TS. */
class TranscodingCoordinatorTest {

    @Test
    void aRaceThatTimesOutCountsAFailureForEachRacer() throws Exception {
        TranscodingCoordinator coordinator = new TranscodingCoordinator();
        coordinator.registerTranscoder("A", "00", "a.onion");
        coordinator.registerTranscoder("B", "00", "b.onion");
        coordinator.submitWebMChunk(new byte[] {1, 2, 3});
        Thread.sleep(3500);
        JsonArray ranks = coordinator.getTranscoderRankings().getAsJsonArray("transcoders");
        assertEquals(2, ranks.size());
        for (int i = 0; i < ranks.size(); i++) {
            assertEquals(1, ranks.get(i).getAsJsonObject().get("failureCount").getAsInt());
        }
    }

    @Test
    void anUnregisteredTranscoderIsNoLongerRaced() {
        TranscodingCoordinator coordinator = new TranscodingCoordinator();
        coordinator.registerTranscoder("A", "00", "a.onion");
        coordinator.unregisterTranscoder("A");
        assertEquals(-1, coordinator.submitWebMChunk(new byte[] {1, 2, 3}));
        assertEquals(0, coordinator.getTranscoderRankings().get("total").getAsInt());
    }

    @Test
    void aChunkLargerThanThePipeIsTranscoded(@TempDir Path dir) throws Exception {
        Path webm = dir.resolve("chunk.webm");
        // three seconds of noise, about 2.7 MB of WebM, which ffmpeg turns into far more than a pipe holds
        Process make = new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30",
                "-vf", "noise=alls=100:allf=t", "-t", "3", "-c:v", "libvpx", "-b:v", "12M",
                "-deadline", "realtime", "-cpu-used", "8", "-y", webm.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, make.waitFor());
        byte[] webmData = Files.readAllBytes(webm);
        byte[] ts = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> TranscodingCoordinator.transcodeWebMtoHLS(webmData));
        assertNotNull(ts);
        assertEquals(0x47, ts[0]);
    }
}
