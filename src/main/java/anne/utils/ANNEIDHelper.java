/*
 * Maintains per-identity statistics rows in the ANNEID table and serves them as leaderboards and
 * rank summaries. Each nid has one row flagged latest. The counter, role and heal methods work on
 * the copy held in ANNEIDCACHE: they may snapshot it as a non-latest row through
 * insertHistoricFromExisting, then update the latest row in place and move the cached height
 * forward. When the cache has no entry, a default record from newDefaultANNEID is inserted and
 * cached instead. Read methods query latest rows, the relons payment table and the anne_ranks
 * view, and shape the results into Gson JSON. The discount helpers turn a user's summed swap
 * volume into a tiered rate.
 */
package anne.utils;

import anne.ANNE;
import anne.Block;
import anne.db.tables.Anneid;
import anne.db.tables.Narr;
import anne.db.tables.RelonsPayment;
import anne.db.tables.records.AnneidRecord;
import anne.db.tables.records.NarrRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.NeuronKeylessClass;

import brs.Account;
import brs.LegacyException;
import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Result;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;

/**
 * All members are static. The only shared state is ANNEIDCACHE, whose records the write methods
 * change in place (counters and height), so the cache moves in step with the database writes made
 * here. Most write methods take the caller's DSLContext, so they run inside whatever database
 * context or transaction the caller opened.
 */
public class ANNEIDHelper 
{
	
	public static void makeANNDLE(Long identity_nid, String anndle)
	{
		
	}
	/**
	 * Opens its own database context, hands it to the ctx overload, and returns that overload's
	 * emulated nid, or null when the preload failed.
	 */
	public static Long makeANNDLE_preload(Long identity_nid, String anndle)
	{
		return Db.useDSLContext(ctx -> {
			return makeANNDLE_preload(ctx,identity_nid,anndle);
		});
	}	

	/**
	 * Builds a keyless neuron for the handle under the NID_ANNDLE parent, owned by NID_ANNE and
	 * sponsored by the identity, then returns the nid it was given. The emulated txid is seeded
	 * from the handle joined to the identity's decimal digits, so the same pair always gives the
	 * same seed; for example, handle "bob" with nid 42 seeds from "bob42".
	 */
	public static Long makeANNDLE_preload(DSLContext ctx, Long identity_nid, String anndle)
	{
		Long txidemulated = Conversions.getSeededLongFromString(anndle+identity_nid.toString());
		
		NeuronKeylessClass keylessClass = new NeuronKeylessClass(anndle,null,"",Byte.valueOf((byte)7),txidemulated,Consts.NID_ANNDLE);
		keylessClass.setOwnedBy(Consts.NID_ANNE);
		keylessClass.setParent(Consts.NID_ANNDLE);
		keylessClass.setSponsoredBy(identity_nid);
		Byte ntype = (byte) 1;
		keylessClass.setNType(ntype);
		
		// A LegacyException from the preload is printed and turned into a null return, so no
		// account is created and callers see null as "no handle made".
		try {
			keylessClass.makekeyless_preload(ctx);
		} catch (LegacyException e) {
			e.printStackTrace();
			return null;
		}
		
		Long nid_emulated = keylessClass.getNidEmulated();
		// The account is registered only after a successful preload, keyed by the emulated nid,
		// and is applied with a zero-filled 32-byte array and 0.
		Account account = Account.getOrAddAccount(nid_emulated); 
		account.apply(new byte[32], 0);

		
		return nid_emulated;
	}

	public static void makeANNDLE_runtime(Long identity_nid, String anndle) {
		
	}
	
	/**
	 * Unlike the ctx overload, this one does not look in the cache first. It always tries the
	 * insert at the current chain height, then caches whatever the insert returned.
	 */
	public static void insertANNEID(Long anneid)
	{
		Db.useDSLContext(ctx -> {
			AnneidRecord air = newDefaultANNEID(anneid);
			// ANNE.getHeight supplies the chain height at call time, and it becomes the new row's
			// starting height.
			int height = ANNE.getHeight();

			air.setHeight(height);
			air.setLatest(true);

			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
		});		
	}
	public static void insertANNEID(DSLContext ctx, Long anneid)
	{
		// Returns early when the cache already holds a record for the nid, so repeated calls for
		// an identity that is already cached insert nothing.
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid,true);
		if(air != null)
		{
			return;
		}

		air = newDefaultANNEID(anneid);
		int height = ANNE.getHeight();

		air.setHeight(height);
		air.setLatest(true);
		
