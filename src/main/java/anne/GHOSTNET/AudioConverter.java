/*
 * Re-encodes an uploaded audio file (MP3 or any other format ffmpeg reads) as Opus in a WebM
 * container, through the same ffmpeg that EmbedYtDlp finds. The result is a new temporary file
 * the caller sends and deletes; a missing ffmpeg or a failed encode throws IOException.
 */
package anne.GHOSTNET;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class AudioConverter {

	private static final long ENCODE_TIMEOUT_MINS = 10;

	public static File convertMp3ToOpusWebM(File in) throws IOException, InterruptedException {
		String ffmpeg = EmbedYtDlp.ffmpegPath();
		if (ffmpeg == null) throw new IOException("ffmpeg is not installed on this node");

		File out = File.createTempFile("reencode_out_", ".webm");
		File log = File.createTempFile("reencode_", ".log");
		boolean ok = false;
		try {
			ProcessBuilder pb = new ProcessBuilder(ffmpeg, "-y", "-hide_banner", "-loglevel", "error",
					"-i", in.getAbsolutePath(), "-vn", "-c:a", "libopus", "-f", "webm", out.getAbsolutePath());
			pb.redirectErrorStream(true);
			pb.redirectOutput(log);
			Process p = pb.start();
			if (!p.waitFor(ENCODE_TIMEOUT_MINS, TimeUnit.MINUTES)) {
				p.destroyForcibly();
				throw new IOException("ffmpeg ran out of time");
			}
			if (p.exitValue() != 0) {
				String msg = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
				throw new IOException("ffmpeg failed (" + p.exitValue() + "): " + msg);
			}
			ok = true;
			return out;
		} finally {
			log.delete();
			if (!ok) out.delete();
		}
	}
}
