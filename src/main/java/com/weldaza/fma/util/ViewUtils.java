/*
 * Helpers for form views. One is a TextWatcher that regroups card-number digits as they are typed,
 * and it relies on groupDigits for the grouping. The other sets a single compound drawable on a
 * TextView, choosing the side from a gravity value.
 */
package com.weldaza.fma.util;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Helpers for the app's form views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Shows the card number typed into the field in groups of four digits ("4111 1111 1111
     * 1111"); anything but digits is dropped. Readers strip the spaces again.
     */
    public static void addCardNumberFormatter(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // This is set while the watcher rewrites the text. Calling replace fires
            // afterTextChanged again, and the flag makes that nested call return at once instead
            // of looping.
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String grouped = groupDigits(s.toString());
                // The text is rewritten only when grouping changes it, so text that is already
                // grouped causes no extra edit.
                if (!grouped.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), grouped);
                    formatting = false;
                }
            }
        });
    }

    /**
     * Keeps only ASCII digits and puts a space before every fifth, ninth, and later digit. For
     * example, "41111-1" has the digits 4,1,1,1,1,1 and gives "4111 11". Text with no digits gives
     * "". The length is not limited.
     */
    static String groupDigits(String text) {
        StringBuilder out = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                // A space is added only when the count so far is a non-zero multiple of four, so
                // the result never starts or ends with a space.
                if (digits > 0 && digits % 4 == 0) {
                    out.append(' ');
                }
                out.append(c);
                digits++;
            }
        }
        return out.toString();
    }

    /**
     * Puts the drawable beside the text, at the given side (Gravity.START/END/TOP/BOTTOM), in
     * place of any other compound drawable.
     */
    public static void setDrawable(TextView textView, @DrawableRes int drawableRes, int gravity) {
        // A resource id of 0 gives a null drawable, which clears all four sides.
        Drawable drawable = drawableRes == 0 ? null : ContextCompat.getDrawable(textView.getContext(), drawableRes);
        // Only the relative horizontal bits are kept for the start and end slots, while TOP and
        // BOTTOM are compared with the whole gravity. For example, TOP|START puts the drawable
        // only in the start slot.
        int side = gravity & GravityCompat.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView,
                side == GravityCompat.START ? drawable : null,
                gravity == Gravity.TOP ? drawable : null,
                side == GravityCompat.END ? drawable : null,
                gravity == Gravity.BOTTOM ? drawable : null);
    }
}
