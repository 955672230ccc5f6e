// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a style expression kept as its operator and arguments.
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import java.util.Arrays;

/**
 * A Mapbox style expression: an operator applied to arguments, which are expressions or plain
 * values. {@link #toArray()} gives the nested array form used in style JSON.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number number) {
        return new Expression("literal", number);
    }

    public static Expression literal(String string) {
        return new Expression("literal", string);
    }

    public static Expression literal(boolean bool) {
        return new Expression("literal", bool);
    }

    /** A feature property by name. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }

    /** True when the feature has the property, whatever its value. */
    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression eq(Expression compareOne, boolean compareTwo) {
        return new Expression("==", compareOne, literal(compareTwo));
    }

    /**
     * condition, output, condition, output, ..., fallback: the output of the first true
     * condition.
     */
    public static Expression switchCase(Expression... input) {
        return new Expression("case", (Object[]) input);
    }

    /** input, label, output, label, output, ..., fallback: the output of the label equal to input. */
    public static Expression match(Expression... input) {
        return new Expression("match", (Object[]) input);
    }

    /** A constant colour from an Android colour int. */
    public static Expression color(int color) {
        return new Expression("rgba", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static Expression rgb(Number red, Number green, Number blue) {
        return new Expression("rgb", red, green, blue);
    }

    /** The expression as nested arrays: operator first, then the arguments. */
    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            Object argument = arguments[i];
            array[i + 1] = argument instanceof Expression ? ((Expression) argument).toArray() : argument;
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expression && Arrays.deepEquals(toArray(), ((Expression) o).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(toArray());
    }

    @Override
    public String toString() {
        return Arrays.deepToString(toArray());
    }
}
