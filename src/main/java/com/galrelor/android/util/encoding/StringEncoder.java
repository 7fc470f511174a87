package com.galrelor.android.util.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Packs text (such as a model's JSON) into Base64 for intents and saved state, and back.
 */
public final class StringEncoder {

    private StringEncoder() {
    }

    /**
     * Null stays null.
     */
    public static String encode(String text) {
        return text == null ? null
                : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Null stays null.
     */
    public static String decode(String encoded) {
        return encoded == null ? null : new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
