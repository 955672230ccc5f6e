package com.dalvetia.goldilocks.ui.missions.scope;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.download.CompletionCounter;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.kml.SelectionCallback;
import com.dalvetia.libkml.elements.KmlPolygon;

import java.util.List;

/**
 * Contains logic to manage scope zones, and broadcast information to the UI.
 */
public class ScopeManager implements Parcelable, MapInteractionListener {

    // --------------------------------------------------
    // Inner types.
    // --------------------------------------------------

    /**
     * Types of events that are broadcast by the Scope Manager.
     */
    public enum ScopeEventType {
        /**
         * Starting to add a new scope.
         */
        ADD_SCOPE_STARTED,

        /**
         * Done adding a new scope.
         */
        ADD_SCOPE_DONE,

        /**
         * Adding a new scope has been discarded.
         */
        ADD_SCOPE_DISCARDED,

        /**
         * Starting to edit an existing scope.
         */
        EDIT_SCOPE_STARTED,

        /**
         * Done editing an existing scope.
         */
        EDIT_SCOPE_DONE,

        EDIT_SCOPE_DONE_NAVIGATION_EVENT,

        /**
         * Editing an existing scope has been discarded.
         */
        EDIT_SCOPE_DISCARDED,

        /**
         * An existing scope has just been deleted.
         */
        SCOPE_DELETED,

        /**
         * Center the map on the event's scope.
         */
        SCOPE_CENTERED,

        /**
         * An existing scope has just been selected by calling {@link ScopeManager#selectScope(Zone)}
         */
        SCOPE_SELECTED,

        /**
         * A batch import has just been performed
         */
        SCOPE_IMPORT_DONE,

        /**
         * Event triggered to force a map refresh.
         */
        REFRESH_MAP,
    }

    enum ValidationResult {
        /**
         * A cover zone was rejected because the number of vertices
         * was above {@link ScopeManager#VALIDATION_MAX_NUMBER_VERTICES_AREA}
         */
        AREA_ERROR_NUMBER_VERTICES,

        /**
         * A no-fly zone was rejected because the number of no-fly zones
         * reached {@link ScopeManager#VALIDATION_MAX_NUMBER_NFZ}
         */
        NO_FLY_ERROR_NUMBER_ZONES,

        /**
         * A no-fly zone was rejected because the total sum of vertices went
         * above {@link ScopeManager#VALIDATION_MAX_NUMBER_VERTICES_NFZ}
         */
        NO_FLY_ERROR_NUMBER_VERTICES,

        /**
         * Scope has passed validation.
         */
        OK
    }

    /**
     * The current mode of the Scope Manager UI.
     */
    private enum ScopeMode {
        /**
         * Scope Manager is idle, not adding or editing anything.
         */
        IDLE(1),

        /**
         * Scope Manager is in Adding mode.
         */
        ADDING_SCOPE(2),

        /**
         * Scope manager is in Edit mode.
         */
        EDITING_SCOPE(3),
        ;

        /**
         * Stable value written to the Parcel in place of the ordinal; ids must stay unique or
         * fromId returns the first match.
         */
        private int id;

        ScopeMode(int i)
        {
            this.id = i;
        }


        public static ScopeMode fromId(int id) {
            for(ScopeMode scopeMode: values())
            {
                if(id == scopeMode.id)
                    return scopeMode;
            }
            // Any unknown id, for example from a stale Parcel, restores to IDLE.
            return IDLE;
        }
    }

    // --------------------------------------------------
    // Static members.
    // --------------------------------------------------

    static final int VALIDATION_MAX_NUMBER_NFZ = 100;
    static final int VALIDATION_MAX_NUMBER_VERTICES_NFZ = 256;
    static final int VALIDATION_MAX_NUMBER_VERTICES_AREA = 65536;

    // --------------------------------------------------
    // Members.
    // --------------------------------------------------
    private final CompletionCounter deferredActions;

    private Project scopeRepository;

    private Zone currentScope;
    private Zone editBackupScope;
    private Zone navigationScope;

    private ScopeMode mode;

