/*
 * Serves files over HTTP GET to local callers, choosing the file from the path. /nid/{nid} looks
 * up a record in the ANNE data space, /gnid/... looks up a LOCAL_ONLY record, and /a2a_neurons/...
 * and /a2a_cache/... resolve checked plain names under working directories. When a nid or gnid
 * file is missing, it asks ANTORUS to obtain it from peers, or reports a fetch already under way,
 * and answers with one of the class's own status codes instead of file bytes. Ghost files owned by
 * this node must pass an access check; any file that exists is streamed with MIME, length, caching
 * and CORS headers.
 */
package anne.external_data;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.ANTOR.Antor;
import anne.Helpers;
import anne.gui.RelonDataEntry;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These values are sent as the HTTP status so callers can tell a started, refused or disabled
 * fetch apart from a served file.
 */
public class FileServlet extends HttpServlet {
	public static final int ANTOR_INITIATED = 202;
	public static final int ANTOR_CANNOT_INIT = 287;
	public static final int ANTOR_OFF = 297;
	public static final int ANTOR_FILEREADY = 200;
	public static final int ANTOR_NID_DOES_NOT_EXIST = 400;
	public static final int ANTOR_NID_NO_RIGHTS = 420;
	public static final int ANTOR_INVALID_PATH_FORMAT = 444;
	public static final int ANTOR_SERVLET_ERROR = 500;

	private static final Logger logger = LoggerFactory.getLogger(FileServlet.class);

