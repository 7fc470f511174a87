package com.weldaza.fma.model.views;

/**
 * A rule a form field's value must meet.
 *
 * @param <T> what the rule checks
 */
public interface ValidateField<T> {

    /**
     * True when the value meets the rule.
     */
    boolean validate(T field);
}
