/*
 * Drives the edit menu used to place a landing strip or takeoff on a flight plan, showing position
 * accuracy and upload controls. The constructor wires the views and click handlers. openEditMenu
 * reveals the menu, starts GPS updates and enters LANDING_STRIP; closeEditMenu sets NONE, hides
 * the menu and stops GPS. The current drawingMode is the shared state: enterDrawingMode and
 * closeEditMenu change it, notifyListener sends it with every event, and syncWithFlightPlan plus
 * updateLayoutForMode redraw the switch, heading warning and panels from it and from the Flight.
 * Tablet accuracy arrives through the GpsListener callbacks, while the caller pushes in UAV
 * accuracy.
 */
package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.DIALOG;
import static com.dalvetia.goldilocks.logging.LogManager.LogCategory.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.logging.UsageTracker.TrackedEvent;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.GpsLocationProvider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.EnumSet;

public class DrawingModesController implements GpsLocationProvider.GpsListener {
    /**
     * Supplies tablet locations to this controller. Fast updates are requested once in the
     * constructor, updates start when the menu opens, and they stop when it closes.
     */
    private GpsLocationProvider mapController;

    //layout
    private final View contentView;
    private final LinearLayout editMenuLayout;
    private final LinearLayout detailsLayout;
    private final LinearLayout uploadLayout;
    private final TextView bestAccuracyText;
    private final ImageButton centerButton;
    private final FloatingActionButton editMenuFab;
    private final ImageButton closeButton;
    private final LinearLayout tabletPositionLayout;
    private final ImageView tabletPositionImage;
    private final TextView tabletPositionText;
    private final LinearLayout uavPositionLayout;
    private final ImageView uavPositionImage;
    private final TextView uavPositionText;
    private final TextView uavAccuracyText;
    private final TextView uavAccuracyWarning;
    private final TextView tabletAccuracyText;
    private final TextView tabletAccuracyWarning;
    private final TextView disabledLocationWarning;
    private final TextView outdatedLocationWarning;
    private final Switch linkedToWindSwitch;
    private final TextView headingWarning;
    private final Button uploadButton;
    private final RadioGroup editTypeGroup;
    private final TextView titleText;

    /**
     * One listener is shared by the landing and takeoff radio buttons and maps whichever button is
     * checked to a DrawingMode.
     */
    private DrawingModeListener typeChangeListener = new DrawingModeListener();
    /**
     * While true, checks on the type buttons are ignored. It starts true so nothing is reported
     * before the menu first opens, and openEditMenu raises it around its own programmatic check.
     */
    private boolean suppressTypeChange = true;

    /**
     * Altitude unit read once at construction, used to convert accuracy values from metres and to
     * label them.
     */
    private UnitSettings.AltitudeUnit unitConverter;

    /**
     * Mode sent with every event; NONE means the edit menu is closed.
     */
    private DrawingMode drawingMode = DrawingMode.NONE;

    private Flight flightPlan;
    private EventListener eventListener;

    /**
     * Compact layouts use the title close button, hide the type tabs and can show the upload row.
     * Other layouts use the type-row close button and never show the upload row.
     */
    private boolean isCompact;

