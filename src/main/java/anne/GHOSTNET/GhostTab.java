/*
 * Models a ghost tab: a keyless neuron whose id is derived from two user ids, plus an on-chain
 * account that holds the funds they pool. loadTab reads the tab neuron and its outgoing relations,
 * sorts them into fundings, square-ups and the two identity links, then checks the users and the
 * neuron and sets the existence and validity flags that the static entry points read afterwards.
 * Funding runs through fundGhostTab_validate, which creates the neuron and identity relations when
 * they are missing, then fundGhostTab_mining and funding_final, which create the account and
 * record a ledger entry. A square-up runs through squareUp_api, which checks the amount,
 * membership, pending state and the other party's signature, then squareUp_final, which moves the
 * amount from the tab account to the broadcaster. Ledger records are written only when the
 * discovery service reports the pair as ledgerable and the ghost manager already tracks the tab.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.db.tables.Relons;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.AnnodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.HelperFuncts;
import anne.utils.NEURONCACHE;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.LegacyException;
import brs.db.sql.Db;
import brs.services.AccountService;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GhostTab   {

    private static final Logger logger = LoggerFactory.getLogger(GhostTab.class);

    /**
     * Only the two-user constructor assigns a type (BI_DIRECTIONAL); a tab built from tab_nid
     * alone keeps gtt null.
     */
    enum GHOST_TAB_TYPE {BI_DIRECTIONAL,SERVICE_COURIER};

    public GHOST_TAB_TYPE gtt = null;
    /**
     * Both users are given by the two-user constructor; otherwise loadTab fills them from identity
     * relations in the order they are read.
     */
    public Long user_nid1=null;
    public Long user_nid2=null;
    /**
     * Guard that makes loadTab run once; it stays false when a user fails the identity check, so a
     * later loadTab call repeats the whole load.
     */
    public Boolean bTAB_DATA_LOADED=false;
    /**
     * True only after the neuron passes every check and the on-chain account is found;
     * squareUp_api refuses tabs where it is false.
     */
    public Boolean bTAB_EXISTS=false;
    /**
     * Set only when no tab neuron is found; fundGhostTab_validate reads it to decide whether the
     * neuron must be created.
     */
    public Boolean bIS_VALID_GHOST_TAB_NEW = false;
    public Long tab_nid = null;
    /**
     * Filled by loadTab from the tab's relations; genGhostBalance sums them, and the square-up
     * count is part of every signed square-up message.
     */
    private ArrayList<NarrRecord> fundings = new ArrayList<NarrRecord>();
    private ArrayList<NarrRecord> square_ups = new ArrayList<NarrRecord>();
    private NeuronsRecord ghostTabNR=null;

    public NeuronsRecord getNR() {
        return ghostTabNR;
    }

    /**
     * Stays null until loadTab passes every check and finds the account; minSquareUp returns false
     * while it is null.
     */
    private Account ghostTabACCT=null;

    public Boolean bIS_VALID_GHOST_TAB = false;
    public String invalid_reason = null;
    public int expire_blocks_delta = 0;

    /**
     * FUND_TX_FEE is taken off each funding before it is credited and is used by minFund;
     * SQUARE_UP_CHAIN_TX_FEE appears here only in the error text of squareUp_api.
     */
    public static Long SQUARE_UP_CHAIN_TX_FEE = 100L;
    public static Long FUND_TX_FEE            = 100L;
    public static Long MIN_SQUARE_UP_ANNIES   = 10000L;
    public static Long MIN_FUND               = 10000L;

    /**
     * Set by loadTab when any funding or square-up relation has height -1, the height
     * insertHackedRelon writes; squareUp_api refuses a new square-up while the square-up flag is
     * set.
     */
    public Boolean bPENDING_FUND = false;
    public Boolean bPENDING_SQUARE_UP = false;


    //not persisted
    public Long _annies_signed_for_this_tx=0L;

    /**
     * Passes only when the tab account is loaded and the amount is positive, at most the account
     * balance and at least MIN_SQUARE_UP_ANNIES. Example with a balance of 50000: 20000 passes,
     * 5000 fails the minimum, 60000 fails the balance check.
     */
    public Boolean minSquareUp(Long requesting_nid,Long requested_total_annies) {

        if (ghostTabACCT == null) {
            return false;
        }

        Long ghost_tab_annies = ghostTabACCT.getBalanceANNIES();

        if (requested_total_annies == null || requested_total_annies <= 0) {
            return false;
        }

        if (requested_total_annies > ghost_tab_annies) {
            return false;
        }

        if (requested_total_annies < MIN_SQUARE_UP_ANNIES) {
            return false;
        }

        return true;

    }

    /**
     * The amount left after the fee must be strictly greater than MIN_FUND: 10100 gives 10000,
     * which fails; 10101 passes. A null argument throws NullPointerException when it is unboxed.
     */
    public static Boolean minFund(Long annies) {

        if (annies-FUND_TX_FEE > MIN_FUND) {
            return true;
        }
        return false;

    }



    //the typical loading situation is both users known
    public GhostTab(Long user_nid1,Long user_nid2) {
        this.user_nid1 = user_nid1;
        this.user_nid2 = user_nid2;
        // The id depends only on the unordered pair, so (a,b) and (b,a) load the same tab.
        this.tab_nid = __get_emulated_nid(user_nid1,user_nid2);
        this.gtt = GHOST_TAB_TYPE.BI_DIRECTIONAL;
        // Each constructor loads right away, so a later loadTab call by a caller returns at the
        // guard unless the first load left bTAB_DATA_LOADED false.
        loadTab();            
    }


    //a 'lookup by tab_nid' style loading
    public GhostTab(Long tab_nid) {
        // Users are unknown here and come from the identity relations read in loadTab.
        this.tab_nid = tab_nid;
        loadTab();
    }


    /**
     * Each user's balance is the sum of the fundings whose from_nid is that user, minus the
     * square-ups whose from_nid is that user; relations from any other id are ignored. Example:
     * user1 funds 350 and 500 and squares up 100, user2 funds 200, giving 750 and 200 with a total
     * of 950 that must equal the account balance. Requires ghostTabACCT to be loaded, otherwise
     * the balance read throws NullPointerException.
     */
    public JsonObject genGhostBalance() {

        Long user1_balance = 0L;
        Long user2_balance = 0L;

        //user balances from fundings, minus square ups
        for (NarrRecord narr : fundings) {

            if (narr.getFromNid().equals(user_nid1)) {
                user1_balance = user1_balance + narr.getAnnies();
            }
            else if (narr.getFromNid().equals(user_nid2)) {
                user2_balance = user2_balance + narr.getAnnies();
            }
        }

        for (NarrRecord narr : square_ups) {

            if (narr.getFromNid().equals(user_nid1)) {
                user1_balance = user1_balance - narr.getAnnies();
            }
            else if (narr.getFromNid().equals(user_nid2)) {
                user2_balance = user2_balance - narr.getAnnies();
            }
        }



        JsonObject jo = new JsonObject();

        Long tab_balance_annies = ghostTabACCT.getBalanceANNIES();

        jo.addProperty("tab_balance_annies", tab_balance_annies);

        // The sum unboxes to a primitive long, so the Long on the right is compared by value and
        // not by reference.
        if (user1_balance+user2_balance != tab_balance_annies) {
            jo.addProperty("reason", "catastrophic tab balance mismatch!!!");
            jo.addProperty("status", "bad");
        }
        else {
            jo.addProperty("reason", "tab is balanced");
            jo.addProperty("status", "good");
        }


        JsonObject jo1 = new JsonObject();
        jo1.addProperty("user1", Conversions.getUnsignedString(user_nid1));
        jo1.addProperty("user1_balance_annies",user1_balance);
        jo.add("user1",jo1);

        JsonObject jo2 = new JsonObject();
        jo2.addProperty("user2", Conversions.getUnsignedString(user_nid2));
        jo2.addProperty("user2_balance_annies",user2_balance);
        jo.add("user2",jo2);


        return jo;
    }



    public int getFundingsCnt()  {
        return fundings.size();
    }

    /**
     * Reads the neuron from NEURONCACHE and its relations from DBHelper, then runs the user,
     * class, origin and owner checks in order; each failure returns at once with its own flag
     * state and invalid_reason.
     */
    public  void loadTab() {

        if (bTAB_DATA_LOADED) {
            logger.info("++ (GHOSTTAB) ++ tab already loaded");
            return;
        }


        ghostTabNR = NEURONCACHE.getNeuron(tab_nid);

        // With no neuron the tab counts as new: loaded and not existing, with bIS_VALID_GHOST_TAB
        // left false.
        if (ghostTabNR == null) {
            bTAB_DATA_LOADED=true;
            bTAB_EXISTS = false;
            bIS_VALID_GHOST_TAB_NEW = true;
            logger.info("++ (GHOSTTAB) ++ NO TAB NEURON YET TO LOAD");
            return;
        }
        // Only a null result takes this path; an empty collection continues with the users the
        // constructor gave.
        Collection<NarrRecord> outs = DBHelper.getAllOuts(tab_nid);
        if (outs == null) {

            bTAB_DATA_LOADED=true;
            bTAB_EXISTS = false;
            logger.info("++ (GHOSTTAB) ++ NO OUTS IN TAB NEURON");
            return;
        }
            

        // Pending flags are cleared before the scan, so they reflect only the relations read now.
        bPENDING_FUND = false;
        bPENDING_SQUARE_UP = false;

        //recall that this neuron's 'outs' are INcoming to this tab
        for (NarrRecord narr : outs) {

            if (narr.getReln().equals(GHOSTDBManager.NID_FUND_GHOST)) {
                fundings.add(narr);
                // Height -1 marks a relation not yet at a block height, which makes this funding
                // pending.
                if (narr.getHeight()==-1) {
                    bPENDING_FUND = true;
                }


            }

            else if (narr.getReln().equals(GHOSTDBManager.NID_SQUARE_UP_GHOST)) {    
                square_ups.add(narr);
                if (narr.getHeight()==-1) {
                    bPENDING_SQUARE_UP = true;
                }
            }
            else if (narr.getReln().equals(Consts.NID_IDENTITY)) {
                // Identity relations fill only empty user slots; with the two-user constructor
                // both slots are set, so these relations change nothing, and any third identity
                // relation is ignored.
                if (user_nid1==null) {
                    user_nid1 = narr.getToA();
                }
                else if (user_nid2==null) {
                    user_nid2 = narr.getToA();
                }
            }

        }

        //both nids MUST BE valid ANNE nids for this to even be a valid GHOST TAB

        if (!DBHelper.isIdentityFundOrAnnorg(user_nid1)) {
            // Unlike the class, origin and owner failures below, a failed user check leaves the
            // load unfinished.
            bIS_VALID_GHOST_TAB = false;
            //because it wasn't checked!
            bTAB_DATA_LOADED=false;
            invalid_reason = "both nids in ghost fund MUST BE ANNE IDENTITIES (" + Conversions.getUnsignedString(user_nid1) + ")";
            logger.warn("++ (GHOSTTAB) ++ WRONG NID TYPE {} IN ACCOUNT",user_nid1);
            return;

        }

        if (!DBHelper.isIdentityFundOrAnnorg(user_nid2)) {
            bIS_VALID_GHOST_TAB = false;
            //because it wasn't checked!
            bTAB_DATA_LOADED=false;
            invalid_reason = "both nids in ghost fund MUST BE ANNE IDENTITIES (" + Conversions.getUnsignedString(user_nid2) + ")";
            logger.warn("++ (GHOSTTAB) ++ WRONG NID TYPE {} IN ACCOUNT",user_nid2);
            return;

        }


        // A neuron of another class marks the load complete but invalid, so later loadTab calls do
        // not recheck it.
        if (!ghostTabNR.getBe().equals(Consts2.NID_GHOST_TAB)) {
            bIS_VALID_GHOST_TAB=false;
            bTAB_DATA_LOADED=true;
            //because it WAS checked!
            invalid_reason = "wrong class!  Must be Consts2.NID_GHOST_TAB";
            logger.warn("++ (GHOSTTAB) ++ WRONG class neuron for this tab. HOW?");
            return;
        }


        //origin 5 is origin_node_keyless
        if (ghostTabNR.getOrigin() != 5) {
            bIS_VALID_GHOST_TAB=false;
            bTAB_DATA_LOADED=true;
            //because it WAS checked!
            invalid_reason = "ghost tabs can only be origin_node_keyless!";
            logger.warn("++ (GHOSTTAB) ++ ghost tab must be origin_node_keyless");
            return;
        }

        // The owner must be Consts.NID_ANNE; any other owner makes the tab invalid.
        if (!ghostTabNR.getOwnedBy().equals(Consts.NID_ANNE)) {
            bIS_VALID_GHOST_TAB=false;
            bTAB_DATA_LOADED=true;
            //because it WAS checked!
            invalid_reason = "ANNE must own all ghost tabs!";
            logger.warn("++ (GHOSTTAB) ++ ANNE must own all ghost tabs");
            return;
        }   


        // A tab that passes every check but has no account yet is valid but not existing;
        // funding_final creates the account through applyTxStage.
        ghostTabACCT = Account.getAccount(tab_nid);
        if (ghostTabACCT==null) {
            bTAB_EXISTS= false;
            bTAB_DATA_LOADED=true;
            bIS_VALID_GHOST_TAB=true;
            logger.warn("++ (GHOSTTAB) ++ GHOST TAB BLOCKCHAIN ACCT DOESN'T EXIST yet!");
            return;
        }


        //ok, all is good...
        bTAB_EXISTS=true;
        bTAB_DATA_LOADED=true;
        bIS_VALID_GHOST_TAB=true;        
    }


    //squareUp() (ONLY broadcaster signs... so this is it.)
    //validate performs the API-level vals
    public static String squareUp_api(Long tab_nid, Long requesting_nid,String innerSig) {

        //let's load the ghost tab
        GhostTab GTAB = new GhostTab(tab_nid);
        // The constructor has already loaded, so this call normally returns early at the guard.
        GTAB.loadTab();


        //the innerSig MUST BE a concat of annies_requested + SIG
        String[] parts = innerSig.split("::");
        // The expected form is "amount::hexsig", for example "20000::ab12..."; a string with a
        // second separator splits into three parts and is refused.
        if (parts.length != 2) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) innerSig must be annies_requested::SIG");
            return "(squareUp_api) innerSig must be annies_requested::SIG";
        }


        Long annies;
        try {
            // Parsing here turns a non-numeric amount into an error string; squareUp_validate
            // parses the same field without a catch.
            annies = Long.parseLong(parts[0]); // the FIRST FIELD is the annies
        } catch (NumberFormatException e) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) innerSig must be annies_requested::SIG");
            return "(squareUp_api) innerSig must be annies_requested::SIG";
        }
        GTAB._annies_signed_for_this_tx=annies;

        // The amount is checked before validity, so a tab whose account was never loaded reports
        // the minimum-amount message. The method returns null on success and an error string
        // otherwise.
        if (!GTAB.minSquareUp(requesting_nid,annies)) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) Ghost tab square up must be for min amount");
            return "Ghost tab square up must be for min amount " + MIN_SQUARE_UP_ANNIES + " annies - fee " + SQUARE_UP_CHAIN_TX_FEE;
        }


        if (!GTAB.bIS_VALID_GHOST_TAB) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) This {} is an invalid ghost tab",tab_nid);
            return "This is an invalid ghost tab.";
        }


        if (!GTAB.bTAB_EXISTS) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) This {} ghost tab doesnt exist, can't square up!",tab_nid);
            return "ghost tab doesn't exist";
        }


        if (!GTAB.bIS_VALID_GHOST_TAB) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) This {} ghost tab is invalid",tab_nid);
            return "ghost tab is invalid";
        }


        //shennanigans 01: ONLY a user IN the ghost tab can request a square up
        if (!GTAB.user_nid1.equals(requesting_nid) && !GTAB.user_nid2.equals(requesting_nid)) {
            // The requester must be one of the two users, because the signature check below needs
            // the other user as signer.
            GTAB.bIS_VALID_GHOST_TAB=false;
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) this user {} is NOT in this {} tab!",requesting_nid,tab_nid);
            return "this user is NOT in this tab!";
        }


        //shennanigans 02: ONLY one pending square up allowed at a time
        if (GTAB.bPENDING_SQUARE_UP) {
            // A square-up relation still at height -1 blocks a new request until it gets a height.
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) there is alreayd a pending square up for tab {}",tab_nid);
            return "only one square up allowed at a time (shennanigans defense)";
        }



        //shennanigans: MUST be a valid inner sig
        Boolean good = GTAB.squareUp_validate(requesting_nid,innerSig);
        // Validation splits innerSig again and verifies the other user's signature over the amount
        // it carries.
        if (!good) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_api) signature bad for tab {}",tab_nid);
            return "signature was bad and didn't validate";
        }


        return null;
    }

    /**
     * Takes the amount separately and innerSig as bare hex, and decodes it with
     * Conversions.hexToBytes; otherwise it builds and checks the same message as
     * squareUp_validate.
     */
    public Boolean squareUp_GHOSTNET_test_validate(Long broadcaster_nid,Long annies, String innerSig) {

        Long signer_of_inner_msg_nid = null;

        if (!bTAB_DATA_LOADED) {
            this.loadTab();
        }


        // The signer is always the other user: a broadcaster equal to user1 is verified against
        // user2's public key, and the reverse.
        if (broadcaster_nid.equals(this.user_nid1) ) {
            signer_of_inner_msg_nid = this.user_nid2;
        }
        else if (broadcaster_nid.equals(this.user_nid2) ) {
            signer_of_inner_msg_nid = this.user_nid1;
        }
        else {
            System.out.println("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) problem,requesting_nid is not in this ghost tab!");
            return false;
        }

        String tab_nidlongstr = Conversions.getUnsignedString(tab_nid);
        String broadcaster_nidlongstr = Conversions.getUnsignedString(broadcaster_nid);

        //we use cnt of square ups, because that'll shield a hacked square_up
        //not ONLY in id but ALSO in time
        int cnt_square_ups_so_far = square_ups.size();

        //the message signed is the SAME by both parties (for broadcaster & validators)
        String message_to_verify = cnt_square_ups_so_far + "::" + tab_nidlongstr + "::" + annies + "::"+ broadcaster_nidlongstr;


        logger.info("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) msg to verify {} from non_signer {} signed by {}",message_to_verify,broadcaster_nidlongstr,Conversions.getUnsignedString(signer_of_inner_msg_nid));

        // The verified bytes must match exactly what the signer signed, for example
        // "2::123::20000::456" for two earlier square-ups, tab 123, 20000 annies and broadcaster
        // 456.
        byte[] msgBytes =  Convert.toBytes(message_to_verify);
        byte[] sig_from_msgSigner = Conversions.hexToBytes(innerSig);


        //now verify
        Account signerAcct = Account.getAccount(signer_of_inner_msg_nid);
        logger.info("++ (GHOSTTAB) ++ inner sig {}",innerSig);
        // The signer's public key comes from their chain account, so a signer with no account
        // cannot be verified.
        if (signerAcct == null) {
            System.out.println("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) other account must be on chain!");
            return false;
        }
        byte[] pubkey_of_msgSigner = signerAcct.getPublicKey();
        logger.info("++ (GHOSTTAB) ++ accoutn of signer {}",signerAcct.getId());

        AnneCrypto ac = AnneCrypto.getInstance();
        Boolean bGOOD = ac.verify(sig_from_msgSigner, msgBytes, pubkey_of_msgSigner, true);

        return bGOOD;



    }


    //NOTE: ghost tabs are bidirectional only
    public Boolean squareUp_validate(Long broadcaster_nid,String innerSig) {

        Long signer_of_inner_msg_nid = null;


        // Loads only if not already loaded, so the square-up count in the message matches the
        // relations this object holds.
        if (!bTAB_DATA_LOADED) {
            this.loadTab();
        }

        String[] parts = innerSig.split("::");
        if (parts.length != 2) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_validate) innerSig must be annies_requested::SIG");
            return false;
        }


        // A non-numeric amount throws NumberFormatException out of this method; squareUp_api
        // parses it first and returns an error before calling here.
        Long annies = Long.parseLong(parts[0]); // the FIRST FIELD is the annies
        if (annies <= 0) {
            logger.warn("++ (GHOSTTAB) ++ (squareUp_validate) annies_requested must be positive");
            return false;
        }
        this._annies_signed_for_this_tx = annies;
        // From here innerSig holds only the hex signature, and the amount goes into the message as
        // a separate field.
        innerSig = parts[1]; //we replace here




        // Same signer choice as the test method: the user who did not broadcast signs the inner
        // message.
        if (broadcaster_nid.equals(this.user_nid1) ) {
            signer_of_inner_msg_nid = this.user_nid2;
        }
        else if (broadcaster_nid.equals(this.user_nid2) ) {
            signer_of_inner_msg_nid = this.user_nid1;
        }
        else {
            System.out.println("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) problem,requesting_nid is not in this ghost tab!");
            return false;
        }

        String tab_nidlongstr = Conversions.getUnsignedString(tab_nid);
        String broadcaster_nidlongstr = Conversions.getUnsignedString(broadcaster_nid);

        //we use cnt of square ups, because that'll shield a hacked square_up
        //not ONLY in id but ALSO in time
        int cnt_square_ups_so_far = square_ups.size();


        //the message signed is the SAME by both parties (for broadcaster & validators)
        String message_to_verify = cnt_square_ups_so_far + "::" + tab_nidlongstr + "::" + annies.toString() + "::"+ broadcaster_nidlongstr;


        logger.info("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) msg to verify {} from non_signer {}",message_to_verify,broadcaster_nidlongstr);

        // When another square-up relation is added the count changes, so a signature made over
        // "1::..." no longer matches a message built as "2::...".
        byte[] msgBytes =  Convert.toBytes(message_to_verify);
        byte[] sig_from_msgSigner = Convert.parseHexString(innerSig);

        //now verify
        Account signerAcct = Account.getAccount(signer_of_inner_msg_nid);
        if (signerAcct == null) {
            System.out.println("++ (GHOSTTAB) ++ (squareUp_GHOSTNET_test_validate) other account must be on chain!");
            return false;
        }
        byte[] pubkey_of_msgSigner = signerAcct.getPublicKey();

        AnneCrypto ac = AnneCrypto.getInstance();
        // Returns the verifier's result directly; squareUp_api treats false as a bad signature.
        Boolean bGOOD = ac.verify(sig_from_msgSigner, msgBytes, pubkey_of_msgSigner, true);

        return bGOOD;

    }



    //SQUARE UP: This is a TRANSFER TO SET AMOUNT to the SENDER!!!!!!!!!!!!!!!!!!
    public static void squareUp_final(Long txid,Long tab_nid,Long broadcaster_nid,String innerSig,int height) {


        // Runs no validity, membership or signature checks of its own and expects innerSig in the
        // "amount::hexsig" form; a malformed string throws while it is split or parsed.
        logger.info("++ (GHOSTTAB) ++ squareUp_final txid: {}",txid);


        //NOTE: the user_nid MUST be one of the 
        //2x users of the this ghost tab

        //let's load the ghost tab
        GhostTab GTAB = new GhostTab(tab_nid);
        GTAB.loadTab();


        String[] parts = innerSig.split("::");
        Long annies = Long.parseLong(parts[0]); // the FIRST FIELD is the annies
        GTAB._annies_signed_for_this_tx=annies;
        innerSig = parts[1]; 


        // The full signed amount is paid out; no square-up fee is deducted in this method.
        Long actual_payout = annies;


        //we have the broadcaster, nice...
        Account userGettingCoin = Account.getAccount(broadcaster_nid);
        Account thisTabAcct = GTAB.ghostTabACCT;

        AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();


        // The broadcaster is credited and the tab debited by the same amount in both balance and
        // unconfirmed balance, so the total across the two accounts stays the same.
        accountService.addToBalanceAndUnconfirmedBalanceANNIES(userGettingCoin, actual_payout);
        accountService.addToBalanceAndUnconfirmedBalanceANNIES(thisTabAcct, -actual_payout);



        String nid1 = Conversions.getUnsignedString(GTAB.user_nid1);
        String nid2 = Conversions.getUnsignedString(GTAB.user_nid2);
        
        AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
        // Balances have already moved on every node; the gates below decide only whether this node
        // records the ledger entry.
        if (!ad.ledgerable(nid1,nid2)) {
            return;
        }


        try {
            // Only tabs already initialised in the ghost manager get a ledger entry; a database
            // error is printed and the entry is skipped.
            if (!ANNE.getGhostM().accountExists(tab_nid)) {
                return;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            return;
        }






        try {
            Boolean bADD_TO_PENDING = false;

            // The other user, found from the broadcaster, is passed as the third argument, where
            // funding_final passes the funder.
            Long other_nid = GTAB.getOtherNid(broadcaster_nid);
            ANNE.getGhostM().insertGhostSyncableTx(   
                    txid,    
                    GTAB.tab_nid,    
                    other_nid,            
                    GHOSTDBManager.NID_SQUARE_UP_GHOST ,  
                    broadcaster_nid,     
                    annies ,    
                    height,
                    null, 
                    txid, 
                    null,
                    bADD_TO_PENDING,
                    null);


            //SQUARE UP: We have to ensure the other NID is the FROM NID!!!!!



            //debug - make sure tx is on ghost tx ledger
            GHOSTDBManager.GhostTransaction ghostx = ANNE.getGhostM().getGhostTx(txid);
            // Reads the entry back only to log whether it landed; the result does not change the
            // outcome.
            if (ghostx == null) {
                logger.warn("++ (GHOSTTAB) ++ GHOST TX WAS NOT PUT ON GHOST-LEDGER {}",txid);
            }
            else {
                logger.info("++ (GHOSTTAB) ++ GHOST TX {} (as of squareup_final) is on the ghost ledger",txid);

            }



        } catch (SQLException e) {
        
            //IMPORTANT: this is ONLY the case when a ledgerable tx occoured for us!
            logger.warn("++ (GHOSTTAB) ++ squareUp_final insertGhostSync@bleTx FAIL: {}",e.toString());
            e.printStackTrace();
        }



    }





    /**
     * Returns user2 when nid equals user1 and user1 for any other value, including an id in
     * neither slot: with users 3 and 7, getOtherNid(3) gives 7, while 7 and 9 both give 3.
     */
    public Long getOtherNid(Long nid) {

        if (this.user_nid1.equals(nid)) {
            return this.user_nid2;
        }
        else  {
            return this.user_nid1;    
        }

        
    }



    //this is when common FUND buttons is pressed to fund ghost tab
    public static GhostTab fundGhostTab_mining(Long txid, Long funder_nid,Long other_nid,Long annies,int height) {

        //let's load the ghost tab
        GhostTab GTAB = new GhostTab(funder_nid,other_nid);
        // The two-user constructor derives the tab id from the funder and the other user, so
        // either may fund the same tab.
        GTAB.loadTab();

        // A tab whose neuron is not found, or that fails a check, gets no funding here; the
        // GhostTab is returned either way so the caller can read its flags.
        if (GTAB.bIS_VALID_GHOST_TAB) {

            Long actual_annies = (annies - GhostTab.FUND_TX_FEE);
            //450 annies - 100 = 350 goes in ghost tab

            //at this point we're ok to mine it...
            GTAB.funding_final(txid,funder_nid,other_nid,actual_annies,height);

        }



        return GTAB;

    }

    /**
     * Changes no balance itself; it makes sure the tab account exists and, on nodes tracking this
     * pair, records the funding on the ghost ledger.
     */
    public void funding_final(Long txid,Long funder_nid,Long other_nid,Long annies,int height) {

        // The account must exist before the funded amount can show on it; an exception from
        // applyTxStage is printed and the method continues.
        if (!bTAB_EXISTS) {

            //we HAVE to apply the tab so the money can show up
            try {
                applyTxStage();
            } catch (LegacyException.NotValidException e) {
                e.printStackTrace();
            }


        }


        String nid1 = Conversions.getUnsignedString(user_nid1);
        String nid2 = Conversions.getUnsignedString(user_nid2);
        
        AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
        // Nodes for which the pair is not ledgerable keep no ghost record for it.
        if (!ad.ledgerable(nid1,nid2)) {
            logger.info("++ (GHOSTTAB) ++ this ghost tab accoutn with nid1 {} and nid2 {} is not ledgerable for us.  Do nothing.",nid1,nid2);
            return;
        }


        try {
            // A ledger entry is written only for tabs initialised in the ghost manager; a query
            // error aborts without writing.
            if (!ANNE.getGhostM().accountExists(tab_nid)) {
                logger.warn("++ (GHOSTTAB) ++ GHOST TAB DOESNT EXIST ON THIS ANNODE, DO NOTHING.");
                return;
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            return;
        }



        try {
            // Passed as false, so the funding goes in as a plain input rather than a pending
            // entry.
            Boolean bADD_TO_PENDING = false;

            logger.info("++ (GHOSTTAB) ++ inserting ghost tx for funding {}", txid);


            //this is just an input to the ghost tab.
            //it will be persisted on the ghost tab anyway
            //so the pendings are not merged here

            ANNE.getGhostM().insertGhostSyncableTx(   
                    txid,    
                    tab_nid,    
                    funder_nid,            
                    GHOSTDBManager.NID_FUND_GHOST ,  
                    other_nid,     
                    annies ,    
                    height,
                    null, 
                    txid, 
                    null,
                    bADD_TO_PENDING,
                    null);


        } catch (SQLException e) {
            logger.warn("++ (GHOSTTAB) ++ funding_final insertGhostSyncableTx FAIL for txid {}: {}",txid,e.toString());
            e.printStackTrace();
        }



    }


    
    /**
     * Returns null for a non-fund relation or for an existing tab that is invalid; returns the tab
     * unchanged when its account exists or its neuron is already in the database; otherwise
     * creates the neuron, the two identity relations and, where ledgerable, the ghost tracking
     * entry.
     */
    public static GhostTab fundGhostTab_validate(Long txid,Long reln_nid,   Long sender_nid,Long other_nid  ) throws LegacyException.NotValidException  {

        //wrong action
        if (!reln_nid.equals(GHOSTDBManager.NID_FUND_GHOST)) {
            return null;
        }



        GhostTab GTAB = new GhostTab(sender_nid,other_nid);

        // Any exception during the load is printed and validation continues with whatever flags
        // the load had set.
        try {
            GTAB.loadTab();             
        }
        catch(Exception e) {
            e.printStackTrace();
        }


        //IMPORTANT: WE *NEVER* UPDATE an ANNE CORE NEURON
        //we ONLY do so when the TAB neuron is not pre-existing
        if (GTAB.bIS_VALID_GHOST_TAB_NEW) {

            System.out.println("++ (GHOSTTAB) ++ make the ghost tab neuron");





        }
        else if (!GTAB.bIS_VALID_GHOST_TAB_NEW && !GTAB.bIS_VALID_GHOST_TAB) {

            //this ghost tab prexists and is somehow invalid
            return null;

        }





        // An existing account means the neuron and relations were set up before, so nothing more
        // is created.
        if (GTAB.bTAB_EXISTS) {

            return GTAB;


        }



        try {


            

            // Checks the database directly, so a neuron found there is not created twice even when
            // the load found no neuron.
            NeuronsRecord nr = DBHelper.getNeuron(GTAB.tab_nid);
            if (nr != null) {
                logger.warn("++ (GHOSTTAB) ++ NEURON {} already exists. ",GTAB.tab_nid );
                return GTAB;
            }
            
            logger.warn("++ (GHOSTTAB) ++ WHERE IS OUR DAMN GHOST TAB NEURON GOING???  {}",GTAB.tab_nid );


            
            
            //XX THIS HACK CAN TRASH THE NEURON!@!!@!@ API!
            //origin 5 is origin_node_keyless
            HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(GTAB.tab_nid, 
                    "ghost tab", 
                    Consts2.NID_GHOST_TAB, 
                    Consts.NID_ANNE,
                    null, 
                    (byte) 5, 
                    (byte) 0, 
                    txid, 
                    (byte) 0);

            

            
            //insert user relons
            //GTAB wast just created. we know the user_nid is the to_a
            
            
            Long txid_user1_emu = Conversions.getSeededLongFromAnotherLong(GTAB.tab_nid + GTAB.user_nid1);
            Long txid_user2_emu = Conversions.getSeededLongFromAnotherLong(GTAB.tab_nid + GTAB.user_nid2);
            
            // Both relations carry Consts.NID_IDENTITY with a user as target, which is what
            // loadTab reads to fill user_nid1 and user_nid2 when a tab is loaded by tab_nid alone.
            Db.useDSLContext(ctx-> {
                DBHelperInternal.insertNodeRelon(ctx,txid,txid_user1_emu,GTAB.tab_nid , (byte) 3,Consts.NID_IDENTITY ,(byte) 1 , GTAB.user_nid1, "", "ghosttab user1");
                DBHelperInternal.insertNodeRelon(ctx,txid,txid_user2_emu,GTAB.tab_nid , (byte) 3,Consts.NID_IDENTITY ,(byte) 1 , GTAB.user_nid2, "", "ghosttab user2");            
            });
            
            
                        
            String nid1 = Conversions.getUnsignedString(GTAB.user_nid1);
            String nid2 = Conversions.getUnsignedString(GTAB.user_nid2);

            AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
            // Only nodes that track this pair register the tab with the ghost manager, which
            // funding_final and squareUp_final later check through accountExists.
            if (ad.ledgerable(nid1,nid2)) {

                try {
                    ANNE.getGhostM().initGhostTab(GTAB.tab_nid,GTAB.user_nid1,GTAB.user_nid2);
                } catch (SQLException e) {

                    //should never happen since the prechecks pass
                    logger.warn("++ (GHOSTTAB) ++ error inserting ghost tab nid {}",GTAB.tab_nid);
                    e.printStackTrace();
                }


            } 
            else {
                logger.info("++ (GHOSTTAB) ++ Not a ghost tab we track on this node.  No ghost tab insert. Carry on.");
            }



            // The returned object still holds the flags from before creation, so bTAB_EXISTS stays
            // false.
            return GTAB;       
            
            
        } catch (LegacyException.NotCurrentlyValidException e1) {

            
            //TODO: needs recourse
            
            throw new LegacyException.NotValidException("++ (GHOSTTAB) ++ TO DO FIX THIS. WILL NEED RECOURSE");
            
        }          

    }





    /**
     * Fetches or creates the chain account for tab_nid so funds can be credited to it;
     * funding_final calls this when the load found no account.
     */
    public void applyTxStage() throws LegacyException.NotValidException {

        // Without a tab_nid there is no account id, so the method only prints a message and
        // returns.
        if (tab_nid == null) {
            System.out.println("++ (GHOSTTAB) ++ must have a tab_nid here!");
            return;
        }

        logger.info("++ (GHOSTTAB) ++ apply stage for new ghost tab {} {}",tab_nid,Conversions.getUnsignedString(tab_nid));

        //generate account
        Account account = Account.getOrAddAccount(tab_nid);

        account.apply(new byte[32], 0);

        return;

    }





    public static Long __get_emulated_nid(Long user_nid1,Long user_nid2) {


        String user_nid1_longstr = Conversions.getUnsignedString(user_nid1);
        String user_nid2_longstr = Conversions.getUnsignedString(user_nid2);

        //hash the lower nid first so the order of the users doesn't matter
        if (user_nid1<user_nid2) {
            // The signed order decides which id goes first and the unsigned strings are joined:
            // (3,7) and (7,3) both hash "37", so the result is symmetric. Equal ids take the
            // second branch and give the same string either way.
            return Conversions.getSeededLongFromString(user_nid1_longstr + ""+ user_nid2_longstr + "");   
        }
        

        return Conversions.getSeededLongFromString(user_nid2_longstr + ""+ user_nid1_longstr + "");

    }

    /**
     * Inserts one relation from the tab to the broadcasting user with the given action, amount,
     * height -1 and the txid as its dependency; height -1 is what loadTab reads as pending.
     * Returns 1 when a row is inserted and 0 when a conflicting row already exists.
     */
    public int insertHackedRelon(DSLContext ctx,Long txid,Long broadcasting_user_nid,Long action_nid,Long annies) {

        logger.info("++ (GHOSTTAB) ++ insertHackedRelon txid:{} tab_nid:{}, action_nid:{}, broadcasting_user_nid:{}, annies:{}",txid,tab_nid, action_nid,broadcasting_user_nid,annies);
        int result = ctx.insertInto(
                Relons.RELONS,
                Relons.RELONS.TRANSACTION_ID,
                Relons.RELONS.FROM_NID,
                Relons.RELONS.TYPE,
                Relons.RELONS.RELN,
                Relons.RELONS.TO_TYPE,
                Relons.RELONS.TO_A,
                Relons.RELONS.TO_S,
                Relons.RELONS.ANNIES,
                Relons.RELONS.HEIGHT,
                Relons.RELONS.HG_DEPENDENCY_TXID
                )
        .values(            
                txid,
                tab_nid,           
                (byte) 3,
                action_nid,
                (byte) 1,
                broadcasting_user_nid, 
                null,
                annies,
                -1,
                txid
                )
        .onConflictDoNothing() //on duplicate key when syncing once thrown
        .execute();
        logger.info("++ (GHOSTTAB) ++ insertHackedRelon txid {}, result {} ",txid,result);
        return result;

    }  
    
}
