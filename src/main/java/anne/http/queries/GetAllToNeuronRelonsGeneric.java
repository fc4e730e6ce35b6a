/*
 * The relons that point at one nid (its ins), narrowed to one reln and one relon type when those
 * are given.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllToNeuronRelonsGeneric&nid=7777777777000001019&reln=7777777777000001012
public final class GetAllToNeuronRelonsGeneric extends APIServlet.JsonRequestHandler {
  public GetAllToNeuronRelonsGeneric() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "reln", "type");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(Lookups.narr(Lookups.relnAndType(Lookups.toIds(List.of(nid)), req)));
  }
}
