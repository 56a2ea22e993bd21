/*
 * Helpers shared by the activity tests. They reset the DataHelper and DataCacher singletons, load
 * the airports the way the splash screen does, look up airports by code, build and send GPS fixes
 * through the shadow LocationManager, and run the main looper. waitFor polls a condition while
 * running the looper, for work that finishes off the main thread.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import marko.android.flightmap.dal.DataHelper;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the app's singletons outlive a test, so each test starts them anew. */
final class TestSupport {
    private TestSupport() {
    }

    static void resetSingletons() {
        // The helper is closed before its static field is cleared, so the database connection is
        // released. The fields are cleared by name, so renaming them in DataHelper or DataCacher
        // breaks this.
        DataHelper helper = DataHelper.getDataHelperInstance();
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(DataHelper.class, "sDataHelper", null);
        ReflectionHelpers.setStaticField(DataCacher.class, "s_cacher", null);
    }

    /** What SplashActivity loads, without the tile extraction. */
    static void loadAirports() {
        Context app = RuntimeEnvironment.getApplication();
        // The helper is initialised before the airport list is read from it, since
        // getDataHelperInstance can return null.
        DataHelper.initDataHelperInstance(app);
        DataCacher.getDefaultInstance(app).AirportsList = DataHelper.getDataHelperInstance().getAirportsList();
    }

    /**
     * Linear search by iata over the cached list, which loadAirports must have filled. An unknown
     * code fails the test with an AssertionError.
     */
    static Airport airport(String iata) {
        for (Airport a : DataCacher.getDefaultInstance(RuntimeEnvironment.getApplication()).AirportsList) {
            if (a.iata.equals(iata)) {
                return a;
            }
        }
        throw new AssertionError("no airport " + iata);
    }

    static Location fix(double lat, double lon, double altM, float speed, float bearing, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(altM);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(time);
        // Elapsed real time is taken from the same millisecond value, so 1,000 ms becomes
        // 1,000,000,000 ns and both clocks agree.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }

    static void sendFix(Location location) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow delivers the fix to the registered listeners; idle() then runs the
        // main-thread work the fix posts.
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work the condition waits on is done. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 120 s, written in nanoseconds. Each round runs the looper and then
        // sleeps 20 ms so background threads can progress.
        long end = System.nanoTime() + 120_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            idle();
            Thread.sleep(20);
        }
        // A last idle runs callbacks posted after the condition turned true. A timeout fails with
        // "timed out" instead of hanging.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
