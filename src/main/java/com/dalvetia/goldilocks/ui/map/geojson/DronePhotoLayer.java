/*
 * Draws each camera footprint as a translucent filled polygon on a Mapbox map, colored by image
 * quality. setPhotos turns every footprint into a closed polygon feature that carries its own
 * color string, and the fill layer reads that string through a data expression, so no per-quality
 * layers are needed. addToStyle attaches the source and layer to a style, and clear swaps in an
 * empty feature set.
 */
package com.dalvetia.goldilocks.ui.map.geojson;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.camera.ImageState;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.ui.map.MapConstants;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Polygon;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DronePhotoLayer {

    /**
     * Reads the per-feature "photo-quality-color" string that setPhotos writes on every polygon.
     */
    private static final Expression qualityColor = Expression.get("photo-quality-color");

    /**
     * Colors are resolved once, at class load, from the application context, and kept as hex
     * strings because feature properties hold strings.
     */
    private static final String blueHex = toHex(GoldilocksApplication.getAppContext(), R.color.blue_full);
    private static final String orangeHex = toHex(GoldilocksApplication.getAppContext(), R.color.orange_full);
    private static final String redHex = toHex(GoldilocksApplication.getAppContext(), R.color.red_full);

    private final GeoJsonSource photoSource = new GeoJsonSource("drone-photos-fill-source");
    private final FillLayer fillLayer;

    public DronePhotoLayer() {
        fillLayer = new FillLayer("drone-photos-fill-layer", photoSource.getId());
        fillLayer.setProperties(
                PropertyFactory.fillColor(qualityColor),
                PropertyFactory.fillOpacity(0.25f)
        );
    }

    public void addToStyle(Style style) {
        style.addSource(photoSource);
        style.addLayer(fillLayer);
    }

    public void clear() {
        photoSource.setGeoJson(MapConstants.emptyFeatures);
    }

    public void setPhotos(List<CameraFootprint> photos) {
        List<Feature> result = new ArrayList<>(photos.size());
        for (CameraFootprint footprint : photos) {
            GeoPoint[] corners = footprint.getCorners();
            //This pointlist needs to be size +1 to create the final line
            List<Point> pointList = new ArrayList<>(corners.length + 1);
            for (GeoPoint p : corners) {
                pointList.add(Point.fromLngLat(p.getLng(), p.getLat()));
            }
            // Repeating the first corner closes the ring, since a GeoJSON polygon ring must end
            // where it starts; four corners give five points.
            pointList.add(pointList.get(0));
            // The single list is the polygon's only ring, so the footprint has no holes.
            Feature photoOutline = Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(pointList)));
            photoOutline.addStringProperty("photo-quality-color", colorFor(footprint.getCamera()));
            result.add(photoOutline);
        }
        // Replaces every previous footprint at once; an empty list leaves the layer blank.
        photoSource.setGeoJson(FeatureCollection.fromFeatures(result));
    }

    private String colorFor(ImageState.Quality quality) {
        switch (quality) {
            case GOOD:
                return blueHex;
            case MEDIUM:
                return orangeHex;
            case BAD:
                return redHex;
            // Any quality outside the three listed draws black.
            default:
                return "#000000";
        }
    }

    private static String toHex(Context context, int color) {
        int c = ContextCompat.getColor(context, color);
        // Masking with 0xFFFFFF drops the alpha byte and %06x zero-pads to six digits, so an
        // opaque color 0xFFFF0000 becomes "#ff0000".
        return String.format("#%06x", 0xFFFFFF & c);
    }
}
