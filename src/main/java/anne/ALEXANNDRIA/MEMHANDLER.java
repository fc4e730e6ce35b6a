/*
 * Keeps one process-wide cache of NeuronDataEntry objects keyed by signed Long id, reached through
 * the static instance field and the *_STATIC helpers, which create the instance on first use. The
 * constructor seeds the cache with fixed ids and display names. getOrMakeNeuron is the central
 * lookup: it asks the registered AnneFiles first, then the map, and otherwise creates and caches a
 * nameless entry. Mime type names and extensions are loaded once from the Narr table into four
 * lookup maps. Text helpers turn an id into a name, abbreviation or unsigned id string, and
 * parameter definitions load through NeuronDataEntry.loadAllParams with this handler passed in.
 */
package anne.ALEXANNDRIA;

import anne.ANNE;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.gui.RelonDataEntry;
import anne.gui.RelonDataEntry.DATA_SPACE;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.db.sql.Db;
import brs.util.Convert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MEMHANDLER
{
	/**
	 * Cache of every entry this handler knows, keyed by id. Entries are only added, never removed,
	 * and later lookups return the same object, so a name set on it is seen by every caller.
	 */
	private HashMap<Long, NeuronDataEntry> neurons = new HashMap<>();

	/**
	 * Optional file store; once set, getOrMakeNeuron returns its record for an id in preference to
	 * the cached entry.
	 */
	public AnneFiles af = null;
	/**
	 * Stores the file store on the singleton so that all later lookups consult it, creating the
	 * singleton first if none exists.
	 */
	public static void registerANNEFILES_STATIC(AnneFiles af)
	{
		if (instance == null)
			new MEMHANDLER();
		instance.af = af;
	}

	/**
	 * Pre-creates one extra cached entry only when the configured network name equals
	 * ANNE-TESTNET; on any other network it does nothing.
	 */
	public static void loadNetworkSpecificNids()
	{
		if (ANNE.getPropertyService().getString(Props.NETWORK_NAME).equals("ANNE-TESTNET"))
		{
			getOrMakeNeuronStatic(Conversions.getSignedLong("16247369277462809562"), DATA_SPACE.ANNE);
		}
	}

	/**
	 * Static entry to getOrMakeNeuron that returns null for a null id instead of reaching the map,
	 * and makes the singleton on first use.
	 */
	public static NeuronDataEntry getOrMakeNeuronStatic(Long nid, DATA_SPACE space)
	{
		if (nid == null)
			return null;
		if (instance == null)
			instance = new MEMHANDLER();
		return instance.getOrMakeNeuron(nid, space);
	}

	/**
	 * Returns the name of an id, or null when no handler exists yet, the id is null or the entry
	 * has no name. Ids that isLocal9s accepts are looked up in LOCAL_ONLY, all others in ANNE;
	 * unlike the instance getText, a missing name is not replaced with the numeric id.
	 */
	public static String getTextStatic(Long nid)
	{
		if (instance == null)
			return null;
		if (nid == null)
			return null;
		if (NeuronDataEntry.isLocal9s(nid))
		{
			NeuronDataEntry neuron = instance.getOrMakeNeuron(nid, DATA_SPACE.LOCAL_ONLY);
			if (neuron == null)
				return null;
			return neuron.getName();
		}

		NeuronDataEntry neuron = instance.getOrMakeNeuron(nid, DATA_SPACE.ANNE);
		if (neuron == null)
			return null;
		return neuron.getName();

	}
	/**
	 * Same space choice as getTextStatic but returns the entry itself; returns null only when no
	 * handler exists yet.
	 */
	public static NeuronDataEntry getNDEStatic(Long nid)
	{
		if (instance == null)
			return null;
        if (NeuronDataEntry.isLocal9s(nid))
        	return  instance.getOrMakeNeuron(nid, DATA_SPACE.LOCAL_ONLY);
		return instance.getOrMakeNeuron(nid, DATA_SPACE.ANNE);
	}

	/**
	 * Creates the singleton if needed and loads the mime type maps; repeat calls return at once
	 * because of bLOADEDMIMETYPES.
	 */
	public static void loadMimeTypeTextArraySTATIC()
	{
		if (instance == null)
			new MEMHANDLER();
		instance.loadMimeTypeTextArray();
	}
	/**
	 * Set only after all four mime maps are filled, so a load that throws part way leaves it false
	 * and the next call queries again.
	 */
	public Boolean bLOADEDMIMETYPES = false;
	/**
	 * Runs at most once per handler and fills the four mime maps from one database query. The TYPE
	 * 1 test applies only to name rows; extension rows match on RELN alone.
	 */
	public void loadMimeTypeTextArray()
	{
		if (bLOADEDMIMETYPES)
			return;
		// Same id as the extension field; it selects the rows whose text is a file extension.
		Long ext = Conversions.getSignedLong("7776905444108840772");
		// mime type relons owned by ANNE: either their extension or their name
		Collection<NarrRecord> mimtyperelons = Db.useDSLContext(ctx -> ctx.selectFrom(Narr.NARR)
				.where(Narr.NARR.BE.eq(Consts.NID_MIMETYPE))
				.and(Narr.NARR.OWNED_BY.eq(Consts.NID_ANNE))
				.and(Narr.NARR.RELN.eq(ext)
				.or(Narr.NARR.TYPE.eq((byte) 1).and(
								Narr.NARR.RELN.eq(Consts.NID_NAME)))
				).fetch());
		// The maps are made fresh here and stay null until this first load, so this method must
		// run before getMimetypeTextByNid or getExtByMimetypeNid.
		mimetypehash = new HashMap<>();
		mimetypeexthash = new HashMap<>();
		mt_name_to_nid = new HashMap<>();
		mt_ext_to_nid = new HashMap<>();
		for (NarrRecord nr : mimtyperelons)
		{
			// Name rows fill both directions, id to mime text and mime text to id; when two rows
			// share a text, the last one read wins.
			if (nr.getReln().equals(Consts.NID_NAME))
			{
				mimetypehash.put(nr.getNid(), nr.getToS());
				mt_name_to_nid.put(nr.getToS(), nr.getNid());
			}
			else if (nr.getReln().equals(ext))
			{
				// Extension rows drop the first character of the stored text, so ".pdf" is kept as
				// "pdf" in both maps; when two rows share an extension, the last one read wins.
				mimetypeexthash.put(nr.getNid(), nr.getToS().substring(1));
				mt_ext_to_nid.put(nr.getToS().substring(1), nr.getNid());
			}
		}
		bLOADEDMIMETYPES = true;
	}

    /**
     * Builds the singleton when none exists and loads the mime maps if needed, then looks up the
     * mime text for an id; returns null when the id is not a known mime type.
     */
    public static String getMimetypeTextByNid_STATIC(Long nid)
    {
		if (instance == null)
			 new MEMHANDLER();
		instance.loadMimeTypeTextArray();
		return instance.getMimetypeTextByNid(nid);
    }
	public String getMimetypeTextByNid(Long nid)
	{
		return mimetypehash.get(nid);
	}
	public HashMap<Long,String> mimetypehash;
	public HashMap<Long,String> mimetypeexthash;
	public HashMap<String,Long> mt_name_to_nid;
	public HashMap<String,Long> mt_ext_to_nid;
	/**
	 * Resolves text to a mime type id, first as a full mime name and then as an extension.
	 * Example: ".pdf" is not a name, so its leading dot is stripped and "pdf" is looked up in
	 * mt_ext_to_nid, matching how extensions were stored.
	 */
	public static Long getMimetypeNidByText_STATIC(String text)
	{
		if (instance == null)
			new MEMHANDLER();
		instance.loadMimeTypeTextArray();
		Long mt_nid = instance.mt_name_to_nid.get(text);
		if (mt_nid == null)
		{
			String nodot = text;
			if (nodot.startsWith("."))
				nodot = nodot.substring(1);
			mt_nid = instance.mt_ext_to_nid.get(nodot);
		}
		return mt_nid;
	}
	public static String getExtByMimetypeNid_STATIC(Long nid)
	{
		if (instance == null)
			new MEMHANDLER();
		instance.loadMimeTypeTextArray();
		return instance.getExtByMimetypeNid(nid);
	}
	/**
	 * Returns the stored extension without its first character; when the id has none, it logs to
	 * standard output and returns null.
	 */
	public String getExtByMimetypeNid(Long mtnid)
	{
		String ext = mimetypeexthash.get(mtnid);
		if (ext == null)
		{
			System.out.println("no ext for mt " + mtnid);
			return null;
		}
		return ext;
	}

	/**
	 * Picks the shortest label for an id: the entry's abbreviation when set, else getShortestName,
	 * else the id written unsigned. Returns null only when no handler exists or the id is null.
	 */
	public static String getShortNameStatic(Long nid)
	{
		if (instance == null)
			return null;
		if (nid == null)
			return null;
		NeuronDataEntry neuron = instance.getOrMakeNeuron(nid, DATA_SPACE.ANNE);
		if (neuron == null)
			return null;
		if (neuron.abbreviation != null)
			return neuron.abbreviation;
		String name = neuron.getShortestName();
		if (name == null)
			return Conversions.getUnsignedString(nid);
		return name;
	}

	/**
	 * Fixed ids for built-in entries, each parsed from a decimal string by
	 * Conversions.getSignedLong; the constructor gives most of them their display names.
	 */
	public static Long ___SELF___ 			= Conversions.getSignedLong("7777089034065106708");
	public static Long __genPropClass 		= Conversions.getSignedLong("7770801601458804038");

    public   static Long __SYSBRAIN 			= Conversions.getSignedLong("777683243654836824");
	public static Long multiples_ok       = Conversions.getSignedLong("7777251338142322352");
	public static Long relon_dimension 	= Conversions.getSignedLong("7770927391413238961");
	public static Long required_nid  		= Conversions.getSignedLong("7774954569060780571");
	public static Long BE_CHILDREN_RELN  	= Conversions.getSignedLong("7775936058919519512");
	public static Long BE_PARENT 			= Conversions.getSignedLong("7775942183860735787");
	public static Long classes_only 	 	= Conversions.getSignedLong("7775050740207039709");
	public static Long insts_only 	 	= Conversions.getSignedLong("7778060997442299009");
	public static Long abbreviation 	 	= Conversions.getSignedLong("7777362664060857182");
	public static Long data_type 	 		= Conversions.getSignedLong("7776990924864902362");
	public static Long encrypted_data_type= Conversions.getSignedLong("7777437385154819845");
	public static Long blob    	 	  	= Conversions.getSignedLong("7772915831532867191");
	
	public   static Long anneid               =  Conversions.getSignedLong("7777571073929239436");
	public   static Long txid                 =  Conversions.getSignedLong("7774781823726482570");
	public  static Long url                    =  Conversions.getSignedLong("7771426118341686899");
	public  static Long number                 =  Conversions.getSignedLong("777466536043042154");
	public  static Long date                   =  Conversions.getSignedLong("7776322997340577329");
	public  static Long string                 =  Conversions.getSignedLong("7777506478065484896");
	public  static Long datetime               =  Conversions.getSignedLong("7770829136782284019");
	public  static Long time                   =  Conversions.getSignedLong("7771199207074827487");
	public  static Long bool                   =  Conversions.getSignedLong("7777601580469353964");
	public  static Long filehash               =  Conversions.getSignedLong("7771966589026475642");
	public  static Long ipv4                   =  Conversions.getSignedLong("7770686966970402490");
	public  static Long ipv6                   =  Conversions.getSignedLong("7774737336689250477");
	public  static Long onion                  =  Conversions.getSignedLong("7777777777000000168");

	public   static Long   class_desc      =   Conversions.getSignedLong("7777732071930766985");
	public   static Long   text_example_desc =	 Conversions.getSignedLong("7773316485030888229");
	public	 static Long   eval 			=	 Conversions.getSignedLong("7776011636867438465");
	public	 static Long   garden_type		=	Conversions.getSignedLong("7773397126684636358");
	public   static Long   fka             =	 Conversions.getSignedLong("7775797982596188653");
	public   static Long   subsidary       =	 Conversions.getSignedLong("777364764299065896");
	public   static Long   subsidary_of    =	 Conversions.getSignedLong("77754005942822853");
	public   static Long   alumni          =	 Conversions.getSignedLong("7775772515552382303");
	public   static Long   alumni_of       =	 Conversions.getSignedLong("7770037193997679017");
	public   static Long   wikispooks_desc =	 Conversions.getSignedLong("7775709052747670582");
	public   static Long   foundedOn       =	 Conversions.getSignedLong("7772745521469079754");
	public   static Long   power_family    =	 Conversions.getSignedLong("777842302370981935");

	public 	 static Long   extension        	= Conversions.getSignedLong("7776905444108840772");
	public	 static Long   code 				= Conversions.getSignedLong("7770043314931693691");
	public	 static Long   R_SOURCE 			= Conversions.getSignedLong("7779889734760631010");

	/**
	 * The single handler that all static helpers use; the first constructor run sets it, and
	 * nothing here clears it.
	 */
	public static MEMHANDLER instance = null;

	/**
	 * Only the first object built becomes instance and seeds the cache. Any later construction
	 * logs a message and returns with an empty cache, leaving instance unchanged.
	 */
	public MEMHANDLER()
	{
		if (instance != null)
		{
			System.out.println("there is alreayd a MEMHANDLER instance");
			return;
		}
		instance = this;
		// Seeds display names in order. If an id comes up twice, its first name is kept and later
		// ones become aka names through addNeuronBasic.
		addNeuronBasic(___SELF___, "___SELF___", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ANNE, "A.N.N.E.", DATA_SPACE.ANNE);
		addNeuronBasic(__genPropClass, "general property class", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ANNE_SYS_CLASS, "ANNE Sys Class", DATA_SPACE.ANNE);
		addNeuronBasic(__SYSBRAIN, "SYS Brain class", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_CLASS, "class", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_INST, "inst", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_EC_NON_LIVING_THING, "non-living thing", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_EC_LIVING_THING, "living thing", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_EC_ACTION, "action", DATA_SPACE.ANNE);
		addNeuronBasic(multiples_ok, "multiples ok", DATA_SPACE.ANNE);
		addNeuronBasic(relon_dimension, "relon dimension", DATA_SPACE.ANNE);
		addNeuronBasic(required_nid, "required nid", DATA_SPACE.ANNE);
		addNeuronBasic(BE_PARENT, "BE PARENT", DATA_SPACE.ANNE);
		addNeuronBasic(BE_CHILDREN_RELN, "BE CHILDREN RELN", DATA_SPACE.ANNE);
		addNeuronBasic(classes_only, "classes only", DATA_SPACE.ANNE);
		addNeuronBasic(insts_only, "insts only", DATA_SPACE.ANNE);
		addNeuronBasic(abbreviation, "abbreviation", DATA_SPACE.ANNE);
		addNeuronBasic(data_type, "data_type", DATA_SPACE.ANNE);
		addNeuronBasic(encrypted_data_type, "encrypted data_type", DATA_SPACE.ANNE);
		addNeuronBasic(blob, "blob", DATA_SPACE.ANNE);
		addNeuronBasic(anneid, "anneid", DATA_SPACE.ANNE);
		addNeuronBasic(txid, "txid", DATA_SPACE.ANNE);
		addNeuronBasic(url, "url", DATA_SPACE.ANNE);
		addNeuronBasic(date, "date", DATA_SPACE.ANNE);
		addNeuronBasic(number, "number", DATA_SPACE.ANNE);
		addNeuronBasic(string, "string", DATA_SPACE.ANNE);
		addNeuronBasic(datetime, "datetime", DATA_SPACE.ANNE);
		addNeuronBasic(bool, "boolean", DATA_SPACE.ANNE);
		addNeuronBasic(filehash, "filehash", DATA_SPACE.ANNE);
		addNeuronBasic(ipv4, "ipv4", DATA_SPACE.ANNE);
		addNeuronBasic(ipv6, "ipv6", DATA_SPACE.ANNE);
		addNeuronBasic(onion, "onion", DATA_SPACE.ANNE);
		addNeuronBasic(class_desc, "class description", DATA_SPACE.ANNE);
		addNeuronBasic(text_example_desc, "text example", DATA_SPACE.ANNE);	
		addNeuronBasic(eval, "eval", DATA_SPACE.ANNE);
		addNeuronBasic(garden_type, "garden_type", DATA_SPACE.ANNE);
		addNeuronBasic(fka, "formerly known as", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_AKA, "aka", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_AUTHOR, "author", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_CONSTITUENT, "constituent", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_CONSTITUENT_OF, "constituent of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_HISTORIC_CONSTITUENT_OF, "historic constituent of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_HISTORIC_CONSTITUENT, "historic constituent", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_MEMBER, "member", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_MEMBER_OF, "member of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_PARTICIPANT, "participant", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_PARTICIPANT_OF, "participant of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_BOARD_MEMBER, "board member", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_BOARD_MEMBER_OF, "board member of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_FOUNDER, "founder", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_FOUNDER_OF, "founder of", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_CORPSPONSOR, "corp sponsor", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_CORPSPONSOR_OF, "corp sponsors of", DATA_SPACE.ANNE);
		addNeuronBasic(subsidary, "subsidary", DATA_SPACE.ANNE);
		addNeuronBasic(subsidary_of, "subsidary of", DATA_SPACE.ANNE);
		addNeuronBasic(alumni, "alumni", DATA_SPACE.ANNE);
		addNeuronBasic(alumni_of, "alumni of", DATA_SPACE.ANNE);
		addNeuronBasic(wikispooks_desc, "wikispooks description", DATA_SPACE.ANNE);
		addNeuronBasic(foundedOn, "foundedOn", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_IDENTITY, "identity", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_MINER, "miner", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_ANNODE, "annode", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_APP, "application", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_CORP, "corp", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_GOV_BODY, "gov body", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_INDIV, "individual", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_ORACLE, "oracle", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ID_PGP, "PGP", DATA_SPACE.ANNE);
		addNeuronBasic(extension, "extension", DATA_SPACE.ANNE);
		addNeuronBasic(code, "code", DATA_SPACE.ANNE);
		addNeuronBasic(R_SOURCE, "role_source", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_FILE_SIZE, "file size", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_GHOST_ACCESS, "GHOST ACCESS", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ACCESS_RIGHTS, "access rights", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_PUBLIC_ACCESS, "public access", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MAX_VIEWS, "max views", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_VIEWS_USED, "views used", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_EXPIRES_AT, "expires at", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_CABLE_MSG_ID, "cable_msg_id", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_PUBKEY, "pubkey", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_MIMETYPE, "mime type", DATA_SPACE.ANNE);
		addNeuronBasic(Consts.NID_ANTOR, "antor", DATA_SPACE.ANNE);

		// ADF stuff
		addNeuronBasic(Consts2.NID_ADF_COMMISH_PRIMARY, "ADF commish primary", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE1, "ADF commish upline 1", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE2, "ADF commish upline 2", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE3, "ADF commish upline 3", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE4, "ADF commish upline 4", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE5, "ADF commish upline 5", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE6, "ADF commish upline 6", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE7, "ADF commish upline 7", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE8, "ADF commish upline 8", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_COMMISH_UPLINE9, "ADF commish upline 9", DATA_SPACE.ANNE);

		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_EXPLORER, "The Explorer", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_SUPPORTER, "The Supporter", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_WORKINGMAN, "The Working Man", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_BANKSTER, "The Bankster", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_INVESTOR, "The Investor", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_MAGNATE, "The Magnate", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_SAVANT, "The Savant", DATA_SPACE.ANNE);

		addNeuronBasic(Consts2.NID_ADF_BUYSIDE_LEVELUP3, "ADF Buyside Level-Up 3", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_BUYSIDE_LEVELUP4, "ADF Buyside Level-Up 4", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_BUYSIDE_LEVELUP5, "ADF Buyside Level-Up 5", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_BUYSIDE_LEVELUP6, "ADF Buyside Level-Up 6", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_BUYSIDE_LEVELUP7, "ADF Buyside Level-Up 7", DATA_SPACE.ANNE);


		addNeuronBasic(Consts2.NID_MIDMANNZ_DEALER, "Dealer", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_QUOTA_CRUSHER, "Quota Crusher", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_RAINMAKER, "The Rainmaker", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_DOER, "The Doer", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_REVENUE_RADICAL, "Revenue Radical", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_SWAPS_GURU, "Swaps Guru", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_CONNOISSEUR, "The Connoisseur", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_NUMBERS_NINJA, "Numbers Ninja", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE, "Pitch Pirate", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_MIDMANNZ_MIDMANNE_MASTER, "Midmanne Master", DATA_SPACE.ANNE);

		addNeuronBasic(Consts2.NID_ADF_MIDMANNE_BONUS, "Midmanne Bonus", DATA_SPACE.ANNE);

		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP1, "ADF Midmanne Level-Up 1", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP2, "ADF Midmanne Level-Up 2", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP3, "ADF Midmanne Level-Up 3", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP4, "ADF Midmanne Level-Up 4", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP5, "ADF Midmanne Level-Up 5", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP6, "ADF Midmanne Level-Up 6", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP7, "ADF Midmanne Level-Up 7", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP8, "ADF Midmanne Level-Up 8", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP9, "ADF Midmanne Level-Up 9", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ADF_REFERRAL_LEVELUP10, "ADF Midmanne Level-Up 10", DATA_SPACE.ANNE);

		
    	addNeuronBasic(Consts2.NID_ENCRYPTED_KEY_DATA, "encrypted key data", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ENCRYPTED_KEY_NONCE, "encrypted key nonce", DATA_SPACE.ANNE);
    	addNeuronBasic(Consts2.NID_ENCRYPTED_IV_DATA, "encrypted iv data", DATA_SPACE.ANNE);
		addNeuronBasic(Consts2.NID_ENCRYPTED_IV_NONCE, "encrypted iv nonce", DATA_SPACE.ANNE);
	}




	/**
	 * Resolves the id in ANNE space, creating a nameless entry if it is missing, and delegates to
	 * that entry's getToTypeEnder.
	 */
	public NeuronDataEntry getToTypeEnder(Long nid)
	{
		NeuronDataEntry nde = getOrMakeNeuron(nid, DATA_SPACE.ANNE);
		return nde.getToTypeEnder();
	}
	/**
	 * Returns the parameter definitions for an id and prints a banner with its best name. The
	 * loaded list is reused when bLOADED_PARAM_DEFINITION is set; otherwise loadAllParams runs
	 * with this handler so it can resolve further ids.
	 */
	public ArrayList<RelonDataEntry> getAllParamsFor(Long be_nid)
	{
		NeuronDataEntry neuron = getOrMakeNeuron(be_nid, DATA_SPACE.ANNE);
		System.out.println("-----------------------------------");
		System.out.println("   getParamsFor: "+neuron.getBestName());
		System.out.println("-----------------------------------");
		if (neuron.bLOADED_PARAM_DEFINITION)
		{
			System.out.println("return existing list, already loaded");
			return neuron.getAllParamsList();
		}
		return neuron.loadAllParams(this);
	}

	/**
	 * Delegates to the entry's hasMetDef for the given parameter relon.
	 */
	public Boolean neuronHasMetParamDef(RelonDataEntry paramRelon, NeuronDataEntry neuron)
	{
		return neuron.hasMetDef(paramRelon);
	}
	/**
	 * Adds a name for an id: a new id gets a fresh entry, an existing entry with no name takes
	 * this one as its name, and a named entry keeps its name and gains this one as an aka.
	 * Example: getOrMakeNeuron(x) caches a nameless entry, addNeuronBasic(x, "url") then names it
	 * "url", and a second call with "link" adds "link" as an aka.
	 */
	public NeuronDataEntry addNeuronBasic(Long nid, String name, DATA_SPACE space)
	{
		NeuronDataEntry nde = neurons.get(nid);
		if (nde != null)
		{
			if (nde.getName() ==null)
				nde.setName(name);
			else
				nde.addAKA(name);
			return nde;
		}
		nde = loadNeuronBasic(nid, name, space);
		return nde;
	}
	/**
	 * Always builds a new entry and puts it in the cache, replacing any entry already stored for
	 * that id; callers check the map first to avoid that.
	 */
	public NeuronDataEntry loadNeuronBasic(Long nid, String name, DATA_SPACE space)
	{
		NeuronDataEntry nde = new NeuronDataEntry(nid, name, space);
		neurons.put(nid, nde);
		return nde;
	}
	/**
	 * Unlike addNeuronBasic, overwrites any existing name; creates the entry first if needed.
	 */
	public void setNeuronName(Long nid, String name)
	{
		NeuronDataEntry neuron = getOrMakeNeuron(nid, DATA_SPACE.ANNE);
		neuron.setName(name);
	}

	/**
	 * Chooses LOCAL_ONLY for ids that isLocal9s accepts and ANNE otherwise; the choice matters
	 * only when the id is not cached yet. A freshly made entry with no name yields the id as an
	 * unsigned number string, while a cached entry returns its name as is, which may be null.
	 */
	public String getText(Long nid)
	{
		DATA_SPACE space = DATA_SPACE.ANNE;
		if (NeuronDataEntry.isLocal9s(nid))
			space = DATA_SPACE.LOCAL_ONLY;

		NeuronDataEntry nde = neurons.get(nid);
		if (nde == null)
		{
			nde = loadNeuronBasic(nid, null, space);
			if (nde == null)
				return null;
			String text = nde.getName();
			if (text == null)
				return Convert.toUnsignedLong(nid);
			return text;
		}
		return nde.getName();

	}
	/**
	 * Same as getText(Long), but the caller chooses the data space for a new entry; the space of
	 * an entry that is already cached is not checked.
	 */
	public String getText(Long nid, DATA_SPACE space)
	{
		NeuronDataEntry nde = neurons.get(nid);
		if (nde == null)
		{
			nde = loadNeuronBasic(nid, null, space);
			if (nde == null)
				return null;
			String text = nde.getName();
			if (text == null)
				return Convert.toUnsignedLong(nid);
			return text;
		}
		return nde.getName();
	}

	public NeuronDataEntry loadNeuronDefinition(Long nid)
	{
		return null;
	}

	/**
	 * Central lookup: a non-null record from af wins, then the cached entry, and otherwise a new
	 * nameless entry in the given space is cached and returned. A record taken from af is not put
	 * into the cache here.
	 */
	public NeuronDataEntry getOrMakeNeuron(Long nid, DATA_SPACE data_space)
	{
		// getFileRecord is called twice with the same arguments, once to test for a record and
		// once to return it.
		if (af!=null)
		{
			if (af.getFileRecord(nid,false,data_space)!=null)
				return af.getFileRecord(nid,false,data_space);
		}

		NeuronDataEntry nde = neurons.get(nid);
		if (nde == null)
		{
			return loadNeuronBasic(nid,null,data_space);
		}
		return nde;
	}

	/**
	 * Caches afr under nid only when no entry exists yet, so an entry that was seeded with a name
	 * or loaded earlier is never replaced.
	 */
	public static void addNeuronIfNew(Long nid, NeuronDataEntry afr)
	{
		if (instance == null)
			new MEMHANDLER();
		NeuronDataEntry nde = instance.neurons.get(nid);
		if (nde != null)
			return;
		instance.neurons.put(nid, afr);
	}
	/**
	 * Loads parameter definitions for every id in the list, creating entries as needed. It calls
	 * loadAllParams each time without the bLOADED_PARAM_DEFINITION check that getAllParamsFor
	 * makes.
	 */
	public void preloadParams(List<Long> chase_defs)
	{
		for (Long N : chase_defs)
		{
			NeuronDataEntry neuron = getOrMakeNeuron(N, DATA_SPACE.ANNE);
			neuron.loadAllParams(this);
		}
	}
}
