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
package anne.net;
import anne.ANNE;
import anne.ANNEGUI;
import anne.AnneWallet.ANNEWallet;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.MetaSelfTorAnalysis;
import anne.props.Props;
import anne.utils.BOOTFIX;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;

import normelia.crypto.AnneCrypto;
import normelia.mrscatman.sskey;

import brs.Account;
import brs.db.store.Stores;
import brs.props.PropertyService;
import brs.util.Convert;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkParametersAnneBase extends NetworkParametersBase {
	
	
	/**
	 * Plain slf4j logger, used as the fallback where a category logger is null and for the error
	 * in the shutdown record.
	 */
	private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

	/**
	 * Zero means no node account. Both record methods return at once on zero, and getANNODEFunds
	 * returns 0 when no account is found for the id.
	 */
	private long nodeAccountId = 0L;
	/**
	 * The pair used by the non-Nid encryption methods. The super-shared variants need both halves,
	 * while the plain shared ones need only the private half.
	 */
	public byte[] pubKeyBytes = null;
	private byte[] nodePrivKeyBytes = null;

	/**
	 * The GUI that modeChanged drives. While this is null, mode changes reach neither the GUI nor
	 * the wallet.
	 */
	private ANNEGUI ptrToANNEGUI = null;

	/////// LOGS /////////
	public boolean bSHOWANCRONLOG = true;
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

	private final CategoryLoggerManager.CategoryLogger ANNECALLSLOGGER = CategoryLoggerManager.getLogger("AC");

	private final CategoryLoggerManager.CategoryLogger ADDNSLOGGER = CategoryLoggerManager.getLogger("ADDNS");

	private final CategoryLoggerManager.CategoryLogger AMAILLOGGER = CategoryLoggerManager.getLogger("AMAIL");

	/**
	 * Created lazily and only once, by prepInceptionMusts, and only when BOOTFIX asks for an
	 * account flush.
	 */
	public INCEPTIONHELPER inceptionHelper = null;
	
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
	  	
		// 1 = live, 55 = sync, 9 = sync recovery
		if (mode == 1) {
			ANNEWallet.updateMode("LIVE");
			ptrToANNEGUI.updateProgressLive();
	    }
		else if (mode == 55) {
			ptrToANNEGUI.updateProgressSync();

			ANNEWallet.updateMode("SYNC");
		}
		
		else if (mode == 9) {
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
	  	String encryptedHex = Convert.toHexString(encryptedBytes);
	  	return encryptedHex;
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
	  	String encryptedHex = Convert.toHexString(encryptedBytes);
	  	return encryptedHex;
  }
  
  
  /**
   * The byte-array version of encryptMsgWithSuperSharedKey, for payloads that are not text.
   */
  public String encryptBytesWithSuperSharedKey(byte[] theirPubKey, byte[] msg) {
	  	AnneCrypto ac=AnneCrypto.getInstance();
	  	sskey sskey = ac.getSharedSuperSecret(false,nodePrivKeyBytes,theirPubKey,pubKeyBytes);
	  	byte[] encryptedBytes = ac.aes256Encrypt(msg, sskey.getSuperSecret());
	  	String encryptedHex = Convert.toHexString(encryptedBytes);
	  	return encryptedHex;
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
	  	String encryptedHex = Convert.toHexString(encryptedBytes);
	  	return encryptedHex;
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
  
}
