/*
 * Runs the whole app once inside Robolectric against a local YqlServer loaded from the places CSV.
 * The server's address reaches the app through the yql.url system property. The steps follow the
 * order of a real first use: launch, place and confirm a widget, then send a location fix. It then
 * polls until the widget shows a place, prints the widget's text fields and asserts nothing.
 */
package kr.co.braretro.technology.clock.widget.free;

import static kr.co.braretro.technology.clock.widget.free.TestSupport.idle;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yql.YqlServer;

/**
 * The app's start (README): Robolectric plays the phone and the home screen. It opens the app from
 * the launcher, places a widget, configures it, hands the phone a location fix near Seoul and
 * prints what the widget shows once the weather has come. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        YqlServer yql = YqlServer.start(Paths.get("stubs/yql/places.csv"));
        // The address is set before any activity or widget starts, so it is already in place when
        // the first request is made.
        System.setProperty("yql.url", yql.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The phone's clock and its network location.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The network provider is enabled before MainActivity starts, so the app finds it
            // enabled when it asks for a location.
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Robolectric.buildActivity(MainActivity.class).setup();

            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            // The shadow creates a widget bound to the provider and layout and returns the id that
            // the configure intent carries.
            int id = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setClass(app, WeatherWidgetConfigure.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            WeatherWidgetConfigure screen = Robolectric.buildActivity(WeatherWidgetConfigure.class, configure).setup().get();
            // idle() drains the main looper so the screen's setup work and, below, the work posted
            // by the click are finished before the next step.
            idle();
            screen.findViewById(R.id.btn_done).performClick();
            idle();

            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(37.56);
            fix.setLongitude(126.98);
            fix.setTime(System.currentTimeMillis());
            // The fix goes to whatever listeners the app registered with the location manager; its
            // time is set to now.
            shadowOf(location).simulateLocation(fix);

            View widget = shadowOf(widgets).getViewFor(id);
            // Up to 200 rounds of 50 ms real sleep plus 50 ms of looper time, about ten seconds,
            // until the place text appears. The request runs on another thread, so real time has
            // to pass, and the view is read again each round.
            for (int i = 0; i < 200 && text(widget, R.id.location_view).isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                widget = shadowOf(widgets).getViewFor(id);
            }
            // If the loop ran out, the place and weather lines print empty and nothing fails.
            System.out.println("Widget " + id + ":");
            System.out.println("  time:      " + text(widget, R.id.time_view) + " " + text(widget, R.id.am_pm));
            System.out.println("  date:      " + text(widget, R.id.date_view));
            System.out.println("  place:     " + text(widget, R.id.location_view));
            System.out.println("  weather:   " + text(widget, R.id.temp_view) + ", " + text(widget, R.id.condition_view));
            System.out.println("  updated:   " + text(widget, R.id.update_view));
        } finally {
            // Stopped in finally so the server shuts down even when a step throws.
            yql.stop();
        }
    }
}
