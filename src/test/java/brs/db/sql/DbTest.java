package brs.db.sql;

import static anne.db.tables.Relons.RELONS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brs.db.cache.DBCacheManagerImpl;
import brs.props.PropertyServiceImpl;
import brs.statistics.StatisticsManagerImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.jooq.impl.DSL;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Db against the MariaDB at 127.0.0.1:3306 (root, no password), in a database of its own. */
public class DbTest {

    public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DATABASE = "anne_test_db";

    private final DBCacheManagerImpl cache = new DBCacheManagerImpl(new StatisticsManagerImpl(null));

    public static PropertyServiceImpl settings(String database) {
        Properties properties = new Properties();
        properties.setProperty("DB.Url", SERVER + database);
        properties.setProperty("DB.Username", "root");
        properties.setProperty("DB.Password", "");
        return new PropertyServiceImpl(properties);
    }

    public static void dropDatabase(String database) throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER, "root", ""); Statement stmt = con.createStatement()) {
            stmt.executeUpdate("DROP DATABASE IF EXISTS `" + database + "`");
        }
    }

    @AfterEach
    void dropIt() throws SQLException {
        Db.shutdown();
        dropDatabase(DATABASE);
    }

    @Test
    void initOnAnEmptyServerCreatesTheDatabaseWithEveryTableAndCanRunAgain() throws SQLException {
        dropDatabase(DATABASE);
        Db.init(settings(DATABASE), cache);

        List<String> tables = Db.useDSLContext(ctx -> ctx.select(DSL.field("table_name", String.class))
            .from("information_schema.tables").where(DSL.field("table_schema").eq(DATABASE))
            .fetch(0, String.class));
        for (String table : new String[] {"block", "transaction", "account", "neurons", "relons", "relons_payment",
            "relons_this_annode_only", "collab3", "anbl", "anbls", "anneid", "anne_auth", "lnots", "narr", "naplex", "beline"}) {
            assertTrue(tables.contains(table), table + " missing from " + tables);
        }

        // the next start finds the schema in place and keeps what it holds
        Db.useDSLContext(ctx -> {
            insertRelon(ctx, 1L);
        });
        Db.shutdown();
        Db.init(settings(DATABASE), cache);
        int relons = Db.useDSLContext(ctx -> ctx.fetchCount(RELONS));
        assertEquals(1, relons);
    }

    @Test
    void aTransactionKeepsWhatItCommitsAndDropsWhatItRollsBackWithTheCaches() {
        Db.init(settings(DATABASE), cache);
        assertFalse(Db.isInTransaction());
        Db.beginTransaction();
        try {
            Db.useDSLContext(ctx -> {
                insertRelon(ctx, 1L);
            });
            Db.commitTransaction();
            Db.useDSLContext(ctx -> {
                insertRelon(ctx, 2L);
            });
            cache.put("account", 7L, "cached during the transaction");
            Db.rollbackTransaction();
        } finally {
            Db.endTransaction();
        }
        assertFalse(Db.isInTransaction());
        assertEquals(List.of(1L), Db.useDSLContext(ctx -> ctx.select(RELONS.TRANSACTION_ID).from(RELONS).fetch(RELONS.TRANSACTION_ID)));
        assertNull(cache.get("account", 7L, String.class));
    }

    private static void insertRelon(org.jooq.DSLContext ctx, long txid) {
        ctx.insertInto(RELONS)
            .set(RELONS.TRANSACTION_ID, txid).set(RELONS.FROM_NID, 10L).set(RELONS.TYPE, (byte) 1)
            .set(RELONS.RELN, 20L).set(RELONS.TO_TYPE, (byte) 1).set(RELONS.TO_A, 30L).set(RELONS.HEIGHT, 5)
            .execute();
    }
}
