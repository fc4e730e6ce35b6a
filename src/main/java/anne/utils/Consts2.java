/*
 * Defines a flat table of Long identifiers and a few predicates that test whether an identifier
 * belongs to one of several fixed groups. Almost every identifier comes from passing
 * Conversions.getSignedLong a decimal string that shares the prefix 7777777777 and ends in a
 * running suffix; one is written as a plain long literal instead. The group lists are built from
 * constants declared above them, and the predicates only read these lists and fields. isNofireFee
 * also reads identifiers held by GHOSTDBManager, so the two classes share one identifier space.
 */
package anne.utils;

import anne.GHOSTNET.GHOSTDBManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so the whole table is computed once, when the class is first touched. If
 * Conversions.getSignedLong throws for any entry, that failure happens during class
 * initialization, and every later use of any constant here fails with it.
 */
public class Consts2 {

	/**
	 * These race identifiers take suffixes 000 to 006, with 004 absent. Only the two RACETYPE
	 * values take part in isRace; the fund, entry, amount and min-players ids do not.
	 */
	public static final Long NID_NUMINER_RACE_FUND 	= Conversions.getSignedLong("7777777777000000000");
	public static final Long NID_NUMINER_RACE_ENTRY 	= Conversions.getSignedLong("7777777777000000001");
	public static final Long NID_ENTRY_AMOUNT 		= Conversions.getSignedLong("7777777777000000002");
	public static final Long NID_MIN_PLAYERS 			= Conversions.getSignedLong("7777777777000000003");
	public static final Long NID_NUMINER_RACETYPE_LIMITED = Conversions.getSignedLong("7777777777000000005");
	public static final Long NID_NUMINER_RACETYPE_OPEN	  	= Conversions.getSignedLong("7777777777000000006");
	/**
	 * Static fields initialize in textual order. This list has to stay below the constants it
	 * holds: if a constant were moved below it, the list would capture null for that slot.
	 */
	public static final ArrayList<Long> NUMINERRACES = new ArrayList<Long>(Arrays.asList(
		NID_NUMINER_RACETYPE_LIMITED, NID_NUMINER_RACETYPE_OPEN
		));
	/**
	 * Returns true only for the two race-type ids. For example, isRace(NID_NUMINER_RACETYPE_OPEN)
	 * is true, but isRace(NID_NUMINER_RACE_FUND) is false even though it shares the race prefix
	 * group.
	 */
	public static Boolean isRace(Long nid) {
		// ArrayList.contains compares by equals, so a separately created Long with the same
		// numeric value still matches. A reference comparison would not be reliable for boxed
		// values this large.
		if (NUMINERRACES.contains(nid)) return true;
		return false;
	}

