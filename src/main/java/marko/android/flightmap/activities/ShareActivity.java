/*
 * Shows one saved route on an offline map together with its date, duration and destination, and
 * lets the user share a picture of the screen or delete the route. onCreate builds the layout,
 * then posts a runnable that creates the MapView and starts FetchDataTask. FetchDataTask sets up
 * the tile provider on the UI thread, parses DataCacher's SelectedRoute in the background, and
 * then fills the labels and draws the path. A long press on the map or on the path opens a
 * two-item dialog that leads to share() or to deleteRoute().
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;
import net.sf.geographiclib.GeodesicMask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import marko.android.flightmap.R;
import marko.android.flightmap.dal.DataHelper;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.views.MapTilerCustomDataSource;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class ShareActivity extends Activity {
	/**
	 * Result code that only deleteRoute sets, so the caller can tell that the stored routes
	 * changed.
	 */
	private static final int DATA_UPDATED = 1091;
	RelativeLayout mapContainer;
	MapView mapView;

	View rootView;
	View informationPanel;

	TextView dateLabelTextView;
	TextView dateTextView;
	TextView durationLabelTextView;
	TextView durationTextView;
	TextView destinationLabelTextView;
	TextView destinationTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView, so any locale change it makes is already in place when the
		// layout is inflated; getAppLangCode may pass null here.
		TabHostActivity.updateLanguage(this, ShareActivity.this.getAppLangCode());

		setContentView(R.layout.screen_route);
		rootView = findViewById(R.id.rootMainPanel);
		rootView.setPadding(0, 0, 0, 0);

		mapContainer = (RelativeLayout) rootView.findViewById(R.id.mapContainer);
		
		informationPanel = rootView.findViewById(R.id.informationPanel);
		informationPanel.setVisibility(View.VISIBLE);
		
		dateLabelTextView = (TextView) findViewById(R.id.dateLabelTextView);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		durationLabelTextView = (TextView) findViewById(R.id.durationLabelTextView);
		durationTextView = (TextView) findViewById(R.id.durationTextView);
		destinationLabelTextView = (TextView) findViewById(R.id.destinationLabelTextView);
		destinationTextView = (TextView) findViewById(R.id.destinationTextView);

		// The screen stays awake only when the screen setting equals the always-on string ID.
		if(SettingsUtils.getScreen(getApplicationContext()) == R.string.always_on) {
			ShareActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
			
		// The MapView is created after the container has been posted to, and FetchDataTask starts
		// only from inside this runnable, because its onPreExecute uses mapView, which is null
		// until this point.
		mapContainer.post(new Runnable() {
			@Override
			public void run() {
				mapView = new MapView(ShareActivity.this);
				RelativeLayout.LayoutParams mapViewLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// Index 0 puts the map behind any other children of the container.
				mapContainer.addView(mapView, 0, mapViewLayoutParams);
				mapView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						ShareActivity.this.showContentDialog();
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
				
				new FetchDataTask().execute();
			}
		});
	}
	
	/**
	 * Takes a View so it has the shape of a click handler; the view itself is ignored.
	 */
	public void shareImage(View view) {
		share();
	}
	
	public void deleteImage(View view) {
		showDeleteConfirmationDialog();
	}
	
	private void showDeleteConfirmationDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ShareActivity.this);
		alertBuilder.setMessage(R.string.Delete_confirm);
		// "Yes" sits on the negative button and deletes the route, while "No" on the positive
		// button only dismisses the dialog.
		alertBuilder.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteRoute();
			}
		});
		alertBuilder.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
	
	private void showContentDialog() {
		// The label and icon arrays run in parallel, and the click handler relies on their order:
		// position 0 deletes and any other position shares.
		String[] dialogItems = { getString(R.string.Delete), getString(R.string.Share) };
		Integer[] dialogImages = { R.drawable.delete, R.drawable.share };

		ArrayAdapterWithIcon adaptor = new ArrayAdapterWithIcon(ShareActivity.this, dialogItems, dialogImages);
		new AlertDialog.Builder(ShareActivity.this).setAdapter(adaptor, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				if (position == 0) {
					showDeleteConfirmationDialog();
				}
				else {
					share();
				}
			}
		}).show();
	}
	
	/**
	 * Removes the selected route from the database when there is one, clears the cached selection
	 * so no other screen keeps showing it, and then closes with DATA_UPDATED.
	 */
	private void deleteRoute() {
		if(DataCacher.getDefaultInstance(getApplicationContext()).SelectedRoute != null) {
			DataHelper.getDataHelperInstance().deleteRoute(DataCacher.getDefaultInstance(getApplicationContext()).SelectedRoute);
		}
		DataCacher.getDefaultInstance(getApplicationContext()).SelectedRoute = null;
		ShareActivity.this.setResult(DATA_UPDATED);
		ShareActivity.this.finish();
	}

	private void share() {
		try {
			// A fixed file name is used, so each share first removes the previous image and then
			// overwrites it.
			File cachedFile = new File(getFilesDir(), "flightMapRoute.jpg");
			if (cachedFile.exists())
				cachedFile.delete();

			// The whole root view, map and information panel included, is drawn into a bitmap of
			// its current size. If the width or height is zero, createBitmap throws and the catch
			// below absorbs it.
			rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			Bitmap b = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			rootView.draw(c);
			rootView.setLayerType(View.LAYER_TYPE_NONE, null);

			FileOutputStream fos = new FileOutputStream(cachedFile);
			// JPEG at quality 95 keeps the file smaller than a lossless PNG would.
			b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();

			// Share
			Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", cachedFile);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			// The URI is also set as ClipData and the read-grant flag is added, so the app the
			// user picks can open the private file through the content URI.
			ClipData clip = ClipData.newRawUri("", imageUri);
			shareIntent.setClipData(clip);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.introduce_share)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the language setting, stored as a string resource ID, to a two-letter language code.
	 * Any ID that is not listed gives null.
	 */
	private String getAppLangCode() {
		String lang = null;
		int langID = SettingsUtils.getLang(ShareActivity.this);
		
		if(langID == R.string.English) {
			lang = "en";
		}
		else if(langID == R.string.French) {
			lang = "fr";
		}
		else if(langID == R.string.Spanish) {
			lang = "es";
		}
		else if(langID == R.string.Portugese) {
			lang = "pt";
		}
		else if(langID == R.string.Russian) {
			lang = "ru";
		}
		else if(langID == R.string.ChineseSimplified) {
			lang = "zh";
		}
		else if(langID == R.string.Vietnamese) {
			lang = "vi";
		}
		else if(langID == R.string.Czech) {
			lang = "cs";
		}
		else if(langID == R.string.Japanese) {
			lang = "ja";
		}
		else if(langID == R.string.Korean) {
			lang = "ko";
		}
		else if(langID == R.string.Polish) {
			lang = "pl";
		}
		else if(langID == R.string.Hungarian) {
			lang = "hu";
		}
		
		return lang;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.updateTheme();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// >>>>> Utility Methods
	// ---------------------------------------------------------------------------------------------------------------
	private void updateTheme() {
		ThemeUtils.Theme theme = ThemeUtils.Theme.Light;
		if(SettingsUtils.getSkin(ShareActivity.this) == R.string.Dark) theme = ThemeUtils.Theme.Dark;
		
		rootView.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(theme));
		
		dateLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		dateTextView.setTextColor(ThemeUtils.getTextColor(theme));
		durationLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		durationTextView.setTextColor(ThemeUtils.getTextColor(theme));
		destinationLabelTextView.setTextColor(ThemeUtils.getTextColor(theme));
		destinationTextView.setTextColor(ThemeUtils.getTextColor(theme));
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// >>>>> Utility Classes
	// ---------------------------------------------------------------------------------------------------------------
	public class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		private String[] items;
		private Integer[] images;
		
		public ArrayAdapterWithIcon(FragmentActivity context, String[] items, Integer[] images) {
			super(context, R.layout.route_context_menu_item, items);
			this.images = images;
			this.items = items;
		}
		
		public ArrayAdapterWithIcon(Activity context, String[] items, Integer[] images) {
			super(context, R.layout.route_context_menu_item, items);
			this.images = images;
			this.items = items;
		}

		/**
		 * Inflates a row only when no recycled view is given, and stores a ViewHolder in the row's
		 * tag so reused rows skip the findViewById lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.route_context_menu_item, null);
				holder = new ViewHolder();
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.iconImageView);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.titleTextView.setText(items[position]);
			holder.iconImageView.setImageResource(images[position]);
			return convertView;
		}

		ViewHolder holder;

		class ViewHolder {
			ImageView iconImageView;
			TextView titleTextView;
		}
	}
	
	// Custom OverLay Class by Extending Polyline Class
	private class MyPathOverlay extends Polyline {
		public MyPathOverlay(int color, Context ctx) {
			super();
			
			getOutlinePaint().setColor(color);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
			return super.onSingleTapUp(e, mapView);
		}

		@Override
		public boolean onLongPress(final MotionEvent e, MapView mapView) {
			ShareActivity.this.showContentDialog();
			// The overlay opens the dialog but still returns what the base class returns.
			return super.onLongPress(e, mapView);
		}
	}
	
	/**
	 * The bounds start at the opposite extremes, so the first parsed point sets all four. With one
	 * point at 10,20 the bounds become 10..10 by 20..20.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, Void> {
		String date = "";
		String duration = "";
		String destination = "";
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		double rightLon = -Double.MAX_VALUE;
		double leftLon = Double.MAX_VALUE;
		double rightLat = -Double.MAX_VALUE;
		double leftLat = Double.MAX_VALUE;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Start loading the related map
			mapView.setUseDataConnection(false);
			mapView.setBuiltInZoomControls(true);
			mapView.setMultiTouchControls(true);

			MapTileModuleProviderBase moduleProvider;
			final MapTilerCustomDataSource tileSource = new MapTilerCustomDataSource();
			final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(ShareActivity.this);
			moduleProvider = new MapTileFilesystemProvider(simpleReceiver, tileSource);
			MapTileProviderArray tileProvider = new MapTileProviderArray(tileSource, simpleReceiver, new MapTileModuleProviderBase[] { moduleProvider });

			mapView.setTileProvider(tileProvider);
			
			mapView.getController().setZoom(6);
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			if(DataCacher.getDefaultInstance(ShareActivity.this.getApplicationContext()).SelectedRoute != null) {
				try {
					String[] extras = DataCacher.getDefaultInstance(ShareActivity.this.getApplicationContext()).SelectedRoute.extra.split("</>");
			        
					date = extras[0];
					duration = extras[1];
					destination = extras[2];
							
					String[] data = DataCacher.getDefaultInstance(ShareActivity.this.getApplicationContext()).SelectedRoute.data.split("</>");
					for(String item: data) {
						String[] trackDataItem = item.split("<;>");

						// Index 0 is the latitude and index 1 is the longitude, both for the
						// GeoPoint and for the bounds.
						GeoPoint point = new GeoPoint(Double.parseDouble(trackDataItem[0]), Double.parseDouble(trackDataItem[1]));
						rightLon = Math.max(rightLon, Double.parseDouble(trackDataItem[1]));
						leftLon = Math.min(leftLon, Double.parseDouble(trackDataItem[1]));
						rightLat = Math.max(rightLat, Double.parseDouble(trackDataItem[0]));
						leftLat = Math.min(leftLat, Double.parseDouble(trackDataItem[0]));
						points.add(point);
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			
			dateTextView.setText(date);
			durationTextView.setText(duration);
			destinationTextView.setText(destination);
			
			MyPathOverlay overlay = new MyPathOverlay(Color.BLUE, ShareActivity.this);
			
			// Wrap the datePoints with the geodesic library
			Geodesic geod = Geodesic.WGS84;
			// Each stored point is added in order. Any leg longer than 200 km gets intermediate
			// points along the WGS84 geodesic, so the long leg is drawn as a great-circle curve
			// rather than a straight line on the map.
			for (int i = 0; i < points.size(); i++) {
				overlay.addPoint(points.get(i));
				if (i < (points.size() - 1)) {
					GeoPoint p1 = points.get(i);
					GeoPoint p2 = points.get(i + 1);
					double lat1 = p1.getLatitude();
					double lon1 = p1.getLongitude();
					double lat2 = p2.getLatitude();
					double lon2 = p2.getLongitude();
					// Distance and azimuth
					int mask = GeodesicMask.AZIMUTH | GeodesicMask.DISTANCE;
					GeodesicData g = geod.Inverse(lat1, lon1, lat2, lon2, mask);

					// If the distance is more than 200Km then split it into
					// segments and calculate the intermediate points
					if (g.s12 > 200000) {
						// Calculate the number of segments (at most 200Km for each
						// segment)
						int wrapCount = (int) Math.ceil(g.s12 / 200000);
						GeodesicLine l = new GeodesicLine(geod, lat1, lon1, g.azi1,
								GeodesicMask.DISTANCE_IN | GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE);
						double stepDistance = g.s12 / wrapCount;
						// Starts at 1 and stops before wrapCount because both ends of the leg are
						// original points, added by the outer loop.
						for (int j = 1; j < wrapCount; j++) {
							g = l.Position(j * stepDistance, GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE);
							GeoPoint actLocation = new GeoPoint(g.lat2, g.lon2);
							overlay.addPoint(actLocation);
						}
					}
				}
			}
			mapView.getOverlays().add(overlay);
			// Zooming and centering happen only when at least one point was parsed. The bounds use
			// only the original points, and the center is the midpoint of the min/max latitude and
			// longitude.
			if(points.size() > 0) {
				BoundingBox boundingBox = BoundingBox.fromGeoPoints(points);
				mapView.zoomToBoundingBox(boundingBox, false);
				mapView.getController().setCenter(new GeoPoint(((rightLat+leftLat)/2.0), ((rightLon+leftLon)/2.0)));
			}
		}
	}
}
