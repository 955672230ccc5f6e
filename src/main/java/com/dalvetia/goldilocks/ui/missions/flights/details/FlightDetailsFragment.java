/*
 * Hosts the form for editing one flight: it binds the form's widgets, forwards user actions to a
 * FlightDetailsContract.Presenter, and implements the DetailsView callbacks through which the
 * presenter fills in name, pilot, area, takeoff, landing strip, geofence, timeout, payload and
 * flight information. Navigation to other panels goes through the FlightDetailsListener that the
 * host context must implement; it is taken in onAttach and dropped in onDetach. The presenter must
 * be injected with setPresenter before onCreateView, because building the DEM spinner already
 * queries it. While resumed, the fragment is registered on the default EventBus and gets
 * path-build, elevation and map events on the main thread. setEnabledState, setChecked and
 * checkElevation each either show a confirmation dialog or go straight on; setChecked falls
 * through to checkElevation, which ends in presenter.onContextReady.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.NameValidator;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.NamedEntity;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.elevation.ElevationView;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts both as the view the presenter drives and as the ActionListener the activity calls for back
 * presses; onResume registers it with the activity as panel handler.
 */
public class FlightDetailsFragment extends BaseFragment implements ActionListener, FlightDetailsContract.DetailsView {

    /**
     * Injected through setPresenter and used without null checks by the lifecycle methods, click
     * handlers and setupDemSpinner, so it has to be set before the view is created.
     */
    private FlightDetailsContract.Presenter presenter;

    private EditText flightNameEdit;
    private TextInputLayout flightNameLayout;
    private TextView windText;
    private TextView addAreaText;
    private FlightCompDetailsView areaDetailsView;
    private TakeoffDetailsView takeoffDetailsView;
    private TextView addTakeoffText;
    private LandingStripDetailsView landingDetailsView;
    private TextView selectLandingText;
    private EditText pilotNameEdit;
    private Button checklistButton;
    private FlightGeofenceView geofenceView;
    private TextView timeoutText;
    private FlightInformationView infoView;
    /**
     * Set to true by showError and back to false by showCaptureTime and onCreateView; while true,
     * handleBack ignores both toolbar and hardware back.
     */
    private boolean loadingFlight;
    private ViewGroup timeoutLayout;
    private TextView checklistErrorText;
    private LinearLayout payloadLayout;
    private TextView payloadText;
    private Spinner payloadSpinner;
    /**
     * Only created when there is more than one part name; UavSelectedListener reads the selected
     * name from it for its log entry.
     */
    private ArrayAdapter<String> uavAdapter;
    /**
     * Null after onDetach, so the navigation callbacks that use it are only valid while the
     * fragment is attached.
     */
    private FlightDetailsListener listener;

    public static FlightDetailsFragment newInstance() {
        return new FlightDetailsFragment();
    }

