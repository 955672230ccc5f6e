package com.dalvetia.goldilocks.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.delair.delairflightdeck.R;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Scratch (not kept). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class MapScratchTest {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void waitIdle() throws Exception { for (int i = 0; i < 20; i++) { Thread.sleep(50); idle(); } }

    @Test
    public void walk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("tac_accepted", true).putBoolean("privacy_asked", true).commit();
        Project mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.00, 1.01));
        field.addPoint(new GeoPosition(43.01, 1.01));
        field.setId(new MissionElementDao(context).insertElements(mission.getId(), field));
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, mission.getId());
        Project session = repository.getSession();
        Flight flight = repository.createFlight();
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.999, 0.999), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) session.findItemById(field.getId())));
        repository.updateFlight(flight);
        com.dalvetia.goldilocks.download.DownloadExecutor.buildFlightPath(session, flight, true);
        for (int i = 0; i < 100 && flight.getWaypoints().get(0).getSegments().size() < 2; i++) Thread.sleep(50);
        Thread.sleep(500);
        System.out.println("SCRATCH built " + flight.getWaypoints().get(0).getSegments().size());

        Intent intent = new Intent(context, MissionPreparationActivity.class);
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", mission.getId());
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_FLIGHT_ID", flight.getId());
        MissionPreparationActivity a = Robolectric.buildActivity(MissionPreparationActivity.class, intent).setup().get();
        waitIdle();
        LambicMapView map = a.findViewById(R.id.fly_map_view);
        System.out.println("SCRATCH map size " + map.getWidth() + "x" + map.getHeight());
        Style[] st = new Style[1];
        map.getMapAsync(m -> m.getStyle(s -> st[0] = s));
        Map<String, Source> sources = ReflectionHelpers.getField(st[0], "sources");
        for (Map.Entry<String, Source> e : sources.entrySet()) {
            if (e.getValue() instanceof GeoJsonSource) {
                java.util.List<Feature> fs = ((GeoJsonSource) e.getValue()).querySourceFeatures(null);
                System.out.println("SCRATCH source " + e.getKey() + " " + fs.size());
                for (Feature f : fs) System.out.println("SCRATCH    " + f.geometry().type() + " " + f.properties() + " " + (f.geometry().toJson().length() > 400 ? f.geometry().toJson().substring(0, 400) : f.geometry().toJson()));
            }
        }
        System.out.println("SCRATCH takeoff " + flight.getTakeoff().getCenter() + " landing " + flight.getLanding().getCenter() + " next " + flight.getNextFlightPoint());
        Flight shown = com.dalvetia.goldilocks.models.FlightManagerProvider.getInstance().getFlightManager().findPageByName(flight.getId());
        System.out.println("SCRATCH same flight " + (shown == flight) + " path " + shown.collectPathPoints(false));
        for (com.dalvetia.goldilocks.models.connection.ConnectionPath cp : shown.getConnections()) System.out.println("SCRATCH conn " + cp.getWaypoints());
        for (ConnectionSegment cs : shown.getWaypoints()) System.out.println("SCRATCH seg " + cs.getSegments());
        System.out.println("SCRATCH layers " + ReflectionHelpers.getField(st[0], "layers").toString());
    }
}
