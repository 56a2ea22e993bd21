/*
 * Runs the app's main screen: four fragment pages in a ViewPager, with GPS, screen-on and language
 * handling around them. onCreate builds the page list through InitViews, whose onPreExecute calls
 * initialiseViewPager on the main thread before execute returns, so mViewPager and fragments are
 * set by the end of onCreate. The same fragments list feeds PagerAdapter, onPause (stopShow on
 * each page) and onPageSelected (updateTextString on the chosen page). Location updates are
 * requested in onStart from the manager fetched in onCreate and removed in onStop, and onResume
 * offers the system location settings whenever GPS is off.
 */
package marko.android.flightmap.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import marko.android.flightmap.R;
import marko.android.flightmap.utils.SettingsUtils;

/**
 * Hosts four swipeable pages in a ViewPager, in the fixed order 0 map, 1 info, 2 settings, 3 routes,
 * which every index used in this class relies on.
 */
public class TabHostActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private PagerAdapter mPagerAdapter;

	/** code for managing the user location **/
	private LocationManager locationManager;
	/**
	 * Passed to requestLocationUpdates in onStart and to removeUpdates in onStop; both calls must
	 * use this same instance so the removal matches the registration.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {

		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	ImageView logoImageView;
	/**
	 * Holds the page fragments in page order; initialiseViewPager rebuilds it and hands the same
	 * list to PagerAdapter, so the adapter and this activity always read the same instances.
	 */
	List<BaseFragment> fragments = new Vector<BaseFragment>();
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Asks for a GPS fix at most every 60000 ms (one minute) and only after a move of 1000
			// m; locationManager is set in onCreate, which runs before onStart. Without location
			// permission the SecurityException is printed and the activity goes on without
			// updates.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 60000, 1000, mLocationListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// --------turn on the GPS if its off--------------
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Checked on every resume, so coming back from the settings screen with GPS still off
		// shows the dialog again.
		boolean enabled = service
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// If not enabled, show a dialog that leads the user to the GPS settings
		if (!enabled) {
			alertUserToTurnOnGPS();
		}

	}

	@Override
	protected void onStop() {
		// Pairs with the request in onStart; any error is printed so that super.onStop is still
		// reached.
		if (locationManager != null)
			try {
				locationManager.removeUpdates(mLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}

		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every page is told to stop showing when the activity leaves the foreground.
		for (BaseFragment fragment : fragments) {
			fragment.stopShow();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost);
		// AsyncTask.execute runs onPreExecute at once on this thread, so the pager exists before
		// the next lines and before onStart; doInBackground does no work.
		new InitViews(savedInstanceState).execute();
		// When the saved screen setting equals R.string.always_on the window keeps the display on;
		// any other value leaves the flag unset.
		if(SettingsUtils.getScreen(getApplicationContext()) == R.string.always_on){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
		//Acquire a reference to the system Location Manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Shows a dialog whose single button opens the system location settings; closing it another
	 * way leaves GPS off until the next resume check.
	 */
	private void alertUserToTurnOnGPS() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.please_enable_gps_module);

		dialog.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);

					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Only its onPreExecute step does anything: it finds the logo view and builds the pager on the
	 * main thread.
	 */
	private class InitViews extends AsyncTask<Void, Void, Void> {
		Bundle savedInstanceState;

		public InitViews(Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			logoImageView = (ImageView) findViewById(R.id.logoImageView);
			initialiseViewPager();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}
	}

	/**
	 * update language to the updated one in settings
	 */
	public void updateLanguageFromSetting() {
		// getLang gives a string resource id, which is mapped to a two-letter language code; an id
		// matching none of the branches leaves the current locale as it is.
		int selectedLanguage = SettingsUtils.getLang(this);
		if (selectedLanguage == R.string.English) {
			updateLanguage(this, "en");
		} else if (selectedLanguage == R.string.French) {
			updateLanguage(this, "fr");
		} else if (selectedLanguage == R.string.Spanish) {
			updateLanguage(this, "es");
		} else if (selectedLanguage == R.string.Portugese) {
			updateLanguage(this, "pt");
		} else if (selectedLanguage == R.string.Russian) {
			updateLanguage(this, "ru");
		} else if (selectedLanguage == R.string.ChineseSimplified) {
			updateLanguage(this, "zh");
		} else if (selectedLanguage == R.string.Vietnamese) {
			updateLanguage(this, "vi");
		} else if (selectedLanguage == R.string.Czech) {
			updateLanguage(this, "cs");
		} else if (selectedLanguage == R.string.Japanese) {
			updateLanguage(this, "ja");
		} else if (selectedLanguage == R.string.Korean) {
			updateLanguage(this, "ko");
		} else if (selectedLanguage == R.string.Polish) {
			updateLanguage(this, "pl");
		} else if (selectedLanguage == R.string.Hungarian) {
			updateLanguage(this, "hu");
		}
	}

	/**
	 * From the settings page the Back button returns to the map page;
	 * from any other page it finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mViewPager.getCurrentItem() == 2) {
			mViewPager.setCurrentItem(0);
		} else {
			finish();
		}
	}

	public void goToMap() {
		mViewPager.setCurrentItem(0);
	}

	public void goToSettings() {
		mViewPager.setCurrentItem(2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key is turned into a jump to the settings page; returning false means no
		// options menu is shown.
		mViewPager.setCurrentItem(2);
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Old fragments are looked up under the tag FragmentPagerAdapter gives page i,
	 * "android:switcher:" + pager id + ":" + i, so after a restore the list holds the instances
	 * the FragmentManager already recreated and that are actually on screen, and stopShow and
	 * updateTextString reach those.
	 */
	private void initialiseViewPager() {

		FragmentManager fm = this.getSupportFragmentManager();
		String tagPrefix = "android:switcher:" + R.id.pager + ":";
		fragments.clear(); //reset the list and recreate from the old one or newly created
		
		//new instances, used where no old fragment exists
		BaseFragment[] fragmentsInstances = new BaseFragment[]{
				(BaseFragment)Fragment.instantiate(this, MainScreenActivity.class.getName()),
				(BaseFragment)Fragment.instantiate(this, InfoScreenActivity.class.getName()),
				(BaseFragment)Fragment.instantiate(this, SettingsScreenActivity.class.getName()),
				(BaseFragment)Fragment.instantiate(this, RoutesActivity.class.getName()),
		};
		
		// Index i is both the page position and the tag suffix.
		for (int i = 0; i < fragmentsInstances.length; i++) {
			//check if there is an old fragment instance
			Fragment fragment = fm.findFragmentByTag(tagPrefix + i);
			// Example: after a rotation the tag ending in ":2" finds the restored settings page,
			// so position 2 keeps it; a missing tag or a fragment of another type falls back to
			// the new instance for that position.
			if (fragment instanceof BaseFragment) {
				fragments.add((BaseFragment)fragment);
			} else {
				fragments.add(fragmentsInstances[i]);
			}
		}
		
		this.mPagerAdapter = new PagerAdapter(fm, fragments) ;

		this.mViewPager = (ViewPager) super.findViewById(R.id.pager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		// Page changes are reported to onPageSelected below.
		this.mViewPager.setOnPageChangeListener(this);

	}

	/*
	 * The viewpager to do the swipe animation
	 */

	public class PagerAdapter extends FragmentPagerAdapter {

		private List<BaseFragment> fragments;

		public PagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		/**
		 * FragmentPagerAdapter calls this only for a position that has no fragment attached under
		 * its tag yet.
		 */
		@Override
		public BaseFragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

	}

	/** TAB HOST STUFF **/

	/**
	 * Adds the tab spec to the tab host with an empty content view
	 */
	private static void AddTab(TabHostActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		// The content factory must be set before addTab, as TabHost refuses a spec with no way to
		// build its content.
		tabHost.addTab(tabSpec);
		
	}

	/**
	 * Creates an empty view as the content of a tab
	 */
	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// Returns a bare View with zero minimum size for any tag.
			View tabView = new View(mContext);
			tabView.setMinimumWidth(0);
			tabView.setMinimumHeight(0);
			return tabView;
		}

	}

	// Refreshes the texts of the page that has just been selected
	@Override
	public void onPageSelected(int index) {
		// The size check keeps an index past the list from throwing; only the selected page
		// refreshes its texts, the others wait until they are selected.
		if ( (index < fragments.size() ) && fragments.get(index) != null)
			fragments.get(index).updateTextString();
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {


	}

	private class TabInfo {

		private String tag;
		private Class<?> clss;
		private Bundle args;
		@SuppressWarnings("unused")
		private Fragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the language chosen in settings after every configuration change that reaches
		// this activity.
		updateLanguageFromSetting();
	}

	/**
	 * Empty override: any title passed here is dropped.
	 */
	@Override
	public void setTitle(CharSequence title) {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onTabChanged(String tabId) {

	}

	/**
	 * A general way to get the screen name
	 * 
	 * @param position
	 * @return the name of the screen, or null for an unknown position
	 */
	public String getScreenName(int position) {
		// Positions follow the page order set in initialiseViewPager.
		switch (position) {
		case 0:
			return getString(R.string.main);
		case 1:
			return getString(R.string.info);
		case 2:
			return getString(R.string.settings);
		}
		// Position 3, the routes page, also reaches this null.
		return null;
	}

	/**
	 * Plain message dialog; the OK button has no listener and only closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		AlertDialog alert = bld.create();
		alert.show();
	}

	public static void updateLanguage(Context ctx, String lang) {
		// A null or blank code falls back to Locale.getDefault(); e.g. "fr" gives locale fr, "  "
		// gives the default. The new Configuration is applied to the resources of ctx, so strings
		// loaded afterwards come in that language.
		Configuration cfg = new Configuration();
		if (lang != null && !lang.trim().equals(""))
			cfg.locale = new Locale(lang);
		else
			cfg.locale = Locale.getDefault();
		ctx.getResources().updateConfiguration(cfg, null);
	}

}
