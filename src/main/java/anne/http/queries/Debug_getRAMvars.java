/*
 * Serves a debug endpoint that dumps in-memory node state as one JSON object: supply totals,
 * mining mode and phase, last block time, version and identity, mempool tracker counts, websocket
 * status, alt-data debug blocks, a detailed per-peer table, the super blacklist, share-miner
 * lists, debug log flags, active network features and known bad block ids. All data comes from
 * global singletons and the peer registry at call time. The highest peer height is gathered while
 * the peer table is built. Nothing is cached between requests.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.altdata.AltDataHandler;
import anne.altdata.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler registered under the DEBUG and UTILS API tags; it holds no fields, so each request
 * builds its output independently.
 */
public final class Debug_getRAMvars extends APIServlet.JsonRequestHandler {

	public Debug_getRAMvars() {
		super(new APITag[]{APITag.DEBUG, APITag.UTILS});
	}
		
  /**
   * Sections are appended in a fixed order; several keys appear only under conditions noted below,
   * so clients must treat them as optional.
   */
  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    JsonObject jsonResp = new JsonObject();
    
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
    int h = ANNE.getBlockchain().getHeight();
    jsonResp.addProperty("height", h);
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
  	
	  	//node info
	  	long totalMined3 = ANNE.getBlockchain().getTotalMined();
	  	// Summed balance of all accounts, taken from the account service held by the network
	  	// parameters.
	  	long totalEffectiveBalance3 = NetworkParametersAnneBase.getInstance().getAcccountService().getAllAccountsBalance();

	  	NumberFormat numberFormat = NumberFormat.getInstance();
	  	jsonResp.addProperty("total_mined_annies", numberFormat.format(totalMined3));
	  	// Integer division drops the remainder, so 12345 annies is shown as 123 coins;
	  	// NumberFormat then adds locale grouping separators.
	  	jsonResp.addProperty("total_mined_anne_coin", numberFormat.format(totalMined3/100));

	  	jsonResp.addProperty("total_effective_balance_annies", numberFormat.format(totalEffectiveBalance3));
	  	jsonResp.addProperty("total_effective_balance_anne_coin", numberFormat.format(totalEffectiveBalance3/100));

	  	//Determine ANNODE_MODE
	  	int ANNODE_MODE = BPI.getANNODEMODE();
	  	jsonResp.addProperty("ANNODE_MODE", ANNODE_MODE);
	  	// Only the sync, sync recovery and live modes receive text and explanation fields; any
	  	// other value leaves just the numeric ANNODE_MODE.
	  	if (ANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC) {
	  		jsonResp.add("ANNODE_MODE_text", new JsonPrimitive("SYNC"));
	  		jsonResp.add("ANNODE_MODE_explain", new JsonPrimitive("behind and syncing with peers to catch up."));
	  	} else if (ANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC_RECOVERY) {
	  		jsonResp.add("ANNODE_MODE_text", new JsonPrimitive("SYNC RECOVERY"));
	  		jsonResp.add("ANNODE_MODE_explain", new JsonPrimitive("incorrect blocks mined, out of step.  Will pop-off and sync with peers."));
	  	} else if (ANNODE_MODE == BlockchainProcessorImpl.MODE_LIVE) {
	  		jsonResp.add("ANNODE_MODE_text", new JsonPrimitive("LIVE"));
	  		jsonResp.add("ANNODE_MODE_explain", new JsonPrimitive("Live and in-sync with the network."));
	  	}
	  	
	  	
	  	
	  	String AMP = BPI.getAMPName();
	  	jsonResp.addProperty("ANNODE_MINING_PHASE", AMP);
	  	
	  	int sslb = BPI.secsSinceLastBlock();
	  	jsonResp.addProperty("secs_since_last_block", sslb);
	  	
	  	// A new SimpleDateFormat is made per request because that class is not thread-safe; it
	  	// formats in the JVM default time zone.
	  	Date date = Convert.fromEpochTime(ANNE.getBlockchain().getLastBlock().getTimestamp());
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String strDate = dateFormat.format(date);
	  	jsonResp.addProperty("last_block_date", strDate);

	  	
	  	jsonResp.addProperty("ANNODE_VERSION", ANNE.VERSION.toString());
	  	jsonResp.addProperty("ANNODE_APPLICATION", "ANNE".toString());
	  	
	  	if (Peers.getSelfPeer() != null) {
	  		jsonResp.addProperty("base_onion", Peers.getSelfPeer().getPeerOnionBase());
	  	}
	  	jsonResp.addProperty("annnode_nidlongstr", ANNE.annode_nidlongstr);
	  	
