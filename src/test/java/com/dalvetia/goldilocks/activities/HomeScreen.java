package com.dalvetia.goldilocks.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.logging.UsageTracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Steps the Home tests share: a start past the first-run questions, the main looper, and the
 * texts a screen or dialog shows.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    /**
     * Stores the answers of an earlier start (terms accepted, this version's release notes seen) and
     * points the usage tracker, which keeps the preferences of the first application of the JVM,
     * at this test's preferences.
     */
    public static void pastFirstStart(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("tac_accepted", true)
                .putString("application version", "6.1.4")
                .commit();
        ReflectionHelpers.setStaticField(UsageTracker.class, "prefs",
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    /** Starts the launcher activity as the host does and lets its first tasks run. */
    public static HomeActivity start() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last, which must still be showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("No dialog is showing");
        }
        return dialog;
    }

    /**
     * The showing dialog that shows text, or null. Dialogs of background work (a failed firmware
     * check warns) may come in between, so tests look for theirs.
     */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The first activity started (from any context) with this intent action; earlier ones are skipped. */
    public static Intent started(Context context, String action) {
        Intent intent;
        while ((intent = Shadows.shadowOf((Application) context.getApplicationContext()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("Nothing started with " + action);
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, null);
        return texts;
    }

    /** The visible text view under root showing exactly text. */
    public static TextView withText(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, new ArrayList<>(), view -> {
            if (view.getText().toString().equals(text)) {
                found.add(view);
            }
        });
        if (found.isEmpty()) {
            throw new AssertionError("No \"" + text + "\" among " + texts(root));
        }
        return found.get(0);
    }

    /** Picks the entry with the title in the popup menu shown last. */
    public static void pickMenuEntry(String title) {
        ListView menu = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItem(i)))) {
                menu.performItemClick(menu.getChildAt(i), i, items.getItemId(i));
                return;
            }
        }
        throw new AssertionError("No menu entry " + title);
    }

    /** Clicks the visible view showing text, or the nearest clickable parent of it. */
    public static void click(View root, String text) {
        View view = withText(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void collect(View view, List<String> texts, Consumer<TextView> each) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (each != null) {
                each.accept((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, each);
            }
        }
    }
}
