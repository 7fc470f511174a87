package com.weldaza.fma.views.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

/**
 * A list row that a ListView in a choice mode can check: it passes its checked state to its
 * check box or radio button (the CompoundButton child with id check). setRadio shows the radio
 * button instead of the check box, for single choice.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked;
    private boolean radio;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the radio button in place of the check box.
     */
    public void setRadio() {
        radio = true;
        findViewById(com.weldaza.hardcorepilates.R.id.check).setVisibility(GONE);
        findViewById(com.weldaza.hardcorepilates.R.id.radio).setVisibility(VISIBLE);
        updateButtons();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateButtons();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void updateButtons() {
        CompoundButton button = (CompoundButton) findViewById(radio ? com.weldaza.hardcorepilates.R.id.radio
                : com.weldaza.hardcorepilates.R.id.check);
        if (button != null) {
            button.setChecked(checked);
        }
    }
}
