/*
 * Investigates a merge request, the merger collab opened under the request's txid: the collab and
 * the awareness votes cast on it, how the votes would settle it, and the state of the neuron to
 * merge and of the neuron it would merge into.
 */
package anne.http.queries;

import anne.db.tables.records.Collab3Record;
import anne.db.tables.records.NeuronsRecord;
import anne.http.APITag;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FreezeHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class Debug_investigateMerge extends APIServlet.JsonRequestHandler {

  public Debug_investigateMerge() {
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH }, "txid");
  }

  private static JsonObject neuronState(Long nid) {
    JsonObject jo = new JsonObject();
    jo.addProperty("nid", Conversions.getUnsignedString(nid));
    NeuronsRecord nr = nid == null ? null : DBHelper.getNeuron(nid);
    jo.addProperty("exists", nr != null);
    if (nr != null) {
      jo.addProperty("text", nr.getText());
      jo.addProperty("height", nr.getHeight());
      jo.addProperty("frozen", FreezeHelper.isFroze(nid));
    }
    return jo;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long txid = Conversions.getNid(req, "txid", true);
    Collab3Record c3 = Collab3Helper.getCollabByTXID(txid);
    if (c3 == null || !Lookups.isMerge(c3)) {
      return JsonHelper.makeFailResponse("no merge request under txid " + Conversions.getUnsignedString(txid));
    }
    JsonObject jsonResp = Lookups.collabWithVotes(c3);
    // settled as governship settles it: one side must lead by the quorum, DUPE votes count against
    int yes = c3.getVotesTrue() == null ? 0 : c3.getVotesTrue();
    int no = (c3.getVotesFalse() == null ? 0 : c3.getVotesFalse()) + (c3.getVotesDupe() == null ? 0 : c3.getVotesDupe());
    jsonResp.addProperty("quorum", Collab3Helper.QUORUM);
    jsonResp.addProperty("vote_lead", yes - no);
    jsonResp.addProperty("settles_as", yes - no >= Collab3Helper.QUORUM ? "accepted" : no - yes >= Collab3Helper.QUORUM ? "refused" : "open");
    jsonResp.add("merge_from", neuronState(c3.getFromNid()));
    if (Consts.isToA__Type(c3.getToType())) {
      jsonResp.add("merge_into", neuronState(c3.getToA()));
    }
    return jsonResp;
  }
}
