/*
 * Drives the mission-preparation screen that downloads an offline basemap and elevation data for
 * the mission area and imports user GeoTIFF DEMs. Button clicks start or stop a RegionDownloader.
 * DownloadProgress events arrive over EventBus and feed updateDownloadState, which redraws the
 * buttons, the progress row, the error text and the map and DEM readiness badges. While the
 * fragment is visible it listens to the shared DigitalElevationModel, so added, removed or
 * reloaded rasters update the DEM list and their footprints on the map through the host's
 * MapController. Imports run on one background thread and report back through callbacks posted to
 * the main looper.
 */
package com.dalvetia.goldilocks.ui.missions.dem;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.download.DownloadProgress;
import com.dalvetia.goldilocks.download.RegionDownloader;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.LocaleHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.DemZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.ui.VisibilityAwareFragment;
import com.dalvetia.goldilocks.ui.map.MapController;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This fragment manages the download of offline maps and DEMs for a mission, and the import of custom DEMs.
 */
public class OfflineMapFragment extends VisibilityAwareFragment implements DemAdapter.DemActionListener {

    /**
     * Bundle key under which newInstance stores the mission id that onCreate reads back.
     */
    private static final String ARG_MISSION_ID ="MapOverviewFragment_ARG_MISSION_ID";

    /**
     * Mission polygon taken from the repository's session settings. Its editable, shared and
     * visible flags decide how the map shows it, and its points and footprint drive the download
     * state.
     */
    private FlightPlan mission;
    /**
     * Per-mission repository, used for the mission settings, for the flights that reference a DEM
     * by name and for the GIS links removed along with a DEM.
     */
    private FlightRepository missionDemManager;

    private OfflineManager offlineManager;
    private DigitalElevationModel demRepository;
    /**
     * Set only while this fragment holds a download, from startDownloader until stopDownloader.
     * notifyIfVisible reads its progress, and the progress event handler destroys finished
     * progress only while this is set.
     */
    @Nullable private RegionDownloader offlineDownloader = null;

    private ProgressBar downloadProgressBar;
    private TextView downloadProgressText;
    private TextView downloadErrorText;
    private TextView demStateText;
    private TextView mapStateText;
    private TextView offlineWarningText;
    private Button startEditButton;
    private Button resetButton;
    private Button startDownloadButton;
    private Button cancelDownloadButton;
    private View progressLayout;
    private RecyclerView customDemList;
    private DemAdapter demAdapter;
    private ProgressBar demLoadingProgressBar;
    private Button importDemButton;
    private LinearLayout customDemSection;
    /**
     * Shared between importDemFile, which creates and shows it, and onImportFinished, which
     * dismisses it once the background work has ended.
     */
    private ProgressDialog importProgressDialog;
    /**
     * A single worker thread, so several imports run one after another in the order they were
     * requested, never side by side.
     */
    private final Executor importExecutor = Executors.newSingleThreadExecutor();

