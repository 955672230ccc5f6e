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

    /**
     * Compares dotted versions number by number, ignoring any text around the numbers, so
     * "V6.1.10" is at least "V6.1.4.9" and "V6.1.4" equals "V6.1.4.0". False while this text is
     * unset.
     */
    public boolean isAtLeast(OptionalText required) {
        if (!hasValue()) {
            return false;
        }
        long[] have = versionNumbers(value);
        long[] need = versionNumbers(required.toString());
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long a = i < have.length ? have[i] : 0;
            long b = i < need.length ? need[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    private static long[] versionNumbers(String text) {
        // Leading letters such as the "V" are dropped first, so they give no empty first number.
        String[] parts = text.replaceFirst("^\\D+", "").split("\\D+");
        if (parts.length == 1 && parts[0].isEmpty()) {
            return new long[0];
        }
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Long.parseLong(parts[i]);
        }
        return numbers;
    }

    @Override
    public String toString() {
        // Never returns null; use hasValue to tell whether a value is set.
        return value == null ? "" : value;
    }
}
