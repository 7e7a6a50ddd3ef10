/*
 * Checks, under Robolectric, the pieces the widget relies on. These are Timer's clock text and
 * AM/PM marker, the update alarm's interval and one-time arming, Fahrenheit/Celsius conversion on
 * empty and non-numeric input, the execution count and premium flag in Settings, and
 * ConnectionReceiver's reaction to network changes. Alarms are read through ShadowAlarmManager.
 * Tests write Timer's package fields mTime and mUpdate to set state directly.
 */
package kr.co.braretro.technology.clock.widget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import kr.co.braretro.technology.clock.widget.free.receiver.ConnectionReceiver;

/** The rules the widget rests on: the clock text, the update intervals, temperatures, counts, network states. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Sets the hour and minute, then formats; per the assertions below, format 0 is the 12-hour
     * form and 1 the 24-hour form.
     */
    private String time(int hour, int minute, int format) {
        Timer timer = new Timer(app);
        timer.mTime.hour = hour;
        timer.mTime.minute = minute;
        return timer.getTime(format);
    }

    @Test
    public void timeIn12And24HourFormAroundNoonAndMidnight() {
        // The 12-hour form turns hour 0 into 12 and hour 13 into 01, always with two digits; the
        // 24-hour form keeps 00.
        assertEquals("12:05", time(0, 5, 0));
        assertEquals("00:05", time(0, 5, 1));
        assertEquals("11:59", time(11, 59, 0));
        assertEquals("12:00", time(12, 0, 0));
        assertEquals("01:30", time(13, 30, 0));
        assertEquals("13:30", time(13, 30, 1));
        assertEquals("11:59", time(23, 59, 0));

        Timer timer = new Timer(app);
        // getNoon(0) follows the calendar's current AM_PM; format 1 has no marker.
        assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", timer.getNoon(0));
        assertEquals("", timer.getNoon(1));
    }

    /**
     * getNextScheduledAlarm removes the alarm it returns, so each call here sees only the alarm
     * just set.
     */
    private long interval(int updateTime) {
        new Timer(app).setUpdateTimer(updateTime);
        return alarms.getNextScheduledAlarm().getIntervalMs();
    }

    @Test
    public void updateTimerIntervalsAndTheFirstSettingStays() {
        // Settings 0 to 3 give 10, 20, 40 and 60 minutes; the out-of-range 7 falls back to 10.
        assertEquals(10 * 60000L, interval(0));
        assertEquals(20 * 60000L, interval(1));
        assertEquals(40 * 60000L, interval(2));
        assertEquals(60 * 60000L, interval(3));
        assertEquals(10 * 60000L, interval(7));

        Timer timer = new Timer(app);
        timer.setUpdateTimer(3);
        alarms.getNextScheduledAlarm();
        // Once an alarm is armed, a second setUpdateTimer schedules nothing and isUpdate stays
        // true.
        timer.setUpdateTimer(1);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(timer.isUpdate());

        // After release no alarm is left, and setting 1 then arms a 20-minute alarm.
        timer.releaseUpdateTimer();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        timer.setUpdateTimer(1);
        assertEquals(20 * 60000L, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void temperatureConversionsAndTheirEmptyInputs() {
        // Results are rounded, not truncated: 33°F is 0.56°C, giving 1, and 0°F is -17.8°C, giving
        // -18.
        assertEquals("10", WeatherInfo.convertF2C("50"));
        assertEquals("1", WeatherInfo.convertF2C("33"));
        assertEquals("-18", WeatherInfo.convertF2C("0"));
        // F2C gives "" for non-numeric, empty and null input, while C2F gives "" only for empty
        // input and throws on non-numeric input.
        assertEquals("", WeatherInfo.convertF2C("No data"));
        assertEquals("", WeatherInfo.convertF2C(""));
        assertEquals("", WeatherInfo.convertF2C(null));
        // 21°C × 9/5 + 32 = 69.8, rounded to 70.
        assertEquals("70", WeatherInfo.convertC2F("21"));
        assertEquals("", WeatherInfo.convertC2F(""));
        assertThrows(NumberFormatException.class, () -> WeatherInfo.convertC2F("No data"));

        // The third argument, 50, is read as Fahrenheit: Celsius gives 10 and Fahrenheit gives it
        // back unchanged.
        WeatherInfo info = new WeatherInfo("Seoul", "South Korea", "50", "60", "Sunny", "32", "50", "", "F", "10", "");
        assertEquals("10", info.getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS));
        assertEquals("50", info.getTemperature(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT));
        // setTemperature takes Celsius, since 21 comes back as 70 in Fahrenheit.
        info.setTemperature("21");
        assertEquals("70", info.getTemperature(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT));
        // Forecast low 32 and high 59 in Fahrenheit: index 0 is the low and index 1 the high,
        // giving 0 and 15 in Celsius; index 2 gives "".
        info.setForecast(new Forecast("Thu", "17 Dec 2026", "32", "59", "Cloudy", "26"));
        assertEquals("0", info.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 0));
        assertEquals("15", info.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_CELSIUS, 1));
        assertEquals("59", info.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 1));
        assertEquals("", info.getFTemperatureEx(WeatherInfo.TEMPERATURE_FMT_FAHRENHEIT, 2));
        assertEquals("", new WeatherInfo().getTemperature(WeatherInfo.TEMPERATURE_FMT_CELSIUS));
    }

    @Test
    public void executionCountReachesItsMaximumAndPremiumKeepsIt() {
        // MAX_EXECUTE_COUNT - 1 increases stay below the maximum; one more reaches it.
        Settings settings = new Settings(app);
        for (int i = 1; i < Settings.MAX_EXECUTE_COUNT; i++) {
            settings.increase();
        }
        assertFalse(settings.isMaxExecuteCountReached());
        settings.increase();
        assertTrue(settings.isMaxExecuteCountReached());

        // Premium is set through a second Settings and then re-read by load(); a premium setting
        // reports the count at its maximum, and after clear() a new Settings is below it again.
        new Settings(app).setPremium(true);
        settings.load();
        assertEquals(Settings.MAX_EXECUTE_COUNT, settings.getExecute());
        assertTrue(settings.isPremium());
        settings.clear();
        assertFalse(new Settings(app).isMaxExecuteCountReached());
    }

    /**
     * Installs a NetworkInfo of the given type whose State is the given state.
     */
    private void network(int type, NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    /** Whether this broadcast made the receiver set the update alarm (the timer is cleared first). */
    private boolean setsAlarm(ConnectionReceiver receiver) {
        Timer timer = app.getTimer();
        timer.releaseUpdateTimer();
        // Clearing the alarms and mUpdate lets Timer arm again, so any alarm found afterwards can
        // only come from this broadcast.
        timer.mUpdate = false;
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return !alarms.getScheduledAlarms().isEmpty();
    }

    @Test
    public void connectionStatesSetTheAlarmOnlyWhenANetworkComesBack() {
        ConnectionReceiver receiver = new ConnectionReceiver();
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // The first Wi-Fi connection arms the alarm; the same state again does not, so only a
        // change counts.
        assertTrue(setsAlarm(receiver));
        assertFalse("still on Wi-Fi", setsAlarm(receiver));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertFalse("Wi-Fi lost", setsAlarm(receiver));
        // Moving to mobile takes two broadcasts: the first, which sees Wi-Fi gone, sets nothing;
        // the second, on mobile alone, sets the alarm.
        assertTrue("back on mobile", setsAlarm(receiver));
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTING);
        // DISCONNECTING counts as lost.
        assertFalse("mobile lost", setsAlarm(receiver));

        // A Wi-Fi-only tablet has no mobile network at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // With the mobile entry null, Wi-Fi alone is enough; a new receiver starts without the
        // earlier sequence.
        assertTrue("Wi-Fi only", setsAlarm(new ConnectionReceiver()));
    }
}