    /**
     * Builds the fragment with the mission id in its arguments; onCreate throws if the id stored
     * there is null.
     */
    public static OfflineMapFragment newInstance(String id) {
        OfflineMapFragment fragment = new OfflineMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MISSION_ID, id);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag used by every log call here and as the fragment-manager tag of the import dialog.
        tag = "MapOverviewFragment";
        if (getArguments() != null) {
            String id = getArguments().getString(ARG_MISSION_ID);
            if (id == null) {
                throw new IllegalArgumentException("MapOverviewFragment: missionId argument can't be null");
            }
            // The repository is looked up per mission id, and the mission is read from its current
            // session settings.
            missionDemManager = FlightRepository.getInstance(getActivity(), id);
            mission = missionDemManager.getSession().getSettings();
        }
        // Prepare Mapbox manager
        this.offlineManager = OfflineManager.getInstance(requireContext());
        offlineManager.setOfflineMapboxTileCountLimit(-1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_prep_offlinemap, container, false);
        downloadProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        downloadProgressText = (TextView) view.findViewById(R.id.textView_download_progress);
        downloadErrorText = (TextView) view.findViewById(R.id.textView_download_error);
        demStateText = (TextView) view.findViewById(R.id.text_state_dem);
        mapStateText = (TextView) view.findViewById(R.id.text_state_map);
        offlineWarningText = (TextView) view.findViewById(R.id.tv_warning_offline_map);
        startDownloadButton = (Button) view.findViewById(R.id.button_start_download);
        cancelDownloadButton = (Button) view.findViewById(R.id.button_cancel_download);
        startEditButton = (Button) view.findViewById(R.id.button_start_edit);
        resetButton = (Button) view.findViewById(R.id.button_reset);
        progressLayout = view.findViewById(R.id.linearLayout_progress);
        demLoadingProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_loading_dem);
        customDemSection = (LinearLayout) view.findViewById(R.id.linear_custom_dem_section);

        startDownloadButton.setOnClickListener(v -> onStartDownloadClick(v));
        cancelDownloadButton.setOnClickListener(v -> onCancelDownloadClick(v));
        startEditButton.setOnClickListener(v -> onEditClick(v));
        resetButton.setOnClickListener(v -> onResetClick(v));

        importDemButton = (Button) view.findViewById(R.id.button_import_custom_dem);
        importDemButton.setOnClickListener(v -> onImportClick(v));

        customDemList = (RecyclerView) view.findViewById(R.id.list_custom_dem);
        customDemList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The fragment is the adapter's action listener and receives the click, delete, centre and
        // hide callbacks below.
        demAdapter = new DemAdapter();
        demAdapter.setListener(this);
        customDemList.setAdapter(demAdapter);

        // The same DigitalElevationModel instance that startDownloader passes to the downloader.
        // The listener on it is installed in onVisible and removed in onHidden.
        demRepository = DemManager.getInstance().getDem();

        // Registered here and unregistered in onDestroyView, so progress and polygon events reach
        // the fragment only while its widgets exist.
        EventBus.getDefault().register(this);
        return view;
    }

    private void onStartDownloadClick(View view) {
        requestDownload();
    }

    private void onCancelDownloadClick(View view) {
        stopDownloader();
    }

    private void onEditClick(View view) {
        enableMissionEditing();
    }

    private void onResetClick(View view) {
        resetMission();
    }

    private void onImportClick(View view) {
        openDemFilePicker();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and drops any held download before the view goes away. stopDownloader then
        // refreshes the state once more through the widget fields.
        stopDownloader();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Fragment has been reopened but not started yet
        if (!isAdded()) {
            return;
        }
        // Outside editing, show the mission and zones relevant for the download
        if (!mission.isEditable()) {
            showZonesForDownload();
        }
        updateDownloadState();

        // The listener is replaced on each show and cleared in onHidden, so repository changes
        // reach this fragment only while it is visible. Additions and loading changes are moved
        // onto the UI thread with runOnUiThread; removals are handled on the calling thread.
        demRepository.setListener(new DigitalElevationModel.Listener() {
            @Override
            public void onGeoTiffAdded(GeoTiffRaster geoTiff) {
                postGeoTiffAdded(geoTiff);
            }

            @Override
            public void onGeoTiffRemoved(GeoTiffRaster geoTiff) {
                handleGeoTiffRemoved(geoTiff);
            }

            @Override
            public void onLoadingChanged(boolean loading) {
                postDemsLoaded(loading);
            }
        });
    }

    @Override
    protected void onHidden() {
        super.onHidden();

        // Fragment has been hidden but not stopped yet.
        if (!isAdded()) {
            return;
        }

        // Restores the map for other screens. The mission flags are reset through
        // hideMissionForDownload before showMissionLayer deselects its mode, and every DEM
        // footprint is then unselected.
        hideMissionForDownload();
        showMissionLayer();
        demRepository.setListener(null);
        hideDemLayers(demAdapter.getItems());
    }

    @Override
    public void onDemClicked(GeoTiffRaster geoTiff) {
        DemZone zone = geoTiff.getFootprint();
        // The new state is read before hideDemLayers clears every flag, so a click toggles.
        // Tapping the selected footprint leaves none selected; tapping another selects only that
        // one.
        boolean selectionState = !(zone.isSelected() );
        // Clearing every footprint first keeps at most one DEM footprint selected at a
        // time.
        hideDemLayers(demAdapter.getItems());
        zone.setSelected(selectionState);
        // Redraws every row, since the clearing loop may have changed any of them.
        demAdapter.notifyDataSetChanged();

        // Notify the activity that some zone has changed visibility
        MapController controller = getMapController();
        if (controller != null) {
            controller.onReset();
        }
    }

    @Override
    public void onDemDelete(GeoTiffRaster geoTiff) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'Are you sure you want to delete this DEM?'");

        String message = getString(R.string.dialog_message_delete_dem, geoTiff.getName());
        // If flights of this mission still reference the DEM by name, the warning is put before
        // the confirmation text, separated by a blank line.
        if (!missionDemManager.getFlightIdsForName(geoTiff.getName()).isEmpty()) {
            message = getString(R.string.warning_delete_dem_used_by_flight) + "\n\n" + message;
        }

        new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(R.string.delete, (dialog,whichButton) -> deleteDem(geoTiff, dialog, whichButton))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void deleteDem(GeoTiffRaster geoTiff, DialogInterface dialog, int whichButton){
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "OK has been clicked");

        // While the listener is set, removing the raster from the repository fires
        // onGeoTiffRemoved, which drops the row and refreshes the map. The GIS links are removed
        // afterwards.
        demRepository.removeGeoTiff(geoTiff);
        missionDemManager.removeGisLinks(geoTiff);
    }

    @Override
    public void onDemCenter(GeoTiffRaster geoTiff) {
        MapController controller = getMapController();
        if (controller != null) {
            // Hands the footprint geometry to onItemTapped, the same call handleGeoTiffAdded makes
            // for a newly imported DEM.
            controller.onItemTapped(geoTiff.getFootprint().getFootprint());
        }
    }

    @Override
    public void onDemHide(GeoTiffRaster geoTiff) {
    }

    private void requestDownload() {
        MapController controller = getMapController();
        if (controller == null) {
            return;
        }

        // Waits for the map and then for its style, because the downloader is built with the style
        // URI. Nothing happens outside MissionPreparationActivity.
        controller.getMapController()
                .getMapView()
                .getMapAsync(mapboxMap -> onMapReady(mapboxMap));
    }

    private void onMapReady(@NonNull MapboxMap mapboxMap) {
        mapboxMap.getStyle(style -> {
            startDownloader(style);
        });
    }

    private void startDownloader(@NonNull Style style) {
        // The mission is made read-only before the area is captured. Reset stays disabled until
        // enableMissionEditing turns it back on.
        hideMissionForDownload();
        resetButton.setEnabled(false);
        BoundingBox boundingBox = new BoundingBox(mission.getPoints(), 1e-3);
        DigitalElevationModel demRepository = DemManager.getInstance().getDem();

        offlineDownloader = new RegionDownloader(boundingBox, demRepository, FileHelper.getMapsDirectory(), offlineManager,
                style.getUri());
        // updateDownloadState reads this downloader's progress through notifyIfVisible.
        offlineDownloader.download();
    }

    /**
     * Does nothing when no download is held. Otherwise it stops the download and refreshes: with
     * the downloader gone the progress is null, so start and edit are enabled, cancel is hidden
     * and the progress row disappears.
     */
    private void stopDownloader() {
        if (offlineDownloader != null) {
            offlineDownloader.stop();
            offlineDownloader = null;

            updateDownloadState();
        }
    }

    private void hideMissionForDownload() {
        MapController controller = getMapController();
        if (controller != null) {
            // The flags change only when a controller exists, unlike showZonesForDownload, which
            // sets them in every case.
            mission.setEditable(false);
            mission.setShared(false);
            mission.setVisible(true);
            controller.onModesSelected(mission);
        }
    }

    private void showZonesForDownload() {
        mission.setEditable(false);
        mission.setShared(false);
        mission.setVisible(true);
        resetButton.setEnabled(false);
        MapController controller = getMapController();
        if (controller != null) {
            controller.onModesSelected(mission);
            // Limits the shown layers to the cover, no-fly, landing-strip and takeoff zone types.
            controller.onLayersChangedFull(false, true,
                    ZoneType.COVER_ZONE, ZoneType.NO_FLY_ZONE, ZoneType.LANDING_STRIP, ZoneType.TAKEOFF);
        }
    }

    private void showMissionLayer() {
        MapController controller = getMapController();
        if (controller != null) {
            controller.onModesDeselected(mission);
        }
    }

    private void resetMission() {
        if (getMapController() != null) {
            // The new bounds come from the flight manager's summary box.
            BoundingBox boundingBox = FlightManagerProvider.getInstance().getFlightManager().getSummary();
            mission.setBounds(boundingBox);

            // Effectively push changes in UI & model
            EventBusHelper.post(new PolygonZone.PolygonRef(mission));
            enableMissionEditing();
            // Refreshes right away instead of waiting for the posted PolygonRef, which may refresh
            // the state a second time through onEventMainThread.
            updateDownloadState();
        }
    }

    private void enableMissionEditing() {
        MapController controller = getMapController();
        if (controller != null) {
            mission.setEditable(true);
            mission.setShared(true);
            mission.setVisible(true);
            resetButton.setEnabled(true);
            controller.onModesDeselected(mission);
        }
    }

    private void updateDownloadState() {
        // A mission with no points has nothing to download, so the no-element state replaces all
        // progress and readiness output.
        boolean hasPoints = mission.pointCount() != 0;
        if (!hasPoints) {
            showNoDemState();
            return;
        }

        // Null when no download is held; updateDownloadProgress and refreshMapState treat that as
        // idle.
        DownloadProgress progress = notifyIfVisible();
        updateDownloadProgress(progress);
        refreshMapState(progress);
    }

    private void refreshMapState(DownloadProgress progress) {
        // Only a held, unfinished download counts as downloading. A complete or missing progress
        // lets the offline warning be evaluated.
        boolean isDownloading = progress != null && !progress.isComplete();

        mapStateText.setVisibility(View.VISIBLE);
        demStateText.setVisibility(View.VISIBLE);
        
        BoundingBox box = mission.getFootprint();
        // The DEM badge is activated when the shared elevation model already covers the mission
        // footprint.
        boolean demReady = DemManager.getInstance().getDem().hasCoverage(box);
        demStateText.setActivated(demReady);

        updateOfflineWarning(demReady, isDownloading);
    }

    private void updateOfflineWarning(boolean isDemDownloaded, boolean isDownloading) {
        // While downloading, the warning is hidden and no region lookup is made.
        if (isDownloading) {
            offlineWarningText.setVisibility(View.GONE);
            return;
        }
        // Mapbox answers asynchronously, so the map badge and the warning are set in the callback,
        // possibly after the fragment has been detached.
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {

            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // Drops the answer if the fragment has left its activity in the meantime, since
                // requireContext would throw.
                if(!isAdded()) {
                    return;
                }
                UnitSettings.MapStyle style = UnitSettings.getMapStyle(requireContext());
                // A region counts only if it uses the currently chosen style and fully contains
                // the footprint.
                boolean isMapDownloaded = OfflineRegionChecker.isRegionDownloaded(mission.getFootprint(),
                        offlineRegions, style.url);
                mapStateText.setActivated(isMapDownloaded);

                // Warn user unless both DEM and offline map are downloaded
                boolean shouldWarn = !(isDemDownloaded && isMapDownloaded);
                offlineWarningText.setVisibility(shouldWarn ? View.VISIBLE : View.GONE);
                offlineWarningText.setText(R.string.should_download_offline_map);
            }

            @Override
            public void onError(String error) {
                // On error, neither the map badge nor the warning changes.
                LogManager.getInstance().log(tag, LogManager.LogCategory.ERROR, "Mapbox list offline regions error. " + error);
            }
        });
    }

    private void updateDownloadProgress(DownloadProgress progress) {
        // The defaults describe the idle case: no text, buttons enabled and a percent of -1, which
        // hides the progress row.
        String errorText = null;
        String progressText = null;
        boolean btnEnabled = true;
        int progressPercent = -1;

        if (progress != null) {
            if (progress.isComplete()) {
                // A complete download with a failed map or a failed DEM is reported as an error, and
                // success is only shown when neither failed.
                if (progress.hasError() || progress.isDemFailed()) {
                    // Display error message
                    progressPercent = (int) (progress.getProgress() * 100);
                    // An area too large for the DEM takes precedence over the other messages.
                    if (progress.isDemTooBig()) {
                        errorText = getString(R.string.error_download_area_too_large);
                        // The log line is read through a US-locale context, so it holds the same
                        // text whatever the UI language.
                        LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                LocaleHelper.getLocalizedContext(requireContext(), Locale.US).getString(
                                        R.string.error_download_area_too_large));
                    } else {
                        // The branches map the failures to messages: both give the map-and-DEM
                        // error, a failed map alone gives the map error, and a failed DEM alone
                        // gives the DEM error.
                        if (progress.hasError() && progress.isDemFailed())
                        {
                            errorText = getString(R.string.error_download_map_dem);
                            LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                    LocaleHelper.getLocalizedContext(requireContext(), Locale.US).getString(
                                            R.string.error_download_map_dem));
                        }
                        else if (progress.hasError())
                        {
                            errorText = getString(R.string.error_download_map) + " " +
                                    getString(R.string.retry_download) + " " +
                                    getString(R.string.persistent_problem_contact_support);
                            LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                    LocaleHelper.getLocalizedContext(requireContext(), Locale.US).getString(
                                            R.string.error_download_map));
                        }
                        else {
                            errorText = getString(R.string.error_download_dem) + " " +
                                    getString(R.string.retry_download) + " " +
                                    getString(R.string.persistent_problem_contact_support);
                            LogManager.getInstance().log(tag, LogManager.LogCategory.UI,
                                    LocaleHelper.getLocalizedContext(requireContext(), Locale.US).getString(
                                            R.string.error_download_dem));
                        }
                    }
                } else {
                    // Download complete
                    progressPercent = 100;
                    progressText = getString(R.string.download_success);
                }
            } else {
                btnEnabled = false;
                // While in progress, start and edit are disabled and cancel is shown. A fraction
                // of 0.5 gives 50, and the progress text is built from it.
                progressPercent = (int) (progress.getProgress() * 100);
                progressText = getString(R.string.download_offline_progress, progressPercent);
            }
        }

        startEditButton.setEnabled(btnEnabled);
        startDownloadButton.setEnabled(btnEnabled);
        // Start and cancel swap places; exactly one of them is visible.
        startDownloadButton.setVisibility(btnEnabled ? View.VISIBLE : View.GONE);
        cancelDownloadButton.setVisibility(btnEnabled ? View.GONE : View.VISIBLE);

        // An error hides the bar and shows the message. Without an error, setText(null) clears the
        // message.
        downloadProgressBar.setVisibility(errorText != null ? View.GONE : View.VISIBLE);
        downloadErrorText.setVisibility(errorText != null ? View.VISIBLE : View.GONE);
        downloadErrorText.setText(errorText);

        downloadProgressText.setVisibility(progressText != null ? View.VISIBLE : View.GONE);
        downloadProgressText.setText(progressText);
        // Only the idle case, a percent of -1, hides the whole progress row.
        progressLayout.setVisibility(progressPercent < 0 ? View.GONE : View.VISIBLE);
        // The animated setProgress overload exists from API 24 (N); older releases set the value
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            downloadProgressBar.setProgress(progressPercent, true);
        } else {
            downloadProgressBar.setProgress(progressPercent);
        }
    }

    private void showNoDemState() {
        // Nothing to download: show the warning and disable the actions
        offlineWarningText.setVisibility(View.VISIBLE);
        offlineWarningText.setText(getString(R.string.no_elems_offline_map));
        mapStateText.setVisibility(View.GONE);
        demStateText.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        // Start and edit stay disabled until updateDownloadProgress runs for a mission with
        // points. Reset is enabled again only by enableMissionEditing.
        startEditButton.setEnabled(false);
        resetButton.setEnabled(false);
        startDownloadButton.setEnabled(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonRef ref) {
        // Compares by identity, so only events for this exact mission object refresh the view.
        if (ref != null && ref.polygon == mission) {
            updateDownloadState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadProgress progress) {
        // A progress that is already destroyed has been handled once and is ignored.
        if (progress.isDestroyed()) {
            return; // Obsolete event
        }

        // Only a finished download that this fragment still holds is destroyed, so later
        // deliveries of the same progress object stop at the check above. The state is refreshed
        // either way.
        if (progress.isComplete() && offlineDownloader != null) {
            progress.destroy();
        }
        updateDownloadState();
    }

    @Nullable
    DownloadProgress notifyIfVisible() {
        if (offlineDownloader != null) {
            DownloadProgress progress = offlineDownloader.getProgress();
            return progress;
        }
        return null;
    }

    @Nullable
    private MapController getMapController() {
        // Null when the fragment is hosted by another activity or is detached, since instanceof
        // fails on null. Every caller checks for null.
        if (getActivity() instanceof MissionPreparationActivity) {
            MissionPreparationActivity activity = (MissionPreparationActivity) getActivity();
            return activity.getMapController();
        }
        return null;
    }

    private void openDemFilePicker() {
        // The picked file reaches importDemFile through the dialog's listener.
        DemImportDialog dialog = DemImportDialog.newInstance();
        dialog.setListener(demFile -> importDemFile(demFile));
        dialog.show(requireActivity().getSupportFragmentManager(),tag);
    }

    private void importDemFile(File demFile) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Start of DEM import "+demFile.getAbsolutePath());

        File destinationDirectory = FileHelper.getDemsDirectory();

        // Fail fast if storage is too low
        final int MINIMUM_REMAINING_STORAGE_FILE_MB = 512 * 1024 * 1024; //512MB
        // The constant holds 512 × 1024 × 1024 = 536,870,912 bytes, and the subtraction is done in
        // long. The import goes on only if usable space minus that reserve is at least the file
        // size. With 2 GiB free, 1.5 GiB remain, so a 1.6 GiB file is refused.
        if (destinationDirectory.getUsableSpace() - MINIMUM_REMAINING_STORAGE_FILE_MB < demFile.length()) {
            showNotEnoughStorageError();
            return;
        }

        // The dialog covers the screen until onImportFinished dismisses it; back presses and
        // outside taps cannot cancel it.
        importProgressDialog = new ProgressDialog(getActivity());
        importProgressDialog.setIndeterminate(true);
        importProgressDialog.show();
        importProgressDialog.setMessage(getString(R.string.dialog_import_message_importing, getString(R.string.dem)));
        importProgressDialog.setCancelable(false);
        importProgressDialog.setCanceledOnTouchOutside(false);

        // Validate and move the input file off the UI thread
        importExecutor.execute(() -> copyAndValidateDem(demFile, destinationDirectory));
    }

    private void copyAndValidateDem(File demFile, File destinationDirectory) {
        // Runs on the import thread; every UI effect below goes through a main-looper Handler.
        final GeoTiffRaster geoTiffRaster = new GeoTiffRaster(demFile);

        switch (geoTiffRaster.validate()) {
            case OK: {
                // If a file or directory with the same name already exists in the DEM directory,
                // the import counts as a duplicate and nothing is moved.
                final File newDirectory = new File(destinationDirectory, geoTiffRaster.getFile().getName());
                if (newDirectory.exists()) {
                    showAlreadyExistsError();
                } else {
                    // Moving comes before adding, so the raster is in the DEM directory before the
                    // repository learns of it. While the listener is set, adding fires
                    // onGeoTiffAdded.
                    geoTiffRaster.moveTo(destinationDirectory);
                    demRepository.addGeoTiff(geoTiffRaster);
                }
                break;
            }
            case FILE_TOO_BIG:
                showFileTooBigError();
                break;
            // Every other validation result is reported as an unsupported format.
            default:
                showUnsupportedFormatError();
                break;
        }
        // This is posted after any error post from this thread, and the main looper runs them in
        // order. The error dialog is therefore queued before the progress dialog is dismissed.
        new Handler(Looper.getMainLooper()).post(() -> onImportFinished(demFile));
    }

    private void onImportFinished(File demFile) {
        importProgressDialog.dismiss();
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "End of DEM import "+demFile.getAbsolutePath());
    }

    private void showUnsupportedFormatError() {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Import error: Unsupported DEM format");
        showImportErrorOnUi(R.string.dialog_import_dem_error_format_unsupported);
    }

    private void showAlreadyExistsError() {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Import error: A DEM with this name already exists");
        showImportErrorOnUi(R.string.dialog_import_dem_error_already_existing);
    }

    private void showNotEnoughStorageError() {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Import error: Not enough storage space on tablet");
        showImportErrorOnUi(R.string.dialog_import_dem_error_not_enough_storage);
    }

    private void showFileTooBigError() {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Import error: File too big");
        showImportErrorOnUi(R.string.dialog_import_dem_error_file_too_big);
    }

    private void showImportErrorOnUi(@StringRes final int textRes) {
        // Can be called from any thread, because the dialog is always built on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> showImportErrorDialog(textRes));
    }

    private void showImportErrorDialog(@StringRes int messageRes) {
        // Posted from the import thread; the fragment may have been detached before it runs.
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_import_error_title)
                .setMessage(messageRes)
                .setIcon(R.drawable.ic_warning_24dp)
                .show();
    }

    private void handleGeoTiffRemoved(GeoTiffRaster geoTiff) {
        // Removes the row, hides the section if that was the last one, and has the map refresh the
        // footprint's mode and re-check mission reachability.
        demAdapter.removeItem(geoTiff);
        updateCustomDemSection();

        MapController controller = getMapController();
        if (controller != null) {
            DemZone polygon = geoTiff.getFootprint();
            controller.onModeUpdated(polygon);
            controller.checkMissionReachability();
        }
    }

    private void postGeoTiffAdded(GeoTiffRaster geoTiff) {
        // Moves the listener callback onto the UI thread before the adapter is touched;
        // requireActivity throws if the fragment is already detached.
        requireActivity().runOnUiThread(() -> handleGeoTiffAdded(geoTiff));
    }

    private void handleGeoTiffAdded(GeoTiffRaster geoTiff) {
        demAdapter.addItem(geoTiff);
        updateCustomDemSection();

        // Hide DEM footprint on map by default
        MapController controller = getMapController();
        if (controller != null) {
            DemZone polygon = geoTiff.getFootprint();
            controller.onModesSelected(polygon);
            controller.onItemTapped(polygon.getFootprint());
            controller.checkMissionReachability();
        }
    }

    private void postDemsLoaded(boolean isLoading) {
        requireActivity().runOnUiThread(() -> updateDemList(isLoading));
    }

    private void updateDemList(boolean isLoading) {
        // While the repository loads, the list and the import button are withheld, so no import
        // can start during loading.
        if (isLoading) {
            customDemList.setVisibility(View.GONE);
            demLoadingProgressBar.setVisibility(View.VISIBLE);
            importDemButton.setEnabled(false);
        } else {
            customDemList.setVisibility(View.VISIBLE);
            demLoadingProgressBar.setVisibility(View.GONE);
            importDemButton.setEnabled(true);

            // Once loading ends, the full list replaces the adapter contents and each footprint's
            // mode is selected on the map.
            List<GeoTiffRaster> geoTiffs = demRepository.getGeoTiffs();
            demAdapter.setItems(geoTiffs);
            updateCustomDemSection();

            // Hide DEM footprints on map by default
            MapController controller = getMapController();
            if (controller != null) {
                for (GeoTiffRaster geoTiff: geoTiffs) {
                    DemZone polygon = geoTiff.getFootprint();
                    controller.onModesSelected(polygon);
                }
            }
        }
    }

    private void updateCustomDemSection() {
        // The section is hidden while the list is empty and shown as soon as it holds a raster.
        if (demAdapter.getItems().isEmpty()) {
            customDemSection.setVisibility(View.GONE);
        } else {
            customDemSection.setVisibility(View.VISIBLE);
        }
    }

    private void hideDemLayers(List<GeoTiffRaster> geoTiffs) {
        // Only the model flags change here; no adapter or map refresh is made.
        for (GeoTiffRaster geoTiff : geoTiffs) {
            DemZone zone = geoTiff.getFootprint();
            // Clearing the selected flag deselects every DEM.
            zone.setSelected(false);
        }
    }
}
