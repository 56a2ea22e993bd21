/*
 * Exercises the single DataHelper route store under Robolectric with the application context. It
 * covers adding, updating, deleting, listing and fetching the latest route, reopening after close,
 * and keeping routes when the stored database is replaced for a new code version. Each test gets
 * its helper from initDataHelperInstance. tearDown closes that helper and clears the static
 * sDataHelper field, so the next test's init cannot hand back a helper left over from an earlier
 * test.
 */
package marko.android.flightmap.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import marko.android.flightmap.models.RouteData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getDataHelperInstance().close();
        // Clearing the static field by reflection means the next initDataHelperInstance builds a
        // helper from scratch.
        ReflectionHelpers.setStaticField(DataHelper.class, "sDataHelper", null);
    }

    /**
     * The route is built unsaved with no id set; the tests read its id only after addRoute.
     */
    private static RouteData route(String data, String extra) {
        RouteData route = new RouteData();
        route.data = data;
        route.extra = extra;
        return route;
    }

    /**
     * Turns each route into "id data extra" so a whole list compares as one string. A route saved
     * with a null extra reads back with an empty one, giving "5<;>6 " rather than "5<;>6 null".
     */
    private static List<String> rows(List<RouteData> routes) {
        List<String> rows = new ArrayList<>();
        for (RouteData r : routes) {
            rows.add(r.id + " " + r.data + " " + r.extra);
        }
        return rows;
    }

    @Test
    public void addUpdateDeleteListAndLatestActOnTheStoredRoutes() {
        DataHelper db = DataHelper.initDataHelperInstance(app);
        RouteData first = route("1<;>2</>3<;>4", "2026-12-01</>1:00</>Paris");
        RouteData second = route("5<;>6", null);
        db.addRoute(first);
        db.addRoute(second);
        // addRoute writes the new id back into the passed object, and ids run consecutively.
        assertEquals(first.id + 1, second.id);
        // getRoutesList returns routes in insertion order, with the data and extra strings stored
        // as given.
        assertEquals("[" + first.id + " 1<;>2</>3<;>4 2026-12-01</>1:00</>Paris, " + second.id + " 5<;>6 ]",
                rows(db.getRoutesList()).toString());
        // The latest route is the one with the highest id.
        assertEquals(second.id, db.getLatestRoute().id);

        first.extra = "2026-12-01</>1:10</>London";
        db.updateRoute(first);
        db.deleteRoute(second);
        assertEquals("[" + first.id + " 1<;>2</>3<;>4 2026-12-01</>1:10</>London]", rows(db.getRoutesList()).toString());
        // With the newer route deleted, the remaining older route becomes the latest.
        assertEquals(first.id, db.getLatestRoute().id);

        // A closed helper opens its database again.
        db.close();
        assertEquals(first.id, db.getLatestRoute().id);
    }

    @Test
    public void routesSurviveTheDatabaseBeingReplacedForANewAppVersion() {
        DataHelper db = DataHelper.initDataHelperInstance(app);
        RouteData kept = route("50<;>14</>40<;>-73", "2026-12-02</>9:30</>New York");
        db.addRoute(kept);
        db.close();
        // The helper is closed and forgotten so the next init reads the stored code version again.
        ReflectionHelpers.setStaticField(DataHelper.class, "sDataHelper", null);
        // Changes of the old copy that a new one from the assets would not have.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("flightmap.db").getPath(), null, 0);
        old.delete("airports", null, null);
        old.close();
        // A stored version of -5 differs from the app's own, which makes the next init take the
        // replacement path.
        app.getSharedPreferences("appprefs", Context.MODE_PRIVATE).edit().putInt("CurentCodeVersion", -5).commit();

        db = DataHelper.initDataHelperInstance(app);

        // The user's route is carried into the replaced database with its id and fields unchanged.
        assertEquals("[" + kept.id + " 50<;>14</>40<;>-73 2026-12-02</>9:30</>New York]", rows(db.getRoutesList()).toString());
        // The airports table is full again, at 35 rows.
        assertEquals(35, db.getAirportsList().size());
        // The temporary copy used during the replacement must be gone afterwards.
        assertFalse(app.getDatabasePath("tempfile.db").exists());
        // After the replacement, the stored version no longer holds the forced -5.
        assertTrue(app.getSharedPreferences("appprefs", Context.MODE_PRIVATE).getInt("CurentCodeVersion", -5) != -5);
    }
}
