/*
 * Builds and keeps up the MySQL-family schema for ledger, tab, messaging, mail, identity,
 * swap-offer and sync data, and marks single cable messages as read. Schema setup runs in two
 * batches, each on its own connection from getConnection. The first batch creates the tables, one
 * view and one index. The second creates three views over the cable message tables, so those views
 * are made after their base tables. Every statement uses IF NOT EXISTS or OR REPLACE, so the setup
 * can run again on every start. markMessageAsRead reads and then updates one cable_msg row, and
 * both steps filter on the recipient.
 */
package anne.GHOSTNET;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Each method shown opens its own connection through getConnection and closes it with
 * try-with-resources before it returns, so no connection is held between calls.
 */
public class GHOSTDBManager {

    /**
     * Creates or checks the full schema, and catches and prints every exception from both batches,
     * so SQL errors here never reach the caller. The keys set several rules. ghost_tabs allows one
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
            // swallowed, so the view batch below is still attempted.
            e.printStackTrace();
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
            // View errors are printed and not rethrown, for example a missing cable_msg table
            // after the first batch failed.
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
}
