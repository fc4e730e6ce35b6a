/*
 * The app's saved preferences, kept in the network's data folder under gui_prefs/: single values
 * (sound on, a peer's nick, log switches, ...) in gui.prefs, and JSON files beside it: one per
 * peer (peers/<nid>.json, its saved stats) and others by name (peers/route_analytics.json). Every
 * change is written at once.
 */
package anne.gui;

import anne.ANTOR.ANTORUS;
import anne.utils.Conversions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUI_PREFS {
	private static final Logger logger = LoggerFactory.getLogger(GUI_PREFS.class);

	private static Properties prefs = null;
	// the folder prefs was read from: the network is known only once the node loads its settings
	private static Path prefsFolder = null;

	private static Path folder() {
		return Paths.get(ANTORUS.getAnneNetworkDir(!ANTORUS.isJar()), "gui_prefs");
	}

	private static Properties loaded() {
		if (prefs == null || !folder().equals(prefsFolder)) {
			prefs = new Properties();
			prefsFolder = folder();
			Path file = prefsFolder.resolve("gui.prefs");
			if (Files.exists(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					prefs.load(in);
				} catch (IOException e) {
					logger.error("could not read {}: {}", file, e.toString());
				}
			}
		}
		return prefs;
	}

	private static void save() {
		try {
			Files.createDirectories(prefsFolder);
			try (OutputStream out = Files.newOutputStream(prefsFolder.resolve("gui.prefs"))) {
				prefs.store(out, "annode gui prefs");
			}
		} catch (IOException e) {
			logger.error("could not save gui prefs: {}", e.toString());
		}
	}

	/** The saved value, or null when none is saved. */
	public static synchronized String getPref(String key) {
		return loaded().getProperty(key);
	}

	public static synchronized void setPref(String key, String value) {
		loaded().setProperty(key, value);
		save();
	}

	public static synchronized void removePref(String key) {
		if (loaded().remove(key) != null) {
			save();
		}
	}

	public static synchronized void removePrefsContaining(String part) {
		ArrayList<String> gone = new ArrayList<String>();
		for (String key : loaded().stringPropertyNames()) {
			if (key.contains(part)) { gone.add(key); }
		}
		for (String key : gone) {
			prefs.remove(key);
		}
		if (!gone.isEmpty()) {
			save();
		}
	}

	/** The saved keys that start with prefix. */
	public static synchronized ArrayList<String> getPrefKeysStartingWith(String prefix) {
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : loaded().stringPropertyNames()) {
			if (key.startsWith(prefix)) { keys.add(key); }
		}
		return keys;
	}

	// ---- JSON files -----------------------------------------------------
	/** The file's JSON object when it holds key; null when the file is missing, unreadable or lacks key. */
	public static synchronized JsonObject getFileJO(String name, String key) {
		JsonObject jo = readJO(folder().resolve(name));
		if (jo == null || !jo.has(key)) { return null; }
		return jo;
	}

	public static synchronized void updateFile(String name, JsonObject jo) {
		writeJO(folder().resolve(name), jo);
	}

	private static Path peerFile(Long nid) {
		return folder().resolve("peers").resolve(Conversions.getUnsignedString(nid) + ".json");
	}

	/** The peer's saved JSON, empty for a peer with none saved (never null). */
	public static synchronized JsonObject getPeerJO(Long nid) {
		JsonObject jo = readJO(peerFile(nid));
		return jo != null ? jo : new JsonObject();
	}

	public static synchronized void updatePeerJO(JsonObject jo, Long nid) {
		writeJO(peerFile(nid), jo);
	}

	public static synchronized void deletePeerFile(Long nid) {
		try {
			Files.deleteIfExists(peerFile(nid));
		} catch (IOException e) {
			logger.error("could not delete the file of peer {}: {}", nid, e.toString());
		}
	}

	private static JsonObject readJO(Path file) {
		if (!Files.exists(file)) { return null; }
		try {
			return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			logger.error("could not read {}: {}", file, e.toString());
			return null;
		}
	}

	private static void writeJO(Path file, JsonObject jo) {
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, jo.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("could not write {}: {}", file, e.toString());
		}
	}
}
