/*
 * Shows wind direction as a rotating arrow over a map, in one of two modes. After bindWindSource
 * the widget is interactive: dragging around it sends preview directions to the FlightRepository,
 * and lifting the finger sends the flight's current direction with the preview flag false. After
 * stopSelection it only displays values pushed through updateSpeed, with a speed label and an
 * alert colour at or above a saturation level. Wind direction from the flight listener and
 * orientation from the map listener are summed in setAngle, which animates the arrow along the
 * shorter arc.
 */
package com.dalvetia.goldilocks.ui.monitoring.wind;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.ScaleListener;

public class WindIndicatorWidget extends CoordinatorLayout implements Flight.WindListener, ScaleListener {

    private UnitSettings.SpeedUnit units;

    private WindArrowView arrow;
    private TextView valueText;

    private LambicMapView mapView;

    /**
     * The rotation last applied to the arrow, already turned by 180 degrees and normalized; the
     * next animation starts from it.
     */
    private float angle;
    /**
     * The map orientation with its sign flipped, added to every wind direction so the arrow turns
     * with the map.
     */
    private float headingOffset;
    private float windDirection;

    private Flight windSource;
    private FlightRepository selectionListener;
    private boolean interactive;

    public WindIndicatorWidget(Context context) {
        super(context);
        setup(context);
    }

    public WindIndicatorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public WindIndicatorWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * The layout must be inflated before the findViewById calls. The final setWindDirection(0)
     * makes setAngle target 180 against an angle of 0. Their difference is exactly 180, which is
     * not over the limit, so the arrow animates straight to 180.
     */
    private void setup(Context context) {
        units = UnitSettings.getSpeedUnit(context);
        inflate(context, R.layout.wind_widget, this);
        setClickable(true);
        angle = 0;
        headingOffset = 0;
        windDirection = 0;
        interactive = true;
        arrow = findViewById(R.id.wind_arrow);
        valueText = findViewById(R.id.wind_value);
        setWindDirection(0);
    }

    @Override
    public void onScaleChanged(float scale) {
        // setMapView passes the map's orientation here, so the value is handled as a heading and
        // not as a zoom factor.
        headingOffset = -scale;
        setAngle(headingOffset + windDirection);
    }

    @Override
    public void onWindDirectionChanged(float direction, boolean isPreview) {
        setWindDirection(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move and up events are consumed here. ACTION_DOWN goes to the base class, which
        // accepts it because setup made the view clickable, so the later moves still arrive.
        if (isEnabled() && interactive) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                updateSelectedAngle(event.getX(), event.getY());
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                notifySelection();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state on so the arrow switches to its inactive paints.
        arrow.setEnabled(enabled);
    }

    public void attachMap(LambicMapView lambicMapView) {
        setMapView(lambicMapView);
    }

    public void detachMap() {
        if (selectionListener != null) {
            windSource.removeWindListener(this);
            selectionListener = null;
            windSource = null;
        }
        if (mapView != null) {
            mapView.removeOrientationListener(this);
            mapView = null;
        }
    }

    /**
     * Ignored while the widget is interactive. Without telemetry the saturation level is 12.5 m/s,
     * and the comparison is inclusive. So 12.5 gives the red_full colour and 12.4 gives black_87.
     */
    public void updateSpeed(float direction, float speedM_s, FlightTelemetry telemetry) {
        if (!interactive) {
            setWindDirection(direction);
            valueText.setText(getContext().getString(R.string.speed_value, units.valueFromMetersPerSec(speedM_s), getContext().getString(units.resourceAbbrID)));
            float saturation_level = 12.5f;
            if (telemetry != null)
                saturation_level = telemetry.getWindSaturationLevel();
            if (speedM_s >= saturation_level) {
                setAlertColor();
            } else {
                setNeutralColor();
            }
        }
    }

    /**
     * Restores the accent colour and hides the speed label, undoing what stopSelection and
     * updateSpeed set.
     */
    public void bindWindSource(FlightRepository selectionListener, Flight source) {
        interactive = true;
        arrow.setActiveColor(R.color.colorAccent);
        valueText.setVisibility(GONE);
        bindSources(selectionListener, source);
    }

    public void stopSelection() {
        // interactive must be false before the call, or updateSpeed would return at once. Passing
        // 0, 0 and null resets the direction and shows the neutral colour, since 0 is below 12.5.
        interactive = false;
        updateSpeed(0, 0, null);
        valueText.setVisibility(VISIBLE);
    }

    private void updateSelectedAngle(float x, float y) {
        // atan2 measures from the +x axis, clockwise on screen because y grows downward. A touch
        // straight above the centre gives -90 + 270 = 180, and setAngle adds 180 again, so the
        // arrow turns to point at the finger.
        float fPointerAngle = angleFromCenter(x, y) + 270;
        fPointerAngle -= headingOffset;
        fPointerAngle = GeoUtils.normalizeHeading(fPointerAngle);

        // Nothing is drawn here: the arrow only moves when the source reports back through
        // onWindDirectionChanged.
        selectionListener.updateMeasurement(windSource, fPointerAngle, true);
    }

    private void notifySelection() {
        selectionListener.updateMeasurement(windSource, windSource.getWindDirection(), false);
    }

    private void setAngle(float newAngle) {
        // Adding 180 draws the arrow opposite to the direction value. An unchanged angle returns
        // early so a running animation is not restarted.
        newAngle = GeoUtils.normalizeHeading(newAngle + 180);
        if (arrow == null || angle == newAngle) {
            return;
        }
        float prevAngle = angle;
        angle = newAngle;
        float target = newAngle;

        // Rotate along the shortest way
        if (newAngle - prevAngle > 180) {
            target -= 360;
        } else if (newAngle - prevAngle < -180) {
            target += 360;
        }

        int duration = 60;

        RotateAnimation rotateAnim = new RotateAnimation(prevAngle, target,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(duration);
        // The animation does not change the arrow's own rotation property, so fill-after is what
        // keeps the end pose once it finishes.
        rotateAnim.setFillAfter(true);

        arrow.startAnimation(rotateAnim);
    }

    private void setWindDirection(float windDirection) {
        this.windDirection = windDirection;
        setAngle(headingOffset + this.windDirection);
    }

    private void setMapView(LambicMapView mapView) {
        this.mapView = mapView;
        this.mapView.addOrientationListener(this);
        // Applies the current orientation straight away instead of waiting for the first change
        // event.
        onScaleChanged(mapView.getOrientation());
    }

    private void bindSources(FlightRepository selectionListener, Flight source) {
        this.windSource = source;
        this.selectionListener = selectionListener;
        windSource.addWindListener(this);
        // Syncs the arrow with the source's direction at bind time, before any listener callback
        // arrives.
        onWindDirectionChanged(windSource.getWindDirection(), false);
    }

    private float angleFromCenter(float x, float y) {
        // getWidth() / 2 is integer division, so an odd width puts the centre half a pixel to the
        // left.
        x -= getWidth() / 2;
        y -= getHeight() / 2;

        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    private void setNeutralColor() {
        arrow.setActiveColor(R.color.black_87);
    }

    private void setAlertColor() {
        arrow.setActiveColor(R.color.red_full);
    }
}
