/*
 * Edits a date of the account form through the platform date picker, storing it as yyyy-MM-dd text
 * in the field's info and showing it in the device's medium date format. showPicker opens at the
 * stored date, or thirty years before today when there is none. A pick both redraws the text and
 * passes the value to onWidgetValueChanged, while setWidgetValue only redraws.
 */
package com.weldaza.fma.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.TextView;

import com.weldaza.hardcorepilates.R;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date field: a tap opens a date picker; the value is the date as yyyy-MM-dd and the field shows
 * it in the device's format.
 */
public class CreateAccountFieldDate extends CreateAccountFieldView<TextView> {

    private static final String VALUE_FORMAT = "yyyy-MM-dd";

    public CreateAccountFieldDate(Context context) {
        super(context);
    }

    @Override
    protected TextView createInput(Context context) {
        // The edit-text style makes this look like an input box; with focus off, a tap reaches the
        // click listener and no keyboard opens.
        TextView textView = new TextView(context, null, android.R.attr.editTextStyle);
        textView.setFocusable(false);
        textView.setOnClickListener(view -> showPicker());
        return textView;
    }

    @Override
    protected void applyHint(String hint) {
        input.setHint(hint);
    }

    private void showPicker() {
        Calendar calendar = Calendar.getInstance();
        // getInfo() is null until setInfo runs, and parse gives null for an empty or invalid
        // value, so both cases fall back to the default year.
        Date current = parse(getInfo() == null ? null : getInfo().getValue());
        if (current != null) {
            calendar.setTime(current);
        } else {
            calendar.add(Calendar.YEAR, -30);
        }
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            // Picker months are zero-based like Calendar's, so 5 March 1990 arrives as (1990, 2,
            // 5) and is stored as 1990-03-05.
            chosen.set(year, month, day);
            String value = new SimpleDateFormat(VALUE_FORMAT, Locale.US).format(chosen.getTime());
            show(value);
            onWidgetValueChanged(value);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void setWidgetValue(String value) {
        show(value);
    }

    private void show(String value) {
        Date date = parse(value);
        // A value that does not parse is shown as it stands.
        input.setText(date == null ? value : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
    }

    private static Date parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(VALUE_FORMAT, Locale.US);
        // Non-lenient parsing refuses a date such as 1990-02-30 instead of rolling it into March;
        // with a ParsePosition, a failure returns null rather than throwing.
        format.setLenient(false);
        return format.parse(value, new ParsePosition(0));
    }

    @Override
    protected int getErrorMessage() {
        return R.string.error_invalid_birth_date;
    }
}
