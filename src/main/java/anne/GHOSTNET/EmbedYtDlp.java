/*
 * Finds and runs the yt-dlp and ffmpeg programs that rip the audio track of a video into a ghost
 * file. ensureBinaries looks for each program on the PATH and keeps the path of each one that
 * answers its version flag; the has methods do that once on first use, and canRip needs both.
 * extractAudio has yt-dlp fetch a URL and ffmpeg turn its best audio into an Opus file in the
 * given folder, and returns that file's path, or null when the rip fails.
 */
package anne.GHOSTNET;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbedYtDlp {
	private static final Logger logger = LoggerFactory.getLogger(EmbedYtDlp.class);

	private static final long VERSION_TIMEOUT_SECS = 30;
	private static final long RIP_TIMEOUT_MINS = 15;

	private static String YTDLP_PATH = null;
	private static String FFMPEG_PATH = null;
	private static boolean bPROBED = false;

	public static synchronized void ensureBinaries() {
		YTDLP_PATH = findProgram("yt-dlp", "--version");
		FFMPEG_PATH = findProgram("ffmpeg", "-version");
		bPROBED = true;
		if (YTDLP_PATH == null || FFMPEG_PATH == null) {
			logger.warn("audio rips are off: yt-dlp {} ffmpeg {} (install both programs, e.g. apt-get install yt-dlp ffmpeg)",
					YTDLP_PATH == null ? "missing" : YTDLP_PATH, FFMPEG_PATH == null ? "missing" : FFMPEG_PATH);
		} else {
			logger.info("audio rips on: yt-dlp {} ffmpeg {}", YTDLP_PATH, FFMPEG_PATH);
		}
	}

	private static synchronized void probeOnce() {
		if (!bPROBED) ensureBinaries();
	}

	public static boolean hasYTDLP() {
		probeOnce();
		return YTDLP_PATH != null;
	}

	public static boolean hasFFMPEG() {
		probeOnce();
		return FFMPEG_PATH != null;
	}

	public static boolean canRip() {
		return hasYTDLP() && hasFFMPEG();
	}

	/** The ffmpeg program found, or null; AudioConverter runs the same one. */
	static String ffmpegPath() {
		probeOnce();
		return FFMPEG_PATH;
	}

	/** The first program of that name on the PATH that answers versionFlag with exit code 0. */
	private static String findProgram(String name, String versionFlag) {
		String path = System.getenv("PATH");
		if (path == null) return null;
		boolean bWIN = System.getProperty("os.name").toLowerCase().contains("win");
		for (String dir : path.split(File.pathSeparator)) {
			if (dir.isEmpty()) continue;
			File exe = new File(dir, bWIN ? name + ".exe" : name);
			if (exe.isFile() && exe.canExecute() && answers(exe.getAbsolutePath(), versionFlag)) {
				return exe.getAbsolutePath();
			}
		}
		return null;
	}

	private static boolean answers(String exe, String versionFlag) {
		try {
			ProcessBuilder pb = new ProcessBuilder(exe, versionFlag);
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			if (!p.waitFor(VERSION_TIMEOUT_SECS, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return false;
			}
			return p.exitValue() == 0;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Rips the audio of url into outDir as an Opus file named by the video's id. Returns the
	 * file's path, or null when the programs are missing, yt-dlp fails or runs out of time.
	 */
	public static String extractAudio(String url, String outDir) throws IOException, InterruptedException {
		if (!canRip()) return null;
		File dir = new File(outDir);
		dir.mkdirs();
		File log = File.createTempFile("ytdlp_", ".log");
		try {
			ProcessBuilder pb = new ProcessBuilder(YTDLP_PATH,
					"--no-playlist",
					"--extract-audio", "--audio-format", "opus",
					"--ffmpeg-location", FFMPEG_PATH,
					"--output", new File(dir, "%(id)s.%(ext)s").getAbsolutePath(),
					"--print", "after_move:filepath",
					"--", url);
			pb.redirectErrorStream(true);
			pb.redirectOutput(log);
			Process p = pb.start();
			if (!p.waitFor(RIP_TIMEOUT_MINS, TimeUnit.MINUTES)) {
				p.destroyForcibly();
				logger.warn("yt-dlp ran out of time on {}", url);
				return null;
			}
			List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
			if (p.exitValue() != 0) {
				logger.warn("yt-dlp failed ({}) on {}: {}", p.exitValue(), url, String.join(" | ", lines));
				return null;
			}
			// The printed file path is the last line that names an existing file.
			for (int i = lines.size() - 1; i >= 0; i--) {
				File f = new File(lines.get(i).trim());
				if (f.isFile()) return f.getAbsolutePath();
			}
			logger.warn("yt-dlp named no audio file for {}: {}", url, String.join(" | ", lines));
			return null;
		} finally {
			log.delete();
		}
	}
}
