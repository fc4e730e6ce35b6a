package anne.GHOSTNET;

import anne.ANNE;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.WalletAcct;
import anne.Helpers;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;
import brs.util.Convert;
import brs.util.JSON;
import com.google.gson.JsonObject;
import java.sql.SQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a user available class for interacting with ghosts
 * while on a standard anne annode (and not on a ghost annode).
 */
public class GHOSTDBManager {

    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

	private static Long _PERMISSABLE_SQUARE_UP = 100000L;
	public static final Long NID_SQUARE_UP_GHOST = Conversions.getSignedLong("7777777777000000184");
	public static final Long NID_SQUARE_UP_GHOST_REQUEST = Conversions.getSignedLong("7777777777000000190");
	public static final Long NID_GHOST_PAYMENT_AUTH = Conversions.getSignedLong("7777777777000000191");
	
	
	/**
    This is utilized on both the inbound and out bound node in the square up request.
    
    In its current implementation we are handling only the mutual float case initially.
  */

    public JsonObject squareUpRequest_inbound(
    	PendingGhostCmds PGCs,
    	String ghost_txid_longstr,	
    	String requesting_nid_longstr,
    	String requesting_nid_pubkey,
    	String account_nid_longstr, //this might be different.  it should be the math_float if there are more than 2 floats.
    	Long annies_requested,
    	String ACTION_SIG,
    	int fundings_nonce,
    	long[] nids) 
	throws SQLException
    {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		logger.info("(squareUpRequest_inb0und) made it inside GHOSTDBManager squareUprequest_inbound");
        if (annies_requested < _PERMISSABLE_SQUARE_UP) {
            logger.warn("(squareUpRequest_inb0und) min of {} not met with request of {}",
                        _PERMISSABLE_SQUARE_UP, annies_requested);
            return (JsonObject) JSON.bad("min SQUARE up of "+_PERMISSABLE_SQUARE_UP + " not met");
        }


        Long tab_peer_nid = Conversions.getSignedLong(requesting_nid_longstr);
        Long account_tab_nid = Conversions.getSignedLong(account_nid_longstr);


        AnneCrypto ac = AnneCrypto.getInstance();
        byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);
        byte[] pubkey = Conversions.hexToBytes(requesting_nid_pubkey);
        String msg = "MANUAL_SQUARE_UP_REQUEST_("+fundings_nonce+")_"+account_nid_longstr+"_"+annies_requested;
        byte[] msg_bytes = Convert.toBytes(msg);
        

        //signature verification is done off-chain for ghostnet.
        boolean valid = ac.verify(sigBytes, msg_bytes, pubkey, true);
        if (!valid){
            logger.warn("(squareUpRequest_inb0und) SIGNATURE INVALID");
            return (JsonObject) JSON.bad("MANUAL_SQUARE_UP_REQUEST Signature Fail");
        }

        //let's see if we are in deep to this user.
        Long currentBalance = getCurrentBalance(account_tab_nid);
        if (currentBalance==null){
            logger.warn("(squareUpRequest_inb0und) account tab nid not on this annode "+account_tab_nid);
            JsonObject joBad = new JsonObject();
            joBad.addProperty("status", "bad");
            joBad.addProperty("reason",  "account_tab_nid "+Conversions.getUnsignedString(account_tab_nid)+" not on this annode");
        	return joBad;
        }
        
        long anne1 = nids[0];
        long anne2 = nids[1];

        //if the node doesn't have their seed, we are going to insert the request and set to pending.

        //only say yes if this user is owed currency from us and we are square enough
        //to release "funds_requested"

        String nid_that_needs_to_sign_ls = null;

