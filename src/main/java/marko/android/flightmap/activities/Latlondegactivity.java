/*
 * Lets the user enter a map point with latitude and longitude typed as degrees, minutes and
 * seconds, and the hemisphere chosen in a spinner. onCreate fills the fields from DataCacher's
 * current point, split by LenghtCalculator, and sets the spinners from the sign. Saving sums the
 * parts, applies the hemisphere sign and clamps the result, then reads altitude in the unit from
 * settings. It then replaces the current point with a new Airport and stores it with
 * SettingsUtils. updateTheme must run after the prefill, because it swaps the spinner adapters and
 * carries their selections across.
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.LenghtCalculator;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.views.AirportItemAdapter;

public class Latlondegactivity extends Activity {
	EditText Londeg;
	EditText Lonmin;
	EditText Lonsec;
	EditText Latdeg;
	EditText Latmin;
	EditText Latsec;
	EditText Altid;
	Spinner Lonspin;
	Spinner Latspin;
	Button button1deg;
	Button button2deg;
	AirportItemAdapter adapter;
	View rootLatLonDegPanel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_latlondeg);
		rootLatLonDegPanel= findViewById(R.id.rootlatlondegpanel);
		button1deg = (Button)findViewById(R.id.button1deg);
		button2deg = (Button)findViewById(R.id.button2deg);
		setTouchListener(button1deg,false);
		setTouchListener(button2deg,false);
		Lonspin=(Spinner)findViewById(R.id.lonspin);
		Latspin=(Spinner)findViewById(R.id.latspin);
		Londeg=(EditText)findViewById(R.id.londeg);
		Lonmin=(EditText)findViewById(R.id.lonmin);
		Lonsec=(EditText)findViewById(R.id.lonsec);
		Latdeg=(EditText)findViewById(R.id.et_latdeg);
		Latmin=(EditText)findViewById(R.id.et_latmin);
		Latsec=(EditText)findViewById(R.id.et_latsec);
		Altid=(EditText)findViewById(R.id.Alti);
		final int altunit = SettingsUtils.getAlt(this);
		// Plain adapters come first so the prefill below can select a hemisphere. updateTheme
		// later swaps them for colored ones holding the same items in the same order, which keeps
		// the indexes valid.
		Lonspin.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "E","W" }));
		Latspin.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { "N","S" }));
		if (DataCacher.getDefaultInstance(this).CurrentAirport != null)
		{
			Londeg.setText(String.valueOf(LenghtCalculator.getdeg(DataCacher.getDefaultInstance(this).CurrentAirport.longitude)));
			Lonmin.setText(String.valueOf(LenghtCalculator.getmin(DataCacher.getDefaultInstance(this).CurrentAirport.longitude)));
			Lonsec.setText(String.valueOf(LenghtCalculator.getsec(DataCacher.getDefaultInstance(this).CurrentAirport.longitude)));
			Latdeg.setText(String.valueOf(LenghtCalculator.getdeg(DataCacher.getDefaultInstance(this).CurrentAirport.latitude)));
			Latmin.setText(String.valueOf(LenghtCalculator.getmin(DataCacher.getDefaultInstance(this).CurrentAirport.latitude)));
			Latsec.setText(String.valueOf(LenghtCalculator.getsec(DataCacher.getDefaultInstance(this).CurrentAirport.latitude)));
			// Only a strictly positive value selects E or N; zero, like any negative value,
			// selects W or S.
			if (DataCacher.getDefaultInstance(this).CurrentAirport.longitude>0)Lonspin.setSelection(0); else Lonspin.setSelection(1);
			if  (DataCacher.getDefaultInstance(this).CurrentAirport.latitude>0)Latspin.setSelection(0); else Latspin.setSelection(1);
			if (altunit == R.string.mete) //mete
			{
				// A unit that is neither meters nor feet leaves the altitude field as the layout
				// gives it.
				Altid.setText(String.format("%.0f",DataCacher.getDefaultInstance(this).CurrentAirport.altitude));
			}
			else if(altunit == R.string.feet)
			{
				Altid.setText(String.format("%.0f",LenghtCalculator.getFeetFromMeter(DataCacher.getDefaultInstance(this).CurrentAirport.altitude)));
			}
		}
		
		button2deg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// button2 returns LATLON_RESULT_CANCEL, distinct from LATLON_RESULT_OK after saving
				// and SEARCH_RESULT_CANCEL from the back key.
				setResult(InfoScreenActivity.LATLON_RESULT_CANCEL);
				finish();
			}
		});
		
		button1deg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Always a new point, so an airport of the list that was the destination keeps its
				// own values. Fields below are written into it.
				DataCacher.getDefaultInstance(Latlondegactivity.this).CurrentAirport = new Airport();
				
				
				Airport air = DataCacher.getDefaultInstance(Latlondegactivity.this).CurrentAirport;
				double Lodeg,Lomin,Losec,Ladeg,Lamin,Lasec;
				
				// Each field with no digit, empty or a lone sign or point, counts as 0.
				if(!Londeg.getText().toString().matches(".*\\d.*")) Lodeg=0D; else	Lodeg=Double.parseDouble(Londeg.getText().toString());
				if(!Lonmin.getText().toString().matches(".*\\d.*")) Lomin=0D; else	Lomin=Double.parseDouble(Lonmin.getText().toString());
				if(!Lonsec.getText().toString().matches(".*\\d.*")) Losec=0D; else	Losec=Double.parseDouble(Lonsec.getText().toString());
				if(!Latdeg.getText().toString().matches(".*\\d.*")) Ladeg=0D; else	Ladeg=Double.parseDouble(Latdeg.getText().toString());
				if(!Latmin.getText().toString().matches(".*\\d.*")) Lamin=0D; else	Lamin=Double.parseDouble(Latmin.getText().toString());
				if(!Latsec.getText().toString().matches(".*\\d.*")) Lasec=0D; else	Lasec=Double.parseDouble(Latsec.getText().toString());
				// Parts are summed as decimal degrees. For example, 48° 51' 24" gives 48 + 0.85 +
				// 0.00667 = 48.8567. Minutes or seconds of 60 or more are not rejected and simply
				// add on.
				air.longitude = Lodeg + Lomin/60D + Losec/3600D;
				air.latitude = Ladeg + Lamin/60D + Lasec/3600D;
				// The hemisphere is read from the selected item's text, so these literals must
				// match the spinner items built in onCreate and updateTheme.
				String LonSp=Lonspin.getSelectedItem().toString();
				String LatSp=Latspin.getSelectedItem().toString();
				// The sign is applied to the whole sum, so each typed part is counted toward the
				// chosen hemisphere.
				if (LonSp.equals("W")) air.longitude=-air.longitude;
				if (LatSp.equals("S")) air.latitude=-air.latitude; 
				// Clamping follows the sign, so 95° S ends as -89 and 185° W ends as -179.9.
				if(air.longitude > 179.9D)air.longitude = 179.9;
				if(air.longitude < -179.9D)air.longitude = -179.9;
				if(air.latitude > 89D)air.latitude = 89;
				if(air.latitude < -89D)air.latitude = -89;
				if(!Altid.getText().toString().matches(".*\\d.*"))
					air.altitude = 0D;
				else
				{
					if(altunit == R.string.mete) //meters
					{
						// Whole meters are kept by flooring, so 152.7 becomes 152 and -3.5 becomes
						// -4.
						air.altitude = Math.floor(Double.parseDouble(Altid.getText().toString()));
					}
					else if(altunit == R.string.feet) //feet
					{
						// Feet are converted to meters and rounded, so a prefilled value saved
						// again keeps its meters.
						air.altitude = Math.round(LenghtCalculator.getMeterFromFeet(Double.parseDouble(Altid.getText().toString())));
					}
				}
				// Every point saved from this screen carries this same id, the same value the
				// decimal entry screen uses.
				air.id = 999999999;
				// The name is built from the clamped, signed coordinates, longitude first, each
				// formatted as degrees by LenghtCalculator. Altitude follows in the chosen unit,
				// with feet floored from the stored meters.
				air.name=LenghtCalculator.convertLonLatToDegree(air.longitude,true);
				air.name+=" " + LenghtCalculator.convertLonLatToDegree(air.latitude,false);
				if(altunit == R.string.mete)
					air.name+=" " + String.format("%.0f",air.altitude );
				else
					air.name+=" " +  String.format("%.0f",Math.floor(LenghtCalculator.getFeetFromMeter(air.altitude)));
				// The new point is persisted and also stays as DataCacher's current airport before
				// the screen closes with LATLON_RESULT_OK.
				SettingsUtils.saveAirPort(Latlondegactivity.this,air);
				setResult(InfoScreenActivity.LATLON_RESULT_OK);
				finish();
			}
		});
		
		
		// Must stay after the prefill, since updateTheme copies the spinner selections made there
		// into the new adapters.
		updateTheme();
	
	}
	
	
	/**
	 * Builds a spinner adapter whose closed view gets the text color and whose drop-down rows get
	 * both the text and the background color, so the open list matches the screen theme.
	 */
	private ArrayAdapter<String> coloredAdapter (String[] items, final int txt, final int bg)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(txt);
				return v;

			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getDropDownView(position, convertView,parent);
				v.setTextColor(txt);
				v.setBackgroundColor(bg);
				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
		
	}
	
	/**
	 * Chooses Dark only when the skin setting equals R.string.Dark; any other value gives Light.
	 */
	private void updateTheme()
	{
		
		int SkinValue = SettingsUtils.getSkin(this);
		
		ThemeUtils.Theme t = ThemeUtils.Theme.Light;
		if (SkinValue == R.string.Dark) t = ThemeUtils.Theme.Dark;
		
		rootLatLonDegPanel.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(t));
		int txtColor=ThemeUtils.getTextColor(t);
		int bgcolor = ThemeUtils.getScreenBackGroundColor(t);
		// Positions are read before the adapters are replaced, because a spinner given a new
		// adapter does not keep its old selection. Reading them here is what preserves the
		// hemisphere chosen by the prefill in onCreate.
		int ls = Lonspin.getSelectedItemPosition();
		int las = Latspin.getSelectedItemPosition();
		
		// Recreate the spinner adapters with themed colors, keeping the current selection
		Lonspin.setAdapter(coloredAdapter(new String[]{"E","W"},txtColor,bgcolor));
		Latspin.setAdapter(coloredAdapter(new String[]{"N","S"},txtColor,bgcolor));
		Lonspin.setSelection(ls);
		Latspin.setSelection(las);
		// The spinners, the seven text fields and both buttons all share the theme's single border
		// resource and text color.
		Lonspin.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Latspin.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Londeg.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Londeg.setTextColor(ThemeUtils.getTextColor(t));
		Lonmin.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Lonmin.setTextColor(ThemeUtils.getTextColor(t));
		Lonsec.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Lonsec.setTextColor(ThemeUtils.getTextColor(t));
		Latdeg.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Latdeg.setTextColor(ThemeUtils.getTextColor(t));
		Latmin.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Latmin.setTextColor(ThemeUtils.getTextColor(t));
		Latsec.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Latsec.setTextColor(ThemeUtils.getTextColor(t));
		Altid.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		Altid.setTextColor(ThemeUtils.getTextColor(t));
		button1deg.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		button1deg.setTextColor(ThemeUtils.getTextColor(t));
		button2deg.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		button2deg.setTextColor(ThemeUtils.getTextColor(t));
		
	}
	
	@Override
	public void onBackPressed() {
		  setResult(InfoScreenActivity.SEARCH_RESULT_CANCEL);
		  finish();
	}
	
	/**
	 * Dims the view to 30% opacity on press and restores full opacity on release, cancel or an
	 * outside touch. Returning click, which is false at both call sites, leaves the event
	 * unconsumed, so the button's click listener still runs.
	 */
	private void setTouchListener(View v, final boolean click)
	  {
		  v.setOnTouchListener(new View.OnTouchListener() {
		            @Override
		            public boolean onTouch(View v, MotionEvent event) 
		            {
		                try 
		                {
		                    if(event.getAction() == MotionEvent.ACTION_DOWN)
		                    	v.setAlpha(0.3F);
		                    else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP)
		                    {
		                    	v.setAlpha(1);
		                    }
		                } 
		                catch (Exception e) {
		                }
		                return click;
		            }
		        });
	  }

}
