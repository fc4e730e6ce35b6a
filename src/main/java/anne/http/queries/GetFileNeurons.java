/*
 * The file neurons of ANNE's worldview (images, files, videos and audio owned by ANNE), each as
 * the public explore view of its file record.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getFileNeurons
public final class GetFileNeurons extends APIServlet.JsonRequestHandler {
  public GetFileNeurons() { super(new APITag[] {APITag.FILES});  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    AnneFiles af = AnneFiles.getInstance();
    if (af == null) {
      return JSON.bad("the file records are not loaded yet");
    }
    JsonArray files = new JsonArray();
    for (AnneFileNDE afile : af.getA2AFileNids()) {
      files.add(afile.getJOForPublicExplore());
    }
    JsonObject jo = JSON.good();
    jo.add("files", files);
    jo.addProperty("count", files.size());
    return jo;
  }
}