        //this is owed money to IS counter-party.
        if (currentBalance > 0 && tab_peer_nid==anne2){
            if (annies_requested <= currentBalance){

                nid_that_needs_to_sign_ls = Conversions.getUnsignedString(anne1);

                //If we have the seed then we will by default also insert the record
                //ready for the next update.

                //next see whether the signstore has their seed.
                Boolean we_can_sign = npab.annodeHasSeed(nid_that_needs_to_sign_ls);
                AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
                Boolean signer_is_on_our_annode = ad.nidOnThisNode_weControlKeysFor(nid_that_needs_to_sign_ls);

				if (we_can_sign){
					Long ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);
                    logger.info("we can sign for this, inserting {}", ghost_txid_longstr);
					//we can sign for this, so insert!
                    JsonObject ghostRec = openSpawnerRecordExists(account_tab_nid, NID_SQUARE_UP_GHOST_REQUEST, annies_requested);
                    if (ghostRec==null){
                        insertGhostSyncableTx(
                            ghost_txid, //const		
                            account_tab_nid,
                            tab_peer_nid,
                            NID_SQUARE_UP_GHOST_REQUEST,
                            anne1,
                            annies_requested, 
                            ANNE.getHeight(), 
                            sigBytes,
                            null, 
                            null, 
                            false,
                            PGCs);
                    } else {
                    	// an open request already exists, so take over its ghost_txid.
                    	ghost_txid = Conversions.getSignedLong(ghostRec.get("ghost_txid").getAsString());
                    }
                    return sign_their_INBOUND_square_up_request(PGCs, 
                        nid_that_needs_to_sign_ls, //our nid
                        requesting_nid_longstr, //user requesting
                        account_nid_longstr, //account
                        annies_requested, //annies to sqare up
                        fundings_nonce);

                } else if  (signer_is_on_our_annode) {
					//let's add an insert to ghost_syncable_txs, with a message
					//that this needs the user action.
                	Long ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);
                    logger.info("this is for a user on this annode, but we can't sign.  inserting ghost_txid {}", ghost_txid_longstr);
                    Boolean UPDATE_PENDING = true;
                    JsonObject ghostRec = openSpawnerRecordExists(account_tab_nid, NID_SQUARE_UP_GHOST_REQUEST, annies_requested);
                    if (ghostRec==null){
                        insertGhostSyncableTx(
                            ghost_txid, //const		
                            account_tab_nid,
                            tab_peer_nid,
                            NID_SQUARE_UP_GHOST_REQUEST,
                            anne1,
                            annies_requested, 
                            ANNE.getHeight(), 
                            sigBytes,
                            null, 
                            null, 
                            UPDATE_PENDING,
                            PGCs); 
                    } else {
                    	ghost_txid = Conversions.getSignedLong(ghostRec.get("ghost_txid").getAsString());
                    }
                    JsonObject joNotice = new JsonObject();
                    joNotice.addProperty("status", "good");
                    joNotice.addProperty("message", "stored requested on ghost-ledger for normie user");
                    joNotice.addProperty("ghost_txid", ghost_txid);
                    return joNotice;


				} 
				else{ 
                    logger.warn("THIS IS IMPOSSIBLE to reach!! how????");
                    JsonObject joBad = new JsonObject();
		            joBad.addProperty("status", "bad");
		            joBad.addProperty("reason",  "account_tab_nid "+Conversions.getUnsignedString(account_tab_nid)+" not on this annode");
		        	return joBad; 
                }



            } else { // end if expected owed amount was too high
                logger.warn("This ledger shows that balance is too high!");
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("reason",  "account_tab_nid "+Conversions.getUnsignedString(account_tab_nid)+" does not have a balance of "+annies_requested);
                return joBad;
            }
        }
		
		//this is the case where IS counterparty is the DEBTOR.
        if (currentBalance <0 && tab_peer_nid==anne1){
        	long amountOwed = Math.abs(currentBalance);
            if (annies_requested <= amountOwed){
                //see whether we can sign for anne2.

                nid_that_needs_to_sign_ls = Conversions.getUnsignedString(anne2);

                //If we have the seed then we will by default also insert the record
                //ready for the next update.

                //next see whether the signstore has their seed.
                Boolean we_can_sign = npab.annodeHasSeed(nid_that_needs_to_sign_ls);
                AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
                Boolean signer_is_on_our_annode = ad.nidOnThisNode_weControlKeysFor(nid_that_needs_to_sign_ls);

				if (we_can_sign){
					Long their_ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);
                    logger.info("we can sign for this, inserting {}", ghost_txid_longstr);
					//we can sign for this, so insert!
                    JsonObject ghostRec = openSpawnerRecordExists(account_tab_nid, NID_SQUARE_UP_GHOST_REQUEST, annies_requested);
                    if (ghostRec==null){
                        insertGhostSyncableTx(
                            their_ghost_txid, //const		
                            account_tab_nid,
                            tab_peer_nid,
                            NID_SQUARE_UP_GHOST_REQUEST,
                            anne2,
                            annies_requested, 
                            ANNE.getHeight(), 
                            sigBytes,
                            null, 
                            null, 
                            false,
                            PGCs);
                    } 
                    return sign_their_INBOUND_square_up_request(PGCs, 
                        nid_that_needs_to_sign_ls, //our nid
                        requesting_nid_longstr, //user requesting
                        account_nid_longstr, //account
                        annies_requested, //annies to sqare up
                        fundings_nonce);

                } else if  (signer_is_on_our_annode) {
					//let's add an insert to ghost_syncable_txs, with a message
					//that this needs the user action.
                	Long their_ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);
                    logger.info("this is for a user on this annode, but we can't sign.  inserting ghost_txid {}", ghost_txid_longstr);
                    Boolean UPDATE_PENDING = true;
                    JsonObject ghostRec = openSpawnerRecordExists(account_tab_nid, NID_SQUARE_UP_GHOST_REQUEST, annies_requested);
                    if (ghostRec==null){
                        insertGhostSyncableTx(
                            their_ghost_txid, //const		
                            account_tab_nid,
                            tab_peer_nid,
                            NID_SQUARE_UP_GHOST_REQUEST,
                            anne2,
                            annies_requested, 
                            ANNE.getHeight(), 
                            sigBytes,
                            null, 
                            null, 
                            UPDATE_PENDING,
                            PGCs); 
                    } else {
                    	their_ghost_txid = Conversions.getSignedLong(ghostRec.get("ghost_txid").getAsString());
                    }
                    JsonObject joNotice = new JsonObject();
                    joNotice.addProperty("status", "good");
                    joNotice.addProperty("message", "stored requested on ghost-ledger for normie user");
                    joNotice.addProperty("ghost_txid", their_ghost_txid);
                    return joNotice;


				} 
				else{ 
                    logger.warn("THIS IS IMPOSSIBLE to reach!! how????");
                    JsonObject joBad = new JsonObject();
		            joBad.addProperty("status", "bad");
		            joBad.addProperty("reason",  "account_tab_nid "+Conversions.getUnsignedString(account_tab_nid)+" not on this annode");
		        	return joBad; 
                }



            } else { // end if expected owed amount was too high
                logger.warn("This ledger shows that balance is too high!");
                JsonObject joBad = new JsonObject();
                joBad.addProperty("status", "bad");
                joBad.addProperty("reason",  "account_tab_nid "+Conversions.getUnsignedString(account_tab_nid)+" does not have a balance of "+annies_requested);
                return joBad;
            }
        }


        //otherwise return null.
		return null;
		

    } // end of handle square up request!
	private JsonObject sign_their_INBOUND_square_up_request(PendingGhostCmds PGCs,  
		String our_nidlongstr, //nid requesting us
		String requesting_nidlongstr, //user requesting
		String account_nid_longstr, //account
		Long annies_requested,
		int fundings_nonce) throws SQLException {

		//(!) SIGN THE AUTHORIZATION HERE.
		
		String AUTH_SIG = makeSquareUpSIG(
			our_nidlongstr,
			fundings_nonce,
			account_nid_longstr,
			annies_requested.toString(),
			requesting_nidlongstr);

		//here lets generate a possible ghost_txid and store the request! 
		//this is how the transaction record is stored.
		Long our_ghost_txid = ____GEN_RANDOM_GHOST_TXID____();

		//first we store it with the generated ID.
		//since we are doing this, let's assume it WILL appear onchain.

		//here is where we will make the JSON object.

		JsonObject jo = new JsonObject();
		jo.addProperty("GHOST_PAYMENT_AUTH_SIG", AUTH_SIG);
		jo.addProperty("fundings_nonce", fundings_nonce);
		jo.addProperty("account_nid", account_nid_longstr);
        jo.addProperty("annies_requested", annies_requested);
        jo.addProperty("requesting_nid", requesting_nidlongstr); //the user who's node requested this.
        jo.addProperty("signing_nid", our_nidlongstr); //this is the signer nid (?), is it  needed here?
        jo.addProperty("ghost_txid", Conversions.getUnsignedString(our_ghost_txid));

		Long account_tab_nid = Conversions.getSignedLong(account_nid_longstr);
		Long requesting_nid = Conversions.getSignedLong(requesting_nidlongstr);
		Long our_nid = Conversions.getSignedLong(our_nidlongstr);  
		byte[] sigBytes = Conversions.hexToBytes(AUTH_SIG);
        insertGhostSyncableTx(
            our_ghost_txid, //const		
            account_tab_nid,
            our_nid, //signing nid
            NID_GHOST_PAYMENT_AUTH,
            requesting_nid,
            annies_requested, 
            ANNE.getHeight(), 
            sigBytes,
            null, 
            null, 
            false,
            PGCs); 

		//(!) this obviously needs more error checking
		return jo;
	}
	/**
	 * Here they are accepting our offer to square up and we need to build our
	 * inner TX, and broadcast it.
	 * @throws SQLException 
	 */
	public JsonObject they_gave_us_a_manual_signed_square_up(PendingGhostCmds PGCs, JsonObject squareupJO) throws SQLException{

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();


		
		if (squareupJO.get("GHOST_PAYMENT_AUTH_SIG")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) GHOST_PAYMENT_AUTH_SIG must be set");
        		return (JsonObject) JSON.bad("(they_gave_us_a_signed_square_up) GHOST_PAYMENT_AUTH_SIG must be set");
        }
		String GHOST_PAYMENT_AUTH_SIG = squareupJO.get("GHOST_PAYMENT_AUTH_SIG").getAsString();
		
		//must know account_nid
		if (squareupJO.get("account_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) account_nid must be set");
        		return (JsonObject) JSON.bad("(they_gave_us_a_signed_square_up) account_nid must be set");
        }
		String account_nid_longstr = squareupJO.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nid_longstr);

		//must know annies the user is asking for.
		if (squareupJO.get("annies_offered")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) annies_offered must be set");
        	return (JsonObject) JSON.bad("(they_gave_us_a_manual_signed_square_up) annies_offered must be set");
        }
		Long annies_offered = squareupJO.get("annies_offered").getAsLong();


		//the (us_nid) is the peer_nid and it's  who we have to send test/pay to.
		if (squareupJO.get("peer_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) peer_nid must be set");
        	return (JsonObject) JSON.bad("(they_gave_us_a_manual_signed_square_up) peer_nid must be set");
        }
		String us_nid_longstr = squareupJO.get("peer_nid").getAsString();
		Long us_nid = Conversions.getSignedLong(us_nid_longstr);



		if (squareupJO.get("signing_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) signing_nid must be set");
        	return (JsonObject) JSON.bad("(they_gave_us_a_manual_signed_square_up) signing_nid must be set");
        }
		String approval_signing_nid_longstr = squareupJO.get("signing_nid").getAsString();
		Long approval_signing_nid = Conversions.getSignedLong(approval_signing_nid_longstr);


		if (squareupJO.get("ghost_txid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) ghost_txid must be set");
        	return (JsonObject) JSON.bad("(they_gave_us_a_manual_signed_square_up) ghost_txid must be set");
        }
		String ghost_txid_longstr = squareupJO.get("ghost_txid").getAsString();
		Long ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);


		GhostTab GTAB = new GhostTab(account_nid);
		// this found functionality is used to pre-test
		Boolean validSig = GTAB.squareUp_GHOSTNET_test_validate(
			us_nid,
			annies_offered, 
			GHOST_PAYMENT_AUTH_SIG);

		if (validSig==false){
			logger.warn("(they_gave_us_a_manual_signed_square_up) FAIL!!! sig didn't verify, we can't broadcast it.");
			return (JsonObject) JSON.bad("(they_gave_us_a_manual_signed_square_up) sig didn't verify, we can't broadcast it.");
		}

		logger.info("test validate was TRUE.  Signature is good.");

		byte[] sigBytes = Conversions.hexToBytes(GHOST_PAYMENT_AUTH_SIG);

		//SO IN THIS CASE I HAVE SIGNED TO SHOW ACCEPTANCE
		//lets determine if the counter-party has a seat on this node.
		//if YES, then lets broadcast their signed themselves as well.
		//if not, then lets insert the signed message to the pending_requests so
		//the node can complete the action offchain.

	
		

		//first see whether the signstore has their seed.
		Boolean annode_can_sign = npab.annodeHasSeed(us_nid);
		Boolean bPENDING = false;
		if (annode_can_sign==false){
			//the user has to sign this themselves, so it stays pending.
			bPENDING = true;
		}

		JsonObject ghostRec = openSpawnerRecordExists(account_nid, NID_GHOST_PAYMENT_AUTH, annies_offered);
		if (ghostRec==null){
		    insertGhostSyncableTx(
		        ghost_txid, //const		
		        account_nid,
		        approval_signing_nid, //signing nid
		        NID_GHOST_PAYMENT_AUTH,
		        us_nid,
		        annies_offered, 
		        ANNE.getHeight(), 
		        sigBytes,
		        null, 
		        null, 
		        bPENDING,
		        PGCs); 
		} else {
			// an open record already exists, so take over its ghost_txid.
			ghost_txid = Conversions.getSignedLong(ghostRec.get("ghost_txid").getAsString());
		}

		
		if (bPENDING==true){
			logger.info("(they_gave_us_a_manual_signed_square_up) this annode cannot sign for this user {}, set action to pending", us_nid);
			JsonObject jo = new JsonObject();
			jo.addProperty("status", "pending user action, annode does not have user's seed.");
			return jo;
		}

		logger.info("calling ANNODE TRANSACTIONS");
		ANNODE_TRANSACTIONS at = new ANNODE_TRANSACTIONS();
		WalletAcct activeWa = new WalletAcct(us_nid);
		System.out.println("us_nid_longstr ---> signer of broadcasting TX "+us_nid_longstr);
		JsonObject result = at.buildSignAndSendStandardChildRelon(
				npab.getSeed(us_nid_longstr),
				activeWa,
				account_nid, //rcvr
				(byte) 7, //token id. hard-coded as annies
				NID_SQUARE_UP_GHOST,
				(byte) 8,
				annies_offered + "::" + GHOST_PAYMENT_AUTH_SIG,
				null, //note
				GhostTab.SQUARE_UP_CHAIN_TX_FEE);

		

		if ((result != null) && (result.get("error") == null)){
			logger.info("(they_gave_us_a_manual_signed_square_up) transaction broadcast!");
			System.out.println(result);
			// this is  the standard wallet query.. we get additional info so we'll add this JsonObject
			// to a new property. (transaction).
			squareupJO.add("transaction", result);

			//update the record to be NON pending because we broadcast it.
			updatePendingAction(null, account_nid);
		} else {
			//if we apparently had an error. set this pending txid in ghost tx tabe to pending 
			// so we can get back to this later.
			updatePendingAction(ghost_txid, account_nid);
			String error = (result == null) ? null : JSON.getAsString(result.get("error"));
		    logger.info("(they_gave_us_a_manual_signed_square_up) problem with (OUR SIGNING OF OUTER) TX {}", error);
			CDEBUG.printf2(CDEBUG.RED, "problem with TX.", CDEBUG.CYAN, error);
		}
		return result;
	}


	public JsonObject MANUAL_we_requestSquareUp(String our_nid_longstr, Long account_nid, Long other_user_nid, Long annies_requested) {
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (account_nid == null) {
			return (JsonObject) JSON.bad("account nid null, can't continue.");
		}
		GhostTab GTAB = new GhostTab(account_nid);
		if (GTAB.getNR() == null) {
			return (JsonObject) JSON.bad("ghost tab doesnt exist with account " + account_nid);
		}
		if (GTAB.bIS_VALID_GHOST_TAB==false){
			return (JsonObject) JSON.bad("bad ghost tab");
		}
	

		int fundings_nonce = GTAB.getFundingsCnt();
		Long our_nid = Conversions.getSignedLong(our_nid_longstr);
		String account_nid_longstr = Conversions.getUnsignedString(account_nid);
		//first sign for the funding request
		String msg_to_sign = "MANUAL_SQUARE_UP_REQUEST_("+fundings_nonce+")_"+account_nid_longstr+"_"+annies_requested;

		String ACTION_SIG = npab.signForNid(msg_to_sign, our_nid_longstr);

        //(!) peer nid is required for this request currently.
        String other_user_nidlongstr = Conversions.getUnsignedString(other_user_nid);
		JsonObject squareUpRequest = new JsonObject();
		squareUpRequest.addProperty("ecomtype", "MANUAL_SQUARE_UP_REQUEST");
		squareUpRequest.addProperty("ACTION_SIG", ACTION_SIG);
		squareUpRequest.addProperty("account_nid", account_nid_longstr); 
		squareUpRequest.addProperty("annies_requested", annies_requested);
		squareUpRequest.addProperty("requesting_nid", our_nid_longstr);
        squareUpRequest.addProperty("other_user_nid", other_user_nidlongstr);

		PeerImpl peer = Helpers.getOrCreateTempHomeNodePeer_naked(other_user_nidlongstr, null);
		 return Helpers.sendEcom(peer, "MANUAL_SQUARE_UP_REQUEST", our_nid, squareUpRequest, other_user_nid);

	}

}
