/*
 * Shows a read-only summary of one flight component's settings: the zone names it covers, ground
 * sample distance, height, the do-not-use-DEM option, forward and side overlap, and margin.
 * initViews inflates the layout into this view and caches every text view once, during
 * construction. showDetails then fills all of them from the given segments and spacing. Meter
 * values are converted to the units read from UnitSettings on each call. showDetails needs the
 * cached views, so it can only run after a constructor has returned.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.AltitudeUnit;
import com.dalvetia.goldilocks.helpers.UnitSettings.GsdUnit;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.ImageSpacing;

import java.util.List;

public class FlightCompDetailsView extends RelativeLayout {

    private TextView titleText;
    private TextView gsdText;
    private TextView heightText;
    private TextView doNotUseDemText;
    private TextView fwOverlapText;
    private TextView sideOverlapText;
    private TextView marginText;

    /**
     * Every constructor ends in initViews, so the view is fully built whether it is created in
     * code or inflated from XML.
     */
    public FlightCompDetailsView(Context context) {
        super(context);
        initViews(context, null);
    }

    public FlightCompDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public FlightCompDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public FlightCompDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    /**
     * Inflating with this view as root attaches the layout's children here, which is why the
     * findViewById lookups that follow can find them. The attribute set is passed in but never
     * read.
     */
    private void initViews(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.flight_comp_details_layout, this);

        titleText = findViewById(R.id.cover_zone_details_title);

        gsdText = findViewById(R.id.cover_zone_details_gsd);
        heightText = findViewById(R.id.cover_zone_details_height);
        doNotUseDemText = findViewById(R.id.cover_zone_details_do_not_use_dem);
        fwOverlapText = findViewById(R.id.cover_zone_details_fw_overlap);
        sideOverlapText = findViewById(R.id.cover_zone_details_side_overlap);
        marginText = findViewById(R.id.cover_zone_details_margin);
    }

    /**
     * Units are looked up on every call, so a change in the user's unit settings shows up the next
     * time details are shown. The decimal count is one for centimeters and two for every other GSD
     * unit.
     */
    public void showDetails(List<ConnectionSegment> segments, ImageSpacing flightSpacing, boolean doNotUseDem) {
        GsdUnit gsdUnit = UnitSettings.getGsdUnit(getContext());
        AltitudeUnit altitudeUnit = UnitSettings.getAltitudeUnit(getContext());
        int decimalCount = gsdUnit == GsdUnit.GSD_UNIT_CENTIMETERS ? 1 : 2;

        // The title lists every segment's zone name, built by joinZoneNames.
        titleText.setText(joinZoneNames(segments));

        // The ground sample is computed from the spacing in meters, converted to the chosen GSD
        // unit, and rounded to decimalCount places before the unit abbreviation is added.
        gsdText.setText(getContext().getString(R.string.gsd_double_point) + " " + GeoUtils.formatDecimal(gsdUnit.valueFromMeters(flightSpacing.computeGroundSample()), decimalCount)
                + " " + getContext().getString(gsdUnit.resourceAbbrID));

        heightText.setText(getContext().getString(R.string.height_double_point) + " " + getContext().getString(R.string.height_value,
                altitudeUnit.valueFromMeters(flightSpacing.getGsd()), getContext().getString(altitudeUnit.resourceAbbrID)));

        String doNotUseDemString = getContext().getString(doNotUseDem ? R.string.yes : R.string.no);
        doNotUseDemText.setText(getContext().getString(R.string.flight_comp_settings_do_not_use_dem, doNotUseDemString));

        // Overlap values go into the percent format as they are, with no unit conversion, unlike
        // height and margin.
        fwOverlapText.setText(getContext().getString(R.string.forward_overlap_double_point) + " " + getContext().getString(R.string.overlap_percent_value, flightSpacing.getFrontOverlap()));

        sideOverlapText.setText(getContext().getString(R.string.side_overlap_double_point) + " " + getContext().getString(R.string.overlap_percent_value, flightSpacing.getSideOverlap()));

        // The margin uses the same altitude unit as the height line, formatted with the no-decimal
        // pattern.
        marginText.setText(getContext().getString(R.string.margin_double_point) + " " + getContext().getString(R.string.no_decimal_plus_string,
                altitudeUnit.valueFromMeters(flightSpacing.getMargin()), getContext().getString(altitudeUnit.resourceAbbrID)));
    }

    /**
     * Adds a ", " separator after every name except the last. For example, segments named A, B and
     * C give "A, B, C", a single segment gives just its name, and an empty list gives an empty
     * string.
     */
    private String joinZoneNames(List<ConnectionSegment> segments) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            stringBuilder.append(segments.get(i).getAltitudeRule().getName());
            if (i != segments.size() - 1) stringBuilder.append(", ");
        }
        return stringBuilder.toString();
    }
}
