/*
 * Builds a JSON snapshot of this node's identity, chain position, network and STUN settings,
 * websocket status, peer table and discovery proofs for a debug API request. Every value is read
 * fresh on each call from global singletons: the blockchain, the blockchain processor, the network
 * parameters, the property service and the peer registry. The class keeps no state of its own.
 * Each known peer becomes one object in the all_peers array. The discovery section depends both on
 * a property and on whether the request came from the local machine.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.GHOSTDBManager;
import anne.altdata.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;
import anne.http.APITag;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;
import anne.utils.TheMother;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.props.PropertyService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler registered under the DEBUG and UTILS API tags; the response object is built from scratch
 * on every request.
 */
public final class Debug_Xpeeringinfo_public extends APIServlet.JsonRequestHandler {

	public Debug_Xpeeringinfo_public() {
		super(new APITag[]{APITag.DEBUG, APITag.UTILS});
	}
		
  /**
   * Fills one JsonObject in a fixed order and returns it; a ParameterException is declared but
   * nothing here reads request parameters.
   */
  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
    JsonObject jsonResp = new JsonObject();
    
    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
    // Height is read once and reused for the moonth value near the end, so both fields refer to
    // the same height even if a block arrives mid-request.
    int h = ANNE.getBlockchain().getHeight();
    jsonResp.addProperty("height", h);
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
  	
  	//node info
  	Long annode_time = System.currentTimeMillis();
  	String pubKey = NetworkParametersAnneBase.getInstance().getNodePubKey();
  	String node_nid = ANNE.annode_nidlongstr;
  	
  	jsonResp.addProperty("annode_time", annode_time);
  	jsonResp.addProperty("annode_pubKey", pubKey);
		jsonResp.addProperty("annode_nid",node_nid);

		jsonResp.addProperty("annode_onion", Peers.getMyOnion());
		//NODE_NAME

		jsonResp.addProperty("annode_name", npab.getAnnodeName());

		jsonResp.addProperty("annode_mode", ANNE.getBlockchainProcessor().getANNODEMODEName());

		jsonResp.addProperty("last_blockid", ANNE.getBlockchain().getLastBlock().getStringId());
		
		jsonResp.add("GHOSTNET", GHOSTDBManager.getGHOSTNET_config_JO());
		
	 	// Seconds since the last block, as computed by the blockchain processor.
	 	jsonResp.addProperty("sslb", BPI.secsSinceLastBlock());
		
  	
  	String node_uri = npab.getNodeURI();
  	PropertyService ps = ANNE.getPropertyService();
  	jsonResp.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
  	
  	String node_uri_used = "";
  	// Nothing in this method changes it, so the localhost key always reports false.
  	Boolean localhost = false;
  		jsonResp.addProperty("annode_uri", node_uri);
  		node_uri_used = node_uri;
  	jsonResp.addProperty("localhost", localhost);
  	String nodeUri_declared = ps.getString(Props.NODE_URI);
  	jsonResp.addProperty("annode_uri_declared", nodeUri_declared);
  	
  	
  	// When the two strings differ the declared value is written; when they match, node_uri_used
  	// equals it, so the key carries the NODE_URI property value either way.
  	if (!node_uri_used.equals(nodeUri_declared)) {
  		jsonResp.addProperty("external_link_maker_uri", nodeUri_declared);
  	} else {
  		jsonResp.addProperty("external_link_maker_uri", node_uri_used);
  	}
  	
  	// Both branches write the property's boolean unchanged.
  	if (!ps.getBoolean(Props.ANNE_CALLS_LINKS)) {
  		jsonResp.addProperty("ANNE_CALLS_LINKS", false);
  	} else {
  		jsonResp.addProperty("ANNE_CALLS_LINKS", true);
  	}
  	
  	//STUN
  	int stun_port = ps.getInt(Props.STUN_PORT);
  	jsonResp.addProperty("stun_port", stun_port);
  	