	  	// Both counts come from the mempool tracker on the network parameters: total entries and
	  	// entries counted by nid.
	  	jsonResp.addProperty("txHTracker_cnt", NetworkParametersAnneBase.getInstance().mempool_txht.getCount());
	  	jsonResp.addProperty("txHTracker_nid_cnt", NetworkParametersAnneBase.getInstance().mempool_txht.getNidCount());
	  	
	  	
	  	
	  	
	  	//ChainData websockets
	  	if (BPI.bWEBSOCKETS_ON) {
		  	JsonObject wscd = new JsonObject();
		  	wscd.addProperty("status", "on");
		    // The processor writes its own debug fields into wscd before the session count is
		    // added.
		    BPI.wsSocketsDebug(wscd);
		    wscd.addProperty("ad_sessions", ChaindataWebsocket.getSessionCnt());
		    jsonResp.add("websockets_chaindata", wscd);
	  	} else {
	  		JsonObject wscd = new JsonObject();
		  	wscd.addProperty("status", "off");
		    jsonResp.add("websockets_chaindata", wscd);
	  	}

	  	// ALtdata websockets
	  	if (BPI.bALTDATA_WEBSOCKET_ON) {
		  	JsonObject wsad = new JsonObject();
		    wsad.addProperty("status", "on");
		    wsad.addProperty("ad_sessions", AltdataWebsocket.getSessionCnt());
		    jsonResp.add("websockets_altdata", wsad);
	  	} else {
	  		JsonObject wsad = new JsonObject();
		  	wsad.addProperty("status", "off");
		    jsonResp.add("websockets_altdata", wsad);
	  	}

	  	
	  	
	  	// The self peer's alt-data debug object is included only when a self peer exists; it is
	  	// cast to PeerImpl to reach ADM.
	  	Peer self_peer = Peers.getSelfPeer();
        if (self_peer != null) {
        	jsonResp.add("aldDataDebug", ((PeerImpl) self_peer).ADM.getDebugJO() );
        } 
        
