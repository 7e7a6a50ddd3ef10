/*
 * Drives MainApplication end to end. A WeatherUpdateService start asks for location, and a
 * simulated fix leads to a place lookup and a weather request against a local YqlServer. The
 * results land in the Clock shared preferences and on the widget. Each test serves its own CSV
 * through serve(). tearDown stops the server and clears yql.url, so no address leaks into the next
 * test. Waits mix real sleeps with looper idling because the request runs on a RequestThread.
 */
package kr.co.braretro.technology.clock.widget.free;

import static kr.co.braretro.technology.clock.widget.free.TestSupport.UPDATE;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.idle;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.idleUntil;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.storeWeather;
import static kr.co.braretro.technology.clock.widget.free.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.braretro.technology.clock.widget.free.service.WeatherUpdateService;
import yql.YqlServer;

/** App start and the weather refresh through the YQL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private MainApplication app;
    private LocationManager locationManager;
    private YqlServer yql;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled for the app to get the fixes the tests simulate.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // yql stays null in tests that never call serve().
        if (yql != null) {
            yql.stop();
        }
        System.clearProperty("yql.url");
    }

    /**
     * Each call replaces the yql field, so a test that serves twice must stop the first server
     * itself; tearDown stops only the last one.
     */
    private void serve(Path data) throws IOException {
        yql = YqlServer.start(data);
        System.setProperty("yql.url", yql.url());
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** The Timer's alarm starts WeatherUpdateService, which starts location. */
    private void startRefresh() {
        // Creates the service and delivers one start with flags 0 and start id 1, as the alarm
        // would.
        Robolectric.buildService(WeatherUpdateService.class).create().startCommand(0, 1);
    }

    /** Lets the app take the fix, then waits for its RequestThread and the message it sends. */
    private void awaitRequest() throws InterruptedException {
        idle();
        // getAllStackTraces lists live threads, so the wait ends once every RequestThread has
        // finished; the last idle handles what it posted to the main looper.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RequestThread));
        idle();
    }

    private String stored(String key) {
        // Returns "" when the key was never written.
        return new SharedIO(app).read("Clock", key, "");
    }

    @Test
    public void startRegistersReceiversThatBroadcastTheWidgetUpdate() {
        // Broadcasts are cleared before each action, so an UPDATE sent for an earlier action
        // cannot satisfy the check for this one.
        for (String action : new String[] {Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_TICK, Intent.ACTION_TIMEZONE_CHANGED}) {
            shadowOf(app).clearBroadcastIntents();
            app.sendBroadcast(new Intent(action).putExtra("time-zone", "Asia/Seoul"));
            idle();
            assertTrue(action, shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> UPDATE.equals(i.getAction())));
        }
    }

    @Test
    public void locationFixBringsThatPlacesWeatherToTheWidget() throws Exception {
        serve(Paths.get("stubs/yql/places.csv"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WeatherWidgetProvider.class, R.layout.weather_widget);

        startRefresh();
        fix(37.6, 127.0);
        // Waits on the stored city first, then on the widget text, since each settles at its own
        // time.
        idleUntil(() -> "Seoul".equals(stored("City")));
        idleUntil(() -> text(shadowOf(widgets).getViewFor(id), R.id.location_view).equals("Seoul, South Korea"));
        // The widget shows the temperature in Fahrenheit with a degree sign, here 41°F.
        assertEquals("41°F", text(shadowOf(widgets).getViewFor(id), R.id.temp_view));
        assertEquals("1132599", stored("woeid"));

        // The phone has moved; the next refresh takes its last known fix.
        fix(51.4, -0.2);
        // Here the fix comes before the refresh, the reverse of the Seoul step, so the refresh
        // cannot wait for a new fix.
        startRefresh();
        idleUntil(() -> "London".equals(stored("City")));
        idleUntil(() -> text(shadowOf(widgets).getViewFor(id), R.id.location_view).equals("London, United Kingdom"));
        assertEquals("48°F", text(shadowOf(widgets).getViewFor(id), R.id.temp_view));
        assertEquals("Rain", text(shadowOf(widgets).getViewFor(id), R.id.condition_view));
    }

    @Test
    public void failedFetchKeepsTheStoredWeather() throws Exception {
        // Seeds Busan weather so the test can show that it survives failed fetches.
        storeWeather(app, "Busan", "12", "Sunny");
        Path dir = Files.createTempDirectory("yql");

        // No place at all: no WOEID, so no weather request and nothing stored.
        serve(Files.write(dir.resolve("none.csv"), "# no places\n".getBytes()));
        startRefresh();
        fix(37.6, 127.0);
        awaitRequest();
        // The app still reports the seeded city after a lookup that found no place.
        assertEquals("Busan", app.getWeatherinfo().getCity());
        assertEquals("", stored("woeid"));
        // Stopped here because the next serve() overwrites the field and tearDown would then stop
        // only the second server.
        yql.stop();

        // A place without weather: the WOEID is kept, the weather reply is empty.
        serve(Files.write(dir.resolve("bare.csv"), "99,Nowhere,Nocountry,10.0,10.0\n".getBytes()));
        fix(10.0, 10.0);
        startRefresh();
        awaitRequest();
        // The WOEID is saved even though the weather reply that follows holds no weather, and the
        // seeded city stays both stored and in memory.
        assertEquals("99", stored("woeid"));
        assertEquals("Busan", stored("City"));
        assertEquals("Busan", app.getWeatherinfo().getCity());
    }
}
