package com.weldaza.fma.views.widgets;

import android.content.Context;

import com.galrelor.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;

/**
 * The state or province choice, from the provinces of the chosen country; the value is the
 * province's code.
 */
public class CreateAccountFieldProvinceSpinner extends CreateAccountFieldSpinner {

    public CreateAccountFieldProvinceSpinner(Context context) {
        super(context);
    }

    public void setProvinces(WorldRegionProvince[] provinces) {
        List<String> labels = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        for (WorldRegionProvince province : provinces) {
            labels.add(province.getName());
            codes.add(province.getCode());
        }
        setItems(labels, codes);
    }
}
