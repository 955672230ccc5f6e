// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// the fork's changed-listener, which also says whether the user made the change.
package antistatic.spinnerwheel;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int newValue, boolean fromUser);
}
