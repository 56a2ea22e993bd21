/*
 * Runs SettingsUtils under Robolectric against the "appprefs" shared preferences. The first test
 * stores a value under every settings key that no getter recognises. It expects each getter to
 * return its default string resource id, with only the skin getter saving that default back. The
 * second test saves an airport and reads it back. Only the id survives, unless the id is
 * 999999999, which restores the coordinates and the name.
 */
package marko.android.flightmap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {
    @Test
    public void unknownStoredValuesFallBackToDefaultsAndSkinWritesItBack() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        // 42 is accepted by none of the settings. DrawLine is stored as a long, unlike the other
        // keys.
        prefs.edit().putInt("skin", 42).putInt("speed", 42).putInt("alt", 42).putInt("altRef", 42).putInt("screen", 42)
                .putInt("lonlat", 42).putInt("lang", 42).putLong("DrawLine", 42).putInt("DtoDest", 42).commit();

        assertEquals(R.string.Dark, SettingsUtils.getSkin(app));
        // After reading, the skin entry in preferences holds the Dark resource id instead of 42.
        assertEquals(R.string.Dark, prefs.getInt("skin", 0));
        assertEquals(R.string.km_h, SettingsUtils.getSpeed(app));
        assertEquals(R.string.mete, SettingsUtils.getAlt(app));
        assertEquals(R.string.sea_level, SettingsUtils.getAltRef(app));
        assertEquals(R.string.always_on, SettingsUtils.getScreen(app));
        assertEquals(R.string.Degrees, SettingsUtils.getLonLat(app));
        assertEquals(R.string.not_set_value, SettingsUtils.getLang(app));
        assertEquals(R.string.Show, SettingsUtils.getDrawLine(app));
        assertEquals(R.string.km, SettingsUtils.getDtoDest(app));
        // Speed returned its default but left the stored 42 untouched.
        assertEquals(42, prefs.getInt("speed", 0));
    }

    @Test
    public void onlyAPointEnteredByHandRestoresItsCoordinates() {
        Context app = RuntimeEnvironment.getApplication();
        Airport airport = new Airport();
        airport.id = 12;
        airport.latitude = 49.0;
        airport.name = "Charles de Gaulle Airport";
        SettingsUtils.saveAirPort(app, airport);
        // For an ordinary id, only the id is restored: latitude comes back as 0 and the name as
        // null.
        Airport restored = SettingsUtils.getAirport(app);
        assertEquals(12, restored.id);
        assertEquals(0.0, restored.latitude, 0);
        assertNull(restored.name);

        // With the id 999999999, the saved coordinates are restored.
        airport.id = 999999999;
        SettingsUtils.saveAirPort(app, airport);
        restored = SettingsUtils.getAirport(app);
        assertEquals(49.0, restored.latitude, 0);
        // The saved name comes back in the location field.
        assertEquals("Charles de Gaulle Airport", restored.location);
    }
}
