package com.weldaza.fma.util;

import android.graphics.Color;

/**
 * Colour helpers.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * The colour with its alpha replaced, alpha from 0 (transparent) to 1 (opaque).
     */
    public static int withAlpha(int color, float alpha) {
        int value = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(value, Color.red(color), Color.green(color), Color.blue(color));
    }
}
