/*
 * Drives the main flight screen: it takes GPS fixes, shows speed, altitude, distance and time to
 * the destination airport, arrival time and the local clock in text panels, and draws a rotated
 * plane marker and an optional great-circle line on a map that reads tiles from the filesystem
 * only. Each fix reaches mLocationListener, which smooths pitch and roll into DataCacher and then
 * calls updateInformation. updateInformation reads the last known GPS location, formats values in
 * the units chosen in SettingsUtils, and calls configMap to clear and rebuild the map overlays. A
 * separate Handler loop refreshes the clock every two seconds. Location updates are requested in
 * onStart and removed in onStop and stopShow.
 */
package marko.android.flightmap.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;
import android.widget.ZoomControls;

import androidx.fragment.app.FragmentActivity;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;
import net.sf.geographiclib.GeodesicMask;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import marko.android.flightmap.R;
import marko.android.flightmap.services.PlanTypeHelper;
import marko.android.flightmap.services.SpeedCalculator;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.DateUtils;
import marko.android.flightmap.utils.LenghtCalculator;
import marko.android.flightmap.utils.NumberFormatter;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.utils.ThemeUtils.Theme;
import marko.android.flightmap.utils.TimeZoneMapper;
import marko.android.flightmap.utils.ViewUtils;
import marko.android.flightmap.views.MapTilerCustomDataSource;
import marko.android.flightmap.views.MyItemizedOverlay;
import marko.android.flightmap.views.OnSwipeTouchListener;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The view fields below are filled by findAndAssignViews during onCreateView and stay null before
 * that, so methods that touch them must not run earlier.
 */
public class MainScreenActivity extends BaseFragment {

	/**
	 * Panels whose backgrounds updateTheme restyles when the skin setting changes.
	 */
	View rootPanel;
	View speedPanel;
	View altPanel;
	View etaPanel;
	View ttdestPanel;
	View taposPanel;
	View distTDestPanel;

	/**
	 * mapContainer gets LinearLayout.LayoutParams whenever the layout is toggled, so its parent
	 * must be a LinearLayout. The visibility of buttonsContainer is the only full-screen flag; see
	 * isMapFullScreen.
	 */
	RelativeLayout mapContainer;
	LinearLayout buttonsContainer;

	TextView speedLabelTextView;
	TextView speedTextView;
	TextView altLabelTextView;
	TextView altTextView;
	TextView etaLabelTextView;
	TextView etaTextView;
	TextView ttdestLabelTextView;
	TextView ttdestTextView;
	TextView taposLabelTextView;
	TextView taposTextView;
	TextView distTDestLabelTextView;
	TextView distTDestTextView;

	MapView mapView;
	ImageView currentPositionImageView;
	ImageView expandImageView;
	ImageView settingImageView;
	TextView cockpitModeBtn;

	/**
	 * Plane bitmap rendered once from the airport_logo layout. getAdjustPlane rotates copies of it
	 * and never changes this bitmap.
	 */
	Bitmap planeImage;

	/**
	 * Replaced with a new instance by configMap on every position update.
	 */
	MyItemizedOverlay myItemizedOverlay = null;
	/**
	 * Cached rotated marker for the heading held in lastBearing. It starts as the flying drawable
	 * until the first rotation.
	 */
	Drawable currentMarker;

	private LocationManager locationManager;
	/**
	 * Receives GPS fixes. The actual screen update is delegated to updateInformation, which
	 * rereads getLastKnownLocation instead of using the location passed in.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Per android.location.Location, speed is in m/s, time in ms since the epoch and
			// altitude in metres.
			float speed = location.getSpeed();
			long timeMs = location.getTime();
			double altM = location.getAltitude();

			// Pitch needs a previous fix with a later timestamp, so dt is always positive. Below
			// 10 m/s the target is level. Example: climbing 5 m/s at 100 m/s gives atan2(5, 100) =
			// about 2.9 degrees.
			if (!Double.isNaN(mapPrevAltM) && mapPrevTimeMs > 0 && timeMs > mapPrevTimeMs) {
				double dtSec = (timeMs - mapPrevTimeMs) / 1000.0;
				double vSpeedRaw = (altM - mapPrevAltM) / dtSec;
				float targetPitch = speed > 10.0f
						? (float) Math.toDegrees(Math.atan2(vSpeedRaw, speed))
						: 0f;
				// Clamp to +/-30 degrees so one noisy altitude reading cannot tip the attitude
				// far.
				targetPitch = Math.max(-30f, Math.min(30f, targetPitch));
				// Exponential smoothing that keeps 80% of the old value. From 0 towards a 2.9
				// degree target, the first fix yields about 0.57 degrees.
				mapSmoothPitch = mapSmoothPitch * 0.8f + targetPitch * 0.2f;
			}

			// A bearing is used only when the fix has one and the aircraft moves faster than 0.5
			// m/s, because headings at a standstill are noise.
			if (location.hasBearing() && speed > 0.5f) {
				float currBearing = location.getBearing();
				if (!Float.isNaN(mapPrevBearing) && speed > 5.0f && mapPrevTimeMs > 0 && timeMs > mapPrevTimeMs) {
					double dtSec = (timeMs - mapPrevTimeMs) / 1000.0;
					// Wrap the heading change into -180..180 so crossing north is not read as a
					// full turn. Example: from 350 to 10 degrees, 10 - 350 = -340, plus 360 gives
					// +20.
					float bearingRate = currBearing - mapPrevBearing;
					while (bearingRate > 180f)
						bearingRate -= 360f;
					while (bearingRate < -180f)
						bearingRate += 360f;
					// bank angle from turn rate: tan(bank) = v * omega / g
					double bankAngleRad = Math.atan((float) Math.toRadians(bearingRate / dtSec) * speed / 9.81f);
					// Example: +20 degrees over 5 s is 4 deg/s, or 0.0698 rad/s. At 100 m/s,
					// tan(bank) = 6.98 / 9.81 = 0.71, so the bank is about 35 degrees, which stays
					// within the +/-45 degree clamp.
					float bankDeg = (float) Math.toDegrees(bankAngleRad);
					bankDeg = Math.max(-45f, Math.min(45f, bankDeg));
					// Smoothing with a 25% weight on the new value, so roll reacts a little faster
					// than pitch.
					mapSmoothRoll = mapSmoothRoll * 0.75f + bankDeg * 0.25f;
				} else if (speed <= 5.0f) {
					mapSmoothRoll = 0f;
				}
				// Stored only when a usable bearing exists, so the next turn rate is measured
				// against the last real heading.
				mapPrevBearing = currBearing;
			} else if (speed <= 5.0f) {
				mapSmoothRoll = 0f;
			}
			// Altitude and time advance on every fix, even without a bearing, so the next dt
			// covers a single fix interval.
			mapPrevAltM = altM;
			mapPrevTimeMs = timeMs;

			// The smoothed attitude is kept in the shared DataCacher instance, where code outside
			// this listener can read it.
			DataCacher.getDefaultInstance(getActivity()).lastPitch = mapSmoothPitch;
			DataCacher.getDefaultInstance(getActivity()).lastRoll = mapSmoothRoll;

			updateInformation();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	// zoom control

	private float screenScale;
	/**
	 * screenScale and screenHeight are refreshed by setZoomControlPosition each time it runs and
	 * are used only there.
	 */
	private int screenHeight;

