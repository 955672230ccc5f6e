/*
 * Lets the user either resume an interrupted flight from the SAF cached in the binding manager or
 * mark that flight as completed. A private FlightState decides which controls updateButtons shows:
 * returnToFlight moves to RESUME_FLIGHT_IN_PROGRESS and starts binding, and each binding state
 * observed from BindingManager is turned by handleBindingStatus into a status message and possibly
 * a new state, ending in HOTSTARTING when binding succeeds. The host activity must implement
 * ResumeFlightListener, which is told when the user confirms completion. The comm link is acquired
 * in onResume and released in onPause, so it is held only while the fragment is resumed.
 */
package com.dalvetia.goldilocks.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.binding.StationErrorCode;
import com.dalvetia.goldilocks.models.binding.BindingErrorCode;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.BaseFragment;

import java.util.EnumSet;

public class ResumeFlightFragment extends BaseFragment {
    private ResumeFlightListener listener;
    private ProgressBar progressBar;
    private Button returnToFlightButton;
    private Button cancelReturnButton;
    private Button markCompletedButton;
    private TextView statusText;
    private TextView messageText;
    /**
     * Reset to IDLE whenever the view is created; handleBindingStatus acts on updates only while
     * this is RESUME_FLIGHT_IN_PROGRESS or RESUME_FLIGHT_ERROR.
     */
    private FlightState state;

    /**
     * Shared singleton; it is reset before each binding attempt, on cancel and on confirmed
     * completion.
     */
    private BindingManager flightManager;

    /**
     * IDLE offers resume or complete; RESUME_FLIGHT_IN_PROGRESS means binding is running;
     * RESUME_FLIGHT_ERROR means the last attempt failed and both choices are offered again;
     * HOTSTARTING means binding succeeded and the hot start was launched, with cancel disabled.
     */
    private enum FlightState {
        IDLE, RESUME_FLIGHT_IN_PROGRESS, RESUME_FLIGHT_ERROR, HOTSTARTING
    }

    ///////////////////////////////////// Fragment Lifecycle /////////////////////////////////////

    public static ResumeFlightFragment newInstance() {
        return new ResumeFlightFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tag = "ResumeFlightFragment";

        flightManager = BindingManager.getInstance();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is checked at attach time so a wrong activity fails at once instead of on the
        // first completion callback.
        if (context instanceof ResumeFlightListener) {
            listener = (ResumeFlightListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnResumeFlightFragmentListener");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_resume_flight, container, false);

        // get view references
        returnToFlightButton = view.findViewById(R.id.btn_return_to_flight);
        markCompletedButton = view.findViewById(R.id.btn_mark_flight_completed);
        cancelReturnButton = view.findViewById(R.id.btn_cancel_return_flight);
        progressBar = view.findViewById(R.id.progressbar_ongoing_binding);
        statusText = view.findViewById(R.id.tv_ongoing_binding);
        messageText = view.findViewById(R.id.tv_msg_resume_flight);

        // set button click listener
        returnToFlightButton.setOnClickListener(this::onReturnToFlightClicked);
        markCompletedButton.setOnClickListener(this::onMarkCompletedClicked);
        cancelReturnButton.setOnClickListener(this::onCancelReturnClicked);

        // set appropriate button state
        state = FlightState.IDLE;
        // A fresh view shows the explanatory message with both choices and hides progress, status
        // and cancel.
        updateButtons();

        return view;
    }

    private void onReturnToFlightClicked(View v) {
        returnToFlight();
    }

    private void onMarkCompletedClicked(View v) {
        showMarkCompletedDialog();
    }

    private void onCancelReturnClicked(View v) {
        // Going back to IDLE also makes handleBindingStatus drop any binding update that still
        // arrives after the cancel.
        state = FlightState.IDLE;
        flightManager.reset();
        updateButtons();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered against the view's lifecycle owner, matching the view fields that the handler
        // writes to.
        flightManager.getBindingState().observe(getViewLifecycleOwner(),
                this::onBindingStatusChanged);
    }

    private void onBindingStatusChanged(BindingState status) {
        // Null states are dropped so handleBindingStatus can call getStage without a check.
        if (status != null) {
            handleBindingStatus(status);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the release in onPause; each acquire here has exactly one release there.
        CommLinkManager.getInstance().acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommLinkManager.getInstance().release();
    }

    /////////////////////////////////////// Fragment Logic ///////////////////////////////////////

    /**
     * Calls the binding manager to resume an ongoing flight mission
     */
    private void returnToFlight() {
        // Without a cached SAF the click is only logged; state and buttons stay as they were.
        SafDocument cachedSaf = flightManager.getSaf();

        if (cachedSaf != null) {
            LogManager.getInstance().log(tag, LogCategory.UI, "Return to flight clicked. Binding requested");

            // disable interaction on binding buttons
            state = FlightState.RESUME_FLIGHT_IN_PROGRESS;
            // The state must be in progress before bindSaf is called, since handleBindingStatus
            // ignores updates that arrive while still IDLE.
            updateButtons();

            // then launch binding
            flightManager.reset();
            // The reset just before clears any earlier binding result so the new attempt starts
            // from scratch.
            flightManager.bindSaf(cachedSaf);
        } else {
            LogManager.getInstance().log(tag, LogCategory.UI, "Return to flight clicked but no cached SAF");
        }
    }

    /**
     * Display the dialog to confirm flight marked as completed
     */
    private void showMarkCompletedDialog() {
        LogManager.getInstance().log(tag, LogCategory.UI, "User clicked mark flight as completed");

        // create Alert dialog
        new AlertDialog.Builder(getContext())
                // set message and title
                .setTitle(R.string.mark_flight_as_finished)
                .setMessage(R.string.ongoing_flight_detected_confirm_complete_msg)

                // add buttons and listeners
                .setPositiveButton(R.string.ok, (dialog, which) -> onMarkCompletedConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onMarkCompletedCancelled(dialog, which))

                // display dialog
                .show();
    }

    /**
     * Resets binding, refreshes the flight session and only then notifies the host, so the host
     * sees a cleared state.
     */
    private void onMarkCompletedConfirmed(@Nullable DialogInterface dialog, int which) {
        // clear ongoing flight and log
        flightManager.reset();

        LogManager.getInstance().logCategories(tag, EnumSet.of(LogCategory.UI, LogCategory.DIALOG),
                "User confirmed mark flight as completed");

        // reset session
        FlightSession.refreshSession(getContext());

        // notify listener
        listener.onFlightCompleted();
    }

    private void onMarkCompletedCancelled(@Nullable DialogInterface dialog, int which) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogCategory.UI, LogCategory.DIALOG),
                "User cancel confirmation mark flight as completed");
    }

