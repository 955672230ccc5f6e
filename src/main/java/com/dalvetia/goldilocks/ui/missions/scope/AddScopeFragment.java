/*
 * Drives the add/edit screen for the scope currently held by a ScopeManager passed in the
 * arguments. onCreate loads that scope and the names of the other zones, and onCreateView binds
 * the views, wires the name field and buttons, and registers for EventBus events. Name edits,
 * saves and bus events all lead into updateUi. It recomputes the Done and Discard states, the name
 * error, the info text and the progress overlay from three inputs: the scope itself, the manager's
 * validation result and the manager's deferred-action counter. Done trims the name and confirms
 * through the manager, while discarding first goes through a confirmation dialog.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.download.CompletionCounter;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddScopeFragment extends BaseFragment implements ActionListener {

    /**
     * Bundle key for the Parcelable ScopeManager: newInstance writes it and onCreate reads it
     * back.
     */
    private static final String ARG_PARAM_SCOPE_MANAGER = "AddScopeFragment.ARG_PARAM_SCOPE_MANAGER";

    public Zone scope; // Scope being created or edited
    private TextInputLayout nameLayout;
    private EditText nameEditText;
    private TextView infoText;
    private TextView warningText;
    private Button doneButton;
    private Button discardButton;
    private FlightPathBuildProgressView progressView;
    /**
     * Filled once by loadScopeState with the names of all zones except those equal to the current
     * scope's name, so editing a scope never flags its own name as taken.
     */
    private List<String> existingNames = new ArrayList<>(); // Area and NoFlyZones names that already exist
    private ScopeManager scopeManager;
    /**
     * Display string of the scope type in its original case, set in loadScopeState. onCreateView
     * shadows it with a lowercased local, but the unique-name generation there reads this field.
     */
    private String scopeTypeName;
    private ImageButton centerButton;


    /**
     * The manager travels in the arguments, so a recreated fragment gets it back in onCreate.
     */
    public static AddScopeFragment newInstance(ScopeManager scopeManager) {
        AddScopeFragment fragment = new AddScopeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM_SCOPE_MANAGER, scopeManager);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "AddScopeFragment";
        if (getArguments() != null) {
            this.scopeManager = getArguments().getParcelable(ARG_PARAM_SCOPE_MANAGER);
        }

        // Must run after the argument read because it dereferences scopeManager; it also fills
        // existingNames before any view exists.
        loadScopeState();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_add_polygon, container, false);

        // tv_title
        TextView titleTextView = root.findViewById(R.id.fragment_add_zone_tv_title);

        TextView tutoText = root.findViewById(R.id.fragment_add_zone_tuto_text);

        discardButton = root.findViewById(R.id.fragment_add_zone_button_discard);

        // button_done
        doneButton = root.findViewById(R.id.fragment_add_zone_button_done);

        // edit_text_area
        nameEditText = root.findViewById(R.id.fragment_add_area_name);
        nameEditText.setHint(getString(R.string.name) + "*");

        // help_info
        infoText = root.findViewById(R.id.fragment_add_zone_info_tv);

        // name_layout
        nameLayout = root.findViewById(R.id.fragment_add_zone_input_layout_area_name);

        progressView = root.findViewById(R.id.progress_view);

        centerButton = root.findViewById(R.id.imageButton_center_on_scope);
        warningText = root.findViewById(R.id.textView_warning);

        warningText.setVisibility(View.GONE);

        // The warning becomes visible only when the flight manager reports this scope as
        // referenced; otherwise it stays hidden by the line above.
        if(FlightManagerProvider.getInstance().getFlightManager().isReferenced(scope)) {
            warningText.setVisibility(View.VISIBLE);
        }




        // ================================================================================================
        // Action listeners
        // ================================================================================================

        nameEditText.addTextChangedListener(new TextWatcher() { // Scope name changed
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is added before the setText calls below, so the initial setText
                // already fires it and runs updateUi with every view bound. That first run sets
                // the info text and button states before the user types anything.
                updateUi();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        centerButton.setOnClickListener(new CenterOnScopeListener());

        discardButton.setOnClickListener(this::onDiscardClicked);

        doneButton.setOnClickListener(this::onDoneClicked);

        // ================================================================================================
        // Text
        // ================================================================================================

        String scopeTypeName = getString(scope.getType().getDisplayStringResId()).toLowerCase(Locale.getDefault()); // Area or No Fly Zone

        // ROUTE scopes get a fixed literal, and every other type gets the tutorial string
        // formatted with the lowercased type name.
        tutoText.setText(scope.getType() == ZoneType.ROUTE ? "Nothing yet" : getString(R.string.tuto_text_add_edit_polygon_zone, scopeTypeName));

        // An empty name marks a scope being added; a non-empty one marks an edit, whose current
        // name is placed in the field.
        if (scope.getName().isEmpty()) {
            // 'Add'
            titleTextView.setText(getString(R.string.fragment_add_zone_title, scopeTypeName));

            // Passes the field scopeTypeName, not the lowercased local, together with
            // existingNames, so the suggested name avoids the other zones' names.
            nameEditText.setText(GeoUtils.generateUniqueName(this.scopeTypeName, existingNames)); // Generate a unique area/noFlyZone name
        } else {
            // 'Edit'
            titleTextView.setText(getString(R.string.fragment_edit_zone_title, scopeTypeName));

            nameEditText.setText(scope.getName());
        }

        // Paired with unregister in onDestroyView, so event handlers, and through them updateUi,
        // run only while the views are bound.
        EventBus.getDefault().register(this);

        return root;
    }

    private void onDiscardClicked(View view) {
        confirmDiscard();
    }

    private void onDoneClicked(View view) {
        saveScope();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keep the layout from being resized or panned by the soft keyboard
        if (getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes deferred actions on each resume; the matching pause happens in onDestroyView
        // rather than in onPause.
        scopeManager.resumeDeferredActions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        scopeManager.pauseDeferredActions();
    }

    @Override
    public void onAction() { // Back button pressed
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Back pressed");

        // Don't do anything if the polygon is waiting to be processed
        if (!scopeManager.getDeferredActions().hasPending()) {
            // While the deferred-action counter has pending work, back does nothing and updateUi
            // also disables Discard, so the scope cannot be discarded mid-processing.
            confirmDiscard();
        }
    }

    // ================================================================================================
    //
    // Utilities
    //
    // ================================================================================================

    private void loadScopeState() {
        // Reads the manager's current scope, so scopeManager must already be set from the
        // arguments.
        scope = scopeManager.getCurrentScope();
        scopeTypeName = getString(scope.getType().getDisplayStringResId()); // Area or No Fly Zone

        List<Zone> scopes = FlightManagerProvider.getInstance().getFlightManager().getItems();

        // The loop variable shadows the field, so this.scope is the one being edited. For example,
        // zones "Area 1" and "Area 2" while editing "Area 1" give existingNames = ["Area 2"]; a
        // new scope with an empty name collects every non-empty name.
        for (Zone scope : scopes) {
            if (!scope.getName().equals(this.scope.getName())) {
                existingNames.add(scope.getName());
            }
        }
    }

    private void confirmDiscard() {

        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'Are you sure you want to discard this scope?'");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.discard_scope);
        builder.setMessage(R.string.dialog_message_discard_scope);
        // OK leads to onDiscardConfirmed. The Cancel handler is empty, so the dialog just closes
        // and the scope stays as it is.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onDiscardConfirmed(dialog, which));
        builder.setNegativeButton(R.string.cancel, AddScopeFragment::onCancelClicked);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {

    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "OK has been clicked");
        GeoUtils.hideKeyboard(getActivity());
        // The keyboard is hidden before the manager discards the current scope.
        scopeManager.discardCurrent();
    }

    private void saveScope() {
        GeoUtils.hideKeyboard(getActivity());

        // The trimmed name is written before confirmCurrent, so the manager sees the final name. A
        // name that duplicates another zone's is not rejected here.
        scope.setName(nameEditText.getText().toString().trim());

        scopeManager.confirmCurrent(getContext());

        // Refreshes the UI after confirming, so any pending work the manager started shows as
        // progress with the buttons disabled.
        updateUi();
    }

    private void updateUi() {
        boolean scopeOk = scope.isRenderable();

        boolean nameOk = nameEditText.getText().toString().trim().length() != 0;

        ScopeManager.ValidationResult result = scopeManager.validateCurrentScope();

        boolean validationOk = result == ScopeManager.ValidationResult.OK;


        // Done needs a renderable scope, a non-blank name and an OK validation; it is gated again
        // further down while work is pending.
        doneButton.setEnabled(scopeOk && nameOk && validationOk);

        if (nameOk) {
            // The name is compared trimmed and case-sensitive. A duplicate only shows
            // an error and does not disable Done.
            if (existingNames.contains(nameEditText.getText().toString().trim())) { // Name already exist
                nameLayout.setError(getString(R.string.warning_zone_name_already_exist));
            } else {
                nameLayout.setError(null);
            }
        } else {
            nameLayout.setError(getString(R.string.error_field_required)); // Name is empty
        }


        if (!validationOk) {
            infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));

            // Only two results have their own messages; any other non-OK result falls through to
            // the maximum-points message.
            if (result == ScopeManager.ValidationResult.AREA_ERROR_NUMBER_VERTICES) {
                infoText.setText(R.string.area_max_number_points);
            } else if (result == ScopeManager.ValidationResult.NO_FLY_ERROR_NUMBER_ZONES) {
                infoText.setText(R.string.no_fly_zone_max_number_zones);
            } else {
                infoText.setText(R.string.no_fly_zone_max_number_points);
            }

        } else if (scopeOk) {
            // Reached only when validation passed and the scope is renderable. The cast below
            // requires the scope to be a PolygonZone.
            infoText.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));

            // Update surface area
            PolygonZone polygon = (PolygonZone) scope;

            // Get the preferred units used for calculating the surface area of the polygon
            UnitSettings.SurfaceAreaUnit surfaceAreaUnit = UnitSettings.getSurfaceAreaUnit(getActivity());

            // Converts the polygon's area from square meters into the user's preferred unit and
            // appends that unit's abbreviation.
            infoText.setText(getString(R.string.surface_area_double_point) + " " +
                    getString(R.string.surface_area_value, surfaceAreaUnit.valueFromSqMeters(polygon.getArea()), getString(surfaceAreaUnit.resourceAbbrID)));
        } else {
            // Reached when validation passed but the scope is not renderable.
            infoText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_icon_checklist));

            // There are not enough vertices in the polygon
            infoText.setText(R.string.error_zone_not_enough_vertices);
        }

        CompletionCounter actions = scopeManager.getDeferredActions();
        boolean pending = actions.hasPending();

        // Show progress if asynchronous tasks are pending
        progressView.setVisibility(pending ? View.VISIBLE : View.GONE);

        // Disable buttons while we wait
        doneButton.setEnabled(doneButton.isEnabled() && !pending);
        // For example, with a valid scope and one pending action, Done and Discard are both
        // disabled and the overlay is visible. Once nothing is pending, Done falls back to the
        // validity result computed above.
        discardButton.setEnabled(!pending);

        // The counts are updated even while the overlay is hidden, so it shows current values when
        // it appears.
        progressView.setProgress(actions.getDone(), actions.getTotal());
    }

    private class CenterOnScopeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Centers on whatever scope the field holds at click time.
            scopeManager.centerOnScope(scope);
        }
    }

    // ================================================================================================
    //
    // Events
    //
    // ================================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonRef polygonRef) {
        // Compares references, so only events carrying this exact scope instance trigger a
        // refresh.
        if (polygonRef != null && polygonRef.polygon == scope) {
            updateUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightPathBuildEvent event) {
        // Only building events increment the deferred-action counter; every event, building or
        // not, refreshes the UI.
        if (event.building) {
            scopeManager.getDeferredActions().increment();
        }

        updateUi();
    }
}
