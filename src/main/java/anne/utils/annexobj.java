/*
 * The annex price of a neuron at a height. The neuron is worth its boosties, RELON_SPONSOR_FIRE
 * for each relon from it that someone sponsored and RELON_VALUE for each of its other relons
 * outside the awareness dimension (type 4); that worth grows along the Fibonacci numbers with each
 * annex, the price level: a neuron at level n costs its worth times the (n+1)th Fibonacci number.
 * Relons not yet mined, or mined above the height, do not count.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NeuronsRecord;
import anne.utils.AnnexHelper.ANNEXCHG;

import brs.db.sql.Db;

public class annexobj {

	public Long nid = null;
	public long boosties = 0L;
	public int sponsored_relons = 0;
	public int non_awareness_relons = 0;
	public int price_lvl = 0;
	public int fibo_factor = 1;
	public long rel_sponsor_val = 0L;
	public long non_a_val = 0L;
	public long factor_total = 0L;
	public long annex_price = 0L;

	public static annexobj calculatePriceWithHeight(NeuronsRecord nr, ANNEXCHG phase, int height, Long newSponsor) {
		annexobj ao = new annexobj();
		ao.nid = nr.getNid();
		ao.boosties = nr.getBoosties() == null ? 0L : nr.getBoosties();
		ao.price_lvl = nr.getPriceLvl() == null ? 0 : nr.getPriceLvl();
		Db.useDSLContext(ctx -> {
			ao.sponsored_relons = ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(ao.nid))
					.and(RELONS.HEIGHT.between(0, height)).and(RELONS.RELON_SPONSOR.isNotNull()));
			ao.non_awareness_relons = ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(ao.nid))
					.and(RELONS.HEIGHT.between(0, height)).and(RELONS.RELON_SPONSOR.isNull()).and(RELONS.TYPE.ne((byte) 4)));
		});
		ao.fibo_factor = AnnexHelper.nthFib(ao.price_lvl + 1);
		ao.rel_sponsor_val = (long) ao.sponsored_relons * AnnexHelper.RELON_SPONSOR_FIRE;
		ao.non_a_val = (long) ao.non_awareness_relons * AnnexHelper.RELON_VALUE;
		ao.factor_total = ao.boosties + ao.rel_sponsor_val + ao.non_a_val;
		ao.annex_price = ao.factor_total * ao.fibo_factor;
		AnnexHelper.printAnnexDebug(phase, ao, nr, "annex price at h=" + height, newSponsor);
		return ao;
	}
}