	/**
	 * Suffixes continue at 007. The three status values 009 to 011 sit next to the status key 008,
	 * so code comparing a stored status should use these three fields and not hard-code their
	 * suffixes.
	 */
	public static final Long NID_NUMBER_OF_PLAYERS_REQUIRED = Conversions.getSignedLong("7777777777000000007");
	public static final Long NID_NUMINER_RACE_STATUS = Conversions.getSignedLong("7777777777000000008");
	public static final Long NID_STATUS_OPEN = Conversions.getSignedLong("7777777777000000009");
	public static final Long NID_STATUS_CLOSED = Conversions.getSignedLong("7777777777000000010");
	public static final Long NID_STATUS_COMPLETE = Conversions.getSignedLong("7777777777000000011");
	public static final Long NID_NUMINER_RACE_WINNER = Conversions.getSignedLong("7777777777000000012");
	public static final Long NID_BLOCKID = Conversions.getSignedLong("7777777777000000013");
	public static final Long NID_NUMINER_WINTYPE = Conversions.getSignedLong("7777777777000000014");
	/**
	 * The ids from 015 to 023 form one run with no gaps. Adding an id inside this run would reuse
	 * a suffix already taken here.
	 */
	public static final Long NID_OVERTIME_ROUND= Conversions.getSignedLong("7777777777000000015");
	public static final Long NID_ADF_PARTNER = Conversions.getSignedLong("7777777777000000016");
	public static final Long NID_ANNE_APPROVED_SWAP_PROVIDER = Conversions.getSignedLong("7777777777000000017");
	public static final Long NID_SUPPORTED_COINS = Conversions.getSignedLong("7777777777000000018");
	public static final Long NID_SWAP_TIMEOUT = Conversions.getSignedLong("7777777777000000019");
	public static final Long NID_SELLABLE = Conversions.getSignedLong("7777777777000000020");
	public static final Long NID_SOLD = Conversions.getSignedLong("7777777777000000021");
	public static final Long NID_REVOKE_SELLABLE = Conversions.getSignedLong("7777777777000000022");
	public static final Long NID_NUME = Conversions.getSignedLong("7777777777000000023");
	public static final Long NID_NUME_TYPE = Conversions.getSignedLong("7777777777000000024");
	/**
	 * The NC and NRC/NRI ids, 025 to 034, are not collected into any list or predicate here.
	 * Callers must check them one field at a time.
	 */
	public static final Long NID_NC_MOST_ENTRIES_IN_A_ROUND = Conversions.getSignedLong("7777777777000000025");
	public static final Long NID_NC_MOST_WINS_IN_A_ROUND = Conversions.getSignedLong("7777777777000000026");
	public static final Long NID_NRC_LONGEST_OVERTIME = Conversions.getSignedLong("7777777777000000027");
	public static final Long NID_NRC_I_WAS_THERE = Conversions.getSignedLong("7777777777000000028");
	public static final Long NID_NRI_MOST_ENTRIES_IN_RND = Conversions.getSignedLong("7777777777000000029");
	public static final Long NID_NRI_MOST_WINS_IN_RND = Conversions.getSignedLong("7777777777000000030");
	public static final Long NID_NRI_MOST_BIGS_IN_RND = Conversions.getSignedLong("7777777777000000031");
	public static final Long NID_NRI_MOST_MIDS_IN_RND = Conversions.getSignedLong("7777777777000000032");
	public static final Long NID_NRI_MOST_MINIS_IN_RND = Conversions.getSignedLong("7777777777000000033");
	public static final Long NID_NRI_MOST_CONSOS_IN_RND = Conversions.getSignedLong("7777777777000000034");
	public static final Long NID_NUMINERACE_NUM = Conversions.getSignedLong("7777777777000000035");
	public static final Long NID_SELL_PRICE = Conversions.getSignedLong("7777777777000000036");
	public static final Long NID_IMG_RELATIVE_PATH = Conversions.getSignedLong("7777777777000000037");
	public static final Long NID_VID_RELATIVE_PATH = Conversions.getSignedLong("7777777777000000038");
	public static final Long NID_AUDIO_RELATIVE_PATH = Conversions.getSignedLong("7777777777000000039");
	public static final Long NID_SEND_SPONSORSHIP = Conversions.getSignedLong("7777777777000000040");
	public static final Long NID_BUY_IT = Conversions.getSignedLong("7777777777000000041");
	public static final Long NID_NUMESTONE = Conversions.getSignedLong("7777777777000000042");
	public static final Long NID_LOCK_NUME = Conversions.getSignedLong("7777777777000000043");
	/**
	 * The offer and trade ids, 044 to 054, run without gaps. Like the ids above, none of them is
	 * grouped by a predicate, so a new offer kind needs no list update here.
	 */
	public static final Long NID_MAKE_OFFER = Conversions.getSignedLong("7777777777000000044");
	public static final Long NID_MAKE_TRADE_OFFER = Conversions.getSignedLong("7777777777000000045");
	public static final Long NID_REVOKE_OFFER = Conversions.getSignedLong("7777777777000000046");
	public static final Long NID_DECLINE_OFFER = Conversions.getSignedLong("7777777777000000047");
	public static final Long NID_ACCEPT_OFFER = Conversions.getSignedLong("7777777777000000048");
	public static final Long NID_TRADE_DEAL = Conversions.getSignedLong("7777777777000000049");
	public static final Long NID_RECEIVES_ASSET = Conversions.getSignedLong("7777777777000000050");
	public static final Long NID_RECEIVES_ANNIES = Conversions.getSignedLong("7777777777000000051");
	public static final Long NID_GIVES_ASSET = Conversions.getSignedLong("7777777777000000052");
	public static final Long NID_GIVES_ANNIES = Conversions.getSignedLong("7777777777000000053");
	public static final Long NID_DEAL_MEMBER = Conversions.getSignedLong("7777777777000000054");

