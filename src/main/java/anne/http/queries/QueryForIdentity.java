/*
 * Finds identities by name: the identity neurons whose anbl strings contain text (case ignored),
 * as DBHelper.getIdentity gives them, each with its nid and the matching string.
 */
package anne.http.queries;

import anne.db.tables.Anbls;
import anne.http.APIRFS;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Record2;

public final class QueryForIdentity extends APIServlet.JsonRequestHandler {

  public QueryForIdentity() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    String text = ParameterParser.getString(req, "text", true);
    JsonArray identities = new JsonArray();
    for (Record2<Long, String> record : DBHelper.getIdentity(text)) {
      JsonObject identity = new JsonObject();
      identity.addProperty(APIRFS.NID_RESPONSE, Conversions.getUnsignedString(record.get(Anbls.ANBLS.NID)));
      identity.addProperty("anblstr", record.get(Anbls.ANBLS.ANBLSTR));
      identities.add(identity);
    }
    JsonObject answer = new JsonObject();
    answer.add(APIRFS.RESULT_RESPONSE, identities);
    answer.addProperty("count", identities.size());
    return answer;
  }
}
