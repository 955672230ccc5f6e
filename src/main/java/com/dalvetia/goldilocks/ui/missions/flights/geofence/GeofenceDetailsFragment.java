/*
 * Edits a flight's geofence, meaning a horizontal area (a circle with a radius, or a polygon) and
 * a height ceiling, both stored on the flight's camera config. onCreateView looks up the flight by
 * the id held in the arguments, binds the views, and wires switches, radio buttons, a radius text
 * field, a radius seek bar and a height field; each of these writes straight into the camera
 * config and then calls refreshUi to rebuild which sections are visible. The radius field and seek
 * bar mirror each other, and the shared updating flag stops their listeners from feeding back into
 * one another. The map controller is reached only when the host is MissionPreparationActivity:
 * onStart hands the config to the map editor, onStop takes it back, and polygon events from the
 * EventBus refresh the summary. Done runs onAction, which may ask for confirmation before saving
 * through GeofenceDao and returning to the activity.
 */
package com.dalvetia.goldilocks.ui.missions.flights.geofence;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.GeofenceDao;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.map.MapController;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.EnumSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment class, manage geofence edition view.
 */

public class GeofenceDetailsFragment extends BaseFragment implements ActionListener {

    private ViewGroup widthLayout;
    private TextView infoText;
    private TextView tutoText;
    private TextView widthState;
    private TextInputEditText radiusInput;
    private RadioButton polygonRadio;
    private RadioButton circleRadio;
    /**
     * Null when there are no arguments, no flight manager, or no flight matches the id. The
     * interactive listeners are attached only when it is non-null, so several handlers use it
     * without a check.
     */
    private Flight flight;
    private ViewGroup heightLayout;
    private TextView heightState;
    private TextInputEditText heightInput;
    private TextView heightError;
    private ViewGroup radiusLayout;
    private SeekBar radiusSeekBar;
    private TextInputLayout radiusInputLayout;
    private TextView heightMarginText;

    /**
     * True only while this fragment writes to the radius field or seek bar itself. Their listeners
     * skip their work while it is set; without it, each programmatic update would re-apply the
     * radius and update the other control in a loop.
     */
    private boolean updating = false;