	/**
	 * Suffixes stop being contiguous from here on: 057, 062 to 067, 072 to 074 and 078 to 083 do
	 * not appear. A new id's suffix therefore has to be checked against the full table, not just
	 * against its neighbours.
	 */
	public static final Long NID_SCANTAMAN = Conversions.getSignedLong("7777777777000000055");
	public static final Long NID_OFFER_NULLIFIED = Conversions.getSignedLong("7777777777000000056");
	public static final Long NID_MAKE_JUSTICE = Conversions.getSignedLong("7777777777000000058");
	public static final Long NID_REMOVE_JUSTICE = Conversions.getSignedLong("7777777777000000059");
	public static final Long NID_DUPE = Conversions.getSignedLong("7777777777000000060");
	public static final Long NID_WRONG_ONE = Conversions.getSignedLong("7777777777000000061");
	public static final Long NID_ANNE_NODE_ZIP = Conversions.getSignedLong("7777777777000000068");
	public static final Long NID_ANNE_NODE_WIN64_ZIP = Conversions.getSignedLong("7777777777000000069");
	public static final Long NID_MARIA_SNAP = Conversions.getSignedLong("7777777777000000070");
	public static final Long NID_NUMESTONE_FUND = Conversions.getSignedLong("7777777777000000071");
	public static final Long NID_PART_OF = Conversions.getSignedLong("7777777777000000075");
	public static final Long NID_PART = Conversions.getSignedLong("7777777777000000076");
	public static final Long NID_SIGNIFICANT_EVENT = Conversions.getSignedLong("7777777777000000077");
	public static final Long NID_TEMPORAL_DATA = Conversions.getSignedLong("7777777777000000084");

	/**
	 * The suffix jumps from 084 to 101, and then from 103 to 115. Only suffixes shown in this
	 * table are known to be in use here.
	 */
	public static final Long NID_CHILD_UNIT = Conversions.getSignedLong("7777777777000000101");
	public static final Long NID_PARENT_UNIT = Conversions.getSignedLong("7777777777000000102");
	public static final Long NID_ENDOWMENT = Conversions.getSignedLong("7777777777000000103");

	public static final Long NID_ANNECOIN_PRICE = Conversions.getSignedLong("7777777777000000115");

	/**
	 * The four ASDF make/take yes/no ids take consecutive suffixes 116 to 119. Nothing in this
	 * class pairs them up, so any pairing lives with their callers.
	 */
	public static final Long NID_ASDF_MAKE_YES = Conversions.getSignedLong("7777777777000000116");
	public static final Long NID_ASDF_MAKE_NO = Conversions.getSignedLong("7777777777000000117");
	public static final Long NID_ASDF_TAKE_YES = Conversions.getSignedLong("7777777777000000118");
	public static final Long NID_ASDF_TAKE_NO = Conversions.getSignedLong("7777777777000000119");
	public static final Long NID_DEPLOYABLE = Conversions.getSignedLong("7777777777000000120");
	
