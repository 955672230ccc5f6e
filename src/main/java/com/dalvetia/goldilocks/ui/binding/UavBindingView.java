/*
 * Shows the UAV binding step of a checklist: the selected SAF, a bind status line and icon, a
 * progress bar with message, a button that switches between bind and stop, and a drone-outdated
 * button. setState picks one show method per binding stage. Each of those methods sets the button
 * mode, what is visible and the icon. The error stages build their message from the error code
 * plus advice strings. Clicks go to the CommunicationViewModel given through setViewModelStep, and
 * without one they do nothing. setGcsState ties the bind button's enabled state to the
 * ground-station checklist item.
 */
package com.dalvetia.goldilocks.ui.binding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingErrorCode;
import com.dalvetia.goldilocks.models.binding.BindingState;
import com.dalvetia.goldilocks.models.binding.StationErrorCode;
import com.dalvetia.goldilocks.models.maintenance.OperationType;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.CommunicationViewModel;

public class UavBindingView extends ConstraintLayout {

    private LinearLayout safLayout;
    private TextView selectedUavText;
    private TextView bindStateText;
    private ImageView bindStateIcon;
    private TextView ongoingBindingText;
    private Button bindButton;
    private ProgressBar bindProgressBar;
    private Button outdatedButton;
    private ImageView dropDownArrow;
    private CommunicationViewModel viewModelStep;

    public UavBindingView(Context context) {
        super(context);
        init(context);
    }

