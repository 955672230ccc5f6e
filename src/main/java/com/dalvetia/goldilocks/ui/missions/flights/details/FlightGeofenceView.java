/*
 * Renders a geofence zone as a block of text in a single text view. showGeofence builds the text
 * in a StringBuilder. If neither the height nor the area limit is enabled, it writes only the
 * "disabled" string. Otherwise it writes a height line, an area section, or both. The area section
 * is either the circle's center and radius or a surface area, depending on circle mode. Height,
 * radius and area are converted to the units read from UnitSettings on each call.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.AltitudeUnit;
import com.dalvetia.goldilocks.helpers.UnitSettings.DistanceUnit;
import com.dalvetia.goldilocks.helpers.UnitSettings.SurfaceAreaUnit;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;

public class FlightGeofenceView extends LinearLayout {

    private TextView contentText;

    public FlightGeofenceView(Context context) {
        super(context);
        initViews();
    }

    public FlightGeofenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FlightGeofenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public FlightGeofenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * The orientation is forced to vertical after inflating, whatever the XML attributes set.
     */
    private void initViews() {
        inflate(getContext(), R.layout.geofence_details_layout, this);

        setOrientation(VERTICAL);

        contentText = findViewById(R.id.text_content);
    }

    public void showGeofence(GeofenceZone geofence) {
        StringBuilder builder = new StringBuilder();

        // With both flags off, the later blocks add nothing, so the text is exactly this one
        // string.
        if (!geofence.isHeightEnabled() && !geofence.isAreaEnabled()) {
            builder.append(getContext().getString(R.string.disabled));
        }

        if (geofence.isHeightEnabled()) {
            AltitudeUnit altitudeUnit = UnitSettings.getAltitudeUnit(getContext());

            builder.append(getContext().getString(R.string.height_double_point));
            builder.append(" ");
            builder.append(getContext().getString(R.string.height_value, altitudeUnit.valueFromMeters(geofence.getHeight()),
                    getContext().getString(altitudeUnit.resourceAbbrID)));

            // The newline is added only when an area section follows, so a height-only geofence
            // ends without a trailing line break.
            if (geofence.isAreaEnabled()) builder.append('\n');
        }

        if (geofence.isAreaEnabled()) {
            // In circle mode, latitude and longitude are printed as they are, with no unit
            // conversion. Only the radius goes through the distance unit. With height also
            // enabled, this gives four lines: height, latitude, longitude and radius.
            if (geofence.isCircleMode()) {

                DistanceUnit distanceUnit = UnitSettings.getDistanceUnit(getContext());

                builder.append(getContext().getString(R.string.flight_comp_geofence_lat, geofence.getCenter().getLatitude()));
                builder.append('\n');
                builder.append(getContext().getString(R.string.flight_comp_geofence_lon, geofence.getCenter().getLongitude()));
                builder.append('\n');
                builder.append(getContext().getString(R.string.radius));
                builder.append(" ");
                builder.append(getContext().getString(R.string.radius_value, distanceUnit.valueFromMeters(geofence.getRadius()),
                        getContext().getString(distanceUnit.resourceAbbrID)));
            } else {

                // The area is passed to valueFromSqMeters, so it is treated as square meters
                // before conversion.
                double surfaceArea = geofence.getArea();
                SurfaceAreaUnit surfaceAreaUnit = UnitSettings.getSurfaceAreaUnit(getContext());

                builder.append(getContext().getString(R.string.surface_area_double_point));
                builder.append(" ");
                builder.append(getContext().getString(R.string.surface_area_value, surfaceAreaUnit.valueFromSqMeters(surfaceArea),
                        getContext().getString(surfaceAreaUnit.resourceAbbrID)));
            }
        }

        // The whole text is replaced on every call, so content from an earlier geofence never
        // stays behind.
        contentText.setText(builder.toString());
    }
}