    // --------------------------------------------------
    // Construction.
    // --------------------------------------------------

    public ScopeManager()
    {
        deferredActions = new CompletionCounter();
        init();
    }

    private void init() {

        scopeRepository = FlightManagerProvider.getInstance().getFlightManager();
        mode = ScopeMode.IDLE;

        // Registered in init so both constructors, including the Parcel one, get the callback.
        deferredActions.setCallback(this::notifyEditDoneNavigation);
    }

    private void notifyEditDoneNavigation()
    {
        EventBusHelper.post(new ScopeEvent(navigationScope, ScopeEventType.EDIT_SCOPE_DONE_NAVIGATION_EVENT));
    }

    // --------------------------------------------------
    // Creation of new scopes
    // --------------------------------------------------
    @Override
    public void onModeChanged(Zone scope) {
        // A mode change from the map selects that scope.
        selectScope(scope);
    }

    void startAddNoFlyZone()
    {
        beginAddScope(new NoFlyZone());
    }

    void startAddCoverZone()
    {
        beginAddScope(new CoverZone());
    }

    // --------------------------------------------------
    // Scope actions
    // --------------------------------------------------

    void startEditScope(Zone scope)
    {
        mode = ScopeMode.EDITING_SCOPE;

        // Save scope for editing.
        editBackupScope = scope.copy();
        // The id is set explicitly so the backup carries the same id as the edited scope when
        // discardEditScope swaps it back into the repository.
        editBackupScope.setId(scope.getId());
        currentScope = scope;

        // Allow scope to be edited.
        List<Zone> scopes = scopeRepository.getItems();
        // All scopes are reset first so that the flags set on the edited scope below are not
        // overwritten.
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(false);
            s.setSelected(false);
        }
        scope.setEditable(true);
        scope.setSelected(true);
        scope.setShared(true);
        scope.setVisible(true);

