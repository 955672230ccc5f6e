/*
 * A Mapbox map view that saves and restores its camera position through a private
 * SharedPreferences file, shows the device location on request, and passes bearing changes and
 * touch events to registered listeners. initialize disables the compass, opens the preferences and
 * registers the view for onMapReady; that callback applies the map style and starts watching
 * camera moves. The camera position lives in a static CameraState shared by every instance: moveTo
 * fills it once from preferences, and saveCamera copies the live camera into it and into
 * preferences. Most map operations go through getMapAsync, so they run once the map is ready.
 */
package com.dalvetia.goldilocks.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class LambicMapView extends MapView implements OnMapReadyCallback
{
    /**
     * The camera target, zoom and bearing that moveTo applies and saveCamera records.
     */
    private static class CameraState
    {
        LatLng center;
        float zoom;
        float bearing;
    }
    private final List<ScaleListener> orientationListeners = new ArrayList<>();
    private final List<OnTouchListener> touchListeners = new ArrayList<>();

    private SharedPreferences prefs;
    private MapboxMap map;
    /**
     * Starts at 0, so the first camera change with a nonzero bearing notifies the orientation
     * listeners.
     */
    private double lastBearing = 0.0;

    /**
     * Being static, this state is shared by every view and outlives any single one. It stays null
     * until the first moveTo.
     */
    private static CameraState cameraState;

    public LambicMapView(Context context)
    {
        super(context);
    }

    public LambicMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override
    protected void initialize(Context context, MapboxMapOptions options)
    {
        // The options must be changed before super.initialize builds the map from them.
        options.compassEnabled(false);

        super.initialize(context, options);
        setupMap();

    }

    private void setupMap()
    {
        // moveTo and saveCamera read this preferences file, so it is opened during initialization.
        prefs = getContext().getSharedPreferences("FlyMapViewPrefsFile", Context.MODE_PRIVATE);
        getMapAsync(this);
        setupTouchListener();
    }

    @Override
    public void onMapReady(final MapboxMap mbMap)
    {
        this.map = mbMap;
        map.setStyle(UnitSettings.getMapStyle(getContext()).url, LambicMapView::onStyleLoaded);
        // This fires on every camera move; updateBearing keeps only the moves that change the
        // bearing.
        this.addOnCameraDidChangeListener(animated -> updateBearing(mbMap, animated));
    }

    private static void onStyleLoaded(Style style)
    {
    }

    private void updateBearing(MapboxMap mbMap, boolean animated)
    {
        double newBearing = mbMap.getCameraPosition().bearing;
        // An exact comparison: any bearing change at all notifies the listeners, while a pan or
        // zoom that keeps the bearing notifies none.
        if (newBearing != lastBearing)
        {
            notifyOrientation(mbMap.getCameraPosition().bearing);
            lastBearing = newBearing;
        }
    }

    public void moveTo(LatLng center, float zoom)
    {
        // Load camera position.
        if (cameraState == null)
        {
            // Runs only on the first call. Later calls ignore center and zoom and reapply the
            // stored state. Example: if saved coordinates exist they win over center; zoom falls
            // back to the zoom argument and bearing falls back to 0.
            cameraState = new CameraState();
            // Both saved coordinates are required; if only one is saved, the center argument is
            // used.
            if (prefs.contains("pref_center_lat") && prefs.contains("pref_center_lng"))
            {
                cameraState.center = new LatLng(prefs.getFloat("pref_center_lat", 0), prefs.getFloat("pref_center_lng", 0));
            }
            else
            {
                cameraState.center = center;
            }

            cameraState.zoom = prefs.getFloat("pref_zoom", zoom);
            cameraState.bearing = prefs.getFloat("pref_orientation", 0);
        }

        // The static callback reads the shared cameraState once the map is ready.
        getMapAsync(LambicMapView::applyCameraPosition);
    }

    private static void applyCameraPosition(final MapboxMap mapboxMap)
    {
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(cameraState.center)
                .zoom(cameraState.zoom).bearing(cameraState.bearing).build()));
    }

    public void saveCamera()
    {
        getMapAsync(this::storeCameraPosition);
    }

    /**
     * Requires cameraState to have been created by an earlier moveTo, because this method only
     * writes into it.
     */
    private void storeCameraPosition(MapboxMap mapboxMap)
    {
        CameraPosition camPos = mapboxMap.getCameraPosition();
        cameraState.center = camPos.target;
        cameraState.zoom = (float) camPos.zoom;
        cameraState.bearing = (float) camPos.bearing;

        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
            // The coordinates are stored as floats, so moveTo reads them back with only about
            // seven significant digits.
            edit.putFloat("pref_center_lat", (float) cameraState.center.getLatitude());
            edit.putFloat("pref_center_lng", (float) cameraState.center.getLongitude());
            edit.putFloat("pref_zoom", cameraState.zoom);
            edit.putFloat("pref_orientation", cameraState.bearing);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            edit.apply();
        }
    }

    public void enableLocation()
    {
        // Enable location component
        getMapAsync(this::loadLocationStyle);
    }

    private void loadLocationStyle(MapboxMap mapboxMap)
    {
        // The location component needs a style, so activation waits for the getStyle callback.
        mapboxMap.getStyle(style -> LambicMapView.this.activateLocation(mapboxMap, style));
    }

    private void activateLocation(MapboxMap mapboxMap, Style style)
    {
        LocationComponentActivationOptions locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(getContext(), style)
                        .build();

        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(locationComponentActivationOptions);

        locationComponent.setLocationComponentEnabled(true);
    }

    public double getZoomLevel()
    {
        // Until onMapReady has stored the map, this returns 0; getOrientation does the same.
        if (map != null)
            return (map.getCameraPosition().zoom);
        else
            return 0;
    }

    public float getOrientation()
    {
        if (map != null)
            return ((float) map.getCameraPosition().bearing);
        else
            return (0);
    }

    private static void setBearing(float orientation, MapboxMap map)
    {
        map.animateCamera(CameraUpdateFactory.bearingTo(orientation));
    }
    public void setMapOrientation(float orientation)
    {
        getMapAsync((mbMap -> setBearing(orientation, mbMap)));
    }

    public void addTouchListener(OnTouchListener listener)
    {
        // A listener already in the list is ignored, so each one is notified at most once per
        // event.
        if (touchListeners.contains(listener))
            return;

        touchListeners.add(listener);
    }

    public void removeTouchListener(OnTouchListener listener)
    {
        if (!touchListeners.contains(listener))
            return;
        touchListeners.remove(listener);
    }


    public void addOrientationListener(ScaleListener listener)
    {
        if (orientationListeners.contains(listener))
            return;

        orientationListeners.add(listener);
    }

    public void removeOrientationListener(ScaleListener listener)
    {
        if (!orientationListeners.contains(listener))
            return;
        orientationListeners.remove(listener);
    }

    private void notifyOrientation(double orientation)
    {
        // Passes the camera bearing, in degrees, to each listener's onScaleChanged in registration
        // order.
        for (ScaleListener listener : orientationListeners)
            listener.onScaleChanged((float) orientation);
    }

    private void setupTouchListener()
    {
        setOnTouchListener((view, event) -> dispatchTouch(view, event));
    }

    private boolean dispatchTouch(View view, MotionEvent event)
    {
        // Listeners are asked in registration order. The first to return true consumes the event
        // and the rest are skipped. If all return false, the view handles the touch itself,
        // including the map gestures.
        for (OnTouchListener listener : touchListeners)
        {
            if (listener.onTouch(view, event))
                return (true);
        }

        return (false);
    }

}
