package anne.GHOSTNET;

import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ANNE;
import brs.props.PropertyServiceImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ghost network's database made by GHOSTDBManager on the MariaDB at 127.0.0.1:3306. */
class GHOSTDBManagerTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_ghost";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    @AfterEach
    void drop() throws SQLException {
        GhostDb.shutdown();
        dropDatabase();
    }

    @Test
    void managerCreatesTheDatabaseWithItsTablesAndViews() throws SQLException {
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("node.GHOST_DB_MAX_CONNECTIONS", "3");
        ANNE.propertyService = new PropertyServiceImpl(properties);

        GHOSTDBManager manager = new GHOSTDBManager(SERVER, SERVER + DATABASE, DATABASE, "root", "");
        manager.init();

        List<String> tables = new ArrayList<>();
        try (Connection con = manager.getConnection(); Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("SHOW FULL TABLES")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        for (String table : new String[] {"ghost_ledger", "ghost_tabs", "cables", "cable_msg", "cable_participants",
            "public_group_msg", "usermap", "external_amails", "amail_recipients", "identity_domain_mapper", "ghost_relons",
            "adffastoffer", "adfswapmidmanne", "ghost_sync", "ghost_sync_state", "cable_msg_reactions",
            "group_reaction_summary2", "mirror_cursor", "group_reaction_individual2", "identity_resolution_view",
            "user_cable_messages", "user_unread_counts", "latest_cable_message"}) {
            assertTrue(tables.contains(table), table + " missing from " + tables);
        }
    }
}
