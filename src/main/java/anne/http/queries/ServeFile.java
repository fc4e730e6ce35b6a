/*
 * Serves the file of a file neuron through the API: the request goes on to FileServlet's /nid
 * path, which streams the file, or asks the peers for it when this node lacks it, and refuses
 * ghost nids and callers that are not local.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.LegacyException;
import brs.http.APIServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// call example:
// http://127.0.0.1:7876/api?requestType=serveFile&nid=12211248901951998978
public final class ServeFile extends APIServlet.HttpRequestHandler {
  public ServeFile() { super(new APITag[] {APITag.FILES}, "nid");  }

  @Override
  protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws LegacyException, IOException {
    Long nid = Conversions.getNid(req, "nid", true);
    try {
      req.getRequestDispatcher("/files/nid/" + Conversions.getUnsignedString(nid)).forward(req, resp);
    } catch (ServletException e) {
      throw new IOException(e);
    }
  }
}
