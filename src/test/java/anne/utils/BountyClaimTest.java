package anne.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A bounty claim judged by BountyHelper before it is sent, in MariaDB at 127.0.0.1:3306 (root, no password). */
class BountyClaimTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_bountyclaim";
    private static final long SPONSOR = 5001L, CLAIMER = 5002L, BOUNTY = 5003L, CLOSED = 5004L, PLAIN = 5005L;

    private static void dropDatabase() throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + DATABASE + "`");
        }
    }

    private static void sql(String statement, Object... values) throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER + DATABASE, "root", "");
             PreparedStatement ps = con.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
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
        String neuron = "INSERT INTO neurons (nid, height, latest, text, be, sponsored_by, freeze) VALUES (?, 1, TRUE, ?, ?, ?, ?)";
        sql(neuron, BOUNTY, "find the cat", Consts.NID_BOUNTY, SPONSOR, 0);
        sql(neuron, CLOSED, "find the dog", Consts.NID_BOUNTY, SPONSOR, 1);
        sql(neuron, PLAIN, "a plain neuron", Consts.NID_PERSON, SPONSOR, 0);
        sql(neuron, CLAIMER, "claimer", Consts.NID_PERSON, null, 0);
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase();
    }

    @Test
    void anOpenBountyIsJudgedForItsSponsorAndEveryOtherClaimRefused() throws SQLException {
        Map<Long, String> ok = BountyHelper.validateBountyClaimAndOpenACHAT(CLAIMER, BOUNTY, "anne://node", null);
        assertEquals(1, ok.size());
        assertTrue(ok.get(SPONSOR).contains("find the cat"), ok.toString());

        assertTrue(BountyHelper.validateBountyClaimAndOpenACHAT(CLAIMER, PLAIN, null, null).get(0L).contains("is not a bounty"));
        assertTrue(BountyHelper.validateBountyClaimAndOpenACHAT(CLAIMER, CLOSED, null, null).get(0L).contains("closed"));
        assertTrue(BountyHelper.validateBountyClaimAndOpenACHAT(SPONSOR, BOUNTY, null, null).get(0L).contains("own bounty"));

        sql("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_a, height) VALUES (?, ?, 0, ?, 1, ?, 2)",
                6001L, CLAIMER, Consts.NID_BOUNTY_CLAIM, BOUNTY);
        assertTrue(BountyHelper.validateBountyClaimAndOpenACHAT(CLAIMER, BOUNTY, null, null).get(0L).contains("already claimed"));
    }
}
