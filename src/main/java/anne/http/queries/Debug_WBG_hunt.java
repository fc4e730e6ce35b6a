/*
 * Hunts the neurons that relons come from but that this node does not hold, the gap block
 * validation repairs through a Fromception: for each missing from nid, the maker transaction that
 * made it (found by scanning the makers of the blocks down to "lookback_height", 20000 blocks back
 * when absent) and whether its account exists. Debug_WBG_hunt_revalidate_txid replays a maker.
 */
package anne.http.queries;

import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import anne.ANNE;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.Fromception;

import brs.Account;
import brs.Transaction;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class Debug_WBG_hunt extends APIServlet.JsonRequestHandler {
  static final int DEFAULT_LOOKBACK = 20000;

  public Debug_WBG_hunt() {
    super(new APITag[] { APITag.DEBUG, APITag.HYPERGRAPH }, "lookback_height");
  }

  /** A Fromception outside any block, its maker scan done down to lookback_height (or the default). */
  static Fromception scannedFromception(Integer lookback_height) {
    int h = ANNE.getHeight();
    int scan_back_to = lookback_height != null ? lookback_height : Math.max(1, h - DEFAULT_LOOKBACK);
    Fromception fc = new Fromception(h, new ArrayList<Transaction>());
    fc.doMakerScan(scan_back_to);
    return fc;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    Integer lookback_height = Conversions.getInt(req, "lookback_height", false);

    List<Long> missing = Db.useDSLContext(ctx -> {
      return ctx.selectDistinct(RELONS.FROM_NID).from(RELONS)
          .whereNotExists(ctx.selectOne().from(NEURONS).where(NEURONS.NID.eq(RELONS.FROM_NID)))
          .fetch(RELONS.FROM_NID);
    });

    JsonArray hunted = new JsonArray();
    if (!missing.isEmpty()) {
      Fromception fc = scannedFromception(lookback_height);
      for (Long nid : missing) {
        JsonObject jo = new JsonObject();
        jo.addProperty("nid", Conversions.getUnsignedString(nid));
        Long maker_txid = fc.getMakerForNid(nid);
        if (maker_txid != null) {
          jo.addProperty("maker_txid", Conversions.getUnsignedString(maker_txid));
        }
        jo.addProperty("has_account", Account.getAccount(nid) != null);
        hunted.add(jo);
      }
    }
    JsonObject jsonResp = new JsonObject();
    jsonResp.addProperty("height", ANNE.getHeight());
    jsonResp.addProperty("missing_cnt", hunted.size());
    jsonResp.add("missing", hunted);
    return jsonResp;
  }
}
