package com.weldaza.fma.util;

import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.widget.Button;

/**
 * Colours buttons in the studio's action colours.
 */
public final class ButtonStyler {

    private ButtonStyler() {
    }

    /**
     * Tints the button's background with the colour, keeping its shape and pressed states.
     */
    public static void applyColor(Button button, @ColorInt int color) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
    }
}
