/*
 * The parts of a location: the relons by which a location is a constituent, or a historic
 * constituent, of the location nid (as MakeGlobalLocationTx links a new location to its parent),
 * each carrying the part's name. Newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryForLocationParts extends APIServlet.JsonRequestHandler {

  public QueryForLocationParts() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.ins(Collections.singleton(nid))
        .and(NARR.RELN.in(Consts.NID_CONSTITUENT_OF, Consts.NID_HISTORIC_CONSTITUENT_OF))));
  }
}
