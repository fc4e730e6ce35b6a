package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** yt-dlp and ffmpeg as EmbedYtDlp finds them on the PATH (Debian's packages here). */
class EmbedYtDlpTest {

    private static boolean runs(String... command) throws InterruptedException {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void reportsTheProgramsThatAnswerOnThePath() throws Exception {
        EmbedYtDlp.ensureBinaries();
        assertEquals(runs("yt-dlp", "--version"), EmbedYtDlp.hasYTDLP());
        assertEquals(runs("ffmpeg", "-version"), EmbedYtDlp.hasFFMPEG());
        assertEquals(EmbedYtDlp.hasYTDLP() && EmbedYtDlp.hasFFMPEG(), EmbedYtDlp.canRip());
    }

    @Test
    void aRipWhoseUrlCannotBeFetchedGivesNoFile(@TempDir Path dir) throws Exception {
        assumeTrue(EmbedYtDlp.canRip(), "yt-dlp and ffmpeg are not installed");
        assertNull(EmbedYtDlp.extractAudio("http://localhost:9/missing.webm", dir.toString()));
        File[] left = dir.toFile().listFiles();
        assertTrue(left == null || left.length == 0);
    }
}
