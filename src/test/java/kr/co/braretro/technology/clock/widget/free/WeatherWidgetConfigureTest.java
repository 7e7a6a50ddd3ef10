/*
 * Drives WeatherWidgetConfigure under Robolectric. It opens from a configure intent and shows the
 * stored ClockOptions through button backgrounds in the enable and disable colors. On done it
 * saves the new choices, returns the widget id, arms a WeatherUpdateService alarm and redraws the
 * widget. Purchase tests go through the static IabHelper.PURCHASES store, which tearDown empties
 * so a premium purchase does not carry into later tests.
 */
package kr.co.braretro.technology.clock.widget.free;

import static kr.co.braretro.technology.clock.widget.free.TestSupport.idle;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;
import kr.co.braretro.technology.clock.widget.free.service.WeatherUpdateService;
import kr.co.braretro.technology.clock.widget.free.util.IabHelper;
import kr.co.braretro.technology.clock.widget.free.util.Purchase;

/** The configuration screen and its premium check. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetConfigureTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        IabHelper.PURCHASES.erasePurchase("premium");
    }

    private WeatherWidgetConfigure open(int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WeatherWidgetConfigure.class);
        // INVALID_APPWIDGET_ID means no extra is sent at all, so the screen gets no id.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        WeatherWidgetConfigure screen = Robolectric.buildActivity(WeatherWidgetConfigure.class, intent).setup().get();
        idle();
        return screen;
    }

    private int background(Activity screen, int id) {
        // Expects a plain ColorDrawable background; any other drawable fails the cast.
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void closesWithoutAWidgetId() {
        assertTrue(open(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
    }

    @Test
    public void doneSavesTheChosenOptionsAndRedrawsTheWidget() {
        // Stored unit 1 and update time 2 should show as Celsius and 40 minutes selected, while
        // the hour and color buttons show the 12-hour form and the default color.
        ClockOptions stored = app.getClockOptions();
        stored.setTemperatureUnit(1);
        stored.setUpdateTime(2);
        stored.save();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);
        WeatherWidgetConfigure screen = open(id);

        int enable = app.getResources().getColor(R.color.enable);
        int disable = app.getResources().getColor(R.color.disable);
        assertEquals(enable, background(screen, R.id.btn_hour_12));
        assertEquals(disable, background(screen, R.id.btn_temp_f));
        assertEquals(enable, background(screen, R.id.btn_temp_c));
        assertEquals(enable, background(screen, R.id.btn_default_color));
        assertEquals(disable, background(screen, R.id.btn_10min));
        assertEquals(enable, background(screen, R.id.btn_40min));

        // 1970-01-02 13:05 UTC on the phone's clock.
        SystemClock.setCurrentTimeMillis(((24 + 13) * 60 + 5) * 60 * 1000L);
        // Each click moves the enable color within its group; the color choice goes through
        // listener.onOk, as the color dialog would call it, with null for the dialog.
        screen.findViewById(R.id.btn_hour_24).performClick();
        screen.findViewById(R.id.btn_temp_c).performClick();
        screen.findViewById(R.id.btn_select_color).performClick();
        screen.listener.onOk(null, Color.YELLOW);
        screen.findViewById(R.id.btn_20min).performClick();
        assertEquals(enable, background(screen, R.id.btn_hour_24));
        assertEquals(Color.YELLOW, background(screen, R.id.btn_select_color));
        assertEquals(disable, background(screen, R.id.btn_default_color));
        assertEquals(enable, background(screen, R.id.btn_20min));
        assertEquals(disable, background(screen, R.id.btn_40min));

        screen.findViewById(R.id.btn_done).performClick();
        idle();

        ClockOptions saved = new ClockOptions(app);
        saved.load();
        // 1 is the 24-hour form and Celsius; update index 1 is the 20-minute interval checked on
        // the alarm below.
        assertEquals(1, saved.getTimeFormat());
        assertEquals(1, saved.getTemperatureUnit());
        assertEquals(Color.YELLOW, saved.getTextColor());
        assertEquals(1, saved.getUpdateTime());
        // The widget id is persisted, so it can be read back from the app without the activity.
        assertEquals(id, WeatherWidgetConfigure.loadAppWidgetId(app));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Finds the alarm by its interval and by the service its PendingIntent starts.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 20 * 60 * 1000L
                && WeatherUpdateService.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

        View widget = shadowOf(widgets).getViewFor(id);
        // The phone clock set above gives 13:05 with no AM/PM in the 24-hour form, and the chosen
        // color reaches the time text.
        assertEquals("13:05", text(widget, R.id.time_view));
        assertEquals("", text(widget, R.id.am_pm));
        assertEquals(Color.YELLOW, ((TextView) widget.findViewById(R.id.time_view)).getCurrentTextColor());
    }

    @Test
    public void freeUserGetsAnAdAndAPurchaseUpdateMakesThemPremium() {
        // Any valid id opens the screen; no widget has to exist for it.
        WeatherWidgetConfigure screen = open(1);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.splashLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mainLayout).getVisibility());
        assertFalse(app.getSettings().isPremium());
        ViewGroup adLayout = (ViewGroup) screen.findViewById(R.id.adLayout);
        assertEquals(1, adLayout.getChildCount());
        // The ad refreshes: a second load keeps the one attached view.
        ((NativeExpressAdView) adLayout.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(1, adLayout.getChildCount());

        // A purchase stored first and then the billing broadcast make the app re-check and turn
        // premium on.
        IabHelper.PURCHASES.addPurchase(new Purchase("premium", ""));
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertTrue(app.getSettings().isPremium());
    }

    @Test
    public void premiumUserGetsNoAd() {
        // The purchase exists before the screen opens, so no ad is attached.
        IabHelper.PURCHASES.addPurchase(new Purchase("premium", ""));
        WeatherWidgetConfigure screen = open(1);
        assertTrue(app.getSettings().isPremium());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.adLayout)).getChildCount());
    }
}
