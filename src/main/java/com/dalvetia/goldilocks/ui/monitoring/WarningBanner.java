package com.dalvetia.goldilocks.ui.monitoring;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.status.LinkStatus;
import com.dalvetia.goldilocks.models.status.SubsystemStates;

/**
 * Shows at most one link warning at a time.
 */
public class WarningBanner {

    private final TextView banner;

    /**
     * Warning banner class that updates banner based on subsystem stats
     *
     * @param banner A textview used as a banner
     */
    public WarningBanner(TextView banner) {
        this.banner = banner;
    }

    /**
     * Set banner state based on the subsystem states
     *
     * @param subsystemStates SubsystemStates that holds all relevant states
     */
    public void updateState(SubsystemStates subsystemStates) {

        LinkStatus linkStatus = subsystemStates.getLinkStatus();
        // A link timeout takes precedence over a missing comm modem.
        if (linkStatus.isLinkTimedOut()) {
            banner.setVisibility(View.VISIBLE);
            banner.setText(R.string.warning_ground_wifi_weak_signal);
            // The background colour is only set when the banner is shown. Hiding it leaves the
            // text and colour untouched.
            banner.setBackgroundColor(ContextCompat.getColor(banner.getContext(), R.color.yellow_full));
        } else if (linkStatus.hasNoCommModem()) {
            banner.setVisibility(View.VISIBLE);
            banner.setText(R.string.warning_air_wifi_weak_signal);
            banner.setBackgroundColor(ContextCompat.getColor(banner.getContext(), R.color.yellow_full));
        } else {
            banner.setVisibility(View.GONE);
        }
    }
}
