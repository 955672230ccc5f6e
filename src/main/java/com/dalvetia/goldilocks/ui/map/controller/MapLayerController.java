/*
 * Keeps the Mapbox layers that draw zones, takeoffs, landings, DEM raster footprints and flight
 * routes in step with the items held by the flight manager and DEM manager. The constructor asks
 * for the map asynchronously; once the style is loaded, setUpMap registers arrow icons, attaches
 * the shared layers and builds the editors and drag controllers that work on them. Callers then
 * show, hide, select or refresh items, and each type is sent to its own layer or editor. Any work
 * that touches an editor or controller is passed through runOnStyle, so it only runs inside a
 * style-loaded callback.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.zone.DemZone;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.MapStyleExpressions;
import com.dalvetia.goldilocks.ui.map.geojson.ArrowLayer;
import com.dalvetia.goldilocks.ui.map.geojson.ConnectionLayer;
import com.dalvetia.goldilocks.ui.map.geojson.FlightPathLayer;
import com.dalvetia.goldilocks.ui.map.geojson.FlightPlanPathLayer;
import com.dalvetia.goldilocks.ui.map.geojson.GeofenceLayer;
import com.dalvetia.goldilocks.ui.map.geojson.LineOverlay;
import com.dalvetia.goldilocks.ui.map.geojson.StyledLineLayer;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayerFactory;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayers;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link MapboxMap} layer lifecycle for the map.
 */
class MapLayerController {

    /**
     * Supplies the map view on every runOnStyle call and recenters the map when a polygon with
     * points is shown.
     */
    private final LambicMapController mapViewProvider;

    /**
     * These editors and controllers stay null until createLayers runs, and they are only used
     * inside runOnStyle callbacks.
     */
    private PolygonPointEditor polygonEditor;
    private TakeoffEditController takeoffEditor;
    private RotationDragController rotationDragController;

    /**
     * Shared layers are built together with the controller, but they are only attached to the
     * style in addLayersToStyle.
     */
    private final ZoneLayers allPolygonsLayer = ZoneLayerFactory.createZoneLayers("all-polygons");
    private final ZoneLayers flownPolygonsLayer = ZoneLayerFactory.createZoneLayers("flown-polygons");
    private final LineOverlay allTakeoffsLayer = new LineOverlay("all-takeoffs");
    private final StyledLineLayer allLandingsLayer = new StyledLineLayer("all-landings");

    /**
     * Circle geofences are drawn on fillLayer and all other geofences on geofenceLayer, as chosen
     * by showZoneLayer.
     */
    private final GeofenceLayer fillLayer = ZoneLayerFactory.createGeoJsonOverlay();
    private final ZoneLayers geofenceLayer = ZoneLayerFactory.createZoneLayersAlt("polygon-geofence");

    /**
     * Draws FlightPlan items; selectItem fills it, while deselectItems and showing a plan for
     * editing clear it.
     */
    private final ZoneLayers offlineZoneLayer = ZoneLayerFactory.createZoneLayersAlt("offline-zone");

    private final FlightPlanPathLayer flightPathArrowsLayer =
            new FlightPlanPathLayer(new ArrowLayer("arrows-flight-path"));
    private final FlightPathLayer flownPathLayer =
            new FlightPathLayer("flight-path-flown", new ArrowLayer("arrows-flight-path-flown"));
    private final ConnectionLayer connectionLayer = new ConnectionLayer();

    /**
     * Holds one footprint for each GeoTiff raster of the current DEM, gathered by
     * collectGeofenceItems.
     */
    private final ZoneLayers demZoneLayer = ZoneLayerFactory.createZoneLayersAlt("dem-zone");

    private SelectionController selectionController;
    private PolygonPointEditor offlineZoneEditor;
    private RotationHandleController rotationHandleController;
    private WaypointDragController waypointDragController;

    /**
     * The editable filters are set at once, before any style exists, while all layer and editor
     * setup waits for the map callback.
     */
    MapLayerController(LambicMapController provider) {
        mapViewProvider = provider;
        LambicMapView mapView = mapViewProvider.getMapView();
        mapView.getMapAsync(mapboxMap -> onMapLoaded(mapView, mapboxMap));
        applyEditableFilters();
    }

    private void onMapLoaded(LambicMapView mapView, MapboxMap mapboxMap) {
        mapboxMap.getStyle(style -> onStyleReady(mapView, mapboxMap, style));
    }

    private void onStyleReady(LambicMapView mapView, MapboxMap mapboxMap, Style style) {
        setUpMap(mapView, mapboxMap, style);
    }

