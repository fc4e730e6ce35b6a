/*
 * The ADF's (ANNE dev fund) annecoin price, from the volume it swapped. Each swap is a type 7 relon
 * of the dev fund whose short text (to type 4) is the volume in annies. The price climbs a step
 * with each full tier of volume: tier n sells at BASE_PRICE_USD * (n + 1).
 */
package anne.ADF;

import static anne.db.tables.Relons.RELONS;

import anne.utils.Consts;

import brs.db.sql.Db;

import java.util.List;

public class BasedADF {

	public static final double BASE_PRICE_USD = .00003;
	/** 100M annecoins of swaps make a tier. */
	public static final long TIER_VOLUME_ANNIES = 100000000L * 100L;

	private long total_volume = 0L;
	private long swap_cnt = 0L;

	private static long annies(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** Rebuilds the volume and the swap count from the dev fund's mined volume relons. */
	public void tallyTotalADFVolumeAndCount() {
		List<String> volumes = Db.useDSLContext(ctx -> {
			return ctx.select(RELONS.TO_S).from(RELONS).where(RELONS.FROM_NID.eq(Consts.NID_ANNE_DEV_FUND))
					.and(RELONS.TYPE.eq((byte) 7)).and(RELONS.TO_TYPE.eq((byte) 4)).and(RELONS.HEIGHT.gt(0))
					.fetch(RELONS.TO_S);
		});
		total_volume = 0L;
		swap_cnt = 0L;
		for (String v : volumes) {
			long a = annies(v);
			if (a > 0) {
				total_volume += a;
				swap_cnt++;
			}
		}
	}

	/** Adds one mined swap of volume_in_annies. */
	public void runtimeVolumeAdd(String volume_in_annies) {
		long a = annies(volume_in_annies);
		if (a > 0) {
			total_volume += a;
			swap_cnt++;
		}
	}

	public int getADFPriceTier() {
		return (int) (total_volume / TIER_VOLUME_ANNIES);
	}

	public Double getADFAnnecoinPrice() {
		return BASE_PRICE_USD * (getADFPriceTier() + 1);
	}

	public Long getTotalADFVolume() {
		return total_volume;
	}

	public Long getVolumeLeftInTier() {
		return TIER_VOLUME_ANNIES - (total_volume % TIER_VOLUME_ANNIES);
	}

	public long getSwapCnt() {
		return swap_cnt;
	}
}
