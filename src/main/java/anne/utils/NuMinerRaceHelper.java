/*
 * The rules of making and entering NuMiner races. A race is made by a type 7 self relon whose reln
 * is the race type (limited, or open for ANNE only) and whose "to" is the number of players; its
 * amount goes to the race fund, and the race neuron (seeded from the txid, be the race type) gets
 * the amount as its entry amount. When the relon is final the fund hands the amount to the race
 * neuron, which holds every entry. A user enters once, paying at least the entry amount to the
 * race neuron, while the race is open and, when limited, has a free seat; a user who made a
 * limited race holds its first seat.
 */
package anne.utils;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.NeuronKeylessClass;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.exceptions.AnneException;

import brs.LegacyException;
import brs.Transaction;
import brs.db.sql.Db;

public class NuMinerRaceHelper {

	/** Least amount that makes or enters a race (10,000 annecoins). */
	public static final long MIN_RACE_ANNIES = 1000000L;
	public static final int MIN_PLAYERS = 2;
	public static final int MAX_PLAYERS = 1000;

	/** True when nid is a race neuron: a neuron whose be is one of the race types. */
	public static Boolean isValidRaceClassParent(Long nid) {
		if (nid == null) {
			return false;
		}
		NeuronsRecord nr = NEURONCACHE.getNeuron(nid);
		return nr != null && Consts2.isRace(nr.getBe());
	}

