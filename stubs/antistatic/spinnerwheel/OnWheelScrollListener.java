// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// told when the user starts and stops scrolling a wheel.
package antistatic.spinnerwheel;

/**
 * Scrolling start and end of a wheel.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
