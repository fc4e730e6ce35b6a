package anne.GHOSTNET;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.external_data.ServletHelper;
import anne.gui.ImgTools;
import anne.gui.RelonDataEntry;
import anne.gui.a2aFileHelper;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything after /ghostfile reaches the servlet as path info. Both doPost and doGet split that
 * path on "/" to choose a route.
 */
@WebServlet("/ghostfile/*")
public class GhostFileServlet extends HttpServlet {
    /**
     * This logger is used only for thumbnail generation failures and the unchecked-finger warning.
     * All other diagnostics go through GFLOG or standard output.
     */
    private static final Logger logger = LoggerFactory.getLogger(GhostFileServlet.class);

    /**
     * Handle /ghostfile/reencode — accepts 'file' multipart, writes MP3->Opus WebM and returns it.
     * The caller (doPost) only lets localhost (127.0.0.1 or ::1) reach this.
     */
    private void handleReencode(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Both temp files are declared outside the try so the finally block can delete whichever
        // ones were created, whether conversion succeeded or threw part way.
        File inTmp = null;
        File outTmp = null;
        
        try {
            // Find 'file' part
            Part filePart = null;
            // If the container cannot read the request as multipart, getParts throws, and the
            // catch below answers 500 with the exception message.
            Collection<Part> parts = req.getParts();
            for (Part p : parts) {
                // The first part named "file" is used; any later part with the same name is
                // ignored.
                if ( "file".equals(p.getName()) ) { filePart = p; break; }
            }
            
            // With no file part, the response is a 400 with a JSON status of bad, and no temp file
            // has been created yet.
            if ( filePart == null ) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                resp.setContentType("application/json");
                resp.getWriter().write("{\"status\":\"bad\",\"message\":\"no file part\"}");
                return;
            }
            
            // Save input to temp
            inTmp = File.createTempFile("reencode_in_", ".audio"); // actual extension unknown
            // The upload is spooled to disk because the converter takes a File rather than a
            // stream.
            try (InputStream is = filePart.getInputStream();
                    FileOutputStream fos = new FileOutputStream(inTmp)) {
                is.transferTo(fos);
            }
            
            // call shared converter
            outTmp = AudioConverter.convertMp3ToOpusWebM(inTmp);
            
            // send resulting webm
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("audio/webm");
            // Content-Length is taken from the converted file's size, so the client knows the full
            // length before the body arrives.
            resp.setContentLengthLong(outTmp.length());
            try (FileInputStream fis = new FileInputStream(outTmp);
                    OutputStream os = resp.getOutputStream() ) {
                fis.transferTo(os);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            // The message is hand-built into JSON, so double quotes are swapped for single quotes
            // to keep it parseable. A null message becomes the text "null" through String.valueOf.
            resp.getWriter().write("{\"status\":\"bad\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\"","'") + "\"}");
        } finally {
            // Cleanup is best-effort; a failed delete never replaces the response already written.
            if ( inTmp != null ) {
                try { inTmp.delete(); } 
                catch ( Exception e ) { /* ignoring the errors on cleanup */ }
            }
            if ( outTmp != null ) {
                try {outTmp.delete(); }
                catch ( Exception e ) { /* ignoring the errors on cleanup */ }
            }
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        NetworkParametersAnneBase.GFLOG("DEBUGGING GHOST FILE SERVLET, doPost");
        System.out.println("DEBUGGING GHOST FILE SERVLET, doPost");
        
        // Path info is null when the bare /ghostfile URL is posted to. Normalising it to empty
        // lets the startsWith check run without a null test.
        String path = request.getPathInfo();
        if (path == null) path = "";
        if ( path.startsWith("/reencode") ) {
            // security: only allow local administrative access (localhost)
            String remote = request.getRemoteAddr();
            // The remote address is compared as literal text against IPv4 loopback and both common
            // spellings of IPv6 loopback. Any other address gets 403 before handleReencode is
            // called.
            if ( !"127.0.0.1".equals(remote) && !"::1".equals(remote) && !"0:0:0:0:0:0:0:1".equals(remote) ) {
                // allow only local host
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("application/json");
                response.getWriter().write("{\"status\":\"bad\",\"message\":\"localhost only\"}");
                return;
            }
            handleReencode(request, response);
            return;
        }
        
        // X-GHOST-AUTHOR-TOKEN
        String authorToken = request.getHeader("X-GHOST-AUTHOR-TOKEN");
        if (authorToken != null && !authorToken.isEmpty()) {
            // parse json body (author_update_token /  request) 
            StringBuilder sb = new StringBuilder();
            // Body lines are joined without separators. JSON stays valid because newlines between
            // tokens carry no meaning.
            try (BufferedReader reader = request.getReader()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            
            JsonObject requestJson = JsonParser.parseString(sb.toString()).getAsJsonObject();
            // Only total_ants is tested for absence. The other fields are read with
            // get(...).getAsString() directly, so a body lacking any of them throws out of doPost.
            String fileNidLongstr = requestJson.get("file_nid").getAsString();
            String authorSig = requestJson.get("author_sig").getAsString();
            String authorNid = requestJson.get("author_nid").getAsString();
            String authorPubkey = requestJson.get("author_pubkey").getAsString();
            
            int totalAnts = 0;
            if ( requestJson.get("total_ants") != null )
                totalAnts = requestJson.get("total_ants").getAsInt();
            
            String token_type = requestJson.get("token_type").getAsString();
            String desired_ep = requestJson.get("desired_ep").getAsString();
            
            
            // Both download token types must name this servlet as their endpoint, or the request
            // is rejected with a bad response. Any other token_type skips this check.
            if ( token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTFILE_ANTS_DL.getLabel())  ) {
                if ( !desired_ep.equals("ghostFileServlet") ) {
                    NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: ghostfile-ants-dl must have desired_ep of ghostFileServlet");
                    ServletHelper.responseBAD(response, "ghostfile-ants-dl must have desired_ep of ghostFileServlet" );
                    return;
                } 
            } else if ( token_type.equals(GHOST_TOKEN.GT_TYPE.GHOSTFILE_DL.getLabel()) ) {
                if ( !desired_ep.equals("ghostFileServlet") ) {
                    NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: ghostfile-dl comes from the ghostFileServlet");
                    ServletHelper.responseBAD(response, "ghostfile-dl comes from the ghostFileServlet" );
                    return;
                }
            }
            
            
            // Verify the file exists and is local
            Long nid = Conversions.getSignedLong(fileNidLongstr);
            // Only the local data space is searched, so a file not stored on this node answers 404
            // before any signature work is done.
            AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
            if ( afile == null ) {
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: fiel not found nid:" + fileNidLongstr );
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
                return;
            } 
            
            // Verify author signature
            String messageToVerify = fileNidLongstr + "_author_access";
            Long authornidLong = afile.getAuthorNid();
            // The author nid stored on the record takes precedence. The author_nid from the
            // request is used only when the record has none, so a request cannot name a different
            // author for a file that already has one.
            if ( authornidLong == null ) authornidLong = Conversions.getSignedLong(authorNid); // handle new file in local storage
            boolean valid = NetworkParametersAnneBase.getInstance().verifyForNid(authorSig, messageToVerify, authornidLong);
            if (!valid) {
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Invalid author signature");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Invalid author signature");
                return;
            }
            
            // see if one exists, or create one and return it
            GHOST_TOKEN gtxx = GHOST_TOKEN.get_author_token(fileNidLongstr);
            if ( gtxx == null )
                gtxx = GHOST_TOKEN.add_author_token(desired_ep, fileNidLongstr, authorNid, authorPubkey, totalAnts);
                        
            JsonObject result = new JsonObject();
            // Failing to get a token still returns HTTP 200, with status "bad" in the JSON body.
            if ( gtxx == null ) {
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: was not able to acquire an author token." );
                result.addProperty("status", "bad");
                result.addProperty("message", "was not able to acquire an author token."); 
                response.setContentType("application/json");
                response.getWriter().write(result.toString());
                return;
            }
            
            result.addProperty("status", "good");
            // The token's JSON form goes back under "token" for the author to hand out to
            // downloaders.
            result.add("token", gtxx.getJO());
            
            // if ants, then create a list of the ants including their ivs and codecs.
            if ( totalAnts > 0 )
                gtxx.getAntsIvsCodecs(result);
            
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
            return;
        }
        
