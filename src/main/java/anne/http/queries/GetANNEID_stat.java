/*
 * One ANNEID leaderboard: the identities with the most of anneidstat (solo, share, sp_neurons,
 * sp_relons, did_annex, got_annexed or ghost_booty), up to limit, as ANNEIDHelper.getANNEIDstat
 * ranks them; another name answers status bad.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.ANNEIDHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getANNEID_stat&anneidstat=did_annex&limit=10
public final class GetANNEID_stat extends APIServlet.JsonRequestHandler {

  public GetANNEID_stat() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "anneidstat", "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String anneidstat = ParameterParser.getString(req, "anneidstat", true);
    return ANNEIDHelper.getANNEIDstat(anneidstat, HypergraphQueries.limit(req));
  }
}
