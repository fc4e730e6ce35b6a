package anne.utils;

import static anne.db.tables.Neurons.NEURONS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.db.tables.records.NaplexRecord;
import anne.db.tables.records.NarrRecord;
import anne.neurons.Neuron;
import anne.neurons.NeuronAnndle;
import anne.neurons.NeuronKeylessClass;
import anne.neurons.NumberInteger;
import anne.http.broadcasters.ChildRelons.SellerHelper;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Neurons made and changed through NeuronHelper, in MariaDB at 127.0.0.1:3306 (root, no password). */
class NeuronHelperTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_neuronhelper";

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
        NEURONCACHE.nukeEntireCache();
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase();
    }

    private static List<Long> relns(Collection<NarrRecord> relons) {
        List<Long> relns = new ArrayList<>();
        for (NarrRecord r : relons) {
            relns.add(r.getReln());
        }
        return relns;
    }

    @Test
    void aNeuronMadeByItsTransactionIsReadBackAndMinedOnce() throws Exception {
        long txid = 7001L;
        NumberInteger numb = new NumberInteger("42", 555L, "42", (byte) 4, txid);
        assertEquals(Neuron.NEWNEURONSTATUS.NEW_OK, numb.validateTxStage(txid, 555L));

        // the nid follows from the transaction, so the neuron rebuilt at mining is the same one
        Long nid = numb.getNidEmulated();
        assertEquals(Conversions.getSeededLongFromAnotherLong(txid), nid);
        assertEquals(nid, new NumberInteger("42", 555L, "42", (byte) 4, txid).getNidEmulated());

        Collection<NaplexRecord> asset = NeuronHelper.getAsset(nid);
        assertEquals(1, asset.size());
        NaplexRecord n = asset.iterator().next();
        assertEquals("42", n.getText());
        assertEquals(Consts.NID_INTEGER, n.getBe());
        assertEquals(Consts.NID_ANNE, n.getOwnedBy());
        assertEquals(-1, n.getHeight().intValue());

        List<Long> relns = relns(NeuronHelper.getAssetRels(nid));
        assertTrue(relns.contains(Consts.NID_INST), relns.toString());
        assertTrue(relns.contains(Consts.NID_EVAL), relns.toString());
        assertTrue(relns.contains(Consts.NID_NAME), relns.toString());

        // validating the same transaction again makes nothing new
        assertEquals(Neuron.NEWNEURONSTATUS.EXISTING_THROW,
            new NumberInteger("42", 555L, "42", (byte) 4, txid).validateTxStage(txid, 555L));
        assertEquals(1, NeuronHelper.getAsset(nid).size());
        assertEquals(3, NeuronHelper.getAssetRels(nid).size());

        NeuronHelper.updateHeightAtMining(nid, 12);
        assertEquals(12, NeuronHelper.getAsset(nid).iterator().next().getHeight().intValue());
        assertEquals((byte) 1, NEURONCACHE.getNeuron(nid).getConfirmed().byteValue());
        // a neuron already mined keeps its height
        NeuronHelper.updateHeightAtMining(nid, 13);
        assertEquals(12, NeuronHelper.getAsset(nid).iterator().next().getHeight().intValue());
    }

    @Test
    void anAnndleMadeAtValidationIsTheOneItsMiningKeeps() throws Exception {
        long txid = 7002L;
        NeuronAnndle anndle = new NeuronAnndle("myanndle", 555L, "myanndle", (byte) 7, txid);
        assertEquals(Neuron.NEWNEURONSTATUS.NEW_OK, anndle.validateTxStage(txid, 555L));

        // mining makes the anndle as TheMother.manualKeylessSellableNeuron does, under the nid
        // MakeGlobalTx seeds from the txid and "anndle"
        Long nid = Conversions.getSeededLongFromString(txid + "anndle");
        NeuronKeylessClass mined = new NeuronKeylessClass("myanndle", 555L, "", (byte) 7,
            Conversions.getSeededLongFromAnotherLong(nid), Consts.NID_ANNDLE);
        mined.setOwnedBy(Consts.NID_ANNE);
        mined.setNType((byte) 1);
        mined.setNewEmulatedManual(nid);
        mined.setForceHeight(12);
        Db.useDSLContext(ctx -> {
            try {
                mined.makekeyless_sellable(ctx, nid);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        assertEquals(nid, anndle.getNidEmulated());
        int anndles = Db.useDSLContext(ctx -> ctx.fetchCount(NEURONS, NEURONS.TEXT.eq("myanndle")));
        assertEquals(1, anndles);
        assertEquals(12, NeuronHelper.getAsset(nid).iterator().next().getHeight().intValue());
        assertEquals("myanndle", DBHelper.getTextFromAnblId(NEURONCACHE.getNeuron(nid).getAnblId()));
        // its level is kept, so a sub anndle can be made below it
        assertTrue(NeuronAnndle.makeSubAnndle(nid, "blog", 555L, 7003L) != null);
    }

    @Test
    void aFrozenSellableIsRefusedUntilItThaws() throws Exception {
        Long nid = 424242L;
        NeuronKeylessClass sellable = new NeuronKeylessClass("nume 4242", 555L, "", (byte) 7,
            Conversions.getSeededLongFromAnotherLong(nid), Consts2.NID_NUME);
        sellable.setOwnedBy(Consts.NID_ANNE);
        sellable.setNType((byte) 1);
        sellable.setNewEmulatedManual(nid);
        sellable.setForceHeight(5);
        Db.useDSLContext(ctx -> {
            try {
                sellable.makekeyless_sellable(ctx, nid);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        assertEquals("", SellerHelper.validateSellable(nid));

        Db.useDSLContext(ctx -> {
            NeuronHelper.freezeNid(ctx, nid, (byte) 1);
        });
        assertTrue(SellerHelper.validateSellable(nid).contains("froze"), SellerHelper.validateSellable(nid));
        assertTrue(FreezeHelper.isFroze(nid));

        Db.useDSLContext(ctx -> {
            NeuronHelper.freezeNid(ctx, nid, (byte) 0);
        });
        assertEquals("", SellerHelper.validateSellable(nid));
    }
}
