/*
 * Checks MainActivity under Robolectric. After setup, the splash gives way to the main layout with
 * one native ad view. With an install date four days back, the rate prompt appears on exactly the
 * LAUNCH_TIMES-th launch and not after it is declined. launch() drains the main looper after setup
 * so posted work finishes before any assertion.
 */
package kr.co.braretro.technology.clock.widget.free;

import static kr.co.braretro.technology.clock.widget.free.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen and its rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void opensWithTheMainLayoutAndTheLoadedAdAttached() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashLayout).getVisibility());
        ViewGroup adLayout = activity.findViewById(R.id.adLayout);
        // Exactly one child means the ad view was attached once.
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof NativeExpressAdView);

        // The ad refreshes: a second load keeps the one attached view.
        ((NativeExpressAdView) adLayout.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(1, adLayout.getChildCount());
    }

    @Test
    public void ratePromptShowsOnceDueAndNotAfterTheUserDeclines() {
        Context context = RuntimeEnvironment.getApplication();
        // Installed four days ago.
        context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        // LAUNCH_TIMES - 1 launches, each expected to show no dialog; the launch after the loop is
        // the one that should prompt.
        for (int i = 1; i < RateThisApp.LAUNCH_TIMES; i++) {
            launch();
            assertNull("launch " + i, ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Declining should stop the prompt for good; reset() clears the shadow's record, so the
        // next check sees only a dialog shown by the new launch.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
