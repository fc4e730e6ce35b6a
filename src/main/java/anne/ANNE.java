/*
 * Bootstraps and holds the running node as static state. main picks a configuration route (plain
 * file, password-decrypted file, or a Swing editor whose close event continues the boot) and hands
 * the resulting PropertyService to loadANNODE. loadANNODE builds the databases, blockchain,
 * services, peers and API, starts the thread pool and then embedded Tor, so every static getter
 * below returns null until it has run. startTor, restartTor and the network-change listener manage
 * the Tor process and its SOCKS and control ports. sendViaTor carries JSON requests to onion peers
 * through that SOCKS port, and shutdown stops the parts in a fixed order exactly once.
 */
package anne;

import anne.ANTOR.ANTORUS;
import anne.GHOSTNET.EmbedYtDlp;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.GHOSTNET.GhostDb;
import anne.GHOSTNET.SyncStatusWidget;
import anne.db.WildManager;
import anne.external_data.AnneSmtpServer;
import anne.external_data.ChaindataWebsocket;
import anne.external_data.OSNotify;
import anne.gui.TextFileHandler_headless;
import anne.gui.TextFileViewer;
import anne.gui.config_builder;
import anne.net.NetworkParameters;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.tor.EmbedTor;
import anne.tor.NetworkChangeDetector;
import anne.tor.TorHelper;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import normelia.util.AnneUtils;

import brs.Blockchain;
import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.Generator;
import brs.OCLPoC;
import brs.Transaction;
import brs.TransactionProcessorImpl;
import brs.TransactionType;
import brs.Version;
import brs.db.BlockDb;
import brs.db.TransactionDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.db.store.BlockchainStore;
import brs.db.store.Dbs;
import brs.db.store.DerivedTableManager;
import brs.db.store.Stores;
import brs.deeplink.DeeplinkQRCodeGenerator;
import brs.http.API;
import brs.http.APITransactionManager;
import brs.http.APITransactionManagerImpl;
import brs.props.Prop;
import brs.props.PropertyService;
import brs.props.PropertyServiceImpl;
import brs.services.AccountService;
import brs.services.BlockService;
import brs.services.ParameterService;
import brs.services.TimeService;
import brs.services.TransactionService;
import brs.services.impl.AccountServiceImpl;
import brs.services.impl.BlockServiceImpl;
import brs.services.impl.ParameterServiceImpl;
import brs.services.impl.TimeServiceImpl;
import brs.statistics.StatisticsManagerImpl;
import brs.util.JSON;
import brs.util.LoggerConfigurator;
import brs.util.SyncCacheImpl;
import brs.util.ThreadPool;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Private constructor and static members only; every consumer reaches node state through these
 * statics.
 */
public final class ANNE {
    
  /**
   * Default to testnet until loadANNODE overwrites both from NETWORK_NAME.
   */
  public static String NETWORK_NAME_lowercase = "testnet";
  public static Boolean bTESTNET = true; //false on mainnet
  public static Boolean isTestnet(){
    return ANNE.bTESTNET;
  }

  /**
   * Filled in loadANNODE from the "anne.nodeAccountId" property; the Long is that string converted
   * by Conversions.getSignedLong. Both stay null before that.
   */
  public static String annode_nidlongstr = null;
  public static Long annode_nid = null;
  /**
   * This class only reads the flag. While it is false, sendViaTor sends nothing and counts waiting
   * calls, and startTor skips GHOST_CLUSTER.ONE_TIME_INIT.
   */
  public static Boolean bTOR_IS_BOOTSTRAPPED = false;

  /**
   * The P2P port is both the onion virtual port and the local port of the P2P hidden service, and
   * sendViaTor always dials it on the remote onion. The web port is the virtual port of the
   * optional API hidden service.
   */
  public static int DEFAULT_P2P_PORT = 9115;
  public static int DEFAULT_WEB_PORT = 9116;
  public static Boolean GHOSTNET_ACTIVE = false;
  public static final int GHOSTNET_START_BLOCK = 556178;
  public static final Long GHOSTNET_GENSIS_BLOCK_ID = -8896843674660217826L;
  public static final String GHOSTNET_PROTOCOL = "A3";


  public static final Version VERSION = Version.parse("v1.6.0");

  public static final String APPLICATION = "ANNE";


  public static final String CONF_FOLDER = "./conf";
  public static final String DEFAULT_PROPERTIES_NAME = "node-default.properties";
  public static final String PROPERTIES_NAME = "node.properties";

  /**
   * Short name "cpw", long name "config", one argument; main looks it up by getOpt(), so "-cpw" or
   * "--config" select the folder.
   */
  public static final Option CONF_FOLDER_OPTION = Option.builder("cpw").longOpt("config").argName("conf folder").numberOfArgs(1).desc("The configuration folder to use").build();
  /**
   * Short "c" means the config password, not the config folder. "l" and "h" take no argument.
   */
  public static final Options CLI_OPTIONS = new Options().addOption(Option.builder("c").longOpt("configpw").hasArg().desc("config encryption decryption password").build()).addOption(Option.builder("d").longOpt("decryptf").hasArg().desc("save decrypted copy of config file").build()).addOption(Option.builder("n").longOpt("nameconfig").hasArg().desc("config name").build()).addOption(CONF_FOLDER_OPTION).addOption(Option.builder("l").longOpt("headless").desc("Run in headless mode").build()).addOption(Option.builder("h").longOpt("help").build());


  private static final Logger logger = LoggerFactory.getLogger(ANNE.class);
  /**
   * Null before the first successful startTor and again after a failed start or a restart's stop;
   * every use checks for null first.
   */
  private static EmbedTor tor = null;
  private static Stores stores;
  private static Dbs dbs;
  private static ThreadPool threadPool;
  private static BlockchainImpl blockchain;
  private static BlockchainProcessorImpl blockchainProcessor;
  private static TransactionProcessorImpl transactionProcessor;
  private static TransactionService transactionService;
  public static PropertyService propertyService;
  private static DBCacheManagerImpl dbCacheManager;
  private static API api;
  private static DerivedTableManager derivedTableManager;

  /**
   * Null until Tor has been started; otherwise the Ed25519 public key held by the EmbedTor
   * instance.
   */
  public byte[] getP2PApiPubKey() {
    if (this.tor == null) {
      return null;
    }
    return this.tor.getEdPubKey();
  }

  public static String getP2pOnionAddress() {
    if (tor == null) {
      return null;
    }
    return tor.getOnionAddress();
  }

  /**
   * Derives key material from the node's private key.
   * Uses HMAC-SHA256 keyed with the private key over the context string.
   */
  public static byte[] deriveTorKeyFromNodeKey(byte[] nodePrivateKey, String context) throws Exception {
    Mac hmac = Mac.getInstance("HmacSHA256");
    SecretKeySpec keySpec = new SecretKeySpec(nodePrivateKey, "HmacSHA256");
    hmac.init(keySpec);

    // getBytes() uses the platform default charset, so a non-ASCII context gives different bytes
    // on differently configured hosts. The HMAC-SHA256 output is always 32 bytes, whatever the key
    // length.
    byte[] derivedKey = hmac.doFinal(context.getBytes());

    return derivedKey;
  }