    /**
     * Get a new instance of the fragment
     * @param flight reference to the mission
     * @return new fragment instance
     */
    public static GeofenceDetailsFragment newInstance(Flight flight) {
        Bundle args = new Bundle();
        // Only the id is stored, and onCreateView resolves the Flight object again from the
        // project, so the fragment keeps working when Android recreates it from its arguments.
        args.putString("flight", flight.getId());
        GeofenceDetailsFragment fragment = new GeofenceDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the source name in every log call of this fragment.
        tag = "GeofenceDetailsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_mission_prep_geofence, container, false);

        // Retrieve flight plan
        Project fm = FlightManagerProvider.getInstance().getFlightManager();
        // Without arguments or a flight manager, flight stays null. Only the views are bound, and
        // refreshUi then hides every section.
        if (getArguments() != null &&  fm!= null) {
            // A missing key gives an empty id, and the lookup is expected to return null for it.
            String flightId = getArguments().getString("flight", "");
            flight = fm.findPageByName(flightId);
            if (flight != null) {
                // These flags are set for the time the editor is open. saveAndClose clears shared,
                // selected and editable again, but leaves visible set.
                flight.getCameraConfig().setShared(true);
                flight.getCameraConfig().setSelected(true);
                flight.getCameraConfig().setEditable(true);
                flight.getCameraConfig().setVisible(true);
            }
        }

        ViewGroup widthRow = rootView.findViewById(R.id.geofence_width_switch_layout);
        ViewGroup heightRow = rootView.findViewById(R.id.geofence_height_switch_layout);
        final SwitchCompat widthSwitch = rootView.findViewById(R.id.geofence_width_switch);
        final SwitchCompat heightSwitch = rootView.findViewById(R.id.geofence_height_switch);
        final ImageButton centerButton = rootView.findViewById(R.id.geofence_center_location);
        Button doneButton = rootView.findViewById(R.id.fragment_mission_prep_geofence_button_done);
        heightLayout = rootView.findViewById(R.id.geofence_height_layout);
        widthLayout = rootView.findViewById(R.id.geofence_width_layout);
        widthState = rootView.findViewById(R.id.geofence_width_state);
        heightState = rootView.findViewById(R.id.geofence_height_state);
        heightInput = rootView.findViewById(R.id.geofence_height_input);
        heightError = rootView.findViewById(R.id.geofence_height_error);
        circleRadio = rootView.findViewById(R.id.geofence_radio_circle);
        polygonRadio = rootView.findViewById(R.id.geofence_radio_polygon);
        radiusInputLayout = rootView.findViewById(R.id.geofence_radius_input_layout);
        radiusLayout = rootView.findViewById(R.id.geofence_radius_layout);
        radiusInput = rootView.findViewById(R.id.geofence_radius);
        radiusSeekBar = rootView.findViewById(R.id.geofence_radius_seekbar);
        infoText = rootView.findViewById(R.id.txt_info);
        tutoText = rootView.findViewById(R.id.txt_tuto);
        heightMarginText = rootView.findViewById(R.id.geofence_height_margintext);
        // Must run after heightMarginText is bound, because updateHeightMargin writes into it.
        if (flight != null) {
            updateHeightMargin(flight.getCameraConfig().getHeight());
        }

        TextView heightInputTitle = rootView.findViewById(R.id.geofence_height_input_title);
        heightInputTitle.setText(getString(R.string.flight_comp_geofence_height_with_unit,
                getString(UnitSettings.getAltitudeUnit(getActivity()).resourceAbbrID)));

        TextView radiusInputTitle = rootView.findViewById(R.id.geofence_radius_input_title);
        radiusInputTitle.setText(getString(R.string.radius_with_unit,
                getString(UnitSettings.getDistanceUnit(getActivity()).resourceAbbrID)));

        doneButton.setOnClickListener(this::onDoneClicked);

        tutoText.setText(getString(R.string.tuto_text_add_edit_polygon_zone,
                getString(R.string.geofence_zone)));

        // The switch, radio, center, text and seek bar listeners are installed only here, so their
        // handlers may dereference flight directly.
        if (flight != null) {
            centerButton.setOnClickListener(this::onCenterClicked);
            widthRow.setOnClickListener((View v) -> onWidthRowClicked(widthSwitch, v));
            heightRow.setOnClickListener((View v) -> onHeightRowClicked(heightSwitch, v));
            // The checked state is set before the listener is attached, so restoring the saved
            // state does not fire onWidthSwitchChanged or touch the map.
            widthSwitch.setChecked(flight.getCameraConfig().isAreaEnabled());
            widthSwitch.setOnCheckedChangeListener(this::onWidthSwitchChanged);
            heightSwitch.setChecked(flight.getCameraConfig().isHeightEnabled());
            heightSwitch.setOnCheckedChangeListener(this::onHeightSwitchChanged);

            circleRadio.setChecked(flight.getCameraConfig().isCircleMode());
            circleRadio.setOnClickListener(this::onCircleClicked);
            polygonRadio.setChecked(!flight.getCameraConfig().isCircleMode());
            polygonRadio.setOnClickListener(this::onPolygonClicked);
            UnitSettings.DistanceUnit distUnit = UnitSettings.getDistanceUnit(getActivity());

            // Shows the stored radius in meters converted to the user's distance unit, with two
            // decimals. The default locale may print a comma, which parseInput accepts. The text
            // is set before the watcher is added, so this does not trigger it.
            radiusInput.setText(String.format(Locale.getDefault(), "%.2f",
                    distUnit.valueFromMeters(flight.getCameraConfig().getRadius())));
            radiusInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!updating) {
                        // An empty or unparsable field yields 0, which shows the range error and
                        // is then clamped to 500 m by applyRadius.
                        double radius = UnitSettings.getDistanceUnit(getActivity()).valueToMeters(parseInput(s));
                        // The raw value is validated so the error reflects what was typed, while
                        // applyRadius stores the clamped value. The seek bar gets the raw value;
                        // values outside 500–10000 m map below 0 or above 100 and are limited by
                        // the seek bar's own range.
                        validateRadius(radius);
                        applyRadius(radius);
                        updateRadiusSeekBar(radius);
                    }
                }
            });

            // Set before the listener is attached, so the initial position does not rewrite the
            // radius.
            radiusSeekBar.setProgress(metersToProgress(flight.getCameraConfig().getRadius()));
            radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!updating) {
                        // Seek bar values always fall within 500–10000 m, so validateRadius clears
                        // any error left by typed input.
                        double radius = progressToMeters(progress);
                        validateRadius(radius);
                        applyRadius(radius);
                        updateRadiusField(radius);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set up height input and events
            final UnitSettings.AltitudeUnit altUnit = UnitSettings.getAltitudeUnit(getActivity());

            // Height is shown in the user's altitude unit with no decimals; the stored value stays
            // in meters.
            heightInput.setText(String.format(Locale.getDefault(), "%.0f",
                    altUnit.valueFromMeters(flight.getCameraConfig().getHeight())));
            heightInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    double height = altUnit.valueToMeters(parseInput(s));
                    // The accepted range is 70–5000 m, and the error message states those bounds
                    // converted to the user's unit. An out-of-range height is still stored below;
                    // onAction disables the height limit if it is still out of range when leaving.
                    if (70.0 <= height && height <= 5000.0) {
                        heightError.setVisibility(View.GONE);
                    } else {
                        heightError.setText(getString(R.string.flight_comp_geofence_height_error,
                                altUnit.valueFromMeters(70.0),
                                altUnit.valueFromMeters(5000.0),
                                getString(altUnit.resourceAbbrID)));
                        heightError.setVisibility(View.VISIBLE);
                    }
                    updateHeightMargin(height);
                    applyHeight(height);
                }
            });
        }
        refreshUi();
        return rootView;
    }

    private void onDoneClicked(View v) {
        onAction();
    }

    private void onCenterClicked(View v) {
        MapController controller = getMapController();
        if (controller != null) {
            // A manually set center is passed to the map controller; otherwise the flight's bounds
            // are passed instead.
            if (flight.getCameraConfig().isCenterSet()) {
                controller.onPointUpdated(flight.getCameraConfig().getCenter());
            } else {
                controller.onItemTapped(flight.getBounds());
            }
        }
    }

    private void onWidthRowClicked(SwitchCompat widthSwitch, View v) {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Toggling change radius");
        // performClick toggles the switch, which fires onWidthSwitchChanged, so tapping anywhere
        // on the row behaves like tapping the switch.
        widthSwitch.performClick();
    }

    private void onHeightRowClicked(SwitchCompat heightSwitch, View v) {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Toggling change height");
        heightSwitch.performClick();
    }

    private void onWidthSwitchChanged(CompoundButton compoundButton, boolean isEnabled) {
        GeoUtils.hideKeyboard(getActivity());
        flight.getCameraConfig().setAreaEnabled(isEnabled);
        // Runs before refreshUi so that enabling the area in circle mode already has a default
        // center. When the area is enabled the flight goes to the map as a target; when it is
        // disabled the config is taken back from the map editor.
        updateCenter();
        refreshUi();
        if (isEnabled) {
            MapController controller = getMapController();
            if (controller != null && flight != null) {
                controller.onTargetUpdated(flight);
            }
        } else {
            MapController controller = getMapController();
            if (controller != null && flight != null) {
                controller.onModeDeselected(flight.getCameraConfig());
            }
        }
    }

    private void onHeightSwitchChanged(CompoundButton compoundButton, boolean isEnabled) {
        GeoUtils.hideKeyboard(getActivity());
        flight.getCameraConfig().setHeightEnabled(isEnabled);
        final UnitSettings.AltitudeUnit altUnit = UnitSettings.getAltitudeUnit(getActivity());
        // Rewriting the field fires the height TextWatcher, which re-validates the value and
        // stores it again through applyHeight.
        heightInput.setText(String.format(Locale.getDefault(), "%.0f",
                altUnit.valueFromMeters(flight.getCameraConfig().getHeight())));
        updateHeightMargin(flight.getCameraConfig().getHeight());
        refreshUi();
    }

    private void onCircleClicked(View v) {
        GeoUtils.hideKeyboard(getActivity());
        // Only circle mode needs a center, so onPolygonClicked skips updateCenter.
        flight.getCameraConfig().enableCircleMode();
        updateCenter();
        refreshUi();
        updateAreaPreview();
    }

    private void onPolygonClicked(View v) {
        GeoUtils.hideKeyboard(getActivity());
        flight.getCameraConfig().enablePolygonMode();
        refreshUi();
        updateAreaPreview();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister call in onStop, so onEventMainThread is only
        // delivered while the fragment is started.
        EventBus.getDefault().register(this);
        // Gives the map editor the geofence again each time the fragment becomes visible, as long
        // as the area is enabled.
        updateAreaPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        MapController controller = getMapController();
        if (controller != null && flight != null) {
            // Pushes the final geofence to the map every time the fragment stops, including when
            // it leaves without saving, and takes it back from the map's editor.
            controller.onModeDeselected(flight.getCameraConfig());
        }
    }

    @Override
    public void onAction() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Back pressed");
        GeoUtils.hideKeyboard(getActivity());

        // If flight is set
        if (flight != null) {
            // Disable the height limit if it is out of bounds
            if (flight.getCameraConfig().getHeight() < 70.0 ||
                    5000.0 < flight.getCameraConfig().getHeight()) {
                flight.getCameraConfig().setHeightEnabled(false);
            }
            // If polygon is invalid
            if (flight.getCameraConfig().isAreaEnabled()
                    && !flight.getCameraConfig().isCircleMode()
                    && !flight.getCameraConfig().isRenderable()) {
                LogManager.getInstance().logCategories(
                        tag,
                        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                        "'The polygon is not valid.'");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.flight_comp_geofence_polygon_invalid_popup_title);
                builder.setMessage(R.string.flight_comp_geofence_polygon_invalid_popup);
                // OK disables the area and saves; Cancel only logs, and the dialog closes while
                // the editor stays open.
                builder.setPositiveButton(R.string.ok, this::onLeaveConfirmed);
                builder.setNegativeButton(R.string.cancel, this::onLeaveCancelled);
                builder.create().show();
            } else {
                saveAndClose(flight);
            }
        }
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(
                tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "OK clicked, leaving without saving changes");
        // On leave confirmed discard change
        flight.getCameraConfig().setAreaEnabled(false);
        // Saves with the area disabled, so the rejected polygon is not active in the saved
        // geofence.
        saveAndClose(flight);
    }

    private void onLeaveCancelled(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(
                tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "Cancel clicked");
    }

    private void saveAndClose(Flight flight) {
        // Persists before the editor flags are cleared. If the host is not
        // MissionPreparationActivity, the geofence is still saved, but no navigation happens.
        GeofenceDao.saveGeofence(flight.getCameraConfig(), flight);
        flight.getCameraConfig().setShared(false);
        flight.getCameraConfig().setSelected(false);
        flight.getCameraConfig().setEditable(false);

        if (getMissionActivity() != null) {
            getMissionActivity().onEditGeofenceBackClicked();
        }
    }

    /**
     * Update the preview on the map
     */
    private void updateAreaPreview() {
        MapController controller = getMapController();
        // Nothing is pushed to the map while the area is disabled.
        if (controller != null && flight != null && flight.getCameraConfig().isAreaEnabled()) {
            controller.onTargetUpdated(flight);
            // The map's editor takes the geofence: the circle is dragged, polygon points are
            // tapped in (the tutorial text tells the user so).
            controller.onModeSelected(flight.getCameraConfig());
        }
    }

    /**
     * Clamp and apply the geofence radius
     *
     * @param radius geofence radius in meters
     */
    private void applyRadius(double radius) {
        if (flight != null) {
            // Keeps the stored radius within 500–10000 m, e.g. 12000 becomes 10000 and 300 becomes
            // 500.
            radius = Math.min(Math.max(radius, 500.0), 10000.0);
            flight.getCameraConfig().computeBuffer(radius);
        }
    }

    // Seek bar progress (0-100) maps to a radius between 500 and 10000 meters
    private static double progressToMeters(int progress) {
        // Computed in float. For example, progress 50 gives 0.5 × 9500 + 500 = 5250 m.
        return (progress / 100.0f) * 9500.0f + 500.0f;
    }

    private static int metersToProgress(double radius) {
        // The inverse of progressToMeters, truncated toward zero. 5250 m gives 50, but 5249 m
        // gives 49.98, which becomes 49, so a typed radius can move the bar one step below its
        // exact position.
        return (int) ((float) (radius - 500.0) / 9500.0f * 100.0f);
    }

    private void updateRadiusField(double radius) {
        // setText fires afterTextChanged before it returns, so the flag must be set around the
        // call for the watcher to ignore it.
        updating = true;
        UnitSettings.DistanceUnit distUnit = UnitSettings.getDistanceUnit(getActivity());
        radiusInput.setText(String.format(Locale.getDefault(), "%.2f", distUnit.valueFromMeters(radius)));
        updating = false;
    }

    private void updateRadiusSeekBar(double radius) {
        updating = true;
        // setProgress calls onProgressChanged before it returns, and the flag makes that call do
        // nothing.
        radiusSeekBar.setProgress(metersToProgress(radius));
        updating = false;
    }

    private void validateRadius(double radius) {
        UnitSettings.DistanceUnit distUnit = UnitSettings.getDistanceUnit(getActivity());
        // The bounds in the message are converted to the user's distance unit; an in-range value
        // clears any earlier error.
        if (radius < 500.0 || radius > 10000.0) {
            radiusInputLayout.setError(getString(R.string.flight_comp_geofence_area_error,
                    distUnit.valueFromMeters(500.0),
                    distUnit.valueFromMeters(10000.0),
                    getString(distUnit.resourceAbbrID)));
        } else {
            radiusInputLayout.setError(null);
        }
    }

    /**
     * Fills in a default center only in circle mode and only when no center was set manually. The
     * project bounds are preferred over the device location; with neither available, the center is
     * left unchanged.
     */
    private void updateCenter() {
        // If we are in circle mode and a center was not set manually
        if (flight != null
                && flight.getCameraConfig().isCircleMode()
                && !flight.getCameraConfig().isCenterSet()) {
            // Retrieve project bounds
            BoundingBox bounds = flight.getBounds();
            // Retrieve user location
            Location lastLoc = SessionManager.getInstance().getStorage().getBestLocation();
            // If project bounds are set
            if (bounds != null) {
                flight.getCameraConfig().setCenter(bounds.getCenter());
            }
            // Else if user location is set
            else if (lastLoc != null) {
                flight.getCameraConfig().setCenter(new GeoPosition(lastLoc));
            }
        }
    }

    /**
     * Apply the geofence height and update the map
     *
     * @param height geofence height in meters
     */
    private void applyHeight(double height) {
        if (flight != null) {
            // Stored unclamped. The range check lives only in the height TextWatcher and in
            // onAction.
            flight.getCameraConfig().setHeight(height);
            if (getMapController() != null) {
                // Runs after every edit of the height field, so the map is notified on each
                // keystroke.
                getMapController().onTargetDeselected(flight);
            }
        }
    }

    private void refreshUi() {
        // Reset visibility state
        widthLayout.setVisibility(View.GONE);
        radiusLayout.setVisibility(View.GONE);
        radiusSeekBar.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);
        tutoText.setVisibility(View.GONE);
        heightLayout.setVisibility(View.GONE);

        // If geofence model set
        if (flight != null) {
            if (flight.getCameraConfig().isHeightEnabled()) {
                heightLayout.setVisibility(View.VISIBLE);
                heightState.setText(R.string.enabled);
            } else {
                heightState.setText(R.string.disabled);
            }

            if (flight.getCameraConfig().isAreaEnabled()) {
                widthLayout.setVisibility(View.VISIBLE);
                widthState.setText(R.string.enabled);
                // Circle mode shows the radius field and seek bar; polygon mode shows the area
                // summary and the tutorial text instead.
                if (flight.getCameraConfig().isCircleMode()) {
                    radiusLayout.setVisibility(View.VISIBLE);
                    radiusSeekBar.setVisibility(View.VISIBLE);
                    // The radio is re-checked here so the buttons stay consistent when the mode is
                    // changed by code rather than by a click.
                    circleRadio.setChecked(true);
                } else {
                    polygonRadio.setChecked(true);
                    infoText.setVisibility(View.VISIBLE);
                    tutoText.setVisibility(View.VISIBLE);
                    // A renderable polygon shows its area in the user's surface unit in the
                    // primary text color; otherwise the error color and a message about too few
                    // vertices are shown.
                    if (flight.getCameraConfig().isRenderable()) {
                        double sqMeters = flight.getCameraConfig().getArea();
                        UnitSettings.SurfaceAreaUnit surfUnit = UnitSettings.getSurfaceAreaUnit(getActivity());
                        infoText.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
                        infoText.setText(getString(R.string.surface_area_double_point) + " "
                                + getString(R.string.surface_area_value,
                                surfUnit.valueFromSqMeters(sqMeters),
                                getString(surfUnit.resourceAbbrID)));
                    } else {
                        infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));
                        infoText.setText(R.string.error_zone_not_enough_vertices);
                    }
                }
            } else {
                widthState.setText(R.string.disabled);
            }
        }
    }

    /**
     * Retrieve the mission map controller if available.
     *
     * @return Map controller.
     */
    private MapController getMapController() {
        // Null when the host is not MissionPreparationActivity, so every caller checks the result
        // before using it.
        return getMissionActivity() != null ? getMissionActivity().getMapController() : null;
    }

    /**
     * Retrieve the mission preparation activity if available.
     *
     * @return Mission preparation activity.
     */
    private MissionPreparationActivity getMissionActivity() {
        return getActivity() instanceof MissionPreparationActivity
                ? (MissionPreparationActivity) getActivity() : null;
    }

    /**
     * Empty input gives 0. A comma is accepted as the decimal separator, e.g. "1,5" gives 1.5.
     * Unparsable text is logged and also gives 0.
     */
    private static double parseInput(Editable s) {
        String input = s.toString();
        double output = 0.0;
        try {
            if (!input.isEmpty()) {
                output = Double.parseDouble(input.replace(',', '.'));
            }
        } catch (NumberFormatException nfe) {
            LogManager.getInstance().logException("GeofenceDetailsFragment",
                    nfe, "Failed to parse double " + input + " ");
        }
        return output;
    }

    private void updateHeightMargin(double heightInMeters) {
        UnitSettings.AltitudeUnit altUnit = UnitSettings.getAltitudeUnit(getActivity());
        // The height is rounded half up and the 20 m floor is truncated. For example, with a unit
        // that converts one to one, 120.4 m gives maxAlt 120, minAlt 20 and a margin of 100, which
        // never goes below 0.
        int maxAlt = (int) (altUnit.valueFromMeters(heightInMeters) + 0.5);
        int minAlt = (int) altUnit.valueFromMeters(20.0);
        heightMarginText.setText(getString(R.string.flight_comp_geofence_height_margin,
                minAlt, getString(UnitSettings.getAltitudeUnit(getActivity()).resourceAbbrID),
                Math.max(0, maxAlt - minAlt), maxAlt));
    }

    /********************* EVENTS ********************/

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonRef ref) {
        if (ref != null && flight != null) {
           // Reference comparison: only events about this flight's own camera config refresh the
           // view, and events for other zones are ignored.
           if (ref.polygon == flight.getCameraConfig()) {
               refreshUi();
           }
        }
    }
}
