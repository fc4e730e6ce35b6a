/*
 * The node's MariaDB database. init opens a connection pool on the URL, user and password from
 * the settings (creating the database when it is missing) and runs the schema in /db/schema.sql,
 * whose statements are all repeatable. SQL goes through useDSLContext, which hands a jOOQ context
 * to the caller: outside a transaction each statement takes a pooled connection and commits on its
 * own; between beginTransaction and endTransaction the thread keeps one connection, and every
 * useDSLContext on that thread joins it until commitTransaction or rollbackTransaction. A rollback
 * also empties the caches, since they may hold rows the rollback took back.
 */
package brs.db.sql;

import anne.props.Props;
import brs.db.BlockDb;
import brs.db.TransactionDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.store.Dbs;
import brs.props.PropertyService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.mariadb.jdbc.MariaDbPoolDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Db {

  private static final Logger logger = LoggerFactory.getLogger(Db.class);

  private static final String SCHEMA_RESOURCE = "/db/schema.sql";

  private static final SQLDialect DIALECT = SQLDialect.MARIADB;

  private static final ThreadLocal<Connection> localConnection = new ThreadLocal<>();

  private static volatile MariaDbPoolDataSource dataSource;
  private static DBCacheManagerImpl dbCacheManager;
  private static Dbs dbs;

  /**
   * A statement that hands back a value. It is also a Consumer, so that a lambda which fits both
   * forms (ctx -> ctx.fetchCount(...)) resolves to this one and keeps its value.
   */
  @FunctionalInterface
  public interface DSLFunction<T> extends Consumer<DSLContext> {
    T apply(DSLContext ctx);

    @Override
    default void accept(DSLContext ctx) {
      apply(ctx);
    }
  }

  private Db() {
  }

  public static synchronized void init(PropertyService propertyService, DBCacheManagerImpl dbCacheManager) {
    String url = propertyService.getString(Props.DB_URL);
    String user = propertyService.getString(Props.DB_USERNAME);
    String password = propertyService.getString(Props.DB_PASSWORD);
    Db.dbCacheManager = dbCacheManager;
    try {
      // the URL last: each setter of a data source that has its URL opens a pool of its own
      MariaDbPoolDataSource pool = new MariaDbPoolDataSource();
      pool.setUser(user);
      pool.setPassword(password);
      pool.setUrl(withDatabaseCreation(url));
      dataSource = pool;
      logger.info("Database {} opened", url);
      createSchema();
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot open the database " + url + ": " + e.getMessage(), e);
    }
    TransactionDb transactionDb = new SqlTransactionDb();
    dbs = new Dbs(new BlockDb(transactionDb), transactionDb);
  }

  private static String withDatabaseCreation(String url) {
    if (url.contains("createDatabaseIfNotExist")) {
      return url;
    }
    return url + (url.contains("?") ? "&" : "?") + "createDatabaseIfNotExist=true";
  }

  private static void createSchema() throws SQLException {
    String schema;
    try (InputStream in = Db.class.getResourceAsStream(SCHEMA_RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException("Missing resource " + SCHEMA_RESOURCE);
      }
      schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + SCHEMA_RESOURCE, e);
    }
    try (Connection con = dataSource.getConnection(); Statement stmt = con.createStatement()) {
      for (String sql : splitStatements(schema)) {
        stmt.execute(sql);
      }
    }
  }

  /** The statements of a script: ';' ends one, and lines starting with -- are comments. */
  static List<String> splitStatements(String script) {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    for (String line : script.split("\n")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("--")) {
        continue;
      }
      current.append(line).append('\n');
      if (trimmed.endsWith(";")) {
        String sql = current.toString().trim();
        statements.add(sql.substring(0, sql.length() - 1));
        current.setLength(0);
      }
    }
    if (current.toString().trim().length() > 0) {
      statements.add(current.toString().trim());
    }
    return statements;
  }

  public static Dbs getDbsByDatabaseType() {
    return dbs;
  }

  private static MariaDbPoolDataSource dataSource() {
    MariaDbPoolDataSource ds = dataSource;
    if (ds == null) {
      throw new IllegalStateException("Db.init has not run");
    }
    return ds;
  }

  private static DSLContext context() {
    Connection con = localConnection.get();
    if (con != null) {
      return DSL.using(con, DIALECT);
    }
    return DSL.using(dataSource(), DIALECT);
  }

  public static void useDSLContext(Consumer<DSLContext> consumer) {
    consumer.accept(context());
  }

  public static <T> T useDSLContext(DSLFunction<T> function) {
    return function.apply(context());
  }

  public static boolean isInTransaction() {
    return localConnection.get() != null;
  }

  public static void beginTransaction() {
    if (localConnection.get() != null) {
      throw new IllegalStateException("Transaction already in progress");
    }
    try {
      Connection con = dataSource().getConnection();
      con.setAutoCommit(false);
      localConnection.set(con);
    } catch (SQLException e) {
      throw new IllegalStateException(e.toString(), e);
    }
  }

  public static void commitTransaction() {
    Connection con = localConnection.get();
    if (con == null) {
      throw new IllegalStateException("Not in transaction");
    }
    try {
      con.commit();
    } catch (SQLException e) {
      throw new IllegalStateException(e.toString(), e);
    }
  }

  public static void rollbackTransaction() {
    Connection con = localConnection.get();
    if (con == null) {
      throw new IllegalStateException("Not in transaction");
    }
    try {
      con.rollback();
    } catch (SQLException e) {
      throw new IllegalStateException(e.toString(), e);
    } finally {
      if (dbCacheManager != null) {
        dbCacheManager.flushCache();
      }
    }
  }

  /** Gives the thread's connection back to the pool; work not committed is rolled back. */
  public static void endTransaction() {
    Connection con = localConnection.get();
    if (con == null) {
      throw new IllegalStateException("Not in transaction");
    }
    localConnection.remove();
    try {
      con.rollback();
      con.setAutoCommit(true);
    } catch (SQLException e) {
      logger.warn("Ending the transaction failed: {}", e.toString());
    } finally {
      try {
        con.close();
      } catch (SQLException e) {
        logger.warn("Closing the connection failed: {}", e.toString());
      }
    }
  }

  public static synchronized void shutdown() {
    MariaDbPoolDataSource ds = dataSource;
    dataSource = null;
    if (ds != null) {
      ds.close();
      logger.info("Database shutdown completed");
    }
  }
}
