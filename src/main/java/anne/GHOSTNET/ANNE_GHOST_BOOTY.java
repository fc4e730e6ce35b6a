/*
 * Validates and pays two kinds of "ghost booty" mining claims, called onboarder and veteran, each
 * with a fixed prize in annies. A claim is valid when the trailing decimal digits of
 * SHA-256("nid:nonce:height") equal the trailing digits of the block id at that height. Claimed
 * heights are tracked per prize in static height-to-nid maps; seedTrackersWithLast20 rebuilds them
 * from stored payment records, and rollbackToHeight prunes them. The apply methods move the prize
 * from a fund account to the miner and record the payment relation; they neither check nor update
 * the trackers themselves.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Block;
import anne.db.tables.records.RelonsPaymentRecord;
import anne.http.broadcasters.SelfRelons.SendSelfRelon;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;
import anne.utils.PaymentRelonsHelper;

import brs.Account;
import brs.services.AccountService;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANNE_GHOST_BOOTY {
    private static final Logger logger = LoggerFactory.getLogger(SendSelfRelon.class);
    /**
     * Prize amounts also classify past payments in seedTrackersWithLast20, so a changed value
     * stops stored payments from being recognized.
     */
    public static long ghost_booty_ob_prize_annies = 2000L;
    public static long ghost_booty_veteran_prize_annies = 10200L;
    
    /**
     * Claimed booty per block height -> miner nid
     */
    public static HashMap<Integer, Long> claimedOnboarderBooty = new HashMap<>();
    /**
     * Both maps key block height to the winning miner nid, so a height holds at most one claim per
     * prize type.
     */
    public static HashMap<Integer, Long> claimedVeteranBooty = new HashMap<>();
    
    public static void resetTrackers(int height) {
    	logger.info("(ANNE_GHOST_BOOTY) reset trackers back to height {}", height);
    	ANNE_GHOST_BOOTY.claimedOnboarderBooty.keySet().removeIf(h -> h >= height);
    	ANNE_GHOST_BOOTY.claimedVeteranBooty.keySet().removeIf(h -> h >= height);
    }

    /**
     * Overwrites any nid already stored for the height; the hash is only logged, and no websocket
     * signal is sent.
     */
    public static void recordVeteranWin(Long nid, int height, String hash) {
    	logger.info("recordVeteranWin nid {} height {} hash {}", nid, height, hash);
    	claimedVeteranBooty.put(height, nid);
    }

    /**
     * Prunes ghost booty claim caches from a specific height upwards.
     */
    public static void rollbackToHeight(int height) {
        // Removes every key at or above height, for example rollbackToHeight(100) drops 100 and
        // 101 but keeps 99.
        claimedOnboarderBooty.keySet().removeIf(key -> key >= height);
        claimedVeteranBooty.keySet().removeIf(key -> key >= height);
    }
    	
    /** Whether the onboarder booty at this height was already claimed. **/
    public static boolean isAlreadyClaimed_ob(Integer height, String debug) {
    	try { 
			Boolean rez = true; 
			// A null map is recreated on the spot, and the height is reported as not claimed.
			if(ANNE_GHOST_BOOTY.claimedOnboarderBooty == null) { ANNE_GHOST_BOOTY.claimedOnboarderBooty = new HashMap<>(); return false;}
	    		
			if (ANNE_GHOST_BOOTY.claimedOnboarderBooty.containsKey(height)) {
				rez = true;
			}
	    	else { rez = false; }
	    	logger.info("isAlreadyClaimed_ob {} {} debug:{}", height, rez, debug);
	    	return rez;
		}catch(Exception e) {e.printStackTrace(); return false;}
    	
    }
    
    /**
     * Pushes a "ghost_booty" websocket signal carrying the unsigned nid, then records the height.
     * A second claim at the same height silently replaces the first nid.
     */
    public static void addClaimedBooty_ob(Integer height, Long booty_miner_nid) {
    	JsonObject jo = new JsonObject();
		jo.addProperty("veteran_booty_claimed", Conversions.getUnsignedString(booty_miner_nid));
		ANNE.getBlockchainProcessor().handle_websocketSignal(jo, "ghost_booty");
		
    	ANNE_GHOST_BOOTY.claimedOnboarderBooty.put(height, booty_miner_nid);
    }

    
    /** Whether the veteran booty at this height was already claimed. **/
    public static boolean isAlreadyClaimed_veteran(int height) {
    	Boolean rez = true; 
		if(ANNE_GHOST_BOOTY.claimedVeteranBooty == null) { ANNE_GHOST_BOOTY.claimedVeteranBooty = new HashMap<>(); return false;}
    		
		if (ANNE_GHOST_BOOTY.claimedVeteranBooty.containsKey(height)) {
			rez = true;
		}
    	else { rez = false; }
    	logger.info("isAlreadyClaimed_veteran {} {}", height, rez);

    	return rez;
    	
    }
    
    /**
     * Same order as addClaimedBooty_ob: signal first, then the put into the veteran map, which
     * overwrites any earlier nid.
     */
    public static void addClaimedBooty_veteran(Integer height, Long booty_miner_nid) {
    	JsonObject jo = new JsonObject();
		jo.addProperty("onboarding_booty_claimed", Conversions.getUnsignedString(booty_miner_nid));
		ANNE.getBlockchainProcessor().handle_websocketSignal(jo, "ghost_booty");
		
    	ANNE_GHOST_BOOTY.claimedVeteranBooty.put(height, booty_miner_nid);
    }
    
    /**
     * Runs the same check as validateBootyMineClaim, but writes every intermediate value into
     * debug for inspection. It needs the block id string to have at least requiredMatchDigits
     * characters.
     */
    public static String validateBootyMineClaim_debug(JsonObject debug, Long nid, String claimedNonce, int height, int requiredMatchDigits){
    	Block block = ANNE.getBlockchain().getBlockAtHeight(height);
    	String targetBlockStr = block.getStringId(); 
    	debug.addProperty("blockid", targetBlockStr);
	    String targetDigits = targetBlockStr.substring(targetBlockStr.length() - requiredMatchDigits);
	    debug.addProperty("targetDigits", targetDigits);
	    String userNidLongstr = Conversions.getUnsignedString(nid);
	
	    // For example, nid "123", nonce "abc" and height 50 give the input "123:abc:50".
	    String input = userNidLongstr + ":" + claimedNonce + ":" + height;
	    debug.addProperty("input", input);
	    logger.info("(validateBootyMineClaim_debug) block id {} target digits {} user {} input to hash {}", targetBlockStr, targetDigits, userNidLongstr, input);
	
	
		// Compute SHA-256 hash
		MessageDigest digest;
		try { digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {e.printStackTrace(); return "error";}
			
		byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
	    // Signum 1 reads the digest as an unsigned number, and toString renders it in decimal, not
	    // hex. A 256-bit value can need up to 78 digits, so the zero-padding to 64 only matters
	    // for small values.
	    BigInteger hashBig = new BigInteger(1, hashBytes);
	    debug.addProperty("hashBig", hashBig.toString());
	    String hashStr = hashBig.toString();
	    // Pad to 64 characters if necessary
	    while (hashStr.length() < 64) {
		     hashStr = "0" + hashStr;
	    }
	    debug.addProperty("hashStr", hashStr);
	
	    String lastX = hashStr.substring(hashStr.length() - requiredMatchDigits);
	    debug.addProperty("lastX", lastX);
	
	    int matchCount = 0;
	    // Walks from the rightmost digit and stops at the first mismatch. For example, target
	    // "4821" against lastX "9821" matches 1, 2 and 8, then 9 ≠ 4, so matchCount 3 < 4 and the
	    // claim is rejected.
	    for (int i = requiredMatchDigits - 1; i >= 0; i--) {
			if (lastX.charAt(i) == targetDigits.charAt(i)) {
			    matchCount++;
			} else {
			    break;
			}
	    }
	    debug.addProperty("matchCount", matchCount);
	    debug.addProperty("requiredMatchDigits", requiredMatchDigits);
	    logger.info("lastX digits {} match count {}", lastX, matchCount);
	
	    // null means valid; "invalid nonce" and "error" are the only failure results.
	    if(matchCount == requiredMatchDigits) {
	    	return null; // no error
	    }
	    return "invalid nonce";
    }
    
    public static String validateBootyMineClaim(Long nid, String claimedNonce, int height, int requiredMatchDigits){
		Block block = ANNE.getBlockchain().getBlockAtHeight(height);
		String targetBlockStr = block.getStringId(); 
		
		// requiredMatchDigits sets how many trailing digits must match; the 4-or-other branch here
		// only changes the log line.
		if(requiredMatchDigits == 4)
		{logger.info("this is a 4 digit onboarding booty miner");}
		else
	    {logger.info("this is a 5 digit veteran booty mine claim");}
	    
	    String targetDigits = targetBlockStr.substring(targetBlockStr.length() - requiredMatchDigits);
	    String userNidLongstr = Conversions.getUnsignedString(nid);
	
	    String input = userNidLongstr + ":" + claimedNonce + ":" + height;
	    logger.info("(validateBootyMineClaim) block id {} target digits {} user {} input to hash {}", targetBlockStr, targetDigits, userNidLongstr, input);
	
	
		// Compute SHA-256 hash
		MessageDigest digest;
		try { digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {e.printStackTrace(); return "error";}
			
		byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
	    BigInteger hashBig = new BigInteger(1, hashBytes);
	    String hashStr = hashBig.toString();
	    // Pad to 64 characters if necessary
	    while (hashStr.length() < 64) {
		     hashStr = "0" + hashStr;
	    }
	
	    String lastX = hashStr.substring(hashStr.length() - requiredMatchDigits);
	
	    int matchCount = 0;
	    for (int i = requiredMatchDigits - 1; i >= 0; i--) {
			if (lastX.charAt(i) == targetDigits.charAt(i)) {
			    matchCount++;
			} else {
			    break;
			}
	    }
	    logger.info("lastX digits {} match count {}", lastX, matchCount);
	
	    if(matchCount == requiredMatchDigits) {
	    	return null; // no error
	    }
	    return "invalid nonce";
    }
    
    /**
     * When the onboarder fund holds less than the prize, this logs a warning and returns without
     * paying, recording a relation or touching the trackers.
     */
    public static void moveGhostMineOnboarder_apply(Long txid, Long ghost_miner_nid, int height) {
	    AccountService acctSvc = NetworkParametersAnneBase.getInstance().getAcccountService();
	    Account GHOST_BOOTY_ONBOARDER_MINING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_ONBOARDER_FUND);

	    // Check if enough funds in the onboarder booty mining fund
	    long have_funds = GHOST_BOOTY_ONBOARDER_MINING_FUND.getBalanceANNIES();
	    if(have_funds < ghost_booty_ob_prize_annies) {
	    	logger.warn("there is not enough funds in here to pay ghost booty mine.  min_audit_funds:"+ghost_booty_ob_prize_annies + " actual:"+have_funds);
	    	return;
	    }

	    logger.trace("GHOST COUPON CLAIMED! " + ghost_miner_nid + " prize:" + ghost_booty_ob_prize_annies);

	    // Debits the fund and credits the miner by the same amount, on both the confirmed and
	    // unconfirmed balance; the miner's account is created if absent.
	    acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(GHOST_BOOTY_ONBOARDER_MINING_FUND, -ghost_booty_ob_prize_annies);
	    Account adminAcct = acctSvc.getOrAddAccount(ghost_miner_nid);
	    acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(adminAcct, +ghost_booty_ob_prize_annies);
	    // The payment id is derived from the claim txid plus a fixed suffix, so the same claim
	    // always yields the same id.
	    Long emu_payment_txid = Conversions.getSeededLongFromString(txid+"coupon_payment_out");

	    DBHelperInternal.insertMININGNodeRelon_withAnniesAndSysRef(height, txid, emu_payment_txid, Consts2.NID_GHOSTNET, (byte) 17, Consts2.NID_GHOST_MINE_BOOTY, (byte) 1, ghost_miner_nid, null, ghost_booty_ob_prize_annies, txid);
    }
    
    public static void queryForAllTimeSummary(){
    }
    
    /**
     * Each stored payment is classified by its amount; payments matching neither prize are
     * ignored. The tracker key is the record height minus one, so a payment recorded at height 501
     * marks height 500 as claimed.
     */
    public static void seedTrackersWithLast20(int height) {
    	// query all mine booty txes up the current height
    	Collection<RelonsPaymentRecord> ghost_booty_rels = PaymentRelonsHelper.getBootyPaymentRelons(height);
    																							
    	/// seed the hashmaps w height to nid
    	for(RelonsPaymentRecord rel : ghost_booty_rels) {
    		if(rel.getAnnies().equals(ghost_booty_ob_prize_annies)) {
    			ANNE_GHOST_BOOTY.claimedOnboarderBooty.put(
    					rel.getHeight()-1,
    					rel.getToA());
    			
    		} else if(rel.getAnnies().equals(ghost_booty_veteran_prize_annies)) {
    			ANNE_GHOST_BOOTY.claimedVeteranBooty.put(
    					rel.getHeight()-1,
    					rel.getToA());
    		}
    	}
    }
    
    /**
     * Mirrors moveGhostMineOnboarder_apply, using the veteran fund and the veteran prize; an
     * underfunded account again means a warning and no payment.
     */
    public static void moveGhostMineVeteran_apply(Long txid, Long ghost_miner_nid, int height) {
	    AccountService acctSvc = NetworkParametersAnneBase.getInstance().getAcccountService();
	    Account GHOST_BOOTY_MINING_FUND = Account.getAccount(Consts2.NID_GHOST_BOOTY_MINING_FUND);

	    // Check if enough funds in the veteran booty mining fund
	    long have_funds = GHOST_BOOTY_MINING_FUND.getBalanceANNIES();
	    if(have_funds < ghost_booty_veteran_prize_annies) {
	    	logger.warn("there is not enough funds in here to pay ghost booty mine.  min_audit_funds:"+ghost_booty_veteran_prize_annies + " actual:"+have_funds);
	    	return;
	    }

	    logger.trace("GHOST COUPON CLAIMED! " + ghost_miner_nid + " prize:" + ghost_booty_veteran_prize_annies);

	    acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(GHOST_BOOTY_MINING_FUND, -ghost_booty_veteran_prize_annies);
	    Account adminAcct = acctSvc.getOrAddAccount(ghost_miner_nid);
	    acctSvc.addToBalanceAndUnconfirmedBalanceANNIES(adminAcct, ghost_booty_veteran_prize_annies);
	    Long emu_payment_txid = Conversions.getSeededLongFromString(txid+"coupon_payment_out");

	    DBHelperInternal.insertMININGNodeRelon_withAnniesAndSysRef(height, txid, emu_payment_txid, Consts2.NID_GHOSTNET, (byte) 17, Consts2.NID_GHOST_MINE_BOOTY, (byte) 1, ghost_miner_nid, null, ghost_booty_veteran_prize_annies, txid);
    }
}
