package com.dalvetia.goldilocks.ui.missions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.delair.delairflightdeck.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the mission-preparation tests share: the way in from Home, taps on the map, waiting for
 * the app's background work, and reading rows back from the missions database.
 */
final class PrepScreen {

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and runs what they post to the main thread. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            idle();
        }
    }

    /** A finger down and up at a point of the view (view pixels). */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Rows of a query on the app's missions database, each as its columns' text. */
    static List<String[]> query(String sql, String... args) {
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
}
