/*
 * The derived tables a pop-off takes back: each store that keeps such a table registers it here
 * when it is made, and the block processor rolls every registered table back to the new height.
 */
package brs.db.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DerivedTableManager {

  private final List<DerivedTable> derivedTables = new CopyOnWriteArrayList<>();

  public void registerDerivedTable(DerivedTable table) {
    derivedTables.add(table);
  }

  public List<DerivedTable> getDerivedTables() {
    return derivedTables;
  }
}