    	// AltDataMeta is omitted entirely when the handler returns null.
    	JsonObject ADH_JO = AltDataHandler.getDebugJO();
        if (ADH_JO != null) {
        	jsonResp.add("AltDataMeta", ADH_JO);
        }

	  	
    // Starts at 0, so with no peers, or no peer reporting a positive height, the result stays 0.
    int biggest_block_height = 0;
    JsonArray peersA = new JsonArray();
    for (Peer peer : Peers.getAllPeers()) {
      PeerImpl peer_imp = (PeerImpl)peer;
      JsonObject po = new JsonObject();
      
      
      po.addProperty("base_onion", peer_imp.getPeerOnionBase());
      po.addProperty("nickname", peer_imp.getNick());
      po.addProperty("nidlongstr",peer_imp.getAnnodeNidString());
      
      if (peer_imp.getPubKeyBytes() != null) {
      	String stpk = Conversions.bytesToHex(peer_imp.getPubKeyBytes());
    	po.addProperty("pubkey", stpk);
      } else {
      	po.addProperty("pubkey", "");  
      }
      
      // claimed key seen but not yet accepted
      if (peer_imp.getClaimedPubKeyInRAM() != null) {
    	  // Flagged only when a claimed key is held in RAM but no accepted key is set; otherwise
    	  // the key is absent rather than false.
    	  if (peer_imp.peer_pub_key == null) {
    		  po.addProperty("NEEDS_ONBOARDING", true);
        	  
    	  }
      }
      
      po.addProperty("share_address", peer_imp.shareNid()); 
      po.addProperty("antor_provider", peer_imp.isAntorProvider());
      po.addProperty("annode_mode", BPI.getANNODEMODEName(peer_imp.getAnnodeMode())); 
      po.addProperty("inbound_state", peer_imp.getInState().toString());
      po.addProperty("inbound_lastUpdate", peer_imp.getLastInUpdated() + "secs ago");
      po.addProperty("outbound_state", peer_imp.getOutState().toString());
      po.addProperty("outbound_lastUpdate", peer_imp.getLastOutUpdated() + " secs ago" );
      int theirH = peer_imp.getLastKnownHeight();
      po.addProperty("blockchainHeight", theirH);
      
      if (theirH > biggest_block_height) { biggest_block_height = theirH; }
      
      // A null common id is reported as the string unk; otherwise the signed long is printed as
      // its unsigned decimal form.
      Long lkci = peer_imp.getLastKnownCommonID();
      if (lkci != null) {
    	  po.addProperty("commonBlockId", Convert.toUnsignedLong(lkci));
      } else {
    	  po.addProperty("commonBlockId", "unk");
      }
      
      
      	po.addProperty("commonBlockHeight", peer_imp.getLastKnownCommonHeight());
      	
        // Negative when the common block lies below our height: a common height of 90 against a
        // local height of 100 gives -10.
        po.addProperty("blockDiff", peer_imp.getLastKnownCommonHeight() - h );
        
        po.addProperty("last_block_timestamp", peer_imp.getLastBlockTS());
      	po.addProperty("secs_since_lastblock", peer_imp.getSetSecsSinceLastBlock());
      	
      	
      	

      po.addProperty("versions", peer_imp.getVersion().toString());
      
      po.addProperty("blacklisted",peer_imp.isBlacklisted());
      po.addProperty("sleeping",peer_imp.isSleeping());
      // The object is added before its remaining fields are set; the array holds this same object,
      // so the later properties still appear in the output.
      peersA.add(po);

      
        po.addProperty("errors", peer_imp.getNetworkingErrors());
        po.addProperty("uid", peer_imp.getUID());
        po.addProperty("green_green", peer_imp.isGreenGreen() );
        po.addProperty("cools", peer_imp.getCools());
        po.addProperty("penalities", peer_imp.getConnectionErrorPauses());
        po.addProperty("wellknown", peer_imp.isBootstrap() );
        po.addProperty("rebroadcast_target", peer_imp.isRebroadcastTarget());
        po.addProperty("clocktime_ms_adjust", peer_imp.getClockDiff());
        
        // aldDataDebug is an object when ADM exists and returns data, and an empty string
        // otherwise, so its JSON type varies between peers.
        JsonObject addb = null;
        if (peer_imp.ADM != null) {
        	addb = peer_imp.ADM.getDebugJO();
        }
        if (addb != null) {
        	po.add("aldDataDebug", addb );
        } else {
        	po.addProperty("aldDataDebug", "");
        }
        

    }
    jsonResp.add("all_peers", peersA);
    jsonResp.addProperty("biggest_block_height", biggest_block_height);


    
    JsonArray superBL = new JsonArray();
    // Entries are treated as plain Objects and stored by their toString form.
    for (Object bl: Peers.getSuperNidBlacklist()) {
    	String addr = bl.toString();
    	superBL.add(addr);
    }
    jsonResp.add("super_blacklist", superBL);
    
    
    
    // The current share-miner list is always built; the previous list needs a positive height and
    // is built with h passed as the extra argument.
    JsonArray smarr = BPI.buildSMS_jsonArr( null );
    jsonResp.add("share_miner_list", smarr);

    if (h > 0) {
    	JsonArray smarr_prev = BPI.buildSMS_jsonArr( null, h  );
	    jsonResp.add("share_miner_list_prev", smarr_prev);
    }


    
    JsonObject debugLogs = new JsonObject();
    // The network parameters write their debug log flags directly into the supplied object.
    npab.debugLogFlags(debugLogs);
    jsonResp.add("debug_logs", debugLogs);
    
   

    //number of transactions in MemPool list
    int mempool_cnt = ANNE.getStores().getUnconfirmedTransactionStore().getAll().size();
    // Counts every transaction the unconfirmed store returns from getAll.
    jsonResp.addProperty("txs_in_mempool", mempool_cnt);
    
  	//Network Params that are active
  	jsonResp.addProperty("ANNDLE_active", npab.isANNDLEactive() );
  	// Each feature flag comes from the network parameters' own activity check.
  	jsonResp.addProperty("ASDF_active", npab.isASDFactive() );
  	jsonResp.addProperty("BOUNTY_active", npab.isBOUNTYactive() );
  	jsonResp.addProperty("PDNS_active", npab.isPDNSactive() );
  	
  	
  	// The known_bad_block_ids array is written only when the processor holds at least one bad
  	// block, so the key is absent when the list is empty.
  	if (BPI.bad_blocks.size() > 0) {
  	  	JsonArray bad_blocks_arr = new JsonArray();
	  	for (int b=0; b< BPI.bad_blocks.size(); b++) {
	  		bad_blocks_arr.add(BPI.bad_blocks.get(b));
	  	}
	  	jsonResp.add("known_bad_block_ids", bad_blocks_arr);

  	}
  	
  	
  	
    return jsonResp;
  }

}
