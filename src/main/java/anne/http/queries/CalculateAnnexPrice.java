/*
 * Prices the annex of a neuron at the current height: its worth (boosties and relons) times the
 * Fibonacci factor of its price level, or the reason it cannot be annexed.
 */
package anne.http.queries;

import anne.http.APITag;
import anne.utils.AnnexHelper;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class CalculateAnnexPrice extends APIServlet.JsonRequestHandler {

  public CalculateAnnexPrice() {
    super(new APITag[] { APITag.HYPERGRAPH, APITag.FEES }, "nid");
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    JsonObject resp = new JsonObject();
    AnnexHelper.calculatePriceNaked(resp, nid);
    return resp;
  }
}
