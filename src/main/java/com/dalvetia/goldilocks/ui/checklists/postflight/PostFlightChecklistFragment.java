/*
 * Post-flight checklist screen for one flight, chosen by the mission id, flight id and flown flag
 * passed to newInstance. onCreate loads the Flight from the mission's FlightRepository.
 * onCreateView wires the views: a live flight (flown false) gets the checklist and back button,
 * plus the top bar and camera calibration when hosted by FlightMonitorActivity, while a flown
 * flight hides them. onActivityCreated then binds the flight and dataset layouts. Between onResume
 * and onPause the fragment sits on the EventBus, refreshing the upload status rows on FlightChange
 * or FlightIdEvent events for this flight and opening mission preparation when a
 * FlightPathBuildEvent reports building.
 */
package com.dalvetia.goldilocks.ui.checklists.postflight;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logupload.LogUploader;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.models.camera.CalibrationController;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightLeg;
import com.dalvetia.goldilocks.models.flight.FlightLogEntry;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.maintenance.StationRepository;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.checklists.commons.CameraCalibrationView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistCheckboxItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistItemView;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;
import com.dalvetia.goldilocks.ui.monitoring.MonitoringPresenter;

import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the post flight checklist, which is displayed when the flight ends or when displaying
 * the details of a completed flight.
 */
public class PostFlightChecklistFragment extends BaseFragment{

    // Arguments to create a fragment
    private static final String ARG_MISSION_ID = "PostFlightChecklistFragment_ARG_MISSION_ID";
    /**
     * Bundle key for the flight id, which is looked up in the mission's session in onCreate.
     */
    private static final String ARG_FLIGHT_ID = "PostFlightChecklistFragment_ARG_FLIGHT_ID";
    /**
     * Bundle key for the flown flag that picks the read-only layout.
     */
    private static final String ARG_FLOWN_FLIGHT = "PostFlightChecklistFragment_ARG_FLOWN_FLIGHT";

    // DATA
    private MonitoringPresenter topBarController;
    /**
     * Singleton set in onCreateView, queried for ground sensor fault, airborne state and the
     * calibration task.
     */
    private SessionManager droneManager;
    /**
     * Read by almost every step after onCreate, so the arguments must carry a flight id the
     * session can resolve.
     */
    private Flight flightRecord;
    /**
     * Besides lookup, used to apply upload defaults, change upload statuses and build segments for
     * continueFlight.
     */
    private FlightRepository missionRepository;

    // VIEW
    private ChecklistItemView errorView;
    private FlightQualityLayout flightQualityLayout;
    private DatasetQualityLayout datasetQualityLayout;
    private Button logUploadButton;
    private TextView logUploadStatus;
    private Button flightStatsUploadButton;
    private TextView flightStatsUploadStatus;
    private Button linkLogsUploadButton;
    private TextView linkLogsUploadStatus;
    /**
     * Shown only for live flights that isFlownUncompleted reports as unfinished.
     */
    private View flightUnfinishedGroup;
    private Button continueFlightButton;
    private View continueProgressView;

    /**
     * This parameter is set if the displayed flight is a past flight.
     */
    private boolean flownFlight;

    /**
     * Contains the stats about the flight
     */
    private FlightDao flightStatsStore;

    /**
     * Taken from the application's getLocationManager; each queue call is keyed by the flight id.
     */
    private LogUploader uploadQueue;

    private CalibrationController calibrationController;
    /**
     * Latches true on the first CALIBRATING state, after which the start button stays disabled for
     * this fragment instance.
     */
    private boolean calibrationStarted = false;


    /**
     * Use this factory rather than the bare constructor, since onCreate reads these three
     * arguments back from the bundle.
     */
    public static PostFlightChecklistFragment newInstance(String missionId, String flightId, boolean flown) {
        PostFlightChecklistFragment fragment = new PostFlightChecklistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FLIGHT_ID, flightId);
        args.putString(ARG_MISSION_ID, missionId);
        args.putBoolean(ARG_FLOWN_FLIGHT, flown);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Source name used by every LogManager call in this fragment.
        tag = "PostFlightChecklistFragment";

