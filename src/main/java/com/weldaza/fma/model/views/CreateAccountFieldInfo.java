package com.weldaza.fma.model.views;

/**
 * One field of the account form: its label and hint, the parameter name it is saved under, and
 * the value entered (as text; dates as yyyy-MM-dd, check boxes as "true"/"false").
 */
public class CreateAccountFieldInfo {

    private String value;
    private int label;
    private int hint;
    private String parameterName;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The label's string resource.
     */
    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    /**
     * The hint's string resource; 0 for none.
     */
    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }
}
