package anne.AnnePeerStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A full neuron audit window (Xvfb, DISPLAY=:99) comparing the pages a peer sends with our
 * neurons in MariaDB at 127.0.0.1:3306 (root, no password): ada, bday and acme, at heights 10 to 12.
 */
class FullNidAuditJFTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_nidaudit";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    @BeforeEach
    void ourNeurons() throws SQLException {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        IconFontSwing.register(FontAwesome.getIconFont()); // as ANNEGUI does at start
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("DB.Url", SERVER + DATABASE);
        properties.setProperty("DB.Username", "root");
        properties.setProperty("DB.Password", "");
        Db.init(new PropertyServiceImpl(properties), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
        try (Connection con = DriverManager.getConnection(SERVER + DATABASE, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("INSERT INTO anbl (anbl_id, anblstr) VALUES (1, 'ada'), (2, 'bday'), (3, 'acme')");
            stmt.executeUpdate("INSERT INTO neurons (nid, height, text, anbl_id) VALUES (1001, 10, 'ada', 1), (1002, 11, 'bday', 2), (1003, 12, 'acme', 3)");
        }
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase();
    }

    private static JsonArray page(Object... nidTextHeight) {
        JsonArray page = new JsonArray();
        for (int i = 0; i < nidTextHeight.length; i += 3) {
            JsonObject jo = new JsonObject();
            jo.addProperty("nid", (String) nidTextHeight[i]);
            jo.addProperty("text", (String) nidTextHeight[i + 1]);
            jo.addProperty("height", (Integer) nidTextHeight[i + 2]);
            page.add(jo);
        }
        return page;
    }

    private static FullNidAuditJF open() throws Exception {
        FullNidAuditJF[] fna = new FullNidAuditJF[1];
        SwingUtilities.invokeAndWait(() -> {
            fna[0] = new FullNidAuditJF(null, 77, 5L, 12, "frenly", 800, 400);
            fna[0].setLayout(null);
            fna[0].setVisible(true);
        });
        return fna[0];
    }

    private static JTable table(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTable) { return (JTable) child; }
            if (child instanceof Container) {
                JTable t = table((Container) child);
                if (t != null) { return t; }
            }
        }
        return null;
    }

    /** nid to finding, as the window lists them once the event thread has caught up. */
    private static Map<String, String> findings(FullNidAuditJF fna) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        TableModel model = table(fna.getContentPane()).getModel();
        Map<String, String> found = new HashMap<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            found.put((String) model.getValueAt(row, 0), (String) model.getValueAt(row, 5));
        }
        return found;
    }

    @Test
    void theAuditListsWhatDiffersAndTellsThePeerTheNidsItLacks() throws Exception {
        FullNidAuditJF fna = open();
        try {
            fna.processNeurons(page("1001", "ada", 10, "1002", "birthday", 11, "1004", "paris", 13));
            fna.doFinalRecap();
            JsonObject signal = new JsonObject();

            assertEquals(1, fna.buildFinalAuditSignal(signal));
            assertEquals("1003", signal.getAsJsonArray("audit_recap_we_are_missing").get(0).getAsJsonObject().get("nid").getAsString());
            assertEquals(Map.of("1002", "name differs", "1004", "we lack it", "1003", "they lack it"), findings(fna));
        } finally {
            SwingUtilities.invokeAndWait(fna::dispose);
        }
    }

    @Test
    void anAuditFromTheLastGoodHeightComparesOnlyTheNeuronsChangedSince() throws Exception {
        FullNidAuditJF fna = open();
        try {
            fna.bSTARTFROMLASTGOOD = true;
            fna.start_height = 12;
            fna.processNeurons(page("1003", "acme", 12));
            fna.doFinalRecap();

            assertEquals(0, fna.buildFinalAuditSignal(new JsonObject()));
            assertEquals(Map.of(), findings(fna));
        } finally {
            SwingUtilities.invokeAndWait(fna::dispose);
        }
    }
}
