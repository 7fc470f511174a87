package com.galrelor.common.converters.format;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date pattern that can be used from any thread: each thread formats and parses with its own
 * SimpleDateFormat of the pattern and locale.
 */
public class DateFormatter {

    private final String pattern;
    private final Locale locale;
    private final ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(pattern, locale);
        }
    };

    private DateFormatter(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    /**
     * The pattern in the default locale.
     */
    public static DateFormatter getInstance(String pattern) {
        return new DateFormatter(pattern, Locale.getDefault());
    }

    public static DateFormatter getInstance(String pattern, Locale locale) {
        return new DateFormatter(pattern, locale);
    }

    /**
     * The locale's date pattern of the style (DateFormat.SHORT, MEDIUM, LONG or FULL).
     */
    public static DateFormatter getDateInstance(int style, Locale locale) {
        DateFormat dateFormat = DateFormat.getDateInstance(style, locale);
        String pattern = dateFormat instanceof SimpleDateFormat ? ((SimpleDateFormat) dateFormat).toPattern() : "M/d/yyyy";
        return new DateFormatter(pattern, locale);
    }

    public String getPattern() {
        return pattern;
    }

    public String format(Date date) {
        return format.get().format(date);
    }

    public Date parse(String text) throws ParseException {
        return format.get().parse(text);
    }
}
