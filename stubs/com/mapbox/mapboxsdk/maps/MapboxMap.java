// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// keeps the camera, the style, click and camera listeners; nothing is drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The map handed out by {@link MapView#getMapAsync}. Camera changes apply at once (an animation
 * ends where it would end on a device) and are reported to the camera listeners.
 */
public final class MapboxMap {
    private static final double MIN_ZOOM = 0.0;
    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleCallbacks = new ArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /** Called for a tap on the map; returning true marks the tap as consumed. */
    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    /** Called on every camera change. */
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Jumps to the camera the update leads to. */
    public void moveCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this), false);
    }

    /** Moves to the camera the update leads to; the stand-in draws no frames in between. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this), true);
    }

    /**
     * Camera that shows the bounds in the whole view, keeping the bearing. Null while the view
     * has no size yet, since no zoom can be worked out then.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds) {
        return getCameraForLatLngBounds(bounds, new int[]{0, 0, 0, 0});
    }

    /** As above, leaving the padding (left, top, right, bottom; pixels) free around the bounds. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = getWidth() - padding[0] - padding[2];
        double height = getHeight() - padding[1] - padding[3];
        if (width <= 0 || height <= 0) {
            return null;
        }
        double spanX = Math.abs(Projection.mercatorX(bounds.getLonEast()) - Projection.mercatorX(bounds.getLonWest()));
        double spanY = Math.abs(Projection.mercatorY(bounds.getLatSouth()) - Projection.mercatorY(bounds.getLatNorth()));
        double zoomX = spanX > 0 ? log2(width / (Projection.worldSize(0, getPixelRatio()) * spanX)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(height / (Projection.worldSize(0, getPixelRatio()) * spanY)) : MAX_ZOOM;
        return new CameraPosition.Builder(cameraPosition)
                .target(bounds.getCenter())
                .zoom(clampZoom(Math.min(zoomX, zoomY)))
                .build();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /**
     * Loads a new style from its URI on the main thread's next turn, as the real map loads it later.
     * The callback, and every getStyle callback waiting for a style, then runs with it.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            style = new Style(uri);
            if (callback != null) {
                callback.onStyleLoaded(style);
            }
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleCallbacks);
            styleCallbacks.clear();
            for (Style.OnStyleLoaded waitingCallback : waiting) {
                waitingCallback.onStyleLoaded(style);
            }
        });
    }

    /** Runs the callback with the loaded style, now or as soon as a style is loaded. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) {
            callback.onStyleLoaded(style);
        } else {
            styleCallbacks.add(callback);
        }
    }

    /** A tap at a screen point: the click listeners are asked in order until one consumes it. */
    void onTap(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    void restoreCamera(CameraPosition position) {
        applyCamera(position, false);
    }

    int getWidth() {
        return mapView.getWidth();
    }

    int getHeight() {
        return mapView.getHeight();
    }

    float getPixelRatio() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private void applyCamera(CameraPosition position, boolean animated) {
        if (position == null) {
            return;
        }
        cameraPosition = new CameraPosition.Builder(position).zoom(clampZoom(position.zoom)).build();
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
        mapView.notifyCameraDidChange(animated);
    }

    private static double clampZoom(double zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
