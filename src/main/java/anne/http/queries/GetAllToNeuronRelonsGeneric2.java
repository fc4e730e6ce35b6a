/*
 * As getAllToNeuronRelonsGeneric, the relons that point at one nid (narrowed by reln and type when
 * given), together with the naplex rows of the neurons they come from.
 */
package anne.http.queries;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;
import anne.utils.NeuronHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllToNeuronRelonsGeneric2&nid=7777777777000001019&reln=7777777777000001012
public final class GetAllToNeuronRelonsGeneric2 extends APIServlet.JsonRequestHandler {
  public GetAllToNeuronRelonsGeneric2() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "reln", "type");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    Collection<NarrRecord> ins = Lookups.narr(Lookups.relnAndType(Lookups.toIds(List.of(nid)), req));

    JsonObject jo = new JsonObject();
    jo.add("narr", JsonHelper.processRelons(ins));
    jo.add("naplex", JsonHelper.processNAPLEXes(NeuronHelper.getAssets(Lookups.fromNids(ins))));
    return jo;
  }
}
