/*
 * Holds node-wide state for an annode and serves it through a static instance: the node's account
 * id and keys, per-annode seeds used to sign replies, discovery and block-pattern filters, the GUI
 * pointer, mining high-score tracking and a set of category loggers. Most getters hand back fields
 * as they are. Guard methods such as isPermitted and getWallet fall back to a permissive or null
 * answer when their backing object was never set. setANNEGUI is the one-time wiring step: it binds
 * the GUI, sets mainnet status from the NETWORK_NAME property and passes the pointer to the
 * blockchain processor. Each log wrapper checks a public bSHOW flag before writing, so clearing a
 * flag at runtime silences that category.
 */
package anne.net;

import anne.ALEXANNDRIA.AnneFiles;
import anne.ANNE;
import anne.ANNEGUI;
import anne.AnneWallet.ANNEWallet;
import anne.BlockchainProcessorImpl;
import anne.altdata.AltDataHandler;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.external_data.BashInvoker;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.peer.PeerEQ;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.ANNEIDCACHE;
import anne.utils.COLLABCACHE3;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.NEURONCACHE;
import anne.utils.NumesHelper;
import anne.utils.NumesTrophyCache;
import anne.utils.RELONCACHE;
import anne.utils.TheMother;
import brs.props.PropertyService;
import brs.services.AccountService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.servlet.http.HttpServletRequest;
import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import anne.Block;
import anne.MetaSelfTorAnalysis;
import anne.utils.BOOTFIX;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.DBHelperInternal;
import normelia.crypto.AnneCrypto;
import normelia.mrscatman.sskey;
import brs.Account;
import brs.db.store.Stores;
import brs.util.Convert;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import anne.ANTOR.ANTORUS;
import anne.GHOSTNET.ADFSWAPS;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.crypto.Crypto;
import anne.crypto.ctest;
import anne.tor.TorHelper;
import anne.utils.AES256;
import anne.utils.BrickPoint;
import anne.utils.MempoolTxHTracker;
import normelia.entity.AnneAddress;
import brs.http.APITransactionManager;
import brs.props.Prop;
import brs.services.ParameterService;
import org.bouncycastle.crypto.InvalidCipherTextException;
import anne.ANCRON.ANCRON_OBJ;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.GHOSTNET.GroupMsgHelper;
import anne.debug.LOCKING_DEBUG;
import anne.gui.GUI_PREFS;
import anne.utils.Consts2;
import anne.utils.LOCALRELONHELPER;
import anne.utils.METAHEAL;
import anne.utils.NeuronHelper;
import anne.utils.RollbackHelper;
import brs.db.sql.Db;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import normelia.entity.EncryptedMessage;
import brs.Transaction;
import brs.http.ParameterException;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import anne.db.tables.Narr;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.childrelons.ASDFChildTriggerTx;
import anne.tx.tx.childrelons.ASDFMakeYesNoRiskTx;
import anne.tx.tx.childrelons.ASDFTakeYesNoRiskTx;
import anne.tx.tx.childrelons.AddBoostiesTx;
import anne.tx.tx.childrelons.AnjucatorInviteTx;
import anne.tx.tx.childrelons.AnndleEditTx;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.tx.tx.childrelons.MakeGlobalLocationTx;
import anne.tx.tx.childrelons.MakeSubAnndleTx;
import anne.tx.tx.childrelons.MergeRequestTx;
import anne.tx.tx.childrelons.RevealPDNTx;
import anne.tx.tx.selfrelons.ASDFSelfTriggerTx;
import anne.tx.tx.selfrelons.AnjInviteRespTx;
import anne.tx.tx.selfrelons.AnnexNeuronTx;
import anne.tx.tx.selfrelons.AnorgVoteCallTx;
import anne.tx.tx.selfrelons.BountyClaimTx;
import anne.tx.tx.selfrelons.GhostCouponMakerTx;
import anne.tx.tx.selfrelons.GhostCouponOnboarderTx;
import anne.tx.tx.selfrelons.GhostMinerOnboarderTx;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.tx.tx.selfrelons.PDNResponseTX;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.utils.InternalPayment;
import anne.utils.NumeMakerQueue;
import anne.utils.THEFIXER;
import brs.Attachment;
import brs.TransactionType;
import java.util.Set;
import anne.GHOSTNET.AltCoinPriceDiscovery;
import anne.GHOSTNET.GhostNetHandlers;
import anne.GHOSTNET.VerifyAltCoin;
import anne.altdata.SendAltData;
import anne.http.PropsDoc;
import anne.http.WILDHandlers;
import anne.http.broadcasters.ChildRelons.ASDFMakeYesNoRisk;
import anne.http.broadcasters.ChildRelons.ASDFTakeYesNoRisk;
import anne.http.broadcasters.ChildRelons.AddBoosties;
import anne.http.broadcasters.ChildRelons.MakeAnndleEdit;
import anne.http.broadcasters.ChildRelons.MakeGlobalLocation;
import anne.http.broadcasters.ChildRelons.MakeSubAnndle;
import anne.http.broadcasters.ChildRelons.SendChildRelon;
import anne.http.broadcasters.ChildRelons.ViewPDN;
import anne.http.broadcasters.SelfRelons.AnnexNeuron;
import anne.http.broadcasters.SelfRelons.AnorgVoteCall;
import anne.http.broadcasters.SelfRelons.GhostCouponMaker;
import anne.http.broadcasters.SelfRelons.GhostCouponOnboarder;
import anne.http.broadcasters.SelfRelons.GhostMinerOnboarder;
import anne.http.broadcasters.SelfRelons.MakeAnjInviteResp;
import anne.http.broadcasters.SelfRelons.MakeBountyClaim;
import anne.http.broadcasters.SelfRelons.MakeGlobal;
import anne.http.broadcasters.SelfRelons.MakeKeylessNeuron;
import anne.http.broadcasters.SelfRelons.MakePDN;
import anne.http.broadcasters.SelfRelons.SendSelfRelon;
import anne.http.localhost_only.AddFolderAlias;
import anne.http.localhost_only.Debug_peeringinfo;
import anne.http.localhost_only.UploadAnt;
import anne.http.net.AAUTHFINISH;
import anne.http.net.AAUTHHANDSHAKE;
import anne.http.net.ADFPriceMetrix;
import anne.http.net.ADFProjectMetrics;
import anne.http.net.AnnodeDetails;
import anne.http.net.AvoidCorsDBPEDIA;
import anne.http.net.AvoidCorsWIKISPOOKS;
import anne.http.net.AvoidCorsWikimediaImg;
import anne.http.net.AvoidTheDamnCors;
import anne.http.net.AvoidTheDamnCorsMexc;
import anne.http.net.DeleteLnot;
import anne.http.net.GetAndCacheFile;
import anne.http.net.GetAndCacheFileFromElement;
import anne.http.net.GetRedlist;
import anne.http.net.HealMetaData;
import anne.http.net.LatestADFPrice;
import anne.http.net.LatestADFPriceForUser;
import anne.http.net.LatestReleases;
import anne.http.net.ShowcaseMetrics;
import anne.http.queries.AuditOnions;
import anne.http.queries.CalculateAnnexPrice;
import anne.http.queries.ChaseInsGWV;
import anne.http.queries.ChaseInsWithRelnGWV;
import anne.http.queries.Debug_ShareMiners;
import anne.http.queries.Debug_WBG_hunt;
import anne.http.queries.Debug_WBG_hunt_revalidate_txid;
import anne.http.queries.Debug_antor;
import anne.http.queries.Debug_auditNonce;
import anne.http.queries.Debug_checkNID;
import anne.http.queries.Debug_checkTXID;
import anne.http.queries.Debug_clocktime;
import anne.http.queries.Debug_freeze;
import anne.http.queries.Debug_getRAMvars;
import anne.http.queries.Debug_investigateMerge;
import anne.http.queries.Debug_newNeuron;
import anne.http.queries.Debug_remakeAntor;
import anne.http.queries.Debug_scatBalance;
import anne.http.queries.Debug_signedToUnsigned;
import anne.http.queries.Debug_unsignedToSigned;
import anne.http.queries.GetANNEID;
import anne.http.queries.GetANNEID_historic;
import anne.http.queries.GetANNEID_ranks;
import anne.http.queries.GetANNEID_stat;
import anne.http.queries.GetANNEXWhales;
import anne.http.queries.GetANNEXWhalesNaplex;
import anne.http.queries.GetANNE_epochDate;
import anne.http.queries.GetAllFromNeuronRelonsGeneric;
import anne.http.queries.GetAllInsToTheseNids;
import anne.http.queries.GetAllMyStuff;
import anne.http.queries.GetAllNeuronsFor;
import anne.http.queries.GetAllNumesForNid;
import anne.http.queries.GetAllNumestonesForNid;
import anne.http.queries.GetAllOuts;
import anne.http.queries.GetAllPayments;
import anne.http.queries.GetAllPaymentsIn;
import anne.http.queries.GetAllPreloads;
import anne.http.queries.GetAllToNeuronRelonsGeneric;
import anne.http.queries.GetAllToNeuronRelonsGeneric2;
import anne.http.queries.GetAnndlePricing;
import anne.http.queries.GetAnndlesForNid;
import anne.http.queries.GetAnneidXLeaders;
import anne.http.queries.GetAplex;
import anne.http.queries.GetAplexDebug;
import anne.http.queries.GetAsset;
import anne.http.queries.GetAssets;
import anne.http.queries.GetAssetsForSale;
import anne.http.queries.GetAwarvuMetaSummary;
import anne.http.queries.GetAwarvuSummaryFor;
import anne.http.queries.GetBlockByHeightOrID;
import anne.http.queries.GetBlockIdsByHeights;
import anne.http.queries.GetBootyMinerJourneyInfo;
import anne.http.queries.GetByAltBeTextAndBe;
import anne.http.queries.GetByClassAndRelon;
import anne.http.queries.GetCollabRelon;
import anne.http.queries.GetCollabRelons;
import anne.http.queries.GetCompany;
import anne.http.queries.GetDirectFundsOf;
import anne.http.queries.GetFileNeurons;
import anne.http.queries.GetGhostNeuronOuts;
import anne.http.queries.GetGlobal;
import anne.http.queries.GetLastBlocks;
import anne.http.queries.GetLnots;
import anne.http.queries.GetLocation;
import anne.http.queries.GetLocationParts;
import anne.http.queries.GetMergeReconByNids;
import anne.http.queries.GetMergeReconByTXID;
import anne.http.queries.GetMyNuminerRaces;
import anne.http.queries.GetMySponsoredNaplex;
import anne.http.queries.GetNamedLocation;
import anne.http.queries.GetNaplexByClass;
import anne.http.queries.GetNeuron;
import anne.http.queries.GetNidsByAnums;
import anne.http.queries.GetNumesByPat;
import anne.http.queries.GetNumestonesForSale;
import anne.http.queries.GetNuminerAlltime;
import anne.http.queries.GetNuminerRace;
import anne.http.queries.GetNuminerRaces;
import anne.http.queries.GetNuminerRoundSummary;
import anne.http.queries.GetNuminerSummary;
import anne.http.queries.GetNuminerUserRanks;
import anne.http.queries.GetNuminerXLeaders;
import anne.http.queries.GetOnionFromNid;
import anne.http.queries.GetPendings;
import anne.http.queries.GetPerson;
import anne.http.queries.GetPersonWithBday;
import anne.http.queries.GetRAG;
import anne.http.queries.GetRecentNewNeurons;
import anne.http.queries.GetRelon;
import anne.http.queries.GetRelonsWithSysRefTXID;
import anne.http.queries.GetRelonsWithSysRefTxid;
import anne.http.queries.GetRelonsWithTo;
import anne.http.queries.GetRichList;
import anne.http.queries.GetSpecificAwarenesses;
import anne.http.queries.GetSubAnndle;
import anne.http.queries.GetTXIDSThatDontExistInMEMPOOOL;
import anne.http.queries.GetTopXAnnexByLevel;
import anne.http.queries.GetVoteData;
import anne.http.queries.HasFileByNid;
import anne.http.queries.HypergraphSearchWithRelons;
import anne.http.queries.JavscriptErrorReporting;
import anne.http.queries.LookupNid;
import anne.http.queries.LookupNids;
import anne.http.queries.LookupNidsGetAllOuts;
import anne.http.queries.LookupNidsNonAwareness;
import anne.http.queries.LookupPaymentTxids;
import anne.http.queries.LookupTxids;
import anne.http.queries.NeuronGetter;
import anne.http.queries.NukePeer;
import anne.http.queries.ParticipantChase;
import anne.http.queries.Peer_quickInfo;
import anne.http.queries.QueryByRelonJSON;
import anne.http.queries.QueryForAltID;
import anne.http.queries.QueryForAltIDs;
import anne.http.queries.QueryForAndy;
import anne.http.queries.QueryForAwareness;
import anne.http.queries.QueryForCircuitOutsAndIns;
import anne.http.queries.QueryForDelete;
import anne.http.queries.QueryForIdentity;
import anne.http.queries.QueryForIns;
import anne.http.queries.QueryForInsWithTo;
import anne.http.queries.QueryForInstChildren;
import anne.http.queries.QueryForLatestXANNEX;
import anne.http.queries.QueryForLatestXANNEXNaplex;
import anne.http.queries.QueryForLocationParts;
import anne.http.queries.QueryForNakedText;
import anne.http.queries.QueryForNakedTextNaplex;
import anne.http.queries.QueryForOuts;
import anne.http.queries.QueryForOutsAndIns;
import anne.http.queries.QueryForOutsAndInsFroms;
import anne.http.queries.QueryForOutsAndIns_BEM;
import anne.http.queries.QueryForOutsFroms;
import anne.http.queries.QueryForOutsFroms_not;
import anne.http.queries.QueryForOuts_BEM;
import anne.http.queries.QueryForOuts_not;
import anne.http.queries.QueryForRecents;
import anne.http.queries.QueryForRecentsNaplex;
import anne.http.queries.QueryForText;
import anne.http.queries.QueryForTextAndBe;
import anne.http.queries.QueryForTextWithContext;
import anne.http.queries.QueryForText_BEM;
import anne.http.queries.QueryForUser;
import anne.http.queries.QueryText;
import anne.http.queries.QueryTosFromRelns;
import anne.http.queries.ServeFile;
import anne.http.queries.TestAnneBootyMine;
import anne.http.queries.getAllMyStuff_SPandOB;
import brs.Generator;
import brs.http.APIServlet;

public class NetworkParametersAnneBase extends NetworkParametersBase {
	/**
	 * Read only in paySubmittingAnnode_GHOSTNET, where isLive() gates the share-cut log line; it
	 * is null until assigned from outside.
	 */
	public BlockchainProcessorImpl BPI  = null;

	/**
	 * Created lazily and only once, by prepInceptionMusts, and only when BOOTFIX asks for an
	 * account flush.
	 */
	public INCEPTIONHELPER inceptionHelper = null;
	
	
	/**
	 * Plain slf4j logger, used as the fallback where a category logger is null and for the error
	 * in the shutdown record.
	 */
	private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

    /**
     * Points to the most recently constructed instance; the constructor sets it.
     */
    /**
     * Nothing in this class assigns it, so getInstance and the static logger getters return null
     * or fail until it is set.
     */
    static NetworkParametersAnneBase instance;
	
    /**
     * Account service used for every balance change in reward distribution; it is dereferenced
     * without a null check, so it must be assigned before getBlockRewardDistribution_GHOSTNET or
     * paySubmittingAnnode_GHOSTNET runs.
     */
    private AccountService accountsServiceCopy;
    public AccountService getAcccountService() { return accountsServiceCopy; }

    public static NetworkParametersAnneBase getInstance() { return instance; }

    private AnneFiles AF = null;
    public AnneFiles getAF() { return AF; }

    /**
     * Returns null both when no GUI is bound yet and when the GUI has no wallet.
     */
    public ANNEWallet getWallet() {
        if(ptrToANNEGUI == null) { return null; }
        if(ptrToANNEGUI.getWallet() != null) { return ptrToANNEGUI.getWallet(); }
        return null;
    }

    private BlockingPats blocking_pats = null;
    /**
     * With no blocking patterns set, every sender, type and relation is allowed. Otherwise the
     * decision goes to BlockingPats.
     */
    public Boolean isPermitted(Long from, Byte type, Long reln) {
        if(blocking_pats == null) { return true; }
        return blocking_pats.isPermitted(from, type, reln);
    }
    public Boolean isPermitted(NeuronsRecord NR, Byte type, Long reln) {
        if(blocking_pats == null) { return true; }
        return blocking_pats.isPermitted(NR, type, reln);
    }

    public void makeDiscoveryADN_response(String repstring, Long nid_to_discover, Long anne_user_nid, Long requesting_annode_nid) {}

    private AnnodeDiscovery ADISCOVERY = null;
    public AnnodeDiscovery getAD() { return ADISCOVERY; }

    /**
     * Requires ADISCOVERY to be set, because the call is made on it without a null check.
     */
    public AnnodeDiscovery.AD_RESULT hasDiscoveryNid(String adid, Long nid, Long nid_that_is_actually_asking, Long nid_of_node_of_asker) {
        return ADISCOVERY.hasNid(adid, nid, nid_that_is_actually_asking, nid_of_node_of_asker);
    }

    /**
     * Gives the discovery data only to requests that LOCALHOSTONLY judges local. Any other caller
     * gets null rather than an empty array.
     */
    public JsonArray getLocalHostOnlyJO(HttpServletRequest req) {
        if(LOCALHOSTONLY.isLocalRequest(req)) { return getAD().getLocalHostOnlyJO(); }
        return null;
    }

	/**
	 * Zero means no node account. Both record methods return at once on zero, and getANNODEFunds
	 * returns 0 when no account is found for the id.
	 */
	private long nodeAccountId = 0L;
    /**
     * The Long argument is unboxed for the == comparison against the primitive id, so a null nid
     * throws instead of returning false.
     */
    public Boolean isSelf(Long nid) { //is this nid the nid of this annode?
        if(nid == nodeAccountId) { return true; }
        return false;
    }

    /**
     * Cache for the node account id string; empty means not yet loaded, and getNodeAccountIdStr
     * fills it on first use.
     */
    public String nodeLongStr = "";
    private String nodePubKey = "";
    /**
     * Null and empty input never match, so an empty nodePubKey can't be matched by an empty
     * string.
     */
    public Boolean isOurPubkey(String pubkey) {
        if(pubkey == null) { return false; }
        if(pubkey.length() == 0) { return false; }
        if(pubkey.equals(nodePubKey)) { return true; }
        return false; }

    /**
     * Hex-encoded private key read by decryptByteArr(byte[],...), encryptString and
     * encryptString_JAVA_to_JS, which parse it with Convert.parseHexString on every call.
     */
    private String nodePrivKey = "";

	/**
	 * The pair used by the non-Nid encryption methods. The super-shared variants need both halves,
	 * while the plain shared ones need only the private half.
	 */
	/**
	 * Raw public key of this node, set from nodeSecret in initialize and used both as "our" key in
	 * shared-secret derivation and as the source of the Tor key.
	 */
	public byte[] pubKeyBytes = null;
    private byte[] nodePrivKeyBytes = null;
    public byte[] getNodePrivKeyBytes() { return nodePrivKeyBytes; }
	/**
	 * Stays -1 until init2a finds the node account and copies its creation height here.
	 */
	public int onboard_height = -1;
    private String nodeSecret = null;
    public String getNodeSecret() { return nodeSecret; }
    private String ancronDefault = null;
    public String getAncronDefault() { return ancronDefault; }
    private String neuronMakerDefault = null;
    public String getNeuronMakerDefault() { return neuronMakerDefault; }

    // maps each nid (unsigned string) to its seed
    /**
     * Keys are the unsigned decimal form of a nid from Conversions.getUnsignedString, so Long
     * lookups must convert the same way or they will miss.
     */
    private final Map<String, String> annode_seeds = new HashMap<>(); //nid_longstr -> seed
    /**
     * A null nid is logged and reported as having no seed. Otherwise the nid is turned into its
     * unsigned string key and checked for presence.
     */
    public Boolean annodeHasSeed(Long nid) {
        if(nid == null) { AL1Log("NID IS NULL on annodeHasSeed"); return false; }
        String nidlongstr = Conversions.getUnsignedString(nid);
        if(annode_seeds == null) { System.out.println("HOW IS THIS POSSIBLE???????????"); AL1Log("no annode seed in annodeHasSeed??? WHAT????"); }
        if( annode_seeds.get(nidlongstr) != null ) { return true; }
        return false; }
    public Boolean annodeHasSeed(String nidlongstr) {
        if(annode_seeds == null) { System.out.println("HOW IS THIS POSSIBLE???????????"); AL1Log("no annode seed in annodeHasSeed??? WHAT????"); return false; }
        if( annode_seeds.get(nidlongstr) != null ) { return true; }
        return false; }

    public String getSeed(String nidlongstr) {
        return annode_seeds.get(nidlongstr);
    }
    /**
     * Converts to the same unsigned string key as annodeHasSeed(Long). It returns null when no
     * seed is held for that annode.
     */
    public String getSeed(Long nid) {
        String nidlongstr = Conversions.getUnsignedString(nid);
        return annode_seeds.get(nidlongstr);
    }

    /**
     * Signs the JSON with the seed held for the signer. It returns null when this node holds no
     * seed for that nid, so callers can tell "cannot sign" from a signature.
     */
    public String getReturnSig(JsonObject jo, String signerNidLongstr) {
        if(annode_seeds.get(signerNidLongstr) == null) { return null; }
        String seed = annode_seeds.get(signerNidLongstr);
        return AltDataHandler.altDataSignResp(jo,seed);
    }

    private String nodeURI = "";
    public String getNodeURI() { return nodeURI; }

    private String nodeName = null;
    /**
     * Caches the first non-empty name found in the database. Until one exists, each call queries
     * again and returns null.
     */
    public String getAnnodeName() {
        if(nodeName != null) { return nodeName; } //use what you have if you have it
        String nname = DBHelper.getTextFromNid(ANNE.annode_nid);
        if(nname != null && nname.length() > 0) {
            nodeName = nname; }
        return nodeName; }
    /**
     * Created once per instance of this class and passed to both the handshake handler and the
     * finish handler, so the two work against the same object. Anything one of them stores in it
     * is visible to the other; giving each handler its own NodeAdmin would split that state.
     */
    private NodeAdmin nodeAdmin = new NodeAdmin();
    public NodeAdmin getNodeAdmin() { return nodeAdmin; }

    private Boolean bDOLOCALNOTIFICATIONS = false;
    public Boolean getDoLocalNotifcations() { return bDOLOCALNOTIFICATIONS; }
	/**
	 * Holds 5000 only until init2a reads anne.limitForRelonOffset, which uses this value as its
	 * fallback.
	 */
	private Integer _LIMIT_FOR_RELON_OFFSET_ = 5000;
    public Integer getLimitForRelonOffset() { return _LIMIT_FOR_RELON_OFFSET_; }
	/**
	 * Set by init2a when no address comes from pubKeyBytes or when the configured id does not
	 * match; init2 checks it after bootCleanGraph and stops the boot.
	 */
	public Boolean _bBADSETUP = false;

	/**
	 * Source of the reward multiplier and the base solo and share amounts; it starts null and is
	 * dereferenced in getBlockRewardDistribution_GHOSTNET, so it must be set first.
	 */
	private TheMother mother=null;
    public TheMother getTheMother() { return mother; }

