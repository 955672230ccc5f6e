/*
 * Displays one landing strip's settings and provides a remove button. initViews inflates the
 * layout and caches the text views and the button during construction. showLandingStrip fills the
 * name, display heading, entry circle and wind-link text, and it shows the offset row only for
 * locked strips. setOnRemoveListener and setEnabled both act on the cached remove button, so they
 * also depend on construction having finished.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.AltitudeUnit;
import com.dalvetia.goldilocks.models.zone.LandingStrip;

public class LandingStripDetailsView extends RelativeLayout {

    private TextView titleText;
    private TextView headingText;
    private TextView offsetText;
    private TextView entryCircleText;
    private TextView windLinkText;
    private ImageButton removeButton;

    public LandingStripDetailsView(Context context) {
        super(context);
        initViews(context, null);
    }

    public LandingStripDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public LandingStripDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public LandingStripDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * The lookups have to follow the inflate call, because until then the children are not
     * attached to this view. The attribute set is accepted but not read.
     */
    private void initViews(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.landing_strip_details_layout, this);

        titleText = findViewById(R.id.landing_strip_details_title);

        headingText = findViewById(R.id.landing_strip_details_heading);
        offsetText = findViewById(R.id.landing_strip_details_offset);
        entryCircleText = findViewById(R.id.landing_strip_details_entry_circle);
        windLinkText = findViewById(R.id.landing_strip_details_wind_link);

        removeButton = findViewById(R.id.landing_strip_details_remove_btn);
    }

    /**
     * The altitude unit is read on every call, so the offset follows the current unit setting.
     */
    public void showLandingStrip(LandingStrip landingStrip) {
        AltitudeUnit altitudeUnit = UnitSettings.getAltitudeUnit(getContext());

        titleText.setText(landingStrip.getName());

        // The raw heading goes through GeoUtils.toDisplayHeading before it is placed in the
        // heading format.
        String strippedHeading = getContext().getString(R.string.heading_double_point) + " "
                + getContext().getString(R.string.heading_value, GeoUtils.toDisplayHeading(landingStrip.getHeading()));
        headingText.setText(strippedHeading);

        // The offset row is shown again explicitly when the strip is locked. Because the view can
        // be reused, a strip that hid the row would otherwise leave it gone. GONE also frees the
        // row's space in the layout.
        if (landingStrip.isLocked()) {
            String resultText = getContext().getString(R.string.offset_double_point) + " " + getContext().getString(R.string.offset_value,
                    altitudeUnit.valueFromMeters(landingStrip.getGlideSlope()), getContext().getString(altitudeUnit.resourceAbbrID));
            offsetText.setText(resultText);
            offsetText.setVisibility(VISIBLE);
        } else {
            offsetText.setVisibility(GONE);
        }

        // The entry circle formats itself, given the context, for the text after the title string.
        String entryCircle = getContext().getString(R.string.landing_settings_entry_circle_title) + " "
                + landingStrip.getEntryCircle().toString(getContext());
        entryCircleText.setText(entryCircle);

        // The yes/no answer comes from the strip's fixed-heading flag and is inserted into the
        // wind-link format.
        String windLink = getContext().getString(landingStrip.isFixedHeading() ? R.string.yes : R.string.no);
        windLinkText.setText(getContext().getString(R.string.flight_comp_details_wind_link, windLink));
    }

    /**
     * The listener is attached only to the remove button, so clicks elsewhere in the view do not
     * trigger it.
     */
    public void setOnRemoveListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    /**
     * Enabling or disabling a ViewGroup does not reach its children, so the remove button is
     * updated explicitly to match.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        removeButton.setEnabled(enabled);
    }
}