	/** The number of players "to" asks for, or -1 when it is no number in range. */
	public static int parsePlayers(String to) {
		try {
			int players = Integer.parseInt(to == null ? "" : to.trim());
			return players >= MIN_PLAYERS && players <= MAX_PLAYERS ? players : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static Boolean validateRaceCreation_atvalidate(long senderNid, long reln, String to, long extraAnnies) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (!Consts2.isRace(reln)) {
			npab.numinerLog("(NUMINERRACE) reln " + reln + " is no race type");
			return false;
		}
		if (reln == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() && !Consts.isANNE(senderNid)) {
			npab.numinerLog("(NUMINERRACE) only ANNE makes open races");
			return false;
		}
		if (parsePlayers(to) < 0) {
			npab.numinerLog("(NUMINERRACE) players '" + to + "' must be " + MIN_PLAYERS + " to " + MAX_PLAYERS);
			return false;
		}
		if (extraAnnies + Consts.ANNIES_SELF_RELON < MIN_RACE_ANNIES) {
			npab.numinerLog("(NUMINERRACE) " + extraAnnies + " annies do not open a race");
			return false;
		}
		return true;
	}

	/**
	 * Makes the race neuron at validation with its entry amount and players; its nid is seeded
	 * from the txid as at mining.
	 */
	public static NeuronKeylessClass makeNewRaceNeuron_atvalidate(SelfRelonAttachment relon, Transaction transaction,
			long extraAnnies, Boolean bDOINGCHASE) throws AnneException {
		Long txid = transaction.getId();
		long sender = transaction.getSenderId();
		String kind = relon.getReln() == Consts2.NID_NUMINER_RACETYPE_OPEN.longValue() ? "Open" : "Limited";
		NeuronKeylessClass race = new NeuronKeylessClass("NuMiner " + kind + " Race " + Conversions.getUnsignedString(txid),
				sender, "", (byte) 7, txid, relon.getReln());
		race.setDoingChase(bDOINGCHASE);
		try {
			race.validateTxStage(txid, sender);
		} catch (LegacyException e) {
			throw new AnneException("NuMiner race neuron: " + e.getMessage());
		}
		Long race_nid = race.getNidEmulated();
		long entry = transaction.getAmountANNIES();
		int players = parsePlayers(relon.getTo());
		Db.useDSLContext(ctx -> {
			DBHelperInternal.insertNodeRelon(ctx, txid, Conversions.getSeededLongFromString(race_nid + "entryamount"), race_nid,
					(byte) 7, Consts2.NID_ENTRY_AMOUNT, (byte) 4, null, Long.toString(entry), "NuMinerRace");
			DBHelperInternal.insertNodeRelon(ctx, txid, Conversions.getSeededLongFromString(race_nid + "players"), race_nid,
					(byte) 7, Consts2.NID_NUMBER_OF_PLAYERS_REQUIRED, (byte) 4, null, Integer.toString(players), "NuMinerRace");
			DBHelperInternal.insertNodeRelon(ctx, txid, Conversions.getSeededLongFromString(race_nid + "racestatus_open"), race_nid,
					(byte) 7, Consts2.NID_NUMINER_RACE_STATUS, (byte) 1, Consts2.NID_STATUS_OPEN, null, "NuMinerRace");
		});
		if (Boolean.TRUE.equals(bDOINGCHASE)) {
			race.genOuts(race_nid);
		}
		NetworkParametersAnneBase.getInstance().numinerLog("(NUMINERRACE) new " + kind + " race " + race_nid + " for " + players + " players at " + entry);
		return race;
	}

	/** The race that senderNid may enter with annies, or null when it may not. */
	public static NuMinerRace validateRaceEntry(long senderNid, Long race_nid, Long annies) {
		if (annies == null || annies < MIN_RACE_ANNIES || !isValidRaceClassParent(race_nid)) {
			return null;
		}
		NuMinerRace race = new NuMinerRace(race_nid, true, ANNE.getHeight());
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (!race.isOpen()) {
			npab.numinerLog("(NUMINERRACE) race " + race_nid + " is closed");
			return null;
		}
		if (annies < race.entry_annies) {
			npab.numinerLog("(NUMINERRACE) entry of " + annies + " is below the race's " + race.entry_annies);
			return null;
		}
		if (race.entrants.contains(senderNid)) {
			npab.numinerLog("(NUMINERRACE) " + senderNid + " is in race " + race_nid + " already");
			return null;
		}
		if (race.isLimited() && race.entrants.size() >= race.players_required) {
			npab.numinerLog("(NUMINERRACE) race " + race_nid + " has no free seat");
			return null;
		}
		return race;
	}

	public static Long entryTxid(Long txid) {
		return Conversions.getSeededLongFromString(txid + "participant");
	}

	/** Writes the entry of entrant into race_nid at validation and returns its relon txid. */
	public static Long makeRaceEntry(Long txid, Long race_nid, long entrant) {
		Long emutxid = entryTxid(txid);
		Db.useDSLContext(ctx -> {
			DBHelperInternal.insertNodeRelon(ctx, txid, emutxid, race_nid, (byte) 7, Consts2.NID_NUMINER_RACE_ENTRY,
					(byte) 1, entrant, null, "NuMinerRace");
		});
		return emutxid;
	}

	/** The maker of a limited race takes its first seat when the race is mined. */
	public static void makeRaceEntry_atMining(long txid, Long race_nid, long entrant, int height) {
		Db.useDSLContext(ctx -> {
			DBHelperInternal.insertNodeRelon_fixer(ctx, txid, entryTxid(txid), race_nid, (byte) 7,
					Consts2.NID_NUMINER_RACE_ENTRY, (byte) 1, entrant, null, height);
		});
	}

	/** Once the making relon is final, the race fund hands its amount to the race neuron. */
	public static void moveInitialFunds(Transaction transaction, SelfRelonAttachment relon, long txid, int height) {
		NeuronKeylessClass race = new NeuronKeylessClass("", null, "", (byte) 7, txid, relon.getReln());
		Long race_nid = race.getNidEmulated();
		long annies = transaction.getAmountANNIES();
		if (race_nid == null || annies <= 0) {
			return;
		}
		InternalPayment.doToSideAndFromSide(height, Consts2.NID_NUMINER_RACE_FUND, race_nid, annies, txid, txid, Consts.NID_ANNIES);
		NetworkParametersAnneBase.getInstance().numinerLog("(NUMINERRACE) race fund paid " + annies + " into race " + race_nid);
	}
}
