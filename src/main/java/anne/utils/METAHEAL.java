/*
 * Repairs the identity counters of ANNEID from what the chain itself holds, for a node whose
 * counters drifted (node.HEAL_METADATA at boot). For every identity the blocks it forged and its
 * share mines are counted from the blocks, the relons it sponsored and the neurons it sponsors
 * from the hypergraph, and ANNEIDHelper writes the counts that differ.
 */
package anne.utils;

import static anne.db.tables.Anneid.ANNEID;
import static anne.db.tables.Block.BLOCK;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import brs.db.sql.Db;

import java.util.List;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class METAHEAL {

	private static final Logger logger = LoggerFactory.getLogger(METAHEAL.class);

	public static void healAll() {
		Db.useDSLContext(ctx -> {
			List<Long> nids = ctx.selectDistinct(ANNEID.NID).from(ANNEID).where(ANNEID.LATEST.eq(true)).fetch(ANNEID.NID);
			logger.info("healing the metadata of {} identities", nids.size());
			for (Long nid : nids) {
				heal(ctx, nid);
			}
		});
	}

	private static void heal(DSLContext ctx, Long nid) {
		int blocks_mined = ctx.fetchCount(BLOCK, BLOCK.GENERATOR_ID.eq(nid));
		int share_mines = ctx.fetchCount(BLOCK, BLOCK.SM1.eq(nid)) + ctx.fetchCount(BLOCK, BLOCK.SM2.eq(nid))
				+ ctx.fetchCount(BLOCK, BLOCK.SM3.eq(nid)) + ctx.fetchCount(BLOCK, BLOCK.SM4.eq(nid))
				+ ctx.fetchCount(BLOCK, BLOCK.SM5.eq(nid)) + ctx.fetchCount(BLOCK, BLOCK.SM6.eq(nid))
				+ ctx.fetchCount(BLOCK, BLOCK.SM7.eq(nid));
		ANNEIDHelper.heal_manuallySetMinerMeta(ctx, nid, blocks_mined, share_mines);

		int sp_relons = ctx.fetchCount(RELONS, RELONS.RELON_SPONSOR.eq(nid));
		int sp_neurons = ctx.fetchCount(NEURONS, NEURONS.SPONSORED_BY.eq(nid).and(NEURONS.LATEST.eq(true)));
		ANNEIDHelper.heal_manuallySetSpFix(ctx, nid, sp_relons, sp_neurons);
	}

}
