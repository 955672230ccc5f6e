package com.dalvetia.goldilocks.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.Polygon2;
import com.delair.delairflightdeck.R;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** Scratch (not kept). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class DragScratchTest {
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

        Intent intent = new Intent(context, MissionPreparationActivity.class);
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", mission.getId());
        MissionPreparationActivity a = Robolectric.buildActivity(MissionPreparationActivity.class, intent).setup().get();
        waitIdle();
        PrepDump.dump(a.findViewById(R.id.left_panel_container), "");
        View more = a.findViewById(R.id.icon_more_actions);
        System.out.println("SCRATCH more " + more);
        more.performClick();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_edit));
        idle();
        Polygon2 zone = (Polygon2) FlightManagerProvider.getInstance().getFlightManager().getItems().get(0);
        System.out.println("SCRATCH editable " + zone.isEditable() + " pts " + zone.getPoints());
        LambicMapView map = a.findViewById(R.id.fly_map_view);
        MapboxMap[] mm = new MapboxMap[1];
        map.getMapAsync(m -> mm[0] = m);
        System.out.println("SCRATCH camera " + mm[0].getCameraPosition() + " size " + map.getWidth() + "x" + map.getHeight());
        PointF p = mm[0].getProjection().toScreenLocation(zone.getPoint(2).toLatLng());
        System.out.println("SCRATCH screen " + p);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p.x + 60, p.y - 40, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x + 60, p.y - 40, 0));
        idle();
        System.out.println("SCRATCH after " + zone.getPoints());
        Style[] st = new Style[1];
        mm[0].getStyle(s -> st[0] = s);
        for (String id : new String[]{"edit-polygon-line-source", "edit-polygon-circle-source", "all-polygons-line-source"}) {
            for (Feature f : ((GeoJsonSource) st[0].getSource(id)).querySourceFeatures(null))
                System.out.println("SCRATCH " + id + " " + f.properties() + " " + f.geometry().toJson());
        }
    }
}