		air = insertANNEID(ctx, air);
		ANNEIDCACHE.addToAIR(anneid,air); //only put it newly in cache of course if it was just created
	}
	
	
	/**
	 * Inserts one row from the record's fields and returns the stored row as a fresh record, which
	 * callers then put in the cache. On a conflict nothing is inserted, and because RETURNING then
	 * yields no row, fetchAny returns null.
	 */
	public static AnneidRecord insertANNEID(DSLContext ctx, AnneidRecord air)
	{
		return ctx.insertInto(Anneid.ANNEID)
			    .columns(Anneid.ANNEID.NID, 
			    		Anneid.ANNEID.LATEST,
			    		Anneid.ANNEID.HEIGHT, 
			    		Anneid.ANNEID.ANDY_ACTIONS,
			    		Anneid.ANNEID.RELONS_SPONSORED,
			    		Anneid.ANNEID.HANAIS,
			    		Anneid.ANNEID.SPONSORED_NEURONS,
			    		Anneid.ANNEID.GOT_ANNEXED,
			    		Anneid.ANNEID.DID_ANNEX,
			    		Anneid.ANNEID.BLOCKS_MINED,
			    		Anneid.ANNEID.SHARE_MINES,
			    		Anneid.ANNEID.BOOSTYBACKS_WON,
			    		Anneid.ANNEID.AWV_REP,
			    		Anneid.ANNEID.AWV_ROLE,
			    		Anneid.ANNEID.AWV_REP_NEG
			    		)
			    .values(air.getNid(), 
			    		air.getLatest(), 
			    		air.getHeight(), 
			    		air.getAndyActions(),
			    		air.getRelonsSponsored(),
			    		air.getHanais(),
			    		air.getSponsoredNeurons(),
			    		air.getGotAnnexed(),
			    		air.getDidAnnex(),
			    		air.getBlocksMined(),
			    		air.getShareMines(),
			    		air.getBoostybacksWon(),
			    		air.getAwvRep() == null ? 0 : air.getAwvRep(),
			    		air.getAwvRole() == null ? "p" : air.getAwvRole(),
			    		air.getAwvRepNeg() == null ? 0 : air.getAwvRepNeg()
		    		)
			    .onConflict().doNothing()
			    .returning()
			    .fetchAny();
	}

	/**
	 * Returns the top identities by DID_ANNEX among latest rows only, skipping zero counts,
	 * largest first, with at most limit rows. The selection is the same as the did_annex branch of
	 * getANNEIDstat.
	 */
	public static Collection<AnneidRecord> getANNEXWhales(int limit)
	{
		return Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.DID_ANNEX.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.DID_ANNEX.desc())
	        .limit(limit)
	        .fetch();
	        
			
		});
	}

	/**
	 * Returns the history for one nid at heights strictly above the given height, newest first,
	 * paged with limit and offset. LATEST is not filtered, so the current row comes back along
	 * with the snapshots. For example, height 100, limit 10 and offset 10 return the 11th to 20th
	 * rows above height 100.
	 */
	public static Collection<AnneidRecord> getHistoric(Long nid, int height, int limit, int offset)
	{
		return Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.NID.eq(nid)
							.and(Anneid.ANNEID.HEIGHT.gt(height))
							);

            return request.orderBy(Anneid.ANNEID.HEIGHT.desc())
            		.limit(limit)
            		.offset(offset)
            		.fetch();
	        
			
		});
	}
	
		
	/**
	 * Picks one leaderboard query by stat name. Every query keeps only latest rows with a positive
	 * count, sorts them descending and caps them at limit. The name ghost_booty is answered from
	 * relons payments and returns early. Any other unknown name returns status bad with a message
	 * and never touches the database.
	 */
	public static JsonElement getANNEIDstat(String anneidstat, int limit)
	{
		JsonObject jsonResp = new JsonObject();
		
		System.out.println("(getANNEIDstat) anneidstat:"+anneidstat+" limit:"+limit);
		Collection<AnneidRecord> leaders = null;
		// anneidstat is the receiver of equals, so a null stat name throws here before any query
		// runs.
		if(anneidstat.equals("solo"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.BLOCKS_MINED.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.BLOCKS_MINED.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}else if(anneidstat.equals("share"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.SHARE_MINES.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.SHARE_MINES.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}else if(anneidstat.equals("sp_neurons"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.SPONSORED_NEURONS.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.SPONSORED_NEURONS.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}else if(anneidstat.equals("sp_relons"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.RELONS_SPONSORED.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.RELONS_SPONSORED.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}else if(anneidstat.equals("did_annex"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.DID_ANNEX.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.DID_ANNEX.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}else if(anneidstat.equals("got_annexed"))
		{
			leaders = Db.useDSLContext(ctx -> {
			
				SelectConditionStep<AnneidRecord> request = ctx
						.selectFrom(Anneid.ANNEID)
						.where(Anneid.ANNEID.GOT_ANNEXED.gt(0)
								.and(Anneid.ANNEID.LATEST.eq(true))
								);
	            return request.orderBy(Anneid.ANNEID.GOT_ANNEXED.desc())
	            		.limit(limit)
	            		.fetch();
		            
			});
		}
		else if (anneidstat.equals("ghost_booty")) {
    		// The ghost booty entries already carry rank, user_nid and hits, so they go into
    		// result unchanged, in the same shape as the other branches.
    		JsonArray ja = getTopGhostBootyMiners(limit);
    		jsonResp.addProperty("status", "good");
    		jsonResp.add("result",ja);
    		return jsonResp;
		} else {
    		jsonResp.addProperty("status", "bad");
    		jsonResp.addProperty("message", "unhandled anneidstat "+anneidstat);
			System.out.println("unhandled anneidstat");
    		return jsonResp;
		}
		
			
		// Every branch that reaches here has assigned leaders; the unknown and ghost_booty cases
		// have already returned.
		JsonArray jArr = new JsonArray(); //data is still in array very useful for frontends
		
		// Ranks follow the query order starting at 1, so two identities with equal counts still
		// get distinct, consecutive ranks. For example, counts 9, 7, 7 become ranks 1, 2, 3.
		int rank = 1;
		for(AnneidRecord anneidRecord: leaders)
		{
			JsonObject jo = new JsonObject();
			jo.addProperty("user_nid",Conversions.getUnsignedString(anneidRecord.getNid()));
			jo.addProperty("rank",Conversions.getUnsignedString(rank));
			// hits is read from the same column the query sorted on, so the values go down along
			// the array as the ranks go up.
			int hits=0;
			if(anneidstat.equals("solo"))
			{
				hits = anneidRecord.getBlocksMined();
			}else if(anneidstat.equals("share"))
			{
				hits = anneidRecord.getShareMines();
			}else if(anneidstat.equals("sp_neurons"))
			{
				hits = anneidRecord.getSponsoredNeurons();
			}else if(anneidstat.equals("sp_relons"))
			{
				hits = anneidRecord.getRelonsSponsored();
			}else if(anneidstat.equals("did_annex"))
			{
				hits = anneidRecord.getDidAnnex();
			}else if(anneidstat.equals("got_annexed"))
			{
				hits = anneidRecord.getGotAnnexed();
			}
			jo.addProperty("hits",hits);
			jArr.add(jo);
			rank++;
		}
		
		jsonResp.addProperty("status", "good");
		jsonResp.add("result",jArr);
		return jsonResp;
	}
	/**
	 * Counts the payments from NID_GHOSTNET with reln NID_GHOST_MINE_BOOTY and type 17, grouped by
	 * receiving TO_A. It returns the top limit receivers, most wins first. Each entry carries
	 * rank, user_nid and hits, matching the leaderboard entries built elsewhere in this class.
	 */
	public static JsonArray getTopGhostBootyMiners(int limit) {
	    JsonArray jsonArray = new JsonArray();
	    
	    // The fetch runs inside its own database context; the Result is fully loaded before the
	    // context closes, so the loop below reads from memory.
	    Result<?> results = Db.useDSLContext(ctx -> {
	        return ctx.select(
	                RelonsPayment.RELONS_PAYMENT.TO_A,
	                DSL.count().as("wins")
	            )
	            .from(RelonsPayment.RELONS_PAYMENT)
	            .where(RelonsPayment.RELONS_PAYMENT.FROM_NID.eq(Consts2.NID_GHOSTNET))
	            .and(RelonsPayment.RELONS_PAYMENT.RELN.eq(Consts2.NID_GHOST_MINE_BOOTY))
	            .and(RelonsPayment.RELONS_PAYMENT.TYPE.eq((byte)17))
	            .groupBy(RelonsPayment.RELONS_PAYMENT.TO_A)
	            .orderBy(DSL.count().desc())
	            .limit(limit)
	            .fetch();
	    });

	    // Ranks are handed out in the order the rows come back, so receivers with equal win counts
	    // get consecutive ranks in whatever order the database returned them.
	    int rank = 1;
	    for (Record record : results) {
	        JsonObject jObj = new JsonObject();
	        jObj.addProperty("rank", rank++);
	        // Values are read by the names to_a and wins, so these lookups depend on the generated
	        // column name and the alias in the select keeping those spellings.
	        jObj.addProperty("user_nid", Conversions.getUnsignedString(record.get("to_a", Long.class)));
	        jObj.addProperty("hits", record.get("wins", Integer.class));
	        jsonArray.add(jObj);
	    }

	    return jsonArray;
	}
	
	/**
	 * Builds one flat array holding all six counter leaderboards, followed by the ghost booty one.
	 * Each entry carries an anneidstat tag so a frontend can split them apart, and rank restarts
	 * at 1 for each stat. Seven separate queries run, each in its own database context, so the
	 * lists are not read from a single snapshot.
	 */
	public static JsonArray getANNEIDstat_all(int limit)
	{
		
		JsonArray jArr = new JsonArray(); //data is still in array very useful for frontends
		
		
		Collection<AnneidRecord> leaders =Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.BLOCKS_MINED.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.BLOCKS_MINED.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		// processResultsArray appends to jArr, so the order of these calls decides the order of
		// the groups in the output: solo, share, sp_neurons, sp_relons, did_annex, got_annexed,
		// then ghost_booty.
		processResultsArray(leaders, jArr, "solo");
		
		
		Collection<AnneidRecord> leaders2 = Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.SHARE_MINES.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.SHARE_MINES.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		processResultsArray(leaders2, jArr, "share");
		
		
		Collection<AnneidRecord> leaders3 = Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.SPONSORED_NEURONS.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.SPONSORED_NEURONS.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		processResultsArray(leaders3, jArr, "sp_neurons");
		
		Collection<AnneidRecord> leaders4 =  Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.RELONS_SPONSORED.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.RELONS_SPONSORED.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		processResultsArray(leaders4, jArr, "sp_relons");
		
		
		Collection<AnneidRecord> leaders5 =  Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.DID_ANNEX.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.DID_ANNEX.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		processResultsArray(leaders5, jArr, "did_annex");
		
		
		Collection<AnneidRecord> leaders6 =  Db.useDSLContext(ctx -> {
			
			SelectConditionStep<AnneidRecord> request = ctx
					.selectFrom(Anneid.ANNEID)
					.where(Anneid.ANNEID.GOT_ANNEXED.gt(0)
							.and(Anneid.ANNEID.LATEST.eq(true))
							);
            return request.orderBy(Anneid.ANNEID.GOT_ANNEXED.desc())
            		.limit(limit)
            		.fetch();
	            
		});
		processResultsArray(leaders6, jArr, "got_annexed");
		
		// The ghost booty entries come from getTopGhostBootyMiners and are tagged here, because
		// that method does not add the anneidstat property.
		JsonArray bootyminers = getTopGhostBootyMiners(limit);
		for(int i=0;i<bootyminers.size();i++)
		{
			JsonObject jo = bootyminers.get(i).getAsJsonObject();
			jo.addProperty("anneidstat", "ghost_booty");
			jo.addProperty("hits", jo.get("hits").getAsInt());
			jArr.add(jo);
		}
	
		return jArr;
	}
	/**
	 * Appends to the caller's array instead of returning a new one, so several calls build up one
	 * array in call order. Each entry gets user_nid, rank, anneidstat and hits. A stat name not
	 * listed below gives hits 0 for every row.
	 */
	public static void processResultsArray(Collection<AnneidRecord> leaders,JsonArray jArr,String anneidstat)
	{
		int rank = 1;
		for(AnneidRecord anneidRecord: leaders)
		{
			JsonObject jo = new JsonObject();
			jo.addProperty("user_nid",Conversions.getUnsignedString(anneidRecord.getNid()));
			jo.addProperty("rank",Conversions.getUnsignedString(rank));
			jo.addProperty("anneidstat",anneidstat);
			int hits=0;
			if(anneidstat.equals("solo"))
			{
				hits = anneidRecord.getBlocksMined();
			}else if(anneidstat.equals("share"))
			{
				hits = anneidRecord.getShareMines();
			}else if(anneidstat.equals("sp_neurons"))
			{
				hits = anneidRecord.getSponsoredNeurons();
			}else if(anneidstat.equals("sp_relons"))
			{
				hits = anneidRecord.getRelonsSponsored();
			}else if(anneidstat.equals("did_annex"))
			{
				hits = anneidRecord.getDidAnnex();
			}else if(anneidstat.equals("got_annexed"))
			{
				hits = anneidRecord.getGotAnnexed();
			}
			jo.addProperty("hits",hits);
			jArr.add(jo);
			rank++;
		}	
	}
	/**
	 * Reads the precomputed anne_ranks view row for one nid and maps its columns by position into
	 * a one-element result array. It then adds ghost booty wins and rank, computed live from
	 * relons payments. Any exception along the way, including one from the extras, is caught and
	 * reported as status error with its message, and replaces nothing already added.
	 */
	public static JsonElement getRanksForNid(Long nid, Boolean bDOEXTRAS)
	{
		JsonObject jsonResp = new JsonObject();
		
		JsonArray jArr = new JsonArray();
		
		try {

			
			Result<Record> result = Db.useDSLContext(ctx -> {
			
				 // This is plain SQL with a bind parameter for nid. The positional reads below
				 // depend on the view's column order; index 0 is never read.
				 return ctx.select()
		    				.from("anne_ranks")
		    				.where("nid = ?", nid)
		    				.fetch();
			});
			
		    // A missing nid and an absent view both land here or in the catch. In either case
		    // status is error and no result array is attached.
		    if (result == null || result.isEmpty()) {
	    		jsonResp.add("status", new JsonPrimitive("error"));
	    		jsonResp.addProperty("message", "NID not found or view not available");
	    	}else {
	    		
	    		// Only the first row is used if the view returns more than one for the nid.
	    		Record record = result.get(0);
	    		
	    		JsonObject jObj = new JsonObject();
	    		
	    		jObj.addProperty("nid", Conversions.getUnsignedString(nid));
	    		jObj.addProperty("did_annex", getIntSafe(record, 1));
	    		jObj.addProperty("rank_did_annex", getIntSafe(record, 2));
	    		jObj.addProperty("relons_sponsored", getIntSafe(record, 3));
	    		jObj.addProperty("rank_relons_sponsored", getIntSafe(record, 4));
	    		jObj.addProperty("sponsored_neurons", getIntSafe(record, 5));
	    		jObj.addProperty("rank_sponsored_neurons", getIntSafe(record, 6));
	    		jObj.addProperty("got_annexed", getIntSafe(record, 7));
	    		jObj.addProperty("rank_got_annexed", getIntSafe(record, 8));
	    		jObj.addProperty("share_mines", getIntSafe(record, 9));
	    		jObj.addProperty("rank_share_mines", getIntSafe(record, 10));
	    		jObj.addProperty("blocks_mined", getIntSafe(record, 11));
	    		jObj.addProperty("rank_blocks_mined", getIntSafe(record, 12));
	    		// boostybacks_won and swap_volume are read as Long and awv_role as String; every
	    		// other column is read as Integer through the fallback helpers below.
	    		jObj.addProperty("boostybacks_won", getLongSafe(record, 13));
	    		jObj.addProperty("rank_boostybacks_won", getIntSafe(record, 14));
	    		jObj.addProperty("awv_rep_pos", getIntSafe(record, 15));
	    		jObj.addProperty("awv_rep_neg", getIntSafe(record, 16));
	    		jObj.addProperty("awv_role", getStringSafe(record, 17));
	    		jObj.addProperty("total_users", getIntSafe(record, 18));
	    		jObj.addProperty("swap_volume", getLongSafe(record, 19));
	    		jObj.addProperty("rank_swap_volume", getIntSafe(record, 20));

	    		jArr.add(jObj);
	    		
	    		jsonResp.add("result", jArr);
	            jsonResp.add("status", new JsonPrimitive("good"));
	    		// results counts the entries in result, and it is always 1 on this branch.
	    		jsonResp.addProperty("results",1);
	            

	    		// The flag is a boxed Boolean, and null counts the same as false.
	    		if(bDOEXTRAS != null && bDOEXTRAS)
	    		{
		    		//also add the companion relons, if requested
		    		Set<Long> nids = new HashSet<Long>();
		    		nids.add(nid);
		    		// The nid is wrapped in a one-element set because getMinWithImg takes a
		    		// collection. The relons it returns go under extra_relons, beside result
		    		// rather than inside it.
		    		Collection<NarrRecord> DbRecords = NeuronHelper.getMinWithImg(nids);
		    		jsonResp.add("extra_relons",JsonHelper.processRelons(DbRecords));
	    		}
	    		
	            
    	        // Counts this nid's ghost booty payments with the same three filters as
    	        // getTopGhostBootyMiners, so the number matches the hits that method would show
    	        // for the nid.
    	        int ghostBootyWins = Db.useDSLContext(ctx -> {
    	            return ctx.selectCount()
    	                .from(RelonsPayment.RELONS_PAYMENT)
    	                .where(RelonsPayment.RELONS_PAYMENT.TO_A.eq(nid))
    	                .and(RelonsPayment.RELONS_PAYMENT.FROM_NID.eq(Consts2.NID_GHOSTNET))
    	                .and(RelonsPayment.RELONS_PAYMENT.RELN.eq(Consts2.NID_GHOST_MINE_BOOTY))
    	                .and(RelonsPayment.RELONS_PAYMENT.TYPE.eq((byte)17))
    	                .fetchOne(0, int.class);
    	        });

    	        // Ranks every receiver by win count with row_number over a derived table, then
    	        // picks this nid's row. row_number gives ties distinct, consecutive ranks; for
    	        // example, wins 5, 3, 3 rank 1, 2, 3, with the order of the two 3s unspecified. A
    	        // nid with no payments is not in the table and gets rank 0.
    	        int ghostBootyRank = Db.useDSLContext(ctx -> {
    	        	
    	            Table<?> winCounts = ctx
    	                .select(
    	                    RelonsPayment.RELONS_PAYMENT.TO_A,
    	                    DSL.count().as("wins")
    	                )
    	                .from(RelonsPayment.RELONS_PAYMENT)
    	                .where(RelonsPayment.RELONS_PAYMENT.FROM_NID.eq(Consts2.NID_GHOSTNET))
    	                .and(RelonsPayment.RELONS_PAYMENT.RELN.eq(Consts2.NID_GHOST_MINE_BOOTY))
    	                .and(RelonsPayment.RELONS_PAYMENT.TYPE.eq((byte)17))
    	                .groupBy(RelonsPayment.RELONS_PAYMENT.TO_A)
    	                .asTable("win_counts");

    	            Table<?> ranked = ctx
    	                .select(
    	                    winCounts.field("to_a", Long.class),
    	                    winCounts.field("wins", Integer.class),
    	                    DSL.rowNumber().over(DSL.orderBy(winCounts.field("wins", Integer.class).desc())).as("rank")
    	                )
    	                .from(winCounts)
    	                .asTable("ranked_users");

    	            Record rankRecord = ctx
    	                .select(ranked.field("rank", Integer.class))
    	                .from(ranked)
    	                .where(ranked.field("to_a", Long.class).eq(nid))
    	                .fetchOne();

    	            // fetchOne returns null when the nid has no row in the ranked table, and the
    	            // ternary turns that into 0 instead of unboxing null.
    	            return rankRecord != null ? rankRecord.get(0, int.class) : Integer.valueOf(0);
    	        });

    	        // jObj is already in jArr, but the array holds the same object, so properties
    	        // added here still appear in the response.
    	        jObj.addProperty("ghost_booty", ghostBootyWins);
    	        jObj.addProperty("rank_ghost_booty", ghostBootyRank);
	    	}
		}catch (Exception e) {
		    jsonResp.add("status", new JsonPrimitive("error"));
		    jsonResp.addProperty("message", "Error fetching ranks: " + e.getMessage());
		    e.printStackTrace(); // For debugging
		}
		
		return jsonResp;
	}
	
	//missing or unreadable values fall back to a default instead of failing the request
    private static Integer getIntSafe(Record record, int index) {
        try {
            // getValue converts the cell to the requested type. A null cell, a failed conversion
            // and an index past the last column all end up as 0.
            Integer val = record.getValue(index, Integer.class);
            return val != null ? val : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static Long getLongSafe(Record record, int index) {
        try {
            // Same fallback as getIntSafe, returning 0L for a null or unreadable cell.
            Long val = record.getValue(index, Long.class);
            return val != null ? val : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }
    private static String getStringSafe(Record record, int index) {
        try {
            // Same fallback, returning the empty string, which is what awv_role shows when the
            // view has no value.
            String val = record.getValue(index, String.class);
            return val != null ? val : "";
        } catch (Exception e) {
            return "";
        }
    }
    
    
    /**
     * Sums the TO_S column of NARR rows paid from NID_ANNE_DEV_FUND with type 7 and reln equal to
     * the user, at heights above 0. TO_S is cast to DECIMAL(19,0) in SQL so it can be summed as a
     * number. COALESCE turns the no-rows case into 0 instead of a null sum, so value1 is never
     * null here.
     */
    public static Long getSwapVolumeAnnies(Long nid) {
    	
    	
    	
        return Db.useDSLContext(ctx -> {
            // Create field reference with proper type
            Field<BigDecimal> toSAsNumber = DSL.field("CAST(" + Narr.NARR.TO_S.getName() + " AS DECIMAL(19,0))", BigDecimal.class);
            
            Record1<BigDecimal> result = ctx
                .select(DSL.coalesce(DSL.sum(toSAsNumber), BigDecimal.ZERO))
                .from(Narr.NARR)
                .where(Narr.NARR.FROM_NID.eq(Consts.NID_ANNE_DEV_FUND))
                .and(Narr.NARR.TYPE.eq(Byte.valueOf((byte)7)))
                .and(Narr.NARR.RELN.eq(nid))
                .and(Narr.NARR.HEIGHT.gt(0))
                .fetchOne();
            
            // longValue narrows the decimal sum; a total beyond the long range keeps only its
            // low-order bits.
            return result.value1().longValue();
        });
    }
    
    /**
     * Converts annies to whole annecoins by integer division by 100 before choosing a tier. For
     * example, 123,456,789 annies become 1,234,567 annecoins, which is at least 500,000 and below
     * 5,000,000, so the rate is 200.
     */
    public static int getDiscountRateForUser(Long user_nid)
    {
    	Long swap_volume_annies = getSwapVolumeAnnies(user_nid);
    	// A null volume gives rate 0, the same as no purchases at all.
    	if(swap_volume_annies==null)
    	{
    		return 0;
    	}
    	Long swap_volume_annecoins = Long.valueOf(swap_volume_annies/100L);
    	return getDiscountRate(swap_volume_annecoins);
    }
    /**
     * These are the upper bounds of the discount tiers in whole annecoins. Each tier runs from the
     * previous threshold up to, but not including, its own threshold.
     */
    private static final long ADF_BUYSIDE_THRESH_2 = 500000L; 
    private static final long ADF_BUYSIDE_THRESH_3 = 5000000L; 
    private static final long ADF_BUYSIDE_THRESH_4 = 50000000L;
    private static final long ADF_BUYSIDE_THRESH_5 = 500000000L;
    private static final long ADF_BUYSIDE_THRESH_6 = 1000000000L;
    private static final long ADF_BUYSIDE_THRESH_7 = 20000000000L;
    
    /**
     * Checks the thresholds in ascending order and returns the tier of the first bound above the
     * total. A total of 0 gives 0; 1 to 499,999 give 100; then 200, 300, 500, 800 and 1200; and
     * 20,000,000,000 or more give 1700. A negative total is below the first bound and falls into
     * the 100 tier.
     */
    public static int getDiscountRate(long totalBuysIn_ANNECOIN)
    {
    	System.out.println("(getDiscountRate) totalBuysIn_ANNECOIN: "+totalBuysIn_ANNECOIN);
        if (totalBuysIn_ANNECOIN == 0) {
            return 0;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_2) {
            return 100;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_3) {
            return 200;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_4) {
            return 300;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_5) {
            return 500;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_6) {
            return 800;
        }
        else if (totalBuysIn_ANNECOIN < ADF_BUYSIDE_THRESH_7) {
            return 1200;
        }
        else {
            return 1700;
        }
    }
	/**
	 * Adds one to RELONS_SPONSORED on the latest row at the current chain height. It never writes
	 * a historic snapshot first, so the latest row is only moved forward in place.
	 */
	public static void incrimentRelonsSponsored(DSLContext ctx, Long anneid) 
	{
		
		
		
		// The cached record is changed directly, so the new count is visible to later cache
		// readers as soon as it is set, before the update runs.
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setRelonsSponsored(1);
			
			int height = ANNE.getHeight();  
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		int height = ANNE.getHeight();
		int relons_sponsored = air.getRelonsSponsored() + 1;
		air.setRelonsSponsored(relons_sponsored);
		
		//other times, just increment it (and check height)
		
		try {
			// When the chain has moved past the row's height, the height column moves along with
			// the count. At an equal or lower height only the count changes and the stored height
			// stays.
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.RELONS_SPONSORED, relons_sponsored)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.RELONS_SPONSORED, relons_sponsored)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			// On a database error the cached record is replaced with a fresh read and the height
			// comparison is made again against it. The count written is still the one computed
			// before the error.
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.RELONS_SPONSORED, relons_sponsored)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.RELONS_SPONSORED, relons_sponsored)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		// The height is set on whatever record air now refers to, which after the catch is the
		// freshly read copy.
		air.setHeight(height);
		
	}//end Relons Sponsored...
	
	/**
	 * Copies the given record as a non-latest row at its own stored height, keeping the counters
	 * as they were before the caller overwrites the latest row. Callers run it before their update
	 * so the copy holds the old values. An insert that conflicts is skipped without an error.
	 */
	public static void insertHistoricFromExisting(DSLContext ctx, AnneidRecord air)
	{
		
		// A record at height -1 is only logged in red and is not copied.
		if(air.getHeight() == -1)
		{
			CDEBUG.printf(CDEBUG.RED,"who is doing this?");
			return;
		}
		
		ctx.insertInto(Anneid.ANNEID,
				Anneid.ANNEID.NID,
				Anneid.ANNEID.ANDY_ACTIONS,
				Anneid.ANNEID.RELONS_SPONSORED,
				Anneid.ANNEID.HANAIS,
				Anneid.ANNEID.SPONSORED_NEURONS,
				Anneid.ANNEID.DID_ANNEX,
				Anneid.ANNEID.GOT_ANNEXED,
				Anneid.ANNEID.BLOCKS_MINED,
				Anneid.ANNEID.SHARE_MINES,
				Anneid.ANNEID.BOOSTYBACKS_WON,
				Anneid.ANNEID.LATEST,
				Anneid.ANNEID.HEIGHT,
				Anneid.ANNEID.AWV_REP,
				Anneid.ANNEID.AWV_ROLE,
				Anneid.ANNEID.AWV_REP_NEG
				
				)
        .values(
        		//replicate the previous latest as a historic row at its own height
        		air.getNid(),
        		air.getAndyActions(),
        		air.getRelonsSponsored(),
        		air.getHanais(),
        		air.getSponsoredNeurons(),
        		air.getDidAnnex(),
        		air.getGotAnnexed(),
        		air.getBlocksMined(),
        		air.getShareMines(),
        		air.getBoostybacksWon(),
        		false, //mark old as not the current one anymore, by not being latest
        		air.getHeight(),
        		air.getAwvRep(),
        		air.getAwvRole(),
        		air.getAwvRepNeg()
        	)
        .onConflictDoNothing()
        .execute();
	}

	/**
	 * Sets AWV_ROLE to j for the identity at the given height, snapshotting the previous latest
	 * row first when the height is newer. Unlike the counter methods, the snapshot here does not
	 * depend on the blockchain processor being live. The call is also logged through the network
	 * parameters instance.
	 */
	public static void makeJustice(DSLContext ctx, Long anneid, int height) {
		
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.AL1Log("make justice "+anneid);
		
		
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAwvRole("j");
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		//other times, create a new record if we are writing a higher (future) height.

		if(height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		air.setAwvRole("j");
		
		try {
			// A height above the cached height moves the row's height too, so the latest row then
			// stands at the new height with the copy kept below it. At an equal or lower height
			// only the role is rewritten.
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "j")
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "j")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			// After a database error the cache copy is reloaded and the same two-way choice is
			// made again against its height.
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "j")
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "j")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		// The cached height only moves after the write, so the next caller's comparison and
		// snapshot use this height.
		air.setHeight(height);
	}

	/**
	 * Mirrors makeJustice but sets AWV_ROLE to p, with the same insert, snapshot and update steps,
	 * and without the log call.
	 */
	public static void removeJustice(DSLContext ctx, Long anneid, int height) {
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAwvRole("p");
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		air.setAwvRole("p");
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.HEIGHT, height)
				  .set(Anneid.ANNEID.AWV_ROLE, "p")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "p")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.HEIGHT, height)
				  .set(Anneid.ANNEID.AWV_ROLE, "p")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_ROLE, "p")
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}
	
	/**
	 * Adds one to AWV_REP at the given height. A new identity starts at 1, and an existing one
	 * gets a snapshot first when the height is newer than the cached one, whether or not the
	 * processor is live.
	 */
	public static void incrimentAWVRep(DSLContext ctx, Long anneid, int height) {
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAwvRep(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		int awv_rep = air.getAwvRep() + 1;
		// The increment is stored on the cached record before the database write, so the cache
		// already shows the new value if the write fails.
		air.setAwvRep(awv_rep);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP, awv_rep)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP, awv_rep)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP, awv_rep)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP, awv_rep)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}
	/**
	 * Same flow as incrimentAWVRep, but for AWV_REP_NEG. A null stored count is treated as 0, so
	 * the first increment of an existing row writes 1.
	 */
	public static void incrimentAWVRepNeg(DSLContext ctx, Long anneid, int height) {
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAwvRepNeg(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		Integer awv_rep_neg = air.getAwvRepNeg();
		int awv_rep = (awv_rep_neg == null ? 0 : awv_rep_neg) + 1;
		air.setAwvRepNeg(awv_rep);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP_NEG, awv_rep)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP_NEG, awv_rep)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP_NEG, awv_rep)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.AWV_REP_NEG, awv_rep)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}
	/**
	 * Records one annex by the identity: DID_ANNEX and SPONSORED_NEURONS both rise by one, and a
	 * new record starts both at 1. A snapshot is taken only while the blockchain processor reports
	 * live.
	 */
	public static void incrimentDidANNEX(DSLContext ctx, Long anneid, int height) {
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setDidAnnex(1);
			air.setSponsoredNeurons(1);//self sponsored as well
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		int didAnnex = air.getDidAnnex() + 1;
		int sponsored_neurons = air.getSponsoredNeurons() + 1;
		air.setDidAnnex(didAnnex);
		air.setSponsoredNeurons(sponsored_neurons);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.DID_ANNEX, didAnnex)
				  .set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.DID_ANNEX, didAnnex)
				  .set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.DID_ANNEX, didAnnex)
				  .set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.DID_ANNEX, didAnnex)
				  .set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}
	/**
	 * Adds one to GOT_ANNEXED for the identity that was annexed, with the same live-gated snapshot
	 * and two-way update as incrimentDidANNEX.
	 */
	public static void incrimentGotANNEXED(DSLContext ctx, Long anneid, int height) {
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setGotAnnexed(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		int gotAnnexed = air.getGotAnnexed() + 1;
		air.setGotAnnexed(gotAnnexed);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
                  .set(Anneid.ANNEID.HEIGHT, height)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}else {
				ctx.update(Anneid.ANNEID)
				  .set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
				  .where(Anneid.ANNEID.NID.eq(anneid))
				  .and(Anneid.ANNEID.LATEST.eq(true))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}
	
	/**
	 * Zeroes the counters only. Height and latest stay unset and the AWV fields are not touched,
	 * so every caller sets height and latest before passing the record to insertANNEID.
	 */
	public static AnneidRecord newDefaultANNEID(Long anneid)
	{
		AnneidRecord air = new AnneidRecord();
		air.setNid(anneid);
		air.setAndyActions(0);
		air.setBlocksMined(0);
		air.setBoostybacksWon(0L);
		air.setDidAnnex(0);
		air.setGotAnnexed(0);
		air.setHanais(0);
		air.setSponsoredNeurons(0);
		air.setRelonsSponsored(0);
		air.setShareMines(0);
		//no height
		//no latest
		return air;		
	}
	/**
	 * Adds one andy action and returns the new total; a new identity returns 1. The update
	 * conditions here are stricter than in the role methods. The newer-height branch only matches
	 * a latest row still at the cached height, and the same-height branch only matches a latest
	 * row already at the given height. If the database row has drifted from what the cache
	 * expects, zero rows change and no exception is raised.
	 */
	public static int incrimentAndyActions(DSLContext ctx, Long anneid, int height) 
	{
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAndyActions(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return 1;
		}
		//other times, create a new record if we are writing a higher (future) height.
		
		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		Integer andy_actions = air.getAndyActions();
		if(andy_actions == null)
		{
			//andy actions null set 1 not increment from null
			andy_actions = 1;
		}else {
			andy_actions = andy_actions + 1;
		}
		air.setAndyActions(andy_actions);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)

                  .set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
                  .set(Anneid.ANNEID.HEIGHT, height)
          		.where(Anneid.ANNEID.NID.eq(anneid))
				.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
					.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
				.set(Anneid.ANNEID.HEIGHT, height)
          		.where(Anneid.ANNEID.NID.eq(anneid))
				.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				
					.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)

			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setHeight(height);
		// Returns the total as kept in the cache, whether or not the guarded update changed a row.
		return andy_actions;
	}
	
	/**
	 * Batch form that adds aas actions at once. A null stored count is replaced by aas, and
	 * otherwise aas is added; for example, 4 stored plus aas 3 writes 7. The snapshot, guard and
	 * fallback steps are the same as in incrimentAndyActions.
	 */
	public static int incrimentAndyActionsBatch(DSLContext ctx, Long anneid, int aas, int height) 
	{
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setAndyActions(aas);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return aas;
		}
		//other times, create a new record if we are writing a higher (future) height.
		
		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		Integer andy_actions = air.getAndyActions();
		if(andy_actions == null)
		{
			//andy actions null set to the batch count, not increment from null
			andy_actions = aas;
		}else {
			andy_actions = andy_actions + aas;
		}
		air.setAndyActions(andy_actions);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)

                  .set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
                  .set(Anneid.ANNEID.HEIGHT, height)
          		.where(Anneid.ANNEID.NID.eq(anneid))
				.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
					.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)
				.set(Anneid.ANNEID.HEIGHT, height)
          		.where(Anneid.ANNEID.NID.eq(anneid))
				.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				
					.set(Anneid.ANNEID.ANDY_ACTIONS, andy_actions)

			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setHeight(height);
		return andy_actions;
	}
	/**
	 * Adds one to SPONSORED_NEURONS at the given height. It uses the live-gated snapshot and the
	 * same height guards as incrimentAndyActions, so an update whose guard fails changes nothing
	 * silently.
	 */
	public static void incrimentSponsoredNeurons(DSLContext ctx, Long anneid, int height) 
	{
		
		
		
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);

		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setSponsoredNeurons(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)

		int sponsored_neurons = air.getSponsoredNeurons() + 1;
		air.setSponsoredNeurons(sponsored_neurons);
		
		
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
                
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
                    .set(Anneid.ANNEID.SPONSORED_NEURONS, sponsored_neurons)
                    
                      .where(Anneid.ANNEID.NID.eq(anneid))
			    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .execute();
			}
		}
		air.setHeight(height);
		
	}


	/**
	 * Credits one block: the generator gets a block mined and the share miner slots sm1nid to
	 * sm7nid get a share mine each, all at the block's height in one database context. The slots
	 * are checked as a chain, so the first null slot ends it. For example, with sm1 and sm2 set,
	 * sm3 null and sm4 set, only sm1 and sm2 are credited.
	 */
	public static void incrimentMiningVars(Block block, int height) {
        Db.useDSLContext(ctx -> {
        	//the generator gets a solo mine, each present share miner slot in order gets a share mine
        	incrimentBlocksMined(ctx,block.getGeneratorId(),height);
      		if(block.sm1nid != null)
      		{
      			incrimentShareMines(ctx,block.sm1nid,height);
      			if(block.sm2nid != null)
      			{
      	        	incrimentShareMines(ctx,block.sm2nid,height);
      				if(block.sm3nid != null)
          			{
          	        	incrimentShareMines(ctx,block.sm3nid,height);
          				if(block.sm4nid != null)
                  			{
                  	        	incrimentShareMines(ctx,block.sm4nid,height);
                  				if(block.sm5nid != null)
                          		{
                          	        	incrimentShareMines(ctx,block.sm5nid,height);
                          				if(block.sm6nid != null)
                                  		{
                                  	        	incrimentShareMines(ctx,block.sm6nid,height);
                                  			if(block.sm7nid != null)
                                          		{
                                          	        	incrimentShareMines(ctx,block.sm7nid,height);
                                          		}
                                  		}
                          		}
                  			}
          			}
      			}
      	  }
        
        });	        
	}
	/**
	 * Adds one to BLOCKS_MINED for the generator. It uses the live-gated snapshot and the height
	 * guards described for incrimentAndyActions, so the latest row changes only when its stored
	 * height matches what the guard expects.
	 */
	public static void incrimentBlocksMined(DSLContext ctx, Long anneid, int height) 
	{
		
		
		
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setBlocksMined(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		int blocksmined = air.getBlocksMined() + 1;
		air.setBlocksMined(blocksmined);
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BLOCKS_MINED, blocksmined)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BLOCKS_MINED, blocksmined)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.BLOCKS_MINED, blocksmined)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				
					.set(Anneid.ANNEID.BLOCKS_MINED, blocksmined)

			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setHeight(height);
		
	}//end blocks_mined
	
