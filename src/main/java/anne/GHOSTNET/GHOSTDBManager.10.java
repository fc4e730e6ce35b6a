/*
 * Handles ghost-tab credits and square-up signatures exchanged between nodes. The outgoing methods
 * sign a text with a node's key and send it to a peer as an ecom message. Before sending a payment
 * authorization, they record a pending ghost transaction locally unless an open matching one
 * already exists. The incoming credit handlers reject a record unless every check passes: required
 * fields, user_nid equal to from_anne_nid, the NID_GHOST_CREDIT action, a valid signature and
 * enough balance. The GhostTab funding count goes into square-up texts as a nonce, and the current
 * chain height is stamped on each inserted transaction.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.utils.Conversions;
import brs.util.JSON;
import com.google.gson.JsonObject;
import java.sql.SQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {
	private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);
	
	// ghost pay
	public final static Long		NID_GHOST_PAYMENT_AUTH				= Conversions.getSignedLong("7777777777000000191");
	/**
	 * Action id written on the transaction that we_giveAGhostCredit inserts, in place of the
	 * NID_GHOST_CREDIT id the request carried.
	 */
	public static final Long		NID_NORMIE_PROMP						= Conversions.getSignedLong("7777777777000000192");
	/**
	 * The only action id the two credit handlers accept in action_reln_nid; any other value is
	 * refused before the signature is checked.
	 */
	public final static Long NID_GHOST_CREDIT = Conversions.getSignedLong("7777777777000000185");

	/**
	 * Builds a signed MANUAL_SQUARE_UP_REQUEST for an account and sends it to the other user's
	 * home node. Returns that node's reply, or a JSON.bad object when the account id is null or
	 * its tab is missing or invalid.
	 */
	public JsonObject AUTO_we_requestSquareUp(String our_nid_longstr, Long account_nid, Long other_user_nid, Long annies_requested) {

		
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
	
	
    // Checked first, so no GhostTab is built for a null account.
    if(account_nid == null) { return (JsonObject) JSON.bad("account nid null, can't continue."); }
    GhostTab GTAB = new GhostTab(account_nid);
    		
    // A null getNR() is taken to mean no tab exists for this account; this is tested before the
    // validity flag.
    if(GTAB.getNR() == null) { return (JsonObject) JSON.bad("ghost tab doesnt exist with account " + account_nid); }
    
    
	if(false == GTAB.bIS_VALID_GHOST_TAB) {
		return (JsonObject) JSON.bad("bad ghost tab");
	}
	
	// Ties the signature to the tab's current funding count: the same account and amount give a
	// different text at count 3 than at count 4.
	int fundings_nonce = GTAB.getFundingsCnt();

	Long our_nid = Conversions.getSignedLong(our_nid_longstr);
	String account_nid_longstr = Conversions.getUnsignedString(account_nid);

    // With fundings_nonce 3, account string 123 and 500 requested, the signed text is
    // MANUAL_SQUARE_UP_REQUEST_(3)_123_500.
    String msg_to_sign = "MANUAL_SQUARE_UP_REQUEST_(" + fundings_nonce + ")_" + 
    							account_nid_longstr + "_" + annies_requested;
    		
    // Signs with the key belonging to our_nid_longstr; the parsed our_nid is used only as the
    // sender id in sendEcom.
    String ACTION_SIG = npab.signForNid(msg_to_sign, our_nid_longstr);

    
    //LE CALLEDE'S NID
    String other_user_nidlongstr = Conversions.getUnsignedString(other_user_nid);
    // Node ids go into the payload as unsigned strings, while the amount is added as a JSON
    // number.
    JsonObject squareUpRequest = new JsonObject();
    
    	squareUpRequest.addProperty("ecomtype", "MANUAL_SQUARE_UP_REQUEST");
	squareUpRequest.addProperty("ACTION_SIG", ACTION_SIG);	
	squareUpRequest.addProperty("account_nid", account_nid_longstr);
	squareUpRequest.addProperty("annies_requested", annies_requested);
	squareUpRequest.addProperty("requesting_nid", our_nid_longstr);
	squareUpRequest.addProperty("other_user_nid", other_user_nidlongstr);

    // The peer is resolved from the other user's nid rather than from a node id.
    PeerImpl peer =  Helpers.getOrCreateTempHomeNodePeer_naked(other_user_nidlongstr, null);
	return Helpers.sendEcom(peer, "MANUAL_SQUARE_UP_REQUEST", our_nid, squareUpRequest, other_user_nid);        
		

    
	}
	
	/**
	 * Accepts a ghost credit record pushed by another node and stores it only after a chain of
	 * checks, each failure returning JSON.bad with a reason. An SQLException from the ledger check
	 * is caught and reported; one from the final insert propagates to the caller.
	 */
	public JsonObject we_receiveAGhostCredit(JsonObject jo) throws SQLException {
		if (jo.get("account_nid") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing account_nid");
		}
		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);
		
		
		//SACRED CHECK TO CONFIRM THAT WE ARE THE LEDGER SYNCERS
		try { 
			// Runs before any other field is read, so a node that does not sync this account
			// refuses every payload the same way.
			Boolean we_have_this = anne.ANNE.getGhostM().accountExists(account_nid);
			if (!we_have_this) {
				return (JsonObject) JSON.bad("We don't sync this ledger!!");
			}
		}catch(SQLException e) {
			e.printStackTrace();
			return (JsonObject) JSON.bad("SQL error in accountExists check");
		}
	
		if (jo.get("from_anne_nid") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing from_anne_nid");
		}
		if (jo.get("to_anne_nid") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing to_anne_nid");
		}
		String from_nidlongstr = jo.get("from_anne_nid").getAsString();
		Long from_nid = Conversions.getSignedLong(from_nidlongstr);
		String to_anne_nidlongstr = jo.get("to_anne_nid").getAsString();
		
		
		if (jo.get("action_reln_nid") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing action_reln_nid");
		}
		if (jo.get("annies") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing annies");
		}
		if (jo.get("signature") == null) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) missing signature");
		}


		//VERIFY USER_NID == FROM_ANNE_NID
		String user_nidlongstr = jo.get("user_nid").getAsString();
		// The sender must be the signer. The strings are compared exactly, so two spellings of the
		// same number would not match.
		if(!user_nidlongstr.equals(from_nidlongstr)) {
			return (JsonObject) JSON.bad("user_nid and from_anne_nid must be the same in we_receiveAGhostCredit");	
		}
		
		//ensure the correct action nid
		String action_nidlongstr = jo.get("action_reln_nid").getAsString();
		Long action_nid = Conversions.getSignedLong(action_nidlongstr);
		
		// Long.equals compares values, so any other action id stops here before the signature or
		// balance is touched.
		if(!action_nid.equals(NID_GHOST_CREDIT) ) {
			return (JsonObject) JSON.bad("action_reln_nid  must be NID_GHOST_CREDIT in we_receiveAGhostCredit");	
			
		}
	
		// Gson getAsLong parses a string primitive as well as a number; non-numeric text throws
		// NumberFormatException out of this method.
		Long annies 		= jo.get("annies_string").getAsLong();
		
				
		String ACTION_SIG = jo.get("ACTION_SIG").getAsString();
		
		
		
		// The signature must cover account::user::action::to_anne::annies and is checked against
		// from_anne_nid's key.
		Boolean valid = this.validateActionSig(from_nidlongstr, ACTION_SIG, account_nidlongstr, 
				user_nidlongstr, action_nidlongstr, to_anne_nidlongstr, annies.toString());
		
		if(!valid) {
			return (JsonObject) JSON.bad("(we_receiveAGhostCredit) ACTION_SIG is invalid");
		}
						
		
		
		// Balance is checked for from_nid on this account. Nothing is written when it fails.
		Boolean hasbal = this.hasBalance(account_nid, from_nid, annies);
		
		if(!hasbal) {
			return (JsonObject) JSON.bad("there is not that many annies in this account to credit");
		}
		
		
		// The incoming JSON is stored as received through the ghost manager, not rebuilt through
		// __insertGhostTx___.
		anne.ANNE.getGhostM().insertGhostTx_byJO_from_other_node_live(jo);
		
				
		return (JsonObject) JSON.good("record handled");
		
	}
	
	
	/**
	 * Validates a credit this node is asked to give, then inserts a new ghost transaction under a
	 * random id. The transaction carries the NID_NORMIE_PROMP action and the current height. The
	 * method returns the stored record as JSON.
	 */
	public JsonObject we_giveAGhostCredit(JsonObject jo) throws SQLException {
		
		if (jo.get("account_nid") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing account_nid");
		}		
		if (jo.get("from_anne_nid") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing from_anne_nid");
		}
		
		if (jo.get("action_reln_nid") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing action_reln_nid");
		}

		if (jo.get("to_anne_nid") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing to_anne_nid");
		}
				
		if (jo.get("annies") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing annies");
		}
		
		// All six fields are checked before any value is read, so a missing one yields an error
		// naming it.
		if (jo.get("ACTION_SIG") == null) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) missing ACTION_SIG");
		}

		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);

		
		//VERIFY USER_NID == FROM_ANNE_NID
		String user_nidlongstr = jo.get("user_nid").getAsString();
		String from_nidlongstr = jo.get("from_anne_nid").getAsString();
		Long from_nid = Conversions.getSignedLong(from_nidlongstr);

		if(!user_nidlongstr.equals(from_nidlongstr)) {
			return (JsonObject) JSON.bad("user_nid and from_anne_nid must be the same in we_giveAGhostCredit");	
		}
		
		String other_user_nidlongstr = jo.get("to_anne_nid").getAsString();
		Long other_user_nid = Conversions.getSignedLong(other_user_nidlongstr);
		

		String action_nidlongstr = jo.get("action_reln_nid").getAsString();
		Long action_nid = Conversions.getSignedLong(action_nidlongstr);
		
		if(!action_nid.equals(NID_GHOST_CREDIT) ) {
			return (JsonObject) JSON.bad("action_reln_nid  must be NID_GHOST_CREDIT in we_giveAGhostCredit");	
			
		}
		
		
		
		Long annies 		= jo.get("annies_string").getAsLong();
		
				
		String ACTION_SIG = jo.get("ACTION_SIG").getAsString();
		// The hex signature is converted to bytes for storage, while the hex string itself is what
		// gets verified.
		byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);
		
		
		Boolean valid = this.validateActionSig(from_nidlongstr, ACTION_SIG, account_nidlongstr, 
				user_nidlongstr, action_nidlongstr, other_user_nidlongstr, annies.toString());
		
		if(!valid) {
			return (JsonObject) JSON.bad("(we_giveAGhostCredit) ACTION_SIG is invalid");
		}
		
		
		// Here the balance check uses the recipient, to_anne_nid, rather than the sender.
		Boolean hasbal = this.hasBalance(account_nid, other_user_nid, annies);
		
		if(!hasbal) {
			return (JsonObject) JSON.bad("there is not that many annies in this account to credit");
		}
		
		
		// The same id is used to insert the row and to read it back.
		Long ghost_txid = ____GEN_RANDOM_GHOST_TXID____();
		
		Long paymentContextNid = null;
		// Optional: when the field is absent or JSON null, the context stays null.
		if(jo.has("payment_context_nid") && !jo.get("payment_context_nid").isJsonNull()) {
			paymentContextNid = Conversions.getSignedLong(jo.get("payment_context_nid").getAsString());
		}
		
		// Argument order: id, account, from, action, to, amount, height, signature bytes, null,
		// payment context, false.
		this.__insertGhostTx___(ghost_txid, account_nid, from_nid, NID_NORMIE_PROMP, other_user_nid, annies, 
				anne.ANNE.getHeight(), sigBytes, null, paymentContextNid, false);
		
		
		//WE GOT HERE, that means we're good!
		
		JsonObject newRecord = getGhostTx(ghost_txid).getJO();
		
		// The returned object is the record read back by ghost_txid, so the caller sees what was
		// stored.
		return newRecord;
		
	}
	
	/**
	 * Rebuilds the signed text from the parts, joined with "::", and verifies ACTION_SIG against
	 * from_nidlongstr's key. For example, account 11, signer 22, action 44, other 33 and 500
	 * annies give 11::22::44::33::500.
	 */
	private Boolean validateActionSig(String from_nidlongstr, String ACTION_SIG, String account_nidlongstr, String signer_nidlongstr, 
			String action_nidlonstr, String other_nidlongstr, String annies) {
	
		
		String msgToValidate = account_nidlongstr + "::" + signer_nidlongstr + "::" + 
											action_nidlonstr + "::" + other_nidlongstr + 
											"::" + annies ;
		
		return this.verifyBlockchainSignature(from_nidlongstr, msgToValidate, ACTION_SIG);		
			
		
	}

	/**
	 * Signs account::our::peer::annies with our node's key and returns the signature as bytes for
	 * storage. For example, 11, 22, 33 and 500 give 11::22::33::500.
	 */
	public static byte[] makeActionSig(String account_nid_longstr, String our_nidlongstr, 
					String action_nidlongstr, String peer_nid_longstr, String annies) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		
		String msg_to_sign = account_nid_longstr + "::" + our_nidlongstr + "::" + 
						peer_nid_longstr + "::" + annies;
		
		String SIG = npab.signForNid(msg_to_sign, our_nidlongstr);
		
		//for db put, there is no need to store the signature as string.
		return Conversions.hexToBytes(SIG);
		

	}
	
	
	/**
	 * Signs nonce::account::annies::peer with our key and returns the hex signature unconverted.
	 * For example, nonce 3, account 11, 500 annies and peer 33 give 3::11::500::33.
	 */
	public String makeSquareUpSIG(String our_nidlongstr, int fundings_nonce, String account_nid_longstr, String annies, String peer_nid_longstr) {
	
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		
		
		String msg_to_sign = fundings_nonce + "::" + account_nid_longstr + "::" + 
						annies + "::" + peer_nid_longstr;
		
		String SIG = npab.signForNid(msg_to_sign, our_nidlongstr);
		
		return SIG;
	}
	
	
	/**
	 * Takes a payment-authorization signature supplied in the request instead of signing one here.
	 * It records a pending ghost transaction, then hands the payload to the target node. When the
	 * target is this node, the payload is passed to the local ghost manager instead. Returns a
	 * summary of the outcome.
	 */
	public JsonObject MANUAL_we_giveASquareUpSig(JsonObject jo) throws SQLException {
		
		
		// Each missing field is logged and reported as its own JSON.bad reason.
		if (jo.get("user_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing user_nid");
			return (JsonObject) JSON.bad("missing user_nid");
		}
		
		String user_nidlongstr = jo.get("user_nid").getAsString();
		Long our_nid = Conversions.getSignedLong(user_nidlongstr);
		
		if (jo.get("peer_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing peer_nid");
			return (JsonObject) JSON.bad("missing peer_nid");
		}
		
		String other_user_nidlongstr = jo.get("peer_nid").getAsString();
		Long other_user_nid = Conversions.getSignedLong(other_user_nidlongstr);
	
		if (jo.get("account_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing account_nid");
			return (JsonObject) JSON.bad("missing account_nid");
		}
		
		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);
		
		if (jo.get("annies_offered") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing annies_offered");
			return (JsonObject) JSON.bad("missing annies_offered");
		}
		Long annies_offered = jo.get("annies_offered").getAsLong();
		
		if (jo.get("target_annode_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing target_annode_nid");
			return (JsonObject) JSON.bad("missing target_annode_nid");
		}
		

		if (jo.get("GHOST_PAYMENT_AUTH_SIG") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing GHOST_PAYMENT_AUTH_SIG");
			return (JsonObject) JSON.bad("missing GHOST_PAYMENT_AUTH_SIG");
		}
		
		String target_annode_nid = jo.get("target_annode_nid").getAsString();
		
		// Rejects the literal texts null and undefined, which the error treats as a client script
		// failing to set the field.
		if(target_annode_nid.equals("null") || target_annode_nid.equals("undefined")){
			return (JsonObject) JSON.bad("js error in setting target_annode_nid.");
		}

		PeerImpl peer = null;
		logger.info("target_annode_nid set to {}",target_annode_nid );
		if(target_annode_nid != null) {
			// The peer is looked up or created from the target node id; a null result ends the
			// request.
			peer = Helpers.getOrCreateTempPeer(target_annode_nid);
		}
		
		
			if(peer == null){
				logger.warn("PEER CANNOT BE NULL.");
				
				return (JsonObject) JSON.bad("FIX THIS DAMN CODE FOR PETE'S SAKE");
			}
		
		
		
		GhostTab GTAB = new GhostTab(account_nid);
		// The funding count read here is sent as fundings_nonce alongside the supplied signature.
		int fundings_nonce = GTAB.getFundingsCnt();
		String account_nid_longstr = Conversions.getUnsignedString(account_nid);
		String peer_nid_longstr = Conversions.getUnsignedString(other_user_nid);
		String our_nid_longstr = Conversions.getUnsignedString(our_nid);
	
			// A fresh id is generated even when an existing open record is reused below. This id
			// is what goes in the payload and in the returned summary.
			Long our_ghost_txid = ____GEN_RANDOM_GHOST_TXID____();
			///we generated this.
			JsonObject payloadJO = new JsonObject();
			
			String GHOST_PAYMENT_AUTH_SIG = jo.get("GHOST_PAYMENT_AUTH_SIG").getAsString();
			payloadJO.addProperty("ecomtype", "GHOST_PAYMENT_AUTH_SIG");			
			payloadJO.addProperty("GHOST_PAYMENT_AUTH_SIG", GHOST_PAYMENT_AUTH_SIG );
			payloadJO.addProperty("fundings_nonce", fundings_nonce );
			payloadJO.addProperty("account_nid", account_nid_longstr);
			payloadJO.addProperty("annies_offered", annies_offered);
			payloadJO.addProperty("peer_nid", peer_nid_longstr);
			payloadJO.addProperty("signing_nid", our_nid_longstr);
			payloadJO.addProperty("ghost_txid", Conversions.getUnsignedString(our_ghost_txid));
			
			byte[] sigBytes = Conversions.hexToBytes(GHOST_PAYMENT_AUTH_SIG);
			
			//INSERT THIS INTO OUR GHOST RECORD TABLE UNLESS A MATCHING RECORD IS ALREADY OPEN
			
			logger.warn("(we_giveASquareUpSig) inserting ghost for GHOST_PAYMENT_AUTH_SIG (we are giving out)");
			
			// An open record for the same account, action and amount means no new row is inserted,
			// so repeated requests for one amount reuse the pending record.
			JsonObject ghostRecord  = openSpawnerRecordExists(account_nid, NID_GHOST_PAYMENT_AUTH,  annies_offered);
			if(ghostRecord == null) {
				__insertGhostTx___(our_ghost_txid, account_nid, our_nid, NID_GHOST_PAYMENT_AUTH, other_user_nid, annies_offered, 
					anne.ANNE.getHeight(), sigBytes, null, null, false);
			}
			else {
				logger.info("this ghost record is already pending, just use it.");
			}
			// For this node, the payload goes straight to the ghost manager with a null peer. Its
			// result is returned unchanged, without the summary built below.
			if(peer.isSelf()) {
				logger.info("MANUAL_we_giveASquareUpSig self-bipass (home node sign and receive)");
				
				JsonObject retjo = anne.ANNE.getGhostM().they_gave_us_a_manual_signed_square_up(null, payloadJO);
				return retjo;
			}
			//SEND THE PAYLOAD TO THE PEER
			JsonObject result = Helpers.sendEcom(peer, "GHOST_PAYMENT_AUTH_SIG", ANNE.annode_nid, payloadJO);

			// the response carries the status and, if any, the transaction or an error
			
			String status = null;
			Boolean success = false;
			String txid = null;
			String error = null;
			
			// A null reply counts as failure, and the summary then carries only success and
			// ghost_txid.
			if(result == null) {
				success = false;
			}
			else {

				// success becomes true only when status is exactly good; a reply without a status
				// field stays false.
				if (result.get("status") != null) {
					status = result.get("status").getAsString();
					if(!status.equals("good")) {
						success = false;
					}
					else {
						success = true;
					}
				}
				if (result.get("transaction") != null) {
					txid = result.get("transaction").getAsString();
				}
				if (result.has("error")) {
					error = result.get("error").getAsString();
				}
				// When both fields are present, soft_error overrides error as the reported reason.
				if (result.has("soft_error")) {
					error = result.get("soft_error").getAsString();
				}
				
			}
			
			// success and ghost_txid are always set; txid, reason and status appear only when the
			// reply supplied them.
			JsonObject ret = new JsonObject();
			ret.addProperty("success", success);
			if(our_ghost_txid != null) {
				ret.addProperty("ghost_txid", Conversions.getUnsignedString(our_ghost_txid));
			}
			if(txid != null) {
				ret.addProperty("txid", txid);
			}
			if(error != null) {
				ret.addProperty("reason", error);
			}
			if(status != null) {
				ret.addProperty("status", status);
			}
			
			
			return ret;
		
		

	}
	
	
	/**
	 * Same flow as the manual version, except this node creates the signature itself with
	 * makeSquareUpSIG for our_nid. The caller supplies the peer, and there is no shortcut for
	 * self.
	 */
	public JsonObject AUTO_we_giveASquareUpSig(PeerImpl peer, Long our_nid, Long account_nid, Long other_user_nid, Long annies_offered) throws SQLException {
	
	
		GhostTab GTAB = new GhostTab(account_nid);
		int fundings_nonce = GTAB.getFundingsCnt();
		String account_nid_longstr = Conversions.getUnsignedString(account_nid);
		String peer_nid_longstr = Conversions.getUnsignedString(other_user_nid);
		String our_nid_longstr = Conversions.getUnsignedString(our_nid);
	
			Long our_ghost_txid = ____GEN_RANDOM_GHOST_TXID____();
			
			
			// The signature covers nonce::account::annies::peer, so it changes whenever the tab's
			// funding count changes.
			String AUTH_SIG = this.makeSquareUpSIG(our_nid_longstr, fundings_nonce, account_nid_longstr, annies_offered.toString(), peer_nid_longstr);
			
			///we generated this.
			JsonObject payloadJO = new JsonObject();
			
			payloadJO.addProperty("ecomtype", "GHOST_PAYMENT_AUTH_SIG");			
			payloadJO.addProperty("GHOST_PAYMENT_AUTH_SIG", AUTH_SIG );
			payloadJO.addProperty("fundings_nonce", fundings_nonce );
			payloadJO.addProperty("account_nid", account_nid_longstr);
			payloadJO.addProperty("annies_offered", annies_offered);
			payloadJO.addProperty("peer_nid", peer_nid_longstr);
			payloadJO.addProperty("signing_nid", our_nid_longstr);
			payloadJO.addProperty("ghost_txid", Conversions.getUnsignedString(our_ghost_txid));
			
			byte[] sigBytes = Conversions.hexToBytes(AUTH_SIG);
			
			
			logger.warn("(we_giveASquareUpSig) inserting ghost for GHOST_PAYMENT_AUTH_SIG (we are giving out)");
			
			// The same duplicate check applies: an open authorization for this account and amount
			// is reused instead of inserting another.
			JsonObject ghostRecord  = openSpawnerRecordExists(account_nid, NID_GHOST_PAYMENT_AUTH,  annies_offered);
			if(ghostRecord == null) {
				__insertGhostTx___(our_ghost_txid, account_nid, our_nid, NID_GHOST_PAYMENT_AUTH, other_user_nid, annies_offered, 
					anne.ANNE.getHeight(), sigBytes, null, null, false);
			}
			else {
				logger.info("this ghost record is already pending, just use it.");
			}
			
			// Sent through the peer passed in by the caller; no null check is made on it here.
			JsonObject result = Helpers.sendEcom(peer, "GHOST_PAYMENT_AUTH_SIG", ANNE.annode_nid, payloadJO);

			// the response carries the status and, if any, the transaction or an error
			
			String status = null;
			Boolean success = false;
			String txid = null;
			String error = null;
			
			if(result == null) {
				success = false;
			}
			else {

				if (result.get("status") != null) {
					status = result.get("status").getAsString();
					if(!status.equals("good")) {
						success = false;
					}
					else {
						success = true;
					}
				}
				if (result.get("transaction") != null) {
					txid = result.get("transaction").getAsString();
				}
				if (result.has("error")) {
					error = result.get("error").getAsString();
				}
				if (result.has("soft_error")) {
					error = result.get("soft_error").getAsString();
				}
				
			}
			
			// Unlike the manual version, the summary carries no status field, only success,
			// ghost_txid and any txid or reason.
			JsonObject ret = new JsonObject();
			ret.addProperty("success", success);
			if(our_ghost_txid != null) {
				ret.addProperty("ghost_txid", Conversions.getUnsignedString(our_ghost_txid));
			}
			if(txid != null) {
				ret.addProperty("txid", txid);
			}
			if(error != null) {
				ret.addProperty("reason", error);
			}
			
			
			return ret;
		
		

	}

}
