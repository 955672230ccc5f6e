// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// items given as an array.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Items taken from an array, shown with toString().
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }
}
