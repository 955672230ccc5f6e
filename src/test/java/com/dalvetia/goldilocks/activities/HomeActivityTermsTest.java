package com.dalvetia.goldilocks.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.delair.delairflightdeck.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the real application (GoldilocksApplication.onCreate, then the launcher HomeActivity) and
 * goes through the terms and conditions gate shown on the first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeActivityTermsTest.DeviceLikeApplication.class)
public class HomeActivityTermsTest {

    /**
     * The manifest's application, run in a sandbox first made to look like a device: Robolectric
     * creates the application before any @Before, so the set-up goes here.
     */
    public static class DeviceLikeApplication extends GoldilocksApplication {
        @Override
        public void onCreate() {
            // A device's network info always has a type name; Robolectric's default has none.
            NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
            shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(mobile);
            // The default EventBus may be installed once per process, but Robolectric creates an
            // application per test in one class loader.
            ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
            // the update check at start goes to this machine, where nothing listens
            System.setProperty("goldilocks.update.url", "http://127.0.0.1:9/");
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("goldilocks.update.url");
    }

    @Test
    public void okIsEnabledOnlyOnceTheBoxIsTickedAndAcceptanceIsStored() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = terms.getButton(DialogInterface.BUTTON_POSITIVE);
        CheckBox accept = terms.findViewById(R.id.tac_accept_checkbox);

        assertFalse(ok.isEnabled());
        accept.performClick();
        assertTrue(ok.isEnabled());
        accept.performClick();
        assertFalse(ok.isEnabled());

        accept.performClick();
        ok.performClick();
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

        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tac_accepted", false));
    }
}
