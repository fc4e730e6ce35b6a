/*
 * Chases the participants around a neuron: the participant relons from nid and the participant-of
 * relons into it, then those of every neuron they reach (a group that takes part in an event
 * brings in its own participants), down to HypergraphQueries.CHASE_DEPTH levels.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.http.APITag;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class ParticipantChase extends APIServlet.JsonRequestHandler {

  public ParticipantChase() {
    super(new APITag[]{APITag.HYPERGRAPH}, "nid");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Long nid = Conversions.getNid(req, "nid", true);
    return JsonHelper.processRelons(HypergraphQueries.chase(nid,
        nids -> HypergraphQueries.outs(nids).and(NARR.RELN.eq(Consts.NID_PARTICIPANT)).and(NARR.TO_TYPE.eq(HypergraphQueries.TO_NID))
            .or(HypergraphQueries.ins(nids).and(NARR.RELN.eq(Consts.NID_PARTICIPANT_OF)))));
  }
}
