package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * A box that must be ticked (an agreement): the value must be "true".
 */
public class ValidateBoolean implements ValidateField<CreateAccountFieldInfo> {

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return Boolean.parseBoolean(field.getValue());
    }
}
