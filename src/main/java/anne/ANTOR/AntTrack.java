/*
 * Tracks one chunk of an Antor file: its index, expected MD5 finger, status, which peers were
 * asked for it and when, and its base64 data, cached in memory and stored as
 * "<nid>_ant_<index>.ant" in the Antor's neurons folder. Incoming data goes through addB64data,
 * which checks the MD5 against the finger, saves the file, marks the chunk done, records the good
 * peer and calls antor.testDone. setStatus notifies the ALEXANNDRIA object when one exists, while
 * setStatusDefault only sets the value. A failed fetch goes through setBadAntTry_andNext, which
 * marks failure and queues the ant that antor.getNextAntFromNot returns with ANTORUS.
 */
package anne.ANTOR;

import anne.ALEXANNDRIA.ALEXANNDRIA_OBJ;
import anne.ANNEGUI;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AntTrack {
	public int index = -1;
	public Antor antor = null;
	/**
	 * Peer UID to the second (from Peers.timeService) this chunk was last requested from it;
	 * written by setTryingPeer and updateTriedWhen, read by timeoutReset and htmlFormattedPrint.
	 */
	public HashMap<Integer, Integer> tryToGetFromPeer = new HashMap<Integer,Integer>();
	/**
	 * Null means not loaded or flushed; getB64data then reads it back from disk.
	 */
	private String b64data = null;
	public String antfinger = null;
	public Boolean bLAST = false;
	
	/**
	 * Peer currently asked for this chunk, -1 for none; getTryingUID fills it lazily.
	 */
	public int _tryingUID = -1;
	
    private String last_error_msg = null;

    /**
     * Returns an empty string instead of null so callers can concatenate it directly.
     */
    public String getLastEMsg() {
    	if (last_error_msg != null) {
    		return last_error_msg; 
    	}
    	return "";
    }

	// ---- Status enum ---------------------------------------------------
	public enum AntTrackStatus {
		ATS_NOT_STARTED(ANNEColors.COLOR_GRAY),
		ATS_PENDING    (ANNEColors.COLOR_YELLOW),
		ATS_FAILED     (ANNEColors.COLOR_RED),
		ATS_DONE       (ANNEColors.COLOR_GREEN),
		ATS_SENT       (ANNEColors.COLOR_BLUE),
		ATS_PRELOADED  (ANNEColors.COLOR_PINK);

		private final Color color;
		AntTrackStatus(Color c) { this.color = c; }
		public Color color() { return color; }
	}

	private AntTrackStatus status = AntTrackStatus.ATS_NOT_STARTED;

	/**
	 * Only preloaded and done chunks are final; every other status, sent included, may be fetched
	 * again.
	 */
	public Boolean redoable() {
		if (status.equals(AntTrackStatus.ATS_PRELOADED)) return false;
		if (status.equals(AntTrackStatus.ATS_DONE)) return false;
		return true;
	}

	/**
	 * Sets the status and notifies ALEXANNDRIA, if available, of the change.
	 */
	public void setStatus(AntTrackStatus status) {
		this.status = status;
		// Any non-failed status clears the error so htmlFormattedPrint stops showing it and its
		// redo link.
		if (!status.equals(AntTrackStatus.ATS_FAILED)) {
			last_error_msg = null;
		}

		if (status.equals(AntTrackStatus.ATS_DONE) && (!bWeAreProvider)) {
		}

		// Done also triggers antorUpdated for the whole Antor, after the per-ant notification.
		if (ANNEGUI.getInstance() != null) {
			ALEXANNDRIA_OBJ afl = ANNEGUI.getInstance().getAFL();
			if (afl != null) {
				afl.antStatusChange(antor, this);
				if (status.equals(AntTrackStatus.ATS_DONE)) {
					afl.antorUpdated(antor);
				}
			}
		}
	}

	/** Sets the status without notifying ALEXANNDRIA. */
	public void setStatusDefault(AntTrackStatus status) {
		this.status = status;
		this.last_error_msg = null;
	}

	public AntTrackStatus getStatus() { return status; }

	public Boolean isDone() {
		if (status.equals(AntTrackStatus.ATS_DONE)) return true;
		return false;
	}

	public Boolean isInProgress() {
		if (status.equals(AntTrackStatus.ATS_PENDING)) return true;
		return false;
	}
	
	/**
	 * A pending chunk returns to not-started once more than 12 seconds passed since it was
	 * requested from the current trying peer: requested at 1000 and checked at 1013 gives 13 > 12,
	 * so it resets and returns true; at 1012 nothing changes. setStatus here also notifies
	 * ALEXANNDRIA.
	 */
	public Boolean timeoutReset() {
		if (! redoable()) {
			return false;
		}

		int uid = getTryingUID();
		if (uid == -1) {
			return false;
		}

		Integer attempted_when = getAttemptedWhen(uid);
		if (isInProgress() && (attempted_when != null ) && (Peers.timeService.getSecondsElaspsedSinceEpoch() - attempted_when) > 12 ) {
			setStatus(AntTrackStatus.ATS_NOT_STARTED);
			return true;
		}
		return false;
	}
	
	/**
	 * Order: the cached UID, else the Antor's last good peer (cached), else a random provider
	 * (cached); with neither, last_good_peer is returned, which is then -1.
	 */
	public Integer getTryingUID() {
		if (_tryingUID == -1) {
			if (antor.last_good_peer != -1) {
				_tryingUID = antor.last_good_peer;
				NetworkParametersAnneBase.getInstance().antorLog("(getTryingUID) why do i have to fix tryingUID here?");
			}
			else if (antor.provider_uids.size() > 0) {
				NetworkParametersAnneBase.getInstance().antorLog("desperate2 tryingUID fix????");
				_tryingUID = antor.provider_uids.get(new Random().nextInt(antor.provider_uids.size()));
				return _tryingUID;
			}
			return antor.last_good_peer;
		}
		return _tryingUID;
	}

	// ---- B64 chunk data -------------------------------------------------
	public String getB64data() { 
		// If no file exists, b64data stays null and null is returned.
		if (b64data == null) {
			loadAnt();
		}
		
		return b64data; 
	}
	/**
	 * Every set also writes the file; the save result is not checked here.
	 */
	public void setB64data(String b64) { 
		this.b64data = b64;
		saveAnt(this.b64data);
	}

	/**
	 * Drops only the memory copy; the file stays, so the next getB64data reloads it.
	 */
	public void flushB64AntData() {
		this.b64data = null;
	}
	
	public String getFinger() { return antfinger; }

	public void getOurB64() {
	}
	
	public void addB64data(PeerImpl peer, String b64data, String antFinger) {
		// The finger is the MD5 of the base64 text itself; on mismatch nothing is changed, neither
		// status nor peer statistics.
		String md5hash = a2aFileHelper.MD5_hashString(b64data);
		if (! md5hash.equals(antFinger)) {
			ANTORUS.logAsRequestor("ant finger mismatch in ant track i=" + this.index + " for file " + this.getNidLongstring());
			if (CDEBUG.canAntor()){
				CDEBUG.print2ColorWithPane(CDEBUG.instance.antorStreamJTP, CDEBUG.BLUE, peer.getFrenlyOr(), CDEBUG.RED, "(AntTrack) mismatching finger for chunk. INVALID");
			}
			return;
		}
			
		// Status becomes done only after the file is written, so a done chunk always has its data
		// on disk.
		if (! saveAnt(b64data)) {
			last_error_msg = "could not save chunk i=" + this.index + " for file " + this.getNidLongstring();
			NetworkParametersAnneBase.getInstance().antorLog(last_error_msg);
			setStatus(AntTrackStatus.ATS_FAILED);
			return;
		}
		setStatus(AntTrackStatus.ATS_DONE);

		//set good peer here
		antor.goodPeer(peer.getUID());
		
		peer.antStatsBumpHasAnt(true);
		antor.testDone();
	}
	
	/**
	 * A zero-length file counts as absent, and so does an I/O error.
	 */
	public boolean hasAnt() {
		Path antPath = antor.getNeuronsFolder().resolve(this.getNidLongstring() + "_ant_" + this.index + ".ant");
		try {
		if (! Files.exists(antPath)) {
			return false;
		}
		if (Files.size(antPath) > 0) { 
			return true;
		}
		return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String loadAnt() {
		String data = null;
		Path ant_path = antor.getNeuronsFolder().resolve(this.getNidLongstring() + "_ant_" + this.index + ".ant");
		if (! Files.exists(ant_path)) {
			return null;
		}
		try {
			// On a read error data stays null, which also clears the cached copy.
			data = Files.readString(ant_path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		b64data = data;
		return data;
	}

	public boolean saveAnt(String b64data) {
		String name = this.getNidLongstring() + "_ant_" + this.index + ".ant";
		Path ant_path = antor.getNeuronsFolder().resolve(name);
		// Creation failure is only printed; FileWriter below creates the file anyway when it is
		// missing.
		if (! Files.exists(ant_path)) {
			try {
				NetworkParametersAnneBase.getInstance().antorLog("saveAnt i=" + index + " creating file " + ant_path.toAbsolutePath());
				Files.createFile(ant_path);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// FileWriter truncates any existing content before writing.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(ant_path.toFile()))) {
			writer.write(b64data);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// ---- Constructor ----------------------------------------------------
	public AntTrack(int index, String antfinger, Antor antor, Boolean bLAST) {
		this.index   = index;
		this.antfinger = antfinger;
		this.antor = antor;
		this.bLAST   = bLAST;
	}

	public int getIndex() { return index; }

	public String htmlFormattedPrint() {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("<B>index</b>:" + this.index);
		lines.add("<B>status</b>:" + this.status);
		Boolean doRedoLink = false;

		if (this.last_error_msg != null) {
			lines.add("<B>error</b>:"+ this.last_error_msg); doRedoLink = true;
		}
		lines.add("<B>finger</b>:" + this.antfinger);
		
		// The -1 key is dropped before building the listing; the loop also skips it.
		if (tryToGetFromPeer.containsKey(-1)) {
			tryToGetFromPeer.remove(-1);
		}
		
		for (Map.Entry<Integer, Integer> entry : tryToGetFromPeer.entrySet()) {
		    Integer key = entry.getKey();
		    if (key == -1) {
		    	continue;
		    }
		    Integer val = entry.getValue();
		    // Stored 1000 and now 1030 prints "30s ago"; peers no longer known to Peers are
		    // skipped.
		    Integer secs = (Peers.timeService.getSecondsElaspsedSinceEpoch() - val);
		    Peer peer = Peers.getPeerByPeerUID(key);
		    if (peer == null) {
		    	continue;
		    }
		    lines.add("<B>" + peer.getFrenly() + "</b>:" + secs + "s ago");
		}

		if (doRedoLink == true) {
			 // Link text carries the command string "redoAnt:::ant_id:::<index>" for the page
			 // handler.
			 String redo = "<a href=\"javascript:'redoAnt:::ant_id:::" + this.index + "'\">[x]</a>";
			 lines.add(redo);
		}

		return String.join("<BR>", lines);
	}

	/**
	 * -1 is rejected and done chunks are ignored; both branches simply store the current time for
	 * uid.
	 */
	public void setTryingPeer(int uid) {
		if (uid == -1) {
			System.out.println("what in SAM HILL");
			return;
		}
		if (this.status.equals(AntTrackStatus.ATS_DONE)) {
			return;
		}
		this._tryingUID = uid;
		if (this.tryToGetFromPeer.get(uid) == null) {
			int whentried = Peers.timeService.getSecondsElaspsedSinceEpoch();
			this.tryToGetFromPeer.put(uid, whentried);
		}
		else {
			int whentried = Peers.timeService.getSecondsElaspsedSinceEpoch();
			this.tryToGetFromPeer.replace(uid, whentried);
		}
		// Shifts the Antor's last three ant indexes, oldest first so no value is overwritten
		// before it is copied: 7,5,3 with index 9 becomes 9,7,5.
		this.antor.last_last_last_ant_index = this.antor.last_last_ant_index;
		this.antor.last_last_ant_index = this.antor.last_ant_index;
		this.antor.last_ant_index = this.index;
	}

	public Integer getAntorId() {
		if (this.antor == null) {
			return null;
		}
		return this.antor.antor_id;
	}

	public Long getFileNid() {
		if (this.antor == null) {
			return null;
		}
		return this.antor.fileNid;
	}

	public String getExt() {
		if (this.antor == null) {
			return null;
		}
		return this.antor.ext;
	}

	public Integer getANTSIZE() {
		if (this.antor == null) {
			return null;
		}
		return this.antor.ANT_SIZE_b;
	}

	public void sent(int uid) {
		NetworkParametersAnneBase.getInstance().antorLog("sent ant " + this.index + " to uid " + uid);
		this.setStatus(AntTrackStatus.ATS_SENT);
	}

	public Boolean triedPeer(int uid) {
		if (this.tryToGetFromPeer == null) {
			return false;
		}
		if (tryToGetFromPeer.containsKey(uid)) {
			return true;
		}
		return false;
	}

	public void updateTriedWhen(int uid) {
		if (this.tryToGetFromPeer == null) {
			return;
		}
		int whentried = Peers.timeService.getSecondsElaspsedSinceEpoch();
		
		if (tryToGetFromPeer.containsKey(uid) == false) {
			this.tryToGetFromPeer.put(uid, whentried);
		}
		else {
			this.tryToGetFromPeer.replace(uid, whentried);
		}
	}

	/**
	 * Null when uid was never tried, which timeoutReset checks; 0 only if the map is null.
	 */
	public Integer getAttemptedWhen(int uid) {
		if (this.tryToGetFromPeer == null) {
			return 0;
		}
		return tryToGetFromPeer.get(uid);
	}

	// ---- Bad-ant flow ---------------------------------------------------
	public void setBadAntTry_andNext(int uid, String emsg) {
		NetworkParametersAnneBase.getInstance().antorLog(emsg);
		last_error_msg = emsg;
		// Cleared only if the failing peer is the current one, so a different peer already
		// assigned is kept.
		if (_tryingUID == uid) {
			_tryingUID = -1;
		}
		setStatus(AntTrackStatus.ATS_FAILED);
		PeerImpl p = (PeerImpl) Peers.getPeerByPeerUID(uid);
		if (p != null) {
			p.antStatsBumpHasAnt(false);
		}
		
		// The failed peer's UID and this chunk are passed so the Antor can pick the next ant to
		// request.
		AntTrack at = antor.getNextAntFromNot(uid, this);
		if (at != null) {
			ANTORUS antorus = ANTORUS.getInstance();
			antorus.setNextAntRequest(at);
		}
	}

	// ---- Some interactions with ANTOR -----------------------------------

	private Boolean bWeAreProvider = false;

	public void setWeAreProvider() {
		this.bWeAreProvider = true;
	}

	public Long getNid() {
		if (this.antor == null) return null;
		return this.antor.getNid();
	}

	public String getNidLongstring() {
		if (this.antor == null) {
			return null;
		}
		// Prefix of every chunk file name, so hasAnt, loadAnt and saveAnt all depend on this form
		// of the nid.
		return Conversions.getUnsignedString(this.antor.getNid());
	}
}