/**
 * Overwrites BLOCKS_MINED and SHARE_MINES with the given absolute values at the current chain
 * height. It logs and writes nothing when both already equal the cached values. Otherwise it
 * snapshots while live, then updates under the same height guards as the counter methods.
 */
public static void heal_manuallySetMinerMeta(DSLContext ctx, Long anneid, int blocks_mined, int share_mines) {
		
		
		
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);

		int height = ANNE.getHeight();  
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setBlocksMined(blocks_mined);
			air.setShareMines(share_mines);
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		// The comparison is against the cached copy, not a fresh read, and unboxes the stored
		// counts.
		if(air.getBlocksMined()==blocks_mined && air.getShareMines()==share_mines)
		{
			System.out.println("no blocks mined/share mines update needed.");
			return;
		}
		System.out.println("updating "+anneid+" to blocks_mined "+blocks_mined+" share_mines: "+share_mines);
		
		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		

		try {
			if(height > air.getHeight())
			{		
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BLOCKS_MINED, blocks_mined)
				.set(Anneid.ANNEID.SHARE_MINES, share_mines)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BLOCKS_MINED, blocks_mined)
				.set(Anneid.ANNEID.SHARE_MINES, share_mines)
				.where(Anneid.ANNEID.NID.eq(anneid))
				.and(Anneid.ANNEID.LATEST.eq(true))
				.and(Anneid.ANNEID.HEIGHT.eq(height))
				.execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.BLOCKS_MINED, blocks_mined)
				.set(Anneid.ANNEID.SHARE_MINES, share_mines)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.BLOCKS_MINED, blocks_mined)
				.set(Anneid.ANNEID.SHARE_MINES, share_mines)
				
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setBlocksMined(blocks_mined);
		air.setShareMines(share_mines);
		air.setHeight(height);
		
	}//end miner meta
	