	/*
	Path Format:
	/a2a_neurons/{num1}/{num2}/{imageName}
	/a2a_cache/{imageName}
	/nid/{nid}
	/gnid/{gnid}/{peernid}/{ext}:{size}:{finger}
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Without path info there is no route to choose from.
		if (request == null || request.getPathInfo() == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "problem with the request");
			return;
		}

		// Callers not recognised as local stop here, and nothing below runs for them.
		if (!LOCALHOSTONLY.isLocalRequest(request)) {
			JsonObject jo = new JsonObject();
			jo.addProperty("admin_error", "illegal attempt from non-localhost source");
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().write(jo.toString());
			return;
		}
		CDEBUG.printf(CDEBUG.GREEN, "(FileServlet) called locally");



		// Extract path parts
		String[] pathParts = request.getPathInfo().split("/");

		// Only three to five parts are accepted. For example, "/nid/42" splits to "", "nid", "42",
		// which is why the folder name sits at index 1.
		if (pathParts.length > 5 || pathParts.length < 3) {
			response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path parts length.");
			return;
		}
		String a2a_folder = pathParts[1];

		// define variables for later use
		String path = "";
		String num1 = "";
		String num2 = "";
		String imageName = "";

		File theFile = null;
		// The neuron and nid flags decide whether a missing file starts a peer fetch. The ghost
		// and this-node flags choose the ghost branch of that fetch, and the self-access flag
		// turns on the rights check before serving.
		Boolean bDOINGNEURON = false;
		Boolean bDOINGGHOST = false;
		Boolean bDOING_NID = false;
		Boolean bMUST_HAVE_SELF_ACCESS = false;
		Boolean bTHIS_NODE_REQUEST = false;

		AnneFileNDE afile = null;
		Long nid = null;
		Long gnid = null;
		Long gpeer_nid = null;
		String ext = null;
		Long expected_filesize = 0L;
		String finger = null;
		String peernidlongstr = null;

		if (a2a_folder.equals("nid") &&  pathParts.length == 3) {

			String nidlongstr = pathParts[2];
			// SIGNED LONG!!
			nid = Conversions.getSignedLong(nidlongstr);

			// The prefix is tested on the raw string, and such requests are refused with 400.
			if (nidlongstr.startsWith("99999")) {
				logger.warn("dont pass ghost nid requests to the /nid endpoint.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "dont pass ghost nid requests to the /nid endpoint.");
				return;
			}
			// The record must exist and have a nonzero super relon count to be served.
			afile = AnneFiles.getInstance().getFileRecord(nid, true,  RelonDataEntry.DATA_SPACE.ANNE);
			if (afile == null || afile.getSuperRelonCnt() == 0) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid file nid");
				return;
			}

			// A second check that the returned record really lies in the ANNE space.
			if(afile.space != RelonDataEntry.DATA_SPACE.ANNE) {
				logger.warn("SECURITY FLAW IN RETURN, tried to let a ghost neuron thru. BLOCKED IT.  FIX THIS.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid.");
				return;
			}

			String pathstring = afile.getPath();

			if (pathstring == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no path.");
				return;
			} else {
				System.out.println(pathstring);
			}
			theFile = new File(pathstring);
			bDOINGNEURON = true;
			bDOING_NID = true;
		} else if (a2a_folder.equals("gnid") && pathParts.length == 4) {
			// can only access ghosts by referring to the ghost nid, relative to the owner peer.  the gnid is signed 99999...
			String gnidlongstr = pathParts[2];
			peernidlongstr = pathParts[3];
			if (peernidlongstr == null || peernidlongstr.length() == 0) {
				NetworkParametersAnneBase.getInstance().antorLog("must have peernidlongstr antor ghost/local request");
				return;
			}

			gnid = Conversions.getSignedLong(gnidlongstr);
			gpeer_nid = Conversions.getSignedLong(peernidlongstr);
			if (gpeer_nid == null || gpeer_nid == 0) {
				NetworkParametersAnneBase.getInstance().antorLog("must have gnid on antor ghost/local request");
				return;
			}

			afile = AnneFiles.getInstance().getFileRecord(gnid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

			String pathstring = afile == null ? null : afile.getPath();
			if (pathstring == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no path.");
				return;
			}
			theFile = new File(pathstring);
			bDOINGNEURON = true;
			bDOINGGHOST = true;
			bDOING_NID = true;
			bMUST_HAVE_SELF_ACCESS = true; // default access, unless explicitly granted in afile.hasGhostAccess

			// the owner peer is this node
			if (gpeer_nid.equals(ANNE.annode_nid)) {
				bMUST_HAVE_SELF_ACCESS = true; // default access, unless explicitly granted in afile.hasGhostAccess
				bTHIS_NODE_REQUEST = true;

				if (afile == null || !theFile.exists()) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.setContentType("text/plain");
					PrintWriter writer = response.getWriter();
					writer.write("This file doesn't exist");
					writer.flush();
					writer.close();
					return;
				}

			} else { // the ghost is hosted by another peer
				bTHIS_NODE_REQUEST = false;
			}
		}
		else if (a2a_folder.equals("gnid") && pathParts.length == 5) {

			// unlike above, the owner peer nid is given in the path
			// /gnid/{gnid}/{peernid}/{ext}:{size}:{finger}
			String gnidlongstr = pathParts[2];

			peernidlongstr = pathParts[3];
			if (peernidlongstr == null || peernidlongstr.length() == 0) {
				NetworkParametersAnneBase.getInstance().antorLog("must have peernidlongstr antor ghost/local request");
				return;
			}

			// For example, "webp:2048:abc" yields ext "webp", expected size 2048 and finger "abc".
			String extsizefinger = pathParts[4];
			String[] extsizefingerparts = extsizefinger.split(":");

			if (extsizefingerparts.length < 3) {
				response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid ext:size:finger part.");
				return;
			}
			ext = extsizefingerparts[0];
			try {
				expected_filesize = Long.parseLong(extsizefingerparts[1]);
			} catch (NumberFormatException e) {
				response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid size part.");
				return;
			}
			finger = extsizefinger = extsizefingerparts[2];
			// The gnid comes from part 2 and the owner peer nid from part 3, both parsed as signed
			// longs.
			gnid = Conversions.getSignedLong(gnidlongstr);
			gpeer_nid = Conversions.getSignedLong(peernidlongstr);

			if (gpeer_nid == null || gpeer_nid == 0) {
				NetworkParametersAnneBase.getInstance().antorLog("must have gnid on antor ghost/local request");
				return;
			}
			bDOINGGHOST = true;
			afile = AnneFiles.getInstance().getFileRecord( gnid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
			if (afile != null) {
				// The requested size and finger are stored on the record, which is what the peer
				// fetch below receives if the file is missing.
				afile.setSize(expected_filesize);
				String pathstring = afile.getPath(ext);
				afile.setFinger(finger); // the requested finger, not necessarily our own
				System.out.println(pathstring);
				theFile = new File(pathstring);
			}
			bDOINGNEURON = true;
			bDOING_NID = true;

			// the owner peer is this node
			if (gpeer_nid.equals(ANNE.annode_nid)) {
				bMUST_HAVE_SELF_ACCESS = true; // default access, unless explicitly granted in afile.hasGhostAccess
				bTHIS_NODE_REQUEST = true;

				if (afile == null || !theFile.exists()) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					response.setContentType("text/plain");
					PrintWriter writer = response.getWriter();
					writer.write("This file doesn't exist");
					writer.flush();
					writer.close();
					return;
				}

			} else { // the ghost is hosted by another peer
				bTHIS_NODE_REQUEST = false;
			}
		}

		else if (a2a_folder.equals("a2a_neurons")) { // path folder
			if (pathParts.length != 5) {
				response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path parts length.");
				return;
			}
			path = ANTORUS.getA2ANeuronWorkingDir();
			num1 = pathParts[2]; //  pathParts[0] is an empty string due to leading "/"
			num2 = pathParts[3];
			imageName = pathParts[4];
			// Each part must be a plain name, with no "." or "..", no slash or backslash and no
			// NUL, so the file stays inside the working directory's subfolders.
			if (!isPlainName(num1) || !isPlainName(num2) || !isPlainName(imageName)) {
				response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path part.");
				return;
			}
			// Resolves to path/num1/num2/imageName.
			theFile = new File(path, num1 + "/" + num2 + "/" + imageName);
			bDOINGNEURON = true;
		} else if (a2a_folder.equals("a2a_cache")) {
			path = ANTORUS.getA2ACacheWorkingDir();
			imageName = pathParts[2];
			if (!isPlainName(imageName)) {
				response.sendError(ANTOR_INVALID_PATH_FORMAT, "invalid path part.");
				return;
			}
			theFile = new File(path, imageName);
			// A missing cache file never starts a fetch, because both fetch flags stay false.
			bDOINGNEURON = false;
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "must be a2a_neurons, a2a_cache, nid or gnid here");
			return;
		}
		// Check if file exists
		if (!theFile.exists()) {
			if(bDOINGNEURON) {
				if (path.startsWith("/") && num1.length() > 0 && num2.length() > 0 && imageName.length() > 0) {
					theFile = new File(path.substring(1), num1 + "/" + num2 + "/" + imageName);
				}
			}
		}
		if (!theFile.exists()) {
			if(bDOING_NID) { // antor the neuron file, we dont have it
				// The A2A_ANTOR_PROVIDER property gates all fetching; when it is off, the caller
				// gets the ANTOR_OFF status.
				if (ANNE.getPropertyService().getBoolean(Props.A2A_ANTOR_PROVIDER)) {

					// Check if Antor already exists for this nid
					Antor antortest = ANTORUS.getInstance().getInMemAntorByNid(afile.getNid());
					// Ghosts owned by another peer are requested directly from that owner. A
					// non-null Antor means the request started, and the stored_finger header
					// echoes the finger from the path.
					if(bDOINGGHOST && !bTHIS_NODE_REQUEST) {
						PeerImpl ghostOwnerPeer = Helpers.getOrCreateTempPeer(peernidlongstr);

						if (ghostOwnerPeer == null) {
							response.setStatus(ANTOR_CANNOT_INIT);
							response.setContentType("text/plain");
							PrintWriter writer = response.getWriter();
							writer.write("Could not find ghost owner peer " + gpeer_nid + ", code:"+ ANTOR_CANNOT_INIT);
							writer.flush();
							writer.close();
							return;
						}
						Antor antor = ANTORUS.getInstance().directAntorRequest(afile, ghostOwnerPeer, 512);
						if (antor != null) {
							response.setHeader("stored_finger",finger);
							response.setStatus(ANTOR_INITIATED); //ANTOR_INITIATED is a 202
							response.setContentType("text/plain");
							PrintWriter writer = response.getWriter();
							String responseBody = "antor initiated for nid " + gnid + " code:" + ANTOR_INITIATED;
							writer.write(responseBody);
							writer.flush();
							writer.close();
							return; // NOT Found now initiated.
						}
						response.setStatus(ANTOR_CANNOT_INIT);
						response.setContentType("text/plain");
						PrintWriter writer = response.getWriter();
						writer.write("ghost antor peer error, code:"+ANTOR_CANNOT_INIT);
						writer.flush();
						writer.close();
					} else if (antortest != null && antortest.ants.size() > 0) { // an antor is already running for this nid
						antortest.getNextAntFromAnyone();
						response.setHeader("stored_finger",afile.getFinger());
						response.setStatus(ANTOR_INITIATED); //ANTOR_INITIATED is a 202
						response.setContentType("text/plain");
						PrintWriter writer = response.getWriter();
						String responseBody = "antor already in progress for nid " + afile.getNidLongstr() + " code:" + ANTOR_INITIATED;
						writer.write(responseBody);
						writer.flush();
						writer.close();
					} else {
						// A null result means the fetch started; any other value is an error text
						// returned in the body along with ANTOR_CANNOT_INIT.
						String msg = ANTORUS.getInstance().requestFileFromPeers(afile, 512);
						if (msg == null) {
							response.setHeader("stored_finger",afile.getFinger());
							response.setStatus(ANTOR_INITIATED); //ANTOR_INITIATED is a 202
							response.setContentType("text/plain");
							PrintWriter writer = response.getWriter();
							String responseBody = "antor initiated for nid " + afile.getNidLongstr() + " code:" + ANTOR_INITIATED;
							writer.write(responseBody);
							writer.flush();
							writer.close();
							return; // NOT Found now initiated.
						}
						response.setStatus(ANTOR_CANNOT_INIT);
						response.setContentType("text/plain");
						PrintWriter writer = response.getWriter();
						writer.write(msg + " code:"+ANTOR_CANNOT_INIT);
						writer.flush();
						writer.close();
						return; // NOT Found cannot be produced for some reason.
					}
				} else {
					response.setStatus(ANTOR_OFF);
					response.setContentType("text/plain");
					PrintWriter writer = response.getWriter();
					writer.write("antor is off");
					writer.flush();
					writer.close();
				}
			}
			if (!bDOING_NID) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "file not found");
			}
			return; // NOT Found yet
		}

		// Only ghost requests flagged for self access are checked. Public records pass; otherwise
		// hasGhostAccess decides, with a null requesting user.
		if(bMUST_HAVE_SELF_ACCESS) {
			if(bDOINGGHOST) {
				boolean bHAS_ACCESS = false;
				// check if local node has permissions to access this (ghost ANT)
				if (afile != null)  { // had gnid
					if(afile.isPublicAccess()) {
						bHAS_ACCESS = true;
					} else {
						Long requesting_user = null; // the requesting peer is not detected yet
						if (afile.hasGhostAccess(requesting_user)) {
							bHAS_ACCESS = true;
						}
					}
				}
				if(bHAS_ACCESS == false) {
					response.setStatus(ANTOR_NID_NO_RIGHTS);
					response.setContentType("text/plain");
					PrintWriter writer = response.getWriter();
					writer.write("You do not have rights to get this nid" + ANTOR_NID_NO_RIGHTS);
					writer.flush();
					writer.close();
					return; // NOT Found cannot have access
				}
			}
		}

		// Get the MIME type for different formats
		String mimeType = null;

		// The three media types are fixed by extension; all others come from the servlet
		// container, with application/octet-stream as the fallback.
		if (theFile.getName().toLowerCase().endsWith(".webm")) {
			mimeType = "video/webm";
		} else if (theFile.getName().toLowerCase().endsWith(".webp")) {
			mimeType = "image/webp";
		} else if (theFile.getName().toLowerCase().endsWith(".mp4")) {
			mimeType = "video/mp4";
		} else {
			mimeType = getServletContext().getMimeType(theFile.getName());
		}
		System.out.println("File: " + theFile.getName());
		System.out.println("Detected MIME type: " + mimeType);


		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}

		response.setContentType(mimeType);

		// Set additional headers for better handling of different file types
		long file_length = theFile.length();
		System.out.println("file length: " + file_length);
		// The length is set from the file before streaming, so the body must match the file's size
		// at this moment.
		response.setContentLengthLong(file_length);

		// Caching headers
		response.setHeader("Cache-Control", "public, max-age=3600");
		response.setHeader("Expires", String.valueOf(System.currentTimeMillis() + 3600000)); // 1 hour

		if(bDOING_NID) {
			String neuroname = DBHelper.getTextFromNid(nid != null ? nid : gnid);
			// keep the name from breaking out of the quoted header value
			String safeName = neuroname == null ? null : neuroname.replaceAll("[\\r\\n\"\\\\]", "_");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + safeName + "\"");
		}
		if (imageName != null) {
			response.setHeader("ETag", "\"" + imageName + "\"");
		}
		response.setHeader("Last-Modified", String.valueOf(theFile.lastModified()));

		// CORS headers
		response.setHeader("Access-Control-Allow-Methods", "GET, OPTIONS");
		String origin = request.getHeader("Origin");
		if (origin != null && isSameHostOrigin(origin, request.getServerName())) {
			response.setHeader("Access-Control-Allow-Origin", origin);  // only origins on this server's own host name
			response.setHeader("Vary", "Origin");
		}
		response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization");

		// Try-with-resources closes both streams; a failure while copying is printed rather than
		// rethrown, so doGet still returns normally.
		try (FileInputStream inStream = new FileInputStream(theFile);
			 OutputStream outStream = response.getOutputStream()) {

			byte[] buffer = new byte[8192];
			long totalBytes = 0;
			int bytesRead;

			while ((bytesRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;
			}

			outStream.flush();

			System.out.println("Successfully wrote " + totalBytes + " bytes to response");

		} catch (Exception e) {
			System.err.println("Error writing file: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static boolean isSameHostOrigin(String origin, String serverName) {
		try {
			String host = new URI(origin).getHost();
			return host != null && host.equalsIgnoreCase(serverName);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Examples: "x.webp" passes, while "..", "a/b", "a\b" and null all fail.
	 */
	private static boolean isPlainName(String part) {
		return part != null
				&& !part.equals(".")
				&& !part.equals("..")
				&& part.indexOf('/') < 0
				&& part.indexOf('\\') < 0
				&& part.indexOf('\0') < 0;
	}
}
