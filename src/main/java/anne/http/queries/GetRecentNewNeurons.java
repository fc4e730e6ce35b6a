/*
 * The newest neurons of the chain: those whose first version was mined most recently (preloads at
 * height 0 and neurons not yet mined left out), at most limit of them (no more than 1000), with
 * their naplex rows and relons.
 */
package anne.http.queries;

import static anne.db.tables.Neurons.NEURONS;

import anne.http.APITag;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.impl.DSL;

// call example:
// http://127.0.0.1:7876/api?requestType=getRecentNewNeurons&limit=20
public final class GetRecentNewNeurons extends APIServlet.JsonRequestHandler {
  public GetRecentNewNeurons() { super(new APITag[] {APITag.HYPERGRAPH}, "limit");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    int limit = Math.min(1000, Conversions.getInt(req, "limit", true));
    List<Long> nids = Db.useDSLContext(ctx -> ctx.select(NEURONS.NID)
        .from(NEURONS)
        .groupBy(NEURONS.NID)
        .having(DSL.min(NEURONS.HEIGHT).greaterThan(0))
        .orderBy(DSL.min(NEURONS.HEIGHT).desc(), NEURONS.NID)
        .limit(limit)
        .fetch(NEURONS.NID));
    return Lookups.neurons(nids);
  }
}
