/*
 * One ANTOR transfer: a file (afr) cut into ants of ANT_SIZE_b base64 characters, listed with
 * their hashes in the file's manifest "<nid>_<kb>.antor" (see ANTORHELPER). Each ant is asked
 * from one of the provider peers; an ant that arrives whole is saved as "<nid>_ant_<i>.ant" in
 * the file's folder. When every ant is done, testDone joins them, checks the manifest's hash and
 * writes the file "<nid>.<ext>" beside them.
 */
package anne.ANTOR;

import anne.ALEXANNDRIA.ALEXANNDRIA_OBJ;
import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNEGUI;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.gui.a2aFileHelper;
import anne.utils.Conversions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

public class Antor {
	public int antor_id;
	public AnneFileNDE afr = null;
	public Long fileNid = null;
	public String ext = null;
	public Integer ANT_SIZE_b = null;
	private final int ANT_size_kb;
	private String filehash = null;
	public ArrayList<AntTrack> ants = new ArrayList<AntTrack>();
	public ArrayList<Integer> provider_uids = new ArrayList<Integer>();
	public int last_good_peer = -1;
	public int last_ant_index = -1;
	public int last_last_ant_index = -1;
	public int last_last_last_ant_index = -1;
	private Boolean bDONE = false;

	public Antor(int antor_id, AnneFileNDE afr, int ANT_size_kb, List<Integer> providers) {
		this.antor_id = antor_id;
		this.afr = afr;
		this.fileNid = afr.getNid();
		this.ext = afr.getExt();
		this.ANT_size_kb = ANT_size_kb;
		this.ANT_SIZE_b = ANT_size_kb * 1000;
		this.provider_uids.addAll(providers);
		loadManifest();
	}

	/** Reads the ants and their hashes from the manifest, where it is on disk; ants already saved count as done. */
	private void loadManifest() {
		Path folder = getNeuronsFolder();
		if (folder == null) { return; }
		Path manifest = folder.resolve(getNidLongstring() + "_" + ANT_size_kb + ".antor");
		if (!Files.exists(manifest)) { return; }
		try {
			JsonObject jo = JsonParser.parseString(Files.readString(manifest)).getAsJsonObject();
			if (jo.has("filehash")) { filehash = jo.get("filehash").getAsString(); }
			for (JsonElement je : jo.getAsJsonArray("ants")) {
				JsonObject antJO = je.getAsJsonObject();
				Boolean bLAST = antJO.has("last_ant") && antJO.get("last_ant").getAsBoolean();
				AntTrack at = new AntTrack(antJO.get("a").getAsInt(), antJO.get("hash").getAsString(), this, bLAST);
				if (at.hasAnt()) {
					at.setStatusDefault(AntTrack.AntTrackStatus.ATS_DONE);
				}
				ants.add(at);
			}
		} catch (IOException | RuntimeException e) {
			ANTORUS.logError("bad manifest " + manifest + ": " + e);
		}
	}

	public Long getNid() { return fileNid; }

	public String getNidLongstring() { return Conversions.getUnsignedString(fileNid); }

	public String getBestName() {
		if (afr != null && afr.getBestName() != null) { return afr.getBestName(); }
		return getNidLongstring();
	}

	/** The file's folder: the local-only folder of a local nid, else the neuron file folder. */
	public Path getNeuronsFolder() {
		if (NeuronDataEntry.isLocal9s(fileNid)) {
			return a2aFileHelper.getLocalOnlyFolder(fileNid);
		}
		return a2aFileHelper.getNeuronFileFolderPath(getNidLongstring());
	}

	public String getPrettyFileSize() {
		if (afr == null || afr.getSize() == null) { return "?"; }
		return a2aFileHelper.formatSize(afr.getSize());
	}

	/** Percent of the ants done. */
	public Integer getProg() {
		if (ants.isEmpty()) { return bDONE ? 100 : 0; }
		int done = 0;
		for (AntTrack at : ants) {
			if (at.isDone()) { done++; }
		}
		return (100 * done) / ants.size();
	}

	public String getStatusLbl() {
		if (bDONE) { return "done"; }
		if (ANTORUS.getInstance() != null && ANTORUS.getInstance().isPaused()) { return "paused"; }
		if (provider_uids.isEmpty()) { return "no peers"; }
		if (ants.isEmpty()) { return "waiting for manifest"; }
		return "transferring";
	}

	public Integer getTotalPeersCnt() {
		return provider_uids.size();
	}

	public AntTrack getThisAnt(int index) {
		for (AntTrack at : ants) {
			if (at.getIndex() == index) { return at; }
		}
		return null;
	}

	public void goodPeer(int uid) {
		last_good_peer = uid;
		if (!provider_uids.contains(uid)) { provider_uids.add(uid); }
	}

	/** The next ant still to get, with a peer picked to try it from; null when none is left or no peer can serve it. */
	public AntTrack getNextAntFromAnyone() {
		int uid = last_good_peer != -1 ? last_good_peer : pickPeer(-1);
		if (uid == -1) { return null; }
		for (AntTrack at : ants) {
			at.timeoutReset();
			if (at.redoable() && !at.isInProgress()) {
				at.setTryingPeer(uid);
				return at;
			}
		}
		return null;
	}

	/** After a bad try of this ant from peer uid: the same ant, to be tried from another peer; null if there is none. */
	public AntTrack getNextAntFromNot(int uid, AntTrack at) {
		int other = pickPeer(uid);
		if (other == -1 || !at.redoable()) { return null; }
		if (last_good_peer == uid) { last_good_peer = -1; }
		at.setTryingPeer(other);
		return at;
	}

	private int pickPeer(int notUid) {
		ArrayList<Integer> candidates = new ArrayList<Integer>(provider_uids);
		candidates.remove(Integer.valueOf(notUid));
		if (candidates.isEmpty()) { return -1; }
		return candidates.get(new Random().nextInt(candidates.size()));
	}

	/**
	 * Once every ant is done, joins them and writes the file; until then asks for the next ant.
	 */
	public synchronized void testDone() {
		if (bDONE) { return; }
		for (AntTrack at : ants) {
			if (!at.isDone()) {
				AntTrack next = getNextAntFromAnyone();
				if (next != null && ANTORUS.getInstance() != null) {
					ANTORUS.getInstance().setNextAntRequest(next);
				}
				return;
			}
		}
		if (ants.isEmpty()) { return; }
		StringBuilder b64 = new StringBuilder();
		for (AntTrack at : ants) {
			b64.append(at.getB64data());
			at.flushB64AntData();
		}
		if (filehash != null && !filehash.equals(a2aFileHelper.MD5_hashString(b64.toString()))) {
			ANTORUS.logError("file hash mismatch for " + getBestName());
			return;
		}
		try {
			Files.write(getNeuronsFolder().resolve(getNidLongstring() + "." + ext), Base64.getDecoder().decode(b64.toString()));
		} catch (IOException | IllegalArgumentException e) {
			ANTORUS.logError("could not write " + getBestName() + ": " + e);
			return;
		}
		bDONE = true;
		ANTORUS.logAsRequestor("antor done " + getBestName());
		if (ANNEGUI.getInstance() != null) {
			ALEXANNDRIA_OBJ afl = ANNEGUI.getInstance().getAFL();
			if (afl != null) {
				afl.antorUpdated(this);
			}
		}
	}
}
