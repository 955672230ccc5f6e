// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// items shown as text in an item layout.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Items shown as text: each item is inflated from the item layout and its text set into the text
 * view with the given id.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected final Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public int getItemResource() {
        return itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public int getItemTextResource() {
        return itemTextResourceId;
    }

    /** Text of the item at index. */
    public abstract CharSequence getItemText(int index);
}