    private void handleBindingStatus(BindingState newStatus) {
        // In IDLE or HOTSTARTING updates are ignored, so for example a late update after hot start
        // cannot change the screen.
        if (state != FlightState.RESUME_FLIGHT_IN_PROGRESS &&
                state != FlightState.RESUME_FLIGHT_ERROR) {
            return; // ignore
        }

        // A stage with no case here changes neither state nor message, but updateButtons still
        // runs below.
        switch (newStatus.getStage()) {
            case GCS_IN_PROGRESS:
                showInfoMessage(getString(R.string.checklist_binding_station_configuration));
                break;

            case GCS_ERROR:
                state = FlightState.RESUME_FLIGHT_ERROR;
                showBindingError(StationErrorCode.fromInt(newStatus.getErrorCode()));
                break;

            case BINDING_WAITING_DRONE_COM:
                showInfoMessage(getString(R.string.checklist_binding_drone_waiting));
                break;

            // Both stages show the terminated text without changing state, so the in-progress
            // controls and cancel stay visible.
            case BINDING_IN_PROGRESS:
            case BINDING_NOT_BOUND:
                showErrorMessage(getString(R.string.ongoing_flight_binding_flight_terminated));
                break;

            // Moving to HOTSTARTING disables cancel and makes every later update ignored.
            case BINDING_OK:
                state = FlightState.HOTSTARTING;
                showInfoMessage(getString(R.string.ongoing_flight_opening_last_flight));
                FlightSession.startHotstartFlight(getContext());
                break;

            case BINDING_ERROR:
                state = FlightState.RESUME_FLIGHT_ERROR;
                showDroneBindingError(BindingErrorCode.fromInt(newStatus.getErrorCode()));
                break;
        }

        // Runs after every handled stage so the controls always match the state just set.
        updateButtons();
    }