	/**
	 * Suffixes 123 to 138 are absent between these ids and the lockbox group.
	 */
	public static final Long NID_WD_INSTOF = Conversions.getSignedLong("7777777777000000121");
	public static final Long NID_WD_SUBCLASS = Conversions.getSignedLong("7777777777000000122");
	/**
	 * NID_LOCKBOX (suffix 139) is not placed in the lockboxes list below, so
	 * isLockBox(NID_LOCKBOX) returns false. Only the sized and tester variants count.
	 */
	public static final Long NID_LOCKBOX  = Conversions.getSignedLong("7777777777000000139");
	public static final Long NID_LOCKBOX500k  = Conversions.getSignedLong("7777777777000000140");
	public static final Long NID_LOCKBOX600k = Conversions.getSignedLong("7777777777000000141");
	public static final Long NID_LOCKBOX700k = Conversions.getSignedLong("7777777777000000142");
	public static final Long NID_LOCKBOX800k = Conversions.getSignedLong("7777777777000000143");
	public static final Long NID_LOCKBOX900k = Conversions.getSignedLong("7777777777000000144");
	public static final Long NID_LOCKBOX1000k = Conversions.getSignedLong("7777777777000000145");
	public static final Long NID_LOCKBOX_TESTER = Conversions.getSignedLong("7777777777000000146");
	public static final Long NID_LOCKBOX_TESTER2 = Conversions.getSignedLong("7777777777000000147");
	/**
	 * The 2000k, 3000k and 5000k ids, 148 to 150, come after the two tester ids, 146 and 147. The
	 * suffix order therefore does not follow the size order implied by the names.
	 */
	public static final Long NID_LOCKBOX2000k  = Conversions.getSignedLong("7777777777000000148");
	public static final Long NID_LOCKBOX3000k = Conversions.getSignedLong("7777777777000000149");
	public static final Long NID_LOCKBOX5000k = Conversions.getSignedLong("7777777777000000150");
	/**
	 * The list holds eleven ids: the nine sized ones in ascending name order, then both testers.
	 * Its order matters only to code that walks the list, because the predicate checks membership
	 * alone.
	 */
	public static final ArrayList<Long> lockboxes = new ArrayList<Long>(Arrays.asList(
			NID_LOCKBOX500k, NID_LOCKBOX600k, NID_LOCKBOX700k, NID_LOCKBOX800k,
			NID_LOCKBOX900k, NID_LOCKBOX1000k, NID_LOCKBOX2000k, NID_LOCKBOX3000k,
			NID_LOCKBOX5000k,
			NID_LOCKBOX_TESTER, NID_LOCKBOX_TESTER2));
	/**
	 * This is a membership check by value. For example, isLockBox(NID_LOCKBOX900k) finds the fifth
	 * element and returns true, and a null argument returns false unless the list itself contains
	 * null.
	 */
	public static final Boolean isLockBox(Long nid) {
		if (lockboxes.contains(nid)) return true;
		return false;
	}

	/**
	 * The ADF project ids, 151 to 164 and 167, are interleaved with the email subject and author
	 * ids at 165 and 166. No predicate groups them, so a list of projects is not defined in this
	 * class.
	 */
	public static final Long NID_ADF_PROJECT = Conversions.getSignedLong("7777777777000000151");
	public static final Long NID_ADF_ANNIES = Conversions.getSignedLong("7777777777000000152");
	public static final Long NID_ADF_PROJ_PIGEON = Conversions.getSignedLong("7777777777000000153");
	public static final Long NID_ADF_PROJ_BASED = Conversions.getSignedLong("7777777777000000154");
	public static final Long NID_ADF_PROJ_REVELATIAN = Conversions.getSignedLong("7777777777000000155");
	public static final Long NID_ADF_PROJ_ANNE_LIVE = Conversions.getSignedLong("7777777777000000156");
	public static final Long NID_ADF_PROJ_ASDF = Conversions.getSignedLong("7777777777000000157");
	public static final Long NID_ADF_PROJ_DIG = Conversions.getSignedLong("7777777777000000158");
	public static final Long NID_ADF_PROJ_BOUNTY = Conversions.getSignedLong("7777777777000000159");
	public static final Long NID_ADF_PROJ_PDN = Conversions.getSignedLong("7777777777000000160");
	public static final Long NID_ADF_PROJ_WILD = Conversions.getSignedLong("7777777777000000161");
	public static final Long NID_ADF_PROJ_NUMARKET = Conversions.getSignedLong("7777777777000000162");
	public static final Long NID_ADF_PROJ_AMAIL = Conversions.getSignedLong("7777777777000000163");
	public static final Long NID_ADF_PROJ_COUPONS = Conversions.getSignedLong("7777777777000000164");
	public static final Long NID_EMAIL_SUBJECT = Conversions.getSignedLong("7777777777000000165");
	public static final Long NID_EMAIL_AUTHOR = Conversions.getSignedLong("7777777777000000166");
	public static final Long NID_ADF_PROJ_ANNECALLS = Conversions.getSignedLong("7777777777000000167");
	/**
	 * Suffixes 168 to 182 form one gap-free run. Suffixes 183 to 186 and 191 to 193 are absent
	 * before and after the ghost ids below.
	 */
	public static final Long NID_TO_TYPE_ONION = Conversions.getSignedLong("7777777777000000168");
	public static final Long NID_TO_TYPE_ENCR_ONION = Conversions.getSignedLong("7777777777000000169");
	public static final Long NID_PUBKEY = Conversions.getSignedLong("7777777777000000170");
	public static final Long NID_ACCESSED_BY = Conversions.getSignedLong("7777777777000000171");
	public static final Long NID_GHOST_ACCESS = Conversions.getSignedLong("7777777777000000172");
	public static final Long NID_MAX_VIEWS = Conversions.getSignedLong("7777777777000000173");
	public static final Long NID_VIEWS_USED = Conversions.getSignedLong("7777777777000000174");
	public static final Long NID_EXPIRES_AT = Conversions.getSignedLong("7777777777000000175");
	public static final Long NID_CABLE_MSG_ID = Conversions.getSignedLong("7777777777000000176");
	public static final Long NID_LIVESTREAM = Conversions.getSignedLong("7777777777000000177");
	public static final Long NID_ANNE_TREASURY = Conversions.getSignedLong("7777777777000000178");
	public static final Long NID_SOLO_MINING_FUND = Conversions.getSignedLong("7777777777000000179");
	public static final Long NID_SHARE_MINING_FUND = Conversions.getSignedLong("7777777777000000180");
	public static final Long NID_UNIQUE_SMBAS = Conversions.getSignedLong("7777777777000000181");
	public static final Long NID_ANNE_MINING_JUICER = Conversions.getSignedLong("7777777777000000182");

