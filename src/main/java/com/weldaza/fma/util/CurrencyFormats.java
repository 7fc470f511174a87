package com.weldaza.fma.util;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money formats of the studio: amounts written as in the studio's locale ("en_US", "de-DE"), in
 * the studio's currency, or in the currency of the device's region when the studio uses the
 * region currency.
 */
public final class CurrencyFormats {

    private CurrencyFormats() {
    }

    public static NumberFormat getNumberFormat(String studioLocale, boolean useRegionCurrency) {
        Locale locale = toLocale(studioLocale);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        if (useRegionCurrency) {
            try {
                format.setCurrency(Currency.getInstance(Locale.getDefault()));
            } catch (IllegalArgumentException e) {
                // the device's region has no currency of its own: keep the studio's
            }
        }
        return format;
    }

    /**
     * The locale a name such as "en_US" or "en-US" stands for; US English when there is none.
     */
    static Locale toLocale(String name) {
        if (name == null || name.trim().isEmpty()) {
            return Locale.US;
        }
        String[] parts = name.trim().split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
