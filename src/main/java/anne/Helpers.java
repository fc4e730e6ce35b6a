/*
 * Shared helpers for node-to-node messaging and JSON handling. The sendEcom methods encrypt a
 * payload for a peer node's public key, wrap the ciphertext in a hex envelope and send it through
 * that peer. The peer lookups find or build a PeerImpl for a nid, and the home-node methods work
 * out which node hosts an end user: they try the peer table, RemoteUserRegistry, whether this node
 * can ledger the user, the ghost user record and finally nids given in the request JSON. The
 * remaining methods read JSON fields tolerantly and interpret status replies.
 */
package anne;

import anne.crypto.Crypto;
import anne.db.tables.records.NeuronsRecord;
import anne.http.localhost_only.RemoteUserRegistry;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helpers {
    private static final Logger logger = LoggerFactory.getLogger(Helpers.class);

    /**
     * Returns null to mean success. A "status" field decides alone: "good" gives null and any
     * other value is returned as is, e.g. {"status":"fail"} gives "fail". Without status, "error"
     * is returned, then "soft_error", and a null object gives "no return".
     */
    public static String nullIsGood(JsonObject jo) {
		if(jo == null) {
			return "no return";
		}
		String status = "";
		if(jo.has("status")) {
			status = jo.get("status").getAsString();
			if(status.equals("good")) {
				return null;
			}
			// returns fail as the value!
			return status;
		}
		// ecom will have error field when something is missing
		if(jo.has("error")) {
			return jo.get("error").getAsString();
		}
        if(jo.has("soft_error")) {
            return jo.get("soft_error").getAsString();
        }
        
		return null;
	}

    /**
     * Sends through a given home node: the payload is encrypted to the home node's public key and
     * the envelope names the home node's nid as encrypted_for_nid, not targetEndUserNid, which is
     * only logged.
     */
    public static JsonObject sendEcom(PeerImpl peerHomeNode, String ecomtype, Long encryptingUserNid, JsonObject payloadJO, Long targetEndUserNid) {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        logger.info("[ECOM] sendECOM {}, encrypt with node acct {} for nid {}", ecomtype, encryptingUserNid, targetEndUserNid);

        if(peerHomeNode == null) {
            logger.warn("(Helpers.sendEcom) must have peerHomeNode set to non null");
            // Both early failures return a JSON.bad object rather than null, so callers can read a
            // failed result the same way as a peer's reply.
            return JSON.bad("(Helpers.sendEcom) must have peerHomeNode set to non null");
        }

        logger.info("peer {} home node:{}", targetEndUserNid, peerHomeNode.getAnnodeNidString());
        byte[] peerhomeNodeAnnodePubkey = peerHomeNode.getPubKeyBytes();
        if(peerhomeNodeAnnodePubkey == null) {
            logger.warn("(Helpers.sendEcom) can't get remote nid pubkey");
            return JSON.bad("(Helpers.sendEcom) can't get remote nid pubkey");
        }
        logger.info("(Helpers.sendEcom) sending ecom {} to end user {} via peer home node {}", ecomtype, targetEndUserNid, peerHomeNode.getFrenlyOr());

        String encryptingUserNid_longstr = Conversions.getUnsignedString(encryptingUserNid);
        String targetPeerNid = peerHomeNode.getAnnodeNidString();

        // The ecomtype is written into the caller's payloadJO before encryption, so the object
        // passed in is changed and the type travels inside the ciphertext.
        payloadJO.addProperty("ecomtype", ecomtype);

        EncryptedMessage em = npab.encryptJSONObjForNid(encryptingUserNid_longstr, payloadJO, peerhomeNodeAnnodePubkey);

        if(em != null) {
            JsonObject eJO = new JsonObject();
            // The envelope carries ciphertext, nonce and both public keys as hex, plus both nids
            // as unsigned decimal strings, so the receiving node can find the key and decrypt.
            eJO.addProperty("data_string", Convert.toHexString(em.getData()));
            eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            eJO.addProperty("for_pubkey", Convert.toHexString(peerhomeNodeAnnodePubkey));
            eJO.addProperty("from_pubkey", npab.getNodePubKey());

            // encrypted_by_nid and encrypted_for_nid are annode nids!
            eJO.addProperty("encrypted_by_nid", encryptingUserNid_longstr);
            eJO.addProperty("encrypted_for_nid", targetPeerNid);

            return peerHomeNode.sendEcoms(eJO);
        }
        logger.warn("(Helpers.sendEcom) something went wrong with the encryption, no EM object");
        
        return JSON.bad("something went wrong with the encryption, no EM object");
    }

    // assumed we know how to send to peerNode who has targetEndUserNid registered there via ghost DB
    public static JsonObject sendEcom(PeerImpl peer, String ecomtype, Long encryptingUserNid, JsonObject payloadJO) {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        if(peer == null) {
            logger.warn("(Helpers.sendEcom) must have peer set to non null");
            return JSON.bad("(Helpers.sendEcom) must have peer set to non null");
        }

        byte[] targetAnnodePublicKey = peer.getPubKeyBytes();

        String encryptingUserNid_longstr = Conversions.getUnsignedString(encryptingUserNid);
        // Despite its name this holds the peer's own annode nid, and it becomes encrypted_for_nid
        // in the envelope.
        String targetEndUserNid_longstr = Conversions.getUnsignedString(peer.getAnnodeNid());

        EncryptedMessage em = npab.encryptJSONObjForNid(encryptingUserNid_longstr, payloadJO, targetAnnodePublicKey);

        if(em != null) {
            JsonObject eJO = new JsonObject();
            eJO.addProperty("data_string", Convert.toHexString(em.getData()));
            eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            eJO.addProperty("for_pubkey", Convert.toHexString(targetAnnodePublicKey));
            eJO.addProperty("from_pubkey", npab.getNodePubKey());

            // encrypted_by_nid and encrypted_for_nid are annode nids!
            eJO.addProperty("encrypted_by_nid", encryptingUserNid_longstr);
            eJO.addProperty("encrypted_for_nid", targetEndUserNid_longstr);
            logger.info("sending ecom {}", ecomtype);
            return peer.sendEcoms(eJO);
        }
        logger.warn("(Helpers.sendEcom) something went wrong with the encryption");
        return JSON.bad("something went wrong with the encryption.");

    }

    /**
     * Looks up the account stored under the signed form of the nid string; returns null, after
     * logging, when no account exists, otherwise the account's public key.
     */
    public static byte[] getNeuronPublicKey(String nidlongstr) {
        // Get recipient from DB
        Long recipientNid = Conversions.getSignedLong(nidlongstr);
        Account recipientAccount = Account.getAccount(recipientNid);
        
        if (recipientAccount == null) {
            logger.error("Cannot find account for neuron: {}",nidlongstr);
            return null;
        }
        return recipientAccount.getPublicKey();
    }

    /**
     * Returns the string under key when that key is present, otherwise under keyalt, otherwise
     * null; a null key just skips to keyalt.
     */
    public static String getCamelAlt(JsonObject jo, String key, String keyalt) {
        if(jo == null) {
            return null;
        }

        if(key != null && jo.get(key) != null) { 
            return jo.get(key).getAsString();
        } else {
            if(keyalt != null && jo.get(keyalt) != null) {
                return jo.get(keyalt).getAsString();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the peer already known for this nid or a new PeerImpl whose annode_nid is set to the
     * same nid; null and 1 are rejected and give null.
     */
    public static PeerImpl getOrCreateTempPeer(Long remoteNodeNid) {
		if(remoteNodeNid == null || remoteNodeNid.equals(1L)) {
            logger.info("problems!!!");
			return null;
		} else {

			PeerImpl peer = (PeerImpl)Peers.getPeerByNid(remoteNodeNid);
			if(peer == null) {
				Boolean bSELF_PEER = false;
				// This path sets annode_nid directly and does not call init_bynid, unlike the
				// string overload and getOrAddTempPeer.
				peer = new PeerImpl(remoteNodeNid,bSELF_PEER);
                String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
                peer.setNetwork(network);
				peer.annode_nid = remoteNodeNid;
			}

			return peer;
		}
	}

    /**
     * String form: null, empty, "0" and "1" give null. An unknown nid gets a new PeerImpl built
     * from the string and set up by init_bynid with this caller tag.
     */
    public static PeerImpl getOrCreateTempPeer(String nidlongstr) {
		if(nidlongstr == null || nidlongstr.isEmpty() || nidlongstr.equals("0") || nidlongstr.equals("1")) {
			return null;
		} else {

			PeerImpl peer = (PeerImpl)Peers.getPeerByNidLongstr(nidlongstr);
			if(peer == null) {
				PeerImpl tpeer = new PeerImpl(nidlongstr);
                tpeer.init_bynid("(getOrCreateTempPeer)");
                String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
                tpeer.setNetwork(network);
                peer = tpeer;
			}

			return peer;
		}
	}

    /**
     * Finds the peer for the home node of the given user,
     * creating a temporary peer for that home node when needed.
     **/
    public static PeerImpl getOrCreateTempHomeNodePeer_naked(String nidlongstr, String maybe_annode_nidlongstr) {
        logger.info("(getOrCreateTempHomeNodePeer_naked) for nid {}", nidlongstr);

        // The lookup uses the user's own nid, so a peer object already stored for that user is
        // returned as its home node without any further search.
        PeerImpl homeNode = (PeerImpl)Peers.getPeerByNidLongstr(nidlongstr);
        if(homeNode == null) {
            // we have no peer object for this user so create
            // first just look up the remote user registry
            // if thats blank and we know it is on this node then set to self
            String annodeNidLongstr = RemoteUserRegistry.getAnnodeNidForUser(nidlongstr);
            if(annodeNidLongstr == null) {
                // check if the nid is registered on this node first!!
                if(AnnodeDiscovery.getInstance().ledgerable(nidlongstr)) {
                    // thus we are home node for this neuron
                    homeNode = Peers.selfPeer;
                    return homeNode;
                }
            }

            // Fallback order when no peer object exists: registry, then the ghost user record's
            // annode_nid, then the neuron table and the caller's maybe_annode_nidlongstr.
            if(annodeNidLongstr == null) {
                // not found in the remote user registry, so try the user record
                JsonObject userRecord =  ANNE.getGhostM().getUserRecord(nidlongstr);
                if(userRecord == null) {
                    System.out.println("no homeNode, no remote registry, no userRecord, WE CANT CONTACT THEM without peer discovery");
                } else {
                    // The user record must hold an "annode_nid" field; this value then names the
                    // node to contact.
                    annodeNidLongstr = userRecord.get("annode_nid").getAsString();
                }
            }

            if(annodeNidLongstr == null) {
                Long user_nid = Conversions.getSignedLong(nidlongstr);
                NeuronsRecord nr = DBHelper.getNeuron(user_nid);
                // If the neuron record marks this nid as an annode itself, annodeNidLongstr stays
                // null and that null is passed on to the PeerImpl constructor below.
                if(nr != null && nr.getBe().equals(Consts.NID_ID_ANNODE)) {
                    logger.info("this user {} is an annode", nidlongstr);
                } else {

                    // The caller's hint is the last resort; without it no node can be chosen and
                    // null is returned.
                    if(maybe_annode_nidlongstr == null) {
                        logger.warn("cannot ascertain home node to contact this peer {} at.", nidlongstr); 
                        return null;
                    }

                // fall back to the annode nid passed in by the caller
                logger.warn("CANNOT ASCERTAIN HOIME NODE FOR NID {} will use the maybe annode_nid {} passed in", nidlongstr, maybe_annode_nidlongstr);
                    annodeNidLongstr = maybe_annode_nidlongstr;
                }
            }

            try {
                Boolean bSELF_PEER = false;
                PeerImpl tpeer = new PeerImpl(annodeNidLongstr,bSELF_PEER);
                if(tpeer == null) {
                    // couldn't create it or something
                } else {
                    // annode_nid is set before init_bynid runs, and the network name is copied
                    // from the node's own properties so the new peer uses the same network.
                    tpeer.annode_nid = Conversions.getSignedLong(annodeNidLongstr);
                    tpeer.init_bynid("(getOrCreateTempHomeNodePeer_naked)");
                    
                    String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
                    tpeer.setNetwork(network);

                    logger.info("(getOrCreateTempHomeNodePeer_naked) nid: {} annode: {}", nidlongstr, tpeer.getAnnodeNidString());
                    return tpeer;
                }
            } catch (Exception e) {
                 // On an exception the stack trace is printed and the method falls through to
                 // return homeNode, which at that point is null.
                 e.printStackTrace();
            }
        }
        return homeNode;
    }

    /**
     * Same as getOrCreateTempPeer(Long) but with no rejection of special nids, and a new peer
     * always gets init_bynid before its network is set.
     */
    public static PeerImpl getOrAddTempPeer(Long peer_nid) {
		PeerImpl pi = (PeerImpl)Peers.getPeerByNid(peer_nid);
		if(pi != null) {
            return pi;
        }

        Boolean bSELF_PEER = false;
        PeerImpl tpeer = new PeerImpl(peer_nid,bSELF_PEER);
        tpeer.init_bynid("(getOrAddTempPeer)");
        String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
        tpeer.setNetwork(network);

        
        return tpeer;
	}

    // Resolves the annode nid of the end user's home node.
    // Looks nids up in the json first, then routes from the perspective of this annode.
    //  FINAL_END_USER_NIDLONGSTR must be passed in as the user at the far end
    public static Long getRemoteAnnodeNid(JsonObject json, String final_end_user_nidlongstr) {
        String remote_annode_longstr = null;
        Long remoteAnnodeNid = null;

        if(final_end_user_nidlongstr != null) {
            // see if we have it in remotenoderegistry first
           String remoteNidLongstr = RemoteUserRegistry.getAnnodeNidForUser(final_end_user_nidlongstr);
           // On a registry hit the nid is taken from the peer object stored for the end user when
           // that peer has annode_nid set, otherwise from the registry itself.
           if(remoteNidLongstr != null) {
               PeerImpl pi = (PeerImpl)Peers.getPeerByNidLongstr(final_end_user_nidlongstr);
               if(pi != null && pi.annode_nid != null) {
                   remoteAnnodeNid = pi.annode_nid;
                   if(remoteAnnodeNid != null) {
                       return remoteAnnodeNid;
                   }
               }
               remoteAnnodeNid = Conversions.getSignedLong(remoteNidLongstr);
               if(remoteAnnodeNid != null) {
                   return remoteAnnodeNid;
               }
           }
        }

        // The JSON nids are strings turned into signed longs by Conversions.getSignedLong, the
        // same conversion used for nid strings elsewhere in this class.
        remote_annode_longstr = getCamelAlt(json,"remote_annode_nid","annode_nid");
        if(remote_annode_longstr != null) {
            remoteAnnodeNid = Conversions.getSignedLong(remote_annode_longstr);
            if(remoteAnnodeNid != null) {
                return remoteAnnodeNid;
            }
        }

        // if the end user is on this node, we are the home node
        if(AnnodeDiscovery.getInstance().ledgerable(final_end_user_nidlongstr)) {
            remoteAnnodeNid = Peers.selfPeer.getAnnodeNid();
            return remoteAnnodeNid;
        }
        
        JsonObject userRecord =  ANNE.getGhostM().getUserRecord(final_end_user_nidlongstr);
        if(userRecord == null) {
            System.out.println("no homeNode, no remote registry, no userRecord, WE CANT CONTACT THEM without peer discovery");
            return null;
        } else {
            String annodeNidLongstr = userRecord.get("annode_nid").getAsString();
            if(annodeNidLongstr != null) {
                return Conversions.getSignedLong(annodeNidLongstr);
            }
        }

        return remoteAnnodeNid;
    }

    /**
     * Missing or JSON-null values give defaultVal; a string that is not a number also gives
     * defaultVal because only NumberFormatException is caught.
     */
    public static Long getWildJsonLong(JsonObject json, String key, Long defaultVal) {
        // Take not values which are wild, and make them the default values
        JsonElement elem = json.get(key);
        if (elem == null || elem.isJsonNull()) {
            return defaultVal;
        }

        try {
            return elem.getAsLong();
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Reads the field as a string and converts it with Conversions.getSignedLong, so nids sent as
     * unsigned decimal strings arrive as signed longs; missing or null fields give defaultVal.
     */
    public static Long getBASEDJsonANNELong(JsonObject json, String key, Long defaultVal) {
        // Take not values which are wild, and make them the default values
        JsonElement elem = json.get(key);
        if (elem == null || elem.isJsonNull()) {
            return defaultVal;
        }

        try {
            String nidlongstr = elem.getAsString();
            return Conversions.getSignedLong(nidlongstr);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Missing, null or non-numeric values give defaultval, and give null when defaultval is null,
     * so callers must handle a null Integer.
     */
    public static Integer getWildJsonInt(JsonObject json, String key, Integer defaultval)  {
        JsonElement elem = json.get(key);
        if (elem == null || elem.isJsonNull()) {
            if(defaultval != null) {
                return defaultval;
            }
        } else {
            try {
                return elem.getAsInt();
            } catch (NumberFormatException e) {
                if(defaultval != null) {
                    return defaultval;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null for a missing or JSON-null field, and also when getAsString throws
     * UnsupportedOperationException.
     */
    public static String getWildJsonString(JsonObject json, String key) {
        // Take not values which are wild, and make them the default values
        JsonElement elem = json.get(key);
        if (elem == null || elem.isJsonNull()) {
            return null;
        }

        try {
            return elem.getAsString();
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * Missing, null or unreadable values count as false, so the result is never null.
     */
    public static Boolean getWildJsonBoolean(JsonObject json, String key) {
        // Take not values which are wild, and make them the default values
        JsonElement elem = json.get(key);
        if (elem == null || elem.isJsonNull()) {
            return false;
        }

        try {
            return elem.getAsBoolean();
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * Cached pool: threads are created on demand and reused when idle, so background map updates
     * never block the caller.
     */
    private static final ExecutorService cleanupExecutor = Executors.newCachedThreadPool();

    /**
     * The host nid is read on the calling thread, so a missing "host_annode_nid" field throws to
     * the caller; only the ghost map update runs in the background, and its failures are just
     * logged as a warning.
     */
    public static void extractUserMap_fromEcom(JsonObject decrypted, String recipient_nid_longstr) {
        String host_annode_nidlongstr = decrypted.get("host_annode_nid").getAsString();
        Long host_annode_nid = Conversions.getSignedLong(host_annode_nidlongstr);

        cleanupExecutor.execute(() -> {
            try {
                ANNE.getGhostM().addUserMap(recipient_nid_longstr, host_annode_nid);  
            } catch (Exception e) {
                logger.warn("problem with userMap update from GHOST TOKEN sadd");
            }
        });
    }

    public static Boolean validateCoupon(String claim) {
        byte[] stringbytes = Convert.toBytes(claim);
        byte[] newhash = Crypto.sha256().digest(stringbytes);
        String hexhash = Convert.toHexString(newhash);
        if(claim.equals(hexhash)) {
            return true;
        }

        return false; 
    }

    ///
    /// JSON OBJECT UTILS
    ///

    public static boolean stringExistsWithData(JsonObject jo, String key) {
        if(key == null) {
            return false;
        }
        if(jo == null) {
            return false;
        }
        if(jo.get(key) == null) {
            return false;
        }
        if(jo.get(key).isJsonNull()) {
           return false; 
        }
        String test = jo.get(key).getAsString();
        if(test.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the key is present and not JSON null; the value may be any type, even an empty
     * string.
     */
    public static boolean jsonExists(JsonObject jo, String key) {
        if(key == null) {
            return false;
        }
        if(jo == null) {
            return false;
        }
        if(jo.get(key) == null) {
            return false;
        }
        if(jo.get(key).isJsonNull()) {
           return false; 
        }
        return true;
    }

    /**
     * An explicit "remote_annode_nid" in the request wins; if it cannot be read, or is absent, the
     * recipient's home node is searched via getOrCreateTempHomeNodePeer_naked with no hint.
     */
    public static PeerImpl bestHomeNode(JsonObject jsonFull, String recipientNidLongstr) {

        Long remote_annode_nid = null;
        if(Helpers.jsonExists(jsonFull,"remote_annode_nid")) {
            remote_annode_nid = Helpers.getBASEDJsonANNELong(jsonFull,"remote_annode_nid",null);
            if(remote_annode_nid != null) {
                return Helpers.getOrCreateTempPeer(remote_annode_nid);
            } else {
                // didn't work so still try to find home node
                return Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr,null);
            }
        } else {
            // With no remote_annode_nid and no recipient nid there is nothing to search, so a
            // warning is logged and null returned.
            if(recipientNidLongstr != null) {
                return Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr,null);
            } else {
                logger.warn("NO HOME NODE FOUND FOR END-USER {}", recipientNidLongstr);
                return null;
            }
        }
            
        
    }

    ///
    /// RESPONSE UTILS
    ///

    public static boolean statusGoodOrSuccess(JsonObject result) {
        if(result == null) {
            return false;
        }
        if(jsonExists(result,"status")) {
            String status = result.get("status").getAsString();
            if(status.equals("good")) {
                return true;
            } else {
                if(status.equals("bad")) {
                    return false;
                }
            }
        }
        if(jsonExists(result,"success")) {
            if(result.get("success").getAsBoolean()) {
                return true;
            }
        }

        return false;
    }

}