	/**
	 * The ghost ids take suffixes 187 to 190. NID_CLAIM_GHOST_COUPON (190) is one of the four ids
	 * that isNofireFee accepts.
	 */
	public static final Long NID_GHOSTNET = Conversions.getSignedLong("7777777777000000187");
	public static final Long NID_GHOST_COUPON = Conversions.getSignedLong("7777777777000000188");
	public static final Long NID_MAKE_GHOST_COUPON = Conversions.getSignedLong("7777777777000000189");
	public static final Long NID_CLAIM_GHOST_COUPON = Conversions.getSignedLong("7777777777000000190");
	public static final Long NID_GHOST_TAB = Conversions.getSignedLong("7777777777000000189");

	/**
	 * Suffix 194 is taken by NID_ACCESS_RIGHTS. The following line does not go through Conversions
	 * at all.
	 */
	public static final Long NID_ACCESS_RIGHTS = Conversions.getSignedLong("7777777777000000194");
	/**
	 * This id is a direct negative long literal, not a value built from the shared prefix and a
	 * suffix. Renumbering the suffix sequence never affects it, and it must not be rebuilt with
	 * getSignedLong.
	 */
	public static final Long NID_PUBLIC_ACCESS = -609254138756537503L;
	/**
	 * The primary and nine upline commission ids take suffixes 195 to 204, one per position. No
	 * list or predicate in this class orders them.
	 */
	public static final Long NID_ADF_COMMISH_PRIMARY = Conversions.getSignedLong("7777777777000000195");
	public static final Long NID_ADF_COMMISH_UPLINE1 = Conversions.getSignedLong("7777777777000000196");
	public static final Long NID_ADF_COMMISH_UPLINE2 = Conversions.getSignedLong("7777777777000000197");
	public static final Long NID_ADF_COMMISH_UPLINE3 = Conversions.getSignedLong("7777777777000000198");
	public static final Long NID_ADF_COMMISH_UPLINE4 = Conversions.getSignedLong("7777777777000000199");
	public static final Long NID_ADF_COMMISH_UPLINE5 = Conversions.getSignedLong("7777777777000000200");
	public static final Long NID_ADF_COMMISH_UPLINE6 = Conversions.getSignedLong("7777777777000000201");
	public static final Long NID_ADF_COMMISH_UPLINE7 = Conversions.getSignedLong("7777777777000000202");
	public static final Long NID_ADF_COMMISH_UPLINE8 = Conversions.getSignedLong("7777777777000000203");
	public static final Long NID_ADF_COMMISH_UPLINE9 = Conversions.getSignedLong("7777777777000000204");