	// end

	private Handler timeHandler = new Handler();

	/**
	 * Stops GPS updates when BaseFragment hides this page. Failures are logged and ignored, so
	 * hiding never throws.
	 */
	@Override
	public void stopShow() {
		super.stopShow();

		if (locationManager != null) {
			try {
				locationManager.removeUpdates(mLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Persists the last usable heading so onStart can restore it, then releases GPS updates before
	 * the superclass stops.
	 */
	@Override
	public void onStop() {
		// A heading of exactly 0 (due north) is treated as "none" and is not saved here.
		if (lastValidBearing != 0) {
			SettingsUtils.saveHeading(getActivity(), lastValidBearing);
		}

		if (locationManager != null) {
			try {
				locationManager.removeUpdates(mLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onStop();
	}

	/**
	 * Removes the pending clock tick so the Handler does not keep calling into a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			timeHandler.removeCallbacks(updateTime);
		} catch (Exception e) {
		}
	}

	/**
	 * Clock loop that shows the local time at the aircraft's last GPS position and reposts itself
	 * every 2000 ms.
	 */
	private Runnable updateTime = new Runnable() {

		@Override
		public void run() {
			try {
				// Dropping any queued copy first keeps at most one tick pending, even if run is
				// triggered again.
				timeHandler.removeCallbacks(this);

				boolean is24hour = SettingsUtils.getTime(getActivity()) == 24;
				// locationManager is assigned in onCreateView before the first post, so it is set
				// by the time this runs.
				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if (location != null) {
					// The time zone comes from the aircraft's position, not the device. Without a
					// fix, the device clock and zone are shown instead.
					String timeZoneId = TimeZoneMapper.latLngToTimezoneString(location.getLatitude(), location.getLongitude());
					TimeZone tz = resolveTimezone(timeZoneId);
					Calendar cal = Calendar.getInstance(tz);
					taposTextView.setText(DateUtils.getTimeToDisplayWithTimeZone(cal, is24hour, tz));
				} else {
					Date now = new Date();
					taposTextView.setText(DateUtils.getTimeToDisplay(now, is24hour));
				}

				// The repost sits inside the try block, so an exception earlier in run stops the
				// loop until something posts it again.
				timeHandler.postDelayed(this, 2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Time of the last full update with a destination set. The offline estimate measures elapsed
	 * minutes from here.
	 */
	Date lastDateTimeFromGPS = new Date();
	/**
	 * Heading of the cached marker. onCreateView sets it to -999 so the first getAdjustPlane call
	 * always rotates.
	 */
	float lastBearing = 0;
	/**
	 * Last heading taken from a moving fix. It is restored from settings in onStart and used while
	 * stationary.
	 */
	float lastValidBearing = 0;
	/**
	 * NaN and 0 mean that no previous fix exists yet, which disables the pitch and roll rates
	 * until a second fix arrives.
	 */
	private double mapPrevAltM = Double.NaN;
	private float mapPrevBearing = Float.NaN;
	private long mapPrevTimeMs = 0;
	private float mapSmoothPitch = 0f;
	private float mapSmoothRoll = 0f;
	/**
	 * Position last drawn by configMap, used by onStart to redraw the marker when no GPS fix is
	 * available.
	 */
	GeoPoint lastKnownGeoPoint = null;

	/**
	 * Builds the view, configures the offline map, renders the plane bitmap and starts the clock
	 * loop. Views must be bound before anything else touches them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_main, container, false);
		findAndAssignViews(view);

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		// zoom init
		mapView.getController().setZoom(6);
		// Network tile download is off. Only tiles already stored on the device can appear, and
		// zoom stops at level 9.
		mapView.setUseDataConnection(false);
		mapView.setMaxZoomLevel(9.0);
		// Software rendering for the map view.
		mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		MapTilerCustomDataSource tileSource = new MapTilerCustomDataSource();
		SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(getActivity());
		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(simpleReceiver, tileSource);

		// The provider array holds one filesystem module, so tiles are looked up only in local
		// storage through MapTilerCustomDataSource.
		mapView.setTileProvider(new MapTileProviderArray(tileSource, simpleReceiver, new MapTileModuleProviderBase[] { fileSystemProvider }));

		// Must run after the map is set up, because it reaches into the MapView's zoom controller.
		setZoomControlPosition();

		// Plane icon for marker location
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.airport_logo, null);
		// The layout is rendered to a bitmap once here. Later headings only rotate this bitmap.
		planeImage = ViewUtils.getBitmapFromView(v);
		currentMarker = getResources().getDrawable(R.drawable.flying);
		lastBearing = -999;

		// time
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// The first clock tick comes one second after the view is created. Each tick then
		// schedules the next.
		timeHandler.postDelayed(updateTime, 1 * 1000);

		return view;
	}

	/**
	 * Moves the map's built-in zoom buttons to the top-left corner by reading MapView's private
	 * mZoomController field through reflection. Any of the caught failures is logged and leaves
	 * the controls where they were.
	 */
	private void setZoomControlPosition() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenScale = metrics.scaledDensity;
			screenHeight = metrics.heightPixels;

			Field mZoomControllerField = MapView.class.getDeclaredField("mZoomController");
			mZoomControllerField.setAccessible(true);
			ZoomButtonsController mZoomController = (ZoomButtonsController) mZoomControllerField.get(mapView);

			FrameLayout container = (FrameLayout) mZoomController.getContainer();
			WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) container.getLayoutParams();
			mParams.gravity = Gravity.TOP | Gravity.LEFT;
			container.setTop(0);
			container.setLayoutParams(mParams);
			container.requestLayout();

			ZoomControls zControls = (ZoomControls) mZoomController.getZoomControls();
			zControls.setGravity(Gravity.TOP | Gravity.LEFT);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zControls.getLayoutParams();
			params.leftMargin = 0;
			params.topMargin = 0;
			// Landscape and full-screen portrait use screenHeight - 138 * scale. Example: 1920 px
			// at scale 3 gives 1506. Half-screen portrait uses half the height: 960 - 318 = 642.
			if (isLandscape()) {
				params.bottomMargin = (int) (screenHeight - 138 * screenScale);
			} else {
				if (isMapFullScreen()) {
					params.bottomMargin = (int) (screenHeight - 138 * screenScale);
				} else {
					params.bottomMargin = (int) ((screenHeight / 2) - 106 * screenScale);
				}
			}
			params.gravity = Gravity.TOP | Gravity.LEFT;
			zControls.setLayoutParams(params);
			zControls.requestLayout();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Estimates speed, altitude, distance and times from the last GPS fix plus the time elapsed
	 * since lastDateTimeFromGPS, using the current plan type's climb, cruise and descent figures.
	 * The phase is chosen from the remaining distance and the altitude. Any exception is
	 * swallowed, and the views keep their previous text.
	 */
	private void updateInformationInOfflineMode() {
		String speedStr = "";
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				if (DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null) {
					Location tempLocation = new Location("");
					tempLocation.setLatitude(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.latitude);
					tempLocation.setLongitude(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.longitude);
					// Straight-line distance in km from the last GPS fix to the destination
					// airport.
					double kmDistRemain = LenghtCalculator.getKmFromMeter(location.distanceTo(tempLocation));
					// Predicted minutes to the destination as SpeedCalculator computes them for
					// the descending case. Every branch below subtracts the elapsed minutes from
					// this value.
					double time_in_min = SpeedCalculator
							.getTime_remaining_when_descending_min(kmDistRemain,
									DataCacher.getDefaultInstance(getActivity()).CurrentPlanType);

					double timeRemain;
					double nDistRemain;
					double nSpeedRemain;
					double altum;

					// Descent phase: within the plan's descent start distance of the destination.
					if (kmDistRemain <= DataCacher
							.getDefaultInstance(getActivity())
							.CurrentPlanType.Descent_up_to_distance_from_destination) {
						// Example: a prediction of 20 min with 3 min elapsed since the last update
						// leaves 17 min.
						timeRemain = time_in_min
								- (new Date().getTime() - lastDateTimeFromGPS.getTime()) / 60000.0;

						// Remaining distance scales linearly with the remaining share of the
						// descent time, capped at the measured GPS distance.
						nDistRemain = Math.min(kmDistRemain,
								timeRemain
										/ DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.DescentDuration
										* DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.DescentDistance);

						// Speed and altitude scale with the remaining share of the descent
						// distance, capped by the GPS values. Example: 75 of 150 km left gives
						// half the cruise speed and half the cruise altitude.
						nSpeedRemain = Math.min(LenghtCalculator.getKMHFromMS(location.getSpeed()),
								nDistRemain
										/ DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.DescentDistance
										* DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.CruiseSpeed);

						altum = Math.min(location.getAltitude(),
								nDistRemain
										/ DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.DescentDistance
										* DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.CruiseAltitude);
					} else if (kmDistRemain >= DataCacher
							.getDefaultInstance(getActivity())
							.CurrentPlanType.DescentDistance
							&& location.getAltitude() < DataCacher
									.getDefaultInstance(getActivity())
									.CurrentPlanType.CruiseClimb) {
						// Climb phase: at least one descent distance away and still below the
						// plan's CruiseClimb altitude. Altitude is extrapolated from the GPS
						// altitude by elapsed / ClimbDuration * CruiseClimb.
						double diff = (new Date().getTime() - lastDateTimeFromGPS
								.getTime()) / (60 * 1000);
						altum = location.getAltitude()
								+ diff
										/ DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.ClimbDuration
										* DataCacher
												.getDefaultInstance(getActivity())
												.CurrentPlanType.CruiseClimb;
						// The extrapolated altitude has passed CruiseClimb, so speed is capped at
						// cruise speed.
						if (altum > DataCacher
								.getDefaultInstance(getActivity())
								.CurrentPlanType.CruiseClimb) {
							double distance_when_ascending = (0.0 - DataCacher
									.getDefaultInstance(getActivity())
									.CurrentPlanType.DescentDuration)
									/ 60.0
									* DataCacher
											.getDefaultInstance(getActivity())
											.CurrentPlanType.CruiseSpeed
									+ DataCacher
											.getDefaultInstance(getActivity())
											.CurrentPlanType.DescentDistance;
							nDistRemain = Math.min(kmDistRemain, distance_when_ascending);

							nSpeedRemain = Math.min(LenghtCalculator.getKMHFromMS(location.getSpeed()),
									DataCacher
											.getDefaultInstance(getActivity())
											.CurrentPlanType.CruiseSpeed);
						} else {
							// Still climbing: distance shrinks and speed grows in proportion to
							// elapsed / ClimbDuration.
							double elapsedMinutes = (new Date().getTime() - lastDateTimeFromGPS
									.getTime()) / 60000.0;

							nDistRemain = kmDistRemain
									- elapsedMinutes
											/ DataCacher
													.getDefaultInstance(getActivity())
													.CurrentPlanType.ClimbDuration
											* DataCacher
													.getDefaultInstance(getActivity())
													.CurrentPlanType.CruiseClimb;

							nSpeedRemain = Math.min(LenghtCalculator.getKMHFromMS(location.getSpeed()),
									elapsedMinutes
											/ DataCacher
													.getDefaultInstance(getActivity())
													.CurrentPlanType.ClimbDuration
											* DataCacher
													.getDefaultInstance(getActivity())
													.CurrentPlanType.CruiseSpeed);
						}

						timeRemain = time_in_min
								- (new Date().getTime() - lastDateTimeFromGPS
										.getTime()) / 60000.0;
					} else {
						double distance_when_ascending;
						timeRemain = time_in_min
								- (new Date().getTime() - lastDateTimeFromGPS.getTime()) / 60000.0;
						// Cruise phase: the cruise minutes left, timeRemain - DescentDuration, are
						// turned into hours times cruise speed, then the descent leg is added.
						// Example: (90 - 30) / 60 * 800 + 150 = 950 km, capped at the GPS
						// distance.
						distance_when_ascending = (timeRemain - DataCacher
								.getDefaultInstance(getActivity())
								.CurrentPlanType.DescentDuration)
								/ 60.0
								* DataCacher
										.getDefaultInstance(getActivity())
										.CurrentPlanType.CruiseSpeed
								+ DataCacher
										.getDefaultInstance(getActivity())
										.CurrentPlanType.DescentDistance;
						nDistRemain = Math.min(kmDistRemain, distance_when_ascending);
						if (nDistRemain < DataCacher
								.getDefaultInstance(getActivity())
								.CurrentPlanType.DescentDistance) {
							timeRemain = time_in_min
									- (new Date().getTime() - lastDateTimeFromGPS
											.getTime()) / 60000.0;
						}
						nSpeedRemain = Math.min(LenghtCalculator.getKMHFromMS(location.getSpeed()),
								DataCacher
										.getDefaultInstance(getActivity())
										.CurrentPlanType.CruiseSpeed);
						// During cruise the displayed altitude is the plan's cruise altitude, not
						// the GPS value.
						altum = DataCacher
								.getDefaultInstance(getActivity())
								.CurrentPlanType.CruiseAltitude;
					}

					boolean is24hour = SettingsUtils.getTime(getActivity()) == 24;
					int speedSetting = SettingsUtils.getSpeed(this.getActivity());

					// speedStr stays empty if the setting matches none of the three unit
					// resources.
					if (speedSetting == R.string.km_h) {
						speedStr = NumberFormatter.getInstance()
								.formatIntegerNumber(nSpeedRemain);
					} else if (speedSetting == R.string.mph) {

						speedStr = NumberFormatter.getInstance()
								.formatIntegerNumber(
										LenghtCalculator.getMPHFromKMH((float) nSpeedRemain));

					} else if (speedSetting == R.string.knots) {
						speedStr = NumberFormatter.getInstance()
								.formatIntegerNumber(
										LenghtCalculator.getKNOTSFromKMH((float) nSpeedRemain));
					}

					speedTextView.setText(speedStr);

					String altStr = "-";
					// For airport-relative altitude, the airport elevation is converted from feet
					// to metres and subtracted.
					if (SettingsUtils.getAltRef(getActivity()) != R.string.sea_level
							&& DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null) {
						double altFromAirport = DataCacher.getDefaultInstance(getActivity()).CurrentAirport.altitude;
						altum = altum - LenghtCalculator.getMeterFromFeet(altFromAirport);
					}

					int altSetting = SettingsUtils.getAlt(this.getActivity());

					if (altSetting == R.string.mete) {
						altStr = NumberFormatter.getInstance().formatIntegerNumber(altum);
					} else if (altSetting == R.string.feet) {
						altStr = NumberFormatter.getInstance().formatIntegerNumber(LenghtCalculator.getFeetFromMeter(altum));
					}
					altTextView.setText(altStr);

					int dtoSetting = SettingsUtils.getDtoDest(this.getActivity());
					if (dtoSetting == R.string.km) {
						String kmStr = NumberFormatter.getInstance().formatIntegerNumber(nDistRemain);
						distTDestTextView.setText(kmStr);
					} else {
						String mileStr = NumberFormatter.getInstance().formatIntegerNumber(LenghtCalculator.getMileFromKm(nDistRemain));
						distTDestTextView.setText(mileStr);
					}

					// remain time
					int hours = (int) (timeRemain / 60);
					// Split minutes into h:mm. Example: 125.6 min gives 2 hours and round(5.6) =
					// 6, shown as "2:06".
					long minutes = Math.round(timeRemain - hours * 60);
					String text = "";
					if (minutes < 10) {
						text = hours + ":0" + minutes;
					} else {
						text = hours + ":" + minutes;
					}
					ttdestTextView.setText(text);

					// event time
					String timeZoneId = TimeZoneMapper.latLngToTimezoneString(tempLocation.getLatitude(), tempLocation.getLongitude());
					// The arrival time is shown in the destination airport's time zone: the
					// current time there plus the remaining duration.
					TimeZone tz = resolveTimezone(timeZoneId);
					Calendar calEvent = Calendar.getInstance(tz);

					calEvent.add(Calendar.HOUR, hours);
					calEvent.add(Calendar.MINUTE, (int) minutes);

					String estimatedFlightTime = DateUtils.getTimeToDisplayWithTimeZone(calEvent, is24hour, tz);
					etaTextView.setText(estimatedFlightTime);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Refreshes every panel and the map from the last known GPS fix. This is called on each fix,
	 * in onStart and in onResume. Without a fix nothing changes. Any exception is swallowed,
	 * leaving the earlier text.
	 */
	private void updateInformation() {
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				boolean is24hour = SettingsUtils.getTime(getActivity()) == 24;
				String t = "";

				int speedSetting = SettingsUtils.getSpeed(this.getActivity());
				// The SettingsUtils getters return string resource ids, which are compared
				// directly against R.string constants.
				if (speedSetting == R.string.km_h) {
					t = NumberFormatter.getInstance()
							.formatIntegerNumber(LenghtCalculator.getKMHFromMS(location.getSpeed()));
				} else if (speedSetting == R.string.mph) {
					t = NumberFormatter.getInstance()
							.formatIntegerNumber(LenghtCalculator.getMPHFromMS(location.getSpeed()));
				} else if (speedSetting == R.string.knots) {
					t = NumberFormatter.getInstance().formatIntegerNumber(
							LenghtCalculator.getKNOTSFromMS(location.getSpeed()));
				}

				speedTextView.setText(t);

				t = "-";
				double altitude = location.getAltitude();
				// Altitude is shown relative to the destination airport unless the sea-level
				// reference is selected and a destination exists.
				if (SettingsUtils.getAltRef(getActivity()) != R.string.sea_level
						&& DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null) {
					double altFromAirport = DataCacher.getDefaultInstance(getActivity()).CurrentAirport.altitude;
					altitude = altitude - LenghtCalculator.getMeterFromFeet(altFromAirport);
				}

				int altSetting = SettingsUtils.getAlt(this.getActivity());
				if (altSetting == R.string.mete) {
					t = NumberFormatter.getInstance().formatIntegerNumber(altitude);
				} else if (altSetting == R.string.feet) {
					t = NumberFormatter.getInstance().formatIntegerNumber(LenghtCalculator.getFeetFromMeter(altitude));
				}
				altTextView.setText(t);

				// bearing
				float do_heading = 0;
				// Same rule as the listener: a moving fix supplies the heading and is persisted.
				// Otherwise the last valid heading keeps the marker pointing the same way.
				if (location.hasBearing() && location.getSpeed() > 0.5) {
					do_heading = location.getBearing();
					lastValidBearing = do_heading;
					SettingsUtils.saveHeading(getActivity(), do_heading);
				} else {
					do_heading = lastValidBearing;
				}

				// configMap clears all overlays, so it must run before the polyline is added. Each
				// update therefore removes the previous line.
				configMap(do_heading, new GeoPoint(location));

				if (DataCacher.getDefaultInstance(getActivity()).CurrentAirport != null) {
					Location tempLocation = new Location("");
					tempLocation.setLatitude(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.latitude);
					tempLocation.setLongitude(DataCacher.getDefaultInstance(getActivity()).CurrentAirport.longitude);

					// The route line is drawn only when the draw-line setting is Show.
					if (SettingsUtils.getDrawLine(getActivity()) == R.string.Show) {
						GeoPoint servicePointA = new GeoPoint(location);
						GeoPoint servicePointB = new GeoPoint(tempLocation);

						double lat1 = servicePointA.getLatitude();
						double lng1 = servicePointA.getLongitude();
						double lat2 = servicePointB.getLatitude();
						double lng2 = servicePointB.getLongitude();

						Geodesic geodesic = Geodesic.WGS84;

						// Solves the WGS84 inverse problem: the initial azimuth azi1 and the
						// distance s12 in metres from the aircraft to the airport.
						GeodesicData g = geodesic.Inverse(lat1, lng1, lat2, lng2, GeodesicMask.AZIMUTH | GeodesicMask.DISTANCE);

						// A geodesic line starting at the aircraft along azi1, so points can be
						// sampled by distance along it.
						GeodesicLine line = new GeodesicLine(geodesic, lat1, lng1, g.azi1, GeodesicMask.DISTANCE_IN | GeodesicMask.LONGITUDE);

						// one great-circle point per 500 km
						int numpoints = (int) Math.ceil(g.s12 / (50 * 10000));

						// Example: s12 = 1200 km gives ceil(2.4) = 3 segments and 4 sample points,
						// including both ends.
						double[] lats = new double[numpoints + 1];
						double[] lons = new double[numpoints + 1];

						// Spacing between samples. Here it is 400 km for the 1200 km example.
						double da = g.s12 / numpoints;
						GeodesicData q;

						for (int i = 0; i <= numpoints; ++i) {
							q = line.Position(i * da, GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE);
							lats[i] = q.lat2;
							lons[i] = q.lon2;
						}

						Polyline polyline = new Polyline();

						polyline.getOutlinePaint().setColor(Color.BLUE);
						polyline.getOutlinePaint().setStrokeWidth(2);
						// The exact endpoints are added around the samples, so the first and last
						// samples duplicate them.
						polyline.addPoint(servicePointA);

						for (int i = 0; i <= numpoints; ++i) {
							polyline.addPoint(new GeoPoint(lats[i], lons[i]));
						}

						polyline.addPoint(servicePointB);
						mapView.getOverlays().add(polyline);
					}

					// Distance uses Location.distanceTo, not the geodesic result above, so it is
					// available even when no line is drawn.
					double meter = location.distanceTo(tempLocation);
					double km = LenghtCalculator.getKmFromMeter(meter);

					int distToDestSetting = SettingsUtils.getDtoDest(this.getActivity());
					if (distToDestSetting == R.string.km) {
						String kmStr = NumberFormatter.getInstance()
								.formatIntegerNumber(LenghtCalculator.getKmFromMeter(meter));
						distTDestTextView.setText(kmStr);
					} else {
						String mileStr = NumberFormatter.getInstance()
								.formatIntegerNumber(LenghtCalculator.getMileFromKm(LenghtCalculator
										.getKmFromMeter(meter)));
						distTDestTextView.setText(mileStr);
					}

					double time_in_min;

					// A small plane above 50 m/s uses plain distance / speed. Example: 300 km at
					// 60 m/s gives 300000 / 60 / 60 = 83.3 min.
					if (DataCacher.getDefaultInstance(getActivity()).CurrentPlanType == PlanTypeHelper.getPlanTypeHelper().SmallPlane
							&& location.getSpeed() > 50.0f) {
						time_in_min = (km * 1000) / location.getSpeed() / 60;
					} else {
						// Otherwise the flight phase is chosen in order: descent when within the
						// descent start distance, climb when below CruiseClimb, and cruise
						// otherwise.
						if (km <= DataCacher
								.getDefaultInstance(getActivity())
								.CurrentPlanType.Descent_up_to_distance_from_destination) {
							time_in_min = SpeedCalculator
									.getTime_remaining_when_descending_min(km,
											DataCacher.getDefaultInstance(
													getActivity()).CurrentPlanType);
						} else {
							if (location.getAltitude() < DataCacher
									.getDefaultInstance(getActivity())
									.CurrentPlanType.CruiseClimb) {
								time_in_min = SpeedCalculator
										.getTime_remaining_when_ascending_min(km,
												location.getAltitude(),
												DataCacher
														.getDefaultInstance(
																getActivity())
														.CurrentPlanType);
							} else {
								time_in_min = SpeedCalculator
										.getTime_remaining_when_cruising_min(km,

												DataCacher.getDefaultInstance(
														getActivity())
														.CurrentPlanType);
							}
						}
					}

					int hours = (int) (time_in_min / 60);
					long minutes = Math.round(time_in_min - hours * 60);
					String text = "";
					// minutes <= 9 is the same test as < 10 for the integer values here and pads a
					// single digit with a zero.
					if (minutes <= 9) {
						text = hours + ":0" + minutes;
					} else {
						text = hours + ":" + minutes;
					}

					ttdestTextView.setText(text);

					// event time
					String timeZoneId = TimeZoneMapper.latLngToTimezoneString(tempLocation.getLatitude(), tempLocation.getLongitude());
					// Arrival is shown in the destination's zone, while the clock panel uses the
					// aircraft's zone.
					TimeZone tz = resolveTimezone(timeZoneId);
					Calendar calEvent = Calendar.getInstance(tz);

					calEvent.add(Calendar.HOUR, hours);
					calEvent.add(Calendar.MINUTE, (int) minutes);

					String estimatedFlightTime = DateUtils.getTimeToDisplayWithTimeZone(calEvent, is24hour, tz);

					etaTextView.setText(estimatedFlightTime);
					// Stamped only after a complete update with a destination. The offline
					// estimate counts elapsed time from here.
					lastDateTimeFromGPS = new Date();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a plane marker rotated to the heading. The rotated drawable is cached and rebuilt
	 * only when the heading changes by 1 degree or more. Example: with the cache at 90, a heading
	 * of 90.4 reuses it.
	 */
	public Drawable getAdjustPlane(float degrees) {

		if (Math.abs(lastBearing - degrees) < 1.0f) {
			return currentMarker;
		}

		try {
			currentMarker = new BitmapDrawable(getResources(), RotateBitmap(planeImage, degrees));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Updated even when rotation fails, so the old marker is then kept until the heading moves
		// another degree.
		lastBearing = degrees;

		return currentMarker;
	}

	/**
	 * Redraws the map with just the plane marker at p and a location overlay. Anything added
	 * earlier, such as the route line, is removed.
	 */
	private void configMap(float do_heading, GeoPoint p) {
		lastKnownGeoPoint = p;
		// This local variable shadows the field. The field itself is maintained inside
		// getAdjustPlane.
		Drawable currentMarker = getAdjustPlane(do_heading);
		currentMarker.setBounds(0, currentMarker.getIntrinsicHeight(), currentMarker.getIntrinsicWidth(), 0);
		try {
			myItemizedOverlay = new MyItemizedOverlay(currentMarker, this.getActivity());
			mapView.getOverlays().clear();
			mapView.getOverlays().add(myItemizedOverlay);

			// A new location overlay is created on every call, because the clear above discarded
			// the previous one.
			MyLocationNewOverlay myLocationOverlay = new MyLocationNewOverlay(
					mapView);

			mapView.getOverlays().add(myLocationOverlay);

			// CENTER places the marker's middle on the position, so the rotated plane pivots on
			// the fix.
			myItemizedOverlay.addItem(p, "plane", "plane", OverlayItem.HotspotPlace.CENTER);
			mapView.invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs after onStart. It refreshes data, then language and labels, then colours and the map,
	 * so settings changed elsewhere appear on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateInformation();
		updateLanguageFromSetting();
		updateTextString();
		updateTheme();
		updateMap();
	}

	private void updateMap() {
		mapView.invalidate();
	}

	/**
	 * Applies the Light or Dark skin from settings to the screen background, to every panel border
	 * and to every label and value colour.
	 */
	private void updateTheme() {
		Theme theme = Theme.Light;
		if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
			theme = Theme.Dark;
		}

		rootPanel.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(theme));

		speedPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		altPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		etaPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		ttdestPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		taposPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		distTDestPanel.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(theme));

		speedLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		speedTextView.setTextColor(ThemeUtils.getTextColor(theme));

		altLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		altTextView.setTextColor(ThemeUtils.getTextColor(theme));

		etaLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		etaTextView.setTextColor(ThemeUtils.getTextColor(theme));

		ttdestLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		ttdestTextView.setTextColor(ThemeUtils.getTextColor(theme));

		taposLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		taposTextView.setTextColor(ThemeUtils.getTextColor(theme));

		distTDestLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		distTDestTextView.setTextColor(ThemeUtils.getTextColor(theme));

		setMapExpandIndicator(theme);
	}

	/**
	 * Picks one of eight expand icons by skin, orientation and full-screen state, then repositions
	 * the zoom buttons because their margin depends on the same state.
	 */
	private void setMapExpandIndicator(Theme theme) {
		if (theme == Theme.Light) {
			if (isLandscape()) {
				if (isMapFullScreen()) {
					expandImageView.setImageResource(R.drawable.expand_indicator_l_2);
				} else {
					expandImageView.setImageResource(R.drawable.expand_indicator_l);
				}
			} else {
				if (isMapFullScreen()) {
					expandImageView.setImageResource(R.drawable.expand_indicator_2);
				} else {
					expandImageView.setImageResource(R.drawable.expand_indicator);
				}
			}
		} else {
			if (isLandscape()) {
				if (isMapFullScreen()) {
					expandImageView.setImageResource(R.drawable.d_expand_indicator_l_2);
				} else {
					expandImageView.setImageResource(R.drawable.d_expand_indicator_l);
				}
			} else {
				if (isMapFullScreen()) {
					expandImageView.setImageResource(R.drawable.d_expand_indicator_2);
				} else {
					expandImageView.setImageResource(R.drawable.d_expand_indicator);
				}
			}
		}
		setZoomControlPosition();
	}

	/**
	 * Anything other than VISIBLE, GONE as well as INVISIBLE, counts as full screen.
	 */
	boolean isMapFullScreen() {
		return (buttonsContainer.getVisibility() != View.VISIBLE);
	}

	/**
	 * Rotates about the origin. Bitmap.createBitmap sizes the result to the bounds of the rotated
	 * image, so angles that are not multiples of 90 give a larger bitmap. Filtering smooths the
	 * edges.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Restores the saved heading, starts GPS updates, and centres the map on the last fix when one
	 * exists.
	 */
	@Override
	public void onStart() {
		super.onStart();
		lastValidBearing = SettingsUtils.getHeading(this.getActivity());
		this.updateTextString();

		try {
			// GPS updates every 5000 ms with no minimum distance. Without location permission the
			// SecurityException is logged and no updates arrive.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, mLocationListener);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		updateInformation();

		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		if (location != null) {
			float do_heading = 0;
			if (location.hasBearing() && location.getSpeed() > 0.5) {
				do_heading = location.getBearing();
			} else {
				do_heading = lastValidBearing;
			}
			// The map is centred only here and in gotoCurrentPosition. Later fixes move the marker
			// without panning.
			mapView.getController().setCenter(new GeoPoint(location));
			configMap(do_heading, new GeoPoint(location));
		} else {
			// With no fix, the marker is redrawn at the last drawn point, if any, using the saved
			// heading.
			if (lastKnownGeoPoint != null) {
				configMap(lastValidBearing, lastKnownGeoPoint);
			}
		}

	}

	@Override
	public void updateTextString() {

		// This can be called before the view exists. The label field serves as a sign that the
		// views are bound.
		if (speedLabelTextView == null) {
			return;
		}

		try {
			int speedSetting = SettingsUtils.getSpeed(this.getActivity());
			// The unit resource chosen in settings is appended in brackets, for example SPEED
			// followed by the km/h string.
			speedLabelTextView.setText(this.getString(R.string.SPEED) + " [" + this.getString(speedSetting) + "]");

			int altSetting = SettingsUtils.getAlt(this.getActivity());
			altLabelTextView.setText(this.getString(R.string.ALT) + " [" + this.getString(altSetting) + "]");

			distTDestLabelTextView.setText(this.getString(R.string.DISTANCE_TO_DEST) + " ["
					+ this.getString(SettingsUtils.getDtoDest(this.getActivity())) + "]");

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Binds every view from the inflated root, wires the swipe, click and navigation handlers, and
	 * shows "-" in every value field until data arrives.
	 */
	private void findAndAssignViews(View rootPanel) {
		this.rootPanel = rootPanel;

		speedPanel = rootPanel.findViewById(R.id.speedPanel);
		altPanel = rootPanel.findViewById(R.id.altPanel);
		etaPanel = rootPanel.findViewById(R.id.etaPanel);
		ttdestPanel = rootPanel.findViewById(R.id.ttdestPanel);
		taposPanel = rootPanel.findViewById(R.id.taposPanel);
		distTDestPanel = rootPanel.findViewById(R.id.distTDestPanel);

		mapContainer = (RelativeLayout) rootPanel.findViewById(R.id.mapContainer);
		buttonsContainer = (LinearLayout) rootPanel.findViewById(R.id.buttonsContainer);

		speedLabelTextView = (TextView) rootPanel.findViewById(R.id.speedLabelTextView);
		speedTextView = (TextView) rootPanel.findViewById(R.id.speedTextView);
		altLabelTextView = (TextView) rootPanel.findViewById(R.id.altLabelTextView);
		altTextView = (TextView) rootPanel.findViewById(R.id.altTextView);
		etaLabelTextView = (TextView) rootPanel.findViewById(R.id.etaLabelTextView);
		etaTextView = (TextView) rootPanel.findViewById(R.id.etaTextView);
		ttdestLabelTextView = (TextView) rootPanel.findViewById(R.id.ttdestLabelTextView);
		ttdestTextView = (TextView) rootPanel.findViewById(R.id.ttdestTextView);
		taposLabelTextView = (TextView) rootPanel.findViewById(R.id.taposLabelTextView);
		taposTextView = (TextView) rootPanel.findViewById(R.id.taposTextView);
		distTDestLabelTextView = (TextView) rootPanel.findViewById(R.id.distTDestLabelTextView);
		distTDestTextView = (TextView) rootPanel.findViewById(R.id.distTDestTextView);

		mapView = (MapView) rootPanel.findViewById(R.id.mapview);
		currentPositionImageView = (ImageView) rootPanel.findViewById(R.id.currentPositionImageView);

		expandImageView = (ImageView) rootPanel.findViewById(R.id.expandImageView);
		settingImageView = (ImageView) rootPanel.findViewById(R.id.settingImageView);

		// Swipes resize the map along the layout's axis: up or down in portrait, left or right in
		// landscape. Swipes along the other axis do nothing.
		OnSwipeTouchListener touchListener = new OnSwipeTouchListener() {

			@Override
			public void onSwipeTop() {
				if (isLandscape()) {

				} else {
					buttonsContainer.setVisibility(View.VISIBLE);
					// Portrait uses a height of 0 with a weight, so the LinearLayout shares space
					// by weight. Weight 1 is the normal split. When expanded, the weight is 2 and
					// the buttons are GONE.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
							1);
					mapContainer.setLayoutParams(params);

					Theme theme = Theme.Light;
					if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
						theme = Theme.Dark;
					}
					setMapExpandIndicator(theme);
				}
			}

			@Override
			public void onSwipeRight() {
				if (isLandscape()) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
							2);
					mapContainer.setLayoutParams(params);
					buttonsContainer.setVisibility(View.GONE);

					Theme theme = Theme.Light;
					if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
						theme = Theme.Dark;
					}
					setMapExpandIndicator(theme);

				} else {

				}
			}

			@Override
			public void onSwipeLeft() {
				if (isLandscape()) {
					buttonsContainer.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
							1);
					mapContainer.setLayoutParams(params);

					Theme theme = Theme.Light;
					if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
						theme = Theme.Dark;
					}
					setMapExpandIndicator(theme);

				} else {

				}
			}

			@Override
			public void onSwipeBottom() {
				if (isLandscape()) {

				} else {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
							2);
					mapContainer.setLayoutParams(params);
					buttonsContainer.setVisibility(View.GONE);

					Theme theme = Theme.Light;
					if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
						theme = Theme.Dark;
					}
					setMapExpandIndicator(theme);
				}
			}
		};

		// The expand icon toggles between the split and full-screen map in either orientation,
		// using the same params as the swipes.
		expandImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isLandscape()) {
						if (isMapFullScreen()) {
							buttonsContainer.setVisibility(View.VISIBLE);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
									1);
							mapContainer.setLayoutParams(params);
						} else {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
									2);
							mapContainer.setLayoutParams(params);
							buttonsContainer.setVisibility(View.GONE);
						}
					} else {
						if (isMapFullScreen()) {
							buttonsContainer.setVisibility(View.VISIBLE);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
									1);
							mapContainer.setLayoutParams(params);
						} else {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,
									2);
							mapContainer.setLayoutParams(params);
							buttonsContainer.setVisibility(View.GONE);
						}
					}

					Theme theme = Theme.Light;
					if (SettingsUtils.getSkin(getActivity()) == R.string.Dark) {
						theme = Theme.Dark;
					}
					setMapExpandIndicator(theme);
				}
			});
		// The same swipe listener is attached to both the button area and the expand icon.
		buttonsContainer.setOnTouchListener(touchListener);
		expandImageView.setOnTouchListener(touchListener);

		settingImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				// Settings navigation works only when hosted in TabHostActivity. In any other
				// activity the tap does nothing.
				if (activity instanceof TabHostActivity) {
					((TabHostActivity) activity).goToSettings();
				}
			}
		});

		currentPositionImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoCurrentPosition();
			}
		});

		cockpitModeBtn = (TextView) rootPanel.findViewById(R.id.cockpitModeBtn);
		// The cockpit button may be absent from a layout, so it is wired only when found.
		if (cockpitModeBtn != null) {
			cockpitModeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), CockpitActivity.class);
					startActivity(intent);
				}
			});
		}

		speedTextView.setText("-");
		altTextView.setText("-");
		etaTextView.setText("-");
		ttdestTextView.setText("-");
		taposTextView.setText("-");
		distTDestTextView.setText("-");

	}

	/**
	 * Pans smoothly to the last GPS fix. With no fix, or before the map is bound, nothing happens.
	 */
	protected void gotoCurrentPosition() {
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null && mapView != null) {

			mapView.getController().animateTo(new GeoPoint(location));
		}
	}

	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Maps a zone id from TimeZoneMapper to a TimeZone, falling back to the device zone for null
	 * or "unknown".
	 */
	private TimeZone resolveTimezone(String timeZoneId) {
		if (timeZoneId == null || timeZoneId.equals("unknown")) {
			return TimeZone.getDefault();
		}
		TimeZone tz = TimeZone.getTimeZone(timeZoneId);
		// TimeZone.getTimeZone returns GMT for ids it does not recognise. A GMT result for an id
		// other than GMT or UTC therefore means the id was unknown.
		if (tz.getID().equals("GMT") && !timeZoneId.equals("GMT") && !timeZoneId.equals("UTC")) {
			return TimeZone.getDefault();
		}
		return tz;
	}

	/**
	 * Animates a view open from height 0 to its measured height. At the end, the height is set to
	 * MATCH_PARENT instead of a fixed value.
	 */
	public static void expand(final View v) {
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Duration equals the height in dp. Example: 300 px at density 2 gives a 150 ms animation.
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT
							: (int) (targetHeight * interpolatedTime);
					v.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};

				// 1dp/ms
				a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
				v.startAnimation(a);
	}

	/**
	 * Animates a view from its current measured height down to 0 at 1 dp per ms. On the final
	 * frame it becomes GONE instead of taking height 0.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (interpolatedTime == 1) {
						v.setVisibility(View.GONE);
					} else {
						v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
						v.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};

				// 1dp/ms
				a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
				v.startAnimation(a);
	}
}
