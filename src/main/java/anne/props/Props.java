/*
 * Every setting the node reads: its key in the .properties files, its default, and the category
 * and description that the propsDoc API lists. conf/node-default.properties holds the same keys
 * with the same defaults.
 */
package anne.props;

import brs.props.Prop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Props {

	private static final Map<PropCat, List<PropD<?>>> BY_CATEGORY = new LinkedHashMap<>();

	private Props() {}

	private static <T> Prop<T> prop(PropCat cat, Class<T> type, String key, T defaultValue, String desc) {
		Prop<T> prop = new Prop<>(key, defaultValue);
		BY_CATEGORY.computeIfAbsent(cat, c -> new ArrayList<>()).add(new PropD<>(prop, type, desc));
		return prop;
	}

	public static Collection<PropCat> getAllCategories() {
		return Collections.unmodifiableSet(BY_CATEGORY.keySet());
	}

	public static List<PropD<?>> getPropsByCategory(PropCat cat) {
		List<PropD<?>> list = BY_CATEGORY.get(cat);
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}

	private static final PropCat NETWORK = new PropCat("NETWORK", "Network and node identity");
	public static final Prop<String> NETWORK_NAME = prop(NETWORK, String.class, "node.networkName", "ANNE-TESTNET",
			"ANNE for the main network, ANNE-TESTNET for the test network; picks the network parameters");
	public static final Prop<String> APPLICATION = prop(NETWORK, String.class, "node.application", "ANNE",
			"Application name sent to peers; the network parameters fix it");
	public static final Prop<String> GENESIS_BLOCK_ID = prop(NETWORK, String.class, "node.genesisBlockId", "16563087229553322456",
			"Unsigned id of the genesis block; the network parameters fix it");
	public static final Prop<String> ADDRESS_PREFIX = prop(NETWORK, String.class, "node.addressPrefix", "A",
			"Prefix of account addresses; the network parameters fix it");
	public static final Prop<String> VALUE_SUFIX = prop(NETWORK, String.class, "node.valueSuffix", "ANNE",
			"Name written after amounts; the network parameters fix it");
	public static final Prop<String> NODE_URI = prop(NETWORK, String.class, "anne.nodeURI", "http://localhost:9116",
			"Address under which clients reach this node's API");
	public static final Prop<String> ANCRON_MAKER_DEFAULT = prop(NETWORK, String.class, "node.ANCRON_MAKER_DEFAULT", "",
			"Unsigned nid that makes ANCRON jobs when none is named");
	public static final Prop<String> NEURON_MAKER_DEFAULT = prop(NETWORK, String.class, "node.NEURON_MAKER_DEFAULT", "",
			"Unsigned nid that makes neurons when none is named");
	public static final Prop<Boolean> MEMPOOL = prop(NETWORK, Boolean.class, "node.MEMPOOL", true,
			"Accept and broadcast new transactions; off refuses broadcasts and mining");
	public static final Prop<Boolean> HEAL_METADATA = prop(NETWORK, Boolean.class, "node.HEAL_METADATA", false,
			"Repair neuron metadata once at boot");
	public static final Prop<Boolean> WILD_ADMIN = prop(NETWORK, Boolean.class, "node.WILD_ADMIN", false,
			"Open the wild apps database and its admin API");
	public static final Prop<String> EVERY_BLOCK_BASH_JOBS = prop(NETWORK, String.class, "node.EVERY_BLOCK_BASH_JOBS", "",
			"';' list of bash job names run after every block");
	public static final Prop<String> BASH_ALT_TABLES = prop(NETWORK, String.class, "node.BASH_ALT_TABLES", "",
			"';' list of bash boot scripts run once at start");
	public static final Prop<String> SCATLERTS = prop(NETWORK, String.class, "node.SCATLERTS", "",
			"';' list of scatlert kinds this node publishes");

	private static final PropCat DATABASE = new PropCat("DATABASE", "MariaDB connection");
	public static final Prop<String> DB_URL = prop(DATABASE, String.class, "DB.Url", "jdbc:mariadb://127.0.0.1:3306/annedb_testnet",
			"JDBC URL of the chain database; the other databases are made beside it");
	public static final Prop<String> DB_USERNAME = prop(DATABASE, String.class, "DB.Username", "root",
			"Database user");
	public static final Prop<String> DB_PASSWORD = prop(DATABASE, String.class, "DB.Password", "",
			"Database password");
	public static final Prop<Integer> GHOST_DB_MAX_CONNECTIONS = prop(DATABASE, Integer.class, "node.GHOST_DB_MAX_CONNECTIONS", 10,
			"Pool size of the GHOST database");

	private static final PropCat P2P = new PropCat("P2P", "Peers");
	public static final Prop<Integer> P2P_NUM_BOOTSTRAP_CONNECTIONS = prop(P2P, Integer.class, "P2P.NumBootstrapConnections", 1,
			"Number of bootstrap connections");
	public static final Prop<String> P2P_BOOTSTRAP_NID_PEERS = prop(P2P, String.class, "P2P.BootstrapNidPeers", "",
			"';' list of peer nids to connect to first");
	public static final Prop<String> P2P_REBROADCAST_NID_PEERS = prop(P2P, String.class, "P2P.reBroadcastToNidPeers", "",
			"';' list of peer nids that new transactions are rebroadcast to");
	public static final Prop<Integer> P2P_PORT = prop(P2P, Integer.class, "P2P.Port", -1,
			"Port of the P2P servlet /anne; -1 takes the network's default P2P port");
	public static final Prop<String> P2P_MY_ADDRESS = prop(P2P, String.class, "P2P.myAddress", "",
			"This node's external address, host[:port]");
	public static final Prop<String> P2P_MY_PLATFORM = prop(P2P, String.class, "P2P.myPlatform", "PC",
			"Platform name sent to peers");
	public static final Prop<Boolean> P2P_SHARE_MY_NID = prop(P2P, Boolean.class, "P2P.shareMyNid", true,
			"Tell peers this node's nid");
	public static final Prop<Boolean> P2P_GET_MORE_PEERS = prop(P2P, Boolean.class, "P2P.getMorePeers", true,
			"Take the peers that peers offer");
	public static final Prop<String> REMOTE_ADMIN_NIDS = prop(P2P, String.class, "node.remote_admin_nidsr", "",
			"';' list of nid:COMMAND:... entries naming who may send which admin commands to this node");
	public static final Prop<Boolean> P2P_AUTO_APPROVE_NEURON_AUDITS = prop(P2P, Boolean.class, "P2P.autoApproveNeuronAudits", false,
			"Answer peers' neuron audits without asking");
	public static final Prop<Boolean> A2A_ANTOR_PROVIDER = prop(P2P, Boolean.class, "P2P.antorProvider", true,
			"Serve ANTOR file chunks to peers");
	public static final Prop<Boolean> AUTO_ANTOR_NEW_RELEASE = prop(P2P, Boolean.class, "node.AUTO_ANTOR_NEW_RELEASE", false,
			"Fetch new node releases over ANTOR");
	public static final Prop<Boolean> AUTO_ANTOR_NEW_X64_RELEASE = prop(P2P, Boolean.class, "node.AUTO_ANTOR_NEW_X64_RELEASE", false,
			"Fetch new x64 node releases over ANTOR");
	public static final Prop<Boolean> ANNODE_DSCVRY_PEERS_ONLY = prop(P2P, Boolean.class, "node.ANNODE_DSCVRY_PEERS_ONLY", false,
			"Answer discovery only for peers");
	public static final Prop<String> ANNODE_DSCVRY_MAP = prop(P2P, String.class, "node.ANNODE_DSCVRY_MAP", "",
			"';' list of passphrases whose nids this node serves for discovery");
	public static final Prop<String> DCVERY_SIGS = prop(P2P, String.class, "node.DCVERY_SIGS", "",
			"';' list of nid:sig discovery proofs");
	public static final Prop<String> API_FUNCTION_BL = prop(P2P, String.class, "node.API_FUNCTION_BL", "",
			"';' list of ecom types this node refuses");
	public static final Prop<Integer> BAD_COMS_BEFORE_SYNC_RESET = prop(P2P, Integer.class, "node.bad_coms_before_sync_mode", 10,
			"Consecutive failed peer calls before LIVE falls back to SYNC");
	public static final Prop<Integer> BAD_COMS_BEFORE_TOR_MODE = prop(P2P, Integer.class, "node.bad_coms_before_tor_reset", 30,
			"Consecutive failed peer calls before Tor is restarted");

	private static final PropCat API = new PropCat("API", "HTTP API");
	public static final Prop<Boolean> API_SERVER = prop(API, Boolean.class, "API.Server", true,
			"Start the API's web server");
	public static final Prop<String> API_LISTEN = prop(API, String.class, "API.Listen", "127.0.0.1",
			"Host interface the API listens on; 0.0.0.0 for all");
	public static final Prop<Integer> API_PORT = prop(API, Integer.class, "API.Port", -1,
			"Port of the API; -1 takes the network's default web port");
	public static final Prop<String> API_ALLOWED = prop(API, String.class, "API.allowed", "127.0.0.1; localhost; [0:0:0:0:0:0:0:1];",
			"';' list of hosts or subnets allowed to call the API");
	public static final Prop<Boolean> API_ACCEPT_SURPLUS_PARAMS = prop(API, Boolean.class, "API.AcceptSurplusParams", false,
			"Accept parameters a handler does not declare");
	public static final Prop<String> API_ALLOWED_ORIGINS = prop(API, String.class, "API.AllowedOrigins", "*",
			"CORS allowed origins");
	public static final Prop<String> API_UI_DIR = prop(API, String.class, "API.UI_Dir", "html/ui",
			"Folder of the web UI files the API serves");
	public static final Prop<String> BLOCKING_PATS = prop(API, String.class, "anne.blockingPatterns", "",
			"';' list of from:type:reln relon patterns this node refuses, '*' for any");
	public static final Prop<String> API_ADMIN_KEY_LIST = prop(API, String.class, "API.adminKeyList", "",
			"';' list of keys for the admin API calls");
	public static final Prop<String> API_DOC_MODE = prop(API, String.class, "API.DocMode", "legacy",
			"Documentation mode of the API listing");
	public static final Prop<Boolean> API_SSL = prop(API, Boolean.class, "API.SSL", false,
			"Links to the API use https");
	public static final Prop<Boolean> CORS_PROXY = prop(API, Boolean.class, "API.corsProxy", false,
			"Register the general CORS proxy handler");
	public static final Prop<String> LOCALHOST_ONLY_ADMIN_PASSPHRASES = prop(API, String.class, "node.LOCALHOST_ONLY_ADMIN_PASSPHRASES", "",
			"';' list of passphrases the localhost admin calls may sign with");
	public static final Prop<String> ANNODE_START_PAGE = prop(API, String.class, "node.ANNODE_START_PAGE", "index.php",
			"Page served at /");

	private static final PropCat TOR = new PropCat("TOR", "Tor");
	public static final Prop<Integer> TOR_SOCKS_PORT = prop(TOR, Integer.class, "node.TOR_SOCKS_PORT", 9150,
			"SOCKS port of the node's Tor");
	public static final Prop<Integer> TOR_CONTROL_PORT = prop(TOR, Integer.class, "node.TOR_CONTROL_PORT", 9151,
			"Control port of the node's Tor");
	public static final Prop<Integer> TOR_HTTP_PORT = prop(TOR, Integer.class, "node.TOR_HTTP_PORT", 9119,
			"Onion port of the API when TOR_FOR_API is on");
	public static final Prop<Boolean> TOR_FOR_API = prop(TOR, Boolean.class, "node.TOR_FOR_API", false,
			"Publish the API on the node's onion");
	public static final Prop<String> TOR_HIDDEN_SERVICES = prop(TOR, String.class, "node.TOR_HIDDEN_SERVICES", "",
			"';' list of extra onion ports, each virtualPort::localPort");
	public static final Prop<Boolean> TOR_FORCE_CLEAN = prop(TOR, Boolean.class, "node.TOR_FORCE_CLEAN", false,
			"Kill whatever holds the Tor ports before starting Tor");
	public static final Prop<Boolean> TOR_AUTO_RESTART_ON_NIC_CHANGE = prop(TOR, Boolean.class, "node.TOR_AUTO_RESTART_ON_NIC_CHANGE", false,
			"Restart Tor when a network interface changes");
	public static final Prop<Integer> TOR_BOOTUP_TIMEOUT = prop(TOR, Integer.class, "node.TOR_BOOTUP_TIMEOUT", 180000,
			"Milliseconds to wait for Tor to bootstrap");
	public static final Prop<Boolean> TOR_DEBUG = prop(TOR, Boolean.class, "node.TOR_DEBUG", false,
			"Log Tor key files and output");
	public static final Prop<Boolean> TORRC_SANDBOX1 = prop(TOR, Boolean.class, "node.TORRC_SANDBOX1", false,
			"Run Tor with Sandbox 1");
	public static final Prop<Boolean> TOR_AMAIL = prop(TOR, Boolean.class, "node.TOR_AMAIL", true,
			"Serve amail over the onion only, SMTP bound to localhost");

	private static final PropCat MAIL = new PropCat("MAIL", "Amail and SMTP");
	public static final Prop<Integer> SMTP_PORT = prop(MAIL, Integer.class, "node.SMTP_PORT", 2525,
			"Port of the node's SMTP server");
	public static final Prop<Integer> SMTP_OUTBOUND_PORT = prop(MAIL, Integer.class, "node.SMTP_OUTBOUND_PORT", 25,
			"Port of the local mail relay used to send");
	public static final Prop<String> SMTP_MAIL_LOCALHOST = prop(MAIL, String.class, "node.SMTP_MAIL_LOCALHOST", "localhost",
			"Host name given in SMTP HELO");
	public static final Prop<String> SMTP_DOMAINS = prop(MAIL, String.class, "node.SMTP_DOMAINS", "",
			"';' list of mail domains this node accepts");

	private static final PropCat CALLS = new PropCat("CALLS", "Anne calls and STUN");
	public static final Prop<Boolean> ANNE_CALLS_LINKS = prop(CALLS, Boolean.class, "node.activate_annecalllinks", false,
			"Allow call links");
	public static final Prop<Boolean> ANNE_CALLS_ALLOW_INBOUND_REQ = prop(CALLS, Boolean.class, "node.ANNE_CALLS_ALLOW_INBOUND_REQ", true,
			"Accept incoming calls");
	public static final Prop<Boolean> ANNE_CALLS_MSGS_OK = prop(CALLS, Boolean.class, "node.ANNE_CALLS_MSGS_OK", true,
			"Accept video messages for missed calls");
	public static final Prop<Boolean> STUN_SERVLET = prop(CALLS, Boolean.class, "node.STUN_SERVLET", false,
			"Run the node's own STUN server");
	public static final Prop<Integer> STUN_PORT = prop(CALLS, Integer.class, "node.STUN_PORT", 3478,
			"Port of the STUN server");
	public static final Prop<String> STUN_DOMAIN = prop(CALLS, String.class, "node.STUN_DOMAIN", "",
			"Domain under which the STUN server is reached");
	public static final Prop<Boolean> STUN_LOCAL_ONLY = prop(CALLS, Boolean.class, "node.STUN_LOCAL_ONLY", true,
			"STUN answers local clients only");

	private static final PropCat PHP = new PropCat("PHP", "PHP pages");
	public static final Prop<Boolean> ACTIVATE_PHP = prop(PHP, Boolean.class, "node.ACTIVATE_PHP", false,
			"Serve .php pages");
	public static final Prop<String> PATH_TO_PHP = prop(PHP, String.class, "node.PATH_TO_PHP", "",
			"php binary, for example /usr/bin/php");
	public static final Prop<String> PATH_TO_PHP_CGI = prop(PHP, String.class, "node.PATH_TO_PHP_CGI", "",
			"php-cgi binary, for example /usr/bin/php-cgi");
	public static final Prop<String> PHP_FPM_HOST = prop(PHP, String.class, "node.PHP_FPM_HOST", "",
			"Host of PHP-FPM, for example 127.0.0.1");
	public static final Prop<Integer> PHP_FPM_PORT = prop(PHP, Integer.class, "node.PHP_FPM_PORT", 0,
			"Port of PHP-FPM, for example 9000; 0 looks for it");

	private static final PropCat ALTDATA = new PropCat("ALTDATA", "Alt data");
	public static final Prop<String> AD_SEEDS = prop(ALTDATA, String.class, "node.AD_SEEDS", "",
			"';' list of passphrases that sign alt data");
	public static final Prop<String> AD_PROVIDER_OF = prop(ALTDATA, String.class, "node.AD_PROVIDER_OF", "",
			"';' list of alt data types this node provides");
	public static final Prop<Boolean> AD_HELPER_PARTICIPATE = prop(ALTDATA, Boolean.class, "node.AD_HELPER_PARTICIPATE", false,
			"Relay other nodes' alt data");
	public static final Prop<String> AD_TYPE_WHITELIST = prop(ALTDATA, String.class, "node.AD_TYPE_WHITELIST", "ANNODE_SERVICES",
			"';' list of alt data types handled");
	public static final Prop<Boolean> AD_WEBSOCKET = prop(ALTDATA, Boolean.class, "node.AD_WEBSOCKET", false,
			"Publish alt data on the websocket");

	private static final PropCat GHOSTNET = new PropCat("GHOSTNET", "GHOSTNET");
	public static final Prop<Integer> GHOSTNET_BOOTUP_DELAY = prop(GHOSTNET, Integer.class, "node.GHOSTNET_BOOTUP_DELAY", 30000,
			"Milliseconds to wait for Tor circuits before the clusters start");
	public static final Prop<Integer> GHOSTNET_CLUSTER_SYNC_BOOT_DELAY = prop(GHOSTNET, Integer.class, "node.GHOSTNET_CLUSTER_SYNC_BOOT_DELAY", 60,
			"Seconds before the first cluster sync");
	public static final Prop<String> GHOST_CLUSTER_TYPES = prop(GHOSTNET, String.class, "node.GHOST_CLUSTER_TYPES", "",
			"';' list of cluster types; each needs TYPE.cluster_nids");
	public static final Prop<String> GHOST_LEDGER_CLUSTER_NIDS = prop(GHOSTNET, String.class, "node.GHOST_LEDGER_CLUSTER_NIDS", "",
			"';' list of ledger:::nid::nid entries");
	public static final Prop<String> GN_CLUSTER_TBLS = prop(GHOSTNET, String.class, "GHOSTNET.tables_by_adtype", "",
			"';' list of adtype:::table::table entries");
	public static final Prop<String> GN_MIRRORS_IN = prop(GHOSTNET, String.class, "node.GN_MIRRORS_IN", "",
			"';' list of mirror scopes pushed to this node");
	public static final Prop<String> GN_MIRRORS_OUT = prop(GHOSTNET, String.class, "node.GN_MIRRORS_OUT", "",
			"';' list of mirror scopes this node pushes");
	public static final Prop<Boolean> GHOSTNET_LEDGER_SYNC_ACCT_OUTBOUND_OK = prop(GHOSTNET, Boolean.class, "node.GHOSTNET_LEDGER_SYNC_ACCT_OUTBOUND_OK", false,
			"Send ledger account syncs out");
	public static final Prop<Boolean> GHOSTNET_BOOTY_UPLOAD_PUBLIC = prop(GHOSTNET, Boolean.class, "node.GHOSTNET_BOOTY_UPLOAD_PUBLIC", false,
			"Accept public booty uploads");
	public static final Prop<Boolean> GHOSTNET_BOOTY_FORCE_SELF_CACHE = prop(GHOSTNET, Boolean.class, "node.GHOSTNET_BOOTY_FORCE_SELF_CACHE", false,
			"Cache booty on this node");
	public static final Prop<Integer> GHOSTNET_ANT_FORCE_THRESH = prop(GHOSTNET, Integer.class, "node.GHOSTNET_ANT_FORCE_THRESH", 3,
			"ANTOR threshold reported to clients");
	public static final Prop<Boolean> HOMEUSER_GHOST_UPLOADS_OK = prop(GHOSTNET, Boolean.class, "node.HOMEUSER_GHOST_UPLOADS_OK", false,
			"Accept uploads from users homed here");
	public static final Prop<Integer> DISCOVERY_HOME_FEE_ANNIES = prop(GHOSTNET, Integer.class, "node.DISCOVERY_HOME_FEE_ANNIES", 0,
			"Annies a user pays to make this node its home; 0 is free");
	public static final Prop<Integer> ANNIES_NEGATIVE_ALLOWABLE = prop(GHOSTNET, Integer.class, "node.ANNIES_NEGATIVE_ALLOWABLE", 0,
			"Annies a ghost tab may run below zero");
	public static final Prop<Integer> GROUP_MOD_MAX_GROUPS_TO_SYNC = prop(GHOSTNET, Integer.class, "node.GROUP_MOD_MAX_GROUPS_TO_SYNC", 50,
			"Public groups checked per health round");
	public static final Prop<Integer> GROUP_MSG_EDIT_WINDOW_SECS = prop(GHOSTNET, Integer.class, "node.GROUP_MSG_EDIT_WINDOW_SECS", 300,
			"Seconds a group message stays editable");
	public static final Prop<String> ADF_SWAPS_CLUSTER_NIDS = prop(GHOSTNET, String.class, "node.ADF_SWAPS_CLUSTER_NIDS", "",
			"';' list of the swap cluster's nids");
	public static final Prop<String> SWAP_SETTLER_NID = prop(GHOSTNET, String.class, "node.SWAP_SETTLER_NID", null,
			"Unsigned nid that settles swaps; unset turns swaps off");
	public static final Prop<Integer> SWAP_NODE_OFFSET = prop(GHOSTNET, Integer.class, "node.SWAP_NODE_OFFSET", -1,
			"This node's place among the swap nodes; -1 for none");
	public static final Prop<Integer> SWAP_NODE_OFFSET_TOTAL_NODES = prop(GHOSTNET, Integer.class, "node.SWAP_NODE_OFFSET_TOTAL_NODES", 1,
			"Number of swap nodes");
	public static final Prop<String> ALT_DEPOSIT_ADDRESSES = prop(GHOSTNET, String.class, "node.ALT_DEPOSIT_ADDRESSES", "",
			"';' list of TICKER::address deposit addresses");

	private static final PropCat MINING = new PropCat("MINING", "Mining");
	public static final Prop<String> SOLO_MINING_PASSPHRASES = prop(MINING, String.class, "node.SOLO_MINING_PASSPHRASES", "",
			"';' list of passphrases this node mines for");
	public static final Prop<String> SHARE_MINING_PASSPHRASES = prop(MINING, String.class, "node.SHARE_MINING_PASSPHRASES", "",
			"';' list of passphrases this node share-mines for");
	public static final Prop<Boolean> ALLOW_OTHER_SOLO_MINERS = prop(MINING, Boolean.class, "node.ALLOW_OTHER_SOLO_MINERS", false,
			"Take solo nonces for accounts not listed here");
	public static final Prop<Boolean> ALLOW_OTHER_SHARE_MINERS = prop(MINING, Boolean.class, "node.ALLOW_OTHER_SHARE_MINERS", false,
			"Take share nonces for accounts not listed here");
	public static final Prop<Integer> DIFF_CHAIN_RATIO_STOPPER = prop(MINING, Integer.class, "node.DIFF_CHAIN_RATIO_STOPPER", 0,
			"Handed to the blockchain processor (setDCRS)");
	public static final Prop<Integer> GG_RATIO_STOPPER = prop(MINING, Integer.class, "node.GG_RATIO_STOPPER", 0,
			"Handed to the blockchain processor (setGGRS)");

	private static final PropCat GUI = new PropCat("GUI", "Desktop window");
	public static final Prop<String> ICON_LOCATION = prop(GUI, String.class, "node.ICON_LOCATION", "/annecoin.png",
			"Resource path of the window and tray icon");
	public static final Prop<Boolean> ADMIN_ENABLED = prop(GUI, Boolean.class, "node.ADMIN_ENABLED", false,
			"Offer remote admin of peers in the peer view");

	private static final PropCat LOGGING = new PropCat("LOGGING", "Logging and debugging");
	public static final Prop<Boolean> SHOW_ALTDATA_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ALTDATA_LOG", false,
			"Log alt data");
	public static final Prop<Boolean> SHOW_SCAT_LOG = prop(LOGGING, Boolean.class, "node.SHOW_SCAT_LOG", false,
			"Log scatlerts");
	public static final Prop<Boolean> SHOW_RAM_LOG = prop(LOGGING, Boolean.class, "node.SHOW_RAM_LOG", false,
			"Log memory use");
	public static final Prop<Boolean> SHOW_SOCKETS_LOG = prop(LOGGING, Boolean.class, "node.SHOW_SOCKETS_LOG", false,
			"Log websockets");
	public static final Prop<Boolean> SHOW_ANNEL1_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ANNEL1_LOG", false,
			"Log the first relon layer");
	public static final Prop<Boolean> SHOW_BLOCK_LOG = prop(LOGGING, Boolean.class, "node.SHOW_BLOCK_LOG", false,
			"Log blocks");
	public static final Prop<Boolean> SHOW_IPCHG_LOG = prop(LOGGING, Boolean.class, "node.SHOW_IPCHG_LOG", false,
			"Log address changes");
	public static final Prop<Boolean> SHOW_ANCRON_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ANCRON_LOG", false,
			"Log ANCRON jobs");
	public static final Prop<Boolean> SHOW_BLC_LOG = prop(LOGGING, Boolean.class, "node.SHOW_BLC_LOG", false,
			"Log blacklists and cool-offs");
	public static final Prop<Boolean> SHOW_NUMINER_LOG = prop(LOGGING, Boolean.class, "node.SHOW_NUMINER_LOG", false,
			"Log NuMiner");
	public static final Prop<Boolean> SHOW_ANTOR_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ANTOR_LOG", false,
			"Log ANTOR");
	public static final Prop<Boolean> SHOW_OTHER_LOG = prop(LOGGING, Boolean.class, "node.SHOW_OTHER_LOG", false,
			"Log everything else");
	public static final Prop<Boolean> SHOW_ANNECALLS_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ANNECALLS_LOG", false,
			"Log anne calls");
	public static final Prop<Boolean> SHOW_ADDNS_LOG = prop(LOGGING, Boolean.class, "node.SHOW_ADDNS_LOG", false,
			"Log ADDNS");
	public static final Prop<Boolean> SHOW_AMAIL_LOG = prop(LOGGING, Boolean.class, "node.SHOW_AMAIL_LOG", false,
			"Log amail");
	public static final Prop<Boolean> DEBUG_ALL_LIVE_BLOCKS = prop(LOGGING, Boolean.class, "node.DEBUG_ALL_LIVE_BLOCKS", false,
			"Log every live block candidate");
	public static final Prop<Boolean> DEBUG_THREADS = prop(LOGGING, Boolean.class, "node.DEBUG_THREADS", false,
			"Trace lock entry and exit");
	public static final Prop<Boolean> DEV_MOCK_MINING = prop(LOGGING, Boolean.class, "node.DEV_MOCK_MINING", false,
			"Forge blocks with the mock generator (development)");
	public static final Prop<Boolean> DEV_SOLO_MODE = prop(LOGGING, Boolean.class, "node.DEV_SOLO_MODE", false,
			"Run GHOSTNET without a cluster (development)");
}
