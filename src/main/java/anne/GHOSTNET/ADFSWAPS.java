/*
 * Runs fixed-rate swaps in which a user pays an alt coin to a deposit address and the settler
 * account sends annies back. handleSwapAccept checks the signed request and price and stores the
 * swap as awaiting funds. handleSwapAltTXID, checkAgainViaSchedule and the block-height rechecks
 * send the swap to attemptToFinalizeSwap, which verifies the alt payment and then settles, marks a
 * wrong amount, times out or keeps waiting. Settlement pays the taker, broadcasts tier level-up
 * and payment relons, and then pays midmanne commissions up to ten levels of uplines. Each status
 * change is written to the swaps table and, when a PendingGhostCmds is given, queued as a ghost
 * command. setADFVars and loadDepositAddresses must run first.
 */
package anne.GHOSTNET;

import anne.ALEXANNDRIA.MEMHANDLER;
import anne.ANNE;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.Helpers;
import anne.db.tables.Narr;
import anne.db.tables.Transaction;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.TransactionRecord;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Ecoms;
import anne.peer.PeerImpl;
import anne.props.Props;
import anne.utils.ANNEIDHelper;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.NumesHelper;
import anne.utils.TheMother;

import normelia.crypto.AnneCrypto;
import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.LegacyException;
import brs.db.sql.Db;
import brs.props.PropertyService;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;

/**
 * All state is static, so every swap handled by the node shares the settler nid, node offset and
 * deposit address table. The tier tables at the bottom hold the discount and commission rates.
 */
public class ADFSWAPS {
	
	/**
	 * Status strings stored in fo_status. A new swap starts as awaiting_funds. Only a swap in that
	 * status is verified or settled, and the admin check and approve paths require it too.
	 */
	public final static String STATUS_AWAITING_FUNDS =		"awaiting_funds";
	public final static String STATUS_TIMEOUT = "timeout";
	public final static String STATUS_COMPLETE = "complete";
	public final static String STATUS_WRONG_AMOUNT = "wrong_amount";
	public final static String STATUS_SETTLEMENT_ERROR = "settlement_error";
	
	
	/**
	 * Accepts only the five STATUS_ constants, compared case-sensitively.
	 * admin_adf_manual_change_status uses this check before it writes a status.
	 */
	public final static Boolean isValidStatus(String status){
		if (status.equals(STATUS_AWAITING_FUNDS)){ return true; }
		if (status.equals(STATUS_TIMEOUT)){ return true; }
		if (status.equals(STATUS_COMPLETE)){ return true; }
		if (status.equals(STATUS_WRONG_AMOUNT)){ return true; }
		if (status.equals(STATUS_SETTLEMENT_ERROR)){ return true; }
		return false;
	}
	

	/**
	 * A swap expires once the current height minus fo_requested_at_height is more than this. With
	 * a request at height 100, height 120 still waits and height 121 times out.
	 */
	private static int TIMEOUT_ANNE_BLOCKS = 20;
	/**
	 * Limit on awaiting-funds swaps per taker nid, checked in handleSwapAccept. A user who already
	 * has two is refused until one of them settles or expires.
	 */
	private static int MAX_PENDING_ALLOWED = 2;
	
	/**
	 * -1 means this node takes no part in the round-robin rechecks. ourTurnToRecheck returns false
	 * until setADFVars reads an offset.
	 */
	private static int THIS_NODE_OFFSET = -1;
	private static int TOTAL_ADF_OFFSETABLE_NODES = 0;
	
	/**
	 * Cached by setADFVars. Until that runs it stays null, so AUDIT_SWAPABILITY fails and swaps
	 * are only recorded, not settled.
	 */
	private static String SWAP_SETTLER_NID = null;
	/**
	 * Must run at startup before any swap handling, because AUDIT_SWAPABILITY and ourTurnToRecheck
	 * read the fields it sets.
	 */
	public static void setADFVars(){
		PropertyService ps = ANNE.getPropertyService();
		SWAP_SETTLER_NID = ps.getString(Props.SWAP_SETTLER_NID);
		
		//get ADF node offset & location
		THIS_NODE_OFFSET = ps.getInt(Props.SWAP_NODE_OFFSET);
		// The total node count is read only when the cluster nid list is non-empty. Otherwise it
		// stays 0 and ourTurnToRecheck always returns false.
		List<String> cluster_types = ps.getStringList(Props.ADF_SWAPS_CLUSTER_NIDS);
		if (cluster_types != null && cluster_types.size() > 0){
			
			TOTAL_ADF_OFFSETABLE_NODES = ps.getInt(Props.SWAP_NODE_OFFSET_TOTAL_NODES);
		}
		
		if (THIS_NODE_OFFSET != -1){
			NetworkParametersAnneBase.ADFLOG("____________ BOOTUP ADF NODE OFFSET: " + THIS_NODE_OFFSET);
		}
	}	
	
	/**
	 * Spreads rechecks over the cluster by height. With 3 nodes, the node at offset 1 acts at
	 * heights 1, 4, 7 and so on, and each other height belongs to one other node.
	 */
	public static Boolean ourTurnToRecheck(int h){
		if (TOTAL_ADF_OFFSETABLE_NODES <= 0){ return false; }
		if (THIS_NODE_OFFSET == -1){ return false; }
		
		// The offset must lie in 0 to TOTAL_ADF_OFFSETABLE_NODES-1 to ever match, since the
		// remainder cannot leave that range for a non-negative height.
		Boolean our_turn = h % TOTAL_ADF_OFFSETABLE_NODES == THIS_NODE_OFFSET;
		if (our_turn){
			NetworkParametersAnneBase.ADFLOG("OUR TURN TO PROCESS!! ADF NODE POST BLOCK CHECK! h " + h + " this_node_offset " + THIS_NODE_OFFSET);
		} 
		return our_turn;
	}
	
