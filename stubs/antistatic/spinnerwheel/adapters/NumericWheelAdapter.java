// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// the fork's whole-number adapter with a step and a label format.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

import java.util.Locale;

/**
 * Whole numbers from minValue to maxValue in steps, labelled with a String.format pattern.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private int maxValue;
    private final int step;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, int step, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = Math.max(1, step);
        this.format = format;
    }

    /** Changes the largest value; items beyond it are dropped. */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        return maxValue < minValue ? 0 : (maxValue - minValue) / step + 1;
    }

    /** Value of the item at index. */
    public int getItemValue(int index) {
        return minValue + index * step;
    }

    /** Index of the item nearest to the value, within the items. */
    public int getItemIndex(int value) {
        int index = Math.round((value - minValue) / (float) step);
        return Math.max(0, Math.min(getItemsCount() - 1, index));
    }

    @Override
    public CharSequence getItemText(int index) {
        return String.format(Locale.getDefault(), format, getItemValue(index));
    }
}