        // Read arguments
        Bundle args = getArguments();
        // With no arguments, flightRecord and missionRepository stay null and flownFlight stays
        // false.
        if (args != null) {
            String missionId = args.getString(ARG_MISSION_ID);
            String flightId = args.getString(ARG_FLIGHT_ID);
            flownFlight = args.getBoolean(ARG_FLOWN_FLIGHT);

            missionRepository = FlightRepository.getInstance(getActivity(), missionId);
            // The flight id is resolved with findPageByName on the repository's session.
            flightRecord = missionRepository.getSession().findPageByName(flightId);

            // General logging for this flight is switched on only for a live flight, and only when
            // GeoUtils reports it is available.
            if (GeoUtils.isAvailable() && !flownFlight) {
                LogManager.getInstance().setGeneralLogging(true, flightRecord);
            }
        }

        // Built on the application context, so the DAO holds no reference to the hosting Activity.
        flightStatsStore = new FlightDao(requireContext().getApplicationContext());

        // The cast requires the app's Application class to be GoldilocksApplication.
        uploadQueue = ((GoldilocksApplication)requireContext().getApplicationContext()).getLocationManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_post_flight_checklist, container, false);

        // Fetched before the branch below, which hands it to MonitoringPresenter.
        droneManager = SessionManager.getInstance();

        // Back to the mission list button
        Button backBtn = view.findViewById(R.id.btn_back_to_mission_list);

        // Flight not finished warning
        flightUnfinishedGroup = view.findViewById(R.id.viewgroup_flight_unfinished);

        CameraCalibrationView cameraCalibrationView = view.findViewById(R.id.camera_calibration_view);

        // Set top bar if the flight is not a past flight
        if (!flownFlight) {
            // Other hosts hide the top bar and leave the calibration view as the layout defines
            // it.
            if(getActivity() instanceof FlightMonitorActivity) {
                topBarController = new MonitoringPresenter(((FlightMonitorActivity) getActivity()), view.findViewById(R.id.top_bar),
                        droneManager, null, flightRecord);
                view.findViewById(R.id.top_bar).setVisibility(View.VISIBLE);

                // A null task means no calibration is offered, and the calibration view is hidden.
                calibrationController = droneManager.getCalibrationTask();

                if(calibrationController!=null) {
                    cameraCalibrationView.setVisibility(View.VISIBLE);
                    cameraCalibrationView.setOnStartClickListener(this::onCalibrationStartClicked);
                    cameraCalibrationView.setOnStopClickListener(this::onCalibrationStopClicked);
                    cameraCalibrationView.setOnCheckBoxCheckListener(this::onCalibrationCheckChanged);
                    // The listener holds the calibration view. onPause clears it, and onResume
                    // sets it again.
                    calibrationController.setListener((v) -> updateCalibrationState(cameraCalibrationView, v));
                }else{
                    cameraCalibrationView.setVisibility(View.GONE);
                }
            }else{
                view.findViewById(R.id.top_bar).setVisibility(View.GONE);
            }

            view.findViewById(R.id.post_flight_checklist_wrapper).setVisibility(View.VISIBLE);
            backBtn.setVisibility(View.VISIBLE);

        } else {
            // For a flown flight the screen is read-only, and calibrationController stays null, so
            // the calibration code in onResume and onPause is skipped.
            view.findViewById(R.id.top_bar).setVisibility(View.GONE);
            view.findViewById(R.id.post_flight_checklist_wrapper).setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);

            flightUnfinishedGroup.setVisibility(View.GONE);
            cameraCalibrationView.setVisibility(View.GONE);
        }

        //Error message for ground sensor fault
        errorView = view.findViewById(R.id.post_flight_checklist_error);
        // Only the second line of the error item carries the message, so the first is hidden.
        errorView.getLine1Text().setVisibility(View.GONE);

        // Flight and dataset quality views
        flightQualityLayout = view.findViewById(R.id.flightquality);
        datasetQualityLayout = view.findViewById(R.id.datasetquality);

        // Propellers holders removed
        ChecklistCheckboxItemView propHoldersView = view.findViewById(R.id.checkview_prop_holder);
        propHoldersView.getLine2Text().setVisibility(View.GONE);
        propHoldersView.getLine1Text().setText(getString(R.string.post_flight_prop_holder));

        //Drone powered off
        ChecklistCheckboxItemView droneOffView = view.findViewById(R.id.checkview_power_off_uav);
        droneOffView.getLine2Text().setVisibility(View.GONE);
        droneOffView.getLine1Text().setText(getString(R.string.post_flight_poweroff_drone));

        //Link powered off
        ChecklistCheckboxItemView linkOffView = view.findViewById(R.id.checkview_power_off_link);
        linkOffView.getLine2Text().setVisibility(View.GONE);
        linkOffView.getLine1Text().setText(getString(R.string.post_flight_poweroff_delairlink));

        //Drone disassembled
        ChecklistCheckboxItemView disassembleDroneView = view.findViewById(R.id.checkview_disassemble_drone);
        disassembleDroneView.getLine2Text().setVisibility(View.GONE);
        disassembleDroneView.getLine1Text().setText(getString(R.string.post_flight_disassemble_drone));

        // back to list - listeners
        backBtn.setOnClickListener(this::onBackButtonClicked);

        // Upload flight info - listeners
        ImageButton uploadFlightHelpBtn = view.findViewById(R.id.btn_help_upload_flight_data);
        uploadFlightHelpBtn.setOnClickListener(this::onHelpUploadClicked);

        flightStatsUploadButton = view.findViewById(R.id.btn_upload_flight_stats);
        flightStatsUploadStatus = view.findViewById(R.id.flight_stats_upload_status);
        flightStatsUploadButton.setOnClickListener(this::onFlightStatsUploadClicked);

        logUploadStatus = view.findViewById(R.id.log_upload_status);
        logUploadButton = view.findViewById(R.id.btn_upload_logs);
        logUploadButton.setOnClickListener(this::onLogUploadClicked);

        linkLogsUploadStatus = view.findViewById(R.id.log_link_upload_status);
        linkLogsUploadButton = view.findViewById(R.id.btn_upload_link_logs);
        linkLogsUploadButton.setOnClickListener(this::onLinkLogUploadClicked);

        // Continue flight - initialize view
        continueFlightButton = view.findViewById(R.id.btn_continue_flight);
        continueFlightButton.setOnClickListener(this::onContinueFlightClicked);
        continueProgressView = view.findViewById(R.id.view_progress_continue_flight);

        // This warning is shown for live and flown flights alike.
        TextView tvWarningCalib = view.findViewById(R.id.tv_warning_postflight_calib);
        tvWarningCalib.setVisibility(View.VISIBLE);

        return view;
    }

    private void onCalibrationStartClicked(View v){
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Camera calibration start clicked");
        // Only reachable when the controller exists, since these click listeners are attached only
        // in that branch.
        calibrationController.startCalibration();
    }

    private void onCalibrationStopClicked(View v){
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Camera calibration stop clicked");
        calibrationController.stopCalibration();
    }

    private void onCalibrationCheckChanged(CompoundButton compoundButton, boolean b){
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Camera Calibration done check changed to "+b);
    }

    /**
     * The state is applied before the flag is checked, so the update that first reports
     * CALIBRATING leaves the start button as setState left it; only later updates disable it.
     */
    private void updateCalibrationState(CameraCalibrationView view, CalibrationController.State state){
        view.setState(state);
        if (calibrationStarted) {
            view.setStartBtnEnabled(false);
        }
        if (state == CalibrationController.State.CALIBRATING) {
            calibrationStarted = true;
        }
    }

    private void onBackButtonClicked(View v){
        confirmBackToMissionList();
    }

    private void onHelpUploadClicked(View v){
        HelpDialog.show(requireContext(), R.string.post_flight_flight_data_upload, R.layout.dialog_upload_flight_data_help);
    }

    private void onFlightStatsUploadClicked(View v){
        markFlightStatsForUpload();
    }

    private void onLogUploadClicked(View v){
        markLogsForUpload();
    }

    private void onLinkLogUploadClicked(View v){
        markLinkLogsForUpload();
    }

    private void onContinueFlightClicked(View v){
        continueFlight();
    }


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so both layouts exist, and it needs flightRecord to be
        // non-null.
        datasetQualityLayout.bindDatasetInfo(flightRecord);
        flightQualityLayout.bindFlightInfo(flightRecord);
        // The ground sensor check runs for live and flown flights alike, and the error item
        // becomes visible only on a fault.
        if(droneManager.getCommandHandler().isGroundSensorFault()){
            errorView.setVisibility(View.VISIBLE);
            errorView.setState(new ChecklistDataItem(ChecklistStatus.ERROR, getString(R.string.post_flight_ground_sensor_warning) + "\n"+getString(R.string.persistent_problem_contact_support)));
        }

        if (!flownFlight) {
                // Upload defaults are applied only for a live flight, never when reviewing a past
                // one.
                missionRepository.applyUploadDefaults(getContext(), flightRecord);

                // Show the unfinished flight warning if the flight was not completed
                if (flightRecord.isFlownUncompleted()) {
                    flightUnfinishedGroup.setVisibility(View.VISIBLE);
                } else {
                    flightUnfinishedGroup.setVisibility(View.GONE);
                }
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        if (topBarController!=null) {
            topBarController.register();
        }
        // Both status rows are refreshed on each resume, because events posted while paused are
        // missed once unregistered.
        updateUploadStatus(flightStatsStore.loadUploadStatus(flightRecord.getId()));
        updateLinkLogsStatus(FlightRecordStore.pickNextRecord(flightRecord.getId()));
        if (calibrationController != null) {
            CameraCalibrationView cameraCalibrationView = requireView().findViewById(R.id.camera_calibration_view);
            // Reinstalls the listener that onPause cleared; the view is looked up again through
            // requireView because the local from onCreateView is gone.
            calibrationController.setListener((v) -> updateCalibrationState(cameraCalibrationView, v));
        }

        // Subscribe to flight events
        EventBus.getDefault().register(this);
	}

    @Override
    public void onPause() {
        // Unregistered first, so no event handler runs while the fragment is pausing.
        EventBus.getDefault().unregister(this);

        if (topBarController!=null) {
            topBarController.unregister();
        }
        if(calibrationController!=null){
            // Pausing calls stopCalibration in every state, then clears the listener so no
            // callbacks reach this fragment's views.
            calibrationController.stopCalibration();
            calibrationController.setListener(null);
        }
        super.onPause();
    }

    /**
     * Starts/Continues a flight
     */
    private void continueFlight() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Clicked continue flight \"" + flightRecord.getName() + "\"");
        // Navigation does not happen here; it waits for a FlightPathBuildEvent with building set,
        // handled on the main thread below.
        missionRepository.buildSegments(flightRecord);

        // Hide continue button and start busy animation
        continueFlightButton.setVisibility(View.GONE);
        // Nothing in this fragment restores the continue button afterwards.
        continueProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * After asking for confirmation if necessary, quits the flight checklist and returns to the mission list.
     */
    private void confirmBackToMissionList() {
        // Asks for confirmation only while the drone reports being airborne, and otherwise leaves
        // at once.
        if (droneManager.getCommandHandler().isAirborne()) {
            LogManager.getInstance().log(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                    "'UAV reports that it is still flying.'");
            new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.post_flight_title_end_flight_dialog)
                    .setMessage(R.string.post_flight_message_end_mission_dialog_uav_flying)
                    .setPositiveButton(R.string.end_flight, this::onEndFlightConfirmed)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            goBackToMissionList();
        }
    }

    /**
     * Called when the pilot has confirmed that they want to quit, even though the drone
     * reports that it is still flying.
     *
     * @param dialog Dialog that called this method
     * @param which Ignored
     */
    private void onEndFlightConfirmed(DialogInterface dialog, int which) {
        goBackToMissionList();
    }

    /**
     * Terminates this fragment and goes back to the mission list
     */
    private void goBackToMissionList() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Clicked 'Back to mission list'");

        // Clears stored pictures before HomeActivity starts.
        PictureFileStore.clearPictures();

        HomeActivity.start(requireActivity());
    }

    /**
     * Sets flight stats upload status to TO_BE_UPLOADED, and queues stats file for upload
     */
    private void markFlightStatsForUpload(){
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Clicked 'Mark to upload' flight stats");

        // The status is stored before the stats file is queued.
        missionRepository.setStatsUploadStatus(flightRecord, UploadStatus.TO_BE_UPLOADED);
        uploadQueue.queueFlight(flightRecord.getId());
    }

    /**
     * Sets logs upload status to TO_BE_UPLOADED and queue logs for upload
     */
    private void markLogsForUpload() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Clicked 'Mark to upload' logs");

        missionRepository.setLogsUploadStatus(flightRecord, UploadStatus.TO_BE_UPLOADED);
        uploadQueue.queueAppLog(flightRecord.getId());
    }

    /**
     * Sets link logs upload status to TO_BE_UPLOADED and queue logs for upload
     */
    private void markLinkLogsForUpload() {
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Clicked 'Mark to upload' link logs");

        // Link log status is kept through StationRepository rather than the mission repository.
        StationRepository.markLogsForUpload(flightRecord.getId());
        uploadQueue.queueStationLog(flightRecord.getId());
    }

    /**
     * The start side drives the app-log row and the end side the flight-stats row; a null record
     * leaves both rows as they were.
     */
    private void updateUploadStatus(FlightLeg record){
        if (record == null){
            return;
        }
        // A start flag marks a failed upload, so its value goes into the error text and the button
        // is enabled again for another try.
        if (record.hasStartFlag()) {
            logUploadStatus.setText(getString(R.string.post_flight_upload_flight_data_error,record.getStartFlag()) +" "+ getString(R.string.persistent_problem_contact_support));
            logUploadButton.setEnabled(true);
        }else{
            logUploadStatus.setText(getString(record.getStart().getDisplayStringResId()));
            // The log button is enabled only while the flight's own log status is DO_NOT_UPLOAD,
            // so it greys out once marked.
            logUploadButton.setEnabled(flightRecord.getLogsUploadStatus()==UploadStatus.DO_NOT_UPLOAD);
        }

        if (record.hasEndFlag()) {
            flightStatsUploadStatus.setText(getString(R.string.post_flight_upload_flight_data_error, record.getEndFlag())+" "+getString(R.string.persistent_problem_contact_support));
            flightStatsUploadButton.setEnabled(true);
        }else{
            flightStatsUploadStatus.setText(getString(record.getEnd().getDisplayStringResId()));
            // Unlike the log row, the stats button checks the record's end status, enabling only
            // at DO_NOT_UPLOAD.
            flightStatsUploadButton.setEnabled(record.getEnd()==UploadStatus.DO_NOT_UPLOAD);
        }
    }

    private void updateLinkLogsStatus(FlightLogEntry record){
        if(record == null){
            // No link log record means unknown status and no way to mark it.
            linkLogsUploadStatus.setText(getString(UploadStatus.UNKNOWN.getDisplayStringResId()));
            linkLogsUploadButton.setEnabled(false);
        }else{
            // needsUpload shows an error with the record's retry count and enables the button so
            // the upload can be re-marked.
            if(record.needsUpload()){
                linkLogsUploadStatus.setText(getString(R.string.post_flight_upload_flight_data_error, record.getRetries())+" "+getString(R.string.persistent_problem_contact_support));
                linkLogsUploadButton.setEnabled(true);
            }else{
                if (record.getStatus() == UploadStatus.TO_BE_DOWNLOADED) {
                    // For TO_BE_DOWNLOADED the record's path is appended after a colon.
                    linkLogsUploadStatus.setText(getString(record.getStatus().getDisplayStringResId()) + ": " + record.getPath());
                }else{
                    linkLogsUploadStatus.setText(getString(record.getStatus().getDisplayStringResId()));
                }
                // The button is enabled only while the status is DO_NOT_UPLOAD.
                linkLogsUploadButton.setEnabled(record.getStatus()==UploadStatus.DO_NOT_UPLOAD);
            }
        }
    }

    /**
     * Simple FlightChange listener
     *
     * @param event change posted on the EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightDao.FlightChange event) {
        // Events for other flights are ignored; a match reloads the upload status from the DAO.
        if (event != null && event.flightId.equals(flightRecord.getId())) {
            updateUploadStatus(flightStatsStore.loadUploadStatus(flightRecord.getId()));
        }
    }
    /**
     * Simple FlightRecord change listener
     *
     * @param event change posted on the EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightRecordStore.FlightIdEvent event){

        if (event != null && event.flightId.equals(flightRecord.getId())){
            // The next link log record for this flight is fetched again rather than taken from the
            // event.
            updateLinkLogsStatus(FlightRecordStore.pickNextRecord(flightRecord.getId()));
        }
    }

    /**
     * EventBus
     *
     * @param event event to manage
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightPathBuildEvent event) {
        // Only a building event navigates, passing the mission id from the repository's session
        // and the flight path id from the event.
        if (event.building) {
            MissionPreparationActivity.startWithFlight(getContext(),
                    missionRepository.getSession().getId(), event.flightPath.getId());
        }
    }


}
