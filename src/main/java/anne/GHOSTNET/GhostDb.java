/*
 * The connection pool of the ghost network's database. GHOSTDBManager creates the database and
 * then calls init with its URL; every caller takes a connection with getConnection and closes it
 * when done, which hands it back to the pool.
 */
package anne.GHOSTNET;

import java.sql.Connection;
import java.sql.SQLException;

import org.mariadb.jdbc.MariaDbPoolDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GhostDb {

  private static final Logger logger = LoggerFactory.getLogger(GhostDb.class);

  private static volatile MariaDbPoolDataSource dataSource;

  private GhostDb() {
  }

  public static synchronized void init(String url, String user, String password, int maxPoolSize) throws SQLException {
    shutdown();
    String poolUrl = url + (url.contains("?") ? "&" : "?") + "maxPoolSize=" + maxPoolSize;
    // the URL last: each setter of a data source that has its URL opens a pool of its own
    MariaDbPoolDataSource pool = new MariaDbPoolDataSource();
    pool.setUser(user);
    pool.setPassword(password);
    pool.setUrl(poolUrl);
    dataSource = pool;
    logger.info("Ghost database pool opened on {} ({} connections)", url, maxPoolSize);
  }

  public static Connection getConnection() throws SQLException {
    MariaDbPoolDataSource pool = dataSource;
    if (pool == null) {
      throw new SQLException("The ghost database is not open");
    }
    return pool.getConnection();
  }

  public static synchronized void shutdown() {
    MariaDbPoolDataSource pool = dataSource;
    dataSource = null;
    if (pool != null) {
      pool.close();
    }
  }
}
