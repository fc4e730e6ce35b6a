/*
 * Answers hypergraph queries sent as a JSON object in the anne_getter_json parameter, choosing
 * what to do from the action parameter. The test_reserved_word action echoes a word together with
 * its reserved flag from AnndleHelper. The get_neurons_of_class action parses class_nid into a
 * signed long and reads an optional height; getNeuronsOfClass then fetches the matching NARR rows
 * through getNarrsByBe and renders them with JsonHelper.processRelons. Any other action, or a
 * missing one, yields an error object.
 */
package anne.http.queries;

import anne.Helpers;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.AnndleHelper;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NeuronGetter extends APIServlet.JsonRequestHandler {

  // Logger
  private static final Logger logger = LoggerFactory.getLogger(NeuronGetter.class);
  /**
   * Name of the request parameter that carries the JSON query object; it is also registered with
   * the servlet base class.
   */
  private final static String ANNE_JSON_PARAMETER = "anne_getter_json";
  private static final String ANNE_ACTION = "action";

  public NeuronGetter() {
    super(new APITag[] {APITag.HYPERGRAPH}, ANNE_ACTION, ANNE_JSON_PARAMETER);
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) {
    String jsonParam = req.getParameter(ANNE_JSON_PARAMETER);
    JsonObject json = null;
    if (jsonParam != null && !jsonParam.isEmpty()) {
      // A value that parses but is not a JSON object makes getAsJsonObject throw, rather than
      // reaching the error reply below.
      json = JsonParser.parseString(jsonParam).getAsJsonObject();
    }
    if (json == null) {
      return JSONResponses.incorrect(ANNE_JSON_PARAMETER, "this requires ghostnet_json or JSON POST body");
    }
    String action = req.getParameter(ANNE_ACTION);

    if (action != null && !action.isEmpty()) {
      // If test_reserved_word arrives without a word key, it fails this check and ends as an
      // unhandled action.
      if (action.equals("test_reserved_word") && Helpers.jsonExists(json, "word")) {
        String word = json.get("word").getAsString();
        JsonObject ret = new JsonObject();
        ret.addProperty("word", word);
        ret.addProperty("reserved", AnndleHelper.isReserved(word));
        return ret;
      }
      if (action.equals("get_neurons_of_class")) {
        if (Helpers.jsonExists(json, "class_nid")) {
          String classNidString = json.get("class_nid").getAsString();
          long class_nid = Conversions.getSignedLong(classNidString);
          // Height 0 is the default and means getNarrsByBe applies no height filter.
          int height = 0;
          if (Helpers.jsonExists(json, "height")) {
            height = json.get("height").getAsInt();
          }
          return getNeuronsOfClass(class_nid,height);
        } else {
          return JSON.bad("for get_neurons_of_class you must pass a class_nid");
        }
      } else {
        return JSON.bad("unhandled action "+action);
      }
    } else {
      return createErrorResponse("Missing action parameter");
    }
  }

  public static JsonElement getNeuronsOfClass(long class_nid, int height) {
    Collection<NarrRecord> records = getNarrsByBe(class_nid,height);
    return JsonHelper.processRelons(records);
  }

  /**
   * Selects NARR rows whose BE column equals class_nid. With height 5, only rows of height 5 or
   * more are requested; 0 or a negative height keeps all heights.
   */
  public static Collection<NarrRecord> getNarrsByBe(Long class_nid, int height) {
    Collection<NarrRecord> narrs = Db.useDSLContext(ctx -> {
      SelectConditionStep<NarrRecord> request =
          ctx.selectFrom(Narr.NARR)
              .where(Narr.NARR.BE.eq(class_nid));

      if (height > 0) {
        request
            .and(Narr.NARR.HEIGHT.greaterOrEqual(height));
      }
      return request.fetch();
    });
    return narrs;
  }


  /**
   * Used only for a missing action. It logs a warning and returns an object with success set to
   * false and the message, unlike the JSON.bad replies used for other errors.
   */
  private JsonElement createErrorResponse(String message) {
    logger.warn("(neuronGetter) {}", message);
    JsonObject error = new JsonObject();
    error.addProperty("success", false);
    error.addProperty("error", message);
    return error;
  }
}
