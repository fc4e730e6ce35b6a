/*
 * Debug lookup for one neuron. It first scans the transactions at or above lookback_height that
 * create neurons. For each one it derives an id from the transaction id and reports any match with
 * the requested nid under "data". It then loads every NARR relation row where that nid is the
 * source or the target. Those rows are rendered in ascending height order under "result". Both
 * parts read the same parsed nid, but only the first part writes "data" and only the second writes
 * "result".
 */
package anne.http.queries;

import anne.db.tables.Narr;
import anne.db.tables.Transaction;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.TransactionRecord;
import anne.http.APITag;
import anne.tx.tx.childrelons.MakeGlobalLocationTx;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class Debug_newNeuron extends APIServlet.JsonRequestHandler {
  public Debug_newNeuron() {
    // Registers the debug, hypergraph and utils tags and the two accepted parameters, nid and
    // lookback_height.
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH, APITag.UTILS }, "nid",  "lookback_height");  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {

    // The loops below check nid_to_find for null before comparing it, so this lookup is treated as
    // able to yield no nid.
    Long nid_to_find = Conversions.getNid(req, "nid", false);
    // Integer.valueOf throws NumberFormatException when lookback_height is absent or not a decimal
    // integer, so the parameter is effectively required.
    Integer lookback_height = Integer.valueOf(req.getParameter("lookback_height"));


    // BEGIN - Get Neuron transaction height
    
    Collection<TransactionRecord> txs = Db.useDSLContext(ctx -> {
      // Three (type, subtype) pairs are ORed together: subtype 1 of the MakeGlobalTx type, subtype
      // 3 of the MakeKeylessNeuronTx type and subtype 3 of the MakeGlobalLocationTx type. The
      // closing parenthesis of where() comes before the height check, so the height floor is ANDed
      // onto the whole OR group and not just onto the last pair.
      SelectConditionStep<TransactionRecord> request =
          ctx.selectFrom(Transaction.TRANSACTION)
          .where(Transaction.TRANSACTION.SUBTYPE.eq( (byte) 1)  // ANNE_NEURON
                                                               .and(Transaction.TRANSACTION.TYPE.eq(MakeGlobalTx.ANNE_TYPE.getType()))
                          .or( Transaction.TRANSACTION.SUBTYPE.eq( (byte) 3)  // MAKE keyless neuron
                                                               .and(Transaction.TRANSACTION.TYPE.eq(MakeKeylessNeuronTx.ANNE_TYPE.getType())))
                          .or( Transaction.TRANSACTION.SUBTYPE.eq( (byte) 3)  // LOCATION HACK
                                                               .and(Transaction.TRANSACTION.TYPE.eq(MakeGlobalLocationTx.ANNE_TYPE.getType()))))
      .and(Transaction.TRANSACTION.HEIGHT.greaterOrEqual(lookback_height));

      // fetch() runs the query inside the DSL context and returns the records already loaded, so
      // they can be used after the lambda returns.
      return request.fetch();
    });

    JsonObject jsonResp = new JsonObject();
    // Each candidate transaction id is turned into the nid it would produce through the seeded
    // conversion, and that value is compared with the requested nid. Gson's add replaces an
    // existing key, so if several transactions match, only the last one in fetch order remains
    // under "data".
    for (TransactionRecord tx : txs) {
      Long emulated_nid = Conversions.getSeededLongFromAnotherLong(tx.getId());

      JsonObject jObj = new JsonObject();

      // With a null nid nothing matches, and the response has no "data" key at all.
      if (nid_to_find != null)
        if (emulated_nid.equals(nid_to_find)) {
          jObj.addProperty("info", "neuron created");
          jObj.addProperty("signed_txid", tx.getId().toString());
          // The id is shown both as a signed decimal and through Convert.toUnsignedLong, because
          // ids with the top bit set are negative as Java longs but unsigned elsewhere in the API.
          jObj.addProperty("unsigned_txid", Convert.toUnsignedLong(tx.getId().longValue()));
          jObj.addProperty("node_height_at_broadcast", tx.getEcBlockHeight());
          jObj.addProperty("height", tx.getHeight());
          jObj.addProperty("emulated_nid", emulated_nid);
          jsonResp.add("data",jObj);
        }
    }
    // END



    Collection<NarrRecord> dbRecords = Db.useDSLContext(ctx -> {
      // Matches rows where the nid is the sender (FROM_NID) or the numeric target (TO_A). Sorting
      // by height ascending puts the output array in chain order.
      SelectConditionStep<NarrRecord> request =
          ctx.selectFrom(Narr.NARR)
          .where(Narr.NARR.FROM_NID.eq(nid_to_find).or(Narr.NARR.TO_A.eq(nid_to_find)));
      return request.orderBy(Narr.NARR.HEIGHT.asc()).fetch();
    });

    JsonArray jsonArr = new JsonArray();
    ArrayList<Long> txids2 = new ArrayList<Long>();
    ArrayList<Long> our_nid_as_to = new ArrayList<Long>();
    ArrayList<Long> our_nid_as_from = new ArrayList<Long>();

    for (NarrRecord r : dbRecords) {

      JsonObject jObj = new JsonObject();

      // Kept as a primitive long so it can be compared directly with Consts.NID_NAME below and
      // formatted as unsigned.
      long reln = r.getValue(Narr.NARR.RELN).longValue();

      String info = "";
      jObj.addProperty("info", info);

      jObj.addProperty("txid", Convert.toUnsignedLong(r.getValue(Narr.NARR.TRANSACTION_ID).longValue()));
      txids2.add(r.getValue(Narr.NARR.TRANSACTION_ID));
      jObj.addProperty("from_text", r.getValue(Narr.NARR.TEXT));
      jObj.addProperty("type", r.getValue(Narr.NARR.TYPE));
      jObj.addProperty("from_nid", Convert.toUnsignedLong(r.getValue(Narr.NARR.FROM_NID).longValue()));
      if (nid_to_find != null && r.getFromNid().longValue() == nid_to_find.longValue()) our_nid_as_from.add(r.getTransactionId());
      jObj.addProperty("reln", Convert.toUnsignedLong(reln));

      byte to_type = r.getToType();
      jObj.addProperty("to_type", to_type);

      // to_s is picked in one of three ways. If Consts.isToA__Type accepts the target type, it is
      // TO_A in unsigned form. If the target type is 7, the row type is 1 and reln equals
      // NID_NAME, it is the row's TEXT, the same value as from_text. Otherwise it is the TO_S
      // column.
      if (Consts.isToA__Type(to_type)) {
        jObj.addProperty("to_s", Convert.toUnsignedLong(r.getValue(Narr.NARR.TO_A).longValue()));
        if (nid_to_find != null && r.getToA().longValue() == nid_to_find.longValue()) our_nid_as_to.add(r.getTransactionId());      
      } else if (  (to_type == 7)
                   && (r.getValue(Narr.NARR.TYPE) == 1)
                   && (reln == Consts.NID_NAME) ) {
        jObj.addProperty("to_s", r.getValue(Narr.NARR.TEXT));
      }

      else
        jObj.addProperty("to_s", r.getValue(Narr.NARR.TO_S));


      // "time" carries the block height of the row, not a clock time.
      jObj.addProperty("time", r.getValue(Narr.NARR.HEIGHT));
      LocalDateTime ldt = r.getValue(Narr.NARR.FIRSTSEEN_TIS);
      // FIRSTSEEN_TIS is read in the JVM's default zone and converted to epoch milliseconds, so
      // the number depends on the server's zone setting. The column must be non-null here, because
      // ldt is dereferenced directly.
      jObj.addProperty("firstseen", ldt.atZone(ZoneId.systemDefault()).toInstant()
                       .toEpochMilli());
      // Each optional reference is left out when it is null or 0, so clients see an absent key
      // rather than a zero.
      Long parent = r.getValue(Narr.NARR.BE);
      if ((parent != null)&&(parent.longValue()!=0))
        jObj.addProperty("parent", Convert.toUnsignedLong(parent.longValue()));
      Long owned_by = r.getValue(Narr.NARR.OWNED_BY);
      if ((owned_by != null)&&(owned_by.longValue()!=0))
        jObj.addProperty("owned_by", Convert.toUnsignedLong(owned_by.longValue()));
      Long sponsored_by = r.getValue(Narr.NARR.SPONSORED_BY);
      if ((sponsored_by != null)&&(sponsored_by.longValue()!=0))
        jObj.addProperty("sponsored_by", Convert.toUnsignedLong(sponsored_by.longValue()));
      Long sys_ref_txid = r.getValue(Narr.NARR.SYS_REF_TXID);
      if ((sys_ref_txid != null)&&(sys_ref_txid.longValue()!=0))
        jObj.addProperty("sys_ref_txid", Convert.toUnsignedLong(sys_ref_txid.longValue()));
      Long annies = r.getValue(Narr.NARR.ANNIES);
      if ((annies != null)&&(annies.longValue()!=0))
        jObj.addProperty("annies", annies);
      // These four are added without any checks. Gson's addProperty stores a null value as JSON
      // null.
      jObj.addProperty("origin", r.getValue(Narr.NARR.ORIGIN));
      jObj.addProperty("rorigin", r.getValue(Narr.NARR.RORIGIN));
      jObj.addProperty("ntype", r.getValue(Narr.NARR.NTYPE));
      jObj.addProperty("freeze", r.getValue(Narr.NARR.FREEZE));

      Long relon_sponsor = r.getValue(Narr.NARR.RELON_SPONSOR);
      if ((relon_sponsor != null)&&(relon_sponsor.longValue()!=0))
        jObj.addProperty("relon_sponsor", Convert.toUnsignedLong(relon_sponsor.longValue()));

      jsonArr.add(jObj);
    }

    // "result" is always present, even as an empty array when no rows match.
    jsonResp.add("result",jsonArr);

    return jsonResp;
  }
}
