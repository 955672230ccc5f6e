package com.dalvetia.goldilocks.ui.missions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.activities.HomeScreen;
import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.delair.delairflightdeck.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * What the mission-preparation tests share: the way in from Home, taps on the map, waiting for
 * the app's background work, and reading rows back from the missions database.
 */
public final class PrepScreen {

    private PrepScreen() {
    }

    /**
     * Starts the app at Home (terms already accepted), creates a mission with the name through
     * the create dialog and opens the preparation screen it starts.
     */
    static MissionPreparationActivity openNewMission(String name) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tac_accepted", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // whatever Home shows first (release notes, privacy choices) is closed
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
        }
        home.findViewById(R.id.missions_create_btn).performClick();
        idle();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.dialog_create_mission_name)).setText(name);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        MissionPreparationActivity activity =
                Robolectric.buildActivity(MissionPreparationActivity.class, next).setup().get();
        settle();
        return activity;
    }

    /**
     * On a device the public folders stay where they are for the life of the app, and the import
     * dialogs keep the Downloads folder they found first; Robolectric would give each test its
     * own. So every test of this JVM gets the same folder, emptied: tests call this first.
     */
    static void useDeviceStorage() {
        // The app cached its base folder and loaded its elevation tiles from the sandbox's own
        // storage when it started: both are found again under this one.
        ReflectionHelpers.setStaticField(FileHelper.class, "baseDirectory", null);
        ReflectionHelpers.setStaticField(DemManager.class, "instance", null);
        try {
            String root = System.getProperty("prep.test.storage");
            if (root == null) {
                root = Files.createTempDirectory("storage").toString();
                System.setProperty("prep.test.storage", root);
            }
            ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(root));
            // nor maps, elevation tiles or models in the app's own folders
            deleteContents(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            deleteContents(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background tasks finish and runs what they post to the main thread, the main thread's
     * clock going on as the real time does (frames, delayed posts).
     */
    static void settle() {
        RealTime.idle(500);
    }

    /** A finger down and up at a point of the view (view pixels). */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Rows of a query on the app's missions database, each as its columns' text. */
    public static List<String[]> query(String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("solight_mission.db").getPath();
        List<String[]> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Switches the left panel to one of its tabs (0 zones, 1 map, 2 flights) as a tap on it. */
    static void openTab(MissionPreparationActivity activity, int index) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(index).view.performClick();
        settle();
    }

    /** Picks the entry with the title in the popup menu shown last. */
    static void pickMenuItem(String title) {
        HomeScreen.pickMenuEntry(title);
        settle();
    }

    /** Writes a file into the public Downloads folder, where the import dialogs look. */
    static File putInDownloads(String name, byte[] content) throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** A KML document with one placemark polygon per ring ("lon,lat lon,lat ..."). */
    static byte[] kml(String... rings) {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
        for (String ring : rings) {
            kml.append("<Placemark><name>Field</name><Polygon><outerBoundaryIs><LinearRing><coordinates>")
                    .append(ring).append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>");
        }
        return kml.append("</Document></kml>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Imports the KML file in Downloads as areas (or no-fly zones) the way a user does: Import,
     * the zone type, the file, OK.
     */
    static void importKml(MissionPreparationActivity activity, String fileName, boolean areas) {
        activity.findViewById(R.id.mission_prep_scope_import_button).performClick();
        idle();
        activity.findViewById(areas ? R.id.mission_prep_new_scope_area : R.id.mission_prep_new_scope_no_fly_zone).performClick();
        idle();
        pickFile(fileName);
        settle();
        settle();
    }

    /** In the file-list dialog on top (KML or elevation model import): the file, then OK. */
    static void pickFile(String fileName) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = dialog.findViewById(R.id.file_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((File) files.getAdapter().getItem(i)).getName().equals(fileName)) {
                files.performItemClick(files.getChildAt(i), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The features the map currently holds in a GeoJSON source, none when it is missing. */
    static List<Feature> mapFeatures(MissionPreparationActivity activity, String sourceId) {
        List<Feature> features = new ArrayList<>();
        idle();
        MapboxMap map = map(activity);
        map.getStyle((Style style) -> {
            GeoJsonSource source = (GeoJsonSource) style.getSource(sourceId);
            if (source != null) {
                features.addAll(source.querySourceFeatures(null));
            }
        });
        return features;
    }

    /** The map's camera target as {latitude, longitude}. */
    static double[] cameraTarget(MissionPreparationActivity activity) {
        MapboxMap map = map(activity);
        return new double[]{map.getCameraPosition().target.getLatitude(),
                map.getCameraPosition().target.getLongitude()};
    }

    /** The map of the preparation screen (handed out on the main thread's next turn). */
    static MapboxMap map(MissionPreparationActivity activity) {
        MapboxMap[] map = new MapboxMap[1];
        activity.getMapController().getMapController().getMapView().getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** An area of about 200 m by 220 m just north-east of where the map opens (0, 0). */
    static final String AREA_RING = "0.001,0.001,0 0.003,0.001,0 0.003,0.003,0 0.001,0.003,0 0.001,0.001,0";

    /**
     * Imports the area, opens the Flights tab, adds a flight and gives it the area, a takeoff and
     * a landing strip tapped on the map south of it: the details panel of a flight that is ready.
     */
    static void planFlight(MissionPreparationActivity activity) throws IOException {
        selectArea(activity);
        activity.findViewById(R.id.done_btn).performClick();
        settle();
        View map = activity.findViewById(R.id.fly_map_view);
        activity.findViewById(R.id.fragment_add_flight_add_takeoff).performClick();
        settle();
        tap(map, 460, 600);
        activity.findViewById(R.id.add_takeoff_button_done).performClick();
        settle();
        activity.findViewById(R.id.fragment_add_flight_select_landing).performClick();
        settle();
        tap(map, 600, 600);
        activity.findViewById(R.id.select_landing_settings_button_done).performClick();
        settle();
    }

    /**
     * Imports the area, opens the Flights tab, adds a flight and picks the area in its areas panel,
     * which stays open.
     */
    static void selectArea(MissionPreparationActivity activity) throws IOException {
        putInDownloads("area.kml", kml(AREA_RING));
        importKml(activity, "area.kml", true);
        openTab(activity, 2);
        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        settle();
        activity.findViewById(R.id.fragment_add_flight_add_area_tv).performClick();
        settle();
        layOut((RecyclerView) activity.findViewById(R.id.available_areas_recyclerview)).getChildAt(0).performClick();
        settle();
    }

    /** Measures and lays out a list that sits outside the visible part of the screen. */
    static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 1200);
        return view;
    }

    /** The row of the flight list at the position. */
    static View flightRow(MissionPreparationActivity activity, int position) {
        RecyclerView list = layOut(activity.findViewById(R.id.mission_prep_flight_list));
        return list.getChildAt(position);
    }

    /** Lets the app work until the condition holds (at most 20 s of waiting). */
    static void waitUntil(java.util.function.BooleanSupplier condition) {
        RealTime.waitUntil("the app to get there", condition, 20000);
    }
}
