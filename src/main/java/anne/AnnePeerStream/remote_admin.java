/*
 * Parses one remote-administrator entry (an account id followed by rights tokens), checks signed
 * commands against that account's public key, and runs the permitted node actions. The constructor
 * fills the rights flags, setRightsJSON reports them to a requester, and vetProofOfAdmin or vetCmd
 * verify a signature before anything is done. vetCmd first consults the shared preventReplay list,
 * then the matching right, then the signature, and only then acts on the blockchain processor, the
 * peer or Tor. The public key is fetched from the account on first use and cached in publicKey for
 * later commands. firstPeer_uid binds the object to one peer, and setCompleteSignalToAdmin queues
 * a sync-complete reply to that peer.
 */
package anne.AnnePeerStream;

import anne.ANNE;
import anne.Block;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class remote_admin {

    /**
     * Stays null when the constructor gets no parts or the first part does not parse;
     * getRemoteAdmin then returns null.
     */
    private Long remote_admin_nid = null;
    public Long getRemoteAdmin() { return remote_admin_nid; }

    private Boolean synctome=false;
    private Boolean popoff=false;
    private Boolean clearBL=false;
    private Boolean resetTor=false;
    /**
     * Upper bound on the popoff_blocks a POPOFF command may request; it is only set by a POPOFF-n
     * token and otherwise stays 0.
     */
    private int popoff_max = 0;
    public Boolean bVALID=false;
    public Integer firstPeer_uid = null;
    public byte[] publicKey = null;
    public Boolean reboot=false;

    /**
     * Every cmdid handed to vetCmd is appended here before any rights or signature check, and
     * nothing in this class removes entries.
     */
    public ArrayList<String>preventReplay = new ArrayList<>();

    /**
     * The first peer to call binds itself by UID and gets true; afterwards only a peer with that
     * same UID gets true.
     */
    public Boolean setFirstPeer(Peer peer) {
      if(this.firstPeer_uid!=null) {
        if(peer.getUID()!=this.firstPeer_uid)
          return false;
        else
          return true;
      }
      this.firstPeer_uid = peer.getUID();
      return true;
    }

    /**
     * Does nothing if no peer is bound or the bound UID no longer resolves; otherwise queues
     * {"remote_sync_complete": status} on that peer's next response.
     */
    public void setCompleteSignalToAdmin(String status) {
      if(this.firstPeer_uid == null)
        return;
      Peer peer = Peers.getPeerByPeerUID(this.firstPeer_uid);
      if(peer == null)
        return;
      JsonObject jo = new JsonObject();
      jo.addProperty("remote_sync_complete",status);
      PeerImpl pi = (PeerImpl)peer;
      pi.setNextInRespSignal(jo);
    }


    String pubkeyhex = "";
    private static final Logger logger = LoggerFactory.getLogger(remote_admin.class);

    /**
     * Each token is trimmed and uppercased, so "popoff-5" and "POPOFF-5" are the same. For parts
     * {"123", "synctome", "popoff-5"} the nid comes from "123", synctome is set, popoff is set
     * with max 5. Unknown words are ignored. A non-numeric POPOFF count makes Integer.parseInt
     * throw out of the constructor.
     */
    public remote_admin(String[]parts) {
      // parts[0] is the admin account id, the remaining parts are rights
      if(parts.length==0)
          return;

      int slot = 0;
      for(String str:parts) {
        str = str.trim();
        str = str.toUpperCase();
        if(++slot==1)
        {
          this.remote_admin_nid = Conversions.getSignedLong(str);
          if(this.remote_admin_nid==null) {
            System.out.println("bad nid "+str);
            return;
          }
          System.out.println("remote admin nid"+str+" long:"+this.remote_admin_nid);
          this.bVALID = false;  // we will set valid true later if we read until the end of the config string
        }
        else {
          // One piece is a plain flag, two pieces are only recognised when the first is POPOFF,
          // and three or more pieces are logged and skipped.
          String[]innerstr = str.split("-");
          if(innerstr.length==1) {
            if(str.equals("SYNCTOME"))
              this.synctome = true;
            else if(str.equals("CLEARBL"))
              this.clearBL = true;
            else if(str.equals("REBOOT"))
              this.reboot = true;
            else if(str.equals("RTOR"))
              this.resetTor = true;
          }
          else if(innerstr.length==2){
            if(innerstr[0].equals("POPOFF")) {
              this.popoff=true;
              this.popoff_max = Integer.parseInt(innerstr[1]);
            }
          }
          else
            System.out.println("unhandled second dash in prop '"+str+"'");
        }
      }
      this.bVALID = true; //config string not broken
    }

    /**
     * Writes the rights under the same keys that remote_client reads back; status is always
     * "good", and valid_config carries bVALID.
     */
    public void setRightsJSON(JsonObject response) {
      response.addProperty("status", "good");
      response.addProperty("popoff", this.popoff);
      response.addProperty("popoff_max", this.popoff_max);
      response.addProperty("synctome",this.synctome);
      response.addProperty("clearBL", this.clearBL);
      response.addProperty("resetTor", this.resetTor);
      response.addProperty("valid_config", this.bVALID);
      response.addProperty("msg", "valid setRightsJSON");
    }

    /**
     * Verifies sig_hex over the admin id in unsigned decimal followed directly by cmdid, e.g. id
     * 42 and cmdid "abc" give "42abc". Returns false for a null cmdid or an unknown account.
     * Unlike vetCmd, it refetches and overwrites publicKey on every call.
     */
    public Boolean vetProofOfAdmin(String sig_hex, String cmdid) {
      NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
      if(cmdid==null) {
        NPAB.scatLog("cmdid is null this will fail");
        return false;
      }
      NPAB.scatLog("sigHex:" +sig_hex);
      AnneCrypto BC = AnneCrypto.getInstance();
      String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+cmdid;
      NPAB.scatLog("msg:" +msgToAudit);
      byte []msgBytes = Convert.toBytes(msgToAudit);
      byte []sigBytes = Convert.parseHexString(sig_hex);
      NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
      Account admin = Account.getAccount(this.remote_admin_nid);
      if(admin==null) {
        return false;
      }
      this.publicKey = admin.getPublicKey();
      NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
      Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
      if(bGOOD)
        return true;
      else
        return false;
    }

    /**
     * Returns "" on success and a human-readable reason otherwise. Because cmdid is recorded
     * before the rights and signature checks, a rejected attempt still uses up its cmdid and
     * cannot be resent with the same id.
     */
    public String vetCmd(Peer peer,JsonObject request,String cmd,String sig_hex,String cmdid) {
      if(this.preventReplay.contains(cmdid))
        return "this cmd has already been handled.  NO REPLAYS";
      this.preventReplay.add(cmdid);
      if(cmd.equals("POPOFF")) {
        if(!this.popoff) {
          return "no popoff rights";
        }

        if(request.get("popoff_blocks")==null) {
          return "no popoff_blocks in request";
        }

        // The requested count is checked against popoff_max before any signature work; e.g. 8 with
        // a max of 5 is refused.
        int blocks = JSON.getAsInt(request.get("popoff_blocks"));
        if(blocks > this.popoff_max) {
          return "popoff "+blocks+" is greater than max "+this.popoff_max;
        }

        NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
        NPAB.scatLog("sigHex:" +sig_hex);
        AnneCrypto BC = AnneCrypto.getInstance();
        // For POPOFF the signed text also binds the block count, e.g. id 42, 3 blocks, cmdid "x"
        // give "42b3x", so a signature for one count does not verify for another.
        String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+"b"+blocks+cmdid;
        NPAB.scatLog("msg:" +msgToAudit);
        byte []msgBytes = Convert.toBytes(msgToAudit);
        byte []sigBytes = Convert.parseHexString(sig_hex);
        // The account lookup happens only when no key is cached yet.
        if(this.publicKey==null) {
          NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
          Account admin = Account.getAccount(this.remote_admin_nid);
          if(admin==null) {
            return "could not acquire public key for admin nid";
          }
          this.publicKey = admin.getPublicKey();
          NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
        }
        Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
        if(!bGOOD) {
          return "bad signature in POPOFF of remote admin request";
        }

        // never pop off below this height
        int popOffHeight = Math.max(ANNE.getHeight()-blocks, ANNE.GHOSTNET_START_BLOCK);
        // The target height is the current height minus blocks, floored at GHOSTNET_START_BLOCK;
        // e.g. height 1000 and 5 blocks give 995. The pop runs on a new thread that is joined at
        // once, so the caller waits, and an interrupt is only logged before returning "".
        Thread thread = new Thread(()-> {
            ANNE.getBlockchainProcessor().popOffToHeight(popOffHeight);
        });
        thread.start();
        try{thread.join();} catch(InterruptedException e) { logger.info(e.toString()); }
        return "";
      } // end popoff
      else if(cmd.equals("SYNCTOME")) {
        if(!this.synctome) {
          return "no synctome rights";
        }
        // The peer's common block id is read before the blacklist and bad-block state are reset
        // below.
        Long common_block_id = peer.getLastKnownCommonID();
        NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
        NPAB.scatLog("sigHex:" +sig_hex);
        AnneCrypto BC = AnneCrypto.getInstance();
        String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+cmdid;
        NPAB.scatLog("msg:" +msgToAudit);
        byte []msgBytes = Convert.toBytes(msgToAudit);
        byte []sigBytes = Convert.parseHexString(sig_hex);
        if(this.publicKey==null) {
          NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
          Account admin = Account.getAccount(this.remote_admin_nid);
          if(admin==null) {
            return "could not acquire public key for admin nid";
          }
          this.publicKey = admin.getPublicKey();
          NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
        }
        Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
        if(!bGOOD) {
          return "bad signature in SYNCTOME of remote admin request";
        }
        // Once verified, the peer is removed from the blacklist and the known bad blocks and pop
        // show-stoppers are cleared before any sync starts.
        peer.unBlacklist(false);
        ANNE.getBlockchainProcessor().resetKnownBadBlocks();
        ANNE.getBlockchainProcessor().resetShowStoppersForPop();
        peer.printStreamSysMsg(CDEBUG.ORANGE,"remote admin triggered sync","common block: "+(common_block_id==null ? "null" : Conversions.getUnsignedString(common_block_id.longValue())), "");
        // With no known common id, the request may supply one; if it is missing, or names a block
        // absent from the local chain, a background search with argument 100 is started. A known
        // local block is stored on the peer as both last known and common before commonBlockBesGot
        // is called. If the supplied id does not parse, nothing starts and "" is still returned.
        if(common_block_id==null) {
          if(request.get("common_block_id")==null) {
            peer.printStreamSysMsg(CDEBUG.ORANGE,"will get common block first", "then will sync","");
            new Thread(()-> {ANNE.getBlockchainProcessor().getCommonBlockThenSync(peer,100);}).start();
          }
          else {
            common_block_id = Conversions.getAsLongFromJSON(request,"common_block_id");
            if(common_block_id!=null) {
              Block commonBlock = ANNE.getBlockchain().getBlock(common_block_id);
              if(commonBlock ==null) {
                new Thread(()-> {ANNE.getBlockchainProcessor().getCommonBlockThenSync(peer,100);}).start();
              }
              else {
                peer.setLastKnownHeightAndBlock(commonBlock.getHeight(),common_block_id,"vetCmd");
                peer.setLastKnownCommonIDandHeight(common_block_id,commonBlock.getHeight(),"vetCmd",true);
                ANNE.getBlockchainProcessor().commonBlockBesGot(this,peer);
              }

            }
          }
        }
        else {
          ANNE.getBlockchainProcessor().commonBlockBesGot(this,peer);
        }
        return "";
      } // end synctome
      else if(cmd.equals("CLEARBL")) {
        if(!this.clearBL) {
          return "no clear BL rights";
        }
        NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
        NPAB.scatLog("sigHex:" +sig_hex);
        AnneCrypto BC = AnneCrypto.getInstance();
        String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+cmdid;
        NPAB.scatLog("msg:" +msgToAudit);
        byte []msgBytes = Convert.toBytes(msgToAudit);
        byte []sigBytes = Convert.parseHexString(sig_hex);
        if(this.publicKey==null) {
          NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
          Account admin = Account.getAccount(this.remote_admin_nid);
          if(admin==null) {
            return "could not acquire public key for admin nid";
          }
          this.publicKey = admin.getPublicKey();
          NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
        }
        Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
        if(!bGOOD) {
          return "bad signature in CLEARBL of remote admin request";
        }
        // Runs only after the CLEARBL right and the signature have both passed.
        ANNE.getBlockchainProcessor().refreshBlacklistedPeers();
        if(bGOOD)
          return "";
      }
      else if(cmd.equals("RTOR")) {
        if(!this.resetTor) {
          return "no reset BL rights";
        }
        NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
        NPAB.scatLog("sigHex:" +sig_hex);
        AnneCrypto BC = AnneCrypto.getInstance();
        String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+cmdid;
        NPAB.scatLog("msg:" +msgToAudit);
        byte []msgBytes = Convert.toBytes(msgToAudit);
        byte []sigBytes = Convert.parseHexString(sig_hex);
        if(this.publicKey==null) {
          NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
          Account admin = Account.getAccount(this.remote_admin_nid);
          if(admin==null) {
            return "could not acquire public key for admin nid";
          }
          this.publicKey = admin.getPublicKey();
          NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
        }
        Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
        if(!bGOOD) {
          return "bad signature in RTOR of remote admin request";
        }
        // Runs only after the RTOR right and the signature have both passed.
        ANNE.restartTor("REMOTE ADMIN");
        if(bGOOD)
          return "";
      } // tor reset
      else if(cmd.equals("REBOOT")) {
        if(!this.reboot) {
          return "no reboot rights";
        }
        NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
        NPAB.scatLog("sigHex:" +sig_hex);
        AnneCrypto BC = AnneCrypto.getInstance();
        String msgToAudit = Convert.toUnsignedLong(this.remote_admin_nid)+cmdid;
        NPAB.scatLog("msg:" +msgToAudit);
        byte []msgBytes = Convert.toBytes(msgToAudit);
        byte []sigBytes = Convert.parseHexString(sig_hex);
        if(this.publicKey==null) {
          NPAB.scatLog("getAccount for nid:"+Convert.toUnsignedLong(this.remote_admin_nid));
          Account admin = Account.getAccount(this.remote_admin_nid);
          if(admin==null) {
            return "could not acquire public key for admin nid";
          }
          this.publicKey = admin.getPublicKey();
          NPAB.scatLog("pub key:"+Convert.toHexString(this.publicKey));
        }
        Boolean bGOOD = BC.verify(sigBytes,msgBytes,this.publicKey,true);
        if(!bGOOD) {
          return "bad signature in REBOOT of remote admin request";
        }
        return "";
      }
      else {
        return "unhandled cmd "+cmd;
      }
      logger.info("successful REMOTE ADMIN REQUEST -- would ahndle here:");
      return "";
    }

    /**
     * Requires remote_admin_nid to be set, since longValue is called on it directly.
     */
    public void print() {
      logger.info("************************** REMOTE ADMINS **************************");
      logger.info("nid: {}",Conversions.getUnsignedString(this.remote_admin_nid.longValue()));
      logger.info("synctome: {}",this.synctome);
      logger.info("popoff: {} max:{}",this.popoff,this.popoff_max);
      logger.info("clearBL: {}",this.clearBL);
      logger.info("resetTor: {}",this.resetTor);
      logger.info("reboot: {}",this.reboot);
      logger.info("___________________________________________________________________");
    }


    public byte[] getPubKey() { return null; }


}
