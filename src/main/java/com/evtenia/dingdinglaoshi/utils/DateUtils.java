package com.evtenia.dingdinglaoshi.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd")
 * and as the screens show them.
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {DEFAULT_PATTERN, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** A server date shown as "yyyy-MM-dd"; text that is not a date is shown as it is. */
    public static String formatDate(String date) {
        Date d = parseDate(date);
        return d == null ? (date == null ? "" : date) : formatDate(d, "yyyy-MM-dd");
    }

    /** A date in the pattern; a null pattern gives the server's "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern, Locale.CHINA).format(date);
    }

    public static String formatDate(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    /** Milliseconds as "mm:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** The time from start to end, two server dates, as formatDuration shows it. */
    public static String getTimeLength(String start, String end) {
        Date s = parseDate(start);
        Date e = parseDate(end);
        if (s == null || e == null) {
            return formatDuration(0);
        }
        return formatDuration(e.getTime() - s.getTime());
    }

    /** A server date; null when the text is empty or no date. */
    public static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
                format.setLenient(false);
                return format.parse(date.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static Date addMillis(Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** The day of one date with the time of day of the other, as a server date. */
    public static String mergeDateTime(Date day, Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return formatDate(c.getTime(), DEFAULT_PATTERN);
    }

    public static int minutesBetween(Date start, Date end) {
        return (int) ((end.getTime() - start.getTime()) / 60000L);
    }
}
