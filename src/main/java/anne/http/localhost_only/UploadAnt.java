/*
 * Receives one encrypted chunk ("ant") of a file from a localhost client, authorised by a ghost
 * token session, stores it beside the file's neuron record and records it in a JSON .antor_ghost
 * manifest. Each request is checked in order: local origin, three required headers, a live upload
 * session for the token, a multipart body, the ant index, a duplicate index and the token
 * signature. After the chunk is written and its MD5 recorded, the session is marked. Once the
 * received count equals the session total, the neuron is finalized and that result is returned
 * instead of the progress object.
 */
package anne.http.localhost_only;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.GHOSTNET.GHOST_TOKEN;
import anne.gui.RelonDataEntry;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class UploadAnt extends APIServlet.JsonRequestHandler {

  private static final Object MANIFEST_LOCK = new Object();

  public UploadAnt() {
    super(new APITag[]{APITag.HYPERGRAPH, APITag.A2A, APITag.FILES, APITag.LOCALHOST_ONLY});
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    if (!LOCALHOSTONLY.isLocalRequest(req)) {
      return JSON.bad("Localhost only");
    }

    try {
      // ========== 1. VALIDATE HEADERS ==========
      String xGHOSTTOKEN = req.getHeader("X-GHOST-TOKEN");
      if (xGHOSTTOKEN == null || xGHOSTTOKEN.isEmpty()) {
        return JSON.bad("Missing X-GHOST-TOKEN header");
      }

      String xGHOSTSIG = req.getHeader("X-GHOST-SIG");
      if (xGHOSTSIG == null || xGHOSTSIG.isEmpty()) {
        return JSON.bad("Missing X-GHOST-SIG header");
      }

      String xREQUESTOR = req.getHeader("X-REQUESTOR-NID");
      if (xREQUESTOR == null || xREQUESTOR.isEmpty()) {
        return JSON.bad("Missing X-REQUESTOR-NID header");
      }

      // ========== 2. GET ANT SESSION FROM TOKEN ==========
      GHOST_TOKEN.AntUploadSession antsession = GHOST_TOKEN.getAntUploadSession(xGHOSTTOKEN);
      if (antsession == null) {
        return JSON.bad("Invalid or expired ant token");
      }

      // ========== 3. PROCESS MULTIPART UPLOAD ==========
      if (!ServletFileUpload.isMultipartContent(req)) {
        return JSON.bad("Multipart required");
      }

      // Upload parts go through a disk-backed factory in the JVM temp directory, so large chunks
      // need not sit wholly in memory.
      DiskFileItemFactory factory = new DiskFileItemFactory();
      factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
      ServletFileUpload upload = new ServletFileUpload(factory);

      List<FileItem> items = upload.parseRequest(req);

      int antIndex = -1;
      String antHash = null;
      FileItem filePart = null;
      String iv=null;

      // Form fields set the index, client hash and IV, and unknown field names are ignored. Any
      // file part supplies the content stream; if several are sent, the last one wins. A
      // non-numeric antIndex throws and ends in the generic upload error below.
      for (FileItem item : items) {
        if (item.isFormField()) {
          String fieldName = item.getFieldName();
          String fieldValue = item.getString("UTF-8");
          switch (fieldName) {
            case "antIndex": antIndex = Integer.parseInt(fieldValue); break;
            case "antHash": antHash = fieldValue; break;
            case "iv": iv=fieldValue; break;
          }
        } else {
          filePart = item;
        }
      }

      if (antIndex < 0) {
        return JSON.bad("Missing antIndex");
      }

      // check if already received
      if (antsession.received_ants.contains(antIndex)) {
        // Reached when the session's received set already holds this index, so a resent ant is
        // rejected before signature validation or any disk write.
        return JSON.bad("Ant already uploaded: " + antIndex);
      }

      Long file_nid = Conversions.getSignedLong(antsession.file_nid_longstr);

      // Validation returns null on success; any non-null object is an error reply passed straight
      // back to the client.
      JsonObject validateTokenJO = GHOST_TOKEN.validateGhostTokenAnt(xGHOSTTOKEN, xGHOSTSIG, antIndex, xREQUESTOR);
      if(validateTokenJO!=null){
        return validateTokenJO;
      }

      // ========== 4. SAVE ANT FILE TO DISK ==========
      // Find the neuron path
      AnneFileNDE afr = AnneFiles.getInstance().getFileRecord(file_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
      if (afr == null) {
        return JSON.bad("Neuron not found: " + antsession.file_nid_longstr);
      }

      String neuronPath = afr.getPath();
      File neuronDir = new File(neuronPath).getParentFile();
      File antsDir = new File(neuronDir, antsession.file_nid_longstr + "_ants");
      antsDir.mkdirs();

      // Chunks live in a sibling directory named after the file nid. For example, file nid 123 and
      // index 4 give 123_ants/ant_123_4.enc next to the neuron. An existing chunk file with the
      // same name is overwritten.
      String antFilename = "ant_" + antsession.file_nid_longstr + "_" + antIndex + ".enc";
      File antFile = new File(antsDir, antFilename);
      try (InputStream fileContent = filePart.getInputStream()) {
        Files.copy(fileContent, antFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }

      // Calculate MD5 hash of saved file
      String actualHash = calculateFileHash(antFile);

      // ========== 5. UPDATE .antor_ghost FILE ==========
      File ghostFile = new File(neuronDir, antsession.file_nid_longstr + ".antor_ghost");
      // The manifest must already exist next to the neuron and parse as a JSON object holding an
      // ants array; otherwise the exception becomes an upload error reply.
      synchronized (MANIFEST_LOCK) {
      JsonObject ghostData;
      try (FileReader reader = new FileReader(ghostFile)) {
        ghostData = (JsonObject) JsonParser.parseReader(reader);
      }

      JsonArray antsArray = ghostData.getAsJsonArray("ants");

      // Add this ant to the array
      JsonObject antObj = new JsonObject();
      antObj.addProperty("a", antIndex);
      antObj.addProperty("hash", actualHash);
      antObj.addProperty("iv", iv);
      if(antHash!=null) {
        antObj.addProperty("client_hash", antHash);
      }

      // Mark if this is the last ant
      if (antIndex == antsession.total_ants - 1) {
        // The last ant is the one at index total_ants minus one. With 5 ants, index 4 is flagged,
        // whatever order the ants arrive in.
        antObj.addProperty("last_ant", true);
      }
      antsArray.add(antObj);

      // update total size
      Long currentSize = 0L;
      // The running encrypted size adds this chunk's bytes to any stored total; 1000 stored plus a
      // 250-byte chunk gives 1250. A missing key starts from zero.
      if(ghostData.get("total_encrypted_size")!=null){
        currentSize = ghostData.get("total_encrypted_size").getAsLong();
      }
      ghostData.addProperty("total_encrypted_size", currentSize + antFile.length());

      // set ants path
      ghostData.addProperty("ants_path", antsession.file_nid_longstr + "_ants/");

      // write back
      try (FileWriter writer = new FileWriter(ghostFile)) {
        writer.write(ghostData.toString());
      }
      }

      // mark as received
      GHOST_TOKEN.markAntUploadReceived(xGHOSTTOKEN, antIndex);

      // The progress reply uses session counters read after markAntUploadReceived, and the same
      // received_count decides below whether finalization runs.
      JsonObject result = new JsonObject();
      // upload status
      result.addProperty("last_status", "ant_received");
      result.addProperty("last_antIndex", antIndex);
      result.addProperty("receivedCount", antsession.received_count);
      result.addProperty("totalAnts", antsession.total_ants);

      //not all ants here
      if (antsession.received_count != antsession.total_ants) {
        return result;
      }

      // ========== 6. ALL ANTS RECEIVED - FINALIZE ==========
      JsonObject finalResult = LOCALRELONHELPER.finalizeEncryptedNeuron(antsession.file_nid_longstr);


      finalResult.addProperty("complete", true);
      return finalResult;

    } catch (Exception e) {
      e.printStackTrace();
      return JSON.bad("Upload error: " + e.getMessage());
    }
  }

  // Helper method to calculate MD5 hash of a file
  private String calculateFileHash(File file) throws Exception {
    // Streams the saved chunk in 8192-byte blocks into an MD5 digest and renders the 16-byte
    // result as 32 lowercase hex characters, one %02x pair per byte.
    MessageDigest md = MessageDigest.getInstance("MD5");
    try (InputStream is = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = is.read(buffer)) != -1) {
        md.update(buffer, 0, read);
      }
    }
    byte[] digest = md.digest();
    StringBuilder sb = new StringBuilder();
    for (byte b : digest) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

}
