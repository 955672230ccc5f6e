/*
 * Shows a single-line flight summary, with a warning icon and a tap-to-open popup that repeats the
 * text. initViews inflates the main layout and, separately, a popup layout, and creates one
 * PopupWindow that is reused for every tap. showBuildingStatus and showFlightInfo each write to
 * both the inline text and the popup text, so the two stay in step. When the flight is over its
 * image limit, the inline text also includes a pass count and the popup gets an extra explanation.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.SurfaceAreaUnit;
import com.dalvetia.goldilocks.models.flight.Flight;

public class FlightInformationView extends LinearLayout {

    private TextView infoText;
    private ImageView iconView;

    /**
     * Created once in initViews and only shown again on later clicks; its content view lives
     * outside this layout.
     */
    private PopupWindow popupWindow;
    private TextView popupText;

    public FlightInformationView(Context context) {
        super(context);
        initViews(context);
    }

    public FlightInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FlightInformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public FlightInformationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Used while the path is being built. The icon is hidden because no over-limit state is known
     * yet.
     */
    public void showBuildingStatus() {
        String statusText = getContext().getString(R.string.msg_building_flight_path);

        infoText.setText(statusText);
        popupText.setText(statusText);

        iconView.setVisibility(GONE);
    }

    /**
     * The icon's visibility is set in both branches, so a view reused for another flight never
     * keeps a stale warning.
     */
    public void showFlightInfo(Flight flight) {
        SurfaceAreaUnit surfaceAreaUnit = UnitSettings.getSurfaceAreaUnit(getContext());
        String statusString;
        String popupString;

        // getQuantityString uses the pass count twice: once to choose the plural form and once as
        // the value it formats.
        if (flight.isOverImageLimit()) {
            iconView.setVisibility(VISIBLE);
            statusString = getContext().getString(R.string.msg_flight_path_surface_time_ext,
                    surfaceAreaUnit.valueFromSqMeters(flight.getTotalDistance()), getContext().getString(surfaceAreaUnit.resourceAbbrID),
                    flight.getEstimatedImageCount(), getContext().getResources().getString(R.string.capture_status_text_ext, flight.estimateImageCount()),
                    getContext().getResources().getQuantityString(R.plurals.msg_flight_path_surface_time_ext_remaining_flights, flight.getPassCount(), flight.getPassCount()));

            // Only the popup gets the time-error note, appended after a blank line.
            popupString = statusString + "\n\n" + getContext().getString(R.string.est_time_error);
        } else {
            iconView.setVisibility(GONE);
            // Under the limit, the inline text and the popup show the same string.
            statusString = popupString = getContext().getString(R.string.msg_flight_path_surface_time,
                    surfaceAreaUnit.valueFromSqMeters(flight.getTotalDistance()), getContext().getString(surfaceAreaUnit.resourceAbbrID),
                    flight.getEstimatedImageCount(),
                    getContext().getResources().getQuantityString(R.plurals.capture_status_text, flight.estimateImageCount(), flight.estimateImageCount()));
        }

        infoText.setText(statusString);
        popupText.setText(popupString);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.flight_information_layout, this);

        infoText = findViewById(R.id.flight_information_text);
        iconView = findViewById(R.id.flight_information_icon);

        // Inflating with a null root keeps the popup's views detached from this layout, so they
        // are only reachable through popupView.
        View popupView = inflate(context, R.layout.flight_info_popup, null);
        // The last argument makes the popup focusable. Together with the background set next, this
        // lets a touch outside the popup, or the back key, dismiss it.
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupText = popupView.findViewById(R.id.info_popup_tv);

        // A TextView set to marquee ellipsizing only scrolls while it is selected.
        infoText.setSelected(true);
        setOnClickListener(this::showPopup);
    }

    /**
     * showAsDropDown places the popup at the anchor's bottom-left corner, and the offsets move it
     * right by this view's width and up by its height. For a 300 × 40 view, the popup's top-left
     * lands on this view's top-right corner.
     */
    private void showPopup(View v) {
        popupWindow.showAsDropDown(this, getWidth(), -getHeight());
    }
}
