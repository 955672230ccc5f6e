// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls.
package antistatic.spinnerwheel.adapters;

/**
 * The items of a wheel.
 */
public interface WheelViewAdapter {
    int getItemsCount();
}
