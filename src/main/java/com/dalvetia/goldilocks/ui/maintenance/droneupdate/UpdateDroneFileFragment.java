package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater;

import java.util.EnumSet;

/**
 * Update drone file fragment
 * Responsible for downloading the UAV update files.
 *
 * @see UpdateDroneVersionFragment
 * @see UpdateDronePerformFragment
 */
public final class UpdateDroneFileFragment extends UpdateDroneFragment {

    //region Creators

    /**
     * Creates a new instance of UpdateDroneFileFragment
     */
    public static UpdateDroneFileFragment newInstance() {
        return new UpdateDroneFileFragment();
    }

    //endregion

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so this tag replaces the one set by UpdateDroneFragment.
        super.onCreate(savedInstanceState);
        tag = "UpdateDroneFileFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,
                container,
                savedInstanceState);
        actionButton.setText(R.string.download);
        return stepView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first because it fetches the controller from the hosting activity.
        // Without it, controller is still null on the next line.
        super.onActivityCreated(savedInstanceState);
        // The download starts automatically on creation, but only when the controller is idle. A
        // download already in progress is left running and not started again.
        if (!controller.isBusy()) {
            LogManager.getInstance().log(tag,
                    LogManager.LogCategory.UPDATE,
                    "Download UAV update files triggered because the activity is created");
            controller.startUpdate(getActivity());
        }
    }

    //endregion

    @Override
    public void onRetry() {
        // Busy is checked before availability, so a running download always shows progress,
        // whatever the last status was.
        if (controller.isBusy()) {
            // Download state
            showDownloading();
        } else if (controller.getUpdateStatus() == BaseMaintenanceUpdater.Availability.NOT_AVAILABLE) {
            // Retry state
            showRetry();
        } else {
            // Content state
            showUnavailable();
        }
        // The refresh is requested only after the current state has been drawn.
        controller.refresh();
    }

    //region States

    /**
     * Shows the retry state
     */
    private void showRetry() {
        showErrorState();
        errorText.setText(controller.getMessage());
        // The download retry listener is attached only in this state. Other states hide the
        // button.
        actionButton.setOnClickListener(new RetryDownloadClickListener());
    }

    @Override
    protected void showContentState() {
        super.showContentState();
        stepView.getTitle().setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        progressRetryView.setVisibility(View.GONE);
    }

    /**
     * Shows the content state with the file availability title
     */
    private void showUnavailable() {
        showContentState();
        stepView.getTitle().setText(getString(R.string.maintenance_update_file_av_uav));
    }

    /**
     * Shows the downloading state.
     */
    private void showDownloading() {
        showProgressState();
        progressRetryView.showBusy(getString(R.string.maintenance_update_retrieve_file_uav));
    }

    //endregion

    //region Private classes

    /**
     * Private listener class to handle when a user wants to redownload the file for an update.
     */
    private class RetryDownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The view switches to progress right away instead of waiting for the next controller
            // change.
            showDownloading();
            LogManager.getInstance().logCategories(tag,
                    EnumSet.of(LogManager.LogCategory.UPDATE,
                            LogManager.LogCategory.UI),
                    "Download UAV update files triggered because the user clicked on retry download");
            controller.startUpdate(getActivity());
        }
    }

    //endregion
}
