/*
 * The node's clock, counted from Consts.EPOCH_BEGINNING and corrected by the offset the peers
 * report.
 */
package brs.services;

public interface TimeService {

  int getSecondsElaspsedSinceEpoch();

  long getMillisElaspsedSinceEpoch();

  /** Milliseconds added to the local clock so that it agrees with the peers. */
  int getMSAdjust();

  void setMSAdjust(int msAdjust);
}
