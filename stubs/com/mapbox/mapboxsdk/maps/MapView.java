// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a plain view that owns one MapboxMap and turns taps into map clicks; it draws no map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * View holding a map. The map exists once the view is initialised; getMapAsync answers on the main
 * thread's next turn, as the real map does, unless the view is destroyed by then.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_camera";

    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean destroyed;
    private PointF downPoint;

    /** Called after each camera change; animated tells whether it came from an animation. */
    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public MapView(Context context) {
        super(context);
        initialize(context, new MapboxMapOptions());
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, new MapboxMapOptions());
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        initialize(context, options);
    }

    /** Creates the map from the options; subclasses adjust the options before calling this. */
    protected void initialize(Context context, MapboxMapOptions options) {
        mapboxMap = new MapboxMap(this);
    }

    /** Hands the map to the callback, unless the view was destroyed. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (!destroyed && mapboxMap != null) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    /** Restores the camera saved by onSaveInstanceState, if any. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
            mapboxMap.restoreCamera(new CameraPosition(new LatLng(c[0], c[1]), c[2], c[3], c[4]));
        }
    }

    // Start, resume, pause, stop and low-memory only drive the renderer on a device; the stand-in
    // has none, so they change nothing.
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Saves the camera so onCreate can restore it. */
    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA,
                new double[]{c.target.getLatitude(), c.target.getLongitude(), c.zoom, c.tilt, c.bearing});
    }

    /** After this the map is no longer handed out and listeners are dropped. */
    public void onDestroy() {
        destroyed = true;
        cameraDidChangeListeners.clear();
    }

    /**
     * A touch that goes down and up without moving further than the touch slop is a tap on the
     * map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPoint = new PointF(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (downPoint != null) {
                    float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.hypot(event.getX() - downPoint.x, event.getY() - downPoint.y) <= slop) {
                        mapboxMap.onTap(new PointF(event.getX(), event.getY()));
                    }
                }
                downPoint = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downPoint = null;
                return true;
            default:
                return true;
        }
    }

    void notifyCameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener listener : new ArrayList<>(cameraDidChangeListeners)) {
            listener.onCameraDidChange(animated);
        }
    }
}