        // GET HEADERs
        String ghostToken = request.getHeader("X-GHOST-TOKEN");
        String ghostSig = request.getHeader("X-GHOST-SIG");
        String requestorNid = request.getHeader("X-REQUESTOR-NID");
        
        // Basic header validation
        if (ghostToken == null || ghostSig == null || requestorNid == null) {
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Missing GHOST TOKEN authentication headers.");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Missing GHOST TOKEN authentication headers");
            return;
        }
        
        
        String pathInfo = request.getPathInfo(); 

        if (pathInfo == null || pathInfo.length() < 2) {
            if (pathInfo != null)
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Invalid path " + pathInfo);
            else
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Invalid path");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
            return;
        }
        
        // The leading slash is dropped before splitting. For example, "/123/ants/4/confirm"
        // becomes ["123","ants","4","confirm"], which sets bAntConfirmation; segments after the
        // fourth are ignored.
        String[] pathParts = pathInfo.substring(1).split("/");
        boolean bAntConfirmation =  pathParts.length >= 4 && 
                                    "ants".equals(pathParts[1]) && 
                                    "confirm".equals(pathParts[3]);
        
        if ( bAntConfirmation ) {
            String gnidLongstr = pathParts[0];
            // The index segment must be an integer. A non-numeric value makes parseInt throw out
            // of doPost.
            int antIndex = Integer.parseInt(pathParts[2]);

            // Validate token for this specific ant
            GHOST_TOKEN gt = GHOST_TOKEN.confirmAllAntsDownloaded(ghostToken, "ghostFileServlet", requestorNid, gnidLongstr, ghostSig, antIndex);

            if (gt == null) {
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: invalid confirmation");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "invalid confirmation");
                return;
            }
            
            // Mark cable message as read if present
            String cableMsgId = request.getHeader("X-CABLE-MSG-ID");
            if (cableMsgId != null) {
                try {
                    String sender_nid = ANNE.getGhostM().markMessageAsRead(cableMsgId, requestorNid);
                    try {
                        // The message id must parse as a long for the sender to be notified. If it
                        // does not, only the notification is skipped, after the message has
                        // already been marked read.
                        long cable_msg_id = Long.parseLong(cableMsgId);
                        GhostNetHandlers.notifySender(requestorNid, sender_nid, cable_msg_id, "READ");
                    } catch ( Exception e2 ) {
                        NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: error notifysender (markingMessageAsRead)");
                        e2.printStackTrace();
                    }
                    
                } catch ( Exception e ) {
                    NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: error markingMessageAsRead");
                    e.printStackTrace();
                }
            } else {
                // probable author request.
                System.out.println("no X_CABLE-MSG-ID to mark as read");
            }
            
            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);
            // On success the JSON echoes the confirmed ant index, e.g. {"status":"confirmed",
            // "antIndex":4}.
            response.getWriter().write("{\"status\":\"confirmed\", \"antIndex\":" + antIndex + "}");

        } else {
            // Any other POST path that reaches here, such as a two-segment path, is answered with
            // 400.
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Invalid POST request");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid POST request");
            return;
        }
    }
    
    
    /**
     * Serves the thumbnail for a ghost file.
     * May generate on-the-fly if original exists for image ghosts.
     * Requires ghostnet_json for auth + access check.
     * On success: image/png
     * Errors: JSON (no_file, no_thumb) or 400/401/403/404
     */
    private void handleThumb(HttpServletRequest request, HttpServletResponse response, String nidLongstr) 
        throws IOException {
        
        // Thumbnail auth comes from a ghostnet_json request parameter, not the ghost-token
        // headers. Its JSON must contain whatever GhostNetHandlers.handleAuth needs.
        String ghostnetJsonStr = request.getParameter("ghostnet_json");
        if (ghostnetJsonStr == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing ghostnet_json");
            return;
        }

        JsonObject json = JsonParser.parseString(ghostnetJsonStr).getAsJsonObject();
        JsonElement authRez = GhostNetHandlers.handleAuth(json);
        // handleAuth's result is read as an object with a boolean "success" and, on success, a
        // "user_nid" string.
        if (!((JsonObject)authRez).get("success").getAsBoolean()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Auth failed");
            return;
        }
        Long user_nid = Conversions.getSignedLong(((JsonObject)authRez).get("user_nid").getAsString());

        // The prefix check runs after authentication, so an unauthenticated caller gets 401 before
        // any 400 for a non-ghost nid.
        if (!nidLongstr.startsWith("99999")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a ghost nid");
            return;
        }
        Long thumb_nid = Conversions.getSignedLong(nidLongstr);
        AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(thumb_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
        // A missing record is reported as 200 with status "no_file", so the web client tells the
        // cases apart by the body's status field.
        if (afile == null) {
            /* not found — return no_file */
            response.setStatus(HttpServletResponse.SC_OK); // HACKALERT for web app handling
            response.setContentType("application/json");
            response.getWriter().write("{\"status\":\"no_file\"}");
            return;
        }
        // Access is checked per authenticated user nid, not per ghost token.
        if (!afile.hasGhostAccess(user_nid)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "No access");
            return;
        }

        Path folderPath = a2aFileHelper.getLocalOnlyFolder(thumb_nid);
        if (folderPath == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No folder");
            return;
        }

        // The thumbnail lives beside the file in its local folder as "<nid>_thumb.png", e.g.
        // "999991234_thumb.png".
        File thumbFile = new File(folderPath.toFile(), nidLongstr + "_thumb.png");
        if (!thumbFile.exists()) {
            // Attempt generation if original is image (unencrypted)
            String ext = afile.getExt();
            // Records with extension "enc" or "anted", in any letter case, are treated as
            // encrypted and never get a thumbnail generated here.
            boolean isEncrypted = "enc".equalsIgnoreCase(ext) || "anted".equalsIgnoreCase(ext);
            if (!isEncrypted) {
                String mime = afile.getMimetypeString();
                if (mime != null && mime.startsWith("image/")) {
                    // The original image is expected at "<nid>.<ext>" in the same folder, e.g.
                    // "999991234.jpg".
                    Path imagePath = folderPath.resolve(nidLongstr + "." + ext);
                    if (Files.exists(imagePath)) {
                        try {
                            // A generated thumbnail stays on disk, so later requests serve it
                            // without regenerating. A failure is only logged, and the check below
                            // then reports no_thumb.
                            ImgTools.makeThumbFromExisting(imagePath.toFile(), thumbFile.toPath(), 120);
                        } catch (Exception e) {
                            logger.warn("thumb gen failed {}", nidLongstr, e);
                        }
                    }
                }
            }
        }

        // This second existence check covers every path: encrypted, not an image, original
        // missing, or generation failed.
        if (!thumbFile.exists()) {
            /* no thumb (encrypted, not an image, or gen failed) */
            response.setStatus(HttpServletResponse.SC_OK); // HACKALERT for web app handling
            response.setContentType("application/json");
            response.getWriter().write("{\"status\":\"no_thumb\"}");
            return;
        }

        // Exists (original or just-generated) — serve it
        response.setContentType("image/png");
        response.setContentLengthLong(thumbFile.length());
        // Thumbnails may be cached publicly for an hour (3600 seconds).
        response.setHeader("Cache-Control", "public, max-age=3600"); // short cache

        try (FileInputStream inStream = new FileInputStream(thumbFile);
             OutputStream outStream = response.getOutputStream()) {
            // The thumbnail is copied in 8 KB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, n);
            }
            outStream.flush();
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        NetworkParametersAnneBase.GFLOG("DEBUGGING GHOST FILE SERVLET, doGet");
        System.out.println("DEBUGGING GHOST FILE SERVLET, doGET");
        
        // check for thumb
        String pathInfoThumb = request.getPathInfo();
        if (pathInfoThumb != null) {
            String[] parts = pathInfoThumb.substring(1).split("/");
            if (parts.length == 2 && "thumb".equals(parts[0])) {
                handleThumb(request, response, parts[1]);
                return;
            }
        }
        
        // Get the Ghost Token and signature from the headers
        String ghostToken = request.getHeader("X-GHOST-TOKEN");
        String ghostSig = request.getHeader("X-GHOST-SIG");
        String requestorNid = request.getHeader("X-REQUESTOR-NID");

        // This optional header is the last ant index the client received. It is passed to
        // validateAntDownload so the token can track progress.
        String last_successful_ant_index  = request.getHeader("X-LAST-SUCCESSFUL-ANT-INDEX");
        
        // Basic header validation
        if (ghostToken == null || ghostSig == null || requestorNid == null) {
            ArrayList<String> missings = new ArrayList<>();
            if ( ghostToken == null ) missings.add("ghostToken");
            if ( ghostSig == null ) missings.add("ghostSig");
            if ( requestorNid == null ) missings.add("requestorNid");
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Missing GHOST TOKEN authentication headers " + missings.toString() );
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing GHOST TOKEN authentication headers");
            return;
        }
        
        
        String pathInfo = request.getPathInfo();
        // For "/123/pdf:2048:abc" this gives ["123","pdf:2048:abc"], and for "/123/ants/4" it
        // gives ["123","ants","4"].
        String[] pathParts = pathInfo.substring(1).split("/");
        
        if (pathParts.length < 2) {
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: partsPath wrong length! " + pathParts.length + " " + pathParts.toString() );
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Format: /ghostfile/{gnid}/{ext:size:finger}");
            return;
        }
        
        String gnidLongstr = pathParts[0];
        Long gnid = Conversions.getSignedLong(gnidLongstr);
        
        // Check if this is an ant file request
        Boolean isAntRequest = false;
      
        // Three segments count only when the middle one is "ants". Two segments mean a whole-file
        // request, and any other shape is a 400.
        if (pathParts.length == 3 && "ants".equals(pathParts[1])) {   // pathParts looks like {fileNid}/ants/{antIndex}
            isAntRequest = true;
        } else if (pathParts.length == 2) { // pathParts looks like {fileNid}/{extsizefin}
            // It's a main file request
        } else {
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD ::  partsPath wrong length! " + pathParts.length + " " + pathParts.toString() );
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Format: /ghostfile/{gnid}/{ext:size:finger} or /ghostfile/{gnid}/ants/{index}");
            return;
        }
        
        Boolean finalAntComplete = false;
        Boolean valid = false;
        File theFile = null;
        AnneFileNDE afile = null;
        
        if (isAntRequest) {
            // This is an ant request: /ghostfile/{fileNid}/ants/{antIndex}
            int antIndex = Integer.parseInt(pathParts[2]);
            // Without the header the last successful index is -1. A non-numeric header value makes
            // parseInt throw.
            Integer ls_antIndex = -1;
            if ( last_successful_ant_index != null )
                ls_antIndex = Integer.parseInt(last_successful_ant_index);
            
            // A non-null token means this requestor may fetch this ant index of this file, given
            // the last successful index. Null leaves valid false, which leads to 401 below.
            GHOST_TOKEN gt = GHOST_TOKEN.validateAntDownload(
                ghostToken,
                "ghostFileServlet",
                requestorNid,
                gnidLongstr,
                ghostSig,
                antIndex,
                ls_antIndex
            );
            
            if ( gt != null ) {
                valid = true;
                
                // The file record is cached on the token. getAndSetAFR loads it by nid and stores
                // it for later ant requests on the same token.
                afile = null;
                if ( gt.getAFR() != null )
                    afile = gt.getAFR();
                else
                    afile = gt.getAndSetAFR(gnidLongstr);
                
                if ( afile == null ) {
                    // we must have file
                    System.out.println("prloblem!");
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
                    return;
                }
                
                // the ant file ant_<fileNid>_<index>.enc lives in a <fileNid>_ants folder
                // beside the neuron file returned by afile.getPath()

                String neuronPath = afile.getPath();
                // Ant chunks sit in a sibling folder of the main file. If getPath returns D/f, ant
                // 4 of file 123 is read from D/123_ants/ant_123_4.enc.
                File neuronDir = new File(neuronPath).getParentFile();
                File antsDir = new File(neuronDir, gnidLongstr + "_ants");
                String antFilename = "ant_" + gnidLongstr + "_" + antIndex + ".enc";
                theFile = new File(antsDir, antFilename);

                if (!theFile.exists()) {
                    NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: file not found on disk " + antsDir.toString() + " file:"+antFilename );
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found on disk");
                    return;
                }
                
                // bCOMPLETED is set by the token itself. Only then is access recorded and the
                // cable message allowed to be marked read below.
                if ( gt.bCOMPLETED ){
                    finalAntComplete = true;
                    LOCALRELONHELPER.addAccessedBy(afile, afile.getNid(), requestorNid, ANNE.getHeight()); 
                }
            } else {
                // NOT VALID NO TOKEN
                System.out.println("not valid.");
            }

        } else {
            // This is a main file request: /ghostfile/{fileNid}/{extsizefinger}
            String extsizefinger = pathParts[1];
            String ext = null;
            String finger = null;
            
            String[] parts = null;
            // The segment is split on ":", and the middle (size) field is never used.
            // "pdf:2048:abc" gives ext "pdf" and finger "abc", "pdf" or "pdf:2048" give ext only,
            // and "::" or empty leave both null.
            if ( extsizefinger != null && extsizefinger.length() > 0 && !extsizefinger.equals("::") ) {
                parts = extsizefinger.split(":");
                if ( parts != null && parts.length > 0 ) ext = parts[0];
                if ( parts != null && parts.length == 3 ) finger = parts[2];
            }
            
            // Validate the Ghost Token - does not have to match finger
            valid = GHOST_TOKEN.validateToken(
                    ghostToken,
                    GHOST_TOKEN.GT_TYPE.GHOSTFILE_DL, 
                    "ghostFileServlet",
                    requestorNid,
                    gnidLongstr,
                    ghostSig
            );
              
            // An invalid token falls through to the shared check after both branches, which
            // answers 401.
            if ( !valid ) {
                // rejected below by the common token check
            } else {
                
                afile = AnneFiles.getInstance().getFileRecord(gnid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

                if ( afile == null ) {
                    NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Ghost file not found: " + gnid );
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Ghost file not found: " + gnid);
                    return;
                } else {
                    if ( finger != null && finger.length() > 0 ) {
                        // A finger mismatch answers 404, just like a missing file, so the client
                        // cannot tell the file exists with other content.
                        if ( !afile.getFinger().equals(finger) ) {
                            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: finger mismatch");
                            response.sendError(HttpServletResponse.SC_NOT_FOUND, "finger mismatch");
                            return;
                        }
                    } else {
                        logger.warn("(GhostFileServlet) WE DID NOT VALIDATE THE FINGER FOR THIS FILE AS IT WAS NOT PROVIDED BY THE REQUEST");
                    }
                    
                    // ext may be null here when the path segment was empty or "::".
                    String filePath = afile.getPath(ext);
                    theFile = new File(filePath);
                    
                    if (!theFile.exists()) {
                        NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: "+filePath+" not found on disk" );
                        response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found on disk");
                        return;
                    }
                    // Whole-file downloads are recorded as accessed only on testnet. Ant downloads
                    // are recorded on completion in every mode.
                    if ( ANNE.isTestnet() )
                        LOCALRELONHELPER.addAccessedBy(afile, afile.getNid(), requestorNid, ANNE.getHeight()); 
                }
            }
        }
        
        // This is the single rejection point for both routes. theFile and afile are non-null only
        // once this passes.
        if (!valid) {
            NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: Invalid or expired GHOST TOKEN");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid or expired GHOST TOKEN");
            return;
        }
        
        response.setContentType("application/octet-stream");
   
        response.setHeader("X-File-NID", gnidLongstr);

        // Ant files and any path ending ".enc" are flagged encrypted and sent without metadata.
        // Plaintext files also get extension, MIME type and, when positive, size headers from the
        // record.
        if ( isAntRequest || theFile.getPath().endsWith(".enc") ) {
            response.setHeader("X-Encrypted", "" + true);
        } else {
            response.setHeader("X-Encrypted", "" + false);

            if ( afile.getExt() != null)
                response.setHeader("X-File-Ext", afile.getExt() );
            if ( afile.getMimetypeString() != null)
                response.setHeader("X-Mime-Type", afile.getMimetypeString() );
            if ( afile.getSize() > 0)
                response.setHeader("X-filesize", afile.getSize() + "" );
        }
        
        // This is the whole file's length. serveRangeRequest replaces it with the range length for
        // partial responses.
        response.setContentLengthLong(theFile.length());
        
        response.setHeader("Accept-Ranges", "bytes");
        String rangeHeader = request.getHeader("Range");
        
        // Only "bytes=" ranges are honoured. Any other Range value gets the full file with 200.
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // --- Stream the segment ---
            serveRangeRequest(theFile, response, rangeHeader);
            // Range responses return here, so the served log and cable-message marking happen only
            // for full-file responses.
            return;
        } else {
            // --- Stream the whole file ---
            try (FileInputStream inStream = new FileInputStream(theFile);
                 OutputStream outStream = response.getOutputStream()) {
                byte[] buffer = new byte[65536];
                int bytesRead;
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
                outStream.flush();
            }
        }
        CDEBUG.printf3(CDEBUG.GREEN, "(GhostFileServlet) Served", CDEBUG.YELLOW, gnidLongstr, CDEBUG.WHITE, requestorNid );
        NetworkParametersAnneBase.GFLOG("(GhostFileServlet) "+ gnidLongstr+" Served to requestor:" + requestorNid);
        
        // Mark cable message as read if present
        String cableMsgId = request.getHeader("X-CABLE-MSG-ID");
        // A message is marked read after a whole-file download, or after an ant download that
        // completed the file. Intermediate ants with a message id fall to the else branch.
        if ( (cableMsgId != null && !isAntRequest ) || ( cableMsgId != null && isAntRequest && finalAntComplete ) ) {
            try {
                String sender_nid = ANNE.getGhostM().markMessageAsRead(cableMsgId, requestorNid);
               
                // A null sender nid skips notification. A message id that is not a long is logged,
                // with the read mark already applied.
                if ( sender_nid != null ) {
                    try {
                        long cable_msg_id = Long.parseLong(cableMsgId);
                        GhostNetHandlers.notifySender(requestorNid, sender_nid, cable_msg_id, "READ");
                    } catch ( Exception e2 ) {
                        NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: notifySender catch error");
                        e2.printStackTrace();
                    }
                    
                }
            } catch ( Exception e ) {
                NetworkParametersAnneBase.GFLOG("ghostfile servlet BAD :: markMessageAsRead catch error");
                e.printStackTrace();
            }
        } else {
            // probable author request.
            System.out.println("no X_CABLE-MSG-ID to mark as read");
        }
    }
    
    
    
    
    /**
     * Helper to serve a specific byte range of a file.
     */
    private void serveRangeRequest(File file, HttpServletResponse response, String rangeHeader) throws IOException {
        long fileLength = file.length();
        // Only the first range is used. "bytes=100-199" gives start 100 and end 199, and
        // "bytes=100-" keeps end at fileLength - 1.
        String rangeValue = rangeHeader.substring("bytes=".length());
        long start = 0;
        long end = fileLength - 1;

        if (rangeValue.contains("-")) {
            String[] ranges = rangeValue.split("-");
            start = Long.parseLong(ranges[0]);
            if (ranges.length > 1 && !ranges[1].isEmpty()) {
                end = Long.parseLong(ranges[1]);
            }
        }
        if (end > fileLength - 1) end = fileLength - 1;
        if (start > end) {
            response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            response.setHeader("Content-Range", "bytes */" + fileLength);
            response.setContentLengthLong(0);
            return;
        }

        // The range is inclusive. For a 1000-byte file and "bytes=100-", this sends Content-Range
        // "bytes 100-999/1000" with length 900.
        long contentLength = (end - start) + 1;

        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206
        response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
        response.setContentLengthLong(contentLength);

        try (FileInputStream inStream = new FileInputStream(file)) {
            // skip positions the stream at start. The remaining counter limits reads so no byte
            // past end is sent, and the loop also stops at end of file.
            inStream.skip(start);
            byte[] buffer = new byte[65536];
            int bytesRead;
            long remaining = contentLength;
            OutputStream outStream = response.getOutputStream();

            // Each read asks for at most the smaller of 64 KB and the bytes still owed, so the
            // last chunk is cut exactly at end.
            while (remaining > 0 && (bytesRead = inStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                outStream.write(buffer, 0, bytesRead);
                remaining -= bytesRead;
            }
            outStream.flush();
        }
    }
    
}
