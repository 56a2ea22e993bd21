/*
 * Robolectric tests of the map page, the pager's first fragment, with Heathrow as the destination
 * and a 24-hour clock. Fixes from TestSupport update the speed, altitude, distance, time and ETA
 * panels, the bearing marker and the polyline to the destination. Unit settings saved between
 * fixes take effect on the next fix. Touch tests dispatch swipes through the page's root panel and
 * read the expand indicator's drawable resource to follow full-screen state. Button tests check
 * recentring, moving to the settings page and starting the cockpit. Times are checked against the
 * wall clock with one minute of slack either way.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.services.PlanTypeHelper;
import marko.android.flightmap.services.SpeedCalculator;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.views.MyItemizedOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {
    private Application app;
    private Airport heathrow;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loadAirports();
        heathrow = TestSupport.airport("LHR");
        DataCacher.getDefaultInstance(app).CurrentAirport = heathrow;
        SettingsUtils.saveTime(app, 24);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    private TabHostActivity startTabs() {
        return Robolectric.buildActivity(TabHostActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The first Polyline overlay, or null when no line is drawn.
     */
    private static Polyline line(MainScreenActivity map) {
        for (Overlay overlay : map.mapView.getOverlays()) {
            if (overlay instanceof Polyline) {
                return (Polyline) overlay;
            }
        }
        return null;
    }

    /** The local time at a zone, in minutes from now, as the panels show it in 24-hour mode. */
    private static boolean isTimeIn(String shown, String zone, int minutesAhead) {
        // Tries the expected minute and one on each side, to cover rounding and the clock turning
        // over.
        for (int slack = -1; slack <= 1; slack++) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
            cal.add(Calendar.MINUTE, minutesAhead + slack);
            SimpleDateFormat format = new SimpleDateFormat("H:mm");
            format.setTimeZone(cal.getTimeZone());
            if (format.format(cal.getTime()).equals(shown)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gpsFixDrivesPanelsMarkerAndLineToDestination() {
        TabHostActivity tabs = startTabs();
        MainScreenActivity map = (MainScreenActivity) tabs.fragments.get(0);
        View root = map.getView();
        // Every panel shows "-" until the first fix.
        for (int id : new int[] {R.id.speedTextView, R.id.altTextView, R.id.etaTextView, R.id.ttdestTextView, R.id.distTDestTextView}) {
            assertEquals("-", text(root, id));
        }

        Location paris = TestSupport.fix(48.8566, 2.3522, 10000, 250f, 300f, 1_000_000L);
        TestSupport.sendFix(paris);

        // 250 m/s × 3.6 = 900 km/h.
        assertEquals("900", text(root, R.id.speedTextView));
        assertEquals("10000", text(root, R.id.altTextView));
        Location dest = new Location("");
        dest.setLatitude(heathrow.latitude);
        dest.setLongitude(heathrow.longitude);
        double km = paris.distanceTo(dest) / 1000.0;
        // Distance is shown in whole kilometres.
        assertEquals(String.valueOf(Math.round(km)), text(root, R.id.distTDestTextView));
        // Cruising above CruiseClimb and farther than the descent distance.
        double minutes = SpeedCalculator.getTime_remaining_when_cruising_min(km, PlanTypeHelper.getPlanTypeHelper().LargeJet);
        // Under an hour, so the time to destination reads "0:MM".
        assertEquals(String.format("0:%02d", Math.round(minutes)), text(root, R.id.ttdestTextView));
        assertTrue(isTimeIn(text(root, R.id.etaTextView), "Europe/London", (int) Math.round(minutes)));

        List<Overlay> overlays = map.mapView.getOverlays();
        // The aircraft marker is the first overlay, placed at the fix.
        MyItemizedOverlay marker = (MyItemizedOverlay) overlays.get(0);
        assertEquals(new GeoPoint(paris), marker.getItem(0).getPoint());
        assertEquals(300f, map.lastBearing, 0f);
        Polyline line = line(map);
        // A blue line runs from the fix to Heathrow.
        assertEquals(Color.BLUE, line.getOutlinePaint().getColor());
        List<GeoPoint> points = line.getActualPoints();
        assertEquals(paris.getLatitude(), points.get(0).getLatitude(), 1e-9);
        assertEquals(heathrow.latitude, points.get(points.size() - 1).getLatitude(), 1e-9);
        assertEquals(heathrow.longitude, points.get(points.size() - 1).getLongitude(), 1e-9);

        // The clock shows the time at the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(isTimeIn(text(root, R.id.taposTextView), "Europe/Paris", 0));

        // Slower than 0.5 m/s: the marker keeps the last valid bearing. Other units, no line.
        SettingsUtils.saveSpeed(app, R.string.knots);
        SettingsUtils.saveAlt(app, R.string.feet);
        SettingsUtils.saveDtoDest(app, R.string.miles);
        SettingsUtils.saveDrawLine(app, R.string.Hide);
        // 0.2 m/s is under 0.5 m/s, so its bearing of 10° is ignored.
        TestSupport.sendFix(TestSupport.fix(48.8566, 2.3522, 10000, 0.2f, 10f, 1_005_000L));

        assertEquals(300f, map.lastBearing, 0f);
        // The kept bearing is also the saved heading.
        assertEquals(300f, SettingsUtils.getHeading(app), 0f);
        assertEquals(null, line(map));
        // 0.2 m/s is about 0.39 knots, shown as "0".
        assertEquals("0", text(root, R.id.speedTextView));
        // 10000 m × 3.28084 = 32808.4 ft, shown as "32808".
        assertEquals("32808", text(root, R.id.altTextView));
        // Miles are kilometres × 0.62137.
        assertEquals(String.valueOf(Math.round(km * 0.62137)), text(root, R.id.distTDestTextView));
        TestSupport.sendFix(TestSupport.fix(48.8566, 2.3522, 10000, 100f, 10f, 1_010_000L));
        // 100 m/s × 1.94384 = 194.4 knots → "194"; at this speed the new bearing is taken.
        assertEquals("194", text(root, R.id.speedTextView));
        assertEquals(10f, map.lastBearing, 0f);
    }

    /** A fast swipe over a view, dispatched from the page's root as the pager hands it on. */
    private static void swipe(MainScreenActivity map, View over, int dx, int dy) {
        TestSupport.idle();
        int[] at = new int[2];
        int[] root = new int[2];
        over.getLocationInWindow(at);
        map.rootPanel.getLocationInWindow(root);
        float x = at[0] - root[0] + over.getWidth() / 2f;
        float y = at[1] - root[1] + over.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.rootPanel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.rootPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        map.rootPanel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        TestSupport.idle();
    }

    private static int indicator(MainScreenActivity map) {
        // The resource the indicator's drawable was created from, which shows the expand state and
        // skin.
        return shadowOf(map.expandImageView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void expandIndicatorAndSwipesToggleFullScreenMapInPortrait() {
        // Light is saved before start, so the indicator starts as the light portrait drawable.
        SettingsUtils.saveSkin(app, R.string.Light);
        TabHostActivity tabs = startTabs();
        MainScreenActivity map = (MainScreenActivity) tabs.fragments.get(0);
        assertEquals(R.drawable.expand_indicator, indicator(map));

        map.expandImageView.performClick();
        assertEquals(View.GONE, map.buttonsContainer.getVisibility());
        assertEquals(R.drawable.expand_indicator_2, indicator(map));
        map.expandImageView.performClick();
        assertEquals(View.VISIBLE, map.buttonsContainer.getVisibility());

        SettingsUtils.saveSkin(app, R.string.Dark);
        // A 200 px downward swipe over the buttons hides them; the Dark skin saved just before
        // already gives the d_ drawables.
        swipe(map, map.buttonsContainer, 0, 200);
        assertEquals(View.GONE, map.buttonsContainer.getVisibility());
        assertEquals(R.drawable.d_expand_indicator_2, indicator(map));
        TestSupport.idle();
        // A 200 px upward swipe over the indicator shows the buttons again.
        swipe(map, map.expandImageView, 0, -200);
        assertEquals(View.VISIBLE, map.buttonsContainer.getVisibility());
        assertEquals(R.drawable.d_expand_indicator, indicator(map));
    }

    @Test
    public void expandIndicatorAndSwipesToggleFullScreenMapInLandscape() {
        // The landscape qualifier is set before the tabs start, so the page lays out horizontally
        // with landscape indicators.
        RuntimeEnvironment.setQualifiers("+land");
        TabHostActivity tabs = startTabs();
        MainScreenActivity map = (MainScreenActivity) tabs.fragments.get(0);
        assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) map.rootPanel).getOrientation());
        assertEquals(R.drawable.d_expand_indicator_l, indicator(map));

        // In landscape the hiding swipe is horizontal, 200 px to the right.
        swipe(map, map.buttonsContainer, 200, 0);
        assertEquals(View.GONE, map.buttonsContainer.getVisibility());
        assertEquals(R.drawable.d_expand_indicator_l_2, indicator(map));
        map.expandImageView.performClick();
        assertEquals(View.VISIBLE, map.buttonsContainer.getVisibility());
        assertEquals(R.drawable.d_expand_indicator_l, indicator(map));
    }

    @Test
    public void buttonsRecentreOpenSettingsAndCockpit() {
        TabHostActivity tabs = startTabs();
        MainScreenActivity map = (MainScreenActivity) tabs.fragments.get(0);
        TestSupport.sendFix(TestSupport.fix(40.0, 10.0, 3000, 120f, 90f, 1_000_000L));

        map.currentPositionImageView.performClick();
        // Three seconds let the recentring animation finish, and the map centre must lie within
        // 0.05° of the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(40.0, map.mapView.getMapCenter().getLatitude(), 0.05);
        assertEquals(10.0, map.mapView.getMapCenter().getLongitude(), 0.05);

        map.settingImageView.performClick();
        // The settings button moves the pager to page 2.
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());

        map.cockpitModeBtn.performClick();
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CockpitActivity.class.getName(), started.getComponent().getClassName());
        // The cockpit opens on top, and the tabs stay alive.
        assertFalse(tabs.isFinishing());
    }
}
