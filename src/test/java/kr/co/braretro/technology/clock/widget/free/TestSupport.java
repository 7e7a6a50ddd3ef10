/*
 * Helpers shared by the Robolectric tests: draining the main looper, polling with real sleeps
 * while work runs on other threads, seeding stored weather and reading widget text. UPDATE matches
 * the action UpdateService broadcasts.
 */
package kr.co.braretro.technology.clock.widget.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class TestSupport {
    static final String UPDATE = "kr.co.braretro.technology.clock.widget.update";

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; the real sleep lets background threads run,
        // which idling the looper alone does not.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check after the loop, so a condition met on the final idle still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores weather under the keys RequestThread writes (temperature in Celsius). */
    static void storeWeather(Context context, String city, String tempC, String condition) {
        // Writes only to the Clock preferences, which RequestThread and the tests' stored() helper
        // also use.
        SharedIO sio = new SharedIO(context);
        sio.write("Clock", "isSet", true);
        sio.write("Clock", "City", city);
        sio.write("Clock", "Country", "Testland");
        sio.write("Clock", "Temperature_C", tempC);
        sio.write("Clock", "Condition", condition);
        sio.write("Clock", "Code", "32");
        sio.write("Clock", "lastBuildDate", "Thu, 17 Dec 2026 09:00 AM UTC");
        sio.write("Clock", "FLow", "50");
        sio.write("Clock", "FHigh", "68");
        sio.write("Clock", "FText", "Showers");
        sio.write("Clock", "FCode", "11");
    }

    static String text(View view, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
