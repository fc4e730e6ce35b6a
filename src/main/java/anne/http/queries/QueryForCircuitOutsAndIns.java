/*
 * The circuits of a neuron: its outs to a neuron that has a relon back to it, and those relons
 * back (the ins from a neuron it has an out to), as a be link and its backlink make. Outs first,
 * each side newest first.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class QueryForCircuitOutsAndIns extends APIServlet.JsonRequestHandler {

  public QueryForCircuitOutsAndIns() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Set<Long> nid = Collections.singleton(Conversions.getNid(req, "nid", true));
    List<NarrRecord> outs = HypergraphQueries.relons(HypergraphQueries.outs(nid).and(NARR.TO_TYPE.eq(HypergraphQueries.TO_NID)));
    List<NarrRecord> ins = HypergraphQueries.relons(HypergraphQueries.ins(nid));
    Set<Long> tos = new HashSet<>(HypergraphQueries.tos(outs));
    Set<Long> froms = new HashSet<>();
    for (NarrRecord in : ins) {
      froms.add(in.getFromNid());
    }
    List<NarrRecord> circuits = new ArrayList<>();
    for (NarrRecord out : outs) {
      if (froms.contains(out.getToA())) {
        circuits.add(out);
      }
    }
    for (NarrRecord in : ins) {
      // a neuron's relon to itself is one of its outs already
      if (tos.contains(in.getFromNid()) && !nid.contains(in.getFromNid())) {
        circuits.add(in);
      }
    }
    return JsonHelper.processRelons(circuits);
  }
}
