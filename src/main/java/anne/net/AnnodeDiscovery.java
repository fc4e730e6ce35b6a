/*
 * Keeps in memory the user nids that treat this annode as their discovery home, each with a hex
 * signature proof, the home annode it is tied to, the nids whose seeds this node holds, and the
 * nids marked dehomed. Proofs come in through addSigProof from four paths: startup reload of ghost
 * relons, self-signing for held seeds, web registration and discovery answers. The first proof
 * stored for a nid is kept, and most paths also upsert a ghost usermap row so the tie survives a
 * restart. handleDiscovery parses a discovery payload and maps the AD_RESULT it gets back to a
 * handler status. hasNid answers for nids with a proof here by encrypting a result for the asking
 * annode and sending it back as ecoms. The constructor publishes the instance that getInstance
 * returns.
 */
package anne.net;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.GHOSTNET.PendingGhostCmds;
import anne.Helpers;
import anne.altdata.AltDataHandler;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;
import anne.utils.NeuronHelper;

import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnodeDiscovery 
{

 /**
  * Outcome of a local discovery lookup: FOUND stops the search, NOT_FOUND lets the caller keep
  * looking on the network, INVALID means a needed account was missing.
  */
 public static enum AD_RESULT
 {
  FOUND
  ,NOT_FOUND
  ,INVALID
 }

 /**
  * Set by the most recent constructor call; getInstance returns null until one has run.
  */
 private static AnnodeDiscovery INSTANCE;
 public static  AnnodeDiscovery getInstance()
 {
  return INSTANCE;
 }
 /**
  * When true, hasNid only replies to annodes already present in Peers and never adds a temporary
  * peer.
  */
 private Boolean bPeersOnly = false;
 private  HashMap<String,String> _discovered_node_ties = new HashMap<String,String>();//records home node for discovered nid{user_nidlongstr, annode_nidlongstr}
 public AnnodeDiscovery(Boolean bPEERS_ONLY)
 {
  bPeersOnly = bPEERS_ONLY;
  INSTANCE = this;
 }
 /**
  * Plain list, so a nid can appear more than once; dehomed() only checks membership, and
  * addNewFromWeb removes every copy.
  */
 private ArrayList<String> dehomed_nids = new ArrayList<String>();
 /**
  * A pair is ledgerable when either nid holds a discovery proof on this node.
  */
 public Boolean ledgerable(String nid1longstr,String nid2longstr)
 {
  if(_this_nodes_discovery_proofs.containsKey(nid1longstr)){return true;}
  if(_this_nodes_discovery_proofs.containsKey(nid2longstr)){return true;}
  return false;
 }
 public Boolean ledgerable(String nid1longstr)
 {
  if(_this_nodes_discovery_proofs.containsKey(nid1longstr)){return true;}
  return false;
 }
 private static final Logger logger = LoggerFactory.getLogger(AnnodeDiscovery.class);
 /**
  * Filled by addNidLongstr without a duplicate check; ensureUserMapRecords upserts once per entry.
  */
 private ArrayList<String> _this_nodes_nids_we_have_seeds_for = new  ArrayList<String>();
 private HashMap<String,String> _this_nodes_discovery_proofs = new HashMap<String,String>();//user nid -> hex signature proof that this node is its home
 /**
  * Only undoes a home tied to the given annode. Order: drop the proof, delete the usermap row,
  * delete the discovery_home relon, then write a dehome relon. The entry in _discovered_node_ties
  * is left in place, so getLocalHostOnlyJO still lists the nid. The nid joins dehomed_nids only if
  * the dehome relon was written.
  */
 public void removeHomeNodeFromThisAnnode(final String user_nid_longstr,final String annode_nidlongstr)
 {
  //now remove sig proof from ram-memory, so others will see the nid is dehomed
  final String audit = _this_nodes_discovery_proofs.get(user_nid_longstr);
  if(audit == null)
  {
   logger.warn("no nid to delete from discovery proofs, we should not have gotten this far!");
   return;
  }
  else if(!annode_nidlongstr.equals(_discovered_node_ties.get(user_nid_longstr)))
  {
   logger.warn("this is the wrong annode!  If deleting an entry for record of other node, dont use this function!");
   return;
  }                             
  //the nid is kept in _this_nodes_nids_we_have_seeds_for
  _this_nodes_discovery_proofs.remove(user_nid_longstr);
  GHOSTDBManager gdb = ANNE.getGhostM();
     try
     {
      gdb.deleteUsermap(user_nid_longstr, annode_nidlongstr);
     }
     catch(SQLException e)
     {
      e.printStackTrace();
     }
    
   //remove the discovery home ghost relon
   Long emu_txid = Conversions.getSeededLongFromString(user_nid_longstr+"discovery_home");
   LOCALRELONHELPER.deleteRelon(emu_txid);
   //ghost relon record on THIS annode, marking the nid as dehomed
   Long user_nid = Conversions.getSignedLong(user_nid_longstr);
   Long emu_txid2 = Conversions.getSeededLongFromString(user_nid_longstr+"dehome");
   RelonsThisAnnodeOnlyRecord ghost_rel = LOCALRELONHELPER.addLocalRelon(Consts.NID_IDENTITY, (byte)1, emu_txid2,user_nid, (byte)0, Consts2.NID_DEHOMED, (byte)1, ANNE.annode_nid);
   if(ghost_rel != null)
   {
    dehomed_nids.add(user_nid_longstr);
   }
   else
   {
    logger.warn("prlblem with dehome ghost rel");
   }
 }
 /**
  * Lists every stored proof. With bFULL_AUDIT it also adds the signed message text and account
  * checks for each nid. The signature itself is not checked here; that is left to the client.
  */
 public  JsonObject getProofsJO(Boolean bFULL_AUDIT)
 {
  JsonObject proofs = new JsonObject();
  JsonArray users = new  JsonArray();
  for (Map.Entry<String,String> entry : _this_nodes_discovery_proofs.entrySet()) 
  {
    String key = entry.getKey();
    String value = entry.getValue();
    JsonObject innerjo = new  JsonObject();
    innerjo.addProperty("annode_nid",ANNE.annode_nidlongstr);
    innerjo.addProperty("user_nid",key);
    innerjo.addProperty("proof",value);//nid client "Generates" proof, so they actually have "control" of the keys...
    // The object is added to the array before the audit fields are set; Gson stores the reference,
    // so the later properties still show up in the output.
    users.add(innerjo);
    if(bFULL_AUDIT)
    {
     innerjo.addProperty("proof_pat",ANNE.annode_nidlongstr + " controls me thus I " + key + " sign");
     //audit on, add account record info for NID!!!!!
     Long keylong = Conversions.getSignedLong(key);
     Account nidacct = Account.getAccount(keylong);
     if(nidacct == null)
     {
      innerjo.addProperty("nid_account_valid",false);
      innerjo.addProperty("pubkey_valid",false);
      innerjo.addProperty("valid_identity",false);
      innerjo.addProperty("signature_valid","n/a");
      // With no account there is no pubkey or identity to check, so the remaining audit fields for
      // this user are skipped.
      continue;
     }
     byte[] pubkey = nidacct.getPublicKey();
     // The pubkey field is left out entirely when the account holds only zero bytes.
     if(nidacct.hasNonZeroPubKeyBytes())
     {
      innerjo.addProperty("pubkey",Convert.toHexString(pubkey));
     }               
     Boolean valid_identity = DBHelper.isAnneIdentity(keylong);
     innerjo.addProperty("valid_identity",valid_identity);
     innerjo.addProperty("signature_valid","you must VET this client-side!!!");
    }
  }
  proofs.addProperty("total_users",users.size());
  proofs.add("users", users);
  return proofs;
 }
 /**
  * Writes a usermap row tying each held-seed nid to this annode at the current height, logging SQL
  * failures and carrying on with the next nid.
  */
 public void  ensureUserMapRecords()
 {
  int lastblock = ANNE.getHeight();
  for(final String userNidLongStr : _this_nodes_nids_we_have_seeds_for) 
  {
   try 
   {
    ANNE.getGhostM().upsertUsermap(userNidLongStr, ANNE.annode_nidlongstr, lastblock);
   } 
   catch (SQLException e) 
   {
    e.printStackTrace();
   }
  }
 }
 /**
  * The first proof for a nid wins. Later calls, even with a different annode, change neither the
  * proof nor the tie, so replacing a home means removing the proof first.
  */
 public void  addSigProof(String user_nidlongstr,String sig,String annodelongstr)
 {
  if(_this_nodes_discovery_proofs.get(user_nidlongstr) != null)
  {
   return;//dont auto reset, an existing proof is kept as immutable
  }
        
  Boolean bVETTED = true;//signature is vetted by the caller
  if(bVETTED)
  {
   _this_nodes_discovery_proofs.put(user_nidlongstr,sig); 
   _discovered_node_ties.put(user_nidlongstr,annodelongstr);
  }
 }

 /**
  * Self-signs a home proof for every seed nid that has none yet, skipping this annode's own nid.
  * Only the map keys are used. It returns the number signed, so it is 0 when all seeds already
  * have proofs.
  */
 public int  addMissingSigProofs(Map<String,String> annode_seeds)
 {
  NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
  String selfNidstr = ANNE.annode_nidlongstr;
  int added = 0;
  for (Map.Entry<String,String> entry : annode_seeds.entrySet()) 
  {
   final String key = entry.getKey();
   if(key.equals(selfNidstr))
   {
    continue;
   }
   if(_this_nodes_discovery_proofs.get(key) != null)
   {
    continue;
   }
   // Same message pattern that vetDiscoveryHomeSignature checks. For annode "123" and user "456"
   // it reads "123 controls me thus I 456 sign".
   String msgToSign = ANNE.annode_nidlongstr+ " controls me thus I " + key + " sign";
   String sigproof = npab.signForNid(msgToSign,key);
   addSigProof(key,sigproof,ANNE.annode_nidlongstr);//inits the "immutable" save of the properly self sent...
   logger.info("(DISCOVERY) signed in ram (missing from mem) sig proof of msg:"+ msgToSign);
   added++;
  }
  return added;
 }
    
 /**
  * Built from _discovered_node_ties rather than from the proofs, so it can include nids whose
  * proof was removed. The pubkey is an empty string when no account is found.
  */
 public JsonArray  getLocalHostOnlyJO()
 {
  JsonArray ja = new JsonArray();
  for (Map.Entry<String,String> entry : _discovered_node_ties.entrySet()) //records home node for discovered nid{user_nidlongstr, annode_nidlongstr}
  {
   JsonObject jo = new JsonObject();
   jo.addProperty("nid",entry.getKey());
   jo.addProperty("annode_nid",entry.getValue());
   //now add pubkey, get account record...
   final Account account = Account.getAccount(Conversions.getSignedLong(entry.getKey()));
   if(account == null)
   {
    jo.addProperty("pubkey","");
   }
   else
   {
    byte[] pubkey = account.getPublicKey();
    jo.addProperty("pubkey",Conversions.bytesToHex(pubkey));
   }
   ja.add(jo);
  }       
  return ja;
 }

 /**
  * Linear search of the held-seed list.
  */
 public Boolean nidOnThisNode_weControlKeysFor(String nidlongstr)
 {
  if(_this_nodes_nids_we_have_seeds_for.indexOf(nidlongstr) != -1)
  {
   return true;
  }
  return false;
 }

 public void addNidLongstr(String nidlongstr)
 {
  _this_nodes_nids_we_have_seeds_for.add(nidlongstr);
 }

 /**
  * This annode's own nid counts as discoverable even without a stored proof.
  */
 public Boolean isDiscoverable(String nidlongstr)
 {      
  if(nidlongstr.equals(ANNE.annode_nidlongstr))
  {
   return true;
  }   
  if(_this_nodes_discovery_proofs.get(nidlongstr) != null)
  {
   return true;
  }
  return false;
 }
 
 public Boolean dehomed(String nidlongstr)
 {
  if(dehomed_nids.contains(nidlongstr))
  {
   return true;
  }
  return false;
 }

 /**
  * Answers only for nids with a stored proof. It needs accounts for both the originating annode,
  * whose public key encrypts the reply, and the nid being discovered, whose public key goes into
  * the result. The reply goes straight to the originating annode's peer, not through the relay
  * chain.
  */
 public AD_RESULT hasNid(String adid,Long nid_to_discover,Long nid_that_is_actually_asking,Long nid_of_annode)
 {
  NetworkParametersAnneBase npab =  NetworkParametersAnneBase.getInstance();
  String nidlongstr  = Conversions.getUnsignedString(nid_to_discover);
  PeerImpl original_asking_NODE = null;
  //nid sig proofs on this node
  if(_this_nodes_discovery_proofs.get(nidlongstr) != null)
  { 
   String nid_that_is_actually_asking_longstr  = Conversions.getUnsignedString(nid_that_is_actually_asking);//the nid asking can differ from original nid asking if there has been satellite relay...
   String actual_home_annode = _discovered_node_ties.get(nidlongstr);
   //get original asking peer
   if(bPeersOnly)
   {
    original_asking_NODE = (PeerImpl)Peers.getPeerByNid(nid_of_annode);
    if(original_asking_NODE == null)
    {
     logger.info("(rejected, peers only) peer discovery request for nid " + nid_to_discover + " from annode " + nid_of_annode + " asked by " + nid_that_is_actually_asking );
     // FOUND is returned without sending anything, so the caller stops searching even though no
     // reply was sent.
     return AD_RESULT.FOUND;
    }
   }
   else
   {
    // Outside peers-only mode the originating annode is reached through an existing or newly added
    // temporary peer.
    original_asking_NODE =  Helpers.getOrAddTempPeer(nid_of_annode);
   }       
   Account originating_annode_acct = Account.getAccount(nid_of_annode);
   if(originating_annode_acct == null)
   {
    logger.info("missing originating_annode_acct in hasNid AnnodeDiscovery.");
    return AD_RESULT.INVALID;
   }
   Account nid_to_discover_acct = Account.getAccount(nid_to_discover);
   if(nid_to_discover_acct == null)
   {
    logger.info("missing nid_to_discover_acct in hasNid AnnodeDiscovery.");
    return AD_RESULT.INVALID;
   }       
   String sigproof = _this_nodes_discovery_proofs.get(nidlongstr);       
  
   JsonObject resultJO = new JsonObject();
  
   resultJO.addProperty("ecomtype","DSCVRY");
   resultJO.addProperty("DSCVRY",nidlongstr);
   resultJO.addProperty("DSCVRY_pubkey",Convert.toHexString(nid_to_discover_acct.getPublicKey()));
   // The home annode comes from the recorded tie, which can be another annode when the proof
   // arrived as a discovery answer.
   resultJO.addProperty("annode_nid",actual_home_annode);
   resultJO.addProperty("sighex_proof", sigproof);
   resultJO.addProperty("user_nid",nid_that_is_actually_asking_longstr);
   resultJO.addProperty("adid",adid);
   //if this nid has NO AVATAR, avatar_nid is sent empty
   Long avatar_nid = NeuronHelper.getBestAvatar(nid_to_discover);
   if(avatar_nid != null)
   {       
    resultJO.addProperty("avatar_nid", Conversions.getUnsignedString(avatar_nid.longValue())); 
   }
   else
   {
    resultJO.addProperty("avatar_nid", ""); 
   }

   logger.info("SEND DISCOVERY RESULT DIRECTLY BACK TO REQUESTING NODE {}",original_asking_NODE.getFrenlyOr());
   //encrypt the result for the originating annode
   final EncryptedMessage em =  npab.encryptJSONObjForNid(ANNE.annode_nidlongstr,resultJO,originating_annode_acct.getPublicKey());
   // If encryption yields null, nothing is sent, but the method still returns FOUND below.
   if(em != null)
   {
    //once content is encrypted, send it as ecoms data
    JsonObject eJO = new JsonObject();
    eJO.addProperty("data_string", Convert.toHexString(em.getData()));
    eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
    eJO.addProperty("for_pubkey", Convert.toHexString(originating_annode_acct.getPublicKey()));
    eJO.addProperty("from_pubkey", npab.getNodePubKey());
    eJO.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
    eJO.addProperty("encrypted_for_nid",Conversions.getUnsignedString(nid_of_annode.longValue()));
    PeerImpl pi = original_asking_NODE;
    pi.sendEcoms(eJO);
   }
   return AD_RESULT.FOUND;
  } //end nid check
  logger.info("(answer is NOT_FOUND) peer discovery request for nid " + nid_to_discover + " asked by " +  nid_that_is_actually_asking );           
  return AD_RESULT.NOT_FOUND;//keep going, try net...
 }//end hasNid

 /**
  * The message uses Long string concatenation, so the ids are signed decimals, unlike the unsigned
  * strings in the home-proof message. Asker 456 on node 123 gives "456_ADSCVRY_123".
  */
 public Boolean  validateProofSig(String esig,Long signer_nid,Long original_asker_nid,Long original_asker_node)
 {
  NetworkParametersAnneBase npab =  NetworkParametersAnneBase.getInstance();
  //message is built from the original nid asking and the original annode that asked
  String msg = original_asker_nid + "_ADSCVRY_" + original_asker_node;
  return npab.verifyForNid(esig, msg, signer_nid); 
 }

 /**
  * Run at startup to rebuild state from local ghost relons. Home relons become proofs tied to this
  * annode and get usermap upserts. Recent dehome relons refill dehomed_nids.
  */
 public void loadHomesFromGhostRelons()
 {
  int sig_proofs_added = 0;
  // get all ghost relons from local this-node DB that mark us as a HOME node...
  final Collection<RelonsThisAnnodeOnlyRecord> homes = LOCALRELONHELPER.getAllWithReln(GHOSTDBManager.NID_ANNODE_HOME);
  String homenidlongstr = ANNE.annode_nidlongstr;
  System.out.println("process "+ homes.size() + " known HOME RELONS from local ghost relon storage.");
  for(final RelonsThisAnnodeOnlyRecord rel : homes)
  {
   if(rel == null)
   {
    System.out.println("how is rel null here?????");
    continue;
   }
   // Type 8 is the to-type addNewFromWeb uses when it stores the signature string, so only those
   // records carry a proof in getToS.
   if(rel.getToType() != Integer.valueOf(8).byteValue())
   {
    continue;//not signature, bad ghost data
   }
   final Long user_nid = rel.getFromNid();
   String user_nidlongstr = Conversions.getUnsignedString(user_nid);
   final String signature = rel.getToS();
   addSigProof(user_nidlongstr,signature,homenidlongstr);
   try
   {
    ANNE.getGhostM().upsertUsermap(user_nidlongstr, homenidlongstr, ANNE.getHeight());
   } 
   catch (SQLException e) 
   {
    e.printStackTrace();
   }
   // Counts every type-8 record, including ones whose nid already had a proof and was left
   // unchanged.
   sig_proofs_added++;        
  } //end for
  logger.info("added {} sig proofs to RAM from ghost relons",sig_proofs_added);
  //also, handle dehome!  read dehome records and add to dehome ram area...
  //only read records with last 2000 blocks
  int height = ANNE.getHeight() - 2000;
  final Collection<RelonsThisAnnodeOnlyRecord> dehomed = LOCALRELONHELPER.getAllWithReln(Consts2.NID_DEHOMED,height);
  for(final RelonsThisAnnodeOnlyRecord rel: dehomed)
  {
   String dehomed_nidlonstr = Conversions.getUnsignedString(rel.getFromNid());
   dehomed_nids.add(dehomed_nidlonstr);
  }
 }


 /**
  * Registers this annode as a user's discovery home. Checks run in order: user_nid, annode_nid,
  * which must be this node, pubkey, signature, then a ghost tab when a fee is configured. After
  * the signature passes, it stores the proof, clears any dehome, writes the home relon and usermap
  * row, and, when the fee is above zero, records the fee debit.
  */
 public JsonElement addNewFromWeb(JsonObject json)
 {
  if(json.get("user_nid") == null)
  {
   logger.warn("(addNewFromWeb)  bad, no user_nid");
   return JSON.bad("(addNewFromWeb) must include user_nid");
  }
  String user_nidlonstr = json.get("user_nid").getAsString();
  if(json.get("annode_nid") == null)
  {
   logger.warn("(addNewFromWeb)  bad, no annode_nid");
   return JSON.bad("(addNewFromWeb) must include annode_nid");
  }
  String annode_nidlonstr = json.get("annode_nid").getAsString();                      
  if(!annode_nidlonstr.equals(ANNE.annode_nidlongstr))
  {
   logger.warn("(addNewFromWeb)  bad, annode_nid {} must be THIS annode!",annode_nidlonstr);
   return JSON.bad("(addNewFromWeb) must be registering on THIS annode " + annode_nidlonstr + ", no other!");
  }              
  if(json.get("pubkey") == null)
  {
   logger.warn("(addNewFromWeb)  bad, no pubkey");
   return JSON.bad("(addNewFromWeb) must include pubkey");
  }
  String pubkey = json.get("pubkey").getAsString();                                               
  if(json.get("signature") == null)
  {
   logger.warn("(addNewFromWeb)  bad, no signature");
   return JSON.bad("(addNewFromWeb) must include signature");
  }
  String signature = json.get("signature").getAsString();
  int fee_annies = ANNE.getPropertyService().getInt(Props.DISCOVERY_HOME_FEE_ANNIES);
  Long ghost_tab_account_nid = null;
  // A fee of zero or less skips the ghost tab requirement and the ledger debit.
  if(fee_annies > 0)
  {
   try
   {
    ghost_tab_account_nid = ANNE.getGhostM().getGhostTabAccountBetweenUserAndAnnode(user_nidlonstr,annode_nidlonstr);
    if(ghost_tab_account_nid == null)
    {
     logger.warn("(addNewFromWeb) must first establish a GHOST TAB with this annode");
     return JSON.bad("(addNewFromWeb) must first establish a GHOST TAB with this annode, to pay DISCOVERY HOME FEE");
    }                            
   }
   catch(SQLException e)
   {
    e.printStackTrace();
    return JSON.bad("(addNewFromWeb) could not look up GHOST TAB with this annode");
   }
  }     
  
  //the user provided pubkey is used when the signer has no account on this node
  Boolean sig_is_valid = vetDiscoveryHomeSignature(signature, user_nidlonstr, annode_nidlonstr, pubkey);
  if(sig_is_valid)
  {
   //use helper, add in memory and upsert
   addAnswer(user_nidlonstr,annode_nidlonstr,signature);

   Long user_nid = Conversions.getSignedLong(user_nidlonstr);
   //if we had dehomed, remove the dehome relon
   Long emu_txid2 = Conversions.getSeededLongFromString(user_nidlonstr+"dehome");
   LOCALRELONHELPER.deleteRelon(emu_txid2);
   dehomed_nids.removeIf(user_nidlonstr::equals);
   //ghost relon record on THIS annode, of ledger that our node home  will become discoverable
   Long emu_txid = Conversions.getSeededLongFromString(user_nidlonstr+"discovery_home");
   // Stored with to-type 8 and the signature as its string payload, which is exactly what
   // loadHomesFromGhostRelons reads back at startup.
   RelonsThisAnnodeOnlyRecord ghost_rel = LOCALRELONHELPER.addLocalRelon(Consts.NID_IDENTITY, (byte)1, emu_txid,user_nid, (byte)0, GHOSTDBManager.NID_ANNODE_HOME, (byte)8, signature);
   if(ghost_rel == null)
   {
    logger.warn("no ghost rel returned from insert of txid {}",emu_txid);
   }                   
   try
   {
    ANNE.getGhostM().upsertUsermap(user_nidlonstr, annode_nidlonstr, ANNE.getHeight());
   }
   catch(SQLException e)
   {
    e.printStackTrace();
   }
   if(fee_annies > 0)
   {        
    // create ghost ledger entry for our DISCOVERY HOME fee
    Long ghost_txid =GHOSTDBManager.____GEN_RANDOM_GHOST_TXID____();
    Long this_annode_nid = Conversions.getSignedLong(annode_nidlonstr);
    try
    {
     PendingGhostCmds PGCs = null;
     //fee goes to this node...
     String user_nidlongstr = Conversions.getUnsignedString(user_nid);
     // Pending cluster commands are only collected for syncable ledgers, and they are sent only if
     // the insert queued any.
     if(GHOST_CLUSTER.isSyncableLedger(user_nidlongstr))
     {
      PGCs = new PendingGhostCmds();
     }                        
     // Debits the fee from the user's ghost tab account to this annode and attaches the
     // registration signature as bytes.
     ANNE.getGhostM().insertGhostSyncableTx(ghost_txid,ghost_tab_account_nid,  user_nid, GHOSTDBManager.NID_GHOST_DEBIT, this_annode_nid, fee_annies, ANNE.getHeight(), Conversions.hexToBytes(signature), null,      Consts2.NID_SET_DISCOVERABLE,    false,           PGCs);
     if(PGCs != null && PGCs.hasPendings(null))
     {
      GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER",PGCs.pending_ghost_cmds,PGCs.skip_this_node_nidlongstr);           
     }
     JsonObject ret = JSON.good("SIGNATURE VALIDATED.  Welcome to your new discoverable HOME!");
     ret.addProperty("ghost_txid", ghost_txid);
     ret.addProperty("success", true);
     ret.addProperty("status", "good");
     return ret;
    }
    catch(SQLException e)
    {
     // Registration has already been stored at this point, so the reply stays good but has no
     // ghost_txid.
     return JSON.good("SIGNATURE VALIDATED but problem with ghost ledger entry.");   
    }                        
   }
   else
   {  
    JsonObject ret = JSON.good("SIGNATURE VALIDATED.  Welcome to your new discoverable HOME!");      
    ret.addProperty("success", true);
    ret.addProperty("status", "good");
    return ret;
   }                       
  }                                                                                                      
  return JSON.bad("(addNewFromWeb) signature was bad!");     
 }

 /**
  * When the signer has no account in memory, the signature is checked against the supplied pubkey,
  * and that pubkey must hash to the signer's nid. If this fails, or the account exists, the result
  * comes from verifyForNid, and the supplied pubkey is not used.
  */
 public Boolean vetDiscoveryHomeSignature(String SIG,String signer_nidlongstr,String home_node_nidlonstr,String user_provided_pubkey)
 {
  // signer of the string controls self host
  Long signer_nid  = Conversions.getSignedLong(signer_nidlongstr);
  NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
  String message_to_verify = home_node_nidlonstr + " controls me thus I " + signer_nidlongstr +  " sign";
  if(Account.getAccount(signer_nid) == null)
  {
   // no account in node ram, verify against the user provided pubkey, which must give the signer nid
   Boolean good = npab.verifyForNid_withManualPub(SIG, message_to_verify, signer_nid,user_provided_pubkey);
   if(good && signer_nid.equals(Account.getId(Conversions.hexToBytes(user_provided_pubkey))))
   {
    return true;
   }
  }
  //return verification helper result
  return npab.verifyForNid(SIG, message_to_verify, signer_nid);
 }

 /**
  * Stores a proof tied to the annode that gave the answer; an existing proof is kept, but the
  * usermap row is still upserted at the current height.
  */
 public void  addAnswer(String DSCVRY_nidlongstr,String annode_nidlongstr,String sighex_proof)
 {
  NetworkParametersAnneBase.getInstance().otherLog("got PEER DISCOVERY answer nid:" + DSCVRY_nidlongstr + " via annode:"+annode_nidlongstr);
  addSigProof(DSCVRY_nidlongstr,sighex_proof,annode_nidlongstr);
  // keep in ghost sql so it survives reboot
  try
  {
   ANNE.getGhostM().upsertUsermap(DSCVRY_nidlongstr, annode_nidlongstr, ANNE.getHeight());
  }
  catch (SQLException e)
  {
   logger.warn("ERROR UPDATING upsertUsermap with discovery nid {} for node {}",DSCVRY_nidlongstr,annode_nidlongstr);
   e.printStackTrace();
  }
 }

 /**
  * Missing discovery_nid or return-target annode gives NOT_HANDLED, while a null user nid gives
  * INVALID. The lookup result is mapped as FOUND to HANDLED, NOT_FOUND to NOT_HANDLED and anything
  * else to INVALID.
  */
 public AltDataHandler.ADN_STATUS handleDiscovery(JsonObject adpayload, String user_nidlongstr, String adid,Long user_nid)
 {
  NetworkParametersAnneBase npab =  NetworkParametersAnneBase.getInstance();
  npab.otherLog("processing ANNODE_SERVICES.DSCVRY request");
  if(user_nidlongstr == null)
  {
   System.out.println("anne user nid must be set in this pattern");
   return AltDataHandler.ADN_STATUS.INVALID;
  }
  Long nid_to_discover = null;
  Long requesting_annode_nid = null;
  if(adpayload.get("discovery_nid") == null)
  {
   System.out.println("DISCVRY service requires discovery_nid");
   return AltDataHandler.ADN_STATUS.NOT_HANDLED;                
  }
  String nidlongstr_to_discover = adpayload.get("discovery_nid").getAsString();
  String requesting_annode = adpayload.get("zzzzret_target_node_nid") == null ? null : adpayload.get("zzzzret_target_node_nid").getAsString();            
  if(requesting_annode == null || nidlongstr_to_discover == null )
  {
   System.out.println("DISCVRY service requireds zzzzret_target_node_nid");
   return AltDataHandler.ADN_STATUS.NOT_HANDLED;   
  }

  requesting_annode_nid = Conversions.getSignedLong(requesting_annode);
  nid_to_discover = Conversions.getSignedLong(nidlongstr_to_discover);          
  // The requesting user's nid is passed as the asker, and the return-target annode becomes the
  // node that receives the encrypted answer.
  AD_RESULT rez = npab.hasDiscoveryNid(adid,nid_to_discover,user_nid,requesting_annode_nid);
  if(rez == AD_RESULT.FOUND)
  {
   logger.info("discovery result for {} discovery of nid {} handled by this node, return HANDLED",adid,nid_to_discover);
   return AltDataHandler.ADN_STATUS.HANDLED;
  }
  else if(rez == AD_RESULT.NOT_FOUND)
  {
   return AltDataHandler.ADN_STATUS.NOT_HANDLED;
  }
  return AltDataHandler.ADN_STATUS.INVALID;
 }
}