  public static String getNodeAccountIdStr(){
    return annode_nidlongstr;
  }

  /**
   * Reports in use only if a plain TCP connect to loopback succeeds. Any IOException, such as
   * connection refused, counts as free. No connect timeout is set.
   */
  private static boolean isPortInUse(int port) {
    try {
      java.net.Socket s = new java.net.Socket("127.0.0.1", port);
      s.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Chooses shell commands by os.name. Any other OS runs nothing and only waits the 500 ms. Each
   * command gets at most 2 seconds before the method moves on, and any exception is logged at
   * debug and swallowed.
   */
  private static void killProcessOnPort(int port) {
    String os = System.getProperty("os.name").toLowerCase();
    try {
      if (os.contains("win")) {
                // Windows: Find and kill process using the port
        ProcessBuilder pb = new ProcessBuilder(
          "cmd.exe", "/c",
          "for /f \"tokens=5\" %a in ('netstat -ano ^| findstr :" + port + " ^| findstr LISTENING') do taskkill /F /PID %a"
          );
        Process p = pb.start();
        p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
      } else if (os.contains("mac") || os.contains("nix") || os.contains("nux")) {
                // Mac/Linux: kill process on port
        ProcessBuilder pb = new ProcessBuilder(
          "sh", "-c",
          "lsof -ti :" + port + " | xargs kill -9 2>/dev/null || fuser -k " + port + "/tcp 2>/dev/null"
          );
        Process p = pb.start();
        p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
      }
      Thread.sleep(500); // Give it a moment to release
    } catch (Exception e) {
      // Ignore - might not be running
      logger.debug("No existing process on port {} or cleanup failed", port);
    }
  }

  /**
   * Only installed when TOR_AUTO_RESTART_ON_NIC_CHANGE is set. The callback runs on the detector's
   * polling schedule of 5000 ms.
   */
  private static void initNetworkChangeListener() {
    NetworkChangeDetector detector = new NetworkChangeDetector();

    detector.addListener(() -> {
      System.out.println("_+++++++++++++++++++++++++++++++++++++++++++++++++++");
      System.out.println("[APP] Network interface changed - restarting Tor...");
      System.out.println("_+++++++++++++++++++++++++++++++++++++++++++++++++++");
      logger.warn("[APP] Network interface changed - restarting Tor...");

        // Only restart if Tor is currently running
      if (isTorHealthy()) {
                // Step 1: Stop Tor gracefully
        if (tor != null) {
          try {
            tor.stop();
          } catch (Exception e) {
            System.out.println("Error stopping Tor: " + e.getMessage());
          }
        }

                // Step 2: Clean up any lingering Tor processes and ports

        try {
          if (isPortInUse(TorHelper.TOR_SOCKS_PORT)) {
            killProcessOnPort(TorHelper.TOR_SOCKS_PORT);
          }
          if (isPortInUse(TorHelper.TOR_CONTROL_PORT)) {
            killProcessOnPort(TorHelper.TOR_CONTROL_PORT);
          }
          // Fixed 2 second pause so the killed processes can release their sockets before startTor
          // probes the ports again.
          Thread.sleep(2000); // Wait for ports to release
        } catch (Exception e) {
          System.out.println("Error cleaning ports: " + e.getMessage());
        }

                // Reset peers before restart
        Peers.resetTheirNonce2s();

                // Step 3: Start fresh
        startTor();
      }
    });

    detector.startMonitoring(5000); // Check every 5 seconds
  }

  /**
   * Refuses to run once shutdown has begun. Resetting waiting_for_tor restarts sendViaTor's
   * bootstrap wait counter from zero for the new instance.
   */
  public static void startTor() {
    if (ANNE.b_IS_SHUTTING_DOWN) { return; }
    logger.info("START TOR CALLED");
    waiting_for_tor = 0;

    // Local flag fixed to true, so the body always runs.
    Boolean bTOR_P2P_ENABLED = true;

    if (bTOR_P2P_ENABLED) {
      try {
                // First, check if ports are already in use
        if (isPortInUse(TorHelper.TOR_SOCKS_PORT) || isPortInUse(TorHelper.TOR_CONTROL_PORT)) {
          boolean force_clean = getPropertyService().getBoolean(Props.TOR_FORCE_CLEAN);
          if (!force_clean) {
            logger.error("Ports " + TorHelper.TOR_SOCKS_PORT + "/" + TorHelper.TOR_CONTROL_PORT + " are already in use!");
            logger.error("Please run: killall tor (Linux/Mac) or taskkill /F /IM tor.exe (Windows)");
            logger.error("Or enable TOR_FORCE_CLEAN=true in config to auto-kill.");
            return;
          } else {
            logger.warn("Ports " + TorHelper.TOR_SOCKS_PORT + "/" + TorHelper.TOR_CONTROL_PORT + " are in use. TOR_FORCE_CLEAN=true - Attempting to kill existing Tor processes...");
            killProcessOnPort(TorHelper.TOR_SOCKS_PORT);
            killProcessOnPort(TorHelper.TOR_CONTROL_PORT);
            Thread.sleep(2000);
          }
        }

        // createDirectories also makes any missing parent folders of the ANTORUS working
        // directory.
        File torWorkingDir = new File(ANTORUS.getTorDataWorkingDir());
        System.out.println(torWorkingDir.toPath());
        if (!torWorkingDir.exists()) {
          Files.createDirectories(torWorkingDir.toPath());
          logger.info("Created Tor working directory at: {}", torWorkingDir.getAbsolutePath());
        } else {
          logger.info("Tor working directory already exists at: {}", torWorkingDir.getAbsolutePath());
        }


                // Onion address and keys come from the network parameters
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        byte[] annePrivateKey = npab.getNodePrivKeyBytes();    // ANNE's node key
        String p2pOnion      = npab.getMyOnion();

        byte[] edPubKey = npab.getTorPubKey();

        // Headless runs have no GUI instance, so the onion is only pushed to a window when one
        // exists.
        if (ANNEGUI.getInstance() != null){
          ANNEGUI.getInstance().updateMyOnion(p2pOnion);
        } //not always a gui now

        logger.info("VRF-generated onion for NID {}: {}",
              ANNE.annode_nid,p2pOnion);
                tor = new EmbedTor(edPubKey);
        String workingtordir = ANTORUS.getTorDataWorkingDir();
        File torDir = new File(workingtordir);
        if (!torDir.exists()){
          System.out.println("working tor directoy doesn't exist yet.");
        }

        // Maps onion virtual port to local port. With TOR_FOR_API on testnet and TOR_HTTP_PORT
        // 9119 the map holds 9115→9115 and 9116→9119; on mainnet the second entry becomes
        // 9116→12129.
        Map<Integer, Integer> ports = new HashMap<>();
        ports.put(DEFAULT_P2P_PORT, DEFAULT_P2P_PORT);
        if (propertyService.getBoolean(Props.TOR_FOR_API)) {
                // On mainnet a TOR_HTTP_PORT of 9119 is remapped to 12129.
          int torHttpPort = propertyService.getInt(Props.TOR_HTTP_PORT);
          if (!isTestnet() && torHttpPort == 9119) {
            torHttpPort = 12129;
          }
          ports.put(DEFAULT_WEB_PORT, torHttpPort);
        }

        try {
                    // Extra hidden services, each entry "virtualPort::localPort"
          List<String> hidden_services = getPropertyService().getStringList(Props.TOR_HIDDEN_SERVICES);
          if (hidden_services != null) {
            for (String entry : hidden_services) {
              String trimmed = entry == null ? "" : entry.trim();
              if (trimmed.isEmpty()) {
                continue;
              }

              int sep = trimmed.indexOf("::");
              if (sep <= 0 || sep == trimmed.length() - 2) {
                logger.warn("Skipping malformed {} entry: '{}'", "TOR_HIDDEN_SERVICES", trimmed);
                continue;
              }

              try {
                int virtualPort = Integer.parseInt(trimmed.substring(0, sep).trim());
                int localPort = Integer.parseInt(trimmed.substring(sep + 2).trim());
                if (virtualPort < 1 || virtualPort > 65535 || localPort < 1 || localPort > 65535) {
                  logger.warn("Port out of range in {} entry: '{}'", "TOR_HIDDEN_SERVICES", trimmed);
                  continue;
                }
                if (ports.containsKey(virtualPort) && !ports.get(virtualPort).equals(localPort)) {
                  logger.warn("{} overrides virtual port {}: {} -> {}", "TOR_HIDDEN_SERVICES", virtualPort, ports.get(virtualPort), localPort);
                }
                ports.put(virtualPort, localPort);
                logger.info("  Hidden service {} → 127.0.0.1:{}", virtualPort, localPort);
              } catch (NumberFormatException e) {
                logger.warn("Non-numeric port in {} entry: '{}'", "TOR_HIDDEN_SERVICES", trimmed);
              }
            }
          }
          // Any failure here stops the half-started instance and leaves tor null. restartTor then
          // skips torReady, and the onion publishing below never runs.
          tor.startWithPorts(torDir, ports, p2pOnion, annePrivateKey, edPubKey);
                } catch (Exception e) {
          e.printStackTrace();
          try {
            tor.stop();
          } catch (Exception stopEx) {
            logger.warn("Error stopping Tor: {}", stopEx.getMessage());
          }
          tor = null;
          return;
        }

                // Publish the onion address to the self peer as soon as it is known.
        String onDiskOnion = tor.getOnionAddress();

        if (onDiskOnion != null) {
          Peers.getSelfPeer().setOnionAddress(onDiskOnion);

          logger.info("P2P Hidden Service available at: {}", onDiskOnion);

          System.out.println("=== YOUR ON DISK ONION ADDRESS ===");
          System.out.println(onDiskOnion);
          System.out.println("==============================");
          System.out.println("\n=== DIAGNOSTIC DEBUG ===");
          System.out.println("Ed25519 Public Key (hex): " + TorHelper.bytesToHex(edPubKey));
          System.out.println("Tor's claimed onion: " + onDiskOnion);

                // Compare the hostname file with the reported onion.
          File hostnameFile = new File("tor-data/p2p/hs/hostname");

          if (hostnameFile.exists()) {
            String actualHostname = new String(Files.readAllBytes(hostnameFile.toPath())).trim();
            System.out.println("Actual hostname file content: " + actualHostname);
            System.out.println("Matches Tor's reported onion? " + actualHostname.equals(onDiskOnion));
            System.out.println("Matches Tor's reported onion? " + p2pOnion.equals(onDiskOnion));
          }

          // The audit result is printed only; a mismatch does not stop the start.
          Boolean audit_onion = TorHelper.verifyOnionMatchesPublicKey(
            edPubKey,
            onDiskOnion
            );
          System.out.println("=== AUDIT TEST DERRIVED API ONION ===");
          System.out.println(audit_onion.toString());
          System.out.println("==============================");
          // Runs only if the bootstrap flag is already true when the onion is known; otherwise
          // this start skips it.
          if (ANNE.bTOR_IS_BOOTSTRAPPED){
            GHOST_CLUSTER.ONE_TIME_INIT();
          }
          EmbedYtDlp.ensureBinaries();

        }
      } catch (Exception e) {
        // Errors are logged and not rethrown, so callers such as loadANNODE carry on even when Tor
        // failed.
        logger.error("Failed to start Tor", e);
      }
    }
  }


  /**
   * Static synchronized, so concurrent restarts run one after another. The waiting counter block
   * in sendViaTor locks the same ANNE.class monitor and waits through a restart's 2 second pauses.
   */
  public static synchronized void restartTor(String why){
    logger.info("Restarting Tor...REASON: {}", why );
    Peers.resetAllClocktimes("tor reset :: "+why);
    Peers.uncoolEveryone("tor reset :: "+why);
    NetworkParametersAnneBase.getInstance().resetConsecutiveBads();

    if (tor != null) {
      try {
        // torRebooting is signalled before the stop, and torReady below only if startTor left a
        // live instance. A restart that fails or returns early never reports ready.
        NetworkParametersAnneBase.getInstance().torRebooting();

        tor.stop();
      } catch (Exception e) {
        logger.warn("Error stopping Tor: {}", e.getMessage());
      }
      tor = null;
    }

        // Ensure SOCKS/CONTROL ports are free before restart
    try {
      if (isPortInUse(TorHelper.TOR_SOCKS_PORT)) {
        killProcessOnPort(TorHelper.TOR_SOCKS_PORT);
      }
      if (isPortInUse(TorHelper.TOR_CONTROL_PORT)) {
        killProcessOnPort(TorHelper.TOR_CONTROL_PORT);
      }
      Thread.sleep(2000); // Give the OS a moment to release sockets
    } catch (Exception e) {
      logger.warn("Error killing port processes: {}", e.getMessage());
    }

    startTor();
    if (tor != null) {
      NetworkParametersAnneBase.getInstance().torReady();
    }
  }


  /**
   * Only proves that something accepts TCP on the SOCKS port within 2 seconds, not that Tor has
   * bootstrapped its circuits.
   */
  public static boolean isTorHealthy() {
    try {
            // Try to connect to Tor's SOCKS port
      try (java.net.Socket socket = new java.net.Socket()) {
        socket.connect(new java.net.InetSocketAddress("127.0.0.1", TorHelper.TOR_SOCKS_PORT), 2000);
        return true;
      }
    } catch (IOException e) {
      return false;
    }
  }

  public static ThreadPool getThreadPool() {
    return threadPool;
  }

  public static API getAPI() {
    return api; }


  /**
   * Null until loadANNODE has built the API.
   */
  public static AnneSmtpServer getSMTP(){
    API api = ANNE.getAPI();
    if (api == null){
      return null;
    }
    return api.getSMTP();
  }

  public static DerivedTableManager getDerivedTableManager(){
    return derivedTableManager;
  }

  private static Boolean msg_cache_on = false;
  /**
   * Created and initialised in loadANNODE before the stores, so it is null until then.
   */
  private static GHOSTDBManager GHOSTM = null;
  public static GHOSTDBManager getGhostM(){
    return GHOSTM;
  }
  /**
   * Only created when WILD_ADMIN is true; otherwise it stays null after boot.
   */
  private static WildManager wildMananger = null;
  public static WildManager getWildM(){
    return wildMananger;
  }

  /**
   * Set through setANNEGUI or filled lazily from ANNEGUI.getInstance() in loadUDFConfig and
   * tryEarlySet.
   */
  private static ANNEGUI anneguiPtr;

  public static void setANNEGUI(ANNEGUI ag){
    anneguiPtr = ag;
  }

  /**
   * Becomes true only when shutdown(false) closes the databases, so after shutdown(true) it stays
   * false. b_IS_SHUTTING_DOWN is what blocks repeat shutdown calls.
   */
  private static AtomicBoolean shuttingdown = new AtomicBoolean(false);

  /**
   * Name of the config file the most recent loader chose, node.properties unless an override was
   * given.
   */
  public static String CONF_USED = "";

  /**
   * Defaults from node-default.properties are required and fail fast. User values are layered over
   * them through the Properties default chain, so missing keys fall back. The override read here
   * is the static field, which main sets to the same value it passes in.
   */
  private static PropertyService loadEncryptedProperties(String confFolder, String pw, String decryptedFileName, String CONF_OVERRIDE) {
    logger.info("Initializing ANNE Node version {}", ANNE.VERSION);
    logger.info("loadEncryptedProperties Configurations from folder {}", confFolder);
    Properties defaultProperties = new Properties();
    try (InputStream is = new FileInputStream(new File(confFolder, ANNE.DEFAULT_PROPERTIES_NAME))) {
      defaultProperties.load(is);
    } catch (IOException e) {
      throw new RuntimeException("Error loading " + ANNE.DEFAULT_PROPERTIES_NAME, e);
    }

    CONF_USED = ANNE.PROPERTIES_NAME;
    if (ANNE.CONF_OVERRIDE != null){
      CONF_USED = ANNE.CONF_OVERRIDE;
    }

    TextFileHandler_headless tfhh = new TextFileHandler_headless(confFolder, CONF_USED);

    // pw must be non-null; both callers in main pass a non-null password.
    tfhh.readFile(pw.trim());
    if (!tfhh.bVALID){
      throw new RuntimeException("there was a problem loading your config file with the pw provided");
    }

    Properties properties = new Properties(defaultProperties);
    if (tfhh != null){
      String str = tfhh.getText();
      if (str != null){
        Reader reader = new BufferedReader(new StringReader(str));

        try {
          properties.load(reader);
        } catch (IOException e) {
          e.printStackTrace();
        }

        // A config that was read as plain text is encrypted in place with the same password after
        // loading. Encryption errors are printed and the loaded properties are still returned.
        if (!tfhh.bENCRYPTED){
          try{
            tfhh.encryptAndWrite(str);
          }catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            e.printStackTrace();
          }
        }

        // Only with -d: writes a plain copy under the trimmed name in the config folder.
        if (decryptedFileName != null){
          tfhh.writeDecrypted(str, confFolder, decryptedFileName.trim());
        }

        return new PropertyServiceImpl(properties);
      }
    }

    return new PropertyServiceImpl(properties);
  }

  /**
   * Same default layering as the encrypted loader, from a plain file. If the file cannot be read,
   * the override name is retried once as node.properties. Example: "-n alt.properties" missing →
   * retry node.properties; if that is missing too, the override now equals PROPERTIES_NAME, so
   * recursion stops and only defaults are returned.
   */
  private static PropertyService loadProperties(String confFolder, String CONF_OVERRIDE) {
    logger.info("Initializing ANNE Node version {}", ANNE.VERSION);
    logger.info("Configurations from folder {}", confFolder);
    Properties defaultProperties = new Properties();
    try (InputStream is = new FileInputStream(new File(confFolder, ANNE.DEFAULT_PROPERTIES_NAME))) {
      defaultProperties.load(is);
    } catch (IOException e) {
      throw new RuntimeException("Error loading " + ANNE.DEFAULT_PROPERTIES_NAME, e);
    }

    Properties properties = new Properties(defaultProperties);
    CONF_USED = ANNE.PROPERTIES_NAME;
    if (CONF_OVERRIDE != null){
      CONF_USED = CONF_OVERRIDE;
    }

    try (InputStream is = new FileInputStream(new File(confFolder, CONF_USED))) {
      if (is != null) {
        properties.load(is);
      }
    } catch (IOException e) {
      logger.info("Custom user properties file {} not loaded", CONF_USED);
      // Fall back to the default properties file once
      if (CONF_OVERRIDE != null && !CONF_OVERRIDE.equals(ANNE.PROPERTIES_NAME)){

        return ANNE.loadProperties(confFolder, ANNE.PROPERTIES_NAME);
      }
    }

    return new PropertyServiceImpl(properties);
  }

  private ANNE() {}

  /**
   * blockchain is null until loadANNODE builds it, so earlier calls throw NullPointerException.
   */
  public static int getHeight() {
    return blockchain.getHeight();
  }

  public static String getHeightStr() {
    return blockchain.getHeight()+"";
  }

  public static Blockchain getBlockchain() {
    return blockchain;
  }

  public static BlockchainProcessorImpl getBlockchainProcessor() {
    return blockchainProcessor;
  }

  public static TransactionProcessorImpl getTransactionProcessor() {
    return transactionProcessor;
  }

  public static TransactionService getTransactionService() {
    return transactionService;
  }

  public static DBCacheManagerImpl getDBCacheManager() {
    return dbCacheManager;
  }

  public static Stores getStores() {
    return stores;
  }

  public static Dbs getDbs() {
    return dbs;
  }

  public static Boolean bDOINGGUI = false;

  public static String CONF_OVERRIDE = null;
  /**
   * The shutdown hook is registered before anything else, so even an early exit runs shutdown. A
   * parse error is logged and the defaults stay: ./conf, no password, no override, not headless.
   */
  public static void main(String[] args) {
    String configpw = null;
    String df = null;

    Runtime.getRuntime().addShutdownHook(new Thread(ANNE::shutdown));
    String confFolder = CONF_FOLDER;
    Boolean bHEADLESS = false;
    try {
        // Parse command line parameters
      CommandLine cmd = new DefaultParser().parse(CLI_OPTIONS, args);

      if (cmd.hasOption(CONF_FOLDER_OPTION.getOpt())) {
        confFolder = cmd.getOptionValue(CONF_FOLDER_OPTION.getOpt());
      }
      if (cmd.hasOption("configpw")) {
        configpw = cmd.getOptionValue("configpw").trim();
      }
      if (cmd.hasOption("decryptf")) {
        df = cmd.getOptionValue("decryptf").trim();
        System.out.println("save decrypted file to:"+df);
      }
      if (cmd.hasOption("nameconfig")) {
        CONF_OVERRIDE = cmd.getOptionValue("nameconfig").trim();
        System.out.println("config file override:"+CONF_OVERRIDE);
      }
      if (cmd.hasOption("headless")) {
        bHEADLESS = true;
        System.out.println("headless present");
      }
    } catch (Exception e) {
      logger.error("Exception parsing command line arguments", e);
    }

    // GUI mode needs a raw argument exactly "gui=1" and no headless flag. Headless always forces
    // it off.
    if (!bHEADLESS){
      for (String str : args) {
        if (str.equals("gui=1")) {
          bDOINGGUI = true;
          break;
        }
      }
    }else {
      bDOINGGUI = false;
    }

    // With a GUI, a non-empty password decrypts directly; otherwise the editor window drives the
    // boot later. Headless, any password, even an empty one, takes the encrypted path, and only
    // its absence reads the plain file.
    if (bDOINGGUI) {
      if ((configpw != null) && (configpw.length()>0)) {
        PropertyService propertyService = loadEncryptedProperties(confFolder, configpw, df, CONF_OVERRIDE);
        loadANNODE(propertyService);
      } else {
        ANNE.loadUDFConfig(confFolder, CONF_OVERRIDE);
      }

    } else {

      if (configpw != null) {
        PropertyService propertyService = loadEncryptedProperties(confFolder, configpw, df, CONF_OVERRIDE);
        loadANNODE(propertyService);
      } else {
        PropertyService propertyService = loadProperties(confFolder, CONF_OVERRIDE);
        loadANNODE(propertyService);
      }
    }
  }

  /**
   * Shows the builder for a missing config. Closing it calls loadUDFConfig again, which reopens
   * the builder while the file is still missing and opens the editor once it exists. windowClosing
   * fires on a user close request, not on a programmatic dispose.
   */
  private static void initN00bMode(String pathtomake, String confFolder){
    logger.info("initN00bMode, config builder pathtomake:"+pathtomake+" confFolder:"+confFolder);
    config_builder cbuilder = new config_builder(pathtomake);
    cbuilder.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    cbuilder.setSize(600, 400);
    cbuilder.setLocation(0, 0);
    cbuilder.setVisible(true);

    cbuilder.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        cbuilder.dispose();
        loadUDFConfig(confFolder, null);
      }
    });
  }

  /**
   * The parameter is not read; the static override decides the file name, so the call from
   * initN00bMode still honours -n.
   */
  private static void loadUDFConfig(String confFolder, String CONF_OVERRIDE){
    CONF_USED = ANNE.PROPERTIES_NAME;
    if (ANNE.CONF_OVERRIDE != null){
      CONF_USED = ANNE.CONF_OVERRIDE;
    }

    Path path = Paths.get(confFolder+"/"+CONF_USED);
    System.out.println("**Full path** " + path.toAbsolutePath());

    if (!Files.exists(path)){
      initN00bMode(confFolder+"/"+CONF_USED, confFolder);
      return;
    }

    // On close the editor text, not the file on disk, becomes the configuration.
    TextFileViewer viewer = new TextFileViewer(confFolder, CONF_USED);
    viewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
    viewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    viewer.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {

        String data = viewer.getText();
        Reader reader = new BufferedReader(new StringReader(data));

        viewer.dispose();
        System.out.println("config file viewer close --> now load the ANNODE");

        // Only the following if belongs to this condition. The null report and the boot thread
        // below run in either case.
        if (ANNEGUI.getInstance() != null)
          if (ANNE.anneguiPtr == null){
          // The GUI may already exist before the pointer was set
            ANNE.anneguiPtr = ANNEGUI.getInstance();
            ANNE.setANNEGUI(ANNE.anneguiPtr);
          }
          if (ANNE.anneguiPtr == null){
            System.out.println("need annegui ptr here to finish GUI boot");
          }

            // windowClosing runs on the Swing event thread, so the boot, with its database setup
            // and Tor sleeps, moves to a new thread to keep the UI responsive.
            new Thread(() -> {
              PropertyService propertyService = ANNE.loadProperties2(confFolder, reader);
              loadANNODE(propertyService);
            }).start();
        }
      });
  }

  /**
   * loadANNODE calls this after params.initialize and before params.init2. It hands the GUI the
   * network parameters if it has none, then in GUI mode schedules finishGUIBoot on the event
   * thread.
   */
  public static void tryEarlySet(){
    if (ANNEGUI.getInstance() != null )
      if (ANNEGUI.getInstance().getNAB() == null)
        if (NetworkParametersAnneBase.getInstance() != null){
          ANNEGUI.getInstance().setNAB(NetworkParametersAnneBase.getInstance());
        }

    if (ANNE.bDOINGGUI){
      if (anneguiPtr == null){
        anneguiPtr = ANNEGUI.getInstance();
      }

      try {
        if (ANNE.anneguiPtr != null){
        SwingUtilities.invokeLater(() -> {
          ANNE.anneguiPtr.finishGUIBoot();
        });
        }
      } catch (Exception e){
        e.printStackTrace();
      }
    } //doingGUI
  }

  /**
   * Blocks only the combination of a pre-release build with NETWORK_NAME equal to "ANNE", in any
   * case. Testnet runs are allowed.
   */
  private static boolean validateVersionNotDev(PropertyService propertyService) {
    if (VERSION.isPrelease() && propertyService.getString(Props.NETWORK_NAME).equalsIgnoreCase("ANNE")) {
            logger.error("THIS IS A DEVELOPMENT VERSION, PLEASE DO NOT USE THIS ON ANNE MAINNET");
            return false;
        }
    return true;
  }

  /**
   * Boots from the given Properties alone; no defaults file is read on this path.
   */
  public static void init(Properties customProperties) {
    PropertyService propertyService = new PropertyServiceImpl(customProperties);
    loadANNODE(propertyService);
  }

  /**
   * Same default layering as loadProperties but from the editor's text. A read error is printed
   * and leaves only the defaults.
   */
  private static PropertyService loadProperties2(String confFolder, Reader reader) {
  logger.info("Initializing ANNE Node version {}", ANNE.VERSION);
  logger.info("Configurations from folder {}", confFolder);
  Properties defaultProperties = new Properties();
  try (InputStream is = new FileInputStream(new File(confFolder, ANNE.DEFAULT_PROPERTIES_NAME))) {
    defaultProperties.load(is);
  } catch (IOException e) {
    throw new RuntimeException("Error loading " + ANNE.DEFAULT_PROPERTIES_NAME, e);
  }

  Properties properties = new Properties(defaultProperties);
    try {
      properties.load(reader);
    } catch (IOException e) {
      e.printStackTrace();
    }

  return new PropertyServiceImpl(properties);
}


