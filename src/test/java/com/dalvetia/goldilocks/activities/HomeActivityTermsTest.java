/*
 * Builds HomeActivity through Robolectric's whole lifecycle and works the terms dialog it shows on
 * a first start. That dialog is taken as the latest dialog, its checkbox controls the positive
 * button, and the outcome is read from the default shared preferences key "tac_accepted" and from
 * whether the activity is finishing.
 */
package com.dalvetia.goldilocks.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the real application (GoldilocksApplication.onCreate, then the launcher HomeActivity) and
 * goes through the terms and conditions gate shown on the first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HomeActivityTermsTest {

    @After
    public void tearDown() {
        // pointServersHere only sets this property when it is unset, so clearing it lets the next
        // test's application choose the address again.
        System.clearProperty("goldilocks.update.url");
    }

    @Test
    public void okIsEnabledOnlyOnceTheBoxIsTickedAndAcceptanceIsStored() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Right after setup the terms dialog has to be the most recently shown dialog.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = terms.getButton(DialogInterface.BUTTON_POSITIVE);
        CheckBox accept = terms.findViewById(R.id.tac_accept_checkbox);

        // The OK button follows the box on every click, in both directions, so it is checked
        // enabled and then disabled again.
        assertFalse(ok.isEnabled());
        accept.performClick();
        assertTrue(ok.isEnabled());
        accept.performClick();
        assertFalse(ok.isEnabled());

        accept.performClick();
        ok.performClick();
        // Runs what the OK click posted to the main looper, such as storing the choice and showing
        // the next dialog, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("tac_accepted", false));
        // the privacy choices follow the accepted terms
        assertNotSame(terms, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheTermsClosesTheAppWithoutAcceptance() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();

        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the negative button is pressed, so the activity finishing shows that cancelling
        // closes the app, and the preference stays false.
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tac_accepted", false));
    }
}
