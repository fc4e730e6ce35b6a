/*
 * Counts what the node does for its log: cache hits and misses per cache, and blocks pushed, with
 * the rate logged every 500 blocks.
 */
package brs.statistics;

import brs.services.TimeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsManagerImpl {

  private static final Logger logger = LoggerFactory.getLogger(StatisticsManagerImpl.class);

  private static final int BLOCKS_PER_REPORT = 500;

  private final TimeService timeService;

  private final Map<String, AtomicLong> cacheHits = new ConcurrentHashMap<>();
  private final Map<String, AtomicLong> cacheMisses = new ConcurrentHashMap<>();

  private int addedBlockCount;
  private long firstBlockAddedMillis;

  public StatisticsManagerImpl(TimeService timeService) {
    this.timeService = timeService;
  }

  public void foundObjectInCache(String cacheName) {
    cacheHits.computeIfAbsent(cacheName, k -> new AtomicLong()).incrementAndGet();
  }

  public void foundObjectNotInCache(String cacheName) {
    cacheMisses.computeIfAbsent(cacheName, k -> new AtomicLong()).incrementAndGet();
  }

  /** Hits divided by lookups of the named cache, 0 before its first lookup. */
  public double getCacheHitRatio(String cacheName) {
    long hits = cacheHits.getOrDefault(cacheName, new AtomicLong()).get();
    long misses = cacheMisses.getOrDefault(cacheName, new AtomicLong()).get();
    return hits + misses == 0 ? 0 : (double) hits / (hits + misses);
  }

  public synchronized void blockAdded() {
    if (addedBlockCount == 0) {
      firstBlockAddedMillis = timeService.getMillisElaspsedSinceEpoch();
    }
    addedBlockCount++;
    if (addedBlockCount == BLOCKS_PER_REPORT) {
      long millis = Math.max(1, timeService.getMillisElaspsedSinceEpoch() - firstBlockAddedMillis);
      logger.info("{} blocks in {} ms, {} blocks/s", BLOCKS_PER_REPORT, millis, String.format("%.2f", BLOCKS_PER_REPORT * 1000.0 / millis));
      for (String cacheName : cacheHits.keySet()) {
        logger.info("cache {} hit ratio {}", cacheName, String.format("%.3f", getCacheHitRatio(cacheName)));
      }
      addedBlockCount = 0;
    }
  }
}
