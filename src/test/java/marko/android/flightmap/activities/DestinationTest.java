/*
 * Robolectric tests of the three destination pickers: the airport search list, decimal
 * latitude/longitude entry, and degree-minute-second entry with hemisphere spinners. Each picker
 * writes its choice to DataCacher's CurrentAirport and to the saved settings, then finishes with
 * an OK or cancel result code from InfoScreenActivity. Entry screens prefill from the current
 * destination, so saving one point changes what the next screen shows. Hand-entered points always
 * get id 999999999 and a name built from the typed text. The airport table is loaded fresh and the
 * singletons are reset around each test.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Locale;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestinationTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loadAirports();
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /**
     * setText fires the field's text watchers just as typing does, so search filtering happens
     * immediately.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String shown(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * The destination every picker writes on success.
     */
    private Airport current() {
        return DataCacher.getDefaultInstance(app).CurrentAirport;
    }

    @Test
    public void searchFiltersByCodeOrCityAndTappingARowSetsTheDestination() {
        SettingsUtils.saveSkin(app, R.string.Light);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.listView);
        // The saved Light skin gives a white root background.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) search.findViewById(R.id.rootPanel).getBackground()).getColor());
        // All 35 airports from TestSupport.loadAirports show when the filter is empty.
        assertEquals(35, list.getAdapter().getCount());

        // Matching ignores case and covers both city and code: "PARIS" finds only CDG, and "kjfk"
        // finds JFK by its ICAO code.
        type(search, R.id.searchEditText, "PARIS");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("CDG", ((Airport) list.getAdapter().getItem(0)).iata);
        type(search, R.id.searchEditText, "kjfk");
        assertEquals("JFK", ((Airport) list.getAdapter().getItem(0)).iata);
        type(search, R.id.searchEditText, "");
        assertEquals(35, list.getAdapter().getCount());
        type(search, R.id.searchEditText, "lhr");
        assertEquals(1, list.getAdapter().getCount());

        // The row view built by the adapter carries the click handler that picks the airport.
        list.getAdapter().getView(0, null, list).performClick();

        // assertSame: the destination is the list's own object, and its id is also saved in the
        // settings.
        assertSame(TestSupport.airport("LHR"), current());
        assertEquals(TestSupport.airport("LHR").id, SettingsUtils.getAirport(app).id);
        assertEquals(InfoScreenActivity.SEARCH_RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());

        SearchActivity back = Robolectric.buildActivity(SearchActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(InfoScreenActivity.SEARCH_RESULT_CANCEL, shadowOf(back).getResultCode());
    }

    @Test
    public void decimalEntryClampsTakesEmptyAsZeroAndSavesAPoint() {
        Airport paris = TestSupport.airport("CDG");
        DataCacher.getDefaultInstance(app).CurrentAirport = paris;
        Latlonactivity entry = Robolectric.buildActivity(Latlonactivity.class).setup().get();
        // The fields start from the current destination, with four decimals.
        assertEquals("49.0128", shown(entry, R.id.et_lat2));
        assertEquals("2.5500", shown(entry, R.id.et_lng2));

        // Out-of-range input is clamped, 95 to 89 and -185 to -179.9, and an empty altitude is
        // taken as 0.
        type(entry, R.id.et_lat2, "95");
        type(entry, R.id.et_lng2, "-185");
        type(entry, R.id.et_alt2, "");
        entry.findViewById(R.id.button1).performClick();

        assertEquals(InfoScreenActivity.LATLON_RESULT_OK, shadowOf(entry).getResultCode());
        Airport point = current();
        assertEquals(999999999, point.id);
        assertEquals(89.0, point.latitude, 0);
        assertEquals(-179.9, point.longitude, 0);
        assertEquals(0.0, point.altitude, 0);
        // A hand-entered point is named "longitude latitude altitude" from the typed text.
        assertEquals("-179.9 89.0 0", point.name);
        assertEquals(89.0, SettingsUtils.getAirport(app).latitude, 0);
        // The airport that was the destination keeps its own place in the list.
        assertEquals(49.0128, paris.latitude, 0);
        assertEquals(12, paris.id);

        // With feet chosen, 328 ft × 0.3048 = 99.97 m is stored as 100.0, while the name keeps the
        // typed 328; the prefill now reads the saved point, 89.0000.
        SettingsUtils.saveAlt(app, R.string.feet);
        entry = Robolectric.buildActivity(Latlonactivity.class).setup().get();
        assertEquals("89.0000", shown(entry, R.id.et_lat2));
        type(entry, R.id.et_lat2, "-33.9461");
        type(entry, R.id.et_lng2, "151.1772");
        type(entry, R.id.et_alt2, "328");
        entry.findViewById(R.id.button1).performClick();
        assertEquals(100.0, current().altitude, 0);
        assertEquals("151.1772 -33.9461 328", current().name);

        // With a comma as the device's decimal separator the prefilled point saves as shown, and a
        // lone sign counts as 0.
        Locale locale = Locale.getDefault();
        // try/finally restores the default locale, so the comma separator cannot leak into later
        // tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            entry = Robolectric.buildActivity(Latlonactivity.class).setup().get();
            // A lone minus sign counts as 0.
            type(entry, R.id.et_alt2, "-");
            entry.findViewById(R.id.button1).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(InfoScreenActivity.LATLON_RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals(-33.9461, current().latitude, 0);
        assertEquals(151.1772, current().longitude, 0);
        assertEquals(0.0, current().altitude, 0);

        entry = Robolectric.buildActivity(Latlonactivity.class).setup().get();
        entry.findViewById(R.id.button2).performClick();
        assertEquals(InfoScreenActivity.LATLON_RESULT_CANCEL, shadowOf(entry).getResultCode());
        entry = Robolectric.buildActivity(Latlonactivity.class).setup().get();
        entry.onBackPressed();
        // Back on this screen reports SEARCH_RESULT_CANCEL, as asserted.
        assertEquals(InfoScreenActivity.SEARCH_RESULT_CANCEL, shadowOf(entry).getResultCode());
    }

    @Test
    public void degreeEntryTakesHemispheresFromThePickers() {
        DataCacher.getDefaultInstance(app).CurrentAirport = TestSupport.airport("JFK");
        Latlondegactivity entry = Robolectric.buildActivity(Latlondegactivity.class).setup().get();
        Spinner lon = entry.findViewById(R.id.lonspin);
        Spinner lat = entry.findViewById(R.id.latspin);
        // JFK is prefilled as degrees, minutes and seconds with its hemisphere letter.
        assertEquals("73 46 44 W", shown(entry, R.id.londeg) + " " + shown(entry, R.id.lonmin) + " "
                + shown(entry, R.id.lonsec) + " " + lon.getSelectedItem());
        assertEquals("40 38 23 N", shown(entry, R.id.et_latdeg) + " " + shown(entry, R.id.et_latmin) + " "
                + shown(entry, R.id.et_latsec) + " " + lat.getSelectedItem());

        type(entry, R.id.londeg, "151");
        type(entry, R.id.lonmin, "12");
        type(entry, R.id.lonsec, "36");
        // Spinner item 0 on longitude gives E and item 1 on latitude gives S, as the saved name
        // shows.
        lon.setSelection(0);
        type(entry, R.id.et_latdeg, "33");
        type(entry, R.id.et_latmin, "30");
        type(entry, R.id.et_latsec, "");
        lat.setSelection(1);
        type(entry, R.id.Alti, "21");
        entry.findViewById(R.id.button1deg).performClick();

        assertEquals(InfoScreenActivity.LATLON_RESULT_OK, shadowOf(entry).getResultCode());
        Airport point = current();
        assertEquals(999999999, point.id);
        // 151 + 12/60 + 36/3600 = 151.21, and 33 + 30/60 = 33.5 south gives -33.5.
        assertEquals(151.21, point.longitude, 1e-9);
        assertEquals(-33.5, point.latitude, 1e-9);
        assertEquals("151° 12' 36\" E 33° 30' 0\" S 21", point.name);
        assertEquals(-33.5, SettingsUtils.getAirport(app).latitude, 1e-9);

        // A field with no digit yet counts as 0, as an empty one does.
        entry = Robolectric.buildActivity(Latlondegactivity.class).setup().get();
        // The form is prefilled from -33.5 (33 30 0 S); "-" as minutes counts as 0, giving -33.0,
        // and "." as altitude gives 0.
        type(entry, R.id.et_latmin, "-");
        type(entry, R.id.Alti, ".");
        entry.findViewById(R.id.button1deg).performClick();
        assertEquals(-33.0, current().latitude, 1e-9);
        assertEquals(0.0, current().altitude, 0);

        entry = Robolectric.buildActivity(Latlondegactivity.class).setup().get();
        entry.findViewById(R.id.button2deg).performClick();
        assertEquals(InfoScreenActivity.LATLON_RESULT_CANCEL, shadowOf(entry).getResultCode());
    }
}
