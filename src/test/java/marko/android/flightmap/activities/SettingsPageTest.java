/*
 * Robolectric tests of the settings page, which is pager index 2 of a tab host built fresh for
 * each test. Every choice is made the way a user makes it: a panel click opens a list dialog and
 * an entry is clicked. The tests then check three things: the value SettingsUtils or DataCacher
 * stores, the text the page shows, and side effects such as skin colours, the keep-screen-on
 * window flag and translated labels on the other pages.
 */
package marko.android.flightmap.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import marko.android.flightmap.R;
import marko.android.flightmap.services.PlanTypeHelper;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * All four fields are set anew in setUp, so each test starts on an unused settings page.
     */
    private Application app;
    private TabHostActivity tabs;
    private ViewPager pager;
    private SettingsScreenActivity settings;

    @Before
    public void setUp() {
        // Singletons are cleared before airports are loaded, so earlier tests' choices held in
        // DataCacher do not carry over.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loadAirports();
        tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        pager = tabs.findViewById(R.id.pager);
        // Index 2 is the settings page; idle() lets the pager create its fragment before it is
        // fetched.
        pager.setCurrentItem(2, false);
        TestSupport.idle();
        settings = (SettingsScreenActivity) tabs.fragments.get(2);
    }

    @After
    public void tearDown() {
        TestSupport.resetSingletons();
    }

    /** Opens a panel's list and picks an entry as a user would; returns the entries offered. */
    private CharSequence[] pick(View panel, int index) {
        // The dialog is taken as the latest one shown, so the panel click must open it at once.
        // idle() runs any update the pick posts before the caller asserts.
        panel.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        shadowOf(dialog).clickOnItem(index);
        TestSupport.idle();
        return items;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private boolean keepsScreenOn() {
        // The flag is read from the tab host's window, since that is the window the screen setting
        // acts on.
        return (tabs.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void everyPanelSavesAndShowsThePick() {
        // Picking Light stores R.string.Light and turns the page white with black labels.
        assertArrayEquals(new CharSequence[] {"Dark", "Light"}, pick(settings.skinPanel, 1));
        assertEquals(R.string.Light, SettingsUtils.getSkin(app));
        assertEquals("Light", text(settings.skinTextView));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) settings.rootView.getBackground()).getColor());
        assertEquals(0xFF000000, settings.speedLabelTextView.getCurrentTextColor());

        // Entries are picked by index; index 2 of the speed list stores knots, and the altitude
        // unit shows as "ft".
        pick(settings.speedPanel, 2);
        assertEquals(R.string.knots, SettingsUtils.getSpeed(app));
        assertEquals("knots", text(settings.speedTextView));
        pick(settings.altPanel, 1);
        assertEquals(R.string.feet, SettingsUtils.getAlt(app));
        assertEquals("ft", text(settings.altTextView));
        pick(settings.timePanel, 1);
        // The time format is stored as the number 24 rather than a string resource id.
        assertEquals(24, SettingsUtils.getTime(app));
        assertEquals("24", text(settings.timeTextView));

        // The screen is kept on by default; entry 1 (system setting) clears the flag and entry 0
        // sets it again.
        assertTrue(keepsScreenOn());
        pick(settings.screenPanel, 1);
        assertEquals(R.string.system_setting, SettingsUtils.getScreen(app));
        assertEquals("System setting", text(settings.screenTextView));
        assertEquals(false, keepsScreenOn());
        pick(settings.screenPanel, 0);
        assertTrue(keepsScreenOn());

        pick(settings.lonlatPanel, 1);
        assertEquals(R.string.decimals, SettingsUtils.getLonLat(app));
        assertEquals("Decimals", text(settings.lonlatTextView));
        pick(settings.drawLinePanel, 1);
        assertEquals(R.string.Hide, SettingsUtils.getDrawLine(app));
        assertEquals("Hide", text(settings.drawlineTextView));
        pick(settings.dtdestPanel, 1);
        assertEquals(R.string.miles, SettingsUtils.getDtoDest(app));
        assertEquals("miles", text(settings.dtdestTextView));
        pick(settings.terrainPanel, 0);
        assertTrue(SettingsUtils.getTerrainEnabled(app));
        assertEquals("On", text(settings.terrainTextView));

        // Index 2 of the plan types is Turboprop. Clearing s_cacher makes a new DataCacher, which
        // still returns the same instance, so the choice is stored and not only cached in memory.
        pick(settings.planTypePanel, 2);
        PlanTypeHelper types = PlanTypeHelper.getPlanTypeHelper();
        assertSame(types.Turboprop, DataCacher.getDefaultInstance(app).CurrentPlanType);
        assertEquals("Turboprop", text(settings.planTypeNameTextView));
        ReflectionHelpers.setStaticField(DataCacher.class, "s_cacher", null);
        assertSame(types.Turboprop, DataCacher.getDefaultInstance(app).CurrentPlanType);

        // The close button and the back key both return the pager to the map page, index 0.
        settings.getView().findViewById(R.id.settingsCloseBtn).performClick();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        tabs.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void languageSwitchTranslatesSettingsAndTheOtherPages() {
        // The language list offers 12 entries; index 1 is French.
        assertEquals(12, pick(settings.langPanel, 1).length);

        assertEquals(R.string.French, SettingsUtils.getLang(app));
        assertEquals("Français", text(settings.langTextView));
        // Labels already shown on the settings page change at once, including the default skin and
        // plan type values.
        assertEquals("Apparence", text(settings.skinLabelTextView));
        assertEquals("Sombre", text(settings.skinTextView));
        assertEquals("Unités de vitesse", text(settings.speedLabelTextView));
        assertEquals("Gros porteur", text(settings.planTypeNameTextView));

        // The other pages show French labels once they are brought on screen, with the units still
        // in brackets.
        pager.setCurrentItem(0, false);
        TestSupport.idle();
        MainScreenActivity map = (MainScreenActivity) tabs.fragments.get(0);
        assertEquals("VITESSE [km/h]", text(map.speedLabelTextView));
        assertEquals("DIST. À DEST. [km]", text(map.distTDestLabelTextView));
        pager.setCurrentItem(1, false);
        TestSupport.idle();
        assertEquals("LEVER DU SOLEIL", text(((InfoScreenActivity) tabs.fragments.get(1)).sunriseLabelTextView));
    }
}
