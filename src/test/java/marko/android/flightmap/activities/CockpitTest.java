/*
 * Robolectric tests of the cockpit screen, driven the way a user reaches it: the tabs activity
 * starts, the map page's cockpit button is clicked, and the started intent builds CockpitActivity.
 * Fixes from TestSupport feed both the activity's targets and the CockpitView fields, which are
 * read by name through reflection. The main looper is idled in 100 ms steps to run animation ticks
 * and GPS-age checks. The wall clock stays real, so time-based checks either allow one minute of
 * slack or age private fields directly. Singletons are reset around each test so destinations and
 * settings do not carry over.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.views.CockpitView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CockpitTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so the activities can take the fixes TestSupport
        // sends.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A 24-hour clock, so shown times match the "HH:mm" pattern used by hhmm.
        SettingsUtils.saveTime(app, 24);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /** Opens the cockpit from the map page's button, as a user does. */
    private CockpitActivity openCockpit(Intent tabsIntent) {
        // Going through the real button means whatever the map page puts into the intent also
        // reaches the cockpit.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, tabsIntent).setup().get();
        ((MainScreenActivity) tabs.fragments.get(0)).cockpitModeBtn.performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        return Robolectric.buildActivity(CockpitActivity.class, intent).setup().get();
    }

    /**
     * Reads a private field by name and leaves the type to the call site's cast; a misspelt name
     * fails only at run time.
     */
    private static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /**
     * Wall-clock time in the given zone shifted by minutesAhead, formatted two-digit 24-hour.
     */
    private static String hhmm(String zone, int minutesAhead) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
        cal.add(Calendar.MINUTE, minutesAhead);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    @Test
    public void fixesDriveGaugesDestinationFiguresTerrainAndGpsWarning() throws Exception {
        // Terrain and the Czech language are saved before launch, because the minimap and the
        // warning text below depend on them.
        SettingsUtils.saveTerrainEnabled(app, true);
        SettingsUtils.saveLang(app, R.string.Czech);
        Intent tabsIntent = StartTest.launch();
        Airport heathrow = TestSupport.airport("LHR");
        DataCacher.getDefaultInstance(app).CurrentAirport = heathrow;
        CockpitActivity cockpit = openCockpit(tabsIntent);
        CockpitView view = cockpit.findViewById(R.id.cockpitView);

        // A fix over Paris at 3000 m, 100 m/s, heading 350°.
        Location paris = TestSupport.fix(48.8566, 2.3522, 3000, 100f, 350f, 1_000_000L);
        TestSupport.sendFix(paris);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // From the first animation tick the fix is shown whole, without sweeping up from zero.
        assertEquals(360f, (float) field(view, "speed"), 0.01f);
        assertEquals(3000f, (float) field(view, "altitude"), 0.01f);
        assertEquals(350f, (float) field(view, "heading"), 0.01f);
        assertEquals("km/h", view.getSpeedUnit());
        Location dest = new Location("");
        dest.setLatitude(heathrow.latitude);
        dest.setLongitude(heathrow.longitude);
        // Distance to Heathrow is shown in whole kilometres.
        assertEquals(Math.round(paris.distanceTo(dest) / 1000.0) + " km", field(view, "distance"));
        String ttdest = field(view, "ttdest");
        // Paris to Heathrow is under an hour, so the time to destination reads "0:MM".
        assertTrue(ttdest, ttdest.matches("0:\\d\\d"));
        int minutes = Integer.parseInt(ttdest.substring(2));
        String eta = field(view, "eta");
        // The ETA is checked as Heathrow's local time plus those minutes, or one less, in case the
        // displayed value was rounded or the minute turned over.
        assertTrue(eta, eta.equals(hhmm("Europe/London", minutes)) || eta.equals(hhmm("Europe/London", minutes - 1)));
        String local = field(view, "localTime");
        // The local clock uses the zone of the fix, not Heathrow's, and allows the minute to have
        // turned since.
        assertTrue(local, local.equals(hhmm("Europe/Paris", 0)) || local.equals(hhmm("Europe/Paris", -1)));

        // The minimap is built from the unpacked zoom-6 tiles around the fix.
        TestSupport.waitFor(() -> field(view, "terrainBitmap") != null);
        Bitmap terrain = field(view, "terrainBitmap");
        // The aircraft's position on the terrain bitmap, stored as floats, truncated to a pixel.
        int x = (int) (float) field(view, "terrainAcX");
        int y = (int) (float) field(view, "terrainAcY");
        int here = terrain.getPixel(x, y);
        // The pixel under the aircraft is not the flat rgb(60, 100, 60) colour, and one 256-pixel
        // tile width to the right differs from it, so real tile data was drawn.
        assertNotEquals(Color.rgb(60, 100, 60), here);
        assertNotEquals(here, terrain.getPixel(x + 256, y));
        // Once the grid is shown, the next fix marks the destination on it.
        assertFalse(field(view, "hasTerrainDest"));
        // A second fix one second later, only slightly moved.
        TestSupport.sendFix(TestSupport.fix(48.86, 2.35, 3000, 100f, 350f, 1_001_000L));
        assertTrue(field(view, "hasTerrainDest"));

        // No fix for 10 s: the warning shows, in the chosen language.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(field(view, "gpsWarning"));
        // The last fix is dated by the wall clock, which the looper does not move: age it instead.
        ReflectionHelpers.setField(cockpit, "lastGpsMs", System.currentTimeMillis() - 10_500);
        // One tick after aging puts the last fix 10.5 s old, over the 10 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(field(view, "gpsWarning"));
        assertEquals("Hledám GPS signál", field(view, "gpsWarningText"));

        // A pinch changes the terrain zoom and saves it.
        pinch(view, 250, 500);
        assertTrue(view.getTerrainZoom() > 1.5f);
        assertEquals(view.getTerrainZoom(), SettingsUtils.getTerrainZoom(app), 0f);

        cockpit.findViewById(R.id.cockpitCloseBtn).performClick();
        assertTrue(cockpit.isFinishing());
    }

    private static void pinch(CockpitView view, float from, float to) {
        // Builds one gesture: first finger down, second pointer down, five widening moves, then
        // the second pointer up; no final ACTION_UP is sent.
        long t = SystemClock.uptimeMillis();
        float cx = 200, cy = 200;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        // Pointer index 1 goes into the action's index bits, so the event marks the second finger.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(twoFingers(t, t + 10, pointerDown, props, cx, cy, from));
        for (int step = 1; step <= 5; step++) {
            // Spans step evenly: 300, 350, 400, 450, 500 for a pinch from 250 to 500.
            view.onTouchEvent(twoFingers(t, t + 10 + step * 20, MotionEvent.ACTION_MOVE, props, cx, cy, from + (to - from) * step / 5));
        }
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(twoFingers(t, t + 130, pointerUp, props, cx, cy, to));
    }

    /**
     * Both fingers lie on the horizontal line through cx, cy, span apart; with a span of 250 they
     * sit at x 75 and x 325.
     */
    private static MotionEvent twoFingers(long down, long time, int action, MotionEvent.PointerProperties[] props,
            float cx, float cy, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, with zero meta state, buttons, device, edge flags, source and flags, and a
        // precision of 1 on both axes.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void headingWrapsThroughNorthAndPitchAndRollAreClamped() throws Exception {
        // Here no destination is set; the airport table is loaded so the pages have data.
        TestSupport.loadAirports();
        SettingsUtils.saveSkin(app, R.string.Light);
        CockpitActivity cockpit = openCockpit(new Intent());
        CockpitView view = cockpit.findViewById(R.id.cockpitView);
        // The skin saved before opening reaches the view as lightTheme.
        assertTrue(field(view, "lightTheme"));
        TestSupport.sendFix(TestSupport.fix(50, 14, 3000, 100f, 350f, 1_000_000L));

        // One second later: 20° to the right through north, and 100 m higher at 100 m/s.
        TestSupport.sendFix(TestSupport.fix(50, 14.01, 3100, 100f, 10f, 1_001_000L));
        // The expected values are the clamped figures named by the test, 45° roll and 30° pitch,
        // each scaled as written here.
        assertEquals(45f * 0.25f, (float) field(cockpit, "tgtRoll"), 1e-4f);
        assertEquals(30f * 0.2f, (float) field(cockpit, "tgtPitch"), 1e-4f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 350 + 20 × 0.12 = 352.4: within 100 ms the heading moved 12 % of the way toward 10° by
        // the short way through north, not back through 340°.
        assertEquals(352.4f, (float) field(view, "heading"), 1e-3f);
        // 6 × 0.12 = 0.72, the same 12 % step toward the 6° target pitch.
        assertEquals(6f * 0.12f, (float) field(view, "pitch"), 1e-4f);

        // Slow on the ground: roll goes back to level.
        TestSupport.sendFix(TestSupport.fix(50, 14.02, 3100, 3f, 20f, 1_002_000L));
        // At 3 m/s the roll target is exactly zero.
        assertEquals(0f, (float) field(cockpit, "tgtRoll"), 0f);
    }
}