/**
 * Overwrites RELONS_SPONSORED and SPONSORED_NEURONS with absolute values at the current chain
 * height. It skips the write when both already match the cache, and otherwise follows the same
 * snapshot and guarded-update steps as heal_manuallySetMinerMeta.
 */
public static void heal_manuallySetSpFix(DSLContext ctx, Long anneid, int sp_relons, int sp_neurons) {
		
		// A null or zero nid is logged and ignored before the cache is touched. The null check
		// comes first, so the comparison with zero never unboxes null.
		if(anneid == null || anneid == 0 || anneid.equals(0.0f))
		{
			System.out.println("WHAT THE HECK????");
			return;
		}
		
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);

		int height = ANNE.getHeight();  
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setRelonsSponsored(sp_relons);
			air.setSponsoredNeurons(sp_neurons);
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		
		if(air.getRelonsSponsored()==sp_relons && air.getSponsoredNeurons()==sp_neurons)
		{
			System.out.println("no sp updates ndeeded.");
			return;
		}
		System.out.println("updating "+anneid+" to sp_relons "+sp_relons+" sp_neurons: "+sp_neurons);
		
		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		

		try {
			if(height > air.getHeight())
			{		
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.RELONS_SPONSORED, sp_relons)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sp_neurons)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.RELONS_SPONSORED, sp_relons)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sp_neurons)
				
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.RELONS_SPONSORED, sp_relons)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sp_neurons)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				
				.set(Anneid.ANNEID.RELONS_SPONSORED, sp_relons)
				.set(Anneid.ANNEID.SPONSORED_NEURONS, sp_neurons)
				
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setRelonsSponsored(sp_relons);
		air.setSponsoredNeurons(sp_neurons);
		air.setHeight(height);
		
	}


