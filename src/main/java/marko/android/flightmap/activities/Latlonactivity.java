/*
 * Lets the user enter a map point as decimal latitude, longitude and altitude, prefilled from the
 * point held in the shared DataCacher instance. Saving replaces that shared point with a new
 * Airport built from the fields, stores it through SettingsUtils and finishes with
 * LATLON_RESULT_OK. The cancel button and the back key each finish with a different result code.
 * The altitude unit is read from settings once in onCreate and is used both to fill the field and
 * to read it back. Buttons fade while pressed, through a touch listener that does not consume the
 * event.
 */
package marko.android.flightmap.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import marko.android.flightmap.R;
import marko.android.flightmap.models.Airport;
import marko.android.flightmap.utils.DataCacher;
import marko.android.flightmap.utils.LenghtCalculator;
import marko.android.flightmap.utils.SettingsUtils;
import marko.android.flightmap.utils.ThemeUtils;
import marko.android.flightmap.views.AirportItemAdapter;

public class Latlonactivity extends Activity {
	EditText etLat;
	EditText etLng;
	EditText etAlt;
	Button button1;
	Button button2;
	AirportItemAdapter adapter;
	View rootLatLonPanel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_latlon);
		rootLatLonPanel= findViewById(R.id.rootlatlonpanel);
		etLat = (EditText)findViewById(R.id.et_lat2);
		etLng = (EditText)findViewById(R.id.et_lng2);
		etAlt = (EditText)findViewById(R.id.et_alt2);
		button1 = (Button)findViewById(R.id.button1);
		button2 = (Button)findViewById(R.id.button2);
		setTouchListener(button1,false);
		setTouchListener(button2,false);
		// Final so the save listener can capture it, which means the unit used when saving is the
		// one read when the screen was created.
		final int altunit = SettingsUtils.getAlt(this);
		// With no current point, every field keeps whatever the layout gives it.
		if (DataCacher.getDefaultInstance(this).CurrentAirport != null)
		{
			// Locale.US writes the point that Double.parseDouble reads back on save, whatever the
			// device locale's decimal separator is.
			etLat.setText(String.format(Locale.US,"%.4f",DataCacher.getDefaultInstance(this).CurrentAirport.latitude));
			etLng.setText(String.format(Locale.US,"%.4f",DataCacher.getDefaultInstance(this).CurrentAirport.longitude));
			// A unit that is neither meters nor feet leaves the altitude field as the layout gives
			// it.
			if (altunit == R.string.mete) //mete
			{
				etAlt.setText(String.format("%.0f",DataCacher.getDefaultInstance(this).CurrentAirport.altitude));
			}
			else if(altunit == R.string.feet)
			{
				etAlt.setText(String.format("%.0f",LenghtCalculator.getFeetFromMeter(DataCacher.getDefaultInstance(this).CurrentAirport.altitude)));
			}
		}
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// button2 returns LATLON_RESULT_CANCEL, distinct from LATLON_RESULT_OK after saving
				// and SEARCH_RESULT_CANCEL from the back key, so the caller can tell the exits apart.
				setResult(InfoScreenActivity.LATLON_RESULT_CANCEL);
				finish();
			}
		});
		
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Always a new point, so an airport of the list that was the destination keeps its
				// own values. Fields below are written into it.
				DataCacher.getDefaultInstance(Latlonactivity.this).CurrentAirport = new Airport();
				
				
				Airport air = DataCacher.getDefaultInstance(Latlonactivity.this).CurrentAirport;
				
				// A field with no digit, empty or a lone sign or point, counts as 0.
				if(!etLat.getText().toString().matches(".*\\d.*"))
					air.latitude = 0D;
				else
					air.latitude = Double.parseDouble(etLat.getText().toString());
				
				if(!etLng.getText().toString().matches(".*\\d.*"))
					air.longitude = 0D;
				else
					air.longitude = Double.parseDouble(etLng.getText().toString());
				
				// Clamping runs after parsing, so a latitude of 95 becomes 89 and a longitude of
				// -200 becomes -179.9; both limits stop short of the poles and of the 180 degree
				// line.
				if(air.longitude > 179.9D)air.longitude = 179.9;
				if(air.longitude < -179.9D)air.longitude = -179.9;
				if(air.latitude > 89D)air.latitude = 89;
				if(air.latitude < -89D)air.latitude = -89;
				
				
				if(!etAlt.getText().toString().matches(".*\\d.*"))
					air.altitude = 0D;
				else
				{
					if(altunit == R.string.mete) //meters
					{
						// Whole meters are kept by flooring, so 152.7 becomes 152 and -3.5 becomes
						// -4.
						air.altitude = Math.floor(Double.parseDouble(etAlt.getText().toString()));
					}
					else if(altunit == R.string.feet) //feet
					{
						// Feet are converted to meters and rounded, so the stored value is whole
						// meters and a prefilled value saved again keeps its meters.
						air.altitude = Math.round(LenghtCalculator.getMeterFromFeet(Double.parseDouble(etAlt.getText().toString())));
					}
				}
				// Every point saved from this screen gets this same id.
				air.id = 999999999;
				// The name reads longitude first, then latitude, then altitude in the chosen unit,
				// for example "2.35 48.85 35".
				air.name=String.valueOf(air.longitude);
				air.name+=" " + String.valueOf(air.latitude);
				if(altunit == R.string.mete)
					air.name+=" " + String.format("%.0f",air.altitude );
				else
					air.name+=" " +  String.format("%.0f",Math.floor(LenghtCalculator.getFeetFromMeter(air.altitude)));
				// The new point is persisted here and also stays as DataCacher's current airport
				// after the screen closes.
				SettingsUtils.saveAirPort(Latlonactivity.this,air);
				setResult(InfoScreenActivity.LATLON_RESULT_OK);
				finish();
			}
		});
		
		
		// Runs last, after every view field is bound, since it styles each of them.
		updateTheme();
	
	}
	
	/**
	 * Chooses Dark only when the skin setting equals R.string.Dark and Light for any other value,
	 * then applies one background to the panel and the same border and text color to the three
	 * fields and both buttons.
	 */
	private void updateTheme()
	{
		
		int SkinValue = SettingsUtils.getSkin(this);
		
		ThemeUtils.Theme t = ThemeUtils.Theme.Light;
		if (SkinValue == R.string.Dark) t = ThemeUtils.Theme.Dark;
		
		rootLatLonPanel.setBackgroundColor(ThemeUtils.getScreenBackGroundColor(t));
		etLat.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		etLat.setTextColor(ThemeUtils.getTextColor(t));
		
		etLng.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		etLng.setTextColor(ThemeUtils.getTextColor(t));
		
		etAlt.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		etAlt.setTextColor(ThemeUtils.getTextColor(t));
		
		button1.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		button1.setTextColor(ThemeUtils.getTextColor(t));
		
		button2.setBackgroundResource(ThemeUtils.getTextBoxBorderColor(t));
		button2.setTextColor(ThemeUtils.getTextColor(t));
		
	}
	
	@Override
	public void onBackPressed() {
		  setResult(InfoScreenActivity.SEARCH_RESULT_CANCEL);
		  finish();
	}
	
	/**
	 * Dims the view to 30% opacity on press and restores full opacity on release, cancel or an
	 * outside touch. Returning click, which is false at both call sites, leaves the event
	 * unconsumed, so the button's click listener still fires.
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
