/*
 * The neurons preloaded at inception, that is every neuron with a version at height 0 (the node's
 * default neurons and those it loads before the first block), with their relons.
 */
package anne.http.queries;

import static anne.db.tables.Neurons.NEURONS;

import anne.http.APITag;

import brs.http.APIServlet;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

// call example:
// http://127.0.0.1:7876/api?requestType=getAllPreloads
public final class GetAllPreloads extends APIServlet.JsonRequestHandler {
  public GetAllPreloads() { super(new APITag[] {APITag.HYPERGRAPH});  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) {
    return Lookups.neurons(Lookups.neuronNids(NEURONS.HEIGHT.eq(0)));
  }
}