/**
 * Overwrites DID_ANNEX and GOT_ANNEXED with absolute values at the current chain height. Unchanged
 * values give an early return; otherwise a snapshot is taken while live, followed by the guarded
 * two-way update.
 */
public static void heal_manuallySetDidAnnexGotAnnex(DSLContext ctx, Long anneid, int didAnnex, int gotAnnexed) {
	
	
	
	AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);

	int height = ANNE.getHeight();  
	
	if(air == null)
	{
		//need to insert (which assumes it doesnt exist)
		air = newDefaultANNEID(anneid);
		air.setDidAnnex(didAnnex);
		air.setGotAnnexed(gotAnnexed);
		air.setHeight(height);
		air.setLatest(true);
		
		air = insertANNEID(ctx, air);
		ANNEIDCACHE.addToAIR(anneid,air);
		return;
	}
	
	if(air.getDidAnnex()==didAnnex && air.getGotAnnexed()==gotAnnexed)
	{
		System.out.println("no annex updates ndeeded.");
		return;
	}
	System.out.println("updating "+anneid+" to didAnnex "+didAnnex+" gotannexed: "+gotAnnexed);
	
	if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
	{
		insertHistoricFromExisting(ctx,air);
	}
	

	try {
		if(height > air.getHeight())
		{		
			ctx.update(Anneid.ANNEID)
			.set(Anneid.ANNEID.DID_ANNEX, didAnnex)
			.set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
			.set(Anneid.ANNEID.HEIGHT, height)
			.where(Anneid.ANNEID.NID.eq(anneid))
    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
    		.and(Anneid.ANNEID.LATEST.eq(true))
			.execute();
			
			
		}else {
			
			ctx.update(Anneid.ANNEID)
			.set(Anneid.ANNEID.DID_ANNEX, didAnnex)
			.set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
			
		      .where(Anneid.ANNEID.NID.eq(anneid))
    		  .and(Anneid.ANNEID.LATEST.eq(true))
			  .and(Anneid.ANNEID.HEIGHT.eq(height))
			  .execute();
		}
	}catch(DataAccessException e)
	{
		System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
		air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
		if(height > air.getHeight())
		{
			ctx.update(Anneid.ANNEID)
			
			.set(Anneid.ANNEID.DID_ANNEX, didAnnex)
			.set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
			.set(Anneid.ANNEID.HEIGHT, height)
			.where(Anneid.ANNEID.NID.eq(anneid))
    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
    		.and(Anneid.ANNEID.LATEST.eq(true))
			.execute();
		}else {
			ctx.update(Anneid.ANNEID)
			
			.set(Anneid.ANNEID.DID_ANNEX, didAnnex)
			.set(Anneid.ANNEID.GOT_ANNEXED, gotAnnexed)
			
		      .where(Anneid.ANNEID.NID.eq(anneid))
    		  .and(Anneid.ANNEID.LATEST.eq(true))
			  .and(Anneid.ANNEID.HEIGHT.eq(height))
			  .execute();
		}
	}
	air.setDidAnnex(didAnnex);
	air.setGotAnnexed(gotAnnexed);
	air.setHeight(height);
	
}//end annex

