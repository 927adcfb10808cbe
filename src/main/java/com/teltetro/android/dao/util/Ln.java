package com.teltetro.android.dao.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The application's only log gateway, writing through android.util.Log. The message is formatted
 * with String.format only when args are given; a format that does not match its args is logged
 * raw. A throwable, which may be null, is appended after the message.
 */
public final class Ln {

    /**
     * Level and tag. Until setConfig is called everything from VERBOSE up is logged.
     */
    public static class BaseConfig {
        protected int minimumLogLevel = Log.VERBOSE;
        protected String tag = "teltetro";

        protected BaseConfig() {
        }

        /**
         * VERBOSE when the application is debuggable, INFO otherwise; the tag is the package name.
         */
        public BaseConfig(Context context) {
            tag = context.getPackageName();
            minimumLogLevel = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? Log.VERBOSE : Log.INFO;
        }
    }

    private static BaseConfig config = new BaseConfig();

    private Ln() {
    }

    public static void setConfig(BaseConfig aConfig) {
        config = aConfig;
    }

    public static boolean isDebugEnabled() {
        return config.minimumLogLevel <= Log.DEBUG;
    }

    public static boolean isVerboseEnabled() {
        return config.minimumLogLevel <= Log.VERBOSE;
    }

    public static void v(String msg, Object... args) {
        println(Log.VERBOSE, null, msg, args);
    }

    public static void v(Throwable t, String msg, Object... args) {
        println(Log.VERBOSE, t, msg, args);
    }

    public static void d(String msg, Object... args) {
        println(Log.DEBUG, null, msg, args);
    }

    public static void d(Throwable t, String msg, Object... args) {
        println(Log.DEBUG, t, msg, args);
    }

    public static void i(String msg, Object... args) {
        println(Log.INFO, null, msg, args);
    }

    public static void i(Throwable t, String msg, Object... args) {
        println(Log.INFO, t, msg, args);
    }

    public static void w(String msg, Object... args) {
        println(Log.WARN, null, msg, args);
    }

    public static void w(Throwable t, String msg, Object... args) {
        println(Log.WARN, t, msg, args);
    }

    public static void e(String msg, Object... args) {
        println(Log.ERROR, null, msg, args);
    }

    public static void e(Throwable t, String msg, Object... args) {
        println(Log.ERROR, t, msg, args);
    }

    private static void println(int priority, Throwable t, String msg, Object[] args) {
        if (priority < config.minimumLogLevel) {
            return;
        }
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                // The raw format is logged instead.
            }
        }
        if (t != null) {
            text += '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, config.tag, text);
    }
}
