package anne.ALOCALONLY;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.GHOSTNET.GhostDb;
import anne.utils.Consts;

import brs.props.PropertyServiceImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The ghost explorer (Xvfb, DISPLAY=:99) on the ghost network's database of its own in MariaDB at
 * 127.0.0.1:3306, holding one local neuron named by a relon and given a second relon.
 */
class GhostExplorerTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_ghostexplorer";
    private static final long GHOST = 99999123L;

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    // the node keeps its ghost database in ANNE, set while it loads
    private static void ghostManager(GHOSTDBManager manager) throws Exception {
        Field f = ANNE.class.getDeclaredField("GHOSTM");
        f.setAccessible(true);
        f.set(null, manager);
    }

    @AfterEach
    void dropIt() throws Exception {
        ghostManager(null);
        GhostDb.shutdown();
        dropDatabase();
    }

    private static void tables(Container c, List<JTable> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTable) { found.add((JTable) child); }
            if (child instanceof Container) { tables((Container) child, found); }
        }
    }

    @Test
    void theExplorerListsEachLocalNeuronByNameAndShowsItsRelons() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IconFontSwing.register(FontAwesome.getIconFont()); // as ANNEGUI does at start
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("node.GHOST_DB_MAX_CONNECTIONS", "3");
        ANNE.propertyService = new PropertyServiceImpl(properties);
        GHOSTDBManager manager = new GHOSTDBManager(SERVER, SERVER + DATABASE, DATABASE, "root", "");
        manager.init();
        ghostManager(manager);
        try (Connection con = manager.getConnection(); PreparedStatement ps = con.prepareStatement(
                "INSERT INTO ghost_relons (transaction_id, ntype, from_nid, type, reln, to_type, to_s, height) VALUES (?, 1, ?, ?, ?, 7, ?, ?)")) {
            Object[][] rows = {{1L, GHOST, 1, Consts.NID_NAME, "my ghost", 5}, {2L, GHOST, 2, 4242L, "a note", 6}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }

        GhostExplorer[] explorer = new GhostExplorer[1];
        // opened as ANNEGUI.launchGhosts opens it
        SwingUtilities.invokeAndWait(() -> {
            explorer[0] = new GhostExplorer(null, 900, 400);
            explorer[0].setLocation(0, 0);
            explorer[0].setVisible(true);
        });
        try {
            List<JTable> found = new ArrayList<>();
            tables(explorer[0].getContentPane(), found);
            JTable neurons = found.get(0);
            JTable relons = found.get(1);
            assertEquals(1, neurons.getRowCount());
            assertEquals("my ghost", neurons.getValueAt(0, 0));
            assertEquals("99999123", neurons.getValueAt(0, 1));
            assertEquals(2, neurons.getValueAt(0, 4));

            SwingUtilities.invokeAndWait(() -> neurons.setRowSelectionInterval(0, 0));
            assertEquals(2, relons.getRowCount());
            assertEquals("a note", relons.getValueAt(1, 3));
        } finally {
            SwingUtilities.invokeAndWait(explorer[0]::dispose);
        }
    }
}
