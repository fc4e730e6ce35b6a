/*
 * Finds neurons of a class by their name: those whose text contains text (case ignored), whose be
 * or any class above it is be (SellerHelper.getTextMatch_BEM over BELINE), and that are owned by
 * one of the world views wvs, ANNE's when wvs lists none. Answers the be dimension relons of each
 * (type 1).
 */
package anne.http.queries;

import anne.db.tables.records.BelineRecord;
import anne.http.APITag;
import anne.http.broadcasters.ChildRelons.SellerHelper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class QueryForText_BEM extends APIServlet.JsonRequestHandler {

  public QueryForText_BEM() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text", "be", "wvs");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true);
    Long be = Conversions.getNid(req, "be", true);
    List<Long> wvs = HypergraphQueries.nids(req, "wvs", false);
    if (wvs.isEmpty()) {
      wvs = Collections.singletonList(Consts.NID_ANNE);
    }
    List<Long> nids = new ArrayList<>();
    for (BelineRecord match : SellerHelper.getTextMatch_BEM(text, wvs, be)) {
      nids.add(match.getNid());
    }
    return JsonHelper.processRelons(HypergraphQueries.beRelons(nids));
  }
}
