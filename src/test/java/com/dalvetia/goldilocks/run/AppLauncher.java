/*
 * Starts the home screen outside any test suite. Robolectric lays it out at 800 by 1280 dp with
 * native graphics. The launcher prints every visible text, including any dialog on top, and saves
 * a PNG rendering. main runs start through JUnit so that the Robolectric runner named in RunWith
 * sets up the Android environment.
 */
package com.dalvetia.goldilocks.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would, under Robolectric: the manifest's application class (made device-like by TestApplication) is created
 * and the launcher activity started; prints the texts the screen shows and saves a PNG of it.
 * Run with {@code mvn -q test-compile exec:java} (see README). Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestApplication.class, qualifiers = "w800dp-h1280dp-mdpi")
public class AppLauncher {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling start directly is what lets
        // RobolectricTestRunner provide the shadowed Android classes.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves threads running
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This runs tasks the activity posted while resuming, so layouts and any dialog exist
        // before they are read.
        ShadowLooper.idleMainLooper();
        View root = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getSimpleName());
        printTexts(root);
        // getLatestDialog returns null when no dialog was created, and a created dialog may
        // already be dismissed, so both cases are checked.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // At mdpi one dp is one pixel, so the bitmap matches the laid-out decor view in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screenshot" system property overrides the output path, and the default is relative
        // to the working directory.
        File out = new File(System.getProperty("screenshot", "target/home.png"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints texts in layout order.
     */
    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped even if
        // they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents also print.
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
