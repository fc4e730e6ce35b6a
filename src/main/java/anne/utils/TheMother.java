/*
 * Keeps the node's process-wide system settings in memory and rebuilds them from the database.
 * Boot starts in the constructor: setBootupMotherVars tallies the ADF volume, then replays the
 * master accounts' system relons in height order. That replay sets the broadcast price, redlists,
 * collab denials, announcements, queued brick points and the on/off service flags. At runtime,
 * setRuntimeMotherVar, setRuntimeBrickPoint and runtimeADFVolume update the same state one
 * transaction at a time. The mining multiplier is derived from a count of unique broadcasting
 * annodes plus a juicer value. The boosty difficulty is kept in a single annode relon that is
 * looked up by a fixed txid.
 */
package anne.utils;

import anne.ADF.BasedADF;
import anne.ANNE;
import anne.ANNEGUI;
import anne.db.tables.Block;
import anne.db.tables.Narr;
import anne.db.tables.records.BlockRecord;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.BEMCHASE;
import anne.neurons.NeuronKeylessClass;
import anne.props.Props;
import anne.tx.attachment.SelfRelonAttachment;

import brs.Account;
import brs.LegacyException;
import brs.Transaction;
import brs.db.sql.Db;
import brs.util.JSON;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TheMother {

	private static final Logger logger = LoggerFactory.getLogger(TheMother.class);

	public static Long TM_SET_LATEST_CHECKPOINT_HEIGHT = null;

	/* activate/deactivate relns of TheMother; they switch system services on and off */
	public static Long NID_ACTIVATE = Conversions.getSignedLong("7770767425934383201");
	public static Long NID_DEACTIVATE = Conversions.getSignedLong("7771229050067657498");

	public static Long NID_HG_TRACKER = Conversions.getSignedLong("7771331497554404848");
	public static Long NID_HG_TOTAL_RELONS = Conversions.getSignedLong("777861477622243383");
	public static Long NID_HG_TOTAL_NEURONS = Conversions.getSignedLong("7774215117079375597");
	public static Long NID_HG_BOOSTY_DIFFICULTY = Conversions.getSignedLong("7779816855275625451");
	public static Long NID_MOONTH = Conversions.getSignedLong("7778839546188255683");
	/**
	 * Fixed txid of the relon whose string value holds the current boosty difficulty; load and
	 * edit both find that relon through this id.
	 */
	public static Long boostyD_TXID = 777777701110777777L;

	public static Long NID_WIKIPEDIA = Conversions.getSignedLong("7772905047713397630");
	public static Long NID_WIKIPART = Conversions.getSignedLong("7772333349880064178");
	public static Long NID_WIKISPOOKSPART = Conversions.getSignedLong("7778158657377162702");
	public static Long NID_DBPEDIAPART = Conversions.getSignedLong("7779668581171663468");

	//EXTERNAL IDS for matching
	public static Long NID_TMDB_PID = Conversions.getSignedLong("777811874948779992");
	public static Long NID_IMDB_ID = Conversions.getSignedLong("7777167264347475422");
	public static Long NID_DBPEDIA_ID = Conversions.getSignedLong("777992912015974318");

	//prices
	public static Double		ANNECOIN_LATEST_USD_PRICE = .00003;
	/**
	 * Starts equal to the ADF price and is replaced by broadcast price relons, at boot or through
	 * setLatestBroadcastPrice.
	 */
	public static Double		ANNECOIN_LATEST_USD_BROADCAST_PRICE = .00003;  //the latest broadcast price
	/**
	 * Height of the broadcast that set the price above. The boot replay only takes a price relon
	 * whose height is greater than this value.
	 */
	public static int		 	price_at_height = 0;

	/**
	 * These four statics and the price above are copied from the BasedADF object by
	 * setLatestPrice. Every instance and every static reader shares them.
	 */
	public static int			adf_price_tier = 0;
	public static Long	 		total_adf_volume = 0l;
	public static Long			volume_left_in_tier = 0l;
	public static long	 swapCnt = 0l;

	public int base_solo_reward = 5100;
	public int base_solo_reward_annies = 510000;
	public int base_share_reward = 700;
	public int base_share_reward_annies = 70000;

	/**
	 * Number of distinct broadcasting annodes counted over a moonth. bootupRAMLoadMiningVars fills
	 * it and setMultiplierFromBAS_RAM turns it into the multiplier.
	 */
	private Integer __UNIQUE_BROADCASTING_ANNODES = 0;

	public Integer getUBAs() {return __UNIQUE_BROADCASTING_ANNODES;}

	private Integer __MINING_MULTIPLIER = 1;

	public Integer getMultiplier() { return __MINING_MULTIPLIER;}


	/**
	 * Extra multiplier added on top of the tiered value. It is set from a juicer relon's string
	 * value and is only applied when greater than zero.
	 */
	private Integer __ANNE_MINING_JUICER = 0;

	public Integer getAnneJuicer() { return __ANNE_MINING_JUICER; }


	/**
	 * Pulls the current price, tier, volume, volume left and swap count from the given ADF tally
	 * into the shared statics. It is called after every tally or volume change.
	 */
	public void setLatestPrice(BasedADF badf) {
		ANNECOIN_LATEST_USD_PRICE = badf.getADFAnnecoinPrice();
		adf_price_tier  =  badf.getADFPriceTier();
		total_adf_volume = badf.getTotalADFVolume();
		volume_left_in_tier = badf.getVolumeLeftInTier();
		swapCnt = badf.getSwapCnt();
	}

	public static void setLatestBroadcastPrice(Double price, int at_height) {
		ANNECOIN_LATEST_USD_BROADCAST_PRICE = price;
		price_at_height = at_height;
	}


	/* One Relon Only black/whitelist for collabs */
	public ArrayList<Long> one_relon_only_relns =
			new ArrayList<Long>(Arrays.asList(NID_WIKIPEDIA, NID_WIKIPART,
												NID_WIKISPOOKSPART, NID_DBPEDIAPART,
												NID_TMDB_PID, NID_IMDB_ID, NID_DBPEDIA_ID));
	/**
	 * Class parents that always pass the collab check.
	 */
	private ArrayList<Long> collab_class_nids =
			new ArrayList<Long> (Arrays.asList(Consts.NID_ASDF,
												Consts.NID_EC_THING,
												Consts.NID_EC_LIVING_THING,
												Consts.NID_EC_NON_LIVING_THING,
												Consts.NID_SERVICE_TERM,
												Consts.NID_POLITICAL_PARTY,
												Consts.NID_RELIGION,
												Consts.NID_FILE,
												Consts.NID_MARRY,
												Consts.NID_ASSASSINATE,
												Consts2.NID_SIGNIFICANT_EVENT,
												Consts2.NID_TEMPORAL_DATA,
												Consts.NID_ENTITY));;

	/**
	 * Returns true only when the nid is in collab_class_nids. Every other path returns false,
	 * including a parent of ntype 1. getNeuron's result is read without a null check, so an
	 * unknown nid reaching that step fails.
	 */
	public boolean whitelistedCollabClass(Long class_parent_nid) {
		if (collab_class_nids.indexOf(class_parent_nid) != -1) return true;

		NeuronsRecord parent = DBHelper.getNeuron(class_parent_nid);
		if (parent.getNtype().equals((byte) 1)) {
			System.out.println("instances can't be instantiated");
			return false;
		}
		List<Long> target_beline = BEMCHASE.getOrMakeBEM_SOLO(class_parent_nid, true);
		if (target_beline.contains(Consts.NID_EC_ACTION)) {
		}

		return false;
	}

	/**
	 * Returns true when the relon's type is neither 0 nor 2 and its reln is in
	 * one_relon_only_relns. For example, type 1 with NID_IMDB_ID gives true, and type 0 with the
	 * same reln gives false.
	 */
	public Boolean force_type_sys(Long reln_nid, Byte type) {
		if (!type.equals((byte) 0) && !type.equals((byte) 2) && one_relon_only_relns.indexOf(reln_nid) != -1) {
			System.out.println("force SYS for this.");
			return true;
		}
		return false;
	}

	/**
	 * Relns outside the one-relon list never fail. For a listed reln, the rule fails as soon as
	 * from_nid already has any narr with that reln whose type is not 2.
	 */
	public Boolean oneRelonRuleExistsAndFails(Long from_nid, Long reln_nid) {
		if (one_relon_only_relns.indexOf(reln_nid) == -1) return false;

		Collection<NarrRecord> dbRecords = null;
	   	dbRecords = Db.useDSLContext(ctx -> {
			SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
		    		.where(Narr.NARR.FROM_NID.eq(from_nid))
		    		.and(Narr.NARR.RELN.eq(reln_nid))
		    		.and(Narr.NARR.TYPE.notEqual((byte) 2));

			return request.fetch();
		});
		if (dbRecords.size() > 0) return true;
		return false;
	}

	public static int DEFAULT_BOOSTY_DIFFICULTY = 4;
	/**
	 * Holds the working difficulty. It starts at the default and is overwritten by
	 * loadBoostyDifficulty or editBoostyDifficulty.
	 */
	private int current_boosty_difficulty = 4;

	public int getBoostyDifficulty() {
		return current_boosty_difficulty;
	}

	private BasedADF basedADF = null;

	public BasedADF getBasedADF() {
		return basedADF;
	}

	/**
	 * Writes a new difficulty relon using the current in-memory value. loadBoostyDifficulty calls
	 * it when no relon exists yet.
	 */
	public void makeBoostyTracker(DSLContext ctx) {
		DBHelperInternal.makeBoostyDifficultyRelon(ctx, current_boosty_difficulty);
		NetworkParametersAnneBase.getInstance().AL1Log("made boosty difficulty relon of "+current_boosty_difficulty);

	}

	/**
	 * Puts the difficulty back to DEFAULT_BOOSTY_DIFFICULTY, both in memory and in the stored
	 * relon.
	 */
	public void cycleResetBoostyDifficulty(DSLContext ctx) {
		editBoostyDifficulty(ctx, DEFAULT_BOOSTY_DIFFICULTY);
	}

	/**
	 * If the relon is missing, it is created with the value already in memory, which is 4 unless
	 * edited earlier. Otherwise memory takes the relon's stored value.
	 */
	public void loadBoostyDifficulty(DSLContext ctx) {
		RelonsRecord relon = DBHelper.lookupRelonByTXID(ctx, boostyD_TXID);
		if (relon == null) {
			makeBoostyTracker(ctx);
		} else {
			// Integer.parseInt throws NumberFormatException if the stored string is not a whole
			// number.
			current_boosty_difficulty = Integer.parseInt(relon.getToS());
		}
		NetworkParametersAnneBase.getInstance().AL1Log("loaded boosty difficulty relon of "+current_boosty_difficulty);


	}

	/**
	 * Memory is updated first, and the same value is then written as a string into the relon found
	 * by boostyD_TXID.
	 */
	public void editBoostyDifficulty(DSLContext ctx, int new_difficulty) {
		current_boosty_difficulty = new_difficulty;
		DBHelper.editAnnodeRelonToS(ctx, boostyD_TXID, current_boosty_difficulty+"");
		NetworkParametersAnneBase.getInstance().AL1Log("edit boosty difficulty relon to new difficulty: "+current_boosty_difficulty);
	}

	/**
	 * Zero-pads the cycle to six digits and appends it to a fixed prefix. For example, cycle 42
	 * gives "000042" and the string "7777777777777000042". Cycles above 999999 produce a longer
	 * string.
	 */
	public static Long getCycleTrackerNid(int cycle) {
		String cycleStr = String.format("%06d", cycle);
		return Conversions.getSignedLong("7777777777777"+cycleStr);
	}


	/**
	 * Must run after the chain height is known, because the moonth and any recount are derived
	 * from ANNE.getHeight().
	 */
	public void bootupRAMLoadMiningVars() {
		System.out.println("bootupRAMLoadingMiningVars");

		int height = ANNE.getHeight();

		int moonthCycle = NetworkParametersAnneBase.getInstance().getMoonth(height);
		__UNIQUE_BROADCASTING_ANNODES = DBHelperInternal.getLastMoonthUniqueBAsfromHG(moonthCycle);
		// For example, with moonth 3 the first height is 42481, so the recount covers the moonth
		// ending at height 42480.
		if (__UNIQUE_BROADCASTING_ANNODES == null) {
            // no stored count for this moonth, recount from the previous moonth's blocks
			int first_block_of_moonth = getFirstMoonthHeight(moonthCycle);
			setUniqueSMBAs(first_block_of_moonth - 1);
		}
		setMultiplierFromBAS_RAM();

	}

	/**
	 * Moonths are 1-based, with 21240 blocks each. Moonth 1 starts at height 1, and moonth 3
	 * starts at (3 - 1) * 21240 + 1 = 42481.
	 */
	public int getFirstMoonthHeight(int moonth) {
		Integer blocks_per_cycle = 21240;
		return ((moonth - 1 ) * blocks_per_cycle) + 1;
	}




	/*
	 * mining multiplier from the count of unique broadcasting annodes,
	 * plus the mining juicer
	 */
	public void setMultiplierFromBAS_RAM() {
		// Recomputed from scratch on every call, so an earlier juicer value is not added twice.
		__MINING_MULTIPLIER = 1;
		int ubs = __UNIQUE_BROADCASTING_ANNODES;
		// Tiers go in steps of 100 above 200. For example, 200 or fewer gives 1, 250 gives 2, 1000
		// gives 9 and 1001 gives 10.
		if (ubs <= 200)  __MINING_MULTIPLIER = 1 ;
		else if (ubs <= 300)  __MINING_MULTIPLIER = 2;
		else if (ubs <= 400)  __MINING_MULTIPLIER = 3;
		else if (ubs <= 500)  __MINING_MULTIPLIER = 4;
		else if (ubs <= 600)  __MINING_MULTIPLIER = 5;
		else if (ubs <= 700)  __MINING_MULTIPLIER = 6;
		else if (ubs <= 800)  __MINING_MULTIPLIER = 7;
		else if (ubs <= 900)  __MINING_MULTIPLIER = 8;
		else if (ubs <= 1000)  __MINING_MULTIPLIER = 9;
		else __MINING_MULTIPLIER = 10;

		// Worked case: 250 annodes with a juicer of 3 gives 2 + 3 = 5.
		if (__ANNE_MINING_JUICER > 0) {
			__MINING_MULTIPLIER = __MINING_MULTIPLIER + __ANNE_MINING_JUICER;
		}

		logger.info("(setMultiplierFromBAS_RAM) mining multiplier {} ubsmas {} juicer {}",
				__MINING_MULTIPLIER, __UNIQUE_BROADCASTING_ANNODES,
				__ANNE_MINING_JUICER);
	}

	//counts the unique broadcasting annodes over the moonth
	//ending at the given height
	public void setUniqueSMBAs(int height_of_last_block_of_prev_moonth) {
		System.out.println("only call this with a proper height!");

		// The lower bound is exclusive and the upper inclusive, so 21240 heights are read. For
		// example, 42480 reads heights 21241 through 42480.
		Collection<BlockRecord> blocks = Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Block.BLOCK)
					.where(Block.BLOCK.HEIGHT.greaterThan(
							height_of_last_block_of_prev_moonth - 21240)
							.and(Block.BLOCK.HEIGHT.lessOrEqual(
									height_of_last_block_of_prev_moonth)))
					.fetch();
		});

		Set<Long> uniqueAnnodes = new HashSet<>();

		// Each block has seven slots. A slot's Ba value is used when present, and otherwise its
		// plain value. The set drops repeats across slots and blocks, and a slot with both values
		// null adds nothing.
		for (BlockRecord block : blocks) {
			if (block.getSm1Ba() != null) {
				uniqueAnnodes.add(block.getSm1Ba());
			} else if (block.getSm1() != null) {
				uniqueAnnodes.add(block.getSm1());
			}

			if (block.getSm2Ba() != null) {
				uniqueAnnodes.add(block.getSm2Ba());
			} else if (block.getSm2() != null) {
				uniqueAnnodes.add(block.getSm2());
			}

			if (block.getSm3Ba() != null) {
				uniqueAnnodes.add(block.getSm3Ba());
			} else if (block.getSm3() != null) {
				uniqueAnnodes.add(block.getSm3());
			}

			if (block.getSm4Ba() != null) {
				uniqueAnnodes.add(block.getSm4Ba());
			} else if (block.getSm4() != null) {
				uniqueAnnodes.add(block.getSm4());
			}

			if (block.getSm5Ba() != null) {
				uniqueAnnodes.add(block.getSm5Ba());
			} else if (block.getSm5() != null) {
				uniqueAnnodes.add(block.getSm5());
			}

			if (block.getSm6Ba() != null) {
				uniqueAnnodes.add(block.getSm6Ba());
			} else if (block.getSm6() != null) {
				uniqueAnnodes.add(block.getSm6());
			}

			if (block.getSm7Ba() != null) {
				uniqueAnnodes.add(block.getSm7Ba());
			}else if (block.getSm7() != null) {
				uniqueAnnodes.add(block.getSm7());
			}

		}

		// Overwrites the in-memory count only; nothing is stored, and the multiplier is not
		// recomputed here.
		int uniqueCount = uniqueAnnodes.size();
		System.out.println("Unique broadcasting annodes count: " + uniqueCount);
		__UNIQUE_BROADCASTING_ANNODES = uniqueCount;


	}




	/**
	 * Creates a keyless neuron owned by ANNE, using a caller-chosen nid. Its emulated txid is
	 * seeded from that nid, and it is made at force_height when one is given. Returns the nid, or
	 * null if the neuron is not currently valid.
	 */
	public static Long manualKeylessNeuron(DSLContext ctx, Long manual_nid, String name, Long parent, Byte ntype, Integer force_height) {

		// A name longer than 63 characters is cut to its first 62 characters, not 63.
		if (name.length() > 63) name = name.substring(0,62);

		Long txidemulated = Conversions.getSeededLongFromAnotherLong(manual_nid);
		NeuronKeylessClass keylessClass = new NeuronKeylessClass(name, null, "", Byte.valueOf((byte) 7), txidemulated, parent);

		keylessClass.setOwnedBy(Consts.NID_ANNE);
		keylessClass.setParent(parent);
		keylessClass.setNType(ntype);

		keylessClass.setNewEmulatedManual(manual_nid);

		if (force_height != null) keylessClass.setForceHeight(force_height);

		try {
			keylessClass.makekeyless_manual(ctx, manual_nid);
		} catch (LegacyException.NotCurrentlyValidException e) {
			e.printStackTrace();
			return null;
		}

		// After the neuron is made, the account with the same id is fetched or created and applied
		// at the current height.
		Account account = Account.getOrAddAccount(manual_nid);
		account.apply(new byte[32], ANNE.getHeight());

		return manual_nid;
	}

	/**
	 * Same flow as manualKeylessNeuron, but with a sponsor, a required force height and the
	 * sellable make path.
	 */
	public static Long manualKeylessSellableNeuron(DSLContext ctx, Long manual_nid, String name, Long parent, Byte ntype, Long sponsored_by, int h) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("make sellable neuron "+manual_nid+" name:"+name+" we need it made at h:"+h);


		if (name.length() > 63) name = name.substring(0,62);

		Long txidemulated = Conversions.getSeededLongFromAnotherLong(manual_nid);
		NeuronKeylessClass keylessClass = new NeuronKeylessClass(name, sponsored_by, "", Byte.valueOf((byte) 7), txidemulated, parent);

		keylessClass.setOwnedBy(Consts.NID_ANNE);
		keylessClass.setParent(parent);
		keylessClass.setNType(ntype);

		keylessClass.setNewEmulatedManual(manual_nid);
		keylessClass.setForceHeight(h);

		try {
			keylessClass.makekeyless_sellable(ctx, manual_nid);
		} catch (LegacyException.NotCurrentlyValidException e) {
			e.printStackTrace();
			return null;
		}

		Account account = Account.getOrAddAccount(manual_nid);
		account.apply(new byte[32], ANNE.getHeight());

		return manual_nid;
	}

	/**
	 * Brick points queued during the boot replay. They are only processed later by
	 * processBootBricsAfterBlockchainLoad, once the chain is loaded.
	 */
	public ArrayList<BrickPoint> bricks_to_process = new ArrayList<BrickPoint>();


	public static final ArrayList<Long> valid_the_mother_relns =
			new ArrayList<Long>(Arrays.asList(NID_ACTIVATE, NID_DEACTIVATE,
					Consts2.NID_ANNE_MINING_JUICER));

	/**
	 * Service flags and their defaults before the replay: PDNS off, bounty on, ASDF off, ANNDLE
	 * on. No code in this class changes ANNDLE.
	 */
	private Boolean _bPDNS_ACTIVE = false;
	public Boolean isPDNSactive() { return _bPDNS_ACTIVE; }

	private Boolean _bBOUNTY_ACTIVE = true;
	public Boolean isBOUNTYactive() { return _bBOUNTY_ACTIVE; }

	private Boolean _bASDF_ACTIVE = false;
	public Boolean isASDFactive() { return _bASDF_ACTIVE; }

	private Boolean _bANNDLE_ACTIVE = true;
	public Boolean isANNDLEactive() { return _bANNDLE_ACTIVE; }



	/**
	 * Return an empty list when no instance exists yet. Otherwise they return the instance's own
	 * list, not a copy.
	 */
	public static ArrayList<Long> getRedlistedNids() {
		if (instance == null) return new ArrayList<Long>();
		return instance.redlistNids;
	}

	public static ArrayList<String> getRedlistedIPS() {
		if (instance == null) return new ArrayList<String>();
		return instance.redlistIPS;
	}

	public ArrayList<Long> naughtyCollabNids = new ArrayList<Long>();

	/**
	 * Ignores null and keeps the list free of repeats.
	 */
	public void addDenyCollabForNaughtyUser(Long naughty_nid) {
		if (naughty_nid == null) return;
		if (naughtyCollabNids.indexOf(naughty_nid) == -1) naughtyCollabNids.add(naughty_nid);
	}

	/**
	 * Returns true when the user was added through addDenyCollabForNaughtyUser, either during the
	 * boot replay or at runtime.
	 */
	public Boolean blockCollab(Long user_nid) {
		if (naughtyCollabNids.indexOf(user_nid) != -1) return true;
		return false;
	}

	public ArrayList<Long> redlistNids = new ArrayList<Long>();
	public ArrayList<String> redlistIPS = new ArrayList<String>();

	/**
	 * Both redlist adders skip null (and empty IPs) and add each value only once.
	 */
	public void addToRedlistNid(Long red_lister_nid) {
		if (red_lister_nid == null) return;
		if (!redlistNids.contains(red_lister_nid)) redlistNids.add(red_lister_nid);
	}

	public void addToRedlistIP(String IP) {
		if (IP == null ||IP.length() == 0) return;
		if (!redlistIPS.contains(IP)) redlistIPS.add(IP);
	}

	public Boolean isRedlistedNid(Long nid) {
		if (redlistNids.size() == 0) return false;
		if (redlistNids.contains(nid)) return true;
		return false;
	}

	public Boolean isRedlistedIPS(String IP) {
		if (redlistIPS.size() == 0) return false; //no IPS!
		if (redlistIPS.contains(IP)) return true;
		return false;
	}


	/**
	 * Set by the constructor, so it stays null until the first TheMother is built.
	 */
	public static TheMother instance = null;
	public static TheMother getInstance() {
		return instance;
	}


	/**
	 * Returns 0 for a redlisted account. When an instance exists, both this class's redlist and
	 * the blockchain processor's redlist are checked. With no instance, the id is returned
	 * unchecked.
	 */
	public static long getSender(Account account) {
		Long acct_nid = account.id;
		if (instance != null) {
			if (instance.isRedlistedNid(acct_nid)) return 0L;
			if (ANNE.getBlockchainProcessor().isRedlistedNid(acct_nid)) return 0L;
		}
		return acct_nid;
	}

	/**
	 * Returns 0 for a null transaction. With an instance, only this class's redlist is checked.
	 * Without one, the blockchain processor's redlist is checked instead.
	 */
	public static long getSender(Transaction transaction) {
		if (transaction == null) return 0L;
		Long acct_nid = transaction.getSenderId();
		if (instance != null) {
			if (instance.isRedlistedNid(acct_nid)) return 0L;
		} else if (ANNE.getBlockchainProcessor().isRedlistedNid(acct_nid)) return 0L;

		return acct_nid;
	}


	public ArrayList<Announcement> getLastAnnouncements(int cnt) {
		// Sorts the shared list in place, newest height first, and then copies up to cnt entries.
		// The size check follows the add, so a cnt of zero or less still returns one entry when
		// the list is not empty.
		sys_announcements.sort(Comparator.comparingInt(Announcement::getH).reversed());
		ArrayList<Announcement> last = new ArrayList<Announcement>();
		for (int a=0;a<sys_announcements.size();a++) {
			last.add(sys_announcements.get(a));
			if (last.size() >= cnt) break;
		}
		return last;
	}


	/**
	 * Kept in order of height from newest to oldest. Each add below is followed by a re-sort.
	 */
	public ArrayList<Announcement> sys_announcements = new ArrayList<Announcement>();

	/**
	 * Builds an announcement from a system message and adds it to the shared list. A message
	 * containing "published" is treated as a release notice, and the version is the text before
	 * that word. Pass pre = true during the boot replay to skip the GUI push.
	 */
	public void lastANNESysAnnounce(String msg, int height, Boolean pre) {
		String shortTitle = "";
		String msgAddon = "";
		// Messages containing "./" are dropped before anything is stored.
		if (msg.indexOf("./") != -1) return;

		String v = "";
		// For example, "1.4.2 published" gives v = "1.4.2" and the title "new version 1.4.2 block
		// #h".
		if (msg.indexOf("published") != -1) {
			msgAddon = "\n\n"
					+ "Download latest version at at https://www.node-release.example/files/";
			int i = msg.indexOf("published");
			v = msg.substring(0, i).trim();
			shortTitle = "new version " + v + " block #" + height;
		} else {
			shortTitle = "ANNE msg block #" + height;
		}

		Announcement ann =
				new Announcement(msg, height, shortTitle);
		ann.v = v;
		sys_announcements.add(ann);
		sys_announcements.sort(Comparator.comparingInt(Announcement::getH).reversed());

		if (msg.indexOf("published") != -1) {
			JsonObject json = latestReleaseNids();
			String latestv = JSON.getAsString(json.get("latest_version"));

			// The message is only turned into a new-node notice when the announced version matches
			// the latest zip version recorded on chain.
			if (latestv.equals(v)) {
				ann.msg =  "new Annode available.  "
						+ "Invoke antor from your annode directly to get the new annode.";
				String annodezip = JSON.getAsString(json.get("annode_zip_nid"));
				Long az = Conversions.getSignedLong(annodezip);
				String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
				String az_name = "";
				if (network.equals("ANNE-TESTNET")) {
					az_name = "anne-node_testnet("+latestv+").zip";
				} else {
					az_name = "anne-node("+latestv+").zip";
				}
				ann.msgNewNode(az, az_name);
				ann.bNEWNODE = true;

				Boolean annode = ANNE.getPropertyService().getBoolean(Props.AUTO_ANTOR_NEW_RELEASE);
				Boolean x64 = ANNE.getPropertyService().getBoolean(Props.AUTO_ANTOR_NEW_X64_RELEASE);
				// The download is delayed by 20 seconds on a one-shot thread. Calling shutdown
				// right after schedule still lets the already-scheduled delayed task run under the
				// executor's default policy.
				if (annode || x64) {
					ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
					scheduler.schedule(() -> {
						if (annode) ann.invokeAntorForNewANNODE_zip();
						if (x64) ann.invokeAntorForNewANNODE_64zip();
					}, 20, TimeUnit.SECONDS);

					scheduler.shutdown();
				}
			}


		} else {
			ann.msg = ann.msg + msgAddon;
		}

		// Replayed and early announcements are stored but not pushed. The push also waits until
		// the node has been up for 20 seconds and only happens when a GUI exists.
		if (pre) return;

		if (ANNE.getBlockchainProcessor().secsSinceBootup() < 20 ) return;

		if (NetworkParametersAnneBase.getInstance().getANNEGUI() == null) return;
		NetworkParametersAnneBase.getInstance().getANNEGUI().setNewAnnouncement(ann);
	}




	public TheMother() {
		// Assigned before the boot load, so getInstance already returns this object while
		// setBootupMotherVars runs.
		instance = this;
		setBootupMotherVars();

		if (ANNEGUI.getInstance() != null) ANNEGUI.getInstance().preloadAnnouncements();

	}


	/**
	 * Builds a JSON summary of this node's version and the newest release data published by the
	 * annode id. It includes the latest zip nid and version and the latest snap nid and name.
	 */
	public JsonObject latestReleaseNids() {

		Integer height = ANNE.getBlockchain().getHeight();
		String v = ANNE.VERSION.toString();
		Long v_nid = Conversions.getSignedLong("7777777777000000067");

		ArrayList<Long> relns = new ArrayList<Long>();
		relns.add(Consts2.NID_ANNE_NODE_ZIP);
		relns.add(Consts2.NID_ANNE_NODE_WIN64_ZIP);
		relns.add(Consts2.NID_MARIA_SNAP);  //the mariah snap

		// Results are newest first, so the loop below keeps the first zip and the first snap it
		// meets.
		Collection<NarrRecord> rels =  Db.useDSLContext(ctx -> {
			return ctx.selectFrom(Narr.NARR)
					.where(Narr.NARR.FROM_NID.eq(Consts.NID_ID_ANNODE))
					.and(Narr.NARR.RELN.in(relns))
					.orderBy(Narr.NARR.HEIGHT.desc())
					.fetch();
		});

		// With no release relons at all, the latest version is reported as this node's own
		// version, and the nid and name keys are left out.
		if (rels.size() == 0) {
			JsonObject jObj = new JsonObject();
			jObj.addProperty("height", height);
			jObj.addProperty("this_version", v);
			jObj.addProperty("latest_version", v);
			jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
			return jObj;
		}

		Long last_anne_node_zip = null;
		Long last_mariah_snap = null;
		String latest_v = "";
		String snapname = "";
		// Win64 zip relons are fetched but skipped. The loop breaks once both a zip and a snap
		// have been taken.
		for (NarrRecord rel : rels) {
			if (rel.getReln().equals(Consts2.NID_ANNE_NODE_ZIP)) {
				if (last_anne_node_zip != null) continue;  //we only want the lastest
				last_anne_node_zip = rel.getToA();
				if (last_mariah_snap == null) continue;
			} else if (rel.getReln().equals(Consts2.NID_MARIA_SNAP)) {
				if (last_mariah_snap != null) continue;  //we only want the lastest
				last_mariah_snap = rel.getToA();

				snapname = DBHelper.getTextFromNid(last_mariah_snap);

				if (last_anne_node_zip == null) continue;
			} else {
				continue;
			}
			break;
		}

		// The version string is read from the chosen zip neuron with a fixed reln and type 7.
		latest_v = DBHelper.getToS(last_anne_node_zip, v_nid, (byte) 7);

		JsonObject jObj = new JsonObject();
		jObj.addProperty("height", height);
		jObj.addProperty("this_version", v);
		jObj.addProperty("latest_version", latest_v);
		jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));

		if (last_anne_node_zip == null) {
			jObj.addProperty("annode_zip_nid", "");
		} else {
			jObj.addProperty("annode_zip_nid", Conversions.getUnsignedString(last_anne_node_zip));
		}

		if (last_mariah_snap == null) {
			jObj.addProperty("mariah_snap_nid", "");
		} else {
			jObj.addProperty("mariah_snap_nid", Conversions.getUnsignedString(last_mariah_snap));
		}
		if (snapname == null) {
			jObj.addProperty("mariah_snap_name", "");
		} else {
			jObj.addProperty("mariah_snap_name", snapname);
		}

		return jObj;
	}

	//called at runtime
	public void runtimeADFVolume(String volume_in_annies, int h) {
		logger.info("(runtimeADFVolume) ADF volume {}} detected at h {}", volume_in_annies, h);
		// basedADF must already exist; the constructor creates it, and so does adfRollback. The
		// price statics are refreshed after each volume add.
		basedADF.runtimeVolumeAdd(volume_in_annies);
		setLatestPrice(basedADF);
	}


	//rebuilds the ADF RAM vars from the db
	public void adfRollback() {
		// Throws away the current tally and rebuilds it from the database, then refreshes the
		// shared price statics.
		NetworkParametersAnneBase.getInstance().AL1Log("adfRollback (ram vars)");
		basedADF = new BasedADF();
		basedADF.tallyTotalADFVolumeAndCount();
		setLatestPrice(basedADF);
	}

	/**
	 * The ADF tally comes first. The master relons are then applied oldest first, so a later relon
	 * overrides an earlier one for the same setting.
	 */
	public void setBootupMotherVars() {

		basedADF = new BasedADF();
		basedADF.tallyTotalADFVolumeAndCount();
		setLatestPrice(basedADF);

		Collection<NarrRecord> rels = getTheMothers();   //order important

		for (NarrRecord rel : rels) {
			int ah = rel.getHeight();
			// A relon at height 0 ends the whole replay, not just that entry, so later relons are
			// not applied.
			if (ah == 0) return;
			if (rel.getReln().equals(Consts2.NID_ANNECOIN_PRICE)) {
				// A price relon that is not newer than the current broadcast price is skipped.
				if (rel.getHeight() > price_at_height) {
					setLatestBroadcastPrice(Double.parseDouble(rel.getToS()), rel.getHeight());
				}
				continue;
			} else if (rel.getToType().byteValue() == 1 || rel.getReln().equals(Consts.NID_REDLIST)) {
				if (rel.getReln().equals(Consts.NID_REDLIST)) {
					if (rel.getToType().byteValue() == 12) addToRedlistIP(rel.getToS());
					else if (rel.getToType().byteValue() == 1) addToRedlistNid(rel.getToA());
				} else if (rel.getReln().equals(Consts.NID_ANNODE_BRICK_POINT)) {
					if (rel.getToType().byteValue() == 1)
						processBrickNidBootup(rel.getToA());
				} else if (rel.getReln().equals(Consts.NID_DENY_WV)) {
					if (rel.getToType().byteValue() == 1)
						addDenyCollabForNaughtyUser(rel.getToA());
				}
				continue;
			} else if (rel.getToType().byteValue() == 8 && rel.getReln().equals(Consts.NID_ANNE_SYS_ANNOUNCE)) {
				lastANNESysAnnounce(rel.getToS(), rel.getHeight(), true);
				continue;
			} else if (rel.getReln().equals(Consts2.NID_ANNE_MINING_JUICER)) {
				__ANNE_MINING_JUICER = Integer.parseInt(rel.getToS());
				continue;
			}
			//activate/deactivate by subtype
			byte subtype = Byte.parseByte(rel.getToS());
			if (subtype == 18) {
				if (rel.getReln().equals(NID_ACTIVATE))  _bASDF_ACTIVE = true;
				else _bASDF_ACTIVE = false;
			}else if (subtype == 5) {
				if (rel.getReln().equals(NID_ACTIVATE))  _bBOUNTY_ACTIVE = true;
				else _bBOUNTY_ACTIVE = false;
			} else if (subtype == 8) {
				if (rel.getReln().equals(NID_ACTIVATE))  _bPDNS_ACTIVE = true;
				else _bPDNS_ACTIVE = false;
			}
		}
	}

	/**
	 * Reads the master accounts' type-0 relons for the listed relns, oldest first. This local list
	 * is the one that limits the query, not the static field of the same name.
	 */
	public static Collection<NarrRecord> getTheMothers() {
		final ArrayList<Long> valid_the_mother_relns =
				new ArrayList<Long>(Arrays.asList(NID_ACTIVATE, NID_DEACTIVATE,
						Consts.NID_REDLIST, Consts.NID_ANNODE_BRICK_POINT,
						Consts.NID_ANNE_SYS_ANNOUNCE, Consts.NID_DENY_WV,
						Consts2.NID_ANNECOIN_PRICE, Consts2.NID_ANNE_MINING_JUICER));

		Collection<NarrRecord> dbRecords = null;
	   	dbRecords = Db.useDSLContext(ctx -> {
    		SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
    				.where(Narr.NARR.FROM_NID.in(Consts.master))
    				.and(Narr.NARR.RELN.in(valid_the_mother_relns))
    				.and(Narr.NARR.TYPE.eq((byte) 0));

    		return request.orderBy(Narr.NARR.HEIGHT.asc()).fetch();
    	});
		return dbRecords;
	}

	/**
	 * Queues a brick point only if its neuron exists and is owned by ANNE. Bad owners are logged
	 * and dropped.
	 */
	public void processBrickNidBootup(Long brick_nid) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		NeuronsRecord NBrick = DBHelper.getNeuron(brick_nid);
		if (NBrick == null) return;

		//first we confirm it is owned by anne
		if (!Consts.isANNE(NBrick.getOwnedBy())) {
			npab.scatLog("bad brick "+brick_nid+" owned by "+NBrick.getOwnedBy());
			return;
		}

		BrickPoint bp = new BrickPoint(brick_nid);
		bricks_to_process.add(bp);
	}

	/**
	 * Runs each queued brick. A null result from processBrick skips that brick. Announcements are
	 * pushed to the GUI only after it has preloaded its list, and the shared list is re-sorted
	 * once at the end.
	 */
	public void processBootBricsAfterBlockchainLoad() {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.scatLog("processBootBricks");

		if (bricks_to_process.size() == 0) return;

		for (int b=0;b<bricks_to_process.size();b++) {
			BrickPoint brp = bricks_to_process.get(b).processBrick();
			if (brp == null) continue;
			Announcement ann =
					new Announcement(brp.brickMsg, brp.activationBlock,
							"brick point block #"+brp.activationBlock);
			sys_announcements.add(ann);
			if (npab.getANNEGUI() == null) continue;
			if (npab.getANNEGUI().bPRELOADED_ANNOUNCEMENTS) npab.getANNEGUI().setNewAnnouncement(ann);
		}

		sys_announcements.sort(Comparator.comparingInt(Announcement::getH).reversed());

	}

	/**
	 * Handles a brick point arriving in a live transaction. It requires both the relon's sender
	 * and the brick neuron's owner to be ANNE. It then processes the brick at once, stores the
	 * announcement and pushes it to the GUI if there is one.
	 */
	public void setRuntimeBrickPoint(SelfRelonAttachment attachment_audit) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.scatLog(" setting runtime brickpoint");

		//first we confirm it is from anne
		Long from = attachment_audit.getFrom();
		if (!Consts.isANNE(from)) {
			npab.scatLog("from relon must be from anne");
			return;
		}

		Long brick_nid = attachment_audit.getToA();
		NeuronsRecord NBrick = DBHelper.getNeuron(brick_nid);
		// getNeuron's result is read here without a null check.
		if (!Consts.isANNE(NBrick.getOwnedBy())) {
			npab.scatLog("bad brick "+from+" owned by "+NBrick.getOwnedBy());
			return;
		}

		BrickPoint brp = new BrickPoint(brick_nid);
		brp.processBrick();
		Announcement ann =
				new Announcement(brp.brickMsg, brp.activationBlock,
						"brick point block #"+brp.activationBlock);
		sys_announcements.add(ann);
		sys_announcements.sort(Comparator.comparingInt(Announcement::getH).reversed());

		if (NetworkParametersAnneBase.getInstance().getANNEGUI() == null) return;
		NetworkParametersAnneBase.getInstance().getANNEGUI().setNewAnnouncement(ann);
	}

	/**
	 * Applies a system relon from a live transaction. Only ANNE senders and type 0 are accepted,
	 * and the attachment must also be from ANNE.
	 */
	public void setRuntimeMotherVar(SelfRelonAttachment attachment_audit, byte type, Long sender_nid, Long reln_nid, String to_s) {
		if (!Consts.isANNE(sender_nid)) return;

		System.out.println("(setRuntimeMotherVar) reln:"+reln_nid+" to:"+to_s);
		if (type != 0) {
			System.out.println("wrong dimension for mother TX"); return;
		}

		if (!Consts.isANNE(attachment_audit.getFrom())) return;

		// The reln is compared as a primitive long, so Long identity does not matter here. A
		// collab-deny with toType 1 returns before the subtype parse.
		if (attachment_audit.getReln() == Consts.NID_DENY_WV.longValue()) {
			if (attachment_audit.getToType() == 1) {
				addDenyCollabForNaughtyUser(attachment_audit.getToA());
				return;
			}
		} else if (attachment_audit.getReln() == Consts2.NID_ANNE_MINING_JUICER.longValue()) {
			// The juicer is updated and the multiplier is recomputed right away. The subtype parse
			// is then skipped.
			__ANNE_MINING_JUICER = Integer.parseInt(attachment_audit.getToS());
			logger.info("updating run-time ANNE_MINING_JUICER to "+__ANNE_MINING_JUICER);
			setMultiplierFromBAS_RAM();
			return;
		}


		// Same subtype mapping as the boot replay: 18 for ASDF, 5 for bounty, 8 for PDNS.
		// Byte.parseByte throws on a non-numeric to_s.
		byte subtype = Byte.parseByte(to_s);
		if (subtype == 18) {
			if (reln_nid.equals(NID_ACTIVATE))  _bASDF_ACTIVE = true;
			else _bASDF_ACTIVE = false;
		} else if (subtype == 5) {
			if (reln_nid.equals(NID_ACTIVATE))  _bBOUNTY_ACTIVE = true;
			else _bBOUNTY_ACTIVE = false;
		} else if (subtype == 8) {
			if (reln_nid.equals(NID_ACTIVATE))  _bPDNS_ACTIVE = true;
			else _bPDNS_ACTIVE = false;
		}
	}


	/**
	 * From tier 106 upward, the higher of the ADF price and the broadcast price is used. For
	 * example, 0.0004 against 0.0005 gives 0.0005. Below tier 106, the ADF price is always
	 * returned.
	 */
	public static Double getActiveADFPrice() {
		if (adf_price_tier >= 106) {
			if (ANNECOIN_LATEST_USD_PRICE > ANNECOIN_LATEST_USD_BROADCAST_PRICE)
				return  ANNECOIN_LATEST_USD_PRICE;
			else return ANNECOIN_LATEST_USD_BROADCAST_PRICE;
		}
		return ANNECOIN_LATEST_USD_PRICE;
	}


}