    /**
     * Icons go in first, then the shared layers. createLayers comes next because its editors are
     * built on geofenceLayer, fillLayer, offlineZoneLayer and connectionLayer.
     */
    private void setUpMap(LambicMapView mapView, MapboxMap mapboxMap, Style style) {
        addArrowIcons(mapView.getContext(), style);
        addLayersToStyle(style);
        createLayers(mapView, mapboxMap, style);
        refreshPolygons();
    }

    /**
     * Redraws every item layer straight from the flight manager and DEM lists. Only the rotation
     * handle refresh is deferred until the style is available.
     */
    void refreshLayers() {
        refreshPolygons();
        refreshTakeoffs();
        refreshLandings();
        refreshGeofences();
        runOnStyle(this::clearFlightInfo);
    }

    private void clearFlightInfo(Style style) {
        rotationHandleController.refresh();
    }

    void showItem(@NonNull Zone item) {
        runOnStyle(style -> showItemOnStyle(item, style));
    }

    /**
     * GeofenceZone and FlightPlan must be tested before the generic PolygonZone branch because both
     * are also PolygonZone.
     */
    private void showItemOnStyle(@NonNull Zone item, @NonNull Style style) {
        if (item instanceof PolygonZone) {
            if (item instanceof GeofenceZone) {
                selectionController.select((GeofenceZone) item);
            } else if (item instanceof FlightPlan) {
                this.offlineZoneLayer.clear();
                this.offlineZoneEditor.setPolygon((PolygonZone) item);
            } else {
                PolygonZone polygon = (PolygonZone) item;
                this.refreshPolygons();
                this.polygonEditor.setPolygon(polygon);
                if (polygon.pointCount() > 0) {
                    this.mapViewProvider.centerOnPoint(item.getFootprint().getCenter());
                }
            }
        } else if (item instanceof Takeoff) {
            refreshTakeoffs();
            this.takeoffEditor.bind((Takeoff) item);
        } else if (item instanceof LandingStrip) {
            refreshLandings();
            this.rotationDragController.attach((LandingStrip) item);
        }
    }

    void hideItem(@NonNull Zone item) {
        runOnStyle(style -> hideItemOnStyle(item, style));
    }

    private void hideItemOnStyle(@NonNull Zone item, @NonNull Style style) {
        if (item instanceof PolygonZone) {
            if (item instanceof GeofenceZone) {
                selectionController.deselect();
            } else if (item instanceof FlightPlan) {
                this.offlineZoneEditor.release();
                this.offlineZoneLayer.update((PolygonZone) item);
            } else {
                this.refreshPolygons();
                this.polygonEditor.release();
            }
        } else if (item instanceof Takeoff) {
            this.refreshTakeoffs();
            this.takeoffEditor.unbind();
        } else if (item instanceof LandingStrip) {
            this.refreshLandings();
            this.rotationDragController.detach();
        }
    }

    /**
     * DemZone is also a PolygonZone, so it is checked inside that branch and sent to the DEM layer
     * instead of the polygon layer.
     */
    void refreshItem(@NonNull Zone item) {
        if (item instanceof PolygonZone) {
            if (item instanceof DemZone) {
                this.refreshGeofences();
            } else {
                this.refreshPolygons();
            }
        } else if (item instanceof Takeoff) {
            this.refreshTakeoffs();
        } else if (item instanceof LandingStrip) {
            this.refreshLandings();
        }
    }

    /**
     * Hides every item across items, measurements, labels and DEM footprints whose type is in
     * itemIds. Unlike applyItemSelection, it ignores the locked flag. Empty itemIds hides nothing
     * but still refreshes.
     */
    void deselectItemsById(@NonNull ZoneType... itemIds) {
        List<ZoneType> ids = Arrays.asList(itemIds);
        List<Zone> list = new ArrayList<>(FlightManagerProvider.getInstance().getFlightManager().getItems());
        list.addAll(FlightManagerProvider.getInstance().getFlightManager().getMeasurements());
        list.addAll(FlightManagerProvider.getInstance().getFlightManager().getLabels());
        list.addAll(collectGeofenceItems());
        for (Zone item : list) {
            if (ids.contains(item.getType())) {
                item.setVisible(false);
            }
        }
        refreshLayers();
    }

    /**
     * Each given item is hidden, and a FlightPlan also has the offline zone layer cleared, before
     * one refresh of all layers.
     */
    void deselectItems(@NonNull Zone... items) {
        for (Zone next : items) {
            next.setVisible(false);
            if (next instanceof FlightPlan) {
                hidePolygonItem((FlightPlan) next);
            }
        }
        refreshLayers();
    }

