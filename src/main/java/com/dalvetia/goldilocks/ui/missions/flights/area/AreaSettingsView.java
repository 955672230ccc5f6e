/*
 * Binds the area-flight settings panel: three horizontal wheels for ground sample distance (GSD),
 * forward overlap and side overlap, plus a height label and a DEM checkbox. The constructor finds
 * the widgets, reads the user's altitude and GSD units and builds each wheel adapter. bindFlight
 * then moves the widgets to a flight's grid values. Each wheel reaches AreaSettingsListener by two
 * paths: a finished scroll reports the wheel's current item, and a stopped change opens an edit
 * dialog whose result is reported. GSD is held on the wheel in the display unit, rounded to
 * decimalPlaces, and is converted back to meters before it reaches the listener.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.FloatNumericWheelAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.camera.CameraModel;
import com.dalvetia.goldilocks.models.connection.ImageSpacing;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.LocaleHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.ui.dialogs.EditFloatDialog;
import com.dalvetia.goldilocks.ui.dialogs.EditIntegerDialog;

import java.util.Locale;

class AreaSettingsView {
    private final Context context;
    private final CameraModel.AreaSettings areaModel;
    private final FragmentManager fragmentManager;
    private final AreaSettingsListener listener;
    private final View rootView;

    /**
     * Built once in setupForwardOverlapWheel; applyOverlap later lowers its upper bound for each
     * flight.
     */
    private NumericWheelAdapter forwardOverlapAdapter;
    private NumericWheelAdapter sideOverlapAdapter;
    private FloatNumericWheelAdapter gsdAdapter;

    private UnitSettings.AltitudeUnit heightUnit;
    private UnitSettings.GsdUnit gsdUnit;
    /**
     * Digits kept when rounding GSD values for the wheel bounds, the labels and the dialogs; it is
     * set once in the constructor from gsdUnit.
     */
    private int decimalPlaces;

    private WheelHorizontalView gsdWheel;
    private WheelHorizontalView sideOverlapWheel;
    private TextView heightValueView;
    private WheelHorizontalView forwardOverlapWheel;
    private CheckBox demCheckBox;

    /**
     * Kept in a field so setDemChecked can detach this same instance and attach it again.
     */
    private final CompoundButton.OnCheckedChangeListener demCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            listener.onDemToggled(checked);
        }
    };

    AreaSettingsView(View view, CameraModel.AreaSettings area, AreaSettingsListener l, FragmentManager manager) {
        rootView = view;
        areaModel = area;
        listener = l;
        fragmentManager = manager;

        context = view.getContext();

        gsdWheel = (WheelHorizontalView) view.findViewById(R.id.flight_path_settings_wheel_gsd);
        sideOverlapWheel = (WheelHorizontalView) view.findViewById(R.id.flight_path_settings_wheel_side_overlap);
        heightValueView = (TextView) view.findViewById(R.id.flight_path_settings_height_value);
        forwardOverlapWheel = (WheelHorizontalView) view.findViewById(R.id.flight_path_settings_wheel_forward_overlap);
        demCheckBox = (CheckBox) view.findViewById(R.id.do_not_use_dem_checkbox);


        demCheckBox.setOnCheckedChangeListener(demCheckListener);

        heightUnit = UnitSettings.getAltitudeUnit(view.getContext());
        gsdUnit = UnitSettings.getGsdUnit(view.getContext());
        // Centimeters keep one decimal and any other unit keeps two. Through setupGsdWheel this
        // gives a label format of "%1.1f" or "%1.2f" followed by the unit abbreviation.
        decimalPlaces = (gsdUnit == UnitSettings.GsdUnit.GSD_UNIT_CENTIMETERS ? 1 : 2);

        // The wheel setups run last because the GSD adapter's bounds and label format depend on
        // gsdUnit and decimalPlaces, which are set just above.
        setupGsdWheel();
        setupSideOverlapWheel();
        setupForwardOverlapWheel();
    }

    View getView() {
        return rootView;
    }

    /**
     * Moves every widget to the given flight's values.
     */
    public void bindFlight(Flight flight) {
        ImageSpacing grid = flight.getGridSettings();

        // Caps the forward adapter and places the forward wheel in one step, so the cap is in
        // place before that wheel's index is looked up.
        applyOverlap(grid);

        // The side adapter keeps its fixed 10 to 90 range; getItemIndex maps the stored percentage
        // to a wheel position.
        int sideIdx = sideOverlapAdapter.getItemIndex(grid.getSideOverlap());
        sideOverlapWheel.setCurrentItem(sideIdx);

        // The height label formats grid.getGsd() through the altitude unit's valueFromMeters,
        // followed by that unit's abbreviation.
        heightValueView.setText(context.getString(R.string.height_value, heightUnit.valueFromMeters(grid.getGsd()), context.getString(heightUnit.resourceAbbrID)));

        // The wheel shows the GSD computed from the grid, which applyGsd clamps into the wheel's
        // range.
        applyGsd(grid.computeGroundSample());

        setDemChecked(flight.isDoNotUseDem());
    }

    /**
     * Converts a GSD in meters to the display unit, rounds it the same way as the adapter bounds,
     * and clamps it into [min, max] so getItemIndex receives a value the wheel holds. With
     * centimeters, for example, a computed 4.27 rounds to 4.3, and if max rounds to 4.0 the wheel
     * is set to the 4.0 item.
     */
    private void applyGsd(float gsd) {
        float gsdVal = (float) GeoUtils.round(gsdUnit.valueFromMeters(gsd), decimalPlaces);
        // The bounds are rounded exactly as in setupGsdWheel, so the clamp matches the adapter's
        // first and last items.
        float max = (float) GeoUtils.round(gsdUnit.valueFromMeters(areaModel.getMaxGsd()), decimalPlaces);
        float min = (float) GeoUtils.round(gsdUnit.valueFromMeters(areaModel.getMinGsd()), decimalPlaces);
        if (gsdVal > max) {
            gsdVal = max;
        } else if (gsdVal < min) {
            gsdVal = min;
        }
        int gsdIdx = gsdAdapter.getItemIndex(gsdVal);
        gsdWheel.setCurrentItem(gsdIdx);
    }

    /**
     * Forward overlap can exceed neither 90, the adapter's initial top, nor the grid's maximum. A
     * maximum of 75 gives a 10 to 75 wheel, while 95 keeps the top at 90. The bound is set before
     * getItemIndex so the index refers to the shortened item list.
     */
    private void applyOverlap(ImageSpacing grid) {
        int maxForward = Math.min(90, grid.getMaxFrontOverlap());
        forwardOverlapAdapter.setMaxValue(maxForward);
        forwardOverlapWheel.setCurrentItem(forwardOverlapAdapter.getItemIndex(grid.getFrontOverlap()));
    }

    // Detach the listener so restoring the saved state does not notify it.
    private void setDemChecked(boolean checked) {
        demCheckBox.setOnCheckedChangeListener(null);
        demCheckBox.setChecked(checked);
        demCheckBox.setOnCheckedChangeListener(demCheckListener);
    }

    /**
     * The GSD adapter spans the rounded min and max GSD in the display unit and steps by
     * areaModel.getResGsd(gsdUnit).
     */
    private void setupGsdWheel() {
        String unitTemplate = "%1." + decimalPlaces + "f " + context.getString(gsdUnit.resourceAbbrID);
        float minMeters = areaModel.getMinGsd();
        float maxMeters = areaModel.getMaxGsd();
        float stepMeters = areaModel.getResGsd(gsdUnit);
        this.gsdAdapter = new FloatNumericWheelAdapter(context, (float) GeoUtils.round(gsdUnit.valueFromMeters(minMeters), decimalPlaces), (float) GeoUtils.round(gsdUnit.valueFromMeters(maxMeters), decimalPlaces), stepMeters, unitTemplate);
        this.gsdAdapter.setItemResource(R.layout.wheel_text_centered_light);
        this.gsdAdapter.setItemTextResource(R.id.text);
        this.gsdWheel.setViewAdapter(this.gsdAdapter);
        // Only the scrolling-finished callback acts, reporting the wheel's current value.
        this.gsdWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                notifyGsdChanged();
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }
        });
        // When the changing callback reports stopped, the GSD edit dialog opens.
        this.gsdWheel.addChangingListener((AbstractWheel wheel, int i, boolean stopped) -> {
            if (stopped) {
                showGsdDialog();
            }
        });
    }

    /**
     * Forward overlap starts as whole percents from 10 to 90 in steps of 1; applyOverlap may lower
     * the top for each flight.
     */
    private void setupForwardOverlapWheel() {
        this.forwardOverlapAdapter = new NumericWheelAdapter(context, 10, 90, 1, context.getString(R.string.int_percentage));
        this.forwardOverlapAdapter.setItemResource(R.layout.wheel_text_centered_light);
        this.forwardOverlapAdapter.setItemTextResource(R.id.text);
        this.forwardOverlapWheel.setViewAdapter(this.forwardOverlapAdapter);
        this.forwardOverlapWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                notifyForwardOverlapChanged();
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }
        });

        this.forwardOverlapWheel.addChangingListener((AbstractWheel wheel, int i, boolean stopped) -> {
            if (stopped) {
                showForwardOverlapDialog();
            }
        });
    }

    /**
     * Side overlap uses the same 10 to 90 range, but nothing changes its bound later.
     */
    private void setupSideOverlapWheel() {
        this.sideOverlapAdapter = new NumericWheelAdapter(context, 10, 90, 1, context.getString(R.string.int_percentage));
        this.sideOverlapAdapter.setItemResource(R.layout.wheel_text_centered_light);
        this.sideOverlapAdapter.setItemTextResource(R.id.text);
        this.sideOverlapWheel.setViewAdapter(this.sideOverlapAdapter);
        this.sideOverlapWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                notifySideOverlapChanged();
            }

            @Override
            public void onScrollingStarted(AbstractWheel wheel) {

            }
        });
        this.sideOverlapWheel.addChangingListener((AbstractWheel wheel, int i, boolean stopped) -> {
            if (stopped) {
                showSideOverlapDialog();
            }
        });
    }

    /**
     * Reads the wheel's current value in the display unit and converts it back to meters for the
     * listener.
     */
    private void notifyGsdChanged() {
        listener.onGsdSelected((float) gsdUnit.valueToMeters((double) this.gsdAdapter.getItemValue(this.gsdWheel.getCurrentItem()).floatValue()));
    }

    /**
     * Opens a float dialog bounded by the model's GSD limits, converted to the display unit and
     * rounded. The entered value is snapped to a wheel item and reported in meters.
     */
    private void showGsdDialog() {
        final float minGsd = this.areaModel.getMinGsd();
        final float maxGsd = this.areaModel.getMaxGsd();

        // This copy of the range message resolves its text and the unit abbreviation from a
        // US-locale context. It is passed as the dialog's last argument, while body below uses the
        // user's locale.
        String msg = LocaleHelper.getLocalizedContext(this.context, Locale.US).getString(R.string.dialog_edit_gsd_msg, Double.toString(GeoUtils.round(gsdUnit.valueFromMeters(minGsd), decimalPlaces)), Double.toString(GeoUtils.round(gsdUnit.valueFromMeters(maxGsd), decimalPlaces)), LocaleHelper.getLocalizedContext(this.context, Locale.US).getString(gsdUnit.resourceAbbrID));
        String title = this.context.getString(R.string.gsd_with_unit, context.getString(gsdUnit.resourceAbbrID));
        String body = this.context.getString(R.string.dialog_edit_gsd_msg, Double.toString(GeoUtils.round(gsdUnit.valueFromMeters(minGsd), decimalPlaces)), Double.toString(GeoUtils.round(gsdUnit.valueFromMeters(maxGsd), decimalPlaces)), this.context.getString(gsdUnit.resourceAbbrID));
        // The dialog is prefilled with the wheel's current value, rounded to decimalPlaces.
        String currVal = Double.toString(GeoUtils.round(gsdAdapter.getItemValue(this.gsdWheel.getCurrentItem()).floatValue(), decimalPlaces));
        showEditDialog(title, body, context.getString(R.string.gsd_hint), currVal, new EditFloatDialog.FloatListener() {
            @Override
            public void onFloatSet(float result) {
                // The typed value is mapped to a wheel index and read back. The listener therefore
                // gets the value of the item that getItemIndex returns for the input, not the raw
                // number.
                int idx = gsdAdapter.getItemIndex(result);
                double gsdSelection = gsdAdapter.getItemValue(idx).floatValue();
                listener.onGsdSelected((float) gsdUnit.valueToMeters(gsdSelection));
            }
        }, (float) GeoUtils.round(gsdUnit.valueFromMeters(minGsd), decimalPlaces), (float) GeoUtils.round(gsdUnit.valueFromMeters(maxGsd), decimalPlaces), msg);
    }

    private void notifyForwardOverlapChanged() {
        listener.onForwardOverlapSelected(this.forwardOverlapAdapter.getItemValue(this.forwardOverlapWheel.getCurrentItem()));
    }

    /**
     * The dialog limits come from the adapter's first and last items, so after applyOverlap the
     * top reflects the flight's capped maximum, for example 10 and 75.
     */
    private void showForwardOverlapDialog() {
        int min = this.forwardOverlapAdapter.getItemValue(0);
        int max = this.forwardOverlapAdapter.getItemValue(this.forwardOverlapAdapter.getItemsCount() - 1);
        // The US-locale message is given a "Forward - " prefix and passed as the last argument,
        // which tells the two overlap dialogs apart.
        String msg = LocaleHelper.getLocalizedContext(this.context, Locale.US).getString(R.string.dialog_edit_overlap_msg, min, max);
        showOverlapDialog(context.getString(R.string.overlap_with_unit), context.getString(R.string.dialog_edit_overlap_msg, min, max), context.getString(R.string.overlap_hint), this.forwardOverlapAdapter.getItemValue(this.forwardOverlapWheel.getCurrentItem()), new EditIntegerDialog.IntegerListener() {
            @Override
            public void onOkClicked(int result) {
                // The dialog result goes straight to the listener; the wheel is not repositioned
                // here.
                listener.onForwardOverlapSelected(result);
            }
        }, min, max, "Forward - " + msg);
    }

    private void notifySideOverlapChanged() {
        listener.onSideOverlapSelected(this.sideOverlapAdapter.getItemValue(this.sideOverlapWheel.getCurrentItem()));
    }

    /**
     * Mirrors showForwardOverlapDialog, using the side adapter, whose limits stay at 10 and 90,
     * and a "Side - " prefix.
     */
    private void showSideOverlapDialog() {
        int min = this.sideOverlapAdapter.getItemValue(0);
        int max = this.sideOverlapAdapter.getItemValue(this.sideOverlapAdapter.getItemsCount() - 1);
        String msg = LocaleHelper.getLocalizedContext(this.context, Locale.US).getString(R.string.dialog_edit_overlap_msg, min, max);
        showOverlapDialog(context.getString(R.string.overlap_with_unit), context.getString(R.string.dialog_edit_overlap_msg, min, max), context.getString(R.string.overlap_hint), this.sideOverlapAdapter.getItemValue(this.sideOverlapWheel.getCurrentItem()), new EditIntegerDialog.IntegerListener() {
            @Override
            public void onOkClicked(int result) {
                listener.onSideOverlapSelected(result);
            }
        }, min, max, "Side - " + msg);
    }

    /**
     * The listener parameter shadows the field, so the dialog calls back the one passed in.
     */
    private void showOverlapDialog(String title, String message, String hint, int currVal, EditIntegerDialog.IntegerListener listener, int minVal, int maxVal, String body) {
        EditIntegerDialog dialog = new EditIntegerDialog();
        dialog.configure(title, message, hint, currVal, listener, minVal, maxVal, body);
        // Both dialog helpers show their dialog under the same fragment tag.
        dialog.show(fragmentManager, "AreaSettingsViewDialogTag");
    }

    private void showEditDialog(String title, String message, String hint, String currVal, EditFloatDialog.FloatListener listener, float minVal, float maxVal, String body) {
        EditFloatDialog dialog = new EditFloatDialog();
        dialog.configure(title, message, hint, currVal, listener, minVal, maxVal, body);
        dialog.show(fragmentManager, "AreaSettingsViewDialogTag");
    }

    /**
     * GSD is reported in meters and overlaps in whole percent; onDemToggled carries the checkbox
     * state.
     */
    public interface AreaSettingsListener {
        void onGsdSelected(float meters);

        void onForwardOverlapSelected(int percent);

        void onDemToggled(boolean use);

        void onSideOverlapSelected(int percent);
    }
}
