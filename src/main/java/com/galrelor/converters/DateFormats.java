/*
 * Holds shared DateFormatter instances for the fixed display and exchange patterns the app uses,
 * plus helpers that build locale- or device-dependent formatters. The fixed-pattern instances are
 * created once when the class loads. parseDate reads text in the dateTimeUs layout, and
 * getDeviceTimeFormat reads the Android time setting on first use and then serves the formatter
 * cached in static fields.
 */
package com.galrelor.converters;

import android.content.Context;
import android.text.format.DateFormat;

import com.galrelor.common.converters.format.DateFormatter;
import app.logging.AppLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormats {
    /**
     * h is the 12-hour clock with no am/pm marker, so 9:05 and 21:05 both print as 9:05;
     * shortTimeAmPm adds the marker.
     */
    public final static DateFormatter shortTime = DateFormatter.getInstance("h:mm");
    public final static DateFormatter shortTimeAmPm = DateFormatter.getInstance("h:mm a");
    public final static DateFormatter time24 = DateFormatter.getInstance("HH:mm:ss");
    public final static DateFormatter shortDate = DateFormatter.getInstance("M/dd/yyyy");
    public final static DateFormatter shortDatePadded = DateFormatter.getInstance("MM/dd/yyyy");
    public final static DateFormatter dateTimeUs = DateFormatter.getInstance("MM/dd/yyyy HH:mm:ss");
    public final static DateFormatter weekdayFull = DateFormatter.getInstance("EEEE");
    public final static DateFormatter weekdayShort = DateFormatter.getInstance("EEE");
    public final static DateFormatter weekdayLetter = DateFormatter.getInstance("E");
    public final static DateFormatter dayOfMonthPadded = DateFormatter.getInstance("dd");
    public final static DateFormatter dayOfMonth = DateFormatter.getInstance("d");
    public final static DateFormatter monthFull = DateFormatter.getInstance("MMMM");
    public final static DateFormatter monthDay = DateFormatter.getInstance("MMM d");
    public final static DateFormatter monthShort = DateFormatter.getInstance("MMM");
    public final static DateFormatter monthDayPadded = DateFormatter.getInstance("MMM dd");
    public final static DateFormatter weekdayMonthFullDay = DateFormatter.getInstance("EEE, MMMM dd");
    public final static DateFormatter weekdayMonthShortDay = DateFormatter.getInstance("EEE, MMM dd");
    public final static DateFormatter weekdayMonthDayYear = DateFormatter.getInstance("EEE, MMM dd yyyy");
    public final static DateFormatter weekdayMonthDayCommaYear = DateFormatter.getInstance("EEE, MMM dd, yyyy");
    public final static DateFormatter monthDayYear = DateFormatter.getInstance("MMM dd yyyy");
    public final static DateFormatter monthDayCommaYear = DateFormatter.getInstance("MMM dd, yyyy");
    public final static DateFormatter monthFullDayCommaYear = DateFormatter.getInstance("MMMM dd, yyyy");
    public final static DateFormatter isoDateTime = DateFormatter.getInstance("yyyy-MM-dd HH:mm:ss");
    public final static DateFormatter slashDateTime = DateFormatter.getInstance("yyyy/MM/dd HH:mm:ss");
    public final static DateFormatter monthYear = DateFormatter.getInstance("M.yyyy");
    public final static DateFormatter yearOnly = DateFormatter.getInstance("yyyy");



    /**
     * Starts from the locale's short date pattern, and replaceAll widens any run of y to yyyy so
     * years print four digits; a pattern like M/d/yy becomes M/d/yyyy.
     */
    public static DateFormatter getLocalizedDatePattern(Locale locale) {
        return DateFormatter.getInstance(DateFormatter.getDateInstance(java.text.DateFormat.SHORT, locale).getPattern().replaceAll("y+", "yyyy"), locale);
    }
    
    /**
     * Expects MM/dd/yyyy HH:mm:ss text; on ParseException it logs and returns the current time, so
     * a caller cannot tell a bad string from a real present moment.
     */
    public static Date parseDate(String dateStr) {
        try {
            return dateTimeUs.parse(dateStr);
        } catch (ParseException e) {
            AppLog.error(e, "Parse Error: %s", e.getMessage());
            return new Date();
        }
    }

    // Cached format patterns
    private static String cachedTimePattern = null;
    private static DateFormatter cachedTimeFormat = null;
    private static String cachedDatePattern = null;
    private static DateFormatter cachedDateFormat = null;

    /**
     * The pattern is read from the Context only on the first call; afterwards the cached formatter
     * is returned and the Context is ignored, so a later change to the device's 12/24-hour setting
     * is not seen while these statics live.
     */
    public static DateFormatter getDeviceTimeFormat(Context cx) {
        if(cachedTimeFormat == null) {
            if (cachedTimePattern == null) {
                // The cast assumes the platform returns a SimpleDateFormat; any other DateFormat
                // subclass would throw ClassCastException.
                cachedTimePattern = ((SimpleDateFormat) DateFormat.getTimeFormat(cx)).toPattern();
            }
            cachedTimeFormat = DateFormatter.getInstance(cachedTimePattern);
        }
        return cachedTimeFormat;
    }
}
