/*
 * Drives the step that fetches the station update files. When the activity is created it starts
 * the download through updateManager.begin unless the manager reports busy. Each onRetry, from
 * onResume or a change notification, maps the manager's state to one screen: busy shows a
 * retrieving spinner, NOT_AVAILABLE shows the message with a Download button, and anything else
 * shows the file-available title. The Download button shows the spinner at once and calls begin
 * again.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater;

public final class StationUpdateFileFragment extends StationUpdateFragment {
    /**
     * Displays the prompt to download the updater.
     *
     * @return a new instance of the fragment
     */
    public static StationUpdateFileFragment newInstance() {
        return new StationUpdateFileFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "UpdateStationFileFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The parent chain inflates the layout and binds actionButton, so it is non-null from here
        // on.
        super.onCreateView(inflater, container, savedInstanceState);

        actionButton.setText(R.string.download);
        return stepView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Must run first: the parent's onActivityCreated is what assigns updateManager, which the
        // busy check below reads.
        super.onActivityCreated(savedInstanceState);

        // Start downloading the station update files unless the manager is already busy
        if (!updateManager.isBusy()) {
            LogManager.getInstance().log(tag, LogManager.LogCategory.UPDATE, "Download station update files triggered because the activity is created");
            updateManager.begin(getActivity());
        }
    }

    /**
     * Guides the user through downloading the updater.
     */
    @Override
    public void onRetry() {
        if (updateManager.isBusy()) {
            showRetrievingState();
        } else if (updateManager.getUpdateStatus() == BaseMaintenanceUpdater.Availability.NOT_AVAILABLE) {
            showDownloadPrompt();
        } else {
            showFileAvailableState();
        }

        // The screen is chosen from the state read before refresh is requested; refresh runs on
        // every retry, whichever branch was taken.
        updateManager.refresh();
    }

    private void showDownloadPrompt() {
        showErrorState();
        errorText.setText(updateManager.getMessage());
        // A view keeps one click listener, so each call replaces the previous Download listener.
        actionButton.setOnClickListener(new DownloadClickListener());
    }

    @Override
    protected void showContentState() {
        super.showContentState();
        stepView.getTitle().setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        progressRetryView.setVisibility(View.GONE);
    }

    private void showFileAvailableState() {
        showContentState();
        // showContentState makes the title visible, so this text is shown.
        stepView.getTitle().setText(getString(R.string.maintenance_update_file_av_link));
    }

    private void showRetrievingState() {
        showProgressState();
        progressRetryView.showBusy(getString(R.string.maintenance_update_retrieve_file_link));
    }

    /**
     * Kicks off the download of the new updater file.
     */
    private class DownloadClickListener implements View.OnClickListener {
        /**
         * Shows progress and starts the download.
         *
         * @param v the view
         */
        @Override
        public void onClick(View v) {
            // Switches to the retrieving screen immediately instead of waiting for the next change
            // notification.
            showRetrievingState();
            updateManager.begin(getActivity());
        }
    }
}
