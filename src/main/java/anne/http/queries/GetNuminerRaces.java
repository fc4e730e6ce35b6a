/*
 * The NuMiner races, newest first, up to limit, each as it stands now (NuMinerRace.getJSON).
 */
package anne.http.queries;

import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.jooq.impl.DSL;

// call example:
// http://127.0.0.1:7876/api?requestType=getNuminerRaces&limit=10
public final class GetNuminerRaces extends APIServlet.JsonRequestHandler {

  public GetNuminerRaces() {
    super(new APITag[] {APITag.HYPERGRAPH, APITag.MINING}, "limit");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    return NuminerQueries.races(DSL.trueCondition(), HypergraphQueries.limit(req));
  }
}