    private void showErrorMessage(String errorMessage) {
        statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.error_text_checklist));
        statusText.setText(errorMessage);
    }

    private void showInfoMessage(String infoMessage) {
        // Info text takes the theme's primary text color, while showErrorMessage uses a dedicated
        // error color on the same view.
        final int textColorPrimary = GeoUtils.getThemeColor(requireContext(), android.R.attr.textColorPrimary);
        statusText.setTextColor(textColorPrimary);
        statusText.setText(infoMessage);
    }

    /**
     * Each branch sets the visibility of all six views, so the screen depends only on the current
     * state and not on the previous one.
     */
    private void updateButtons() {
        switch (state) {
            case IDLE:
                messageText.setVisibility(View.VISIBLE);

                cancelReturnButton.setVisibility(View.GONE);
                markCompletedButton.setVisibility(View.VISIBLE);
                returnToFlightButton.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                break;

            case RESUME_FLIGHT_IN_PROGRESS:
            case HOTSTARTING:
                messageText.setVisibility(View.GONE);

                cancelReturnButton.setVisibility(View.VISIBLE);
                markCompletedButton.setVisibility(View.GONE);
                returnToFlightButton.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                // Cancel stays visible in both states but is clickable only while binding; for
                // HOTSTARTING this passes false.
                cancelReturnButton.setEnabled(state != FlightState.HOTSTARTING);
                break;

            case RESUME_FLIGHT_ERROR:
                messageText.setVisibility(View.GONE);

                cancelReturnButton.setVisibility(View.GONE);
                markCompletedButton.setVisibility(View.VISIBLE);
                returnToFlightButton.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Display the appropriate message depending on the error code in the Binding answer
     */
    private void showBindingError(StationErrorCode stationErrorCode) {
        final String strErrorCode = stationErrorCode.getErrorCodeAsString();
        // The message starts with the formatted error code and each case appends its own advice;
        // INVALID_SAF ignores this builder and shows only the terminated text.
        final StringBuilder sb = new StringBuilder(getString(R.string.error_plus_code, strErrorCode));

        // A code with no case here leaves the status text from the previous stage unchanged.
        switch (stationErrorCode) {
            case VERSION_NOK:
            case UNALLOWED_NOT_MASTER:
                sb.append(" ").append(getString(R.string.ongoing_flight_binding_check_station_connected));
                showErrorMessage(sb.toString());
                break;

            case INVALID_SAF:
                showErrorMessage(getString(R.string.ongoing_flight_binding_flight_terminated));
                break;

            case INTERNAL_ERROR_NO_WPA:
            case INTERNAL_ERROR_WPA_FAILURE:
            case INTERNAL_UNEXPLAINED_ERROR:
                sb.append(" ").append(getString(R.string.cannot_return_to_flight))
                        .append(" ").append(getString(R.string.reboot_delair_link))
                        .append("\n").append(getString(R.string.persistent_problem_contact_support));
                showErrorMessage(sb.toString());
                break;

            case UNEXPECTED_CLIENT_IDENTIFIER:
            case UNEXPECTED_STATE:
            case UNKNOWN:
                sb.append(" ").append(getString(R.string.cannot_return_to_flight))
                        .append(" ").append(getString(R.string.please_try_again))
                        .append("\n").append(getString(R.string.persistent_problem_contact_support));
                showErrorMessage(sb.toString());
                break;

            case TIMEOUT:
                sb.append(" ").append(getString(R.string.binding_station_error_timeout));
                showErrorMessage(sb.toString());
                break;
        }
    }

    /**
     * Display the appropriate message depending on the error code in the Binding answer
     */
    private void showDroneBindingError(BindingErrorCode bindingErrorCode) {
        final String strErrorCode = bindingErrorCode.getErrorCodeAsString();
        final StringBuilder sb = new StringBuilder(getString(R.string.error_plus_code, strErrorCode));

        // The first four codes show only the terminated text without the code; a code with no case
        // leaves the previous text.
        switch (bindingErrorCode) {
            case ANOTHER_ONGOING_BINDING:
            case INITIAL_BINDING_ALREADY_DONE:
            case BINDING_TIME_OUT:
            case VERSION_NOK:
                showErrorMessage(getString(R.string.ongoing_flight_binding_flight_terminated));
                break;

            case INVALID_OR_NOT_APPLICABLE_FC:
            case UNKNOWN_BINDING_TYPE:
            case UNKNOWN:
                sb.append(" ").append(getString(R.string.cannot_return_to_flight))
                        .append(" ").append(getString(R.string.please_try_again))
                        .append("\n").append(getString(R.string.persistent_problem_contact_support));
                showErrorMessage(sb.toString());
                break;
        }
    }

    //////////////////////////////////// Fragment Interaction ////////////////////////////////////

    public interface ResumeFlightListener {
        /**
         * Called once the user confirms in the dialog, after binding and session have been reset.
         */
        void onFlightCompleted();
    }
}
