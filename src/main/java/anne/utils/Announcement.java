/*
 * One announcement ANNE made on chain (a system message, a release or a brick point), as the GUI
 * lists it: its text, the block it came in, a short title and, for a release, the version. A
 * release announcement of a new annode carries the nids of the release zips, which ANTOR fetches
 * from the peers on request.
 */
package anne.utils;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANTOR.ANTORUS;
import anne.db.tables.records.NarrRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Announcement {

	private static final Logger logger = LoggerFactory.getLogger(Announcement.class);

	public String msg;
	public int h;
	public String shortTitle;
	public String v = "";
	public Boolean bNEWNODE = false;
	public Long annodezip_nid = null;
	public String annodezip_name = "";

	public Announcement(String msg, int h, String shortTitle) {
		this.msg = msg;
		this.h = h;
		this.shortTitle = shortTitle;
	}

	public int getH() {
		return h;
	}

	/** Makes this the announcement of the new annode zip az_nid, named az_name. */
	public void msgNewNode(Long az_nid, String az_name) {
		annodezip_nid = az_nid;
		annodezip_name = az_name;
		msg = msg + "\n\n" + az_name + " (nid " + Conversions.getUnsignedString(az_nid) + ")";
	}

	private static String antor(Long nid) {
		if (nid == null) {
			return "no release zip to fetch";
		}
		if (ANTORUS.getInstance() == null) {
			return "ANTOR is not running";
		}
		return ANTORUS.getInstance().requestFileFromPeers(new AnneFileNDE(nid), 512);
	}

	public void invokeAntorForNewANNODE_zip() {
		logger.info("ANTOR request for {}: {}", annodezip_name, antor(annodezip_nid));
	}

	/** The win x64 zip is the newest NID_ANNE_NODE_WIN64_ZIP relon of the annode identity. */
	public void invokeAntorForNewANNODE_64zip() {
		NarrRecord x64 = DBHelper.getRelonFromWith(Consts.NID_ID_ANNODE, Consts2.NID_ANNE_NODE_WIN64_ZIP);
		logger.info("ANTOR request for the win x64 zip of {}: {}", v, antor(x64 == null ? null : x64.getToA()));
	}
}
