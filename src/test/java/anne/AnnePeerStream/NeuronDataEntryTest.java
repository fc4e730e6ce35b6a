package anne.AnnePeerStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.AnneWallet.RelonsSuper;
import anne.gui.RelonDataEntry.DATA_SPACE;
import anne.neurons.Neuron;
import anne.neurons.NeuronAnndle;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Relons as the data views find them, in MariaDB at 127.0.0.1:3306 (root, no password). */
class NeuronDataEntryTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_neurondataentry";

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    @BeforeEach
    void openDatabase() throws SQLException {
        dropDatabase();
        Properties properties = new Properties();
        properties.setProperty("DB.Url", SERVER + DATABASE);
        properties.setProperty("DB.Username", "root");
        properties.setProperty("DB.Password", "");
        Db.init(new PropertyServiceImpl(properties), new DBCacheManagerImpl(new StatisticsManagerImpl(null)));
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase();
    }

    private static RelonsSuper find(List<RelonsSuper> relons, Long reln, Long to_a) {
        for (RelonsSuper r : relons) {
            if (reln.equals(r.getReln()) && to_a.equals(r.getToA())) {
                return r;
            }
        }
        return null;
    }

    @Test
    void aRelonBetweenTwoNidsIsFoundFromEitherSide() throws Exception {
        NeuronAnndle top = new NeuronAnndle("scat", 555L, "scat", (byte) 7, 8001L);
        assertEquals(Neuron.NEWNEURONSTATUS.NEW_OK, top.validateTxStage(8001L, 555L));
        Long parent = top.getNidEmulated();

        NeuronAnndle sub = NeuronAnndle.makeSubAnndle(parent, "kitten", 555L, 8002L);
        assertNotNull(sub);
        assertEquals(Neuron.NEWNEURONSTATUS.NEW_OK, sub.validateTxStage(8002L, 555L));
        Long child = sub.getNidEmulated();

        NeuronDataEntry fromParent = new NeuronDataEntry(parent, "scat", DATA_SPACE.ANNE);
        fromParent.chase();
        RelonsSuper down = find(fromParent.super_relons, NeuronAnndle.NID_SUBANNDLE, child);
        assertNotNull(down);

        NeuronDataEntry fromChild = new NeuronDataEntry(child, null, DATA_SPACE.ANNE);
        fromChild.chase();
        // the parent's relon, seen from the child it points at
        RelonsSuper seen = find(fromChild.super_relons_IN, NeuronAnndle.NID_SUBANNDLE, child);
        assertNotNull(seen);
        assertEquals(down.getTXID(), seen.getTXID());
        assertNotNull(find(fromChild.super_relons, NeuronAnndle.NID_SUBANNDLE_OF, parent));
        assertNull(find(fromChild.super_relons, NeuronAnndle.NID_SUBANNDLE, child));

        // its instance relon makes the child a sub anndle
        assertEquals(NeuronAnndle.NID_SUBANNDLE, fromChild.getBeNid());
        assertEquals("inst", fromChild.getNtypeText());
    }

    @Test
    void localNidsAreTheNinesAndStayOffAnnesWorldview() {
        for (int i = 0; i < 20; i++) {
            long nid = NeuronDataEntry.GEN_RANDOM_LOCAL_NID();
            assertTrue(NeuronDataEntry.isLocal9s(nid));
            assertTrue(nid > 0);
        }
        assertFalse(NeuronDataEntry.isLocal9s(8001L));
        assertFalse(new NeuronDataEntry(NeuronDataEntry.GEN_RANDOM_LOCAL_NID(), "ghost", DATA_SPACE.ANNE).isReal());
    }
}
