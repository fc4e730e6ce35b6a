/*
 * Notes, for each transaction id that left rows in the hypergraph while still in the mempool,
 * the chain height at which it did so. getCount counts every note taken, getNidCount the
 * distinct ids noted. Notes from heights long past are dropped as blocks arrive.
 */
package anne.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MempoolTxHTracker {

  private final Map<Long, Integer> heightById = new ConcurrentHashMap<>();
  private final AtomicInteger count = new AtomicInteger();

  public void addTxH(Long txid, int height) {
    if (txid == null) {
      return;
    }
    heightById.put(txid, height);
    count.incrementAndGet();
  }

  public int getCount() {
    return count.get();
  }

  public int getNidCount() {
    return heightById.size();
  }

  /** Drops the notes taken below height and returns how many went. */
  public int pruneBelow(int height) {
    int removed = 0;
    Iterator<Map.Entry<Long, Integer>> iterator = heightById.entrySet().iterator();
    while (iterator.hasNext()) {
      if (iterator.next().getValue() < height) {
        iterator.remove();
        removed++;
      }
    }
    return removed;
  }
}
