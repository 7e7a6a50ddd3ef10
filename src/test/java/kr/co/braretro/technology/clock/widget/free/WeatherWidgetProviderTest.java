/*
 * Robolectric tests that drive the weather widget through the ways it is redrawn or reset:
 * creation, broadcasts, host options, taps, the Timer loop and UpdateService. After each step they
 * read the views that the shadow AppWidgetManager holds for the widget id made in setUp. setUp
 * stores weather for Seoul before it creates that widget, so every test begins with that widget in
 * place. Options and Settings are saved before the broadcast that should read them. The alarm
 * tests inspect the alarms scheduled on the shadow AlarmManager.
 */
package kr.co.braretro.technology.clock.widget.free;

import static kr.co.braretro.technology.clock.widget.free.TestSupport.idle;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.storeWeather;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import kr.co.braretro.technology.clock.widget.free.service.ClockOptions;
import kr.co.braretro.technology.clock.widget.free.service.UpdateService;

/** The widget: display, forecast tap, periodic updates, boot and network, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetProviderTest {
    /**
     * JUnit builds a new test object for each test, so these three fields come from the
     * application Robolectric sets up for that test.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The one widget created in setUp. widget() reads its views, and the deletion test stores and
     * then forgets it.
     */
    private int id;

    @Before
    public void setUp() {
        // Weather goes into storage before the widget exists, so its first draw can already show
        // it.
        storeWeather(app, "Seoul", "5", "Partly Cloudy");
        id = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);
        idle();
    }

    private View widget() {
        return shadowOf(widgets).getViewFor(id);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void showsTheStoredWeatherInTheChosenUnit() {
        assertEquals("Seoul, Testland", text(widget(), R.id.location_view));
        // The stored temperature 5 appears in Fahrenheit at first, since 5 × 9 / 5 + 32 = 41. With
        // unit 1, below, it is shown unchanged as 5°C.
        assertEquals("41°F", text(widget(), R.id.temp_view));
        assertEquals("Partly Cloudy", text(widget(), R.id.condition_view));
        assertEquals("Thu, 17 Dec 2026 09:00 AM UTC", text(widget(), R.id.update_view));

        app.getClockOptions().setTemperatureUnit(1);
        app.getClockOptions().save();
        // The saved unit is checked only after the redraw that the UPDATE broadcast asks for.
        broadcast(new Intent(TestSupport.UPDATE));
        assertEquals("5°C", text(widget(), R.id.temp_view));
    }

    @Test
    public void tappingTheTimeOpensAnInstalledClockApp() {
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        PackageInfo info = new PackageInfo();
        info.packageName = clock.getPackageName();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The clock package and its MAIN/LAUNCHER activity are registered before the UPDATE
        // broadcast, so the redraw that binds the time view's tap can find them.
        packages.installPackage(info);
        packages.addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(clock, launcher);
        broadcast(new Intent(TestSupport.UPDATE));
        widget().findViewById(R.id.time_view).performClick();
        idle();
        assertEquals("com.android.deskclock", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void lockScreenWidgetGetsTheSmallLayout() {
        assertEquals(R.layout.weather_widget, widget().getSourceLayoutResId());
        Bundle options = new Bundle();
        // Putting the widget in the keyguard host category swaps in the small layout, which still
        // shows the location.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        widgets.updateAppWidgetOptions(id, options);
        idle();
        assertEquals(R.layout.weather_widget_small, widget().getSourceLayoutResId());
        assertEquals("Seoul, Testland", text(widget(), R.id.location_view));
    }

    @Test
    public void tapTogglesTheForecastAndCountsAnExecution() {
        Settings settings = app.getSettings();
        // The starting count is read through a second Settings object, and load() rereads the
        // app's own object, so both sides of the comparison are stored values.
        int executed = new Settings(app).getExecute();
        broadcast(new Intent(WeatherWidgetProvider.ACTION_CLICK));
        assertEquals(View.VISIBLE, widget().findViewById(R.id.forecast_view).getVisibility());
        assertEquals(View.VISIBLE, widget().findViewById(R.id.ftemp_frame).getVisibility());
        // The first tap shows the forecast: high 68, low 50 and the condition Showers take the
        // place of the current weather.
        assertEquals("H68°", text(widget(), R.id.temp_hi_view));
        assertEquals("L50°", text(widget(), R.id.temp_low_view));
        assertEquals("Showers", text(widget(), R.id.condition_view));
        settings.load();
        assertEquals(executed + 1, settings.getExecute());

        broadcast(new Intent(WeatherWidgetProvider.ACTION_CLICK));
        // A second tap hides the forecast again, empties the high text and brings back the current
        // condition.
        assertEquals(View.INVISIBLE, widget().findViewById(R.id.forecast_view).getVisibility());
        assertEquals("", text(widget(), R.id.temp_hi_view));
        assertEquals("Partly Cloudy", text(widget(), R.id.condition_view));
        settings.load();
        assertEquals(executed + 2, settings.getExecute());
    }

    @Test
    public void freeExecutionCountResetsAtItsMaximum() {
        Settings settings = app.getSettings();
        // The count starts one below MAX_EXECUTE_COUNT. Two taps then leave it at 1 rather than
        // MAX + 1, so it wraps at the maximum.
        settings.setExecute(Settings.MAX_EXECUTE_COUNT - 1);
        settings.save();
        broadcast(new Intent(WeatherWidgetProvider.ACTION_CLICK));
        broadcast(new Intent(WeatherWidgetProvider.ACTION_CLICK));
        settings.load();
        assertEquals(1, settings.getExecute());
    }

    /** Stores the time format; the next redraw shows it (the phone's clock stands at 00:00). */
    private void storeTimeFormat(int timeFormat) {
        ClockOptions options = new ClockOptions(app);
        options.setTimeFormat(timeFormat);
        options.save();
    }

    @Test
    public void timerLoopUpdateServiceAndTimeTickRedrawTheClock() {
        // With the phone's clock at 00:00, format 0 shows 12:00 and format 1 shows 00:00. Each
        // assertion therefore tells which stored format the last redraw read.
        assertEquals("12:00", text(widget(), R.id.time_view));
        storeTimeFormat(1);
        // The Timer's per-second loop, started with the app.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("00:00", text(widget(), R.id.time_view));
        // Stopping the per-second loop leaves the service start and the time tick as the only
        // redraws, so each assertion below can be credited to one path.
        app.getTimer().mUpdateTimeHandler.removeMessages(Timer.MSG_UPDATE_TIME);

        storeTimeFormat(0);
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        idle();
        assertEquals("12:00", text(widget(), R.id.time_view));

        storeTimeFormat(1);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals("00:00", text(widget(), R.id.time_view));
    }

    private long weatherAlarmInterval() {
        // Gives the repeat interval of the first alarm aimed at a class whose name ends in
        // WeatherUpdateService, or -1 when there is no such alarm.
        return alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("WeatherUpdateService"))
                .mapToLong(a -> a.getIntervalMs()).findFirst().orElse(-1);
    }

    @Test
    public void bootSetsTheUpdateAlarmWithTheStoredInterval() {
        ClockOptions options = new ClockOptions(app);
        options.setUpdateTime(3);
        options.save();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A stored update time of 3 gives a one-hour repeat: 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, weatherAlarmInterval());
    }

    @Test
    public void networkComingUpSetsTheUpdateAlarm() {
        // No weather alarm exists beforehand. With no update time stored, the broadcast sets a
        // ten-minute repeat of 600,000 ms.
        assertEquals(-1, weatherAlarmInterval());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(10 * 60 * 1000L, weatherAlarmInterval());
    }

    @Test
    public void disablingLeavesNoAlarmAndDeletingForgetsTheWidgetId() {
        WeatherWidgetConfigure.saveAppWidgetId(app, id);
        app.getTimer().setUpdateTimer(0);
        // An alarm is set first, so the final empty check shows that the disable broadcast removed
        // it.
        assertNotEquals(0, alarms.getScheduledAlarms().size());

        // The explicit component sends the broadcast to this provider, and the stored widget id
        // then reads back as 0.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WeatherWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(0, WeatherWidgetConfigure.loadAppWidgetId(app));

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WeatherWidgetProvider.class)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
