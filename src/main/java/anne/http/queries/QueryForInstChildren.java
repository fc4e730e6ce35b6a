/*
 * The instances of a class: the be relons (type 1, reln inst) whose to is the class nid, each
 * carrying its instance's name. Newest first.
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

public final class QueryForInstChildren extends APIServlet.JsonRequestHandler {

  public QueryForInstChildren() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.relons(HypergraphQueries.ins(Collections.singleton(nid))
        .and(NARR.TYPE.eq((byte) 1)).and(NARR.RELN.eq(Consts.NID_INST))));
  }
}
