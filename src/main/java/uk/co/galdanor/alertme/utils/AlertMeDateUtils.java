package uk.co.galdanor.alertme.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.galdanor.alertme.R;

/**
 * Places to hide useful methods for working with dates and times
 *
 */
public class AlertMeDateUtils {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms. ONE_DAY is 86,400,000 ms, and 7 × ONE_DAY = 604,800,000 still
     * fits in an int.
     */
    public static final int HALF_AN_HOUR = 30 * 60 * 1000;
    public static final int ONE_DAY = 24 * 60 * 60 * 1000;

    private static final String POST_MERIDIEM_UPPER_CASE = "PM";
    private static final String ANTE_MERIDIEM_UPPER_CASE = "AM";
    private static final String POST_MERIDIEM = "pm";
    private static final String ANTE_MERIDIEM = "am";

    /**
     * Format date and times in the "MMM dd, h:mm a" format
     *
     * @param timestamp
     * @return
     */
    public static String formatGeneralDateTime(long timestamp) {
        // A new SimpleDateFormat per call, since instances are not thread-safe. Locale.US keeps
        // month names and AM/PM in English for the lowercase step.
        SimpleDateFormat generalDateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.US);
        return timeMeridiemToLowerCase(generalDateFormat.format(new Date(timestamp)));
    }

    /**
     * Format short times in the "h:mm a" format
     *
     * @param timestamp
     * @return The short, formatted time
     */
    public static String formatShortTime(long timestamp) {
        SimpleDateFormat shortTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        return timeMeridiemToLowerCase(shortTimeFormat.format(new Date(timestamp)));
    }

    /**
     * Format short times in the "h:mma" format
     *
     * @param timestamp
     * @return The short, formatted time
     */
    public static String formatShortTimeCompact(long timestamp) {
        SimpleDateFormat shortTimeFormat = new SimpleDateFormat("h:mma", Locale.US);
        return timeMeridiemToLowerCase(shortTimeFormat.format(new Date(timestamp)));
    }

    /**
     * Format dates in the "MMM dd" format
     *
     * @param timestamp
     * @return
     */
    public static String formatShortDate(long timestamp) {
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.US);
        return shortDateFormat.format(new Date(timestamp));
    }

    /**
     * Format dates in the "MMM dd, yyyy" format
     *
     * @param timestamp
     * @return
     */
    public static String formatShortDatesWithYear(long timestamp) {
        SimpleDateFormat shortDateWithYearFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        return shortDateWithYearFormat.format(new Date(timestamp));
    }

    /**
     * Format week day from timestamp in the "EEEE" format
     *
     * @param timestamp
     * @return
     */
    public static String formatWeekDay(long timestamp) {
        SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEEE", Locale.US);
        return weekDayFormat.format(new Date(timestamp));
    }

    /**
     * Formatting time in the "11:13am 31.12.2011" format
     *
     * @param timestamp
     * @return
     */
    public static String formatTimeDate(long timestamp) {
        // hh is the hour 01–12, so 12:05 in the afternoon prints as "12:05pm", and 13:05 on 31 Dec
        // 2011 gives "01:05pm 31.12.2011".
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mma dd.MM.yyyy", Locale.US);
        return timeMeridiemToLowerCase(dateFormat.format(new Date(timestamp)));
    }

    /**
     * Formatting time in the "MM.dd.yy" format
     *
     * @param timestamp
     * @return
     */
    public static String formatCompactDate(long timestamp) {
        SimpleDateFormat compactDateFormat = new SimpleDateFormat("MM.dd.yy", Locale.US);
        return compactDateFormat.format(new Date(timestamp));
    }

    /**
     * Formats time in the "h:mm am/pm" format
     *
     * @param timestamp
     * @return
     */
    public static String formatTime(long timestamp) {
        return formatShortTime(timestamp);
    }

    /**
     * Formats date as "on MMM dd", but if date is on the current date it is returned as
     * "today" and if yesterday it is returned as "yesterday"
     *
     * @param timestamp
     * @return
     */
    public static String formatDate(long timestamp) {
        String message;

        // "today " and "yesterday " keep a trailing space; the "on" form has none.
        if (diff(timestamp, Calendar.DAY_OF_YEAR) == 0) {
            message = "today ";
        } else if (diff(timestamp, Calendar.DAY_OF_YEAR) == -1) {
            message = "yesterday ";
        } else {
            message = "on " + formatShortDate(timestamp);
        }

        return message;
    }

    /**
     * @param timeString
     * @return Replaces AM/PM with am/pm
     */
    public static String timeMeridiemToLowerCase(String timeString) {
        // Only the first AM and the first PM are replaced; the patterns here print at most one
        // marker.
        return timeString.replaceFirst(ANTE_MERIDIEM_UPPER_CASE, ANTE_MERIDIEM).replaceFirst(
                POST_MERIDIEM_UPPER_CASE, POST_MERIDIEM);
    }

    /**
     * @param timestamp
     * @param period
     * @return Returns the timestamp rounded to the next greater period. Example, if the period was
     * 30 minutes, then 12:20pm would be rounded to 12:30pm.
     */
    public static long roundTimeToGreater(long timestamp, long period) {
        // Always moves strictly forward: with a 30-minute period, 12:20 becomes 12:30 and 12:30
        // becomes 13:00. period must be non-zero.
        long mod = timestamp % period;
        return timestamp + period - mod;
    }

    /**
     * Converts amount of seconds to the end user descriptive string formatted time
     *
     * @param amount The amount in seconds
     * @return The end user descriptive string formatted time
     */
    public static String secondsToTimeString(int amount) {
        // 125 gives "2 min 5 sec", 45 gives "45 sec", and 120 gives "2 min 0 sec".
        StringBuffer result = new StringBuffer();

        int minutes = amount / 60;
        if (minutes != 0) {
            result.append(minutes + " min ");
        }
        int seconds = amount % 60;
        result.append(seconds + " sec");

        return result.toString();
    }

    /**
     * Format time for Event details
     *
     * @param timestamp
     * @return
     */
    public static String formatEventDateDetails(Context context, long timestamp) {
        Date today = new Date();
        Date eventDate = new Date(timestamp);
        String message = null;

        // Today yields an empty string rather than a label.
        if (DateUtils.isToday(timestamp)) {
            message = "";
        } else if (eventDate.getTime() - today.getTime() <= ONE_DAY) {
            message = context.getString(R.string.tomorrow);
        } else if (eventDate.getTime() - today.getTime() <= 7 * ONE_DAY) {
            message = formatWeekDay(timestamp);
        } else {
            message = formatShortDatesWithYear(timestamp);
        }

        return message;
    }

    /**
     * Returns the difference between desired timestamp and now in desired units
     *
     * @param time The time for difference with now, in milliseconds
     * @param field A constant Calendar class indicating the unit for the field
     * @return
     */
    public static long diff(long time, int field) {
        // Both times, shifted to local time, are floored to whole units of the field's current
        // length and then subtracted;
        // 0 means the same unit and -1 the unit before.
        long fieldTime = getFieldInMillis(field);
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        return ((time + cal.getTimeZone().getOffset(time)) / fieldTime)
                - ((now + cal.getTimeZone().getOffset(now)) / fieldTime);
    }

    /**
     * Returns the constant Calendar class field in milliseconds Calendar unit (DAY, MONTH, HOUR
     * etc) representing the desired field
     */
    private static final long getFieldInMillis(int field) {
        // Measures one unit starting from now in UTC, so a month is 28 to 31 days and a day is
        // always 24 hours.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = cal.getTimeInMillis();
        cal.add(field, 1);
        long after = cal.getTimeInMillis();
        return after - now;
    }
}