    /**
     * Fails fast when the host does not implement FlightDetailsListener, since the navigation
     * methods later call the listener without any null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FlightDetailsListener) {
            listener = (FlightDetailsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddFlightFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag comes from BaseFragment and labels the log entries and dialogs this fragment writes.
        tag = "FlightDetailsFragment";
    }

    /**
     * Order matters: bindViews fills the fields every later step touches, and setupDemSpinner
     * reads presenter.getPoints, so the presenter must already be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mission_prep_add_flight, container, false);
        bindViews(root);
        Toolbar toolbar = root.findViewById(R.id.fragment_add_flight_toolbar);
        setupToolbar(toolbar);
        addAllCapsFilter();
        setupClickListeners(root);
        setupPayloadSpinner();
        addNameWatcher();
        setupDemSpinner(root);
        // A newly built view always starts with back navigation allowed, whatever a previous view
        // left in the flag.
        loadingFlight = false;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the @Subscribe handlers below only run while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
        ((MissionPreparationActivity) getActivity()).setMapLayer(presenter);
        ((MissionPreparationActivity) getActivity()).setPanelHandler(this);
        // Runs only after the activity holds this presenter as its map layer and this fragment as
        // its panel handler.
        presenter.onSave();
    }

    @Override
    public void onPause() {
        // Form text is handed to the presenter first, so the name and pilot typed so far reach it
        // even if the fragment is never resumed again.
        saveFormFields();
        presenter.onAddLandingStrip();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // The presenter call happens before super.onDestroy, while the fragment is still fully set
        // up.
        presenter.onAppReady();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setPresenter(FlightDetailsContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showScale(float scale) {
        // The float heading is normalized by GeoUtils and formatted with the heading_value string,
        // then placed after the wind label.
        windText.setText(getString(R.string.flight_wind) + " " + getString(R.string.heading_value, GeoUtils.normalizeHeading(scale)));
    }

    @Override
    public void showDialog(String routeName, NamedEntity pilot, boolean hasRoute) {
        flightNameEdit.setText(routeName);
        // A null pilot leaves whatever the pilot field already holds.
        if (pilot != null) {
            pilotNameEdit.setText(pilot.getName());
        }
    }

    @Override
    public void showGeofence(GeofenceZone zone) {
        geofenceView.showGeofence(zone);
    }

    @Override
    public void showGsd(Flight flight) {
        // Only delegates: the host opens the geofence editor for this flight.
        listener.onEditGeofenceClicked(flight);
    }

    @Override
    public void showFlight(final Flight flight) {
        // An empty waypoint list shows the add-area prompt; otherwise the details view is shown
        // and bound to the waypoints, the grid settings and the do-not-use-DEM flag.
        List<ConnectionSegment> comps = flight.getWaypoints();
        if (comps.isEmpty()) {
            addAreaText.setVisibility(View.VISIBLE);
            areaDetailsView.setVisibility(View.GONE);
        } else {
            addAreaText.setVisibility(View.GONE);
            areaDetailsView.setVisibility(View.VISIBLE);
            // Set again on every call, replacing the previous listener.
            areaDetailsView.setOnClickListener(v -> onAreaClicked(v));
            areaDetailsView.showDetails(comps, flight.getGridSettings(),
                    flight.isDoNotUseDem());
        }
    }

    private void onAreaClicked(View v) {
        // An area click is forwarded as presenter.onResume.
        presenter.onResume();
    }

    @Override
    public void showFlightPath(final Flight flight) {
        // Opens the timeout dialog for this flight; the chosen value later comes back through
        // showIndex.
        TimeoutDialog.show(getActivity(), flight);
    }

    @Override
    public void showIndex(int index) {
        // The int is turned into display text by Flight.formatDuration using the activity as
        // context.
        timeoutText.setText(Flight.formatDuration(index, getActivity()));
    }

    /**
     * Swaps the select-landing prompt for the landing details; the click and remove lambdas
     * capture this flight, so each call rebinds them to the newest one.
     */
    @Override
    public void showFlightSummary(final Flight flight) {
        selectLandingText.setVisibility(View.GONE);
        landingDetailsView.setVisibility(View.VISIBLE);
        landingDetailsView.showLandingStrip(flight.getLanding());
        landingDetailsView.setTag(flight.getLanding());
        landingDetailsView.setOnClickListener(v -> onLandingStripClicked(flight, v));
        landingDetailsView.setOnRemoveListener(v -> onLandingStripRemove(flight, v));
    }

    private void onLandingStripClicked(Flight flight, View v) {
        // The presenter is told which strip is selected before the host navigates to the landing
        // editor.
        presenter.onLandingStripSelected(flight.getLanding());
        listener.onEditLandingClicked(flight);
    }

    private void onLandingStripRemove(Flight flight, View v) {
        confirmRemoveLandingStrip(flight);
    }

