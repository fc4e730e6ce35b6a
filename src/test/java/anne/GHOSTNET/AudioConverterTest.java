package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /ghostfile/reencode conversion through ffmpeg (Debian's package here); the route itself is tested in brs.http.APITest. */
class AudioConverterTest {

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
