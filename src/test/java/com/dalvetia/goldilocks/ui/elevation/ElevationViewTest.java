/*
 * Inserts a mission, opens mission preparation on it and creates a flight, then posts a
 * reachable-flight elevation profile on the default event bus and polls until the profile chart
 * has data. The checks read the chart back: a terrain set with one entry per ground sample, and a
 * flight set holding only the samples that carry a marker or a climb alert, with distances turned
 * from metres into kilometres. The climb alert must colour its point and the show button orange
 * and set the view's status to a slope issue.
 */
package com.dalvetia.goldilocks.ui.elevation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.ElevationStatusEvent;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.delair.delairflightdeck.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An elevation profile posted for a flight reaches the preparation screen's map, which charts it
 * in its reachable-flight elevation view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class ElevationViewTest {

    @Test
    public void reachableProfileIsChartedAsTerrainAndFlightAltitudes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Project mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        Intent intent = new Intent(context, MissionPreparationActivity.class)
                .putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", mission.getId());
        MissionPreparationActivity activity =
                Robolectric.buildActivity(MissionPreparationActivity.class, intent).setup().get();
        // The profile posted below is built for this flight.
        Flight flight = FlightRepository.getInstance(context, mission.getId()).createFlight();

        // 90 m of ground sampled every 30 m; the path is marked at both ends and has a climb
        // alert at 60 m
        Map<Integer, Float> markers = new HashMap<>();
        // Markers are keyed by sample index, not distance: index 0 is at 0 m and index 3 at 90 m,
        // with flight heights of 130 m and 140 m.
        markers.put(0, 130f);
        markers.put(3, 140f);
        Map<Integer, Float> climbs = new HashMap<>();
        // Index 2 is the sample at 60 m, so the climb alert sits there at a flight height of 150
        // m.
        climbs.put(2, 150f);
        // Distances and terrain heights are paired by index, so sample 3 is 115 m of ground at 90
        // m.
        EventBus.getDefault().post(new ElevationProfile(ElevationStatusEvent.ProfileType.REACHABLE, flight,
                Arrays.asList(0f, 30f, 60f, 90f), Arrays.asList(100f, 110f, 120f, 115f),
                markers, new HashMap<>(), climbs, new HashMap<>(), 0, 0, -1f));

        ElevationView view = activity.findViewById(R.id.view_elevation_reachable_flight);
        LineChart chart = view.findViewById(R.id.eg_graph);
        // the chart is built on the view's worker thread and applied on the main thread
        for (int i = 0; i < 200 && chart.getData() == null; i++) {
            // The sleep gives the worker thread time to build the chart, and idling the main
            // looper runs the step that applies it; after 200 tries the loop stops and a chart
            // still without data fails at the next line.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        LineData data = chart.getData();
        assertEquals(2, data.getDataSetCount());
        // flight first, then terrain; distances in kilometres, heights in metres
        LineDataSet path = (LineDataSet) data.getDataSetByIndex(0);
        LineDataSet terrain = (LineDataSet) data.getDataSetByIndex(1);
        // Each of the four ground samples becomes one terrain entry.
        assertEquals(4, terrain.getEntryCount());
        // 90 m divided by 1000 gives 0.09 km.
        assertEquals(0.09f, terrain.getEntryForIndex(3).getX(), 1e-6);
        assertEquals(115f, terrain.getEntryForIndex(3).getY(), 1e-6);
        // Only indexes 0, 2 and 3 are marked or alerted, so the path has three points; its second
        // point is the climb at 60 m, giving 0.06 km and 150 m.
        assertEquals(3, path.getEntryCount());
        assertEquals(0.06f, path.getEntryForIndex(1).getX(), 1e-6);
        assertEquals(150f, path.getEntryForIndex(1).getY(), 1e-6);
        int orange = ContextCompat.getColor(context, android.R.color.holo_orange_light);
        // Only the alerted point's circle is checked for orange.
        assertEquals(orange, path.getCircleColor(1));
        assertEquals(ElevationView.ElevationStatus.SLOPE_ISSUE, view.getElevationStatus());
        // the button that opens the profile turns orange for the climb alert
        Button show = activity.findViewById(R.id.button_show_elevation);
        assertEquals(orange, show.getBackgroundTintList().getDefaultColor());
    }
}