        EventBusHelper.post(new ScopeEvent(scope, ScopeEventType.EDIT_SCOPE_STARTED));
    }

    void confirmCurrent(Context context)
    {
        // In IDLE nothing is confirmed.
        switch(mode) {
            case EDITING_SCOPE:
                confirmEditScope(context);
                break;

            case ADDING_SCOPE:
                confirmAddScope();
                break;
        }
    }

    void discardCurrent()
    {
        // In IDLE nothing is discarded.
        switch(mode) {
            case EDITING_SCOPE:
                discardEditScope();
                break;

            case ADDING_SCOPE:
                discardAddScope();
                break;
        }
    }

    void deleteScope(Context context, Zone scope)
    {
        LogManager.getInstance().log("ScopeManager", LogManager.LogCategory.UI, "Deleting scope " + scope.getId() + " " + scope.getName());

        // Delete the current element.
        scopeRepository.removeItem(context, scope);

        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(scope, ScopeEventType.SCOPE_DELETED));
    }

    public void selectScope(Zone scope)
    {
        LogManager.getInstance().log("ScopeManager", LogManager.LogCategory.UI, "Selecting scope " + scope.getId() + " " + scope.getName());

        // Select the requested scope.
        List<Zone> scopes = scopeRepository.getItems();
        // Selection changes only the editable and selected flags; shared and visible are left as
        // they are.
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setSelected(false);
        }
        scope.setSelected(true);

        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(scope, ScopeEventType.SCOPE_SELECTED));
    }

    void unselectAllScopes()
    {
        LogManager.getInstance().log("ScopeManager", LogManager.LogCategory.UI, "Unselecting all scopes");

        // Unselect all scopes.
        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setSelected(false);
        }
    }

    void setAllScopesVisible(boolean visible)
    {
        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setShared(visible);
        }
    }

    void centerAndSelectScope(Zone scope)
    {
        LogManager.getInstance().log("ScopeManager", LogManager.LogCategory.UI, "Center and select scope " + scope.getId() + " " + scope.getName());

        // Select the requested scope.
        selectScope(scope);

        // Notify the UI.
        centerOnScope(scope);
    }

    void centerOnScope(Zone scope)
    {
        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(scope, ScopeEventType.SCOPE_CENTERED));
    }

    void resumeDeferredActions()
    {
        // Fires the navigation callback if all deferred actions finished while paused.
        deferredActions.notifyIfComplete();
    }

    void pauseDeferredActions()
    {
        // Resets the counter so the navigation event does not fire while paused.
        deferredActions.reset();
    }

    // --------------------------------------------------
    // Utilities
    // --------------------------------------------------
    Zone getCurrentScope()
    {
        return currentScope;
    }

    ValidationResult validateCurrentScope()
    {
        if(currentScope instanceof CoverZone)
            return validateCoverZone((CoverZone)currentScope);
        else if(currentScope instanceof NoFlyZone) {
            // In IDLE a no-fly zone falls through to OK. Adding counts the new zone's points on
            // top of the existing ones; editing counts only what getGroups already returns.
            switch (mode) {
                case ADDING_SCOPE: return validateNoFlyZone((NoFlyZone) currentScope, true);
                case EDITING_SCOPE:return validateNoFlyZone((NoFlyZone) currentScope, false);
            }
        }

        // Nothing bad to report about this Scope.
        return ValidationResult.OK;
    }

    public CompletionCounter getDeferredActions() {
        return deferredActions;
    }

    // --------------------------------------------------
    // Inner.
    // --------------------------------------------------

    private void beginAddScope(Zone scope)
    {
        mode = ScopeMode.ADDING_SCOPE;

        currentScope = scope;

        // Allow current scope to be edited.
        List<Zone> scopes = scopeRepository.getItems();
        // Other scopes are hidden from sharing while adding; confirm and discard both set shared
        // back to true on every scope.
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(false);
            s.setSelected(false);
        }
        scope.setEditable(true);
        scope.setShared(true);
        scope.setSelected(true);

        EventBusHelper.post(new ScopeEvent(scope, ScopeEventType.ADD_SCOPE_STARTED));
    }

    private void confirmAddScope()
    {
        // Change mode.
        mode = ScopeMode.IDLE;

        scopeRepository.addItem(currentScope);
        MissionElementDao dao = new MissionElementDao(GoldilocksApplication.getAppContext());
        // Only PolygonZone scopes get a DB row; the id returned by the insert replaces the scope's id
        // after it is already in the repository.
        if(currentScope instanceof PolygonZone) {
            currentScope.setId(dao.insertElements(scopeRepository.getId(), (PolygonZone) currentScope));
        }

        // Set the current scope and all others not editable.
        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(true);
            s.setSelected(false);
        }

        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(currentScope, ScopeEventType.ADD_SCOPE_DONE));

        switch (currentScope.getType()) {
            case COVER_ZONE:
                UsageTracker.logEvent(UsageTracker.TrackedEvent.SCOPE_CREATION_AREA_DRAW);
                break;
            case NO_FLY_ZONE:
                UsageTracker.logEvent(UsageTracker.TrackedEvent.SCOPE_CREATION_NO_FLY_ZONE_DRAW);
                break;
        }

        // Cleared only after the event is posted, so subscribers get the scope through the event.
        currentScope = null;
    }

    private void discardAddScope()
    {
        // Change mode.
        mode = ScopeMode.IDLE;

        // Set the current scope and all others not editable.
        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(true);
            s.setSelected(false);
        }

        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(currentScope, ScopeEventType.ADD_SCOPE_DISCARDED));

        currentScope = null;
    }

    private void confirmEditScope(Context context)
    {
        // Change mode.
        mode = ScopeMode.IDLE;

        // Update the scope in the DB.
        MissionElementDao dao = new MissionElementDao(GoldilocksApplication.getAppContext());
        // Only PolygonZone scopes are written back to the DB.
        if(currentScope instanceof PolygonZone) {
            dao.updateElement((PolygonZone)currentScope);
        }

        int nbFlyPages = 0;
        // Every flight page connected to the edited scope has its path rebuilt, since it was built
        // from the old shape. The count becomes the number of deferred actions to wait for.
        for (Flight flight : scopeRepository.getPages()) {

            // If the flight is associated with the scope.
            if(flight.findConnectionFrom(currentScope) != null) {
                // Rebuild the Flight page.
                DownloadExecutor.buildFlightPath(FlightManagerProvider.getInstance().getFlightManager(), flight, true);
                nbFlyPages++;
            }
        }


        // Set the current scope and all others not editable.
        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(true);
            s.setSelected(false);
        }

        scopeRepository.invalidateSummary();
        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(currentScope, ScopeEventType.EDIT_SCOPE_DONE));

        // The counter's callback reads navigationScope when it fires, so it is kept past the reset below.
        // With zero rebuilt pages the total is 0.
        navigationScope = currentScope;
        deferredActions.setTotal(nbFlyPages);

        currentScope = null;
    }

    // --------------------------------------------------
    // Scope import
    // --------------------------------------------------

    int importNoFlyZones(List<KmlPolygon> kmlPolygons, SelectionCallback callback){
        // -1 means no error; otherwise a string resource id. Only the last error seen is kept, and
        // zones that pass are saved even when others in the same list fail.
        int returnErrorCode = -1;
        for (KmlPolygon polygon : kmlPolygons) {
            NoFlyZone noFlyZone = new NoFlyZone(polygon);
            if(validateNoFlyZone(noFlyZone, true) == ValidationResult.OK) {
                if( !noFlyZone.isSelfIntersecting()) {
                    attachMetadataAndSave(noFlyZone);
                    // Announce progress
                    callback.onSelectionChanged(kmlPolygons.indexOf(polygon), kmlPolygons.size(), noFlyZone.getType().getDisplayStringResId());
                } else {
                    //Not enough vertices or other
                    returnErrorCode = R.string.dialog_import_error_illegal;
                }
            } else {
                // A limit failure here is reported with a different message than an illegal
                // polygon.
                returnErrorCode = R.string.dialog_import_no_fly_zone_error_msg;
            }
        }
        // Posted once after the loop, with no scope, even when the list is empty or every polygon
        // was rejected.
        EventBusHelper.post(new ScopeEvent(null, ScopeEventType.SCOPE_IMPORT_DONE));

        return returnErrorCode;
    }

    int importCoverZones(List<KmlPolygon> kmlPolygons, SelectionCallback callback){
        int returnErrorCode = -1;

        for (KmlPolygon polygon : kmlPolygons) {
            CoverZone coverZone = new CoverZone(polygon);
            if (validateCoverZone(coverZone) == ValidationResult.OK) {
                if( !coverZone.isSelfIntersecting()) {
                    attachMetadataAndSave(coverZone);
                    // Announce progress
                    callback.onSelectionChanged(kmlPolygons.indexOf(polygon), kmlPolygons.size(), coverZone.getType().getDisplayStringResId());
                } else {
                    //Not enough vertices or other
                    returnErrorCode = R.string.dialog_import_error_illegal;
                }
            } else {
                returnErrorCode = R.string.dialog_import_area_error_msg;
            }
        }

        // Posted once after the loop, with no scope, even when nothing was imported.
        EventBusHelper.post(new ScopeEvent(null, ScopeEventType.SCOPE_IMPORT_DONE));

        return returnErrorCode;
    }

    /**
     * The name is generated before addItem, and the DB id is assigned only for PolygonZone instances.
     */
    private void attachMetadataAndSave(Zone zone){
        zone.setName(scopeRepository.generateItemName(GoldilocksApplication.getAppContext(),zone));
        scopeRepository.addItem(zone);
        MissionElementDao dao = new MissionElementDao(GoldilocksApplication.getAppContext());
        if(zone instanceof PolygonZone)
            zone.setId(dao.insertElements(scopeRepository.getId(), (PolygonZone)zone));
    }

    private void discardEditScope()
    {
        // Change mode.
        mode = ScopeMode.IDLE;

        // Replace the scope by the version saved in editBackupScope
        scopeRepository.replaceItem(currentScope, editBackupScope);

        List<Zone> scopes = scopeRepository.getItems();
        for(Zone s : scopes) {
            s.setEditable(false);
            s.setShared(true);
            s.setSelected(false);
        }

        // Notify the UI.
        EventBusHelper.post(new ScopeEvent(editBackupScope, ScopeEventType.EDIT_SCOPE_DISCARDED));

        currentScope = null;
    }

    // --------------------------------------------------
    // Scope validation
    // --------------------------------------------------

    private ValidationResult validateCoverZone( CoverZone scope)
    {
        // Total number of vertices must not exceed {@link VALIDATION_MAX_NUMBER_VERTICES_AREA}
        if (scope.pointCount() > VALIDATION_MAX_NUMBER_VERTICES_AREA) {
            return ValidationResult.AREA_ERROR_NUMBER_VERTICES;
        }
        else {
            return ValidationResult.OK;
        }
    }

    private ValidationResult validateNoFlyZone(NoFlyZone scope, boolean adding)
    {
        List<NoFlyZone> allZones = scopeRepository.getGroups();

        if(adding) {
            // Total number of no-fly zones must be below {@link VALIDATION_MAX_NUMBER_NFZ}
            if (allZones.size() >= VALIDATION_MAX_NUMBER_NFZ) {
                return ValidationResult.NO_FLY_ERROR_NUMBER_ZONES;
            }

            // Total sum of vertices must not exceed {@link VALIDATION_MAX_NUMBER_VERTICES_NFZ}
            if (!fitsVertexLimit(allZones, scope.pointCount())) {
                return ValidationResult.NO_FLY_ERROR_NUMBER_VERTICES;
            }
        } else {
            // Total sum of vertices must not exceed {@link VALIDATION_MAX_NUMBER_VERTICES_NFZ}
            if (!fitsVertexLimit(allZones, 0)) {
                return ValidationResult.NO_FLY_ERROR_NUMBER_VERTICES;
            }
        }

        return ValidationResult.OK;
    }

    private boolean fitsVertexLimit(List<NoFlyZone> allZones, int additionalPoints) {
        int totalPoints = 0;
        for (NoFlyZone zone : allZones) {
            totalPoints += zone.pointCount();
        }

        // The limit is a sum over all no-fly zones, for example 200 existing points plus 56 new
        // gives 256 and passes, plus 57 gives 257 and fails.
        return (totalPoints + additionalPoints) <= VALIDATION_MAX_NUMBER_VERTICES_NFZ;
    }

    // --------------------------------------------------
    // Event classes.
    // --------------------------------------------------

    /**
     * Event class broadcast by the Scope Manager.
     */
    public static class ScopeEvent
    {
        public Zone scope;
        public ScopeEventType type;

        ScopeEvent(Zone scope, ScopeEventType type)
        {
            // Import events have no scope, so the log line ends with an empty label.
            String scopeInfo = "";
            if(scope != null)
                scopeInfo = scope.getName() + " - id " + scope.getId();
            LogManager.getInstance().log("ScopeManager", LogManager.LogCategory.NONE, "Creating event " + type.name() + " for " + scopeInfo);
            this.scope = scope;
            this.type = type;
        }
    }

    // --------------------------------------------------
    // Parcelable
    // --------------------------------------------------

    private ScopeManager(Parcel in)
    {
        deferredActions = new CompletionCounter();
        init();

        // Read order must match writeToParcel: mode id, then current scope, then backup. init()
        // runs first, so the repository comes from the provider and the deferred-action counter
        // starts fresh rather than being restored.
        mode = ScopeMode.fromId(in.readInt());
        currentScope = in.readParcelable(Zone.class.getClassLoader());
        editBackupScope = in.readParcelable(Zone.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order is mirrored by the Parcel constructor; adding or reordering fields must
        // change both.
        dest.writeInt(mode.id);
        dest.writeParcelable(currentScope, flags);
        dest.writeParcelable(editBackupScope, flags);
    }

    public static final Creator<ScopeManager> CREATOR = new Creator<ScopeManager>()
    {
        @Override
        public ScopeManager createFromParcel(Parcel in)
        {
            return new ScopeManager(in);
        }


        @Override
        public ScopeManager[] newArray(int size)
        {
            return new ScopeManager[size];
        }
    };
}
