/*
 * The awareness relons (type 4) an identity sent, only those of the relns given when relns is
 * set, newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

// call example:
// http://127.0.0.1:7876/api?requestType=getSpecificAwarenesses&nid=4446345770612095936&relns=7777777777000001059,7777777777000001060
public final class GetSpecificAwarenesses extends APIServlet.JsonRequestHandler {
  public GetSpecificAwarenesses() { super(new APITag[] {APITag.HYPERGRAPH}, "nid", "relns");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    List<Long> relns = Conversions.getUnsignedLongListFromArrayString(req.getParameter("relns"));

    Condition condition = NARR.FROM_NID.eq(nid).and(NARR.TYPE.eq((byte) 4));
    if (!relns.isEmpty()) {
      condition = condition.and(NARR.RELN.in(relns));
    }
    JsonElement awareness = Lookups.result(JsonHelper.processRelons(Lookups.narr(condition)));
    JsonObject jo = new JsonObject();
    jo.add("awareness", awareness);
    jo.addProperty("count", awareness.getAsJsonArray().size());
    return jo;
  }
}
