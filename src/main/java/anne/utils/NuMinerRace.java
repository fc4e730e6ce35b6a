/*
 * One NuMiner race, read from the relons of its race neuron (be NID_NUMINER_RACETYPE_LIMITED or
 * _OPEN): the entry amount, the number of players a limited race waits for, its entrants (type 7
 * NID_NUMINER_RACE_ENTRY relons to each entrant, in entry order) and its status. A limited race
 * closes when its last seat is taken: the closing entry writes the status relon (seed
 * race+"racestatus_closed") and the race block relon (seed race+"heighofrace"), and the block that
 * mines that relon decides the race. The entrants are ranked as the NuMiner ranks share miners:
 * the last 6, 5, 4 or 3 digits of an entrant's unsigned nid found in that block's id give its tier
 * (full, big, mid, mini), the longest match first, ties in entry order.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.ANNE;
import anne.Block;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;

import brs.Account;
import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jooq.Condition;

public class NuMinerRace {

	public Long race_nid = null;
	public Long race_type = null;
	public Long creator_nid = null;
	public Long status = null;
	public long entry_annies = 0L;
	public int players_required = 0;
	/** Entrants in entry order; entry_txids holds the entry relon of each. */
	public List<Long> entrants = new ArrayList<Long>();
	public List<Long> entry_txids = new ArrayList<Long>();
	/** The height of the block that decides the race, once the closing relon is mined. */
	public Integer race_height = null;
	public String race_block_id = null;
	public List<RaceRank> ranking = new ArrayList<RaceRank>();
	public Boolean bEXISTS = false;

	/** Entry relons written at validation that the race must count before they are read back. */
	private final List<Long> rc_emus = new ArrayList<Long>();

	public static class RaceRank {
		public final Long nid;
		/** 6 full, 5 big, 4 mid, 3 mini, 0 no match. */
		public final int tier;
		public final int entry_order;

		public RaceRank(Long nid, int tier, int entry_order) {
			this.nid = nid;
			this.tier = tier;
			this.entry_order = entry_order;
		}
	}

	public NuMinerRace(Long race_nid) {
		this(race_nid, true, ANNE.getHeight());
	}

	public NuMinerRace(Long race_nid, boolean bLOAD) {
		this(race_nid, bLOAD, ANNE.getHeight());
	}

	public NuMinerRace(Long race_nid, boolean bLOAD, int h) {
		this.race_nid = race_nid;
		if (bLOAD) {
			loadRaceDetails(h);
		}
	}

	public static Long statusClosedTxid(Long race_nid) {
		return Conversions.getSeededLongFromString(race_nid.toString() + "racestatus_closed");
	}

	public static Long raceHeightTxid(Long race_nid) {
		return Conversions.getSeededLongFromString(race_nid.toString() + "heighofrace");
	}

	/** Counts the entry relon emutxid of race_nid even before it can be read back by race. */
	public void addRCEmu(Long race_nid, Long emutxid) {
		if (this.race_nid != null && this.race_nid.equals(race_nid) && emutxid != null && !rc_emus.contains(emutxid)) {
			rc_emus.add(emutxid);
		}
	}

	/** The tier of nid against a block id: the longest of its last 6..3 digits found in it. */
	public static int tierOf(Long nid, String blockidstr) {
		String s = Conversions.getUnsignedString(nid);
		for (int digits = 6; digits >= 3; digits--) {
			if (s.length() >= digits && blockidstr.indexOf(s.substring(s.length() - digits)) > -1) {
				return digits;
			}
		}
		return 0;
	}

	/** Ranks entrants (in entry order) against the deciding block id. */
	public static List<RaceRank> rank(List<Long> entrants, String blockidstr) {
		List<RaceRank> ranks = new ArrayList<RaceRank>();
		for (int i = 0; i < entrants.size(); i++) {
			ranks.add(new RaceRank(entrants.get(i), tierOf(entrants.get(i), blockidstr), i));
		}
		Collections.sort(ranks, (a, b) -> a.tier != b.tier ? Integer.compare(b.tier, a.tier) : Integer.compare(a.entry_order, b.entry_order));
		return ranks;
	}

	/** Reads the race as it stands at height h (relons not yet mined included). */
	public void loadRaceDetails(int h) {
		NeuronsRecord nr = DBHelper.getNeuron(race_nid);
		bEXISTS = nr != null;
		if (nr == null) {
			return;
		}
		race_type = nr.getBe();
		creator_nid = nr.getSponsoredBy();
		entrants.clear();
		entry_txids.clear();
		ranking.clear();
		status = Consts2.NID_STATUS_OPEN;
		race_height = null;
		race_block_id = null;

		Condition cond = RELONS.FROM_NID.eq(race_nid);
		if (!rc_emus.isEmpty()) {
			cond = cond.or(RELONS.TRANSACTION_ID.in(rc_emus));
		}
		final Condition where = cond;
		List<RelonsRecord> outs = Db.useDSLContext(ctx -> {
			return new ArrayList<RelonsRecord>(ctx.selectFrom(RELONS).where(where).orderBy(RELONS.TRANSACTION_ID).fetch());
		});
		List<RelonsRecord> entryRows = new ArrayList<RelonsRecord>();
		for (RelonsRecord r : outs) {
			if (r.getHeight() != null && r.getHeight() > h) {
				continue;
			}
			if (Consts2.NID_NUMINER_RACE_ENTRY.equals(r.getReln())) {
				entryRows.add(r);
			} else if (Consts2.NID_ENTRY_AMOUNT.equals(r.getReln())) {
				entry_annies = parseLong(r.getToS());
			} else if (Consts2.NID_NUMBER_OF_PLAYERS_REQUIRED.equals(r.getReln())) {
				players_required = (int) parseLong(r.getToS());
			} else if (Consts2.NID_NUMINER_RACE_STATUS.equals(r.getReln()) && Consts2.NID_STATUS_CLOSED.equals(r.getToA())) {
				status = Consts2.NID_STATUS_CLOSED;
			} else if (r.getTransactionId().equals(raceHeightTxid(race_nid)) && r.getHeight() != null && r.getHeight() > 0) {
				race_height = r.getHeight();
			}
		}
		// entry order: mined entries by height, unmined ones last, then by txid
		Collections.sort(entryRows, (a, b) -> Integer.compare(order(a.getHeight()), order(b.getHeight())));
		for (RelonsRecord r : entryRows) {
			if (r.getToA() != null && !entrants.contains(r.getToA())) {
				entrants.add(r.getToA());
				entry_txids.add(r.getTransactionId());
			}
		}
		if (race_height != null && race_height <= h && ANNE.getBlockchain() != null) {
			Block block = ANNE.getBlockchain().getBlockAtHeight(race_height);
			if (block != null) {
				race_block_id = Conversions.getUnsignedString(block.getId());
				ranking = rank(entrants, race_block_id);
				status = Consts2.NID_STATUS_COMPLETE;
			}
		}
	}

	private static int order(Integer height) {
		return height == null || height < 0 ? Integer.MAX_VALUE : height;
	}

	private static long parseLong(String s) {
		if (s == null) {
			return 0L;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public boolean isOpen() {
		return Consts2.NID_STATUS_OPEN.equals(status);
	}

	public boolean isLimited() {
		return Consts2.NID_NUMINER_RACETYPE_LIMITED.equals(race_type);
	}

	/**
	 * At validation of the entry txid: a limited race whose seats are all taken closes, and the
	 * block that mines this entry decides it.
	 */
	public void evaluateStartClose_atvalidate(Long txid, int h) {
		if (!bEXISTS || !isOpen() || !isLimited() || players_required <= 0 || entrants.size() < players_required) {
			return;
		}
		Db.useDSLContext(ctx -> {
			DBHelperInternal.insertNodeRelon(ctx, txid, statusClosedTxid(race_nid), race_nid, (byte) 7,
					Consts2.NID_NUMINER_RACE_STATUS, (byte) 1, Consts2.NID_STATUS_CLOSED, null, "NuMinerRace");
			DBHelperInternal.insertNodeRelon(ctx, txid, raceHeightTxid(race_nid), race_nid, (byte) 7,
					Consts2.NID_BLOCKID, (byte) 4, null, Integer.toString(h + 1), "NuMinerRace");
		});
		status = Consts2.NID_STATUS_CLOSED;
	}

	public JsonElement getJSON() {
		JsonObject jo = new JsonObject();
		if (!bEXISTS) {
			return null;
		}
		jo.addProperty("race_nid", Conversions.getUnsignedString(race_nid));
		jo.addProperty("race_type", Conversions.getUnsignedString(race_type));
		jo.addProperty("status", Conversions.getUnsignedString(status));
		jo.addProperty("status_text", Consts2.NID_STATUS_OPEN.equals(status) ? "open"
				: Consts2.NID_STATUS_CLOSED.equals(status) ? "closed" : "complete");
		if (creator_nid != null) {
			jo.addProperty("creator", Conversions.getUnsignedString(creator_nid));
		}
		jo.addProperty("entry_annies", entry_annies);
		jo.addProperty("players_required", players_required);
		Account pot = Account.getAccount(race_nid);
		jo.addProperty("pot_annies", pot == null ? 0L : pot.getBalanceANNIES());
		JsonArray ja = new JsonArray();
		for (Long e : entrants) {
			ja.add(Conversions.getUnsignedString(e));
		}
		jo.add("entrants", ja);
		if (race_height != null) {
			jo.addProperty("race_height", race_height);
		}
		if (race_block_id != null) {
			jo.addProperty("race_block_id", race_block_id);
			JsonArray ranks = new JsonArray();
			int place = 1;
			for (RaceRank r : ranking) {
				JsonObject rj = new JsonObject();
				rj.addProperty("place", place++);
				rj.addProperty("nid", Conversions.getUnsignedString(r.nid));
				rj.addProperty("tier", r.tier);
				ranks.add(rj);
			}
			jo.add("ranking", ranks);
		}
		return jo;
	}

	/** The race as a new race waiting in the mempool. */
	public JsonElement getNewRaceJSON_mempool() {
		JsonObject jo = (JsonObject) getJSON();
		if (jo == null) {
			jo = new JsonObject();
			jo.addProperty("race_nid", Conversions.getUnsignedString(race_nid));
		}
		jo.addProperty("mempool", true);
		return jo;
	}
}