    /**
     * FlightPlan is checked first because it is also a PolygonZone; it is drawn on the offline
     * layer without its visibility being changed. Item types matching no branch are ignored.
     */
    void selectItem(@NonNull Zone item) {
        if (item instanceof FlightPlan) {
            showPolygonItem((FlightPlan) item);
        } else if (item instanceof PolygonZone && !(item instanceof DemZone)) {
            item.setVisible(true);
            this.refreshPolygons();
        } else if (item instanceof DemZone) {
            item.setVisible(true);
            this.refreshGeofences();
        }
    }

    void setItemsSelectedByType(boolean z, @NonNull ZoneType... validTypes) {
        applyItemSelection(z, false, validTypes);
    }

    // Circle geofences go to the fill layer, the others to the polygon geofence layer
    private void showZoneLayer(@NonNull GeofenceZone item) {
        if (item.isCircleMode()) {
            fillLayer.updateGeofence(item);
        } else {
            geofenceLayer.update(item);
        }
    }

    private void clearEditLayers() {
        fillLayer.clear();
        geofenceLayer.clear();
    }

    private void showPolygonItem(@NonNull FlightPlan item) {
        offlineZoneLayer.update(item);
    }

    private void hidePolygonItem(@NonNull FlightPlan item) {
        offlineZoneLayer.clear();
    }

    /**
     * Unlocked items of a listed type are made visible, unless hiddenVisibility is set and the
     * item is hidden. When z is true, every other item is hidden, and that includes locked items
     * of a listed type. For example, validTypes {A} with z true shows an unlocked A, hides a
     * locked A and hides every B.
     */
    void applyItemSelection(boolean z, boolean hiddenVisibility, @NonNull ZoneType... validTypes) {
        List<ZoneType> ids = Arrays.asList(validTypes);
        List<Zone> list = new ArrayList<>(FlightManagerProvider.getInstance().getFlightManager().getItems());
        list.addAll(FlightManagerProvider.getInstance().getFlightManager().getMeasurements());
        list.addAll(FlightManagerProvider.getInstance().getFlightManager().getLabels());
        list.addAll(collectGeofenceItems());
        for (Zone item : list) {
            if (ids.contains(item.getType()) && !item.isLocked()) {
                if (hiddenVisibility && item.isHidden()) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            } else if (z) {
                item.setVisible(false);
            }
        }
        refreshLayers();
    }

    void clearFlightLayers() {
        flightPathArrowsLayer.clear();
        connectionLayer.clear();
    }

    /**
     * Clearing the path and connection layers happens now, while detaching drag connections and
     * disabling rotation handles waits for the style.
     */
    void refreshFlightLayers() {
        runOnStyle(this::resetRoutes);
        clearFlightLayers();
    }

    private void resetRoutes(Style style) {
        waypointDragController.setConnections(new ArrayList<>());
        waypointDragController.setEnabled(false);
        rotationHandleController.disable();
    }


    /**
     * Clears every flight-related layer so that no route from the previous flight remains; the
     * geofence, offline zone and DEM layers are left alone.
     */
    void onFlightLoaded(Flight journey) {
        refreshFlightLayers();
        allLandingsLayer.clear();
        allTakeoffsLayer.clear();
        clearEditLayers();
        flownPolygonsLayer.clear();
        flownPathLayer.clear();
    }

    /**
     * The camera area is drawn through showZoneLayer, so a circle area goes to fillLayer and any
     * other area goes to geofenceLayer.
     */
    void showFlight(Flight flight, boolean isModifiable) {
        showTakeoffRoute(flight);
        showFlightPath(flight, isModifiable);
        showLandingRoute(flight);
        if (flight.getCameraConfig().isAreaEnabled()) {
            showZoneLayer(flight.getCameraConfig());
        }
    }

    /**
     * showFlown only adds the flight's components to the flown-polygons layer; the route itself is
     * drawn by showFlight.
     */
    void showFlightWithFocus(Flight flight, boolean showFlown, boolean isModifiable) {
        showFlight(flight, isModifiable);
        if (showFlown) {
            flownPolygonsLayer.update(flight.getComponents());
        }
    }

    private void setRouteVisibility(boolean z, Style style) {
        waypointDragController.setEnabled(z);
    }

    void setRouteVisible(boolean visible) {
        runOnStyle(style -> setRouteVisibility(visible, style));
    }

    /**
     * Gathers the PolygonZone items whose visibility is not filtered here, so the list is sized to
     * the full item count. The layer gets the whole set each time.
     */
    private void refreshPolygons() {
        List<PolygonZone> polygons = new ArrayList<>(FlightManagerProvider.getInstance().getFlightManager().getItems().size());
        for (Zone next : FlightManagerProvider.getInstance().getFlightManager().getItems()) {
            if (next instanceof PolygonZone) {
                polygons.add((PolygonZone) next);
            }
        }
        this.allPolygonsLayer.update(polygons);
    }

