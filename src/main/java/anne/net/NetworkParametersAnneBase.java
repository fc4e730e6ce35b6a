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

public class NetworkParametersAnneBase extends NetworkParametersBase {

    public BlockchainProcessorImpl BPI = null;
    public INCEPTIONHELPER inceptionHelper = null;
    private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

    /**
     * Nothing in this class assigns it, so getInstance and the static logger getters return null
     * or fail until it is set.
     */
    static NetworkParametersAnneBase instance;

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

    private long nodeAccountId = 0L;
    /**
     * The Long argument is unboxed for the == comparison against the primitive id, so a null nid
     * throws instead of returning false.
     */
    public Boolean isSelf(Long nid) { //is this nid the nid of this annode?
        if(nid == nodeAccountId) { return true; }
        return false;
    }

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
    private String nodePrivKey = "";
    public byte[] pubKeyBytes = null;
    private byte[] nodePrivKeyBytes = null;
    public byte[] getNodePrivKeyBytes() { return nodePrivKeyBytes; }

    public int onboard_height = -1;
    private String nodeSecret = null;
    public String getNodeSecret() { return nodeSecret; }
    private String ancronDefault = null;
    public String getAncronDefault() { return ancronDefault; }
    private String neuronMakerDefault = null;
    public String getNeuronMakerDefault() { return neuronMakerDefault; }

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

    private NodeAdmin nodeAdmin = new NodeAdmin();
    public NodeAdmin getNodeAdmin() { return nodeAdmin; }

    private Boolean bDOLOCALNOTIFICATIONS = false;
    public Boolean getDoLocalNotifcations() { return bDOLOCALNOTIFICATIONS; }

    private Integer _LIMIT_FOR_RELON_OFFSET_ = 5000;
    public Integer getLimitForRelonOffset() { return _LIMIT_FOR_RELON_OFFSET_; }

    public Boolean _bBADSETUP = false;
    private TheMother mother = null;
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
    public boolean bSHOWANCRONLOG = true;
    /**
     * Each public flag gates one logger wrapper below and can be changed at runtime. All start on.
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

}
