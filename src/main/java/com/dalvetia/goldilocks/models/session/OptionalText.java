package com.dalvetia.goldilocks.models.session;

/**
 * Encapsulates an optional text.
 */
public class OptionalText {
    private String value;

    public OptionalText() {
        setValue((String) null);
    }

    public OptionalText(String value) {
        setValue(value);
    }

    /**
     * Checks if a text is set.
     */
    public boolean hasValue() {
        return value != null;
    }

    public void setValue(String newValue) {
        value = newValue;
    }

    /**
     * Checks if this text equals the value.
     */
    public boolean equalsText(OptionalText other) {
        // False whenever this text is unset; a null other throws NullPointerException.
        return hasValue() && value.equals(other.toString());
    }

    @Override
    public String toString() {
        // Never returns null; use hasValue to tell whether a value is set.
        return value == null ? "" : value;
    }
}
