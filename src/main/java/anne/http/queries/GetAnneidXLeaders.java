/*
 * Every ANNEID leaderboard at once: the top limit identities of each stat (solo, share,
 * sp_neurons, sp_relons, did_annex, got_annexed, then ghost_booty) in one result array, each entry
 * tagged with its anneidstat, as ANNEIDHelper.getANNEIDstat_all builds it.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.ANNEIDHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAnneidXLeaders&limit=10
public final class GetAnneidXLeaders extends APIServlet.JsonRequestHandler {

  public GetAnneidXLeaders() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.ACCOUNTS}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    return AnneidQueries.results(ANNEIDHelper.getANNEIDstat_all(HypergraphQueries.limit(req)));
  }
}
