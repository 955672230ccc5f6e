package com.dalvetia.goldilocks.ui.missions;

import static com.dalvetia.goldilocks.ui.missions.PrepScreen.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.delair.delairflightdeck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Scratch (not kept). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class PrepScratchTest {
    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String txt = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + txt + (v.getVisibility() != View.VISIBLE ? " [hidden]" : "") + (v.isEnabled() ? "" : " [disabled]"));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void walk() throws Exception {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dl.mkdirs();
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Placemark><name>A</name><Polygon><outerBoundaryIs><LinearRing><coordinates>0.001,0.001,0 0.003,0.001,0 0.003,0.003,0 0.001,0.003,0 0.001,0.001,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
            + "<Placemark><name>B</name><Polygon><outerBoundaryIs><LinearRing><coordinates>0.004,0.001,0 0.006,0.001,0 0.006,0.003,0 0.004,0.001,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
            + "</Document></kml>";
        Files.write(new File(dl, "fields.kml").toPath(), kml.getBytes("UTF-8"));
        MissionPreparationActivity a = openNewMission("Field A");
        a.findViewById(R.id.mission_prep_scope_import_button).performClick(); idle();
        a.findViewById(R.id.mission_prep_new_scope_area).performClick(); idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println(System.currentTimeMillis()%100000 + " SCRATCH dialog " + d);
        ListView files = d.findViewById(R.id.file_list);
        System.out.println(System.currentTimeMillis()%100000 + " SCRATCH files " + files.getAdapter().getCount());
        files.measure(500, 500); files.layout(0,0,500,500);
        files.performItemClick(files.getChildAt(0), 0, 0); idle();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(); settle();
        System.out.println(System.currentTimeMillis()%100000 + " SCRATCH last dialog " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
        for (String[] r : query("SELECT e.name, e.id_type, count(v.id) FROM missions_elements e LEFT JOIN missions_elements_vertices v ON v.id_mission_element = e.id GROUP BY e.id")) System.out.println(System.currentTimeMillis()%100000 + " SCRATCH row " + Arrays.toString(r));
        com.google.android.material.tabs.TabLayout tabs = a.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).view.performClick(); idle(); settle();
        a.findViewById(R.id.mission_prep_flight_add_btn).performClick(); settle();
        dump(a.findViewById(R.id.left_panel_container), "");
        ((android.widget.EditText) a.findViewById(R.id.fragment_add_flight_name_tv)).setText("Morning");
        ((android.widget.EditText) a.findViewById(R.id.fragment_add_flight_pilot_name_tv)).setText("jane doe");
        a.onBackPressed(); settle();
        for (String[] r : query("SELECT * FROM flights")) System.out.println(System.currentTimeMillis()%100000 + " SCRATCH flight " + Arrays.toString(r));
        for (String[] r : query("SELECT * FROM pilots")) System.out.println(System.currentTimeMillis()%100000 + " SCRATCH pilot " + Arrays.toString(r));
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.mission_prep_flight_list);
        System.out.println(System.currentTimeMillis()%100000 + " SCRATCH flights listed " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        dump(rv, "");
        rv.getChildAt(0).findViewById(R.id.flight_item_icon_more_actions).performClick(); idle();
        android.widget.PopupWindow pw = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("SCRATCH popup " + pw + " " + (pw == null ? null : pw.getContentView()));
        ListView menu = (ListView) pw.getContentView().findViewById(android.R.id.list);
        if (menu == null && pw.getContentView() instanceof ViewGroup) dump(pw.getContentView(), "");
        for (int i = 0; i < menu.getAdapter().getCount(); i++) System.out.println("SCRATCH item " + menu.getAdapter().getItem(i));
        menu.performItemClick(null, 1, 0); settle();
        System.out.println("SCRATCH after copy flights " + query("SELECT name FROM flights").size() + " listed " + rv.getAdapter().getItemCount());
    }
}
