/*
 * Settings screen that binds spinners and switch rows to values stored through UnitSettings and
 * UsageTracker. onCreateView fills each spinner with labels and wires listeners that persist the
 * chosen label, and the setup methods set each switch from storage before adding its listener.
 * onResume then reselects the unit spinners from stored values, which can fire their listeners and
 * write the same label back. Three switches show the inverse of their stored flag, so their
 * handlers invert the checked state again before saving. The other switches map checked state to
 * the stored flag directly.
 */
package com.dalvetia.goldilocks.ui.home.settings;

import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;

import java.util.List;

public class SettingsFragment extends BaseFragment
{
    /*****************************************************************************************************************************
     * Private Members
     ****************************************************************************************************************************/
    private Spinner altitudeSpinner;
    /**
     * The four unit spinners are fields because onResume sets their selections after the view
     * exists. The map style spinner is local, since its selection is set only once in
     * onCreateView.
     */
    private Spinner distanceSpinner;
    private Spinner speedSpinner;
    private Spinner surfaceAreaSpinner;


    /*****************************************************************************************************************************
     * Static Methods
     ****************************************************************************************************************************/
    public static SettingsFragment newInstance()
    {
        // The fragment takes no arguments, so every instance starts with the same state.
        return new SettingsFragment();
    }


