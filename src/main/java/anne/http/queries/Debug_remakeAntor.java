/*
 * Remakes the ANTOR of a file this node holds: the file of neuron "nid" is cut into ants again
 * (512 KB, the size the node requests) and its .antor manifest is written anew beside it, the old
 * one removed first.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.ANTOR.ANTORHELPER;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public final class Debug_remakeAntor extends APIServlet.JsonRequestHandler {
  private static final int ANT_SIZE_KB = 512;

  public Debug_remakeAntor() {
    super(new APITag[] { APITag.DEBUG, APITag.ANTOR }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    String nidlongstring = Conversions.getUnsignedString(nid);
    AnneFileNDE afile = new AnneFileNDE(nid);
    afile.loadData();
    String pathStr = afile.getPath();
    if (pathStr == null || !Files.exists(Paths.get(pathStr))) {
      return JsonHelper.makeFailResponse("this annode holds no file for nid " + nidlongstring);
    }
    Path file = Paths.get(pathStr);
    Path folder = file.getParent();
    Path antor = folder.resolve(nidlongstring + "_" + ANT_SIZE_KB + ".antor");
    Boolean made;
    long fileSize;
    try {
      byte[] data = Files.readAllBytes(file);
      fileSize = data.length;
      Files.deleteIfExists(antor);
      made = ANTORHELPER.makeANTOR_fileOnDisk(fileSize, Base64.getEncoder().encodeToString(data), folder, nidlongstring, ANT_SIZE_KB, ANNE.VERSION.toString());
    } catch (IOException e) {
      return JsonHelper.makeFailResponse("could not remake the antor of " + nidlongstring + ": " + e.getMessage());
    }
    if (!Boolean.TRUE.equals(made)) {
      return JsonHelper.makeFailResponse("the antor of " + nidlongstring + " was not written");
    }
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("status", "good");
    jsonResp.addProperty("nid", nidlongstring);
    jsonResp.addProperty("file_size", fileSize);
    jsonResp.addProperty("antor", antor.toString());
    return jsonResp;
  }
}
