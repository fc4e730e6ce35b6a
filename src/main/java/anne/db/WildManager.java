/*
 * Keeps app registrations and their script actions in a database using MySQL-dialect SQL, and
 * mirrors both tables in two concurrent in-memory maps. init() must run first. It creates the
 * database through the bare server URL, then creates the tables and a default gateway row, then
 * fills the maps. Every write goes straight to the database and then reloads both maps in full, so
 * the maps are a read cache that is never patched one entry at a time. Each operation opens its
 * own connection from the stored URL and credentials and closes it through try-with-resources.
 */
package anne.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WildManager - Unified manager for all Wild application CRUD operations
 * 
 * This class coordinates:
 * 1. Database table creation and initialization
 * 2. In-memory map storage synchronized with database
 * 3. CRUD operations for apps and actions
 * 4. Thread-safe access with ConcurrentHashMap
 * 5. Single synchronized init() to prevent race conditions
 */
public class WildManager {

    /**
     * Always ends with a slash because the constructor adds one. That lets createDatabase use it
     * alone as the server URL and lets getConnection append dbName directly.
     */
    private final String baseUrl;
    private final String dbName;
    private final String user;
    private final String password;
    
    /**
     * Set only after all three init steps succeed, and only under init's lock. If init fails it
     * stays false, so a later call reruns every step.
     */
    private boolean initialized = false;
    /**
     * Cache of wild_apps rows keyed by app_id. loadMapsFromDatabase refills it from scratch after
     * every write.
     */
    private final Map<String, AppRegistration> registeredApps = new ConcurrentHashMap<>();
    /**
     * Two-level cache of wild_app_actions: app_id maps to a map of action_name to action. An app
     * with no actions has no outer entry at all, so lookups must allow for null.
     */
    private final Map<String, Map<String, AppAction>> appActions = new ConcurrentHashMap<>();

    // Inner classes for data models
    public static class AppAction {
        /**
         * There are no setters, so each AppAction is a fixed snapshot of one action row. When
         * loadMapsFromDatabase builds it, both timestamps are epoch milliseconds.
         */
        private String appId;
        private String actionName;
        private String scriptPath;
        private String scriptType;
        private int timeoutSeconds;
        private long createdAt;
        private long updatedAt;

        public AppAction(String appId, String actionName, String scriptPath, String scriptType, 
                        int timeoutSeconds, long createdAt, long updatedAt) {
            this.appId = appId;
            this.actionName = actionName;
            this.scriptPath = scriptPath;
            this.scriptType = scriptType;
            this.timeoutSeconds = timeoutSeconds;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        // Getters
        public String getAppId() { return appId; }
        public String getActionName() { return actionName; }
        public String getScriptPath() { return scriptPath; }
        public String getScriptType() { return scriptType; }
        public int getTimeoutSeconds() { return timeoutSeconds; }
        public long getCreatedAt() { return createdAt; }
        public long getUpdatedAt() { return updatedAt; }
    }

    /**
     * Fixed snapshot of one wild_apps row with no setters. Its timestamps are epoch milliseconds
     * taken from the row's TIMESTAMP columns.
     */
    public static class AppRegistration {
        private String appId;
        private String adminNid;
        private String appName;
        private long createdAt;
        private long updatedAt;

        public AppRegistration(String appId, String adminNid, String appName, long createdAt, long updatedAt) {
            this.appId = appId;
            this.adminNid = adminNid;
            this.appName = appName;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        // Getters
        public String getAppId() { return appId; }
        public String getAdminNid() { return adminNid; }
        public String getAppName() { return appName; }
        public long getCreatedAt() { return createdAt; }
        public long getUpdatedAt() { return updatedAt; }
    }

    public WildManager(String baseUrl, String dbName, String user, String password) {
        // A URL ending in ':3306' gains a trailing '/', and one already ending in '/' is kept as
        // is. This way baseUrl + dbName never doubles or drops the separator.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.dbName = dbName;
        this.user = user;
        this.password = password;
    }

    /**
     * Initialize the Wild database and load maps
     * This method is synchronized to prevent race conditions
     */
    public synchronized void init() throws SQLException {
        // Repeated calls return at once. Because the method is synchronized, a second thread waits
        // for the first to finish instead of running the steps twice.
        if (initialized) {
            return;
        }

        System.out.println("[Wild] Initializing Wild database...");

        // Step 1: Create database and tables
        createDatabase();
        // The order matters: tables go into the database created just before, and the maps are
        // loaded only once the tables exist, or their SELECTs would fail.
        createTables();

        // Step 2: Load initial data
        loadMapsFromDatabase();

        initialized = true;
        System.out.println("[Wild] Wild database initialized successfully");
    }

