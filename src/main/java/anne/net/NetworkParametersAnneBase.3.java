/*
 * Holds this node's identity and uses it to sign, verify and encrypt node-to-node messages, and
 * tracks brick points that can disable a node running an old version. initialize must run first:
 * it turns the configured passphrases into the per-nid seed map, derives this node's private,
 * public and Tor keys, and feeds the discovery helper. The crypto methods then read those keys or
 * look up a seed by nid. Brick points flow from setBrickPoint into a past or future slot, and
 * checkNextBrickPoint promotes the future one at its activation height so enforceActiveBrick can
 * compare it to ANNE.VERSION.
 */
package anne.net;
import anne.ANNE;
import anne.ANNEGUI;
import anne.ANTOR.ANTORUS;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.ADFSWAPS;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.crypto.Crypto;
import anne.crypto.ctest;
import anne.props.Props;
import anne.tor.TorHelper;
import anne.utils.AES256;
import anne.utils.BrickPoint;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.MempoolTxHTracker;
import anne.utils.TheMother;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;
import normelia.mrscatman.sskey;

import brs.Account;
import brs.http.APITransactionManager;
import brs.props.Prop;
import brs.services.AccountService;
import brs.services.ParameterService;
import brs.util.Convert;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkParametersAnneBase extends NetworkParametersBase {

	private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

	/**
	 * Points to the most recently constructed instance; the constructor sets it.
	 */
	static NetworkParametersAnneBase instance;

	private AccountService accountsServiceCopy;
	private AnnodeDiscovery ADISCOVERY = null;

	private long nodeAccountId = 0;
	private String nodePubKey = "";
	private String nodePrivKey = "";

	/**
	 * Raw public key of this node, set from nodeSecret in initialize and used both as "our" key in
	 * shared-secret derivation and as the source of the Tor key.
	 */
	public byte[] pubKeyBytes = null;
	private byte[] nodePrivKeyBytes = null;

	private String nodeSecret = null;

	private String ancronDefault = null;
	private String neuronMakerDefault = null;

	// maps each nid (unsigned string) to its seed
	private final Map<String, String> annode_seeds = new HashMap<>();

	private TheMother mother = null;

	private ANNEGUI ptrToANNEGUI = null;
	public Boolean bPRELOADEDNIDS_GUICNT = false;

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
			byte[] decryptedBytes = ac.aes256Decrypt(encrypted, sskey1.getSuperSecret());
			return decryptedBytes;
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
			byte[] decryptedBytes = ac.aes256Decrypt(encrypted, sskey1.getSuperSecret());
			return decryptedBytes;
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
		String encryptedHexString = Conversions.bytesToHex(encrypted);
		return encryptedHexString;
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
	public BlockchainProcessorImpl BPI = null;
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

	public INCEPTIONHELPER inceptionHelper = null;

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

		final List<String> shares = ANNE.getPropertyService().getStringList(Props.SOLO_MINING_PASSPHRASES);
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
	
}