  	Boolean bSTUN_SERVLET = ps.getBoolean(Props.STUN_SERVLET);
  	// The two branches differ only in SELF_STUN_SERVLET; domain and local-only flag are written
  	// the same way in both.
  	if (!bSTUN_SERVLET) {
  		jsonResp.addProperty("SELF_STUN_SERVLET", false);
  		jsonResp.addProperty("STUN_DOMAIN", ps.getString(Props.STUN_DOMAIN));
  		jsonResp.addProperty("STUN_LOCAL_ONLY", ps.getBoolean(Props.STUN_LOCAL_ONLY));
  		
  	} else {
  		jsonResp.addProperty("SELF_STUN_SERVLET", true);
  		jsonResp.addProperty("STUN_DOMAIN", ps.getString(Props.STUN_DOMAIN));
  		jsonResp.addProperty("STUN_LOCAL_ONLY", ps.getBoolean(Props.STUN_LOCAL_ONLY));
  	}

  	
  	//ChainData websockets
  	if (BPI.bWEBSOCKETS_ON) {
	  	JsonObject wscd = new JsonObject();
	  	wscd.addProperty("status", "on");
	    // When websockets are on, the processor adds its own debug fields into wscd before the
	    // session count is appended; when off, only status is sent.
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

  	
    // One object per peer from the registry, built in registry order.
    JsonArray peersA = new JsonArray();
    for (Peer peer : Peers.getAllPeers()) {
      // Assumes every registered Peer is a PeerImpl; any other type throws ClassCastException and
      // the whole request fails.
      PeerImpl peer_imp = (PeerImpl)peer;
      JsonObject po = new JsonObject();
      po.addProperty("peer_addr", peer_imp.getPeerOnionBase());
      po.addProperty("nickname", peer_imp.getNick());
      po.addProperty("nidlongstr",peer_imp.getAnnodeNidString());
      
      // The pubkey key is always present, as hex when bytes are known and as an empty string
      // otherwise.
      if (peer_imp.getPubKeyBytes() != null) {
      	String stpk = Conversions.bytesToHex(peer_imp.getPubKeyBytes());
    	po.addProperty("pubkey", stpk);
      } else {
      	po.addProperty("pubkey", "");  
      }
      
      
      po.addProperty("annode_mode", BPI.getANNODEMODEName(peer_imp.getAnnodeMode())); 
      po.addProperty("inbound_state", peer_imp.getInState().toString());
      // Update ages are sent as text with a unit suffix appended, not as numbers.
      po.addProperty("inbound_lastUpdate", peer_imp.getLastInUpdated() + "secs ago");
      po.addProperty("outbound_state", peer_imp.getOutState().toString());
      po.addProperty("outbound_lastUpdate", peer_imp.getLastOutUpdated() + " secs ago" );
      int theirH = peer_imp.getLastKnownHeight();
      po.addProperty("blockchainHeight", theirH);
      po.addProperty("blacklisted",peer_imp.isBlacklisted());
      po.addProperty("sleeping",peer_imp.isSleeping());
      peersA.add(po);

    }
    jsonResp.add("all_peers", peersA);



    
    Boolean bANNODE_DISCOVERY_ONLY_PEERS = ps.getBoolean(Props.ANNODE_DSCVRY_PEERS_ONLY);
    // With discovery-only peers enabled, just the flag is reported and no discovery object is
    // built.
    if (bANNODE_DISCOVERY_ONLY_PEERS) {
    	jsonResp.addProperty("node.annode_discovery_peers_only", true);
    } else {
    	
    	// local requests get the full discovery audit
    	Boolean bFULL_AUDIT = false;
    	// Only requests that LOCALHOSTONLY recognises as local ask the discovery component for the
    	// full audit; all others pass false.
    	if (LOCALHOSTONLY.isLocalRequest(req)) {
    		bFULL_AUDIT = true;
    	}
    	AnnodeDiscovery ADISCOVERY = NetworkParametersAnneBase.getInstance().getAD();
    	JsonObject discoveryJO = ADISCOVERY.getProofsJO(bFULL_AUDIT);
    	
    	jsonResp.addProperty("node.annode_discovery_peers_only", false);
    	jsonResp.add("discovery", discoveryJO);
    }


    int lunarcycle_ish = npab.getMoonth(h);
    jsonResp.addProperty("moonth", lunarcycle_ish);

    int current_multiplier = TheMother.getInstance().getMultiplier();
    jsonResp.addProperty("mining_multiplier", current_multiplier);
    
    int juicer = TheMother.getInstance().getAnneJuicer();
    jsonResp.addProperty("anne_juicer", juicer);
    
    
    return jsonResp;
  }

}
