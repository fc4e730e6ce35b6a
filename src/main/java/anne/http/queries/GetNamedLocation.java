/*
 * The ANNE locations named name (ignoring case), wherever they lie: one relon row for each.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.neurons.NeuronLocation;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getNamedLocation&name=Paris
public final class GetNamedLocation extends APIServlet.JsonRequestHandler {
  public GetNamedLocation() { super(new APITag[] {APITag.HYPERGRAPH}, "name");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String name = ParameterParser.getString(req, "name", true).trim();
    return JsonHelper.processRelons(NeuronLocation.getNamedLocation(name));
  }
}
