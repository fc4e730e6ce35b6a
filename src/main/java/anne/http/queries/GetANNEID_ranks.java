/*
 * Where an identity stands: its counters and their ranks among all identities (the anne_ranks
 * view), with its ghost booty wins and rank, as ANNEIDHelper.getRanksForNid answers; do_extras
 * adds its image relons under extra_relons.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.ANNEIDHelper;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEID_ranks&nid=4446345770612095936&do_extras=true
public final class GetANNEID_ranks extends APIServlet.JsonRequestHandler {

  public GetANNEID_ranks() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "nid", "do_extras");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return ANNEIDHelper.getRanksForNid(nid, Boolean.parseBoolean(req.getParameter("do_extras")));
  }
}
