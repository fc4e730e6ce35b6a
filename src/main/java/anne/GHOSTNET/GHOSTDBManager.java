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
    public static final Long NID_FUND_GHOST = Conversions.getSignedLong("7777777777000000183");
    public static final Long NID_SQUARE_UP_GHOST = Conversions.getSignedLong("7777777777000000184");
    public static final Long NID_ADF_GHOST_IOU_SQUAREUP = Conversions.getSignedLong("7777777777000000242");
    public static final Long NID_ADF_GHOST_IOU_SQUAREUP_REQUEST = Conversions.getSignedLong("7777777777000000243");

    public static final Long NID_SQUARE_UP_GHOST_REQUEST = Conversions.getSignedLong("7777777777000000190");
    public static final Long NID_GHOST_PAYMENT_AUTH = Conversions.getSignedLong("7777777777000000191");
    public static final Long NID_NORMIE_PROMP = Conversions.getSignedLong("7777777777000000192");
    public static final Long NID_ANNODE_HOME = Conversions.getSignedLong("7777777777000000193");
    public static final Long NID_GHOST_CREDIT = Conversions.getSignedLong("7777777777000000185");
    public static final Long NID_GHOST_DEBIT = Conversions.getSignedLong("7777777777000000186");

    public static Set<String> FROZE_IOU_ACCTS = new HashSet<>();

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
    public class UserMapEntry {
        public String annodeNid;
        public int lastValidBlock;
        public long lastConfirmed;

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
    private static final ConcurrentHashMap<String, UserMapEntry> RUNTIME_CACHE =
            new ConcurrentHashMap<>();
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


    }