	/**
	 * Rechecks every pending swap through checkAgainViaSchedule. The per-swap results are
	 * discarded, so only the database updates and the log show the outcome.
	 */
	public static void recheckWaitingForFunds(int h){
		JsonArray pendings;
		try {
			pendings = ANNE.getGhostM().getPendings();
			
			NetworkParametersAnneBase.ADFLOG("recheckWaitingForFunds (its this node's turn!) h:" + h + " pendings:" + pendings.size());
			for (JsonElement pending : pendings){
				int fo_id = pending.getAsJsonObject().get("fo_id").getAsInt();
				// Each swap gets its own PendingGhostCmds, and nothing here reads the queued
				// commands after the call.
				PendingGhostCmds PGCs = new PendingGhostCmds();
				checkAgainViaSchedule(PGCs, fo_id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Settlement is possible only when a settler nid is configured and this node holds its seed.
	 * When this is false, attemptToFinalizeSwap only records the txid, and __settleSwap refuses to
	 * pay.
	 */
	public static Boolean AUDIT_SWAPABILITY(){
		if (SWAP_SETTLER_NID == null){
			System.out.println("AUDIT_SWAPABILITY IS FALSE!!");
			return false;
		}
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (npab.annodeHasSeed(SWAP_SETTLER_NID) == false){
			System.out.println("AUDIT_SWAPABILITY IS FALSE!!");
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the property again on each call rather than using the cached SWAP_SETTLER_NID. It
	 * converts the unsigned string form into the signed long used for account ids.
	 */
	public static Long getSwapSettler(){
		String swap_settler_nidlongstr= ANNE.getPropertyService().getString(Props.SWAP_SETTLER_NID);
		 return Conversions.getSignedLong(swap_settler_nidlongstr);	
	}
	
	//forwards to handleSwapAltTXID
	public static JsonElement handleRecheckSwap(PendingGhostCmds PGCs, JsonObject decrypted) {
		// The recheck request carries the same fields and signature as a first txid submission, so
		// it takes the same path.
		NetworkParametersAnneBase.ADFLOG("fwd handleRecheckSwap to handleSwapAltTXID");
		Boolean bALREADY_PROVIDED_ALT_TXID = true;
		return handleSwapAltTXID(PGCs, decrypted, bALREADY_PROVIDED_ALT_TXID);
	}
	
	/**
	 * All four fields are required. The signature is checked against the pubkey stored when the
	 * swap was accepted, so only the key that opened the swap can attach a txid.
	 */
	public static JsonElement handleSwapAltTXID(PendingGhostCmds PGCs, JsonObject decrypted, Boolean bALREADY_PROVIDED_ALT_TXID) {
		if (decrypted.get("fo_txid_alt") == null){ return JSON.bad("fo_txid_alt must be set");}
		String fo_txid_alt = decrypted.get("fo_txid_alt").getAsString();
		
		if (decrypted.get("fo_id") == null){ return JSON.bad("fo_id must be set");}
		int fo_id = decrypted.get("fo_id").getAsInt();
		
		if (decrypted.get("fo_take_nid_to_credit") == null){ return JSON.bad("fo_take_nid_to_credit must be set");}
		String fo_take_nid_to_credit_longstr = decrypted.get("fo_take_nid_to_credit").getAsString();
		
		if (decrypted.get("ACTION_SIG") == null){ return JSON.bad("ACTION_SIG must be set");}
		String ACTION_SIG = decrypted.get("ACTION_SIG").getAsString();
		
		//lookup the swap in the db (by fo_id)
		JsonObject fsRecord = null;
		// An SQL failure ends the call here, before any signature check or status change.
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}
		
		if (fsRecord == null){ return JSON.bad("no record of swap record with fo_id " + fo_id); }
		
		String fo_pubkey = fsRecord.get("fo_pubkey").getAsString();
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		Long take_nid_to_credit = Conversions.getSignedLong(fo_take_nid_to_credit_longstr);
		
		// The signed text joins the fo_id, the literal _confirmtxid_ and the alt txid. For fo_id
		// 42 and txid abc it is 42_confirmtxid_abc.
		String msgToVerify = fo_id + "_confirmtxid_" + fo_txid_alt;
		
		Boolean good = npab.verifyForNid_withManualPub(ACTION_SIG, msgToVerify, take_nid_to_credit, fo_pubkey);
		if (good == false){
			return JSON.bad("ACTION_SIG did not verify");
		}
		
		//swap is no longer awaiting funds: report it, and whether the anne payment is mined
		String fo_status = fsRecord.get("fo_status").getAsString();
		// A swap that has already settled, timed out or failed is not retried. The stored record
		// comes back with a warning_msg and a mined flag instead.
		if (fo_status.equals(STATUS_AWAITING_FUNDS) == false){
			String msg = "SWAP status is not awaiting_funds, it is " + fo_status;
			fsRecord.addProperty("warning_msg", msg);
			
			// mined is true only when the stored fo_txid_anne is present in the local TRANSACTION
			// table. A record with no anne txid reports false.
			if (Helpers.jsonExists(fsRecord, "fo_txid_anne") == true){
				String fo_tx_anne_st = fsRecord.get("fo_txid_anne").getAsString();
				Long fotx = Conversions.getSignedLong(fo_tx_anne_st);
				TransactionRecord tx = Db.useDSLContext(ctx -> {
					SelectConditionStep<TransactionRecord> request = ctx.selectFrom(Transaction.TRANSACTION)
							.where(Transaction.TRANSACTION.ID.eq(fotx));
					return request.fetchOne();
				});
				if (tx != null){
					fsRecord.addProperty("mined", true);
				} else {
					fsRecord.addProperty("mined", false);
				}
			} else {
				fsRecord.addProperty("mined", false);
			}
			return fsRecord;
		}
		
		// false marks a first submission. On non-mainnet nodes that gives a not-ready mock result,
		// so the swap settles only on a later recheck.
		Boolean checking_again = false;
		return attemptToFinalizeSwap(PGCs, fsRecord, fo_txid_alt, checking_again);
	}
	
	/**
	 * Used by the block rechecks and the admin check. It works from the stored record, so the alt
	 * txid must already be saved.
	 */
	public static JsonElement checkAgainViaSchedule(PendingGhostCmds PGCs, int fo_id){
		NetworkParametersAnneBase.ADFLOG("checkAgainViaSchedule for fo_id " + fo_id);
		
		JsonObject fsRecord = null;
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}
		
		// The fo_txid_alt key must exist, even if empty. A key that is present but empty means the
		// user has not sent a txid yet.
		if (Helpers.jsonExists(fsRecord, "fo_txid_alt") == false){
			return JSON.bad("bad saved record in adf swaps table"); 
		}
		String fo_txid_alt = fsRecord.get("fo_txid_alt").getAsString();
		if (fo_txid_alt == null || fo_txid_alt.length() == 0){
			NetworkParametersAnneBase.ADFLOG("pending swap " + fo_id + " still has no txid provided.");
			//Check and see if swap EXPIRED.
			int fo_requested_at_height = fsRecord.get("fo_requested_at_height").getAsInt();
			int anne_height = ANNE.getHeight();
			Boolean bEXPIRED = false;
			// This is the same expiry rule as in attemptToFinalizeSwap, so a swap with no txid
			// still times out after TIMEOUT_ANNE_BLOCKS.
			if ( (anne_height - fo_requested_at_height) > TIMEOUT_ANNE_BLOCKS ){ 
				bEXPIRED = true;
			}
			try {
				if (bEXPIRED){
					
					// The database update comes first, and the ghost command is queued only if it
					// succeeds. The command carries just fo_id, status and height.
					ANNE.getGhostM().updateFastOfferStatus(fo_id, STATUS_TIMEOUT, anne_height);
					if (PGCs != null){
						JsonObject jocmd1 = new JsonObject();
						jocmd1.addProperty("fo_id", fo_id);
						jocmd1.addProperty("fo_status", STATUS_TIMEOUT);
						jocmd1.addProperty("fo_height_last_status", anne_height);
						PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
					}
					
					return returnHelpfulMsg(fo_id, "verification of fo_txid_alt failed, and the swap has EXPIRED.", false);	
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return JSON.bad("SQL update problem with auto expiring swap");
			}
			
			// Not expired and no txid, so nothing is written. The swap stays awaiting funds for
			// the next recheck.
			return JSON.bad("no alt txid provided yet."); 
		}
		Boolean checking_again = true;
		return attemptToFinalizeSwap(PGCs, fsRecord, fo_txid_alt, checking_again);

	}
	
	/**
	 * Central step for both user submissions and rechecks. It rejects a reused txid, verifies the
	 * alt payment, and then settles, marks a wrong amount, times out or records the txid as still
	 * waiting.
	 */
	public static JsonElement attemptToFinalizeSwap(PendingGhostCmds PGCs, JsonObject fsRecord, String fo_txid_alt, Boolean checking_again){
		if (fo_txid_alt == null){
			NetworkParametersAnneBase.ADFLOG("no fo_txid_alt yet");
			return JSON.bad("no fo_txid_alt set yet");
		}
		int fo_id = fsRecord.get("fo_id").getAsInt();
		NetworkParametersAnneBase.ADFLOG("attempting to finalize swap fo_id " + fo_id + " with alt txid " + fo_txid_alt);
		//reject alt txids already used by another swap
		try {	
			if (ANNE.getGhostM().altTXID_already_used(fo_txid_alt, fo_id)){
				return JSON.bad("alt txid already used.");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}	
		
		String fo_altamount_str = fsRecord.get("fo_altamount").getAsString();
		
		//go verify it.
		String ticker = fsRecord.get("fo_ticker").getAsString();
		String fo_altaddr = fsRecord.get("fo_altaddr").getAsString();
		// The stored amount string is parsed to a double only for the verifier and the
		// wrong-amount message. The record keeps the string.
		double wholeAmount = Double.parseDouble(fo_altamount_str);
		AltCoinVerifier.VerificationResult result = null;
		
		Boolean bHACK_AUTO_VERIFY = false; //auto verify all incoming swaps
		Boolean bDATA_ONLY_NO_FINALIZE = false;
		
		//if audit swapable is false, pass through DATA ONLY, swap 
		//will be processed on overall block cycle.
		if (AUDIT_SWAPABILITY() == false){
			bDATA_ONLY_NO_FINALIZE = true;
		}
		
		// Off mainnet the alt chain is not queried. A first submission gets the not-ready mock,
		// and a recheck gets the mock verified result.
		if (ANNE.bMAINNET == false){
			bHACK_AUTO_VERIFY = true;
		}
		
		
		// The first matching mode wins, so the data-only mode overrides the non-mainnet
		// auto-verify.
		if (bDATA_ONLY_NO_FINALIZE){
			NetworkParametersAnneBase.ADFLOG("ADF NODE (s.b. server) attempting to finalize swap, auto punt to block cycle for processing");
			result = AltCoinVerifier.createMockVerificationResult_notready(fo_txid_alt, wholeAmount, fo_altaddr, ticker);
		}
		else if (bHACK_AUTO_VERIFY){
			if (checking_again == false){
				result = AltCoinVerifier.createMockVerificationResult_notready(fo_txid_alt, wholeAmount, fo_altaddr, ticker);
			} else {
				result = AltCoinVerifier.createMockVerificationResult(fo_txid_alt, wholeAmount, fo_altaddr, ticker);
			}
		} else {
			result = AltCoinVerifier.verifyTx(fo_txid_alt, wholeAmount, fo_altaddr, ticker);
		}
		
		// Only a result that is both found and valid reaches settlement. The memo adffast_<fo_id>
		// goes with the payment.
		if (result.found && result.valid){
			NetworkParametersAnneBase.ADFLOG("amount:" + result.amountWhole + "," + " expected: " + result.expectedWhole + ", diff" + result.amountWhole.subtract( result.expectedWhole	).abs());
			
			//SEND AWAY.
			String memo_msg = "adffast_" + fo_id;
			return __settleSwap(PGCs, fsRecord, fo_id, fo_txid_alt, memo_msg);
		}	else if (result.found && result.valid == false){
			NetworkParametersAnneBase.ADFLOG("verification of fo_txid_alt " + fo_txid_alt + " failed, TXID found but amount wrong!");
			//update the db and set fail status
			try {
				ANNE.getGhostM().updateFastOffer_altID_only(fo_id, fo_txid_alt, STATUS_WRONG_AMOUNT, ANNE.getHeight());
				if (PGCs != null){
					// The queued command here is the whole re-read record, not the three-field
					// object the other status paths build.
					JsonObject jocmd1 = ANNE.getGhostM().getFastOfferByFoId(fo_id);
					PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
				}
				
				return returnHelpfulMsg(fo_id, "WRONG AMOUNT. Needed: " + wholeAmount + " found: " + result.amountWhole, false);
			} catch (SQLException e) {
				e.printStackTrace();
				return returnHelpfulMsg(fo_id, "SQL update problem with adding fo_txid_alt", true);
			}
		} else {
			// Not found falls through to the expiry check below, so a swap can move straight from
			// a failed lookup to timeout.
			NetworkParametersAnneBase.ADFLOG("verification of fo_txid_alt " + fo_txid_alt + " FAILED (not found yet)");
		}	
		
		//swap error, update db
		//Check and see if swap EXPIRED.
		int fo_requested_at_height = fsRecord.get("fo_requested_at_height").getAsInt();
		int anne_height = ANNE.getHeight();
		Boolean bEXPIRED = false;
		if ( (anne_height - fo_requested_at_height) > TIMEOUT_ANNE_BLOCKS ){ 
			bEXPIRED = true;
		}
		
		try {
			if (bEXPIRED){
				ANNE.getGhostM().updateFastOfferStatus(fo_id, STATUS_TIMEOUT, anne_height);
				if (PGCs != null){
					JsonObject jocmd1 = new JsonObject();
					jocmd1.addProperty("fo_id", fo_id);
					jocmd1.addProperty("fo_status", STATUS_TIMEOUT);
					jocmd1.addProperty("fo_height_last_status", anne_height);
					PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
				}
				return returnHelpfulMsg(fo_id, "verification of fo_txid_alt failed, and the swap has EXPIRED.", false);	
			}
			
			//verification failed, but there is still time.
			int delta = TIMEOUT_ANNE_BLOCKS - (anne_height - fo_requested_at_height);
			
			// The txid is stored even when it was not found. Later scheduled rechecks can then
			// reuse it without the user sending it again.
			ANNE.getGhostM().updateFastOffer_altID_only(fo_id, fo_txid_alt, STATUS_AWAITING_FUNDS, ANNE.getHeight());
			
			if (PGCs != null){
				JsonObject jocmd1 = new JsonObject();
				jocmd1.addProperty("fo_id", fo_id);
				jocmd1.addProperty("fo_status", STATUS_AWAITING_FUNDS);
				jocmd1.addProperty("fo_height_last_status", anne_height);
				PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
			}			
			
			// Uses the overload that adds block_left_until_expire. try_another_provider is false,
			// since the swap may still complete here.
			JsonObject joret = returnHelpfulMsg(fo_id, "swap is still awaiting funds.", delta, false);
			joret.addProperty("fo_txid_alt", fo_txid_alt);		
			return joret;
			
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("SQL update problem with adding fo_txid_alt");
		}	
	
	}
	
	//**********************SETTLEMENT FUNCTION(S)
	private static JsonObject __settleSwap(PendingGhostCmds PGCs, JsonObject fsRecord, int fo_id, String fo_txid_alt, String memo_msg){
		// Checked again here because the admin approve path calls this method directly, without
		// attemptToFinalizeSwap.
		if (AUDIT_SWAPABILITY() == false){
			return returnHelpfulMsg(0, "This node has no swap settlment nid set!  It cannot settle swaps!", true);
		}
		
		// Pays the taker. If the taker has no account on chain yet, the payment is sent as an
		// onboarding payment with the pubkey from the swap record, and the memo is left
		// unencrypted.
		String fo_take_nid_to_credit_longstr = fsRecord.get("fo_take_nid_to_credit").getAsString();
		Long fo_take_nid_to_credit = Conversions.getSignedLong(fo_take_nid_to_credit_longstr);
		Boolean bONBOARDING = false;
		Boolean encrypt = false;
		//a user without an account yet is onboarding (no public key on file), so the memo can't be encrypted.
		//otherwise the memo is encrypted to the recipient's public key.
		
		Account recAcct = null;
		
		// A null account means the taker nid has no on-chain account. This sets bONBOARDING, which
		// also changes the commission bookkeeping later.
		recAcct = Account.getAccount(fo_take_nid_to_credit);
		if (recAcct == null){
			bONBOARDING = true;
			encrypt = false;
		} else {
			encrypt = true;
		}
		
		// Read from the properties rather than the cached field. A null value ends settlement
		// before any transaction is built.
		String swap_settler_nidlongstr= ANNE.getPropertyService().getString(Props.SWAP_SETTLER_NID);
		if (swap_settler_nidlongstr == null){
			return returnHelpfulMsg(fo_id, "this node does not have a swap settler set!", true);
		}
		
		ANNODE_TRANSACTIONS AT = new ANNODE_TRANSACTIONS();
		
		
		AnneCrypto ac = AnneCrypto.getInstance();
		String encryptedData = null;
		String encryptedNonce = null;
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		String seed = npab.getSeed(swap_settler_nidlongstr);
		String pubKey = fsRecord.get("fo_pubkey").getAsString();
		// The memo is encrypted with the settler seed and the account's public key on chain, not
		// with the fo_pubkey from the record. That pubkey only has to be non-null here.
		if (memo_msg != null && pubKey != null && recAcct != null && encrypt){
			boolean compress = true;
			EncryptedMessage em = ac.encryptTextMessage(memo_msg, seed, recAcct.getPublicKey(), compress);
			encryptedData = Conversions.bytesToHex(em.getData());
			encryptedNonce = Conversions.bytesToHex(em.getNonce());
		}
		
		Long swap_settler = Conversions.getSignedLong(swap_settler_nidlongstr);
		Account senderAcct = Account.getAccount(swap_settler);
		brs.Transaction transaction = null;
			
		// fo_anniesamount is in annies, 100 to the annecoin as the /100 conversions below assume.
		// A zero amount is only printed and still goes to the transaction builders.
		Long annies_to_send = fsRecord.get("fo_anniesamount").getAsLong();
		if (annies_to_send == null || annies_to_send == 0){
			System.out.println("we have a problem with the annies to send!");
		}
		
		// Both builders get the plain memo and the hex-encoded encrypted data and nonce. For
		// onboarding the encrypted fields are null.
		if (bONBOARDING){ 
			transaction = AT.sendAnne_onboard(senderAcct, fo_take_nid_to_credit, annies_to_send, 100L, pubKey, memo_msg, encryptedData, encryptedNonce);
		} else {
			transaction = AT.sendAnne(senderAcct, fo_take_nid_to_credit, annies_to_send, 100L, memo_msg, encryptedData, encryptedNonce);
		}
					
		
		// A transaction that cannot be built returns an admin_error and changes no status, so the
		// swap stays awaiting funds.
		if (transaction == null){ 
			JsonObject jo = new JsonObject();
			jo.addProperty("admin_error", "transaction could not be made.");
			return jo; 
		}
		
		// The transaction is signed with the settler seed and checked locally before broadcast. A
		// bad signature records settlement_error instead of sending.
		transaction.sign(seed);
		if (transaction.verifySignature() == true) {
			CDEBUG.printf(CDEBUG.GREEN,"signature is good");
		    
			try {
				NetworkParametersAnneBase.ADFLOG("RELON #1 broadcasting PAYMENT");
				// The relons below run only after this broadcast returns without a
				// LegacyException. Its response must carry a transaction field, which
				// __goodSettlement reads.
				JsonObject jo = (JsonObject) AT.broadcastTransaction(transaction, false);
				CDEBUG.printf(CDEBUG.GREEN,"send came back good");
				
				// full_hash stays null here and is passed as null to every relon and to
				// __goodSettlement.
				String full_hash = null;
				//Media Mojo
				//media mojo from adf node to client.
				Long swap_settler_nid = ADFSWAPS.getSwapSettler();
				
				//*****************************************RELON 2  PROJECT (IF PROJECT WALLET)
				//relon the payment to the project nid (if set)
				Long fo_for_project_nid = null;
				// The project relon runs only for a positive project nid. handleSwapAccept fills
				// in a default project nid when the request has none.
				if (Helpers.jsonExists(fsRecord, "fo_for_project_nid") == true){
					fo_for_project_nid = Conversions.getSignedLong(fsRecord.get("fo_for_project_nid").getAsString());	
					
					if (fo_for_project_nid != null && fo_for_project_nid > 0){
						NetworkParametersAnneBase.ADFLOG("RELON #2 broadcasting PROJECT NID " + fo_for_project_nid);
						GHOSTNET_UTILS.broadcastSelfRelon(swap_settler_nid, (byte) 7, fo_for_project_nid, (byte) 4, annies_to_send + "", null, null, full_hash);						
					}
				}
				
				//3.   Relon COM (faucet drip) to :swapper nid (if level up)
				
				//Relon swapper nid (IF VOLUME PUSHES INTO NEW TIER).
				Long before_swap_annies_volume = ANNEIDHelper.getSwapVolumeAnnies(fo_take_nid_to_credit);
				// Swap volume is compared in whole annecoin. The integer division by 100 drops
				// partial coins, so 12,345 annies count as 123 annecoin.
				NetworkParametersAnneBase.ADFLOG("annies before: " + before_swap_annies_volume + " annecoin before:" + (before_swap_annies_volume / 100));
		
				Long after_swap_annies_volume = before_swap_annies_volume + annies_to_send;
				NetworkParametersAnneBase.ADFLOG("annies after: " + after_swap_annies_volume + "  annecoin after:" + (after_swap_annies_volume / 100));
				
				//keep whole numbers for comparisions!!
				TierData beforeTier = ADFSWAPS.getTierData(before_swap_annies_volume / 100);
				// Tiers before and after this swap. For example, 400,000 annecoin before and
				// 6,000,000 after gives tier 2 and then tier 3.
				TierData afterTier = ADFSWAPS.getTierData(after_swap_annies_volume / 100);
				if (beforeTier.tier != afterTier.tier){
					// Pays one bonus for each tier crossed, so a jump from tier 2 to 5 pays for
					// tiers 3, 4 and 5. BUYSIDE_TIERS index equals tier number, so get(t) is that
					// tier.
					for (int t = (beforeTier.tier + 1); t <= afterTier.tier; t++){
						TierData newTier = ADFSWAPS.BUYSIDE_TIERS.get(t);
						long level_up_bonus = newTier.levelUpBonus;
						if (level_up_bonus != 0 && level_up_bonus > 0){
							// The bonus is kept in annecoin and turned into annies here. Tier 3
							// pays 250,000 annecoin, which is 25,000,000 annies. Tiers 1 and 2
							// have no bonus and no level-up nid, so they are skipped.
							Long level_up_bonus_annies = level_up_bonus * 100;
							Long lu_nid = newTier.lu_nid;
							if (lu_nid != null){
								NetworkParametersAnneBase.ADFLOG("RELON #2["+t+"] broadcasting LEVEL UP!! paying out annies:" + level_up_bonus_annies);
								GHOSTNET_UTILS.broadcastSelfRelon(swap_settler_nid, (byte) 7, lu_nid, (byte) 1, null, fo_take_nid_to_credit, level_up_bonus_annies, full_hash);
								
							}
						}
					}				
				} else {
					NetworkParametersAnneBase.ADFLOG("NO LEVEL-UP THIS SWAP.. just process as normal.");
				}
				
				//4.   Relon the payment for the swapper nid
				NetworkParametersAnneBase.ADFLOG("RELON #3 broadcasting MOJO RELON");
				// The payment relon to the taker is broadcast on every settlement, whether or not
				// a level-up happened.
				GHOSTNET_UTILS.broadcastSelfRelon(swap_settler_nid, (byte) 7, fo_take_nid_to_credit, (byte) 4, annies_to_send + "", null, null, full_hash);

				//**************END MEDIA MOJO FOR ADF SWAP
		    	return __goodSettlement(PGCs, fsRecord, fo_id, fo_txid_alt, jo, bONBOARDING, full_hash);
		    	
			} catch (LegacyException e) {
				// A broadcast failure records settlement_error. The relons above are never sent,
				// because they come after the broadcast call.
				JsonObject jo = new JsonObject();
				jo.addProperty("admin_error", "brodcast failed.");
				return __settlementError(PGCs, fsRecord, fo_id, fo_txid_alt, jo);
			}
		} else {
			CDEBUG.printf(CDEBUG.RED, "signature w/ primary account is bad!");
			JsonObject jo = new JsonObject();
			jo.addProperty("admin_error", "signature w/ primary account is bad!.");
			return __settlementError(PGCs, fsRecord, fo_id, fo_txid_alt, jo);
		}	
	}
	
	/**
	 * Marks the swap complete with both txids and then runs the midmanne commission chain. The
	 * result is the swap record with returnJO nested under returnJO, except in the zero-annies
	 * early return, which gives returnJO alone.
	 */
	private static JsonObject __goodSettlement(PendingGhostCmds PGCs, JsonObject fsRecord, int fo_id, String fo_txid_alt, JsonObject returnJO, Boolean onboarding, String full_hash) {
		// The anne txid comes from the broadcast response's transaction field. If that field is
		// missing, the getAsString call fails before any status update.
		String fo_txid_anne = returnJO.get("transaction").getAsString();
		try {
		
			// If this update fails, the method returns before any commission is paid, even though
			// the payment was already broadcast.
			ANNE.getGhostM().updateFastOfferComplete(fo_id, fo_txid_alt, fo_txid_anne, ANNE.getHeight());

			if (PGCs != null){
				JsonObject jocmd1 = new JsonObject();
				jocmd1.addProperty("fo_id", fo_id);
				jocmd1.addProperty("fo_status", STATUS_COMPLETE);
				jocmd1.addProperty("fo_height_last_status", ANNE.getHeight());
				jocmd1.addProperty("fo_txid_alt", fo_txid_alt);
				jocmd1.addProperty("fo_txid_anne", fo_txid_anne);
				
				PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return returnHelpfulMsg(fo_id, "SQL update problem with final status update", false);
		}
		
		//**********************MIDMANNE COMMISSION LOGIC
		//(if the swap came from a midmanne, mine a commission)
		
		String mm_nidlongstr = null;
		// A missing, JSON-null or blank fo_midmanne_nid means no commission.
		if (fsRecord.get("fo_midmanne_nid") != null && fsRecord.get("fo_midmanne_nid").isJsonNull() == false){
			mm_nidlongstr = fsRecord.get("fo_midmanne_nid").getAsString();
			if (mm_nidlongstr != null && mm_nidlongstr.trim().isEmpty()){ mm_nidlongstr = null; }
		}
		
		if (mm_nidlongstr != null){
			
			//process Commission.  First get the commission RATE.
			Integer CURRENT_fo_mm_commish_rate_bps = null;
			if (fsRecord.get("fo_mm_commish_rate_bps") != null && fsRecord.get("fo_mm_commish_rate_bps").isJsonNull() == false){
				CURRENT_fo_mm_commish_rate_bps = fsRecord.get("fo_mm_commish_rate_bps").getAsInt();
			}
			// The rate stored on the swap is overridden by RuntimeCommish. That gives 300 bps when
			// the midmanne holds no sellside midmannz, and otherwise the rate of the tier of their
			// highest type.
			Long mm_nid = Conversions.getSignedLong(mm_nidlongstr);
			RuntimeCommish RC = new RuntimeCommish(mm_nid, CURRENT_fo_mm_commish_rate_bps);		
			NetworkParametersAnneBase.ADFLOG("user runtime commish: " + RC.runtime_commish_bps);
			CURRENT_fo_mm_commish_rate_bps = RC.runtime_commish_bps;
			
			
			
			if (CURRENT_fo_mm_commish_rate_bps != null && mm_nidlongstr != null){
				NetworkParametersAnneBase.ADFLOG("(goodSettlement) commish to be paid on fo_id " + fo_id);
				Long annies_sold_this_time = null;
				if ( fsRecord.get("fo_anniesamount") != null && fsRecord.get("fo_anniesamount").isJsonNull() == false){
					annies_sold_this_time = fsRecord.get("fo_anniesamount").getAsLong();
				}
				if (annies_sold_this_time == null || annies_sold_this_time == 0){
					NetworkParametersAnneBase.ADFLOG(" WARN (goodSettlement) annies_sold_this_time is null or 0 for fo_id " + fo_id );
					returnJO.addProperty("fo_status", STATUS_COMPLETE);
					returnJO.addProperty("fo_onboarding", onboarding);
					return returnJO;
				}
				NetworkParametersAnneBase.ADFLOG("processing commission chain.");

				// Level 0 starts with the full annies sold. Each recursive call passes down the
				// amount just paid, not the original sale.
				processCommissionChain(PGCs, fsRecord, mm_nidlongstr, fo_id, annies_sold_this_time, CURRENT_fo_mm_commish_rate_bps, returnJO, onboarding, 0);
				// Whole annecoin only. A sale of 250 annies counts as 2, and one under 100 annies
				// gives 0 and skips the sales update.
				Long anneCOIN_sold = annies_sold_this_time / 100;
		
				// Update MIDMANNE table with sales data
				if (anneCOIN_sold > 0) {
					try {
						// An onboarding swap is passed as 1 and others as 0, so the midmanne's
						// record can count newly onboarded takers.
						int one_or_none = 0;
						if (onboarding != null && onboarding.booleanValue() == true){  
							one_or_none = 1;
						}
						ANNE.getGhostM().updateMidmanneSales(PGCs, mm_nidlongstr, anneCOIN_sold, one_or_none, full_hash);				
						NetworkParametersAnneBase.ADFLOG("Updated midmanne sales for " + mm_nidlongstr + ": +" + anneCOIN_sold + " annecoin");
					} catch (SQLException e) {
						NetworkParametersAnneBase.ADFLOG("ERROR Failed to update midmanne sales: " + e.getMessage());
					}
				} else {
					NetworkParametersAnneBase.ADFLOG("WARN (__goodSettlment) not calling updaetMIdmanneSales. No anneCOIN_Sold???? how is this possible???");
				}
				
				
			} else {
				NetworkParametersAnneBase.ADFLOG("===============================");
				NetworkParametersAnneBase.ADFLOG("(goodSettlement) no commish rate set???? thus no commish to be paid on fo_id "+ fo_id);
				NetworkParametersAnneBase.ADFLOG("===============================");
			}

		}
		
		// These properties are added to the in-memory record for the caller only. The database row
		// was already set complete above.
		fsRecord.addProperty("fo_status", STATUS_COMPLETE);
		fsRecord.addProperty("fo_onboarding", onboarding);
		fsRecord.add("returnJO", returnJO);
		return fsRecord;
	}
	
	/**
	 * Pays the commission at one level and then recurses to the midmanne who onboarded this one.
	 * It goes up to level 9, so at most ten ledger entries per swap.
	 */
	private static void processCommissionChain(PendingGhostCmds PGCs, JsonObject fsRecord, String mm_nidlongstr, int fo_id, Long annies_sold_this_time, Integer commissionRateBps, JsonObject returnJO, boolean onboarding, int function_call_level) {

		// Recursion stops after level 9, which also ends any loop in the onboarded-by chain.
		if (function_call_level > 9) {
			NetworkParametersAnneBase.ADFLOG("(processCommissionChain) reached max upline level " + function_call_level + " for fo_id " + fo_id);
			return;
		}
		
		if (mm_nidlongstr == null){
			NetworkParametersAnneBase.ADFLOG("no midmanne to process on this swap");
			return;
		}
		
		// level 0 pays the commission rate, each upline level gets 10% of the level below
		Long commissionToPay_annies = 0L;
		if (function_call_level == 0){
			// At level 0 the commission is the sale times the rate in basis points. 1,000,000
			// annies at 300 bps gives 30,000 annies.
			commissionToPay_annies = annies_sold_this_time * commissionRateBps / 10000;			
			NetworkParametersAnneBase.ADFLOG("level one, annies sold on this deal: " + annies_sold_this_time + " commission bps " + commissionRateBps + " commish due: " + commissionToPay_annies);
		} else {
			// Each upline gets a tenth of what the level below received. Following 30,000, level 1
			// gets 3,000, level 2 gets 300, and level 3 would get 30.
			commissionToPay_annies = annies_sold_this_time / 10;		
			NetworkParametersAnneBase.ADFLOG("level " + function_call_level + " annies sold on this deal: " + annies_sold_this_time + " x 10% " + commissionToPay_annies);
		}
		
		// Check minimum commission threshold
		if (commissionToPay_annies < 100) {
			// Commissions below 100 annies end the chain. In the example above, level 3's 30
			// annies stops the chain, so three entries are paid.
			NetworkParametersAnneBase.ADFLOG("(processCommissionChain) pre tier commission " + commissionToPay_annies + " < 100 annies, stopping chain at level " + function_call_level + " for fo_id " + fo_id);
			return;
		}
		
		
		JsonObject midmanneOBJ = __getMM_byNid(mm_nidlongstr);
		// __getMM_byNid returns an object with swap_error_message on an SQL error, which the next
		// branch catches. A null means there is no midmanne record.
		if (midmanneOBJ == null) {
			NetworkParametersAnneBase.ADFLOG("ERROR (processCommissionChain) missing midmanne at level " + function_call_level + ": " + mm_nidlongstr);
			return;
		} else if (midmanneOBJ.get("swap_error_message") != null && midmanneOBJ.get("swap_error_message").isJsonNull() == false) {
			NetworkParametersAnneBase.ADFLOG("(processCommissionChain) error getting midmanne at level " + function_call_level + ": " + mm_nidlongstr);
			return;
		}

		// Set payment context nid based on level
		// Level 0 = the primary midmanne
		// Level 1..9 = their uplines (sponsor, sponsor's sponsor, etc...)
		Long payment_context_nid = null;
		// Each level books its entry under its own context nid, so the ledger can tell primary
		// commissions from each upline depth.
		if (function_call_level == 0){ payment_context_nid = Consts2.NID_ADF_COMMISH_PRIMARY; } 
		else if (function_call_level == 1){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE1; } 
		else if (function_call_level == 2){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE2; } 
		else if (function_call_level == 3){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE3; } 
		else if (function_call_level == 4){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE4; } 
		else if (function_call_level == 5){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE5; } 
		else if (function_call_level == 6){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE6; } 
		else if (function_call_level == 7){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE7; } 
		else if (function_call_level == 8){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE8; } 
		else if (function_call_level == 9){ payment_context_nid = Consts2.NID_ADF_COMMISH_UPLINE9; } 

		// The insert's result is not checked. A failed ledger entry still lets the chain continue
		// upward.
		NetworkParametersAnneBase.ADFLOG("(processCommissionChain) level " + function_call_level + ": inserting commish record for " + mm_nidlongstr + " of annies:" + commissionToPay_annies + " for fo_id:" + fo_id);
		//******ACTUALLY INSERT THE COMMISSION HERE
			__insertCommishGhostLedgerEntry(PGCs, fsRecord, payment_context_nid, mm_nidlongstr, commissionToPay_annies, (long)fo_id);
		
		// Continue up the chain to the boss
		String bossNidLongStr = null;
		// The next recipient is the midmanne who onboarded this one. A missing, JSON-null or blank
		// value ends the chain after this level.
		if (midmanneOBJ.get("midmanne_onboarded_by_nid") != null && midmanneOBJ.get("midmanne_onboarded_by_nid").isJsonNull() == false) {
			bossNidLongStr = midmanneOBJ.get("midmanne_onboarded_by_nid").getAsString();
			if (bossNidLongStr != null && bossNidLongStr.trim().isEmpty()) { bossNidLongStr = null; }
		}
		
		if (bossNidLongStr == null || bossNidLongStr.trim().isEmpty()) {
			return;
		}
		
		NetworkParametersAnneBase.ADFLOG("recurse up the commission chain.....");
		try {
			Long bossNid = Conversions.getSignedLong(bossNidLongStr);
			// A zero or null parsed nid also ends the chain. A parse exception is caught and only
			// logged.
			if (bossNid != null && bossNid != 0){
				processCommissionChain(PGCs, fsRecord, bossNidLongStr, fo_id, commissionToPay_annies, commissionRateBps, returnJO, onboarding, function_call_level + 1);
			}
		} catch (Exception e) {
			NetworkParametersAnneBase.ADFLOG("ERROR (goodSettlement) failed to parse boss nid at level:" + function_call_level + " errormsg: " + e.getMessage());
		}
		
	}	
	
	/**
	 * Wraps the lookup so an SQL error becomes an error object instead of an exception. Callers
	 * must check for swap_error_message as well as null.
	 */
	private static JsonObject __getMM_byNid(String nidlongstr) {
		try {
			return ANNE.getGhostM().getMidmanneByNid(nidlongstr);
		} catch (SQLException e) {
			e.printStackTrace();
			return returnHelpfulMsg(0, "SQL update problem with final status update", false);
		}
	}



	/**
	 * Books one commission credit in the ghost ledger, on the account shared by the midmanne and
	 * the dev fund. If the midmanne is served by another node, it forwards the stored entry there
	 * with an ecom.
	 */
	private static JsonObject __insertCommishGhostLedgerEntry(PendingGhostCmds PGCs, JsonObject fsRecord, Long payment_context_nid, String mm_nidlongstr, Long commish_to_pay_mm_child_annies, Long fo_id_as_reftxid) {
		Long mm_nid = Conversions.getSignedLong(mm_nidlongstr);
		// A fresh random ghost txid for each entry, so each level of a chain gets its own ledger
		// row.
		Long ghost_txid = GHOSTDBManager.____GEN_RANDOM_GHOST_TXID____();
		try {
			
				//first create ledger transaction
				Long account_nid = ANNE.getGhostM().getGhostTabAccountBetweenUserAndAnnode(mm_nidlongstr, Conversions.getUnsignedString(Consts.NID_ANNE_DEV_FUND));
			String account_nidlongstr = null;
			NetworkParametersAnneBase.ADFLOG("inserting ghost commish CREDIT to node ledger acct " + account_nid + " for " + mm_nidlongstr);
			// Without a ledger account between the user and the node, no entry is made. The error
			// object goes back to processCommissionChain, which ignores it.
			if (account_nid == null){
				NetworkParametersAnneBase.ADFLOG("this should have been caught WAY earlier.  No account_nid on legder for " + mm_nidlongstr);
				return returnHelpfulMsg(0, "missing account ledger for " + mm_nidlongstr, false);
			}	
			try {
				
				account_nidlongstr = Conversions.getUnsignedString(account_nid);
				// The action signature covers the account, dev fund, credit type, midmanne and
				// amount, all as unsigned strings. The amount is the decimal string of the annies.
				byte[] ACTION_SIG_bytes = GHOSTDBManager.makeActionSig(account_nidlongstr, Conversions.getUnsignedString(Consts.NID_ANNE_DEV_FUND), Conversions.getUnsignedString(GHOSTDBManager.NID_GHOST_CREDIT), mm_nidlongstr, commish_to_pay_mm_child_annies.toString());
				
				ANNE.getGhostM().insertGhostSyncableTx(ghost_txid, account_nid, Consts.NID_ANNE_DEV_FUND,
						GHOSTDBManager.NID_GHOST_CREDIT, mm_nid, commish_to_pay_mm_child_annies, ANNE.getHeight(),
						ACTION_SIG_bytes, fo_id_as_reftxid, payment_context_nid, false, PGCs);
				
				// When the midmanne is this annode itself, the local insert is the whole job and
				// no ecom is sent.
				if (ANNE.annode_nidlongstr.equals(mm_nidlongstr)){
					//override for no ghost syncing on ADFS
				    System.out.println("user doing swap is the same as adf node (no ecom to sync ghost ledger needed)");
				    return JSON.good();
				}
				
				
				//GHOST COMMAND TO SYNC TO PEER!!
				GHOSTDBManager.GhostTransaction GT = ANNE.getGhostM().getGhostTx(ghost_txid);
				// The entry is re-read from the database, so the peer gets the stored form, not
				// the values passed in.
				JsonObject giveJO = GT.getJO();
				
				//now send it to the user's home node
				PeerImpl peerImpl = null;
				String fo_annode_nid_to_com_with = null;
				// Uses the home annode stored on the swap when present. Otherwise the helper gets
				// only the midmanne nid to locate a peer.
				if (Helpers.stringExistsWithData(fsRecord, "fo_annode_nid_to_com_with")){
					fo_annode_nid_to_com_with = fsRecord.get("fo_annode_nid_to_com_with").getAsString();
					peerImpl = Helpers.getOrCreateTempHomeNodePeer_naked(mm_nidlongstr, fo_annode_nid_to_com_with);
				} else {
					peerImpl = Helpers.getOrCreateTempHomeNodePeer_naked(mm_nidlongstr, null);
				}
				
				// If no peer can be reached, the credit exists only in this node's ledger and
				// nothing retries the send.
				if (peerImpl == null){ 
					NetworkParametersAnneBase.ADFLOG("we have no way to contact this peer!!!");
				} else if (peerImpl.isSelf() == false){
					NetworkParametersAnneBase.ADFLOG("sending ghost credit to corresponding peer's ledger!");
					Ecoms.proxyNewEcom(peerImpl, "GHOST_LEDGER_CREDIT_OTHER", giveJO);				
				} else {
					NetworkParametersAnneBase.ADFLOG("this user is on this ADF node, no ecom necessary. Same ledger.");
				}

			} catch (SQLException e) {
				e.printStackTrace();
				return returnHelpfulMsg(0, "SQL ghost ledger insert error (CONTACT NODE)", false);
			}
				
		} catch (SQLException e) {
			e.printStackTrace();
			return returnHelpfulMsg(0, "SQL ghost ledger insert error (CONTACT NODE)", false);
		}
		
		return JSON.good();
	}
	
	
	//*********************** SETTLEMENT ERROR UDPATER
	private static JsonObject __settlementError(PendingGhostCmds PGCs, JsonObject fsRecord, int fo_id, String fo_txid_alt, JsonObject returnJO){
		// Stores settlement_error and queues the change. Settlement is not retried, and only
		// admin_adf_manual_change_status can move the swap out of this status.
		try {
			ANNE.getGhostM().updateFastOfferStatus(fo_id, STATUS_SETTLEMENT_ERROR, ANNE.getHeight());
			if (PGCs != null){
				JsonObject jocmd1 = new JsonObject();
				jocmd1.addProperty("fo_id", fo_id);
				jocmd1.addProperty("fo_status", STATUS_SETTLEMENT_ERROR);
				jocmd1.addProperty("fo_height_last_status", ANNE.getHeight());
				PGCs.addPendingGhostCmd("adffastoffer", 2, jocmd1);
			}
			
		} catch (SQLException e) {
			// If the status update fails, the caller gets a helpful message with
			// try_another_provider true instead of the admin_error object.
			return returnHelpfulMsg(fo_id, "SQL update problem with adding fo_txid_alt", true);
			
		}	
		
		
		// Adds the status to the error object so the caller sees the final state next to
		// admin_error.
		returnJO.addProperty("fo_status", STATUS_SETTLEMENT_ERROR);
		return returnJO;
	}


	/**
	 * Creates a swap after these checks: replay of fo_adid, required fields, signature, pending
	 * limit, deposit address, commission recipient, and price. It stores the result as
	 * awaiting_funds, and every rejection returns before any row is written.
	 */
	public static JsonElement handleSwapAccept(PendingGhostCmds PGCs, JsonObject decrypted) {
		JsonObject insertJO = new JsonObject();
		
		// fo_adid is the request's identity. It is checked first, so a repeated request returns
		// the existing record instead of an error.
		if (decrypted.get("fo_adid") == null){ return JSON.bad("fo_adid must be set");}
		String fo_adid = decrypted.get("fo_adid").getAsString();
		insertJO.addProperty("fo_adid", fo_adid);
		
		// *** IDEMPOTENCY CHECK: Check for replay before any validation ***
		try {
			// The replay answer has status replay and includes the stored record, so a client that
			// resends can pick up its deposit address again.
			JsonObject foadid = ANNE.getGhostM().getFastOfferByAdid(fo_adid);
			if (foadid != null) {
				NetworkParametersAnneBase.ADFLOG("Swap request replay detected for fo_adid: " + fo_adid);
				JsonObject replayResponse = new JsonObject();
				replayResponse.addProperty("status", "replay");
				replayResponse.addProperty("message", "This request was already processed");
				replayResponse.add("existing_record", foadid);
				return replayResponse;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in code of getFastOfferByAdid");
		}
		// *** END IDEMPOTENCY CHECK ***
		
		if (decrypted.get("fo_ticker") == null){ return JSON.bad("fo_ticker must be set");}
		String fo_ticker = decrypted.get("fo_ticker").getAsString();
		insertJO.addProperty("fo_ticker", fo_ticker);
		
		if (decrypted.get("fo_altamount") == null){ return JSON.bad("fo_altamount must be set");}
		String fo_altamount = decrypted.get("fo_altamount").getAsString();
		insertJO.addProperty("fo_altamount", fo_altamount);
		
		if (decrypted.get("fo_anniesamount") == null){ return JSON.bad("fo_anniesamount must be set");}
		String fo_anniesamount = decrypted.get("fo_anniesamount").getAsString();
		insertJO.addProperty("fo_anniesamount", fo_anniesamount);
		
		
		//ACCOUNT FOR USER / DEALER DISCOUNT
		if (decrypted.get("fo_altquote") == null){ return JSON.bad("fo_altquote must be set");}
		// fo_altquote and fo_annequote are stored as given. They are checked against the system
		// price and the requested annies further down.
		String fo_altquote = decrypted.get("fo_altquote").getAsString();
		insertJO.addProperty("fo_altquote", fo_altquote);
		
		if (decrypted.get("fo_annequote") == null){ return JSON.bad("fo_annequote must be set");}
		String fo_annequote = decrypted.get("fo_annequote").getAsString();
		insertJO.addProperty("fo_annequote", fo_annequote);
		
		
		// The taker nid is both the account paid on settlement and the nid whose signature is
		// verified.
		if (decrypted.get("fo_take_nid_to_credit") == null){ return JSON.bad("fo_take_nid_to_credit must be set");}
		String fo_take_nid_to_credit_longstr = decrypted.get("fo_take_nid_to_credit").getAsString();
		insertJO.addProperty("fo_take_nid_to_credit", fo_take_nid_to_credit_longstr);
		
		//host_annode_nid is NOT part of sig..
		if (decrypted.get("host_annode_nid") == null){ return JSON.bad("host_annode_nid must be set");}
		// The host annode nid is stored as fo_annode_nid_to_com_with, which
		// __insertCommishGhostLedgerEntry later uses to reach this user's home node.
		String annode_nid = decrypted.get("host_annode_nid").getAsString();
		insertJO.addProperty("fo_annode_nid_to_com_with", annode_nid);
		
		// fo_pubkey is kept on the swap, and later txid submissions must verify against it.
		if (decrypted.get("fo_pubkey") == null){ return JSON.bad("fo_pubkey must be set");}
		String fo_pubkey = decrypted.get("fo_pubkey").getAsString();
		insertJO.addProperty("fo_pubkey", fo_pubkey);
		
		if (decrypted.get("ACTION_SIG") == null){ return JSON.bad("ACTION_SIG must be set");}
		String ACTION_SIG = decrypted.get("ACTION_SIG").getAsString();		

		
		String fo_for_project_nidlongstr = null;
		// Swaps sent with no project are booked under the default project nid, so __settleSwap
		// always finds a project nid to relon.
		if (decrypted.get("fo_for_project_nid") == null){ 
			fo_for_project_nidlongstr = Conversions.getUnsignedString(Consts2.NID_ADF_PROJ_BASED);
		} else {
			fo_for_project_nidlongstr = decrypted.get("fo_for_project_nid").getAsString();
		}
		insertJO.addProperty("fo_for_project_nid", fo_for_project_nidlongstr);
		
		//set internal fields
		insertJO.addProperty("fo_requested_at_height", ANNE.getHeight());
		// Request height and last-status height both start at the current height. The 20-block
		// expiry window is counted from here.
		insertJO.addProperty("fo_height_last_status", ANNE.getHeight());
		insertJO.addProperty("fo_status", ADFSWAPS.STATUS_AWAITING_FUNDS);
		
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		Long take_nid_to_credit = Conversions.getSignedLong(fo_take_nid_to_credit_longstr);
		
		// The signed text joins ticker, alt amount and taker nid with double colons, for example
		// BTC::0.5::123. The other fields are not part of it.
		String msgToVerify = fo_ticker + "::" + fo_altamount + "::" + fo_take_nid_to_credit_longstr;
		
		Boolean good = npab.verifyForNid_withManualPub(ACTION_SIG, msgToVerify, take_nid_to_credit, fo_pubkey);
		if (good == false){
			return JSON.bad("ACTION_SIG did not verify");
		}
		
		try {
			// Counts only awaiting_funds swaps for this taker. Settled, expired or failed ones do
			// not count toward the limit.
			int pendings = ANNE.getGhostM().countFastOffersByTakeNidAndStatus(fo_take_nid_to_credit_longstr, ADFSWAPS.STATUS_AWAITING_FUNDS);
			if (pendings >= MAX_PENDING_ALLOWED){
				return JSON.bad("this user has too many pending swaps.");
			}
		} catch (SQLException e) {
			return JSON.bad("problem with swaps SQL");
		}
		
		
		//deposit address pulled from the property file
		String fo_altaddr = ADFSWAPS.getNextAddr(fo_ticker);
		// A ticker with no loaded deposit address is refused, even after a valid signature.
		if (fo_altaddr == null){ return JSON.bad("signature valid but no deposit addr available for that ticker"); }
		insertJO.addProperty("fo_altaddr", fo_altaddr);
		
		// Commission recipient order: the swapper's own onboarder if the swapper is a midmanne,
		// then a ref code, then an mmref_nid. Whichever comes first sets fo_midmanne_nid.
		Boolean bALREADY_SET_MIDMANNE_NID = false;
		
		// First: Check if swapper is a midmanne - if so, use their onboarder as commission recipient
		try {
			// Even for a swapper who is a midmanne, the commission goes to whoever onboarded them,
			// at that onboarder's listed rate.
			JsonObject mmOBJ = ANNE.getGhostM().getMidmanneByNid(fo_take_nid_to_credit_longstr);
			if (mmOBJ != null && Helpers.stringExistsWithData(mmOBJ, "midmanne_onboarded_by_nid")) {
				String midmanne_onboarded_by_nid = mmOBJ.get("midmanne_onboarded_by_nid").getAsString();
				NetworkParametersAnneBase.ADFLOG("swapper is a midmanne, their onboarder nid " + midmanne_onboarded_by_nid + 
					" takes priority over ref code... fo take nid (swapper) " + fo_take_nid_to_credit_longstr);
				bALREADY_SET_MIDMANNE_NID = true;
				// CREDIT THE ONBOARDER (upline commission), NOT THE SWAPPER
				// Set fo_midmanne_nid to the ONBOARDER so processCommissionChain credits them
				if (midmanne_onboarded_by_nid.equals(fo_take_nid_to_credit_longstr)) {
					// A midmanne listed as onboarded by themselves earns nothing. The flag is
					// reset so a ref code or mmref_nid may still apply.
					bALREADY_SET_MIDMANNE_NID = false;
					NetworkParametersAnneBase.ADFLOG("swap tried to get commish for the same nid as taker.");
				} else {
					int fo_mm_commish_rate_bps = mmOBJ.get("midmanne_commish_rate_bps").getAsInt();
					insertJO.addProperty("fo_midmanne_nid", midmanne_onboarded_by_nid);
					insertJO.addProperty("fo_mm_commish_rate_bps", fo_mm_commish_rate_bps);
									// Get the onboarder's record to find THEIR onboarder (level 2)
									JsonObject mmOBJ_boss = ANNE.getGhostM().getMidmanneByNid(midmanne_onboarded_by_nid);
									// secondary_midmanne_nid records the onboarder's own
									// onboarder. The commission chain itself walks the
									// onboarded-by links again at settlement.
									if (Helpers.jsonExists(mmOBJ_boss, "midmanne_onboarded_by_nid")) {
											insertJO.addProperty("secondary_midmanne_nid", mmOBJ_boss.get("midmanne_onboarded_by_nid").getAsString());
									}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Second: If no commission recipient was set, check ref code / mmref_nid
		String fo_ref = null;
		String mmref_nidlongstr = null;
		// Ref code and mmref_nid are read only when no recipient has been set, so they never
		// override the swapper's onboarder.
		if (bALREADY_SET_MIDMANNE_NID == false) {
			if (decrypted.get("fo_ref") != null) {
				fo_ref = decrypted.get("fo_ref").getAsString();
			}
			if (Helpers.jsonExists(decrypted, "mmref_nid") == true) {
				mmref_nidlongstr = decrypted.get("mmref_nid").getAsString();
			}		
		}
		

		
		// Ref codes of five characters or fewer are ignored. If both are sent, a valid ref code
		// wins over mmref_nid.
		if (bALREADY_SET_MIDMANNE_NID == false && fo_ref != null && fo_ref.length() > 5) {
			try {
				// Look up midmanne by ref code to get their NID
				JsonObject midmanne = ANNE.getGhostM().getMidmanneByRefCode(fo_ref);
				
				if (midmanne != null) {
					String fo_midmanne_nid = midmanne.get("midmanne_nid").getAsString();
					// A ref code that belongs to the taker is refused, so a user cannot earn
					// commission on their own swap.
					if (!fo_midmanne_nid.equals(fo_take_nid_to_credit_longstr)) {
						int fo_mm_commish_rate_bps = midmanne.get("midmanne_commish_rate_bps").getAsInt();
						insertJO.addProperty("fo_midmanne_nid", fo_midmanne_nid);
						insertJO.addProperty("fo_mm_commish_rate_bps", fo_mm_commish_rate_bps);
						
						if (Helpers.jsonExists(midmanne, "midmanne_onboarded_by_nid")) {
							
							String onboarded_by_nid = midmanne.get("midmanne_onboarded_by_nid").getAsString();
							if (onboarded_by_nid == null){ System.out.println("java  is gay"); } 
							else 
							{
								insertJO.addProperty("secondary_midmanne_nid", onboarded_by_nid);
							}
						}
						bALREADY_SET_MIDMANNE_NID = true;
					} else {
						NetworkParametersAnneBase.ADFLOG("swap tried to get commish for the same nid as taker.");
					}
				} else {
					System.out.println("Warning: ref code " + fo_ref + " not found");
				}
			} catch (java.sql.SQLException e) {
				System.out.println("Error looking up ref code: " + e.getMessage());
			}
			
		} else if (bALREADY_SET_MIDMANNE_NID == false && mmref_nidlongstr != null){
		 //a primary commission midmanne was referenced by nid
			
			 	try {				 		
			 			// The same self-referral rule for a midmanne named by nid.
			 			if (!mmref_nidlongstr.equals(fo_take_nid_to_credit_longstr)){
				 			JsonObject midmanne = ANNE.getGhostM().getMidmanneByNid(mmref_nidlongstr);
				 			if (midmanne != null) {
				 				int fo_mm_commish_rate_bps = midmanne.get("midmanne_commish_rate_bps").getAsInt();
				 				insertJO.addProperty("fo_midmanne_nid", mmref_nidlongstr);
				 				insertJO.addProperty("fo_mm_commish_rate_bps", fo_mm_commish_rate_bps);
								if (Helpers.jsonExists(midmanne, "midmanne_onboarded_by_nid")) {
									
									insertJO.addProperty("secondary_midmanne_nid", midmanne.get("midmanne_onboarded_by_nid").getAsString());
								}
				 			} else {
				 				System.out.println("Warning: mmref_nid " + mmref_nidlongstr + " not found");
				 			}
				 						 			
			 			} else {
			 				//DON'T LET THE REF MMNID BE THE TAKER.
			 				NetworkParametersAnneBase.ADFLOG("swap tried to get commish for the same nid as taker.");
			 			}
			 		
			 	} catch (SQLException e) {
			 		e.printStackTrace();
			 	}
			
		}
		
		
		//***PRICING AND DISCOUNT CHECK
		
		SwapperData SD = new SwapperData(take_nid_to_credit);
		// user_discount_rate goes only into the error messages below. The price check uses
		// SwapperData's discounted price.
		int user_discount_rate = ANNEIDHelper.getDiscountRateForUser(take_nid_to_credit);
		NetworkParametersAnneBase.ADFLOG("user user_discount_rate: " + SD.discount_percent); 
		
		NetworkParametersAnneBase.ADFLOG("functional info mm " + SD.functional_midmannz + " tiers " + SD.functional_rank_change);
		NetworkParametersAnneBase.ADFLOG(" ********** ||||| System price: " + SD.annecoin_price.toString() + ", discount: " + (SD.discount_percent * 100) + "%, discounted price: " + SD.discounted_price.toString());
		
		// Parse the price from the record (already in anne format)
		try {
			// The quoted anne price must match SwapperData.discounted_price within 0.0001, so a
			// client quoting an old price or the wrong discount is refused.
			double quoteFromRecord = Double.parseDouble(fo_annequote);
			
			// Calculate the difference between what the system calculated and what's in the record
			double diff = Math.abs(SD.discounted_price - quoteFromRecord);
			
			if (diff > 0.0001) {  // Small epsilon to account for floating point precision issues
				NetworkParametersAnneBase.ADFLOG("WARN: Price mismatch: system=" + SD.annecoin_price + 
					", discounted=" + SD.discounted_price + ", record=" + fo_annequote + ", diff=" + diff);
				return JSON.bad("current anne price " + SD.annecoin_price + " user discount " + user_discount_rate + " this swap rate " + fo_annequote);
			}
			// the payout may not exceed the alt amount at the two quotes, 100 annies to the annecoin
			BigDecimal quotedAnnies = new BigDecimal(fo_altamount).multiply(new BigDecimal(fo_altquote)).multiply(BigDecimal.valueOf(100))
					.divide(new BigDecimal(fo_annequote), 0, RoundingMode.CEILING);
			// Maximum annies = alt amount × alt quote × 100 ÷ anne quote, rounded up. With amount
			// 2, alt quote 3 and anne quote 0.5 the cap is 1,200 annies, so 1,201 is refused.
			if (new BigDecimal(fo_anniesamount).compareTo(quotedAnnies) > 0) {
				return JSON.bad("fo_anniesamount " + fo_anniesamount + " is more than the " + quotedAnnies + " annies that fo_altamount buys at this swap rate");
			}
		} catch (NumberFormatException | ArithmeticException e) {
			// Non-numeric strings and a zero anne quote, which makes the divide throw, both end
			// here with the price message.
			NetworkParametersAnneBase.ADFLOG("ERROR: Invalid fo_annequote, fo_altquote, fo_altamount or fo_anniesamount: " + fo_annequote);
			return JSON.bad("current anne price " + SD.annecoin_price + " user discount " + user_discount_rate + " this swap rate " + fo_annequote);
		}		
		
		try {
			// insertFastOffer signals failure with -1. On success, fo_id is added to the reply
			// with the deposit address and the other stored fields.
			int fo_id = ANNE.getGhostM().insertFastOffer(insertJO);
			if (fo_id == -1) {
				return JSON.bad("something went wrong with the insert");
			} 
			insertJO.addProperty("fo_id", fo_id);
			
			// The new offer is queued with 1, while every later status change uses 2.
			if (PGCs != null){
				JsonObject jocmd1 = ANNE.getGhostM().getFastOfferByFoId(fo_id);
				PGCs.addPendingGhostCmd("adffastoffer", 1, jocmd1);
			}
			
			return insertJO;
		} catch (SQLException e) {
			e.printStackTrace();
			return returnHelpfulMsg(0, "something went wrong with the SQL insert", true);
		}
	}
	
	//**********************LOAD DEPOSIT ADDREssES
	private static HashMap<String, ArrayList<String>> ticker_addresses = new HashMap<String, ArrayList<String>>(); 
	/**
	 * Each entry has the form ticker::address. Entries that do not split into exactly two parts
	 * are skipped. Each call appends, so loading twice lists every address twice.
	 */
	public static void loadDepositAddresses(){
		PropertyService ps = ANNE.getPropertyService();
		List<String> das = ps.getStringList(Props.ALT_DEPOSIT_ADDRESSES);
		for (String da : das){
			String[] da_arr = da.split("::");
			if (da_arr.length != 2){ continue; }
			String ticker = da_arr[0];
			String addr = da_arr[1];
			
			// Addresses are grouped by ticker in file order. A ticker may have many addresses.
			ArrayList<String> addr_arr = ticker_addresses.get(ticker);
			if (addr_arr == null){
				addr_arr = new ArrayList<String>();
				ticker_addresses.put(ticker, addr_arr);
			}
			
			addr_arr.add(addr);
			
		}
	}
	
	/**
	 * Picks a random address for the ticker on each call, so two open swaps can get the same
	 * deposit address. Returns null when the ticker has none.
	 */
	private static synchronized String getNextAddr(String ticker){
		ArrayList<String> addr_arr = ticker_addresses.get(ticker);
		if (addr_arr == null || addr_arr.isEmpty()) {
		    return null;
		}
		
		Random random = new Random();
		int randomIndex = random.nextInt(addr_arr.size());
		return addr_arr.get(randomIndex);
	}



	/**
	 * Standard error reply. try_another_provider tells the client whether to send the swap to a
	 * different node.
	 */
	public static JsonObject returnHelpfulMsg(int fo_id, String msg, Boolean try_another_provider) {
		JsonObject jo = new JsonObject();
		jo.addProperty("fo_id", fo_id);
		jo.addProperty("swap_error_message", msg);
		jo.addProperty("try_another_provider", try_another_provider);
		return jo;
	}
	

	/**
	 * The same reply plus the blocks left before expiry, used while a swap still waits for funds.
	 */
	public static JsonObject returnHelpfulMsg(int fo_id, String msg, int blocks_left, Boolean try_another_provider) {
		JsonObject jo = new JsonObject();
		jo.addProperty("fo_id", fo_id);
		jo.addProperty("swap_error_message", msg);
		jo.addProperty("block_left_until_expire", blocks_left);
		jo.addProperty("try_another_provider", try_another_provider);
		return jo;
	}
	
	// SwapperData class - consolidates all user swap-related data
	public static class SwapperData {
		// ALWAYS PROVIDED
		public long swap_volume = 0;
		/**
		 * Lifetime swap volume in annies. swap_volume holds the same volume in whole annecoin, and
		 * tier checks use that.
		 */
		public long swap_volume_annies = 0;
		public int user_discount_bps = 0;
		
		/**
		 * The default price applies only when the constructor gets a null nid. Otherwise
		 * TheMother's active price replaces it.
		 */
		public Double annecoin_price = .00003;
		public Double discount_percent = 0.0;
		public Double discounted_price = 0.0;
		
		/**
		 * SAME, UPRANK or DOWNRANK. Set only when the earned tier has a discount, since the
		 * midmannz check runs only then.
		 */
		public String functional_midmannz = ""; // SAME (default) UPRANK, DOWNRANK
		public int functional_rank_change = 0; // number of ranks between functional and current tier
		
		public Long swapper_nid = null;
		private ADFSWAPS.TierData functional_tier = null;
		private ADFSWAPS.TierData current_tier = null;
		private Long highest_type_nid = null;
		
		/**
		 * Works out the price a user pays. The earned tier comes from swap volume, then a held
		 * buyside midmannz can move the user up or down, and without one the user is capped at
		 * tier 2.
		 */
		public SwapperData(Long user_nid){
			if (user_nid == null){
				return;
			}
			
			swapper_nid = user_nid;
			
			// Get user's swap volume and tier
			swap_volume_annies = ANNEIDHelper.getSwapVolumeAnnies(user_nid);
			// Integer division to whole annecoin, so 150 annies gives a volume of 1, enough for
			// tier 1, The Explorer.
			if (swap_volume_annies != 0) { swap_volume  = swap_volume_annies / 100;	} 
			else { swap_volume = 0; }
			
			// System price from TheMother.getActiveADFPrice
			annecoin_price =  TheMother.getActiveADFPrice();					
			// Starts undiscounted. A user at tier 0, with no discount, keeps the full price, and
			// their midmannz are never checked.
			discounted_price = annecoin_price;
			
			// Calculate discount from the buyside tiers
			current_tier = ADFSWAPS.getTierData(swap_volume);
			functional_tier = current_tier;
			functional_midmannz =  "SAME"; // default same
			user_discount_bps = current_tier.discountBps;
			// The discount is a fraction of 10,000. At 200 bps and price 0.00003 this gives 0.02
			// and 0.0000294.
			if(user_discount_bps > 0 && annecoin_price > 0){
				discount_percent = (double)user_discount_bps / 10000.0;
				discounted_price =  (annecoin_price * (1.0 - discount_percent));
				
				
				// Check user's midmannz type for potential uprank
				highest_type_nid = ADFSWAPS.getHighest_BUYSIDE_MidmannzTypeHeld(user_nid);
				// Users with no midmannz keep their earned tier up to tier 2. A user with
				// 6,000,000 annecoin volume earns tier 3 but is priced at tier 2, a DOWNRANK of 1.
				if (highest_type_nid == null) {
					// No midmannz held - they play at whatever tier they earned
					// BUT cap at The Supporter (tier 2)
					if (current_tier.tier > 2) {
						functional_tier = ADFSWAPS.getTierByLevel(2);  // Supporter tier
					} else {
						functional_tier = current_tier;  // They qualify for their earned tier
					}
				} else {
					// Has midmannz - the type sets the tier
					System.out.println(highest_type_nid);
					// A held midmannz type sets the tier directly. It may lie above the earned
					// tier (UPRANK) or below it (DOWNRANK).
					functional_tier = ADFSWAPS.getBuysideTierByTypeNid(highest_type_nid);
				}
				
				// An unknown type id gives null. In that case the earned tier is used, so the
				// price is still set.
				if(functional_tier == null){
					System.out.println("BAD DATA!!!!!.");
					NetworkParametersAnneBase.ADFLOG("BAD DATA IN SWAPPER DATA ---> INVESTIGATE user_nid " + user_nid);
					functional_tier = current_tier;
				}
				
				try{
					// The discount is recalculated only when the functional tier differs. The rank
					// change is the gap in tier numbers.
					if(functional_tier.tier !=  current_tier.tier){
						user_discount_bps =  functional_tier.discountBps;
						
						// If functional tier has no discount, use the undiscounted price
						if (user_discount_bps == 0) {
							user_discount_bps = 0;
							discount_percent = 0.0;
							discounted_price = annecoin_price;
						} else {
							discount_percent = (double)user_discount_bps / 10000.0;
							discounted_price =  (annecoin_price * (1.0 - discount_percent));
						}
						
						if (functional_tier.tier > current_tier.tier) {
							functional_midmannz =  "UPRANK";
							functional_rank_change = functional_tier.tier - current_tier.tier;
						} else if (functional_tier.tier < current_tier.tier){
							functional_midmannz =  "DOWNRANK";
							functional_rank_change = current_tier.tier - functional_tier.tier;
						} else {
							functional_midmannz =  "SAME";
							functional_rank_change = 0;
						}
					}else{
						functional_midmannz =  "SAME";
						functional_rank_change = 0;
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Provide JSON representation
		public JsonObject getJO(JsonObject useThisJO) { 
			// Writes into the given object when there is one, so callers can add these fields to
			// an existing reply.
			JsonObject jo = null;
			if (useThisJO != null){
				jo = useThisJO; 	
			} else {
				jo = new JsonObject();
			}
			jo.addProperty("user_tier", current_tier.tier);
			jo.addProperty("user_discount_bps", user_discount_bps);
			jo.addProperty("user_swap_volume", swap_volume);
			jo.addProperty("user_swap_volume_annies", swap_volume_annies);
			jo.addProperty("swapper_nid", Conversions.getUnsignedString(swapper_nid.longValue()));			
			jo.addProperty("user_discount_bps", user_discount_bps);
			jo.addProperty("user_discount_rate", discount_percent);
			jo.addProperty("discounted_price", discounted_price);
			jo.addProperty("functional_tier", functional_tier.tier);
			jo.addProperty("functional_midmannz", functional_midmannz);
			jo.addProperty("functional_rank_change", functional_rank_change);
			
			
			return jo;
		}
	}

	// RuntimeCommish class - consolidates all midmanne commission data
	public static class RuntimeCommish {
		// ALWAYS PROVIDED
		public int runtime_commish_bps = 0;
		/**
		 * Sellside tier looked up from the listed rate in the constructor.
		 */
		public ADFSWAPS.TierData currentTier = null;
		
		// PROVIDED IF HAS MIDMANNE
				public ADFSWAPS.TierData functional_tier = null;
		public Long highest_type_nid = null;
		public int midmanne_commish_rate_bps = 0;
		
		private Long midmanne_nid = null;
		
		/**
		 * Finds the commission rate actually paid. The highest sellside midmannz type sets it, and
		 * a midmanne with none gets 300 bps. __goodSettlement passes the swap's stored rate as
		 * listed_commish_bps.
		 */
		public RuntimeCommish(Long midmanne_nid, int listed_commish_bps){
			if (midmanne_nid == null){ return; }
			
			this.midmanne_nid = midmanne_nid;

			currentTier = ADFSWAPS.getSellSideTierBySales(listed_commish_bps);
			this.midmanne_commish_rate_bps = listed_commish_bps;  
				// Check if user has any midmannz (graceful fallback)
				highest_type_nid = ADFSWAPS.getHighest_SELLSIDE_MidmannzTypeHeld(midmanne_nid);
				// With no sellside midmannz the rate is 300 bps, whatever the listed rate is.
				if (highest_type_nid == null) {
					// No midmannz held yet - use the base rate
					this.runtime_commish_bps = 300;
					return;
				}
			
				// The type's sellside tier supplies the rate through discountBps, so a Dealer type
				// pays 350 bps and MIDMANNE Master 1,700.
				this.functional_tier = ADFSWAPS.getSellsideTierByTypeNid(highest_type_nid);
				// the midmannz type sets the commission rate
				this.runtime_commish_bps =  functional_tier.discountBps;

			
		}
		
		/**
		 * Compares the functional tier with the tier from the constructor. A midmanne with no
		 * midmannz is reported as SAME.
		 */
		public JsonObject getJO() {
			JsonObject jo = new JsonObject();
			jo.addProperty("midmanne_nid", Conversions.getUnsignedString(midmanne_nid.longValue()));
			jo.addProperty("midmanne_commish_rate_bps", midmanne_commish_rate_bps);
			jo.addProperty("midmanne_tier", currentTier.tier);
			if (currentTier == null){ currentTier =  getSellSideTierBySales(0); }
			if (this.functional_tier == null){
				this.functional_tier = currentTier;
			}
			jo.addProperty("functioanl_tier", functional_tier.tier);
			
			if (functional_tier.tier > currentTier.tier) {
				jo.addProperty("functional_midmannz", "UPRANK");
				jo.addProperty("functional_rank_change", functional_tier.tier - currentTier.tier);
			} else if (functional_tier.tier < currentTier.tier) {
				jo.addProperty("functional_midmannz", "DOWNRANK");
				jo.addProperty("functional_rank_change", currentTier.tier - functional_tier.tier);
			} else {
				jo.addProperty("functional_midmannz", "SAME");
				jo.addProperty("functional_rank_change", 0);
			}
			return jo;
		}
	}

	// level up bonus for each referral level {in annecoin}

	private static final Map<Integer, Long> REFERALL_SIDE_LEVEL_UP_MAP = new HashMap<>();
	static {
		// Referral-level bonuses in whole annecoin, keyed 0 to 10.
		REFERALL_SIDE_LEVEL_UP_MAP.put(0, 0L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(1, 100000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(2, 200000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(3, 1000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(4, 2000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(5, 3000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(6, 5000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(7, 1000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(8, 2000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(9, 10000000L);
		REFERALL_SIDE_LEVEL_UP_MAP.put(10, 20000000L);
	}

	// helper to get level up bonus in annies for given referral level (0-10)
	public static long getRefLevelUpBonusAnnies(int lvl) {
		// Annecoin to annies at 100 to one. Levels outside 0 to 10 have no entry, and unboxing the
		// missing value throws NullPointerException.
		return REFERALL_SIDE_LEVEL_UP_MAP.get(lvl) * 100;
	}

	// convenience method for level up bonus in annecoin for given referral level (0-10)
	public static long getRefLevelUpBonus(int lvl) {
		return REFERALL_SIDE_LEVEL_UP_MAP.get(lvl);
	}

	/**
	 * One row of a tier table. annecoin_volumeNeeded is the threshold, and discountBps is the
	 * buyer discount in the buyside table and the commission rate in the sellside table.
	 */
	public static class TierData {
		public int tier;
		public Long lu_nid = null;
		public long levelUpBonus = 0;
		public long annecoin_volumeNeeded;
		public int discountBps;
		
		public String nick;
		public Long mmz_type;
		
		/**
		 * The fifth argument is stored as discountBps.
		 */
		TierData(int tier, Long lu_nid, long levelUpBonus, long annecoin_volumeNeeded, int discNeeded, String nick, Long mmz_type) {
			this.tier = tier;
			this.lu_nid = lu_nid;
			this.levelUpBonus = levelUpBonus;
			this.annecoin_volumeNeeded = annecoin_volumeNeeded;
			this.discountBps = discNeeded;
			this.nick = nick;
			this.mmz_type = mmz_type;
		}

		public String getNick(){
			return nick;
		}
		

		public Long getMMZType(){
			return mmz_type;
		}

		
	}
	
	/**
	 * The list index is the tier number, so this works for levels 0 to 7 and throws outside that
	 * range.
	 */
	public static TierData getTierByLevel(int level) {
		    return BUYSIDE_TIERS.get(level);
		}
	
			/**
			 * Maps a sellside midmannz type to tiers 1 to 10. Any other id, including a buyside
			 * type, gives null.
			 */
			public static final ADFSWAPS.TierData getSellsideTierByTypeNid(final Long mm_type) {
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_DEALER))                   return SELLSIDE_TIERS.get(1);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_QUOTA_CRUSHER))            return SELLSIDE_TIERS.get(2);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_RAINMAKER))            return SELLSIDE_TIERS.get(3);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_DOER))                 return SELLSIDE_TIERS.get(4);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_REVENUE_RADICAL))          return SELLSIDE_TIERS.get(5);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_SWAPS_GURU))               return SELLSIDE_TIERS.get(6);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_CONNOISSEUR))          return SELLSIDE_TIERS.get(7);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_NUMBERS_NINJA))            return SELLSIDE_TIERS.get(8);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE))         return SELLSIDE_TIERS.get(9);
			    if (mm_type.equals(Consts2.NID_MIDMANNZ_MIDMANNE_MASTER))          return SELLSIDE_TIERS.get(10);
			    return null;
			}
					
    /**
     * Maps the referral level-up nids to sellside tiers 1 to 10. Tier 0 has no level-up nid, so it
     * is never returned.
     */
    public static final ADFSWAPS.TierData getSellsideTierByLevelUpNid(final Long mm_type) {
        // Switch over the long constants (they're final, so use if-else)
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP1))  return SELLSIDE_TIERS.get(1);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP2))  return SELLSIDE_TIERS.get(2);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP3))  return SELLSIDE_TIERS.get(3);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP4))  return SELLSIDE_TIERS.get(4);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP5))  return SELLSIDE_TIERS.get(5);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP6))  return SELLSIDE_TIERS.get(6);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP7))  return SELLSIDE_TIERS.get(7);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP8))  return SELLSIDE_TIERS.get(8);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP9))  return SELLSIDE_TIERS.get(9);
        if (mm_type.equals(Consts2.NID_ADF_REFERRAL_LEVELUP10)) return SELLSIDE_TIERS.get(10);

        return null;
    }
	
	/**
	 * Only buyside tiers 3 to 7 carry a level-up nid. Tiers 0 to 2 have none, so they are never
	 * matched.
	 */
	public static final ADFSWAPS.TierData getBuysideTierByLevelUpNid(final Long mm_type) {
        if (mm_type == null) return null;

        // Switch over the long constants (they're final, so use if-else)
        if (mm_type.equals(Consts2.NID_ADF_BUYSIDE_LEVELUP3))  return BUYSIDE_TIERS.get(3);
        if (mm_type.equals(Consts2.NID_ADF_BUYSIDE_LEVELUP4))  return BUYSIDE_TIERS.get(4);
        if (mm_type.equals(Consts2.NID_ADF_BUYSIDE_LEVELUP5))  return BUYSIDE_TIERS.get(5);
        if (mm_type.equals(Consts2.NID_ADF_BUYSIDE_LEVELUP6))  return BUYSIDE_TIERS.get(6);
        if (mm_type.equals(Consts2.NID_ADF_BUYSIDE_LEVELUP7))  return BUYSIDE_TIERS.get(7);

        return null;
    }
	
	/**
	 * Maps the seven buyside midmannz types to tiers 1 to 7. A null or unknown id gives null,
	 * which SwapperData treats as bad data.
	 */
	public static final ADFSWAPS.TierData getBuysideTierByTypeNid(final Long mm_type) {
		if (mm_type == null) return null;
		
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_EXPLORER))            return BUYSIDE_TIERS.get(1);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_SUPPORTER))           return BUYSIDE_TIERS.get(2);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_WORKINGMAN))              return BUYSIDE_TIERS.get(3);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_BANKSTER))                return BUYSIDE_TIERS.get(4);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_INVESTOR))                return BUYSIDE_TIERS.get(5);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_MAGNATE))             return BUYSIDE_TIERS.get(6);
		if (mm_type.equals(Consts2.NID_MIDMANNZ_THE_SAVANT))                  return BUYSIDE_TIERS.get(7);
		return null;
	}
	
	  /**
	   * Finds the user's midmannz type records, keeps only buyside types, and returns the
	   * numerically largest type id. The choice depends on how the ids compare, not on tier order.
	   * Returns null when none pass the filter.
	   */
	  public static final Long getHighest_BUYSIDE_MidmannzTypeHeld(final Long user_nid) {
	        final Collection<NarrRecord> narrz = Db.useDSLContext(ctx ->
	            ctx
	                .selectFrom(Narr.NARR)
	                .where(Narr.NARR.SPONSORED_BY.eq(user_nid))
	                .and(Narr.NARR.ORIGIN.eq((byte) 7))
	                .and(Narr.NARR.BE.eq(Consts2.NID_MIDMANNZ))
	                .and(Narr.NARR.TYPE.eq((byte) 1))
	                .and(Narr.NARR.RELN.eq(Consts2.NID_MIDMANNZ_TYPE))
	                .orderBy(Narr.NARR.NID.desc())
	                .fetch()
	        );

	        // The descending sort does not decide the result, since the loop takes the maximum
	        // itself.
	        if(narrz.size() > 0){
	        	Long highest_nid = 0l;
	        	
	        	 for (final NarrRecord n : narrz){
	        		 if (Consts2.isBuysideMidmannz(n.getToA()) == false){
	        			 System.out.println("skipping non buyside " + MEMHANDLER.getTextStatic(n.getToA()));
	        			 continue;
	        		 }
	        		 if (n.getToA() > highest_nid){ highest_nid = n.getToA(); }
	        	 }
	        	 // 0 means every record was skipped, which is treated the same as holding none.
	        	 if (highest_nid == 0){ return null; }
	        	 String name = MEMHANDLER.getTextStatic(highest_nid);
	     		System.out.println("name: " + name + " highest_nid: " + highest_nid);
	        	 return highest_nid;
	        }
	        
	        return null;
	    }
	 /**
	  * Same query as the buyside version, filtered to sellside types. RuntimeCommish uses it to
	  * set the commission rate.
	  */
	 public static final Long getHighest_SELLSIDE_MidmannzTypeHeld(final Long user_nid) {
	        final Collection<NarrRecord> narrz = Db.useDSLContext(ctx ->
	            ctx
	                .selectFrom(Narr.NARR)
	                .where(Narr.NARR.SPONSORED_BY.eq(user_nid))
	                .and(Narr.NARR.ORIGIN.eq((byte) 7))
	                .and(Narr.NARR.BE.eq(Consts2.NID_MIDMANNZ))
	                .and(Narr.NARR.TYPE.eq((byte) 1))
	                .and(Narr.NARR.RELN.eq(Consts2.NID_MIDMANNZ_TYPE))
	                .orderBy(Narr.NARR.NID.desc())
	                .fetch()
	        );

	        if(narrz.size() > 0){
	        	Long highest_nid = 0l;
	        	
	        	 for (final NarrRecord n : narrz){
	        		 if (Consts2.isSellsideMidmannz(n.getToA()) == false){
	        			 System.out.println("skipping non sellside " + MEMHANDLER.getTextStatic(n.getToA()));
	        			 continue;
	        		 }
	        		 if (n.getToA() > highest_nid){ highest_nid = n.getToA(); }
	        	 }
	        	 if (highest_nid == 0){ return null; }
	        	 String name = MEMHANDLER.getTextStatic(highest_nid);
	     		System.out.println("name: " + name + " highest_nid: " + highest_nid);
	        	 return highest_nid;
	        }
	        
	        return null;
	    }
	
	/**
	 * Sellside tiers in rising order of annecoin sales, with list index equal to tier number.
	 * Columns: tier, level-up nid, bonus in annecoin, sales needed, commission bps, name, midmannz
	 * type.
	 */
	private static final List<TierData> SELLSIDE_TIERS = Arrays.asList(
        new TierData(0,  null, 										        0,         0,     300,	"Rookie", 				null),
        new TierData(1, Consts2.NID_ADF_REFERRAL_LEVELUP1, 				     		100000,     100000, 350,  "Dealer", 				Consts2.NID_MIDMANNZ_DEALER),
        new TierData(2, Consts2.NID_ADF_REFERRAL_LEVELUP2, 	     		    200000,     500000, 400,  "Quota Crusher",			Consts2.NID_MIDMANNZ_QUOTA_CRUSHER),
        new TierData(3, Consts2.NID_ADF_REFERRAL_LEVELUP3, 	   			   1000000,   1000000, 475,  "The Rainmaker",			Consts2.NID_MIDMANNZ_THE_RAINMAKER),
        new TierData(4, Consts2.NID_ADF_REFERRAL_LEVELUP4, 	        2000000,   5000000,	550,  "The Doer",				Consts2.NID_MIDMANNZ_THE_DOER),
        new TierData(5, Consts2.NID_ADF_REFERRAL_LEVELUP5, 	      3000000,  15000000,	650,  "Revenue Radical",			Consts2.NID_MIDMANNZ_REVENUE_RADICAL),
        new TierData(6, Consts2.NID_ADF_REFERRAL_LEVELUP6, 	      5000000,  50000000,	800,  "Swaps Guru",				Consts2.NID_MIDMANNZ_SWAPS_GURU),
        new TierData(7, Consts2.NID_ADF_REFERRAL_LEVELUP7,  	 1000000, 100000000,	1000,  "The Connoisseur",			Consts2.NID_MIDMANNZ_THE_CONNOISSEUR),
        new TierData(8, Consts2.NID_ADF_REFERRAL_LEVELUP8, 	2000000, 500000000,	1200,  "Numbers Ninja",			Consts2.NID_MIDMANNZ_NUMBERS_NINJA),
        new TierData(9, Consts2.NID_ADF_REFERRAL_LEVELUP9,  10000000,1000000000L,	1400,  "The Pitch Pirate",			Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE),
        new TierData(10, Consts2.NID_ADF_REFERRAL_LEVELUP10, 20000000, 2500000000L,	1700,  "MIDMANNE Master",			Consts2.NID_MIDMANNZ_MIDMANNE_MASTER)
    );

	/**
	 * Buyside tiers in rising order of annecoin volume, with list index equal to tier number.
	 * Columns: tier, level-up nid, bonus in annecoin, volume needed, discount bps, name, midmannz
	 * type.
	 */
	private static final List<TierData> BUYSIDE_TIERS = Arrays.asList(
			        new TierData(0,  null,		     		0, 		 0,	0, 	"Nothing", 			null),
			        new TierData(1, null,	     		0, 		 1, 	100, 	"The Explorer", 			Consts2.NID_MIDMANNZ_THE_EXPLORER),
			        new TierData(2, null,	     		0, 	   500000, 	200, 	"The Supporter",			Consts2.NID_MIDMANNZ_THE_SUPPORTER),
			        new TierData(3, Consts2.NID_ADF_BUYSIDE_LEVELUP3,	  250000, 	  5000000, 	300, 	"The Working Man",			Consts2.NID_MIDMANNZ_THE_WORKINGMAN),
			        new TierData(4, Consts2.NID_ADF_BUYSIDE_LEVELUP4,	 2500000, 	 50000000,	500, 	"The Bankster",				Consts2.NID_MIDMANNZ_THE_BANKSTER),
			        new TierData(5, Consts2.NID_ADF_BUYSIDE_LEVELUP5,	25000000, 	500000000,	800, 	"The Investor",				Consts2.NID_MIDMANNZ_THE_INVESTOR),
			        new TierData(6, Consts2.NID_ADF_BUYSIDE_LEVELUP6,	50000000, 1000000000,	1200, 	"The Magnate",			Consts2.NID_MIDMANNZ_THE_MAGNATE),
			        new TierData(7, Consts2.NID_ADF_BUYSIDE_LEVELUP7, 1000000000, 20000000000L,	1700, 	"The Savant",				Consts2.NID_MIDMANNZ_THE_SAVANT)
			       
			    );

	// Helper Methods

	private static final Map<Integer, TierData> SELLSIDE_TIER_MAP = new HashMap<>();
    static {
        // Built after SELLSIDE_TIERS in the same static pass, because static initializers run in
        // source order.
        for (final TierData tier : SELLSIDE_TIERS) SELLSIDE_TIER_MAP.put(tier.tier, tier);
    }
	
	// get tier number based on annecoin volume
	private static int getTier(long annecoin_volume) {
		// Walks the rising thresholds and stops at the first one not met. A volume of 600,000
		// passes 0, 1 and 500,000 and stops at 5,000,000, giving tier 2.
		int currentTier = 0;
		for (TierData tier : BUYSIDE_TIERS) {
			if (annecoin_volume < tier.annecoin_volumeNeeded) break;
			currentTier = tier.tier;
		}
		return currentTier;
		}
	
	// get buyside tier data for an annecoin volume
	public static ADFSWAPS.TierData getTierData(long annecoin_volume){

		// Same walk as getTier but returns the row. A volume of 0 stops at tier 1's threshold of
		// 1, giving tier 0.
		ADFSWAPS.TierData result = BUYSIDE_TIERS.get(0);

		for(ADFSWAPS.TierData tier : BUYSIDE_TIERS){
			if(annecoin_volume < tier.annecoin_volumeNeeded){
				break;
			}
			result = tier;
		}

		return result;

	}
	
	// get level up bonus if tier changed, else null
	public static TierData checkLevelUpBonus(long beforeVolume, long afterVolume) {
		// Returns the row of the new tier only when the tier rose. This reports just the final
		// tier, while __settleSwap pays each crossed tier itself.
		int beforeTier = getTier(beforeVolume);
		int afterTier = getTier(afterVolume);
		if (afterTier <= beforeTier) return null; // no level up
		// find tier data for afterTier
		for (TierData tier : BUYSIDE_TIERS) {
			if (tier.tier == afterTier) return tier;
		}
		return null;
	}
	
	/**
	 * 0 for any tier number not in the buyside table.
	 */
	public static long getLevelUpBonusForTier(int tier) {
        for (TierData t : BUYSIDE_TIERS) {
            if (t.tier == tier) {
                return t.levelUpBonus;
            }
        }
        return 0;
    }

	
	/**
	 * Makes a sellable midmannz object for a user, using the payout txid as the object's nid. It
	 * adds type, image and actor relons in one database context.
	 */
	public static void makeMidamanz_sellable(Long payoutTxid, Long user_nid, Long mmz_type,String BaseName, int h){
		String thisTitle = 	BaseName;

		
		// A type with no image path gives up before anything is written, so only the seventeen
		// listed types can be made.
		String mmImgRef = ADFSWAPS.getImgRefByMMZType(mmz_type);
		if (mmImgRef == null) {
			return;
		}
		
						Long emu_nid = payoutTxid; //the payout txid marks this as a sellable object
		
		NetworkParametersAnneBase.ADFLOG("midmannz " + BaseName + " nid " + payoutTxid + " for user_nid: " + user_nid + " and mmz_type " + mmz_type);
		// The sellable object is created first, then its type, image and actor relations are
		// attached to that nid.
		Db.useDSLContext(ctx->{
			TheMother.manualKeylessSellableNeuron(ctx, emu_nid, thisTitle, Consts2.NID_MIDMANNZ,(byte) 1, user_nid, h);
			__makeMMTypeRelon(ctx, emu_nid, mmz_type,h, payoutTxid);				
			__makeMMImgRelon(ctx, emu_nid, mmImgRef,h, payoutTxid);
			__makeMMZRActorRelon(ctx, emu_nid, user_nid,h, payoutTxid);
												
		});	
		
		NetworkParametersAnneBase.ADFLOG("(makeMidamanz_sellable)---  " +thisTitle + " nid:" + emu_nid);  
	}
	

	public static void __makeMMZRActorRelon(DSLContext ctx, Long mmz_nid, Long actor_nid, int h, Long sys_ref_txid){
		// The relon id comes from a string that joins the object nid, actor, the actor nid and the
		// height. It changes whenever any of those changes.
		Long txid_emulated_actor = Conversions.getSeededLongFromString(mmz_nid.toString() + "actor" + actor_nid.toString() + "h3_" + h );
		NumesHelper.insertRelonToA(ctx, h, txid_emulated_actor, mmz_nid, (byte)9,	Consts.NID_R_ACTOR, (byte)1, actor_nid, sys_ref_txid);	
		

	}
	
	

	/**
	 * Attaches the image path as a string relation. Its id comes from the object nid, the path and
	 * the height in the same way.
	 */
	public static void __makeMMImgRelon(DSLContext ctx, Long mmz_nid, String numLocalRef, int h, Long sys_ref_txid){
		Long txid_emulated_img = Conversions.getSeededLongFromString(mmz_nid.toString() + "localRef" + numLocalRef + "h5_" + h );
		NumesHelper.insertRelonToS(ctx, h,txid_emulated_img, mmz_nid, (byte)1,	Consts2.NID_IMG_RELATIVE_PATH, (byte)3, numLocalRef, sys_ref_txid);		
	}



	/**
	 * Attaches the midmannz type. getHighest_BUYSIDE_ and getHighest_SELLSIDE_MidmannzTypeHeld
	 * later query this relation.
	 */
	public static void __makeMMTypeRelon(DSLContext ctx, Long nume_nid, Long mmType, int h, Long sys_ref_txid) {
		Long txid_emulated_nume_type = Conversions.getSeededLongFromString(nume_nid.toString() + "mmtype" + mmType.toString() + "h1_" + h );
		NumesHelper.insertRelonToA(ctx, h, txid_emulated_nume_type, nume_nid, (byte)1,	Consts2.NID_MIDMANNZ_TYPE, (byte)1, mmType, sys_ref_txid);	
	}



	/**
	 * Image path for each of the seven buyside and ten sellside midmannz types. Any other id gives
	 * null.
	 */
	public static String getImgRefByMMZType(Long nn_nid) {
		//buyside
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_EXPLORER))  { return "/imgs/adf_avatars/1-Explorer.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_SUPPORTER))  { return "/imgs/adf_avatars/2-Supporter.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_WORKINGMAN))  { return "/imgs/adf_avatars/3-WorkingMan.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_BANKSTER))  { return "/imgs/adf_avatars/4-Bankster.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_INVESTOR))  { return "/imgs/adf_avatars/5-Investor.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_MAGNATE))  { return "/imgs/adf_avatars/6-Magnate.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_SAVANT))  { return "/imgs/adf_avatars/7-Savannt.jpg"; }
		
		//sellside
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_DEALER))  { return "/imgs/midmanne_avatars/1_dealer.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_QUOTA_CRUSHER))  { return "/imgs/midmanne_avatars/2_quotaCrusher.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_RAINMAKER))  { return "/imgs/midmanne_avatars/3_rainmaker.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_DOER))  { return "/imgs/midmanne_avatars/4_doer.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_REVENUE_RADICAL))  { return "/imgs/midmanne_avatars/5_revenueRadical.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_SWAPS_GURU)) { return "/imgs/midmanne_avatars/6_swapsGuru.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_CONNOISSEUR))  { return "/imgs/midmanne_avatars/7_connoisseur.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_NUMBERS_NINJA))  { return "/imgs/midmanne_avatars/8_ninja.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE))  { return "/imgs/midmanne_avatars/9_pitchpirate.jpg"; }
		if (nn_nid.equals(Consts2.NID_MIDMANNZ_MIDMANNE_MASTER))  { return "/imgs/midmanne_avatars/10_master.jpg"; }
		

		return null;
	}
	
	// ===== SELLSIDE COMMISSION TIER HELPERS =====
	// Access tier data by tier number
	public static ADFSWAPS.TierData getSellSideTier(int tier) {
		// Looks the tier up by number through the map, giving null for an unknown tier instead of
		// throwing.
		return SELLSIDE_TIER_MAP.get(tier);
	}
	
	// Get tier based on annecoin volume (not annies)
	public static ADFSWAPS.TierData getSellSideTierBySales(long sales) {
		// Same threshold walk as getTierData but over the sellside table. Sales of 600,000
		// annecoin reach tier 2, Quota Crusher.
		ADFSWAPS.TierData result = SELLSIDE_TIERS.get(0);
		for (ADFSWAPS.TierData tier : SELLSIDE_TIERS) {
			if (sales < tier.annecoin_volumeNeeded) break;
			result = tier;
		}
		return result;
	}
	
	// Get commission rate (bps) for a tier
	public static int getSellSideCommishBps(int tier) {
		ADFSWAPS.TierData data = SELLSIDE_TIER_MAP.get(tier);
		// An unknown tier falls back to 300 bps, the same base rate RuntimeCommish uses.
		return data != null ? data.discountBps : 300; // default 3% if not found
	}
	
	// Get level up bonus for reaching a tier
	public static long getSellSideLevelUpBonusAnnies(int tier) {
		ADFSWAPS.TierData data = SELLSIDE_TIER_MAP.get(tier);
		// The bonus is in annecoin, as stored in the table, despite the method name.
		return data != null ? data.levelUpBonus : 0;
	}
	
	// Get midmannz type NID for a tier (null if no special type)
	public static Long getSellSideMidmannzType(int tier) {
		ADFSWAPS.TierData data = SELLSIDE_TIER_MAP.get(tier);
		return data != null ? data.mmz_type : null;
	}
	
	// Get NID for level up achievement relation (null if no special achievement)
	public static Long getSellSideLevelUpRelonNid(int tier) {
		ADFSWAPS.TierData data = SELLSIDE_TIER_MAP.get(tier);
		return data != null ? data.lu_nid : null;
	}
	
	// Check if midmannne leveled up by comparing before/after sales
	public static ADFSWAPS.TierData checkSellSideLevelUp(long beforeSales, long afterSales) {
		// Returns the new tier's row only when sales moved it up, and null otherwise.
		int beforeTier = ADFSWAPS.getSellSideTierBySales(beforeSales).tier;
		int afterTier = ADFSWAPS.getSellSideTierBySales(afterSales).tier;
		if (afterTier <= beforeTier) return null; // no level up
		return ADFSWAPS.getSellSideTier(afterTier);
	}

	//*************** ADMIN HELPERS

	public static JsonElement admin_adf_manual_check_swap(JsonObject json){
		//"admin_adf_manual_check_swap" takes fo_id

		if (Helpers.jsonExists(json, "fo_id") == false){
			// Reruns the scheduled recheck for one awaiting-funds swap. It then returns the
			// re-read record, so the caller sees the new status even though the recheck's own
			// reply is dropped.
			return JSON.bad("missing fo_id");
		}
		int fo_id = json.get("fo_id").getAsInt();

		try {
			JsonObject currentRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
			if (currentRecord == null){
				return JSON.bad("that swap does not exist");
			}
			if (!ADFSWAPS.STATUS_AWAITING_FUNDS.equals(currentRecord.get("fo_status").getAsString())){
				return JSON.bad("to manual check swap it must be in a status of AWAITING FUNDS");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}

		// The commands queued in this fresh PendingGhostCmds are not used after the call.
		PendingGhostCmds PGCs = new PendingGhostCmds();
		ADFSWAPS.checkAgainViaSchedule(PGCs, fo_id);

		JsonObject fsRecord = null;
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}

		fsRecord.addProperty("status", "good");
		fsRecord.addProperty("success", true);
		return fsRecord;

	}
	/**
	 * Sets any of the five valid statuses with no check on the current one. The change is written
	 * only to the swaps table, and no ghost command is queued.
	 */
	public static JsonElement admin_adf_manual_change_status(JsonObject json){
		//"admin_adf_manual_change_status" takes fo_id, new_swap_status
		if (Helpers.jsonExists(json, "fo_id") == false){
			return JSON.bad("missing fo_id");
		}

		if (Helpers.jsonExists(json, "new_swap_status") == false){
			return JSON.bad("missing new_swap_status");
		}

		int fo_id = json.get("fo_id").getAsInt();
		String new_swap_status = json.get("new_swap_status").getAsString();

		JsonObject fsRecord = null;
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}

		if (fsRecord == null){
			return JSON.bad("that swap does not exist");
		}

		if (ADFSWAPS.isValidStatus(new_swap_status) == false){
			return JSON.bad(new_swap_status + " is not a valid status");
		}

		// run the update
		int height = ANNE.getHeight();
		try{
			ANNE.getGhostM().updateFastOfferStatus(fo_id,new_swap_status,height);
		} catch (SQLException e){
			e.printStackTrace();
			return JSON.bad("SQL update problem with status change");
		}
		// The record shows the new status without a second database read.
		fsRecord.addProperty("fo_status", new_swap_status);
		fsRecord.addProperty("fo_height_last_status", height);

		return fsRecord;

	}

	/**
	 * Settles an awaiting-funds swap directly through __settleSwap. The alt-coin verification and
	 * txid reuse check in attemptToFinalizeSwap do not run.
	 */
	public static JsonElement admin_adf_manual_approve_swap(JsonObject json){
		
		//admin_adf_manual_approve_swap
		if (Helpers.jsonExists(json, "fo_id") == false){
			return JSON.bad( "missing fo_id");
		}
		int fo_id = json.get("fo_id").getAsInt();

		JsonObject fsRecord = null;
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}

		if (fsRecord == null){
			return JSON.bad("that swap does not exist");
		}

		// The stored txid is preferred. The txid from the request is used only when the record has
		// none.
		String fo_alt_txid = null;
		if (Helpers.jsonExists(fsRecord, "fo_txid_alt") == false){
			if (Helpers.jsonExists(json, "fo_alt_txid") == false){
				return JSON.bad("that swap doesn't have a fo_alt_txid yet!");
			} else {
				fo_alt_txid = json.get("fo_alt_txid").getAsString();
			}
		}

		if (fo_alt_txid == null){
			fo_alt_txid = fsRecord.get("fo_txid_alt").getAsString();
		}

		String fo_status = fsRecord.get("fo_status").getAsString();
		if (!ADFSWAPS.STATUS_AWAITING_FUNDS.equals(fo_status)){
			return JSON.bad("to manual settle swap it must be in a status of AWAITING FUNDS");
		}

		// The memo is the same adffast_ text that automatic settlement uses.
		String memo_msg = "adffast_" + fo_id;
		PendingGhostCmds PGCs = new PendingGhostCmds();
		return __settleSwap(PGCs, fsRecord, fo_id, fo_alt_txid, memo_msg);

	}

	/**
	 * Sets a swap to timeout from any status and queues no ghost command. The record returned
	 * shows the new status and height.
	 */
	public static JsonElement admin_adf_expire_swap(JsonObject json){
		// manually move a swap to expired (normally automated).
		
		if (Helpers.jsonExists(json, "fo_id") == false){
			return JSON.bad("missing fo_id");
		}

		int fo_id = json.get("fo_id").getAsInt();

		JsonObject fsRecord = null;
		try {
			fsRecord = ANNE.getGhostM().getFastOfferByFoId(fo_id);
		} catch (SQLException e) {
			e.printStackTrace();
			return JSON.bad("error in fast swap sql db.");
		}

		if (fsRecord == null){
			return JSON.bad("that swap does not exist");
		}

		// run the update
		int height = ANNE.getHeight();
		try{
			ANNE.getGhostM().updateFastOfferStatus(fo_id,ADFSWAPS.STATUS_TIMEOUT,height);
		} catch (SQLException e){
			e.printStackTrace();
			return JSON.bad("SQL update problem with expiring swap");
		}

		fsRecord.addProperty("fo_status", ADFSWAPS.STATUS_TIMEOUT);
		fsRecord.addProperty("fo_height_last_status", height);

		return fsRecord;

	}

}