	/**
	 * Suffix 205 goes to NID_SET_DISCOVERABLE. The buyside bonus and MIDMANNZ ids that follow
	 * continue the sequence at 206.
	 */
	public static final Long NID_SET_DISCOVERABLE = Conversions.getSignedLong("7777777777000000205");
	public static final Long NID_ADF_BUYSIDE_BONUS = Conversions.getSignedLong("7777777777000000206");
	/**
	 * NID_MIDMANNZ (207) and NID_MIDMANNZ_TYPE (208) are not accepted by isBuysideMidmannz. Only
	 * the seven named ids at 209 to 215 are.
	 */
	public static final Long NID_MIDMANNZ = Conversions.getSignedLong("7777777777000000207");
	public static final Long NID_MIDMANNZ_TYPE = Conversions.getSignedLong("7777777777000000208");
	public static final Long NID_MIDMANNZ_THE_EXPLORER = Conversions.getSignedLong("7777777777000000209");
	public static final Long NID_MIDMANNZ_THE_SUPPORTER = Conversions.getSignedLong("7777777777000000210");
	public static final Long NID_MIDMANNZ_THE_WORKINGMAN = Conversions.getSignedLong("7777777777000000211");
	public static final Long NID_MIDMANNZ_THE_BANKSTER = Conversions.getSignedLong("7777777777000000212");
	public static final Long NID_MIDMANNZ_THE_INVESTOR = Conversions.getSignedLong("7777777777000000213");
	public static final Long NID_MIDMANNZ_THE_MAGNATE = Conversions.getSignedLong("7777777777000000214");
	public static final Long NID_MIDMANNZ_THE_SAVANT = Conversions.getSignedLong("7777777777000000215");

	/**
	 * The buyside level-up ids begin at LEVELUP3. No LEVELUP1 or LEVELUP2 exists on the buyside,
	 * so the list below has five entries, for suffixes 216 to 220.
	 */
	public static final Long NID_ADF_BUYSIDE_LEVELUP3 = Conversions.getSignedLong("7777777777000000216");
	public static final Long NID_ADF_BUYSIDE_LEVELUP4 = Conversions.getSignedLong("7777777777000000217");
	public static final Long NID_ADF_BUYSIDE_LEVELUP5 = Conversions.getSignedLong("7777777777000000218");
	public static final Long NID_ADF_BUYSIDE_LEVELUP6 = Conversions.getSignedLong("7777777777000000219");
	public static final Long NID_ADF_BUYSIDE_LEVELUP7 = Conversions.getSignedLong("7777777777000000220");

