/*
 * Robolectric tests of the routes page, which is the fourth pager page (index 3), and of
 * ShareActivity, which it opens. Routes are written straight to the database through DataHelper
 * before a fresh TabHostActivity is built, so the page reads them when it loads. The tests then
 * wait for the adapter to be filled. A row tap records the route in DataCacher and starts
 * ShareActivity, which the test builds from the same intent. Deleting there finishes with a result
 * that is handed back to the tab host so the list reloads. Singletons are reset before and after
 * each test.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import marko.android.flightmap.R;
import marko.android.flightmap.dal.DataHelper;
import marko.android.flightmap.models.RouteData;
import marko.android.flightmap.utils.DataCacher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Application context used to reach the DataCacher singleton, where the selected route is
     * recorded.
     */
    private Application app;

    @Before
    public void setUp() {
        // Clearing the singletons first keeps a previous test's database and cache out of this
        // one; loadAirports then initialises DataHelper, which store() needs.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loadAirports();
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /**
     * Inserts a route straight into the database; DataHelper must already be initialised by setUp.
     * It returns the same object so a test can compare its id with the selected route's id.
     */
    private static RouteData store(String data, String extra) {
        RouteData route = new RouteData();
        route.data = data;
        route.extra = extra;
        DataHelper.getDataHelperInstance().addRoute(route);
        return route;
    }

    /**
     * A new TabHostActivity is built on every call, so it reads whatever routes are stored at that
     * moment. setCurrentItem(3, false) jumps without animation, and idle() runs the posted work
     * that creates the page.
     */
    private static TabHostActivity openRoutesPage() {
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(3, false);
        TestSupport.idle();
        return tabs;
    }

    /**
     * findViewsWithText matches any view whose text contains the word, ignoring case, so the first
     * match is also checked for exact text; an empty result fails on get(0).
     */
    private static View control(ShareActivity share, String word) {
        ArrayList<View> found = new ArrayList<>();
        share.rootView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(word, ((TextView) found.get(0)).getText().toString());
        return found.get(0);
    }

    private static void touch(View view, int action) {
        // The touch lands at (5, 5), inside any laid-out view; the event is recycled once dispatch
        // returns.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Unwraps a chooser intent to its inner SEND intent, asserting both actions and the JPEG type,
     * and returns the stream Uri of the shared file.
     */
    private static Uri sharedImage(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void routesPageListsRoutesAndShareActivityShowsSharesAndDeletesOne() throws Exception {
        // First pass with an empty database: the info text is shown and the list is hidden.
        RoutesActivity page = (RoutesActivity) openRoutesPage().fragments.get(3);
        // The adapter is only assigned once loading ends, so polling is needed before reading the
        // views.
        TestSupport.waitFor(() -> page.adapter != null);
        assertEquals(View.VISIBLE, page.infoTextView.getVisibility());
        assertEquals(View.GONE, page.listView.getVisibility());

        // Route points are separated by "</>" and each point's latitude and longitude by "<;>".
        // The extra string holds the three values the row shows.
        store("48.8566<;>2.3522</>51.47<;>-0.4619", "2026-12-01</>1:05</>London");
        RouteData atlantic = store("50.1<;>14.26</>40.64<;>-73.78", "2026-12-02</>9:30</>New York");
        // A second tab host is built because the first one's page has already loaded an empty
        // list.
        TabHostActivity tabs = openRoutesPage();
        RoutesActivity routes = (RoutesActivity) tabs.fragments.get(3);
        TestSupport.waitFor(() -> routes.adapter != null && routes.adapter.getCount() == 2);
        assertEquals(View.GONE, routes.infoTextView.getVisibility());
        ListView list = routes.listView;
        // Position 1 is the second route stored, so rows follow insertion order.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2026-12-02", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("9:30", ((TextView) row.findViewById(R.id.durationTextView)).getText().toString());
        assertEquals("New York", ((TextView) row.findViewById(R.id.destinationTextView)).getText().toString());

        // The click must both start ShareActivity and record the tapped route as SelectedRoute in
        // DataCacher.
        row.performClick();
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(atlantic.id, DataCacher.getDefaultInstance(app).SelectedRoute.id);

        // The activity is built from the started intent, so it runs as if the system had launched
        // it.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, detail).setup().get();
        // The route is drawn as a single overlay once its data is loaded, so the wait is on the
        // overlay count.
        TestSupport.waitFor(() -> share.mapView != null && share.mapView.getOverlays().size() == 1);
        assertEquals("New York", share.destinationTextView.getText().toString());
        assertEquals("2026-12-02", share.dateTextView.getText().toString());
        assertEquals("9:30", share.durationTextView.getText().toString());
        // On a 360dp-wide portrait screen each label stands on one line beside Share and Delete.
        for (TextView label : new TextView[] {share.dateLabelTextView, share.durationLabelTextView, share.destinationLabelTextView}) {
            assertEquals(label.getText().toString(), 1, label.getLineCount());
        }
        // 34 points make 33 segments; about 6,500 km / 33 ≈ 197 km each, under the 200 km limit.
        // The end point keeps the destination's latitude, and the middle point lies north of the
        // start latitude (50.1) because the great circle bends toward the pole.
        List<GeoPoint> points = ((Polyline) share.mapView.getOverlays().get(0)).getActualPoints();
        // A leg longer than 200 km is split along the geodesic: about 6,500 km in 33 parts.
        assertEquals(34, points.size());
        assertEquals(40.64, points.get(33).getLatitude(), 1e-9);
        assertTrue(points.get(17).getLatitude() > 50.1);
        MapView map = share.mapView;
        // The map centres on the midpoint of the endpoints, (50.1 + 40.64) / 2 = 45.37 and (14.26
        // − 73.78) / 2 = −29.76, within 0.5. It zooms out below 6 to fit the whole leg.
        assertEquals((50.1 + 40.64) / 2, map.getMapCenter().getLatitude(), 0.5);
        assertEquals((14.26 - 73.78) / 2, map.getMapCenter().getLongitude(), 0.5);
        assertTrue(map.getZoomLevelDouble() < 6);

        // Share writes flightMapRoute.jpg into the files directory and offers it through the app's
        // content provider authority.
        control(share, "Share").performClick();
        Uri image = sharedImage(shadowOf(share).getNextStartedActivity());
        assertEquals("marko.android.flightmap.provider", image.getAuthority());
        assertTrue(new File(share.getFilesDir(), "flightMapRoute.jpg").length() > 0);

        // The long-press menu offers the same two.
        map.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        // Item 1 of the long-press menu is the share entry, as the chooser checked next shows.
        shadowOf(menu).clickOnItem(1);
        sharedImage(shadowOf(share).getNextStartedActivity());

        // The confirmation dialog deletes the route when its negative button is pressed, as the
        // asserts below show. The activity then finishes with result code 1091.
        control(share, "Delete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this route?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(share.isFinishing());
        assertEquals(1091, shadowOf(share).getResultCode());
        assertEquals(1, DataHelper.getDataHelperInstance().getRoutesList().size());

        // The result is handed back to the tab host as if ShareActivity had returned it, which
        // makes the routes page reload. Only the first stored route remains.
        shadowOf(tabs).receiveResult(detail, 1091, null);
        TestSupport.waitFor(() -> routes.adapter.getCount() == 1);
        assertEquals("London", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.destinationTextView)).getText().toString());
    }

    @Test
    public void longPressOnARowShowsDeleteAndShareAndDeletesThatRoute() throws Exception {
        store("48.8566<;>2.3522</>51.47<;>-0.4619", "2026-12-01</>1:05</>London");
        RouteData atlantic = store("50.1<;>14.26</>40.64<;>-73.78", "2026-12-02</>9:30</>New York");
        TabHostActivity tabs = openRoutesPage();
        RoutesActivity routes = (RoutesActivity) tabs.fragments.get(3);
        // The wait is for laid-out children, not just the adapter count, because getChildAt needs
        // real row views.
        TestSupport.waitFor(() -> routes.adapter != null && routes.listView.getChildCount() == 2);

        View row = routes.listView.getChildAt(1);
        touch(row, MotionEvent.ACTION_DOWN);
        // Advancing the main looper past the long-press timeout, plus a 100 ms margin, fires the
        // long click while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        assertEquals(2, entries.getCount());
        // In the row menu Delete comes first and Share second, so item 0 below deletes.
        assertEquals("Delete", ((TextView) entries.getView(0, null, null).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Share", ((TextView) entries.getView(1, null, null).findViewById(R.id.titleTextView)).getText().toString());
        // The release ends the long press without clicking the row; the menu acts on its route.
        touch(row, MotionEvent.ACTION_UP);
        TestSupport.idle();
        assertNull(shadowOf(tabs).getNextStartedActivity());
        // The long press also records the pressed route as SelectedRoute, without starting an
        // activity, so the menu knows which route to act on.
        assertEquals(atlantic.id, DataCacher.getDefaultInstance(app).SelectedRoute.id);

        shadowOf(menu).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this route?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Here the list reloads on its own after the delete, with no activity result passed back.
        TestSupport.waitFor(() -> routes.adapter.getCount() == 1);
        assertEquals(1, DataHelper.getDataHelperInstance().getRoutesList().size());
        ListView list = routes.listView;
        assertEquals("London", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.destinationTextView)).getText().toString());
    }
}
