/*
 * Prepares a MySQL-style database for the ghost network and holds the constants, shared user map
 * and transaction record that go with it. The constructor first creates the database over a
 * server-level URL and then hands the database URL and pool size to GhostDb.init before running
 * healNegativeNids. init must be called afterwards to create the tables, and it does that work at
 * most once per instance. Direct-message cable ids are derived from the two nids alone, so either
 * side computes the same id, and auditDMCableId checks a stored id against that rule.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.props.Props;
import anne.utils.Conversions;
import brs.util.Convert;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import normelia.crypto.AnneCrypto;
import brs.Account;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import anne.Helpers;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import brs.util.JSON;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.peer.Peers;
import anne.utils.AnndleHelper;
import anne.utils.Consts;
import anne.utils.DBHelper;
import brs.db.sql.Db;
import java.util.Collection;
import org.jooq.SelectConditionStep;
import anne.net.AnnodeDiscovery;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.WalletAcct;
import anne.utils.CDEBUG;
import brs.props.PropertyService;
import java.security.SecureRandom;
import java.util.Random;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import anne.utils.Consts2;
import java.sql.Types;
import java.util.Collections;

public class GHOSTDBManager {

    /**
     * URL handed to GhostDb.init; the connection used by createDatabase comes instead from the
     * constructor's basesolo argument.
     */
    private final String baseUrl;
    private final String dbName;
    private final String user;
    private final String password;


    /**
     * Read and written only inside the synchronized init, so concurrent callers see a consistent
     * value.
     */
    private boolean initialized = false;

    //SLF4J
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);

    private static Long _SQUARE_UP_ANNIES_TRIGGER = 10000000L;
    private static Long _PERMISSABLE_SQUARE_UP = 100000L;

    public static final String CABLE_TYPE_DM = "DIRECT_MESSAGE";
    public static final String CABLE_TYPE_GROUP_PRIVATE = "GROUP_PRIVATE";
    public static final String CABLE_TYPE_GROUP_PUBLIC = "GROUP_PUBLIC";
    public static final String CABLE_TYPE_EXTERNAL_EMAIL = "EXTERNAL_EMAIL";

    public static final String CABLE_MSG_TYPE_DM_MSGG = "dm_msg";
    public static final String CABLE_MSG_TYPE_GROUP_INVITE = "group_invite";
    public static final String CABLE_MSG_TYPE_GROUP_ACCEPT = "group_accept";
    public static final String CABLE_MSG_TYPE_GROUP_MSG = "group_msg";
    public static final String CABLE_MSG_TYPE_SYS_MSG = "system";
    public static final String CABLE_MSG_TYPE_VID_MSG = "video_msg";

    public static final String CABLE_MSG_STATUS_PENDING = "PENDING";
    public static final String CABLE_MSG_STATUS_SENT = "SENT";
    public static final String CABLE_MSG_STATUS_DELIVERED = "DELIVERED";
    public static final String CABLE_MSG_STATUS_FAILED = "FAILED";
    public static final String CABLE_MSG_STATUS_READ = "READ";

    /**
     * Fixed nid constants, parsed once at class load through Conversions.getSignedLong.
     */
    /**
     * Action ids are built from decimal strings by Conversions.getSignedLong, so they compare
     * directly with the signed action_reln_nid column and parameters; __insertGhostTx___ picks its
     * case by calling equals on these Long constants.
     */
    public static  final Long NID_FUND_GHOST 			     		= Conversions.getSignedLong("7777777777000000183");




    /* ____ CHAIN REFS ___ */
    public final static  Long NID_SQUARE_UP_GHOST = Conversions.getSignedLong("7777777777000000184");
    public static  final Long NID_ADF_GHOST_IOU_SQUAREUP		= Conversions.getSignedLong("7777777777000000242");
    public static  final Long NID_ADF_GHOST_IOU_SQUAREUP_REQUEST		= Conversions.getSignedLong("7777777777000000243");
    /**
     * NID_SQUARE_UP_GHOST goes into the broadcast transaction on the signing path, while
     * NID_SQUARE_UP_GHOST_REQUEST is stored with the ghost-ledger entry on the non-signing path,
     * so the two paths can be told apart by which constant a record carries.
     */
    public final static Long NID_SQUARE_UP_GHOST_REQUEST = Conversions.getSignedLong("7777777777000000190");
	
	// ghost pay
	public final static Long		NID_GHOST_PAYMENT_AUTH				= Conversions.getSignedLong("7777777777000000191");
	/**
	 * Action id written on the transaction that we_giveAGhostCredit inserts, in place of the
	 * NID_GHOST_CREDIT id the request carried.
	 */
	public static final Long		NID_NORMIE_PROMP						= Conversions.getSignedLong("7777777777000000192");
    public static final Long NID_ANNODE_HOME = Conversions.getSignedLong("7777777777000000193");
	/**
	 * Credit and debit are the only actions that move value between the two parties without
	 * touching ghost_tab_balance.
	 */
	/**
	 * The only action id the two credit handlers accept in action_reln_nid; any other value is
	 * refused before the signature is checked.
	 */
	public final static Long NID_GHOST_CREDIT = Conversions.getSignedLong("7777777777000000185");
    public static final Long NID_GHOST_DEBIT = Conversions.getSignedLong("7777777777000000186");

    /**
     * Holds account ids as unsigned decimal strings, the same form __insertGhostTx___ gets from
     * Conversions.getUnsignedString before its contains check; it is a shared, concurrent
     * static set that is checked only for IOU square-up requests.
     */
    public static Set<String> FROZE_IOU_ACCTS = ConcurrentHashMap.newKeySet();

    /**
     * nextLong's upper bound is exclusive, so the id is always in 1..Long.MAX_VALUE-1: positive
     * and never 0.
     */
    public long generateCableMsgId() {
        return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }


    /**
     * Recomputes the id from the two nids, so their order does not matter; a null CABLE_ID returns
     * false because the computed id is never null.
     */
    public static Boolean auditDMCableId(String CABLE_ID, String nid1, String nid2){
        if(!getDMCableId(nid1, nid2).equals(CABLE_ID)){
            logger.warn("(auditDMCableId) DM cable_id audit failed for cable_id {} nid1 {} nid2 {}", CABLE_ID, nid1, nid2);
            return false;
        }
        return true;
    }

    // order-independent id built from the first 10 characters of each sorted nid
    public static String getDMCableId(String nid1, String nid2){
        // Example: nids "2222222222333" and "1111111111999" sort to "1111111111999" then
        // "2222222222333", giving "11111111112222222222". Each nid needs at least 10 characters or
        // substring throws StringIndexOutOfBoundsException, and a null nid makes Arrays.sort throw
        // NullPointerException.
        String[] nids = {nid1, nid2};
        Arrays.sort(nids);
        return nids[0].substring(0, 10) + nids[1].substring(0, 10);
    }

    /**
     * Inner, non-static class, so each instance is tied to a GHOSTDBManager; lastConfirmed is
     * stamped with the creation time in milliseconds.
     */
    // ==================== NESTED CLASS: UserMapEntry ====================

    public class UserMapEntry {
        /**
         * Holds one cached mapping for a user; annodeNid is kept as given to the constructor,
         * which addUserMap fills with the signed decimal form of the annode id, not the unsigned
         * form written to the database.
         */
        public String annodeNid;
        public int lastValidBlock;
        public long lastConfirmed;

        /**
         * lastConfirmed is stamped once here in epoch milliseconds; no code shown updates any of
         * these fields after construction.
         */
        public UserMapEntry(String annodeNid, int lastValidBlock) {
            this.annodeNid = annodeNid;
            this.lastValidBlock = lastValidBlock;
            this.lastConfirmed = System.currentTimeMillis();
        }
    }


    /**
     * Inner, non-static class holding one ghost transaction; relonRefTxid, paymentContextNid and
     * signature are the only fields that may be null.
     */
    public class GhostTransaction {
        private long ghostTxid;
        private long accountNid;
        private long fromAnneNid;
        private long actionRelnNid;
        private long toAnneNid;
        private long annies;
        private int anneHeightAtAction;
        private byte[] signature;
        private boolean isActiveBalance;

        private Long relonRefTxid;
        private Long paymentContextNid;

        // Getters & Setters
        public long getGhostTxid() {
            return ghostTxid;
        }

        public void setGhostTxid(long ghostTxid) {
            this.ghostTxid = ghostTxid;
        }

        public long getAccountNid() {
            return accountNid;
        }

        public void setAccountNid(long accountNid) {
            this.accountNid = accountNid;
        }

        public long getFromAnneNid() {
            return fromAnneNid;
        }

        public void setFromAnneNid(long fromAnneNid) {
            this.fromAnneNid = fromAnneNid;
        }

        public long getActionRelnNid() {
            return actionRelnNid;
        }

        public void setActionRelnNid(long actionRelnNid) {
            this.actionRelnNid = actionRelnNid;
        }

        public long getToAnneNid() {
            return toAnneNid;
        }

        public void setToAnneNid(long toAnneNid) {
            this.toAnneNid = toAnneNid;
        }

        public long getAnnies() {
            return annies;
        }

        public void setAnnies(long annies) {
            this.annies = annies;
        }

        public int getAnneHeightAtAction() {
            return anneHeightAtAction;
        }

        public void setAnneHeightAtAction(int anneHeightAtAction) {
            this.anneHeightAtAction = anneHeightAtAction;
        }

        public byte[] getSignature() {
            return signature;
        }

        public void setSignature(byte[] signature) {
            this.signature = signature;
        }

        public boolean isActiveBalance() {
            return isActiveBalance;
        }

        public void setActiveBalance(boolean activeBalance) {
            isActiveBalance = activeBalance;
        }

        public Long getRelonRefTxid() {
            return relonRefTxid;
        }

        public void setRelonRefTxid(Long relonRefTxid) {
            this.relonRefTxid = relonRefTxid;
        }

        public Long getPaymentContextNid() {
            return paymentContextNid;
        }

        public void setPaymentContextNid(Long paymentContextNid) {
            this.paymentContextNid = paymentContextNid;
        }

        /**
         * Same result as toJO; a new JsonObject is built on each call.
         */
        public JsonObject getJO(){
            return toJO();
        }

        /**
         * Id fields are written as unsigned strings through Conversions.getUnsignedString, and
         * annies and height are written as numbers. Nullable fields are written as explicit JSON
         * null, so every key is always present. isActiveBalance is not included in the output.
         */
        public JsonObject toJO() {
            JsonObject jo = new JsonObject();
            jo.addProperty("ghost_txid", Conversions.getUnsignedString(ghostTxid));
            jo.addProperty("account_nid", Conversions.getUnsignedString(accountNid));
            jo.addProperty("from_anne_nid", Conversions.getUnsignedString(fromAnneNid));
            jo.addProperty("action_reln_nid", Conversions.getUnsignedString(actionRelnNid));
            jo.addProperty("to_anne_nid", Conversions.getUnsignedString(toAnneNid));
            jo.addProperty("annies", annies);
            jo.addProperty("anne_height_at_action", anneHeightAtAction);
            if (signature != null) {
                // The signature bytes are written as a hex string via Convert.toHexString.
                jo.addProperty("signature", Convert.toHexString(signature));
            } else {
                jo.add("signature", null);
            }
            if(relonRefTxid != null){
                jo.addProperty("relon_ref_txid", Conversions.getUnsignedString(relonRefTxid));
            } else {
                jo.add("relon_ref_txid", null);
            }

            if(paymentContextNid != null){
                jo.addProperty("payment_context_nid", Conversions.getUnsignedString(paymentContextNid));
            } else {
                jo.add("payment_context_nid", null);
            }


            return jo;
        }
    }

    /**
     * Static, so one map is shared by every instance and thread, keyed by the user nid string; get
     * returns null for an unknown nid.
     */
    /**
     * Static, so one map is shared by every GHOSTDBManager instance. It is keyed by user nid
     * alone, so a user can have only one cached entry at a time. Its values are UserMapEntry, an
     * inner class, so entries can only be built from inside an instance.
     */
    private static final ConcurrentHashMap<String, UserMapEntry> RUNTIME_CACHE = new ConcurrentHashMap<>();
    public static UserMapEntry get(String userNid) {
        return RUNTIME_CACHE.get(userNid);
    }
    /**
     * Replaces any existing entry for the nid.
     */
    public static void put(String userNid, UserMapEntry entry) {
       RUNTIME_CACHE.put(userNid, entry);
    }
    /**
     * Keeps the existing entry when one is present, so the first writer for a nid wins.
     */
    public static void putIfAbsent(String userNid, UserMapEntry entry){
        RUNTIME_CACHE.putIfAbsent(userNid, entry);
    }


    /**
     * basesolo is used only to reach the server before the database exists. The database must be
     * created before GhostDb.init connects to it through baseUrl. An SQLException is printed and
     * swallowed, so the object is still constructed when setup fails, and healNegativeNids is
     * skipped if an earlier step threw.
     */
    public GHOSTDBManager(String basesolo, String baseUrl, String dbName, String user, String password) {
        this.baseUrl = baseUrl; // ghost url
        this.dbName = dbName;
        this.user = user;
        this.password = password;
        // The pool size is read from the GHOST_DB_MAX_CONNECTIONS property.
        int MAX_POOL_SIZE = ANNE.getPropertyService().getInt(Props.GHOST_DB_MAX_CONNECTIONS);

        try {
            createDatabase(basesolo);
            GhostDb.init(this.baseUrl, this.user, this.password, MAX_POOL_SIZE);
            healNegativeNids();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * initialized is set only after createTables returns, so a failed attempt leaves it false and
     * a later call tries again. Exceptions are caught and printed rather than propagated, despite
     * the throws clause.
     */
    public synchronized void init() throws SQLException {
        if (initialized) return;
        try {
            logger.info("starting GGHOSTDBManager init");
            createTables();

            initialized = true;

            logger.info("GGHOSTDBManager init successfully");

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("problem with GGHOSTDBManager user rights (likely using anneroot instead of RECOMMENDED: root)");
        }
    }

    /**
     * CREATE DATABASE IF NOT EXISTS makes repeated runs harmless, and the utf8mb4 character set
     * with unicode collation applies to tables created later without their own setting.
     */
    private void createDatabase(String baseSolo) throws SQLException {
        String connectionUrlWithoutDb = baseSolo;
        try (Connection conn = DriverManager.getConnection(connectionUrlWithoutDb, user, password);
             Statement stmt = conn.createStatement()) {
            String createDbSql = String.format("CREATE DATABASE IF NOT EXISTS `%s` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci", dbName);
            stmt.executeUpdate(createDbSql);
            System.out.println("[Jetty] Database ensured: " + dbName);

            // Grant privileges to user if not root
            if (!"root".equals(user)) {
                try {
                    // '%%' becomes '%' after String.format, granting the user access from any
                    // host. Example: dbName "ghostdb" and user "appuser" give GRANT ALL PRIVILEGES
                    // ON `ghostdb`.* TO 'appuser'@'%'.
                    String grantSql = String.format(
                            "GRANT ALL PRIVILEGES ON `%s`.* TO '%s'@'%%'",
                            dbName, user
                    );
                    stmt.executeUpdate(grantSql);
                    // Reloads the grant tables so the new privileges take effect for later
                    // connections.
                    stmt.executeUpdate("FLUSH PRIVILEGES");
                    System.out.println("[Jetty] Privileges granted to " + user + " on " + dbName);
                } catch (SQLException e) {
                    // granting is best-effort; failure is only reported
                    System.out.println("[Jetty] Could not grant privileges: " + e.getMessage());

                }
            }
        }
    }

    /*
     * Builds and keeps up the MySQL-family schema for ledger, tab, messaging, mail, identity,
     * swap-offer and sync data, and marks single cable messages as read. Schema setup runs in two
     * batches, each on its own connection from getConnection. The first batch creates the tables, one
     * view and one index. The second creates three views over the cable message tables, so those views
     * are made after their base tables. Every statement uses IF NOT EXISTS or OR REPLACE, so the setup
     * can run again on every start. markMessageAsRead reads and then updates one cable_msg row, and
     * both steps filter on the recipient.
     */


    /**
     * Creates or checks the full schema. An exception from the table batch is printed and rethrown;
     * one from the view batch is printed only. The keys set several rules. ghost_tabs allows one
     * row per ordered pair (anne_nid_1, anne_nid_2), so (A,B) and (B,A) are separate rows.
     * public_group_msg ids are unique only per sender, while adid is unique across the table. A
     * user may hold several reactions on one message but each reaction_value only once.
     */
    private void createTables() throws SQLException {
        // The order of this array matters. usermap and identity_domain_mapper come before
        // identity_resolution_view, which joins them. external_amails comes before
        // amail_recipients, whose foreign key cascades deletes from it. ghost_relons comes before
        // the idx_relon_dupe index on it. IF NOT EXISTS leaves an existing table as it is, so a
        // column added here will not reach a database that already has that table. adffastoffer
        // and adfswapmidmanne have no ENGINE or CHARSET clause and take the server defaults.
        // decimal(10,4) holds up to 999999.9999, and decimal(16,8) holds up to 99999999.99999999.
        String[] createTables = {
                "CREATE TABLE IF NOT EXISTS ghost_ledger (" +
                        "    ghost_txid BIGINT(20) NOT NULL," +
                        "    account_nid BIGINT(20) NOT NULL," +
                        "    from_anne_nid BIGINT(20) NOT NULL," +
                        "    action_reln_nid BIGINT(20) NOT NULL," +
                        "    to_anne_nid BIGINT(20) NOT NULL," +
                        "    annies BIGINT(20) NOT NULL," +
                        "    anne_height_at_action INT(11) NOT NULL," +
                        "    signature VARBINARY(64) DEFAULT NULL," +
                        "    relon_ref_txid BIGINT(20) NULL," +
                        "    payment_context_nid BIGINT(20) NULL," +
                        "    PRIMARY KEY (ghost_txid)," +
                        "    INDEX idx_from_anne_nid (from_anne_nid)," +
                        "    INDEX idx_to_anne_nid (to_anne_nid)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_520_ci",
                "CREATE TABLE IF NOT EXISTS ghost_tabs (" +
                        "    account_nid BIGINT(20) NOT NULL," +
                        "    anne_nid_1 BIGINT(20) NOT NULL," +
                        "    anne_nid_2 BIGINT(20) NOT NULL," +
                        "    ghost_tab_balance BIGINT(20) NOT NULL DEFAULT 0," +
                        "    anne1_balance BIGINT(20) NOT NULL DEFAULT 0," +
                        "    anne2_balance BIGINT(20) NOT NULL DEFAULT 0," +
                        "    last_ghost_txid BIGINT(20) DEFAULT NULL," +
                        "    pending_action_nid BIGINT(20) DEFAULT NULL," +
                        "    created_at TIMESTAMP NOT NULL DEFAULT current_timestamp()," +
                        "    updated_at TIMESTAMP NOT NULL DEFAULT current_timestamp() ON UPDATE current_timestamp()," +
                        "    PRIMARY KEY (account_nid)," +
                        "    UNIQUE KEY idx_anne_pair (anne_nid_1, anne_nid_2)," +
                        "    INDEX idx_anne_nid_1 (anne_nid_1)," +
                        "    INDEX idx_anne_nid_2 (anne_nid_2)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_520_ci",
                "CREATE TABLE IF NOT EXISTS cable_participants (" +
                        "    cable_id VARCHAR(32) NOT NULL," +
                        "    participant_nid VARCHAR(21) NOT NULL," +
                        "    status ENUM('INVITED','ACCEPTED','REJECTED','LEFT','KICKED','AUTO') NOT NULL DEFAULT 'INVITED'," +
                        "    joined_at BIGINT," +
                        "    left_at BIGINT," +
                        "    penalty_expires_at BIGINT DEFAULT 0," +
                        "    PRIMARY KEY (cable_id, participant_nid)," +
                        "    INDEX idx_participant_nid (participant_nid)," +
                        "    INDEX idx_cable_status (cable_id, status)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS cables (" +
                        "    cable_id VARCHAR(32) PRIMARY KEY," +
                        "    cable_type ENUM('DIRECT_MESSAGE', 'GROUP_PRIVATE', 'GROUP_PUBLIC', 'EXTERNAL_EMAIL') NOT NULL," +
                        "    author_nid VARCHAR(21) NOT NULL," +
                        "    encrypted_metadata TEXT," +
                        "    created_at BIGINT NOT NULL," +
                        "    updated_at BIGINT," +
                        "    last_message_at BIGINT," +
                        "    is_archived BOOLEAN DEFAULT FALSE," +
                        "    INDEX idx_author_nid (author_nid)," +
                        "    INDEX idx_last_message (last_message_at)," +
                        "    INDEX idx_cable_type (cable_type)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS cable_msg (" +
                        "    cable_msg_id BIGINT NOT NULL AUTO_INCREMENT," +
                        "    cable_id VARCHAR(32) NOT NULL," +
                        "    reply_to_id BIGINT DEFAULT NULL," +
                        "    sender_nid VARCHAR(21) NOT NULL," +
                        "    recipient_nid VARCHAR(21) NOT NULL," +
                        "    cable_msg_type ENUM('dm_msg', 'group_invite', 'group_accept', 'group_msg', 'system', 'video_msg') NOT NULL," +
                        "    cable_msg_subtype VARCHAR(20)," +
                        "    data_string TEXT NOT NULL," +
                        "    nonce_string VARCHAR(255) NOT NULL," +
                        "    created_at BIGINT NOT NULL," +
                        "    delivered_at BIGINT," +
                        "    read_at BIGINT," +
                        "    cable_msg_status VARCHAR(20) DEFAULT 'PENDING'," +
                        "    failed_at BIGINT," +
                        "    PRIMARY KEY (cable_msg_id)," +
                        "    INDEX idx_cable_id (cable_id)," +
                        "    INDEX idx_sender_nid (sender_nid)," +
                        "    INDEX idx_recipient_nid (recipient_nid)," +
                        "    INDEX idx_cable_created (cable_id, created_at)," +
                        "    INDEX idx_msg_type (cable_msg_type)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS public_group_msg (" +
                        "    sender_nid VARCHAR(21) NOT NULL," +
                        "    cable_msg_id VARCHAR(64) NOT NULL," +
                        "    cable_id VARCHAR(20) NOT NULL," +
                        "    adid VARCHAR(64) NOT NULL," +
                        "    reply_to_id VARCHAR(64) DEFAULT NULL," +
                        "    cable_msg_type ENUM('group_msg','system') NOT NULL," +
                        "    cable_msg_subtype VARCHAR(20) DEFAULT 'group_msg'," +
                        "    message_json MEDIUMTEXT NOT NULL," +
                        "    signature VARBINARY(64) DEFAULT NULL," +
                        "    created_at BIGINT NOT NULL," +
                        "    deleted_at BIGINT DEFAULT NULL," +
                        "    PRIMARY KEY (sender_nid, cable_msg_id)," +
                        "    UNIQUE KEY uniq_adid (adid)," +
                        "    INDEX idx_group_sort (cable_id, created_at, sender_nid, cable_msg_id)," +
                        "    INDEX idx_reply (reply_to_id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS usermap (" +
                        "    id BIGINT PRIMARY KEY AUTO_INCREMENT," +
                        "    user_nid VARCHAR(21) NOT NULL," +
                        "    annode_nid VARCHAR(21) NOT NULL," +
                        "    frens BOOLEAN NOT NULL DEFAULT FALSE," +
                        "    last_valid INT NOT NULL," +
                        "    last_confirmed BIGINT NOT NULL," +
                        "    created_at BIGINT NOT NULL DEFAULT (UNIX_TIMESTAMP() * 1000)," +
                        "    updated_at BIGINT," +
                        "    api_counter BIGINT(20) NOT NULL DEFAULT 0," +
                        "    last_api_use BIGINT(20) DEFAULT NULL," +
                        "    INDEX idx_user_nid (user_nid)," +
                        "    INDEX idx_annode_nid (annode_nid)," +
                        "    INDEX idx_last_valid (last_valid)," +
                        "    INDEX idx_api_counter (api_counter)," +
                        "    UNIQUE INDEX idx_user_annode (user_nid, annode_nid)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS external_amails (" +
                        "    id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                        "    message_id VARCHAR(255) NOT NULL UNIQUE," +
                        "    to_nid VARCHAR(21) NOT NULL," +
                        "    from_address VARCHAR(255) NOT NULL," +
                        "    from_nid VARCHAR(21) DEFAULT NULL," +
                        "    subject TEXT," +
                        "    received_at BIGINT NOT NULL," +
                        "    content_file_path VARCHAR(500) NOT NULL," +
                        "    content_size BIGINT DEFAULT 0," +
                        "    is_read BOOLEAN DEFAULT FALSE," +
                        "    is_replied BOOLEAN DEFAULT FALSE," +
                        "    is_forwarded BOOLEAN DEFAULT FALSE," +
                        "    has_attachments BOOLEAN DEFAULT FALSE," +
                        "    attachment_list TEXT DEFAULT NULL," +
                        "    in_reply_to VARCHAR(255) DEFAULT NULL," +
                        "    message_refs TEXT DEFAULT NULL," +
                        "    delivery_status ENUM('delivered', 'read', 'failed') DEFAULT 'delivered'," +
                        "    folder VARCHAR(50) DEFAULT 'INBOX'," +
                        "    INDEX idx_to_nid_received (to_nid, received_at DESC)," +
                        "    INDEX idx_to_nid_unread (to_nid, is_read, received_at DESC)," +
                        "    INDEX idx_message_id (message_id)," +
                        "    INDEX idx_folder (to_nid, folder, received_at DESC)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS amail_recipients (" +
                        "    id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                        "    amail_id BIGINT NOT NULL," +
                        "    recipient_type ENUM('TO', 'CC', 'BCC') NOT NULL," +
                        "    address VARCHAR(255) NOT NULL," +
                        "    neuron_nid VARCHAR(21) DEFAULT NULL," +
                        "    delivery_status ENUM('pending', 'delivered', 'failed') DEFAULT 'pending'," +
                        "    delivered_at BIGINT," +
                        "    INDEX amail_id (amail_id)," +
                        "    INDEX idx_address (address)," +
                        "    FOREIGN KEY (amail_id) REFERENCES external_amails(id) ON DELETE CASCADE" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS identity_domain_mapper (" +
                        "    id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                        "    domain VARCHAR(64) NOT NULL," +
                        "    alias VARCHAR(64) NOT NULL," +
                        "    user_nid VARCHAR(21) DEFAULT NULL," +
                        "    created_at BIGINT NOT NULL DEFAULT (UNIX_TIMESTAMP() * 1000)," +
                        "    updated_at BIGINT," +
                        "    UNIQUE KEY uk_domain_alias (domain, alias)," +
                        "    INDEX idx_user_nid (user_nid)," +
                        "    INDEX idx_alias (alias)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS ghost_relons (" +
                        "    transaction_id BIGINT NOT NULL," +
                        "    ntype TINYINT DEFAULT NULL," +
                        "    be BIGINT NOT NULL DEFAULT 0," +
                        "    from_nid BIGINT NOT NULL DEFAULT 0," +
                        "    type TINYINT NOT NULL DEFAULT 0," +
                        "    reln BIGINT NOT NULL DEFAULT 0," +
                        "    to_type TINYINT NOT NULL DEFAULT 0," +
                        "    to_a BIGINT DEFAULT NULL," +
                        "    to_s VARCHAR(255) DEFAULT NULL," +
                        "    height INT DEFAULT 0," +
                        "    firstseen_tis TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "    annies BIGINT DEFAULT NULL," +
                        "    sys_ref_txid BIGINT DEFAULT NULL," +
                        "    PRIMARY KEY (transaction_id)," +
                        "    INDEX idx_from_nid (from_nid)," +
                        "    INDEX idx_reln (reln)," +
                        "    INDEX idx_type (type)," +
                        "    INDEX idx_ntype (ntype)," +
                        "    INDEX idx_to_type (to_type)," +
                        "    INDEX idx_to_s (to_s)," +
                        "    INDEX idx_to_a (to_a)," +
                        "    INDEX idx_be (be)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_520_ci",
                "CREATE TABLE IF NOT EXISTS adffastoffer (" +
                        "    fo_id INT AUTO_INCREMENT PRIMARY KEY," +
                        "    fo_adid VARCHAR(12) NOT NULL UNIQUE," +
                        "    fo_ticker VARCHAR(10) NOT NULL," +
                        "    fo_altaddr VARCHAR(128) NOT NULL," +
                        "    fo_altquote decimal(10,4) NOT NULL," +                // 4 dp
                        "    fo_altamount decimal(16,8) NOT NULL," +
                        "    fo_annequote decimal(10,4) NOT NULL," +           // 4 dp for ANNE
                        "    fo_anniesamount BIGINT(20) NOT NULL," +
                        "    fo_take_nid_to_credit VARCHAR(20) NOT NULL," +
                        "    fo_annode_nid_to_com_with VARCHAR(20) NOT NULL," +
                        "    fo_pubkey VARCHAR(64) NOT NULL," +
                        "    fo_txid_alt VARCHAR(128) NULL," +
                        "    fo_txid_anne VARCHAR(64) NULL," +
                        "    fo_requested_at_height INT NULL," +
                        "    fo_status VARCHAR(16) DEFAULT 'awaiting_funds' NULL," +
                        "    fo_height_last_status INT NOT NULL," +
                        "    fo_midmanne_nid VARCHAR(20) DEFAULT NULL," +
                        "    fo_mm_commish_rate_bps int(11) DEFAULT 0," +
                        "    fo_for_project_nid VARCHAR(20) NULL," +
                        "    created_at TIMESTAMP NOT NULL DEFAULT current_timestamp()," +
                        "    INDEX idx_fo_txid_alt (fo_txid_alt)" +
                        ") AUTO_INCREMENT=1",
                "CREATE TABLE IF NOT EXISTS adfswapmidmanne (" +
                        "    midmanne_id INT AUTO_INCREMENT PRIMARY KEY," +
                        "    midmanne_nid VARCHAR(20) UNIQUE," +
                        "    midmanne_pubkey VARCHAR(64) NULL," +
                        "    midmanne_onboards INT DEFAULT 0," +
                        "    midmanne_onboarded_by_nid VARCHAR(20) NULL," +
                        "    midmanne_commish_rate_bps INT DEFAULT 300," +
                        "    midmanne_annecoin_sales INT(20) DEFAULT 0," +
                        "    midmanne_refc1 VARCHAR(12) NULL," +
                        "    midmanne_refc2 VARCHAR(12) NULL," +
                        "    midmanne_refc3 VARCHAR(12) NULL," +
                        "    midmanne_refc4 VARCHAR(12) NULL," +
                        "    midmanne_refc5 VARCHAR(12) NULL," +
                        "    midmanne_socials_desc VARCHAR(255) NULL" +
                        ") AUTO_INCREMENT=1",
                "CREATE TABLE IF NOT EXISTS ghost_sync (" +
                        "    sync_id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                        "    table_name VARCHAR(50) NOT NULL," +
                        "    record_id BIGINT NOT NULL," +
                        "    operation TINYINT NOT NULL," +
                        "    sync_timestamp BIGINT NOT NULL," +
                        "    INDEX idx_table_sync (table_name, sync_timestamp)," +
                        "    INDEX idx_sync_timestamp (sync_timestamp)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_520_ci",
                "CREATE TABLE IF NOT EXISTS ghost_sync_state (" +
                        "    node_nid VARCHAR(50) NOT NULL," +
                        "    table_name VARCHAR(100) NOT NULL," +
                        "    last_sync_time BIGINT NOT NULL DEFAULT 0," +
                        "    PRIMARY KEY (node_nid, table_name)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_520_ci",
                "CREATE TABLE IF NOT EXISTS cable_msg_reactions (" +
                        "    reaction_id VARCHAR(64) PRIMARY KEY," +
                        "    cable_msg_id BIGINT NOT NULL," +
                        "    user_nid VARCHAR(21) NOT NULL," +
                        "    reaction_value VARCHAR(255) NOT NULL," +
                        "    reaction_status VARCHAR(20) DEFAULT 'DELIVER_PENDING'," +
                        "    created_at BIGINT NOT NULL DEFAULT (UNIX_TIMESTAMP() * 1000)," +
                        "    UNIQUE KEY unique_user_reaction (cable_msg_id, user_nid, reaction_value)," +
                        "    INDEX idx_cable_msg (cable_msg_id)," +
                        "    INDEX idx_user (user_nid)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS group_reaction_summary2 (" +
                        "    group_cable_id VARCHAR(32) NOT NULL," +
                        "    cable_msg_id VARCHAR(64) NOT NULL," +
                        "    reaction_summary JSON NOT NULL," +
                        "    total_reactions INT DEFAULT 0," +
                        "    updated_at BIGINT NOT NULL," +
                        "    PRIMARY KEY (group_cable_id, cable_msg_id)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE TABLE IF NOT EXISTS mirror_cursor (" +
                        "    account_nid VARCHAR(21) NOT NULL," +
                        "    peer_gnode_nid VARCHAR(21) NOT NULL," +
                        "    last_cursor BIGINT NOT NULL DEFAULT 0," +
                        "    last_run_at BIGINT NOT NULL DEFAULT 0," +
                        "    PRIMARY KEY (account_nid, peer_gnode_nid)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
                "CREATE TABLE IF NOT EXISTS group_reaction_individual2 (" +
                        "    group_cable_id VARCHAR(32) NOT NULL," +
                        "    cable_msg_id VARCHAR(64) NOT NULL," +
                        "    adid VARCHAR(64) NOT NULL," +
                        "    user_nid VARCHAR(21) NOT NULL," +
                        "    reaction_value VARCHAR(64) NOT NULL," +
                        "    signature VARBINARY(64) DEFAULT NULL," +
                        "    created_at BIGINT NOT NULL," +
                        "    PRIMARY KEY (group_cable_id, cable_msg_id, user_nid, reaction_value)," +
                        "    UNIQUE KEY uniq_adid (adid)," +
                        "    INDEX idx_group_msg (group_cable_id, cable_msg_id)," +
                        "    INDEX idx_user (user_nid)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
                "CREATE OR REPLACE VIEW identity_resolution_view AS " +
                        "SELECT " +
                        "    idm.domain, " +
                        "    idm.alias, " +
                        "    idm.user_nid, " +
                        "    um.annode_nid, " +
                        "    um.last_valid, " +
                        "    um.last_confirmed " +
                        "FROM identity_domain_mapper idm " +
                        "LEFT JOIN usermap um ON idm.user_nid = um.user_nid",
                "CREATE INDEX IF NOT EXISTS idx_relon_dupe ON ghost_relons (from_nid, be, type, reln, to_type)"
        };

        // The table batch gets its own connection and one Statement, reused for every DDL string.
        // Both close when the block exits, even after a failure.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Runs strictly in array order on one statement, and that order is what makes the
            // dependencies between entries hold. If one statement throws, the loop stops and every
            // later entry in this batch is skipped until the next run.
            for (String sql : createTables) {
                // DDL returns no result set, so executeUpdate is used and the count it returns is
                // ignored.
                stmt.executeUpdate(sql);
            }
            // Printed only when every entry in the batch finished without an exception.
            System.out.println("[Jetty] All tables created/verified with complete schema");
        } catch (Exception e) {
            // Any failure lands here, including one from getConnection. It is printed and
            // rethrown, so init leaves initialized false and a later call tries again.
            e.printStackTrace();
            throw new SQLException(e);
        }

        // The three views read cable_msg and cables, so they run in a second batch after the
        // tables. user_cable_messages LEFT JOINs cables, so a message whose cable row is missing
        // still shows up with null cable_type and cable_metadata. user_unread_counts counts rows
        // per cable and recipient whose status is not 'READ': three PENDING rows and one READ row
        // give 3. A NULL status fails the != test and is not counted. latest_cable_message keeps
        // rn = 1 per cable, which is the newest created_at, and returns only one of any tied
        // messages.
        String[] createViews = {
                "CREATE OR REPLACE VIEW user_cable_messages AS " +
                        "SELECT " +
                        "    cm.cable_msg_id, " +
                        "    cm.cable_id, " +
                        "    cm.reply_to_id, " +
                        "    cm.sender_nid, " +
                        "    cm.recipient_nid, " +
                        "    cm.cable_msg_type, " +
                        "    cm.cable_msg_subtype, " +
                        "    cm.data_string, " +
                        "    cm.nonce_string, " +
                        "    cm.created_at, " +
                        "    cm.delivered_at, " +
                        "    cm.read_at, " +
                        "    cm.failed_at, " +
                        "    cm.cable_msg_status, " +
                        "    c.cable_type, " +
                        "    c.encrypted_metadata AS cable_metadata " +
                        "FROM cable_msg cm " +
                        "LEFT JOIN cables c ON cm.cable_id = c.cable_id",

                "CREATE OR REPLACE VIEW user_unread_counts AS " +
                        "SELECT " +
                        "    cable_id, " +
                        "    recipient_nid, " +
                        "    COUNT(*) AS unread_count " +
                        "FROM cable_msg " +
                        "WHERE cable_msg_status != 'READ' " +
                        "GROUP BY cable_id, recipient_nid",

                "CREATE OR REPLACE VIEW latest_cable_message AS " +
                        "SELECT " +
                        "    cable_id, " +
                        "    sender_nid, " +
                        "    cable_msg_type, " +
                        "    created_at, " +
                        "    data_string, " +
                        "    nonce_string " +
                        "FROM ( " +
                        "    SELECT " +
                        "        cable_id, " +
                        "        sender_nid, " +
                        "        cable_msg_type, " +
                        "        created_at, " +
                        "        data_string, " +
                        "        nonce_string, " +
                        "        ROW_NUMBER() OVER (PARTITION BY cable_id ORDER BY created_at DESC) AS rn " +
                        "    FROM cable_msg " +
                        ") ranked " +
                        "WHERE rn = 1"
        };

        // The views open a fresh connection, so this batch does not depend on the state of the
        // first one.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // As in the table loop, one failing view stops the views after it in this batch.
            // CREATE OR REPLACE means each run redefines every view from this text.
            for (String sql : createViews) {
                stmt.executeUpdate(sql);
            }
            // Reached only when all three views were created.
            System.out.println("[Jetty] All tables created/verified with complete schema");
        } catch (Exception e) {
            // View errors are printed and not rethrown.
            e.printStackTrace();
        }

    }

    /**
     * Marks one cable message as read for its recipient and returns the message's sender_nid. Both
     * the lookup and the update filter on cable_msg_id and recipient_nid, so a user who is not the
     * recipient changes nothing and gets null. sender_nid is NOT NULL in the schema, so null means
     * no row matched. Calling it again on a message already read still works and moves read_at to
     * the new time. SQLException from either statement reaches the caller.
     */
    public String markMessageAsRead(String cableMsgId, String userNid) throws SQLException
    {
        // Only the sender is needed. Finding a row here also proves that userNid is the recipient
        // of this message.
        String selectSql = "SELECT sender_nid FROM cable_msg " +
                "WHERE cable_msg_id = ? AND recipient_nid = ?";

        // Sets status and time together. Once cable_msg_status is 'READ', user_unread_counts stops
        // counting the row.
        String updateSql = "UPDATE cable_msg SET cable_msg_status='READ', read_at = ? " +
                "WHERE cable_msg_id = ? AND recipient_nid = ?";

        // Both statements share this connection, which closes when the method returns or throws.
        try (Connection conn = getConnection()) {
            // Stays null unless the select finds a row. That null is what skips the update and
            // becomes the return value.
            String senderNid = null;

            try (PreparedStatement selectStmt = conn.prepareStatement(selectSql)) {
                // cableMsgId is bound as a string against the BIGINT cable_msg_id column. The
                // update binds it the same way, so both statements target the same row.
                selectStmt.setString(1, cableMsgId);
                selectStmt.setString(2, userNid);
                // The ResultSet and its statement close before the update is prepared on the same
                // connection.
                try (ResultSet rs = selectStmt.executeQuery()) {
                    // cable_msg_id is the primary key, so at most one row matches and a single
                    // next() is enough.
                    if (rs.next()) {
                        senderNid = rs.getString("sender_nid");
                    }
                }
            }

            // The update runs only when the select found the row for this recipient.
            if (senderNid != null) {
                try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                    // read_at is stored as epoch milliseconds, the same unit as the
                    // UNIX_TIMESTAMP() * 1000 defaults in the schema above.
                    updateStmt.setLong(1, System.currentTimeMillis());
                    updateStmt.setString(2, cableMsgId);
                    updateStmt.setString(3, userNid);
                    // The count of changed rows is ignored, because the select already decided the
                    // result.
                    updateStmt.executeUpdate();
                }
            }

            // Returns the sender found by the select, whatever the update reported.
            return senderNid;
        }
    }

    /*
     * Reads and updates GHOSTNET data held in SQL tables: cables and their participants, cable
     * messages, and the usermap rows that tie a user NID to an annode NID. Every public method opens
     * its own connection through getConnection, runs one or two prepared statements inside
     * try-with-resources, and returns results as Gson JsonObject or JsonArray values. Message rows are
     * turned into JSON the same way in several methods, so changing a column means changing every
     * copy. Request authentication uses the usermap api_counter column: the caller must send exactly
     * the stored value plus one and a signature over it, and the stored counter advances only when the
     * signature checks out.
     */


    /**
     * Returns every cable the given user takes part in, each with its full participant list. The
     * EXISTS subquery picks the cables, and the inner join plus GROUP BY then collects all of that
     * cable's participants, not just the matching user. Any SQLException goes to the caller.
     */
    public JsonArray getCablesForUser(String userNid, Long since) throws SQLException {
        // Get cables where user is a participant
        String sql =
                "SELECT c.cable_id, c.cable_type, c.encrypted_metadata, " +
                        "c.last_message_at, c.created_at, c.updated_at, " +
                        "JSON_ARRAYAGG(JSON_OBJECT( " +
                        "  'participant_nid', cp.participant_nid, " +
                        "  'status', cp.status, " +
                        "  'joined_at', cp.joined_at" +
                        ")) AS participants " +
                        "FROM cables c " +
                        "INNER JOIN cable_participants cp ON c.cable_id = cp.cable_id " +
                        "WHERE EXISTS (" +
                        "SELECT 1 FROM cable_participants cp2 " +
                        "              WHERE cp2.cable_id = c.cable_id " +
                        "              AND cp2.participant_nid = ?" +
                        ") " +
                        "GROUP BY c.cable_id";

        // A since value that is null, zero or negative adds no filter, so all of the user's cables
        // come back. When since is positive, cables whose last_message_at is not after it are
        // dropped.
        if (since != null && since > 0) {
            sql += " HAVING MAX(c.last_message_at) > ?";
        }

        JsonArray cables = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The user NID is always parameter 1. The since value becomes parameter 2 only when
            // the HAVING clause was appended, so both conditions must stay in step.
            pstmt.setString(1, userNid);

            if (since != null && since > 0) {
                pstmt.setLong(2, since);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject cable = new JsonObject();
                cable.addProperty("cable_id", rs.getString("cable_id"));
                cable.addProperty("cable_type", rs.getString("cable_type"));
                // The encrypted_metadata key is left out of the JSON entirely when the column is
                // NULL, rather than being written as a JSON null.
                if (rs.getString("encrypted_metadata") != null) {
                    cable.addProperty("encrypted_metadata", rs.getString("encrypted_metadata"));
                }
                // With JDBC, getLong gives 0 for a SQL NULL, so missing timestamps show up as 0
                // here.
                cable.addProperty("last_message_at", rs.getLong("last_message_at"));
                cable.addProperty("created_at", rs.getLong("created_at"));
                cable.addProperty("updated_at", rs.getLong("updated_at"));

                // Parse participants JSON
                String participantsJson = rs.getString("participants");
                // JSON_ARRAYAGG gives a JSON text array of participant_nid, status and joined_at
                // objects. It is parsed back into a Gson array, so callers receive nested JSON
                // rather than a string.
                if (participantsJson != null) {
                    JsonArray participants = JsonParser.parseString(participantsJson).getAsJsonArray();
                    cable.add("participants", participants);
                }

                cables.add(cable);
            }
        }
        return cables;
    }

    /**
     * Returns one cable with its participants, or null when no cable has that ID. A LEFT JOIN is
     * used so that a cable with no participant rows is still found.
     */
    public JsonObject getCableById(String cableId) throws SQLException {
        // Get single cable with participants
        String sql =
                "SELECT c.cable_id, c.cable_type, c.encrypted_metadata, " +
                        "c.last_message_at, c.created_at, c.updated_at, " +
                        "JSON_ARRAYAGG(JSON_OBJECT( " +
                        "  'participant_nid', cp.participant_nid, " +
                        "  'status', cp.status, " +
                        "  'joined_at', cp.joined_at" +
                        ")) AS participants " +
                        "FROM cables c " +
                        "LEFT JOIN cable_participants cp ON c.cable_id = cp.cable_id " +
                        "WHERE c.cable_id = ? " +
                        "GROUP BY c.cable_id";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cableId);
            ResultSet rs = pstmt.executeQuery();

            // The query groups on cable_id, so at most one row matches and only the first is read.
            if (rs.next()) {
                JsonObject cable = new JsonObject();
                cable.addProperty("cable_id", rs.getString("cable_id"));
                cable.addProperty("cable_type", rs.getString("cable_type"));
                if (rs.getString("encrypted_metadata") != null) {
                    cable.addProperty("encrypted_metadata", rs.getString("encrypted_metadata"));
                }
                cable.addProperty("last_message_at", rs.getLong("last_message_at"));
                cable.addProperty("created_at", rs.getLong("created_at"));
                cable.addProperty("updated_at", rs.getLong("updated_at"));

                // With the LEFT JOIN, a cable with no participants still yields one aggregated
                // object whose fields are all null. For example, [{"participant_nid":null,...}] is
                // filtered down to [] below.
                String participantsJson = rs.getString("participants");
                if (participantsJson != null) {
                    JsonArray participants = JsonParser.parseString(participantsJson).getAsJsonArray();
                    // Remove null entries
                    JsonArray cleaned = new JsonArray();
                    for (JsonElement el : participants) {
                        JsonObject p = el.getAsJsonObject();
                        // Keeps an entry only when participant_nid is present and not JSON null,
                        // which drops the placeholder left by the outer join.
                        if (p.has("participant_nid") && !p.get("participant_nid").isJsonNull()) {
                            cleaned.add(p);
                        }
                    }
                    cable.add("participants", cleaned);
                } else {
                    // The participants key is always present in this method's output, unlike
                    // getCablesForUser, where it is added only when the aggregate is not null.
                    cable.add("participants", new JsonArray());
                }

                return cable;
            }
        }
        // Reached when the ID matches no cable. Callers must check for null.
        return null;
    }

    /**
     * Pages through the messages a user sent or received, newest delivery first. Returns the page
     * with a total count and a has_more flag. The limit and offset are passed straight into LIMIT
     * and OFFSET.
     */
    public JsonObject getCableMsgsForUser(
            String userNid,
            int limit,
            int offset,
            Long since) throws SQLException {

        String sql;

        // Two SQL texts are needed because the since condition changes how many placeholders there
        // are. A positive since keeps only messages with delivered_at after it.
        if (since != null && since > 0) {
            sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, " +
                    "data_string, nonce_string, created_at, delivered_at, " +
                    "read_at, cable_msg_status, failed_at " +
                    "FROM cable_msg " +
                    "WHERE (recipient_nid = ? OR sender_nid = ?) " +
                    "AND delivered_at > ? " +
                    "ORDER BY delivered_at DESC " +
                    "LIMIT ? OFFSET ?";
        } else {
            sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, " +
                    "data_string, nonce_string, created_at, delivered_at, " +
                    "read_at, cable_msg_status, failed_at " +
                    "FROM cable_msg " +
                    "WHERE recipient_nid = ? OR sender_nid = ? " +
                    "ORDER BY delivered_at DESC " +
                    "LIMIT ? OFFSET ?";
        }

        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        int total = 0;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The placeholder indexes must match the SQL chosen above. Five parameters are bound
            // with since and four without, and the user NID fills both the recipient and sender
            // slots.
            if (since != null && since > 0) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setLong(3, since);
                pstmt.setInt(4, limit);
                pstmt.setInt(5, offset);
            } else {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setInt(3, limit);
                pstmt.setInt(4, offset);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                // cable_msg_id is read as a long and written as its decimal text, so the JSON
                // carries a string rather than a number.
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                // read_at is added only when it is above zero, so an unread message, where the
                // column is NULL and getLong returns 0, has no read_at key at all.
                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                // failed_at follows the same rule: the key appears only for a positive timestamp.
                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }

            // Get total count
            String countSql = "SELECT COUNT(*) FROM cable_msg WHERE recipient_nid = ? OR sender_nid = ?";
            // The count runs on the same connection and matches every message the user sent or
            // received. It has no since condition, so the total does not shrink when since filters
            // the page.
            try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
                countStmt.setString(1, userNid);
                countStmt.setString(2, userNid);
                ResultSet countRs = countStmt.executeQuery();
                if (countRs.next()) {
                    total = countRs.getInt(1);
                }
            }
        }

        result.add("messages", messages);
        result.addProperty("total", total);
        // has_more is true while rows remain past this page. For example, offset 40, limit 20 and
        // total 75 gives 60 < 75, so true; offset 60 gives 80 < 75, so false.
        result.addProperty("has_more", (offset + limit) < total);

        return result;
    }

    /**
     * Returns one page of a cable's messages ordered by created_at, newest first. Unlike the
     * per-user query it has no total or has_more, and an unknown cable simply gives an empty
     * array.
     */
    public JsonArray getCableMsgsByCable(
            String cable_id,
            int limit,
            int offset) throws SQLException {

        String sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, " +
                "data_string, nonce_string, created_at, delivered_at, " +
                "read_at, cable_msg_status, failed_at " +
                "FROM cable_msg " +
                "WHERE cable_id = ? " +
                "ORDER BY created_at DESC " +
                "LIMIT ? OFFSET ?";

        JsonArray messages = new JsonArray();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setInt(2, limit);
            pstmt.setInt(3, offset);

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }
        }
        return messages;
    }

    /**
     * Looks up one message by ID. The row is mapped to the same JSON fields as the list queries.
     */
    public JsonObject getCableMsgById(Long cableMsgId) throws SQLException {
        String sql = "SELECT cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, " +
                "data_string, nonce_string, created_at, delivered_at, " +
                "read_at, cable_msg_status, failed_at " +
                "FROM cable_msg " +
                "WHERE cable_msg_id = ?";

        // The object is created before the query, so an ID with no matching row returns an empty
        // JsonObject rather than null. Callers must test for missing keys, not for null.
        JsonObject msg = new JsonObject();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // setLong takes a primitive, so a null cableMsgId fails on unboxing before the query
            // runs.
            pstmt.setLong(1, cableMsgId);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }
            }
        }
        return msg;
    }

    /**
     * Despite taking a user NID, this pages through the user_cable_messages source for rows the
     * user sent or received, newest created_at first. It returns the same messages, total and
     * has_more shape as getCableMsgsForUser.
     */
    public JsonObject getMsgsByCableId(
            String userNid,
            int limit,
            int offset,
            Long since) throws SQLException {

        String sql;

        // Here since is compared with created_at, whereas getCableMsgsForUser compares it with
        // delivered_at.
        if (since != null && since > 0) {
            sql = "SELECT * FROM user_cable_messages " +
                    "WHERE (recipient_nid = ? OR sender_nid = ?) " +
                    "AND created_at > ? " +
                    "ORDER BY created_at DESC " +
                    "LIMIT ? OFFSET ?";
        } else {
            sql = "SELECT * FROM user_cable_messages " +
                    "WHERE recipient_nid = ? OR sender_nid = ? " +
                    "ORDER BY created_at DESC " +
                    "LIMIT ? OFFSET ?";
        }

        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        int total = 0;

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            if (since != null && since > 0) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setLong(3, since);
                pstmt.setInt(4, limit);
                pstmt.setInt(5, offset);
            } else {
                pstmt.setString(1, userNid);
                pstmt.setString(2, userNid);
                pstmt.setInt(3, limit);
                pstmt.setInt(4, offset);
            }

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                JsonObject msg = new JsonObject();
                msg.addProperty("cable_msg_id", rs.getLong("cable_msg_id") + "");
                msg.addProperty("cable_id", rs.getString("cable_id"));
                msg.addProperty("reply_to_id", rs.getString("reply_to_id"));
                msg.addProperty("sender_nid", rs.getString("sender_nid"));
                msg.addProperty("recipient_nid", rs.getString("recipient_nid"));
                msg.addProperty("cable_msg_type", rs.getString("cable_msg_type"));
                msg.addProperty("cable_msg_subtype", rs.getString("cable_msg_subtype"));
                msg.addProperty("data_string", rs.getString("data_string"));
                msg.addProperty("nonce_string", rs.getString("nonce_string"));
                msg.addProperty("created_at", rs.getLong("created_at"));
                msg.addProperty("delivered_at", rs.getLong("delivered_at"));

                if (rs.getLong("read_at") > 0) {
                    msg.addProperty("read_at", rs.getLong("read_at"));
                }

                msg.addProperty("cable_msg_status", rs.getString("cable_msg_status"));

                if (rs.getLong("failed_at") > 0) {
                    msg.addProperty("failed_at", rs.getLong("failed_at"));
                }

                messages.add(msg);
            }

            // Get total count
            String countSql = "SELECT COUNT(*) FROM user_cable_messages WHERE recipient_nid = ? OR sender_nid = ?";
            // The total again counts every row for the user, with no since condition, before
            // has_more is worked out.
            try (PreparedStatement countStmt = conn.prepareStatement(countSql)) {
                countStmt.setString(1, userNid);
                countStmt.setString(2, userNid);
                ResultSet countRs = countStmt.executeQuery();
                if (countRs.next()) {
                    total = countRs.getInt(1);
                }
            }
        }

        result.add("messages", messages);
        result.addProperty("total", total);
        result.addProperty("has_more", (offset + limit) < total);

        return result;
    }

    /**
     * Returns the encrypted metadata text for a cable. The result is null both when the cable does
     * not exist and when its metadata column is NULL, so the two cases look the same to the
     * caller.
     */
    public String getCableMetadata(String cable_id) throws SQLException {
        String sql = "SELECT encrypted_metadata FROM cables WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return rs.getString("encrypted_metadata");
            }
        }
        return null;
    }

    /**
     * Replaces a cable's encrypted metadata and stamps updated_at with the current time in
     * milliseconds.
     */
    public void updateCableMetadata(String cable_id, String newEncryptedMetadata) throws SQLException {
        String sql = "UPDATE cables SET encrypted_metadata = ?, updated_at = ? WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, newEncryptedMetadata);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setString(3, cable_id);

            int rows = pstmt.executeUpdate();
            // When no cable matches, no row changes and only a warning is logged. No exception is
            // thrown, so callers cannot tell from the return value.
            if (rows > 0) {
                System.out.println("[Jetty] Updated cable metadata for: " + cable_id);
            } else {
                logger.warn("No cable found with ID: {}", cable_id);
            }
        }
    }

    /**
     * Makes sure the usermap holds a row in which this node's own NID is both the user and the
     * annode. Every exception is caught and logged, so a failure here never reaches the caller.
     */
    public void ensureSelfAnnodeRecord() {
        try {
            String annodeNidlongstr = ANNE.annode_nidlongstr;
            int currentHeight = ANNE.getHeight();

            // Check if self-record already exists
            String checkSql = "SELECT COUNT(*) FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            boolean exists = false;

            // The check runs on a connection that closes before the insert, which is done by a
            // separate call.
            try (Connection conn = getConnection();
                 PreparedStatement stmt = conn.prepareStatement(checkSql)) {
                stmt.setString(1, annodeNidlongstr);
                stmt.setString(2, annodeNidlongstr);
                ResultSet rs = stmt.executeQuery();
                if (rs.next() && rs.getInt(1) > 0) {
                    exists = true;
                }
            }

            // If not, create it (annode is both user and annode for its own record)
            if (!exists) {
                // The upsert goes through the GHOSTDBManager instance that ANNE returns, not
                // through this object.
                GHOSTDBManager cm = ANNE.getGhostM();
                cm.upsertUsermap(annodeNidlongstr, annodeNidlongstr, currentHeight);
                logger.info("Created self-annode record in usermap for NID: {}", annodeNidlongstr);
            }
        } catch (Exception e) {
            // Catching Exception also covers failures while reading ANNE state, such as the height
            // lookup.
            logger.error("Failed to ensure self-annode record in usermap", e);
        }
    }

    // Authenticates a request by checking the next API counter and the signature over it
    public JsonObject authenticateWithCounter(String userNid, String annodeNid, int providedCounter, String signature) {
        // Every outcome is reported inside the returned JSON. A success false result comes with
        // either soft_error, for an unknown user-annode pair, or error, for a bad counter, bad
        // signature or database failure.
        JsonObject response = new JsonObject();

        try (Connection conn = getConnection()) {
            // Get current counter from database
            String selectSql = "SELECT api_counter FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, annodeNid);
                ResultSet rs = pstmt.executeQuery();

                // A missing usermap row returns soft_error rather than error, so callers can tell
                // an unknown pairing apart from a rejected request.
                if (!rs.next()) {
                    response.addProperty("success", false);
                    response.addProperty("soft_error", "No mapping found for this user-annode pair");
                    return response;
                }

                long currentCounter = rs.getLong("api_counter");
                // For example, a stored api_counter of 41 means only 42 is accepted. Sending 41
                // again, or skipping ahead to 43, is rejected, and the response reports both the
                // expected and the provided values.
                long expectedCounter = currentCounter + 1;

                // Validate the provided counter
                if (providedCounter != expectedCounter) {
                    // Prevent replay attacks - counter must be exactly the next number
                    response.addProperty("success", false);
                    response.addProperty("error", "Invalid counter - possible replay attack");
                    response.addProperty("expected_counter", expectedCounter);
                    response.addProperty("provided_counter", providedCounter);
                    return response;
                }

                // Build the message to validate (counter is part of the signed data)
                String messageToValidate = "VALIDATE::" + userNid + "::" + providedCounter;

                // The signed text has the form VALIDATE::<userNid>::42. The annode NID is not part
                // of it, so the signature depends only on the user and the counter.
                boolean validSig = verifyBlockchainSignature(userNid, messageToValidate, signature);

                // The counter is written only after a valid signature, so a rejected attempt
                // leaves the stored value unchanged and the same next number stays expected.
                if (validSig) {
                    // Update counter in database
                    String updateSql = "UPDATE usermap SET api_counter = ?, last_api_use = ? WHERE user_nid = ? AND annode_nid = ?";
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                        // Storing the provided counter makes it the new baseline, so the next
                        // request must send one more than it.
                        updateStmt.setLong(1, providedCounter);
                        updateStmt.setLong(2, System.currentTimeMillis());
                        updateStmt.setString(3, userNid);
                        updateStmt.setString(4, annodeNid);
                        updateStmt.executeUpdate();
                    }

                    response.addProperty("success", true);
                    response.addProperty("user_nid", userNid);
                    response.addProperty("annode_nid", annodeNid);
                } else {
                    response.addProperty("success", false);
                    response.addProperty("error", "Invalid signature");
                }
            }
        } catch (SQLException e) {
            // A database error becomes a failed response carrying the exception message, and
            // nothing is thrown to the caller.
            e.printStackTrace();
            response.addProperty("success", false);
            response.addProperty("error", "Database error: " + e.getMessage());
        }
        return response;
    }

    /**
     * Returns true only when the hex signature verifies against the public key of the account that
     * the NID string names. An unknown account, bad hex or any other exception gives false.
     */
    private boolean verifyBlockchainSignature(String nidlongstr, String message, String signature) {
        // Verifies a hex signature of the message against the account's public key
        try {
            AnneCrypto ac = AnneCrypto.getInstance();
            byte[] sigBytes = Conversions.hexToBytes(signature);
            byte[] msgBytes = Convert.toBytes(message);

            // The NID string is turned into a signed long before the account lookup.
            // Account.getAccount returning null, meaning no such account, counts as a failed
            // check.
            Long nid = Conversions.getSignedLong(nidlongstr);
            Account audit = Account.getAccount(nid);
            if (audit == null) {
                return false;
            }
            byte[] publicKey = audit.getPublicKey();
            // The message is turned into bytes with Convert.toBytes, so the caller must sign
            // exactly the same text and encoding.
            return ac.verify(sigBytes, msgBytes, publicKey, true);

        } catch (Exception e) {
            // Any exception from decoding, lookup or verification is printed and treated as an
            // invalid signature.
            e.printStackTrace();
            return false;
        }
    }

    /*
     * Persists and reads the records behind cables (conversations), their participants, their messages
     * and the user-to-annode mapping, all through JDBC prepared statements against tables named in the
     * SQL. Every public operation borrows its own connection from getConnection and closes it with
     * try-with-resources. Message writes chain into other methods: a direct-message insert first
     * ensures the cable row exists, and every message insert then refreshes the parent cable's
     * timestamps. The usermap side pairs a static in-memory cache with database upserts, and a
     * one-pass migration rewrites or merges rows whose nids were stored with a leading minus sign.
     * Timestamps are mostly epoch milliseconds; participant join and leave times are epoch seconds.
     */


    // ==================== MARK: USERMAP COUNTER ====================

    /**
     * Get current api_counter and next_counter for a user/annode mapping
     */
    public JsonObject getCurrentCounter(String userNid, String annodeNid) {
        JsonObject response = new JsonObject();

        // Only reads the stored counter; nothing here increments or writes it back, so
        // next_counter is a suggestion the caller must persist itself.
        try (Connection conn = getConnection()) {
            String sql = "SELECT api_counter FROM usermap WHERE user_nid = ? AND annode_nid = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, userNid);
                pstmt.setString(2, annodeNid);

                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    long currentCounter = rs.getLong("api_counter");

                    response.addProperty("success", true);
                    response.addProperty("counter", currentCounter);
                    // For a stored api_counter of 41 the response carries counter 41 and
                    // next_counter 42.
                    response.addProperty("next_counter", currentCounter + 1);

                } else {
                    // A missing row is reported as soft_error, while a database failure below uses
                    // the key error, so callers can tell "no mapping" from "query failed".
                    response.addProperty("success", false);
                    response.addProperty("soft_error", "No mapping found");
                }
            }

        } catch (SQLException e) {
            // SQLException is turned into a JSON failure instead of being thrown, so callers must
            // check the success flag.
            e.printStackTrace();
            response.addProperty("success", false);
            response.addProperty("error", e.getMessage());
        }

        return response;
    }

    // ==================== MARK: DATABASE DELEGATION ====================

    /**
     * Get database connection from GhostDb
     */
    public Connection getConnection() throws SQLException {
        // Each call hands out a separate connection; every method here closes it through
        // try-with-resources, so none is held between calls.
        return GhostDb.getConnection();
    }


    // ==================== MARK: CABLE PARTICIPANT OPERATIONS ====================

    /**
     * Insert or update cable participant
     */
    public boolean insertParticipant(String cablesID, String participantNidLongstr,
            String status) throws SQLException {

        // Any null argument returns false, the same value an update returns, so a caller cannot
        // tell rejected input from an existing participant.
        if (cablesID == null) {
            return false;
        }
        if (participantNidLongstr == null) {
            return false;
        }
        if (status == null) {
            return false;
        }

        // Join and leave times are epoch seconds, unlike the millisecond timestamps written
        // elsewhere in this class.
        long datestamp = System.currentTimeMillis() / 1000;

        // On a duplicate key only status and left_at change, so joined_at keeps the time of the
        // first insert.
        String sql = "INSERT INTO cable_participants " +
                "(cable_id, participant_nid, status, joined_at, left_at) " +
                "VALUES (?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                "status = VALUES(status), " +
                "left_at = VALUES(left_at)";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cablesID);
            pstmt.setString(2, participantNidLongstr);
            pstmt.setString(3, status);
            pstmt.setLong(4, datestamp);
            // Only the statuses KICKED, LEFT and REJECTED record a leave time; any other status,
            // such as AUTO, ACCEPTED or INVITED, writes 0 and so clears a previous leave time when
            // a participant rejoins.
            pstmt.setLong(5, (status.equals("KICKED") || status.equals("LEFT") || status.equals("REJECTED"))
                    ? datestamp : 0);

            int rows = pstmt.executeUpdate();
            // A duplicate whose values are unchanged reports 0 rows in MySQL, which also yields
            // false.
            boolean inserted = (rows == 1);  // MySQL returns 1 for new insert, 2 for update

            System.out.println("[Jetty] " + (inserted ? "Inserted" : "Updated") +
                    " participant: " + participantNidLongstr + " to cable " + cablesID);
            return inserted;
        }
    }

    // ==================== MARK: INSERT UPDATE CABLE MESSAGE ====================

    /**
     * Insert a new cable message into database
     */
    public long insertNewCableMsg( String cable_id,
                                Long reply_to_id,
                                String senderNidLongstr,
                                String recipientNidLongstr,
                                String msgType,
                                String msgSubtype,
                                String data_string,
                                String nonce_string,
                                long createdAt_sse) throws SQLException {

        logger.info("inserting new cable_id {} senderNid {}, msgType {}, msgSubType {}",
                cable_id,senderNidLongstr,msgType,msgSubtype);

        // The id is fixed before any write so the same value can be stored and returned to the
        // caller.
        long cableMsgId = generateCableMsgId();

        // Only a top-level dm_msg (no reply_to_id) creates the cable and adds both ends as AUTO
        // participants; replies assume the cable and participants already exist.
        if (msgType.equals("dm_msg") && reply_to_id == null) {

            // makeDMCable builds its own id from getDMCableId(sender, recipient) and ignores the
            // cable_id passed here, while the participants below are filed under the passed
            // cable_id.
            makeDMCable(senderNidLongstr,recipientNidLongstr,createdAt_sse);

            // Add participants
            insertParticipant(cable_id, recipientNidLongstr, "AUTO");
            insertParticipant(cable_id, senderNidLongstr, "AUTO");
        }

        // Plain INSERT, so a repeated cableMsgId raises SQLException to the caller, unlike
        // insertCableMsgWithId, which ignores duplicates.
        String sql = "INSERT INTO cable_msg " +
                "(cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                "cable_msg_type, cable_msg_subtype, data_string, nonce_string, created_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, cableMsgId);
            pstmt.setString(2, cable_id);

            // A reply id of 0 or below is stored as SQL NULL, so both null and non-positive values
            // mean "not a reply".
            if (reply_to_id != null && reply_to_id > 0) {
                pstmt.setLong(3, reply_to_id);
            } else {
                pstmt.setNull(3, java.sql.Types.BIGINT);
            }

            pstmt.setString(4, senderNidLongstr);
            pstmt.setString(5, recipientNidLongstr);
            pstmt.setString(6, msgType);
            pstmt.setString(7, msgSubtype);
            pstmt.setString(8, data_string);
            pstmt.setString(9, nonce_string);
            pstmt.setLong(10, createdAt_sse);

            pstmt.executeUpdate();

            // Runs only after the message row is written, so last_message_at moves forward only
            // for stored messages; a failure here still throws even though the message was already
            // inserted.
            updateCableLastMessage(cable_id, createdAt_sse, senderNidLongstr);

            return cableMsgId;
        }
    }

    /**
     * Create new private group cable
     */
    public Boolean makeNewPrivateGroup(
            String cable_id,
            String authorNid,
            String encryptedMetadata,
            Long createdAt,
            ArrayList<String> participantNids) throws SQLException {

        // A duplicate cable_id makes this INSERT fail, and the catch below then returns false
        // without adding participants.
        String sql = "INSERT INTO cables " +
                "(cable_id, cable_type, author_nid, encrypted_metadata, created_at, updated_at, last_message_at, is_archived) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        logger.info("makeNewPrivateGroup sql: {}", sql);
        System.out.println("makeNewPrivateGroup sql: "+ sql);

        try (Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setString(2, "GROUP_PRIVATE");
            pstmt.setString(3, authorNid);
            pstmt.setString(4, encryptedMetadata);
            pstmt.setLong(5, createdAt);
            // created_at takes the caller's value while updated_at uses the server clock in
            // milliseconds; last_message_at stays NULL until updateCableLastMessage runs for the
            // first message.
            pstmt.setLong(6, System.currentTimeMillis());
            pstmt.setNull(7, java.sql.Types.BIGINT);
            pstmt.setInt(8, 0);

            int rowsAffected = pstmt.executeUpdate();

            // Participants are only added when the cable row was actually inserted.
            if (rowsAffected > 0) {
                // Add author as participant
                insertParticipant(cable_id, authorNid, "ACCEPTED");

                // Add other participants as invited
                if (participantNids != null && !participantNids.isEmpty()) {
                    for (String participantNid : participantNids) {
                        // The author is skipped because the upsert in insertParticipant would
                        // otherwise overwrite the ACCEPTED status with INVITED. A null entry in
                        // the list throws here and lands in the catch, returning false after the
                        // earlier participant rows were already written.
                        if (!participantNid.equals(authorNid)) {
                            insertParticipant(cable_id, participantNid, "INVITED");
                        }
                    }
                }
            }
            // Returns true whenever no exception occurred, even if zero rows were affected.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("INSERT PRIVATE GROUP, error");

            return false;
        }
    }

        /**
         * Ensures the cable row for a two-party conversation exists and returns true only when
         * this call created it. A cable that already exists, or any exception, gives false.
         */
        public Boolean makeDMCable(
                String authorNid,
                String recipientNid,
                Long sse) throws SQLException
    {
        // Cable ID derived from both participants
        String cable_id = getDMCableId(authorNid, recipientNid);

        String sql = "INSERT IGNORE INTO cables " +
                "(cable_id, cable_type, author_nid, encrypted_metadata, created_at, updated_at, last_message_at, is_archived) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = getConnection();
            PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cable_id);
            pstmt.setString(2, "DIRECT_MESSAGE");
            pstmt.setString(3, authorNid);
            // Direct-message cables carry no encrypted metadata, so the column is bound to null.
            pstmt.setString(4, null);
            pstmt.setLong(5, sse);
            pstmt.setLong(6, System.currentTimeMillis());
            pstmt.setNull(7, java.sql.Types.BIGINT);
            pstmt.setInt(8, 0);
            
            int rowsAffected = pstmt.executeUpdate();

            // With INSERT IGNORE an existing cable yields 0 rows, so false here commonly means
            // "already existed", not failure.
            return (rowsAffected > 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    
/**
 * Stores a message under an id chosen by the caller. It returns true only if a new row was
 * inserted and false for a duplicate id or any exception.
 */
public Boolean insertCableMsgWithId(long cableMsgId, String cable_id, Long reply_to_id, 
                                        String senderNid, String recipientNid,
                                        String msgType, String msgSubtype, 
                                        String data_string, String nonce_string, 
                                        long sse_createdAt, String cable_msg_status) throws SQLException {
            
            // Keyed on the dm_msg message type, and it goes through the instance from
            // ANNE.getGhostM() instead of this one. Unlike insertNewCableMsg, no participants are
            // added here.
            if (msgType.equals(CABLE_MSG_TYPE_DM_MSGG) && reply_to_id == null) {
                ANNE.getGhostM().makeDMCable(senderNid, recipientNid, sse_createdAt);
            }
            
            // INSERT IGNORE makes re-delivery of the same cableMsgId a no-op that returns false
            // instead of throwing.
            String sql = "INSERT IGNORE INTO cable_msg " +
                    "(cable_msg_id, cable_id, reply_to_id, sender_nid, recipient_nid, " +
                    "cable_msg_type, cable_msg_subtype, data_string, nonce_string, " +
                    "created_at, delivered_at, cable_msg_status) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            
            try (Connection conn = getConnection(); 
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
                
                pstmt.setLong(1, cableMsgId);
                pstmt.setString(2, cable_id);
                
                if (reply_to_id != null && reply_to_id > 0) {
                    pstmt.setLong(3, reply_to_id);
                } else {
                    pstmt.setNull(3, java.sql.Types.BIGINT);
                }
                
                pstmt.setString(4, senderNid);
                pstmt.setString(5, recipientNid);
                pstmt.setString(6, msgType);
                pstmt.setString(7, msgSubtype);
                pstmt.setString(8, data_string);
                pstmt.setString(9, nonce_string);
                pstmt.setLong(10, sse_createdAt);
                // delivered_at is stamped with the local clock at insert time, whatever status the
                // caller supplies in cable_msg_status.
                pstmt.setLong(11, System.currentTimeMillis());
                pstmt.setString(12, cable_msg_status);
                
                int rowsAffected = pstmt.executeUpdate();
                
                // Update parent cable's last_message_at
                updateCableLastMessage(cable_id, sse_createdAt, senderNid);
                
                // updateCableLastMessage has already run even when the insert was ignored, so a
                // duplicate still bumps the cable's timestamps.
                return rowsAffected > 0;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
     * Mark message as successfully delivered
     */
    public void markMessageAsDelivered(
            long cableMsgId) throws SQLException {

        // An unknown id updates no rows and raises no error.
        String sql = "UPDATE cable_msg " +
                "SET delivered_at = ?, cable_msg_status = 'DELIVERED' " +
                "WHERE cable_msg_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setLong(2, cableMsgId);
            pstmt.executeUpdate();
        }
    }

    /**
     * Mark message as failed delivery
     */
    public void markMessageAsFailed(
            long cableMsgId) throws SQLException {

        // Sets failed_at in milliseconds and leaves delivered_at as it was; an unknown id is
        // silently ignored.
        String sql = "UPDATE cable_msg SET cable_msg_status = 'FAILED', failed_at = ? WHERE cable_msg_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setLong(2, cableMsgId);

            pstmt.executeUpdate();
        }
    }

    /**
     * Update cable's last message timestamp
     */
    private void updateCableLastMessage(
            String cablesID, long sse, String senderNid) throws SQLException {

        // last_message_at takes the message's own creation time, while updated_at takes the server
        // clock, so the two can differ.
        String sql = "UPDATE cables SET last_message_at = ?, updated_at = ? WHERE cable_id = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setLong(1, sse);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setString(3, cablesID);

            pstmt.executeUpdate();
        }
    }

    // ==================== MARK: DATABASE OPERATIONS - USERMAP ====================

    /**
     * Delete usermap record; null, "0" or empty values are rejected
     */
    public void deleteUsermap(String userNid, String annodeNid) throws SQLException {

        // Validate parameters - only reject if null, "0", or empty
        if (userNid == null || userNid.equals("0") || userNid.trim().isEmpty() ||
                annodeNid == null || annodeNid.equals("0") || annodeNid.trim().isEmpty()) {

            // Rejected input only logs a warning and returns; no exception reaches the caller.
            logger.warn("Invalid data provided for deletion!");

            return;
        }

        // Deletes every row matching the pair, and finding none is logged as a warning, not
        // treated as an error.
        String sql = "DELETE FROM usermap WHERE user_nid = ? AND annode_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, userNid);
            pstmt.setString(2, annodeNid);

            int rowsAffected = pstmt.executeUpdate();

            if (rowsAffected > 0) {
                System.out.println("[Jetty] Deleted usermap record for: " + userNid + " -> " + annodeNid);
                logger.info("Deleted usermap record for user_nid: " + userNid + ", annode_nid: " + annodeNid);
            } else {
                logger.warn("No usermap record found for user_nid: " + userNid + ", annode_nid: " + annodeNid);
            }
        } catch (SQLException e) {
            logger.error("Failed to delete usermap for user_nid: " + userNid + ", annode_nid: " + annodeNid, e);
            // Logged with context and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    // ----------------------------- migration logic to heal ---------------------------

    /**
     * Helper: convert a signed-negative nid string to canonical unsigned string.
     * Leaves strings not starting with '-' unchanged.
     */
    private String toUnsignedNid(String nid) {
        // Null, empty and non-negative strings pass through unchanged; only a leading '-' triggers
        // the conversion.
        if (nid == null || nid.isEmpty() || !nid.startsWith("-")) {
            return nid;
        }
        // The string is parsed as a signed long with Conversions.getSignedLong and then
        // re-rendered with Conversions.getUnsignedString.
        long realLong = Conversions.getSignedLong(nid);
        return Conversions.getUnsignedString(realLong);
    }

    /**
     * Heal any stored usermap rows that have signed-negative nid strings.
     * Converts them to canonical unsigned strings and merges duplicate rows
     * if a positive row already exists for the same identity.
     *
     * @return number of rows healed
     */
    public int healNegativeNids() throws SQLException {
        // Finds all usermap rows where either column starts with '-'
        String findSql = "SELECT id, user_nid, annode_nid, frens, last_valid, last_confirmed " +
                "FROM usermap " +
                "WHERE user_nid LIKE '-%' OR annode_nid LIKE '-%'";

        // Counts both converted rows and rows merged into a twin, so each bad row found adds
        // exactly one.
        int healed = 0;

        try (Connection conn = getConnection()) {
            // The whole heal runs as one transaction: either every row is fixed or, on
            // SQLException, none are.
            conn.setAutoCommit(false);

            try {
                // 1. Collect all bad rows (cursor closes here via try-with)
                List<Long> ids = new ArrayList<>();
                // The bad rows are read fully into parallel lists, one index per row, before any
                // write, so the updates and deletes below never run while this query's cursor is
                // still open.
                List<String> rawUsers = new ArrayList<>();
                List<String> fixedUsers = new ArrayList<>();
                List<String> rawAnnodes = new ArrayList<>();
                List<String> fixedAnnodes = new ArrayList<>();
                List<Integer> frensList = new ArrayList<>();
                List<Integer> lastValid = new ArrayList<>();
                List<Long> lastConf = new ArrayList<>();

                // Both columns are converted per row, so a row where only one nid is negative
                // keeps its other nid unchanged.
                try (PreparedStatement ps = conn.prepareStatement(findSql);
                     ResultSet rs = ps.executeQuery()) {

                    while (rs.next()) {
                        String rawUser = rs.getString("user_nid");
                        String rawAnnode = rs.getString("annode_nid");

                        ids.add(rs.getLong("id"));
                        rawUsers.add(rawUser);
                        fixedUsers.add(toUnsignedNid(rawUser));
                        rawAnnodes.add(rawAnnode);
                        fixedAnnodes.add(toUnsignedNid(rawAnnode));
                        frensList.add(rs.getInt("frens"));
                        lastValid.add(rs.getInt("last_valid"));
                        lastConf.add(rs.getLong("last_confirmed"));
                    }
                } // ResultSet and PreparedStatement closed here

                // 2. If nothing to heal, we’re done
                if (ids.isEmpty()) {
                    // Commit even when nothing was found, so the transaction opened above is
                    // closed cleanly.
                    conn.commit();
                    return 0;
                }

                logger.info("healNegativeNids: found {} bad rows", ids.size());

                // 3. Heal or merge each row
                for (int i = 0; i < ids.size(); i++) {
                    long badId = ids.get(i);
                    String rawUser = rawUsers.get(i);
                    String fixedUser = fixedUsers.get(i);
                    String rawAnnode = rawAnnodes.get(i);
                    String fixedAnnode = fixedAnnodes.get(i);
                    int frens = frensList.get(i);
                    int lv = lastValid.get(i);
                    long lc = lastConf.get(i);

                    // This lookup runs on the same connection inside the open transaction, so it
                    // sees rows converted earlier in this loop. Two bad rows that map to the same
                    // pair therefore end as one: the first is converted and the second is merged
                    // into it.
                    Long existingId = findExistingId(conn, fixedUser, fixedAnnode);

                    // With no twin, the row keeps its id and only its nid columns are rewritten.
                    if (existingId == null) {
                        // No positive twin: just convert this row
                        try (PreparedStatement up = conn.prepareStatement(
                                "UPDATE usermap " +
                                        "SET user_nid = ?, annode_nid = ? " +
                                        "WHERE id = ?")) {
                            up.setString(1, fixedUser);
                            up.setString(2, fixedAnnode);
                            up.setLong(3, badId);
                            up.executeUpdate();
                        }

                        logger.info("healNegativeNids: converted id={} ({} -> {}, {} -> {})",
                                badId, rawUser, fixedUser, rawAnnode, fixedAnnode);

                        healed++;

                    } else {
                        // Merge this bad row into the existing positive row
                        try (PreparedStatement merge = conn.prepareStatement(
                                "UPDATE usermap SET " +
                                        "  frens          = GREATEST(frens, ?), " +
                        "  last_valid     = GREATEST(last_valid, ?), " +
                        "  last_confirmed = GREATEST(last_confirmed, ?) " +
                        "WHERE id = ?")) {
                            // Each column keeps the larger value. For example, a bad row with
                            // frens 3 and last_valid 900 merged into a twin with frens 5 and
                            // last_valid 850 leaves frens 5 and last_valid 900.
                            merge.setInt(1, frens);
                            merge.setInt(2, lv);
                            merge.setLong(3, lc);
                            merge.setLong(4, existingId);
                            merge.executeUpdate();
                        }

                        // The bad row is removed only after its values were folded into the twin,
                        // within the same transaction.
                        try (PreparedStatement del = conn.prepareStatement(
                                "DELETE FROM usermap WHERE id = ?")) {
                            del.setLong(1, badId);
                            del.executeUpdate();
                        }

                        logger.info("healNegativeNids: merged id={} into id={} then deleted",
                                badId, existingId);

                        healed++;
                    }
                }

                // Nothing is visible to other connections until this commit.
                conn.commit();
                logger.info("healNegativeNids: healed {} rows", healed);
                return healed;

            } catch (SQLException e) {
                // Only SQLException triggers the rollback; the error is then rethrown to the
                // caller.
                conn.rollback();
                throw e;
            } finally {
                // Autocommit is restored on every path before the connection is closed.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Find an existing positive twin for (userNid, annodeNid).
     * Returns the id of that row, or null if none.
     */
    private Long findExistingId(Connection conn, String userNid, String annodeNid)
            throws SQLException {
        // LIMIT 1 returns only the first match if several rows share the pair.
        String sql =
                "SELECT id FROM usermap " +
                        "WHERE user_nid = ? AND annode_nid = ? " +
                        "LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, userNid);
            ps.setString(2, annodeNid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The id is read by column position, since the query selects only that column.
                    return rs.getLong(1);
                } else {
                    return null;
                }
            }
        }
    }

    // ------------------------ end block of migration logic



    /**
     * Add or update user mapping
     */
    public void addUserMap(String actual_user_nid, Long annodeNid) {
        // Check runtime cache first
        if (RUNTIME_CACHE.containsKey(actual_user_nid)) {
            // Already in cache
            return;
        }

        // The current block height is recorded both in the cache and as last_valid in the
        // database.
        int height = ANNE.getHeight();

        // Create cache entry
        UserMapEntry entry = new UserMapEntry(String.valueOf(annodeNid), height);
        // The entry is cached before the write, so a concurrent call for the same user returns
        // early even while this write is still running. After a later success the user is never
        // upserted again through this method while the entry stays, even for a different annode.
        RUNTIME_CACHE.put(actual_user_nid, entry);

        // The database receives the unsigned string form, while the cache entry above holds
        // String.valueOf of the same Long.
        String annodenidlongstr = Conversions.getUnsignedString(annodeNid);

        // Persist to database
        try {
            // upsertUsermap returns silently on rejected input without throwing, so in that case
            // the cache entry stays even though no row was written.
            upsertUsermap(actual_user_nid, annodenidlongstr, height);
            logger.info("user upsert to user map! annode {}",annodeNid);
        } catch (SQLException e) {
            // Rollback cache on DB failure
            RUNTIME_CACHE.remove(actual_user_nid);
            // Only SQLException clears the cache entry, which lets a later call for this user try
            // again.
            System.err.println("Failed to upsert usermap: " + e.getMessage());
        }
    }

    /**
     * Insert or update usermap entry
     */
    public void upsertUsermap(String userNid, String annodeNid, int lastValidBlock) throws SQLException {
        // Bad data is logged and skipped
        if (userNid == null || annodeNid == null ||
                userNid.equals("0") || annodeNid.equals("0")) {
            // A null or "0" nid on either side skips the write; empty strings are not checked
            // here.
            logger.warn("bad data on upsertUsermap: userNid={}, annodeNid={}", userNid, annodeNid);
            return;
        }
        // Reject negative NIDs - they're poison
        if (userNid.startsWith("-") || annodeNid.startsWith("-")) {
            // Refusing nids with a leading '-' keeps new rows in the form that healNegativeNids
            // converts older rows to.
            logger.warn("negative NID rejected: userNid={}, annodeNid={}", userNid, annodeNid);
            return;
        }

        // On a duplicate key only last_valid, last_confirmed and updated_at change; frens and any
        // other columns keep their stored values.
        String sql = "INSERT INTO usermap (user_nid, annode_nid, last_valid, last_confirmed, updated_at) " +
                "VALUES (?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE " +
                "last_valid = VALUES(last_valid), " +
                "last_confirmed = VALUES(last_confirmed), " +
                "updated_at = VALUES(updated_at)";

        // One reading of the clock is used for both timestamps, so last_confirmed and updated_at
        // are equal on every upsert.
        long now = System.currentTimeMillis();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, userNid);
            pstmt.setString(2, annodeNid);
            pstmt.setInt(3, lastValidBlock);
            pstmt.setLong(4, now);
            pstmt.setLong(5, now);

            pstmt.executeUpdate();
            logger.info("updated usermap for: {} on node {}", userNid, annodeNid);
        }
    }

    // ==================== MARK: DATABASE OPERATIONS - LEAVE A CABLE ====================

    /*
     * Leave a cable
     */
    public void deleteParticipant(
            String cablesID, String participantNid) throws SQLException {

        // Removes the row outright instead of setting a LEFT status, so no left_at time is kept
        // for this participant.
        String sql = "DELETE FROM cable_participants " +
                "WHERE cable_id = ? AND participant_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, cablesID);
            pstmt.setString(2, participantNid);

            int rows = pstmt.executeUpdate();

            // Zero matching rows are neither logged nor reported; the method just returns.
            if (rows > 0) {
                System.out.println("[Jetty] Deleted participant: " + participantNid +
                        " from cable " + cablesID);
            }
        }
    }

    /*
     * Deletes messages in the cable_msg table and changes their status, then tells the other side
     * about the change. Each public method first checks that the caller belongs to the message or
     * cable, using the joined cables row or auditDMCableId. It then changes rows through JDBC
     * connections from getConnection. Finally it notifies by an ECOM sent to a home node peer through
     * Helpers.sendEcom, by an encrypted socket update through CableMsgReactions, or by both. Request
     * JSON objects passed in are sometimes extended with ecomtype and other keys before being
     * forwarded, so callers see those additions afterward.
     */


	
	  /**
	   * Deletes one message and its reactions if user_nid is allowed to, then sends notifications.
	   * Returns true only when the cable_msg row itself was removed. A missing message, a refused
	   * user or any exception gives false. recipientNidLongstr is used only to address the
	   * notifications, not in the permission check. second_signature is passed through in the
	   * payload unchanged.
	   */
	  public Boolean deleteCableMsg(String user_nid, long cable_msg_id, String recipientNidLongstr, Boolean bSAMENODE, String second_signature) throws SQLException {

	        // First, get the cable_id and verify ownership and access permissions
	        	        String selectSql = "SELECT cm.cable_id, cm.sender_nid, cm.recipient_nid, c.cable_type " +
	                "FROM cable_msg cm " +
	                "LEFT JOIN cables c ON cm.cable_id = c.cable_id " +
	                "WHERE cm.cable_msg_id = ?";
	        // The ownership lookup and the later deletes share this connection, but the
	        // transaction begun below covers only the deletes.
	        try (Connection conn = getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
	            pstmt.setLong(1, cable_msg_id);
	            
	            try (ResultSet rs = pstmt.executeQuery()) {
	                // For an unknown id nothing is deleted and no notification goes out.
	                if (!rs.next()) {
	                    NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Message not found: " + cable_msg_id);
	                    return false;
	                }
	                
	                String cable_id = rs.getString("cable_id");
	                String senderNid = rs.getString("sender_nid");
	                String recipientNid = rs.getString("recipient_nid");
	                String cableType = rs.getString("cable_type");
	                
	                // Verify user has permission to delete this message:
	                // for DMs either participant may delete, for groups only the sender
	                
	                boolean bCAND_DELETE = false;
	                // The cable type comes from a LEFT JOIN, so a message whose cable row is
	                // missing has a null type. It then falls to the group rule, where only the
	                // sender may delete it.
	                if ("DIRECT_MESSAGE".equals(cableType)) {
	                    if (!user_nid.equals(senderNid) && !user_nid.equals(recipientNid)) {
	                        NetworkParametersAnneBase.BALOG("(deleteCableMsg) User " + user_nid + " is not a participant in DM cable " + cable_id);
	                    } else {
	                    	bCAND_DELETE = true;
	                    }
	                } else {
	                		if (user_nid.equals(senderNid)) {
	                			bCAND_DELETE = true; // Sender can always delete for group
	                		} else {
	                			NetworkParametersAnneBase.BALOG("(deleteCableMsg) User " + user_nid + " does not own message " + cable_msg_id + " in group cable " + cable_id);
	                    }
	                }
	                
	                
	                if (!bCAND_DELETE) {
		            		logger.warn("this user {} cannot delete cable msg id",user_nid, cable_msg_id);
		                	return false;
		                }
	                
	                // Delete related reactions first
	                conn.setAutoCommit(false);
	                // From here auto-commit is off, so both deletes apply together or not at all.
	                // The finally block turns auto-commit back on whatever the outcome.
	                try {
	                	
	                	 // Reactions are removed before the message, so no reaction row is left
	                	 // pointing at a deleted cable_msg_id. A count of zero is normal for a
	                	 // message with no reactions.
	                	 String deleteReactionsSql = "DELETE FROM cable_msg_reactions WHERE cable_msg_id = ?";
	                	 try (PreparedStatement deleteReactionsStmt = conn.prepareStatement(deleteReactionsSql)) {
	 			            deleteReactionsStmt.setLong(1, cable_msg_id);
	 			            int reactionsDeleted = deleteReactionsStmt.executeUpdate();
	                		NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Deleted " + reactionsDeleted + " reactions for message: " + cable_msg_id);
	            		}
	                	 
	                    // Delete the message
	                    String deleteMsgSql = "DELETE FROM cable_msg WHERE cable_msg_id = ?";
	                    try (PreparedStatement deleteMsgStmt = conn.prepareStatement(deleteMsgSql)) {
	                        deleteMsgStmt.setLong(1, cable_msg_id);
	                        int rowsDeleted = deleteMsgStmt.executeUpdate();
	                        NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Deleted message: " + cable_msg_id + ", rows deleted: " + rowsDeleted);
	                    
	                        // Both deletes become permanent together here, and the payload and
	                        // notifications below are built only after this point.
	                        conn.commit();
	                        
	        				// One payload serves both the ECOM and the socket, so the ecomtype and
	        				// delete keys added in the same-node branch also reach the socket
	        				// update.
	        				final JsonObject jo = new JsonObject();
	        				jo.addProperty("cable_id", cable_id);
	        				jo.addProperty("cable_msg_id", cable_msg_id+"");
	        				jo.addProperty("cable_msg_status", "DELETE");
	        				jo.addProperty("user_nid", user_nid);
	        				jo.addProperty("recipient_nid", recipientNidLongstr);
	        				jo.addProperty("second_signature", second_signature);
	        				
	        				if (bSAMENODE) {
	        					
	        					NetworkParametersAnneBase.BALOG("(deleteCableMsg) [ECOM] (deleteCableMsg) sending deleteCable ecom for cable_msg_id " + " " + cable_msg_id);
	        					
	        					// With bSAMENODE set, the recipient's home node peer is looked up
	        					// or created. A null peer only skips the ECOM; the socket update
	        					// below is still sent.
	        					PeerImpl peer = Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr, null);
	        					
	        					if (peer == null) {
	    	        				NetworkParametersAnneBase.BALOG("(deleteCableMsg) NO PEER (HOME NODE) found for {} CANNOT SEND ECOM " + recipientNidLongstr);
	        					} else {
	        					
	        						// The recipient id string is converted to a signed long for
	        						// sendEcom, while the payload keeps the string form.
	        						Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
	        						jo.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
	        						jo.addProperty("delete", true);
	        						Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jo, recipient_nid);
	        					}
	        				}
	        				
	        				// send out a socket in any case
	        				
	        						NetworkParametersAnneBase.BALOG("(deleteCableMsg) sending encrypted cable socket update for delete of cable_msg_id " + cable_msg_id);
	        						 String message = "CABLE_MSG_STATUS_UPDATE";
	        						 
	        								   CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, jo, message);
	        						
	        					// rowsDeleted is 0 if the row was gone by the time of the delete.
	        					// The notifications above have still been sent in that case.
	        					return rowsDeleted > 0;
	                    
	                    }
	                    
	                } catch (Exception e) {
	                    // Any failure inside the transaction block, including one raised while
	                    // notifying, ends here and the method reports false.
	                    conn.rollback();
	                    NetworkParametersAnneBase.BALOG("(deleteCableMsg) [Jetty] Error deleting message: " + e.getMessage());
	                    e.printStackTrace();
	                    return false;
	                } finally {
	                    conn.setAutoCommit(true);
	                }
	                
	                
	            }
	            
	        } catch (Exception e) {
	        	// Catches failures outside the transaction, such as in getting a connection or
	        	// running the lookup query. They are logged and turned into false rather than
	        	// thrown.
	        	NetworkParametersAnneBase.BALOG("(deleteCableMsg) catch error, problem");	 
	        	e.printStackTrace();
	            return false;
	        }
	        
		        
	    }
	  
	  
	  	
		/**
		 * Marks a list of DM messages READ in one statement and returns a JSON result with
		 * rows_updated and total_requested. The checks run in this order: cable_id, cable_msg_ids
		 * and user_nid present; the cable audit; a non-empty id list; then the cable must exist
		 * and be DIRECT_MESSAGE. A failure in that cable lookup is thrown as SQLException.
		 * Failures in the update or in notifying come back as a JSON.bad response.
		 */
		public JsonObject updateCableMsgStatus_read_batch(JsonObject jo, Boolean bSAMENODE) throws SQLException {
			
			if (!Helpers.jsonExists(jo, "cable_id")) {
				return JSON.bad("(updat3CableMsgStatus_read_batch) must pass cable_id");
			}
			
			if (!jo.has("cable_msg_ids")) {
				return JSON.bad("(updat3CableMsgStatus_read_batch) must pass cable_msg_ids");
			}
			
			if (!Helpers.jsonExists(jo, "user_nid")) {
				return JSON.bad("(updat3CableMsgStatus_read_batch) must pass user_nid");
			}
			
			
			String cable_id = jo.get("cable_id").getAsString();
			
			JsonArray cable_msg_ids = jo.get("cable_msg_ids").getAsJsonArray();
			String user_nid = jo.get("user_nid").getAsString();
			String recipientNidLongstr = jo.get("recipient_nid").getAsString();
			
			// The audit runs before the empty-list check, so an empty list sent by a
			// non-participant reports the mismatch rather than the empty array.
			Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
			if (!bintegritycheck) {
				return JSON.bad("(updat3CableMsgStatus_read_batch) cableid user participant mismatch");
            }
			
			if (cable_msg_ids.size() == 0) {
				return JSON.bad("(updat3CableMsgStatus_read_batch) cable_msg_ids array is empty");
			}
			
			// First verify this is a DM cable
			String verifySql = "SELECT cable_type, author_nid, encrypted_metadata FROM cables WHERE cable_id = ?";
			// This read uses its own connection, which closes before the update opens another, so
			// the type check and the update are not one transaction.
			try (Connection conn = getConnection();
				 PreparedStatement pstmt = conn.prepareStatement(verifySql)) {
				
				pstmt.setString(1, cable_id);
				
				try (ResultSet rs = pstmt.executeQuery()) {
					if (!rs.next()) {
						return JSON.bad("(updat3CableMsgStatus_read_batch) Cable not found: " + cable_id);
					}
					
					String cableType = rs.getString("cable_type");
					if (!"DIRECT_MESSAGE".equals(cableType)) {
						return JSON.bad("(updat3CableMsgStatus_read_batch) Not a DM cable: " + cable_id);
					}
				}
			}
			
			// Build SQL with proper parameter handling
			StringBuilder placeholders = new StringBuilder();
			// Builds one placeholder per id, so three ids give "?, ?, ?". The IN list is then
			// bound as parameters rather than written into the SQL text.
			for (int i = 0; i < cable_msg_ids.size(); i++) {
				if (i > 0) {
					placeholders.append(", ");
				}
				placeholders.append("?");
			}

			// The cable_id and participant conditions mean ids from another cable, or messages
			// where user_nid is neither sender nor recipient, are skipped without error.
			String updateSql = "UPDATE cable_msg SET cable_msg_status = 'READ', read_at = ? " + "WHERE cable_msg_id IN (" + placeholders.toString() + ") AND cable_id = ? AND (sender_nid = ? OR recipient_nid = ?)";
			
			
			try (Connection conn = getConnection();
					 PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
					
					// The binding order must follow the SQL text. For three ids, index 1 is
					// read_at, 2 to 4 are the ids, 5 is cable_id, and 6 and 7 are user_nid for the
					// sender and recipient tests.
					int paramIndex = 1;
					
					// Set timestamp
					long currentTime = System.currentTimeMillis();
					pstmt.setLong(paramIndex++, currentTime);
					
					// Set message IDs
					for (int i = 0; i < cable_msg_ids.size(); i++) {
						// A non-numeric id throws here and is returned as a JSON.bad error. No
						// rows change, because the statement has not run yet.
						long msgId = cable_msg_ids.get(i).getAsLong();
						pstmt.setLong(paramIndex++, msgId);
					}
					
					// Set cable_id and security params
					pstmt.setString(paramIndex++, cable_id);
					pstmt.setString(paramIndex++, user_nid);
					pstmt.setString(paramIndex++, user_nid);
					
					
					// rowsUpdated can be lower than total_requested, for example 2 of 3 when one
					// id belongs to another cable, and the response still reports success.
					int rowsUpdated = pstmt.executeUpdate();
					
					// Success response
					JsonObject response = new JsonObject();
					response.addProperty("success", true);
					response.addProperty("status", "good");
					response.addProperty("rows_updated", rowsUpdated);
					response.addProperty("total_requested", cable_msg_ids.size());
					
					 // Log the results
		            logger.info("Batch update READ status for cable " + cable_id + ": " + 
		                                rowsUpdated + "/" + cable_msg_ids.size() + " messages updated");
		            
		            
		            // Same-node requests go through the recipient's home node peer. If that peer
		            // is this node, one socket per id is sent locally; otherwise a single ECOM
		            // carries the whole batch.
		            if (bSAMENODE) {
		            	
		            	logger.info("sending batch update via ECOM from updat3CableMsgStatus_read_batch");
		            	
    					PeerImpl peer = Helpers.getOrCreateTempHomeNodePeer_naked(recipientNidLongstr, null);
    					
    					if (peer == null || peer.isSelf()) {
    						
    						// the home node is this node, or none was found, so only send sockets
    		    			for (int i = 0; i < cable_msg_ids.size(); i++) {
    		    				// Each socket carries one id and the READ status, and one is sent
    		    				// for every requested id, including ids the update skipped.
    		    				JsonObject updateJO = new JsonObject();
    							updateJO.addProperty("cable_msg_id", cable_msg_ids.get(i).getAsString());
    							updateJO.addProperty("cable_msg_status", "READ");
    							 String message = "CABLE_MSG_STATUS_UPDATE";
    									  CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, updateJO, message);
    		    			}

        				} else {
            				
            				Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
    						// The caller's request object is extended and forwarded whole, so the
    						// remote node receives the original id array plus batch=true.
    						jo.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
    						jo.addProperty("cable_msg_status", "READ");
    						jo.addProperty("batch", true);
    						Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jo, recipient_nid);
            			}
		            } else {
		            
		            	// Without bSAMENODE no ECOM is sent, and every requested id gets its own
		            	// socket update addressed to the recipient.
		            	for (int i = 0; i < cable_msg_ids.size(); i++) {
		    				JsonObject updateJO = new JsonObject();
							updateJO.addProperty("cable_msg_id", cable_msg_ids.get(i).getAsString());
							updateJO.addProperty("cable_msg_status", "READ");
							 String message = "CABLE_MSG_STATUS_UPDATE";
									  CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, updateJO, message);
		    			}
		            }
		            
		            
		            
					return response;
									
				}
	        	catch (Exception e) {
					e.printStackTrace();
					return JSON.bad("(updat3CableMsgStatus_read_batch) Error: " + e.getMessage());
				}
				
				
	  	}	
		
		
		/**
		 * Checks a message's status either remotely or locally. After the cable audit, a request
		 * from the API initiating node that carries do_ecom is forwarded to the recipient's best
		 * home node, and that node's reply is returned. Otherwise CableMsgReactions.auditCableMsg
		 * answers from local data. The recipient_nid, cable_msg_id, user_nid and cable_id fields
		 * must all be present, because they are read directly.
		 */
		public JsonObject ghost_db_auditCableMsg(JsonObject jsonFull, Boolean bAPI_INITIATING_NODE ) throws SQLException {

			String recipientNidLongstr = jsonFull.get("recipient_nid").getAsString();
			Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
			 String user_nid = jsonFull.get("user_nid").getAsString();
			 String cable_id = jsonFull.get("cable_id").getAsString();
			 Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
				if (!bintegritycheck) {
					logger.warn("(ghost_db_auditCabl3Msg) DM cable_id audit failed for cable_id {} user_nid {} recipient {}", cable_id, user_nid, recipientNidLongstr);
	                return JSON.bad("(ghost_db_auditCabl3Msg) cableid user participant mismatch");
				}

	        	if (bAPI_INITIATING_NODE && Helpers.jsonExists(jsonFull, "do_ecom")) {

			 logger.info("[ECOM] do_ecom set in auditCable for cable_msg_id {}", cable_msg_id);
	         // bestHomeNode picks the peer from the request and the recipient id. A null result
	         // ends the call with a JSON.bad response and no local audit.
	         PeerImpl peer = Helpers.bestHomeNode(jsonFull, recipientNidLongstr);
	         
	        	if (peer != null) {
	        		
	        		Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
					// ecomtype is added to the caller's object, which is then sent whole as the
					// ECOM payload.
					jsonFull.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
					
					 JsonObject jo =  Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jsonFull, recipient_nid);
					 
					// use the ecom reply to update the local cable_msg status
					 if (jo != null) {
						 
						 // When the reply contains a cable_msg object, updateCableMsgStatus_fast
						 // writes it locally so this node matches the home node. A null reply is
						 // returned to the caller as null.
						 if (jo.get("cable_msg") != null ) {
							 JsonObject cable_msg = jo.get("cable_msg").getAsJsonObject();
							 updateCableMsgStatus_fast(cable_msg);
						 }
						 
					 }
					
					return jo;
	        } else {
           logger.warn("(ghost_db_auditCabl3Msg) cannot send ECOM, we couldn't get a home node for {}", recipientNidLongstr);
           return JSON.bad("no home node for peer " + recipientNidLongstr + ", can't continue.");
	        }
	   
		}
		
		// no ECOM requested, audit locally
		return CableMsgReactions.auditCableMsg(cable_msg_id);
		 
	    }
		
	
		/**
		 * Sets one DM message's status and sends notifications. DELIVERED and READ also stamp
		 * delivered_at or read_at with the current time, while any other status text is stored
		 * with no timestamp. The returned JSON echoes the id, status, user and recipient whether
		 * or not a row changed. Validation and permission failures, and any exception in the
		 * lookup and update block, return JSON.bad.
		 */
		public JsonObject updateCableMsgStatus(JsonObject jsonFull, Boolean bSAMENODE) throws SQLException {
			
			if (!Helpers.jsonExists(jsonFull, "cable_msg_id")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_msg_id");
				return JSON.bad("(updateCabl3MsgStatus) must pass cable_msg_id");
			}
			
			if (!Helpers.jsonExists(jsonFull, "cable_msg_status")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_msg_status");
				return JSON.bad("(cable_msg_status) must pass cable_msg_status");
			}
			
			if (!Helpers.jsonExists(jsonFull, "recipient_nid")) {
				logger.warn("(updateCabl3MsgStatus)  missing recipient_nid");
				return JSON.bad("(updateCabl3MsgStatus) must pass recipient_nid");
			}
			
			if (!Helpers.jsonExists(jsonFull, "cable_id")) {
				logger.warn("(updateCabl3MsgStatus)  missing cable_id");
				return JSON.bad("(updateCabl3MsgStatus) must pass cable_id");
			}
			
			String recipientNidLongstr = jsonFull.get("recipient_nid").getAsString();
			
			
			Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
			String cable_msg_status = jsonFull.get("cable_msg_status").getAsString();
			
			 String user_nid = jsonFull.get("user_nid").getAsString();
			 String cable_id = jsonFull.get("cable_id").getAsString();
			 // The audit compares cable_id with the two participants before the message row is
			 // read.
			 Boolean bintegritycheck = auditDMCableId(cable_id, user_nid, recipientNidLongstr);
				if (!bintegritycheck) {
					logger.warn("(updateCabl3MsgStatus) cableid {} user {} participant {} mismatchd",cable_id, user_nid, recipientNidLongstr);
	                return JSON.bad("(updateCabl3MsgStatus) cableid user participant mismatch");
				}

	        // First, get the cable_id and verify ownership and access permissions
	        	        String selectSql = "SELECT cm.cable_id, cm.sender_nid, cm.recipient_nid, c.cable_type " +
	                "FROM cable_msg cm " +
	                "LEFT JOIN cables c ON cm.cable_id = c.cable_id " +
	                "WHERE cm.cable_msg_id = ?";
	        try (Connection conn = getConnection();
	             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
	            pstmt.setLong(1, cable_msg_id);
	            
	            try (ResultSet rs = pstmt.executeQuery()) {
	                // An unknown id returns JSON.bad before any status is written.
	                if (!rs.next()) {
	                    System.out.println("[Jetty] Message not found: " + cable_msg_id);
	                    return JSON.bad("(updateCabl3MsgStatus) cable_msg_id " + cable_msg_id + " not found");
	                }
	                
	                String cable_id2 = rs.getString("cable_id");
	                String senderNid = rs.getString("sender_nid");
	                String recipientNid = rs.getString("recipient_nid");
	                String cableType = rs.getString("cable_type");
	                
	                // Only DMs get status updates, and the user must be the sender or recipient
	                
	                if (!"DIRECT_MESSAGE".equals(cableType)) {
	                	logger.warn("we only update statuses of DMs, not {}",cableType);
	                	return JSON.bad("(updateCabl3MsgStatus) we only update statuses of DMs, not group messages");
	                }
	                
	                // Permission comes from the stored sender and recipient of the row, so either
	                // side of the DM may change its status.
	                if (!user_nid.equals(senderNid) && !user_nid.equals(recipientNid)) {
                        System.out.println("User " + user_nid + " is not a participant in DM cable " + cable_id2);
                        logger.warn("(updateCabl3MsgStatus) illegal access attempt by user_nid " + user_nid + " to access cable_id: " + cable_id2);
                        return JSON.bad("(updateCabl3MsgStatus) illegal access attempt by user_nid " + user_nid + " to access cable_id: " + cable_id2);
                    }
	                
	                logger.info("(updateCableMsgStatus) cable msg status is: {}", cable_msg_status);
	                // The SQL grows with the status. DELIVERED gives "UPDATE cable_msg SET
	                // cable_msg_status = ?, delivered_at = ? WHERE cable_msg_id = ?", READ uses
	                // read_at instead, and any other value sets only the status.
	                String statusUpdateSql = "UPDATE cable_msg SET cable_msg_status = ?";
	                if ("DELIVERED".equals(cable_msg_status)) {
	                    statusUpdateSql += ", delivered_at = ?";
	                } else if ("READ".equals(cable_msg_status)) {
	                    statusUpdateSql += ", read_at = ?";
	                }
	                 statusUpdateSql += " WHERE cable_msg_id = ?";
	                
	                try (PreparedStatement updateStmt = conn.prepareStatement(statusUpdateSql)) {
	                    // The binding branches must match the SQL branches above. With DELIVERED,
	                    // index 1 is the status, 2 the time and 3 the id; with a status other than
	                    // DELIVERED or READ, the id goes at index 2.
	                    int paramIndex = 1;
	                    updateStmt.setString(paramIndex++, cable_msg_status);
	                    if ("DELIVERED".equals(cable_msg_status)) {
	                        updateStmt.setLong(paramIndex++, System.currentTimeMillis());
	                    } else if ("READ".equals(cable_msg_status)) {
	                        updateStmt.setLong(paramIndex++, System.currentTimeMillis());
	                    }
	                    updateStmt.setLong(paramIndex, cable_msg_id);
	                    
	                    // rowsUpdated is only logged, so the reply below is the same whether it is
	                    // 0 or 1.
	                    int rowsUpdated = updateStmt.executeUpdate();
	                    
	                    logger.info("****** >>>>>>>  Updated status for DM message {} to {} rows updated: {}", cable_msg_id, cable_msg_status, rowsUpdated);
	                    
                		// This smaller object, not the full request, is what the socket update
                		// carries.
                		final JsonObject jo = new JsonObject();
        				
        				jo.addProperty("cable_msg_id", cable_msg_id+"");
        				
        				jo.addProperty("cable_msg_status", cable_msg_status);
        				jo.addProperty("user_nid", user_nid);
        				jo.addProperty("recipient_nid", recipientNidLongstr);
        				
        				// The ECOM forward needs bSAMENODE, do_ecom and second_signature together.
        				// A missing second_signature only logs a warning, and the socket is still
        				// sent.
        				if (bSAMENODE && Helpers.jsonExists(jsonFull, "do_ecom")) {
        					
        				logger.info("[ECOM] updateCabl3MsgStatus do_ecom set.");
        					
        					// send ECOM FORWARD
        					if (!Helpers.jsonExists(jsonFull, "second_signature")) {
        						logger.warn("(updateCabl3MsgStatus)  missing second_signature, can't send ECOM forward to target NODE");
        					} else {
        						logger.info("SENDING ECOM TO PEER WITH UPDATED STATUS for cable_msg_id {}", cable_msg_id);
        						PeerImpl peer = Helpers.bestHomeNode(jsonFull, recipientNidLongstr);
        							
        							Long recipient_nid = Conversions.getSignedLong(recipientNidLongstr);
        							// The full request, including second_signature, is forwarded
        							// to the recipient's best home node with ecomtype added.
        							jsonFull.addProperty("ecomtype", "CABLE_MSG_STATUS_UPDATE");
        							Helpers.sendEcom(peer, "CABLE_MSG_STATUS_UPDATE", ANNE.annode_nid, jsonFull, recipient_nid);
        					}
        						
        						}  else {
        							logger.info("updateCabl3MsgStatus no do_ecom set in, will only send socket.");
        							
        						}
        				
        				// send out a socket in any case
        				 String message = "CABLE_MSG_STATUS_UPDATE";
        								   // The socket update is sent on every path that reaches
        								   // this point, whether or not an ECOM was sent.
        								   CableMsgReactions.standardEncryptedCableUpdateSocket(recipientNidLongstr, jo, message);
        						
        						return jo;
	                    
	                }
	                
	            }
	  
    } catch (Exception e) {
    	
        e.printStackTrace();
        logger.warn("sql exception in updateCabl3MsgStatus {}", e.toString());
		return JSON.bad("sql exception in updateCabl3MsgStatus");
    }
				
	}

    /*
     * Reads and writes this node's local SQL tables for mail routing, identity aliases and the ghost
     * ledger, returning JSON or simple values to callers. Each method opens its own connection through
     * getConnection and closes it with try-with-resources, so no connection state is shared between
     * calls. Alias lookups feed on identity_domain_mapper, which upsertIdentityMapping and
     * fixMissingAnndleMappings fill. Ghost ledger writes go through __insertGhostTx___ or direct SQL,
     * and then insertSyncRecord is called with operation 1, 2 or 3 when GHOST_CLUSTER.isSyncableLedger
     * accepts the pair of anne nids.
     */

    
    /**
     * Update the status and read_at timestamp of a cable message
     * 
     * @param jsonFull parameters:
     * 	- cable_msg_id (required): The ID of the cable message
     *  - cable_msg_status (required): New status
     * @return JSON response with update details or error
     * @throws SQLException 
     */
    public JsonObject updateCableMsgStatus_fast(JsonObject jsonFull) throws SQLException {
        
        // Both checks run before any parsing, so a missing key returns an error JSON instead of
        // throwing from get(...).
        if (!Helpers.jsonExists(jsonFull, "cable_msg_id")) {
            logger.warn("(updateCableMsgStatus) missing cable_msg_id");
            return JSON.bad("must pass cable_msg_id");
        }
        
        if (!Helpers.jsonExists(jsonFull, "cable_msg_status")) {
            logger.warn("(updateCableMsgStatus) missing cable_msg_status");
            return JSON.bad("must pass cable_msg_status");
        }
        
        // The id must parse as a JSON long; a non-numeric value throws here, before the try block,
        // so it is not turned into an error response.
        Long cable_msg_id = jsonFull.get("cable_msg_id").getAsLong();
        String cable_msg_status = jsonFull.get("cable_msg_status").getAsString();
        
        // Update the database
        final String sql = "UPDATE cable_msg SET cable_msg_status = ?, read_at = ? WHERE cable_msg_id = ?";
        
        // Stamps read_at with the current epoch milliseconds together with the new status, so any
        // status change also counts as a read.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {           
            pstmt.setString(1, cable_msg_status);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setLong(3, cable_msg_id);
            
            int rowsUpdated = pstmt.executeUpdate();
            
            // Zero rows means no cable_msg row has this id, which is reported as not found rather
            // than as a failure.
            if (rowsUpdated == 0) {
                logger.warn("(updateCableMsgStatus) no rows updated for cable_msg_id: " + cable_msg_id);
                return JSON.bad("cable_msg_id not found");
            }
                        
            logger.info("Updated status for cable_msg_id: " + cable_msg_id + " to " + cable_msg_status);
            
            // Success response
            JsonObject jo = new JsonObject();
            // The id is returned as a string, while read_at is sent as a number.
            jo.addProperty("cable_msg_id", cable_msg_id + "");
            jo.addProperty("cable_msg_status", cable_msg_status);
            jo.addProperty("read_at", System.currentTimeMillis());
            return jo;
            
        } catch(Exception e){
        	e.printStackTrace();
            logger.warn("sql exception in updateCableMsgStatus: " + e.toString());
            return JSON.bad("sql exception in updateCableMsgStatus");
        } 
    }
    
    /**
     * Get user record from local usermap DB
     * 
     * @param recipientNeuronId The recipient's neuron ID
     * @return User record JSON or null if not found
     */
    public JsonObject getUserRecord(String recipientNeuronId){
        try {
            // Only the first matching usermap row is used; a missing row and a query failure both
            // give null, so callers cannot tell them apart.
            String sql = "SELECT * FROM usermap WHERE user_nid = ?";
            try (Connection conn = this.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, recipientNeuronId);
                ResultSet rs = stmt.executeQuery();
                
                if (!rs.next()) {
                    logger.warn("(getUserRecord) No local usermap record found for neuron: {}", recipientNeuronId);
                    return null;
                } else {
                    // Build complete JSON with all fields
                    JsonObject record = new JsonObject();
                    record.addProperty("id", rs.getLong("id"));
                    record.addProperty("nid", rs.getString("user_nid"));
                    record.addProperty("annode_nid", rs.getString("annode_nid"));
                    // Keys differ from the column names: user_nid is returned as "nid".
                    record.addProperty("frens", rs.getBoolean("frens"));
                    return record;
                }
            }
            
        } catch (Exception e) {
            logger.error("Failed to get user record for neuron: {}", recipientNeuronId, e);
            return null;
        }
    }
    
    /**
     * Is the specified neuron local to this node?
     * 
     * @param recipientNeuronId The neuron ID to check
     * @return true if the neuron's annode is this node's annode
     */
    public Boolean isLocalNeuron(String recipientNeuronId){
        try {        	
        	// A neuron is local when its usermap row names this node's annode_nid as
        	// ANNE.annode_nidlongstr; an unknown neuron, a null annode_nid and any exception all
        	// give false.
        	String sql = "SELECT annode_nid FROM usermap WHERE user_nid = ?";
            try (Connection conn = this.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {        	
	            stmt.setString(1, recipientNeuronId);
	            ResultSet rs = stmt.executeQuery();
	            
	            if (!rs.next()) {
	                logger.warn("(isLocalNeuron) No ANNode found for neuron: {}", recipientNeuronId);
	                return false;
	            } else {
	            	String handling_annodeNid = rs.getString("annode_nid");
	            	String myAnnodeNid = ANNE.annode_nidlongstr;
	            	// Calling equals on this node's value means a null annode_nid column gives
	            	// false rather than throwing.
	            	if(myAnnodeNid.equals(handling_annodeNid)){
	            		return true;
	            	}
	            	return false;
	            }
            }
        } catch (Exception e) {
            logger.error("Failed to route email to neuron: {}", recipientNeuronId, e);
            return false;
        }
    }
    
    /*
     *                BEGIN FUNC EMAIL ALIAS  
     */

    /**
     * Resolve identity using the identity_resolution_view
     */
    public JsonObject resolveIdentity(String domain, String alias) {
        // Stays null when no row matches or the query fails, so callers must null-check; when
        // found, "resolved" is always true.
        JsonObject result = null;
        final String sql = 
            "SELECT user_nid, annode_nid, last_valid, last_confirmed " +
            "FROM identity_resolution_view " +
            "WHERE domain = ? AND alias = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            // Domain and alias are lowercased to match the lowercased keys written by
            // upsertIdentityMapping; a null argument throws here.
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    result = new JsonObject();
                    result.addProperty("user_nid", rs.getString("user_nid"));
                    result.addProperty("annode_nid", rs.getString("annode_nid"));
                    result.addProperty("last_valid", rs.getInt("last_valid"));
                    result.addProperty("last_confirmed", rs.getLong("last_confirmed"));
                    result.addProperty("resolved", true);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    
    /**
     * Direct lookup: domain+alias → user_nid
     */
    public String getNeuronIdForAlias(String domain, String alias) {
        // Reads identity_domain_mapper directly instead of identity_resolution_view, so it returns
        // only user_nid and gives null for no match or on SQL error.
        final String sql = "SELECT user_nid FROM identity_domain_mapper " +
                          "WHERE domain = ? AND alias = ?";
        
        try {
			try (Connection conn = this.getConnection()) {
				try (PreparedStatement stmt = conn.prepareStatement(sql)) {          
				    stmt.setString(1, domain.toLowerCase());
				    stmt.setString(2, alias.toLowerCase());
				    
				    try (ResultSet rs = stmt.executeQuery()) {
				        if (rs.next()) {
				            return rs.getString("user_nid");
				        }
				    }
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
        return null;
    }


    /**
     * List the display addresses of a user: the default neuron address
     * followed by all aliases found in identity_resolution_view.
     */
    public JsonArray getUserEmailAddresses(String userNid) {
        // The neuron address is added first and before the query, so the array always holds at
        // least this one entry even when the query fails.
        JsonArray addresses = new JsonArray();
        
        // Default address
        JsonObject primary = new JsonObject();
        primary.addProperty("address", userNid + "@anne.network");
        primary.addProperty("display", userNid + "@anne.network");
        primary.addProperty("type", "neuron");
        addresses.add(primary);
        
        // Check all registered aliases
        final String sql = "SELECT DISTINCT alias, domain FROM identity_resolution_view WHERE user_nid = ?";
        
        try (Connection conn = this.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, userNid);
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                String alias = rs.getString("alias");
                String domain = rs.getString("domain");
                
                JsonObject aliasObj = new JsonObject();
                aliasObj.addProperty("address", alias + "@" + domain);
                aliasObj.addProperty("display", alias + "@" + domain);
                aliasObj.addProperty("type", "alias");
                addresses.add(aliasObj);
            }
        } catch (SQLException e) {
        	e.printStackTrace();
        }
        
        return addresses;
    }


    /**
     * Rebuilds identity_domain_mapper entries for the "anne.network" domain from Narr records
     * whose BE is Consts.NID_ANNDLE and whose relation is Consts.NID_INST.
     */
    public void fixMissingAnndleMappings() {
        Collection<NarrRecord> dbRecords = Db.useDSLContext(ctx -> {
            SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR).where(Narr.NARR.BE.eq(Consts.NID_ANNDLE));
            // Sorting by height descending means the first INST record met for each anndle is the
            // newest one; older records for the same anndle are skipped through the handled list.
            return request.orderBy(Narr.NARR.HEIGHT.desc()).fetch();
        });
        
        int fixed = 0;
        // Holds the anndle nids already processed; indexOf is a linear scan, so checks grow with
        // the number of anndles handled.
        ArrayList<Long> handled = new ArrayList<Long>();
        for (NarrRecord anndleNarr : dbRecords) {
        	if(anndleNarr.getReln().equals(Consts.NID_INST)){
        		Long anndle_nid = anndleNarr.getFromNid();
        		if(handled.indexOf(anndle_nid) != -1){
        			continue;
        		}
        		// The sponsor of the record is taken as the owning user and is stored as an
        		// unsigned decimal string through Conversions.getUnsignedString.
        		Long user_nid = anndleNarr.getSponsoredBy();
        		String anndle_name = DBHelper.getTextFromAnblId(anndleNarr.getAnblId());        		
        		// An invalid name is only logged here; upsertIdentityMapping checks it again and
        		// returns false, so it is neither written nor counted.
        		if(AnndleHelper.isValidAnndleString(anndle_name) == false){
            		logger.warn("bad anndle alias '{}' on-chain, no upsert of identity mapper", anndle_name);       			
        		}        		
        		// anndle_name must not be null here, since toLowerCase is called on it.
        		Boolean fixed_it = upsertIdentityMapping("anne.network", anndle_name.toLowerCase(), Conversions.getUnsignedString(user_nid));
        		// The anndle is marked handled even when the upsert fails, so an older record
        		// cannot replace the newest name.
        		handled.add(anndle_nid);
        		// The count includes mappings that already existed, because an upsert that only
        		// refreshes updated_at also returns true.
        		if(fixed_it){
        			fixed++;
        		}
        	}
        }
        logger.info("(fixMissingAnndleMappings) fixed {}", fixed);
    }

    
    /**
     * Delete alias mapping from identity_domain_mapper table
     * @param domain e.g., "anne.network" 
     * @param alias e.g., "alice" or "alice@example.com"
     * @param userNid The neuron ID
     * @return true if a mapping was deleted
     */
    public boolean deleteIdentityMapping(String domain, String alias, String userNid) {
    	// Domain, alias and user_nid must all match, so a mapping of the same alias that points to
    	// a different user is left in place and the result is false.
    	alias = alias.toLowerCase();
    	logger.info("deleteIdentityMapping for domain {} alias {} user_nid {}", domain, alias, userNid);
        final String sql = "DELETE FROM identity_domain_mapper " +
                "WHERE domain = ? AND alias = ? AND user_nid = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            stmt.setString(3, userNid);            
            int rowsAffected = stmt.executeUpdate();
            // True when at least one row was removed; no match and an SQL error both give false.
            return rowsAffected > 0; // Return true if deletion was successful                        
        } catch (SQLException e) {
            e.printStackTrace();
            logger.warn("deleteIdentityMapping failed!!! ??? ");
            return false;
        }
    }


    /**
     * Add or update alias mapping
     * @param domain e.g., "anne.network" 
     * @param alias e.g., "alice" or "alice@example.com"
     * @param userNid The neuron ID
     * @return true if successful
     */
    public boolean upsertIdentityMapping(String domain, String alias, String userNid) {
    	// The alias is lowercased before validation, so the check and the stored value use the
    	// same case, and lookups lowercase their input to match.
    	alias = alias.toLowerCase();
    	logger.info("upsertIdentityMapping for domain {} alias {} user_nid {}", domain, alias, userNid);
        final String sql = "INSERT INTO identity_domain_mapper (domain, alias, user_nid, created_at, updated_at) " +
                          "VALUES (?, ?, ?, ?, ?) " +
                          "ON DUPLICATE KEY UPDATE " +
                          "user_nid = ?, updated_at = ?";
        
        // Invalid aliases are rejected before any connection is opened.
        if (AnndleHelper.isValidAnndleString(alias) == false) {
            return false;
        }
        
        // One timestamp is used for created_at and updated_at on insert and for updated_at on
        // update, so a new row has the two values equal.
        long now = System.currentTimeMillis();
        
        // When the insert hits an existing unique key, only user_nid and updated_at change and
        // created_at keeps its first value; placeholders 6 and 7 supply that update branch.
        try (Connection conn = this.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, domain.toLowerCase());
            stmt.setString(2, alias.toLowerCase());
            stmt.setString(3, userNid);
            stmt.setLong(4, now);
            stmt.setLong(5, now);
            stmt.setString(6, userNid); // For ON DUPLICATE KEY
            stmt.setLong(7, now); // For ON DUPLICATE KEY
            
            stmt.executeUpdate();
               
            // Returns true whether a row was inserted, changed or left as it was; only an
            // SQLException gives false.
            return true;                        
        } catch (SQLException e) {
            e.printStackTrace();
            logger.warn("upsertIdentityMapping failed!!! ??? ");
            
            return false;
        }
    }

    /*
     *                BEGIN FUNC GHOST POINTS CLUSTER 
     */
    
    /*
     * Check if an account exists in the local ghost_tabs table.
     */
    public Boolean accountExists(long accountNid) throws SQLException {
        // Unlike the lookups above, SQL errors are passed on to the caller instead of being
        // caught.
        final String sql = "SELECT account_nid FROM ghost_tabs WHERE account_nid = ?";
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, accountNid);
            ResultSet rs = pstmt.executeQuery();
            // True when at least one ghost_tabs row has this account_nid.
            return rs.next();
        }
    }
    
    /**
     * Insert a ghost tx from a JSON cmd received through cluster sync
     * @throws SQLException 
     */
    public void insertGhostTx_byJO_cluster_sync(JsonObject jo) throws SQLException {
        // Extract required fields
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Id fields come as JSON strings and go through Conversions.getSignedLong, while annies
        // and anne_height_at_action are read as JSON numbers; a missing required key makes get
        // return null and the getAsString or getAsLong call throws.
        long accountNid = Conversions.getSignedLong(jo.get("account_nid").getAsString());
        long fromAnneNid = Conversions.getSignedLong(jo.get("from_anne_nid").getAsString());
        Long actionRelnNid = Conversions.getSignedLong(jo.get("action_reln_nid").getAsString());
        long toAnneNid = Conversions.getSignedLong(jo.get("to_anne_nid").getAsString());
        long annies = jo.get("annies").getAsLong();
        int anneHeightAtAction = jo.get("anne_height_at_action").getAsInt();
        // Handle optional fields
        byte[] signature = null;
        // Optional fields treat an absent key and JSON null the same way; the signature is carried
        // as hex and turned into bytes.
        if (jo.has("signature") && !jo.get("signature").isJsonNull()) {
            String sigHex = jo.get("signature").getAsString();
            signature = Conversions.hexToBytes(sigHex);
        }
        Long relonRefTxid = null;
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            relonRefTxid = Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString());
        }
        Long paymentContextNid = null;
        if (jo.has("payment_context_nid") && !jo.get("payment_context_nid").isJsonNull()) {
            paymentContextNid = Conversions.getSignedLong(jo.get("payment_context_nid").getAsString());
        }
        // When add_to_pending is absent, false is passed on.
        Boolean addToPending = false;
        if (jo.has("add_to_pending") && !jo.get("add_to_pending").isJsonNull()) {
            addToPending = jo.get("add_to_pending").getAsBoolean();
        }
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, addToPending);
    }

    /**
     * Insert a ghost tx from a JSON cmd that was sent live by another node
     * @throws SQLException 
     */
    public void insertGhostTx_byJO_from_other_node_live(JsonObject jo) throws SQLException {
        // Extract required fields
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Parses the same fields in the same way as the cluster sync variant, then makes the same
        // insert call.
        long accountNid = Conversions.getSignedLong(jo.get("account_nid").getAsString());
        long fromAnneNid = Conversions.getSignedLong(jo.get("from_anne_nid").getAsString());
        Long actionRelnNid = Conversions.getSignedLong(jo.get("action_reln_nid").getAsString());
        long toAnneNid = Conversions.getSignedLong(jo.get("to_anne_nid").getAsString());
        long annies = jo.get("annies").getAsLong();
        int anneHeightAtAction = jo.get("anne_height_at_action").getAsInt();
        // Handle optional fields
        byte[] signature = null;
        if (jo.has("signature") && !jo.get("signature").isJsonNull()) {
            String sigHex = jo.get("signature").getAsString();
            signature = Conversions.hexToBytes(sigHex);
        }
        Long relonRefTxid = null;
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            relonRefTxid = Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString());
        }
        Long paymentContextNid = null;
        if (jo.has("payment_context_nid") && !jo.get("payment_context_nid").isJsonNull()) {
            paymentContextNid = Conversions.getSignedLong(jo.get("payment_context_nid").getAsString());
        }
        Boolean addToPending = false;
        if (jo.has("add_to_pending") && !jo.get("add_to_pending").isJsonNull()) {
            addToPending = jo.get("add_to_pending").getAsBoolean();
        }
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, addToPending);
    }

    /**
     * Update a ghost tx from a JSON cmd received through cluster sync
     * Only updates specific fields: relon_ref_txid, pending_action_nid
     * @throws SQLException 
     */
    public void updateGhostTx_byJO_cluster_sync(JsonObject jo) throws SQLException {
        // Extract ghost_txid to identify which record to update
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Build dynamic UPDATE statement based on what fields are present
        StringBuilder sql = new StringBuilder("UPDATE ghost_ledger SET ");
        // Holds the values in placeholder order, so they are bound by index below; ghost_txid is
        // added last to match the WHERE clause.
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;
        // Check for relon_ref_txid
        if (jo.has("relon_ref_txid") && !jo.get("relon_ref_txid").isJsonNull()) {
            // Each present field appends "col = ?, ". With both present the statement becomes
            // "UPDATE ghost_ledger SET relon_ref_txid = ?, pending_action_nid = ? WHERE ghost_txid
            // = ?" with three parameters.
            sql.append("relon_ref_txid = ?, ");
            params.add(Conversions.getSignedLong(jo.get("relon_ref_txid").getAsString()));
            hasFields = true;
        }
        // Check for pending_action_nid
        if (jo.has("pending_action_nid") && !jo.get("pending_action_nid").isJsonNull()) {
            sql.append("pending_action_nid = ?, ");
            params.add(Conversions.getSignedLong(jo.get("pending_action_nid").getAsString()));
            hasFields = true;
        }
        // With neither field present the SQL would be incomplete, so an exception is thrown before
        // any connection is opened.
        if (!hasFields) {
            throw new SQLException("No fields to update for ghost_txid: " + ghostTxid);
        }
        // Remove trailing ", " and add WHERE clause
        sql.setLength(sql.length() - 2);
        sql.append(" WHERE ghost_txid = ?");
        params.add(ghostTxid);
        // Execute the update
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                pstmt.setObject(i + 1, params.get(i));
            }
            // The number of rows changed is not checked, so an unknown ghost_txid passes silently
            // and still reaches the sync step.
            pstmt.executeUpdate();
        }
        
        // These keys are read after the update has run, so the JSON must carry from_anne_nid and
        // to_anne_nid or the call throws with the update already done.
        String from_anne_nid = jo.get("from_anne_nid").getAsString();
        String to_anne_nid = jo.get("to_anne_nid").getAsString();          
        if(GHOST_CLUSTER.isSyncableLedger(from_anne_nid, to_anne_nid)){
            // A failed sync record is only logged; the ledger update stays in place and the method
            // does not throw.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 2: update
                this.insertSyncRecord("ghost_ledger", ghostTxid, 2, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            }  
        } 
    }

    /**
     * Delete a ghost tx identified by the ghost_txid of a JSON cmd
     * @throws SQLException if ghost_txid is missing or the delete fails
     */
    public void deleteGhostTx_byJO(JsonObject jo) throws SQLException {
        // Extract ghost_txid
        if (jo.get("ghost_txid") == null || jo.get("ghost_txid").isJsonNull()) {
            // Checked first, so a missing id fails before any SQL runs.
            throw new SQLException("ghost_txid is required for delete");
        }
        long ghostTxid = Conversions.getSignedLong(jo.get("ghost_txid").getAsString());
        // Execute the delete
        String sql = "DELETE FROM ghost_ledger WHERE ghost_txid = ?";
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, ghostTxid);
            int deleted = pstmt.executeUpdate();
            // Deleting an unknown id is not an error; it is logged and the sync record is still
            // written below.
            if (deleted == 0) {
                logger.warn("No ghost transaction found to delete for ghost_txid: " + ghostTxid);
            } else {
                logger.info("Deleted ghost transaction: " + ghostTxid);
            }
        }
        
        // As in the update path, the JSON must hold both anne nids, read here after the delete has
        // run.
        String from_anne_nid = jo.get("from_anne_nid").getAsString();
        String to_anne_nid = jo.get("to_anne_nid").getAsString();              
        if(GHOST_CLUSTER.isSyncableLedger(from_anne_nid, to_anne_nid)){
            // Operation code 3 marks a delete; a failure to record it is only logged.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 3: delete
                this.insertSyncRecord("ghost_ledger", ghostTxid, 3, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            } 
        } 
    }

    
    /**
     * Insert a ghost transaction, optionally queue it as a pending ghost cmd,
     * and record it for syncing when the ledger is syncable
     * @throws SQLException 
     */
    public void insertGhostSyncableTx(long ghostTxid, long accountNid, long fromAnneNid,
            Long actionRelnNid, long toAnneNid, long annies, int anneHeightAtAction,
            byte[] signature, Long relonRefTxid, Long paymentContextNid, Boolean ADD_GHOST_TXID_TO_PENDING, PendingGhostCmds PGCs) throws SQLException {
    	
        // Call the main method
        __insertGhostTx___(ghostTxid, accountNid, fromAnneNid, actionRelnNid, toAnneNid, 
                         annies, anneHeightAtAction, signature, relonRefTxid, paymentContextNid, ADD_GHOST_TXID_TO_PENDING);
        
    
        // Runs after the insert, so getGhostTx reads the stored row back and the pending cmd
        // carries the record as stored; operation code 1 marks a create.
        if(PGCs != null){
        	// pack it and add it
            GhostTransaction gt = getGhostTx(ghostTxid);            
            JsonObject payload = gt.getJO();             
            PGCs.addPendingGhostCmd("ghost_ledger", 1, payload);
        }
        
            
        // syncing
        if(GHOST_CLUSTER.isSyncableLedger(fromAnneNid, toAnneNid)){
            // The sync record is attempted after the optional pending cmd; its failure is only
            // logged and does not undo the insert.
            try {   
                long now = Peers.timeService.getMillisElaspsedSinceEpoch(); 
                // operation 1: create
                this.insertSyncRecord("ghost_ledger", ghostTxid, 1, now);
            } catch (SQLException e) {
                logger.error("Failed to insert sync record for ghost_ledger: {}", e.getMessage());                  
            }  
        }        
    }

    
    /**
     * Count the ledger records of an account
     */
    public int getLedgerRecordCount(long account_nid) throws SQLException {
        // COUNT(*) always returns one row, so the 0 fallback is reached only if the driver returns
        // none.
        final String sql = "SELECT COUNT(*) FROM ghost_ledger WHERE account_nid = ?";
        
        try (Connection conn = this.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setLong(1, account_nid);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        }
    }

    /*
     * Keeps a two-party ledger in SQL: each entry goes into ghost_ledger, and a running per-account
     * summary (pool balance plus one balance per party) lives in ghost_tabs. __insertGhostTx___ is the
     * central write path: it reads the current tab, chooses a case from the action id, checks
     * balances, and then in one transaction inserts the ledger row and either marks the tab pending or
     * upserts the new balances. Open request rows are told apart by a NULL relon_ref_txid, which
     * updateSysRefTxid_chainAction fills in when a square-up arrives. The other public methods are
     * lookups over the same two tables, and each one opens its own connection through getConnection.
     */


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
                newAnne2Balance = anne2Balance - annies;
                newAnne1Balance = anne1Balance + annies;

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

	public JsonElement getGhostLedgerForAccount(JsonObject json) {
	    // Validate input
	    if (json.get("account_nid") == null || json.get("account_nid").isJsonNull()) {
	        return JSON.bad("missing account_nid");
	    }
	    
	    String account_nid_longstr = json.get("account_nid").getAsString();
	    Long account_nid = Conversions.getSignedLong(account_nid_longstr);
	    logger.info("gettingGhostLedgerForACcount {} ({})", account_nid_longstr, account_nid);
	    
	    // Get pagination parameters
	    int page = 1;
	    if (json.get("page") != null) {
	        page = json.get("page").getAsInt();
	    }
	    
	    int pageSize = 20;
	    if (json.get("pageSize") != null) {
	        pageSize = json.get("pageSize").getAsInt();
	    }
	    
	    // Get filter parameter if provided
	    Long filter_nid = null;
	    if (json.get("filter") != null && !json.get("filter").isJsonNull()) {
	        String filter_nid_longstr = json.get("filter").getAsString();
	        if (!filter_nid_longstr.isEmpty()) {
	            filter_nid = Conversions.getSignedLong(filter_nid_longstr);
	        }
	    }
	    
	    int offset = (Math.max(0, page - 1)) * pageSize;
	    
	    // Build the SQL query
	    StringBuilder sql = new StringBuilder();
	    sql.append("SELECT * FROM ghost_ledger ");
	    sql.append("WHERE account_nid = ? ");
	    
	    // Add filter if provided
	    if (filter_nid != null) {
	        sql.append("AND action_reln_nid = ? ");
	    }
	    
	    sql.append("ORDER BY ghost_txid DESC ");
	    sql.append("LIMIT ? OFFSET ?");
	    
	    // Count query to get total records (for pagination metadata)
	    StringBuilder countSql = new StringBuilder();
	    countSql.append("SELECT COUNT(*) FROM ghost_ledger WHERE account_nid = ? ");
	    
	    if (filter_nid != null) {
	        countSql.append("AND action_reln_nid = ? ");
	    }
	    
	    JsonObject response = new JsonObject();
	    JsonArray ja = new JsonArray();
	    
	    try (Connection conn = getConnection()) {
	        // Execute the count query first
	        long total = 0;
	        try (PreparedStatement countStmt = conn.prepareStatement(countSql.toString())) {
	            int idx = 1;
	            countStmt.setLong(idx++, account_nid);
	            
	            if (filter_nid != null) {
	                countStmt.setLong(idx++, filter_nid);
	            }
	            
	            ResultSet countRs = countStmt.executeQuery();
	            if (countRs.next()) {
	                total = countRs.getLong(1);
	            }
	        }
	        
	        // Execute the main data query
	        try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
	            int idx = 1;
	            pstmt.setLong(idx++, account_nid);
	            
	            if (filter_nid != null) {
	                pstmt.setLong(idx++, filter_nid);
	            }
	            
	            pstmt.setInt(idx++, pageSize);
	            pstmt.setInt(idx++, offset);
	            
	            ResultSet rs = pstmt.executeQuery();
	            
	            // Process the main results
	            while (rs.next()) {
	                JsonObject record = new JsonObject();
	                
	                record.addProperty("ghost_txid", Conversions.getUnsignedString(rs.getLong("ghost_txid")));
	                record.addProperty("account_nid", Conversions.getUnsignedString(rs.getLong("account_nid")));
	                record.addProperty("from_nid", Conversions.getUnsignedString(rs.getLong("from_anne_nid")));
	                record.addProperty("action_reln_nid", Conversions.getUnsignedString(rs.getLong("action_reln_nid")));
	                record.addProperty("to_nid", Conversions.getUnsignedString(rs.getLong("to_anne_nid")));
	                record.addProperty("annies", rs.getLong("annies"));
	                record.addProperty("height", rs.getInt("anne_height_at_action"));
	                
	                if (rs.getObject("relon_ref_txid") != null) {
	                    record.addProperty("relon_ref_txid", Conversions.getUnsignedString(rs.getLong("relon_ref_txid")));
	                } else {
	                    record.add("relon_ref_txid", null);
	                }
	                
	                if (rs.getObject("payment_context_nid") != null) {
	                    record.addProperty("payment_context_nid", Conversions.getUnsignedString(rs.getLong("payment_context_nid")));
	                } else {
	                    record.add("payment_context_nid", null);
	                }
	                
	                ja.add(record);
	            }
	        }
	        
	        // Calculate pagination info
	        JsonObject result = new JsonObject();
	        result.add("data", ja);
	        result.addProperty("total", total);
	        result.addProperty("page", page);
	        result.addProperty("pageSize", pageSize);
	        result.addProperty("totalPages", (int) Math.ceil((double) total / pageSize));
	        
	        response.addProperty("success", true);
	        response.add("result", result);
	        
	        return response;
	        
	    } catch (SQLException e) {
	        System.err.println("Error in getGhostLedgerForAccount: " + e.getMessage());
	        e.printStackTrace();
	        return JSON.bad("Database error: " + e.getMessage());
	    }
	}

	public JsonObject getGhostTxAsJson(long ghostTxid) {
	    try {
	        GhostTransaction gtx = getGhostTx(ghostTxid);
	        if (gtx == null) return null;
	        return gtx.getJO();
	    } catch (SQLException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	public GhostTransaction getGhostTx(long ghostTxid) throws SQLException {
	    String sql = "SELECT * FROM ghost_ledger WHERE ghost_txid = ?";
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, ghostTxid);
	        ResultSet rs = pstmt.executeQuery();
	        if (rs.next()) {
	            return mapResultSetToGhostTx(rs);
	        }
	        return null;
	    }
	}

	public long[] getAccountNids(long accountNid) throws SQLException {
	    String sql = "SELECT anne_nid_1, anne_nid_2 FROM ghost_tabs WHERE account_nid = ?";
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        pstmt.setLong(1, accountNid);
	        ResultSet rs = pstmt.executeQuery();
	        if (!rs.next()) {
	            throw new SQLException("Account not found: " + accountNid);
	        }
	        return new long[] { rs.getLong("anne_nid_1"), rs.getLong("anne_nid_2") };
	    }
	}
	
	public Boolean hasGhostTabOnhThisAnnode(String anne_longstr) throws SQLException {
	    Long anne_nid = Conversions.getSignedLong(anne_longstr);
		
	    String sql = "SELECT COUNT(*) FROM ghost_tabs WHERE anne_nid_1 = ? OR anne_nid_2 = ?";
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, anne_nid);
	        pstmt.setLong(2, anne_nid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        if (rs.next()) {
	            return rs.getLong(1) > 0;
	        }
	        
	        return false;
	    }
	}
	
	public Long getGhostTabAccountBetweenUserAndAnnode(String userNidLongStr, String annodeNidLongStr) throws SQLException {
	    Long userNid = Conversions.getSignedLong(userNidLongStr);
	    Long annodeNid = Conversions.getSignedLong(annodeNidLongStr);
	    
	    String sql = "SELECT account_nid FROM ghost_tabs WHERE (anne_nid_1 = ? AND anne_nid_2 = ?) OR (anne_nid_1 = ? AND anne_nid_2 = ?)";
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, userNid);
	        pstmt.setLong(2, annodeNid);
	        
	        pstmt.setLong(3, annodeNid);
	        pstmt.setLong(4, userNid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        if (rs.next()) {
	            return rs.getLong("account_nid");
	        }
	        
	        return null;
	    }
	}
	
	public JsonArray getGhostTabsForNid(String anne_longstr) throws SQLException {
	    Long anne_nid = Conversions.getSignedLong(anne_longstr);

	    String sql = "SELECT account_nid, anne_nid_1, anne_nid_2, anne1_balance, anne2_balance, ghost_tab_balance, last_ghost_txid, pending_action_nid FROM ghost_tabs WHERE anne_nid_1 = ? OR anne_nid_2 = ?";
	    JsonArray result = new JsonArray();
	    
	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(sql)) {
	        
	        pstmt.setLong(1, anne_nid);
	        pstmt.setLong(2, anne_nid);
	        
	        ResultSet rs = pstmt.executeQuery();
	        
	        while (rs.next()) {
	            JsonObject tab = new JsonObject();
	           
	            String acct_nidlongstr= Conversions.getUnsignedString(rs.getLong("account_nid"));
	            tab.addProperty("account_nid", acct_nidlongstr);
	            
	            if (FROZE_IOU_ACCTS.contains(acct_nidlongstr)) {
	            	 tab.addProperty("iou_acct_froze", true);
	            }
	            
	            tab.addProperty("anne_nid_1", Conversions.getUnsignedString(rs.getLong("anne_nid_1")));
	            tab.addProperty("anne_nid_2", Conversions.getUnsignedString(rs.getLong("anne_nid_2")));
	            tab.addProperty("anne1_balance", rs.getLong("anne1_balance"));
	            tab.addProperty("anne2_balance", rs.getLong("anne2_balance"));
	            tab.addProperty("ghost_tab_balance", rs.getLong("ghost_tab_balance"));

	            if (rs.getLong("last_ghost_txid") != 0) { 
	                tab.addProperty("last_ghost_txid", Conversions.getUnsignedString(rs.getLong("last_ghost_txid")));
	            } else {
	                tab.addProperty("last_ghost_txid", (String) null); 
	            }

	            // Pending action nid (null if NULL in DB)
	            if (rs.getLong("pending_action_nid") != 0) { 
	                tab.addProperty("pending_action_nid", Conversions.getUnsignedString(rs.getLong("pending_action_nid")));
	            } else {
	                tab.addProperty("pending_action_nid", (String) null);
	            }

	            result.add(tab);
	        }
	        
	        return result;
	    }
	}

	private GhostTransaction mapResultSetToGhostTx(ResultSet rs) throws SQLException {
	    GhostTransaction tx = new GhostTransaction();

	    tx.setGhostTxid(rs.getLong("ghost_txid"));
	    tx.setAccountNid(rs.getLong("account_nid"));
	    tx.setFromAnneNid(rs.getLong("from_anne_nid"));
	    tx.setActionRelnNid(rs.getLong("action_reln_nid"));
	    tx.setToAnneNid(rs.getLong("to_anne_nid"));
	    tx.setAnnies(rs.getLong("annies"));
	    tx.setAnneHeightAtAction(rs.getInt("anne_height_at_action"));
	    tx.setSignature(rs.getBytes("signature"));
	    tx.setRelonRefTxid(rs.getObject("relon_ref_txid") != null ? rs.getLong("relon_ref_txid") : null);
	    tx.setPaymentContextNid(rs.getObject("payment_context_nid") != null ? rs.getLong("payment_context_nid") : null);

	    return tx;
	}

    public void initGhostTab(long accountNid, long anneNid1, long anneNid2) throws SQLException {
        long anne1 = Math.min(anneNid1, anneNid2);
        long anne2 = Math.max(anneNid1, anneNid2);

        String sql = "INSERT IGNORE INTO ghost_tabs (account_nid, anne_nid_1, anne_nid_2, ghost_tab_balance, anne1_balance, anne2_balance) VALUES (?, ?, ?, 0, 0, 0)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, accountNid);
            pstmt.setLong(2, anne1);
            pstmt.setLong(3, anne2);
            pstmt.executeUpdate();
        }
    }
	
	public void AUTO_assessSquareUp(Long acct_nid, Long current_balance) throws SQLException {
	    if (Math.abs(current_balance) >= _SQUARE_UP_ANNIES_TRIGGER) {    

	        long[] nids = getAccountNids(acct_nid);
	        long anne1 = nids[0];
	        long anne2 = nids[1];
	        
	        if (current_balance > 0) { // positive balance: anne2 signs out to anne1
	            AUTO_nid_owes_nid_balance(acct_nid, anne2, anne1, current_balance);
	        } else {
	            AUTO_nid_owes_nid_balance(acct_nid, anne1, anne2, -current_balance);
	        }
	    } 
	    
	}
	
	

	public void AUTO_nid_owes_nid_balance(
				Long acct_nid, 
				Long nid_that_needs_to_sign, 
			 
				Long nid_to_get_paid,
		            
		        Long annies_to_signout_for
			) throws SQLException {
	
		String nid_that_needs_to_sign_ls = Conversions.getUnsignedString(nid_that_needs_to_sign);
		String nid_to_get_paid_ls = Conversions.getUnsignedString(nid_to_get_paid);

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance(); 		
		Boolean we_can_sign =  npab.annodeHasSeed(nid_that_needs_to_sign_ls);

		AnnodeDiscovery ad = NetworkParametersAnneBase.getInstance().getAD();
		Boolean signer_is_on_our_annode = ad.nidOnThisNode_weControlKeysFor(nid_that_needs_to_sign_ls);

		if (!we_can_sign && !signer_is_on_our_annode) {

			// the signer is not ours, so the payee (if ours) requests the square up
			if (ad.nidOnThisNode_weControlKeysFor(nid_to_get_paid_ls))
				AUTO_we_requestSquareUp(nid_to_get_paid_ls, acct_nid, nid_that_needs_to_sign, annies_to_signout_for);

		} else {

			PeerImpl peer = Helpers.getOrCreateTempPeer(nid_to_get_paid_ls);

			if (we_can_sign) {

				AUTO_we_giveASquareUpSig(
						peer, 
						nid_that_needs_to_sign, 
						acct_nid, 
						nid_to_get_paid, 
						annies_to_signout_for
					);

			} else { // signer is on our annode but we hold no seed: record a prompt for them
				Long ghost_txid = ____GEN_RANDOM_GHOST_TXID____();

				__insertGhostTx___(
					ghost_txid,
					acct_nid,
					nid_that_needs_to_sign, // from
					GHOSTDBManager.NID_NORMIE_PROMP,
					nid_to_get_paid, // to
					annies_to_signout_for, // 'payment' amount is equal to square up at zero
					ANNE.getHeight(),
				
					null,
					null,
					null,
					false
				); 
			}
		}	
	}

    public JsonObject iou_payout_req_inbound(
    			PendingGhostCmds PGCs, 
    			String ghost_txid,
    			String requesting_nid_longstr, 
    			String requesting_nid_pubkey, 
    			String account_nid_longstr, 
    			Long annies_requested, 
    			String ACTION_SIG, 
    			int bal_other, 
    			long[] nids 
    	) throws SQLException {

		if (FROZE_IOU_ACCTS.contains(account_nid_longstr)) {
			logger.warn(
				"(squareUpRequest_inb0und) acct {} is already froze.  No actions.",
				account_nid_longstr);

			return JSON.bad("squareUpRequest_inb0und) acct "+account_nid_longstr+" is already froze.  No actions.");
		}

		if (annies_requested < _PERMISSABLE_SQUARE_UP){
			logger.warn("(squareUpRequest_inb0und) min of {} not met with request of {}", _PERMISSABLE_SQUARE_UP, annies_requested);
			return JSON.bad("min SQUARE up of "+_PERMISSABLE_SQUARE_UP+" not met");
		}


		Long account_tab_nid = Conversions.getSignedLong(account_nid_longstr);

		JsonObject ghostTabJO = this.getGhostTab(account_tab_nid);
		if (ghostTabJO == null) {
			return JSON.bad("(iou_payout_req_inbound)"+account_tab_nid+" doesn't exist on this annode");
		}

		Long their_bal = 0L;
		Long our_bal = 0L;

		String our_user_nidlongstr = "";

		if (their_bal > annies_requested) {
			return JSON.bad("(iou_payout_req_inbound) their bal is "+their_bal +" but they requested "+annies_requested);
		}

		Long requesting_nid = Conversions.getSignedLong(requesting_nid_longstr);

		if (ghostTabJO.get("anne_nid_1").getAsString().equals(requesting_nid_longstr)) {

			their_bal = ghostTabJO.get("anne1_balance").getAsLong();
			our_bal = ghostTabJO.get("anne2_balance").getAsLong();

			our_user_nidlongstr = ghostTabJO.get("anne_nid_2").getAsString();

		} else if (ghostTabJO.get("anne_nid_2").getAsString().equals(requesting_nid_longstr)) {

			their_bal = ghostTabJO.get("anne2_balance").getAsLong();
			our_bal = ghostTabJO.get("anne1_balance").getAsLong();

			our_user_nidlongstr = ghostTabJO.get("anne_nid_1").getAsString();

		} else {
			return JSON.bad("(iou_payout_req_inbound) "+requesting_nid_longstr+" isn't in acct "+account_tab_nid);
		}

		Long our_user = Conversions.getSignedLong(our_user_nidlongstr);

		AnneCrypto ac = AnneCrypto.getInstance();

		byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);			
        byte[] pubkey = Conversions.hexToBytes(requesting_nid_pubkey);
        String msg = "REQUEST_IOU_PAYOUT_("+bal_other+")_"+account_nid_longstr+"_"+annies_requested;
        byte[] msg_bytes = Convert.toBytes(msg);

        boolean valid = ac.verify(sigBytes, msg_bytes, pubkey, true);

       
		if (!valid) {
			logger.warn("(iou_payout_req_inbound) SIGNATURE INVALID");
			return JSON.bad("REQUEST_IOU_PAYOUT Signature Fail");
		}

		Boolean bADD_TO_PENDING_NORMIE_ACTION = false;

		Long ghost_txid_long = Conversions.getSignedLong(ghost_txid);

		ANNE.getGhostM().insertGhostSyncableTx(
					ghost_txid_long,
					account_tab_nid,
					requesting_nid, // from
					GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST,
					our_user, // to
					annies_requested, // 'payment' amount is equal to square up at zero
					ANNE.getHeight(),
					sigBytes,  
					null, 
					null, 
					bADD_TO_PENDING_NORMIE_ACTION,
					PGCs
				);

		FROZE_IOU_ACCTS.add(account_nid_longstr);

		logger.info("broadcasting IOU payout");
	
		JsonObject broadcastJO = GHOSTNET_UTILS.broadcastSelfRelon( 
				our_user,												
				(byte) 7,
				GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP,
				(byte) 1,
				"",
				requesting_nid,
				annies_requested,
				null
			); 

		if (broadcastJO != null) {
		    // Check if broadcast was successful
		    if (broadcastJO.get("transaction") != null && 
		        broadcastJO.get("broadcasted") != null && 
		        broadcastJO.get("broadcasted").getAsBoolean()) {

		        // Add status information
		        broadcastJO.addProperty("status", "good");
		        broadcastJO.addProperty("success", true);

		        logger.info("iou payout req broadcast looks good.");
		    }
		}
					
		return broadcastJO; 
	}


    public void iou_paid_onchain(
    		Long txid, 
    		Long from_anne_nid, 
    		Long to_anne_nid,
    		Long annies,
    		int height 
    	) {

	    Long faux_account_nid = __get_emulated_ghost_nid(from_anne_nid, to_anne_nid);

	    JsonObject ghostTabJO = null;
	    try {
	        ghostTabJO = this.getGhostTab(faux_account_nid);
	    } catch (SQLException e) {
	        logger.warn("get ghost tab failed");
	        e.printStackTrace();
	    }

	    String account_nid_longstr = Conversions.getUnsignedString(faux_account_nid);

	    // Create the ghost tab if missing
	    if (ghostTabJO == null) {
	        logger.info("inserting faux ghost tab at settlement of iou (missing) faux acct {} nid1 {} nid2 {}", 
	            account_nid_longstr, from_anne_nid, to_anne_nid);
	        try {
	            this.initGhostTab(faux_account_nid, from_anne_nid, to_anne_nid);                
	        } catch (SQLException e) {
	             logger.warn("auto ghost tab (iou) creation at settlement failed");
	             e.printStackTrace();
	        }
	    } else {
	        logger.info("ghost tab already exists for faux acct nid {}", account_nid_longstr);
	    }

	    // Unfreeze the IOU account
	    FROZE_IOU_ACCTS.remove(account_nid_longstr);

	    // Insert the confirmed on-chain IOU payment
	    try {
	        ANNE.getGhostM().insertGhostSyncableTx(
	            txid,                    // Use the on-chain txid as ghost_txid
	            faux_account_nid,        // Same faux account nid
	            from_anne_nid,           // from (debtor)
	            GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP,
	            to_anne_nid,             // to (creditor) 
	            annies,	                 // amount
	            height,                  // height when paid
	            null,                    // sig
	            txid,                    // use same txid as relon_ref_txid for on-chain payments
	            null,                    // payment_context_nid
	            false,                   // don't add to pending normie actions
	            null                     // no PendingGhostCmds
	        );
	    } catch (SQLException e) {
	        e.printStackTrace();
	        logger.warn("prolbem with IOU PAID ON CHAIN insert from chain mining acct {} txid {}", faux_account_nid, txid);
	    }
	}
	
	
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
            return JSON.bad("min SQUARE up of "+_PERMISSABLE_SQUARE_UP + " not met");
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
            return JSON.bad("MANUAL_SQUARE_UP_REQUEST Signature Fail");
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
        		return JSON.bad("(they_gave_us_a_signed_square_up) GHOST_PAYMENT_AUTH_SIG must be set");
        }
		String GHOST_PAYMENT_AUTH_SIG = squareupJO.get("GHOST_PAYMENT_AUTH_SIG").getAsString();
		
		//must know account_nid
		if (squareupJO.get("account_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) account_nid must be set");
        		return JSON.bad("(they_gave_us_a_signed_square_up) account_nid must be set");
        }
		String account_nid_longstr = squareupJO.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nid_longstr);

		//must know annies the user is asking for.
		if (squareupJO.get("annies_offered")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) annies_offered must be set");
        	return JSON.bad("(they_gave_us_a_manual_signed_square_up) annies_offered must be set");
        }
		Long annies_offered = squareupJO.get("annies_offered").getAsLong();


		//the (us_nid) is the peer_nid and it's  who we have to send test/pay to.
		if (squareupJO.get("peer_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) peer_nid must be set");
        	return JSON.bad("(they_gave_us_a_manual_signed_square_up) peer_nid must be set");
        }
		String us_nid_longstr = squareupJO.get("peer_nid").getAsString();
		Long us_nid = Conversions.getSignedLong(us_nid_longstr);



		if (squareupJO.get("signing_nid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) signing_nid must be set");
        	return JSON.bad("(they_gave_us_a_manual_signed_square_up) signing_nid must be set");
        }
		String approval_signing_nid_longstr = squareupJO.get("signing_nid").getAsString();
		Long approval_signing_nid = Conversions.getSignedLong(approval_signing_nid_longstr);


		if (squareupJO.get("ghost_txid")==null){
			logger.warn("(they_gave_us_a_manual_signed_square_up) ghost_txid must be set");
        	return JSON.bad("(they_gave_us_a_manual_signed_square_up) ghost_txid must be set");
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
			return JSON.bad("(they_gave_us_a_manual_signed_square_up) sig didn't verify, we can't broadcast it.");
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
			return JSON.bad("account nid null, can't continue.");
		}
		GhostTab GTAB = new GhostTab(account_nid);
		if (GTAB.getNR() == null) {
			return JSON.bad("ghost tab doesnt exist with account " + account_nid);
		}
		if (GTAB.bIS_VALID_GHOST_TAB==false){
			return JSON.bad("bad ghost tab");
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

    /*
     * Handles ghost-tab credits and square-up signatures exchanged between nodes. The outgoing methods
     * sign a text with a node's key and send it to a peer as an ecom message. Before sending a payment
     * authorization, they record a pending ghost transaction locally unless an open matching one
     * already exists. The incoming credit handlers reject a record unless every check passes: required
     * fields, user_nid equal to from_anne_nid, the NID_GHOST_CREDIT action, a valid signature and
     * enough balance. The GhostTab funding count goes into square-up texts as a nonce, and the current
     * chain height is stamped on each inserted transaction.
     */


	/**
	 * Builds a signed MANUAL_SQUARE_UP_REQUEST for an account and sends it to the other user's
	 * home node. Returns that node's reply, or a JSON.bad object when the account id is null or
	 * its tab is missing or invalid.
	 */
	public JsonObject AUTO_we_requestSquareUp(String our_nid_longstr, Long account_nid, Long other_user_nid, Long annies_requested) {

		
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
	
	
    // Checked first, so no GhostTab is built for a null account.
    if(account_nid == null) { return JSON.bad("account nid null, can't continue."); }
    GhostTab GTAB = new GhostTab(account_nid);
    		
    // A null getNR() is taken to mean no tab exists for this account; this is tested before the
    // validity flag.
    if(GTAB.getNR() == null) { return JSON.bad("ghost tab doesnt exist with account " + account_nid); }
    
    
	if(false == GTAB.bIS_VALID_GHOST_TAB) {
		return JSON.bad("bad ghost tab");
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
			return JSON.bad("(we_receiveAGhostCredit) missing account_nid");
		}
		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);
		
		
		//SACRED CHECK TO CONFIRM THAT WE ARE THE LEDGER SYNCERS
		try { 
			// Runs before any other field is read, so a node that does not sync this account
			// refuses every payload the same way.
			Boolean we_have_this = anne.ANNE.getGhostM().accountExists(account_nid);
			if (!we_have_this) {
				return JSON.bad("We don't sync this ledger!!");
			}
		}catch(SQLException e) {
			e.printStackTrace();
			return JSON.bad("SQL error in accountExists check");
		}
	
		if (jo.get("from_anne_nid") == null) {
			return JSON.bad("(we_receiveAGhostCredit) missing from_anne_nid");
		}
		if (jo.get("to_anne_nid") == null) {
			return JSON.bad("(we_receiveAGhostCredit) missing to_anne_nid");
		}
		String from_nidlongstr = jo.get("from_anne_nid").getAsString();
		Long from_nid = Conversions.getSignedLong(from_nidlongstr);
		String to_anne_nidlongstr = jo.get("to_anne_nid").getAsString();
		
		
		if (jo.get("action_reln_nid") == null) {
			return JSON.bad("(we_receiveAGhostCredit) missing action_reln_nid");
		}
		if (jo.get("annies") == null) {
			return JSON.bad("(we_receiveAGhostCredit) missing annies");
		}
		if (jo.get("signature") == null) {
			return JSON.bad("(we_receiveAGhostCredit) missing signature");
		}


		//VERIFY USER_NID == FROM_ANNE_NID
		String user_nidlongstr = jo.get("user_nid").getAsString();
		// The sender must be the signer. The strings are compared exactly, so two spellings of the
		// same number would not match.
		if(!user_nidlongstr.equals(from_nidlongstr)) {
			return JSON.bad("user_nid and from_anne_nid must be the same in we_receiveAGhostCredit");	
		}
		
		//ensure the correct action nid
		String action_nidlongstr = jo.get("action_reln_nid").getAsString();
		Long action_nid = Conversions.getSignedLong(action_nidlongstr);
		
		// Long.equals compares values, so any other action id stops here before the signature or
		// balance is touched.
		if(!action_nid.equals(NID_GHOST_CREDIT) ) {
			return JSON.bad("action_reln_nid  must be NID_GHOST_CREDIT in we_receiveAGhostCredit");	
			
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
			return JSON.bad("(we_receiveAGhostCredit) ACTION_SIG is invalid");
		}
						
		
		
		// Balance is checked for from_nid on this account. Nothing is written when it fails.
		Boolean hasbal = this.hasBalance(account_nid, from_nid, annies);
		
		if(!hasbal) {
			return JSON.bad("there is not that many annies in this account to credit");
		}
		
		
		// The incoming JSON is stored as received through the ghost manager, not rebuilt through
		// __insertGhostTx___.
		anne.ANNE.getGhostM().insertGhostTx_byJO_from_other_node_live(jo);
		
				
		return JSON.good("record handled");
		
	}
	
	
	/**
	 * Validates a credit this node is asked to give, then inserts a new ghost transaction under a
	 * random id. The transaction carries the NID_NORMIE_PROMP action and the current height. The
	 * method returns the stored record as JSON.
	 */
	public JsonObject we_giveAGhostCredit(JsonObject jo) throws SQLException {
		
		if (jo.get("account_nid") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing account_nid");
		}		
		if (jo.get("from_anne_nid") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing from_anne_nid");
		}
		
		if (jo.get("action_reln_nid") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing action_reln_nid");
		}

		if (jo.get("to_anne_nid") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing to_anne_nid");
		}
				
		if (jo.get("annies") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing annies");
		}
		
		// All six fields are checked before any value is read, so a missing one yields an error
		// naming it.
		if (jo.get("ACTION_SIG") == null) {
			return JSON.bad("(we_giveAGhostCredit) missing ACTION_SIG");
		}

		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);

		
		//VERIFY USER_NID == FROM_ANNE_NID
		String user_nidlongstr = jo.get("user_nid").getAsString();
		String from_nidlongstr = jo.get("from_anne_nid").getAsString();
		Long from_nid = Conversions.getSignedLong(from_nidlongstr);

		if(!user_nidlongstr.equals(from_nidlongstr)) {
			return JSON.bad("user_nid and from_anne_nid must be the same in we_giveAGhostCredit");	
		}
		
		String other_user_nidlongstr = jo.get("to_anne_nid").getAsString();
		Long other_user_nid = Conversions.getSignedLong(other_user_nidlongstr);
		

		String action_nidlongstr = jo.get("action_reln_nid").getAsString();
		Long action_nid = Conversions.getSignedLong(action_nidlongstr);
		
		if(!action_nid.equals(NID_GHOST_CREDIT) ) {
			return JSON.bad("action_reln_nid  must be NID_GHOST_CREDIT in we_giveAGhostCredit");	
			
		}
		
		
		
		Long annies 		= jo.get("annies_string").getAsLong();
		
				
		String ACTION_SIG = jo.get("ACTION_SIG").getAsString();
		// The hex signature is converted to bytes for storage, while the hex string itself is what
		// gets verified.
		byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);
		
		
		Boolean valid = this.validateActionSig(from_nidlongstr, ACTION_SIG, account_nidlongstr, 
				user_nidlongstr, action_nidlongstr, other_user_nidlongstr, annies.toString());
		
		if(!valid) {
			return JSON.bad("(we_giveAGhostCredit) ACTION_SIG is invalid");
		}
		
		
		// Here the balance check uses the recipient, to_anne_nid, rather than the sender.
		Boolean hasbal = this.hasBalance(account_nid, other_user_nid, annies);
		
		if(!hasbal) {
			return JSON.bad("there is not that many annies in this account to credit");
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
			return JSON.bad("missing user_nid");
		}
		
		String user_nidlongstr = jo.get("user_nid").getAsString();
		Long our_nid = Conversions.getSignedLong(user_nidlongstr);
		
		if (jo.get("peer_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing peer_nid");
			return JSON.bad("missing peer_nid");
		}
		
		String other_user_nidlongstr = jo.get("peer_nid").getAsString();
		Long other_user_nid = Conversions.getSignedLong(other_user_nidlongstr);
	
		if (jo.get("account_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing account_nid");
			return JSON.bad("missing account_nid");
		}
		
		String account_nidlongstr = jo.get("account_nid").getAsString();
		Long account_nid = Conversions.getSignedLong(account_nidlongstr);
		
		if (jo.get("annies_offered") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing annies_offered");
			return JSON.bad("missing annies_offered");
		}
		Long annies_offered = jo.get("annies_offered").getAsLong();
		
		if (jo.get("target_annode_nid") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing target_annode_nid");
			return JSON.bad("missing target_annode_nid");
		}
		

		if (jo.get("GHOST_PAYMENT_AUTH_SIG") == null) {
			logger.warn("(MANUAL_w3_giveASquareUpSig) missing GHOST_PAYMENT_AUTH_SIG");
			return JSON.bad("missing GHOST_PAYMENT_AUTH_SIG");
		}
		
		String target_annode_nid = jo.get("target_annode_nid").getAsString();
		
		// Rejects the literal texts null and undefined, which the error treats as a client script
		// failing to set the field.
		if(target_annode_nid.equals("null") || target_annode_nid.equals("undefined")){
			return JSON.bad("js error in setting target_annode_nid.");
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
				
				return JSON.bad("FIX THIS DAMN CODE FOR PETE'S SAKE");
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
				
				return anne.ANNE.getGhostM().they_gave_us_a_manual_signed_square_up(null, payloadJO);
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

    /*
     * Keeps GHOSTNET square-up records and fast-offer rows for the node. autoSquareUp reads a
     * square-up response JSON. If this node holds the requesting nid's seed, it builds, signs and
     * broadcasts a child relon transaction. If not, it passes the same response to
     * normie_user_addAUTHSIG_toGhostLedger, which stores the auth signature as a pending ghost
     * transaction. Both paths report back by adding keys to that response object, not through the
     * return value. insertFastOffer and syncFastOffer write adffastoffer rows with INSERT IGNORE and
     * call insertSyncRecord only for rows actually inserted; the first lets the database assign fo_id,
     * the second copies it from a received row.
     */

    /* ___ (end) CHAIN REFS ___ */



    // Nodes without the requester's seed can't sign the TX; they record the auth sig in the ghost ledger instead.
    // Always returns false.
    public  boolean autoSquareUp(JsonObject response) throws SQLException {
        // The same parameters singleton answers both questions this method needs: whether a seed
        // is held for the requester, and, if so, the seed itself.
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();


        // requesting_nid is checked before anything else because it alone picks the path; without
        // it neither the ledger write nor the transaction happens.
        if (response.get("requesting_nid") == null) {
            logger.warn("(autoSquareUp) missing requesting_nid");
            return false;
        }
        String requesting_nidlongstr = response.get("requesting_nid").getAsString();
        // The seed check takes the nid as the raw string from the response, while getSeed below
        // takes the parsed Long of the same value.
        Boolean we_can_sign = npab.annodeHasSeed(requesting_nidlongstr);
        if (!we_can_sign) {
            logger.info("(autoSquareUp) we can't build TX (no seed) add to ghost ledger for normie mode");
            // The ledger helper may return without writing if a field is missing; either way the
            // caller gets false, so it must look for pending_ghost_txid on the response to learn
            // whether an entry was stored.
            normie_user_addAUTHSIG_toGhostLedger(response);
            return false;
        }


        // Give them $Annies , broadcast the tx.


        if (response.get("GHOST_PAYMENT_AUTH_SIG") == null) {
            logger.warn("(autoSquareUp) missing GHOST_PAYMENT_AUTH_SIG");
            return false;
        }
        // These three fields are validated only on the signing path; the ledger path repeats its
        // own checks, so a response can pass one path and fail the other.
        String AUTH_SIG = response.get("GHOST_PAYMENT_AUTH_SIG").getAsString();

        if (response.get("account_nid") == null) {
            logger.warn("(autoSquareUp) missing account_nid");
            return false;
        }
        String account_nid_longstr = response.get("account_nid").getAsString();
        // The credited account is parsed to a signed Long because the transaction builder takes
        // nids as Long.
        Long account_nid = Conversions.getSignedLong(account_nid_longstr);

        if (response.get("annies_requested") == null) {
            logger.warn("(autoSquareUp) missing annies_requested");
            return false;
        }
        // getAsLong throws on a non-numeric value rather than returning false, so a malformed
        // amount escapes as an exception instead of a warning.
        Long annies_requested = response.get("annies_requested").getAsLong();

        // The message field joins the amount and signature with "::", so 500 annies and signature
        // "ab12" travel as "500::ab12" in the relon.
        ANNODE_TRANSACTIONS at = new ANNODE_TRANSACTIONS();
        // The sender is the requester itself, so the requester's own wallet funds the payment and
        // its seed signs it.
        Long sending_nid = Conversions.getSignedLong(requesting_nidlongstr);
        WalletAcct activeWa = new WalletAcct(sending_nid);



        // Runs without user interaction, so it uses the fixed square-up fee.
         JsonObject result = at.buildSignAndSendStandardChildRelon(
                npab.getSeed(sending_nid),
                activeWa,
                account_nid,
                Byte.valueOf((byte) 7),
                NID_SQUARE_UP_GHOST,
                Byte.valueOf((byte) 8),
                annies_requested+"::"+AUTH_SIG,
                null,
                GhostTab.SQUARE_UP_CHAIN_TX_FEE
        );



        // Success is judged only by the absence of an "error" key. The whole result is then
        // attached under "transaction", which is how the caller sees the broadcast despite the
        // false return.
        if (result.get("error") == null) {
            logger.info("(autoSquareUp) transaction broadcast!");
            System.out.println(result);
            response.add("transaction",result);

        } else {
            // A failed build is logged and printed but not thrown, and no "transaction" key is
            // added, so the response looks the same as when nothing was attempted.
            String error = JSON.getAsString(result.get("error"));
            logger.info("(autoSquareUp) problem with TX {}" , error);
            CDEBUG.printf2(CDEBUG.RED, "problem with TX." , CDEBUG.CYAN, error);
        }



         return false;


    }


    /**
     * Records a square-up that this node cannot sign. It needs six fields: GHOST_PAYMENT_AUTH_SIG,
     * account_nid, annies_requested, signing_nid, requesting_nid and ghost_txid. If any is absent
     * it returns silently, and only the signature case logs a warning. The absence of
     * pending_ghost_txid afterward is then the caller's only sign that nothing was stored.
     */
    private void normie_user_addAUTHSIG_toGhostLedger(JsonObject response) throws SQLException {


        if (response.get("GHOST_PAYMENT_AUTH_SIG") == null) {
            logger.warn("(normie_user_addAUTHSIG_toGhostLedger) GHOST_PAYMENT_AUTH_SIG missing!");
            return;
        }
        // The signature arrives as a hex string and is kept as text until the byte conversion just
        // before the insert.
        String AUTH_SIG = response.get("GHOST_PAYMENT_AUTH_SIG").getAsString();

        if (response.get("account_nid") == null) {
            return;
        }
        String account_nid_longstr = response.get("account_nid").getAsString();
        Long account_nid = Conversions.getSignedLong(account_nid_longstr);

        if (response.get("annies_requested") == null) {
            return;
        }
        Long annies_requested = response.get("annies_requested").getAsLong();


        if (response.get("signing_nid") == null) {
            return;
        }
        String signing_nid_longstr = response.get("signing_nid").getAsString();
        // signing_nid is read separately from requesting_nid, so the stored entry can name a
        // signer other than the requester.
        Long signing_nid = Conversions.getSignedLong(signing_nid_longstr);


        if (response.get("requesting_nid") == null) {
            return;
        }
        String requesting_nid_longstr = response.get("requesting_nid").getAsString();

        // All nids are parsed with getSignedLong so they fit the Long parameters of the ghost
        // insert.
        Long requesting_nid = Conversions.getSignedLong(requesting_nid_longstr);

        if (response.get("ghost_txid") == null) {
            return;
        }
        String ghost_txid_longstr = response.get("ghost_txid").getAsString();
        // The ghost txid is taken from the response, not drawn here, so the entry is stored under
        // whatever id the response carries.
        Long ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);

        // Hex is decoded to raw bytes so the signature is stored in binary form rather than as
        // text.
        byte[] sigBytes = Conversions.hexToBytes(AUTH_SIG);

      // The height stored is this node's height when the entry is recorded, not any height from
      // the request. An SQLException from the insert propagates and skips the step below.
      __insertGhostTx___(
              ghost_txid,
              account_nid,
              signing_nid,
              NID_SQUARE_UP_GHOST_REQUEST,
              requesting_nid,
              annies_requested,
              ANNE.getHeight(),
              sigBytes,
              null,
              null,
              true);

        // The original string form is echoed back rather than the parsed Long, so the caller
        // matches on the same text it sent.
        response.addProperty("pending_ghost_txid",ghost_txid_longstr);


    }




    /*
    Ghost nid for a pair of users: "99999" followed by up to the first 13 digits
    of their emulated nid.
     */

    public static Long __get_emulated_ghost_nid(Long user_nid1,Long user_nid2) {
        // The pair's base nid comes from GhostTab, and this method only reshapes it into the ghost
        // form.
        Long baseNid = GhostTab.__get_emulated_nid(user_nid1, user_nid2);
        // Rendering unsigned keeps the digit prefix the same for base values that are negative as
        // signed longs.
        String baseStr = Conversions.getUnsignedString(baseNid);
        // At most 5 + 13 = 18 digits, always below the 19-digit Long limit, so parseLong cannot
        // overflow. For example, base "12345678901234567890" becomes "999991234567890123", and a
        // short base "42" is kept whole as 9999942.
        String resultStr = "99999" + baseStr.substring(0, Math.min(baseStr.length(), 13));
        return Long.parseLong(resultStr);
    }



    public static Long ____GEN_RANDOM_GHOST_TXID____(){
        // A new SecureRandom on each call draws ids from a strong source instead of a shared
        // seeded generator.
        Random random = new SecureRandom();
        return Math.abs(random.nextLong());
    }

    /**
     * Rebuilt from the property service on every call, so property changes show up in the next
     * response. The declared type is JsonElement, but the value is always this JsonObject.
     */
    public static JsonElement getGHOSTNET_config_JO (){

        PropertyService ps = ANNE.getPropertyService();
        JsonObject ghostnetProps = new JsonObject();
        ghostnetProps.addProperty("discovery_home_fee_annies", ps.getInt(Props.DISCOVERY_HOME_FEE_ANNIES));
        ghostnetProps.addProperty("annies_negative_allowable", ps.getInt(Props.ANNIES_NEGATIVE_ALLOWABLE));
        ghostnetProps.addProperty("ledger_sync_acct_outbound_ok", ps.getBoolean(Props.GHOSTNET_LEDGER_SYNC_ACCT_OUTBOUND_OK));
        ghostnetProps.addProperty("homeuser_uploads_ok", ps.getBoolean(Props.HOMEUSER_GHOST_UPLOADS_OK));
        ghostnetProps.addProperty("upload_public_booty_ok", ps.getBoolean(Props.GHOSTNET_BOOTY_UPLOAD_PUBLIC));
        ghostnetProps.addProperty("force_self_cache", ps.getBoolean(Props.GHOSTNET_BOOTY_FORCE_SELF_CACHE));
        ghostnetProps.addProperty("ant_force_thresh", ps.getInt(Props.GHOSTNET_ANT_FORCE_THRESH));

        // The three tool flags are probed at call time through EmbedYtDlp, not read from
        // properties.
        ghostnetProps.addProperty("canRip", EmbedYtDlp.canRip());
        ghostnetProps.addProperty("HAS_FFMPEG", EmbedYtDlp.hasFFMPEG());
        ghostnetProps.addProperty("HAS_YTDLP", EmbedYtDlp.hasYTDLP());

        return ghostnetProps;



    }

    // ================================================================
    // FAST OFFER OPERATIONS
    // ================================================================

    public int insertFastOffer(JsonObject offer) throws SQLException {
        // INSERT IGNORE: if a duplicate exists, this silently ignores the insert
        String sql = "INSERT IGNORE INTO adffastoffer " +
                "(fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, " +
                "fo_annode_nid_to_com_with, fo_pubkey, fo_requested_at_height, " +
                "fo_height_last_status, fo_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS is requested because the database, not the caller, chooses fo_id
        // here, and the new id must be read back for the sync log.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            // idx is the 1-based JDBC placeholder position, so each set call must follow the
            // column order of the SQL exactly; sixteen placeholders are filled below.
            int idx = 1;
            Object[] values = new Object[16];
            int valuesIdx = 0;

            System.out.println("=== INSERT DEBUG ===");
            System.out.println("Full JSON being inserted: " + offer.toString());
            System.out.println("SQL Query: " + sql);

            StringBuilder paramLog = new StringBuilder("Parameters:\n");

            // Required fields are read with offer.get, so a missing key yields null and a
            // NullPointerException before executeUpdate runs, and no row is written.
            pstmt.setString(idx++, offer.get("fo_adid").getAsString());
            values[valuesIdx++] = offer.get("fo_adid").getAsString();
            paramLog.append("  fo_adid: ").append(offer.get("fo_adid").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_ticker").getAsString());
            values[valuesIdx++] = offer.get("fo_ticker").getAsString();
            paramLog.append("  fo_ticker: ").append(offer.get("fo_ticker").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_altaddr").getAsString());
            values[valuesIdx++] = offer.get("fo_altaddr").getAsString();
            paramLog.append("  fo_altaddr: ").append(offer.get("fo_altaddr").getAsString()).append("\n");

            // Quote and amount fields are bound as BigDecimal, so decimal values reach the
            // database without passing through a floating-point type.
            pstmt.setBigDecimal(idx++, offer.get("fo_altquote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altquote").getAsBigDecimal();
            paramLog.append("  fo_altquote: ").append(offer.get("fo_altquote").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altamount").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altamount").getAsBigDecimal();
            paramLog.append("  fo_altamount: ").append(offer.get("fo_altamount").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_annequote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_annequote").getAsBigDecimal();
            paramLog.append("  fo_annequote: ").append(offer.get("fo_annequote").getAsBigDecimal()).append("\n");

            pstmt.setLong(idx++, offer.get("fo_anniesamount").getAsLong());
            values[valuesIdx++] = offer.get("fo_anniesamount").getAsLong();
            paramLog.append("  fo_anniesamount: ").append(offer.get("fo_anniesamount").getAsLong()).append("\n");

            pstmt.setString(idx++, offer.get("fo_take_nid_to_credit").getAsString());
            values[valuesIdx++] = offer.get("fo_take_nid_to_credit").getAsString();
            paramLog.append("  fo_take_nid_to_credit: ").append(offer.get("fo_take_nid_to_credit").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_annode_nid_to_com_with").getAsString());
            values[valuesIdx++] = offer.get("fo_annode_nid_to_com_with").getAsString();
            paramLog.append("  fo_annode_nid_to_com_with: ").append(offer.get("fo_annode_nid_to_com_with").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_pubkey").getAsString());
            values[valuesIdx++] = offer.get("fo_pubkey").getAsString();
            paramLog.append("  fo_pubkey: ").append(offer.get("fo_pubkey").getAsString()).append("\n");

            // Heights are bound as int, unlike the annies amount above, which is bound as long.
            pstmt.setInt(idx++, offer.get("fo_requested_at_height").getAsInt());
            values[valuesIdx++] = offer.get("fo_requested_at_height").getAsInt();
            paramLog.append("  fo_requested_at_height: ").append(offer.get("fo_requested_at_height").getAsInt()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_height_last_status").getAsInt());
            values[valuesIdx++] = offer.get("fo_height_last_status").getAsInt();
            paramLog.append("  fo_height_last_status: ").append(offer.get("fo_height_last_status").getAsInt()).append("\n");

            pstmt.setString(idx++, offer.get("fo_status").getAsString());
            values[valuesIdx++] = offer.get("fo_status").getAsString();
            paramLog.append("  fo_status: ").append(offer.get("fo_status").getAsString()).append("\n");

            // An absent key and an explicit JSON null both become SQL NULL for this optional nid.
            if (offer.has("fo_midmanne_nid") && !offer.get("fo_midmanne_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_midmanne_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_midmanne_nid").getAsString();
                paramLog.append("  fo_midmanne_nid: ").append(offer.get("fo_midmanne_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_midmanne_nid: NULL\n");
            }

            // A missing commission defaults to 0 basis points. This check tests only presence, so
            // an explicit JSON null reaches getAsInt instead of the default.
            int mmCommish = offer.has("fo_mm_commish_rate_bps") ? offer.get("fo_mm_commish_rate_bps").getAsInt() : 0;
            pstmt.setInt(idx++, mmCommish);
            values[valuesIdx++] = mmCommish;
            paramLog.append("  fo_mm_commish_rate_bps: ").append(mmCommish).append("\n");

            // fo_for_project_nid - optional
            if (offer.has("fo_for_project_nid") && !offer.get("fo_for_project_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_for_project_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_for_project_nid").getAsString();
                paramLog.append("  fo_for_project_nid: ").append(offer.get("fo_for_project_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_for_project_nid: NULL\n");
            }

            // The whole parameter list is printed before executing, so a failed insert still
            // leaves the bound values in the output.
            System.out.println(paramLog.toString());

            // Execute insert (will be ignored if duplicate exists due to IGNORE)
            int rowsAffected = pstmt.executeUpdate();

            System.out.println("Rows affected: " + rowsAffected);

            if (rowsAffected > 0) {
                ResultSet rs = pstmt.getGeneratedKeys();
                // Generated keys are read only when a row was really inserted; an ignored
                // duplicate has no key to return.
                if (rs.next()) {
                    int fo_id = rs.getInt(1);
                    System.out.println("Generated ID: " + fo_id);

                    // Record the insert in the sync log
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    // The sync record uses the table name, the new fo_id and a millisecond
                    // timestamp, and is written only for real inserts, so a duplicate leaves no
                    // sync entry.
                    insertSyncRecord("adffastoffer", fo_id, 1, now);

                    return fo_id;
                } else {
                    System.out.println("No generated keys returned - table may not have auto-increment");
                }
            } else {
                System.out.println("INSERT IGNORE - No rows inserted (likely duplicate key)");
            }

            // -1 covers both an ignored duplicate and an insert with no returned key, so callers
            // cannot tell the two apart from the result.
            return -1;
        }
    }

    /**
     * Sync version of insertFastOffer: inserts with the explicit fo_id from the
     * serialized row, using INSERT IGNORE so duplicates are skipped.
     */
    public int syncFastOffer(JsonObject offer) throws SQLException {
        // INSERT IGNORE with explicit fo_id from the serialized row
        String sql = "INSERT IGNORE INTO adffastoffer " +
                "(fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, " +
                "fo_annode_nid_to_com_with, fo_pubkey, fo_requested_at_height, " +
                "fo_height_last_status, fo_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // No generated keys are requested because fo_id is supplied by the caller.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Seventeen placeholders: fo_id first, then the same sixteen columns in the same order
            // as insertFastOffer.
            int idx = 1;
            Object[] values = new Object[17];
            int valuesIdx = 0;

            System.out.println("=== SYNC INSERT DEBUG ===");
            System.out.println("Full JSON being inserted: " + offer.toString());
            System.out.println("SQL Query: " + sql);

            StringBuilder paramLog = new StringBuilder("Parameters:\n");

            // fo_id - taken explicitly from the serialized row
            int fo_id = offer.get("fo_id").getAsInt();
            // Reusing the sender's id means a later sync of the same row hits the duplicate key
            // and is skipped rather than stored twice.
            pstmt.setInt(idx++, fo_id);
            values[valuesIdx++] = fo_id;
            paramLog.append("  fo_id: ").append(fo_id).append("\n");

            // As in insertFastOffer, a missing required key throws before the insert, so a partial
            // row is never written.
            pstmt.setString(idx++, offer.get("fo_adid").getAsString());
            values[valuesIdx++] = offer.get("fo_adid").getAsString();
            paramLog.append("  fo_adid: ").append(offer.get("fo_adid").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_ticker").getAsString());
            values[valuesIdx++] = offer.get("fo_ticker").getAsString();
            paramLog.append("  fo_ticker: ").append(offer.get("fo_ticker").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_altaddr").getAsString());
            values[valuesIdx++] = offer.get("fo_altaddr").getAsString();
            paramLog.append("  fo_altaddr: ").append(offer.get("fo_altaddr").getAsString()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altquote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altquote").getAsBigDecimal();
            paramLog.append("  fo_altquote: ").append(offer.get("fo_altquote").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altamount").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altamount").getAsBigDecimal();
            paramLog.append("  fo_altamount: ").append(offer.get("fo_altamount").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_annequote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_annequote").getAsBigDecimal();
            paramLog.append("  fo_annequote: ").append(offer.get("fo_annequote").getAsBigDecimal()).append("\n");

            pstmt.setLong(idx++, offer.get("fo_anniesamount").getAsLong());
            values[valuesIdx++] = offer.get("fo_anniesamount").getAsLong();
            paramLog.append("  fo_anniesamount: ").append(offer.get("fo_anniesamount").getAsLong()).append("\n");

            pstmt.setString(idx++, offer.get("fo_take_nid_to_credit").getAsString());
            values[valuesIdx++] = offer.get("fo_take_nid_to_credit").getAsString();
            paramLog.append("  fo_take_nid_to_credit: ").append(offer.get("fo_take_nid_to_credit").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_annode_nid_to_com_with").getAsString());
            values[valuesIdx++] = offer.get("fo_annode_nid_to_com_with").getAsString();
            paramLog.append("  fo_annode_nid_to_com_with: ").append(offer.get("fo_annode_nid_to_com_with").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_pubkey").getAsString());
            values[valuesIdx++] = offer.get("fo_pubkey").getAsString();
            paramLog.append("  fo_pubkey: ").append(offer.get("fo_pubkey").getAsString()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_requested_at_height").getAsInt());
            values[valuesIdx++] = offer.get("fo_requested_at_height").getAsInt();
            paramLog.append("  fo_requested_at_height: ").append(offer.get("fo_requested_at_height").getAsInt()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_height_last_status").getAsInt());
            values[valuesIdx++] = offer.get("fo_height_last_status").getAsInt();
            paramLog.append("  fo_height_last_status: ").append(offer.get("fo_height_last_status").getAsInt()).append("\n");

            pstmt.setString(idx++, offer.get("fo_status").getAsString());
            values[valuesIdx++] = offer.get("fo_status").getAsString();
            paramLog.append("  fo_status: ").append(offer.get("fo_status").getAsString()).append("\n");

            // Optional nids follow the same rule as insertFastOffer: absent or JSON null is bound
            // as SQL NULL.
            if (offer.has("fo_midmanne_nid") && !offer.get("fo_midmanne_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_midmanne_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_midmanne_nid").getAsString();
                paramLog.append("  fo_midmanne_nid: ").append(offer.get("fo_midmanne_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_midmanne_nid: NULL\n");
            }

            // Same default as insertFastOffer: a missing key gives 0, while an explicit JSON null
            // reaches getAsInt.
            int mmCommish = offer.has("fo_mm_commish_rate_bps") ? offer.get("fo_mm_commish_rate_bps").getAsInt() : 0;
            pstmt.setInt(idx++, mmCommish);
            values[valuesIdx++] = mmCommish;
            paramLog.append("  fo_mm_commish_rate_bps: ").append(mmCommish).append("\n");

            // fo_for_project_nid - optional
            if (offer.has("fo_for_project_nid") && !offer.get("fo_for_project_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_for_project_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_for_project_nid").getAsString();
                paramLog.append("  fo_for_project_nid: ").append(offer.get("fo_for_project_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_for_project_nid: NULL\n");
            }

            System.out.println(paramLog.toString());

            // Execute insert (will be ignored if duplicate fo_id or fo_adid exists)
            int rowsAffected = pstmt.executeUpdate();

            System.out.println("Rows affected: " + rowsAffected);

            // A row received by sync is also entered in this node's own sync log, under the same
            // fo_id it arrived with.
            if (rowsAffected > 0) {
                System.out.println("Sync inserted with ID: " + fo_id);

                // Record the insert in the sync log
                long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                insertSyncRecord("adffastoffer", fo_id, 1, now);

                return fo_id;
            } else {
                System.out.println("INSERT IGNORE - No rows inserted (likely duplicate key on fo_id or fo_adid)");
                // Unlike insertFastOffer, -1 here can only mean the insert was ignored, since the
                // id never depends on generated keys.
                return -1;
            }
        }
    }

    /*
     * Reads and writes swap-offer rows in the adffastoffer table and midmanne rows in adfswapmidmanne,
     * turning result rows into Gson JsonObjects for callers. Every method opens its own connection
     * through getConnection and closes it before returning, so calls share no state beyond the logger.
     * Each write to adffastoffer is followed by insertSyncRecord with the table name, the row id, the
     * code 2 and the current time from Peers.timeService, so changes made here are recorded for sync.
     * Reads that find nothing return null, an empty array or zero rather than throwing. Only the
     * transactional status methods report a missing row, by throwing SQLException.
     */

    
    /**
     * Returns the first matching row mapped through mapResultSetToMidmanne, or null when no row
     * has that id; SQL errors propagate to the caller.
     */
    public JsonObject getMidmanneById(int midmanneId) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, midmanneId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }
    
    /**
     * Maps a sales total to a commission rate in basis points by checking thresholds from the
     * highest down, so the first bound reached wins. Totals under 5,000,000, including zero and
     * negatives, keep the base of 300. Example: 750,000,000 is below 1,000,000,000 but at least
     * 500,000,000, giving 1000. Each bound is inclusive, so exactly 5,000,000 yields 350.
     */
    private int calculateCommishTierBPS(long sales) {
        int commish = 300;

        if (sales >= 10000000000L) {
            commish = 1700;
        } else if (sales >= 5000000000L) {
            commish = 1400;
        } else if (sales >= 1000000000L) {
            commish = 1200;
        } else if (sales >= 500000000L) {
            commish = 1000;
        } else if (sales >= 300000000L) {
            commish = 800;
        } else if (sales >= 200000000L) {
            commish = 650;
        } else if (sales >= 100000000L) {
            commish = 550;
        } else if (sales >= 50000000L) {
            commish = 475;
        } else if (sales >= 10000000L) {
            commish = 400;
        } else if (sales >= 5000000L) {
            commish = 350;
        }
        
        logger.info("calculating Commish Tier for new sales total: {} commish: {}", sales, commish);
        return commish;
    }

    /**
     * Turns a basis-point rate back into a tier from 0 to 10 using the same bounds as
     * calculateCommishTierBPS, so the two must change together. A rate between bounds falls to the
     * lower tier: 1100 gives 7, and anything under 350, including the base rate 300, gives 0.
     */
    private int getTierByCommish(long commish) {
        if (commish >= 1700) return 10;
        if (commish >= 1400) return 9;
        if (commish >= 1200) return 8;
        if (commish >= 1000) return 7;
        if (commish >= 800) return 6;
        if (commish >= 650) return 5;
        if (commish >= 550) return 4;
        if (commish >= 475) return 3;
        if (commish >= 400) return 2;
        if (commish >= 350) return 1;
        return 0;
    }

    /**
     * Looks up a single offer by its id; null means there is no such row.
     */
    public JsonObject getFastOfferByFoId(int foId) throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, foId);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
                return mapResultSetToFastOffer(rs);
            }
            return null;
        }
    }

    /**
     * Collects every offer credited to the given take nid, newest id first; an unknown nid yields
     * an empty array, never null.
     */
    public JsonArray getFastOffersByTakeNid(String takeNid) throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_take_nid_to_credit = ? ORDER BY fo_id DESC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, takeNid);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                JsonObject jo = mapResultSetToFastOffer(rs);
                result.add(jo);
            }
        }
        return result;
    }

    
    /**
     * Lists offers still waiting for funds, ordered by the height of their last status change so
     * that the longest-waiting come first.
     */
    public JsonArray getPendings() throws SQLException {
        String sql = "SELECT * FROM adffastoffer WHERE fo_status = 'awaiting_funds' ORDER BY fo_height_last_status ASC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
                JsonObject jo = mapResultSetToFastOffer(rs);
                result.add(jo);
            }
        }
        return result;
    }
    
    
    public int countFastOffersByTakeNidAndStatus(String takeNid, String status) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_take_nid_to_credit = ? AND fo_status = ?";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, takeNid);
            pstmt.setString(2, status);
            
            ResultSet rs = pstmt.executeQuery();
            // COUNT(*) always returns one row, so the zero fallback only guards against an empty
            // result set.
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        }
    }

    
    /**
     * Reports whether another offer has already claimed this alt-chain txid. Rows still in
     * awaiting_funds don't count, and excludeFoId keeps the offer being checked from matching
     * itself, so submitting the same txid again for the same offer returns false.
     */
    public boolean altTXID_already_used(String txidAlt, int excludeFoId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_txid_alt = ? AND fo_status != 'awaiting_funds' AND fo_id != ?";
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAlt);
            pstmt.setInt(2, excludeFoId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        }
    }

    /**
     * Sets the anne txid, status and height in one statement, then records the change for sync.
     * The updated row count isn't checked, so an unknown foId still gets a sync record, and that
     * insert runs after the update's connection has closed.
     */
    public void updateFastOffer(int foId, String txidAnne, String status, int height) throws SQLException {
        String sql = "UPDATE adffastoffer SET fo_txid_anne = ?,  fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAnne);
            pstmt.setString(2, status);
            pstmt.setInt(3, height);
            pstmt.setInt(4, foId);
            
            pstmt.executeUpdate();
        }
        
        long now = Peers.timeService.getMillisElaspsedSinceEpoch();
        insertSyncRecord("adffastoffer", foId, 2, now);
    }

    /**
     * Works like updateFastOffer, but writes fo_txid_alt and leaves fo_txid_anne as it was.
     */
    public void updateFastOffer_altID_only(int foId, String txidAlt, String status, int height) throws SQLException {
        String sql = "UPDATE adffastoffer SET fo_txid_alt = ?,  fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, txidAlt);
            pstmt.setString(2, status);
            pstmt.setInt(3, height);
            pstmt.setInt(4, foId);
            
            pstmt.executeUpdate();
        }
        
        long now = Peers.timeService.getMillisElaspsedSinceEpoch();
        insertSyncRecord("adffastoffer", foId, 2, now);
    }

    /**
     * Changes only status and height inside an explicit transaction, handling resources by hand so
     * the connection can be rolled back and then restored.
     */
    public void updateFastOfferStatus(int foId, String status, int height) throws SQLException {
        logger.info("updating fastOfferStatus for foId {} status {} height {}", foId, status, height);
        String sql = "UPDATE adffastoffer SET fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            // With auto-commit off, the update stays uncommitted until commit, which lets the
            // zero-row case below undo it.
            conn.setAutoCommit(false);
            
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, status);
            pstmt.setInt(2, height);
            pstmt.setInt(3, foId);
            
            int updatedRows = pstmt.executeUpdate();
            logger.info("Updated {} row(s) for foId {}", updatedRows, foId);
            
            // Zero rows means foId doesn't exist. The throw lands in the catch below, which rolls
            // back again, logs and rethrows, so callers always get SQLException for a missing
            // offer.
            if (updatedRows == 0) {
                logger.warn("No rows updated for foId {} - record may not exist", foId);
                conn.rollback();
                throw new SQLException("No record found with foId: " + foId);
            }
            
            // insertSyncRecord runs before commit, so if it throws SQLException the catch rolls
            // back the uncommitted status update as well.
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adffastoffer", foId, 2, now);
            
            conn.commit();
            logger.info("Successfully updated fastOfferStatus for foId {}", foId);
            
        } catch (SQLException e) {
            logger.error("SQL Error updating fastOfferStatus for foId {}: {}", foId, e.getMessage(), e);
            if (conn != null) {
                try {
                    conn.rollback();
                    logger.info("Transaction rolled back for foId {}", foId);
                } catch (SQLException rollbackEx) {
                    logger.error("Error rolling back transaction: {}", rollbackEx.getMessage(), rollbackEx);
                }
            }
            throw e;
        } finally {
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) { 
                    logger.error("Error closing PreparedStatement: {}", e.getMessage()); 
                }
            }
            // Auto-commit is switched back on before close so the connection ends in the JDBC
            // default mode.
            if (conn != null) {
                try { 
                    conn.setAutoCommit(true); 
                    conn.close(); 
                } catch (SQLException e) { 
                    logger.error("Error closing Connection: {}", e.getMessage()); 
                }
            }
        }
    }

    /**
     * Marks an offer complete, writing both txids and the anne height, with the same transaction,
     * rollback and cleanup pattern as updateFastOfferStatus.
     */
    public void updateFastOfferComplete(int foId, String txidAlt, String txidAnne, int anne_height) throws SQLException {
        logger.info("updating fastOfferComplete for foId {} txidAlt {} txidAnne {}", foId, txidAlt, txidAnne);
        String sql = "UPDATE adffastoffer SET fo_txid_alt = ?, fo_txid_anne = ?, fo_status = ?, fo_height_last_status = ? WHERE fo_id = ?";
        
        Connection conn = null;
        PreparedStatement pstmt = null;
        
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, txidAlt);
            pstmt.setString(2, txidAnne);
            // The status is always the literal complete here; the caller does not supply it.
            pstmt.setString(3, "complete");
            pstmt.setInt(4, anne_height);
            pstmt.setInt(5, foId);
            
            int updatedRows = pstmt.executeUpdate();
            logger.info("Updated {} row(s) for foId {}", updatedRows, foId);
            
            if (updatedRows == 0) {
                logger.warn("No rows updated for foId {} - record may not exist", foId);
                conn.rollback();
                throw new SQLException("No record found with foId: " + foId);
            }
            
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adffastoffer", foId, 2, now);
            
            conn.commit();
            logger.info("Successfully updated fastOfferComplete for foId {}", foId);
            
        } catch (SQLException e) {
            logger.error("SQL Error updating fastOfferComplete for foId {}: {}", foId, e.getMessage(), e);
            if (conn != null) {
                try {
                    conn.rollback();
                    logger.info("Transaction rolled back for foId {}", foId);
                } catch (SQLException rollbackEx) {
                    logger.error("Error rolling back transaction: {}", rollbackEx.getMessage(), rollbackEx);
                }
            }
            throw e;
        } finally {
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) { 
                    logger.error("Error closing PreparedStatement: {}", e.getMessage()); 
                }
            }
            if (conn != null) {
                try { 
                    conn.setAutoCommit(true); 
                    conn.close(); 
                } catch (SQLException e) { 
                    logger.error("Error closing Connection: {}", e.getMessage()); 
                }
            }
        }
    }

    /**
     * Applies a partial update from a JSON object. Each column in validColumns that is present and
     * not JSON null gets set, and all other columns keep their values. Returns true when a row
     * changed and false when fo_id matched nothing.
     */
    public boolean updateFastOfferByJo(JsonObject payload) throws SQLException {
        // fo_id picks the row and is required. It is never updated itself because it is not in
        // validColumns.
        if (payload.get("fo_id") == null) {
             logger.warn("no fo_id in record, can't update");
             throw new SQLException("fo_id is required for update");
        }
        int foId = payload.get("fo_id").getAsInt();
        logger.info("trying to sycn update updateFastOfferByJo for foId {}", foId);

        StringBuilder sql = new StringBuilder("UPDATE adffastoffer SET ");
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;

        // Only these fixed names are ever joined into the SQL text. Payload keys outside the list
        // are ignored, and values always go through placeholders.
        String[] validColumns = {
            "fo_adid", "fo_ticker", "fo_altaddr", "fo_altquote", "fo_altamount",
            "fo_annequote", "fo_anniesamount", "fo_take_nid_to_credit", 
            "fo_annode_nid_to_com_with", "fo_pubkey", "fo_txid_alt", "fo_txid_anne",
            "fo_requested_at_height", "fo_status", "fo_height_last_status", 
            "fo_midmanne_nid", "fo_mm_commish_rate_bps", "fo_for_project_nid"
        };

        // Builds col = ? pairs in list order and adds params in the same order so placeholder
        // indices line up. Example: a payload with fo_status and fo_txid_alt yields SET
        // fo_txid_alt = ?, fo_status = ?, because fo_txid_alt comes first in the list.
        for (String col : validColumns) {
            if (payload.has(col) && !payload.get(col).isJsonNull()) {
                if (hasFields) sql.append(", ");
                sql.append(col).append(" = ?");
                params.add(payload.get(col));
                hasFields = true;
            }
        }

        // A payload carrying only fo_id, or only null values, would leave SET empty, so it is
        // rejected with SQLException.
        if (!hasFields) {
            logger.warn("no fields in the update");
            throw new SQLException("No fields to update");
        }

        sql.append(" WHERE fo_id = ?");
        // foId fills the WHERE placeholder and goes last. It is an Integer, so it takes the setInt
        // branch.
        params.add(foId);

        logger.info("ghost sync, did you get thsi far?");

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                int idx = i + 1;
                
                // Column values arrive as JsonElements. Strings bind as strings, every number as
                // BigDecimal so large amounts and fractional quotes keep their precision, and
                // booleans as booleans.
                if (param == null) {
                    pstmt.setNull(idx, java.sql.Types.NULL);
                } else if (param instanceof JsonElement) {
                    JsonElement elem = (JsonElement) param;
                    if (elem.isJsonPrimitive()) {
                        JsonPrimitive primitive = elem.getAsJsonPrimitive();
                        if (primitive.isString()) {
                            pstmt.setString(idx, primitive.getAsString());
                        } else if (primitive.isNumber()) {
                            pstmt.setBigDecimal(idx, primitive.getAsBigDecimal());
                        } else if (primitive.isBoolean()) {
                            pstmt.setBoolean(idx, primitive.getAsBoolean());
                        } else {
                            pstmt.setString(idx, primitive.getAsString());
                        }
                    } else {
                        // JSON objects and arrays have no column mapping and are written as SQL
                        // NULL.
                        pstmt.setNull(idx, java.sql.Types.NULL);
                    }
                } else if (param instanceof String) {
                    pstmt.setString(idx, (String) param);
                } else if (param instanceof Integer) {
                    pstmt.setInt(idx, (Integer) param);
                } else if (param instanceof Long) {
                    pstmt.setLong(idx, (Long) param);
                } else if (param instanceof Double) {
                    pstmt.setDouble(idx, (Double) param);
                } else if (param instanceof Float) {
                    pstmt.setFloat(idx, (Float) param);
                } else if (param instanceof Boolean) {
                    pstmt.setBoolean(idx, (Boolean) param);
                } else if (param instanceof BigDecimal) {
                    pstmt.setBigDecimal(idx, (BigDecimal) param);
                } else if (param instanceof Date) {
                    pstmt.setTimestamp(idx, new Timestamp(((Date) param).getTime()));
                } else {
                    pstmt.setString(idx, param.toString());
                }
            }
            
            int result = pstmt.executeUpdate();
            // A failure while recording sync is only logged. The update stays in place and the
            // method still returns true.
            if (result > 0) {
                try {
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    insertSyncRecord("adffastoffer", foId, 2, now);
                } catch (Exception e) {
                    logger.warn("err on insertSyncRecord in updateFastOfferByJo for adfastoffer foId {}", foId);
                }
            }
            return result > 0;
        }
    }

    /**
     * Returns one page of a user's offers plus paging metadata. A page below 1 becomes 1, and
     * pageSize is held between 1 and 100 with 20 as the default for values under 1, so a request
     * for 250 gets 100 rows.
     */
    public JsonObject getSwapsForUserWithPagination(String userNid, int page, int pageSize, Long lastFoId, Long keysetFoId) throws SQLException {
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 20;
        if (pageSize > 100) pageSize = 100;
        
        // Example: page 3 with pageSize 20 skips 40 rows.
        int offset = (page - 1) * pageSize;
        
        if (lastFoId == null)
            lastFoId = 0L;
        if (keysetFoId == null) 
            keysetFoId = 0L;
        
        // A positive keysetFoId takes precedence over lastFoId. When either is positive, the query
        // switches from OFFSET paging to a fo_id bound, below keysetFoId or above lastFoId, and
        // offset is not used.
        Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;
        String sql;
            
        if (whereFoId != null && whereFoId > 0) {
            sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                  "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, " +
                  "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, " +
                  "fo_status, fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, " +
                  "fo_for_project_nid " +
                  "FROM adffastoffer " +
                  "WHERE fo_take_nid_to_credit = ? AND fo_id " + (keysetFoId > 0 ? "<" : ">") + " ? " +
                  "ORDER BY fo_id DESC " +
                  "LIMIT ?";
        } else {
            sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                  "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, " +
                  "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, " +
                  "fo_status, fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, " +
                  "fo_for_project_nid " +
                  "FROM adffastoffer " +
                  "WHERE fo_take_nid_to_credit = ? " +
                  "ORDER BY fo_id DESC " +
                  "LIMIT ? OFFSET ?";
        }
        
        // The extra bound on the count depends on lastFoId alone, whatever keysetFoId holds.
        String countSql = "SELECT COUNT(*) as total FROM adffastoffer WHERE fo_take_nid_to_credit = ? " +
                         (lastFoId != null && lastFoId > 0 ? "AND fo_id > ? " : "");
        
        JsonObject result = new JsonObject();
        JsonArray data = new JsonArray();
        int totalCount = 0;
        
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            int paramIndex = 1;
            pstmt.setString(paramIndex++, userNid);
            
            // The parameter order must match whichever SQL text was chosen above. The keyset form
            // binds the bound and then the limit; the offset form binds the limit and then the
            // offset.
            if (whereFoId != null && whereFoId > 0) {
                pstmt.setLong(paramIndex++, whereFoId);
                pstmt.setInt(paramIndex++, pageSize);
            } else {
                pstmt.setInt(paramIndex++, pageSize);
                pstmt.setInt(paramIndex++, offset);
            }
            
            ResultSet rs = pstmt.executeQuery();
            
            // Each row is copied column by column. getInt and getLong turn SQL NULL into 0, while
            // getString and getBigDecimal return null, which addProperty stores as JSON null.
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("fo_id", rs.getInt("fo_id"));
                record.addProperty("fo_adid", rs.getString("fo_adid"));
                record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                record.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
                record.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
                record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                record.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
                record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                record.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
                record.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
                record.addProperty("fo_txid_alt", rs.getString("fo_txid_alt"));
                record.addProperty("fo_txid_anne", rs.getString("fo_txid_anne"));
                record.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
                record.addProperty("fo_status", rs.getString("fo_status"));
                record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                record.addProperty("fo_for_project_nid", rs.getString("fo_for_project_nid"));
                
                data.add(record);
            }
        }
        
        // The total comes from a second, separate connection and query.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(countSql)) {
            
            int paramIndex = 1;
            pstmt.setString(paramIndex++, userNid);
            
            if (lastFoId != null && lastFoId > 0) {
                pstmt.setLong(paramIndex++, lastFoId);
            }
            
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                totalCount = rs.getInt("total");
            }
        }
        
        // Example: 45 matching rows at pageSize 20 gives ceil(2.25) = 3 pages, so page 2 has a
        // next page and page 3 does not. Zero rows gives zero pages.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        
        result.add("all_swaps", data);
        result.addProperty("success", true);
        result.addProperty("status", "good");
        result.addProperty("page", page);
        result.addProperty("pageSize", pageSize);
        result.addProperty("totalCount", totalCount);
        result.addProperty("totalPages", totalPages);
        result.addProperty("hasNext", page < totalPages);
        result.addProperty("hasPrevious", page > 1);
        
        // Rows are ordered by fo_id descending, so lastFoIdInBatch is the smallest id on the page.
        // It is left out when the page is empty.
        if (data.size() > 0) {
            long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
            result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
        }
        
        return result;
    }

	/**
	 * Gets paginated fast swap offers for admin. Returns all swaps (admin
	 * context).
	 *
	 * @param page     Page number (1-based)
	 * @param pageSize Page size (default 20)
	 * @param lastFoId For incremental fetch
	 * @return JsonObject with paginated swaps data
	 * @throws SQLException on database error
	 */
	public JsonObject getAllSwapsWithPagination_admin(int page, int pageSize, Long lastFoId, Long keysetFoId)
			throws SQLException {

		// Validate pagination parameters
		if (page < 1)
			page = 1;
		if (pageSize < 1)
			pageSize = 20;
		if (pageSize > 100)
			pageSize = 100; // Cap at 100

		int offset = (page - 1) * pageSize;

		// Handle lastFoId for incremental fetching
		if (lastFoId == null)
			lastFoId = 0L;
		if (keysetFoId == null)
			keysetFoId = 0L;
		Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;
		String sql;
		if (whereFoId != null && whereFoId > 0) {
			sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
					+ "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, "
					+ "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, fo_status, "
					+ "fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid "
					+ "FROM adffastoffer "
					+ "WHERE fo_id > ? "
					+ "ORDER BY fo_id DESC "
					+ "LIMIT ?";
		} else {
			sql = "SELECT fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, "
					+ "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, fo_annode_nid_to_com_with, "
					+ "fo_pubkey, fo_txid_alt, fo_txid_anne, fo_requested_at_height, fo_status, "
					+ "fo_height_last_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid "
					+ "FROM adffastoffer "
					+ "ORDER BY fo_id DESC "
					+ "LIMIT ? OFFSET ?";
		}

		// Separate count query for totals
		String countSql = "SELECT COUNT(*) as total FROM adffastoffer";

		JsonObject result = new JsonObject();
		JsonArray data = new JsonArray();
		int totalCount = 0;

		// Get data with pagination
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

			int paramIndex = 1;
			if (whereFoId != null && whereFoId > 0) {
				pstmt.setLong(paramIndex++, whereFoId);
				pstmt.setInt(paramIndex++, pageSize);
			} else {
				pstmt.setInt(paramIndex++, pageSize);
				pstmt.setInt(paramIndex++, offset);
			}

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				JsonObject record = new JsonObject();
				record.addProperty("fo_id", rs.getInt("fo_id"));
				record.addProperty("fo_adid", rs.getString("fo_adid"));
				record.addProperty("fo_ticker", rs.getString("fo_ticker"));
				record.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
				record.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
				record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
				record.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
				record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
				record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
				record.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
				record.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
				record.addProperty("fo_txid_alt", rs.getString("fo_txid_alt"));
				record.addProperty("fo_txid_anne", rs.getString("fo_txid_anne"));
				record.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
				record.addProperty("fo_status", rs.getString("fo_status"));
				record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
				record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
				record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
				record.addProperty("fo_for_project_nid", rs.getString("fo_for_project_nid"));

				data.add(record);
			}
		}

		// Get total count
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(countSql)) {

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				totalCount = rs.getInt("total");
			}
		}

		// Calculate pagination metadata
		int totalPages = (int) Math.ceil((double) totalCount / pageSize);

		result.add("all_swaps", data);
		result.addProperty("success", true);
		result.addProperty("status", "good");
		result.addProperty("page", page);
		result.addProperty("pageSize", pageSize);
		result.addProperty("totalCount", totalCount);
		result.addProperty("totalPages", totalPages);
		result.addProperty("hasNext", page < totalPages);
		result.addProperty("hasPrevious", page > 1);

		// Include lastFoId for incremental fetch
		if (data.size() > 0) {
			long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
			result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
		}

		return result;
	}

	/**
	 * Gets paginated fast swap offers for a specific user using UNION-based query
	 * with three separate enumerated paths.
	 *
	 * @param userNid  User's NID
	 * @param page     Page number (1-based)
	 * @param pageSize Page size (default 20)
	 * @param lastFoId For incremental fetch
	 * @return JsonObject with paginated swaps data and user role information
	 * @throws SQLException on database error
	 */
	public JsonObject getAllSwapsForUserUnionWithPagination(String userNid, int page, int pageSize, Long lastFoId,
			Long keysetFoId) throws SQLException {

		// Validate pagination parameters
		if (page < 1)
			page = 1;
		if (pageSize < 1)
			pageSize = 20;
		if (pageSize > 100)
			pageSize = 100; // Cap at 100

		int offset = (page - 1) * pageSize;

		// Handle lastFoId for incremental fetching
		if (lastFoId == null)
			lastFoId = 0L;
		if (keysetFoId == null)
			keysetFoId = 0L;
		Long whereFoId = (keysetFoId != null && keysetFoId > 0) ? keysetFoId : lastFoId;

		// UNION-based query
		// Path 1: Users as takers
		// Path 2: Users as direct midmannes
		// Path 3: Users as secondary midmannes (who onboarded a primary midmanne)
		String sql = "SELECT combined.role, combined.fo_id, "
				+ "combined.fo_adid, combined.fo_ticker, combined.fo_altaddr, "
				+ "combined.fo_altquote, combined.fo_altamount, combined.fo_annequote, "
				+ "combined.fo_anniesamount, combined.fo_take_nid_to_credit, "
				+ "combined.fo_annode_nid_to_com_with, combined.fo_pubkey, "
				+ "combined.fo_txid_alt, combined.fo_txid_anne, "
				+ "combined.fo_requested_at_height, combined.fo_status, "
				+ "combined.fo_height_last_status, combined.fo_midmanne_nid, "
				+ "combined.fo_mm_commish_rate_bps, combined.fo_for_project_nid, "
				+ "combined.secondary_midmanne_nid "
				+ "FROM ("
				+ "   SELECT 'taker' as role, f.*, CAST(NULL AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f WHERE fo_take_nid_to_credit = ? "
				+ "   UNION ALL "
				+ "   SELECT 'midmanne_direct' as role, f.*, CAST(NULL AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f WHERE fo_midmanne_nid = ? "
				+ "   UNION ALL "
				+ "   SELECT 'midmanne_secondary' as role, f.*, CAST(mm.midmanne_nid AS CHAR(20) COLLATE utf8mb4_unicode_520_nopad_ci) as secondary_midmanne_nid "
				+ "   FROM adffastoffer f "
				+ "   INNER JOIN adfswapmidmanne mm ON f.fo_midmanne_nid = mm.midmanne_nid "
				+ "   WHERE mm.midmanne_onboarded_by_nid = ? "
				+ ") AS combined "
				+ "WHERE combined.fo_id > ? "
				+ "ORDER BY combined.fo_id DESC "
				+ "LIMIT ? OFFSET ?";

		// Separate count query for totals
		String countSql = "SELECT COUNT(*) as total FROM ("
				+ "   SELECT fo_id FROM adffastoffer f WHERE fo_take_nid_to_credit = ? "
				+ "   UNION ALL "
				+ "   SELECT fo_id FROM adffastoffer f WHERE fo_midmanne_nid = ? "
				+ "   UNION ALL "
				+ "   SELECT fo_id FROM adffastoffer f "
				+ "   INNER JOIN adfswapmidmanne mm ON f.fo_midmanne_nid = mm.midmanne_nid "
				+ "   WHERE mm.midmanne_onboarded_by_nid = ? "
				+ ") AS combined WHERE fo_id > ?";

		JsonObject result = new JsonObject();
		JsonArray data = new JsonArray();
		int totalCount = 0;

		// Get data with pagination
		// Parameters: taker_user(1), direct_mm(2), secondary_onboarder(3), whereFoId(4),
		// limit(5), offset(6)
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {

			int paramIndex = 1;
			pstmt.setString(paramIndex++, userNid); // Path 1: user as taker
			pstmt.setString(paramIndex++, userNid); // Path 2: user as direct midmanne
			pstmt.setString(paramIndex++, userNid); // Path 3: user as secondary midmanne onboarder
			pstmt.setLong(paramIndex++, whereFoId != null ? whereFoId : 0);
			pstmt.setInt(paramIndex++, pageSize);
			pstmt.setInt(paramIndex++, offset);

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				JsonObject record = new JsonObject();
				record.addProperty("role", rs.getString("role"));
				record.addProperty("fo_id", rs.getInt("fo_id"));
				record.addProperty("fo_adid", rs.getString("fo_adid"));
				record.addProperty("fo_ticker", rs.getString("fo_ticker"));
				record.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
				record.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
				record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
				record.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
				record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
				record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
				record.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
				record.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
				record.addProperty("fo_txid_alt", rs.getString("fo_txid_alt"));
				record.addProperty("fo_txid_anne", rs.getString("fo_txid_anne"));
				record.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
				record.addProperty("fo_status", rs.getString("fo_status"));
				record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
				record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
				record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
				record.addProperty("fo_for_project_nid", rs.getString("fo_for_project_nid"));

				// Add secondary midmanne NID if present (NULL for non-secondary roles)
				String secondaryMidmanneNid = rs.getString("secondary_midmanne_nid");
				if (secondaryMidmanneNid != null && !rs.wasNull()) {
					record.addProperty("secondary_midmanne_nid", secondaryMidmanneNid);
				}

				data.add(record);
			}
		}

		// Get total count
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(countSql)) {

			int paramIndex = 1;
			pstmt.setString(paramIndex++, userNid); // Path 1: user as taker
			pstmt.setString(paramIndex++, userNid); // Path 2: user as direct midmanne
			pstmt.setString(paramIndex++, userNid); // Path 3: user as secondary midmanne onboarder
			pstmt.setLong(paramIndex++, lastFoId != null ? lastFoId : 0);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				totalCount = rs.getInt("total");
			}
		}

		// Calculate pagination metadata
		int totalPages = (int) Math.ceil((double) totalCount / pageSize);

		result.add("all_swaps", data);
		result.addProperty("success", true);
		result.addProperty("status", "good");
		result.addProperty("page", page);
		result.addProperty("pageSize", pageSize);
		result.addProperty("totalCount", totalCount);
		result.addProperty("totalPages", totalPages);
		result.addProperty("hasNext", page < totalPages);
		result.addProperty("hasPrevious", page > 1);

		// Include lastFoId for incremental fetch
		if (data.size() > 0) {
			long lastFoIdInBatch = data.get(data.size() - 1).getAsJsonObject().get("fo_id").getAsLong();
			result.addProperty("lastFoIdInBatch", lastFoIdInBatch);
		}

		return result;
	}

	private JsonObject mapResultSetToFastOffer(ResultSet rs) throws SQLException {
		JsonObject offer = new JsonObject();
		offer.addProperty("fo_id", rs.getInt("fo_id"));
		offer.addProperty("fo_adid", rs.getString("fo_adid"));
		offer.addProperty("fo_ticker", rs.getString("fo_ticker"));
		offer.addProperty("fo_altaddr", rs.getString("fo_altaddr"));
		offer.addProperty("fo_altquote", rs.getBigDecimal("fo_altquote"));
		offer.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
		offer.addProperty("fo_annequote", rs.getBigDecimal("fo_annequote"));
		offer.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
		offer.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
		offer.addProperty("fo_annode_nid_to_com_with", rs.getString("fo_annode_nid_to_com_with"));
		offer.addProperty("fo_pubkey", rs.getString("fo_pubkey"));
		String txidAlt = rs.getString("fo_txid_alt");
		offer.addProperty("fo_txid_alt", txidAlt != null ? txidAlt : "");
		String txidAnne = rs.getString("fo_txid_anne");
		offer.addProperty("fo_txid_anne", txidAnne != null ? txidAnne : "");
		offer.addProperty("fo_requested_at_height", rs.getInt("fo_requested_at_height"));
		offer.addProperty("fo_status", rs.getString("fo_status"));
		offer.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
		String midmanneNid = rs.getString("fo_midmanne_nid");
		offer.addProperty("fo_midmanne_nid", midmanneNid != null ? midmanneNid : "");
		offer.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
		String projectNid = rs.getString("fo_for_project_nid");
		offer.addProperty("fo_for_project_nid", projectNid != null ? projectNid : "");
		return offer;
	}

	public JsonObject insertMidmanne(JsonObject json) throws SQLException {

		boolean existingMidmanneId = json.has("midmanne_id") && !json.get("midmanne_id").isJsonNull();

		String midmanne_nid = null;
		if (json.get("midmanne_nid") == null || json.get("midmanne_nid").isJsonNull()) {
			if (json.get("X_REQUESTOR_NID") == null || json.get("X_REQUESTOR_NID").isJsonNull()) {
				return JSON.bad("missing midmanne_nid/X_REQUESTOR_NID");
			} else {
				midmanne_nid = json.get("X_REQUESTOR_NID").getAsString();
			}
		} else {
			midmanne_nid = json.get("midmanne_nid").getAsString();
		}

		// already have midmanne record for this nid? only one per account
		JsonObject existing = getMidmanneByNid(midmanne_nid);
		if (existing != null) {
			logger.info("Record already exists for midmanne_nid: {}", midmanne_nid);
			return existing;
		}

		String sql;
		if (existingMidmanneId) {
			sql = "INSERT IGNORE INTO adfswapmidmanne (midmanne_id, midmanne_nid, midmanne_pubkey, midmanne_onboarded_by_nid, midmanne_commish_rate_bps, midmanne_socials_desc, midmanne_refc1, midmanne_refc2, midmanne_refc3, midmanne_refc4, midmanne_refc5) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		} else {
			sql = "INSERT IGNORE INTO adfswapmidmanne (midmanne_nid, midmanne_pubkey, midmanne_onboarded_by_nid, midmanne_commish_rate_bps, midmanne_socials_desc, midmanne_refc1, midmanne_refc2, midmanne_refc3, midmanne_refc4, midmanne_refc5) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(sql,
						existingMidmanneId ? 0 : Statement.RETURN_GENERATED_KEYS)) {

			int paramIndex = 1;

			if (existingMidmanneId) {
				pstmt.setInt(paramIndex++, json.get("midmanne_id").getAsInt());
			}

			pstmt.setString(paramIndex++, midmanne_nid);

			// midmanne_pubkey (optional)
			if (json.has("midmanne_pubkey") && !json.get("midmanne_pubkey").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_pubkey").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			// midmanne_onboarded_by_nid (optional)
			if (json.has("midmanne_onboarded_by_nid") && !json.get("midmanne_onboarded_by_nid").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_onboarded_by_nid").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			// midmanne_commish_rate_bps (defaults to 300 if not provided)
			int commish_rate = 300; // Default value
			if (json.has("midmanne_commish_rate_bps")) {
				commish_rate = json.get("midmanne_commish_rate_bps").getAsInt();
			}
			pstmt.setInt(paramIndex++, commish_rate);

			// midmanne_socials_desc (optional)
			if (json.has("midmanne_socials_desc") && !json.get("midmanne_socials_desc").isJsonNull()) {
				pstmt.setString(paramIndex++, json.get("midmanne_socials_desc").getAsString());
			} else {
				pstmt.setNull(paramIndex++, java.sql.Types.VARCHAR);
			}

			String refc1 = generateRefCode();
			String refc2 = generateRefCode();
			String refc3 = generateRefCode();
			String refc4 = generateRefCode();
			String refc5 = generateRefCode();

			pstmt.setString(paramIndex++, refc1);
			pstmt.setString(paramIndex++, refc2);
			pstmt.setString(paramIndex++, refc3);
			pstmt.setString(paramIndex++, refc4);
			pstmt.setString(paramIndex++, refc5);

			int affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				// MySQL's INSERT IGNORE returns 0 affected rows if a duplicate key is found
				// rather than throwing an exception
				JsonObject existingRecord = getMidmanneByNid(midmanne_nid);
				if (existingRecord != null) {
					logger.info("Record already exists for midmanne_nid: {}", midmanne_nid);
					return existingRecord;
				}
				logger.warn("SQL problem inserting midmanne record for nid: {}", midmanne_nid);
				throw new SQLException("Creating midmanne failed, no rows affected.");
			}

			// Get the insert_id
			int midmanne_id;
			if (existingMidmanneId) {
				midmanne_id = json.get("midmanne_id").getAsInt();
			} else {
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()) {
					midmanne_id = rs.getInt(1);
					json.addProperty("midmanne_id", midmanne_id); // Add the insert_id to the result
				} else {
					throw new SQLException("Creating midmanne failed, no ID obtained.");
				}
			}

			long now = Peers.timeService.getMillisElaspsedSinceEpoch();
			// Insert sync record for the new midmanne
			insertSyncRecord("adfswapmidmanne", midmanne_id, 1, now);

			// now we're going to make a "faux" emulated ghost account for this MID MANNE
			// that pairs the dev fund with its respective user's NID

			Long user_nid = Conversions.getSignedLong(midmanne_nid);
			Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(Consts.NID_ANNE_DEV_FUND, user_nid);

			JsonObject ghostTabJO = getGhostTab(faux_acct_nid);
			if (ghostTabJO == null) {
				// insert a faux ghost tab for this midmanne with ADF
				logger.info("inserting faux ghost tab w/ ADF for midmanne {}", user_nid);
				initGhostTab(faux_acct_nid, Consts.NID_ANNE_DEV_FUND, user_nid);
			} else {
				logger.info("ghost tab already exists for faux acct nid {}", faux_acct_nid);
			}

			// a quick final fetch of the full newly added mm record to return to clients
			JsonObject newMM_jo = getMidmanneByNid(midmanne_nid);
			if (newMM_jo == null) {
				// record not found after insert; return the request json instead
				logger.warn("new mm jo is null????");
				json.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
				return json;
			} else {
				newMM_jo.addProperty("faux_acct_nid", Conversions.getUnsignedString(faux_acct_nid));
				return newMM_jo;
			}
		} catch (SQLException e) {
			// Log SQL specific errors
			logger.error("SQL Error inserting midmanne: {}", e.getMessage());
			logger.error("SQL State: {}", e.getSQLState());
			logger.error("Error Code: {}", e.getErrorCode());
			throw e;
		}
	}

    /*
     * Keeps rows of the adfswapmidmanne table and the ghost_sync change log in step, and serves both
     * as Gson JSON objects. Writes come two ways: a full column update from a JSON payload, or adding
     * to the sales and onboard counters. After each write the code appends an operation-2 row to
     * ghost_sync with the current epoch millis. When sales or onboards change, it recomputes the
     * commission rate in basis points, and for each tier crossed upward it broadcasts one level-up
     * relon. Reads map rows to JsonObjects and fill empty strings for null text columns. Sync readers
     * query ghost_sync by table name and by timestamp or id, and each query opens its own connection
     * through getConnection.
     */


    /**
     * Builds a dynamic UPDATE from the payload and returns true only when a row with the given
     * midmanne_id matched. Column names come only from the fixed list below, and payload values
     * are always bound as parameters.
     */
    public boolean updateMidmanneByJo(JsonObject payload) throws SQLException {
        if (payload.get("midmanne_id") == null) {
            throw new SQLException("midmanne_id is required for update");
        }
        int midmanneId = payload.get("midmanne_id").getAsInt();

        // For example, the payload {midmanne_id:7, midmanne_onboards:3, midmanne_socials_desc:"x"}
        // yields "UPDATE adfswapmidmanne SET midmanne_onboards = ?, midmanne_socials_desc = ?
        // WHERE midmanne_id = ?" with params [3, "x", 7].
        StringBuilder sql = new StringBuilder("UPDATE adfswapmidmanne SET ");
        List<Object> params = new ArrayList<>();
        boolean hasFields = false;

        // Columns that may be updated
        String[] validColumns = {
                "midmanne_nid", "midmanne_pubkey", "midmanne_onboarded_by_nid",
                "midmanne_onboards", "midmanne_commish_rate_bps", "midmanne_annecoin_sales",
                "midmanne_refc1", "midmanne_refc2", "midmanne_refc3", "midmanne_refc4",
                "midmanne_refc5", "midmanne_socials_desc"
        };

        // Columns appear in list order, not payload order. Payload keys outside the list are
        // ignored, and keys holding JSON null are skipped, so this method can never set a column
        // to SQL NULL.
        for (String col : validColumns) {
            if (payload.has(col) && !payload.get(col).isJsonNull()) {
                if (hasFields) sql.append(", ");
                sql.append(col).append(" = ?");
                params.add(payload.get(col));
                hasFields = true;
            }
        }

        // A payload that carries only midmanne_id fails here, before any connection is opened.
        if (!hasFields) {
            throw new SQLException("No fields to update");
        }

        sql.append(" WHERE midmanne_id = ?");
        // The id goes last so it lines up with the WHERE placeholder. Parameter index is always
        // the list index plus one.
        params.add(midmanneId);

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // Binds each parameter by its runtime type: payload values arrive as JsonElement, and
            // the id arrives as a boxed Integer.
            for (int i = 0; i < params.size(); i++) {
                Object param = params.get(i);
                int idx = i + 1;

                if (param == null) {
                    pstmt.setNull(idx, Types.NULL);
                } else if (param instanceof JsonElement) {
                    JsonElement elem = (JsonElement) param;
                    if (elem.isJsonPrimitive()) {
                        JsonPrimitive primitive = elem.getAsJsonPrimitive();
                        if (primitive.isString()) {
                            pstmt.setString(idx, primitive.getAsString());
                        } else if (primitive.isNumber()) {
                            // Every JSON number is bound as a long, so a fractional value such as
                            // 1.5 is stored as 1.
                            pstmt.setLong(idx, primitive.getAsLong());
                        } else if (primitive.isBoolean()) {
                            pstmt.setBoolean(idx, primitive.getAsBoolean());
                        } else {
                            pstmt.setString(idx, primitive.getAsString());
                        }
                    } else {
                        // JSON arrays and objects have no scalar form, so they are bound as SQL
                        // NULL.
                        pstmt.setNull(idx, Types.NULL);
                    }
                } else if (param instanceof Integer) {
                    pstmt.setInt(idx, (Integer) param);
                } else if (param instanceof String) {
                    pstmt.setString(idx, (String) param);
                } else if (param instanceof Long) {
                    pstmt.setLong(idx, (Long) param);
                } else if (param instanceof Double) {
                    pstmt.setDouble(idx, (Double) param);
                } else if (param instanceof Boolean) {
                    pstmt.setBoolean(idx, (Boolean) param);
                } else {
                    pstmt.setString(idx, param.toString());
                }
            }

            int updated = pstmt.executeUpdate();
            // When no row matched, the method writes no sync row, does no tier recalculation, and
            // returns false.
            if (updated > 0) {

                long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                insertSyncRecord("adfswapmidmanne", midmanneId, 2, now); //2==UPDATE

                // recalculate commish tier if needed
                if (payload.has("midmanne_annecoin_sales") || payload.has("midmanne_onboards")) {
                    JsonObject mid = this.getMidmanneById(midmanneId);
                    if (mid != null && mid.has("midmanne_nid")) {
                        String nid = mid.get("midmanne_nid").getAsString();
                        String full_hash = null;
                        if (payload.get("referenced_full_hash") != null) {
                            full_hash = payload.get("referenced_full_hash").getAsString();
                        }
                        recalculateCommissionTier(nid, full_hash);
                    }
                }

                return true;
            }
            return false;
        }
    }


    /**
     * Builds a 12-character code from a 36-symbol alphabet, which gives 36^12 possible codes. A
     * new Random is seeded on each call.
     */
    private String generateRefCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 12; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }


    /**
     * True when at least one row carries this nid.
     */
    public boolean isMidmanne(String midmanne_nid) throws SQLException {
        String sql = "SELECT COUNT(*) FROM adfswapmidmanne WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, midmanne_nid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        }
    }

    /**
     * Returns the first matching row mapped to JSON, or null when none matches.
     */
    public JsonObject getMidmanneByNid(String midmanne_nid) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, midmanne_nid);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }

    /**
     * Newest ids come first. The array is empty when the table is empty.
     */
    public JsonArray getAllMidmannes() throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne ORDER BY midmanne_id DESC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(mapResultSetToMidmanne(rs));
            }
        }
        return result;
    }

    /**
     * Merges two lists, tagged by "type": completed fast offers credited to this nid, then
     * completed offers of midmannes it onboarded directly. Only one level of downline is followed.
     * Any other fo_status value is excluded.
     */
    public JsonArray getMidmanneCommissionHistory(String midmanneNid) throws SQLException {
        JsonArray result = new JsonArray();

        // 1. STANDARD COMMISSIONS (Direct Sales)
        String sql1 = "SELECT fo_id, fo_adid, fo_ticker, fo_altamount, fo_anniesamount, " +
                "fo_status, fo_height_last_status, fo_midmanne_nid, " +
                "fo_mm_commish_rate_bps, fo_take_nid_to_credit, created_at " +
                "FROM adffastoffer " +
                "WHERE fo_midmanne_nid = ? AND fo_status = 'complete'";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql1)) {
            pstmt.setString(1, midmanneNid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("type", "direct_commission");
                record.addProperty("fo_id", rs.getInt("fo_id"));
                record.addProperty("fo_adid", rs.getString("fo_adid"));
                record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                record.addProperty("fo_status", rs.getString("fo_status"));
                record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                // Stored as epoch millis so the JSON carries a plain number.
                record.addProperty("created_at", rs.getTimestamp("created_at").getTime());
                result.add(record);
            }
        }

        // 2. DOWNLINE COMMISSIONS (Sales by people who signed up under this midmanne) – 10% reporting
        // First get all NIDs of users that were onboarded by this midmanne
        String sql2 = "SELECT midmanne_nid FROM adfswapmidmanne WHERE midmanne_onboarded_by_nid = ?";
        List<String> downlineNids = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql2)) {
            pstmt.setString(1, midmanneNid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                downlineNids.add(rs.getString("midmanne_nid"));
            }
        }

        // The IN query is skipped when there is no downline, because "IN ()" is not valid SQL. The
        // result then holds only direct commissions.
        if (!downlineNids.isEmpty()) {
            // Build placeholders for IN clause
            String placeholders = String.join(",", Collections.nCopies(downlineNids.size(), "?"));
            String sql3 = "SELECT fo_id, fo_adid, fo_ticker, fo_altamount, fo_anniesamount, " +
                    "fo_status, fo_height_last_status, fo_midmanne_nid, " +
                    "fo_mm_commish_rate_bps, fo_take_nid_to_credit, created_at " +
                    "FROM adffastoffer " +
                    "WHERE fo_midmanne_nid IN (" + placeholders + ") AND fo_status = 'complete'";

            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql3)) {
                for (int i = 0; i < downlineNids.size(); i++) {
                    pstmt.setString(i + 1, downlineNids.get(i));
                }
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    JsonObject record = new JsonObject();
                    record.addProperty("type", "downline_commission");
                    record.addProperty("fo_id", rs.getInt("fo_id"));
                    record.addProperty("fo_adid", rs.getString("fo_adid"));
                    record.addProperty("fo_ticker", rs.getString("fo_ticker"));
                    record.addProperty("fo_altamount", rs.getBigDecimal("fo_altamount"));
                    record.addProperty("fo_anniesamount", rs.getLong("fo_anniesamount"));
                    record.addProperty("fo_status", rs.getString("fo_status"));
                    record.addProperty("fo_height_last_status", rs.getInt("fo_height_last_status"));
                    record.addProperty("fo_midmanne_nid", rs.getString("fo_midmanne_nid"));
                    record.addProperty("fo_mm_commish_rate_bps", rs.getInt("fo_mm_commish_rate_bps"));
                    record.addProperty("fo_take_nid_to_credit", rs.getString("fo_take_nid_to_credit"));
                    record.addProperty("created_at", rs.getTimestamp("created_at").getTime());
                    // A fixed label added to each downline record. No amount is computed from it
                    // here.
                    record.addProperty("downline_commission_rate", "10");
                    result.add(record);
                }
            }
        }

        return result;
    }


    /**
     * Turns the current row into JSON. Null text columns become "", except onboarded_by_nid, which
     * stays JSON null so callers can tell that no sponsor is set. Numeric columns come back as 0
     * when null.
     */
    private JsonObject mapResultSetToMidmanne(ResultSet rs) throws SQLException {
        JsonObject mid = new JsonObject();
        mid.addProperty("midmanne_id", rs.getInt("midmanne_id"));
        mid.addProperty("midmanne_nid", rs.getString("midmanne_nid"));

        String pubkey = rs.getString("midmanne_pubkey");
        mid.addProperty("midmanne_pubkey", pubkey != null ? pubkey : "");

        mid.addProperty("midmanne_onboards", rs.getInt("midmanne_onboards"));

        String onboardedByNid = rs.getString("midmanne_onboarded_by_nid");
        if (onboardedByNid != null) {
            mid.addProperty("midmanne_onboarded_by_nid", onboardedByNid);
        } else {
            mid.add("midmanne_onboarded_by_nid", null);
        }

        mid.addProperty("midmanne_commish_rate_bps", rs.getInt("midmanne_commish_rate_bps"));
        mid.addProperty("midmanne_annecoin_sales", rs.getLong("midmanne_annecoin_sales"));

        String refc1 = rs.getString("midmanne_refc1");
        mid.addProperty("midmanne_refc1", refc1 != null ? refc1 : "");

        String refc2 = rs.getString("midmanne_refc2");
        mid.addProperty("midmanne_refc2", refc2 != null ? refc2 : "");

        String refc3 = rs.getString("midmanne_refc3");
        mid.addProperty("midmanne_refc3", refc3 != null ? refc3 : "");

        String refc4 = rs.getString("midmanne_refc4");
        mid.addProperty("midmanne_refc4", refc4 != null ? refc4 : "");

        String refc5 = rs.getString("midmanne_refc5");
        mid.addProperty("midmanne_refc5", refc5 != null ? refc5 : "");

        String socials = rs.getString("midmanne_socials_desc");
        mid.addProperty("midmanne_socials_desc", socials != null ? socials : "");

        return mid;
    }

    /**
     * Matches the code against any of the five referral slots and returns the first matching row,
     * or null when none matches.
     */
    public JsonObject getMidmanneByRefCode(String refCode) throws SQLException {
        String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_refc1 = ? OR midmanne_refc2 = ? OR midmanne_refc3 = ? OR midmanne_refc4 = ? OR midmanne_refc5 = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, refCode);
            pstmt.setString(2, refCode);
            pstmt.setString(3, refCode);
            pstmt.setString(4, refCode);
            pstmt.setString(5, refCode);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return mapResultSetToMidmanne(rs);
            }
            return null;
        }
    }

    /**
     * Adds to the counters inside the SQL expression, so each call is relative to the stored
     * values. For example, 500 sold onto 1000 stores 1500. On a match it logs a sync row,
     * recalculates the tier, and, when PGCs is given, queues a snapshot of the row as a pending
     * operation-2 command.
     */
    public boolean updateMidmanneSales(PendingGhostCmds PGCs, String mm_nidlongstr, long annecoin_sold, int onboards, String full_hash) throws SQLException {
        logger.info("updateMidmanneSales midmanne nid {} annecoin sold {} onboards {}", mm_nidlongstr, annecoin_sold, onboards);
        String sql = "UPDATE adfswapmidmanne SET " +
                "midmanne_annecoin_sales = midmanne_annecoin_sales + ?, " +
                "midmanne_onboards = midmanne_onboards + ? " +
                "WHERE midmanne_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, annecoin_sold);
            pstmt.setInt(2, onboards);
            pstmt.setString(3, mm_nidlongstr);
            int updated = pstmt.executeUpdate();
            if (updated > 0) {
                logger.info("we had an update -- assess commish tier");
                // The row is read back only to get its midmanne_id for the sync log entry.
                JsonObject mid = this.getMidmanneByNid(mm_nidlongstr);
                if (mid != null) {
                    int midmanne_id = mid.get("midmanne_id").getAsInt();
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    insertSyncRecord("adfswapmidmanne", midmanne_id, 2, now); //2==UPDATE

                    this.recalculateCommissionTier(mm_nidlongstr, full_hash);
                }
                else {
                    // midmanne not found: only log it
                    logger.info("can find midmanne {}", mm_nidlongstr);
                }
                if (PGCs != null) {
                    // This read comes after the recalculation, so the queued snapshot already
                    // carries any new commish rate.
                    JsonObject jo = this.getMidmanneByNid(mm_nidlongstr);
                    PGCs.addPendingGhostCmd("adfswapmidmanne", 2, jo);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Rereads the stored sales total and rate, maps the total to a new rate, and returns early
     * when the rate is unchanged, writing no sync row and sending no broadcast. Otherwise it
     * stores the rate, logs a sync row, and broadcasts one level-up per tier gained.
     */
    public void recalculateCommissionTier(String mm_nidlongstr, String full_hash) throws SQLException {
        logger.info("recalculate commision tier for new sales data for midmanne nid {}", mm_nidlongstr);
        long totalSales = 0;
        int old_commish_bps = 0;

        String selectSql = "SELECT midmanne_annecoin_sales, midmanne_commish_rate_bps FROM adfswapmidmanne WHERE midmanne_nid = ?";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(selectSql)) {
            pstmt.setString(1, mm_nidlongstr);
            ResultSet rs = pstmt.executeQuery();
            // When no row has this nid, the total and old rate both stay 0.
            if (rs.next()) {
                totalSales = rs.getLong("midmanne_annecoin_sales");
                old_commish_bps = rs.getInt("midmanne_commish_rate_bps");
            }
        }

        int newCommishBPS = calculateCommishTierBPS(totalSales);
        if (old_commish_bps == newCommishBPS) {
            logger.info("NO CHANGE, NO UPDATE OF RECORD");
            return;
        }

        String updateSql = "UPDATE adfswapmidmanne SET midmanne_commish_rate_bps = ? WHERE midmanne_nid = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
            pstmt.setInt(1, newCommishBPS);
            pstmt.setString(2, mm_nidlongstr);
            pstmt.executeUpdate();

            JsonObject mid = this.getMidmanneByNid(mm_nidlongstr);
            // If the row cannot be read back, the method returns before the sync row and the tier
            // broadcast.
            if (mid == null) {
                return;
            }
            int midmanne_id = mid.get("midmanne_id").getAsInt();
            long now = Peers.timeService.getMillisElaspsedSinceEpoch();
            insertSyncRecord("adfswapmidmanne", midmanne_id, 2, now);
        }

        // Tiers are compared as well as rates, because a rate change may stay within one tier.
        int before_tier = getTierByCommish(old_commish_bps);
        int after_tier = getTierByCommish(newCommishBPS);
        if (before_tier != after_tier) {
            // The nid string is converted to a signed long, the form the broadcast takes.
            Long user_nid = Conversions.getSignedLong(mm_nidlongstr);

            // One broadcast per tier crossed. Going from tier 1 to tier 3 runs t=2 and t=3, which
            // read list indexes 1 and 2 and the bonuses for tiers 2 and 3. A tier drop runs no
            // iterations.
            for (int t = before_tier + 1; t <= after_tier; t++) {
                Long lu_nid = Consts2.ADF_REFERRAL_levelUps.get(t - 1);
                Long bonus_in_annies = ADFSWAPS.getRefLevelUpBonusAnnies(t);
                logger.info("RELON #xx[" + t + "] broadcasting midmanne commish LEVEL UP!! {}", lu_nid);
                GHOSTNET_UTILS.broadcastSelfRelon(
                        Consts.NID_ANNE_DEV_FUND,
                        (byte) 7,
                        lu_nid,
                        (byte) 1,
                        "",
                        user_nid,
                        bonus_in_annies,
                        full_hash
                );
            }
        } else {
            logger.info("NO LEVEL-UP THIS SWAP.. just process as normal.");
        }
    }


    /*---------------------------------------------------------------------
    GHOST SYNCHRONIZATION
    ---------------------------------------------------------------------*/

    public void insertSyncRecord(String tableName, long recordId, int operation, long sync_timestamp) throws SQLException {
        // Appends one log row. sync_id is not set here, and nothing is deduplicated, so repeated
        // updates log repeated rows.
        String sql = "INSERT INTO ghost_sync (table_name, record_id, operation, sync_timestamp) VALUES (?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            pstmt.setLong(2, recordId);
            pstmt.setInt(3, operation);
            pstmt.setLong(4, sync_timestamp);
            pstmt.executeUpdate();
        }
    }


    // Get last sync ID for a specific table
    public long getLastSyncIdForTable(String tableName) throws SQLException {
        // MAX on no rows gives one row holding SQL NULL, and getLong reads that as 0, so an
        // unlogged table returns 0 on both paths.
        String sql = "SELECT MAX(sync_id) FROM ghost_sync WHERE table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    // Get the latest sync timestamp (millis) for a specific table
    public long getLastSyncTimestampForTable(String tableName) throws SQLException {
        // As above, a table with no log rows yields 0.
        String sql = "SELECT MAX(sync_timestamp) FROM ghost_sync WHERE table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        return 0;
    }

    public JsonArray getSyncRecordsSinceTimestamp(String tableName, long sinceTimestamp) throws SQLException {
        // The comparison is strictly greater, so passing the last timestamp seen returns only
        // newer rows. Rows logged in that same millisecond are not returned again. Ascending order
        // lets callers replay changes in the order they were logged.
        String sql = "SELECT * FROM ghost_sync WHERE table_name = ? AND sync_timestamp > ? ORDER BY sync_timestamp ASC";
        JsonArray result = new JsonArray();
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            pstmt.setLong(2, sinceTimestamp);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                JsonObject record = new JsonObject();
                record.addProperty("sync_id", rs.getLong("sync_id"));
                record.addProperty("table_name", rs.getString("table_name"));
                record.addProperty("record_id", rs.getLong("record_id"));
                record.addProperty("operation", rs.getInt("operation"));
                record.addProperty("sync_timestamp", rs.getLong("sync_timestamp"));
                result.add(record);
            }
        }
        logger.info("(getSyncRecordsSinceTimestamp) table {} since {} records: {}", tableName, sinceTimestamp, result.size());
        return result;
    }




    // Get sync state for a node and table
    public JsonObject getSyncState(String nodeNid, String tableName) throws SQLException {
        // Returns null when this node has no state row for the table. Only node_nid, table_name
        // and last_sync_time are copied into the result.
        String sql = "SELECT * FROM ghost_sync_state WHERE node_nid = ? AND table_name = ?";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, nodeNid);
            pstmt.setString(2, tableName);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                JsonObject state = new JsonObject();
                state.addProperty("node_nid", rs.getString("node_nid"));
                state.addProperty("table_name", rs.getString("table_name"));
                state.addProperty("last_sync_time", rs.getLong("last_sync_time"));
                return state;
            }
        }
        return null;
    }

  public void updateSyncState(String nodeNid, String tableName, long lastSyncTime) throws SQLException {
    String sql = "INSERT INTO ghost_sync_state (node_nid, table_name, last_sync_time) VALUES (?, ?, ?) " +
               "ON DUPLICATE KEY UPDATE last_sync_time = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, nodeNid);
      pstmt.setString(2, tableName);
      pstmt.setLong(3, lastSyncTime);
      pstmt.setLong(4, lastSyncTime);
      pstmt.executeUpdate();
    }
  }

  public JsonArray getTablesNeedingSync(String nodeNid, long lastSyncTime) throws SQLException {
    String sql = "SELECT DISTINCT table_name FROM ghost_sync WHERE sync_timestamp > ?";
    JsonArray result = new JsonArray();
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setLong(1, lastSyncTime);
      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
        JsonObject obj = new JsonObject();
        obj.addProperty("table_name", rs.getString("table_name"));
        result.add(obj);
      }
    }
    return result;
  }

  public JsonObject getFastOfferByAdid(String fo_adid) throws SQLException {
    String sql = "SELECT * FROM adffastoffer WHERE fo_adid = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, fo_adid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return mapResultSetToFastOffer(rs);
      }
      return null;
    }
  }

  public boolean foAdidExists(String fo_adid) throws SQLException {
    String sql = "SELECT COUNT(*) FROM adffastoffer WHERE fo_adid = ?";
    try (Connection conn = getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, fo_adid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return rs.getInt(1) > 0;
      }
      return false;
    }
  }

  public JsonElement acceptPeerFullFix(JsonObject json) {
    return null;
  }

  public JsonElement auditTabWithChain(JsonObject json) {
    if (json.get("account_nid") == null) {
      logger.warn("(auditTabWithChain) missing account_nid");
      return JSON.bad("(auditTabWithChain) must have account_nid");
    }

    String account_nid_longstr = json.get("account_nid").getAsString();
    Long account_nid = Conversions.getSignedLong(account_nid_longstr);
    String user_nidlongstr = json.get("user_nid").getAsString();

    JsonObject tab = null;
    try {
      tab = getGhostTab(account_nid);
    } catch (SQLException e) {
      e.printStackTrace();
      return JSON.bad("sql error getting ghost tab");
    }

    if (tab == null) return JSON.bad("that ghost tab account doesn't exist");
    if (!tab.get("anne_nid_1").getAsString().equals(user_nidlongstr) && !tab.get("anne_nid_2").getAsString().equals(user_nidlongstr)) {
      return JSON.bad("This user nid is not apart of that ghost tab.");
    }

    GhostTab GTAB = new GhostTab(account_nid);
    GTAB.loadTab();

    if (!GTAB.bTAB_EXISTS) return JSON.bad("This tab doesn't actually exist on chain!.");

    // Get all outgoing records from NarrRecord
    Collection<NarrRecord> outs = DBHelper.getAllOuts(account_nid);

    int restoredCount = 0;
    int existingCount = 0;

    JsonArray restoredRecords = new JsonArray();

    for (NarrRecord narr : outs) {
      if(narr.getReln().longValue() == Consts.NID_IDENTITY.longValue()) continue; // skip identity linx

      GhostTransaction existing = null;
      try {
        existing = getGhostTxByAcctAndRelonRefTxid(account_nid, narr.getTransactionId());
        logger.info("check real TXID {} exists: {}", narr.getTransactionId(), existing != null);
      } catch (SQLException e) {
        logger.error("Error looking up ghost tx for relon {}: {}", narr.getTransactionId(), e.getMessage());
        continue;
      }

      if (existing != null) {
        System.out.println("(we have it) Existing txid:" + narr.getTransactionId() + " existing reln:" + narr.getReln());
        existingCount++;
        continue;
      }

      // Record doesn't exist - restore it
      long action_reln_nid = narr.getReln();
      long from_anne_nid = narr.getFromNid();
      long to_anne_nid = narr.getToA();
      Long annies = narr.getAnnies();
      if (annies == null) annies = Long.valueOf(0);

      // Square-up records carry the amount as the first "::" part of toS
      if (narr.getReln().longValue() == NID_SQUARE_UP_GHOST.longValue()) {
        String sigblob = narr.getToS();
        String[] parts = sigblob.split("::");
        Long audit_annies_in_narr = annies;
        annies = Long.parseLong(parts[0]);

        if(audit_annies_in_narr.equals(annies)) System.out.println("both are the same. (do we store the hacked annies on this narr?)");
      }

      try {
        logger.info("inserting missing chain record for txid:{} and reln_nid:{} and annies:{}", narr.getTransactionId(), narr.getReln(), annies);
  	  	__insertGhostTx___(narr.getTransactionId(),
  	  										account_nid,
  	  										from_anne_nid,
  	  										action_reln_nid,
  	  										to_anne_nid, annies,
  	  										narr.getHeight(), null, narr.getTransactionId(), null, false);

        restoredCount++;

        JsonObject restoredJson = new JsonObject();
        restoredJson.addProperty("relon_ref_txid", Conversions.getUnsignedString(narr.getTransactionId().longValue()));
        restoredJson.addProperty("from_anne_nid", Conversions.getUnsignedString(from_anne_nid));
        restoredJson.addProperty("to_anne_nid", Conversions.getUnsignedString(to_anne_nid));
        restoredJson.addProperty("annies", annies);
        restoredJson.addProperty("height", narr.getHeight());
        restoredRecords.add(restoredJson);

        logger.info("Restored ghost ledger record for relon: {}", narr.getTransactionId());
      } catch (SQLException e) {
        logger.error("Failed to restore ghost ledger record for relon {}: {}", narr.getTransactionId(), e.getMessage());
        // Continue with other records even if one fails
      }
    }

    JsonObject response = new JsonObject();
    response.addProperty("status", "good");
    response.addProperty("account_nid", account_nid_longstr);
    response.addProperty("total_outs", outs.size());
    response.addProperty("existing_records", existingCount);
    response.addProperty("restored_records", restoredCount);
    response.add("restored", restoredRecords);

    logger.info("Audit complete for account {}: {} existing, {} restored", 
        account_nid, existingCount, restoredCount);

    return response;
  }

	public GhostTransaction getGhostTxByAcctAndRelonRefTxid(long account_nid, long relon_ref_txid) throws SQLException {
    String sql = "SELECT * FROM ghost_ledger WHERE account_nid = ? AND relon_ref_txid = ?";
    try (Connection conn = getConnection();
       PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setLong(1, account_nid);
      pstmt.setLong(2, relon_ref_txid);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        return mapResultSetToGhostTx(rs);
      }
      return null;
    }
  }

  public JsonArray getMidmanneByOnboarder(String onboarded_by_nid) throws SQLException {
    JsonArray resultArray = new JsonArray();

    String sql = "SELECT * FROM adfswapmidmanne WHERE midmanne_onboarded_by_nid = ?";

    try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setString(1, onboarded_by_nid);

      ResultSet rs = pstmt.executeQuery();
      while (rs.next()) {
        resultArray.add(mapResultSetToMidmanne(rs));
      }
    }
    return resultArray;
  }

  public JsonObject getMyADFTeam(String midmanneNid, int level) throws SQLException {
    JsonObject result = new JsonObject();
    JsonArray teamTree = new JsonArray();
    
    // Get direct referrals
    JsonArray directReferrals = getMidmanneByOnboarder(midmanneNid);
    
    for (int i = 0; i < directReferrals.size(); i++) {
      JsonObject referral = directReferrals.get(i).getAsJsonObject();
      JsonObject node = new JsonObject();

      String nidlongstr = referral.get("midmanne_nid").getAsString();

      node.addProperty("nid", nidlongstr);
      node.addProperty("sales", referral.get("midmanne_annecoin_sales").getAsLong());
      node.addProperty("onboards", referral.get("midmanne_onboards").getAsInt());
      node.addProperty("level", level);
      node.addProperty("midmanne_commish_rate_bps", referral.get("midmanne_commish_rate_bps").getAsInt());
      
      // Get children for this node
      JsonArray children = getTeamChildren(nidlongstr, level + 1);
      node.add("children", children);
      
      teamTree.add(node);
    }
    
    result.add("team", teamTree);
    result.addProperty("success", true);
    
    return result;
  }

  private JsonArray getTeamChildren(String parentNidLongStr, int level) throws SQLException {
    JsonArray children = new JsonArray();
    
    if (level > 10) return children; // Limit recursion depth
    
    JsonArray referrals = getMidmanneByOnboarder(parentNidLongStr);
    
    for (int i = 0; i < referrals.size(); i++) {
      JsonObject referral = referrals.get(i).getAsJsonObject();
      JsonObject node = new JsonObject();
      String nidlongstr = referral.get("midmanne_nid").getAsString();
      
      node.addProperty("nid", nidlongstr);
      node.addProperty("sales", referral.get("midmanne_annecoin_sales").getAsLong());
      node.addProperty("onboards", referral.get("midmanne_onboards").getAsInt());
      node.addProperty("level", level);
      node.addProperty("midmanne_commish_rate_bps", referral.get("midmanne_commish_rate_bps").getAsInt());
      
      // Recursively get children
      JsonArray grandChildren = getTeamChildren(nidlongstr, level + 1);
      node.add("children", grandChildren);
      
      children.add(node);
    }
    
    return children;
  }


    }
