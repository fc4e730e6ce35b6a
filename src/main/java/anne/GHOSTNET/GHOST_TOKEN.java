/*
 * Issues, tracks and checks short-lived access tokens for ghost files, ant (chunk) transfers and
 * network queries, keeping every live token in three static maps: by token string, one author
 * token per file nid, and per user nid and type label. The add_ and create factory methods check
 * the caller's account and public key, build a token with a random URL-safe string, and register
 * it through putToken. The validate and confirm methods later look the token up, match endpoint,
 * type, file and user, and verify a signature over a fixed message. They then enforce expiry and
 * view limits and retire the token through removeToken once it is used up. Every read and write of
 * the three maps happens inside a synchronized static method, so all token bookkeeping is
 * serialized on the class.
 */
package anne.GHOSTNET;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.gui.RelonDataEntry;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is one token: its random string, the endpoint and type it was issued for, the file
 * and user it binds, the signer's public key, copied view and expiry limits, and an optional ant
 * download or upload session that tracks chunk progress.
 */
public class GHOST_TOKEN {

    /**
     * The label string, not the enum name, is the key under which tokens are grouped in
     * tracker_by_user_nid, and it is what getJO writes as token_type.
     */
    public static enum GT_TYPE {
        GHOSTFILE_DL("ghostfile-dl"), //download a .ghost file
        GHOSTFILE_UL("ghostfile-ul"), // upload a file as a .ghost file
        GHOSTFILE_ANTS_UL("ghostfile-ants-ul"), //upload ants for a .ghost file
        GHOSTFILE_ANTS_DL("ghostfile-ants-dl"),
        GHOSTNET_ANTS_LIVE_UL("ghostnet-ants-live-ul"),
        GHOSTNET_ANTS_LIVE_DL("ghostnet-ants-live-dl"),
        GHOSTNET_QUERY("ghostnet-query");


        private final String label;

        GT_TYPE(String label) {
            this.label = label;
        }


        public String getLabel() {
            return label;
        }

        /**
         * Linear scan with exact string equality; an unknown or null label matches nothing and
         * returns null.
         */
        public static GT_TYPE fromLabel(String label) {
            for (GT_TYPE type : GT_TYPE.values()) {
                if (type.label.equals(label)) {
                    return type;
                }
            }
            return null;
        }
    }





    private static final Logger logger = LoggerFactory.getLogger(GHOST_TOKEN.class);

    /**
     * Primary index from token string to token. A token counts as live only while it is in this
     * map, because every validator starts with a lookup here.
     */
    private static HashMap<String, GHOST_TOKEN> ghost_tokens = new HashMap<>();
    /**
     * Keyed by file nid and holding at most one author token per file; add_author_token hands back
     * the stored token instead of issuing a second one.
     */
    private static HashMap<String, GHOST_TOKEN> author_tokens = new HashMap<>();
    /**
     * Maps user nid, then type label, to that user's tokens. hasToken and hasGhostFileDlToken
     * search it so a repeat request for the same file reuses the existing token. removeToken
     * prunes empty lists and maps, so a user with no tokens has no entry.
     */
    private static HashMap<String,HashMap<String, ArrayList<GHOST_TOKEN>>> tracker_by_user_nid = new HashMap<>();



    /**
     * A token built without a type never matches, so it fails every typed validation.
     */
    public Boolean tokenIsType(GT_TYPE gtt){
        if(token_type == null)
            return false;
        if(token_type.equals(gtt))
            return true;
        return false;
    }

    /**
     * Works in two passes: it first collects matching tokens, then removes them. removeToken edits
     * ghost_tokens, and removing entries while iterating would break the iterator. Tokens with no
     * file nid, such as query tokens, are skipped by the null check.
     */
    public static synchronized void deleteAnyTokenWithFileNid(String nidLongstr){
        Iterator<Map.Entry<String, GHOST_TOKEN>> iterator = ghost_tokens.entrySet().iterator();
        ArrayList<GHOST_TOKEN> tokens_to_remove = new ArrayList<>();
        while(iterator.hasNext()){
            Map.Entry<String, GHOST_TOKEN> entry = iterator.next();
            GHOST_TOKEN gt = entry.getValue();
            if(gt.getFileNidLongstr() != null && gt.getFileNidLongstr().equals(nidLongstr)){
                tokens_to_remove.add(gt);
                // Drops the file's author entry outright, whichever token is mapped there.
                if(author_tokens.containsKey(gt.getFileNidLongstr())){
                    author_tokens.remove(gt.getFileNidLongstr());
                }
            }
        }

        for(GHOST_TOKEN gt : tokens_to_remove){
            removeToken(gt);
        }

    }

    /**
     * When true, the validators return success right after the signature check, skipping expiry,
     * view counting and token removal, and deleteGhostFile does nothing.
     */
    public Boolean bAUTHOR_TOKEN = false;
    /**
     * Random string from generateToken; it is the key in ghost_tokens and the value clients send
     * back.
     */
    private String the_token = null;
    public String getTheToken(){return the_token;}
    public GT_TYPE token_type = null;

    /**
     * Set only by the six-argument constructor (downloaded_ants starts at 0); live ant progress is
     * kept in AntDownloadSession instead.
     */
    public Integer total_ants = null;
    public Integer downloaded_ants = null;


    /**
     * Name of the endpoint the token was issued for; every validator rejects a request arriving at
     * any other endpoint.
     */
    private String ep = null;
    public String getEP(){return ep;}
    /**
     * A null dep throws NullPointerException; a null ep simply yields false.
     */
    public Boolean hasEP(String dep){
        if(dep.equals(ep))
            return true;
        return false;
    }


    /**
     * Set only by add_query_token; validateQueryToken requires the incoming value to match it
     * exactly.
     */
    private String requested_ecom = null;
    public String getRequestedECOM(){return requested_ecom;}
    public Boolean hasRequestedECOM(String dep){
        if(dep.equals(requested_ecom))
            return true;
        return false;
    }

