/*
 * Files of the A2A (annode to annode) file library on disk. A neuron's file "<nid>.<ext>" lives in
 * ANTORUS's a2a_neurons folder under two levels named by the first digits of its nid; a local-only
 * file lives in its own folder "<nid>" under a2a_local. Also: fingerprints and MD5 hashes, sizes
 * in words, folders made on demand, files fetched from a URL into the a2a cache, resources copied
 * out of the jar, and the app's sounds.
 */
package anne.gui;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.utils.Conversions;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class a2aFileHelper {
	private static final Logger logger = LoggerFactory.getLogger(a2aFileHelper.class);

	// ---- hashes ---------------------------------------------------------
	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** MD5 of the string's UTF-8 bytes, in hex (the hash of an ant and of a file's base64). */
	public static String MD5_hashString(String data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-256 of the file's content, in hex; null when the file cannot be read. */
	public static String getFingerprint(String filePath) {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(Paths.get(filePath)))) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return hex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.warn("no fingerprint for {}: {}", filePath, e.toString());
			return null;
		}
	}

	/** 1536 gives "1.5 KB". */
	public static String formatSize(Long size) {
		if (size == null) { return "?"; }
		if (size < 1024) { return size + " B"; }
		String[] units = {"KB", "MB", "GB", "TB"};
		double v = size;
		int u = -1;
		while (v >= 1024 && u < units.length - 1) {
			v = v / 1024;
			u++;
		}
		return String.format("%.1f %s", v, units[u]);
	}

	// ---- folders --------------------------------------------------------
	private static Path makeDirs(Path path) {
		try {
			Files.createDirectories(path);
			return path;
		} catch (IOException e) {
			logger.error("could not create folder {}: {}", path, e.toString());
			return null;
		}
	}

	/** base/part0/part1/..., made where missing; null when it cannot be made. */
	public static Path createFolderIfNew(Path base, ArrayList<String> parts) {
		Path path = base;
		for (String part : parts) {
			path = path.resolve(part);
		}
		return makeDirs(path);
	}

	/** The folder of a local-only file (made where missing). */
	public static Path getLocalOnlyFolder(long nid) {
		return makeDirs(Paths.get(ANTORUS.getA2ALocalWorkingDir(), Conversions.getUnsignedString(nid)));
	}

	public static Path getLocalOnlyFolder(Long nid) {
		return getLocalOnlyFolder(nid.longValue());
	}

	/** The folder of a neuron's file: a2a_neurons/<digits 1-3>/<digits 4-6>/ (made where missing). */
	public static Path getNeuronFileFolderPath(String nidlongstr) {
		String num1 = nidlongstr.substring(0, Math.min(3, nidlongstr.length()));
		String num2 = nidlongstr.length() > 3 ? nidlongstr.substring(3, Math.min(6, nidlongstr.length())) : "0";
		return makeDirs(Paths.get(ANTORUS.getA2ANeuronWorkingDir(), num1, num2));
	}

	public static File getLocalFileByNidAndExt(Long nid, String ext) {
		Path folder = getLocalOnlyFolder(nid);
		if (folder == null || ext == null) { return null; }
		return folder.resolve(Conversions.getUnsignedString(nid) + "." + ext).toFile();
	}

	public static File getNeuronsFileByNidAndExt(Long nid, String ext) {
		String nidlongstr = Conversions.getUnsignedString(nid);
		Path folder = getNeuronFileFolderPath(nidlongstr);
		if (folder == null || ext == null) { return null; }
		return folder.resolve(nidlongstr + "." + ext).toFile();
	}

	/** Where the file of this record is kept on disk. */
	public static String getFilePathForFile(AnneFileNDE afr, Long nid, String ext) {
		File file = NeuronDataEntry.isLocal9s(nid) ? getLocalFileByNidAndExt(nid, ext) : getNeuronsFileByNidAndExt(nid, ext);
		if (file == null) { return null; }
		return file.getAbsolutePath();
	}

	/** Deletes a local-only file, its ants and ANTOR manifests, and its folder when that is left empty. */
	public static void deleteLocalFile(Long nid, String ext) {
		Path folder = getLocalOnlyFolder(nid);
		if (folder == null) { return; }
		String nidlongstr = Conversions.getUnsignedString(nid);
		try (Stream<Path> files = Files.list(folder)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = p.getFileName().toString();
				if (name.equals(nidlongstr + "." + ext) || name.startsWith(nidlongstr + "_ant_") || name.endsWith(".antor")) {
					Files.deleteIfExists(p);
				}
			}
		} catch (IOException e) {
			logger.error("could not delete local file {}: {}", nidlongstr, e.toString());
			return;
		}
		try (Stream<Path> left = Files.list(folder)) {
			if (left.findAny().isEmpty()) {
				Files.deleteIfExists(folder);
			}
		} catch (IOException e) {
			logger.warn("local folder {} kept: {}", folder, e.toString());
		}
	}

	/**
	 * Moves a local-only file to the neuron it became: "<old_nid>.<ext>" in the local folder becomes
	 * "<new_nid>.<ext>" in the neuron's folder. The answer says where it went, or the error.
	 */
	public static JsonObject upgradeLocalFileToNeuron(Long new_nid, Long old_nid, String ext) {
		JsonObject jo = new JsonObject();
		File from = getLocalFileByNidAndExt(old_nid, ext);
		File to = getNeuronsFileByNidAndExt(new_nid, ext);
		if (from == null || to == null || !from.exists()) {
			jo.addProperty("error", "no local file for nid " + Conversions.getUnsignedString(old_nid));
			return jo;
		}
		try {
			Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			jo.addProperty("error", e.toString());
			return jo;
		}
		deleteLocalFile(old_nid, ext);
		jo.addProperty("nid", Conversions.getUnsignedString(new_nid));
		jo.addProperty("path", to.getAbsolutePath());
		jo.addProperty("finger", getFingerprint(to.getAbsolutePath()));
		return jo;
	}

	// ---- fetching and copying -------------------------------------------
	/**
	 * Fetches url into the a2a cache as "<name>.<ext>" (name: the given one, else the MD5 of the
	 * url), refusing files over max_kb. Answers the cache path, size and fingerprint; null on error.
	 */
	public static JsonObject getFileDataFromURL(String url, String ext, String name, int max_kb) {
		String cacheName = (name != null ? name : MD5_hashString(url)) + "." + ext;
		Path cacheFolder = makeDirs(Paths.get(ANTORUS.getA2ACacheWorkingDir()));
		if (cacheFolder == null) { return null; }
		Path target = cacheFolder.resolve(cacheName);
		try {
			HttpURLConnection connection = ANNE.torSafeExternal(url);
			connection.setRequestMethod("GET");
			try (InputStream in = connection.getInputStream()) {
				byte[] data = in.readNBytes(max_kb * 1024 + 1);
				if (data.length > max_kb * 1024) {
					logger.warn("{} is over {} KB, not cached", url, max_kb);
					return null;
				}
				Files.write(target, data);
			}
		} catch (IOException e) {
			logger.warn("could not fetch {}: {}", url, e.toString());
			return null;
		}
		JsonObject jo = new JsonObject();
		jo.addProperty("a2a_path", "/a2a_cache/" + cacheName);
		jo.addProperty("ext", ext);
		jo.addProperty("size", target.toFile().length());
		jo.addProperty("finger", getFingerprint(target.toString()));
		return jo;
	}

	/**
	 * Copies the resource folder resourcePath (from the jar, or the classes folder) into destDir,
	 * skipping names that start with skipPrefix, and what a skipped folder holds (nothing is skipped
	 * for an empty prefix).
	 */
	public static void extractSpecificFolderFromResource(String resourcePath, String destDir, String skipPrefix) {
		URL url = a2aFileHelper.class.getResource("/" + resourcePath);
		if (url == null) {
			logger.error("no resource folder {}", resourcePath);
			return;
		}
		try {
			URI uri = url.toURI();
			FileSystem jarFs = null;
			Path src;
			if (uri.getScheme().equals("jar")) {
				jarFs = FileSystems.newFileSystem(uri, Collections.emptyMap());
				src = jarFs.getPath("/" + resourcePath);
			} else {
				src = Paths.get(uri);
			}
			List<Path> skipped = new ArrayList<>();
			try (Stream<Path> walk = Files.walk(src)) {
				for (Path p : (Iterable<Path>) walk::iterator) {
					if (skipped.stream().anyMatch(p::startsWith)) { continue; }
					if (!skipPrefix.isEmpty() && p.getFileName().toString().startsWith(skipPrefix)) { skipped.add(p); continue; }
					Path out = Paths.get(destDir, src.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(out);
					} else {
						Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} finally {
				if (jarFs != null) { jarFs.close(); }
			}
		} catch (Exception e) {
			logger.error("could not extract {} to {}: {}", resourcePath, destDir, e.toString());
		}
	}

	// ---- sounds ---------------------------------------------------------
	/** Plays a sound of the app, "name.wav" from /wav or "name.mp3" from /mp3, without waiting for it. */
	public static void playSound(String name) {
		String folder = name.substring(name.lastIndexOf('.') + 1);
		URL url = a2aFileHelper.class.getResource("/" + folder + "/" + name);
		if (url == null) {
			logger.warn("no sound {}", name);
			return;
		}
		try (AudioInputStream ais = AudioSystem.getAudioInputStream(url)) {
			Clip clip = AudioSystem.getClip();
			clip.open(ais);
			clip.addLineListener(ev -> {
				if (ev.getType() == javax.sound.sampled.LineEvent.Type.STOP) { clip.close(); }
			});
			clip.start();
		} catch (UnsupportedAudioFileException | IOException | LineUnavailableException | IllegalArgumentException e) {
			logger.warn("could not play {}: {}", name, e.toString());
		}
	}
}