    private void refreshTakeoffs() {
        List<Takeoff> list = FlightManagerProvider.getInstance().getFlightManager().getLabels();
        this.allTakeoffsLayer.update(list, false);
    }

    private void refreshLandings() {
        List<LandingStrip> list = FlightManagerProvider.getInstance().getFlightManager().getMeasurements();
        this.allLandingsLayer.setItems(list);
    }

    /**
     * A flown landing is marked flown, and passes whether the flight finished as FLOWN_COMPLETED;
     * otherwise it is drawn as a plain item.
     */
    private void showLandingRoute(Flight flight) {
        LandingStrip landing = flight.getLanding();
        if (landing != null) {
            landing.setVisible(true);
            if (flight.isFlown()) {
                allLandingsLayer.setItemFlown(landing, flight.getStatus() == Flight.FlightStatus.FLOWN_COMPLETED);
            } else {
                allLandingsLayer.setItem(landing);
            }
        }
    }

    /**
     * An editable takeoff goes to the takeoff editor once the style is ready. A fixed takeoff is
     * drawn straight on the shared layer, with its flown state.
     */
    private void showTakeoffRoute(Flight flight) {
        Takeoff takeoff = flight.getTakeoff();
        if (takeoff != null) {
            takeoff.setVisible(true);
            boolean startsWithElevator = flight.startsWithElevator();
            if (takeoff.isEditable()) {
                runOnStyle(style -> takeoffEditor.update(takeoff, startsWithElevator));
            } else {
                allTakeoffsLayer.update(takeoff, startsWithElevator, flight.isFlown());
            }
        }
    }

    /**
     * A flown flight takes the recorded path; a planned flight builds its path from the
     * connections and segments instead.
     */
    private void showFlightPath(Flight flight, boolean isModifiable) {
        if (flight.isFlown()) {
            showFlownPath(flight);
            return;
        }
        // Not flown yet: build the path from the connections and the segments
        flownPathLayer.clear();
        List<GeoPoint> coordinates = new ArrayList<>();
        // Each segment adds the connection leading into it, when one exists, followed by its own
        // points, and its altitude rule is made visible. For example, segments S1 and S2 joined by
        // C2 give S1 points, C2 waypoints, then S2 points.
        for (ConnectionSegment next : flight.getWaypoints()) {
            ConnectionPath find = flight.findConnectionTo(next);
            if (find != null) {
                coordinates.addAll(find.getWaypoints());
            }
            coordinates.addAll(next.getSegments());
            selectItem(next.getAltitudeRule());
        }
        GeoPoint nextFlightPoint = flight.getNextFlightPoint();
        this.flightPathArrowsLayer.updatePath(coordinates, flight.getLandingConnection(), isModifiable, nextFlightPoint);
        this.runOnStyle(style -> updateArrows(isModifiable, flight, nextFlightPoint, style));
    }

    private void updateArrows(boolean isModifiable, Flight flight, GeoPoint nextFlightPoint, Style style) {
        // A modifiable flight exposes every connection for dragging. Otherwise only those flown
        // up to the cut at the next flight point, and the landing connection from it, are exposed.
        if (isModifiable) {
            waypointDragController.setConnections(flight.getConnections());
        } else {
            waypointDragController.setConnections(resolveArrowSegments(flight, nextFlightPoint));
        }
        this.rotationHandleController.setRotators(flight.getWaypoints());
    }

    /**
     * pointIndex stays at -1 when nextFlightPoint is null or does not appear in
     * collectPathPoints(true). In both cases every connection is returned; otherwise the flight is
     * split at that index.
     */
    private List<ConnectionPath> resolveArrowSegments(Flight flight, GeoPoint nextFlightPoint) {
        int pointIndex = -1;
        if (nextFlightPoint != null) {
            pointIndex = flight
                    .collectPathPoints(true)
                    .indexOf(nextFlightPoint);
        }
        if (pointIndex == -1) {
            return flight.getConnections();
        } else {
            return Flight.splitAt(flight, pointIndex).passedConnections;
        }
    }