    public boolean bMAINNET = false;
    public boolean isMAINNET() { return bMAINNET; }
    /**
     * their_network must not be null. Only the exact string "ANNE" counts as mainnet, so a peer
     * sending "ANNE" matches only when bMAINNET is true, and any other name matches only when we
     * are not on mainnet.
     */
    public Boolean sameNetwork(String their_network) {
        if(!their_network.equals("ANNE")) { //they are not on MAINNET
            if(!bMAINNET) { return true; } //neither are we
            return false; } //we are MAINNET
        if(!bMAINNET) { return false; } //they are on MAINNET, we are not
        return true;
    }

    public Boolean bANTORUS_ON = true;
    private List<String> every_block_bash_jobs = null;
    public Boolean hasEveryBlockJobs() { if(every_block_bash_jobs != null && every_block_bash_jobs.size() > 0) { return true; } return false; }
    /**
     * Runs the configured jobs one after another in list order. A null or empty list does nothing.
     */
    public void runEveryBlockJobs() {
        if(every_block_bash_jobs == null) { return; }
        if(every_block_bash_jobs.size() == 0) { return; }
        for(String job : every_block_bash_jobs) {
            System.out.println("run every-block-job: "+job);
            BashInvoker.runBashJob(job);
        }
    }

    /* mining */
    private NumesTrophyCache numes = null;
    public NumesTrophyCache getNumes() { return numes; } //should check for null before using this.

    /**
     * numes.processHigh reports whether high_value beats the stored high for reln_nid. A new relon
     * is made only when that is true and bMAKEIFNEW is set. Returns false when no trophy cache
     * exists.
     */
    public Boolean processHighNume(DSLContext ctx, int h, Long reln_nid, int high_value, Boolean bMAKEIFNEW, Long sponsor_nid, String disambigstr) {
        if(numes == null) {
            System.out.println("(processHighNume) no numes");
            return false;
        }
        Boolean bNEWHIGH = numes.processHigh(reln_nid, high_value);
        if(bMAKEIFNEW && bNEWHIGH) {
            NumesHelper.makeNewHighNumeRelonOnly(ctx,h,reln_nid,high_value,null,disambigstr);
        }
        return bNEWHIGH;
    }

    /**
     * Same check as processHighNume, except a new high always makes a neuron. The cnt value is
     * both the score compared and the value recorded.
     */
    public Boolean processHighNume_makeNeuron(DSLContext ctx, String blockidstr, String title, int h, Long reln_nid, int cnt, Long sponsor_nid, String disambigstr) {
        if(numes == null) {
            System.out.println("no numes");
            return false;
        }
        Boolean bNEWHIGH = numes.processHigh(reln_nid, cnt);
        if(bNEWHIGH) {
            NumesHelper.makeNewHighNume_neuron(ctx,blockidstr,title,h,reln_nid,cnt,sponsor_nid,disambigstr);
        }
        return bNEWHIGH;
    }

	/**
	 * The GUI that modeChanged drives. While this is null, mode changes reach neither the GUI nor
	 * the wallet.
	 */
	private ANNEGUI ptrToANNEGUI = null;
    public Boolean bPRELOADEDNIDS_GUICNT = false;

    /**
     * Takes effect only on the first call. Later calls return at once, so the GUI can't be
     * swapped. With no inceptionHelper, the GUI neuron count is refreshed unless
     * bPRELOADEDNIDS_GUICNT is already true.
     */
    public void setANNEGUI(ANNEGUI ptrToANNGUI) {
        if(ptrToANNEGUI != null) { return; }
        ptrToANNEGUI = ptrToANNGUI;
        if(inceptionHelper != null) {
            inceptionHelper.setANNEGUI(ptrToANNGUI);
        }
        else {
            if(bPRELOADEDNIDS_GUICNT != true) {
                updateGUINEURONCNT();
            }
        }
        // Mainnet is decided here from the NETWORK_NAME property, and both this object and
        // ANNE.bMAINNET get the same value. sameNetwork gives different answers before and after
        // this call.
        if(ANNE.getPropertyService() != null) {
            if(ANNE.getPropertyService().getString(Props.NETWORK_NAME).equals("ANNE")) {
                bMAINNET = true;
                ANNE.bMAINNET = true;
            } else {
                bMAINNET = false;
                ANNE.bMAINNET = false;
            }
        }
        if(ANNE.getBlockchainProcessor() != null) {
            ANNE.getBlockchainProcessor().setANNEGUIptr(ptrToANNGUI);
        }
        ptrToANNGUI.setSelfMiningTags();
        PropertyService propertyService = ANNE.getPropertyService();
        // Antor stays on by default and is switched off only when the A2A_ANTOR_PROVIDER property
        // is false.
        if(!propertyService.getBoolean(Props.A2A_ANTOR_PROVIDER)) {
            bANTORUS_ON = false;
        }
        ptrToANNGUI.setAnnouncedAddr(Peers.getMyOnion());
    }
    /* -- */

    public String printNarr(NarrRecord nr) {
        // Builds a compact one-line form with raw ids, for example "from:5 ::: type:2 ::: reln:9
        // ::: to_type:1 ::: toA:7".
        ArrayList<String> parts = new ArrayList<>();
        parts.add("from:"+nr.getFromNid().toString());
        parts.add("type:"+nr.getType());
        parts.add("reln:"+nr.getReln());
        parts.add("to_type:"+nr.getToType());
        // A to_type of 0x01 means the target is another id in toA. Any other type prints the
        // string target toS.
        if(nr.getToType().byteValue() == (byte)0x01) {
            parts.add("toA:"+nr.getToA());
        }
        else {
            parts.add("toS:"+nr.getToS());
        }
        return String.join(" ::: ",parts);
    }

    /**
     * Like printNarr but each id is looked up as text through DBHelper, with "(null)" when the
     * lookup finds nothing. It also adds the block height and joins the parts with " :: ".
     */
    public String printNarrExplode(NarrRecord nr) {
        ArrayList<String> parts = new ArrayList<>();
        String fromText = DBHelper.getTextFromNid(nr.getFromNid());
        if (fromText == null) { fromText = "(null)"; }
        parts.add("from:"+fromText);
        parts.add("type:"+nr.getType());
        String relnText = DBHelper.getTextFromNid(nr.getReln());
        if (relnText == null) { relnText = "(null)"; }
        parts.add("reln:"+relnText);
        parts.add("to_type:"+nr.getToType());
        if(nr.getToType().byteValue() == (byte)0x01) {
            String toText = DBHelper.getTextFromNid(nr.getToA());
            if (toText == null) { toText = "(null)"; }
            parts.add("toA:"+toText);
        }
        else {
            parts.add("toS:"+nr.getToS());
        }
        parts.add("(h="+nr.getHeight()+")");
        return String.join(" :: ",parts);
    }

    /**
     * Output goes through AL1Log, so nothing is written when the L1 flag is off. The prefix is
     * joined with no separator.
     */
    public void printNarrForA1Log(String pre, NarrRecord nr, Boolean explode) {
        if(explode) {
            String narr_str = printNarrExplode(nr);
            if(pre != null) { AL1Log(pre+""+narr_str); }
            else { AL1Log(narr_str); }
        }
        else {
            String narr_str = printNarr(nr);
            if(pre != null) { AL1Log(pre+""+narr_str); }
            else { AL1Log(narr_str); }
        }
    }

    /**
     * Writes two RAM log lines: height, tx count, annode mode and heap used, committed and max,
     * then the sync cache height and the sizes of the relon, neuron, collab and id caches.
     */
    public void printRAM(long txs_in_last_block) {
        int h = ANNE.getHeight();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage hmu = memoryBean.getHeapMemoryUsage();
        BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
        String amn = bpi.getANNODEMODEName();
        String str = ("h = "+h+" txs:"+txs_in_last_block+" ["+amn+"] heap "+bytesPrint(hmu.getUsed())+" of "+bytesPrint(hmu.getCommitted())+" (max "+bytesPrint(hmu.getMax())+")");
        ramLog(str);
        String str2 = ("Sc:"+bpi.getSyncCacheHeight()+" Rc: "+RELONCACHE.getSize()+" Nc: "+NEURONCACHE.getSize()+" Cc: "+COLLABCACHE3.getSize()+" Ac: "+ANNEIDCACHE.getSize()+"\n");
        ramLog(str2);
    }

    /**
     * Uses binary units. For example, 1536 gives 1536/1024 = "1.50kb", 5,000,000 gives "4.77mb"
     * and 3,221,225,472 gives "3.00gb". Negative input, such as a heap max of -1 when the JVM
     * defines none, gives "?". The 1024*1024*1024 bound still fits in an int.
     */
    public static String bytesPrint(long bytes) { //print bytes as bytes if < 1024, KB if < 1024^2, etc.
        if(bytes < 0) { return "?"; }
        if(bytes < 1024) { return bytes+"b"; } //base
        if(bytes < 1024*1024) { double kb = ((double)bytes) / 1024.0; return String.format("%.2fkb",kb); } //KB
        if(bytes < 1024*1024*1024) { double mb = ((double)bytes) / (1024.0*1024.0); return String.format("%.2fmb",mb); } //MB
        double gb = ((double)bytes) / (1024.0*1024.0*1024.0); return String.format("%.2fgb",gb); //greater
    }

    /**
     * List of nids; contains checks before adding keep each nid at most once. Lookups are linear
     * scans.
     */
    private ArrayList<Long> users_on_this_annode_now = new ArrayList<>(); //a collection of nids who are on this annode.
    public void setUserOnThisAnnode(Long nid) { if(!users_on_this_annode_now.contains(nid)) { users_on_this_annode_now.add(nid); } }
    public Boolean nidOnThisAnnode(Long nid) { if(users_on_this_annode_now.contains(nid)) { return true; } return false; }

    /**
     * Reports not live until BPI has been assigned.
     */
    public Boolean isLive() { //is the blockchain synced?
        if(BPI == null) { return false; } //uninited
        return BPI.isLive();
    }

    private Boolean bAUTOSYNCRECOVER = false;
    public void setAUTOSYNCRECOVERSETTING(Boolean val) { bAUTOSYNCRECOVER = val; }
    public Boolean getAUTOSYNCRECOVERSETTING() { return bAUTOSYNCRECOVER; }

    /**
     * Dropped silently when no GUI is bound.
     */
    public void refreshPeerEQ(PeerEQ eq, int UID) {
        if(ptrToANNEGUI == null) { return; }
        ptrToANNEGUI.refreshPeerEQ(eq,UID);
    }

	/* log settings */
	/////// LOGS /////////
	public boolean bSHOWANCRONLOG = true;
	/**
	 * Each public flag gates one logger wrapper below and can be changed at runtime. All start on.
	 */
	/**
	 * These start true so that messages logged before initlogFlags runs are not lost. initlogFlags
	 * never reads bSHOWSPLOG, bSHOWBASEDLOG, bSHOWGHOSTFILESLOG or bSHOWADFLOG, so those stay true
	 * unless set elsewhere.
	 */
	public boolean bSHOWSCATLOG = true;
    public boolean bSHOWRAMLOG = true;
    public boolean bSHOWBLOCKLOG = true;
    public boolean bSHOWIPLOG = true;
    public boolean bSHOWANNEL1LOG = true;
    public boolean bSHOWSPLOG = true;
    public boolean bSHOWSOCKETSLOG = true;
    public boolean bSHOWALTDATALOG = true;
    public boolean bSHOWNUMINERLOG = true;
    public boolean bSHOWBLCLOG = true;
    public boolean bSHOWANTORLOG = true;
    public boolean bSHOWOTHERLOG = true;
    public boolean bSHOWANNECALLSLOG = true;
    public boolean bSHOWADDNSLOG = true;
    public boolean bSHOWAMAILLOG = true;
    public boolean bSHOWBASEDLOG = true;
    public boolean bSHOWGHOSTFILESLOG = true;
    public boolean bSHOWADFLOG = true;

	
	/**
	 * Each category logger is looked up by its string name when the object is built. initlogFlags
	 * later toggles it with setEnabled, so a category is silenced both by its flag and by the
	 * logger itself.
	 */
	private final CategoryLoggerManager.CategoryLogger ANCRONLOGGER = CategoryLoggerManager.getLogger("ANCRON");
    private final CategoryLoggerManager.CategoryLogger SCATLOGGER = CategoryLoggerManager.getLogger("SCAT");
    private final CategoryLoggerManager.CategoryLogger RAMLOGGER = CategoryLoggerManager.getLogger("RAM");
    private final CategoryLoggerManager.CategoryLogger BLOCKLOGGER = CategoryLoggerManager.getLogger("BLOCK");
    private final CategoryLoggerManager.CategoryLogger IPLOGGER = CategoryLoggerManager.getLogger("IP");
    private final CategoryLoggerManager.CategoryLogger ANNEL1LOGGER = CategoryLoggerManager.getLogger("ANNEL1");
    private final CategoryLoggerManager.CategoryLogger SPLOGGER = CategoryLoggerManager.getLogger("SP");
    private final CategoryLoggerManager.CategoryLogger SOCKETSLOGGER = CategoryLoggerManager.getLogger("SOCKETS");
    private final CategoryLoggerManager.CategoryLogger ALTDATALOGGER = CategoryLoggerManager.getLogger("ALTDATA");
    private final CategoryLoggerManager.CategoryLogger NUMINERLOGGER = CategoryLoggerManager.getLogger("NUMINER");
    private final CategoryLoggerManager.CategoryLogger BLSANDCOOLSLOGGER = CategoryLoggerManager.getLogger("BLSANDCOOLS");
    private final CategoryLoggerManager.CategoryLogger ANTORLOGGER = CategoryLoggerManager.getLogger("ANTOR");
    private final CategoryLoggerManager.CategoryLogger BASEDLOGGER = CategoryLoggerManager.getLogger("BASED");
    private final CategoryLoggerManager.CategoryLogger GHOSTFILESLOGGER = CategoryLoggerManager.getLogger("GHOSTFILESLOGGER");
    private final CategoryLoggerManager.CategoryLogger ADFLOGGER = CategoryLoggerManager.getLogger("ADFLOGGER");

    private final CategoryLoggerManager.CategoryLogger OTHERLOGGER = CategoryLoggerManager.getLogger("OTHER");
    /**
     * Relies on instance being set, otherwise this throws a NullPointerException.
     */
    public static CategoryLoggerManager.CategoryLogger getOTHERLOGGER() { return instance.OTHERLOGGER; }

    private final CategoryLoggerManager.CategoryLogger ANNECALLSLOGGER = CategoryLoggerManager.getLogger("AC");
    public static CategoryLoggerManager.CategoryLogger getACLogger() { return instance.ANNECALLSLOGGER; }

    private final CategoryLoggerManager.CategoryLogger ADDNSLOGGER = CategoryLoggerManager.getLogger("ADDNS");
    public static CategoryLoggerManager.CategoryLogger getADDNSLogger() { return instance.ADDNSLOGGER; }

    private final CategoryLoggerManager.CategoryLogger AMAILLOGGER = CategoryLoggerManager.getLogger("AMAIL");
    public static CategoryLoggerManager.CategoryLogger getAMAILLogger() { return instance.AMAILLOGGER; }


    /**
     * Writes every log flag into jo under a short key, for example bSHOWIPLOG as "ipproofs" and
     * bSHOWBLCLOG as "blsandcools". The keys must stay in step with the flags they report.
     */
    public void debugLogFlags(JsonObject jo) {
        jo.addProperty("altdata",bSHOWALTDATALOG);
        jo.addProperty("ancrons",bSHOWANCRONLOG);
        jo.addProperty("anneL1",bSHOWANNEL1LOG);
        jo.addProperty("blocks",bSHOWBLOCKLOG);
        jo.addProperty("ipproofs",bSHOWIPLOG);
        jo.addProperty("ram",bSHOWRAMLOG);
        jo.addProperty("scat",bSHOWSCATLOG);
        jo.addProperty("sockets",bSHOWSOCKETSLOG);
        jo.addProperty("streampay",bSHOWSPLOG);
        jo.addProperty("numiner",bSHOWNUMINERLOG);
        jo.addProperty("blsandcools",bSHOWBLCLOG);
        jo.addProperty("antor",bSHOWANTORLOG);
        jo.addProperty("other",bSHOWOTHERLOG);
        jo.addProperty("annecalls",bSHOWANNECALLSLOG);
        jo.addProperty("addns",bSHOWADDNSLOG);
        jo.addProperty("amail",bSHOWAMAILLOG);
        jo.addProperty("based",bSHOWBASEDLOG);
        jo.addProperty("ghostfiles",bSHOWGHOSTFILESLOG);
        jo.addProperty("adf",bSHOWADFLOG);
    }

    public boolean bSHOWSMPAYOUTPRINT = true;
    public boolean showSMPrints() {
        if(bSHOWSMPAYOUTPRINT) { return true; } return false; }

    public void ACLog(String msg) { //annecalls
        if(!bSHOWANNECALLSLOG) { return; }
        ANNECALLSLOGGER.log(Level.INFO,msg);
    }

    public void AMAILLog(String msg) { //amail
        if(!bSHOWAMAILLOG) { return; }
        AMAILLOGGER.log(Level.INFO,msg);
    }

    public void ADDNSlog(String msg) {
        if(!bSHOWADDNSLOG) { return; }
        ADDNSLOGGER.log(Level.INFO,msg);
    }

    public void AL1Log(String msg) { //'l1'
        if(!bSHOWANNEL1LOG) { return; }
        ANNEL1LOGGER.log(Level.INFO,msg);
    }

    /**
     * Static entry point for code without a reference to the instance. Messages are dropped while
     * no instance exists, and then the ghostfiles flag applies.
     */
    public static void GFLOG(String msg) { //'ghostfiles'
        if(NetworkParametersAnneBase.getInstance() == null) { return; }
        NetworkParametersAnneBase.getInstance().GHOSTFILESLog(msg);
    }

    public void GHOSTFILESLog(String msg) { //'ghostfiles'
        if(!bSHOWGHOSTFILESLOG) { return; }
        GHOSTFILESLOGGER.log(Level.INFO,msg);
    }

    /**
     * Same pattern as GFLOG: does nothing without an instance and otherwise hands the message to
     * the instance's ADFLog.
     */
    public static void ADFLOG(String msg) { //'adf'
        if(NetworkParametersAnneBase.getInstance() == null) { return; }
        NetworkParametersAnneBase.getInstance().ADFLog(msg);
    }

    /*
     * Routes the node's diagnostic messages into named category loggers, each gated by a public
     * boolean flag, and also holds node-wide helpers: GUI mode updates, preference wiping, node
     * account balance and start/shutdown records, and shared-key encryption. Every flag starts true,
     * so all categories log until initlogFlags copies the property values into the flags and into each
     * category logger's enabled state. The encryption helpers come in two families: one uses the
     * node's own key pair held in nodePrivKeyBytes and pubKeyBytes, and the "ForNid" one derives a key
     * pair from the seed that getSeed returns for a given nid. The static BALOG and _based entry
     * points reach the instance through getInstance() and drop messages while it returns null.
     */

	
	////////////////////
	public void ADFLog(String msg) {
		if (bSHOWADFLOG == false) {
			return;
		}
		ADFLOGGER.log(Level.INFO,msg);
	}
	
	///////////////


	public static void BALOG(String msg) {
		// Static entry point for code without a reference to the instance. Messages sent before
		// the instance exists are dropped, not queued.
		if (NetworkParametersAnneBase.getInstance() == null) {
			//not ready yet
			return;
		}
		NetworkParametersAnneBase.getInstance().BALog(msg);
	}
	/**
	 * Writes to the same BASED category under the same flag as basedLog.
	 */
	public void BALog(String msg) {
		if (bSHOWBASEDLOG == false) {
			return;
		}
		BASEDLOGGER.log(Level.INFO,msg);
	}

	public void numinerLog(String msg) {
		if (bSHOWNUMINERLOG == false) {
			return;
		}
		NUMINERLOGGER.log(Level.INFO,msg);
	}