    /*****************************************************************************************************************************
     * Public Methods
     ****************************************************************************************************************************/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // tag is the first argument of every LogManager call in this class.
        this.tag = "SettingsFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        /******************************************************************************************
         *   Field Initialization
         ******************************************************************************************/
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        /******************************************************************************************
         *   Altitude Units
         ******************************************************************************************/
        altitudeSpinner = (Spinner) root.findViewById(R.id.settings_spinner_units_alt);
        // The labels shown here must equal the strings that toUnitString returns in onResume,
        // since the selection is found by exact text match through getPosition.
        List<String> list = UnitSettings.getAltitudeUnitLabels(getContext());
        // settings_spinner_display draws the closed spinner, and custom_spinner_dropdown_item
        // draws each row of the open list.
        ArrayAdapter<String> altDataAdapter = new ArrayAdapter<String>(getContext(), R.layout.settings_spinner_display, list);
        altDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        altitudeSpinner.setAdapter(altDataAdapter);
        // The listener passes the label text rather than the position, so UnitSettings receives
        // the same string the user sees.
        altitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter holds Strings, so toString() returns the label unchanged.
                String value = parent.getItemAtPosition(position).toString();
                onAltitudeUnitSelected(value);
            }

            // Nothing is stored when the selection is cleared. The previous unit stays saved.
            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });


        /******************************************************************************************
         *   Distance Units
         ******************************************************************************************/
        distanceSpinner = (Spinner) root.findViewById(R.id.settings_spinner_units_distance);
        // list is reassigned for each spinner, and each adapter keeps the list it was given, so
        // reusing the local variable does not change earlier spinners.
        list = UnitSettings.getDistanceUnitLabels(getContext());
        ArrayAdapter<String> distDataAdapter = new ArrayAdapter<String>(getContext(), R.layout.settings_spinner_display, list);
        distDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        distanceSpinner.setAdapter(distDataAdapter);
        // Same pattern as altitude: the distance label goes straight to onDistanceUnitSelected.
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String value = parent.getItemAtPosition(position).toString();
                onDistanceUnitSelected(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });


        /******************************************************************************************
         *   Speed Units
         ******************************************************************************************/
        speedSpinner = (Spinner) root.findViewById(R.id.settings_spinner_units_speed);
        // Speed labels come from UnitSettings in the same way, and onResume matches them against
        // toUnitString.
        list = UnitSettings.getSpeedUnitLabels(getContext());
        ArrayAdapter<String> speedDataAdapter = new ArrayAdapter<String>(getContext(), R.layout.settings_spinner_display, list);
        speedDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        speedSpinner.setAdapter(speedDataAdapter);
        // The selected speed label text is handed to onSpeedUnitSelected, which logs it and stores
        // it.
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String value = parent.getItemAtPosition(position).toString();
                onSpeedUnitSelected(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        /******************************************************************************************
         *   Surface Area Units
         ******************************************************************************************/
        surfaceAreaSpinner = (Spinner) root.findViewById(R.id.settings_spinner_units_surface_area);
        // Surface area labels also need an exact text match with toUnitString in onResume.
        list = UnitSettings.getSurfaceAreaUnitLabels(getContext());
        ArrayAdapter<String> sqrDataAdapter = new ArrayAdapter<String>(getContext(), R.layout.settings_spinner_display, list);
        sqrDataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        surfaceAreaSpinner.setAdapter(sqrDataAdapter);
        // The selected surface area label is passed as text to onSurfaceAreaUnitSelected.
        surfaceAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String value = parent.getItemAtPosition(position).toString();
                onSurfaceAreaUnitSelected(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });


        /******************************************************************************************
         *   Map Styles
         ******************************************************************************************/
        Spinner mapStylesSpinner = (Spinner) root.findViewById(R.id.settings_spinner_map_style);
        // Map style names are fetched without a Context, unlike the unit labels. requireContext()
        // throws IllegalStateException when the fragment is detached, where getContext() above
        // would return null.
        List<String> mapStylesList = UnitSettings.getMapStyleNames();
        ArrayAdapter<String> mapStyleAdapter = new ArrayAdapter<String>(requireContext(), R.layout.settings_spinner_display, mapStylesList);
        mapStyleAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        mapStylesSpinner.setAdapter(mapStyleAdapter);
        mapStylesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String value = parent.getItemAtPosition(position).toString();
                onMapStyleSelected(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // The stored style is matched by its name field against the adapter's list. getPosition
        // returns -1 when the name is not in the list. Changing the selection here can fire the
        // listener and save the same name again.
        mapStylesSpinner.setSelection(((ArrayAdapter) mapStylesSpinner.getAdapter()).getPosition(UnitSettings.getMapStyle(requireContext()).name));

        /******************************************************************************************
         *   Auto Usage Tracking
         ******************************************************************************************/
        setupSoftwareUsageSetting(root);

        /******************************************************************************************
         *   Auto FlightStats Upload
         ******************************************************************************************/
        setupFlightStatsSetting(root);

        /******************************************************************************************
         *   Auto Logs Upload
         ******************************************************************************************/
        setupFlightLogSetting(root);


        /******************************************************************************************
         *   Rapid Climb
         ******************************************************************************************/
        setupRapidClimbSetting(root);

        /******************************************************************************************
         *   Flight Code
         ******************************************************************************************/
        setupFlightCodeSetting(root);

        /******************************************************************************************
         *   FTS Test
         ******************************************************************************************/
        setupFtsSetting(root);

        // All six switch rows are set up by this point, each with its initial state read before
        // its listener is attached, so the initial setChecked does not trigger a save.
        return root;
    }

    @Override
    public void onResume()
    {
        // Unit selections are reloaded on every resume, so a unit changed elsewhere while this
        // screen was paused shows up here.
        super.onResume();

        /******************************************************************************************
         *   Load Unit Settings into spinners
         ******************************************************************************************/
        altitudeSpinner.setSelection(((ArrayAdapter) altitudeSpinner.getAdapter()).getPosition(UnitSettings.getAltitudeUnit(getContext()).toUnitString(getContext())));
        // Each line finds the stored unit's label by exact text in the adapter. A label that does
        // not match gives -1 from getPosition.
        distanceSpinner.setSelection(((ArrayAdapter) distanceSpinner.getAdapter()).getPosition(UnitSettings.getDistanceUnit(getContext()).toUnitString(getContext())));
        speedSpinner.setSelection(((ArrayAdapter) speedSpinner.getAdapter()).getPosition(UnitSettings.getSpeedUnit(getContext()).toUnitString(getContext())));
        surfaceAreaSpinner.setSelection(((ArrayAdapter) surfaceAreaSpinner.getAdapter()).getPosition(UnitSettings.getSurfaceAreaUnit(getContext()).toUnitString(getContext())));
    }

    @Override
    public void onDetach()
    {
        // Only the superclass runs here. No listeners or fields are cleared on detach.
        super.onDetach();
    }

    /*****************************************************************************************************************************
     * Private Methods
     ****************************************************************************************************************************/
    private void setupSoftwareUsageSetting(@NonNull View view)
    {
        // This switch shows the opposite of the tracking flag: checked means tracking is not
        // allowed.
        SettingSwitchItemView switchItemView = view.findViewById(R.id.software_usage_setting);
        // Example: isTrackingAllowed() true gives setChecked(false), so the switch shows
        // unchecked.
        switchItemView.setChecked(!UsageTracker.isTrackingAllowed());
        // The lambda's second parameter is the switch's checked state, despite its name
        // trackingAllowed.
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, trackingAllowed) -> onSoftwareUsageToggled(switchItemView, compoundButton, trackingAllowed));
        switchItemView.setOnHelpBtnListener(helpButton -> showUsageTrackingHelp(helpButton));
    }

    private void onSoftwareUsageToggled(SettingSwitchItemView switchItemView, CompoundButton compoundButton, boolean trackingAllowed)
    {
        // Inverting the checked state restores the stored sense: checked true stores tracking
        // allowed false. The cast requires the host activity to be a BaseActivity, or it throws
        // ClassCastException.
        UsageTracker.setTrackingAllowed(!trackingAllowed, (BaseActivity) requireActivity());
        // When GeoUtils.shouldRestoreSettingState() returns true, the switch is reread from the
        // stored flag. If the stored value did not change, the switch flips back, and that
        // setChecked fires this listener again.
        if(GeoUtils.shouldRestoreSettingState())
        {
            switchItemView.setChecked(!UsageTracker.isTrackingAllowed());
        }
    }

    private void showUsageTrackingHelp(View view)
    {
        // The help dialog takes a title string resource and a layout resource for its body.
        HelpDialog.show(requireContext(), R.string.settings_app_usage_tracking, R.layout.dialog_settings_help_app_usage_tracking);
    }

    private void setupFlightStatsSetting(@NonNull View view)
    {
        SettingSwitchItemView switchItemView = view.findViewById(R.id.flight_stats_setting);
        // Inverted as with usage tracking: checked means auto upload of flight stats is off.
        switchItemView.setChecked(!UnitSettings.isFlightStatsAutoUpload(requireContext()));
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, autoUploadEnabled) -> onFlightStatsToggled(switchItemView, compoundButton, autoUploadEnabled));
        switchItemView.setOnHelpBtnListener(helpButton -> showFlightStatsHelp(helpButton));
    }

    private void onFlightStatsToggled(SettingSwitchItemView switchItemView, CompoundButton compoundButton, boolean autoUploadEnabled)
    {
        // The raw checked state is passed on, and setAutoFlightStatsUpload does the inversion
        // before storing.
        setAutoFlightStatsUpload(autoUploadEnabled);
        if(GeoUtils.shouldRestoreSettingState())
        {
            // Reads back the stored flag, inverts it for display and resyncs the switch when
            // GeoUtils asks for it.
            switchItemView.setChecked(!UnitSettings.isFlightStatsAutoUpload(requireContext()));
        }
    }

    private void showFlightStatsHelp(View view)
    {
        HelpDialog.show(requireContext(), R.string.flight_statistics, R.layout.dialog_settings_help_flight_statistics);
    }

    private void setupFlightLogSetting(@NonNull View view)
    {
        SettingSwitchItemView switchItemView = view.findViewById(R.id.flight_log_setting);
        // Inverted as well: checked means logs are not uploaded automatically.
        switchItemView.setChecked(!UnitSettings.isLogAutoUpload(requireContext()));
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, autoUploadEnabled) -> onFlightLogToggled(switchItemView, compoundButton, autoUploadEnabled));
        switchItemView.setOnHelpBtnListener(helpButton -> showFlightLogHelp(helpButton));
    }

    private void onFlightLogToggled(SettingSwitchItemView switchItemView, CompoundButton compoundButton, boolean autoUploadEnabled)
    {
        // The checked state is passed raw, and setAutoLogUpload stores its opposite.
        setAutoLogUpload(autoUploadEnabled);
        if(GeoUtils.shouldRestoreSettingState())
        {
            // The switch is rebuilt from the stored log flag, using the same inversion as in the
            // setup.
            switchItemView.setChecked(!UnitSettings.isLogAutoUpload(requireContext()));
        }
    }

    private void showFlightLogHelp(View view)
    {
        HelpDialog.show(requireContext(), R.string.flight_logs, R.layout.dialog_settings_help_flight_logs);
    }

    private void setupRapidClimbSetting(@NonNull View view)
    {
        SettingSwitchItemView switchItemView = view.findViewById(R.id.rapid_climb_setting);
        // Not inverted: checked means rapid climb is on, and the handler stores the checked state
        // as is.
        switchItemView.setChecked(UnitSettings.isRapidClimb(requireContext()));
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, b) -> onRapidClimbToggled(compoundButton, b));
        switchItemView.setOnHelpBtnListener(helpButton -> showRapidClimbHelp(helpButton));
    }

    private void onRapidClimbToggled(CompoundButton compoundButton, boolean b)
    {
        // No resync step here, unlike the inverted switches. The switch keeps whatever the user
        // set.
        setRapidClimbEnabled(b);
    }

    private void showRapidClimbHelp(View view)
    {
        HelpDialog.show(requireContext(), R.string.rapid_climb, R.layout.dialog_settings_help_rapid_climb);
    }

    private void setupFlightCodeSetting(@NonNull View view)
    {
        SettingSwitchItemView switchItemView = view.findViewById(R.id.flight_code_setting);
        // Flight code also maps checked directly to enabled.
        switchItemView.setChecked(UnitSettings.isFlightCodeEnabled(requireContext()));
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, b) -> onFlightCodeToggled(compoundButton, b));
        switchItemView.setOnHelpBtnListener(helpButton -> showFlightCodeHelp(helpButton));
    }

    private void onFlightCodeToggled(CompoundButton compoundButton, boolean b)
    {
        // Stores the checked state directly with no read-back.
        setFlightCodeEnabled(b);
    }

    private void showFlightCodeHelp(View view)
    {
        HelpDialog.show(requireContext(), R.string.flight_code, R.layout.dialog_settings_flight_code);
    }

    private void setupFtsSetting(@NonNull View view)
    {
        SettingSwitchItemView switchItemView = view.findViewById(R.id.fts_setting);
        // The FTS test flag maps directly to the checked state, as with rapid climb and flight
        // code.
        switchItemView.setChecked(UnitSettings.isFtsTestEnabled(requireContext()));
        switchItemView.setOnSwitchCheckedChangeListener((compoundButton, b) -> onFtsToggled(compoundButton, b));
        switchItemView.setOnHelpBtnListener(helpButton -> showFtsHelp(helpButton));
    }

    private void onFtsToggled(CompoundButton compoundButton, boolean b)
    {
        // The checked state is stored as is, with no restore step.
        setFtsTestEnabled(b);
    }

    private void showFtsHelp(View view)
    {
        HelpDialog.show(requireContext(), R.string.fts_test, R.layout.dialog_settings_help_fts_test);
    }

    /**
     * Handle Altitude Unit Selection
     *
     * @param value Selected altitude unit
     */
    private void onAltitudeUnitSelected(String value)
    {
        // Each unit handler logs the choice and then stores the label text. getContext() returns
        // null if the fragment has been detached by the time the listener fires.
        LogManager.getInstance().log(tag, UI, "HandleAltitudeUnitSelected: settings_altitude_units => " + value);
        UnitSettings.setAltitudeUnit(value, getContext());
    }

    /**
     * Handle Distance Unit Selection
     *
     * @param value Selected Distance unit
     */
    private void onDistanceUnitSelected(String value)
    {
        LogManager.getInstance().log(tag, UI, "HandleDistanceUnitSelected: settings_distance_units => " + value);
        // Stores the distance unit as its display label, which must match a label from
        // getDistanceUnitLabels.
        UnitSettings.setDistanceUnit(value, getContext());
    }

    /**
     * Handle Speed Unit Selection
     *
     * @param value Selected Speed unit
     */
    private void onSpeedUnitSelected(String value)
    {
        LogManager.getInstance().log(tag, UI, "HandleSpeedUnitSelected: settings_speed_units => " + value);
        // Stores the speed unit as its display label, in the same way as the other units.
        UnitSettings.setSpeedUnit(value, getContext());
    }

    /**
     * Handle Surface Area Unit Selection
     *
     * @param value Selected Surface Area unit
     */
    private void onSurfaceAreaUnitSelected(String value)
    {
        LogManager.getInstance().log(tag, UI, "HandleSurfaceAreaUnitSelected: settings_surface_area_units => " + value);
        // Stores the surface area label text that the spinner showed.
        UnitSettings.setSurfaceAreaUnit(value, getContext());
    }

    /**
     * Handle Automatic FlightStats Upload switch Clicked
     *
     * @param value switch state; the automatic flight stats upload is set to its opposite
     */
    private void setAutoFlightStatsUpload(boolean value)
    {
        // The logged value is the switch state, not the stored one. Example: switch checked true
        // logs true and stores auto upload false.
        LogManager.getInstance().log(tag, UI, "handleAutoFlightStatsUploadSwitchClicked: settings_flight_stats_auto_upload => " + value);
        UnitSettings.setFlightStatsAutoUpload(!value, (BaseActivity) getActivity());
    }

    /**
     * Handle Automatic Logs Upload switch Clicked
     *
     * @param value switch state; the automatic logs upload is set to its opposite
     */
    private void setAutoLogUpload(boolean value)
    {
        LogManager.getInstance().log(tag, UI, "handleAutoLogUploadSwitchClicked: settings_log_auto_upload => " + value);
        // The stored log auto upload value is the inverse of the switch state. getActivity() is
        // cast to BaseActivity, which throws ClassCastException for any other host.
        UnitSettings.setLogAutoUpload(!value, (BaseActivity) getActivity());
    }


    /**
     * Rapid Climb is enabled
     *
     * @param value true to enable the Rapid Climb mode
     */
    private void setRapidClimbEnabled(boolean value)
    {
        LogManager.getInstance().log(tag, UI, "handleRapidClimbSwitchClicked: settings_rapid_climb => " + value);
        // The switch state is stored unchanged, so true enables rapid climb.
        UnitSettings.setRapidClimb(value, getContext());
    }

    /**
     * On Map Style selected
     *
     * @param value The style selected
     */
    private void onMapStyleSelected(String value)
    {
        LogManager.getInstance().log(tag, UI, "handleMapStyleSelected: settings_map_style => " + value);
        // Stores the style name text selected in the spinner. onCreateView reads it back later
        // through getMapStyle(...).name.
        UnitSettings.setMapStyle(value, getContext());
    }


    /**
     * Flight Code is enabled
     *
     * @param value true to enable the flight code
     */
    private void setFlightCodeEnabled(boolean value)
    {
        LogManager.getInstance().log(tag, UI, "handleFlightCodeSwitchClicked: settings_flight_code => " + value);
        // Stores the checked state directly as the flight code flag.
        UnitSettings.setFlightCode(value, getContext());
    }

    /**
     * FTS Test  is enabled
     *
     * @param value true to enable the FTS test
     */
    private void setFtsTestEnabled(boolean value)
    {
        LogManager.getInstance().log(tag, UI, "handleFtsTestSwitchClicked: settings_fts_test => " + value);
        // Stores the checked state directly as the FTS test flag.
        UnitSettings.setFtsTest(value, getContext());
    }
}