    private String challenge = null;
    /**
     * Eight random bytes encode to an 11-character Base64url string without padding. The client
     * must sign it, joined with its user nid, for testChallenge to pass.
     */
    public void setChallenge(){
        byte[] tokenBytes = new byte[8];
        SECURE_RANDOM.nextBytes(tokenBytes);
        challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);

    }
    /**
     * The signed message is challenge + "::" + user nid, for example "Xy3...::12345". The hex
     * signature is decoded and checked against the token's stored key. Any exception while
     * decoding or verifying is printed and counts as failure.
     */
    public Boolean testChallenge(String sig){
        try {
            byte[] sigBytes = anne.utils.Conversions.hexToBytes(sig);
            byte[] msgBytes = Convert.toBytes(challenge + "::" + user_nid_longstr);

            AnneCrypto ac = AnneCrypto.getInstance();
            Boolean good = ac.verify(sigBytes, msgBytes, getPubkey(), true);

            return good;


        }catch (Exception e){
            e.printStackTrace();
        }


        return false;
    }
    /**
     * Same check as testChallenge, but for callers that hold the challenge, user nid and key
     * themselves, so no registered token is needed.
     */
    public static Boolean testManualChallenge(String sig, String challenge, String user_nid_longstr, byte[] pubkey){
        try {
            byte[] sigBytes = anne.utils.Conversions.hexToBytes(sig);
            byte[] msgBytes = Convert.toBytes(challenge + "::" + user_nid_longstr);

            AnneCrypto ac = AnneCrypto.getInstance();
            Boolean good = ac.verify(sigBytes, msgBytes, pubkey, true);

            return good;


        }catch (Exception e){
            e.printStackTrace();
        }


        return false;
    }

    private String file_nid_longstr = null;
    public String getFileNidLongstr(){return file_nid_longstr;}

    private String user_nid_longstr = null;
    public String getUserNid(){return user_nid_longstr;}
    /**
     * validateGhostTokenAnt treats a null result here as failure.
     */
    public Long getUserNidLong(){return anne.utils.Conversions.getSignedLong(user_nid_longstr);}

    private byte[] pubkey;
    public byte[] getPubkey() { return pubkey;}

    /**
     * Epoch milliseconds copied from the file record when the token is created; null or zero and
     * below mean the file never expires.
     */
    private Long expires_at = null;
    public Long getExpiresAt(){return expires_at;}
    /**
     * Starts at -1; every limit check tests max_views > 0, so zero or a negative value means
     * unlimited views.
     */
    private Integer max_views = -1;
    public Integer getMaxViews(){return max_views;}
    /**
     * Updated only by incrementViewCount; getJO recomputes the remaining views from max_views
     * minus views_used instead of reading this.
     */
    private int views_left = 0;

    public Boolean bCOMPLETED = false;
    private AnneFileNDE AFR = null;
    public AnneFileNDE getAFR(){
        return AFR;
    }
    public void setAFR(AnneFileNDE afr){ AFR = afr;}
    /**
     * Returns the cached record if one is set. Otherwise it loads the record only when the nid
     * matches this token's file and returns null for any other nid. A loaded record is returned
     * without being stored in AFR, so later calls read it again.
     */
    public AnneFileNDE getAndSetAFR(String gnidlongstr){
        if(AFR != null)
            return AFR;
        if(!gnidlongstr.equals(file_nid_longstr))
            return null;
        Long gnid = anne.utils.Conversions.getSignedLong(gnidlongstr);
        return AnneFiles.getInstance().getFileRecord(gnid,true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
    }

    private int views_used = 0;
    private AntDownloadSession antDownloadSession = null;
    public AntDownloadSession getAntDownloadSession(){
        return antDownloadSession;
    }

    /**
     * Re-reads the persisted count for the file on every call and overwrites the in-memory
     * views_used, so validateToken's limit check sees views recorded elsewhere.
     */
    public int getViewsUsed(){
        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
        views_used  = LOCALRELONHELPER.getViewsUsed(file_nid);
        return views_used;
    }
    /**
     * Bumps the local count, then persists through setViewsUsed, which returns the stored count; a
     * disagreement is only printed. For example, max_views 3 and views_used 1 become views_used 2
     * and views_left 1.
     */
    public void incrementViewCount() {
        views_used++;
        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
        int new_views_used = LOCALRELONHELPER.setViewsUsed(file_nid);
        if(views_used != new_views_used){
            System.out.println("something went wrong on incrimenting views used");
        }
        views_left = max_views - views_used;
    }

    /**
     * Removes the token from all three indexes; a null argument is ignored.
     * author_tokens.remove(key, value) deletes only if this exact token is mapped there, so
     * retiring a reader's token for a file leaves that file's author token in place.
     */
    private static synchronized void removeToken(GHOST_TOKEN gt){
        if(gt == null)
            return;

        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        otherLogger.info("removing token " + gt.getTheToken() + " for user " + gt.getUserNid());
        String theToken = gt.getTheToken();
        String user_nidlongstr = gt.getUserNid();
        String tt = gt.token_type.label;

        ghost_tokens.remove(theToken);
        author_tokens.remove(gt.getFileNidLongstr(), gt);
        // A user without a tracker entry has nothing further to prune.
        if(!tracker_by_user_nid.containsKey(user_nidlongstr)){
            return ;
        }
        HashMap<String,ArrayList<GHOST_TOKEN>> thisUserMap = tracker_by_user_nid.get(user_nidlongstr);
        ArrayList<GHOST_TOKEN> tokens = thisUserMap.get(tt);
        if(tokens!=null) {
            Iterator<GHOST_TOKEN> iterator = tokens.iterator();

            while (iterator.hasNext()) {
                GHOST_TOKEN gt2 = iterator.next();
                // Matches by token string and stops at the first hit; afterwards empty lists and
                // empty user maps are dropped.
                if (gt2.getTheToken().equals(theToken)) {
                    iterator.remove();
                    break;
                }
            }
            if (tokens.isEmpty())
                thisUserMap.remove(tt);
            if (thisUserMap.isEmpty())
                tracker_by_user_nid.remove(user_nidlongstr);
        }

    }

    /**
     * Registers unconditionally: it appends to the user's list under the type label and creates
     * the inner map and list on first use. The reuse checks live in the callers that run hasToken
     * first; add_query_token does not, so each of its calls adds a token.
     */
    private static synchronized void putToken(GHOST_TOKEN gt){
        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        otherLogger.info("adding token " + gt.getTheToken() + " for user " + gt.getUserNid());
        ghost_tokens.put(gt.getTheToken(), gt);
        if(!tracker_by_user_nid.containsKey(gt.getUserNid())) {
            HashMap<String, ArrayList<GHOST_TOKEN>> thisUserMap = new HashMap<>();
            ArrayList<GHOST_TOKEN> tokens = new ArrayList<>();
            tokens.add(gt);
            thisUserMap.put(gt.token_type.label, tokens);
            tracker_by_user_nid.put(gt.getUserNid(), thisUserMap);
        }else{
            HashMap<String,ArrayList<GHOST_TOKEN>> thisUserMap = tracker_by_user_nid.get(gt.getUserNid());
            ArrayList<GHOST_TOKEN> tokens = thisUserMap.get(gt.token_type.label);
            if(tokens == null)
                tokens = new ArrayList<>();
            tokens.add(gt);

            // Needed when the list was just created above; for an existing list it rewrites the
            // same reference.
            thisUserMap.put(gt.token_type.label, tokens);
        }


    }

    /**
     * Returns the first token in the user's list for that type label whose file nid equals the
     * given one. It returns null when the user, the type or a matching file is absent.
     */
    public static synchronized GHOST_TOKEN hasToken(String file_nid_longstr, String user_nidlongstr, String token_type){
        if(!tracker_by_user_nid.containsKey(user_nidlongstr)){
            return null;
        }
        HashMap<String,ArrayList<GHOST_TOKEN>> thisUserMap = tracker_by_user_nid.get(user_nidlongstr);
        if(thisUserMap==null){
            return null;
        }if(!thisUserMap.containsKey(token_type)){
            return null;
        }
        ArrayList<GHOST_TOKEN> tokens = thisUserMap.get(token_type);
        for(GHOST_TOKEN gt : tokens){
            if(gt.getFileNidLongstr().equals(file_nid_longstr)){
                return gt;
            }
        }



        return null;

    }
    /**
     * Reuses an existing upload token for the same user and file. The existing token keeps its
     * original session, so a differing total_ants on a repeat call has no effect. A new token is
     * bound to the "uploadAnt" endpoint, registered, and given a fresh AntUploadSession and the
     * file record.
     */
    public static synchronized GHOST_TOKEN createAntUploadSession(AnneFileNDE afr, String file_nid_longstr, int total_ants, String fromNidLongstr, byte[] from_pubkey) {
        GHOST_TOKEN gt = hasToken(file_nid_longstr, fromNidLongstr, GT_TYPE.GHOSTFILE_ANTS_UL.label);

        if(gt==null) {
            gt = new GHOST_TOKEN(GT_TYPE.GHOSTFILE_ANTS_UL, "uploadAnt", file_nid_longstr, fromNidLongstr, from_pubkey);


            putToken(gt);

            AntUploadSession antUploadSession = new AntUploadSession(file_nid_longstr, total_ants);
            gt.setAntSession(antUploadSession);
            gt.setAFR(afr);
            return gt;
        }
        System.out.println("return existing token");
        return gt;

    }

    /**
     * Present only on upload tokens; markAntUploadReceived counts received ants into it.
     */
    private AntUploadSession antUploadSession = null;
    /**
     * Recorded when the token is created and reported by getJO.
     */
    private boolean file_exists = false;
    private void setAntSession(AntUploadSession session){
        this.antUploadSession = session;
    }
    public AntUploadSession getAntUploadSession() {
        return antUploadSession;
    }
    /**
     * Returns null both for an unknown token and for a token that has no upload session.
     */
    public static synchronized AntUploadSession getAntUploadSession(String token) {
        GHOST_TOKEN gt = ghost_tokens.get(token);
        if(gt == null)
            return null;
        return gt.getAntUploadSession();
    }
    public static synchronized GHOST_TOKEN get_author_token(String file_nid_longstr) {
        if (author_tokens.containsKey(file_nid_longstr)) {
            return author_tokens.get(file_nid_longstr);

        }
        return null;
    }
    /**
     * Steps in order: return the file's existing author token; require an account whose key
     * matches the hex key; pick the type; require the file to be present locally; require the
     * caller to be the recorded author; then register the token in author_tokens and the general
     * maps.
     */
    public static synchronized GHOST_TOKEN add_author_token(String desired_ep, String file_nid_longstr, String author_nid_longstr, String author_pubkey, int total_ants) {
        if (author_tokens.containsKey(file_nid_longstr)) {
            return author_tokens.get(file_nid_longstr);

        }
        //which category of logging?
        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        //what account nid?
        Long user_nid = anne.utils.Conversions.getSignedLong(author_nid_longstr);
        //is there a user nid account?
        Account userAcct = Account.getAccount(user_nid);

        if(userAcct == null){
            otherLogger.info("no user nid account {}, add_one_time GHOST TOKEN fail", author_nid_longstr);
            return null;
        }
        //does the account and pubkey match?
        byte[] pubkey = anne.utils.Conversions.hexToBytes(author_pubkey);
        if(!userAcct.pubKeysMatch(pubkey)){
            otherLogger.info("pubkey mismatch {} for user {}, add_one_time GHOST TOKEN fail",pubkey, author_nid_longstr );
            return null;
        }

        GT_TYPE gtt = null;
        // Only the ghostFileServlet endpoint selects a type: with 12 ants it becomes
        // GHOSTFILE_ANTS_DL with a 12-ant download session, and with 0 ants it becomes whole-file
        // GHOSTFILE_DL.
        if(desired_ep.equals("ghostFileServlet") && total_ants > 0){
            gtt = GT_TYPE.GHOSTFILE_ANTS_DL;
        }else if(desired_ep.equals("ghostFileServlet")){
            gtt = GT_TYPE.GHOSTFILE_DL;
        }



        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
        AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
        //unlike non author requests, the file must be here.
        Boolean file_exists = false;
        // A record with the "anted" extension counts as present without a path check; any other
        // record must exist on disk at its path.
        if(afile.getExt().equals("anted"))
            file_exists = true;
        else {
            String path = afile.getPath();
            logger.info("testing for file at path {}", path);
            file_exists = new File(path).exists();
        }
        if(!file_exists){
            logger.info("FILE DOES NOT EXIST, EXIT AUTHOR TOKEN REQUEST");
            return null;
        }

        GHOST_TOKEN gt = new GHOST_TOKEN(gtt, desired_ep, file_nid_longstr, author_nid_longstr, pubkey);
        gt.bAUTHOR_TOKEN = true;
        if(gtt == GT_TYPE.GHOSTFILE_ANTS_DL){
            gt.antDownloadSession = new AntDownloadSession(file_nid_longstr,total_ants);
        }
        gt.file_exists  = file_exists;
        gt.setAFR(afile);

        //is the requestor named as the author of the .ghost file?
        Boolean isOwner = LOCALRELONHELPER.isGhostNeuronAuthor(file_nid, user_nid);
        // The ownership check runs after the token is built but before it is registered, so a
        // rejected request leaves nothing in the maps.
        if(!isOwner){
            otherLogger.info("{} is not the author on record for {}", author_nid_longstr, file_nid_longstr);
            return null;
        }


        //only one author session per file is allowed.

        author_tokens.put(file_nid_longstr,gt);
        putToken(gt);

        return gt;
    }



    //does this user have a download session on this file?
    public static synchronized GHOST_TOKEN hasGhostFileDlToken(String file_nid_longstr, String user_nidlongstr){
        // Same lookup as hasToken, with the type fixed to the whole-file download label; null if
        // the user has no such token for this file.
        if(!tracker_by_user_nid.containsKey(user_nidlongstr)){
            return null;
        }
        HashMap<String,ArrayList<GHOST_TOKEN>> thisUserMap = tracker_by_user_nid.get(user_nidlongstr);
        if(thisUserMap==null){
            return null;
        }if(!thisUserMap.containsKey(GT_TYPE.GHOSTFILE_DL.label)){
            return null;
        }
        ArrayList<GHOST_TOKEN> tokens = thisUserMap.get(GT_TYPE.GHOSTFILE_DL.label);
        for(GHOST_TOKEN gt : tokens){
            if(gt.getFileNidLongstr().equals(file_nid_longstr)){
                return gt;
            }
        }



        return null;

    }


    /**
     * After the account and key checks it reuses the user's download token for the file if one
     * exists. Otherwise it builds one, loads the file record and notes whether the file is on
     * disk. If the record's views are used up or its time has passed, it deletes the local file
     * and returns null.
     */
    public static synchronized GHOST_TOKEN add_ghostfile_dl(String desired_ep, String file_nid_longstr, String user_nid_longstr, String user_pubkey) {

        //which category of logging?
        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        //what account nid?
        Long user_nid = anne.utils.Conversions.getSignedLong(user_nid_longstr);
        //is there a user nid account?
        Account userAcct = Account.getAccount(user_nid);

        if(userAcct == null){
            otherLogger.info("no user nid account {}, add_one_time GHOST TOKEN fail", user_nid_longstr);
            return null;
        }
        //does the account and pubkey match?
        byte[] pubkey = anne.utils.Conversions.hexToBytes(user_pubkey);
        if(!userAcct.pubKeysMatch(pubkey)){
            otherLogger.info("pubkey mismatch {} for user {}, add_one_time GHOST TOKEN fail",pubkey, user_nid_longstr );
            return null;
        }


        GHOST_TOKEN gt = hasGhostFileDlToken(file_nid_longstr, user_nid_longstr);
        if(gt==null) {
            gt = new GHOST_TOKEN(GT_TYPE.GHOSTFILE_DL, desired_ep, file_nid_longstr, user_nid_longstr, pubkey);
            Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
            AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid, true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);
            gt.setAFR(afile);

            gt.file_exists = new File(afile.getPath()).exists();

            if (afile.maxViewsReached()) {
                otherLogger.info("max views reached, delete ghostfile {}", file_nid_longstr);
                gt.deleteGhostFile();
                // The new token was never registered, so removeToken finds none of its own entries
                // here.
                removeToken(gt);
                return null;
            }
            // Expiry applies only when the stored time is above zero; for example, expiresAt 1000
            // with the clock at 2000 counts as expired.
            if (afile.getExpiresAt() != null && afile.getExpiresAt() > 0 && System.currentTimeMillis() > afile.getExpiresAt()) {
                otherLogger.info("ghost file expired, delete ghostfile {}", file_nid_longstr);
                gt.deleteGhostFile();
                removeToken(gt);
                return null;
            }

            // Limits are copied onto the token so the validators can check them without reloading
            // the file record.
            gt.max_views = afile.getMaxViews();
            gt.expires_at = afile.getExpiresAt();
            gt.views_used = afile.getViewsUsed();

            putToken(gt);
            return gt;
        }
        // An existing token is returned without re-checking expiry or views; those are enforced
        // when it is validated.
        System.out.println("return existing token.");
        return gt;



    }

    /**
     * Looks up by token string and returns null for an unknown token.
     */
    public static synchronized Long getUserNid(String theToken) {
        GHOST_TOKEN gt = ghost_tokens.get(theToken);
        if(gt==null)
            return null;
        return anne.utils.Conversions.getSignedLong(gt.user_nid_longstr);
    }
    public static synchronized byte[] getPubkeyFromToken(String theToken) {
        if(ghost_tokens.containsKey(theToken)){
            GHOST_TOKEN gt = ghost_tokens.get(theToken);
            if(gt!=null){
               return gt.getPubkey();
            }
        }
        return null;
    }

    /**
     * Returns true whether or not the token existed, so callers cannot tell the two cases apart.
     */
    public static synchronized Boolean destroyToken(String theToken) {
        if(ghost_tokens.containsKey(theToken)) {
            GHOST_TOKEN gt = ghost_tokens.get(theToken);
            removeToken(gt);
            return true;
        }
        return true;

    }
    /**
     * Checks endpoint, type, requested ecom and user nid, then the signed challenge. Any mismatch
     * returns false and leaves the token in place. On success the token is consumed only when
     * removeToken is true, so a caller can validate the same query token repeatedly.
     */
    public static synchronized Boolean validateQueryToken(String theToken, GT_TYPE required_tt, String coming_in_at_endpoint, String rnid, String requestedEcom, String sig, Boolean removeToken){
        if(ghost_tokens.containsKey(theToken)){
            GHOST_TOKEN gt = ghost_tokens.get(theToken);
            if(!gt.getEP().equals(coming_in_at_endpoint))
                return false;
            if(!gt.tokenIsType(required_tt))
                return false;
            if(!requestedEcom.equals(gt.getRequestedECOM()))
                return false;
            if(!rnid.equals(gt.getUserNid()))
                return false;

            if(gt.testChallenge(sig) == false){
                return false;
            }
            if(removeToken)
                removeToken(gt);
            return true;
        }
        return false;
    }

    /**
     * The endpoint, type, file and user must all match the token. The signature must then cover
     * token + ":" + requestor + ":" + file nid, for example "abc:12345:678". Non-author tokens
     * then pass the expiry and view checks and are consumed on success.
     */
    public static synchronized Boolean validateToken(String theToken, GT_TYPE required_tt, String coming_in_at_endpoint, String requestorNid, String gnidLongstr, String sig){
        if(ghost_tokens.containsKey(theToken)){
            GHOST_TOKEN gt = ghost_tokens.get(theToken);
            if(!gt.getEP().equals(coming_in_at_endpoint))
                return false;
            if(!gt.tokenIsType(required_tt))
                return false;
            if(!gnidLongstr.equals(gt.getFileNidLongstr()))
                return false;
            if(!requestorNid.equals(gt.getUserNid()))
                return false;

            String msg = theToken + ":" + requestorNid + ":" + gnidLongstr;

            AnneCrypto ac = AnneCrypto.getInstance();
            byte[] sigBytes = anne.utils.Conversions.hexToBytes(sig);


            Boolean good = false;
            // If the token has no key, it tries once to load one from the account; if that fails,
            // this returns null rather than false.
            if(gt.getPubkey() == null){
                System.out.println("No pub key in token.  Try to load, once");
                Boolean gotit = gt.loadPubKeyDesperate();
                if(!gotit) {
                    System.out.println("NO PUBKEY, CAN'T HELP THIS FELLA");
                    return null;
                }
            }
            try {
                byte[] msgBytes = Convert.toBytes(msg);
                good = ac.verify(sigBytes, msgBytes, gt.getPubkey(), true);

            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
            if(!good)
                return false;

                // Author tokens return right after the signature check and stay registered, so the
                // author can reuse them.
                if(gt.bAUTHOR_TOKEN)
                    return good;
                Long expires_at = gt.getExpiresAt();

                if (expires_at != null && expires_at > 0 && System.currentTimeMillis() > expires_at) {
                    //file timeout has expired
                    gt.deleteGhostFile();
                    removeToken(gt);
                    return false;
                }
                // Worked case with max_views 3 and a persisted count of 2: 2 >= 3 is false, the
                // increment makes 3, 3 > 3 is false, and the token is consumed with success. The
                // next request then fails at creation because the file's view limit is reached.
                int max_views = gt.getMaxViews();
                // Re-reads the persisted count rather than trusting the copy taken at creation.
                int views_used = gt.getViewsUsed();
                if (max_views > 0 && views_used >= max_views) {
                    //max views reached
                    gt.deleteGhostFile();
                    removeToken(gt);
                    return false;
                }

                if(max_views > 0){
                    gt.incrementViewCount();
                    if(gt.views_used > max_views){
                        //delete the file now
                        gt.deleteGhostFile();
                        removeToken(gt);
                        return false;
                    }
                }


                // A successful non-author validation always retires the token, so each such token
                // grants one use.
                removeToken(gt);

            return good;
        }
        return false;
    }


    /**
     * Fills the key from the account only when it holds non-zero key bytes; a missing nid, a
     * missing account or an empty key returns false.
     */
    private Boolean loadPubKeyDesperate() {
        Long user_nid = getUserNidLong();
        if(user_nid == null)
            return false;
        Account acct = Account.getAccount(user_nid);
        if(acct == null)
            return false;
        if(acct.hasNonZeroPubKeyBytes()){
            pubkey = acct.getPublicKey();
            return true;
        }
        return false;
    }

    /**
     * Does nothing for author tokens. Otherwise it deletes the local file by nid, and a failure
     * there is only printed.
     */
    private void deleteGhostFile() {
        if(bAUTHOR_TOKEN)
            return;
        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
        try {
            AnneFiles.deleteLocalfile(file_nid);
        }catch(Exception e){
            System.out.println("Something went wrong with delete ghost file " + file_nid_longstr);
        }
    }




    /**
     * File-bound token without ant counts; the random token string is generated here.
     */
    public GHOST_TOKEN(GT_TYPE token_type, String desired_ep, String file_nid_longstr, String user_nid_longstr, byte[] pubkey) {
        the_token = generateToken();
        ep = desired_ep;
        this.file_nid_longstr = file_nid_longstr;
        this.user_nid_longstr = user_nid_longstr;
        this.pubkey = pubkey;
        this.token_type = token_type;
    }
/**
 * Also sets total_ants and downloaded_ants to 0, used by add_ant_download_token.
 */
public GHOST_TOKEN(GT_TYPE token_type, String desired_ep, String file_nid_longstr, String user_nid_longstr, byte[] pubkey, int total_ants) {
    the_token = generateToken();
    ep = desired_ep;
    this.file_nid_longstr = file_nid_longstr;
    this.user_nid_longstr = user_nid_longstr;
    this.pubkey = pubkey;
    this.total_ants = total_ants;
    downloaded_ants = 0;
    this.token_type = token_type;

}

    /**
     * Token with no file nid, used for query tokens; deleteAnyTokenWithFileNid therefore never
     * matches these.
     */
    public GHOST_TOKEN(GT_TYPE token_type, String desired_ep, String user_nid_longstr, byte[] pubkey) {
        the_token = generateToken();
        ep = desired_ep;
        this.token_type = token_type;
        this.user_nid_longstr = user_nid_longstr;
        this.pubkey = pubkey;

    }







    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Thirty-two random bytes encode to a 43-character Base64url string without padding, usable in
     * URLs and headers as-is.
     */
    public static String generateToken() {
        byte[] tokenBytes = new byte[32]; // 256 bits for security
        SECURE_RANDOM.nextBytes(tokenBytes);

        // Encode to Base64 and remove padding for URL-friendliness
        return Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
    }





    /**
     * Builds the client-facing JSON by type. Ant download, live ant and fallback types also pull
     * IVs and codecs from the sidecar through getAntsIvsCodecs. The query type carries the
     * challenge to sign. GHOSTFILE_UL has no case of its own and lands in the generic block.
     */
    public JsonObject getJO() {


        if(token_type.equals(GT_TYPE.GHOSTFILE_DL)){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("file_nid",getFileNidLongstr());
            jo.addProperty("user_nid",getUserNid());
            jo.addProperty("token_type",GHOST_TOKEN.GT_TYPE.GHOSTFILE_DL.getLabel());
            jo.addProperty("file_exisst",file_exists);
            if(max_views > 0){
                // Remaining views appear only when a limit exists; for example, max 5 with 2 used
                // gives views_left 3.
                jo.addProperty("views_left",max_views - views_used);
            }
            return jo;
        }
        if(token_type.equals(GT_TYPE.GHOSTFILE_ANTS_DL)){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("file_nid",getFileNidLongstr());
            jo.addProperty("user_nid",getUserNid());
            // Written from the session first; getAntsIvsCodecs overwrites it with the actual IV
            // count when the sidecar can be read.
            jo.addProperty("total_ants",getAntDownloadSession().total_ants);
            jo.addProperty("token_type",GHOST_TOKEN.GT_TYPE.GHOSTFILE_ANTS_DL.getLabel());
            jo.addProperty("file_exisst",file_exists);
            if(max_views > 0){
                jo.addProperty("views_left",max_views - views_used);
            }
            //look for ants and ivs and codecs
            getAntsIvsCodecs(jo);
            return jo;
        }

        if(token_type.equals(GT_TYPE.GHOSTFILE_ANTS_UL)){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("file_nid",getFileNidLongstr());
            jo.addProperty("total_ants",getAntUploadSession().total_ants);
            // Path comes from the file record cached at upload-session creation.
            jo.addProperty("a2a_path",getAFR().getPath());
            jo.addProperty("token_type",GHOST_TOKEN.GT_TYPE.GHOSTFILE_ANTS_UL.getLabel());

            if(max_views > 0){
                jo.addProperty("views_left",max_views - views_used);
            }
            return jo;
        }

        if(token_type.equals((GT_TYPE.GHOSTNET_ANTS_LIVE_UL))){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("file_nid",getFileNidLongstr());
            jo.addProperty("user_nid",getUserNid());

            jo.addProperty("token_type",GT_TYPE.GHOSTNET_ANTS_LIVE_UL.getLabel());



            if(max_views > 0){
                jo.addProperty("views_left",max_views - views_used);
            }
            getAntsIvsCodecs(jo);
            return jo;
        }
        if(token_type.equals((GT_TYPE.GHOSTNET_ANTS_LIVE_DL))){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("file_nid",getFileNidLongstr());
            jo.addProperty("user_nid",getUserNid());

            jo.addProperty("token_type",GT_TYPE.GHOSTNET_ANTS_LIVE_DL.getLabel());



            if(max_views > 0){
                jo.addProperty("views_left",max_views - views_used);
            }
            getAntsIvsCodecs(jo);
            return jo;
        }

        if(token_type.equals((GT_TYPE.GHOSTNET_QUERY))){
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("requested_ecom",getRequestedECOM());
            jo.addProperty("user_nid",getUserNid());

            jo.addProperty("token_type",GT_TYPE.GHOSTNET_QUERY.getLabel());

            // The client signs this as challenge::user_nid and sends the signature to
            // validateQueryToken.
            jo.addProperty("challenge",challenge);


            return jo;
        }

        if(token_type != null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("GHOST_TOKEN", getTheToken());
            jo.addProperty("endpoint", getEP());
            jo.addProperty("user_nid",getUserNid());
            jo.addProperty("token_type",token_type.getLabel());
            if(max_views > 0){
                jo.addProperty("views_left",max_views - views_used);
            }
            getAntsIvsCodecs(jo);
            return jo;

        }



        return JSON.bad("getJO GHOST_TOKEN unhandled ep");
    }

    public void getAntsIvsCodecs(JsonObject jo){
        String fnls = antDownloadSession.file_nid_longstr;
        AnneFileNDE afr = getAndSetAFR(fnls);
        String neuronPath = afr.getPath();
        File neuronDir = new File(neuronPath).getParentFile();
        File ghostFile = new File(neuronDir, fnls + ".antor_ghost");

        try (FileReader reader = new FileReader(ghostFile)) {
            JsonObject ghostData = (JsonObject) JsonParser.parseReader(reader);

            JsonArray antsArray = ghostData.getAsJsonArray("ants");
            String video_codec = "";
            String audio_codec = "";
            String codec_string = "";
            jo.add("ant_ivs", antsArray);
            jo.addProperty("total_ants", antsArray.size());


            if(ghostData.get("video_codec") != null)
                video_codec = ghostData.get("video_codec").getAsString();
            if(ghostData.get("audio_codec") != null)
                audio_codec = ghostData.get("audio_codec").getAsString();
            if(ghostData.get("codec_string") != null)
                codec_string = ghostData.get("codec_string").getAsString();
            jo.addProperty("video_codec", video_codec);
            jo.addProperty("audio_codec", audio_codec);
            jo.addProperty("codec_string", codec_string);
            // Flags disagreement between the sidecar and the session, for example "total_ivs: 10
            // vs totalAnts: 12".
            if(antsArray.size() != antDownloadSession.total_ants){
                jo.addProperty("WARNING", "ANT_COUNT_MISTMATCH! total_ivs: "+ antsArray.size() + " vs totalAnts: " + antDownloadSession.total_ants);
            }

        }catch (Exception e){
            //pass
        }

    }
    /**
     * Reads the same sidecar as getAntsIvsCodecs but returns only the "ants" array, or null on any
     * read or parse error.
     */
    public JsonArray getIVs(){
        String fnls = antDownloadSession.file_nid_longstr;
        AnneFileNDE afr = getAndSetAFR(fnls);
        String neuronPath = afr.getPath();
        File neuronDir = new File(neuronPath).getParentFile();
        File ghostFile = new File(neuronDir, fnls + ".antor_ghost");

        try (FileReader reader = new FileReader(ghostFile)) {
            JsonObject ghostData = (JsonObject) JsonParser.parseReader(reader);

            JsonArray antsArray = ghostData.getAsJsonArray("ants");

            return antsArray;

        }catch (Exception e){
            //pass
        }
        return null;
    }

    /**
     * A public file is open to anyone; otherwise the recipient needs a per-user grant. No token
     * maps are touched, so this needs no synchronization.
     */
    public static Boolean verifyGhostFileAccess(String file_nid_longstr, String recipient_nid_longstr) {
        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);
        Long user_nid = anne.utils.Conversions.getSignedLong(recipient_nid_longstr);

        if(LOCALRELONHELPER.ghostFileIsPublic(file_nid))
            return true;
        return LOCALRELONHELPER.userHasGhostAccess(file_nid,user_nid);

    }






    /**
     * Issues a fresh query token on every call, with no reuse. When no account record exists, the
     * key is still accepted if the account id derived from it equals the claimed nid. An existing
     * account must match the key. The challenge is set before registration so getJO can return it
     * straight away.
     */
    public static GHOST_TOKEN add_query_token(String desired_ep, String requested_ecom, String user_nid_longstr, String user_pubkey) {
        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        //what account nid?
        Long user_nid = anne.utils.Conversions.getSignedLong(user_nid_longstr);
        //is there a user nid account?
        Account userAcct = Account.getAccount(user_nid);
        byte[] pubkey = null;

        if(userAcct == null){

            pubkey = anne.utils.Conversions.hexToBytes(user_pubkey);
            Long accountId = Account.getId(pubkey);
            // Account.getId derives the nid from the supplied key, tying a brand-new user to the
            // nid they claim.
            if(!accountId.equals( user_nid)){
            otherLogger.info("no user nid account {}, add_query_token fail", user_nid_longstr);
            return null;
            }
        }else {
            //does the account and pubkey match?
            pubkey = anne.utils.Conversions.hexToBytes(user_pubkey);
            if (!userAcct.pubKeysMatch(pubkey)) {
                otherLogger.info("pubkey mismatch for user {}, add_query_token fail", user_nid_longstr);
                return null;
            }
        }



        GHOST_TOKEN gt = new GHOST_TOKEN(GT_TYPE.GHOSTNET_QUERY, desired_ep,user_nid_longstr, pubkey);
        gt.requested_ecom = requested_ecom;
        gt.setChallenge();
        putToken(gt);

        return gt;
    }





    /**
     * After the account and key checks, both the new-token path and the reuse path refuse the
     * request when the file's views are used up or it has expired. Unlike add_ghostfile_dl, no
     * file is deleted here, and a reused token that is refused stays registered.
     */
    public static synchronized GHOST_TOKEN add_ant_download_token(String desired_ep, String file_nid_longstr, String user_nid_longstr, String user_pubkey, int total_ants) {
        CategoryLoggerManager.CategoryLogger otherLogger = NetworkParametersAnneBase.getOTHERLOGGER();
        //what account nid?
        Long user_nid = anne.utils.Conversions.getSignedLong(user_nid_longstr);
        //is there a user nid account?
        Account userAcct = Account.getAccount(user_nid);

        if(userAcct == null){
            otherLogger.info("no user nid account {}, add_ant_download_token fail", user_nid_longstr);
            return null;
        }
        //does the account and pubkey match?
        byte[] pubkey = anne.utils.Conversions.hexToBytes(user_pubkey);
        if(!userAcct.pubKeysMatch(pubkey)){
            otherLogger.info("pubkey mismatch for user {}, add_ant_download_token fail", user_nid_longstr);
            return null;
        }

        Long file_nid = anne.utils.Conversions.getSignedLong(file_nid_longstr);



        GHOST_TOKEN gt = hasToken(file_nid_longstr, user_nid_longstr, GT_TYPE.GHOSTFILE_ANTS_DL.label);

        if(gt == null){

            // The constructor's ant counters are separate; live progress is kept in the
            // AntDownloadSession attached on the next line.
            gt  = new GHOST_TOKEN(GT_TYPE.GHOSTFILE_ANTS_DL, desired_ep, file_nid_longstr, user_nid_longstr, pubkey, total_ants);
            gt.antDownloadSession = new AntDownloadSession(file_nid_longstr, total_ants);
            AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid,true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

            if(afile.maxViewsReached()) {
                otherLogger.info("max views reached, cannot create ant download token");
                //can't create ant download token if max views reached
                return null;
            }
            if(afile.getExpiresAt() != null && afile.getExpiresAt() > 0 && System.currentTimeMillis() > afile.getExpiresAt()){
                otherLogger.info("file expired, cannot create ant download token");
                //can't create ant download token if file has expired
                return null;
            }

            gt.max_views = afile.getMaxViews();
            gt.expires_at = afile.getExpiresAt();
            gt.views_used = afile.getViewsUsed();

            putToken(gt);

            return gt;

        }
        AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(file_nid,true, RelonDataEntry.DATA_SPACE.LOCAL_ONLY);

        if(afile.maxViewsReached()) {
            otherLogger.info("max views reached, cannot create ant download token");
            //can't create ant download token if max views reached
            return null;
        }
        if(afile.getExpiresAt() != null && afile.getExpiresAt() > 0 && System.currentTimeMillis() > afile.getExpiresAt()){
            otherLogger.info("file expired, cannot create ant download token");
            //can't create ant download token if file has expired
            return null;
        }

        return gt;

    }

    public static synchronized GHOST_TOKEN validateAntDownload(String theToken, String coming_in_at_endpoint, String requestorNid, String file_nidlongstr, String sig, int requestedAntIndex, Integer last_successful_ant_index) {
        if(!ghost_tokens.containsKey(theToken)){
            return null;
        }
        GHOST_TOKEN gt = ghost_tokens.get(theToken);
        if(gt.getAntDownloadSession() == null){
            return null;
        }
        // Rejects a reported index at or beyond the total: with 10 ants, index 9 passes (10 > 10
        // is false) and index 10 fails.
        if(last_successful_ant_index+1> gt.getAntDownloadSession().total_ants) {
            return null;
        }

        if(!gt.getEP().equals(coming_in_at_endpoint)) {
            return null;
        }
        if(!file_nidlongstr.equals(gt.getFileNidLongstr())){
            return null;
        }
        if(!requestorNid.equals(gt.getUserNid())){
            return null;
        }
        AnneCrypto ac = AnneCrypto.getInstance();
        byte[] sigBytes = anne.utils.Conversions.hexToBytes(sig);

        String msg = file_nidlongstr+"_ant_"+requestedAntIndex;
        byte[] msgBytes = msg.getBytes();

        boolean valid = ac.verify(sigBytes, msgBytes, gt.getPubkey(), true);
        if(!valid)
            return null;

        // Author tokens skip the limit checks and are never retired here.
        if(gt.bAUTHOR_TOKEN)
            return gt;

        if(gt.expires_at != null && gt.expires_at > 0 && System.currentTimeMillis() > gt.expires_at){
            //file timeout has expired
            gt.deleteGhostFile();
            removeToken(gt);
            return null;
        }
        // Uses the views_used copy taken at creation, not the persisted count that validateToken
        // re-reads.
        if(gt.max_views > 0 && gt.views_used >= gt.max_views){
            //max views reached
            gt.deleteGhostFile();
            removeToken(gt);
            return null;
        }

    if(gt.antDownloadSession == null){
        removeToken(gt);
        return null;
    }
        //is this ant already delivered succesfully?
        if(gt.antDownloadSession.isAntMissing(last_successful_ant_index)) {
            //mark ant as delivered
            gt.antDownloadSession.markAntDownloaded(last_successful_ant_index);

        }
        //check if the gt session is finished
        if(gt.antDownloadSession.downloaded_ants.size() >= gt.antDownloadSession.total_ants) {
            // Completion example: with 3 ants, once indices 0, 1 and 2 are in the set its size is
            // 3, so one view is counted and the token is retired.
            if(gt.max_views > 0){
                gt.incrementViewCount();
            }
            removeToken(gt);
            // Set after removal; the caller still holds the returned token and reads completion
            // from it.
            gt.antDownloadSession.isComplete = true;
        }

        return gt;
    }

    /**
     * Like validateAntDownload, but the signature covers token + ":" + requestor + ":" + file nid.
     * It marks confirmedAntIndex without a range check, and the set ignores duplicates. When the
     * set reaches the total, it counts a view and retires the token.
     */
    public static synchronized GHOST_TOKEN confirmAllAntsDownloaded(String theToken, String coming_from_endpoint, String requestorNid, String fileNid, String sig, int confirmedAntIndex) {
        if(!ghost_tokens.containsKey(theToken)){
            return null;
        }
        GHOST_TOKEN gt = ghost_tokens.get(theToken);

        if(!gt.getEP().equals(coming_from_endpoint)) {
            System.out.println("wrong endpoint.  This is gay.");
            return null;
        }
        if(!fileNid.equals(gt.getFileNidLongstr())){
            return null;
        }
        if(!requestorNid.equals(gt.getUserNid())){
            return null;
        }
        AnneCrypto ac = AnneCrypto.getInstance();
        byte[] sigBytes = anne.utils.Conversions.hexToBytes(sig);


            String msg = theToken + ":" + requestorNid + ":" + fileNid;
            byte[] msgBytes = msg.getBytes();

            boolean valid = ac.verify(sigBytes, msgBytes, gt.getPubkey(), true);
        if(!valid)
            return null;

        if(gt.bAUTHOR_TOKEN)
            return gt;

        if(gt.expires_at != null && gt.expires_at > 0 && System.currentTimeMillis() > gt.expires_at){
            //file timeout has expired
            gt.deleteGhostFile();
            removeToken(gt);
            return null;
        }
        if(gt.max_views > 0 && gt.views_used >= gt.max_views){
            //max views reached
            gt.deleteGhostFile();
            removeToken(gt);
            return null;
        }
        if(gt.antDownloadSession == null){
            removeToken(gt);
            return null;
        }


        gt.antDownloadSession.markAntDownloaded(confirmedAntIndex);

        if(gt.antDownloadSession.downloaded_ants.size() >= gt.antDownloadSession.total_ants) {
            if(gt.max_views > 0){
                gt.incrementViewCount();
            }
            removeToken(gt);
            gt.antDownloadSession.isComplete = true;
        }

        return gt;
    }


    /**
     * Set.add returns false for a repeated index, so received_count rises once per distinct index.
     * With 4 ants, receipts 0, 1, 1, 2, 3 reach a count of 4, and the token is retired.
     */
    public static synchronized void markAntUploadReceived(String tokenString, int antIndex) {
        AntUploadSession session = getAntUploadSession(tokenString);
        if(session != null) {
            if(session.received_ants.add(antIndex))
                session.received_count++;
            if(session.received_count == session.total_ants) {
                GHOST_TOKEN gt = ghost_tokens.get(tokenString);
                if(gt == null)
                    return;
                removeToken(gt);
            }
        }
    }










    public static synchronized JsonObject validateGhostTokenAnt(String xGHOSTTOKEN, String signature, int antIndex, String xREQUESTOR) {
        GHOST_TOKEN gt = ghost_tokens.get(xGHOSTTOKEN);
        if(gt == null){
            return JSON.bad("that ghost antToken doesn't exist");
        }
        String messageToVerify = gt.file_nid_longstr + "_ant_" + antIndex;

        //test permitions for this user to get this ant
        if(!gt.getUserNid().equals(xREQUESTOR)) {
            System.out.println("wrong user nid for this token!!.");
            return JSON.bad("wrong user nid for this token!");
        }


        //verify the signature
        Long user_nid = gt.getUserNidLong();
        if(user_nid == null){
            return JSON.bad("failed to get user nid from GHOST token");
        }


        Boolean success = NetworkParametersAnneBase.getInstance().verifyForNid(signature, messageToVerify, user_nid);


        if(!success) {
            System.out.println("ant token signature failed.");
            return JSON.bad("ant token signature failed.");
        }



        return null;
    }



    /**
     * Per-token download progress: a concurrent set of delivered ant indexes plus the highest
     * index seen. expires_at is set one hour after creation, while the download validators check
     * the token's own expires_at.
     */
    public static class AntDownloadSession {
        public String file_nid_longstr;
        public int total_ants;
        public int last_downloaded_index;
        public Set<Integer> downloaded_ants;
        public long expires_at;
        public boolean isComplete;

        public AntDownloadSession(String file_nid_longstr, int total_ants) {
            this.file_nid_longstr = file_nid_longstr;
            this.total_ants = total_ants;
            // -1 means nothing has been delivered, so getNextMissingAnt starts at index 0.
            this.last_downloaded_index = -1;
            this.downloaded_ants = ConcurrentHashMap.newKeySet();
            this.expires_at = System.currentTimeMillis() + (60 * 60 * 1000); // 1 hour expiry
            this.isComplete = false;
        }

        /**
         * Adds the index and raises the high-water mark only when the index is higher, so
         * out-of-order deliveries keep the largest value.
         */
        public void markAntDownloaded(int antIndex) {
            downloaded_ants.add(antIndex);
            if(antIndex > last_downloaded_index) {
                last_downloaded_index = antIndex;
            }
        }

        public boolean isAntMissing(int antIndex) {

            return !downloaded_ants.contains(antIndex);
        }

        /**
         * Scans 0 up to last_downloaded_index + 1 for the first gap. For example, {0, 1, 3} with
         * last 3 gives 2, and {0, 1, 2} with last 2 gives 3.
         */
        public int getNextMissingAnt() {
            for(int i = 0; i <= last_downloaded_index + 1; i++) {
                if(!downloaded_ants.contains(i)) {
                    return i;
                }
            }
            return last_downloaded_index + 1;
        }
    }








    /**
     * Per-token upload progress: a concurrent set of received ant indexes, with received_count
     * tracking its distinct additions, and an expiry one hour after creation.
     */
    public static class AntUploadSession {
        public String file_nid_longstr;
        public int total_ants;
        public Set<Integer> received_ants;
        public int received_count;
        public long expires_at;

        public AntUploadSession(String file_nid_longstr, int total_ants) {
            this.file_nid_longstr = file_nid_longstr;
            this.total_ants = total_ants;
            this.received_ants = ConcurrentHashMap.newKeySet();
            this.received_count = 0;
            this.expires_at = System.currentTimeMillis() + (60 * 60 * 1000); // 1 hour expiry
        }

        /**
         * True once the clock passes the one-hour mark set in the constructor.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expires_at;
        }
    }

}