    public UavBindingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UavBindingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setGcsState(ChecklistDataItem dataItem) {
        // Enabled only for a present item with status OK; showStopButton later forces it enabled,
        // so the stop action is never blocked by this.
        bindButton.setEnabled(dataItem != null && dataItem.status == ChecklistStatus.OK);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_uav_binding, this);
        safLayout = findViewById(R.id.layout_select_saf);
        bindStateText = findViewById(R.id.tv_uav_bind_state);
        selectedUavText = findViewById(R.id.tv_uav_selected);
        bindStateIcon = findViewById(R.id.img_uav_bind_state);
        dropDownArrow = findViewById(R.id.img_drop_down_arrow_select_uav);
        bindButton = findViewById(R.id.btn_bind);
        ongoingBindingText = findViewById(R.id.tv_ongoing_binding);
        bindProgressBar = findViewById(R.id.progressbar_ongoing_binding);
        // Determinate progress passed to showBindingProgress is measured against this max, for
        // example 15 fills half the bar.
        bindProgressBar.setMax(30);
        outdatedButton = findViewById(R.id.btn_drone_outdated);
        // The view starts in bind mode with the not-bound text until a state arrives.
        showNotBound();
    }

    public void setViewModelStep(CommunicationViewModel viewModelStep) {
        this.viewModelStep = viewModelStep;
        // The selector opens only with at least one matching profile and more than one profile,
        // for example matching 1 and profiles 2 enable it, while profiles 1 hides the arrow.
        if (this.viewModelStep != null && this.viewModelStep.getMatchingCount() > 0 && this.viewModelStep.getProfileCount() > 1) {
            dropDownArrow.setVisibility(VISIBLE);
            safLayout.setOnClickListener(v -> onSafSelectorClicked(viewModelStep, v));
        } else {
            dropDownArrow.setVisibility(GONE);
        }
    }

    private void onSafSelectorClicked(CommunicationViewModel viewModel, View v) {
        // The chosen profile goes back through selectProfileItem on the same view model, which
        // also supplies the current selection, the list and the preferred SSID.
        SafBindingDialog dialog = new SafBindingDialog()
                .setListener(viewModelStep::selectProfileItem)
                .setSelectedItem(viewModelStep.getSelectedProfile().getValue())
                .setItems(viewModelStep.getProfiles())
                .setProfileName(viewModel.getPreferredSsid());
        //noinspection ConstantConditions
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
    }

    public void showSafState(SafDocument selectedSaf) {
        // With no SAF the bind button and state text are hidden and a warning icon is shown; the
        // no-UAV message needs the view model to be set.
        if (selectedSaf == null) {
            bindButton.setVisibility(GONE);
            if (viewModelStep != null) {
                selectedUavText.setText(viewModelStep.getNoUavMessageRes());
            }
            bindStateText.setVisibility(GONE);
            bindStateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_36dp, ContextCompat.getColor(getContext(), R.color.error_icon_checklist)));
        } else {
            bindButton.setVisibility(VISIBLE);
            selectedUavText.setText(selectedSaf.getSystemName());
            bindStateText.setVisibility(VISIBLE);
            bindStateIcon.setVisibility(VISIBLE);
        }
    }

    public void setState(BindingState bindingState) {
        // Stages not listed here leave the view as it was.
        switch (bindingState.getStage()) {
            case GCS_IN_PROGRESS:
                showStationConfig();
                break;
            case GCS_ERROR:
                // The raw integer error code is mapped to a StationErrorCode before the message is
                // built.
                showGcsError(StationErrorCode.fromInt(bindingState.getErrorCode()));
                break;
            case BINDING_WAITING_DRONE_COM:
                showDroneWaiting();
                break;
            case BINDING_NOT_BOUND:
                showNotBound();
                break;
            case BINDING_OK:
                showBindingSuccess();
                break;
            case BINDING_IN_PROGRESS:
                showBindingProgress(bindingState.getProgress());
                break;
            case BINDING_ERROR:
                showBindingError(bindingState);
                break;
        }
    }

    private void showNotBound() {
        // showBindReady runs first so the button is back in bind mode before the progress and
        // message are hidden.
        showBindReady();
        bindProgressBar.setVisibility(GONE);
        ongoingBindingText.setVisibility(GONE);
        bindStateText.setText(R.string.checklist_binding_uav_not_bound);
        bindStateIcon.setImageDrawable(null);
    }

    private void showBindingProgress(int progress) {
        showStopButton();
        ongoingBindingText.setVisibility(VISIBLE);
        bindProgressBar.setVisibility(VISIBLE);
        ongoingBindingText.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
        ongoingBindingText.setText(R.string.checklist_binding_in_progress);
        // Switches the bar from the indeterminate mode used by the station and drone-waiting
        // stages.
        bindProgressBar.setIndeterminate(false);
        bindProgressBar.setProgress(progress);
        bindStateIcon.setImageDrawable(null);
    }

    private void showBindingSuccess() {
        // showBindReady sets the not-bound text, so the bound text must be set after it.
        showBindReady();
        ongoingBindingText.setVisibility(VISIBLE);
        bindProgressBar.setVisibility(GONE);
        ongoingBindingText.setText(R.string.checklist_binding_success);
        bindStateText.setText(R.string.checklist_binding_uav_bound);
        bindStateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_check_white_48dp, ContextCompat.getColor(getContext(), R.color.ok_checklist)));
    }

    private void showError(String error, boolean showOudated) {
        bindProgressBar.setVisibility(GONE);
        bindStateIcon.setImageDrawable(GeoUtils.tintDrawable(getContext(), R.drawable.ic_warning_white_36dp, ContextCompat.getColor(getContext(), R.color.error_icon_checklist)));
        // showBindReady runs before showOutdated because it resets bindStateText, which
        // showOutdated then replaces with the error.
        showBindReady();
        // In outdated mode the error goes to the state line and the update button; otherwise it is
        // shown in red in the message line.
        if (showOudated) {
            showOutdated(error);
        } else {
            ongoingBindingText.setVisibility(VISIBLE);
            ongoingBindingText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_text_checklist));
            ongoingBindingText.setText(error);
        }
    }

    private void showStationConfig() {
        showStopButton();
        ongoingBindingText.setVisibility(VISIBLE);
        bindProgressBar.setVisibility(VISIBLE);
        ongoingBindingText.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
        ongoingBindingText.setText(R.string.checklist_binding_station_configuration);
        bindProgressBar.setIndeterminate(true);
        bindStateIcon.setImageDrawable(null);
    }

    private void showDroneWaiting() {
        showStopButton();
        ongoingBindingText.setVisibility(VISIBLE);
        bindProgressBar.setVisibility(VISIBLE);
        ongoingBindingText.setTextColor(GeoUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
        ongoingBindingText.setText(R.string.checklist_binding_drone_waiting);
        bindProgressBar.setIndeterminate(true);
        bindStateIcon.setImageDrawable(null);
    }

    /**
     * One button serves both modes, so the label and click target are always swapped together; its
     * enabled state is left as last set.
     */
    private void showBindReady() {
        bindButton.setVisibility(VISIBLE);
        bindButton.setText(R.string.bind);
        bindButton.setOnClickListener(this::onBindClicked);
        outdatedButton.setVisibility(GONE);
        bindStateText.setText(R.string.checklist_binding_uav_not_bound);
    }

    private void onBindClicked(View v) {
        if (viewModelStep != null) {
            viewModelStep.onBindClicked();
        }
    }

    /**
     * Forces the button enabled so a running binding can always be stopped.
     */
    private void showStopButton() {
        bindButton.setVisibility(VISIBLE);
        bindButton.setEnabled(true);
        bindButton.setText(R.string.stop);
        bindButton.setOnClickListener(this::onStopClicked);
        outdatedButton.setVisibility(GONE);
        bindStateText.setText(R.string.checklist_binding_uav_not_bound);
    }

    private void onStopClicked(View v) {
        if (viewModelStep != null) {
            viewModelStep.resetBinding();
        }
    }

    private void showOutdated(String error) {
        ongoingBindingText.setVisibility(GONE);
        outdatedButton.setVisibility(VISIBLE);
        outdatedButton.setOnClickListener(this::onOutdatedClicked);
        // The error text replaces the not-bound state line.
        bindStateText.setText(error);
    }

    private void onOutdatedClicked(View v) {
        if (viewModelStep != null) {
            // The ongoing binding is reset before the drone update procedure opens.
            viewModelStep.resetBinding();
        }
        MaintenanceProcedureActivity.start(getContext(), OperationType.UPDATE_DRONE);
    }

    private void showBindingError(BindingState bindingState) {
        BindingErrorCode errorCode = BindingErrorCode.fromInt(bindingState.getErrorCode());
        String codeText = errorCode.getErrorCodeAsString();
        // Most codes start from the error-plus-code text and append advice separated by spaces,
        // for example BINDING_TIME_OUT gives code text, timeout message, then the try-again text.
        StringBuilder builder = new StringBuilder(getContext().getString(R.string.error_plus_code, codeText));
        switch (errorCode) {
            case UNKNOWN:
            case UNKNOWN_BINDING_TYPE:
            case INVALID_OR_NOT_APPLICABLE_FC:
                builder.append(" ").append(getContext().getString(R.string.please_try_again))
                       .append(" ").append(getContext().getString(R.string.persistent_problem_contact_support));
                showError(builder.toString(), false);
                break;
            case ANOTHER_ONGOING_BINDING:
                builder.append(" ").append(getContext().getString(R.string.checklist_binding_drone_error_another_binding_ongoing));
                showError(builder.toString(), false);
                break;
            case INITIAL_BINDING_ALREADY_DONE:
                builder.append(" ").append(getContext().getString(R.string.checklist_binding_drone_error_already_bound))
                       .append(" ").append(getContext().getString(R.string.reboot_uav));
                showError(builder.toString(), false);
                break;
            case BINDING_TIME_OUT:
                builder.append(" ").append(getContext().getString(R.string.checklist_binding_drone_error_timeout))
                       .append(" ").append(getContext().getString(R.string.please_try_again));
                showError(builder.toString(), false);
                break;
            case VERSION_NOK:
                // VERSION_NOK discards the code prefix and uses the version message followed by
                // the binding data, shown in outdated mode.
                builder = new StringBuilder(getContext().getString(R.string.checklist_binding_drone_error_version));
                builder.append(" ").append(bindingState.getBindingData());
                showError(builder.toString(), true);
                break;
            // Other codes show nothing new and leave the previous display.
            default:
                break;
        }
    }

    private void showGcsError(StationErrorCode errorCode) {
        String codeText = errorCode.getErrorCodeAsString();
        // Same pattern as the drone errors; a code not matched by any case changes nothing on
        // screen.
        StringBuilder builder = new StringBuilder(getContext().getString(R.string.error_plus_code, codeText));
        switch (errorCode) {
            case UNKNOWN:
            case UNEXPECTED_STATE:
            case UNEXPECTED_CLIENT_IDENTIFIER:
                builder.append(" ").append(getContext().getString(R.string.please_try_again))
                        .append(" ").append(getContext().getString(R.string.persistent_problem_contact_support));
                showError(builder.toString(), false);
                break;
            case UNALLOWED_NOT_MASTER:
                builder.append(" ").append(getContext().getString(R.string.checklist_binding_station_error_not_allowed));
                showError(builder.toString(), false);
                break;
            case INVALID_SAF:
                builder.append(" ").append(getContext().getString(R.string.checklist_binding_station_error_invalid_saf))
                        .append(" ").append(getContext().getString(R.string.persistent_problem_contact_support));
                showError(builder.toString(), false);
                break;
            case TIMEOUT:
                builder.append(" ").append(getContext().getString(R.string.binding_station_error_timeout));
                showError(builder.toString(), false);
                break;
            case REJECTED:
                builder.append(" ").append(getContext().getString(R.string.binding_station_error_rejected));
                showError(builder.toString(), false);
                break;
            case INTERNAL_ERROR_NO_WPA:
            case INTERNAL_ERROR_WPA_FAILURE:
            case INTERNAL_UNEXPLAINED_ERROR:
                // The three internal errors share one advice: reboot the link, then contact
                // support if the problem persists.
                builder.append(" ").append(getContext().getString(R.string.reboot_delair_link))
                       .append(" ").append(getContext().getString(R.string.persistent_problem_contact_support));
                showError(builder.toString(), false);
                break;
        }
    }
}
