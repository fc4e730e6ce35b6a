/*
 * Lets the web UI report a JavaScript error: the message "msg" goes to the node's log with the
 * address it came from.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavscriptErrorReporting extends APIServlet.JsonRequestHandler {
  private static final Logger logger = LoggerFactory.getLogger(JavscriptErrorReporting.class);
  private static final int MAX_LOGGED = 2000;

  public JavscriptErrorReporting() {
    super(new APITag[] { APITag.ERROR_REPORTING }, "msg");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String msg = ParameterParser.getString(req, "msg", true);
    if (msg.length() > MAX_LOGGED) {
      msg = msg.substring(0, MAX_LOGGED) + "...";
    }
    logger.warn("javascript error from {}: {}", req.getRemoteAddr(), msg);
    return JsonHelper.processMsgReturn("good", "error reported");
  }
}