    /**
     * The passed contentView is added, hidden, to the details panel, and updateLayoutForMode later
     * shows it only when a landing strip exists. The GPS provider is created here but is not
     * started until openEditMenu.
     */
    public DrawingModesController(Flight flightPlan, View layout, View contentView, boolean isCompact) {
        this.contentView = contentView;
        this.flightPlan = flightPlan;
        this.isCompact = isCompact;

        CoordinatorLayout editMenuZone = layout.findViewById(R.id.edit_menu_zone);
        // Registering a click listener makes the zone clickable, so taps on empty menu space are
        // consumed instead of reaching views underneath; the handler itself does nothing.
        editMenuZone.setOnClickListener(DrawingModesController::onMenuZoneClicked);

        editMenuLayout = editMenuZone.findViewById(R.id.edit_menu_layout);
        detailsLayout = editMenuZone.findViewById(R.id.details_layout);
        uploadLayout = editMenuZone.findViewById(R.id.upload_layout);
        bestAccuracyText = editMenuZone.findViewById(R.id.best_landing_accuracy_text_view);

        editTypeGroup = editMenuZone.findViewById(R.id.edit_type_button_group);
        RadioButton landingButton = editMenuZone.findViewById(R.id.landing_type_button);
        RadioButton takeoffButton = editMenuZone.findViewById(R.id.takeoff_type_button);
        landingButton.setOnCheckedChangeListener(typeChangeListener);
        takeoffButton.setOnCheckedChangeListener(typeChangeListener);

        editMenuFab = editMenuZone.findViewById(R.id.edit_menu_fab);
        editMenuFab.setOnClickListener(this::onFabClicked);

        titleText = editMenuZone.findViewById(R.id.title_text_view);

        centerButton = editMenuZone.findViewById(R.id.btn_center);

        // Picks the close button by layout. Non-compact keeps the type-row close and hides the
        // title close and the upload row. Compact keeps the title close and hides the type tabs.
        if(!isCompact) {
            uploadLayout.setVisibility(View.GONE);
            closeButton = editMenuZone.findViewById(R.id.btn_edit_type_close);
            editMenuZone.findViewById(R.id.btn_edit_title_close).setVisibility(View.GONE);
        } else {
            closeButton = editMenuZone.findViewById(R.id.btn_edit_title_close);
            editMenuZone.findViewById(R.id.type_tab_layout).setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(this::onCloseClicked);

        tabletPositionLayout = editMenuZone.findViewById(R.id.layout_btn_tablet_position);
        tabletPositionLayout.setOnClickListener(this::onTabletPositionClicked);
        tabletPositionImage = editMenuZone.findViewById(R.id.layout_btn_tablet_position_image);
        tabletPositionText = editMenuZone.findViewById(R.id.layout_btn_tablet_position_text);

        uavPositionLayout = editMenuZone.findViewById(R.id.layout_btn_uav_position);
        uavPositionLayout.setOnClickListener(this::onUavPositionClicked);
        uavPositionImage = editMenuZone.findViewById(R.id.layout_btn_uav_position_image);
        uavPositionText = editMenuZone.findViewById(R.id.layout_btn_uav_position_text);

        uavAccuracyText = editMenuZone.findViewById(R.id.uav_position_accuracy);
        uavAccuracyWarning = editMenuZone.findViewById(R.id.uav_position_accuracy_warning);

        tabletAccuracyText = editMenuZone.findViewById(R.id.tablet_position_accuracy);
        tabletAccuracyWarning = editMenuZone.findViewById(R.id.tablet_position_accuracy_warning);

        disabledLocationWarning = editMenuZone.findViewById(R.id.disabled_location_warning);

        outdatedLocationWarning = editMenuZone.findViewById(R.id.outdated_location_warning);

        String outdatedLoc = detailsLayout.getContext().getString(R.string.outdated_location);
        String waitForLoc = detailsLayout.getContext().getString(R.string.please_wait);
        // The outdated-location warning text is the two strings joined by a single space.
        outdatedLocationWarning.setText(outdatedLoc + " " + waitForLoc);

        linkedToWindSwitch = editMenuZone.findViewById(R.id.switch_linked_to_wind);
        linkedToWindSwitch.setOnCheckedChangeListener(this::onLinkedToWindChanged);

        headingWarning = editMenuZone.findViewById(R.id.heading_warning);

        uploadButton = editMenuZone.findViewById(R.id.btn_upload);
        uploadButton.setOnClickListener(this::onUploadClicked);
        // Sets the initial white icon tint on the upload button before the menu is ever shown.
        setUploadEnabled(true);

        this.contentView.setVisibility(View.GONE);
        // The content view lives inside detailsLayout, so hiding detailsLayout also hides it
        // whatever its own visibility is.
        detailsLayout.addView(this.contentView);

        mapController = new GpsLocationProvider((GoldilocksApplication) detailsLayout.getContext().getApplicationContext());
        mapController.useFastUpdates();

        unitConverter = UnitSettings.getAltitudeUnit(detailsLayout.getContext());
    }

    /**
     * Events passed to EventListener together with the drawingMode current at the moment of the
     * call.
     */
    public enum DrawingModeEvent {
        ENTER_DRAWING_MODE,
        LEAVE_DRAWING_MODE,
        UPLOAD_CLICKED,
        UAV_POSITION,
        TABLET_POSITION,
        LINKED_TO_WIND,
        NOT_LINKED_TO_WIND
    }

    public interface EventListener {
        void onEvent(DrawingModeEvent event, DrawingMode dm);
    }

    private void onFabClicked(View ignored) {
        onOpenMenuClicked();
    }

    private void onCloseClicked(View ignored) {
        onCloseMenuClicked();
    }

    private void onTabletPositionClicked(View ignored) {
        onTabletPositionSelected();
    }

    private void onUavPositionClicked(View ignored) {
        onUavPositionSelected();
    }

    private void onLinkedToWindChanged(CompoundButton ignored, boolean isChecked) {
        onLinkedToWindToggled(isChecked);
    }

    private void onUploadClicked(View ignored) {
        onUploadRequested();
    }

    /**
     * Enabled state and icon tint change together: white when enabled, grey_75 when disabled. The
     * icon is re-tinted on every call.
     */
    public void setUploadEnabled(boolean enabled) {
        if (uploadButton != null) {
            uploadButton.setEnabled(enabled);
            int tint = enabled ? R.color.white : R.color.grey_75;
            Drawable uploadIcon = GeoUtils.tintDrawable(detailsLayout.getContext(), R.drawable.ic_action_upload_white_24px, ContextCompat.getColor(detailsLayout.getContext(), tint));
            uploadButton.setCompoundDrawablesWithIntrinsicBounds(uploadIcon, null, null, null);
        }
    }

    public void setUavPositionEnabled(boolean enabled) {
        if (uavPositionLayout != null) {
            uavPositionLayout.setEnabled(enabled);
            int tint = enabled ? R.color.white : R.color.grey_75;

            final int tintColor = ContextCompat.getColor(detailsLayout.getContext(), tint);
            uavPositionText.setTextColor(tintColor);
            Drawable locationIcon = GeoUtils.tintDrawable(detailsLayout.getContext(), R.drawable.ic_uav, tintColor);
            uavPositionImage.setImageDrawable(locationIcon);
        }
    }

    /**
     * The text is refreshed only when visible, and the UAV button is enabled only if visible and
     * the accuracy is under 20 metres. Example: (5, true) shows the text, enables the button and
     * hides the warning. (25, true) shows the text and the warning and disables the button. (any,
     * false) hides both and disables the button, so the (0, false) call in openEditMenu starts the
     * row disabled.
     */
    public void setUavAccuracy(float accuracyInMeters, boolean visible) {
        if (visible) {
            Context context = detailsLayout.getContext();
            // valueFromMeters converts into the user's altitude unit, and resourceAbbrID supplies
            // that unit's abbreviation for the accuracy format string.
            final String content = context.getString(R.string.accuracy, unitConverter.valueFromMeters(accuracyInMeters), context.getString(unitConverter.resourceAbbrID));
            uavAccuracyText.setText(content);
            uavAccuracyText.setVisibility(View.VISIBLE);
        }

        if (visible && accuracyInMeters < 20.0f) {
            setUavPositionEnabled(true);
            uavAccuracyWarning.setVisibility(View.GONE);
        } else {
            setUavPositionEnabled(false);
            uavAccuracyText.setVisibility(visible ? View.VISIBLE : View.GONE);
            uavAccuracyWarning.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The message depends on drawingMode. In any other mode the text stays as last set, but the
     * warning still becomes visible.
     */
    public void setHeadingWarningVisible(boolean showWarning) {
        if (showWarning) {
            switch (drawingMode) {
                case TAKEOFF:
                    headingWarning.setText(R.string.takeoff_heading_issue);
                    break;
                case LANDING_STRIP:
                    headingWarning.setText(R.string.landing_heading_issue);
                    break;
            }
            headingWarning.setVisibility(View.VISIBLE);
        } else {
            headingWarning.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // A null location is treated as location being disabled; otherwise only its accuracy is
        // used.
        if(location==null) {
            showDisabledLocation();
        } else {
            updateTabletAccuracy(location.getAccuracy());
        }
    }

    @Override
    public void onGpsLost() {
        showOutdatedLocation();
    }

    public DrawingMode getDrawingMode() {
        return drawingMode;
    }

    /**
     * Order matters. GPS starts first and the UAV row is reset to disabled. suppressTypeChange is
     * raised around the check so the radio listener does not also call onDrawingToolSelected.
     * enterDrawingMode then sends a single ENTER_DRAWING_MODE for LANDING_STRIP.
     */
    public void openEditMenu() {
        revealEditMenu();
        mapController.start(this);

        setUavAccuracy(0.0f, false);
        suppressTypeChange = true;
        editTypeGroup.check(R.id.landing_type_button);
        suppressTypeChange = false;

        enterDrawingMode(DrawingMode.LANDING_STRIP);
    }

    public void closeEditMenu() {
        // The mode is set to NONE first, so the listener receives LEAVE_DRAWING_MODE with NONE.
        // syncWithFlightPlan then reaches the NONE branch of updateLayoutForMode, which animates
        // the menu away.
        drawingMode = DrawingMode.NONE;

        notifyListener(DrawingModeEvent.LEAVE_DRAWING_MODE);
        syncWithFlightPlan();
        mapController.stop();
    }

    /**
     * Only TAKEOFF and LANDING_STRIP read the flight plan. The heading warning is recomputed only
     * when the element is not linked to wind, by testing whether its heading is near the wind
     * direction. setChecked fires the switch listener whenever the state changes, so syncing can
     * itself emit LINKED_TO_WIND or NOT_LINKED_TO_WIND and, when checked, hide the warning. The
     * layout is refreshed last in every mode.
     */
    public void syncWithFlightPlan() {
        switch (drawingMode) {
            case TAKEOFF:
                if (flightPlan.hasTakeoff()) {
                    // For takeoff the switch mirrors isEnabled; for landing, below, it mirrors
                    // isFixedHeading.
                    linkedToWindSwitch.setChecked(flightPlan.getTakeoff().isEnabled());
                    if(!flightPlan.getTakeoff().isEnabled())
                        setHeadingWarningVisible(!flightPlan.getTakeoff().isNear(flightPlan.getWindDirection()));
                }
                break;
            case LANDING_STRIP:
                if (flightPlan.hasLanding()) {
                    linkedToWindSwitch.setChecked(flightPlan.getLanding().isFixedHeading());
                    if(!flightPlan.getLanding().isFixedHeading())
                        setHeadingWarningVisible(!flightPlan.getLanding().isNearHeading(flightPlan.getWindDirection()));
                }
                break;
        }
        updateLayoutForMode();
    }

    public void setListener(EventListener listener) {
        eventListener = listener;
    }

    public Location getCurrentLocation() {
        return mapController.getLastLocation();
    }

    /**
     * Applies the same tinting scheme as the UAV button to the tablet-position row and its
     * location icon.
     */
    private void setTabletPositionEnabled(boolean enabled) {
        if (tabletPositionLayout != null) {
            tabletPositionLayout.setEnabled(enabled);
            int tint = enabled ? R.color.white : R.color.grey_75;
            final int tintColor = ContextCompat.getColor(detailsLayout.getContext(), tint);
            tabletPositionText.setTextColor(tintColor);
            Drawable locationIcon = GeoUtils.tintDrawable(detailsLayout.getContext(), R.drawable.ic_location_white, tintColor);
            tabletPositionImage.setImageDrawable(locationIcon);
        }
    }

    /**
     * On GPS loss only the outdated warning stays visible, and the tablet button stays disabled
     * until a new location reaches updateTabletAccuracy.
     */
    private void showOutdatedLocation() {
        setTabletPositionEnabled(false);

        if(outdatedLocationWarning != null)
            outdatedLocationWarning.setVisibility(View.VISIBLE);
        if(tabletAccuracyText != null)
            tabletAccuracyText.setVisibility(View.GONE);
        if(tabletAccuracyWarning != null)
            tabletAccuracyWarning.setVisibility(View.GONE);
        if(disabledLocationWarning != null)
            disabledLocationWarning.setVisibility(View.GONE);
    }

    /**
     * Counterpart of showOutdatedLocation for a null location: of the location messages, only the
     * disabled warning is shown.
     */
    private void showDisabledLocation() {
        setTabletPositionEnabled(false);

        if(disabledLocationWarning != null)
            disabledLocationWarning.setVisibility(View.VISIBLE);
        if(tabletAccuracyText != null)
            tabletAccuracyText.setVisibility(View.GONE);
        if(tabletAccuracyWarning != null)
            tabletAccuracyWarning.setVisibility(View.GONE);
        if(outdatedLocationWarning != null)
            outdatedLocationWarning.setVisibility(View.GONE);
    }

    /**
     * Clears both location warnings, then shows the accuracy and enables the tablet button only
     * under 20 metres. Example: 12.5 enables the button and hides the accuracy warning; 20.0
     * disables it and shows the warning, because the test is strictly less-than. A NaN accuracy
     * also fails the test and shows the warning.
     */
    private void updateTabletAccuracy(float accuracyInMeters) {
        if(disabledLocationWarning != null)
            disabledLocationWarning.setVisibility(View.GONE);

        if(outdatedLocationWarning != null)
            outdatedLocationWarning.setVisibility(View.GONE);

        Context context = detailsLayout.getContext();
        final String content = context.getString(R.string.accuracy, unitConverter.valueFromMeters(accuracyInMeters), context.getString(unitConverter.resourceAbbrID));
        tabletAccuracyText.setText(content);
        tabletAccuracyText.setVisibility(View.VISIBLE);

        setTabletPositionEnabled(accuracyInMeters < 20.0f);
        tabletAccuracyWarning.setVisibility(!(accuracyInMeters < 20.0f) ? View.VISIBLE : View.GONE);
    }

    private void onCloseMenuClicked() {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked on CloseEditMenu button");
        closeEditMenu();
    }

    private void onOpenMenuClicked() {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked on FloatingEditMenu button to open the menu");
        openEditMenu();
    }

    /**
     * LEAVE_DRAWING_MODE is sent before drawingMode changes, so it carries the old mode;
     * enterDrawingMode then sends ENTER_DRAWING_MODE with the new one.
     */
    private void onDrawingToolSelected(DrawingMode dm) {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked the DrawingToolbar on " + dm.name());
        notifyListener(DrawingModeEvent.LEAVE_DRAWING_MODE);
        enterDrawingMode(dm);
    }

    private void onUavPositionSelected() {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked UavPosition button");
        notifyListener(DrawingModeEvent.UAV_POSITION);
    }

    private void onTabletPositionSelected() {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked TabletPosition button");
        notifyListener(DrawingModeEvent.TABLET_POSITION);
    }

    /**
     * Turning the switch on hides the heading warning at once. Turning it off leaves the warning
     * unchanged until the next syncWithFlightPlan.
     */
    private void onLinkedToWindToggled(boolean value) {
        LogManager.getInstance().log("DrawingModesController", UI, "User clicked LinkedToWind switch with value: " + value);
        if (value) {
            headingWarning.setVisibility(View.GONE);
            notifyListener(DrawingModeEvent.LINKED_TO_WIND);
        } else {
            notifyListener(DrawingModeEvent.NOT_LINKED_TO_WIND);
        }
    }

    /**
     * A position is taken only for an existing landing strip in LANDING_STRIP mode; otherwise the
     * geofence check is skipped and the upload goes ahead directly. With a position and an enabled
     * camera area, a point outside the area asks for confirmation, and only OK uploads.
     */
    private void onUploadRequested() {
        final Context context = uploadButton.getContext();
        String locationName = "";
        GeoPosition position = null;
        if (getDrawingMode() == DrawingMode.LANDING_STRIP && flightPlan.hasLanding()) {
            LogManager.getInstance().log("DrawingModesController", UI, "User clicked upload button for landingstrip");

            position = flightPlan.getLanding().getCenter();
            locationName = context.getString(R.string.landing_strip);
        } else {
            LogManager.getInstance().log("DrawingModesController", UI, "User clicked upload button");
        }

        if (position != null && flightPlan.getCameraConfig().isAreaEnabled()) {
            if (!flightPlan.getCameraConfig().containsPoint(position)) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.geofence_upload_conflict_title, locationName));
                LogManager.getInstance().logCategories("DrawingModesController", EnumSet.of(UI, DIALOG), "'The element is outside the geofence border.'");
                builder.setMessage(R.string.do_you_want_to_continue_msg);
                builder.setPositiveButton(R.string.ok, this::onConflictOkClicked);
                builder.setNegativeButton(R.string.cancel, DrawingModesController::onConflictCancelClicked);
                builder.create().show();
            } else {
                doUpload();
            }
        } else {
            doUpload();
        }
    }

    /**
     * Does nothing: the dialog dismisses itself on a button press, so cancelling simply skips the
     * upload.
     */
    private static void onConflictCancelClicked(DialogInterface i, int id) {
    }

    private void onConflictOkClicked(DialogInterface i, int id) {
        LogManager.getInstance().logCategories("DrawingModesController", EnumSet.of(UI, DIALOG), "OK has been clicked");
        doUpload();
    }

    /**
     * The button is disabled, and a callback posted 1000 ms later re-enables it, so repeated taps
     * within a second do not send UPLOAD_CLICKED twice. Usage tracking records the landing
     * altitude source and the wind link only when a landing exists; a source outside the three
     * listed cases logs no source event.
     */
    private void doUpload() {
        setUploadEnabled(false);
        uploadButton.postDelayed(this::reEnableUpload, 1000L);

        notifyListener(DrawingModeEvent.UPLOAD_CLICKED);

        if (flightPlan.hasLanding()) {
            switch (flightPlan.getLanding().getAltitudeSource()) {
                case UAV_VALUE:
                    UsageTracker.logEvent(TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_UAV);
                    break;
                case DEM_VALUE:
                    UsageTracker.logEvent(TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_DEM);
                    break;
                case MANUAL_VALUE:
                    UsageTracker.logEvent(TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_MANUAL);
                    break;
            }

            if (flightPlan.getLanding().isFixedHeading()) {
                UsageTracker.logEvent(TrackedEvent.FLIGHT_INFO_LANDING_LINKED_TO_WIND);
            } else {
                UsageTracker.logEvent(TrackedEvent.FLIGHT_INFO_LANDING_NOT_LINKED_TO_WIND);
            }
        }
    }

    private void reEnableUpload() {
        setUploadEnabled(true);
    }

    /**
     * End state after the hide animation: menu gone, FAB shown again, and close-button rotation
     * reset to 0 ready for the next reveal.
     */
    private void hideEditMenu() {
        editMenuLayout.setVisibility(View.GONE);
        editMenuFab.show();
        closeButton.setRotation(0);
    }

    private void enterDrawingMode(DrawingMode dm) {
        drawingMode = dm;
        notifyListener(DrawingModeEvent.ENTER_DRAWING_MODE);
        syncWithFlightPlan();
    }

    /**
     * Does nothing when no listener is set; otherwise passes the current drawingMode along with
     * the event.
     */
    private void notifyListener(DrawingModeEvent event) {
        if (eventListener != null) {
            eventListener.onEvent(event, drawingMode);
        }
    }

    /**
     * TAKEOFF hides the details and keeps the centre button. LANDING_STRIP shows the details panel
     * only when the flight has a landing, with the upload row in compact layouts and the
     * best-accuracy text otherwise. NONE collapses the menu and clears the type selection. Other
     * modes change nothing here.
     */
    private void updateLayoutForMode() {
        switch (drawingMode) {
            case TAKEOFF:
                contentView.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.GONE);
                centerButton.setVisibility(View.VISIBLE);
                bestAccuracyText.setVisibility(View.GONE);
                break;
            case LANDING_STRIP:
                titleText.setSelected(true);
                if (flightPlan.hasLanding()) {

                    contentView.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    centerButton.setVisibility(View.VISIBLE);

                    if(isCompact) {
                        uploadLayout.setVisibility(View.VISIBLE);
                        bestAccuracyText.setVisibility(View.GONE);
                    } else
                        bestAccuracyText.setVisibility(View.VISIBLE);
                } else {
                    contentView.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.GONE);
                    centerButton.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.GONE);
                }
                break;
            case NONE:
                hideEditMenuAnimated();
                // clearCheck only unchecks, which the radio listener ignores, so no mode change is
                // reported.
                editTypeGroup.clearCheck();
                titleText.setSelected(false);
                contentView.setVisibility(View.GONE);
                break;
        }
    }

    private static void onMenuZoneClicked(View ignored) {
    }

    /**
     * The circle is centred on the layout's right edge at the FAB's vertical midpoint and grows to
     * the larger side. Example: a 300x200 layout gives centre x 300 and radius 300.
     */
    private void revealEditMenu() {
        int circularRevealCenterX = editMenuLayout.getWidth();
        int circularRevealCenterY = (editMenuFab.getTop() + editMenuFab.getBottom()) / 2;
        int radius = Math.max(editMenuLayout.getWidth(), editMenuLayout.getHeight());

        // Width is 0 before the first layout pass, so the layout is measured to get its natural
        // size for the centre and radius.
        if (editMenuLayout.getWidth() == 0) {
            //Initialization
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            editMenuLayout.measure(widthMeasureSpec, heightMeasureSpec);
            circularRevealCenterX = editMenuLayout.getMeasuredWidth();
            radius = Math.max(editMenuLayout.getMeasuredWidth(), editMenuLayout.getMeasuredHeight());
        }

        // Circular reveal needs API 21; older devices just make the menu visible.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // The radius grows from 0 over 300 ms. The view is made visible just before start so
            // the reveal can be seen.
            Animator anim = ViewAnimationUtils.createCircularReveal(editMenuLayout, circularRevealCenterX, circularRevealCenterY, 0, radius);
            anim.setDuration(300);
            editMenuLayout.setVisibility(View.VISIBLE);
            anim.start();
        } else
            editMenuLayout.setVisibility(View.VISIBLE);

        // The close button starts turned 135 degrees and spins back to 0 over 250 ms.
        closeButton.setRotation(135);
        closeButton.animate()
                .rotationBy(-135)
                .setDuration(250)
                .start();

        editMenuFab.hide();
    }

    /**
     * Collapses the menu in a circle centred on the FAB, shrinking from the layout width to 0, and
     * calls hideEditMenu when the animation ends.
     */
    private void hideEditMenuAnimated() {

        int circularRevealCenterX = (editMenuFab.getLeft() + editMenuFab.getRight()) / 2;
        int circularRevealCenterY = (editMenuFab.getTop() + editMenuFab.getBottom()) / 2;
        int radius = editMenuLayout.getWidth();

        if (android.os.Build.VERSION.SDK_INT >= 21) {

            // createCircularReveal needs an attached view; without a window token this branch does
            // nothing on API 21 and above.
            if(editMenuLayout.getWindowToken()!=null)
            {
                Animator anim = ViewAnimationUtils.createCircularReveal(editMenuLayout, circularRevealCenterX, circularRevealCenterY, radius, 0);
                anim.setDuration(250);
                anim.setInterpolator(new androidx.interpolator.view.animation.LinearOutSlowInInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        hideEditMenu();
                    }
                });

                // Turns the close button by 135 degrees while the menu shrinks; hideEditMenu
                // resets it to 0 afterwards.
                closeButton.animate()
                        .rotationBy(135)
                        .setDuration(200)
                        .start();
                anim.start();
            }
        } else
            hideEditMenu();
    }

    /**
     * Reacts only when a button becomes checked while suppressTypeChange is false, so unchecks and
     * the programmatic check in openEditMenu produce no event.
     */
    private class DrawingModeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked && !suppressTypeChange) {
                if (button.getId() == R.id.takeoff_type_button)
                    onDrawingToolSelected(DrawingMode.TAKEOFF);
                else if (button.getId() == R.id.landing_type_button)
                    onDrawingToolSelected(DrawingMode.LANDING_STRIP);
            }
        }
    }

    /**
     * Modes reported to listeners; the layout logic in this controller distinguishes only NONE,
     * LANDING_STRIP and TAKEOFF.
     */
    public enum DrawingMode {
        NONE,
        RACETRACK,
        LANDING_STRIP,
        TAKEOFF,
        POLYGON
    }
}
