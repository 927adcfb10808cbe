package com.teltetro.android.milobi;

/**
 * Holds the platform permission name as a full string constant.
 */
public final class Manifest {
  public static final class permission {
    public static final java.lang.String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
  }
}
