/*
 * What the hypergraph holds on a user neuron: its name, its class and identity counters
 * (DBHelper.getUserBasics), its anndles, and under "narrs" its basic relons (type 0 and 1). A nid
 * without a neuron is refused.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APIRFS;
import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public final class QueryForUser extends APIServlet.JsonRequestHandler {

  public QueryForUser() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    String name = DBHelper.getTextFromNid(nid);
    if (name == null) {
      return JsonHelper.makeFailResponse("no neuron " + Conversions.getUnsignedString(nid));
    }
    JsonObject user = new JsonObject();
    user.addProperty(APIRFS.STATUS_RESPONSE, "good");
    user.addProperty(APIRFS.NID_RESPONSE, Conversions.getUnsignedString(nid));
    user.addProperty(APIRFS.NAME_RESPONSE, name);
    DBHelper.getUserBasics(nid, user);
    user.add("anndles", Anndles.getAnndlesForNid(nid));
    user.add(APIRFS.NARRS_RESPONSE, JsonHelper.processRelons(HypergraphQueries.relons(
        HypergraphQueries.outs(Collections.singleton(nid)).and(NARR.TYPE.in(Consts.type_basics)))));
    return user;
  }
}
