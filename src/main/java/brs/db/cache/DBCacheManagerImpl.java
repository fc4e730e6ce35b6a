/*
 * Named in-memory caches of database rows, keyed by id. Each lookup counts as a hit or a miss in
 * the statistics. Db empties every cache when a transaction rolls back, because a cached row may
 * hold a change the rollback took back; close empties them for good at shutdown.
 */
package brs.db.cache;

import brs.statistics.StatisticsManagerImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBCacheManagerImpl {

  private final StatisticsManagerImpl statisticsManager;

  private final Map<String, Map<Long, Object>> caches = new ConcurrentHashMap<>();

  private volatile boolean closed = false;

  public DBCacheManagerImpl(StatisticsManagerImpl statisticsManager) {
    this.statisticsManager = statisticsManager;
  }

  private Map<Long, Object> cache(String cacheName) {
    return caches.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<>());
  }

  /** The cached value, or null when the cache does not hold the key. */
  public <V> V get(String cacheName, long key, Class<V> type) {
    Object value = cache(cacheName).get(key);
    if (value != null) {
      statisticsManager.foundObjectInCache(cacheName);
    } else {
      statisticsManager.foundObjectNotInCache(cacheName);
    }
    return type.cast(value);
  }

  public void put(String cacheName, long key, Object value) {
    if (!closed) {
      cache(cacheName).put(key, value);
    }
  }

  public void remove(String cacheName, long key) {
    cache(cacheName).remove(key);
  }

  public void flushCache() {
    for (Map<Long, Object> cache : caches.values()) {
      cache.clear();
    }
  }

  public void close() {
    closed = true;
    flushCache();
  }
}