    @Override
    public void showLoading() {
        // Undoes showFlightSummary: landing details hidden, select-landing prompt shown again.
        landingDetailsView.setVisibility(View.GONE);
        selectLandingText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSurfaceArea(final Flight flight) {
        // Same pattern as the landing strip: the add-takeoff prompt is hidden and the takeoff
        // details are bound to this flight.
        addTakeoffText.setVisibility(View.GONE);
        takeoffDetailsView.setVisibility(View.VISIBLE);
        takeoffDetailsView.showTakeoff(flight.getTakeoff());
        takeoffDetailsView.setTag(flight.getTakeoff());
        takeoffDetailsView.setOnClickListener(v -> onTakeoffClicked(flight, v));
        takeoffDetailsView.setOnRemoveListener(v -> onTakeoffRemove(flight, v));
    }

    private void onTakeoffClicked(Flight flight, View v) {
        listener.onTakeoffClicked(flight);
    }

    private void onTakeoffRemove(Flight flight, View v) {
        confirmRemoveTakeoff(flight);
    }

    @Override
    public void hideLoading() {
        // Undoes showSurfaceArea: takeoff details hidden, add-takeoff prompt shown again.
        takeoffDetailsView.setVisibility(View.GONE);
        addTakeoffText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPartCatalog(PartCatalog catalog) {
        // The catalog rides on the spinner's tag; until the user first touches the spinner no item
        // listener is installed, so this programmatic selection is not reported back to the
        // presenter.
        payloadSpinner.setTag(catalog);
        payloadSpinner.setSelection(catalog.getPartIndex());
    }

    @Override
    public void showError() {
        // Blocks back navigation while the info view shows the building status.
        loadingFlight = true;
        infoView.showBuildingStatus();
    }

    @Override
    public void showCaptureTime(final Flight flight) {
        // The flag is cleared on the calling thread; the view update is posted with runOnUiThread,
        // which runs at once on the UI thread and queues otherwise.
        loadingFlight = false;
        getActivity().runOnUiThread(() -> updateFlightInfo(flight));
    }

    private void updateFlightInfo(Flight flight) {
        infoView.showFlightInfo(flight);
    }

    private void setChecklistEnabled(boolean enabled) {
        checklistButton.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean isEnabled) {
        // The boolean only enables or disables the checklist button, marshalled onto the UI
        // thread.
        getActivity().runOnUiThread(() -> setChecklistEnabled(isEnabled));
    }

    @Override
    public void showMessage(String warningMessage) {
        getActivity().runOnUiThread(() -> showChecklistError(warningMessage));
    }

    private void showChecklistError(String warningMessage) {
        // Expects a non-null message; an empty one hides the error line rather than showing blank
        // text.
        if (warningMessage.length() > 0) {
            checklistErrorText.setVisibility(View.VISIBLE);
            checklistErrorText.setText(warningMessage);
        } else {
            checklistErrorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnabledState(boolean isEnabled) {
        // False asks the user to confirm despite the heading mismatch, and only the positive
        // button continues to presenter.onRefresh; true calls onRefresh at once.
        if (!isEnabled) {
            LogManager.getInstance().logCategories(tag, EnumSet
                    .of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'Wind and some flight element headings are too different. Do you want continue?'");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.dialog_message_heading_issue) + " " + getString(R.string.do_you_want_to_continue_msg));
            builder.setPositiveButton(R.string.start_checklist, (dialog, which) -> onWindConfirmed(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onWindCancel(dialog, which));
            builder.create().show();
        } else {
            presenter.onRefresh();
        }
    }

    /**
     * Cancel only dismisses the dialog, so nothing goes on to the presenter.
     */
    private static void onWindCancel(DialogInterface dialog, int which) {

    }

    private void onWindConfirmed(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet
                .of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "OK clicked");
        presenter.onRefresh();
    }

    @Override
    public void setChecked(boolean isLocked) {
        // True warns that the flight runs without DEM data; confirming or a false value both lead
        // to checkElevation, so the elevation check is never skipped.
        if (isLocked) {
            LogManager.getInstance().logCategories(tag, EnumSet
                    .of(LogManager.LogCategory.UI,
                            LogManager.LogCategory.DIALOG),
                    "'You are about to perform this flight without the use of DEM information. " +
                            "Do you want continue?'");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.message_without_dem) + " "
                    + getString(R.string.do_you_want_to_continue_msg));
            builder.setPositiveButton(R.string.start_checklist, (dialog, which) -> onDemConfirmed(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onDemCancel(dialog, which));
            builder.create().show();
        } else {
            checkElevation();
        }
    }

    private static void onDemCancel(DialogInterface dialog, int which) {

    }

    private void onDemConfirmed(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet
                .of(LogManager.LogCategory.UI,
                        LogManager.LogCategory.DIALOG),
                "OK clicked");
        checkElevation();
    }

    public void checkElevation() {
        // The elevation mode is read from MissionPreparationActivity, so this needs that activity
        // as host; only LOW_ALTITUDE triggers the warning.
        if (ElevationView.ElevationStatus.LOW_ALTITUDE
                == ((MissionPreparationActivity) getActivity()).getElevationMode()) {
            LogManager.getInstance().logCategories(tag, EnumSet
                            .of(LogManager.LogCategory.UI,
                                    LogManager.LogCategory.DIALOG),
                    "You are about to perform a flight dangerously close to the ground according " +
                            "to the provided elevation information. Please verify the elevation " +
                            "graph by clicking 'SHOW ELEVATION'.");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.message_elevation_bad) + " "
                    + getString(R.string.do_you_want_to_continue_msg));
            builder.setPositiveButton(R.string.start_checklist, (dialog, which) -> onElevationConfirmed(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onElevationCancel(dialog, which));
            builder.create().show();
        } else {
            // Passing the context to presenter.onContextReady ends the confirmation chain.
            presenter.onContextReady(getContext());
        }
    }

    /**
     * Cancel dismisses the dialog and stops the chain.
     */
    private static void onElevationCancel(DialogInterface dialog, int which) {

    }

    private void onElevationConfirmed(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet
                .of(LogManager.LogCategory.UI,
                        LogManager.LogCategory.DIALOG),
                "OK clicked");
        presenter.onContextReady(getContext());
    }

    @Override
    public void showAltitude(Flight flight) {
        // Delegates to the host's area editor.
        listener.onEditAreaClicked(flight);
    }

    @Override
    public void showOverlap(Flight flight) {
        // Delegates to the host's landing-strip selection.
        listener.onSelectLandingClicked(flight);
    }

    @Override
    public void showMargin(Flight flight) {
        // Delegates to the host's takeoff editor.
        listener.onTakeoffClicked(flight);
    }

    @Override
    public void setLocked(boolean status) {
        // True enables the inputs, false disables them, all from the same value.
        windText.setEnabled(status);
        flightNameEdit.setEnabled(status);
        pilotNameEdit.setEnabled(status);
        payloadSpinner.setEnabled(status);
        geofenceView.setEnabled(status);
        timeoutLayout.setEnabled(status);
        areaDetailsView.setEnabled(status);
        addTakeoffText.setEnabled(status);
        takeoffDetailsView.setEnabled(status);
        landingDetailsView.setEnabled(status);
        // The button's text and click target are swapped on each call: enabled form starts the
        // checklist, disabled form opens post-flight details.
        if (status) {
            checklistButton.setText(R.string.start_checklist);
            checklistButton.setOnClickListener(v -> onStartChecklistClicked(v));
        } else {
            checklistButton.setText(R.string.post_flight_details);
            checklistButton.setOnClickListener(v -> onPostFlightClicked(v));
        }
    }

    private void onStartChecklistClicked(View v) {
        saveAndStartChecklist();
    }

    private void onPostFlightClicked(View v) {
        postFlightDetails();
    }

    @Override
    public void onAction() {
        // Hardware back goes through the same handleBack as the toolbar arrow, so both respect
        // loadingFlight.
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Back pressed");
        handleBack();
    }

    private void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle(R.string.add_flight_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(v -> onToolbarNavigationClick(v));
    }

    private void onToolbarNavigationClick(View v) {
        handleBack();
    }

    private void addNameWatcher() {
        // The watcher only shows errors on the input layout; it does not stop saving.
        flightNameEdit.addTextChangedListener(new FlightNameWatcher());
    }

    /**
     * Must run before any other setup, as the remaining methods use these fields without null
     * checks.
     */
    private void bindViews(View root) {
        infoView = root.findViewById(R.id.fragment_add_flight_info_view);
        flightNameEdit = root.findViewById(R.id.fragment_add_flight_name_tv);
        flightNameLayout = root.findViewById(R.id.fragment_add_flight_name_input_layout);
        windText = root.findViewById(R.id.fragment_add_flight_wind_tv);
        timeoutText = root.findViewById(R.id.textView_timeout);
        addAreaText = root.findViewById(R.id.fragment_add_flight_add_area_tv);
        areaDetailsView = root.findViewById(R.id.fragment_add_flight_area_details);
        takeoffDetailsView = root.findViewById(R.id.fragment_add_flight_takeoff_details);
        addTakeoffText = root.findViewById(R.id.fragment_add_flight_add_takeoff);
        landingDetailsView = root.findViewById(R.id.fragment_add_flight_landing_details);
        selectLandingText = root.findViewById(R.id.fragment_add_flight_select_landing);
        pilotNameEdit = root.findViewById(R.id.fragment_add_flight_pilot_name_tv);
        payloadSpinner = root.findViewById(R.id.spinner_payload);
        payloadLayout = root.findViewById(R.id.linear_spinner_payload);
        payloadText = root.findViewById(R.id.textview_payload);
        checklistErrorText = root.findViewById(R.id.fragment_add_flight_checklist_error);
        checklistButton = root.findViewById(R.id.fragment_add_flight_checklist_btn);
        geofenceView = root.findViewById(R.id.fragment_add_flight_geofence_details);
        timeoutLayout = root.findViewById(R.id.linearlayout_timeout);
        ((TextView) root.findViewById(R.id.textView_timeout_title))
                .setText(R.string.communication_timeout_double_point);
    }

    private void addAllCapsFilter() {
        // Appends to the field's existing filters instead of replacing them, so filters already on
        // the field stay in effect and AllCaps upper-cases typed letters.
        InputFilter[] filters = pilotNameEdit.getFilters();
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        filterList.add(new InputFilter.AllCaps());

        InputFilter[] newFilters = new InputFilter[filterList.size()];
        // toArray fills the sized array and returns it, so newFilters holds the old filters
        // followed by AllCaps.
        newFilters = filterList.toArray(newFilters);

        pilotNameEdit.setFilters(newFilters);
    }

    private void setupPayloadSpinner() {
        // More than one name shows a spinner, exactly one shows plain text, and zero matches
        // neither branch, so visibility stays as the layout set it. For names A and B the spinner
        // lists A then B.
        String[] names = PartCatalog.getPartNames();
        if (names.length > 1) {
            payloadText.setVisibility(View.GONE);
            payloadLayout.setVisibility(View.VISIBLE);
            payloadSpinner.setVisibility(View.VISIBLE);
            uavAdapter = new ArrayAdapter<>(requireActivity()
                    , R.layout.drone_selection_spinner_display, names);
            uavAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            payloadSpinner.setAdapter(uavAdapter);
            // The item-selected listener is installed only on touch, keeping programmatic
            // selections before then silent.
            payloadSpinner.setOnTouchListener((v, event) -> onPayloadSpinnerTouch(v, event));
        } else if (names.length == 1) {
            payloadText.setVisibility(View.VISIBLE);
            payloadLayout.setVisibility(View.GONE);
            payloadSpinner.setVisibility(View.GONE);
            payloadText.setText(names[0]);
        }
    }

    private boolean onPayloadSpinnerTouch(View v, MotionEvent event) {
        // Runs for every touch event and installs a new listener each time; performClick keeps the
        // spinner's own click behaviour, and returning true consumes the event.
        payloadSpinner.setOnItemSelectedListener(new UavSelectedListener());
        v.performClick();
        return true;
    }

    private void setupClickListeners(View root) {
        // The center-on-flight button gets its listener here without being kept in a field.
        timeoutLayout.setOnClickListener(new TimeoutClickListener());
        addAreaText.setOnClickListener(v -> onAddAreaClicked(v));
        addTakeoffText.setOnClickListener(v -> onAddTakeoffClicked(v));
        selectLandingText.setOnClickListener(v -> onSelectLandingClicked(v));
        geofenceView.setOnClickListener(v -> onGeofenceClicked(v));
        root.findViewById(R.id.imageButton_center_on_flight)
                .setOnClickListener(new CenterOnFlightClickListener());
    }

    private void onAddAreaClicked(View v) {
        // Add area is forwarded as presenter.onStart.
        presenter.onStart();
    }

    private void onAddTakeoffClicked(View v) {
        // Add takeoff is forwarded as presenter.onStop.
        presenter.onStop();
    }

    private void onSelectLandingClicked(View v) {
        // Select landing is forwarded as presenter.onPause.
        presenter.onPause();
    }

    private void onGeofenceClicked(View v) {
        // A geofence click is forwarded as presenter.onCancel.
        presenter.onCancel();
    }

    private void setupDemSpinner(View v) {
        View divider = v.findViewById(R.id.fragment_add_flight_divider_after_dem_selection_view);
        View selectionView = v.findViewById(R.id.fragment_add_flight_dem_selection_view);
        Spinner demSpinner = v.findViewById(R.id.spinner_choose_dem);
        List<GeoTiffRaster> points = presenter.getPoints();
        // With no rasters both the selection row and its divider are hidden and no listener is
        // set.
        if (points.isEmpty()) {
            selectionView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            // The first entry is the default DEM, followed by the available rasters.
            List<String> names = new ArrayList<>();
            names.add(getString(R.string.default_dem));
            int selected = 0;
            // Entry i+1 matches raster i. With rasters r1, r2 and presenter.getName() equal to
            // r2's name, names becomes default, r1, r2 and selected is 2; no match keeps 0;
            // duplicate names leave the last match selected.
            for (int i = 0; i < points.size(); i++) {
                names.add(points.get(i).getName());
                if (points.get(i).getName().equals(presenter.getName())) {
                    selected = i + 1;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    requireActivity(), R.layout.drone_selection_spinner_display, names);
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            demSpinner.setAdapter(adapter);
            // false selects without animation; the listener is attached afterwards.
            demSpinner.setSelection(selected, false);
            demSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Undoes the offset of the default entry: position 0 gives -1 and selects the
                    // default DEM by passing null; position 2 gives index 1, the second raster.
                    int selected = pos - 1;
                    if (selected < 0) {
                        LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                "Default DEM selected");
                        presenter.onPointSelected(null);
                    } else {
                        GeoTiffRaster tiff = points.get(selected);
                        // This entry is logged under the presenter's tag string instead of tag.
                        LogManager.getInstance().log("FlightDetailsPresenter",
                                LogManager.LogCategory.UI, "Selected DEM " + tiff.getName());
                        presenter.onPointSelected(tiff);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void handleBack() {
        // While a build is shown, back does nothing at all, not even hiding the keyboard.
        if (!loadingFlight) {
            GeoUtils.hideKeyboard(getActivity());
            // The presenter is notified before the host navigates away.
            presenter.onRemoveClicked();
            listener.onBackClicked();
        }
    }

    private void confirmRemoveLandingStrip(Flight flight) {
        // Needs a landing on the flight, since its name is read both for the log and the message.
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Are you sure you want to remove landing strip: " + flight.getLanding()
                        .getName() + " from this flight?'");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_message_remove_flight_comp, flight.getLanding().getName()));
        builder.setPositiveButton(R.string.remove, (dialog, which) -> onLandingRemoveConfirmed(flight, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onLandingCancel(dialog, which));
        builder.create().show();
    }

    private static void onLandingCancel(DialogInterface dialog, int which) {

    }

    private void onLandingRemoveConfirmed(Flight flight, DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "Ok has been clicked");
        // Removal happens only on confirm; Cancel leaves the strip in place.
        presenter.onLandingStripRemoved(flight.getLanding());
    }

    private void confirmRemoveTakeoff(final Flight flight) {
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Are you sure you want to remove Takeoff from this flight?'");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The shared removal message is filled with the takeoff label instead of a name.
        builder.setMessage(getString(R.string.dialog_message_remove_flight_comp, getString(R.string.takeoff)));
        builder.setPositiveButton(R.string.remove, (dialog, which) -> onTakeoffRemoveConfirmed(flight, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onTakeoffCancel(dialog, which));
        builder.create().show();
    }

    private static void onTakeoffCancel(DialogInterface dialog, int which) {

    }

    private void onTakeoffRemoveConfirmed(Flight flight, DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "Ok has been clicked");
        // Confirming hands the current takeoff to presenter.onTakeoffSelected.
        presenter.onTakeoffSelected(flight.getTakeoff());
    }

    private void saveAndStartChecklist() {
        // Fields are saved first, so presenter.onDestroy works with the current name and pilot.
        saveFormFields();
        presenter.onDestroy();
    }

    private void postFlightDetails() {
        // Post-flight details need only the context handed to the presenter.
        presenter.onContextChanged(getContext());
    }

    private void saveFormFields() {
        // Raw untrimmed text is sent even when the name watcher shows an error;
        // presenter.onAddTakeoff follows the two text updates.
        presenter.onNameChanged(flightNameEdit.getText().toString());
        presenter.onTitleEdited(pilotNameEdit.getText().toString());
        presenter.onAddTakeoff();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightPathBuildEvent event) {
        // Guarded because events may be delivered before a presenter has been set.
        if (presenter != null) {
            presenter.onFlightSelected(event.flightPath);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ElevationProfile event) {
        if (presenter != null) {
            // The info view is refreshed from the event's flight whether or not a presenter is
            // present.
            presenter.onConfirm();
        }
        infoView.showFlightInfo(event.flight);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MapHolder.Wrapper map) {
        // Any map wrapper event is forwarded as presenter.onClear.
        presenter.onClear();
    }

    private class UavSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
            LogManager.getInstance().log(tag,
                    LogManager.LogCategory.UI,
                    "UAV selected: " + uavAdapter.getItem(position));
            // The position goes straight to the presenter as an index, matching the order of
            // PartCatalog.getPartNames used to fill uavAdapter.
            presenter.onIndexSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    private class CenterOnFlightClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Center-on-flight is forwarded as presenter.onDelete.
            presenter.onDelete();
        }
    }

    private class TimeoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A timeout click is forwarded as presenter.onEdit.
            presenter.onEdit();
        }
    }

    private class FlightNameWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The name is trimmed before checking: "  " becomes empty and shows the empty-name
            // warning, a non-empty name that NameValidator rejects shows the incorrect-name
            // warning, and anything else clears the error.
            String newName = s.toString().trim();
            if (newName.isEmpty()) {
                flightNameLayout.setError(getString(R.string.warning_empty_flight_name));
            } else if (!NameValidator.isValidName(newName)) {
                flightNameLayout.setError(getString(R.string.warning_incorrect_name));
            } else {
                flightNameLayout.setError(null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Navigation callbacks the host context implements; the fragment calls them to open the
     * editors for a flight's parts or to leave the panel.
     */
    public interface FlightDetailsListener {

        void onSelectLandingClicked(Flight flight);

        void onTakeoffClicked(Flight flight);

        void onEditAreaClicked(Flight flight);

        void onEditLandingClicked(Flight flight);

        void onEditGeofenceClicked(Flight flight);

        void onBackClicked();

        /**
         * Closes whatever panel is open above the details panel, back to the details panel.
         */
        void onFlightPanelClosed();
    }

}
