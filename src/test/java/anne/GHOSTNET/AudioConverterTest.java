package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /ghostfile/reencode conversion through ffmpeg (Debian's package here). */
class AudioConverterTest {

    @Test
    void anMp3ComesBackAsOpusInWebm(@TempDir Path dir) throws Exception {
        assumeTrue(EmbedYtDlp.hasFFMPEG(), "ffmpeg is not installed");
        File mp3 = dir.resolve("tone.mp3").toFile();
        Process p = new ProcessBuilder(EmbedYtDlp.ffmpegPath(), "-loglevel", "error", "-f", "lavfi",
            "-i", "sine=frequency=440:duration=1", mp3.getAbsolutePath()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);

        File webm = AudioConverter.convertMp3ToOpusWebM(mp3);
        try {
            byte[] bytes = Files.readAllBytes(webm.toPath());
            assertArrayEquals(new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, Arrays.copyOf(bytes, 4));
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            assertTrue(text.contains("webm") && text.contains("A_OPUS"));
        } finally {
            webm.delete();
        }
    }

    @Test
    void aFileThatHoldsNoAudioIsRefusedAndLeavesNoOutput(@TempDir Path dir) throws Exception {
        assumeTrue(EmbedYtDlp.hasFFMPEG(), "ffmpeg is not installed");
        File text = dir.resolve("notes.mp3").toFile();
        Files.writeString(text.toPath(), "no audio here");
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        int before = tmp.list((d, n) -> n.startsWith("reencode_out_")).length;
        IOException e = assertThrows(IOException.class, () -> AudioConverter.convertMp3ToOpusWebM(text));
        assertTrue(e.getMessage().startsWith("ffmpeg failed"));
        assertEquals(before, tmp.list((d, n) -> n.startsWith("reencode_out_")).length);
    }
}
