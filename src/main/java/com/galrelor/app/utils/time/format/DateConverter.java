package com.galrelor.app.utils.time.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes dates the way the studio's REST services read them: local time, "yyyy-MM-dd'T'HH:mm:ss".
 */
public final class DateConverter {

    private DateConverter() {
    }

    /**
     * The date as text; null stays null.
     */
    public static String convert(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }
}
