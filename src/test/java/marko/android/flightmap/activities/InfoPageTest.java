/*
 * Robolectric tests of the info page, the pager's second fragment inside TabHostActivity. Setup
 * shows that page and sends one fix over Paris, and each test then pushes GNSS statuses through
 * the shadow LocationManager. The page's text views and its bar chart are read back directly. The
 * tests also check the sun times, the coordinate formats, the destination pickers the page opens,
 * and how it redraws after a skin change.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {
    private Application app;
    private TabHostActivity tabs;
    private InfoScreenActivity info;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loadAirports();
        SettingsUtils.saveTime(app, 24);
        tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1, false);
        TestSupport.idle();
        info = (InfoScreenActivity) tabs.fragments.get(1);
        TestSupport.sendFix(TestSupport.fix(48.8566, 2.3522, 500, 100f, 90f, 1_000_000L));
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /** Satellites as {constellation, svid, C/N0, used in fix (1 or 0)}. */
    private void sendStatus(float[]... satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (float[] s : satellites) {
            builder.addSatellite((int) s[0], (int) s[1], s[2], 45f, 90f, true, true, s[3] == 1, false, 0f, false, 0f);
        }
        // The page's timestamp is zeroed before every status, as each consecutive status in these
        // tests is expected to update the page.
        info.lastUpdatedTimeStamp = 0;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateGnssStatus(builder.build());
        TestSupport.idle();
    }

    /**
     * Kept as floats so they fit straight into the float[] rows.
     */
    private static final float GPS = GnssStatus.CONSTELLATION_GPS;
    private static final float GLONASS = GnssStatus.CONSTELLATION_GLONASS;

    /**
     * "H:mm" has no leading zero on the hour, matching the sun time fields.
     */
    private static String hhmm(Calendar cal) {
        SimpleDateFormat format = new SimpleDateFormat("H:mm");
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    @Test
    public void fixAndGnssStatusFillPositionSunTimesAndSatelliteChart() {
        // Four satellites, but the one at 0.05 dB-Hz is neither counted in view nor given a bar.
        sendStatus(new float[] {GPS, 12, 15f, 0}, new float[] {GPS, 5, 35f, 1}, new float[] {GPS, 20, 0.05f, 0},
                new float[] {GLONASS, 70, 5f, 1});

        assertEquals("In view\n3", info.inViewTextView.getText().toString());
        assertEquals("Used\n2", info.usedTextView.getText().toString());
        XYPlot plot = info.getView().findViewById(R.id.dynamicPlot);
        List<String> bars = new ArrayList<>();
        for (XYSeries series : plot.getSeriesListForRenderer(InfoScreenActivity.MyBarRenderer.class)) {
            bars.add(series.getTitle() + "@" + series.getX(series.size() - 1) + "=" + series.getY(series.size() - 1));
        }
        // Each bar is titled by svid with its x position and C/N0: used satellites 5 and 70 come
        // before unused 12, even though 70 is the weakest.
        assertEquals("[5@0=35.0, 70@1=5.0, 12@2=15.0]", bars.toString());
        List<XYSeries> series = plot.getSeriesListForRenderer(InfoScreenActivity.MyBarRenderer.class);
        // Each bar's formatter follows its signal: 35 gets the good formatter, GLONASS at 5 the
        // low one, and 15 the medium one.
        assertSame(ReflectionHelpers.getField(info, "goodBarFormatter"), plot.getFormatter(series.get(0), InfoScreenActivity.MyBarRenderer.class));
        assertSame(ReflectionHelpers.getField(info, "gLowBarformatter"), plot.getFormatter(series.get(1), InfoScreenActivity.MyBarRenderer.class));
        assertSame(ReflectionHelpers.getField(info, "medBarformatter"), plot.getFormatter(series.get(2), InfoScreenActivity.MyBarRenderer.class));

        // 2.3522° → 0.3522 × 60 = 21.13' → 0.13 × 60 ≈ 8", and 48.8566° → 51.40' → 24".
        assertEquals("2° 21' 8\" E", info.lonTextView.getText().toString());
        assertEquals("48° 51' 24\" N", info.latTextView.getText().toString());
        TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
        // The expected times come from the same library, for the fix position in the Paris zone.
        SunriseSunsetCalculator sun = new SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location("48.8566", "2.3522"), paris);
        Calendar today = Calendar.getInstance(paris);
        assertEquals(hhmm(sun.getOfficialSunriseCalendarForDate(today)), info.sunriseTextView.getText().toString());
        assertEquals(hhmm(sun.getOfficialSunsetCalendarForDate(today)), info.sunsetTextView.getText().toString());

        SettingsUtils.saveLonLat(app, R.string.decimals);
        // A fresh status makes the page redraw in the newly saved decimal format, with a comma
        // separator.
        sendStatus(new float[] {GPS, 5, 35f, 1});
        assertEquals("2,3522", info.lonTextView.getText().toString());
        assertEquals("48,8566", info.latTextView.getText().toString());
    }

    @Test
    public void usedCountRisesHoldsAndIsCappedByTheSatellitesInView() {
        // Two of three satellites used.
        sendStatus(new float[] {GPS, 1, 30f, 1}, new float[] {GPS, 2, 30f, 1}, new float[] {GPS, 3, 30f, 0});
        assertEquals("Used\n2", info.usedTextView.getText().toString());

        // Only one is used now, yet the count stays at 2.
        sendStatus(new float[] {GPS, 1, 30f, 1}, new float[] {GPS, 2, 30f, 0}, new float[] {GPS, 3, 30f, 0});
        assertEquals("Used\n2", info.usedTextView.getText().toString());

        // The count rises again when more satellites are used.
        sendStatus(new float[] {GPS, 1, 30f, 1}, new float[] {GPS, 2, 30f, 1}, new float[] {GPS, 3, 30f, 1});
        assertEquals("Used\n3", info.usedTextView.getText().toString());

        // The 0.1 dB-Hz satellite is not in view, so the used count drops to the single satellite
        // in view.
        sendStatus(new float[] {GPS, 1, 30f, 1}, new float[] {GPS, 2, 0.1f, 0});
        assertEquals("In view\n1", info.inViewTextView.getText().toString());
        assertEquals("Used\n1", info.usedTextView.getText().toString());
    }

    @Test
    public void destinationHandlersAndSkin() {
        // The destination panel opens the search screen, and an OK result makes the page reread
        // CurrentAirport and show its display string.
        info.destPanel.performClick();
        Intent search = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        DataCacher.getDefaultInstance(app).CurrentAirport = TestSupport.airport("CDG");
        shadowOf(tabs).receiveResult(search, InfoScreenActivity.SEARCH_RESULT_OK, null);
        assertEquals("CDG LFPG, Charles de Gaulle Airport", info.destTextView.getText().toString());

        info.globeImageView.performClick();
        Intent degrees = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Latlondegactivity.class.getName(), degrees.getComponent().getClassName());
        // A hand-entered point (id 999999999) is shown by its name alone.
        Airport point = new Airport();
        point.id = 999999999;
        point.name = "2.5 48.9 120";
        DataCacher.getDefaultInstance(app).CurrentAirport = point;
        shadowOf(tabs).receiveResult(degrees, InfoScreenActivity.LATLON_RESULT_OK, null);
        assertEquals("2.5 48.9 120", info.destTextView.getText().toString());

        // With decimal coordinates chosen, the globe opens the decimal entry instead of the degree
        // one.
        SettingsUtils.saveLonLat(app, R.string.decimals);
        info.globeImageView.performClick();
        assertEquals(Latlonactivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // With no skin saved the page is dark: black background, white text.
        assertEquals(0xFF000000, ((ColorDrawable) info.rootView.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, info.lonTextView.getCurrentTextColor());
        SettingsUtils.saveSkin(app, R.string.Light);
        // onResume is called directly so the page reapplies the newly saved skin.
        info.onResume();
        assertEquals(0xFFFFFFFF, ((ColorDrawable) info.rootView.getBackground()).getColor());
        assertEquals(0xFF000000, info.lonTextView.getCurrentTextColor());
        assertEquals(View.GONE, info.destPanel.getVisibility());
    }
}
