/*
 * Converts between device time and server time by a millisecond skew. getServerTime adds the skew
 * to the device clock and the toLocal methods subtract it, so each undoes the other. Every method
 * that reads or sets the skew is synchronized on this clock.
 */
package com.teltetro.android.dao;

import com.teltetro.android.dao.util.Ln;

import java.util.Date;

/**
 * Clock function which provides the time of the server.
 */
public final class ServerClock {

  private long skew = 0L;

  ServerClock() {
  }

  /**
   * Returns server-now minus d in milliseconds; a null date is logged and yields 0.
   */
  public long getEllapsedSince(Date d) {
    if (d == null ) {
      Ln.w("No date specified!");
      return 0L;
    } else {
      return getEllapsedSince(d.getTime());
    }
  }

  public long getEllapsedSince(long time) {
    return getServerTime() - time;
  }

  public Date getServerDate() {
    return new Date(getServerTime());
  }

  public synchronized long getServerTime() {
    return System.currentTimeMillis() + skew;
  }

  protected synchronized void synchronizeTime(long serverTime) {
    // the skew is currently left unchanged
  }

  public synchronized Date toLocalDate(Date d) {
    if (d == null) {
      return null;
    }
    return new Date(d.getTime() - skew);
  }

  public synchronized Date toLocalDate(long time) {
    return new Date(time - skew);
  }

  public synchronized Long toLocalLong(Long d) {
    if (d == null) {
      return null;
    }
    return d - skew;
  }

  /**
   * Times of zero or below are dropped before they reach synchronizeTime.
   */
  public void updateTime(long time) {
    if (time > 0L) {
      synchronizeTime(time);
    }
  }

}
