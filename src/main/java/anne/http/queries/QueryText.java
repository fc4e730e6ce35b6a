/*
 * Finds NARR rows through a text search. The text, with commas stripped, is matched
 * case-insensitively against ANBLS.ANBLSTR, either as a substring or, when exact is yes, as the
 * whole string; this gives a list of NIDs. The distinct NIDs then select NARR rows by FROM_NID
 * with TYPE and NTYPE both 1, optionally limited to the BE values parsed from bes.
 * JsonHelper.processRelons renders the result, and each search logs its elapsed time and row count
 * through DBHelper.endTime.
 */
package anne.http.queries;

import anne.db.tables.Anbls;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.JsonHelper;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class QueryText extends APIServlet.JsonRequestHandler {

  public QueryText() {
    super(new APITag[]{APITag.HYPERGRAPH}, "text", "bes", "exact");
  }

  @Override
  protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException {
    Collection<NarrRecord> dbRecords;
    String text = ParameterParser.getString(req, "text",true);
    Boolean exactMatch = false;
    String exact = ParameterParser.getString(req, "exact", true);
    // Only the exact string yes turns on whole-string matching; any other value, including Yes,
    // keeps substring matching.
    if (exact.equals("yes")) {
      exactMatch = true;
    }
    String besString = req.getParameter("bes");
    List<Long> bes = Conversions.getUnsignedLongListFromArrayString(besString);
    dbRecords = getNeuronByText(text, bes, exactMatch);
    return JsonHelper.processRelons(dbRecords);
  }

  public Collection<NarrRecord> getNeuronByText(String text, List<Long> bes, Boolean exactMatch) {
    long startTime = System.nanoTime();
    // Commas are removed before matching, so "a,b" searches for "ab".
    String cleanText = text.replaceAll(",", "");
    if (!exactMatch) {
      // matches part of word
      Collection<Long> nids = Db.useDSLContext(ctx -> ctx.
              select(Anbls.ANBLS.NID)
              .from(Anbls.ANBLS)
              .where(Anbls.ANBLS.ANBLSTR.containsIgnoreCase(cleanText))
              .fetch()
              .map(record -> record.get(Anbls.ANBLS.NID, Long.class)));
      // When no label matches, the method logs a zero count and returns null instead of an empty
      // collection.
      if (nids == null || nids.size()==0) {
        DBHelper.endTime(startTime, 0, "getNeuronByText");
        return null;
      }
      // Drops repeats while keeping first-seen order: NIDs 5, 7, 5 become 5, 7.
      ArrayList<Long> unique = new ArrayList<>();
      for (Long nid : nids) {
        if (unique.contains(nid)) {
          continue;
        }
        unique.add(nid);
      }
      Collection<NarrRecord> records = Db.useDSLContext(ctx -> {
        SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
                .where(Narr.NARR.FROM_NID.in(unique)
                        .and(Narr.NARR.TYPE.eq((byte) 1))
                        .and(Narr.NARR.NTYPE.eq((byte) 1))
                );
        // An empty bes list leaves BE unrestricted; otherwise a row's BE must be one of the listed
        // values.
        if (bes.size() > 0) {
          request.and(Narr.NARR.BE.in(bes));
        }
        return request.fetch();
      });
      DBHelper.endTime(startTime, records.size(), "getNeuronByText");
      return records;
    } else {
      // Same steps as the substring branch, except that the label must equal the cleaned text,
      // ignoring case.
      Collection<Long> nids = Db.useDSLContext(ctx -> ctx.
              select(Anbls.ANBLS.NID)
              .from(Anbls.ANBLS)
              .where(Anbls.ANBLS.ANBLSTR.equalIgnoreCase(cleanText))
              .fetch()
              .map(record -> record.get(Anbls.ANBLS.NID, Long.class)));
      if (nids == null || nids.size()==0) {
        DBHelper.endTime(startTime, 0, "getNeuronByText");
        return null;
      }
      ArrayList<Long> unique = new ArrayList<>();
      for (Long nid : nids) {
        if (unique.contains(nid)) {
          continue;
        }
        unique.add(nid);
      }
      Collection<NarrRecord> records = Db.useDSLContext(ctx -> {
        SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
                .where(Narr.NARR.FROM_NID.in(unique)
                        .and(Narr.NARR.TYPE.eq((byte) 1))
                        .and(Narr.NARR.NTYPE.eq((byte) 1))
                );
        if (bes.size() > 0) {
          request.and(Narr.NARR.BE.in(bes));
        }
        return request.fetch();
      });
      DBHelper.endTime(startTime, records.size(), "getNeuronByText");
      return records;
    }
  }
}
