/*
 * Builds and drives a landing-strip offset panel made of an automatic switch, a horizontal wheel
 * for a manual value spanning -1000 to 1000 metres in the user's altitude unit, and an error line.
 * bind attaches a LandingStrip and flight parameters. applyOffsetMode keeps the switch, the
 * wheel's visibility, and the strip's altitude source and glide slope in step. The error line is
 * cleared there in the UAV and manual cases and set by computeDemOffset in the DEM case. In DEM
 * mode the glide slope is computed by ElevationHelper from the elevation model; in manual mode it
 * comes from the wheel or from an integer dialog that opens when the user moves the wheel.
 * onSettingsChanged re-applies the current mode only when the reference height or the reference
 * flag changed. Instances are created through Builder.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.ElevationHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.LocaleHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.LandingStrip.ElevationSource;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.ui.dialogs.EditIntegerDialog;

import java.util.Locale;

public class LandingOffsetView
{
    private final FragmentActivity activity;

    /**
     * The root view of the Landing Offset GUI.
     */
    private final View rootView;

    /**
     * Used to turn on/off landing strip offset automation.
     */
    private Switch automaticSwitch;

    /**
     * Used to manually change LandingStrip offset value.
     */
    private WheelHorizontalView offsetWheel;
    /**
     * Adapter for LandingStrip offset values used in {@link #offsetWheel}.
     */
    private NumericWheelAdapter offsetAdapter;

    /**
     * Used to display error messages if any occur.
     */
    private TextView errorText;

    private FlightParameters settings;
    /**
     * The LandingStrip object holding the offset data.
     */
    private LandingStrip offset;
    private DigitalElevationModel elevationModel;
    private UnitSettings.AltitudeUnit unitConverter;

    /**
     * -1 << 15 is -32768. The first onSettingsChanged call refreshes unless its reference height
     * equals exactly that and its reference flag is false.
     */
    private double lastOffset = -1 << 15;
    private boolean lastUsesDem = false;

    private LandingOffsetView(FragmentActivity activity, ViewGroup container, int layoutID)
    {
        this.activity = activity;
        // The elevation model and the altitude unit are read once here; in the shown code no other
        // place assigns these fields.
        this.elevationModel = DemManager.getInstance().getDem();
        this.unitConverter = UnitSettings.getAltitudeUnit(activity);
        rootView = activity.getLayoutInflater().inflate(layoutID, container, false);

        //UI initialization for automatic landing offset switch
        automaticSwitch = (Switch) rootView.findViewById(
                R.id.switch_landing_offset_automatic);
        // Android also calls this listener when applyOffsetMode changes the checked state in code,
        // so this path can re-enter applyOffsetMode with the source just chosen.
        automaticSwitch.setOnCheckedChangeListener((compoundButton, b) -> onAutomaticChanged(compoundButton, b));

        //UI initialization for no DEM error message
        errorText = (TextView) rootView.findViewById(R.id.tv_dem_offset_error);

        //UI initialization for LandingStrip offset manual setting wheel
        offsetWheel = (WheelHorizontalView) rootView.findViewById(
                R.id.checklist_landing_offset_value);
        setupWheel();
    }

    private void onAutomaticChanged(CompoundButton compoundButton, boolean b)
    {
        // Switching off selects manual. Switching on selects DEM unless the strip already uses the
        // UAV source, which is then kept. With no strip bound, applyOffsetMode returns at once.
        if (offset == null || !automaticSwitch.isChecked())
        {
            applyOffsetMode(LandingStrip.ElevationSource.MANUAL_VALUE);
        }
        else
        {
            if (offset.getAltitudeSource() != ElevationSource.UAV_VALUE)
            {
                applyOffsetMode(ElevationSource.DEM_VALUE);
            }
        }
        if(offset != null)
        {
            LogManager.getInstance().log("LandingOffsetView", LogManager.LogCategory.UI,
                    "Automatic offset switch checked with value: " +
                            automaticSwitch.isChecked() + ", offset option: " +
                            offset.getAltitudeSource());
        }
    }

    public View getRootView()
    {
        return rootView;
    }

    /**
     * Binds the Landing Offset GUI to the passed {@code offset}.
     *
     * @param offset
     *         The landing offset object.
     * @param settings
     *         The flight parameters providing the reference height.
     */
    public void bind(LandingStrip offset, FlightParameters settings)
    {
        this.offset = offset;
        this.settings = settings;

        if (this.offset != null)
        {
            // The glide slope is stored in metres; it is converted to the display unit and
            // truncated to int to find the wheel item. For example, 12.7 in the display unit
            // selects the item for 12.
            offsetWheel.setCurrentItem(offsetAdapter.getItemIndex(
                    (int) unitConverter.valueFromMeters(this.offset.getGlideSlope())));
            // In manual mode this writes the wheel's current value back into the strip, so the
            // wheel must be positioned first, as done above.
            applyOffsetMode(this.offset.getAltitudeSource());
        }
        else
        {
            applyOffsetMode(ElevationSource.DEM_VALUE);

        }
    }

    public void refresh()
    {
        if (offset != null)
        {
            applyOffsetMode(offset.getAltitudeSource());
        }
    }

    public void onSettingsChanged(FlightParameters settings)
    {
        // Exact double comparison against the last values seen; when neither changed, the passed
        // settings object is not stored.
        if (settings.getReferenceHeight() != lastOffset ||
                settings.hasReference() != lastUsesDem)
        {
            this.settings = settings;
            refresh();
            lastOffset = settings.getReferenceHeight();
            lastUsesDem = settings.hasReference();
        }
    }

    private void setupWheel()
    {
        // Bounds are ±1000 metres converted to the display unit and truncated, with a step of 1.
        // In metres this gives 2001 items labelled with the unit abbreviation.
        offsetAdapter = new NumericWheelAdapter(this.activity,
                (int) unitConverter.valueFromMeters(-1000),
                (int) unitConverter.valueFromMeters(1000),
                1, "%d " + activity.getString(unitConverter.resourceAbbrID));
        offsetAdapter.setItemResource(R.layout.wheel_text_centered_light);
        offsetAdapter.setItemTextResource(R.id.text);
        offsetWheel.setViewAdapter(offsetAdapter);
        // A scroll commits its value when it ends, while the changing listener opens the dialog
        // for user-made changes.
        offsetWheel.addScrollingListener(new WheelListener());
        offsetWheel.addChangingListener((wheel, i, fromUser) -> onWheelChanged(wheel, i, fromUser));
    }

    private void onWheelChanged(AbstractWheel wheel, int i, boolean fromUser)
    {
        // Only changes flagged as user-made open the dialog.
        if (fromUser)
        {
            showOffsetDialog();
        }
    }

    private void setOffsetFromWheel(float value)
    {
        if (offset != null)
        {
            // Wheel values are in the display unit and are converted back to metres before being
            // stored as the glide slope.
            offset.setGlideSlope(unitConverter.valueToMeters(value));
        }
    }

    private void applyOffsetMode(ElevationSource option)
    {
        // Without a bound strip, the switch and the views are left unchanged.
        if (offset == null)
        {
            return;
        }
        // This setChecked call can fire onAutomaticChanged before the source below is stored.
        automaticSwitch.setChecked(option != ElevationSource.MANUAL_VALUE);
        offset.setAltitudeSource(option);
        switch (option)
        {
            case UAV_VALUE:
                offsetWheel.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                break;
            // The error line's visibility is set inside computeDemOffset. The glide slope is
            // overwritten even when that method returns 0 or reports an error.
            case DEM_VALUE:
                double offsetValue;
                offsetValue = computeDemOffset();

                offset.setGlideSlope(offsetValue);
                offsetWheel.setVisibility(View.GONE);
                break;
            case MANUAL_VALUE:
                errorText.setVisibility(View.GONE);
                // Moving to manual replaces any DEM-computed slope with whatever value the wheel
                // currently shows.
                setOffsetFromWheel(offsetAdapter.getItemValue(offsetWheel.getCurrentItem()));
                offsetWheel.setVisibility(View.VISIBLE);
                break;
        }
    }

    private double computeDemOffset()
    {
        String errorMessage = "";
        FlightParameters.HeightResult result = null;

        if (settings != null && offset != null)
        {
            result = ElevationHelper.checkLandingAltitude(elevationModel, settings.getReferenceHeight(), offset);
            if (result.error != FlightParameters.HeightError.NO_ERROR)
            {
                switch (result.error)
                {
                    // A missing reference altitude gets one of two messages, depending on whether
                    // the settings report a reference: with one, the DEM is blamed; without one,
                    // initialisation is.
                    case NO_REF_ALTITUDE:
                        if (settings.hasReference())
                        {
                            errorMessage = activity.getString(R.string.checklist_landing_offset_dem_no_dem);
                        }
                        else
                        {
                            errorMessage = activity.getString(R.string.checklist_landing_offset_dem_no_init);
                        }
                        break;
                    // Every other error is reported as a missing DEM tile for the area, followed
                    // by a request to download or import one.
                    default:
                        errorMessage = activity.getString(R.string.landing_settings_no_dem_tile_for_area)+
                                " " +
                                activity.getString(R.string.please_download_import_dem);
                        break;
                }
            }
        }

        // An empty message means no error was found, so the error line is hidden.
        if (!errorMessage.equals(""))
        {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorMessage);
        } else
        {
            errorText.setVisibility(View.GONE);
        }

        // Returns 0 when settings or offset is missing. When an error is reported, the value from
        // checkLandingAltitude is still returned.
        return result == null ? 0 : result.height;
    }

    private void showOffsetDialog()
    {
        // The dialog gets a title with the unit, a localised message with the allowed range, a
        // hint, the wheel's current value as the start value, scrollToOffset as the callback, and
        // the same range. A US-locale copy of the message is passed as the range message.
        showDialog(activity.getString(
                R.string.offset_with_unit,
                activity.getString(unitConverter.resourceAbbrID)),
                activity.getString(R.string.dialog_landing_strip_offset_msg,
                        (int) unitConverter.valueFromMeters(-1000),
                        (int) unitConverter.valueFromMeters(1000),
                        activity.getString(unitConverter.resourceAbbrID)),
                activity.getString(R.string.offset_hint),
                offsetAdapter.getItemValue(offsetWheel.getCurrentItem()),
                offsetValue -> scrollToOffset(offsetValue),
                (int) unitConverter.valueFromMeters(-1000),
                (int) unitConverter.valueFromMeters(1000),

                LocaleHelper.getLocalizedContext(activity.getApplicationContext(), Locale.US).getString(
                        R.string.dialog_landing_strip_offset_msg,
                        (int) unitConverter.valueFromMeters(-1000),
                        (int) unitConverter.valueFromMeters(1000),
                        LocaleHelper.getLocalizedContext(activity.getApplicationContext(), Locale.US).getString(
                                unitConverter.resourceAbbrID)));
    }

    private void scrollToOffset(int offsetValue)
    {
        // getItemIndex followed by getItemValue snaps the typed number to a wheel entry. The strip
        // is updated first, and then the wheel is moved to the same index.
        setOffsetFromWheel(offsetAdapter.getItemValue(offsetAdapter.getItemIndex(offsetValue)));
        offsetWheel.setCurrentItem(offsetAdapter.getItemIndex(offsetValue));
    }

    private void showDialog(String title, String message, String hint, int initValue,
                            EditIntegerDialog.IntegerListener listener, int minValue,
                            int maxValue, String rangeMessage)
    {
        EditIntegerDialog dialog = new EditIntegerDialog();
        dialog.configure(title, message, hint, initValue, listener, minValue, maxValue,
                rangeMessage);
        dialog.show(activity.getSupportFragmentManager(), "LandingOffsetViewDialogTag");
    }

    private class WheelListener implements OnWheelScrollListener
    {
        @Override
        public void onScrollingFinished(AbstractWheel wheel)
        {
            // The value is committed only when scrolling stops, not for each intermediate item.
            setOffsetFromWheel(offsetAdapter.getItemValue(offsetWheel.getCurrentItem()));
        }

        @Override
        public void onScrollingStarted(AbstractWheel wheel)
        {
        }
    }

    public static class Builder
    {
        private final FragmentActivity activity;
        private final ViewGroup container;

        private final int layoutId;

        public Builder(FragmentActivity activity, ViewGroup container, int layoutId)
        {
            this.activity = activity;
            this.container = container;
            this.layoutId = layoutId;
        }

        /**
         * Each call inflates a fresh view from the stored layout into the stored container.
         */
        public LandingOffsetView build()
        {
            return new LandingOffsetView(activity, container, layoutId);
        }
    }
}
