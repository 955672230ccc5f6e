/*
 * Shows the drone on the map as a rotated icon plus a text label with height and speed, using two
 * symbol layers that read one point source. The label text changes, so it cannot be a fixed icon.
 * Each update instead renders a reused TextView to a bitmap and registers it in the style as the
 * "drone-text" image, which the text layer shows beside the drone. Unit settings are read once at
 * construction, so the formatted values keep the units in force then.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.dalvetia.goldilocks.ui.map.MapStyleExpressions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import static com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_MAP;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotationAlignment;

public class DroneLayer {

    private final SymbolLayer droneSymbolLayer;
    private final SymbolLayer droneTextLayer;
    private final TextView label;
    private final GeoJsonSource source;

    private final UnitSettings.SpeedUnit speedUnits;
    private final UnitSettings.AltitudeUnit altitudeUnits;

    private final Context context;

    /**
     * Kept so each update can replace the label image in the style.
     */
    private final Style style;

    public DroneLayer(Context context, String droneIconId, Style style) {
        this.context = context;
        this.source = new GeoJsonSource("drone-symbol-source");
        this.speedUnits = UnitSettings.getSpeedUnit(this.context);
        this.altitudeUnits = UnitSettings.getAltitudeUnit(this.context);
        this.style = style;

        this.label = createLabelView(this.context);

        this.droneSymbolLayer = new SymbolLayer("drone-symbol-layer", source.getId());
        droneSymbolLayer.setProperties(
                iconImage(droneIconId),
                iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP),
                iconIgnorePlacement(true),
                iconAllowOverlap(true)
        );

        // Shares the drone's source, so the label follows the drone and disappears with it.
        this.droneTextLayer = new SymbolLayer("drone-text-symbol-layer", source.getId());
        droneTextLayer.setProperties(
                iconImage("drone-text"),
                iconIgnorePlacement(true),
                iconAllowOverlap(true),
                iconOffset(new Float[]{15f, -15f}),
                iconAnchor("bottom-left")
        );
    }

    public void addTo(Style style) {
        style.addSource(source);
        style.addLayer(droneSymbolLayer);
        style.addLayer(droneTextLayer);
    }

    public void update(FlightParameters params) {
        // Without a reference position the source is emptied, which hides both the icon and the
        // label.
        if (params.getReferencePosition() != null) {
            source.setGeoJson(params.getReferencePosition().toPoint());
            // The icon's rotation comes from getHeightOffset.
            droneSymbolLayer.setProperties(iconRotate(params.getHeightOffset()));
            setLabelText(formatStatus(params.getHeightResult(true), params.getTerrainHeight()));
        } else {
            source.setGeoJson(MapConstants.emptyFeatures);
        }
    }

    private void setLabelText(String displayString) {
        label.setText(displayString);
        Bitmap bm = toBitmap(label);
        // Adding an image under an existing id replaces it, so the label updates in place.
        style.addImage("drone-text", bm);
    }

    private TextView createLabelView(Context context) {
        // Built once and reused; only its text changes later.
        TextView label = new TextView(context);
        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setTextAppearance(context, R.style.TextAppearance_Delair_Drone_Map);
        final int textColor = MapStyleExpressions.getTextColorRes(context);
        final int bg = MapStyleExpressions.getOppositeColorRes(context);
        label.setTextColor(ContextCompat.getColor(context, textColor));
        // A shadow of radius 1 with no offset, in the color from getOppositeColorRes, outlines the
        // text against the map.
        label.setShadowLayer(1, 0, 0, ContextCompat.getColor(context, bg));
        // 2 dp of padding on each side, converted to pixels, which leaves room for the shadow in
        // the bitmap.
        final int labelPadding = Math.round(com.mapbox.android.gestures.Utils.dpToPx(2.0F));
        label.setPadding(labelPadding, labelPadding, labelPadding, labelPadding);

        return label;
    }

    /**
     * The first line depends on the height error. NO_ERROR gives the height in altitude units,
     * NO_REF_ALTITUDE gives a message, NO_POSITION gives nothing, and every other error gives a
     * missing-terrain message. The second line always shows the second argument in speed units.
     */
    private String formatStatus(FlightParameters.HeightResult result, double speed) {
        String status;
        switch (result.error) {
            case NO_ERROR:
                status = context.getString(R.string.altitude_value,
                    altitudeUnits.valueFromMeters(result.height),
                    context.getString(altitudeUnits.resourceAbbrID));
                break;
            case NO_REF_ALTITUDE:
                status = context.getString(R.string.no_ref_height);
                break;
            case NO_POSITION:
                // An empty first line leaves the label starting with a newline.
                status = "";
                break;
            default:
                status = context.getString(R.string.no_dem_tile_for_drone_position);
                break;
        }
        status += '\n' + context.getString(R.string.speed_value,
                speedUnits.valueFromMetersPerSec(speed),
                context.getString(speedUnits.resourceAbbrID));
        return status;
    }

    /// bitmap conversion
    private static Bitmap toBitmap(View view) {
        // An UNSPECIFIED spec lets the view measure to its natural text size.
        final int specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(specSize, specSize);

        final int width = view.getMeasuredWidth();
        final int height = view.getMeasuredHeight();
        // layout must follow measure and come before draw, or the view draws with zero bounds.
        view.layout(0, 0, width, height);

        // ARGB_8888 keeps alpha, so only the text and its shadow are opaque.
        final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.TRANSPARENT);
        final Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //erase transparently
        view.draw(canvas);
        return bm;
    }
}
