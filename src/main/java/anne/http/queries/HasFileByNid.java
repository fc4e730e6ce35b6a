/*
 * Tells whether this node holds the file of a file neuron of ANNE's worldview, with the file's
 * details. Ghost nids (the local 9s) are asked through getGhostNeuronOuts instead.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.gui.RelonDataEntry;
import anne.http.APIRFS;
import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=hasFileByNid&nid=12211248901951998978
public final class HasFileByNid extends APIServlet.JsonRequestHandler {
  public HasFileByNid() { super(new APITag[] {APITag.FILES}, "nid");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    String nidlongstr = Conversions.getUnsignedString(nid);
    if (NeuronDataEntry.isLocal9s(nid)) {
      return JSON.bad("a ghost nid, use getGhostNeuronOuts");
    }
    if (AnneFiles.getInstance() == null) {
      return JSON.bad("the file records are not loaded yet");
    }

    // A nid without relons is no file neuron; FileServlet refuses those the same way.
    AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(nid, true, RelonDataEntry.DATA_SPACE.ANNE);
    JsonObject jo = new JsonObject();
    if (afile == null || afile.getSuperRelonCnt() == 0) {
      jo.addProperty("status", "bad");
      jo.addProperty("hasit", false);
      jo.addProperty("hasFileData", false);
      jo.addProperty("nid_longstr", nidlongstr);
      return jo;
    }
    jo.addProperty("status", "good");
    jo.addProperty("hasit", true);
    jo.addProperty("hasFileData", afile.testFileData());
    jo.addProperty("nid_longstr", nidlongstr);
    jo.add(APIRFS.FILEJO_RESPONSE, afile.getJOForPublicExplore());
    return jo;
  }
}
