/*
 * The clock counted from Consts.EPOCH_BEGINNING (milliseconds since 1970), plus the offset that
 * the peers' clocks suggest.
 */
package brs.services.impl;

import anne.utils.Consts;

import brs.services.TimeService;

public class TimeServiceImpl implements TimeService {

  private volatile int msAdjust = 0;

  @Override
  public int getSecondsElaspsedSinceEpoch() {
    return (int) (getMillisElaspsedSinceEpoch() / 1000);
  }

  @Override
  public long getMillisElaspsedSinceEpoch() {
    return System.currentTimeMillis() + msAdjust - Consts.EPOCH_BEGINNING;
  }

  @Override
  public int getMSAdjust() {
    return msAdjust;
  }

  @Override
  public void setMSAdjust(int msAdjust) {
    this.msAdjust = msAdjust;
  }
}
