/*
 * ANNE's fixed nids: the root neuron and its accounts, the base classes, the relns the rules test
 * for, and the commands of the make transactions, with the fees ANNE asks and the predicates the
 * validation rules share. The nids are unsigned decimal text read through
 * Conversions.getSignedLong; most take the prefix 7777777777 with a running suffix from 1001 on,
 * a range that Consts2 (suffixes up to 265) and TheMother's cycle trackers (7777777777777...) do
 * not use. Any two nids here differ.
 */
package anne.utils;

import brs.Version;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Consts {

	private Consts() {}

	/** Chain timestamps count seconds from this instant (milliseconds, 2021-01-01 00:00 UTC). */
	public static final long EPOCH_BEGINNING = 1609459200000L;

	/** Peers below this version count as old. */
	public static final Version MIN_PEER_VERSION = Version.parse("v1.6.0");
	/** The bar while a future brick point is announced: the last version before it. */
	public static final Version MIN_PEER_LAST_VERSION = Version.parse("v1.5.0");

	/*
	 * Fees in annies. A self or child relon carries 400 for its fire fee; a keyless neuron pays
	 * 600 to the node and 400 to its parent class, 1000 in all.
	 */
	public static final Integer ANNIES_SELF_RELON = 400;
	public static final Integer ANNIES_CHILD_RELON = 400;
	public static final Integer ANNIES_KEYLESS_NEURON_NODE = 600;
	public static final Integer ANNIES_KEYLESS_NEURON_TO = 400;
	public static final Integer ANNNIES_KEYLESS = ANNIES_KEYLESS_NEURON_NODE + ANNIES_KEYLESS_NEURON_TO;
	/** A PDN pays this in all, ANNIES_KEYLESS_NEURON_TO of it to the parent class. */
	public static final Integer ANNIES_PDN_NODE = 2000;
	public static final Integer ANNIES_GLOBALNEURON = 800;
	public static final Integer ANNIES_CLAIM_BOUNTY = 500;
	public static final Integer ANNIES_ANJ_INVITE = 200;

	// The root neuron ANNE and the account that speaks for it, ANNE's funds and admin accounts
	/** A.N.N.E., the root neuron; its account signs ANNE's own relons. */
	public static final Long NID_ANNE = Conversions.getSignedLong("7777777777000001001");
	/** The ANNE dev fund (ADF) account. */
	public static final Long NID_ANNE_DEV_FUND = Conversions.getSignedLong("7777777777000001002");
	/** Fund paid for anndles. */
	public static final Long NID_ANNDLE_FUND = Conversions.getSignedLong("7777777777000001003");
	/** NuMiner fund. */
	public static final Long NID_NUMBER_MINING_FUND = Conversions.getSignedLong("7777777777000001004");
	/** Admin account. */
	public static final Long NID_MRSCATMAN = Conversions.getSignedLong("7777777777000001005");
	/** Admin account. */
	public static final Long NID_JOHNNY5 = Conversions.getSignedLong("7777777777000001006");
	public static final Long NID_FEELZ_NID = Conversions.getSignedLong("7777777777000001007");
	public static final Long NID_ANNODE_BUCKET = Conversions.getSignedLong("7777777777000001008");

	// Base classes and the two be relns
	/** ANNE sys class. */
	public static final Long NID_ANNE_SYS_CLASS = Conversions.getSignedLong("7777777777000001009");
	/** General property class. */
	public static final Long NID_GEN_PROP_CLASS = Conversions.getSignedLong("7777777777000001010");
	/** Reln: is a subclass of. */
	public static final Long NID_CLASS = Conversions.getSignedLong("7777777777000001011");
	/** Reln: is an instance of. */
	public static final Long NID_INST = Conversions.getSignedLong("7777777777000001012");
	public static final Long NID_CLASS_DESC = Conversions.getSignedLong("7777777777000001013");
	public static final Long NID_ENTITY = Conversions.getSignedLong("7777777777000001014");
	public static final Long NID_EC_THING = Conversions.getSignedLong("7777777777000001015");
	public static final Long NID_EC_LIVING_THING = Conversions.getSignedLong("7777777777000001016");
	public static final Long NID_EC_NON_LIVING_THING = Conversions.getSignedLong("7777777777000001017");
	public static final Long NID_EC_ACTION = Conversions.getSignedLong("7777777777000001018");
	public static final Long NID_PERSON = Conversions.getSignedLong("7777777777000001019");
	public static final Long NID_COMPANY = Conversions.getSignedLong("7777777777000001020");
	public static final Long NID_LOCATION = Conversions.getSignedLong("7777777777000001021");
	public static final Long NID_GROUP = Conversions.getSignedLong("7777777777000001022");
	public static final Long NID_GROUP_EVENT = Conversions.getSignedLong("7777777777000001023");
	public static final Long NID_ANORG = Conversions.getSignedLong("7777777777000001024");
	public static final Long NID_ANNDLE = Conversions.getSignedLong("7777777777000001025");
	public static final Long NID_INTEGER = Conversions.getSignedLong("7777777777000001026");
	public static final Long NID_NUMBER = Conversions.getSignedLong("7777777777000001027");
	public static final Long NID_DATE_GREGORIAN = Conversions.getSignedLong("7777777777000001028");
	public static final Long NID_IMG = Conversions.getSignedLong("7777777777000001029");
	public static final Long NID_VID = Conversions.getSignedLong("7777777777000001030");
	public static final Long NID_AUDIO = Conversions.getSignedLong("7777777777000001031");
	public static final Long NID_FILE = Conversions.getSignedLong("7777777777000001032");
	public static final Long NID_ASDF = Conversions.getSignedLong("7777777777000001033");
	public static final Long NID_BOUNTY = Conversions.getSignedLong("7777777777000001034");
	public static final Long NID_ANTOR = Conversions.getSignedLong("7777777777000001035");
	public static final Long NID_ANNEX = Conversions.getSignedLong("7777777777000001036");
	/** The same nid as StreampayHelper.NID_STREAMPAY. */
	public static final Long NID_STREAMPAY = Conversions.getSignedLong("7779403914189757295");
	public static final Long NID_SERVICE_TERM = Conversions.getSignedLong("7777777777000001037");
	public static final Long NID_POLITICAL_PARTY = Conversions.getSignedLong("7777777777000001038");
	public static final Long NID_RELIGION = Conversions.getSignedLong("7777777777000001039");
	public static final Long NID_MARRY = Conversions.getSignedLong("7777777777000001040");
	public static final Long NID_ASSASSINATE = Conversions.getSignedLong("7777777777000001041");
	public static final Long NID_ANNODE_BRICK_POINT = Conversions.getSignedLong("7777777777000001042");
	public static final Long NID_ANNE_SYS_ANNOUNCE = Conversions.getSignedLong("7777777777000001043");

	// Identities
	public static final Long NID_IDENTITY = Conversions.getSignedLong("7777777777000001044");
	public static final Long NID_ID_ANNODE = Conversions.getSignedLong("7777777777000001045");
	public static final Long NID_ID_APP = Conversions.getSignedLong("7777777777000001046");
	public static final Long NID_ID_CORP = Conversions.getSignedLong("7777777777000001047");
	public static final Long NID_ID_EI = Conversions.getSignedLong("7777777777000001048");
	public static final Long NID_ID_GOV_BODY = Conversions.getSignedLong("7777777777000001049");
	public static final Long NID_ID_INDIV = Conversions.getSignedLong("7777777777000001050");
	public static final Long NID_ID_MINER = Conversions.getSignedLong("7777777777000001051");
	public static final Long NID_ID_ORACLE = Conversions.getSignedLong("7777777777000001052");
	public static final Long NID_ID_PGP = Conversions.getSignedLong("7777777777000001053");

	// Property and relation relns
	public static final Long NID_NAME = Conversions.getSignedLong("7777777777000001054");
	public static final Long NID_AKA = Conversions.getSignedLong("7777777777000001055");
	public static final Long NID_DESC = Conversions.getSignedLong("7777777777000001056");
	public static final Long NID_EVAL = Conversions.getSignedLong("7777777777000001057");
	public static final Long NID_IS = Conversions.getSignedLong("7777777777000001058");
	public static final Long NID_TRUE = Conversions.getSignedLong("7777777777000001059");
	public static final Long NID_FALSE = Conversions.getSignedLong("7777777777000001060");
	public static final Long NID_OWNED_BY = Conversions.getSignedLong("7777777777000001061");
	public static final Long NID_AUTHOR = Conversions.getSignedLong("7777777777000001062");
	public static final Long NID_R_ACTOR = Conversions.getSignedLong("7777777777000001063");
	public static final Long NID_MIMETYPE = Conversions.getSignedLong("7777777777000001064");
	public static final Long NID_FILE_SIZE = Conversions.getSignedLong("7777777777000001065");
	public static final Long NID_FILE_FINGERPRINT = Conversions.getSignedLong("7777777777000001066");
	public static final Long NID_CONSTITUENT = Conversions.getSignedLong("7777777777000001067");
	public static final Long NID_CONSTITUENT_OF = Conversions.getSignedLong("7777777777000001068");
	public static final Long NID_HISTORIC_CONSTITUENT = Conversions.getSignedLong("7777777777000001069");
	public static final Long NID_HISTORIC_CONSTITUENT_OF = Conversions.getSignedLong("7777777777000001070");
	public static final Long NID_MEMBER = Conversions.getSignedLong("7777777777000001071");
	public static final Long NID_MEMBER_OF = Conversions.getSignedLong("7777777777000001072");
	public static final Long NID_PARTICIPANT = Conversions.getSignedLong("7777777777000001073");
	public static final Long NID_PARTICIPANT_OF = Conversions.getSignedLong("7777777777000001074");
	public static final Long NID_BOARD_MEMBER = Conversions.getSignedLong("7777777777000001075");
	public static final Long NID_BOARD_MEMBER_OF = Conversions.getSignedLong("7777777777000001076");
	public static final Long NID_FOUNDER = Conversions.getSignedLong("7777777777000001077");
	public static final Long NID_FOUNDER_OF = Conversions.getSignedLong("7777777777000001078");
	public static final Long NID_CORPSPONSOR = Conversions.getSignedLong("7777777777000001079");
	public static final Long NID_CORPSPONSOR_OF = Conversions.getSignedLong("7777777777000001080");

	// System commands and payment relns
	public static final Long NID_SYS_MSG_CMD = Conversions.getSignedLong("7777777777000001081");
	public static final Long NID_ANNIES = Conversions.getSignedLong("7777777777000001082");
	public static final Long NID_KEYLESS_PAY = Conversions.getSignedLong("7777777777000001083");
	public static final Long NID_FREEZE = Conversions.getSignedLong("7777777777000001084");
	public static final Long NID_NECROSIS = Conversions.getSignedLong("7777777777000001085");
	public static final Long NID_ARBOR_PRUNE = Conversions.getSignedLong("7777777777000001086");
	public static final Long NID_MERGE_NEURON = Conversions.getSignedLong("7777777777000001087");
	public static final Long NID_REPLACE_RELN = Conversions.getSignedLong("7777777777000001088");
	public static final Long NID_REPLACE_TO = Conversions.getSignedLong("7777777777000001089");
	public static final Long NID_ACCEPT_RELON_ONLY = Conversions.getSignedLong("7777777777000001090");
	public static final Long NID_REJECT_RELON_ONLY = Conversions.getSignedLong("7777777777000001091");
	public static final Long NID_DENY_WV = Conversions.getSignedLong("7777777777000001092");
	public static final Long NID_REDLIST = Conversions.getSignedLong("7777777777000001093");
	public static final Long NID_ANJUCATOR = Conversions.getSignedLong("7777777777000001094");
	public static final Long NID_BOUNTY_CLAIM = Conversions.getSignedLong("7777777777000001095");
	public static final Long NID_LKASTART = Conversions.getSignedLong("7777777777000001096");
	public static final Long NID_LKASHUTDOWN = Conversions.getSignedLong("7777777777000001097");

	// Make commands of MakeGlobalTx
	public static final Long NID_MAKE_ANNDLE = Conversions.getSignedLong("7777777777000001098");
	public static final Long NID_MAKE_INTEGER = Conversions.getSignedLong("7777777777000001099");
	public static final Long NID_MAKE_DATE = Conversions.getSignedLong("7777777777000001100");
	public static final Long NID_MAKE_ACTION = Conversions.getSignedLong("7777777777000001101");
	public static final Long NID_MAKE_ACTIONEVENT = Conversions.getSignedLong("7777777777000001102");
	public static final Long NID_MAKE_ANORG = Conversions.getSignedLong("7777777777000001103");
	public static final Long NID_MAKE_BOUNTY = Conversions.getSignedLong("7777777777000001104");
	public static final Long NID_MAKE_PERSON = Conversions.getSignedLong("7777777777000001105");
	public static final Long NID_MAKE_COMPANY = Conversions.getSignedLong("7777777777000001106");
	public static final Long NID_MAKE_IMG = Conversions.getSignedLong("7777777777000001107");

	// Block and NuMiner rewards
	public static final Long NID_BLOCK_WINNER = Conversions.getSignedLong("7777777777000001108");
	public static final Long NID_BLOCK_SHARE_WINNER = Conversions.getSignedLong("7777777777000001109");
	public static final Long NID_NUMINER_ENTRY = Conversions.getSignedLong("7777777777000001110");
	public static final Long NID_NUMINER_FULL_WINNER = Conversions.getSignedLong("7777777777000001111");
	public static final Long NID_NUMINER_PARTIAL_BIG_SHARE = Conversions.getSignedLong("7777777777000001112");
	public static final Long NID_NUMINER_PARTIAL_MID_SHARE = Conversions.getSignedLong("7777777777000001113");
	public static final Long NID_NUMINER_PARTIAL_MINI_SHARE = Conversions.getSignedLong("7777777777000001114");
	public static final Long NID_NUMINER_CONSOLATION = Conversions.getSignedLong("7777777777000001115");
	/** The class of memetic neurons; BOOTFIX makes the sellable class under it. */
	public static final Long NID_MEMETIC = Conversions.getSignedLong("7777777777000001116");

	/** The accounts whose type-0 relons TheMother reads as network commands. */
	public static final List<Long> master = Collections.unmodifiableList(Arrays.asList(NID_ANNE, NID_ANNE_DEV_FUND));

	/** The relon types (dimensions) of a neuron's basic relons: 0 sys, 1 be. */
	public static final List<Byte> type_basics = Collections.unmodifiableList(Arrays.asList((byte) 0, (byte) 1));

	private static final List<Long> IDENTITY_CLASSES = Arrays.asList(NID_ID_ANNODE, NID_ID_APP, NID_ID_CORP,
			NID_ID_EI, NID_ID_GOV_BODY, NID_ID_INDIV, NID_ID_MINER, NID_ID_ORACLE, NID_ID_PGP);

	/**
	 * The treasury pays out only to ADF and the four mining funds: NuMiner, solo, share and ghost
	 * booty (the last three are Consts2's NID_SOLO_MINING_FUND, NID_SHARE_MINING_FUND and
	 * NID_GHOST_BOOTY_MINING_FUND).
	 */
	private static final List<Long> TREASURY_APPROVED = Arrays.asList(NID_ANNE_DEV_FUND, NID_NUMBER_MINING_FUND,
			Conversions.getSignedLong("7777777777000000179"), Conversions.getSignedLong("7777777777000000180"),
			Conversions.getSignedLong("7777777777000000245"));

	/** Classes whose neurons only their make transaction creates, never a be relon. */
	private static final List<Long> MADE_BY_MAKE_TX = Arrays.asList(NID_ANNDLE, NID_INTEGER, NID_DATE_GREGORIAN,
			NID_EC_ACTION, NID_ANORG, NID_BOUNTY, NID_PERSON, NID_COMPANY, NID_IMG);

	/** Relns that belong to other transaction types and never travel in a ChildRelonTx. */
	private static final List<Long> NOT_IN_CHILD_TX = Arrays.asList(NID_MAKE_ANNDLE, NID_MAKE_INTEGER, NID_MAKE_DATE,
			NID_MAKE_ACTION, NID_MAKE_ACTIONEVENT, NID_MAKE_ANORG, NID_MAKE_BOUNTY, NID_MAKE_PERSON, NID_MAKE_COMPANY,
			NID_MAKE_IMG, NID_BOUNTY_CLAIM, NID_NUMINER_ENTRY);

	/*
	 * Origins of neurons: 5 a keyless neuron in its maker's own worldview, 6 a global keyless
	 * neuron in ANNE's worldview, 7 a sellable keyless neuron. Other origins have keys.
	 */
	private static final byte ORIGIN_KEYLESS_SELF = 5;
	private static final byte ORIGIN_KEYLESS_GLOBAL = 6;
	private static final byte ORIGIN_KEYLESS_SELLABLE = 7;

	/*
	 * To types of a relon: 1 another nid and 2 a transaction id, both kept in to_a; 3 to 6 short
	 * text kept in to_s and indexed as anbls; 7 a name and 8 longer text.
	 */

	public static boolean isANNE(Long nid) {
		return nid != null && nid.longValue() == NID_ANNE.longValue();
	}

	public static boolean IsIdentity_class(Long be) {
		return be != null && IDENTITY_CLASSES.contains(be);
	}

	public static boolean isTreasuryApproved(Long nid) {
		return nid != null && TREASURY_APPROVED.contains(nid);
	}

	public static boolean isKeylessOrigin(Byte origin) {
		return origin != null && (origin == ORIGIN_KEYLESS_SELF || origin == ORIGIN_KEYLESS_GLOBAL || origin == ORIGIN_KEYLESS_SELLABLE);
	}

	public static boolean isKeylessSelfWorldview(Byte origin) {
		return origin != null && origin == ORIGIN_KEYLESS_SELF;
	}

	public static boolean isKeylessSellable(Byte origin) {
		return origin != null && origin == ORIGIN_KEYLESS_SELLABLE;
	}

	/** True when the relon's target is an id kept in to_a. */
	public static boolean isToA__Type(Byte toType) {
		return toType != null && (toType == 1 || toType == 2);
	}

	/** True for the short text to types whose to_s is indexed as an anbl. */
	public static boolean isAnblIndexable(Byte toType) {
		return toType != null && toType >= 3 && toType <= 6;
	}

	/** The least mining fee of a relon: 100 for an id target, 200 for short text, 400 otherwise. */
	public static long relonFee(Byte toType) {
		if (isToA__Type(toType)) {
			return 100L;
		}
		if (toType != null && toType >= 3 && toType <= 7) {
			return 200L;
		}
		return 400L;
	}

	public static boolean badChildTxReln(long reln) {
		return NOT_IN_CHILD_TX.contains(reln);
	}

	/**
	 * True for a be relon (type 1, reln class or inst) that would make a neuron a member of a class
	 * whose neurons only their make transaction creates.
	 */
	public static boolean avoidBes(long reln, byte type, byte toType, String to) {
		if (type != 1 || toType != 1) {
			return false;
		}
		if (reln != NID_CLASS.longValue() && reln != NID_INST.longValue()) {
			return false;
		}
		Long target = Conversions.getSignedLong(to);
		return target != null && MADE_BY_MAKE_TX.contains(target);
	}
}
