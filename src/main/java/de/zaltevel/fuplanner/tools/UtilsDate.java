/*
 * Formats epoch milliseconds as date or time text, parses text back into milliseconds, and
 * compares two instants by whole day. Every formatting overload ends in the private four-argument
 * getModifiedDate. When a Context is given, that method first switches the pattern's hour letters
 * to match the device's 12/24-hour setting. On API 18 and later it then lets the platform choose
 * the locale's best pattern for the requested fields. Overloads without a Context skip the
 * hour-letter step.
 */
package de.zaltevel.fuplanner.tools;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class UtilsDate {

    @Deprecated
    public static String getModifiedDateTime(long timeInMillis) {
        return getModifiedDateTime(null, timeInMillis);
    }

    public static String getModifiedDateTime(Context context, long timeInMillis) {
        return getModifiedDate(context, timeInMillis, "dd.MM.yy hh:mm");
    }

    @Deprecated
    public static String getModifiedTime(long timeInMillis) {
        return getModifiedTime(null, timeInMillis);
    }

    public static String getModifiedTime(Context context, long timeInMillis) {
        return getModifiedDate(context, timeInMillis, "hh:mm");
    }

    public static String getModifiedDate(long timeInMillis) {
        return getModifiedDate(null, timeInMillis, "dd.MM.yy");
    }

    public static String getModifiedDate(Context context, long timeInMillis, String dateFormat) {
        Locale locale = Locale.getDefault();
        return getModifiedDate(context, locale, timeInMillis, dateFormat);
    }

    private static String getModifiedDate(Context context, Locale locale, long timeInMillis, String dateFormat) {
        // With a Context, the hour letters follow the device setting: "hh:mm" becomes "HH:mm" in
        // 24-hour mode and "HH" becomes "hh" in 12-hour mode; a null Context leaves the pattern as
        // passed.
        if(context != null && DateFormat.is24HourFormat(context)){
            dateFormat = dateFormat.replaceAll("h", "H");
        }
        if(context != null && !DateFormat.is24HourFormat(context)){
            dateFormat = dateFormat.replaceAll("H", "h");
        }
        SimpleDateFormat simpleDateFormat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // getBestDateTimePattern treats the pattern as a skeleton of wanted fields and returns
            // a locale-appropriate pattern, so "dd.MM.yy" may come back reordered or with other
            // separators.
            simpleDateFormat = new SimpleDateFormat(getDateFormat(locale, dateFormat));
        } else {
            simpleDateFormat = new SimpleDateFormat(dateFormat, locale);
        }

        return simpleDateFormat.format(new Date(timeInMillis));
    }

    private static String getDateFormat(Locale locale, String dateFormat) {
        return DateFormat.getBestDateTimePattern(locale, dateFormat);
    }

    /**
     * Compares days since the epoch by integer division of the milliseconds by 86,400,000, so day
     * boundaries fall at UTC midnight, not local midnight; 0 and 86,399,999 count as the same day,
     * 86,400,000 as the next.
     */
    public static boolean dateEquals(long t1, long t2) {
        long t1d = t1 / (1000*60*60*24);
        long t2d = t2 / (1000*60*60*24);
        return t1d == t2d;
    }

    /**
     * Parses with the default locale and time zone; on a ParseException the stack trace is printed
     * and 0 is returned instead of throwing.
     */
    public static long stringToMillis(String str, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            return sdf.parse(str).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