    /**
     * Create the database if it doesn't exist
     */
    private void createDatabase() throws SQLException {
        // Connects with no database selected, because the database may not exist yet.
        String connectionUrlWithoutDb = baseUrl;
        
        try (Connection conn = DriverManager.getConnection(connectionUrlWithoutDb, user, password);
             Statement stmt = conn.createStatement()) {
            
            // IF NOT EXISTS makes this a no-op on later starts, and the character set is applied
            // only when the database is first created.
            String createDbSql = String.format("CREATE DATABASE IF NOT EXISTS `%s` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci", dbName);
            stmt.executeUpdate(createDbSql);
            System.out.println("[Jetty] Database ensured: " + dbName);
            
            // Grant privileges to the user on this specific database
            if (!"root".equals(user)) {
                try {
                    // The doubled %% in the format yields a literal '%' host, so the grant covers
                    // this user connecting from any host.
                    String grantSql = String.format("GRANT ALL PRIVILEGES ON `%s`.* TO '%s'@'%%'", dbName, user);
                    stmt.executeUpdate(grantSql);
                    stmt.executeUpdate("FLUSH PRIVILEGES");
                    System.out.println("[Jetty] Privileges granted to " + user + " on " + dbName);
                } catch (SQLException e) {
                    System.out.println("[Jetty] Could not grant privileges: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Create all Wild tables
     */
    private void createTables() throws SQLException {
        // SQL statements for creating tables
        String[] createTables = {
            // 1. Create users table
            "CREATE TABLE IF NOT EXISTS wild_users ("+
            "    id INT AUTO_INCREMENT PRIMARY KEY,"+
            "    username VARCHAR(50) UNIQUE NOT NULL,"+
            "    is_admin TINYINT(1) DEFAULT 0,"+
            "    ghost_nid VARCHAR(21) UNIQUE,"+
            "    real_nid VARCHAR(21) UNIQUE,"+
            "    full_name VARCHAR(100),"+
            "    password_hash VARCHAR(255) NOT NULL,"+
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"+
            "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
            "    INDEX idx_username (username),"+
            "    INDEX idx_ghost_nid (ghost_nid)"+
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
            
            // 2. Create payment gateways table
            "CREATE TABLE IF NOT EXISTS wild_payment_gateways ("+
            "    id INT AUTO_INCREMENT PRIMARY KEY,"+
            "    gateway_type ENUM('stripe', 'paypal', 'square', 'braintree', 'authorize') NOT NULL,"+
            "    gateway_name VARCHAR(50) NOT NULL,"+
            "    is_active BOOLEAN DEFAULT false,"+
            "    config_data TEXT NOT NULL,"+
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"+
            "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
            "    UNIQUE KEY unique_gateway (gateway_type)"+
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
            
            // 3. Create apps table
            "CREATE TABLE IF NOT EXISTS wild_apps ("+
            "    app_id VARCHAR(255) PRIMARY KEY,"+
            "    app_name VARCHAR(255) NOT NULL,"+
            "    admin_nid VARCHAR(255) NOT NULL,"+
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"+
            "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
            "    INDEX idx_admin_nid (admin_nid)"+
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci",
            
            // 4. Create app actions table
            "CREATE TABLE IF NOT EXISTS wild_app_actions ("+
            "    id INT AUTO_INCREMENT PRIMARY KEY,"+
            "    app_id VARCHAR(255) NOT NULL,"+
            "    action_name VARCHAR(255) NOT NULL,"+
            "    script_path VARCHAR(1024) NOT NULL,"+
            "    script_type ENUM('php', 'sh', 'bat') NOT NULL,"+
            "    timeout_seconds INT DEFAULT 30,"+
            "    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"+
            "    updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"+
            "    FOREIGN KEY (app_id) REFERENCES wild_apps(app_id) ON DELETE CASCADE,"+
            "    UNIQUE KEY unique_app_action (app_id, action_name)"+
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci"
        };
        
        // Insert default Stripe gateway
        String insertGateway = "INSERT IGNORE INTO wild_payment_gateways (gateway_type, gateway_name, is_active, config_data) VALUES "+
                               "('stripe', 'Stripe', false, '{}')";
        
        // Array order matters: wild_app_actions declares a foreign key to wild_apps, so wild_apps
        // must be created first. Every statement is repeatable, and INSERT IGNORE together with
        // the unique key on gateway_type adds the default gateway row once, leaving an existing
        // row and its config untouched.
        try (Connection conn = this.getConnection();
             Statement stmt = conn.createStatement()) {
            
            // Create each table
            for (String sql : createTables) {
                stmt.executeUpdate(sql);
            }
            
            // Insert default gateway
            stmt.executeUpdate(insertGateway);

            System.out.println("[Wild] All tables created/verified");
        }
    }

    /**
     * Load all data from database into maps
     */
    public synchronized void loadMapsFromDatabase() throws SQLException {
        // Read into fresh maps first
        Map<String, AppRegistration> loadedApps = new ConcurrentHashMap<>();
        // Both maps are built from scratch and copied into the cache at the end, so rows removed
        // from the database also disappear from the cache and readers never see an empty map.
        Map<String, Map<String, AppAction>> loadedActions = new ConcurrentHashMap<>();
        
        // Load apps
        String sql = "SELECT app_id, admin_nid, app_name, created_at, updated_at FROM wild_apps";
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            // updated_at falls back to created_at when it is NULL. created_at is read without a
            // null check and relies on its CURRENT_TIMESTAMP default.
            while (rs.next()) {
                AppRegistration app = new AppRegistration(
                    rs.getString("app_id"),
                    rs.getString("admin_nid"),
                    rs.getString("app_name"),
                    rs.getTimestamp("created_at").getTime(),
                    rs.getTimestamp("updated_at") != null ? rs.getTimestamp("updated_at").getTime() : rs.getTimestamp("created_at").getTime()
                );
                // app_id is the primary key, so each key appears once and put never replaces an
                // entry loaded in this pass.
                loadedApps.put(rs.getString("app_id"), app);
            }
        }
        
        // Load actions
        String actionSql = "SELECT app_id, action_name, script_path, script_type, timeout_seconds, created_at, updated_at FROM wild_app_actions";
        // Actions are not checked against registeredApps; the foreign key already ties every
        // app_id to an existing app row.
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(actionSql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                String appId = rs.getString("app_id");
                String actionName = rs.getString("action_name");
                
                AppAction action = new AppAction(
                    appId,
                    actionName,
                    rs.getString("script_path"),
                    rs.getString("script_type"),
                    rs.getInt("timeout_seconds"),
                    rs.getTimestamp("created_at").getTime(),
                    rs.getTimestamp("updated_at") != null ? rs.getTimestamp("updated_at").getTime() : rs.getTimestamp("created_at").getTime()
                );
                
                // Add to appActions map
                Map<String, AppAction> appActionMap = loadedActions.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
                // computeIfAbsent above creates the inner map for an app's first action. The
                // unique key on (app_id, action_name) means this put never overwrites a loaded
                // action.
                appActionMap.put(actionName, action);
            }
        }
        
        registeredApps.putAll(loadedApps);
        registeredApps.keySet().retainAll(loadedApps.keySet());
        appActions.putAll(loadedActions);
        appActions.keySet().retainAll(loadedActions.keySet());
        
        // The action count sums the inner map sizes. For example, two apps holding 3 and 1 actions
        // log '2 apps and 4 actions'.
        System.out.println("[Wild] Loaded " + registeredApps.size() + " apps and " + 
                          appActions.values().stream().mapToInt(Map::size).sum() + " actions");
    }

    // Accessors for the in-memory maps
    
    public Map<String, AppRegistration> getRegisteredApps() {
        // Returns the live cache, not a copy. A caller's edits change the map but not the
        // database, and the next reload discards them.
        return registeredApps;
    }
    
    public Map<String, Map<String, AppAction>> getAppActions() {
        // Fresh inner maps are built on every reload, so an inner map
        // a caller keeps stops receiving updates.
        return appActions;
    }

    // Direct CRUD methods
    
    public void addAppRegistration(String appId, String adminNid, String appName) throws SQLException {
        // app_id is the primary key, so a duplicate makes executeUpdate throw and the reload below
        // is skipped. Both timestamps come from the column defaults.
        String sql = "INSERT INTO wild_apps (app_id, admin_nid, app_name) VALUES (?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, appId);
            pstmt.setString(2, adminNid);
            pstmt.setString(3, appName);
            pstmt.executeUpdate();
            // Reloads both tables in full on new connections while this insert connection is still
            // open, so each write costs a full read of both tables.
            loadMapsFromDatabase(); // Reload maps
        }
    }
    
    public void addAppAction(String appId, String actionName, String scriptPath, 
                           String scriptType, int timeoutSeconds) throws SQLException {
        // The foreign key requires appId to exist in wild_apps, the unique key rejects a second
        // action of the same name for that app, and scriptType has to fit the php/sh/bat ENUM. Any
        // of these fails with SQLException before the reload. timeoutSeconds is always written, so
        // this insert never uses the column default of 30.
        String sql = "INSERT INTO wild_app_actions (app_id, action_name, script_path, script_type, timeout_seconds) VALUES (?, ?, ?, ?, ?)";
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, appId);
            pstmt.setString(2, actionName);
            pstmt.setString(3, scriptPath);
            pstmt.setString(4, scriptType);
            pstmt.setInt(5, timeoutSeconds);
            pstmt.executeUpdate();
            loadMapsFromDatabase(); // Reload maps
        }
    }

    // Helper methods
    
    private Connection getConnection() throws SQLException {
        // Opens a new connection through DriverManager on every call with no pooling. Each caller
        // in this class closes it through try-with-resources.
        return DriverManager.getConnection(baseUrl + dbName, user, password);
    }
    
    // Public method to get database connection for simple CRUD operations
    public Connection getDBConnection() throws SQLException {
        // The caller owns the returned connection and must close it.
        return getConnection();
    }
    
    
}
