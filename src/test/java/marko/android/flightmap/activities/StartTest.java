/*
 * Robolectric tests of app start-up through SplashActivity. On the first launch it shows a
 * progress dialog, unpacks the map tile archive, loads the airports sorted, restores the saved
 * destination and starts TabHostActivity; a second launch neither unpacks nor shows the dialog.
 * The crash handler writes crash.txt, and the tab host shows four pages whose swipes are limited
 * on the last page. launch() runs the splash screen to its end and is package-visible for other
 * tests.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted before any activity starts, so the tests run with the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /** Launches SplashActivity as Android does and returns the intent it starts once its work is done. */
    static Intent launch() throws InterruptedException {
        // The splash screen finishes only after its background work, so the test waits for
        // isFinishing and then reads the intent it started.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.waitFor(() -> splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void launchUnpacksTilesLoadsAirportsRestoresDestinationAndOpensTabs() throws Exception {
        Airport saved = new Airport();
        saved.id = 11; // London Heathrow in the shipped database
        // Only the id is saved; the launch must find the full airport in the database, as the iata
        // check below shows.
        SettingsUtils.saveAirPort(app, saved);

        Intent next = launch();

        assertEquals(TabHostActivity.class.getName(), next.getComponent().getClassName());
        // A progress dialog appears on the first launch, while the archive is unpacked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Tiles are unpacked under the external files directory, and the zip is gone once
        // unpacking ends.
        File tiles = new File(app.getExternalFilesDir(null), "osmdroid/tiles/MapquestOSMfree");
        File tile = new File(tiles, "6/32/21.jpg.tile");
        assertTrue(tile.isFile());
        assertTrue(new File(tiles, "0/0/0.jpg.tile").isFile());
        assertFalse(new File(tiles.getParentFile(), "MapquestOSM.zip").exists());

        List<Airport> airports = DataCacher.getDefaultInstance(app).AirportsList;
        // The 35 airports come back in the natural order of iata followed by icao; sort(null) uses
        // that order.
        assertEquals(35, airports.size());
        List<String> order = new ArrayList<>();
        for (Airport a : airports) {
            order.add(a.iata + a.icao);
        }
        List<String> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(sorted, order);
        Airport current = DataCacher.getDefaultInstance(app).CurrentAirport;
        assertEquals("LHR", current.iata);
        // The restored destination must be an element of the loaded list.
        assertTrue(airports.contains(current));

        // Second launch: a point entered by hand is restored, and the archive is not unpacked again.
        assertTrue(tile.delete());
        Airport point = new Airport();
        // This id is not in the database; the point is restored from its saved coordinates,
        // altitude and name.
        point.id = 999999999;
        point.latitude = 45.5;
        point.longitude = -73.25;
        point.altitude = 120;
        point.name = "-73.25 45.5 120";
        SettingsUtils.saveAirPort(app, point);
        // Clearing the shadow dialogs lets the null check below prove the second launch shows no
        // progress dialog.
        ShadowDialog.reset();

        next = launch();

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(tile.exists());
        assertEquals(TabHostActivity.class.getName(), next.getComponent().getClassName());
        current = DataCacher.getDefaultInstance(app).CurrentAirport;
        assertEquals(999999999, current.id);
        assertEquals(45.5, current.latitude, 0);
        assertEquals(-73.25, current.longitude, 0);
        assertEquals("-73.25 45.5 120", current.getDisplayStringsans());
    }

    @Test
    public void crashReporterWritesCrashTxt() throws Exception {
        // The process-wide default handler is called directly. The report must land in
        // filesDir/crash.txt, starting with the thread name and holding the exception's class and
        // message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("engine out"));

        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.txt").toPath()), "UTF-8");
        assertTrue(report.startsWith("Thread: " + Thread.currentThread().getName()));
        assertTrue(report.contains("java.lang.IllegalStateException: engine out"));
    }

    @Test
    public void tabHostShowsMapInfoSettingsAndRoutesPages() throws Exception {
        Intent next = launch();
        // The tab host is built from the splash screen's intent, after the tiles and airports are
        // in place.
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class, next).setup().get();
        ViewPager pager = tabs.findViewById(R.id.pager);

        // The map page shows first: without an action bar nothing opens the menu, which would show settings.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        // The map reads the unpacked tiles, and crops and scales them past zoom 6, down to one pixel
        // past zoom 14.
        MapView map = ((MainScreenActivity) tabs.fragments.get(0)).mapView;
        // Zoom 15 tile (16400, 10800) lies inside zoom 6 tile (32, 21): 9 levels up, 16400 / 512 =
        // 32 and 10800 / 512 = 21 after rounding down.
        for (long tile : new long[] {MapTileIndex.getTileIndex(6, 32, 21), MapTileIndex.getTileIndex(8, 129, 88),
                MapTileIndex.getTileIndex(15, 16400, 10800)}) {
            TestSupport.waitFor(() -> map.getTileProvider().getMapTile(tile) != null);
        }
        // Each page is known by one view id its layout must contain, in pager order.
        int[] marks = {R.id.mapview, R.id.dynamicPlot, R.id.settingsCloseBtn, R.id.infoTextView};
        Class<?>[] pages = {MainScreenActivity.class, InfoScreenActivity.class, SettingsScreenActivity.class, RoutesActivity.class};
        for (int i = 0; i < marks.length; i++) {
            pager.setCurrentItem(i, false);
            TestSupport.idle();
            BaseFragment page = tabs.fragments.get(i);
            assertSame(pages[i], page.getClass());
            assertNotNull(page.getView().findViewById(marks[i]));
        }

        // On the last page a drag to the left is held, and a new drag to the right goes back, even
        // one that starts further left.
        TestSupport.waitFor(() -> ((RoutesActivity) tabs.fragments.get(3)).adapter != null);
        // Dragging from x 200 to 100 moves toward a next page, which does not exist, and the pager
        // stays on 3. The drag from 20 to 150 goes back to 2.
        drag(pager, 200, 100);
        assertEquals(3, pager.getCurrentItem());
        drag(pager, 20, 150);
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * A drag is four events at half the pager height, 10 ms apart: down, a move to the midpoint, a
     * move to the end, and up. idle() then lets the pager settle.
     */
    private static void drag(ViewPager pager, float fromX, float toX) {
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
        TestSupport.idle();
    }
}