	/**
	 * Unlike the list-based predicates, this one calls equals on the argument, so a null nid
	 * throws NullPointerException instead of returning false. It returns true for exactly seven
	 * ids, and NID_MIDMANNZ_THE_EXPLORER is the first one tested.
	 */
	public static Boolean isBuysideMidmannz(Long nid) {
		if (nid.equals(NID_MIDMANNZ_THE_EXPLORER)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_SUPPORTER)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_WORKINGMAN)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_BANKSTER)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_INVESTOR)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_MAGNATE)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_SAVANT)) return true;
		return false;
	}
	/**
	 * As with the other lists, this one must stay below the five LEVELUP constants it holds, or
	 * static initialization order would leave null entries in it.
	 */
	public static final ArrayList<Long> ADF_BUYSIDE_levelUps = new ArrayList<Long>(Arrays.asList(
			NID_ADF_BUYSIDE_LEVELUP3, NID_ADF_BUYSIDE_LEVELUP4,
			NID_ADF_BUYSIDE_LEVELUP5, NID_ADF_BUYSIDE_LEVELUP6,
			NID_ADF_BUYSIDE_LEVELUP7
	));
	/**
	 * The check is by value through contains. For example,
	 * isADFBuySideLevelUp(NID_ADF_BUYSIDE_LEVELUP5) is true, while any referral level-up id
	 * returns false here, even at the same level number.
	 */
	public static final Boolean isADFBuySideLevelUp(Long nid) {
		if (ADF_BUYSIDE_levelUps.contains(nid)) return true;
		return false;
	}

	/**
	 * The ten sellside MIDMANNZ ids take suffixes 221 to 230. isSellsideMidmannz accepts all of
	 * them, and NID_ADF_MIDMANNE_BONUS at 231 is not among them.
	 */
	public static final Long NID_MIDMANNZ_DEALER = Conversions.getSignedLong("7777777777000000221");
	public static final Long NID_MIDMANNZ_QUOTA_CRUSHER = Conversions.getSignedLong("7777777777000000222");
	public static final Long NID_MIDMANNZ_THE_RAINMAKER = Conversions.getSignedLong("7777777777000000223");
	public static final Long NID_MIDMANNZ_THE_DOER = Conversions.getSignedLong("7777777777000000224");
	public static final Long NID_MIDMANNZ_REVENUE_RADICAL = Conversions.getSignedLong("7777777777000000225");
	public static final Long NID_MIDMANNZ_SWAPS_GURU = Conversions.getSignedLong("7777777777000000226");
	public static final Long NID_MIDMANNZ_THE_CONNOISSEUR = Conversions.getSignedLong("7777777777000000227");
	public static final Long NID_MIDMANNZ_NUMBERS_NINJA = Conversions.getSignedLong("7777777777000000228");
	public static final Long NID_MIDMANNZ_THE_PITCH_PIRATE = Conversions.getSignedLong("7777777777000000229");
	public static final Long NID_MIDMANNZ_MIDMANNE_MASTER = Conversions.getSignedLong("7777777777000000230");
	public static final Long NID_ADF_MIDMANNE_BONUS = Conversions.getSignedLong("7777777777000000231");
	// 232-241 Referral level up paths
	public static final Long NID_ADF_REFERRAL_LEVELUP1 = Conversions.getSignedLong("7777777777000000232");
	/**
	 * The referral path numbers 1 to 10 map to suffixes 232 to 241 in order. Level n therefore
	 * ends in 231 plus n, so LEVELUP4 ends in 235.
	 */
	public static final Long NID_ADF_REFERRAL_LEVELUP2 = Conversions.getSignedLong("7777777777000000233");
	public static final Long NID_ADF_REFERRAL_LEVELUP3 = Conversions.getSignedLong("7777777777000000234");
	public static final Long NID_ADF_REFERRAL_LEVELUP4 = Conversions.getSignedLong("7777777777000000235");
	public static final Long NID_ADF_REFERRAL_LEVELUP5 = Conversions.getSignedLong("7777777777000000236");
	public static final Long NID_ADF_REFERRAL_LEVELUP6 = Conversions.getSignedLong("7777777777000000237");
	public static final Long NID_ADF_REFERRAL_LEVELUP7 = Conversions.getSignedLong("7777777777000000238");
	public static final Long NID_ADF_REFERRAL_LEVELUP8 = Conversions.getSignedLong("7777777777000000239");
	public static final Long NID_ADF_REFERRAL_LEVELUP9 = Conversions.getSignedLong("7777777777000000240");
	public static final Long NID_ADF_REFERRAL_LEVELUP10 = Conversions.getSignedLong("7777777777000000241");

	/**
	 * This works like isBuysideMidmannz: a chain of equals calls on the argument, so null throws.
	 * It tests ten ids from DEALER through MIDMANNE_MASTER and returns false for the buyside set.
	 */
	public static Boolean isSellsideMidmannz(Long nid) {
		if (nid.equals(NID_MIDMANNZ_DEALER)) return true;
		if (nid.equals(NID_MIDMANNZ_QUOTA_CRUSHER)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_RAINMAKER)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_DOER)) return true;
		if (nid.equals(NID_MIDMANNZ_REVENUE_RADICAL)) return true;
		if (nid.equals(NID_MIDMANNZ_SWAPS_GURU)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_CONNOISSEUR)) return true;
		if (nid.equals(NID_MIDMANNZ_NUMBERS_NINJA)) return true;
		if (nid.equals(NID_MIDMANNZ_THE_PITCH_PIRATE)) return true;
		if (nid.equals(NID_MIDMANNZ_MIDMANNE_MASTER)) return true;
		return false;
	}
	/**
	 * This list holds all ten referral level-up ids and is declared after all of them, so none of
	 * its entries is null at initialization.
	 */
	public static final ArrayList<Long> ADF_REFERRAL_levelUps = new ArrayList<Long>(Arrays.asList(
			NID_ADF_REFERRAL_LEVELUP1, NID_ADF_REFERRAL_LEVELUP2, NID_ADF_REFERRAL_LEVELUP3, NID_ADF_REFERRAL_LEVELUP4,
			NID_ADF_REFERRAL_LEVELUP5, NID_ADF_REFERRAL_LEVELUP6, NID_ADF_REFERRAL_LEVELUP7, NID_ADF_REFERRAL_LEVELUP8,
			NID_ADF_REFERRAL_LEVELUP9, NID_ADF_REFERRAL_LEVELUP10
	));
	/**
	 * For example, isADFReferralSideLevelUp(NID_ADF_REFERRAL_LEVELUP10) is true.
	 * NID_ADF_MIDMANNE_BONUS and the buyside LEVELUP ids are false, because only these ten values
	 * are in the list.
	 */
	public static final Boolean isADFReferralSideLevelUp(Long nid) {
		if (ADF_REFERRAL_levelUps.contains(nid)) return true;
		return false;
	}

	/**
	 * Suffixes 242 and 243 are absent. The booty ids resume at 244 and run through 247.
	 */
	public static final Long NID_CLAIM_GHOST_MINE_BOOTY = Conversions.getSignedLong("7777777777000000244");
	public static final Long NID_GHOST_BOOTY_MINING_FUND = Conversions.getSignedLong("7777777777000000245");
	public static final Long NID_GHOST_MINE_BOOTY = Conversions.getSignedLong("7777777777000000246");
	public static final Long NID_GHOST_BOOTY_MINING_ONBOARDER_FUND = Conversions.getSignedLong("7777777777000000247");

	/**
	 * The key data/nonce pair (248, 249) and the IV data/nonce pair (257, 258) are separate ids.
	 * Nothing here ties one pair to the other.
	 */
	public static final Long NID_ENCRYPTED_KEY_DATA = Conversions.getSignedLong("7777777777000000248");
	public static final Long NID_ENCRYPTED_KEY_NONCE = Conversions.getSignedLong("7777777777000000249");
	public static final Long NID_PRIMARY_ANNDLE = Conversions.getSignedLong("7777777777000000250");
	public static final Long NID_DEHOMED = Conversions.getSignedLong("7777777777000000251");
	public static final Long NID_GROUP_CHAT = Conversions.getSignedLong("7777777777000000252");
	/**
	 * NID_USER_RIGHT (253) is followed by NID_SUPER_ADMIN and NID_ADMIN (254, 255).
	 * NID_BOOTY_ADMIN comes much later, at 265, so no range check can find all the admin-like ids.
	 */
	public static final Long NID_USER_RIGHT = Conversions.getSignedLong("7777777777000000253");
	public static final Long NID_SUPER_ADMIN = Conversions.getSignedLong("7777777777000000254");
	public static final Long NID_ADMIN = Conversions.getSignedLong("7777777777000000255");
	public static final Long NID_CHATROOM_GENERAL = Conversions.getSignedLong("7777777777000000256");
	public static final Long NID_ENCRYPTED_IV_DATA = Conversions.getSignedLong("7777777777000000257");
	public static final Long NID_ENCRYPTED_IV_NONCE = Conversions.getSignedLong("7777777777000000258");
	/**
	 * Suffixes continue without gaps up to 265, the highest in this table. A new id here would
	 * take 266 unless that suffix is in use elsewhere.
	 */
	public static final Long NID_TOTAL_ANTS = Conversions.getSignedLong("7777777777000000259");
	public static final Long NID_BOOTY_GRANT_GROUP = Conversions.getSignedLong("7777777777000000260");
	public static final Long NID_DM_BLOCK = Conversions.getSignedLong("7777777777000000261");
	public static final Long NID_EMOJI = Conversions.getSignedLong("7777777777000000262");
	public static final Long NID_ARTIST = Conversions.getSignedLong("7777777777000000263");
	public static final Long NID_ACTIVE_ANNE_RADIO = Conversions.getSignedLong("7777777777000000264");
	public static final Long NID_BOOTY_ADMIN = Conversions.getSignedLong("7777777777000000265");

	/**
	 * Returns true for exactly four relation ids: two defined here and two read from
	 * GHOSTDBManager. Calling it forces GHOSTDBManager to initialize, and a null reln throws
	 * NullPointerException on the first longValue call.
	 */
	public static Boolean isNofireFee(Long reln) {
		// Each test compares primitive long values, not Long references, so a boxed argument
		// created elsewhere with the same value still matches. For example, a reln built from the
		// suffix 190 string equals NID_CLAIM_GHOST_COUPON.
		if (reln.longValue() == Consts2.NID_CLAIM_GHOST_COUPON.longValue()) return true;
		// These two tests depend on fields held in GHOSTDBManager. If those fields were moved or
		// renamed there, this method would stop compiling rather than silently returning false.
		if (reln.longValue() == GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP.longValue()) return true;
		if (reln.longValue() == GHOSTDBManager.NID_FUND_GHOST.longValue()) return true;
		if (reln.longValue() == Consts2.NID_ANNE_TREASURY.longValue()) return true;
		return false;
	}
}
