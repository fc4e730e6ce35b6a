/*
 * The relons from one nid, narrowed to one reln and one relon type when those are given.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllFromNeuronRelonsGeneric&nid=12211248901951998978&reln=7777777777000001054&type=1
public final class GetAllFromNeuronRelonsGeneric extends APIServlet.JsonRequestHandler {
  public GetAllFromNeuronRelonsGeneric() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "reln", "type");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(Lookups.narr(Lookups.relnAndType(NARR.FROM_NID.eq(nid), req)));
  }
}