	public void blcLog(String msg) {
		if (bSHOWBLCLOG == false) {
			return;
		}
		BLSANDCOOLSLOGGER.log(Level.INFO,msg);
	}
	public void antorLog(String msg) {
		if (bSHOWANTORLOG == false) {
			return;
		}
		ANTORLOGGER.log(Level.INFO,msg);
	}
	/**
	 * Same behaviour as BALOG: a null instance silently drops the message.
	 */
	public static void _based(String msg) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (npab == null) {
			return;
		}
		npab.basedLog(msg);	
	}
	public void basedLog(String msg) {
		if (bSHOWBASEDLOG == false) {
			return;
		}
		BASEDLOGGER.log(Level.INFO,msg);
	}
	
	public void otherLog(String msg) {
		if (bSHOWOTHERLOG == false) {
			return;
		}
		OTHERLOGGER.log(Level.INFO,msg);
	}

	
	public void SPLog(String msg) {
		if (bSHOWSPLOG == false) {
			return;
		}
		SPLOGGER.log(Level.INFO,msg);
	}
	
	public void AL1LogAndNS(String msg) {
		// When CDEBUG allows it, the NeuroStream pane gets the message in both branches, so
		// turning the ANNEL1 category off silences only the category log.
		if (bSHOWANNEL1LOG && ANNEL1LOGGER != null) {
			ANNEL1LOGGER.log(Level.INFO,msg);
			if (CDEBUG.canNeuroStream()) {
				CDEBUG.print2ColorWithPane(CDEBUG.instance.neuroStreamJTP,CDEBUG.GREEN,msg,CDEBUG.GREEN, "");
			}
		}
		else if (CDEBUG.canNeuroStream()) {
			//still show NeuroStream when the category log is off or missing
			CDEBUG.print2ColorWithPane(CDEBUG.instance.neuroStreamJTP,CDEBUG.GREEN,msg,CDEBUG.GREEN, "");
		}
	}
	
	public void socketsLog(String msg) {
		if (bSHOWSOCKETSLOG == false) {
			return;
		}
		SOCKETSLOGGER.log(Level.INFO,msg);
	}
	
	
	public void altdataLog(String msg) {
		if (bSHOWALTDATALOG == false) {
			return;
		}
		ALTDATALOGGER.log(Level.INFO,msg);
	}
	
	/**
	 * Builds "h=<height> id:<unsigned id> msg:<msg>", or omits the id when it is null. For
	 * example, h=100 and id=-1 gives "h=100 id:18446744073709551615 msg:...". The flag is checked
	 * here as well as in scatLog so that the string is not built when the category is off.
	 */
	public void scatLogForBlock(int h, Long id, String msg) {
		if (bSHOWSCATLOG == false) {
			return;
		}
		if (id != null) {
			scatLog("h=" + h + " id:" + Convert.toUnsignedLong(id) + " msg:" + msg);
		}
		else {
			scatLog("h=" + h + " msg:" + msg);
		}
	}
	
	public void scatLogForBlock2(Block block, String msg) {
		if (bSHOWSCATLOG == false) {
			return;
		}
		// The block must be non-null, because its height, solution seconds and id are all read
		// before scatLog checks anything.
		scatLog("h=" + block.getHeight() + " ssts:" + block.getSolutionSecondsFromTS() + " id:" + Convert.toUnsignedLong(block.getId()) + " msg:" + msg);
		
	}

	public void scatLog(String msg) {
		if (bSHOWSCATLOG == false) {
			return;
		}
		SCATLOGGER.log(Level.INFO,msg);
	}
	
	
	
	public void ancronLog(String msg) {
		if (bSHOWANCRONLOG == false) {
			return;
		}
		ANCRONLOGGER.log(Level.INFO,msg);
	}

	
	/**
	 * Same gate as scatLog(String), but the caller picks the level instead of INFO.
	 */
	public void scatLog(Level lvl, String msg) {
		if (bSHOWSCATLOG == false) {
			return;
		}
		SCATLOGGER.log(lvl,msg);
	}
	
	
	
	
	public void ramLog(String msg) {
		if (bSHOWRAMLOG == false) {
			return;
		}
		// Falls back to the plain logger so that a message sent before the category logger exists
		// still appears.
		if (RAMLOGGER == null) {
			//log right now or wont see it incase
			//of something at init time
			logger.info(msg);
			return;
		}
		RAMLOGGER.log(Level.INFO,msg);
	}
	
	public void blockLog(String msg) {
		// Block logging needs both the DEBUG_ALL_LIVE_BLOCKS property and the BLOCK flag. The
		// empty branch simply lets execution continue to the flag check.
		if (ANNE.getPropertyService().getBoolean(Props.DEBUG_ALL_LIVE_BLOCKS)) {

		}
		else {
			return;
		}
		
		if (bSHOWBLOCKLOG == false) {
			return;
		}
		BLOCKLOGGER.log(Level.INFO,msg);
	}
	/**
	 * Same two gates as blockLog. The message carries the block's signed id and height, plus its
	 * solution seconds when the category logger exists.
	 */
	public void nbcLog(Block block, String msg) {

		
		
		if (ANNE.getPropertyService().getBoolean(Props.DEBUG_ALL_LIVE_BLOCKS)) {

		}
		else {
			return;
		}
		if (bSHOWBLOCKLOG == false) {
			return;
		}
		if (BLOCKLOGGER == null) {
			// The fallback line leaves out the solution seconds that the category line includes.
			logger.info("block id " + block.getId() + " h=" + block.getHeight() + " msg:" + msg);
			return;
		}
		BLOCKLOGGER.log(Level.INFO,"block id " + block.getId() + " h=" + block.getHeight() + " ss:" + block.getSolutionSeconds() + " msg:" + msg);
		
	}
	
	public void ipLog(String msg) {
		if (bSHOWIPLOG == false) {
			return;
		}
		IPLOGGER.log(Level.INFO,msg);
	}

	
	public String ANNE_ASCII_ART = "";

	
	
	/**
	 * Must run after ANNE's property service is available. Calling it again rereads the properties
	 * and reapplies them, so it can also refresh the switches at runtime.
	 */
	public 	void initlogFlags() {
		

		PropertyService ps = ANNE.getPropertyService();
        bSHOWALTDATALOG =ps.getBoolean(Props.SHOW_ALTDATA_LOG);
 	    bSHOWSCATLOG =ps.getBoolean(Props.SHOW_SCAT_LOG);
 	    bSHOWRAMLOG =ps.getBoolean(Props.SHOW_RAM_LOG);
 	    bSHOWSOCKETSLOG =ps.getBoolean(Props.SHOW_SOCKETS_LOG);
 	    bSHOWANNEL1LOG =ps.getBoolean(Props.SHOW_ANNEL1_LOG);
 	    bSHOWBLOCKLOG =ps.getBoolean(Props.SHOW_BLOCK_LOG);
 	    bSHOWIPLOG =ps.getBoolean(Props.SHOW_IPCHG_LOG);
		bSHOWANCRONLOG =ps.getBoolean(Props.SHOW_ANCRON_LOG);
		bSHOWBLCLOG =ps.getBoolean(Props.SHOW_BLC_LOG);
		bSHOWNUMINERLOG =ps.getBoolean(Props.SHOW_NUMINER_LOG);
		bSHOWANTORLOG =ps.getBoolean(Props.SHOW_ANTOR_LOG);
		bSHOWOTHERLOG =ps.getBoolean(Props.SHOW_OTHER_LOG);
		bSHOWANNECALLSLOG =ps.getBoolean(Props.SHOW_ANNECALLS_LOG);
		bSHOWADDNSLOG =ps.getBoolean(Props.SHOW_ADDNS_LOG);
		bSHOWAMAILLOG =ps.getBoolean(Props.SHOW_AMAIL_LOG);
		
		
		// Pushing each flag into its logger's enabled state keeps the logger in step with the flag
		// checks done in the log methods.
		if (ANCRONLOGGER != null) ANCRONLOGGER.setEnabled(bSHOWANCRONLOG);
		if (SCATLOGGER != null) SCATLOGGER.setEnabled(bSHOWSCATLOG);
		if (RAMLOGGER != null) RAMLOGGER.setEnabled(bSHOWRAMLOG);
		if (BLOCKLOGGER != null) BLOCKLOGGER.setEnabled(bSHOWBLOCKLOG);
		if (IPLOGGER != null) IPLOGGER.setEnabled(bSHOWIPLOG);
		if (ANNEL1LOGGER != null) ANNEL1LOGGER.setEnabled(bSHOWANNEL1LOG);
		if (SPLOGGER != null) SPLOGGER.setEnabled(bSHOWSPLOG);
		if (SOCKETSLOGGER != null) SOCKETSLOGGER.setEnabled(bSHOWSOCKETSLOG);
		if (ALTDATALOGGER != null) ALTDATALOGGER.setEnabled(bSHOWALTDATALOG);
		if (NUMINERLOGGER != null) NUMINERLOGGER.setEnabled(bSHOWNUMINERLOG);
		if (BLSANDCOOLSLOGGER != null) BLSANDCOOLSLOGGER.setEnabled(bSHOWBLCLOG);
		if (ANTORLOGGER != null) ANTORLOGGER.setEnabled(bSHOWANTORLOG);
		if (OTHERLOGGER != null) OTHERLOGGER.setEnabled(bSHOWOTHERLOG);
		if (ANNECALLSLOGGER != null) ANNECALLSLOGGER.setEnabled(bSHOWANNECALLSLOG);
		if (ADDNSLOGGER != null) ADDNSLOGGER.setEnabled(bSHOWADDNSLOG);
		if (AMAILLOGGER != null) AMAILLOGGER.setEnabled(bSHOWAMAILLOG);
		if (BASEDLOGGER != null) BASEDLOGGER.setEnabled(bSHOWBASEDLOG);
		if (GHOSTFILESLOGGER != null) GHOSTFILESLOGGER.setEnabled(bSHOWGHOSTFILESLOG);	
		if (ADFLOGGER != null) ADFLOGGER.setEnabled(bSHOWADFLOG);

	}

	
  /**
   * Updates the GUI progress display and the wallet's mode label for mode codes 1, 55 and 9. Any
   * other code changes neither of them, but updateLoop still runs whenever a GUI is attached.
   */
  public void modeChanged(int mode,BlockchainProcessorImpl.ANNODE_MINING_PHASE AMP ) {
	  if (ptrToANNEGUI == null) {
		  return;
		} 
	  	
		if (mode == BlockchainProcessorImpl.MODE_LIVE) {
			ANNEWallet.updateMode("LIVE");
			ptrToANNEGUI.updateProgressLive();
	    }
		else if (mode == BlockchainProcessorImpl.MODE_SYNC) {
			ptrToANNEGUI.updateProgressSync();

			ANNEWallet.updateMode("SYNC");
		}
		
		else if (mode == BlockchainProcessorImpl.MODE_SYNC_RECOVERY) {
			ptrToANNEGUI.updateProgressSyncRecover();
			ANNEWallet.updateMode("SYNC-RECOVERY");
		}
		
	
		if (ptrToANNEGUI != null) {

			ptrToANNEGUI.updateLoop();
		}

  }
  


  public ANNEGUI getANNEGUI() {
	  return ptrToANNEGUI;
  }
  
  
  /**
   * Returns a new analysis object on every call; nothing is cached here.
   */
  public MetaSelfTorAnalysis doMetaSelfTorAnalysis() {
	  return new MetaSelfTorAnalysis();
  }
  
  
  /**
   * Clears the user preference node for this class's package. A BackingStoreException is printed
   * and swallowed, so callers cannot tell whether the clear succeeded.
   */
  public void wipeAllPrefs() {
		  Preferences prefs =
		            Preferences.userNodeForPackage(NetworkParametersAnneBase.class);
		  if (prefs == null) {
			  return;
		  }
		  try {
			  prefs.clear();
		  } catch (final BackingStoreException e) {
		     e.printStackTrace();
		  }
  }

  
  /////////////////////////////////////////////////////////////////////
  public long getANNODEFunds() {
	  // An unknown account reads as a balance of 0, so callers cannot tell an empty account from a
	  // missing one.
	  Account account = Account.getAccount(nodeAccountId);
	  if (account == null) {
		  return 0;

	  }
	  return account.getBalanceANNIES();
  }
  
  
  //saves the last known annode start, linked to the annode account rather than a nid
  public void makeLastKnownAnnodeStartRelon() {
		if (nodeAccountId == 0) {
			return;
		}
		// Unlike the shutdown variant, this opens no transaction of its own.
		DBHelperInternal.makeLastKnownAnnodeStartRelon(nodeAccountId, Consts.NID_LKASTART);
  }

	/**
	 * Order matters here: the database inception preparation runs first, then BOOTFIX's
	 * post-inception additions. The account table is flushed only when BOOTFIX returns true.
	 */
	public void prepInceptionMusts() {
		System.out.println("one time preload update all heights to 0 (some were -1 via functions we use)");
		DBHelperInternal.prepInceptionMusts();
		
		
		Boolean bFLUSH = BOOTFIX.postInceptionAdds(this);
		if (bFLUSH == true) {
			if (inceptionHelper == null) {
				// setStart is called only when the helper is first created, so repeat calls do not
				// restart it.
				inceptionHelper = new INCEPTIONHELPER(this, ptrToANNEGUI);
				inceptionHelper.setStart();
			}		
			accountService.flushAccountTable();
		}
		
	}
	  
  public void makeLastKnownAnnodeShudownRelon() {
		if (nodeAccountId == 0) {
			return;
		}
		// The record is written inside its own transaction. On any exception the error is logged
		// and the method returns, and endTransaction in finally runs in every case.
		Stores stores = ANNE.getStores();
		try {
			stores.beginTransaction();
			DBHelperInternal.makeLastKnownAnnodeStartRelon(nodeAccountId, Consts.NID_LKASHUTDOWN);
			stores.commitTransaction();
		}
		catch (Exception e) {
			logger.error(e.toString(), e);
			return;
		}
		finally {
			stores.endTransaction();
		}

	}
	
	
  /////////////////////ENCRYPTION/////////////////////
  
  public String encryptMsgWithSharedKey(byte[] theirPubKey, String msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();  
	  	byte[] msg_arr = Convert.toBytes(msg);
		byte[] encrypted = ac.aesSharedEncrypt(msg_arr, nodePrivKeyBytes,theirPubKey);
		return Convert.toHexString(encrypted);
  }
  
  
  /**
   * Same as encryptMsgWithSharedKey, but the private key is derived from the seed for nidtouse. If
   * there is no seed, it returns null instead of falling back to the node key.
   */
  public String encryptMsgForNidWithSharedKey(Long nidtouse,byte[] theirPubKey, String msg) {
	  	byte[] encrypted;
	    String seed = getSeed(nidtouse);
	    if (seed == null) {
	    	return null;
	    }       
	    AnneCrypto ac=AnneCrypto.getInstance();  
	    byte[] privkey = ac.getPrivateKey(seed);
	  	byte[] msg_arr = Convert.toBytes(msg);
		encrypted = ac.aesSharedEncrypt(msg_arr, privkey,theirPubKey); 
		return Convert.toHexString(encrypted);

  }

  /**
   * Builds a super secret from the node's private key, the peer's public key and the node's own
   * public key, then AES-256 encrypts the message with it and returns hex.
   */
  public String encryptMsgWithSuperSharedKey(byte[] theirPubKey, String msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();
	  	sskey sskey = ac.getSharedSuperSecret(false,nodePrivKeyBytes,theirPubKey,pubKeyBytes);
	  	byte[] encryptedBytes = ac.aes256Encrypt(msg, sskey.getSuperSecret());
	  	return Convert.toHexString(encryptedBytes);
  }
  
  /**
   * The Nid variant of the super-shared encryption. It derives both the private and the public key
   * from the nid's seed, so the secret matches what that nid's own key pair would produce, and it
   * returns null when there is no seed.
   */
  public String encryptMsgForNidWithSuperSharedKey(Long nidtouse,byte[] theirPubKey, String msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();   
	  	String seed = getSeed(nidtouse);
	    if (seed == null) {
	    	return null;
	    }       
	    
	    byte[] thisnid_privkey = ac.getPrivateKey(seed);
	    byte[] thisnid_pubkey = ac.getPublicKey(thisnid_privkey);
	  	sskey sskey = ac.getSharedSuperSecret(false,thisnid_privkey,theirPubKey,thisnid_pubkey);
	  	byte[] encryptedBytes = ac.aes256Encrypt(msg, sskey.getSuperSecret());
	  	return Convert.toHexString(encryptedBytes);
  }
  
  
  /**
   * The byte-array version of encryptMsgWithSuperSharedKey, for payloads that are not text.
   */
  public String encryptBytesWithSuperSharedKey(byte[] theirPubKey, byte[] msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();
	  	sskey sskey = ac.getSharedSuperSecret(false,nodePrivKeyBytes,theirPubKey,pubKeyBytes);
	  	byte[] encryptedBytes = ac.aes256Encrypt(msg, sskey.getSuperSecret());
	  	return Convert.toHexString(encryptedBytes);
  }
  
  /**
   * The byte-array version of encryptMsgForNidWithSuperSharedKey, with the same null result when
   * there is no seed.
   */
  public String encryptBytesForNidWithSuperSharedKey(Long nidtouse,byte[] theirPubKey, byte[] msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();   
	  	String seed = getSeed(nidtouse);
	    if (seed == null) {
	    	return null;
	    }       
	    
	    byte[] thisnid_privkey = ac.getPrivateKey(seed);
	    byte[] thisnid_pubkey = ac.getPublicKey(thisnid_privkey);
	  	sskey sskey = ac.getSharedSuperSecret(false,thisnid_privkey,theirPubKey,thisnid_pubkey);
	  	byte[] encryptedBytes = ac.aes256Encrypt(msg, sskey.getSuperSecret());
	  	return Convert.toHexString(encryptedBytes);
  }
  
  

  /**
   * Reverses encryptMsgWithSharedKey by decoding the hex and decrypting with the node's private
   * key. A null or empty input, or a RuntimeException during decryption, yields an empty string.
   */
  public String decryptMsgWithSharedKey(byte[] theirPubKey,String encryptedStr) {
	  	byte[] encrypted;
	  	byte[] decrypted;
	  	if (encryptedStr == null  || encryptedStr.length() == 0) {
	  		return "";
	  	}
	  	AnneCrypto ac=AnneCrypto.getInstance();   
	  	encrypted = Conversions.hexToBytes(encryptedStr);
	  	try {
	  		decrypted = ac.aesSharedDecrypt(encrypted, nodePrivKeyBytes, theirPubKey);
	  	}
	  	catch (RuntimeException e) {
	  		//a failed decrypt returns an empty string instead of throwing
	  		logger.info(e.toString());
	  		return "";
	  	}

		return Convert.toString(decrypted);
 
  }
  
  
  /**
   * Reverses encryptMsgWithSuperSharedKey. Unlike the plain shared variant, a failed decrypt
   * prints the stack trace and returns null, so callers must handle null rather than an empty
   * string. The input is not checked for null or empty.
   */
  public String decryptMsgWithSuperSharedKey(byte[] theirPubKey,String encryptedStr) {
	  	AnneCrypto ac=AnneCrypto.getInstance();   
		byte[] encrypted = Conversions.hexToBytes(encryptedStr);
	  	sskey sskey = ac.getSharedSuperSecret(false,nodePrivKeyBytes,theirPubKey,pubKeyBytes);
	  	try {
	  		byte[] decryptedBytes = ac.aes256Decrypt(encrypted,sskey.getSuperSecret());
			return Convert.toString(decryptedBytes);
	  	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
 
  }
  
  
  /**
   * Decodes the hex before looking up the seed, then rebuilds the nid's key pair and super secret
   * exactly as in the matching encrypt method. A missing seed or a failed decrypt gives null.
   */
  public String decryptMsgForNidWithSuperSharedKey(Long nidtouse,byte[] theirPubKey,String encryptedStr) {
	  	AnneCrypto ac=AnneCrypto.getInstance();   
		byte[] encrypted = Conversions.hexToBytes(encryptedStr);
	  	String seed = getSeed(nidtouse);
	    if (seed == null) {
	    	return null;
	    }       
	    byte[] thisnid_privkey = ac.getPrivateKey(seed);
	    byte[] thisnid_pubkey = ac.getPublicKey(thisnid_privkey);
	  	sskey sskey = ac.getSharedSuperSecret(false,thisnid_privkey,theirPubKey,thisnid_pubkey);
	  	try {
	  		byte[] decryptedBytes = ac.aes256Decrypt(encrypted,sskey.getSuperSecret());
			return Convert.toString(decryptedBytes);
	  	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	 		
 
  }

    /*
     * Holds this node's identity and uses it to sign, verify and encrypt node-to-node messages, and
     * tracks brick points that can disable a node running an old version. initialize must run first:
     * it turns the configured passphrases into the per-nid seed map, derives this node's private,
     * public and Tor keys, and feeds the discovery helper. The crypto methods then read those keys or
     * look up a seed by nid. Brick points flow from setBrickPoint into a past or future slot, and
     * checkNextBrickPoint promotes the future one at its activation height so enforceActiveBrick can
     * compare it to ANNE.VERSION.
     */


	/**
	 * Derives a shared secret from this node's private key, the peer's public key and this node's
	 * public key, then AES-256 decrypts the hex input with it. Returns null on any exception and
	 * needs initialize to have set the key fields first.
	 */
	public byte[] decryptBytesWithSuperSharedKey(byte[] theirPubKey, String encryptedStr) {
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] encrypted = Conversions.hexToBytes(encryptedStr);
		sskey sskey1 = ac.getSharedSuperSecret(false, this.nodePrivKeyBytes, theirPubKey, this.pubKeyBytes);
		try {
			return ac.aes256Decrypt(encrypted, sskey1.getSuperSecret());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] decryptBytesForWithSuperSharedKey(final Long nidtouse, byte[] theirPubKey, String encryptedStr) {
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] encrypted = Conversions.hexToBytes(encryptedStr);
		String seed = getSeed(nidtouse);
		if (seed == null) {
			// no seed known for this nid, so it cannot be decrypted
			return null;
		}
		// The key pair comes from the seed held for nidtouse rather than from the node key, so any
		// nid whose passphrase was loaded in initialize can receive.
		byte[] thisnid_privkey = ac.getPrivateKey(seed);
		byte[] thisnid_pubkey = ac.getPublicKey(thisnid_privkey);
		sskey sskey1 = ac.getSharedSuperSecret(false, thisnid_privkey, theirPubKey, thisnid_pubkey);
		try {
			return ac.aes256Decrypt(encrypted, sskey1.getSuperSecret());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Encrypts the text with a shared key built from getNodeSecret and the peer's public key,
	 * returning hex; decryptMsgWithDefaultANNODEKEYIn reverses it.
	 */
	public String encryptMsgWithDefaultANNODEKey(byte[] theirPubKey, final String msg) {
		AnneCrypto bc = AnneCrypto.getInstance();
		byte[] msg_arr = Convert.toBytes(msg);
		byte[] encrypted = bc.aesSharedEncrypt(msg_arr, getNodeSecret(), theirPubKey);
		return Convert.toHexString(encrypted);
	}

	/**
	 * Returns an empty string for null or empty input and also when decryption throws a
	 * RuntimeException, which is only logged, so callers cannot tell failure from an empty
	 * message.
	 */
	public String decryptMsgWithDefaultANNODEKEYIn(byte[] theirPubKey, final String encryptedStr) {
		if (encryptedStr == null || encryptedStr.length() == 0) {
			return "";
		}
		AnneCrypto bc = AnneCrypto.getInstance();
		byte[] encrypted = Conversions.hexToBytes(encryptedStr);
		try {
			byte[] decrypted = bc.aesSharedDecrypt(encrypted, getNodeSecret(), theirPubKey);
			return Convert.toString(decrypted);
		} catch (RuntimeException e) {
			logger.info(e.toString());
		}
		return "";
	}

	// ephemeral messaging with a combination of the shared secret, reln and from_nid
	public String encryptEphemeralMsgOut(final String shared_secret, final String strToEncrypt, final Long reln,
			final Long from_nid) {
		
		// The key is the SHA-256 hex of shared_secret, then reln, then from_nid as unsigned
		// decimal text; decryptEphemeralMsgIn hashes from_nid before reln, so decryption needs its
		// from_nid to equal this reln and vice versa.
		String fullEphstring = shared_secret + Conversions.getUnsignedString(reln) + Conversions.getUnsignedString(from_nid);
		byte[] stringbytes = Convert.toBytes(fullEphstring);
		byte[] ephemeralKey = Crypto.sha256().digest(stringbytes);
		String ephemeralhex = Conversions.bytesToHex(ephemeralKey);
		logger.trace("ephemeral msg out: key derived");
		return AES256.encrypt(ephemeralhex, strToEncrypt);
	}

	/**
	 * Signs with the private key derived from the seed stored for the given nid and returns the
	 * signature as hex; an empty string means no usable seed was found.
	 */
	public String signForNid(final String msg, final String nidlongstr) {
		String seed = getSeed(nidlongstr);
		if (seed == null) {
			return "";
		}
		if (seed.length() == 0) {
			return "";
		}
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] privkey = ac.getPrivateKey(seed);
		byte[] sig = ac.sign(msg, privkey);
		return Conversions.bytesToHex(sig);
	}
	
	/**
	 * Checks the signature against a public key passed in as hex instead of one looked up from an
	 * account; on failure it prints the key before returning false.
	 */
	public Boolean verifyForNid_withManualPub(final String signature, final String msg, final Long signer_nid, final String this_pubkey) {
		AnneCrypto ac = AnneCrypto.getInstance();

		byte[] sigBytes = Conversions.hexToBytes(signature);
		byte[] msgBytes = Convert.toBytes(msg);
		
		byte[] pubkeyBytes = Conversions.hexToBytes(this_pubkey);
		
		Boolean valid = ac.verify(sigBytes, msgBytes, pubkeyBytes, true);
		
		if (!valid) {
			System.out.println("audit pubkey: " + this_pubkey);
		}
		return valid;
	}
	
	// verifies against the public key of the signer's account
	public Boolean verifyForNid(final String signature, final String msg, final Long signer_nid) {
		AnneCrypto ac = AnneCrypto.getInstance();

		byte[] sigBytes = Conversions.hexToBytes(signature);
		byte[] msgBytes = Convert.toBytes(msg);
		
		// A nid with no account yields false before any key check, because there is no public key
		// to verify against.
		Account signer = Account.getAccount(signer_nid);
		if (signer == null) {
			return false;
		}
		
		Boolean valid = ac.verify(sigBytes, msgBytes, signer.getPublicKey(), true);
		
		if (!valid) {
			System.out.println("aduit pubkey: " + Conversions.bytesToHex(signer.getPublicKey()));
		}
		return valid;
	}

	/**
	 * Signs with this node's own private key; valid only after initialize has set
	 * nodePrivKeyBytes.
	 */
	public String sign(final String msg) {
		AnneCrypto ac = AnneCrypto.getInstance();
		byte[] sig = ac.sign(msg, this.nodePrivKeyBytes);
		return Conversions.bytesToHex(sig);
	}

	/**
	 * Verifies only against this node's own public key, so it accepts signatures made by sign, not
	 * by other nids.
	 */
	public Boolean verify(final String signature, final String msg) {
		AnneCrypto ac = AnneCrypto.getInstance();

		byte[] sigBytes = Conversions.hexToBytes(signature);
		byte[] msgBytes = Convert.toBytes(msg);

		return ac.verify(sigBytes, msgBytes, this.pubKeyBytes, true);
	}

	/**
	 * The salt is SHA-256 of the seed wrapped in fixed text, and the key material is SHA-256 of
	 * the seed followed by this node's private key hex, so only this node with the same seed can
	 * derive the key. upgrade32to256 combines both into the AES-256 key.
	 */
	public String encryptEphemeralOS_data(final String udf_string_seed, final String data_to_encrypt) {
		
		byte[] salt = Crypto.sha256().digest(Convert.toBytes("salty0" + udf_string_seed + "salty1"));
		byte[] eph_seed = Convert.toBytes(udf_string_seed + this.nodePrivKey);
		byte[] eph_hash = Crypto.sha256().digest(eph_seed);
		
		AnneCrypto ac = AnneCrypto.getInstance();
		sskey ssKey = ac.upgrade32to256(false, eph_hash, salt);
		
		byte[] encrypted = ac.aes256Encrypt(data_to_encrypt, ssKey.getSuperSecret());
		return Conversions.bytesToHex(encrypted);
	}
	
	/**
	 * Mirrors encryptEphemeralOS_data step for step, so the seed must match exactly. Null
	 * arguments give null, while a bad hex string or cipher failure gives an empty string.
	 */
	public String decryptEphemeralOS_data_hex(final String udf_string_seed, final String data_to_decrypt) {
		if (udf_string_seed == null || data_to_decrypt == null) {
			System.out.println("Fix this.");
			return null;
		}
		
		byte[] salt = Crypto.sha256().digest(Convert.toBytes("salty0" + udf_string_seed + "salty1"));
		byte[] eph_seed = Convert.toBytes(udf_string_seed + this.nodePrivKey);
		byte[] eph_hash = Crypto.sha256().digest(eph_seed);
		
		AnneCrypto ac = AnneCrypto.getInstance();
		sskey ssKey = ac.upgrade32to256(false, eph_hash, salt);
		try {
			byte[] hexTobytes = Conversions.hexToBytes(data_to_decrypt);
			byte[] decrypted = ac.aes256Decrypt(hexTobytes, ssKey.getSuperSecret());
			return Convert.toString(decrypted);
		} catch (IllegalArgumentException | InvalidCipherTextException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The key is SHA-256 hex of shared_secret plus the proof id in decimal, for example a secret
	 * "s" and id 7 hash "s7".
	 */
	public String encryptEphemeralAChatMsgOut(final String shared_secret, final String strToEncrypt, final Integer next_proof_id) {
		String fullEphstring = shared_secret + next_proof_id.toString();
		byte[] stringbytes = Convert.toBytes(fullEphstring);
		byte[] ephemeralKey = Crypto.sha256().digest(stringbytes);
		String ephemeralhex = Conversions.bytesToHex(ephemeralKey);
		return AES256.encrypt(ephemeralhex, strToEncrypt);
	}

	/**
	 * The session id is appended as decimal text; decryptEphemeralSavedAChatMsg takes it as a
	 * String, so callers must pass the same text, for example 42 becomes "...42".
	 */
	public String encryptEphemeralAChatSaveMsgIn(final String shared_secret, final String strToEncrypt, final Long sesh_id) {
		String fullEphstring = shared_secret + sesh_id.toString();
		byte[] stringbytes = Convert.toBytes(fullEphstring);
		byte[] ephemeralKey = Crypto.sha256().digest(stringbytes);
		String ephemeralhex = Conversions.bytesToHex(ephemeralKey);
		return AES256.encrypt(ephemeralhex, strToEncrypt);
	}

	/**
	 * Derives the key the same way as encryptEphemeralMsgOut but with the two ids in the opposite
	 * order, then AES-decrypts.
	 */
	public String decryptEphemeralMsgIn(final String shared_secret, final String encryptedStr, final Long from_nid,
			final Long reln) {
		String fullEphstring = shared_secret + Conversions.getUnsignedString(from_nid) + Conversions.getUnsignedString(reln);
		byte[] stringbytes = Convert.toBytes(fullEphstring);
		byte[] ephemeralKey = Crypto.sha256().digest(stringbytes);
		String ephemeralhex = Conversions.bytesToHex(ephemeralKey);
		return AES256.decrypt(ephemeralhex, encryptedStr);
	}

	/**
	 * Counterpart of encryptEphemeralAChatSaveMsgIn, using sesh_id as given, with no number
	 * formatting.
	 */
	public String decryptEphemeralSavedAChatMsg(final String shared_secret, final String encryptedStr,
			final String sesh_id) {
		String fullEphstring = shared_secret + sesh_id;
		byte[] stringbytes = Convert.toBytes(fullEphstring);
		byte[] ephemeralKey = Crypto.sha256().digest(stringbytes);
		String ephemeralhex = Conversions.bytesToHex(ephemeralKey);
		return AES256.decrypt(ephemeralhex, encryptedStr);
	}

	public void setLiveVars() {

	}

	public BrickPoint ACTIVE_BRICK_POINT = null;
	public BrickPoint FUTURE_BRICK_POINT = null;

	/**
	 * Called with a block height. A future point is promoted and enforced only when h equals its
	 * activation block exactly; if h has already passed it, for example activation 1000 first
	 * checked at 1001, it is dropped without being enforced.
	 */
	public void checkNextBrickPoint(final int h) {
		if (this.FUTURE_BRICK_POINT == null) {
			return;
		}
		if (this.FUTURE_BRICK_POINT.activationBlock == h) {
			// this future brick point just arrived
			this.ACTIVE_BRICK_POINT = this.FUTURE_BRICK_POINT;
			this.FUTURE_BRICK_POINT = null;
			enforceActiveBrick();
		} else if (this.FUTURE_BRICK_POINT.activationBlock < h) {
			this.FUTURE_BRICK_POINT = null;
		}
	}

	/**
	 * Only enforceActiveBrick sets this, and only to true; nothing here sets it back to false.
	 */
	public Boolean ANNODE_IS_BRICKED = false;

	public Boolean isBricked() {
		return this.ANNODE_IS_BRICKED;
	}

	/**
	 * Needs ACTIVE_BRICK_POINT and BPI to be non-null, since both are dereferenced. The activation
	 * messages are logged only while the processor is live and the current height has not passed
	 * the activation block.
	 */
	public void enforceActiveBrick() {
		final int h = ANNE.getHeight();
		if (BPI.isLive() && h <= ACTIVE_BRICK_POINT.activationBlock) {
			scatLog("** ACTIVATING brick point ** at h:" + h + " brick height:" + ACTIVE_BRICK_POINT.activationBlock
					+ " for min version:" + ACTIVE_BRICK_POINT.brickMinVersionStr + " with msg: "
					+ ACTIVE_BRICK_POINT.brickMsg);
		}
		// A node older than the point's minimum version is marked bricked and the point stays
		// active. Otherwise the GUI brick is cleared and the slot is emptied, so the next past
		// point is always accepted.
		if (!ANNE.VERSION.isGreaterThanOrEqualTo(ACTIVE_BRICK_POINT.brickMinVersion)) {
			// this is bricked
			this.ANNODE_IS_BRICKED = true;
			scatLog("** BRICKED ** this annode is now bricked.");
		} else {
			if (BPI.isLive() && h <= ACTIVE_BRICK_POINT.activationBlock) {
				scatLog("** NOT BRICKED ** this annode is running the latest min version at the bric activation point.");
			}
			if (ptrToANNEGUI != null) {
				ptrToANNEGUI.clearBrick();
			}
			ACTIVE_BRICK_POINT = null;
		}
	}

	/**
	 * Sends a point whose activation block is at or below the current height to the past slot,
	 * otherwise to the future slot, and returns the same object.
	 */
	public BrickPoint setBrickPoint(BrickPoint abp) {
		if (abp.activationBlock <= ANNE.getHeight()) {
			setPastBrickPoint(abp);
		} else {
			// this is a future brick point
			setFutureBrickPoint(abp);
		}
		return abp;
	}

	public void setPastBrickPoint(BrickPoint abp) {
		if (BPI.isLive()) {
			abp.printBrick();
		}
		// Re-checks the height because this method is public and can be called directly with a
		// future point; setBrickPoint then routes it to the future slot.
		if (abp.activationBlock > ANNE.getHeight()) {
			// technically this is a future brick point
			this.setBrickPoint(abp);
			return;
		}
		if (this.ACTIVE_BRICK_POINT == null) {
			this.ACTIVE_BRICK_POINT = abp;
			enforceActiveBrick();
			return;
		}
		// An existing active point is replaced only by one with a strictly later activation block;
		// an earlier or equal one is ignored and not enforced.
		if (abp.activationBlock > this.ACTIVE_BRICK_POINT.activationBlock) {
			this.ACTIVE_BRICK_POINT = abp;
			enforceActiveBrick();
		}
	}

	public void setFutureBrickPoint(BrickPoint abp) {
		// keeps the future brick point with the highest min version
		if (this.FUTURE_BRICK_POINT == null) {
			this.FUTURE_BRICK_POINT = abp;
			return;
		}
		// Only a strictly higher minimum version wins, so on a tie the first stored point is kept
		// regardless of its activation block.
		if (abp.brickMinVersion.isGreaterThan(this.FUTURE_BRICK_POINT.brickMinVersion)) {
			this.FUTURE_BRICK_POINT = abp;
		}
	}

	public MempoolTxHTracker mempool_txht = null;
	public ANTORUS antorusMain = null;

	/**
	 * Registers itself as the static instance, creates the mempool tracker and sets fixed
	 * application properties before any initialize call.
	 */
	NetworkParametersAnneBase() {
		instance = this;
		this.mempool_txht = new MempoolTxHTracker();
		setProperty(Props.APPLICATION, "ANNE");
		setProperty(Props.API_DOC_MODE, "legacy");
		setProperty(Props.P2P_NUM_BOOTSTRAP_CONNECTIONS, "1");
	}

	/**
	 * Builds a new helper each time, discarding any earlier one, and prints the genesis inception
	 * before starting it.
	 */
	public void activateInceptionHelper() {
		this.inceptionHelper = new INCEPTIONHELPER(this, ptrToANNEGUI);
		printGenesisInception();
		this.inceptionHelper.setStart();
	}

	public void deactivateInceptionHelper() {
		this.inceptionHelper = null;
	}

	/**
	 * Does nothing without a GUI. Otherwise it sets the preloaded flag first and then pushes the
	 * database counts of relons and neurons.
	 */
	public void updateGUINEURONCNT() {
		if (ptrToANNEGUI == null) {
			return;
		}
		this.bPRELOADEDNIDS_GUICNT = true;
		final int countRelons = DBHelper.countRelons();
		ptrToANNEGUI.updateRelons(countRelons);
		final int countNeurons = DBHelper.countNeurons();
		ptrToANNEGUI.updateNeurons(countNeurons);
	}

	/**
	 * Maps recipient account id to the height at which a public key announcement was marked
	 * pending; a new put overwrites the height, and lookups return null when nothing is pending.
	 */
	public HashMap<Long, Integer> ppka = new HashMap<>();

	// -- PENDING PUBKEY ANNOUNCEMENT FLAGS
	public void pubkeyAnnouncementPending(final Long recipientId, final Integer height) {
		ppka.put(recipientId, height);
	}

	public void pubkeyAnnouncementDone(final Long recipientId) {
		ppka.remove(recipientId);
	}

	public Integer getPendingPubkeyAnnouncement(final Long recipientId) {
		return ppka.get(recipientId);
	}

	private Boolean bNODEONBOARDED = false;

	public Boolean nodeIsOnboarded() {
		return bNODEONBOARDED;
	}

	/**
	 * Logs on every call, then ignores all calls once onboarded; the flag is set only when the
	 * given nid equals nodeAccountId, and a null nid changes nothing.
	 */
	public void onboarding(final Long new_onboarding_nid) {
		logger.info("THIS NODE WAS JUST ONBOARDED!!! (in a block it just processed)");
		if (bNODEONBOARDED) {
			return;
		}
		if (new_onboarding_nid != null) {
			if (new_onboarding_nid.equals(this.nodeAccountId)) {
				bNODEONBOARDED = true;
				if (ptrToANNEGUI != null) {
					ptrToANNEGUI.updateTitleOnboarded();
				}
			}
		}
	}

	@Override
	public void initialize(ParameterService parameterService, AccountService accountService,
			APITransactionManager apiTransactionManager) {

		super.initialize(parameterService, accountService, apiTransactionManager);
		this.accountsServiceCopy = accountService;
		// BPI is read right after the base initialize and dereferenced at once by initPropVars, so
		// the blockchain processor must already exist.
		this.BPI = ANNE.getBlockchainProcessor();

		if (this.ptrToANNEGUI != null && this.BPI != null) {
			ANNE.getBlockchainProcessor().setANNEGUIptr(this.ptrToANNEGUI);
		}

		this.BPI.initPropVars();

		this.mother = new TheMother();
		ANNE.getBlockchainProcessor().setTheMother(this.mother);
		ANNE.getBlockchainProcessor().setNPAB(this);

		// The node secret comes from the property "anne.nodeSecret" and is trimmed, so surrounding
		// whitespace in the configuration does not change the derived keys.
		this.nodeSecret = ANNE.getPropertyService().getString(new Prop<String>("anne.nodeSecret", "defaultValue")).trim();

		this.ancronDefault = ANNE.getPropertyService().getString(Props.ANCRON_MAKER_DEFAULT);
		this.neuronMakerDefault = ANNE.getPropertyService().getString(Props.NEURON_MAKER_DEFAULT);
		AnneCrypto ac = AnneCrypto.getInstance();

		Boolean bANNODE_DISCOVERY_ONLY_PEERS = ANNE.getPropertyService().getBoolean(Props.ANNODE_DSCVRY_PEERS_ONLY);
		this.ADISCOVERY = new AnnodeDiscovery(bANNODE_DISCOVERY_ONLY_PEERS);

		final List<String> adiscovery = ANNE.getPropertyService().getStringList(Props.ANNODE_DSCVRY_MAP);
		final List<String> altdata_seeds = ANNE.getPropertyService().getStringList(Props.AD_SEEDS);
		// Each passphrase maps to an account id, stored as unsigned decimal text as the seed key
		// and also registered with discovery. These puts overwrite, so for the same nid a later
		// list wins.
		for (int p = 0; p < altdata_seeds.size(); p++) {
			String passph = altdata_seeds.get(p);
			AnneAddress ba = ac.getAddressFromPassphrase(passph);
			Long nid = ba.getSignedLongId();
			String nidlongstr = Conversions.getUnsignedString(nid);
			this.annode_seeds.put(nidlongstr, passph);
			this.ADISCOVERY.addNidLongstr(nidlongstr);
		}
		final List<String> admin_seeds = ANNE.getPropertyService().getStringList(Props.LOCALHOST_ONLY_ADMIN_PASSPHRASES);
		for (int p = 0; p < admin_seeds.size(); p++) {
			String passph = admin_seeds.get(p);
			AnneAddress ba = ac.getAddressFromPassphrase(passph);
			String nidlongstr = Conversions.getUnsignedString(ba.getSignedLongId());
			this.annode_seeds.put(nidlongstr, passph);
			this.ADISCOVERY.addNidLongstr(nidlongstr);
		}

		HashMap<String, String> makesigs = new HashMap<>();

		for (int p = 0; p < adiscovery.size(); p++) {
			String passph = adiscovery.get(p);
			AnneAddress ba = ac.getAddressFromPassphrase(passph);
			String nidlongstr = Conversions.getUnsignedString(ba.getSignedLongId());
			// Discovery passphrases never replace a seed already loaded from the earlier lists,
			// unlike the other loops.
			if (this.annode_seeds.get(nidlongstr) == null) {
				this.annode_seeds.put(nidlongstr, passph);
			}
			makesigs.put(nidlongstr, passph);
			this.ADISCOVERY.addNidLongstr(nidlongstr);
		}

		final List<String> solos = ANNE.getPropertyService().getStringList(Props.SOLO_MINING_PASSPHRASES);
		for (int p = 0; p < solos.size(); p++) {
			String passph = solos.get(p);
			AnneAddress ba = ac.getAddressFromPassphrase(passph);
			String nidlongstr = Conversions.getUnsignedString(ba.getSignedLongId());
			this.annode_seeds.put(nidlongstr, passph);
			this.ADISCOVERY.addNidLongstr(nidlongstr);
		}

		final List<String> shares = ANNE.getPropertyService().getStringList(Props.SHARE_MINING_PASSPHRASES);
		for (int p = 0; p < shares.size(); p++) {
			String passph = shares.get(p);
			AnneAddress ba = ac.getAddressFromPassphrase(passph);
			String nidlongstr = Conversions.getUnsignedString(ba.getSignedLongId());
			this.annode_seeds.put(nidlongstr, passph);
			this.ADISCOVERY.addNidLongstr(nidlongstr);
		}

		// Adds this node's own account id with getNodeSecret only when no list already supplied a
		// seed for it.
		if (this.annode_seeds.get(this.getNodeAccountIdStr()) == null) {
			// make sure this node's own seed is in the annode_seeds map
			this.annode_seeds.put(getNodeAccountIdStr(), this.getNodeSecret());
			this.ADISCOVERY.addNidLongstr(getNodeAccountIdStr());
		}

		// The key fields are derived only after the seed map is built, and everything from the Tor
		// key onward depends on them.
		this.nodePrivKeyBytes = ac.getPrivateKey(this.nodeSecret);
		this.nodePrivKey = Convert.toHexString(this.nodePrivKeyBytes);

		this.pubKeyBytes = ac.getPublicKey(this.nodeSecret);
		this.nodePubKey = Convert.toHexString(this.pubKeyBytes);
		
		// --- generate the hypothetical onion address this annode will live.
		String nodenid = this.getNodeAccountIdStr();
		// The Tor public key is converted from this node's public key, and the onion address
		// computed from it is stored in my_p2p_onion.
		this.torPubKey = ctest.Curve25519.montgomeryToEdwards_fix(this.pubKeyBytes,nodenid);
		this.my_p2p_onion = TorHelper.computeOnionFromTorPublicKey(this.torPubKey);
		System.out.println("early calc hypothetical onion:"+this.my_p2p_onion);

		final List<String> manual_sigs = ANNE.getPropertyService().getStringList(Props.DCVERY_SIGS);
		for (int p = 0; p < manual_sigs.size(); p++) {
			final String msig = manual_sigs.get(p);
			// Entries have the form nid:sig, for example "123:ab" gives nid "123" and sig "ab".
			// Any entry that does not split into exactly two parts is skipped.
			final String parts[] = msig.split(":");
			if (parts.length == 2) {
				String nid = parts[0];
				String sig = parts[1];
				this.ADISCOVERY.addSigProof(nid, sig, this.getNodeAccountIdStr()/* me */);
			}
		}

		// Discovery receives the complete seed map so it can fill in proofs for every nid with a
		// known passphrase; it returns the count added.
		int added = this.ADISCOVERY.addMissingSigProofs(this.annode_seeds);
		logger.info("manually added {} sign proofs", added);

		// Runs only after every nid is registered, then loads the swap and cluster data, which
		// comes last in the setup.
		this.ADISCOVERY.loadHomesFromGhostRelons();
		this.ADISCOVERY.ensureUserMapRecords();

		ADFSWAPS.loadDepositAddresses();
		ADFSWAPS.setADFVars();

		GHOST_CLUSTER.preLoadClusters();

		GHOST_CLUSTER.preLoadADTableMaps();

	}
	
	/**
	 * Onion address computed in initialize from the Tor public key; it stays null until then.
	 */
	public String my_p2p_onion = null;
	
	public String getMyOnion() {
		return this.my_p2p_onion;
	}

	/**
	 * Tor-form public key derived in initialize from pubKeyBytes and the node's account id string.
	 */
	private byte[] torPubKey = null;
	
	public byte[] getTorPubKey() {
		return this.torPubKey;
	}

    /*
     * Boots and runs the ANNE node on top of the base network parameters. init2 calls init2a, which
     * checks the configured node account id against the account derived from pubKeyBytes. It then
     * rebuilds the existing graph through bootCleanGraph inside a store transaction and starts the
     * helper services. If there are no relon records, or the node key is bad, it forces the blockchain
     * processor into corrupt mode instead. At runtime, metaBadOut and metaGoodOut count consecutive
     * bad and good exchanges. They drive the internet flag, sync mode and Tor restarts, while torReady
     * and torRebooting reset that state from the Tor side.
     */


	/**
	 * Returns false and logs a warning whenever the given onion differs from my_p2p_onion; there
	 * is no other check.
	 */
	public boolean auditOnion(String onNode) {
		if (!onNode.equals(my_p2p_onion)) {
			logger.warn("MASSIVE PROBLEM!! TOR PUBKEY MISMATCH!");
			return false;
		}
		return true;
	}

	/**
	 * Derives the node account from pubKeyBytes and publishes it on ANNE and the self peer, then
	 * loads node properties and creates antorusMain. The onboarded flag is set only if the account
	 * exists with a non-zero, non-null public key. Any failure clears ANNE.annode_nid and
	 * ANNE.annode_nidlongstr, so other code sees no node id. Example: if anne.nodeAccountId names
	 * account A but the key yields account B, the compare below fails and _bBADSETUP becomes true.
	 */
	private void init2a() {

		AnneCrypto ac = AnneCrypto.getInstance();
		String val = ANNE.getPropertyService().getString(new Prop<String>("anne.nodeAccountId", "defaultValue"));
		logger.info("nodeAccountId (claimed) " + val);

		Long vetAcctid = Conversions.getSignedLong(val);

		// the node account id must match the account derived from pubKeyBytes
		AnneAddress addressX = ac.getAddressFromPublic(pubKeyBytes);
		if (addressX == null) {
			logger.info("accnt id problem, no address from those pubKeyBytes");
			CDEBUG.printf(CDEBUG.RED, "accnt id problem, no address from those pubKeyBytes");
			if (ptrToANNEGUI != null)
				ptrToANNEGUI.setExternalTrouble("bad acct id for annode");
			_bBADSETUP = true;
			ANNE.annode_nidlongstr = null;
			ANNE.annode_nid = null;
		} else {
			// The signed id is kept for lookups; nodeLongStr holds the same id as an unsigned
			// decimal string, the form used in config and on ANNE.annode_nidlongstr.
			nodeAccountId = addressX.getSignedLongId();
			Account nodeAcct = Account.getAccount(nodeAccountId);
			if (nodeAcct != null) {
				if (nodeAcct.hasNonZeroPubKeyBytes() && !nodeAcct.hasNullPubKey())
					bNODEONBOARDED = true;
			}
			nodeLongStr = Conversions.getUnsignedString(nodeAccountId);
			ANNE.annode_nidlongstr = nodeLongStr;
			ANNE.annode_nid = nodeAccountId;
		}

		// Runs in both branches, so a null address and an id mismatch can each set _bBADSETUP; the
		// self peer gets the node id only when they agree.
		if (vetAcctid.longValue() != getNodeAccountId().longValue()) {
			logger.info("accnt id problem, this seed does not produce that nid (node account) " + getNodeAccountId());
			if (ptrToANNEGUI != null)
				ptrToANNEGUI.setExternalTrouble("that seed does not produce that acctId");
			_bBADSETUP = true;

			ANNE.annode_nidlongstr = null;
			ANNE.annode_nid = null;
		} else {
			// we have it correct

			if (Peers.selfPeer != null) {
				Peers.selfPeer.annode_nid = nodeAccountId;
			}

		}

		nodeURI = ANNE.getPropertyService().getString(new Prop<String>("anne.nodeURI", "defaultValue")).trim();
		bDOLOCALNOTIFICATIONS = ANNE.getPropertyService()
				.getBoolean(new Prop<Boolean>("anne.dolocalnotifications", bDOLOCALNOTIFICATIONS));
		_LIMIT_FOR_RELON_OFFSET_ = ANNE.getPropertyService()
				.getInt(new Prop<Integer>("anne.limitForRelonOffset", _LIMIT_FOR_RELON_OFFSET_));
		initlogFlags();

		antorusMain = new ANTORUS();

		// nodeAccountId stays 0 when no address was derived, so this lookup then uses id 0.
		Account ourAccount = Account.getAccount(nodeAccountId);
		if (ourAccount != null) {
			onboard_height = ourAccount.getCreationHeight();
		}

	}
	
	
	/**
	 * Filled in init2 from the SCATLERTS property list, and only on the branch where relons
	 * already have records.
	 */
	public List<String> scatlist = null;
	/**
	 * Created lazily by scatlertIsNew, so scatlertIsNew must run before setScatlertHandled, which
	 * adds to it without a null check.
	 */
	public ArrayList<String> scatlerts_handled = null;
	
	/**
	 * Returns false for a null or empty list; otherwise returns true only if the exact string is
	 * present.
	 */
	public Boolean isApprovedScatlerter(String nidlongstr) {
		
		if(scatlist == null)
			return false;
		
		if(scatlist.size() == 0) {
			return false;
		}
		
		if(scatlist.contains(nidlongstr))
			return true;
		
		return false;
	}
	
	public void setScatlertHandled(String scatlert_id) {
		scatlerts_handled.add(scatlert_id);
	}
	
	/**
	 * Reports any id as new the first time, when it also creates the list. After that an id is new
	 * until setScatlertHandled records it; duplicates are never removed.
	 */
	public Boolean scatlertIsNew(String scatlert_id) {
		if(scatlerts_handled == null) {
			scatlerts_handled = new ArrayList<>();
			return true;
		}
		
		if(scatlerts_handled.contains(scatlert_id) == false) {
			return true;
		}
		
		return false;
	}

	/**
	 * Boot order matters here. init2a must come first because it sets _bBADSETUP and the node id,
	 * and bootCleanGraph needs the existing relon data. Only the branch with existing relon
	 * records finishes a normal boot. Every other path ends with the processor forced into corrupt
	 * mode.
	 */
	@Override
	public void init2() {
		

		init2a();

		Boolean debugThreads = ANNE.getPropertyService().getBoolean(Props.DEBUG_THREADS);
		if (debugThreads) {
			LOCKING_DEBUG.doDEBUG(true);
		}

		AF = new AnneFiles();
		// Auto sync recovery is on only when the stored GUI preference is exactly "YES"; a missing
		// or other value leaves it false.
		String srpref = GUI_PREFS.getPref("autoSyncRecover");
		if (srpref != null) {
			if (srpref.equals("YES"))
				bAUTOSYNCRECOVER = true;
		}

		blocking_pats = new BlockingPats();
		blocking_pats.init();

		System.out.println("root: " + ANTORUS.getRoot());

		// BashInvoker gets its root and PHP path before any boot scripts run. Each name listed in
		// BASH_ALT_TABLES is then run once, in list order.
		BashInvoker.setRoot(ANTORUS.getRoot());
		BashInvoker.setPhpPath(ANNE.getPropertyService().getString(Props.PATH_TO_PHP));

		List<String> bash_tables = ANNE.getPropertyService().getStringList(Props.BASH_ALT_TABLES);
		if (bash_tables.size() > 0) {
			for (int s = 0; s < bash_tables.size(); s++) {
				String bashname = bash_tables.get(s);
				BashInvoker.execBoot(bashname);
			}
		}

		

		// This branch is the only normal boot path; the GUI stays hidden until the processor is
		// put into sync mode below.
		if (DBHelper.relonsHaveRecords()) {
			if (ptrToANNEGUI != null)
				ptrToANNEGUI.hideUntilReady();
			logger.info("(initDefaultGlobalNeurons) brain base memory already present. Wiping -1 relons. Skipping inception load.");
			scatLog("*** A test new scat log, network: "+ANNE.getPropertyService().getString(Props.NETWORK_NAME)+" ***");
			
			
			// Runs before the bad-setup check, so the graph is cleaned even when the key turns out
			// to be wrong. The bad-setup check then logs a config example and returns before
			// mining state, sync mode or the GUI reveal.
			bootCleanGraph();
			if (_bBADSETUP) {
				logger.warn("your annode key is not properly set in your config.  \nexample:");
				logger.warn("anne.nodeSecret = PUTYOURSEEDHERE");
				logger.warn("anne.nodeAccountId = 15999339555780595576");
				ANNE.getBlockchainProcessor().forceANNODEMODECORRUPT();
				return;
			}
			
			
			// mother and BPI are dereferenced without null checks, so both must be assigned before
			// init2 reaches this point.
			mother.processBootBricsAfterBlockchainLoad();
			mother.bootupRAMLoadMiningVars();
			
			numes = new NumesTrophyCache();
			BPI.setSabu();
			System.gc();
			BPI.forceANNODEMODESYNC();
			if (ptrToANNEGUI != null)
				ptrToANNEGUI.showWhenReady();
			
			
			scatlist = ANNE.getPropertyService().getStringList(Props.SCATLERTS);
			
			ANNE_GHOST_BOOTY.seedTrackersWithLast20(ANNE.getHeight());
			GroupMsgHelper.bootupSyncGroups();
			
			
			// Preloading active ANCRON jobs runs on its own thread so boot is not blocked. The
			// list is captured by the lambda and read only there.
			ArrayList<Long> active_ancron_nids = LOCALRELONHELPER.getAllActiveANCRONS();
			if(active_ancron_nids.size() > 0) {
				new Thread(
						()->{
							if(active_ancron_nids != null && active_ancron_nids.size() > 0) {
								ancronLog(active_ancron_nids.size()+" jobs in local relons to preload.");
								ANCRON_OBJ.preloadActiveAncronNids(active_ancron_nids);
							} else {
								ancronLog("no ancrons jobs in local relons to preload.");
							}
						}
						).start();
			}

			// The banner is stored in the field so printGenesis can print it again later.
			ANNE_ASCII_ART = "welcome to...\n\n\n"+
					"                           @@@@@@@@@@@@@@@@@@@@@@@@@@@@,\n"+
					"                      @@@@@@@@@@@@@@&%%&@@@@@@@@@@@@@@@@@@@@.\n"+
					"                    @@@@@@@@@,                        @@@@@@@@@@(\n"+
					"                 @@@@@@@@@                                .@@@@@@@@\n"+
					"               @@@@@@@@             %@@@@@@@@                @@@@@@@\n"+
					"             @@@@@@@@            (@@@@@@@@@@@@@.               @@@@@@&\n"+
					"           #@@@@@@@             @@@@@@@@@@@@@@@@.               @@@@@@/\n"+
					"          @@@@@@@@              @@@@@@@@@@@@@@@@/               /@@@@@@\n"+
					"         @@@@@@@@                @@@@@@@@@@@@@@%                 @@@@@@@ \n"+
					"        @@@@@@@@                    @@@@@@@@@                    @@@@@@@\n"+
					"       @@@@@@@@                                                  @@@@@@@\n"+
					"      @@@@@@@@@                                                  @@@@@@@*\n"+
					"      @@@@@@@@#         @@ @    @&@   @.  @,@  @%  @@@@@@        @@@@@@@@\n"+
					"      @@@@@@@@@        (@  /@   @  @  @.  @  @ @%  @@@(          @@@@@@@@\n"+
					"      @@@@@@@@@@       @    @@  @   @,@.  @   @@%  @@@@@@        @@@@@@@@\n"+
					"       @@@@@@@@@                                                  @@@@@@\n"+
					"        @@@@@@@\n";
			
			System.out.println(ANNE_ASCII_ART);
			// The every-block bash job list is read only on this successful path; on other paths
			// it stays null.
			every_block_bash_jobs = ANNE.getPropertyService().getStringList(Props.EVERY_BLOCK_BASH_JOBS);

			return;
		}

		// ANNE must boot from the oldest blocks
		logger.warn("ANNE GHOST-NET MUST BOOSTRAP FROM ATLEAST BLOCK #xxx the LAST ANNE-NETWORK BLOCK");
		ANNE.getBlockchainProcessor().forceANNODEMODECORRUPT();

	}
	
	
	/**
	 * Both statements use IF NOT EXISTS, so repeated calls are harmless. The schema name is the
	 * only difference between testnet and mainnet.
	 */
	public void ensurePaymentIndexes() {
		logger.info("ensure payment indexes");
		if(ANNE.isTestnet()) {
			Db.useDSLContext(ctx -> {
				 ctx.execute("CREATE INDEX IF NOT EXISTS idx_pay_from_height_desc " + 
				            "ON annedb_testnet.relons_payment (from_nid, height DESC);");
				 ctx.execute("CREATE INDEX IF NOT EXISTS idx_pay_to_height_desc " + 
				            "ON annedb_testnet.relons_payment (to_a, height DESC);");
			});
		} else {
			Db.useDSLContext(ctx -> {
				 ctx.execute("CREATE INDEX IF NOT EXISTS idx_pay_from_height_desc " + 
				            "ON annedb.relons_payment (from_nid, height DESC);");
				 ctx.execute("CREATE INDEX IF NOT EXISTS idx_pay_to_height_desc " + 
				            "ON annedb.relons_payment (to_a, height DESC);");
			});
		}
	}




	/**
	 * Applies a fixed set of neuron edits inside a DSL context, using hard-coded ids and
	 * constants. bootCleanGraph calls it at every boot, after any flush.
	 */
	public void latestBungles() {

		Db.useDSLContext(ctx -> {
			NeuronHelper.changeRELN(-2200820207998948840L, Consts.NID_INST);
			NeuronHelper.changeNTYPE(Consts2.NID_NUMESTONE_FUND, (byte) 1);
			NeuronHelper.changeTO_A(-2200820207998948840L, Consts.NID_INST);
			NeuronHelper.changeBe(Consts2.NID_CHATROOM_GENERAL, Consts2.NID_GROUP_CHAT);
		});

	}
	
	
	/**
	 * The view gives each latest anneid row a RANK over each counter. Ties share a rank and leave
	 * gaps, so did_annex values 10, 10 and 7 rank 1, 1 and 3. swap_volume sums to_s from narr rows
	 * with the fixed from_nid, type 7, a positive height and a non-null reln, grouped by reln.
	 * Users with no such rows get 0, and total_users is the same count on every row.
	 */
	public void ensureAnneRanksView() {
		// Create anne_ranks view if it doesn't exist
		Db.useDSLContext(ctx -> {
			String createViewSQL = 
				"CREATE VIEW IF NOT EXISTS anne_ranks AS " +
				"SELECT " +
				"    a.nid, " +
				"    a.did_annex, " +
				"    RANK() OVER (ORDER BY a.did_annex DESC) as rank_did_annex, " +
				"    a.relons_sponsored, " +
				"    RANK() OVER (ORDER BY a.relons_sponsored DESC) as rank_relons_sponsored, " +
				"    a.sponsored_neurons, " +
				"    RANK() OVER (ORDER BY a.sponsored_neurons DESC) as rank_sponsored_neurons, " +
				"    a.got_annexed, " +
				"    RANK() OVER (ORDER BY a.got_annexed DESC) as rank_got_annexed, " +
				"    a.share_mines, " +
				"    RANK() OVER (ORDER BY a.share_mines DESC) as rank_share_mines, " +
				"    a.blocks_mined, " +
				"    RANK() OVER (ORDER BY a.blocks_mined DESC) as rank_blocks_mined, " +
				"    a.boostybacks_won, " +
				"    RANK() OVER (ORDER BY a.boostybacks_won DESC) as rank_boostybacks_won, " +
				"    a.awv_rep, " +
				"    a.awv_rep_neg, " +
				"    a.awv_role, " +
				"    (SELECT COUNT(*) FROM anneid WHERE latest = true) as total_users, " +
				"    COALESCE(s.swap_volume, 0) as swap_volume, " +
				"    RANK() OVER (ORDER BY COALESCE(s.swap_volume, 0) DESC) as rank_swap_volume " +
				"FROM anneid a " +
				"LEFT JOIN ( " +
				"    SELECT " +
				"        reln as nid, " +
				"        SUM(CAST(to_s AS DECIMAL(19,0))) as swap_volume " +
				"    FROM narr " +
				"    WHERE from_nid = 7770353147211057540 " +
				"        AND type = 7 " +
				"        AND height > 0 " +
				"        AND reln IS NOT NULL " +
				"    GROUP BY reln " +
				") s ON a.nid = s.nid " +
				"WHERE a.latest = true";
			
			ctx.execute(createViewSQL);
			System.out.println("View anne_ranks created (or already exists)");
			return null;
		});
	}
	// if brain base already present
	public void bootCleanGraph() {

		Stores stores = ANNE.getStores();

		try {
			stores.beginTransaction();

			
			long startTime = System.nanoTime();
			int anne_height = ANNE.getHeight();
			
			ensureAnneRanksView();

			ANNE.getGhostM().fixMissingAnndleMappings();
			
			Boolean bFLUSH = BOOTFIX.postInceptionAdds(this);
			
			// When BOOTFIX reports additions, the account table is flushed and committed, and a
			// new transaction opens so the later steps run in their own transaction.
			if(bFLUSH) {
				
				accountService.flushAccountTable();
				stores.commitTransaction();
				stores.endTransaction();
				stores.beginTransaction();
				
			}

			latestBungles();
			

			// Heights above the ghostnet start block turn GHOSTNET_ACTIVE on; nothing here turns it
			// off.
			if (anne_height > ANNE.GHOSTNET_START_BLOCK)
				ANNE.GHOSTNET_ACTIVE = true;
			if (ANNE.getPropertyService().getBoolean(Props.HEAL_METADATA)) {
				System.out.println("Healing metadata.");
				METAHEAL.healAll();
			}
			

			Db.useDSLContext(ctx -> {
				mother.loadBoostyDifficulty(ctx);
			});

			// Mempool relons are deleted and committed before the bootup height is set, because
			// setHeightAtBootup needs that height.
			RollbackHelper.deleteMempoolRelonsAtRestartOrManualPopOff(stores);
			RollbackHelper.fixAmblelons();
			makeLastKnownAnnodeStartRelon();
			stores.commitTransaction();
			// block height will be needed so we have to set it before
			BPI.setHeightAtBootup();

			// The GUI neuron count is refreshed only when a GUI exists and the count was not
			// preloaded.
			if (ptrToANNEGUI != null && bPRELOADEDNIDS_GUICNT == false)
				updateGUINEURONCNT();
			stores.commitTransaction();
			DBHelper.endTime(startTime, 0, "index rebuilder");
		} catch (Exception e) {
			logger.error(e.toString(), e);

		} finally {
			stores.endTransaction();
		}

		return;

	}

	public void printGenesis() {
		System.out.println(ANNE_ASCII_ART);
	}

	/**
	 * Logs the same banner as init2 with an extra INCEPTION line; unlike printGenesis, it goes to
	 * the logger, not stdout.
	 */
	public void printGenesisInception() {

		String incept = "welcome to...\n\n\n" + "                           @@@@@@@@@@@@@@@@@@@@@@@@@@@@,\n"
				+ "                      @@@@@@@@@@@@@@&%%&@@@@@@@@@@@@@@@@@@@@.\n"
				+ "                    @@@@@@@@@,                        @@@@@@@@@@(\n"
				+ "                 @@@@@@@@@                                .@@@@@@@@\n"
				+ "               @@@@@@@@             %@@@@@@@@                @@@@@@@\n"
				+ "             @@@@@@@@            (@@@@@@@@@@@@@.               @@@@@@&\n"
				+ "           #@@@@@@@             @@@@@@@@@@@@@@@@.               @@@@@@/\n"
				+ "          @@@@@@@@              @@@@@@@@@@@@@@@@/               /@@@@@@\n"
				+ "         @@@@@@@@                @@@@@@@@@@@@@@%                 @@@@@@@ \n"
				+ "        @@@@@@@@                    @@@@@@@@@                    @@@@@@@\n"
				+ "       @@@@@@@@                                                  @@@@@@@\n"
				+ "      @@@@@@@@@                                                  @@@@@@@*\n"
				+ "      @@@@@@@@#         @@ @    @&@   @.  @,@  @%  @@@@@@        @@@@@@@@\n"
				+ "      @@@@@@@@@        (@  /@   @  @  @.  @  @ @%  @@@(          @@@@@@@@\n"
				+ "      @@@@@@@@@@       @    @@  @   @,@.  @   @@%  @@@@@@        @@@@@@@@\n"
				+ "       @@@@@@@@@                                                  @@@@@@\n"
				+ "        @@@@@@@\n" + "                            I  N  C  E  P  T  I  O  N";

		logger.info(incept);

	}

	
	/**
	 * The four feature checks below only forward to mother, so they need it to be set.
	 */
	public Boolean isPDNSactive() {
      return mother.isPDNSactive();
	}
	
	
	public Boolean isBOUNTYactive() {
	      return mother.isBOUNTYactive();
	}
	
	
	public Boolean isASDFactive() {
	     return mother.isASDFactive();
	}
	
	public Boolean isANNDLEactive() {
	      return mother.isANNDLEactive();
	}

    /**
     * Runtime internet flag: setInternetOff and metaBadOut clear it, while torReady and
     * metaGoodOut set it again.
     */
    /**
     * Starts true, so metaGoodIn only takes its recovery branch after something else has set this
     * to false.
     */
    private Boolean bRUNTIME_INTERNET_ON = true;

	public Boolean getRuntimeInternetOn() {
		return bRUNTIME_INTERNET_ON;
	}

	public void setInternetOn() {
		bRUNTIME_INTERNET_ON = true;
	}

	public void setInternetOff(String why) {
		logger.warn("setting internet off.  reason: {}", why);
		bRUNTIME_INTERNET_ON = false;
	}

	/**
	 * Consecutive exchange counters; each good resets the bad count and each bad resets the good
	 * count.
	 */
	private final AtomicInteger consecutive_bads = new AtomicInteger(0);
	private final AtomicInteger consecutive_goods = new AtomicInteger(0);
	/**
	 * Guards the Tor reset in metaBadOut so only one thread runs it at a time; other threads that
	 * cross the threshold skip it.
	 */
	private final AtomicBoolean isResettingBads = new AtomicBoolean(false);

	public void resetConsecutiveGoods() {
		consecutive_goods.set(0);
	}
	
	public void resetConsecutiveBads() {
		consecutive_bads.set(0);
	}

	/**
	 * Counts one more bad exchange and zeroes the good streak. On non-mainnet with at most one
	 * peer, it only counts. With more than 3 total peers, exceeding the Tor threshold resets the
	 * count, turns internet off, forces sync mode and restarts Tor. Example: with a threshold of
	 * 10, the 11th consecutive bad triggers this. A smaller excess over the sync threshold, only
	 * while live, just forces sync mode.
	 */
	public void metaBadOut() {
		
		int bads = consecutive_bads.incrementAndGet();
		resetConsecutiveGoods();

		if(ptrToANNEGUI != null) {
			ptrToANNEGUI.updateConBad(bads);
			ptrToANNEGUI.updateConGood(0);
		}
		
		if ((!isMAINNET()) && (Peers.getAllPeers().size() <= 1))
			return;
		
		int live_val_sync_mode_thresh = ANNE.getPropertyService().getInt(Props.BAD_COMS_BEFORE_SYNC_RESET);
		int live_val_tor_thresh = ANNE.getPropertyService().getInt(Props.BAD_COMS_BEFORE_TOR_MODE);

		if (Peers.getTotalPeers() > 3) {
			if (bads > live_val_tor_thresh) {
				logger.info("hit dynamic test of bad coms ("+bads+") > **node.bad_coms_before_tor_reset** ("+live_val_tor_thresh+")");
				// Counters and GUI are reset before Tor restarts, and the finally block releases
				// the guard even if the restart throws.
				if (isResettingBads.compareAndSet(false, true)) {
					try {
						resetConsecutiveBads();
						ANNE.getBlockchainProcessor().reset_last_sse_of_zero_gg();
						if(ptrToANNEGUI != null) {
							ptrToANNEGUI.updateConBad(0);
						}
						this.setInternetOff("consectuvie bads > " + live_val_tor_thresh + " && total peers > 3");
						BPI.forceANNODEMODESYNC();
						if(ptrToANNEGUI != null) {
							this.ptrToANNEGUI.setInternetOff();
						}
						ANNE.restartTor(live_val_tor_thresh + " consecutive bad outs.");
					} finally {
						isResettingBads.set(false);
					}
				}
			} else if (bads > live_val_sync_mode_thresh && ANNE.getBlockchainProcessor().isLive()) {
				logger.info("hit dynamic test of bad coms ("+bads+") > **node.bad_coms_before_sync_mode** ("+live_val_sync_mode_thresh+") while in LIVE (setting to SYNC)");
				ANNE.getBlockchainProcessor().forceANNODEMODESYNC();
			}
		}

	}

	/**
	 * Called when Tor is usable again. It resets the generators and both counters, turns internet
	 * back on in the flag and GUI, and resets sabu on the blockchain processor.
	 */
	public void torReady() {

		bRUNTIME_INTERNET_ON = true;
		ANNE.getBlockchainProcessor().getGI().ResetAllGeneraators("tor is ready again");
		resetConsecutiveBads();
		resetConsecutiveGoods();
		ANNE.getBlockchainProcessor().reset_last_sse_of_zero_gg();
		if(ptrToANNEGUI != null) {
			ptrToANNEGUI.updateConBad(0);
			ptrToANNEGUI.updateConGood(0);
		}
		
		
		this.setInternetOn();
		if(ptrToANNEGUI != null) {
			ptrToANNEGUI.setInternetOn();
		}
		
		BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
		bpi.resetSabu();
	
	}
	
	/**
	 * Only resets the generators and forces sync mode; the counters and internet flag are left to
	 * torReady.
	 */
	public void torRebooting() {
		ANNE.getBlockchainProcessor().getGI().ResetAllGeneraators("tor is ready again");
		BPI.forceANNODEMODESYNC();
	}

	/**
	 * A good exchange clears the bad streak, counts one more good and turns the internet flag back
	 * on if metaBadOut had turned it off.
	 */
	public void metaGoodOut() {

		resetConsecutiveBads();
		ANNE.getBlockchainProcessor().reset_last_sse_of_zero_gg();
		int goods = consecutive_goods.incrementAndGet();

		if(ptrToANNEGUI != null) {
			ptrToANNEGUI.updateConBad(0);
			ptrToANNEGUI.updateConGood(goods);
		}
		if (bRUNTIME_INTERNET_ON == false) {
			logger.info("INTERNET BACK ON via metaGoodOut, we received a good in.");
			bRUNTIME_INTERNET_ON = true;
			if(ptrToANNEGUI != null) {
				ptrToANNEGUI.setInternetOn();
			}
			
			
		}
	}

    /*
     * Network parameters for the node: encryption helpers, GUI notifications and cycle arithmetic,
     * built on NetworkParametersBase. Encryption has two key modes. Methods without a nid use the
     * node's hex private key in nodePrivKey. The *ForNid methods look up a seed per nid through
     * getSeed and return null or "" when none exists. JSON payloads are serialized to strings before
     * encryption, and decryptJSONObj unpacks a hex envelope into decryptToJO, which parses the
     * plaintext back into a JsonObject. Cycle ("moonth") numbers come from block height in 21240-block
     * spans, and getMoonthBURN also records per-cycle statistics through mother on each cycle's first
     * block.
     */


    /**
     * On a good inbound event, clears an offline state: the GUI is told first, then
     * BPI.forceANNODEMODESYNC runs, so BPI must be set whenever the flag can be false. The
     * reset_last_sse_of_zero_gg call runs on every invocation, online or not.
     */
    public void metaGoodIn() {
        if (!bRUNTIME_INTERNET_ON) {
            logger.info("INTERNET BACK ON via metaGoodIn, we received a good in.");
            bRUNTIME_INTERNET_ON = true;
            if (ptrToANNEGUI != null) {
                ptrToANNEGUI.setInternetOn();
            }
            BPI.forceANNODEMODESYNC();
        }
        ANNE.getBlockchainProcessor().reset_last_sse_of_zero_gg();
    }


    /**
     * Forwards to the wallet only when both the GUI instance and its wallet exist; otherwise the
     * event is dropped without logging.
     */
    public void inbound_mempool_paymentTX(Long from_nid, Long to_a, Long annies) {
        if (ANNEGUI.getInstance() != null && ANNEGUI.getInstance().getWallet() != null) {
            ANNEGUI.getInstance().getWallet().inbound_mempool_paymentTX(from_nid, to_a, annies);
        }
    }

    public void inbound_confirmed_neuron_identity_neuron(Long from_nid) {
        if (ANNEGUI.getInstance() != null && ANNEGUI.getInstance().getWallet() != null) {
            ANNEGUI.getInstance().getWallet().inbound_confirmed_neuron_identity_neuron(from_nid);
        }
    }


    public Long getNodeAccountId() {
        return nodeAccountId;
    }

    /**
     * Lazily reads property anne.nodeAccountId, with "defaultValue" as the fallback, and caches
     * the result in nodeLongStr for later calls.
     */
    public String getNodeAccountIdStr() {

        if (nodeLongStr == "") {
            nodeLongStr = ANNE.getPropertyService().getString(new Prop<>("anne.nodeAccountId", "defaultValue"));
        }
        return nodeLongStr;
    }
    public String getNodePubKey() {
        return nodePubKey;
    }

    /**
     * Decrypts with the node's own private key against the sender's public key. Any decryption
     * failure is swallowed and reported as "", so callers cannot tell failure from an empty
     * plaintext.
     */
    public String decryptByteArr(byte[] msg, byte[] nonce, byte[] pubKey) throws ParameterException {

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        AnneCrypto bc = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msg, nonce, true);

        try {
            return Convert.toString(bc.decryptMessage(bem, pkBytes, pubKey));
        }
        catch(Exception e) {
            return "";
        }
    }

    /**
     * Same as the node-key variant, but the private side comes from the seed of the given nid; a
     * missing or empty seed short-circuits to "" before any crypto runs.
     */
    public String decryptByteArr(String nidlongstrforseed, byte[] msg, byte[] nonce, byte[] pubKeySender) throws ParameterException {

        String seed = getSeed(nidlongstrforseed);
        if ((seed == null)||(seed.length() == 0)) {
            return "";
        }

        AnneCrypto ac = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msg, nonce, true);

        try {
            byte[] decryptedBytes = ac.decryptMessage(bem, seed, pubKeySender);

            return Convert.toString(decryptedBytes);
        }
        catch(Exception e) {
            return "";
        }
    }

    //nidlongstrforseed is the sender's nid whose seed is used for encryption
    public EncryptedMessage encryptByteDataForNid(String nidlongstrforseed, byte[] data, byte[] pubKeyBytes) {

        try {

            return encryptBytesForNid(nidlongstrforseed, data, pubKeyBytes);
        }
        catch(Exception e) {

            logger.error("Failed to encrypt byte data for nid: {}", nidlongstrforseed, e);
            return null;
        }
    }

    /**
     * The payload is Base64-encoded first so arbitrary bytes survive the text-message API;
     * decryptBytesForNid undoes this after decryption. Compression is on.
     */
    public EncryptedMessage encryptBytesForNid(String fromnidlongstr, byte[] data, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        String stringToEncrypt = Base64.getEncoder().encodeToString(data);
        AnneCrypto bc = AnneCrypto.getInstance();
        boolean compress = true;
        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, compress);    
    }

    /**
     * Pairs with encryptBytesForNid: the recipient's seed decrypts, and the sender's public key is
     * taken from the account resolved from fromnidlongstr. Because decryptByteArr reports failure
     * as "", a failed decryption reaches Base64 decoding as an empty string.
     */
    public byte[] decryptBytesForNid(String tonidlongstr, String fromnidlongstr, EncryptedMessage em) throws ParameterException {

        Long from_nid = Conversions.getSignedLong(fromnidlongstr);
        Account senderAcct = Account.getAccount(from_nid);

        String decryptedString = decryptByteArr(tonidlongstr, em.getData(), em.getNonce(), senderAcct.getPublicKey());

        if (decryptedString == null) {
            return null;
        }

        return Base64.getDecoder().decode(decryptedString);
    }

    /**
     * Serializes the object with encodeJsonObject and encrypts it under the seed of
     * nidlongstrforseed; an IOException yields null.
     */
    public EncryptedMessage encryptJSONObjForNid(String nidlongstrforseed, JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptStringForNid(nidlongstrforseed, strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Serializes the object the same way as for encryption and hands the string to signForNid with
     * the nid whose key signs it; an IOException yields null.
     */
    public String signJSONObjForNid(String nidlongstrforseed, JsonObject jo) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return signForNid(strToEncrypt,nidlongstrforseed);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Serializes the object and routes it through encryptStringForNid, the seed-based path with
     * compression on.
     */
    public EncryptedMessage encryptJSONObjForNid_JAVA_to_JS(String nidlongstrforseed, JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptStringForNid(nidlongstrforseed, strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

           return null;
       }
    }

    /**
     * Seed-based encryption with compression switched off, unlike encryptStringForNid, which
     * passes true.
     */
    public EncryptedMessage encryptStringForNid_JAVA_to_JS(String fromnidlongstr,String stringToEncrypt, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();
        Boolean this_compress_must_be_false = false;

        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, this_compress_must_be_false);
    }

    /**
     * Expects hex strings under data_string, nonce_string and from_pubkey, and the recipient nid
     * under encrypted_for_nid. Any missing required key returns null before decryption.
     * encrypted_by_nid is optional and only appears in the log lines.
     */
    public JsonObject decryptJSONObj(JsonObject encrypted) {

    	if (encrypted == null) {
    		System.out.println("decryptJSON0bj: encrypted is null");

    		logger.warn("encrypted jsonObject is null");
    		return null;
    	}

        String data_string = null;
    	if (encrypted.get("data_string") == null) {
    		System.out.println("decryptJSON0bj: missing data_string");

    		logger.warn("decryptJSON0bj: missing data_string");
    		return null;
    	}
        data_string = encrypted.get("data_string").getAsString();

        String nonce_string = null;
    	if (encrypted.get("nonce_string") == null) {
    		System.out.println("decryptJSON0bj: missing nonce_string");

    		logger.warn("decryptJSON0bj: missing nonce_string");
    		return null;
    	}
        nonce_string = encrypted.get("nonce_string").getAsString();

        String from_pubkey = null;
    	if (encrypted.get("from_pubkey") == null) {
    		System.out.println("decryptJSON0bj: from_pubkey");


    		System.out.println("decryptJSON0bj: missing nonce_string");

    		logger.warn("decryptJSON0bj: missing from_pubkey");
    		return null;
    	}
        from_pubkey = encrypted.get("from_pubkey").getAsString();

        String encrypted_for_nidlonstr = null;
    	if (encrypted.get("encrypted_for_nid") == null) {
    		System.out.println("decryptJSON0bj: missing encrypted_for_nid");

    		logger.warn("decryptJSON0bj: encrypted_for_nid");
    		return null;
    	}
        encrypted_for_nidlonstr = encrypted.get("encrypted_for_nid").getAsString();


        String encrypted_by_nidlonstr = null;
    	if (encrypted.get("encrypted_by_nid") != null) {
            encrypted_by_nidlonstr = encrypted.get("encrypted_by_nid").getAsString();
    	}


    	System.out.println("Decrypting for: "+encrypted_for_nidlonstr+" from: "+encrypted_by_nidlonstr);


        logger.info("Decrypting for: "+encrypted_for_nidlonstr+" from: "+encrypted_by_nidlonstr);


		return decryptToJO( data_string,  nonce_string,  from_pubkey,  encrypted_for_nidlonstr );
    }

    /**
     * Hex decoding happens before the try blocks, so an exception there propagates to the caller.
     * Inside, a missing seed returns null. The inner catch covers decryption and JSON parsing, and
     * the outer one covers seed lookup.
     */
    public JsonObject decryptToJO(String data_string, String nonce_string, String from_pubkey, String encrypted_for_nidlonstr) {

    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

    byte[] fromPubKeyByteArr = Convert.parseHexString(from_pubkey);
    logger.info("(decryptToJO) fromPubKey {} encrypted for nid {}", from_pubkey, encrypted_for_nidlonstr);

    byte[] msgByteArr = Convert.parseHexString(data_string);
    byte[] nonceByteArr = Convert.parseHexString(nonce_string);


    try {
        String seed = npab.getSeed(encrypted_for_nidlonstr);

        if ((seed == null)||(seed.length() == 0)) {

            System.out.println("(decryptToJO) !!! decryptToJ0: No seed found for " + encrypted_for_nidlonstr);
            logger.warn("!!! decryptToJ0: No seed found for {}", encrypted_for_nidlonstr);
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();

        EncryptedMessage bem = new EncryptedMessage(msgByteArr, nonceByteArr, true);

        try {

            // decryptMessage takes the recipient's seed and the sender's public key, the reverse
            // roles of encryptStringForNid.
            byte[] decryptedBytes = bc.decryptMessage(bem, seed, fromPubKeyByteArr);
            String decrypted = Convert.toString(decryptedBytes);

            // more general json parser (not constructor-based)
            JsonElement je = JsonParser.parseString(decrypted);
            
            // Check if it's actually a JSON object
            if (je.isJsonObject()) {
                JsonObject result = je.getAsJsonObject();

                System.out.println("(decryptToJO) Successfully decrypted JSON object");
                logger.info("(decryptToJO) Successfully decrypted JSON object");
                return result;
            } 
            else if (je.isJsonArray()) {
                System.out.println("(decryptToJO) Warning: Decrypted data is a JSON array, not object");
                // Return a wrapper object
                JsonObject wrapper = new JsonObject();
                wrapper.add("data", je.getAsJsonArray());
                return wrapper;
            } 
            else {
                // A primitive is stored as a string under "value", e.g. plaintext 42 becomes
                // {"value":"42"}; a JSON null yields an empty object.
                System.out.println("(decryptToJO) Warning: Decrypted data is primitive: " + je.toString());
                JsonObject wrapper = new JsonObject();
                if (je.isJsonPrimitive()) {
                    wrapper.addProperty("value", je.getAsString());

                }
                return wrapper;
            }
            
        }
        catch(Exception e) {

            System.out.println("(decryptToJO) Decryption failed: " + e.getMessage());

            logger.warn("(decryptToJO) Decryption failed {}" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    catch(Exception e) {

        System.out.println("(decryptToJO) Error in decryptJSON0bj: " + e.getMessage());

        logger.warn("(decryptToJO) Error in decryptJSON0bj {}" + e.getMessage());
        e.printStackTrace();
        return null;
    }
}

    /**
     * Serializes the object and encrypts it with the node's private key via encryptString,
     * compression on; an IOException prints its stack trace and yields null.
     */
    public EncryptedMessage encryptJSONObj(JsonObject jo, byte[] pubKeyBytes) {

        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptString(strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {

            e.printStackTrace();
           return null;
       }
    }

    /**
     * Serializes the object and encrypts it through encryptString, the node-key path with
     * compression on.
     */
    public EncryptedMessage encryptJSONObj_JAVA_to_JS(JsonObject jo, byte[] pubKeyBytes) {


        try {
            String strToEncrypt = encodeJsonObject(jo);
            return encryptString(strToEncrypt, pubKeyBytes);
        }
       catch(IOException e) {
            e.printStackTrace();
            return null;
       }
    }


    /**
     * Node-key encryption with compression off, the counterpart of encryptString.
     */
    public EncryptedMessage encryptString_JAVA_to_JS(String stringToEncrypt, byte[] pubKeyBytes) {

        AnneCrypto bc = AnneCrypto.getInstance();

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        Boolean this_compress_must_be_false = false;

        return bc.encryptTextMessage(stringToEncrypt, pkBytes, pubKeyBytes, this_compress_must_be_false);
    }

    /**
     * Serializes with Gson's toString, then round-trips the text through UTF-8 bytes.
     */
    public static String encodeJsonObject(JsonObject jsonObject) throws IOException
    {
        byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return new String(bytes);
    }


    public EncryptedMessage encryptString(String stringToEncrypt, byte[] pubKeyBytes) {

        AnneCrypto bc = AnneCrypto.getInstance();

        String pk = nodePrivKey;

        byte[] pkBytes = Convert.parseHexString(pk);
        Boolean compress = true;

        return bc.encryptTextMessage(stringToEncrypt, pkBytes, pubKeyBytes, compress);
    }

    public EncryptedMessage encryptStringForNid(String fromnidlongstr,String stringToEncrypt, byte[] pubKeyBytes) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();
        Boolean compress = true;

        return bc.encryptTextMessage(stringToEncrypt, seed, pubKeyBytes, compress);
    }

    /**
     * Derives the public key from the nid's seed and returns it as hex, or null when the nid has
     * no seed.
     */
    public String getPubKeyHexFor(String fromnidlongstr) {

        String seed = getSeed(fromnidlongstr);
        if ((seed == null)||(seed.length() == 0)) {
            return null;
        }

        AnneCrypto bc = AnneCrypto.getInstance();

        byte[] pubkey = bc.getPublicKey(seed);
        return Convert.toHexString(pubkey);
    }

    /**
     * Delegates to mother, which must already be set; it starts as null.
     */
    public Boolean isRedlistedIP(String IP) {

        return mother.isRedlistedIPS(IP);
    }

    @Override
    public void unconfirmedTransactionRemoved(Transaction transaction) {

    }

    @Override
    public void transactionApplied(Transaction transaction) {

    }

    public int getMoonth() {

        int height = ANNE.getBlockchain().getHeight();
        return getMoonth(height);
    }

    /**
     * Integer division already truncates, so floor does not change the value. Height 1 gives
     * 0/21240+1 = 1, height 21240 gives 21239/21240+1 = 1, and height 21241 gives 21240/21240+1 =
     * 2. Height 0 also lands in cycle 1, because -1/21240 truncates toward zero.
     */
    public int getMoonth(int height) {

        Integer blocks_per_cycle = 21240;

        return (int)Math.floor((height-1) / blocks_per_cycle) + 1; //so first cycle is cycle 1
    }

    /**
     * Tests the cycle number, not the height, for divisibility by 276120; moonth 1 returns false,
     * and only cycles that are exact multiples of 276120 return true.
     */
    public Boolean superCycleBlock(int height) {

        int brc = getMoonth(height);

        if (brc % (276120) == 0) {

            return true;
        }
        return false;
    }

    /**
     * Adds grouping separators using the default locale, e.g. 1234567 becomes "1,234,567" in an
     * English locale.
     */
    public String pnum(long num) {

        return String.format("%,d", num);
    }

    /**
     * Resolves the Account from a nid string at construction time and pairs it with an annies
     * amount.
     */
    class hits {

        Account acct;
        long annies;
        hits(String nidlongstr, long annies) {

            long nid = Conversions.getSignedLong(nidlongstr);
            acct = Account.getAccount(nid);
            this.annies = annies;
        }
    }

    /**
     * Computes the same cycle number as getMoonth(int), and on a cycle's first block also writes
     * per-cycle statistics. For example, heights 1 and 21241 both satisfy (height-1) % 21240 == 0.
     */
    public int getMoonthBURN(DSLContext ctx, int height) {

        Integer blocks_per_cycle = 21240;

        int moonthCycle = (int)Math.floor((height-1) / blocks_per_cycle) + 1; //so first cycle is cycle 1

        // first block of a new moonth: record counts and refresh the multiplier
        if ((height-1) % blocks_per_cycle == 0) {

            int countNeurons = DBHelper.countNeurons();
            int countRelons = DBHelper.countRelons();

            // Runs before makeMoonthTracker, so the getUBAs value written to the tracker row
            // reflects the previous block, height-1.
            mother.setUniqueSMBAs(height-1);

            //1. make row in moonth-tracker
            DBHelperInternal.makeMoonthTracker(ctx, moonthCycle, countNeurons,countRelons, mother.getUBAs());

            //2. reset the multiplier from BAS_RAM
            mother.setMultiplierFromBAS_RAM();
        }
        return moonthCycle;
    }

	/**
	 * Pairs a winning miner nid with the annies it was paid for the block, carried through the
	 * nume tier lists into NumeMakerQueue.
	 */
	class winner_annies {
		long wnid;
		long annies;
		/**
		 * The Long arguments are unboxed into primitive fields, so a null argument throws
		 * NullPointerException.
		 */
		winner_annies(  Long winner_nid, Long annies_won) {
			this.wnid = winner_nid;
			this.annies = annies_won;
		}		
	}
	
	/**
	 * Miners already given, or found holding, a share mining nume. It lives as long as this
	 * object, grows across blocks and is consulted only while the share-mining fix is active, to
	 * keep those miners out of later nume draws.
	 */
	private ArrayList<Long> miners_with_numes = new ArrayList<Long>();

    /*
     * Supplies the anne chain's network parameters on top of NetworkParametersBase. It classifies anne
     * transactions as ender, maker or fromception, names their types and registers the self relon and
     * child relon subtype handlers. The reward path pays the forger the solo reward plus fees, then
     * pays up to seven share miners named on the block, with a cut to a distinct submitting annode
     * taken from the share mining fund. After the share-mining fix height it also matches miner nid
     * digits against the block id and queues numes for winners, remembering them in miners_with_numes
     * across blocks.
     */


	
    
	/**
	 * Returns true for a generic child relon (subtype 0) whose reln is NID_FREEZE, and for subtype
	 * 18 of the AnnexNeuronTx type; every other pair gives false. T's attachment is read only in
	 * the child relon case.
	 */
	public Boolean isEnder(Transaction T, byte type, byte sub_type) {
					
		if (type == ChildRelonTx.ANNE_TYPE.getType() && sub_type == 0) {
			// The cast assumes child relon subtype 0 always carries a ChildRelonAttachment; any
			// other attachment would throw ClassCastException.
			ChildRelonAttachment cr =  (ChildRelonAttachment)T.getAttachment();
			
			if(cr.getReln()==Consts.NID_FREEZE.longValue()) {
				return true;
			}
		}
		else if (
		   type == AnnexNeuronTx.ANNE_TYPE.getType() && sub_type == 18)
		{
			return true;
		}
		return false;
	}
	/**
	 * Decides from the attachment's own transaction type, not TX.getType(). A self relon
	 * attachment answers true exactly when its reln passes Consts2.isRace, whatever the subtype,
	 * so isFromceptionTX is never reached for it. All other types fall through to isFromceptionTX
	 * with the transaction's type and subtype.
	 */
	public Boolean isMaker(Transaction TX) {
		
		Attachment attachment = TX.getAttachment();
		
		if(attachment.getTransactionType().getType()==SelfRelonTx.ANNE_TYPE.getType()) {
			SelfRelonAttachment selfRelon =  (SelfRelonAttachment)attachment;
			
			if(Consts2.isRace(selfRelon.getReln())==false) {
				return false;
			}			
			return true;
		}
		
		return isFromceptionTX(TX.getType().getType(), TX.getType().getSubtype(), TX);
	}
	/**
	 * True for self relon subtypes 1 and 3, for self relon subtype 0 whose reln passes
	 * Consts2.isRace, and for child relon subtypes 3 and 7. Anything else is false, including
	 * other subtypes of these two types. TX is only read for self relon subtype 0.
	 */
	public Boolean isFromceptionTX(byte type, byte subtype, Transaction TX) {
		if(type==SelfRelonTx.ANNE_TYPE.getType()) {											
			if (subtype==3) {
				return true;
			} 						
			else if (subtype==1) {
				return true;
			}					
			if (subtype==0) {									
				Attachment attachment = TX.getAttachment();			
				SelfRelonAttachment selfRelon =  (SelfRelonAttachment)attachment;
				
				if(Consts2.isRace(selfRelon.getReln())) {
					return true;
				}
			}
		}
		else if(type==ChildRelonTx.ANNE_TYPE.getType()) {						
			
			if (subtype==3) {
				return true;
			} 									
			else if (subtype==7) {
				return true;
			}									
		}
		return false;
	}
	/**
	 * Display label for the four transaction types the chain uses; any other type byte gives
	 * "unknown".
	 */
	public String getTxTypeName(byte type) {
		if (type == TransactionType.TYPE_ANNE_SELF_RELON.getType()) {
			return "self relon";
		} else if (type ==TransactionType.TYPE_ANNE_CHILD_RELON.getType()) {
			return "child relon";
		} else if (type ==TransactionType.TYPE_PAYMENT.getType()) {
			return "payment";
		} else if (type ==TransactionType.TYPE_MESSAGING.getType()) {
			return "messaging";
		}
		
		return "unknown";
	}
	/**
	 * Labels are keyed on the same subtype numbers registered in adjustTransactionTypes, so a new
	 * subtype needs an entry in both places to get a name. Unlisted subtypes, and subtypes of
	 * unlisted types, fall through to "unknown"; self relon subtype 2, for example, has no entry.
	 */
	public String getTxSubTypeName(byte type, byte subtype) {
		
		if (type == TransactionType.TYPE_ANNE_SELF_RELON.getType()) {
			if(subtype==(byte)0) {
				return "self relon generic";
			}
			else if(subtype==(byte)1) {
				return "global neuron request";
			}
			else if(subtype==(byte)3) {
				return "keyless class request";
			}
			else if(subtype==(byte)4) {
				return "anjucator invite";
			}
			else if(subtype==(byte)5) {
				return "bounty claim";
			}
			else if(subtype==(byte)6) {
				return "vote call";
			}
			else if(subtype==(byte)9) {
				return "asdf trigger";
			}
			else if(subtype==(byte)16) {
				return "ghost coupon onboarder";
			}
			else if(subtype==(byte)15) {
				return "ghost miner onboarder";
			}
			else if(subtype==(byte)17) {
				return "ghsot coupon maker";
			}
			else if(subtype==(byte)18) {
				return "annex neuron";
			}
			
		} else if (type ==TransactionType.TYPE_ANNE_CHILD_RELON.getType()) {
			if(subtype==(byte)0) {
				return "child relon generic";
			}
			else if(subtype==(byte)3) {
				return "make global location";
			}
			else if(subtype==(byte)7) {
				return "boosties";
			}
			else if(subtype==(byte)18) {
				return "asdf make yes/no risk";
			}
			else if(subtype==(byte)19) {
				return "asdf take yes/no risk";
			}
			else if(subtype==(byte)8) {
				return "pdn response";
			}
			else if(subtype==(byte)9) {
				return "pdn reveal";
			}
			else if(subtype==(byte)10) {
				return "anjucator invite";
			}
			else if(subtype==(byte)12) {
				return "asdf trigger";
			}
			else if(subtype==(byte)13) {
				return "anndle edit";
			}
			else if(subtype==(byte)14) {
				return "subanndle";
			}
			else if(subtype==(byte)17) {
				return "merge request";
			}
		} else if (type ==TransactionType.TYPE_PAYMENT.getType()) {
			if(subtype==(byte)0) {
				return "ordinary payment";
			}
		} else if (type ==TransactionType.TYPE_MESSAGING.getType()) {
			if(subtype==(byte)0) {
				return "arbitrary message";
			}
		}

		return "unknown";
	}
	
	/**
	 * Pays the forger, then each share miner, then awards numes, with all amounts scaled by
	 * mother's multiplier. Example with multiplier 2 and base share 500: the share after the
	 * multiplier is 1000 and the annode cut floors 70.0 to 70. A miner with a distinct annode then
	 * gets 930 and the annode 70 from the share mining fund, while a miner without one gets 1000.
	 * The solo reward is multiplier times base solo, paid with the block's total fees to
	 * rewardAccount.
	 */
	@Override
	public void getBlockRewardDistribution_GHOSTNET(Account rewardAccount, int height, Block block) {
		long rewardFeesANNIES = block.getTotalFeeANNIES();
	    
	    int current_multiplier = mother.getMultiplier();
	    
	    int base_solo_reward_annies = mother.base_solo_reward_annies;
	    
	    long __final_solo_annies__ = current_multiplier * base_solo_reward_annies;
	       	    
	    int base_share_reward_annies = mother.base_share_reward_annies;
	    
	    int base_share_reward_annies_after_m = ( current_multiplier * base_share_reward_annies);
	    
	    // the submitting annode's cut is 7% of the share reward
	    int __final_ba_cut__ = (int)Math.floor(Math.floor((double)base_share_reward_annies_after_m * 0.07));
	    
	    long __final_share_less_ba__ = base_share_reward_annies_after_m - __final_ba_cut__; 
	    long __final_share_no_ba__ = base_share_reward_annies_after_m;

	    // The forger is paid solo reward plus fees before any share miner is paid.
	    InternalPayment.doBlockRewardAndFees_GHOSTNET(block.getHeight(), accountsServiceCopy, rewardAccount,__final_solo_annies__,rewardFeesANNIES);
	    	    
	    // The block's string id is the text searched for each miner's trailing nid digits in the
	    // nume draw below.
	    String blockidstr = block.getStringId();
	    
	    // Tier lists for nume winners, from a six-digit match down to a three-digit match; each
	    // miner lands in at most one.
	    ArrayList<winner_annies> full_winners = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_bigs = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_mids = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_minis = new ArrayList<winner_annies>();
	    
	    // Filled only when the fix is active, so before the fix height no miner reaches the nume
	    // draw and no numes are made.
	    ArrayList<Long> miner_nids = new ArrayList<Long>();
	    // Records what each miner was paid so the nume stage can pass that amount to
	    // NumeMakerQueue; a miner named in two slots keeps the later amount.
	    HashMap<Long, Long> annies_won_map = new HashMap<Long, Long>();
	    	    
	    Boolean bSM_FIX = THEFIXER.isFix(height, THEFIXER.SHARE_MINING_NUMES);
	    
	    // Walks share miner slots 1 to 7 in order and stops at the first empty slot, so a miner in
	    // slot 3 is ignored if slot 2 is null.
	    for(int i=1;i<=7;i++) {
	    	Long smi = null;
	    	Long smi_ba = null;
	    	
	    	if(i==1) {
	    		smi = block.sm1nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm1_ba_nid;
	    	}
	    	else if(i==2) {
	    		smi = block.sm2nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm2_ba_nid;
	    	}
	    	else if(i==3) {
	    		smi = block.sm3nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm3_ba_nid;
	    	}
	    	else if(i==4) {
	    		smi = block.sm4nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm4_ba_nid;
	    	}
	    	else if(i==5) {
	    		smi = block.sm5nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm5_ba_nid;
	    	}
	    	else if(i==6) {
	    		smi = block.sm6nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm6_ba_nid;
	    	}
	    	else if(i==7) {
	    		smi = block.sm7nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm7_ba_nid;
	    	}
	    	    	
	    	Long annies_won = 0L;
	    	
	    	if(smi!=null) {
	    		
	    		Account smacct = accountsServiceCopy.getOrAddAccount(smi);

	    		// The annode cut is split off only when an annode nid is present and differs from
	    		// the miner; a miner that submitted through itself gets the whole share.
	    		if (smi_ba != null && smi_ba.equals(smi)==false ) {
		    		// pay the miner
		    		// pay the annode
		    		annies_won =  __final_share_less_ba__;
		    		annies_won_map.put(smi, annies_won);
		    		
		    		// nidOnThisAnnode selects which of the two share reward payment calls is used;
		    		// the amount passed is the same either way.
		    		if(nidOnThisAnnode(smi)) {
				    	InternalPayment.doBlockShareReward2_GHOSTNET(height,i, accountsServiceCopy, smacct, smi_ba, annies_won);
		    		}
		    		else {
				    	InternalPayment.doBlockShareReward_GHOSTNET(height,i, accountsServiceCopy, smacct, smi_ba, annies_won);
		    		}
		    		
		    		// send annode the base annode amount
		    		paySubmittingAnnode_GHOSTNET(smi_ba,(long) __final_ba_cut__);
		    	}
		    	
		    	else {
		    		annies_won =  __final_share_no_ba__;
		    		annies_won_map.put(smi, annies_won);

		    		if(nidOnThisAnnode(smi)) {
				    	InternalPayment.doBlockShareReward2_GHOSTNET(height,i, accountsServiceCopy, smacct, null, annies_won);
		    		}
		    		else {
				    	InternalPayment.doBlockShareReward_GHOSTNET(height,i, accountsServiceCopy, smacct, null, annies_won);
		    		}
		    	}
		    	
			    // Miners already in miners_with_numes from earlier blocks are kept out of this
			    // block's draw.
			    if(bSM_FIX) {			    	
			    	if(miners_with_numes.contains(smi)==false)
			    		miner_nids.add(smi);
			    }
	    	}
	    }
	    
	    Set<Long> prev_winner_results = null;
	    
	    // The query returns each FROM_NID once, because of groupBy. It draws from rows with the
	    // fixed BE and RELN values whose TO_A is one of this block's miners and whose FROM_NID
	    // also has a row with the second RELN value.
	    if(bSM_FIX) {
	    	// miners that already hold a share mining nume
	    	prev_winner_results = Db.useDSLContext(ctx -> {

	    	    Narr b1 = Narr.NARR.as("b1");
	    	    Narr b2 = Narr.NARR.as("b2");
	
	    	    return ctx.select(b1.FROM_NID)
	    	         .from(b1)
	    	         .where(b1.BE.eq(Long.valueOf(7777777777000000023L)))
	    	         .and(b1.RELN.eq(Long.valueOf(7777573229173770374L)))
	    	         .and(b1.TO_A.in(miner_nids))
	    	         .andExists(ctx.selectOne()
	    	                       .from(b2)
	    	                       .where(b2.FROM_NID.eq(b1.FROM_NID))
	    	                       .and(b2.RELN.eq(Long.valueOf(7777777777000000180L))))
	    	         .groupBy(b1.FROM_NID)
	    	         .fetchSet(b1.FROM_NID);
	    	});	    	
	    }
	    
	    for(Long smi : miner_nids) {
	    	
	    	if(smi==null) {
	    		logger.warn("null in smi:result loop, SHOULD NEVER SEE THIS!!!");
	    		continue;
	    	}

	    	
	    	// A miner found in the query result gets no nume now and is remembered so later blocks
	    	// drop it at the earlier filter.
	    	if(bSM_FIX && prev_winner_results!=null) {
	    		
	    		if( prev_winner_results.contains(smi) ) {
	    			miners_with_numes.add(smi);
	    			continue;
	    		}
	    	}
	    	
	    	// The tickets are the last six, five, four and three digits of the miner's unsigned
	    	// decimal nid, each searched for anywhere in the block id string.
	    	String sm_nidlongstr = Conversions.getUnsignedString(smi);
	    			    	
	       	Long annies_won2 = annies_won_map.get(smi);
	       	
	    	String ticket6 = sm_nidlongstr.substring(sm_nidlongstr.length()-6);
	    	int m6index = blockidstr.indexOf(ticket6);

	    	String ticket5 = sm_nidlongstr.substring(sm_nidlongstr.length()-5);
	    	int m5index = blockidstr.indexOf(ticket5);
	    	
	    	String ticket4 = sm_nidlongstr.substring(sm_nidlongstr.length()-4);
	    	int m4index = blockidstr.indexOf(ticket4);

	    	String ticket3 = sm_nidlongstr.substring(sm_nidlongstr.length()-3);
	    	int m3index = blockidstr.indexOf(ticket3);
	    			    	
	    	// A six-digit match implies a five-digit match, so this test admits every miner with
	    	// at least a three-digit match. The chain below then files it under its longest match.
	    	// Example: a nid ending 123456, with a block id containing 3456 but not 23456, goes to
	    	// partial_mids.
	    	if ( (m5index!=-1) | (m5index!=-1) | (m4index!=-1) | (m3index!=-1) ) {
		    	if(m6index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		full_winners.add(new winner_annies(smi,annies_won2));		    		
		    	}
		    	else if(m5index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		partial_bigs.add(new winner_annies(smi,annies_won2));
		    		
		    	}
		    	else if(m4index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		partial_mids.add(new winner_annies(smi,annies_won2));
		    		
		    	}	    	
				else if(m3index>-1 ) {
					System.out.println("WE HAVE A MINING NUME WINNER!!");
					partial_minis.add(new winner_annies(smi,annies_won2));
				}
		    	// Under the fix, every matching miner is remembered and excluded from future
		    	// draws, whatever its tier.
		    	if(bSM_FIX)
		    		miners_with_numes.add(smi);
	    	}

	    }

	    // Logging goes through the instance returned by getInstance(), which need not be this
	    // object.
	    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

	    // Tiers are processed full, big, mid, mini; within a tier the 1-based counter and the tier
	    // size are passed to each NumeMakerQueue.
	    if(full_winners.size()>0) {
	    	int fwins = full_winners.size();
	    	
	    	npab.numinerLog("(NEWMINE) full winners:"+fwins);
	    	  	    	
	    	int full_cnt=0;
	    	
	    	for (winner_annies winner : full_winners) {
	    		
	    		full_cnt++;
	    		
		    	// Seeded from the winner nid and height, so the same miner at the same height
		    	// always yields the same id.
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) FULL:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket6 = winner_nid_ticket.substring(winner_nid_ticket.length()-6);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "FULL Nume", Consts.NID_NUMINER_FULL_WINNER, ticket6, full_cnt,full_winners.size(),height,winner.annies);

	        	// Each nume is made in its own Db.useDSLContext call, one per winner.
	        	Db.useDSLContext(ctx -> {
	            	nq.makeNidBasedNume(ctx);           	
	            });
	    	}	    	
	    }
    	
	    if(partial_bigs.size()>0) {
	    	int bigwins = partial_bigs.size();
	    	
	    	npab.numinerLog("(NEWMINE) big winners:"+bigwins);
	    	  	    	
	    	int big_cnt=0;
	    	
	    	for (winner_annies winner : partial_bigs) {
	        		    		
	    		big_cnt++;
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) BIG:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket5 = winner_nid_ticket.substring(winner_nid_ticket.length()-5);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "Big Nume", Consts.NID_NUMINER_PARTIAL_BIG_SHARE, ticket5, big_cnt,partial_bigs.size(),height,winner.annies);

	        	Db.useDSLContext(ctx -> {
	        		nq.makeNidBasedNume(ctx);
	        	});
	    	}	    	
	    }
	    
	    if(partial_mids.size()>0) {

	    	int midwins = partial_mids.size();
	    	
	    	npab.numinerLog("(NEWMINE) mids winners:"+midwins);
	    	  	    	
	    	int mid_cnt=0;
	    	
	    	for (winner_annies winner : partial_mids) {
	        	
	    		mid_cnt++;
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) MID:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket4 = winner_nid_ticket.substring(winner_nid_ticket.length()-4);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "MID Nume", Consts.NID_NUMINER_PARTIAL_MID_SHARE, ticket4, mid_cnt,partial_mids.size(),height,winner.annies);
	        	Db.useDSLContext(ctx -> {
	            	nq.makeNidBasedNume(ctx);            	
	            });
	    	}
	    }
	    
	    if(partial_minis.size()>0) {
	    	int miniswins = partial_minis.size();
	    	
	    	npab.numinerLog("(NEWMINE) minis winners:"+miniswins);
	    	  	    	
	    	int mini_cnt=0;
	    	
	    	for (winner_annies winner : partial_minis) {	    		
	    		
	    		mini_cnt++;
	        	
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) MINI:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);	    		
	    		
	    		String ticket3 = winner_nid_ticket.substring(winner_nid_ticket.length()-3);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
		        		blockidstr, winner.wnid, "MINI Nume", Consts.NID_NUMINER_PARTIAL_MINI_SHARE, ticket3, mini_cnt,partial_minis.size(),height,winner.annies);
	        	 
		    	
				Db.useDSLContext(ctx -> {
					nq.makeNidBasedNume(ctx);
				});
	    	}
	    }

	}
	/**
	 * Moves annies from the share mining fund to the submitting annode's account. If the fund
	 * balance is below the amount, nothing is paid at all. Otherwise the annode is credited first
	 * and the fund debited by the same amount, both on confirmed and unconfirmed balance.
	 */
	public void paySubmittingAnnode_GHOSTNET(Long annode_nid, Long annies) {
		
		Account shareMiningFund = Account.getAccount(Consts2.NID_SHARE_MINING_FUND);
		
		if(shareMiningFund.getBalanceANNIES()<annies) {
			System.out.println("NO annies in fund to pay BA.  Pump Share mining fund.");
			return;
		}

		Account distAccount = accountsServiceCopy.getOrAddAccount(annode_nid);
		
		if(distAccount != null ) {
			
			// Without braces this if governs only the nested if, so the log line needs both
			// isLive() and showSMPrints() to be true, while the balance moves below run in every
			// case.
			if(BPI.isLive())

			if (NetworkParametersAnneBase.getInstance().showSMPrints()==true) {
				logger.info("(SA cut) "+annode_nid+" annies "+annies.toString());
			}
			accountsServiceCopy.addToBalanceAndUnconfirmedBalanceANNIES(distAccount, annies);					
			
			accountsServiceCopy.addToBalanceAndUnconfirmedBalanceANNIES(shareMiningFund, -annies);			
		}
	}
	

    /**
     * Calls super first, then replaces whatever the base put under the self relon and child relon
     * types with fresh subtype maps, so any base entries for those two types are dropped. The
     * subtype numbers here must agree with getTxSubTypeName, isFromceptionTX and isEnder.
     */
    @Override
    public void adjustTransactionTypes(Map<TransactionType.Type, Map<Byte, TransactionType>> map) {
    	
    	super.adjustTransactionTypes(map);

    	Map<Byte, TransactionType> selfRelonTxSubtypes = new HashMap<>();

        // Subtypes missing from this map, such as 2, 7 and 8, have no registered handler for self
        // relon.
        selfRelonTxSubtypes.put((byte)0, SelfRelonTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)1, MakeGlobalTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)3, MakeKeylessNeuronTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)4, AnjInviteRespTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)5, BountyClaimTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)6, AnorgVoteCallTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)9, ASDFSelfTriggerTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)15, GhostMinerOnboarderTx.INSTANCE);        
        selfRelonTxSubtypes.put((byte)16, GhostCouponOnboarderTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)17, GhostCouponMakerTx.INSTANCE);        
        selfRelonTxSubtypes.put((byte)18, AnnexNeuronTx.INSTANCE);
        
        map.put(SelfRelonTx.ANNE_TYPE, selfRelonTxSubtypes);
        
    	
        // Child relon registers subtypes 0, 3, 7 to 10, 12 to 14 and 17 to 19; any other child
        // relon subtype has no handler.
        Map<Byte, TransactionType> childRelonTxSubtypes = new HashMap<>();

        childRelonTxSubtypes.put((byte)0, ChildRelonTx.INSTANCE);
        childRelonTxSubtypes.put((byte)3, MakeGlobalLocationTx.INSTANCE);
        childRelonTxSubtypes.put((byte)7, AddBoostiesTx.INSTANCE);
        childRelonTxSubtypes.put((byte)8, PDNResponseTX.INSTANCE);
        childRelonTxSubtypes.put((byte)9, RevealPDNTx.INSTANCE);
        childRelonTxSubtypes.put((byte)10, AnjucatorInviteTx.INSTANCE);
        childRelonTxSubtypes.put((byte)12, ASDFChildTriggerTx.INSTANCE);
        childRelonTxSubtypes.put((byte)13, AnndleEditTx.INSTANCE);
        childRelonTxSubtypes.put((byte)14, MakeSubAnndleTx.INSTANCE);        
        childRelonTxSubtypes.put((byte)17, MergeRequestTx.INSTANCE);
        childRelonTxSubtypes.put((byte)18, ASDFMakeYesNoRiskTx.INSTANCE);          
        childRelonTxSubtypes.put((byte)19, ASDFTakeYesNoRiskTx.INSTANCE);
        
        map.put(ChildRelonTx.ANNE_TYPE, childRelonTxSubtypes);
        
    }

    /*
     * Adds this node's own HTTP API handlers on top of the ones the parent class sets up. adjustAPIs
     * first lets NetworkParametersBase fill the shared name-to-handler map. Then, for each name, it
     * asks the APIServlet whether that route should be added, and only on a yes does it build a
     * handler and store it under that name. Most handlers take no arguments. The rest receive
     * inherited services, the Generator passed in, objects fetched from ANNE, or the single NodeAdmin
     * this class holds. Three routes are also gated by boolean properties, and because the map is
     * filled in place, the order of puts decides which handler wins when a name repeats.
     */


    /**
     * Changes apis in place and returns nothing, so callers see the result through the map they
     * passed in. Every registration follows the same pattern: api.addRoute(name) is asked first,
     * and the handler is constructed only when it returns true. A refused name therefore gets no
     * map entry, and its handler constructor never runs.
     */
    @Override
    public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet api) {
        // Runs before any put below. Map.put replaces an existing value, so if the parent already
        // registered a name that is also registered here, the handler from this method is the one
        // left in the map. Calling super after the puts would reverse that outcome.
        super.adjustAPIs(apis,generator, api);

        // Fetched once and reused for the three property checks further down (WILD_ADMIN,
        // AD_HELPER_PARTICIPATE, CORS_PROXY). Those flags are read only while this method runs, so
        // they decide which routes exist at registration time; they are not re-read for each
        // request.
        PropertyService ps = ANNE.getPropertyService();

        // The handlers from here through viewPDN receive the inherited parameterService and
        // apiTransactionManager. All of them are given the same two shared objects, not separate
        // ones.
        if(api.addRoute("addBoosties")) apis.put("addBoosties", new AddBoosties(parameterService, apiTransactionManager));
        // The two onboarder handlers are the only ones in this group built with
        // apiTransactionManager alone, without parameterService.
        if(api.addRoute("ghostCouponOnboarder")) apis.put("ghostCouponOnboarder", new GhostCouponOnboarder(apiTransactionManager));
        if(api.addRoute("ghostMinerOnboarder")) apis.put("ghostMinerOnboarder", new GhostMinerOnboarder(apiTransactionManager));
        // Back to the usual pair of constructor arguments, parameterService followed by
        // apiTransactionManager.
        if(api.addRoute("ghostCouponMaker")) apis.put("ghostCouponMaker", new GhostCouponMaker(parameterService, apiTransactionManager));
        // The only handler in this block constructed with no arguments, so it receives nothing
        // from this class's inherited services.
        if(api.addRoute("addFolderAlias")) apis.put("addFolderAlias", new AddFolderAlias());
        if(api.addRoute("annexNeuron")) apis.put("annexNeuron", new AnnexNeuron(parameterService, apiTransactionManager));
        if(api.addRoute("anorgVoteCall")) apis.put("anorgVoteCall", new AnorgVoteCall(parameterService, apiTransactionManager));
        if(api.addRoute("ASDFMakeYesNoRisk")) apis.put("ASDFMakeYesNoRisk", new ASDFMakeYesNoRisk(parameterService, apiTransactionManager));
        if(api.addRoute("ASDFTakeYesNoRisk")) apis.put("ASDFTakeYesNoRisk", new ASDFTakeYesNoRisk(parameterService, apiTransactionManager));
        if(api.addRoute("makeAnndleEdit")) apis.put("makeAnndleEdit", new MakeAnndleEdit(parameterService, apiTransactionManager));
        if(api.addRoute("makeAnjInviteResp")) apis.put("makeAnjInviteResp", new MakeAnjInviteResp(parameterService, apiTransactionManager));
        if(api.addRoute("makeBountyClaim")) apis.put("makeBountyClaim", new MakeBountyClaim(parameterService, apiTransactionManager));
        if(api.addRoute("makeGlobal")) apis.put("makeGlobal", new MakeGlobal(parameterService, apiTransactionManager));
        if(api.addRoute("makeGlobalLocation")) apis.put("makeGlobalLocation", new MakeGlobalLocation(parameterService, apiTransactionManager));
        if(api.addRoute("makeKeylessNeuron")) apis.put("makeKeylessNeuron", new MakeKeylessNeuron(parameterService, apiTransactionManager));
        if(api.addRoute("makePDN")) apis.put("makePDN", new MakePDN(parameterService, apiTransactionManager));
        if(api.addRoute("makeSubAnndle")) apis.put("makeSubAnndle", new MakeSubAnndle(parameterService, apiTransactionManager));
        // The sendChildRelon and sendSelfRelon routes sit alongside the specialised builders
        // above, and each has its own name and handler instance.
        if(api.addRoute("sendChildRelon")) apis.put("sendChildRelon", new SendChildRelon(parameterService, apiTransactionManager));
        if(api.addRoute("sendSelfRelon")) apis.put("sendSelfRelon", new SendSelfRelon(parameterService, apiTransactionManager));
        if(api.addRoute("viewPDN")) apis.put("viewPDN", new ViewPDN(parameterService, apiTransactionManager));
        // These two GhostNet handlers take no constructor arguments. A separate GhostNetHandlers
        // entry is registered much later under its own name.
        if(api.addRoute("verifyAltCoin")) apis.put("verifyAltCoin", new VerifyAltCoin());
        if(api.addRoute("altCoinPriceDiscovery")) apis.put("altCoinPriceDiscovery", new AltCoinPriceDiscovery());
        // Both auth handlers get parameterService plus the single nodeAdmin field, and that shared
        // object is what links the handshake step to the finish step. They are stored under
        // "ANNODEAuthHandshake" and "ANNODEAuthFinish", not under their class names.
        if(api.addRoute("ANNODEAuthHandshake")) apis.put("ANNODEAuthHandshake", new AAUTHHANDSHAKE(parameterService, nodeAdmin));
        if(api.addRoute("ANNODEAuthFinish")) apis.put("ANNODEAuthFinish", new AAUTHFINISH(parameterService, nodeAdmin));
        // From here on, the detail and metric handlers take no constructor arguments and depend on
        // nothing passed in by this method.
        if(api.addRoute("annodeDetails")) apis.put("annodeDetails", new AnnodeDetails());
        if(api.addRoute("showcaseMetrics")) apis.put("showcaseMetrics", new ShowcaseMetrics());
        if(api.addRoute("ADFProjectMetrics")) apis.put("ADFProjectMetrics", new ADFProjectMetrics());


        if(api.addRoute("calculateAnnexPrice")) apis.put("calculateAnnexPrice", new CalculateAnnexPrice());

        // The debug_ routes below go through the same addRoute gate as every other name. No
        // property flag guards them here, unlike WILDHandlers, sendAltData and avoidTheDamnCors.
        if(api.addRoute("debug_scatBalance")) apis.put("debug_scatBalance", new Debug_scatBalance());
        if(api.addRoute("debug_antor")) apis.put("debug_antor", new Debug_antor());
        if(api.addRoute("peer_quickInfo")) apis.put("peer_quickInfo", new Peer_quickInfo());
        if(api.addRoute("debug_getRAMvars")) apis.put("debug_getRAMvars", new Debug_getRAMvars());
        if(api.addRoute("debug_peeringinfo")) apis.put("debug_peeringinfo", new Debug_peeringinfo());
        if(api.addRoute("auditOnions")) apis.put("auditOnions", new AuditOnions());
        if(api.addRoute("debug_remakeAntor")) apis.put("debug_remakeAntor", new Debug_remakeAntor());
        if(api.addRoute("debug_ShareMiners")) apis.put("debug_ShareMiners", new Debug_ShareMiners());
        if(api.addRoute("debug_signedToUnsigned")) apis.put("debug_signedToUnsigned", new Debug_signedToUnsigned());
        if(api.addRoute("debug_unsignedToSigned")) apis.put("debug_unsignedToSigned", new Debug_unsignedToSigned());
        if(api.addRoute("debug_checkNID")) apis.put("debug_checkNID", new Debug_checkNID());
        if(api.addRoute("debug_clocktime")) apis.put("debug_clocktime", new Debug_clocktime());
        // Built with the blockchain and the unconfirmed-transaction store, both looked up from
        // ANNE at the moment this route is added. Those lookups happen once, during registration,
        // and not each time the handler is used.
        if(api.addRoute("debug_checkTXID")) apis.put("debug_checkTXID", new Debug_checkTXID(ANNE.getBlockchain(), ANNE.getStores().getUnconfirmedTransactionStore()));
        if(api.addRoute("debug_investigateMerge")) apis.put("debug_investigateMerge", new Debug_investigateMerge());
        if(api.addRoute("debug_newNeuron")) apis.put("debug_newNeuron", new Debug_newNeuron());
        if(api.addRoute("debug_freeze")) apis.put("debug_freeze", new Debug_freeze());
        // The only handler given this method's Generator parameter, and it receives exactly the
        // instance the caller passed in.
        if(api.addRoute("debug_auditNonce")) apis.put("debug_auditNonce", new Debug_auditNonce(generator));
        if(api.addRoute("debug_WBG_hunt")) apis.put("debug_WBG_hunt", new Debug_WBG_hunt());
        if(api.addRoute("debug_WBG_hunt_revalidate_txid")) apis.put("debug_WBG_hunt_revalidate_txid", new Debug_WBG_hunt_revalidate_txid());

        // A long run of argument-free handlers starts here. Each new statement creates its own
        // instance, so no two names share a handler object even when they do related work.
        if(api.addRoute("deleteLnot")) apis.put("deleteLnot", new DeleteLnot());
        if(api.addRoute("healMetaData")) apis.put("healMetaData", new HealMetaData());
        if(api.addRoute("getAllOuts")) apis.put("getAllOuts", new GetAllOuts());
        if(api.addRoute("getAllPreloads")) apis.put("getAllPreloads", new GetAllPreloads());
        if(api.addRoute("getAllFromNeuronRelonsGeneric")) apis.put("getAllFromNeuronRelonsGeneric", new GetAllFromNeuronRelonsGeneric());
        if(api.addRoute("getAllInsToTheseNids")) apis.put("getAllInsToTheseNids", new GetAllInsToTheseNids());
        if(api.addRoute("getAllToNeuronRelonsGeneric")) apis.put("getAllToNeuronRelonsGeneric", new GetAllToNeuronRelonsGeneric());
        if(api.addRoute("getAllToNeuronRelonsGeneric2")) apis.put("getAllToNeuronRelonsGeneric2", new GetAllToNeuronRelonsGeneric2());
        // The two file-caching routes are separate entries with separate handler classes. One is
        // keyed "getAndCacheFile" and the other "getAndCacheFileFromElement".
        if(api.addRoute("getAndCacheFile")) apis.put("getAndCacheFile", new GetAndCacheFile());
        if(api.addRoute("getAndCacheFileFromElement")) apis.put("getAndCacheFileFromElement", new GetAndCacheFileFromElement());
        if(api.addRoute("getFileNeurons")) apis.put("getFileNeurons", new GetFileNeurons());

        if(api.addRoute("getNuminerRace")) apis.put("getNuminerRace", new GetNuminerRace());
        if(api.addRoute("getNuminerRaces")) apis.put("getNuminerRaces", new GetNuminerRaces());
        if(api.addRoute("getMyNuminerRaces")) apis.put("getMyNuminerRaces", new GetMyNuminerRaces());
        if(api.addRoute("getNuminerAlltime")) apis.put("getNuminerAlltime", new GetNuminerAlltime());
        if(api.addRoute("getRAG")) apis.put("getRAG", new GetRAG());
        if(api.addRoute("getRelon")) apis.put("getRelon", new GetRelon());
        // This key uses a lowercase "Txid". A different key, "getRelonsWithSysRefTXID", is
        // registered further down with another class. Map keys are case-sensitive, so both entries
        // exist side by side, and a lookup must use the exact spelling to reach either one.
        if(api.addRoute("getRelonsWithSysRefTxid")) apis.put("getRelonsWithSysRefTxid", new GetRelonsWithSysRefTxid());

        // The two chase handlers take no arguments and are registered independently, so either can
        // exist without the other depending on addRoute.
        if(api.addRoute("chaseInsGWV")) apis.put("chaseInsGWV", new ChaseInsGWV());
        if(api.addRoute("chaseInsWithRelnGWV")) apis.put("chaseInsWithRelnGWV", new ChaseInsWithRelnGWV());

        if(api.addRoute("getANNEID_historic")) apis.put("getANNEID_historic", new GetANNEID_historic());
        if(api.addRoute("getAllMyStuff")) apis.put("getAllMyStuff", new GetAllMyStuff());
        // The handler class name starts with a lowercase letter, but it is registered like any
        // other under the key "getAllMyStuff_SPandOB".
        if(api.addRoute("getAllMyStuff_SPandOB")) apis.put("getAllMyStuff_SPandOB", new getAllMyStuff_SPandOB());
        if(api.addRoute("getAllNeuronsFor")) apis.put("getAllNeuronsFor", new GetAllNeuronsFor());
        if(api.addRoute("getAllPaymentsIn")) apis.put("getAllPaymentsIn", new GetAllPaymentsIn());
        if(api.addRoute("getAllPayments")) apis.put("getAllPayments", new GetAllPayments());
        if(api.addRoute("getAnndlePricing")) apis.put("getAnndlePricing", new GetAnndlePricing());
        if(api.addRoute("getAnndlesForNid")) apis.put("getAnndlesForNid", new GetAnndlesForNid());
        if(api.addRoute("getBootyMinerJourneyInfo")) apis.put("getBootyMinerJourneyInfo", new GetBootyMinerJourneyInfo());
        if(api.addRoute("getANNEID")) apis.put("getANNEID", new GetANNEID());
        if(api.addRoute("getANNEID_ranks")) apis.put("getANNEID_ranks", new GetANNEID_ranks());
        if(api.addRoute("getANNEID_stat")) apis.put("getANNEID_stat", new GetANNEID_stat());
        if(api.addRoute("getANNEXWhales")) apis.put("getANNEXWhales", new GetANNEXWhales());
        if(api.addRoute("getANNEXWhalesNaplex")) apis.put("getANNEXWhalesNaplex", new GetANNEXWhalesNaplex());
        if(api.addRoute("getANNE_epochDate")) apis.put("getANNE_epochDate", new GetANNE_epochDate());
        if(api.addRoute("getAplex")) apis.put("getAplex", new GetAplex());
        if(api.addRoute("getAplexDebug")) apis.put("getAplexDebug", new GetAplexDebug());
        if(api.addRoute("getAwarvuMetaSummary")) apis.put("getAwarvuMetaSummary", new GetAwarvuMetaSummary());
        if(api.addRoute("getAwarvuSummaryFor")) apis.put("getAwarvuSummaryFor", new GetAwarvuSummaryFor());
        // The handler receives ANNE.getBlockchain() as returned at registration time. The next
        // line makes a second, separate lookup for its own handler.
        if(api.addRoute("getBlockByHeightOrID")) apis.put("getBlockByHeightOrID", new GetBlockByHeightOrID(ANNE.getBlockchain()));
        if(api.addRoute("getBlockIdsByHeights")) apis.put("getBlockIdsByHeights", new GetBlockIdsByHeights(ANNE.getBlockchain()));
        if(api.addRoute("getByAltBeTextAndBe")) apis.put("getByAltBeTextAndBe", new GetByAltBeTextAndBe());
        if(api.addRoute("getByClassAndRelon")) apis.put("getByClassAndRelon", new GetByClassAndRelon());
        if(api.addRoute("getCollabRelon")) apis.put("getCollabRelon", new GetCollabRelon());
        if(api.addRoute("getCollabRelons")) apis.put("getCollabRelons", new GetCollabRelons());
        if(api.addRoute("getCompany")) apis.put("getCompany", new GetCompany());
        if(api.addRoute("getDirectFundsOf")) apis.put("getDirectFundsOf", new GetDirectFundsOf());
        if(api.addRoute("getGlobal")) apis.put("getGlobal", new GetGlobal());
        // Same blockchain lookup as getBlockByHeightOrID, done again here for this handler only
        // when addRoute accepts "getLastBlocks".
        if(api.addRoute("getLastBlocks")) apis.put("getLastBlocks", new GetLastBlocks(ANNE.getBlockchain()));
        if(api.addRoute("getLnots")) apis.put("getLnots", new GetLnots());
        if(api.addRoute("getLocation")) apis.put("getLocation", new GetLocation());
        if(api.addRoute("getLocationParts")) apis.put("getLocationParts", new GetLocationParts());

        // The two merge-recon routes are separate entries, one keyed by TXID and one by Nids, and
        // neither is created unless its own name is accepted.
        if(api.addRoute("getMergeReconByTXID")) apis.put("getMergeReconByTXID", new GetMergeReconByTXID());
        if(api.addRoute("getMergeReconByNids")) apis.put("getMergeReconByNids", new GetMergeReconByNids());


        if(api.addRoute("getMySponsoredNaplex")) apis.put("getMySponsoredNaplex", new GetMySponsoredNaplex());
        if(api.addRoute("getNamedLocation")) apis.put("getNamedLocation", new GetNamedLocation());
        if(api.addRoute("getNaplexByClass")) apis.put("getNaplexByClass", new GetNaplexByClass());
        if(api.addRoute("getNeuron")) apis.put("getNeuron", new GetNeuron());
        if(api.addRoute("getNidsByAnums")) apis.put("getNidsByAnums", new GetNidsByAnums());
        if(api.addRoute("getAllNumesForNid")) apis.put("getAllNumesForNid", new GetAllNumesForNid());
        if(api.addRoute("getAllNumestonesForNid")) apis.put("getAllNumestonesForNid", new GetAllNumestonesForNid());
        if(api.addRoute("getAnneidXLeaders")) apis.put("getAnneidXLeaders", new GetAnneidXLeaders());
        if(api.addRoute("getAsset")) apis.put("getAsset", new GetAsset());
        if(api.addRoute("getAssetsForSale")) apis.put("getAssetsForSale", new GetAssetsForSale());
        if(api.addRoute("getAssets")) apis.put("getAssets", new GetAssets());
        if(api.addRoute("getNumestonesForSale")) apis.put("getNumestonesForSale", new GetNumestonesForSale());
        if(api.addRoute("getNumesByPat")) apis.put("getNumesByPat", new GetNumesByPat());
        if(api.addRoute("getNuminerSummary")) apis.put("getNuminerSummary", new GetNuminerSummary());
        if(api.addRoute("getNuminerRoundSummary")) apis.put("getNuminerRoundSummary", new GetNuminerRoundSummary());
        if(api.addRoute("getNuminerXLeaders")) apis.put("getNuminerXLeaders", new GetNuminerXLeaders());
        if(api.addRoute("getNuminerUserRanks")) apis.put("getNuminerUserRanks", new GetNuminerUserRanks());
        if(api.addRoute("getOnionFromNid")) apis.put("getOnionFromNid", new GetOnionFromNid());
        if(api.addRoute("getPendings")) apis.put("getPendings", new GetPendings());
        if(api.addRoute("getPerson")) apis.put("getPerson", new GetPerson());
        if(api.addRoute("getPersonWithBday")) apis.put("getPersonWithBday", new GetPersonWithBday());
        if(api.addRoute("getRedlist")) apis.put("getRedlist", new GetRedlist());

        if(api.addRoute("getRichList")) apis.put("getRichlist", new GetRichList());

        if(api.addRoute("getRelonsWithTo")) apis.put("getRelonsWithTo", new GetRelonsWithTo());
        // Registered with the uppercase "TXID" key and the GetRelonsWithSysRefTXID class. It is
        // separate from the lowercase "Txid" entry made earlier.
        if(api.addRoute("getRelonsWithSysRefTXID")) apis.put("getRelonsWithSysRefTXID", new GetRelonsWithSysRefTXID());
        if(api.addRoute("getSpecificAwarenesses")) apis.put("getSpecificAwarenesses", new GetSpecificAwarenesses());
        if(api.addRoute("getSubAnndle")) apis.put("getSubAnndle", new GetSubAnndle());
        if(api.addRoute("getTopXAnnexByLevel")) apis.put("getTopXAnnexByLevel", new GetTopXAnnexByLevel());

        if(api.addRoute("getRecentNewNeurons")) apis.put("getRecentNewNeurons", new GetRecentNewNeurons());

        // The only handler here given ANNE.getTransactionProcessor(). That value is fetched once,
        // when the route is added.
        if(api.addRoute("getTXIDSThatDontExistInMEMPOOOL")) apis.put("getTXIDSThatDontExistInMEMPOOOL", new GetTXIDSThatDontExistInMEMPOOOL(ANNE.getTransactionProcessor()));
        if(api.addRoute("getVoteData")) apis.put("getVoteData", new GetVoteData());
        if(api.addRoute("hypergraphSearchWithRelons")) apis.put("hypergraphSearchWithRelons", new HypergraphSearchWithRelons());
        if(api.addRoute("javscriptErrorReporting")) apis.put("javscriptErrorReporting", new JavscriptErrorReporting());

        // The lookup handlers take no constructor arguments. Each name maps to its own class,
        // including the plural and filtered variants that follow.
        if(api.addRoute("lookupNid")) apis.put("lookupNid", new LookupNid());
        if(api.addRoute("lookupNids")) apis.put("lookupNids", new LookupNids());
        if(api.addRoute("lookupNidsGetAllOuts")) apis.put("lookupNidsGetAllOuts", new LookupNidsGetAllOuts());
        if(api.addRoute("lookupNidsNonAwareness")) apis.put("lookupNidsNonAwareness", new LookupNidsNonAwareness());
        if(api.addRoute("lookupTxids")) apis.put("lookupTxids", new LookupTxids());
        // The key "lookupPaymentTxid" is singular while the class is LookupPaymentTxids. The map
        // is indexed by the key, so the class name plays no part in lookups.
        if(api.addRoute("lookupPaymentTxid")) apis.put("lookupPaymentTxid", new LookupPaymentTxids());


        if(api.addRoute("nukePeer")) apis.put("nukePeer", new NukePeer());
        if(api.addRoute("participantChase")) apis.put("participantChase", new ParticipantChase());
        if(api.addRoute("neuronGetter")) apis.put("neuronGetter", new NeuronGetter());
        // The query handlers from here through queryTosFromRelns are all constructed without
        // arguments. Each is an independent instance stored under its own name.
        if(api.addRoute("queryByRelonJSON")) apis.put("queryByRelonJSON", new QueryByRelonJSON());
        if(api.addRoute("queryForAndy")) apis.put("queryForAndy", new QueryForAndy());
        if(api.addRoute("queryForAwareness")) apis.put("queryForAwareness", new QueryForAwareness());
        if(api.addRoute("queryForCircuitOutsAndIns")) apis.put("queryForCircuitOutsAndIns", new QueryForCircuitOutsAndIns());
        if(api.addRoute("queryForDelete")) apis.put("queryForDelete", new QueryForDelete());
        if(api.addRoute("queryForIdentity")) apis.put("queryForIdentity", new QueryForIdentity());
        if(api.addRoute("queryForInstChildren")) apis.put("queryForInstChildren", new QueryForInstChildren());
        if(api.addRoute("queryForIns")) apis.put("queryForIns", new QueryForIns());
        if(api.addRoute("queryForInsWithTo")) apis.put("queryForInsWithTo", new QueryForInsWithTo());
        if(api.addRoute("queryForLatestXANNEX")) apis.put("queryForLatestXANNEX", new QueryForLatestXANNEX());
        if(api.addRoute("queryForLatestXANNEXNaplex")) apis.put("queryForLatestXANNEXNaplex", new QueryForLatestXANNEXNaplex());
        if(api.addRoute("queryForLocationParts")) apis.put("queryForLocationParts", new QueryForLocationParts());
        if(api.addRoute("queryForOuts")) apis.put("queryForOuts", new QueryForOuts());
        if(api.addRoute("queryForOuts_BEM")) apis.put("queryForOuts_BEM", new QueryForOuts_BEM());
        if(api.addRoute("queryForOutsAndIns")) apis.put("queryForOutsAndIns", new QueryForOutsAndIns());
        if(api.addRoute("queryForOutsAndInsFroms")) apis.put("queryForOutsAndInsFroms", new QueryForOutsAndInsFroms());
        if(api.addRoute("queryForOutsAndIns_BEM")) apis.put("queryForOutsAndIns_BEM", new QueryForOutsAndIns_BEM());
        if(api.addRoute("queryForOutsFroms_not")) apis.put("queryForOutsFroms_not", new QueryForOutsFroms_not());
        if(api.addRoute("queryForOutsFroms")) apis.put("queryForOutsFroms", new QueryForOutsFroms());
        if(api.addRoute("queryForOuts_not")) apis.put("queryForOuts_not", new QueryForOuts_not());
        if(api.addRoute("queryForRecents")) apis.put("queryForRecents", new QueryForRecents());
        if(api.addRoute("queryForRecentsNaplex")) apis.put("queryForRecentsNaplex", new QueryForRecentsNaplex());
        if(api.addRoute("queryText")) apis.put("queryText", new QueryText());
        if(api.addRoute("queryForNakedText")) apis.put("queryForNakedText", new QueryForNakedText());
        if(api.addRoute("queryForNakedTextNaplex")) apis.put("queryForNakedTextNaplex", new QueryForNakedTextNaplex());

        // The text-query variants that follow are distinct keys even where they differ only by a
        // suffix such as "_BEM" or "AndBe". Each suffix selects a different handler class.
        if(api.addRoute("queryForText")) apis.put("queryForText", new QueryForText());
        if(api.addRoute("queryForTextAndBe")) apis.put("queryForTextAndBe", new QueryForTextAndBe());
        if(api.addRoute("queryForText_BEM")) apis.put("queryForText_BEM", new QueryForText_BEM());
        if(api.addRoute("queryForUser")) apis.put("queryForUser", new QueryForUser());
        if(api.addRoute("queryForAltID")) apis.put("queryForAltID", new QueryForAltID());
        if(api.addRoute("queryForAltIDs")) apis.put("queryForAltIDs", new QueryForAltIDs());
        if(api.addRoute("queryForTextWithContext")) apis.put("queryForTextWithContext", new QueryForTextWithContext());
        if(api.addRoute("queryTosFromRelns")) apis.put("queryTosFromRelns", new QueryTosFromRelns());

        if(api.addRoute("latestReleases")) apis.put("latestReleases", new LatestReleases());

        // The three ADF price handlers take no arguments. Their keys differ in suffix and
        // capitalisation ("ADFPriceMetrix" starts uppercase), and entries match only on the exact
        // string.
        if(api.addRoute("latestADFPrice")) apis.put("latestADFPrice", new LatestADFPrice());
        if(api.addRoute("latestADFPriceForUser")) apis.put("latestADFPriceForUser", new LatestADFPriceForUser());
        if(api.addRoute("ADFPriceMetrix")) apis.put("ADFPriceMetrix", new ADFPriceMetrix());

        // serveFile and hasFileByNid are registered as separate routes, each with its own addRoute
        // decision.
        if(api.addRoute("serveFile")) apis.put("serveFile", new ServeFile());

        if(api.addRoute("hasFileByNid")) apis.put("hasFileByNid", new HasFileByNid());

        if(api.addRoute("testAnneBootyMine")) apis.put("testAnneBootyMine", new TestAnneBootyMine());


        // uploadAnt is gated only by addRoute. No property check is applied to it in this method.
        if(api.addRoute("uploadAnt")) apis.put("uploadAnt", new UploadAnt());

        //PropsDoc
        if(api.addRoute("propsDoc")) apis.put("propsDoc", new PropsDoc());

        //GhostNet neuron outs
        if(api.addRoute("getGhostNeuronOuts")) apis.put("getGhostNeuronOuts", new GetGhostNeuronOuts());

        //WILD handlers, only when WILD admin is enabled
        if(ps.getBoolean(Props.WILD_ADMIN)) {
            // This is a nested check: addRoute is consulted only when WILD_ADMIN is true. For
            // example, with WILD_ADMIN false, addRoute("WILDHandlers") is never called and no
            // entry is created, whatever addRoute would have answered.
            if (api.addRoute("WILDHandlers"))
                apis.put("WILDHandlers", new WILDHandlers());
        }

        //GhostNet - AltCoin Support
        if(api.addRoute("GhostNetHandlers"))
            apis.put("GhostNetHandlers", new GhostNetHandlers());

        //Add AD Sender
        if(ps.getBoolean(Props.AD_HELPER_PARTICIPATE)) {
            // Same two-step gate as WILDHandlers: AD_HELPER_PARTICIPATE must be true before
            // addRoute("sendAltData") is even called. A false flag leaves the name out of the map
            // no matter what addRoute would return.
            if(api.addRoute("sendAltData")) apis.put("sendAltData", new SendAltData());
        }


        //CORS proxies
        if(api.addRoute("avoidCorsWIKISPOOKS")) apis.put("avoidCorsWIKISPOOKS", new AvoidCorsWIKISPOOKS());
        // The WIKISPOOKS, DBPEDIA and Wikimedia image proxies depend only on addRoute. They are
        // registered whether or not CORS_PROXY is set.
        if(api.addRoute("avoidCorsDBPEDIA")) apis.put("avoidCorsDBPEDIA", new AvoidCorsDBPEDIA());
        if(api.addRoute("avoidCorsWikimediaImg")) apis.put("avoidCorsWikimediaImg", new AvoidCorsWikimediaImg());

        // CORS_PROXY gates only the general avoidTheDamnCors handler. Turning it off leaves the
        // site-specific proxies above and the Mexc proxy below in place.
        if(ps.getBoolean(Props.CORS_PROXY)) {
            // The inner addRoute call is skipped entirely when the flag is false, the same as for
            // the other property-gated routes.
            if (api.addRoute("avoidTheDamnCors"))
                apis.put("avoidTheDamnCors", new AvoidTheDamnCors());
        }

        // This is registered outside the CORS_PROXY block, so it depends only on addRoute. Because
        // it is the final put in this method, nothing later in this method can overwrite it.
        if(api.addRoute("avoidTheDamnCorsMexc")) apis.put("avoidTheDamnCorsMexc", new AvoidTheDamnCorsMexc());
    }

}
