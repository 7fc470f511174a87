/*
 * Fills the base choice list with every Gender constant in declaration order. Each label is the
 * constant's display string and each value is its API string, so the field's info holds the API
 * string.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.galrelor.domain.Gender;

import java.util.ArrayList;
import java.util.List;

/**
 * The gender choice; the value is the service's name of the gender.
 */
public class CreateAccountFieldGender extends CreateAccountFieldSpinner {

    public CreateAccountFieldGender(Context context) {
        super(context);
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Both lists grow in one loop, so each label keeps the index of its value.
        for (Gender gender : Gender.values()) {
            labels.add(context.getString(gender.getDisplayResource()));
            values.add(gender.getApiString());
        }
        setItems(labels, values);
    }
}
