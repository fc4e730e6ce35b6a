/*
 * Boots and runs the ANNE node on top of the base network parameters. init2 calls init2a, which
 * checks the configured node account id against the account derived from pubKeyBytes. It then
 * rebuilds the existing graph through bootCleanGraph inside a store transaction and starts the
 * helper services. If there are no relon records, or the node key is bad, it forces the blockchain
 * processor into corrupt mode instead. At runtime, metaBadOut and metaGoodOut count consecutive
 * bad and good exchanges. They drive the internet flag, sync mode and Tor restarts, while torReady
 * and torRebooting reset that state from the Tor side.
 */
package anne.net;

import anne.ALEXANNDRIA.AnneFiles;
import anne.ANCRON.ANCRON_OBJ;
import anne.ANNE;
import anne.ANNEGUI;
import anne.ANTOR.ANTORUS;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.GHOSTNET.GroupMsgHelper;
import anne.debug.LOCKING_DEBUG;
import anne.external_data.BashInvoker;
import anne.gui.GUI_PREFS;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.BOOTFIX;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;
import anne.utils.METAHEAL;
import anne.utils.NeuronHelper;
import anne.utils.NumesTrophyCache;
import anne.utils.RollbackHelper;
import anne.utils.TheMother;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import brs.Account;
import brs.db.sql.Db;
import brs.db.store.Stores;
import brs.props.Prop;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkParametersAnneBase extends NetworkParametersBase {

	private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);
	private AnneFiles AF = null;
	private BlockingPats blocking_pats = null;
	private long nodeAccountId = 0;
	public String nodeLongStr = "";
	public byte pubKeyBytes[] = null;
	/**
	 * Stays -1 until init2a finds the node account and copies its creation height here.
	 */
	public int onboard_height = -1;
	private String nodeSecret = null;
	private String nodeURI = "";
	private Boolean bDOLOCALNOTIFICATIONS = false;
	/**
	 * Holds 5000 only until init2a reads anne.limitForRelonOffset, which uses this value as its
	 * fallback.
	 */
	private Integer _LIMIT_FOR_RELON_OFFSET_ = 5000;
	/**
	 * Set by init2a when no address comes from pubKeyBytes or when the configured id does not
	 * match; init2 checks it after bootCleanGraph and stops the boot.
	 */
	public Boolean _bBADSETUP = false;
    private TheMother mother = null;
    private List<String> every_block_bash_jobs = null;
	private NumesTrophyCache numes = null;
	private ANNEGUI ptrToANNEGUI = null;
	public Boolean bPRELOADEDNIDS_GUICNT = false;
	private Boolean bAUTOSYNCRECOVER = false;

	public String ANNE_ASCII_ART = "";

	public BlockchainProcessorImpl BPI = null;
	public ANTORUS antorusMain = null;
	private Boolean bNODEONBOARDED = false;
	public String my_p2p_onion = null;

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
			

			// Heights above this fixed threshold turn GHOSTNET_ACTIVE on; nothing here turns it
			// off.
			if (anne_height > 556178)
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

}
