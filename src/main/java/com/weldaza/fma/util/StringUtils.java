package com.weldaza.fma.util;

import android.text.Html;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The text of HTML markup, without its tags and with entities decoded; null gives "".
     */
    public static String toPlainText(String html) {
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }

    /**
     * The number the text holds (surrounding spaces ignored); 0 for null or text that is not a
     * whole number.
     */
    public static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
