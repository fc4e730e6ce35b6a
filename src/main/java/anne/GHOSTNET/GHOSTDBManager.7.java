/*
 * Keeps a two-party ledger in SQL: each entry goes into ghost_ledger, and a running per-account
 * summary (pool balance plus one balance per party) lives in ghost_tabs. __insertGhostTx___ is the
 * central write path: it reads the current tab, chooses a case from the action id, checks
 * balances, and then in one transaction inserts the ledger row and either marks the tab pending or
 * upserts the new balances. Open request rows are told apart by a NULL relon_ref_txid, which
 * updateSysRefTxid_chainAction fills in when a square-up arrives. The other public methods are
 * lookups over the same two tables, and each one opens its own connection through getConnection.
 */
package anne.GHOSTNET;
import anne.utils.Conversions;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GHOSTDBManager {

    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    /**
     * Action ids are built from decimal strings by Conversions.getSignedLong, so they compare
     * directly with the signed action_reln_nid column and parameters; __insertGhostTx___ picks its
     * case by calling equals on these Long constants.
     */
    public static  final Long NID_FUND_GHOST 			     		= Conversions.getSignedLong("7777777777000000183");
    public static  final Long NID_SQUARE_UP_GHOST 		     		= Conversions.getSignedLong("7777777777000000184");
    public static  final Long NID_ADF_GHOST_IOU_SQUAREUP		= Conversions.getSignedLong("7777777777000000242");
    public static  final Long NID_ADF_GHOST_IOU_SQUAREUP_REQUEST		= Conversions.getSignedLong("7777777777000000243");
    public static  final Long NID_SQUARE_UP_GHOST_REQUEST		= Conversions.getSignedLong("7777777777000000190");
    public static  final Long NID_GHOST_PAYMENT_AUTH		    = Conversions.getSignedLong("7777777777000000191");
    public static  final Long NID_NORMIE_PROMP		    	= Conversions.getSignedLong("7777777777000000192");

    /**
     * Credit and debit are the only actions that move value between the two parties without
     * touching ghost_tab_balance.
     */
    public static final Long NID_GHOST_CREDIT = Conversions.getSignedLong("7777777777000000185");
    public static final Long NID_GHOST_DEBIT = Conversions.getSignedLong("7777777777000000186");

    /**
     * Holds account ids as unsigned decimal strings, the same form __insertGhostTx___ gets from
     * Conversions.getUnsignedString before its contains check; it is a shared, unsynchronised
     * static set that is checked only for IOU square-up requests.
     */
    public static Set<String> FROZE_IOU_ACCTS = new HashSet<>();

    /**
     * Finds the first ledger row for this account, action and amount that no square-up has claimed
     * yet. It returns that row as JSON with ids as unsigned strings, or null when there is none.
     */
    public JsonObject openSpawnerRecordExists(long account_nid, long action_reln_nid, long annies) throws SQLException {
        String sql = "SELECT * FROM ghost_ledger WHERE account_nid = ? AND action_reln_nid = ? AND annies = ? AND relon_ref_txid IS NULL";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, account_nid);
            pstmt.setLong(2, action_reln_nid);
            pstmt.setLong(3, annies);

            // Only the first match is read, so if several open rows share the same account, action
            // and amount, which one comes back depends on the database's row order.
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("ghost_txid", Conversions.getUnsignedString(rs.getLong("ghost_txid")));
                record.addProperty("account_nid", Conversions.getUnsignedString(rs.getLong("account_nid")));
                record.addProperty("from_anne_nid", Conversions.getUnsignedString(rs.getLong("from_anne_nid")));
                record.addProperty("action_reln_nid", Conversions.getUnsignedString(rs.getLong("action_reln_nid")));
                record.addProperty("to_anne_nid", Conversions.getUnsignedString(rs.getLong("to_anne_nid")));
                record.addProperty("annies", rs.getLong("annies"));
                record.addProperty("anne_height_at_action", rs.getInt("anne_height_at_action"));

                // The WHERE clause already requires relon_ref_txid IS NULL, so a returned record
                // always takes the else branch and carries a JSON null here.
                if (rs.getObject("relon_ref_txid") != null) {
                    record.addProperty("relon_ref_txid", Conversions.getUnsignedString(rs.getLong("relon_ref_txid")));
                } else {
                    record.add("relon_ref_txid", null);
                }

                return record;
            }
        }

        return null;
    }


    // an account is an IOU account when its nid is the emulated ghost nid of the two annes
    private Boolean iouAcctTest(long accountNid, long anne1, long anne2) {
        // True only when the account id equals the id derived from this ordered pair; callers pass
        // anne1 as the smaller nid, so the order the parties arrive in does not change the result.
        long faux_test = __get_emulated_ghost_nid( anne1,  anne2 );
        if( faux_test == accountNid ) return true;
        return false;
    }

    /*
    this is the money pipe.  be careful in here
 */
    private void __insertGhostTx___(long ghostTxid, long accountNid, long fromAnneNid, Long actionRelnNid,
                                    long toAnneNid, long annies, int anneHeightAtAction, byte[] signature,Long relonRefTxid, Long paymentContextNid, Boolean ADD_GHOST_TXID_TO_PENDING) throws SQLException {
        // Zero is allowed, and direction comes from the action and the from/to parties rather than
        // the sign. The whole method either returns quietly (the IOU refusals), throws
        // SQLException before writing (validation), or writes a ledger row plus a tab update in
        // one transaction.
        if(annies<0) throw new SQLException("there is no such thing as negative annies in a ledger entry.  That comes from the logic of the from action to entry");

        // Ordering the pair by signed value gives every pair one fixed anne1/anne2 layout whatever
        // its direction; for example from 9 to 4 gives anne1 = 4 and anne2 = 9, and since
        // fromAnneNid is always one of the two, one of the later if/else-if branches always
        // matches.
        long anne1 = Math.min(fromAnneNid, toAnneNid);
        long anne2 = Math.max(fromAnneNid, toAnneNid);
        String acct_nidlongstr = Conversions.getUnsignedString(accountNid);


        // Worked out once up front because several cases below refuse IOU accounts.
        Boolean isIOU_acct = iouAcctTest(accountNid, anne1, anne2);
        long ghostTabBalance = 0;
        long anne1Balance = 0;
        long anne2Balance = 0;
        Boolean bBALANCE_CHANGER = false;


        // Balances are read on their own connection before the write transaction opens; if no tab
        // row exists all three stay 0, so a first entry for an account starts from zeros.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(
                     "SELECT ghost_tab_balance, anne1_balance, anne2_balance FROM ghost_tabs WHERE account_nid = ?")) {
            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ghostTabBalance = rs.getLong("ghost_tab_balance");
                anne1Balance = rs.getLong("anne1_balance");
                anne2Balance = rs.getLong("anne2_balance");
            }
        }

        // The new values start as copies, so a case that leaves a balance alone still writes its
        // old value back in the upsert below.
        long newGhostTabBalance = ghostTabBalance;
        long newAnne1Balance = anne1Balance;
        long newAnne2Balance = anne2Balance;
        // Left null unless a pending-type action asks for it; whether it is set picks which
        // ghost_tabs statement runs at the end.
        Long pending_action_txid = null;

        // Credit moves value from the sender's side to the other side and leaves the pool alone,
        // so the two sides change by equal and opposite amounts: with both at 0 and anne1 sending
        // 30, anne1 becomes -30 and anne2 becomes 30.
        if (actionRelnNid.equals(NID_GHOST_CREDIT)) {
            if (fromAnneNid == anne1) {
                newAnne1Balance = anne1Balance - annies;
                newAnne2Balance = anne2Balance + annies;
            } else if (fromAnneNid == anne2) {
                newAnne1Balance = anne1Balance + annies;
                newAnne2Balance = anne2Balance - annies;
            }

            bBALANCE_CHANGER = true;

        }

        else if (actionRelnNid.equals(NID_GHOST_DEBIT) ) {
            // Debit moves value in the opposite direction to credit, and a check against one
            // side's current balance must pass first or nothing is written.
            if (fromAnneNid == anne1) {
                if (newAnne2Balance < annies) {
                    throw new SQLException("Insufficient balance: anne1 has " + anne1Balance +
                            " but trying to pay " + annies);
                }
                newAnne1Balance = anne1Balance + annies;
                newAnne2Balance = anne2Balance - annies;
            } else if (fromAnneNid == anne2) {
                if (newAnne1Balance < annies) {
                    throw new SQLException("Insufficient balance: anne2 has " + anne2Balance +
                            " but trying to pay " + annies);
                }
                newAnne1Balance = anne1Balance - annies;
                newAnne2Balance = anne2Balance + annies;
            }

            bBALANCE_CHANGER = true;
        }

        //in this case, anne is loading up her ghost tab.  This should always happen before anything happens so set up the net-register to have an recieved ghost tab.
        else if ( actionRelnNid.equals(NID_FUND_GHOST) && relonRefTxid != null) {

            // Funding is refused for IOU accounts by logging and returning; nothing is written and
            // no exception reaches the caller.
            if(isIOU_acct){
                logger.warn(" IOU accounts can do a FUND GHOST.  Sorry.");
                return;
            }

            // Anne is putting money into the ghost tab
            if (fromAnneNid == anne1) {
                // Funding raises the sender's side and the pool by the same amount, for example
                // anne1 100 and pool 200 with 50 annies become 150 and 250; this case is reached
                // only when relonRefTxid is non-null.
                newAnne1Balance = anne1Balance + annies;
            } else if (fromAnneNid == anne2) {
                newAnne2Balance = anne2Balance + annies;
            }
            newGhostTabBalance = ghostTabBalance + annies;

            bBALANCE_CHANGER = true;
        }
        //anne is requesting more ghost to be taken from the ghost account to her own account, balance will change
        else if( actionRelnNid.equals(NID_SQUARE_UP_GHOST) && relonRefTxid != null ) {

            // Like funding, square-up is refused for IOU accounts, and the caller gets no
            // exception.
            if(isIOU_acct){
                logger.warn(" IOU accounts can do a NID SQUARE UP GHOST.  Sorry.");
                return;
            }

            // Anne is taking money from the ghost tab to apply to something else
            if (toAnneNid == anne1) {
                if (anne1Balance < annies) {
                    throw new SQLException("Insufficient balance: anne1 has " + anne1Balance +
                            " but trying to square up " + annies);
                }
                newAnne1Balance = anne1Balance - annies;
            } else if (toAnneNid == anne2) {
                if (anne2Balance < annies) {
                    throw new SQLException("Insufficient balance: anne2 has " + anne2Balance +
                            " but trying to square up " + annies);
                }
                newAnne2Balance = anne2Balance - annies;
            }
            // Square-up takes annies out of the receiving party's side and out of the pool. Before
            // the ledger insert, the matching open request is then claimed by stamping
            // relonRefTxid on it; this runs on a connection obtained separately, before the write
            // transaction starts.
            newGhostTabBalance = ghostTabBalance - annies;
            //third sub messaging event.  The original request must have its relon_ref_txid perged in order to be paired with the new ghost tab debit
            updateSysRefTxid_chainAction(accountNid, annies, relonRefTxid, anne1, anne2);
            bBALANCE_CHANGER = true;
        }
        else if( actionRelnNid.equals(NID_ADF_GHOST_IOU_SQUAREUP) && relonRefTxid != null ) {
            // FROZE acct check must already be checked, this should be the final state.
            // Anne squaring up an IOU to another ghouster
            if (toAnneNid == anne1) {
                if (anne1Balance < annies) {
                    throw new SQLException("Insufficient balance: anne1 has " + anne1Balance +
                            " but trying to square up " + annies);
                }
                newAnne1Balance = anne1Balance - annies;
                newAnne2Balance = anne2Balance + annies;

            } else if (toAnneNid == anne2) {
                if (anne2Balance < annies) {
                    throw new SQLException("Insufficient balance: anne2 has " + anne2Balance +
                            " but trying to square up " + annies);
                }
                newAnne2Balance = anne2Balance + annies;
                newAnne1Balance = anne1Balance - annies;

            }
            // With opposite-signed sides, for example anne1 -40 and anne2 40, the sum is 0; any
            // other sum only logs a warning and the write still goes ahead.
            if((newAnne2Balance + newAnne1Balance != 0)) logger.warn("we have a math problem.  IOU tabs should ALWAYS BE NET-ZERO");
            newGhostTabBalance = 0;
            //third sub messaging event.  The original request must have its relon_ref_txid perged in order to be paired with the new ghost tab debit
            updateSysRefTxid_chainAction(accountNid, annies, relonRefTxid, anne1, anne2);
            bBALANCE_CHANGER = true;
        }

        //theres an active request for payment into an acct that cant be appropriated because its still under consideration.
       //no balance change happens until a SQUARE UP GHOST is chained the moment fake money leaves  the original account
        //and money moves around and forth between the untouched ghost acct, and an active debit request, not yet responded to.
        else if( actionRelnNid.equals(NID_GHOST_PAYMENT_AUTH) ){

            // Payment auth is refused quietly for IOU accounts, the same way as funding and
            // square-up.
            if(isIOU_acct){
                logger.warn(" IOU accounts can do a GHOST PAYMENT AUTH.  Sorry.");
                return;
            }

            // ghouster is requesting authorization to send money from the ghost register, if no balance exists it wont happen.
            if (fromAnneNid == anne1) {
                // The check is against the other party's side; for example anne1 asking for 50
                // needs anne2Balance of at least 50, or SQLException is thrown before anything is
                // written.
                if (anne2Balance < annies) {
                    throw new SQLException("Insufficient balance for payment auth: anne2 has " + anne2Balance +
                            " but trying to distribute " + annies);
                }
            }

            else if(fromAnneNid == anne2){
                if (anne1Balance < annies) {
                    throw new SQLException("Insufficient balance for payment auth: anne1 has " + anne1Balance +
                            " but trying to distribute " + annies);
                }
            }

            // Only when the caller asks does this entry become the tab's pending action; without
            // the flag the tab is upserted with its unchanged balances.
            if(ADD_GHOST_TXID_TO_PENDING) {
                pending_action_txid = ghostTxid;
            }
            // we dont want to maketh any balance changes, but if pending exists it must updated on receipt of request
            bBALANCE_CHANGER = false;
        }

        //this is an active response to an outstanding request, or a normie tx prompting for balance.  this pending request means no balance changes can happen until it is resolved
        else if(actionRelnNid.equals(NID_SQUARE_UP_GHOST_REQUEST) || actionRelnNid.equals(NID_ADF_GHOST_IOU_SQUAREUP_REQUEST) || actionRelnNid.equals(NID_NORMIE_PROMP) )
        {
            // check if IOU acct here for squares ups, ghost auths, or request ups.
            if( actionRelnNid.equals(NID_ADF_GHOST_IOU_SQUAREUP_REQUEST) )
            {
                // Only IOU square-up requests consult the frozen set; a frozen account rejects
                // them before any write.
                if( FROZE_IOU_ACCTS.contains( acct_nidlongstr ) )
                {
                    throw new SQLException("this acct is FROZE and cannot accept IOU SQUARE UP requests");
                }
            }


            // Requests and prompts check the sender's own side, unlike payment auth which checks
            // the other side; balances are never changed on this path.
            if(fromAnneNid == anne1){
                if (anne1Balance < annies) {
                    throw new SQLException("Insufficient balance: anne1 has " + anne1Balance +
                            " but trying to square up " + annies);
                }
            }

            else if(fromAnneNid == anne2 ){
                if (anne2Balance < annies) {
                    throw new SQLException("Insufficient balance: anne2 has " + anne2Balance +
                            " but trying to square up " + annies);
                }
            }

            // we dont want to maketh any balance changes, but if pending exists it must updated on receipt of request
            bBALANCE_CHANGER = false;

            // Same pending rule as payment auth: the flag decides whether the tab row is marked
            // pending or given a plain upsert.
            if(ADD_GHOST_TXID_TO_PENDING) {
                pending_action_txid = ghostTxid;
            }

        }

        else throw new SQLException("Unknown action_reln_nid: " + actionRelnNid);


        //this is only allowed on payment auth, or square up request.  (after appropriating from a payment auth or straight up request)There has to be something active to cleare
        //this is the "active" switch that controls the pending_action_nid
        //since there is a "from anne" then there should still be a matching target acct to clear.
        Connection conn = null;
        // Managed by hand, not by try-with-resources, so the catch block can still reach conn to
        // roll back.
        PreparedStatement pstmt = null;

        try {
            conn = getConnection();
            // Autocommit is turned off so the ledger insert and the tab update commit or roll back
            // together.
            conn.setAutoCommit(false);

            // On a key collision only annies and anne_height_at_action are overwritten; the
            // parties, action, signature and references keep their earlier values.
            String sql = "INSERT INTO ghost_ledger (ghost_txid, account_nid, from_anne_nid, action_reln_nid, to_anne_nid,  annies, anne_height_at_action, signature, relon_ref_txid, payment_context_nid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE annies = VALUES(annies), anne_height_at_action = VALUES(anne_height_at_action)";
            pstmt = conn.prepareStatement(sql);

            pstmt.setLong(1, ghostTxid);
            pstmt.setLong(2, accountNid);
            pstmt.setLong(3, fromAnneNid);
            pstmt.setLong(4, actionRelnNid);
            pstmt.setLong(5, toAnneNid);
            pstmt.setLong(6, annies);
            pstmt.setInt(7, anneHeightAtAction);

            // Optional columns are bound as typed SQL NULLs when the caller passes null.
            if (signature != null) {
                pstmt.setBytes(8, signature);
            } else {
                pstmt.setNull(8, java.sql.Types.VARBINARY);
            }

            if (relonRefTxid != null) {
                pstmt.setLong(9, relonRefTxid);
            } else {
                pstmt.setNull(9, java.sql.Types.BIGINT);
            }

            if (paymentContextNid != null) {
                pstmt.setLong(10, paymentContextNid);
            } else {
                pstmt.setNull(10, java.sql.Types.BIGINT);
            }

            pstmt.executeUpdate();



            // The pending path only updates an existing tab row and writes no balances; if the
            // account has no tab row yet, no row is changed and the ledger entry still commits.
            if (pending_action_txid != null) {
                // if we are adding to the pending, this is the only place this method should be called.
                //this tx is going to be pending
                String updateTabSql = "UPDATE ghost_tabs SET pending_action_nid = ?, last_ghost_txid = ? WHERE account_nid = ?";
                try (PreparedStatement updateStmt = conn.prepareStatement(updateTabSql)) {
                    updateStmt.setLong(1, pending_action_txid);
                    updateStmt.setLong(2, ghostTxid);
                    updateStmt.setLong(3, accountNid);
                    updateStmt.executeUpdate();
                }
            } else {
                //no pending tx or no non zero target acct_nid is provided, not going to pend this one
                String updateTabSql = "INSERT INTO ghost_tabs (account_nid, anne_nid_1, anne_nid_2, ghost_tab_balance, anne1_balance, anne2_balance, last_ghost_txid) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE ghost_tab_balance = ?, anne1_balance = ?, anne2_balance = ?, last_ghost_txid = ?";

                // The insert arm creates the tab with the ordered pair on first use; the update
                // arm writes the same balances again and leaves anne_nid_1, anne_nid_2 and
                // pending_action_nid as they were.
                try (PreparedStatement updateStmt = conn.prepareStatement(updateTabSql)) {
                    updateStmt.setLong(1, accountNid);
                    updateStmt.setLong(2, anne1);
                    updateStmt.setLong(3, anne2);
                    updateStmt.setLong(4, newGhostTabBalance);
                    updateStmt.setLong(5, newAnne1Balance);
                    updateStmt.setLong(6, newAnne2Balance);
                    updateStmt.setLong(7, ghostTxid);
                    updateStmt.setLong(8, newGhostTabBalance);
                    updateStmt.setLong(9, newAnne1Balance);
                    updateStmt.setLong(10, newAnne2Balance);
                    updateStmt.setLong(11, ghostTxid);
                    updateStmt.executeUpdate();
                }
            }

            // Nothing from this method's transaction is visible until here; the earlier claim made
            // by updateSysRefTxid_chainAction is not part of it.
            conn.commit();
        } catch (SQLException e) {
            // On any failure the connection is rolled back and the original exception is rethrown,
            // so callers always see the first error.
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    // rollback failure is ignored; the original exception is rethrown
                }
            }
            throw e;
        } finally {
            if (pstmt != null) pstmt.close();
            if (conn != null) conn.close();
        }
    }


    /**
     * Claims open request rows of the three request-type actions that match the account and amount
     * by setting their relon_ref_txid. It returns true if at least one row changed.
     */
    public Boolean updateSysRefTxid_chainAction(long account_nid, long annies, long relon_ref_txid, long anne1, long anne2) throws SQLException {
        // Every open match is stamped, not just one, so two open requests for the same account and
        // amount are both claimed by a single square-up.
        String sql = "UPDATE ghost_ledger SET relon_ref_txid = ? WHERE account_nid = ? AND action_reln_nid IN (?, ?, ?) AND annies = ? AND relon_ref_txid IS NULL";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, relon_ref_txid);
            pstmt.setLong(2, account_nid);
            pstmt.setLong(3, NID_SQUARE_UP_GHOST_REQUEST);
            pstmt.setLong(4, NID_GHOST_PAYMENT_AUTH);
            pstmt.setLong(5, NID_ADF_GHOST_IOU_SQUAREUP_REQUEST);
            pstmt.setLong(6, annies);

            // Returns false when nothing matched; __insertGhostTx___ ignores the result and
            // carries on with its insert.
            int rowsUpdated = pstmt.executeUpdate();
            return rowsUpdated > 0;
        }
    }


    /**
     * Looks for an open (unclaimed) ledger row with exactly these parties, action and amount. It
     * returns that row's ghost_txid as a signed long, or null when none exists.
     */
    public Long isdupeChainInvoker(long account_nid, long from_anne_nid, long action_reln_nid, long to_anne_nid, long annies) throws SQLException {
        String sql =  "SELECT ghost_txid FROM ghost_ledger WHERE account_nid = ? AND from_anne_nid = ? AND action_reln_nid = ? AND to_anne_nid = ? AND annies = ? AND relon_ref_txid IS NULL";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, account_nid);
            pstmt.setLong(2, from_anne_nid);
            pstmt.setLong(3, action_reln_nid);
            pstmt.setLong(4, to_anne_nid);
            pstmt.setLong(5, annies);

            // Only the first matching row is returned when several are open.
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("ghost_txid");
                }
                return null;
            }
        }
    }



    /**
     * @param accountNid will have its pending action nid updated if null or otherwise
     *
     */
    public void updatePendingAction(Long pending_action_txid, Long accountNid ){
                    // Sets pending_action_nid and last_ghost_txid to the same value; passing null
                    // clears both columns.
                    String updateTabSql = "UPDATE ghost_tabs SET pending_action_nid = ?, last_ghost_txid = ? WHERE account_nid = ?";
                    try (Connection conn = getConnection();
                            PreparedStatement updateStmt = conn.prepareStatement(updateTabSql)) {
                        // setObject is used so a null Long binds as SQL NULL instead of failing on
                        // unboxing.
                        updateStmt.setObject(1, pending_action_txid);  // null or Long value
                        updateStmt.setObject(2, pending_action_txid);
                        updateStmt.setLong(3, accountNid);
                        updateStmt.executeUpdate();
                    }catch (SQLException e){
                        // Failures are logged and swallowed, so callers cannot tell whether the
                        // row was updated.
                        logger.error("Failed to update pending action for account {}: {}", accountNid, e.getMessage(), e);
                    }
    }

    /**
     * Compares the named party's side of the tab against annies.
     */
    public boolean hasBalance(long accountNid, long peerAnneNid, long annies) throws SQLException {
        String sql = "SELECT anne_nid_1, anne_nid_2, anne1_balance, anne2_balance FROM ghost_tabs WHERE account_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();

            // A missing tab gives false rather than an error.
            if (rs.next()) {
                long anneNid1 = rs.getLong("anne_nid_1");
                long anneNid2 = rs.getLong("anne_nid_2");
                long anne1Balance = rs.getLong("anne1_balance");
                long anne2Balance = rs.getLong("anne2_balance");

                long peerBalance;
                // The peer is matched against the stored pair, so either order works; for example
                // peer anne_nid_2 with anne2_balance 80 and annies 80 returns true, since the test
                // is >=.
                if (peerAnneNid == anneNid1) {
                    peerBalance = anne1Balance;
                } else if (peerAnneNid == anneNid2) {
                    peerBalance = anne2Balance;
                } else {
                    // A peer outside the stored pair is an error, not a false result.
                    throw new SQLException("peerAnneNid not found in ghost tab");
                }

                return peerBalance >= annies;
            }

            return false;
        }
    }

    /**
     * Returns the pool balance, or 0 when the account has no tab; a missing tab and an empty tab
     * therefore look the same, and hasGhostTab tells them apart.
     */
    public Long getCurrentBalance(long accountNid) throws SQLException {
        String sql = "SELECT ghost_tab_balance FROM ghost_tabs WHERE account_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getLong("ghost_tab_balance");
            }

            return 0L;
        }
    }

    /**
     * Builds a JSON view of the tab row with ids as unsigned strings, or returns null when no row
     * exists.
     */
    public JsonObject getGhostTab(long accountNid) throws SQLException {
        String sql = "SELECT account_nid, anne_nid_1, anne_nid_2, anne1_balance, anne2_balance, ghost_tab_balance, last_ghost_txid, pending_action_nid FROM ghost_tabs WHERE account_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                JsonObject tab = new JsonObject();
                tab.addProperty("account_nid", Conversions.getUnsignedString(rs.getLong("account_nid")));
                tab.addProperty("anne_nid_1", Conversions.getUnsignedString(rs.getLong("anne_nid_1")));
                tab.addProperty("anne_nid_2", Conversions.getUnsignedString(rs.getLong("anne_nid_2")));
                tab.addProperty("anne1_balance", rs.getLong("anne1_balance"));
                tab.addProperty("anne2_balance", rs.getLong("anne2_balance"));
                tab.addProperty("ghost_tab_balance", rs.getLong("ghost_tab_balance"));

                // getLong returns 0 for SQL NULL, so both a NULL column and a stored 0 come out as
                // a JSON null.
                if (rs.getLong("last_ghost_txid") != 0) {
                    tab.addProperty("last_ghost_txid", Conversions.getUnsignedString(rs.getLong("last_ghost_txid")));
                } else {
                    tab.addProperty("last_ghost_txid", (String) null);
                }

                if (rs.getLong("pending_action_nid") != 0) {
                    tab.addProperty("pending_action_nid", Conversions.getUnsignedString(rs.getLong("pending_action_nid")));
                } else {
                    tab.addProperty("pending_action_nid", (String) null);
                }

                return tab;
            }

            return null;
        }
    }

    /**
     * Gives the same query and result as getCurrentBalance, with 0 for a missing tab.
     */
    public Long getGhostTabBalance(long accountNid) throws SQLException {
        String sql = "SELECT ghost_tab_balance FROM ghost_tabs WHERE account_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getLong("ghost_tab_balance");
            }

            return 0L;
        }

    }

    /**
     * Tells only whether a tab row exists for the account, whatever its balances.
     */
    public Boolean hasGhostTab(long accountNid) throws SQLException {
        String sql = "SELECT ghost_tab_balance FROM ghost_tabs WHERE account_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        }
    }

}