/**
 * Only swaps the static field. Objects that got the old service at construction keep it, and
 * setNetworkParameters is not called on the new one.
 */
public static void updatePropertiesRuntime(String confFolder, Reader reader) {
  logger.info("Configurations from folder {}", confFolder);
  Properties defaultProperties = new Properties();
  try (InputStream is = new FileInputStream(new File(confFolder, ANNE.DEFAULT_PROPERTIES_NAME))) {
    defaultProperties.load(is);
  } catch (IOException e) {
    throw new RuntimeException("Error loading " + ANNE.DEFAULT_PROPERTIES_NAME, e);
  }

  Properties properties = new Properties(defaultProperties);
    try {
      properties.load(reader);
    } catch (IOException e) {
      e.printStackTrace();
    }

  PropertyServiceImpl psi = new PropertyServiceImpl(properties);
  if (psi != null){
    propertyService = psi;
  }
}

  /**
   * Builds everything in dependency order: network choice, databases, stores, blockchain,
   * services, processors, peers, network parameters, API, thread pool, then Tor. Any exception
   * ends the process with status 1.
   */
  private static void loadANNODE(PropertyService propertyService){
    System.out.println("load ANNODE");
    LoggerConfigurator.init();
    ANNE.propertyService = propertyService;
    String networkParametersClass = "";
    String network = propertyService.getString(Props.NETWORK_NAME).toLowerCase();

    // The name is lower-cased first, so "ANNE" or "anne" selects mainnet. Any other value, such as
    // "foo", is coerced to testnet.
    if (network.equals("anne")){
      ANNE.bTESTNET = false;
      networkParametersClass = "anne.net.NetworkParametersAnne";
    } else {
      network = "testnet";
      ANNE.bTESTNET = true;
      networkParametersClass = "anne.net.NetworkParametersAnneTestnet";
    }
    ANNE.NETWORK_NAME_lowercase = network;

        NetworkParameters params = null;
        if (networkParametersClass != null) {
            try {
                // Load the network parameters class by name
                params = (NetworkParameters) Class.forName(networkParametersClass).getConstructor().newInstance();
                propertyService.setNetworkParameters(params);
            } catch (Exception e) {
                System.out.println("oop "+networkParametersClass);
            }

        }

        // Returning here leaves every static null and starts no command handler.
        if (!validateVersionNotDev(propertyService)) return;

        try {
            long startTime = System.currentTimeMillis();
            // The configured prefix is set first and "A" added after it.
            AnneUtils.setAddressPrefix(propertyService.getString(Props.ADDRESS_PREFIX));

            AnneUtils.addAddressPrefix("A");
            AnneUtils.setValueSuffix(propertyService.getString(Props.VALUE_SUFIX));
            ANNE.annode_nidlongstr = propertyService.getString(new Prop<>("anne.nodeAccountId", "defaultValue"));
            ANNE.annode_nid = Conversions.getSignedLong(annode_nidlongstr);

            TimeService timeService = new TimeServiceImpl();
            derivedTableManager = new DerivedTableManager();
            StatisticsManagerImpl statisticsManager = new StatisticsManagerImpl(timeService);

            dbCacheManager = new DBCacheManagerImpl(statisticsManager);

            threadPool = new ThreadPool(propertyService);
            // Db.init must run before getDbsByDatabaseType, which reads what init configured.
            Db.init(propertyService, dbCacheManager);
            dbs = Db.getDbsByDatabaseType();

            // Base JDBC URL (up to and including the last '/') for the extra databases
            String dbUrl = propertyService.getString(Props.DB_URL);
            String dbURL_base = "";
            int lastSlash = dbUrl.lastIndexOf('/');
            if (lastSlash != -1) {
              String baseUrl = dbUrl.substring(0, lastSlash + 1);
              dbURL_base = baseUrl;
            }

            String dbUsername = propertyService.getString(Props.DB_USERNAME);
            String dbPassword = propertyService.getString(Props.DB_PASSWORD);

            // On testnet the database name is "GHOST_testnet_db", appended to the base URL. The
            // manager uses the main database's username and password.
            GHOSTM = new GHOSTDBManager(dbURL_base, dbURL_base + "GHOST_" + network + "_db",
                    "GHOST_" + network + "_db", dbUsername, dbPassword);

            GHOSTM.init();

            if (propertyService.getBoolean(Props.WILD_ADMIN)){
              wildMananger = new WildManager(dbURL_base, "wild_"+network+"db", dbUsername, dbPassword);
              wildMananger.init();
            }

            stores = new Stores(derivedTableManager, dbCacheManager, timeService, propertyService,
                dbs.getTransactionDb(), params);

            TransactionDb transactionDb = dbs.getTransactionDb();
            BlockDb blockDb = dbs.getBlockDb();
            BlockchainStore blockchainStore = stores.getBlockchainStore();
            blockchain = new BlockchainImpl(transactionDb, blockDb, blockchainStore, propertyService);
            TopBlockAtBroadcast tbab    = new TopBlockAtBroadcast(blockchain);
            AccountService accountService = new AccountServiceImpl(stores.getAccountStore());
            SyncCacheImpl syncCache = new SyncCacheImpl(propertyService, blockchain);

            Generator generator;
            // DEV_MOCK_MINING swaps in the mock generator; the rest of the wiring is the same.
            if (propertyService.getBoolean(Props.DEV_MOCK_MINING)) {
                generator = new GeneratorImpl.MockGenerator(propertyService, blockchain, accountService, timeService);
            } else {
                generator = new GeneratorImpl(blockchain, accountService, timeService);
            }

            transactionService = new TransactionServiceImpl(accountService, blockchain);
            transactionProcessor = new TransactionProcessorImpl(propertyService, tbab, blockchain, stores, timeService, dbs,accountService, transactionService, threadPool);
            TransactionType.init(accountService);
            BlockService blockService = new BlockServiceImpl(accountService, transactionService, blockchain, syncCache, generator, params);

            blockchainProcessor = new BlockchainProcessorImpl(threadPool, blockService, transactionProcessor, blockchain, propertyService, timeService, derivedTableManager, blockDb, transactionDb, tbab, blockchainStore, stores, transactionService, syncCache, generator, statisticsManager, dbCacheManager, accountService);

            int dcrs = propertyService.getInt(Props.DIFF_CHAIN_RATIO_STOPPER);
            blockchainProcessor.setDCRS(dcrs);

            int ggrs = propertyService.getInt(Props.GG_RATIO_STOPPER);
            blockchainProcessor.setGGRS(ggrs);

            // Connects the generator to the processor's thread pool once both exist.
            generator.generateForBlockchainProcessor(threadPool, blockchainProcessor);
          DeeplinkQRCodeGenerator deepLinkQRCodeGenerator = new DeeplinkQRCodeGenerator();
          ParameterService parameterService = new ParameterServiceImpl(accountService, blockchain, transactionProcessor);
          addBlockchainListeners(blockchainProcessor, accountService, blockchain, dbs.getTransactionDb());

          APITransactionManager apiTransactionManager = new APITransactionManagerImpl(parameterService, transactionProcessor, blockchain, accountService, transactionService);
          // Peers are set up before the network parameters and Tor, which use the peer registry.
          Peers.init(timeService, accountService, blockchain, transactionProcessor, blockchainProcessor, threadPool);

          System.out.println("need annegui ptr here to finish GUI boot");

          // initialize must precede tryEarlySet, which gives the GUI the parameters instance, and
          // init2.
          if (params != null){
            params.initialize(parameterService, accountService, apiTransactionManager);
            TransactionType.setNetworkParameters(params);
            tryEarlySet();
            params.init2();
          }

          // Set before the NIC listener and startTor, which probe TorHelper's SOCKS and control
          // ports.
          int socks   = propertyService.getInt(Props.TOR_SOCKS_PORT);
          int control = propertyService.getInt(Props.TOR_CONTROL_PORT);
          TorHelper.setPorts(socks, control);

          if (propertyService.getBoolean(Props.TOR_AUTO_RESTART_ON_NIC_CHANGE)) {
            initNetworkChangeListener();
          }


          // setPtrs runs once the processor and property service are both built.
          GeneratorImpl gimp = (GeneratorImpl) generator;
          gimp.setPtrs(blockchainProcessor, propertyService);

          api = new API(transactionProcessor, blockchain, blockchainProcessor, parameterService, accountService,
                  timeService, tbab, propertyService, threadPool, transactionService, blockService, generator, apiTransactionManager, deepLinkQRCodeGenerator, params);

          logger.info("=== THREAD POOL STATUS BEFORE START ===");
          logger.info("scheduledThreadPool is null? {}", threadPool.isScheduledThreadPoolNull());
          logger.info("backgroundJobs size: {}", threadPool.getBackgroundJobsSize());
          // Background jobs start before Tor, so early peer work meets an unbootstrapped Tor and
          // sendViaTor returns null.
          threadPool.start(1);

          long currentTime = System.currentTimeMillis();
          logger.info("Initialization took {} ms", (currentTime - startTime));
          logger.info("ANNE Data Chain {} started successfully.", VERSION);
          logger.info("Running network: {}", propertyService.getString(Props.NETWORK_NAME));

          // Tor starts last; its failures are logged inside startTor and do not abort the boot.
          ANNE.startTor();

        } catch (Exception e) {
          logger.error(e.getMessage(), e);
          System.exit(1);
        }

        // The stdin command loop and desktop notice start only after a successful boot; a failure
        // above has already exited.
        new Thread(ANNE::commandHandler).start();
        OSNotify.notify("annode update", "annode bootup complete");
    }

    static Boolean DBSYNC_INIT = false;
    /**
     * Returns at once; it has no effect.
     */
    public static void initSyncDB(){
        return;
    }

    private static void addBlockchainListeners(BlockchainProcessor blockchainProcessor, AccountService accountService, Blockchain blockchain, TransactionDb transactionDb) {
    }

    private static void shutdown() {
        shutdown(false);
    }

    /**
     * Reads stdin until end of stream. ".shutdown" stops then exits, and the exit's hook call
     * returns early because the flag is already set. ".popoff N" needs only digits. At height
     * 1000, ".popoff 10" pops to 990, and 0 is ignored. A digit string beyond int range makes
     * parseInt throw NumberFormatException, which this loop does not catch, so the handler thread
     * ends.
     */
    private static void commandHandler() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            String command;
            while ((command = reader.readLine()) != null) {
                logger.debug("received command: >{}<", command);
                if (command.equals(".shutdown")) {
                    shutdown(false);
                    System.exit(0);
                } else if (command.startsWith(".popoff ")) {
                    Pattern r = Pattern.compile("^\\.popoff (\\d+)$");
                    Matcher m = r.matcher(command);
                    if (m.find()) {
                        int numBlocks = Integer.parseInt(m.group(1));
                        if (numBlocks > 0) {
                            blockchainProcessor.popOffToHeight(blockchain.getHeight() - numBlocks);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }


  public static boolean bMAINNET = false;
  public static boolean b_IS_SHUTTING_DOWN = false;

  /**
   * The first call does the work and later calls return at once. The alert goes out first, then
   * peers and cluster members are told, workers and the thread pool stop, the API and Tor stop,
   * and the databases close after the code using them has been asked to stop.
   */
  public static void shutdown(boolean ignoreDBShutdown) {
    if (ANNE.b_IS_SHUTTING_DOWN) return;
    JsonObject reboot_scatlert = new JsonObject();
    reboot_scatlert.addProperty("scatlert_id", "777SHUTDOWN888");
    reboot_scatlert.addProperty("scatlert_nid", ANNE.annode_nidlongstr);
    reboot_scatlert.addProperty("scatlert_type", "REBOOT_WARNING");
    ChaindataWebsocket.publishScatlert(reboot_scatlert);

    b_IS_SHUTTING_DOWN = true;
    CDEBUG.printf(CDEBUG.RED, "(shutdown)");
    b_IS_SHUTTING_DOWN = true;
    Peers.sendIamASLEEP_Signal();
    // Notify cluster nodes this node is going offline
    if (GHOST_CLUSTER.clusters.size() > 0) {
      SyncStatusWidget widget = SyncStatusWidget.getInstance();
      widget.addLogEntry("🛑 Shutting down node...");
      GHOST_CLUSTER.notifyClusterNodesOffline(ANNE.annode_nidlongstr, "Graceful shutdown");
      widget.addLogEntry("✅ Node shutdown complete");
    }
    if (!shuttingdown.get()) {
      logger.info("Shutting down...");
      logger.info("Do not force exit or kill the node process.");
    }

    if (blockchainProcessor != null && blockchainProcessor.getMoreBlocksWorkers != null) {
      blockchainProcessor.getMoreBlocksWorkers.shutdownNow();
    }

    if (threadPool != null) {
      logger.info("shut down thread pool");
      Peers.shutdown(threadPool);
      threadPool.shutdown();
    } else {
      logger.info("Thread pool is null");
    }
    if (api != null) {
      api.shutdown();
    }
    if (tor != null){
      logger.info("stop and clean up tor");
      tor.stop();
    }

    // Databases close at most once, and not at all when ignoreDBShutdown is true.
    if (! ignoreDBShutdown && !shuttingdown.get()) {
      shuttingdown.set(true);

      Db.shutdown();
      GhostDb.shutdown();
    }
    if (dbCacheManager != null) {
      dbCacheManager.close();
    }
    // OCL resources are freed only when the processor was using OCL verification.
    if (blockchainProcessor != null && blockchainProcessor.getOclVerify()) {
      OCLPoC.destroy();
    }

    logger.info("ANNODE {} stopped.", VERSION);
    LoggerConfigurator.shutdown();
  }

  public static PropertyService getPropertyService(){
    return propertyService;
  }

  public static int totalComs = 0;
  public static int waiting_for_tor = 0;

  /**
   * Before bootstrap, each call counts up and returns null. The 200th call resets the counter and
   * restarts Tor on the caller's thread, then still returns null. Example: calls 1 to 199 only
   * warn, and call 200 triggers restartTor("waiting loop detected").
   */
  public static JsonObject sendViaTor(PeerImpl peer, JsonElement je, String onionToSendTo, String requestType) {
    if (!ANNE.bTOR_IS_BOOTSTRAPPED) {
      int waiting;
      synchronized (ANNE.class) {
        waiting = ++waiting_for_tor;
        if (waiting >= 200) {
          waiting_for_tor = 0;
        }
      }
      logger.warn("waiting for tor to be bootstrapped rt: {} waiting: {} ", requestType, waiting);
      if (waiting >= 200){
        ANNE.restartTor("waiting loop detected");
      }
      return null;
    }

    // Missing arguments return null without touching peer statistics.
    if (peer == null) {logger.warn("catastrophic, peer is null"); return null; }
    if (je == null) {logger.warn("catastrophic, je is null"); return null; }
    if (onionToSendTo == null || onionToSendTo.isEmpty())
      {logger.warn("catastrophic, onionToSendTo is null"); return null; }
    if (requestType == null || requestType.isEmpty())
      {logger.warn("catastrophic, requestType is null"); return null; }
    // During shutdown only "getInfo" requests still go out.
    if (ANNE.b_IS_SHUTTING_DOWN && requestType.equals("getInfo") == false ) return null;

    // A send attempt after bootstrap clears the wait counter.
    waiting_for_tor = 0;
    totalComs++;

    // Strip the scheme and port, keeping the onion host
    String cleanAddress = onionToSendTo;
    if (cleanAddress.startsWith("http://")) cleanAddress = cleanAddress.substring(7);
    if (cleanAddress.startsWith("https://")) cleanAddress = cleanAddress.substring(8);
    String[] parts = cleanAddress.split(":");
    String onionHost = parts[0];

    // Wrap request
    ((JsonObject)je).addProperty("protocol", "A3");
    ((JsonObject)je).addProperty("requestType", requestType);

    // The two properties added above change the caller's object and run outside the try, so a
    // non-object element throws ClassCastException to the caller.
    if (CDEBUG.canTor(peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.OUT_STEP, requestType, "(sendViaTor)", 0L);

    try {
      String jsonStr = JSON.toJsonString(je);
      byte[] jsonBytes = jsonStr.getBytes(StandardCharsets.UTF_8);

      // An onion name cannot resolve locally, so the unresolved address goes to the SOCKS proxy by
      // name. The timeouts are three times the peer read timeout and five times the connect
      // timeout.
      Proxy torProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", TorHelper.TOR_SOCKS_PORT));
      try (Socket socket = new Socket(torProxy)) {
        // Longer timeouts for onion connections to account for Tor latency
        socket.setSoTimeout(Peers.readTimeout * 3);
        socket.connect(new InetSocketAddress(onionHost, DEFAULT_P2P_PORT), Peers.connectTimeout * 5);

        // Write HTTP POST request
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println("POST /anne HTTP/1.1");
        out.println("Host: " + onionHost);
        out.println("User-Agent: " + getPropertyService().getString(Props.APPLICATION) + "/" + VERSION.toString());
        out.println("Accept-Encoding: gzip");
        out.println("Connection: close");
        out.println("X-FORWARDED-NID: " + Peers.getMyNidlongstr());
        out.println("Content-Type: application/json");
        out.println("Content-Length: " + jsonBytes.length);
        out.println();
        out.println(jsonStr);
        out.flush();

        peer.updateUploadedVolume(jsonBytes.length);

        // Parse HTTP response
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String line;
        boolean isGzipped = false;

        // Read headers
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          if (line.toLowerCase().startsWith("content-encoding:") && line.toLowerCase().contains("gzip")) {
            isGzipped = true;
          }
        }

        // Read body
        StringBuilder bodyBuilder = new StringBuilder();
        // Body lines are joined without separators, which keeps JSON and Base64 intact.
        while ((line = in.readLine()) != null) {
          bodyBuilder.append(line);
        }

        String responseBody = bodyBuilder.toString();
        peer.updateDownloadedVolume(responseBody.getBytes(StandardCharsets.UTF_8).length);

        // A gzipped body is expected as Base64 text; bad Base64 or gzip data throws into the catch
        // below.
        if (isGzipped) {
          // Gzipped bodies arrive Base64-encoded
          byte[] compressed = Base64.getDecoder().decode(responseBody);
          ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
          GZIPInputStream gzis = new GZIPInputStream(bais);
          responseBody = new String(gzis.readAllBytes(), StandardCharsets.UTF_8);
        }

        // A response counts as a good exchange even when its body is empty.
        NetworkParametersAnneBase.getInstance().metaGoodOut();
        // An empty body returns an error object with both "error" and "network_error" keys rather
        // than null, and the peer is not marked reachable.
        if (responseBody == null || responseBody.isEmpty()) {
          if (CDEBUG.canTor(peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.OUT_RESPONSE_ERROR, requestType, "empty response", 0L);
          return ANNE.network_error("empty tor response for requestType:"+requestType);
        }

        // Success - record the reachable status
        peer.recordReachable();
        // Parse errors are thrown inside the try and end in the catch below.
        return JSON.getAsJsonObject(JSON.parse(responseBody));
      }
    } catch (Exception e) {
      // Any failure counts a bad exchange, marks the peer unreachable for this request type, and
      // returns null.
      logger.info("** bad com ** with peer {}", peer.getFrenlyOr());
      NetworkParametersAnneBase.getInstance().metaBadOut();

      // Record the failure for unreachability tracking
      peer.recordUnreachable(requestType);
      if (CDEBUG.canTor(peer)) peer.printStreamMsgWithPane(CDEBUG.instance.torStreamJTP, Peer.streamdir.OUT_RESPONSE_ERROR, requestType, e.getMessage(), 0L);

      return null;
    }
  }

  /**
   * Both keys carry the same message so callers checking either one see the failure.
   */
  private static JsonObject network_error(String message) {
    JsonObject object = new JsonObject();
    object.addProperty("error", message);
    object.addProperty("network_error", message);
    return object;
  }

  /**
   * Returns an unopened connection routed through the local SOCKS port; the caller sets the method
   * and triggers the request.
   */
  public static HttpURLConnection torSafeExternal(String urlString) throws IOException {
    URL url = new URL(urlString);
    Proxy torProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", TorHelper.TOR_SOCKS_PORT));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection(torProxy);

    logger.debug("External request via Tor (hiding node IP): {}", urlString);
    return connection;
  }

  /**
   * Only the subtype is compared, here 16, so a match does not depend on the transaction type.
   */
  public static boolean isGCO(Transaction transaction){
    if (transaction.getType().getSubtype() == 16){
      return true;
    }
    return false;
  }

  /**
   * Same subtype-only test as isGCO, with 15.
   */
  public static boolean isGMO(Transaction transaction){
    if (transaction.getType().getSubtype() == 15){
      return true;
    }
    return false;
  }

}
