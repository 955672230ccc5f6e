// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// the fork's decimal adapter with a step and a label format.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

import java.util.Locale;

/**
 * Decimal values from minValue to maxValue in steps, labelled with a String.format pattern.
 */
public class FloatNumericWheelAdapter extends AbstractWheelTextAdapter {
    private final float minValue;
    private final float maxValue;
    private final float step;
    private final String format;

    public FloatNumericWheelAdapter(Context context, float minValue, float maxValue, float step, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue < minValue || step <= 0 ? 0 : Math.round((maxValue - minValue) / step) + 1;
    }

    /** Value of the item at index. */
    public Float getItemValue(int index) {
        return minValue + index * step;
    }

    /** Index of the item nearest to the value, within the items. */
    public int getItemIndex(float value) {
        int index = Math.round((value - minValue) / step);
        return Math.max(0, Math.min(getItemsCount() - 1, index));
    }

    @Override
    public CharSequence getItemText(int index) {
        return String.format(Locale.getDefault(), format, getItemValue(index));
    }
}
