/*
 * Home of ANTOR, the file transfers between annodes, and of the node's working folders. The
 * folders: the root (beside the jar, or the working directory when run from an IDE), the
 * network's data folder under it, and the tor, yt, a2a and amail folders inside that one. The
 * transfers: one Antor per file nid, kept in memory while it runs; setNextAntRequest hands an
 * ant to its peer, or holds it while all transfers are paused. The constructor (called once by
 * NetworkParametersAnneBase) makes the instance that getInstance returns.
 */
package anne.ANTOR;

import anne.ALEXANNDRIA.ALEXANNDRIA_OBJ;
import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.ANNEGUI;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANTORUS {
	private static final Logger logger = LoggerFactory.getLogger(ANTORUS.class);

	private static ANTORUS instance = null;
	public static ANTORUS getInstance() { return instance; }

	private final Map<Long, Antor> antors = new ConcurrentHashMap<Long, Antor>();
	private final ArrayList<AntTrack> heldWhilePaused = new ArrayList<AntTrack>();
	private Boolean bPAUSED = false;
	private int next_antor_id = 1;

	public ANTORUS() {
		instance = this;
	}

	// ---- working folders ------------------------------------------------
	public static Boolean isJar() {
		String codeSource = ANTORUS.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		return codeSource.endsWith(".jar");
	}

	public static Boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	/** The folder the annode runs in, where ./conf is. */
	public static String getRootWorkingDir() {
		return System.getProperty("user.dir");
	}

	/** The folder of the jar, or the working folder when not run from a jar. */
	public static String getRoot() {
		if (isJar()) {
			File jar = new File(URI.create(ANTORUS.class.getProtectionDomain().getCodeSource().getLocation().toString()));
			return jar.getAbsoluteFile().getParent();
		}
		return getRootWorkingDir();
	}

	/** This network's data folder: under the working folder in development, beside the jar otherwise. */
	public static String getAnneNetworkDir(boolean bDEV) {
		String base = bDEV ? getRootWorkingDir() : getRoot();
		return base + File.separator + "anne_" + ANNE.NETWORK_NAME_lowercase;
	}

	private static String networkSubDir(String name) {
		return getAnneNetworkDir(!isJar()) + File.separator + name;
	}

	public static String getTorDataWorkingDir() { return networkSubDir("tor_data"); }
	public static String getYTWorkingDir() { return networkSubDir("yt"); }
	public static String getA2ANeuronWorkingDir() { return networkSubDir("a2a_neurons"); }
	public static String getA2ACacheWorkingDir() { return networkSubDir("a2a_cache"); }
	public static String getA2ALocalWorkingDir() { return networkSubDir("a2a_local"); }
	public static String getAmailWorkingDir() { return networkSubDir("amail"); }

	// ---- logs -----------------------------------------------------------
	private static void log(String who, String msg) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (npab != null) {
			npab.antorLog(who + " " + msg);
		} else {
			logger.info("{} {}", who, msg);
		}
	}
	public static void logAsProvider(String msg) { log("(ANTOR provider)", msg); }
	public static void logAsRequestor(String msg) { log("(ANTOR requestor)", msg); }
	public static void logError(String msg) { log("(ANTOR error)", msg); }

	// ---- transfers ------------------------------------------------------
	public Map<Long, Antor> getAllAntors() {
		return antors;
	}

	public Antor getInMemAntorByNid(Long nid) {
		if (nid == null) { return null; }
		return antors.get(nid);
	}

	public void removeAntor(Antor antor) {
		antors.remove(antor.getNid());
	}

	/**
	 * Starts a transfer of the file from every connected ANTOR provider. Returns null when it
	 * started, or the reason it could not.
	 */
	public String requestFileFromPeers(AnneFileNDE afile, int ANT_size_kb) {
		if (afile == null || afile.getNid() == null) { return "no file record to request"; }
		if (antors.containsKey(afile.getNid())) { return "antor already in progress for nid " + afile.getNidLongstr(); }
		ArrayList<Integer> providers = new ArrayList<Integer>();
		for (Peer peer : Peers.getAllPeers()) {
			if (peer instanceof PeerImpl && ((PeerImpl) peer).isAntorProvider() && !((PeerImpl) peer).isSelf()) {
				providers.add(peer.getUID());
			}
		}
		if (providers.isEmpty()) {
			return "no ANTOR provider peers to get nid " + afile.getNidLongstr() + " from";
		}
		startAntor(new Antor(next_antor_id++, afile, ANT_size_kb, providers));
		return null;
	}

	/** Starts a transfer of the file from one peer (the owner of a ghost file); null if that peer is unknown. */
	public Antor directAntorRequest(AnneFileNDE afile, PeerImpl peer, int ANT_size_kb) {
		if (afile == null || afile.getNid() == null || peer == null) { return null; }
		Antor existing = antors.get(afile.getNid());
		if (existing != null) { return existing; }
		ArrayList<Integer> providers = new ArrayList<Integer>();
		providers.add(peer.getUID());
		Antor antor = new Antor(next_antor_id++, afile, ANT_size_kb, providers);
		antor.last_good_peer = peer.getUID();
		startAntor(antor);
		return antor;
	}

	private void startAntor(Antor antor) {
		antors.put(antor.getNid(), antor);
		logAsRequestor("new antor " + antor.antor_id + " for " + antor.getBestName() + " from " + antor.getTotalPeersCnt() + " peer(s)");
		if (ANNEGUI.getInstance() != null) {
			ALEXANNDRIA_OBJ afl = ANNEGUI.getInstance().getAFL();
			if (afl != null) {
				afl.antorUpdated(antor);
			}
		}
		AntTrack at = antor.getNextAntFromAnyone();
		if (at != null) {
			setNextAntRequest(at);
		}
	}

	/** Requests the ant from the peer its track is trying; held back while transfers are paused. */
	public synchronized void setNextAntRequest(AntTrack at) {
		if (bPAUSED) {
			if (!heldWhilePaused.contains(at)) { heldWhilePaused.add(at); }
			return;
		}
		int uid = at.getTryingUID();
		Peer peer = Peers.getPeerByPeerUID(uid);
		if (peer == null) {
			logAsRequestor("no peer uid " + uid + " for ant " + at.getIndex() + " of " + at.getNidLongstring());
			at.setStatus(AntTrack.AntTrackStatus.ATS_FAILED);
			return;
		}
		at.setTryingPeer(uid);
		at.setStatus(AntTrack.AntTrackStatus.ATS_PENDING);
		logAsRequestor("requesting ant " + at.getIndex() + " of " + at.getNidLongstring() + " from " + peer.getFrenlyOr());
	}

	public synchronized void pauseAllTransfers() {
		bPAUSED = true;
		logAsRequestor("all transfers paused");
	}

	public synchronized void resumeAllTransfers() {
		bPAUSED = false;
		ArrayList<AntTrack> held = new ArrayList<AntTrack>(heldWhilePaused);
		heldWhilePaused.clear();
		for (AntTrack at : held) {
			setNextAntRequest(at);
		}
		logAsRequestor("all transfers resumed (" + held.size() + " held ants)");
	}

	public synchronized Boolean isPaused() {
		return bPAUSED;
	}
}
