/*
 * Clears the hypergraph rows that no block stands behind. Relons and neurons written while a
 * transaction waits in the mempool carry height -1; after a restart or a manual pop-off the
 * mempool is empty, so those rows go and no balance stays reserved. Rows above the chain's height
 * come from blocks that were popped or never completed, and go as well. A neuron whose latest
 * version is removed gets its highest remaining version back as the latest.
 */
package anne.utils;

import anne.ANNE;

import brs.db.sql.Db;
import brs.db.store.Stores;

import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static anne.db.tables.Account.ACCOUNT;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;
import static anne.db.tables.RelonsPayment.RELONS_PAYMENT;

public class RollbackHelper {

  private static final Logger logger = LoggerFactory.getLogger(RollbackHelper.class);

  private RollbackHelper() {}

  /**
   * Deletes the mempool (height -1) relons, payment relons and neuron versions, and gives every
   * account row its mempool reservations back (its unconfirmed balance is its balance again), in
   * the caller's DB transaction when there is one (the caller commits), else in one of its own.
   */
  public static void deleteMempoolRelonsAtRestartOrManualPopOff(Stores stores) {
    boolean began = !stores.isInTransaction();
    if (began) {
      stores.beginTransaction();
    }
    try {
      Db.useDSLContext(ctx -> {
        int relons = ctx.deleteFrom(RELONS).where(RELONS.HEIGHT.eq(-1)).execute();
        int payments = ctx.deleteFrom(RELONS_PAYMENT).where(RELONS_PAYMENT.HEIGHT.eq(-1)).execute();
        List<Long> nids = ctx.selectDistinct(NEURONS.NID).from(NEURONS).where(NEURONS.HEIGHT.eq(-1)).fetch(NEURONS.NID);
        ctx.deleteFrom(NEURONS).where(NEURONS.HEIGHT.eq(-1)).execute();
        restoreLatest(ctx, nids);
        int accounts = ctx.update(ACCOUNT).set(ACCOUNT.UNCONFIRMED_BALANCE, ACCOUNT.BALANCE)
            .where(ACCOUNT.UNCONFIRMED_BALANCE.ne(ACCOUNT.BALANCE)).execute();
        logger.info("deleted mempool rows: {} relons, {} payment relons, {} neurons; {} account rows got their reservations back",
            relons, payments, nids.size(), accounts);
      });
      stores.getAccountStore().flush();
      if (began) {
        stores.commitTransaction();
      }
    } finally {
      if (began) {
        stores.endTransaction();
      }
    }
  }

  /** Deletes the relon and neuron rows above the height of the chain's last block. */
  public static void fixAmblelons() {
    rollbackTo(ANNE.getHeight());
  }

  /**
   * Deletes the relon, neuron and height trigger rows above height; runs in the caller's DB
   * transaction when there is one.
   */
  public static void rollbackTo(int height) {
    Db.useDSLContext(ctx -> {
      int relons = ctx.deleteFrom(RELONS).where(RELONS.HEIGHT.gt(height)).execute();
      int payments = ctx.deleteFrom(RELONS_PAYMENT).where(RELONS_PAYMENT.HEIGHT.gt(height)).execute();
      List<Long> nids = ctx.selectDistinct(NEURONS.NID).from(NEURONS).where(NEURONS.HEIGHT.gt(height)).fetch(NEURONS.NID);
      ctx.deleteFrom(NEURONS).where(NEURONS.HEIGHT.gt(height)).execute();
      restoreLatest(ctx, nids);
      TriggersByHeight.rollbackTo(ctx, height);
      if (relons + payments + nids.size() > 0) {
        logger.info("rolled back to height {}: {} relons, {} payment relons, {} neurons", height, relons, payments, nids.size());
      }
    });
  }

  private static void restoreLatest(DSLContext ctx, List<Long> nids) {
    for (Long nid : nids) {
      if (ctx.fetchExists(NEURONS, NEURONS.NID.eq(nid).and(NEURONS.LATEST.isTrue()))) {
        continue;
      }
      Integer maxHeight = ctx.select(DSL.max(NEURONS.HEIGHT)).from(NEURONS).where(NEURONS.NID.eq(nid)).fetchOne(0, Integer.class);
      if (maxHeight != null) {
        ctx.update(NEURONS).set(NEURONS.LATEST, true).where(NEURONS.NID.eq(nid)).and(NEURONS.HEIGHT.eq(maxHeight)).execute();
      }
    }
  }
}
