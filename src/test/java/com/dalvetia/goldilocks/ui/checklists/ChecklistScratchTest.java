package com.dalvetia.goldilocks.ui.checklists;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.NewChecklistActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.standin.dronelink.DroneStandIn;
import com.delair.delairflightdeck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/** Scratch (not kept). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ChecklistScratchTest {
    void idle(int n) throws Exception { for (int i = 0; i < n; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); } }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? safeName(v) : "";
        String txt = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() == View.VISIBLE) System.out.println("SCRATCH " + ind + v.getClass().getSimpleName() + " " + id + txt);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static String safeName(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }

    @Test
    public void walk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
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
        Flight flight = repository.createFlight();
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.999, 0.999), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight, (CoverZone) repository.getSession().findItemById(field.getId())));
        repository.updateFlight(flight);
        System.out.println("SCRATCH part " + flight.getDroneModel().getPartNumberName() + " path " + flight.getPathPoints().size() + " wps " + flight.getWaypoints().size());

        File saf = new File(FileHelper.getSafFilesDirectory(), "UX110042.saf");
        try (FileWriter w = new FileWriter(saf)) {
            w.write("{\"version\":\"1\",\"creation_author\":\"pilot\",\"creation_date\":\"2024-01-01\",\"description\":\"Survey drone of the north farm team, spring season\",\"system_usage\":\"survey\",\"system_name\":\"UX110042\",\"part_number\":\"UX11\",\"serial_number\":\"42\",\"access\":[]}");
        }
        DroneStandIn drone = new DroneStandIn().start(0, -1);
        drone.play("every 500 GX 11 mode=STANDBY phase=READY_TO_TAKEOFF sats=14 lat=43.0 lon=1.0 accuracy=1.2 battery=95 batteryVoltage=16.4 calMag=WARNING\nevery 1000 CU 0 freeGb=12 totalGb=32\n");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_key_comm_profile", 0)
                .putString("pref_key_ip", "127.0.0.1").putInt("pref_key_port", drone.tcpPort())
                .putBoolean("pref_key_use_tcp", true).putBoolean("pref_key_use_drop", false).commit();

        Intent intent = new Intent(context, NewChecklistActivity.class);
        intent.putExtra("NewChecklistActivity.INTENT_PARAM_MISSION_ID", mission.getId());
        intent.putExtra("NewChecklistActivity.INTENT_PARAM_FLIGHT_ID", flight.getId());
        ActivityController<NewChecklistActivity> c = Robolectric.buildActivity(NewChecklistActivity.class, intent).setup();
        NewChecklistActivity a = c.get();
        idle(10);
        com.dalvetia.goldilocks.ui.viewpagers.ViewPager vp = a.getViewPager();
        System.out.println("SCRATCH pages " + vp.getAdapter().getCount());
        for (int p = 0; p < vp.getAdapter().getCount(); p++) {
            vp.setCurrentItem(p); idle(4);
            System.out.println("SCRATCH === page " + p + " " + vp.getAdapter().getPageTitle(p));
        }
        vp.setCurrentItem(2); idle(5);
        View root = a.findViewById(android.R.id.content);
        root.measure(1080, 1920); root.layout(0,0,1080,1920);
        dump(a.findViewById(R.id.viewpager), "");
        a.findViewById(R.id.btn_bind).performClick();
        idle(80);
        System.out.println("SCRATCH received " + drone.received());
        dump(a.findViewById(R.id.viewpager), "");
        vp.setCurrentItem(3); idle(10);
        dump(a.findViewById(R.id.viewpager), "");
        c.pause().stop().destroy();
        drone.stop();
    }
}
