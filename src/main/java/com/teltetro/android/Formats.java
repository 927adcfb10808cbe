/*
 * Static helpers that turn dates and durations into display text through Android's DateUtils and
 * plural resources. formatBeginning converts a program element's broadcast start with the server
 * clock, then formats it as weekday, date and 24-hour time without the year. formatDuration takes
 * a podcast's own length, or falls back to its broadcast span, and chooses a seconds,
 * minutes-and-seconds, minutes, or hours-and-minutes form by size.
 */
package com.teltetro.android;

import android.content.Context;
import android.text.format.DateUtils;

import com.teltetro.android.bo.ProgramElement;
import com.teltetro.android.dao.DaoFactory;

import java.util.Date;

public class Formats {

    /**
     * Not instantiable; every member is static.
     */
    private Formats() {
    }

    public static String formatBeginning(Context context, ProgramElement element) {
        return formatDate(context,
                DaoFactory.instance().getServerClock().toLocalDate(element.getBroadcastBeginning()));
    }

    public static String formatDate(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_NO_YEAR |
                        DateUtils.FORMAT_24HOUR);
    }

    /**
     * Takes milliseconds and truncates them to whole seconds; for example, 90500 becomes 90 and is
     * shown as 01:30.
     */
    public static String formatDuration(long duration) {
        return DateUtils.formatElapsedTime(duration / 1000);
    }

    public static String formatDuration(Context context, ProgramElement element) {
        Long durationMillis = element.getPodcastDuration();
        // A missing or non-positive podcast duration is replaced by broadcast ending minus
        // beginning.
        if (null == durationMillis || durationMillis <= 0) {
            durationMillis = element.getBroadcastEnding().getTime() - element.getBroadcastBeginning().getTime();
        }

        // Milliseconds are truncated, so 59999 gives 59 seconds and takes the first branch.
        int durationSecs = (int) (durationMillis / 1000);

        // For less than 10 minutes, display minutes and seconds (e.g: 4min 20sec)
        if (durationSecs < 60) {
            return context.getResources().getQuantityString(R.plurals.time_second, durationSecs, durationSecs);
        } else if (durationSecs < 600) {
            // For example, 260 s gives 4 minutes and 20 seconds.
            int minutes = durationSecs / 60;
            int seconds = durationSecs % 60;
            return context.getResources().getQuantityString(R.plurals.time_minute, minutes, minutes)
                    + " "
                    + context.getResources().getQuantityString(R.plurals.time_second, seconds, seconds);
        }
        // Above 10 minutes, seconds are not displayed, only minutes
        else if (durationSecs < 3600) {
            int minutes = durationSecs / 60;
            return context.getResources().getQuantityString(R.plurals.time_minute, minutes, minutes);
        }
        // Above an hour, hours and minutes (e.g: 5h 26min)
        else {
            int hours = durationSecs / 3600;
            // For example, 19560 s gives 5 hours and (19560 - 18000) / 60 = 26 minutes; leftover
            // seconds are dropped.
            int minutes = (durationSecs - hours * 3600) / 60;
            return context.getResources().getQuantityString(R.plurals.time_hour, hours, hours)
                    + " "
                    + context.getResources().getQuantityString(R.plurals.time_minute, minutes, minutes);
        }
    }
}
