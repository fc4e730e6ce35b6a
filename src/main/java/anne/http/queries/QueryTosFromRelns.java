/*
 * The neurons a neuron points to through some relns: the neurons in the to of the relons from
 * from whose reln is one of relns, in the order of those relons (newest first), each once.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryTosFromRelns extends APIServlet.JsonRequestHandler {

  public QueryTosFromRelns() {
    super(new APITag[]{APITag.HYPERGRAPH}, "from", "relns");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long from = Conversions.getNid(req, "from", true);
    return JsonHelper.processNAPLEXes(HypergraphQueries.naplexes(HypergraphQueries.tos(HypergraphQueries.relons(
        HypergraphQueries.relns(HypergraphQueries.outs(Collections.singleton(from)), HypergraphQueries.nids(req, "relns", true), false)
        .and(NARR.TO_TYPE.eq(HypergraphQueries.TO_NID))))));
  }
}
