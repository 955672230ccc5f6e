/*
 * Robolectric tests that store a mission holding one three-corner cover zone, open the preparation
 * activity on it, and check the map by reading features back from named GeoJSON sources of the map
 * style. storeMission runs before each test and sets the mission and zone id that the tests and
 * open use. open must run before features or single, because it fills the map and style fields
 * from the map view's async callbacks, and those run only when the main looper is idled. The tests
 * drive the screen with clicks and synthetic touch sequences, then compare source geometry with
 * coordinates converted through the map's projection. The first test builds a flight path on a
 * background task and waits for an EventBus event before it opens the screen.
 */
package com.dalvetia.goldilocks.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.dalvetia.goldilocks.activities.HomeScreen;
import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.download.FlightPathBuildEvent;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.standin.geocoding.GeocodingServer;
import com.delair.delairflightdeck.R;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The preparation screen's map, opened on a mission stored in the database. The map is read back
 * from the map style's sources, which the layers fill with GeoJSON features.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class PreparationMapTest {

    private Context context;
    /**
     * Stored anew before each test; open puts its id into every intent it builds.
     */
    private Project mission;
    /**
     * Id returned by insertElements for the cover zone, used later to find the same zone through
     * the repository session or the flight manager.
     */
    private long fieldId;
    /**
     * Set together with style inside open's callbacks; both stay null until open has run, so
     * features and single cannot be called before it.
     */
    private MapboxMap map;
    private Style style;

    @Before
    public void storeMission() {
        context = RuntimeEnvironment.getApplication();
        mission = new Project("Farm", "");
        // The mission is inserted first because insertElements below takes mission.getId().
        new MissionDao(context).insertMission(mission);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        // GeoPosition takes latitude then longitude, while the drawn Point takes longitude then
        // latitude. The outline repeats the first corner to close the ring, which gives the four
        // points asserted in the first test.
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.00, 1.01));
        field.addPoint(new GeoPosition(43.01, 1.01));
        fieldId = new MissionElementDao(context).insertElements(mission.getId(), field);
    }

    @Test
    public void openedFlightIsDrawnWithItsZoneTakeoffLandingAndPath() throws Exception {
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, mission.getId());
        Flight planned = repository.createFlight();
        // The takeoff sits just south-west of the zone's first corner with a heading of 90, and
        // the strip is centred just north-east of its third corner.
        repository.attachTakeoff(planned, Takeoff.createAt(new GeoPosition(42.999, 0.999), 90f));
        repository.attachLandingStrip(planned, LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        // The segment links the flight to the stored zone, fetched by fieldId from the session and
        // cast to CoverZone to fit the constructor.
        repository.attachSegment(planned, new ConnectionSegment(planned.getDroneModel(), planned,
                (CoverZone) repository.getSession().findItemById(fieldId)));
        // Saved before the path build and before open, which finds the flight only by the id
        // passed in the intent.
        repository.updateFlight(planned);
        // the survey lines are built in the background, as when the area is picked for the flight
        PathBuilt built = new PathBuilt();
        // Registered before the build starts so an event posted quickly is not missed, and
        // unregistered afterwards so the process-wide default bus does not hold this subscriber
        // into later tests.
        EventBus.getDefault().register(built);
        DownloadExecutor.buildFlightPath(repository.getSession(), planned, true);
        // await returns false when 20 seconds pass without a countdown, so a build that never
        // reports fails the test instead of hanging it.
        assertTrue(built.done.await(20, TimeUnit.SECONDS));
        EventBus.getDefault().unregister(built);

        // Only the flight id is given here; open adds the mission id to the same intent.
        open(new Intent().putExtra("MissionPreparationActivity.INTENT_PARAM_FLIGHT_ID", planned.getId()));

        // single also asserts that the source holds exactly one feature.
        LineString outline = (LineString) single("all-polygons-line-source").geometry();
        assertEquals(Arrays.asList(Point.fromLngLat(1.00, 43.00), Point.fromLngLat(1.01, 43.00),
                Point.fromLngLat(1.01, 43.01), Point.fromLngLat(1.00, 43.00)), outline.coordinates());
        assertEquals("Cover", single("all-polygons-fill-source").getStringProperty("type"));
        // every survey waypoint of the shown flight lies on the drawn path, which carries arrows
        Flight shown = FlightManagerProvider.getInstance().getFlightManager().findPageByName(planned.getId());
        List<Point> path = new ArrayList<>();
        // The path may be split over several line features, so their coordinates are joined before
        // the membership checks.
        for (Feature line : features("flight-path-line-source")) {
            path.addAll(((LineString) line.geometry()).coordinates());
        }
        List<GeoPoint> survey = shown.getWaypoints().get(0).getSegments();
        // More than two points, so the loop checks more than the two ends of one line.
        assertTrue(survey.size() > 2);
        for (GeoPoint p : survey) {
            // contains relies on exact double equality between the waypoint and the drawn
            // coordinate; the point's text names the one that is missing.
            assertTrue(p.toString(), path.contains(Point.fromLngLat(p.getLng(), p.getLat())));
        }
        assertFalse(features("arrows-flight-path-symbol-source").isEmpty());
        // Called only for its assertion that the takeoff is drawn as exactly one line feature.
        single("all-takeoffs-line-source");
        // an enabled strip: centre mark, exit arc, bearing line and entry circle
        List<Feature> landing = features("all-landings-line-source");
        assertEquals(4, landing.size());
        // The centre given to LandingStrip.fromCenter, written as longitude then latitude, appears
        // on the first of the four features.
        assertTrue(((LineString) landing.get(0).geometry()).coordinates().contains(Point.fromLngLat(1.011, 43.011)));
    }

    @Test
    public void draggingAVertexOfTheZoneBeingEditedMovesIt() {
        MissionPreparationActivity activity = open(new Intent());
        // "Edit" from the zone's menu in the zone list
        activity.findViewById(R.id.icon_more_actions).performClick();
        HomeScreen.pickMenuEntry("Edit");
        // Runs the work posted by the menu pick so that edit mode is active before the touches.
        shadowOf(Looper.getMainLooper()).idle();
        // Read again after the drag to see where the corner moved.
        PolygonZone zone = (PolygonZone) FlightManagerProvider.getInstance().getFlightManager().findItemById(fieldId);

        // Corner 2 is the third point stored, at 43.01, 1.01.
        PointF corner = map.getProjection().toScreenLocation(zone.getPoint(2).toLatLng());
        // Screen y grows downward, so the drop is 60 px to the right of and 40 px above the
        // corner, that is to the north-east.
        PointF drop = new PointF(corner.x + 60, corner.y - 40);
        long t = SystemClock.uptimeMillis();
        LambicMapView mapView = activity.findViewById(R.id.fly_map_view);
        // Down, move and up events, 50 ms apart at the same pointer position sequence as the drag
        // helper, but the looper is not idled afterwards.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, drop.x, drop.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, drop.x, drop.y, 0));

        // The expected position is the drop pixel converted back through the same projection, so
        // the test does not depend on the camera's zoom or centre.
        LatLng dropped = map.getProjection().fromScreenLocation(drop);
        assertEquals(dropped.getLatitude(), zone.getPoint(2).getLat(), 1e-7);
        assertEquals(dropped.getLongitude(), zone.getPoint(2).getLng(), 1e-7);
        // Corner 1 keeps its longitude of 1.01, so only the dragged corner moved.
        assertEquals(1.01, zone.getPoint(1).getLng(), 1e-9);
        // the editor redraws the moved outline
        LineString edited = (LineString) single("edit-polygon-line-source").geometry();
        // Index 2 of the editor's line is the moved corner, with the same coordinates as the zone
        // now holds.
        assertEquals(Point.fromLngLat(zone.getPoint(2).getLng(), zone.getPoint(2).getLat()), edited.coordinates().get(2));
    }

    @Test
    public void aSearchedPlaceOrAPickedSuggestionMovesTheMapThere() throws Exception {
        // Two places are written: Toulouse as a bare point, and Paris as a point plus a bbox
        // ordered west, south, east, north.
        File places = File.createTempFile("places", ".geojson");
        Files.write(places.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.444,43.604]},"
                + "\"properties\":{\"name\":\"Toulouse, France\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.35,48.85]},"
                + "\"properties\":{\"name\":\"Paris, France\",\"bbox\":[2.22,48.81,2.47,48.9]}}]}")
                .getBytes(StandardCharsets.UTF_8));
        GeocodingServer geocoding = new GeocodingServer(0, places);
        geocoding.start();
        // Set after start so that it carries the running server's URL, and cleared in the finally
        // block so later tests do not see it.
        System.setProperty("goldilocks.geocoding.url", geocoding.getUrl());
        try {
            MissionPreparationActivity activity = open(new Intent());
            GeocoderAutoCompleteView search = activity.findViewById(R.id.preparation_map_search_location_widget);
            search.requestFocus();
            // typed and sent with the keyboard's search key: the map zooms in on the place
            search.setText("toulouse");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RealTime.waitUntil("the map on Toulouse",
                    () -> Math.abs(map.getCameraPosition().target.getLongitude() - 1.444) < 1e-9, 10000);
            assertEquals(43.604, map.getCameraPosition().target.getLatitude(), 1e-9);
            assertEquals(16, map.getCameraPosition().zoom, 0);
            // After the search the field shows the place's name instead of the typed text.
            assertEquals("Toulouse, France", search.getText().toString());

            // a suggestion picked while typing frames the place's bounds (west, south, east, north)
            search.setText("par");
            RealTime.waitUntil("the suggestion", () -> search.isPopupShowing()
                    && "Paris, France".equals(search.getAdapter().getItem(0)), 10000);
            // The latest popup window is the suggestion dropdown, and its content is the list of
            // suggestions.
            ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            list.performItemClick(list.getChildAt(0), 0, 0);
            RealTime.waitUntil("the map on Paris",
                    () -> Math.abs(map.getCameraPosition().target.getLongitude() - 2.345) < 1e-9, 10000);
            assertEquals(48.855, map.getCameraPosition().target.getLatitude(), 1e-9);
            assertTrue(map.getCameraPosition().zoom < 16);
        } finally {
            // Runs even when an assertion fails, so the property, the server and the temporary
            // file never outlive the test.
            System.clearProperty("goldilocks.geocoding.url");
            geocoding.stop();
            places.delete();
        }
    }

    @Test
    public void theTakeoffRotationHandleFollowsTheFinger() {
        MissionPreparationActivity activity = open(new Intent());
        // Flights tab, a new flight, "add takeoff" and a tap on the map that places it
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        RealTime.idle(500);
        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        RealTime.idle(500);
        activity.findViewById(R.id.fragment_add_flight_add_takeoff).performClick();
        RealTime.idle(500);
        LambicMapView mapView = activity.findViewById(R.id.fly_map_view);
        // A drag with the same start and end point acts as a tap, and the tap places the takeoff
        // at that pixel.
        drag(mapView, new PointF(460, 600), new PointF(460, 600));
        activity.findViewById(R.id.linked_to_wind_switch).performClick();
        RealTime.idle(200);
        // Point 0 of the handle's line is the takeoff centre and point 1 is the handle's end; both
        // are projected to pixels so they can be dragged.
        List<Point> arm = ((LineString) single("rotation-handle-takeoff-line-source").geometry()).coordinates();
        PointF centre = map.getProjection().toScreenLocation(new LatLng(arm.get(0).latitude(), arm.get(0).longitude()));
        PointF handle = map.getProjection().toScreenLocation(new LatLng(arm.get(1).latitude(), arm.get(1).longitude()));

        // the handle dragged due east of the takeoff ends due east of it
        drag(mapView, handle, new PointF(centre.x + 150, centre.y));

        arm = ((LineString) single("rotation-handle-takeoff-line-source").geometry()).coordinates();
        // A latitude equal to within 1e-6 and a larger longitude mean the handle now points due
        // east of the centre.
        assertEquals(arm.get(0).latitude(), arm.get(1).latitude(), 1e-6);
        assertTrue(arm.get(1).longitude() > arm.get(0).longitude());
    }

    /** A finger put down at one point of the map, moved to another and lifted. */
    private static void drag(LambicMapView mapView, PointF from, PointF to) {
        // The three events are 50 ms apart, share one down time and carry no modifier state.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.x, to.y, 0));
        // Idling after the up event lets the screen apply the gesture before the caller reads the
        // sources.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the preparation screen on the mission with the intent's extras, and takes its map. */
    private MissionPreparationActivity open(Intent extras) {
        // putExtra comes after putExtras, so this mission id wins over any extra with the same
        // key.
        Intent intent = new Intent(context, MissionPreparationActivity.class).putExtras(extras)
                .putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", mission.getId());
        MissionPreparationActivity activity =
                Robolectric.buildActivity(MissionPreparationActivity.class, intent).setup().get();
        // Idled before getMapAsync so the map's setup work has run, then idled again so the posted
        // callbacks set map and style before open returns.
        shadowOf(Looper.getMainLooper()).idle();
        LambicMapView mapView = activity.findViewById(R.id.fly_map_view);
        mapView.getMapAsync(m -> m.getStyle(s -> {
            // Both fields are set only inside the style callback, so style is never set on a map
            // whose style has not loaded.
            map = m;
            style = s;
        }));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private List<Feature> features(String sourceId) {
        // A null filter returns every feature of the source.
        return ((GeoJsonSource) style.getSource(sourceId)).querySourceFeatures(null);
    }

    private Feature single(String sourceId) {
        List<Feature> features = features(sourceId);
        // The source id is the assertion message, so a failure names the source that held zero or
        // several features.
        assertEquals(sourceId, 1, features.size());
        return features.get(0);
    }

    /** Waits for the end of a flight path build. */
    public static class PathBuilt {
        /**
         * A count of one, so the first countDown releases the waiting test and any later countDown
         * has no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Subscribe
        public void onEvent(FlightPathBuildEvent event) {
            if (event.building) {
                done.countDown();
            }
        }
    }
}
