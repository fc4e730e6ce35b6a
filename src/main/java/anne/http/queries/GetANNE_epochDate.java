/*
 * The wall-clock date of an ANNE timestamp, the seconds since the ANNE epoch that blocks and
 * transactions carry; without one, the date of the epoch itself.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public final class GetANNE_epochDate extends APIServlet.JsonRequestHandler {

  public GetANNE_epochDate() {
    super(new APITag[] { APITag.UTILS }, "timestamp");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Integer timestamp = Conversions.getInt(req, "timestamp", false);
    if (timestamp == null) {
      timestamp = 0;
    }
    Date date = Convert.fromEpochTime(timestamp);
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    JsonObject jo = new JsonObject();
    jo.addProperty("timestamp", timestamp);
    jo.addProperty("unix_ms", date.getTime());
    jo.addProperty("date", dateFormat.format(date));
    return jo;
  }
}
