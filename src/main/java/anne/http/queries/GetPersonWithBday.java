/*
 * The person neurons named name (ignoring case) whose birthday relon gives bday, either as the
 * gregorian date neuron of that text or as the text itself, with their relons.
 */
package anne.http.queries;

import static anne.db.tables.Narr.NARR;

import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.neurons.NeuronPerson;
import anne.utils.Consts;
import anne.utils.DBHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.Condition;

// call example:
// http://127.0.0.1:7876/api?requestType=getPersonWithBday&name=Ada%20Lovelace&bday=1815-12-10
public final class GetPersonWithBday extends APIServlet.JsonRequestHandler {
  public GetPersonWithBday() { super(new APITag[] {APITag.HYPERGRAPH}, "name", "bday");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    String name = ParameterParser.getString(req, "name", true).trim();
    String bday = ParameterParser.getString(req, "bday", true).trim();

    Condition born = NARR.TO_S.eq(bday);
    NarrRecord date = DBHelper.getNarrByTextAndBe(Consts.NID_DATE_GREGORIAN, bday, Consts.NID_ANNE);
    if (date != null) {
      born = born.or(Lookups.toIds(List.of(date.getFromNid())));
    }

    return Lookups.neurons(Lookups.fromNids(Lookups.narr(NARR.BE.eq(Consts.NID_PERSON)
        .and(NARR.TEXT.equalIgnoreCase(name))
        .and(NARR.RELN.eq(NeuronPerson.NID_BIRTHDAY))
        .and(born))));
  }
}
