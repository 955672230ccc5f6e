// Stand-in for android-spinnerwheel (the fork the app uses; not served). Written from the app's calls:
// the horizontal wheel.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A wheel laid out horizontally.
 */
public class WheelHorizontalView extends AbstractWheel {
    public WheelHorizontalView(Context context) {
        super(context, null);
    }

    public WheelHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
