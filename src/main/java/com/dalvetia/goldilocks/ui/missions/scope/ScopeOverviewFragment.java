/*
 * Shows the mission's editable zones in an expandable list and drives a bottom sheet from which
 * the user can draw a new cover zone or no fly zone, or import one from a KML file. The list is
 * rebuilt from the flight manager's items, leaving out locked zones, when the view is created,
 * when the fragment becomes visible and after an import. While the fragment is resumed, EventBus
 * zone and scope events refresh the list. Row actions and new-scope requests go to the
 * ScopeManager read from the fragment arguments. A KML import parses the file, runs the import on
 * a worker thread, and posts progress and the final result back to the UI thread, sharing the
 * progressDialog field across these steps.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.VisibilityAwareFragment;
import com.dalvetia.goldilocks.ui.missions.kml.KmlFileCallback;
import com.dalvetia.goldilocks.ui.missions.kml.KmlImportDialog;
import com.dalvetia.goldilocks.ui.missions.kml.SelectionCallback;
import com.dalvetia.libkml.parser.KmlParseTask;
import com.dalvetia.libkml.elements.KmlPolygon;
import com.dalvetia.libkml.elements.KmlRoot;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScopeOverviewFragment extends VisibilityAwareFragment implements ScopeOverviewAdapter.OnScopeActionListener {

    /**
     * Bundle key under which newInstance stores the ScopeManager parcelable that onCreate reads
     * back.
     */
    private static final String ARG_PARAM_SCOPE_MANAGER = "ScopeOverviewFragment.ARG_PARAM_SCOPE_MANAGER";

    private ScopeOverviewListener listener;
    private ExpandableListView scopeList;
    private ScopeOverviewAdapter scopeAdapter;
    private BottomSheetBehavior bottomSheet;
    private LinearLayout disabledLayer;
    private View importButton;
    private View createScopeLayout;
    private View importScopeLayout;
    private ImageView areaIcon;
    private ImageView noFlyZoneIcon;

    private ScopeManager scopeManager;
    /**
     * Tracks which toolbar action the bottom sheet currently serves; NONE means neither option
     * layout is highlighted.
     */
    private ScopeMode scopeMode = ScopeMode.NONE;
    /**
     * Created in onFileSelected and replaced by a determinate dialog on the first progress update.
     * It is dismissed when parsing finds no polygons or once the import result has been shown.
     */
    private ProgressDialog progressDialog;

    public ScopeOverviewFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the ScopeManager through the arguments bundle, so it is restored with the fragment
     * instead of being set on the instance.
     */
    public static ScopeOverviewFragment newInstance(ScopeManager scopeManager) {
        ScopeOverviewFragment fragment = new ScopeOverviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM_SCOPE_MANAGER, scopeManager);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement ScopeOverviewListener, because onVisible calls
     * refreshScopes on it; any other host makes this throw a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScopeOverviewListener) {
            listener = (ScopeOverviewListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ScopeOverviewFragListener");
        }
    }

    /**
     * Without arguments scopeManager stays null; onHidden checks for that case before using it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ScopeOverviewFragment";
        if (getArguments() != null) {
            scopeManager = getArguments().getParcelable(ARG_PARAM_SCOPE_MANAGER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_prep_scope, container, false);

        scopeList = view.findViewById(R.id.mission_prep_scope_list);
        createScopeLayout = view.findViewById(R.id.relative_layout_create_scope);
        importScopeLayout = view.findViewById(R.id.relative_layout_import_scope);
        scopeList.setEmptyView(view.findViewById(R.id.missions_prep_no_scope_tv));
        // Returning true consumes the group click, and the expand or collapse is done here by
        // hand, so a tap on a heading just toggles it.
        scopeList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
            } else {
                parent.expandGroup(groupPosition);
            }
            return true;
        });

        bottomSheet = BottomSheetBehavior.from(view.findViewById(R.id.mission_prep_scope_add_bottom_sheet));
        // The collapsed sheet peeks by one scope container item height.
        bottomSheet.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.item_height_mission_scope_containers));
        bottomSheet.addBottomSheetCallback(new SheetStateCallback());

        // Shown only while the sheet is expanded, as set by updateDisabledLayer; tapping it
        // collapses the sheet.
        disabledLayer = view.findViewById(R.id.mission_prep_disabled_layer);
        disabledLayer.setOnClickListener(this::collapseSheet);

        view.findViewById(R.id.mission_prep_scope_add_button).setOnClickListener(new ToolbarClickListener());

        importButton = view.findViewById(R.id.mission_prep_scope_import_button);
        importButton.setOnClickListener(new ToolbarClickListener());

        // Both option rows share one listener type that checks scopeMode to choose between drawing
        // and importing.
        view.findViewById(R.id.mission_prep_new_scope_area).setOnClickListener(new NewScopeClickListener());
        view.findViewById(R.id.mission_prep_new_scope_no_fly_zone).setOnClickListener(new NewScopeClickListener());

        areaIcon = view.findViewById(R.id.mission_prep_new_scope_area_icon);
        noFlyZoneIcon = view.findViewById(R.id.mission_prep_new_scope_no_fly_zone_icon);

        // Fills the list as soon as the views exist, without waiting for onVisible.
        notifyIfVisible();
        return view;
    }

    private void collapseSheet(View view) {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * EventBus registration spans onResume to onPause, so events refresh the list only while the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Builds a new adapter on each call instead of updating the old one, so zones removed or
     * locked since the last call drop out. Every group is then expanded.
     */
    private void notifyIfVisible() {
        scopeAdapter = new ScopeOverviewAdapter(getContext(), this);
        scopeList.setAdapter(scopeAdapter);
        for (Zone zone : FlightManagerProvider.getInstance().getFlightManager().getItems()) {
            if (!zone.isLocked()) {
                scopeAdapter.addScope(zone);
            }
        }
        for (int i = 0; i < scopeAdapter.getGroupCount(); i++) {
            scopeList.expandGroup(i);
        }
        scopeAdapter.notifyDataSetChanged();
    }

    /**
     * On becoming visible the list is rebuilt, the host is asked to refresh its scopes, and all
     * scopes are shown. onHidden reverses the visibility and clears the selection.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        notifyIfVisible();
        listener.refreshScopes();
        scopeManager.setAllScopesVisible(true);
    }

    @Override
    protected void onHidden() {
        if(scopeManager != null) {
            scopeManager.unselectAllScopes();
            scopeManager.setAllScopesVisible(false);
        }
        super.onHidden();
    }

    @Override
    public void onEdit(ScopeItem scope) {
        scopeManager.startEditScope(scope.getScope());
    }

    @Override
    public void onCenter(ScopeItem scope) {
        scopeManager.centerAndSelectScope(scope.getScope());
    }

    /**
     * Passes the current visibility as the new hidden flag, so a visible zone becomes hidden. The
     * posted ZoneHolder reaches this fragment's own subscriber, which redraws the rows.
     */
    @Override
    public void onHide(ScopeItem scope) {
        scope.getScope().setHidden(scope.getScope().isVisible());
        EventBusHelper.post(new Zone.ZoneHolder(scope.getScope()));
        MissionElementDao dao = new MissionElementDao(GoldilocksApplication.getAppContext());
        // Only PolygonZone zones are written back to the database.
        if (scope.getScope() instanceof PolygonZone) {
            dao.updateElement((PolygonZone) scope.getScope());
        }
    }

    @Override
    public void onDelete(ScopeItem scope) {
        scopeManager.deleteScope(getActivity(), scope.getScope());
    }

    @Override
    public void onItemClick(ScopeItem scope) {
        scopeManager.selectScope(scope.getScope());
    }

    // Toolbar Actions
    private void onAddOrImportClick(View view) {
        // Keeps the current sheet state when switching straight between CREATION and IMPORT, and
        // toggles it otherwise. Example: with the sheet expanded in IMPORT, tapping add sets
        // CREATION; the modes differ and neither is NONE, so the sheet stays open with new icons.
        // Tapping import again instead sets NONE, and the sheet collapses. A null view resets the
        // mode to NONE while a context is attached, so it only toggles the sheet.
        int sheetState = bottomSheet.getState();
        ScopeMode previousMode = scopeMode;
        updateImportButtons(view);
        if (previousMode == ScopeMode.NONE || scopeMode == ScopeMode.NONE || scopeMode == previousMode) {
            sheetState = bottomSheet.getState() == STATE_COLLAPSED ? STATE_EXPANDED : STATE_COLLAPSED;
        }
        bottomSheet.setState(sheetState);
        updateDisabledLayer(sheetState);
    }

    private void onNewScopeClick(View v) {
        switch (v.getId()) {
            case R.id.mission_prep_new_scope_area:
                scopeManager.startAddCoverZone();
                break;
            case R.id.mission_prep_new_scope_no_fly_zone:
                scopeManager.startAddNoFlyZone();
                break;
        }
        // Resets the mode and toggles the sheet, which collapses an expanded sheet once drawing
        // has started.
        onAddOrImportClick(null);
    }

    private void showScopeTypeDialog(View v) {
        // The boolean tells the dialog whether the area row or the no fly zone row was tapped. The
        // tapped view id goes to the callback.
        KmlImportDialog kmlImportDialog = KmlImportDialog.newInstance(v.getId() == R.id.mission_prep_new_scope_area);
        kmlImportDialog.setCallback(new KmlImportCallback(v.getId()));
        kmlImportDialog.show(requireActivity().getSupportFragmentManager(), tag);
    }

    /**
     * Runs on the worker thread started in onKmlParsed. ScopeManager returns -1 on success, or
     * else a string resource id for the error. viewId is matched against the same two row ids used
     * in showScopeTypeDialog; any other id skips the import and is reported as success.
     */
    private void handleImportResult(List<KmlPolygon> polygons, int viewId) {
        int messageResId = -1;
        switch (viewId) {
            case R.id.mission_prep_new_scope_area:
                messageResId = scopeManager.importCoverZones(polygons, new ImportProgressCallback());
                if (messageResId == -1) {
                    LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Mission zone loaded");
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.SCOPE_CREATION_AREA_IMPORT);
                } else {
                    LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Mission zone failed to load");
                }
                break;
            case R.id.mission_prep_new_scope_no_fly_zone:
                messageResId = scopeManager.importNoFlyZones(polygons, new ImportProgressCallback());
                if (messageResId == -1) {
                    LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "No fly zone succesfully loaded");
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.SCOPE_CREATION_NO_FLY_ZONE_IMPORT);
                } else {
                    LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "No fly zone failed to load");
                }
                break;
        }

        onImportFinished(messageResId);
    }


    /**
     * Called off the UI thread, so the result is posted to the activity's UI thread. Nothing is
     * shown when the activity is gone, finishing or destroyed.
     */
    private void onImportFinished(final int messageResId) {
        final Activity activity = getActivity();
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> showImportResult(messageResId, activity));

    }

    private void showImportResult(int messageResId, Activity activity) {
        if (messageResId != -1) {
            // Something went wrong, messageResId contains the resource of the error message (R.string.xxx)
            LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'Import failed' 'You can only have a maximum of 16 distinct no fly zones or 128 no fly zone points.'");
            new AlertDialog.Builder(activity).setIcon(R.drawable.ic_warning_24dp).setTitle(R.string.dialog_import_error_title).setMessage(messageResId).create().show();
        }

        // Resets the mode and toggles the sheet, rebuilds the list so the imported zones appear,
        // then closes the progress dialog.
        onAddOrImportClick(null);
        notifyIfVisible();
        progressDialog.dismiss();
    }

    /**
     * Both layouts are cleared first, so at most one is highlighted. IMPORT is chosen when the
     * import button is tapped on a collapsed sheet or while in CREATION. CREATION is chosen when
     * the add button is tapped on a collapsed sheet or while in IMPORT. Every other case,
     * including a null view or tapping the active mode's button again, sets NONE.
     */
    private void updateImportButtons(View view) {
        if(getContext() == null) {
            return;
        }
        // Resolves the theme's colorPrimary attribute; the value is then used directly as a
        // background color.
        int colorResId = GeoUtils.getThemeColor(getContext(), R.attr.colorPrimary);
        createScopeLayout.setBackgroundResource(android.R.color.transparent);
        importScopeLayout.setBackgroundResource(android.R.color.transparent);
        if (view != null && view.getId() == R.id.mission_prep_scope_import_button && (bottomSheet.getState() == STATE_COLLAPSED || scopeMode == ScopeMode.CREATION)) {
            // Uploads
            areaIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_import_area));
            noFlyZoneIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_import_no_fly_zone));
            importScopeLayout.setBackgroundColor(colorResId);
            scopeMode = ScopeMode.IMPORT;
        } else if (view != null && view.getId() == R.id.mission_prep_scope_add_button && (bottomSheet.getState() == STATE_COLLAPSED || scopeMode == ScopeMode.IMPORT)) {
            // Manual drawing
            areaIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_add_area));
            noFlyZoneIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_add_no_fly_zone));
            createScopeLayout.setBackgroundColor(colorResId);
            scopeMode = ScopeMode.CREATION;
        } else {
            scopeMode = ScopeMode.NONE;
            createScopeLayout.setBackgroundResource(android.R.color.transparent);
            importScopeLayout.setBackgroundResource(android.R.color.transparent);
        }
    }

    private void updateDisabledLayer(int sheetState) {
        if (sheetState == STATE_EXPANDED) {
            disabledLayer.setVisibility(View.VISIBLE);
        } else {
            disabledLayer.setVisibility(View.GONE);
        }
    }

    /**
     * A zone change, such as the one posted by onHide, only needs the rows redrawn from the
     * existing adapter data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Zone.ZoneHolder zone) {
        if (zone == null) {
            return;
        }

        // Update UI to match changes
        scopeAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScopeManager.ScopeEvent event) {
        if (event == null) {
            return;
        }
        // A deletion removes the row from the adapter before redrawing, and a selection only
        // redraws. Other event types are ignored.
        switch (event.type) {
            case SCOPE_DELETED:
                scopeAdapter.removeScope(event.scope);
                scopeAdapter.notifyDataSetChanged();
                break;
            case SCOPE_SELECTED:
                // Update UI to match changes
                scopeAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * In CREATION the option rows start manual drawing; otherwise they open the KML import dialog.
     */
    private enum ScopeMode {
        NONE,
        CREATION,
        IMPORT
    }

    public interface ScopeOverviewListener {
        void refreshScopes();
    }

    private class ToolbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onAddOrImportClick(v);
        }
    }

    /**
     * Only CREATION mode starts drawing. In IMPORT, and also in NONE, the tap opens the KML import
     * dialog.
     */
    private class NewScopeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (scopeMode == ScopeMode.CREATION) {
                onNewScopeClick(v);
            } else {
                showScopeTypeDialog(v);
            }
        }
    }

    private class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        /**
         * A collapse resets the mode through updateImportButtons(null). An expansion reached with
         * mode NONE, such as dragging the sheet up, is routed through onAddOrImportClick with the
         * import button. The disabled layer follows every state change.
         */
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == STATE_COLLAPSED) {
                updateImportButtons(null);
            }
            if (newState == STATE_EXPANDED && scopeMode == ScopeMode.NONE) {
                onAddOrImportClick(importButton);
            }
            updateDisabledLayer(newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            // Not used
        }
    }

    /**
     * Receives the chosen KML file for the row whose view id it was built with, parses it, and
     * starts the import.
     */
    private class KmlImportCallback extends KmlFileCallback {

        KmlImportCallback(int importCaller) {
            super(importCaller);
        }

        @Override
        protected void onFileSelected(File file) {
            // An indeterminate dialog covers parsing, when the number of steps is not yet known.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            progressDialog.setMessage(getString(R.string.progress_dialog_message_loading_kml));
            LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Selected file " + file.getName() + " to load");
            // Parsing runs in KmlParseTask, and its result comes back through onKmlParsed.
            new KmlParseTask(this::onKmlParsed).execute(file);
        }

        private void onKmlParsed(KmlRoot root) {
            // A missing root or a file without polygons ends the flow. The error dialog appears
            // only while a context is attached, and the parsing dialog is closed either way.
            if (root == null || root.getPolygons().isEmpty()) {
                LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG, LogManager.LogCategory.ERROR), "'Import failed' 'The KML file does not contain any polygons.'");
                if(getContext() != null) {
                    new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_warning_24dp).setTitle(R.string.dialog_import_error_title)
                            .setMessage(R.string.dialog_import_error_msg_no_polygons)
                            .create().show();
                }
                progressDialog.dismiss();
            } else {
                // The import runs on a new thread. handleImportResult and the progress callback
                // post their UI work back through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        handleImportResult(root.getPolygons(), getRequestCode());
                    }
                }.start();
            }
        }
    }

    /**
     * Receives import progress from ScopeManager, possibly off the UI thread, and forwards it to
     * the UI thread unless the activity is gone, finishing or destroyed.
     */
    private class ImportProgressCallback extends SelectionCallback {
        @Override
        public void onSelectionChanged(int progress, int max, int zoneTypeRes) {
            Activity activity = getActivity();
            if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.runOnUiThread(()-> updateProgressDialog(activity, zoneTypeRes, max, progress));

        }

        /**
         * The first update finds the indeterminate parsing dialog and swaps it for a horizontal
         * dialog titled with the lowercased zone type name and sized to max; later updates only
         * set the progress. Example: with max 5, the first call builds a five-step bar at the
         * given progress, and each later call moves it along.
         */
        private void updateProgressDialog(Activity activity, int zoneTypeRes, int max, int progress) {
            if (progressDialog.isIndeterminate()) {
                progressDialog.dismiss();
                progressDialog = new ProgressDialog(activity);
                String dialogTitle = String.format(getString(R.string.dialog_import_message_importing), getString(zoneTypeRes).toLowerCase(Locale.getDefault()));
                progressDialog.setTitle(dialogTitle);
                progressDialog.setIndeterminate(false);
                // Not cancelable, so the dialog stays up until showImportResult dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMax(max);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();

            }
            progressDialog.setProgress(progress);
        }
    }
}
