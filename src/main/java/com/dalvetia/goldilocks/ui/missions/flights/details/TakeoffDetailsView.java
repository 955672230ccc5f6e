/*
 * Displays a takeoff's heading and wind-link state with a remove button. The layout is inflated
 * and its views cached once at construction. showTakeoff fills the text from the takeoff. The
 * remove listener and the enabled state both apply directly to the cached button.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.zone.Takeoff;

public class TakeoffDetailsView extends RelativeLayout {

    private TextView titleText;
    private TextView headingText;
    private TextView windLinkText;
    private ImageButton removeButton;

    public TakeoffDetailsView(Context context) {
        super(context);
        initViews(context, null);
    }

    public TakeoffDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public TakeoffDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public TakeoffDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * The children exist only after inflating into this view, so the lookups come afterwards. The
     * attribute set is not read.
     */
    private void initViews(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.takeoff_details_layout, this);

        titleText = findViewById(R.id.takeoff_details_title);

        headingText = findViewById(R.id.takeoff_details_heading);
        windLinkText = findViewById(R.id.takeoff_details_wind_link);

        removeButton = findViewById(R.id.takeoff_details_remove_btn);
    }

    /**
     * The title is always the fixed takeoff string; nothing from the takeoff object is used for
     * it.
     */
    public void showTakeoff(Takeoff takeoff) {
        titleText.setText(getResources().getString(R.string.takeoff));

        // The heading is converted with GeoUtils.toDisplayHeading before it goes into the heading
        // format.
        String strippedHeading = getContext().getString(R.string.heading_double_point) + " "
                + getContext().getString(R.string.heading_value, GeoUtils.toDisplayHeading(takeoff.getHeading()));
        headingText.setText(strippedHeading);

        // The takeoff's enabled flag picks the yes or no string shown as the wind-link value.
        String windLink = getContext().getString(takeoff.isEnabled() ? R.string.yes : R.string.no);
        windLinkText.setText(getContext().getString(R.string.flight_comp_details_wind_link, windLink));
    }

    /**
     * Only the remove button receives the listener.
     */
    public void setOnRemoveListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    /**
     * Disabling the view alone does not affect its children, so the remove button is enabled or
     * disabled along with it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        removeButton.setEnabled(enabled);
    }
}