    private void showFlownPath(Flight flight) {
        List<GeoPoint> pathPoints = flight.getPathPoints();
        // Drops the second-to-last point when it is an invisible landing connection and there are
        // more than two points. With five points, the one at index 3 is removed.
        if (pathPoints.size() > 2 && pathPoints.get(pathPoints.size() - 2).getMode() == WaypointList.FlightPointType.CONNECTION_LANDING_INVISIBLE) {
            pathPoints.remove(pathPoints.size() - 2);
        }
        flownPathLayer.setPath(pathPoints, flight.getLastFlownWaypointIndex());
        for (ConnectionSegment next : flight.getWaypoints()) {
            selectItem(next.getAltitudeRule());
        }
    }

    private void refreshGeofences() {
        List<DemZone> list = collectGeofenceItems();
        this.demZoneLayer.update(list);
    }

    /**
     * Builds a new list on each call, holding one footprint for each GeoTiff in the current DEM.
     */
    private List<DemZone> collectGeofenceItems() {
        List<DemZone> list = new ArrayList<>();
        for (GeoTiffRaster geoTiffRaster : DemManager.getInstance().getDem().getGeoTiffs()) {
            list.add(geoTiffRaster.getFootprint());
        }
        return list;
    }

    private void createLayers(LambicMapView mapView, MapboxMap mapboxMap, Style style) {
        // The edit-polygon layer is created and attached here, and is owned only by the main
        // polygon editor.
        ZoneLayers editLayer = ZoneLayerFactory.createZoneLayers("edit-polygon");
        editLayer.addTo(style);
        this.polygonEditor = new PolygonPointEditor(mapView, mapboxMap, editLayer);

        takeoffEditor = new TakeoffEditController(mapView, mapboxMap, style);
        rotationDragController = new RotationDragController(mapView, mapboxMap, style);

        // This local geofence editor shadows the field of the same name. Together with the marker
        // drag controller it lets the selection controller edit both polygon and circle geofences.
        PolygonPointEditor polygonEditor = new PolygonPointEditor(mapView, mapboxMap, this.geofenceLayer);
        MarkerDragController markerDrag = new MarkerDragController(mapView, mapboxMap, this.fillLayer);
        this.selectionController = new SelectionController(polygonEditor, markerDrag);

        // The read-only marker controller is stored as a PolygonPointEditor, so it shares the
        // setPolygon and release calls used in showItemOnStyle and hideItemOnStyle.
        this.offlineZoneEditor = new ReadOnlyMarkerController(mapView, mapboxMap, this.offlineZoneLayer);

        this.rotationHandleController = new RotationHandleController(mapView, mapboxMap, style);
        this.waypointDragController = new WaypointDragController(mapView, mapboxMap, connectionLayer);
    }

    private void addArrowIcons(Context context, Style style) {
        // If the drawable cannot be loaded, none of the four arrow images are added.
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_map_arrow);
        if (drawable != null) {
            style.addImage("arrow-icon", MapStyleExpressions.tintIconForStyle(context, drawable));
            style.addImage("arrow-icon-in-no-fly-zone", GeoUtils.tintDrawable(context, drawable, R.color.red_map));
            style.addImage("arrow-icon-from_drone", GeoUtils.tintDrawable(context, drawable, R.color.color_stroke_active));
            style.addImage("arrow-icon-flown", GeoUtils.tintDrawable(context, drawable, R.color.color_stroke_active_flown));
        }
    }

    private void addLayersToStyle(@NonNull Style style) {
        this.allPolygonsLayer.addTo(style);
        this.flownPolygonsLayer.addTo(style);
        this.allTakeoffsLayer.addTo(style);
        this.allLandingsLayer.addToStyle(style);
        this.flightPathArrowsLayer.addToStyle(style);
        this.connectionLayer.addTo(style);
        this.flownPathLayer.addTo(style);
        this.geofenceLayer.addTo(style);
        this.fillLayer.addToStyle(style);
        this.offlineZoneLayer.addTo(style);
        this.demZoneLayer.addTo(style);
    }

    private void applyEditableFilters() {
        // Each shared layer only shows features whose editable property is false.
        this.allPolygonsLayer.setFilter(Expression.eq(Expression.get("editable"), false));
        this.allTakeoffsLayer.setFilter(Expression.eq(Expression.get("editable"), false));
        this.allLandingsLayer.setFilter(Expression.eq(Expression.get("editable"), false));
    }

    /**
     * Mapbox getStyle runs the callback once the style has loaded, or at once if it is already
     * loaded. Every deferred step goes through this.
     */
    private void runOnStyle(Style.OnStyleLoaded callback) {
        mapViewProvider.getMapView().getMapAsync(map -> runOnStyleLoaded(callback, map));
    }

    private static void runOnStyleLoaded(@NonNull Style.OnStyleLoaded callback, @NonNull MapboxMap map) {
        map.getStyle(callback);
    }
}
