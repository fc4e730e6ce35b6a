/*
 * A table whose rows follow from the blocks, kept one row per version and height, so that popping
 * blocks off can take it back to an earlier height.
 */
package brs.db.store;

public interface DerivedTable {

  /** Drops the rows above height and makes the highest remaining version of each the latest. */
  void rollback(int height);
}