/**
 * Overwrites BOOSTYBACKS_WON with an absolute total at the current chain height, following the
 * same skip, snapshot and guarded update steps as the other heal methods.
 */
public static void heal_manuallyBoostybacks(DSLContext ctx, Long anneid, Long boostybacks) {
	
	
	
	AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);

	int height = ANNE.getHeight();  
	
	if(air == null)
	{
		//need to insert (which assumes it doesnt exist)
		air = newDefaultANNEID(anneid);
		air.setBoostybacksWon(boostybacks);
		air.setHeight(height);
		air.setLatest(true);
		
		air = insertANNEID(ctx, air);
		ANNEIDCACHE.addToAIR(anneid,air);
		return;
	}
	
	// equals compares the boxed Long values, so a matching total counts as no change even when the
	// two objects differ.
	if(air.getBoostybacksWon().equals(boostybacks))
	{
		System.out.println("no update ndeeded.");
		return;
	}
	System.out.println("updating "+anneid+" to boostybacks "+boostybacks);
	
	if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
	{
		insertHistoricFromExisting(ctx,air);
	}
	

	try {
		if(height > air.getHeight())
		{		
			ctx.update(Anneid.ANNEID)
			.set(Anneid.ANNEID.BOOSTYBACKS_WON, boostybacks)
			.set(Anneid.ANNEID.HEIGHT, height)
			.where(Anneid.ANNEID.NID.eq(anneid))
    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
    		.and(Anneid.ANNEID.LATEST.eq(true))
			.execute();
			
			
		}else {
			
			ctx.update(Anneid.ANNEID)
			.set(Anneid.ANNEID.BOOSTYBACKS_WON, boostybacks)
			
		      .where(Anneid.ANNEID.NID.eq(anneid))
    		  .and(Anneid.ANNEID.LATEST.eq(true))
			  .and(Anneid.ANNEID.HEIGHT.eq(height))
			  .execute();
		}
	}catch(DataAccessException e)
	{
		System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
		air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
		if(height > air.getHeight())
		{
			ctx.update(Anneid.ANNEID)
			
			.set(Anneid.ANNEID.BOOSTYBACKS_WON, boostybacks)
			.set(Anneid.ANNEID.HEIGHT, height)
			.where(Anneid.ANNEID.NID.eq(anneid))
    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
    		.and(Anneid.ANNEID.LATEST.eq(true))
			.execute();
		}else {
			ctx.update(Anneid.ANNEID)
			
			.set(Anneid.ANNEID.BOOSTYBACKS_WON, boostybacks)
			
		      .where(Anneid.ANNEID.NID.eq(anneid))
    		  .and(Anneid.ANNEID.LATEST.eq(true))
			  .and(Anneid.ANNEID.HEIGHT.eq(height))
			  .execute();
		}
	}
	air.setBoostybacksWon(boostybacks);
	air.setHeight(height);
	
}//end boostybacks


	/**
	 * Adds one to SHARE_MINES for a share miner. It is called once per filled slot by
	 * incrimentMiningVars, with the same snapshot and height guards as incrimentBlocksMined.
	 */
	public static void incrimentShareMines(DSLContext ctx, Long anneid, int height) 
	{
		AnneidRecord air = ANNEIDCACHE.getANNEID(anneid, true);
		
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(anneid);
			air.setShareMines(1);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(anneid,air);
			return;
		}
		
		//other times, create a new record if we are writing a higher (future) height.

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		int sharesmined = air.getShareMines() + 1;
		air.setShareMines(sharesmined);
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SHARE_MINES, sharesmined)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SHARE_MINES, sharesmined)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+anneid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(anneid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SHARE_MINES, sharesmined)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(anneid))
	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.SHARE_MINES, sharesmined)
			      .where(Anneid.ANNEID.NID.eq(anneid))
	    		  .and(Anneid.ANNEID.LATEST.eq(true))
				  .and(Anneid.ANNEID.HEIGHT.eq(height))
				  .execute();
			}
		}
		air.setHeight(height);
	}//end share mines

	/**
	 * Adds payout_per_winner to BOOSTYBACKS_WON for the winner; for example, 250 stored plus 40
	 * writes 290. A new winner starts at the payout itself. The same live-gated snapshot and
	 * height guards apply as for the mining counters.
	 */
	public static void addBoostiesBack(DSLContext ctx, Long winner_nid, Long payout_per_winner, int height) {

		AnneidRecord air = ANNEIDCACHE.getANNEID(winner_nid, true);
		if(air == null)
		{
			//need to insert (which assumes it doesnt exist)
			air = newDefaultANNEID(winner_nid);
			air.setBoostybacksWon(payout_per_winner);
			
			air.setHeight(height);
			air.setLatest(true);
			
			air = insertANNEID(ctx, air);
			ANNEIDCACHE.addToAIR(winner_nid,air);
			return;
		}		

		if(ANNE.getBlockchainProcessor().isLive() && height > air.getHeight())
		{
			insertHistoricFromExisting(ctx,air);
		}
		
		//other times, just increment it (and check height)
		
		long bbw = air.getBoostybacksWon() + payout_per_winner;
		air.setBoostybacksWon(bbw);
		
		try {
			if(height > air.getHeight())
			{
				//its new, so lets update
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BOOSTYBACKS_WON, bbw)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(winner_nid))

	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
				
				
			}else {
				
				// In this branch the height condition requires the row to be at the given height
				// already, so a payout at a height below the stored one changes no row.
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BOOSTYBACKS_WON, bbw)
			      .where(Anneid.ANNEID.NID.eq(winner_nid))
	    		  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .and(Anneid.ANNEID.LATEST.eq(true))
			      .execute();
			}
		}catch(DataAccessException e)
		{
			System.out.println("Audit CACHE height: "+air.getHeight()+" nid="+winner_nid+" AND height="+height);
			air = ANNEIDCACHE.getANNEID_forceNew(winner_nid); //demands a fresh copy, then continue
			if(height > air.getHeight())
			{
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BOOSTYBACKS_WON, bbw)
				.set(Anneid.ANNEID.HEIGHT, height)
				.where(Anneid.ANNEID.NID.eq(winner_nid))

	    		.and(Anneid.ANNEID.HEIGHT.eq(air.getHeight()))
	    		.and(Anneid.ANNEID.LATEST.eq(true))
				.execute();
			}else {
				ctx.update(Anneid.ANNEID)
				.set(Anneid.ANNEID.BOOSTYBACKS_WON, bbw)
			      .where(Anneid.ANNEID.NID.eq(winner_nid))

	    		  .and(Anneid.ANNEID.HEIGHT.eq(height))
			      .and(Anneid.ANNEID.LATEST.eq(true))
			      .execute();			}
		}
		air.setHeight(height);
	}

	/**
	 * Totals DID_ANNEX, RELONS_SPONSORED and SPONSORED_NEURONS over every latest row except
	 * NID_ANNE and writes them into the caller's object. Nothing is returned, and with no rows all
	 * three totals are 0. Every latest row is fetched and summed in Java, so the cost grows with
	 * the number of identities.
	 */
	public static void getShowcaseTotals(JsonObject jObj) {
		Db.useDSLContext(ctx -> {
		    Collection<AnneidRecord> results = ctx.selectFrom(Anneid.ANNEID)
		        .where(Anneid.ANNEID.NID.notEqual(Consts.NID_ANNE))
		        .and(Anneid.ANNEID.LATEST.eq(true))
		        .fetch();
		    
		    int annexes = 0;
		    int sp_relons = 0;
		    int sp_neurons = 0;
		    
		    for(AnneidRecord anneidRecord : results) {
		        annexes += anneidRecord.getDidAnnex();
		        sp_relons += anneidRecord.getRelonsSponsored();
		        sp_neurons += anneidRecord.getSponsoredNeurons();
		    }
		    
		    // The property names differ from the column names: sponsored_relons, neurons_sponsored
		    // and annexes are the keys a reader of the showcase object sees.
		    jObj.addProperty("sponsored_relons",sp_relons);
		    jObj.addProperty("neurons_sponsored",sp_neurons);
		    jObj.addProperty("annexes",annexes);
		});
	}


	

}
