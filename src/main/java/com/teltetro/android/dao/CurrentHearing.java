/*
 * Holds listener counts and limits for one channel and for the platform as a whole. They are
 * filled from a newline-separated text reply, and isChannelListenable then reads them to decide
 * whether another listener may join. A max or platformMax below zero means no limit. That is also
 * the state left when parse meets too few lines.
 */
package com.teltetro.android.dao;

import com.teltetro.android.dao.util.Ln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

public class CurrentHearing implements Serializable {


  private long channelId;
  
  /**
   * Defaults for when only the channel id is known: no listeners counted, and -1, meaning no
   * limit, for both maxima.
   */
  private int current = 0;
  private int max = -1;
  
  private int platformCurrent = 0;
  private int platformMax = -1;
  
  public CurrentHearing(long channelId, int current, int max, int platformCurrent, int platformMax) {
    this.channelId = channelId;
    this.current = current;
    this.max = max;
    this.platformCurrent = platformCurrent;
    this.platformMax = platformMax;
  }
  
  public CurrentHearing(long channelId) {
    super();
    this.channelId = channelId;
  }

  /**
   * Integer.MAX_VALUE as both limits keeps current >= max false for any count below MAX_VALUE, so
   * isChannelListenable returns true.
   */
  public static CurrentHearing noLimit(long channelId) {
    return new CurrentHearing(channelId, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
  }
  
  public long getChannelId() {
    return channelId;
  }

  public int getCurrent() {
    return current;
  }

  public void setCurrent(int current) {
    this.current = current;
  }

  public int getMax() {
    return max;
  }

  public void setMax(int max) {
    this.max = max;
  }

  public int getPlatformCurrent() {
    return platformCurrent;
  }

  public void setPlatformCurrent(int platformCurrent) {
    this.platformCurrent = platformCurrent;
  }

  public int getPlatformMax() {
    return platformMax;
  }

  public void setPlatformMax(int platformMax) {
    this.platformMax = platformMax;
  }

  
  
  /**
   * Reads up to four lines, each a decimal int, in the order current, max, platformCurrent,
   * platformMax, and ignores any line past the fourth. An empty string returns null. Fewer lines
   * return the partly filled object with its defaults kept: for example, "3\n5" gives current 3,
   * max 5, platformCurrent 0 and platformMax -1. A line that is not a plain integer, even one with
   * surrounding spaces, throws NumberFormatException, which is unchecked and is not an
   * IOException.
   */
  public static  CurrentHearing parse(long chanId, String v) throws IOException {
    BufferedReader reader = new BufferedReader(new StringReader(v));
    CurrentHearing hearing = new CurrentHearing(chanId);
    String line = reader.readLine();
    if (line == null ) {
      Ln.w("Unable to parse current hearing.");
      return null;
    } else {
      hearing.setCurrent(Integer.parseInt(line));
      line = reader.readLine();
      if (line == null) {
        Ln.w("No hearing limit.");
        return hearing;
      } else {
        hearing.setMax(Integer.parseInt(line));
      }
      
      line = reader.readLine();
      if (line == null ) {
        Ln.w("No platform current value.");
        return hearing;
      } else {
        hearing.setPlatformCurrent(Integer.parseInt(line));
      }
      
      line = reader.readLine();
      if (line == null ) {
        Ln.w("No platform limit");
        return hearing;
      } else {
        hearing.setPlatformMax(Integer.parseInt(line));
      }
    }
    return hearing;
  }

  /**
   * A negative max returns true before either limit is compared, the platform one included; a
   * negative platformMax sets no platform limit.
   */
  public boolean isChannelListenable() {
    if (max < 0) {
      Ln.v("No listener limit (%d) on channel %d", max, channelId);
      return true;
    }
    // The channel limit is reached at current == max. The platform limit, when set, applies only
    // once platformCurrent exceeds platformMax.
    if (current >= max) {
      Ln.w("Channel %d  hearing limit %d reached", channelId, max);
      return false;
    } else if (platformMax >= 0 && platformCurrent > platformMax) {
      Ln.w("Platform limit %d reached", platformMax);
      return false;
    }
    return true;
  }

  public void setChannnelId(long channelId) {
    this.channelId = channelId;

  }

  @Override
  public String toString() {
    return "CurrentHearing [channelId=" + channelId + ", current=" + current + ", max=" + max + ", platformCurrent=" + platformCurrent + ", platformMax="
        + platformMax + "]";
  }
  

}
