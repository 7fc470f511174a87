package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.galrelor.domain.WorldRegionCountry;

import java.util.ArrayList;
import java.util.List;

/**
 * The country choice; the value is the country's code. Choosing a country is reported to the
 * listener once (the form then loads its states or provinces).
 */
public class CreateAccountFieldCountry extends CreateAccountFieldSpinner {

    /**
     * Hears the country chosen.
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(WorldRegionCountry country);
    }

    private WorldRegionCountry[] countries;
    private OnCountrySelectedListener listener;
    private WorldRegionCountry reported;

    public CreateAccountFieldCountry(Context context) {
        super(context);
    }

    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The countries to choose from; the one at defaultIndex is chosen when the field has no value.
     */
    public void setCountries(WorldRegionCountry[] countryArray, int defaultIndex) {
        countries = countryArray;
        List<String> labels = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        for (WorldRegionCountry country : countryArray) {
            labels.add(country.getName());
            codes.add(country.getCode());
        }
        boolean hasValue = getInfo() != null && getInfo().getValue() != null && !getInfo().getValue().isEmpty();
        setItems(labels, codes);
        if (!hasValue && defaultIndex >= 0 && defaultIndex < countryArray.length) {
            input.setSelection(defaultIndex + 1);
        }
    }

    @Override
    protected void onEntrySelected(int position) {
        super.onEntrySelected(position);
        // A choice is reported once, though the spinner may tell of it again.
        if (position > 0 && countries != null && listener != null && countries[position - 1] != reported) {
            reported = countries[position - 1];
            listener.onCountrySelected(reported);
        }
    }
}
