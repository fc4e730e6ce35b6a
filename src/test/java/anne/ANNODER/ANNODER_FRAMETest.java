package anne.ANNODER;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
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

/** The developer window (Xvfb, DISPLAY=:99) on a database of its own in MariaDB at 127.0.0.1:3306. */
class ANNODER_FRAMETest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_annoder";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase();
    }

    private static void tables(Container c, List<JTable> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTable) { found.add((JTable) child); }
            if (child instanceof Container) { tables((Container) child, found); }
        }
    }

    @Test
    void theWindowCountsEachTablesRowsAndShowsTheSelectedOne() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IconFontSwing.register(FontAwesome.getIconFont()); // as ANNEGUI does at start
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("DB.Url", SERVER + DATABASE);
        properties.setProperty("DB.Username", "root");
        properties.setProperty("DB.Password", "");
        Db.init(new PropertyServiceImpl(properties), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
        try (Connection con = DriverManager.getConnection(SERVER + DATABASE, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("INSERT INTO neurons (nid, height, text) VALUES (1001, 10, 'ada'), (1002, 11, 'bday')");
        }

        ANNODER_FRAME[] frame = new ANNODER_FRAME[1];
        // opened as ANNEGUI's ANNODER button opens it
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new ANNODER_FRAME();
            frame[0].setLocation(0, 0);
            frame[0].setVisible(true);
        });
        try {
            List<JTable> found = new ArrayList<>();
            tables(frame[0].getContentPane(), found);
            JTable tablesTable = found.get(0);
            JTable rowsTable = found.get(1);
            int neurons = -1;
            for (int row = 0; row < tablesTable.getRowCount(); row++) {
                if ("neurons".equals(tablesTable.getValueAt(row, 0))) { neurons = row; }
            }
            assertEquals(2, tablesTable.getValueAt(neurons, 1));

            int select = neurons;
            SwingUtilities.invokeAndWait(() -> tablesTable.setRowSelectionInterval(select, select));
            assertEquals(2, rowsTable.getRowCount());
            assertEquals("text", rowsTable.getColumnName(4));
            assertEquals("bday", rowsTable.getValueAt(1, 4));
        } finally {
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }
}
